/*
 * Wraps one branch JSON object and reads its fields: the next action id, an exception object, a
 * workflow status, arrays of workflows to add or remove, a confirm object, and any other key
 * through the generic getters. Every getter catches JSONException and returns a fallback instead
 * of throwing: null for strings, objects and arrays, and -1 for numbers. fromJsonBranches builds
 * an array of these wrappers from a JSON array. The object is held by reference, so toJsonObject
 * returns the very instance passed to the constructor.
 */
package com.torlelin.android.peggyai.Java.Class.Structure;

import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Branch {
    private JSONObject branch;

    public Branch(JSONObject jBranch) {
        branch = jBranch;
    }

    public String getName() {
        try {
            return branch.getString("branch");
        } catch (JSONException e) {
            PeggyAILog.debug("getName()", e);
        }
        return null;
    }

    /**
     * null here covers a missing key, an explicit JSON null and a read error alike, so callers
     * can't tell them apart.
     */
    public String getNextActionID() {
        try {
            if(!branch.isNull("next_action")) {
                return branch.getString("next_action");
            }
        } catch (JSONException e) {
            PeggyAILog.debug("getNextActionID()", e);
        }
        return null;
    }

    public JSONObject getException() {
        try {
            return branch.getJSONObject("exception");
        } catch (JSONException e) {
            PeggyAILog.debug("getException()", e);
        }
        return null;
    }

    /**
     * -1 means the key is missing or not numeric, and a stored -1 reads the same.
     */
    public int getWorkflowStatus() {
        try {
            return branch.getInt("workflow_status");
        } catch (JSONException e) {
            PeggyAILog.debug("getWorkflowStatus()", e);
        }
        return -1;
    }

    public JSONArray getAddWorkflows() {
        try {
            return branch.getJSONArray("add");
        } catch (JSONException e) {
            PeggyAILog.debug("getAddWorkflows()", e);
        }
        return null;
    }

    public JSONArray getRemoveWorkflows() {
        try {
            return branch.getJSONArray("remove");
        } catch (JSONException e) {
            PeggyAILog.debug("getRemoveWorkflows()", e);
        }
        return null;
    }

    /**
     * Unlike the other getters, a missing or non-object confirm is printed as a stack trace rather
     * than sent to PeggyAILog.
     */
    public JSONObject getConfirmObject() {
        try {
            return branch.getJSONObject("confirm");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True only when the key holds a non-null value, because org.json's isNull is also true for a
     * key that is absent.
     */
    public boolean hasKey(String key) {
        return !branch.isNull(key);
    }

    public String getString(String key) {
        try {
            return branch.getString(key);
        } catch (JSONException e) {
            PeggyAILog.debug("getString(String key)", e);
        }
        return null;
    }

    /**
     * The -1 fallbacks of getDouble and getInt can't be told apart from a stored -1.
     */
    public double getDouble(String key) {
        try {
            return branch.getDouble(key);
        } catch (JSONException e) {
            PeggyAILog.debug("getDouble(String key)", e);
        }
        return -1;
    }

    public int getInt(String key) {
        try {
            return branch.getInt(key);
        } catch (JSONException e) {
            PeggyAILog.debug("getInt(String key)", e);
        }
        return -1;
    }

    public JSONObject getJsonObject(String key) {
        try {
            return branch.getJSONObject(key);
        } catch (JSONException e) {
            PeggyAILog.debug("getJsonObject(String key)", e);
        }
        return null;
    }

    public JSONArray getJsonArray(String key) {
        try {
            return branch.getJSONArray(key);
        } catch (JSONException e) {
            PeggyAILog.debug("getJsonArray(String key)", e);
        }
        return null;
    }

    /**
     * The result always has the input's length. An entry that isn't a JSON object leaves a null
     * slot at its index, so [{...}, 5] gives [Branch, null].
     */
    public static Branch[] fromJsonBranches(JSONArray jBranches) {
        Branch[] branches = new Branch[jBranches.length()];
        for(int i=0; i < jBranches.length(); i++) {
            try {
                Branch branch = new Branch(jBranches.getJSONObject(i));
                branches[i] = branch;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return branches;
    }

    public JSONObject toJsonObject() {
        return branch;
    }
}
