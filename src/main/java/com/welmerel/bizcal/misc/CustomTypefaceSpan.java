package com.welmerel.bizcal.misc;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Draws the text it covers in the given typeface, scaled by a factor of the surrounding text
 * size (1 keeps the size).
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface mTypeface;
    private final float mSizeFactor;

    /**
     * @param family     font family name handed to TypefaceSpan (unused for drawing)
     * @param sizeFactor factor of the text size
     */
    public CustomTypefaceSpan(String family, Typeface typeface, float sizeFactor) {
        super(family);
        mTypeface = typeface;
        mSizeFactor = sizeFactor;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        apply(ds);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    private void apply(Paint paint) {
        Typeface oldTypeface = paint.getTypeface();
        int oldStyle = oldTypeface != null ? oldTypeface.getStyle() : 0;
        if (mTypeface != null) {
            int fakeStyle = oldStyle & ~mTypeface.getStyle();
            if ((fakeStyle & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }
            if ((fakeStyle & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }
            paint.setTypeface(mTypeface);
        }
        paint.setTextSize(paint.getTextSize() * mSizeFactor);
    }
}
