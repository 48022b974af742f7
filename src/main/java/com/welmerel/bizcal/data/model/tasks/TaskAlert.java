/*
 * Builds alerts for task reminders from rows of the reminders provider and keeps each alert's
 * state in step with its TaskReminder. fromCursor turns one joined row into a Task plus its
 * reminder and copies the reminder's id, alarm time and status into the base alert fields. State
 * changes and snoozes are applied to the reminder and saved through it. Static queries find the
 * alerts due now and the next alarm time.
 */
package com.welmerel.bizcal.data.model.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.welmerel.bizcal.data.model.BaseAlert;
import com.welmerel.bizcal.data.ops.TasklistLoaderHelper;
import com.welmerel.bizcal.data.provider.TasksContract;

import java.util.ArrayList;

public class TaskAlert extends BaseAlert {

    private TaskReminder taskReminder;

    public static final Parcelable.Creator<TaskAlert> CREATOR = new Parcelable.Creator<TaskAlert>() {
        @Override
        public TaskAlert createFromParcel(Parcel in) {
            return new TaskAlert(in);
        }

        @Override
        public TaskAlert[] newArray(int size) {
            return new TaskAlert[size];
        }
    };

    public TaskAlert fromCursor(Cursor cursor, Context context){
        // Both objects are built from the same cursor row, so the row must hold the task columns
        // as well as the reminder columns.
        alertItem = new Task().fromCursor(cursor, context);
        taskReminder = new TaskReminder().fromCursor(cursor);
        alertId = taskReminder.getReminderId();
        alarmTime = taskReminder.getAlarmTime();
        alertState = taskReminder.getStatus();
        customRingtoneUri = cursor.getString(TasksContract.Reminders.Columns.TASKLIST_CUSTOM_RINGTONE.getIndex());
        customNotificationChannelVersion = cursor.getInt(TasksContract.Reminders.Columns.TASKLIST_CUSTOM_NOTIFICATION_CHANNEL_VERSION.getIndex());
        return this;
    }

    @Override
    public void update(ContentValues values, Context context) {
        // Storage goes through the reminder, whose status setAlertState keeps equal to the alert
        // state.
        taskReminder.save(context);
    }

    @Override
    public void snoozeAlert(long minutes, Context context) {
        // The argument is taken as a time in milliseconds: its gap to alarmTime is rounded to
        // whole minutes and added to earlier snoozes, so 600000 ms after the alarm adds 10.
        int snoozedMinutes = Math.round((minutes - alarmTime) / 1000f / 60f);
        taskReminder.setStatus(0);
        taskReminder.setSnoozedMinutes(taskReminder.getSnoozedMinutes() + snoozedMinutes);
        taskReminder.save(context);
    }

    @Override
    public void setAlertState(int alertState) {
        this.alertState = alertState;
        taskReminder.setStatus(alertState);
    }

    /**
     * Matches reminders of untrashed tasks with status 0 in a visible or favorite tasklist, whose
     * status is one of two bound values and whose alarm time lies in a bound window.
     */
    private static final String ACTIVE_TASK_ALERTS_SELECTION = "task_trashed=0 AND task_status=0 AND (" +
            TasksContract.Reminders.Columns.TASKLIST_VISIBILITY.getName() + "=1 or " +
            TasksContract.Reminders.Columns.TASKLIST_FAVORITE.getName() + "=1) AND " +
            "(reminder_status=? OR reminder_status=?) AND " +
            "reminder_alarm_time<=? AND reminder_alarm_time>=?";

    public static ArrayList<TaskAlert> getActiveTaskAlerts(Context context) {
        long currentTime = System.currentTimeMillis();
        // Binds statuses 1 and 0, and a window from three days ago up to one second ahead, so
        // alarms due just now are included.
        String[] selectionArgs = {Integer.toString(1),
                Integer.toString(0),
                Long.toString(currentTime + 1000), Long.toString(currentTime - 259200000)}; // Cut off 3 days
        Uri.Builder builder = TasksContract.Reminders.CONTENT_URI.buildUpon();
        Cursor cursor = context.getContentResolver().query(builder.build(), null, ACTIVE_TASK_ALERTS_SELECTION, selectionArgs, "task_duedate DESC, task_dueminute DESC");
        // An empty result gives null rather than an empty list, so callers must check for null;
        // the cursor is closed on both paths.
        if (cursor != null && cursor.getCount() != 0) {
            ArrayList<TaskAlert> taskAlerts = new ArrayList<>();
            cursor.moveToPosition(-1);
            while(cursor.moveToNext()){
                taskAlerts.add(new TaskAlert().fromCursor(cursor, context));
            }
            cursor.close();
            return taskAlerts;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
    }

    private static final String NEXT_TASK_ALERTS_SELECTION = "reminder_status=0 AND task_trashed=0 AND task_status=0 AND (" +
            TasksContract.Reminders.Columns.TASKLIST_VISIBILITY.getName() + "=1 or " +
            TasksContract.Reminders.Columns.TASKLIST_FAVORITE.getName() + "=1) AND " +
            "reminder_alarm_time>=? AND reminder_alarm_time <=?";

    public static long getNextTaskAlertTime(Context context) {
        long currentTime = System.currentTimeMillis();
        // Looks at most four weeks ahead, 4*7*24*60*60*1000 = 2419200000 ms; the long literal
        // keeps the product from overflowing int.
        long nextMonthTime = System.currentTimeMillis() + 4L*7*24*60*60*1000;
        String[] selectionArgs = {String.valueOf(currentTime), String.valueOf(nextMonthTime)};
        Uri.Builder builder = TasksContract.Reminders.CONTENT_URI.buildUpon();
        Cursor cursor = context.getContentResolver().query(builder.build(), new String[]{TasksContract.Reminders.Columns.REMINDER_ALARM_TIME.getName()}, NEXT_TASK_ALERTS_SELECTION, selectionArgs, "reminder_alarm_time ASC");
        long nextAlarmTime = Long.MAX_VALUE;
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            nextAlarmTime = cursor.getLong(TasksContract.Reminders.Columns.REMINDER_ALARM_TIME.getIndex());
        }
        if (cursor != null) {
            cursor.close();
        }
        // With no match, Long.MAX_VALUE is returned as is; a found time that has just passed since
        // the query is raised to the current time.
        return Math.max(System.currentTimeMillis(), nextAlarmTime);
    }

    public int getSnoozedMinutes(){
        return taskReminder.getSnoozedMinutes();
    }

    @Override
    public int getPartialHashCode(Context context) {
        return (super.getPartialHashCode(context) * 31 + alertState);
    }

    @Override
    public boolean hasCustomNotificationChannel(final Context context) {
        int oldCustomNotificationChannelVersion = customNotificationChannelVersion;

        boolean channelCorrect = super.hasCustomNotificationChannel(context);

        if(oldCustomNotificationChannelVersion != customNotificationChannelVersion) {
            // The version was captured before the base check, so a change made by that check is
            // seen here; the tasklist is then loaded, given its next channel version and saved on
            // the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Tasklist tasklist = TasklistLoaderHelper.loadTasklist(context, getAlertItem().getCollectionId());
                    tasklist.nextCustomNotificationChannelVersion(context);
                    tasklist.save(context);
                }
            });
        }

        return channelCorrect;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The reminder is written after the base fields, matching the read order in the Parcel
        // constructor.
        dest.writeParcelable(taskReminder, flags);
    }

    private TaskAlert() {
    }

    private TaskAlert(Parcel in) {
        super.baseAlert(in);
        taskReminder = in.readParcelable(TaskReminder.class.getClassLoader());
    }
}
