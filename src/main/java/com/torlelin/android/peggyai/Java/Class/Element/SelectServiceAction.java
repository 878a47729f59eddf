/*
 * Turns a service chosen from a JSON list into an act and selects the outgoing branch to take.
 * getServiceNames gives the labels to show, and constructAct keeps the chosen object in the
 * inherited act field. runBranches consults the branch_<name> methods on
 * SelectServiceActionActivity, and finishAction passes the winning branch to ActionActivity so the
 * workflow continues.
 */
package com.torlelin.android.peggyai.Java.Class.Element;

import com.torlelin.android.peggyai.Java.Android.Activity.ActionActivity;
import com.torlelin.android.peggyai.Java.Class.Element.Activity.SelectServiceActionActivity;
import com.torlelin.android.peggyai.Java.Class.Element.Super.PickAction;
import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;
import com.torlelin.android.peggyai.Java.Class.Structure.Act;
import com.torlelin.android.peggyai.Java.Class.Structure.Branch;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectServiceAction extends PickAction {

    /**
     * Collects each entry's "name" in list order; a single entry that is not an object or lacks a
     * name makes the method return null instead of a partial array.
     */
    protected static String[] getServiceNames(JSONArray services) {
        String[] serviceNames = new String[services.length()];
        for (int i=0; i < services.length(); i++) {
            try {
                serviceNames[i] = services.getJSONObject(i).getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return serviceNames;
    }

    protected static void constructAct(JSONObject selectedService) {
        // Overwrites the inherited act field, so a second call discards the earlier selection; the
        // service is stored under the "service" key.
        act = new Act(ActionActivity.activity);
        act.addJsonObject("service", selectedService);
    }

    protected static Branch runBranches(JSONObject selectedService) {
        Method method;
        Branch branch;
        Branch branchOfInterest = null;
        boolean branchDecision;
        // The first branch whose method returns true is chosen and later ones are not tried; with
        // no match the result is null. For example, a branch named "repair" is tested by calling
        // branch_repair(branch, selectedService).
        Branch[] branches = ActionActivity.activity.getWorkflowSession().action.getBranches();

        // loop through all branches outgoing from action
        for (Branch b : branches) {
            branch = b;
            method = constructBranchMethod("branch_" + branch.getName());
            branchDecision = invokeBranchMethodForResult(method, branch, selectedService);
            if (branchDecision) {
                branchOfInterest = branch;
                break;
            }
        }
        return branchOfInterest;
    }

    private static Method constructBranchMethod(String branchMethodName) {
        Method method = null;
        try {
            // Only methods declared directly on SelectServiceActionActivity with (Branch,
            // JSONObject) parameters are found, private ones included via setAccessible; when the
            // method is missing, the exception is logged and null comes back.
            method = SelectServiceActionActivity.class.getDeclaredMethod(branchMethodName, new Class[]{Branch.class, JSONObject.class});
            method.setAccessible(true);
        } catch (NoSuchMethodException e) {
            PeggyAILog.debug("run()", e);
        }
        return method;
    }

    private static boolean invokeBranchMethodForResult(Method method, Branch branch, JSONObject selectedService) {
        try {
            // Invoked with a null receiver, so branch methods must be static; a missing or throwing
            // branch method counts as false.
            if (method != null && (boolean) method.invoke(null, branch, selectedService))
                return true;
        } catch (IllegalAccessException e) {
            PeggyAILog.debug("invoke(result, branch)", e);
        } catch (InvocationTargetException e) {
            PeggyAILog.debug("invoke(result, branch)", e);
        }
        return false;
    }

    protected static void finishAction(Branch branch) {
        // A null branch from runBranches is forwarded as is.
        ActionActivity.activity.proceedToNextStep(branch);
    }
}
