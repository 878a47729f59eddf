/*
 * Wraps a reference JSON object and reads three string fields: its _id, a field name and an action
 * id. Each returns null after logging when the key is missing or can't be read as a string.
 */
package com.torlelin.android.peggyai.Java.Class.Structure;

import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;

import org.json.JSONException;
import org.json.JSONObject;

public class Reference {

    private JSONObject jReference;

    public Reference(JSONObject jReference) {
        this.jReference = jReference;
    }

    /**
     * Unlike Pivot and Link, _id is read as a plain string rather than through
     * JsonHelper.getMongoID.
     */
    public String getID() {
        try {
            return jReference.getString("_id");
        } catch (JSONException e) {
            PeggyAILog.debug("getID", e);
        }
        return null;
    }

    public String getField() {
        try {
            return jReference.getString("field");
        } catch (JSONException e) {
            PeggyAILog.debug("getReferenceField()", e);
        }
        return null;
    }

    public String getActionID() {
        try {
            return jReference.getString("action");

        } catch (JSONException e) {
            PeggyAILog.debug("getReferenceAction()", e);

        }
        return null;
    }

}
