/*
 * Capture reports only onCaptureCompleted, with a null result, and returns 1 every time, unlike
 * the framework's real TotalCaptureResult and per-capture sequence id.
 */
package com.torlelin.android.peggyai.host;

import android.graphics.Canvas;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

/**
 * Stand-in for the camera device's capture (see DeviceCamera): a still capture puts the camera's
 * JPEG into each target surface, such as an ImageReader's, then reports the capture completed.
 */
@Implements(CameraCaptureSessionImpl.class)
public class ShadowCaptureSession extends ShadowCameraCaptureSessionImpl {

    @RealObject
    private CameraCaptureSessionImpl session;

    @Implementation
    @Override
    protected int capture(final CaptureRequest request, final CameraCaptureSession.CaptureCallback callback, Handler handler) {
        DeviceCamera.takePicture();
        for (Surface target : request.getTargets()) {
            Canvas canvas = target.lockCanvas(null);
            target.unlockCanvasAndPost(canvas);
        }
        if (callback != null) {
            new Handler(handler != null ? handler.getLooper() : Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onCaptureCompleted(session, request, null);
                }
            });
        }
        return 1;
    }
}
