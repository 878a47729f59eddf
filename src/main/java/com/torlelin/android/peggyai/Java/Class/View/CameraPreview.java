/*
 * A SurfaceView that measures itself to the largest 3:4 width-to-height box that fits the offered
 * width and height; the constructors only pass through to SurfaceView.
 */
package com.torlelin.android.peggyai.Java.Class.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class CameraPreview extends SurfaceView {

    private final static double ASPECT_RATIO = 3d/4d;

    public CameraPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraPreview(Context context) {
        super(context);
    }

    // Shrinks one side so the preview keeps a 3:4 (width:height) ratio within the given space
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int width;
        int height;

        // Only the spec sizes are read, not their modes. With 1200x1000 offered, 1200 > 750, so
        // the result is 750x1000; with 1080x1920, 1080 <= 1440, so the height becomes 1080/0.75
        // and the result is 1080x1440. Adding 0.5 before the cast rounds to the nearest pixel.
        if (measuredWidth > (measuredHeight * ASPECT_RATIO)) {
            width = (int) (measuredHeight * ASPECT_RATIO + 0.5);
            height = measuredHeight;
        } else {
            width = measuredWidth;
            height = (int) (measuredWidth / ASPECT_RATIO + 0.5);
        }

        setMeasuredDimension(width, height);
    }
}
