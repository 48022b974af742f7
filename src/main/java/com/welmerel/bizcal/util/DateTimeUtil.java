/*
 * Day arithmetic on Calendar objects and Julian day numbers, plus localized strings for times,
 * dates, ranges, durations and reminder offsets. Most text is produced through formatDateRange, a
 * wrapper around DateUtils.formatDateRange. One overload of that wrapper shares a single static
 * Formatter under the class lock; passing createNewFormatter true gives a private one instead. The
 * formatMonthDay overloads build a Calendar in a given TimeZone, choose DateUtils flags and feed
 * that wrapper. getTimeText and getListItemTimes combine them with formatTime to describe a
 * BaseItem's start, end, zone and overdue state, while Settings supplies week start, font scale
 * and week-number preferences.
 */
package com.welmerel.bizcal.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.misc.CalligraphyTypefaceSpan;
import com.dftsoft.fopz.app.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

public abstract class DateTimeUtil {

    /**
     * Buffer behind sFormatter; it is created lazily together with it and emptied before each
     * shared formatting call.
     */
    private static StringBuilder sFormatterStringBuilder;
    /**
     * Shared Formatter reused by the synchronized formatDateRange overload; it is built with the
     * Locale that is the default at its first use.
     */
    private static Formatter sFormatter;

    /**
     * Clears the time-of-day fields in place, in the calendar's own time zone, and returns the
     * same instance so calls can be chained.
     */
    public static Calendar setToMidnight(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Midnight today in the default zone plus one calendar day; using add rather than adding 24
     * hours keeps the result on midnight across a daylight-saving change.
     */
    public static long getStartOfTomorrow() {
        Calendar calendar = setToMidnight(Calendar.getInstance());
        calendar.add(Calendar.DATE, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * Shifts UTC milliseconds by the zone offset, counts whole days and adds the Julian day of the
     * epoch: time 0 with offset 0 gives 0 / DAY_IN_MILLIS + 2440588 = 2440588.
     */
    public static int getJulianDay(long time, final long offset) {
        long julianDay = (time + offset) / DateUtils.DAY_IN_MILLIS + 2440588;
        return (int) julianDay;
    }

    /**
     * Uses the calendar's zone offset at its own instant, so two calendars at the same instant in
     * different zones can land on different Julian days.
     */
    public static int getJulianDay (Calendar calendar) {
        long time = calendar.getTimeInMillis();
        long offset = calendar.getTimeZone().getOffset(time);
        return getJulianDay(time, offset);
    }

    /**
     * Converts a Julian day number to {year, month, day} with a 1-based month. Trace for 2440588:
     * x = 15, a = 2440601, b = 2442125, c = 6685, d = 2441696, e = 14, m = 428, which gives day 1,
     * month 13 - 12 = 1 and year 6685 - 4715 = 1970.
     */
    public static int[] julianToGregorian (double julianDay) {
        int a = 0;
        int b = 0;
        int c = 0;
        int d = 0;
        int e = 0;
        int m = 0;
        int day = 0;
        int month = 0;
        int year = 0;
        // Half a second is added before truncating, so a value stored a hair under a whole day
        // does not fall to the previous day.
        int y = (int) (julianDay + 1.0 / (2 * 24 * 60 * 60));

        // Day numbers from this threshold upward get the correction x - x/4 for skipped century
        // leap days; lower ones use the plain count.
        if (y >= 588829) {
            int x = (int) ((y - 1867216 - 0.25) / 36524.25);
            a = y + 1 + x - (x / 4);
        } else {
            a = y;
        }
        b = a + 1524;
        c = (int) ((b - 2439870 - 122.1) / 365.25 + 6680.0);
        d = 365 * c + (c / 4);
        e = (int) ((b - d) / 30.6001);
        m = (int) (30.6001 * e);

        day = b - d - m;

        month = e - 1;
        if (month > 12) {
            month -= 12;
        }

        // For months March to December the year is one less than for January and February with the
        // same c, hence the extra subtraction.
        if (month > 2) {
            year = c - 4715 - 1;
        } else {
            year = c - 4715;
        }

        // Year zero is never produced: values at or below zero are moved down by one, so 0 becomes
        // -1.
        if (year <= 0) {
            year--;
        }

        return new int[]{year, month, day};
    }

    /**
     * Uses the device's 12/24-hour time format from DateFormat.getTimeFormat, but renders the
     * instant in the given zone instead of the default one.
     */
    public static String formatTime(Context context, long timeInMillis, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(timeInMillis);
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(context);
        dateFormat.setTimeZone(calendar.getTimeZone());
        return dateFormat.format(calendar.getTime());
    }

    /**
     * With createNewFormatter true, a fresh Formatter and 150-character buffer are used, so the
     * call neither waits on nor disturbs the shared formatter. With false it delegates to the
     * synchronized overload.
     */
    public static String formatDateRange(Context context, long start, long end,
                                         int flags, String timeZone, boolean createNewFormatter) {
        if (!createNewFormatter)
            return formatDateRange(context, start, end, flags, timeZone);

        StringBuilder b = new StringBuilder(150);
        Formatter f = new Formatter(b, java.util.Locale.getDefault());
        return DateUtils.formatDateRange(context, f, start, end, flags, timeZone).toString();
    }

    /**
     * Class-level synchronization guards the shared builder. DateUtils.formatDateRange writes
     * through the Formatter into this buffer, so the buffer is truncated to zero length first;
     * otherwise earlier output would precede the result. The toString copy is taken while the lock
     * is still held.
     */
    public static synchronized String formatDateRange(Context context, long start, long end,
                                                      int flags, String timeZone) {
        if (sFormatter == null || sFormatterStringBuilder == null) {
            sFormatterStringBuilder = new StringBuilder(150);
            sFormatter = new Formatter(sFormatterStringBuilder, Locale.getDefault());
        } else {
            sFormatterStringBuilder.setLength(0);
        }
        return DateUtils.formatDateRange(context, sFormatter, start, end, flags, timeZone)
                .toString();
    }

    /**
     * The year_date resource is applied with the Calendar itself as the format argument. Equal
     * years produce one formatted start; different years produce start and end joined by " / ".
     */
    public static String formatYearRange(Context context, Calendar startDate, Calendar endDate) {
         if (startDate.get(Calendar.YEAR) == endDate.get(Calendar.YEAR)) {
             return String.format(context.getString(R.string.year_date), startDate);
         } else {
             return String.format(context.getString(R.string.year_date), startDate)
                     + " / " + String.format(context.getString(R.string.year_date),
                     endDate);
         }
    }

    /**
     * Start and end are the same instant, so DateUtils yields a single month with year and without
     * day of month; formatMonth below differs only in suppressing the year.
     */
    public static String formatMonthYear(Context context, Calendar date) {
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY
                | DateUtils.FORMAT_SHOW_YEAR;
        return formatDateRange(context, date.getTimeInMillis(), date.getTimeInMillis(), flags,
                date.getTimeZone().getID());
    }

    public static String formatMonth(Context context, Calendar date) {
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY
                | DateUtils.FORMAT_NO_YEAR;
        return formatDateRange(context, date.getTimeInMillis(), date.getTimeInMillis(), flags,
                date.getTimeZone().getID());
    }

    /**
     * Compares the year and day-of-year fields, each read in that calendar's own zone; the zones
     * are not aligned first.
     */
    public static boolean isSameDay(Calendar day1, Calendar day2) {
        return day1.get(Calendar.YEAR) == day2.get(Calendar.YEAR) && day1.get(Calendar.DAY_OF_YEAR) == day2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Builds a midnight calendar in the default zone from startMillis and reads the stored
     * start-position setting before delegating the shift.
     */
    public static Calendar getWeekViewStartCalendar(Context context, long startMillis, boolean considerStartDay, boolean limitToFiveDays, int weekViewShownDays) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startMillis);
        setToMidnight(calendar);

        int startsIn = Settings.Week.getWeekViewStartsAt(context);
        return getWeekViewStartCalendar(context, considerStartDay, limitToFiveDays,
                weekViewShownDays, startsIn, calendar);
    }

    /**
     * Moves the given calendar in place according to startsIn and returns it. considerStartDay
     * forces startsIn to 0, which matches no case and leaves the date unchanged, as do values
     * other than 1 and 3 to 7.
     */
    public static Calendar getWeekViewStartCalendar(Context context,
                                                    boolean considerStartDay,
                                                    boolean limitToFiveDays,
                                                    int weekViewShownDays,
                                                    int startsIn,
                                                    Calendar calendar) {

        if (considerStartDay) startsIn = 0;

        switch (startsIn) {
            // Backs up to the configured week start. DAY_OF_WEEK 4 with week start 2 gives
            // difference 2, two days back; DAY_OF_WEEK 1 with start 2 gives -1 + 7 = 6. With
            // limitToFiveDays the step is capped at weekViewShownDays.
            case 1:
                int difference = calendar.get(Calendar.DAY_OF_WEEK) - Settings.Time.getWeekStartDay(context);
                if (difference < 0) difference += 7;

                // just shown days in calendar including today
                if (limitToFiveDays && difference > weekViewShownDays)
                    difference = weekViewShownDays;

                calendar.add(Calendar.DATE, -difference);
                break;
            // Jumps forward to the next week start: difference 2 gives -2 + 7 = 5 days ahead, and
            // difference 0 gives a full week. Nothing moves when limitToFiveDays is set.
            case 3:
                if (!limitToFiveDays) {
                    difference = calendar.get(Calendar.DAY_OF_WEEK) - Settings.Time.getWeekStartDay(context);
                    if (difference < 0) difference += 7;

                    calendar.add(Calendar.DATE, -difference + 7);
                }
                break;
            // Cases 4 to 6 step back one, two or three days. With limitToFiveDays the step is
            // capped at weekViewShownDays, so with 2 shown days case 6 moves back only 2.
            case 4:
                calendar.add(Calendar.DATE, limitToFiveDays ? -Math.min(1, weekViewShownDays) : -1);
                break;
            case 5:
                calendar.add(Calendar.DATE, limitToFiveDays ? -Math.min(2, weekViewShownDays) : -2);
                break;
            case 6:
                calendar.add(Calendar.DATE, limitToFiveDays ? -Math.min(3, weekViewShownDays) : -3);
                break;
            // Steps forward one day, but only when limitToFiveDays is false.
            case 7:
                if (!limitToFiveDays) calendar.add(Calendar.DATE, 1);
        }

        return calendar;
    }

    /**
     * True when startTime is not after now and now is before one calendar day past endTime. An
     * item ending at 09:00 yesterday therefore still counts until 09:00 today.
     */
    public static boolean timeRangeIncludesToday (long startTime, long endTime) {
        Calendar today = Calendar.getInstance();
        long nowMillis = today.getTimeInMillis();
        // The same Calendar is reused: now is read first, then it is repointed to endTime and
        // advanced one day with add, which follows daylight-saving shifts in the default zone.
        today.setTimeInMillis(endTime);
        today.add(Calendar.DATE, 1);

        return startTime <= nowMillis && today.getTimeInMillis() > nowMillis;
    }

    /**
     * Picks a SimpleDateFormat pattern: "HH:mm" for 24-hour time, otherwise a 12-hour pattern. The
     * marker leads for ja, ko and zh and trails elsewhere, joined to the minutes when
     * minutesAlways2Digit is true.
     */
    public static String getSimpleDateFormatPatternForTime(boolean is24HourFormat, boolean withAmPmIfApplicable, boolean minutesAlways2Digit, String language) {
        String endPattern;
        if (is24HourFormat) {
            endPattern = "HH:mm";
        } else if (withAmPmIfApplicable) {
            // fix for weird Japanese, Korean & Chinese time formats
            if ("ja".equals(language) || "ko".equals(language) || "zh".equals(language))
                endPattern = "ah:mm";
            else
                endPattern = minutesAlways2Digit ? "h:mma" : "h:mm a";
        } else {
            // Without the marker request the hour-only pattern is used, and minutesAlways2Digit is
            // passed as its second flag, so true yields "ha" and false "h a" for other languages.
            endPattern = getSimpleDateFormatPatternOnlyHours(is24HourFormat, minutesAlways2Digit, language);
        }

        return endPattern;
    }

    /**
     * Hour-only counterpart: "HH" in 24-hour mode, otherwise "ah" for ja, ko and zh, or "ha"
     * versus "h a" chosen by the flag.
     */
    public static String getSimpleDateFormatPatternOnlyHours(boolean is24HourFormat, boolean withAmPmIfApplicable, String language) {
        String endPattern;
        if (is24HourFormat) {
            endPattern = "HH";
        } else {
            // fix for weird Japanese, Korean & Chinese time formats
            if ("ja".equals(language) || "ko".equals(language) || "zh".equals(language))
                endPattern = "ah";
            else
                endPattern = withAmPmIfApplicable ? "ha" : "h a";
        }

        return endPattern;
    }

    /**
     * Formats with the default locale's language, requesting the marker and the joined-minutes
     * pattern. A null calendar is replaced with one for the current time.
     */
    public static String getTimeAsText (int minutesOfDay, boolean is24HourFormat, Calendar c) {

        if (c == null) c = Calendar.getInstance();
        Locale locale = Locale.getDefault();
        String endPattern = getSimpleDateFormatPatternForTime(is24HourFormat, true, true, locale.getLanguage());

        SimpleDateFormat dateFormat = new SimpleDateFormat(endPattern, locale);

        return getTimeAsText(minutesOfDay, c, dateFormat, false);
    }

    /**
     * Only hour and minute are written into the calendar, which is changed in place; its date and
     * seconds stay as they were. For example, 545 gives hour 9 and minute 5.
     */
    public static String getTimeAsText(int minuteOfDay, Calendar calendar, SimpleDateFormat dateFormat, boolean toLowerCase) {
        calendar.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
        calendar.set(Calendar.MINUTE, minuteOfDay % 60);

        // The no-argument toLowerCase uses the default locale, so an English "PM" becomes "pm".
        return toLowerCase ? dateFormat.format(calendar.getTime()).toLowerCase() : dateFormat.format(calendar.getTime());
    }

    /**
     * The short form reports only the largest whole unit, truncated: 1530 gives the day string
     * with 1, 90 the hour string with 1, and 45 the minute string with 45.
     */
    public static String formatMinutes(Context context, int minutes, boolean shortForm) {
        if (shortForm) {
            if (minutes >= 24 * 60) {
                return context.getString(R.string.day_number_short, (minutes / (24 * 60)));
            } else if (minutes >= 60) {
                return context.getString(R.string.hour_number_short, (minutes / (60)));
            }
            return context.getString(R.string.minute_number_short, minutes);
        } else {
            // The long form joins parts with ", ". Positive example: 1530 is 1 day, the remainder
            // 90 is 1 hour, and the remainder 30 is 30 minutes.
            StringBuilder str = new StringBuilder();

            if (minutes >= 24 * 60) {
                str.append(context.getResources().getQuantityString(R.plurals.day_number, (minutes / (24 * 60)), (minutes / (24 * 60))));
                minutes = minutes % (24 * 60);
            }
            if (minutes >= 60) {
                if (str.length() > 0) str.append(", ");
                str.append(context.getResources().getQuantityString(R.plurals.hour_number, (minutes / (60)), (minutes / (60))));
                minutes = minutes % 60;
            }

            boolean timeWritten = false;
            boolean hasSpecifiedTime = false;
            boolean hasDayBefore = false;

            // Negative values are handled separately. A full day or more is written as a day
            // count, and the remaining minutes are put back as a negative number for the hour step
            // below.
            if (minutes <= -(24 * 60)) {
                minutes = -minutes;
                str.append(context.getResources().getQuantityString(R.plurals.day_number, (minutes / (24 * 60)), (minutes / (24 * 60))));
                minutes = -(minutes % (24 * 60));
                hasDayBefore = true;
                hasSpecifiedTime = true;
            }
            // When a day part exists, the hours are written as a count. Without one, the absolute
            // value is written as a clock time through getTimeAsText, after a space, and
            // timeWritten suppresses the separate minute part. For example, -600 becomes " 10:00"
            // in 24-hour mode.
            if (minutes <= -60) {
                minutes = -minutes;
                if (str.length() > 0) str.append(", ");
                if (hasDayBefore) {
                    str.append(context.getResources().getQuantityString(R.plurals.hour_number, (minutes / (60)), (minutes / (60))));
                } else {
                    str.append(" ");
                    str.append(getTimeAsText(minutes, android.text.format.DateFormat.is24HourFormat(context), null));
                    timeWritten = true;
                }
                minutes = minutes % 60;
                hasSpecifiedTime = true;
            }

            // Show minutes, if there are any OR if minutes would be the only thing to show (in case of 0 minutes)
            if ((minutes > 0 || str.length() == 0) && !timeWritten) {
                // A zero input arrives here with an empty builder and produces the minute plural
                // with 0.
                if (str.length() > 0) str.append(", ");
                str.append(context.getResources().getQuantityString(R.plurals.minute_number, minutes, minutes));
            }

            // The after-due-date text is added only following a negative day part. For -1530: 1
            // day, then -90 gives 1 hour, then 30 minutes, then a space and that text.
            if (hasSpecifiedTime && hasDayBefore) {
                str.append(" ");
                str.append(context.getString(R.string.task_negative_reminder_after_due_date));
            }

            return str.toString();
        }
    }

    /**
     * Delegates with triggerBeforeFullDay false, which selects the birthday wording.
     */
    public static String formatBirthdayAndAllDayReminderTime(Context context, int dueAtMinutesOfDay) {
        return formatBirthdayAndAllDayReminderTime(context, dueAtMinutesOfDay, false);
    }

    public static String formatBirthdayAndAllDayReminderTime(Context context, int dueAtMinutesOfDay, boolean triggerBeforeFullDay) {
        int days = 0;
        int triggerAtMinutesOfDay;

        // A non-negative offset counts minutes back from the start of the due day: days rounds up,
        // and the clock time is what remains of that earlier day. 900 gives days 1 and trigger
        // 1440 - 900 = 540, which is 09:00; 1440 gives days 1 and trigger 1440.
        if (dueAtMinutesOfDay >= 0) {
            days = dueAtMinutesOfDay / (24 * 60);
            if (dueAtMinutesOfDay % (24 * 60) != 0) {
                days++;
            }
            triggerAtMinutesOfDay = ((24 * 60) - (dueAtMinutesOfDay % (24 * 60)));

        } else {
            //Reminder is negative so it will trigger in dueDay
            triggerAtMinutesOfDay = dueAtMinutesOfDay * -1;
        }
        // A negative offset leaves days at 0, so the same-day string is used with the negated
        // value as the time; -540 gives 09:00.
        int hour = triggerAtMinutesOfDay / 60;
        int minute = triggerAtMinutesOfDay % 60;

        Calendar c = Calendar.getInstance();
        // Only the time fields reach the pattern. A trigger of 1440 sets hour 24, which the
        // lenient default Calendar rolls to 00:00 of the next day, so it prints as midnight.
        c.set(0,0,0,hour,minute);

        Locale locale = Locale.getDefault();
        // The marker is requested but minutesAlways2Digit is false, so 12-hour output outside ja,
        // ko and zh uses "h:mm a".
        String endPattern = getSimpleDateFormatPatternForTime(android.text.format.DateFormat
.is24HourFormat(context), true, false, locale.getLanguage());

        SimpleDateFormat dateFormat = new SimpleDateFormat(endPattern, locale);

        // Zero days selects the same-day string. Otherwise the plural takes days both to choose
        // the quantity form and as the first argument, with the time second.
        if (days == 0) {
            return context.getString(R.string.birthday_reminder_same_day, dateFormat.format(c.getTime()));
        } else {
            if (triggerBeforeFullDay) {
                return context.getResources().getQuantityString(R.plurals.all_day_reminder_short_days_before, days, days, dateFormat.format(c.getTime()));
            } else {
                return context.getResources().getQuantityString(R.plurals.birthday_reminder_days_before, days, days, dateFormat.format(c.getTime()));
            }
        }
    }

    /**
     * Builds the detail text for an item's start and end. Timed items get the begin time, the
     * begin date if the end falls on another day, the end time when it differs from the begin, the
     * end date, then a short zone name unless the device zone is shown. All-day items get a date
     * or date range, and an overdue task may get a second line with its original start.
     */
    public static CharSequence getTimeText(Context context, BaseItem item, boolean useNewFormatter, boolean showDeviceTimezone, boolean useSpans, int currentYear, boolean abbreviated, boolean showTaskOverdue, int todayJulianDay) {
        // A start of Long.MAX_VALUE is treated as having no due date.
        if (item.getDtstart() == Long.MAX_VALUE)
            return context.getString(R.string.no_due_date);

        // The overdue line needs a Task, the showTaskOverdue flag and a positive todayJulianDay.
        boolean overdueShowBeginTimeAndEndTime = showTaskOverdue && todayJulianDay > 0 && item instanceof Task;

        TimeZone timeZoneOverdue = null;

        if (overdueShowBeginTimeAndEndTime) {
            Task task = (Task) item;
            // The overdue zone follows the task's state before the move: UTC if it was all-day,
            // otherwise the device or item zone as requested.
            if (task.getAllDayBeforeMoveToToday()) timeZoneOverdue = TimeZone.getTimeZone("UTC");
            else {
                if (showDeviceTimezone) timeZoneOverdue = TimeZone.getDefault();
                else timeZoneOverdue = TimeZone.getTimeZone(item.getTimeZone());
            }

            // moveOverdueToToday runs before any times are read, so everything below is built from
            // the task's values after that call.
            if (task.getBeginBeforeMoveToToday() == 0) task.moveOverdueToToday();
        }

        boolean isRTL = context.getResources().getConfiguration().getLayoutDirection() == View
                .LAYOUT_DIRECTION_RTL;

        TimeZone timeZone;
        // All-day items are read in UTC; timed items in the device zone or their own zone.
        if (item.isAllDay())
            timeZone = TimeZone.getTimeZone("UTC");
        else if (showDeviceTimezone)
            timeZone = TimeZone.getDefault();
        else
            timeZone = TimeZone.getTimeZone(item.getTimeZone());

        Calendar dateTime = Calendar.getInstance(timeZone);

        long time;

        // This is read before the calendar is moved, so it is the current year in that zone. It is
        // passed as currentYear to formatMonthDay, so dates in this year omit the year.
        int startDateYear = dateTime.get(Calendar.YEAR);

        time = item.getMultiDayOriginalBegin();
        dateTime.setTimeInMillis(time);

        // Span objects for the separator character. Each is set on one character only, and only
        // one of the two separator sites below runs per call, so the single instances are not
        // attached twice.
        CalligraphyTypefaceSpan iconTypefaceSpan = new CalligraphyTypefaceSpan(Util.getBC2IconFont(context));
        AbsoluteSizeSpan iconSizeSpan = new AbsoluteSizeSpan((int) (context.getResources().getDimensionPixelSize(R.dimen.detail_event_times_arrow) * Settings.UiFontsize.getFontEventDate(context)/100f));
        ForegroundColorSpan iconColorSpan = new ForegroundColorSpan(0xFFB3B3B3);

        SpannableStringBuilder sb;
        sb = new SpannableStringBuilder();

        if (!item.isAllDay() && !item.isExchangeAllDay()) {
            // Loaded from assets on each call and used to set the begin and end times in medium
            // weight.
            Typeface medium = Typeface.createFromAsset(context.getAssets(), "Roboto-Medium.ttf");

            // Date and Begin Time
            if (isRTL) sb.append("\u200F");
            // In RTL layouts U+200F, the right-to-left mark, has just been added ahead of this
            // begin time.
            sb.append(formatTime(context, time, timeZone));

            // The spans start at 0 and cover the mark and the begin time, since nothing else has
            // been appended yet.
            if (useSpans) {
                sb.setSpan(new CalligraphyTypefaceSpan(medium), 0, sb.length(), Spanned
                        .SPAN_INCLUSIVE_EXCLUSIVE);
                sb.setSpan(new AbsoluteSizeSpan((int) (context.getResources().getDimensionPixelSize(R.dimen.detail_event_times_time) * Settings.UiFontsize.getFontEventDate(context)/100f)), 0, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            // The begin date appears only when the item ends on a different day from its original
            // start.
            if (item.getMultiDayOriginalStartDay() != item.getEndDay()) {
                sb.append(" ");
                sb.append(formatMonthDay(context, useNewFormatter, time, timeZone, startDateYear, true));
            }

            // Only show end time, if event end is different from event begin.
            if (item.getEnd() != item.getMultiDayOriginalBegin()) {
                // In LTR layouts with spans, the character produced by Util.fromHtml sits between
                // two double spaces, styled by the three shared spans on its last position. Other
                // cases use a plain "  -  ".
                if (useSpans && !isRTL) {
                    sb.append("  ");
                    sb.append(Util.fromHtml("&#xE902;"));

                    sb.setSpan(iconTypefaceSpan, sb.length() - 1, sb.length(), Spanned
                            .SPAN_INCLUSIVE_EXCLUSIVE);
                    sb.setSpan(iconSizeSpan, sb.length() - 1, sb.length(), Spanned
                            .SPAN_INCLUSIVE_EXCLUSIVE);
                    sb.setSpan(iconColorSpan, sb.length() - 1, sb.length(), Spanned
                            .SPAN_INCLUSIVE_EXCLUSIVE);
                    sb.append("  ");
                } else {
                    sb.append("  -  ");
                }

                // Records where the end part starts, so the medium and size spans cover only the
                // end time.
                int startCut = sb.length();
                if (isRTL) sb.append("\u200F");
                // End Time
                sb.append(formatTime(context, item.getEnd(), timeZone));

                if (useSpans) {
                    sb.setSpan(new CalligraphyTypefaceSpan(medium), startCut, sb.length(), Spanned
                            .SPAN_INCLUSIVE_EXCLUSIVE);
                    sb.setSpan(new AbsoluteSizeSpan((int) (context.getResources()
                            .getDimensionPixelSize(R.dimen.detail_event_times_time) * Settings.UiFontsize.getFontEventDate(context)/100f)), startCut, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }

            // Date (end)
            sb.append(" ");
            // dateTime now points at the end, so the daylight-saving check for the zone suffix
            // uses the end instant.
            dateTime.setTimeInMillis(item.getEnd());
            sb.append(formatMonthDay(context, useNewFormatter, item.getEnd(), timeZone, startDateYear, true));
        } else {
            // This overload receives currentYear as useYear. When positive, it replaces the
            // calendar's year and makes the year visible; startDateYear serves as currentYear.
            sb.append(formatMonthDay(context, useNewFormatter, time, timeZone, startDateYear, abbreviated, currentYear));

            // Do NOT add range for exchange all-day events ending on the next day at 00:00
            boolean dontAddRangeDuplicatedExchangeAllDayEvents = item.isExchangeAllDay() && (item.getEndDay() == item.getMultiDayOriginalStartDay()+1) && item.getEndMinute() == 0;

            // Only show end date if it is different from the begin date and it is not such an
            // exchange all-day event, which should only be shown as one day
            if (item.getMultiDayOriginalStartDay() != item.getEndDay() && !dontAddRangeDuplicatedExchangeAllDayEvents) {

                if (useSpans && !isRTL) {
                    sb.append("  ");
                    sb.append(Util.fromHtml("&#xE902;"));

                    sb.setSpan(iconTypefaceSpan, sb.length() - 1, sb.length(), Spanned
                            .SPAN_INCLUSIVE_EXCLUSIVE);
                    sb.setSpan(iconSizeSpan, sb.length() - 1, sb.length(), Spanned
                            .SPAN_INCLUSIVE_EXCLUSIVE);
                    sb.setSpan(iconColorSpan, sb.length() - 1, sb.length(), Spanned
                            .SPAN_INCLUSIVE_EXCLUSIVE);
                    sb.append("  ");
                } else {
                    sb.append("  -  ");
                }

                // One millisecond is subtracted so an exclusive end at midnight formats as the
                // previous day: an item ending at 00:00 on the 6th shows the 5th.
                dateTime.setTimeInMillis(item.getEnd() - 1);
                sb.append(formatMonthDay(context, useNewFormatter, item.getEnd() - 1, timeZone, startDateYear, true));
            }
        }

        // The zone suffix is added only for timed items shown in their own zone. The short name
        // depends on whether daylight time applies at dateTime, the last instant set above.
        if (!showDeviceTimezone && !item.isAllDay()) {
            boolean isInDst = timeZone.inDaylightTime(dateTime.getTime());

            // Timezone
            sb.append(" (");
            sb.append(timeZone.getDisplayName(isInDst, TimeZone.SHORT));
            sb.append(")");
        }

        if (overdueShowBeginTimeAndEndTime) {
            Task task = (Task) item;
            boolean isAllDayBeforeTodayMove = task.getAllDayBeforeMoveToToday();
            long beginTimeBeforeTodayMove = task.getBeginBeforeMoveToToday();

            // A saved begin of zero or less skips the overdue line.
            if (beginTimeBeforeTodayMove > 0) {
                dateTime.setTimeInMillis(beginTimeBeforeTodayMove);
                // The Julian day is computed in timeZone, the zone dateTime was created with, not
                // in timeZoneOverdue.
                int julianDay = getJulianDay(dateTime);

                // Only an original start on a day before todayJulianDay produces the line. It
                // holds the original clock time, unless the task was all-day, followed by its
                // date, inside the overdue_since text.
                if (julianDay < todayJulianDay) {
                    SpannableStringBuilder sbBeginTime = new SpannableStringBuilder();
                    if (!isAllDayBeforeTodayMove)
                        sbBeginTime.append(formatTime(context, beginTimeBeforeTodayMove, timeZoneOverdue)).append(" ");
                    sbBeginTime.append(formatMonthDay(context, useNewFormatter, beginTimeBeforeTodayMove, timeZoneOverdue, startDateYear, true));

                    sb.append('\n');
                    String overdueSince = String.format(context.getString(R.string.overdue_since), sbBeginTime);
                    sb.append(overdueSince);

                    if (useSpans) {
                        // Set text to medium if it includes "Overdue"
                        String overdue = context.getString(R.string.overdue).toLowerCase();
                        // The lowercased copies are used only to locate the overdue word
                        // regardless of case. Because overdueSince was the last text appended, its
                        // start in sb is sb.length() minus its length, plus the match index.
                        overdueSince = overdueSince.toLowerCase();

                        int index = overdueSince.indexOf(overdue);
                        if (index >= 0) {
                            Typeface medium = Typeface.createFromAsset(context.getAssets(),
                                    "Roboto-Medium.ttf");
                            int startCut = sb.length() - overdueSince.length() + index;
                            int endCut = startCut + overdue.length();

                            sb.setSpan(new CalligraphyTypefaceSpan(medium), startCut, endCut, Spanned
                                    .SPAN_INCLUSIVE_EXCLUSIVE);
                            sb.setSpan(new AbsoluteSizeSpan((int) (context.getResources()
                                            .getDimensionPixelSize(R.dimen.detail_event_times_time) * Settings.UiFontsize.getFontEventDate(context)/100f)), startCut,
                                    endCut, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                    }
                }
            }
        }

        return sb;
    }

    /**
     * month is a 0-based Calendar constant; any other value throws IllegalArgumentException.
     * February uses isLeapYear.
     */
    public static int getDaysInMonth(int month, int year) {
        switch (month) {
            case Calendar.JANUARY:
            case Calendar.MARCH:
            case Calendar.MAY:
            case Calendar.JULY:
            case Calendar.AUGUST:
            case Calendar.OCTOBER:
            case Calendar.DECEMBER:
                return 31;
            case Calendar.APRIL:
            case Calendar.JUNE:
            case Calendar.SEPTEMBER:
            case Calendar.NOVEMBER:
                return 30;
            case Calendar.FEBRUARY:
                return isLeapYear(year) ? 29 : 28;
            default:
                throw new IllegalArgumentException("Invalid Month");
        }
    }

    /**
     * Here month is 1-based, unlike getDaysInMonth. After February, (month - 1) % 7 % 2 is odd
     * exactly for April, June, September and November: April gives 3 % 7 = 3, odd, so 30; August
     * gives 7 % 7 = 0, so 31.
     */
    public static int getNumberOfDaysInMonth(int month, int year) {
        if (month == 2)  // February
            return ((year % 4 == 0) && ((year % 100 != 0) || (year % 400 == 0))) ? 29 : 28;

        // April, June, September and November have 30 days
        if ((month-1) % 7 % 2 != 0) return 30;

        // all other months have 31 days
        return 31;
    }

    /**
     * Fills a four-element array for list rows: [0] the start number, [1] the suffix after it, [2]
     * the am/pm text and [3] the date or range text. Entries a branch does not set stay empty
     * strings. A null array or any other length throws IllegalArgumentException.
     */
    public static void getListItemTimes(String[] arrayToPutTimesIn,
                                        BaseItem event, Context context, boolean is24HourFormat,
                                        boolean showMultiDayEndDate, int currentYear,
                                        int todayJulianDay, boolean abbreviated, int allDayMode) {
        if (arrayToPutTimesIn == null || arrayToPutTimesIn.length != 4)
            throw new IllegalArgumentException("Array has to have a length of 4");

        String startBeginTime = "";
        String startBeginTimeSuffix = "";
        String startBeginAmPm = "";
        String startBeginDate = "";
        String startEndTime = "";

        boolean isRtlLayout = context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

        // Check if overdue
        if (event instanceof Task && !((Task) event).isStatus() && (event.getStartDay() < todayJulianDay || ((Task) event).isMovedToToday())) {
            // An unfinished task (isStatus false) that started before today or was moved to today
            // shows only the overdue label.
            startBeginTime = "";
            startBeginDate = context.getString(R.string.overdue);
        } else if (event.isAllDay() || event.isExchangeAllDay()) {

            // allDayMode 1 and 3 show "24" with the hour unit, using Util.getLanguageSpecificDigit
            // in RTL layouts; other modes put single spaces in both fields. Modes 2 and 3 put the
            // all-day label in the date field when no range is shown.
            if (allDayMode != 1 && allDayMode != 3) {
                startBeginTime = startBeginTimeSuffix = " ";
            } else {
                startBeginTime = isRtlLayout?Util.getLanguageSpecificDigit(24):context.getString(R.string.twentyfour);
                startBeginTimeSuffix = context.getString(R.string.hour_short);
            }

            // Exchange all-day items not flagged as all-day are read in their own zone; true
            // all-day items are read in UTC.
            TimeZone timeZone = TimeZone.getTimeZone(event.isAllDay()?"UTC":event.getTimeZone());

            // Do NOT add range for exchange all-day events ending on the next day at 00:00
            boolean dontAddRangeDuplicatedExchangeAllDayEvents = event.isExchangeAllDay() && (event.getEndDay() == event.getMultiDayOriginalStartDay()+1) && event.getEndMinute() == 0;

            // The range ends at end minus one millisecond, since an exclusive end at midnight
            // belongs to the previous day.
            if (showMultiDayEndDate && event instanceof Event && event.getEndDay() != event.getMultiDayOriginalStartDay() && !dontAddRangeDuplicatedExchangeAllDayEvents) {

                startBeginDate = context.getString(R.string.range,
                        formatMonthDay(context, event.getMultiDayOriginalBegin(), timeZone, currentYear, abbreviated),
                        formatMonthDay(context, event.getEnd()-1, timeZone, currentYear, abbreviated));

            } else if (allDayMode == 2 || allDayMode == 3) {
                startBeginDate = context.getString(R.string.all_day);
            } else {
                startBeginDate = "";
            }

        } else {
            TimeZone timeZone, timeZoneEnd;
            // Multi-day duplicate rows: fake times select the item's own zone, otherwise the
            // device default.
            if (event.isMultiDayDuplicate()) {

                timeZone = event.getFakeTimes() ? TimeZone.getTimeZone(event.getTimeZone())
                        : TimeZone.getDefault();

                // On a day the item does not end on, the row is labeled like an all-day row with
                // the original start date. It is extended with an end date or, for an item ending
                // at 00:00 the next day, an end time.
                if (event.getEndDay() != event.getStartDay()) {
                    if (allDayMode != 1 && allDayMode != 3) {
                        startBeginTime = startBeginTimeSuffix = " ";
                    } else {
                        startBeginTime = isRtlLayout?Util.getLanguageSpecificDigit(24):context.getString(R.string.twentyfour);
                        startBeginTimeSuffix = context.getString(R.string.hour_short);
                    }
                    startBeginDate = formatMonthDay(context, event.getMultiDayOriginalBegin(), timeZone, currentYear, abbreviated);

                    if (showMultiDayEndDate && event instanceof Event) {
                        // Determine date of end of less than 24 hour event
                        timeZoneEnd = timeZone;
                        if (!(event.getEndDay() == event.getStartDay() + 1
                                && event.getEndMinute() == 0)) {
                            // Determine date of end of normal multiday event
                            timeZoneEnd = event.getFakeTimes() ? TimeZone.getTimeZone(event.getTimeZone())
                                    : TimeZone.getDefault();
                            startEndTime = formatMonthDay(context, event.getEnd(), timeZoneEnd, currentYear, abbreviated);
                        } else {
                            startEndTime = formatTime(context, event.getEnd(), timeZoneEnd);
                        }

                        startBeginDate = context.getString(R.string.range, startBeginDate, startEndTime);
                    }

                } else {
                    // On the end day the start number is the end hour: end minute 810 gives 13,
                    // with the hour unit as suffix.
                    int hourOfDay = event.getEndMinute() / 60;
                    startBeginTime = isRtlLayout?Util.getLanguageSpecificDigit(hourOfDay):Integer.toString(hourOfDay);
                    startBeginTimeSuffix = context.getString(R.string.hour_short);
                    startBeginDate = formatMonthDay(context, event.getMultiDayOriginalBegin(), timeZone, currentYear, abbreviated);

                    if (showMultiDayEndDate && event instanceof Event) {
                        startEndTime = formatTime(context, event.getEnd(), timeZone);
                        startBeginDate = context.getString(R.string.range, startBeginDate, startEndTime);
                    }
                }

            } else {
                // Single-day timed items take the hour and the two-digit minute from the start
                // minute.
                timeZone = event.getFakeTimes() ? TimeZone.getTimeZone(event.getTimeZone())
                        : TimeZone.getDefault();

                int hour = event.getStartMinute() / 60;

                // 12-hour conversion: start minute 810 gives hour 13, so pm and 1; hour 0 becomes
                // 12 with am.
                if (!is24HourFormat) {
                    startBeginAmPm = context.getString(hour >= 12 ? R.string.pm : R.string.am);
                    hour = hour % 12;
                    if (hour == 0)
                        hour = 12;
                }

                startBeginTime = isRtlLayout?Util.getLanguageSpecificDigit(hour):Integer.toString(hour);
                // Minutes are zero-padded, so 5 becomes "05".
                startBeginTimeSuffix = String.format(Locale.getDefault(), "%02d", event.getStartMinute() % 60);

                if (showMultiDayEndDate && event instanceof Event) {
                    // The end is given as a date when the item ends on another day. The exception
                    // is an item ending on the next day before its start clock time, such as 22:00
                    // to 02:00, which shows only the end time.
                    startEndTime = event.getEndDay() != event.getStartDay() && !(event.getEndDay() == event.getStartDay() + 1 && event.getEndMinute() < event.getStartMinute()) ?
                            formatMonthDay(context, event.getEnd(), timeZone, currentYear, abbreviated)
                            : formatTime(context, event.getEnd(), timeZone);

                    startBeginDate = context.getString(R.string.range, formatTime(context, event.getBegin(), timeZone), startEndTime);
                } else {
                    startBeginDate = formatTime(context, event.getBegin(), timeZone);
                }
            }
        }

        arrayToPutTimesIn[0] = startBeginTime;
        arrayToPutTimesIn[1] = startBeginTimeSuffix;
        arrayToPutTimesIn[2] = startBeginAmPm;
        arrayToPutTimesIn[3] = startBeginDate;
    }

    /**
     * Returns null when context is null. Julian days compare the item with the current moment in
     * the default zone. With withNamedToday the date is replaced by the today, yesterday or
     * tomorrow word; otherwise the formatted date is passed into a wrapping string for those three
     * days.
     */
    public static String formatMonthDayWithName(Context context, Calendar calendarTime, int currentYear, boolean abbreviated, int useYear, boolean withNamedToday) {
        String beginDateAndTime = null;

        if (context != null) {
            Calendar today = Calendar.getInstance();

            int todayJulian = getJulianDay(today);
            int itemJulian = getJulianDay(calendarTime);

            if (withNamedToday) {
                String dateAndTime;
                if (itemJulian == todayJulian)
                    dateAndTime = context.getString(com.android.calendar.R.string.today);
                else if (itemJulian == todayJulian - 1)
                    dateAndTime = context.getString(R.string.yesterday);
                else if (itemJulian == todayJulian + 1)
                    dateAndTime = context.getString(com.android.calendar.R.string.tomorrow);
                else
                    dateAndTime = formatMonthDay(context, calendarTime, currentYear, abbreviated, useYear);

                beginDateAndTime = dateAndTime;
            } else {
                String dateAndTime = formatMonthDay(context, calendarTime, currentYear, abbreviated, useYear);

                if (itemJulian == todayJulian) {
                    dateAndTime = context.getString(R.string.date_today, dateAndTime);
                } else if (itemJulian == todayJulian - 1) {
                    dateAndTime = context.getString(R.string.date_yesterday, dateAndTime);
                } else if (itemJulian == todayJulian + 1) {
                    dateAndTime = context.getString(R.string.date_tomorrow, dateAndTime);
                }
                beginDateAndTime = dateAndTime;
            }

        }
        return beginDateAndTime;
    }

    public static String formatMonthDay(Context context, Calendar calendar, int currentYear, boolean abbreviated, int useYear) {
        return formatMonthDay(context, false, calendar, currentYear, abbreviated, useYear);
    }

    /**
     * FORMAT_ABBREV_MONTH is set in both cases, and abbreviated adds an abbreviated weekday. The
     * year is hidden only when the calendar's year equals currentYear and useYear is zero or less.
     */
    public static String formatMonthDay(Context context, boolean createNewFormatter, Calendar calendar, int currentYear, boolean abbreviated, int useYear) {
        // date
        int dateFlags = DateUtils.FORMAT_SHOW_DATE;

        if (abbreviated) {
            dateFlags = dateFlags | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY;
        } else {
            dateFlags = dateFlags | DateUtils.FORMAT_ABBREV_MONTH;
        }

        // Don't show the year if current year. Only if different
        if (calendar.get(Calendar.YEAR) == currentYear && useYear <= 0)
            dateFlags = dateFlags | DateUtils.FORMAT_NO_YEAR;
        else
            dateFlags = dateFlags | DateUtils.FORMAT_SHOW_YEAR;

        return formatDateRange(context, calendar.getTimeInMillis(), calendar.getTimeInMillis(), dateFlags, calendar.getTimeZone().getID(), createNewFormatter);
    }

    /**
     * A positive useYear overwrites the calendar's year before formatting, which also makes the
     * year visible.
     */
    public static String formatMonthDay(Context context, boolean createNewFormatter, long time, TimeZone timeZone, int currentYear, boolean abbreviated, int useYear) {
        Calendar dateTime = Calendar.getInstance(timeZone);
        dateTime.setTimeInMillis(time);
        if (useYear > 0) dateTime.set(Calendar.YEAR, useYear);

        return formatMonthDay(context, createNewFormatter, dateTime, currentYear, abbreviated, useYear);
    }

    public static String formatMonthDay(Context context, long time, TimeZone timeZone, int currentYear, boolean abbreviated) {
        return formatMonthDay(context, false, time, timeZone, currentYear, abbreviated);
    }

    /**
     * Passes -1 as useYear, so the year is shown only when it differs from currentYear.
     */
    public static String formatMonthDay(Context context, boolean createNewFormatter, long time, TimeZone timeZone, int currentYear, boolean abbreviated) {
        Calendar dateTime = Calendar.getInstance(timeZone);
        dateTime.setTimeInMillis(time);

        return formatMonthDay(context, createNewFormatter, dateTime, currentYear, abbreviated, -1);
    }

    /**
     * Pads a one-digit day with a leading zero, but only when the whole formatted text matches the
     * allowed character class. The first occurrence of the day digit is replaced, so "Jan 5"
     * becomes "Jan 05".
     */
    public static String formatMonthDay(Context context, long time, TimeZone timeZone, int currentYear, boolean abbreviated, boolean addLeadingZero) {
        Calendar dateTime = Calendar.getInstance(timeZone);
        dateTime.setTimeInMillis(time);

        String date = formatMonthDay(context, false, dateTime, currentYear, abbreviated, -1);
        if (addLeadingZero) {
            String day = String.valueOf(dateTime.get(Calendar.DAY_OF_MONTH));

            if (day.length() == 1 && date.matches("^[a-zA-Z0-9. äöüÄÖÜßéèáàúùóò]*$"))
                date = date.replaceFirst(day, "0"+day);
        }

        return date;
    }

    /**
     * Divisible by 4, except century years not divisible by 400: 1900 is false and 2000 is true.
     */
    public static boolean isLeapYear(int year) {
        return year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
    }

	// _________________________________________________________________________________ Helper Classes

    public static class UTCSimpleDateFormat extends SimpleDateFormat {

        /**
         * SimpleDateFormat pinned to UTC whatever the device zone; the no-argument form keeps the
         * default pattern and locale.
         */
        public UTCSimpleDateFormat() {
            super();
            setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        public UTCSimpleDateFormat(String pattern) {
            super(pattern, Locale.getDefault());
            setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        public UTCSimpleDateFormat(String pattern, Locale locale) {
            super(pattern, locale);
            setTimeZone(TimeZone.getTimeZone("UTC"));
        }
    }

    /**
     * Chooses the calendar whose locale rules govern week numbering: setting 1 uses Locale.GERMAN
     * and 2 uses Locale.US. Other values and a null context use the default calendar.
     */
    public static Calendar getWeekNumberCalendar(Context context) {
        if (context != null) {
            int startOfWeekSetting = Settings.Time.getWeeknumberFormat(context);
            switch (startOfWeekSetting) {
                case 1:
                    return Calendar.getInstance(Locale.GERMAN);
                case 2:
                    return Calendar.getInstance(Locale.US);
                default:
                    return Calendar.getInstance();
            }
        } else return Calendar.getInstance();
    }
}
