/*
 * Builds the agenda list for one widget. Tasks without a due date can go first, followed by dated
 * items loaded from today onward in widening windows until about 100 items are gathered. Optional
 * "no events" placeholders fill days that have nothing, and then the list is filtered, scanned for
 * phone numbers and email addresses, and given header rows. onDataSetChanged stores the result in
 * mItems unless the factory was built with items and told not to reload them.
 */
package com.welmerel.bizcal.appwidgets.factory;

import android.content.Context;
import android.os.Binder;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.ops.ItemLoaderHelper;
import com.welmerel.bizcal.data.ops.TaskLoaderHelper;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.content.AgendaAdapter;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;

public class WidgetFactoryAgenda extends WidgetFactory {

    WidgetFactoryAgenda(Context context, int appWidgetId, WidgetProperties widgetProperties,
                        boolean flagNoReloadItems) {
        super(context, appWidgetId, widgetProperties, flagNoReloadItems, null);
    }

    public WidgetFactoryAgenda(Context context, int appWidgetId, WidgetProperties widgetProperties, boolean flagNoReloadItems,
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
        // Reloading is skipped when items were supplied with the no-reload flag, when properties
        // are missing, when mFlagNotReloadItems is set or when calendar permission is absent. In
        // each of these cases the existing mItems is kept.
        if (!(mDoNotLoadItemsInDataChanged && mItems != null) && mWidgetProperties != null && !mFlagNotReloadItems
                && PermissionGroupHelper.hasCalendarPermission(mContext)) {
            mItems = loadItems(false);
        }
    }

    public List<BaseItem> loadItems(boolean forceRefresh) {
        if (forceRefresh) {
            // This calls the base refresh directly rather than this class's onDataSetChanged,
            // which would call loadItems again.
            super.onDataSetChanged();
        }

        ArrayList<BaseItem> items = new ArrayList<>();

        int startDay = DateTimeUtil.getJulianDay(mCalendarToday);
        // The first window covers seven days inclusive, from startDay through startDay + 6.
        int endDay = (startDay + 6);
        // Provider queries run under this app's identity instead of the binder caller's, and the
        // matching restore follows the loading loop.
        final long token = Binder.clearCallingIdentity();
        // Number of tasks without a due date placed at the start of the list
        int taskCount = 0;
        if (mWidgetProperties.isShowNodueTasks()) {
            // Load tasks without a due date
            ArrayList<BaseItem> taskList = TaskLoaderHelper.loadDateLessTasks(mContext, mWidgetProperties.isHideCompletedTasks(),
                    (mWidgetProperties.getTaskListsUseApp() == 1 ? mWidgetProperties.getTaskListsIndividual() : null),
                    (mWidgetProperties.getTaskListsUseApp() != 0));
            if (taskList != null && taskList.size() > 0) {
                // The task list itself becomes the result list, so dated items are appended after
                // it. taskCount marks the index where dated items begin.
                items = taskList;
                taskCount = taskList.size();
            }
        }
        int offsetTime = mWidgetProperties.getHideAllDay();

        // Check if all-day events should be hidden
        Calendar now = Calendar.getInstance();
        int todayJulianDay = DateTimeUtil.getJulianDay(now);
        long todayMillis = now.getTimeInMillis();
        // Values above 1 map to an hour of (offsetTime - 2) * 2 + 8, so 2 gives 8:00 and 3 gives
        // 10:00. If that hour has already passed today, offsetTime becomes 1, and filterItems
        // receives true. todayMillis was captured first because this step changes now.
        if (offsetTime > 1) {
            now.set(java.util.Calendar.MINUTE, 0);
            now.set(java.util.Calendar.SECOND, 0);
            now.set(java.util.Calendar.HOUR_OF_DAY, ((offsetTime - 2) * 2 + 8));
            if (now.getTimeInMillis() < todayMillis) {
                offsetTime = 1;
            }
        }

        boolean hideDeclinedEvents = Settings.Ui.getHideDeclinedEvents(mContext);

        // Load items in growing ranges until enough items are found
        int alloweddaysinfuture = 1;
        // Windows grow by 14, 28, 42 days and so on. The first three loads cover days 0–6, 7–20
        // and 21–48 from today, and the loop stops at 100 items or after nine loads. The count
        // includes undated tasks and placeholders.
        do {
            ArrayList<BaseItem>[] loadResult = ItemLoaderHelper.load(mContext, startDay, endDay, null,
                    hideDeclinedEvents, mWidgetProperties.isHideCompletedTasks(), mWidgetProperties.isShowOverdueTasks(),
                    (mWidgetProperties.getCalendarsUseApp() == 1 ? mWidgetProperties.getCalendarsIndividual() : null),
                    (mWidgetProperties.getTaskListsUseApp() == 1 ? mWidgetProperties.getTaskListsIndividual() : null),
                    (mWidgetProperties.getCalendarsUseApp() != 0), (mWidgetProperties.getTaskListsUseApp() != 0),
                    mWidgetProperties.isShowSubTask(), mWidgetProperties.getBirthdaysUseApp() != 1,
                    mWidgetProperties.getBirthdaysUseApp() == 2);
            // Only the second array of the load result is used; a null or short result adds
            // nothing for that window.
            if (loadResult != null && loadResult.length > 1) {
                if (loadResult[1] != null) {
                    if (mWidgetProperties.isShowEmptyDays()) {
                        // Placeholders are added per window, for startDay through endDay of the
                        // current load.
                        addEmptyDays(loadResult[1], startDay, endDay);
                    }
                    items.addAll(loadResult[1]);
                }
            }
            startDay = endDay + 1;
            endDay += ((alloweddaysinfuture++) * 14);
        } while (items.size() < 100 && alloweddaysinfuture < 10);
        Binder.restoreCallingIdentity(token);

        // Filter items
        items = filterItems(items, false, mWidgetProperties.isShowSubTask(), todayMillis,
                offsetTime == 1, todayJulianDay, Settings.Agenda.getAgendaEventsOverMidnight(mContext));

        // Get phone numbers
        parsePhoneNumbersAndEmailAddresses(items);

        BaseItem item;
        // If the first dated item starts after today, a "no more events" placeholder for today is
        // inserted right after the undated tasks.
        if (mWidgetProperties.isShowEmptyDays() && items != null
                && items.size() > 0 && items.get(taskCount).getStartDay() > mJulianToday) {
            item = AgendaAdapter.getEmptyDayDummyItem(mJulianToday);
            item.setTitle(mContext.getString(R.string.widget_no_more_events));
            items.add(taskCount, item);
        }

        // Add header items
        addListHeaders(items);

        return items;
    }

    /**
     * Assumes items are ordered by start day. A placeholder is inserted for each day between
     * julianFrom and an item's start day, and then for each day left through julianTo. For items
     * on days 10 and 12 with range 10–13, the result is 10, placeholder 11, 12, placeholder 13.
     */
    private void addEmptyDays(ArrayList<BaseItem> items, int julianFrom, final int julianTo) {
        if (items != null) {
            BaseItem item;
            int position = 0;
            if (items.size() > 0) {
                ListIterator<BaseItem> iterator = items.listIterator();
                while (iterator.hasNext()) {
                    // The list iterator only inserts and never returns elements, so position
                    // tracks the same index and is used to read the current item.
                    item = items.get(position);

                    while (julianFrom < item.getStartDay()) {
                        // ListIterator.add inserts before the element that next() would return,
                        // which puts each placeholder ahead of the current item.
                        iterator.add(getEmptyDayDummyItem(julianFrom));
                        position++;
                        julianFrom++;
                    }
                    // Several items on one day leave julianFrom at that day plus one, so no
                    // placeholder appears between them.
                    julianFrom = item.getStartDay() + 1;
                    iterator.next();
                    position++;
                }
                if (julianFrom <= julianTo) {
                    while (julianFrom <= julianTo) {
                        iterator.add(getEmptyDayDummyItem(julianFrom));
                        julianFrom++;
                    }
                }
            } else {
                // For an empty window, every day from julianFrom through julianTo gets one
                // placeholder, which is seven for the first agenda window.
                while (julianFrom <= julianTo) {
                    items.add(getEmptyDayDummyItem(julianFrom));
                    julianFrom++;
                }
            }
        }
    }

    private BaseItem getEmptyDayDummyItem(int julian) {
        BaseItem item = AgendaAdapter.getEmptyDayDummyItem(julian);
        item.setTitle(mContext.getString(R.string.widget_no_events));
        return item;
    }
}
