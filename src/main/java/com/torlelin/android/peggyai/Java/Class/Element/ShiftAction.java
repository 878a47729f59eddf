package com.torlelin.android.peggyai.Java.Class.Element;

import com.torlelin.android.peggyai.Java.Android.Activity.ActionActivity;
import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;
import com.torlelin.android.peggyai.Java.Class.Structure.Act;
import com.torlelin.android.peggyai.Java.Class.Structure.Branch;
import com.torlelin.android.peggyai.Java.Class.Structure.WorkflowEngine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records the action's command as a shift type and advances the calling engine.
 */
public class ShiftAction {

    static WorkflowEngine callingEngine;
    private static Act act;

    public static void start(WorkflowEngine engine) {
        Branch branch;
        callingEngine = engine;

        // A new act per start, since branch_default adds this shared static act to the session.
        act = new Act(callingEngine);

        branch = runBranches();
        finishAction(branch);
    }

    /**
     * run through all branches, find the branch of interest and activity
     * depending on results from the action happening in the ActionActivity class
     */
    protected static Branch runBranches() {
        JSONObject jsonBranch;
        Branch branch;
        Method method;
        Boolean result;
        JSONArray branches = ActionActivity.activity.getWorkflowSession().action.getJsonBranches();

        // loop through all branches outgoing from action
        for(int i = 0; i  < branches.length(); i++) {
            method = null;
            result = false;

            // parse the branch
            try {
                jsonBranch = branches.getJSONObject(i);
                // A branch that fails to parse ends the search, so later branches are never tried.
                branch = new Branch(jsonBranch);

            } catch (JSONException e) {
                PeggyAILog.debug("runBranches()", e);
                break;
            }

            // find run per branch
            try {
                String branchName = branch.getName();
                // A branch named "x" needs a static method branch_x(Branch) on this class; only
                // branch_default is declared here, and a branch without one is skipped.
                method = ShiftAction.class.getDeclaredMethod("branch_" + branchName, new Class[] { Branch.class });
                method.setAccessible(true);

            } catch (NoSuchMethodException e) {
                PeggyAILog.debug("runBranches()", e);
                continue;
            }

            // check if branch is of interest
            try {
                result = (boolean) method.invoke(null, branch);
            } catch (IllegalAccessException e) {
                PeggyAILog.debug("invoke(result, ActionActivity.activity, branch)", e);
                break;
            } catch (InvocationTargetException e) {
                PeggyAILog.debug("invoke(result, ActionActivity.activity, branch)", e);
                break;
            }

            // if first branch of interest, the run stops translates to break here
            if (result) {
                // Returning null when nothing matched passes null to proceedToNextStep.
                return branch;
            }
        }

        return null;
    }

    private static boolean branch_default(Branch branch) {
        String shiftType;
        try {
            JSONObject shiftTypeJson = new JSONObject();
            shiftType = ActionActivity.activity.getWorkflowSession().action.getString("command");
            // The command string becomes {"type": command} under "shift"; for command "break", the
            // act holds shift {"type":"break"}.
            shiftTypeJson.put("type", shiftType);
            act.addJsonObject("shift", shiftTypeJson);
            ActionActivity.activity.getWorkflowSession().acts.add(act);
        } catch (JSONException e) {
            PeggyAILog.debug("branch_default(JSONObject branch)", e);
            return false;
        }

        return true;
    }


    private static void finishAction(Branch branch) {
        callingEngine.proceedToNextStep(branch);
    }
}
