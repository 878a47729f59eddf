/*
 * Runs the location-picking step of a workflow. start loads the pick state and the filtered
 * location set, shows the prompt and location list, and builds the handler that settles a confirm
 * dialog. Tapping a location runs its branches and stores the chosen branch in selectedBranch. It
 * then either shows a confirm dialog, whose dismissal calls that handler, or records act and
 * finishes on the branch at once. All state lives in static fields shared by every call.
 */
package com.torlelin.android.peggyai.Java.Class.Element.Activity;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torlelin.android.peggyai.Java.Android.Activity.ActionActivity;
import com.torlelin.android.peggyai.Java.Class.Element.SelectLocationAction;
import com.torlelin.android.peggyai.Java.Class.Element.Utility.ConfirmDialogResult;
import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;
import com.torlelin.android.peggyai.Java.Class.Parser.GeoWeaConfirmParser;
import com.torlelin.android.peggyai.Java.Class.Structure.Branch;
import com.torlelin.android.peggyai.Java.Class.View.Dialogs;
import com.torlelin.android.peggyai.R;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.json.JSONObject;

public class SelectLocationActionActivity extends SelectLocationAction {
	
	/**
	 * Set only by cmd_stay (1) or cmd_continue (2), and reset by each close. Any other value makes
	 * the dismiss handler do nothing.
	 */
	private static int confirmResultCode = -1;
	
	/**
	 * Used only as a callback: close settles the confirm dialog's outcome, while flush and publish
	 * do nothing.
	 */
	static Handler confirmDialogCloseHandler;
	
	public static void start(){
		
		// Order matters: the pick state must be loaded before initFilterSet chooses a set from it,
		// and initUI reads the already filtered activeFilterSet.
		initPickAction();
		initFilterSet(FILTER_SET);
		initUI();
		
		confirmDialogCloseHandler = new Handler(){
			
			@Override
			public void close(){
				// CMD_STAY drops the act built for the tapped location. CMD_CONTINUE records it in
				// the session and moves on with the branch saved at tap time. Any other code, such
				// as -1 when the dialog closes without either command, changes nothing.
				switch(confirmResultCode){
				case ConfirmDialogResult.CMD_STAY:
					act = null;
					break;
				case ConfirmDialogResult.CMD_CONTINUE:
					ActionActivity.activity.getWorkflowSession().acts.add(act);
					ActionActivity.activity.proceedToNextStep(selectedBranch);
					break;
				}
				// Reset so the next dialog starts with no result.
				confirmResultCode = -1;
			}
	    		
			@Override
			public void flush() {
			}

			@Override
			public void publish(LogRecord record) {
			}
		};
	}
	
	private static void loadFilterSetOrProceed(){
		
		// An empty set with see-all allowed falls back to the full set. If that set is also empty,
		// or see-all is not allowed, the action ends on the "none" branch. Example: 0 filtered
		// entries and 3 in the full set show those 3 with the see-all button hidden.
		if(activeFilterSet.length() > 0){
			initLocationsListView();
			initSeeAllButton();
		}else if(elementSettings.canSeeAll()){
			initFilterSet(FILTER_SET_ALL);
			
			if(activeFilterSet.length() > 0){
				Button BUTTON_SEE_ALL = (Button) ActionActivity.activity.findViewById(R.id.BUTTON_SEE_ALL);
				// The full set is already on screen, so the button would have nothing left to add.
				BUTTON_SEE_ALL.setVisibility(View.GONE);
				initLocationsListView();
			}else{
				branch_none();
			}
		}else{
			branch_none();
		}
	}
	
	private static void initUI(){
		ActionActivity.setContent(R.layout.select_location_action);
		setPromptText();
		loadFilterSetOrProceed();
	}
	
	private static void setPromptText(){
		
		TextView tv = (TextView) ActionActivity.activity.findViewById(R.id.TEXT_VIEW_PROMPT);
		tv.setText(ActionActivity.activity.getWorkflowSession().action.getPrompt());
	}
	
	private static void initLocationsListView(){
		
		String[] locationNames = getLocationNames(activeFilterSet);
		
		// With no names the list gets no adapter or click listener, and unlike the service screen
		// this does not take the "none" branch.
		if(locationNames != null && locationNames.length > 0){
			
			ListView lv = (ListView) ActionActivity.activity.findViewById(R.id.LIST_VIEW_LOCATIONS);
			
			ArrayAdapter<String> aa = new ArrayAdapter<String>(ActionActivity.activity, android.R.layout.simple_dropdown_item_1line, locationNames);
			
			lv.setAdapter(aa);
			
			lv.setOnItemClickListener(new ListView.OnItemClickListener() {

		    	@Override
		    	public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
		    		try{
		    			// The row position indexes activeFilterSet directly, so the names must be
		    			// in the same order as its entries.
		    			final JSONObject location = activeFilterSet.getJSONObject(position);
		    			
		    			Branch b = runBranches(location);
		    			
		    			// Saved for the dismiss handler, which proceeds with it when the user
		    			// continues.
		    			selectedBranch = b;
		    			
		    			confirmOrContinue(b,location);
		    		}catch(Exception e){
		    			// Any failure, including a non-object entry, is only logged, and the tap
		    			// has no further effect.
		    			PeggyAILog.debug("initLocationsListView(final Activity activity)",e);
		    		}
		    	}
			});		
		}
	}
	
	private static void initSeeAllButton(){
		
		final Button BUTTON_SEE_ALL = (Button) ActionActivity.activity.findViewById(R.id.BUTTON_SEE_ALL);
		
		if(!elementSettings.canSeeAll()){
			BUTTON_SEE_ALL.setVisibility(View.GONE);
		}else{
			BUTTON_SEE_ALL.setOnClickListener(new View.OnClickListener(){
		    	
				@Override
				public void onClick(View v) {
					// One-shot switch: the list is rebuilt from the full set with a new adapter,
					// and the button is hidden so it cannot be pressed again.
					initFilterSet(FILTER_SET_ALL);
					
					initLocationsListView();
					BUTTON_SEE_ALL.setVisibility(View.GONE);
				}
			});
		}
	}
	
	protected static void confirmOrContinue(final Branch b, final JSONObject location){
		
		boolean hasConfirmKey = b.hasKey("confirm");
		
		// A "confirm" key hands the outcome to the dialog; in that case act is added only by the
		// dismiss handler on continue.
		if(hasConfirmKey){
			JSONObject confirm = b.getConfirmObject();
			GeoWeaConfirmParser gwcp = new GeoWeaConfirmParser(confirm);
			//Show a Confirm Dialog
			DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					confirmDialogCloseHandler.close();
				}
			};
			Dialogs.showConfirmDialog(ActionActivity.activity, SelectLocationActionActivity.class,gwcp, location, listener);
		}else{
			// A null act finishes the step without recording anything.
			if(act != null){
				ActionActivity.activity.getWorkflowSession().acts.add(act);
			}
			
			finishAction(b);
		}
	}
	
	/**
	 * Builds act from the chosen location; the result is always true.
	 */
	protected static boolean branch_default(Branch b, JSONObject location){
		constructAct(location);
		
		return true;
	}
	
	protected static void branch_none(){
		
		finishAction(ActionActivity.activity.getWorkflowSession().action.getBranch("none"));
	}
	
	private static void cmd_stay(DialogInterface dialog) {
		// The code must be set before dismiss, since dismissing fires the listener that calls
		// close, which reads it.
		confirmResultCode = ConfirmDialogResult.CMD_STAY;
		dialog.dismiss();
	}
	
	private static void cmd_continue(DialogInterface dialog) {
		confirmResultCode = ConfirmDialogResult.CMD_CONTINUE;
		dialog.dismiss();
	}
}
