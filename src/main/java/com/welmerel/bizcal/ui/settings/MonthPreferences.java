/*
 * Builds the month-view settings screen from preferences_month and decides whether the user sees
 * the weather checkbox or the weather-location picker. The choice depends on the stored location
 * and the location permission, and switchPrefs swaps the same two entries for a given location
 * string. Creation also removes the entries hidden by StoreUtil.hideNotActivatedProFeatures. When
 * the event-time checkbox changes, the font size captured at creation is either written back or,
 * for the auto value 100, measured against one of seven columns and stored smaller if the text
 * does not fit.
 */
package com.welmerel.bizcal.ui.settings;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.preference.CheckBoxPreference;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

public class MonthPreferences extends WeatherLocationPreferenceFragment implements Preference.OnPreferenceChangeListener {

    private CheckBoxPreference mPrefShowWeather;
    /**
     * Month text font size read once in onCreate and never updated afterwards. Unchecking event
     * time restores it, even after setFontMonthSetting has stored a smaller value.
     */
    private int mFontSizeMonthText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate runs, so the value is in place for whatever the
        // superclass does during creation.
        mPreferenceResourceID = R.xml.preferences_month;
        super.onCreate(savedInstanceState);

        mPrefShowWeather = (CheckBoxPreference) findPreference("month_show_weather");

        //Auto calculate font size
        mFontSizeMonthText = Settings.UiFontsize.getFontMonthText(mActivity);
        CheckBoxPreference showEventTime = (CheckBoxPreference) findPreference("month_show_event_time");
        showEventTime.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // This listener takes the place of any other on this preference, so the inherited
                // handling is forwarded first.
                MonthPreferences.super.onPreferenceChange(preference, newValue);
                if(!(Boolean) newValue){
                    // Unchecked: write back the size captured in onCreate, but only if the stored
                    // size differs. This undoes a reduction made earlier by setFontMonthSetting.
                    if(mFontSizeMonthText!=Settings.UiFontsize.getFontMonthText(mActivity)) Settings.UiFontsize.setFontMonthText(mActivity, mFontSizeMonthText);
                }else{
                    // Checked: the time prefix now shares each cell with the title, so the size
                    // may need shrinking.
                    setFontMonthSetting();
                }
                return true;
            }
        });

        if(Util.removeWeatherReportSetting()){
            getPreferenceScreen().removePreference(mPrefShowWeather);
        }else {
            // With no stored location and no location permission, the location picker is shown
            // under the checkbox's title and reports changes to this fragment. Otherwise the
            // checkbox is kept and the picker removed.
            if("".equals(Settings.Day.getDayWeatherLocation(mActivity)) && !PermissionGroupHelper.hasLocationPermission(mActivity)){
                getPreferenceScreen().removePreference(mPrefShowWeather);
                mPrefWeatherLocation.setTitle(mPrefShowWeather.getTitle());
                mPrefWeatherLocation.setOnPreferenceChangeListener(this);
            }else{
                getPreferenceScreen().removePreference(mPrefWeatherLocation);
            }
        }
        // Removes the linked-contact popup option and the event-time checkbox. The latter is
        // looked up again by the same key used above.
        if (StoreUtil.hideNotActivatedProFeatures()){
            PreferenceCategory dialogSettings = (PreferenceCategory)findPreference("month_popup_category");
            dialogSettings.removePreference((CheckBoxPreference) dialogSettings.findPreference("month_show_linked_contact_in_popup"));

            CheckBoxPreference mPrefShowTime = (CheckBoxPreference) findPreference("month_show_event_time");
            getPreferenceScreen().removePreference(mPrefShowTime);

        }
    }

    @Override
    public void switchPrefs(String location) {
        // A null location means fall back to the stored weather location.
        if(location==null){
            location = Settings.Day.getDayWeatherLocation(mActivity);
        }

        // && binds tighter than ||, so location permission alone is enough to show the checkbox,
        // whatever the location.
        if (!"".equals(location) && !getString(R.string.manually_enter_location).equals(location) || PermissionGroupHelper.hasLocationPermission(mActivity)) {
            // Showing the checkbox also checks it, so picking a usable location switches weather
            // on.
            mPrefShowWeather.setChecked(true);
            getPreferenceScreen().removePreference(mPrefWeatherLocation);
            getPreferenceScreen().addPreference(mPrefShowWeather);
        } else {
            getPreferenceScreen().addPreference(mPrefWeatherLocation);
            getPreferenceScreen().removePreference(mPrefShowWeather);
        }
    }

    private void setFontMonthSetting(){
        if(mFontSizeMonthText==100){ //auto font size selected
            boolean is24Hour = DateFormat.is24HourFormat(mActivity);

            DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
            // The shorter screen side is used, so the result is the same in portrait and
            // landscape.
            int widthPixels = metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;
            // Integer division: for example, 1080 px gives 154 px per day column.
            int columnWidth = widthPixels / 7;

            Typeface currentTypeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
            Paint testPaintSmall = new Paint();
            testPaintSmall.setAntiAlias(true);
            testPaintSmall.setTypeface(currentTypeface);
            // Only reached when the size is 100, so this is 1.0 times the month_event_title
            // dimension.
            testPaintSmall.setTextSize((mFontSizeMonthText/(float)100)*getResources().getDimension(R.dimen.month_event_title));
            //Start calculating font size
            int currentSize = testPaintSmall.breakText(is24Hour ? "12:30 ABCDEFGH" : "12:30p ABCDEFGH", true, columnWidth, null)-(is24Hour ? 6 : 7);
            int fontSize;
            // Fewer than 2 title characters gives 80. Two to four gives 90, so 9 fitting
            // characters in 24-hour mode (3 left) gives 90. Five or more keeps 100.
            if(currentSize<2){
                fontSize=80;
            }else if(currentSize<=4){
                fontSize=90;
            }else{
                fontSize=100;
            }

            // 100 is not written, so the stored auto value stays unchanged when the text fits.
            if(fontSize!=100) Settings.UiFontsize.setFontMonthText(mActivity, fontSize);
        }
    }
}
