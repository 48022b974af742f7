/*
 * Schedules redraws of one week appwidget, with one handler per appwidget id in the shared map.
 * addUpdateWidgetCall records the all-day and time-line expansion flags before the base stores the
 * calendar time and loading flag and queues the message. handleMessage then passes all of them to
 * the week widget builder.
 */
package com.welmerel.bizcal.appwidgets.provider.update;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Message;

import com.welmerel.bizcal.appwidgets.provider.WidgetProviderUtilWeek;

public class WidgetUpdateHandlerWeek extends WidgetUpdateHandler{

    private boolean mShowAllDayExpanded, mShowTimeLineExpanded;

    private WidgetUpdateHandlerWeek(int appwidgetId) {
        mAppwidgetId = appwidgetId;
    }

    public static WidgetUpdateHandlerWeek getInstance(int appwidgetId) {
        if (INSTANCE_STASH.get(appwidgetId) == null) {
            INSTANCE_STASH.put(appwidgetId, new WidgetUpdateHandlerWeek(appwidgetId));
        } else if (!(INSTANCE_STASH.get(appwidgetId) instanceof WidgetUpdateHandlerWeek)) {
            // Appwidget could be reconfigured from another appwidget type;
            // remove old entry and create a new one.
            INSTANCE_STASH.remove(appwidgetId);
            INSTANCE_STASH.put(appwidgetId, new WidgetUpdateHandlerWeek(appwidgetId));
        }
        return (WidgetUpdateHandlerWeek) INSTANCE_STASH.get(appwidgetId);
    }

    public void addUpdateWidgetCall(Context context, AppWidgetManager appWidgetManager, long calendarTime,
                                    boolean showAllDayExpanded, boolean showTimeLineExpanded, boolean showLoadingVersion) {
        mShowAllDayExpanded = showAllDayExpanded;
        mShowTimeLineExpanded = showTimeLineExpanded;
        // Both flags are stored before the base queues the message, so the redraw reads this
        // call's values unless another call overwrites them first. As with the pro day handler, a
        // not-set calendarTime may reuse a stored time and delay the redraw by up to one second.
        super.addUpdateWidgetCall(context, appWidgetManager, calendarTime, showLoadingVersion);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        WidgetProviderUtilWeek.createWeekWidget(mAppWidgetManager, mContext, mAppwidgetId,
                mAppwidgetId*1000, mCalendarTime, false,false, mShowAllDayExpanded,
                mShowTimeLineExpanded, mShowLoadingVersion);
    }
}
