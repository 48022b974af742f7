/*
 * Draws the tab strip's decorations over its child tab views: a bottom border, an indicator under
 * the selected tab and vertical dividers between neighbours. onViewPagerPageChanged stores the
 * pager position and offset, and onDraw uses them to interpolate the indicator's edges and color
 * between the selected tab and the next one. Every setter only stores its value and invalidates,
 * so all drawing happens in onDraw; setting indicator or divider colors drops any custom
 * colorizer.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of tabs inside SlidingTabLayout. It draws a bottom border, an indicator under the
 * selected tab (moving between two tabs while the pager scrolls) and dividers between the tabs.
 * Colors come from a TabColorizer; without a custom one the given color arrays are cycled.
 */
class SlidingTabStrip extends LinearLayout {

    /**
     * With zero dips the bottom border has no height and stays invisible until
     * setBottomBorderThickness gives it one.
     */
    private static final int DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS = 0;
    /**
     * Alpha values out of 255 that are applied to the theme foreground color: 0x26 for the border
     * and 0x20 for the dividers.
     */
    private static final byte DEFAULT_BOTTOM_BORDER_COLOR_ALPHA = 0x26;
    private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 3;
    private static final int DEFAULT_DIVIDER_THICKNESS_DIPS = 1;
    private static final byte DEFAULT_DIVIDER_COLOR_ALPHA = 0x20;
    /**
     * Fraction of the strip height the dividers span, clamped to 0..1 in onDraw; 0.5 gives centred
     * dividers half the height of the strip.
     */
    private static final float DEFAULT_DIVIDER_HEIGHT = 0.5f;

    private int mBottomBorderThickness;
    private final Paint mBottomBorderPaint;

    private final int mSelectedIndicatorThickness;
    private final Paint mSelectedIndicatorPaint;

    private final Paint mDividerPaint;
    private final float mDividerHeight;

    private final float mDensity;

    /**
     * Index of the tab the indicator starts from; with mSelectionOffset 0 it is the selected tab.
     */
    int mSelectedPosition;
    /**
     * Progress from mSelectedPosition toward the next tab; the indicator moves and blends only
     * while it is above 0.
     */
    private float mSelectionOffset;

    /**
     * With a full line the indicator spans the whole strip width under the tabs' bottom border.
     */
    private boolean mDrawFullLine;

    private SlidingTabLayout.TabColorizer mCustomTabColorizer;
    private final SimpleTabColorizer mDefaultTabColorizer;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A LinearLayout normally skips onDraw, so without this the indicator, border and dividers
        // would not be drawn.
        setWillNotDraw(false);

        mDensity = getResources().getDisplayMetrics().density;

        int themeForegroundColor = Color.BLACK;
        TypedValue outValue = new TypedValue();
        // Only the raw data is taken, with black kept as the fallback when the theme has no
        // foreground color.
        if (context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true)) {
            themeForegroundColor = outValue.data;
        }

        mDefaultTabColorizer = new SimpleTabColorizer();
        // Single-color arrays, so every tab gets a blue indicator and the same divider color until
        // other colors are set.
        mDefaultTabColorizer.setIndicatorColors(Color.BLUE);
        mDefaultTabColorizer.setDividerColors(setColorAlpha(themeForegroundColor, DEFAULT_DIVIDER_COLOR_ALPHA));

        mBottomBorderThickness = (int) (DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS * mDensity);
        mBottomBorderPaint = new Paint();
        mBottomBorderPaint.setColor(setColorAlpha(themeForegroundColor, DEFAULT_BOTTOM_BORDER_COLOR_ALPHA));

        mSelectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * mDensity);
        mSelectedIndicatorPaint = new Paint();

        mDividerHeight = DEFAULT_DIVIDER_HEIGHT;
        mDividerPaint = new Paint();
        mDividerPaint.setStrokeWidth((int) (DEFAULT_DIVIDER_THICKNESS_DIPS * mDensity));
    }

    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        mCustomTabColorizer = customTabColorizer;
        invalidate();
    }

    void setSelectedIndicatorColors(int... colors) {
        // A custom colorizer would win over the colors, so it is dropped.
        mCustomTabColorizer = null;
        mDefaultTabColorizer.setIndicatorColors(colors);
        invalidate();
    }

    void setDividerColors(int... colors) {
        mCustomTabColorizer = null;
        mDefaultTabColorizer.setDividerColors(colors);
        invalidate();
    }

    void drawFullLine(boolean drawFullLine) {
        mDrawFullLine = drawFullLine;
        invalidate();
    }

    void setBottomBorderThickness(int dps) {
        mBottomBorderThickness = (int) (dps * mDensity);
        invalidate();
    }

    void onViewPagerPageChanged(int position, float positionOffset) {
        mSelectedPosition = position;
        mSelectionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        // The fraction is clamped to 0..1 before scaling: on a 48-pixel strip, 0.5 gives 24-pixel
        // dividers starting 12 pixels from the top.
        final int dividerHeightPx = (int) (Math.min(Math.max(0f, mDividerHeight), 1f) * height);
        final SlidingTabLayout.TabColorizer tabColorizer = mCustomTabColorizer != null
                ? mCustomTabColorizer
                : mDefaultTabColorizer;

        // The indicator is skipped when there are no tabs or the stored position lies outside
        // them.
        if (childCount > 0 && mSelectedPosition >= 0 && mSelectedPosition < childCount) {
            View selectedTitle = getChildAt(mSelectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(mSelectedPosition);

            if (mSelectionOffset > 0f && mSelectedPosition < (childCount - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(mSelectedPosition + 1);
                if (color != nextColor) {
                    // blendColors gives nextColor full weight at offset 1, so the color fades
                    // toward the next tab's as the pager scrolls.
                    color = blendColors(nextColor, color, mSelectionOffset);
                }

                // The indicator slides and stretches from the selected tab towards the next one.
                View nextTitle = getChildAt(mSelectedPosition + 1);
                // An offset of 0.25 from a tab spanning 0..100 toward one spanning 100..250 gives
                // left 25 and right 137.
                left = (int) (mSelectionOffset * nextTitle.getLeft() + (1.0f - mSelectionOffset) * left);
                right = (int) (mSelectionOffset * nextTitle.getRight() + (1.0f - mSelectionOffset) * right);
            }

            mSelectedIndicatorPaint.setColor(color);

            if (mDrawFullLine) {
                // The full line is drawn first, in the border paint at the indicator's thickness,
                // so the indicator then covers its own part of it.
                canvas.drawRect(0, height - mSelectedIndicatorThickness, getWidth(), height, mBottomBorderPaint);
            }
            canvas.drawRect(left, height - mSelectedIndicatorThickness, right, height, mSelectedIndicatorPaint);
        }

        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - mBottomBorderThickness, getWidth(), height, mBottomBorderPaint);

        // Vertical separators between the titles
        int separatorTop = (height - dividerHeightPx) / 2;
        // A divider sits at the right edge of each tab but the last, so n tabs get n - 1 dividers,
        // each colored by its index.
        for (int i = 0; i < childCount - 1; i++) {
            View child = getChildAt(i);
            mDividerPaint.setColor(tabColorizer.getDividerColor(i));
            canvas.drawLine(child.getRight(), separatorTop, child.getRight(), separatorTop + dividerHeightPx, mDividerPaint);
        }
    }

    /**
     * Replaces the alpha of the color with the given one.
     */
    private static int setColorAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Ratio 1.0 gives color1, 0.5 an even mix and 0.0 color2.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        // Each channel is mixed on its own and the result is opaque, as Color.rgb sets full alpha;
        // any alpha in the inputs is dropped.
        final float inverseRation = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRation);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRation);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRation);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
        private int[] mIndicatorColors;
        private int[] mDividerColors;

        @Override
        public final int getIndicatorColor(int position) {
            // Positions past the end of the array wrap around: with two colors, tab 3 takes the
            // color at index 1.
            return mIndicatorColors[position % mIndicatorColors.length];
        }

        @Override
        public final int getDividerColor(int position) {
            return mDividerColors[position % mDividerColors.length];
        }

        void setIndicatorColors(int... colors) {
            mIndicatorColors = colors;
        }

        void setDividerColors(int... colors) {
            mDividerColors = colors;
        }
    }
}
