/*
 * Configures the day list widget's settings pages on top of the shared list preference fragment.
 * onCreate passes a day-specific XML array to the base class. For pages 0 and 2 it binds
 * preferences to mWidgetProperties, fills the date format choices with samples built from the
 * current date, and removes pro-only or voice input entries when they can't be used.
 * onPreferenceChange stores two day-only keys and refreshes the preview, passing every other key
 * to the base class. onCreateView adds four color pickers in row 2 on page 1 and hides rows 3 and
 * 4.
 */
package com.welmerel.bizcal.appwidgets.configuration.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welmerel.bizcal.languageparsing.LanguageParser;
import com.welmerel.bizcal.preference.CheckBoxPreference;
import com.welmerel.bizcal.preference.IntListPreference;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.dftsoft.fopz.app.R;

import java.util.Calendar;
import java.util.Locale;

public class WidgetPreferenceFragmentListDay extends WidgetPreferenceFragmentList {

    @Override
    @SuppressLint("MissingSuperCall")
    public void onCreate(Bundle icicle){
        // The array is built inline on each call, so unlike the agenda fragment there is no field
        // a subclass could replace first.
        super.onCreate(icicle, new int[]{R.xml.preferences_appwidget_day_basics, 0, R.xml.preferences_appwidget_day_advanced});

        switch(mCurrentPageNumber) {
            case 0:
                // Calendars/Tasks
                mCheckBoxPreferenceBirthdayBadge = (CheckBoxPreference) addPreference("appwidget_colorbox_birthday_badge", mWidgetProperties.isColorBoxBirthdayBadge());

                // the birthday badge is only available for colorbox layouts 1, 2 and 5
                if (mPreferenceColorBoxLayout != null && mCheckBoxPreferenceBirthdayBadge != null) {
                    // For example, a layout value of 4 disables the badge checkbox while 1 enables
                    // it; a null reference on either side skips the toggle.
                    if (mPreferenceColorBoxLayout.getValue() == 1 || mPreferenceColorBoxLayout.getValue() == 2 || mPreferenceColorBoxLayout.getValue() == 5) {
                        mCheckBoxPreferenceBirthdayBadge.setEnabled(true);
                    } else {
                        mCheckBoxPreferenceBirthdayBadge.setEnabled(false);
                    }
                }

                // Its integer value comes from getDayWidgetShows and is written back in
                // onPreferenceChange.
                addPreference("appwidget_day_widget_shows", mWidgetProperties.getDayWidgetShows());
                break;
            case 2:
                // List Settings
                addPreference("appwidget_list_show_end_time", mWidgetProperties.isListShowEndTime());

                // The cast assumes this key maps to an IntListPreference; its display entries are
                // rewritten below with samples of today's date.
                IntListPreference prefDateFormat = (IntListPreference) addPreference("appwidget_list_dateformat", mWidgetProperties.getDateFormat());

                // Entries 1 and 2 are format strings. Entry 1 receives today's month and day from
                // DateTimeUtil.formatMonthDay, and entry 2 today's short weekday name in the
                // default locale, such as Mon in English. The array therefore needs at least three
                // items.
                String[] entries = mActivity.getResources().getStringArray(R.array.appwidget_list_dateformat_entries);
                Calendar cal = Calendar.getInstance();
                entries[1] = String.format(entries[1], DateTimeUtil.formatMonthDay(mActivity, cal.getTimeInMillis(), cal.getTimeZone(), cal.get(Calendar.YEAR), false, true));
                entries[2] = String.format(entries[2], cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
                prefDateFormat.setEntries(entries);

                // With pro features shown the subtask preference is bound; otherwise the font size
                // category and the subtask entry are removed.
                if (!StoreUtil.hideNotActivatedProFeatures()) {
                    addPreference("appwidget_list_show_subtasks", mWidgetProperties.isShowSubTask());
                } else {
                    removePreference("appwidget_daylist_pref_category_fonsizes");
                    removePreferenceInCategory("appwidget_daylist_pref_category_tasks", "appwidget_list_show_subtasks");
                }
                addPreference("appwidget_list_show_multiday_items", mWidgetProperties.isShowMultiDayItemsOnce());
                addPreference("appwidget_task_show_overdue", mWidgetProperties.isShowOverdueTasks());
                addPreference("appwidget_button_new_task", mWidgetProperties.isShowTaskButton());

                // Voice input button
                if (!LanguageParser.isSupportedVoiceInputLanguage() || !LanguageParser.isVoiceInputAvailable(mActivity)) {
                    // The voice input entry is removed when the language is unsupported or voice
                    // input is unavailable, and bound only when both checks pass.
                    removePreferenceInCategory("appwidget_agenda_task_pref_category_buttons", "appwidget_button_new_event_task_voiceinput");
                } else {
                    addPreference("appwidget_button_new_event_task_voiceinput", mWidgetProperties.isShowVoiceInputButton());
                }
                break;
        }

    }

    /**
     * Handles the two day-only keys by writing the cast value into mWidgetProperties, refreshing
     * the preview and returning true to accept the change; any other key goes to the base handler.
     * The casts assume an Integer for the day widget key and a Boolean for the multiday key.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        if(preference.getKey().equals("appwidget_day_widget_shows")){
            mWidgetProperties.setDayWidgetShows((Integer)newValue);
            updateWidgetPreview(preference, newValue, true);
            return true;
        }

        if(preference.getKey().equals("appwidget_list_show_multiday_items")){
            mWidgetProperties.setShowMultiDayItemsOnce((Boolean) newValue);
            updateWidgetPreview(preference, newValue, true);
            return true;
        }

        return super.onPreferenceChange(preference, newValue);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        //only for APPEARANCE (Page 2) -> 'colors'
        if (rootView != null && mCurrentPageNumber == 1 && !StoreUtil.hideNotActivatedProFeatures()) {

            // ROW 2
            mLayoutRow2 = (LinearLayout) rootView.findViewById(R.id.appwidget_appearance_row2);
            // Half opacity marks the colors as inactive while widget theming is off.
            mLayoutRow2.setAlpha(mIsWidgetThemingEnabled ? 1.0f : 0.5f);

            ViewGroup linesEntry = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow2, false);

            ViewGroup daysaheadEntry = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow2, false);
            ViewGroup buttonsEntry = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow2, false);
            ViewGroup backgroundEntry = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow2, false);

            // Row 2 carries all four colors of this widget: line, days ahead, buttons and list
            // background.
            setupColorChoosePreference(mLayoutRow2, linesEntry, R.string.widget_theme_color_line, mWidgetProperties.getColorDivider(), "appwidget_color_divider");
            setupColorChoosePreference(mLayoutRow2, daysaheadEntry, R.string.widget_theme_color_days_ahead, mWidgetProperties.getColorTextDaysAhead(), "appwidget_color_text_days_ahead");
            setupColorChoosePreference(mLayoutRow2, buttonsEntry, R.string.widget_theme_color_buttons, mWidgetProperties.getColorButtons(), "appwidget_color_buttons");
            setupColorChoosePreference(mLayoutRow2, backgroundEntry, R.string.widget_theme_color_list, mWidgetProperties.getColorListBackground(), "appwidget_color_list_background");

            // ROW 3
            mLayoutRow3 = (LinearLayout) rootView.findViewById(R.id.appwidget_appearance_row3);
            // Rows 3 and 4 are hidden, so only row 2 of colors is shown.
            mLayoutRow3.setVisibility(View.GONE);

            // ROW 4
            mLayoutRow4 = (LinearLayout) rootView.findViewById(R.id.appwidget_appearance_row4);
            mLayoutRow4.setVisibility(View.GONE);
        }
        // Returned unchanged on pages other than 1, when pro features are hidden, or when null.
        return rootView;
    }

}
