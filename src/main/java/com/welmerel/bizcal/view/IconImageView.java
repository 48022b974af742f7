package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.dftsoft.fopz.app.R;

/**
 * Image view whose icon is tinted in one color: the theme's iconColor until setIconColor sets
 * another. The tint stays on the view, so drawables set later are tinted as well.
 */
public class IconImageView extends ImageView {

    public IconImageView(Context context) {
        this(context, null);
    }

    public IconImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Integer themeColor = getThemeIconColor(context);
        if (themeColor != null) {
            setIconColor(themeColor);
        }
    }

    public void setIconColor(int color) {
        setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The color behind the theme's iconColor attribute, or null when the theme has none.
     */
    static Integer getThemeIconColor(Context context) {
        TypedValue typedValue = new TypedValue();
        if (!context.getTheme().resolveAttribute(R.attr.iconColor, typedValue, true)) {
            return null;
        }
        if (typedValue.resourceId != 0) {
            return ContextCompat.getColor(context, typedValue.resourceId);
        }
        return typedValue.data;
    }
}
