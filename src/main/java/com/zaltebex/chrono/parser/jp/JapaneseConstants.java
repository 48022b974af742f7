package com.zaltebex.chrono.parser.jp;

import java.util.Calendar;

/**
 * Japanese kanji numerals and weekday characters.
 */
public class JapaneseConstants {

    private static final String DIGITS = "〇一二三四五六七八九";

    /**
     * The value of a kanji numeral from 一 to 九十九 ("十二" is 12, "二十一" 21), or -1 when the text
     * is anything else, including Arabic or full-width digits.
     */
    public static int valueForNumber(String text) {
        if (text == null || text.length() == 0) {
            return -1;
        }
        int tenIndex = text.indexOf('十');
        if (tenIndex == -1) {
            return text.length() == 1 ? digit(text.charAt(0)) : -1;
        }
        if (tenIndex > 1 || text.length() > tenIndex + 2) {
            return -1;
        }
        int tens = 1;
        if (tenIndex == 1) {
            tens = digit(text.charAt(0));
            if (tens < 1) {
                return -1;
            }
        }
        int ones = 0;
        if (text.length() == tenIndex + 2) {
            ones = digit(text.charAt(tenIndex + 1));
            if (ones < 1) {
                return -1;
            }
        }
        return tens * 10 + ones;
    }

    private static int digit(char c) {
        return DIGITS.indexOf(c);
    }

    /**
     * The Calendar.DAY_OF_WEEK of a weekday character (日 Sunday ... 土 Saturday); only the first
     * character is read, so 月曜日 works as well. -1 for anything else.
     */
    public static int valueForDayOfWeek(String text) {
        if (text == null || text.length() == 0) {
            return -1;
        }
        switch (text.charAt(0)) {
            case '日':
                return Calendar.SUNDAY;
            case '月':
                return Calendar.MONDAY;
            case '火':
                return Calendar.TUESDAY;
            case '水':
                return Calendar.WEDNESDAY;
            case '木':
                return Calendar.THURSDAY;
            case '金':
                return Calendar.FRIDAY;
            case '土':
                return Calendar.SATURDAY;
            default:
                return -1;
        }
    }
}
