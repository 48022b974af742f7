/*
 * A horizontally scrolling row of tab views held in a single SlidingTabStrip child, kept in step
 * with either a ViewPager or a custom TabAdapter. setViewPager wraps the pager's adapter, builds
 * the tabs and installs an internal page listener that moves the strip's indicator, scrolls the
 * row and forwards every callback to the listener given to setOnPageChangeListener. Without a
 * pager, tab clicks and setSelectedPosition move the indicator directly, optionally animated.
 * Colour, divider and border setters only pass through to the strip.
 */
package com.welmerel.bizcal.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dftsoft.fopz.app.R;

public class SlidingTabLayout extends HorizontalScrollView {


    /**
     * Lets callers supply indicator and divider colours per tab position; it is handed to the
     * strip unchanged.
     */
    public interface TabColorizer {

        int getIndicatorColor(int position);

        int getDividerColor(int position);

    }

    /**
     * The margin left before a selected tab when scrolling: 24 dp in pixels, so 48 px at a density
     * of 2.
     */
    private int mTitleOffset;

    private ViewPager mViewPager;
    /**
     * Receives callbacks forwarded by the internal pager listener or sent from
     * setSelectedPosition, so callers register here rather than on the pager, whose listener
     * setViewPager replaces.
     */
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;

    private TabAdapter mTabAdapter;

    private final SlidingTabStrip mTabStrip;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip to at least the scroll view's width when the tabs are
        // narrower.
        setFillViewport(true);

        mTitleOffset = (int) (getResources().getDisplayMetrics().density * 24);

        mTabStrip = new SlidingTabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabStrip.setCustomTabColorizer(tabColorizer);
    }

    public void setSelectedIndicatorColors(int... colors) {
        mTabStrip.setSelectedIndicatorColors(colors);
    }

    public void drawFullLine(boolean drawFullLine) {
        mTabStrip.drawFullLine(drawFullLine);
    }

    public void setDividerColors(int... colors) {
        mTabStrip.setDividerColors(colors);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    /**
     * Clears the existing tabs first, because populateTabStrip only adds views.
     */
    public void setCustomTabAdapter(TabAdapter tabAdapter) {
        mTabStrip.removeAllViews();

        mTabAdapter = tabAdapter;
        populateTabStrip();
    }

    /**
     * Passing null leaves no tabs and no adapter; the pager's adapter must already be set, since
     * it is read here once.
     */
    public void setViewPager(ViewPager viewPager) {
        mTabStrip.removeAllViews();

        mViewPager = viewPager;
        if (viewPager != null) {
            mTabAdapter = new PagerAdapterWrapper(mViewPager.getAdapter());
            // This replaces any listener already set through the pager's single-listener setter.
            viewPager.setOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        } else {
            mTabAdapter = null;
        }
    }

    /**
     * Supplies empty scroll callbacks so subclasses need only implement onPageSelected.
     */
    public abstract static class SimplePageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    }

    public static class PagerAdapterWrapper implements TabAdapter {

        private PagerAdapter mPagerAdapter;

        public PagerAdapterWrapper(PagerAdapter pagerAdapter) {
            mPagerAdapter = pagerAdapter;
        }

        @Override
        public int getCount() {
            return mPagerAdapter.getCount();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mPagerAdapter.getPageTitle(position);
        }

        /**
         * Returning null makes populateTabStrip build a default text tab for each page.
         */
        @Override
        public View getView(int position) {
            return null;
        }
    }

    public interface TabAdapter {

        int getCount();

        CharSequence getPageTitle(int position);

        /**
         * A null return means a default TextView is created for that position.
         */
        View getView(int position);
    }

    protected TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setSingleLine(true);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        textView.setLayoutParams(layoutParams);

        TypedValue outValue = new TypedValue();
        // Resolves the theme attribute to a resource id so the tab gets the theme's touch feedback
        // background.
        getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
        textView.setBackgroundResource(outValue.resourceId);

        textView.setAllCaps(true);

        // 16 dp of padding on every side: 32 px at a density of 2.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);

        TypedValue textValue = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.iconColor, textValue, true);
        // The iconColor theme attribute must resolve to a colour resource, because its resource id
        // is looked up here.
        textView.setTextColor(getResources().getColor(textValue.resourceId));

        return textView;
    }

    private void populateTabStrip() {
        // One listener serves every tab; it finds the clicked tab by scanning the strip's
        // children.
        final TabClickListener tabClickListener = new TabClickListener();

        for (int i = 0; i < mTabAdapter.getCount(); i++) {
            View tabView = mTabAdapter.getView(i);

            if (tabView == null) {
                tabView = createDefaultTabView(getContext());
            }

            // Only TextView tabs receive the title; other custom views are added as they are.
            if (TextView.class.isInstance(tabView)) {
                TextView tv = (TextView) tabView;
                tv.setText(mTabAdapter.getPageTitle(i));
            }

            tabView.setOnClickListener(tabClickListener);

            mTabStrip.addView(tabView);
        }
    }

    /**
     * With a pager the flag is passed through as setCurrentItem's second argument; without one,
     * true animates the indicator and false jumps straight to the position.
     */
    public void setSelectedPosition(final int position, boolean disableWayAnim) {
        if (mViewPager != null) {
            mViewPager.setCurrentItem(position, disableWayAnim);
            return;
        }

        // Selecting the current position again does nothing and sends no callback.
        if (position == mTabStrip.mSelectedPosition) {
            return;
        }

        if (disableWayAnim) {

            final int start = mTabStrip.mSelectedPosition;
            final int distance = position - start;
            // Forward moves of more than two tabs take 300 ms, and every other move takes 200 ms,
            // including all backward moves because their distance is negative.
            final int duration = distance > 2 ? 300 : 200;

            ValueAnimator animator = ValueAnimator.ofFloat(0f, distance)
                    .setDuration(duration);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // On completion the indicator settles exactly on the target and the listener
                    // is told of the new selection.
                    mTabStrip.onViewPagerPageChanged(position, 0f);
                    if (mViewPagerPageChangeListener != null) {
                        mViewPagerPageChangeListener.onPageSelected(position);
                    }
                }
            });
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    final float value = (float) valueAnimator.getAnimatedValue();
                    // Splits the animated value into a whole tab step and a fraction. Moving from
                    // tab 1 to tab 4, a value of 1.5 gives step 1 and offset 0.5, placing the
                    // indicator halfway between tabs 2 and 3.
                    int currPosition = (int) value;
                    float positionOffset = Math.abs(value % 1f);
                    // For negative values, truncation rounds toward zero, so the step is lowered
                    // by one and the fraction flipped: from tab 4, a value of -1.25 gives step -2
                    // and offset 0.75, that is 2.75 = 4 - 1.25.
                    if (value < 0f) {
                        if (positionOffset != 0f) {
                            currPosition--;
                        }
                        positionOffset = 1f - positionOffset;
                    }
                    mTabStrip.onViewPagerPageChanged(start + currPosition,
                            positionOffset);
                }
            });
            animator.start();
        } else {
            mTabStrip.onViewPagerPageChanged(position, 0f);
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }

    }

    public void setBottomBorderThickness(int dps) {
        mTabStrip.setBottomBorderThickness(dps);
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {

        /**
         * Starts at 0, which equals SCROLL_STATE_IDLE.
         */
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = mTabStrip.getChildCount();
            // Ignores positions outside the built tabs, such as pages reported before the strip is
            // populated.
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }

            mTabStrip.onViewPagerPageChanged(position, positionOffset);

            View selectedTitle = mTabStrip.getChildAt(position);

            // Scrolls partway toward the next tab in proportion to the swipe: offset 0.5 on a tab
            // 200 px wide adds 100 px.
            int extraOffset = (selectedTitle != null)
                    ? (int) (positionOffset * selectedTitle.getWidth())
                    : 0;
            scrollToTab(position, extraOffset);

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While the pager is dragging or settling, onPageScrolled already moves the indicator
            // and scroll; only selections made while idle, such as setCurrentItem without smooth
            // scrolling, are applied here.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }

    }

    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // An identity scan finds the clicked tab's index; a view not found in the strip is
            // ignored.
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                if (v == mTabStrip.getChildAt(i)) {
                    if (mViewPager != null) {
                        mViewPager.setCurrentItem(i);
                    } else {
                        setSelectedPosition(i, true);
                    }

                    return;
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (mViewPager != null) {
            // Brings the pager's current tab into view when the layout is attached.
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, int extraOffset) {
        int tabStripChildCount = mTabStrip.getChildCount();

        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + extraOffset;

            // The title offset is skipped only at tab 0 with no extra offset, so the first tab
            // lines up with the left edge. A tab whose left edge is at 300 px, with an offset of
            // 48 px, scrolls to 252.
            if (tabIndex > 0 || extraOffset > 0) {
                targetScrollX -= mTitleOffset;
            }

            scrollTo(targetScrollX, 0);
        }
    }
}
