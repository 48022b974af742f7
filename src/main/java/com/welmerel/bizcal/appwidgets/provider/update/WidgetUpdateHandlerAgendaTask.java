/*
 * Schedules redraws of one agenda-task appwidget, keeping one handler per appwidget id in the
 * id-keyed map that every handler type shares. addUpdateWidgetCall stores the list flags and hands
 * off to the base method, which drops any message still queued for this id. Calls made before the
 * handler runs therefore collapse into one redraw that reads the flags of the last call.
 */
package com.welmerel.bizcal.appwidgets.provider.update;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Message;

import com.welmerel.bizcal.appwidgets.provider.WidgetProviderUtilAgendaTask;
import com.dftsoft.fopz.app.R;

public class WidgetUpdateHandlerAgendaTask extends WidgetUpdateHandler {

    private boolean mFullListViewRefresh, mListIsShown;

    /**
     * Built with Handler's no-argument constructor, so it binds to the Looper of the thread that
     * first calls getInstance for this id, and handleMessage runs on that thread.
     */
    private WidgetUpdateHandlerAgendaTask(int appwidgetId) {
        mAppwidgetId = appwidgetId;
    }

    public static WidgetUpdateHandlerAgendaTask getInstance(int appwidgetId) {
        if (INSTANCE_STASH.get(appwidgetId) == null) {
            INSTANCE_STASH.put(appwidgetId, new WidgetUpdateHandlerAgendaTask(appwidgetId));
        } else if (!(INSTANCE_STASH.get(appwidgetId) instanceof WidgetUpdateHandlerAgendaTask)) {
            // Appwidget could be reconfigured from being a Day Appwidget into
            // a Agenda Appwidget; remove old entry and create a new one.
            INSTANCE_STASH.remove(appwidgetId);
            INSTANCE_STASH.put(appwidgetId, new WidgetUpdateHandlerAgendaTask(appwidgetId));
        }
        return (WidgetUpdateHandlerAgendaTask) INSTANCE_STASH.get(appwidgetId);
    }

    public void addUpdateWidgetCall(Context context, AppWidgetManager appWidgetManager, boolean fullListViewRefresh,
                                    boolean listIsShown) {
        mFullListViewRefresh = fullListViewRefresh;
        mListIsShown = listIsShown;
        super.addUpdateWidgetCall(context, appWidgetManager, 0L, false);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        WidgetProviderUtilAgendaTask.createAgendaTaskWidget(mAppWidgetManager, mContext, mAppwidgetId,
                mAppwidgetId*1000, false, mFullListViewRefresh);

        if(mListIsShown) {
            mAppWidgetManager.notifyAppWidgetViewDataChanged(mAppwidgetId, R.id.appwidget_layout_list);
        }
    }
}
