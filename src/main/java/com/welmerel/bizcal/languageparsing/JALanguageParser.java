/*
 * Japanese-language rules for the shared LanguageParser base class, which holds the input text
 * (mInput), the marker list and the default settings. The duration, repetition and reminder
 * parsers run these regexes against the input and write their results as Intent extras such as
 * beginTime, endTime, rrule and the repetition_* keys, returning the matched phrase or a number of
 * minutes. Each numeric group is read first through JapaneseConstants.valueForNumber, which the
 * code treats as a miss when it returns -1, and then through Integer.valueOf. The remaining
 * overrides give the base class its identifier words, patterns and text clean-up steps for
 * Japanese.
 */
package com.welmerel.bizcal.languageparsing;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;

import com.android.calendarcommon2.EventRecurrence;
import com.zaltebex.chrono.parser.jp.JapaneseConstants;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JALanguageParser extends LanguageParser {

    /**
     * Words that introduce a location section. The same words are written out literally in
     * getComponentsExpression, so a change here must be copied there.
     */
    private static final String[] JA_LOCATION_IDENTIFIER = new String[] {
            "場所", "所", "アドレス"
    };
    /**
     * Words that introduce a description section. They are also listed literally in
     * getComponentsExpression.
     */
    private static final String[] JA_DESCRIPTION_IDENTIFIER = new String[] {
            "内容", "メモ"
    };
    private static final String[] JA_TITLE_IDENTIFIER = new String[] {
            "タイトル"
    };
    /**
     * Words that introduce a reminder section. They are also listed literally in
     * getComponentsExpression, in the same order.
     */
    private static final String[] JA_REMINDER_IDENTIFIER = new String[] {
            "リマインダー", "通知", "リマインダー設定",
            "通知作成"
    };
    /**
     * Words that introduce subtasks. getComponentsExpression includes them only when
     * mSubtasksAllowed is set.
     */
    private static final String[] JA_SUBTASKS_IDENTIFIER = new String[] {
            "サブタスク", "タスク"
    };
    private static final String[] JA_NUMBERS_AS_TEXT = new String[] {
    };
    private static final String[] JA_KEYWORDS = new String[] {
    };
    /**
     * Single particles handed to the base class through getFilterOutSingleWordsPattern. The
     * pattern has no anchors or boundaries, so it matches them anywhere in a string.
     */
    private static final Pattern JA_FILTER_OUT_SINGLE_WORDS_PATTERN =
            Pattern.compile("に|から|まで|と|の|は|で", Pattern.CASE_INSENSITIVE);
    /**
     * Matches は only at the very end of the input. removeIntroductoryExpression cuts the input at
     * this group's start.
     */
    private static final Pattern JA_INTRODUCTORY_EXPRESSION =
            Pattern.compile("(は)$", Pattern.CASE_INSENSITIVE);
    /**
     * All-day phrases, written with 一 or the digit 1 where a count appears. Each may be followed
     * by an optional の and an optional 予定.
     */
    private static final Pattern JA_ALL_DAY_PATTERN =
            Pattern.compile("(終日(?:の?(?:予定)?)?|(?:一|1)日中(?:の?(?:予定)?)?|全日(?:の?(?:予定)?)?|丸(?:一|1)日(?:の?(?:予定)?)?)",
                    Pattern.CASE_INSENSITIVE);

    /**
     * Groups: 1 is the whole phrase, 2 the optional 持続時間 prefix, 3 the number (ASCII or full-width
     * digits, kanji one to twelve, or 半), 4 the unit, 5 an extra minute count after 時間, and 6 a
     * trailing の. The lookbehind and lookahead reject a number directly preceded by, or a phrase
     * directly followed by, 繰り返し or 定期, so recurrence phrases are not read as durations.
     */
    protected static final Pattern JA_DURATION_PATTERN = Pattern.compile(
            "((持続時間)?(?<!(?:繰り返し|定期))([0-9０-９]+|(?:一|二|三|四|五|六|七|八|九|十|十一|十二)|半)(時間|分|日間|週間)" +
                    "(?:([0-9０-９]+|(?:一|二|三|四|五|六|七|八|九|十|十一|十二))分)?(の)?" +
                    "(?!(?:繰り返し|定期)))", Pattern.CASE_INSENSITIVE);
    /**
     * Phrases that put the reminder at the event's start. parseReminderExpression answers 0
     * minutes for them.
     */
    protected static final Pattern JA_REMINDER_ON_TIME_PATTERN = Pattern.compile(
            "(予定の(?:時間通り|はじまり|最初に?|スタート))",
            Pattern.CASE_INSENSITIVE);

    /**
     * Group 1 is the number and group 2 the unit: 分 alone, or 時間, 日, 日間 or 週間, each optionally
     * followed by 前.
     */
    protected static final Pattern JA_REMINDER_PATTERN = Pattern.compile(
            "([0-9０-９]+|(?:一|二|三|四|五|六|七|八|九|十|十一|十二))(分|時間前?|日(?:間前?)?|週間前?)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Returned by getRepetitionStartPattern. It matches any input ending in one of the listed
     * words.
     */
    protected static final Pattern JA_REPETITION_START_PATTERN = Pattern.compile(
            ".*(begin|beginning|start|starting)$", Pattern.CASE_INSENSITIVE);

    /**
     * Groups: 1 is the whole phrase, 2 the 毎/各/例/隔 before 週, 3 a count after 毎/各/例/繰り返す間隔, 4 a
     * count before ごと, 5 a count before 置き/おき, 6 the weekday in the first branch and 7 its
     * particle, 8 the weekday in the bare 毎/各/例 plus weekday branch and 9 its particle.
     * parseWeeklyRepetition depends on these numbers.
     */
    protected static final Pattern JA_RECURRENCE_WEEKLY_PATTERN = Pattern.compile(
            "((?:繰り返し|定期)?(?:(?:(毎|各|例|隔)週|(?:毎|各|例|繰り返す間隔)([0-9０-９]+|(?:一|二|三|四|五|六|七|八|九|十|十一|十二))週間|週刊の|週一回|([0-9０-９]+|(?:一|二|三|四|五|六|七|八|九|十|十一|十二))週間?ごと|([0-9０-９]+|(?:一|二|三|四|五|六|七|八|九|十|十一|十二))週間?(?:置|お)き(?:に|の)?)((?:日|月)曜日?|(?:火|水|木|金|土)(?:曜日?)?)?(に|の)?|(?:毎|各|例)((?:日|月)曜日?|(?:火|水|木|金|土)(?:曜日?)?)(に|の)?)(?:繰り返し|定期)?)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Groups: 1 is the whole phrase, 2 a 隔 before an explicit day number, 3 that day number, 4 a 隔
     * in the branch without a number, and 5 its particle. The (?!曜) lookahead keeps a weekday such
     * as 月曜 from being read as a month.
     */
    protected static final Pattern JA_RECURRENCE_MONTHLY_BY_DAY_PATTERN = Pattern.compile(
            "((?:繰り返し|定期)?(?:(?:(?:毎|各|例|(隔))月|月ごと)([0-9０-９]+|(?:一|二|三|四|五|六|七|八|九|十|十一|十二))日に|(?:毎|各|例|(隔))月(?!曜)(に|の)?|月(?:々|例|次|刊)の|月一回(?:に|の)?)(?:繰り返し|定期)?)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Group 2 is the ordinal after 第, group 3 is 最終 or 最後 (the last occurrence), and group 4 is
     * the weekday. The pattern requires one of groups 2 and 3.
     */
    protected static final Pattern JA_RECURRENCE_MONTHLY_BY_WEEK_PATTERN = Pattern.compile("((?:繰り返し|定期)?毎月(?:第([0-9０-９]+|(?:一|二|三|四|五|六|七|八|九|十|十一|十二))|(最終|最後))((?:日|月)曜日?|(?:火|水|木|金|土)(?:曜日?)?)(?:に|の)?(?:繰り返し|定期)?)", Pattern.CASE_INSENSITIVE);
    protected static final Pattern JA_RECURRENCE_MONTHLY_LAST_DAY_PATTERN = Pattern.compile("((?:繰り返し|定期)?月の最終日(?:に|の)?(?:繰り返し|定期)?)", Pattern.CASE_INSENSITIVE);
    /**
     * Group 2 is 毎/各/例/隔 before 日, and group 3 is a count before 日置き or 日おき. 日ごと and 日刊の set
     * neither group.
     */
    protected static final Pattern JA_RECURRENCE_DAILY_PATTERN = Pattern.compile(
            "((?:繰り返し|定期)?(?:(?:(毎|各|例|隔)日|日ごと)(?:に|の)?|日刊の|([0-9０-９]+|(?:一|二|三|四|五|六|七|八|九|十|十一|十二))日(?:置|お)き(?:に|の)?)(?:繰り返し|定期)?)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Group 2 is the count before 年置き or 年おき. The 毎年 and 年一回 forms leave it null.
     */
    protected static final Pattern JA_RECURRENCE_YEARLY_PATTERN = Pattern.compile("((?:繰り返し|定期)?(?:(?:(?:毎|各|例)年|年[1|一]回)(?:に|の)?|([0-9０-９]+|(?:一|二|三|四|五|六|七|八|九|十|十一|十二))年(?:置|お)き(?:に|の)?)(?:繰り返し|定期)?)",
            Pattern.CASE_INSENSITIVE);

    public JALanguageParser() {
        super();
    }

    /**
     * Forwards every setting to the base class unchanged.
     */
    public JALanguageParser(ArrayList<String> enabledPlugins, boolean subtasksAllowed, boolean durationAllowed,
                            boolean reminderAllowed, int hourOfDay, int minute, int defaultDuration, long timeInMillisBefore,
                            boolean detectOnlyExactTime, Context context) {
        super(enabledPlugins, subtasksAllowed, durationAllowed, reminderAllowed, hourOfDay, minute,
                defaultDuration, timeInMillisBefore, detectOnlyExactTime, context);
    }

    /**
     * Start time comes from the beginTime extra if present, otherwise from mTimeInMillisBefore.
     * Returns the trimmed phrase, or null when no phrase qualifies.
     */
    @Override
    protected String parseDurationTerm(Intent resultIntent) {

        // get start time
        long beginTime = resultIntent.getLongExtra("beginTime", -1L);
        if (beginTime == -1L)
            beginTime = mTimeInMillisBefore;
        // parse duration
        Matcher duration = JA_DURATION_PATTERN.matcher(mInput);
        String durationString = null;
        // Only the first match is checked, and it counts as a duration only when it carries the
        // 持続時間 prefix or the trailing の, so a bare 3時間 is ignored.
        if (duration.find() && (duration.group(2) != null || duration.group(6) != null)) {
            durationString = duration.group(1).trim();
            // start with begin date, so we just have to add to this
            Calendar end = Calendar.getInstance();
            end.setTimeInMillis(beginTime);

            double durationNumber;
            // The number is resolved as a kanji value, then 半 as 0.5, then Integer.valueOf. An
            // unparsable string leaves 0, which later adds nothing.
            String durationNumberString = duration.group(3).toLowerCase();
            if (JapaneseConstants.valueForNumber(durationNumberString) != -1)
                durationNumber = JapaneseConstants.valueForNumber(durationNumberString);
            else if ("半".equals(durationNumberString))
                durationNumber = 0.5;
            else {
                durationNumber = 0;
                try {
                    durationNumber = Integer.valueOf(durationNumberString);
                } catch (NumberFormatException e) { /*not parsable*/ }
            }
            String durationUnit = duration.group(4).toLowerCase();
            // hours
            if ("時間".equals(durationUnit)) {
                // Hours are converted to minutes and rounded so that fractions work: 半時間の gives
                // 0.5 × 60 = 30 minutes.
                end.add(Calendar.MINUTE,
                        (int) Math.round(durationNumber * 60.0));
                // Extra minutes after an hour count add on top. For example, 2時間30分の gives 120 +
                // 30 = 150 minutes.
                String minutesDurationNumberString = duration.group(5);
                if (minutesDurationNumberString != null) {
                    double minutesDuration = 0;
                    if (JapaneseConstants.valueForNumber(minutesDurationNumberString) != -1)
                        minutesDuration = JapaneseConstants.valueForNumber(minutesDurationNumberString);
                    else {
                        try {
                            minutesDuration = Integer.valueOf(minutesDurationNumberString);
                        } catch (NumberFormatException e) { /*not parsable*/ }
                    }
                    end.add(Calendar.MINUTE, (int) Math.round(minutesDuration));
                }
                resultIntent.putExtra("duration_time", true);
            } else if ("分".equals(durationUnit)) {
                end.add(Calendar.MINUTE, (int) Math.round(durationNumber));
                resultIntent.putExtra("duration_time", true);
                // days
            } else if (durationUnit.matches("日間")) {
                end.add(Calendar.DAY_OF_YEAR, (int) Math.round(durationNumber));
                resultIntent.putExtra("duration_days", true);
                // week
            } else if (durationUnit.matches("週間")) {
                resultIntent.putExtra("duration_days", true);
                // Weeks are added as days, so 2週間の moves the end 14 days past the start.
                end.add(Calendar.DAY_OF_YEAR, (int) Math.round(durationNumber) * 7);
            }
            // A zero total leaves end equal to begin, and then no endTime is written, although the
            // phrase is still returned. beginTime is added only when it is absent, so the fallback
            // start travels with the end.
            if (end.getTimeInMillis() != beginTime) {
                resultIntent.putExtra("endTime", end.getTimeInMillis());
                if (!resultIntent.hasExtra("beginTime"))
                    resultIntent.putExtra("beginTime", beginTime);
            }

        }
        return durationString;
    }

    /**
     * Tries monthly-by-week, monthly-by-day and monthly-last-day in that order. The first of these
     * whose pattern finds a match decides the result, even when its parser returns null. Otherwise
     * it tries weekly, then daily, then yearly.
     */
    @Override
    protected String parseRepetitionTerm(Intent resultIntent, int defaultDay) {
        // parse monthly by week
        String weeklyRepetition;
        Matcher weeklyRepetitionMatcher = JA_RECURRENCE_MONTHLY_BY_WEEK_PATTERN.matcher(mInput);
        String repetition;
        // Monthly-by-week must come first, because 毎月第二火曜日 also contains 毎月, which the by-day
        // pattern would accept on its own.
        if (weeklyRepetitionMatcher.find())
            repetition = parseMonthlyByWeekRepetition(weeklyRepetitionMatcher, resultIntent);
        else {
            // parse monthly
            Matcher monthlyRepetitionMatcher = JA_RECURRENCE_MONTHLY_BY_DAY_PATTERN.matcher(mInput);
            if (monthlyRepetitionMatcher.find())
                repetition = parseMonthlyByDayRepetition(monthlyRepetitionMatcher, resultIntent, defaultDay);
            else {
                // parse monthly last day
                Matcher monthlyLastDayRepetitionMatcher = JA_RECURRENCE_MONTHLY_LAST_DAY_PATTERN.matcher(mInput);
                if (monthlyLastDayRepetitionMatcher.find())
                    repetition = parseMonthlyLastDayRepetition(monthlyLastDayRepetitionMatcher, resultIntent);
                else {
                    repetition = null;
                    // parse weekly
                    Matcher repetitionMatcherWeekly = JA_RECURRENCE_WEEKLY_PATTERN.matcher(mInput);
                    if (repetitionMatcherWeekly.find())
                        weeklyRepetition = parseWeeklyRepetition(repetitionMatcherWeekly, resultIntent);
                    else
                        weeklyRepetition = null;
                    if (weeklyRepetition != null)
                        repetition = weeklyRepetition;
                    // parse daily
                    String dailyRepetition = null;
                    // Daily is parsed only when weekly produced nothing, and yearly only when both
                    // produced nothing. Because of this, at most one of the assignments below
                    // takes effect.
                    if (repetition == null) {
                        Matcher repetitionMatcherDaily = JA_RECURRENCE_DAILY_PATTERN.matcher(mInput);
                        if (repetitionMatcherDaily.find())
                            dailyRepetition = parseDailyRepetition(repetitionMatcherDaily, resultIntent);
                    }
                    // parse yearly
                    String yearlyRepetition = null;
                    if (repetition == null && dailyRepetition == null) {
                        Matcher repetitionMatcherYearly = JA_RECURRENCE_YEARLY_PATTERN.matcher(mInput);
                        if (repetitionMatcherYearly.find())
                            yearlyRepetition = parseYearlyRepetition(repetitionMatcherYearly, resultIntent);
                    }
                    if (dailyRepetition != null)
                        repetition = dailyRepetition;
                    if (yearlyRepetition != null)
                        repetition = yearlyRepetition;
                }
            }
        }
        // Null when no pattern matched or when the chosen parser rejected its match.
        return repetition;
    }

    @Override
    protected Pattern getRepetitionStartPattern() {
        return JA_REPETITION_START_PATTERN;
    }

    @Override
    public Pattern getRepetitionWeeklyPattern() {
        return JA_RECURRENCE_WEEKLY_PATTERN;
    }

    @Override
    public Pattern getRepetitionMonthlyByDayPattern() {
        return JA_RECURRENCE_MONTHLY_BY_DAY_PATTERN;
    }

    @Override
    public Pattern getRepetitionMonthlyByWeekPattern() {
        return JA_RECURRENCE_MONTHLY_BY_WEEK_PATTERN;
    }

    /**
     * Writes rrule, monthly_week_num, monthly_weekday and the repetition_* extras, and returns the
     * text before the weekday. Returns null without writing anything when the ordinal is outside 1
     * to 5.
     */
    private String parseMonthlyByWeekRepetition(Matcher matcher, Intent resultIntent) {
        int occurrence;
        // -42 marks the last occurrence in the month
        if (matcher.group(3) != null)
            occurrence = -42;
        else if (matcher.group(2) != null)
            if (JapaneseConstants.valueForNumber(matcher.group(2)) != -1)
                occurrence = JapaneseConstants.valueForNumber(matcher.group(2));
            else
                occurrence = Integer.valueOf(matcher.group(2));
        else
            occurrence = -1;

        // The -42 marker becomes -1, the value EventRecurrence uses for the last occurrence. For
        // example, 毎月最終金曜 gives bydayNum -1, and 毎月第二火曜日 gives 2.
        if (occurrence == -42 || (occurrence >= 1 && occurrence <= 5)) {
            if (occurrence == -42)
                occurrence = -1;
            // Only the first character of the weekday is looked up, so 火曜日 and 火 give the same
            // day.
            String dayOfWeekString = matcher.group(4).substring(0, 1);
            int weekDay = JapaneseConstants.valueForDayOfWeek(dayOfWeekString);

            // build rrule
            EventRecurrence eventRecurrence = new EventRecurrence();
            eventRecurrence.freq = EventRecurrence.MONTHLY;
            eventRecurrence.interval = 1;
            eventRecurrence.byday = new int[1];
            eventRecurrence.bydayNum = new int[1];

            eventRecurrence.bydayCount = 1;
            // calendarDay2Day converts the java.util.Calendar weekday number into
            // EventRecurrence's day constant.
            eventRecurrence.byday[0] = EventRecurrence.calendarDay2Day(weekDay);
            eventRecurrence.bydayNum[0] = occurrence;
            // build output
            String repetition = matcher.group(1);
            resultIntent.putExtra("rrule", eventRecurrence.toString());
            resultIntent.putExtra("monthly_week_num", occurrence);
            resultIntent.putExtra("monthly_weekday", weekDay);
            resultIntent.putExtra("repetition_complete", repetition);
            // Drops the first weekday and its particle. For example, 毎月第二火曜日に leaves 毎月第二.
            resultIntent.putExtra("repetition_first",
                    repetition.replaceFirst("((?:日|月)曜日?|(?:火|水|木|金|土)(?:曜日?)?)(?:に|の)?", "").trim());
            // The offset of the weekday within the phrase. The end adds only the length of the
            // one-character key, so repetition_second begins right after that character.
            int weekDayTagStart = matcher.start(4) - matcher.start(1);
            int weekDayTagEnd = weekDayTagStart + dayOfWeekString.length();
            if (repetition.length() > weekDayTagEnd)
                resultIntent.putExtra("repetition_second", repetition.substring(weekDayTagEnd));
            return resultIntent.getStringExtra("repetition_first");
        } else
            return null;
    }

    /**
     * A bymonthday of -1 means the last day of the month in recurrence rules. The whole phrase
     * serves as both repetition_complete and repetition_first.
     */
    private String parseMonthlyLastDayRepetition(Matcher matcher, Intent resultIntent) {

        EventRecurrence eventRecurrence = new EventRecurrence();
        eventRecurrence.freq = EventRecurrence.MONTHLY;
        eventRecurrence.interval = 1;
        eventRecurrence.bymonthdayCount = 1;
        eventRecurrence.bymonthday = new int[1];
        eventRecurrence.bymonthday[0] = -1;
        // build output
        String repetition = matcher.group(1);
        resultIntent.putExtra("rrule", eventRecurrence.toString());
        resultIntent.putExtra("repetition_complete", repetition);
        resultIntent.putExtra("repetition_first", repetition);
        resultIntent.putExtra("monthly_last", true);
        return repetition;
    }

    /**
     * Returns the whole phrase after writing a DAILY rrule. For example, 隔日 gives interval 2, 毎日
     * gives 1, and 3日おき gives 4.
     */
    private String parseDailyRepetition(Matcher matcher, Intent resultIntent) {
        int interval;
        String intervalString = matcher.group(3);
        // skipping n days means an interval of n + 1
        if (intervalString != null)
            if (JapaneseConstants.valueForNumber(matcher.group(3)) != -1)
                interval = JapaneseConstants.valueForNumber(matcher.group(3)) + 1;
            else
                interval = Integer.valueOf(matcher.group(3)) + 1;
        else if (matcher.group(2) != null) {
            if (matcher.group(2).equals("隔"))
                interval = 2;
            else
                interval = 1;
        } else
            interval = -1;
        // Covers the forms that set no group, such as 日刊の and 日ごと, which leave -1 and become
        // interval 1. A count of 0 also becomes 1.
        if (interval < 1)
            interval = 1;
        EventRecurrence eventRecurrence = new EventRecurrence();
        eventRecurrence.freq = EventRecurrence.DAILY;
        eventRecurrence.interval = interval;
        // build output
        String repetition = matcher.group(1);
        resultIntent.putExtra("rrule", eventRecurrence.toString());
        resultIntent.putExtra("repetition_complete", repetition);
        resultIntent.putExtra("repetition_first", repetition);
        return resultIntent.getStringExtra("repetition_first");
    }

    /**
     * Returns the whole phrase after writing a YEARLY rrule. For example, 毎年 leaves group 2 null
     * and ends at interval 1, while 2年おき gives 3.
     */
    private String parseYearlyRepetition(Matcher matcher, Intent resultIntent) {
        int interval;
        String intervalString = matcher.group(2);
        // skipping n years means an interval of n + 1
        if (intervalString != null)
            if (JapaneseConstants.valueForNumber(matcher.group(2)) != -1)
                interval = JapaneseConstants.valueForNumber(matcher.group(2)) + 1;
            else
                interval = Integer.valueOf(matcher.group(2)) + 1;
        else
            interval = -1;
        if (interval < 1)
            interval = 1;
        EventRecurrence eventRecurrence = new EventRecurrence();
        eventRecurrence.freq = EventRecurrence.YEARLY;
        eventRecurrence.interval = interval;
        // build output
        String repetition = matcher.group(1);
        resultIntent.putExtra("rrule", eventRecurrence.toString());
        resultIntent.putExtra("repetition_complete", repetition);
        resultIntent.putExtra("repetition_first", repetition);
        return resultIntent.getStringExtra("repetition_first");
    }

    private String parseWeeklyRepetition(Matcher matcher, Intent resultIntent) {
        if (matcher.group(0).length() == 1 || (matcher.group(0).length() == 2 && matcher.group(0).endsWith("に")))
            return null;


        String repetition;
        int interval;
        String dayOfWeekString;

        // parse group that contains repetition interval
        String weeklyIntervalString;
        // The count comes from the first non-null of groups 3, 4 and 5. When all are null, group 2
        // decides between 1 and 2.
        if (matcher.group(3) != null)
            weeklyIntervalString = matcher.group(3);
        else if (matcher.group(4) != null)
            weeklyIntervalString = matcher.group(4);
        else
            weeklyIntervalString = matcher.group(5);

        if (weeklyIntervalString != null) {
            if (JapaneseConstants.valueForNumber(weeklyIntervalString) != -1)
                interval = JapaneseConstants.valueForNumber(weeklyIntervalString);
            else
                interval = Integer.valueOf(weeklyIntervalString);
            // Only the 置き/おき form skips weeks, so 2週間おき gives interval 3, while 2週間ごと stays at 2.
            if (matcher.group(5) != null)
                interval++;
        } else {
            // every other week
            if ("隔".equals(matcher.group(2)))
                interval = 2;
            else
                interval = 1;
        }
        // check if repetition group 6 is null
        int pos;
        // Group 6 holds the weekday for the 週 forms and group 8 for the bare 毎火曜 form. Their
        // particles are groups 7 and 9.
        if (matcher.group(6) == null)
            pos = 8;
        else
            pos = 6;
        dayOfWeekString = matcher.group(pos);
        // With no weekday in the phrase, as in 毎週, the rule falls back to the base class's
        // mWeekDayBefore.
        int weekDay = EventRecurrence.calendarDay2Day(mWeekDayBefore);

        if (dayOfWeekString != null)
            weekDay = EventRecurrence.calendarDay2Day(JapaneseConstants.valueForDayOfWeek(dayOfWeekString.substring(0, 1)));

        // build rrule
        EventRecurrence eventRecurrence = new EventRecurrence();
        eventRecurrence.freq = EventRecurrence.WEEKLY;
        eventRecurrence.interval = interval;
        eventRecurrence.bydayCount = 1;
        eventRecurrence.byday = new int[1];
        eventRecurrence.bydayNum = new int[1];
        eventRecurrence.bydayNum[0] = 0;
        eventRecurrence.byday[0] = weekDay;
        // build output
        repetition = matcher.group(1);
        resultIntent.putExtra("rrule", eventRecurrence.toString());
        resultIntent.putExtra("repetition_complete", repetition);
        // Splits the phrase around the weekday. For example, 毎週火曜日に has 火曜日 at index 2, so the end
        // is 2 + 3 + 1 for に = 6, repetition_first is 毎週 and repetition_second is empty.
        if (dayOfWeekString != null) {
            int weekDayTagEnd = repetition.indexOf(dayOfWeekString) + dayOfWeekString.length();

            int weekDaySecondShift = 0;
            if (matcher.group(7) == null)
                weekDaySecondShift = 2;
            String weekDaySecondGroup = matcher.group(7 + weekDaySecondShift);
            if (weekDaySecondGroup != null)
                weekDayTagEnd += weekDaySecondGroup.length();

            resultIntent.putExtra("repetition_first", repetition.substring(0, repetition.indexOf(dayOfWeekString)));
            resultIntent.putExtra("repetition_second", repetition.substring(weekDayTagEnd).trim());
        } else
            resultIntent.putExtra("repetition_first", repetition);
        return resultIntent.getStringExtra("repetition_first");
    }

    /**
     * Entry point that runs its own by-day match on mInput. Returns null when nothing matches.
     */
    @Override
    protected String parseMonthlyByDayRepetition(Intent resultIntent, int defaultDay) {
        Matcher repetitionMonthByDayMatcher = JA_RECURRENCE_MONTHLY_BY_DAY_PATTERN.matcher(mInput);
        if (repetitionMonthByDayMatcher.find())
            return parseMonthlyByDayRepetition(repetitionMonthByDayMatcher, resultIntent, defaultDay);
        else
            return null;
    }

    /**
     * Interval is 2 when 隔 appears in either branch and 1 otherwise. For example, 毎月15日に gives day
     * 15, repetition_first 毎月 and repetition_second 日に.
     */
    private String parseMonthlyByDayRepetition(Matcher matcher, Intent resultIntent, int defaultDay) {
        int day;
        int interval;
        if (matcher.group(3) != null)
            if (JapaneseConstants.valueForNumber(matcher.group(3)) != -1)
                day = JapaneseConstants.valueForNumber(matcher.group(3));
            else
                day = Integer.valueOf(matcher.group(3));
        else
            day = -1;
        if (matcher.group(2) == null && matcher.group(4) == null)
            interval = 1;
        else
            interval = 2;
        // A missing day (-1) or one outside 1 to 31 becomes defaultDay. If a beginTime extra
        // exists, that date's day of month is used instead, so a start on the 20th gives
        // bymonthday 20.
        if (day < 1 || day > 31) {
            day = defaultDay;
            long dateBegin = resultIntent.getLongExtra("beginTime", -1L);
            if (dateBegin != -1L) {
                Calendar dateCalendar = Calendar.getInstance();
                dateCalendar.setTimeInMillis(dateBegin);
                day = dateCalendar.get(Calendar.DATE);
            }
        }
        // build rrule
        EventRecurrence eventRecurrence = new EventRecurrence();
        eventRecurrence.freq = EventRecurrence.MONTHLY;
        eventRecurrence.interval = interval;
        eventRecurrence.bymonthdayCount = 1;
        eventRecurrence.bymonthday = new int[1];
        eventRecurrence.bymonthday[0] = day;
        String repetition = matcher.group(1);
        resultIntent.putExtra("rrule", eventRecurrence.toString());
        resultIntent.putExtra("monthly_by_day", true);
        resultIntent.putExtra("repetition_complete", repetition);
        resultIntent.putExtra("repetition_first",
                repetition.replaceFirst("", "").trim());
        // The split happens only around an explicit day number, using its first occurrence in the
        // phrase. Otherwise repetition_first keeps the whole trimmed phrase.
        if (matcher.group(3) != null) {
            int weekDayTagEnd = repetition.indexOf(matcher.group(3)) + matcher.group(3).length();
            resultIntent.putExtra("repetition_first", repetition.substring(0, repetition.indexOf(matcher.group(3))));
            resultIntent.putExtra("repetition_second", repetition.substring(weekDayTagEnd).trim());
        }

        return resultIntent.getStringExtra("repetition_first");
    }

    /**
     * Returns minutes before the event: -1 for a blank substring, and 0 for the on-time phrases,
     * for no match, or for an unparsable number. Each recognised span is located in mInput after
     * the marker word and recorded in mMarkerList as a start and end Point.
     */
    @Override
    protected int parseReminderExpression(String substring, String markerString) {
        // parse substring
        if (substring.trim().length() == 0)
            return -1;
        Matcher reminderOnTime = JA_REMINDER_ON_TIME_PATTERN.matcher(substring);
        if (reminderOnTime.find()) {
            // remove from text
            int beginIndex = mInput.toLowerCase().indexOf(markerString) + markerString.length();
            // Searching from just past the marker word anchors the span to this reminder section
            // rather than an earlier repeat of the same text.
            int markerPos = mInput.indexOf(reminderOnTime.group(1), beginIndex);
            mMarkerList.add(new Point(markerPos, markerPos + reminderOnTime.group(1).length()));
            return 0;
        } else {
            // parse
            Matcher reminderMatcher = JA_REMINDER_PATTERN.matcher(substring);
            if (reminderMatcher.find()) {
                String reminderNumberString = reminderMatcher.group(1).toLowerCase();
                double reminderNr;
                if (JapaneseConstants.valueForNumber(reminderNumberString) != -1)
                    reminderNr = JapaneseConstants.valueForNumber(reminderNumberString);
                else {
                    try {
                        reminderNr = Integer.valueOf(reminderNumberString);
                    } catch (NumberFormatException e) {
                        return 0;
                    }
                }
                // Units that start with 日 (日, 日間, 日間前) multiply by 1440 and those with 週間 by
                // 10080. 時間 is multiplied by 60 and rounded on return. For example, 2時間前 gives
                // 120, and 1日前 gives 1440.
                String reminderTimeString = reminderMatcher.group(2).toLowerCase();
                // convert to minutes
                if (reminderTimeString.startsWith("日"))
                    reminderNr = Math.round(reminderNr) * 60L * 24L;
                else if (reminderTimeString.startsWith("週間"))
                    reminderNr = Math.round(reminderNr) * 60L * 24L * 7L;
                else if (reminderTimeString.startsWith("時間"))
                    reminderNr = reminderNr * 60.0;
                else if ("分".equals(reminderTimeString))
                    reminderNr = Math.round(reminderNr);

                // remove from text
                int beginIndex = mInput.toLowerCase().indexOf(markerString) + markerString.length();
                int markerPos = mInput.indexOf(reminderMatcher.group(1), beginIndex);
                // The marked span covers the number and its unit, including any 前.
                mMarkerList.add(new Point(markerPos, markerPos + reminderMatcher.group(1).length() + reminderMatcher.group(2).length()));
                return (int) Math.round(reminderNr);
            } else
                return 0;
        }
    }

    /**
     * A case-insensitive alternation of all section words, built by hand from the identifier
     * arrays above. The subtask words appear only when subtasks are allowed.
     */
    @Override
    public String getComponentsExpression() {
        if (mSubtasksAllowed)
            return "(?i)(場所|所|アドレス|リマインダー|通知|リマインダー設定|通知作成|内容|メモ|タイトル|サブタスク|タスク)";
        else
            return "(?i)(場所|所|アドレス|リマインダー|通知|リマインダー設定|通知作成|内容|メモ|タイトル)";
    }

    @Override
    protected String[] getLocationIdentifier() {
        return JA_LOCATION_IDENTIFIER;
    }

    @Override
    public String[] getReminderIdentifier() {
        return JA_REMINDER_IDENTIFIER;
    }

    @Override
    public String[] getDescriptionIdentifier() {
        return JA_DESCRIPTION_IDENTIFIER;
    }

    @Override
    protected String[] getTitleIdentifier() {
        return JA_TITLE_IDENTIFIER;
    }

    @Override
    protected String[] getSubtasksIdentifier() {
        return JA_SUBTASKS_IDENTIFIER;
    }

    @Override
    protected String[] getNumbersAsText() {
        return JA_NUMBERS_AS_TEXT;
    }

    @Override
    protected String[] getKeywords() {
        return JA_KEYWORDS;
    }

    @Override
    protected Pattern getFilterOutSingleWordsPattern() {
        return JA_FILTER_OUT_SINGLE_WORDS_PATTERN;
    }

    @Override
    protected Pattern getAllDayPattern() {
        return JA_ALL_DAY_PATTERN;
    }

    /**
     * Rewrites さ来, with or without a space after さ, to 再来 before matching.
     */
    @Override
    protected String tryToOptimizeMatch(String input) {
        return input.replaceAll("さ来", "再来").replaceAll("さ 来", "再来");
    }

    /**
     * Drops a trailing は, so Xは becomes X. Any other input is returned unchanged.
     */
    @Override
    protected String removeIntroductoryExpression(String input) {
        Matcher introductoryExpressionMatcher = JA_INTRODUCTORY_EXPRESSION.matcher(input);
        if (introductoryExpressionMatcher.find())
            return input.substring(0, introductoryExpressionMatcher.start(1));
        else
            return input;
    }

    @Override
    protected int countUnlikelyExpressions(String input) {
        // not supported
        return 0;
    }

    @Override
    protected String cutLeadingCommand(String input) {
        // not supported
        return input;
    }

    @Override
    public String getLocationExpression() {
        return "\\b(at)\\b";
    }

    /**
     * Subtask text is split on the particle と.
     */
    @Override
    protected String getSubtasksSplitExpression() {
        return "(?i)(と)";
    }
}
