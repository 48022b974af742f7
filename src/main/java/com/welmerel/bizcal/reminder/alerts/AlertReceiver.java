/*
 * Routes reminder broadcasts. Push actions are handled at once. Boot also queues the snoozed-alert
 * restore, and every other action is passed to AlertService. On API 26 and later, provider-changed
 * broadcasts are ignored here. The reminder, "alarm" and EventUtil.deviceHasEmuiRom() cases
 * refresh notifications on a worker thread, which goAsync() keeps alive past onReceive. All
 * remaining cases only enqueue AlertService work.
 */
package com.welmerel.bizcal.reminder.alerts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.PushNotificationsUtil;

public class AlertReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || context == null) {
            return;
        }

        // The worker thread and queued work get the application context, not the one tied to this
        // single delivery.
        final Context applicationContext = context.getApplicationContext();
        final String action = intent.getAction();
        if (action == null) {
            return;
        }

        if (action.equals("push")) {
            PushNotificationsUtil.showPushNotification(context);
            return;
        } else if (action.equals("clear_push")) {
            PushNotificationsUtil.clearPushNotification(context);
            return;
        }

        // Boot does not return here. It also falls through to the scheduling branch below, so a
        // normal reschedule is queued as well as the snoozed-alert restore.
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            InitSnoozedAlertsService.enqueueWork(context);
        }

        // Below API 26 every action goes on. From API 26, both provider-changed actions stop here
        // and nothing is scheduled.
        if (Build.VERSION.SDK_INT < 26 || (!action.equals(Intent.ACTION_PROVIDER_CHANGED)
                && !action.equals("com.welmerel.bizcal.TASK_PROVIDER_CHANGED"))) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (action.equals("android.intent.action.EVENT_REMINDER")
                    || action.equals("alarm") || EventUtil.deviceHasEmuiRom())) {
                // goAsync() keeps the broadcast open after onReceive returns. The thread releases
                // it with finish() once scheduling is queued, notifications are updated and, for
                // "alarm", snooze preferences are cleaned.
                final PendingResult pendingResult = goAsync();
                new Thread() {
                    @Override
                    public void run() {
                        AlertService.enqueueWork(applicationContext, "schedule");
                        AlertService.updateNotifications(applicationContext);

                        if (action.equals("alarm")) {
                            AlertUtils.cleanUpSnoozedAlertsPreferences(applicationContext);
                        }

                        pendingResult.finish();
                    }
                }.start();
            } else if (action.equals("alarm")) {
                // "alarm" makes AlertService update notifications before rescheduling. Any other
                // action schedules and then updates.
                AlertService.enqueueWork(applicationContext, "alarm");
            } else {
                AlertService.enqueueWork(applicationContext, "schedule_and_update");
            }
        }
    }
}
