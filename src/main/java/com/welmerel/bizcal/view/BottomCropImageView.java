package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class BottomCropImageView extends AppCompatImageView {
    public BottomCropImageView(Context context)
    {
        super(context);

        init();
    }

    public BottomCropImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init();
    }

    public BottomCropImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        // The matrix set in setFrame only takes effect while the scale type is MATRIX.
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int left, int top, int right, int bottom) {

        // With no drawable there is nothing to map, so framing falls back to the default.
        if (getDrawable() == null) {
            return super.setFrame(left, top, right, bottom);
        }

        // The matrix is built before super.setFrame and sized from the measured dimensions minus
        // padding.
        Matrix matrix = getImageMatrix();

        float scaleFactor;

        int viewWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();

        int drawableWidth = getDrawable().getIntrinsicWidth();
        int drawableHeight = getDrawable().getIntrinsicHeight();

        // Scale so the drawable covers the view on both axes
        if (drawableWidth * viewHeight > drawableHeight * viewWidth) {
            scaleFactor = viewHeight / (float) drawableHeight;
        } else {
            scaleFactor = viewWidth / (float) drawableWidth;
        }

        // Selects the bottom viewHeight / scaleFactor rows of the drawable, so vertical cropping
        // happens at the top; a wider drawable is cropped evenly at the sides. With a 100x200
        // drawable and a 100x100 view, the scale is 1 and rows 100..200 are shown.
        float visibleWidth = viewWidth / scaleFactor;
        RectF drawableRect = new RectF(
                (drawableWidth - visibleWidth) / 2f,
                drawableHeight - viewHeight / scaleFactor,
                (drawableWidth + visibleWidth) / 2f,
                drawableHeight);

        RectF viewRect = new RectF(
                0,
                0,
                viewWidth,
                viewHeight);


        matrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.FILL);
        setImageMatrix(matrix);

        return super.setFrame(left, top, right, bottom);
    }
}
