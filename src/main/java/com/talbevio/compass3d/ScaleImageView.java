/*
 * Image view that places its drawable through a matrix. Each time layout sets the frame, setFrame
 * shrinks a drawable larger than the frame just enough to cover it. It then aligns the drawable to
 * the bottom edge and shifts it sideways by the fraction set with setSlide. A new slide value
 * takes effect at the next setFrame.
 */
package com.talbevio.compass3d;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class ScaleImageView extends AppCompatImageView {
    private String LOG_ID = "3DCompass";
    private float mPercent = 0.5f;

    public ScaleImageView(Context context) {
        super(context);
        setup();
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        // MATRIX scale type is needed for the matrix set in setFrame to be used when drawing.
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    /**
     * Values outside 0 to 1 are ignored and the previous fraction is kept.
     */
    public void setSlide(float percent) {
        if (percent != mPercent) {
            if (percent >= 0 && percent <= 1) {
                mPercent = percent;
            }
        }
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        if (getDrawable() == null) {
            return super.setFrame(l, t, r, b);
        }

        int frameWidth = r - l;
        int frameHeight = b - t;
        int intrinsicDrawableWidth = getDrawable().getIntrinsicWidth();
        int intrinsicDrawableHeight = getDrawable().getIntrinsicHeight();
        float sx = 1.0f;
        // The larger of the two ratios makes the drawable cover the frame. E.g. a 100x200 frame
        // with a 400x400 drawable gives ratios 0.25 and 0.5, so sx is 0.5; the drawable becomes
        // 200x200, overflows by 100 across, and slide 0.5 shifts it by -50. If the drawable fits
        // in both directions, sx stays 1.
        if (frameWidth < intrinsicDrawableWidth || frameHeight < intrinsicDrawableHeight) {
            sx = Math.max((float) frameWidth / (float) intrinsicDrawableWidth,
                    (float) frameHeight / (float) intrinsicDrawableHeight);
        }
        float scaledDrawableWidth = sx * intrinsicDrawableWidth;
        float scaledDrawableHeight = sx * intrinsicDrawableHeight;

        Matrix m = new Matrix(this.getImageMatrix());
        m.setScale(sx, sx, 0, 0);

        // Slide horizontally by mPercent and align to the bottom
        m.postTranslate(mPercent * (frameWidth - scaledDrawableWidth),
                frameHeight - scaledDrawableHeight);

        setImageMatrix(m);

        return super.setFrame(l, t, r, b);
    }
}
