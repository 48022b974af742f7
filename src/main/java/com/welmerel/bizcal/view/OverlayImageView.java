/*
 * Draws a single Drawable overlay stretched to the view's full size, optionally with a text label
 * painted over it. The overlay starts as a fixed drawable resource and can be swapped with
 * setOverlay, which pushes the view's drawable state to it and requests a redraw. A styled boolean
 * read in init, or a later setDrawPro call, picks the branch in onDraw: the plain branch honours
 * top and left padding, and the labelled branch draws the overlay and then the label text.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.dftsoft.fopz.app.R;

public class OverlayImageView extends View {

    private Drawable mOverlay;
    private Paint mProPaint = new Paint();
    private boolean mDrawPro = false;
    private Context mContext;

    public OverlayImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        // The other constructors chain to this one, so the default overlay is loaded before any
        // init call runs.
        mOverlay = ContextCompat.getDrawable(mContext, R.drawable.color_overlay_light);

        init(context, attrs, defStyle);
    }

    public OverlayImageView(Context context) {
        this(context, null);
        mContext = context;

        init(context, null, 0);
    }

    public OverlayImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        mContext = context;

        init(context, attrs, 0);
    }

    /**
     * id must name a drawable resource; its bounds are set to the view size at the next onDraw.
     */
    public void setOverlay(int id) {
        mOverlay = ContextCompat.getDrawable(mContext, id);

        drawableStateChanged();
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only stateful drawables, such as state lists, need the view's state pushed to them; the
        // redraw lets the image for the new state show.
        if(mOverlay != null && mOverlay.isStateful()) {
            mOverlay.setState(getDrawableState());
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A missing overlay, or one with zero intrinsic width or height, draws nothing at all, not
        // even the label.
        if(mOverlay == null || mOverlay.getIntrinsicWidth() == 0
                || mOverlay.getIntrinsicHeight() == 0) {
            return;
        }
        mOverlay.setBounds(0, 0, getWidth(), getHeight());

        if(!mDrawPro) {
            if(super.getPaddingTop() == 0 && super.getPaddingLeft() == 0) {
                mOverlay.draw(canvas);
            } else {
                // Restoring to the recorded count undoes the padding translation, so later drawing
                // on the same canvas is not shifted.
                int saveCount = canvas.getSaveCount();
                canvas.save();
                canvas.translate(super.getPaddingLeft(), super.getPaddingTop());
                mOverlay.draw(canvas);
                canvas.restoreToCount(saveCount);
            }
        } else {
            // The label paint is rebuilt from resources on every draw; the label's x and baseline
            // y also come from dimension resources.
            mProPaint.setAntiAlias(true);
            mProPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            mProPaint.setTextSize(getResources().getDimension(R.dimen.themecolor_additional_elements_pro_text));
            mProPaint.setColor(ContextCompat.getColor(mContext, R.color.color_pro));

            mOverlay.draw(canvas);

            canvas.drawText(getContext().getString(R.string.pref_themecolor_color_view_pro_text),
                    getResources().getDimension(R.dimen.spacing_minor),
                    getResources().getDimension(R.dimen.touch_target_micro), mProPaint);
        }
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {

        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.OverlayImageView, defStyle, 0);

        if(a == null) {
            return;
        }

        // Index 0 is the first attribute of the OverlayImageView styleable, defaulting to false,
        // which selects the plain branch.
        mDrawPro = a.getBoolean(0, false);

        a.recycle();
    }

    /**
     * Does not request a redraw; the new choice applies at the next onDraw.
     */
    public void setDrawPro(boolean drawPro) {
        mDrawPro = drawPro;
    }
}
