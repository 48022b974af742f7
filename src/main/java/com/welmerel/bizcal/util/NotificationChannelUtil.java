/*
 * Creates and maintains the app's notification channels, on API 26 and above, for reminders,
 * ongoing reminders, miscellaneous notices, vibration in silent mode and per-collection custom
 * sounds. Android does not let an app change a channel's sound or vibration after creation. So a
 * change here copies the channel to a new ID with the version suffix raised by one, and deletes
 * the source. Versions of the reminder and vibrate-when-silent channels live in the
 * "NotificationChannelIds" preferences, keyed by base ID. Collection versions come from the
 * collection objects, and task list and birthday type versions from the content provider. The
 * getter methods rebuild the current IDs from base ID plus version. Below API 26, most methods
 * return early, and ringtone lookups fall back to the stored settings.
 */
package com.welmerel.bizcal.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.welmerel.bizcal.data.model.BaseAlert;
import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.reminder.alerts.AlertUtils;
import com.welmerel.bizcal.reminder.alerts.RepeatSoundReceiver;
import com.dftsoft.fopz.app.R;

import java.util.Map;

public abstract class NotificationChannelUtil {


    /**
     * Only channels that do not exist yet are created, so calling this again changes no existing
     * channel. A null manager is looked up from the context.
     */
    public static void createDefaultNotificationChannels(Context context, NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }

        if (notificationManager == null) {
            notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }
        }

        // With no stored version this gives "channel_reminders0".
        String channelId = getReminderChannelId(context);
        if (notificationManager.getNotificationChannel(channelId) == null) {
            String channelName = context.getString(R.string.channel_name_reminders);
            String channelDescription = context.getString(R.string.channel_description_reminders);
            // Vibration setting 0 puts vibration on the reminder channel itself. Setting 1 instead
            // gets the separate vibrate-when-silent channel below.
            boolean vibrate = Settings.ReminderGeneral.getVibration(context) == 0;
            boolean showLights = Settings.ReminderGeneral.getUseLed(context);
            long[] vibrationPattern = AlertUtils.getVibrationPattern(Settings.ReminderGeneral.getVibrationLength(context));
            Uri sound = RepeatSoundReceiver.getRingtoneUri(Settings.ReminderGeneral.getRingtone(context), context);

            createChannel(notificationManager, channelId, channelName, NotificationManager.IMPORTANCE_HIGH, channelDescription, vibrate, vibrationPattern, sound, showLights, null, null);

            SharedPreferences sp = context.getSharedPreferences("NotificationChannelIds", Context.MODE_PRIVATE);
            // Writes the key even at version 0, so updateAllNotificationChannels finds the
            // reminder channel when it walks the preferences map.
            sp.edit().putInt("channel_reminders", getReminderChannelVersion(context)).apply();
        }

        // The ongoing and misc IDs carry no version, and no method here copies them, so their
        // settings stay as first created.
        channelId = "channel_ongoing_reminders";
        if (notificationManager.getNotificationChannel(channelId) == null) {
            String channelName = context.getString(R.string.channel_name_ongoing_reminders);
            String channelDescription = context.getString(R.string.channel_description_ongoing_reminders);

            createChannel(notificationManager, channelId, channelName, NotificationManager.IMPORTANCE_MIN, channelDescription, false, null, null, false, null, null);
        }

        channelId = "channel_misc";
        if (notificationManager.getNotificationChannel(channelId) == null) {
            String channelName = context.getString(R.string.channel_name_miscellaneous);
            String channelDescription = context.getString(R.string.channel_description_miscellaneous);
            boolean showLights = Settings.ReminderGeneral.getUseLed(context);
            // Misc uses the system notification sound rather than the user's reminder ringtone.
            Uri sound = RepeatSoundReceiver.getRingtoneUri("content://settings/system/notification_sound", context);

            createChannel(notificationManager, channelId, channelName, NotificationManager.IMPORTANCE_HIGH, channelDescription, false, null, sound, showLights, null, null);
        }

        channelId = getVibrateWhenSilentChannelId(context);
        // Created only in vibration mode 1. It vibrates with no sound.
        if ((Settings.ReminderGeneral.getVibration(context) == 1) && (notificationManager.getNotificationChannel(channelId) == null)) {
            String channelName = context.getString(R.string.channel_name_vibrate_when_silent);
            String channelDescription = context.getString(R.string.channel_description_vibrate_when_silent);
            boolean showLights = Settings.ReminderGeneral.getUseLed(context);
            long[] vibrationPattern = AlertUtils.getVibrationPattern(Settings.ReminderGeneral.getVibrationLength(context));

            createChannel(notificationManager, channelId, channelName, NotificationManager.IMPORTANCE_HIGH, channelDescription, true, vibrationPattern, null, showLights, null, null);
        }
    }

    /**
     * Keeps the stored notification mode in step with the app-level system switch. When
     * notifications are blocked and the mode is not 2, the current mode is saved and the mode is
     * set to 2. When they are allowed again while the mode is 2 and the saved mode is 0 or 1, that
     * mode is restored and the saved value reset to -1.
     */
    public static void updateNotificationStatus(Context context) {
        boolean areNotificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        boolean appsEnabled = Settings.ReminderGeneral.getNotificationMode(context) != 2;

        if (areNotificationsEnabled) {
            int lastNotificationMode = SettingsHelper.Reminder.getLastNotificationMode(context);
            if (!appsEnabled && (lastNotificationMode == 0 || lastNotificationMode == 1)) {
                Settings.ReminderGeneral.setNotificationMode(context, lastNotificationMode);
                SettingsHelper.Reminder.setLastNotificationMode(-1, context);
            }
        } else {
            if (appsEnabled) {
                SettingsHelper.Reminder.setLastNotificationMode(Settings.ReminderGeneral.getNotificationMode(context), context);
                Settings.ReminderGeneral.setNotificationMode(context, 2);
            }
        }
    }

    /**
     * Returns the app-level flag ANDed with the channel's importance being above NONE. With no
     * manager, no such channel or API below 26, only the app-level flag counts.
     */
    public static boolean isChannelActive(Context context, String channelId) {
        boolean areNotificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();

        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                NotificationChannel channel = notificationManager.getNotificationChannel(channelId);

                if (channel != null) {
                    boolean areChannelsEnabled = channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                    areNotificationsEnabled = areNotificationsEnabled && areChannelsEnabled;
                }
            }
        }
        return areNotificationsEnabled;
    }

    /**
     * Returns IMPORTANCE_DEFAULT when the channel is missing or the API is below 26.
     */
    @TargetApi(26)
    public static int getChannelImportance(Context context, String channelId) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                NotificationChannel channel = notificationManager.getNotificationChannel(channelId);

                if (channel != null) {
                    return channel.getImportance();
                }
            }
        }
        return NotificationManager.IMPORTANCE_DEFAULT;
    }

    /**
     * Returns false below API 26, without a manager, or when the channel does not exist.
     */
    public static boolean canOverwriteDoNotDisturb(Context context, String channelId) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                NotificationChannel channel = notificationManager.getNotificationChannel(channelId);

                if (channel != null) {
                    return channel.canBypassDnd();
                }
            }
        }
        return false;
    }

    /**
     * Does nothing when the new ringtone equals the current channel's sound, with two nulls
     * counting as equal. Otherwise it moves the reminder channel to the next version with the new
     * sound. At version 3, channel_reminders3 is copied to channel_reminders4 and then deleted.
     */
    public static void updateReminderNotificationChannel(Context context, String ringtoneUri) {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }

        // With a null alert this reads the sound of the current reminder channel.
        String oldRingtoneUri = getReminderRingtone(context, null);
        if (((oldRingtoneUri == null) && (ringtoneUri == null)) || ((oldRingtoneUri != null) && (ringtoneUri != null) && oldRingtoneUri.equals(ringtoneUri))) {
            return;
        }

        String baseId = "channel_reminders";
        int oldVersion = getReminderChannelVersion(context);

        String oldChannelId = baseId + oldVersion;
        String newChannelId = (baseId + (oldVersion + 1));

        SharedPreferences sp = context.getSharedPreferences("NotificationChannelIds", Context.MODE_PRIVATE);
        // The version is stored before the copy. Both IDs were already built from oldVersion, so
        // the copy still reads the right source.
        sp.edit().putInt("channel_reminders", oldVersion + 1).apply();

        // force sound
        copyNotificationChannel(context, oldChannelId, newChannelId, null, null, ringtoneUri, false, null, null);
    }

    /**
     * Returns early when the current vibrate-when-silent channel does not exist, which is the case
     * unless vibration mode 1 created it. Passing null for vibrate keeps the source's vibration
     * flag, while the pattern and lights come from the arguments.
     */
    public static void updateVibrateWhenSilentNotificationChannel(Context context, long[] vibrationPattern, Boolean showLights) {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }

        String baseId = "channel_vibrate_when_silent";
        int oldVersion = getVibrateWhenSilentChannelVersion(context);

        String oldChannelId = baseId + oldVersion;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager.getNotificationChannel(oldChannelId) == null) {
            return;
        }

        String newChannelId = (baseId + (oldVersion + 1));

        SharedPreferences sp = context.getSharedPreferences("NotificationChannelIds", Context.MODE_PRIVATE);
        sp.edit().putInt("channel_vibrate_when_silent", oldVersion + 1).apply();

        // keep the sound of the old channel
        copyNotificationChannel(context, oldChannelId, newChannelId, null, showLights, null, true, null, vibrationPattern);
    }

    /**
     * With a ringtone or ignoreSound, the collection's custom channel is copied to its next
     * version, or first created from the reminder channel. With neither, any custom channel the
     * collection has is removed.
     */
    public static void updateCollectionNotificationChannel(Context context, BaseCollection collection, String ringtoneUri, boolean ignoreSound, Boolean vibrate, long[] vibrationPattern) {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }

        String baseId = collection.getCustomNotificationChannelBaseId();

        if ((ringtoneUri != null) || ignoreSound) {
            if (collection.hasCustomNotificationChannel()) {
                int version = collection.getCustomNotificationChannelVersion();
                String oldChannelId = baseId + version;
                String newChannelId = baseId + collection.nextCustomNotificationChannelVersion(context);

                copyNotificationChannel(context, oldChannelId, newChannelId, null, null, ringtoneUri, ignoreSound, vibrate, vibrationPattern);
            } else {
                createCustomNotificationChannel(context, collection.getName(), collection.nextCustomNotificationChannelVersion(context), ringtoneUri, ignoreSound, vibrate, vibrationPattern, baseId);
            }
        } else {
            if (collection.hasCustomNotificationChannel()) {
                deleteChannel(context, collection);
            }
        }
    }

    /**
     * The defaults are created first so the reminder channel exists as the copy source. Since
     * groupName is passed, the copy keeps the reminder channel instead of deleting it, and the new
     * channel is named after the group.
     */
    public static void createCustomNotificationChannel(Context context, String groupName, int groupVersion, String ringtoneUri, boolean ignoreSound, Boolean vibrate, long[] vibrationPattern, String channelBaseId) {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }

        // make sure the default reminder channel exists as the copy source
        createDefaultNotificationChannels(context, null);

        String sourceId = getReminderChannelId(context);
        String channelIdFull = channelBaseId + groupVersion;

        copyNotificationChannel(context, sourceId, channelIdFull, groupName, null, ringtoneUri, ignoreSound, vibrate, vibrationPattern);
    }

    /**
     * Moves every versioned channel to its next version, with the given lights and vibration,
     * keeping each channel's sound. It covers three sources: preference entries, task list rows
     * and birthday type rows.
     */
    public static void updateAllNotificationChannels(Context context, Boolean showLights, Boolean vibrate, long[] vibrationPattern) {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }

        int oldVersion;
        String baseId;
        String oldChannelId;
        String newChannelId;

        SharedPreferences sp = context.getSharedPreferences("NotificationChannelIds", Context.MODE_PRIVATE);
        Map<String, ?> entries = sp.getAll();

        for (Map.Entry<String, ?> entry : entries.entrySet()) {
            if (entry.getValue() instanceof Integer) {
                baseId = entry.getKey();
                oldVersion = (Integer)entry.getValue();

                // Any key above version 0 qualifies, and the reminder key also qualifies at 0
                // since its channel exists from version 0. The vibrate-when-silent channel is
                // skipped here; updateVibrateWhenSilentNotificationChannel handles it.
                if (((oldVersion > 0) || baseId.equals("channel_reminders")) && (!baseId.equals("channel_vibrate_when_silent"))) {
                    oldChannelId = baseId + oldVersion;
                    newChannelId = baseId + (oldVersion + 1);

                    sp.edit().putInt(entry.getKey(), oldVersion + 1).apply();
                    copyNotificationChannel(context, oldChannelId, newChannelId, null, showLights, null, true, vibrate, vibrationPattern);
                }
            }
        }

        String[] projection = { "account_name", "tasklist_id", "tasklist_custom_notification_channel_version" };
        // Only task lists whose stored channel version is above 0 have a custom channel to copy.
        Cursor cursor = context.getContentResolver().query(TasksContract.Tasklists.CONTENT_URI, projection, "tasklist_custom_notification_channel_version > 0", null, null);
        if (cursor != null) {
            String accountName;
            String taskListId;

            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                accountName = cursor.getString(cursor.getColumnIndex("account_name"));
                taskListId = cursor.getString(cursor.getColumnIndex("tasklist_id"));
                oldVersion = cursor.getInt(cursor.getColumnIndex("tasklist_custom_notification_channel_version"));

                // Rebuilds the same form getChannelBaseId returns for type "task_list":
                // "task_list" + account name + list ID, then the version.
                baseId = "task_list" + accountName + taskListId;
                oldChannelId = baseId + oldVersion;
                newChannelId = baseId + (oldVersion + 1);

                copyNotificationChannel(context, oldChannelId, newChannelId, null, showLights, null, true, vibrate, vibrationPattern);
            }
            cursor.close();
        }
        // Issued once, after all copies, whether or not the query returned a cursor.
        context.getContentResolver().update(TasksContract.Tasklists.CONTENT_URI_INCREMENT_CHANNEL_VERSION, null, null, null);

        projection = new String[] { "birthdaytype_id", "birthdaytype_custom_notification_channel_version" };
        // Same pass for birthday types, with base ID "birthday_type" + type ID.
        cursor = context.getContentResolver().query(TasksContract.BirthdayTypes.CONTENT_URI, projection, "birthdaytype_custom_notification_channel_version > 0", null, null);
        if (cursor != null) {
            String birthdayTypeId;

            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                birthdayTypeId = cursor.getString(cursor.getColumnIndex("birthdaytype_id"));
                oldVersion = cursor.getInt(cursor.getColumnIndex("birthdaytype_custom_notification_channel_version"));

                baseId = "birthday_type" + birthdayTypeId;
                oldChannelId = baseId + oldVersion;
                newChannelId = baseId + (oldVersion + 1);

                copyNotificationChannel(context, oldChannelId, newChannelId, null, showLights, null, true, vibrate, vibrationPattern);
            }
            cursor.close();
        }
        context.getContentResolver().update(TasksContract.BirthdayTypes.CONTENT_URI_INCREMENT_CHANNEL_VERSION, null, null, null);
    }

    /**
     * Reads the source channel, and each null override keeps the source's value. It deletes the
     * source unless a groupName is given, then creates the destination. Importance is raised to at
     * least DEFAULT: a LOW (2) source becomes DEFAULT (3), while HIGH (4) stays HIGH.
     */
    @TargetApi(26)
    private static void copyNotificationChannel(Context context, String sourceId, String destinationId, String groupName, Boolean showLights,
                                                String ringtoneUri, boolean ignoreRingtone, Boolean vibrate, long[] vibrationPattern) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        NotificationChannel sourceChannel = notificationManager.getNotificationChannel(sourceId);
        int importance = Math.max(sourceChannel.getImportance(), NotificationManager.IMPORTANCE_DEFAULT);
        String channelName = groupName != null ? groupName : (String)sourceChannel.getName();
        boolean lights = showLights != null ? showLights : sourceChannel.shouldShowLights();
        boolean doVibrate = vibrate != null ? vibrate : sourceChannel.shouldVibrate();
        long[] doVibrationPattern = vibrationPattern != null ? vibrationPattern : sourceChannel.getVibrationPattern();
        Uri doRingtoneUri = null;

        // ignoreRingtone keeps the source's sound. Otherwise a null or empty ringtoneUri leaves
        // the new channel silent.
        if (ignoreRingtone) {
            doRingtoneUri = sourceChannel.getSound();
        } else if (!TextUtils.isEmpty(ringtoneUri)) {
            doRingtoneUri = Uri.parse(ringtoneUri);
        }

        // The source is deleted before the new channel is created, so only the latest version
        // remains for the user to see.
        if (groupName == null) {
            notificationManager.deleteNotificationChannel(sourceId);
        }

        // Description, light color and lockscreen visibility always come from the source channel.
        createChannel(notificationManager, destinationId, channelName, importance, sourceChannel.getDescription(), doVibrate, doVibrationPattern,
                doRingtoneUri, lights, sourceChannel.getLightColor(), sourceChannel.getLockscreenVisibility());
    }

    /**
     * At stored version 2 this returns "channel_reminders2".
     */
    public static String getReminderChannelId(Context context) {
        return "channel_reminders" + getReminderChannelVersion(context);
    }

    public static String getVibrateWhenSilentChannelId(Context context) {
        return "channel_vibrate_when_silent" + getVibrateWhenSilentChannelVersion(context);
    }

    /**
     * An alert with its own channel uses its item's base ID plus the alert's version. Everything
     * else, including a null alert, uses the reminder channel.
     */
    public static String getChannelId(Context context, BaseAlert alert) {
        if ((alert != null) && alert.hasCustomNotificationChannel(context)) {
            return alert.getAlertItem().getCustomNotificationChannelBaseId() + alert.getCustomNotificationChannelVersion();
        } else {
            return getReminderChannelId(context);
        }
    }

    /**
     * Google calendars get "calendar" + account name + calendar ID. Everything else, including a
     * Google account with a null calendar ID, gets type + account name + task list ID.
     */
    public static String getChannelBaseId(String type, String accountType, String accountName, String taskListId, String calendarId) {
        if ((calendarId != null) && !TextUtils.isEmpty(accountType) && accountType.equals("com.google")) {
            return "calendar" + accountName + calendarId;
        }
        return type + accountName + taskListId;
    }

    /**
     * On API 26 and above, returns the sound of the alert's channel, or null when the channel is
     * missing or silent. Below that, it returns the alert's custom ringtone if set, and otherwise
     * the global ringtone setting.
     */
    @SuppressLint("NewApi")
    public static String getReminderRingtone(Context context, BaseAlert alert) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if ((Build.VERSION.SDK_INT >= 26) && (notificationManager != null)) {
            String oldChannelId = NotificationChannelUtil.getChannelId(context, alert);

            NotificationChannel channel = notificationManager.getNotificationChannel(oldChannelId);
            if ((channel != null) && (channel.getSound() != null)) {
                return channel.getSound().toString();
            } else {
                return null;
            }
        } else {
            if (alert != null) {
                String customRingtone = alert.getCustomRingtoneUri();
                if (customRingtone != null) {
                    return customRingtone;
                }
            }
            return Settings.ReminderGeneral.getRingtone(context);
        }
    }

    @SuppressLint("NewApi")
    public static boolean getReminderChannelVibrationEnabled(Context context) {
        String oldChannelId = NotificationChannelUtil.getChannelId(context, null);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel channel = notificationManager.getNotificationChannel(oldChannelId);
        // Returns false when the reminder channel does not exist.
        return (channel != null) && channel.shouldVibrate();
    }

    /**
     * Returns null when the collection has no custom channel or the channel is missing. Returns an
     * empty string when the channel exists but is silent, so callers can tell silent from absent.
     */
    @TargetApi(26)
    public static String getRingtone(Context context, BaseCollection collection) {
        if (!collection.hasCustomNotificationChannel()) {
            return null;
        }

        int version = collection.getCustomNotificationChannelVersion();
        String channelId = collection.getCustomNotificationChannelBaseId() + version;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return null;
        }

        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
        if (notificationChannel == null) {
            return null;
        }

        Uri ringtoneUri = notificationChannel.getSound();
        if (ringtoneUri != null) {
            return ringtoneUri.toString();
        } else {
            return "";
        }
    }


    /**
     * Badges are always off. The pattern is set only when vibrating, and audio attributes only
     * when there is a sound, so a null sound makes a silent channel. A null light color or
     * lockscreen visibility leaves the system default.
     */
    @TargetApi(26)
    private static void createChannel(NotificationManager notificationManager, String channelId, String channelName, int importance, String channelDescription,
                                      boolean vibrate, long[] vibrationPattern, Uri sound, boolean lights, Integer lightColor, Integer lockscreenVisibility) {

        AudioAttributes audioAttributes = null;
        if (sound != null) {
            audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build();
        }

        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.setDescription(channelDescription);
        channel.setShowBadge(false);

        channel.enableVibration(vibrate);
        if (vibrate && (vibrationPattern != null)) {
            channel.setVibrationPattern(vibrationPattern);
        }

        channel.setSound(sound, audioAttributes);
        channel.enableLights(lights);
        if (lightColor != null) {
            channel.setLightColor(lightColor);
        }

        if (lockscreenVisibility != null) {
            channel.setLockscreenVisibility(lockscreenVisibility);
        }

        notificationManager.createNotificationChannel(channel);
    }

    @TargetApi(26)
    private static void deleteChannel(Context context, BaseCollection collection) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        // The version returned is the one to delete, so the ID is built from it rather than from
        // the collection's current version.
        int oldVersion = collection.removeCustomNotificationChannel(context);
        String oldChannelId = collection.getCustomNotificationChannelBaseId() + oldVersion;

        notificationManager.deleteNotificationChannel(oldChannelId);
    }

    private static int getReminderChannelVersion(Context context) {
        SharedPreferences sp = context.getSharedPreferences("NotificationChannelIds", Context.MODE_PRIVATE);
        // Defaults to 0 when nothing is stored, so the first reminder channel is
        // "channel_reminders0".
        return sp.getInt("channel_reminders", 0);
    }

    private static int getVibrateWhenSilentChannelVersion(Context context) {
        SharedPreferences sp = context.getSharedPreferences("NotificationChannelIds", Context.MODE_PRIVATE);
        return sp.getInt("channel_vibrate_when_silent", 0);
    }

}
