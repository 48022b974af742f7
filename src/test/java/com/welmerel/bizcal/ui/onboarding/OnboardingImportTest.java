/*
 * Tests importing an earlier app's data during onboarding under Robolectric. The first test fills
 * the calendar provider with a read-only birthday calendar and three yearly events, runs the
 * birthday job by hand, pages onboarding forward and taps the import, then polls the app's
 * birthday table until all three arrive. The second makes the birthday job look as if it were
 * still running and checks that the import neither blocks the main looper nor starts its service
 * until the job is gone. The third drives OnboardingImportFragment through reflection after a
 * login and checks that the task update service starts once the synced list appears.
 */
package com.welmerel.bizcal.ui.onboarding;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v4.view.ViewPager;

import com.dftsoft.fopz.app.R;
import com.welmerel.bizcal.data.birthday.ImportBC1BirthdaysService;
import com.welmerel.bizcal.data.birthday.UpdateBirthdaysJobService;
import com.welmerel.bizcal.data.model.tasks.Account;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.data.tasks.BizTasksUpdateService;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.content.ContentViews;
import com.welmerel.bizcal.ui.onboarding.importbcone.OnboardingImportFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import static com.welmerel.bizcal.ui.onboarding.FirstStart.next;
import static com.welmerel.bizcal.ui.onboarding.FirstStart.tap;
import static com.welmerel.bizcal.ui.onboarding.FirstStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A user of the previous app: onboarding offers its birthdays, which it reads from the old app's
 * birthday calendar in the calendar storage and keeps as the app's own birthdays.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingImportTest {

    @Test
    public void birthdaysOfThePreviousAppAreImportedFromItsCalendar() throws Exception {
        // Each test builds its own phone state, and the calendar permissions are granted before
        // any activity starts so the import can read the calendar provider.
        final Context context = FirstStart.newPhone();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // Registers the earlier app's package, as a user of that app would have it installed.
        FirstStart.install(context, "netgenius.bizcal");
        // The returned row id ties the events inserted below to this calendar.
        long calendar = insertPreviousAppBirthdayCalendar(context);
        insertBirthday(context, calendar, "Ada Lovelace", 1985, Calendar.MARCH, 10);
        insertBirthday(context, calendar, "Grace Hopper", 1990, Calendar.DECEMBER, 9);
        // The previous app kept birthdays without a year in 1920.
        insertBirthday(context, calendar, "Alan Turing", 1920, Calendar.JUNE, 23);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        OnboardingSwipeActivity onboarding = next(main, OnboardingSwipeActivity.class);
        // Onboarding sets up the birthday types and the local birthday account through the job.
        runBirthdayJob();
        // Taps past the first page; the pager must then be on its second page, index one, before
        // the import button is tapped.
        tap(onboarding, context.getString(R.string.permission_next));
        ViewPager pager = (ViewPager) onboarding.findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());

        tap(onboarding, context.getString(R.string.onboarding_import_bc1_birthdays));
        // The birthdays are not all stored when the tap returns, so the test polls until all three
        // rows are present.
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return birthdays(context).size() == 3;
            }
        }));
        // Sorted by name, as birthdays returns them. Dates with a year come back in ISO form with
        // the zero-based month shifted, e.g. Calendar.MARCH (2) becomes 03 in 1985-03-10, while
        // the 1920 entry loses its year and reads --06-23.
        assertEquals(Arrays.asList("Ada Lovelace|1985-03-10", "Alan Turing|--06-23", "Grace Hopper|1990-12-09"), birthdays(context));

        tap(onboarding, context.getString(R.string.permission_goto_app));
        // Leaving onboarding finishes it, and MainActivity must be the next screen.
        assertTrue(onboarding.isFinishing());
        next(onboarding, MainActivity.class);
    }

    @Test
    public void birthdayImportWaitsForTheRunningBirthdayJobWithoutBlockingTheScreen() throws Exception {
        final Context context = FirstStart.newPhone();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        FirstStart.install(context, "netgenius.bizcal");
        // No birthdays are inserted here; only when the import service starts is checked, not what
        // it imports.
        insertPreviousAppBirthdayCalendar(context);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        OnboardingSwipeActivity onboarding = next(main, OnboardingSwipeActivity.class);
        runBirthdayJob();
        tap(onboarding, context.getString(R.string.permission_next));

        // The birthday job is running. Should the screen's thread wait for it, the job ends after
        // five seconds, so the test fails instead of hanging.
        ActivityManager.RunningServiceInfo job = new ActivityManager.RunningServiceInfo();
        // A running-service entry for the birthday job, which the import is expected to notice
        // before starting.
        job.service = new ComponentName(context, UpdateBirthdaysJobService.class);
        // The shadow ActivityManager reports whatever list setServices last set, so the test
        // decides whether the job appears to run.
        final ShadowActivityManager activityManager = shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        activityManager.setServices(Collections.singletonList(job));
        // A backstop on its own thread: if the screen's thread waited for the job, this thread
        // clears the list after five real seconds, so the wait ends and the timing check fails
        // instead of the test hanging.
        Thread jobEnds = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // Interrupted when the test clears the list itself, so no late clearing
                    // follows.
                    return;
                }
                activityManager.setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
            }
        });
        jobEnds.start();

        tap(onboarding, context.getString(R.string.onboarding_import_bc1_birthdays));
        // Measures wall-clock time around the looper run. idleFor advances the looper's clock
        // three seconds without real sleeping, so two real seconds or more means the main thread
        // blocked.
        long before = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(System.currentTimeMillis() - before < 2000);
        // While the job still appears to run, no service may have been started, so the import must
        // be deferred.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Once the job has ended, the next check starts the import.
        jobEnds.interrupt();
        activityManager.setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
        // Three more simulated seconds let the deferred check run again and start the import.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The first service started after the job ended must be the import service.
        assertEquals(ImportBC1BirthdaysService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void taskUpdateStartsOnceTheSyncBringsThePreviousAppsTaskList() throws Exception {
        final Context context = FirstStart.newPhone();
        // A login has just finished; the previous app's list "list-1" is not synced yet.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OnboardingImportFragment fragment = new OnboardingImportFragment();
        // The fragment is not attached to an activity; its fields are set by reflection so
        // finishLogin runs with an activity, a progress dialog and an account, as after a real
        // login.
        ReflectionHelpers.setField(fragment, "mActivity", activity);
        ReflectionHelpers.setField(fragment, "mProgressDialog", new ProgressDialog(activity));
        Account account = new Account();
        account.setName("ada@example.com");
        ReflectionHelpers.setField(fragment, "mAccount", account);
        // The fragment's own list of foreign list ids is fetched and filled in place, so the
        // fragment waits for list-1.
        ReflectionHelpers.<List<String>>getField(fragment, "mBizTaskForeignTaskListIds").add("list-1");
        // A null exception stands for a successful login; ClassParameter carries the Exception
        // type so the reflective lookup finds the method despite the null value.
        ReflectionHelpers.callInstanceMethod(fragment, "finishLogin", ClassParameter.from(Exception.class, null));

        // The sync brings the list shortly after; the update starts well before the 25 s timeout.
        ContentValues values = new ContentValues();
        values.put("sync_external_id", "list-1");
        // Creates a task list, then sets its sync_external_id to list-1 in a second write, as a
        // sync bringing the list would.
        Uri list = Uri.withAppendedPath(TasksContract.Tasklists.CONTENT_URI, ContentViews.insertTasklist(context, "Errands"));
        context.getContentResolver().update(list, values, null, null);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peekNextStartedService leaves the intent in place, so repeated polls keep seeing
                // the same start.
                Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
                return started != null && BizTasksUpdateService.class.getName().equals(started.getComponent().getClassName());
            }
        }));
    }

    /** The birthday job as the system runs it: its work on a fresh service, then the writes it posts. */
    private static void runBirthdayJob() throws Exception {
        UpdateBirthdaysJobService job = Robolectric.buildService(UpdateBirthdaysJobService.class).create().get();
        // getDeclaredMethod finds onHandleWork only if UpdateBirthdaysJobService declares it
        // itself; setAccessible lets the test call it whatever its access.
        Method work = UpdateBirthdaysJobService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(job, UpdateBirthdaysJobService.getIntent(false));
        FirstStart.idle();
    }

    /** The previous app's birthday calendar: read-only, marked by its sync id. */
    private static long insertPreviousAppBirthdayCalendar(Context context) {
        // Calendars can only be inserted by a sync adapter, which the provider recognises from
        // these query parameters: the adapter flag plus the account name and type.
        Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "Birthdays")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, "Birthdays");
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(CalendarContract.Calendars.NAME, "Birthdays");
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Birthdays");
        values.put(CalendarContract.Calendars._SYNC_ID, "987");
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_READ);
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xff8bc34a);
        values.put(CalendarContract.Calendars.VISIBLE, 1);
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        // The provider returns the new row's URI, whose last segment is the calendar id.
        return Long.parseLong(context.getContentResolver().insert(uri, values).getLastPathSegment());
    }

    /** A confirmed yearly all-day event on the day of birth. */
    private static void insertBirthday(Context context, long calendar, String name, int year, int month, int day) {
        // A UTC calendar with all fields cleared gives exactly midnight UTC of the date, with no
        // time of day or zone offset left over.
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        date.clear();
        date.set(year, month, day);
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendar);
        values.put(CalendarContract.Events.TITLE, name);
        values.put(CalendarContract.Events.DTSTART, date.getTimeInMillis());
        // A recurring event takes a DURATION instead of DTEND; P1D covers the whole day, and the
        // yearly rule repeats it on each birthday.
        values.put(CalendarContract.Events.DURATION, "P1D");
        values.put(CalendarContract.Events.ALL_DAY, 1);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        values.put(CalendarContract.Events.RRULE, "FREQ=YEARLY");
        values.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED);
        context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
    }

    /** The app's own birthdays as "name|date", sorted by name. */
    private static List<String> birthdays(Context context) {
        List<String> result = new ArrayList<>();
        // No sort order is passed, so the list is sorted after reading.
        Cursor cursor = context.getContentResolver().query(TasksContract.Birthdays.CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            // The provider hands out its cursors on the first row.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                result.add(cursor.getString(cursor.getColumnIndex("birthday_name")) + "|"
                        + cursor.getString(cursor.getColumnIndex("birthday_date")));
            }
            cursor.close();
        }
        Collections.sort(result);
        return result;
    }
}
