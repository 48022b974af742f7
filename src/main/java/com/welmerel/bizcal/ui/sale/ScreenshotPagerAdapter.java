/*
 * Supplies a ViewPager with ScreenshotPageFragment pages, one per drawable. The drawables are
 * either the fixed sale screenshots (one-argument constructor) or the screen drawable of each
 * ProFeatureSet (two-argument constructor). getItem and getCount both check the resource id array
 * first and fall back to the feature sets, so the page count and page content always come from the
 * same source.
 */
package com.welmerel.bizcal.ui.sale;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.welmerel.bizcal.util.ProFeatureSet;
import com.dftsoft.fopz.app.R;

/**
 * Provides an adapter that takes ScreenshotPageFragments and displays them as
 * items in a viewpager
 */
public class ScreenshotPagerAdapter extends FragmentPagerAdapter {

    private static final int[] UPGRADE_IMAGES_IDS = {
            R.drawable.dialog_sale_screen_1,
            R.drawable.dialog_sale_screen_2,
            R.drawable.dialog_sale_screen_3
    };

    private int[] mDrawablesResourceIds;
    private ProFeatureSet[] mProFeatureSets;

    public ScreenshotPagerAdapter(FragmentManager fm) {
        super(fm);
        // The static array is assigned by reference, not copied.
        mDrawablesResourceIds = UPGRADE_IMAGES_IDS;
    }

    public ScreenshotPagerAdapter(FragmentManager fm, ProFeatureSet[] proFeatureSets) {
        super(fm);
        // Kept null so that getItem and getCount fall through to the feature sets.
        mDrawablesResourceIds = null;
        mProFeatureSets = proFeatureSets;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls getItem only for pages its FragmentManager does not already
        // hold, so each position normally creates its fragment once.
        ScreenshotPageFragment fragment = new ScreenshotPageFragment();
        Bundle bundle = new Bundle();
        if(mDrawablesResourceIds != null) {
            bundle.putInt("intent.key.drawable.resource.id", mDrawablesResourceIds[position]);
        } else if(mProFeatureSets != null) {
            bundle.putInt("intent.key.drawable.resource.id", mProFeatureSets[position].getScreenDrawableResourceId());
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getCount() {
        // With neither source set, the pager has zero pages.
        return mDrawablesResourceIds != null ? mDrawablesResourceIds.length :
                mProFeatureSets != null ?  mProFeatureSets.length : 0;
    }
}
