/*
 * Stands in for com.android.calendarcommon2.EventRecurrence of the AOSP calendar-common library,
 * which no registry serves: one RFC 5545 recurrence rule (RRULE) as fields the app reads and
 * sets, parsed from and written back to its text. It knows FREQ, INTERVAL, COUNT, UNTIL, WKST,
 * BYDAY (with ordinals such as -1FR) and BYMONTHDAY; any other part is kept as it was given and
 * written back unchanged.
 */
package com.android.calendarcommon2;

import android.text.format.Time;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventRecurrence {

    public static final int DAILY = 4;
    public static final int WEEKLY = 5;
    public static final int MONTHLY = 6;
    public static final int YEARLY = 7;

    /** FREQ values by their constant; 1 to 3 are the sub-daily frequencies. */
    private static final String[] FREQ_NAMES = {null, "SECONDLY", "MINUTELY", "HOURLY", "DAILY", "WEEKLY", "MONTHLY", "YEARLY"};

    // Week days carry the numbers of java.util.Calendar's days.
    public static final int SU = Calendar.SUNDAY;
    public static final int MO = Calendar.MONDAY;
    public static final int TU = Calendar.TUESDAY;
    public static final int WE = Calendar.WEDNESDAY;
    public static final int TH = Calendar.THURSDAY;
    public static final int FR = Calendar.FRIDAY;
    public static final int SA = Calendar.SATURDAY;

    private static final String[] DAY_NAMES = {null, "SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    /** One BYDAY entry: an optional ordinal such as 2, +2 or -1, then the day. */
    private static final Pattern BYDAY_ENTRY = Pattern.compile("([+-]?\\d{1,2})?([A-Z]{2})");

    /** Start of the first occurrence, for texts that name it; not part of the rule's text. */
    public Time startDate;

    /** One of DAILY, WEEKLY, MONTHLY, YEARLY (or a sub-daily one read from a rule); 0 when unset. */
    public int freq;
    /** UNTIL as written in the rule, e.g. 20240305T000000Z or 20240305; null when unset. */
    public String until;
    /** COUNT; 0 when unset. */
    public int count;
    /** INTERVAL; 0 or 1 both mean every period. */
    public int interval;
    /** WKST, one of SU to SA; 0 when unset. */
    public int wkst;

    /** BYDAY week days (SU to SA), bydayCount of them, each with its ordinal in bydayNum (0 = every). */
    public int[] byday;
    public int[] bydayNum;
    public int bydayCount;

    /** BYMONTHDAY values, bymonthdayCount of them: 1 to 31, or -1 to -31 counted from the month's end. */
    public int[] bymonthday;
    public int bymonthdayCount;

    /** Parts this class does not read, such as BYMONTH=3, kept in their given order. */
    private final List<String> mOtherParts = new ArrayList<>();

    public void setStartDate(Time startDate) {
        this.startDate = startDate;
    }

    /**
     * The rule day for a java.util.Calendar day, e.g. Calendar.MONDAY gives MO.
     *
     * @throws IllegalArgumentException for anything but Calendar.SUNDAY to Calendar.SATURDAY
     */
    public static int calendarDay2Day(int day) {
        if (day < Calendar.SUNDAY || day > Calendar.SATURDAY) {
            throw new IllegalArgumentException("bad day argument: " + day);
        }
        return day;
    }

    /**
     * Reads a rule such as "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE" (an "RRULE:" in front is allowed)
     * into the fields, replacing all earlier values except startDate.
     *
     * @throws IllegalArgumentException when a known part has a value that is not valid
     */
    public void parse(String recur) {
        freq = 0;
        until = null;
        count = 0;
        interval = 0;
        wkst = 0;
        byday = null;
        bydayNum = null;
        bydayCount = 0;
        bymonthday = null;
        bymonthdayCount = 0;
        mOtherParts.clear();

        String rule = recur.trim();
        if (rule.regionMatches(true, 0, "RRULE:", 0, 6)) {
            rule = rule.substring(6);
        }
        for (String part : rule.split(";")) {
            if (part.trim().isEmpty()) {
                continue;
            }
            int equals = part.indexOf('=');
            if (equals <= 0) {
                throw new IllegalArgumentException("Missing '=' in rule part " + part);
            }
            String name = part.substring(0, equals).trim().toUpperCase(Locale.ROOT);
            String value = part.substring(equals + 1).trim().toUpperCase(Locale.ROOT);
            switch (name) {
                case "FREQ":
                    freq = indexOf(FREQ_NAMES, value, "FREQ");
                    break;
                case "UNTIL":
                    if (!value.matches("\\d{8}(T\\d{6}Z?)?")) {
                        throw new IllegalArgumentException("Bad UNTIL: " + value);
                    }
                    until = value;
                    break;
                case "COUNT":
                    count = positive(value, "COUNT");
                    break;
                case "INTERVAL":
                    interval = positive(value, "INTERVAL");
                    break;
                case "WKST":
                    wkst = indexOf(DAY_NAMES, value, "WKST");
                    break;
                case "BYDAY":
                    parseByDay(value);
                    break;
                case "BYMONTHDAY":
                    parseByMonthDay(value);
                    break;
                default:
                    mOtherParts.add(part.trim());
                    break;
            }
        }
    }

    private void parseByDay(String value) {
        String[] days = value.split(",");
        byday = new int[days.length];
        bydayNum = new int[days.length];
        bydayCount = days.length;
        for (int i = 0; i < days.length; i++) {
            Matcher matcher = BYDAY_ENTRY.matcher(days[i].trim());
            if (!matcher.matches()) {
                throw new IllegalArgumentException("Bad BYDAY: " + days[i]);
            }
            if (matcher.group(1) != null) {
                int num = Integer.parseInt(matcher.group(1).replace("+", ""));
                if (num == 0 || num < -53 || num > 53) {
                    throw new IllegalArgumentException("Bad BYDAY ordinal: " + days[i]);
                }
                bydayNum[i] = num;
            }
            byday[i] = indexOf(DAY_NAMES, matcher.group(2), "BYDAY");
        }
    }

    private void parseByMonthDay(String value) {
        String[] days = value.split(",");
        bymonthday = new int[days.length];
        bymonthdayCount = days.length;
        for (int i = 0; i < days.length; i++) {
            int day;
            try {
                day = Integer.parseInt(days[i].trim().replaceFirst("^\\+", ""));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Bad BYMONTHDAY: " + days[i]);
            }
            if (day == 0 || day < -31 || day > 31) {
                throw new IllegalArgumentException("Bad BYMONTHDAY: " + days[i]);
            }
            bymonthday[i] = day;
        }
    }

    private static int indexOf(String[] names, String value, String part) {
        for (int i = 1; i < names.length; i++) {
            if (names[i].equals(value)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Bad " + part + ": " + value);
    }

    private static int positive(String value, String part) {
        try {
            int number = Integer.parseInt(value);
            if (number > 0) {
                return number;
            }
        } catch (NumberFormatException ignored) {
            // reported below
        }
        throw new IllegalArgumentException("Bad " + part + ": " + value);
    }

    /**
     * The rule as text, e.g. "FREQ=MONTHLY;BYDAY=-1FR". Unset fields are left out, as is an
     * INTERVAL of 1.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (freq > 0 && freq < FREQ_NAMES.length) {
            append(sb, "FREQ", FREQ_NAMES[freq]);
        }
        if (until != null && !until.isEmpty()) {
            append(sb, "UNTIL", until);
        }
        if (count > 0) {
            append(sb, "COUNT", Integer.toString(count));
        }
        if (interval > 1) {
            append(sb, "INTERVAL", Integer.toString(interval));
        }
        if (wkst >= SU && wkst <= SA) {
            append(sb, "WKST", DAY_NAMES[wkst]);
        }
        if (bydayCount > 0 && byday != null) {
            StringBuilder days = new StringBuilder();
            for (int i = 0; i < bydayCount; i++) {
                if (i > 0) {
                    days.append(',');
                }
                if (bydayNum != null && bydayNum[i] != 0) {
                    days.append(bydayNum[i]);
                }
                days.append(DAY_NAMES[byday[i]]);
            }
            append(sb, "BYDAY", days.toString());
        }
        if (bymonthdayCount > 0 && bymonthday != null) {
            StringBuilder days = new StringBuilder();
            for (int i = 0; i < bymonthdayCount; i++) {
                if (i > 0) {
                    days.append(',');
                }
                days.append(bymonthday[i]);
            }
            append(sb, "BYMONTHDAY", days.toString());
        }
        for (String part : mOtherParts) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(part);
        }
        return sb.toString();
    }

    private static void append(StringBuilder sb, String name, String value) {
        if (sb.length() > 0) {
            sb.append(';');
        }
        sb.append(name).append('=').append(value);
    }
}
