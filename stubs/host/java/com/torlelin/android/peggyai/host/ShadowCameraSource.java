package com.torlelin.android.peggyai.host;

import android.view.SurfaceHolder;

import com.google.android.gms.vision.CameraSource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the camera behind play-services-vision's CameraSource (see DeviceCamera): once
 * started, it hands the detector a frame whenever a barcode comes in view.
 */
@Implements(CameraSource.class)
public class ShadowCameraSource {

    @RealObject
    private CameraSource cameraSource;

    @Implementation
    protected CameraSource start(SurfaceHolder holder) {
        // Delivers a frame synchronously inside start, unlike the real source's background thread.
        DeviceCamera.scanning = cameraSource;
        DeviceCamera.deliverFrame();
        return cameraSource;
    }

    @Implementation
    protected void stop() {
        if (DeviceCamera.scanning == cameraSource) {
            DeviceCamera.scanning = null;
        }
    }
}
