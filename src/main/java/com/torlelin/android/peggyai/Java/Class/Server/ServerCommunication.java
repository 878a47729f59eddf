/*
 * Sends JSON commands to the server as form-encoded HTTP POSTs and turns the reply into a
 * JSONObject, and can inflate raw deflate bytes into a string. doPostCommand runs executePost,
 * which opens the connection, sets it up and writes the body, and then reads the reply. Each step
 * goes through ServerCommunicationHelper, which logs failures and hands back null or a default
 * instead of throwing.
 */
package com.torlelin.android.peggyai.Java.Class.Server;

import android.util.Log;

import java.net.HttpURLConnection;
import java.util.zip.Inflater;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerCommunication {

    /**
     * Builds the URL from API, controller and command, then opens a connection object without
     * sending anything; either step yields null if it fails.
     */
    protected static HttpURLConnection establishConnection(String API, String controller, String command) {
        return ServerCommunicationHelper.setConnection(ServerCommunicationHelper.setUrl(API, controller, command));
    }

    protected static HttpURLConnection executePost(String API, String controller, String command, JSONObject jata) {
        HttpURLConnection connection = establishConnection(API, controller, command);
        // The method and flags must be set and the connection opened before the body is written
        // below.
        ServerCommunicationHelper.configureForPost(connection);
        ServerCommunicationHelper.writeToOutputStream(connection, jata);
        return connection;
    }

    protected static String uncompress(byte[] data) {
        String uncompressedData = "";
        try {
            System.gc();
            // true selects raw deflate data with no zlib header or checksum; a single inflate call
            // fills at most 1500000 bytes of buf.
            Inflater inf = new Inflater(true);
            inf.setInput(data);
            byte[] buf = new byte[1500000];
            int len = inf.inflate(buf);
            inf.end();
            // Decodes with the platform default charset; any exception leaves the empty string as
            // the result.
            uncompressedData = new String(buf, 0, len);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uncompressedData;
    }

    /**
     * Returns null when the status is not 200 or the body is not valid JSON, so callers must check
     * the result.
     */
    protected static JSONObject doPostCommand(String API,String controller,String command,JSONObject jata) {
        HttpURLConnection connection = executePost(API, controller, command, jata);
        JSONObject jsonResponse = null;
        try {
            String response = ServerCommunicationHelper.readFromInputStream(connection);
            // A non-OK response yields no body
            if (response != null) {
                jsonResponse = new JSONObject(response);
            }
        } catch (JSONException e) {
            Log.d("ServerCommunication", "doPostCommand(String API, String controller, String command, JSONObject jata)", e);
        }
        return jsonResponse;
    }
}
