/*
 * Restores snoozed reminders after boot. After a one-minute wait, stale snooze records are
 * cleared, the remaining snoozed alerts are rescheduled and the next regular alarm is set.
 */
package com.welmerel.bizcal.reminder.alerts;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.JobIntentService;

public class InitSnoozedAlertsService extends JobIntentService {

    public static void enqueueWork(Context context) {
        Intent initSnoozedAlertsIntent = new Intent();
        initSnoozedAlertsIntent.setAction("reschedule");
        enqueueWork(context, InitSnoozedAlertsService.class, 1005, initSnoozedAlertsIntent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // SystemClock.sleep ignores interrupts, so the job always waits the full 60 000 ms before
        // restoring.
        SystemClock.sleep(60*1000);
        final Context context = getApplicationContext();
        AlertUtils.cleanUpSnoozedAlertsPreferences(context);
        AlertUtils.rescheduleSnoozedAlerts(context);
        AlertService.scheduleAlarm(context);
    }
}
