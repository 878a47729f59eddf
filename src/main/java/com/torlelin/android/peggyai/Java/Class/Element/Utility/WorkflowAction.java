/*
 * Runs the workflow step of the current session's action. start stores the engine in static state,
 * builds a fresh Act, and tries each non-default branch through a reflectively looked-up static
 * handler named "branch_" plus the branch name. It then applies the default branch and hands that
 * branch to the engine's next step. The default handler updates the session's workflows and
 * appends an Act carrying the branch's add and remove workflow lists. Because the engine and act
 * are static fields, every call to start shares them.
 */
package com.torlelin.android.peggyai.Java.Class.Element.Utility;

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

public class WorkflowAction
{
    /**
     * Replaced on every start, filled by constructAct, then added to the session's acts.
     */
    private static Act act;
    private static WorkflowEngine workflowEngine;

    public static void start(WorkflowEngine workflowEngine)
    {
        WorkflowAction.workflowEngine = workflowEngine;
        act = new Act(WorkflowAction.workflowEngine);
        // runBranches returns the default branch, so that is the branch the engine proceeds with,
        // whatever other branch handler returned true.
        finishAction(runBranches());
    }

    private static Branch runBranches()
    {
        Branch[] branches = workflowEngine.getWorkflowSession().action.getBranchesNoDefault();

        try
        {
            for (Branch branch : branches)
            {
                String branchName = branch.getName();
                // A branch name with no matching method is skipped.
                Method method = ActionActivityHelper.createMethod(WorkflowAction.class, "branch_" + branchName, Branch.class);
                // Handlers are invoked with a null target, so they must be static and return a
                // Boolean. A true result stops trying the remaining branches.
                if (method != null && (Boolean) method.invoke(null, branch))
                {
                    break;
                }
            }
        }
        catch (IllegalAccessException e)
        {
            // A reflective failure ends the loop early, but the default branch below still runs.
            PeggyAILog.debug("invoke(result, ActionActivity.activity, branch)", e);
        }
        catch (InvocationTargetException e)
        {
            PeggyAILog.debug("invoke(result, ActionActivity.activity, branch)", e);
        }

        // The default branch runs whether or not another branch matched or an invocation failed.
        Branch defaultBranch = workflowEngine.getWorkflowSession().action.getDefaultBranch();
        branch_default(defaultBranch);
        return defaultBranch;
    }

    private static void branch_default(Branch defaultBranch)
    {
        // The workflows are updated before the act is built, and the act is added only if building
        // succeeds. A JSONException leaves the update applied but adds no act.
        workflowEngine.getWorkflowSession().updateWorkflow(defaultBranch);

        try
        {
            constructAct(defaultBranch);
            workflowEngine.getWorkflowSession().acts.add(act);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    // Construct Act

    private static void constructAct(Branch defaultBranch) throws JSONException
    {
        // Only keys present on the branch are copied. A branch with just "add" gives
        // {"add":[...]}, and one with neither gives an empty workflows object.
        JSONObject workflows = new JSONObject();

        if (defaultBranch.hasKey("add"))
        {
            JSONArray add = defaultBranch.getAddWorkflows();

            workflows.put("add", add);
        }

        if (defaultBranch.hasKey("remove"))
        {
            JSONArray remove = defaultBranch.getRemoveWorkflows();

            workflows.put("remove", remove);
        }
        act.addJsonObject("workflows", workflows);
    }

    private static void finishAction(Branch branchAfterRunsActions)
    {
        // Passes the branch the step ended on to the engine so it can continue.
        workflowEngine.proceedToNextStep(branchAfterRunsActions);
    }
}
