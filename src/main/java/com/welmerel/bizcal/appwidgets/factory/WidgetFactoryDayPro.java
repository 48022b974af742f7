/*
 * Loads the tasks due on one Julian day for the pro day widget, taking the day and a reference
 * time from the constructor, or from the current moment when they are unset. Overdue tasks are
 * requested only when the shown day is today. The result is filtered against the reference time,
 * with the other filter options turned off, and scanned for phone numbers and email addresses.
 * onDataSetChanged stores the result in mItems under the same reload conditions as the other
 * widget factories.
 */
package com.welmerel.bizcal.appwidgets.factory;

import android.content.Context;
import android.os.Binder;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.ops.TaskLoaderHelper;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WidgetFactoryDayPro extends WidgetFactory {

    private int mJulianDay;
    private long mNowInMillis;

    public WidgetFactoryDayPro(Context context, int appWidgetId, WidgetProperties widgetProperties,
                               boolean flagNoReloadItems, int julianDay, long nowInMillis) {
        super(context, appWidgetId, widgetProperties, flagNoReloadItems, null);
        mJulianDay = julianDay;
        mNowInMillis = nowInMillis;
    }

    public WidgetFactoryDayPro(Context context, int appWidgetId, WidgetProperties widgetProperties,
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

    public List<BaseItem> loadItems(boolean refresh) {
        if (refresh) {
            super.onDataSetChanged();
        }

        Calendar now = Calendar.getInstance();
        // The constructor that takes items leaves both fields at 0, so the current moment is used.
        // Because the fallback is stored, later loads keep using that same day.
        if (mJulianDay <= 0 || mNowInMillis <= 0L) {
            mNowInMillis = now.getTimeInMillis();
            mJulianDay = DateTimeUtil.getJulianDay(now);
        }
        int todayJulianDay = DateTimeUtil.getJulianDay(now);

        ArrayList<BaseItem> items = new ArrayList<>();

        // Load the tasks of the shown day
        final long token = Binder.clearCallingIdentity();
        // Passing the same day as start, end and reference limits the query to tasks of that
        // single day. The task lists and sort order come from the widget properties.
        ArrayList<BaseItem> taskList = TaskLoaderHelper.loadTasks(mContext, mJulianDay, mJulianDay, mJulianDay, (mWidgetProperties.getTaskListsUseApp() == 1 ?
                        mWidgetProperties.getTaskListsIndividual() : null), (mWidgetProperties.getTaskListsUseApp() != 0),
                mWidgetProperties.isHideCompletedTasks(), mJulianDay == todayJulianDay && mWidgetProperties.isShowOverdueTasks(), mWidgetProperties.getDayProSortOrder());
        Binder.restoreCallingIdentity(token);
        if (taskList != null && taskList.size() > 0) {
            items.addAll(taskList);
        }

        // Filter items
        items =  filterItems(items, false, false, mNowInMillis, false, 0, false);

        // Get phone numbers
        parsePhoneNumbersAndEmailAddresses(items);

        return items;
    }
}
