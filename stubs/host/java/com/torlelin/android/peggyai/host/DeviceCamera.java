package com.torlelin.android.peggyai.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.ByteArrayOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * Stand-in for the device's camera and screen, which this machine lacks, with the shadows beside
 * it: a back camera whose still capture is an 800x600 JPEG of its scene (blue above, green
 * below); a screen that makes the surfaces of previews on view and destroys them when the view
 * leaves it; and a scanner camera that hands a frame of the barcode in view to the barcode
 * detector.
 */
public final class DeviceCamera {

    /** The camera HAL's format for JPEG output. */
    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;

    /** The JPEG of the latest still capture. */
    static byte[] still;
    /** How often the app has closed the camera it opened. */
    static int closes;
    /** The detector the app built last, and the scanner camera feeding it once started. */
    static Detector<?> detector;
    static Object scanning;
    /** The value of the barcode in front of the scanner, or null. */
    static String barcodeInView;

    /** Adds the back camera, as a device has it, to Robolectric's CameraManager. */
    public static void install() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(HAL_PIXEL_FORMAT_BLOB, new Size(800, 600)).build());
        CameraManager cameraManager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera("0", characteristics);
        still = null;
        closes = 0;
        detector = null;
        scanning = null;
        barcodeInView = null;
    }

    /**
     * Makes the surfaces of the previews on the screen, as drawing the screen does on a device,
     * and destroys each when its view leaves the window.
     */
    public static void showPreviews(View view) {
        if (view instanceof TextureView && ((TextureView) view).getSurfaceTextureListener() != null) {
            final TextureView.SurfaceTextureListener listener = ((TextureView) view).getSurfaceTextureListener();
            final SurfaceTexture texture = new SurfaceTexture(false);
            // Always 800x600 here, whatever the view's size, unlike a device, which reports the
            // view's own size.
            listener.onSurfaceTextureAvailable(texture, 800, 600);
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    listener.onSurfaceTextureDestroyed(texture);
                }
            });
        }
        if (view instanceof SurfaceView) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            showPreviews(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Puts a barcode in front of the scanner, which then hands a frame of it to the detector. */
    public static void pointAt(String barcodeValue) {
        barcodeInView = barcodeValue;
        deliverFrame();
    }

    static void deliverFrame() {
        if (scanning == null || barcodeInView == null) {
            return;
        }
        final Detector<?> target = detector;
        // Built from a bitmap, unlike a CameraSource, whose frames carry NV21 image data.
        final Frame frame = new Frame.Builder().setBitmap(scene(320, 240)).build();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    target.receiveFrame(frame);
                } catch (RuntimeException e) {
                    // as a camera source does, a receiver's failure is logged and frames go on
                    Log.e("DeviceCamera", "Exception thrown from receiver.", e);
                }
            }
        });
    }

    static Bitmap scene(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        canvas.drawRect(0, 0, width, height / 2f, paint);
        paint.setColor(Color.GREEN);
        canvas.drawRect(0, height / 2f, width, height, paint);
        return bitmap;
    }

    /** How often the app has closed the camera it opened. */
    public static int camerasClosed() {
        return closes;
    }

    /** The still capture: a JPEG of the scene. */
    static void takePicture() {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        scene(800, 600).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        still = jpeg.toByteArray();
    }
}
