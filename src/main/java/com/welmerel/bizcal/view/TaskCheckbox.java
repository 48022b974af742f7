/*
 * A check box that draws its own fixed-size icon instead of the standard button, tinted with the
 * theme's icon colour, with an optional priority badge over the icon's bottom-left corner. The
 * constructor picks size, padding, badge size and icon from a type set in XML. onMeasure uses that
 * size as the width, and onDraw centres the icon horizontally and places it by vertical gravity.
 * State changes reach the icon through drawableStateChanged, and setPriority, setPlainColor and
 * setColorFilter change what the next draw shows.
 */
package com.welmerel.bizcal.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.Util;

public class TaskCheckbox extends AppCompatCheckBox {

    /**
     * Size type from XML; only 0, 1 or 2 are accepted, and any other value makes the constructor
     * and setPlainColor throw.
     */
    private int mType;
    /**
     * Width in pixels reported by onMeasure, and the height bound used when the height spec is not
     * exact.
     */
    private int mSize;

    /**
     * Gap above the icon (top gravity) or below it (bottom gravity); it also scales the touch
     * hotspot margin.
     */
    private int mPadding;
    private int mPrioritySize;
    private Drawable mDrawable;
    private Drawable mPriorityDrawable;

    public TaskCheckbox(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.com_welmerel_bizcal_view_TaskCheckbox, 0, 0);

        // The type defaults to 1 when the attribute is absent.
        mType = a.getInt(0, 1);

        a.recycle();

        TypedValue colorIcons = new TypedValue();
        context.getTheme().resolveAttribute(com.dftsoft.fopz.app.R.attr.iconColor, colorIcons, true);
        // Only the resolved resource id is used, so the theme attribute has to point at a colour
        // resource.
        int iconsColor = getResources().getColor(colorIcons.resourceId);

        // Each type loads its own dimensions and a plain icon tinted with the theme icon colour.
        switch (mType) {
            case 0:
                mSize = getResources().getDimensionPixelSize(com.dftsoft.fopz.app.R.dimen.task_checkbox_small);
                mPadding = getResources().getDimensionPixelSize(com.dftsoft.fopz.app.R.dimen.task_checkbox_padding_small);
                mPrioritySize = getResources().getDimensionPixelSize(com.dftsoft.fopz.app.R.dimen.task_checkbox_priority_small);
                mDrawable = getResources().getDrawable(com.dftsoft.fopz.app.R.drawable.ic_checkbox_small);
                mDrawable = Util.colorizeDrawable(getResources().getDrawable(com.dftsoft.fopz.app.R.drawable.ic_checkbox_small_plain), iconsColor);
                break;
            case 1:
                mSize = getResources().getDimensionPixelSize(com.dftsoft.fopz.app.R.dimen.task_checkbox_medium);
                mPadding = getResources().getDimensionPixelSize(com.dftsoft.fopz.app.R.dimen.task_checkbox_padding_medium);
                mPrioritySize = getResources().getDimensionPixelSize(com.dftsoft.fopz.app.R.dimen.task_checkbox_priority_medium);
                mDrawable = getResources().getDrawable(com.dftsoft.fopz.app.R.drawable.ic_checkbox_medium);
                mDrawable = Util.colorizeDrawable(getResources().getDrawable(com.dftsoft.fopz.app.R.drawable.ic_checkbox_medium_plain), iconsColor);
                break;
            case 2:
                mSize = getResources().getDimensionPixelSize(com.dftsoft.fopz.app.R.dimen.task_checkbox_large);
                mPadding = getResources().getDimensionPixelSize(com.dftsoft.fopz.app.R.dimen.task_checkbox_padding_large);
                mPrioritySize = getResources().getDimensionPixelSize(com.dftsoft.fopz.app.R.dimen.task_checkbox_priority_large);
                mDrawable = getResources().getDrawable(com.dftsoft.fopz.app.R.drawable.ic_checkbox_large);
                mDrawable = Util.colorizeDrawable(getResources().getDrawable(com.dftsoft.fopz.app.R.drawable.ic_checkbox_large_plain), iconsColor);
                break;
            default:
                throw new IllegalArgumentException("invalid type");
        }
        if (mDrawable != null) {
            // These bounds are at intrinsic size at the origin; onDraw replaces them with the
            // centred position.
            mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
        }

        TypedValue actionBarItemBackground = new TypedValue();
        context.getTheme().resolveAttribute(com.dftsoft.fopz.app.R.attr.actionBarItemBackground, actionBarItemBackground, true);
        // Uses the theme's action-bar item background; onDraw later narrows its touch hotspot to
        // the icon area.
        this.setBackgroundResource(actionBarItemBackground.resourceId);
    }

    /**
     * Recolours the icon by passing the current icon to Util.colorizeDrawable, loading the type's
     * plain icon first only when none is set. No invalidate is called, so the change appears on
     * the next redraw.
     */
    public void setPlainColor(int color) {
        switch (mType) {
            case 0:
                mDrawable = Util.colorizeDrawable(mDrawable == null ? getResources().getDrawable(com.dftsoft.fopz.app.R.drawable.ic_checkbox_small_plain) : mDrawable, color);
                break;
            case 1:
                mDrawable = Util.colorizeDrawable(mDrawable == null ? getResources().getDrawable(com.dftsoft.fopz.app.R.drawable.ic_checkbox_medium_plain) : mDrawable, color);
                break;
            case 2:
                mDrawable = Util.colorizeDrawable(mDrawable == null ? getResources().getDrawable(com.dftsoft.fopz.app.R.drawable.ic_checkbox_large_plain) : mDrawable, color);
                break;
            default:
                throw new IllegalArgumentException("invalid type");
        }
        if (mDrawable != null) {
            mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
        }
    }

    public void setPriority(int priority) {
        // Priority 0 removes the badge; any other value asks EventUtil for the badge drawable
        // resource, then redraws.
        if (priority == 0) {
            mPriorityDrawable = null;
        } else {
            mPriorityDrawable = getResources().getDrawable(EventUtil.getPriorityDrawable(getContext(), priority));
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is always mSize, whatever the width spec says.
        int width = mSize;
        int height;

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // An exact spec is taken as is; AT_MOST gives min(mSize, limit); unspecified gives
        // max(mSize, hint), so an unspecified spec of 0 yields mSize.
        if (heightMode != MeasureSpec.EXACTLY) {
            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(mSize, heightSize);
            } else {
                height = Math.max(mSize, heightSize);
            }
        } else {
            height = heightSize;
        }

        setMeasuredDimension(width, height);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onDraw(Canvas canvas) {
        int top;
        int left;
        int right;
        int bottom;

        // Only the vertical part of gravity is read; the icon is always centred horizontally.
        int gravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;

        int drawableHeight = mDrawable.getIntrinsicHeight();
        int drawableWidth = mDrawable.getIntrinsicWidth();

        left = (canvas.getWidth() - drawableWidth) / 2;
        right = left + drawableWidth;

        if (gravity == Gravity.CENTER_VERTICAL) {
            top = (canvas.getHeight() - drawableHeight) / 2;
            bottom = top + drawableHeight;
        } else if (gravity == Gravity.BOTTOM) {
            // The badge hangs half its size below the icon's bottom edge, so bottom gravity leaves
            // mPadding plus that half below the icon to keep the badge inside the view.
            bottom = canvas.getHeight() - mPadding - mPrioritySize / 2;
            top = bottom - drawableHeight;
        } else {
            // Any other vertical gravity, including top or none, puts the icon mPadding below the
            // top.
            top = mPadding;
            bottom = top + drawableHeight;
        }


        mDrawable.setBounds(left, top, right, bottom);
        mDrawable.draw(canvas);

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Rect bounds = mDrawable.getBounds();
            // The ripple hotspot is the icon's bounds grown by four paddings on each side; with
            // mPadding 4 px, a 24 px wide icon gets a 56 px wide hotspot. Setting hotspot bounds
            // needs API 21, hence the version check.
            int expandPixelAmount = 4 * mPadding;
            getBackground().setHotspotBounds(bounds.left - expandPixelAmount, bounds.top - expandPixelAmount, bounds.right + expandPixelAmount, bounds.bottom + expandPixelAmount);
        }

        if (mPriorityDrawable != null) {
            // Centered on the bottom-left corner of the checkbox drawable
            left = left - mPrioritySize / 2;
            top = bottom - mPrioritySize / 2;
            // Width is twice the halved size so it matches the height; with mPrioritySize 9 the
            // half is 4 and the badge is drawn 8 by 8.
            right = left + 2 * (mPrioritySize / 2);
            bottom = bottom + mPrioritySize / 2;

            mPriorityDrawable.setBounds(left, top, right, bottom);
            mPriorityDrawable.draw(canvas);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (mDrawable != null) {
            // Passing the view's state (checked, pressed) to the custom icon lets a state-list
            // icon switch its look, and invalidate then redraws it.
            int[] myDrawableState = getDrawableState();

            // Set the state of the Drawable
            mDrawable.setState(myDrawableState);

            invalidate();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Claiming mDrawable lets it schedule animation frames and invalidate this view.
        return super.verifyDrawable(who) || who == mDrawable;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        // Finishes any icon state transition at once instead of animating it.
        if (mDrawable != null)
            mDrawable.jumpToCurrentState();
    }

    /**
     * The filter reaches only the icon, not the priority badge or the background.
     */
    public void setColorFilter(ColorFilter colorFilter) {
        mDrawable.setColorFilter(colorFilter);
        invalidate();
    }
}
