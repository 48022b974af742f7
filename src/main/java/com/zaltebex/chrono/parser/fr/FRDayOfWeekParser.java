/*
 * Resolves a French weekday name to a date near the reference date. The word after the day, or a
 * leading "ce", picks a mode for daysUntilWeekday, and the day offset it returns is added to a
 * calendar set to the reference date before that date is written into the start component.
 */
package com.zaltebex.chrono.parser.fr;

import com.zaltebex.chrono.ChronoOption;
import com.zaltebex.chrono.ParsedResult;
import com.zaltebex.chrono.parser.ParserAbstract;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * French weekdays: "lundi", "le vendredi", "ce mardi", "lundi prochain", "vendredi dernier",
 * "lundi de la semaine prochaine". Which Monday a plain "lundi" is follows the ChronoOption.
 */
public class FRDayOfWeekParser extends ParserAbstract {

    /**
     * Group 1 the leading separator, 2 "ce", 3 the day, 4 the word after it.
     */
    private static final String PATTERN = "(\\W|^)" +
            "(?:(?:le|du)\\s+)?(?:(ce)\\s+)?" +
            "(" + FrenchConstants.WEEKDAY_PATTERN + ")" +
            "(?:\\s+(prochain|dernier|passé|de\\s+la\\s+semaine\\s+prochaine|de\\s+la\\s+semaine\\s+dernière))?" +
            "(?=\\W|$)";

    @Override
    protected Pattern pattern() {
        return Pattern.compile(PATTERN, Pattern.CASE_INSENSITIVE);
    }

    @Override
    protected ParsedResult extract(String text, Date referenceDate, Matcher match, ChronoOption option) {
        // The pattern admits only full weekday names, so -1 is a guard here; the lookup reads just
        // the first three letters.
        int weekday = FrenchConstants.valueForDayOfWeek(match.group(3));
        if (weekday == -1) {
            return null;
        }
        // The text keeps a leading "le" or "du" but not the separator character in group 1.
        ParsedResult result = new ParsedResult(this, match.start() + match.group(1).length(),
                match.group().substring(match.group(1).length()));
        String after = match.group(4) != null ? match.group(4).toLowerCase() : null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(referenceDate);
        int days;
        if (after == null) {
            days = daysUntilWeekday(calendar, weekday, match.group(2) != null ? WEEKDAY_THIS : WEEKDAY_PLAIN, option);
        } else if (after.equals("prochain")) {
            days = daysUntilWeekday(calendar, weekday, WEEKDAY_NEXT, option);
        } else if (after.endsWith("prochaine")) {
            days = daysUntilWeekday(calendar, weekday, WEEKDAY_NEXT_WEEK, option);
        } else if (after.endsWith("dernière")) {
            days = daysUntilWeekday(calendar, weekday, WEEKDAY_THIS, option) - 7;
        } else {
            days = daysUntilWeekday(calendar, weekday, WEEKDAY_LAST, option);
        }
        calendar.add(Calendar.DAY_OF_MONTH, days);
        assignDate(result.start, calendar);
        return result;
    }
}
