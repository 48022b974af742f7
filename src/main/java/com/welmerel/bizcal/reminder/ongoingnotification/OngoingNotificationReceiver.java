package com.welmerel.bizcal.reminder.ongoingnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Builds the ongoing notification again: on changes of the task provider (TasksProvider sends
 * these only while the notification is enabled) and when the listed items change with time.
 */
public class OngoingNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        OngoingNotificationService.updateOngoingNotification(context, intent);
    }
}
