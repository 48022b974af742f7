/*
 * Drives TasksProvider through the content resolver, covering tasks read back with their list name
 * and due day, status changes through Task.saveStatus that pass between parent and subtasks,
 * hidden deletion of synced rows, reminder alarm times, rescheduling of repeating tasks, and the
 * upgrade of an older database file. insertTask, setRepeat and the column readers reach one task
 * through the item URI CONTENT_URI/<task_id>. Each test first makes its own list with
 * ContentViews.insertTasklist, and its tasks refer to that list's id.
 */
package com.welmerel.bizcal.data.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.welmerel.bizcal.ui.content.ContentViews;
import com.welmerel.bizcal.data.model.tasks.Task;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Task lists, tasks and reminders written and read through the app's own provider
 * (content://com.welmerel.bizcal.huawei.provider).
 */
@RunWith(RobolectricTestRunner.class)
public class TasksProviderTest {

    private ContentResolver mResolver;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(TasksProvider.class, "com.welmerel.bizcal.huawei.provider");
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Builds an all-day task whose due date is a UTC instant; a null parentId makes it a top-level
     * task, and tests pass Long.MAX_VALUE where the due date plays no part.
     */
    private void insertTask(String tasklistId, String taskId, String title, long dueDate, String parentId) {
        ContentValues values = new ContentValues();
        values.put("tasklist_id", tasklistId);
        values.put("task_id", taskId);
        values.put("task_parent_id", parentId);
        values.put("task_title", title);
        values.put("task_duedate", dueDate);
        values.put("task_allday", 1);
        values.put("task_timezone", "UTC");
        mResolver.insert(TasksContract.Tasks.CONTENT_URI, values);
    }

    private static long utcDay(int year, int month, int day) {
        // clear() zeroes every field, so the result is exactly midnight UTC; the month is
        // zero-based, and a day past the month's end rolls into the next month because Calendar is
        // lenient.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTimeInMillis();
    }

    @Test
    public void tasksOfAListAreReadBackAndOneIsCompleted() {
        String listId = ContentViews.insertTasklist(RuntimeEnvironment.getApplication(), "Errands");
        long due = utcDay(2027, Calendar.MARCH, 4);
        insertTask(listId, "task-milk", "Buy milk", due, null);
        // Both tasks share one due date, so their order comes only from the title sort below.
        insertTask(listId, "task-post", "Post letter", due, null);

        // The third argument is the parent task id, null for a top-level task, and the last one is
        // the new checked state.
        Task.saveStatus(RuntimeEnvironment.getApplication(), "task-milk", null, true);

        Cursor c = mResolver.query(TasksContract.Tasks.CONTENT_URI, null, "tasklist_id = ?", new String[]{listId}, "task_title ASC");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Buy milk", c.getString(TasksContract.Tasks.Columns.TASK_TITLE.getIndex()));
        // The task row carries its list's name, so the tasks query joins in the list.
        assertEquals("Errands", c.getString(TasksContract.Tasks.Columns.TASKLIST_NAME.getIndex()));
        // Status 1 marks the checked task; the other one stays at 0 below.
        assertEquals(1, c.getInt(TasksContract.Tasks.Columns.TASK_STATUS.getIndex()));
        // all-day tasks count in UTC: 4 March 2027 is Julian day 2461469
        assertEquals(2461469, c.getInt(TasksContract.Tasks.Columns.TASK_DUEDAY.getIndex()));
        c.moveToNext();
        assertEquals("Post letter", c.getString(TasksContract.Tasks.Columns.TASK_TITLE.getIndex()));
        assertEquals(0, c.getInt(TasksContract.Tasks.Columns.TASK_STATUS.getIndex()));
        c.close();
    }

    @Test
    public void reopeningASubtaskReopensItsParent() {
        String listId = ContentViews.insertTasklist(RuntimeEnvironment.getApplication(), "Trip");
        insertTask(listId, "parent", "Pack", Long.MAX_VALUE, null);
        insertTask(listId, "child", "Passport", Long.MAX_VALUE, "parent");

        // Checking the parent also checks its child and marks the parent as having subtasks.
        Task.saveStatus(RuntimeEnvironment.getApplication(), "parent", null, true);
        assertEquals(1, status("child"));
        assertEquals(1, hasSubtasks("parent"));

        // Unchecking the child, passed with its parent id, reopens the parent as well.
        Task.saveStatus(RuntimeEnvironment.getApplication(), "child", "parent", false);
        assertEquals(0, status("child"));
        assertEquals(0, status("parent"));
    }

    @Test
    public void deletingASyncedTaskHidesItUntilTheSyncRemovesIt() {
        String listId = ContentViews.insertTasklist(RuntimeEnvironment.getApplication(), "Work");
        insertTask(listId, "synced", "Report", Long.MAX_VALUE, null);
        ContentValues external = new ContentValues();
        external.put("sync_external_id", "remote-1");
        Uri googleUri = TasksContract.Tasks.CONTENT_URI.buildUpon().appendPath("synced")
                .appendQueryParameter("caller_is_sync_adapter", "google").build();
        // Updating through the URI with caller_is_sync_adapter=google sets sync_external_id, which
        // ties the task to a remote copy.
        mResolver.update(googleUri, external, null, null);

        // A plain delete of such a task hides it instead of removing the row.
        mResolver.delete(TasksContract.Tasks.CONTENT_URI.buildUpon().appendPath("synced").build(), null, null);

        assertEquals(0, count(TasksContract.Tasks.CONTENT_URI));
        Uri syncView = TasksContract.Tasks.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_sync_adapter", "google").build();
        // The same table queried as the google sync adapter still returns the hidden row.
        assertEquals(1, count(syncView));

        // Deleting through the sync-adapter URI removes the row, so even a query with
        // caller_is_sync_adapter=none then finds nothing.
        mResolver.delete(googleUri, null, null);
        Uri allRows = TasksContract.Tasks.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_sync_adapter", "none").build();
        assertEquals(0, count(allRows));
    }

    @Test
    public void reminderOfAnAllDayTaskAlarmsBeforeLocalMidnight() {
        String listId = ContentViews.insertTasklist(RuntimeEnvironment.getApplication(), "Home");
        insertTask(listId, "bins", "Put out bins", utcDay(2027, Calendar.MAY, 10), null);
        ContentValues reminder = new ContentValues();
        reminder.put("reminder_id", "r1");
        reminder.put("task_id", "bins");
        // A reminder 60 minutes ahead on an all-day task due at UTC midnight.
        reminder.put("reminder_minutes", 60);
        reminder.put("reminder_method", 1);
        mResolver.insert(TasksContract.Reminders.CONTENT_URI, reminder);

        Cursor c = mResolver.query(TasksContract.Reminders.getTaskContentUri("bins"), null, null, null, null);
        assertTrue(c.moveToFirst());
        Calendar localMidnight = Calendar.getInstance();
        localMidnight.clear();
        localMidnight.set(2027, Calendar.MAY, 10);
        // The expected alarm is local midnight of the due date minus 60 * 60000 ms, one hour, so
        // the all-day date is read as a local day and not as the UTC instant.
        assertEquals(localMidnight.getTimeInMillis() - 60 * 60000L, c.getLong(TasksContract.Reminders.Columns.REMINDER_ALARM_TIME.getIndex()));
        // The reminder insert sets the task's has-reminders flag to 1, which comes back on the
        // joined reminder row.
        assertEquals(1, c.getInt(TasksContract.Reminders.Columns.TASK_HAS_REMINDERS.getIndex()));
        c.close();
    }

    @Test
    public void checkingAWeeklyTaskMovesItOneWeekOnAndReopensItsSubtasks() {
        String listId = ContentViews.insertTasklist(RuntimeEnvironment.getApplication(), "Garden");
        insertTask(listId, "plants", "Water plants", utcDay(2027, Calendar.MARCH, 4), null);
        insertTask(listId, "fern", "Fern", Long.MAX_VALUE, "plants");
        // Repeat mode 0 counts from the due date; the fern subtask is checked first so that its
        // reopening can be seen.
        setRepeat("plants", "FREQ=WEEKLY", 0);
        Task.saveStatus(RuntimeEnvironment.getApplication(), "fern", "plants", true);

        Task.saveStatus(RuntimeEnvironment.getApplication(), "plants", null, true);
        assertEquals(0, status("plants"));
        assertEquals(0, status("fern"));
        // Checking the weekly task moves its due date on by exactly seven UTC days and leaves both
        // it and the fern open.
        assertEquals(utcDay(2027, Calendar.MARCH, 11), dueDate("plants"));
    }

    @Test
    public void aTaskRepeatingFromCompletionMovesOnFromTodayUntilItsCountIsUsedUp() {
        String listId = ContentViews.insertTasklist(RuntimeEnvironment.getApplication(), "Health");
        insertTask(listId, "pills", "Take pills", utcDay(2027, Calendar.JANUARY, 1), null);
        // Repeat mode 1 counts the next due date from the day of completion, and COUNT=2 allows
        // two occurrences.
        setRepeat("pills", "FREQ=DAILY;COUNT=2", 1);

        Task.saveStatus(RuntimeEnvironment.getApplication(), "pills", null, true);
        Calendar today = Calendar.getInstance();
        assertEquals(0, status("pills"));
        // The new due date is UTC midnight of the day after today's local date; utcDay rolls a
        // day-of-month past the month's end into the next month.
        assertEquals(utcDay(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH) + 1), dueDate("pills"));

        // The second check uses up COUNT=2, so the task stays checked (status 1) instead of moving
        // on.
        Task.saveStatus(RuntimeEnvironment.getApplication(), "pills", null, true);
        assertEquals(1, status("pills"));
    }

    @Test
    public void aVersion200008DatabaseIsUpgradedWithItsTasksAndBirthdayAccounts() {
        Context context = RuntimeEnvironment.getApplication();
        // The file is deleted first so openOrCreateDatabase starts empty; only the tables and
        // columns written here exist, and version 200008 is what the helper upgrades from.
        context.deleteDatabase("tasks.db");
        SQLiteDatabase old = context.openOrCreateDatabase("tasks.db", 0, null);
        old.execSQL("create table tasklists (tasklist_id text not null)");
        old.execSQL("create table reminders (task_id text not null)");
        old.execSQL("create table templates (_id text not null)");
        // tasks as it was before task_has_subtasks and sync_external_id were added
        old.execSQL("create table tasks (task_id, tasklist_id, task_parent_id, task_before_id, task_title, task_color, task_duedate, task_dueday, task_dueminute, task_allday, task_timezone, task_location, task_description, task_rrule, task_linkedcontact, task_status, task_priority, task_repeat_use_completion_time, task_trashed, task_has_reminders, sync_changed_flag, sync_deleted_flag)");
        old.execSQL("insert into tasks values ('milk', 'list', '', '', 'Buy milk', 0, 0, 0, 0, 0, 'UTC', '', '', null, '', 0, 0, 0, 0, 0, 1, 0)");
        old.setVersion(200008);
        old.close();
        // Two accounts share a name and differ in type; commit() writes them before the helper
        // opens, and the upgrade turns them into two birthday_accounts rows.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("birthday_accounts",
                "[{name:'Anna',type:'com.google'},{name:'Anna',type:'com.exchange'}]").commit();

        SQLiteDatabase db = new TasksDatabaseHelper(context).getReadableDatabase();
        // The concatenated row reads title, task_has_subtasks 0, sync_changed_flag 1 kept from the
        // old row, and sync_deleted_flag 0.
        assertEquals("Buy milk 0 1 0", DatabaseUtils.stringForQuery(db, "select task_title || ' ' || task_has_subtasks || ' ' || sync_changed_flag || ' ' || sync_deleted_flag from tasks", null));
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "birthday_accounts"));
    }

    private void setRepeat(String taskId, String rrule, int useCompletionTime) {
        ContentValues values = new ContentValues();
        values.put("task_rrule", rrule);
        values.put("task_repeat_use_completion_time", useCompletionTime);
        // Writes the rule and the repeat mode through the task's item URI.
        mResolver.update(TasksContract.Tasks.CONTENT_URI.buildUpon().appendPath(taskId).build(), values, null, null);
    }

    private long dueDate(String taskId) {
        Cursor c = mResolver.query(TasksContract.Tasks.CONTENT_URI.buildUpon().appendPath(taskId).build(), null, null, null, null);
        c.moveToFirst();
        // Reads the due date by the column enum's index rather than by name.
        long value = c.getLong(TasksContract.Tasks.Columns.TASK_DUEDATE.getIndex());
        c.close();
        return value;
    }

    private int status(String taskId) {
        return column(taskId, "task_status");
    }

    private int hasSubtasks(String taskId) {
        return column(taskId, "task_has_subtasks");
    }

    private int column(String taskId, String column) {
        Cursor c = mResolver.query(TasksContract.Tasks.CONTENT_URI.buildUpon().appendPath(taskId).build(), null, null, null, null);
        c.moveToFirst();
        // The column is looked up by name, so any task column can be read; the task must exist,
        // since the row is read without checking moveToFirst.
        int value = c.getInt(c.getColumnIndex(column));
        c.close();
        return value;
    }

    private int count(Uri uri) {
        Cursor c = mResolver.query(uri, null, null, null, null);
        // Counts the rows a URI returns, so the same helper compares the normal and sync-adapter
        // views.
        int count = c.getCount();
        c.close();
        return count;
    }
}
