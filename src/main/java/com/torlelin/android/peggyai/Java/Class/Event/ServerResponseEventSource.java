/*
 * Delivers server responses to a single listener held in a static field of ServerResponseManager,
 * so every source instance shares that one listener. fireEvent wraps the response details in an
 * event and calls the listener directly.
 */
package com.torlelin.android.peggyai.Java.Class.Event;

import org.json.JSONObject;

public class ServerResponseEventSource
{
    public synchronized void addEventListener(final ServerResponseListener listener)
    {
        // Adding replaces any earlier listener, since only one slot exists.
        ServerResponseManager.serverResponseListener = listener;
    }

    public synchronized void removeEventListener(ServerResponseListener listener)
    {
        // Clears the slot whatever listener is passed.
        ServerResponseManager.serverResponseListener = null;
    }

    public synchronized void fireEvent(String process, int status, JSONObject data, String message)
    {
        try
        {
            ServerResponseReceivedEvent event = new ServerResponseReceivedEvent(this, process, status, data, message);
            // With no listener registered this call throws; the catch only prints the stack trace,
            // so the event is dropped.
            ServerResponseManager.serverResponseListener.ResponseReceived(event);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
