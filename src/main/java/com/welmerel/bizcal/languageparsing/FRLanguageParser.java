/*
 * Supplies the French word lists and regular expressions that LanguageParser works with, and reads
 * French durations, recurrences and reminders in mInput into Intent extras. parseDurationTerm adds
 * an amount and unit to the begin time and stores endTime, and beginTime as well when none was
 * set. parseRepetitionTerm tries six recurrence patterns in a fixed order and hands the first
 * match to a builder that writes an RRULE through EventRecurrence, plus the matched text under
 * repetition_complete and repetition_first. parseReminderExpression turns a reminder phrase into
 * minutes and records the phrase's span in mMarkerList. Amounts in all three paths are read by
 * amountOf, and intervals by intervalOf.
 */
package com.welmerel.bizcal.languageparsing;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;

import com.android.calendarcommon2.EventRecurrence;
import com.zaltebex.chrono.parser.fr.FrenchConstants;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * French LanguageParser: supplies the French keyword lists and patterns, and turns durations,
 * recurrences and reminders in mInput into Intent extras.
 */
public class FRLanguageParser extends LanguageParser {
    /**
     * These identifier words are also spelled out inline in getComponentsExpression, so a word
     * added here must be added there too, or it is never found as a component keyword.
     */
    private static final String[] FR_LOCATION_IDENTIFIER = {"lieu", "adresse"};
    private static final String[] FR_DESCRIPTION_IDENTIFIER = {"description"};
    private static final String[] FR_TITLE_IDENTIFIER = {"titre"};
    private static final String[] FR_REMINDER_IDENTIFIER = {"rappel", "rappelle-moi"};
    private static final String[] FR_SUBTASKS_IDENTIFIER = {"tâche", "tâches"};
    /**
     * The entry at index i spells the number i + 1, so the order must not change. Entries are
     * regular expressions; "un" only counts before a unit, since it is mostly an article.
     */
    private static final String[] FR_NUMBERS_AS_TEXT = {"un(?=\\s(?:heure|jour|semaine|minute|mois|an)s?\\b)",
            "deux", "trois", "quatre", "cinq", "six", "sept", "huit", "neuf", "dix", "onze", "douze",
            "treize", "quatorze", "quinze", "seize", "dix-sept", "dix-huit", "dix-neuf", "vingt",
            "vingt(?:-|\\s)et(?:-|\\s)un", "vingt-deux", "vingt-trois", "vingt-quatre", "vingt-cinq",
            "vingt-six", "vingt-sept", "vingt-huit", "vingt-neuf", "trente"};
    /**
     * Entries are regular expressions, matched against the lower-cased candidate.
     */
    private static final String[] FR_KEYWORDS = {"janvier", "février", "mars", "avril", "mai", "juin",
            "juillet", "août", "septembre", "octobre", "novembre", "décembre", "lundi", "mardi",
            "mercredi", "jeudi", "vendredi", "samedi", "dimanche", "matin", "après-midi", "soir",
            "midi", "demain", "aujourd'hui", "hier", "maintenant", "prochaine?", "heures?", "\\d{1,2}h",
            "minutes", "semaine", "mois", "toute\\sla\\sjournée", "titre", "lieu"};
    private static final Pattern FR_FILTER_OUT_SINGLE_WORDS_PATTERN = Pattern.compile("le|la|les|l'|un|une|de|du|des|d'|à|au|aux|et|en|dans|pour|avec|(?:à\\spartir\\s)?de|commen(?:ce|çant)|début|fin|finit", Pattern.CASE_INSENSITIVE);
    /**
     * Anchored at the start, so only a command that opens the input counts: "Créer un rendez-vous
     * demain" matches with group 1 "Créer un rendez-vous", while "demain créer un rdv" does not
     * match at all.
     */
    private static final Pattern FR_LEADING_COMMAND_PATTERN = Pattern.compile("^((?:créer?|crée|ajouter?|ajoute)\\s(?:un\\s|une\\s)?(?:événement|évènement|rendez-vous|rdv))", Pattern.CASE_INSENSITIVE);
    /**
     * Matches "toute la journée", "la journée entière" and "le jour entier"; the word boundaries
     * keep these phrases from matching inside longer words.
     */
    private static final Pattern FR_ALL_DAY_PATTERN = Pattern.compile("\\b(toute\\sla\\sjournée|(?:la\\s)?journée\\sentière|(?:le\\s)?jour\\sentier)\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Shared by the duration and reminder patterns as the amount group. The "demi" forms let "une
     * demi-heure" come through as the amount "une demi-", which amountOf reads as 0.5.
     */
    private static final String FR_AMOUNT = "(?:une\\s+demi-?|demi-?|une?|quelques|[0-9]+|" + FrenchConstants.NUMBER_WORDS_PATTERN + ")";
    /**
     * Groups: 1 whole phrase, 2 the word before it ("pendant", "durée"), 3 amount, 4 unit, 5 an
     * extra count, 6 its unit.
     */
    protected static final Pattern FR_DURATION_PATTERN = Pattern.compile("(?<![\\w-])((pendant\\s|durant\\s|pour\\s|durée\\s(?:de\\s)?|dure\\s)(" + FR_AMOUNT + ")\\s*(minutes?|min|heures?|h|jours?|semaines?)(?:\\s*(?:et\\s)?([0-9]+)\\s*(minutes?|min)?)?)(?![\\w-])", Pattern.CASE_INSENSITIVE);
    /**
     * Used with matches(), so the surrounding .* lets the on-time phrase appear anywhere in the
     * reminder expression; group 1 holds only the phrase itself, for marking.
     */
    protected static final Pattern FR_REMINDER_ON_TIME_PATTERN = Pattern.compile(".*(?<![\\w-])(à\\sl'heure|au\\sdébut(?:\\sdu\\srendez-vous)?|au\\smoment\\sdu\\srendez-vous)(?![\\w-]).*", Pattern.CASE_INSENSITIVE);
    /**
     * Used with matches(). Group 1 the amount, group 2 the unit.
     */
    protected static final Pattern FR_REMINDER_PATTERN = Pattern.compile(".*(?<![\\w-])(" + FR_AMOUNT + ")\\s*(minutes?|min|heures?|h|jours?|semaines?)(?![\\w-]).*", Pattern.CASE_INSENSITIVE);
    /**
     * Matches input that ends with a start word such as "à partir de".
     */
    protected static final Pattern FR_REPETITION_START_PATTERN = Pattern.compile(".*(à\\spartir\\sd[eu]|à\\spartir\\sdu|commençant|début|dès)$", Pattern.CASE_INSENSITIVE);

    /**
     * This optional prefix is group 3 in every recurrence pattern below: group 1 is the leading
     * non-word character or start, and group 2 is the whole term. That is why the groups a pattern
     * defines itself start at 4.
     */
    private static final String FR_REPETITION_PREFIX = "((?:répétition|répété|répétée|récurrent|récurrente)\\s)?";
    /**
     * A capturing group, so each use in a pattern adds a group number; the group numbers in the
     * recurrence patterns' comments count these.
     */
    private static final String FR_WEEKDAYS = "(lundi|mardi|mercredi|jeudi|vendredi|samedi|dimanche)";
    /**
     * One or two digits, or a number word up to six; intervalOf turns the captured text into the
     * RRULE interval.
     */
    private static final String FR_INTERVAL = "([0-9]{1,2}|deux|trois|quatre|cinq|six)";

    /**
     * Group 2 the whole term, 4 the day of "chaque lundi", 5 and 6 interval and day of "toutes
     * les 2 semaines le lundi", 7 and 8 day and interval of "un lundi sur deux", 9 the interval of
     * "toutes les semaines" (no day).
     */
    protected static final Pattern FR_RECURRENCE_WEEKLY_PATTERN = Pattern.compile("(\\W|^)(" + FR_REPETITION_PREFIX
            + "(?:(?:chaque|tous\\sles)\\s" + FR_WEEKDAYS + "s?"
            + "|(?:toutes\\sles|chaque)\\s(?:" + FR_INTERVAL + "\\s)?semaines?\\s(?:le\\s)?" + FR_WEEKDAYS + "s?"
            + "|(?:un\\s)?" + FR_WEEKDAYS + "s?\\ssur\\s" + FR_INTERVAL
            + "|(?:toutes\\sles|chaque)\\s(?:" + FR_INTERVAL + "\\s)?semaines?"
            + "|hebdomadaire(?:ment)?))(?=\\W|$)", Pattern.CASE_INSENSITIVE);

    /**
     * Group 2 the whole term, 4 the day of "le 15 de chaque mois", 5 and 6 interval and day of
     * "tous les 2 mois le 15", 7 the day of "mensuel le 15".
     */
    protected static final Pattern FR_RECURRENCE_MONTHLY_BY_DAY_PATTERN = Pattern.compile("(\\W|^)(" + FR_REPETITION_PREFIX
            + "(?:(?:le|chaque|tous\\sles)\\s([0-9]{1,2})(?:er)?\\s(?:de\\schaque|de\\stous\\sles|du)\\smois"
            + "|(?:tous\\sles|chaque)\\s(?:" + FR_INTERVAL + "\\s)?mois(?:\\sle\\s([0-9]{1,2})(?:er)?(?!\\s*(?:h|heures?|:)))?"
            + "|mensuel(?:le|lement)?(?:\\sle\\s([0-9]{1,2})(?:er)?)?))(?=\\W|$)", Pattern.CASE_INSENSITIVE);

    /**
     * Group 2 the whole term, 4 the ordinal and 5 its digit, 6 the day, for "le premier lundi du
     * mois"; 7, 8 and 9 the same for "tous les mois le dernier vendredi".
     */
    protected static final Pattern FR_RECURRENCE_MONTHLY_BY_WEEK_PATTERN = Pattern.compile("(\\W|^)(" + FR_REPETITION_PREFIX
            + "(?:(?:chaque|tous\\sles|le|les)\\s(" + FrenchConstants.ORDINAL_WORDS_PATTERN + "|derni(?:er|ère)|([1-5])(?:er|re|e|ème|eme)?)s?\\s" + FR_WEEKDAYS + "s?\\s(?:du|de\\schaque|de\\stous\\sles)\\smois"
            + "|(?:tous\\sles\\smois|chaque\\smois|mensuel(?:le|lement)?)\\sle\\s(" + FrenchConstants.ORDINAL_WORDS_PATTERN + "|derni(?:er|ère)|([1-5])(?:er|re|e|ème|eme)?)\\s" + FR_WEEKDAYS
            + "))(?=\\W|$)", Pattern.CASE_INSENSITIVE);

    /**
     * Matches "le dernier jour du mois", "chaque dernier jour du mois" and "derniers jours de
     * chaque mois". It defines no groups of its own beyond the whole term in group 2.
     */
    protected static final Pattern FR_RECURRENCE_MONTHLY_LAST_DAY_PATTERN = Pattern.compile("(\\W|^)(" + FR_REPETITION_PREFIX
            + "(?:(?:le|chaque|tous\\sles)\\s)?derniers?\\sjours?\\s(?:du|de\\schaque)\\smois)(?=\\W|$)", Pattern.CASE_INSENSITIVE);

    /**
     * Group 2 the whole term, 4 the interval of "tous les 2 jours".
     */
    protected static final Pattern FR_RECURRENCE_DAILY_PATTERN = Pattern.compile("(\\W|^)(" + FR_REPETITION_PREFIX
            + "(?:(?:tous\\sles|chaque)\\s(?:" + FR_INTERVAL + "\\s)?jours|chaque\\sjour|quotidien(?:ne|nement)?|journali(?:er|ère)))(?=\\W|$)", Pattern.CASE_INSENSITIVE);

    /**
     * Group 2 the whole term, 4 the interval of "tous les 2 ans".
     */
    protected static final Pattern FR_RECURRENCE_YEARLY_PATTERN = Pattern.compile("(\\W|^)(" + FR_REPETITION_PREFIX
            + "(?:(?:tous\\sles|chaque)\\s(?:" + FR_INTERVAL + "\\s)?ans|chaque\\s(?:année|an)|annuel(?:le|lement)?))(?=\\W|$)", Pattern.CASE_INSENSITIVE);

    public FRLanguageParser() {
        super();
    }

    public FRLanguageParser(ArrayList<String> input, boolean titleExisting, boolean eventIsToday, boolean subtasksAllowed, int weekStartDay, int dayOfMonthBefore, int weekDayBefore, long timeInMillisBefore, boolean testRunning, Context context) {
        super(input, titleExisting, eventIsToday, subtasksAllowed, weekStartDay, dayOfMonthBefore, weekDayBefore, timeInMillisBefore, testRunning, context);
    }

    /**
     * The value of an amount: digits, a number word, "un(e)" as 1, "demi" as 0.5, "quelques" as
     * 3; 0 when unreadable.
     */
    private static double amountOf(String text) {
        // "demi" is checked first, so "une demi-" gives 0.5 rather than the value of "une". Number
        // words are tried before digits, and anything neither can read gives 0.
        String amount = text.trim().toLowerCase();
        if (amount.contains("demi")) {
            return 0.5;
        }
        if (amount.equals("quelques")) {
            return 3;
        }
        if (FrenchConstants.valueForNumber(amount) != -1) {
            return FrenchConstants.valueForNumber(amount);
        }
        try {
            return Integer.parseInt(amount);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Reads an RRULE interval. A null group, meaning the text named no interval, gives 1.
     */
    private static int intervalOf(String text) {
        if (text == null) {
            return 1;
        }
        // Rounded to a whole number, so "demi" gives Math.round(0.5) = 1. Any result below 1, such
        // as 0 for unreadable text, is raised to 1, since an interval of 0 would not repeat.
        int interval = (int) Math.round(amountOf(text));
        return interval < 1 ? 1 : interval;
    }

    /**
     * Finds the first duration phrase in mInput, adds its amount to the begin time, and returns
     * the trimmed phrase, for example "pendant 2 heures". It returns null when there is none.
     * duration_time or duration_days records whether the unit was a time of day or whole days.
     */
    @Override
    protected String parseDurationTerm(Intent intent) {
        // Without a begin time the duration is measured from mTimeInMillisBefore.
        long startTime = intent.getLongExtra("beginTime", -1);
        if (startTime == -1) {
            startTime = mTimeInMillisBefore;
        }
        Matcher matcher = FR_DURATION_PATTERN.matcher(mInput);
        if (!matcher.find()) {
            return null;
        }
        String durationTerm = matcher.group(1).trim();
        double amount = amountOf(matcher.group(3));
        String unit = matcher.group(4).toLowerCase();
        Calendar endTime = Calendar.getInstance();
        endTime.setTimeInMillis(startTime);
        if (unit.startsWith("h")) {
            // The amount is multiplied before rounding, so a fractional hour keeps its minutes:
            // "pendant une demi-heure" gives 0.5 × 60 = 30 minutes.
            endTime.add(Calendar.MINUTE, (int) Math.round(60 * amount));
            // "pendant 1 heure 30" and "pendant 1h30 minutes" add the minutes
            if (matcher.group(5) != null && (matcher.group(6) == null || matcher.group(6).toLowerCase().startsWith("min"))) {
                // Example "pendant 1 heure 30": group 3 "1" and group 4 "heure" give 60 minutes,
                // group 5 "30" with no unit adds 30, so the end is 90 minutes after the start.
                endTime.add(Calendar.MINUTE, Integer.parseInt(matcher.group(5)));
            }
            intent.putExtra("duration_time", true);
        } else if (unit.startsWith("min")) {
            endTime.add(Calendar.MINUTE, (int) Math.round(amount));
            intent.putExtra("duration_time", true);
        } else if (unit.startsWith("jour")) {
            // DAY_OF_YEAR is added through Calendar, which carries into the next year; "pendant 2
            // jours" from a start on 31 December ends on 2 January.
            endTime.add(Calendar.DAY_OF_YEAR, (int) Math.round(amount));
            intent.putExtra("duration_days", true);
        } else if (unit.startsWith("semaine")) {
            // Weeks are counted as days: "pendant 3 semaines" adds 7 × 3 = 21 days.
            endTime.add(Calendar.DAY_OF_YEAR, 7 * (int) Math.round(amount));
            intent.putExtra("duration_days", true);
        }
        // The end pairs with the start it was computed from, so a begin time from
        // mTimeInMillisBefore is stored as well.
        if (endTime.getTimeInMillis() != startTime) {
            // Skipped when the amount read as 0, so an unreadable amount stores no end time. The
            // matched phrase is still returned below, so it is consumed from the input either way.
            intent.putExtra("endTime", endTime.getTimeInMillis());
            if (!intent.hasExtra("beginTime")) {
                intent.putExtra("beginTime", startTime);
            }
        }
        return durationTerm;
    }

    @Override
    protected String parseRepetitionTerm(Intent intent, int dayOfMonthBefore) {
        // The first pattern that finds a match wins. The last-day form goes before the by-day form
        // because "le dernier jour de chaque mois" holds "chaque mois".
        Matcher matcher = FR_RECURRENCE_MONTHLY_BY_WEEK_PATTERN.matcher(mInput);
        // The by-week form goes first because "tous les mois le dernier vendredi" also begins with
        // "tous les mois", which the by-day pattern would accept on its own and then read as a
        // plain monthly date.
        if (matcher.find()) {
            return parseMonthlyByWeekRepetition(matcher, intent);
        }
        matcher = FR_RECURRENCE_MONTHLY_LAST_DAY_PATTERN.matcher(mInput);
        if (matcher.find()) {
            return parseMonthlyLastDayRepetition(matcher, intent);
        }
        matcher = FR_RECURRENCE_MONTHLY_BY_DAY_PATTERN.matcher(mInput);
        if (matcher.find()) {
            return parseMonthlyByDayRepetition(matcher, intent, dayOfMonthBefore);
        }
        matcher = FR_RECURRENCE_WEEKLY_PATTERN.matcher(mInput);
        if (matcher.find()) {
            return parseWeeklyRepetition(matcher, intent);
        }
        matcher = FR_RECURRENCE_DAILY_PATTERN.matcher(mInput);
        if (matcher.find()) {
            // Daily and yearly rules need only a frequency and an interval, so they share one
            // builder.
            return parseSimpleRepetition(matcher, intent, EventRecurrence.DAILY);
        }
        matcher = FR_RECURRENCE_YEARLY_PATTERN.matcher(mInput);
        if (matcher.find()) {
            return parseSimpleRepetition(matcher, intent, EventRecurrence.YEARLY);
        }
        // null tells the caller that no recurrence term was found; no extras have been written in
        // that case.
        return null;
    }

    /**
     * Builds FREQ=MONTHLY with one BYDAY entry, such as the last Friday or the second Tuesday.
     * Groups 4, 5 and 6 come from the "le premier lundi du mois" form and 7, 8 and 9 from the
     * "tous les mois le ..." form; only one set is filled by a match.
     */
    private String parseMonthlyByWeekRepetition(Matcher matcher, Intent intent) {
        String ordinal = matcher.group(4) != null ? matcher.group(4) : matcher.group(7);
        String digit = matcher.group(4) != null ? matcher.group(5) : matcher.group(8);
        String weekDayString = matcher.group(6) != null ? matcher.group(6) : matcher.group(9);
        int weekNum;
        // A digit wins over the ordinal word: "le 2e mardi du mois" captures "2e" in the ordinal
        // group and "2" as the digit, so weekNum is 2.
        if (digit != null) {
            weekNum = Integer.parseInt(digit);
        } else if (ordinal.toLowerCase().startsWith("derni")) {
            // "dernier" or "dernière": the BYDAY number -1 selects the last such weekday, so "le
            // dernier vendredi du mois" repeats on the last Friday.
            weekNum = -1;
        } else {
            weekNum = FrenchConstants.valueForOrdinal(ordinal);
        }
        // -1 is the last such weekday of the month; otherwise only weeks 1 to 5 exist
        if (weekNum != -1 && (weekNum < 1 || weekNum > 5)) {
            // Returns null before writing any extra, so a rejected match leaves the Intent
            // unchanged and the term is not consumed.
            return null;
        }
        int weekDay = FrenchConstants.valueForDayOfWeek(weekDayString);
        EventRecurrence recurrence = new EventRecurrence();
        recurrence.freq = EventRecurrence.MONTHLY;
        recurrence.interval = 1;
        recurrence.bydayCount = 1;
        // calendarDay2Day converts the Calendar weekday constant that FrenchConstants returns into
        // EventRecurrence's own day constant, which is what byday needs.
        recurrence.byday = new int[]{EventRecurrence.calendarDay2Day(weekDay)};
        recurrence.bydayNum = new int[]{weekNum};
        String fullRepetitionString = matcher.group(2);
        intent.putExtra("rrule", recurrence.toString());
        intent.putExtra("monthly_week_num", weekNum);
        intent.putExtra("monthly_weekday", weekDay);
        intent.putExtra("repetition_complete", fullRepetitionString);
        intent.putExtra("repetition_first", fullRepetitionString);
        return fullRepetitionString;
    }

    /**
     * Always a monthly interval of 1. The matched text holds no weekday or date, so nothing else
     * is read from the matcher.
     */
    private String parseMonthlyLastDayRepetition(Matcher matcher, Intent intent) {
        EventRecurrence recurrence = new EventRecurrence();
        recurrence.freq = EventRecurrence.MONTHLY;
        recurrence.interval = 1;
        recurrence.bymonthdayCount = 1;
        // BYMONTHDAY -1 is the last day of every month
        recurrence.bymonthday = new int[]{-1};
        String fullRepetitionString = matcher.group(2);
        intent.putExtra("rrule", recurrence.toString());
        intent.putExtra("repetition_complete", fullRepetitionString);
        intent.putExtra("repetition_first", fullRepetitionString);
        intent.putExtra("monthly_last", true);
        return fullRepetitionString;
    }

    @Override
    protected String parseMonthlyByDayRepetition(Intent intent, int dayOfMonthBefore) {
        Matcher matcher = FR_RECURRENCE_MONTHLY_BY_DAY_PATTERN.matcher(mInput);
        return matcher.find() ? parseMonthlyByDayRepetition(matcher, intent, dayOfMonthBefore) : null;
    }

    private String parseMonthlyByDayRepetition(Matcher matcher, Intent intent, int dayOfMonthBefore) {
        // Group 5 is the interval of "tous les 2 mois le 15", giving 2; the other two forms have
        // no interval and get 1.
        int interval = intervalOf(matcher.group(5));
        // The day can come from one of three places: group 4 in "le 15 de chaque mois", group 6 in
        // "tous les 2 mois le 15", or group 7 in "mensuel le 15". Plain "tous les mois" fills none
        // of them.
        String dayText = matcher.group(4) != null ? matcher.group(4) : (matcher.group(6) != null ? matcher.group(6) : matcher.group(7));
        int day = dayText != null ? Integer.parseInt(dayText) : -1;
        // Without a day from 1 to 31 the day of the begin time is used, else dayOfMonthBefore.
        if (day < 1 || day > 31) {
            // A day is missing, 0, or above 31, as in "le 40 du mois". Then dayOfMonthBefore is
            // used, unless a beginTime extra is already set; in that case its day of month wins,
            // so the rule matches the event's own date.
            day = dayOfMonthBefore;
            long startTime = intent.getLongExtra("beginTime", -1);
            if (startTime != -1) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(startTime);
                day = c.get(Calendar.DAY_OF_MONTH);
            }
        }
        EventRecurrence recurrence = new EventRecurrence();
        recurrence.freq = EventRecurrence.MONTHLY;
        recurrence.interval = interval;
        recurrence.bymonthdayCount = 1;
        recurrence.bymonthday = new int[]{day};
        String fullRepetitionString = matcher.group(2);
        intent.putExtra("rrule", recurrence.toString());
        intent.putExtra("monthly_by_day", true);
        intent.putExtra("repetition_complete", fullRepetitionString);
        intent.putExtra("repetition_first", fullRepetitionString);
        return fullRepetitionString;
    }

    /**
     * Group 4 is the day of "chaque lundi"; groups 5 and 6 hold the interval and day of "toutes
     * les 2 semaines le lundi". Groups 7 and 8 hold the day and interval of "un lundi sur 2", and
     * group 9 the interval of "toutes les 2 semaines". When a group is absent, the interval stays
     * 1.
     */
    private String parseWeeklyRepetition(Matcher matcher, Intent intent) {
        String weekDayString = null;
        int interval = 1;
        if (matcher.group(4) != null) {
            weekDayString = matcher.group(4);
        } else if (matcher.group(6) != null) {
            weekDayString = matcher.group(6);
            interval = intervalOf(matcher.group(5));
        } else if (matcher.group(7) != null) {
            weekDayString = matcher.group(7);
            interval = intervalOf(matcher.group(8));
        } else if (matcher.group(9) != null) {
            interval = intervalOf(matcher.group(9));
        }
        // Without a weekday in the text the rule repeats on mWeekDayBefore.
        int weekDay = weekDayString != null
                ? EventRecurrence.calendarDay2Day(FrenchConstants.valueForDayOfWeek(weekDayString))
                : EventRecurrence.calendarDay2Day(mWeekDayBefore);
        EventRecurrence recurrence = new EventRecurrence();
        recurrence.freq = EventRecurrence.WEEKLY;
        recurrence.interval = interval;
        recurrence.bydayCount = 1;
        recurrence.byday = new int[]{weekDay};
        // A BYDAY number of 0 means every such weekday of the week, not an nth one in the month.
        recurrence.bydayNum = new int[]{0};
        String fullRepetitionString = matcher.group(2);
        intent.putExtra("rrule", recurrence.toString());
        intent.putExtra("repetition_complete", fullRepetitionString);
        // must be without the day, which the date parser may have taken: "chaque lundi" gives
        // "chaque", "un lundi sur 2" gives "sur 2"
        if (matcher.group(7) != null) {
            intent.putExtra("repetition_first", fullRepetitionString.substring(fullRepetitionString.toLowerCase().lastIndexOf(" sur ")).trim());
        } else {
            // Strips a trailing weekday and an optional "le" before it: "toutes les 2 semaines le
            // lundi" leaves "toutes les 2 semaines", and a term without a weekday at its end is
            // kept whole.
            intent.putExtra("repetition_first", fullRepetitionString.replaceFirst("(?i)(?:\\sle)?\\s" + FR_WEEKDAYS + "s?$", "").trim());
        }
        // Unlike the other builders, this returns the shortened term, not the full match, so the
        // weekday stays in the input for the date parser.
        return intent.getStringExtra("repetition_first");
    }

    private String parseSimpleRepetition(Matcher matcher, Intent intent, int freq) {
        EventRecurrence recurrence = new EventRecurrence();
        recurrence.freq = freq;
        recurrence.interval = intervalOf(matcher.group(4));
        String fullRepetitionString = matcher.group(2);
        intent.putExtra("rrule", recurrence.toString());
        intent.putExtra("repetition_complete", fullRepetitionString);
        intent.putExtra("repetition_first", fullRepetitionString);
        return fullRepetitionString;
    }

    /**
     * The marker span is searched only after the first occurrence of the keyword in the
     * lower-cased mInput. A phrase found before the keyword, or not at all, is not marked, but the
     * minutes are still returned.
     */
    @Override
    protected int parseReminderExpression(String reminderExpression, String keyword) {
        // -1 for a blank expression, 0 for "à l'heure" or anything unread, else minutes before.
        if (reminderExpression.trim().length() == 0) return -1;
        Matcher onTimeMatcher = FR_REMINDER_ON_TIME_PATTERN.matcher(reminderExpression);
        if (onTimeMatcher.matches()) {
            int keywordIndex = mInput.toLowerCase().indexOf(keyword) + keyword.length();
            int reminderIndex = mInput.indexOf(onTimeMatcher.group(1), keywordIndex);
            if (reminderIndex != -1) {
                mMarkerList.add(new Point(reminderIndex, reminderIndex + onTimeMatcher.group(1).length()));
            }
            return 0;
        }
        Matcher reminderMatcher = FR_REMINDER_PATTERN.matcher(reminderExpression);
        if (reminderMatcher.matches()) {
            double amount = amountOf(reminderMatcher.group(1));
            String unit = reminderMatcher.group(2).toLowerCase();
            double minutes;
            if (unit.startsWith("jour")) {
                // Days and weeks are rounded before multiplying: "1 jour" gives 1440 minutes, "2
                // semaines" 20160, and "demi jour" counts as Math.round(0.5) = 1 whole day.
                minutes = 60 * 24 * Math.round(amount);
            } else if (unit.startsWith("semaine")) {
                minutes = 60 * 24 * 7 * Math.round(amount);
            } else if (unit.startsWith("h")) {
                // Hours are not rounded first: "une demi-heure" gives 0.5 × 60 = 30, and "2 h"
                // gives 120.
                minutes = 60 * amount;
            } else {
                minutes = Math.round(amount);
            }
            int keywordIndex = mInput.toLowerCase().indexOf(keyword) + keyword.length();
            int reminderIndex = mInput.indexOf(reminderMatcher.group(1), keywordIndex);
            if (reminderIndex != -1) {
                // The marker runs from the amount to the end of the unit found after it. Math.max
                // keeps the end at least past the amount when the unit text is not found again at
                // that spot, because indexOf then returns -1.
                int reminderEnd = mInput.indexOf(reminderMatcher.group(2), reminderIndex) + reminderMatcher.group(2).length();
                mMarkerList.add(new Point(reminderIndex, Math.max(reminderEnd, reminderIndex + reminderMatcher.group(1).length())));
            }
            return (int) Math.round(minutes);
        }
        // An expression that names neither an on-time phrase nor an amount with a unit gives 0,
        // the same as an on-time reminder.
        return 0;
    }

    @Override
    protected Pattern getRepetitionStartPattern() {
        return FR_REPETITION_START_PATTERN;
    }

    @Override
    public Pattern getRepetitionWeeklyPattern() {
        return FR_RECURRENCE_WEEKLY_PATTERN;
    }

    @Override
    public Pattern getRepetitionMonthlyByDayPattern() {
        return FR_RECURRENCE_MONTHLY_BY_DAY_PATTERN;
    }

    @Override
    public Pattern getRepetitionMonthlyByWeekPattern() {
        return FR_RECURRENCE_MONTHLY_BY_WEEK_PATTERN;
    }

    @Override
    public String getComponentsExpression() {
        // "tâche(s)" is a component keyword only when subtasks are allowed.
        if (mSubtasksAllowed) {
            // "rappelle-moi" is listed before "rappel", and the trailing lookahead keeps "rappel"
            // from matching as a prefix of "rappelle-moi"; the optional "définir" is matched
            // outside the captured group.
            return "(?<![\\w-])(?i)(?:définir\\s)?(lieu|adresse|rappelle-moi|rappel|description|titre|tâches?)(?![\\w-])";
        } else {
            return "(?<![\\w-])(?i)(?:définir\\s)?(lieu|adresse|rappelle-moi|rappel|description|titre)(?![\\w-])";
        }
    }

    @Override
    public String getLocationExpression() {
        // The lookbehind keeps "à", "au" and "chez" at the end of a longer word from matching.
        return "(?<![\\w-])(?i)(à|au|aux|chez|dans(?:\\s(?:le|la|les))?)(?![\\w-])";
    }

    @Override
    protected String[] getLocationIdentifier() {
        return FR_LOCATION_IDENTIFIER;
    }

    @Override
    public String[] getReminderIdentifier() {
        return FR_REMINDER_IDENTIFIER;
    }

    @Override
    public String[] getDescriptionIdentifier() {
        return FR_DESCRIPTION_IDENTIFIER;
    }

    @Override
    protected String[] getTitleIdentifier() {
        return FR_TITLE_IDENTIFIER;
    }

    @Override
    protected String[] getSubtasksIdentifier() {
        return FR_SUBTASKS_IDENTIFIER;
    }

    @Override
    protected String[] getNumbersAsText() {
        return FR_NUMBERS_AS_TEXT;
    }

    @Override
    protected String[] getKeywords() {
        return FR_KEYWORDS;
    }

    @Override
    protected Pattern getFilterOutSingleWordsPattern() {
        return FR_FILTER_OUT_SINGLE_WORDS_PATTERN;
    }

    @Override
    protected Pattern getAllDayPattern() {
        return FR_ALL_DAY_PATTERN;
    }

    @Override
    protected String tryToOptimizeMatch(String input) {
        // French input is passed through unchanged.
        return input;
    }

    @Override
    protected String cutLeadingCommand(String input) {
        Matcher leadingCommandMatcher = FR_LEADING_COMMAND_PATTERN.matcher(input);
        if (leadingCommandMatcher.find()) {
            // replace removes the matched text literally. The space that followed it stays, so
            // "Créer un rendez-vous demain" becomes " demain".
            return input.replace(leadingCommandMatcher.group(1), "");
        }
        return input;
    }

    @Override
    protected int countUnlikelyExpressions(String input) {
        // French input is never counted as containing unlikely expressions, so this always gives
        // 0.
        return 0;
    }

    @Override
    protected String removeIntroductoryExpression(String input) {
        return input;
    }

    @Override
    protected String getSubtasksSplitExpression() {
        // Splits subtasks on the word "et" alone: "pain et lait" gives two parts, while the
        // lookarounds keep the "et" inside "mettre" or "est-ce" from splitting.
        return "(?<![\\w-])(?i)(et)(?![\\w-])";
    }
}
