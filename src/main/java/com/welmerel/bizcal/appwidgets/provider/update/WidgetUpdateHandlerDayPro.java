/*
 * Schedules redraws of one pro day appwidget, with one handler per appwidget id kept in the map
 * shared by all handler types. addUpdateWidgetCall records the expansion and list flags and passes
 * calendarTime and showLoadingVersion to the base, which stores them too. When the queued message
 * runs, handleMessage redraws with these stored values and then, if the list is shown, tells its
 * collection that the data changed.
 */
package com.welmerel.bizcal.appwidgets.provider.update;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Message;

import com.welmerel.bizcal.appwidgets.provider.WidgetProviderUtilDayPro;
import com.dftsoft.fopz.app.R;

public class WidgetUpdateHandlerDayPro extends WidgetUpdateHandler {

    private boolean mShowAllDayExpanded, mShowTimeLineExpanded, mFullListViewRefresh, mListIsShown;

    private WidgetUpdateHandlerDayPro(int appwidgetId) {
        mAppwidgetId = appwidgetId;
    }

    public static WidgetUpdateHandlerDayPro getInstance(int appwidgetId) {
        if (INSTANCE_STASH.get(appwidgetId) == null) {
            INSTANCE_STASH.put(appwidgetId, new WidgetUpdateHandlerDayPro(appwidgetId));
        } else if (!(INSTANCE_STASH.get(appwidgetId) instanceof WidgetUpdateHandlerDayPro)) {
            // Appwidget could be reconfigured from another appwidget type;
            // remove old entry and create a new one.
            INSTANCE_STASH.remove(appwidgetId);
            INSTANCE_STASH.put(appwidgetId, new WidgetUpdateHandlerDayPro(appwidgetId));
        }
        return (WidgetUpdateHandlerDayPro) INSTANCE_STASH.get(appwidgetId);
    }

    public void addUpdateWidgetCall(Context context, AppWidgetManager appWidgetManager, long calendarTime,
                                    boolean showAllDayExpanded, boolean showTimeLineExpanded,
                                    boolean fullListViewRefresh, boolean listIsShown, boolean showLoadingVersion) {
        mShowAllDayExpanded = showAllDayExpanded;
        mShowTimeLineExpanded = showTimeLineExpanded;
        mFullListViewRefresh = fullListViewRefresh;
        mListIsShown = listIsShown;
        // calendarTime goes through unchanged, so passing the base's not-set marker makes it reuse
        // a stored time saved within the last 30 minutes and hold the redraw back until one second
        // after the previous one ran.
        super.addUpdateWidgetCall(context, appWidgetManager, calendarTime, showLoadingVersion);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        WidgetProviderUtilDayPro.createDayProWidget(mAppWidgetManager, mContext, mAppwidgetId,
                mAppwidgetId*1000, mCalendarTime, false,false, mShowAllDayExpanded,
                mShowTimeLineExpanded, mFullListViewRefresh, mShowLoadingVersion);

        if(mListIsShown) {
            mAppWidgetManager.notifyAppWidgetViewDataChanged(mAppwidgetId, R.id.appwidget_layout_list);
        }
    }
}
