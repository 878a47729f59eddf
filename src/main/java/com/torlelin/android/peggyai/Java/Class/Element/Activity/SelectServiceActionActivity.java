/*
 * Runs the service-picking step of a workflow, shaped like the location screen but without a
 * see-all option. start loads the pick state, applies the filtered set, shows the prompt and
 * service list, and builds the handler that settles a confirm dialog. Tapping a service runs its
 * branches and stores the chosen branch in selectedBranch. It then either shows a confirm dialog,
 * whose dismissal calls that handler, or records act and finishes on the branch. An empty list
 * ends the action on its "none" branch.
 */
package com.torlelin.android.peggyai.Java.Class.Element.Activity;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torlelin.android.peggyai.Java.Android.Activity.ActionActivity;
import com.torlelin.android.peggyai.Java.Class.Element.SelectServiceAction;
import com.torlelin.android.peggyai.Java.Class.Element.Utility.ConfirmDialogResult;
import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;
import com.torlelin.android.peggyai.Java.Class.Parser.GeoWeaConfirmParser;
import com.torlelin.android.peggyai.Java.Class.Structure.Branch;
import com.torlelin.android.peggyai.Java.Class.View.Dialogs;
import com.torlelin.android.peggyai.R;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.json.JSONObject;

public class SelectServiceActionActivity extends SelectServiceAction{
	
	/**
	 * Set only by cmd_stay (1) or cmd_continue (2), and reset by each close. Other values leave the
	 * dismiss handler inert.
	 */
	private static int confirmResultCode = -1;
	
	/**
	 * Its close reads confirmResultCode once the confirm dialog is dismissed; flush and publish
	 * are empty.
	 */
	static Handler confirmDialogCloseHandler;
	
	public static void start(){
		
		// The pick state must exist before a set is chosen, and initUI builds the list from the
		// filtered activeFilterSet.
		initPickAction();
		initFilterSet(FILTER_SET);
		initUI();
		
		confirmDialogCloseHandler = new Handler(){
			
			@Override
			public void close(){
				// Stay discards the built act. Continue records it and proceeds with the branch
				// saved at tap time. Any other value, such as -1 when the dialog closes without
				// either command, does nothing.
				switch(confirmResultCode){
				case ConfirmDialogResult.CMD_STAY:
					act = null;
					break;
				case ConfirmDialogResult.CMD_CONTINUE:
					ActionActivity.activity.getWorkflowSession().acts.add(act);
					ActionActivity.activity.proceedToNextStep(selectedBranch);
					break;
				}
				// Cleared so a later dialog cannot reuse this result.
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
	
	private static void initUI(){
		ActionActivity.setContent(R.layout.select_service_action);
		setPromptText();
		initServiceListView();
	}
	
	private static void setPromptText(){
		
		TextView tv = (TextView) ActionActivity.activity.findViewById(R.id.TEXT_VIEW_PROMPT);
		tv.setText(ActionActivity.activity.getWorkflowSession().action.getPrompt());
	}
	
	private static void initServiceListView(){
		
		String[] serviceNames = getServiceNames(activeFilterSet);
		
		// A null or empty name list finishes at once on the action's "none" branch, with no
		// fallback set.
		if(serviceNames != null && serviceNames.length > 0){
			
			ListView lv = (ListView) ActionActivity.activity.findViewById(R.id.LIST_VIEW_SERVICES);
			
			ArrayAdapter<String> aa = new ArrayAdapter<String>(ActionActivity.activity, android.R.layout.simple_dropdown_item_1line, serviceNames);
			
			lv.setAdapter(aa);
			
			lv.setOnItemClickListener(new ListView.OnItemClickListener() {

		    	@Override
		    	public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
		    		try{
		    			// Position is used as an index into activeFilterSet, so the names must
		    			// follow its entry order.
		    			final JSONObject service = activeFilterSet.getJSONObject(position);
		    			
		    			Branch b = runBranches(service);
		    			
		    			// Kept for the dismiss handler's continue path.
		    			selectedBranch = b;
		    			
		    			confirmOrContinue(b,service);
		    		}catch(Exception e){
		    			// Errors are only logged; the tap then does nothing more.
		    			PeggyAILog.debug("initServiceListView(final Activity activity)",e);
		    		}
		    	}
			});		
		}else{
			Branch noneBranch = ActionActivity.activity.getWorkflowSession().action.getBranch("none");
			branch_none(noneBranch);
		}
	}
	
	private static void confirmOrContinue(final Branch b, final JSONObject service){
		boolean hasConfirmKey = b.hasKey("confirm");
		
		// With a "confirm" key, the dialog result decides whether act is kept.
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
			Dialogs.showConfirmDialog(ActionActivity.activity, SelectServiceActionActivity.class,gwcp, service, listener);
		}else{
			// A null act is skipped, and the step still finishes on b.
			if(act != null){
				ActionActivity.activity.getWorkflowSession().acts.add(act);
			}
			
			finishAction(b);
		}
	}
	
	/**
	 * Builds act from the chosen service and always reports true.
	 */
	private static boolean branch_default(Branch b, JSONObject service){
		constructAct(service);
		
		return true;
	}
	
	private static void branch_none(Branch b){
		finishAction(b);
	}
	
	private static void cmd_stay(DialogInterface dialog) {
		// Set before dismiss so the dismiss listener's close call sees it.
		confirmResultCode = ConfirmDialogResult.CMD_STAY;
		dialog.dismiss();
	}
	
	private static void cmd_continue(DialogInterface dialog) {
		confirmResultCode = ConfirmDialogResult.CMD_CONTINUE;
		dialog.dismiss();
	}

}
