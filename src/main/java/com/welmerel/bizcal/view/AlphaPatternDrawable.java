/*
 * Draws a checkerboard backdrop. onBoundsChange renders the whole pattern into a bitmap the size
 * of the bounds, and draw only copies that cached bitmap into place, so nothing appears until
 * bounds have been set at least once. Alpha and colour filter act on a separate paint used only
 * for that copy.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Grey and white checkerboard that shows through translucent colors drawn over it. Squares are
 * 5 dp wide; the pattern is rendered once per bounds size into a bitmap.
 */
public class AlphaPatternDrawable extends Drawable {

    private final int mSquareSize;
    /**
     * Used only to copy the cached bitmap onto the target canvas; it carries the alpha and colour
     * filter, not the square colours.
     */
    private final Paint mPaint = new Paint();
    private final Paint mPaintWhite = new Paint();
    private final Paint mPaintGray = new Paint();
    private Bitmap mBitmap;

    public AlphaPatternDrawable(Context context) {
        // Math.max keeps the square at least one pixel wide, so the row and column division below
        // can never divide by zero on a very low density.
        mSquareSize = Math.max(1, (int) (5 * context.getResources().getDisplayMetrics().density));
        mPaintWhite.setColor(0xFFFFFFFF);
        mPaintGray.setColor(0xFFCBCBCB);
    }

    @Override
    public void draw(Canvas canvas) {
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, null, getBounds(), mPaint);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        generatePatternBitmap();
    }

    private void generatePatternBitmap() {
        Rect bounds = getBounds();
        // Bitmap.createBitmap rejects a zero size, so empty bounds drop the bitmap and draw then
        // paints nothing.
        if (bounds.width() <= 0 || bounds.height() <= 0) {
            mBitmap = null;
            return;
        }
        mBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmap);
        Rect square = new Rect();
        // ceil covers a partial last square: 23 px high with 10 px squares gives 3 rows, and the
        // bitmap edge clips the third.
        int rows = (int) Math.ceil(bounds.height() / (double) mSquareSize);
        int cols = (int) Math.ceil(bounds.width() / (double) mSquareSize);
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                square.set(col * mSquareSize, row * mSquareSize, (col + 1) * mSquareSize, (row + 1) * mSquareSize);
                // The parity of row plus column alternates the colours, and the top-left square is
                // always white.
                canvas.drawRect(square, (row + col) % 2 == 0 ? mPaintWhite : mPaintGray);
            }
        }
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
        return PixelFormat.OPAQUE;
    }
}
