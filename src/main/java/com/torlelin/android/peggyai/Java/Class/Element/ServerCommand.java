/*
 * Handles a server command step: for the "return" command it records the action's "server" JSON
 * object as an act in the session and advances along the action's default branch.
 */
package com.torlelin.android.peggyai.Java.Class.Element;

import com.torlelin.android.peggyai.Java.Android.Activity.ActionActivity;
import com.torlelin.android.peggyai.Java.Class.Structure.Act;
import com.torlelin.android.peggyai.Java.Class.Structure.Branch;

import org.json.JSONObject;

public class ServerCommand {

    private static Act act;

    public static void run() {
        String command = ActionActivity.activity.getWorkflowSession().action.getCommand();

        // Only "return" is handled; any other command leaves the act list untouched and does not
        // advance the workflow.
        switch (command){
            case "return":
                constructAct();
                ActionActivity.activity.getWorkflowSession().acts.add(act);

                Branch branch = ActionActivity.activity.getWorkflowSession().action.getDefaultBranch();

                finishAction(branch);
                break;
        }
    }

    private static void constructAct() {
        // Fills the static act field that run adds to the session right after this call.
        act = new Act(ActionActivity.activity);
        JSONObject server = ActionActivity.activity.getWorkflowSession().action.getJsonObject("server");
        act.addJsonObject("server", server);
    }

    private static void finishAction(Branch branch) {
        ActionActivity.activity.proceedToNextStep(branch);
    }
}
