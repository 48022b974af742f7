/*
 * Builds the settings pages for a month-grid widget on WidgetPreferenceFragmentGrid. onCreate
 * registers one XML resource per page and binds the keys of the current page to values from
 * mWidgetProperties. onCreateView adds color items to the appearance page, and onPreferenceChange
 * writes each edit back and refreshes the preview. The font-size preferences and all of this
 * class's appearance additions exist only while StoreUtil.hideNotActivatedProFeatures() returns
 * false.
 */
package com.welmerel.bizcal.appwidgets.configuration.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welmerel.bizcal.util.StoreUtil;
import com.dftsoft.fopz.app.R;

public class WidgetPreferenceFragmentGridMonth extends WidgetPreferenceFragmentGrid {

    @SuppressLint("MissingSuperCall")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Page 1 is given 0 in place of an XML resource; its controls come from onCreateView.
        super.onCreate(savedInstanceState,
                new int[]{R.xml.preferences_appwidget_month_basics,
                        0,
                        R.xml.preferences_appwidget_month_advanced});

        switch(mCurrentPageNumber) {
            case 0:
                addPreference("appwidget_month_grid_layout", mWidgetProperties.getMonthGridLayout());
                addPreference("appwidget_month_show_emoticon", mWidgetProperties.isMonthShowEmoticon());
                addPreference("appwidget_month_start_view", mWidgetProperties.getMonthViewStarts());
                break;
            case 1:
                break;

            case 2:
                addPreference("appwidget_weekday_bar", mWidgetProperties.isShowWeekdayBar());
                addPreference("appwidget_show_weeknumbers", mWidgetProperties.isShowWeekNumbers());
                addPreference("appwidget_show_saturday", mWidgetProperties.isShowSaturday());
                addPreference("appwidget_show_sunday", mWidgetProperties.isShowSunday());
                // With pro features hidden, the two font-size preferences are not bound, and the
                // whole category with this key is removed from the page instead.
                if(!StoreUtil.hideNotActivatedProFeatures()) {
                    addPreference("appwidget_font_event_task", mWidgetProperties.getFontSizeEventTask());
                    addPreference("appwidget_font_day", mWidgetProperties.getFontSizeDay());
                } else {
                    removePreference("appwidget_month_pref_category_fonsizes");
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass inflates the page. Page 1 is then changed only when pro features are
        // shown; in every other case the view is returned as the superclass built it.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        if(v != null) {
            switch (mCurrentPageNumber) {
                case 1:
                    if(!StoreUtil.hideNotActivatedProFeatures()) {
                        setupDimBackgroundPref(v, R.id.appwidget_preference_dim_background);

                        // mLayoutRow2 is not assigned in this class. These items go into whatever
                        // row the inherited field holds after super.onCreateView.
                        ViewGroup daynumberColor = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow2, false);
                        ViewGroup row2two = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow2, false);

                        // The day-number color takes the first slot, and an invisible placeholder
                        // fills the second.
                        setupColorChoosePreference(mLayoutRow2, daynumberColor, R.string.widget_theme_color_text_daynumbers, mWidgetProperties.getColorTextDaynumbers(), "appwidget_color_text_daynumbers");
                        setupInvisibleColorChoosePreference(mLayoutRow2, row2two);

                        // Rows 3 and 4 are set to GONE, so they take no space on the page.
                        mLayoutRow3 = (LinearLayout) v.findViewById(R.id.appwidget_appearance_row3);
                        mLayoutRow3.setVisibility(View.GONE);

                        mLayoutRow4 = (LinearLayout) v.findViewById(R.id.appwidget_appearance_row4);
                        mLayoutRow4.setVisibility(View.GONE);
                    }
                    break;
            }
        }

        return v;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (preference.getKey()) {
            // Each weekend toggle stores its flag and refreshes the preview with true as the third
            // argument.
            case "appwidget_show_saturday":
                mWidgetProperties.setShowSaturday((Boolean) newValue);
                updateWidgetPreview(preference, newValue, true);
                return true;
            case "appwidget_show_sunday":
                mWidgetProperties.setShowSunday((Boolean) newValue);
                updateWidgetPreview(preference, newValue, true);
                return true;
            case "appwidget_date_show":
                mWidgetProperties.setDateShow((Boolean) newValue);
                if(mActivity.mPrefClickOnDateStarts != null) {
                    mActivity.mPrefClickOnDateStarts.setEnabled((Boolean) newValue);
                }
                updateWidgetPreview(preference, newValue, false);
                return true;
            case "appwidget_month_grid_layout":
                mWidgetProperties.setMonthGridLayout((Integer) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;
            case "appwidget_font_event_task":
                mWidgetProperties.setFontSizeEventTask((Integer) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;
            case "appwidget_font_day":
                mWidgetProperties.setFontSizeDay((Integer) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;
            case "appwidget_month_show_emoticon":
                mWidgetProperties.setMonthShowEmoticon((Boolean) newValue);
                updateWidgetPreview(preference, newValue, true);
                return true;
            // Choosing start view 1 while the prev/next list setting is 2 first lowers that
            // setting to 1. For example, start 1 with list 2 becomes start 1 with list 1, while
            // any other start value or list value leaves the list setting alone. The adjustment
            // runs before the start view is stored and the preview refreshed, so the preview
            // reflects both changes.
            case "appwidget_month_start_view":
                int value = (Integer) newValue;
                if(value == 1 && mWidgetProperties.getShowPrevNextList() == 2) {
                    mWidgetProperties.setShowPrevNextList(1);
                }
                mWidgetProperties.setMonthViewStarts(value);
                updateWidgetPreview(preference, newValue, true);
                return true;
        }
        // Unmatched keys, such as any the superclass binds, are passed to the superclass, and its
        // result is returned.
        return super.onPreferenceChange(preference, newValue);
    }

}
