package com.zaltebex.chrono.parser.en;

import com.zaltebex.chrono.ChronoOption;
import com.zaltebex.chrono.ParsedDateComponent;
import com.zaltebex.chrono.ParsedResult;
import com.zaltebex.chrono.parser.ParserAbstract;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Day before month: "20 May", "the 3rd of June 2026", "on the fifth of March", "20-22 May",
 * "Friday, 20 May". Without a year, a date more than about a month past is taken as next year's.
 */
public class ENMonthNameLittleEndianParser extends ParserAbstract {

    /**
     * Group 1 the leading separator, 2 the day as digits, 3 the day as an ordinal word, 4 the
     * end day of a range, 5 the month, 6 the year.
     */
    private static final String PATTERN = "(\\W|^)" +
            "(?:on\\s+)?(?:" + EnglishConstants.WEEKDAY_PATTERN + ",?\\s+)?(?:the\\s+)?" +
            "(?:(\\d{1,2})(?:st|nd|rd|th)?|(" + EnglishConstants.ORDINAL_WORDS_PATTERN + "))" +
            "(?:\\s*(?:-|–|to|until)\\s*(?:the\\s+)?(\\d{1,2})(?:st|nd|rd|th)?)?" +
            "\\s*(?:of\\s+)?(" + EnglishConstants.MONTH_PATTERN + ")" +
            "(?:,?\\s*(\\d{4}))?" +
            "(?=\\W|$)";

    @Override
    protected Pattern pattern() {
        return Pattern.compile(PATTERN, Pattern.CASE_INSENSITIVE);
    }

    @Override
    protected ParsedResult extract(String text, Date referenceDate, Matcher match, ChronoOption option) {
        int day = match.group(2) != null ? Integer.parseInt(match.group(2)) : EnglishConstants.valueForOrdinal(match.group(3));
        int month = EnglishConstants.valueForMonth(match.group(5));
        ParsedResult result = new ParsedResult(this, match.start() + match.group(1).length(),
                match.group().substring(match.group(1).length()));
        if (!fillDate(result, referenceDate, day, match.group(4), month, match.group(6))) {
            return null;
        }
        return result;
    }

    /**
     * Sets start (and end, when endDay is given) of the result. False when the date does not
     * exist, e.g. 31 April.
     */
    static boolean fillDate(ParsedResult result, Date referenceDate, int day, String endDay, int month, String yearText) {
        if (day < 1 || day > 31 || month < 0) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        long now = referenceDate.getTime();
        calendar.setTime(referenceDate);
        int year = yearText != null ? Integer.parseInt(yearText) : calendar.get(Calendar.YEAR);
        calendar.set(year, month, day);
        if (calendar.get(Calendar.DAY_OF_MONTH) != day) {
            return false;
        }
        // about one month back at most, else it is next year's date
        if (yearText == null && calendar.getTimeInMillis() < now - 2629746000L) {
            calendar.add(Calendar.YEAR, 1);
            if (calendar.get(Calendar.DAY_OF_MONTH) != day) {
                calendar.set(year, month, day);
            }
        }
        if (yearText != null) {
            result.start.assign(ParsedDateComponent.Components.Year, calendar.get(Calendar.YEAR));
        } else {
            result.start.imply(ParsedDateComponent.Components.Year, calendar.get(Calendar.YEAR));
        }
        result.start.assign(ParsedDateComponent.Components.Month, calendar.get(Calendar.MONTH) + 1);
        result.start.assign(ParsedDateComponent.Components.DayOfMonth, calendar.get(Calendar.DAY_OF_MONTH));

        if (endDay != null) {
            int to = Integer.parseInt(endDay);
            if (to <= day || to > calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                return true;
            }
            result.end = new ParsedDateComponent(result.start);
            result.end.assign(ParsedDateComponent.Components.DayOfMonth, to);
        }
        return true;
    }
}
