/*
 * Schedules redraws of one day appwidget through a single handler per appwidget id. getInstance
 * replaces a handler of another type stored under the same id, since the map is shared by all
 * handler types. Each call overwrites the stored flags, and handleMessage reads those fields
 * rather than the message, so the latest call decides how the pending redraw runs.
 */
package com.welmerel.bizcal.appwidgets.provider.update;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Message;

import com.welmerel.bizcal.appwidgets.provider.WidgetProviderUtilDay;
import com.dftsoft.fopz.app.R;

public class WidgetUpdateHandlerDay extends WidgetUpdateHandler {

    private boolean mFullListViewRefresh, mListIsShown;

    private WidgetUpdateHandlerDay(int appwidgetId) {
        mAppwidgetId = appwidgetId;
    }

    public static WidgetUpdateHandlerDay getInstance(int appwidgetId) {
        if (INSTANCE_STASH.get(appwidgetId) == null) {
            INSTANCE_STASH.put(appwidgetId, new WidgetUpdateHandlerDay(appwidgetId));
        } else if (!(INSTANCE_STASH.get(appwidgetId) instanceof WidgetUpdateHandlerDay)) {
            // Appwidget could be reconfigured from being a Month Appwidget into
            // a Day Appwidget; remove old entry and create a new one.
            INSTANCE_STASH.remove(appwidgetId);
            INSTANCE_STASH.put(appwidgetId, new WidgetUpdateHandlerDay(appwidgetId));
        }
        return (WidgetUpdateHandlerDay) INSTANCE_STASH.get(appwidgetId);
    }

    public void addUpdateWidgetCall(Context context, AppWidgetManager appWidgetManager, boolean fullListViewRefresh,
                                    boolean listIsShown) {
        mFullListViewRefresh = fullListViewRefresh;
        mListIsShown = listIsShown;
        // 0L is not the base class's not-set marker, so no stored time is read and the message is
        // sent without delay.
        super.addUpdateWidgetCall(context, appWidgetManager, 0L, false);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // For appwidget 7 the second id-derived argument is 7000.
        WidgetProviderUtilDay.createDayWidget(mAppWidgetManager, mContext, mAppwidgetId,
                mAppwidgetId*1000, false, mFullListViewRefresh);

        if(mListIsShown) {
            mAppWidgetManager.notifyAppWidgetViewDataChanged(mAppwidgetId, R.id.appwidget_layout_list);
        }
    }
}
