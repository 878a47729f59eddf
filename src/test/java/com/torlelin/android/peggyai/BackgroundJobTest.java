/*
 * Tests that start the app's periodic background job directly and check what reaches the API
 * server and the notification manager. Each test begins with a seeded server and a logged-in,
 * synced user. runJob starts the scheduler service, calls onStartJob and then drains the main
 * looper, so the job's posted work has finished before any assertion. The MQTT test publishes to a
 * broker on localhost:1883 until the app has subscribed and turned a message into a notification.
 */
package com.torlelin.android.peggyai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.torlelin.android.peggyai.Java.Class.BackgroundSystems.MasterBackgroundServiceScheduler;
import com.torlelin.android.peggyai.Java.Class.Database.Pivots;
import com.torlelin.android.peggyai.Java.Class.Structure.Pivot;
import com.torlelin.android.peggyai.host.ApiServer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The periodic job; the MQTT test needs the broker that .ci/run starts on localhost:1883. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobTest {

    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        // Host.setUp starts the server, runs AsyncTasks as they are made, grants location and
        // camera permission, sets a position and binds paho's MqttService. logInAndSync then logs
        // in and sends the connectivity broadcast that downloads the pivots and workflows.
        server = Host.setUp();
        Host.logInAndSync();
    }

    private static void runJob() {
        // The job is started by hand with null parameters rather than scheduled. The looper is
        // idled after it because the job's work is posted there.
        Robolectric.setupService(MasterBackgroundServiceScheduler.class).onStartJob(null);
        Host.idle();
    }

    @Test
    public void jobUploadsStoredActsAndWithoutABrokerOpensNoConnection() throws Exception {
        // With no "broker" entry in SESSION_DATA, the job must upload but must not bind a service
        // connection. That is checked below.
        Host.app().getSharedPreferences("SESSION_DATA", 0).edit().remove("broker").commit();
        Pivots pivots = new Pivots(Host.app());
        Pivot pump = pivots.getPivot("pivot-pump7");
        // Puts one stored checkin act on the pivot and writes it back, so the job finds it in the
        // pivots database.
        pump.addJsonArray("acts", new JSONArray().put(new JSONObject().put("action", "checkin").put("pivot", "pivot-pump7")));
        pivots.update("pivot-pump7", pump.toJson());

        runJob();
        assertEquals("checkin", server.data().getJSONArray("acts").getJSONObject(0).getString("action"));
        assertFalse(pivots.getPivot("pivot-pump7").hasKey("acts"));
        assertTrue(shadowOf(Host.app()).getBoundServiceConnections().isEmpty());

        // A second run must leave the server at one act. This shows the act was removed after its
        // upload and is not sent twice.
        runJob();
        assertEquals(1, server.data().getJSONArray("acts").length());
    }

    @Test
    public void aMessageOnTheUsersTopicIsShownAsANotification() throws Exception {
        // Unlike the first test, the broker entry from login is kept, so the job can connect and
        // subscribe.
        runJob();
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        MqttClient dispatcher = new MqttClient("tcp://localhost:1883", "peggyai-test-dispatcher", new MemoryPersistence());
        dispatcher.connect();
        try {
            // QoS 0 messages reach only a subscribed client, so publish until the app has subscribed
            for (int i = 0; i < 100 && shadowOf(notifications).getAllNotifications().isEmpty(); i++) {
                // Publishes at most 100 times, 100 ms apart (about 10 s), idling the looper after
                // each one so a delivered message can become a notification.
                dispatcher.publish("user/user-ann", "{\"txt\":\"Pump 7 needs oil\"}".getBytes(), 0, false);
                Thread.sleep(100);
                Host.idle();
            }
        } finally {
            // Disconnects even when publish throws, so the dispatcher client does not stay
            // connected.
            dispatcher.disconnect();
        }
        // If no message arrived within the 100 tries, get(0) throws and the test fails here.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The message's "txt" field must become the notification's text.
        assertEquals("Pump 7 needs oil", notification.extras.getString(Notification.EXTRA_TEXT));
    }
}
