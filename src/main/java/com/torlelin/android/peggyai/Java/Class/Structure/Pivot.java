/*
 * Wraps a pivot JSON object and edits it in place. Its getters log JSONException and return null
 * or false, so callers see a missing field as null. Workflow edits work on the array returned by
 * getWorkflows: addWorkflow appends to that same array, while removal builds a new array and
 * stores it back with setWorkflows. Tags are handled the same way, with addTag appending and
 * removeTag rebuilding. toJson returns the wrapped object itself, so it reflects every edit.
 */
package com.torlelin.android.peggyai.Java.Class.Structure;

import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;
import com.torlelin.android.peggyai.Java.Class.Utility.JsonHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pivot {
    private JSONObject jPivot = null;

    public Pivot (JSONObject jPivot) {
        this.jPivot = jPivot;
    }

    public String getID() {
        try {
            return JsonHelper.getMongoID(jPivot, "_id");
        } catch (JSONException e) {
            PeggyAILog.debug("getID()", e);
        }
        return null;
    }

    public String getName() {
        try {
            return jPivot.getString("name");
        } catch (JSONException e) {
            PeggyAILog.debug("getName()", e);
        }
        return null;
    }

    public String getAlt() {
        try {
            return jPivot.getString("alt");
        } catch (JSONException e) {
            PeggyAILog.debug("getAlt()", e);
        }
        return null;
    }

    public String getAccount() {
        try {
            return JsonHelper.getMongoID(jPivot, "account");
        } catch (JSONException e) {
            PeggyAILog.debug("getAccount()", e);
        }
        return null;
    }

    /**
     * A missing or non-boolean offline value reads as false.
     */
    public boolean isOffline() {
        try {
            return jPivot.getBoolean("offline");
        } catch (JSONException e) {
            PeggyAILog.debug("getOffline()", e);
        }
        return false;
    }

    public JSONArray getWorkflows() {
        try {
            return jPivot.getJSONArray("workflows");
        } catch (JSONException e) {
            PeggyAILog.debug("getWorkflows()", e);
        }
        return null;
    }

    public JSONArray getTags() {
        try {
            return jPivot.getJSONArray("tags");
        } catch (JSONException e) {
            PeggyAILog.debug("getTags()", e);
        }
        return null;
    }

    public void setTags(JSONArray tags) {
        try {
            jPivot.put("tags", tags);
        } catch (JSONException e) {
            PeggyAILog.debug("setTags(JSONArray tags)", e);
        }

    }

    public void setWorkflows(JSONArray workflows) {
        try {
            jPivot.put("workflows", workflows);
        } catch (JSONException e) {
            PeggyAILog.debug("setWorkflows()", e);
        }
    }

    /**
     * Unlike hasKey in Branch and Link, this is also true for a key that holds JSON null.
     */
    public boolean hasKey(String key) {
        return jPivot.has(key);
    }

    /**
     * Adds the workflow only when no stored entry shares its id as read by getMongoID. With stored
     * ids a and b, adding b changes nothing and adding c appends it. Any exception, including a
     * missing workflows array, is logged and nothing is added.
     */
    public void addWorkflow(JSONObject workflow) {
        JSONArray workflows = getWorkflows();
        try {

            boolean hasWorkflow = false;
            for(int i=0; i < workflows.length(); i++) {
                String wId = JsonHelper.getMongoID(workflows.getJSONObject(i), "id");
                if(wId.equals(JsonHelper.getMongoID(workflow,"id"))) {
                    hasWorkflow = true;
                    break;
                }
            }

            // The put appends to the array still held inside jPivot, so no setWorkflows call is
            // needed.
            if(!hasWorkflow) {
                workflows.put(workflow);
            }

        } catch(Exception e) {
            PeggyAILog.debug("addWorkflow(JSONObject workflow)", e);
        }
    }

    /**
     * Compares each stored entry's id with the argument's own $oid field, so the argument is
     * expected to be an id object itself. Only the first match is removed.
     */
    public void removeWorkflow(JSONObject workflow) {
        JSONArray workflows = getWorkflows();
        try {


            for(int i=0; i < workflows.length(); i++) {
                String wId = JsonHelper.getMongoID(workflows.getJSONObject(i), "id");
                if(wId.equals(workflow.getString("$oid"))) {
                    // This calls the int overload, which rebuilds and stores a new array. Breaking
                    // right after it ensures only the first match is removed.
                    removeWorkflow(i);
                    break;
                }
            }

        } catch(Exception e) {
            PeggyAILog.debug("removeWorkflow(JSONObject workflow)", e);
        }
    }

    public void addTag(String tag) {
        // Adds duplicates freely. If "tags" is missing, it starts with this tag.
        if (getTags() == null) {
            setTags(new JSONArray());
        }
        getTags().put(tag);
    }

    /**
     * Removes every copy of the tag, so [a, b, a] minus a leaves [b]. If a read fails partway
     * through, only the tags copied before the failure are stored.
     */
    public void removeTag(String tag) {
        JSONArray tags = getTags();
        // Without "tags" there is nothing to remove.
        if (tags == null) {
            return;
        }
        JSONArray newTags = new JSONArray();
        try {
            for(int i=0; i < tags.length(); i++) {
                String myTag = tags.getString(i);
                if(!myTag.equals(tag)) {
                    newTags.put(myTag);
                }
            }
        } catch (JSONException e) {
            PeggyAILog.debug("removeTag(String tag)", e);
        }

        // Replaces the array rather than editing it, so any reference to the old array taken
        // earlier no longer reaches jPivot.
        setTags(newTags);
    }

    public boolean hasTag(String tag) {
        JSONArray tags = getTags();
        try {
            // The null check in the loop condition makes a missing tags array read as false.
            for(int i=0; tags != null && i < tags.length(); i++) {
                String myTag = tags.getString(i);
                if(myTag.equals(tag)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            PeggyAILog.debug("hasTag(String tag)", e);
        }
        return false;
    }

    /**
     * Copies every entry except the one at removeIndex, so [w0, w1, w2] at index 1 gives [w0, w2].
     * An out-of-range index copies all entries, and a failed read returns null.
     */
    private JSONArray removeWorkflowAtIndex(int removeIndex) {
        JSONArray workflows = getWorkflows();
        JSONArray updatedWorkflows = new JSONArray();
        try {

            for(int i = 0; i < workflows.length(); i++)
            {

                if(i != removeIndex)
                    updatedWorkflows.put(workflows.get(i));

            }

        } catch (JSONException e) {
            PeggyAILog.debug("removeWorkflowAtIndex(" + removeIndex + ")", e);
            return null;
        }

        return updatedWorkflows;
    }

    public void removeWorkflow(int index) {
        setWorkflows(removeWorkflowAtIndex(index));
    }

    /**
     * Both put methods overwrite any value already stored under that name.
     */
    public void addJsonObject(String name, JSONObject object) {
        try {
            jPivot.put(name, object);
        } catch (JSONException e) {
            PeggyAILog.debug("addJsonObject(String key, JSONObject value)", e);
        }
    }

    public void addJsonArray(String name, JSONArray array) {
        try {
            jPivot.put(name, array);
        } catch (JSONException e) {
            PeggyAILog.debug("addJsonArray(String key, JSONArray value)", e);
        }
    }

    public JSONObject getJsonObject(String name) {
        try {
            return jPivot.getJSONObject(name);
        } catch (JSONException e) {
            PeggyAILog.debug("getJsonObject(String key)", e);
        }
        return null;
    }

    public String getString(String name) {
        try {
            return jPivot.getString(name);
        } catch (JSONException e) {
            PeggyAILog.debug("getString(String key)", e);
        }
        return null;
    }

    public JSONObject toJson() {
        return jPivot;
    }
}
