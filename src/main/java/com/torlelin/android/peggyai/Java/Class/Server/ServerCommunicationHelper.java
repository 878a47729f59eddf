/*
 * Low-level steps of one HTTP POST, each catching its checked exception, logging it and returning
 * null, zero or nothing instead of throwing. The expected order is setUrl, setConnection,
 * configureForPost, writeToOutputStream, then readFromInputStream, which checks the status before
 * it reads the body. A step that fails early passes its null or default on to the steps after it.
 */
package com.torlelin.android.peggyai.Java.Class.Server;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class ServerCommunicationHelper {
    public static URL setUrl(String API, String controller, String command) {
        URL url = null;
        try {
            url = new URL(API + controller + "." + command + "/");
        } catch (MalformedURLException e) {
            Log.d("ServerCommunication", "establishConnection(String API, String controller, String command)", e);
        }
        return url;
    }

    public static HttpURLConnection setConnection(URL url) {
        HttpURLConnection connection = null;
        //Opening a connection
        try {
            // openConnection only creates the object; no network traffic happens until connect is
            // called or a stream is requested.
            connection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            Log.d("ServerCommunication", "establishConnection(String API, String controller, String command)", e);
        }
        return connection;
    }

    public static void configureForPost(HttpURLConnection connection) {
        //Setting to POST reqst
        try {
            connection.setRequestMethod("POST");
        } catch (ProtocolException e) {
            Log.d("ServerCommunication", "executePost(String API, String controller, String command, JsonObject jata)", e);
        }
        connection.setDoInput(true);
        connection.setDoOutput(true);
        // Chunk length 0 picks the default chunk size, so the body streams without a
        // Content-Length header instead of being buffered first.
        connection.setChunkedStreamingMode(0);
        //Connecting to the server
        try {
            // The connection is opened here, before writeToOutputStream asks it for the output
            // stream.
            connection.connect();
        } catch (IOException e) {
            Log.d("ServerCommunication", "executePost(String API, String controller, String command, JsonObject jata)", e);
        }
    }

    public static void writeToOutputStream(HttpURLConnection connection, JSONObject jata) {
        // The writer is closed on every path, a failed write too.
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(connection.getOutputStream(), "UTF-8")) {
            // The body is a single form field; e.g. {"a":1} is sent as jata=%7B%22a%22%3A1%7D.
            String data = "jata" + '=' + URLEncoder.encode(jata.toString(), "UTF-8");
            outputStreamWriter.write(data);
            outputStreamWriter.flush();
        } catch (IOException e) {
            Log.d("ServerCommunication", "executePost(String API, String controller, String command, JsonObject jata)", e);
        }
    }

    protected static int getResponseCode(HttpURLConnection connection) {
        // 0 stands for a status that could not be read, and readFromInputStream treats it as not
        // OK.
        int responsecode = 0;
        try {
            responsecode = connection.getResponseCode();
        } catch (IOException e) {
            Log.d("ServerCommunication", "doPostCommand(String API, String controller, String command, JsonObject jata)", e);
        }
        return responsecode;
    }

    protected static BufferedReader getBufferedReader(HttpURLConnection connection) {
        BufferedReader bufferedReader = null;
        try {
            // The reply is decoded as UTF-8 whatever charset the server declares.
            bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
        } catch (IOException e) {
            Log.d("ServerCommunication", "getBufferedReader(HttpURLConnection connection)", e);
        }
        return bufferedReader;
    }

    protected static String read(BufferedReader bufferedReader) {
        StringBuilder response = new StringBuilder();
        // The reader is closed on every path, a failed read too.
        try (BufferedReader reader = bufferedReader) {
            String responseLine = null;
            while ((responseLine = reader.readLine()) != null) {
                // Each line, the last one included, gets a trailing newline, so a body "a" with no
                // final newline returns "a\n"; a failed read returns the lines gathered so far.
                response.append(responseLine + "\n");
            }
            System.out.println("" + response.toString());
        } catch (IOException e) {
            Log.d("ServerCommunication", "read(BufferedReader bufferedReader)", e);
        }
        return response.toString();
    }

    public static String readFromInputStream(HttpURLConnection connection) {
        //Checking if the response code is OK i.e 200
        if (getResponseCode(connection) == HttpURLConnection.HTTP_OK) {
            return read(getBufferedReader(connection));
        } else {
            try {
                // The status message is only printed, and the method still returns null.
                System.out.println(connection.getResponseMessage());
            } catch (IOException e) {
                Log.d("ServerCommunication", "readFromInputStream(HttpURLConnection connection)", e);
            }
        }
        return null;
    }

}
