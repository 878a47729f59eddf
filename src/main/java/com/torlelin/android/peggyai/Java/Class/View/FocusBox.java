/*
 * A View that outlines its measured bounds with a frame and, when a label comes from the FocusBox
 * styleable attributes, draws that text centered inside. View drawing calls onDraw before
 * dispatchDraw, so the fainter white outline lands on top of the green one.
 */
package com.torlelin.android.peggyai.Java.Class.View;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.torlelin.android.peggyai.R;

public class FocusBox extends View {

    private final Paint paint = new Paint();
    private final Paint text = new Paint();
    private String label;
    private int labelSize;

    /**
     * Created without attributes, label stays null and labelSize stays 0, so only the frame is
     * drawn.
     */
    public FocusBox(Context context) {
        super(context);
    }

    public FocusBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray typedAttributes = context.obtainStyledAttributes(attrs, R.styleable.FocusBox);
        // The size defaults to 25 when the attribute is absent.
        label = typedAttributes.getString(R.styleable.FocusBox_label);
        labelSize = typedAttributes.getInt(R.styleable.FocusBox_labelSize, 25);
        typedAttributes.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Paint settings are reapplied on every draw; an alpha of 150 out of 255 gives a
        // semi-transparent green stroke 8 pixels wide.
        paint.setARGB(150, 50, 205, 50);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);

        canvas.drawLine(0, 0, 0, this.getMeasuredHeight(), paint);
        canvas.drawLine(this.getMeasuredWidth(), 0, this.getMeasuredWidth(), this.getMeasuredHeight(), paint);
        canvas.drawLine(0, this.getMeasuredHeight(), this.getMeasuredWidth(), this.getMeasuredHeight(), paint);
        canvas.drawLine(0, 0, this.getMeasuredWidth(), 0, paint);

        if (label != null) {
            text.setARGB(150, 255,255,255);
            text.setStyle(Paint.Style.FILL);
            // A size of 0 leaves the Paint's default text size in place.
            if (labelSize != 0) {
                text.setTextSize(labelSize);
            }
            text.setFakeBoldText(true);

            float widthOfString = text.measureText(label);
            // Width 400 and text width 100 give x = 200 - 50 = 150. Ascent is negative and descent
            // positive, so with height 200, ascent -20 and descent 5 the baseline is 100 + 7.5,
            // cast to 107, which centers the glyphs vertically.
            int textX = (int) ((this.getMeasuredWidth() / 2) - (widthOfString / 2));
            int textY = (int) ((this.getMeasuredHeight() / 2) - ((text.descent() + text.ascent()) / 2));

            canvas.drawText(label, textX, textY, text);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // A new Paint is allocated on each pass, and its alpha of 60 makes this white frame much
        // fainter than the green one.
        Paint greyPaint = new Paint();
        greyPaint.setARGB(60, 255, 255, 255);
        greyPaint.setAntiAlias(true);
        greyPaint.setStyle(Paint.Style.STROKE);
        greyPaint.setStrokeWidth(8);

        canvas.drawLine(0, 0, 0, this.getMeasuredHeight(), greyPaint);
        canvas.drawLine(this.getMeasuredWidth(), 0, this.getMeasuredWidth(), this.getMeasuredHeight(), greyPaint);
        canvas.drawLine(0, this.getMeasuredHeight(), this.getMeasuredWidth(), this.getMeasuredHeight(), greyPaint);
        canvas.drawLine(0, 0, this.getMeasuredWidth(), 0, greyPaint);

    }

}
