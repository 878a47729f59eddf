package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube Android Player API, which no registry serves.
 */
public enum YouTubeInitializationResult {
    /**
     * Only two of the values the real API's enum holds.
     */
    SUCCESS,
    SERVICE_MISSING
}
