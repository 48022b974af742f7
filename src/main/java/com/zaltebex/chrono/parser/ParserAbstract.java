package com.zaltebex.chrono.parser;

import com.zaltebex.chrono.ChronoOption;
import com.zaltebex.chrono.ParsedDateComponent;
import com.zaltebex.chrono.ParsedResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of every language parser: pattern() finds candidates, extract() turns one match into a
 * result or rejects it with null.
 */
public abstract class ParserAbstract {

    /** A weekday named alone ("Monday"). */
    protected static final int WEEKDAY_PLAIN = 0;
    /** "this Monday": the Monday of the current week. */
    protected static final int WEEKDAY_THIS = 1;
    /** "next Monday", "coming Monday": the first Monday after today. */
    protected static final int WEEKDAY_NEXT = 2;
    /** "last Monday": the last Monday before today. */
    protected static final int WEEKDAY_LAST = 3;
    /** "Monday next week": the Monday of the following week. */
    protected static final int WEEKDAY_NEXT_WEEK = 4;

    protected abstract Pattern pattern();

    /**
     * @param text          the whole input, so a parser can look past its own match
     * @param referenceDate the moment relative words count from
     * @return the result, or null when the match is not a date after all
     */
    protected abstract ParsedResult extract(String text, Date referenceDate, Matcher match, ChronoOption option);

    /**
     * Runs the pattern over the whole text. After a result the search goes on behind it; after a
     * rejected match it goes on one character after the match start.
     */
    public List<ParsedResult> execute(String text, Date referenceDate, ChronoOption option) {
        List<ParsedResult> results = new ArrayList<>();
        Matcher matcher = pattern().matcher(text);
        int from = 0;
        while (from <= text.length() && matcher.find(from)) {
            int matchStart = matcher.start();
            ParsedResult result = extract(text, referenceDate, matcher, option);
            if (result == null || result.text == null || result.text.trim().length() == 0) {
                from = matchStart + 1;
                continue;
            }
            results.add(result);
            from = Math.max(result.index + result.text.length(), matchStart + 1);
        }
        return results;
    }

    /**
     * Days from the reference day to the named weekday. Weeks begin on option.weekStartDay. A
     * plain weekday follows option.forwardDate and option.todayCounts.
     *
     * @param weekday  a Calendar.DAY_OF_WEEK value
     * @param modifier one of the WEEKDAY_ constants
     */
    protected static int daysUntilWeekday(Calendar reference, int weekday, int modifier, ChronoOption option) {
        int today = reference.get(Calendar.DAY_OF_WEEK);
        int ahead = (weekday - today + 7) % 7;
        int weekStart = option != null ? option.weekStartDay : Calendar.MONDAY;
        if (weekStart < Calendar.SUNDAY || weekStart > Calendar.SATURDAY) {
            weekStart = Calendar.MONDAY;
        }
        int inWeek = ((weekday - weekStart + 7) % 7) - ((today - weekStart + 7) % 7);
        switch (modifier) {
            case WEEKDAY_THIS:
                return inWeek;
            case WEEKDAY_NEXT:
                return ahead == 0 ? 7 : ahead;
            case WEEKDAY_LAST:
                return ahead == 0 ? -7 : ahead - 7;
            case WEEKDAY_NEXT_WEEK:
                return inWeek + 7;
            default:
                if (option == null || option.forwardDate) {
                    return (ahead == 0 && (option == null || !option.todayCounts)) ? 7 : ahead;
                }
                return inWeek;
        }
    }

    /**
     * Assigns year, month and day of the calendar to the component.
     */
    protected static void assignDate(ParsedDateComponent component, Calendar calendar) {
        component.assign(ParsedDateComponent.Components.Year, calendar.get(Calendar.YEAR));
        component.assign(ParsedDateComponent.Components.Month, calendar.get(Calendar.MONTH) + 1);
        component.assign(ParsedDateComponent.Components.DayOfMonth, calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Implies year, month and day of the calendar, for results that only state a time.
     */
    protected static void implyDate(ParsedDateComponent component, Calendar calendar) {
        component.imply(ParsedDateComponent.Components.Year, calendar.get(Calendar.YEAR));
        component.imply(ParsedDateComponent.Components.Month, calendar.get(Calendar.MONTH) + 1);
        component.imply(ParsedDateComponent.Components.DayOfMonth, calendar.get(Calendar.DAY_OF_MONTH));
    }
}
