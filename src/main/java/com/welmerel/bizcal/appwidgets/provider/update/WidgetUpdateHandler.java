package com.welmerel.bizcal.appwidgets.provider.update;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.welmerel.bizcal.data.settings.SettingsHelper;

import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Central Handler with which appwidget updates should be scheduled.
 * It helps to bundle appwidget update calls and to reduce load on database and UI thread.
 * Calls with a delay are being reduced to one Message.
 */

abstract class WidgetUpdateHandler extends Handler {

    /**
     * Only set when a message runs. Starting at 0 means the first call is never delayed.
     */
    private long mLastTimeMessageExecuted;

    Context mContext;
    AppWidgetManager mAppWidgetManager;
    int mAppwidgetId;
    long mCalendarTime;
    boolean mShowLoadingVersion;

    /**
     * One handler per appwidget id, shared by all subclasses. getInstance replaces an entry of the
     * wrong type.
     */
    static final ConcurrentHashMap<Integer, WidgetUpdateHandler> INSTANCE_STASH = new ConcurrentHashMap<>();

    /**
     * The message carries no data. handleMessage reads these fields when it runs, so the newest
     * call's arguments win.
     */
    void addUpdateWidgetCall(Context context, AppWidgetManager appWidgetManager, long calendarTime, boolean showLoadingVersion) {
        mContext = context;
        mAppWidgetManager = appWidgetManager;
        mCalendarTime = calendarTime;
        mShowLoadingVersion = showLoadingVersion;

        long sentTime = System.currentTimeMillis();

        // Remove message for the appwidget already queued up, so that it won't
        // get updated twice.
        if (hasMessages(mAppwidgetId)) {
            removeMessages(mAppwidgetId);
        }

        // If passed calendarTime is not set (-666999666), check if widget has been updated lately
        // and use the stored calendarTime field
        if (calendarTime == -666999666L) {
            // times[0] is when the value was stored, and times[1] is the stored calendarTime.
            long[] times = SettingsHelper.Widget.getWidgetCalendarTime(context, mAppwidgetId);
            long timeWidgetDataStored = times[0];
            long calendarTimeStored = times[1];

            long currentTime = Calendar.getInstance().getTimeInMillis();

            // A stored calendarTime older than 30 minutes is discarded.
            if (calendarTimeStored != -666999666L) {
                if (timeWidgetDataStored < currentTime - 1800000) {
                    SettingsHelper.Widget.removeWidgetCalendarTime(context, mAppwidgetId);
                } else {
                    mCalendarTime = calendarTimeStored;
                }
            }
        }

        // Send message to (re-)load widget and display new data. If passed calendarTime is not set
        // and the last message has been executed less than a second ago, the update is delayed
        // until a second has passed instead of updating the widget 'instantly'.

        Message msg = obtainMessage();
        msg.what = mAppwidgetId;

        if (calendarTime == -666999666L
                && sentTime - mLastTimeMessageExecuted <= 1000) {
            // Example: if the last run was 300 ms ago, the delay is 700 ms; at exactly 1000 ms the
            // delay is 0.
            sendMessageDelayed(msg, 1000 - (sentTime - mLastTimeMessageExecuted));
        } else {
            sendMessage(msg);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        mLastTimeMessageExecuted = System.currentTimeMillis();
    }
}
