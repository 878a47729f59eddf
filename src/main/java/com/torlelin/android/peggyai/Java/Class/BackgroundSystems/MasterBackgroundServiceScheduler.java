package com.torlelin.android.peggyai.Java.Class.BackgroundSystems;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * The periodic job that the splash and workflow screens schedule.
 */
public class MasterBackgroundServiceScheduler extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
