/*
 * Shows the user a tappable list and opens the next screen from the chosen entry. When online, the
 * list holds stored links; when offline, it holds the workflows of the first stored pivot. On each
 * resume a connectivity receiver is registered; with a connection it calls sync, which uploads
 * pivots that carry "acts" and then downloads pivots. A successful download shows the links and
 * schedules the periodic background job. Taps record the choice in the static selectedLink or
 * selectedWorkflow, and startNextActivity turns that choice into an intent. Links with a "confirm"
 * key reach startNextActivity only through the dialog's dismiss listener and
 * confirmDialogCloseHandler.
 */
package com.torlelin.android.peggyai.Java.Android.Activity;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torlelin.android.peggyai.Java.Android.Task.BackGroundTask;
import com.torlelin.android.peggyai.Java.Class.BackgroundSystems.MasterBackgroundServiceScheduler;
import com.torlelin.android.peggyai.Java.Class.Database.Links;
import com.torlelin.android.peggyai.Java.Class.Database.Pivots;
import com.torlelin.android.peggyai.Java.Class.Database.Workflows;
import com.torlelin.android.peggyai.Java.Class.Event.ServerResponseListener;
import com.torlelin.android.peggyai.Java.Class.Event.ServerResponseReceivedEvent;
import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;
import com.torlelin.android.peggyai.Java.Class.Parser.GeoWeaConfirmParser;
import com.torlelin.android.peggyai.Java.Class.Structure.Link;
import com.torlelin.android.peggyai.Java.Class.Structure.Pivot;
import com.torlelin.android.peggyai.Java.Class.Structure.User;
import com.torlelin.android.peggyai.Java.Class.Structure.Workflow;
import com.torlelin.android.peggyai.Java.Class.User.Session;
import com.torlelin.android.peggyai.Java.Class.Utility.GoogleLocationManager;
import com.torlelin.android.peggyai.Java.Class.Utility.NetworkChangeReceiver;
import com.torlelin.android.peggyai.Java.Class.Utility.NetworkHelper;
import com.torlelin.android.peggyai.Java.Class.View.Dialogs;
import com.torlelin.android.peggyai.Java.Class.View.ListItemWrappingAdapter;
import com.torlelin.android.peggyai.R;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectWorkflowActivity extends AppCompatActivity implements ServerResponseListener
{
	// closing this handler continues to the next activity once a confirm dialog is dismissed
	Handler confirmDialogCloseHandler;

	/**
	 * Set by a tap in the link list and cleared when a confirm dialog is cancelled or a workflow
	 * is tapped in the offline list; startNextActivity opens it whenever it is set.
	 */
	static Link selectedLink;
	
	/**
	 * Only set from the offline workflow list and read only when no link is selected.
	 */
	static Workflow selectedWorkflow;
	
	/**
	 * Connected in onResume and disconnected in onStop; initJata reads its fix and coordinates
	 * while it is connected.
	 */
	private GoogleLocationManager	googleLocationManager;

	/**
	 * A new receiver replaces this one on every onResume, and onPause unregisters it, so each
	 * registration is matched by one unregister.
	 */
	static NetworkChangeReceiver networkChangeReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.workflows_list);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		googleLocationManager = new GoogleLocationManager(this);

		// The logging Handler is used only as a callback object. publish and flush do nothing, and
		// close re-checks selectedLink so that a dismissal after the link was cleared opens no
		// screen.
		confirmDialogCloseHandler = new Handler() {
			@Override
			public void publish(LogRecord record) {

			}

			@Override
			public void flush() {

			}

			@Override
			public void close() {
				if(selectedLink != null) {
					startNextActivity();
				}
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.select_workflows, menu);
		return true;
	}

	@Override
	protected void onStart()
	{
		super.onStart();

	}

	@Override public void onResume(){
		super.onResume();

		googleLocationManager.connect();

		// CONNECTIVITY_ACTION is a sticky broadcast, so registering delivers the current state at
		// once. Each resume therefore triggers either sync or the offline workflow list, and later
		// network changes repeat it.
		networkChangeReceiver = new NetworkChangeReceiver() {

			@Override
			public void onReceive(
					Context context,
					Intent intent) {

				if ( NetworkHelper.hasConnection(context) ) {

					sync(context);
				} else {
					initWorkflowList();
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);

		registerReceiver(networkChangeReceiver, intentFilter);
	}

	@Override public void onPause(){
		super.onPause();

		// Pairs with the registration in onResume, which keeps a receiver from outliving the
		// visible activity.
		unregisterReceiver(networkChangeReceiver);
	}

	@Override public void onStop(){

		// Disconnects before super.onStop, mirroring the connect in onResume.
		googleLocationManager.disconnect();

		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

	}

	@Override
	public void ResponseReceived(ServerResponseReceivedEvent event)
	{
		// The status follows the same scheme in both branches: -1 means the connection failed, 0
		// shows the server's message, and 1 means success. An "up_pivots" success chains into
		// dnPivots, so a full sync is an upload followed by a download.
		if(event.getProcess().equals("dn_pivots")){

			switch(event.getStatus()) {
				case -1:
					Toast.makeText(this, "Server connection failed.", Toast.LENGTH_LONG).show();
					break;
				case 0:
					Toast.makeText(this,event.getMessage(), Toast.LENGTH_LONG).show();
					break;
				case 1:
					// After a successful download the stored links are shown, and the background
					// job is scheduled again.
					initLinkList();
					scheduleBackgroundServices();
					break;
			}
		}
		else if(event.getProcess().equals("up_pivots")){

			switch(event.getStatus()) {
				case -1:
					Toast.makeText(this, "Server connection failed.", Toast.LENGTH_LONG).show();
					break;
				case 0:
					Toast.makeText(this, event.getMessage(), Toast.LENGTH_LONG).show();
					break;
				case 1:
					dnPivots(this);
					break;
			}
		}
	}

	/**
	 * Called when the user clicks the Refresh Pivots item
	 */
	public void onOptionRefresh(MenuItem item) {

		// download new pivots
		dnPivots(this);
	}

	/**
	 * Finishing removes this screen from the back stack, so Back from the login screen does not
	 * return here.
	 */
	public void onOptionLogOut(MenuItem item) {

		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);

		finish();
	}

	/**
	 * Job id 1993 is the same id SplashActivity uses, so scheduling replaces that job rather than
	 * adding a second one. The period of 15 * 60 * 1000 is 900000 ms, or 15 minutes; the job may
	 * run on any network and persists across reboots.
	 */
	public void scheduleBackgroundServices() {
		ComponentName componentName = new ComponentName(this, MasterBackgroundServiceScheduler.class);
		JobInfo info = new JobInfo.Builder(1993, componentName)
				.setPeriodic(15 * 60 * 1000)
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
				.setPersisted(true)
				.build();

		JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
		int resultCode = scheduler.schedule(info);
		if (resultCode == JobScheduler.RESULT_SUCCESS) {
			Log.d("SplashActivity", "Job Scheduled");
		} else {
			Log.d("SplashActivity", "Job Scheduling failed");
		}
	}
	
	/**
	 * Fills the shared list view from the stored links. When getAll returns null, the list and its
	 * click listener are left as they were.
	 */
	public void initLinkList(){
		
		Links linkTable = new Links(this);
		
		final Link[] links = linkTable.getAll();
		
		if(links != null) {
			String[] linkNames = getLinkNames(links);
			
			ListView listView = (ListView)findViewById(R.id.LIST_VIEW_WORKFLOWS);
			
			// The header is added before setAdapter, which older platform versions require for
			// ListView headers.
			setHeader(listView);
			
			listView.setAdapter(new ListItemWrappingAdapter(this, linkNames));
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					
					// The item id is used as the index, not position, because position counts the
					// header row as 0. This relies on the adapter's id for each row matching its
					// index in links.
					selectedLink = links[(int) id];
					
					// Links with a "confirm" key wait for the dialog; the next screen opens from
					// confirmDialogCloseHandler.close() when the dialog is dismissed.
					if((selectedLink.hasKey("confirm"))){
						showConfirmDialog(selectedLink);
					}
					else{
						startNextActivity();
					}
					
				}
			});
		}
	}
	
	/**
	 * This is the offline path, used when the receiver finds no connection. It reuses the same
	 * ListView and replaces any link adapter and listener set earlier.
	 */
	public void initWorkflowList(){

		Pivots pivotsTable = new Pivots(this);

		Pivot[] pivots = pivotsTable.getAll();

		Workflows workflowsTable = new Workflows(this);

		// Only pivots[0] is used; with no stored pivot there is no list.
		final Workflow[] workflows = pivots == null ? null : workflowsTable.getForPivot(pivots[0]);

		if(workflows != null) {
			String[] workflowNames = getWorkflowNames(workflows);

			ListView listView = (ListView)findViewById(R.id.LIST_VIEW_WORKFLOWS);

			setHeader(listView);

			listView.setAdapter(new ListItemWrappingAdapter(this, workflowNames));

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


					// Clearing selectedLink makes startNextActivity take its workflow branch,
					// which reads selectedWorkflow.
					selectedWorkflow = workflows[(int) id];
					selectedLink = null;

					startNextActivity();

				}
			});
		}
	}

	/**
	 * The list can be refilled on every connectivity change, so the early return keeps a single
	 * header row.
	 */
	private void setHeader(ViewGroup group) {

		View headerView = group.findViewById(R.id.LIST_VIEW_HEADER);

		if(headerView != null){
			return;
		}

		// The header is inflated without attaching it to the list and is added as not selectable,
		// so taps on it never reach the item click listener.
		ViewGroup viewContainer = (ViewGroup) getLayoutInflater().inflate(
				R.layout.list_view_header, group, false);

		TextView textView = (TextView)viewContainer.findViewById(R.id.TEXT_VIEW_LIST_HEADER);
		textView.setText("Select Workflow");

		((ListView) group).addHeaderView(viewContainer, null, false);
	}

	/**
	 * The choice comes from selectedLink when a link was tapped, else from selectedWorkflow. If the
	 * link type matches no branch, the intent stays null and nothing opens.
	 */
	private void startNextActivity(){

		Intent nextActivityIntent = null;

		if(selectedLink != null) {

			// A workflow link opens the pivot screen and a report link opens the web view, each
			// passing the link's ID as an extra. Only a page link whose page is PAGE_REPORTS opens
			// the report list.
			if (selectedLink.getType().equals(Link.TYPE_WORKFLOW)) {

				nextActivityIntent = new Intent(this, SelectPivotActivity.class);

				nextActivityIntent.putExtra("workflow_id", selectedLink.getID());
			}
			else if (selectedLink.getType().equals(Link.TYPE_REPORT)) {

				nextActivityIntent = new Intent(this, WebViewActivity.class);

				nextActivityIntent.putExtra("report_id", selectedLink.getID());
			}
			else if ((selectedLink.getType().equals(Link.TYPE_PAGE)) &&
					(selectedLink.getPage().equals(Link.PAGE_REPORTS))) {

				nextActivityIntent = new Intent(this, SelectReportActivity.class);
			}
		}
		else{
			// Reached only when no link is selected, which requires selectedWorkflow to have been
			// set by the offline list.
			nextActivityIntent = new Intent(this, SelectPivotActivity.class);
			nextActivityIntent.putExtra("workflow_id", selectedWorkflow.getID());
		}

		if(nextActivityIntent != null) {
			startActivity(nextActivityIntent);
		}
		
	}
	
	/**
	 * Dismisses the dialog while leaving selectedLink set, so the dismiss listener goes on to open
	 * the next screen.
	 */
	private static void cmd_continue(DialogInterface dialog) {
		
		dialog.dismiss();
	}
	
	 /**
	  * selectedLink is cleared before the dismiss because dismissing runs the listener, and
	  * close() must already see null so that it opens nothing.
	  */
	 private static void cmd_cancel(DialogInterface dialog) {
		selectedLink = null;
		
		dialog.dismiss();
	}
	 
	 
	 /**
	  * Builds the dialog content from the link's "confirm" object and passes the whole link as
	  * JSON. Dismissal, by any button, funnels into confirmDialogCloseHandler.close().
	  */
	 private void showConfirmDialog(final Link link) {
			
			JSONObject confirmJata = link.getJSONObject("confirm");
			
			GeoWeaConfirmParser confirmParser = new GeoWeaConfirmParser(confirmJata);
			
			DialogInterface.OnDismissListener onDismissListener  = new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {

					confirmDialogCloseHandler.close();
				}
			};

			Dialogs.showConfirmDialog(this, SelectWorkflowActivity.class, confirmParser, link.toJsonObject(), onDismissListener);
		}
	
	
	
	/**
	 * Returns names in the same order as the array, so row i of the adapter matches links[i].
	 */
	public String[] getLinkNames(Link[] links){
		
		String[] names = new String[links.length];
		
		for(int i = 0; i < names.length; i++){
			names[i] = links[i].getName();
		}
		
		return names;
		
	}
	
	/**
	 * Returns names parallel to the array, so row i matches workflows[i] in the click listener.
	 */
	public String[] getWorkflowNames(Workflow[] workflows){
		
		String[] names = new String[workflows.length];
		
		for(int i = 0; i < workflows.length; i++){
			names[i] = workflows[i].getName();
		}
		
		return names;
		
	}

	/**
	 * Only pivots with an "acts" key are uploaded. For example, with 3 stored pivots of which 1
	 * has "acts", a one-element array is sent, and the "up_pivots" success then calls dnPivots.
	 * With no such pivot, or no pivots at all, it downloads directly.
	 */
	private void sync(Context context){

		Pivots pivotsTable = new Pivots(this);

		Pivot[] pivots = pivotsTable.getAll();

		if(pivots != null) {

			JSONObject jata = initJata(context);

			JSONArray jsonPivots = new JSONArray();

			for (int i = 0; i < pivots.length; i++) {

				if(pivots[i].hasKey("acts"))
					jsonPivots.put(pivots[i].toJson());
			}

			if(jsonPivots.length() > 0) {

				try {
					// If this put fails, the error is only logged and the upload still goes out
					// without the pivots.
					jata.put("pivots", jsonPivots);
				} catch (JSONException e) {

					PeggyAILog.debug("sync()", e);
				}

				BackGroundTask.Upload(this, jata.toString(), this);
			}
			else{
				
				dnPivots(this);
			}
		}
		else{
			
			dnPivots(this);
		}
	}

	/**
	 * User id, API key and coordinates are added only when a location fix exists; without one the
	 * object stays empty and is sent as "{}". gps_x carries the latitude and gps_y the longitude.
	 */
	public JSONObject initJata(Context context) {

		Session session = new Session(context);
		User user = session.getUser();

		JSONObject jata = new JSONObject();

		if(googleLocationManager.getGoogleLocation()!= null) {

			try {
				jata.put("user_id", user.getId());
				jata.put("api_key", session.getApiKey());
				jata.put("gps_x", googleLocationManager.getLatitude());
				jata.put("gps_y", googleLocationManager.getLongitude());
			}
			catch (JSONException e) {

				PeggyAILog.debug("dnPivots(Context context)", e);
			}
		}

		return jata;
	}

	/**
	 * Without a connection, no request is made; the dialog is told whether location services are
	 * enabled so it can show the matching case.
	 */
	private void dnPivots(Context context){

		if (NetworkHelper.hasConnection(this)) {

			JSONObject jata = initJata(context);

			BackGroundTask.DownloadPivots(this, jata.toString(), this);
		}
		else {
			boolean locationEnabled = GoogleLocationManager.locationServicesEnabled(this);
			Dialogs.showLocationUnavailableDialog(this, locationEnabled);
		}
	}
}
