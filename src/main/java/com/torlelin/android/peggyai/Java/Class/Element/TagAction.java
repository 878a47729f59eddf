/*
 * Reads and changes the tags of the session's pivot to steer the workflow. start stores the engine
 * in a static field that every other method reads, so it must run first. runCommand then either
 * picks a branch by tag logic ("branch") or applies tag additions and removals ("modify"), and
 * passes the result to the engine. The methods are found by name through reflection, as
 * branch_<name> or tg_<logic>, each static and taking one Branch.
 */
package com.torlelin.android.peggyai.Java.Class.Element;

import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;
import com.torlelin.android.peggyai.Java.Class.Structure.Act;
import com.torlelin.android.peggyai.Java.Class.Structure.Branch;
import com.torlelin.android.peggyai.Java.Class.Structure.Utility.Helper.ActionActivityHelper;
import com.torlelin.android.peggyai.Java.Class.Structure.WorkflowEngine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagAction {

    static WorkflowEngine workflowEngine;

    public static void start(WorkflowEngine engine) {
        workflowEngine = engine;
        runCommand();
    }

    public static void runCommand() {
        String command = workflowEngine.getWorkflowSession().action.getCommand();

        Branch branch;
        // Commands other than "branch" and "modify" do nothing, so the engine is not advanced.
        switch (command) {
            case "branch":
                branch = runTags();
                workflowEngine.proceedToNextStep(branch);
                break;
            case "modify":
                branch = runBranches();
                workflowEngine.proceedToNextStep(branch);
                break;
        }
    }

    /**
     * run through all branches, find the branch of interest and activity
     * depending on results from the action happening in the ActionActivity class
     */
    protected static Branch runBranches() {
        // The result is the last branch parsed: the first whose method returns true, or else the
        // final branch in the list even if its method was false or missing. A parse or invoke
        // failure stops the loop and keeps the branch reached so far, which is null if the first
        // entry failed to parse.
        Branch branch = null;
        Boolean branches_result;
        JSONArray branches = workflowEngine.getWorkflowSession().action.getJsonBranches();

        // loop through all branches outgoing from action
        for(int i = 0; i  < branches.length(); i++) {
            Method method;
            branches_result = false;

            // parse the branch
            try {
                branch = new Branch(branches.getJSONObject(i));

            } catch (JSONException e) {
                PeggyAILog.debug("runBranches()", e);
                break;
            }

            // find run per branch
            String branchName = branch.getName();
            // A branch named "add" resolves branch_add and one named "remove" resolves
            // branch_remove; other names have no matching method in this class.
            method = ActionActivityHelper.createMethod(TagAction.class, "branch_" + branchName, Branch.class);

            // check if branch is of interest; a branch without a method is not
            try {
                branches_result = method != null && (boolean) method.invoke(null, branch);
            } catch (IllegalAccessException e) {
                PeggyAILog.debug("invoke(result, branch)", e);
                break;
            } catch (InvocationTargetException e) {
                PeggyAILog.debug("invoke(result, branch)", e);
                break;
            }

            // if first branch of interest, the run stops translates to break here
            if (branches_result) {
                break;
            }
        }
        return branch;
    }

    public static Branch runTags() {
        boolean tags_result = false;
        Method method;
        Branch branch = null;

        // loop through all tags
        for(Branch tag : workflowEngine.getWorkflowSession().action.getBranchesNoDefault()) {

            String logic = tag.getString("logic");
            method = ActionActivityHelper.createMethod(TagAction.class, "tg_" + logic, Branch.class);

            // run method and check validity
            try {
                tags_result = method != null && (boolean) method.invoke(null, tag);
                branch = tag;
            } catch (IllegalAccessException e) {
                PeggyAILog.debug("invoke(result, branch)", e);
                break;
            } catch (InvocationTargetException e) {
                PeggyAILog.debug("invoke(result, branch)", e);
                break;
            }

            // if branch of interest, break here
            if (tags_result) {
                break;
            }
        }

        if (!tags_result) {
            branch = workflowEngine.getWorkflowSession().action.getDefaultBranch();
        }

        return branch;
    }

    /**
     * Returns true whenever the "add" key exists, even if recording fails. The act records the
     * whole array, but only its first element is added to the pivot: ["vip","new"] tags the pivot
     * with "vip" only. An empty array throws at getString(0), so neither the pivot nor the act
     * list changes.
     */
    public static boolean branch_add(Branch branch) {
        if (branch.hasKey("add")) {
            try {
                Act act = new Act(workflowEngine);
                JSONObject tag = new JSONObject();
                JSONArray jsonArray = branch.getJsonArray("add");

                tag.put("add", jsonArray);
                act.addJsonObject("tag", tag);
                String tagToAdd = jsonArray.getString(0);
                workflowEngine.getWorkflowSession().pivot.addTag(tagToAdd);
                workflowEngine.getWorkflowSession().acts.add(act);
            } catch (JSONException e) {
                PeggyAILog.debug("branch_add(Branch branch)", e);
            }
        } else
            return false;

        return true;
    }

    /**
     * Mirrors branch_add for the "remove" key: it is true whenever the key exists, only the first
     * listed tag is removed from the pivot, and on a JSON failure the act is not added.
     */
    public static boolean branch_remove(Branch branch) {
        if (branch.hasKey("remove")) {
            try {
                Act act = new Act(workflowEngine);
                JSONObject tag = new JSONObject();
                JSONArray jsonArray = branch.getJsonArray("remove");

                tag.put("remove", jsonArray);
                act.addJsonObject("tag", tag);
                String tagToRem = jsonArray.getString(0);
                workflowEngine.getWorkflowSession().pivot.removeTag(tagToRem);
                workflowEngine.getWorkflowSession().acts.add(act);
            } catch (JSONException e) {
                PeggyAILog.debug("branch_add(Branch branch)", e);
            }
        } else
            return false;

        return true;
    }

    /**
     * True only when the pivot has every listed tag; for example, ["a","b"] with only "a" present
     * fails at "b". An empty array yields false, and a bad entry returns true if all earlier tags
     * were present, or false if it is the first entry.
     */
    public static boolean tg_and(Branch branch_tag) {
        JSONArray tg_arr = branch_tag.getJsonArray("tags");
        boolean tg_res = false;
        try {
            for (int i = 0; i < tg_arr.length(); i++) {
                tg_res = workflowEngine.getWorkflowSession().pivot.hasTag(tg_arr.getString(i));

                if (!tg_res)
                    return false;
            }
        } catch (JSONException e) {
            PeggyAILog.debug("tg_and(Branch branch)", e);
        }
        return tg_res;
    }

    /**
     * True as soon as one listed tag is on the pivot; an empty array, or a bad entry reached
     * before any match, gives false.
     */
    public static boolean tg_or(Branch branch_tag) {
        JSONArray tg_arr = branch_tag.getJsonArray("tags");
        try {
            for (int i = 0; i < tg_arr.length(); i++)
                if (workflowEngine.getWorkflowSession().pivot.hasTag(tg_arr.getString(i)))
                    return true;
        } catch (JSONException e) {
            PeggyAILog.debug("tg_and(Branch branch)", e);
        }
        return false;
    }

    /**
     * True when none of the listed tags is on the pivot; an empty array gives true, and so does a
     * bad entry reached before any match.
     */
    public static boolean tg_nor(Branch branch_tag) {
        JSONArray tg_arr = branch_tag.getJsonArray("tags");
        try {
            for (int i = 0; i < tg_arr.length(); i++)
                if (workflowEngine.getWorkflowSession().pivot.hasTag(tg_arr.getString(i)))
                    return false;
        } catch (JSONException e) {
            PeggyAILog.debug("tg_nor(Branch branch)", e);
        }
        return true;
    }
}
