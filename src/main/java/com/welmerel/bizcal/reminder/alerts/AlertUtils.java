package com.welmerel.bizcal.reminder.alerts;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Build;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.welmerel.bizcal.data.model.BaseAlert;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.birthday.BirthdayAlert;
import com.welmerel.bizcal.data.model.events.EventAlert;
import com.welmerel.bizcal.data.model.tasks.TaskAlert;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.SnoozeDialogFragment;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.IntentUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.NotificationChannelUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Notifications of the reminders and what their actions do: dismiss, snooze, open the item.
 * Notification ids: -1 is the push notification, 0 the ongoing notification, 1 the summary of all
 * alerts; every alerted item instance has its own id (getNotificationId).
 * The app keeps its own record of the alerts it fired and dismissed (shared preferences
 * "fired_alerts" and "dismissed_alerts"), because provider writes run later and some providers
 * reset them, and of the event alerts it snoozed ("snoozed_alerts"), because the calendar
 * provider drops scheduled alerts it did not compute itself when the device restarts.
 */
public class AlertUtils {

    private static final String GROUP_KEY_REMINDERS = "com.welmerel.bizcal.REMINDERS";

    private static final int NOTIFICATION_ID_SUMMARY = 1;
    private static final int NOTIFICATION_ID_ONGOING = 0;
    private static final int NOTIFICATION_ID_PUSH = -1;

    private static final String PREFS_FIRED = "fired_alerts";
    private static final String PREFS_DISMISSED = "dismissed_alerts";
    private static final String PREFS_SNOOZED = "snoozed_alerts";
    private static final String PREFS_SNOOZED_TIME = "snoozed_alerts_time";
    private static final String KEY_LAST_DISMISS_TIME = "last_dismiss_time";

    /**
     * Task and birthday alerts are only read up to three days back, so older records are dropped.
     */
    private static final long RECORD_KEEP_TIME = 259200000L;

    private static final long[] DEFAULT_VIBRATION_PATTERN = {0, 250, 250, 250};

    // ------------------------------------------------------------------ notifications

    public static void notify(Context context, int notificationId, Notification notification) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(notificationId, notification);
        }
    }

    /**
     * Builds the notification of one alert, or with createGroupSummary the summary of all
     * activeAlerts. groupSummaryOfItself marks a lone alert's notification as the head of its
     * group, so it needs no separate summary. A silent notification makes no sound and does not
     * vibrate.
     */
    public static Notification processNotification(boolean createGroupSummary, boolean silent, int groupedAlertCount,
                                                   BaseAlert alert, ArrayList<BaseAlert> activeAlerts, Context context,
                                                   String channelId, boolean groupSummaryOfItself) {
        NotificationChannelUtil.createDefaultNotificationChannels(context, null);

        if (alert == null && activeAlerts != null && activeAlerts.size() > 0) {
            alert = activeAlerts.get(0);
        }

        final boolean useGrouping = Build.VERSION.SDK_INT >= 24;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.color_brand))
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setShowWhen(true)
                .setAutoCancel(true);

        ArrayList<BaseAlert> items;
        int notificationId;
        if (createGroupSummary) {
            items = activeAlerts != null ? activeAlerts : new ArrayList<BaseAlert>();
            notificationId = getNotificationId(null);

            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            StringBuilder text = new StringBuilder();
            for (BaseAlert a : items) {
                String title = getAlertTitle(a, context);
                style.addLine(title);
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(title);
            }
            String title = context.getResources().getQuantityString(R.plurals.event_number, groupedAlertCount, groupedAlertCount);
            style.setBigContentTitle(title);

            builder.setContentTitle(title)
                    .setContentText(text.toString())
                    .setStyle(style)
                    .setNumber(groupedAlertCount)
                    .setWhen(alert != null ? alert.getBegin() : System.currentTimeMillis());
        } else {
            items = new ArrayList<>();
            items.add(alert);
            notificationId = getNotificationId(alert);

            String text = getAlertText(alert, context);
            builder.setContentTitle(getAlertTitle(alert, context))
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setWhen(alert.getBegin());
        }

        builder.setContentIntent(getActionPendingIntent(context, "click", items, notificationId));
        // Swiping the notification away dismisses its alerts, as the dismiss action does.
        builder.setDeleteIntent(getActionPendingIntent(context, "clear", items, notificationId));
        builder.addAction(R.drawable.ic_notification, context.getString(R.string.snooze), getSnoozePendingIntent(context, items, notificationId));
        builder.addAction(R.drawable.ic_notification, context.getString(R.string.dismiss), getActionPendingIntent(context, "clear", items, notificationId));

        if (!createGroupSummary && alert instanceof TaskAlert) {
            Intent intent = new Intent(context, AlertActionService.class);
            intent.setAction("tasks");
            intent.putExtra("task", alert.getAlertItem());
            intent.putExtra("notification", alert);
            builder.addAction(R.drawable.ic_notification, context.getString(R.string.notification_action_done),
                    getPendingIntent(context, notificationId, intent));
        }

        boolean isGroupHead = createGroupSummary || groupSummaryOfItself;
        if (useGrouping) {
            builder.setGroup(GROUP_KEY_REMINDERS);
            builder.setGroupSummary(isGroupHead);
            // The summary never sounds, its children do; a silent child leaves it to the summary.
            if (createGroupSummary) {
                builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
            } else if (silent) {
                builder.setGroupAlertBehavior(isGroupHead ? NotificationCompat.GROUP_ALERT_CHILDREN : NotificationCompat.GROUP_ALERT_SUMMARY);
            }
        }

        if (silent) {
            builder.setOnlyAlertOnce(true);
        } else if (Build.VERSION.SDK_INT < 26) {
            // From API 26 the channel carries the sound.
            builder.setSound(RepeatSoundReceiver.getRingtoneUri(NotificationChannelUtil.getReminderRingtone(context, alert), context));
        }

        return builder.build();
    }

    private static String getAlertTitle(BaseAlert alert, Context context) {
        if (alert == null || alert.getAlertItem() == null) {
            return "";
        }
        return alert.getAlertItem().getEventTitleOrNoTitle(context);
    }

    /**
     * The item's time, and its location if it has one.
     */
    private static String getAlertText(BaseAlert alert, Context context) {
        BaseItem item = alert.getAlertItem();
        if (item == null) {
            return "";
        }
        String text = DateTimeUtil.getTimeText(context, item, false, true, false, -1, true, false, -1).toString();
        if (!TextUtils.isEmpty(item.getLocation())) {
            text += ", " + item.getLocation();
        }
        return text;
    }

    private static PendingIntent getActionPendingIntent(Context context, String action, ArrayList<BaseAlert> items, int requestCode) {
        Intent intent = new Intent(context, AlertActionService.class);
        intent.setAction(action);
        intent.putParcelableArrayListExtra("items", items);
        return getPendingIntent(context, requestCode, intent);
    }

    /**
     * With individual snoozing the snooze time is asked for first; otherwise the alerts are
     * snoozed for the default time.
     */
    private static PendingIntent getSnoozePendingIntent(Context context, ArrayList<BaseAlert> items, int requestCode) {
        if (Settings.ReminderSnooze.getSnoozeIndividual(context) != 0) {
            Intent intent = new Intent(context, SnoozeTimeActivity.class);
            intent.putParcelableArrayListExtra("items", items);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return PendingIntent.getActivity(context, requestCode, intent, getPendingIntentFlags());
        }

        Intent intent = new Intent(context, AlertActionService.class);
        intent.setAction("snooze");
        intent.putParcelableArrayListExtra("items", items);
        intent.putExtra("snoozeType", 0);
        intent.putExtra("snooze_time", getDefaultSnoozeMinutes(context));
        return getPendingIntent(context, requestCode, intent);
    }

    private static int getPendingIntentFlags() {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    /**
     * A PendingIntent for an intent to AlertActionService starts that service, any other is
     * broadcast. Intents that differ only in extras share one PendingIntent per request code.
     */
    public static PendingIntent getPendingIntent(Context context, int requestCode, Intent intent) {
        if (intent.getComponent() != null && AlertActionService.class.getName().equals(intent.getComponent().getClassName())) {
            return PendingIntent.getService(context, requestCode, intent, getPendingIntentFlags());
        }
        return PendingIntent.getBroadcast(context, requestCode, intent, getPendingIntentFlags());
    }

    /**
     * The id of an alert's notification: one per item instance, so a snoozed alert that comes back
     * replaces its old notification. null gives the summary's id.
     */
    public static int getNotificationId(BaseAlert alert) {
        if (alert == null) {
            return NOTIFICATION_ID_SUMMARY;
        }
        BaseItem item = alert.getAlertItem();
        String key = item != null ? alert.getClass().getSimpleName() + item.getItemId() + item.getBegin()
                : alert.getClass().getSimpleName() + alert.getAlertId();
        int id = key.hashCode();
        // Keep clear of the push, ongoing and summary ids.
        if (id >= NOTIFICATION_ID_PUSH && id <= NOTIFICATION_ID_SUMMARY) {
            id += 3;
        }
        return id;
    }

    public static List<Integer> getActiveNotificationIds(Context context) {
        List<Integer> ids = new ArrayList<>();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null && Build.VERSION.SDK_INT >= 23) {
            for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
                ids.add(notification.getId());
            }
        }
        return ids;
    }

    /**
     * With cancelAll every alert notification goes, the summary included (the push and ongoing
     * notifications stay); otherwise only the given one.
     */
    public static void cancelNotification(Context context, boolean cancelAll, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        if (cancelAll) {
            for (Integer id : getActiveNotificationIds(context)) {
                if (id != NOTIFICATION_ID_PUSH && id != NOTIFICATION_ID_ONGOING) {
                    notificationManager.cancel(id);
                }
            }
            notificationManager.cancel(NOTIFICATION_ID_SUMMARY);
        } else {
            notificationManager.cancel(notificationId);
        }
    }

    /**
     * Cancels the notifications of these alerts; null cancels every alert notification.
     */
    public static void cancelNotification(Context context, BaseAlert[] alerts) {
        if (alerts == null) {
            cancelNotification(context, true, NOTIFICATION_ID_SUMMARY);
            return;
        }
        for (BaseAlert alert : alerts) {
            if (alert != null) {
                cancelNotification(context, false, getNotificationId(alert));
            }
        }
    }

    /**
     * Changes whenever an alert is added, removed or changed, so an unchanged list is not posted
     * again.
     */
    public static int getPartialHashCodeForAlerts(ArrayList<BaseAlert> alerts, Context context) {
        int result = 17;
        if (alerts != null) {
            for (BaseAlert alert : alerts) {
                result = 31 * result + alert.getPartialHashCode(context);
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ fired and dismissed

    /**
     * One record per alert and alarm time: a snoozed task or birthday alert keeps its id but gets
     * a new alarm time, a snoozed event alert is a new row.
     */
    private static String getAlertKey(BaseAlert alert) {
        return alert.getClass().getSimpleName() + ":" + alert.getAlertId() + ":" + alert.getAlarmTime();
    }

    public static boolean alertAlreadyFiredByUs(BaseAlert alert, Context context) {
        return context.getSharedPreferences(PREFS_FIRED, Context.MODE_PRIVATE).contains(getAlertKey(alert));
    }

    public static void saveFiredAlert(BaseAlert alert, Context context) {
        context.getSharedPreferences(PREFS_FIRED, Context.MODE_PRIVATE).edit()
                .putLong(getAlertKey(alert), alert.getAlarmTime()).apply();
    }

    public static boolean alertAlreadyDismissed(Context context, BaseAlert alert) {
        return context.getSharedPreferences(PREFS_DISMISSED, Context.MODE_PRIVATE).contains(getAlertKey(alert));
    }

    public static void saveDismissedAlerts(Context context, BaseAlert alert) {
        context.getSharedPreferences(PREFS_DISMISSED, Context.MODE_PRIVATE).edit()
                .putLong(getAlertKey(alert), alert.getAlarmTime()).apply();
    }

    public static long getLastDismissTime(Context context) {
        return context.getSharedPreferences(PREFS_DISMISSED, Context.MODE_PRIVATE).getLong(KEY_LAST_DISMISS_TIME, 0);
    }

    // ------------------------------------------------------------------ dismiss and open

    /**
     * Marks the alerts dismissed (in the provider or the reminder row, and in the app's own
     * record). Then, as asked: stops the repeating sound, cancels their notifications (with
     * dismissAll every alert notification), reposts the remaining alerts and opens itemToOpen.
     */
    public static void doDismiss(Parcelable[] alerts, boolean cancelNotifications, boolean updateNotifications,
                                 BaseAlert itemToOpen, boolean dismissAll, boolean stopRepeatingSound, Context context) {
        ArrayList<BaseAlert> dismissed = new ArrayList<>();
        if (alerts != null) {
            for (Parcelable parcelable : alerts) {
                if (!(parcelable instanceof BaseAlert)) {
                    continue;
                }
                BaseAlert alert = (BaseAlert) parcelable;
                alert.setAlertState(CalendarContract.CalendarAlerts.STATE_DISMISSED);
                ContentValues values = new ContentValues();
                if (alert instanceof EventAlert) {
                    values.put(CalendarContract.CalendarAlerts.STATE, CalendarContract.CalendarAlerts.STATE_DISMISSED);
                }
                try {
                    alert.update(values, context);
                } catch (Exception e) {
                    LogUtil.logException(e);
                }
                saveDismissedAlerts(context, alert);
                dismissed.add(alert);
            }
        }
        context.getSharedPreferences(PREFS_DISMISSED, Context.MODE_PRIVATE).edit()
                .putLong(KEY_LAST_DISMISS_TIME, System.currentTimeMillis()).apply();

        if (stopRepeatingSound) {
            cancelRepeatingAlarmsAndVibrations(context);
        }

        if (dismissAll) {
            cancelNotification(context, null);
        } else if (cancelNotifications) {
            cancelNotification(context, dismissed.toArray(new BaseAlert[dismissed.size()]));
        }

        if (updateNotifications) {
            AlertService.updateNotifications(context);
        }

        if (itemToOpen != null) {
            startDetailView(itemToOpen, context);
        }
    }

    public static void dismissSelectedAlarms(Parcelable[] alerts, Context context) {
        doDismiss(alerts, true, true, null, false, true, context);
    }

    public static void dismissAll(BaseAlert[] alerts, Context context) {
        doDismiss(alerts, true, false, null, true, true, context);
    }

    /**
     * Opens the alert's item in the detail view, dismissing the alert first if asked.
     */
    public static void openItem(BaseAlert alert, boolean dismiss, Context context) {
        if (alert == null) {
            return;
        }
        if (dismiss) {
            doDismiss(new BaseAlert[]{alert}, true, false, alert, false, true, context);
        } else {
            startDetailView(alert, context);
        }
    }

    private static void startDetailView(BaseAlert alert, Context context) {
        BaseItem item = alert.getAlertItem();
        if (item == null) {
            return;
        }
        int type;
        if (alert instanceof TaskAlert) {
            type = 34672342;
        } else if (alert instanceof BirthdayAlert) {
            type = 12399720;
        } else {
            type = 12399712;
        }
        Intent intent = IntentUtil.getIntentDetailView(type, item.getItemId(), item.getBegin(), item.getEnd());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // ------------------------------------------------------------------ snooze

    /**
     * Snoozes the alerts for snoozedTo minutes (snoozeType 0) or until snoozedTo minutes before
     * their item begins (1). snoozedTo -1 takes the default snooze time, unless the snooze time
     * is asked for each time: then the snooze dialog opens (over the activity if there is one) and
     * false is returned, the alerts stay as they are. With updateNotifications the remaining
     * alerts are posted again.
     */
    public static boolean snoozeEvents(Parcelable[] alerts, boolean updateNotifications, int snoozedTo, int snoozeType,
                                       Context context, Activity activity) {
        ArrayList<BaseAlert> list = new ArrayList<>();
        if (alerts != null) {
            for (Parcelable parcelable : alerts) {
                if (parcelable instanceof BaseAlert) {
                    list.add((BaseAlert) parcelable);
                }
            }
        }

        if (snoozedTo == -1 && Settings.ReminderSnooze.getSnoozeIndividual(context) != 0) {
            if (activity != null) {
                long lastStartTime = 0;
                for (BaseAlert alert : list) {
                    lastStartTime = Math.max(lastStartTime, alert.getBegin());
                }
                showIndividualSnoozeTimeSelection(activity, null, lastStartTime);
            } else {
                Intent intent = new Intent(context, SnoozeTimeActivity.class);
                intent.putParcelableArrayListExtra("items", list);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            return false;
        }

        int minutes = snoozedTo != -1 ? snoozedTo : getDefaultSnoozeMinutes(context);
        snoozeAlerts(list, minutes, snoozeType, context);

        if (updateNotifications) {
            AlertService.updateNotifications(context);
        }
        return true;
    }

    /**
     * Applies the snooze time picked in the snooze dialog. Unless all alerts were snoozed, the
     * remaining ones are posted again.
     */
    public static void snoozeWithIndividualTime(ArrayList<BaseAlert> alerts, int minutes, int snoozeType, boolean snoozeAll, Context context) {
        if (alerts == null || minutes < 0) {
            return;
        }
        snoozeAlerts(alerts, minutes, snoozeType, context);
        if (!snoozeAll) {
            AlertService.updateNotifications(context);
        }
    }

    /**
     * Opens the snooze dialog; its result (extras "snoozeMinutes", "snoozeType") goes to the
     * fragment if given, else to the activity. Within a DialogActivity the dialog is pushed as its
     * next page.
     */
    public static void showIndividualSnoozeTimeSelection(Activity activity, Fragment fragment, long lastStartTime) {
        if (fragment != null) {
            DialogActivity.open(fragment, 11, SnoozeDialogFragment.class, SnoozeDialogFragment.createBundle(lastStartTime));
        } else if (activity instanceof DialogActivity) {
            SnoozeDialogFragment snoozeDialogFragment = new SnoozeDialogFragment();
            snoozeDialogFragment.setArguments(SnoozeDialogFragment.createBundle(lastStartTime));
            ((DialogActivity) activity).changeFragment(snoozeDialogFragment, "snooze", 11);
        } else {
            DialogActivity.open(activity, 11, SnoozeDialogFragment.class, SnoozeDialogFragment.createBundle(lastStartTime));
        }
    }

    /**
     * Without individual snoozing, alerts are snoozed for the first (shortest) time the snooze
     * dialog offers.
     */
    private static int getDefaultSnoozeMinutes(Context context) {
        int[] minutes = context.getResources().getIntArray(R.array.snooze_minutes);
        return minutes.length > 0 ? minutes[0] : 5;
    }

    private static void snoozeAlerts(List<BaseAlert> alerts, int minutes, int snoozeType, Context context) {
        long now = System.currentTimeMillis();
        SharedPreferences.Editor snoozed = context.getSharedPreferences(PREFS_SNOOZED, Context.MODE_PRIVATE).edit();
        SharedPreferences.Editor snoozedTimes = context.getSharedPreferences(PREFS_SNOOZED_TIME, Context.MODE_PRIVATE).edit();

        for (BaseAlert alert : alerts) {
            if (alert == null) {
                continue;
            }
            long snoozeTime = snoozeType == 1 ? alert.getBegin() - minutes * 60000L : now + minutes * 60000L;
            if (snoozeTime < now) {
                snoozeTime = now;
            }

            alert.snoozeAlert(snoozeTime, context);
            // The alert as it fired is done with; its snoozed successor counts as a new one.
            saveDismissedAlerts(context, alert);
            cancelNotification(context, false, getNotificationId(alert));

            if (alert instanceof EventAlert) {
                String key = getSnoozedKey(alert);
                snoozed.putString(key, Util.getGson().toJson(alert, BaseAlert.class));
                snoozedTimes.putLong(key, snoozeTime);
            }
        }
        snoozed.apply();
        snoozedTimes.apply();

        cancelRepeatingAlarmsAndVibrations(context);
        AlertService.scheduleAlarm(context);
    }

    private static String getSnoozedKey(BaseAlert alert) {
        return alert.getItemId() + ":" + alert.getBegin();
    }

    /**
     * Drops the snoozed alerts whose time had come by the last clean-up (they have fired since),
     * and the fired and dismissed records nobody asks for any more.
     */
    public static void cleanUpSnoozedAlertsPreferences(Context context) {
        long now = System.currentTimeMillis();
        long lastCleared = SettingsHelper.Reminder.getLastTimeSnoozedAlertsCleared(context);

        SharedPreferences snoozedTimes = context.getSharedPreferences(PREFS_SNOOZED_TIME, Context.MODE_PRIVATE);
        SharedPreferences.Editor snoozedTimesEditor = snoozedTimes.edit();
        SharedPreferences.Editor snoozedEditor = context.getSharedPreferences(PREFS_SNOOZED, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, ?> entry : snoozedTimes.getAll().entrySet()) {
            if (!(entry.getValue() instanceof Long) || (Long) entry.getValue() < lastCleared) {
                snoozedTimesEditor.remove(entry.getKey());
                snoozedEditor.remove(entry.getKey());
            }
        }
        snoozedTimesEditor.apply();
        snoozedEditor.apply();

        cleanUpRecords(context, PREFS_FIRED, now);
        cleanUpRecords(context, PREFS_DISMISSED, now);

        SettingsHelper.Reminder.setLastTimeSnoozedAlertsCleared(context, now);
    }

    /**
     * Task and birthday records older than three days go. An event alert stays active until it is
     * dismissed, so its record goes only when its row is gone.
     */
    private static void cleanUpRecords(Context context, String prefsName, long now) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String key = entry.getKey();
            if (KEY_LAST_DISMISS_TIME.equals(key) || !(entry.getValue() instanceof Long)
                    || (Long) entry.getValue() >= now - RECORD_KEEP_TIME) {
                continue;
            }
            String[] parts = key.split(":");
            if (parts.length == 3 && EventAlert.class.getSimpleName().equals(parts[0]) && eventAlertRowExists(context, parts[1])) {
                continue;
            }
            editor.remove(key);
        }
        editor.apply();
    }

    private static boolean eventAlertRowExists(Context context, String alertId) {
        if (!PermissionGroupHelper.hasCalendarPermission(context)) {
            return true;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContentUris.withAppendedId(CalendarContract.CalendarAlerts.CONTENT_URI, Long.parseLong(alertId)),
                    new String[]{CalendarContract.CalendarAlerts._ID}, null, null, null);
            return cursor == null || cursor.getCount() > 0;
        } catch (Exception e) {
            LogUtil.logException(e);
            return true;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * After a restart: adds again every snoozed event alert the calendar provider has dropped.
     */
    public static void rescheduleSnoozedAlerts(Context context) {
        if (!PermissionGroupHelper.hasCalendarPermission(context)) {
            return;
        }
        SharedPreferences snoozedTimes = context.getSharedPreferences(PREFS_SNOOZED_TIME, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : snoozedTimes.getAll().entrySet()) {
            if (entry.getValue() instanceof Long) {
                rescheduleSnoozedAlert(context, entry.getKey(), (Long) entry.getValue());
            }
        }
    }

    /**
     * Some EMUI calendar providers put a snoozed (dismissed) alert back to scheduled and drop the
     * alert it was snoozed to. If the app snoozed this alert, the snoozed one is added again.
     */
    public static void checkAndRescheduleSnoozedAlertOnHuawei(BaseAlert alert, Context context) {
        String key = getSnoozedKey(alert);
        long snoozeTime = context.getSharedPreferences(PREFS_SNOOZED_TIME, Context.MODE_PRIVATE).getLong(key, -1);
        if (snoozeTime != -1) {
            rescheduleSnoozedAlert(context, key, snoozeTime);
        }
    }

    private static void rescheduleSnoozedAlert(Context context, String key, long snoozeTime) {
        String json = context.getSharedPreferences(PREFS_SNOOZED, Context.MODE_PRIVATE).getString(key, null);
        if (json == null) {
            return;
        }
        try {
            BaseAlert alert = Util.getGson().fromJson(json, BaseAlert.class);
            if (alert != null && alert.getAlertItem() != null && !snoozedAlertExists(context, alert, snoozeTime)) {
                alert.snoozeAlert(snoozeTime, context);
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }

    private static boolean snoozedAlertExists(Context context, BaseAlert alert, long snoozeTime) {
        Cursor cursor = context.getContentResolver().query(CalendarContract.CalendarAlerts.CONTENT_URI,
                new String[]{CalendarContract.CalendarAlerts._ID},
                CalendarContract.CalendarAlerts.EVENT_ID + " = ? AND " + CalendarContract.CalendarAlerts.BEGIN + " = ? AND "
                        + CalendarContract.CalendarAlerts.ALARM_TIME + " = ?",
                new String[]{alert.getItemId(), Long.toString(alert.getBegin()), Long.toString(snoozeTime)}, null);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    // ------------------------------------------------------------------ vibration

    /**
     * The pattern of a vibration length setting; 0 is the device's default vibration (null).
     */
    public static long[] getVibrationPattern(int vibrationLength) {
        if (vibrationLength <= 0) {
            return null;
        }
        return new long[]{0, vibrationLength * 500L};
    }

    public static void vibrateIndividual(int vibrationLength, Context context) {
        long[] pattern = getVibrationPattern(vibrationLength);
        vibrate(pattern != null ? pattern : DEFAULT_VIBRATION_PATTERN, context);
    }

    public static void vibrateDefaultPattern(Context context) {
        vibrate(DEFAULT_VIBRATION_PATTERN, context);
    }

    @SuppressWarnings("deprecation")
    private static void vibrate(long[] pattern, Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(pattern, -1);
        }
    }

    /**
     * True when the vibration setting is "only when silent" and the ringer is silent or on
     * vibrate.
     */
    public static boolean vibrateBecauseAudioIsSilent(Context context) {
        if (Settings.ReminderGeneral.getVibration(context) != 1) {
            return false;
        }
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audio != null && audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }

    public static void cancelRepeatingAlarmsAndVibrations(Context context) {
        RepeatSoundReceiver.cancelRepeatingAlarms(context);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.cancel();
        }
    }
}
