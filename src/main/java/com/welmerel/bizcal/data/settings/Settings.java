/*
 * Reads and writes the user's settings as typed key-value pairs in the app's default
 * SharedPreferences file, grouped into static nested classes by settings area. Each accessor gets
 * the preferences instance from the Context it is passed and reads or writes one key, and a key
 * with nothing stored yields the fallback written into that call. No state is kept in fields, so
 * every read sees the file's current in-memory contents. Setters use apply(), so later reads in
 * the same process see the new value at once while the disk write happens in the background. Three
 * methods do more than one plain lookup: getWeekStartDay, getHomeTimeZone and
 * getTasksHideCompleted.
 */
package com.welmerel.bizcal.data.settings;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.Set;
import java.util.TimeZone;

/**
 * Static accessors for the user settings in the app's default SharedPreferences file. The keys are
 * the keys of the preferences on the settings screens (ui/settings, preference/*), and each value
 * is read with the type that its preference stores: CheckBoxPreference a boolean,
 * IntListPreference, NumberPreference, SeekbarPreference, ColorPreference and TimePreference an
 * int, LongListPreference a long, ListPreference, LocationPreference, RingtonePreference and
 * TimezonePreference a String, MultiSelectListPreference a string set. Key strings are shared with
 * SettingsHelper's file, so they must stay unique across both classes. Changing a key string loses
 * the value already stored under the old one.
 */
public abstract class Settings {
    /**
     * Theme ids 0 to 21, in this order: Light, Dark, White, FullDark, BlueDiamond, DarkBlueDiamond,
     * Cyan, DarkCyan, VioletBloom, DarkVioletBloom, LightRed, DarkRed, MotherNature,
     * DarkMotherNature, WarmSunset, DarkWarmSunset, Grey, DarkGrey, StrawberryCake, PinkLady,
     * BlueSky, CaramelCoffee. Every theme has its own ARGB cell colours for today, each weekday and
     * the days of the previous and next month, stored under "<day>_color_<theme>" and
     * "last_next_month_background_color_<theme>", for example "monday_color_dark_blue_diamond". The
     * themes whose name starts with Dark, and FullDark, default to dark cells, all others to light
     * cells. SettingsHelper.Themecolor picks the colour of the current theme.
     */
    public static class Themecolor {

        /**
         * Light themes: white weekdays, light grey for today and the neighbouring months.
         */
        private static final int DEF_LIGHT_WEEKDAY = 0xFFFFFFFF;
        /**
         * The light defaults rise in brightness from today to the neighbouring months to the
         * weekdays: channel 0xE6 (230) here, 0xF2 (242) below, 0xFF (255) for weekdays. The
         * leading 0xFF of each value is the fully opaque alpha byte. As a Java int these constants
         * are negative, for example 0xFFE6E6E6 is -1644826 and the weekday white 0xFFFFFFFF is -1,
         * so code that compares or logs them must treat them as signed ints.
         */
        private static final int DEF_LIGHT_TODAY = 0xFFE6E6E6;
        /**
         * At 242 per channel, the cells of the previous and next month sit between the 230 of
         * today and the 255 of ordinary weekdays.
         */
        private static final int DEF_LIGHT_LAST_NEXT_MONTH = 0xFFF2F2F2;
        /**
         * The dark weekday and today colours are the ones SubscriptionExpiredDialogFragment puts
         * back for the Dark theme.
         */
        private static final int DEF_DARK_WEEKDAY = 0xFF202020;
        /**
         * On dark themes today is lighter than the weekdays instead of darker: 0x33 (51) per
         * channel against 0x20 (32) for a weekday, so today still stands apart from its
         * neighbours.
         */
        private static final int DEF_DARK_TODAY = 0xFF333333;
        /**
         * At 0x11 (17) per channel, this is the darkest of the three dark defaults, so days
         * outside the shown month recede behind the 32 of weekdays and the 51 of today.
         */
        private static final int DEF_DARK_LAST_NEXT_MONTH = 0xFF111111;

        /**
         * The theme id; 0 (Light) until another theme is picked.
         */
        public static int getTheme(Context context) {
            // A missing key gives 0, the first id in the list above. The key "theme" has no
            // prefix, so no other setting in this file or in SettingsHelper's file may use the
            // same plain name. If anything ever stored a non-int under "theme", getInt would throw
            // ClassCastException instead of returning the default.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("theme", 0);
        }

        /**
         * Nothing here checks the range, so a value outside 0 to 21 is stored as given and
         * getTheme then returns it unchanged. Callers must pass a valid id.
         */
        public static void setTheme(Context context, int value) {
            // apply() puts the value into the in-memory map at once and writes the file in the
            // background without reporting a failure. A getTheme call right after this one
            // therefore already returns the new id.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("theme", value).apply();
        }

        /**
         * Starts the "today" group, which lists the themes in the same order as the id list above.
         * This class has setters only for the Dark theme's colours, so for this theme and most
         * others the today colour is read here but never written here.
         */
        public static int getTodayColorLight(Context context) {
            // The key is "today_color_" plus the theme's snake-case name, here "light". The colour
            // ARGB int comes back exactly as stored, and DEF_LIGHT_TODAY is returned only when the
            // key is absent.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_light", DEF_LIGHT_TODAY);
        }

        /**
         * Dark defaults to DEF_DARK_TODAY (51 per channel) rather than the light grey, like every
         * theme whose name starts with Dark.
         */
        public static int getTodayColorDark(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_dark", DEF_DARK_TODAY);
        }

        /**
         * Must write the same key string that getTodayColorDark reads. A mismatch in either string
         * would store a colour that no getter ever returns, and nothing would report it.
         */
        public static void setTodayColorDark(Context context, int value) {
            // No check is made on the colour, so any int, including a fully transparent one with
            // alpha 0, is stored and later drawn as given.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("today_color_dark", value).apply();
        }

        /**
         * White shares the light default with Light; only a stored value under "today_color_white"
         * makes the two differ.
         */
        public static int getTodayColorWhite(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_white", DEF_LIGHT_TODAY);
        }

        /**
         * FullDark does not start with Dark but still falls back to the dark today colour, so its
         * defaults match the Dark theme's.
         */
        public static int getTodayColorFullDark(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_full_dark", DEF_DARK_TODAY);
        }

        public static int getTodayColorBlueDiamond(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_blue_diamond", DEF_LIGHT_TODAY);
        }

        /**
         * The dark variant's key puts "dark_" before the theme name:
         * "today_color_dark_blue_diamond" against "today_color_blue_diamond" for the light one.
         */
        public static int getTodayColorDarkBlueDiamond(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_dark_blue_diamond", DEF_DARK_TODAY);
        }

        public static int getTodayColorCyan(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_cyan", DEF_LIGHT_TODAY);
        }

        public static int getTodayColorDarkCyan(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_dark_cyan", DEF_DARK_TODAY);
        }

        public static int getTodayColorVioletBloom(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_violet_bloom", DEF_LIGHT_TODAY);
        }

        public static int getTodayColorDarkVioletBloom(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_dark_violet_bloom", DEF_DARK_TODAY);
        }

        /**
         * LightRed takes the light default even though no plain Red theme exists. Its key
         * "today_color_light_red" begins with the same characters as "today_color_light", but
         * SharedPreferences matches keys exactly, so the two never overwrite each other.
         */
        public static int getTodayColorLightRed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_light_red", DEF_LIGHT_TODAY);
        }

        /**
         * The dark partner of LightRed is keyed "today_color_dark_red", without "light"; the pair
         * does not follow the base-name-plus-"dark_" pattern of the other pairs.
         */
        public static int getTodayColorDarkRed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_dark_red", DEF_DARK_TODAY);
        }

        public static int getTodayColorMotherNature(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_mother_nature", DEF_LIGHT_TODAY);
        }

        public static int getTodayColorDarkMotherNature(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_dark_mother_nature", DEF_DARK_TODAY);
        }

        public static int getTodayColorWarmSunset(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_warm_sunset", DEF_LIGHT_TODAY);
        }

        public static int getTodayColorDarkWarmSunset(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_dark_warm_sunset", DEF_DARK_TODAY);
        }

        /**
         * Grey and DarkGrey form one more light and dark pair, with the light and dark today
         * defaults respectively.
         */
        public static int getTodayColorGrey(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_grey", DEF_LIGHT_TODAY);
        }

        public static int getTodayColorDarkGrey(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_dark_grey", DEF_DARK_TODAY);
        }

        public static int getTodayColorStrawberryCake(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_strawberry_cake", DEF_LIGHT_TODAY);
        }

        /**
         * StrawberryCake, PinkLady, BlueSky and CaramelCoffee have no dark partner among the ids,
         * and all four fall back to the light defaults.
         */
        public static int getTodayColorPinkLady(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_pink_lady", DEF_LIGHT_TODAY);
        }

        public static int getTodayColorBlueSky(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_blue_sky", DEF_LIGHT_TODAY);
        }

        /**
         * Last entry of the today group; its theme id is 21, the highest one listed above.
         */
        public static int getTodayColorCaramelCoffee(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("today_color_caramel_coffee", DEF_LIGHT_TODAY);
        }

        /**
         * Starts the Monday group; the themes follow the same order as the today group. Weekday
         * cells default to DEF_LIGHT_WEEKDAY, plain opaque white, on light themes.
         */
        public static int getMondayColorLight(Context context) {
            // The key follows "monday_color_" plus the theme name. For the Light theme a missing
            // key returns 0xFFFFFFFF, which getInt hands back as the int -1.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_light", DEF_LIGHT_WEEKDAY);
        }

        /**
         * Dark weekday cells default to 0xFF202020, 32 per channel, darker than the dark today
         * colour.
         */
        public static int getMondayColorDark(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_dark", DEF_DARK_WEEKDAY);
        }

        /**
         * Like every Dark setter here, this writes without checking that the current theme is
         * Dark; the value only shows when the Dark theme is picked.
         */
        public static void setMondayColorDark(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("monday_color_dark", value).apply();
        }

        public static int getMondayColorWhite(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_white", DEF_LIGHT_WEEKDAY);
        }

        /**
         * FullDark again takes the dark weekday default, in line with its today colour.
         */
        public static int getMondayColorFullDark(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_full_dark", DEF_DARK_WEEKDAY);
        }

        public static int getMondayColorBlueDiamond(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_blue_diamond", DEF_LIGHT_WEEKDAY);
        }

        /**
         * The dark_ prefix sits after "monday_color_", giving "monday_color_dark_blue_diamond".
         */
        public static int getMondayColorDarkBlueDiamond(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_dark_blue_diamond", DEF_DARK_WEEKDAY);
        }

        public static int getMondayColorCyan(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_cyan", DEF_LIGHT_WEEKDAY);
        }

        public static int getMondayColorDarkCyan(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_dark_cyan", DEF_DARK_WEEKDAY);
        }

        public static int getMondayColorVioletBloom(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_violet_bloom", DEF_LIGHT_WEEKDAY);
        }

        public static int getMondayColorDarkVioletBloom(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_dark_violet_bloom", DEF_DARK_WEEKDAY);
        }

        /**
         * LightRed weekday cells start out white like the other light themes.
         */
        public static int getMondayColorLightRed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_light_red", DEF_LIGHT_WEEKDAY);
        }

        public static int getMondayColorDarkRed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_dark_red", DEF_DARK_WEEKDAY);
        }

        public static int getMondayColorMotherNature(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_mother_nature", DEF_LIGHT_WEEKDAY);
        }

        public static int getMondayColorDarkMotherNature(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_dark_mother_nature", DEF_DARK_WEEKDAY);
        }

        public static int getMondayColorWarmSunset(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_warm_sunset", DEF_LIGHT_WEEKDAY);
        }

        public static int getMondayColorDarkWarmSunset(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_dark_warm_sunset", DEF_DARK_WEEKDAY);
        }

        public static int getMondayColorGrey(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_grey", DEF_LIGHT_WEEKDAY);
        }

        public static int getMondayColorDarkGrey(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_dark_grey", DEF_DARK_WEEKDAY);
        }

        public static int getMondayColorStrawberryCake(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_strawberry_cake", DEF_LIGHT_WEEKDAY);
        }

        /**
         * PinkLady has no dark partner and falls back to white.
         */
        public static int getMondayColorPinkLady(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_pink_lady", DEF_LIGHT_WEEKDAY);
        }

        public static int getMondayColorBlueSky(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_blue_sky", DEF_LIGHT_WEEKDAY);
        }

        /**
         * Last entry of the Monday group; the Tuesday group below repeats the same structure with
         * the "tuesday_color_" prefix.
         */
        public static int getMondayColorCaramelCoffee(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("monday_color_caramel_coffee", DEF_LIGHT_WEEKDAY);
        }

        /**
         * Starts the Tuesday group, in the same theme order, with the same light and dark weekday
         * defaults as Monday.
         */
        public static int getTuesdayColorLight(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_light", DEF_LIGHT_WEEKDAY);
        }

        /**
         * Tuesday on the Dark theme defaults to the same 0xFF202020 as Monday, so the weekdays
         * look alike until one is changed.
         */
        public static int getTuesdayColorDark(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_dark", DEF_DARK_WEEKDAY);
        }

        /**
         * Writes only the Dark theme's Tuesday colour; the other themes' Tuesday keys are
         * read-only in this class.
         */
        public static void setTuesdayColorDark(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("tuesday_color_dark", value).apply();
        }

        public static int getTuesdayColorWhite(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_white", DEF_LIGHT_WEEKDAY);
        }

        /**
         * FullDark's Tuesday default is dark, matching its Monday default.
         */
        public static int getTuesdayColorFullDark(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_full_dark", DEF_DARK_WEEKDAY);
        }

        public static int getTuesdayColorBlueDiamond(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_blue_diamond", DEF_LIGHT_WEEKDAY);
        }

        public static int getTuesdayColorDarkBlueDiamond(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_dark_blue_diamond", DEF_DARK_WEEKDAY);
        }

        public static int getTuesdayColorCyan(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_cyan", DEF_LIGHT_WEEKDAY);
        }

        public static int getTuesdayColorDarkCyan(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_dark_cyan", DEF_DARK_WEEKDAY);
        }

        public static int getTuesdayColorVioletBloom(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_violet_bloom", DEF_LIGHT_WEEKDAY);
        }

        public static int getTuesdayColorDarkVioletBloom(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_dark_violet_bloom", DEF_DARK_WEEKDAY);
        }

        /**
         * LightRed's Tuesday key and default follow the light pattern.
         */
        public static int getTuesdayColorLightRed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_light_red", DEF_LIGHT_WEEKDAY);
        }

        public static int getTuesdayColorDarkRed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_dark_red", DEF_DARK_WEEKDAY);
        }

        public static int getTuesdayColorMotherNature(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_mother_nature", DEF_LIGHT_WEEKDAY);
        }

        public static int getTuesdayColorDarkMotherNature(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_dark_mother_nature", DEF_DARK_WEEKDAY);
        }

        public static int getTuesdayColorWarmSunset(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_warm_sunset", DEF_LIGHT_WEEKDAY);
        }

        public static int getTuesdayColorDarkWarmSunset(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_dark_warm_sunset", DEF_DARK_WEEKDAY);
        }

        public static int getTuesdayColorGrey(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_grey", DEF_LIGHT_WEEKDAY);
        }

        public static int getTuesdayColorDarkGrey(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_dark_grey", DEF_DARK_WEEKDAY);
        }

        /**
         * StrawberryCake keeps the light default for every weekday.
         */
        public static int getTuesdayColorStrawberryCake(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_strawberry_cake", DEF_LIGHT_WEEKDAY);
        }

        public static int getTuesdayColorPinkLady(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_pink_lady", DEF_LIGHT_WEEKDAY);
        }

        public static int getTuesdayColorBlueSky(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_blue_sky", DEF_LIGHT_WEEKDAY);
        }

        public static int getTuesdayColorCaramelCoffee(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tuesday_color_caramel_coffee", DEF_LIGHT_WEEKDAY);
        }

        /**
         * Starts the Wednesday group, in the same theme order and with the same defaults as the
         * groups above.
         */
        public static int getWednesdayColorLight(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_light", DEF_LIGHT_WEEKDAY);
        }

        public static int getWednesdayColorDark(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_dark", DEF_DARK_WEEKDAY);
        }

        /**
         * Wednesday setter for the Dark theme; it writes the "wednesday_color_dark" key that
         * getWednesdayColorDark reads.
         */
        public static void setWednesdayColorDark(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("wednesday_color_dark", value).apply();
        }

        public static int getWednesdayColorWhite(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_white", DEF_LIGHT_WEEKDAY);
        }

        /**
         * FullDark takes the dark default here too.
         */
        public static int getWednesdayColorFullDark(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_full_dark", DEF_DARK_WEEKDAY);
        }

        public static int getWednesdayColorBlueDiamond(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_blue_diamond", DEF_LIGHT_WEEKDAY);
        }

        public static int getWednesdayColorDarkBlueDiamond(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_dark_blue_diamond", DEF_DARK_WEEKDAY);
        }

        public static int getWednesdayColorCyan(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_cyan", DEF_LIGHT_WEEKDAY);
        }

        public static int getWednesdayColorDarkCyan(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_dark_cyan", DEF_DARK_WEEKDAY);
        }

        public static int getWednesdayColorVioletBloom(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_violet_bloom", DEF_LIGHT_WEEKDAY);
        }

        public static int getWednesdayColorDarkVioletBloom(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_dark_violet_bloom", DEF_DARK_WEEKDAY);
        }

        public static int getWednesdayColorLightRed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_light_red", DEF_LIGHT_WEEKDAY);
        }

        /**
         * DarkRed keeps the dark weekday default on Wednesday like on the other days.
         */
        public static int getWednesdayColorDarkRed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_dark_red", DEF_DARK_WEEKDAY);
        }

        public static int getWednesdayColorMotherNature(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_mother_nature", DEF_LIGHT_WEEKDAY);
        }

        public static int getWednesdayColorDarkMotherNature(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_dark_mother_nature", DEF_DARK_WEEKDAY);
        }

        public static int getWednesdayColorWarmSunset(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_warm_sunset", DEF_LIGHT_WEEKDAY);
        }

        public static int getWednesdayColorDarkWarmSunset(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_dark_warm_sunset", DEF_DARK_WEEKDAY);
        }

        public static int getWednesdayColorGrey(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_grey", DEF_LIGHT_WEEKDAY);
        }

        public static int getWednesdayColorDarkGrey(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_dark_grey", DEF_DARK_WEEKDAY);
        }

        public static int getWednesdayColorStrawberryCake(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_strawberry_cake", DEF_LIGHT_WEEKDAY);
        }

        public static int getWednesdayColorPinkLady(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_pink_lady", DEF_LIGHT_WEEKDAY);
        }

        public static int getWednesdayColorBlueSky(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_blue_sky", DEF_LIGHT_WEEKDAY);
        }

        /**
         * End of the Wednesday group; CaramelCoffee takes the light default.
         */
        public static int getWednesdayColorCaramelCoffee(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("wednesday_color_caramel_coffee", DEF_LIGHT_WEEKDAY);
        }

        /**
         * Starts the Thursday group, keyed "thursday_color_" plus the theme name.
         */
        public static int getThursdayColorLight(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_light", DEF_LIGHT_WEEKDAY);
        }

        public static int getThursdayColorDark(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_dark", DEF_DARK_WEEKDAY);
        }

        /**
         * Thursday setter for the Dark theme only.
         */
        public static void setThursdayColorDark(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("thursday_color_dark", value).apply();
        }

        public static int getThursdayColorWhite(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_white", DEF_LIGHT_WEEKDAY);
        }

        /**
         * FullDark Thursday default is the dark weekday colour.
         */
        public static int getThursdayColorFullDark(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_full_dark", DEF_DARK_WEEKDAY);
        }

        public static int getThursdayColorBlueDiamond(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_blue_diamond", DEF_LIGHT_WEEKDAY);
        }

        public static int getThursdayColorDarkBlueDiamond(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_dark_blue_diamond", DEF_DARK_WEEKDAY);
        }

        public static int getThursdayColorCyan(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_cyan", DEF_LIGHT_WEEKDAY);
        }

        public static int getThursdayColorDarkCyan(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_dark_cyan", DEF_DARK_WEEKDAY);
        }

        public static int getThursdayColorVioletBloom(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_violet_bloom", DEF_LIGHT_WEEKDAY);
        }

        public static int getThursdayColorDarkVioletBloom(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_dark_violet_bloom", DEF_DARK_WEEKDAY);
        }

        public static int getThursdayColorLightRed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_light_red", DEF_LIGHT_WEEKDAY);
        }

        /**
         * DarkRed Thursday key "thursday_color_dark_red" pairs with LightRed's
         * "thursday_color_light_red".
         */
        public static int getThursdayColorDarkRed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_dark_red", DEF_DARK_WEEKDAY);
        }

        public static int getThursdayColorMotherNature(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_mother_nature", DEF_LIGHT_WEEKDAY);
        }

        public static int getThursdayColorDarkMotherNature(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_dark_mother_nature", DEF_DARK_WEEKDAY);
        }

        public static int getThursdayColorWarmSunset(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_warm_sunset", DEF_LIGHT_WEEKDAY);
        }

        public static int getThursdayColorDarkWarmSunset(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_dark_warm_sunset", DEF_DARK_WEEKDAY);
        }

        public static int getThursdayColorGrey(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_grey", DEF_LIGHT_WEEKDAY);
        }

        public static int getThursdayColorDarkGrey(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_dark_grey", DEF_DARK_WEEKDAY);
        }

        public static int getThursdayColorStrawberryCake(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_strawberry_cake", DEF_LIGHT_WEEKDAY);
        }

        public static int getThursdayColorPinkLady(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_pink_lady", DEF_LIGHT_WEEKDAY);
        }

        public static int getThursdayColorBlueSky(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_blue_sky", DEF_LIGHT_WEEKDAY);
        }

        public static int getThursdayColorCaramelCoffee(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("thursday_color_caramel_coffee", DEF_LIGHT_WEEKDAY);
        }

        /**
         * Starts the Friday group; same theme order and defaults.
         */
        public static int getFridayColorLight(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_light", DEF_LIGHT_WEEKDAY);
        }

        public static int getFridayColorDark(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_dark", DEF_DARK_WEEKDAY);
        }

        /**
         * Friday setter for the Dark theme only.
         */
        public static void setFridayColorDark(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("friday_color_dark", value).apply();
        }

        public static int getFridayColorWhite(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_white", DEF_LIGHT_WEEKDAY);
        }

        /**
         * FullDark Friday default is dark.
         */
        public static int getFridayColorFullDark(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_full_dark", DEF_DARK_WEEKDAY);
        }

        public static int getFridayColorBlueDiamond(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_blue_diamond", DEF_LIGHT_WEEKDAY);
        }

        public static int getFridayColorDarkBlueDiamond(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_dark_blue_diamond", DEF_DARK_WEEKDAY);
        }

        public static int getFridayColorCyan(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_cyan", DEF_LIGHT_WEEKDAY);
        }

        public static int getFridayColorDarkCyan(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_dark_cyan", DEF_DARK_WEEKDAY);
        }

        public static int getFridayColorVioletBloom(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_violet_bloom", DEF_LIGHT_WEEKDAY);
        }

        public static int getFridayColorDarkVioletBloom(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_dark_violet_bloom", DEF_DARK_WEEKDAY);
        }

        public static int getFridayColorLightRed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_light_red", DEF_LIGHT_WEEKDAY);
        }

        /**
         * DarkRed Friday takes the dark default.
         */
        public static int getFridayColorDarkRed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_dark_red", DEF_DARK_WEEKDAY);
        }

        public static int getFridayColorMotherNature(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_mother_nature", DEF_LIGHT_WEEKDAY);
        }

        public static int getFridayColorDarkMotherNature(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_dark_mother_nature", DEF_DARK_WEEKDAY);
        }

        public static int getFridayColorWarmSunset(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_warm_sunset", DEF_LIGHT_WEEKDAY);
        }

        public static int getFridayColorDarkWarmSunset(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_dark_warm_sunset", DEF_DARK_WEEKDAY);
        }

        public static int getFridayColorGrey(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_grey", DEF_LIGHT_WEEKDAY);
        }

        public static int getFridayColorDarkGrey(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_dark_grey", DEF_DARK_WEEKDAY);
        }

        public static int getFridayColorStrawberryCake(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_strawberry_cake", DEF_LIGHT_WEEKDAY);
        }

        public static int getFridayColorPinkLady(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_pink_lady", DEF_LIGHT_WEEKDAY);
        }

        public static int getFridayColorBlueSky(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_blue_sky", DEF_LIGHT_WEEKDAY);
        }

        /**
         * End of the Friday group; the weekend groups below use the same weekday defaults.
         */
        public static int getFridayColorCaramelCoffee(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("friday_color_caramel_coffee", DEF_LIGHT_WEEKDAY);
        }

        /**
         * Starts the Saturday group. No separate weekend colour exists, so Saturday falls back to
         * the same white or 0xFF202020 as the working days until a colour is stored.
         */
        public static int getSaturdayColorLight(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_light", DEF_LIGHT_WEEKDAY);
        }

        /**
         * Dark Saturday defaults to the weekday dark colour like Monday to Friday.
         */
        public static int getSaturdayColorDark(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_dark", DEF_DARK_WEEKDAY);
        }

        /**
         * Saturday setter for the Dark theme only.
         */
        public static void setSaturdayColorDark(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("saturday_color_dark", value).apply();
        }

        public static int getSaturdayColorWhite(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_white", DEF_LIGHT_WEEKDAY);
        }

        /**
         * FullDark Saturday default is dark.
         */
        public static int getSaturdayColorFullDark(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_full_dark", DEF_DARK_WEEKDAY);
        }

        public static int getSaturdayColorBlueDiamond(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_blue_diamond", DEF_LIGHT_WEEKDAY);
        }

        public static int getSaturdayColorDarkBlueDiamond(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_dark_blue_diamond", DEF_DARK_WEEKDAY);
        }

        public static int getSaturdayColorCyan(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_cyan", DEF_LIGHT_WEEKDAY);
        }

        public static int getSaturdayColorDarkCyan(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_dark_cyan", DEF_DARK_WEEKDAY);
        }

        public static int getSaturdayColorVioletBloom(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_violet_bloom", DEF_LIGHT_WEEKDAY);
        }

        public static int getSaturdayColorDarkVioletBloom(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_dark_violet_bloom", DEF_DARK_WEEKDAY);
        }

        public static int getSaturdayColorLightRed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_light_red", DEF_LIGHT_WEEKDAY);
        }

        /**
         * DarkRed Saturday takes the dark default.
         */
        public static int getSaturdayColorDarkRed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_dark_red", DEF_DARK_WEEKDAY);
        }

        public static int getSaturdayColorMotherNature(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_mother_nature", DEF_LIGHT_WEEKDAY);
        }

        public static int getSaturdayColorDarkMotherNature(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_dark_mother_nature", DEF_DARK_WEEKDAY);
        }

        public static int getSaturdayColorWarmSunset(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_warm_sunset", DEF_LIGHT_WEEKDAY);
        }

        public static int getSaturdayColorDarkWarmSunset(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_dark_warm_sunset", DEF_DARK_WEEKDAY);
        }

        public static int getSaturdayColorGrey(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_grey", DEF_LIGHT_WEEKDAY);
        }

        public static int getSaturdayColorDarkGrey(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_dark_grey", DEF_DARK_WEEKDAY);
        }

        public static int getSaturdayColorStrawberryCake(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_strawberry_cake", DEF_LIGHT_WEEKDAY);
        }

        public static int getSaturdayColorPinkLady(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_pink_lady", DEF_LIGHT_WEEKDAY);
        }

        public static int getSaturdayColorBlueSky(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_blue_sky", DEF_LIGHT_WEEKDAY);
        }

        public static int getSaturdayColorCaramelCoffee(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("saturday_color_caramel_coffee", DEF_LIGHT_WEEKDAY);
        }

        /**
         * Starts the Sunday group, the last of the seven day groups. Sunday also shares the plain
         * weekday defaults.
         */
        public static int getSundayColorLight(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_light", DEF_LIGHT_WEEKDAY);
        }

        /**
         * Dark Sunday defaults to 0xFF202020 like every other dark weekday.
         */
        public static int getSundayColorDark(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_dark", DEF_DARK_WEEKDAY);
        }

        /**
         * Sunday setter for the Dark theme. Together with the six other weekday setters and the
         * today setter it covers every Dark colour except the neighbouring-month one.
         */
        public static void setSundayColorDark(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("sunday_color_dark", value).apply();
        }

        public static int getSundayColorWhite(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_white", DEF_LIGHT_WEEKDAY);
        }

        /**
         * FullDark Sunday default is dark.
         */
        public static int getSundayColorFullDark(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_full_dark", DEF_DARK_WEEKDAY);
        }

        public static int getSundayColorBlueDiamond(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_blue_diamond", DEF_LIGHT_WEEKDAY);
        }

        public static int getSundayColorDarkBlueDiamond(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_dark_blue_diamond", DEF_DARK_WEEKDAY);
        }

        public static int getSundayColorCyan(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_cyan", DEF_LIGHT_WEEKDAY);
        }

        public static int getSundayColorDarkCyan(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_dark_cyan", DEF_DARK_WEEKDAY);
        }

        public static int getSundayColorVioletBloom(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_violet_bloom", DEF_LIGHT_WEEKDAY);
        }

        public static int getSundayColorDarkVioletBloom(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_dark_violet_bloom", DEF_DARK_WEEKDAY);
        }

        public static int getSundayColorLightRed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_light_red", DEF_LIGHT_WEEKDAY);
        }

        /**
         * DarkRed Sunday takes the dark default.
         */
        public static int getSundayColorDarkRed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_dark_red", DEF_DARK_WEEKDAY);
        }

        public static int getSundayColorMotherNature(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_mother_nature", DEF_LIGHT_WEEKDAY);
        }

        public static int getSundayColorDarkMotherNature(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_dark_mother_nature", DEF_DARK_WEEKDAY);
        }

        public static int getSundayColorWarmSunset(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_warm_sunset", DEF_LIGHT_WEEKDAY);
        }

        public static int getSundayColorDarkWarmSunset(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_dark_warm_sunset", DEF_DARK_WEEKDAY);
        }

        public static int getSundayColorGrey(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_grey", DEF_LIGHT_WEEKDAY);
        }

        public static int getSundayColorDarkGrey(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_dark_grey", DEF_DARK_WEEKDAY);
        }

        public static int getSundayColorStrawberryCake(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_strawberry_cake", DEF_LIGHT_WEEKDAY);
        }

        public static int getSundayColorPinkLady(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_pink_lady", DEF_LIGHT_WEEKDAY);
        }

        public static int getSundayColorBlueSky(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_blue_sky", DEF_LIGHT_WEEKDAY);
        }

        /**
         * End of the day groups; the last theme, CaramelCoffee, falls back to white.
         */
        public static int getSundayColorCaramelCoffee(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sunday_color_caramel_coffee", DEF_LIGHT_WEEKDAY);
        }

        /**
         * Starts the group for cells outside the shown month, keyed
         * "last_next_month_background_color_" plus the theme name. This group has no setter at
         * all, not even for Dark.
         */
        public static int getLastNextMonthBackgroundColorLight(Context context) {
            // The Light theme falls back to 0xFFF2F2F2 (242 per channel).
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_next_month_background_color_light", DEF_LIGHT_LAST_NEXT_MONTH);
        }

        /**
         * Dark falls back to 0xFF111111 (17 per channel), the darkest of the dark defaults.
         */
        public static int getLastNextMonthBackgroundColorDark(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_next_month_background_color_dark", DEF_DARK_LAST_NEXT_MONTH);
        }

        public static int getLastNextMonthBackgroundColorWhite(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_next_month_background_color_white", DEF_LIGHT_LAST_NEXT_MONTH);
        }

        /**
         * FullDark again takes the dark default.
         */
        public static int getLastNextMonthBackgroundColorFullDark(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_next_month_background_color_full_dark", DEF_DARK_LAST_NEXT_MONTH);
        }

        public static int getLastNextMonthBackgroundColorBlueDiamond(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_next_month_background_color_blue_diamond", DEF_LIGHT_LAST_NEXT_MONTH);
        }

        public static int getLastNextMonthBackgroundColorDarkBlueDiamond(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_next_month_background_color_dark_blue_diamond", DEF_DARK_LAST_NEXT_MONTH);
        }

        public static int getLastNextMonthBackgroundColorCyan(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_next_month_background_color_cyan", DEF_LIGHT_LAST_NEXT_MONTH);
        }

        public static int getLastNextMonthBackgroundColorDarkCyan(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_next_month_background_color_dark_cyan", DEF_DARK_LAST_NEXT_MONTH);
        }

        public static int getLastNextMonthBackgroundColorVioletBloom(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_next_month_background_color_violet_bloom", DEF_LIGHT_LAST_NEXT_MONTH);
        }

        public static int getLastNextMonthBackgroundColorDarkVioletBloom(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_next_month_background_color_dark_violet_bloom", DEF_DARK_LAST_NEXT_MONTH);
        }

        /**
         * LightRed uses the light neighbouring-month grey.
         */
        public static int getLastNextMonthBackgroundColorLightRed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_next_month_background_color_light_red", DEF_LIGHT_LAST_NEXT_MONTH);
        }

        /**
         * DarkRed uses the dark neighbouring-month colour.
         */
        public static int getLastNextMonthBackgroundColorDarkRed(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_next_month_background_color_dark_red", DEF_DARK_LAST_NEXT_MONTH);
        }

        public static int getLastNextMonthBackgroundColorMotherNature(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_next_month_background_color_mother_nature", DEF_LIGHT_LAST_NEXT_MONTH);
        }

        public static int getLastNextMonthBackgroundColorDarkMotherNature(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_next_month_background_color_dark_mother_nature", DEF_DARK_LAST_NEXT_MONTH);
        }

        public static int getLastNextMonthBackgroundColorWarmSunset(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_next_month_background_color_warm_sunset", DEF_LIGHT_LAST_NEXT_MONTH);
        }

        public static int getLastNextMonthBackgroundColorDarkWarmSunset(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_next_month_background_color_dark_warm_sunset", DEF_DARK_LAST_NEXT_MONTH);
        }

        public static int getLastNextMonthBackgroundColorGrey(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_next_month_background_color_grey", DEF_LIGHT_LAST_NEXT_MONTH);
        }

        public static int getLastNextMonthBackgroundColorDarkGrey(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_next_month_background_color_dark_grey", DEF_DARK_LAST_NEXT_MONTH);
        }

        public static int getLastNextMonthBackgroundColorStrawberryCake(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_next_month_background_color_strawberry_cake", DEF_LIGHT_LAST_NEXT_MONTH);
        }

        public static int getLastNextMonthBackgroundColorPinkLady(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_next_month_background_color_pink_lady", DEF_LIGHT_LAST_NEXT_MONTH);
        }

        public static int getLastNextMonthBackgroundColorBlueSky(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_next_month_background_color_blue_sky", DEF_LIGHT_LAST_NEXT_MONTH);
        }

        /**
         * Last method of the colour group; CaramelCoffee uses the light neighbouring-month grey.
         */
        public static int getLastNextMonthBackgroundColorCaramelCoffee(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_next_month_background_color_caramel_coffee", DEF_LIGHT_LAST_NEXT_MONTH);
        }
    }

    /**
     * Font sizes for the text in the views. Each of the fifteen values defaults to 100, and each
     * has a setter that stores any int without bounds.
     */
    public static class UiFontsize {

        public static int getFontMonthText(Context context) {
            // A missing key gives 100, the same default as every other font value here, so all
            // text starts out at one common size.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("font_month_text", 100);
        }

        /**
         * No range check is made here; bounding the value is up to the caller.
         */
        public static void setFontMonthText(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("font_month_text", value).apply();
        }

        /**
         * The month grid's day numbers have their own key, separate from the month text, so the
         * two can be sized apart.
         */
        public static int getFontMonthNumbers(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("font_month_numbers", 100);
        }

        public static void setFontMonthNumbers(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("font_month_numbers", value).apply();
        }

        /**
         * Popup text in the month view is sized under its own key.
         */
        public static int getFontMonthPopup(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("font_month_popup", 100);
        }

        public static void setFontMonthPopup(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("font_month_popup", value).apply();
        }

        /**
         * The month view's week numbers have their own key, separate from the week view's time
         * labels below.
         */
        public static int getFontMonthWeekNumbers(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("font_month_week_numbers", 100);
        }

        public static void setFontMonthWeekNumbers(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("font_month_week_numbers", value).apply();
        }

        /**
         * Starts the week view's font keys, all prefixed "font_week_".
         */
        public static int getFontWeekTime(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("font_week_time", 100);
        }

        /**
         * Writes the week view's time column size.
         */
        public static void setFontWeekTime(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("font_week_time", value).apply();
        }

        /**
         * Week view event titles, separate from their locations below.
         */
        public static int getFontWeekTitle(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("font_week_title", 100);
        }

        public static void setFontWeekTitle(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("font_week_title", value).apply();
        }

        /**
         * Week view location text; defaults to 100 like the title.
         */
        public static int getFontWeekLocation(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("font_week_location", 100);
        }

        public static void setFontWeekLocation(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("font_week_location", value).apply();
        }

        /**
         * Starts the agenda's font keys, all prefixed "font_agenda_".
         */
        public static int getFontAgendaTitle(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("font_agenda_title", 100);
        }

        public static void setFontAgendaTitle(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("font_agenda_title", value).apply();
        }

        /**
         * Extra agenda text has its own key, so it can be sized smaller or larger than the title.
         */
        public static int getFontAgendaExtra(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("font_agenda_extra", 100);
        }

        public static void setFontAgendaExtra(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("font_agenda_extra", value).apply();
        }

        /**
         * Starts the event screen's font keys, prefixed "font_event_"; each of the six lines below
         * has its own value.
         */
        public static int getFontEventCalendar(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("font_event_calendar", 100);
        }

        public static void setFontEventCalendar(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("font_event_calendar", value).apply();
        }

        /**
         * Event detail title size.
         */
        public static int getFontEventTitle(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("font_event_title", 100);
        }

        public static void setFontEventTitle(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("font_event_title", value).apply();
        }

        /**
         * Event date text size.
         */
        public static int getFontEventDate(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("font_event_date", 100);
        }

        public static void setFontEventDate(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("font_event_date", value).apply();
        }

        /**
         * A single key covers both the zone and the repeat line of the event screen.
         */
        public static int getFontEventZoneRepeat(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("font_event_zone_repeat", 100);
        }

        public static void setFontEventZoneRepeat(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("font_event_zone_repeat", value).apply();
        }

        /**
         * Event location size.
         */
        public static int getFontEventLocation(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("font_event_location", 100);
        }

        public static void setFontEventLocation(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("font_event_location", value).apply();
        }

        /**
         * Event description size; defaults to 100.
         */
        public static int getFontEventDescription(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("font_event_description", 100);
        }

        /**
         * Last font setter; like the others it writes without checking the value.
         */
        public static void setFontEventDescription(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("font_event_description", value).apply();
        }
    }

    /**
     * Settings of the agenda list: flags, layout codes and one string set. Weather, the colour
     * box, the title colouring and the all-day indicator also have setters.
     */
    public static class Agenda {

        /**
         * Null until something is stored; AgendaPreferences then preselects both indicators ("0"
         * 24h, "1" all day).
         */
        public static Set<String> getAgendaAlldayIndicator(Context context) {
            // Returns null, not an empty set, when nothing is stored, so callers must check for
            // null before iterating. SharedPreferences does not allow changes to the returned set,
            // so a caller that wants to edit it must copy it first.
            return PreferenceManager.getDefaultSharedPreferences(context).getStringSet("agenda_allday_indicator", null);
        }

        /**
         * Stores the whole set under one key and replaces any earlier set in full; nothing is
         * merged.
         */
        public static void setAgendaAlldayIndicator(Context context, Set<String> values) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("agenda_allday_indicator", values).apply();
        }

        /**
         * Defaults to 2, the layout SubscriptionExpiredDialogFragment restores for free users.
         */
        public static int getAgendaColorBoxLayout(Context context) {
            // No range is checked on read or write; the stored code is returned as is.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("agenda_color_box_layout", 2);
        }

        public static void setAgendaColorBoxLayout(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("agenda_color_box_layout", value).apply();
        }

        /**
         * Defaults to 2, the size SubscriptionExpiredDialogFragment restores for free users.
         */
        public static int getAgendaColorBoxSize(Context context) {
            // Size and layout of the colour box are separate keys with the same default of 2.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("agenda_color_box_size", 2);
        }

        public static void setAgendaColorBoxSize(Context context, int value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("agenda_color_box_size", value).apply();
        }

        /**
         * Off by default, so titles keep the normal text colour until this is switched on.
         */
        public static boolean getAgendaColorizeEventTitle(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("agenda_colorize_event_title", false);
        }

        /**
         * Writes the title colouring flag.
         */
        public static void setAgendaColorizeEventTitle(Context context, boolean value) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("agenda_colorize_event_title", value).apply();
        }

        /**
         * Off by default and has no setter in this class.
         */
        public static boolean getAgendaEventsOverMidnight(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("agenda_events_over_midnight", false);
        }

        /**
         * 0 hides every all-day multi-day copy, 1 those spanning days, 2 those not starting today,
         * 3 keeps all (AgendaFragment).
         */
        public static int getAgendaMultiDayEvents(Context context) {
            // The default 3 keeps all copies, so nothing is hidden until a lower value is stored.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("agenda_multi_day_events", 3);
        }

        /**
         * Number of description lines shown under an agenda item; 0 shows none.
         */
        public static int getAgendaShowDescription(Context context) {
            // The default 0 shows no description lines.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("agenda_show_description", 0);
        }

        public static boolean getAgendaShowEmptyDays(Context context) {
            // Off by default, so days without events do not appear in the agenda list.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("agenda_show_empty_days", false);
        }

        public static boolean getAgendaShowFullTitle(Context context) {
            // Off by default; the key name shows it toggles whether the whole title is shown.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("agenda_show_full_title", false);
        }

        public static boolean getAgendaShowLinkedContact(Context context) {
            // On by default, like the map icon and location flags below.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("agenda_show_linked_contact", true);
        }

        public static boolean getAgendaShowLocation(Context context) {
            // On by default.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("agenda_show_location", true);
        }

        public static boolean getAgendaShowMapIcon(Context context) {
            // On by default.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("agenda_show_map_icon", true);
        }

        public static boolean getAgendaShowWeather(Context context) {
            // Off by default; the month and day views have their own weather flags under separate
            // keys.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("agenda_show_weather", false);
        }

        public static void setAgendaShowWeather(Context context, boolean value) {
            // Writes only the agenda's weather flag; the month and day flags are not touched.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("agenda_show_weather", value).apply();
        }

        public static boolean getAgendaShowWeekNumber(Context context) {
            // The key is "agenda_show_week_number", singular, unlike the month and week views'
            // "..._week_numbers" keys.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("agenda_show_week_number", false);
        }
    }

    /**
     * Settings of the month view. Only the event time and weather flags have setters in this
     * class.
     */
    public static class Month {

        public static boolean getMonthEventsOverMidnight(Context context) {
            // Off by default; the agenda has its own key for the same kind of option.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("month_events_over_midnight", false);
        }

        public static boolean getMonthShowEndTimeInPopup(Context context) {
            // Off by default.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("month_show_end_time_in_popup", false);
        }

        public static boolean getMonthShowEventTime(Context context) {
            // Off by default.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("month_show_event_time", false);
        }

        public static void setMonthShowEventTime(Context context, boolean value) {
            // Writes the month event time flag.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("month_show_event_time", value).apply();
        }

        public static boolean getMonthShowLinkedContactInPopup(Context context) {
            // Popup flags for contact, map and postpone icons all default to true.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("month_show_linked_contact_in_popup", true);
        }

        public static boolean getMonthShowMapIconInPopup(Context context) {
            // On by default.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("month_show_map_icon_in_popup", true);
        }

        public static boolean getMonthShowPostponeIconInPopup(Context context) {
            // On by default.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("month_show_postpone_icon_in_popup", true);
        }

        public static boolean getMonthShowSaturday(Context context) {
            // Both weekend columns are shown by default; each has its own key.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("month_show_saturday", true);
        }

        public static boolean getMonthShowSunday(Context context) {
            // On by default.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("month_show_sunday", true);
        }

        public static boolean getMonthShowWeather(Context context) {
            // Off by default.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("month_show_weather", false);
        }

        public static void setMonthShowWeather(Context context, boolean value) {
            // Writes only the month view's weather flag.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("month_show_weather", value).apply();
        }

        /**
         * Event titles in the month popup: 0 one line, 1 up to two lines, 2 all lines.
         */
        public static int getMonthTitleInPopup(Context context) {
            // Default 0 shows titles on one line.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("month_title_in_popup", 0);
        }

        public static int getMonthViewAllDayLines(Context context) {
            // Default 2; the key spells "allday" as one word, unlike the method name.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("month_view_allday_lines", 2);
        }

        /**
         * 0 on top, 1 at the bottom.
         */
        public static int getMonthViewShowDayNumbers(Context context) {
            // Default 0 puts the day numbers on top.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("month_view_show_day_numbers", 0);
        }

        /**
         * 1 starts the month view with the current week.
         */
        public static int getMonthViewStartWith(Context context) {
            // Default 0; per the existing comment, only 1 starts with the current week.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("month_view_start_with", 0);
        }

        public static boolean getShowWeekNumbers(Context context) {
            // The method name has no "Month" in it, but it reads "month_show_week_numbers", which
            // is separate from the week view's "week_show_week_numbers" key.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("month_show_week_numbers", true);
        }
    }

    /**
     * Settings of the week view, all read-only in this class.
     */
    public static class Week {

        public static boolean getWeekCopyIncludesAttendees(Context context) {
            // Off by default.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("week_copy_includes_attendees", false);
        }

        public static boolean getWeekIndicateStatus(Context context) {
            // On by default.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("week_indicate_status", true);
        }

        /**
         * 0 makes a long press start drag-and-drop mode 1, anything else mode 2.
         */
        public static int getWeekLongPress(Context context) {
            // Default 0 selects the first drag-and-drop mode.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("week_long_press", 0);
        }

        public static boolean getWeekOutOfSightEvents(Context context) {
            // On by default.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("week_out_of_sight_events", true);
        }

        public static boolean getWeekShowEventTime(Context context) {
            // On by default; separate from the month view's event time key, which defaults to off.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("week_show_event_time", true);
        }

        public static boolean getWeekShowWeekNumbers(Context context) {
            // On by default.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("week_show_week_numbers", true);
        }

        public static int getWeekViewAllDayLines(Context context) {
            // Default 2 lines, like the month view's all-day lines, under a separate key.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("week_view_allday_lines", 2);
        }

        /**
         * 1 draws overlapping events in overlap mode.
         */
        public static int getWeekViewOverlappingEvents(Context context) {
            // Default 0.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("week_view_overlapping_events", 0);
        }

        /**
         * 0 today, 1 the start of the week, 3 the start of next week
         * (DateTimeUtil.getWeekViewStartCalendar).
         */
        public static int getWeekViewStartsAt(Context context) {
            // Default 0 opens the week view at today.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("week_view_starts_at", 0);
        }

        /**
         * Number of days the week view shows at start.
         */
        public static int getWeekViewStartupDays(Context context) {
            // Default 7, a full week.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("week_view_startup_days", 7);
        }
    }

    /**
     * Settings of the day view, all read-only in this class.
     */
    public static class Day {

        public static boolean getDayShowBirthdays(Context context) {
            // On by default, like tasks below.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("day_show_birthdays", true);
        }

        public static boolean getDayShowTasks(Context context) {
            // On by default.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("day_show_tasks", true);
        }

        public static boolean getDayShowWeather(Context context) {
            // Off by default.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("day_show_weather", false);
        }

        /**
         * Width of the day view's side column in percent: 25, 33, 40 or 50 (WeekFragment).
         */
        public static int getDaySidebarSize(Context context) {
            // Default 33 percent, one of the four listed widths.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("day_sidebar_size", 33);
        }

        /**
         * A TaskLoaderHelper.getTaskSortOrder code.
         */
        public static int getDayTasksSort(Context context) {
            // Default 0; the code is passed on without any check here.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("day_tasks_sort", 0);
        }

        /**
         * The weather location the LocationPreference stores; an empty string means the location is
         * detected.
         */
        public static String getDayWeatherLocation(Context context) {
            // getString returns the default "" for a missing key, so a missing key and an empty
            // stored string give the same result.
            return PreferenceManager.getDefaultSharedPreferences(context).getString("day_weather_location", "");
        }
    }

    /**
     * Settings of the year view, all read-only in this class.
     */
    public static class Year {

        public static int getYearViewAlldayEventsMinutes(Context context) {
            // Default 0.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("year_view_allday_events_minutes", 0);
        }

        /**
         * 1 colours the year view by the length of the day's events, 0 by their number.
         */
        public static int getYearViewColorBasedOnEventLength(Context context) {
            // Default 0 colours by the number of events.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("year_view_color_based_on_event_length", 0);
        }

        public static boolean getYearViewOnlyShowUpcomingMonths(Context context) {
            // Off by default.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("year_view_only_show_upcoming_months", false);
        }

        public static int getYearViewTaskMinutes(Context context) {
            // Default 0.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("year_view_task_minutes", 0);
        }
    }

    /**
     * General display settings used across views.
     */
    public static class Ui {

        public static boolean getBirthdaysShowBadges(Context context) {
            // On by default.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("birthdays_show_badges", true);
        }

        public static boolean getFadePastEvents(Context context) {
            // Off by default.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("fade_past_events", false);
        }

        /**
         * Height of the favourite bar in percent.
         */
        public static int getFavoriteBarHeight(Context context) {
            // Default 100.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("favorite_bar_height", 100);
        }

        public static void setFavoriteBarHeight(Context context, int value) {
            // Stored without a range check.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("favorite_bar_height", value).apply();
        }

        public static boolean getHideDeclinedEvents(Context context) {
            // Off by default.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("hide_declined_events", false);
        }

        /**
         * Navigation index of the view the app opens with (1 month).
         */
        public static int getStartView(Context context) {
            // Default 1, the month view.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("start_view", 1);
        }

        public static boolean getTasksShowOverdueToday(Context context) {
            // Off by default.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("tasks_show_overdue_today", false);
        }

        public static void setTasksShowOverdueToday(Context context, boolean value) {
            // Writes the overdue-tasks flag.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("tasks_show_overdue_today", value).apply();
        }

        /**
         * Text on event colours: 1 adapts to the colour, 2 is always black, 0 keeps the plain text
         * colour.
         */
        public static int getTextColor(Context context) {
            // Default 1 adapts the text colour.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("text_color", 1);
        }

        /**
         * The settings checkbox (UiPreferences) and the tasks view both store this flag through
         * SettingsHelper.Tasks, so it is read from there.
         */
        public static boolean getTasksHideCompleted(Context context) {
            // This is the only getter in this file that does not read the default preferences file
            // itself; changing the key or default of the flag must be done where the delegated
            // method reads it.
            return SettingsHelper.Tasks.getTasksCompletedHideStatus(context);
        }
    }

    /**
     * Settings of the floating action button.
     */
    public static class UiFab {

        /**
         * Null until something is stored; UiFabPreferences then preselects {"1", "2", "20"}.
         */
        public static Set<String> getFabActions(Context context) {
            // Returns null for a missing key, and SharedPreferences does not allow changes to the
            // returned set.
            return PreferenceManager.getDefaultSharedPreferences(context).getStringSet("fab_actions", null);
        }

        /**
         * Off until switched on, so the views and actions sets (null before the FAB screen stores
         * them) are only read once they exist.
         */
        public static boolean getFabEnabled(Context context) {
            // Default false.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("fab_enabled", false);
        }

        /**
         * Null until something is stored; UiFabPreferences then preselects {"1", "4", "6"}.
         */
        public static Set<String> getFabViews(Context context) {
            // Null for a missing key; callers must check it like the actions set.
            return PreferenceManager.getDefaultSharedPreferences(context).getStringSet("fab_views", null);
        }
    }

    /**
     * Settings for emoticons in the views. The views set, the agenda flag and the master switch
     * have setters here.
     */
    public static class UiEmoticons {

        /**
         * Null until something is stored; the callers then draw no emoticons in the views.
         */
        public static Set<String> getEmoticonViews(Context context) {
            // The returned set must not be changed in place; copy it before editing.
            return PreferenceManager.getDefaultSharedPreferences(context).getStringSet("emoticon_views", null);
        }

        public static void setEmoticonViews(Context context, Set<String> values) {
            // Replaces the whole stored set.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("emoticon_views", values).apply();
        }

        public static boolean getEmoticonsAgenda(Context context) {
            // Off by default; all emoticon flags here default to false.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("emoticons_agenda", false);
        }

        public static void setEmoticonsAgenda(Context context, boolean value) {
            // Writes the agenda emoticon flag.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("emoticons_agenda", value).apply();
        }

        public static boolean getEmoticonsAgendaWithCalendarColor(Context context) {
            // Off by default.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("emoticons_agenda_with_calendar_color", false);
        }

        public static boolean getEmoticonsEnabled(Context context) {
            // Off by default; the master switch for emoticons.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("emoticons_enabled", false);
        }

        public static void setEmoticonsEnabled(Context context, boolean value) {
            // Writes the master switch.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("emoticons_enabled", value).apply();
        }

        public static boolean getEmoticonsMonth(Context context) {
            // Off by default.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("emoticons_month", false);
        }

        public static boolean getEmoticonsTasks(Context context) {
            // Off by default.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("emoticons_tasks", false);
        }

        public static boolean getEmoticonsTasksWithCalendarColor(Context context) {
            // Off by default.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("emoticons_tasks_with_calendar_color", false);
        }
    }

    /**
     * Defaults applied to new events, tasks and birthdays. All are read-only in this class.
     */
    public static class EventDefaults {

        /**
         * Passed to BirthdayType.Type.get.
         */
        public static int getStandardBirthdayType(Context context) {
            // Default 0; the value is passed on unchecked.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("standard_birthday_type", 0);
        }

        /**
         * Calendar id stored by the LongListPreference; -1 means the last used calendar.
         */
        public static long getStandardCalendar(Context context) {
            // Read with getLong, so a value stored as an int under this key would throw
            // ClassCastException; default -1L.
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("standard_calendar", -1L);
        }

        /**
         * Length of a new event in minutes; -1 makes new events all-day
         * (EventUtil.applySettingsToEvent).
         */
        public static int getStandardEventTime(Context context) {
            // Default 60, a one-hour event.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("standard_event_time", 60);
        }

        /**
         * 0 default, 1 private, 2 public.
         */
        public static int getStandardPrivacy(Context context) {
            // Default 0.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("standard_privacy", 0);
        }

        /**
         * -1441 means no default reminder.
         */
        public static int getStandardReminderTimeBirthdays(Context context) {
            // Default -1441.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("standard_reminder_time_birthdays", -1441);
        }

        /**
         * Minutes before a timed event; -1 means no default reminder.
         */
        public static int getStandardReminderTimeEvents(Context context) {
            // Default 15 minutes before the event.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("standard_reminder_time_events", 15);
        }

        /**
         * -11111 means no default reminder for all-day events.
         */
        public static int getStandardReminderTimeEventsAllDay(Context context) {
            // Default -11111.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("standard_reminder_time_events_all_day", -11111);
        }

        /**
         * -1 means no default reminder.
         */
        public static int getStandardReminderTimeTasks(Context context) {
            // Default -1, no reminder for tasks.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("standard_reminder_time_tasks", -1);
        }

        /**
         * -11111 means no default reminder for all-day tasks.
         */
        public static int getStandardReminderTimeTasksAllDay(Context context) {
            // Default -11111.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("standard_reminder_time_tasks_all_day", -11111);
        }

        /**
         * 0 busy, 1 free; EventUtil accepts no other value.
         */
        public static int getStandardShowMeAs(Context context) {
            // Default 0, busy.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("standard_show_me_as", 0);
        }

        /**
         * Days from today to the due date of a new task; -1 means no due date.
         */
        public static int getStandardTaskDate(Context context) {
            // Default -1, no due date.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("standard_task_date", -1);
        }

        /**
         * Tasklist id stored by the ListPreference; an empty string means the last used list.
         */
        public static String getStandardTaskList(Context context) {
            // Default "", the last used list.
            return PreferenceManager.getDefaultSharedPreferences(context).getString("standard_task_list", "");
        }

        /**
         * Due time of a new task in minutes after midnight; -1 makes it all-day.
         */
        public static int getStandardTaskTime(Context context) {
            // Default -1, an all-day task. For example 510 would be 08:30, 8 * 60 + 30 minutes
            // after midnight.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("standard_task_time", -1);
        }
    }

    /**
     * General reminder settings.
     */
    public static class ReminderGeneral {

        /**
         * 2 means notifications are off (NotificationChannelUtil.updateNotificationStatus);
         * onboarding stores 1.
         */
        public static int getNotificationMode(Context context) {
            // Default 0 when nothing is stored.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("notification_mode", 0);
        }

        public static void setNotificationMode(Context context, int value) {
            // Stored without a range check.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("notification_mode", value).apply();
        }

        /**
         * Seconds until the sound repeats; 0 is off.
         */
        public static int getRepeatSound(Context context) {
            // Default 0, so the sound does not repeat.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("repeat_sound", 0);
        }

        public static void setRepeatSound(Context context, int value) {
            // Stored unchecked.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("repeat_sound", value).apply();
        }

        public static int getRepeatSoundMax(Context context) {
            // Default 1.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("repeat_sound_max", 1);
        }

        public static void setRepeatSoundMax(Context context, int value) {
            // Stored unchecked.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("repeat_sound_max", value).apply();
        }

        /**
         * Ringtone URI; defaults to the system notification sound, the same URI the misc channel
         * uses.
         */
        public static String getRingtone(Context context) {
            // Stored as a URI string; callers turn it into a Uri themselves.
            return PreferenceManager.getDefaultSharedPreferences(context).getString("ringtone", "content://settings/system/notification_sound");
        }

        public static boolean getUseLed(Context context) {
            // On by default.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_led", true);
        }

        /**
         * 0 vibrates, 1 vibrates only when silent, 2 never.
         */
        public static int getVibration(Context context) {
            // Default 0 vibrates.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("vibration", 0);
        }

        /**
         * An AlertUtils.getVibrationPattern code; 0 is the default vibration.
         */
        public static int getVibrationLength(Context context) {
            // Default 0.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("vibration_length", 0);
        }

        public static void setVibrationLength(Context context, int value) {
            // Stored unchecked.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("vibration_length", value).apply();
        }
    }

    /**
     * Settings of the ongoing notification. Several of its keys, such as "is_enabled", have no
     * prefix, so no other setting may reuse these plain names.
     */
    public static class ReminderOngoing {

        public static boolean getIsEnabled(Context context) {
            // The key "is_enabled" has no prefix; default false.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_enabled", false);
        }

        /**
         * 0 takes the calendars shown in the app; any other value the ones picked under
         * ongoing_calendars.
         */
        public static int getUseAppCalendars(Context context) {
            // Default 0 uses the calendars shown in the app.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("use_app_calendars", 0);
        }

        /**
         * Calendar ids; null until picked.
         */
        public static Set<String> getCalendars(Context context) {
            // The getter is named getCalendars, but the key is "ongoing_calendars". Null for a
            // missing key.
            return PreferenceManager.getDefaultSharedPreferences(context).getStringSet("ongoing_calendars", null);
        }

        public static int getUseAppTasklists(Context context) {
            // Default 0 uses the task lists shown in the app.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("use_app_tasklists", 0);
        }

        /**
         * Task list ids; null until picked.
         */
        public static Set<String> getTasklists(Context context) {
            // Null for a missing key.
            return PreferenceManager.getDefaultSharedPreferences(context).getStringSet("ongoing_tasklists", null);
        }

        /**
         * How long an item stays listed after it ended, in minutes.
         */
        public static int getGoBackMinutes(Context context) {
            // Default 0 minutes.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("go_back_minutes", 0);
        }

        /**
         * How far ahead items are listed, in minutes.
         */
        public static int getGoForwardMinutes(Context context) {
            // Default 1440 minutes, 24 * 60, one day ahead.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("go_forward_minutes", 1440);
        }

        public static boolean getShowAllDayEvents(Context context) {
            // On by default; the key "show_all_day_events" has no prefix.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_all_day_events", true);
        }

        /**
         * Whether the notification stays when there is nothing to list.
         */
        public static boolean getShowIfEmpty(Context context) {
            // Default false.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_if_empty", false);
        }

        /**
         * 0 takes the calendars shown in the app; any other value the ones picked under
         * ongoing_calendars.
         */
        public static void setUseAppCalendars(Context context, int value) {
            // Writes the same key that getUseAppCalendars reads.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("use_app_calendars", value).apply();
        }

        /**
         * 0 takes the task lists shown in the app; any other value the ones picked under
         * ongoing_tasklists.
         */
        public static void setUseAppTasklists(Context context, int value) {
            // Writes the same key that getUseAppTasklists reads.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("use_app_tasklists", value).apply();
        }
    }

    /**
     * Snooze settings.
     */
    public static class ReminderSnooze {

        /**
         * 0 snoozes for the default time; any other value asks for the snooze time each time.
         */
        public static int getSnoozeIndividual(Context context) {
            // Default 0 snoozes for the default time.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("snooze_individual", 0);
        }

        public static void setSnoozeIndividual(Context context, int value) {
            // Stored unchecked.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("snooze_individual", value).apply();
        }
    }

    /**
     * Settings of the tasks view, all read-only in this class.
     */
    public static class Tasks {

        public static boolean getTaskShowWeekNumber(Context context) {
            // The key "tasks_show_week_number" is singular, like the agenda's.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("tasks_show_week_number", false);
        }

        /**
         * A TaskLoaderHelper.getTaskSortOrder code; 7 makes TasksFragment use the last used order.
         */
        public static int getTasksDefaultSort(Context context) {
            // Default 7.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tasks_default_sort", 7);
        }

        /**
         * A Util.postponeTask target: 0 today, 1 tomorrow, 2 in two days, 3 next week and so on.
         */
        public static int getTasksPostponeTime(Context context) {
            // Default 1, tomorrow.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tasks_postpone_time", 1);
        }

        public static boolean getTasksShowLinkedContact(Context context) {
            // On by default.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("tasks_show_linked_contact", true);
        }

        public static boolean getTasksShowMapIcon(Context context) {
            // On by default.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("tasks_show_map_icon", true);
        }
    }

    /**
     * Settings of the detail screen; the keys have no prefix, so these plain names must stay
     * unique.
     */
    public static class Detail {

        public static boolean getCollapseDescription(Context context) {
            // On by default.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("collapse_description", true);
        }

        public static boolean getShowActionButtons(Context context) {
            // On by default.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_action_buttons", true);
        }

        public static boolean getShowIndicator(Context context) {
            // On by default.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_indicator", true);
        }

        /**
         * 0 opens the contact, 1 writes an e-mail or calls (Util.getContactUri).
         */
        public static int getTapOnContactName(Context context) {
            // Default 0 opens the contact.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("tap_on_contact_name", 0);
        }
    }

    /**
     * Time settings. Only the week start day has a setter here.
     */
    public static class Time {

        /**
         * End of the core hours in minutes after midnight; 24 * 60 is the end of the day.
         */
        public static int getEndTime(Context context) {
            // Default 1080 is 18:00 (18 * 60). Nothing here checks that the end is after the
            // start.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("end_time", 18 * 60);
        }

        /**
         * Start of the core hours in minutes after midnight.
         */
        public static int getStartTime(Context context) {
            // Default 480 is 08:00 (8 * 60).
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("start_time", 8 * 60);
        }

        public static boolean getUseHomeTimeZone(Context context) {
            // Off by default.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_home_time_zone", false);
        }

        /**
         * 1 German, 2 US week numbers, anything else the locale's
         * (DateTimeUtil.getWeekNumberCalendar).
         */
        public static int getWeeknumberFormat(Context context) {
            // Default 0, the locale's week numbers.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("weeknumber_format", 0);
        }

        /**
         * A Calendar.DAY_OF_WEEK value (1 Sunday, 2 Monday, ...); until one is stored, the first
         * day of the week of the device locale.
         */
        public static int getWeekStartDay(Context context) {
            // The default comes from a new Calendar in the current locale on each call, so it can
            // change with the locale until a value is stored; for example a locale whose week
            // starts on Monday gives 2.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("week_start_day", Calendar.getInstance().getFirstDayOfWeek());
        }

        public static void setWeekStartDay(Context context, int value) {
            // Once stored, the value no longer follows the locale.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("week_start_day", value).apply();
        }

        /**
         * Time zone id used while getUseHomeTimeZone is true. The TimezonePreference stores an
         * empty string until a zone is picked, and TimePreferences shows the device zone then, so
         * an empty or missing value gives the device zone here too.
         */
        public static String getHomeTimeZone(Context context) {
            // The fallback is "", so a missing key reaches the check below.
            String timeZone = PreferenceManager.getDefaultSharedPreferences(context).getString("home_time_zone", "");
            // TextUtils.isEmpty treats null and "" alike. The result is never empty: for example
            // an unset zone on a device set to "Europe/Berlin" returns "Europe/Berlin".
            return TextUtils.isEmpty(timeZone) ? TimeZone.getDefault().getID() : timeZone;
        }
    }

    /**
     * Settings of the create and edit screens, all read-only in this class.
     */
    public static class CreateEdit {

        /**
         * What the create screen opens with; 100 is voice input (CreateEditPreferences). Defaults
         * to 0, as the database upgrade reads it.
         */
        public static int getCreateShows(Context context) {
            // Default 0 when nothing is stored.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("create_shows", 0);
        }

        /**
         * Null until something is stored; LocationAdapter then uses search results, history and
         * contacts.
         */
        public static Set<String> getPlacesAutocompleteMulti(Context context) {
            // The returned set must not be changed in place.
            return PreferenceManager.getDefaultSharedPreferences(context).getStringSet("places_autocomplete_multi", null);
        }

        /**
         * Null until something is stored; CreateEditPreferences then preselects all title sources.
         */
        public static Set<String> getTitleAutocompleteMulti(Context context) {
            // Null for a missing key.
            return PreferenceManager.getDefaultSharedPreferences(context).getStringSet("title_autocomplete_multi", null);
        }
    }

    /**
     * Both opt-ins default to false, so neither is on until the user turns it on.
     */
    public static class Privacy {

        public static boolean getAnalyticsOptIn(Context context) {
            // Off by default.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("analytics_opt_in", false);
        }

        public static boolean getCrashlyticsOptIn(Context context) {
            // Off by default.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("crashlytics_opt_in", false);
        }
    }

    /**
     * Language and gesture settings.
     */
    public static class LanguageAndHandling {

        /**
         * 0 keeps the system language; n selects BaseActivity.LANGUAGES[n - 1].
         */
        public static int getLanguage(Context context) {
            // For example 1 selects BaseActivity.LANGUAGES[0].
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("language", 0);
        }

        /**
         * Action of a three-finger tap (Util.performThreeFingerTab); 10 is off.
         */
        public static int getThreeFingerTab(Context context) {
            // Default 10, off.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("three_finger_tab", 10);
        }
    }

    /**
     * Maintenance settings.
     */
    public static class Maintenance {

        /**
         * Seconds between periodic syncs, handed to SyncUtil.setPeriodicSync; up to 600 means none.
         */
        public static int getSyncPeriodicFrequency(Context context) {
            // Default 3600 seconds, one hour between syncs.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("sync_periodic_frequency", 3600);
        }
    }
}
