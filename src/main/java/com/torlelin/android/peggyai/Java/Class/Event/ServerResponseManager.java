/*
 * Holds the one shared listener that ServerResponseEventSource sets, clears and calls.
 */
package com.torlelin.android.peggyai.Java.Class.Event;

public class ServerResponseManager
{
    public static ServerResponseListener serverResponseListener;
}
