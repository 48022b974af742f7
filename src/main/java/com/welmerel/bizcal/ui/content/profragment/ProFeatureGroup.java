/*
 * Holds one feature group shown by the pro screens. It carries a type number that selects the rows
 * in the detail adapter, an icon resource, a title, an optional description, and whether the row
 * opens a detail list. It is Serializable so GoProSinglePackageDetailFragment can carry it in its
 * argument Bundle.
 */
package com.welmerel.bizcal.ui.content.profragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

import java.io.Serializable;

public class ProFeatureGroup implements Serializable {
    private int type;
    private int icon;
    private String title;
    private String description;
    private boolean hasMoreDetails;

    ProFeatureGroup(int type, int icon, String title, String description, boolean hasMoreDetails) {
        this.type = type;
        this.icon = icon;
        this.title = title;
        this.description = description;
        this.hasMoreDetails = hasMoreDetails;
    }

    public int getType() {
        return type;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isHasMoreDetails() {
        return hasMoreDetails;
    }

    /**
     * Resolves R.attr.iconColor from the context's theme, reads the color through its resource id,
     * and tints the group 6 icon with it; a null context yields null.
     */
    public static Drawable getThemedTaskDrawable(Context context) {
        if(context == null) {
            return null;
        }
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.iconColor, typedValue, true);
        int taskIconColor = ContextCompat.getColor(context, typedValue.resourceId);
        return Util.colorizeDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pro_group_6_36dp), taskIconColor);
    }
}
