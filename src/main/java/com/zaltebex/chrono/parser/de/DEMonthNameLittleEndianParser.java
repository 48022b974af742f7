/*
 * Parses German dates in day-month order with a month name, such as "3. Mai", "Montag, den 3. Mai
 * 2024", "vom 3. bis 5. Mai" or "28. Februar bis 3. März". extract reads the first day and month,
 * takes the year from the text or chooses it from the reference date, and returns null for a day
 * the month doesn't have. When an end day is present, it builds the end from a copy of the start
 * and sets the end day and any second month. It then moves a month or year so the range doesn't
 * run backwards.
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

public class DEMonthNameLittleEndianParser extends ParserAbstract {

    /**
     * Groups as used: 1 is the boundary, 4 and 5 the first day's text and digits, 6 and 7 an end
     * day before the month, 8 the month, 9 and 10 an end day after the month, 11 a second month,
     * and 12 the year. The year must be four digits not followed by another character and a digit.
     */
    static protected String regPattern = "(\\W|^)" +
            "(?:" +
            "((?:beginnt?\\s|start(?:et|datum|tag)?\\s)?am|vom|zwischen|von|(?:beginnt?\\s|start(?:et)?\\s)?ab(?:\\sdem)?|an\\sdem|start(?:et?|datum|tag)?)\\s*" +
            ")?(?:(sonntag|montag|dienstag|mittwoch|donnerstag|freitag|samstag)\\s*,?\\s*(?:de[nm]\\s|am\\s)?)?" +
            "(([0-9]{1,2})\\.?|" + GermanConstants.ORDINAL_WORDS_PATTERN + ")" +
            "(?:\\s*(?:bis(?:\\s*(?:am|zum?))?|\\-|\\–|(?:und\\s)?end(?:et?|datum|tag)(?:\\sam)?|und)\\s*" +
            "(?:(?:sonntag|montag|dienstag|mittwoch|donnerstag|freitag|samstag)\\s*,?\\s*(?:de[nm]\\s|am\\s)?)?" +
            "(([0-9]{1,2})\\.?|" + GermanConstants.ORDINAL_WORDS_PATTERN + ")" +
            ")?" +
            "\\s*" +
            "(J\u00E4nner|Jan(?:uar|\\.)?|Feber|Feb(?:ruar|\\.)?|M\u00E4r(?:z|\\.)?|Maerz|Mrz\\.?|Apr(?:il|\\.)?|Mai|" +
            "Jun(?:i|\\.)?|Jul(?:i|\\.)?|Aug(?:ust|\\.)?|Sep(?:t|t\\.|tember|\\.)?|Okt(?:ober|\\.)?|" +
            "Nov(?:ember|\\.)?|Dez(?:ember|\\.)?)" +
            "(?:\\s*(?:bis(?:\\s*(?:am|zum?))?|(?:und\\s)?end(?:et?|datum|tag)(?:\\sam)?|und)\\s*" +
            "(?:(?:sonntag|montag|dienstag|mittwoch|donnerstag|freitag|samstag)\\s*,?\\s*(?:de[nm]\\s|am\\s)?)?" +
            "(([0-9]{1,2})\\.?|" + GermanConstants.ORDINAL_WORDS_PATTERN + ")" +
            "(?!\\suhr))?" +
            "\\s*(J\u00E4nner|Jan(?:uar|\\.)?|Feber|Feb(?:ruar|\\.)?|M\u00E4r(?:z|\\.)?|Maerz|Mrz\\.?|Apr(?:il|\\.)?|Mai|" +
            "Jun(?:i|\\.)?|Jul(?:i|\\.)?|Aug(?:ust|\\.)?|Sep(?:t|t\\.|tember|\\.)?|Okt(?:ober|\\.)?|" +
            "Nov(?:ember|\\.)?|Dez(?:ember|\\.)?)?" +
            "(?:,?\\s*([0-9]{4}(?![^\\s]\\d))(\\s*[vn]\\.?\\s*C(?:hr)?\\.?)?)?" +
            "(?=\\W|$)";

    @Override
    protected Pattern pattern() {
        return Pattern.compile(DEMonthNameLittleEndianParser.regPattern, Pattern.CASE_INSENSITIVE);
    }

    @Override
    protected ParsedResult extract(String text, Date referenceDate, Matcher match, ChronoOption option) {

        ParsedResult result = new ParsedResult(this,
                (match.start() + match.group(1).length()),
                match.group());
        result.text = result.text.substring(
                match.group(1).length(),
                result.text.length());

        int year = 0;
        String yearText = match.group(12);
        boolean yearWasCertain = false;
        if (yearText != null) {
            // The pattern admits only four digits, so a value below 100 needs leading zeros:
            // "0024" becomes 2024.
            year = Integer.parseInt(match.group(12).trim());

            // a two-digit number is read as 20xx
            if (year < 100) {
                year += 2000;
            }
            yearWasCertain = true;
        }

        Calendar calendar = Calendar.getInstance(Locale.GERMAN);
        calendar.setTime(referenceDate);
        // This is read after setTime, so it is the reference date's time.
        // The one-month cutoff below is measured from it.
        long currentTimeStamp = calendar.getTimeInMillis();

        int fromDay = 0;
        if (match.group(5) != null) {
            // --> [am] 3 ([bis] 4)
            fromDay = Integer.valueOf(match.group(5));
        } else {
            fromDay = Arrays.asList(GermanConstants.ORDINAL_WORDS_1).indexOf(match.group(4).trim().toLowerCase());
            if (fromDay == -1) {
                fromDay = Arrays.asList(GermanConstants.ORDINAL_WORDS_2).indexOf(match.group(4).trim().toLowerCase());
                if (fromDay == -1) {
                    fromDay = Arrays.asList(GermanConstants.ORDINAL_WORDS_3).indexOf(match.group(4).trim().toLowerCase());
                }
            }
            fromDay = (fromDay + 1);
        }

        // Passed straight to Calendar.set, which takes a zero-based month; the result adds one
        // when it reads the month back.
        int month = GermanConstants.valueForMonth(match.group(8).toLowerCase());
        Date firstDate = null;
        if (year > 0) {
            // Calendar rolls a day the month lacks into the next month, so comparing the day
            // afterwards rejects it. "31. April 2024" becomes 1 May, 1 differs from 31, and null
            // is returned. An ordinal word found in no list gives day 0, which rolls back to the
            // previous month's last day and fails the same check.
            calendar.set(year, month, fromDay);
            if (calendar.get(Calendar.DAY_OF_MONTH) == fromDay) {
                firstDate = calendar.getTime();
            }
        } else {
            int currentYear = calendar.get(Calendar.YEAR);
            calendar.set(currentYear, month, fromDay);
            // dates more than about a month in the past are moved to next year
            if (calendar.getTimeInMillis() < (currentTimeStamp - (2629746L * 1000))) {
                calendar.set(Calendar.YEAR, currentYear + 1);
            }

            if (calendar.get(Calendar.DAY_OF_MONTH) == fromDay) {
                firstDate = calendar.getTime();
            }
        }

        if (firstDate == null) {
            return null;
        } else {
            calendar.setTime(firstDate);
            // The year is assigned only when it was written in the text; month and day are always
            // assigned.
            if (yearWasCertain) {
                result.start.assign(ParsedDateComponent.Components.Year, calendar.get(Calendar.YEAR));
            } else {
                result.start.imply(ParsedDateComponent.Components.Year, calendar.get(Calendar.YEAR));
            }
            result.start.assign(ParsedDateComponent.Components.Month, calendar.get(Calendar.MONTH) + 1);
            result.start.assign(ParsedDateComponent.Components.DayOfMonth, calendar.get(Calendar.DAY_OF_MONTH));
        }

        // The end day comes from group 6 when it stands before the month, or from group 9 when it
        // follows it. Its digits come from the matching group 7 or 10, and words are looked up as
        // for the first day.
        String endDayText;
        if (match.group(6) != null) {
            endDayText = match.group(6);
        } else {
            endDayText = match.group(9);
        }
        String endDayNumber = match.group(match.group(7) == null ? 10 : 7);
        if (endDayText != null) {
            int toDay = 0;
            if (endDayNumber != null) {
                toDay = Integer.valueOf(endDayNumber);
            } else {
                toDay = Arrays.asList(GermanConstants.ORDINAL_WORDS_1).indexOf(endDayText.trim().toLowerCase());
                if (toDay == -1) {
                    toDay = Arrays.asList(GermanConstants.ORDINAL_WORDS_2).indexOf(endDayText.trim().toLowerCase());
                    if (toDay == -1) {
                        toDay = Arrays.asList(GermanConstants.ORDINAL_WORDS_3).indexOf(endDayText.trim().toLowerCase());
                    }
                }
                toDay = (toDay + 1);
            }

            // The calendar still holds the first date, so the end keeps its month and year unless
            // a second month follows.
            calendar.set(Calendar.DAY_OF_MONTH, toDay);
            result.end = new ParsedDateComponent(result.start);
            result.end.assign(ParsedDateComponent.Components.DayOfMonth, calendar.get(Calendar.DAY_OF_MONTH));

            if (match.group(11) != null) {
                month = GermanConstants.valueForMonth(match.group(11).toLowerCase());
                calendar.set(Calendar.MONTH, month);
                result.end.assign(ParsedDateComponent.Components.Month, calendar.get(Calendar.MONTH) + 1);
            }

            // "vom 28. bis 3. März" has one month after both days. The start is first read as 28
            // March, and the end of 3 March comes earlier, so the start moves back to February.
            if (result.end.date().getTime() < result.start.date().getTime() && match.group(9) == null && match.group(11) == null) {
                result.start.assign(ParsedDateComponent.Components.Month, result.start.get(ParsedDateComponent.Components.Month) - 1);
            } else if (result.end.date().getTime() < result.start.date().getTime()) {
                if (match.group(11) == null) {
                    // Only an end day after the month, as in "28. Februar bis 3.": the end moves
                    // to the next month, giving 3 March.
                    result.end.assign(ParsedDateComponent.Components.Month, result.end.get(ParsedDateComponent.Components.Month) + 1);
                } else {
                    // Both months named, as in "28. Dezember bis 3. Januar": the end takes the
                    // start's year and comes earlier, so its year advances by one.
                    result.end.assign(ParsedDateComponent.Components.Year, result.end.get(ParsedDateComponent.Components.Year) + 1);
                }
            }
        }

        return result;
    }
}
