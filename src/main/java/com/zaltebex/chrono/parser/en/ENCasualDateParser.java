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
 * Casual day words: "now", "today", "tonight", "tomorrow", "yesterday", "the day after tomorrow",
 * "last night", optionally with a part of the day ("tomorrow evening", "this morning"). A part of
 * the day implies an hour and states the half of the day.
 */
public class ENCasualDateParser extends ParserAbstract {

    /**
     * Group 1 the leading separator, 2 the phrase, 3 the day word, 4 the part of the day.
     */
    private static final String PATTERN = "(\\W|^)" +
            "((now|today|tonight|tomorrow|tmrw|yesterday|(?:the\\s+)?day\\s+after\\s+tomorrow|(?:the\\s+)?day\\s+before\\s+yesterday|last\\s+night|this)" +
            "(?:\\s+(morning|afternoon|evening|night))?)" +
            "(?=\\W|$)";

    @Override
    protected Pattern pattern() {
        return Pattern.compile(PATTERN, Pattern.CASE_INSENSITIVE);
    }

    @Override
    protected ParsedResult extract(String text, Date referenceDate, Matcher match, ChronoOption option) {
        String day = match.group(3).toLowerCase().replaceAll("\\s+", " ");
        String partOfDay = match.group(4) != null ? match.group(4).toLowerCase() : null;
        // "this" only counts with a part of the day: "this evening", not "this week"
        if (day.equals("this") && partOfDay == null) {
            return null;
        }
        ParsedResult result = new ParsedResult(this, match.start() + match.group(1).length(), match.group(2));

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(referenceDate);

        if (day.equals("now")) {
            result.start.assign(ParsedDateComponent.Components.Hour, calendar.get(Calendar.HOUR_OF_DAY));
            result.start.assign(ParsedDateComponent.Components.Minute, calendar.get(Calendar.MINUTE));
        } else if (day.equals("tonight")) {
            partOfDay = partOfDay == null ? "night" : partOfDay;
        } else if (day.startsWith("tomorrow") || day.equals("tmrw")) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        } else if (day.equals("yesterday")) {
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        } else if (day.contains("after tomorrow")) {
            calendar.add(Calendar.DAY_OF_MONTH, 2);
        } else if (day.contains("before yesterday")) {
            calendar.add(Calendar.DAY_OF_MONTH, -2);
        } else if (day.equals("last night")) {
            // the night that began yesterday evening; before 6am it is still going on
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            partOfDay = "night";
        }

        if (partOfDay != null) {
            switch (partOfDay) {
                case "morning":
                    result.start.imply(ParsedDateComponent.Components.Hour, 9);
                    result.start.assign(ParsedDateComponent.Components.Meridiem, 0);
                    break;
                case "afternoon":
                    result.start.imply(ParsedDateComponent.Components.Hour, 15);
                    result.start.assign(ParsedDateComponent.Components.Meridiem, 1);
                    break;
                case "evening":
                    result.start.imply(ParsedDateComponent.Components.Hour, 18);
                    result.start.assign(ParsedDateComponent.Components.Meridiem, 1);
                    break;
                case "night":
                    result.start.imply(ParsedDateComponent.Components.Hour, 20);
                    result.start.assign(ParsedDateComponent.Components.Meridiem, 1);
                    break;
            }
        }

        assignDate(result.start, calendar);
        return result;
    }
}
