/*
 * Builds and handles the settings pages for a list-style app widget, keeping every choice in the
 * shared mWidgetProperties and refreshing the widget preview after each change. onCreate fills
 * pages 0 and 2 with preferences, and onCreateView builds page 1 (theme, transparency and color
 * rows) from plain views. Edits come back through onPreferenceChange, and picker screens return
 * through onActivityResult. Some preferences are kept in fields here or on mActivity so that a
 * change on one page can enable, disable or rewrite a preference on another. Page 0 must have run
 * before a list layout change arrives, because that handler reads mPreferenceColorBoxLayout.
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
import com.welmerel.bizcal.preference.CheckBoxPreference;
import com.welmerel.bizcal.preference.IntListPreference;
import com.welmerel.bizcal.preference.MultiSelectListPreference;
import com.welmerel.bizcal.ui.settings.AgendaPreferences;
import com.welmerel.bizcal.util.StoreUtil;
import com.dftsoft.fopz.app.R;

import java.util.Set;

/**
 * Abstract base for list widget settings fragments; a subclass supplies the per-page XML resources
 * by calling onCreate(Bundle, int[]) instead of the one-argument version.
 */
public abstract class WidgetPreferenceFragmentList extends WidgetPreferenceFragment {

    /**
     * Assigned on page 0 and read and rewritten by the list layout handler, so that handler needs
     * page 0 to have been created first.
     */
    public IntListPreference mPreferenceColorBoxLayout;
    public IntListPreference mPreferenceListLayout;
    /**
     * Never assigned in this class; the color box handler checks it for null, so it stays
     * untouched unless a subclass sets it.
     */
    protected CheckBoxPreference mCheckBoxPreferenceBirthdayBadge;
    /**
     * Set by setupAllDayIndicatorPreference; the all-day indicator handler only updates the
     * summary and the stored set while it is non-null.
     */
    protected MultiSelectListPreference mPrefAllDayIndicator;

    /**
     * prefResources is indexed by mCurrentPageNumber, so it must be at least one entry longer than
     * the highest page number used, or the lookup throws; a 0 entry means that page has no XML of
     * its own.
     */
    public void onCreate(Bundle savedInstanceState, int[] prefResources) {
        super.onCreate(savedInstanceState);

        // A null array or a 0 entry skips loading, and the page gets only the preferences added in
        // the switch below.
        if (prefResources != null && prefResources[mCurrentPageNumber] != 0) {
            //noinspection ResourceType
            addPreferencesFromResource(prefResources[mCurrentPageNumber]);
        }

        // Only pages 0 and 2 add preferences here; page 1 is built from views in onCreateView, and
        // any other page number gets only its XML.
        switch(mCurrentPageNumber) {
            case 0:
                // When not-activated pro features are hidden, the calendar and task list section
                // is neither loaded nor set up.
                if (!StoreUtil.hideNotActivatedProFeatures()) {
                    addPreferencesFromResource(R.xml.preferences_appwidget_calendarstasklists);
                    setupCalendarTaskListsPreferences();
                }

                // Both layout preferences are kept so that onPreferenceChange can force the color
                // box layout when the list layout changes.
                mPreferenceListLayout = (IntListPreference) addPreference("appwidget_list_layout", mWidgetProperties.getListLayout());
                mPreferenceColorBoxLayout = (IntListPreference) addPreference("appwidget_colorbox_layout", mWidgetProperties.getColorBoxLayout());
                setupDateStartsPref();
                addPreference("appwidget_hide_event_visibility", mWidgetProperties.getEventVisibility());
                fillHideAllDayListEntries((IntListPreference) addPreference("appwidget_hide_allday", mWidgetProperties.getHideAllDay()));
                // Must run after the XML that holds the all-day indicator key is loaded, because
                // it looks that preference up by key and uses it without a null check.
                setupAllDayIndicatorPreference();
                break;

            case 2:
                // Stored on the activity rather than here so that a list layout change handled
                // later can enable or disable it.
                mActivity.mPreferenceShowFullTitle = (CheckBoxPreference) addPreference("appwidget_list_show_full_title", mWidgetProperties.isShowFullTitle());
                // Applies the same rule the list layout handler applies: layout 0 disables the
                // full-title option and shows an explanatory summary, and any other layout enables
                // it with an empty summary.
                if (mWidgetProperties.getListLayout() == 0) {
                    mActivity.mPreferenceShowFullTitle.setEnabled(false);
                    mActivity.mPreferenceShowFullTitle.setSummary(mActivity.getString(R.string.widget_show_full_title_sum));
                } else {
                    mActivity.mPreferenceShowFullTitle.setEnabled(true);
                    mActivity.mPreferenceShowFullTitle.setSummary("");
                }

                addPreference("appwidget_list_show_reminder", mWidgetProperties.isListShowReminder());
                addPreference("appwidget_list_show_location", mWidgetProperties.isListShowLocation());
                addPreference("appwidget_list_show_location_btn", mWidgetProperties.isListShowLocationButton());
                addPreference("appwidget_list_show_phone_btn", mWidgetProperties.isListShowPhoneButton());
                addPreference("appwidget_list_show_email_btn", mWidgetProperties.isListShowEmailButton());
                addPreference("appwidget_list_show_postpone_btn", mWidgetProperties.isListShowPostponeButton());
                addPreference("appwidget_list_show_linked_contact", mWidgetProperties.isListShowLinkedContactButton());
                addPreference("appwidget_task_hide_completed", mWidgetProperties.isHideCompletedTasks());

                addPreference("appwidget_date_show", mWidgetProperties.isDateShow());
                addPreference("appwidget_button_new_event_task", mWidgetProperties.isShowEventTaskButton());
                addPreference("appwidget_button_configuration", mWidgetProperties.isShowConfigurationButton());
                addPreference("appwidget_button_reload", mWidgetProperties.isShowReloadButton());

                addPreference("appwidget_size_colorbox", mWidgetProperties.getColorBoxSize());

                addPreference("appwidget_hide_task_checkbox", mWidgetProperties.isHideTaskCheckBox());
                // The title and time font sizes are offered only when pro features are not hidden.
                if (!StoreUtil.hideNotActivatedProFeatures()) {

                    addPreference("appwidget_font_title", mWidgetProperties.getFontSizeTitle());
                    addPreference("appwidget_font_time", mWidgetProperties.getFontSizeTime());
                }

                break;
        }
    }

    /**
     * Page 1 has no preference XML handling here; its theme, transparency and color rows are wired
     * to views in the inflated content.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = super.onCreateView(inflater, container, savedInstanceState);

        // When the superclass returns no view, nothing is set up, and null is passed through.
        if (contentView != null) {

            if (mCurrentPageNumber == 1) {
                setupThemeChoosePreference(contentView, R.id.appwidget_theme, mActivity);
                setupBackgroundTransparencyPref(contentView, R.id.appwidget_preference_widget_background_transparency);

                // With pro features hidden, the colorize-title row and color pickers are skipped
                // and only the two dividers are hidden.
                if (!StoreUtil.hideNotActivatedProFeatures()) {
                    setupColorizeTitle(contentView, R.id.appwidget_preference_colorize_title);

                    mLayoutRow1 = (LinearLayout) contentView.findViewById(R.id.appwidget_appearance_row1);
                    // The row stays visible but is drawn at half opacity when widget theming is
                    // not enabled.
                    mLayoutRow1.setAlpha(mIsWidgetThemingEnabled ? 1 : 0.5f);
                    mLayoutRow1.setVisibility(View.VISIBLE);

                    // Each of the four colors gets its own inflated item; inflating with
                    // attachToRoot false leaves the items unattached to the row at this point.
                    ViewGroup item1 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow1, false);
                    ViewGroup item2 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow1, false);
                    ViewGroup item3 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow1, false);
                    ViewGroup item4 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow1, false);

                    // The keys passed here must match the keys handled in onActivityResult and
                    // setColorChooseViews, since the picker result names the key it came from.
                    setupColorChoosePreference(mLayoutRow1, item1, R.string.widget_theme_color_background, mWidgetProperties.getColorBackground(), "appwidget_color_background");
                    setupColorChoosePreference(mLayoutRow1, item2, R.string.widget_theme_color_current_date, mWidgetProperties.getColorTextDate(), "appwidget_color_text_date");
                    setupColorChoosePreference(mLayoutRow1, item3, R.string.widget_theme_color_title, mWidgetProperties.getColorTextTitle(), "appwidget_color_text_title");
                    setupColorChoosePreference(mLayoutRow1, item4, R.string.widget_theme_color_time, mWidgetProperties.getColorTextTimeAndLocation(), "appwidget_color_text_time_and_location");
                    setupProSettingsPref(contentView, R.id.appwidget_preference_widget_background);
                } else {
                    contentView.findViewById(R.id.appwidget_preference_transparency_divider).setVisibility(View.GONE);
                    contentView.findViewById(R.id.appwidget_preference_dim_background_divider).setVisibility(View.GONE);
                }
            }
        }

        return contentView;
    }

    /**
     * Dispatches on the preference key: each known key writes the new value into mWidgetProperties
     * and mostly refreshes the preview, then returns true to accept the change. Unknown keys, and
     * the all-day indicator key (which breaks instead of returning), go on to the superclass,
     * whose result is returned.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (preference.getKey()) {
            case "appwidget_list_layout":
                // The cast requires newValue to be an Integer, or a ClassCastException is thrown;
                // the same holds for each int and boolean cast below.
                int valLayout = (int) newValue;
                mWidgetProperties.setListLayout(valLayout);
                // A color box value other than 0 or 5 is forced to fit the new layout. Example:
                // color box 3, then layout set to 0 gives 1; layout set to 1 gives 2 on a non-task
                // widget and 4 on a TASK widget. Values 0 and 5 are kept as they are.
                if (valLayout == 0) {
                    if (mPreferenceColorBoxLayout.getValue() != 0 && mPreferenceColorBoxLayout.getValue() != 5) {
                        mPreferenceColorBoxLayout.setValue(1);
                    }

                    // Null until page 2 has been created, in which case only the stored layout and
                    // the color box preference change.
                    if (mActivity.mPreferenceShowFullTitle != null) {
                        mActivity.mPreferenceShowFullTitle.setEnabled(false);
                        mActivity.mPreferenceShowFullTitle.setSummary(mActivity.getString(R.string.widget_show_full_title_sum));
                    }
                } else if (valLayout > 0) {
                    if (mPreferenceColorBoxLayout.getValue() != 0 && mPreferenceColorBoxLayout.getValue() != 5) {
                        mPreferenceColorBoxLayout.setValue(mWidgetProperties.getWidgetType()  != WidgetType.TASK ? 2 : 4);
                    }
                    if (mActivity.mPreferenceShowFullTitle != null) {
                        mActivity.mPreferenceShowFullTitle.setEnabled(true);
                        mActivity.mPreferenceShowFullTitle.setSummary("");
                    }
                }

                updateWidgetPreview(preference, valLayout, false);
                return true;

            case "appwidget_colorbox_layout":
                int valColorBox = (int) newValue;
                mWidgetProperties.setColorBoxLayout(valColorBox);
                if (mCheckBoxPreferenceBirthdayBadge != null) {
                    // The birthday badge can be switched only for color box layouts 1, 2 and 5;
                    // every other value disables it.
                    if (valColorBox == 1 || valColorBox == 2 || valColorBox == 5) {
                        mCheckBoxPreferenceBirthdayBadge.setEnabled(true);
                    } else {
                        mCheckBoxPreferenceBirthdayBadge.setEnabled(false);
                    }
                }
                updateWidgetPreview(preference, valColorBox, false);
                return true;

            case "appwidget_widget_allday_indicators":
                // A value that is not a Set, or a missing preference, skips the summary and the
                // store, but the preview is still refreshed.
                if (newValue instanceof Set) {
                    if (mPrefAllDayIndicator != null) {
                        @SuppressWarnings("unchecked")
                        Set<String> set = (Set<String>) newValue;
                        AgendaPreferences.setSummary(mActivity, mPrefAllDayIndicator, set);

                        mWidgetProperties.setAllDayIndicators(set);
                    }
                }
                updateWidgetPreview(preference, newValue, true);
                // Unlike the other cases this breaks, so the result comes from
                // super.onPreferenceChange.
                break;

            case "appwidget_colorbox_birthday_badge":
                mWidgetProperties.setColorBoxBirthdayBadge((boolean) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;

            // The start date is stored without a preview refresh.
            case "appwidget_date_starts":
                mWidgetProperties.setDateStarts((int) newValue);
                return true;

            case "appwidget_hide_event_visibility":
                mWidgetProperties.setEventVisibility((int) newValue);
                updateWidgetPreview(preference, newValue, true);
                return true;

            case "appwidget_hide_allday":
                mWidgetProperties.setHideAllDay((int) newValue);
                updateWidgetPreview(preference, newValue, true);
                return true;

            case "appwidget_list_show_end_time":
                mWidgetProperties.setListShowEndTime((boolean) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;

            case "appwidget_list_show_full_title":
                mWidgetProperties.setShowFullTitle((boolean) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;

            case "appwidget_list_show_reminder":
                mWidgetProperties.setListShowReminder((boolean) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;

            case "appwidget_list_show_empty_days":
                mWidgetProperties.setShowEmptyDays((boolean) newValue);
                updateWidgetPreview(preference, newValue, true);
                return true;

            case "appwidget_list_show_header_add_btn":
                mWidgetProperties.setShowHeaderAddButtons((boolean) newValue);
                updateWidgetPreview(preference, newValue, true);
                return true;

            case "appwidget_list_indent_header":
                mWidgetProperties.setIndentHeader((boolean) newValue);
                updateWidgetPreview(preference, newValue, true);
                return true;

            case "appwidget_hide_task_checkbox":
                mWidgetProperties.setHideTaskCheckBox((boolean) newValue);
                updateWidgetPreview(preference, newValue, true);
                return true;

            case "appwidget_list_show_location":
                mWidgetProperties.setListShowLocation((boolean) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;

            case "appwidget_list_show_location_btn":
                mWidgetProperties.setListShowLocationButton((boolean) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;

            case "appwidget_list_show_phone_btn":
                mWidgetProperties.setListShowPhoneButton((boolean) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;

            case "appwidget_list_show_email_btn":
                mWidgetProperties.setListShowEmailButton((boolean) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;

            case "appwidget_show_weeknumbers":
                mWidgetProperties.setShowWeekNumbers((boolean) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;

            case "appwidget_list_show_postpone_btn":
                mWidgetProperties.setListShowPostponeButton((boolean) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;

            case "appwidget_list_show_linked_contact":
                mWidgetProperties.setListShowLinkedContactButton((boolean) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;

            case "appwidget_list_dateformat":
                mWidgetProperties.setDateFormat((int) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;

            case "appwidget_date_show":
                boolean isDateShow = (boolean) newValue;
                mWidgetProperties.setDateShow(isDateShow);
                // The click-on-date option is on the activity and is enabled only while the date
                // is shown; it is null when that preference was not created.
                if (mActivity.mPrefClickOnDateStarts != null) {
                    mActivity.mPrefClickOnDateStarts.setEnabled(isDateShow);
                }
                updateWidgetPreview(preference, newValue, false);
                return true;

            case "appwidget_size_colorbox":
                mWidgetProperties.setColorBoxSize((int) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;

            case "appwidget_font_title":
                mWidgetProperties.setFontSizeTitle((int) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;

            case "appwidget_font_time":
                mWidgetProperties.setFontSizeTime((int) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;

            case "appwidget_font_day":
                mWidgetProperties.setFontSizeDay((int) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;

            case "appwidget_button_new_event_task":
                mWidgetProperties.setShowEventTaskButton((boolean) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;

            case "appwidget_button_new_task":
                mWidgetProperties.setShowTaskButton((boolean) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;

            case "appwidget_button_new_event_task_voiceinput":
                mWidgetProperties.setShowVoiceInputButton((boolean) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;

            case "appwidget_button_configuration":
                mWidgetProperties.setShowConfigurationButton((boolean) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;

            case "appwidget_button_reload":
                mWidgetProperties.setShowReloadButton((boolean) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;

            case "appwidget_list_show_subtasks":
                mWidgetProperties.setShowSubTask((boolean) newValue);
                updateWidgetPreview(preference, newValue, true);
                return true;

            case "appwidget_task_show_overdue":
                mWidgetProperties.setShowOverdueTasks((boolean) newValue);
                updateWidgetPreview(preference, newValue, true);
                return true;

            case "appwidget_task_show_nodue":
                mWidgetProperties.setShowNodueTasks((boolean) newValue);
                updateWidgetPreview(preference, newValue, true);
                return true;

            case "appwidget_task_hide_completed":
                mWidgetProperties.setHideCompletedTasks((boolean) newValue);
                updateWidgetPreview(preference, newValue, true);
                return true;
        }

        // Reached by unmatched keys and by the all-day indicator case.
        return super.onPreferenceChange(preference, newValue);
    }

    /**
     * Request 123 returns from the color picker and 1234 from the theme picker; any other request
     * goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode == 123) {
            if (resultCode == Activity.RESULT_OK) {
                // The picker echoes back the key it was opened for and the title to show; a
                // missing color extra gives 0.
                String colorWhichFrom = intent.getStringExtra("untouched_value_1");
                String colorUntouchedTitle = intent.getStringExtra("untouched_value_2");
                int selectedColor = intent.getIntExtra("selected_color", 0);

                // Without a key or a view map, the result is dropped and the preview is not
                // refreshed.
                if(colorWhichFrom != null && mKeyViewMap != null) {
                    // The view is updated before the switch, so even a key that matches no case
                    // gets its view redrawn and the preview refreshed.
                    setupColorChooseView(mKeyViewMap.get(colorWhichFrom), colorUntouchedTitle, selectedColor, colorWhichFrom);

                    switch (colorWhichFrom) {
                        case "appwidget_color_background":
                            mWidgetProperties.setColorBackground(selectedColor);
                            break;
                        case "appwidget_color_divider":
                            mWidgetProperties.setColorDivider(selectedColor);
                            break;

                        case "appwidget_color_text_date":
                            mWidgetProperties.setColorTextDate(selectedColor);
                            break;

                        case "appwidget_color_text_title":
                            mWidgetProperties.setColorTextTitle(selectedColor);
                            break;

                        case "appwidget_color_text_time_and_location":
                            mWidgetProperties.setColorTextTimeAndLocation(selectedColor);
                            break;

                        case "appwidget_color_buttons":
                            mWidgetProperties.setColorButtons(selectedColor);
                            break;

                        case "appwidget_color_list_background":
                            mWidgetProperties.setColorListBackground(selectedColor);
                            break;

                        case "appwidget_color_background_today_list":
                            mWidgetProperties.setColorBackgroundTodayList(selectedColor);
                            break;

                        case "appwidget_color_text_listheader":
                            // The list header color is stored only for AGENDA and TASK widgets,
                            // and the days-ahead color only for DAY widgets, the same split
                            // setColorChooseViews uses.
                            if (mWidgetProperties.getWidgetType() == WidgetType.AGENDA || mWidgetProperties.getWidgetType() == WidgetType.TASK) {
                                mWidgetProperties.setColorTextListHeader(selectedColor);
                            }
                            break;

                        case "appwidget_color_text_days_ahead":
                            if (mWidgetProperties.getWidgetType() == WidgetType.DAY) {
                                mWidgetProperties.setColorTextDaysAhead(selectedColor);
                            }
                            break;
                    }

                    updateWidgetPreview(null, null, false);
                }
            }
        } else if(requestCode == 1234) {
            if (resultCode == Activity.RESULT_OK) {
                // The returned position is used as an index into the theme names array, so it must
                // be below that array's length; a missing extra gives 0.
                int selectedPosition = intent.getIntExtra("selected_position", 0);

                // Picking the theme already set changes nothing and skips the preview refresh.
                if (selectedPosition != mWidgetProperties.getTheme()) {
                    mWidgetProperties.setTheme(selectedPosition);

                    if (mTextThemeSummary != null) {
                        mTextThemeSummary.setText(getResources().getStringArray(R.array.appwidget_theme_names)[selectedPosition]);
                    }

                    if (mPrefSeekBarTransparency != null) {
                        // The transparency slider is reloaded from mWidgetProperties after the new
                        // theme is set.
                        mPrefSeekBarTransparency.setValue(mWidgetProperties.getBackgroundTransparency());
                    }

                    // All color rows are redrawn from mWidgetProperties after the theme changes.
                    setColorChooseViews();
                    updateWidgetPreview(null, null, false);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Unlike the theme handler, this does not check mPrefSeekBarTransparency for null, so it needs
     * page 1's transparency preference to be set up.
     */
    @Override
    protected void resetColorChooseValues() {
        mWidgetProperties.resetDefaultColorsForCurrentTheme();
        mPrefSeekBarTransparency.setValue(mWidgetProperties.getBackgroundTransparency());
        setColorChooseViews();
    }

    /**
     * Redraws every color row from mWidgetProperties; with a null or empty view map nothing
     * happens, not even the checkbox updates. With a non-empty map mCheckBoxColorizeTitle must be
     * set, and for AGENDA or TASK widgets mCheckBoxHeaderDivider too.
     */
    private void setColorChooseViews() {
        if(mKeyViewMap != null && mKeyViewMap.size() > 0) {
            setupColorChooseView(mKeyViewMap.get("appwidget_color_background"), getString(R.string.widget_theme_color_background), mWidgetProperties.getColorBackground(), "appwidget_color_background");
            setupColorChooseView(mKeyViewMap.get("appwidget_color_divider"), getString(R.string.widget_theme_color_lines), mWidgetProperties.getColorDivider(), "appwidget_color_divider");
            setupColorChooseView(mKeyViewMap.get("appwidget_color_text_date"), getString(R.string.widget_theme_color_current_date), mWidgetProperties.getColorTextDate(), "appwidget_color_text_date");
            setupColorChooseView(mKeyViewMap.get("appwidget_color_text_title"), getString(R.string.widget_theme_color_title), mWidgetProperties.getColorTextTitle(), "appwidget_color_text_title");
            setupColorChooseView(mKeyViewMap.get("appwidget_color_text_time_and_location"), getString(R.string.widget_theme_color_time), mWidgetProperties.getColorTextTimeAndLocation(), "appwidget_color_text_time_and_location");
            setupColorChooseView(mKeyViewMap.get("appwidget_color_buttons"), getString(R.string.widget_theme_color_buttons), mWidgetProperties.getColorButtons(), "appwidget_color_buttons");
            setupColorChooseView(mKeyViewMap.get("appwidget_color_list_background"), getString(R.string.widget_theme_color_list), mWidgetProperties.getColorListBackground(), "appwidget_color_list_background");
            mCheckBoxColorizeTitle.setChecked(mWidgetProperties.getColorizeTitle());

            // AGENDA and TASK widgets add the list header color, the today background and the
            // header divider; DAY widgets add the days-ahead color; other types get only the
            // common rows.
            if (mWidgetProperties.getWidgetType() == WidgetType.AGENDA || mWidgetProperties.getWidgetType() == WidgetType.TASK) {
                setupColorChooseView(mKeyViewMap.get("appwidget_color_text_listheader"), getString(R.string.widget_theme_color_day), mWidgetProperties.getColorTextListHeader(), "appwidget_color_text_listheader");
                setupColorChooseView(mKeyViewMap.get("appwidget_color_background_today_list"), getString(R.string.widget_theme_color_background_today), mWidgetProperties.getColorBackgroundTodayList(), "appwidget_color_background_today_list");
                mCheckBoxHeaderDivider.setChecked(mWidgetProperties.getHeaderDivider());
            } else if (mWidgetProperties.getWidgetType() == WidgetType.DAY) {
                setupColorChooseView(mKeyViewMap.get("appwidget_color_text_days_ahead"), getString(R.string.widget_theme_color_days_ahead), mWidgetProperties.getColorTextDaysAhead(), "appwidget_color_text_days_ahead");
            }
        }
    }

    /**
     * Assigned only by setupHeaderDivider; setColorChooseViews uses it for AGENDA and TASK
     * widgets.
     */
    protected CheckBox mCheckBoxHeaderDivider;
    /**
     * Needs contentView to contain the header divider row, because that view is used without a
     * null check.
     */
    protected void setupHeaderDivider(View contentView) {
        LinearLayout layoutDivider = (LinearLayout) contentView.findViewById(R.id.appwidget_preference_header_divider);

        TextView title = (TextView) layoutDivider.findViewById(R.id.appwidget_title);
        title.setText(getString(R.string.widget_prefs_header_divider));

        TextView summary = (TextView) layoutDivider.findViewById(R.id.appwidget_summary);
        // When theming is disabled, the summary shows the pro-feature label in the pro color
        // instead of the description.
        summary.setText(getString(mIsWidgetThemingEnabled ? R.string.widget_prefs_header_divider_summary : R.string.pro_feature));
        if(!mIsWidgetThemingEnabled) {
            summary.setTextColor(mActivity.getResources().getColor(R.color.color_pro));
        }

        mCheckBoxHeaderDivider = (CheckBox) layoutDivider.findViewById(R.id.appwidget_preference_checkbox);
        // The checkbox itself is disabled when theming is off; clicks on the whole row are handled
        // by the listener below.
        mCheckBoxHeaderDivider.setEnabled(mIsWidgetThemingEnabled);
        mCheckBoxHeaderDivider.setChecked(mWidgetProperties.getHeaderDivider());

        layoutDivider.setVisibility(View.VISIBLE);

        layoutDivider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the checkbox first and then stores its new state, so the stored value
                // always matches what is shown; without theming the click opens the pro dialog
                // instead.
                if(mIsWidgetThemingEnabled) {
                    mCheckBoxHeaderDivider.setChecked(!mCheckBoxHeaderDivider.isChecked());
                    mWidgetProperties.setHeaderDivider(mCheckBoxHeaderDivider.isChecked());
                    updateWidgetPreview(null, null, false);
                } else {
                    openProDialog();
                }
            }
        });
    }

    /**
     * Requires the all-day indicator key to exist in the loaded preferences, since
     * findPreference's result is used without a null check.
     */
    protected void setupAllDayIndicatorPreference() {
        mPrefAllDayIndicator = (MultiSelectListPreference) findPreference("appwidget_widget_allday_indicators");
        String[] mAllDayIndicatorEntries = getResources().getStringArray(R.array.agenda_allday_indicator_entries);
        // Each of the two entries holds a format placeholder filled with a quoted label; any other
        // entry count leaves the entries unformatted.
        if (mAllDayIndicatorEntries.length == 2) {
            mAllDayIndicatorEntries[0] = String.format(mAllDayIndicatorEntries[0], "\""+ getString(R.string.twentyfour) + getString(R.string.hour_short) + "\"");
            mAllDayIndicatorEntries[1] = String.format(mAllDayIndicatorEntries[1], "\""+getString(R.string.all_day)+"\"");
        }

        // The stored values are always "0" and "1", paired with the first two entries.
        String[] mAllDayIndicatorValues = new String[] {"0", "1"};
        mPrefAllDayIndicator.setEntries(mAllDayIndicatorEntries);
        mPrefAllDayIndicator.setEntryValues(mAllDayIndicatorValues);

        mPrefAllDayIndicator.setValues(mWidgetProperties.getAllDayIndicatorsSet());

        // The listener is set before the direct call below, so later user edits arrive through the
        // same handler.
        mPrefAllDayIndicator.setOnPreferenceChangeListener(this);

        // Calling the handler directly with the stored set fills in the summary and re-stores the
        // set. This also refreshes the preview and calls super.onPreferenceChange, just as a user
        // change would.
        onPreferenceChange(mPrefAllDayIndicator, mWidgetProperties.getAllDayIndicatorsSet());
    }
}
