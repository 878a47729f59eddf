/*
 * Checks that the launcher entry opens the splash screen, that showing it leaves a persisted
 * periodic job pending, and that the first two views of its layout start the login and sign-up
 * screens.
 */
package com.torlelin.android.peggyai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.torlelin.android.peggyai.Java.Android.Activity.LoginActivity;
import com.torlelin.android.peggyai.Java.Android.Activity.SignUpActivity;
import com.torlelin.android.peggyai.Java.Android.Activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launcherSchedulesTheJobAndItsButtonsOpenLoginAndSignUp() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getPendingJob(1993);
        // 15 * 60 * 1000 is 900000 ms, a fifteen-minute period; getPendingJob gives null for an id
        // that was never scheduled, so an unscheduled job fails here.
        assertEquals(15 * 60 * 1000, job.getIntervalMillis());
        assertTrue(job.isPersisted());

        // The buttons are found by position in the layout root, index 0 for login and 1 for
        // sign-up, so reordering the layout changes what each click tests.
        ViewGroup screen = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        screen.getChildAt(0).performClick();
        // getNextStartedActivity takes the intent off the recorded queue, so the next check sees
        // only what the second click started.
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        screen.getChildAt(1).performClick();
        assertEquals(SignUpActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
