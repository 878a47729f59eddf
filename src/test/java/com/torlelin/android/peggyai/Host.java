package com.torlelin.android.peggyai;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torlelin.android.peggyai.Java.Android.Activity.ActionActivity;
import com.torlelin.android.peggyai.Java.Android.Activity.LoginActivity;
import com.torlelin.android.peggyai.Java.Android.Activity.SelectWorkflowActivity;

import com.torlelin.android.peggyai.host.ApiServer;
import com.torlelin.android.peggyai.host.DeviceCamera;

import java.io.IOException;

import org.eclipse.paho.android.service.MqttService;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** What the tests do to the host: the server, the position, the network, and the screen. */
final class Host {

    static final String EMAIL = "ann@field.test";
    static final String PASSWORD = "pump-42";

    /**
     * The server with its seed data, permissions granted, a fix at the pump station, and server
     * calls run as they are made.
     */
    static ApiServer setUp() throws IOException {
        ApiServer server = ApiServer.start();
        // AsyncTasks run on the calling thread, so each server call has finished by the time it
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Granted up front, so location and camera are used without a permission prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        // A fix with 5 m accuracy.
        setPosition(52.1, 4.3, 5);
        DeviceCamera.install();
        // the system binds paho's MQTT service for the app's client
        MqttService mqttService = Robolectric.setupService(MqttService.class);
        // Every bind to MqttService is answered with this service's binder.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MqttService.class), mqttService.onBind(new Intent()));
        // the device's notification sound, which the cancel dialog plays
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Settings.System.DEFAULT_NOTIFICATION_URI), new ShadowMediaPlayer.MediaInfo(500, 0));
        return server;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void setPosition(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // Stamped now, so the fix counts as current.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    static void offline() {
        // A null active network is how the app sees itself offline.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static void online() {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    static void idle() {
        // Runs every task queued on the main looper, including those that tasks queue while
        // running.
        shadowOf(getMainLooper()).idle();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Clicks the view on the screen that shows this text. */
    static void click(Activity activity, String text) {
        // Searched from the content view; the first matching view in depth-first order wins.
        View view = find(activity.findViewById(android.R.id.content), text);
        if (view == null) {
            throw new AssertionError("Nothing shows \"" + text + "\"");
        }
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        // The whole text must match, not part of it.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The instanceof check ends the loop at once for a view that is not a group.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Logs the seed user in through the login screen, which opens the workflow screen. */
    static void logIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.INPUT_EMAIL, EMAIL);
        type(login, R.id.INPUT_PIN, PASSWORD);
        click(login, "Log in");
        // Consumes the started workflow screen, so later nextStarted calls see only later starts.
        nextIntent(login);
    }

    /** Logs in and downloads the pivots, workflows and links as the workflow screen does. */
    static void logInAndSync() {
        logIn();
        // The workflow screen must exist before the broadcast for the download to happen.
        Robolectric.buildActivity(SelectWorkflowActivity.class).setup();
        connectivityChanged();
    }

    /** Runs a workflow on a pivot, as the pivot screen starts it. */
    static ActionActivity run(String workflowId, String pivotId) {
        Intent intent = new Intent(app(), ActionActivity.class).putExtra("workflow_id", workflowId).putExtra("pivot_id", pivotId);
        return Robolectric.buildActivity(ActionActivity.class, intent).setup().get();
    }

    /** The connectivity broadcast, as the system sends it when the network changes. */
    static void connectivityChanged() {
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** The labels a list shows, its header left out. */
    static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        // Headers come first in the adapter, so counting from the header count leaves them out.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            items.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return items;
    }

    /** Taps the list's row at this position, its header counted. */
    static void clickItem(ListView list, int position) {
        // A fresh row view is built for the position, since none is passed in for reuse.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** Picks the options menu item with this title. */
    static void menu(Activity activity, String title) {
        RoboMenu menu = new RoboMenu(activity);
        // A new menu is filled on each call, so an item picked here is the one the activity would
        // show now.
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                ((RoboMenuItem) menu.getItem(i)).click();
                idle();
                return;
            }
        }
        throw new AssertionError("No menu item \"" + title + "\"");
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String dialogText() {
        // The "title: message" form the tests compare against.
        return shadowOf(dialog()).getTitle() + ": " + shadowOf(dialog()).getMessage();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    static String nextStarted(Activity activity) {
        // Each call consumes one started activity, oldest first.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    static Intent nextIntent(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
