/*
 * Sends login JSON to the server in the background and, on success, stores the returned user, the
 * API key and any messaging topics in the Session. Afterwards it closes its progress dialog and
 * fires a "login" event with the status and error text only. No response data travels with the
 * event, so the Session is the only place the response is kept.
 */
package com.torlelin.android.peggyai.Java.Android.Task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.torlelin.android.peggyai.Java.Class.Event.ServerResponseEventSource;
import com.torlelin.android.peggyai.Java.Class.Server.TorlelinApi;
import com.torlelin.android.peggyai.Java.Class.User.Session;

import org.json.JSONArray;
import org.json.JSONObject;

public class Login extends AsyncTask<String, Void, Void> {
    private final Context context;
    private final ProgressDialog dialog;

    public Login(Context context) {
        this.context = context;
        this.dialog = new ProgressDialog(this.context);
    }

    //Called to initialize the dialog.
    @Override
    protected void onPreExecute() {
        dialog.setTitle("Connecting to server");
        dialog.setMessage("Please Wait...");
        dialog.show();
    }

    /**
     * -1 means no response or an exception, 0 means a server-side error whose text is in
     * errorMessage, and 1 means a completed login.
     */
    private int status = -1;
    private String errorMessage;

    @Override
    protected Void doInBackground(String... param) {

        String jsonData = param[0];

        try {
            JSONObject apiReturn = null;

            apiReturn = TorlelinApi.login(jsonData);

            if (apiReturn != null) {
                if (apiReturn.isNull("error")) {

                    Session userSession = new Session(context);

                    JSONObject responseData = apiReturn.getJSONObject("data");

                    // The user and the key are saved before the topics are read. If a later read
                    // throws, these stay saved while status remains -1.
                    userSession.setUser(responseData.getJSONObject("user").toString());
                    userSession.setApiKey(responseData.getString("api_key"));

                    JSONObject user = responseData.getJSONObject("user");
                    // The topics object and each of its three entries are optional. A missing or
                    // null entry leaves the matching Session value as it was.
                    if (!user.isNull("topics")) {
                            JSONObject topics = user.getJSONObject("topics");
                        if (!topics.isNull("broker")) {
                            userSession.setBroker(topics.getString("broker"));
                        }
                        if (!topics.isNull("user")) {
                            JSONArray userTopics = topics.getJSONArray("user");
                            // Topic arrays are stored as serialized JSON text, so a two-topic
                            // array is saved as a string like ["a","b"].
                            userSession.setUserTopics(userTopics.toString());
                        }
                        if (!topics.isNull("persistent")) {
                            JSONArray persistentTopics = topics.getJSONArray("persistent");
                            userSession.setPersistentTopics(persistentTopics.toString());
                        }
                    }

                    status = 1;

                } else {
                    errorMessage = apiReturn.getString("error");
                    status = 0;
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        return null;
    }

    //Called after the work has done.
    @Override
    protected void onPostExecute(Void result) {

        //Close the dialog screen.
        if (dialog.isShowing()) {
            dialog.cancel();
        }

        //Send message back to the subscriber
        ServerResponseEventSource responseEvent = new ServerResponseEventSource();
        responseEvent.fireEvent("login", status, null, errorMessage);
    }

}
