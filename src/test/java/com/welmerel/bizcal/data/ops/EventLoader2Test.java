/*
 * Seeds one event, one all-day task and one birthday on three days in a row, then asks
 * EventLoader2 to load a seven-day range around the event's day and checks what its listener is
 * handed. The listener copies each delivery's items and start/end days into mResults and mRanges,
 * in arrival order. waitForResults sleeps and drains the main looper in turns until enough
 * deliveries arrive. Two deliveries are expected: the event's own day first, then the whole week
 * with its items ordered event, task, birthday.
 */
package com.welmerel.bizcal.data.ops;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.CalendarContract;

import com.welmerel.bizcal.ui.content.ContentViews;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.data.provider.TasksProvider;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.ItemGenerator;
import com.welmerel.hoststandins.CalendarProviderStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The loader behind MainActivity.loadEvents delivers the events (calendar provider stand-in),
 * tasks and birthdays (the app's provider) of a range of days to its listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class EventLoader2Test {

    private Application mContext;
    /**
     * One list of items per listener call, in arrival order; mRanges holds that call's start and
     * end day at the same index, so the two lists are read in step.
     */
    private final List<List<BaseItem>> mResults = new ArrayList<>();
    private final List<int[]> mRanges = new ArrayList<>();

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // Both providers are registered before any insert, so the writes below reach a provider
        // under each authority.
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        Robolectric.setupContentProvider(TasksProvider.class, "com.welmerel.bizcal.huawei.provider");
        // Calendar read and write permissions are granted so the calendar inserts and queries of
        // the test are permitted.
        shadowOf(mContext).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    @Test
    public void deliversEventsTasksAndBirthdaysOfTheRange() throws Exception {
        Calendar day = Calendar.getInstance();
        day.set(2027, Calendar.JUNE, 15, 10, 0, 0);
        // Milliseconds are cleared so the event starts on the exact hour, and julianDay is the day
        // every range below is measured from.
        day.set(Calendar.MILLISECOND, 0);
        int julianDay = DateTimeUtil.getJulianDay(day);

        long calendarId = ContentViews.insertHomeCalendar(mContext);
        // A one-hour event: the end is the start plus 3600000 ms.
        ContentViews.insertEvent(mContext, calendarId, "Dentist", day.getTimeInMillis(), day.getTimeInMillis() + 3600000L);

        String tasklistId = ContentViews.insertTasklist(mContext, "Errands");
        // The task is due at UTC midnight of the day after the event and is all-day in UTC, so its
        // due day is julianDay + 1, inside the week.
        Calendar due = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        due.clear();
        due.set(2027, Calendar.JUNE, 16);
        ContentValues task = new ContentValues();
        task.put("tasklist_id", tasklistId);
        task.put("task_id", "task-1");
        task.put("task_title", "Buy stamps");
        task.put("task_duedate", due.getTimeInMillis());
        task.put("task_allday", 1);
        task.put("task_timezone", "UTC");
        mContext.getContentResolver().insert(TasksContract.Tasks.CONTENT_URI, task);

        // birthday account, birthday type and one birthday on a random day of the year
        ItemGenerator.generateBirthdays(mContext, 1);
        // generateBirthdays picks a random day, so this update with no selection moves every
        // birthday row to two days after the event, keeping it in range and after the task.
        ContentValues birthdayDay = new ContentValues();
        birthdayDay.put("birthday_month", Calendar.JUNE);
        birthdayDay.put("birthday_day_of_month", 17);
        mContext.getContentResolver().update(TasksContract.Birthdays.CONTENT_URI, birthdayDay, null, null);

        EventLoader2 loader = EventLoader2.getInstance(mContext);
        loader.addLoadCompleteListener(new EventLoader2.LoadCompleteListener() {
            @Override
            public void onLoadComplete(List<BaseItem> items, boolean flag, String query, int startDay, int endDay) {
                mResults.add(items);
                mRanges.add(new int[]{startDay, endDay});
            }
        });
        // the whole week, the day of the event first
        loader.loadEvents(julianDay - 3, julianDay + 3, julianDay, julianDay, null, true);
        waitForResults(2);

        // The first delivery starts at the event's day and holds only the event, since the task
        // and birthday fall on later days.
        assertEquals(julianDay, mRanges.get(0)[0]);
        assertEquals(1, mResults.get(0).size());
        assertTrue(mResults.get(0).get(0) instanceof Event);

        // The week runs from julianDay - 3 to julianDay + 3, seven days, and its items come in day
        // order: event on day 0, task on day +1, birthday on day +2.
        List<BaseItem> week = mResults.get(1);
        assertEquals(julianDay - 3, mRanges.get(1)[0]);
        assertEquals(julianDay + 3, mRanges.get(1)[1]);
        assertEquals(3, week.size());
        BaseItem first = week.get(0);
        assertTrue(first instanceof Event);
        assertEquals("Dentist", first.getTitle());
        assertTrue(week.get(1) instanceof Task);
        assertEquals("Buy stamps", week.get(1).getTitle());
        assertTrue(week.get(2) instanceof Birthday);
    }

    private void waitForResults(int count) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, idling the main looper each round so
        // deliveries posted there run; it stops once count results exist.
        for (int i = 0; i < 500 && mResults.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // An exact match is required, so a missing delivery and an extra one both fail the test.
        assertEquals(count, mResults.size());
    }
}
