/*
 * Presents the current action's branches as a tappable list, under the action's prompt as a header
 * when there is one, and records the chosen branch as a "choice" act before moving the workflow
 * on. A branch with a "confirm" entry first opens a confirm dialog. Its commands set
 * confirmResultCode and dismiss it, and the dismiss listener calls the close handler, which
 * continues, stays on the list or cancels the workflow by that code. selectedBranch and
 * confirmResultCode are static and carry the tap's state across the dialog.
 */
package com.torlelin.android.peggyai.Java.Class.Element;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlelin.android.peggyai.Java.Android.Activity.ActionActivity;
import com.torlelin.android.peggyai.Java.Class.Element.Utility.ConfirmDialogResult;
import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;
import com.torlelin.android.peggyai.Java.Class.Parser.GeoWeaConfirmParser;
import com.torlelin.android.peggyai.Java.Class.Structure.Act;
import com.torlelin.android.peggyai.Java.Class.Structure.Branch;
import com.torlelin.android.peggyai.Java.Class.Structure.Utility.Helper.ActionActivityHelper;
import com.torlelin.android.peggyai.Java.Class.View.Dialogs;
import com.torlelin.android.peggyai.Java.Class.View.ListItemWrappingAdapter;
import com.torlelin.android.peggyai.R;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
// Choice Action
// *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
public class ChoiceAction {
// *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//    Static Variables
// *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  private static Branch selectedBranch;
  /**
   * The act built for the latest confirmed choice, set to null when building it fails.
   */
  private static Act act;
  /**
   * -1 matches no case, so close() does nothing unless a command set a code. Each close resets it,
   * so a dialog closed without a known command does nothing.
   */
  private static int confirmResultCode = -1;
// *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//    Activity Variables
// *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  static Handler confirmDialogCloseHandler;
// *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//    Start
// *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  public static void start (){
    ActionActivityHelper.showMessage();
    initChoiceScreen( ActionActivity.activity );
    // Acts on the confirm dialog's result once the dialog is dismissed.
    confirmDialogCloseHandler = new Handler() {
      @Override
      public void close() {
        // CMD_STAY clears the selection so the user picks again, CMD_CONTINUE records the act and
        // advances with the branch held since the tap, and CMD_CANCEL ends the workflow.
        switch( confirmResultCode ) {
          case ConfirmDialogResult.CMD_STAY: selectedBranch = null; break;
          case ConfirmDialogResult.CMD_CONTINUE: constructAct(selectedBranch); finishAction(selectedBranch); break;
          case ConfirmDialogResult.CMD_CANCEL: ActionActivity.activity.cancelWorkflow(); break;
        }
        confirmResultCode = -1;
      }
      // Only close() is used; the logging methods stay empty because this Handler serves purely as
      // a callback object.
      @Override
      public void publish(LogRecord record) {}
      @Override
      public void flush() {}
    };
  }
// *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//    Launch Choice Screen.
// *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  public static void initChoiceScreen( final Activity activity ) {
    // Any exception while building the list is logged, and the screen keeps the layout set here.
    ActionActivity.setContent( R.layout.choice_action );
    try {
      initChoiceList();
    } catch( Exception e ) {
      PeggyAILog.debug("initChoiceScreen(final Activity activity)", e);
    }
  }
// *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//    Initialize listview of choice options.
// *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***

  private static void initChoiceList (){
    ListView listView = ActionActivity.activity.findViewById(R.id.LIST_VIEW_CHOICES);
    setHeader( listView );
    // With no branches the labels stay null, and the adapter is given null.
    JSONArray branches = ActionActivity.activity.getWorkflowSession().action.getJsonBranches();
    String[] labels = null;
    if( branches != null ) {
      labels = getChoiceLabels( branches );
    }
    listView.setAdapter( new ListItemWrappingAdapter( ActionActivity.activity, labels ) );
    listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick( AdapterView<?> adapterView, View view, int position, long id ) {
        try {
          // The item id, not the position, indexes the branches array; the position would also
          // count the header row that setHeader may add.
          selectedBranch = new Branch(branches.getJSONObject((int) id));
          confirmOrContinue(selectedBranch, selectedBranch.toJsonObject());
        } catch(Exception e ) {
          PeggyAILog.debug("initChoiceList()", e);
        }
      }
    } );
  }
// *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//    Initialize choice list header.
// *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  private static void setHeader( ViewGroup parent ) {
    String prompt = ActionActivity.activity.getWorkflowSession().action.getPrompt();
    if( prompt != null ) {
      LayoutInflater layoutInflater = ActionActivity.activity.getLayoutInflater();
      // Inflated against the list for its layout parameters but not attached; addHeaderView
      // attaches it, and its false makes the header row unselectable.
      ViewGroup header = (ViewGroup)layoutInflater.inflate( R.layout.list_view_header, parent, false );
      TextView textViewListHeader = header.findViewById( R.id.TEXT_VIEW_LIST_HEADER );
      textViewListHeader.setText( prompt );
      ((ListView) parent).addHeaderView( header, null, false );
    }
  }
// *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//    Get the choices from the branches object.
// *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  private static String[] getChoiceLabels( JSONArray branches ) {
    // One label per branch, in array order, taken from each branch's "response" string.
    String[] labels = new String[ branches.length() ];
    try {
      for( int i = 0; i < labels.length; i++ ) {
        Branch b = new Branch( branches.getJSONObject(i) );
        labels[i] = b.getString( "response" );
      }
    } catch( JSONException e ) {
      PeggyAILog.debug( "getChoiceLabels(JSONArray branches)", e );
      // A single unreadable branch drops every label, not just its own.
      labels = null;
    }
    return labels;
  }
// *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//    Create the json for the act of selecting the choice.
// *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  private static void constructAct(Branch choiceBranch) {
    try {
      act = new Act( ActionActivity.activity );
      JSONObject branchJSON = new JSONObject();
      // The "choice" object holds the branch's response and name, plus the prompt only when the
      // action has one.
      branchJSON.put( "response", choiceBranch.getString( "response" ) );
      branchJSON.put( "branch", choiceBranch.getName() );
      if( ActionActivity.activity.getWorkflowSession().action.getPrompt() != null ) {
        branchJSON.put( "prompt", ActionActivity.activity.getWorkflowSession().action.getPrompt() );
      }
      act.addJsonObject( "choice", branchJSON );
      // The act is appended only after every put has succeeded; on failure the session's acts stay
      // unchanged and act is cleared.
      ActionActivity.activity.getWorkflowSession().acts.add(act);
    } catch (JSONException e) {
      act = null;
      PeggyAILog.debug("constructAct(Branch branch)", e);
    }
  }
// *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//    Go to the next step of the workflow for the selected option.
// *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  private static void finishAction( Branch branch ) {
    ActionActivity.activity.proceedToNextStep( branch );
  }
//  *** ***  *** *** ***
//  Confirm or Continue
//  *** ***  *** *** ***
  private static void confirmOrContinue (Branch choiceBranch, JSONObject appJsonObject){
    // On the dialog path, recording and advancing wait for the close handler. Without "confirm"
    // both happen at once, using selectedBranch, which the click handler has just set to this same
    // branch.
    if (choiceBranch.hasKey("confirm")) {
      JSONObject confirmJsonObject = choiceBranch.getConfirmObject();
      GeoWeaConfirmParser confirmParser = new GeoWeaConfirmParser(confirmJsonObject);
      DialogInterface.OnDismissListener activityDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          confirmDialogCloseHandler.close();
        }
      };
      // The dismiss listener runs however the dialog is closed, so the code set before dismissal
      // decides what happens, and a bare dismissal does nothing.
      Dialogs.showConfirmDialog (ActionActivity.activity, ChoiceAction.class, confirmParser, appJsonObject, activityDismissListener );
    } else {
      // Make companion act object for JSON generation.
      constructAct(selectedBranch);
      // Advance workflow activity with choice.
      finishAction(selectedBranch);
    }
  }
//------------------------------------------------------------------------------------------
  private static void cmd_continue(DialogInterface dialog) {
    // The code must be set before dismissing, since dismissal runs the close handler that reads
    // it.
    confirmResultCode = ConfirmDialogResult.CMD_CONTINUE;
    dialog.dismiss();
  }
//------------------------------------------------------------------------------------------
  private static void cmd_stay(DialogInterface dialog) {
    // Same order as cmd_continue: code first, then dismissal.
    confirmResultCode = ConfirmDialogResult.CMD_STAY;
    dialog.dismiss();
  }
//------------------------------------------------------------------------------------------
  private static void cmd_cancel(DialogInterface dialog) {
    // Cancelling through close() ends the whole workflow, not just this dialog.
    confirmResultCode = ConfirmDialogResult.CMD_CANCEL;
    dialog.dismiss();
  }
//------------------------------------------------------------------------------------------
  }
