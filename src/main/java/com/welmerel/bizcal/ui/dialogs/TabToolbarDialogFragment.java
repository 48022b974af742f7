/*
 * Builds a tabbed dialog on top of BaseDialogFragment. onCreateView hides the toolbar, fills a
 * ViewPager with one page per tab from the subclass's drawable ids or titles, and binds a
 * SlidingTabLayout to that pager. Subclasses supply tab icons, titles and page views through the
 * three abstract methods. When icons are given, a custom tab adapter draws each tab as an icon
 * view. In right-to-left layouts the tab strip is forced left-to-right and every position passed
 * to the adapters or to setPage is mirrored, so subclass tab 0 sits at the far right.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.TooltipCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.view.IconImageView;
import com.welmerel.bizcal.view.SlidingTabLayout;
import com.dftsoft.fopz.app.R;

public abstract class TabToolbarDialogFragment extends BaseDialogFragment {

    private ViewPager mViewPager;
    private TapAdapterWrapper mTapAdapterWrapper;
    public SlidingTabLayout mSlidingTabLayout;

    /**
     * Read once in onCreateView from the configuration; both adapters and setPage use it to mirror
     * positions.
     */
    private boolean mRightToLeftLayout;

    /**
     * True only for EmoticonsDialogFragment with a non-zero theme color setting; it makes
     * TapAdapterWrapper tint each tab icon with the action bar content color.
     */
    private boolean mThemeTabDrawables = false;

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view != null) {

            // Configuration.getLayoutDirection is an API 17 call, which the NewApi suppression on
            // this method covers.
            mRightToLeftLayout = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

            // The toolbar inherited from BaseDialogFragment is hidden for every tabbed dialog,
            // which is why getTitle returns null.
            mToolbar.setVisibility(View.GONE);

            //setup viewpager
            TabsPagerAdapter adapter = null;
            // With icons, the pager counts pages from the icon array and has no titles, and the
            // titles only become content descriptions on the icon tabs. Without icons, the pager
            // counts pages from the titles and returns them from getPageTitle.
            int[] imageResIds = getTabDrawableResIds();
            if (imageResIds != null) {
                adapter = new TabsPagerAdapter(imageResIds);
                mTapAdapterWrapper = new TapAdapterWrapper(imageResIds);
                if (getTabTitles() != null) {
                    mTapAdapterWrapper.setContentDescriptions(getTabTitles());
                }
            } else {
                adapter = new TabsPagerAdapter(getTabTitles());
            }
            mViewPager = (ViewPager) view.findViewById(R.id.dialog_viewpager);
            mViewPager.setAdapter(adapter);

            //setup tablayout
            mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.dialog_tablayout);
            mSlidingTabLayout.drawFullLine(false);
            TypedValue activeIndicator = new TypedValue();
            // getColor is given the resolved resourceId, so active_indicator must reference a
            // color resource; a literal color value leaves resourceId at 0, and getColor then
            // throws Resources.NotFoundException.
            mActivity.getTheme().resolveAttribute(R.attr.active_indicator, activeIndicator, true);
            mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(activeIndicator.resourceId));
            mSlidingTabLayout.setDividerColors(Color.TRANSPARENT);
            // Forcing LTR on the strip, together with mirrored positions, reverses the tab order
            // on screen. For example, with 3 tabs the leftmost strip position 0 shows subclass tab
            // 2.
            if (mRightToLeftLayout) {
                mSlidingTabLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
            mSlidingTabLayout.setViewPager(mViewPager);

            if (this instanceof EmoticonsDialogFragment && Settings.Themecolor.getTheme(mActivity) != 0) {
                mThemeTabDrawables = true;
            }

            // Only icon-based dialogs get the custom tab adapter, and mThemeTabDrawables is
            // already set when it is attached here.
            if (mTapAdapterWrapper != null) {
                mSlidingTabLayout.setCustomTabAdapter(mTapAdapterWrapper);
            }
        }

        return view;
    }

    @Override
    public String getTitle(Resources resources) {
        return null;
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_tabtoolbar, container, false);
    }

    /**
     * One drawable id per tab, or null to use text tabs. When non-null, its length sets the tab
     * count and takes precedence over the titles.
     */
    @Nullable
    protected abstract int[] getTabDrawableResIds();

    /**
     * Tab labels. With icons they become content descriptions and tooltips only if both arrays
     * have the same length.
     */
    @Nullable
    protected abstract String[] getTabTitles();

    /**
     * Receives the subclass tab index (already un-mirrored for RTL) and must add the returned view
     * to container. destroyItem removes the returned object as a View, and isViewFromObject
     * compares it by identity.
     */
    protected abstract View getTabContentView(LayoutInflater inflater, ViewGroup container, int tab);


    /**
     * Sets how many tabs in addition to the selected should be loaded.
     */
    public void setOffscreenPageLimit(int numberOfTabsOnSides) {
        // Ignored before onCreateView has created the pager.
        if (mViewPager != null) {
            mViewPager.setOffscreenPageLimit(numberOfTabsOnSides);
        }
    }

    /**
     * Scrolls to a certain page with the {@code tabNumber} while taking Right-to-Left layout (RTL) into consideration.
     */
    public void setPage(int tabNumber) {
        if (mViewPager != null) {
            if (mRightToLeftLayout) {
                // Example: count 4 and tabNumber 1 give pager item 2, which instantiateItem
                // mirrors back to subclass tab 1.
                tabNumber = mViewPager.getAdapter().getCount() - tabNumber - 1;
            }
            mViewPager.setCurrentItem(tabNumber);
        }
    }

    public void showTabs(boolean show) {
        if (mSlidingTabLayout != null) {
            // GONE removes the strip from layout; the pager itself stays visible.
            mSlidingTabLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Exactly one of the two arrays is set, depending on the constructor used. Positions are
     * mirrored in RTL before reaching getTabContentView or the titles.
     */
    private class TabsPagerAdapter extends PagerAdapter {

        private int[] mDrawableResIds;
        private String[] mTitles;

        TabsPagerAdapter(int[] drawableResIds) {
            mDrawableResIds = drawableResIds;
        }

        TabsPagerAdapter(String[] titles) {
            mTitles = titles;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (mRightToLeftLayout) {
                position = getCount() - position - 1;
            }
            return TabToolbarDialogFragment.this.getTabContentView((LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE), container, position);
        }

        @Override
        public int getCount() {
            // Icons win if both arrays are set. With neither set the pager has no pages.
            if (mDrawableResIds != null) {
                return mDrawableResIds.length;
            } else if (mTitles != null) {
                return mTitles.length;
            }
            return 0;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            if (mRightToLeftLayout) {
                position = getCount() - position - 1;
            }
            // Returns null when built from icons.
            return mTitles != null ? mTitles[position] : null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            // Relies on instantiateItem having returned the page View itself.
            container.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object == view;
        }
    }

    /**
     * Supplies SlidingTabLayout with one icon view per tab. The action bar height and touch
     * background are read once from the activity theme.
     */
    private class TapAdapterWrapper implements SlidingTabLayout.TabAdapter {

        private int[] mDrawableResIds;
        private int mActionbarHeight;
        private int mBackgroundTouch;
        private String[] mContentDescriptions;

        TapAdapterWrapper(int[] drawableResIds) {
            mDrawableResIds = drawableResIds;
            TypedArray styledAttributes = mActivity.getTheme().obtainStyledAttributes(new int[] {R.attr.actionBarSize});
            // A missing actionBarSize attribute gives a tab height of 0.
            mActionbarHeight = (int) styledAttributes.getDimension(0, 0);
            // A TypedArray must be recycled after use.
            styledAttributes.recycle();

            TypedValue typedValue = new TypedValue();
            mActivity.getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
            // Stores the resource id of the theme's selectable-item background, used as touch
            // feedback on each tab.
            mBackgroundTouch = typedValue.resourceId;
        }

        public void setContentDescriptions(String[] contentDescriptions) {
            mContentDescriptions = contentDescriptions;
        }

        @Override
        public int getCount() {
            return mDrawableResIds != null ? mDrawableResIds.length : 0;
        }

        @Override
        public View getView(int position) {
            // The same mirroring as the pager adapter, so icon i lines up with page i.
            if (mRightToLeftLayout) {
                position = getCount() - position - 1;
            }

            IconImageView imageView = new IconImageView(mActivity);
            // Weight 1 with WRAP_CONTENT width spreads the spare strip width evenly across the
            // tabs.
            imageView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    mActionbarHeight,
                    1));
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setBackgroundResource(mBackgroundTouch);
            imageView.setImageResource(mDrawableResIds[position]);
            // Example: 3 icons and 2 titles give no content description or tooltip on any tab.
            if (mContentDescriptions != null && mContentDescriptions.length == mDrawableResIds.length) {
                imageView.setContentDescription(mContentDescriptions[position]);
                TooltipCompat.setTooltipText(imageView, imageView.getContentDescription());
            }
            if (mThemeTabDrawables) {
                imageView.setIconColor(ThemeUtil.getActionbarContentColor(mActivity, Settings.Themecolor.getTheme(mActivity)));
            }
            return imageView;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // Icon tabs have no text title.
            return null;
        }
    }
}
