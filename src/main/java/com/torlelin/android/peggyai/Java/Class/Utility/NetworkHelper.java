/*
 * Reports whether the device has a usable network right now.
 */
package com.torlelin.android.peggyai.Java.Class.Utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkHelper {

    public static boolean hasConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, reported as no connection, and a network that is still
        // connecting also counts as none.
        return networkInfo != null && networkInfo.isConnected();
    }
}
