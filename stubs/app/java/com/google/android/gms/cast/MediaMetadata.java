package com.google.android.gms.cast;

import android.os.Bundle;

import com.google.android.gms.common.images.WebImage;

import java.util.List;

/**
 * Stand-in for play-services-cast's MediaMetadata, which no served version builds from these
 * fields: just what the app's creator (zzag) hands its constructor.
 */
public class MediaMetadata {

    final List<WebImage> images;
    final Bundle bundle;
    final int mediaType;

    MediaMetadata(List<WebImage> images, Bundle bundle, int mediaType) {
        this.images = images;
        this.bundle = bundle;
        this.mediaType = mediaType;
    }
}
