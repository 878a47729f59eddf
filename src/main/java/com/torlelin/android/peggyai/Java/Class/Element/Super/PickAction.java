/*
 * Holds the static state every pick screen shares: settings, the filter-set keys and arrays read
 * from the workflow session, the active set, the chosen branch and the act being built.
 * initPickAction must run first. initFilterSet then picks one set and trims it by network state,
 * changing that array in place.
 */
package com.torlelin.android.peggyai.Java.Class.Element.Super;

import com.torlelin.android.peggyai.Java.Android.Activity.ActionActivity;
import com.torlelin.android.peggyai.Java.Class.Element.Utility.PickElementSettings;
import com.torlelin.android.peggyai.Java.Class.Structure.Act;
import com.torlelin.android.peggyai.Java.Class.Structure.Branch;

import org.json.JSONArray;
import org.json.JSONException;

public class PickAction {
	
	private static String filtersetKey;
	private static String filtersetAllKey;
	
	private static JSONArray filterSet;
	private static JSONArray filterSetAll;
	
	protected static JSONArray activeFilterSet;
	
	protected static PickElementSettings elementSettings;
	
	protected static Branch selectedBranch;
	
	protected static final int FILTER_SET = 0;
	protected static final int FILTER_SET_ALL = 1;
	
	protected static Act act;
	
	protected static void initPickAction(){
		elementSettings = new PickElementSettings(ActionActivity.activity.getWorkflowSession().pivot, ActionActivity.activity.getWorkflowSession().action);
		
		filtersetKey = ActionActivity.activity.getWorkflowSession().action.getFilterSet();
		filtersetAllKey = ActionActivity.activity.getWorkflowSession().action.getFilterSetAll();
		
		filterSet = ActionActivity.activity.getWorkflowSession().workflow.getFilterSet(filtersetKey);
		
		// With no all-set key, filterSetAll keeps whatever it held before.
		if(filtersetAllKey != null){
			filterSetAll = ActionActivity.activity.getWorkflowSession().workflow.getFilterSet(filtersetAllKey);
		}
	}
	
	protected static void initFilterSet(int which){
		
		switch(which){
		case FILTER_SET:
			// A plain reference, so the removals below edit filterSet or filterSetAll itself.
			// Values other than the two constants leave the active set unchanged.
			activeFilterSet = filterSet;
			break;
		case FILTER_SET_ALL:
			activeFilterSet = filterSetAll;
			break;
		}
		
	
		// With a connection, entries carrying an "offline" key are dropped; without one, only
		// those entries are kept.
		if(ActionActivity.hasNetworkConnection()){
			filterOffline();
		}else{
			filterLive();	
		}
	}
	
	// removes entries marked "offline"
	private static void filterOffline(){
		for(int i = 0; i < activeFilterSet.length(); i++){
			
			try {
				if(activeFilterSet.getJSONObject(i).has("offline")){
					// After a removal, the recursive call rescans from index 0, and this loop then
					// carries on over the shorter array. Example: [A offline, B, C offline]
					// becomes [B, C offline], then [B].
					activeFilterSet.remove(i);
					filterOffline();
				}
			} catch (JSONException e) {
				// A non-object entry is reported and skipped, so it stays in the set.
				e.printStackTrace();
			}
		}
	}
	
	// keeps only entries marked "offline"
	private static void filterLive(){
		for(int i = 0; i < activeFilterSet.length(); i++){
			
			try {
				if(!activeFilterSet.getJSONObject(i).has("offline")){
					activeFilterSet.remove(i);
					// Same restart-after-removal scan as filterOffline, with the test inverted.
					filterLive();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
