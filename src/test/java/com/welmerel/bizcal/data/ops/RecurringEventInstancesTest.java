/*
 * Creates a visible local calendar, saves a weekly one-hour event through CalendarQueryHandler,
 * waits until the provider holds the event row, then loads two weeks through
 * ItemLoaderHelper.loadEvents and checks that there is one item per repetition. The save runs
 * asynchronously, so the load has to wait for waitForEvents. The rule allows three repetitions on
 * Mondays and Wednesdays, so a range starting on the first Monday yields items on days 0, 2 and 7.
 */
package com.welmerel.bizcal.data.ops;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.hoststandins.CalendarProviderStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A repeating event saved through the app's CalendarQueryHandler shows up once per repetition when
 * the app loads a range of days (the instances the calendar provider expands from its rule).
 */
@RunWith(RobolectricTestRunner.class)
public class RecurringEventInstancesTest {

    private Application mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        shadowOf(mContext).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    @Test
    public void weeklyEventOnMondayAndWednesdayGivesOneItemPerDay() throws Exception {
        CalendarModel calendar = new CalendarModel();
        calendar.setAccountName("local");
        calendar.setAccountType(CalendarContract.ACCOUNT_TYPE_LOCAL);
        calendar.setName("Home");
        calendar.setVisible(true);
        // The calendar has to be inserted before the event, whose collection id is taken from
        // calendar.getId().
        calendar.insertBlocking(mContext);

        // Monday, 18:00 local time
        Calendar monday = Calendar.getInstance();
        monday.set(2027, Calendar.MARCH, 1, 18, 0, 0);
        monday.set(Calendar.MILLISECOND, 0);

        Event event = new Event();
        event.setCollectionId(calendar.getId());
        event.setAccountName("local");
        event.setAccountType(CalendarContract.ACCOUNT_TYPE_LOCAL);
        event.setTitle("Yoga");
        event.setDtstart(monday.getTimeInMillis());
        // The repeating event gets a duration instead of an end time; COUNT=3 stops after Monday,
        // Wednesday and the following Monday.
        event.setDuration("PT1H");
        event.setTimeZone(TimeZone.getDefault().getID());
        event.setRrule("FREQ=WEEKLY;BYDAY=MO,WE;COUNT=3");
        new CalendarQueryHandler(mContext).startOperation(event.getSaveContentProviderOperations(0, mContext, null));
        waitForEvents(1);

        // The range firstDay to firstDay + 13 spans fourteen days, which takes in the second
        // Wednesday at firstDay + 9, so only COUNT=3 keeps the list at three items.
        int firstDay = DateTimeUtil.getJulianDay(monday);
        ArrayList<BaseItem>[] items = ItemLoaderHelper.loadEvents(mContext, firstDay, firstDay + 13, null, false, null, true);

        // The result is an array of lists; this test reads the one at index 1.
        ArrayList<BaseItem> inRange = items[1];
        assertEquals(3, inRange.size());
        assertEquals("Yoga", inRange.get(0).getTitle());
        assertEquals(firstDay, inRange.get(0).getStartDay());
        assertEquals(firstDay + 2, inRange.get(1).getStartDay());
        assertEquals(firstDay + 7, inRange.get(2).getStartDay());
    }

    /** The save runs on the handler's worker thread; its reply comes back on the main looper. */
    private void waitForEvents(int count) throws InterruptedException {
        // Up to 250 polls of 20 ms, about five seconds, each counting all event rows; the loop
        // stops once count rows exist and does not fail on timeout, so a lost save shows up as a
        // wrong item count.
        for (int i = 0; i < 250; i++) {
            try (Cursor cursor = mContext.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                    null, null, null, null)) {
                if (cursor.getCount() >= count) {
                    break;
                }
            }
            Thread.sleep(20);
        }
        // Idling runs the handler's reply on the main looper before the test goes on to load.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
