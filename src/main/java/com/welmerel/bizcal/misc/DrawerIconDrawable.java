/*
 * Holds a single progress value, clamped by setParameter, which then asks for a redraw; draw
 * rebuilds one reused path from scratch on every call from that value. Each of the three strokes
 * has both end points interpolated with lerp between a bar position and an arrow position. The
 * drawing is done in a 24-unit square: the canvas is centred in the bounds, mirrored for
 * right-to-left layouts and then scaled, so all coordinates and the stroke width are in those
 * units.
 */
package com.welmerel.bizcal.misc;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The navigation icon that turns from the drawer's three bars (parameter 0) into a back arrow
 * (parameter 1), drawn on a 24 dp square. The arrow points to the start side.
 */
public class DrawerIconDrawable extends Drawable {

    private static final float SIZE_DP = 24f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final float mDensity;
    private float mParameter;

    public DrawerIconDrawable(Resources resources) {
        mDensity = resources.getDisplayMetrics().density;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.SQUARE);
        mPaint.setStrokeJoin(Paint.Join.MITER);
        mPaint.setStrokeWidth(2f * mDensity);
        mPaint.setColor(Color.WHITE);
    }

    /**
     * 0 shows the bars, 1 the arrow, values between a stage of the change.
     */
    public void setParameter(float parameter) {
        // Values outside the range are pinned, e.g. 1.3 draws the finished arrow and -0.2 the
        // bars.
        mParameter = Math.max(0f, Math.min(1f, parameter));
        invalidateSelf();
    }

    public void setStrokeColor(int color) {
        mPaint.setColor(color);
        invalidateSelf();
    }

    /**
     * Linear blend: with t = 0.5, lerp(3, 4.5, t) = 3.75 and lerp(6, 12, t) = 9, the top bar's
     * start half way to the arrow head.
     */
    private static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The icon fills the shorter side of the bounds, e.g. 72 x 48 px bounds give scale 2, and
        // the translate below shifts it (72 - 48) / 2 = 12 px right to centre it.
        float scale = Math.min(bounds.width(), bounds.height()) / SIZE_DP;
        float p = mParameter;

        canvas.save();
        canvas.translate(bounds.left + (bounds.width() - SIZE_DP * scale) / 2f, bounds.top + (bounds.height() - SIZE_DP * scale) / 2f);
        if (getLayoutDirection() == android.view.View.LAYOUT_DIRECTION_RTL) {
            // Done before the scale call, so the pivot is in pixels: the middle of the drawn
            // square.
            canvas.scale(-1f, 1f, SIZE_DP * scale / 2f, 0f);
        }
        canvas.scale(scale, scale);
        // The canvas is already scaled, so 2 units become 2 * scale pixels, e.g. 4 px at scale 2;
        // the density-based width from the constructor is replaced here.
        mPaint.setStrokeWidth(2f);

        // Clears the previous frame's lines while keeping the path's storage for reuse.
        mPath.rewind();
        // top bar -> upper arrow head
        mPath.moveTo(lerp(3f, 4.5f, p), lerp(6f, 12f, p));
        mPath.lineTo(lerp(21f, 11.5f, p), lerp(6f, 5f, p));
        // middle bar -> shaft
        mPath.moveTo(lerp(3f, 4.5f, p), 12f);
        mPath.lineTo(lerp(21f, 20f, p), 12f);
        // bottom bar -> lower arrow head
        mPath.moveTo(lerp(3f, 4.5f, p), lerp(18f, 12f, p));
        mPath.lineTo(lerp(21f, 11.5f, p), lerp(18f, 19f, p));
        canvas.drawPath(mPath, mPaint);
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return Math.round(SIZE_DP * mDensity);
    }

    @Override
    public int getIntrinsicHeight() {
        return Math.round(SIZE_DP * mDensity);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Anti-aliased strokes leave the rest of the square transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
