/*
 * Runs a geo work step in one of three modes chosen by the action's command string. Create records
 * the action's "geowork" array as an act and finishes on the default branch. Pick lists geo work
 * entries from the filter set. Qualify and any other command do nothing. In pick mode a tap runs
 * the branches for that entry's JSON, then either adds the act and finishes or shows a confirm
 * dialog whose commands store a code and dismiss, so the dismiss listener calls
 * confirmDialogCloseHandler.close(). act, selectedBranch and activeFilterSet are static state
 * inherited from SelectGeoWorkAction.
 */
package com.torlelin.android.peggyai.Java.Class.Element.Activity;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torlelin.android.peggyai.Java.Android.Activity.ActionActivity;
import com.torlelin.android.peggyai.Java.Class.Element.SelectGeoWorkAction;
import com.torlelin.android.peggyai.Java.Class.Element.Utility.ConfirmDialogResult;
import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;
import com.torlelin.android.peggyai.Java.Class.Parser.GeoWeaConfirmParser;
import com.torlelin.android.peggyai.Java.Class.Structure.Act;
import com.torlelin.android.peggyai.Java.Class.Structure.ActionCommand;
import com.torlelin.android.peggyai.Java.Class.Structure.Branch;
import com.torlelin.android.peggyai.Java.Class.View.Dialogs;
import com.torlelin.android.peggyai.R;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectGeoWorkActionActivity extends SelectGeoWorkAction {

    // 1 = stay, 2 = continue
    private static int confirmResultCode = -1;
    /**
     * A logging Handler used only as a callback through close(); publish and flush do nothing.
     */
    static Handler confirmDialogCloseHandler;

    public static void start() {
        initPickAction();
        runCommand();
    }

    public static void runCommand() {
        ActionCommand command = ActionCommand.QUALIFY;
        String comm = ActionActivity.activity.getWorkflowSession().action.getCommand();
        // The QUALIFY set above is always overwritten by the value that ActionCommand.get returns.
        command = ActionCommand.get(comm);

        switch (command) {
            case QUALIFY:
                break;
            case CREATE:
                commandCreate();
                break;
            case PICK:
                commandPick();
                break;
            default:
                break;
        }
    }

    public static void commandCreate() {
        // Replaces the shared act, so any act left over from an earlier pick is dropped.
        act = new Act(ActionActivity.activity);
        JSONObject geoWork = new JSONObject();

        try {
            // The action's array ends up nested as "geowork" inside an object that is itself
            // stored under "geowork"; if the put fails, the error is logged and the act is still
            // added with an empty object.
            geoWork.put("geowork", ActionActivity.activity.getWorkflowSession().action.getJsonArray("geowork"));
        } catch (JSONException e) {
            PeggyAILog.debug("runCommand()", e);
        }

        act.addJsonObject("geowork", geoWork);
        ActionActivity.activity.getWorkflowSession().acts.add(act);
        finishAction(ActionActivity.activity.getWorkflowSession().action.getDefaultBranch());
    }

    public static void commandPick() {
        // The filter set must be loaded first, because initUI builds the list from
        // activeFilterSet.
        initFilterSet(FILTER_SET);
        initUI();

        // close() acts on the code the dialog's command stored, then resets it; code 2 adds the act
        // that branch_default built during runBranches.
        confirmDialogCloseHandler = new Handler() {
            @Override
            public void close() {
                switch (confirmResultCode) {
                    case ConfirmDialogResult.CMD_STAY:
                        act = null;
                        break;
                    case ConfirmDialogResult.CMD_CONTINUE:
                        ActionActivity.activity.getWorkflowSession().acts.add(act);
                        ActionActivity.activity.proceedToNextStep(selectedBranch);
                        break;
                }
                confirmResultCode = -1;
            }

            @Override
            public void publish(LogRecord record) {
            }

            @Override
            public void flush() {
            }
        };
    }

    private static void initUI() {
        ActionActivity.setContent(R.layout.select_geo_work_action);
        setPromptText();
        initGeoWorkListView(activeFilterSet);
    }

    private static void setPromptText() {
        TextView TEXT_VIEW_PROMPT = (TextView) ActionActivity.activity.findViewById(R.id.TEXT_VIEW_PROMPT);
        TEXT_VIEW_PROMPT.setText(ActionActivity.activity.getWorkflowSession().action.getPrompt());
    }

    /**
     * filterSet is final so the click listener can index into it with the tapped position.
     */
    private static void initGeoWorkListView (final JSONArray filterSet) {
        String[] geo = getGeoWorkNames(filterSet);
        ListView LIST_VIEW_GEO_WORK = (ListView) ActionActivity.activity.findViewById(R.id.LIST_VIEW_GEO_WORK);
        // Plain one-line rows with no check boxes; a tap is the selection.
        LIST_VIEW_GEO_WORK.setAdapter(new ArrayAdapter<>(ActionActivity.activity, android.R.layout.simple_dropdown_item_1line, geo));

        LIST_VIEW_GEO_WORK.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    JSONObject jsonObject = filterSet.getJSONObject(position);
                    // Kept in the shared selectedBranch so close() can proceed on it after the
                    // dialog.
                    selectedBranch = runBranches(jsonObject);
                    confirmOrContinue(selectedBranch, jsonObject);
                } catch (Exception e) {
                    PeggyAILog.debug("initGeoWorkListView(final Activity activity)", e);
                }
            }
        });
    }

	protected static void confirmOrContinue(Branch branch, JSONObject jsonObject)
	{
		if (branch.hasKey("confirm"))
		{
			JSONObject confirmObject = branch.getConfirmObject();
			GeoWeaConfirmParser parser = new GeoWeaConfirmParser(confirmObject);

			DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					confirmDialogCloseHandler.close();
				}
			};

			// The tapped entry goes to the dialog as its data.
			Dialogs.showConfirmDialog(ActionActivity.activity, SelectGeoWorkActionActivity.class, parser, jsonObject, dismissListener);
		} else
		{
			// act can be null here, for example after a stay cleared it, and then nothing is added
			// before finishing.
			if (act != null)
				ActionActivity.activity.getWorkflowSession().acts.add(act);

			finishAction(branch);
		}
	}

	/**
	 * Calls constructAct with the tapped entry and always returns true.
	 */
	private static boolean branch_default(Branch branch, JSONObject data) {
		constructAct(data);
		return true;
	}

	private static void cmd_stay(DialogInterface dialogInterface) {
		// close() drops act on this code, so a later tap must build it again.
		confirmResultCode = ConfirmDialogResult.CMD_STAY;
		dialogInterface.dismiss();
	}

	private static void cmd_continue(DialogInterface dialogInterface) {
		confirmResultCode = ConfirmDialogResult.CMD_CONTINUE;
		dialogInterface.dismiss();
	}
}
