/*
 * Replays an alert's ringtone and vibration at a fixed interval until the repeat limit is reached
 * or the alert is no longer pending. Each broadcast carries all of its settings as extras.
 * onReceive checks do-not-disturb and call state, asks alertNotDismissed whether the event, task
 * or birthday alert is still open, plays and vibrates, and then schedules itself again with the
 * count raised by one. Request code 111022 ties every repetition to one pending alarm, and
 * cancelRepeatingAlarms uses that code to cancel it. The static player is shared by onReceive, its
 * completion listener and cancelRepeatingAlarms.
 */
package com.welmerel.bizcal.reminder.alerts;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.CalendarContract;

import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.Util;

import de.cketti.fileprovider.PublicFileProvider;

import java.io.File;

public class RepeatSoundReceiver extends BroadcastReceiver {

    /**
     * Only STATE is read back, in alertNotDismissed; the row is selected by the ID appended to the
     * alerts URI.
     */
    private static final String[] EVENTS_ALERT_PROJECTION = new String[] {
            CalendarContract.CalendarAlerts.STATE,
            CalendarContract.CalendarAlerts._ID };

    private static final String[] TASKS_ALERT_PROJECTION = new String[] {
            "reminder_status",
            "reminder_snoozed_minutes",
            "reminder_id",
            "task_status" };

    private static final String[] BIRTHDAYS_ALERT_PROJECTION = new String[] {
            "reminder_status",
            "reminder_snoozed_minutes",
            "reminder_id" };

    /**
     * Static, so every receiver instance, the completion listener and cancelRepeatingAlarms act on
     * the one player; null while nothing is playing.
     */
    public static MediaPlayer player;

    /**
     * Set at the start of each onReceive so alertNotDismissed can reach the content resolver.
     */
    private Context mContext;


    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        // With the defaults, count 1 and max 1, an intent without extras plays once and schedules
        // nothing, because 1 < 1 is false.
        int repetitionCount = intent.getIntExtra("repetition_count", 1);
        int repeatTime = intent.getIntExtra("repeat_time", 0);
        int repeatMax = intent.getIntExtra("repeat_max", 1);
        String ringtone = intent.getStringExtra("ringtone");
        int vibration = intent.getIntExtra("vibration", 0);
        int vibrationLength = intent.getIntExtra("vibration_length", 0);
        String alertId = intent.getStringExtra("alert_id");
        boolean isTask = intent.getBooleanExtra("is_task",false);
        int tasksSnoozedMinutes = intent.getIntExtra("snoozed_minutes_tasks",0);
        boolean isBirthday = intent.getBooleanExtra("is_birthday",false);
        int birthdaysSnoozedMinutes = intent.getIntExtra("snoozed_minutes_birthdays",0);
        long lastAlarmTime = intent.getLongExtra("last_alarm_time", 0);
        boolean overwriteDoNotDisturb = intent.getBooleanExtra("overwrite_dnd", false);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean allowSoundFromChannel = true;
        // Before Android M this block is skipped and sound stays allowed. In priority mode with
        // policy access, sound is allowed only if the events category is among the priority
        // categories. In every other case it is allowed only when the filter is
        // INTERRUPTION_FILTER_ALL, so priority mode without access also blocks it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notificationManager != null) {
            int interruptionFilter = notificationManager.getCurrentInterruptionFilter();
            boolean notificationsAllowed = interruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL;
            boolean isPriorityMode = interruptionFilter == NotificationManager.INTERRUPTION_FILTER_PRIORITY;
            if (isPriorityMode && notificationManager.isNotificationPolicyAccessGranted()) {
                NotificationManager.Policy policy = notificationManager.getNotificationPolicy();
                if ((policy.priorityCategories & NotificationManager.Policy.PRIORITY_CATEGORY_EVENTS) != NotificationManager.Policy.PRIORITY_CATEGORY_EVENTS) {
                    allowSoundFromChannel = false;
                } else {
                    allowSoundFromChannel = true;
                }
            } else {
                allowSoundFromChannel = notificationsAllowed;
            }
            // The per-alert overwrite_dnd flag re-enables sound that the filter would block.
            if (!allowSoundFromChannel && overwriteDoNotDisturb) {
                allowSoundFromChannel = true;
            }
        }
        // Checked before playing, so a dismissed or changed alert neither sounds nor schedules
        // another repetition, and the chain ends here.
        if(!alertNotDismissed(alertId, isTask, tasksSnoozedMinutes, isBirthday, birthdaysSnoozedMinutes, lastAlarmTime)){
            return;
        }

        // During an active call, or when do-not-disturb blocks the alert, both sound and vibration
        // are skipped. A null ringtone skips only the sound.
        boolean playSound = allowSoundFromChannel && !Util.isCallActive(context);
        if (ringtone != null && playSound) {
            playSound(ringtone, context);
        }

        //vibrate (0: always, 1: only in silent mode, 2: never)
        if(vibration != 2 && playSound) {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audio != null) {
                int mode = audio.getRingerMode();
                // Vibrate ringer mode counts as silent here, so option 1 vibrates in both silent
                // and vibrate mode.
                boolean inSilentMode = (mode == AudioManager.RINGER_MODE_SILENT || mode == AudioManager.RINGER_MODE_VIBRATE);
                boolean playVibrationSound = vibration == 0 || (vibration == 1 && inSilentMode);
                if(playVibrationSound) {
                    // A vibration length of 0 selects the default pattern; any other value goes to
                    // vibrateIndividual.
                    if(vibrationLength == 0) {
                        AlertUtils.vibrateDefaultPattern(context);
                    }else{
                        AlertUtils.vibrateIndividual(vibrationLength, context);
                    }
                }
            }
        }

        //set Intent for next repetition
        if (repetitionCount < repeatMax && repeatTime > 0) {

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if(alarmManager == null){
                // Without an alarm service the chain stops silently after this play.
                return;
            }

            // The fixed request code and FLAG_CANCEL_CURRENT replace any pending repetition, so
            // only one repeat alarm is outstanding at a time.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 111022, RepeatSoundReceiver.getRepeatSoundReceiverIntent(repetitionCount + 1, repeatTime, repeatMax,
                    ringtone, vibration, vibrationLength, alertId, isTask, tasksSnoozedMinutes, isBirthday, birthdaysSnoozedMinutes, lastAlarmTime, overwriteDoNotDisturb, context), PendingIntent.FLAG_CANCEL_CURRENT);
            // repeat_time is in seconds, so 60 gives now + 60 000 ms.
            long time = System.currentTimeMillis() + (long) (repeatTime * 1000);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    // 900 s is 15 minutes. Intervals of 15 minutes or more use
                    // setExactAndAllowWhileIdle, and shorter ones use an alarm-clock alarm.
                    if (repeatTime >= 900) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
                    } else {
                        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(time, null), pendingIntent);
                    }
                } catch (SecurityException e) {
                    // If the system refuses the exact alarm, the error is logged and no further
                    // repetition is scheduled.
                    LogUtil.logException(e);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // KitKat and later may defer plain set(), so setExact is used here.
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            }
        }
    }


    /**
     * Keys here must match the getters in onReceive. PendingIntent matching ignores extras, so
     * cancelRepeatingAlarms can build this with zeros and nulls and still match the scheduled
     * alarm.
     */
    public static Intent getRepeatSoundReceiverIntent(int repetitionCount, int repeatTime, int repeatMax, String ringtone, int vibration, int vibrationLength,
                                                      String alert_id, boolean isTask, int tasksSnoozedMinutes, boolean isBirthday, int birthdaysSnoozedMinutes, long lastAlarmTime, boolean overwriteDoNotDisturb, Context context){
        Intent intent = new Intent(context, RepeatSoundReceiver.class);
        intent.putExtra("repetition_count", repetitionCount);
        intent.putExtra("repeat_time",repeatTime);
        intent.putExtra("repeat_max",repeatMax);
        intent.putExtra("ringtone",ringtone);
        intent.putExtra("vibration", vibration);
        intent.putExtra("vibration_length", vibrationLength);
        intent.putExtra("alert_id", alert_id);
        intent.putExtra("is_task", isTask);
        intent.putExtra("snoozed_minutes_tasks", tasksSnoozedMinutes);
        intent.putExtra("is_birthday", isBirthday);
        intent.putExtra("snoozed_minutes_birthdays", birthdaysSnoozedMinutes);
        intent.putExtra("last_alarm_time", lastAlarmTime);
        intent.putExtra("overwrite_dnd", overwriteDoNotDisturb);
        return intent;
    }

    /**
     * Checks wether or not the alarm is still pending eg. the alert has not been dismissed
     * @param alarmId the ID of the alarm, an event alert ID or a task or birthday reminder ID
     * @param isTask whether or not it is a task reminder
     * @param tasksSnoozedMinutes snoozed minutes for a task
     * @param isBirthday whether or not it is a birthday reminder
     * @param birthdaysSnoozedMinutes snoozed minutes for birthday
     * @param lastAlarmTime the alarm time the repetition belongs to
     * @return true if the alert is still pending
     */
    private boolean alertNotDismissed(String alarmId, boolean isTask, int tasksSnoozedMinutes, boolean isBirthday, int birthdaysSnoozedMinutes, long lastAlarmTime){
        // Task reminder is pending only if all hold: task_status is 0, the stored alarm time
        // equals the one this chain began with, the stored snoozed minutes have not grown beyond
        // the intent's value, and reminder_status is not 2. Example: the intent carries 10, the
        // row now holds 20, so the result is false and the chain stops.
        if (isTask) {
            Uri uri = TasksContract.Reminders.CONTENT_URI;
            Uri.Builder builder = uri.buildUpon();
            Cursor cursor = mContext.getContentResolver().query(builder.build(),
                    TASKS_ALERT_PROJECTION, "reminder_id=?", new String[] { String.valueOf(alarmId) }, null);
            // A null cursor falls through to the final return false.
            if (cursor != null) {
                boolean result = false;
                if (cursor.moveToFirst()) {
                    if(cursor.getInt(cursor.getColumnIndex("task_status")) == 0) {
                        if(cursor.getLong(cursor.getColumnIndex("reminder_alarm_time")) == lastAlarmTime){
                            result = cursor.getInt(cursor.getColumnIndex("reminder_snoozed_minutes")) <= tasksSnoozedMinutes
                                    && cursor.getInt(cursor.getColumnIndex("reminder_status")) != 2;
                        }
                    }
                }
                cursor.close();
                return result;
            }
        }else if (isBirthday){
            // Birthday reminders use the same alarm-time, snooze and status rules without a task
            // status, and each exit closes the cursor first.
            Uri uri = TasksContract.BirthdayReminders.CONTENT_URI;
            Uri.Builder builder = uri.buildUpon();
            Cursor cursor = mContext.getContentResolver().query(builder.build(),
                    BIRTHDAYS_ALERT_PROJECTION, "reminder_id=?", new String[] { String.valueOf(alarmId) }, null);
            if (cursor != null && cursor.moveToFirst()) {
                if(cursor.getLong(cursor.getColumnIndex("reminder_alarm_time")) == lastAlarmTime) {
                    if (cursor.getInt(cursor.getColumnIndex("reminder_snoozed_minutes")) <= birthdaysSnoozedMinutes) {
                        boolean stillPending = cursor.getInt(cursor.getColumnIndex("reminder_status")) != 2;
                        cursor.close();
                        return stillPending;
                    } else {
                        cursor.close();
                        return false;
                    }
                } else {
                    cursor.close();
                    return false;
                }
            } else if (cursor != null) {
                cursor.close();
            }
        } else {
            // alarmId must parse as a long here. Any state other than STATE_DISMISSED, such as
            // scheduled or fired, counts as pending.
            final Uri uri = CalendarContract.CalendarAlerts.CONTENT_URI;
            final Uri.Builder builder = uri.buildUpon();
            ContentUris.appendId(builder, Long.valueOf(alarmId));
            Cursor cursor = mContext.getContentResolver().query(builder.build(), EVENTS_ALERT_PROJECTION, null, null, null);

            if(cursor != null) {
                boolean result = false;
                if (cursor.moveToFirst()) {
                    result = cursor.getInt(cursor.getColumnIndex(CalendarContract.CalendarAlerts.STATE)) != CalendarContract.CalendarAlerts.STATE_DISMISSED;

                }
                cursor.close();
                return result;
            }
        }
        // Reached when a query yields no cursor or a birthday reminder has no row.
        return false;
    }

    /**
     * Plays a sound with the given filepath
     */
    private void playSound(String filePath, Context context){
        // A null path gives a null URI, which setDataSource rejects inside the try below.
        Uri ringtoneUri = getRingtoneUri(filePath, context);

        // The previous sound is stopped and released first, so only one sound plays and its native
        // player is freed.
        if (player != null) {
            player.stop();
            if (player != null) {
                player.release();
            }
            player = null;
        }
        player = new MediaPlayer();
        try {
            // After playback ends, the player is freed and the shared field cleared, so later
            // calls see null instead of a released player.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    try {
                        if (player != null) {
                            player.stop();
                        }
                        if (player != null) {
                            player.release();
                        }
                        player = null;
                    }catch(IllegalStateException e){
                        LogUtil.logException(e);
                    }
                }
            });
            // Holds a partial wake lock while playing, so the CPU stays awake until the sound
            // finishes.
            player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
            // The notification stream is used, so the notification volume applies.
            player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            player.setDataSource(context, ringtoneUri);
            // prepare() blocks until the source is ready, so start() follows directly.
            player.prepare();
            player.start();
        }catch(Exception e){
            // On any failure, such as a bad URI or an unreadable file, the error is logged and the
            // player is freed. onReceive still vibrates and reschedules.
            LogUtil.logException(e);
            if (player != null) {
                player.release();
            }
            player = null;
        }
    }

    /**
     * From Android N, URIs whose scheme starts with "file" are turned into content URIs served by
     * PublicFileProvider under the given authority. Other schemes pass through unchanged, and a
     * null path returns null.
     */
    public static Uri getRingtoneUri(String filePath, Context context) {
        Uri ringtoneUri = null;
        if(filePath != null) {
            ringtoneUri = Uri.parse(filePath);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && ringtoneUri != null && ringtoneUri.getScheme() != null && ringtoneUri.getPath() != null
                && ringtoneUri.getScheme().startsWith("file")){
            Uri contentUri = PublicFileProvider.getUriForFile(context, "com.welmerel.bizcal.huawei.publicfileprovider", new File(ringtoneUri.getPath()));
            ringtoneUri = contentUri;
        }
        return ringtoneUri;
    }

    /**
     * Cancel any repeating alarms (sounds and vibration)
     */
    public static void cancelRepeatingAlarms(Context context){
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Matches the repeat alarm by component and request code 111022, whatever extras it
        // carries.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 111022, getRepeatSoundReceiverIntent(0, 0, 0, null, 0, 0, null, false, 0, false, 0, 0, false, context), PendingIntent.FLAG_CANCEL_CURRENT);
        if(alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }

        // Also silences a sound that is still playing. Errors, such as stopping a player that is
        // already finished, are logged, and the field is cleared anyway.
        if (player != null) {
            try {
                player.stop();
                player.release();
            }catch(Exception e){
                LogUtil.logException(e);
            }
            player = null;
        }
    }
}
