/*
 * Configures the agenda list widget's settings pages on top of the shared list preference
 * fragment. onCreate hands the base class a three-slot array of preference XML resources. Then,
 * depending on mCurrentPageNumber, it binds preferences to values from mWidgetProperties, or
 * removes them when pro features are hidden or voice input can't be used. onCreateView builds
 * color pickers only on page 1 with pro features shown, filling rows 2 and 3 and hiding row 4. The
 * array field is protected and read inside onCreate, so a subclass can replace it before calling
 * this onCreate.
 */
package com.welmerel.bizcal.appwidgets.configuration.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welmerel.bizcal.languageparsing.LanguageParser;
import com.welmerel.bizcal.preference.CheckBoxPreference;
import com.welmerel.bizcal.util.StoreUtil;
import com.dftsoft.fopz.app.R;

public class WidgetPreferenceFragmentListAgenda extends WidgetPreferenceFragmentList {

    /**
     * Read by onCreate when it calls the base onCreate, so any reassignment by a subclass has to
     * happen before that call.
     */
    protected int[] mPreferenceXMLIds = new int[] {R.xml.preferences_appwidget_agenda_basics, 0, R.xml.preferences_appwidget_agenda_advanced};

    /**
     * Lint's missing-super check is suppressed because this calls the base class's two-argument
     * onCreate overload, passing the XML array, instead of onCreate(icicle). The switch below
     * reads mCurrentPageNumber only after that call.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle, mPreferenceXMLIds);

        switch (mCurrentPageNumber) {
            case 0:
                // Calendars/Tasks
                addPreference("appwidget_list_show_empty_days", mWidgetProperties.isShowEmptyDays());
                // The returned preference is cast and kept in the shared field so its enabled
                // state can be set just below; the cast assumes this key maps to a
                // CheckBoxPreference.
                mCheckBoxPreferenceBirthdayBadge = (CheckBoxPreference) addPreference("appwidget_colorbox_birthday_badge", mWidgetProperties.isColorBoxBirthdayBadge());

                // the birthday badge is only available for colorbox layouts 1, 2 and 5
                if (mPreferenceColorBoxLayout != null && mCheckBoxPreferenceBirthdayBadge != null) {
                    // For example, a layout value of 3 disables the badge checkbox while 5 enables
                    // it; when either reference is null the state is left untouched.
                    if (mPreferenceColorBoxLayout.getValue() == 1 || mPreferenceColorBoxLayout.getValue() == 2 || mPreferenceColorBoxLayout.getValue() == 5) {
                        mCheckBoxPreferenceBirthdayBadge.setEnabled(true);
                    } else {
                        mCheckBoxPreferenceBirthdayBadge.setEnabled(false);
                    }
                }
                break;
            case 2:
                // List Settings
                addPreference("appwidget_list_show_end_time", mWidgetProperties.isListShowEndTime());

                // With pro features shown, the day font size and subtask preferences are bound;
                // otherwise the font size category and the subtask entry are removed from the
                // screen.
                if (!StoreUtil.hideNotActivatedProFeatures()) {
                    addPreference("appwidget_font_day", mWidgetProperties.getFontSizeDay());
                    addPreference("appwidget_list_show_subtasks", mWidgetProperties.isShowSubTask());

                } else {
                    removePreference("appwidget_agenda_task_pref_category_fonsizes");
                    removePreferenceInCategory("appwidget_agenda_task_pref_category_tasks", "appwidget_list_show_subtasks");
                }
                addPreference("appwidget_show_weeknumbers", mWidgetProperties.isShowWeekNumbers());
                addPreference("appwidget_task_show_overdue", mWidgetProperties.isShowOverdueTasks());
                addPreference("appwidget_task_show_nodue", mWidgetProperties.isShowNodueTasks());


                addPreference("appwidget_button_new_task", mWidgetProperties.isShowTaskButton());

                // Voice input button
                if (!LanguageParser.isSupportedVoiceInputLanguage() || !LanguageParser.isVoiceInputAvailable(mActivity)) {
                    // The voice input entry is dropped when the language is unsupported or voice
                    // input is unavailable; the checkbox is only bound when both checks pass.
                    removePreferenceInCategory("appwidget_agenda_task_pref_category_buttons", "appwidget_button_new_event_task_voiceinput");
                } else {
                    addPreference("appwidget_button_new_event_task_voiceinput", mWidgetProperties.isShowVoiceInputButton());
                }

                addPreference("appwidget_list_show_header_add_btn", mWidgetProperties.isShowHeaderAddButtons());
                addPreference("appwidget_list_indent_header", mWidgetProperties.isIndentHeader());


                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        //only for APPEARANCE (Page 2) rows 2-4
        if (rootView != null && mCurrentPageNumber == 1 && !StoreUtil.hideNotActivatedProFeatures()) {

            // Row setup runs only for page 1 with pro features shown; on other pages, or with a
            // null view, the base view is returned unchanged.
            setupHeaderDivider(rootView);
            // ROW 2
            mLayoutRow2 = (LinearLayout) rootView.findViewById(R.id.appwidget_appearance_row2);
            // The row is drawn at half opacity while widget theming is off and fully opaque when
            // it is on.
            mLayoutRow2.setAlpha(mIsWidgetThemingEnabled ? 1.0f : 0.5f);

            // Entries are inflated with attachToRoot false, so the row only supplies layout
            // parameters and nothing is added to it here.
            ViewGroup linesEntry = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow2, false);
            ViewGroup dayEntry = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow2, false);
            ViewGroup buttonsEntry = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow2, false);
            ViewGroup backgroundtodayEntry = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow2, false);

            // Each call pairs one inflated entry with a label resource, the current color from
            // mWidgetProperties and a preference key.
            setupColorChoosePreference(mLayoutRow2, linesEntry, R.string.widget_theme_color_lines, mWidgetProperties.getColorDivider(), "appwidget_color_divider");
            setupColorChoosePreference(mLayoutRow2, dayEntry, R.string.widget_theme_color_day, mWidgetProperties.getColorTextListHeader(), "appwidget_color_text_listheader");
            setupColorChoosePreference(mLayoutRow2, buttonsEntry, R.string.widget_theme_color_buttons, mWidgetProperties.getColorButtons(), "appwidget_color_buttons");
            setupColorChoosePreference(mLayoutRow2, backgroundtodayEntry, R.string.widget_theme_color_background_today, mWidgetProperties.getColorBackgroundTodayList(), "appwidget_color_background_today_list");


            // ROW 3
            mLayoutRow3 = (LinearLayout) rootView.findViewById(R.id.appwidget_appearance_row3);
            mLayoutRow3.setAlpha(mIsWidgetThemingEnabled ? 1.0f : 0.5f);

            // Row 3 gets one real color entry and three invisible ones, giving it four slots like
            // row 2.
            ViewGroup backgroundEntry = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow3, false);
            ViewGroup empty1 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow3, false);
            ViewGroup empty2 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow3, false);
            ViewGroup empty3 = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow3, false);

            setupColorChoosePreference(mLayoutRow3, backgroundEntry, R.string.widget_theme_color_list, mWidgetProperties.getColorListBackground(), "appwidget_color_list_background");
            setupInvisibleColorChoosePreference(mLayoutRow3, empty1);
            setupInvisibleColorChoosePreference(mLayoutRow3, empty2);
            setupInvisibleColorChoosePreference(mLayoutRow3, empty3);


            // ROW 4
            mLayoutRow4 = (LinearLayout) rootView.findViewById(R.id.appwidget_appearance_row4);
            // hide
            mLayoutRow4.setVisibility(View.GONE);
        }

        // Returned as is, whether or not rows were set up.
        return rootView;
    }

}
