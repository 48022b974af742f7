/*
 * Builds a scrolling column of favourite tabs from a FavoriteBarLayoutAdapter and hands the same
 * adapter to a vertical FavoriteBarStrip, which paints the colour bars and the tab text colours.
 * Nothing is shown until setFavoriteBarLayoutAdapter stores the adapter and calls
 * notifyDataSetChanged. That method rereads tab height and bar colour from the settings, then
 * reuses, trims or appends TextViews so there is one per adapter item. Clicks and long clicks map
 * a tab back to its adapter position by its index in the strip.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.util.ThemeUtil;
import com.dftsoft.fopz.app.R;

/**
 * Vertical form of FavoriteBarLayout: the favorites stand one below the other in a scrolling
 * column, each row as high as a tab of the horizontal bar. It uses the same adapter.
 */
public class FavoriteBarVerticalLayout extends ScrollView {

    private FavoriteBarLayout.FavoriteBarLayoutAdapter mFavoriteBarLayoutAdapter;
    private final FavoriteBarStrip mTabStrip;
    private final int mTabPadding;
    private int mTabHeight;
    private int mColor;

    public FavoriteBarVerticalLayout(Context context) {
        this(context, null);
    }

    public FavoriteBarVerticalLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FavoriteBarVerticalLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setVerticalScrollBarEnabled(false);
        // Makes the strip stretch to at least the view's height when there are only a few
        // favourites.
        setFillViewport(true);

        final float density = getResources().getDisplayMetrics().density;
        mTabPadding = (int) (10 * density);
        mTabHeight = getTabHeight();

        mTabStrip = new FavoriteBarStrip(context);
        mTabStrip.setOrientation(LinearLayout.VERTICAL);
        // The strip is the ScrollView's single child and holds every row.
        addView(mTabStrip, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mColor = ThemeUtil.getFavoritebarColor(getContext(), Settings.Themecolor.getTheme(getContext()));
        setBackgroundColor(mColor);
    }

    public void setFavoriteBarLayoutAdapter(FavoriteBarLayout.FavoriteBarLayoutAdapter adapter) {
        mFavoriteBarLayoutAdapter = adapter;
        mTabStrip.setFavoriteBarLayoutAdapter(adapter);
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the rows from the adapter and reads height and colors from the settings again.
     */
    public void notifyDataSetChanged() {
        mTabHeight = getTabHeight();
        mColor = ThemeUtil.getFavoritebarColor(getContext(), Settings.Themecolor.getTheme(getContext()));
        populateTabStrip();
    }

    /**
     * The setting is a percentage of the 40 dp base height, as in FavoriteBarLayout.
     */
    private int getTabHeight() {
        // Example: a setting of 150 at density 2 gives 40 × 2 × 1.5 = 120 px; the int cast
        // truncates any fraction.
        return (int) (40 * getResources().getDisplayMetrics().density * (Settings.Ui.getFavoriteBarHeight(getContext()) / 100f));
    }

    private TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        textView.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        textView.setAllCaps(true);
        textView.setSingleLine(true);

        TypedValue backgroundValue = new TypedValue();
        // Passing true resolves attribute references, so resourceId names the actual background
        // drawable of the theme.
        getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, backgroundValue, true);
        textView.setBackgroundResource(backgroundValue.resourceId);
        textView.setPadding(mTabPadding, 0, mTabPadding, 0);
        // Full width makes the whole row clickable, and the strip draws its colour bar along the
        // row's start edge.
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return textView;
    }

    private void populateTabStrip() {
        if (mFavoriteBarLayoutAdapter == null) {
            return;
        }
        final View.OnClickListener tabClickListener = new TabClickListener();
        final View.OnLongClickListener tabLongClickListener = new TabLongClickListener();
        int adapterCount = mFavoriteBarLayoutAdapter.getCount();

        // Example: 5 existing rows and 3 items give 2, removed from index 3 onward.
        int viewsToDelete = mTabStrip.getChildCount() - adapterCount;
        if (viewsToDelete > 0) {
            mTabStrip.removeViews(adapterCount, viewsToDelete);
        }

        for (int i = 0; i < adapterCount; i++) {
            TextView tabView;
            if (i < mTabStrip.getChildCount()) {
                // Existing rows are reused in order; the cast relies on every child of the strip
                // having been created by createDefaultTabView.
                tabView = (TextView) mTabStrip.getChildAt(i);
            } else {
                tabView = createDefaultTabView(getContext());
                mTabStrip.addView(tabView);
            }
            // Set on every pass, so a changed height setting also reaches reused rows.
            tabView.setHeight(mTabHeight);
            tabView.setText(mFavoriteBarLayoutAdapter.getTitle(i));
            tabView.setOnClickListener(tabClickListener);
            tabView.setOnLongClickListener(tabLongClickListener);
        }

        // Applied after the rows exist, because the strip only colours its current children, each
        // by its activation state.
        mTabStrip.setTextColors(ThemeUtil.getFavoritebarTextColors(getContext(), Settings.Themecolor.getTheme(getContext())));
        // Forces the strip to redraw its colour bars for changed items or activation.
        mTabStrip.invalidate();
        setBackgroundColor(mColor);
    }

    private class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The child index equals the adapter position, since rows and items are kept one to
            // one; -1 means the view is no longer in the strip.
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
                // Returning true consumes the long press, so no click is delivered after it.
                return true;
            }
            return false;
        }
    }
}
