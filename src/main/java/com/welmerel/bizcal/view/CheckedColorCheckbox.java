/*
 * Tints a checkbox's button with two colors: the theme's iconColor when unchecked and a chosen
 * color when checked. Each constructor runs init, which resolves the plain color first and then
 * applies the first styled attribute as the checked color. setIconColor can replace the checked
 * color later.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.dftsoft.fopz.app.R;

public class CheckedColorCheckbox extends AppCompatCheckBox {

    private int mPlainColor= 0;

    public CheckedColorCheckbox(Context context) {
        super(context);
        init(context, null, 0);
    }

    public CheckedColorCheckbox(final Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public CheckedColorCheckbox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(final Context context, AttributeSet attrs, int defStyle) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.iconColor, typedValue, true);
        mPlainColor = getResources().getColor(typedValue.resourceId);
        TypedArray a;
        a = context.obtainStyledAttributes(attrs, R.styleable.CheckedColorCheckbox, defStyle, 0);
        if (a == null)
            return;
        // Index 0 is the first attribute of the CheckedColorCheckbox styleable. When it is unset,
        // the checked tint is 0, which is fully transparent.
        this.setIconColor(a.getColor(0, 0));
        a.recycle();
    }

    /**
     * Reads mPlainColor for the unchecked state, so init resolves that color before it calls this
     * method.
     */
    public void setIconColor(int color){
        this.setSupportButtonTintList(new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked}, // unchecked
                        new int[]{android.R.attr.state_checked}  // checked
                },
                new int[] {
                        mPlainColor,
                        color
                }
        ));

    }
}
