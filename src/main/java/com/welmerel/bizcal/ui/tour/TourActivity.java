/*
 * Decides which tour, if any, to show and displays it as pages in a swipeable pager.
 * getTourForVersion returns the starter tour for version 0, or the 2340 changelog when the given
 * version is older. getLaunchIntent turns the chosen tour into JSON, and onCreate restores it
 * before the base class sets up the pager through getPagerAdapter. A static pro flag set in
 * getTourForVersion, together with whether the tour follows onboarding, decides how the next
 * button is colored and whether finishing opens the pro screen.
 */
package com.welmerel.bizcal.ui.tour;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.welmerel.bizcal.BizCalApplication;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.GoProActivity;
import com.welmerel.bizcal.ui.onboarding.BaseOnboardingTourActivity;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.IconImageButton;
import com.dftsoft.fopz.app.R;
import com.google.gson.Gson;

public class TourActivity extends BaseOnboardingTourActivity implements ViewPager.OnPageChangeListener{

    private Tour mTour;
    private boolean mRightToLeftLayout;
    private boolean mComingFromOnboarding;
    /**
     * Static, so the value computed in getTourForVersion is still there for the activity instance
     * launched afterwards; it stays false if getTourForVersion was never called in this process.
     */
    private static boolean sProFeaturesActivated;

    public static Tour getTourForVersion(int version, Activity context) {
        // Counts as activated when the feature check passes or when the store hides not activated
        // pro features. In either case the changelog leaves out the pro page and finishing does
        // not open the pro screen.
        sProFeaturesActivated = ProUtil.isFeatureEnabled(context, context, 7) || StoreUtil.hideNotActivatedProFeatures();

        // A version of 0 gets the starter tour instead of a changelog.
        if (version == 0)
            return Util.getStarterTour(context, sProFeaturesActivated);

        Tour tour;
        int tourVersion;

        try {
            // The changelog class is loaded by name, and any failure while creating or
            // initializing it is rethrown as a RuntimeException.
            tour = (Tour) Class.forName("com.welmerel.bizcal.ui.tour.ChangelogV2340Tour").newInstance();
            tour.initTour(sProFeaturesActivated, context);
            tourVersion = tour.getTourVersion();
        }
        catch (Exception e) {
            throw new RuntimeException("Changelog for 2340 missing");
        }

        // For example, 2300 returns the 2340 tour, while 2340 or higher returns null, meaning
        // there is no tour to show.
        if (version < tourVersion)
            return tour;

        return null;
    }

    public static Intent getLaunchIntent(Context context, Tour tour, boolean comingFromOnboarding) {
        Intent intent = new Intent(context, TourActivity.class);
        // The tour travels through the intent as JSON, so whatever the pages need must survive a
        // Gson round trip.
        intent.putExtra("tour_to_show", new Gson().toJson(tour));
        intent.putExtra("tour_coming_from_onboarding", comingFromOnboarding);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final String json = getIntent().getStringExtra("tour_to_show");
        // Gson builds a plain Tour here rather than the subclass that was serialized; only the
        // serialized fields carry over.
        mTour = new Gson().fromJson(json, Tour.class);

        mComingFromOnboarding = getIntent().getBooleanExtra("tour_coming_from_onboarding", false);

        mRightToLeftLayout = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // Raises the stored version to 2340 when it is lower and never lowers it, so opening this
        // screen marks the changelog as seen.
        if (2340 > SettingsHelper.Setup.getVersion(this)) {
            SettingsHelper.Setup.setVersion(this, 2340);
        }

        super.onCreate(savedInstanceState);

        ButterKnife.bind(this);

        mPositiveButton.setVisibility(View.VISIBLE);
        mNegativeButton.setVisibility(View.VISIBLE);

        getWindow().setBackgroundDrawableResource(R.color.body_bg);

        // Hides the tab indicator when the tour has exactly one page.
        if (mTour != null && mTour.getTourPages() != null && mTour.getTourPages().length == 1)
            mSlidingTabLayout.setVisibility(View.GONE);

        if (mRightToLeftLayout) {
            IconImageButton nBtn = ((IconImageButton) findViewById(R.id.tour_next_button));
            // Auto-mirroring flips the next arrow to match the right-to-left direction.
            nBtn.getDrawable().setAutoMirrored(true);
        }
    }


    @Override
    protected FragmentPagerAdapter getPagerAdapter() {
        return new TourPagerAdapter(getSupportFragmentManager(), mTour, mRightToLeftLayout);
    }

    @Override
    protected int getStartItem() {
        // Right-to-left starts at the last adapter position; with 3 pages, the pager opens at item
        // 2.
        return mRightToLeftLayout ? mAdapter.getCount() - 1 : 0;
    }

    @OnClick
    public void onFinishClick(View v){
        BizCalApplication.sendEvent(this, getClass().getSimpleName(), "Button x Finish", null, 1L);
        finish();
    }

    @OnClick
    public void onNextClick(View v) {
        // In right-to-left mode, next moves to a lower position and the end is position 0;
        // otherwise next moves up and the end is count minus 1.
        if (mRightToLeftLayout) {
            if (mViewPager.getCurrentItem() > 0)
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
            else {
                // On the end page the activity closes. The pro screen is opened as well only when
                // pro features are not activated and the tour did not come from onboarding.
                finish();
                if (sProFeaturesActivated || mComingFromOnboarding) {
                    BizCalApplication.sendEvent(this, getClass().getSimpleName(), "Button > Finish", null, 1L);
                }
                else {
                    BizCalApplication.sendEvent(this, getClass().getSimpleName(), "Button > GoProActivity", null, 1L);
                    Intent i = new Intent(this, GoProActivity.class);
                    startActivity(i);
                }
            }
        }
        else {
            if(mViewPager.getCurrentItem() < mAdapter.getCount() - 1) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
            }
            else {
                finish();
                if (sProFeaturesActivated || mComingFromOnboarding) {
                    BizCalApplication.sendEvent(this, getClass().getSimpleName(), "Button > Finish", null, 1L);
                }
                else {
                    BizCalApplication.sendEvent(this, getClass().getSimpleName(), "Button > GoProActivity", null, 1L);
                    Intent i = new Intent(this, GoProActivity.class);
                    startActivity(i);
                }
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The close button gets the dark icon color when the page uses the bottom flag or has any
        // overlay set, where -1 means no overlay.
        TourPage tourPage = ((TourPagerAdapter)mAdapter).getTour().getTourPages()[position];
        if (tourPage.bottom || tourPage.textOverlay != -1 || tourPage.extendedTextOverlay != -1
                || tourPage.imageOverlay != -1)
            mNegativeButton.setIconColor(getResources().getColor(R.color.dark_icon_color));
        else
            mNegativeButton.setIconColor(getResources().getColor(R.color.icon_color));

        // isLastItem is true while more pages follow this one. For example, left-to-right with 3
        // pages gives true at positions 0 and 1 and false at 2.
        boolean isLastItem = mRightToLeftLayout ? position > 0 : position < mAdapter.getCount() - 1;
        // The next button turns the pro color only on the end page, and only when tapping it will
        // open the pro screen.
        if (isLastItem || sProFeaturesActivated || mComingFromOnboarding)
            mPositiveButton.setIconColor(getResources().getColor(R.color.icon_color));
        else
            mPositiveButton.setIconColor(getResources().getColor(R.color.color_pro));
    }
}
