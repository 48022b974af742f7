package com.welmerel.bizcal.data.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Snapshot of the settings that Settings reads, for the settings backup. loadFromPreferences and
 * writeToPreferences cover the same fields. The theme, the standard calendar and task list, and the
 * ongoing calendar and task-list id sets have fields of their own, because ImportExportSettings maps
 * those ids to the ones of the importing device before it writes the snapshot back. Every other
 * setting is kept under its preference key, and only keys that hold a stored value are taken, so a
 * restore leaves settings the backup never changed at their defaults. Not part of it: the ringtone
 * URI and the favourite bar height, which belong to the device; the ongoing notification switch,
 * which only takes effect when its screen starts the notification; the privacy opt-ins, which are
 * asked on each device; and anything SettingsHelper keeps (setup, widgets, pro status).
 */
public class SettingsModel {
    public int theme;
    /**
     * -1 means no fixed standard calendar, as in Settings.EventDefaults.getStandardCalendar.
     */
    public long standardCalendar = -1L;
    public String standardTaskList;
    public Set<String> ongoingCalendars;
    public Set<String> ongoingTasklists;

    public Map<String, Integer> intSettings;
    public Map<String, Boolean> booleanSettings;
    public Map<String, String> stringSettings;
    public Map<String, Set<String>> stringSetSettings;

    private static final String[] INT_KEYS = {
            "agenda_color_box_layout", "agenda_color_box_size", "agenda_multi_day_events",
            "agenda_show_description", "create_shows", "day_sidebar_size", "day_tasks_sort",
            "tap_on_contact_name", "standard_birthday_type", "standard_event_time",
            "standard_privacy", "standard_reminder_time_birthdays", "standard_reminder_time_events",
            "standard_reminder_time_events_all_day", "standard_reminder_time_tasks",
            "standard_reminder_time_tasks_all_day", "standard_show_me_as", "standard_task_date",
            "standard_task_time", "language", "three_finger_tab", "sync_periodic_frequency",
            "month_title_in_popup", "month_view_allday_lines", "month_view_show_day_numbers",
            "month_view_start_with", "notification_mode", "repeat_sound", "repeat_sound_max",
            "vibration", "vibration_length", "use_app_calendars", "use_app_tasklists",
            "snooze_individual", "tasks_default_sort", "tasks_postpone_time", "end_time",
            "start_time", "weeknumber_format", "start_view", "text_color", "week_long_press",
            "week_view_allday_lines", "week_view_overlapping_events", "week_view_starts_at",
            "week_view_startup_days", "year_view_allday_events_minutes",
            "year_view_color_based_on_event_length", "year_view_task_minutes", "font_month_text",
            "font_month_numbers", "font_month_popup", "font_month_week_numbers", "font_week_time",
            "font_week_title", "font_week_location", "font_agenda_title", "font_agenda_extra",
            "font_event_calendar", "font_event_title", "font_event_date", "font_event_zone_repeat",
            "font_event_location", "font_event_description", "week_start_day"
    };

    private static final String[] BOOLEAN_KEYS = {
            "agenda_colorize_event_title", "agenda_events_over_midnight", "agenda_show_empty_days",
            "agenda_show_full_title", "agenda_show_linked_contact", "agenda_show_location",
            "agenda_show_map_icon", "agenda_show_weather", "agenda_show_week_number",
            "day_show_birthdays", "day_show_tasks", "day_show_weather", "collapse_description",
            "show_action_buttons", "show_indicator", "month_events_over_midnight",
            "month_show_end_time_in_popup", "month_show_event_time",
            "month_show_linked_contact_in_popup", "month_show_map_icon_in_popup",
            "month_show_postpone_icon_in_popup", "month_show_saturday", "month_show_sunday",
            "month_show_weather", "month_show_week_numbers", "use_led", "tasks_show_week_number",
            "tasks_show_linked_contact", "tasks_show_map_icon", "use_home_time_zone",
            "birthdays_show_badges", "fade_past_events", "hide_declined_events",
            "tasks_show_overdue_today", "emoticons_agenda", "emoticons_agenda_with_calendar_color",
            "emoticons_enabled", "emoticons_month", "emoticons_tasks",
            "emoticons_tasks_with_calendar_color", "fab_enabled", "week_copy_includes_attendees",
            "week_indicate_status", "week_out_of_sight_events", "week_show_event_time",
            "week_show_week_numbers", "year_view_only_show_upcoming_months", "hide_completed_tasks"
    };

    private static final String[] STRING_KEYS = {
            "day_weather_location", "home_time_zone"
    };

    private static final String[] STRING_SET_KEYS = {
            "agenda_allday_indicator", "places_autocomplete_multi", "title_autocomplete_multi",
            "emoticon_views", "fab_actions", "fab_views"
    };

    /**
     * Key parts of the per-theme colours of Settings.Themecolor: "<day>_color_<theme>".
     */
    private static final String[] THEME_COLOR_DAYS = {
            "today", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday",
            "last_next_month_background"
    };
    private static final String[] THEME_COLOR_THEMES = {
            "light", "dark", "white", "full_dark", "blue_diamond", "dark_blue_diamond", "cyan",
            "dark_cyan", "violet_bloom", "dark_violet_bloom", "light_red", "dark_red",
            "mother_nature", "dark_mother_nature", "warm_sunset", "dark_warm_sunset", "grey",
            "dark_grey", "strawberry_cake", "pink_lady", "blue_sky", "caramel_coffee"
    };

    public void loadFromPreferences(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        theme = Settings.Themecolor.getTheme(ctx);
        standardCalendar = Settings.EventDefaults.getStandardCalendar(ctx);
        standardTaskList = Settings.EventDefaults.getStandardTaskList(ctx);
        // Copies, because a set returned by SharedPreferences must not be changed and
        // ImportExportSettings rewrites these sets.
        ongoingCalendars = copy(prefs.getStringSet("ongoing_calendars", null));
        ongoingTasklists = copy(prefs.getStringSet("ongoing_tasklists", null));

        intSettings = new HashMap<>();
        for (String key : INT_KEYS) {
            if (prefs.contains(key)) {
                intSettings.put(key, prefs.getInt(key, 0));
            }
        }
        for (String day : THEME_COLOR_DAYS) {
            for (String themeName : THEME_COLOR_THEMES) {
                String key = day + "_color_" + themeName;
                if (prefs.contains(key)) {
                    intSettings.put(key, prefs.getInt(key, 0));
                }
            }
        }

        booleanSettings = new HashMap<>();
        for (String key : BOOLEAN_KEYS) {
            if (prefs.contains(key)) {
                booleanSettings.put(key, prefs.getBoolean(key, false));
            }
        }

        stringSettings = new HashMap<>();
        for (String key : STRING_KEYS) {
            if (prefs.contains(key)) {
                stringSettings.put(key, prefs.getString(key, null));
            }
        }

        stringSetSettings = new HashMap<>();
        for (String key : STRING_SET_KEYS) {
            if (prefs.contains(key)) {
                stringSetSettings.put(key, copy(prefs.getStringSet(key, null)));
            }
        }
    }

    /**
     * Values missing from the snapshot, as in backups written before a field existed, leave the
     * stored setting as it is.
     */
    public void writeToPreferences(Context ctx) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();

        editor.putInt("theme", theme);
        editor.putLong("standard_calendar", standardCalendar);
        if (standardTaskList != null) {
            editor.putString("standard_task_list", standardTaskList);
        }
        if (ongoingCalendars != null) {
            editor.putStringSet("ongoing_calendars", ongoingCalendars);
        }
        if (ongoingTasklists != null) {
            editor.putStringSet("ongoing_tasklists", ongoingTasklists);
        }

        if (intSettings != null) {
            for (Map.Entry<String, Integer> entry : intSettings.entrySet()) {
                editor.putInt(entry.getKey(), entry.getValue());
            }
        }
        if (booleanSettings != null) {
            for (Map.Entry<String, Boolean> entry : booleanSettings.entrySet()) {
                editor.putBoolean(entry.getKey(), entry.getValue());
            }
        }
        if (stringSettings != null) {
            for (Map.Entry<String, String> entry : stringSettings.entrySet()) {
                editor.putString(entry.getKey(), entry.getValue());
            }
        }
        if (stringSetSettings != null) {
            for (Map.Entry<String, Set<String>> entry : stringSetSettings.entrySet()) {
                editor.putStringSet(entry.getKey(), entry.getValue());
            }
        }

        editor.apply();
    }

    private static Set<String> copy(Set<String> values) {
        return values == null ? null : new HashSet<>(values);
    }
}
