package com.welmerel.bizcal.appwidgets.provider;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

/**
 * EMUI stops the widget broadcasts of apps in the background. There the widgets are brought up
 * to date by this periodic job instead, which WidgetProvider schedules on every update request.
 */
@TargetApi(Build.VERSION_CODES.O)
public class HuaweiUpdateService extends JobService {

    private static final int JOB_ID = 1013;

    /**
     * Schedules the periodic job unless it is already pending.
     */
    public static void scheduleHuaweiUpdateJob(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null || jobScheduler.getPendingJob(JOB_ID) != null) {
            return;
        }
        JobInfo jobInfo = new JobInfo.Builder(JOB_ID, new ComponentName(context, HuaweiUpdateService.class))
                .setPeriodic(JobInfo.getMinPeriodMillis())
                .build();
        jobScheduler.schedule(jobInfo);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        WidgetProvider.updateAllWidgets(getApplicationContext(), true, false);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
