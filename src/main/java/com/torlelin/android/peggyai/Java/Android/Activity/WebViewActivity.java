/*
 * Shows one server-rendered report. onStart reads "report_id" from the launching intent and sends
 * it with the user id and API key through BackGroundTask.RunReport. The "run_report" response
 * comes back through ResponseReceived, and on success the returned "html" string is loaded into
 * the WebView.
 */
package com.torlelin.android.peggyai.Java.Android.Activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import com.torlelin.android.peggyai.Java.Android.Task.BackGroundTask;
import com.torlelin.android.peggyai.Java.Class.Event.ServerResponseListener;
import com.torlelin.android.peggyai.Java.Class.Event.ServerResponseReceivedEvent;
import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;
import com.torlelin.android.peggyai.Java.Class.Structure.User;
import com.torlelin.android.peggyai.Java.Class.User.Session;
import com.torlelin.android.peggyai.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends AppCompatActivity implements ServerResponseListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.web_view);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onStart() {

		super.onStart();

		//load a report

		String reportId = getIntent().getStringExtra("report_id");

		// Runs in onStart, so the report is requested again each time the screen becomes visible.
		// A missing extra gives null, and putting null into a JSONObject leaves out "report_id".
		runReport(this, reportId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.web_view, menu);
		return true;
	}

	public void ResponseReceived(ServerResponseReceivedEvent event){

		if(event.getProcess().equals("run_report")){

			// -1 means the connection failed, 0 shows the server's message, and 1 loads the
			// returned HTML.
			switch(event.getStatus()) {
				case -1:
					Toast.makeText(this, "Server connection failed.", Toast.LENGTH_LONG).show();
					break;
				case 0:
					Toast.makeText(this,event.getMessage(), Toast.LENGTH_LONG).show();
					break;
				case 1:
					loadHtml(event.getData());
					break;
			}
		}
	}

	/**
	 * The initial scale of 150 is a percentage zoom. If the data has no "html" string, the error
	 * is logged and the view keeps its previous content.
	 */
	public void loadHtml(JSONObject data) {

		WebView webView = (WebView) findViewById(R.id.web_holder);

		webView.setInitialScale(150);

		try {
			webView.loadData(data.getString("html"), "text/html", "utf-8");
		}
		catch (JSONException e) {

			PeggyAILog.debug("loadHtml(JSONObject data)", e);
		}
	}

	private void runReport(Context context, String reportId) {

		JSONObject jata = new JSONObject();

		Session session = new Session(context);
		User user = session.getUser();

		try {
			jata.put("user_id", user.getId());
			jata.put("api_key", session.getApiKey());
			jata.put("report_id", reportId);

			// The request is sent inside the try, so if any put fails, nothing is sent.
			BackGroundTask.RunReport(this, jata.toString(), this);
		} catch (JSONException e) {

			PeggyAILog.debug("dnPivots(Context context)", e);
		}


	}

	/**
	 * Finishing returns to the screen that opened the report.
	 */
	public void onOptionBack(MenuItem item) {

		finish();
	}
}
