/*
 * Reads German weekday phrases and turns each match into a date relative to the reference date.
 * extract maps the day name through GermanConstants.valueForDayOfWeek and picks a mode from the
 * week phrase after the day, or else from the modifier before it. It gets a day offset for that
 * mode from daysUntilWeekday, adds it to a Calendar set to the reference date and writes that date
 * into result.start. A part of the day after the phrase then implies an hour and, for the morning
 * and evening parts, assigns the half of the day.
 */
package com.zaltebex.chrono.parser.de;

import com.zaltebex.chrono.ChronoOption;
import com.zaltebex.chrono.ParsedDateComponent;
import com.zaltebex.chrono.ParsedResult;
import com.zaltebex.chrono.parser.ParserAbstract;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * German weekdays: "Montag", "am Freitag", "diesen Dienstag", "nächsten Freitag", "letzten
 * Sonntag", "Montag nächste Woche", also with a part of the day ("Montag Abend", which
 * DELanguageParser splits out of "Montagabend"). Which Monday a plain "Montag" is follows the
 * ChronoOption.
 */
public class DEDayOfWeekParser extends ParserAbstract {

    /**
     * Group 1 the leading separator, 2 the modifier, 3 the day, 4 the week after it, 5 the part
     * of the day.
     */
    private static final String PATTERN = "(\\W|^)" +
            "(?:(?:am|an\\s+dem|vom|von)\\s+)?(?:(diese[nmr]?|nächste[nmr]?|kommende[nmr]?|letzte[nmr]?|vergangene[nmr]?)\\s+)?" +
            "(sonntag|montag|dienstag|mittwoch|donnerstag|freitag|samstag)" +
            "(?:\\s+(nächste\\s+woche|in\\s+der\\s+nächsten\\s+woche|dieser\\s+woche|diese\\s+woche|letzte\\s+woche))?" +
            "(?:\\s+(morgens?|früh|vormittags?|mittags?|nachmittags?|abends?|nachts?))?" +
            "(?=\\W|$)";

    @Override
    protected Pattern pattern() {
        return Pattern.compile(PATTERN, Pattern.CASE_INSENSITIVE);
    }

    @Override
    protected ParsedResult extract(String text, Date referenceDate, Matcher match, ChronoOption option) {
        // valueForDayOfWeek looks only at the first two letters; -1 makes this match yield no
        // result.
        int weekday = GermanConstants.valueForDayOfWeek(match.group(3));
        if (weekday == -1) {
            return null;
        }
        // The start and text skip only the separator of group 1, so a leading "am" or "vom" and
        // the modifier stay in the reported text.
        ParsedResult result = new ParsedResult(this, match.start() + match.group(1).length(),
                match.group().substring(match.group(1).length()));

        // Empty strings instead of null let the contains and startsWith tests below run without
        // null checks.
        String before = match.group(2) != null ? match.group(2).toLowerCase() : "";
        String after = match.group(4) != null ? match.group(4).toLowerCase() : "";
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(referenceDate);
        int days;
        // The week phrase after the day is tested first, so it wins over a modifier: "letzten
        // Montag nächste Woche" counts as Monday next week. "in der nächsten Woche" also contains
        // "nächst".
        if (after.contains("nächst")) {
            days = daysUntilWeekday(calendar, weekday, WEEKDAY_NEXT_WEEK, option);
        } else if (after.contains("diese")) {
            days = daysUntilWeekday(calendar, weekday, WEEKDAY_THIS, option);
        } else if (after.contains("letzte")) {
            // "Montag letzte Woche" is this week's Monday moved back seven days.
            days = daysUntilWeekday(calendar, weekday, WEEKDAY_THIS, option) - 7;
        } else if (before.startsWith("diese")) {
            // startsWith covers every ending, so "diesen", "diesem" and "dieser" all land here.
            days = daysUntilWeekday(calendar, weekday, WEEKDAY_THIS, option);
        } else if (before.startsWith("nächste") || before.startsWith("kommende")) {
            days = daysUntilWeekday(calendar, weekday, WEEKDAY_NEXT, option);
        } else if (before.startsWith("letzte") || before.startsWith("vergangene")) {
            days = daysUntilWeekday(calendar, weekday, WEEKDAY_LAST, option);
        } else {
            days = daysUntilWeekday(calendar, weekday, WEEKDAY_PLAIN, option);
        }
        // Adding to DAY_OF_MONTH lets Calendar carry the date over month and year ends.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        assignDate(result.start, calendar);

        if (match.group(5) != null) {
            String part = match.group(5).toLowerCase();
            if (part.startsWith("morgen") || part.equals("früh")) {
                result.start.imply(ParsedDateComponent.Components.Hour, 6);
                result.start.assign(ParsedDateComponent.Components.Meridiem, 0);
            } else if (part.startsWith("vormittag")) {
                result.start.imply(ParsedDateComponent.Components.Hour, 9);
                result.start.assign(ParsedDateComponent.Components.Meridiem, 0);
            } else if (part.startsWith("mittag")) {
                // Noon implies hour 12 but sets no half of the day.
                result.start.imply(ParsedDateComponent.Components.Hour, 12);
            } else if (part.startsWith("nachmittag")) {
                result.start.imply(ParsedDateComponent.Components.Hour, 15);
                result.start.assign(ParsedDateComponent.Components.Meridiem, 1);
            } else if (part.startsWith("abend")) {
                result.start.imply(ParsedDateComponent.Components.Hour, 18);
                result.start.assign(ParsedDateComponent.Components.Meridiem, 1);
            } else {
                // Only "nacht" and "nachts" reach here; hour 0 is implied and no half of the day
                // is set.
                result.start.imply(ParsedDateComponent.Components.Hour, 0);
            }
        }
        return result;
    }
}
