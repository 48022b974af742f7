/*
 * Part of the stand-in for the device's calendar provider (see CalendarProviderStandIn): the
 * expansion of an event's recurrence (RFC 2445 RRULE, RDATE, EXRULE, EXDATE and DURATION) into
 * instance begin times, as the provider does when it fills CalendarContract.Instances.
 * Rules: FREQ DAILY, WEEKLY, MONTHLY and YEARLY with INTERVAL, COUNT, UNTIL, BYDAY (with ordinals
 * for MONTHLY and YEARLY), BYMONTHDAY, BYMONTH and WKST.
 */
package com.welmerel.hoststandins;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Expands an event's recurrence into sorted instance begin times. expand merges the instances of
 * each RRULE with the RDATE dates, removes those of each EXRULE and the EXDATE dates, and keeps
 * what overlaps the range. expandRule walks the rule one period at a time, using
 * candidatesOfPeriod and periodStart, until UNTIL, COUNT or rangeEnd stops it. It covers less of
 * RFC 2445 than the standard defines, as the comments at the rule parsing and the frequency switch
 * note.
 */
final class Recurrence {

    /** Upper bound of periods walked for one rule, so a malformed rule cannot loop forever. */
    private static final int MAX_PERIODS = 200000;

    private static final String[] DAY_NAMES = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    private Recurrence() {
    }

    /**
     * Begin times of the instances whose begin is at most rangeEnd and whose end (begin plus
     * durationMillis) is at least rangeStart, sorted ascending. DTSTART always counts as the
     * first instance, also towards COUNT.
     */
    static List<Long> expand(long dtstart, TimeZone zone, String rrule, String rdate, String exrule,
                             String exdate, long durationMillis, long rangeStart, long rangeEnd) {
        TreeSet<Long> begins = new TreeSet<>();
        if (rrule != null && !rrule.trim().isEmpty()) {
            for (String rule : rrule.split("\n")) {
                begins.addAll(expandRule(dtstart, zone, rule.trim(), rangeEnd));
            }
        } else {
            begins.add(dtstart);
        }
        begins.addAll(parseDateList(rdate, zone));
        if (exrule != null && !exrule.trim().isEmpty()) {
            for (String rule : exrule.split("\n")) {
                begins.removeAll(expandRule(dtstart, zone, rule.trim(), rangeEnd));
            }
        }
        begins.removeAll(parseDateList(exdate, zone));

        List<Long> result = new ArrayList<>();
        for (Long begin : begins) {
            if (begin <= rangeEnd && begin + durationMillis >= rangeStart) {
                result.add(begin);
            }
        }
        return result;
    }

    /** Instances of one RRULE from dtstart up to rangeEnd (UNTIL and COUNT applied). */
    private static List<Long> expandRule(long dtstart, TimeZone zone, String rule, long rangeEnd) {
        List<Long> out = new ArrayList<>();
        String freq = null;
        int interval = 1;
        int count = -1;
        long until = Long.MAX_VALUE;
        int weekStart = Calendar.MONDAY;
        List<int[]> byDay = new ArrayList<>();   // {ordinal (0 = every), Calendar day of week}
        List<Integer> byMonthDay = new ArrayList<>();
        List<Integer> byMonth = new ArrayList<>();

        for (String part : rule.split(";")) {
            int eq = part.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = part.substring(0, eq).trim().toUpperCase(Locale.US);
            String value = part.substring(eq + 1).trim().toUpperCase(Locale.US);
            switch (key) {
                case "FREQ":
                    freq = value;
                    break;
                case "INTERVAL":
                    interval = Math.max(1, Integer.parseInt(value));
                    break;
                case "COUNT":
                    count = Integer.parseInt(value);
                    break;
                case "UNTIL":
                    until = parseDate(value, zone);
                    break;
                case "WKST":
                    weekStart = dayOfWeek(value);
                    break;
                case "BYDAY":
                    for (String d : value.split(",")) {
                        d = d.trim();
                        if (d.length() < 2) {
                            continue;
                        }
                        String ord = d.substring(0, d.length() - 2);
                        int ordinal = ord.isEmpty() || ord.equals("+") ? 0 : Integer.parseInt(ord.replace("+", ""));
                        byDay.add(new int[]{ordinal, dayOfWeek(d.substring(d.length() - 2))});
                    }
                    break;
                case "BYMONTHDAY":
                    for (String d : value.split(",")) {
                        byMonthDay.add(Integer.parseInt(d.trim()));
                    }
                    break;
                case "BYMONTH":
                    for (String d : value.split(",")) {
                        byMonth.add(Integer.parseInt(d.trim()));
                    }
                    break;
                // BYSETPOS, BYYEARDAY, BYWEEKNO, BYHOUR, BYMINUTE, BYSECOND and any other rule
                // part land here and are ignored. A rule that uses them therefore yields other
                // instances than RFC 2445 gives it, for example every weekday of the month where
                // BYSETPOS=-1 would keep only the last one.
                default:
                    break;
            }
        }
        if (freq == null) {
            out.add(dtstart);
            return out;
        }

        Calendar start = Calendar.getInstance(zone, Locale.US);
        start.setTimeInMillis(dtstart);
        start.setFirstDayOfWeek(weekStart);
        int hour = start.get(Calendar.HOUR_OF_DAY);
        int minute = start.get(Calendar.MINUTE);
        int second = start.get(Calendar.SECOND);

        int produced = 0;
        boolean dtstartProduced = false;
        for (int period = 0; period < MAX_PERIODS; period++) {
            List<Long> candidates = candidatesOfPeriod(freq, start, period * interval, hour, minute,
                    second, byDay, byMonthDay, byMonth, zone);
            boolean pastEnd = false;
            for (long candidate : candidates) {
                if (candidate < dtstart) {
                    continue;
                }
                if (!dtstartProduced && candidate != dtstart) {
                    // DTSTART is the first instance even when it does not match the rule.
                    dtstartProduced = true;
                    if (dtstart <= until) {
                        out.add(dtstart);
                        produced++;
                        if (count >= 0 && produced >= count) {
                            return out;
                        }
                    }
                }
                dtstartProduced = true;
                if (candidate > until || candidate > rangeEnd) {
                    pastEnd = true;
                    break;
                }
                out.add(candidate);
                produced++;
                if (count >= 0 && produced >= count) {
                    return out;
                }
            }
            if (pastEnd) {
                break;
            }
            if (periodStart(freq, start, period * interval, zone) > Math.min(until, rangeEnd)) {
                break;
            }
        }
        if (!dtstartProduced && dtstart <= until) {
            out.add(dtstart);
        }
        return out;
    }

    private static long periodStart(String freq, Calendar start, int offset, TimeZone zone) {
        Calendar c = Calendar.getInstance(zone, Locale.US);
        c.setFirstDayOfWeek(start.getFirstDayOfWeek());
        c.setTimeInMillis(start.getTimeInMillis());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        switch (freq) {
            case "DAILY":
                c.add(Calendar.DAY_OF_MONTH, offset);
                break;
            case "WEEKLY":
                while (c.get(Calendar.DAY_OF_WEEK) != c.getFirstDayOfWeek()) {
                    c.add(Calendar.DAY_OF_MONTH, -1);
                }
                c.add(Calendar.DAY_OF_MONTH, 7 * offset);
                break;
            case "MONTHLY":
                c.set(Calendar.DAY_OF_MONTH, 1);
                c.add(Calendar.MONTH, offset);
                break;
            case "YEARLY":
                c.set(Calendar.DAY_OF_YEAR, 1);
                c.add(Calendar.YEAR, offset);
                break;
            default:
                return Long.MAX_VALUE;
        }
        return c.getTimeInMillis();
    }

    /** The instances one period (day, week, month or year) of the rule yields, sorted. */
    private static List<Long> candidatesOfPeriod(String freq, Calendar start, int offset, int hour,
                                                 int minute, int second, List<int[]> byDay,
                                                 List<Integer> byMonthDay, List<Integer> byMonth,
                                                 TimeZone zone) {
        TreeSet<Long> result = new TreeSet<>();
        Calendar c = Calendar.getInstance(zone, Locale.US);
        c.setFirstDayOfWeek(start.getFirstDayOfWeek());
        c.clear();
        int year = start.get(Calendar.YEAR);
        int month = start.get(Calendar.MONTH);
        int day = start.get(Calendar.DAY_OF_MONTH);
        switch (freq) {
            case "DAILY": {
                c.set(year, month, day, hour, minute, second);
                c.add(Calendar.DAY_OF_MONTH, offset);
                if (matchesFilters(c, byDay, byMonthDay, byMonth)) {
                    result.add(atTime(c, hour, minute, second));
                }
                break;
            }
            case "WEEKLY": {
                c.set(year, month, day, hour, minute, second);
                while (c.get(Calendar.DAY_OF_WEEK) != c.getFirstDayOfWeek()) {
                    c.add(Calendar.DAY_OF_MONTH, -1);
                }
                c.add(Calendar.DAY_OF_MONTH, 7 * offset);
                for (int i = 0; i < 7; i++) {
                    boolean take;
                    if (byDay.isEmpty()) {
                        take = c.get(Calendar.DAY_OF_WEEK) == start.get(Calendar.DAY_OF_WEEK);
                    } else {
                        take = containsDay(byDay, c.get(Calendar.DAY_OF_WEEK));
                    }
                    if (take && (byMonth.isEmpty() || byMonth.contains(c.get(Calendar.MONTH) + 1))) {
                        result.add(atTime(c, hour, minute, second));
                    }
                    c.add(Calendar.DAY_OF_MONTH, 1);
                }
                break;
            }
            case "MONTHLY": {
                c.set(year, month, 1, hour, minute, second);
                c.add(Calendar.MONTH, offset);
                if (!byMonth.isEmpty() && !byMonth.contains(c.get(Calendar.MONTH) + 1)) {
                    break;
                }
                addDaysOfMonth(c, day, byDay, byMonthDay, hour, minute, second, result);
                break;
            }
            case "YEARLY": {
                c.set(year, month, 1, hour, minute, second);
                c.add(Calendar.YEAR, offset);
                int y = c.get(Calendar.YEAR);
                if (byMonth.isEmpty() && byDay.isEmpty() && byMonthDay.isEmpty()) {
                    Calendar d = (Calendar) c.clone();
                    d.set(Calendar.MONTH, month);
                    if (day <= d.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                        d.set(Calendar.DAY_OF_MONTH, day);
                        result.add(atTime(d, hour, minute, second));
                    }
                    break;
                }
                List<Integer> months = new ArrayList<>(byMonth);
                if (months.isEmpty()) {
                    if (byMonthDay.isEmpty() && !byDay.isEmpty()) {
                        // BYDAY in a whole year: ordinals count within the year.
                        addDaysOfYear(c, y, byDay, hour, minute, second, result);
                        break;
                    }
                    months.add(month + 1);
                }
                for (int m : months) {
                    Calendar d = (Calendar) c.clone();
                    d.set(y, m - 1, 1);
                    addDaysOfMonth(d, day, byDay, byMonthDay, hour, minute, second, result);
                }
                break;
            }
            // FREQ HOURLY, MINUTELY and SECONDLY are defined by RFC 2445 but yield no candidates
            // here, and periodStart returns Long.MAX_VALUE for them. expandRule therefore stops
            // after its first period, and such a rule gives only DTSTART.
            default:
                break;
        }
        return new ArrayList<>(result);
    }

    private static void addDaysOfMonth(Calendar monthStart, int defaultDay, List<int[]> byDay,
                                       List<Integer> byMonthDay, int hour, int minute, int second,
                                       TreeSet<Long> result) {
        int daysInMonth = monthStart.getActualMaximum(Calendar.DAY_OF_MONTH);
        Calendar d = (Calendar) monthStart.clone();
        if (!byDay.isEmpty()) {
            for (int[] entry : byDay) {
                List<Integer> matching = new ArrayList<>();
                for (int dom = 1; dom <= daysInMonth; dom++) {
                    d.set(Calendar.DAY_OF_MONTH, dom);
                    if (d.get(Calendar.DAY_OF_WEEK) == entry[1]) {
                        matching.add(dom);
                    }
                }
                List<Integer> chosen = new ArrayList<>();
                if (entry[0] == 0) {
                    chosen.addAll(matching);
                } else if (entry[0] > 0 && entry[0] <= matching.size()) {
                    chosen.add(matching.get(entry[0] - 1));
                } else if (entry[0] < 0 && -entry[0] <= matching.size()) {
                    chosen.add(matching.get(matching.size() + entry[0]));
                }
                for (int dom : chosen) {
                    if (byMonthDay.isEmpty() || byMonthDay.contains(dom)
                            || byMonthDay.contains(dom - daysInMonth - 1)) {
                        d.set(Calendar.DAY_OF_MONTH, dom);
                        result.add(atTime(d, hour, minute, second));
                    }
                }
            }
        } else if (!byMonthDay.isEmpty()) {
            for (int md : byMonthDay) {
                int dom = md > 0 ? md : daysInMonth + md + 1;
                if (dom >= 1 && dom <= daysInMonth) {
                    d.set(Calendar.DAY_OF_MONTH, dom);
                    result.add(atTime(d, hour, minute, second));
                }
            }
        } else if (defaultDay <= daysInMonth) {
            // A month without the start's day of month (e.g. the 31st) has no instance.
            d.set(Calendar.DAY_OF_MONTH, defaultDay);
            result.add(atTime(d, hour, minute, second));
        }
    }

    private static void addDaysOfYear(Calendar base, int year, List<int[]> byDay, int hour,
                                      int minute, int second, TreeSet<Long> result) {
        Calendar d = (Calendar) base.clone();
        d.set(year, Calendar.JANUARY, 1);
        int daysInYear = d.getActualMaximum(Calendar.DAY_OF_YEAR);
        for (int[] entry : byDay) {
            List<Integer> matching = new ArrayList<>();
            for (int doy = 1; doy <= daysInYear; doy++) {
                d.set(Calendar.DAY_OF_YEAR, doy);
                if (d.get(Calendar.DAY_OF_WEEK) == entry[1]) {
                    matching.add(doy);
                }
            }
            List<Integer> chosen = new ArrayList<>();
            if (entry[0] == 0) {
                chosen.addAll(matching);
            } else if (entry[0] > 0 && entry[0] <= matching.size()) {
                chosen.add(matching.get(entry[0] - 1));
            } else if (entry[0] < 0 && -entry[0] <= matching.size()) {
                chosen.add(matching.get(matching.size() + entry[0]));
            }
            for (int doy : chosen) {
                d.set(Calendar.DAY_OF_YEAR, doy);
                result.add(atTime(d, hour, minute, second));
            }
        }
    }

    private static boolean matchesFilters(Calendar c, List<int[]> byDay, List<Integer> byMonthDay,
                                          List<Integer> byMonth) {
        if (!byDay.isEmpty() && !containsDay(byDay, c.get(Calendar.DAY_OF_WEEK))) {
            return false;
        }
        if (!byMonth.isEmpty() && !byMonth.contains(c.get(Calendar.MONTH) + 1)) {
            return false;
        }
        if (!byMonthDay.isEmpty()) {
            int dom = c.get(Calendar.DAY_OF_MONTH);
            int fromEnd = dom - c.getActualMaximum(Calendar.DAY_OF_MONTH) - 1;
            return byMonthDay.contains(dom) || byMonthDay.contains(fromEnd);
        }
        return true;
    }

    private static boolean containsDay(List<int[]> byDay, int dayOfWeek) {
        for (int[] entry : byDay) {
            if (entry[1] == dayOfWeek) {
                return true;
            }
        }
        return false;
    }

    private static long atTime(Calendar day, int hour, int minute, int second) {
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static int dayOfWeek(String name) {
        for (int i = 0; i < DAY_NAMES.length; i++) {
            if (DAY_NAMES[i].equals(name)) {
                return i + 1;   // Calendar.SUNDAY is 1
            }
        }
        return Calendar.MONDAY;
    }

    /**
     * A comma separated list of RFC 2445 dates, optionally led by "TZID=zone;". Dates in UTC end
     * with "Z"; others are read in the given zone (or the TZID's).
     */
    static List<Long> parseDateList(String list, TimeZone zone) {
        List<Long> out = new ArrayList<>();
        if (list == null || list.trim().isEmpty()) {
            return out;
        }
        String values = list.trim();
        int semicolon = values.indexOf(';');
        if (semicolon >= 0) {
            String prefix = values.substring(0, semicolon);
            if (prefix.toUpperCase(Locale.US).startsWith("TZID=")) {
                zone = TimeZone.getTimeZone(prefix.substring(5));
            }
            values = values.substring(semicolon + 1);
        }
        for (String value : values.split("[,\n]")) {
            if (!value.trim().isEmpty()) {
                out.add(parseDate(value.trim(), zone));
            }
        }
        return out;
    }

    /** "yyyyMMdd", "yyyyMMddTHHmmss" (in zone) or "yyyyMMddTHHmmssZ" (UTC). */
    static long parseDate(String value, TimeZone zone) {
        boolean utc = value.endsWith("Z");
        String v = utc ? value.substring(0, value.length() - 1) : value;
        Calendar c = Calendar.getInstance(utc ? TimeZone.getTimeZone("UTC") : zone, Locale.US);
        c.clear();
        int year = Integer.parseInt(v.substring(0, 4));
        int month = Integer.parseInt(v.substring(4, 6)) - 1;
        int day = Integer.parseInt(v.substring(6, 8));
        int hour = 0;
        int minute = 0;
        int second = 0;
        if (v.length() >= 15 && v.charAt(8) == 'T') {
            hour = Integer.parseInt(v.substring(9, 11));
            minute = Integer.parseInt(v.substring(11, 13));
            second = Integer.parseInt(v.substring(13, 15));
        }
        c.set(year, month, day, hour, minute, second);
        return c.getTimeInMillis();
    }

    /**
     * The end of an instance that begins at begin and lasts the RFC 2445 duration ("P3600S",
     * "PT1H", "P1D", "P1W", "-PT15M", "P1DT2H"). Days and weeks are calendar days in the zone.
     * Returns begin for a null or unreadable duration.
     */
    static long addDuration(long begin, String duration, TimeZone zone) {
        if (duration == null || duration.trim().isEmpty()) {
            return begin;
        }
        String d = duration.trim().toUpperCase(Locale.US);
        int sign = 1;
        if (d.startsWith("-")) {
            sign = -1;
            d = d.substring(1);
        } else if (d.startsWith("+")) {
            d = d.substring(1);
        }
        if (!d.startsWith("P")) {
            return begin;
        }
        long weeks = 0;
        long days = 0;
        long seconds = 0;
        long number = 0;
        for (int i = 1; i < d.length(); i++) {
            char ch = d.charAt(i);
            if (ch >= '0' && ch <= '9') {
                number = number * 10 + (ch - '0');
                continue;
            }
            switch (ch) {
                case 'W':
                    weeks = number;
                    break;
                case 'D':
                    days = number;
                    break;
                case 'H':
                    seconds += number * 3600;
                    break;
                case 'M':
                    seconds += number * 60;
                    break;
                case 'S':
                    seconds += number;
                    break;
                default:
                    break;   // 'T'
            }
            number = 0;
        }
        Calendar c = Calendar.getInstance(zone, Locale.US);
        c.setTimeInMillis(begin);
        c.add(Calendar.DAY_OF_MONTH, (int) (sign * (weeks * 7 + days)));
        return c.getTimeInMillis() + sign * seconds * 1000L;
    }
}
