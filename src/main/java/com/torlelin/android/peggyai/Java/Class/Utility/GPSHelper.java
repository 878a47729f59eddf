package com.torlelin.android.peggyai.Java.Class.Utility;

import android.location.Location;

public class GPSHelper {

    /**
     * Distance in metres between two points given as longitude and latitude.
     */
    public static double getDistanceFromLocation(double longitude1, double latitude1, double longitude2, double latitude2) {
        float[] results = new float[1];
        // distanceBetween takes latitude first, so the arguments are reordered from this method's
        // longitude-first order.
        Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, results);
        return results[0];
    }

    /**
     * In range when the distance is within the radius widened by the fix's accuracy, since the
     * device may be that far from where the fix puts it. An unknown (negative) accuracy widens
     * nothing.
     */
    public static boolean inRange(double distance, int radius, float accuracy) {
        // For example, distance 120, radius 100 and accuracy 25 compare 120 with 125, so the point
        // is in range.
        return distance <= radius + Math.max(accuracy, 0);
    }
}
