package com.welmerel.bizcal.util;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.dftsoft.fopz.app.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * The user's country and the habits that depend on it.
 */
public class LocaleUtil {

    /**
     * ISO 3166 alpha-3 codes of the countries where the premium calendar store is published. None
     * is known to this build, so the store counts as unpublished by country.
     */
    public static final String[] COUNTRY_CODES_CALENDAR_STORE = new String[]{};

    /**
     * ISO 639 codes of the languages the premium calendar store is published in (used when the
     * locale has no country). None is known to this build.
     */
    public static final String[] LANGUAGE_CODES_CALENDAR_STORE = new String[]{};

    /**
     * ISO 3166 alpha-3 codes of the Arabic speaking countries that write western Arabic digits
     * (the Maghreb).
     */
    public static final String[] COUNTRY_CODES_WESTERN_ARABIC_NUMERALS = new String[]{"MAR", "DZA", "TUN", "LBY", "MRT"};

    /**
     * The two-letter country of the SIM card, else of the mobile network, else of the device
     * locale. Case as the source gives it; callers convert it.
     */
    public static String getUserCountry(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                String simCountry = telephonyManager.getSimCountryIso();
                if (simCountry != null && simCountry.length() == 2) {
                    return simCountry;
                }
                // The network country is unreliable on CDMA networks.
                if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                    String networkCountry = telephonyManager.getNetworkCountryIso();
                    if (networkCountry != null && networkCountry.length() == 2) {
                        return networkCountry;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }
        return Locale.getDefault().getCountry();
    }

    /**
     * The first day of the week (Calendar.DAY_OF_WEEK) in the user's country, or -1 when the
     * country is unknown. Optionally tells the user which day was chosen.
     */
    public static int getCountriesWeekStartDay(Activity activity, boolean showToast) {
        if (activity == null) {
            return -1;
        }
        String country = getUserCountry(activity);
        if (TextUtils.isEmpty(country)) {
            return -1;
        }
        int weekStartDay = Calendar.getInstance(new Locale(Locale.getDefault().getLanguage(), country.toUpperCase(Locale.US))).getFirstDayOfWeek();
        if (showToast) {
            Toast.makeText(activity, activity.getString(R.string.week_start_day_set,
                    DateUtils.getDayOfWeekString(weekStartDay, DateUtils.LENGTH_LONG)), Toast.LENGTH_SHORT).show();
        }
        return weekStartDay;
    }
}
