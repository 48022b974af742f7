/*
 * Reads English weekday phrases and resolves each to a date from the reference date. extract maps
 * the name with EnglishConstants.valueForDayOfWeek and turns the week phrase after the day, or
 * else the modifier before it, into one of the WEEKDAY_ modes. It then adds the offset that
 * daysUntilWeekday gives to a Calendar of the reference date and assigns the resulting date to
 * result.start.
 */
package com.zaltebex.chrono.parser.en;

import com.zaltebex.chrono.ChronoOption;
import com.zaltebex.chrono.ParsedResult;
import com.zaltebex.chrono.parser.ParserAbstract;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Weekdays: "Monday", "on Friday", "from Monday", "this Tuesday", "next Friday", "last Sunday", "Monday next
 * week". Which Monday a plain "Monday" is follows the ChronoOption.
 */
public class ENDayOfWeekParser extends ParserAbstract {

    /**
     * Group 1 the leading separator, 2 the modifier before the day, 3 the day, 4 the week after
     * it.
     */
    private static final String PATTERN = "(\\W|^)" +
            "(?:(?:on|from)\\s+)?(?:(this|next|coming|last|past)\\s+)?" +
            "(" + EnglishConstants.WEEKDAY_PATTERN + ")" +
            "(?:\\s+(next\\s+week|this\\s+week|last\\s+week))?" +
            "(?=\\W|$)";

    @Override
    protected Pattern pattern() {
        return Pattern.compile(PATTERN, Pattern.CASE_INSENSITIVE);
    }

    @Override
    protected ParsedResult extract(String text, Date referenceDate, Matcher match, ChronoOption option) {
        // A -1 weekday drops the match, so no result is returned for it.
        int weekday = EnglishConstants.valueForDayOfWeek(match.group(3));
        if (weekday == -1) {
            return null;
        }
        // The start and text skip only the separator, so "on" or "from" stays in the reported
        // text.
        ParsedResult result = new ParsedResult(this, match.start() + match.group(1).length(),
                match.group().substring(match.group(1).length()));

        int modifier = WEEKDAY_PLAIN;
        String before = match.group(2) != null ? match.group(2).toLowerCase() : null;
        String after = match.group(4) != null ? match.group(4).toLowerCase() : null;
        // The phrase after the day is checked first, so "last Monday next week" counts as next
        // week.
        if (after != null && after.startsWith("next")) {
            modifier = WEEKDAY_NEXT_WEEK;
        } else if (after != null && after.startsWith("this")) {
            modifier = WEEKDAY_THIS;
        } else if (after != null && after.startsWith("last")) {
            modifier = WEEKDAY_LAST;
        } else if ("this".equals(before)) {
            modifier = WEEKDAY_THIS;
        } else if ("next".equals(before) || "coming".equals(before)) {
            modifier = WEEKDAY_NEXT;
        } else if ("last".equals(before) || "past".equals(before)) {
            modifier = WEEKDAY_LAST;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(referenceDate);
        // "last Monday" passes WEEKDAY_LAST on directly, but "Monday last week" takes this week's
        // Monday and subtracts seven days; the after check tells the two apart.
        if (modifier == WEEKDAY_LAST && after != null) {
            // "Monday last week": the Monday of the week before
            calendar.add(Calendar.DAY_OF_MONTH, daysUntilWeekday(calendar, weekday, WEEKDAY_THIS, option) - 7);
        } else {
            calendar.add(Calendar.DAY_OF_MONTH, daysUntilWeekday(calendar, weekday, modifier, option));
        }
        assignDate(result.start, calendar);
        return result;
    }
}
