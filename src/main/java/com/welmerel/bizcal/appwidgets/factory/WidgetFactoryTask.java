/*
 * Loads every task from the widget's selected task lists, in the widget's sort order, for the task
 * list widget. The tasks are filtered against the current time, scanned for phone numbers and
 * email addresses, and given header rows. onDataSetChanged stores the result in mItems under the
 * same reload conditions as the other widget factories.
 */
package com.welmerel.bizcal.appwidgets.factory;

import android.content.Context;
import android.os.Binder;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.ops.TaskLoaderHelper;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WidgetFactoryTask extends WidgetFactory {

    public WidgetFactoryTask(Context context, int appWidgetId, WidgetProperties widgetProperties,
                             boolean flagNoReloadItems) {
        super(context, appWidgetId, widgetProperties, flagNoReloadItems, null);
    }

    public WidgetFactoryTask(Context context, int appWidgetId, WidgetProperties widgetProperties,
                             boolean flagNoReloadItems, List<BaseItem> items, boolean doNotLoadItemsInDataChanged) {
        super(context, appWidgetId, widgetProperties, flagNoReloadItems, items);
        mDoNotLoadItemsInDataChanged = doNotLoadItemsInDataChanged;
    }

    @Override
    public void onDataSetChangedWithoutDataLoading() {
        super.onDataSetChangedWithoutDataLoading();
    }

    @Override
    public void onDataSetChanged() {
        super.onDataSetChanged();
        // A reload happens only when items were not supplied with the no-reload flag, properties
        // exist, mFlagNotReloadItems is false and calendar permission is granted.
        if (!(mDoNotLoadItemsInDataChanged && mItems != null) && mWidgetProperties != null && !mFlagNotReloadItems
                && PermissionGroupHelper.hasCalendarPermission(mContext)) {
            mItems = loadItems(false);
        }
    }

    public List<BaseItem> loadItems(boolean forceRefresh) {
        if (forceRefresh) {
            // This calls the base refresh directly, because this class's onDataSetChanged would
            // call loadItems again.
            super.onDataSetChanged();
        }

        ArrayList<BaseItem> items = new ArrayList<>();

        final long token = Binder.clearCallingIdentity();
        // Individual list IDs are passed only when getTaskListsUseApp() is 1; otherwise null is
        // passed. The query runs under this app's identity, which is restored right after.
        ArrayList<BaseItem> taskList = TaskLoaderHelper.loadTasks(mContext,
                (mWidgetProperties.getTaskListsUseApp() == 1 ? mWidgetProperties.getTaskListsIndividual() : null),
                (mWidgetProperties.getTaskListsUseApp() != 0), mWidgetProperties.isHideCompletedTasks(),
                mWidgetProperties.getSortOrder(), true);
        Binder.restoreCallingIdentity(token);

        // A null or empty result leaves the list empty, and filtering and headers then work on no
        // items.
        if (taskList != null && taskList.size() > 0) {
            items.addAll(taskList);
        }

        // Filter items
        items = filterItems(items, false, false, Calendar.getInstance().getTimeInMillis(),
                false, 0, false);

        // Get phone numbers
        parsePhoneNumbersAndEmailAddresses(items);

        // Add header items
        addListHeaders(items);

        return items;
    }
}
