/*
 * Shows the reports available to the logged-in user and opens WebViewActivity for the one tapped.
 * Every onStart sends the session's user ID and API key through BackGroundTask.ListReports; a
 * successful "list_reports" answer stores its "reports" array in a static field and builds the
 * list of names from it. The click handler reads the same array, so list rows and array entries
 * share one order.
 */
package com.torlelin.android.peggyai.Java.Android.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.torlelin.android.peggyai.Java.Android.Task.BackGroundTask;
import com.torlelin.android.peggyai.Java.Class.Event.ServerResponseListener;
import com.torlelin.android.peggyai.Java.Class.Event.ServerResponseReceivedEvent;
import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;
import com.torlelin.android.peggyai.Java.Class.Structure.User;
import com.torlelin.android.peggyai.Java.Class.User.Session;
import com.torlelin.android.peggyai.Java.Class.Utility.JsonHelper;
import com.torlelin.android.peggyai.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectReportActivity extends AppCompatActivity implements ServerResponseListener {

    /**
     * Static, so it outlives the activity; null until the first successful answer, and an answer
     * without a "reports" array leaves the previous value in place.
     */
    private static JSONArray reports = null;

    @Override
    protected void onCreate (Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_report);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.select_report, menu);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Fetching in onStart requests the list again every time the screen becomes visible, for
        // example when returning from WebViewActivity.
        this.listReports(this);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void ResponseReceived (ServerResponseReceivedEvent sres) {

        String process = sres.getProcess();

        if (process.equals("list_reports")) {

            int status = sres.getStatus();

            // Status -1 is a connection failure, 0 a server message and 1 success; other values
            // are ignored.
            if (status == -1) {
                Toast.makeText(this, "Server connection failed.", Toast.LENGTH_LONG).show();
            } else if (status == 0) {
                Toast.makeText(this, sres.getMessage(), Toast.LENGTH_LONG).show();
            } else if (status == 1) {

                // The array must be stored before the list is built, since initReportsList and its
                // click handler read the static field.
                this.setReports(sres.getData());
                this.initReportsList();

            }
        }
    }

    public void initReportsList() {

        // Only build the list once reports have been loaded
        if (reports != null) {
            ListView lv_reports;
            ArrayAdapter<String> aa_reports;
            String[] reps = this.getReportNames();

            // list all the report names in a list view
            lv_reports = (ListView) findViewById(R.id.LIST_VIEW_REPORTS);
            aa_reports = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, reps);

            lv_reports.setAdapter(aa_reports);

            lv_reports.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {

                        // An ArrayAdapter's item ID equals its position, so id indexes the reports
                        // array in the same order as the names.
                        JSONObject report = reports.getJSONObject((int) id);
                        String report_id = JsonHelper.getMongoID(report, "id");

                        Intent intent = new Intent(SelectReportActivity.this, WebViewActivity.class);
                        intent.putExtra("report_id", report_id);
                        startActivity(intent);

                    } catch (JSONException je) {
                        PeggyAILog.debug("reportItemClicked", je);
                    }
                }
            });
        }
    }

    private void listReports(Context context) {

        JSONObject sreq = new JSONObject();
        Session session = new Session(context);
        User user = session.getUser();

        try {
            // A failed put skips the request entirely, so no answer arrives and the list stays as
            // it was.
            sreq.put("user_id", user.getId());
            sreq.put("api_key", session.getApiKey());
            BackGroundTask.ListReports(this, sreq.toString(), this);
        } catch (JSONException je) {
            PeggyAILog.debug("listReports(Context context)", je);
        }
    }

    private void setReports(JSONObject data) {
        try {
            this.reports = data.getJSONArray("reports");
        } catch (JSONException je) {
            PeggyAILog.debug("setReports(JSONObject data)", je);
        }
    }

    private String[] getReportNames() {

        // An entry without a "name" leaves null at its index instead of shortening the array,
        // keeping rows aligned with the reports array.
        String[] reps = new String[this.reports.length()];

        for (int i = 0; i < reps.length; i++) {
            try {
                JSONObject report = this.reports.getJSONObject(i);
                reps[i] = report.getString("name");
            } catch (JSONException je) {
                PeggyAILog.debug("getReportNames()", je);
            }
        }
        return reps;
    }

    /*****************************************************************************************
     * MENU
     *****************************************************************************************/

    public void onOptionBack(MenuItem item) {
        // Closes this screen and returns to the previous activity.
        this.finish();
    }
}
