/*
 * Keeps weather and location state in SettingsHelper.Weather as JSON strings plus timestamps,
 * fetches new weather from WeatherService using a Google ID token, and maps icon names to
 * drawables. saveLocation and resetLocation clear the cached JSON and zero the weather time, so
 * stored data reads as missing and stale. getLastCurrentWeather backdates that time when a cached
 * entry has no temperature. dayChangedSinceWeatherLoaded compares the stored weather time with now
 * by local calendar day.
 */
package com.welmerel.bizcal.util;

import android.accounts.Account;
import android.content.Context;

import com.welmerel.Weather;
import com.welmerel.WeatherResponse;
import com.welmerel.bizcal.data.api.WeatherService;
import com.welmerel.bizcal.data.ops.AccountLoaderHelper;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.dftsoft.fopz.app.R;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class WeatherUtil {

    /**
     * Gson returns null for null or empty JSON, so an empty cache yields null.
     */
    public static Weather getLastCurrentWeather(Context context) {
        Weather weather = null;

        if (context != null) {
            String currentWeather = SettingsHelper.Weather.getLastCurrentWeather(context);
            weather = new Gson().fromJson(currentWeather, Weather.class);

            // A parsed entry without a temperature is discarded, and the stored weather time
            // becomes now minus 3,600,000 ms, so it looks an hour old. The bad JSON itself stays
            // in settings.
            if (weather != null && weather.getTemp() == null) {
                 weather = null;

                SettingsHelper.Weather.setLastWeatherTime(context, System.currentTimeMillis() - (60 * 60 * 1000));
            }
        }

        return weather;
    }

    /**
     * Empty storage yields null here too, but forecast entries are not checked for missing
     * temperatures.
     */
    public static Weather[] getLastForecastWeather(Context context) {
        Weather[] weather = null;

        if (context != null) {
            String forecastWeather = SettingsHelper.Weather.getLastForecastWeather(context);
            weather = new Gson().fromJson(forecastWeather, Weather[].class);
        }

        return weather;
    }

    /**
     * Returns true only when the lat/long string differs from the stored one; cityName is saved
     * only then. The location time is refreshed whenever latitudeLongitude is non-null. For
     * example, passing the stored value again returns false and updates only the timestamp. A null
     * context or lat/long writes nothing and returns false.
     */
    public static boolean saveLocation(Context context, String cityName, String latitudeLongitude) {
        boolean locationChanged = false;

        if (context != null && latitudeLongitude != null) {
            locationChanged = !latitudeLongitude.equals(SettingsHelper.Weather.getLastLocationLatLong(context));

            if (locationChanged) {
                SettingsHelper.Weather.setLastLocationName(context, cityName);
                SettingsHelper.Weather.setLastLocationLatLong(context, latitudeLongitude);
                // clear the old values
                SettingsHelper.Weather.setLastCurrentWeather(context, "");
                SettingsHelper.Weather.setLastForecastWeather(context, "");
                SettingsHelper.Weather.setLastWeatherTime(context, 0);   // enforce update
            }
            SettingsHelper.Weather.setLastLocationTime(context, System.currentTimeMillis());
        }

        return locationChanged;
    }

    /**
     * Blanks all six location and weather values. The empty JSON strings make both getLast methods
     * return null afterwards.
     */
    public static void resetLocation(Context context) {
        if (context != null) {
            SettingsHelper.Weather.setLastLocationName(context, "");
            SettingsHelper.Weather.setLastLocationLatLong(context, "");
            SettingsHelper.Weather.setLastLocationTime(context, 0);
            SettingsHelper.Weather.setLastCurrentWeather(context, "");
            SettingsHelper.Weather.setLastForecastWeather(context, "");
            SettingsHelper.Weather.setLastWeatherTime(context, 0);
        }
    }

    /**
     * Blocks the calling thread until the callback delivers a result. Returns null on empty input,
     * when there are no Google accounts, when no account yields a token, or when the request fails.
     */
    public static WeatherResponse queryWeatherResponse(Context context, String requestLatLonString) {
        WeatherResponse weatherResponse;

        if (context == null || requestLatLonString == null || requestLatLonString.length() == 0) {
            return null;
        }

        // get all Google accounts installed on device
        Account[] accounts = AccountLoaderHelper.loadGoogleAccounts(context, true);
        if (accounts == null || accounts.length == 0) {
            return null;
        }

        String googleIdToken = null;
        int i = 0;
        boolean accountFound = false;

        // Tries accounts in order and stops at the first token. For example, with three accounts
        // where the first throws and the second succeeds, the third is never tried.
        while (i < accounts.length && !accountFound) {
            try {
                String audienceValue = "server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com";
                // The "audience:" prefix makes GoogleAuthUtil return an ID token issued for that
                // server client id, not an OAuth access token.
                googleIdToken = GoogleAuthUtil.getToken(context, accounts[i], "audience:"+audienceValue);
                accountFound = true;
            } catch (IOException | GoogleAuthException | SecurityException e) {
                // continue with next account on error
            }
            i++;
        }
        if (!accountFound) {
            return null;
        }

        WeatherService.ApiServiceWeather weatherService = WeatherService.getWeatherService(context);

        // Capacity 1 is enough because each callback path adds exactly one element. Results are
        // wrapped in an array because a BlockingQueue rejects null elements, and a failed request
        // must still deliver null.
        final BlockingQueue<WeatherResponse[]> blockingQueue = new ArrayBlockingQueue<>(1);

        Call<WeatherResponse> weatherResponseCall = weatherService.getWeather(googleIdToken, requestLatLonString);
        weatherResponseCall.enqueue(new Callback<WeatherResponse>() {
            @Override
            public void onResponse(Call<WeatherResponse> call, Response<WeatherResponse> response) {
                if (response.isSuccessful()) {
                    WeatherResponse weatherResponseLocal = response.body();
                    if (weatherResponseLocal != null) {
                        blockingQueue.add(new WeatherResponse[]{weatherResponseLocal});
                    } else {
                        blockingQueue.add(new WeatherResponse[]{null});
                    }

                } else {
                    LogUtil.logE("WeatherUtil", "response not successful!");
                    blockingQueue.add(new WeatherResponse[]{null});
                }
            }

            @Override
            public void onFailure(Call<WeatherResponse> call, Throwable t) {
                LogUtil.logE("WeatherUtil", "total fail on weather request!");
                blockingQueue.add(new WeatherResponse[]{null});
            }
        });

        try {
            // take() waits with no timeout until the callback queues a result.
            weatherResponse = blockingQueue.take()[0];
        } catch (InterruptedException e) {
            weatherResponse = null;
            LogUtil.logException(e);
        }
        return weatherResponse;
    }



    /**
     * A null or unrecognized icon maps to the cloudy drawable. With largeWeatherIcon, only
     * "clear-night" and "partly-cloudy-night" are rewritten to their day forms; for example,
     * "clear-night" becomes "clear-day".
     */
    public static int getWeatherResource(String icon, boolean largeWeatherIcon) {
        if (icon == null) {
            return R.drawable.ill_weather_cloudy;
        }
        if (largeWeatherIcon && ("partly-cloudy-night".equals(icon) || "clear-night".equals(icon))) {
            icon = icon.replace("night", "day");
        }
        switch (icon) {
            case "clear-night":
                return R.drawable.ill_weather_clear_night;
            case "partly-cloudy-day":
                return R.drawable.ill_weather_partly_cloudy_day;
            case "partly-cloudy-night":
                return R.drawable.ill_weather_partly_cloudy_night;
            case "thunderstorm":
                return R.drawable.ill_weather_thunderstorm;
            case "wind":
                return R.drawable.ill_weather_wind;
            case "snow":
                return R.drawable.ill_weather_snow;
            case "sleet":
                return R.drawable.ill_weather_sleet;
            case "rain":
                return R.drawable.ill_weather_rain;
            case "fog":
                return R.drawable.ill_weather_fog;
            case "cloudy":
                return R.drawable.ill_weather_cloudy;
            case "clear-day":
                return R.drawable.ill_weather_clear_day;
            default:
                return R.drawable.ill_weather_cloudy;
        }
    }


    /**
     * Both times use the current timezone offset. For example, weather loaded at 23:50 and checked
     * at 00:10 the next day gives true. A stored 0, as after resetLocation, falls on a 1970 day
     * and so also gives true.
     */
    public static boolean dayChangedSinceWeatherLoaded(Context context) {
        long timeInMillis = System.currentTimeMillis();
        int tzoffset = Calendar.getInstance().getTimeZone().getOffset(timeInMillis);

        return DateTimeUtil.getJulianDay(SettingsHelper.Weather.getLastWeatherTime(context), tzoffset) != DateTimeUtil.getJulianDay(timeInMillis, tzoffset);
    }
}
