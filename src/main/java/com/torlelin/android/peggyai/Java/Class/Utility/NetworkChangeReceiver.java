package com.torlelin.android.peggyai.Java.Class.Utility;

import android.content.BroadcastReceiver;

/**
 * Receives the connectivity broadcast; screens subclass it with what a change means to them.
 */
public abstract class NetworkChangeReceiver extends BroadcastReceiver {
}
