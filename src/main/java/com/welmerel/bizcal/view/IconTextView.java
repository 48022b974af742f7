package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view whose compound drawables are tinted in one icon color: the theme's iconColor until
 * setIconColor sets another. Drawables set later get the same tint.
 */
public class IconTextView extends TextView {

    private boolean mHasIconColor;
    private int mIconColor;

    public IconTextView(Context context) {
        this(context, null);
    }

    public IconTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public IconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Integer themeColor = IconImageView.getThemeIconColor(context);
        if (themeColor != null) {
            setIconColor(themeColor);
        }
    }

    public void setIconColor(int color) {
        mIconColor = color;
        mHasIconColor = true;
        tint(getCompoundDrawables());
        tint(getCompoundDrawablesRelative());
    }

    /**
     * Gives the text the same color as the icons.
     */
    public void setTextViewColorToIconColor() {
        if (mHasIconColor) {
            setTextColor(mIconColor);
        }
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // The super constructor calls this before the icon color is set; tint skips that call.
        tint(new Drawable[]{left, top, right, bottom});
        super.setCompoundDrawables(left, top, right, bottom);
    }

    @Override
    public void setCompoundDrawablesRelative(Drawable start, Drawable top, Drawable end, Drawable bottom) {
        tint(new Drawable[]{start, top, end, bottom});
        super.setCompoundDrawablesRelative(start, top, end, bottom);
    }

    private void tint(Drawable[] drawables) {
        if (!mHasIconColor) {
            return;
        }
        for (Drawable drawable : drawables) {
            if (drawable != null) {
                // mutate keeps the tint off other users of the same cached drawable.
                drawable.mutate().setColorFilter(mIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
        invalidate();
    }
}
