/*
 * Builds alert objects for birthday reminders from joined reminder and birthday rows, and works
 * out which reminders are due or should roll forward a year. fromCursor fills both the shared
 * alert fields and a BirthdayReminder from the same cursor row. Snooze and state changes go into
 * that reminder and are saved through it. getActiveBirthdayAlerts lists reminders that went off in
 * the past three days, and getNextBirthdayAlertTime finds the earliest pending alarm within 28
 * days. updateBirthdayAlerts returns save operations that move reminders at least three days old
 * to the same time next year.
 */
package com.welmerel.bizcal.data.model.birthday;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.welmerel.bizcal.data.model.BaseAlert;
import com.welmerel.bizcal.data.ops.BirthdayLoaderHelper;
import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.util.LogUtil;

import java.util.ArrayList;
import java.util.Calendar;

public class BirthdayAlert extends BaseAlert {

    /**
     * The reminder row behind this alert; state and snooze changes are mirrored here so that
     * saving it persists them.
     */
    private BirthdayReminder birthdayReminder;

    public BirthdayAlert() { }

    /**
     * The cursor must come from the birthday reminders URI, because the birthday, the reminder and
     * the channel version are all read from the same row by column index.
     */
    protected BirthdayAlert fromCursor(Cursor cursor, Context context) {
        Birthday birthday = new Birthday().fromCursor(cursor, context);
        this.alertItem = birthday;

        birthdayReminder = new BirthdayReminder().fromCursor(cursor);

        alertId = birthdayReminder.getReminderId();
        alarmTime = birthdayReminder.getAlarmTime();
        alertState = birthdayReminder.getStatus();
        customRingtoneUri = birthday.getCollectionRingtoneUri();
        customNotificationChannelVersion = cursor.getInt(TasksContract.BirthdayReminders.Columns.BIRTHDAYTYPE_CUSTOM_NOTIFICATION_CHANNEL_VERSION.getIndex());
        return this;
    }

    @Override
    public void snoozeAlert(long snoozeTime, Context context) {

        // Converts the gap between the snooze target and the current alarm into whole minutes,
        // rounded. For example, a target 10 minutes 29 seconds after the alarm adds 10. Minutes
        // accumulate across snoozes so that updateBirthdayAlerts can subtract them later.
        int snoozedMinutes = Math.round((snoozeTime - alarmTime)/1000f/60f);

        birthdayReminder.setStatus(0);
        birthdayReminder.setSnoozedMinutes(birthdayReminder.getSnoozedMinutes() + snoozedMinutes);
        birthdayReminder.save(context);
    }

    /**
     * The passed values are not used; only the reminder's current fields are saved.
     */
    @Override
    public void update(ContentValues values, Context context) {
        birthdayReminder.save(context);
    }

    @Override
    public void setAlertState(int alertState) {
        // Keeps the alert state and the reminder status equal, so a later save writes the new
        // state.
        this.alertState = alertState;
        birthdayReminder.setStatus(alertState);
    }

    /**
     * Returns null, not an empty list, when the query throws, returns no cursor or matches
     * nothing.
     */
    public static ArrayList<BirthdayAlert> getActiveBirthdayAlerts(Context context) {

        long currentTime = System.currentTimeMillis();

        Uri.Builder alarmsBuilder = TasksContract.BirthdayReminders.CONTENT_URI.buildUpon();

        Cursor cursor = null;
        // The window runs from 259200000 ms (3 × 24 × 60 × 60 × 1000) before now up to now. Only
        // untrashed birthdays whose type and account are both visible count.
        try {
            // reminders with status 1 or 0 that went off within the last 3 days
            cursor = context.getContentResolver().query(alarmsBuilder.build(), null,
                    "birthday_trashed=0 AND (reminder_status=? OR reminder_status=?) AND reminder_alarm_time>=? AND reminder_alarm_time<=? AND birthdaytype_visibility=1 AND birthday_account_visibility=1",
                    new String[] { Integer.toString(1), Integer.toString(0), String.valueOf(currentTime - 259200000L), String.valueOf(currentTime)},
                    "birthday_month DESC, birthday_day_of_month DESC");

        } catch (Exception e) {
            LogUtil.logException(e);
        }

        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null)
                cursor.close();
            return null;
        }

        ArrayList<BirthdayAlert> birthdayAlerts = new ArrayList<>();
        // Rewinds to before the first row so the loop below starts at row 0.
        cursor.moveToPosition(-1);

        while (cursor.moveToNext()) {
            birthdayAlerts.add(new BirthdayAlert().fromCursor(cursor, context));
        }
        cursor.close();

        return birthdayAlerts;
    }

    /**
     * The result is never earlier than now. With no pending alarm in range, or when the query
     * throws, it stays Long.MAX_VALUE.
     */
    public static long getNextBirthdayAlertTime(Context context) {

        long currentTime = System.currentTimeMillis();
        // The upper bound is 28 days ahead: 1000 × 60 × 60 × 24 × 28 ms.
        long aMonth = System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 28;

        Uri.Builder alarmsBuilder = TasksContract.BirthdayReminders.CONTENT_URI.buildUpon();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    alarmsBuilder.build(),
                    new String[]{ TasksContract.BirthdayReminders.Columns.REMINDER_ALARM_TIME.getName()},
                    "reminder_status=0 AND birthday_trashed=0 AND reminder_alarm_time>=? AND reminder_alarm_time <=? AND birthdaytype_visibility=1 AND birthday_account_visibility=1",
                    new String[]{ String.valueOf(currentTime), String.valueOf(aMonth)},
                    "reminder_alarm_time ASC");
        } catch (Exception ignored) { }

        long nextAlarmTime = Long.MAX_VALUE;
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            // Rows are sorted by ascending alarm time, so the first row holds the earliest alarm.
            nextAlarmTime = cursor.getLong(TasksContract.BirthdayReminders.Columns.REMINDER_ALARM_TIME.getIndex());
        }

        if (cursor != null) {
            cursor.close();
        }
        // Clamps the result to the current time in case the alarm fell due while the query ran.
        return Math.max(System.currentTimeMillis(), nextAlarmTime);
    }

    /**
     * This query does not filter on status or visibility, so every untrashed reminder whose alarm
     * is at least three days past is rolled forward. The operations are only built, not run, and
     * null is returned when there are none.
     */
    public static CalendarOperation[] updateBirthdayAlerts(Context context) {


        // --- find alerts older than 3 days ---
        Calendar threeDaysBack = Calendar.getInstance();
        threeDaysBack.add(Calendar.DAY_OF_YEAR, -3);

        Uri.Builder alarmsBuilder = TasksContract.BirthdayReminders.CONTENT_URI.buildUpon();

        Cursor cursor = context.getContentResolver().query(alarmsBuilder.build(), null, "birthday_trashed=0 AND reminder_alarm_time<=?", new String[] {String.valueOf(threeDaysBack.getTimeInMillis())}, "birthday_month DESC, birthday_day_of_month DESC");

        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null)
                cursor.close();
            return null;
        }

        ArrayList<CalendarOperation> updateOperations = new ArrayList<>();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {

            BirthdayAlert birthdayAlert = new BirthdayAlert().fromCursor(cursor, context);
            BirthdayReminder birthdayReminder = birthdayAlert.getBirthdayReminder();
            int snoozedMinutes = birthdayReminder.getSnoozedMinutes();

            long updatedAlarmTime = birthdayReminder.getAlarmTime();

            // Undoes the accumulated snooze before adding a year. For example, an alarm at 09:00
            // snoozed 30 minutes is stored at 09:30; subtracting 30 × 60000 ms restores 09:00. The
            // threeDaysBack calendar is reused as scratch to add the year, and Calendar.add turns
            // Feb 29 into Feb 28 in a non-leap year.
            if (snoozedMinutes != 0) {
                updatedAlarmTime -= (snoozedMinutes * 1000L * 60); // remove snooze time first
            }
            threeDaysBack.setTimeInMillis(updatedAlarmTime);
            threeDaysBack.add(Calendar.YEAR, 1);

            // Status and snooze count are reset so the rolled-forward reminder starts again from
            // its base time.
            birthdayReminder.setStatus(0);
            birthdayReminder.setSnoozedMinutes(0);
            birthdayReminder.setAlarmTime(threeDaysBack.getTimeInMillis());
            updateOperations.add(birthdayReminder.getSaveContentProviderOperation());
        }
        cursor.close();

        if (updateOperations.size() > 0) {
            return updateOperations.toArray(new CalendarOperation[updateOperations.size()]);
        }

        return null;
    }

    public int getSnoozedMinutes() {
        return birthdayReminder.getSnoozedMinutes();
    }

    private BirthdayReminder getBirthdayReminder() {
        return birthdayReminder;
    }

    @Override
    public boolean hasCustomNotificationChannel(final Context context) {
        // Remembers the version before the superclass check runs. If that check changes the field,
        // the birthday type's stored channel version is advanced and saved on the main thread.
        int channelVersion = customNotificationChannelVersion;
        boolean customOrGlobal = super.hasCustomNotificationChannel(context);
        if (channelVersion != customNotificationChannelVersion) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    BirthdayType birthdayType = BirthdayLoaderHelper.loadType(context, ((Birthday) getAlertItem()).getType(), false);
                    birthdayType.nextCustomNotificationChannelVersion(context);
                    birthdayType.save(context);
                }
            });
        }
        return customOrGlobal;
    }

    public static final Parcelable.Creator<BirthdayAlert> CREATOR = new Parcelable.Creator<BirthdayAlert>() {
        public BirthdayAlert createFromParcel(Parcel source) {
            return new BirthdayAlert(source);
        }

        public BirthdayAlert[] newArray(int size) {
            return new BirthdayAlert[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The reminder is written after the base fields, matching the read order in the Parcel
        // constructor.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.birthdayReminder, flags);
    }

    protected BirthdayAlert(Parcel in) {
        super.baseAlert(in);
        this.birthdayReminder = in.readParcelable(BirthdayAlert.class.getClassLoader());
    }
}
