/*
 * Holds the app's custom permission name as a string constant.
 */
package com.torlelin.android.peggyai;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.torlelin.peggyai.permission.C2D_MESSAGE";
    }
}
