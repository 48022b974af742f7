/*
 * A ViewPager that sizes its height to its first child. onMeasure measures that child at the given
 * width with no height limit, then measures the pager at exactly that height. With no child it
 * falls back to the normal measuring.
 */
package com.welmerel.bizcal.ui.sale;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Provides a viewpager for screenshot images that takes the height of its first child
 */
public class ScreenshotViewPager extends ViewPager{
    public ScreenshotViewPager(Context context) {
        super(context);
    }

    public ScreenshotViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View child = getChildAt(0);
        if(child != null) {
            // An UNSPECIFIED height lets the child report its natural height, which then becomes
            // an EXACTLY spec; the child at index 0 is used, which need not be the current page.
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int height = child.getMeasuredHeight();
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
