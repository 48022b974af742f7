/*
 * Turns a French relative day word into a date by moving a calendar set to the reference date by
 * whole days, then writing that date into the start component. A following part of the day adds an
 * implied hour and, except for "midi", an assigned half of the day; "maintenant" instead copies
 * the reference hour and minute. The date is written only after every shift, so the shift branches
 * must run before the assignDate call.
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
 * Casual French day words: "maintenant", "aujourd'hui", "ce soir", "ce matin", "cet après-midi",
 * "cette nuit", "demain (matin|midi|après-midi|soir)", "après-demain", "hier (soir)",
 * "avant-hier". A part of the day implies an hour and states the half of the day.
 */
public class FRCasualDateParser extends ParserAbstract {

    /**
     * Group 1 the leading separator, 2 the phrase, 3 the day word, 4 the part of the day.
     */
    private static final String PATTERN = "(\\W|^)" +
            "((maintenant|aujourd'hui|aujourd’hui|après-demain|apres-demain|demain|avant-hier|hier|ce|cet|cette)" +
            "(?:\\s+(matin|midi|après-midi|apres-midi|soir|nuit))?)" +
            "(?=\\W|$)";

    @Override
    protected Pattern pattern() {
        return Pattern.compile(PATTERN, Pattern.CASE_INSENSITIVE);
    }

    @Override
    protected ParsedResult extract(String text, Date referenceDate, Matcher match, ChronoOption option) {
        String day = match.group(3).toLowerCase();
        // Folding "apres" to "après" after lowercasing lets the unaccented "apres-midi" reach the
        // same switch case as "après-midi".
        String partOfDay = match.group(4) != null ? match.group(4).toLowerCase().replace("apres", "après") : null;
        // "ce", "cet", "cette" only count with a part of the day
        if (day.startsWith("ce") && partOfDay == null) {
            return null;
        }
        // The index skips the one-character separator in group 1, and group 2 as text leaves it
        // out, so the result starts at the day word itself.
        ParsedResult result = new ParsedResult(this, match.start() + match.group(1).length(), match.group(2));
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(referenceDate);

        if (day.equals("maintenant")) {
            result.start.assign(ParsedDateComponent.Components.Hour, calendar.get(Calendar.HOUR_OF_DAY));
            result.start.assign(ParsedDateComponent.Components.Minute, calendar.get(Calendar.MINUTE));
        } else if (day.endsWith("-demain")) {
            // Calendar.add rolls over month and year ends, so 31 December plus two days gives 2
            // January of the next year.
            calendar.add(Calendar.DAY_OF_MONTH, 2);
        } else if (day.equals("demain")) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        } else if (day.equals("avant-hier")) {
            calendar.add(Calendar.DAY_OF_MONTH, -2);
        } else if (day.equals("hier")) {
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }

        // The hour is implied while the meridiem is assigned; "demain soir" against 10 March
        // yields 11 March with hour 18 and meridiem 1.
        if (partOfDay != null) {
            switch (partOfDay) {
                case "matin":
                    result.start.imply(ParsedDateComponent.Components.Hour, 9);
                    result.start.assign(ParsedDateComponent.Components.Meridiem, 0);
                    break;
                case "midi":
                    result.start.imply(ParsedDateComponent.Components.Hour, 12);
                    break;
                case "après-midi":
                    result.start.imply(ParsedDateComponent.Components.Hour, 15);
                    result.start.assign(ParsedDateComponent.Components.Meridiem, 1);
                    break;
                case "soir":
                    result.start.imply(ParsedDateComponent.Components.Hour, 18);
                    result.start.assign(ParsedDateComponent.Components.Meridiem, 1);
                    break;
                case "nuit":
                    result.start.imply(ParsedDateComponent.Components.Hour, 22);
                    result.start.assign(ParsedDateComponent.Components.Meridiem, 1);
                    break;
            }
        }
        assignDate(result.start, calendar);
        return result;
    }
}
