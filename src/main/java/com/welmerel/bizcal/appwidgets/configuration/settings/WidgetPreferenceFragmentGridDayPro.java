/*
 * Builds the settings pages for a day-list grid widget on top of WidgetPreferenceFragmentGrid.
 * onCreate gives the superclass three preference XML resources, one per page, then binds the page
 * chosen by mCurrentPageNumber to the current mWidgetProperties values through addPreference. Page
 * 1 has no XML of its own; onCreateView fills four rows with color pickers, each tied to a
 * property key. Every later edit arrives in onPreferenceChange, which writes the value into
 * mWidgetProperties, refreshes the preview and hands unknown keys to the superclass. The start and
 * end time pickers are kept in fields on page 0 so that either time change can be passed both of
 * them.
 */
package com.welmerel.bizcal.appwidgets.configuration.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welmerel.bizcal.preference.TimePreference;
import com.welmerel.bizcal.ui.settings.TimePreferences;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

public class WidgetPreferenceFragmentGridDayPro extends WidgetPreferenceFragmentGrid {

    /**
     * Assigned only when page 0 is created. Both time cases in onPreferenceChange hand these two
     * fields to TimePreferences.handleTimePreferenceChange, so the handler sees both pickers
     * whichever one changed.
     */
    private TimePreference mPrefStart, mPrefEnd;

    /**
     * The lint suppression is needed because this override does not call super.onCreate(Bundle).
     * It calls the superclass's two-argument overload instead, which also takes the per-page XML
     * list.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The array is indexed by page number: the basics XML for page 0, 0 for page 1, whose
        // controls onCreateView builds by hand, and the advanced XML for page 2.
        super.onCreate(savedInstanceState,
                new int[]{R.xml.preferences_appwidget_daypro_basics,
                        0,
                        R.xml.preferences_appwidget_daypro_advanced});

        // Only the current page's keys are bound. Each addPreference call pairs a key with its
        // stored property value, and these are the same keys that onPreferenceChange later writes
        // back.
        switch(mCurrentPageNumber) {
            case 0:
                addPreference("appwidget_list_layout", mWidgetProperties.getListLayout());
                // addPreference returns the bound Preference, which is cast to TimePreference
                // here. The cast assumes the basics XML declares these two keys with that type;
                // any other type throws ClassCastException.
                mPrefStart = (TimePreference) addPreference("appwidget_week_start_time", mWidgetProperties.getWeekStartTime());
                mPrefEnd = (TimePreference) addPreference("appwidget_week_end_time", mWidgetProperties.getWeekEndTime());
                addPreference("appwidget_week_all_day_lines", mWidgetProperties.getShowWeekAllDayLines());
                addPreference("appwidget_daypro_task_sort_order", mWidgetProperties.getDayProSortOrder());
                // When Util.removeWeatherReportSetting() is true, the weather switch is removed
                // from the page instead of bound. Its case in onPreferenceChange then cannot be
                // reached from this page.
                if(!Util.removeWeatherReportSetting()) {
                    addPreference("appwidget_daypro_show_weather", mWidgetProperties.isDayproShowWeather());
                } else {
                    removePreference("appwidget_daypro_show_weather");
                }
                addPreference("appwidget_daypro_show_tasks", mWidgetProperties.isDayproShowTasks());
                addPreference("appwidget_daypro_show_birthdays", mWidgetProperties.isDayproShowBirthdays());
                addPreference("appwidget_daypro_show_emoticon", mWidgetProperties.isDayproShowEmoticon());
                break;
            // Nothing is bound for page 1, because its XML entry is 0; all of its color controls
            // come from onCreateView.
            case 1:
                break;
            // The advanced page binds the list size, the per-item display toggles and the five
            // font sizes.
            case 2:
                addPreference("appwidget_daypro_list_size", mWidgetProperties.getDayProListSize());
                addPreference("appwidget_time_bar", mWidgetProperties.isShowTimeBar());
                addPreference("appwidget_task_show_overdue", mWidgetProperties.isShowOverdueTasks());
                addPreference("appwidget_list_show_reminder", mWidgetProperties.isListShowReminder());
                addPreference("appwidget_list_show_location", mWidgetProperties.isListShowLocation());
                addPreference("appwidget_list_show_location_btn", mWidgetProperties.isListShowLocationButton());
                addPreference("appwidget_list_show_phone_btn", mWidgetProperties.isListShowPhoneButton());
                addPreference("appwidget_list_show_email_btn", mWidgetProperties.isListShowEmailButton());
                addPreference("appwidget_list_show_postpone_btn", mWidgetProperties.isListShowPostponeButton());
                addPreference("appwidget_list_show_linked_contact", mWidgetProperties.isListShowLinkedContactButton());
                addPreference("appwidget_hide_task_checkbox", mWidgetProperties.isHideTaskCheckBox());
                addPreference("appwidget_font_title", mWidgetProperties.getFontSizeTitle());
                addPreference("appwidget_font_time", mWidgetProperties.getFontSizeTime());
                addPreference("appwidget_font_location", mWidgetProperties.getFontSizeLocation());
                addPreference("appwidget_font_daypro_list_title", mWidgetProperties.getFontSizeDayProTitle());
                addPreference("appwidget_font_daypro_list_time", mWidgetProperties.getFontSizeDayProTime());
                break;
        }
    }

    /**
     * The superclass inflates the page first. Only page 1 then adds color items to the four
     * inherited row layouts. Other pages get the superclass view back unchanged, and a null view
     * skips all extra work.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        if(v != null) {
            switch (mCurrentPageNumber) {
                case 1:
                    // Sets up the colorize-title control in the inflated view before the color
                    // rows below are filled.
                    setupColorizeTitle(v, R.id.appwidget_preference_colorize_title);

                    /* ROW 1 */
                    mLayoutRow1 = (LinearLayout) v.findViewById(R.id.appwidget_appearance_row1);
                    // A row is drawn at half opacity when mIsWidgetThemingEnabled is false and
                    // fully opaque otherwise. Only row 1 is also forced to VISIBLE here; rows 2 to
                    // 4 keep whatever visibility the layout gives them.
                    mLayoutRow1.setAlpha(mIsWidgetThemingEnabled ? 1f : 0.5f);
                    mLayoutRow1.setVisibility(View.VISIBLE);

                    // Each item is inflated with the row as its parent for layout params but with
                    // attachToRoot false. inflate therefore returns the item itself rather than
                    // the row, and setupColorChoosePreference is given both the row and the item.
                    ViewGroup backgroundColorPref = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow1, false);
                    ViewGroup dateColorPref = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow1, false);
                    ViewGroup dayColorPref = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow1, false);
                    ViewGroup todayColorPref = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow1, false);

                    // Each call ties one item to a label string, the current color from
                    // mWidgetProperties and the key that stores the chosen color. Rows 1 to 3 each
                    // get four such items, in the order of these calls.
                    setupColorChoosePreference(mLayoutRow1, backgroundColorPref, R.string.widget_theme_color_background, mWidgetProperties.getColorBackground(), "appwidget_color_background");
                    setupColorChoosePreference(mLayoutRow1, dateColorPref, R.string.widget_theme_color_current_date, mWidgetProperties.getColorTextDate(), "appwidget_color_text_date");
                    setupColorChoosePreference(mLayoutRow1, dayColorPref, R.string.widget_theme_color_day, mWidgetProperties.getColorBackgroundDayProDay(), "appwidget_color_bg_daypro_day");
                    setupColorChoosePreference(mLayoutRow1, todayColorPref, R.string.widget_theme_color_background_sidebar, mWidgetProperties.getColorBackgroundDayProSidebar(), "appwidget_color_bg_daypro_sidebar");


                    /* ROW 2 */
                    mLayoutRow2 = (LinearLayout) v.findViewById(R.id.appwidget_appearance_row2);
                    // Row 2 uses the same opacity rule as row 1, but its visibility is left as the
                    // layout sets it.
                    mLayoutRow2.setAlpha(mIsWidgetThemingEnabled ? 1f : 0.5f);

                    ViewGroup dividerColorPref = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow2, false);
                    ViewGroup buttonColorPref = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow2, false);
                    ViewGroup allDayBackgroundColorPref = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow2, false);
                    ViewGroup timelineColorPref = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow2, false);

                    setupColorChoosePreference(mLayoutRow2, dividerColorPref, R.string.widget_theme_color_lines, mWidgetProperties.getColorDivider(), "appwidget_color_divider");
                    setupColorChoosePreference(mLayoutRow2, buttonColorPref, R.string.widget_theme_color_buttons, mWidgetProperties.getColorButtons(), "appwidget_color_buttons");
                    setupColorChoosePreference(mLayoutRow2, allDayBackgroundColorPref, R.string.widget_theme_color_allday, mWidgetProperties.getColorWeekAllDay(), "appwidget_color_week_allday_area");
                    setupColorChoosePreference(mLayoutRow2, timelineColorPref, R.string.widget_theme_color_timeline, mWidgetProperties.getColorTimeline(), "appwidget_color_timeline");

                    /* ROW 3 */
                    mLayoutRow3 = (LinearLayout) v.findViewById(R.id.appwidget_appearance_row3);
                    // Row 3 follows the same opacity rule, with headline, text and timeline-area
                    // colors.
                    mLayoutRow3.setAlpha(mIsWidgetThemingEnabled ? 1f : 0.5f);

                    ViewGroup headlineColorPref = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow3, false);
                    ViewGroup textColorPref = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow3, false);
                    ViewGroup todayBackgroundColorPref = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow3, false);
                    ViewGroup todayTimelinesColorPref = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow3, false);

                    setupColorChoosePreference(mLayoutRow3, headlineColorPref, R.string.widget_theme_color_headlines, mWidgetProperties.getColorDayProHeadlines(), "appwidget_color_text_daypro_headlines");
                    setupColorChoosePreference(mLayoutRow3, textColorPref, R.string.pref_ui_fontsize_month_text, mWidgetProperties.getColorDayProText(), "appwidget_color_text_daypro_text");
                    setupColorChoosePreference(mLayoutRow3, todayBackgroundColorPref, R.string.widget_theme_color_bg_hours, mWidgetProperties.getColorWeekBGTimeline(), "appwidget_color_week_bg_timeline");
                    setupColorChoosePreference(mLayoutRow3, todayTimelinesColorPref, R.string.widget_theme_color_hours, mWidgetProperties.getColorWeekHours(), "appwidget_color_week_hours");

                    /* ROW 4 */
                    mLayoutRow4 = (LinearLayout) v.findViewById(R.id.appwidget_appearance_row4);
                    // Row 4 follows the same opacity rule as the rows above it.
                    mLayoutRow4.setAlpha(mIsWidgetThemingEnabled ? 1f : 0.5f);

                    ViewGroup footerColorPref = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow4, false);
                    ViewGroup headerButtonColorPref = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow4, false);
                    ViewGroup row4four = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow4, false);
                    ViewGroup row4five = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow4, false);

                    // Row 4 has only two real colors: the footer background and the previous/next
                    // buttons.
                    setupColorChoosePreference(mLayoutRow4, footerColorPref, R.string.widget_theme_color_footer, mWidgetProperties.getColorWeekBGFooter(), "appwidget_color_week_bg_footer");
                    setupColorChoosePreference(mLayoutRow4, headerButtonColorPref, R.string.widget_theme_color_prev_next, mWidgetProperties.getColorWeekButtonsPrevNext(), "appwidget_color_week_buttons_prevnext");
                    // The last two slots of row 4 get invisible placeholders, so the row still
                    // holds four items like rows 1 to 3.
                    setupInvisibleColorChoosePreference(mLayoutRow4, row4four);
                    setupInvisibleColorChoosePreference(mLayoutRow4, row4five);
                    break;
            }
        }

        // This is the superclass view; on page 1 it now also holds the color items.
        return v;
    }

    /**
     * Under Android's preference-change contract, returning true accepts the new value and false
     * rejects it. Every case below stores newValue in mWidgetProperties before refreshing the
     * preview. Each case casts newValue to Integer or Boolean to match its preference, so a value
     * of another type would throw ClassCastException.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (preference.getKey()) {
            case "appwidget_list_layout":
                mWidgetProperties.setListLayout((Integer) newValue);
                // updateWidgetPreview gets true as its third argument for list layout, the two
                // time bounds, all-day lines, overdue tasks, the task checkbox and sort order.
                // Every other key passes false.
                updateWidgetPreview(preference, newValue, true);
                return true;
            case "appwidget_week_start_time": {
                // The handler's result decides the outcome. On false, neither the stored time nor
                // the preview changes and the false is returned, so the picker keeps its old
                // value. For both time keys the preview receives null instead of the new value.
                boolean result = TimePreferences.handleTimePreferenceChange(preference, newValue, mPrefStart, mPrefEnd);
                if(result) {
                    mWidgetProperties.setWeekStartTime((Integer) newValue);
                    updateWidgetPreview(preference, null, true);
                }
                return result;
            }
            case "appwidget_week_end_time": {
                // This is the same handler call as for the start time, with the same two pickers,
                // so an end-time change is handled under identical rules.
                boolean result = TimePreferences.handleTimePreferenceChange(preference, newValue, mPrefStart, mPrefEnd);
                if(result) {
                    mWidgetProperties.setWeekEndTime((Integer) newValue);
                    updateWidgetPreview(preference, null, true);
                }
                return result;
            }
            case "appwidget_week_all_day_lines":
                mWidgetProperties.setShowWeekAllDayLines((Integer) newValue);
                updateWidgetPreview(preference, newValue, true);
                return true;
            case "appwidget_font_time":
                mWidgetProperties.setFontSizeTime((Integer) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;
            case "appwidget_task_show_overdue":
                mWidgetProperties.setShowOverdueTasks((Boolean) newValue);
                updateWidgetPreview(preference, newValue, true);
                return true;
            case "appwidget_font_title":
                mWidgetProperties.setFontSizeTitle((Integer) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;
            case "appwidget_font_location":
                mWidgetProperties.setFontSizeLocation((Integer) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;
            case "appwidget_hide_task_checkbox":
                mWidgetProperties.setHideTaskCheckBox((Boolean) newValue);
                updateWidgetPreview(preference, newValue, true);
                return true;
            case "appwidget_font_daypro_list_title":
                mWidgetProperties.setFontSizeDayProTitle((Integer) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;
            case "appwidget_font_daypro_list_time":
                mWidgetProperties.setFontSizeDayProTime((Integer) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;
            case "appwidget_daypro_task_sort_order":
                mWidgetProperties.setDayProSortOrder((Integer) newValue);
                updateWidgetPreview(preference, newValue, true);
                return true;
            case "appwidget_time_bar":
                mWidgetProperties.setShowTimeBar((Boolean) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;
            // Besides storing the flag, this enables or disables the activity's click-on-date
            // preference when the activity holds one. That option can then be edited only while
            // the date is shown. A null field is skipped.
            case "appwidget_date_show":
                mWidgetProperties.setDateShow((Boolean) newValue);
                if(mActivity.mPrefClickOnDateStarts != null) {
                    mActivity.mPrefClickOnDateStarts.setEnabled((Boolean) newValue);
                }
                updateWidgetPreview(preference, newValue, false);
                return true;
            // This case is only reached when the weather switch was bound, that is, when
            // Util.removeWeatherReportSetting() returned false on page 0.
            case "appwidget_daypro_show_weather":
                mWidgetProperties.setDayproShowWeather((Boolean) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;
            case "appwidget_daypro_show_tasks":
                mWidgetProperties.setDayproShowTasks((Boolean) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;
            // The list size and the display toggles below all refresh the preview with false as
            // the third argument.
            case "appwidget_daypro_list_size":
                mWidgetProperties.setDayProListSize((Integer) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;
            case "appwidget_daypro_show_birthdays":
                mWidgetProperties.setDayproShowBirthdays((Boolean) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;
            case "appwidget_list_show_reminder":
                mWidgetProperties.setListShowReminder((Boolean) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;
            case "appwidget_list_show_location":
                mWidgetProperties.setListShowLocation((Boolean) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;
            case "appwidget_list_show_location_btn":
                mWidgetProperties.setListShowLocationButton((Boolean) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;
            case "appwidget_list_show_phone_btn":
                mWidgetProperties.setListShowPhoneButton((Boolean) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;
            case "appwidget_list_show_email_btn":
                mWidgetProperties.setListShowEmailButton((Boolean) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;
            case "appwidget_list_show_postpone_btn":
                mWidgetProperties.setListShowPostponeButton((Boolean) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;
            case "appwidget_list_show_linked_contact":
                mWidgetProperties.setListShowLinkedContactButton((Boolean) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;
            case "appwidget_daypro_show_emoticon":
                mWidgetProperties.setDayproShowEmoticon((Boolean) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;
        }
        // Keys not matched above fall through to the superclass, and its accept or reject result
        // is returned unchanged.
        return super.onPreferenceChange(preference, newValue);
    }
}
