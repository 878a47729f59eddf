/*
 * Wraps a link JSON object and reads its id, name, type, optional page and any nested object, with
 * getters that log JSONException and return null. The TYPE_ and PAGE_REPORTS strings are shared
 * static values kept with the class; no method here reads them.
 */
package com.torlelin.android.peggyai.Java.Class.Structure;

import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;
import com.torlelin.android.peggyai.Java.Class.Utility.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class Link {

    public static String TYPE_REPORT    = "report";
    public static String TYPE_PAGE      = "page";
    public static String TYPE_WORKFLOW  = "workflow";
    public static String PAGE_REPORTS   = "reports";

    private JSONObject jLink;

    public Link(JSONObject jLink) {
        this.jLink = jLink;
    }

    /**
     * Both checks are needed, because has alone is true for a key that holds JSON null.
     */
    public boolean hasKey(String key) {
        if(jLink.has(key) && !jLink.isNull(key)) {
            return true;
        }
        return false;
    }

    public JSONObject getJSONObject(String key) {
        try {
            return jLink.getJSONObject(key);
        } catch (JSONException e) {
            PeggyAILog.debug("getJSONObject(String key)", e);
        }
        return null;
    }

    /**
     * The id is read through JsonHelper.getMongoID under the key id, whereas Pivot reads _id.
     */
    public String getID() {
        try {
            return JsonHelper.getMongoID(jLink, "id");
        } catch (JSONException e) {
            PeggyAILog.debug("getID()", e);
        }
        return null;
    }

    public String getName() {
        try {
            return jLink.getString("name");
        } catch (JSONException e) {
            PeggyAILog.debug("getName()", e);
        }
        return null;
    }

    public String getType() {
        try {
            return jLink.getString("type");
        } catch (JSONException e) {
            PeggyAILog.debug("getType()", e);
        }
        return null;
    }

    /**
     * A missing page returns null without logging; only a page value that is present but
     * unreadable gets logged.
     */
    public String getPage() {
        if(jLink.has("page")) {
            try {
                return jLink.getString("page");
            } catch (JSONException e) {
                PeggyAILog.debug("getType()", e);
            }
        }

        return null;
    }

    public JSONObject toJsonObject() {
        return jLink;
    }

}
