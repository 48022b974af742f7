package com.zaltebex.chrono.parser.en;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * English words for numbers, ordinals, weekdays and months.
 */
public class EnglishConstants {

    /**
     * Index i is the ordinal of i + 1, from "first" to "thirty-first".
     */
    public static final String[] ORDINAL_WORDS = {"first", "second", "third", "fourth", "fifth", "sixth",
            "seventh", "eighth", "ninth", "tenth", "eleventh", "twelfth", "thirteenth", "fourteenth",
            "fifteenth", "sixteenth", "seventeenth", "eighteenth", "nineteenth", "twentieth",
            "twenty-first", "twenty-second", "twenty-third", "twenty-fourth", "twenty-fifth",
            "twenty-sixth", "twenty-seventh", "twenty-eighth", "twenty-ninth", "thirtieth",
            "thirty-first"};

    /**
     * Any ordinal word, without a capturing group so the group numbers of the patterns that embed
     * it stay fixed. Longer words come first so "twenty-first" is not cut to "twenty".
     */
    public static final String ORDINAL_WORDS_PATTERN = "(?:" + joinLongestFirst(ORDINAL_WORDS) + ")";

    /**
     * Index i is the number i, from "zero" to "thirty".
     */
    private static final List<String> NUMBER_WORDS = Arrays.asList("zero", "one", "two", "three", "four",
            "five", "six", "seven", "eight", "nine", "ten", "eleven", "twelve", "thirteen", "fourteen",
            "fifteen", "sixteen", "seventeen", "eighteen", "nineteen", "twenty", "twenty-one",
            "twenty-two", "twenty-three", "twenty-four", "twenty-five", "twenty-six", "twenty-seven",
            "twenty-eight", "twenty-nine", "thirty");

    public static final String NUMBER_WORDS_PATTERN = "(?:" + joinLongestFirst(NUMBER_WORDS.toArray(new String[0])) + ")";

    public static final String WEEKDAY_PATTERN = "(?:sunday|monday|tuesday|wednesday|thursday|friday|saturday)";

    /**
     * Full names and the usual short forms, short forms with an optional dot.
     */
    public static final String MONTH_PATTERN = "(?:january|february|march|april|may|june|july|august|september|"
            + "october|november|december|jan\\.?|feb\\.?|mar\\.?|apr\\.?|jun\\.?|jul\\.?|aug\\.?|sept?\\.?|"
            + "oct\\.?|nov\\.?|dec\\.?)";

    private static String joinLongestFirst(String[] words) {
        String[] sorted = words.clone();
        Arrays.sort(sorted, (a, b) -> b.length() - a.length());
        StringBuilder sb = new StringBuilder();
        for (String word : sorted) {
            if (sb.length() > 0) {
                sb.append('|');
            }
            sb.append(word);
        }
        return sb.toString();
    }

    /**
     * The value of a number word ("three" is 3), or -1 when the text is no such word. Digits also
     * give -1.
     */
    public static int valueForNumber(String text) {
        if (text == null) {
            return -1;
        }
        return NUMBER_WORDS.indexOf(text.trim().toLowerCase());
    }

    /**
     * The 1-based value of an ordinal word ("third" is 3), or -1.
     */
    public static int valueForOrdinal(String text) {
        if (text == null) {
            return -1;
        }
        int index = Arrays.asList(ORDINAL_WORDS).indexOf(text.trim().toLowerCase());
        return index == -1 ? -1 : index + 1;
    }

    /**
     * The Calendar.DAY_OF_WEEK of a weekday name or its short form ("mon", "thurs"), or -1.
     */
    public static int valueForDayOfWeek(String text) {
        if (text == null || text.trim().length() < 2) {
            return -1;
        }
        String day = text.trim().toLowerCase();
        if (day.startsWith("su")) return Calendar.SUNDAY;
        if (day.startsWith("mo")) return Calendar.MONDAY;
        if (day.startsWith("tu")) return Calendar.TUESDAY;
        if (day.startsWith("we")) return Calendar.WEDNESDAY;
        if (day.startsWith("th")) return Calendar.THURSDAY;
        if (day.startsWith("fr")) return Calendar.FRIDAY;
        if (day.startsWith("sa")) return Calendar.SATURDAY;
        return -1;
    }

    /**
     * The zero-based Calendar.MONTH of a month name or short form, or -1.
     */
    public static int valueForMonth(String text) {
        if (text == null || text.trim().length() < 3) {
            return -1;
        }
        switch (text.trim().toLowerCase().substring(0, 3)) {
            case "jan": return Calendar.JANUARY;
            case "feb": return Calendar.FEBRUARY;
            case "mar": return Calendar.MARCH;
            case "apr": return Calendar.APRIL;
            case "may": return Calendar.MAY;
            case "jun": return Calendar.JUNE;
            case "jul": return Calendar.JULY;
            case "aug": return Calendar.AUGUST;
            case "sep": return Calendar.SEPTEMBER;
            case "oct": return Calendar.OCTOBER;
            case "nov": return Calendar.NOVEMBER;
            case "dec": return Calendar.DECEMBER;
            default: return -1;
        }
    }
}
