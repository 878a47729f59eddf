/*
 * Callback that receives a ServerResponseReceivedEvent each time a server response is fired.
 */
package com.torlelin.android.peggyai.Java.Class.Event;

import java.util.EventListener;

public interface ServerResponseListener extends EventListener
{
    void ResponseReceived(ServerResponseReceivedEvent evt);
}
