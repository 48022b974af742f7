/*
 * Stands in for io.github.mthli.knife.KnifeBulletSpan of the Knife rich text editor library, which
 * no registry serves: a bullet list item, a filled circle of its own colour and radius before the
 * paragraph's first line, the text indented by the circle and a gap.
 */
package io.github.mthli.knife;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.BulletSpan;

public class KnifeBulletSpan extends BulletSpan {

    private final int mBulletColor;
    private final int mBulletRadius;
    private final int mBulletGapWidth;

    /** Sizes in pixels. */
    public KnifeBulletSpan(int bulletColor, int bulletRadius, int bulletGapWidth) {
        mBulletColor = bulletColor;
        mBulletRadius = bulletRadius;
        mBulletGapWidth = bulletGapWidth;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return 2 * mBulletRadius + mBulletGapWidth;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start, int end, boolean first, Layout l) {
        // only the paragraph's first line gets the bullet
        if (!(text instanceof Spanned) || ((Spanned) text).getSpanStart(this) != start) {
            return;
        }
        Paint.Style oldStyle = p.getStyle();
        int oldColor = p.getColor();
        p.setStyle(Paint.Style.FILL);
        p.setColor(mBulletColor);
        c.drawCircle(x + dir * mBulletRadius, (top + bottom) / 2f, mBulletRadius, p);
        p.setColor(oldColor);
        p.setStyle(oldStyle);
    }
}
