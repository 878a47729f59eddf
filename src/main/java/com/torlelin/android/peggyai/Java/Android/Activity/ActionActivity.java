/*
 * Runs one stored workflow for one pivot, starting only once a device location is known. onCreate
 * stores the instance in a static field, builds the session, then asks for the last location and
 * starts periodic updates; whichever yields a location first calls init, which loads the workflow
 * and pivot named in the launching intent and hands the first action to Actions.start. Branches
 * then move from action to action until none is left, when finishWorkFlow attaches the acts to the
 * pivot and either saves it locally or uploads it through upPivots. The static activity and
 * serverResponseListener fields are read by the static methods, so those calls need onCreate to
 * have run.
 */
package com.torlelin.android.peggyai.Java.Android.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.torlelin.android.peggyai.Java.Android.Task.BackGroundTask;
import com.torlelin.android.peggyai.Java.Class.Database.Pivots;
import com.torlelin.android.peggyai.Java.Class.Database.Workflows;
import com.torlelin.android.peggyai.Java.Class.Event.ServerResponseListener;
import com.torlelin.android.peggyai.Java.Class.Event.ServerResponseReceivedEvent;
import com.torlelin.android.peggyai.Java.Class.Structure.Actions;
import com.torlelin.android.peggyai.Java.Class.Structure.Branch;
import com.torlelin.android.peggyai.Java.Class.Structure.User;
import com.torlelin.android.peggyai.Java.Class.Structure.Utility.Helper.DateHelper;
import com.torlelin.android.peggyai.Java.Class.Structure.WorkflowEngine;
import com.torlelin.android.peggyai.Java.Class.Structure.WorkflowEngineSession;
import com.torlelin.android.peggyai.Java.Class.User.Session;
import com.torlelin.android.peggyai.Java.Class.Utility.NetworkHelper;
import com.torlelin.android.peggyai.Java.Class.View.Dialogs;
import com.torlelin.android.peggyai.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionActivity extends FragmentActivity implements WorkflowEngine, ServerResponseListener {
    /**
     * Set in onCreate and cleared in onBackPressed; every static method and getWorkflowSession
     * read through it, so they need it set.
     */
    public static ActionActivity activity;
    /**
     * Passed to BackGroundTask.Upload by upPivots, so upload replies go to the anonymous listener,
     * not to this activity's own ResponseReceived.
     */
    public static ServerResponseListener serverResponseListener;

    // Location Services
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Built in createLocationRequest and used both for the settings check and for
     * requestLocationUpdates, so the check matches what is requested.
     */
    LocationRequest locationRequest;
    /**
     * Request code for the location settings dialog started from initLocationServices.
     */
    private final int REQUEST_CHECK_SETTINGS = 100;
    /**
     * Created in initLocationServices and removed in onStop, which therefore needs
     * initLocationServices to have run.
     */
    private LocationCallback locationCallback;

    /**
     * Holds the workflow, pivot, current action, acts, visit time and location shared by every
     * step.
     */
    private WorkflowEngineSession workflowSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // Lock Orientation.

        ActionActivity.activity = this;
        // The static field already points at this instance here, so the session is built for it.
        this.workflowSession = new WorkflowEngineSession(ActionActivity.activity);
        // Must be set before any upload, because upPivots passes this field on.
        ActionActivity.serverResponseListener = this.createServerResponseListener();

        // The workflow starts with the first location: the last known one, or else the first
        // update.
        this.getLastLocation();
        // Runs after getLastLocation because that call creates fusedLocationClient, which
        // startLocationUpdates and onStop use.
        this.initLocationServices();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Updates stopped in onStop start again when the User returns.
        this.startLocationUpdates();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stop Updating the Location Services.
        this.fusedLocationClient.removeLocationUpdates(this.locationCallback);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.logout:
                // Read the stored user topics before logging out.
                SharedPreferences pref = this.getSharedPreferences("SESSION_DATA", Context.MODE_PRIVATE);
                String user_topics = pref.getString("user_topics", "");
                try {
                    if (!user_topics.equals("")) {
                        JSONArray user_topics_json = new JSONArray(user_topics);

                        for (int i = 0; i < user_topics_json.length(); i++) {
                            JSONObject topic = user_topics_json.getJSONObject(i);
                            String topicName = topic.getString("topic");
                        }
                    }
                } catch (JSONException e) {
                    // A malformed value is only printed, and the logout below still goes ahead.
                    e.printStackTrace();
                }

                Intent intent = new Intent(this, LoginActivity.class);
                // Finishing afterwards takes this activity off the back stack, so Back from the
                // login screen does not return here.
                startActivity(intent);
                this.finish();
                return true;
        }

        // Items other than logout return false so the framework can handle them.
        return false;
    }

    @Override
    // Clear the static Activity reference when the User navigates back.
    public void onBackPressed() {
        // After this the static methods and getWorkflowSession have no instance to read.
        ActionActivity.activity = null;

        super.onBackPressed();
    }

    /**
     * Builds the listener used for uploads from upPivots. For "up_pivots" events, status -1 or 0
     * shows a toast and writes the pivot to the local Pivots store under its id, status 1 finishes
     * the activity, and other statuses or processes are ignored.
     */
    public ServerResponseListener createServerResponseListener() {
        return new ServerResponseListener() {
            @Override
            public void ResponseReceived(ServerResponseReceivedEvent event) {
                if (event.getProcess().equals("up_pivots")) {
                    switch (event.getStatus()) {
                        case -1: // No Internet Connection
                            Toast.makeText(ActionActivity.this, "Server connection failed.", Toast.LENGTH_LONG).show();
                            // The pivot with its acts is kept for the next sync, as offline.
                            new Pivots(ActionActivity.this).update(workflowSession.pivot.getID(), workflowSession.pivot.toJson());
                            break;
                        case 0: // Errors
                            Toast.makeText(ActionActivity.this, event.getMessage(), Toast.LENGTH_LONG).show();
                            new Pivots(ActionActivity.this).update(workflowSession.pivot.getID(), workflowSession.pivot.toJson());
                            break;
                        case 1: // Success
                            ActionActivity.this.finish();

                            break;
                    }
                }
            }
        };
    }

    /**
     * Handles "up_pivot" events when this activity is the listener; only status 1 clears the pivot
     * before finishing, while failures leave it in the session.
     */
    @Override
    public void ResponseReceived(ServerResponseReceivedEvent event) {
        if (event.getProcess().equals("up_pivot")) {
            switch (event.getStatus()) {
                case -1: // No Internet Connection
                    Toast.makeText(this, "Server connection failed.", Toast.LENGTH_LONG).show();
                    break;
                case 0: // Errors
                    Toast.makeText(this, event.getMessage(), Toast.LENGTH_LONG).show();
                    break;
                case 1: // Success
                    this.getWorkflowSession().pivot = null;
                    this.finish();

                    break;
            }
        }
    }

    /**
     * Creates the location client that the rest of the class uses, then asks for the cached last
     * location; the listener is bound to this activity's lifecycle.
     */
    private void getLastLocation() {
        this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        try {
            this.fusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // The last location can be null, for example on a device with no recent fix,
                    // and then the first location update starts the workflow.
                    if(location != null && ActionActivity.this.workflowSession.googleLocation == null) {
                        ActionActivity.this.workflowSession.googleLocation = location;
                        ActionActivity.this.init();
                    }
                }
            });
        } catch (SecurityException e) {
            // getLastLocation throws SecurityException when location permission is missing, and
            // then the activity closes.
            e.printStackTrace();
            this.finish();
        }
    }

    /**
     * Sets up the update callback and checks the device location settings against the request;
     * updates start only when the check succeeds, and a resolvable failure shows the system dialog
     * instead.
     */
    private void initLocationServices() {
        createLocationRequest();

        this.locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                // Captured before the loop so init runs once, on the first result that brings a
                // location. For example, the first result with two locations stores the second and
                // calls init, and later results only replace the location.
                boolean waiting = workflowSession.googleLocation == null;
                // A batch may hold several locations; the loop keeps the last one, and an empty
                // batch leaves the session waiting for the next result.
                for (Location location : locationResult.getLocations()) {
                    workflowSession.googleLocation = location;
                }
                if (waiting && workflowSession.googleLocation != null) {
                    init();
                }
            }
        };

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        SettingsClient client = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                startLocationUpdates();
            }
        });

        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // A failure that is not resolvable is ignored, so no updates start and the
                // workflow runs only if getLastLocation found a location.
                if (e instanceof ResolvableApiException) {
                    // Location settings are not satisfied, but this can be fixed
                    // by showing the user a dialog.
                    try {
                        // Show the dialog by calling startResolutionForResult().
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(ActionActivity.this,
                                REQUEST_CHECK_SETTINGS);
                    } catch (IntentSender.SendIntentException sendEx) {
                        // Ignore the error.
                    }
                }
            }
        });

    }

    protected void createLocationRequest() {
        this.locationRequest = LocationRequest.create();
        // Intervals are in milliseconds: updates are wanted every 10 seconds and accepted as often
        // as every 5 seconds.
        this.locationRequest.setInterval(10000);
        this.locationRequest.setFastestInterval(5000);
        this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void startLocationUpdates() throws SecurityException {
        // A null Looper makes callbacks arrive on the calling thread's looper; both callers run on
        // the main thread.
        fusedLocationClient.requestLocationUpdates(locationRequest,
                locationCallback,
                null /* Looper */);
    }

    public WorkflowEngineSession getWorkflowSession() {
        // Reads through the static field, not this, so it returns the session of the instance last
        // set in onCreate.
        return ActionActivity.activity.workflowSession;
    }

    /**
     * Called from a location callback once the first location is known; reads the "workflow_id"
     * and "pivot_id" extras, loads both records from the local database, then starts the workflow.
     */
    public void init() {
        String workflow_id = this.getIntent().getStringExtra("workflow_id");
        Workflows workflows = new Workflows(this);
        activity.getWorkflowSession().workflow = workflows.getForID(workflow_id);

        String pivot_id = this.getIntent().getStringExtra("pivot_id");
        Pivots pivots = new Pivots(this);
        activity.getWorkflowSession().pivot = pivots.getPivot(pivot_id);

        startWorkflow();
    }

    public void setActTime(String act_time) {
        // Stores the given time in the session for the steps that use it.
        this.getWorkflowSession().act_time = act_time;
    }

    /**
     * Builds the upload body from the session user, API key, location and pivot, then uploads it
     * with serverResponseListener. The session needs a location and a pivot here; a JSONException
     * is printed and nothing is uploaded.
     */
    public static void upPivots() {
        // Get the Session Data.
        Session sessionData = new Session(activity);
        User user = sessionData.getUser();

        JSONObject json = new JSONObject();
        try {
            json.put("user_id", user.getId());
            json.put("api_key", sessionData.getApiKey());
            // gps_x carries the latitude and gps_y the longitude.
            json.put("gps_x", activity.getWorkflowSession().googleLocation.getLatitude());
            json.put("gps_y", activity.getWorkflowSession().googleLocation.getLongitude());

            // Add Pivot Data
            JSONObject pivot = activity.getWorkflowSession().pivot.toJson();
            // The uploaded pivot leaves out its "topics" entry.
            pivot.remove("topics");

            JSONArray pivots = new JSONArray();
            pivots.put(pivot);
            json.put("pivots", pivots);

            // Upload the Pivot.
            BackGroundTask.Upload(activity, json.toString(), serverResponseListener);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Replaces whatever MAIN_CONTENT holds with the given layout and slides it in from the left.
     */
    public static void setContent(int layout_id) {
        ConstraintLayout main_content = (ConstraintLayout) activity.findViewById(R.id.MAIN_CONTENT);
        main_content.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a root and attachToRoot true, inflate returns the root, so the animation runs on
        // the whole container and not only on the new layout.
        View view = inflater.inflate(layout_id, main_content, true);
        Animation slideLeft = AnimationUtils.loadAnimation(activity, R.anim.slide_left);
        slideLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        view.startAnimation(slideLeft);
    }

    public void startWorkflow() {
        // Without a pivot it returns without finishing, so the activity stays open with nothing
        // shown.
        if (activity.getWorkflowSession().pivot == null) {
            return;
        }

        // Each run starts with an empty acts list and records the visit time when the workflow
        // begins.
        activity.getWorkflowSession().acts = new ArrayList<>();
        activity.getWorkflowSession().visit = DateHelper.getDateTime();

        if (activity.getWorkflowSession().workflow != null) {
            String first_action = activity.getWorkflowSession().workflow.getFirstActionID();
            activity.getWorkflowSession().action = activity.getWorkflowSession().workflow.getAction(first_action);
            startAction(Actions.isMain(this));
        } else {
            // A pivot whose workflow id is not found closes the activity.
            activity.finish();
        }
    }

    public void startAction(boolean isMain) {
        Actions.start(activity.getWorkflowSession().action.getElement(), isMain, activity);
    }

    /**
     * Moves the workflow along a chosen branch; a null branch does nothing. A "cancel_workflow"
     * entry shows the cancel dialog with its message, a branch with no next action id ends the
     * workflow, and any other branch loads that action and starts it.
     */
    public void proceedToNextStep(Branch branch) {
        if (branch != null) {
           if (branch.hasKey("cancel_workflow")) {
                // Show the User with a Dialog Message that the Workflow will be Cancelled/Discarded.
                JSONObject message = branch.getJsonObject("cancel_workflow");
                Dialogs.showCancelWorkflowDialog(activity, message);
            } else {
                String next_action = branch.getNextActionID();

                if (next_action == null) {
                    activity.finishWorkFlow();
                } else {
                    activity.getWorkflowSession().action = activity.getWorkflowSession().workflow.getAction(next_action);
                    startAction(Actions.isMain(this));
                }
            }
        }
    }

    public void finishWorkFlow() {
        // Acts are attached first so that both the offline save and the upload carry them.
        activity.getWorkflowSession().pivot.addJsonArray("acts", activity.getWorkflowSession().actsToJson());

        if (!ActionActivity.hasNetworkConnection()) {
            // Save the Pivot in the Local Database if User does not have a Network Connection.
            Pivots pivots = new Pivots(activity);
            pivots.update(activity.getWorkflowSession().pivot.getID(), activity.getWorkflowSession().pivot.toJson());
            // Cleared after the save because the stored copy in the local database now holds the
            // pivot.
            this.getWorkflowSession().pivot = null;
            Intent intent = new Intent(activity, SelectWorkflowActivity.class);
            // CLEAR_TOP with NEW_TASK brings back an existing SelectWorkflowActivity and removes
            // activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            activity.finish();
        } else {
            // In case we have a Network Connection, upload the Pivot.
            ActionActivity.upPivots();
        }
    }

    /**
     * Leaves the workflow without saving the pivot or its acts and returns to workflow selection.
     */
    public void cancelWorkflow() {
        Intent intent = new Intent(activity, SelectWorkflowActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static boolean hasNetworkConnection() {
        // Uses the static instance as the Context, so it needs that field set.
        return NetworkHelper.hasConnection(activity);
    }
}
