/*
 * Loads everything shown for a range of Julian days: calendar event instances, tasks and
 * birthdays. It returns them as an array of three lists holding items before, inside and after the
 * range. The main load queries each source through loadEvents, loadTasks and loadBirthdays, merges
 * the in-range events with tasks and birthdays into the middle list, and sorts the lists with
 * EventUtil.sortEvents. A null from a loader means that source is excluded, unavailable or yields
 * nothing for an empty search. The event and task loaders build SQL selections with ? placeholders
 * whose argument array indices must line up. The shorter load overloads take their remaining flags
 * from Settings.
 */
package com.welmerel.bizcal.data.ops;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Instances;
import android.text.TextUtils;
import android.text.format.Time;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class ItemLoaderHelper {

    /**
     * Cursor columns follow this array's order, so the trailing comments give each column's index.
     * Inserting or reordering an entry shifts every later index.
     */
    public static final String[] INSTANCE_PROJECTION = new String[]{
            Instances.CALENDAR_ID,          //  0
            Instances.CALENDAR_DISPLAY_NAME,//  1
            Instances.CALENDAR_COLOR,       //  2
            Instances.CALENDAR_TIME_ZONE,   //  3
            Instances.CALENDAR_ACCESS_LEVEL,//  4
            Instances.VISIBLE,              //  5
            Instances._ID,                  //  6
            Instances.EVENT_ID,             //  7
            Instances.EVENT_COLOR,          //  8
            Instances.TITLE,                //  9
            Instances.EVENT_LOCATION,       // 10
            Instances.DESCRIPTION,          // 11
            Instances.DTSTART,              // 12
            Instances.DTEND,                // 13
            Instances.DURATION,             // 14
            Instances.EVENT_TIMEZONE,       // 15
            Instances.ALL_DAY,              // 16
            Instances.RRULE,                // 17
            Instances.SELF_ATTENDEE_STATUS, // 18
            Instances.ORGANIZER,            // 19
            Instances.OWNER_ACCOUNT,        // 20
            Instances.GUESTS_CAN_MODIFY,    // 21
            Instances.GUESTS_CAN_INVITE_OTHERS,// 22
            Instances.CAN_ORGANIZER_RESPOND,// 23
            Instances.BEGIN,                // 24
            Instances.END,                  // 25
            Instances.EVENT_COLOR_KEY,      // 26
            Instances.ORIGINAL_ID,          // 27
            Instances.ORIGINAL_SYNC_ID,     // 28
            Instances.ORIGINAL_INSTANCE_TIME,// 29
            Instances.AVAILABILITY,          // 30
            Instances.ACCESS_LEVEL,          // 31
            Instances.HAS_ALARM,             // 32
            Instances.HAS_ATTENDEE_DATA,     // 33
            CalendarContract.Events.ACCOUNT_NAME,        // 34
            CalendarContract.Events.ACCOUNT_TYPE,        // 35
            CalendarContract.Events._SYNC_ID,     // 36
            CalendarContract.Events.STATUS,       // 37
            Instances.CALENDAR_COLOR_KEY// 38
    };

    public static ArrayList<BaseItem>[] load(Context context, int startDay, int endDay, String searchText) {
        // Uses null calendar and task list ids, meaning all of them. Birthdays are included with
        // birthdayOption false, invisible calendars and task lists are excluded, and
        // completed-task hiding comes from settings.
        return load(context, startDay, endDay, searchText, Settings.Ui.getTasksHideCompleted(context), null, null, true, false, false, false);
    }

    public static ArrayList<BaseItem>[] load(Context context, int startDay, int endDay, String searchText, boolean hideCompletedTasks, String[] calendarIds, String[] taskListIds, boolean includeBirthdays, boolean birthdayOption, boolean includeInvisibleEvents, boolean includeInvisibleTaskLists) {
        // Hide-declined and overdue-today come from settings, and showOnlyTopLevelTasks is always
        // false here.
        return load(context, startDay, endDay, searchText, Settings.Ui.getHideDeclinedEvents(context), hideCompletedTasks
                , Settings.Ui.getTasksShowOverdueToday(context), calendarIds, taskListIds, includeInvisibleEvents, includeInvisibleTaskLists, false, includeBirthdays, birthdayOption);
    }

    public static ArrayList<BaseItem>[] load(Context context, int startDay, int endDay, String searchText, boolean hideDeclinedEvents, boolean hideCompletedTasks
            , boolean showOverdueToday, String[] calendarIds, String[] taskListIds, boolean includeInvisibleEvents, boolean includeInvisibleTaskLists
            , boolean showOnlyTopLevelTasks, boolean includeBirthdays, boolean birthdayOption) {
        ArrayList<BaseItem>[] result;
        ArrayList<BaseItem> tasks;

        // index 0: events before the range, 1: events in the range, 2: events after the range
        ArrayList<BaseItem>[] events = loadEvents(context, startDay, endDay, searchText,
                hideDeclinedEvents, calendarIds, includeInvisibleEvents);
        // Null taskListIds means every list, while an empty array means none, so tasks stays null
        // and loadTasks is not called.
        if (taskListIds == null || taskListIds.length > 0) {
            tasks = loadTasks(context, startDay, endDay, searchText,
                    hideCompletedTasks, showOverdueToday, taskListIds, includeInvisibleTaskLists, showOnlyTopLevelTasks);
        } else {
            tasks = null;
        }

        ArrayList<Birthday> birthdays = null;
        if (includeBirthdays) {
            birthdays = loadBirthdays(context, startDay, endDay, searchText, birthdayOption);
        }

        ArrayList<BaseItem> events_tasks_birthdays = null;
        // depending on parameters, do the following:
        if (events != null && tasks != null && birthdays != null) {
            // Every non-null source goes into one presized list. When only events exist, events[1]
            // itself is reused, and when only tasks exist, the tasks list is reused.
            events_tasks_birthdays = new ArrayList<>(events[1].size()
                    + tasks.size() + birthdays.size());
            events_tasks_birthdays.addAll(events[1]);
            events_tasks_birthdays.addAll(tasks);
            events_tasks_birthdays.addAll(birthdays);
        } else if (events != null && tasks != null) {
            events_tasks_birthdays = new ArrayList<>(events[1].size()
                    + tasks.size());
            events_tasks_birthdays.addAll(events[1]);
            events_tasks_birthdays.addAll(tasks);
        } else if (events != null && birthdays != null) {
            events_tasks_birthdays = new ArrayList<>(events[1].size()
                    + birthdays.size());
            events_tasks_birthdays.addAll(events[1]);
            events_tasks_birthdays.addAll(birthdays);
        } else if (tasks != null && birthdays != null) {
            events_tasks_birthdays = new ArrayList<>(birthdays.size()
                    + tasks.size());
            events_tasks_birthdays.addAll(birthdays);
            events_tasks_birthdays.addAll(tasks);
        } else if (events != null) {
            events_tasks_birthdays = events[1];
        } else if (tasks != null) {
            events_tasks_birthdays = tasks;
        } else if (birthdays != null) {
            // Birthdays are copied into a new list because an ArrayList<Birthday> cannot be
            // assigned to an ArrayList<BaseItem>.
            events_tasks_birthdays = new ArrayList<>(birthdays.size());
            events_tasks_birthdays.addAll(birthdays);
        }

        if (events != null) {
            // The events array is reused as the result: its before and after lists are sorted in
            // place, and its middle slot is replaced with the merged, sorted list.
            result = events;
            EventUtil.sortEvents(result[0]);
            EventUtil.sortEvents(result[2]);
            EventUtil.sortEvents(events_tasks_birthdays);
            result[1] = events_tasks_birthdays;
        } else {
            if (events_tasks_birthdays == null) {
                // Every source returned null, so the middle list is empty rather than null.
                events_tasks_birthdays = new ArrayList<>();
            }
            EventUtil.sortEvents(events_tasks_birthdays);
            // Java does not allow a generic array to be created, so a raw ArrayList[] is used.
            // Both outer lists are empty because without events nothing falls outside the range.
            result = new ArrayList[]{new ArrayList<BaseItem>(), events_tasks_birthdays, new ArrayList<BaseItem>()};
        }

        return result;
    }

    public static ArrayList<BaseItem>[] loadEvents(Context context, int startDay, int endDay, String searchText,
                                                   boolean hideDeclinedEvents, String[] calendarIds, boolean includeInvisibleEvents) {
        // Returns null when calendarIds is an empty array, when calendar permission is missing,
        // when searchText is empty but not null, or when the query throws or returns null. A null
        // calendarIds means all calendars.
        if (calendarIds != null && calendarIds.length == 0) {
            return null;
        }

        if (!PermissionGroupHelper.hasCalendarPermission(context)) {
            return null;
        }

        // Instances by day takes the start and end Julian days as two path segments.
        Uri.Builder builder = Instances.CONTENT_BY_DAY_URI.buildUpon();
        ContentUris.appendId(builder, startDay);
        ContentUris.appendId(builder, endDay);

        Cursor cursor;
        String selection = "";

        // Argument layout: slots 0-2 hold the search pattern when there is one, and calendar ids
        // follow. For search "abc" and ids "4", "7" the arguments are "%abc%" three times, then
        // "4", "7", with the selection ending in CALENDAR_ID IN (?,?).
        int selectionArgsSize = 0;
        if (searchText != null) {
            selectionArgsSize += 3;
        }
        if (calendarIds != null) {
            selectionArgsSize += calendarIds.length;
        }
        String[] selectionArgs = new String[selectionArgsSize];

        if (hideDeclinedEvents) {
            if (!selection.isEmpty()) {
                selection += " AND ";
            }
            // Constants go straight into the SQL with no placeholder, so argument indices are
            // unaffected.
            selection += Instances.SELF_ATTENDEE_STATUS + " != " + Attendees.ATTENDEE_STATUS_DECLINED;
        }

        if (searchText != null) {
            if (!selection.isEmpty()) {
                selection += " AND ";
            }

            // An empty search yields no events at all instead of matching everything.
            if (TextUtils.isEmpty(searchText)) {
                return null;
            }

            selection += "(" + Instances.TITLE + " LIKE ? OR " + Instances.DESCRIPTION
                    + " LIKE ? OR " + Instances.EVENT_LOCATION + " LIKE ?)";
            // Wraps the text for a substring match: "abc" becomes "%abc%". searchText stays
            // non-null, so the index checks below still see a search.
            searchText = "%" + searchText + "%";
            selectionArgs[0] = searchText;
            selectionArgs[1] = searchText;
            selectionArgs[2] = searchText;
        }

        if (calendarIds != null) {
            if (!selection.isEmpty()) {
                selection += " AND ";
            }

            selection += "(" + Instances.CALENDAR_ID + " IN (?";
            selectionArgs[searchText != null ? 3 : 0] = calendarIds[0];

            for (int i = 1; i < calendarIds.length; i++) {
                selection += ",?";
                selectionArgs[searchText != null ? (3 + i) : i] = calendarIds[i];
            }
            selection += "))";

        } else if (!includeInvisibleEvents) {
            if (!selection.isEmpty()) {
                selection += " AND ";
            }

            selection += Instances.VISIBLE + " = 1";
        }

        try {
            cursor = context.getContentResolver().query(builder.build(), INSTANCE_PROJECTION
                    , selection, selectionArgs, Instances.START_DAY + " ASC, " + Instances.ALL_DAY + " DESC, " + Instances.START_MINUTE
                            + " ASC, " + Instances.END_MINUTE + " ASC, " + Instances.TITLE + " ASC");

            if (cursor == null) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }

        // These values are computed once per load and passed to every Event.fromCursor call.
        boolean deviceHasEmuiRom = EventUtil.deviceHasEmuiRom();

        // One scratch Calendar is shared by all rows and moved around inside the multi-day loop.
        Calendar dayCalendar = Calendar.getInstance();
        boolean isLightTheme = !ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(context));
        Gson gson = Util.getSimpleGson();

        ArrayList<BaseItem> events = new ArrayList<>(cursor.getCount());
        ArrayList<BaseItem> eventsBefore = new ArrayList<>(cursor.getCount());
        ArrayList<BaseItem> eventsAfter = new ArrayList<>(cursor.getCount());
        cursor.moveToPosition(-1);
        Event event;
        while (cursor.moveToNext()) {
            event = new Event().fromCursor(cursor, context, dayCalendar, isLightTheme, gson, deviceHasEmuiRom);
            // A multi-day event becomes one Event per day from its start day to its end day
            // inclusive. For an event from day 100 at 10:00 to day 102 at 15:00, three copies are
            // made. The day-100 copy keeps the original begin. The day-101 and day-102 copies
            // begin at midnight of their day, with start minute 0 and the duplicate flag set.
            if (event.getStartDay() != event.getEndDay()) { // multi day
                for (int i = event.getStartDay(); i <= event.getEndDay(); i++) {
                    // Passes the collection values already resolved by the first parse of this
                    // row.
                    Event multiDayEvent = new Event().fromCursor(cursor, context, event.getCollectionName()
                            , event.getCollectionColor(), event.getCollectionFavorite(), event.getCollectionRingtoneUri()
                            , dayCalendar, isLightTheme, gson, deviceHasEmuiRom);

                    // Midnight of the original begin day, moved forward i - startDay days.
                    dayCalendar.setTimeInMillis(event.getBegin());
                    DateTimeUtil.setToMidnight(dayCalendar);
                    dayCalendar.add(Calendar.DAY_OF_YEAR, i - event.getStartDay());
                    boolean isMultiDayDuplicate = i != event.getStartDay();
                    multiDayEvent.setMultiDayDuplicate(isMultiDayDuplicate);
                    if (isMultiDayDuplicate) {
                        multiDayEvent.setBegin(dayCalendar.getTimeInMillis());
                        multiDayEvent.setStartDay(i);
                        multiDayEvent.setStartMinute(0);
                    }
                    // When the event ends exactly at midnight, the copy for its end day is
                    // dropped. An event from day 100 at 22:00 to day 101 at 00:00 keeps only its
                    // day-100 copy.
                    if (multiDayEvent.getEndMinute() != 0 || i != event.getEndDay()) {
                        // Each copy is sorted into a bucket by its own start day, so one event can
                        // land in all three lists.
                        if (multiDayEvent.getStartDay() < startDay) {
                            eventsBefore.add(multiDayEvent);
                        } else if (multiDayEvent.getStartDay() > endDay) {
                            eventsAfter.add(multiDayEvent);
                        } else {
                            events.add(multiDayEvent);
                        }
                    }
                }
            } else {
                // Single-day events are sorted into a bucket by their start day.
                if (event.getStartDay() < startDay) {
                    eventsBefore.add(event);
                } else if (event.getStartDay() > endDay) {
                    eventsAfter.add(event);
                } else {
                    events.add(event);
                }
            }

        }
        cursor.close();

        return new ArrayList[]{eventsBefore, events, eventsAfter};
    }

    /**
     * Returns null for an empty taskListIds array, an empty non-null search text or a null cursor.
     * Each clause is added with a leading AND onto the selection from
     * TaskLoaderHelper.getTaskSelectionOverdue.
     */
    private static ArrayList<BaseItem> loadTasks(Context context, int startDay, int endDay, String searchText
            , boolean hideCompletedTasks, boolean showOverdueToday, String[] taskListIds, boolean includeInvisibleTaskLists
            , boolean showOnlyTopLevelTasks) {

        if (taskListIds != null && taskListIds.length == 0) {
            return null;
        }

        Cursor cursor;

        Calendar dayCalendar = Calendar.getInstance();
        // Today's Julian day and the current time are taken before dayCalendar is moved to
        // midnight below.
        int todayIdentifier = DateTimeUtil.getJulianDay(dayCalendar);
        long todayDate = dayCalendar.getTimeInMillis();

        Uri tableUri = TasksContract.Tasks.CONTENT_URI;
        String taskSelection = TaskLoaderHelper.getTaskSelectionOverdue(showOverdueToday, startDay, endDay, todayIdentifier);

        // Keeps only tasks whose task_duedate is below Long.MAX_VALUE.
        taskSelection += " AND task_duedate < " + Long.MAX_VALUE;
        taskSelection += " AND task_trashed = 0";

        if (showOnlyTopLevelTasks) {
            // Top-level tasks are those with an empty parent id.
            taskSelection += " AND task_parent_id = ''";
        }

        // Uses the same argument layout as loadEvents: three search slots, then list ids.
        int selectionArgsSize = 0;
        if (searchText != null) {
            selectionArgsSize += 3;
        }
        if (taskListIds != null) {
            selectionArgsSize += taskListIds.length;
        }
        String[] taskSelectionArgs = new String[selectionArgsSize];

        if (hideCompletedTasks) {
            taskSelection += " AND task_status = 0";
        }

        if (searchText != null) {

            // An empty search yields no tasks rather than all of them.
            if (TextUtils.isEmpty(searchText)) {
                return null;
            }

            taskSelection += " AND (task_title LIKE ? OR task_description"
                    + " LIKE ? OR task_location LIKE ?)";
            searchText = "%" + searchText + "%";
            taskSelectionArgs[0] = searchText;
            taskSelectionArgs[1] = searchText;
            taskSelectionArgs[2] = searchText;
        }

        if (taskListIds != null) {

            taskSelection += " AND (tasklist_id IN (?";
            taskSelectionArgs[searchText != null ? 3 : 0] = taskListIds[0];

            for (int i = 1; i < taskListIds.length; i++) {
                taskSelection += ",?";
                taskSelectionArgs[searchText != null ? (3 + i) : i] = taskListIds[i];
            }

            taskSelection += "))";

        } else {
            // Visibility is checked only when no explicit list ids are given.
            if (!includeInvisibleTaskLists) {
                taskSelection += " AND tasklist_visibility = 1";
            }
        }

        long todayStartDate = 0;
        if (showOverdueToday) {
            // todayStartDate is local midnight plus the zone offset at that instant. In a UTC+2
            // zone, local midnight of a date is 22:00 UTC of the day before, and adding 7,200,000
            // ms gives 00:00 UTC of that same date.
            DateTimeUtil.setToMidnight(dayCalendar);
            TimeZone zone = dayCalendar.getTimeZone();
            int endOffset = zone.getOffset(dayCalendar.getTimeInMillis());
            todayStartDate = dayCalendar.getTimeInMillis() + endOffset;
        }

        cursor = context.getContentResolver().query(tableUri, null, taskSelection
                , taskSelectionArgs, "task_priority DESC, "
                        + "task_dueday ASC, "
                        + "task_allday DESC, "
                        + "task_dueminute ASC, "
                        + "task_title ASC");

        if (cursor == null) {
            return null;
        }

        ArrayList<BaseItem> tasks = new ArrayList<>(cursor.getCount());
        Task task;
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            task = new Task().fromCursor(cursor, context);
            if (showOverdueToday) {
                // Each task gets today's midnight value, Julian day and current time so
                // moveOverdueToToday can reposition it.
                task.moveOverdueToToday(todayStartDate, todayIdentifier, todayDate);
            }
            tasks.add(task);
        }
        cursor.close();

        return tasks;
    }

    private static ArrayList<Birthday> loadBirthdays(Context context, int startDay, int endDay, String searchText, boolean birthdayOption) {
        // Returns null when the birthday calendar has not been created.
        if (!SettingsHelper.Birthday.isBirthdayCalendarCreated(context)) {
            return null;
        }

        Time startTime = new Time();
        // Time turns each Julian day into day of month, a 0-based month and a year for the
        // per-year loader.
        startTime.setJulianDay(startDay);
        int startDayOfMonth = startTime.monthDay;
        int startMonth = startTime.month;
        int startYear = startTime.year;

        Time endTime = new Time();
        endTime.setJulianDay(endDay);
        int endDayOfMonth = endTime.monthDay;
        int endMonth = endTime.month;
        int endYear = endTime.year;

        // A range inside one year takes a single call.
        if (startYear == endYear) {
            return BirthdayLoaderHelper.loadBirthdaysInYear(context, true, birthdayOption, false,
                    Attendees.ATTENDEE_STATUS_ACCEPTED, searchText, startYear, startDayOfMonth, startMonth, endDayOfMonth, endMonth);
        } else {
            // A range spanning years is split into one call per year. With start year Y and end
            // year Y+2 the calls are: Y from the start day to day 31 of month 11, Y+1 from day 1
            // of month 0 to day 31 of month 11, and Y+2 from day 1 of month 0 to the end day.
            // Years that return null add nothing.
            ArrayList<Birthday> birthdays = new ArrayList<>();
            ArrayList<Birthday> birthdaysInSingleYear;

            birthdaysInSingleYear = BirthdayLoaderHelper.loadBirthdaysInYear(context, true, birthdayOption,
                    false, Attendees.ATTENDEE_STATUS_ACCEPTED, searchText, startYear, startDayOfMonth, startMonth, 31, 11);
            if (birthdaysInSingleYear != null) {
                birthdays.addAll(birthdaysInSingleYear);
            }
            startYear++;

            // iterate through the years in between start and end year
            while (startYear < endYear) {
                birthdaysInSingleYear = BirthdayLoaderHelper.loadBirthdaysInYear(context, true, birthdayOption,
                        false, Attendees.ATTENDEE_STATUS_ACCEPTED, searchText, startYear, 1, 0, 31, 11);
                if (birthdaysInSingleYear != null) {
                    birthdays.addAll(birthdaysInSingleYear);
                }
                startYear++;
            }

            birthdaysInSingleYear = BirthdayLoaderHelper.loadBirthdaysInYear(context, true, birthdayOption,
                    false, Attendees.ATTENDEE_STATUS_ACCEPTED, searchText, endYear, 1, 0, endDayOfMonth, endMonth);
            if (birthdaysInSingleYear != null) {
                birthdays.addAll(birthdaysInSingleYear);
            }

            return birthdays;
        }
    }


}
