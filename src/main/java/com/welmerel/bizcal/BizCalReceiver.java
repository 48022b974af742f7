package com.welmerel.bizcal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.welmerel.bizcal.appwidgets.provider.WidgetProvider;
import com.welmerel.bizcal.data.provider.ProviderTimeZoneUpdateService;
import com.welmerel.bizcal.reminder.alerts.AlertService;

/**
 * Changes of the app's task provider refresh the widgets and, from API 26 on where AlertReceiver
 * leaves provider changes alone, the reminders. A new time zone moves the stored all-day times.
 */
public class BizCalReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        switch (intent.getAction()) {
            case "com.welmerel.bizcal.TASK_PROVIDER_CHANGED":
                WidgetProvider.updateAllWidgets(context, true, false);
                if (Build.VERSION.SDK_INT >= 26) {
                    AlertService.enqueueWork(context.getApplicationContext(), "schedule_and_update");
                }
                break;
            case Intent.ACTION_TIMEZONE_CHANGED:
                ProviderTimeZoneUpdateService.enqueueWorkTimezone(context);
                break;
        }
    }
}
