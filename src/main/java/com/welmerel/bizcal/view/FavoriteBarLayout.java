/*
 * Horizontally scrolling bar of tappable text tabs, held in a FavoriteBarStrip and filled from a
 * FavoriteBarLayoutAdapter. Tab views are built in populateTabStrip, which needs a measured width,
 * so it runs from notifyDataSetChanged and again from onLayout whenever the size changes. Each tab
 * gets an equal share of the width but no less than 60dp, so the bar scrolls when tabs overflow.
 * Taps and long presses are mapped to adapter positions by the tab's index in the strip.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.util.ThemeUtil;
import com.dftsoft.fopz.app.R;

public class FavoriteBarLayout extends HorizontalScrollView {

    private FavoriteBarLayoutAdapter mFavoriteBarLayoutAdapter;
    private final int mTitleOffset;

    private int mTabHeight;
    private final float mTabMinWidth;
    private final int mTabPadding;

    private final FavoriteBarStrip mTabStrip;
    private boolean mPreviewMode;
    private int mPreviewTextColor;

    private int mColor;

    public FavoriteBarLayout(Context context) {
        this(context, null);
    }

    public FavoriteBarLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FavoriteBarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);

        final float density = getResources().getDisplayMetrics().density;

        // The height setting is a percentage, so 150 makes tabs 1.5 times the 40dp base: 120 px at
        // density 2.
        float factor = Settings.Ui.getFavoriteBarHeight(context) / 100f;

        // Space of 24dp that scrollToTab leaves to the left of a tab it scrolls to.
        mTitleOffset = (int) (24 * density);
        mTabHeight = (int) (40 * density * factor);
        mTabMinWidth = (60 * density);
        mTabPadding = (int) (10 * density);

        setFadingEdgeLength((int) (16 * density));
        setHorizontalFadingEdgeEnabled(true);

        mTabStrip = new FavoriteBarStrip(context);
        addView(mTabStrip, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mColor = ThemeUtil.getFavoritebarColor(getContext(), Settings.Themecolor.getTheme(getContext()));

        setBackgroundColor(mColor);
    }

    public void setFavoriteBarLayoutAdapter(FavoriteBarLayoutAdapter adapter) {
        mFavoriteBarLayoutAdapter = adapter;
        mTabStrip.setFavoriteBarLayoutAdapter(adapter);
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        // Height and colour are re-read from settings on each refresh, so changes apply without
        // recreating the view.
        mTabHeight = (int) (40 * getResources().getDisplayMetrics().density * (Settings.Ui.getFavoriteBarHeight(getContext()) / 100f));
        mColor = ThemeUtil.getFavoritebarColor(getContext(), Settings.Themecolor.getTheme(getContext()));
        populateTabStrip();
    }

    protected TextView createDefaultTabView(Context context, int width) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        textView.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        textView.setAllCaps(true);

        textView.setSingleLine(true);
        TypedValue backgroundValue = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, backgroundValue, true);
        textView.setBackgroundResource(backgroundValue.resourceId);
        textView.setWidth(width);
        textView.setPadding(mTabPadding, 0, mTabPadding, 0);

        return textView;
    }

    private void populateTabStrip() {
        final View.OnClickListener tabClickListener = new TabClickListener();
        final View.OnLongClickListener tabLongClickListener = new TabLongClickListener();

        // Without a width the tab sizes cannot be computed; onLayout calls back here once the view
        // has been laid out.
        if (mFavoriteBarLayoutAdapter == null || getWidth() == 0) {
            return;
        }

        // The integer division happens before the float conversion, and max(count, 1) avoids
        // dividing by zero. Example: 1080 px over 4 tabs gives 270 px each; over 20 tabs it gives
        // 54 px, raised to the 60dp minimum (180 px at density 3), so the strip outgrows the bar
        // and scrolls.
        float propWidth = getWidth() / Math.max(mFavoriteBarLayoutAdapter.getCount(), 1);
        int tabWidth = (int) Math.max(mTabMinWidth, propWidth);

        int adapterCount = mFavoriteBarLayoutAdapter.getCount();

        // Now update the tab views
        int viewsToDelete = mTabStrip.getChildCount() - adapterCount;
        // Existing tab views are reused by position; only surplus ones at the end are removed, and
        // missing ones are created below.
        if (viewsToDelete > 0) {
            mTabStrip.removeViews(adapterCount, viewsToDelete);
        }

        for (int i = 0; i < adapterCount; i++) {
            TextView tabView;

            if (i < mTabStrip.getChildCount()) {
                tabView = (TextView) mTabStrip.getChildAt(i);
                tabView.setWidth(tabWidth);
            } else {
                tabView = createDefaultTabView(getContext(), tabWidth);
                mTabStrip.addView(tabView);
            }

            tabView.setHeight(mTabHeight);
            tabView.setText(mFavoriteBarLayoutAdapter.getTitle(i));
            tabView.setOnClickListener(tabClickListener);
            tabView.setOnLongClickListener(tabLongClickListener);
            // Preview mode is applied only here, so setPreviewMode takes effect at the next
            // refresh.
            if (mPreviewMode) {
                tabView.setGravity(Gravity.CENTER_VERTICAL);
                mTabStrip.setPreviewMode(true, mPreviewTextColor);
            }
        }

        mTabStrip.setTextColors(ThemeUtil.getFavoritebarTextColors(getContext(), Settings.Themecolor.getTheme(getContext())));
        mTabStrip.invalidate();
        setBackgroundColor(mColor);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        scrollToTab(0, 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // A size change alters the tab widths, so the tabs are rebuilt.
        if (changed) {
            notifyDataSetChanged();
        }
    }

    private void scrollToTab(int position, int positionOffset) {
        final int tabStripChildCount = mTabStrip.getChildCount();
        if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
            return;
        }

        View selectedChild = mTabStrip.getChildAt(position);
        if (selectedChild != null) {
            int sX = selectedChild.getLeft() + positionOffset;

            // Except for the first tab at offset zero, the scroll stops 24dp short so the area
            // just left of the tab stays visible.
            if (position > 0 || positionOffset > 0) {
                sX -= mTitleOffset;
            }

            scrollTo(sX, 0);
        }
    }

    public void setPreviewMode(boolean previewMode, int previewTextColor) {
        // Does not repopulate; notifyDataSetChanged must run for the change to show.
        mPreviewMode = previewMode;
        mPreviewTextColor = previewTextColor;
    }


    private class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The same listener serves every tab, so the position comes from the view's index in
            // the strip; -1 means the view is no longer in it.
            int i = mTabStrip.indexOfChild(v);
            if (i != -1) {
                mFavoriteBarLayoutAdapter.onItemClick(i);
            }
        }
    }

    private class TabLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            int i = mTabStrip.indexOfChild(v);
            if (i != -1) {
                mFavoriteBarLayoutAdapter.onLongItemClick(i);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
            return false;
        }
    }

    /**
     * Supplies the tabs; this class uses the count, titles and click callbacks, and also hands the
     * adapter to the strip.
     */
    public interface FavoriteBarLayoutAdapter {
        int getColor(int position);
        int getCount();
        String getTitle(int position);
        boolean isActivated(int position);
        void onItemClick(int position);
        void onLongItemClick(int position);
    }
}
