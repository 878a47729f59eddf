package com.torlelin.android.peggyai.Java.Class.Structure.Utility.Helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateHelper {

    public static String getDateTime() {
        // Locale.US keeps the digits the same whatever the device locale is. The time is in the
        // device's time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * The same moment without spaces or separators, for use in file names.
     */
    public static String getDateNoSpacing() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }
}
