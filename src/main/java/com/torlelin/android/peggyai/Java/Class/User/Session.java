/*
 * Stores each login value as a string under its own key in one private preferences file and reads
 * it back, giving null for a key that was never written. Every screen and the background job build
 * their own Session over the same file, so a value set through one is seen by the others.
 */
package com.torlelin.android.peggyai.Java.Class.User;

import android.content.Context;
import android.content.SharedPreferences;

import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;
import com.torlelin.android.peggyai.Java.Class.Structure.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What login leaves for the other screens and the background job, kept in the "SESSION_DATA"
 * preferences.
 */
public class Session {

    private final SharedPreferences preferences;

    public Session(Context context) {
        preferences = context.getSharedPreferences("SESSION_DATA", Context.MODE_PRIVATE);
    }

    private void put(String key, String value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getter called right after a setter sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public void setUser(String user) {
        put("user", user);
    }

    /**
     * Null when nobody has logged in.
     */
    public User getUser() {
        String user = preferences.getString("user", null);
        try {
            // The user is kept as JSON text; text that does not parse is treated like no login.
            return user == null ? null : new User(new JSONObject(user));
        } catch (JSONException e) {
            PeggyAILog.debug("getUser()", e);
            return null;
        }
    }

    public void setApiKey(String apiKey) {
        put("api_key", apiKey);
    }

    public String getApiKey() {
        return preferences.getString("api_key", null);
    }

    public void setLastUser(String email) {
        put("last_user", email);
    }

    public String getLastUser() {
        return preferences.getString("last_user", null);
    }

    public void setLastUserPassword(String password) {
        put("last_user_password", password);
    }

    public String getLastUserPassword() {
        return preferences.getString("last_user_password", null);
    }

    public void setBroker(String broker) {
        put("broker", broker);
    }

    /**
     * The MQTT broker's address, or null when login handed out none.
     */
    public String getBroker() {
        return preferences.getString("broker", null);
    }

    public void setUserTopics(String topics) {
        put("user_topics", topics);
    }

    /**
     * A JSON array of {"topic": name} objects, or null.
     */
    public String getUserTopics() {
        return preferences.getString("user_topics", null);
    }

    public void setPersistentTopics(String topics) {
        put("persistent_topics", topics);
    }

    /**
     * The background job reads this in the same array format as the user topics.
     */
    public String getPersistentTopics() {
        return preferences.getString("persistent_topics", null);
    }
}
