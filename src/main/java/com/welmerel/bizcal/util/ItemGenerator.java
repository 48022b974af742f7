/*
 * Creates and removes test data for debugging: events in a calendar of their own, and birthdays.
 * generateEvents goes through getOrCreateCalendar, which reuses the calendar that findCalendar
 * locates by account name and type "LOCAL", and bulk-inserts the events into it. generateBirthdays
 * makes sure the local birthday account and the birthday type are stored before it bulk-inserts
 * birthday rows. deleteItems finds the calendar the same way and deletes its events and then the
 * calendar itself. Birthdays are found only by their MARKER description, because they live in no
 * calendar of their own.
 */
package com.welmerel.bizcal.util;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import com.welmerel.bizcal.data.model.birthday.BirthdayAccount;
import com.welmerel.bizcal.data.model.birthday.BirthdayType;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.ops.BirthdayLoaderHelper;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.data.settings.SettingsHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Debug tool: fills the device with test events (in a local calendar of their own) and test
 * birthdays, and removes them again.
 */
public class ItemGenerator {

    /**
     * Together with account type "LOCAL" this is the key findCalendar looks up, so later runs
     * reuse one calendar and deleteItems can find it again.
     */
    private static final String ACCOUNT_NAME = "debug_generated_items";
    /**
     * deleteItems removes birthdays by an exact match on this description; events are removed
     * through their calendar instead.
     */
    private static final String MARKER = "debug_generated_item";
    private static final long HOUR = 60L * 60 * 1000;

    /**
     * Adds count events within 30 days around today: every fifth all-day, the others timed
     * between 7:00 and 19:00 and lasting one to three hours.
     */
    public static void generateEvents(Context context, int count) {
        // The calendar is looked up or created before count is checked, so a count of 0 still
        // leaves a calendar in place.
        String calendarId = getOrCreateCalendar(context);
        if (calendarId == null || count <= 0) {
            return;
        }
        Random random = new Random();
        ContentValues[] values = new ContentValues[count];
        for (int i = 0; i < count; i++) {
            ContentValues event = new ContentValues();
            // The id comes back from the cursor as a string, so it is parsed into the numeric
            // column value here.
            event.put(Events.CALENDAR_ID, Long.parseLong(calendarId));
            event.put(Events.TITLE, "Test event " + (i + 1));
            event.put(Events.DESCRIPTION, MARKER);
            // nextInt(61) gives 0..60, so the offset spans -30..+30 days; a draw of 45 places the
            // event 15 days ahead.
            int dayOffset = random.nextInt(61) - 30;
            // Indices 0, 5, 10, … are all-day, so a count of 7 makes events 1 and 6 all-day.
            if (i % 5 == 0) {
                // All-day events are kept in UTC with a span of exactly 24 hours, following the
                // calendar provider's convention for all-day events.
                Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                DateTimeUtil.setToMidnight(day);
                day.add(Calendar.DAY_OF_YEAR, dayOffset);
                event.put(Events.DTSTART, day.getTimeInMillis());
                event.put(Events.DTEND, day.getTimeInMillis() + 24 * HOUR);
                event.put(Events.ALL_DAY, 1);
                event.put(Events.EVENT_TIMEZONE, "UTC");
            } else {
                Calendar start = Calendar.getInstance();
                DateTimeUtil.setToMidnight(start);
                start.add(Calendar.DAY_OF_YEAR, dayOffset);
                // 7 + nextInt(13) gives a start hour from 7 to 19; a draw of 12 starts the event
                // at 19:00.
                start.set(Calendar.HOUR_OF_DAY, 7 + random.nextInt(13));
                event.put(Events.DTSTART, start.getTimeInMillis());
                // 1 + nextInt(3) gives 1 to 3 hours. HOUR is a long, so the product is computed as
                // a long.
                event.put(Events.DTEND, start.getTimeInMillis() + (1 + random.nextInt(3)) * HOUR);
                event.put(Events.ALL_DAY, 0);
                event.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            }
            values[i] = event;
        }
        // One bulkInsert writes all rows; with no valid calendar the method has already returned.
        context.getContentResolver().bulkInsert(Events.CONTENT_URI, values);
    }

    /**
     * Adds count birthdays of the local birthday account on random days of the year.
     */
    public static void generateBirthdays(Context context, int count) {
        if (count <= 0) {
            return;
        }
        // The local birthday account is saved before any birthday rows are written.
        new BirthdayAccount().localAccount().saveBlocking(context);
        BirthdayType type = BirthdayLoaderHelper.loadType(context, BirthdayType.Type.BIRTHDAY, false);
        // A type without an id has not been stored yet, so its save operation is applied as a
        // one-step batch. If the batch fails, the error is only logged and the birthdays are
        // inserted anyway.
        if (type.getId() == null) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            operations.add(type.getSaveContentProviderOperation().getContentProviderOperation());
            try {
                context.getContentResolver().applyBatch(TasksContract.CONTENT_URI.getAuthority(), operations);
            } catch (Exception e) {
                LogUtil.logException(e);
            }
        }
        SettingsHelper.Birthday.setBirthdayCalendarCreated(context, true);

        Random random = new Random();
        // The formatter uses UTC like the Calendar below, so the printed date matches the stored
        // year, month and day. Locale.US keeps the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        ContentValues[] values = new ContentValues[count];
        for (int i = 0; i < count; i++) {
            Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // clear() drops the current time of day, so every date falls at midnight UTC.
            date.clear();
            // The day is first set to 1 so that getActualMaximum measures the chosen month. Years
            // run 1950–2009 and months 0–11.
            date.set(1950 + random.nextInt(60), random.nextInt(12), 1);
            // For February 2004 the maximum is 29, so the day falls in 1..29.
            date.set(Calendar.DAY_OF_MONTH, 1 + random.nextInt(date.getActualMaximum(Calendar.DAY_OF_MONTH)));

            ContentValues birthday = new ContentValues();
            birthday.put("birthday_id", UUID.randomUUID().toString());
            birthday.put("birthdaytype_type", BirthdayType.Type.BIRTHDAY.getIndex());
            birthday.put("birthday_account_id", "__local_birthday_account__");
            birthday.put("birthday_name", "Test person " + (i + 1));
            birthday.put("birthday_date", format.format(date.getTime()));
            birthday.put("birthday_year", date.get(Calendar.YEAR));
            // Calendar.MONTH is stored as is, counting from 0 (January).
            birthday.put("birthday_month", date.get(Calendar.MONTH));
            birthday.put("birthday_day_of_month", date.get(Calendar.DAY_OF_MONTH));
            birthday.put("birthday_trashed", 0);
            birthday.put("birthday_color", 0);
            birthday.put("birthday_has_reminders", 0);
            birthday.put("birthday_description", MARKER);
            values[i] = birthday;
        }
        context.getContentResolver().bulkInsert(TasksContract.Birthdays.CONTENT_URI, values);
    }

    /**
     * Removes the generated events (with their calendar) and birthdays.
     */
    public static void deleteItems(Context context) {
        String calendarId = findCalendar(context);
        if (calendarId != null) {
            // The calendar is deleted as a sync adapter for its own account name and type, which
            // the query parameters identify.
            Uri uri = ContentUris.withAppendedId(Calendars.CONTENT_URI, Long.parseLong(calendarId)).buildUpon()
                    .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
                    .appendQueryParameter(Calendars.ACCOUNT_TYPE, "LOCAL")
                    .build();
            // The events are deleted first, while their calendar id still refers to an existing
            // calendar.
            context.getContentResolver().delete(Events.CONTENT_URI, Events.CALENDAR_ID + " = ?", new String[]{calendarId});
            context.getContentResolver().delete(uri, null, null);
        }
        // This runs even when no calendar was found, so generated birthdays are removed on their
        // own.
        context.getContentResolver().delete(TasksContract.Birthdays.CONTENT_URI, "birthday_description = ?", new String[]{MARKER});
    }

    private static String findCalendar(Context context) {
        Cursor cursor = context.getContentResolver().query(Calendars.CONTENT_URI, new String[]{Calendars._ID},
                Calendars.ACCOUNT_NAME + " = ? AND " + Calendars.ACCOUNT_TYPE + " = ?", new String[]{ACCOUNT_NAME, "LOCAL"}, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Returns only the first matching id, or null when nothing matches. The cursor is
            // closed in every case.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private static String getOrCreateCalendar(Context context) {
        String id = findCalendar(context);
        if (id != null) {
            return id;
        }
        CalendarModel calendar = new CalendarModel();
        calendar.setAccountId(ACCOUNT_NAME);
        calendar.setAccountName(ACCOUNT_NAME);
        calendar.setAccountType("LOCAL");
        calendar.setName("Generated items");
        calendar.setVisible(true);
        calendar.setColor(0xFF607D8B);
        calendar.setOriginalColor(calendar.getColor());
        calendar.insertBlocking(context);
        // The id may be null if the insert produced none; generateEvents then stops.
        return calendar.getId();
    }
}
