/*
 * Supplies one TourFragment per page of a Tour to a pager, mirroring positions for right-to-left
 * layouts so that position 0 shows the last page.
 */
package com.welmerel.bizcal.ui.tour;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

class TourPagerAdapter extends FragmentPagerAdapter {

    private Tour mTour;
    private boolean mRightToLeftLayout;

    TourPagerAdapter(FragmentManager fm, Tour tour, boolean rightToLeftLayout) {
        super(fm);
        mTour = tour;
        mRightToLeftLayout = rightToLeftLayout;
    }

    @Override
    public int getCount() {
        return mTour.getTourPages().length;
    }

    @Override
    public Fragment getItem(int position) {
        // With 4 pages, position 0 maps to page 3 and position 3 to page 0.
        if (mRightToLeftLayout) position = getCount() - position - 1;
        return TourFragment.newInstance(mTour.getTourPages()[position]);
    }

    @Override
    public long getItemId(int position) {
        long index = position;
        // Ids use the same mirrored index as getItem, so each id matches the page its fragment
        // shows.
        if (mRightToLeftLayout) index = getCount() - position - 1;
        return index;
    }

    public Tour getTour() {
        return mTour;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and rebuild every fragment after
        // notifyDataSetChanged.
        return POSITION_NONE;
    }
}
