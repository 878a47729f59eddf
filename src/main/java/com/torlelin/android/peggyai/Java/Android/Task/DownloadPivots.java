/*
 * Downloads pivots, workflows and links from the server in the background and replaces the local
 * copies of all three with the result. A progress dialog that cannot be dismissed is shown while
 * this runs. When the work ends, the dialog is closed and a "dn_pivots" event is fired carrying
 * only a status and error text, with no data.
 */
package com.torlelin.android.peggyai.Java.Android.Task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.torlelin.android.peggyai.Java.Class.Database.Links;
import com.torlelin.android.peggyai.Java.Class.Database.Pivots;
import com.torlelin.android.peggyai.Java.Class.Database.Workflows;
import com.torlelin.android.peggyai.Java.Class.Event.ServerResponseEventSource;
import com.torlelin.android.peggyai.Java.Class.Server.TorlelinApi;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadPivots extends AsyncTask<String, Void, Void> {
    private final ProgressDialog dialog;
    private final Context context;

    public DownloadPivots(Context context) {
        this.context = context;
        this.dialog = new ProgressDialog(this.context);
    }

    //Called to initialize the dialog.
    @Override
    protected void onPreExecute() {

        dialog.setTitle("Connecting to server");
        dialog.setMessage("Please Wait...");
        // Neither back nor a tap outside closes the dialog, so the user waits until the local
        // tables have been rewritten.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Stays -1 when the server returned nothing or any step threw. It is set to 0 for a server
     * error, and to 1 only after all three tables are replaced.
     */
    private int status = -1;
    private String errorMessage;

    @Override
    protected Void doInBackground(String... param) {

        String jsonData = param[0];

        try {
            JSONObject apiReturn = null;
            // Parsing the request first means malformed JSON throws here, before any network call,
            // leaving status at -1.
            JSONObject responseData = new JSONObject(jsonData);

            apiReturn = TorlelinApi.dn_pivots(responseData.toString());

            if (apiReturn != null) {
                if (apiReturn.isNull("error")) {

                    responseData = apiReturn.getJSONObject("data");

                    // All three arrays are read before any delete, so a response missing one of
                    // them throws without touching the stored data.
                    JSONArray pivots = responseData.getJSONArray("pivots");
                    JSONArray workflows = responseData.getJSONArray("workflows");
                    JSONArray links = responseData.getJSONArray("links");

                    Pivots pivotsImpl = new Pivots(context);
                    Workflows workflowsImpl = new Workflows(context);
                    Links linksImpl = new Links(context);

                    // Each table is cleared and then refilled in turn. If a step throws, for
                    // example while inserting pivots, that table is left partly filled or empty,
                    // workflows and links keep their old rows, and status stays -1.
                    pivotsImpl.deletePivots();
                    pivotsImpl.insert(pivots);

                    workflowsImpl.deleteWorkflows();
                    workflowsImpl.insert(workflows);

                    linksImpl.deleteLinks();
                    linksImpl.insert(links);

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
        responseEvent.fireEvent("dn_pivots", status, null, errorMessage);
    }

}
