package com.welmerel.bizcal.reminder.alerts;

import android.app.IntentService;
import android.content.Intent;

import com.welmerel.bizcal.permissions.PermissionGroupHelper;

/**
 * Runs the alert actions that reach the app as PendingIntents to a service: the alarm wakeups
 * below API 26 ("alarm", "push") and the actions of the reminder notifications ("click", "clear",
 * "snooze", "tasks"). The work is AlertService's.
 */
public class AlertActionService extends IntentService {

    public AlertActionService() {
        super("AlertActionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // As in AlertService, nothing runs without calendar permission.
        if (!PermissionGroupHelper.hasCalendarPermission(this)) {
            return;
        }
        AlertService.handleIntentAction(intent, this);
    }
}
