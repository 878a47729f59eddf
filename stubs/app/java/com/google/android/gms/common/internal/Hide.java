package com.google.android.gms.common.internal;

/**
 * Stand-in for the marker annotation that the app's gms.cast creators carry; the served
 * play-services 16 no longer has it.
 */
public @interface Hide {
}
