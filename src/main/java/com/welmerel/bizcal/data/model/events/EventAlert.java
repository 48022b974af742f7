/*
 * Reads due alerts from the Android calendar's alert table, pairs each with its event instance,
 * and lets an alert be dismissed, snoozed or updated. getActiveEventAlerts queries the fired and
 * scheduled rows whose time has come. Each row goes through fromCursor, which loads the matching
 * instance and drops the alert when that instance is gone. It is then filtered by the
 * "Notification" preference that CalendarModel writes. getNextEventAlertTime looks ahead for the
 * earliest scheduled row. snoozeAlert marks the current row dismissed and inserts a new scheduled
 * row for the same event instance.
 */
package com.welmerel.bizcal.data.model.events;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.provider.CalendarContract.CalendarAlerts;
import android.provider.CalendarContract.Instances;

import com.welmerel.bizcal.data.model.BaseAlert;
import com.welmerel.bizcal.data.ops.ItemLoaderHelper;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.util.LogUtil;

import java.util.ArrayList;

/**
 * An alert row of the Android calendar (CalendarContract.CalendarAlerts) with the event instance
 * it belongs to. Calendars whose notifications the user switched off (CalendarModel's
 * showNotifications) give no alerts.
 */
public class EventAlert extends BaseAlert {

    /**
     * fromCursor reads these columns by index 0 to 6, so any change in order or count must be made
     * there as well.
     */
    private static final String[] ALERT_PROJECTION = new String[]{
            CalendarAlerts._ID,         // 0
            CalendarAlerts.EVENT_ID,    // 1
            CalendarAlerts.BEGIN,       // 2
            CalendarAlerts.END,         // 3
            CalendarAlerts.ALARM_TIME,  // 4
            CalendarAlerts.STATE,       // 5
            CalendarAlerts.MINUTES      // 6
    };

    /**
     * Kept from the alert row so that snoozeAlert can insert a new row for the same event and copy
     * over the reminder minutes.
     */
    private long eventId;
    private int minutes;

    /**
     * Reads an ALERT_PROJECTION row and loads the event instance it names. Returns null when the
     * instance is gone.
     */
    private EventAlert fromCursor(Cursor cursor, Context context) {
        alertId = cursor.getString(0);
        eventId = cursor.getLong(1);
        long begin = cursor.getLong(2);
        long end = cursor.getLong(3);
        alarmTime = cursor.getLong(4);
        alertState = cursor.getInt(5);
        minutes = cursor.getInt(6);

        // The Instances URI needs a begin and an end in its path. Using the alert's own begin and
        // end keeps the window to that one occurrence. For example, begin 1000 and end 2000 give
        // .../1000/2000 with selection EVENT_ID = eventId AND BEGIN = 1000, which leaves out other
        // occurrences of a recurring event.
        Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, begin);
        ContentUris.appendId(builder, end);
        Cursor instance = context.getContentResolver().query(builder.build(), ItemLoaderHelper.INSTANCE_PROJECTION,
                Instances.EVENT_ID + " = ? AND " + Instances.BEGIN + " = ?",
                new String[]{Long.toString(eventId), Long.toString(begin)}, null);
        // A null cursor is treated the same as a missing instance, and getActiveEventAlerts skips
        // the alert.
        if (instance == null) {
            return null;
        }
        try {
            // No row means the occurrence was deleted or moved, so the alert is dropped rather
            // than shown without an item.
            if (!instance.moveToFirst()) {
                return null;
            }
            // The ringtone and the notification channel version come from the event. The version
            // is 0 when none was ever stored under its channel base id.
            Event event = new Event().fromCursor(instance, context);
            alertItem = event;
            customRingtoneUri = event.getCollectionRingtoneUri();
            customNotificationChannelVersion = context.getSharedPreferences("NotificationChannelIds", Context.MODE_PRIVATE)
                    .getInt(event.getCustomNotificationChannelBaseId(), 0);
            return this;
        } finally {
            // Runs on every exit path, including the early null return and the normal return.
            instance.close();
        }
    }

    /**
     * False when no item was loaded or the item is not an Event.
     */
    public boolean getDeclined() {
        return alertItem instanceof Event
                && ((Event) alertItem).getSelfAttendeeStatus() == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED;
    }

    /**
     * Uses the same "Notification" preferences and the collection id plus account name as the key.
     * A missing entry counts as enabled, and so does an alert without an item.
     */
    private boolean notificationsEnabled(Context context) {
        return alertItem == null || context.getSharedPreferences("Notification", Context.MODE_PRIVATE)
                .getBoolean(alertItem.getCollectionId() + alertItem.getAccountName(), true);
    }

    /**
     * Writes the values to the alert row.
     */
    @Override
    public void update(ContentValues values, Context context) {
        // Without an id there is no row to address. Empty values are skipped instead of sending an
        // update that writes nothing.
        if (alertId == null || values == null || values.size() == 0) {
            return;
        }
        context.getContentResolver().update(ContentUris.withAppendedId(CalendarAlerts.CONTENT_URI, Long.parseLong(alertId)), values, null, null);
    }

    /**
     * @param snoozeTime the time the alert comes again, in milliseconds. This alert is dismissed
     *                   and a new scheduled one is added for that time.
     */
    @Override
    public void snoozeAlert(long snoozeTime, Context context) {
        // Dismissing first takes the old row out of the fired or scheduled states that
        // getActiveEventAlerts selects, so the old and the snoozed alert are not both returned.
        ContentValues dismiss = new ContentValues();
        dismiss.put(CalendarAlerts.STATE, CalendarAlerts.STATE_DISMISSED);
        update(dismiss, context);

        ContentValues values = new ContentValues();
        values.put(CalendarAlerts.EVENT_ID, eventId);
        values.put(CalendarAlerts.BEGIN, getBegin());
        values.put(CalendarAlerts.END, getEnd());
        values.put(CalendarAlerts.ALARM_TIME, snoozeTime);
        // Received and notify times of 0 together with the scheduled state mark the new row as not
        // yet delivered. getActiveEventAlerts picks it up once snoozeTime has passed.
        long now = System.currentTimeMillis();
        values.put(CalendarAlerts.CREATION_TIME, now);
        values.put(CalendarAlerts.RECEIVED_TIME, 0);
        values.put(CalendarAlerts.NOTIFY_TIME, 0);
        values.put(CalendarAlerts.STATE, CalendarAlerts.STATE_SCHEDULED);
        values.put(CalendarAlerts.MINUTES, minutes);
        context.getContentResolver().insert(CalendarAlerts.CONTENT_URI, values);
    }

    /**
     * Scheduled and fired alerts whose time has come, newest event first. Null when there is none
     * or the calendar cannot be read.
     */
    public static ArrayList<EventAlert> getActiveEventAlerts(Context context) {
        if (!PermissionGroupHelper.hasCalendarPermission(context)) {
            return null;
        }
        // The one-second margin also takes alerts that fall due right at this moment. For example,
        // now = 10000 selects alarm times up to 11000.
        String selection = "(" + CalendarAlerts.STATE + " = ? OR " + CalendarAlerts.STATE + " = ?) AND "
                + CalendarAlerts.ALARM_TIME + " <= ?";
        String[] selectionArgs = {Integer.toString(CalendarAlerts.STATE_FIRED), Integer.toString(CalendarAlerts.STATE_SCHEDULED),
                Long.toString(System.currentTimeMillis() + 1000)};
        Cursor cursor;
        // The provider query can throw, for example when access is withdrawn while the app runs.
        // The exception is logged and null is returned.
        try {
            cursor = context.getContentResolver().query(CalendarAlerts.CONTENT_URI, ALERT_PROJECTION, selection, selectionArgs,
                    CalendarAlerts.BEGIN + " DESC, " + CalendarAlerts.END + " DESC");
        } catch (Exception e) {
            LogUtil.logException(e);
            return null;
        }
        if (cursor == null) {
            return null;
        }
        ArrayList<EventAlert> alerts = new ArrayList<>();
        try {
            // Resets the position so the loop below starts at the first row.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                EventAlert alert = new EventAlert().fromCursor(cursor, context);
                if (alert != null && alert.notificationsEnabled(context)) {
                    alerts.add(alert);
                }
            }
        } finally {
            cursor.close();
        }
        // An empty result becomes null, so callers only need to test for null.
        return alerts.isEmpty() ? null : alerts;
    }

    /**
     * The time of the next scheduled alert within four weeks, never earlier than now;
     * Long.MAX_VALUE when there is none.
     */
    public static long getNextEventAlertTime(Context context) {
        if (!PermissionGroupHelper.hasCalendarPermission(context)) {
            return Long.MAX_VALUE;
        }
        long currentTime = System.currentTimeMillis();
        // Four weeks is 2,419,200,000 ms, which is above Integer.MAX_VALUE (2,147,483,647). The 4L
        // literal makes the product long so it does not overflow.
        long nextMonthTime = currentTime + 4L * 7 * 24 * 60 * 60 * 1000;
        long nextAlarmTime = Long.MAX_VALUE;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CalendarAlerts.CONTENT_URI, new String[]{CalendarAlerts.ALARM_TIME},
                    CalendarAlerts.STATE + " = ? AND " + CalendarAlerts.ALARM_TIME + " >= ? AND " + CalendarAlerts.ALARM_TIME + " <= ?",
                    new String[]{Integer.toString(CalendarAlerts.STATE_SCHEDULED), Long.toString(currentTime), Long.toString(nextMonthTime)},
                    CalendarAlerts.ALARM_TIME + " ASC");
            // The rows are sorted by ascending alarm time, so the first row holds the earliest
            // one.
            if (cursor != null && cursor.moveToFirst()) {
                nextAlarmTime = cursor.getLong(0);
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return Math.max(currentTime, nextAlarmTime);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order written here, base data then eventId then minutes, must match the reads in the
        // private Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeLong(eventId);
        dest.writeInt(minutes);
    }

    public EventAlert() {
    }

    private EventAlert(Parcel in) {
        // Reads the base fields first, in the same order writeToParcel wrote them.
        super.baseAlert(in);
        eventId = in.readLong();
        minutes = in.readInt();
    }

    public static final Parcelable.Creator<EventAlert> CREATOR = new Parcelable.Creator<EventAlert>() {
        @Override
        public EventAlert createFromParcel(Parcel source) {
            return new EventAlert(source);
        }

        @Override
        public EventAlert[] newArray(int size) {
            return new EventAlert[size];
        }
    };
}
