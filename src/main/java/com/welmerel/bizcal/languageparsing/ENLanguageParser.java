/*
 * Turns English event phrases into calendar data by supplying the word lists and regular
 * expressions that the inherited LanguageParser logic asks for, and by parsing duration,
 * recurrence and reminder phrases itself. Parsing works on the inherited input text mInput and
 * writes its results as Intent extras: end and begin times, an "rrule" recurrence string, and
 * "repetition_*" text pieces that tell the caller which words were consumed. Reminder parsing also
 * records the character span of the matched text in the inherited mMarkerList. When the Intent has
 * no begin time, the duration and monthly recurrence code fall back to the inherited reference
 * values (mTimeInMillisBefore, dayOfMonthBefore, mWeekDayBefore).
 */
package com.welmerel.bizcal.languageparsing;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.provider.CalendarContract;

import com.android.calendarcommon2.EventRecurrence;
import com.zaltebex.chrono.parser.en.EnglishConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ENLanguageParser extends LanguageParser {
    /**
     * Words that introduce a component such as "location: ..." or "remind me ..."; the superclass
     * reads them through the getter overrides further down.
     */
    final private static String[] EN_LOCATION_IDENTIFIER = {"location", "address"};
    final private static String[] EN_DESCRIPTION_IDENTIFIER = {"description"};
    final private static String[] EN_TITLE_IDENTIFIER = {"title"};
    final private static String[] EN_REMINDER_IDENTIFIER = {"reminder", "remind me"};
    final private static String[] EN_SUBTASKS_IDENTIFIER = {"task", "tasks"};
    /**
     * The entry at index i spells the number i + 1, from "one" up to "thirty".
     */
    private final static String[] EN_NUMBERS_AS_TEXT = {"one", "two", "three", "four", "five",
            "six", "seven", "eight", "nine", "ten", "eleven", "twelve", "thirteen", "fourteen",
            "fifteen", "sixteen", "seventeen", "eighteen", "nineteen", "twenty", "twenty-one",
            "twenty-two", "twenty-three", "twenty-four", "twenty-five", "twenty-six",
            "twenty-seven", "twenty-eight", "twenty-nine", "thirty"};
    /**
     * Entries are regular-expression fragments, not plain words: the dots in "a.m." are escaped,
     * and "all(?:-|\s)day" matches both "all-day" and "all day".
     */
    private static final String[] EN_KEYWORDS = {"january", "february", "march", "april", "may",
            "june", "july", "august", "september", "october", "november", "december", "monday",
            "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday", "a\\.m\\.",
            "p\\.m\\.", "o'clock", "morning", "evening", "afternoon", "next", "tomorrow", "today",
            "yesterday", "now", "hours", "minutes", "week", "month", "all(?:\\-|\\s)day", "title"};
    /**
     * Filler words and start/end verbs, matched case-insensitively; "starting from" is one
     * alternative, so it is handled as a single unit.
     */
    private static final Pattern EN_FILTER_OUT_SINGLE_WORDS_PATTERN = Pattern.compile("the|a|an|(?:starting\\s)?from|start(?:ing|s)?|begin(?:ning|s)?|end(?:ing|s)?|set|at|to|and|in|on", Pattern.CASE_INSENSITIVE);
    /**
     * Only a command at the very start of the text counts, such as "create an event" or "add
     * appointment".
     */
    private static final Pattern EN_LEADING_COMMAND_PATTERN = Pattern.compile("^((?:create|add)\\s(?:an?\\s)?(?:event|appointment))", Pattern.CASE_INSENSITIVE);
    /**
     * Accepts "all day", "all-day", "allday", "all day long", "all day event" and "the whole day".
     */
    private static final Pattern EN_ALL_DAY_PATTERN = Pattern.compile("\\b(all(-|\\s)?day(\\slong|\\sevent)?|the\\swhole\\sday)\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Group 3 is the amount and group 4 the unit. Groups 6 and 7 hold an optional extra minute
     * count ("and 30 minutes"). Group 2 is a leading "for"/"duration" and group 8 a trailing
     * "long"; the duration parser needs one of these two.
     */
    protected static final Pattern EN_DURATION_PATTERN = Pattern.compile("\\b((for\\s|duration\\s)?((?:one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve)|[0-9]+|an?(?:\\s*few)?|half(?:\\s*an?)?)\\s*(min(?:ute)?s?|hours?|days?|weeks?)\\s*(and\\s)?((?:one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve)|[0-9]+)?\\s*(min(?:ute)?s?)?(\\s*long)?)\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Wrapped in .* on both sides because it is used with matches() on a whole reminder phrase.
     */
    protected static final Pattern EN_REMINDER_ON_TIME_PATTERN = Pattern.compile(".*\\b(on\\stime|start\\sof\\s(the\\s)?event)\\b.*", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the amount (digits, a number word up to twelve, "a"/"an" or "half an") and group
     * 2 the unit.
     */
    protected static final Pattern EN_REMINDER_PATTERN = Pattern.compile(".*\\b((?:one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve)|[0-9]+|half(?:\\s*an?)?|an?)\\s*(min(?:ute)?s?|hours?|days?|weeks?)\\b.*", Pattern.CASE_INSENSITIVE);
    /**
     * True when the text ends in a start verb, such as "starting".
     */
    protected static final Pattern EN_REPETITION_START_PATTERN = Pattern.compile(".*(begin|beginning|start|starting)$", Pattern.CASE_INSENSITIVE);
    //group(2): complete repetition expression
    protected static final Pattern EN_RECURRENCE_WEEKLY_PATTERN = Pattern.compile(
            "(\\W|^)(((repetition|repeating|recurring|repeated)\\s)?((weekly\\s)?(on\\s)?(?:every|each)\\s|weekly\\s(on\\s)?|(in\\s|on\\s)?every\\s(([0-9]{1,2})(?:st|nd|rd|th|\\.)?\\s|" + EnglishConstants.ORDINAL_WORDS_PATTERN + "\\s)?weeks?\\s(on\\s)?|(in\\s|on\\s)?every\\sother\\sweek\\s(on\\s)?)(([0-9]{1,2})\\.?\\s|" + EnglishConstants.ORDINAL_WORDS_PATTERN + "\\s|other\\s)?(sunday|monday|tuesday|wednesday|thursday|friday|saturday)|(weekly|(?:in\\s|on\\s)?every\\sother\\sweek|(?:in\\s|on\\s)?every\\s(([0-9]{1,2})(?:st|nd|rd|th|\\.)?\\s|" + EnglishConstants.ORDINAL_WORDS_PATTERN+"\\s)?weeks?))(?=\\W|$)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Covers "every 2nd month (on the)", "monthly on the/every" and "every 15th of the month".
     * Groups 7 and 8 carry a month interval, and groups 14 and 15 carry a day of the month.
     */
    protected static final Pattern EN_RECURRENCE_MONTHLY_BY_DAY_PATTERN = Pattern.compile("(\\W|^)(((repetition|repeating|recurring|repeated)\\s)?((on\\s)?every\\s(([0-9]{1,2})(?:st|nd|rd|th|\\.)?\\s|" + EnglishConstants.ORDINAL_WORDS_PATTERN + "\\s)?month(\\son(\\sthe)?)?|monthly(\\son(\\sthe|\\severy)?)|(on\\s)?every\\s(([0-9]{1,2})(?:st|nd|rd|th|\\.)?\\s|" + EnglishConstants.ORDINAL_WORDS_PATTERN + "\\s)of\\sthe\\smonth))(?=\\W|$)",
            Pattern.CASE_INSENSITIVE);


    //monthly by week of month and day
    // (every|monthly) (nth (day) of the month)
    protected static final Pattern EN_RECURRENCE_MONTHLY_BY_WEEK_PATTERN = Pattern.compile("(\\W|^)(((repetition|repeating|recurring|repeated)\\s)?((on\\s)?every\\s(([1-5]{1})(?:st|nd|rd|th|\\.)?\\s|" + EnglishConstants.ORDINAL_WORDS_PATTERN + "\\s|last\\s)(sunday|monday|tuesday|wednesday|thursday|friday|saturday)\\sof\\s(the\\s)?month|monthly\\s(on(\\sthe)?|(on\\s)?every)\\s(([1-5]{1})(?:st|nd|rd|th|\\.)?\\s|" + EnglishConstants.ORDINAL_WORDS_PATTERN + "\\s|last\\s)(sunday|monday|tuesday|wednesday|thursday|friday|saturday)))(?=\\W|$)",
            Pattern.CASE_INSENSITIVE);


    /**
     * Only matches the fixed wording "every last day of (the) month", with optional "on" and a
     * repetition word in front.
     */
    protected static final Pattern EN_RECURRENCE_MONTHLY_LAST_DAY_PATTERN = Pattern.compile(
            "(\\W|^)(((repetition|repeating|recurring|repeated)\\s)?((on\\s)?every\\slast\\sday\\sof\\s(the\\s)?month))(?=\\W|$)",
            Pattern.CASE_INSENSITIVE);

    /**
     * "every 3rd day" puts the interval into groups 8/9, while "daily", "everyday" and "every day"
     * leave them empty.
     */
    protected static final Pattern EN_RECURRENCE_DAILY_PATTERN = Pattern.compile("(\\W|^)(((repetition|repeating|recurring|repeated)\\s)?((daily\\s)?(on\\s)?every\\s(([0-9]{1,2})(?:st|nd|rd|th|\\.)?\\s?|" + EnglishConstants.ORDINAL_WORDS_PATTERN + "\\s)?day|daily|everyday))(?=\\W|$)", Pattern.CASE_INSENSITIVE);

    /**
     * Same layout as the daily pattern with "year"/"yearly", so groups 7/8 carry the interval.
     */
    protected static final Pattern EN_RECURRENCE_YEARLY_PATTERN = Pattern.compile("(\\W|^)(((repetition|repeating|recurring|repeated)\\s)?((in\\s|on\\s)?every\\s(([0-9]{1,2})(?:st|nd|rd|th|\\.)?\\s?|" + EnglishConstants.ORDINAL_WORDS_PATTERN + "\\s)?year|yearly))(?=\\W|$)", Pattern.CASE_INSENSITIVE);

    public ENLanguageParser() {}

    /**
     * Passes every setting to LanguageParser unchanged.
     */
    public ENLanguageParser(ArrayList<String> input, boolean subtasksAllowed, boolean checkSubtasks, boolean doEventCreatedFromTask, int weekNumberFirstDay, int firstStartHour, int minuteStep, long defaultDuration, boolean isAllDayEnabled, Context context){
        super(input, subtasksAllowed, checkSubtasks, doEventCreatedFromTask, weekNumberFirstDay, firstStartHour, minuteStep, defaultDuration, isAllDayEnabled, context);
    }

    @Override
    protected String parseDurationTerm(Intent intent){
        // "beginTime" is the string value of CalendarContract.EXTRA_EVENT_BEGIN_TIME, so an
        // already parsed start time is used. Without one, the inherited reference time is used.
        long startTime = intent.getLongExtra("beginTime", -1);
        if (startTime == -1) {
            startTime = mTimeInMillisBefore;
        }
        Matcher matcher = EN_DURATION_PATTERN.matcher(mInput);
        String remainingInput = null;

        // A bare "2 hours" in a sentence is not taken as a duration; the phrase needs the marker
        // of group 2 or group 8. For example, "for 2 hours" passes, and so does "2 hours long".
        if (matcher.find() && (matcher.group(2) != null || matcher.group(8) != null)) {
            remainingInput = matcher.group(1).trim();

            Calendar endTime = Calendar.getInstance();
            endTime.setTimeInMillis(startTime);

            String durationFirstString = matcher.group(3).toLowerCase();
            double durationFirst = 0;
            // The amount is resolved in order: a number word, then "a"/"an" as 1, then "few" as 3,
            // then "half" as 0.5, then digits. An unparsable value stays 0.
            if(EnglishConstants.valueForNumber(durationFirstString) != -1) {
                durationFirst = EnglishConstants.valueForNumber(durationFirstString);
            } else if("a".equals(durationFirstString) || "an".equals(durationFirstString)){
                durationFirst = 1;
            } else  if(durationFirstString.matches(".*few.*")){
                durationFirst = 3;
            } else if(durationFirstString.matches(".*half.*")){
                durationFirst = 0.5;
            } else {
                try {
                    durationFirst = Integer.valueOf(durationFirstString);
                } catch (NumberFormatException e){
                    //ignore
                }
            }
            String durationFirstUnit = matcher.group(4).toLowerCase();
            // Hours are converted to minutes before rounding, so "half an hour long" adds 30
            // minutes. "for 2 hours and 30 minutes" adds 120 and then 30.
            if(durationFirstUnit.matches("hour.*")){
                endTime.add(Calendar.MINUTE, (int)Math.round(60 * durationFirst));

                String firstMinutes = matcher.group(6);
                // The second amount is only parsed with Integer.valueOf. It is only added when its
                // unit is minutes.
                if(firstMinutes != null){
                    double durationSecond = 0;
                    try {
                        durationSecond = Integer.valueOf(firstMinutes);
                    } catch (NumberFormatException e){
                        //ignore
                    }
                    String durationSecondUnit = matcher.group(7);
                    if(durationSecondUnit != null && durationSecondUnit.toLowerCase().matches("min.*")){
                        endTime.add(Calendar.MINUTE, (int)Math.round(durationSecond));
                    }
                }
                intent.putExtra("duration_time", true);
            } else if(durationFirstUnit.matches("min.*")){
                endTime.add(Calendar.MINUTE, (int)Math.round(durationFirst));
                intent.putExtra("duration_time", true);
            } else if(durationFirstUnit.matches("day.*")){
                endTime.add(Calendar.DAY_OF_YEAR, (int) Math.round(durationFirst));
                intent.putExtra("duration_days", true);
            } else if(durationFirstUnit.matches("week.*")){
                intent.putExtra("duration_days", true);
                endTime.add(Calendar.DAY_OF_YEAR, 7 * (int) Math.round(durationFirst));
            }
            // An end time equal to the start (for example "for 0 minutes") writes no times, but
            // the duration flag and the return value stay.
            if(endTime.getTimeInMillis() != startTime) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis());
                // A begin time is added only if none is present, so a start parsed earlier is
                // never overwritten.
                if(!intent.hasExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME)) {
                    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime);
                }
            }
        }
        return remainingInput;
    }


    @Override
    protected String parseRepetitionTerm(Intent intent, int dayOfMonthBefore){
        String repetitionInput = null;
        Matcher monthlyByWeekMatcher = EN_RECURRENCE_MONTHLY_BY_WEEK_PATTERN.matcher(mInput);
        if (monthlyByWeekMatcher.find()) {
            repetitionInput = parseMonthlyByWeekRepetition(monthlyByWeekMatcher, intent);
        } else {
            Matcher monthlyByDayMatcher = EN_RECURRENCE_MONTHLY_BY_DAY_PATTERN.matcher(mInput);
            if (monthlyByDayMatcher.find()) {
                repetitionInput = parseMonthlyByDayRepetition(monthlyByDayMatcher, intent, dayOfMonthBefore);
            } else {
                Matcher monthlyLastDayMatcher = EN_RECURRENCE_MONTHLY_LAST_DAY_PATTERN.matcher(mInput);
                if (monthlyLastDayMatcher.find()) {
                    repetitionInput = parseMonthlyLastDayRepetition(monthlyLastDayMatcher, intent);
                } else {
                    Matcher weeklyMatcher = EN_RECURRENCE_WEEKLY_PATTERN.matcher(mInput);
                    if (weeklyMatcher.find()) {
                        repetitionInput = parseWeeklyRepetition(weeklyMatcher, intent);
                    } else {
                        Matcher dailyMatcher = EN_RECURRENCE_DAILY_PATTERN.matcher(mInput);
                        if(dailyMatcher.find()) {
                            repetitionInput = parseDailyRepetition(dailyMatcher, intent);
                        } else {
                            Matcher yearlyMatcher = EN_RECURRENCE_YEARLY_PATTERN.matcher(mInput);
                            if(yearlyMatcher.find()) {
                                repetitionInput = parseYearlyRepetition(yearlyMatcher, intent);
                            }
                        }
                    }
                }
            }
        }
        return repetitionInput;
    }

    @Override
    protected Pattern getRepetitionStartPattern(){
        return EN_REPETITION_START_PATTERN;
    }

    @Override
    public Pattern getRepetitionWeeklyPattern() {
        return EN_RECURRENCE_WEEKLY_PATTERN;
    }

    @Override
    public Pattern getRepetitionMonthlyByDayPattern() {
        return EN_RECURRENCE_MONTHLY_BY_DAY_PATTERN;
    }

    @Override
    public Pattern getRepetitionMonthlyByWeekPattern() {
        return EN_RECURRENCE_MONTHLY_BY_WEEK_PATTERN;
    }

    //monthly by week of the month
    private String parseMonthlyByWeekRepetition(Matcher matcher, Intent intent){
        int weekNum = -1;
        // Digits are preferred over the ordinal word, and the first position (before "of the
        // month") over the second (after "monthly on").
        if(matcher.group(8) != null){
            weekNum = Integer.valueOf(matcher.group(8));
        } else if(matcher.group(7) != null){
            weekNum = Arrays.asList(EnglishConstants.ORDINAL_WORDS).indexOf(matcher.group(7).trim().toLowerCase());
            // An unknown word gives index -1. For "last" it is replaced by -42, so that after the
            // increment below it becomes the unique value -41.
            if(weekNum == -1 && matcher.group(7).startsWith("last")) weekNum = -42; //marker for "last"
            weekNum++; //because we need 1 based values here
        } else if(matcher.group(15) != null){
            weekNum = Integer.valueOf(matcher.group(15));
        } else if(matcher.group(14) != null){
            weekNum = Arrays.asList(EnglishConstants.ORDINAL_WORDS).indexOf(matcher.group(14).trim().toLowerCase());
            if(weekNum == -1 && matcher.group(14).startsWith("last")) weekNum = -42; //marker for "last"
            weekNum++; //because we need 1 based values here
        }
        // -41 means "last" and becomes -1, which in a recurrence rule counts the last occurrence
        // in the month. For example, "every last friday of the month" gives week -1 and Friday.
        if(weekNum == -41) {
            weekNum = -1;
        } else if(weekNum < 1 || weekNum > 5){
            return null; //not valid
        }
        //day of week
        String weekDayString = matcher.group(9); //first position
        if(weekDayString == null) weekDayString = matcher.group(16); //second position
        // The weekday is a Calendar day constant; calendarDay2Day converts it into
        // EventRecurrence's own day constant.
        int weekDay = EnglishConstants.valueForDayOfWeek(weekDayString);
        EventRecurrence recurrence = new EventRecurrence();
        recurrence.freq = EventRecurrence.MONTHLY;
        recurrence.interval = 1;

        recurrence.byday = new int[1];
        recurrence.bydayNum = new int[1];

        // Set the week day
        recurrence.bydayCount = 1;
        recurrence.byday[0] = EventRecurrence.calendarDay2Day(weekDay);
        recurrence.bydayNum[0] = weekNum;
        String fullRepetitionString = matcher.group(2);
        intent.putExtra("rrule", recurrence.toString());
        intent.putExtra("monthly_week_num", weekNum);
        intent.putExtra("monthly_weekday", weekDay);
        intent.putExtra("repetition_complete", fullRepetitionString);
        // The first part is the phrase without its weekday, "of the month" and a following "from
        // the". The second part is whatever follows the weekday in the phrase, and it is only
        // stored when something is left.
        intent.putExtra("repetition_first", fullRepetitionString.replaceFirst("\\b(?i)(sunday|monday|tuesday|wednesday|thursday|friday|saturday)(\\s(of(\\sthe)?)\\smonth)?(\\sfrom(\\sthe)?)?\\b","").trim());
        // Finds the first occurrence of the weekday in the matched phrase.
        int indexOfDay = fullRepetitionString.indexOf(weekDayString) + weekDayString.length();
        if(fullRepetitionString.length() > indexOfDay) {
            intent.putExtra("repetition_second", fullRepetitionString.substring(indexOfDay));
        }
        return intent.getStringExtra("repetition_first");
    }

    private String parseMonthlyLastDayRepetition(Matcher matcher, Intent intent){
        EventRecurrence recurrence = new EventRecurrence();
        recurrence.freq = EventRecurrence.MONTHLY;
        recurrence.interval = 1;

        // Set the month day
        recurrence.bymonthdayCount = 1;
        recurrence.bymonthday = new int[1];
        // A month day of -1 counts from the end of the month, so the event falls on the last day
        // of each month.
        recurrence.bymonthday[0] = -1;
        String fullRepetitionString = matcher.group(2);
        intent.putExtra("rrule", recurrence.toString());
        intent.putExtra("repetition_complete", fullRepetitionString);
        intent.putExtra("repetition_first", fullRepetitionString);
        intent.putExtra("monthly_last", true);
        return fullRepetitionString;
    }

    private String parseDailyRepetition(Matcher matcher, Intent intent){
        // "every 3rd day" gives interval 3. "every third day" gives the word's list index plus
        // one. An unknown word (index -1 + 1 = 0) or a plain "daily" ends up at the minimum
        // interval of 1.
        int interval = -1;
        if(matcher.group(9) != null){
            interval = Integer.valueOf(matcher.group(9));
        } else if(matcher.group(8) != null){
            interval = Arrays.asList(EnglishConstants.ORDINAL_WORDS).indexOf(matcher.group(8).trim().toLowerCase()) + 1; //because we need 1 based values here
        }
        if(interval < 1) interval = 1;
        EventRecurrence recurrence = new EventRecurrence();
        recurrence.freq = EventRecurrence.DAILY;
        recurrence.interval = interval;
        String fullRepetitionString = matcher.group(2);
        intent.putExtra("rrule", recurrence.toString());
        intent.putExtra("repetition_complete", fullRepetitionString);
        intent.putExtra("repetition_first", fullRepetitionString);
        return intent.getStringExtra("repetition_first");
    }

    private String parseYearlyRepetition(Matcher matcher, Intent intent){
        // Same interval rules as the daily parser. For example, "every 2nd year" gives interval 2,
        // and "yearly" gives 1.
        int interval = -1;
        if(matcher.group(8) != null){
            interval = Integer.valueOf(matcher.group(8));
        } else if(matcher.group(7) != null){
            interval = Arrays.asList(EnglishConstants.ORDINAL_WORDS).indexOf(matcher.group(7).trim().toLowerCase()) + 1; //because we need 1 based values here
        }
        if(interval < 1) interval = 1;
        EventRecurrence recurrence = new EventRecurrence();
        recurrence.freq = EventRecurrence.YEARLY;
        recurrence.interval = interval;
        String fullRepetitionString = matcher.group(2);
        intent.putExtra("rrule", recurrence.toString());
        intent.putExtra("repetition_complete", fullRepetitionString);
        intent.putExtra("repetition_first", fullRepetitionString);
        return intent.getStringExtra("repetition_first");
    }

    private String parseWeeklyRepetition(Matcher matcher, Intent intent){
        // The interval is taken from the first form present. First comes the number or word right
        // before the weekday ("every 2nd monday", "every other monday" gives 2). Then the number
        // before "week" ("every 3 weeks on monday"), then "every other week on ...", and then the
        // forms without a weekday.
        int interval = -1;
        if(matcher.group(16) != null){
            interval = Integer.valueOf(matcher.group(16));
        } else if(matcher.group(15) != null){
            if("other".equals(matcher.group(15).trim())) interval = 2;
            else interval = Arrays.asList(EnglishConstants.ORDINAL_WORDS).indexOf(matcher.group(15).trim().toLowerCase()) + 1; //because we need 1 based values here
        } else if(matcher.group(11) != null){
            interval = Integer.valueOf(matcher.group(11));
        } else if(matcher.group(10) != null){
            interval = Arrays.asList(EnglishConstants.ORDINAL_WORDS).indexOf(matcher.group(10).trim().toLowerCase()) + 1; //because we need 1 based values here
        } else if(matcher.group(5) != null && matcher.group(5).contains("every other week")){
            interval = 2;
        } else if(matcher.group(18) != null){
            if(matcher.group(20) != null){
                interval = Integer.valueOf(matcher.group(20));
            } else if(matcher.group(19) != null){
                interval = Arrays.asList(EnglishConstants.ORDINAL_WORDS).indexOf(matcher.group(19).trim().toLowerCase()) + 1; //because we need 1 based values here
            } else if(matcher.group(18).contains("every other week")){
                interval = 2;
            }
        }
        if(interval < 1) interval = 1;
        int weekDay = -1;
        // The forms without a weekday ("weekly", "every 3rd week") repeat on the weekday of the
        // inherited reference date.
        if(matcher.group(18) != null) {
            weekDay = EventRecurrence.calendarDay2Day(mWeekDayBefore);
        } else {
            weekDay = EventRecurrence.calendarDay2Day(EnglishConstants.valueForDayOfWeek(matcher.group(17)));
        }

        EventRecurrence recurrence = new EventRecurrence();
        recurrence.freq = EventRecurrence.WEEKLY;
        recurrence.interval = interval;

        // Set the week day
        recurrence.bydayCount = 1;
        recurrence.byday = new int[1];
        recurrence.bydayNum = new int[1];
        // A week number of 0 means every matching weekday, with no position inside the month.
        recurrence.bydayNum[0] = 0; //number of week n/a
        recurrence.byday[0] = weekDay;

        String fullRepetitionString = matcher.group(2);
        intent.putExtra("rrule", recurrence.toString());
        intent.putExtra("repetition_complete", fullRepetitionString);
        // Removes only the first "on <weekday>", so the stored first part is the interval wording
        // alone, for example "every other week".
        intent.putExtra("repetition_first", fullRepetitionString.replaceFirst("\\b(?i)(on\\s)?(sunday|monday|tuesday|wednesday|thursday|friday|saturday)\\b","").trim()); //must be without day
        return intent.getStringExtra("repetition_first");
    }

    @Override
    protected String parseMonthlyByDayRepetition(Intent intent, int dayOfMonthBefore){
        Matcher matcher = EN_RECURRENCE_MONTHLY_BY_DAY_PATTERN.matcher(mInput);
        return matcher.find() ? parseMonthlyByDayRepetition(matcher, intent, dayOfMonthBefore) : null;
    }

    private String parseMonthlyByDayRepetition(Matcher matcher, Intent intent, int dayOfMonthBefore){
        // Either a month interval ("every 2nd month") or a day of the month ("every 15th of the
        // month") is read, never both, because they come from different alternatives.
        int interval = -1;
        int day = -1;
        if(matcher.group(8) != null){
            interval = Integer.valueOf(matcher.group(8));
        } else if(matcher.group(7) != null) {
            interval = Arrays.asList(EnglishConstants.ORDINAL_WORDS).indexOf(matcher.group(7).trim().toLowerCase()) + 1;
        } else if(matcher.group(15) != null) {
            day = Integer.valueOf(matcher.group(15));
        } else if(matcher.group(14) != null) {
            day = Arrays.asList(EnglishConstants.ORDINAL_WORDS).indexOf(matcher.group(14).trim().toLowerCase()) + 1;
        }
        if(interval < 1) interval = 1;
        // An unset or impossible day (for example "every 40th of the month") falls back to the
        // reference day of the month. A begin time already in the Intent overrides that reference.
        if(day <1 || day > 31){
            day = dayOfMonthBefore;
            //get day from reference date
            long startTime = intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, -1);
            if(startTime != -1) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(startTime);
                day = c.get(Calendar.DAY_OF_MONTH);
            }
        }
        EventRecurrence recurrence = new EventRecurrence();
        recurrence.freq = EventRecurrence.MONTHLY;
        recurrence.interval = interval;

        // Set the month day
        recurrence.bymonthdayCount = 1;
        recurrence.bymonthday = new int[1];
        recurrence.bymonthday[0] = day;
        String fullRepetitionString = matcher.group(2);
        intent.putExtra("rrule", recurrence.toString());
        intent.putExtra("monthly_by_day", true);
        intent.putExtra("repetition_complete", fullRepetitionString);
        // Strips a trailing "on the"/"on every" and a "from (the)" from the stored first part.
        intent.putExtra("repetition_first", fullRepetitionString.replaceFirst("\\b(?i)(\\son(\\sthe)?$|\\son\\severy$|from|from\\sthe)\\b", "").trim());
        // Group 14 is set whenever the "every <nth> of the month" form matched. The first part is
        // then empty, which is what the method returns, and the second part is the text after the
        // ordinal, such as "of the month".
        if(matcher.group(14) != null) {
            int indexOfOrdinal = fullRepetitionString.indexOf(matcher.group(14)) + matcher.group(14).length();
            intent.putExtra("repetition_first", "");
            intent.putExtra("repetition_second", fullRepetitionString.substring(indexOfOrdinal).trim());
        }
        return intent.getStringExtra("repetition_first");
    }

    @Override
    protected int parseReminderExpression(String reminderExpression, String keyword){
        if(reminderExpression.trim().length() == 0) return -1;
        Matcher onTimeMatcher = EN_REMINDER_ON_TIME_PATTERN.matcher(reminderExpression);
        if(onTimeMatcher.matches()){
            // The search for the reminder text starts after the first occurrence of the keyword,
            // so an earlier identical number in the input is not marked.
            int keywordIndex = mInput.toLowerCase().indexOf(keyword) + keyword.length();
            int reminderIndex = mInput.indexOf(onTimeMatcher.group(1), keywordIndex);
            mMarkerList.add(new Point(reminderIndex, reminderIndex + onTimeMatcher.group(1).length()));
            return 0;
        }
        Matcher reminderLengthMatcher = EN_REMINDER_PATTERN.matcher(reminderExpression);
        if(reminderLengthMatcher.matches()){
            String reminderLengthFirstString = reminderLengthMatcher.group(1).toLowerCase();
            double reminderLengthFirst = 0;
            // Same amount rules as the duration parser, except that there is no "few". An
            // unparsable amount makes the method return 0 at once.
            if(EnglishConstants.valueForNumber(reminderLengthFirstString) != -1) {
                reminderLengthFirst = EnglishConstants.valueForNumber(reminderLengthFirstString);
            } else if("a".equals(reminderLengthFirstString) || "an".equals(reminderLengthFirstString)){
                reminderLengthFirst = 1;
            } else if(reminderLengthFirstString.matches(".*half.*")){
                reminderLengthFirst = 0.5;
            } else {
                try {
                    reminderLengthFirst = Integer.valueOf(reminderLengthFirstString);
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
            String reminderLengthUnit = reminderLengthMatcher.group(2).toLowerCase();
            final String REMINDER_UNITS_PATTERN = "(day|week|hour|min).*";
            if(reminderLengthUnit.matches(REMINDER_UNITS_PATTERN)){
                // Days and weeks are rounded before scaling, while hours are scaled first. So
                // "half an hour" is 30 minutes, but "half a day" is Math.round(0.5) × 1440 = 1440.
                if(reminderLengthUnit.matches("day.*")){
                    reminderLengthFirst = 60 * 24 * Math.round(reminderLengthFirst);
                } else if(reminderLengthUnit.matches("week.*")){
                    reminderLengthFirst = 60  * 24 * 7 * Math.round(reminderLengthFirst);
                } else if(reminderLengthUnit.matches("hour.*")){
                    reminderLengthFirst = 60 * reminderLengthFirst;
                } else if(reminderLengthUnit.matches("min.*")){
                    reminderLengthFirst = Math.round(reminderLengthFirst);
                }
            }

            int keywordIndex = mInput.toLowerCase().indexOf(keyword) + keyword.length();
            int reminderIndex = mInput.indexOf(reminderLengthMatcher.group(1), keywordIndex);
            // The marker ends at amount length + unit length + 1, so it counts one separator
            // between them. For example, "2 hours" starting at 10 gives the span 10 to 17.
            mMarkerList.add(new Point(reminderIndex, reminderIndex + reminderLengthMatcher.group(1).length() + reminderLengthMatcher.group(2).length() + 1));
            return (int) Math.round(reminderLengthFirst);
        }
        return 0;
    }

    @Override
    public String getComponentsExpression() {
        // "task"/"tasks" is only recognised as a component keyword when subtasks are allowed.
        if(mSubtasksAllowed) {
            return "\\b(?i)(?:set\\s)?(location|address|reminder|remind\\sme|description|title|tasks?)\\b";
        } else {
            return "\\b(?i)(?:set\\s)?(location|address|reminder|remind\\sme|description|title)\\b";
        }
    }

    @Override
    protected String[] getLocationIdentifier(){
        return EN_LOCATION_IDENTIFIER;
    }

    @Override
    public String[] getReminderIdentifier(){
        return EN_REMINDER_IDENTIFIER;
    }

    @Override
    public String[] getDescriptionIdentifier(){
        return EN_DESCRIPTION_IDENTIFIER;
    }

    @Override
    protected String[] getTitleIdentifier(){
        return EN_TITLE_IDENTIFIER;
    }

    @Override
    protected String[] getSubtasksIdentifier(){
        return EN_SUBTASKS_IDENTIFIER;
    }

    @Override
    protected String[] getNumbersAsText(){
        return EN_NUMBERS_AS_TEXT;
    }

    @Override
    protected String[] getKeywords(){
        return EN_KEYWORDS;
    }

    @Override
    protected Pattern getFilterOutSingleWordsPattern(){
        return EN_FILTER_OUT_SINGLE_WORDS_PATTERN;
    }

    @Override
    protected Pattern getAllDayPattern(){
        return EN_ALL_DAY_PATTERN;
    }

    @Override
    protected String tryToOptimizeMatch(String s){
        return s;
    }

    @Override
    protected String cutLeadingCommand(String input){
        Matcher leadingCommandMatcher = EN_LEADING_COMMAND_PATTERN.matcher(input);
        if(leadingCommandMatcher.find()){
            return input.replace(leadingCommandMatcher.group(1), "");
        }
        return input;
    }

    @Override
    protected int countUnlikelyExpressions(String input){
        return 0;
    }

    @Override
    protected String removeIntroductoryExpression(String s){
        return s;
    }

    @Override
    public String getLocationExpression(){
        // The lookbehind stops "in", "at" or "on" from matching inside a word or after a hyphen.
        // "on time" is excluded so that the reminder phrase is not taken as a location.
        return "(?<![\\w-])(?i)(in\\s*(the)?|at|on(?!\\stime))\\b";
    }

    @Override
    protected String getSubtasksSplitExpression(){
        return "\\b(?i)(and)\\b";
    }

}
