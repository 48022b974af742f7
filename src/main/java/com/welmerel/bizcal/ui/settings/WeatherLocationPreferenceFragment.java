/*
 * Handles a weather location preference that holds either a typed place or an empty value that
 * shows the auto-detect text; the XML comes through mPreferenceResourceID. Choosing the
 * manual-entry item opens a text dialog whose result returns in onActivityResult. Choosing the
 * empty value without location permission starts a permission request, answered in
 * onRequestPermissionsResult. mWeatherOldLocation holds the last accepted value so a cancelled or
 * blank entry can restore it, and switchPrefs is an empty hook called after accepted changes.
 */
package com.welmerel.bizcal.ui.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;

import com.welmerel.bizcal.appwidgets.provider.WidgetProvider;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderDayPro;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.permissions.LocationPermissionGroupHandler;
import com.welmerel.bizcal.permissions.PermissionGroup;
import com.welmerel.bizcal.permissions.PermissionGroupHandlerCallback;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.preference.LocationPreference;
import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.LocationDialogFragment;
import com.welmerel.bizcal.ui.dialogs.PermissionDialogFragment;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.util.WeatherUtil;
import com.dftsoft.fopz.app.R;

import java.util.Arrays;

public class WeatherLocationPreferenceFragment extends BasePreferenceFragment implements
        Preference.OnPreferenceChangeListener, PermissionGroupHandlerCallback {

    /**
     * Read in onCreate but never assigned in this class, so it has to hold a preference XML
     * resource id before onCreate runs.
     */
    protected int mPreferenceResourceID;
    protected LocationPreference mPrefWeatherLocation;
    /**
     * Last accepted location; an empty string selects the auto-detect summary text.
     */
    private String mWeatherOldLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(mPreferenceResourceID);

        // Stored on the activity so that the rationale dialog result, request code 557, can reach
        // it later in onActivityResult.
        mActivity.mLocationPermissionGroupHandler = new LocationPermissionGroupHandler(mActivity, this);

        // When the setting is removed, mPrefWeatherLocation and mWeatherOldLocation are never
        // assigned and stay null.
        if (Util.removeWeatherReportSetting()) {
            Preference prefWeather = findPreference("day_weather_location");
            getPreferenceScreen().removePreference(prefWeather);
        } else {

            mPrefWeatherLocation = (LocationPreference) findPreference("day_weather_location");

            mPrefWeatherLocation.setOnPreferenceChangeListener(this);

            mWeatherOldLocation = Settings.Day.getDayWeatherLocation(mActivity);

            // An intent extra lets a caller open the location picker straight away, as if the
            // preference had been clicked.
            if (mActivity.getIntent().getBooleanExtra("set_weather_location", false)) {
                mPrefWeatherLocation.onClickPass();
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // Stays false for the manual-entry choice, so the framework does not store that item's
        // label as the location. The dialog result sets the real value later.
        boolean ret = false;

        if (preference == mPrefWeatherLocation) {
            // Compared with the localized label of the manual-entry item, so the list entry and
            // this string must match.
            if (newValue.equals(getString(R.string.manually_enter_location))) {

                String oldValue = mActivity.getString(R.string.pref_day_weather_location);
                Bundle extras = LocationDialogFragment.createBundle(oldValue, "");

                // Request code 556 routes the dialog result back to onActivityResult.
                DialogActivity.open(this, 556, LocationDialogFragment.class, extras);
            } else {
                String location = (String) newValue;
                mWeatherOldLocation = location;
                // An empty value without location permission starts a permission request, whose
                // answer comes back with code 231. The change is still accepted whether or not
                // permission is later granted.
                if ("".equals(newValue) && !PermissionGroupHelper.hasLocationPermission(mActivity))
                    requestPermissions(PermissionGroup.LOCATION, 231);

                // Called for every accepted value, typed or empty, before the switchPrefs hook.
                WeatherUtil.resetLocation(mActivity);

                switchPrefs(location);

                ret = true;
            }
        }
        return ret;
    }

    @Override
    public void permissionGranted(String[] permission) {
    }

    @Override
    public void showRationaleMessage(String[] permissions) {
        // Only the exact LOCATION group gets a message; any other permission set is ignored.
        if (permissions != null && Arrays.equals(permissions, PermissionGroup.LOCATION)) {
            Bundle messageBundle = PermissionDialogFragment.createBundle(permissions,
                    getString(R.string.permission_location_weather_desc), false);
            // Code 557 brings the user's answer back so onActivityResult can request permission
            // again.
            DialogActivity.open(this, 557, PermissionDialogFragment.class, messageBundle);
        }
    }

    @Override
    public void showSystemSettingsMessage(String[] permissions, Intent intentToStartSystemSettings) {
        if (permissions != null && Arrays.equals(permissions, PermissionGroup.LOCATION)) {
            Bundle messageBundle = PermissionDialogFragment.createBundle(permissions,
                    getString(R.string.permission_location_weather_desc), true);
            // Code 0 matches no branch in onActivityResult, so its result goes to the superclass.
            DialogActivity.open(this, 0, PermissionDialogFragment.class, messageBundle);
        }
    }

    /**
     * Empty here. It is called with the new location after each accepted change and with null
     * after a permission answer.
     */
    public void switchPrefs(String location) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 556) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // Surrounding spaces are dropped, so an all-space entry counts as blank and
                    // falls back to the previous location; for example, "  " becomes "" and then
                    // mWeatherOldLocation.
                    String text = data.getStringExtra("text").trim();

                    if (text.length() == 0)
                        text = mWeatherOldLocation;

                    mPrefWeatherLocation.setValue(text);
                    // The text is blank only when the old location was blank too. It then shows
                    // the auto-detect text in one of two forms, depending on current permission.
                    mPrefWeatherLocation.setSummary(text.length() == 0 ? getString(PermissionGroupHelper.hasLocationPermission(mActivity) ? R.string.automatically_detect_location : R.string.automatically_detect_location_permission_missing) : text);
                    mWeatherOldLocation = text;
                } catch (IllegalArgumentException e) {
                    LogUtil.logException(e);
                }

            } else {
                // Any result other than OK, such as a cancelled dialog, puts back the previous
                // value and its matching summary.
                mPrefWeatherLocation.setValue(mWeatherOldLocation);
                mPrefWeatherLocation.setSummary(mWeatherOldLocation.length() == 0 ? getString(PermissionGroupHelper.hasLocationPermission(mActivity) ? R.string.automatically_detect_location : R.string.automatically_detect_location_permission_missing) : mWeatherOldLocation);
            }
        } else if (requestCode == 557) {
            if (resultCode == Activity.RESULT_OK) {
                // Checked for null before requesting permission again after the user accepted the
                // rationale.
                if (mActivity.mLocationPermissionGroupHandler != null) {
                    mActivity.mLocationPermissionGroupHandler.requestPermissionFromRationale();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 231) {

            // An interrupted request delivers empty result arrays
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // On a grant, the summary switches to auto-detect and every day-pro widget is
                // refreshed. A failure during the refresh is only logged.
                mPrefWeatherLocation.setSummary(R.string.automatically_detect_location);

                try {
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mActivity.getApplicationContext());
                    if (appWidgetManager != null) {
                        WidgetProvider.updateAllWidgetsOfProvider(
                                mActivity,
                                appWidgetManager,
                                WidgetProviderDayPro.class,
                                true,
                                true);
                    }
                } catch (Exception e) {
                    LogUtil.logException(e);
                }
            } else {
                mPrefWeatherLocation.setSummary(R.string.automatically_detect_location_permission_missing);
            }
            // Runs for granted and denied answers alike.
            switchPrefs(null);
        }
    }
}
