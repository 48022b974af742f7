/*
 * Shows a preview of a widget's rows in the configuration screen by delegating to a widget factory
 * picked from the widget type. getView applies the factory's row for a position against the
 * parent, and getCount is capped at 20. The boolean refresh overload pushes the current properties
 * and a reload flag into the factory, refreshes it, notifies the list, and then clears the flag.
 * The no-argument overload only refreshes the factory without loading data.
 */
package com.welmerel.bizcal.appwidgets.configuration;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.appwidgets.factory.WidgetFactory;
import com.welmerel.bizcal.appwidgets.factory.WidgetFactoryAgenda;
import com.welmerel.bizcal.appwidgets.factory.WidgetFactoryDay;
import com.welmerel.bizcal.appwidgets.factory.WidgetFactoryDayPro;
import com.welmerel.bizcal.appwidgets.factory.WidgetFactoryTask;
import com.welmerel.bizcal.data.model.BaseItem;

import java.util.List;

public class PreviewFactoryAdapter extends ArrayAdapter<Object> {

    /**
     * Items supplied by the caller, which are passed to the factory and, when non-null, returned
     * by getItems in place of the factory's list.
     */
    public List<BaseItem> mItems;
    private Context pContext;
    private WidgetProperties pWidgetProperties;
    private WidgetFactory pWidgetFactory;
    /**
     * A value of 0 makes initFactory create no factory, which leaves the adapter empty.
     */
    private int pAppwidgetId;

    public PreviewFactoryAdapter(Context context, WidgetProperties widgetProperties, int appwidgetId, List<BaseItem> items, boolean reloadItemsFromDatabase) {
        super(context, 0);
        pContext = context;
        pWidgetProperties = widgetProperties;
        pAppwidgetId = appwidgetId;
        mItems = items;

        // The factory must exist before the properties can be pushed into it, so the properties
        // are set right after it is created.
        initFactory(reloadItemsFromDatabase);

        if(pWidgetFactory != null) {
            pWidgetFactory.setWidgetProperties(pWidgetProperties);
        }
    }

    @Override
    public int getCount() {
        // Without a factory the count stays at 0.
        int count = 0;

        if(pWidgetFactory != null) {
            count = pWidgetFactory.getCount();
        }

        // Limit max count
        if(count >= 20) {
            // For example, a factory with 35 rows shows 20, while one with 12 rows shows all 12.
            count = 20;
        }

        return count;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public List<BaseItem> getItems() {
        if(mItems != null) {
            return mItems;
        } else {
            // Without caller-supplied items, the factory's own list is returned.
            return pWidgetFactory.getItems();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        if(pWidgetFactory != null) {
            // The row is applied with the application context rather than the adapter's context.
            view = pWidgetFactory.getViewAt(position).apply(pContext.getApplicationContext(), parent);
        }

        return view;
    }

    private void initFactory(boolean reloadItemsFromDatabase) {
        // Missing properties or an id of 0 leave pWidgetFactory null, and every method then falls
        // back to an empty result.
        if(pWidgetProperties == null || pAppwidgetId == 0) {
            return;
        }

        // Only DAY, AGENDA, TASK and DAYPRO have a list factory, and MONTH, WEEK and ICON throw
        // IllegalArgumentException from the constructor.
        switch (pWidgetProperties.getWidgetType()) {
            case DAY:
                pWidgetFactory = new WidgetFactoryDay(pContext, pAppwidgetId, pWidgetProperties, false, mItems, reloadItemsFromDatabase);
                break;
            case AGENDA:
                pWidgetFactory = new WidgetFactoryAgenda(pContext, pAppwidgetId, pWidgetProperties, false, mItems, reloadItemsFromDatabase);
                break;
            case TASK:
                pWidgetFactory =  new WidgetFactoryTask(pContext, pAppwidgetId, pWidgetProperties, false, mItems, reloadItemsFromDatabase);
                break;
            case DAYPRO:
                pWidgetFactory =  new WidgetFactoryDayPro(pContext, pAppwidgetId, pWidgetProperties, false, mItems, reloadItemsFromDatabase);
                break;
            default:
                throw new IllegalArgumentException("Illegal WidgetType");
        }
    }

    public void notifyFactoryDataChanged(boolean reloadItemsFromDatabase) {
        if(pWidgetFactory != null) {
            pWidgetFactory.setWidgetProperties(pWidgetProperties);
            pWidgetFactory.setReloadItemsFromDatabase(reloadItemsFromDatabase);
            pWidgetFactory.onDataSetChanged();
        }

        // The list is notified only after the factory has refreshed, so getCount and getView read
        // the updated data.
        notifyDataSetChanged();
        if(pWidgetFactory != null) {
            // Resetting the flag means later factory refreshes do not reload from the database
            // unless the flag is set again.
            pWidgetFactory.setReloadItemsFromDatabase(false);
        }
    }

    public void notifyFactoryDataChanged() {
        if(pWidgetFactory != null) {
            // Unlike the other overload, this one does not call notifyDataSetChanged.
            pWidgetFactory.onDataSetChangedWithoutDataLoading();
        }
    }
}
