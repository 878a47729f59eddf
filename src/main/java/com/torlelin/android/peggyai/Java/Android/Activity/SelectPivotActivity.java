/*
 * Lets the user choose a pivot for the workflow whose ID arrives in the "workflow_id" intent
 * extra, then opens ActionActivity with that workflow and pivot. Pivot IDs come from the workflow
 * read from the Workflows database, and each pivot from the Pivots database. On each resume it
 * downloads pivots through BackGroundTask.DownloadPivots when a connection exists and rebuilds the
 * view when ResponseReceived reports success; without one it rebuilds directly from local data. A
 * single pivot the workflow does not ask to show skips the list, and no pivots close the screen.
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
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.torlelin.android.peggyai.Java.Android.Task.BackGroundTask;
import com.torlelin.android.peggyai.Java.Class.Database.Pivots;
import com.torlelin.android.peggyai.Java.Class.Database.Workflows;
import com.torlelin.android.peggyai.Java.Class.Event.ServerResponseListener;
import com.torlelin.android.peggyai.Java.Class.Event.ServerResponseReceivedEvent;
import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;
import com.torlelin.android.peggyai.Java.Class.Structure.Pivot;
import com.torlelin.android.peggyai.Java.Class.Structure.User;
import com.torlelin.android.peggyai.Java.Class.Structure.Workflow;
import com.torlelin.android.peggyai.Java.Class.User.Session;
import com.torlelin.android.peggyai.Java.Class.Utility.GoogleLocationManager;
import com.torlelin.android.peggyai.Java.Class.Utility.NetworkHelper;
import com.torlelin.android.peggyai.Java.Class.View.Dialogs;
import com.torlelin.android.peggyai.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectPivotActivity extends AppCompatActivity implements ServerResponseListener {

    private GoogleLocationManager googleLocationManager;
    /**
     * Static, so it is shared by every instance and outlives them; each initializeSelectPivotView
     * call reassigns it.
     */
    private static Workflow workflow = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_pivot);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Created once here, connected on every onResume and disconnected on every onStop, so a
        // location can be obtained again after each return.
        googleLocationManager = new GoogleLocationManager(this);
        // The view is first built from local data, and built again in onResume directly or after a
        // download.
        initializeSelectPivotView();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.select_pivot, menu);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        googleLocationManager.connect();

        // Online the rebuild waits for the download result; offline it uses what is already
        // stored.
        if (NetworkHelper.hasConnection(this)) {
            dnPivots(this);
        } else {
            initializeSelectPivotView();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        googleLocationManager.disconnect();
    }

    @Override
    public void ResponseReceived(ServerResponseReceivedEvent sres) {

        String process = sres.getProcess();

        // Only "dn_pivots" events are handled; status -1 is a connection failure, 0 a server
        // message, 1 success.
        if (process.equals("dn_pivots")) {

            int status = sres.getStatus();

            if (status == -1) {
                Toast.makeText(this, "Server connection failed.", Toast.LENGTH_LONG).show();
            } else if (status == 0) {
                Toast.makeText(this, sres.getMessage(), Toast.LENGTH_LONG).show();
            } else if (status == 1) {

                // Init pivot list
                Workflow workflow = getSelectedWorkflow();
                if (workflow != null) {
                    String[] pivot_ids = workflow.getPivotIDs();

                    // If there are no pivots to select from is an error, exit
                    if (pivot_ids == null || (pivot_ids.length == 1 && !workflow.showSinglePivot())) {
                        finish();
                    }
                    // If there is more than one pivot or if there is only one pivot and showSinglePivot is "yes" show select pivot view
                    else if ((pivot_ids.length > 1) || ((pivot_ids.length == 1) && workflow.showSinglePivot())) {
                        initializeSelectPivotView();
                    }
                } else {
                    finish();
                }
            }
        }
    }

    private void initializeSelectPivotView() {

        // The workflow is looked up again from the intent's ID each time, so the view reflects
        // data written by a download.
        workflow = this.getSelectedWorkflow();

        // Initialize list of pivot points based on the selected workflow
        String[] pivot_ids = workflow.getPivotIDs();

        // Null IDs leave the current view unchanged.
        if (pivot_ids != null) {
            // If there are no pivots there is nothing to select from, exit
            if (pivot_ids.length == 0) {
                this.finish();
            }
            // If there is only one pivot and showSinglePivot is "no" skip the select pivot view and go directly to collect_data
            else if ((pivot_ids.length <= 1) && !((pivot_ids.length == 1) && workflow.showSinglePivot())) {
                this.startActionActivity(workflow.getID(), pivot_ids[0]);
                // Closed as after a download, so it is not started again on resume or return
                this.finish();
            }
            // If there is more than one pivot or if there is only one pivot and showSinglePivot is "yes" show select pivot view
            else {
                // Reached for more than one pivot, or one pivot that the workflow asks to show.
                this.initPivotList(workflow, pivot_ids);
            }
        }
    }

    /**
     * The request needs the session's user ID and API key plus current coordinates; with no
     * location yet nothing is sent and the location dialog shows instead.
     */
    private void dnPivots(Context context) {

        JSONObject sreq = new JSONObject();
        Session session = new Session(context);
        User user = session.getUser();

        if (googleLocationManager.getGoogleLocation() != null) {
            try {
                sreq.put("user_id", user.getId());
                sreq.put("api_key", session.getApiKey());
                sreq.put("gps_x", googleLocationManager.getLatitude());
                sreq.put("gps_y", googleLocationManager.getLongitude());
                // The download call sits inside the try, so a JSON failure skips it and is only
                // logged.
                BackGroundTask.DownloadPivots(this, sreq.toString(), this);
            } catch (JSONException je) {
                PeggyAILog.debug("dnPivots(Context context)", je);
            }
        } else {
            Dialogs.showLocationUnavailableDialog(this, GoogleLocationManager.locationServicesEnabled(this));
        }
    }

    /**
     * Pivots are fetched in the same order as pivot_ids, so a row position maps straight back to
     * its ID in the click handler.
     */
    public void initPivotList(final Workflow workflow, final String[] pivot_ids) {

        // Get pivot point objects associated with these pivot point ids
        Pivot pivots[] = this.getPivots(pivot_ids);

        ListView lv_pivot;
        ArrayAdapter<String> aa_pivot;
        SimpleAdapter sa_pivot;

        lv_pivot = (ListView) findViewById(R.id.LIST_VIEW_PIVOTS);

        // If the pivots have an alt field the list is two-line, with the alt field on the first line
        if (pivots[0].hasKey("alt")) {
            sa_pivot = this.createMultiLineAdapter(pivots);
            lv_pivot.setAdapter(sa_pivot);
        }
        // Otherwise the list is single line showing only the pivot names
        else {
            aa_pivot = this.createSingleLineAdapter(pivots);
            lv_pivot.setAdapter(aa_pivot);
        }

        lv_pivot.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Does not finish this screen, so returning from ActionActivity shows the list
                // again.
                startActionActivity(workflow.getID(), pivot_ids[position]);

            }
        });
    }

     /*****************************************************************************************
     * PRIVATE METHODS
     *****************************************************************************************/

    private ArrayAdapter<String> createSingleLineAdapter(Pivot[] pivots) {
        String str_pivots[] = this.getPivotNames(pivots);
        return new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, str_pivots);
    }

    /**
     * The "alt" value goes to text1 (first line) and the pivot name to text2 (second line) of the
     * two-line row.
     */
    private SimpleAdapter createMultiLineAdapter(Pivot[] pivots) {

        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        Map<String, String> dataMap;

        for (Pivot pivot : pivots) {
            dataMap = new HashMap<String, String>();
            dataMap.put("alt", pivot.getAlt());
            dataMap.put("pivot", pivot.getName());
            data.add(dataMap);
        }

        String fromMapKey[] = new String[]{"alt", "pivot"};
        int toLayoutId[] = new int[]{android.R.id.text1, android.R.id.text2};

        return new SimpleAdapter(this, data, android.R.layout.simple_list_item_2, fromMapKey, toLayoutId);
    }

    public Pivot[] getPivots(String pivot_ids[]) {
        // The result has the same length and order as the IDs; each getPivot result is stored as
        // returned.
        Pivot pivots[] = new Pivot[pivot_ids.length];

        for (int i = 0; i < pivots.length; i++) {
            Pivots db = new Pivots(this);
            pivots[i] = db.getPivot(pivot_ids[i]);
        }

        return pivots;
    }

    public String[] getPivotNames(Pivot pivots[]) {

        String str_pivots[] = new String[pivots.length];

        for (int i = 0; i < pivots.length; i++)
            str_pivots[i] = pivots[i].getName();

        return str_pivots;
    }

    /**
     * Reads the "workflow_id" extra set by whoever started this screen and returns the Workflows
     * lookup for it.
     */
    public Workflow getSelectedWorkflow() {

        Intent intent = getIntent();
        String workflow_id = intent.getStringExtra("workflow_id");

        Workflows db = new Workflows(this);

        return db.getForID(workflow_id);
    }

    /**
     * Only starts the activity; callers decide whether this screen finishes afterwards.
     */
    public void startActionActivity(String workflow_id, String pivot_id) {

        Intent intent = new Intent(this, ActionActivity.class);
        intent.putExtra("workflow_id", workflow_id);
        intent.putExtra("pivot_id", pivot_id);

        this.startActivity(intent);
    }

    /*****************************************************************************************
     * MENU
     *****************************************************************************************/

    public void onOptionBack(MenuItem item) {
        // Closes this screen and returns to the previous activity.
        this.finish();
    }
}
