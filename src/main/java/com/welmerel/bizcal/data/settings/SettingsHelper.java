/*
 * Stores the app's small settings and bookkeeping values in the default SharedPreferences, through
 * static getter and setter pairs grouped by feature into nested static classes. Each getter reads
 * one fixed string key with its own default, and its setter writes that same key, so the two
 * literals must stay identical or the getter falls back to its default. Most writes use apply,
 * which returns before the disk write, while a few call commit and finish the write first. The
 * Widget group keys values by app widget id and stores property objects as Gson JSON, and
 * Themecolor only chooses colors through Settings.Themecolor.
 */
package com.welmerel.bizcal.data.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.appwidgets.WidgetType;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.util.LocaleUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The outer class is abstract and has no fields or methods of its own, only nested static classes.
 * No instance state exists anywhere in this hierarchy. Every value lives in the process-wide
 * default preferences obtained from the passed Context, so two groups that happened to use the
 * same key string would overwrite each other. Any new key should therefore be checked against
 * every literal in this class.
 */
public abstract class SettingsHelper {

    /**
     * Two independent one-time hint flags. Both default to false, so on a fresh install, or after
     * the keys are cleared, each hint reads as not yet shown until its setter stores true.
     */
    public static class VoiceInput {

        public static boolean getVoiceInputDialogHintShown(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("voice_input_hint", false);
        }

        public static void setVoiceInputDialogHintShown(Context context, boolean shown) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("voice_input_hint", shown).apply();
        }

        public static boolean getEditScreenVoiceInputHintShown(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("edit_event_voice_input_hint_shown", false);
        }

        public static void setEditScreenVoiceInputHintShown(Context context, boolean shown) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("edit_event_voice_input_hint_shown", shown).apply();
        }
    }

    public static class InterstitialAds {

        /**
         * Returns 0L when nothing has been stored. A caller that subtracts this from the current
         * time in millis therefore gets the whole current millis value as the elapsed gap on first
         * run.
         */
        public static long getLastTimeInterstitialShown(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("interstitial_shown", 0L);
        }

        public static void setLastTimeInterstitialShown(Context context, long timeInMillis) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("interstitial_shown", timeInMillis).apply();
        }
    }

    public static class Invites {

        /**
         * The filter index is stored as a raw int with no range check, so any value passed to the
         * setter comes back unchanged. The default is 0 until the first write.
         */
        public static int getInvitesFilterSelected(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("invites_filter_selected", 0);
        }

        public static void setInvitesFilterSelected(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("invites_filter_selected", value).apply();
        }
    }

    public static class UI {
        /**
         * Falls back to 100 until a height has been stored. The setter writes whatever int it
         * receives, including zero or negative values, without validation.
         */
        public static int getTmpFavoriteBarHeight(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tmp_favorite_bar_height", 100);
        }

        public static void setTmpFavoriteBarHeight(Context context, int height) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("tmp_favorite_bar_height", height).apply();
        }
    }

    /**
     * Holds the reminder screens' timestamps, last tab and two last-seen markers. Every write here
     * uses apply, so a read in the same process right after a set already sees the new value,
     * although the disk write may still be pending.
     */
    public static class Reminder {

        public static long getLastTimeSnoozedAlertsCleared(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("snoozed_alerts_cleared", 0L);
        }

        public static void setLastTimeSnoozedAlertsCleared(Context context, long timeInMillis) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("snoozed_alerts_cleared", timeInMillis).apply();
        }

        public static int getLastOpenedSnoozeTab(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_snooze_tab", 0);
        }

        public static void setLastOpenedSnoozeTab(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("last_snooze_tab", value).apply();
        }
        
        /**
         * Unlike most setters in this class, the Context comes second. Callers must keep the
         * (hashCode, context) order, because swapping the arguments does not compile against this
         * signature.
         */
        public static void setLastAlertsHashCode(int hashCode, Context context) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("last_alerts_hashcode", hashCode).apply();
        }

        public static int getLastAlertsHashCode(Context context) {
            // Returns -1 until a hash has been stored. A fresh hash compared with this default
            // differs, unless the hash itself happens to be -1, in which case it would look
            // unchanged.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_alerts_hashcode", -1);
        }

        public static void setLastNotificationMode(int mode, Context context) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("last_notification_mode", mode).apply();
        }

        public static int getLastNotificationMode(Context context) {
            // Same -1 sentinel default as the alerts hash. A stored mode of -1 cannot be told
            // apart from "never stored" through this getter.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_notification_mode", -1);
        }
    }

    /**
     * Template ids are kept as strings. Their defaults are null constants, so the getters return
     * null until an id has been saved.
     */
    public static class Templates {

        /**
         * Passed as the default to getString. getDefaultEventTemplateID therefore yields null
         * whenever the key is absent, and callers need a null check before using the id.
         */
        public static final String DEF_DEFAULT_EVENT_TEMPLATE_ID = null;

        public static String getDefaultEventTemplateID(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("default_event_template_id", DEF_DEFAULT_EVENT_TEMPLATE_ID);
        }

        public static void setDefaultEventTemplateID(Context context, String value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("default_event_template_id", value).apply();
        }

        public static final String DEF_DEFAULT_TASK_TEMPLATE_ID = null;

        public static String getDefaultTaskTemplateID(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("default_task_template_id", DEF_DEFAULT_TASK_TEMPLATE_ID);
        }

        public static void setDefaultTaskTemplateID(Context context, String value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("default_task_template_id", value).apply();
        }

        /**
         * Defaults to true, unlike the hint flags in VoiceInput and Tasks, which default to false.
         * Here a stored false is what suppresses the hint.
         */
        public static boolean getShowTemplateHint(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_template_hint", true);
        }

        public static void setShowTemplateHint(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_template_hint", value).apply();
        }
    }

    /**
     * Task list view options and quick-add bar state. The two booleans that gate visibility
     * default differently: completed tasks are shown by default (false), and the quick-add bar is
     * shown by default (true).
     */
    public static class Tasks {

        public static boolean getTasksCompletedHideStatus(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("hide_completed_tasks", false);
        }

        public static void setTasksCompletedHideStatus(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("hide_completed_tasks", value).apply();
        }

        public static boolean getTasksShowQuickAddBar(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_quickadd_bar", true);
        }

        public static void setTasksShowQuickAddBar(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_quickadd_bar", value).apply();
        }

        /**
         * A null default, so getQuickaddTasklistId returns null until a task list id has been
         * chosen and saved.
         */
        public static final String DEF_TASKS_QUICKADD_TASKLIST_ID = null;

        public static String getQuickaddTasklistId(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("quickadd_tasklist_id", DEF_TASKS_QUICKADD_TASKLIST_ID);
        }

        public static void setQuickaddTasklistId(Context context, String value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("quickadd_tasklist_id", value).apply();
        }

        public static long getQuickaddDueDate(Context context) {
            // The due date is kept as a raw long, with 0L until set. A caller cannot tell "never
            // stored" from an explicitly stored 0.
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("quickadd_duedate", 0L);
        }

        public static void setQuickaddDueDate(Context context, long value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("quickadd_duedate", value).apply();
        }

        public static boolean getQuickaddHintShown(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_hint_for_quickadd_bar", false);
        }

        public static void setQuickaddHintShown(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_hint_for_quickadd_bar", value).apply();
        }

        public static int getSortOrderLastUsed(Context context) {
            // The last sort order is stored as a plain int index, default 0. Its meaning is
            // decided by the caller, not here.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_used_tasks_sort_order", 0);
        }

        public static void setSortOrderLastUsed(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("last_used_tasks_sort_order", value).apply();
        }
    }

    /**
     * Holds one timestamp, default 0L. The setter uses commit rather than apply.
     */
    public static class HuaweiWorkarounds {
        public static long getLastTimeHuaweiUpdateServiceScheduled(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("huawei_update_service_scheduled", 0L);
        }

        /**
         * The lint suppression is needed because commit is called directly. commit blocks until
         * the value is written, so the timestamp is on disk when this method returns.
         */
        @SuppressLint("ApplySharedPref")
        public static void setLastTimeHuaweiUpdateServiceScheduled(Context context, long timeInMillis) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("huawei_update_service_scheduled", timeInMillis).commit();
        }
    }

    public static class Debug {
        public static boolean getScreenshotMode(Context context) {
            // The preferences are obtained here but not read, and the method returns false
            // regardless of what the setter below stored.
            PreferenceManager.getDefaultSharedPreferences(context);
            return false;
        }

        public static void setScreenshotMode(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("debug_screenshot_mode", value).apply();
        }
    }

    /**
     * Per-widget storage. Each key is a fixed prefix followed by the widget id in decimal; for
     * example, id 17 gives "appwidget_preferences_by_id_17". Each widget may hold a JSON property
     * blob, two read-and-clear booleans and a "time::value" string. Each of these has its own
     * remove method.
     */
    public static class Widget {
        /**
         * Used as the getString default, so a widget with no saved JSON hands null to Gson.
         */
        public static final String DEF_WIDGET = null;

        /**
         * Reads the JSON saved by setWidgetPreferences and parses it with the shared Gson from
         * Util.getGson. Gson's fromJson returns null for a null string, so an id that was never
         * saved, or was removed, yields null instead of an object.
         */
        public static WidgetProperties getWidgetPreferences(Context context, int appWidgetId) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            String widgetJson = sharedPref.getString("appwidget_preferences_by_id_" + Integer.toString(appWidgetId), DEF_WIDGET);
            Gson gson = Util.getGson();
            return gson.fromJson(widgetJson, WidgetProperties.class);
        }

        /**
         * Serializes with the same Util.getGson instance used when reading, so field naming and
         * adapters match on the way back. The JSON fully replaces any earlier blob for this id and
         * is written with apply.
         */
        public static void setWidgetPreferences(Context context, int appWidgetId, WidgetProperties widgetPreferences) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPref.edit();

            Gson gson = Util.getGson();

            String widgetJson = gson.toJson(widgetPreferences);

            editor.putString("appwidget_preferences_by_id_" + Integer.toString(appWidgetId), widgetJson).apply();
        }

        /**
         * Deletes only the JSON blob for this id. The full-refresh flag, loading flag and
         * calendar-time string of the same widget stay until their own remove methods run. commit
         * writes the removal before returning.
         */
        @SuppressLint("ApplySharedPref")
        public static void removeWidgetPreferences(Context context, int appWidgetId) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove("appwidget_preferences_by_id_" + Integer.toString(appWidgetId));
            editor.commit();
        }

        /**
         * Writes the flag with commit, so it is on disk before the method returns. It is read back
         * once by getWidgetFullListRefreshAndSetBackToDefault.
         */
        @SuppressLint("ApplySharedPref")
        public static void setWidgetFullListRefresh(Context context, int appWidgetId, boolean value) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPref.edit();
            String key = getKey("appwidget_full_listview_refresh_by_id_", appWidgetId);
            editor.putBoolean(key, value).commit();
        }

        /**
         * A one-shot read. Example: after setWidgetFullListRefresh(ctx, 4, true), the first call
         * for id 4 returns true and removes the key; a second call finds no key and returns the
         * false default.
         */
        @SuppressLint("ApplySharedPref")
        public static boolean getWidgetFullListRefreshAndSetBackToDefault(Context context, int appWidgetId) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            String key = getKey("appwidget_full_listview_refresh_by_id_", appWidgetId);
            boolean value = sharedPref.getBoolean(key, false);
            // The key is removed instead of being set to false, so "cleared" and "never set" look
            // the same and both read as false. commit finishes the removal before the value is
            // returned.
            sharedPref.edit().remove(key).commit();
            return value;
        }

        /**
         * Removes the flag without reading it. For example, this can be used when a widget is
         * deleted, so that no stale true remains for a later widget that reuses the id.
         */
        @SuppressLint("ApplySharedPref")
        public static void removeWidgetFullListRefresh(Context context, int appWidgetId) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPref.edit();
            String key = getKey("appwidget_full_listview_refresh_by_id_", appWidgetId);
            editor.remove(key);
            editor.commit();
        }

        /**
         * Plain concatenation of prefix and id. Id 5 gives "<prefix>5", and a negative id such as
         * -5 gives "<prefix>-5". The JSON and calendar-time keys build the same format inline
         * rather than through this helper.
         */
        private static String getKey(String prefix, int appWidgetId) {
            return prefix + Integer.toString(appWidgetId);
        }

        /**
         * Same pattern as the full-refresh flag, but under its own prefix. The two flags can be
         * set and consumed independently for the same widget.
         */
        @SuppressLint("ApplySharedPref")
        public static void setWidgetShowLoadingVersion(Context context, int appWidgetId, boolean value) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPref.edit();
            String key = getKey("appwidget_show_loading_version_by_id_", appWidgetId);
            editor.putBoolean(key, value).commit();
        }

        /**
         * Read-and-clear for the loading flag. It returns the stored value once, then removes the
         * key, so later calls see false until the flag is set again.
         */
        @SuppressLint("ApplySharedPref")
        public static boolean getWidgetShowLoadingVersionAndSetBackToDefault(Context context, int appWidgetId) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            String key = getKey("appwidget_show_loading_version_by_id_", appWidgetId);
            boolean value = sharedPref.getBoolean(key, false);
            sharedPref.edit().remove(key).commit();
            return value;
        }

        /**
         * Deletes the loading flag for one widget id with a synchronous commit, without reporting
         * what was stored.
         */
        @SuppressLint("ApplySharedPref")
        public static void removeWidgetShowLoadingVersion(Context context, int appWidgetId) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPref.edit();
            String key = getKey("appwidget_show_loading_version_by_id_", appWidgetId);
            editor.remove(key);
            editor.commit();
        }

        /**
         * Always returns a two-element array: element 0 is when the value was saved, and element 1
         * is the saved value. Example: a stored "1000::42" gives {1000, 42}. A missing key or a
         * string that does not split into exactly two parts gives the fallback {0, -666999666}.
         */
        public static long[] getWidgetCalendarTime(Context context, int appWidgetId) {
            long[] array = null;

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            String value = sharedPref.getString("appwidget_calendartime_by_id_" + Integer.toString(appWidgetId), null);

            if (value != null) {
                // The setter writes exactly one "::" separator. A negative value such as
                // "1000::-3" still splits into two parts, because a single '-' is not part of the
                // separator.
                String[] valueArray = value.split("::");
                // Any part count other than two takes the fallback. Examples: a string with no
                // separator gives one part, and "1::2::3" gives three parts.
                if (valueArray.length == 2) {
                    array = new long[2];
                    // Long.parseLong throws NumberFormatException for non-numeric text. Nothing
                    // here catches it, so the exception leaves this method.
                    array[0] = Long.parseLong(valueArray[0]);
                    array[1] = Long.parseLong(valueArray[1]);
                } else
                    array = new long[]{0, -666999666};
            } else
                array = new long[]{0, -666999666};

            return array;
        }

        /**
         * Pairs the given value with the current wall-clock millis from Calendar.getInstance.
         * Example: at millis 5000 with value 42, the stored string is "5000::42", and the getter
         * later returns {5000, 42}.
         */
        public static void setWidgetCalendarTime(Context context, int appWidgetId, long value) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

            String now = Long.toString(Calendar.getInstance().getTimeInMillis()) + "::" + Long.toString(value);
            sharedPref.edit().putString("appwidget_calendartime_by_id_" + Integer.toString(appWidgetId), now).apply();
        }

        /**
         * Returns commit's result: true when the removal reached storage, false when the write
         * failed. The key is gone from the in-memory map either way.
         */
        public static boolean removeWidgetCalendarTime(Context context, int appWidgetId) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.edit().remove("appwidget_calendartime_by_id_" + Integer.toString(appWidgetId)).commit();
        }

        /**
         * Sweeps stored widget JSON entries of one WidgetType and deletes those whose id is not in
         * activeAppWidgetIds. It returns how many were removed. Example: active {3, 7} with stored
         * ids 3, 5, 7 and 9 of that type removes 5 and 9 and returns 2.
         */
        public static int removeDeadWidgetPreferences(Context context, int[] activeAppWidgetIds, WidgetType widgetType) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // Iterates the full key set. Each removal below goes through a new editor, not through
            // this map.
            Map<String, ?> entries = sharedPref.getAll();
            int count = 0;

            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                String key = entry.getKey();
                // Only JSON blob keys are considered. Calendar-time strings and the two flags of a
                // dead widget are not touched by this sweep.
                if (key.startsWith("appwidget_preferences_by_id_")) {
                    // Stripping the prefix leaves the decimal id that setWidgetPreferences put
                    // there. Integer.parseInt expects that exact form, for example "12" or "-3".
                    int appWidgetId = Integer.parseInt(key.replace("appwidget_preferences_by_id_", ""));

                    // The blob is loaded and parsed again by id to read its type. Entries of other
                    // widget types are skipped and not counted, so each caller cleans up only its
                    // own type.
                    if (SettingsHelper.Widget.getWidgetPreferences(context, appWidgetId).getWidgetType() != widgetType)
                        continue;

                    // A linear search of the active ids. With an empty array, every entry of the
                    // requested type is treated as dead and removed.
                    boolean removeKey = true;
                    for (int activeAppWidgetId : activeAppWidgetIds) {
                        if (activeAppWidgetId == appWidgetId) {
                            removeKey = false;
                            break;
                        }
                    }
                    if (removeKey) {
                        // Each dead key is removed with its own apply, and count rises once per
                        // removed key.
                        sharedPref.edit().remove(key).apply();
                        count++;
                    }
                }
            }

            return count;
        }
    }

    /**
     * The result of a one-time provider probe is cached in a boolean preference, so the probe runs
     * only while the key is absent.
     */
    public static class SamsungExchangeSupport {

        public static boolean getSamsungExchangeSupport(Context context) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            boolean supported = false;
            
            // Once any value is stored, whether it came from the probe or from
            // setPrefSamsungExchangeSupport, that value is returned and the probe is skipped.
            if (sharedPref.contains("samsung_exchange"))
                supported = sharedPref.getBoolean("samsung_exchange", false);
            else {
                try {
                    // Builds the calendar Events content URI with row id 0 appended, the form used
                    // to address a single event row.
                    Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();
                    ContentUris.appendId(builder, 0);

                    // Queries that row and asks only for the column "availabilityStatus". The code
                    // treats an IllegalArgumentException from this query as not supported, and any
                    // query that completes, whether or not it returns a cursor, as supported.
                    Cursor cursor = context.getContentResolver().query(builder.build(), new String[]{"availabilityStatus"}, null, null, null);

                    // The cursor is opened only to test the query, so it is closed at once and its
                    // rows are never read.
                    if (cursor != null)
                        cursor.close();

                    supported = true;

                } catch (IllegalArgumentException e) {
                    // Only IllegalArgumentException is caught. Any other exception propagates
                    // before the caching line runs, so nothing is stored and the next call probes
                    // again.
                    supported = false;
                }

                // Caches the probe result so that later calls take the contains branch. Because
                // the setter is public, a stored value can also be forced from outside, and then
                // the probe never runs.
                setPrefSamsungExchangeSupport(context, supported);
            }

            return supported;
        }

        public static void setPrefSamsungExchangeSupport(Context context, boolean isSupported) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("samsung_exchange", isSupported).apply();
        }
    }

    /**
     * Purchase and subscription state booleans, all defaulting to false. The two setters annotated
     * for lint use commit, so their values are on disk when they return, while the rest use apply.
     */
    public static class ProStatus {

        public static boolean getForceProStatus(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("status", false);
        }

        public static void setForceProStatus(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("status", value).apply();
        }

        public static boolean getCompleteProStatus(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("result", false);
        }

        public static void setCompleteProStatus(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("result", value).apply();
        }

        public static boolean getPremiumAllFeaturesActive(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("external_status_saved", false);
        }

        /**
         * commit makes the write synchronous. The suppression annotation silences the lint warning
         * about calling commit.
         */
        @SuppressLint("ApplySharedPref")
        public static void setPremiumAllFeaturesActive(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("external_status_saved", value).commit();
        }

        public static boolean getShowSubscriptionExpiredDialog(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_expired_dialog", false);
        }

        @SuppressLint("ApplySharedPref")
        public static void setShowSubscriptionExpiredDialog(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_expired_dialog", value).commit();
        }

        /**
         * A null default, so getProPackagePrice returns null whenever no price string has been
         * stored under "package_price".
         */
        public static final String DEF_PRO_PACKAGE_PRICE = null;

        public static String getProPackagePrice(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("package_price", DEF_PRO_PACKAGE_PRICE);
        }
    }

    /**
     * A single boolean defaulting to false. It stays false until the setter stores true.
     */
    public static class Workarounds {

        public static boolean getGoogleCalendar5Installed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("google_calendar_installed", false);
        }

        public static void setGoogleCalendar5Installed(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("google_calendar_installed", value).apply();
        }
    }

    /**
     * A single boolean that defaults to false until setCalendarColorTheme writes a value.
     */
    public static class UiCalendarColors {

        public static boolean getCalendarColorTheme(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("calendar_color_theme", false);
        }

        public static void setCalendarColorTheme(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("calendar_color_theme", value).apply();
        }
    }

    /**
     * Birthday calendar creation, import, default year, sort order and sync bookkeeping. Every
     * write here uses apply.
     */
    public static class Birthday {

        public static final String DEF_BIRTHDAY_ACCOUNTS = null;

        public static boolean isBirthdayCalendarCreated(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("birthday_cal_created", false);
        }

        public static void setBirthdayCalendarCreated(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("birthday_cal_created", value).apply();
        }

        public static void setBirthdaysFromBC1Imported(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("birthdays_bc1_imported", value).apply();
        }

        /**
         * The 1980 default matches the fallback used by the setter, so an absent key and a
         * rejected year both read back as 1980.
         */
        public static int getBirthdayDefaultYear(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("birthday_default_year", 1980);
        }

        public static void setBirthdayDefaultYear(Context context, int value) {
            // Accepts only years 1801 through 2099. Example: 1750 and 2100 are both stored as
            // 1980, while 1990 is stored unchanged.
            if (value <= 1800 || value >= 2100)
                value = 1980;
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("birthday_default_year", value).apply();
        }

        public static int getBirthdaySortOrder(Context context) {
            // Defaults to 1, not 0, so an unset birthday sort order reads as index 1.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("birthday_sort_order", 1);
        }

        public static void setBirthdaySortOrder(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("birthday_sort_order", value).apply();
        }

        public static long getBirthdaysLastSyncTimestamp(Context context) {
            // The last sync time, default 0L, so a birthday list that has never synced reports
            // time zero.
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("birthdays_last_sync_timestamp", 0L);
        }

        public static void setBirthdaysLastSyncTimestamp(Context context, long value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("birthdays_last_sync_timestamp", value).apply();
        }

        public static boolean getBirthdaySyncWasRunning(Context context) {
            // Defaults to false. The setter overwrites the previous value on each call, so the
            // stored flag reflects only the latest write.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("birthday_sync_was_running_after_contact_permission_granted", false);
        }

        public static void setBirthdaySyncWasRunning(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("birthday_sync_was_running_after_contact_permission_granted", value).apply();
        }
    }

    /**
     * Detail-screen options: canned short answers, share dialog toggles and the transfer mode.
     */
    public static class Detail {

        public static final Set<String> DEF_SHORT_ANSWERS = null;

        /**
         * Always returns a new TreeSet, so entries come back sorted in natural String order
         * without duplicates. When nothing is stored yet, the defaults are loaded from the
         * resource array and saved, so the stored set exists from then on.
         */
        public static TreeSet<String> getShortAnswers(Context context) {
            Set<String> shortAnswers = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("short_answers", DEF_SHORT_ANSWERS);
            TreeSet<String> set;
            if (shortAnswers != null) {
                // Copies the stored strings into a new TreeSet. Changing the returned set does not
                // change the set read from preferences.
                set = new TreeSet<>(shortAnswers);
            } else {
                // Seeds from the R.array.email_answers_default resource. Duplicate entries in that
                // array collapse to one element in the TreeSet.
                String[] defaultArray = context.getResources().getStringArray(R.array.email_answers_default);
                set = new TreeSet<>();
                Collections.addAll(set, defaultArray);
                // Persists the seeded defaults, so later calls take the stored branch and the
                // user's edits replace the seed.
                setShortAnswers(context, set);
            }
            return set;
        }

        /**
         * Writes the whole set under "short_answers", replacing the previous set rather than
         * merging with it.
         */
        public static void setShortAnswers(Context context, Set<String> values) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("short_answers", values).apply();
        }

        public static boolean getShareDialogShorten(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sharedialog_shorten", false);
        }

        public static void setShareDialogShorten(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("sharedialog_shorten", value).apply();
        }

        public static boolean getShareDialogAddFile(Context context) {
            // Defaults to true, unlike the shorten option above, which defaults to false.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sharedialog_add_calendar_file", true);
        }

        public static void setShareDialogAddFile(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("sharedialog_add_calendar_file", value).apply();
        }

        public static int getTransferToCalendarMode(Context context) {
            // The key literal is spelled "transer_to_calendar_mode" in both the getter and the
            // setter. Correcting the spelling in only one of them, or in both, would hide values
            // already stored under the old spelling.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("transer_to_calendar_mode", 0);
        }

        public static void setTransferToCalendarMode(Context context, int mode) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("transer_to_calendar_mode", mode).apply();
        }
    }

    /**
     * Cached location and weather payloads with their fetch times. Both time getters default to 0,
     * so an empty cache reports a timestamp of zero.
     */
    public static class Weather {

        public static String getLastLocationName(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("last_location_name", "");
        }

        public static void setLastLocationName(Context context, String value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("last_location_name", value).apply();
        }

        public static String getLastLocationLatLong(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("last_location_latlong", "");
        }

        public static void setLastLocationLatLong(Context context, String latlong) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("last_location_latlong", latlong).apply();
        }

        public static long getLastLocationTime(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("last_location_time", 0);
        }

        public static void setLastLocationTime(Context context, long time) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("last_location_time", time).apply();
        }

        public static String getLastCurrentWeather(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("last_current_weather", "");
        }

        public static void setLastCurrentWeather(Context context, String value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("last_current_weather", value).apply();
        }

        public static String getLastForecastWeather(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("last_weather", "");
        }

        public static void setLastForecastWeather(Context context, String value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("last_weather", value).apply();
        }

        public static long getLastWeatherTime(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("last_weather_time", 0);
        }

        public static void setLastWeatherTime(Context context, long time) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("last_weather_time", time).apply();
        }

        public static boolean getWeatherFailedLocation(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("last_weather_failed_reason_location", false);
        }

        public static void setWeatherFailedLocation(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("last_weather_failed_reason_location", value).apply();
        }

        public static int getShowDummyWeatherJulianDay(Context context) {
            // The int is stored as given, default 0. It is the only non-time number in this group.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("show_dummy_weather", 0);
        }

        public static void setShowDummyWeatherJulianDay(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("show_dummy_weather", value).apply();
        }

        public static boolean hasWeatherLocationSettingBeenUsed(Context context) {
            // Reports only whether the key exists, whatever its value, so a stored false still
            // counts as used. No method in this class writes this key.
            return PreferenceManager.getDefaultSharedPreferences(context).contains("day_weather_location");
        }
    }

    public static class Day {

        /**
         * The day view and the week view each use their own key, so their sliders toggle
         * independently. Both default to true.
         */
        public static boolean getShowDaySlider(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_dayslider_dayview", true);
        }

        public static void setShowDaySlider(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_dayslider_dayview", value).apply();
        }
    }

    public static class Week {

        public static boolean getShowDaySlider(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_dayslider_weekview", true);
        }

        public static void setShowDaySlider(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_dayslider_weekview", value).apply();
        }
    }

    public static class Month {

        public static boolean getBarMode(Context context) {
            // A single boolean with default false. The month view bar mode is off until the setter
            // stores true.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("month_bar_mode", false);
        }

        public static void setBarMode(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("month_bar_mode", value).apply();
        }
    }

    public static class Year {

        public static boolean getShow12Months(Context context) {
            // The getter and the setter both use the key "show_big_number". Renaming that literal
            // would drop any stored choice back to the true default.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_big_number", true);
        }

        public static void setShow12Months(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_big_number", value).apply();
        }
    }

    /**
     * Resolves the color for today and for each weekday, using the current theme index from
     * Settings.Themecolor. This class stores nothing itself; every color value comes from the
     * per-theme getters it calls.
     */
    public static class Themecolor {

        /**
         * When theme changes are allowed, the theme index selects one of 22 named getters (indices
         * 0 to 21). Example: index 5 returns getTodayColorDarkBlueDiamond, while index 22 or -1
         * falls to the default and returns the Light color.
         */
        public static int getTodayColor(Context context) {
            // When BaseActivity.checkChangeTheme returns false, the stored theme index is not
            // consulted at all and the Light color is returned.
            if (BaseActivity.checkChangeTheme(context)) {
                switch (Settings.Themecolor.getTheme(context)) {
                    case 0:
                        return Settings.Themecolor.getTodayColorLight(context);
                    case 1:
                        return Settings.Themecolor.getTodayColorDark(context);
                    case 2:
                        return Settings.Themecolor.getTodayColorWhite(context);
                    case 3:
                        return Settings.Themecolor.getTodayColorFullDark(context);
                    case 4:
                        return Settings.Themecolor.getTodayColorBlueDiamond(context);
                    case 5:
                        return Settings.Themecolor.getTodayColorDarkBlueDiamond(context);
                    case 6:
                        return Settings.Themecolor.getTodayColorCyan(context);
                    case 7:
                        return Settings.Themecolor.getTodayColorDarkCyan(context);
                    case 8:
                        return Settings.Themecolor.getTodayColorVioletBloom(context);
                    case 9:
                        return Settings.Themecolor.getTodayColorDarkVioletBloom(context);
                    case 10:
                        return Settings.Themecolor.getTodayColorLightRed(context);
                    case 11:
                        return Settings.Themecolor.getTodayColorDarkRed(context);
                    case 12:
                        return Settings.Themecolor.getTodayColorMotherNature(context);
                    case 13:
                        return Settings.Themecolor.getTodayColorDarkMotherNature(context);
                    case 14:
                        return Settings.Themecolor.getTodayColorWarmSunset(context);
                    case 15:
                        return Settings.Themecolor.getTodayColorDarkWarmSunset(context);
                    case 16:
                        return Settings.Themecolor.getTodayColorGrey(context);
                    case 17:
                        return Settings.Themecolor.getTodayColorDarkGrey(context);
                    case 18:
                        return Settings.Themecolor.getTodayColorStrawberryCake(context);
                    case 19:
                        return Settings.Themecolor.getTodayColorPinkLady(context);
                    case 20:
                        return Settings.Themecolor.getTodayColorBlueSky(context);
                    case 21:
                        return Settings.Themecolor.getTodayColorCaramelCoffee(context);
                    default:
                        // Any index outside 0 to 21 uses the Light variant, the same as index 0.
                        return Settings.Themecolor.getTodayColorLight(context);
                }
            } else {
                return Settings.Themecolor.getTodayColorLight(context);
            }
        }

        /**
         * Uses the same index-to-theme table as getTodayColor, with the Monday getters. Adding a
         * theme means adding a case with the same number here and in each of the other six weekday
         * methods, or the new index falls back to Light.
         */
        public static int getMondayColor(Context context) {
            if (BaseActivity.checkChangeTheme(context)) {
                switch (Settings.Themecolor.getTheme(context)) {
                    case 0:
                        return Settings.Themecolor.getMondayColorLight(context);
                    case 1:
                        return Settings.Themecolor.getMondayColorDark(context);
                    case 2:
                        return Settings.Themecolor.getMondayColorWhite(context);
                    case 3:
                        return Settings.Themecolor.getMondayColorFullDark(context);
                    case 4:
                        return Settings.Themecolor.getMondayColorBlueDiamond(context);
                    case 5:
                        return Settings.Themecolor.getMondayColorDarkBlueDiamond(context);
                    case 6:
                        return Settings.Themecolor.getMondayColorCyan(context);
                    case 7:
                        return Settings.Themecolor.getMondayColorDarkCyan(context);
                    case 8:
                        return Settings.Themecolor.getMondayColorVioletBloom(context);
                    case 9:
                        return Settings.Themecolor.getMondayColorDarkVioletBloom(context);
                    case 10:
                        return Settings.Themecolor.getMondayColorLightRed(context);
                    case 11:
                        return Settings.Themecolor.getMondayColorDarkRed(context);
                    case 12:
                        return Settings.Themecolor.getMondayColorMotherNature(context);
                    case 13:
                        return Settings.Themecolor.getMondayColorDarkMotherNature(context);
                    case 14:
                        return Settings.Themecolor.getMondayColorWarmSunset(context);
                    case 15:
                        return Settings.Themecolor.getMondayColorDarkWarmSunset(context);
                    case 16:
                        return Settings.Themecolor.getMondayColorGrey(context);
                    case 17:
                        return Settings.Themecolor.getMondayColorDarkGrey(context);
                    case 18:
                        return Settings.Themecolor.getMondayColorStrawberryCake(context);
                    case 19:
                        return Settings.Themecolor.getMondayColorPinkLady(context);
                    case 20:
                        return Settings.Themecolor.getMondayColorBlueSky(context);
                    case 21:
                        return Settings.Themecolor.getMondayColorCaramelCoffee(context);
                    default:
                        return Settings.Themecolor.getMondayColorLight(context);
                }
            } else {
                return Settings.Themecolor.getMondayColorLight(context);
            }
        }

        /**
         * The Tuesday lookup follows the identical switch. Its case numbers must stay aligned with
         * the other weekday methods so that one theme index picks the same theme family on every
         * day.
         */
        public static int getTuesdayColor(Context context) {
            if (BaseActivity.checkChangeTheme(context)) {
                switch (Settings.Themecolor.getTheme(context)) {
                    case 0:
                        return Settings.Themecolor.getTuesdayColorLight(context);
                    case 1:
                        return Settings.Themecolor.getTuesdayColorDark(context);
                    case 2:
                        return Settings.Themecolor.getTuesdayColorWhite(context);
                    case 3:
                        return Settings.Themecolor.getTuesdayColorFullDark(context);
                    case 4:
                        return Settings.Themecolor.getTuesdayColorBlueDiamond(context);
                    case 5:
                        return Settings.Themecolor.getTuesdayColorDarkBlueDiamond(context);
                    case 6:
                        return Settings.Themecolor.getTuesdayColorCyan(context);
                    case 7:
                        return Settings.Themecolor.getTuesdayColorDarkCyan(context);
                    case 8:
                        return Settings.Themecolor.getTuesdayColorVioletBloom(context);
                    case 9:
                        return Settings.Themecolor.getTuesdayColorDarkVioletBloom(context);
                    case 10:
                        return Settings.Themecolor.getTuesdayColorLightRed(context);
                    case 11:
                        return Settings.Themecolor.getTuesdayColorDarkRed(context);
                    case 12:
                        return Settings.Themecolor.getTuesdayColorMotherNature(context);
                    case 13:
                        return Settings.Themecolor.getTuesdayColorDarkMotherNature(context);
                    case 14:
                        return Settings.Themecolor.getTuesdayColorWarmSunset(context);
                    case 15:
                        return Settings.Themecolor.getTuesdayColorDarkWarmSunset(context);
                    case 16:
                        return Settings.Themecolor.getTuesdayColorGrey(context);
                    case 17:
                        return Settings.Themecolor.getTuesdayColorDarkGrey(context);
                    case 18:
                        return Settings.Themecolor.getTuesdayColorStrawberryCake(context);
                    case 19:
                        return Settings.Themecolor.getTuesdayColorPinkLady(context);
                    case 20:
                        return Settings.Themecolor.getTuesdayColorBlueSky(context);
                    case 21:
                        return Settings.Themecolor.getTuesdayColorCaramelCoffee(context);
                    default:
                        return Settings.Themecolor.getTuesdayColorLight(context);
                }
            } else {
                return Settings.Themecolor.getTuesdayColorLight(context);
            }
        }

        /**
         * Wednesday version of the theme switch, with the same Light result for unknown indices
         * and when theme changes are not allowed.
         */
        public static int getWednesdayColor(Context context) {
            if (BaseActivity.checkChangeTheme(context)) {
                switch (Settings.Themecolor.getTheme(context)) {
                    case 0:
                        return Settings.Themecolor.getWednesdayColorLight(context);
                    case 1:
                        return Settings.Themecolor.getWednesdayColorDark(context);
                    case 2:
                        return Settings.Themecolor.getWednesdayColorWhite(context);
                    case 3:
                        return Settings.Themecolor.getWednesdayColorFullDark(context);
                    case 4:
                        return Settings.Themecolor.getWednesdayColorBlueDiamond(context);
                    case 5:
                        return Settings.Themecolor.getWednesdayColorDarkBlueDiamond(context);
                    case 6:
                        return Settings.Themecolor.getWednesdayColorCyan(context);
                    case 7:
                        return Settings.Themecolor.getWednesdayColorDarkCyan(context);
                    case 8:
                        return Settings.Themecolor.getWednesdayColorVioletBloom(context);
                    case 9:
                        return Settings.Themecolor.getWednesdayColorDarkVioletBloom(context);
                    case 10:
                        return Settings.Themecolor.getWednesdayColorLightRed(context);
                    case 11:
                        return Settings.Themecolor.getWednesdayColorDarkRed(context);
                    case 12:
                        return Settings.Themecolor.getWednesdayColorMotherNature(context);
                    case 13:
                        return Settings.Themecolor.getWednesdayColorDarkMotherNature(context);
                    case 14:
                        return Settings.Themecolor.getWednesdayColorWarmSunset(context);
                    case 15:
                        return Settings.Themecolor.getWednesdayColorDarkWarmSunset(context);
                    case 16:
                        return Settings.Themecolor.getWednesdayColorGrey(context);
                    case 17:
                        return Settings.Themecolor.getWednesdayColorDarkGrey(context);
                    case 18:
                        return Settings.Themecolor.getWednesdayColorStrawberryCake(context);
                    case 19:
                        return Settings.Themecolor.getWednesdayColorPinkLady(context);
                    case 20:
                        return Settings.Themecolor.getWednesdayColorBlueSky(context);
                    case 21:
                        return Settings.Themecolor.getWednesdayColorCaramelCoffee(context);
                    default:
                        return Settings.Themecolor.getWednesdayColorLight(context);
                }
            } else {
                return Settings.Themecolor.getWednesdayColorLight(context);
            }
        }

        /**
         * Thursday version. Mapping the same theme index to a different family here than elsewhere
         * would make Thursday's color mismatch the rest of the week.
         */
        public static int getThursdayColor(Context context) {
            if (BaseActivity.checkChangeTheme(context)) {
                switch (Settings.Themecolor.getTheme(context)) {
                    case 0:
                        return Settings.Themecolor.getThursdayColorLight(context);
                    case 1:
                        return Settings.Themecolor.getThursdayColorDark(context);
                    case 2:
                        return Settings.Themecolor.getThursdayColorWhite(context);
                    case 3:
                        return Settings.Themecolor.getThursdayColorFullDark(context);
                    case 4:
                        return Settings.Themecolor.getThursdayColorBlueDiamond(context);
                    case 5:
                        return Settings.Themecolor.getThursdayColorDarkBlueDiamond(context);
                    case 6:
                        return Settings.Themecolor.getThursdayColorCyan(context);
                    case 7:
                        return Settings.Themecolor.getThursdayColorDarkCyan(context);
                    case 8:
                        return Settings.Themecolor.getThursdayColorVioletBloom(context);
                    case 9:
                        return Settings.Themecolor.getThursdayColorDarkVioletBloom(context);
                    case 10:
                        return Settings.Themecolor.getThursdayColorLightRed(context);
                    case 11:
                        return Settings.Themecolor.getThursdayColorDarkRed(context);
                    case 12:
                        return Settings.Themecolor.getThursdayColorMotherNature(context);
                    case 13:
                        return Settings.Themecolor.getThursdayColorDarkMotherNature(context);
                    case 14:
                        return Settings.Themecolor.getThursdayColorWarmSunset(context);
                    case 15:
                        return Settings.Themecolor.getThursdayColorDarkWarmSunset(context);
                    case 16:
                        return Settings.Themecolor.getThursdayColorGrey(context);
                    case 17:
                        return Settings.Themecolor.getThursdayColorDarkGrey(context);
                    case 18:
                        return Settings.Themecolor.getThursdayColorStrawberryCake(context);
                    case 19:
                        return Settings.Themecolor.getThursdayColorPinkLady(context);
                    case 20:
                        return Settings.Themecolor.getThursdayColorBlueSky(context);
                    case 21:
                        return Settings.Themecolor.getThursdayColorCaramelCoffee(context);
                    default:
                        return Settings.Themecolor.getThursdayColorLight(context);
                }
            } else {
                return Settings.Themecolor.getThursdayColorLight(context);
            }
        }

        /**
         * Friday version of the switch. Every branch delegates to Settings.Themecolor, so the
         * actual color values live there, not here.
         */
        public static int getFridayColor(Context context) {
            if (BaseActivity.checkChangeTheme(context)) {
                switch (Settings.Themecolor.getTheme(context)) {
                    case 0:
                        return Settings.Themecolor.getFridayColorLight(context);
                    case 1:
                        return Settings.Themecolor.getFridayColorDark(context);
                    case 2:
                        return Settings.Themecolor.getFridayColorWhite(context);
                    case 3:
                        return Settings.Themecolor.getFridayColorFullDark(context);
                    case 4:
                        return Settings.Themecolor.getFridayColorBlueDiamond(context);
                    case 5:
                        return Settings.Themecolor.getFridayColorDarkBlueDiamond(context);
                    case 6:
                        return Settings.Themecolor.getFridayColorCyan(context);
                    case 7:
                        return Settings.Themecolor.getFridayColorDarkCyan(context);
                    case 8:
                        return Settings.Themecolor.getFridayColorVioletBloom(context);
                    case 9:
                        return Settings.Themecolor.getFridayColorDarkVioletBloom(context);
                    case 10:
                        return Settings.Themecolor.getFridayColorLightRed(context);
                    case 11:
                        return Settings.Themecolor.getFridayColorDarkRed(context);
                    case 12:
                        return Settings.Themecolor.getFridayColorMotherNature(context);
                    case 13:
                        return Settings.Themecolor.getFridayColorDarkMotherNature(context);
                    case 14:
                        return Settings.Themecolor.getFridayColorWarmSunset(context);
                    case 15:
                        return Settings.Themecolor.getFridayColorDarkWarmSunset(context);
                    case 16:
                        return Settings.Themecolor.getFridayColorGrey(context);
                    case 17:
                        return Settings.Themecolor.getFridayColorDarkGrey(context);
                    case 18:
                        return Settings.Themecolor.getFridayColorStrawberryCake(context);
                    case 19:
                        return Settings.Themecolor.getFridayColorPinkLady(context);
                    case 20:
                        return Settings.Themecolor.getFridayColorBlueSky(context);
                    case 21:
                        return Settings.Themecolor.getFridayColorCaramelCoffee(context);
                    default:
                        return Settings.Themecolor.getFridayColorLight(context);
                }
            } else {
                return Settings.Themecolor.getFridayColorLight(context);
            }
        }

        /**
         * Saturday version. Index 3, for example, resolves to getSaturdayColorFullDark, just as
         * index 3 resolves to FullDark in every other weekday method.
         */
        public static int getSaturdayColor(Context context) {
            if (BaseActivity.checkChangeTheme(context)) {
                switch (Settings.Themecolor.getTheme(context)) {
                    case 0:
                        return Settings.Themecolor.getSaturdayColorLight(context);
                    case 1:
                        return Settings.Themecolor.getSaturdayColorDark(context);
                    case 2:
                        return Settings.Themecolor.getSaturdayColorWhite(context);
                    case 3:
                        return Settings.Themecolor.getSaturdayColorFullDark(context);
                    case 4:
                        return Settings.Themecolor.getSaturdayColorBlueDiamond(context);
                    case 5:
                        return Settings.Themecolor.getSaturdayColorDarkBlueDiamond(context);
                    case 6:
                        return Settings.Themecolor.getSaturdayColorCyan(context);
                    case 7:
                        return Settings.Themecolor.getSaturdayColorDarkCyan(context);
                    case 8:
                        return Settings.Themecolor.getSaturdayColorVioletBloom(context);
                    case 9:
                        return Settings.Themecolor.getSaturdayColorDarkVioletBloom(context);
                    case 10:
                        return Settings.Themecolor.getSaturdayColorLightRed(context);
                    case 11:
                        return Settings.Themecolor.getSaturdayColorDarkRed(context);
                    case 12:
                        return Settings.Themecolor.getSaturdayColorMotherNature(context);
                    case 13:
                        return Settings.Themecolor.getSaturdayColorDarkMotherNature(context);
                    case 14:
                        return Settings.Themecolor.getSaturdayColorWarmSunset(context);
                    case 15:
                        return Settings.Themecolor.getSaturdayColorDarkWarmSunset(context);
                    case 16:
                        return Settings.Themecolor.getSaturdayColorGrey(context);
                    case 17:
                        return Settings.Themecolor.getSaturdayColorDarkGrey(context);
                    case 18:
                        return Settings.Themecolor.getSaturdayColorStrawberryCake(context);
                    case 19:
                        return Settings.Themecolor.getSaturdayColorPinkLady(context);
                    case 20:
                        return Settings.Themecolor.getSaturdayColorBlueSky(context);
                    case 21:
                        return Settings.Themecolor.getSaturdayColorCaramelCoffee(context);
                    default:
                        return Settings.Themecolor.getSaturdayColorLight(context);
                }
            } else {
                return Settings.Themecolor.getSaturdayColorLight(context);
            }
        }

        /**
         * Sunday version, the last of the seven parallel lookups. All seven share the
         * checkChangeTheme gate and the Light default.
         */
        public static int getSundayColor(Context context) {
            if (BaseActivity.checkChangeTheme(context)) {
                switch (Settings.Themecolor.getTheme(context)) {
                    case 0:
                        return Settings.Themecolor.getSundayColorLight(context);
                    case 1:
                        return Settings.Themecolor.getSundayColorDark(context);
                    case 2:
                        return Settings.Themecolor.getSundayColorWhite(context);
                    case 3:
                        return Settings.Themecolor.getSundayColorFullDark(context);
                    case 4:
                        return Settings.Themecolor.getSundayColorBlueDiamond(context);
                    case 5:
                        return Settings.Themecolor.getSundayColorDarkBlueDiamond(context);
                    case 6:
                        return Settings.Themecolor.getSundayColorCyan(context);
                    case 7:
                        return Settings.Themecolor.getSundayColorDarkCyan(context);
                    case 8:
                        return Settings.Themecolor.getSundayColorVioletBloom(context);
                    case 9:
                        return Settings.Themecolor.getSundayColorDarkVioletBloom(context);
                    case 10:
                        return Settings.Themecolor.getSundayColorLightRed(context);
                    case 11:
                        return Settings.Themecolor.getSundayColorDarkRed(context);
                    case 12:
                        return Settings.Themecolor.getSundayColorMotherNature(context);
                    case 13:
                        return Settings.Themecolor.getSundayColorDarkMotherNature(context);
                    case 14:
                        return Settings.Themecolor.getSundayColorWarmSunset(context);
                    case 15:
                        return Settings.Themecolor.getSundayColorDarkWarmSunset(context);
                    case 16:
                        return Settings.Themecolor.getSundayColorGrey(context);
                    case 17:
                        return Settings.Themecolor.getSundayColorDarkGrey(context);
                    case 18:
                        return Settings.Themecolor.getSundayColorStrawberryCake(context);
                    case 19:
                        return Settings.Themecolor.getSundayColorPinkLady(context);
                    case 20:
                        return Settings.Themecolor.getSundayColorBlueSky(context);
                    case 21:
                        return Settings.Themecolor.getSundayColorCaramelCoffee(context);
                    default:
                        return Settings.Themecolor.getSundayColorLight(context);
                }
            } else {
                return Settings.Themecolor.getSundayColorLight(context);
            }
        }
    }

    /**
     * Remembered choices and history settings for creating events and tasks.
     */
    public static class Eventdefaults {

        public static long getLastUsedCalendarId(Context context) {
            // Stored as a long with -1 as the default, so "no calendar used yet" reads as -1
            // rather than as a real calendar id.
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("last_used_calendar_id", -1);
        }

        public static void setLastUsedCalendarId(Context context, long value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("last_used_calendar_id", value).apply();
        }

        /**
         * A null default, so getLastUsedTasklistId returns null until a task list id has been
         * saved.
         */
        public static final String DEF_LAST_USED_TASKLIST_ID = null;

        public static String getLastUsedTasklistId(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("last_used_tasklist_id", DEF_LAST_USED_TASKLIST_ID);
        }

        public static void setLastUsedTasklistId(Context context, String value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("last_used_tasklist_id", value).apply();
        }

        public static int getTitleHistorySort(Context context) {
            // The title, location and attendee history sort modes each use their own key, and each
            // defaults to 1.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("title_history_sort", 1);
        }

        public static void setTitleHistorySort(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("title_history_sort", value).apply();
        }

        public static int getLocationHistorySort(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("location_history_sort", 1);
        }

        public static void setLocationHistorySort(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("location_history_sort", value).apply();
        }

        public static int getAttendeeHistorySort(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("attendee_history_sort", 1);
        }

        public static void setAttendeeHistorySort(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("attendee_history_sort", value).apply();
        }

        public static boolean getWarnEventInPast(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("warn_event_in_past", true);
        }

        /**
         * The method name is spelled setWarnEventInPAst, and it writes the same
         * "warn_event_in_past" key that getWarnEventInPast reads. Callers must use this exact
         * spelling.
         */
        public static void setWarnEventInPAst(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("warn_event_in_past", value).apply();
        }
    }

    /**
     * Sync bookkeeping: a registration id string and a last-updated marker.
     */
    public static class Sync {

        public static final String DEF_GCM_ID = null;

        public static void setGcmId(Context context, String value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sync_welmerel_gcm_id", value).apply();
        }

        public static long getUpdatedMin(Context context) {
            // Defaults to 0 when no sync marker has been stored, and the setter writes the given
            // long unchanged.
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("sync_welmerel_server_updated_min", 0);
        }

        public static void setUpdatedMin(Context context, long value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("sync_welmerel_server_updated_min", value).apply();
        }
    }

    /**
     * The largest group: onboarding and version state, editing hints, event-derived location, sale
     * and promotion windows, autocomplete limits, ad placement values, rate-us counters,
     * permission flags and school holiday data. Every write here uses apply.
     */
    public static class Setup {

        public static final String DEF_USER_ID = null;

        public static String getUserId(Context context) {
            // A null default, so getUserId returns null until an id has been stored under
            // "user_id".
            return PreferenceManager.getDefaultSharedPreferences(context).getString("user_id", DEF_USER_ID);
        }

        public static void setUserId(Context context, String value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("user_id", value).apply();
        }

        public static int getOnboardingPosition(Context context) {
            // The onboarding position is stored as a plain int, default 0. It starts at the first
            // position until the setter advances it.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("onboarding", 0);
        }

        public static void setOnboardingPosition(Context context, int position) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("onboarding", position).apply();
        }

        public static boolean getSettingsImported(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("", false);
        }

        public static void setSettingsImported(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("", value).apply();
        }

        public static int getVersion(Context context) {
            // Returns 200 when no version has been stored.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("main-version", 200);
        }

        public static void setVersion(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("main-version", value).apply();
        }

        public static boolean getEditScreenAnimateDrawer(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("animate_drawer", true);
        }

        public static void setEditScreenAnimateDrawer(Context context, boolean animate) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("animate_drawer", animate).apply();
        }

        public static boolean getEditScreenHintShown(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("edit_event_hint_shown", false);
        }

        public static void setEditScreenHintShown(Context context, boolean shown) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("edit_event_hint_shown", shown).apply();
        }

        /**
         * Takes an Activity rather than a Context and passes the toast flag on to LocaleUtil.
         * Settings.Time is written only when a day index of zero or more comes back, so a negative
         * result leaves the current week start unchanged.
         */
        public static void setWeekStartDayAccordingToLocalHabits(Activity activity, boolean showToast) {
            int weekStartDay = LocaleUtil.getCountriesWeekStartDay(activity, showToast);
            if (weekStartDay >= 0)
                Settings.Time.setWeekStartDay(activity, weekStartDay);
        }

        public static boolean getFillHistory(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("fill_history", true);
        }

        public static void setFillHistory(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("fill_history", value).apply();
        }

        public static String getLocationFromEventsLatlong(Context context) {
            // The lat/long string is stored exactly as given, with no format check. Its timestamp
            // under a separate key defaults to 0.
            return PreferenceManager.getDefaultSharedPreferences(context).getString("location_from_events_latlong", "");
        }

        public static void setLocationFromEventsLatlong(Context context, String latlong) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("location_from_events_latlong", latlong).apply();
        }

        public static long getLastLocationFromEventsTime(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("last_location_from_events_time", 0);
        }

        public static void setLastLocationFromEventsTime(Context context, long time) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("last_location_from_events_time", time).apply();
        }

        public static int getLastDaySaleDialogShownInDrawer(Context context) {
            // Day numbers are stored as ints with default 0, so a dialog that has never been shown
            // reads as day 0.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sale_dialog_last_shown_in_drawer_julianday", 0);
        }

        public static void setLastDaySaleDialogShownInDrawer(Context context, int julianDay) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("sale_dialog_last_shown_in_drawer_julianday", julianDay).apply();
        }

        public static int getLastDaySaleDialogShown(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sale_dialog_last_shown_julianday", 0);
        }

        public static void setLastDaySaleDialogShown(Context context, int julianDay) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("sale_dialog_last_shown_julianday", julianDay).apply();
        }

        public static long getRemoteConfigDataLastTimeDownloadedInMillis(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("remote_config_data_last_time_downloaded_in_millis", 0L);
        }

        public static void setRemoteConfigDataLastTimeDownloadedInMillis(Context context, long timeInMillis) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("remote_config_data_last_time_downloaded_in_millis", timeInMillis).apply();
        }

        public static int getSaleDataJulianDayStart(Context context) {
            // The start and end of the sale window are separate keys, and both default to 0 until
            // written. The end key literal is "sale_data_julian_day_en" in both the getter and the
            // setter, and must stay identical in both.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sale_data_julian_day_start", 0);
        }

        public static void setSaleDataJulianDayStart(Context context, int julianDay) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("sale_data_julian_day_start", julianDay).apply();
        }

        public static int getSaleDataJulianDayEnd(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sale_data_julian_day_en", 0);
        }

        public static void setSaleDataJulianDayEnd(Context context, int julianDay) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("sale_data_julian_day_en", julianDay).apply();
        }

        public static int getSaleDataPriceInPercent(Context context) {
            // The percentage is stored raw, with no 0 to 100 check, so out-of-range values pass
            // through unchanged.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sale_data_price_in_percent", 0);
        }

        public static void setSaleDataPriceInPercent(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("sale_data_price_in_percent", value).apply();
        }

        public static int getSaleDataDaysShown(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sale_data_number_of_days_sale_is_shown", 0);
        }

        public static void setSaleDataDaysShown(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("sale_data_number_of_days_sale_is_shown", value).apply();
        }

        public static long getSalePushNotificationShownTime(Context context) {
            // Two millis timestamps, default 0L: when the sale notification was shown, and when it
            // is due.
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("sale_shown_time", 0L);
        }

        public static void setSalePushNotificationShownTime(Context context, long time) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("sale_shown_time", time).apply();
        }

        public static long getSaleTimeToShowPushNotification(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("sale_time_to_show", 0L);
        }

        public static void setSaleTimeToShowPushNotification(Context context, long time) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("sale_time_to_show", time).apply();
        }

        public static int getLocationAutocompleteApiPercentage(Context context) {
            // The percentage and the on/off flag for location autocomplete are independent keys.
            // The flag defaults to false and the percentage to 0.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("location_autocomplete_api_percentage", 0);
        }

        public static void setLocationAutocompleteApiPercentage(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("location_autocomplete_api_percentage", value).apply();
        }

        public static boolean getUseGoogleAutocomplete(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("location_autocomplete_use_google_api", false);
        }

        public static void setUseGoogleAutocomplete(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("location_autocomplete_use_google_api", value).apply();
        }

        public static int getLocationAutocompleteCallsMode(Context context) {
            // Defaults to 5 until a calls mode has been stored.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("location_autocomplete_calls_mode", 5);
        }

        public static void setLocationAutocompleteCallsMode(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("location_autocomplete_calls_mode", value).apply();
        }

        public static int getMaxInputLengthApiCall(Context context) {
            // Defaults to 20 when no limit has been stored. The value is written without a range
            // check.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("maximum_input_length_for_api_call", 20);
        }

        public static void setMaxInputLengthApiCall(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("maximum_input_length_for_api_call", value).apply();
        }

        public static boolean getShowAds(Context context) {
            // Defaults to false, so ads are off for this user until the setter stores true.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("advertising_data_show_ads_for_this_user", false);
        }

        public static void setShowAds(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("advertising_data_show_ads_for_this_user", value).apply();
        }

        public static int getAdvertisingDataShowExistingUsersInPercent(Context context) {
            // Ad rollout values are stored as plain ints with default 0 and no range check.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("advertising_data_show_existing_users_in_percent", 0);
        }

        public static void setAdvertisingDataShowExistingUsersInPercent(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("advertising_data_show_existing_users_in_percent", value).apply();
        }

        public static boolean getShowProAppButton(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pro_fragment_show_pro_app_button", false);
        }

        public static void setShowProAppButton(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pro_fragment_show_pro_app_button", value).apply();
        }

        public static int getAdvertisingDataShowBc2ProAdsInPercent(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("advertising_data_bc2_pro_ads_in_percent", 0);
        }

        public static void setAdvertisingDataShowBc2ProAdsInPercent(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("advertising_data_bc2_pro_ads_in_percent", value).apply();
        }

        public static void setAdvertisingShowBigBannerInDetailView(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("advertising_show_big_banner_in_detail_view", value).apply();
        }

        public static int getAdvertisingDataShowInYearView(Context context) {
            // Each view has its own int key, and all default to 0 except the detail view.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("advertising_data_show_ads_in_year_view", 0);
        }

        public static void setAdvertisingDataShowInYearView(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("advertising_data_show_ads_in_year_view", value).apply();
        }

        public static int getAdvertisingDataShowInMonthView(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("advertising_data_show_ads_in_month_view", 0);
        }

        public static void setAdvertisingDataShowInMonthView(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("advertising_data_show_ads_in_month_view", value).apply();
        }

        public static int getAdvertisingDataShowInWeekView(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("advertising_data_show_ads_in_week_view", 0);
        }

        public static void setAdvertisingDataShowInWeekView(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("advertising_data_show_ads_in_week_view", value).apply();
        }

        public static int getAdvertisingDataShowInDayView(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("advertising_data_show_ads_in_day_view", 0);
        }

        public static void setAdvertisingDataShowInDayView(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("advertising_data_show_ads_in_day_view", value).apply();
        }

        public static int getAdvertisingDataShowInAgendaView(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("advertising_data_show_ads_in_agenda_view", 0);
        }

        public static void setAdvertisingDataShowInAgendaView(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("advertising_data_show_ads_in_agenda_view", value).apply();
        }

        public static int getAdvertisingDataShowInTaskView(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("advertising_data_show_ads_in_task_view", 0);
        }

        public static void setAdvertisingDataShowInTaskView(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("advertising_data_show_ads_in_task_view", value).apply();
        }

        public static int getAdvertisingDataShowInBirthdayView(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("advertising_data_show_ads_in_birthday_view", 0);
        }

        public static void setAdvertisingDataShowInBirthdayView(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("advertising_data_show_ads_in_birthday_view", value).apply();
        }

        public static int getAdvertisingDataShowInInviteView(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("advertising_data_show_ads_in_invite_view", 0);
        }

        public static void setAdvertisingDataShowInInviteView(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("advertising_data_show_ads_in_invite_view", value).apply();
        }

        public static int getAdvertisingDataShowInManageFragment(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("advertising_data_show_ads_in_manage_fragment", 0);
        }

        public static void setAdvertisingDataShowInManageFragment(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("advertising_data_show_ads_in_manage_fragment", value).apply();
        }

        public static int getAdvertisingDataShowInDetailView(Context context) {
            // Unlike the other per-view ad values, this one defaults to 2, not 0.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("advertising_data_show_ads_in_detail_view", 2);
        }

        public static void setAdvertisingDataShowInDetailView(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("advertising_data_show_ads_in_detail_view", value).apply();
        }

        public static int getAdvertisingDataShowInEditActivity(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("advertising_data_show_ads_in_edit_activity", 0);
        }

        public static void setAdvertisingDataShowInEditActivity(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("advertising_data_show_ads_in_edit_activity", value).apply();
        }

        public static int getAdvertisingDataUberAdsInPercent(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("advertising_data_uber_ads", 0);
        }

        public static void setAdvertisingDataUberAdsInPercent(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("advertising_data_uber_ads", value).apply();
        }

        public static int getAdvertisingDataShowAlwaysOnTablets(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("advertising_data_show_always_on_tablets", 0);
        }

        public static void setAdvertisingDataShowAlwaysOnTablets(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("advertising_data_show_always_on_tablets", value).apply();
        }

        public static int getDialogRateUsShown(Context context) {
            // Reads the running count that addDialogRateUsShown increases, default 0.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("dialog_rate_us_shown", 0);
        }

        /**
         * A read-modify-write. It reads the count, adds value, stores the sum with apply and
         * returns it. Example: a stored 2 plus value 1 stores and returns 3, while value -1 would
         * lower it to 1.
         */
        public static int addDialogRateUsShown(Context context, int value) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            int currValue = sharedPref.getInt("dialog_rate_us_shown", 0);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("dialog_rate_us_shown", currValue + value).apply();
            // The sum is recomputed here instead of being read back, so the caller gets the new
            // total whether or not the disk write has finished.
            return currValue + value;
        }

        public static boolean getDialogRateUsClickedYes(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dialog_rate_us_clicked_yes", false);
        }

        public static void setDialogRateUsClickedYes(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("dialog_rate_us_clicked_yes", value).apply();
        }

        public static int getDialogRateUsTriedToShow(Context context, String suffix) {
            // The suffix is appended to the base key, so each suffix keeps its own counter. For
            // example, suffix "_a" reads "dialog_rate_us_tried_to_show_percentage_a". The default
            // is -1 for a suffix that has never been written.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("dialog_rate_us_tried_to_show_percentage" + suffix, -1);
        }

        public static void setDialogRateUsTriedToShow(Context context, int value, String suffix) {
            // Must receive the same suffix as the matching getter call, or the value lands under a
            // different key.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("dialog_rate_us_tried_to_show_percentage" + suffix, value).apply();
        }

        public static int getLastDayRateUsDialogShown(Context context) {
            // Stores the day number passed in, and returns 0 when the rate-us dialog has never
            // been recorded.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("rateus_dialog_last_shown_julianday", 0);
        }

        public static void setLastDayRateUsDialogShown(Context context, int julianDay) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("rateus_dialog_last_shown_julianday", julianDay).apply();
        }

        public static long getSpecialOfferPushNotificationShownTime(Context context) {
            // Two millis timestamps for the special-offer notification: when it was shown and when
            // it is due. Both default to 0L.
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("special_offer_shown_time", 0L);
        }

        public static void setSpecialOfferPushNotificationShownTime(Context context, long timeInMillis) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("special_offer_shown_time", timeInMillis).apply();
        }

        public static long getSpecialOfferTimeToShowPushNotification(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("special_offer_time_to_show", 0L);
        }

        public static void setSpecialOfferTimeToShowPushNotification(Context context, long timeInMillis) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("special_offer_time_to_show", timeInMillis).apply();
        }

        public static void setDialogGoProType(Context context, int type) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("dialog_go_pro_type_without_CURRENT", type).apply();
        }

        public static int getLastDayGoProPromotionDialogShown(Context context) {
            // Day-number markers for the go-pro dialog and the store advert, each defaulting to 0.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("go_pro_promotion_dialog_last_shown_julianday", 0);
        }

        public static void setLastDayGoProPromotionDialogShown(Context context, int julianDay) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("go_pro_promotion_dialog_last_shown_julianday", julianDay).apply();
        }

        public static int getLastDayCalendarStoreAdvertShown(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("calendar_store_advertising_last_shown_julianday", 0);
        }

        public static void setLastDayCalendarStoreAdvertShown(Context context, int julianDay) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("calendar_store_advertising_last_shown_julianday", julianDay).apply();
        }

        public static boolean getFavoriteBarSetupStarted(Context context) {
            // Defaults to false. The setter stores whatever it is given, so a stored true stays
            // until it is explicitly reset.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("setup_favorite_bar_asynctask_is_started_do_not_start_again", false);
        }

        public static void setFavoriteBarSetupStarted(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("setup_favorite_bar_asynctask_is_started_do_not_start_again", value).apply();
        }

        public static boolean getCalendarPermissionDeniedAndDoNotShownAgain(Context context) {
            // The key literal is spelled "..._do_not_sow_again" in both the getter and the setter,
            // and the two must stay identical.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("calendar_permission_was_denied_and_do_not_sow_again", false);
        }

        public static void setCalendarPermissionDeniedAndDoNotShownAgain(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("calendar_permission_was_denied_and_do_not_sow_again", value).apply();
        }

        public static boolean getUserAgreedToSeeAds(Context context) {
            // A boolean for ad consent, default false, so until the user agrees, the stored answer
            // is no.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("user_manually_agreed_to_see_personalized_ads", false);
        }

        public static void setUserAgreedToSeeAds(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("user_manually_agreed_to_see_personalized_ads", value).apply();
        }

        public static boolean getRemoteToolsEnableFirebaseAnalytics(Context context) {
            // Defaults to false. The value is written as given.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("remote_tools_enable_firebase_analytics", false);
        }

        public static void setRemoteToolsEnableFirebaseAnalytics(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("remote_tools_enable_firebase_analytics", value).apply();
        }

        /**
         * A fixed set of 20 two-letter country codes, used as the default when nothing is stored.
         */
        public static final Set<String> DEF_COUNTRIES_WITH_SCHOOL_HOLIDAYS = new HashSet<>(Arrays.asList("de", "at", "fr", "it", "es", "nl", "be", "au", "se", "pl", "cz", "sk", "ru", "dk", "hu", "ie", "no", "sg", "gr", "pt"));

        public static Set<String> getCountriesWithSchoolHolidays(Context context) {
            // When the key is absent, getStringSet hands back this shared constant instance
            // itself. Callers should therefore treat the result as read-only, because changing it
            // would change the default seen by every later call.
            return PreferenceManager.getDefaultSharedPreferences(context).getStringSet("countries_with_school_holidays", DEF_COUNTRIES_WITH_SCHOOL_HOLIDAYS);
        }

        public static void setCountriesWithSchoolHolidays(Context context, Set<String> value) {
            // Replaces the whole stored set under "countries_with_school_holidays". Codes not in
            // the new set disappear.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("countries_with_school_holidays", value).apply();
        }

        public static long getSchoolHolidaysForcedUpdateTime(Context context) {
            // Both school-holiday timestamps default to 0L, so before any update they read as time
            // zero.
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("school_holidays_forced_update_time", 0L);
        }

        public static void setSchoolHolidaysForcedUpdateTime(Context context, long value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("school_holidays_forced_update_time", value).apply();
        }

        public static long getLastUpdateSchoolHolidays(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("last_update_school_holidays", 0L);
        }

        public static void setLastUpdateSchoolHolidays(Context context, long value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("last_update_school_holidays", value).apply();
        }
    }
}
