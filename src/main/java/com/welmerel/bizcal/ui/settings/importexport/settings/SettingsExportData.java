/*
 * Turns the loosely typed maps of an old backup into calendar, history and template objects for
 * the importer. Every value is kept as a String through string(), and the accessors parse it late:
 * flag for yes/no fields, integer for numbers, with a fallback when a value is missing or
 * unreadable. Null lists give empty results, and history items of an unknown type are dropped. A
 * template map may nest a calendar map, which is read with the same rules as a top-level calendar.
 */
package com.welmerel.bizcal.ui.settings.importexport.settings;

import android.text.TextUtils;

import com.welmerel.bizcal.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The entries of a backup of the first app, as SettingsImportOldCalendar reads them: calendars,
 * history items and templates are stored there as maps from field names to values, mostly
 * strings. A calendar is identified by its display name and, when known, its account name and
 * type.
 */
public class SettingsExportData {

    /**
     * Keys of a calendar map. Name, account and account type identify the calendar; the others
     * hold what the user set for it.
     */
    static final String CALENDAR_NAME = "name";
    static final String CALENDAR_ACCOUNT = "account";
    static final String CALENDAR_ACCOUNT_TYPE = "account_type";
    static final String CALENDAR_SELECTED = "selected";
    static final String CALENDAR_COLOR = "color";
    static final String CALENDAR_NEW_NAME = "new_name";
    static final String CALENDAR_FAVORITE = "favorite";
    static final String CALENDAR_RINGTONE = "ringtone";

    /**
     * "title" history items go to the first list, "location" items to the second.
     */
    static final String HISTORY_TYPE = "type";
    static final String HISTORY_TYPE_TITLE = "title";
    static final String HISTORY_TYPE_LOCATION = "location";
    /**
     * Content is the remembered text; count and timestamp are kept as read, unparsed.
     */
    static final String HISTORY_CONTENT = "content";
    static final String HISTORY_COUNT = "count";
    static final String HISTORY_TIMESTAMP = "timestamp";

    /**
     * Keys of a template map; the calendar value is itself a calendar map.
     */
    static final String TEMPLATE_NAME = "template_name";
    static final String TEMPLATE_CALENDAR = "calendar";
    static final String TEMPLATE_TITLE = "title";
    static final String TEMPLATE_TIME = "time";
    static final String TEMPLATE_DURATION = "duration";
    static final String TEMPLATE_LOCATION = "location";
    static final String TEMPLATE_DESCRIPTION = "description";
    static final String TEMPLATE_REMINDER = "reminder";
    static final String TEMPLATE_GUESTS = "guests";
    static final String TEMPLATE_SHOW_ME_AS = "show_me_as";
    static final String TEMPLATE_PRIVACY = "privacy";
    static final String TEMPLATE_RRULE = "rrule";
    /**
     * The linked contact as a list of four strings: name, lookup key, e-mail and phone number.
     */
    static final String TEMPLATE_LINKED_CONTACT = "linked_contact";

    /**
     * The only place the identifying fields are set; getExportCalendar builds on it.
     */
    public ExportCalendar newCalendar(String name, String account, String accountType) {
        ExportCalendar calendar = new ExportCalendar();
        calendar.name = name;
        calendar.account = account;
        calendar.accountType = accountType;
        return calendar;
    }

    public ExportCalendar getExportCalendar(Map<String, ?> map) {
        // Each value goes through string(), so a stored number 5 becomes "5" and a stored boolean
        // true becomes "true", which integer and flag read back.
        ExportCalendar calendar = newCalendar(string(map.get(CALENDAR_NAME)), string(map.get(CALENDAR_ACCOUNT)),
                string(map.get(CALENDAR_ACCOUNT_TYPE)));
        calendar.selected = string(map.get(CALENDAR_SELECTED));
        calendar.color = string(map.get(CALENDAR_COLOR));
        calendar.newName = string(map.get(CALENDAR_NEW_NAME));
        calendar.favorite = string(map.get(CALENDAR_FAVORITE));
        calendar.ringtone = string(map.get(CALENDAR_RINGTONE));
        return calendar;
    }

    public List<ExportCalendar> getExportCalendarItems(List<? extends Map<String, ?>> maps) {
        List<ExportCalendar> calendars = new ArrayList<>();
        // A null list gives an empty list, never null.
        if (maps != null) {
            for (Map<String, ?> map : maps) {
                calendars.add(getExportCalendar(map));
            }
        }
        return calendars;
    }

    /**
     * Index 0 holds the title history, index 1 the location history.
     */
    @SuppressWarnings("unchecked")
    public List<ExportHistoryItem>[] getHistoryItems(List<? extends Map<String, ?>> maps) {
        // Java cannot create a generic array directly, hence the raw array and the suppressed
        // unchecked warning.
        List<ExportHistoryItem>[] lists = new List[]{new ArrayList<ExportHistoryItem>(), new ArrayList<ExportHistoryItem>()};
        if (maps != null) {
            for (Map<String, ?> map : maps) {
                ExportHistoryItem item = new ExportHistoryItem();
                item.content = string(map.get(HISTORY_CONTENT));
                item.count = string(map.get(HISTORY_COUNT));
                item.timestamp = string(map.get(HISTORY_TIMESTAMP));
                String type = string(map.get(HISTORY_TYPE));
                // Items whose type is neither title nor location, or that have no type, are
                // dropped.
                if (HISTORY_TYPE_TITLE.equals(type)) {
                    lists[0].add(item);
                } else if (HISTORY_TYPE_LOCATION.equals(type)) {
                    lists[1].add(item);
                }
            }
        }
        return lists;
    }

    public List<ExportTemplateItem> getTemplateItems(List<? extends Map<String, ?>> maps) {
        List<ExportTemplateItem> items = new ArrayList<>();
        if (maps != null) {
            for (Map<String, ?> map : maps) {
                ExportTemplateItem item = new ExportTemplateItem();
                // A calendar value that is missing or not a map leaves the template's calendar
                // null.
                Object calendar = map.get(TEMPLATE_CALENDAR);
                if (calendar instanceof Map) {
                    item.calendar = getExportCalendar((Map<String, ?>) calendar);
                }
                item.name = string(map.get(TEMPLATE_NAME));
                item.eventTitle = string(map.get(TEMPLATE_TITLE));
                item.time = string(map.get(TEMPLATE_TIME));
                // Duration falls back to null, so a missing duration stays distinguishable;
                // show-me-as and privacy fall back to -1.
                item.duration = integer(map.get(TEMPLATE_DURATION), null);
                item.location = string(map.get(TEMPLATE_LOCATION));
                item.description = string(map.get(TEMPLATE_DESCRIPTION));
                item.reminder = string(map.get(TEMPLATE_REMINDER));
                item.guests = string(map.get(TEMPLATE_GUESTS));
                item.showMeAs = integer(map.get(TEMPLATE_SHOW_ME_AS), -1);
                item.privacy = integer(map.get(TEMPLATE_PRIVACY), -1);
                item.rrule = string(map.get(TEMPLATE_RRULE));
                Object linkedContact = map.get(TEMPLATE_LINKED_CONTACT);
                // A value that is not a list, or has fewer than four parts, leaves linkedContact
                // null; parts past the fourth are ignored.
                if (linkedContact instanceof List && ((List<?>) linkedContact).size() >= 4) {
                    List<?> parts = (List<?>) linkedContact;
                    item.linkedContact = new String[]{string(parts.get(0)), string(parts.get(1)),
                            string(parts.get(2)), string(parts.get(3))};
                }
                items.add(item);
            }
        }
        return items;
    }

    private static String string(Object value) {
        // Keeps null as null rather than the text "null" that String.valueOf would give.
        return value != null ? String.valueOf(value) : null;
    }

    /**
     * A missing or unreadable number gives the fallback.
     */
    private static Integer integer(Object value, Integer fallback) {
        // A Number is cut to an int: 3.7 gives 3.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                // Text is trimmed and parsed as a decimal: " 42 " gives 42, while "#FF0000" or
                // "1.5" fail, are logged and give the fallback.
                return Integer.parseInt(String.valueOf(value).trim());
            } catch (NumberFormatException e) {
                LogUtil.logException(e);
            }
        }
        return fallback;
    }

    private static boolean flag(String value) {
        // True for "true" in any case or exactly "1"; null, "yes" and "0" are false.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * Holds one calendar's identity and settings from a backup. Apart from the public id, its
     * fields can only be set from within SettingsExportData.
     */
    public static class ExportCalendar {
        /**
         * The row id on this device; set by the importer for the calendars it reads from the
         * provider.
         */
        public String id;

        private String name;
        private String account;
        private String accountType;
        private String selected;
        private String color;
        private String newName;
        private String favorite;
        private String ringtone;

        public String getName() {
            return name;
        }

        public String getAccount() {
            return account;
        }

        public String getAccountType() {
            return accountType;
        }

        public boolean hasAccount() {
            // Both account and account type must be non-empty; one alone does not count as a known
            // account.
            return !TextUtils.isEmpty(account) && !TextUtils.isEmpty(accountType);
        }

        /**
         * Same display name, and the same account when both know theirs.
         */
        public boolean sameCalendar(ExportCalendar other) {
            // For example, Work with account A matches Work with no account, but not Work with
            // account B and the same type. A calendar without a name matches nothing.
            if (other == null || name == null || !name.equals(other.name)) {
                return false;
            }
            if (hasAccount() && other.hasAccount()) {
                return account.equals(other.account) && accountType.equals(other.accountType);
            }
            return true;
        }

        public boolean isSelected() {
            return flag(selected);
        }

        public boolean hasColor() {
            // Lets a caller tell a missing color from one that parsed to 0, which getColor would
            // also return.
            return integer(color, null) != null;
        }

        public int getColor() {
            // Returns 0 when the color is missing or not a decimal number.
            return integer(color, 0);
        }

        public boolean hasNewName() {
            return !TextUtils.isEmpty(newName);
        }

        public String getNewName() {
            return newName;
        }

        public boolean isFavourite() {
            // Same rules as isSelected: "true" or "1".
            return flag(favorite);
        }

        public boolean hasRingtone() {
            return !TextUtils.isEmpty(ringtone);
        }

        public String getRingtone() {
            return ringtone;
        }
    }

    /**
     * Count and timestamp stay strings; any parsing is left to the caller.
     */
    public static class ExportHistoryItem {
        private String content;
        private String count;
        private String timestamp;

        public String getContent() {
            return content;
        }

        public String getCount() {
            return count;
        }

        public String getTimestamp() {
            return timestamp;
        }
    }

    /**
     * Filled only by getTemplateItems. Fields the map lacks stay null, or -1 for showMeAs and
     * privacy.
     */
    public static class ExportTemplateItem {
        private ExportCalendar calendar;
        private String name;
        private String eventTitle;
        private String time;
        private Integer duration;
        private String location;
        private String description;
        private String reminder;
        private String guests;
        private int showMeAs;
        private int privacy;
        private String rrule;
        private String[] linkedContact;

        public ExportCalendar getCalendar() {
            return calendar;
        }

        public String getName() {
            return name;
        }

        public String getEventTitle() {
            return eventTitle;
        }

        public String getTime() {
            return time;
        }

        public Integer getDuration() {
            return duration;
        }

        public String getLocation() {
            return location;
        }

        public String getDescription() {
            return description;
        }

        public String getReminder() {
            return reminder;
        }

        public String getGuests() {
            return guests;
        }

        public int getShowMeAs() {
            return showMeAs;
        }

        public int getPrivacy() {
            return privacy;
        }

        public String getRrule() {
            return rrule;
        }

        public String[] getLinkedContact() {
            return linkedContact;
        }
    }
}
