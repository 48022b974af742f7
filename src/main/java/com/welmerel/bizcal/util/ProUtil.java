/*
 * Works out which paid feature bits are unlocked and keeps the answer in a process-wide cache.
 * getCurrentFeatureSet is the main entry. It fills sFeatureSet from a forced or complete status, a
 * pro-only flavor, an installed companion app, or the stored bitmask, and can then start an online
 * billing inventory refresh. The bitmask is saved in private shared preferences and merged by
 * addToFeatureSetAndSave. It is tested by isFeatureEnabled and isAnyProFeatureEnabled.
 * getPackageForPreference maps a settings key to the bit that gates it. The value 7 holds bits 1,
 * 2 and 4 together and is the only value kept in step with the complete status flag.
 */
package com.welmerel.bizcal.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.inappbilling.BaseInAppBilling;
import com.welmerel.bizcal.inappbilling.BaseQueryInventoryFinishedListener;
import com.welmerel.bizcal.inappbilling.InAppBilling;
import com.welmerel.bizcal.inappbilling.InAppBillingSetupCompletedListener;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;
import java.util.List;

public abstract class ProUtil {

    /**
     * Preference keys gated by each package. getPackageForPreference checks the lists in the order
     * theme/widget, tasks, creation, full, so a key that appears in two lists maps to the first
     * match.
     */
    private static final List<String> KEYS_THEME_WIDGET;
    private static final List<String> KEYS_TASKS;
    private static final List<String> KEYS_CREATION_MANIPULATION;
    private static final List<String> KEYS_FULL;

    /**
     * Cached bitmask shared by every caller in the process. It is null until getCurrentFeatureSet
     * first runs.
     */
    private static Integer sFeatureSet;

    static {
        KEYS_THEME_WIDGET = new ArrayList<>();
        KEYS_THEME_WIDGET.add("theme");
        KEYS_THEME_WIDGET.add("today_color_dark");
        KEYS_THEME_WIDGET.add("monday_color_dark");
        KEYS_THEME_WIDGET.add("tuesday_color_dark");
        KEYS_THEME_WIDGET.add("wednesday_color_dark");
        KEYS_THEME_WIDGET.add("thursday_color_dark");
        KEYS_THEME_WIDGET.add("friday_color_dark");
        KEYS_THEME_WIDGET.add("saturday_color_dark");
        KEYS_THEME_WIDGET.add("sunday_color_dark");
        KEYS_THEME_WIDGET.add("font_month_text");
        KEYS_THEME_WIDGET.add("font_month_numbers");
        KEYS_THEME_WIDGET.add("font_month_popup");
        KEYS_THEME_WIDGET.add("font_month_week_numbers");
        KEYS_THEME_WIDGET.add("font_week_time");
        KEYS_THEME_WIDGET.add("font_week_title");
        KEYS_THEME_WIDGET.add("font_week_location");
        KEYS_THEME_WIDGET.add("font_agenda_title");
        KEYS_THEME_WIDGET.add("font_agenda_extra");
        KEYS_THEME_WIDGET.add("font_event_calendar");
        KEYS_THEME_WIDGET.add("font_event_title");
        KEYS_THEME_WIDGET.add("font_event_date");
        KEYS_THEME_WIDGET.add("font_event_zone_repeat");
        KEYS_THEME_WIDGET.add("font_event_location");
        KEYS_THEME_WIDGET.add("font_event_description");

        KEYS_THEME_WIDGET.add("appwidget_widget_calendars_use_app");
        KEYS_THEME_WIDGET.add("appwidget_widget_tasklists_use_app");
        KEYS_THEME_WIDGET.add("appwidget_widget_birthdays_use_app");
        KEYS_THEME_WIDGET.add("appwidget_font_day");
        KEYS_THEME_WIDGET.add("appwidget_font_location");
        KEYS_THEME_WIDGET.add("appwidget_font_event_task");
        KEYS_THEME_WIDGET.add("appwidget_font_time");
        KEYS_THEME_WIDGET.add("appwidget_font_title");
        KEYS_THEME_WIDGET.add("appwidget_list_show_subtasks");

        KEYS_THEME_WIDGET.add("agenda_color_box_layout");
        KEYS_THEME_WIDGET.add("agenda_color_box_size");
        KEYS_THEME_WIDGET.add("agenda_colorize_event_title");

        KEYS_TASKS = new ArrayList<>();
        KEYS_TASKS.add("tasks_show_overdue_today");

        KEYS_CREATION_MANIPULATION = new ArrayList<>();
        KEYS_CREATION_MANIPULATION.add("link_contact_fill_in");
        KEYS_CREATION_MANIPULATION.add("export_calendars");
        KEYS_CREATION_MANIPULATION.add("import_calendars");
        KEYS_CREATION_MANIPULATION.add("week_long_press");
        KEYS_CREATION_MANIPULATION.add("week_copy_includes_attendees");
        KEYS_CREATION_MANIPULATION.add("agenda_show_linked_contact");
        KEYS_CREATION_MANIPULATION.add("month_show_linked_contact_in_popup");
        KEYS_CREATION_MANIPULATION.add("tasks_show_linked_contact");

        KEYS_CREATION_MANIPULATION.add("month_show_event_time");

        KEYS_FULL = new ArrayList<>();
        KEYS_FULL.add("vibration_length");
        KEYS_FULL.add("repeat_sound");
        KEYS_FULL.add("repeat_sound_max");
        KEYS_FULL.add("snooze_individual");
        KEYS_FULL.add("use_app_calendars");
        KEYS_FULL.add("use_app_tasklists");
        KEYS_FULL.add("day_show_weather");
        KEYS_FULL.add("day_weather_location");
        KEYS_FULL.add("month_show_weather");
        KEYS_FULL.add("agenda_show_weather");
    }

    /**
     * Passes updateV true, so the cache is rebuilt, the stored complete status is ignored, and an
     * online check starts with this activity.
     */
    public static void updateProStatus(Activity activity, BaseInAppBilling inAppBilling) {
        getCurrentFeatureSet(activity, activity, inAppBilling, true);
    }

    public static int getCurrentFeatureSet(Activity activity, Context context, BaseInAppBilling inAppBilling, boolean updateV) {
        // Same as the five-argument form, with the online check enabled.
        return getCurrentFeatureSet(activity, context, inAppBilling, updateV, true);
    }

    public static int getCurrentFeatureSet(Activity activity, Context context, BaseInAppBilling inAppBilling, boolean updateV, boolean checkOnline) {
        // Recomputes only when nothing is cached or a refresh is asked for. Otherwise the cached
        // value is returned even if settings changed since.
        if (sFeatureSet == null || updateV) {
            // && binds tighter than ||, so the stored complete status counts only when not
            // refreshing. Forced status or a pro-only flavor always give 7. During a refresh, a
            // user with only complete status falls through to the checks below.
            if (SettingsHelper.ProStatus.getCompleteProStatus(context) && !updateV
                    || SettingsHelper.ProStatus.getForceProStatus(context)
                    || StoreUtil.isProOnlyFlavor()) {

                sFeatureSet = 7;
            } else if (isProAppInstalled(activity, "com.welmerel.bizcal.pro") || isProAppInstalled(activity, "mikado.bizcalpro")) {
                sFeatureSet = 7;
                if (checkOnline) {
                    checkProStatusOnline(activity, inAppBilling, sFeatureSet);
                }
            } else {
                // Falls back to the saved bitmask, which defaults to 0. On a fresh install this
                // gives 0, so isFeatureEnabled fails for any nonzero mask.
                sFeatureSet = loadFeatureSetFromSettings(context);
                if (checkOnline) {
                    checkProStatusOnline(activity, inAppBilling, 0);
                }
            }
        }
        return sFeatureSet;
    }

    private static void checkProStatusOnline(Activity activity, BaseInAppBilling inAppBilling, int startingFeatureSet) {
        // Without an activity no billing helper is built and the online check is skipped.
        // isFeatureEnabled, for one, passes a null activity.
        if (activity != null) {
            if (inAppBilling == null) {
                inAppBilling = new InAppBilling(activity);
            }
            loadFeatureSetFromServer(activity, inAppBilling, startingFeatureSet);
        }
    }

    public static Integer loadFeatureSetFromSettings(Context context) {
        // Uses the same file and key as saveFeatureSetToSettings, so both must change together.
        SharedPreferences sharedPreferences = context.getSharedPreferences("pro_packages", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("key_packages", 0);
    }

    private static void saveFeatureSetToSettings(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("pro_packages", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Writes the cached value, so sFeatureSet must be set before this runs. apply() writes to
        // disk asynchronously.
        editor.putInt("key_packages", sFeatureSet);
        editor.apply();
        // Any saved set other than 7 clears the complete status flag.
        if (sFeatureSet != 7) {
            SettingsHelper.ProStatus.setCompleteProStatus(context, false);
        }
    }

    private static void loadFeatureSetFromServer(Activity activity, final BaseInAppBilling inAppBilling, final int startingFeatureSet) {
        // Setup completes asynchronously, and the inventory update is requested only from the
        // completion callback.
        inAppBilling.setupInAppBilling(new InAppBillingSetupCompletedListener() {
            @Override
            public void onInAppBillingSetupCompleted() {
                BaseQueryInventoryFinishedListener queryInventoryFinishedListener = new BaseQueryInventoryFinishedListener() {

                };
                inAppBilling.updateInventory(true, queryInventoryFinishedListener);
            }
        });
    }

    public static boolean isAnyProFeatureEnabled() {
        // Reads only the cache and never triggers a load, so it reports false until
        // getCurrentFeatureSet has run.
        return sFeatureSet != null && sFeatureSet != 0;
    }

    /**
     * True if the billing helper reports any full-package item as bought, or if an enabled flag
     * matches an installed companion app. Either flag lets a caller skip that app's check.
     */
    public static boolean fullProPackagePurchased(BaseInAppBilling inAppBilling, boolean checkMikadoPro, boolean checkBizCalPro, Context context) {
        return inAppBilling.itemPurchased(7)
                || inAppBilling.itemPurchased(inAppBilling.getItemSkuForUpgradePackage())
                || inAppBilling.itemPurchased(inAppBilling.getItemSkuForUpgradePackageSupport())
                || inAppBilling.itemPurchased(inAppBilling.getItemSkuForSpecialOffer())
                || (checkMikadoPro && isProAppInstalled(context, "mikado.bizcalpro"))
                || (checkBizCalPro && isProAppInstalled(context, "com.welmerel.bizcal.pro"));
    }

    public static void addToFeatureSetAndSave(Context context, int featureSet) {
        // Bitwise OR merges the new bits, e.g. a cached 1 plus 4 gives 5, and adding 7 to anything
        // gives 7. The cache must already be filled, since the compound assignment unboxes it.
        sFeatureSet |= featureSet;

        saveFeatureSetToSettings(context);

        // Only adding exactly 7 sets complete status. Reaching 7 by adding 1, 2 and 4 separately
        // saves 7 but leaves the flag unchanged.
        if (featureSet == 7) {
            SettingsHelper.ProStatus.setCompleteProStatus(context, true);
        }
    }

    public static boolean isFeatureEnabled(Activity activity, Context context, int feature) {
        // Every bit of the mask must be present. With a set of 5, feature 4 passes but 7 fails,
        // because 5 & 7 is 5. When the cache is empty, the load runs with a null activity, so the
        // companion app check finds nothing.
        return (getCurrentFeatureSet(activity, context, null, false) & feature) == feature;
    }

    /**
     * Returns the bit that unlocks a settings key: 7 for keys that need the whole package, 0 for
     * keys not gated at all.
     */
    public static int getPackageForPreference(String preferenceKey) {
        if (KEYS_THEME_WIDGET.contains(preferenceKey)) {
            return 1;
        } else if (KEYS_TASKS.contains(preferenceKey)) {
            return 2;
        } else if (KEYS_CREATION_MANIPULATION.contains(preferenceKey)) {
            return 4;
        } else if (KEYS_FULL.contains(preferenceKey)) {
            return 7;
        } else {
            return 0;
        }
    }

    /**
     * A null context, a missing package manager or a failed lookup all leave packageInfo null,
     * which returns false.
     */
    public static boolean isProAppInstalled(Context context, String targetAppPackageName) {
        PackageInfo packageInfo = null;
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                try {
                    packageInfo = packageManager.getPackageInfo(targetAppPackageName,
                            PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    // Logs on every lookup of a package that is not installed.
                    LogUtil.logException(e);
                }
            }
        }
        return packageInfo != null;
    }

    public static int[] getProFeatureListStrings() {
        // Resource ids listed in display order. The first, shorter list leaves out entries 4, 6,
        // 7, 8 and 10 and puts 9 later.
        if (Util.isKindleFireDevice()) {
            return new int[]{
                    R.string.pro_feature_list_1,
                    R.string.pro_feature_list_2,
                    R.string.pro_feature_list_3,
                    R.string.pro_feature_list_5,
                    R.string.pro_feature_list_9,
                    R.string.pro_feature_list_12,
                    R.string.pro_feature_list_14,
                    R.string.pro_feature_list_15,
                    R.string.pro_feature_list_16,
                    R.string.pro_feature_list_17
            };
        } else {
            return new int[]{
                    R.string.pro_feature_list_9,
                    R.string.pro_feature_list_10,
                    R.string.pro_feature_list_1,
                    R.string.pro_feature_list_2,
                    R.string.pro_feature_list_3,
                    R.string.pro_feature_list_4,
                    R.string.pro_feature_list_5,
                    R.string.pro_feature_list_6,
                    R.string.pro_feature_list_7,
                    R.string.pro_feature_list_8,
                    R.string.pro_feature_list_12,
                    R.string.pro_feature_list_14,
                    R.string.pro_feature_list_15,
                    R.string.pro_feature_list_16,
                    R.string.pro_feature_list_17
            };
        }

    }
}
