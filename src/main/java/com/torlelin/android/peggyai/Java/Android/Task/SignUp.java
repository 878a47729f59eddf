/*
 * Creates an account on the server from the given JSON in the background while a progress dialog
 * is shown. It then closes the dialog and reports the outcome through a "signup" event carrying
 * the status, a response object and any error text.
 */
package com.torlelin.android.peggyai.Java.Android.Task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.torlelin.android.peggyai.Java.Class.Event.ServerResponseEventSource;
import com.torlelin.android.peggyai.Java.Class.Server.TorlelinApi;

import org.json.JSONObject;

public class SignUp extends AsyncTask<String, Void, Void> {
    private final Context context;
    private final ProgressDialog dialog;

    public SignUp(Context context) {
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

    private int status = -1;
    private String errorMessage;
    /**
     * Holds the full server response at first, and on success is replaced by its data object.
     * After a server error it still holds the whole response, including the error entry, and that
     * is what the event carries.
     */
    private JSONObject responseData;

    @Override
    protected Void doInBackground(String... param) {

        String jsonData = param[0];

        try {

            // Unlike the report and pivot-download tasks, the request string is sent as given,
            // without being parsed first.
            responseData = TorlelinApi.create(jsonData);

            if (responseData != null) {
                if (responseData.isNull("error")) {
                    responseData = responseData.getJSONObject("data");
                    status = 1;
                } else {
                    errorMessage = responseData.getString("error");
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
        if (dialog.isShowing())  {
            dialog.cancel();
        }


        //Send message back to the subscriber
        ServerResponseEventSource responseEvent = new ServerResponseEventSource();
        // When the server returned null, this passes null with status -1. If only the data lookup
        // threw, the whole response is passed, still with status -1.
        responseEvent.fireEvent("signup", status, responseData, errorMessage);
    }

}
