/*
 * Wraps a Paho MqttAndroidClient that connects to one broker and subscribes to a list of topics
 * chosen by the caller. The constructor only builds the client. configTopics stores the topics,
 * and setCallback installs the message callback and starts the first connection. The topics must
 * therefore be set before that connection succeeds, or no subscription is made. When a connect
 * succeeds, the offline publish buffer is configured and every stored topic is subscribed at QoS
 * 0; when it fails, a new connect attempt starts at once.
 */
package com.torlelin.android.peggyai.Java.Class.BackgroundSystems.Helper;

import android.content.Context;
import android.util.Log;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

public class MQTTHelper {

    /*
        Définition des topics auxquels est souscrit un client MQTT.
        topic_alert permet de s'abonner à toutes les alertes destinées à l'ensemble des utilisateurs (par exemple)
        topic_user s'abonne à toutes les notifications particulières de l'utilisateur (par exemple)
   */

    final String topic_alert = "alert/+";
    /**
     * These two wildcard topics are not used by subscribeToTopic, which only reads
     * subscriptionTopics.
     */
    final String topic_user = "user/+";

    /*
    Abonnement particulier du client
     */
    String[] subscriptionTopics = null;

    /**
     * Sent as the broker login in connect, where the password is passed as a char array.
     */
    final String username = "YOUR_MQTT_USERNAME";
    final String password = "YOUR_MQTT_PASSWORD";


    public MqttAndroidClient mqttAndroidClient;


    String serverUri = null;


    /**
     * Builds the client for the given broker URI and client id; nothing goes over the network
     * until setCallback is called.
     */
    public MQTTHelper(Context context, String uri, String clientID) {

        serverUri = uri;




        mqttAndroidClient = new MqttAndroidClient(context, serverUri, clientID);

        Log.i("MQTT Helper", "Client = " + clientID );


    }

    public void configTopics (String[] topics) {

        // Keeps the caller's array as it is; it is read only when a connection succeeds.
        subscriptionTopics = topics;

    }




    public void setCallback(MqttCallbackExtended callback) {

        mqttAndroidClient.setCallback(callback);

        // The callback is installed before connecting, so messages arriving right after the
        // subscription already reach it.
        connect();

    }



    private void connect() {

        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
        mqttConnectOptions.setAutomaticReconnect(true);
        // With a persistent session and automatic reconnect, the broker keeps the session state
        // and the client reconnects by itself after the link drops.
        mqttConnectOptions.setCleanSession(false);

        mqttConnectOptions.setUserName(username);
        mqttConnectOptions.setPassword(password.toCharArray());

        try {
            mqttAndroidClient.connect(mqttConnectOptions, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {

                /*
                Lorsque la connection est établie
                On définit le buffer et on s'abonne aux topics
                 */

                    DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                    disconnectedBufferOptions.setBufferEnabled(true);
                    // Up to 100 messages published while disconnected are held in memory only;
                    // when the buffer is full, the oldest are not dropped to make room.
                    disconnectedBufferOptions.setBufferSize(100);
                    disconnectedBufferOptions.setPersistBuffer(false);
                    disconnectedBufferOptions.setDeleteOldestMessages(false);
                    mqttAndroidClient.setBufferOpts(disconnectedBufferOptions);

                    subscribeToTopic();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.w("Mqtt", "Failed to connect to: " + serverUri + exception.toString());

                    // A new attempt starts right after each failure, with no delay between
                    // attempts.
                    connect();

                }
            });


        } catch (MqttException ex){
            ex.printStackTrace();
        }
    }


    private void subscribeToTopic() {

        // Nothing is subscribed when configTopics was never called or was given an empty array.
        if (subscriptionTopics == null || subscriptionTopics.length == 0) {
            return;
        }

        /*
        On prépare le tableau pour la souscription au sujets définis
         */
        int[] qoss = new int[subscriptionTopics.length];
        // One QoS entry per topic, all 0 (at most once); subscribe pairs each entry with its topic
        // by index.
        for (int index = 0; index < subscriptionTopics.length; index++) {
            qoss[index] = 0;
        }
        /*
        Fin de la préparation
         */

        try {
            mqttAndroidClient.subscribe(subscriptionTopics, qoss, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.w("Mqtt","Subscribed!");
                }
                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    exception.printStackTrace();
                    Log.w("Mqtt", "Subscribed fail!");
                }
            });

        } catch (MqttException ex) {
            System.err.println("Exception whilst subscribing");
            ex.printStackTrace();
        }
    }
}
