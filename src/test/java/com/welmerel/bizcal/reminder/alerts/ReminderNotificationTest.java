/*
 * Tests the reminder path end to end under Robolectric. Events and reminders go into the calendar
 * provider, remind sends the reminder broadcast to each receiver the manifest names, and the
 * waiting helpers idle the main looper and poll the shadow NotificationManager until the
 * notification appears. Notification actions run through AlertActionService with the pending
 * intent's saved intent. Snooze state is read back from scheduled CalendarAlerts rows and from the
 * shadow AlarmManager. Work that JobIntentService would run is called directly through runJob
 * after the test checks that the job was enqueued, and setUp resets static workers so each test
 * starts with a new application.
 */
package com.welmerel.bizcal.reminder.alerts;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.v4.app.JobIntentService;

import com.dftsoft.fopz.app.R;
import com.welmerel.bizcal.ui.content.ContentViews;
import com.welmerel.bizcal.HostStandIns;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.ops.AsyncQueryHandler;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.data.provider.TasksProvider;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.util.ItemGenerator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reminders reach the user as notifications: the calendar's reminder alarm for an event, the
 * app's own alarm for tasks and birthdays; the notification's actions snooze and dismiss them,
 * and snoozed event alerts survive a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderNotificationTest {

    /**
     * Set again in setUp for each test, since every test gets a new application.
     */
    private Application mContext;
    private NotificationManager mNotificationManager;
    private AlarmManager mAlarmManager;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        HostStandIns.register(mContext);
        // Cleared before any provider, receiver or query handler of this test runs, so none of
        // them picks up a worker left from an earlier test.
        forgetStaticWorkers();
        // Registered before any insert, so the task, task reminder and birthday rows below have a
        // provider to write to.
        Robolectric.setupContentProvider(TasksProvider.class, "com.welmerel.bizcal.huawei.provider");
        // Granted before any event is inserted or any reminder delivered, so the alert code can
        // read and write the calendar.
        shadowOf(mContext).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void eventReminderIsPostedAndItsActionsSnoozeAndDismissIt() throws Exception {
        // the reminder, 10 minutes before, is due and the calendar tells the app
        long minute = thisMinute();
        // The event starts ten minutes after the current whole minute and reminds ten minutes
        // before, so the alarm time is that minute: at 12:00:00 the event is at 12:10 and the
        // reminder at 12:00, which remind delivers.
        insertEvent("Dentist", minute + 10 * 60000L, 10);
        remind(minute);
        Notification notification = waitForNotification("Dentist");
        // The action order is fixed: index 0 snoozes and index 1 dismisses, and the steps below
        // use those indexes.
        assertEquals("Snooze", notification.actions[0].title.toString());
        assertEquals("Dismiss", notification.actions[1].title.toString());

        // snoozed for the default 5 minutes: the notification goes, the alert comes back then
        long snoozedAt = System.currentTimeMillis();
        runAction(notification.actions[0].actionIntent);
        assertNull(findNotification("Dentist"));
        long snoozeTime = scheduledAlertTime();
        // The snooze time must lie five minutes after some moment between the start of the snooze
        // action and now, which brackets when the action ran.
        assertTrue(snoozeTime >= snoozedAt + 5 * 60000L && snoozeTime <= System.currentTimeMillis() + 5 * 60000L);
        // The app's own alarm, whose intent action is "alarm", must fire at the same time the
        // scheduled alert row holds.
        ShadowAlarmManager.ScheduledAlarm appAlarm = nextAlarm("alarm");
        assertEquals(snoozeTime, appAlarm.triggerAtTime);

        // when it has come back, dismiss clears it for good
        moveScheduledAlertTo(System.currentTimeMillis());
        shadowOf(mAlarmManager).fireAlarm(appAlarm);
        notification = waitForNotification("Dentist");
        runAction(notification.actions[1].actionIntent);
        assertNull(findNotification("Dentist"));
        // Running the update again shows the dismissed alert is not posted back from the
        // provider's rows.
        AlertService.updateNotifications(mContext);
        assertNull(findNotification("Dentist"));
    }

    @Test
    public void popupSnoozesForTheTimePickedInTheSnoozeDialog() throws Exception {
        // the snooze time is asked for each time
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt("snooze_individual", 1).commit();
        long minute = thisMinute();
        insertEvent("Dentist", minute + 10 * 60000L, 10);
        remind(minute);
        waitForNotification("Dentist");

        // With the snooze time asked each time, the reminder also starts DialogActivity; the test
        // captures that intent and builds the activity itself.
        Intent popupIntent = waitForStartedActivity();
        assertEquals(DialogActivity.class.getName(), popupIntent.getComponent().getClassName());
        DialogActivity popup = Robolectric.buildActivity(DialogActivity.class, popupIntent).setup().get();
        // Runs the main-looper work the activity setup queued before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        StickyListHeadersListView list = (StickyListHeadersListView) popup.findViewById(R.id.dialog_notification_popup_list);
        assertEquals("Dentist", ((BaseItem) list.getItemAtPosition(0)).getTitle());

        // snooze opens the snooze dialog; its first entry, 5 minutes, is taken
        long snoozedAt = System.currentTimeMillis();
        // Both clicks go through the popup's view tree, and each is followed by an idle so its
        // posted work runs before the next step.
        popup.findViewById(R.id.dialog_negative_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        popup.findViewById(R.id.dialog_positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After the snooze is picked, the popup finishes and the notification is gone.
        assertTrue(popup.isFinishing());
        assertNull(findNotification("Dentist"));
        long snoozeTime = scheduledAlertTime();
        assertTrue(snoozeTime >= snoozedAt + 5 * 60000L && snoozeTime <= System.currentTimeMillis() + 5 * 60000L);
    }

    @Test
    public void taskAndBirthdayRemindersArePostedWhenTheirAlarmComes() throws Exception {
        // The task is due one minute from now and its reminder is one minute before, so the
        // reminder falls due about now.
        String tasklistId = ContentViews.insertTasklist(mContext, "Errands");
        ContentValues task = new ContentValues();
        task.put("tasklist_id", tasklistId);
        task.put("task_id", "task-1");
        task.put("task_title", "Buy stamps");
        task.put("task_duedate", System.currentTimeMillis() + 60000L);
        task.put("task_allday", 0);
        task.put("task_timezone", "UTC");
        mContext.getContentResolver().insert(TasksContract.Tasks.CONTENT_URI, task);
        ContentValues reminder = new ContentValues();
        reminder.put("task_id", "task-1");
        reminder.put("reminder_id", "reminder-1");
        reminder.put("reminder_minutes", 1);
        mContext.getContentResolver().insert(TasksContract.Reminders.CONTENT_URI, reminder);

        // a birthday today with its reminder at midnight
        ItemGenerator.generateBirthdays(mContext, 1);
        Calendar today = Calendar.getInstance();
        ContentValues day = new ContentValues();
        day.put("birthday_name", "Anna Berg");
        day.put("birthday_month", today.get(Calendar.MONTH));
        day.put("birthday_day_of_month", today.get(Calendar.DAY_OF_MONTH));
        mContext.getContentResolver().update(TasksContract.Birthdays.CONTENT_URI, day, null, null);
        String birthdayId;
        // The first row's id is taken; it is the only birthday, generated just above.
        try (Cursor c = mContext.getContentResolver().query(TasksContract.Birthdays.CONTENT_URI, null, null, null, null)) {
            c.moveToFirst();
            birthdayId = c.getString(c.getColumnIndex("birthday_id"));
        }
        ContentValues birthdayReminder = new ContentValues();
        birthdayReminder.put("birthday_id", birthdayId);
        birthdayReminder.put("reminder_id", "birthday-reminder-1");
        birthdayReminder.put("reminder_minutes", 0);
        mContext.getContentResolver().insert(TasksContract.BirthdayReminders.CONTENT_URI, birthdayReminder);

        // the provider's change reaches BizCalReceiver, which has the alerts scheduled and posted
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A pending job 1003 shows the receiver enqueued the alert work; the test then runs that
        // work itself through runJob.
        assertNotNull(shadowOf(mContext.getSystemService(JobScheduler.class)).getPendingJob(1003));
        final AlertService alertService = Robolectric.buildService(AlertService.class).create().get();
        runJob(() -> alertService.onHandleWork(new Intent("schedule_and_update")));

        Notification taskNotification = waitForNotification("Buy stamps");
        // For a task, the third action is "Done".
        assertEquals("Done", taskNotification.actions[2].title.toString());
        // the birthday's title carries the age
        assertNotNull(waitForNotification("Anna Berg ("));
    }

    @Test
    public void snoozedEventAlertIsAddedAgainAfterARestart() throws Exception {
        long minute = thisMinute();
        insertEvent("Team call", minute + 10 * 60000L, 10);
        remind(minute);
        runAction(waitForNotification("Team call").actions[0].actionIntent);
        long snoozeTime = scheduledAlertTime();

        // on restart the calendar provider drops the scheduled alerts it did not compute itself
        mContext.getContentResolver().delete(CalendarContract.CalendarAlerts.CONTENT_URI,
                CalendarContract.CalendarAlerts.STATE + " = ?", new String[]{Integer.toString(CalendarContract.CalendarAlerts.STATE_SCHEDULED)});
        // After the delete no scheduled alert row is left, so any row found later was written by
        // the restart path.
        assertEquals(-1, scheduledAlertTime());

        // The boot broadcast must enqueue job 1005; its work, run through runJob, has to write
        // back the same alert time and set the app alarm again.
        mContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(mContext.getSystemService(JobScheduler.class)).getPendingJob(1005));
        final InitSnoozedAlertsService service = Robolectric.buildService(InitSnoozedAlertsService.class).create().get();
        runJob(() -> service.onHandleWork(new Intent("reschedule")));

        assertEquals(snoozeTime, scheduledAlertTime());
        assertEquals(snoozeTime, nextAlarm("alarm").triggerAtTime);
    }

    /**
     * Each call adds a calendar through insertHomeCalendar and an hour-long event in it, with one
     * alert-method reminder the given minutes before the start.
     */
    private void insertEvent(String title, long begin, int reminderMinutes) {
        long calendarId = ContentViews.insertHomeCalendar(mContext);
        long eventId = ContentViews.insertEvent(mContext, calendarId, title, begin, begin + 3600000L);
        ContentValues reminder = new ContentValues();
        reminder.put(CalendarContract.Reminders.EVENT_ID, eventId);
        reminder.put(CalendarContract.Reminders.MINUTES, reminderMinutes);
        reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        mContext.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, reminder);
    }

    /**
     * The alarm time of the scheduled event alert, -1 if there is none.
     */
    private long scheduledAlertTime() {
        // Only rows in the scheduled state count, so fired or dismissed alerts are ignored; with
        // several rows, the provider's first row is returned.
        try (Cursor c = mContext.getContentResolver().query(CalendarContract.CalendarAlerts.CONTENT_URI,
                new String[]{CalendarContract.CalendarAlerts.ALARM_TIME}, CalendarContract.CalendarAlerts.STATE + " = ?",
                new String[]{Integer.toString(CalendarContract.CalendarAlerts.STATE_SCHEDULED)}, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /**
     * Stands for the snooze time passing: the scheduled alert falls due now.
     */
    private void moveScheduledAlertTo(long time) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.CalendarAlerts.ALARM_TIME, time);
        // Every scheduled row gets the new time; the tests only ever have one.
        mContext.getContentResolver().update(CalendarContract.CalendarAlerts.CONTENT_URI, values,
                CalendarContract.CalendarAlerts.STATE + " = ?", new String[]{Integer.toString(CalendarContract.CalendarAlerts.STATE_SCHEDULED)});
    }

    /**
     * Runs a notification action as the system does: its service gets the saved intent.
     */
    private void runAction(PendingIntent action) {
        // The action's saved intent must name AlertActionService; the intent service then handles
        // it at once on this thread, and the idle runs what it posted.
        Intent intent = shadowOf(action).getSavedIntent();
        assertEquals(AlertActionService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(AlertActionService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The earliest alarm whose intent has this action.
     */
    private ShadowAlarmManager.ScheduledAlarm nextAlarm(String action) {
        ShadowAlarmManager.ScheduledAlarm next = null;
        // Alarms without a pending intent are skipped, and among those whose saved intent has the
        // action, the smallest trigger time wins.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(mAlarmManager).getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())
                    && (next == null || alarm.triggerAtTime < next.triggerAtTime)) {
                next = alarm;
            }
        }
        assertNotNull("no alarm " + action, next);
        return next;
    }

    /**
     * Runs a job's work on a thread of its own, as JobIntentService does.
     */
    static void runJob(Runnable work) throws InterruptedException {
        // join waits until the work is finished, so the following idle runs everything it posted
        // to the main looper.
        Thread job = new Thread(work);
        job.start();
        job.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long thisMinute() {
        // Integer division drops the seconds: 125000 ms gives 120000.
        return System.currentTimeMillis() / 60000L * 60000L;
    }

    /**
     * The calendar's reminder broadcast for this alarm time, delivered to the receivers the
     * manifest names for it.
     */
    private void remind(long alarmTime) {
        // The data URI carries the alarm time as its last segment, in the calendar provider's
        // reminder broadcast form.
        Intent intent = new Intent(CalendarContract.ACTION_EVENT_REMINDER, Uri.parse("content://com.android.calendar/" + alarmTime));
        // Each copy names one matching receiver class, so every receiver the manifest declares for
        // the reminder action gets it.
        for (ResolveInfo receiver : mContext.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            mContext.sendBroadcast(new Intent(intent).setClassName(receiver.activityInfo.packageName, receiver.activityInfo.name));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification waitForNotification(String title) throws InterruptedException {
        // Up to 300 tries 10 ms apart, with the main looper idled each time, since the posting
        // work may run on other threads.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Notification notification = findNotification(title);
            if (notification != null) {
                return notification;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no notification for " + title);
    }

    private Intent waitForStartedActivity() throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(mContext).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no activity started");
    }

    /**
     * The notification whose title starts with this text.
     */
    private Notification findNotification(String title) {
        for (Notification notification : shadowOf(mNotificationManager).getAllNotifications()) {
            // String.valueOf turns a missing title into "null" instead of failing; the match is by
            // prefix, so a title with more after it still counts.
            if (String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).startsWith(title)) {
                return notification;
            }
        }
        return null;
    }

    /**
     * Each test starts with a new application, but JobIntentService keeps its enqueuer (with the
     * job scheduler of the first test's application) and AsyncQueryHandler its worker looper
     * (ended with the first test) in static fields.
     */
    static void forgetStaticWorkers() throws Exception {
        // The private static fields are reached by reflection; if the library renames them,
        // getDeclaredField throws and setUp fails.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        Field looper = AsyncQueryHandler.class.getDeclaredField("sLooper");
        looper.setAccessible(true);
        looper.set(null, null);
    }
}
