/*
 * Runs the reminder pipeline as queued background work. Callers enqueue an action string,
 * handleIntentAction dispatches it, and most paths end in scheduleAlarm or updateNotifications.
 * scheduleAlarm takes the earliest event, task or birthday alert, capped at the start of tomorrow,
 * and sets one exact wake-up alarm that returns as the "alarm" action. updateNotifications loads
 * the active alerts and marks newly due ones as fired through updateAlert. It picks the alert that
 * drives sound and the summary, then hands everything to postNotifications, which posts per-alert
 * and summary notifications, repeat-sound alarms and the popup. A hash of the shown alerts, kept
 * in settings, lets unchanged silent refreshes be skipped.
 */
package com.welmerel.bizcal.reminder.alerts;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;

import com.welmerel.bizcal.data.model.BaseAlert;
import com.welmerel.bizcal.data.model.birthday.BirthdayAlert;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.events.EventAlert;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.model.tasks.TaskAlert;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.NotificationPopupDialogFragment;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.NotificationChannelUtil;
import com.welmerel.bizcal.util.PushNotificationsUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * JobIntentService runs onHandleWork on a background thread, handling queued intents one at a
 * time.
 */
public class AlertService extends JobIntentService {

    /**
     * All work shares job id 1003. Only the action string distinguishes the requests, and
     * handleIntentAction branches on it.
     */
    public static void enqueueWork(Context context, String action) {
        Intent alertServiceIntent = new Intent();
        alertServiceIntent.setAction(action);
        enqueueWork(context, AlertService.class, 1003, alertServiceIntent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Without calendar permission the whole queued action is dropped, including the push and
        // task actions.
        if (!PermissionGroupHelper.hasCalendarPermission(this)) {
            return;
        }

        handleIntentAction(intent, this);
    }

    /**
     * Can also be called directly with any context. An action not listed in the switch does
     * nothing.
     */
    public static void handleIntentAction(Intent intent, Context context) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        switch (intent.getAction()) {
            case "schedule":
                scheduleAlarm(context);
                break;
            case "schedule_and_update":
                scheduleAlarm(context);
                updateNotifications(context);
                break;
            case "alarm":
                // updateAlert only posts its provider writes to the main thread. The one-second
                // pause sits between queueing those writes and querying the next alert time for
                // the new alarm.
                updateNotifications(context);
                try {
                    //noinspection BusyWait
                    Thread.sleep(1000);
                } catch (Exception e) {
                    LogUtil.logException(e);
                }
                scheduleAlarm(context);
                AlertUtils.cleanUpSnoozedAlertsPreferences(context);
                break;
            case "click":
                executeNotificationClick(intent, context);
                break;
            case "clear":
                Parcelable[] baseAlerts = getAlertsFromIntent(intent);
                AlertUtils.dismissSelectedAlarms(baseAlerts, context);
                break;
            case "snooze":
                executeSnooze(intent, context);
                break;
            case "tasks":
                checkTask(context, intent);
                break;
            case "push":
                PushNotificationsUtil.showPushNotification(context);
                break;
            case "clear_push":
                PushNotificationsUtil.clearPushNotification(context);
        }
    }

    /**
     * Expects an "items" extra holding a Parcelable list, which is copied into an array for
     * AlertUtils.
     */
    private static Parcelable[] getAlertsFromIntent(Intent intent) {
        ArrayList<Parcelable> alertArrayList = intent.getParcelableArrayListExtra("items");
        return alertArrayList.toArray(new Parcelable[alertArrayList.size()]);
    }

    /**
     * With exactly one alert, that alert is dismissed and its item opened. With several, the popup
     * lists them all and only repeating sound and vibration are stopped, nothing is dismissed.
     */
    public static void executeNotificationClick(Intent intent, Context context) {
        ArrayList<BaseAlert> alertArrayList = intent.getParcelableArrayListExtra("items");
        BaseAlert[] baseAlerts = alertArrayList.toArray(new BaseAlert[alertArrayList.size()]);

        if (baseAlerts != null) {
            if (baseAlerts.length == 1) {
                AlertUtils.dismissSelectedAlarms(baseAlerts, context);
                AlertUtils.openItem(baseAlerts[0], false, context);
            } else {
                openPopup(alertArrayList, context);
                AlertUtils.cancelRepeatingAlarmsAndVibrations(context);
            }
        }
    }

    public static void executeSnooze(Intent intent, Context context) {
        Parcelable[] baseAlerts = getAlertsFromIntent(intent);

        // snoozeType defaults to 0 and snooze_time to -1. Notifications are refreshed only when an
        // explicit snooze time was sent.
        int snoozeType = intent.getIntExtra("snoozeType", 0);
        int snoozedTo = intent.getIntExtra("snooze_time", -1);
        AlertUtils.snoozeEvents(baseAlerts, false, snoozedTo, snoozeType, context, null);

        if (snoozedTo != -1) {
            updateNotifications(context);
        }
    }

    /**
     * Returns the minimum of the three kinds and the start of tomorrow, so the result is never
     * later than the next midnight. Example: an event at 14:00 today, a task at 16:00 and a
     * birthday next week give 14:00.
     */
    private static long getNextAlertTime(Context context) {
        long nextEventAlert = EventAlert.getNextEventAlertTime(context);
        long nextTaskAlert = TaskAlert.getNextTaskAlertTime(context);
        long nextBirthdayAlert = BirthdayAlert.getNextBirthdayAlertTime(context);
        long startOfTomorrow = DateTimeUtil.getStartOfTomorrow();
        long nextAlert = Math.min(nextEventAlert, nextTaskAlert);
        nextAlert = Math.min(nextAlert, nextBirthdayAlert);
        nextAlert = Math.min(nextAlert, startOfTomorrow);
        return nextAlert;
    }

    public static void scheduleAlarm(Context context) {
        long nextAlert = getNextAlertTime(context);
        // Long.MAX_VALUE means no time, and no alarm is set then.
        if (nextAlert != Long.MAX_VALUE) {
            // The alarm comes back as the "alarm" action, which updates notifications and then
            // schedules the following alarm.
            scheduleAlarm(nextAlert, "alarm", 123400, context);
        }
    }

    public static void scheduleAlarm(long triggerTime, String action, int requestCode, Context context) {
        // API 26+ targets AlertReceiver and earlier versions AlertActionService. Both receive the
        // action set below.
        Intent intent = new Intent(context, Build.VERSION.SDK_INT >= 26 ? AlertReceiver.class : AlertActionService.class);
        intent.setAction(action);

        // Alarm type 0 is AlarmManager.RTC_WAKEUP, so triggerTime is wall-clock milliseconds and
        // the device is woken.
        int token = 0;

        // Avoid collisions
        Uri.Builder builder = CalendarContract.CalendarAlerts.CONTENT_URI.buildUpon();
        // The trigger time becomes the id at the end of the data URI, giving .../calendar_alerts/T
        // for time T. PendingIntent matching compares data, so pending intents for different
        // trigger times stay distinct even with the same request code.
        ContentUris.appendId(builder, triggerTime);

        intent.setData(builder.build());

        PendingIntent pendingIntent =
                AlertUtils.getPendingIntent(context, requestCode, intent);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null) {
            // From API 23 the alarm also fires in idle mode. A SecurityException is only logged,
            // and then no alarm is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    alarmManager.setExactAndAllowWhileIdle(token, triggerTime, pendingIntent);
                } catch (SecurityException e) {
                    LogUtil.logException(e);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(token, triggerTime, pendingIntent);
            } else {
                alarmManager.set(token, triggerTime, pendingIntent);
            }
        }
    }

    public static void updateNotifications(Context context) {
        ArrayList<BaseAlert> baseAlerts = getAllAlarmItems(context);
        // Keyed by item id, so only the first alert of each item counts toward groupedAlertCount
        // and activeAlerts.
        HashMap<Object, Object> beginByItemId = new HashMap<>();

        //List to hold active alerts that should be displayed
        ArrayList<BaseAlert> activeAlerts = new ArrayList<>();
        // Counts the grouped events. Used to determine if a summary of all alerts is needed.
        int groupedAlertCount = 0;

        String channelId = null;
        BaseAlert requestResyncItem = null;

        List<Integer> activeAlertNotificationIds = AlertUtils.getActiveNotificationIds(context);

        for(Iterator<BaseAlert> it=baseAlerts.iterator();it.hasNext();) {
            BaseAlert baseAlert = it.next();
            // -1 means the state of this alert is left unchanged in this pass.
            int alertState = -1;

            ContentValues values = new ContentValues();

            boolean isTask = baseAlert instanceof TaskAlert;
            boolean isBirthday = baseAlert instanceof BirthdayAlert;
            boolean isEvent = baseAlert instanceof EventAlert;

            // A local record of dismissals, checked alongside the provider's own alert state.
            boolean wasAlertDimss = AlertUtils.alertAlreadyDismissed(context, baseAlert);

            // Events already dismissed in the calendar provider lose any notification still shown
            // and are recorded as dismissed locally. They are then dropped, so neither the popup
            // nor the notifications include them.
            if (isEvent && baseAlert.getAlertState() == CalendarContract.CalendarAlerts.STATE_DISMISSED) {
                int alertNotificationId = AlertUtils.getNotificationId(baseAlert);
                if (activeAlertNotificationIds.contains(alertNotificationId)) {
                    AlertUtils.cancelNotification(context, false, alertNotificationId);
                    AlertUtils.saveDismissedAlerts(context, baseAlert);
                }

                it.remove();
                continue;
            }

            // Declined events and locally dismissed alerts become DISMISSED. The EventAlert cast
            // is reached only when the alert is neither a task nor a birthday.
            if ((!isTask && !isBirthday && ((EventAlert) baseAlert).getDeclined()) || wasAlertDimss) {
                if (wasAlertDimss) {
                    int alertNotificationId = AlertUtils.getNotificationId(baseAlert);
                    if (activeAlertNotificationIds.contains(alertNotificationId)) {
                        AlertUtils.cancelNotification(context, false, alertNotificationId);
                    }

                    // Re-schedule snoozed event alerts on Huawei devices
                    // if the alert is marked as dismissed but still has state SCHEDULED.
                    if (isEvent && baseAlert.getAlertState() == CalendarContract.CalendarAlerts.STATE_SCHEDULED
                            && EventUtil.deviceHasEmuiRom()) {
                        AlertUtils.checkAndRescheduleSnoozedAlertOnHuawei(baseAlert, context);
                    }
                }

                alertState = CalendarContract.CalendarAlerts.STATE_DISMISSED;
            } else {
                // The alert should be displayed
                if (beginByItemId.put(baseAlert.getItemId(), baseAlert.getBegin()) == null) {
                    groupedAlertCount++;
                    activeAlerts.add(baseAlert);
                }

                // Tells whether this app already presented the alert, whatever the provider state
                // says.
                boolean fired = AlertUtils.alertAlreadyFiredByUs(baseAlert, context);
                // A due alert not yet presented is recorded as fired. The first such alert in a
                // pass supplies channelId, which makes the pass non-silent.
                if ((baseAlert.getAlertState() == CalendarContract.CalendarAlerts.STATE_SCHEDULED
                        || baseAlert.getAlertState() == CalendarContract.CalendarAlerts.STATE_FIRED) && !fired) {
                    AlertUtils.saveFiredAlert(baseAlert, context);

                    if (channelId == null) {
                        channelId = NotificationChannelUtil.getChannelId(context,
                                baseAlert);

                        // When that channel is disabled, the alert leaves the list and channelId
                        // stays null. A later new alert can then supply the channel.
                        if (!NotificationChannelUtil.isChannelActive(context, channelId)) {
                            it.remove();
                            channelId = null;
                        } else {
                            // Set the alert to display and start the process
                            requestResyncItem = baseAlert;
                        }
                    }

                    // RECEIVED_TIME, STATE and NOTIFY_TIME are calendar provider columns written
                    // only for event alerts. Tasks and birthdays only change their in-memory
                    // state.
                    if (!isTask && !isBirthday) {
                        // Remember when the alarm was presented
                        values.put(CalendarContract.CalendarAlerts.RECEIVED_TIME,
                                System.currentTimeMillis());
                    }

                    alertState = CalendarContract.CalendarAlerts.STATE_FIRED;
                } else if (baseAlert.getAlertState() == CalendarContract.CalendarAlerts.STATE_SCHEDULED && fired) {
                    if (!isTask && !isBirthday) {
                        values.put(CalendarContract.CalendarAlerts.RECEIVED_TIME,
                                System.currentTimeMillis());
                    }

                    alertState = CalendarContract.CalendarAlerts.STATE_FIRED;
                }
            }

            if (alertState != -1) {
                if (!isTask && !isBirthday) {
                    values.put(CalendarContract.CalendarAlerts.STATE,
                            alertState);
                }

                baseAlert.setAlertState(alertState);
            }

            // The alert is written back only when something changed. Each such write to a fired
            // event also refreshes its NOTIFY_TIME.
            if (values.size() > 0 || alertState != -1) {
                if (!isTask && !isBirthday && baseAlert.getAlertState() == CalendarContract.CalendarAlerts.STATE_FIRED) {
                    values.put(CalendarContract.CalendarAlerts.NOTIFY_TIME,
                            System.currentTimeMillis());
                }

                updateAlert(context, baseAlert, values);
            }

            // Only SCHEDULED and FIRED alerts stay in baseAlerts, which is the list sent to the
            // popup.
            if (baseAlert.getAlertState() != CalendarContract.CalendarAlerts.STATE_FIRED &&
                    baseAlert.getAlertState() != CalendarContract.CalendarAlerts.STATE_SCHEDULED) {
                it.remove();
            } else {
                // Non-event items get 2. Events map accepted to 2, tentative to 1 and invited or
                // anything else to 0, the same scale as getResyncPriority.
                int priority = 2;
                if (baseAlert.getAlertItem() instanceof Event) {
                    Event event = (Event) baseAlert.getAlertItem();
                    priority = event.getSelfAttendeeStatus();
                    switch (priority) {
                        case CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED: priority = 2; break;
                        case CalendarContract.Attendees.ATTENDEE_STATUS_INVITED: priority = 0; break;
                        case CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE: priority = 1; break;
                        default: priority = 0;
                    }
                }

                // The current choice is replaced only by an alert beginning at the same time or
                // later with strictly higher priority. Example: a tentative meeting at 10:00 gives
                // way to an accepted one at 10:30, while an accepted event or any non-event item
                // is never replaced.
                if (requestResyncItem == null
                        || (requestResyncItem.getBegin() <= baseAlert.getBegin()
                        && getResyncPriority(requestResyncItem) < priority)) {
                    requestResyncItem = baseAlert;
                }
            }
        }

        // The popup gets the filtered baseAlerts. The notifications use activeAlerts, which holds
        // one alert per item id.
        updatePopup(baseAlerts, context);

        // Skip a silent update if the same alerts have already been presented.
        boolean createNotification = true;

        int listChecksum = AlertUtils.getPartialHashCodeForAlerts(activeAlerts, context);
        // Only silent passes are skipped. A pass that found a newly due alert (channelId set)
        // always posts, even when the hash is unchanged.
        if (channelId == null && listChecksum == SettingsHelper.Reminder.getLastAlertsHashCode(context)) {
            createNotification = false;
        }

        if (createNotification) {
            // Stored before posting, so the next silent pass over the same alerts is skipped.
            SettingsHelper.Reminder.setLastAlertsHashCode(listChecksum, context);
            postNotifications(requestResyncItem, groupedAlertCount, activeAlerts, context, channelId);
        }

        // On API 24+ notification 1 is cancelled when nothing else is showing besides ids 0 and
        // -1. Example: {1, 0} cancels it, while {1, 0, 42} keeps it.
        if (Build.VERSION.SDK_INT >= 24) {
            List<Integer> activeNotisfications = AlertUtils.getActiveNotificationIds(context);
            if (activeNotisfications.contains(1)) {
                // Check if group summary notification is needed
                if (activeNotisfications.size() <= 1 ||
                        (activeNotisfications.size() == 2 && (activeNotisfications.contains(0) ||
                                activeNotisfications.contains(-1))) ||
                        (activeNotisfications.size() == 3 && activeNotisfications.contains(0)
                        && activeNotisfications.contains(-1))) {
                    AlertUtils.cancelNotification(context, false, 1);
                }
            }
        }
    }

    /**
     * Gives the current resync item a priority on the same scale as the loop: 2 for non-events and
     * accepted events, 1 for tentative, 0 otherwise.
     */
    private static int getResyncPriority(BaseAlert alert) {
        if (alert.getAlertItem() instanceof Event) {
            switch (((Event) alert.getAlertItem()).getSelfAttendeeStatus()) {
                case CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED: return 2;
                case CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE: return 1;
                default: return 0;
            }
        }
        return 2;
    }

    /**
     * Posts the write to the main thread, so it runs after this method returns. Callers can't
     * expect the provider to be updated right away.
     */
    static void updateAlert(final Context context, final BaseAlert alert, final ContentValues values) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                alert.update(values, context);
            }
        });
    }

    /**
     * Acts only when a "task" extra is present. The task's status is saved as true for its item
     * and parent id, then the "notification" alert is dismissed and its notification cancelled.
     */
    private static void checkTask(Context context, Intent intent) {
        Task task = intent.getParcelableExtra("task");
        BaseAlert infoItem = intent.getParcelableExtra("notification");
        BaseAlert[] baseAlerts = {infoItem};

        if (task != null) {
            Task.saveStatus(context, task.getItemId(), task.getParentTaskId(), true);

            AlertUtils.doDismiss(baseAlerts, false, false, null, false, true, context);
            AlertUtils.cancelNotification(context, baseAlerts);
        }
    }

    /**
     * A null channelId means silent: no sound, no repeat alarm and no popup. requestpermission is
     * the alert used for the summary notification.
     */
    private static void postNotifications(BaseAlert requestpermission,
                                          int groupedAlertCount,
                                          ArrayList<BaseAlert> activeAlerts,
                                          Context context,
                                          String channelId) {
        int notificationMode = Settings.ReminderGeneral.getNotificationMode(context);

        final boolean silent = channelId == null;
        final boolean useGrouping = Build.VERSION.SDK_INT >= 24;

        // Do not notify the user if they can't see this / don't want to
        if (notificationMode == 2 ||
                (groupedAlertCount == 0)) {
            AlertUtils.cancelNotification(context, true, 0);
            return;
        }

        boolean currentSecondaryNotificationIsGroupSummary = false;

        // Create one notification per displayed alert
        if (useGrouping) {
            HashMap<String, Boolean> channelCache = new HashMap<>();
            boolean silentAppliedToOneNotification = false;
            // Remove visible notification of currently displayed alerts
            List<Integer> activeNotifications = AlertUtils.getActiveNotificationIds(context);
            ArrayList<Integer> requestedNotificationIds = new ArrayList<>();
            for (BaseAlert activeAlert : activeAlerts) {
                requestedNotificationIds.add(AlertUtils.getNotificationId(activeAlert));
            }
            for (Integer notificationId : activeNotifications) {
                if (notificationId != 0 &&
                        notificationId != 1 &&
                        notificationId != -1 &&
                        !requestedNotificationIds.contains(notificationId)) {
                    AlertUtils.cancelNotification(context, false, notificationId);
                }
            }

            // Check for displaying an empty single alert summary
            if (silent && activeNotifications.size() == 0 &&
                    System.currentTimeMillis() - AlertUtils.getLastDismissTime(context) < 1000) {
                return;
            }

            // A single alert whose group summary notification is already shown
            currentSecondaryNotificationIsGroupSummary = groupedAlertCount == 1 &&
                    activeNotifications.contains(1);
            for (BaseAlert activeAlert : activeAlerts) {
                String channelToCheck = NotificationChannelUtil.getChannelId(context, activeAlert);

                int notificationId = AlertUtils.getNotificationId(activeAlert);

                boolean needsGroupSummary = groupedAlertCount == 1 && !currentSecondaryNotificationIsGroupSummary;
                // Each channel's active state is looked up once per call.
                if (!channelCache.containsKey(channelToCheck)) {
                    channelCache.put(channelToCheck, NotificationChannelUtil.isChannelActive(context,
                            channelToCheck));
                }
                if (!channelCache.get(channelToCheck)) {
                    continue;
                }

                boolean silentNotification = true;

                // At most one notification per pass plays sound: the first whose channel equals
                // channelId.
                if (!silentAppliedToOneNotification && channelId != null && channelId.equals(channelToCheck)) {
                    // try to use the channelId of the current alert for one of these notifications, to enable sound and vibration
                    silentNotification = false;
                    silentAppliedToOneNotification = true;
                }

                Notification notification = AlertUtils.processNotification(false, silentNotification, groupedAlertCount, activeAlert, activeAlerts, context, channelToCheck, needsGroupSummary);

                // The LED blinks 600 ms on and 1400 ms off in the brand color.
                if (Settings.ReminderGeneral.getUseLed(context)) {
                    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                    notification.ledOnMS = 600;
                    notification.ledOffMS = 1400;
                    notification.ledARGB = context.getResources().getColor(R.color.color_brand);
                }

                if (!silentNotification) {
                    boolean overwriteDnd = NotificationChannelUtil.canOverwriteDoNotDisturb(context, channelToCheck);
                    setSoundAndVibration(context, notification, activeAlert, overwriteDnd);
                }

                AlertUtils.notify(context, notificationId, notification);
            }
        }

        // Posts the summary for several alerts, on every pass below API 24 where no per-alert
        // notifications exist, or to refresh an existing one for a single alert. Example: API 26
        // with 3 alerts gives three notifications plus a group summary, while API 22 with 1 alert
        // gives a single non-summary notification.
        if (groupedAlertCount > 1 || !useGrouping || currentSecondaryNotificationIsGroupSummary) {
            if (channelId == null) {
                // A silent pass has no channel yet, so the general reminder channel is used.
                channelId = NotificationChannelUtil.getReminderChannelId(context);
            }

            boolean createGroupSummary = useGrouping || groupedAlertCount > 1;

            Notification notification = AlertUtils.processNotification(createGroupSummary, silent,
                    groupedAlertCount, requestpermission, activeAlerts, context, channelId, !createGroupSummary);

            // Below API 24 this notification carries the sound, since no per-alert ones were
            // posted.
            if (Build.VERSION.SDK_INT < 24 && !silent) {
                setSoundAndVibration(context, notification, requestpermission, false);
            }

            AlertUtils.notify(context, AlertUtils.getNotificationId(null), notification);
        }

        // Mode 0 also opens the popup, but only when an alert was newly presented.
        if (!silent && notificationMode == 0) {
            openPopup(activeAlerts, context);
        }
    }

    /**
     * Adds ticker text, vibration and an optional repeat-sound alarm to one notification. The
     * caller posts it.
     */
    private static void setSoundAndVibration(Context context, Notification n, BaseAlert a, boolean overwriteDND) {
        //
        // --- Sound & Vibration ---
        //

        n.tickerText = a.getTitle();
        if (a.getLocation() != null && a.getLocation().length() > 0) {
            n.tickerText = a.getTitle() + " - " + a.getLocation();
        }

        // Set vibrate
        int vibrationType = Settings.ReminderGeneral.getVibration(context);
        boolean vibrateDueToSilentAudioState = AlertUtils.vibrateBecauseAudioIsSilent(context);
        int vibrationLength = 0;
        // Vibration setting 0 or a silent ringer turns vibration on. Before API 26 a length of 0
        // uses the default pattern, and any other length vibrates directly through AlertUtils.
        // From API 26 the default flag is always set.
        if (vibrationType == 0 || vibrateDueToSilentAudioState) {
            vibrationLength = Settings.ReminderGeneral.getVibrationLength(context);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if (vibrationLength == 0) {
                    n.defaults |= Notification.DEFAULT_VIBRATE;
                } else {
                    AlertUtils.vibrateIndividual(vibrationLength, context);
                }
            } else {
                n.defaults |= Notification.DEFAULT_VIBRATE;
            }
        }

        //
        // --- Repeat sound ---
        //

        int repeatSound = Settings.ReminderGeneral.getRepeatSound(context);
        // repeatSound is an interval in seconds, and 0 turns repetition off.
        if (repeatSound != 0) {
            String ringTone = NotificationChannelUtil.getReminderRingtone(context, a);

            // get the duration of the repeating sound
            int duration = Settings.ReminderGeneral.getRepeatSoundMax(context);

            // Schedule the alarm
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                int snoozedTaskMinutes = 0;
                boolean isTask = a instanceof TaskAlert;
                if (isTask) {
                    snoozedTaskMinutes = ((TaskAlert)a).getSnoozedMinutes();
                }

                int snoozedBirthdayMinutes = 0;
                boolean isBirthday = a instanceof BirthdayAlert;
                if (isBirthday) {
                    snoozedBirthdayMinutes = ((BirthdayAlert)a).getSnoozedMinutes();
                }

                // The intent carries what the receiver needs to replay the sound: ringtone,
                // vibration settings, alert id, snoozed minutes per kind, alarm time and the
                // do-not-disturb override.
                Intent intent = RepeatSoundReceiver.getRepeatSoundReceiverIntent(1, repeatSound,
                        duration, ringTone, vibrationType, vibrationLength, a.getAlertId(),
                        isTask, snoozedTaskMinutes, isBirthday, snoozedBirthdayMinutes, a.getAlarmTime(), overwriteDND, context);

                // If a matching PendingIntent already exists, FLAG_CANCEL_CURRENT cancels it
                // first, so its old extras are never delivered.
                PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                // Example: repeatSound 30 gives now plus 30 000 ms.
                long time = System.currentTimeMillis() + repeatSound * 1000;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        // Intervals of 900 s or more use setExactAndAllowWhileIdle, and shorter
                        // ones setAlarmClock.
                        if (repeatSound >= 900) {
                            alarmManager.setExactAndAllowWhileIdle(0, time, pIntent);
                        } else {
                            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(time, null), pIntent);
                        }
                    } catch (SecurityException e) {
                        LogUtil.logException(e);
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(0, time, pIntent);
                } else {
                    alarmManager.set(0, time, pIntent);
                }
            }
        }
    }

    private static void openPopup(ArrayList<BaseAlert> baseItems, Context context) {
        Intent intent = DialogActivity.getIntent(context, NotificationPopupDialogFragment.class,
                NotificationPopupDialogFragment.createBundle(baseItems, context));
        // Callers pass service or application contexts, and starting an activity from those
        // requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @SuppressLint("ApplySharedPref")
    private static void updatePopup(ArrayList<BaseAlert> baseItems, Context context) {
        Intent updateIntent = new Intent("update_popup");
        if (baseItems != null && baseItems.size() > 0) {
            // Large lists are passed through the shared preferences instead of the intent
            if (baseItems.size() <= 100) {
                updateIntent.putParcelableArrayListExtra("items", baseItems);
            } else {
                SharedPreferences sharedPrefs = context.getSharedPreferences("alerts", Context.MODE_PRIVATE);
                String json = Util.getGson().toJson(baseItems);

                sharedPrefs.edit().putString("alerts", json).commit();

                updateIntent.putExtra("read_prefs", true);
            }
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);
    }

    /**
     * Collects event, then task, then birthday alerts into one list. A null result from any source
     * is skipped.
     */
    private static ArrayList<BaseAlert> getAllAlarmItems(Context context) {
        ArrayList<EventAlert> eventAlarmItems = getAllEventAlarmItems(context);
        ArrayList<TaskAlert> taskAlarmItems = getAllTaskAlarmItems(context);
        ArrayList<BirthdayAlert> birthdayAlarmItems = getAllBirthdayAlarmItems(context);
        ArrayList<BaseAlert> baseAlerts = new ArrayList<>();

        if (eventAlarmItems != null) {
            baseAlerts.addAll(eventAlarmItems);
        }

        if (taskAlarmItems != null) {
            baseAlerts.addAll(taskAlarmItems);
        }

        if (birthdayAlarmItems != null) {
            baseAlerts.addAll(birthdayAlarmItems);
        }

        return baseAlerts;
    }

    private static ArrayList<EventAlert> getAllEventAlarmItems(Context context) {
        return EventAlert.getActiveEventAlerts(context);
    }

    private static ArrayList<TaskAlert> getAllTaskAlarmItems(Context context) {
        return TaskAlert.getActiveTaskAlerts(context);
    }

    private static ArrayList<BirthdayAlert> getAllBirthdayAlarmItems(Context context) {
        return BirthdayAlert.getActiveBirthdayAlerts(context);
    }
}
