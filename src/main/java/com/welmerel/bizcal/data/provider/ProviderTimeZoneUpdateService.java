package com.welmerel.bizcal.data.provider;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

public class ProviderTimeZoneUpdateService extends JobIntentService {

    public static void enqueueWorkTimezone(Context context) {
        Intent intent = new Intent();
        intent.setAction("timezone");
        // Job ID 1004 must stay unique among this app's JobIntentService jobs, and the action
        // string must match the check in onHandleWork.
        enqueueWork(context, ProviderTimeZoneUpdateService.class, 1004, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if ("timezone".equals(intent.getAction())) {
            //the update call on the timezone uri only runs the updateTimezone method in the TasksProvider.
            getContentResolver().update(TasksContract.CONTENT_URI_TIMEZONE, null, null, null);
        }
    }
}
