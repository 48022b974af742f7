/*
 * Builds the agenda settings screen: the parent fragment loads the preference XML named by
 * mPreferenceResourceID, then onCreate fills the all-day indicator choices, chooses whether the
 * weather checkbox or the weather location entry is shown, and hides locked pro entries.
 * onPreferenceChange keeps the all-day summary current. switchPrefs swaps the weather checkbox and
 * location entry inside mPreferenceCategory. The static helpers read and write the stored all-day
 * indicator set, so other code can turn it into a number or seed its default without this
 * fragment.
 */
package com.welmerel.bizcal.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.preference.CheckBoxPreference;
import com.welmerel.bizcal.preference.IntListPreference;
import com.welmerel.bizcal.preference.MultiSelectListPreference;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds the all-day indicator, the header category and the weather checkbox so onPreferenceChange
 * and switchPrefs can reach them after onCreate.
 */
public class AgendaPreferences extends WeatherLocationPreferenceFragment implements Preference.OnPreferenceChangeListener {
    private MultiSelectListPreference mPrefAlldayIndicator;
    private PreferenceCategory mPreferenceCategory;
    private CheckBoxPreference mPrefShowWeather;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //Store global preference to a variable for later use
        mPreferenceResourceID = R.xml.preferences_agenda;
        // mPreferenceResourceID is set before this call so it is in place when the parent's
        // onCreate runs; the findPreference lookups below expect the screen's preferences to exist
        // once the call returns.
        super.onCreate(savedInstanceState);

        String[] alldayEntries = getResources().getStringArray(R.array.agenda_allday_indicator_entries);
        //fill in the placeholders of the entries
        if(alldayEntries.length == 2){
            // The placeholders are filled only when the resource array has exactly two entries;
            // otherwise the entries are shown as they are. Each inserted label is wrapped in
            // double quotes.
            alldayEntries[0] = String.format(alldayEntries[0], "\"" + getString(R.string.twentyfour) + getString(R.string.hour_short) + "\"");
            alldayEntries[1] = String.format(alldayEntries[1], "\"" + getString(R.string.all_day) + "\"");
        }
        // The values match the entries by position: "0" is the 24-hour label and "1" is the
        // all-day label. transformAllDayIndicatorInt, setSummary and setAgendaIndicatorsDefValues
        // use the same two strings.
        String[] alldayValues = {"0","1"};

        mPrefAlldayIndicator = (MultiSelectListPreference) findPreference("agenda_allday_indicator");
        mPrefAlldayIndicator.setEntries(alldayEntries);
        mPrefAlldayIndicator.setEntryValues(alldayValues);
        // With no stored set, both options are preselected, which is the same default that
        // setAgendaIndicatorsDefValues writes.
        if(Settings.Agenda.getAgendaAlldayIndicator(getActivity()) == null) {
            mPrefAlldayIndicator.setValues(alldayValues);
        }
        mPrefAlldayIndicator.setOnPreferenceChangeListener(this);
        // Called by hand to set the starting summary from the stored set; a null or empty set
        // leaves the summary blank through setSummary.
        onPreferenceChange(mPrefAlldayIndicator, Settings.Agenda.getAgendaAlldayIndicator(getActivity()));

        mPreferenceCategory = (PreferenceCategory) findPreference("agenda_pref_category_header");
        mPrefShowWeather = (CheckBoxPreference) findPreference("agenda_show_weather");

        // Exactly one of three layouts results: no weather entry at all, the location entry
        // standing in for the checkbox, or the checkbox alone.
        if(Util.removeWeatherReportSetting()) {
            //remove weather preference
            mPreferenceCategory.removePreference(mPrefShowWeather);
        } else if("".equals(Settings.Day.getDayWeatherLocation(mActivity)) && !PermissionGroupHelper.hasLocationPermission(mActivity)) {
            //remove show weather
            mPreferenceCategory.removePreference(mPrefShowWeather);
            //set onPreferenceChangeListener on weather location, when location permission will be present then show weather will be shown and location will be removed
            mPrefWeatherLocation.setTitle(mPrefShowWeather.getTitle());
            // Registering this fragment sends location changes to onPreferenceChange, which passes
            // them to the parent's handler before its own switch.
            mPrefWeatherLocation.setOnPreferenceChangeListener(this);
        } else {
            //remove location because there is already a location permission or a location
            mPreferenceCategory.removePreference(mPrefWeatherLocation);
        }

        //remove pro preferences if they are not activated
        if(StoreUtil.hideNotActivatedProFeatures()) {
            CheckBoxPreference prefContact = (CheckBoxPreference) findPreference("agenda_show_linked_contact");
            getPreferenceScreen().removePreference(prefContact);
            prefContact = (CheckBoxPreference) findPreference("agenda_colorize_event_title");
            getPreferenceScreen().removePreference(prefContact);
            PreferenceCategory pc = (PreferenceCategory) findPreference("color_box_layout_category");
            pc.removePreference((IntListPreference) pc.findPreference("agenda_color_box_layout"));
            pc.removePreference((IntListPreference) pc.findPreference("agenda_color_box_size"));

            // Looked up in the category rather than on the screen, and checked for null, because
            // the else branch above may already have removed the location entry.
            Preference prefLocation = mPreferenceCategory.findPreference("day_weather_location");
            if(prefLocation != null) {
                mPreferenceCategory.removePreference(prefLocation);
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The parent's handler runs first for every key. Only the all-day key is handled here, and
        // the change is always accepted.
        super.onPreferenceChange(preference, newValue);

        switch(preference.getKey()) {
            case "agenda_allday_indicator":
                setSummary(mActivity, mPrefAlldayIndicator, (Set<String>) newValue);
                break;
        }
        return true;
    }

    /**
     * Returns -1 for a null context; otherwise it returns the mapping of the stored set.
     */
    public static int getAllDayIndicatorInt(Context context) {
        int agendaIndicatorAlldayInt = -1;

        if(context != null) {
            agendaIndicatorAlldayInt = transformAllDayIndicatorInt(Settings.Agenda.getAgendaAlldayIndicator(context));
        }

        return agendaIndicatorAlldayInt;
    }

    /**
     * Treats the set as two bits: "0" adds 1 and "1" adds 2. For example, {"0","1"} gives 3, {"1"}
     * gives 2, an empty set gives 0 and null gives -1.
     */
    public static int transformAllDayIndicatorInt(Set<String> values) {
        int agendaIndicatorAlldayInt = -1;

        if(values != null) {
            boolean b0, b1;
            b0 = values.contains("0");
            b1 = values.contains("1");
            if(b0 && !b1){
                agendaIndicatorAlldayInt = 1;
            } else if(!b0 && b1){
                agendaIndicatorAlldayInt = 2;
            } else if(b0 && b1){
                agendaIndicatorAlldayInt = 3;
            } else {
                agendaIndicatorAlldayInt = 0;
            }
        }

        return agendaIndicatorAlldayInt;
    }

    /**
     * Joins the 24-hour label (twentyfour plus hour_short) and the all_day label with ", " when
     * both are present; e.g. {"1"} yields only the all_day text. A null context or a null or empty
     * set clears the summary.
     */
    public static void setSummary(Context c, MultiSelectListPreference pref, Set<String> newValue) {
        if(pref != null) {
            if(c == null || newValue == null || (newValue != null && newValue.size() <= 0)) {
                pref.setSummary("");
            } else {
                String string = "";
                boolean b0, b1;
                b0 = newValue.contains("0");
                b1 = newValue.contains("1");

                if(b0) {
                    string += c.getResources().getString(R.string.twentyfour) + c.getResources().getString(R.string.hour_short);
                }
                if(b1) {
                    if(!"".equals(string)) {
                        string += ", ";
                    }
                    string += c.getResources().getString(R.string.all_day);
                }

                pref.setSummary(string);
            }
        }
    }

    /**
     * Writes {"0","1"} only when nothing is stored yet, so a saved choice, including an empty one,
     * is never overwritten.
     */
    public static void setAgendaIndicatorsDefValues(Context context) {
        if(context != null) {
            Set<String> valueSet = Settings.Agenda.getAgendaAlldayIndicator(context);

            if(valueSet == null) {
                valueSet = new HashSet<>();
                valueSet.add("0");
                valueSet.add("1");

                Settings.Agenda.setAgendaAlldayIndicator(context, valueSet);
            }
        }
    }

    @Override
    public void switchPrefs(String location) {
        boolean setToLocation;
        if(location == null) {
            //fall back to the stored day weather location
            location = Settings.Day.getDayWeatherLocation(mActivity);
        }
        // Only an empty location or the "enter manually" text counts as having no usable location.
        setToLocation = "".equals(location) || getString(R.string.manually_enter_location).equals(location);

        // A real location or location permission is enough to show the checkbox, which is then
        // checked. For example, location "" with no permission keeps the location entry and hides
        // the checkbox.
        if(!setToLocation || PermissionGroupHelper.hasLocationPermission(mActivity)) {
            //show the weather checkbox instead of the location
            mPrefShowWeather.setChecked(true);
            mPreferenceCategory.removePreference(mPrefWeatherLocation);
            mPreferenceCategory.addPreference(mPrefShowWeather);
        } else {
            //show the location instead of the weather checkbox
            mPreferenceCategory.addPreference(mPrefWeatherLocation);
            mPreferenceCategory.removePreference(mPrefShowWeather);
        }
    }
}
