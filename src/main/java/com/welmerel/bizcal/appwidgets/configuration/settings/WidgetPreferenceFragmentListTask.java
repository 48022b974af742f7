/*
 * Configures the task list widget's settings pages by reusing the agenda fragment's setup with
 * task-specific preference XML. onCreate swaps mPreferenceXMLIds before delegating, so the agenda
 * onCreate runs its page logic against the task screens. It then adds a sort order on page 0 and
 * header and week number options on page 2. onPreferenceChange handles the sort order key and
 * hands every other key up the agenda chain.
 */
package com.welmerel.bizcal.appwidgets.configuration.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.welmerel.bizcal.util.StoreUtil;
import com.dftsoft.fopz.app.R;

public class WidgetPreferenceFragmentListTask extends WidgetPreferenceFragmentListAgenda {

    @Override
    public void onCreate(Bundle icicle){
        // Must be assigned before super.onCreate, because the agenda onCreate passes this field to
        // the base class; assigning it afterwards would load the agenda screens.
        mPreferenceXMLIds = new int[] {R.xml.preferences_appwidget_task_basics, 0, R.xml.preferences_appwidget_task_advanced};
        super.onCreate(icicle);

        switch (mCurrentPageNumber) {
            case 0:
                // Calendars/Tasks
                addPreference("appwidget_task_sort_order", mWidgetProperties.getSortOrder());

                // When pro features are shown, three preferences held in base fields are taken out
                // of the calendars category; the lookup and cast assume that category exists on
                // page 0.
                if (!StoreUtil.hideNotActivatedProFeatures()) {
                    PreferenceCategory calendarPreferenceCategory = (PreferenceCategory) findPreference("appwidget_widget_calendars_tasklists_category");
                    calendarPreferenceCategory.removePreference(mPrefCalendarsUseApp);
                    calendarPreferenceCategory.removePreference(mPrefCalendarsIndividual);
                    calendarPreferenceCategory.removePreference(mPrefBirthdaysUseApp);
                }
                break;

            case 2:
                // List Settings
                addPreference("appwidget_list_show_header_add_btn", mWidgetProperties.isShowHeaderAddButtons());
                addPreference("appwidget_list_indent_header", mWidgetProperties.isIndentHeader());
                addPreference("appwidget_show_weeknumbers", mWidgetProperties.isShowWeekNumbers());
                break;
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        switch (preference.getKey()) {
            case "appwidget_task_sort_order":
                // The new value is cast to Integer and stored, then the preview is refreshed and
                // true returned to accept it.
                mWidgetProperties.setSortOrder((Integer) newValue);
                updateWidgetPreview(preference, newValue, true);
                return true;
        }

        return super.onPreferenceChange(preference, newValue);
    }
}
