/*
 * Paints an AlphaPatternDrawable first and then the gradient over it, so translucent fills show
 * that pattern underneath. If the pattern is missing or has zero intrinsic size, only the gradient
 * is drawn.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;

public class TransparencyGradientDrawable extends GradientDrawable {

    private int mStroke, mSize;
    private AlphaPatternDrawable mTransparentDrawable;

    public TransparencyGradientDrawable(Context context, int size) {
        mSize = size;
        if (context != null) {
            mTransparentDrawable = new AlphaPatternDrawable(context);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (mTransparentDrawable != null && mTransparentDrawable.getIntrinsicWidth() != 0 && mTransparentDrawable.getIntrinsicHeight() != 0) {
            // Insets the pattern by the stroke width within an mSize square, regardless of this
            // drawable's own bounds.
            mTransparentDrawable.setBounds(mStroke, mStroke, mSize - mStroke, mSize - mStroke);
            mTransparentDrawable.draw(canvas);

            super.draw(canvas);
        } else {
            super.draw(canvas);
        }
    }

    @Override
    public void setStroke(int width, int color) {
        super.setStroke(width, color);
        // Records the stroke width so draw can inset the pattern by it.
        mStroke = width;
    }
}
