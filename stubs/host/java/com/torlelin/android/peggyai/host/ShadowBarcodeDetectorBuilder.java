package com.torlelin.android.peggyai.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.google.android.gms.vision.barcode.BarcodeDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Lets the scanner stand-in (see DeviceCamera) know the detector the app builds, as the camera
 * pipeline knows the detector it feeds.
 */
@Implements(BarcodeDetector.Builder.class)
public class ShadowBarcodeDetectorBuilder {

    @RealObject
    private BarcodeDetector.Builder builder;

    @Implementation
    protected BarcodeDetector build() {
        BarcodeDetector detector = reflector(BuilderReflector.class, builder).build();
        DeviceCamera.detector = detector;
        // its camera has yet to start
        DeviceCamera.scanning = null;
        return detector;
    }

    @ForType(BarcodeDetector.Builder.class)
    interface BuilderReflector {
        @Direct
        BarcodeDetector build();
    }
}
