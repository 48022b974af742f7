package com.zaltebex.chrono.parser.de;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * German words for numbers, ordinals, weekdays and months.
 */
public class GermanConstants {

    private static final String[] ORDINAL_STEMS = {"erst", "zweit", "dritt", "viert", "fünft", "sechst",
            "siebt", "acht", "neunt", "zehnt", "elft", "zwölft", "dreizehnt", "vierzehnt", "fünfzehnt",
            "sechzehnt", "siebzehnt", "achtzehnt", "neunzehnt", "zwanzigst", "einundzwanzigst",
            "zweiundzwanzigst", "dreiundzwanzigst", "vierundzwanzigst", "fünfundzwanzigst",
            "sechsundzwanzigst", "siebenundzwanzigst", "achtundzwanzigst", "neunundzwanzigst",
            "dreißigst", "einunddreißigst"};

    /**
     * Ordinals ending in -e ("erste", "zweite"); index i is the ordinal of i + 1.
     */
    public static final String[] ORDINAL_WORDS_1 = withEnding("e");
    /**
     * Ordinals ending in -er ("erster", "zweiter"); index i is the ordinal of i + 1.
     */
    public static final String[] ORDINAL_WORDS_2 = withEnding("er");
    /**
     * Ordinals ending in -en ("ersten", "zweiten"), the form of "am ersten des Monats"; index i is
     * the ordinal of i + 1.
     */
    public static final String[] ORDINAL_WORDS_3 = withEnding("en");

    /**
     * Any word of the three ordinal lists. It has no capturing group, so the group numbers of the
     * patterns that embed it stay fixed.
     */
    public static final String ORDINAL_WORDS_PATTERN = buildOrdinalPattern();

    private static final Map<String, Integer> NUMBERS = new HashMap<>();
    private static final Map<String, Double> HALF_NUMBERS = new HashMap<>();

    static {
        String[][] numbers = {
                {"null", "0"}, {"ein", "1"}, {"eins", "1"}, {"zwei", "2"}, {"drei", "3"}, {"vier", "4"},
                {"fünf", "5"}, {"fuenf", "5"}, {"sechs", "6"}, {"sieben", "7"}, {"acht", "8"},
                {"neun", "9"}, {"zehn", "10"}, {"elf", "11"}, {"zwölf", "12"}, {"zwoelf", "12"},
                {"dreizehn", "13"}, {"vierzehn", "14"}, {"fünfzehn", "15"}, {"fuenfzehn", "15"},
                {"sechzehn", "16"}, {"sechszehn", "16"}, {"siebzehn", "17"}, {"siebenzehn", "17"},
                {"achtzehn", "18"}, {"neunzehn", "19"}, {"zwanzig", "20"}, {"einundzwanzig", "21"},
                {"zweiundzwanzig", "22"}, {"dreiundzwanzig", "23"}, {"vierundzwanzig", "24"},
                {"fünfundzwanzig", "25"}, {"sechsundzwanzig", "26"}, {"siebenundzwanzig", "27"},
                {"achtundzwanzig", "28"}, {"neunundzwanzig", "29"}, {"dreißig", "30"},
                {"einunddreißig", "31"}};
        for (String[] number : numbers) {
            NUMBERS.put(number[0], Integer.valueOf(number[1]));
        }
        String[] halves = {"eineinhalb", "zweieinhalb", "dreieinhalb", "viereinhalb", "fünfeinhalb",
                "sechseinhalb", "siebeneinhalb", "achteinhalb", "neuneinhalb", "zehneinhalb",
                "elfeinhalb", "zwölfeinhalb"};
        for (int i = 0; i < halves.length; i++) {
            HALF_NUMBERS.put(halves[i], i + 1.5);
        }
        HALF_NUMBERS.put("anderthalb", 1.5);
    }

    private static String[] withEnding(String ending) {
        String[] words = new String[ORDINAL_STEMS.length];
        for (int i = 0; i < ORDINAL_STEMS.length; i++) {
            words[i] = ORDINAL_STEMS[i] + ending;
        }
        return words;
    }

    private static String buildOrdinalPattern() {
        StringBuilder sb = new StringBuilder("(?:");
        for (int i = 0; i < ORDINAL_STEMS.length; i++) {
            if (i > 0) {
                sb.append('|');
            }
            sb.append(ORDINAL_STEMS[i]).append("e[nr]?");
        }
        return sb.append(')').toString();
    }

    /**
     * The value of a German number word ("drei" is 3), or -1 when the text is no such word. Digits
     * also give -1.
     */
    public static double valueForNumber(String text) {
        if (text == null) {
            return -1;
        }
        Integer value = NUMBERS.get(text.trim().toLowerCase());
        return value != null ? value : -1;
    }

    /**
     * The value of a "-einhalb" word ("zweieinhalb" is 2.5, "anderthalb" 1.5), or -1.
     */
    public static double valueForHalfNumber(String text) {
        if (text == null) {
            return -1;
        }
        Double value = HALF_NUMBERS.get(text.trim().toLowerCase());
        return value != null ? value : -1;
    }

    /**
     * The Calendar.DAY_OF_WEEK of a weekday name, also in the forms "montags" or "Mo", or -1.
     */
    public static int valueForDayOfWeek(String text) {
        if (text == null || text.trim().length() < 2) {
            return -1;
        }
        switch (text.trim().toLowerCase().substring(0, 2)) {
            case "so":
                return Calendar.SUNDAY;
            case "mo":
                return Calendar.MONDAY;
            case "di":
                return Calendar.TUESDAY;
            case "mi":
                return Calendar.WEDNESDAY;
            case "do":
                return Calendar.THURSDAY;
            case "fr":
                return Calendar.FRIDAY;
            case "sa":
                return Calendar.SATURDAY;
            default:
                return -1;
        }
    }

    /**
     * The zero-based Calendar.MONTH of a month name or its short form ("Jänner", "Feb.", "Mrz",
     * "Sept."), or -1.
     */
    public static int valueForMonth(String text) {
        if (text == null) {
            return -1;
        }
        String month = text.trim().toLowerCase();
        if (month.startsWith("jä") || month.startsWith("jan")) return Calendar.JANUARY;
        if (month.startsWith("feb")) return Calendar.FEBRUARY;
        if (month.startsWith("mär") || month.startsWith("mae") || month.startsWith("mrz")) return Calendar.MARCH;
        if (month.startsWith("apr")) return Calendar.APRIL;
        if (month.startsWith("mai")) return Calendar.MAY;
        if (month.startsWith("jun")) return Calendar.JUNE;
        if (month.startsWith("jul")) return Calendar.JULY;
        if (month.startsWith("aug")) return Calendar.AUGUST;
        if (month.startsWith("sep")) return Calendar.SEPTEMBER;
        if (month.startsWith("okt")) return Calendar.OCTOBER;
        if (month.startsWith("nov")) return Calendar.NOVEMBER;
        if (month.startsWith("dez")) return Calendar.DECEMBER;
        return -1;
    }
}
