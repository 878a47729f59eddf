/*
 * Static entry points that start one server task per operation with a JSON request string:
 * sign-up, login, pivot download, report run, report list and pivot upload. Each method also hands
 * the caller's listener to a ServerResponseEventSource. Each task reports its outcome by firing an
 * event through a ServerResponseEventSource under its own event name. Any exception while starting
 * is printed and swallowed, so these methods never pass an error back to the caller.
 */
package com.torlelin.android.peggyai.Java.Android.Task;

import android.content.Context;
import android.os.AsyncTask;

import com.torlelin.android.peggyai.Java.Class.Event.ServerResponseEventSource;
import com.torlelin.android.peggyai.Java.Class.Event.ServerResponseListener;

public class BackGroundTask {

    public static void SignUp(Context context, String jsonData, ServerResponseListener listener) {

        try {
            // An AsyncTask instance can run only once and execute must be called on the UI thread,
            // so a new task is built on each call.
            new SignUp(context).execute(jsonData);
            ServerResponseEventSource eventSource = new ServerResponseEventSource();
            // This event source object is dropped when the method returns; each task creates its
            // own source when it fires its result.
            eventSource.addEventListener(listener);
        } catch (Exception ee) {
            ee.printStackTrace();
        }

    }

    public static AsyncTask currentTask;

    public static void Login(Context context, String jsonData, ServerResponseListener listener) {

        try {
            new Login(context).execute(jsonData);
            ServerResponseEventSource eventSource = new ServerResponseEventSource();
            eventSource.addEventListener(listener);
        } catch (Exception ee) {
            ee.printStackTrace();
        }

    }

    public static void DownloadPivots(Context context, String jsonData, ServerResponseListener listener) {

        try {
            new DownloadPivots(context).execute(jsonData);
            ServerResponseEventSource eventSource = new ServerResponseEventSource();
            eventSource.addEventListener(listener);
        } catch (Exception ee) {
            ee.printStackTrace();
        }

    }

    public static void RunReport(Context context, String jsonData, ServerResponseListener listener) {

        try {
            new RunReport(context).execute(jsonData);
            ServerResponseEventSource eventSource = new ServerResponseEventSource();
            eventSource.addEventListener(listener);
        } catch (Exception ee) {
            ee.printStackTrace();
        }

    }

    public static void ListReports(Context context, String jsonData, ServerResponseListener listener) {

        try {
            new ListReports(context).execute(jsonData);
            ServerResponseEventSource eventSource = new ServerResponseEventSource();
            eventSource.addEventListener(listener);
        } catch (Exception ee) {
            ee.printStackTrace();
        }

    }

    public static void Upload(Context context, String jsonData, ServerResponseListener listener) {

        try {
            // Here the listener is registered before the task starts, the reverse of the order
            // used by the methods above.
            ServerResponseEventSource eventSource = new ServerResponseEventSource();
            eventSource.addEventListener(listener);
            new UploadPivots(context).execute(jsonData);
        } catch (Exception ee) {
            ee.printStackTrace();
        }

    }

    /**
     * Same as Upload, but the task is built without a progress dialog, so it runs silently.
     */
    public static void UploadBackground(Context context, String jsonData, ServerResponseListener listener) {

        try {
            ServerResponseEventSource eventSource = new ServerResponseEventSource();
            eventSource.addEventListener(listener);
            new UploadPivots(context, true).execute(jsonData);
        } catch (Exception ee) {
            ee.printStackTrace();
        }

    }

}
