package com.torlelin.android.peggyai.Java.Class.BackgroundSystems.Helper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one received MQTT payload parsed as JSON.
 */
public class PeggyAIMqttMessage {


    JSONObject jsonObject = null;

    public PeggyAIMqttMessage(String msg){

        try {
            // On invalid JSON jsonObject stays null, and getMessage then gives null.
            jsonObject = new JSONObject(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public String getMessage() {

        try {
            // Returns null when the payload was not JSON or the "txt" key is missing.
            return jsonObject == null ? null : jsonObject.getString("txt");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
