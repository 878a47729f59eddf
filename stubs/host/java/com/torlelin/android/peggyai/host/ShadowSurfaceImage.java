package com.torlelin.android.peggyai.host;

import android.media.Image;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

/**
 * Stand-in for the image an ImageReader hands out after a still capture (see DeviceCamera): one
 * plane holding the camera's JPEG, as JPEG images have.
 */
@Implements(className = "android.media.ImageReader$SurfaceImage")
public class ShadowSurfaceImage extends ShadowImageReader.ShadowSurfaceImage {

    @Implementation
    protected Image.Plane[] getPlanes() {
        final ByteBuffer jpeg = ByteBuffer.wrap(DeviceCamera.still);
        return new Image.Plane[]{new Image.Plane() {
            @Override
            public int getRowStride() {
                return 0;
            }

            @Override
            public int getPixelStride() {
                return 0;
            }

            @Override
            public ByteBuffer getBuffer() {
                return jpeg;
            }
        }};
    }
}
