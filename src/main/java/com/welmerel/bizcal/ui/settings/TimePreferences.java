/*
 * Edits time settings: the day's start and end, kept in order by handleTimePreferenceChange, and a
 * home time zone that can only be edited while its checkbox is on. Times are minutes of the day,
 * as the 24 * 60 and 23 * 60 values show.
 */
package com.welmerel.bizcal.ui.settings;

import android.os.Bundle;
import android.preference.Preference;

import com.welmerel.bizcal.preference.CheckBoxPreference;
import com.welmerel.bizcal.preference.IntListPreference;
import com.welmerel.bizcal.preference.TimePreference;
import com.welmerel.bizcal.preference.TimezonePreference;
import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.dftsoft.fopz.app.R;

import java.util.TimeZone;

public class TimePreferences extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {

    TimePreference mStart, mEnd;
    TimezonePreference mHomeTimezone;
    CheckBoxPreference mUseHomeTimezone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_time);

        mStart = (TimePreference) findPreference("start_time");
        mStart.setOnPreferenceChangeListener(this);
        mEnd = (TimePreference) findPreference("end_time");
        mEnd.setOnPreferenceChangeListener(this);

        mHomeTimezone = (TimezonePreference) findPreference("home_time_zone");
        mUseHomeTimezone = (CheckBoxPreference) findPreference("use_home_time_zone");
        mUseHomeTimezone.setOnPreferenceChangeListener(this);
        // The zone's enabled state follows the checkbox at creation, and onPreferenceChange
        // updates it on each toggle.
        mHomeTimezone.setEnabled(mUseHomeTimezone.isChecked());
        // An empty stored zone is replaced with the device's default zone id.
        if ("".equals(mHomeTimezone.getValue())) {
            mHomeTimezone.setValue(TimeZone.getDefault().getID());
        }

        IntListPreference weeknumberFormat = (IntListPreference) findPreference("weeknumber_format");
        weeknumberFormat.setSummary(mActivity.getString(R.string.pref_week_weeknumber_format_sum));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newVal) {
        // The new checkbox value is always accepted and only toggles whether the zone can be
        // edited.
        if (preference == mUseHomeTimezone) {
            boolean newValue = (boolean) newVal;
            mHomeTimezone.setEnabled(newValue);
            return true;
        } else {
            return handleTimePreferenceChange(preference, newVal, mStart, mEnd);
        }
    }

    /**
     * Static, so any start and end pair can share the rule. Returns whether the incoming value
     * should be stored; on false, a corrected value was set directly instead. For example, with
     * start 480, picking end 420 sets end to 540 and returns false, so 420 is dropped.
     */
    public static boolean handleTimePreferenceChange(Preference preference, Object newVal, TimePreference start, TimePreference end) {
        int startValue, endValue;
        if (preference == start) {
            startValue = (int) newVal;
            endValue = end.getValue();
        } else {
            startValue = start.getValue();
            endValue = (int) newVal;
        }

        // Intentional whole day
        if (endValue == 0) {
            // An end of 0 is stored as 1440 (end of day) and the incoming change is refused, even
            // when the change was to the start.
            end.setValue(24 * 60);
            return false;
        }

        if (startValue >= endValue) {
            // A start up to 23:00 (1380) moves the end to one hour later, for example start 600
            // gives end 660. A later start is pulled back to one hour before the end, but not
            // before midnight, for example start 1440 with end 1440 gives start 1380.
            if (startValue <= 23 * 60) {
                end.setValue(startValue + 60);
                // If the start changed, it is accepted along with the moved end; if the end
                // changed, the corrected value replaces the user's pick.
                return !(preference == end);
            } else {
                start.setValue(Math.max(0, endValue - 60));
                return !(preference == start);
            }
        }
        return true;
    }
}
