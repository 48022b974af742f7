package com.zaltebex.chrono.parser.jp;

import com.zaltebex.chrono.ChronoOption;
import com.zaltebex.chrono.ParsedDateComponent;
import com.zaltebex.chrono.ParsedResult;
import com.zaltebex.chrono.parser.ParserAbstract;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Japanese clock times: 9時, 午後1時半, 13時30分, 13:30, 九時, and ranges such as 9時から11時まで or
 * 10時〜12時. Hours are only read with 時 or a colon, so a bare number is no time.
 */
public class JPTimeExpressionParser extends ParserAbstract {

    private static final String NUMBER = "([0-9０-９]{1,2}|[〇一二三四五六七八九十]{1,3})";
    private static final String TIME = "(午前|午後|朝|夜)?" + NUMBER + "(?:時(?!間)(?:(半)|" + NUMBER + "分)?|[:：]([0-9０-９]{2}))";

    /**
     * Groups 1-5: the start (half of the day, hour, 半, minute, minute after a colon); groups 6-10
     * the same for the end after から, 〜, ~ or -. 時間 (a length of time) is no time.
     */
    private static final String PATTERN = TIME + "(?:\\s*(?:から|〜|～|~|-|－)\\s*" + TIME + "(?:まで)?)?(?:に)?";

    @Override
    protected Pattern pattern() {
        return Pattern.compile(PATTERN);
    }

    @Override
    protected ParsedResult extract(String text, Date referenceDate, Matcher match, ChronoOption option) {
        int[] start = readTime(match, 1);
        if (start == null) {
            return null;
        }
        ParsedResult result = new ParsedResult(this, match.start(), match.group());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(referenceDate);
        implyDate(result.start, calendar);
        setTime(result.start, start);

        if (match.group(7) != null) {
            int[] end = readTime(match, 6);
            if (end != null) {
                // 1時から3時 in the afternoon of 午後1時
                if (end[2] == -1 && start[2] == 1 && end[0] < 12) {
                    end[0] += 12;
                }
                result.end = new ParsedDateComponent(result.start);
                setTime(result.end, end);
                if (result.end.date().getTime() <= result.start.date().getTime()) {
                    result.end.imply(ParsedDateComponent.Components.DayOfMonth,
                            result.end.get(ParsedDateComponent.Components.DayOfMonth) + 1);
                }
            }
        }
        return result;
    }

    /**
     * {hour, minute, meridiem or -1} from the five groups starting at first, or null.
     */
    private static int[] readTime(Matcher match, int first) {
        String half = match.group(first);
        String hourText = match.group(first + 1);
        if (hourText == null) {
            return null;
        }
        int hour = number(hourText);
        int minute = 0;
        if (match.group(first + 2) != null) {
            minute = 30;
        } else if (match.group(first + 3) != null) {
            minute = number(match.group(first + 3));
        } else if (match.group(first + 4) != null) {
            minute = number(match.group(first + 4));
        }
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
            return null;
        }
        int meridiem = -1;
        if (half != null) {
            meridiem = (half.equals("午前") || half.equals("朝")) ? 0 : 1;
            if (meridiem == 1 && hour < 12) {
                hour += 12;
            } else if (meridiem == 0 && hour == 12) {
                hour = 0;
            }
        }
        return new int[]{hour, minute, meridiem};
    }

    private static int number(String text) {
        int value = JapaneseConstants.valueForNumber(text);
        if (value != -1) {
            return value;
        }
        try {
            // also reads full-width digits
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static void setTime(ParsedDateComponent component, int[] time) {
        component.assign(ParsedDateComponent.Components.Hour, time[0]);
        component.assign(ParsedDateComponent.Components.Minute, time[1]);
        component.assign(ParsedDateComponent.Components.Second, 0);
        if (time[2] >= 0) {
            component.assign(ParsedDateComponent.Components.Meridiem, time[2]);
        } else {
            component.imply(ParsedDateComponent.Components.Meridiem, time[0] >= 12 ? 1 : 0);
        }
    }
}
