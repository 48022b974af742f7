/*
 * Reads a French day-month date, with optional weekday, range end and year, into the start
 * component and, when the range is valid, an end component. All checks run on a calendar holding
 * the reference date and its time of day.
 */
package com.zaltebex.chrono.parser.fr;

import com.zaltebex.chrono.ChronoOption;
import com.zaltebex.chrono.ParsedDateComponent;
import com.zaltebex.chrono.ParsedResult;
import com.zaltebex.chrono.parser.ParserAbstract;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * French dates: "le 20 mai", "1er juin 2026", "lundi 3 mars", "du 20 au 22 mai". Without a year,
 * a date more than about a month past is taken as next year's.
 */
public class FRMonthNameLittleEndianParser extends ParserAbstract {

    /**
     * Group 1 the leading separator, 2 the day, 3 the end day of a range, 4 the month, 5 the
     * year.
     */
    private static final String PATTERN = "(\\W|^)" +
            "(?:(?:le|du)\\s+)?(?:" + FrenchConstants.WEEKDAY_PATTERN + "\\s+)?" +
            "(\\d{1,2})(?:er)?" +
            "(?:\\s*(?:-|–|au)\\s*(\\d{1,2})(?:er)?)?" +
            "\\s*(" + FrenchConstants.MONTH_PATTERN + ")" +
            "(?:\\s*(\\d{4}))?" +
            "(?=\\W|$)";

    @Override
    protected Pattern pattern() {
        return Pattern.compile(PATTERN, Pattern.CASE_INSENSITIVE);
    }

    @Override
    protected ParsedResult extract(String text, Date referenceDate, Matcher match, ChronoOption option) {
        int day = Integer.parseInt(match.group(2));
        int month = FrenchConstants.valueForMonth(match.group(4));
        if (day < 1 || day > 31 || month < 0) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(referenceDate);
        String yearText = match.group(5);
        int year = yearText != null ? Integer.parseInt(yearText) : calendar.get(Calendar.YEAR);
        // The calendar is lenient, so an impossible date rolls over: "31 avril" becomes 1 May, the
        // day reads back as 1 rather than 31, and the match is dropped.
        calendar.set(year, month, day);
        if (calendar.get(Calendar.DAY_OF_MONTH) != day) {
            return null;
        }
        // 2629746000 ms is 30.436875 days, a twelfth of 365.2425 days; with a reference of 15
        // June, "10 mai" lies about 36 days back and moves a year ahead, while "1er juin" stays.
        if (yearText == null && calendar.getTimeInMillis() < referenceDate.getTime() - 2629746000L) {
            calendar.add(Calendar.YEAR, 1);
            // Adding a year to 29 February lands on 28 February, so the day check undoes the move
            // and keeps the original year.
            if (calendar.get(Calendar.DAY_OF_MONTH) != day) {
                calendar.set(year, month, day);
            }
        }

        ParsedResult result = new ParsedResult(this, match.start() + match.group(1).length(),
                match.group().substring(match.group(1).length()));
        if (yearText != null) {
            result.start.assign(ParsedDateComponent.Components.Year, calendar.get(Calendar.YEAR));
        } else {
            result.start.imply(ParsedDateComponent.Components.Year, calendar.get(Calendar.YEAR));
        }
        // Calendar months run from 0, the component's from 1.
        result.start.assign(ParsedDateComponent.Components.Month, calendar.get(Calendar.MONTH) + 1);
        result.start.assign(ParsedDateComponent.Components.DayOfMonth, day);

        if (match.group(3) != null) {
            int to = Integer.parseInt(match.group(3));
            // The end must lie after the start and within the month, otherwise no end is set
            // although the text still covers the range; "du 20 au 22 mai" ends on 22 May, while
            // "du 30 au 31 avril" gets no end.
            if (to > day && to <= calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                result.end = new ParsedDateComponent(result.start);
                result.end.assign(ParsedDateComponent.Components.DayOfMonth, to);
            }
        }
        return result;
    }
}
