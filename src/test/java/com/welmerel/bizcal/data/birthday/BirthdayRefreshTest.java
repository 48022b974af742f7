/*
 * Drives the birthday refresh end to end. Contacts are written to the contacts provider, and the
 * refresh service's onHandleWork runs on a separate thread, as the job scheduler would run it. The
 * test then polls the birthdays table of the app's tasks provider until rows appear or vanish. The
 * refresh's writes pass through the main looper, so every wait loop idles the main looper between
 * queries. setUp clears the static workers left by earlier tests before any service or query
 * handler is built.
 */
package com.welmerel.bizcal.data.birthday;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.JobIntentService;

import com.welmerel.bizcal.HostStandIns;
import com.welmerel.bizcal.ui.content.ContentViews;
import com.welmerel.bizcal.data.ops.AsyncQueryHandler;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.data.provider.TasksProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The daily birthday refresh reads the birthdays of the address book into the app's birthday
 * tables.
 */
@RunWith(RobolectricTestRunner.class)
public class BirthdayRefreshTest {

    private Application mContext;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        HostStandIns.register(mContext);
        // Must run before any service is built in this test, or it would reuse workers bound to an
        // earlier application.
        forgetStaticWorkers();
        Robolectric.setupContentProvider(TasksProvider.class, "com.welmerel.bizcal.huawei.provider");
        shadowOf(mContext).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    @Test
    public void dailyRefreshReadsTheContactsBirthdays() throws Exception {
        // One batch builds a raw contact with a name row and a birthday row. The back reference to
        // index 0 gives both data rows the id of the raw contact inserted by the first operation.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, "com.google")
                .withValue(RawContacts.ACCOUNT_NAME, "someone@gmail.com").build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.GIVEN_NAME, "Anna")
                .withValue(StructuredName.FAMILY_NAME, "Berg").build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE)
                .withValue(Event.TYPE, Event.TYPE_BIRTHDAY)
                .withValue(Event.START_DATE, "1980-05-17").build());
        mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

        // the alarm's broadcast queues the refresh, which the job scheduler then runs
        mContext.sendBroadcast(UpdateBirthdaysReceiver.getIntent(mContext, true));
        // Idling delivers the broadcast. The assertion only checks that a job with id 1000 is
        // pending; the scheduler never runs it here.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(mContext.getSystemService(JobScheduler.class).getPendingJob(1000));
        // Instead, the test builds the job's work intent itself and adds the last-sync-check
        // extra.
        final Intent work = UpdateBirthdaysJobService.getIntent(false);
        work.putExtra("key_birthday_service_check_timestamp_of_last_sync", true);
        final UpdateBirthdaysJobService service = Robolectric.buildService(UpdateBirthdaysJobService.class).create().get();
        // join waits until onHandleWork returns, but the writes it posted to the main thread are
        // still queued, hence the polling below.
        Thread job = new Thread(() -> service.onHandleWork(work));
        job.start();
        job.join();

        // the writes go through the main thread to the query handler's worker
        try (Cursor c = waitForBirthdays()) {
            c.moveToFirst();
            // The name is the given and family names joined by a space.
            assertEquals("Anna Berg", c.getString(c.getColumnIndex("birthday_name")));
            assertEquals(1980, c.getInt(c.getColumnIndex("birthday_year")));
            // Calendar months are zero-based, so May is stored as 4.
            assertEquals(Calendar.MAY, c.getInt(c.getColumnIndex("birthday_month")));
            assertEquals(17, c.getInt(c.getColumnIndex("birthday_day_of_month")));
        }
    }

    @Test
    public void aYearlessLeapDayBirthdayKeepsFebruary29() throws Exception {
        // The date has no year; the stored month and day must still be February 29, and the raw
        // date string must be kept as given.
        ContentViews.insertContact(mContext, "Carl Dahl", "--02-29");

        refresh();

        try (Cursor c = waitForBirthdays()) {
            c.moveToFirst();
            assertEquals(Calendar.FEBRUARY, c.getInt(c.getColumnIndex("birthday_month")));
            assertEquals(29, c.getInt(c.getColumnIndex("birthday_day_of_month")));
            assertEquals("--02-29", c.getString(c.getColumnIndex("birthday_date")));
        }
    }

    @Test
    public void aBirthdayRemovedFromTheLastContactIsRemovedOnTheNextRefresh() throws Exception {
        ContentViews.insertContact(mContext, "Anna Berg", "1980-05-17");
        refresh();
        // Waits for the first refresh to store the birthday and closes the returned cursor at
        // once.
        waitForBirthdays().close();

        // Removes every contact event row, so the next refresh finds no birthdays at all.
        mContext.getContentResolver().delete(Data.CONTENT_URI, Data.MIMETYPE + " = ?", new String[] {Event.CONTENT_ITEM_TYPE});
        refresh();

        // Up to 200 rounds of 10 ms, about two seconds, idling the main looper each round so that
        // queued removals can run.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try (Cursor c = mContext.getContentResolver().query(TasksContract.Birthdays.CONTENT_URI, null, null, null, null)) {
                if (c.getCount() == 0) {
                    return;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the removed birthday stays");
    }

    /**
     * Runs the refresh on a worker thread, as the job scheduler does; its writes go through the
     * main thread.
     */
    private void refresh() throws InterruptedException {
        final UpdateBirthdaysJobService service = Robolectric.buildService(UpdateBirthdaysJobService.class).create().get();
        // Unlike the first test, no last-sync-check extra is added.
        Thread job = new Thread(() -> service.onHandleWork(UpdateBirthdaysJobService.getIntent(false)));
        job.start();
        job.join();
        // the writes of the first run (types, account, birthdays) are done before a second run reads
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first non-empty cursor still open, and the caller must close it. After 200 empty
     * rounds it fails.
     */
    private Cursor waitForBirthdays() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Cursor c = mContext.getContentResolver().query(TasksContract.Birthdays.CONTENT_URI, null, null, null, null);
            if (c.getCount() > 0) {
                return c;
            }
            c.close();
            Thread.sleep(10);
        }
        throw new AssertionError("no birthdays");
    }

    /**
     * Each test starts with a new application, but JobIntentService keeps its enqueuer (with the
     * job scheduler of the first test's application) and AsyncQueryHandler its worker looper
     * (ended with the first test) in static fields.
     */
    static void forgetStaticWorkers() throws Exception {
        // The private field names must match the library and app classes. A renamed field throws
        // NoSuchFieldException here and fails setUp.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        Field looper = AsyncQueryHandler.class.getDeclaredField("sLooper");
        looper.setAccessible(true);
        looper.set(null, null);
    }
}
