package com.torlelin.android.peggyai.Java.Class.Element;

import android.content.Context;
import android.widget.Toast;

import com.torlelin.android.peggyai.Java.Android.Activity.ActionActivity;
import com.torlelin.android.peggyai.Java.Class.Database.Pivots;
import com.torlelin.android.peggyai.Java.Class.Event.ServerResponseListener;
import com.torlelin.android.peggyai.Java.Class.Event.ServerResponseReceivedEvent;
import com.torlelin.android.peggyai.Java.Class.Structure.Act;
import com.torlelin.android.peggyai.Java.Class.Structure.Branch;
import com.torlelin.android.peggyai.Java.Class.Structure.Utility.Helper.ActionActivityHelper;
import com.torlelin.android.peggyai.Java.Class.Structure.WorkflowEngine;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs each branch method of the upload action; finishAction decides between the next action and
 * ending the workflow.
 */
public class UploadAction {

    static Act upload_act;

    static WorkflowEngine workflowEngine;

    static ServerResponseListener responseListener;

    public static void start(WorkflowEngine engine) {

        // Any failure in setup or in the branch methods is only printed, and the workflow is then
        // not advanced.
        try {
            workflowEngine = engine;
            upload_act = new Act(workflowEngine);

            checkExceptions(ActionActivity.activity);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /** Runs the branch method of each branch outgoing from the current action. */
    public static void checkExceptions(Context context) {

        try {
            // go through branches and run their branch methods
            JSONArray branches = ActionActivity.activity.getWorkflowSession().action.getJsonBranches();

            // loops through all branches
            for (int i = 0; i< branches.length(); i++) {
                JSONObject branchJSON = branches.getJSONObject(i);
                // Branch methods take (Context, Branch) and are looked up by the "branch" key, so
                // "default" resolves branch_default.
                String branchName = branchJSON.getString("branch");

                // create methods to run; a branch without one is skipped
                Method method = ActionActivityHelper.createMethod(UploadAction.class, "branch_" + branchName, Context.class, Branch.class);
                if (method == null) continue;

                //create return variable
                Object result;

                // run methods
                result = method.invoke(null, ActionActivity.activity, new Branch(branchJSON));

                // The branch method's upload type decides what happens next.
                finishAction((int) result, context);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Upload type -1 ends the workflow after deleting complete pivots; any other value starts the
     * next action.
     */
    public static void finishAction(int upload_type, Context caller) throws JSONException {
        // The act is added on both paths, before the next action starts or the workflow ends.
        workflowEngine.getWorkflowSession().addAct(upload_act);
        if (upload_type != -1)
            workflowEngine.startAction(false);
        else {
            new Pivots(caller).deleteCompletePivots();
            workflowEngine.finishWorkFlow();
        }
    }

    /** Creates a listener that reports upload failures; always returns -1. */
    private static int branch_default(Context context, Branch branch) throws JSONException {

        // This listener is created but not registered anywhere here, so its toasts only show if
        // something else wires it up.
        new ServerResponseListener() {
            @Override
            public void ResponseReceived(ServerResponseReceivedEvent event) {
                if (event.getProcess().equals("upload")) {
                    switch (event.getStatus()) {
                        case -1:
                            Toast.makeText(context,"Server connection failed.", Toast.LENGTH_LONG).show();
                            break;
                        case 0:
                            Toast.makeText(context, event.getMessage(), Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            }
        };

        return -1;

    }
}
