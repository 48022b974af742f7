/*
 * Same width-fraction positioning as the frame layout variant, but for a linear layout. The width
 * recorded in onSizeChanged converts between the x position and a fraction, e.g. width 400 and
 * fraction 0.5 give x 200.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AnimatableLinearLayout extends LinearLayout {
    private int mWidth;
    public AnimatableLinearLayout(Context context) {
        super(context);
    }

    public AnimatableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
    }

    @SuppressWarnings("unused")
    public float getXFraction() {
        return  mWidth > 0 ? (getX() / (float) mWidth) : 0f;
    }

    @SuppressWarnings("unused")
    public void setXFraction(float fraction) {
        if (fraction == 0) {
            setX(0f);
        } else {
            // With no size recorded yet, a nonzero fraction falls back to x -9999. A fraction of
            // exactly 0 resets x to 0 either way.
            setX(mWidth > 0 ? (fraction * (float) mWidth) : -9999);
        }
    }
}
