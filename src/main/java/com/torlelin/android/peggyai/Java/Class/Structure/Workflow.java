/*
 * Holds a workflow. id, account, task and name are set one by one through setters, and the full
 * workflow JSON is set through setWorkflow; every JSON-backed method reads and edits that object
 * in place. From it the class lists pivot ids, adds pivots without duplicates, finds an action by
 * its action id and wraps it in Action, and reads the first action id, the primary element, a
 * single-pivot flag and named filter sets. setWorkflow must be called before any of those methods,
 * because until then wf is null. Pivot ids are stored as objects with an $oid field.
 */
package com.torlelin.android.peggyai.Java.Class.Structure;

import android.util.Log;

import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;
import com.torlelin.android.peggyai.Java.Class.Utility.JsonHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Workflow {
    private String id;
    private String account;
    private String task;
    private String name;

    private JSONObject wf;

    public void setID(String ID) {
        id = ID;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setWorkflow(JSONObject workflow) {
        this.wf = workflow;
    }

    public String getID() {
        return id;
    }

    public String getAccount() {
        return account;
    }

    public String getTask() {
        return task;
    }

    /**
     * Returns null when pivots is missing or unreadable. Otherwise the array has the same length
     * as pivots, and an entry without $oid leaves a null slot.
     */
    public String[] getPivotIDs() {
        JSONArray arrJSONPivotIDs = null;
        try {
            arrJSONPivotIDs = wf.getJSONArray("pivots");
        } catch (JSONException e) {
            PeggyAILog.debug("getPivots()", e);
        }

        String[] pivots = null;
        if (arrJSONPivotIDs != null) {
            // extract pivot IDs
            pivots = new String[arrJSONPivotIDs.length()];
            for (int i = 0; i < pivots.length; i++) {
                try {
                    pivots[i] = arrJSONPivotIDs.getJSONObject(i).getString("$oid");
                } catch (JSONException e) {
                    PeggyAILog.debug("getPivotIDs()", e);
                }
            }
        }

        return pivots;
    }

    /**
     * Replaces pivots entirely, so {"x","y"} becomes [{"$oid":"x"},{"$oid":"y"}].
     */
    public void setPivotIDs(String[] pivots) {
        JSONArray arrPivotIDs = new JSONArray();

        for (int i = 0; i < pivots.length; i++) {

            JSONObject oId = new JSONObject();

            try {
                oId.put("$oid", pivots[i]);
                arrPivotIDs.put(oId);
            } catch (JSONException e) {
                PeggyAILog.debug("setPivotIDs(String[] pivotIDs)", e);
            }
        }

        try {
            wf.put("pivots", arrPivotIDs);
        } catch (JSONException e) {
            PeggyAILog.debug("setPivotIDs(String[] pivotIDs)", e);
        }
    }

    /**
     * Creates the pivots array when it is missing or JSON null. Otherwise the id is appended only
     * if JsonHelper.in finds no entry whose $oid equals it.
     */
    public void addPivot(String pivot) {

        try {
            if (!wf.has("pivots") || wf.isNull("pivots")) {

                JSONArray arrPivotIDs = new JSONArray();
                arrPivotIDs.put(JsonHelper.createMongoID(pivot));

                wf.put("pivots", arrPivotIDs);

            } else {
                JSONArray pivotIDs = wf.getJSONArray("pivots");
                if(!JsonHelper.in(pivotIDs, "$oid", pivot)) {
                    pivotIDs.put(JsonHelper.createMongoID(pivot));
                }

            }
        } catch (JSONException e) {
            PeggyAILog.debug("addPivot(String pivot)", e);
        }
    }

    /**
     * Returns the stored id object rather than a Pivot. Returns null when no entry matches or
     * pivots is missing.
     */
    public JSONObject getPivot(String pivotID) {

        try {
            JSONArray arrPivots = wf.getJSONArray("pivots");
            for (int i = 0; i < arrPivots.length(); i++) {
                JSONObject oPivot = arrPivots.getJSONObject(i);
                if(oPivot.getString("$oid").equals(pivotID)) {
                    return oPivot;
                }
            }

        } catch (JSONException e) {
            PeggyAILog.debug("getPivot()", e);
        }
        return null;
    }

    /**
     * Logs through android.util.Log with the tag PeggyAILog instead of PeggyAILog.debug, and
     * returns null when actions is missing.
     */
    public JSONArray getActions() {
        JSONArray arrActions = null;
        try {
            arrActions = wf.getJSONArray("actions");
        } catch (JSONException e) {
            Log.d("PeggyAILog", "getActions()", e);
        }

        return arrActions;
    }

    public String getName() {
        return name;
    }

    public int getPrimaryElement() {

        try {
            return wf.getInt("primary_element");
        } catch (JSONException e) {
            PeggyAILog.debug("getPrimaryElement()", e);
        }
        return -1;

    }

    /**
     * Wraps the first action whose action field equals actionID. Returns null when none matches,
     * and a read failure on any entry also ends the search with null.
     */
    public Action getAction(String actionID) {
        JSONObject oAction = null;
        Action action = null;

        try {
            JSONArray arrActions = getActions();

            for (int i = 0; i < arrActions.length(); i++) {

                oAction = arrActions.getJSONObject(i);

                if (oAction.getString("action").equals(actionID)) {
                    action = new Action(oAction);
                    break;
                }

            }

        } catch (JSONException e) {
            PeggyAILog.debug("getAction(String id)", e);
        }

        return action;
    }

    public JSONObject getData() {
        return wf;
    }

    public String getFirstActionID() {
        try {
            return wf.getString("first_action");
        } catch (JSONException e) {
            Log.d("PeggyAILog", "getFirstActionID()", e);
        }
        return null;
    }

    /**
     * False when show_single is missing or not a boolean.
     */
    public boolean showSinglePivot() {
        if(wf.has("show_single")) {
            try {
                return wf.getBoolean("show_single");
            } catch (JSONException e) {
                PeggyAILog.debug("showSinglePivot()", e);
            }
        }
        return false;
    }

    /**
     * Both filter-set methods need a filtersets object: without it the read returns null and the
     * add does nothing, and either case prints the error. addFilterSet overwrites any options
     * already stored under fieldName.
     */
    public JSONArray getFilterSet(String fieldName) {
        try {
            return wf.getJSONObject("filtersets").getJSONArray(fieldName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void addFilterSet(String fieldName, JSONArray option) {
        try {
            wf.getJSONObject("filtersets").put(fieldName, option);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJSON() {
        return wf;
    }

}
