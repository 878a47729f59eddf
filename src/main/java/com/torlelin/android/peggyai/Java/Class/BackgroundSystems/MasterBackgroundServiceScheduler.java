/*
 * Each run reads the stored session and, for a logged-in user, uploads the stored pivots that
 * carry "acts" when the device is online, then sets up the message listener. The upload's response
 * callback strips "acts" from the sent pivots and writes them back through the Pivots table. The
 * MQTT helper and the notification counter sit in static fields, so they last as long as the
 * process, not one job run.
 */
package com.torlelin.android.peggyai.Java.Class.BackgroundSystems;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.torlelin.android.peggyai.Java.Android.Task.BackGroundTask;
import com.torlelin.android.peggyai.Java.Class.BackgroundSystems.Helper.MQTTHelper;
import com.torlelin.android.peggyai.Java.Class.BackgroundSystems.Helper.PeggyAIMqttMessage;
import com.torlelin.android.peggyai.Java.Class.Database.Pivots;
import com.torlelin.android.peggyai.Java.Class.Event.ServerResponseListener;
import com.torlelin.android.peggyai.Java.Class.Event.ServerResponseReceivedEvent;
import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;
import com.torlelin.android.peggyai.Java.Class.Structure.Pivot;
import com.torlelin.android.peggyai.Java.Class.User.Session;
import com.torlelin.android.peggyai.Java.Class.Utility.NetworkHelper;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The periodic job that the splash and workflow screens schedule. With a connection it uploads the
 * pivots that visits left with "acts", and it keeps the app subscribed to the broker and topics
 * that login stored, showing each message that arrives as a notification.
 */
public class MasterBackgroundServiceScheduler extends JobService {

    /**
     * Android 8.0 and later show no notification posted to a channel that does not exist, so
     * showNotification creates this channel before each post; creating it again with the same id
     * leaves the existing channel in place.
     */
    private static final String CHANNEL_ID = "peggyai_messages";

    /**
     * One connection for the process; later runs of the job leave it in place.
     */
    private static MQTTHelper mqttHelper;
    /**
     * Pre-incremented before each post, so the first notification gets id 1 and each later one a
     * new id, which leaves earlier notifications on screen instead of replacing them.
     */
    private static int notificationId = 0;

    /**
     * Without a stored user the job does nothing; startMessages runs whether or not the device is
     * online, since only the upload checks the network.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        Session session = new Session(this);
        if (session.getUser() != null) {
            if (NetworkHelper.hasConnection(this)) {
                uploadStoredPivots(session);
            }
            startMessages(session);
        }
        // The upload and the connection go on in their own task and service.
        return false;
    }

    /**
     * Returning false asks the scheduler not to retry this stopped run.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    private void uploadStoredPivots(Session session) {
        final Pivots pivotsTable = new Pivots(this);
        Pivot[] pivots = pivotsTable.getAll();
        final JSONArray jsonPivots = new JSONArray();
        // The table may return null, which the loop guard treats as no pivots.
        for (int i = 0; pivots != null && i < pivots.length; i++) {
            if (pivots[i].hasKey("acts")) {
                jsonPivots.put(pivots[i].toJson());
            }
        }
        if (jsonPivots.length() == 0) {
            return;
        }
        try {
            // The request body holds "user_id", "api_key" and "pivots", the last being the JSON
            // objects just collected.
            JSONObject jata = new JSONObject();
            jata.put("user_id", session.getUser().getId());
            jata.put("api_key", session.getApiKey());
            jata.put("pivots", jsonPivots);
            BackGroundTask.UploadBackground(this, jata.toString(), new ServerResponseListener() {
                @Override
                public void ResponseReceived(ServerResponseReceivedEvent event) {
                    // Once the server holds the acts, they leave the stored pivots, so the next
                    // upload does not send them again.
                    if (event.getProcess().equals("up_pivots") && event.getStatus() == 1) {
                        // These are the same JSON objects that were sent, so removing "acts" here
                        // and updating each row by the id read back from the object stores the
                        // pivot without its acts.
                        for (int i = 0; i < jsonPivots.length(); i++) {
                            JSONObject pivot = jsonPivots.optJSONObject(i);
                            pivot.remove("acts");
                            pivotsTable.update(new Pivot(pivot).getID(), pivot);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            // A JSON failure is only logged; the pivots keep their acts and are sent on a later
            // run.
            PeggyAILog.debug("uploadStoredPivots(Session session)", e);
        }
    }

    private void startMessages(Session session) {
        // Only the first run that finds a broker builds the helper; later runs, even for another
        // user, keep the existing one.
        if (mqttHelper != null || session.getBroker() == null) {
            return;
        }
        // The callback captures the application context, not this job service, since the
        // connection outlives the run.
        final Context context = getApplicationContext();
        mqttHelper = new MQTTHelper(context, session.getBroker(), "peggyai-" + session.getUser().getId());
        mqttHelper.configTopics(topics(session));
        mqttHelper.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
            }

            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                // The payload bytes are decoded with the platform default charset, and only the
                // parsed message text is shown.
                showNotification(context, new PeggyAIMqttMessage(new String(message.getPayload())).getMessage());
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
    }

    /**
     * The names in the stored user and persistent topic lists.
     */
    private static String[] topics(Session session) {
        ArrayList<String> topics = new ArrayList<>();
        for (String stored : new String[]{session.getUserTopics(), session.getPersistentTopics()}) {
            try {
                // A missing list counts as empty; a malformed one stops at the bad entry but keeps
                // names read before it and the other list, so '[{"topic":"user/user-ann"}]' and
                // '[{"topic":"alert/north"}]' give ["user/user-ann", "alert/north"].
                JSONArray list = new JSONArray(stored == null ? "[]" : stored);
                for (int i = 0; i < list.length(); i++) {
                    topics.add(list.getJSONObject(i).getString("topic"));
                }
            } catch (JSONException e) {
                PeggyAILog.debug("topics(Session session)", e);
            }
        }
        return topics.toArray(new String[0]);
    }

    private static void showNotification(Context context, String text) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle("PeggyAI")
                .setContentText(text)
                .setAutoCancel(true);
        notificationManager.notify(++notificationId, builder.build());
    }
}
