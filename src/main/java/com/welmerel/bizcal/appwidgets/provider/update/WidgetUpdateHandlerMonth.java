/*
 * Schedules redraws of one month appwidget through a single handler per appwidget id, replacing
 * any handler of another type stored under that id. The redraw uses the calendarTime and loading
 * flag that the base stored from the latest call.
 */
package com.welmerel.bizcal.appwidgets.provider.update;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Message;

import com.welmerel.bizcal.appwidgets.provider.WidgetProviderUtilMonth;

public class WidgetUpdateHandlerMonth extends WidgetUpdateHandler {

    private WidgetUpdateHandlerMonth(int appwidgetId) {
        mAppwidgetId = appwidgetId;
    }

    public static WidgetUpdateHandlerMonth getInstance(int appwidgetId) {
        if (INSTANCE_STASH.get(appwidgetId) == null) {
            INSTANCE_STASH.put(appwidgetId, new WidgetUpdateHandlerMonth(appwidgetId));
        } else if (!(INSTANCE_STASH.get(appwidgetId) instanceof WidgetUpdateHandlerMonth)) {
            // Appwidget could be reconfigured from being a Day Appwidget into
            // a Month Appwidget; remove old entry and create a new one.
            INSTANCE_STASH.remove(appwidgetId);
            INSTANCE_STASH.put(appwidgetId, new WidgetUpdateHandlerMonth(appwidgetId));
        }
        return (WidgetUpdateHandlerMonth) INSTANCE_STASH.get(appwidgetId);
    }

    /**
     * Overridden only to make the package-private base method public, so code outside this package
     * can schedule month updates; the behavior is the base's.
     */
    @Override
    public void addUpdateWidgetCall(Context context, AppWidgetManager appWidgetManager, long calendarTime,
                                    boolean showLoadingVersion) {
        super.addUpdateWidgetCall(context, appWidgetManager, calendarTime, showLoadingVersion);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        WidgetProviderUtilMonth.createMonthWidget(mAppWidgetManager, mContext, mAppwidgetId,
                mAppwidgetId*1000, mCalendarTime, false,false, mShowLoadingVersion);
    }
}
