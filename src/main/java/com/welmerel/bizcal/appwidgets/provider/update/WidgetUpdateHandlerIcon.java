/*
 * Schedules redraws of one icon appwidget using a single handler per appwidget id from the map all
 * handler types share; it carries no extra state, so handleMessage only needs the context and
 * manager the base stored.
 */
package com.welmerel.bizcal.appwidgets.provider.update;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Message;

import com.welmerel.bizcal.appwidgets.provider.WidgetProviderUtilIcon;

public class WidgetUpdateHandlerIcon extends WidgetUpdateHandler {

    private WidgetUpdateHandlerIcon(int appwidgetId) {
        mAppwidgetId = appwidgetId;
    }

    public static WidgetUpdateHandlerIcon getInstance(int appwidgetId) {
        if (INSTANCE_STASH.get(appwidgetId) == null) {
            INSTANCE_STASH.put(appwidgetId, new WidgetUpdateHandlerIcon(appwidgetId));
        } else if (!(INSTANCE_STASH.get(appwidgetId) instanceof WidgetUpdateHandlerIcon)) {
            // Appwidget could be reconfigured from another appwidget type;
            // remove old entry and create a new one.
            INSTANCE_STASH.remove(appwidgetId);
            INSTANCE_STASH.put(appwidgetId, new WidgetUpdateHandlerIcon(appwidgetId));
        }
        return (WidgetUpdateHandlerIcon) INSTANCE_STASH.get(appwidgetId);
    }

    public void addUpdateWidgetCall(Context context, AppWidgetManager appWidgetManager) {
        // With calendarTime 0L and no loading version, the base neither reads a stored time nor
        // delays; a pending message for this id is dropped and a new one is sent at once.
        super.addUpdateWidgetCall(context, appWidgetManager, 0L, false);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        WidgetProviderUtilIcon.createIconWidget(mAppWidgetManager, mContext, mAppwidgetId,
                mAppwidgetId*1000, false);
    }
}
