package com.welmerel.bizcal.ui.content;

import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

/**
 * Robolectric's legacy paint, which gives fixed integer font metrics but leaves the float ones
 * (and with them the font spacing) at zero; this one gives the same fixed metrics in both forms,
 * so views that lay out lines of text by the font spacing have room for them.
 */
@Implements(value = Paint.class, isInAndroidSdk = false)
public class LegacyFontMetrics extends ShadowPaint {

    @Implementation
    protected static float nGetFontMetrics(long paintPtr, Paint.FontMetrics metrics, boolean useLocale) {
        Paint.FontMetricsInt fixed = new Paint.FontMetricsInt();
        int spacing = nGetFontMetricsInt(paintPtr, fixed);
        if (metrics != null) {
            metrics.top = fixed.top;
            metrics.ascent = fixed.ascent;
            metrics.descent = fixed.descent;
            metrics.bottom = fixed.bottom;
            metrics.leading = fixed.leading;
        }
        return spacing;
    }
}
