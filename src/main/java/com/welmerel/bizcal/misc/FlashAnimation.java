package com.welmerel.bizcal.misc;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;

/**
 * Fades the animated view between two alpha values, e.g. to let a chevron blink. The layout
 * around the view is redrawn with every frame, so the blinking shows although that layout draws
 * from a cache.
 */
public class FlashAnimation extends AlphaAnimation {

    private final View mLayout;

    public FlashAnimation(float fromAlpha, float toAlpha, View layout) {
        super(fromAlpha, toAlpha);
        mLayout = layout;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (mLayout != null) {
            mLayout.invalidate();
        }
    }
}
