/*
 * Runs a report on the server in the background behind a progress dialog. It then closes the
 * dialog and fires a "run_report" event with the status, the returned data object on success, and
 * the server's error text on failure.
 */
package com.torlelin.android.peggyai.Java.Android.Task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.torlelin.android.peggyai.Java.Class.Event.ServerResponseEventSource;
import com.torlelin.android.peggyai.Java.Class.Server.TorlelinApi;

import org.json.JSONObject;

public class RunReport extends AsyncTask<String, Void, Void> {
    private final Context context;
    private final ProgressDialog dialog;

    public RunReport(Context context) {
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

    private JSONObject data;
    /**
     * -1 when the server returned nothing or any step threw, 0 when the response holds an error,
     * and 1 once data has been read.
     */
    private int status = -1;
    private String errorMessage;

    @Override
    protected Void doInBackground(String... param) {

        String jsonData = param[0];

        try {
            JSONObject apiReturn = null;
            // Passing the request through JSONObject means an invalid request string throws before
            // any network call.
            JSONObject requestData = new JSONObject(jsonData);

            apiReturn = TorlelinApi.run_report(requestData.toString());

            if (apiReturn != null) {
                if (apiReturn.isNull("error")) {
                    // A success response without a data object throws here, so status stays -1 and
                    // data stays null.
                    data = apiReturn.getJSONObject("data");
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
        responseEvent.fireEvent("run_report", status, data, errorMessage);
    }

}
