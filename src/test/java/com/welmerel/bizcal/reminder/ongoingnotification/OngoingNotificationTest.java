/*
 * Tests the ongoing notification. setUp prepares the task provider and calendar permissions,
 * resets static workers and sets "is_enabled". The test sends a broadcast to
 * OngoingNotificationReceiver. runUpdate checks that job 1006 was enqueued, cancels it, runs
 * OngoingNotificationService's work on its own thread and returns notification 0. A task inserted
 * afterwards goes through the same path, and the earlier task becomes the title with both items
 * listed as lines.
 */
package com.welmerel.bizcal.reminder.ongoingnotification;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;

import com.welmerel.bizcal.ui.content.ContentViews;
import com.welmerel.bizcal.HostStandIns;
import com.welmerel.bizcal.data.ops.AsyncQueryHandler;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.data.provider.TasksProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ongoing notification lists the next events and tasks, is built again when the task
 * provider changes and is refreshed when a listed item is over.
 */
@RunWith(RobolectricTestRunner.class)
public class OngoingNotificationTest {

    private Application mContext;
    private JobScheduler mJobScheduler;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        HostStandIns.register(mContext);
        forgetStaticWorkers();
        Robolectric.setupContentProvider(TasksProvider.class, "com.welmerel.bizcal.huawei.provider");
        shadowOf(mContext).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        mJobScheduler = mContext.getSystemService(JobScheduler.class);
        // The preference is written before the first broadcast, so the receiver sees it set.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("is_enabled", true).commit();
    }

    @Test
    public void listsTheNextEventsAndFollowsATaskChange() throws Exception {
        // Rounded down to the whole minute, so the event starts 30 minutes and ends 90 minutes
        // after it.
        long now = System.currentTimeMillis() / 60000L * 60000L;
        long end = insertEvent("Standup", now + 30 * 60000L);

        mContext.sendBroadcast(new Intent(mContext, OngoingNotificationReceiver.class));
        Notification notification = runUpdate();
        assertEquals("Standup", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("channel_ongoing_reminders", notification.getChannelId());
        assertEquals("Copy", notification.actions[0].title.toString());
        assertEquals("New event", notification.actions[notification.actions.length - 1].title.toString());
        // built again when the event is over, or at midnight when that comes first
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        ShadowAlarmManager.ScheduledAlarm refresh = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        // The refresh comes at whichever is earlier: at 23:00 the event ends at 00:30 and midnight
        // wins; at 10:00 the event's end at 11:30 wins.
        assertEquals(Math.min(end, midnight.getTimeInMillis()), refresh.triggerAtTime);
        assertEquals(OngoingNotificationReceiver.class.getName(), shadowOf(refresh.operation).getSavedIntent().getComponent().getClassName());

        // a task due before the event: the task provider's change reaches the receiver
        String tasklistId = ContentViews.insertTasklist(mContext, "Errands");
        ContentValues task = new ContentValues();
        task.put("tasklist_id", tasklistId);
        task.put("task_id", "task-1");
        task.put("task_title", "Buy stamps");
        // Due ten minutes ahead, before the event's start at thirty minutes, so the task is listed
        // first.
        task.put("task_duedate", now + 10 * 60000L);
        task.put("task_allday", 0);
        task.put("task_timezone", "UTC");
        mContext.getContentResolver().insert(TasksContract.Tasks.CONTENT_URI, task);
        notification = runUpdate();

        assertEquals("Buy stamps", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        // Two lines, the task and then the event.
        assertEquals(2, lines.length);
        assertTrue(lines[1].toString().endsWith("Standup"));
    }

    /**
     * Waits for the receiver's work and runs it as the job scheduler would.
     */
    private Notification runUpdate() throws InterruptedException {
        // Advances the main looper by a second so the work posted by the broadcast or the provider
        // change runs before the pending job is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(mJobScheduler.getPendingJob(1006));
        // Cancelled after the check, so the next runUpdate sees a newly enqueued job rather than
        // this one.
        mJobScheduler.cancel(1006);
        final OngoingNotificationService service = Robolectric.buildService(OngoingNotificationService.class).create().get();
        // run on a thread of its own, as JobIntentService does
        Thread job = new Thread(() -> service.onHandleWork(new Intent()));
        job.start();
        job.join();
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The ongoing notification is read under id 0.
        Notification notification = shadowOf(notificationManager).getNotification(0);
        assertNotNull(notification);
        return notification;
    }

    /**
     * An hour-long event; returns its end.
     */
    private long insertEvent(String title, long begin) {
        // Each call adds a calendar through insertHomeCalendar before the event is put in it.
        long calendarId = ContentViews.insertHomeCalendar(mContext);
        ContentViews.insertEvent(mContext, calendarId, title, begin, begin + 3600000L);
        return begin + 3600000L;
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
