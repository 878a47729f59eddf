/*
 * Supplies the geowork selection step: it lists geowork names for display, stores the chosen
 * geowork in a new Act held in the act field inherited from PickAction, and picks the outgoing
 * branch. Branches are tested in array order, default included, by invoking the static
 * branch_<name>(Branch, JSONObject) method declared on SelectGeoWorkActionActivity with the chosen
 * geowork. The first that returns true is passed to proceedToNextStep.
 */
package com.torlelin.android.peggyai.Java.Class.Element;

import com.torlelin.android.peggyai.Java.Android.Activity.ActionActivity;
import com.torlelin.android.peggyai.Java.Class.Element.Activity.SelectGeoWorkActionActivity;
import com.torlelin.android.peggyai.Java.Class.Element.Super.PickAction;
import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;
import com.torlelin.android.peggyai.Java.Class.Structure.Act;
import com.torlelin.android.peggyai.Java.Class.Structure.Branch;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectGeoWorkAction extends PickAction {

	protected static String[] getGeoWorkNames(JSONArray geoworks){
		// Names array
		String[] geoWorkNames = new String[geoworks.length()];
		// Get dynamic list of geowork names
		for(int i = 0; i < geoworks.length(); i++){
			// Get name
			try {
				// An entry without a readable name leaves null at its index and the loop goes on,
				// so the array length always equals geoworks.length().
				geoWorkNames[i] = geoworks.getJSONObject(i).getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
		// Return names array
		return geoWorkNames;
	}
	
	protected static void constructAct(JSONObject selectedGeoWork) {
		// Construct selected Act
		act = new Act(ActionActivity.activity);
		// Nothing is returned; callers read the result from the shared act field.
		act.addJsonObject("geowork", selectedGeoWork);
	}

	protected static Branch runBranches(JSONObject selectedGeoWork) {
		Branch returnBranch = null;
		// Get array of branches
		Branch branches[] = ActionActivity.activity.getWorkflowSession().action.getBranches();
		// Iterate through branches
		for (Branch branch : branches) {
			// Construct method to run
			Method branchMethod = constructBranchMethod("branch_" + branch.getName());
			// Invoke method check if satisfied
			boolean result = invokeBranchMethodForResult(branchMethod, branch, selectedGeoWork);
			// If true, break and exit.
			if (result) {
				returnBranch = branch;
				break;
			}
		}
		// Null when no check returns true, for example when no branch has a matching method.
		return returnBranch;
	}

	private static Method constructBranchMethod(String branchName) {
		Method method = null;
		try {
			// Get method
			method = SelectGeoWorkActionActivity.class.getDeclaredMethod(branchName, Branch.class, JSONObject.class);
			method.setAccessible(true);
		} catch (NoSuchMethodException e) {
			PeggyAILog.debug("run()", e);
		}
		return method;
	}

	private static boolean invokeBranchMethodForResult(Method method, Branch branch, JSONObject selectedGeoWork) {
		try {
			// A branch without a method counts as false
			Boolean result = method != null && (Boolean) method.invoke(null, branch, selectedGeoWork);
			if (result) {
				return true;
			}
		} catch (IllegalAccessException e) {
			PeggyAILog.debug("invoke(result, branch)", e);
		} catch (InvocationTargetException e) {
			PeggyAILog.debug("invoke(result, branch)", e);
		}
		return false;
	}

	protected static void finishAction(Branch selectedBranch){
		// Finish action and execute next action
		ActionActivity.activity.proceedToNextStep(selectedBranch);
	}

}
