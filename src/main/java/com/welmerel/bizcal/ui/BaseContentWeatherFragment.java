/*
 * Base for content fragments that show weather. After the activity is created, it decides whether
 * to show a dummy teaser and loads weather for the last stored location. loadWeatherForLocation
 * uses the current and forecast weather cached in settings while it is recent enough. Otherwise it
 * fetches in the background, stores the result as JSON with a timestamp, and passes it to the
 * subclass's updateWeather. Failures and disabled states go through resetWeather, which clears
 * both weather fields and calls updateWeather with nulls.
 */
package com.welmerel.bizcal.ui;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;

import com.welmerel.Weather;
import com.welmerel.WeatherResponse;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.settings.DayPreferences;
import com.welmerel.bizcal.ui.settings.SettingsActivity;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.IntentUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.util.WeatherUtil;
import com.dftsoft.fopz.app.R;
import com.google.gson.Gson;

import java.util.Calendar;

public abstract class BaseContentWeatherFragment extends BaseContentFragment {

    /**
     * Must be true, or dummy mode must be on, for loadWeatherForLocation to load anything.
     */
    protected boolean mSettingShowWeather;
    protected boolean mShowDummyWeather;
    protected Weather mCurrentWeather;
    /**
     * Daily forecast, which holds exactly eight entries after a fetch.
     */
    protected Weather[] mWeather;
    /**
     * Coordinates of the weather last shown; while it is null, handleClickOnWeather opens the day
     * settings to pick a location instead of a weather intent.
     */
    protected String mLocalityLatLong;

    protected MainActivity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be a MainActivity, or this cast fails.
        mActivity = ((MainActivity) getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The dummy teaser is only considered for users who lack pro feature 7.
        if (ProUtil.isFeatureEnabled(mActivity, mActivity, 7)) {
            mShowDummyWeather = false;
        } else {
            mShowDummyWeather = showDummyWeather();
        }

        loadWeather();
    }

    protected abstract void updateWeather(String locationName, String locationLatLong);

    protected abstract void showWeatherError();

    protected void handleClickOnWeather() {
        if (!ProUtil.isFeatureEnabled(mActivity, mActivity, 7)) {
            // onActivityResult handles the result of request code 344.
            startActivityForResult(GoProActivity.getIntent(mActivity, 7, "pro_package_full"), 344);
        } else if (mLocalityLatLong == null) {
            Intent intent = SettingsActivity.getIntent(mActivity, DayPreferences.class.getName(), mActivity.getString(R.string.day));
            intent.putExtra("set_weather_location", true);
            mActivity.startActivity(intent);
        } else {
            startActivity(IntentUtil.getIntentWeather(mLocalityLatLong));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 344) {
            // 0 is Activity.RESULT_CANCELED. On cancel the dummy is hidden and today's Julian day
            // is saved, so showDummyWeather returns false for the rest of today.
            if (resultCode == 0) {
                mShowDummyWeather = false;
                resetWeather();
                SettingsHelper.Weather.setShowDummyWeatherJulianDay(mActivity, DateTimeUtil.getJulianDay(Calendar.getInstance()));
            }
        }
    }

    protected void loadWeather() {
        if (!mSettingShowWeather && !mShowDummyWeather) {
            resetWeather();
        }

        loadWeatherForLocation(
            SettingsHelper.Weather.getLastLocationName(mActivity),
            SettingsHelper.Weather.getLastLocationLatLong(mActivity),
            false);
    }

    public void loadWeatherForLocation(@Nullable final String name, @Nullable final String locationLatLong, boolean forceUpdate) {
        if (!ProUtil.isFeatureEnabled(mActivity, mActivity, 7)
            || (!mSettingShowWeather && !mShowDummyWeather)) {
            resetWeather();
            return;
        }

        // dont refresh weather once per hour or once per day without internet
        if (!forceUpdate && ((SettingsHelper.Weather.getLastWeatherTime(mActivity) > (System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS)) && !WeatherUtil.dayChangedSinceWeatherLoaded(mActivity)
            || (!Util.isDeviceOnline(mActivity) && (SettingsHelper.Weather.getLastWeatherTime(mActivity) > (System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS)) && !WeatherUtil.dayChangedSinceWeatherLoaded(mActivity)))) {
            // This cached branch is taken when, for example, the device is online and weather was
            // loaded 30 minutes ago on the same day, or it is offline and weather was loaded 5
            // hours ago on the same day. Weather 2 hours old while online, a change of day, or
            // forceUpdate leads to the fetch branch.
            mCurrentWeather = WeatherUtil.getLastCurrentWeather(mActivity);
            mWeather = WeatherUtil.getLastForecastWeather(mActivity);

            mLocalityLatLong = locationLatLong;

            updateWeather(name, locationLatLong);
        } else {
            if (mActivity != null) {
                new AsyncTask<Void, Void, WeatherResponse>() {
                    @Override
                    protected WeatherResponse doInBackground(Void... params) {
                        return WeatherUtil.queryWeatherResponse(mActivity, locationLatLong);
                    }

                    @Override
                    protected void onPostExecute(WeatherResponse response) {
                        if (response == null) {
                            resetWeather();
                            return;
                        }

                        mCurrentWeather = response.getCurrently();
                        // Exactly eight days are kept; a daily list shorter than eight, or a
                        // missing daily block, throws inside the try and resets the weather.
                        Weather[] weatherArray = new Weather[8];
                        try {
                            System.arraycopy(response.getDaily().getData().toArray(new Weather[response.getDaily().getData().size()]), 0, weatherArray, 0, weatherArray.length);
                        } catch (Exception e) {
                            resetWeather();
                            return;
                        }
                        mWeather = weatherArray;

                        SettingsHelper.Weather.setLastCurrentWeather(mActivity, new Gson().toJson(mCurrentWeather));
                        SettingsHelper.Weather.setLastForecastWeather(mActivity, new Gson().toJson(mWeather));
                        // This timestamp is what the one-hour and one-day cache checks compare
                        // against on the next call.
                        SettingsHelper.Weather.setLastWeatherTime(mActivity, System.currentTimeMillis());

                        mLocalityLatLong = locationLatLong;

                        updateWeather(name, locationLatLong);
                    }
                }.execute();
            }
        }
    }

    public void resetWeather() {
        mCurrentWeather = null;
        mWeather = null;
        updateWeather(null, null);
    }

    private boolean showDummyWeather() {
        LocationManager lm = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);

        boolean networkEnabled = false;
        try {
            // Any failure is logged, and the provider then counts as disabled.
            networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            LogUtil.logException(e);
        }

        Calendar today = Calendar.getInstance();

        // For example, on day 28 of the year a non-pro user sees the dummy if the network location
        // provider is on and it was not dismissed today, while day 29 never shows it because 29 %
        // 14 is 1.
        boolean showDummyWeather = !ProUtil.isFeatureEnabled(mActivity, mActivity, 7)
            && (today.get(Calendar.DAY_OF_YEAR) % 14) == 0 // show every 14 days
            && DateTimeUtil.getJulianDay(today) != SettingsHelper.Weather.getShowDummyWeatherJulianDay(mActivity)
            && networkEnabled
            && !Util.removeWeatherReportSetting();

        return showDummyWeather;
    }

}
