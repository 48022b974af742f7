/*
 * Keeps the year view's all-day and task minute settings enabled only while the
 * colour-by-event-length setting equals 1. It checks this both at startup from the stored value
 * and on each change.
 */
package com.welmerel.bizcal.ui.settings;

import android.os.Bundle;
import android.preference.Preference;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.dftsoft.fopz.app.R;

public class YearPreferences extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {

    private Preference mAllDayPreference, mTaskPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_year);
        Preference prefColorEventBasedOnLength = findPreference("year_view_color_based_on_event_length");
        // Only this preference gets the listener, so the handler needs no key check.
        prefColorEventBasedOnLength.setOnPreferenceChangeListener(this);
        mAllDayPreference = findPreference("year_view_allday_events_minutes");
        mTaskPreference = findPreference("year_view_task_minutes");

        int value = Settings.Year.getYearViewColorBasedOnEventLength(getActivity());
        mAllDayPreference.setEnabled(value == 1);
        mTaskPreference.setEnabled(value == 1);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The new value must arrive as an Integer; any other type fails the cast with
        // ClassCastException. Any value other than 1, such as 0 or 2, disables both settings.
        int value = (int) newValue;
        mAllDayPreference.setEnabled(value == 1);
        mTaskPreference.setEnabled(value == 1);
        return true;
    }
}
