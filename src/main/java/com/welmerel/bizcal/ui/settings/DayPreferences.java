/*
 * Sets up the day settings screen: the parent loads preferences_day through mPreferenceResourceID,
 * then the weather checkbox is removed when Util asks for it, and the birthday checkbox is removed
 * until a birthday calendar has been created.
 */
package com.welmerel.bizcal.ui.settings;

import android.os.Bundle;
import android.preference.Preference;

import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.preference.CheckBoxPreference;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

public class DayPreferences extends WeatherLocationPreferenceFragment implements Preference.OnPreferenceChangeListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //Store global preference to a variable for later use
        mPreferenceResourceID = R.xml.preferences_day;
        // mPreferenceResourceID must be set before this call, because the removals below expect
        // the day preferences to be loaded already.
        super.onCreate(savedInstanceState);
        if(Util.removeWeatherReportSetting()) {
            //remove weather preference
            getPreferenceScreen().removePreference(findPreference("day_show_weather"));
        }
        if(!SettingsHelper.Birthday.isBirthdayCalendarCreated(mActivity)) {
            CheckBoxPreference prefShowBirthdays = (CheckBoxPreference) findPreference("day_show_birthdays");
            getPreferenceScreen().removePreference(prefShowBirthdays);
        }
    }
}
