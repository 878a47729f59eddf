package com.torlelin.android.peggyai.Java.Class.Structure;

import android.content.Context;
import android.location.Location;

import com.torlelin.android.peggyai.Java.Android.Activity.ActionActivity;
import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state of one workflow run: the workflow, the pivot it runs on, the current action and the
 * acts recorded during this visit.
 */
public class WorkflowEngineSession {

    public Workflow workflow;
    public Pivot pivot;
    public Action action;
    /**
     * This must be set before addAct, actsToJson or getReferenceAct is called, because they use it
     * without a null check.
     */
    public ArrayList<Act> acts;
    public String visit;
    public String act_time;
    public Location googleLocation;

    private final ActionActivity activity;

    public WorkflowEngineSession(ActionActivity activity) {
        this.activity = activity;
    }

    public Context getContext() {
        return activity;
    }

    public void addAct(Act act) {
        acts.add(act);
    }

    public JSONArray actsToJson() {
        JSONArray jsonActs = new JSONArray();
        for (Act act : acts) {
            jsonActs.put(act.toJSON());
        }
        return jsonActs;
    }

    /**
     * Adds the pivot workflows listed under the branch's "add" and removes the ids listed under
     * its "remove".
     */
    public void updateWorkflow(Branch branch) {
        // An entry that is not an object ends the whole update. Entries before it stay applied,
        // and if the bad entry is under "add", no removals run.
        try {
            // A branch without "add" adds nothing, and one without "remove" (below) removes
            // nothing.
            JSONArray add = branch.hasKey("add") ? branch.getAddWorkflows() : new JSONArray();
            for (int i = 0; i < add.length(); i++) {
                pivot.addWorkflow(add.getJSONObject(i));
            }
            JSONArray remove = branch.hasKey("remove") ? branch.getRemoveWorkflows() : new JSONArray();
            for (int i = 0; i < remove.length(); i++) {
                pivot.removeWorkflow(remove.getJSONObject(i));
            }
        } catch (JSONException e) {
            PeggyAILog.debug("updateWorkflow(Branch branch)", e);
        }
    }

    /**
     * The latest act of this visit recorded for the action with that id, or null.
     */
    public Act getReferenceAct(String actionID) {
        // The search runs from the end, so an action done twice in this visit yields its later
        // act.
        for (int i = acts.size() - 1; i >= 0; i--) {
            if (actionID.equals(acts.get(i).getAction())) {
                return acts.get(i);
            }
        }
        return null;
    }

    public JSONObject getReferenceValue(Reference reference) {
        Act act = getReferenceAct(reference.getActionID());
        // Returns null when the referenced action has no act yet in this visit.
        return act == null ? null : act.toJSON();
    }
}
