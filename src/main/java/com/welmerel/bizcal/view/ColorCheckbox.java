/*
 * Text view that draws a square colour box as its start compound drawable, outlined or filled,
 * with a checkmark drawable on top when checked. Each state setter and each size change re-renders
 * the box through drawBitmap, which paints into a reused ARGB bitmap wrapped in a BitmapDrawable.
 * The box colour comes from setBackgroundColor, which is redirected to the box instead of the view
 * background.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.dftsoft.fopz.app.R;

public class ColorCheckbox extends android.support.v7.widget.AppCompatTextView {

    private int mColor;
    private boolean mChecked, mFilled;

    private Canvas mCanvas;
    private Paint mPaint;
    private Bitmap mBitmap;
    private BitmapDrawable mBitmapDrawable;
    private Drawable mCheckDrawable;
    /**
     * Two density-independent pixels converted to pixels, e.g. 4 px at density 2.
     */
    private float mBorderWidth;
    /**
     * Zero means the box fills the height between the paddings; a positive value gives a fixed
     * square centred vertically. The setter does not redraw, so a new size takes effect at the
     * next drawBitmap.
     */
    private int mCheckboxSize;

    public ColorCheckbox(Context context) {
        super(context);
        init(context);
    }

    public ColorCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ColorCheckbox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mCanvas = new Canvas();
        mPaint = new Paint();
        mCheckDrawable = ContextCompat.getDrawable(context, R.drawable.checkmark_angular_white);

        mBorderWidth = 2 * getResources().getDisplayMetrics().density;

        // Runs before any colour is set, so the first render uses colour 0.
        drawBitmap();
    }

    public void setChecked(final boolean checked) {
        if(mChecked != checked) {
            mChecked = checked;
            drawBitmap();
        }
    }

    public void setFilled(final boolean filled) {
        if (mFilled != filled) {
            mFilled = filled;
            drawBitmap();
        }
    }

    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void setBackgroundColor(int color) {
        // Does not call super, so the view's own background stays unchanged.
        mColor = color;
        drawBitmap();
    }

    public void setCheckboxSize(int size) {
        mCheckboxSize = size;
    }

    private void drawBitmap() {
        // Before layout the measured height is 0, so a dimension resource is used instead.
        int height = getMeasuredHeight() == 0 ? getResources().getDimensionPixelSize(R.dimen.manage_calendar_checkbox) : getMeasuredHeight();
        int top;
        int right;
        final int left = 0;
        int bottom;
        int width;

        // With height 48 and paddings of 8 the box spans 8 to 40 and is 32 wide; with
        // mCheckboxSize 24 it spans 12 to 36 and is 24 wide.
        if(mCheckboxSize == 0) {
            top = getPaddingTop();
            bottom = height - getPaddingBottom();
            right = left + (bottom - top);
            width = right;
        }
        else {
            top = (height - mCheckboxSize) / 2;
            right = left + mCheckboxSize;
            bottom = height - top;
            width = mCheckboxSize;
        }

        // The bitmap and its drawable are replaced only when the needed size changes; otherwise
        // the same bitmap is cleared and repainted.
        if(mBitmap == null || mBitmap.getHeight() != height || mBitmap.getWidth() != width) {
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mBitmapDrawable = new BitmapDrawable(getResources(), mBitmap);
        }

        mCanvas.setBitmap(mBitmap);
        mBitmap.eraseColor(Color.TRANSPARENT);

        mPaint.setColor(mColor);

        if(!mChecked && !mFilled) {
            mPaint.setStrokeWidth(mBorderWidth);
            mPaint.setStyle(Paint.Style.STROKE);

            // Insetting by half the stroke keeps the whole border inside the box, e.g. a 4 px
            // stroke is inset 2 px.
            float offset = mBorderWidth / 2f;
            mCanvas.drawRect(left + offset, top + offset, right - offset, bottom - offset, mPaint);
        }
        else {
            mPaint.setStrokeWidth(0);
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

            mCanvas.drawRect(left, top, right, bottom, mPaint);
        }

        if(mChecked) {
            mCheckDrawable.setBounds(left, top, right, bottom);
            mCheckDrawable.draw(mCanvas);
        }

        // The drawable spans the full view height, not just the box, so the box keeps its vertical
        // offset inside it.
        mBitmapDrawable.setBounds(left, 0, left + width, height);

        setCompoundDrawablesRelative(mBitmapDrawable, null, null, null);

        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        drawBitmap();
    }
}
