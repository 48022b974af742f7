/*
 * Feeds a ViewPager with three preference pages (basics, colors, advanced), each an instance of
 * the preference fragment class that fits the widget type. In right-to-left layouts getItem,
 * getPageTitle and getCurrentPreferenceFragment all mirror the pager position the same way, so
 * titles, fragments and stored entries stay aligned. mCurrentPreferenceFragments keeps the most
 * recent fragment built for each logical page. setWidgetType together with getItemPosition
 * returning POSITION_NONE makes the pager rebuild every page with the new type.
 */
package com.welmerel.bizcal.appwidgets.configuration;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.view.View;

import com.welmerel.bizcal.appwidgets.WidgetType;
import com.welmerel.bizcal.appwidgets.configuration.settings.WidgetPreferenceFragment;
import com.welmerel.bizcal.appwidgets.configuration.settings.WidgetPreferenceFragmentGridDayPro;
import com.welmerel.bizcal.appwidgets.configuration.settings.WidgetPreferenceFragmentGridMonth;
import com.welmerel.bizcal.appwidgets.configuration.settings.WidgetPreferenceFragmentGridWeek;
import com.welmerel.bizcal.appwidgets.configuration.settings.WidgetPreferenceFragmentIcon;
import com.welmerel.bizcal.appwidgets.configuration.settings.WidgetPreferenceFragmentListAgenda;
import com.welmerel.bizcal.appwidgets.configuration.settings.WidgetPreferenceFragmentListDay;
import com.welmerel.bizcal.appwidgets.configuration.settings.WidgetPreferenceFragmentListTask;
import com.dftsoft.fopz.app.R;

public class WidgetPreferencePagerAdapter extends FragmentStatePagerAdapter {

    private Context mContext;
    private int[] mPageTitles = { R.string.widget_config_basics, R.string.widget_config_colors, R.string.widget_config_advanced };
    /**
     * Indexed by logical (unmirrored) position; an entry stays null until getItem creates that
     * page.
     */
    private WidgetPreferenceFragment[] mCurrentPreferenceFragments = new WidgetPreferenceFragment[mPageTitles.length];
    private WidgetType mWidgetType;
    private boolean mRightToLeftLayout;

    public WidgetPreferencePagerAdapter(FragmentManager fm, Context context, WidgetType widgetType) {
        super(fm);
        this.mContext = context;
        this.mWidgetType = widgetType;
        // The layout direction is read once here; it is not re-checked later.
        mRightToLeftLayout = context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    @Override
    public Fragment getItem(int position) {
        // if we have a RTL Context, we need to invert the position
        if(mRightToLeftLayout) {
            // With three pages, pager position 0 maps to 2 and 2 maps to 0, so the advanced page
            // comes first in RTL.
            position = getCount() - position - 1;
        }

        // Every page of a widget type uses the same fragment class; only the position argument set
        // below tells the pages apart.
        switch (mWidgetType) {
            case MONTH:
                mCurrentPreferenceFragments[position] = new WidgetPreferenceFragmentGridMonth();
                break;
            case WEEK:
                mCurrentPreferenceFragments[position] = new WidgetPreferenceFragmentGridWeek();
                break;
            case DAY:
                mCurrentPreferenceFragments[position] = new WidgetPreferenceFragmentListDay();
                break;
            case AGENDA:
                mCurrentPreferenceFragments[position] = new WidgetPreferenceFragmentListAgenda();
                break;
            case TASK:
                mCurrentPreferenceFragments[position] = new WidgetPreferenceFragmentListTask();
                break;
            case ICON:
                mCurrentPreferenceFragments[position] = new WidgetPreferenceFragmentIcon();
                break;
            case DAYPRO:
                mCurrentPreferenceFragments[position] = new WidgetPreferenceFragmentGridDayPro();
                break;
            default:
                throw new IllegalArgumentException("Illegal WidgetType");
        }

        if(mCurrentPreferenceFragments[position] != null) {
            // add ViewPager position to the Fragment's arguments
            Bundle fragmentBundle = new Bundle();
            // Stores the logical position, so the fragment sees the same page index in either
            // layout direction.
            fragmentBundle.putInt("preference.fragment.viewpager.position", position);
            mCurrentPreferenceFragments[position].setArguments(fragmentBundle);
        }

        return mCurrentPreferenceFragments[position];
    }

    @Override
    public int getCount() {
        return mPageTitles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if(mRightToLeftLayout) {
            position = getCount() - position - 1;
        }
        return mContext.getString(mPageTitles[position]);
    }

    public void setWidgetType(WidgetType widgetType) {
        mWidgetType = widgetType;
        // Because getItemPosition always answers POSITION_NONE, this drops all current pages and
        // asks getItem again for the new type.
        notifyDataSetChanged();
    }

    /**
     * Returns null for a page that getItem has not created yet.
     */
    public WidgetPreferenceFragment getCurrentPreferenceFragment(int position) {
        if(mRightToLeftLayout) {
            position = getCount() - position - 1;
        }
        return mCurrentPreferenceFragments[position];
    }

    @Override
    public int getItemPosition(Object item) {
        // always recreate the pages so a changed widget type is shown
        return POSITION_NONE;
    }
}
