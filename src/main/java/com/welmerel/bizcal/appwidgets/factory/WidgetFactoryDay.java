/*
 * Loads the items shown by the day widget for a range chosen by the widget's day-count setting.
 * Either one load covers the range, or, for setting 4, widening windows are loaded until about 100
 * items are found. The result is filtered, with multi-day items optionally shown once, and scanned
 * for phone numbers and email addresses, but no header rows are added. onDataSetChanged stores the
 * result in mItems under the same reload conditions as the other widget factories.
 */
package com.welmerel.bizcal.appwidgets.factory;

import android.content.Context;
import android.os.Binder;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.ops.ItemLoaderHelper;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WidgetFactoryDay extends WidgetFactory {

    public WidgetFactoryDay(Context context, int appWidgetId, WidgetProperties widgetProperties,
                            boolean flagNoReloadItems) {
        super(context, appWidgetId, widgetProperties, flagNoReloadItems, null);
    }

    public WidgetFactoryDay(Context context, int appWidgetId, WidgetProperties widgetProperties, boolean flagNoReloadItems,
                            List<BaseItem> items, boolean doNotLoadItemsInDataChanged) {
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
        // The list is reloaded only when items were not supplied with the no-reload flag,
        // properties exist, mFlagNotReloadItems is false and calendar permission is granted.
        if (!(mDoNotLoadItemsInDataChanged && mItems != null) && mWidgetProperties != null && !mFlagNotReloadItems
                && PermissionGroupHelper.hasCalendarPermission(mContext)) {
            mItems = loadItems(false);
        }
    }

    /**
     * If refresh is true, the base factory state is refreshed before the items are loaded.
     */
    public List<BaseItem> loadItems(boolean refresh) {
        if (refresh) {
            super.onDataSetChanged();
        }

        ArrayList<BaseItem> items = new ArrayList<>();

        int startDay = DateTimeUtil.getJulianDay(mCalendarToday);
        int endDay = startDay;
        int alloweddaysinfuture = -1;

        // Ranges are inclusive. Setting 1 covers two days, 2 covers four and 3 covers eight. Any
        // other value except 4 leaves endDay at startDay, which is today only. Setting 4 starts
        // with seven days and sets a target of 100 items.
        switch (mWidgetProperties.getDayWidgetShows()) {
            case 1:
                endDay = startDay + 1;
                break;
            case 2:
                endDay = startDay + 3;
                break;
            case 3:
                endDay = startDay + 7;
                break;
            case 4:
                alloweddaysinfuture = 100;
                endDay = startDay + 6;
                break;
        }

        boolean hideDeclinedEvents = Settings.Ui.getHideDeclinedEvents(mContext);

        // Check if all-day events should be hidden
        int offsetTime = mWidgetProperties.getHideAllDay();
        Calendar now = Calendar.getInstance();
        int todayJulianDay = DateTimeUtil.getJulianDay(now);
        long todayMillis = now.getTimeInMillis();
        // A setting of 3 gives an hour of (3 - 2) * 2 + 8 = 10. If it is already past 10:00,
        // offsetTime becomes 1, and filterItems is asked to hide all-day items.
        if (offsetTime > 1) {
            now.set(java.util.Calendar.MINUTE, 0);
            now.set(java.util.Calendar.SECOND, 0);
            now.set(java.util.Calendar.HOUR_OF_DAY, ((offsetTime - 2) * 2 + 8));
            if (now.getTimeInMillis() < todayMillis) {
                offsetTime = 1;
            }
        }

        // Provider queries run under this app's identity, and it is restored once all loading is
        // done.
        final long token = Binder.clearCallingIdentity();
        // The value -1 means a single load over the fixed range. Otherwise windows grow by 14, 28,
        // 42 days and so on, until the item count reaches the target or after nine loads.
        if (alloweddaysinfuture != -1) {
            int alloweddaysfactor = 1;
            do {
                loadData(items, startDay, endDay, hideDeclinedEvents);
                startDay = (endDay + 1);
                endDay += ((alloweddaysfactor++) * 14);
            } while (items.size() < alloweddaysinfuture && alloweddaysfactor < 10);
        } else {
            loadData(items, startDay, endDay, hideDeclinedEvents);
        }
        Binder.restoreCallingIdentity(token);

        // Filter items
        items =  filterItems(items, mWidgetProperties.isShowMultiDayItemsOnce(), mWidgetProperties.isShowSubTask(),
                todayMillis, offsetTime == 1, todayJulianDay, Settings.Agenda.getAgendaEventsOverMidnight(mContext));

        // Get phone numbers
        parsePhoneNumbersAndEmailAddresses(items);

        return items;
    }

    /**
     * Appends the second array of the load result to items. A null or short result leaves items
     * unchanged.
     */
    private void loadData(ArrayList<BaseItem> items, int startDay, int endDay, boolean hideDeclinedEvents) {
        ArrayList<BaseItem>[] loadResult = ItemLoaderHelper.load(mContext, startDay, endDay, null,
                hideDeclinedEvents, mWidgetProperties.isHideCompletedTasks(), mWidgetProperties.isShowOverdueTasks(),
                (mWidgetProperties.getCalendarsUseApp() == 1 ? mWidgetProperties.getCalendarsIndividual() : null),
                (mWidgetProperties.getTaskListsUseApp() == 1 ? mWidgetProperties.getTaskListsIndividual() : null),
                (mWidgetProperties.getCalendarsUseApp() != 0), (mWidgetProperties.getTaskListsUseApp() != 0),
                mWidgetProperties.isShowSubTask(), mWidgetProperties.getBirthdaysUseApp() != 1,
                mWidgetProperties.getBirthdaysUseApp() == 2);
        if (loadResult != null && loadResult.length > 1) {
            if (loadResult[1] != null) {
                items.addAll(loadResult[1]);
            }
        }
    }
}
