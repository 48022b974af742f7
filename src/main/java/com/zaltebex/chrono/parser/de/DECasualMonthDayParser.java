/*
 * Reads German day-of-month phrases that name no month, such as "am 5." or "vom 3. bis 7.", with
 * an optional second day forming a range. extract turns the first day, given as digits or as an
 * ordinal word looked up in three word lists, into the nearest date on or after the reference day
 * whose month has that day. When a second day is present, it is placed in the same month or the
 * one after. Year and month are implied and days assigned; a first day outside 1 to 31 yields
 * null.
 */
package com.zaltebex.chrono.parser.de;

import com.zaltebex.chrono.ChronoOption;
import com.zaltebex.chrono.ParsedDateComponent;
import com.zaltebex.chrono.ParsedResult;
import com.zaltebex.chrono.parser.ParserAbstract;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DECasualMonthDayParser extends ParserAbstract {

    /**
     * Groups as used: 1 is the boundary, 4 the first day's text with 5 its digits, 7 the second
     * day's text with 8 its digits. The lookaheads reject a day followed by Tag, Woche, Monat or
     * Jahr, so "am 3. Tag" is not read as a date.
     */
    private static String regPattern = "(\\W|^)" +
            "(?:(?:beginnt?|start(?:et)?|zwischen)\\s*)?" +
            "((vom|am|an\\sjedem|ab|jede[r|n]|(?:am\\s|vo[n|m]\\s)?(?:(?:über)?nächste[n|r]\\s)?(?:sonntag|montag|dienstag|mittwoch|donnerstag|freitag|samstag)(?:\\sam|\\sde[r|n|m]))" +
            "\\s(([0-9]{1,2})\\.?|" + GermanConstants.ORDINAL_WORDS_PATTERN + ")" +
            "(?!\\.?\\s(tag|woche|monat|jahr))" +
            "(?:\\s*(?:bis(?:\\s*(?:am|zum))?|\\-|\\–|(?:und\\s)?(?:endet?)(?:\\sam)?|und)\\s*" +
            "(([0-9]{1,2})\\.?|" + GermanConstants.ORDINAL_WORDS_PATTERN + ")" +
            "(?!\\.?\\s(tag|woche|monat|jahr)))?" +
            ")(?=\\W|$)";

    @Override
    protected Pattern pattern() {
        return Pattern.compile(DECasualMonthDayParser.regPattern, Pattern.CASE_INSENSITIVE);
    }

    @Override
    protected ParsedResult extract(String text, Date referenceDate, Matcher match, ChronoOption option) {
        ParsedResult result = new ParsedResult(this,
                (match.start() + match.group(1).length()),
                match.group());

        Calendar calendar = Calendar.getInstance(Locale.GERMAN);
        calendar.setTime(referenceDate);

        // Today's day of month, read before the calendar is moved, so a requested day can be
        // compared with it.
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        result.start = new ParsedDateComponent();

        result.text = result.text.substring(match.group(1).length());

        int fromDay = 0;
        if (match.group(5) != null) {
            fromDay = Integer.valueOf(match.group(5));
        } else {
            // The day is the word's index in the first list that holds it, plus one; a word in
            // none of the lists gives -1 + 1 = 0, which the range check below rejects.
            fromDay = Arrays.asList(GermanConstants.ORDINAL_WORDS_1).indexOf(match.group(4).trim().toLowerCase());
            if (fromDay == -1) {
                fromDay = Arrays.asList(GermanConstants.ORDINAL_WORDS_2).indexOf(match.group(4).trim().toLowerCase());
                if (fromDay == -1) {
                    fromDay = Arrays.asList(GermanConstants.ORDINAL_WORDS_3).indexOf(match.group(4).trim().toLowerCase());
                }
            }
            fromDay = (fromDay + 1);
        }

        if (fromDay >= 1 && fromDay <= 31) {
            // A day already past this month, or beyond the month's length, goes to the next month
            // long enough to hold it. With a reference of 20 January, "am 5." gives 5 February.
            if (fromDay > calendar.getActualMaximum(Calendar.DAY_OF_MONTH) || fromDay < day) {
                // Setting day 1 before adding the month stops Calendar from clamping a late day.
                // With a reference of 31 January, "am 30." is earlier than today, so the date
                // moves to 1 February; February is too short, so one more month gives 30 March.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.add(Calendar.MONTH, 1);
                if (fromDay > calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                    calendar.add(Calendar.MONTH, 1);
                }
            }

            calendar.set(Calendar.DAY_OF_MONTH, fromDay);

            // Year and month are chosen by the rule above, so they are only implied, while the day
            // was read from the text and is assigned.
            result.start.imply(ParsedDateComponent.Components.Year, calendar.get(Calendar.YEAR));
            result.start.imply(ParsedDateComponent.Components.Month, calendar.get(Calendar.MONTH) + 1);
            result.start.assign(ParsedDateComponent.Components.DayOfMonth, calendar.get(Calendar.DAY_OF_MONTH));

            if (match.group(7) != null) {
                int toDay = 0;
                if (match.group(8) != null) {
                    toDay = Integer.valueOf(match.group(8));
                } else {
                    toDay = Arrays.asList(GermanConstants.ORDINAL_WORDS_1).indexOf(match.group(7).trim().toLowerCase());
                    if (toDay == -1) {
                        toDay = Arrays.asList(GermanConstants.ORDINAL_WORDS_2).indexOf(match.group(7).trim().toLowerCase());
                        if (toDay == -1) {
                            toDay = Arrays.asList(GermanConstants.ORDINAL_WORDS_3).indexOf(match.group(7).trim().toLowerCase());
                        }
                    }
                    toDay = (toDay + 1);
                }

                // An unreadable or out-of-range second day drops only the range: the start date is
                // still returned, without an end.
                if (toDay < 1 || toDay > 31) {
                    return result;
                }
                // A second day smaller than the first belongs to the next month. With a reference
                // of 20 January, "vom 28. bis 3." gives 28 January to 3 February; if that month
                // lacks the day, only the start is returned.
                if (toDay < fromDay) {
                    calendar.add(Calendar.MONTH, 1);
                }
                if (toDay > calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                    return result;
                }

                calendar.set(Calendar.DAY_OF_MONTH, toDay);
                // The end begins as a copy of the start, then receives the second date's fields.
                result.end = new ParsedDateComponent(result.start);
                result.end.imply(ParsedDateComponent.Components.Year, calendar.get(Calendar.YEAR));
                result.end.imply(ParsedDateComponent.Components.Month, calendar.get(Calendar.MONTH) + 1);
                result.end.assign(ParsedDateComponent.Components.DayOfMonth, calendar.get(Calendar.DAY_OF_MONTH));
            }

            return result;
        } else {
            return null;
        }
    }
}
