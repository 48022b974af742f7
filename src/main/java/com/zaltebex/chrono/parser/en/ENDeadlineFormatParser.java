/*
 * Turns offset phrases into a date or time relative to the reference date. extract first resolves
 * an amount: from the words after "in", "within" or "after", or, when only a modifier is present,
 * as 0, -1 or 1. It then shifts a Calendar of the reference date by that amount in the matched
 * unit. Minute and hour offsets imply the date and assign hour and minute; the other units assign
 * the year and assign or imply month and day depending on the unit.
 */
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
 * Offsets from now: "in 3 days", "within two hours", "in half an hour", "next week", "this
 * month", "next year". Day and week offsets state the day; month and year offsets only imply
 * it; minute and hour offsets state the time.
 */
public class ENDeadlineFormatParser extends ParserAbstract {

    /**
     * Group 1 the leading separator, 2 the amount after "in", 3 the modifier, 4 the unit.
     */
    private static final String PATTERN = "(\\W|^)" +
            "(?:(?:in|within|after)\\s+(\\d+|" + EnglishConstants.NUMBER_WORDS_PATTERN + "|an?|a\\s+few|few|several|half\\s+an?|a\\s+couple\\s+of)" +
            "|(next|this|coming|last))\\s+" +
            "(minutes?|mins?|hours?|hrs?|days?|weeks?|months?|years?)" +
            "(?=\\W|$)";

    @Override
    protected Pattern pattern() {
        return Pattern.compile(PATTERN, Pattern.CASE_INSENSITIVE);
    }

    @Override
    protected ParsedResult extract(String text, Date referenceDate, Matcher match, ChronoOption option) {
        String unit = match.group(4).toLowerCase();
        double amount;
        if (match.group(2) != null) {
            String number = match.group(2).toLowerCase().replaceAll("\\s+", " ");
            // Number words are tried first; anything that is neither a number word nor one of the
            // phrases below falls through to Integer.parseInt.
            if (EnglishConstants.valueForNumber(number) != -1) {
                amount = EnglishConstants.valueForNumber(number);
            } else if (number.equals("a") || number.equals("an")) {
                amount = 1;
            } else if (number.startsWith("half")) {
                // "half a" and "half an" give 0.5, so "in half an hour" becomes 30 minutes further
                // on.
                amount = 0.5;
            } else if (number.contains("couple")) {
                amount = 2;
            } else if (number.contains("few") || number.equals("several")) {
                // "a few", "few" and "several" are all read as 3.
                amount = 3;
            } else {
                try {
                    // A digit run too long for an int throws here, and the match is dropped
                    // instead of failing the whole parse.
                    amount = Integer.parseInt(number);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        } else {
            String modifier = match.group(3).toLowerCase();
            // "next hour" and the like are no dates
            if (unit.startsWith("min") || unit.startsWith("h")) {
                return null;
            }
            // "this" keeps the current period, "last" goes one back, and "next" and "coming" go
            // one forward.
            if (modifier.equals("this")) {
                amount = 0;
            } else if (modifier.equals("last")) {
                amount = -1;
            } else {
                amount = 1;
            }
        }

        ParsedResult result = new ParsedResult(this, match.start() + match.group(1).length(),
                match.group().substring(match.group(1).length()));
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(referenceDate);

        if (unit.startsWith("min") || unit.startsWith("h")) {
            // Fractions are rounded to whole minutes: "in half a minute" becomes 1 minute, "in a
            // couple of hours" 120.
            int minutes = (int) Math.round(unit.startsWith("h") ? amount * 60 : amount);
            calendar.add(Calendar.MINUTE, minutes);
            // The date is only implied because just the time was stated, even when the added
            // minutes cross midnight.
            implyDate(result.start, calendar);
            result.start.assign(ParsedDateComponent.Components.Hour, calendar.get(Calendar.HOUR_OF_DAY));
            result.start.assign(ParsedDateComponent.Components.Minute, calendar.get(Calendar.MINUTE));
            return result;
        }

        if (unit.startsWith("day")) {
            // Rounding applies here too: "in half a day" moves one day, and "in half a week" moves
            // four days, since 3.5 rounds to 4.
            calendar.add(Calendar.DAY_OF_MONTH, (int) Math.round(amount));
        } else if (unit.startsWith("week")) {
            calendar.add(Calendar.DAY_OF_MONTH, (int) Math.round(7 * amount));
        } else if (unit.startsWith("month")) {
            // Calendar.add clamps the day to the length of the target month when that month is
            // shorter.
            calendar.add(Calendar.MONTH, (int) Math.round(amount));
        } else {
            calendar.add(Calendar.YEAR, (int) Math.round(amount));
        }
        result.start.assign(ParsedDateComponent.Components.Year, calendar.get(Calendar.YEAR));
        // Year units leave the month implied, and only day and week units assign the day, so "next
        // month" states month and year but not the day.
        if (unit.startsWith("year")) {
            result.start.imply(ParsedDateComponent.Components.Month, calendar.get(Calendar.MONTH) + 1);
        } else {
            result.start.assign(ParsedDateComponent.Components.Month, calendar.get(Calendar.MONTH) + 1);
        }
        if (unit.startsWith("day") || unit.startsWith("week")) {
            result.start.assign(ParsedDateComponent.Components.DayOfMonth, calendar.get(Calendar.DAY_OF_MONTH));
        } else {
            result.start.imply(ParsedDateComponent.Components.DayOfMonth, calendar.get(Calendar.DAY_OF_MONTH));
        }
        return result;
    }
}
