/*
 * Stands in for com.android.calendar.EventRecurrenceFormatter of the AOSP calendar app, which no
 * registry serves: a recurrence rule as a line for people, e.g. "Every 2 weeks on Mon, Wed;
 * until Mar 5, 2024". Its strings are the app's recurrence_* resources.
 */
package com.android.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.android.calendarcommon2.EventRecurrence;
import com.dftsoft.fopz.app.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class EventRecurrenceFormatter {

    /**
     * @param displayEnd whether an end of the rule (UNTIL or COUNT) is added
     * @param timeZone   the zone an UNTIL time is shown in; null for the device's zone
     * @return the text, or null for a rule without a frequency
     */
    public static String getRepeatString(Context context, Resources r, EventRecurrence recurrence,
                                         boolean displayEnd, String timeZone) {
        int interval = Math.max(1, recurrence.interval);
        String text;
        switch (recurrence.freq) {
            // Seconds, minutes and hours each get an "every n" text here, while the AOSP calendar
            // app's formatter handles only daily, weekly, monthly and yearly rules and gives null
            // for these frequencies.
            case 1:
                text = r.getQuantityString(R.plurals.recurrence_every_n_seconds, interval, interval);
                break;
            case 2:
                text = r.getQuantityString(R.plurals.recurrence_every_n_minutes, interval, interval);
                break;
            case 3:
                text = r.getQuantityString(R.plurals.recurrence_every_n_hours, interval, interval);
                break;
            case EventRecurrence.DAILY:
                text = interval == 1 ? r.getString(R.string.recurrence_daily)
                        : r.getQuantityString(R.plurals.recurrence_every_n_days, interval, interval);
                break;
            case EventRecurrence.WEEKLY:
                text = interval == 1 ? r.getString(R.string.recurrence_weekly)
                        : r.getQuantityString(R.plurals.recurrence_every_n_weeks, interval, interval);
                if (recurrence.bydayCount > 0) {
                    text = r.getString(R.string.recurrence_on, text, weekDays(recurrence, false, r));
                }
                break;
            case EventRecurrence.MONTHLY:
                text = interval == 1 ? r.getString(R.string.recurrence_monthly)
                        : r.getQuantityString(R.plurals.recurrence_every_n_months, interval, interval);
                String when = null;
                if (recurrence.bydayCount > 0) {
                    when = weekDays(recurrence, true, r);
                } else if (recurrence.bymonthdayCount > 0) {
                    StringBuilder days = new StringBuilder();
                    for (int i = 0; i < recurrence.bymonthdayCount; i++) {
                        if (i > 0) {
                            days.append(", ");
                        }
                        int day = recurrence.bymonthday[i];
                        days.append(day == -1 ? r.getString(R.string.recurrence_last_day_of_month)
                                : r.getString(R.string.recurrence_day_of_month, day));
                    }
                    when = days.toString();
                } else if (recurrence.startDate != null) {
                    when = r.getString(R.string.recurrence_day_of_month, recurrence.startDate.monthDay);
                }
                if (when != null) {
                    text = r.getString(R.string.recurrence_on, text, when);
                }
                break;
            case EventRecurrence.YEARLY:
                text = interval == 1 ? r.getString(R.string.recurrence_yearly)
                        : r.getQuantityString(R.plurals.recurrence_every_n_years, interval, interval);
                // A yearly rule here gets its start's month and day, as in "Yearly on Mar 5",
                // while the AOSP calendar app's formatter shows a plain yearly text with no date.
                if (recurrence.startDate != null) {
                    // the start's day as written, whatever the device's zone
                    Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    day.clear();
                    day.set(recurrence.startDate.year, recurrence.startDate.month, recurrence.startDate.monthDay);
                    String date = DateUtils.formatDateTime(context, day.getTimeInMillis(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_UTC);
                    text = r.getString(R.string.recurrence_on, text, date);
                }
                break;
            default:
                return null;
        }

        if (displayEnd) {
            if (recurrence.until != null) {
                String until = formatUntil(recurrence.until, timeZone);
                if (until != null) {
                    text = r.getString(R.string.recurrence_until, text, until);
                }
            } else if (recurrence.count > 0) {
                text = r.getQuantityString(R.plurals.recurrence_count, recurrence.count, text, recurrence.count);
            }
        }
        return text;
    }

    /** "Mon, Wed", or with ordinals "the second Mon" / "the last Fri". */
    private static String weekDays(EventRecurrence recurrence, boolean withOrdinals, Resources r) {
        String[] ordinals = r.getStringArray(R.array.recurrence_ordinals);
        StringBuilder days = new StringBuilder();
        for (int i = 0; i < recurrence.bydayCount; i++) {
            if (i > 0) {
                days.append(", ");
            }
            // the rule's days carry java.util.Calendar's day numbers
            String day = DateUtils.getDayOfWeekString(recurrence.byday[i], DateUtils.LENGTH_MEDIUM);
            int num = recurrence.bydayNum == null ? 0 : recurrence.bydayNum[i];
            if (!withOrdinals || num == 0) {
                days.append(day);
            } else {
                String ordinal = num == -1 ? r.getString(R.string.recurrence_ordinal_last)
                        : num > 0 && num <= ordinals.length ? ordinals[num - 1]
                        : String.format(Locale.getDefault(), "%d.", num);
                days.append(r.getString(R.string.recurrence_nth_weekday, ordinal, day));
            }
        }
        return days.toString();
    }

    /**
     * The date of an UNTIL value: a UTC time (ending in Z) is shown in the given zone, a date or
     * floating time as written.
     */
    private static String formatUntil(String until, String timeZone) {
        boolean utc = until.endsWith("Z");
        SimpleDateFormat parser = new SimpleDateFormat(until.length() == 8 ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss", Locale.US);
        parser.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date;
        try {
            date = parser.parse(utc ? until.substring(0, until.length() - 1) : until);
        } catch (ParseException e) {
            return null;
        }
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        format.setTimeZone(utc ? (timeZone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZone))
                : TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
