package com.torlelin.android.peggyai.Java.Class.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the Mongo extended JSON ids ({"$oid": id}) and other nested values the server
 * sends.
 */
public class JsonHelper {

    public static String getMongoID(JSONObject object, String key) throws JSONException {
        // For example, {"_id": {"$oid": "abc"}} read with key "_id" gives "abc".
        return object.getJSONObject(key).getString("$oid");
    }

    public static JSONObject createMongoID(String id) throws JSONException {
        return new JSONObject().put("$oid", id);
    }

    /**
     * True when some object of the array holds value under key.
     */
    public static boolean in(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            // An object without the key gives null and never matches. value must not be null, and
            // an entry that is not an object throws.
            if (value.equals(array.getJSONObject(i).optString(key, null))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the dot-separated path through nested objects and reads its last key as text; for
     * example "a.b.c" reads object.a.b.c.
     */
    public static String textValueAtPath(JSONObject object, String path) throws JSONException {
        // "[.]" splits on a literal dot. A path without dots reads its key straight from object.
        String[] keys = path.split("[.]");
        for (int i = 0; i < keys.length - 1; i++) {
            object = object.getJSONObject(keys[i]);
        }
        return object.getString(keys[keys.length - 1]);
    }

    /**
     * Returns null when the key holds no array of numbers.
     */
    public static double[] getDoubleArray(JSONObject object, String key) {
        try {
            JSONArray array = object.getJSONArray(key);
            double[] values = new double[array.length()];
            for (int i = 0; i < values.length; i++) {
                // One entry that cannot be read as a number makes the whole result null, not a
                // shorter array.
                values[i] = array.getDouble(i);
            }
            return values;
        } catch (JSONException e) {
            return null;
        }
    }

    public static String[] getStringArray(JSONObject object, String key) throws JSONException {
        JSONArray array = object.getJSONArray(key);
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.getString(i);
        }
        return values;
    }
}
