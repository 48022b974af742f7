/*
 * Downloads a remote JSON config at most once per 24 hours and writes its sections into app
 * settings. enqueueWork runs on the caller's side: it applies the time throttle, works out the pro
 * state from the activity and passes it in the intent. onHandleWork then runs in the background,
 * builds or reuses one OkHttp client, and runs the Retrofit call synchronously. It sends each
 * non-null section to a private store method, and non-pro users also get the sale and advertising
 * sections. The download timestamp is written after every attempt, whether it succeeded or not.
 */
package com.welmerel.bizcal.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.data.api.ServerBase;
import com.welmerel.bizcal.ui.sale.UserActivation;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.LocaleUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.PushNotificationsUtil;
import com.welmerel.bizcal.util.StoreUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Random;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

public class RemoteConfigDataDownloadService extends JobIntentService {

    // Lock used while building the shared OkHttpClient.
    private static final Object LOCK = new Object();

    // Shared OkHttpClient so that all requests use one connection pool.
    private static OkHttpClient sOkHttpClient;

    /**
     * Example: a last download 23 hours ago gives 82,800,000 ms, below 86,400,000, so nothing is
     * queued. A stored time of 0 always passes.
     */
    public static void enqueueWork(Activity activity) {
        if (activity == null) {
            return;
        }
        long timeLastDownloaded = SettingsHelper.Setup.getRemoteConfigDataLastTimeDownloadedInMillis(activity);
        if (System.currentTimeMillis() - timeLastDownloaded < 24 * 60 * 60 * 1000) { // 24h
            return;
        }

        // Evaluated here because it needs the activity, then carried to onHandleWork as an intent
        // extra.
        boolean isPro = ProUtil.isFeatureEnabled(activity, activity, 7);
        Intent intent = new Intent();
        intent.putExtra("intent.extra.user.is.pro", isPro);

        // JobIntentService expects the same job id every time work is queued for this service
        // class.
        enqueueWork(activity, RemoteConfigDataDownloadService.class, 1011, intent);
    }

    /**
     * Runs on a background thread, so the blocking execute() below does not hold up the UI.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        Context context = getApplicationContext();
        if (context == null) {
            return;
        }

        // A missing extra counts as non-pro, so the sale and advertising sections would be stored.
        final boolean isPro = intent.getBooleanExtra("intent.extra.user.is.pro", false);

        // Built lazily on the first job and kept in a static field, so later jobs in the same
        // process reuse its connection pool and disk cache.
        if (sOkHttpClient == null) {
            synchronized (LOCK) {
                File cachePath = new File(context.getCacheDir().getAbsolutePath(), "config-http-cache");
                // The disk cache is capped at 8 * 1024 = 8192 bytes.
                Cache httpCache = new Cache(cachePath, 8 * 1024);
                sOkHttpClient = new OkHttpClient.Builder().cache(httpCache).build();
            }
        }

        // HTTPS is used from Lollipop (API 21) upward and plain HTTP below it; the chosen string
        // is passed through ServerBase.url.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ServerBase.url(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP? "https://config-host.example/" : "http://config-host.example/"))
                .client(sOkHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        WebAPIService webAPIService = retrofit.create(WebAPIService.class);
        Call<RemoteConfigData> call = webAPIService.getRemoteConfigData();
        if (call != null) {
            Response<RemoteConfigData> response = null;
            try {
                // On an I/O or parse failure the exception is logged and response stays null, so
                // the finally block stores nothing.
                response = call.execute();
            } catch (Exception e) {
                LogUtil.logException(e);
            } finally {
                // Data is stored only for a 2xx response. Any other status, or an exception, skips
                // storage but still updates the timestamp below.
                if (response != null && response.isSuccessful()) {
                    RemoteConfigData remoteConfigData = response.body();
                    if (remoteConfigData != null) {

                        // Store sale and advertising data if the user is not pro.
                        if (!isPro) {
                            Sale sale;
                            // Store value 1 selects the Play Store sale section and 3 the Samsung
                            // one. Any other value stores no sale data.
                            if (StoreUtil.getActiveStore() == 1) {
                                sale = remoteConfigData.getPlaystoreBC2Sale();
                            } else if (StoreUtil.getActiveStore() == 3) {
                                sale = remoteConfigData.getSamsungBC2Sale();
                            } else {
                                sale = null;
                            }
                            if (sale != null) {
                                storeSaleDataInPreferences(context, sale);
                            }

                            // The advertising section is applied for every store value, not only
                            // when Play Store is active.
                            Advertising advertising = remoteConfigData.getPlaystoreAdvertising();
                            if (advertising != null) {
                                storeAdvertisingDataInPreferences(context, advertising);
                            }
                        }

                        // This section and the ones after it are stored for pro and non-pro users
                        // alike.
                        AutoCompletion autoCompletion = remoteConfigData.getAutoCompletion();
                        if (autoCompletion != null) {
                            storeAutoCompletionDataInPreferences(context, autoCompletion);
                        }

                        // Store the tools data into shared preferences.
                        Tools tools = remoteConfigData.getTools();
                        if (tools != null) {
                            // Only the analytics flag is taken from the tools section.
                            SettingsHelper.Setup.setRemoteToolsEnableFirebaseAnalytics(context, tools.isEnableFirebaseAnalytics());
                        }

                        ProFragment proFragment = remoteConfigData.getProFragment();
                        if (proFragment != null) {
                            storeProFragmentDataInPreferences(context, proFragment);
                        }

                        SchoolHolidays schoolHolidays = remoteConfigData.getSchoolHolidays();
                        if (schoolHolidays != null) {
                            storeSchoolHolidaysDataInPreferences(context, schoolHolidays);
                        }

                    }
                }
            }
        }

        // Stored even when the request fails, so the server is not contacted again before the next interval.
        SettingsHelper.Setup.setRemoteConfigDataLastTimeDownloadedInMillis(context, System.currentTimeMillis());
    }

    /**
     * Shows the pro app button when showForAll is true. Otherwise it compares the user's
     * lower-cased country with each listed entry as an exact, case-sensitive match, so entries
     * must be lower case: "DE" becomes "de" and matches "de" but not "DE". A null or empty list
     * gives false. The result is always written, replacing the previous value.
     */
    private void storeProFragmentDataInPreferences(Context context, ProFragment proFragment) {
        boolean showProAppButton = false;
        if (proFragment.isShowForAll()) {
            showProAppButton = true;
        } else {
            String[] arrayCountriesToShowProAppButton = proFragment.getCountriesToShowProAppButton();
            if (arrayCountriesToShowProAppButton != null && arrayCountriesToShowProAppButton.length > 0) {
                String currentCountry = LocaleUtil.getUserCountry(context).toLowerCase();
                for (String country : arrayCountriesToShowProAppButton) {
                    if (TextUtils.equals(currentCountry, country)) {
                        showProAppButton = true;
                        break;
                    }
                }
            }
        }

        SettingsHelper.Setup.setShowProAppButton(context, showProAppButton);
    }

    /**
     * A device gets a bucket from 1 to 100 once, because 0 means unset, and keeps it. Later
     * downloads with a new percentage therefore move devices in or out of the rollout consistently
     * rather than drawing again.
     */
    private void storeAutoCompletionDataInPreferences(Context context, AutoCompletion autoCompletion) {

        if (SettingsHelper.Setup.getLocationAutocompleteApiPercentage(context) == 0) {
            Random random = new Random();
            // nextInt(100) returns 0 to 99, and the +1 gives 1 to 100, so a drawn value is never 0
            // and the unset check will not draw again.
            int number = random.nextInt(100) + 1;
            SettingsHelper.Setup.setLocationAutocompleteApiPercentage(context, number);
        }

        boolean foundCountry = false;
        String[] arrayCountriesWithGoogleAutocompleteApi = autoCompletion.getCountriesWithGoogleAutocompleteApi();
        if (arrayCountriesWithGoogleAutocompleteApi != null && arrayCountriesWithGoogleAutocompleteApi.length > 0) {
            String currentCountry = LocaleUtil.getUserCountry(context).toLowerCase();
            // Check if this country is listed.
            for (String country : arrayCountriesWithGoogleAutocompleteApi) {
                if (TextUtils.equals(currentCountry, country)) {
                    foundCountry = true;
                    break;
                }
            }
        }
        //noinspection IfCanBeSwitch
        if (foundCountry) {
            SettingsHelper.Setup.setUseGoogleAutocomplete(context, true);
        } else {
            int percentage = autoCompletion.getGoogleAutocompleteApiPercentage();
            // Example: bucket 37 against percentage 40 gives 37 <= 40, so Google autocomplete is
            // used; bucket 41 does not use it. Percentage 0 includes no device, and 100 includes
            // every device.
            if (SettingsHelper.Setup.getLocationAutocompleteApiPercentage(context) <= percentage) {
                SettingsHelper.Setup.setUseGoogleAutocomplete(context, true);
            } else {
                SettingsHelper.Setup.setUseGoogleAutocomplete(context, false);
            }
        }

        // Both values are stored as received, with no range check.
        SettingsHelper.Setup.setLocationAutocompleteCallsMode(context, autoCompletion.getLocationAutocompleteCallsMode());
        SettingsHelper.Setup.setMaxInputLengthApiCall(context, autoCompletion.getMaxInputLengthForApiCall());
    }

    /**
     * Uses the same 1-to-100 bucket scheme as autocompletion, with its own stored bucket. Ads are
     * decided in this order: ads disabled means off; a percentage of 100 or more means on;
     * installs after the start date are always on; older installs are on only when their bucket is
     * within the percentage.
     */
    private void storeAdvertisingDataInPreferences(Context context, Advertising advertising) {
        if (SettingsHelper.Setup.getAdvertisingDataShowExistingUsersInPercent(context) == 0) {
            Random random = new Random();
            int number = random.nextInt(100) + 1;
            SettingsHelper.Setup.setAdvertisingDataShowExistingUsersInPercent(context, number);
        }

        boolean enableAds = advertising.isEnableAds();
        int showExistingUsersInPercent = advertising.getShowExistingUsersInPercent();
        //noinspection IfCanBeSwitch
        if (!enableAds) {
            SettingsHelper.Setup.setShowAds(context, false);
        } else if (showExistingUsersInPercent >= 100) {
            SettingsHelper.Setup.setShowAds(context, true);
        } else {
            try {
                // If the named package is not installed, NameNotFoundException is logged and the
                // show-ads setting keeps its previous value.
                PackageInfo pInfo = context.getPackageManager().getPackageInfo("com.welmerel.bizcal.huawei", 0);
                if (pInfo != null) {
                    long dateWhenStartToShowAds = StoreUtil.getDateWhenStartToShowAdsInMillis();
                    // Installs newer than StoreUtil's start date see ads whatever their bucket;
                    // only installs from before that date go through the percentage check.
                    if (pInfo.firstInstallTime > dateWhenStartToShowAds) {
                        SettingsHelper.Setup.setShowAds(context, true);
                    } else {
                        if (showExistingUsersInPercent <= 0) {
                            SettingsHelper.Setup.setShowAds(context, false);
                        } else {
                            int existingUsers = SettingsHelper.Setup.getAdvertisingDataShowExistingUsersInPercent(context);
                            // Example: percentage 30 with bucket 25 shows ads, while bucket 31
                            // hides them.
                            if (existingUsers <= showExistingUsersInPercent) {
                                SettingsHelper.Setup.setShowAds(context, true);
                            } else {
                                SettingsHelper.Setup.setShowAds(context, false);
                            }
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.logException(e);
            }
        }

        // The remaining values are stored whatever the show-ads outcome, even when ads are
        // disabled.
        int showBigBannerInDetailViewInPercent = advertising.getShowBigBannerInDetailViewInPercent();
        SettingsHelper.Setup.setAdvertisingShowBigBannerInDetailView(context, showBigBannerInDetailViewInPercent);

        int bc2ProAdsInPercent = advertising.getBc2ProAdsInPercent();
        SettingsHelper.Setup.setAdvertisingDataShowBc2ProAdsInPercent(context, bc2ProAdsInPercent);

        int showAdsInYearView = advertising.getShowInYearView();
        SettingsHelper.Setup.setAdvertisingDataShowInYearView(context, showAdsInYearView);

        int showAdsInMonthView = advertising.getShowInMonthView();
        SettingsHelper.Setup.setAdvertisingDataShowInMonthView(context, showAdsInMonthView);

        int showAdsInWeekView = advertising.getShowInWeekView();
        SettingsHelper.Setup.setAdvertisingDataShowInWeekView(context, showAdsInWeekView);

        int showAdsInDayView = advertising.getShowInDayView();
        SettingsHelper.Setup.setAdvertisingDataShowInDayView(context, showAdsInDayView);

        int showInAgendaView = advertising.getShowInAgendaView();
        SettingsHelper.Setup.setAdvertisingDataShowInAgendaView(context, showInAgendaView);

        int showInTaskView = advertising.getShowInTaskView();
        SettingsHelper.Setup.setAdvertisingDataShowInTaskView(context, showInTaskView);

        int showInBirthdayView = advertising.getShowInBirthdayView();
        SettingsHelper.Setup.setAdvertisingDataShowInBirthdayView(context, showInBirthdayView);

        int showInInviteView = advertising.getShowInInviteView();
        SettingsHelper.Setup.setAdvertisingDataShowInInviteView(context, showInInviteView);

        int showInManageFragment = advertising.getShowInManageFragment();
        SettingsHelper.Setup.setAdvertisingDataShowInManageFragment(context, showInManageFragment);

        int showInDetailView = advertising.getShowInDetailView();
        SettingsHelper.Setup.setAdvertisingDataShowInDetailView(context, showInDetailView);

        int showInEditActivity = advertising.getShowInEditActivity();
        SettingsHelper.Setup.setAdvertisingDataShowInEditActivity(context, showInEditActivity);

        int uberAdsInPercent = advertising.getUberAdsInPercent();
        SettingsHelper.Setup.setAdvertisingDataUberAdsInPercent(context, uberAdsInPercent);

        int showAlwaysOnTablets = advertising.getShowAlwaysOnTablets();
        SettingsHelper.Setup.setAdvertisingDataShowAlwaysOnTablets(context, showAlwaysOnTablets);
    }

    /**
     * Checks the date fields, turns them into Julian days and UTC millis, stores the sale values,
     * then works out and schedules the push notifications.
     */
    private void storeSaleDataInPreferences(Context context, Sale bc2Sale) {
        int startYear = bc2Sale.getStartYear();
        int startMonth = bc2Sale.getStartMonth();
        int startDay = bc2Sale.getStartDay();
        int endYear = bc2Sale.getEndYear();
        int endMonth = bc2Sale.getEndMonth();
        int endDay = bc2Sale.getEndDay();
        int pricePercent = bc2Sale.getPricePercent();
        int daysShown = bc2Sale.getDaysShown();

        // Any field out of range returns before anything is stored or scheduled, so earlier sale
        // settings stay in force. Days are checked only against 1 to 31, not against the length of
        // each month.
        if (startYear <= 0 || startYear > 3000 || endYear <= 0 || endYear > 3000) {
            return;
        }
        if (startMonth < 1 || startMonth > 12 || endMonth < 1 || endMonth > 12) {
            return;
        }
        if (startDay < 1 || startDay > 31 || endDay < 1 || endDay > 31) {
            return;
        }

        Calendar calendar = UserActivation.getCalendarUTCInstance();
        calendar.set(Calendar.YEAR, startYear);
        // The JSON months run from 1 to 12, while Calendar months start at 0: startMonth 3 becomes
        // Calendar.MARCH (2).
        calendar.set(Calendar.MONTH, startMonth - 1);
        calendar.set(Calendar.DAY_OF_MONTH, startDay);
        // The start is set to 00:00 and the end to 23:59, so the sale covers whole days. Seconds
        // and milliseconds are not set and keep whatever the calendar instance held.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);

        int julianDayStart = DateTimeUtil.getJulianDay(calendar);

        // Start values must be read before the same calendar is overwritten with the end date
        // below.
        long saleStartTimeInMillis = calendar.getTimeInMillis();

        calendar.set(Calendar.YEAR, endYear);
        calendar.set(Calendar.MONTH, endMonth - 1);
        calendar.set(Calendar.DAY_OF_MONTH, endDay);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        int julianDayEnd = DateTimeUtil.getJulianDay(calendar);

        long saleEndTimeInMillis = calendar.getTimeInMillis();

        // The sale values are written before any push time is computed; the start and end millis
        // are passed to the sale computation directly.
        SettingsHelper.Setup.setSaleDataJulianDayStart(context, julianDayStart);
        SettingsHelper.Setup.setSaleDataJulianDayEnd(context, julianDayEnd);
        SettingsHelper.Setup.setSaleDataPriceInPercent(context, pricePercent);
        SettingsHelper.Setup.setSaleDataDaysShown(context, daysShown);

        PushNotificationsUtil.computeSpecialOfferPushNotificationTime(context);

        PushNotificationsUtil.computeSalePushNotificationTime(context, saleStartTimeInMillis, saleEndTimeInMillis);

        // Scheduling runs last, after both notification times have been computed.
        PushNotificationsUtil.schedulePushNotification(context);
    }

    /**
     * The forced update time is always stored. The country list is stored only when it is
     * non-empty, so a null or empty list keeps the previous set. The HashSet collapses duplicate
     * country entries.
     */
    private void storeSchoolHolidaysDataInPreferences(Context context, SchoolHolidays schoolHolidays) {
        // Store the forced update time into the preferences.
        SettingsHelper.Setup.setSchoolHolidaysForcedUpdateTime(context, schoolHolidays.getForcedUpdateTime());

        // Store the array of the school holiday countries into the preferences.
        String[] arrayCountriesWithSchoolHolidays = schoolHolidays.getCountriesWithSchoolHolidays();
        if (arrayCountriesWithSchoolHolidays != null && arrayCountriesWithSchoolHolidays.length > 0) {
            SettingsHelper.Setup.setCountriesWithSchoolHolidays(context,
                    new HashSet<>(Arrays.asList(arrayCountriesWithSchoolHolidays)));
        }
    }

    /**
     * The relative path is resolved against the Retrofit base URL, and the Gson converter maps the
     * JSON body onto RemoteConfigData.
     */
    private interface WebAPIService {
        @GET("bizcal2/remoteconfig.json")
        Call<RemoteConfigData> getRemoteConfigData();
    }
}
