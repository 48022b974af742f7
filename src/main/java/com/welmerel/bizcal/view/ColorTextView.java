/*
 * Text view whose start compound drawable is a colour swatch built by
 * ColorPickerDialogFragment.getDrawable from the current colour, a transparency flag read from XML
 * and an empty-box flag passed with the colour. The swatch is rebuilt on construction, on setColor
 * and on each size change.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.ui.dialogs.ColorPickerDialogFragment;

public class ColorTextView extends android.support.v7.widget.AppCompatTextView {

    private int mColor;
    private Drawable mDrawable;
    private Context mContext;
    private boolean mShowTransparency;
    private boolean mShowEmptyBox;

    public ColorTextView(Context context) {
        super(context);
        init(context, null);
    }

    public ColorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ColorTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        mContext = context;

        if(attrs != null) {
            TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.com_welmerel_bizcal_view_ColorTextView);
            // Attribute index 0 decides whether transparency is shown; it defaults to false and
            // stays false when no attributes are given.
            mShowTransparency = a.getBoolean(0, false);
            a.recycle();
        }

        // Renders with colour 0 until setColor is called.
        drawBitmap();
    }

    public void setColor(int color, boolean showEmptyBox) {
        mColor = color;
        mShowEmptyBox = showEmptyBox;
        drawBitmap();
    }

    public int getColor() {
        return mColor;
    }

    private void drawBitmap() {
        // The square's side is a button-height dimension minus the vertical padding, e.g. 48 px
        // with 8 px top and bottom padding gives 32 px.
        int boxSize = getResources().getDimensionPixelSize(com.dftsoft.fopz.app.R.dimen.dialog_colors_button_height) - getPaddingBottom() - getPaddingTop();
        // The previous drawable is passed back in, and whatever is returned gets square bounds of
        // boxSize.
        mDrawable = ColorPickerDialogFragment.getDrawable(getResources(), mDrawable, mColor, mShowTransparency, boxSize, mContext, mShowEmptyBox);
        mDrawable.setBounds(0, 0, boxSize, boxSize);

        setCompoundDrawablesRelative(mDrawable, null, null, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        drawBitmap();
    }
}
