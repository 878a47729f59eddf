/*
 * Records one user step in a workflow as a flat JSONObject that is filled at construction from the
 * workflow session and the logged-in user. Typed add methods extend it afterwards, and getters
 * read it back by key. Getters log and return null when a key is missing or has the wrong type.
 * toJSON hands out the live object, so changes made through it show up in later reads.
 */
package com.torlelin.android.peggyai.Java.Class.Structure;

import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;
import com.torlelin.android.peggyai.Java.Class.Structure.Utility.Helper.DateHelper;
import com.torlelin.android.peggyai.Java.Class.User.Session;

import org.json.JSONException;
import org.json.JSONObject;

public class Act {

    private JSONObject jAct;

    public Act(WorkflowEngine wfe){
        init(wfe);
    }

    /**
     * Takes visit, workflow, pivot and action from the session as it is at this moment, so an Act
     * must be built once the session holds the current action; a put that throws skips all the
     * keys after it.
     */
    private void init(WorkflowEngine wfe){
        jAct = new JSONObject();
        Session session = new Session(wfe.getWorkflowSession().getContext());
        try {
            jAct.put("visit", wfe.getWorkflowSession().visit);
            // The timestamp is taken at construction, not at any later add.
            jAct.put("dt", DateHelper.getDateTime());
            jAct.put("user", session.getUser().getId());
            jAct.put("workflow",wfe.getWorkflowSession().workflow.getID());
            jAct.put("pivot",wfe.getWorkflowSession().pivot.getID());
            jAct.put("account",wfe.getWorkflowSession().pivot.getAccount());
            jAct.put("element",wfe.getWorkflowSession().action.getElement());
            // The action is stored as the string from getIDString; when that is null, org.json put
            // leaves the key out.
            jAct.put("action",wfe.getWorkflowSession().action.getIDString());
            jAct.put("command",wfe.getWorkflowSession().action.getCommand());
            // getGroup returns null for an action with no group, so the group key is then absent.
            jAct.put("group",wfe.getWorkflowSession().action.getGroup());
        } catch (JSONException e) {
            PeggyAILog.debug("Act()",e);
        }
    }

    public String getAction(){
        try {
            return jAct.getString("action");
        } catch (JSONException e) {
            PeggyAILog.debug("getAction()",e);
            return null;
        }
    }

    public String getString(String key){
        try {
            // getString turns non-string values into text, so an int 3 stored by addInt reads back
            // as "3".
            return jAct.getString(key);
        } catch (JSONException e) {
            PeggyAILog.debug("getString(String key)",e);
            return null;
        }
    }

    public String getDate(){
        try {
            return jAct.getString("dt");
        } catch (JSONException e) {
            PeggyAILog.debug("getDate()",e);
            return null;
        }
    }

    public JSONObject getJsonObject(String objectName){
        try {
            // Only a value stored as a JSONObject matches; a string holding JSON text throws and
            // gives null.
            return jAct.getJSONObject(objectName);
        } catch (JSONException e) {
            PeggyAILog.debug("getJsonObject(String key)",e);
            return null;
        }
    }

    public void addString(String key, String value){
        try {
            // Overwrites any existing key, the ones set in init included; a null value removes the
            // key.
            jAct.put(key,value);
        } catch (JSONException e) {
            PeggyAILog.debug("addString(String key, String value)",e);
        }
    }

    public void addInt(String key, int value){
        try {
            jAct.put(key,value);
        } catch (JSONException e) {
            PeggyAILog.debug("addInt(String key, int value)",e);
        }
    }

    public void addDouble(String key, double value){
        try {
            // A NaN or infinite value throws, is logged, and leaves the key unchanged.
            jAct.put(key,value);
        } catch (JSONException e) {
            PeggyAILog.debug("addDouble(String key, double value)",e);
        }
    }

    public void addFloat(String key, float value){
        try {
            // The float is widened to double, so 0.1f is stored as 0.10000000149011612.
            jAct.put(key,value);
        } catch (JSONException e) {
            PeggyAILog.debug("addFloat(String key, float value)",e);
        }
    }

    public void addJsonObject(String key,JSONObject value){
        try {
            jAct.put(key,value);
        } catch (JSONException e) {
            PeggyAILog.debug("addJsonObject(String key, JSONObject jsonObject)",e);
        }
    }

    public int getKeyCount(){
        // Counts every key: init adds at most ten, plus whatever the add methods put.
        return jAct.length();
    }

    public JSONObject toJSON(){
        return jAct;
    }
}
