/*
 * Holds one birthday reminder row: the shared reminder fields plus status, accumulated snooze
 * minutes and alarm time. fromCursor reads all of them by column index, and toValues maps fields
 * back to column names. getSaveContentProviderOperation and getDeleteContentProviderOperation turn
 * the object into insert, update or delete operations, which save and delete hand to a
 * CalendarQueryHandler. Parcel writing appends the three own fields after the base fields, in the
 * order the Parcel constructor reads them back.
 */
package com.welmerel.bizcal.data.model.birthday;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.welmerel.bizcal.data.model.BaseReminder;
import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.data.ops.CalendarQueryHandler;
import com.welmerel.bizcal.data.provider.TasksContract;

import java.util.UUID;

public class BirthdayReminder extends BaseReminder {

    private int status;
    private int snoozedMinutes;
    private long alarmTime;

    /**
     * @param minutes (-1441 = no reminder)
     */
    public BirthdayReminder(String eventId, int minutes) {

        if (minutes == -1441) { // no reminder
            return;
        }

        setReminderId(null);
        setItemId(eventId);
        setMethod(1);
        setMinutes(minutes);
    }

    public BirthdayReminder() {
    }

    public BirthdayReminder fromCursor(Cursor cursor) {

        reminderId = cursor.getString(TasksContract.BirthdayReminders.Columns.REMINDER_ID.getIndex());
        itemId = cursor.getString(TasksContract.BirthdayReminders.Columns.BIRTHDAY_ID.getIndex());
        minutes = cursor.getInt(TasksContract.BirthdayReminders.Columns.REMINDER_MINUTES.getIndex());
        method = cursor.getInt(TasksContract.BirthdayReminders.Columns.REMINDER_METHOD.getIndex());
        status = cursor.getInt(TasksContract.BirthdayReminders.Columns.REMINDER_STATUS.getIndex());
        snoozedMinutes = cursor.getInt(TasksContract.BirthdayReminders.Columns.REMINDER_SNOOZED_MINUTES.getIndex());
        alarmTime = cursor.getLong(TasksContract.BirthdayReminders.Columns.REMINDER_ALARM_TIME.getIndex());

        return this;
    }

    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("reminder_id", reminderId);
        values.put("birthday_id", itemId);
        values.put("reminder_minutes", minutes);
        values.put("reminder_method", method);
        values.put("reminder_status", status);
        values.put("reminder_snoozed_minutes", snoozedMinutes);
        return values;
    }

    /**
     * Update the local database
     */
    @Override
    public void save(Context context) {
        new CalendarQueryHandler(context).startOperation(getSaveContentProviderOperation());
    }

    @Override
    public CalendarOperation getSaveContentProviderOperation() {
        // Without an item id, no operation is built and null is returned.
        if (itemId == null) {
            return null;
        }

        // A numeric id below zero is treated as unsaved, so "-5" becomes null and then an insert
        // with a fresh UUID. Non-numeric ids such as UUIDs throw here, are ignored and kept. A
        // null id also throws NumberFormatException and stays null.
        try {
            long id = Long.parseLong(reminderId);
            if (id < 0) {
                reminderId = null;
            }
        } catch (NumberFormatException ignored) {}

        CalendarOperation saveOperation;
        if (reminderId == null) {
            // The new UUID is stored on this object before the operation is built, so the inserted
            // row and the object share the id, and a second call becomes an update.
            reminderId = UUID.randomUUID().toString();
            Uri insertReminderUri = TasksContract.BirthdayReminders.CONTENT_URI;

            saveOperation = new CalendarOperation(this,
                    2,
                    ContentProviderOperation.newInsert(insertReminderUri)
                            .withValues(toValues())
                            .build());
        } else {
            // Updates target the reminders URI with the reminder id appended as a path segment.
            Uri updateReminderUri = Uri.withAppendedPath(TasksContract.BirthdayReminders.CONTENT_URI, reminderId);

            saveOperation = new CalendarOperation(this,
                    3,
                    ContentProviderOperation.newUpdate(updateReminderUri)
                            .withValues(toValues())
                            .build());
        }
        return saveOperation;
    }

    /**
     * Delete the reminder
     */
    @Override
    public void delete(Context context) {
        new CalendarQueryHandler(context).startOperation(getDeleteContentProviderOperation());
    }

    /**
     * Returns null when either id is missing; the reminder id alone selects the row to delete.
     */
    public CalendarOperation getDeleteContentProviderOperation() {
        CalendarOperation delete = null;
        if (reminderId != null && itemId != null) {
            Uri deleteUri = Uri.withAppendedPath(TasksContract.BirthdayReminders.CONTENT_URI, reminderId);

            delete = new CalendarOperation(this,
                    4,
                    ContentProviderOperation.newDelete(deleteUri)
                            .build());
        }
        return delete;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getSnoozedMinutes() {
        return snoozedMinutes;
    }

    public void setSnoozedMinutes(int snoozedMinutes) {
        this.snoozedMinutes = snoozedMinutes;
    }

    public long getAlarmTime() {
        return alarmTime;
    }

    public void setAlarmTime(long alarmTime) {
        this.alarmTime = alarmTime;
    }

    /**
     * The creator is typed to the base class, so unparceled objects are BaseReminder references
     * that are BirthdayReminder instances.
     */
    public static final Parcelable.Creator<BaseReminder> CREATOR = new Parcelable.Creator<BaseReminder>() {
        public BaseReminder createFromParcel(Parcel source) {
            return new BirthdayReminder(source);
        }

        public BaseReminder[] newArray(int size) {
            return new BaseReminder[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must stay in step with the Parcel constructor: status, snoozed minutes, then alarm time,
        // all after the base fields.
        dest.writeInt(this.status);
        dest.writeInt(this.snoozedMinutes);
        dest.writeLong(this.alarmTime);
    }

    protected BirthdayReminder(Parcel in) {
        super.baseReminder(in);
        this.status = in.readInt();
        this.snoozedMinutes = in.readInt();
        this.alarmTime = in.readLong();
    }
}
