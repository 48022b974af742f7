/*
 * Holds French number, ordinal, weekday and month words as regex fragments for other parsers'
 * patterns, plus lookups that map a matched word to a number or a Calendar constant. Each lookup
 * trims and lowercases its input and gives -1 for null or an unknown word. The fragments use only
 * non-capturing groups, so embedding them leaves the host pattern's group numbers unchanged.
 */
package com.zaltebex.chrono.parser.fr;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * French words for numbers, ordinals, weekdays and months.
 */
public class FrenchConstants {

    /**
     * Index i is the ordinal of i + 1. "premier" stands for the first; "première" and "second(e)"
     * are read by valueForOrdinal as well.
     */
    public static final String[] ORDINAL_WORDS = {"premier", "deuxième", "troisième", "quatrième",
            "cinquième", "sixième", "septième", "huitième", "neuvième", "dixième", "onzième",
            "douzième", "treizième", "quatorzième", "quinzième", "seizième", "dix-septième",
            "dix-huitième", "dix-neuvième", "vingtième", "vingt-et-unième", "vingt-deuxième",
            "vingt-troisième", "vingt-quatrième", "vingt-cinquième", "vingt-sixième",
            "vingt-septième", "vingt-huitième", "vingt-neuvième", "trentième", "trente-et-unième"};

    /**
     * Any ordinal word, without a capturing group.
     */
    public static final String ORDINAL_WORDS_PATTERN = "(?:premi(?:er|ère)|second(?:e)?|"
            + joinLongestFirst(ORDINAL_WORDS) + ")";

    /**
     * Index i is the number i, from "zéro" to "trente".
     */
    private static final List<String> NUMBER_WORDS = Arrays.asList("zéro", "un", "deux", "trois", "quatre",
            "cinq", "six", "sept", "huit", "neuf", "dix", "onze", "douze", "treize", "quatorze", "quinze",
            "seize", "dix-sept", "dix-huit", "dix-neuf", "vingt", "vingt-et-un", "vingt-deux",
            "vingt-trois", "vingt-quatre", "vingt-cinq", "vingt-six", "vingt-sept", "vingt-huit",
            "vingt-neuf", "trente");

    /**
     * The pattern starts from "un": subList(1, ...) leaves out "zéro", which valueForNumber still
     * maps to 0, and "une", which it maps to 1, is absent as well.
     */
    public static final String NUMBER_WORDS_PATTERN = "(?:" + joinLongestFirst(NUMBER_WORDS.subList(1, NUMBER_WORDS.size()).toArray(new String[0])) + ")";

    public static final String WEEKDAY_PATTERN = "(?:lundi|mardi|mercredi|jeudi|vendredi|samedi|dimanche)";

    /**
     * Accented and unaccented spellings and abbreviations with an optional dot; full names come
     * before their abbreviations, so "septembre" is tried before "sept".
     */
    public static final String MONTH_PATTERN = "(?:janvier|février|fevrier|mars|avril|mai|juin|juillet|août|aout|"
            + "septembre|octobre|novembre|décembre|decembre|janv\\.?|févr\\.?|fevr\\.?|avr\\.?|juil\\.?|sept\\.?|"
            + "oct\\.?|nov\\.?|déc\\.?|dec\\.?)";

    private static String joinLongestFirst(String[] words) {
        // Sorting a copy leaves the caller's array in value order, which the index lookups depend
        // on. Sorting by descending length makes the regex try "dix-sept" before "dix", since
        // alternation takes the first alternative that matches.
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
     * The value of a number word ("trois" is 3; "une" is 1), or -1. Digits also give -1.
     */
    public static int valueForNumber(String text) {
        if (text == null) {
            return -1;
        }
        String word = text.trim().toLowerCase();
        // "une" is not in NUMBER_WORDS, whose index is the value, so it is mapped here.
        if (word.equals("une")) {
            return 1;
        }
        return NUMBER_WORDS.indexOf(word);
    }

    /**
     * The 1-based value of an ordinal word ("troisième" is 3, "première" 1), or -1.
     */
    public static int valueForOrdinal(String text) {
        if (text == null) {
            return -1;
        }
        String word = text.trim().toLowerCase();
        // This prefix test covers "premier" and "première", and the next one covers "second" and
        // "seconde"; only after both is the list searched, giving index + 1.
        if (word.startsWith("premi")) {
            return 1;
        }
        if (word.startsWith("second")) {
            return 2;
        }
        int index = Arrays.asList(ORDINAL_WORDS).indexOf(word);
        return index == -1 ? -1 : index + 1;
    }

    /**
     * The Calendar.DAY_OF_WEEK of a weekday name, also in the plural ("lundis"), or -1.
     */
    public static int valueForDayOfWeek(String text) {
        // The length check keeps substring(0, 3) from throwing on a shorter word. The first three
        // letters differ for all seven days, and a plural such as "lundis" still matches.
        if (text == null || text.trim().length() < 3) {
            return -1;
        }
        switch (text.trim().toLowerCase().substring(0, 3)) {
            case "dim": return Calendar.SUNDAY;
            case "lun": return Calendar.MONDAY;
            case "mar": return Calendar.TUESDAY;
            case "mer": return Calendar.WEDNESDAY;
            case "jeu": return Calendar.THURSDAY;
            case "ven": return Calendar.FRIDAY;
            case "sam": return Calendar.SATURDAY;
            default: return -1;
        }
    }

    /**
     * The zero-based Calendar.MONTH of a month name or short form, or -1.
     */
    public static int valueForMonth(String text) {
        if (text == null) {
            return -1;
        }
        String month = text.trim().toLowerCase();
        if (month.startsWith("janv")) return Calendar.JANUARY;
        if (month.startsWith("fév") || month.startsWith("fev")) return Calendar.FEBRUARY;
        // Prefix tests accept a trailing dot, as in "févr." or "juil."; "mai" and "juin" must
        // match whole, and "janv" is required, so "jan" gives -1.
        if (month.startsWith("mars")) return Calendar.MARCH;
        if (month.startsWith("avr")) return Calendar.APRIL;
        if (month.equals("mai")) return Calendar.MAY;
        if (month.equals("juin")) return Calendar.JUNE;
        if (month.startsWith("juil")) return Calendar.JULY;
        if (month.startsWith("ao")) return Calendar.AUGUST;
        if (month.startsWith("sep")) return Calendar.SEPTEMBER;
        if (month.startsWith("oct")) return Calendar.OCTOBER;
        if (month.startsWith("nov")) return Calendar.NOVEMBER;
        if (month.startsWith("déc") || month.startsWith("dec")) return Calendar.DECEMBER;
        return -1;
    }
}
