package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Image button whose icon is tinted in one color: the theme's iconColor until setIconColor sets
 * another. The tint stays on the view, so drawables set later are tinted as well.
 */
public class IconImageButton extends ImageButton {

    public IconImageButton(Context context) {
        this(context, null);
    }

    public IconImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public IconImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Integer themeColor = IconImageView.getThemeIconColor(context);
        if (themeColor != null) {
            setIconColor(themeColor);
        }
    }

    public void setIconColor(int color) {
        setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
