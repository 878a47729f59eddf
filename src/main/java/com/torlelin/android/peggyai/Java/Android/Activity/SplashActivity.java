/*
 * Start screen with buttons for login and sign-up. Each time it becomes visible it schedules the
 * periodic background job under id 1993.
 */
package com.torlelin.android.peggyai.Java.Android.Activity;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.torlelin.android.peggyai.Java.Class.BackgroundSystems.MasterBackgroundServiceScheduler;
import com.torlelin.android.peggyai.R;

public class SplashActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Runs on every onStart; scheduling the same id again replaces the existing job instead of
		// adding another.
		scheduleBackgroundServices();

	}

	/**
	 * 15 * 60 * 1000 is 900000 ms, a 15-minute period. The job needs any network and persists
	 * across reboots.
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
	 * Cancels by the same id 1993, which also stops the job scheduled from SelectWorkflowActivity.
	 */
	public void cancelJob() {
		JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
		scheduler.cancel(1993);
	}
	
	/**
	 * This screen is not finished, so Back from login or sign-up returns here.
	 */
	public void loginButtonClicked(View view){
		
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}
	
	public void signUpButtonClicked(View view){
		
		Intent intent = new Intent(this, SignUpActivity.class);
		startActivity(intent);
		
	}
}
