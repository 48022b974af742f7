/*
 * Maps a task reminder between reminder cursor rows, ContentValues, provider operations and
 * Parcels. The save and delete paths build a CalendarOperation and start it through
 * CalendarQueryHandler. saveBlocking makes the same insert-or-update choice directly on the
 * ContentResolver in the calling thread. Both assign a random UUID before inserting a reminder
 * that has no usable id.
 */
package com.welmerel.bizcal.data.model.tasks;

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

public class TaskReminder extends BaseReminder {

    private int status;
    private int snoozedMinutes;
    private long alarmTime;

    /**
     * The creator rebuilds a TaskReminder from a parcel written by writeToParcel.
     */
    public static final Parcelable.Creator<BaseReminder> CREATOR = new Parcelable.Creator<BaseReminder>() {
        @Override
        public BaseReminder createFromParcel(Parcel in) {
            return new TaskReminder(in);
        }

        @Override
        public BaseReminder[] newArray(int size) {
            return new BaseReminder[size];
        }
    };

    public TaskReminder fromCursor(Cursor cursor){
        // Columns are read by TasksContract's fixed indexes, so the cursor must follow the
        // reminders projection.
        reminderId = cursor.getString(TasksContract.Reminders.Columns.REMINDER_ID.getIndex());
        itemId = cursor.getString(TasksContract.Reminders.Columns.TASK_ID.getIndex());
        minutes = cursor.getInt(TasksContract.Reminders.Columns.REMINDER_MINUTES.getIndex());
        method = cursor.getInt(TasksContract.Reminders.Columns.REMINDER_METHOD.getIndex());
        status = cursor.getInt(TasksContract.Reminders.Columns.REMINDER_STATUS.getIndex());
        snoozedMinutes = cursor.getInt(TasksContract.Reminders.Columns.REMINDER_SNOOZED_MINUTES.getIndex());
        alarmTime = cursor.getLong(TasksContract.Reminders.Columns.REMINDER_ALARM_TIME.getIndex());
        return this;
    }

    public ContentValues toValues(){
        // The alarm time read by fromCursor is not among the values written here.
        ContentValues values = new ContentValues();
        values.put("reminder_id", reminderId);
        values.put("task_id", itemId);
        values.put("reminder_minutes", minutes);
        values.put("reminder_method", method);
        values.put("reminder_status", status);
        values.put("reminder_snoozed_minutes", snoozedMinutes);
        return values;
    }

    @Override
    public void save(Context context) {
        new CalendarQueryHandler(context).startOperation(this.getSaveContentProviderOperation());
    }

    @Override
    public CalendarOperation getSaveContentProviderOperation() {
        // Returns null without a task id, so callers of this method must handle a null operation.
        if (this.itemId == null) {
            return null;
        } else {
            // An id that fails to parse as a long, such as a UUID, keeps its value and leads to an
            // update; a null id also throws here and falls to the insert branch.
            try {
                // Negative ids are temporary and get replaced by a new one
                if (Long.parseLong(reminderId) < 0) {
                    reminderId = null;
                }
            } catch (NumberFormatException e) {
            }

            if (reminderId == null) { //new
                // For example an id of -3 was cleared above and now becomes a fresh UUID, so the
                // insert carries its own id.
                reminderId = UUID.randomUUID().toString();
                // 2 = insert operation
                return new CalendarOperation(this, 2, ContentProviderOperation.newInsert(TasksContract.Reminders.CONTENT_URI)
                        .withValues(this.toValues())
                        .build());
            } else {
                Uri uri = Uri.withAppendedPath(TasksContract.Reminders.CONTENT_URI, reminderId);
                // 3 = update operation
                return new CalendarOperation(this, 3, ContentProviderOperation.newUpdate(uri)
                        .withValues(this.toValues())
                                .build());
            }
        }
    }

    public void saveBlocking(Context context) {
        // Returns silently on a null context or task id instead of writing anything.
        if(context == null){
            return;
        }
        if(this.itemId == null){
            return;
        } else {
            // The id check repeats the one in getSaveContentProviderOperation, so both paths treat
            // negative, null and UUID ids the same way.
            try {
                if (Long.parseLong(reminderId) < 0) {
                    reminderId = null;
                }
            } catch (NumberFormatException e) {
            }

            if (reminderId == null) { //new
                reminderId = UUID.randomUUID().toString();
                // Unlike save, the provider call runs on the calling thread and blocks until it
                // returns.
                context.getContentResolver().insert(TasksContract.Reminders.CONTENT_URI, this.toValues());
            } else {
                Uri uri = Uri.withAppendedPath(TasksContract.Reminders.CONTENT_URI, reminderId);
                context.getContentResolver().update(uri, this.toValues(), null, null);
            }
        }
    }

    @Override
    public void delete(Context context){
        new CalendarQueryHandler(context).startOperation(getDeleteContentProviderOperation());
    }

    public CalendarOperation getDeleteContentProviderOperation(){
        // Without both ids there is no row to address, so null is returned.
        if(this.reminderId == null || this.itemId == null){
            return null;
        }
        Uri uri = Uri.withAppendedPath(TasksContract.Reminders.CONTENT_URI, reminderId);
        // 4 = delete operation
        return new CalendarOperation(this, 4, ContentProviderOperation.newDelete(uri)
                .build());
    }

    public int getStatus(){
        return status;
    }

    public void setStatus(int status){
        this.status = status;
    }

    public int getSnoozedMinutes() {
        return snoozedMinutes;
    }

    public void setSnoozedMinutes(int snoozedMinutes){
        this.snoozedMinutes = snoozedMinutes;
    }

    public long getAlarmTime() {
        return alarmTime;
    }

    public void setAlarmTime(long alarmTime) {
        this.alarmTime = alarmTime;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // These fields follow the base fields in this order, which the Parcel constructor reads
        // back the same way.
        dest.writeInt(status);
        dest.writeInt(snoozedMinutes);
        dest.writeLong(alarmTime);
    }

    /**
     * The public no-argument constructor gives an empty reminder that fromCursor or the setters
     * fill.
     */
    public TaskReminder(){
    }

    protected TaskReminder(Parcel in) {
        super.baseReminder(in);
        status = in.readInt();
        snoozedMinutes = in.readInt();
        alarmTime = in.readLong();
    }
}
