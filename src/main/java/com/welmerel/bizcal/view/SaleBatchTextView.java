/*
 * Text view that paints a filled circle in a styled colour behind its own text. init reads the
 * colour once; onDraw draws the largest circle that fits, centred in the canvas, and then lets the
 * text view draw its text on top of it.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.welmerel.bizcal.R;

public class SaleBatchTextView extends AppCompatTextView {

    private Paint mPaint;

    public SaleBatchTextView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public SaleBatchTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public SaleBatchTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.SaleBatchTextView, defStyle, 0);

        // The paint is created before the null check, so onDraw always has a paint to use.
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);

        // With no TypedArray the paint keeps Paint's default colour.
        if(a == null) {
            return;
        }

        // Reads the first attribute of the SaleBatchTextView styleable; the default 0 is fully
        // transparent, so no circle is visible unless the attribute is set.
        mPaint.setColor(a.getColor(0, 0));
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float halfWidth = canvas.getWidth() / 2.0f;
        float halfHeight = canvas.getHeight() / 2.0f;
        // The radius is the smaller half-size: an 80 x 40 canvas gives a circle centred at (40,
        // 20) with radius 20.
        canvas.drawCircle(halfWidth, halfHeight, Math.min(halfWidth, halfHeight), mPaint);

        // Called last so the text is painted over the circle.
        super.onDraw(canvas);
    }
}
