package com.welmerel.bizcal.misc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.util.ThemeUtil;

/**
 * The number layer of the year view's column switch icon: the month count the switch leads to
 * ("12" or "6"), drawn small and bold in the middle of the icon in the action bar content colour.
 */
public class YearActionBarNumberDrawable extends Drawable {

    private final Paint mTextPaint;
    private final Rect mTextBounds = new Rect();
    private String mCount;

    public YearActionBarNumberDrawable(Context context, String count) {
        mCount = count;
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(ThemeUtil.getActionbarContentColor(context, Settings.Themecolor.getTheme(context)));
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setCount(String count) {
        mCount = count;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (mCount == null || bounds.isEmpty()) {
            return;
        }
        mTextPaint.setTextSize(bounds.height() * 0.36f);
        mTextPaint.getTextBounds(mCount, 0, mCount.length(), mTextBounds);
        // Centred below the icon's top bar.
        float y = bounds.exactCenterY() + bounds.height() * 0.08f + mTextBounds.height() / 2f;
        canvas.drawText(mCount, bounds.exactCenterX(), y, mTextPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mTextPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mTextPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
