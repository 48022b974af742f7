/*
 * Draws a round dot in one of two colours depending on this view's own enabled flag, for use as a
 * page indicator. setEnabled and setColorEnabled update the shared paint and redraw.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.dftsoft.fopz.app.R;

public class PointPagerIndicator extends View {

    private Paint mPaint;
    private boolean mEnabled;
    private int mColorEnabled;
    private int mColorDisabled;

    public PointPagerIndicator(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mColorDisabled = Color.LTGRAY;
        mColorEnabled = context.getResources().getColor(R.color.brand_purple);

        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        // mEnabled is still false here, so a new dot starts in the light grey disabled colour.
        mPaint.setColor(mEnabled ? mColorEnabled : mColorDisabled);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is half the width, using integer division: a canvas 20 px wide gives a circle
        // centred at x 10 with radius 10 that touches both sides.
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2,
                canvas.getWidth() / 2, mPaint);
    }

    /**
     * Reports this class's own flag; setEnabled below does not call super, so the View's enabled
     * state is left unchanged.
     */
    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        mPaint.setColor(mEnabled ? mColorEnabled : mColorDisabled);
        invalidate();
    }

    public void setColorEnabled(int color) {
        mColorEnabled = color;
        mPaint.setColor(mEnabled ? mColorEnabled : mColorDisabled);
        invalidate();
    }
}
