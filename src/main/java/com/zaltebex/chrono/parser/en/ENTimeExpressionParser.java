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
 * Clock times: "at 1pm", "13:30", "9 o'clock", "at 7 in the evening", "from 9 to 11am". A number
 * alone is only a time with "at", "from" and the like before it, or with minutes, am/pm or
 * "o'clock". A range directly after the time gives the end.
 */
public class ENTimeExpressionParser extends ParserAbstract {

    private static final String MERIDIEM = "(a\\.?m\\.?|p\\.?m\\.?|o'?\\s?clock)";
    private static final String PART_OF_DAY = "(in\\s+the\\s+(?:morning|afternoon|evening)|at\\s+night|tonight)";

    /**
     * Group 1 the leading separator, 2 the word before the time, 3 hour, 4 minute, 5 am/pm or
     * o'clock, 6 a part of the day after it.
     */
    private static final String FIRST_PATTERN = "(^|\\s|\\()" +
            "((?:at|from|starting\\s+at|starts\\s+at|begins\\s+at|between|around|@)\\s*)?" +
            "(\\d{1,2})(?::(\\d{2}))?" +
            "(?:\\s*" + MERIDIEM + ")?" +
            "(?:\\s+" + PART_OF_DAY + ")?" +
            "(?=\\W|$)";

    /**
     * Applied right behind the first time. Group 1 the range word, 2 hour, 3 minute, 4 am/pm, 5
     * a part of the day.
     */
    private static final String SECOND_PATTERN = "^\\s*(-|–|~|to|until|till|and)\\s*" +
            "(\\d{1,2})(?::(\\d{2}))?" +
            "(?:\\s*" + MERIDIEM + ")?" +
            "(?:\\s+" + PART_OF_DAY + ")?" +
            "(?=\\W|$)";

    @Override
    protected Pattern pattern() {
        return Pattern.compile(FIRST_PATTERN, Pattern.CASE_INSENSITIVE);
    }

    @Override
    protected ParsedResult extract(String text, Date referenceDate, Matcher match, ChronoOption option) {
        boolean hasPrefix = match.group(2) != null;
        // a bare number is no time
        if (!hasPrefix && match.group(4) == null && match.group(5) == null && match.group(6) == null) {
            return null;
        }
        int hour = Integer.parseInt(match.group(3));
        int minute = match.group(4) != null ? Integer.parseInt(match.group(4)) : 0;
        int meridiem = meridiemOf(match.group(5), match.group(6));
        hour = toHourOfDay(hour, meridiem);
        if (hour < 0 || minute > 59) {
            return null;
        }

        ParsedResult result = new ParsedResult(this, match.start() + match.group(1).length(),
                match.group().substring(match.group(1).length()));
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(referenceDate);
        implyDate(result.start, calendar);
        setTime(result.start, hour, minute, meridiem);

        Matcher second = Pattern.compile(SECOND_PATTERN, Pattern.CASE_INSENSITIVE)
                .matcher(text.substring(result.index + result.text.length()));
        if (second.find()) {
            int endHour = Integer.parseInt(second.group(2));
            int endMinute = second.group(3) != null ? Integer.parseInt(second.group(3)) : 0;
            int endMeridiem = meridiemOf(second.group(4), second.group(5));
            endHour = toHourOfDay(endHour, endMeridiem);
            if (endHour < 0 || endMinute > 59) {
                return result;
            }
            int startHour = result.start.get(ParsedDateComponent.Components.Hour);
            if (meridiem == -1 && endMeridiem == 1 && startHour < 12 && startHour + 12 <= endHour) {
                // "1-3pm": the start takes the end's afternoon
                startHour += 12;
                setTime(result.start, startHour, minute, 1);
            } else if (endMeridiem == -1 && endHour < 12 && startHour >= 12 && endHour + 12 > startHour) {
                // "2pm to 4": the end stays in the afternoon
                endHour += 12;
            }
            result.end = new ParsedDateComponent(result.start);
            setTime(result.end, endHour, endMinute, endMeridiem);
            if (result.end.date().getTime() <= result.start.date().getTime()) {
                result.end.imply(ParsedDateComponent.Components.DayOfMonth,
                        result.end.get(ParsedDateComponent.Components.DayOfMonth) + 1);
            }
            result.text = result.text + second.group();
        }
        return result;
    }

    /**
     * 0 for am or a morning, 1 for pm or an afternoon, evening or night, -1 when nothing says.
     */
    private static int meridiemOf(String meridiem, String partOfDay) {
        if (meridiem != null) {
            String m = meridiem.toLowerCase();
            if (m.startsWith("a")) return 0;
            if (m.startsWith("p")) return 1;
        }
        if (partOfDay != null) {
            return partOfDay.toLowerCase().contains("morning") ? 0 : 1;
        }
        return -1;
    }

    /**
     * The hour on a 24-hour clock, or -1 when it cannot be one.
     */
    private static int toHourOfDay(int hour, int meridiem) {
        if (meridiem == -1) {
            return hour <= 23 ? hour : -1;
        }
        if (hour < 1 || hour > 12) {
            return hour <= 23 && hour > 12 ? hour : -1;
        }
        if (meridiem == 0) {
            return hour == 12 ? 0 : hour;
        }
        return hour == 12 ? 12 : hour + 12;
    }

    private static void setTime(ParsedDateComponent component, int hour, int minute, int meridiem) {
        component.assign(ParsedDateComponent.Components.Hour, hour);
        component.assign(ParsedDateComponent.Components.Minute, minute);
        component.assign(ParsedDateComponent.Components.Second, 0);
        if (meridiem >= 0) {
            component.assign(ParsedDateComponent.Components.Meridiem, meridiem);
        } else {
            component.imply(ParsedDateComponent.Components.Meridiem, hour >= 12 ? 1 : 0);
        }
    }
}
