/*
 * Parses German free-text event requests: supplies word lists and regular expressions to the
 * LanguageParser base class and turns duration, recurrence and reminder phrases into values. The
 * parse methods read the text under analysis from mInput and write their results as extras on the
 * Intent they receive, such as beginTime, endTime, rrule and the repetition_complete,
 * repetition_first and repetition_second texts. Reminder parsing returns minutes and records the
 * character span of each recognised phrase in mMarkerList. Recurrence parsing tries its patterns
 * in a fixed order, because several German phrasings match more than one of them.
 */
package com.welmerel.bizcal.languageparsing;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;

import com.android.calendarcommon2.EventRecurrence;
import com.zaltebex.chrono.parser.de.GermanConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DELanguageParser extends LanguageParser {
    /**
     * Lower-case trigger words that introduce the labelled parts of a request; multi-word entries
     * such as "am ort" sit next to their shorter forms.
     */
    private static final String[] DE_LOCATION_IDENTIFIER = {"ort", "am ort", "adresse"};
    private static final String[] DE_DESCRIPTION_IDENTIFIER = {"beschreibung"};
    private static final String[] DE_TITLE_IDENTIFIER = {"titel"};
    private static final String[] DE_REMINDER_IDENTIFIER = {"erinnerung", "erinnere mich", "erinnern"};
    private static final String[] DE_SUBTASKS_IDENTIFIER = {"aufgabe", "aufgaben"};
    /**
     * Number words listed in order from one to thirty, so an entry's position plus one equals its
     * value.
     */
    private static final String[] DE_NUMBERS_AS_TEXT = {"eins", "zwei", "drei", "vier", "fünf", "sechs", "sieben", "acht", "neun", "zehn", "elf", "zwölf", "dreizehn",
            "vierzehn", "fünfzehn", "sechszehn", "siebenzehn", "achtzehn", "neunzehn", "zwanzig", "einundzwanzig", "zweiundzwanzig", "dreiundzwanzig", "vierundzwanzig",
                "fünfundzwanzig", "sechsundzwanzig", "siebenundzwanzig", "achtundzwanzig", "neunundzwanzig", "dreißig"};
    /**
     * Month names, weekdays, times of day and a few regex fragments (day numbers with a trailing
     * dot, a whole-word "ort"), so entries are not all plain words.
     */
    private static final String[] DE_KEYWORDS = {"januar", "februar", "märz", "april", "mai", "juni", "juli", "august", "september", "oktober", "november",
            "dezember", "montag", "dienstag", "mittwoch", "donnerstag", "freitag", "samstag", "sonntag", "vormittags", "nachmittags", "abends", "heute",
            "morgen", "jetzt", "ganztägig", "\\d{1,2}\\.", "\\d{1,2}\\.0\\d{1}", "\\bort\\b"};
    /**
     * Case-insensitive alternation of articles, prepositions and "und".
     */
    private static final Pattern DE_FILTER_OUT_SINGLE_WORDS_PATTERN = Pattern.compile("der|die|das|ein|eine|einer|einem|eines|ab|ca|für|um|von|bis|und", Pattern.CASE_INSENSITIVE);
    /**
     * Anchored at the start and case-insensitive, so only a command that opens the text, e.g.
     * "Erstelle einen Termin morgen", is found; only the last alternative includes its trailing
     * space.
     */
    private static final Pattern DE_LEADING_COMMAND_PATTERN  = Pattern.compile("^(erstelle\\s(?:einen\\s)?termin|(?:einen\\s)?termin\\serstellen|trage\\s(einen\\s)?termin\\sein|(?:einen\\s)?termin\\seintragen\\s)", Pattern.CASE_INSENSITIVE);
    /**
     * Matches "ganztägig", "termin ganztägig", "ganztägiger termin" and "den ganzen tag (über)" as
     * whole words.
     */
    private static final Pattern DE_ALL_DAY_PATTERN = Pattern.compile("\\b((?:termin\\s)?ganztägig(?:er\\stermin)?|den\\sganzen\\stag(\\süber)?)\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the whole phrase, 2 an optional "für"/"dauert" lead, 3 the amount, 4 the unit, 6
     * and 7 an optional extra minute count and its unit, and 8 a trailing "lang"; e.g. "für 2
     * stunden und 30 minuten" gives 3="2", 4="stunden", 6="30", 7="minuten".
     */
    protected static final Pattern DE_DURATION_PATTERN = Pattern.compile("\\b((für\\s|dauert?\\s)?((?:eins|zwei|drei|vier|fünf|fuenf|sechs|sieben|acht|neun|zehn|elf|zwölf|zwoelf|dreizehn|vierzehn"
            + "|fünfzehn|sechszehn|siebenzehn|achtzehn|neunzehn|zwanzig|einundzwanzig|zweiundzwanzig|dreiundzwanzig)|[0-9]+|eine?(?:\\s*paar)?|eine\\shalbe"
            + "|einen|(?:anderthalb|eineinhalb|zweieinhalb|dreieinhalb|viereinhalb|fünfeinhalb|sechseinhalb|siebeneinhalb|achteinhalb|neuneinhalb"
            + "|zehneinhalb|elfeinhalb|zwölfeinhalb))\\s*(min(?:ute)?n?|stunden?|tage?|wochen?)\\s*(und\\s)?((?:eins|zwei|drei|vier|fünf|fuenf|sechs|sieben|acht|neun|zehn|elf|zwölf|zwoelf|"
            + "dreizehn|vierzehn|fünfzehn|sechszehn|siebenzehn|achtzehn|neunzehn|zwanzig|einundzwanzig|zweiundzwanzig|dreiundzwanzig)|[0-9]+)?\\s*(min(?:ute)?n?)?(\\s*lang)?)\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Used with matches(), so the whole expression must contain "zu beginn", " beginn" or "start
     * des termins"; group 1 is that phrase.
     */
    protected static final Pattern DE_REMINDER_ON_TIME_PATTERN = Pattern.compile(".*\\b((zu)?\\sbeginn|start\\sdes\\stermins)\\b.*", Pattern.CASE_INSENSITIVE);
    /**
     * Used with matches(); group 1 is the amount and group 2 the unit, and the greedy leading ".*"
     * makes the last amount–unit pair in the expression the one captured.
     */
    protected static final Pattern DE_REMINDER_PATTERN = Pattern.compile(".*\\b((?:eins|zwei|drei|vier|fünf|fuenf|sechs|sieben|acht|neun|zehn|elf|zwölf|zwoelf|dreizehn|vierzehn|fünfzehn|sechszehn"
            + "|siebenzehn|achtzehn|neunzehn|zwanzig|einundzwanzig|zweiundzwanzig|dreiundzwanzig)|[0-9]+|eine\\s*halbe|eine?n?"
            + "|(?:anderthalb|eineinhalb|zweieinhalb|dreieinhalb|viereinhalb|fünfeinhalb|sechseinhalb|siebeneinhalb|achteinhalb|neuneinhalb|zehneinhalb|elfeinhalb|zwölfeinhalb))\\s*"
            + "(min(?:ute)?n?|stunden?|tag(?:e)?|wochen?)\\b.*", Pattern.CASE_INSENSITIVE);
    /**
     * Matches text ending in a start word such as "ab", "ab dem" or "beginnend".
     */
    protected static final Pattern DE_REPETITION_START_PATTERN = Pattern.compile(".*(beginn|beginnend|start|anfang|ab|ab\\sdem)$", Pattern.CASE_INSENSITIVE);
    /**
     * Group 2 is the whole term; groups 10/11 hold an ordinal or number before "woche", 13/14 one
     * before the weekday, 15 the weekday, and 16 the weekday-less form ("wöchentlich", "jede
     * woche") with its ordinal or number in 17/18.
     */
    protected static final Pattern DE_RECURRENCE_WEEKLY_PATTERN = Pattern.compile("(\\W|^)(((wiederholung|wiederholt(?:\\ssich)?)\\s)?((wöchentlich\\s)?(an\\s)?jede[n|m]\\s|wöchentlich\\s(am\\s)?|immer\\s|(in\\s)?jeder?\\s"
                + "(([0-9]{1,2})\\.?\\s|" + GermanConstants.ORDINAL_WORDS_PATTERN + "\\s)?woche\\s(am\\s)?)"
                + "(([0-9]{1,2})\\.?\\s|" + GermanConstants.ORDINAL_WORDS_PATTERN
                + "\\s)?(sonntags?|montags?|dienstags?|mittwochs?|donnerstags?|freitags?|samstags?)|(wöchentlich|(?:in\\s)?jeder?\\s"
            + "(([0-9]{1,2})\\.?\\s|" + GermanConstants.ORDINAL_WORDS_PATTERN + "\\s)?woche))(?=\\W|$)", Pattern.CASE_INSENSITIVE);
    /**
     * Group 2 is the whole term; groups 7/8 hold a month interval ("jeden 2. monat") and groups
     * 13/14 a day of the month ("am 15. des monats") as an ordinal word or a number.
     */
    protected static final Pattern DE_RECURRENCE_MONTHLY_BY_DAY_PATTERN = Pattern.compile("(\\W|^)(((wiederholung|wiederholt(?:\\ssich)?)\\s)?((an\\s|in\\s)?jede[r|n|m]\\s(([0-9]{1,2})\\.?\\s|" + GermanConstants.ORDINAL_WORDS_PATTERN + "\\s)?monat"
            + "(\\sam)?|monatliche?[r|s]?(\\sam|\\san\\sjedem)?|(am\\s|(an\\s)?jede[m|n|r]\\s)(([0-9]{1,2})\\.?\\s|" + GermanConstants.ORDINAL_WORDS_PATTERN + "\\s)des\\smonats))(?=\\W|$)", Pattern.CASE_INSENSITIVE);
    /**
     * Group 2 is the whole term; groups 7/8/9 hold the ordinal, number and weekday of the "jeden
     * 2. montag des monats" form, and groups 13/14/15 the same for the "monatlich am letzten
     * freitag" form.
     */
    protected static final Pattern DE_RECURRENCE_MONTHLY_BY_WEEK_PATTERN = Pattern.compile("(\\W|^)(((wiederholung|wiederholt(?:\\ssich)?)\\s)?((an\\s)?jede[r|n|m]\\s(([1-5]{1})\\.?\\s|" + GermanConstants.ORDINAL_WORDS_PATTERN + "\\s|letzten?\\s)"
            + "(sonntag|montag|dienstag|mittwoch|donnerstag|freitag|samstag)\\s(des|im)\\smonats?|monatlich\\s(am|(an\\s)?jede[r|n|m])\\s(([1-5]{1})\\.?\\s|" + GermanConstants.ORDINAL_WORDS_PATTERN + "\\s|letzten?\\s)"
                + "(sonntag|montag|dienstag|mittwoch|donnerstag|freitag|samstag)))(?=\\W|$)", Pattern.CASE_INSENSITIVE);
    /**
     * Matches "am letzten tag des monats" or "jeden monatsletzten"; only group 2, the whole term,
     * is read.
     */
    protected static final Pattern DE_RECURRENCE_MONTHLY_LAST_DAY_PATTERN = Pattern.compile("(\\W|^)(((wiederholung|wiederholt(?:\\ssich)?)\\s)?((am|(an\\s)?jede[r|n|m])\\sletzte[r|n]\\stag\\sdes\\smonats"
            + "|(am|(an\\s)?jede[n|m])\\smonatsletzten))(?=\\W|$)", Pattern.CASE_INSENSITIVE);
    /**
     * Group 2 is the whole term; group 8 holds an ordinal word and group 9 a number for intervals
     * such as "jeden 3. tag".
     */
    protected static final Pattern DE_RECURRENCE_DAILY_PATTERN = Pattern.compile("(\\W|^)(((wiederholung|wiederholt(?:\\ssich)?)\\s)?((täglich\\s)?" +
            "(an\\s)?jede[r|n|m]\\s(([0-9]{1,2})\\.?\\s?|" + GermanConstants.ORDINAL_WORDS_PATTERN + "\\s)?tag|tägliche?[r|s]?))(?=\\W|$)", Pattern.CASE_INSENSITIVE);
    /**
     * Group 2 is the whole term; group 7 holds an ordinal word and group 8 a number for intervals
     * such as "jedes 2. jahr".
     */
    protected static final Pattern DE_RECURRENCE_YEARLY_PATTERN = Pattern.compile("(\\W|^)(((wiederholung|wiederholt(?:\\ssich)?)\\s)?((in\\s|an\\s)?jede[s|n|m]\\s(([0-9]{1,2})\\.?\\s?|" +
            GermanConstants.ORDINAL_WORDS_PATTERN + "\\s)?jahr|jährliche?[r|s]?))(?=\\W|$)", Pattern.CASE_INSENSITIVE);

    public DELanguageParser() {
        super();
    }

    public DELanguageParser(ArrayList<String> input, boolean allowReminders, boolean allowDescription, boolean allowSubTasks, int year, int month, int day, long timeInMillisBefore, boolean allowAllDay, Context context) {
        super(input, allowReminders, allowDescription, allowSubTasks, year, month, day, timeInMillisBefore, allowAllDay, context);
    }

    /**
     * Finds a duration phrase in mInput and stores the matching end time on the intent; returns
     * the trimmed phrase, or null if none was found or it lacked a "für"/"dauert" lead or a
     * trailing "lang".
     */
    @Override
    protected String parseDurationTerm(Intent intent) {
        // Without a parsed start the duration counts from mTimeInMillisBefore.
        long beginTime = intent.getLongExtra("beginTime", -1);
        if (beginTime == -1) {
            beginTime = mTimeInMillisBefore;
        }

        String durationTerm = null;
        Matcher m = DE_DURATION_PATTERN.matcher(mInput);

        // A bare "2 stunden" is not taken as a duration; group 2 or group 8 must be present so
        // that, e.g., "in 2 stunden" is left to other parsing.
        if (m.find() && (m.group(2) != null || m.group(8) != null)) {
            durationTerm = m.group(1).trim();

            Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis(beginTime);

            double value;
            // Amount resolution order: known number word, "eine"/"einen" as 1, the "-einhalb"
            // words, "paar" as 3, "halbe" as 0.5, and finally digits.
            String groupAmount = m.group(3).toLowerCase();
            if (GermanConstants.valueForNumber(groupAmount) != -1) {
                value = GermanConstants.valueForNumber(groupAmount);
            } else if ("eine".equals(groupAmount) || "einen".equals(groupAmount)) {
                value = 1;
            } else if (groupAmount.matches("(?:anderthalb|eineinhalb|zweieinhalb|dreieinhalb|viereinhalb|fünfeinhalb|sechseinhalb|siebeneinhalb"
                    + "|achteinhalb|neuneinhalb|zehneinhalb|elfeinhalb|zwölfeinhalb)")) {
                value = GermanConstants.valueForHalfNumber(groupAmount);
            } else if (groupAmount.matches(".*paar.*")) {
                value = 3;
            } else if (groupAmount.matches(".*halbe.*")) {
                value = 0.5;
            } else {
                // Text that is none of the above and not an integer gives 0, which later leaves
                // the start time unchanged.
                value = 0;
                try {
                    value = (double) Integer.valueOf(groupAmount);
                } catch (NumberFormatException e) {

                }
            }

            // Group 4 cannot be null here because the unit is required by the pattern.
            String groupUnit = m.group(4).toLowerCase();
            if (groupUnit.matches("stunde.*")) {
                // Hours are converted to whole minutes, e.g. 1.5 hours becomes 90 minutes.
                startCal.add(Calendar.MINUTE, (int) Math.round(value * 60));

                // The extra minutes are parsed only as an integer and added only when group 7
                // names a minute unit; "für 2 stunden und 30 minuten" adds 120 + 30 minutes.
                String minuteValueString = m.group(6);
                if (minuteValueString != null) {
                    double minuteValue = 0;
                    try {
                        minuteValue = (double) Integer.valueOf(minuteValueString);
                    } catch (NumberFormatException e) {

                    }

                    String minuteUnitString = m.group(7);
                    if (minuteUnitString != null && minuteUnitString.toLowerCase().matches("min.*")) {
                        startCal.add(Calendar.MINUTE, (int) Math.round(minuteValue));
                    }
                }
                intent.putExtra("duration_time", true);
            } else if (groupUnit.matches("min.*")) {
                startCal.add(Calendar.MINUTE, (int) Math.round(value));
                intent.putExtra("duration_time", true);
            } else if (groupUnit.matches("tag.*")) {
                startCal.add(Calendar.DAY_OF_YEAR, (int) Math.round(value));
                intent.putExtra("duration_days", true);
            } else if (groupUnit.matches("woche.*")) {
                // Weeks are rounded before multiplying, so 0.5 weeks becomes 1 × 7 = 7 days
                // (Math.round rounds halves up).
                startCal.add(Calendar.DAY_OF_YEAR, (int) Math.round(value) * 7);
                intent.putExtra("duration_days", true);
            }

            // A zero amount leaves the calendar unchanged, so no endTime is written, though the
            // duration_time/duration_days flag already has been.
            if (startCal.getTimeInMillis() != beginTime) {
                intent.putExtra("endTime", startCal.getTimeInMillis());

                // An end needs a start, so the fallback start is written only if the intent had
                // none.
                if (!intent.hasExtra("beginTime")) {
                    intent.putExtra("beginTime", beginTime);
                }
            }
        }
        return durationTerm;
    }

    /**
     * Supplies the pattern that recognises start words ending a recurrence phrase.
     */
    @Override
    protected Pattern getRepetitionStartPattern() {
        return DE_REPETITION_START_PATTERN;
    }

    /**
     * Exposes the weekly recurrence pattern to callers.
     */
    @Override
    public Pattern getRepetitionWeeklyPattern() {
        return DE_RECURRENCE_WEEKLY_PATTERN;
    }

    @Override
    public Pattern getRepetitionMonthlyByDayPattern() {
        return DE_RECURRENCE_MONTHLY_BY_DAY_PATTERN;
    }

    @Override
    public Pattern getRepetitionMonthlyByWeekPattern() {
        return DE_RECURRENCE_MONTHLY_BY_WEEK_PATTERN;
    }

    /**
     * Tries the recurrence patterns one at a time and lets the first that finds a match fill the
     * intent; returns the marker text chosen by that parser, or null if none matched.
     */
    @Override
    protected String parseRepetitionTerm(Intent intent, int dayBefore) {
        String repetitionTerm = null;

        // The monthly-by-week pattern must run before the weekly one because "jeden 2. montag des
        // monats" also matches the weekly pattern's "jeden 2. montag" form.
        Matcher m = DE_RECURRENCE_MONTHLY_BY_WEEK_PATTERN.matcher(mInput);
        if (m.find()) {
            repetitionTerm = parseMonthlyByWeekRepetition(m, intent);
        } else {
            m = DE_RECURRENCE_MONTHLY_BY_DAY_PATTERN.matcher(mInput);
            if (m.find()) {
                repetitionTerm = parseMonthlyByDayRepetition(m, intent, dayBefore);
            } else {
                m = DE_RECURRENCE_MONTHLY_LAST_DAY_PATTERN.matcher(mInput);
                if (m.find()) {
                    repetitionTerm = parseMonthlyLastDayRepetition(m, intent);
                } else {
                    m = DE_RECURRENCE_WEEKLY_PATTERN.matcher(mInput);
                    if (m.find()) {
                        repetitionTerm = parseWeeklyRepetition(m, intent);
                    } else {
                        m = DE_RECURRENCE_DAILY_PATTERN.matcher(mInput);
                        if (m.find()) {
                            repetitionTerm = parseDailyRepetition(m, intent);
                        } else {
                            m = DE_RECURRENCE_YEARLY_PATTERN.matcher(mInput);
                            if (m.find()) {
                                repetitionTerm = parseYearlyRepetition(m, intent);
                            }
                        }
                    }
                }
            }
        }
        return repetitionTerm;
    }

    /**
     * Builds a monthly rule on the last day of each month; the whole term serves as both
     * repetition_complete and repetition_first.
     */
    private String parseMonthlyLastDayRepetition(Matcher m, Intent outEvent) {
        EventRecurrence rRule = new EventRecurrence();
        rRule.freq = EventRecurrence.MONTHLY;
        rRule.interval = 1;
        // A bymonthday of -1 counts from the end of the month, i.e. the last day.
        rRule.bymonthdayCount = 1;
        rRule.bymonthday = new int[1];
        rRule.bymonthday[0] = -1;
        String completeTerm = m.group(2);
        outEvent.putExtra("rrule", rRule.toString());
        outEvent.putExtra("repetition_complete", completeTerm);
        outEvent.putExtra("repetition_first", completeTerm);
        outEvent.putExtra("monthly_last", true);
        return completeTerm;
    }

    /**
     * Builds a monthly rule on the nth (or last) weekday of each month; returns the term without
     * its weekday part, or null if the week number falls outside 1 to 5.
     */
    private String parseMonthlyByWeekRepetition(Matcher m, Intent outEvent) {
        // Stays -1 if neither ordinal nor number was captured, which the range check then rejects.
        int weekNumber = -1;
        if (m.group(8) != null) {
            weekNumber = Integer.valueOf(m.group(8));
        } else if (m.group(7) != null){
            // An ordinal word's index in the first of the three lists containing it, plus one,
            // becomes the week number.
            weekNumber = Arrays.asList(GermanConstants.ORDINAL_WORDS_1).indexOf(m.group(7).trim().toLowerCase());
            if (weekNumber == -1) {
                weekNumber = Arrays.asList(GermanConstants.ORDINAL_WORDS_2).indexOf(m.group(7).trim().toLowerCase());
                if (weekNumber == -1) {
                    weekNumber = Arrays.asList(GermanConstants.ORDINAL_WORDS_3).indexOf(m.group(7).trim().toLowerCase());

                    // Group 7 is not trimmed here, so "letzten " still passes startsWith; -42 plus
                    // the following 1 gives the -41 marker.
                    if (weekNumber == -1 && m.group(7).startsWith("letzte")) {
                        weekNumber = -42;
                    }
                }
            }
            // Turns the zero-based list index into a week number; an ordinal found in no list
            // becomes 0.
            weekNumber += 1;
        } else if (m.group(14) != null) {
            weekNumber = Integer.valueOf(m.group(14));
        } else if (m.group(13) != null) {
            weekNumber = Arrays.asList(GermanConstants.ORDINAL_WORDS_1).indexOf(m.group(13).trim().toLowerCase());
            if (weekNumber == -1) {
                weekNumber = Arrays.asList(GermanConstants.ORDINAL_WORDS_2).indexOf(m.group(13).trim().toLowerCase());
                if (weekNumber == -1) {
                    weekNumber = Arrays.asList(GermanConstants.ORDINAL_WORDS_3).indexOf(m.group(13).trim().toLowerCase());

                    if (weekNumber == -1 && m.group(13).startsWith("letzte")) {
                        weekNumber = -42;
                    }
                }
            }
            weekNumber += 1;
        }

        // -41 marks "letzte" (last week of the month)
        if(weekNumber != -41 && (weekNumber < 1 || weekNumber > 5)) {
            // Returns before any extra is written, so a rejected term leaves the intent untouched.
            return null;
        } else if (weekNumber == -41) {
            weekNumber = -1;
        }

        String day = m.group(9);
        if (day == null) {
            day = m.group(15);
        }
        // Takes the weekday from whichever of the two phrasings matched.
        int weekday = GermanConstants.valueForDayOfWeek(day);

        EventRecurrence rRule = new EventRecurrence();
        rRule.freq = EventRecurrence.MONTHLY;
        rRule.interval = 1;
        rRule.byday = new int[1];
        rRule.bydayNum = new int[1];
        rRule.bydayCount = 1;
        rRule.byday[0] = EventRecurrence.calendarDay2Day(weekday);
        // A bydayNum of 2 with Monday means the second Monday of the month; -1 means the last one.
        rRule.bydayNum[0] = weekNumber;
        String completeTerm = m.group(2);
        outEvent.putExtra("rrule", rRule.toString());
        outEvent.putExtra("monthly_week_num", weekNumber);
        outEvent.putExtra("monthly_weekday", weekday);
        outEvent.putExtra("repetition_complete", completeTerm);
        // Cuts the weekday and a following "des/im monat(s)", e.g. "jeden 2. montag des monats"
        // becomes "jeden 2.".
        String repetitionMarkerRegex = completeTerm.replaceFirst("\\b(?i)(sonntag|montag|dienstag|mittwoch|donnerstag|freitag|samstag)(\\s(des|im)\\smonats?)?(\\sab|\\sab\\sdem)?\\b", "").trim();
        outEvent.putExtra("repetition_first", repetitionMarkerRegex);
        // Anything after the weekday, e.g. " des monats", is kept as repetition_second; nothing is
        // written when the weekday ends the term.
        int indexOfEndTime = completeTerm.indexOf(day) + day.length();
        if (completeTerm.length() > indexOfEndTime) {
            outEvent.putExtra("repetition_second", completeTerm.substring(indexOfEndTime));
        }
        return outEvent.getStringExtra("repetition_first");
    }

    /**
     * Re-runs the monthly-by-day pattern on mInput so it can be called without a prior match;
     * returns null if nothing matches.
     */
    @Override
    protected String parseMonthlyByDayRepetition(Intent outEvent, int dayBefore) {
        Matcher m = DE_RECURRENCE_MONTHLY_BY_DAY_PATTERN.matcher(mInput);
        if (m.find()) {
            return parseMonthlyByDayRepetition(m, outEvent, dayBefore);
        } else {
            return null;
        }
    }

    /**
     * Builds a monthly rule on a fixed day of the month with an optional month interval; returns
     * the marker text stored as repetition_first.
     */
    private String parseMonthlyByDayRepetition(Matcher m, Intent outEvent, int dayBefore) {
        int interval = -1;
        int day = -1;
        if (m.group(8) != null) {
            // Groups 7/8 set the interval ("jeden 2. monat"), while groups 13/14 set the day, so
            // only one of the two is taken from the text.
            interval = Integer.valueOf(m.group(8));
        } else if (m.group(7) != null){
            interval = Arrays.asList(GermanConstants.ORDINAL_WORDS_1).indexOf(m.group(7).trim().toLowerCase());
            if (interval == -1) {
                interval = Arrays.asList(GermanConstants.ORDINAL_WORDS_2).indexOf(m.group(7).trim().toLowerCase());
                if (interval == -1) {
                    interval = Arrays.asList(GermanConstants.ORDINAL_WORDS_3).indexOf(m.group(7).trim().toLowerCase());
                }
            }
            interval += 1;
        } else if (m.group(14) != null) { // e.g. am 15. des Monats
            day = Integer.valueOf(m.group(14));
        } else if (m.group(13) != null) {
            // For ordinal day words the first list containing the word wins, and its index plus
            // one is the day.
            int dayOne = Arrays.asList(GermanConstants.ORDINAL_WORDS_1).indexOf(m.group(13).trim().toLowerCase());
            int dayTwo = Arrays.asList(GermanConstants.ORDINAL_WORDS_2).indexOf(m.group(13).trim().toLowerCase());
            // The +1 is applied here, so a word found in no list gives 0 and falls through to the
            // default day below.
            int dayThree = Arrays.asList(GermanConstants.ORDINAL_WORDS_3).indexOf(m.group(13).trim().toLowerCase()) + 1;

            if (dayOne != -1) {
                day = dayOne + 1;
            } else if (dayTwo != -1) {
                day = dayTwo + 1;
            } else {
                day = dayThree;
            }

        }

        // Missing or unresolved intervals default to every month.
        if (interval < 1) {
            interval = 1;
        }

        // Any day outside 1 to 31 (including unset -1 or 0) is replaced by the start date's day of
        // month, or by dayBefore when no beginTime extra exists.
        if (day < 1 || day > 31) {
            long startTime = outEvent.getLongExtra("beginTime", -1);
            if (startTime != -1) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(startTime);
                day = cal.get(Calendar.DAY_OF_MONTH);
            } else {
                day = dayBefore;
            }
        }

        EventRecurrence rRule = new EventRecurrence();
        rRule.freq = EventRecurrence.MONTHLY;
        rRule.interval = interval;
        rRule.bymonthdayCount = 1;
        rRule.bymonthday = new int[1];
        rRule.bymonthday[0] = day;
        String completeTerm = m.group(2);
        outEvent.putExtra("rrule", rRule.toString());
        outEvent.putExtra("monthly_by_day", true);
        outEvent.putExtra("repetition_complete", completeTerm);
        // Drops a trailing " am", " jeden"/" an jedem" or an "ab" phrase, e.g. "monatlich am"
        // becomes "monatlich".
        String repetitionMarkerRegex = completeTerm.replaceFirst("\\b(?i)(\\sam|(\\san)?\\sjede[m|n|r]$|ab|ab\\sdem)\\b", "").trim();
        outEvent.putExtra("repetition_first", repetitionMarkerRegex);
        // For an ordinal day word the first marker becomes empty and the text after the word, e.g.
        // "des monats", becomes repetition_second.
        if (m.group(13) != null) {
            int indexOfEndTime = completeTerm.indexOf(m.group(13)) + m.group(13).length();
            outEvent.putExtra("repetition_first", "");
            outEvent.putExtra("repetition_second", completeTerm.substring(indexOfEndTime).trim());
        }
        return outEvent.getStringExtra("repetition_first");
    }

    /**
     * Builds a weekly rule for one weekday with an optional week interval; returns the term
     * without "am" and the weekday as the marker.
     */
    private String parseWeeklyRepetition(Matcher m, Intent outEvent) {
        int interval = -1;
        // The count before the weekday (groups 13/14) takes precedence over the count before
        // "woche" (groups 10/11); for each, a number is preferred to an ordinal word.
        if (m.group(14) != null) {
            interval = Integer.valueOf(m.group(14));
        } else if (m.group(13) != null) {
            int dayOne = Arrays.asList(GermanConstants.ORDINAL_WORDS_1).indexOf(m.group(13).trim().toLowerCase());
            int dayTwo = Arrays.asList(GermanConstants.ORDINAL_WORDS_2).indexOf(m.group(13).trim().toLowerCase());
            int dayThree = Arrays.asList(GermanConstants.ORDINAL_WORDS_3).indexOf(m.group(13).trim().toLowerCase());

            if (dayOne != -1) {
                interval = dayOne + 1;
            } else if (dayTwo != -1) {
                interval = dayTwo + 1;
            } else {
                interval = dayThree + 1;
            }
        } else if (m.group(11) != null) {
            interval = Integer.valueOf(m.group(11));
        } else if (m.group(10) != null) {
            int dayOne = Arrays.asList(GermanConstants.ORDINAL_WORDS_1).indexOf(m.group(10).trim().toLowerCase());
            int dayTwo = Arrays.asList(GermanConstants.ORDINAL_WORDS_2).indexOf(m.group(10).trim().toLowerCase());
            int dayThree = Arrays.asList(GermanConstants.ORDINAL_WORDS_3).indexOf(m.group(10).trim().toLowerCase());

            if (dayOne != -1) {
                interval = dayOne + 1;
            } else if (dayTwo != -1) {
                interval = dayTwo + 1;
            } else {
                interval = dayThree + 1;
            }
        } else if (m.group(16) != null) {
            // The weekday-less form ("jede 2. woche") reads its interval from groups 17/18.
            if (m.group(18) != null) {
                interval = Integer.valueOf(m.group(18));
            } else if (m.group(17) != null) {
                int dayOne = Arrays.asList(GermanConstants.ORDINAL_WORDS_1).indexOf(m.group(17).trim().toLowerCase());
                int dayTwo = Arrays.asList(GermanConstants.ORDINAL_WORDS_2).indexOf(m.group(17).trim().toLowerCase());
                int dayThree = Arrays.asList(GermanConstants.ORDINAL_WORDS_3).indexOf(m.group(17).trim().toLowerCase());

                if (dayOne != -1) {
                    interval = dayOne + 1;
                } else if (dayTwo != -1) {
                    interval = dayTwo + 1;
                } else {
                    interval = dayThree + 1;
                }
            }
        }

        // An ordinal found in no list yields 0 here, so it and the unset -1 both become an
        // interval of 1.
        if (interval < 1) {
            interval = 1;
        }

        int day;
        // Without a named weekday the rule repeats on mWeekDayBefore.
        if (m.group(16) != null) {
            day = EventRecurrence.calendarDay2Day(mWeekDayBefore);
        } else {
            day = EventRecurrence.calendarDay2Day(GermanConstants.valueForDayOfWeek(m.group(15)));
        }

        EventRecurrence rRule = new EventRecurrence();
        rRule.freq = EventRecurrence.WEEKLY;
        rRule.interval = interval;
        rRule.bydayCount = 1;
        rRule.byday = new int[1];
        rRule.bydayNum = new int[1];
        rRule.bydayNum[0] = 0;
        rRule.byday[0] = day;
        String completeTerm = m.group(2);
        outEvent.putExtra("rrule", rRule.toString());
        outEvent.putExtra("repetition_complete", completeTerm);
        // Removes an optional "am " and the weekday, e.g. "wöchentlich am dienstag" becomes
        // "wöchentlich".
        String repetitionMarkerRegex = completeTerm.replaceFirst("\\b(?i)(am\\s)?(sonntags?|montags?|dienstags?|mittwochs?|donnerstags?|freitags?|samstags?)\\b", "").trim();
        outEvent.putExtra("repetition_first", repetitionMarkerRegex);
        return outEvent.getStringExtra("repetition_first");
    }

    /**
     * Builds a daily rule with an interval from groups 8/9, defaulting to 1; the whole term is the
     * marker.
     */
    private String parseDailyRepetition(Matcher m, Intent outEvent) {
        int interval = -1;
        if (m.group(9) != null) {
            interval = Integer.valueOf(m.group(9));
        } else if (m.group(8) != null) {
            int dayOne = Arrays.asList(GermanConstants.ORDINAL_WORDS_1).indexOf(m.group(8).trim().toLowerCase());
            int dayTwo = Arrays.asList(GermanConstants.ORDINAL_WORDS_2).indexOf(m.group(8).trim().toLowerCase());
            int dayThree = Arrays.asList(GermanConstants.ORDINAL_WORDS_3).indexOf(m.group(8).trim().toLowerCase());

            if (dayOne != -1) {
                interval = dayOne + 1;
            } else if (dayTwo != -1) {
                interval = dayTwo + 1;
            } else {
                interval = dayThree + 1;
            }
        }

        if (interval < 1) {
            interval = 1;
        }

        EventRecurrence rRule = new EventRecurrence();
        rRule.freq = EventRecurrence.DAILY;
        rRule.interval = interval;
        String completeTerm = m.group(2);
        outEvent.putExtra("rrule", rRule.toString());
        outEvent.putExtra("repetition_complete", completeTerm);
        outEvent.putExtra("repetition_first", completeTerm);
        return outEvent.getStringExtra("repetition_first");
    }

    /**
     * Builds a yearly rule with an interval from groups 7/8, defaulting to 1; the whole term is
     * the marker.
     */
    private String parseYearlyRepetition(Matcher m, Intent outEvent) {
        int interval = -1;
        if (m.group(8) != null) {
            interval = Integer.valueOf(m.group(8));
        } else if (m.group(7) != null) {
            int dayOne = Arrays.asList(GermanConstants.ORDINAL_WORDS_1).indexOf(m.group(7).trim().toLowerCase());
            int dayTwo = Arrays.asList(GermanConstants.ORDINAL_WORDS_2).indexOf(m.group(7).trim().toLowerCase());
            int dayThree = Arrays.asList(GermanConstants.ORDINAL_WORDS_3).indexOf(m.group(7).trim().toLowerCase());

            if (dayOne != -1) {
                interval = dayOne + 1;
            } else if (dayTwo != -1) {
                interval = dayTwo + 1;
            } else {
                interval = dayThree + 1;
            }
        }

        if (interval < 1) {
            interval = 1;
        }

        EventRecurrence rRule = new EventRecurrence();
        rRule.freq = EventRecurrence.YEARLY;
        rRule.interval = interval;
        String completeTerm = m.group(2);
        outEvent.putExtra("rrule", rRule.toString());
        outEvent.putExtra("repetition_complete", completeTerm);
        outEvent.putExtra("repetition_first", completeTerm);
        return outEvent.getStringExtra("repetition_first");
    }

    /**
     * Converts one reminder expression to minutes before the event and records the phrase's span
     * in mMarkerList; group1 is text searched in mInput to position that span.
     */
    @Override
    protected int parseReminderExpression(String expression, String group1) {
        // Blank expressions return -1, unlike unrecognised ones, which return 0.
        if (expression.trim().length() == 0) {
            return -1;
        }

        Matcher m = DE_REMINDER_ON_TIME_PATTERN.matcher(expression);
        if (m.matches()) {
            // The span search starts just after the first occurrence of group1 in the lower-cased
            // input, so an earlier identical phrase is skipped.
            int indexOfFirst = mInput.toLowerCase().indexOf(group1) + group1.length();
            int indexOfReminderExpr = mInput.indexOf(m.group(1), indexOfFirst);
            mMarkerList.add(new Point(indexOfReminderExpr, indexOfReminderExpr + m.group(1).length()));
            return 0;
        } else {
            m = DE_REMINDER_PATTERN.matcher(expression);
            if (m.matches()) {
                double value;
                String groupAmount = m.group(1).toLowerCase();
                if (GermanConstants.valueForNumber(groupAmount) != -1) {
                    value = GermanConstants.valueForNumber(groupAmount);
                } else if ("ein".equals(groupAmount) || "eine".equals(groupAmount) || "einen".equals(groupAmount)) {
                    value = 1;
                } else if (groupAmount.matches("(?:anderthalb|eineinhalb|zweieinhalb|dreieinhalb|viereinhalb|fünfeinhalb|sechseinhalb|siebeneinhalb"
                        + "|achteinhalb|neuneinhalb|zehneinhalb|elfeinhalb|zwölfeinhalb)")) {
                    value = GermanConstants.valueForHalfNumber(groupAmount);
                } else if (groupAmount.matches(".*halbe.*")) {
                    value = 0.5;
                } else {
                    try {
                        value = (double) Integer.valueOf(groupAmount);
                    } catch (NumberFormatException e) {
                        return 0;
                    }
                }

                String group2 = m.group(2).toLowerCase();
                // Days and weeks are rounded before scaling: "2 tage" gives 2 × 60 × 24 = 2880
                // minutes, while hours keep fractions, so "eine halbe stunde" gives 30.
                if (group2.matches("(tag|woche|stunde|min).*")) {
                    if (group2.matches("tag.*")) {
                        value = (Math.round(value)) * 60 * 24;
                    } else if (group2.matches("woche.*")) {
                        value = (Math.round(value)) * 60 * 24 * 7;
                    } else if (group2.matches("stunde.*")) {
                        value = value * 60;
                    } else if (group2.matches("min.*")) {
                        value = Math.round(value);
                    }
                }

                int indexOfFirst = mInput.toLowerCase().indexOf(group1) + group1.length();
                int indexOfReminderExpr = mInput.indexOf(m.group(1), indexOfFirst);
                // The span covers the amount, one separator character and the unit, e.g. "10
                // minuten" gives a width of 2 + 7 + 1 = 10.
                mMarkerList.add(new Point(indexOfReminderExpr, indexOfReminderExpr + m.group(1).length() + m.group(2).length() + 1));

                // Rounds the minute count to the nearest whole number for the caller.
                return (int) Math.round(value);
            }
        }
        // An expression matching neither pattern yields 0 minutes.
        return 0;
    }

    /**
     * Counts expressions in the input that are unlikely to be part of a correct event request.
     *
     * @param input the input
     * @return the number of unlikely expressions that are present in the input
     */
    @Override
    protected int countUnlikelyExpressions(String input) {
        int unlikelyExpressionCount = 0;

        Matcher matcher;

        // two consecutive hour numbers, e.g. "6 Uhr 30 Uhr"
        matcher = Pattern.compile("\\b\\d{1,2}\\s(uhr\\s)?\\d{1,2}\\suhr\\b", Pattern.CASE_INSENSITIVE).matcher(input);
        while (matcher.find()) {
            unlikelyExpressionCount++;
        }

        // An hour directly followed by a month name, e.g. "10 uhr März", counts once per
        // occurrence.
        matcher = Pattern.compile("\\b\\d{1,2}\\suhr\\s(Jänner|Januar|Feber|Februar|M(?:ä|ae)rz|April|Mai\\.?|Juni|Juli|August|September|Oktober|November|Dezember)\\b", Pattern.CASE_INSENSITIVE).matcher(input);
        while (matcher.find()) {
            unlikelyExpressionCount++;
        }

        // A dotted number pair directly followed by a month name, e.g. "3.5 Mai", also counts once
        // per occurrence.
        matcher = Pattern.compile("\\b\\d{1,2}\\.\\d{1,2}\\s(Jänner|Januar|Feber|Februar|M(?:ä|ae)rz|April|Mai\\.?|Juni|Juli|August|September|Oktober|November|Dezember)\\b", Pattern.CASE_INSENSITIVE).matcher(input);
        while (matcher.find()) {
            unlikelyExpressionCount++;
        }

        return unlikelyExpressionCount;
    }

    /**
     * Regex that finds component labels in the input; "aufgabe"/"aufgaben" is included only while
     * subtasks are allowed.
     */
    @Override
    public String getComponentsExpression() {
        if (mSubtasksAllowed) {
            return "\\b(?i)((?:am\\s)?ort|adresse|erinnerung|erinnere\\smich|erinnern|beschreibung|titel|aufgaben?)\\b";
        } else {
            return "\\b(?i)((?:am\\s)?ort|adresse|erinnerung|erinnere\\smich|erinnern|beschreibung|titel)\\b";
        }
    }

    @Override
    protected String[] getLocationIdentifier() {
        return DE_LOCATION_IDENTIFIER;
    }

    @Override
    public String[] getReminderIdentifier() {
        return DE_REMINDER_IDENTIFIER;
    }

    @Override
    public String[] getDescriptionIdentifier() {
        return DE_DESCRIPTION_IDENTIFIER;
    }

    @Override
    protected String[] getTitleIdentifier() {
        return DE_TITLE_IDENTIFIER;
    }

    @Override
    protected String[] getSubtasksIdentifier() {
        return DE_SUBTASKS_IDENTIFIER;
    }

    @Override
    protected String[] getNumbersAsText() {
        return DE_NUMBERS_AS_TEXT;
    }

    @Override
    protected String[] getKeywords() {
        return DE_KEYWORDS;
    }

    @Override
    protected Pattern getFilterOutSingleWordsPattern() {
        return DE_FILTER_OUT_SINGLE_WORDS_PATTERN;
    }

    @Override
    protected Pattern getAllDayPattern() {
        return DE_ALL_DAY_PATTERN;
    }

    /**
     * German input gets no introductory text removed; the input is returned unchanged.
     */
    @Override
    protected String removeIntroductoryExpression(String input) {
        return input;
    }

    /**
     * Rewrites common German spellings into forms the later parsing handles: joined weekday and
     * time of day, "Orth", and two hour-style ways of writing a clock time.
     */
    @Override
    protected String tryToOptimizeMatch(String input) {
        // split joined weekday and time of day, e.g. "montagmorgen" -> "montag morgen"
        Pattern pattern = Pattern.compile("\\b(montag|dienstag|mittwoch|donnerstag|freitag|samstag|sonntag)(morgens?|vormittags?|nachmittags?|abends?|nachts?)\\b", Pattern.CASE_INSENSITIVE);
        Matcher m = pattern.matcher(input);

        String result = input;
        // The matcher runs over the original input while inserts go into result; each indexOf
        // finds the first still-joined occurrence, because earlier ones have already been split.
        while(m.find()) {
            int start = result.indexOf(m.group(1) + m.group(2));
            int index = start + m.group(1).length();
            result = result.substring(0, index) + " " + result.substring(index);
        }

        // This replacement is case-sensitive and also changes "Orth" inside longer words.
        result = result.replace("Orth", "Ort");

        // "19 Uhr 16 Uhr" -> "19:16 Uhr"
        pattern = Pattern.compile("\\b((\\d{1,2})\\sUhr\\s(\\d{1,2})\\sUhr)\\b", Pattern.CASE_INSENSITIVE);
        // Scans the original input but replaces in result; String.replace changes every occurrence
        // of the matched text at once.
        m = pattern.matcher(input);
        while(m.find()) {
            int hourStart = Integer.valueOf(m.group(2));
            int hourEnd = Integer.valueOf(m.group(3));
            // Accepts the pair only as a valid hour and minute, e.g. "19 Uhr 16 Uhr" becomes
            // "19:16 Uhr", while "25 Uhr 10 Uhr" is left as it is.
            if (hourStart <= 23 && hourEnd <= 59) {
                String newDate = m.group(2) + ":" + m.group(3) + " Uhr";
                result = result.replace(m.group(1), newDate);
            }
        }

        // "19.16 Uhr" -> "19:16 Uhr"
        pattern = Pattern.compile("\\b(\\d{1,2}.\\d{2}\\sUhr)\\b", Pattern.CASE_INSENSITIVE);
        // The unescaped dot in the pattern matches any character, but only literal dots are
        // replaced, so "19:16 Uhr" passes through unchanged.
        m = pattern.matcher(input);
        while(m.find()) {
            String newDate = m.group(1).replace(".", ":");
            result = result.replace(m.group(1), newDate);
        }

        return result;
    }

    /**
     * Removes the opening command phrase; String.replace drops every literal occurrence of the
     * matched text, and any whitespace left after it stays.
     */
    @Override
    protected String cutLeadingCommand(String expression) {
        Matcher leadingCommandMatcher = DE_LEADING_COMMAND_PATTERN.matcher(expression);
        if (leadingCommandMatcher.find()) {
            expression = expression.replace(leadingCommandMatcher.group(1), "");
        }
        return expression;
    }

    /**
     * Matches "in", "in der/den/dem", "im" and "am" as location lead-ins when not preceded by a
     * letter, digit, underscore or hyphen.
     */
    @Override
    public String getLocationExpression() {
        return "(?<![\\w-])(?i)(in\\s*(der|den|dem)?|im|am)\\b";
    }

    /**
     * Subtask lists are split at the whole word "und", case-insensitively.
     */
    @Override
    protected String getSubtasksSplitExpression() {
        return "\\b(?i)(und)\\b";
    }
}
