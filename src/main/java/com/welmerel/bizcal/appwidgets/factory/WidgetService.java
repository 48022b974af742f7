package com.welmerel.bizcal.appwidgets.factory;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.appwidgets.WidgetType;
import com.welmerel.bizcal.data.settings.SettingsHelper;

/**
 * Hands the home screen the row factory of a list widget. The intent (built by
 * WidgetProviderUtil.initWidgetServiceIntent) names the widget id, the ordinal of its type and,
 * for the day pro widget, the shown day and the moment it counts as now.
 */
public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        int appWidgetId = intent.getIntExtra("appwidget.intent.update.appwidget.ids", AppWidgetManager.INVALID_APPWIDGET_ID);
        WidgetType widgetType = WidgetType.values()[intent.getIntExtra("appwidget.factory.key.widgettype.index", WidgetType.AGENDA.ordinal())];
        WidgetProperties properties = SettingsHelper.Widget.getWidgetPreferences(getApplicationContext(), appWidgetId);

        switch (widgetType) {
            case DAY:
                return new WidgetFactoryDay(getApplicationContext(), appWidgetId, properties, true);
            case TASK:
                return new WidgetFactoryTask(getApplicationContext(), appWidgetId, properties, true);
            case DAYPRO:
                return new WidgetFactoryDayPro(getApplicationContext(), appWidgetId, properties, true,
                        intent.getIntExtra("appwidget.factory.intent.julian.today", 0),
                        intent.getLongExtra("appwidget.factory.intent.now.milliseconds", 0L));
            case AGENDA:
            default:
                return new WidgetFactoryAgenda(getApplicationContext(), appWidgetId, properties, true);
        }
    }
}
