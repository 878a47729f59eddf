package com.torlelin.android.peggyai.host;

import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the barcode engine that Play services downloads to a device (see DeviceCamera): a
 * frame shows the barcode in front of the scanner, if any.
 */
@Implements(BarcodeDetector.class)
public class ShadowBarcodeDetector {

    @Implementation
    protected SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> barcodes = new SparseArray<>();
        if (DeviceCamera.barcodeInView != null) {
            Barcode barcode = new Barcode();
            barcode.format = Barcode.CODE_128;
            barcode.rawValue = DeviceCamera.barcodeInView;
            barcode.displayValue = DeviceCamera.barcodeInView;
            barcodes.append(0, barcode);
        }
        return barcodes;
    }

    @Implementation
    protected boolean isOperational() {
        // Always true, unlike a device before its detector library downloads.
        return true;
    }
}
