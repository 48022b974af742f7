/*
 * Builds the settings pages for month, week and day-pro style app widgets and writes each choice
 * into the shared mWidgetProperties, refreshing the widget preview after most changes. The
 * inherited mCurrentPageNumber picks the page: onCreate binds standard preferences for pages 0 and
 * 2, while onCreateView builds page 1's theme, transparency and colour rows by hand. Changes come
 * back through onPreferenceChange for standard preferences and through onActivityResult for the
 * colour and theme chooser screens. setColorChooseViews copies every colour from the properties
 * back into the views held in mKeyViewMap after a theme switch or reset. The checkbox fields must
 * be set by their setup methods before setColorChooseViews or enableDisableWeekdayColorViews reads
 * them.
 */
package com.welmerel.bizcal.appwidgets.configuration.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmerel.bizcal.appwidgets.WidgetType;
import com.welmerel.bizcal.languageparsing.LanguageParser;
import com.welmerel.bizcal.util.StoreUtil;
import com.dftsoft.fopz.app.R;

/**
 * Abstract base that shares state with WidgetPreferenceFragment: the page number, widget
 * properties, activity, theming flag, rows 1 and 2, the transparency seek bar, the theme summary
 * text and the key-to-view map all come from the parent.
 */
public abstract class WidgetPreferenceFragmentGrid extends WidgetPreferenceFragment {

    /**
     * Set only by setupDimBackgroundPref; setColorChooseViews dereferences it for MONTH widgets,
     * so that setup must run before any theme change or reset on a month widget.
     */
    protected CheckBox mCheckBoxDimBackground;
    /**
     * Set only by setupWeekdayBackgroundPref; enableDisableWeekdayColorViews writes its checked
     * state without a null check.
     */
    protected CheckBox mCheckBoxIndividualWeekdayBackground;
    /**
     * Rows 5 and 6 hold the per-weekday colour items (Monday to Thursday, then Friday to Sunday);
     * they stay null unless page 1 is built for a MONTH or WEEK widget with pro features shown.
     */
    private LinearLayout mLayoutRow5;
    private LinearLayout mLayoutRow6;

    /**
     * Overload that takes one preference XML per page, indexed by mCurrentPageNumber; a 0 entry
     * means the page has no XML of its own. Page 1 gets no binding here because its controls are
     * custom views made in onCreateView.
     */
    public void onCreate(Bundle savedInstanceState, int[] preferenceXmls) {
        super.onCreate(savedInstanceState);

        // The page XML is loaded before the switch because the addPreference calls below bind
        // values to keys that this XML defines.
        if(preferenceXmls != null && preferenceXmls[mCurrentPageNumber] != 0) addPreferencesFromResource(preferenceXmls[mCurrentPageNumber]);

        switch(mCurrentPageNumber) {
            case 0:
                // The calendar and task list section is appended only when pro features are not
                // hidden, and its setup runs after the XML is added so the preferences it
                // configures already exist.
                if(!StoreUtil.hideNotActivatedProFeatures()) {
                    addPreferencesFromResource(R.xml.preferences_appwidget_calendarstasklists);
                    setupCalendarTaskListsPreferences();
                }

                setupDateStartsPref();
                addPreference("appwidget_month_shrink_content", mWidgetProperties.isShrinkContent());
                break;
            // Page 2 binds button and list options; the two preferences feeding the preview with
            // true in onPreferenceChange (previous/next icons and hiding completed tasks) are both
            // bound here.
            case 2:
                addPreference("appwidget_show_start_time", mWidgetProperties.isShowStartTime());
                addPreference("appwidget_show_prevnext_icons_list", mWidgetProperties.getShowPrevNextList());
                addPreference("appwidget_task_hide_completed", mWidgetProperties.isHideCompletedTasks());
                addPreference("appwidget_date_show", mWidgetProperties.isDateShow());
                addPreference("appwidget_button_new_event_task", mWidgetProperties.isShowEventTaskButton());
                addPreference("appwidget_button_new_task", mWidgetProperties.isShowTaskButton());
                // The voice input button is offered only when the language is supported and voice
                // input is available on the device; otherwise its preference is taken out of the
                // buttons category so it never shows.
                if(LanguageParser.isSupportedVoiceInputLanguage() && LanguageParser.isVoiceInputAvailable(mActivity))
                    addPreference("appwidget_button_new_event_task_voiceinput", mWidgetProperties.isShowVoiceInputButton());
                else
                    removePreferenceInCategory("appwidget_grid_widget_pref_category_buttons", "appwidget_button_new_event_task_voiceinput");
                addPreference("appwidget_button_configuration", mWidgetProperties.isShowConfigurationButton());
                addPreference("appwidget_button_reload", mWidgetProperties.isShowReloadButton());
                break;
        }
    }

    /**
     * Page 1 is built here rather than from preferences: theme and transparency rows always, then
     * colour rows only for MONTH and WEEK widgets when pro features are shown. Other pages return
     * the parent's view unchanged.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // A null parent view skips all setup and is returned as is.
        if(rootView != null) {
            if(mCurrentPageNumber == 1) {
                setupThemeChoosePreference(rootView, R.id.appwidget_theme, mActivity);
                setupBackgroundTransparencyPref(rootView, R.id.appwidget_preference_widget_background_transparency);
                // Its else branch belongs to this pro check, not to the widget type check: with
                // pro features hidden the two dividers are removed, and with them shown but a
                // non-grid widget type nothing extra is added.
                if (!StoreUtil.hideNotActivatedProFeatures()) {
                    if (mWidgetProperties.getWidgetType() == WidgetType.MONTH || mWidgetProperties.getWidgetType() == WidgetType.WEEK) {

                        mLayoutRow1 = (LinearLayout) rootView.findViewById(R.id.appwidget_appearance_row1);

                        // Half alpha marks rows the user cannot edit without widget theming; for
                        // example, with mIsWidgetThemingEnabled false each colour row is drawn at
                        // 0.5, with it true at 1.
                        mLayoutRow1.setAlpha(mIsWidgetThemingEnabled ? 1f : 0.5f);

                        mLayoutRow1.setVisibility(View.VISIBLE);
                        // Items are inflated with attachToRoot false and the row passed only for
                        // layout parameters; setupColorChoosePreference receives both the row and
                        // the item.
                        ViewGroup row1Item1 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow1, false);
                        ViewGroup row1Item2 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow1, false);
                        ViewGroup row1Item3 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow1, false);
                        ViewGroup row1Item4 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow1, false);
                        setupColorChoosePreference(mLayoutRow1, row1Item1, R.string.widget_theme_color_background, mWidgetProperties.getColorBackground(), "appwidget_color_background");
                        setupColorChoosePreference(mLayoutRow1, row1Item2, R.string.widget_theme_color_current_date, mWidgetProperties.getColorTextDate(), "appwidget_color_text_date");
                        setupColorChoosePreference(mLayoutRow1, row1Item3, R.string.widget_theme_color_text_weekdays, mWidgetProperties.getColorTextWeekdays(), "appwidget_color_text_weekdays");
                        setupColorChoosePreference(mLayoutRow1, row1Item4, R.string.widget_theme_color_background_today, mWidgetProperties.getColorBackgroundToday(), "appwidget_color_background_today");

                        mLayoutRow2 = (LinearLayout) rootView.findViewById(R.id.appwidget_appearance_row2);

                        mLayoutRow2.setAlpha(mIsWidgetThemingEnabled ? 1f : 0.5f);

                        ViewGroup row2Item1 = (ViewGroup)inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow2, false);
                        ViewGroup row2Item2 = (ViewGroup)inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow2, false);
                        setupColorChoosePreference(mLayoutRow2, row2Item1, R.string.widget_theme_color_lines, mWidgetProperties.getColorDivider(), "appwidget_color_divider");
                        setupColorChoosePreference(mLayoutRow2, row2Item2, R.string.widget_theme_color_buttons, mWidgetProperties.getColorButtons(), "appwidget_color_buttons");

                        // The weekday container is shown here; its checkbox row is wired later by
                        // setupWeekdayBackgroundPref, which is handed this container instead of
                        // the root view.
                        LinearLayout layoutWeekdays = (LinearLayout) rootView.findViewById(R.id.appwidget_background_colors_weekdays);
                        layoutWeekdays.setVisibility(View.VISIBLE);

                        mLayoutRow5 = (LinearLayout) rootView.findViewById(R.id.appwidget_appearance_row5);

                        mLayoutRow5.setAlpha(mIsWidgetThemingEnabled ? 1f : 0.5f);

                        ViewGroup row5Item1 = (ViewGroup)inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow5, false);
                        ViewGroup row5Item2 = (ViewGroup)inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow5, false);
                        ViewGroup row5Item3 = (ViewGroup)inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow5, false);
                        ViewGroup row5Item4 = (ViewGroup)inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow5, false);
                        // The weekday items pass a short label for the row and the full weekday
                        // name as an extra argument, unlike the four items of row 1.
                        setupColorChoosePreference(mLayoutRow5, row5Item1, R.string.monday_short, mWidgetProperties.getColorMonday(), "appwidget_color_monday", R.string.monday);
                        setupColorChoosePreference(mLayoutRow5, row5Item2, R.string.tuesday_short, mWidgetProperties.getColorTuesday(), "appwidget_color_tuesday", R.string.tuesday);
                        setupColorChoosePreference(mLayoutRow5, row5Item3, R.string.wednesday_short, mWidgetProperties.getColorWednesday(), "appwidget_color_wednesday", R.string.wednesday);
                        setupColorChoosePreference(mLayoutRow5, row5Item4, R.string.thursday_short, mWidgetProperties.getColorThursday(), "appwidget_color_thursday", R.string.thursday);

                        mLayoutRow6 = (LinearLayout) rootView.findViewById(R.id.appwidget_appearance_row6);

                        mLayoutRow6.setAlpha(mIsWidgetThemingEnabled ? 1f : 0.5f);

                        ViewGroup row6Item1 = (ViewGroup)inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow6, false);
                        ViewGroup row6Item2 = (ViewGroup)inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow6, false);
                        ViewGroup row6Item3 = (ViewGroup)inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow6, false);
                        ViewGroup row6Item4 = (ViewGroup)inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow6, false);
                        setupColorChoosePreference(mLayoutRow6, row6Item1, R.string.friday_short, mWidgetProperties.getColorFriday(), "appwidget_color_friday", R.string.friday);
                        setupColorChoosePreference(mLayoutRow6, row6Item2, R.string.saturday_short, mWidgetProperties.getColorSaturday(), "appwidget_color_saturday", R.string.saturday);
                        setupColorChoosePreference(mLayoutRow6, row6Item3, R.string.sunday_short, mWidgetProperties.getColorSunday(), "appwidget_color_sunday", R.string.sunday);
                        // Row 6 has only three weekdays, so its fourth inflated item goes to
                        // setupInvisibleColorChoosePreference instead of a colour key.
                        setupInvisibleColorChoosePreference(mLayoutRow6, row6Item4);

                        // Must run after rows 5 and 6 are assigned: its non-themed branch sets
                        // their alpha directly, and its themed branch toggles the weekday colour
                        // views through mKeyViewMap.
                        setupWeekdayBackgroundPref(layoutWeekdays, R.id.appwidget_preference_individual_weekday_background);

                        setupProSettingsPref(rootView, R.id.appwidget_preference_widget_background);

                    }
                } else {
                    // These dividers sit next to pro-only rows that are left out when pro features
                    // are hidden.
                    rootView.findViewById(R.id.appwidget_preference_transparency_divider).setVisibility(View.GONE);
                    rootView.findViewById(R.id.appwidget_preference_dim_background_divider).setVisibility(View.GONE);
                }
            }
        }

        return rootView;
    }

    /**
     * Each key stores its cast value in mWidgetProperties and returns true so the preference keeps
     * the new value. The casts need Boolean values for switches and Integer values for date starts
     * and previous/next icons; any other type throws.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        switch(preference.getKey()) {
            case "appwidget_show_start_time":
                mWidgetProperties.setShowStartTime((Boolean) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;
            // Date start and content shrinking are stored without calling updateWidgetPreview, so
            // the preview is not redrawn for them here.
            case "appwidget_date_starts":
                mWidgetProperties.setDateStarts((Integer) newValue);
                return true;
            case "appwidget_month_shrink_content":
                mWidgetProperties.setShrinkContent((Boolean) newValue);
                return true;
            // This and hiding completed tasks are the two keys that pass true as the third
            // updateWidgetPreview argument; all other preview calls here pass false.
            case "appwidget_show_prevnext_icons_list":
                mWidgetProperties.setShowPrevNextList((Integer)newValue);
                updateWidgetPreview(preference, newValue, true);
                return true;
            case "appwidget_show_weeknumbers":
                mWidgetProperties.setShowWeekNumbers((Boolean)newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;
            case "appwidget_weekday_bar":
                mWidgetProperties.setShowWeekdayBar((Boolean)newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;
            case "appwidget_button_new_event_task":
                mWidgetProperties.setShowEventTaskButton((Boolean) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;
            case "appwidget_button_new_task":
                mWidgetProperties.setShowTaskButton((Boolean) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;
            case "appwidget_button_new_event_task_voiceinput":
                mWidgetProperties.setShowVoiceInputButton((Boolean) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;
            case "appwidget_button_configuration":
                mWidgetProperties.setShowConfigurationButton((Boolean) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;
            case "appwidget_button_reload":
                mWidgetProperties.setShowReloadButton((Boolean) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;
            case "appwidget_task_hide_completed":
                mWidgetProperties.setHideCompletedTasks((Boolean)newValue);
                updateWidgetPreview(preference, newValue, true);
                return true;

            // Keys not listed, such as theme or transparency preferences, are handled by the
            // parent class.
            default:
                return super.onPreferenceChange(preference, newValue);
        }

    }

    /**
     * Request 123 returns from the colour chooser and 1234 from the theme chooser; both are
     * ignored unless the result is RESULT_OK, and any other request code goes to the parent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 123: color chooser, 1234: widget theme chooser
        if(requestCode == 123) {
            if(resultCode == Activity.RESULT_OK) {
                // The chooser echoes back two values it was given: the colour key and the extra
                // text, which is passed on as the second setupColorChooseView argument, the same
                // slot setColorChooseViews fills with the label. A missing colour extra reads as
                // 0.
                String logicalName = data.getStringExtra("untouched_value_1");
                String addParam = data.getStringExtra("untouched_value_2");
                int color = data.getIntExtra("selected_color", 0);
                // With no key or no view map nothing is stored and the preview is not redrawn.
                if(logicalName != null && mKeyViewMap != null) {
                    // The tapped view is redrawn first, then the colour is stored; keys absent
                    // from the switch below still get their view redrawn and the preview
                    // refreshed, but no property changes.
                    setupColorChooseView(mKeyViewMap.get(logicalName), addParam, color, logicalName);
                    // The switch lists keys for every widget type, including day-pro and week-only
                    // colours, so one handler serves all subclasses.
                    switch (logicalName) {
                        case "appwidget_color_background":
                            mWidgetProperties.setColorBackground(color);
                            break;
                        case "appwidget_color_text_date":
                            mWidgetProperties.setColorTextDate(color);
                            break;
                        case "appwidget_color_text_weekdays":
                            mWidgetProperties.setColorTextWeekdays(color);
                            break;
                        case "appwidget_color_buttons":
                            mWidgetProperties.setColorButtons(color);
                            break;
                        case "appwidget_color_divider":
                            mWidgetProperties.setColorDivider(color);
                            break;
                        case "appwidget_color_bg_daypro_day":
                            mWidgetProperties.setColorBackgroundDayProDay(color);
                            break;
                        case "appwidget_color_timeline":
                            mWidgetProperties.setColorTimeline(color);
                            break;
                        case "appwidget_color_text_daypro_headlines":
                            mWidgetProperties.setColorDayProHeadlines(color);
                            break;
                        case "appwidget_color_week_bg_timeline":
                            mWidgetProperties.setColorWeekBGTimeline(color);
                            break;
                        case "appwidget_color_week_hours":
                            mWidgetProperties.setColorWeekHours(color);
                            break;
                        case "appwidget_color_week_bg_footer":
                            mWidgetProperties.setColorWeekBGFooter(color);
                            break;
                        case "appwidget_color_week_buttons_prevnext":
                            mWidgetProperties.setColorWeekButtonsPrevNext(color);
                            break;
                        case "appwidget_color_text_daypro_text":
                            mWidgetProperties.setColorDayProText(color);
                            break;
                        case "appwidget_color_bg_daypro_sidebar":
                            mWidgetProperties.setColorBackgroundDayProSidebar(color);
                            break;
                        case "appwidget_color_background_today":
                            mWidgetProperties.setColorBackgroundToday(color);
                            break;
                        case "appwidget_color_monday":
                            mWidgetProperties.setColorMonday(color);
                            break;
                        case "appwidget_color_tuesday":
                            mWidgetProperties.setColorTuesday(color);
                            break;
                        case "appwidget_color_wednesday":
                            mWidgetProperties.setColorWednesday(color);
                            break;
                        case "appwidget_color_thursday":
                            mWidgetProperties.setColorThursday(color);
                            break;
                        case "appwidget_color_friday":
                            mWidgetProperties.setColorFriday(color);
                            break;
                        case "appwidget_color_saturday":
                            mWidgetProperties.setColorSaturday(color);
                            break;
                        case "appwidget_color_sunday":
                            mWidgetProperties.setColorSunday(color);
                            break;
                        case "appwidget_color_text_daynumbers":
                            mWidgetProperties.setColorTextDaynumbers(color);
                            break;
                        case "appwidget_color_week_allday_area":
                            mWidgetProperties.setColorWeekAllDay(color);
                            break;
                    }
                    updateWidgetPreview(null, null, false);
                }
            }
        } else if(requestCode == 1234) {
            if(resultCode == Activity.RESULT_OK) {
                // The theme chooser returns a position into appwidget_theme_names; a missing extra
                // reads as 0, the first theme.
                int position = data.getIntExtra("selected_position", 0);
                // Picking the theme already in use does nothing, so no colours are refreshed and
                // the preview is not redrawn.
                if(position != mWidgetProperties.getTheme()) {
                    mWidgetProperties.setTheme(position);
                    if (mTextThemeSummary != null) {
                        mTextThemeSummary.setText(getResources().getStringArray(R.array.appwidget_theme_names)[position]);
                    }
                    // The seek bar is set from the properties after setTheme, so it shows whatever
                    // transparency the properties report for the newly chosen theme.
                    if (mPrefSeekBarTransparency != null) {
                        mPrefSeekBarTransparency.setValue(mWidgetProperties.getBackgroundTransparency());
                    }

                    // All colour views are redrawn because a theme change can affect every colour,
                    // not only the one last tapped.
                    setColorChooseViews();
                    updateWidgetPreview(null, null, false);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Defaults are restored first so the transparency bar and colour views read the reset values;
     * unlike onActivityResult, this path uses mPrefSeekBarTransparency without a null check.
     */
    @Override
    protected void resetColorChooseValues() {
        mWidgetProperties.resetDefaultColorsForCurrentTheme();
        mPrefSeekBarTransparency.setValue(mWidgetProperties.getBackgroundTransparency());
        setColorChooseViews();
    }

    /**
     * Redraws each colour view from mWidgetProperties, picking keys by widget type; MONTH and WEEK
     * share weekday keys, DAYPRO gets sidebar and headline keys, and WEEK and DAYPRO share the
     * timeline keys.
     */
    protected void setColorChooseViews() {
        // An empty or absent map means no colour rows were built, for example when pro features
        // are hidden, so nothing is redrawn.
        if(mKeyViewMap != null && mKeyViewMap.size() > 0) {
            setupColorChooseView(mKeyViewMap.get("appwidget_color_background"), getString(R.string.widget_theme_color_background), mWidgetProperties.getColorBackground(), "appwidget_color_background");
            setupColorChooseView(mKeyViewMap.get("appwidget_color_text_date"), getString(R.string.widget_theme_color_current_date), mWidgetProperties.getColorTextDate(), "appwidget_color_text_date");
            setupColorChooseView(mKeyViewMap.get("appwidget_color_buttons"), getString(R.string.widget_theme_color_buttons), mWidgetProperties.getColorButtons(), "appwidget_color_buttons");
            setupColorChooseView(mKeyViewMap.get("appwidget_color_divider"), getString(R.string.widget_theme_color_lines), mWidgetProperties.getColorDivider(), "appwidget_color_divider");

            if(mWidgetProperties.getWidgetType() == WidgetType.MONTH || mWidgetProperties.getWidgetType() == WidgetType.WEEK) {
                setupColorChooseView(mKeyViewMap.get("appwidget_color_text_weekdays"), getString(R.string.widget_theme_color_text_weekdays), mWidgetProperties.getColorTextWeekdays(), "appwidget_color_text_weekdays");
                setupColorChooseView(mKeyViewMap.get("appwidget_color_background_today"), getString(R.string.widget_theme_color_background_today), mWidgetProperties.getColorBackgroundToday(), "appwidget_color_background_today");
                setupColorChooseView(mKeyViewMap.get("appwidget_color_monday"), getString(R.string.monday_short), mWidgetProperties.getColorMonday(), "appwidget_color_monday");
                setupColorChooseView(mKeyViewMap.get("appwidget_color_tuesday"), getString(R.string.tuesday_short), mWidgetProperties.getColorTuesday(), "appwidget_color_tuesday");
                setupColorChooseView(mKeyViewMap.get("appwidget_color_wednesday"), getString(R.string.wednesday_short), mWidgetProperties.getColorWednesday(), "appwidget_color_wednesday");
                setupColorChooseView(mKeyViewMap.get("appwidget_color_thursday"), getString(R.string.thursday_short), mWidgetProperties.getColorThursday(), "appwidget_color_thursday");
                setupColorChooseView(mKeyViewMap.get("appwidget_color_friday"), getString(R.string.friday_short), mWidgetProperties.getColorFriday(), "appwidget_color_friday");
                setupColorChooseView(mKeyViewMap.get("appwidget_color_saturday"), getString(R.string.saturday_short), mWidgetProperties.getColorSaturday(), "appwidget_color_saturday");
                setupColorChooseView(mKeyViewMap.get("appwidget_color_sunday"), getString(R.string.sunday_short), mWidgetProperties.getColorSunday(), "appwidget_color_sunday");
                // After redrawing weekday colours, their enabled state and row alpha are matched
                // to the individual-weekday flag.
                enableDisableWeekdayColorViews();
            } else if(mWidgetProperties.getWidgetType() == WidgetType.DAYPRO) {
                setupColorChooseView(mKeyViewMap.get("appwidget_color_bg_daypro_sidebar"), getString(R.string.widget_theme_color_background_sidebar), mWidgetProperties.getColorBackgroundDayProSidebar(), "appwidget_color_bg_daypro_sidebar");
                setupColorChooseView(mKeyViewMap.get("appwidget_color_bg_daypro_day"), getString(R.string.widget_theme_color_day), mWidgetProperties.getColorBackgroundDayProDay(), "appwidget_color_bg_daypro_day");
                setupColorChooseView(mKeyViewMap.get("appwidget_color_text_daypro_headlines"), getString(R.string.widget_theme_color_headlines), mWidgetProperties.getColorDayProHeadlines(), "appwidget_color_text_daypro_headlines");
                setupColorChooseView(mKeyViewMap.get("appwidget_color_text_daypro_text"), getString(R.string.pref_ui_fontsize_month_text), mWidgetProperties.getColorDayProText(), "appwidget_color_text_daypro_text");
            }


            // For MONTH widgets the dim checkbox is synced here too, which needs
            // setupDimBackgroundPref to have run first or this line throws.
            if(mWidgetProperties.getWidgetType() == WidgetType.MONTH) {
                mCheckBoxDimBackground.setChecked(mWidgetProperties.getDimBackground());
                setupColorChooseView(mKeyViewMap.get("appwidget_color_text_daynumbers"), getString(R.string.widget_theme_color_text_daynumbers), mWidgetProperties.getColorTextDaynumbers(), "appwidget_color_text_daynumbers");
            } else if(mWidgetProperties.getWidgetType() == WidgetType.WEEK || mWidgetProperties.getWidgetType() == WidgetType.DAYPRO) {
                setupColorChooseView(mKeyViewMap.get("appwidget_color_week_allday_area"), getString(R.string.widget_theme_color_allday), mWidgetProperties.getColorWeekAllDay(), "appwidget_color_week_allday_area");
                setupColorChooseView(mKeyViewMap.get("appwidget_color_timeline"), getString(R.string.widget_theme_color_timeline), mWidgetProperties.getColorTimeline(), "appwidget_color_timeline");
                setupColorChooseView(mKeyViewMap.get("appwidget_color_week_bg_timeline"), getString(R.string.widget_theme_color_hours), mWidgetProperties.getColorWeekBGTimeline(), "appwidget_color_week_bg_timeline");
                setupColorChooseView(mKeyViewMap.get("appwidget_color_week_hours"), getString(R.string.widget_theme_color_bg_hours), mWidgetProperties.getColorWeekHours(), "appwidget_color_week_hours");
                setupColorChooseView(mKeyViewMap.get("appwidget_color_week_bg_footer"), getString(R.string.widget_theme_color_footer), mWidgetProperties.getColorWeekBGFooter(), "appwidget_color_week_bg_footer");
                setupColorChooseView(mKeyViewMap.get("appwidget_color_week_buttons_prevnext"), getString(R.string.widget_theme_color_prev_next), mWidgetProperties.getColorWeekButtonsPrevNext(), "appwidget_color_week_buttons_prevnext");
            }
        }
    }

    /**
     * Fills a generic checkbox row with the dim background texts and makes it visible; without
     * widget theming the checkbox is disabled, the summary reads as a pro feature in the pro
     * colour, and a tap opens the pro dialog.
     */
    protected void setupDimBackgroundPref(View rootView, int preferenceRootRid) {

        LinearLayout layoutRoot = (LinearLayout) rootView.findViewById(preferenceRootRid);

        TextView txtTitle = (TextView) layoutRoot.findViewById(R.id.appwidget_title);
        txtTitle.setText(getString(R.string.widget_prefs_dim_background));

        TextView txtSummary = (TextView) layoutRoot.findViewById(R.id.appwidget_summary);
        txtSummary.setText(mIsWidgetThemingEnabled ? getString(R.string.widget_prefs_dim_background_summary) : getString(R.string.pro_feature));
        if (!mIsWidgetThemingEnabled) {
            txtSummary.setTextColor(mActivity.getResources().getColor(R.color.color_pro));
        }

        mCheckBoxDimBackground = (CheckBox) layoutRoot.findViewById(R.id.appwidget_preference_checkbox);
        mCheckBoxDimBackground.setEnabled(mIsWidgetThemingEnabled);
        mCheckBoxDimBackground.setChecked(mWidgetProperties.getDimBackground());

        layoutRoot.setVisibility(View.VISIBLE);

        layoutRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsWidgetThemingEnabled) {
                    // The checkbox is flipped first and its new state then stored, so the property
                    // always matches what the user sees; for example, unchecked becomes checked
                    // and true is saved.
                    mCheckBoxDimBackground.setChecked(!mCheckBoxDimBackground.isChecked());
                    mWidgetProperties.setDimBackground(mCheckBoxDimBackground.isChecked());
                    updateWidgetPreview(null, null, false);
                } else {
                    openProDialog();
                }
            }
        });
    }

    /**
     * Receives the weekday container, not the page root, so the preference id is looked up inside
     * it. Without theming the rows are dimmed and the checkbox mirrors the stored flag; with
     * theming enableDisableWeekdayColorViews sets both.
     */
    private void setupWeekdayBackgroundPref(View rootView, int preferenceRootRid) {
        LinearLayout layoutRoot = (LinearLayout) rootView.findViewById(preferenceRootRid);

        TextView txtTitle = (TextView) layoutRoot.findViewById(R.id.appwidget_title);
        txtTitle.setText(getString(R.string.widget_prefs_individual_weekday_background));

        TextView txtTextSummary = (TextView) layoutRoot.findViewById(R.id.appwidget_summary);
        txtTextSummary.setText(mIsWidgetThemingEnabled ? getString(R.string.widget_prefs_individual_weekday_background_summary) : getString(R.string.pro_feature));


        mCheckBoxIndividualWeekdayBackground = (CheckBox) layoutRoot.findViewById(R.id.appwidget_preference_checkbox);
        mCheckBoxIndividualWeekdayBackground.setEnabled(mIsWidgetThemingEnabled);
        if (mIsWidgetThemingEnabled) {
            // With theming on, this can lower rows 5 and 6 back to 0.5 alpha when individual
            // weekday colours are off, overriding the 1 set in onCreateView.
            enableDisableWeekdayColorViews();
        } else {
            txtTextSummary.setTextColor(mActivity.getResources().getColor(R.color.color_pro));
            mCheckBoxIndividualWeekdayBackground.setChecked(mWidgetProperties.getUseIndividualWeekdaysBackground());
            mLayoutRow5.setAlpha(0.5f);
            mLayoutRow6.setAlpha(0.5f);
        }

        layoutRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsWidgetThemingEnabled) {
                    // Unlike the dim pref, the property is written as the inverse of the checkbox
                    // and enableDisableWeekdayColorViews then copies it back, so the checkbox
                    // flips only through the property.
                    mWidgetProperties.setUseIndividualWeekdaysBackground(!mCheckBoxIndividualWeekdayBackground.isChecked());
                    enableDisableWeekdayColorViews();
                    updateWidgetPreview(null, null, false);
                } else {
                    openProDialog();
                }
            }
        });
    }

    /**
     * Drives the checkbox, rows 5 and 6 alpha and the seven weekday colour views from the stored
     * flag; for example, false gives an unchecked box, 0.5 alpha and disabled views. It needs
     * mCheckBoxIndividualWeekdayBackground set and all seven weekday keys in mKeyViewMap.
     */
    private void enableDisableWeekdayColorViews() {
        boolean enabled = mWidgetProperties.getUseIndividualWeekdaysBackground();
        mCheckBoxIndividualWeekdayBackground.setChecked(enabled);

        // The rows are checked for null, so the method still updates the checkbox and views when
        // rows 5 and 6 were never built.
        if(mLayoutRow5 != null) mLayoutRow5.setAlpha(enabled ? 1f : 0.5f);
        if(mLayoutRow6 != null) mLayoutRow6.setAlpha(enabled ? 1f : 0.5f);

        mKeyViewMap.get("appwidget_color_monday").setEnabled(enabled);
        mKeyViewMap.get("appwidget_color_tuesday").setEnabled(enabled);
        mKeyViewMap.get("appwidget_color_wednesday").setEnabled(enabled);
        mKeyViewMap.get("appwidget_color_thursday").setEnabled(enabled);
        mKeyViewMap.get("appwidget_color_friday").setEnabled(enabled);
        mKeyViewMap.get("appwidget_color_saturday").setEnabled(enabled);
        mKeyViewMap.get("appwidget_color_sunday").setEnabled(enabled);
    }
}
