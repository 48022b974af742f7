package com.welmerel.bizcal.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.LeadingMarginSpan;

/**
 * An item of a numbered list: its number ("3.") is drawn before the paragraph's first line in the
 * editor's text paint, and every line of the item is indented by the width of the number.
 */
public class MyNumberSpan implements LeadingMarginSpan {

    private final TextPaint mTextPaint;
    private final String mNumber;
    private final int mMargin;

    public MyNumberSpan(TextPaint textPaint, int number) {
        mTextPaint = textPaint;
        mNumber = number + ".";
        // Room for two digits and the dot, plus a space, so the text of items 1 to 99 lines up.
        mMargin = (int) Math.ceil(textPaint.measureText("99. "));
    }

    /**
     * The number as drawn, e.g. "3.".
     */
    public String getNumber() {
        return mNumber;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return mMargin;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start, int end, boolean first, Layout layout) {
        // Only the first line of the item carries the number.
        if (!(text instanceof Spanned) || ((Spanned) text).getSpanStart(this) != start) {
            return;
        }
        Paint.Style oldStyle = p.getStyle();
        int oldColor = p.getColor();
        float oldSize = p.getTextSize();
        p.setStyle(Paint.Style.FILL);
        p.setColor(mTextPaint.getColor());
        p.setTextSize(mTextPaint.getTextSize());
        if (dir < 0) {
            c.drawText(mNumber, x - p.measureText(mNumber), baseline, p);
        } else {
            c.drawText(mNumber, x, baseline, p);
        }
        p.setStyle(oldStyle);
        p.setColor(oldColor);
        p.setTextSize(oldSize);
    }
}
