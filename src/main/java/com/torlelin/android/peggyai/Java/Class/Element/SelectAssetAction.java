package com.torlelin.android.peggyai.Java.Class.Element;

import com.torlelin.android.peggyai.Java.Android.Activity.ActionActivity;
import com.torlelin.android.peggyai.Java.Class.Element.Activity.SelectAssetActionActivity;
import com.torlelin.android.peggyai.Java.Class.Element.Super.PickAction;
import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;
import com.torlelin.android.peggyai.Java.Class.Structure.Act;
import com.torlelin.android.peggyai.Java.Class.Structure.Branch;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The branch checks are looked up on SelectAssetActionActivity, not on this class.
 */
public class SelectAssetAction extends PickAction {
	// List of acts
	protected static ArrayList<Act> acts;

	/**
	 * One unreadable entry makes the whole result null instead of returning a partial list.
	 */
	protected static String[] getAssetNames(JSONArray assets){
		// Get dynamic list of asset names
		String[] assetNames = new String[assets.length()];
		// Set selectable options
		for(int i = 0; i < assets.length(); i++){
			// Get name
			try {
				assetNames[i] = assets.getJSONObject(i).getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
		return assetNames;
	}
	
	protected static Act constructAct(JSONObject selectedAsset) {
		// Construct selected Act
		act = new Act(ActionActivity.activity);
		act.addJsonObject("asset", selectedAsset);
		return act;
	}

	protected static void runBranches() {
		// Current selected branch
		selectedBranch = null;
		// Boolean for branch check
		Boolean result = false;
		// Iterate through branches
		for (Branch branch : ActionActivity.activity.getWorkflowSession().action.getBranchesNoDefault()) {
			// Construct method to run
			Method branchMethod = constructBranchMethod("branch_" + branch.getName());
			// Invoke method check if satisfied
			result = invokeBranchMethodForResult(branchMethod, branch);
			// If true, break and exit.
			if (result) {
				selectedBranch = branch;
				break;
			}
		}
		// When no branch matches, the action's default branch is used.
		if (!result) selectedBranch = ActionActivity.activity.getWorkflowSession().action.getDefaultBranch();
	}

	/**
	 * Returns null if the method is not found; invokeBranchMethodForResult then counts the branch
	 * as false.
	 */
	private static Method constructBranchMethod(String branchName) {
		Method method = null;
		try {
			// Get method
			method = SelectAssetActionActivity.class.getDeclaredMethod(branchName, Branch.class);
			method.setAccessible(true);
		} catch (NoSuchMethodException e) {
			PeggyAILog.debug("run()", e);
		}
		return method;
	}

	private static boolean invokeBranchMethodForResult(Method method, Branch branch) {
		try {
			Boolean result = method != null && (Boolean) method.invoke(null, branch);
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
