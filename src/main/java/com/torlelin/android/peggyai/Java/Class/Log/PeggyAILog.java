package com.torlelin.android.peggyai.Java.Class.Log;

import android.util.Log;

public class PeggyAILog
{
    // Tag used on log messages.
    private static final String GEO_WEA_LOG = "PeggyAILog";

    // Error message constants
    private static final String BRANCH_ERROR_MESSAGE = "Quaah! There was an error running the branches in ";

    // Default log method
    public static void debug(String message, Throwable throwable)
    {
        // A null throwable logs only the message.
        Log.d(GEO_WEA_LOG, message, throwable);
    }

    // Error events
    public static void branchError(String method)
    {
        PeggyAILog.debug(BRANCH_ERROR_MESSAGE + method, null);
    }
}
