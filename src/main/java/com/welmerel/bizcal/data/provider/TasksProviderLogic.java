package com.welmerel.bizcal.data.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;

import com.android.calendarcommon2.EventRecurrence;

import com.welmerel.bizcal.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The table logic behind TasksProvider: sync flags, derived task columns (due day and minute,
 * reminder and subtask flags), reminder alarm times and the special task operations.
 * <p>
 * The query parameter "caller_is_sync_adapter" tells the caller: absent for the app, "google" for
 * the Google Tasks sync (writes keep the sync flags the caller gives, queries return the rows to
 * upload), "none" for the sync adapter's lookups (queries see every row).
 * <p>
 * The app's writes mark rows as changed (sync_changed_flag = 1). The app's deletes of rows that
 * are known to the Google service only mark them deleted, so the sync can remove them remotely;
 * every other delete removes the rows with the rows that depend on them.
 */
public abstract class TasksProviderLogic extends ContentProvider {

    private static final String CALLER_IS_SYNC_ADAPTER = "caller_is_sync_adapter";

    /**
     * Combines a selection with "column op value". The value is quoted as an SQL string literal.
     */
    protected String getSelectionString(String selection, String column, String op, String value) {
        String condition = column + " " + op + " " + DatabaseUtils.sqlEscapeString(value);
        if (TextUtils.isEmpty(selection)) {
            return condition;
        }
        return "(" + selection + ") AND " + condition;
    }

    /**
     * The app sees rows not marked deleted, the Google sync sees the rows it has to upload and the
     * "none" caller sees every row.
     */
    protected String addSyncSelection(Uri uri, String selection, TasksContract.Table table) {
        String caller = uri.getQueryParameter(CALLER_IS_SYNC_ADAPTER);
        String syncSelection;
        if (caller == null) {
            syncSelection = table.getSelection();
        } else if (caller.equals("none")) {
            return selection;
        } else {
            syncSelection = table.getSelectionSync();
        }
        if (TextUtils.isEmpty(selection)) {
            return "(" + syncSelection + ")";
        }
        return "(" + selection + ") AND (" + syncSelection + ")";
    }

    public static boolean isCallerSyncAdapter(Uri uri) {
        return uri != null && uri.getQueryParameter(CALLER_IS_SYNC_ADAPTER) != null;
    }

    /*
     * INSERT
     */

    protected long insert(SQLiteDatabase db, TasksContract.Table table, Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        putSyncFlags(v, isCallerSyncAdapter(uri), true);

        switch (table) {
            case TASKLISTS:
                putDefault(v, "tasklist_timezone", TimeZone.getDefault().getID());
                putDefault(v, "tasklist_custom_notification_channel_version", 0);
                putDefault(v, "tasklist_visibility", 1);
                putDefault(v, "tasklist_favorite", -1);
                putDefault(v, "tasklist_is_primary", 0);
                putDefault(v, "tasklist_access_level", 700);
                break;
            case TASKS:
                putTaskDefaults(v);
                putDueDayAndMinute(v);
                break;
            case REMINDERS:
            case BIRTHDAY_REMINDERS:
                putDefault(v, "reminder_method", 1);
                putDefault(v, "reminder_status", 0);
                putDefault(v, "reminder_snoozed_minutes", 0);
                putDefault(v, "reminder_alarm_time", 0L);
                break;
            case BIRTHDAYTYPES:
                putDefault(v, "birthdaytype_custom_notification_channel_version", 0);
                break;
            case BIRTHDAY:
                putDefault(v, "birthday_has_reminders", 0);
                break;
            default:
                break;
        }

        // A row whose key exists already is skipped (-1), as the callers re-save fixed rows.
        long rowId = db.insert(table.getTable(), null, v);
        if (rowId == -1) {
            return -1;
        }

        switch (table) {
            case TASKS:
                String parentId = v.getAsString("task_parent_id");
                if (!TextUtils.isEmpty(parentId)) {
                    refreshHasSubtasks(db, parentId);
                }
                break;
            case REMINDERS:
                String taskId = v.getAsString("task_id");
                refreshTaskReminderAlarms(db, taskId);
                refreshHasReminders(db, taskId);
                break;
            case BIRTHDAY_REMINDERS:
                String birthdayId = v.getAsString("birthday_id");
                refreshBirthdayReminderAlarms(db, birthdayId);
                refreshBirthdayHasReminders(db, birthdayId);
                break;
            default:
                break;
        }

        return rowId;
    }

    protected int bulkInsert(SQLiteDatabase db, TasksContract.Table table, Uri uri, ContentValues[] values) {
        int inserted = 0;
        for (ContentValues value : values) {
            if (insert(db, table, uri, value) != -1) {
                inserted++;
            }
        }
        return inserted;
    }

    /*
     * UPDATE
     */

    /**
     * Updates the row whose id is the second path segment.
     */
    protected int update(SQLiteDatabase db, TasksContract.Table table, Uri uri, ContentValues values) {
        String id = uri.getPathSegments().get(1);
        ContentValues v = values != null ? new ContentValues(values) : new ContentValues();
        putSyncFlags(v, isCallerSyncAdapter(uri), false);

        String oldParentId = null;
        if (table == TasksContract.Table.TASKS) {
            oldParentId = getString(db, "tasks", "task_parent_id", "task_id", id);
            if (v.containsKey("task_duedate") || v.containsKey("task_allday")) {
                completeTaskTimeValues(db, id, v);
                putDueDayAndMinute(v);
            }
        }

        int rows = db.update(table.getTable(), v, table.getPrimaryId() + " = ?", new String[]{id});

        switch (table) {
            case TASKS:
                String taskId = v.containsKey("task_id") ? v.getAsString("task_id") : id;
                String newParentId = getString(db, "tasks", "task_parent_id", "task_id", taskId);
                if (!TextUtils.equals(oldParentId, newParentId)) {
                    if (!TextUtils.isEmpty(oldParentId)) {
                        refreshHasSubtasks(db, oldParentId);
                    }
                    if (!TextUtils.isEmpty(newParentId)) {
                        refreshHasSubtasks(db, newParentId);
                    }
                }
                refreshTaskReminderAlarms(db, taskId);
                break;
            case REMINDERS:
                refreshTaskReminderAlarms(db, getString(db, "reminders", "task_id", "reminder_id", id));
                break;
            case BIRTHDAY_REMINDERS:
                refreshBirthdayReminderAlarms(db, getString(db, "birthday_reminders", "birthday_id", "reminder_id", id));
                break;
            default:
                break;
        }
        return rows;
    }

    /**
     * tasks-check/&lt;task id&gt;/&lt;parent task id or "null"&gt;/&lt;1|0&gt;: sets the status of
     * the task and of its subtasks. Reopening a subtask reopens its parent as well. A repeating
     * task that is checked moves on to its next due date instead and stays open with its subtasks.
     */
    protected int checkTask(SQLiteDatabase db, TasksContract.Table table, Uri uri) {
        List<String> segments = uri.getPathSegments();
        String taskId = segments.get(1);
        String parentId = segments.get(2);
        boolean checked = "1".equals(segments.get(3));
        boolean syncAdapter = isCallerSyncAdapter(uri);
        ContentValues next = checked ? getNextOccurrence(db, taskId) : null;

        ContentValues v = new ContentValues();
        v.put("task_status", checked && next == null ? 1 : 0);
        putSyncFlags(v, syncAdapter, false);
        if (next != null) {
            next.putAll(v);
        }

        int rows = db.update("tasks", next != null ? next : v, "task_id = ?", new String[]{taskId});
        rows += db.update("tasks", v, "task_parent_id = ?", new String[]{taskId});
        if (next != null) {
            refreshTaskReminderAlarms(db, taskId);
        }

        if (!checked && !TextUtils.isEmpty(parentId) && !"null".equals(parentId)) {
            rows += db.update("tasks", v, "task_id = ? AND task_status = 1", new String[]{parentId});
        }
        return rows;
    }

    /**
     * The due date values of a repeating task's next occurrence by its rule, counted from its due
     * date or, when it repeats from the completion time, from today at its due time. A COUNT is
     * lowered by one. Null when the task does not repeat, has no due date or its rule has ended
     * (the last of its COUNT, or the next date after UNTIL).
     */
    private static ContentValues getNextOccurrence(SQLiteDatabase db, String taskId) {
        Cursor c = db.query("tasks", new String[]{"task_rrule", "task_duedate", "task_allday", "task_repeat_use_completion_time"}, "task_id = ?", new String[]{taskId}, null, null, null);
        try {
            if (!c.moveToFirst() || TextUtils.isEmpty(c.getString(0)) || c.getLong(1) == Long.MAX_VALUE) {
                return null;
            }
            EventRecurrence recurrence = new EventRecurrence();
            recurrence.parse(c.getString(0));
            if (recurrence.freq < EventRecurrence.DAILY || recurrence.count == 1) {
                return null;
            }
            Calendar due = Calendar.getInstance(c.getInt(2) == 1 ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
            due.setTimeInMillis(c.getLong(1));
            if (c.getInt(3) == 1) {
                Calendar today = Calendar.getInstance();
                due.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
            }
            int interval = Math.max(1, recurrence.interval);
            if (recurrence.freq == EventRecurrence.WEEKLY && recurrence.bydayCount > 0) {
                int days = 0;
                for (int i = 0; i < recurrence.bydayCount; i++) {
                    days |= 1 << recurrence.byday[i];
                }
                int weekStart = recurrence.wkst != 0 ? recurrence.wkst : Calendar.MONDAY;
                do {
                    due.add(Calendar.DAY_OF_MONTH, 1);
                    if (due.get(Calendar.DAY_OF_WEEK) == weekStart) {
                        due.add(Calendar.DAY_OF_MONTH, 7 * (interval - 1));
                    }
                } while ((days & 1 << due.get(Calendar.DAY_OF_WEEK)) == 0);
            } else {
                int[] fields = {Calendar.DAY_OF_MONTH, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR};
                due.add(fields[recurrence.freq - EventRecurrence.DAILY], interval);
            }
            if (recurrence.until != null) {
                Time until = new Time(due.getTimeZone().getID());
                until.parse(recurrence.until);
                if (due.getTimeInMillis() > until.toMillis(false)) {
                    return null;
                }
            }

            ContentValues v = new ContentValues();
            v.put("task_duedate", due.getTimeInMillis());
            v.put("task_allday", c.getInt(2));
            putDueDayAndMinute(v);
            if (recurrence.count > 1) {
                recurrence.count--;
                v.put("task_rrule", recurrence.toString());
            }
            return v;
        } finally {
            c.close();
        }
    }

    /**
     * tasks-move/&lt;task id&gt;/&lt;target task list id&gt;/&lt;new parent task id or "null"&gt;:
     * moves the task and its subtasks into the task list and under the parent. A task that
     * changes its list is new to the service there, so its external id is dropped.
     */
    protected int moveTask(SQLiteDatabase db, TasksContract.Table table, Uri uri) {
        List<String> segments = uri.getPathSegments();
        String taskId = segments.get(1);
        String tasklistId = segments.get(2);
        String parentId = segments.get(3);
        if ("null".equals(parentId)) {
            parentId = "";
        }
        boolean syncAdapter = isCallerSyncAdapter(uri);

        String oldParentId = getString(db, "tasks", "task_parent_id", "task_id", taskId);
        String oldTasklistId = getString(db, "tasks", "tasklist_id", "task_id", taskId);

        ContentValues v = new ContentValues();
        v.put("tasklist_id", tasklistId);
        v.putNull("task_before_id");
        if (!TextUtils.equals(oldTasklistId, tasklistId)) {
            v.putNull("sync_external_id");
        }
        putSyncFlags(v, syncAdapter, false);
        int rows = db.update("tasks", v, "task_parent_id = ?", new String[]{taskId});

        v.put("task_parent_id", parentId);
        rows += db.update("tasks", v, "task_id = ?", new String[]{taskId});

        if (!TextUtils.isEmpty(oldParentId)) {
            refreshHasSubtasks(db, oldParentId);
        }
        if (!TextUtils.isEmpty(parentId)) {
            refreshHasSubtasks(db, parentId);
        }
        return rows;
    }

    /**
     * tasks-trash/&lt;task list id&gt;/&lt;task id&gt;/&lt;parent task id or "null"&gt;/&lt;1|0&gt;:
     * moves the task and its subtasks to the trash or back. Restoring a subtask restores its
     * parent as well.
     */
    protected int trashTask(SQLiteDatabase db, TasksContract.Table table, Uri uri) {
        List<String> segments = uri.getPathSegments();
        String taskId = segments.get(2);
        String parentId = segments.get(3);
        boolean trashed = "1".equals(segments.get(4));
        boolean syncAdapter = isCallerSyncAdapter(uri);

        ContentValues flags = new ContentValues();
        flags.put("task_trashed", trashed ? 1 : 0);
        putSyncFlags(flags, syncAdapter, false);

        int rows = db.update("tasks", flags, "task_id = ? OR task_parent_id = ?", new String[]{taskId, taskId});
        if (!trashed && !TextUtils.isEmpty(parentId) && !"null".equals(parentId)) {
            rows += db.update("tasks", flags, "task_id = ? AND task_trashed = 1", new String[]{parentId});
        }
        return rows;
    }

    /**
     * After a change of the device time zone: the due day and minute of timed tasks and the alarm
     * times of all task reminders follow the new zone.
     */
    protected int updateTimezone(SQLiteDatabase db) {
        int rows = 0;
        Cursor c = db.query("tasks", new String[]{"task_id", "task_duedate", "task_allday"}, null, null, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String taskId = c.getString(0);
                    if (c.getInt(2) == 0) {
                        ContentValues v = new ContentValues();
                        v.put("task_duedate", c.getLong(1));
                        v.put("task_allday", 0);
                        putDueDayAndMinute(v);
                        v.remove("task_duedate");
                        v.remove("task_allday");
                        rows += db.update("tasks", v, "task_id = ?", new String[]{taskId});
                    }
                    refreshTaskReminderAlarms(db, taskId);
                }
            } finally {
                c.close();
            }
        }
        return rows;
    }

    /**
     * Raises the version of every custom notification channel of the task lists (true) or of the
     * birthday types (false), after the channels were copied to the next version.
     */
    protected void incrementNotificationChannelVersions(SQLiteDatabase db, boolean tasklists) {
        if (tasklists) {
            db.execSQL("UPDATE tasklists SET tasklist_custom_notification_channel_version = tasklist_custom_notification_channel_version + 1 WHERE tasklist_custom_notification_channel_version > 0");
        } else {
            db.execSQL("UPDATE birthdaytypes SET birthdaytype_custom_notification_channel_version = birthdaytype_custom_notification_channel_version + 1 WHERE birthdaytype_custom_notification_channel_version > 0");
        }
    }

    /*
     * DELETE
     */

    /**
     * Deletes the row whose id is the second path segment.
     */
    protected int delete(SQLiteDatabase db, TasksContract.Table table, Uri uri) {
        String id = uri.getPathSegments().get(1);

        if (!isCallerSyncAdapter(uri) && isKnownToService(db, table, id)) {
            ContentValues v = new ContentValues();
            v.put("sync_deleted_flag", 1);
            v.put("sync_changed_flag", 1);
            int rows = db.update(table.getTable(), v, table.getPrimaryId() + " = ?", new String[]{id});
            if (table == TasksContract.Table.TASKS) {
                rows += db.update("tasks", v, "task_parent_id = ?", new String[]{id});
                String deletedParentId = getString(db, "tasks", "task_parent_id", "task_id", id);
                if (!TextUtils.isEmpty(deletedParentId)) {
                    refreshHasSubtasks(db, deletedParentId);
                }
            }
            return rows;
        }

        switch (table) {
            case ACCOUNTS:
                for (String tasklistId : getStrings(db, "tasklists", "tasklist_id", "account_id", id)) {
                    deleteTasklist(db, tasklistId);
                }
                return db.delete("accounts", "account_id = ?", new String[]{id});
            case TASKLISTS:
                return deleteTasklist(db, id);
            case TASKS:
                String parentId = getString(db, "tasks", "task_parent_id", "task_id", id);
                int rows = deleteTask(db, id);
                if (!TextUtils.isEmpty(parentId)) {
                    refreshHasSubtasks(db, parentId);
                }
                return rows;
            case REMINDERS:
                String taskId = getString(db, "reminders", "task_id", "reminder_id", id);
                int deleted = db.delete("reminders", "reminder_id = ?", new String[]{id});
                refreshHasReminders(db, taskId);
                return deleted;
            case BIRTHDAY_ACCOUNTS:
                for (String birthdayId : getStrings(db, "birthdays", "birthday_id", "birthday_account_id", id)) {
                    deleteBirthday(db, birthdayId);
                }
                return db.delete("birthday_accounts", "birthday_account_id = ?", new String[]{id});
            case BIRTHDAY:
                return deleteBirthday(db, id);
            case BIRTHDAY_REMINDERS:
                String birthdayId = getString(db, "birthday_reminders", "birthday_id", "reminder_id", id);
                int count = db.delete("birthday_reminders", "reminder_id = ?", new String[]{id});
                refreshBirthdayHasReminders(db, birthdayId);
                return count;
            default:
                return db.delete(table.getTable(), table.getPrimaryId() + " = ?", new String[]{id});
        }
    }

    /**
     * Deletes the tasks or birthdays the selection names, with their subtasks and reminders.
     */
    protected int bulkDelete(SQLiteDatabase db, TasksContract.Table table, String selection, String[] selectionArgs) {
        int rows = 0;
        if (table == TasksContract.Table.TASKS) {
            List<String> parents = new ArrayList<>();
            for (String[] row : getRows(db, "tasks", new String[]{"task_id", "task_parent_id"}, selection, selectionArgs)) {
                rows += deleteTask(db, row[0]);
                if (!TextUtils.isEmpty(row[1])) {
                    parents.add(row[1]);
                }
            }
            for (String parentId : parents) {
                refreshHasSubtasks(db, parentId);
            }
        } else if (table == TasksContract.Table.BIRTHDAY) {
            for (String[] row : getRows(db, "birthdays", new String[]{"birthday_id"}, selection, selectionArgs)) {
                rows += deleteBirthday(db, row[0]);
            }
        } else {
            rows = db.delete(table.getTable(), selection, selectionArgs);
        }
        return rows;
    }

    private int deleteTasklist(SQLiteDatabase db, String tasklistId) {
        for (String taskId : getStrings(db, "tasks", "task_id", "tasklist_id", tasklistId)) {
            db.delete("reminders", "task_id = ?", new String[]{taskId});
        }
        db.delete("tasks", "tasklist_id = ?", new String[]{tasklistId});
        return db.delete("tasklists", "tasklist_id = ?", new String[]{tasklistId});
    }

    private int deleteTask(SQLiteDatabase db, String taskId) {
        int rows = 0;
        for (String subtaskId : getStrings(db, "tasks", "task_id", "task_parent_id", taskId)) {
            db.delete("reminders", "task_id = ?", new String[]{subtaskId});
            rows += db.delete("tasks", "task_id = ?", new String[]{subtaskId});
        }
        db.delete("reminders", "task_id = ?", new String[]{taskId});
        return rows + db.delete("tasks", "task_id = ?", new String[]{taskId});
    }

    private int deleteBirthday(SQLiteDatabase db, String birthdayId) {
        db.delete("birthday_reminders", "birthday_id = ?", new String[]{birthdayId});
        return db.delete("birthdays", "birthday_id = ?", new String[]{birthdayId});
    }

    /**
     * Rows of a Google account (and lists and tasks that reached the service) have to stay until
     * the sync removed them remotely.
     */
    private boolean isKnownToService(SQLiteDatabase db, TasksContract.Table table, String id) {
        switch (table) {
            case ACCOUNTS:
                return "com.google".equals(getString(db, "accounts", "account_type", "account_id", id));
            case TASKLISTS:
                return getString(db, "tasklists", "sync_external_id", "tasklist_id", id) != null;
            case TASKS:
                return getString(db, "tasks", "sync_external_id", "task_id", id) != null;
            default:
                return false;
        }
    }

    /*
     * DERIVED VALUES
     */

    /**
     * The app's writes mark the row as changed. The sync adapter's keep the flags it sends, and its
     * inserts count as unchanged.
     */
    private static void putSyncFlags(ContentValues v, boolean syncAdapter, boolean insert) {
        if (!syncAdapter) {
            v.put("sync_changed_flag", 1);
            if (insert) {
                v.put("sync_deleted_flag", 0);
            }
        } else if (insert) {
            putDefault(v, "sync_changed_flag", 0);
            putDefault(v, "sync_deleted_flag", 0);
        }
    }

    private static void putDefault(ContentValues v, String key, Object value) {
        if (v.get(key) == null) {
            if (value instanceof Integer) {
                v.put(key, (Integer) value);
            } else if (value instanceof Long) {
                v.put(key, (Long) value);
            } else {
                v.put(key, (String) value);
            }
        }
    }

    private static void putTaskDefaults(ContentValues v) {
        putDefault(v, "task_parent_id", "");
        putDefault(v, "task_title", "");
        putDefault(v, "task_color", 0);
        putDefault(v, "task_duedate", Long.MAX_VALUE);
        putDefault(v, "task_allday", 1);
        putDefault(v, "task_timezone", v.getAsInteger("task_allday") == 1 ? "UTC" : TimeZone.getDefault().getID());
        putDefault(v, "task_location", "");
        putDefault(v, "task_description", "");
        putDefault(v, "task_linkedcontact", "");
        putDefault(v, "task_status", 0);
        putDefault(v, "task_priority", 0);
        putDefault(v, "task_repeat_use_completion_time", 0);
        putDefault(v, "task_trashed", 0);
        putDefault(v, "task_has_reminders", 0);
        putDefault(v, "task_has_subtasks", 0);
    }

    /**
     * Fills in the due date and all-day flag an update leaves out, from the stored row.
     */
    private static void completeTaskTimeValues(SQLiteDatabase db, String taskId, ContentValues v) {
        if (v.containsKey("task_duedate") && v.containsKey("task_allday")) {
            return;
        }
        Cursor c = db.query("tasks", new String[]{"task_duedate", "task_allday"}, "task_id = ?", new String[]{taskId}, null, null, null);
        try {
            if (c.moveToFirst()) {
                if (!v.containsKey("task_duedate")) {
                    v.put("task_duedate", c.getLong(0));
                }
                if (!v.containsKey("task_allday")) {
                    v.put("task_allday", c.getInt(1));
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * The due day (Julian day) and minute of day: in UTC for all-day tasks, in the device's zone
     * for timed ones. A task without due date (Long.MAX_VALUE) sorts after every day.
     */
    private static void putDueDayAndMinute(ContentValues v) {
        Long dueDate = v.getAsLong("task_duedate");
        Integer allDayValue = v.getAsInteger("task_allday");
        boolean allDay = allDayValue == null || allDayValue == 1;
        if (dueDate == null || dueDate == Long.MAX_VALUE) {
            v.put("task_dueday", Integer.MAX_VALUE);
            v.put("task_dueminute", 0);
            return;
        }
        Calendar calendar = Calendar.getInstance(allDay ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
        calendar.setTimeInMillis(dueDate);
        v.put("task_dueday", DateTimeUtil.getJulianDay(calendar));
        v.put("task_dueminute", allDay ? 0 : calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE));
    }

    /**
     * Alarm time of a task reminder: due time (local midnight of the due date for all-day tasks)
     * minus the reminder minutes plus the snoozed minutes. Tasks without due date never alarm.
     */
    private static void refreshTaskReminderAlarms(SQLiteDatabase db, String taskId) {
        if (taskId == null) {
            return;
        }
        Cursor task = db.query("tasks", new String[]{"task_duedate", "task_allday"}, "task_id = ?", new String[]{taskId}, null, null, null);
        long base;
        try {
            if (!task.moveToFirst()) {
                return;
            }
            long dueDate = task.getLong(0);
            if (dueDate == Long.MAX_VALUE) {
                base = Long.MAX_VALUE;
            } else if (task.getInt(1) == 1) {
                Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                utc.setTimeInMillis(dueDate);
                Calendar local = Calendar.getInstance();
                local.clear();
                local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
                base = local.getTimeInMillis();
            } else {
                base = dueDate;
            }
        } finally {
            task.close();
        }

        Cursor reminders = db.query("reminders", new String[]{"reminder_id", "reminder_minutes", "reminder_snoozed_minutes"}, "task_id = ?", new String[]{taskId}, null, null, null);
        try {
            while (reminders.moveToNext()) {
                ContentValues v = new ContentValues(1);
                v.put("reminder_alarm_time", base == Long.MAX_VALUE ? Long.MAX_VALUE
                        : base - reminders.getInt(1) * 60000L + reminders.getInt(2) * 60000L);
                db.update("reminders", v, "reminder_id = ?", new String[]{reminders.getString(0)});
            }
        } finally {
            reminders.close();
        }
    }

    /**
     * Alarm time of a birthday reminder: local midnight of the next birthday minus the reminder
     * minutes plus the snoozed minutes. Alarms up to three days back still count for this year,
     * so the yearly rollover in BirthdayAlert finds them first.
     */
    private static void refreshBirthdayReminderAlarms(SQLiteDatabase db, String birthdayId) {
        if (birthdayId == null) {
            return;
        }
        Cursor birthday = db.query("birthdays", new String[]{"birthday_month", "birthday_day_of_month"}, "birthday_id = ?", new String[]{birthdayId}, null, null, null);
        int month;
        int dayOfMonth;
        try {
            if (!birthday.moveToFirst()) {
                return;
            }
            month = birthday.getInt(0);
            dayOfMonth = birthday.getInt(1);
        } finally {
            birthday.close();
        }

        Calendar threeDaysBack = Calendar.getInstance();
        threeDaysBack.add(Calendar.DAY_OF_YEAR, -3);
        int year = Calendar.getInstance().get(Calendar.YEAR);

        Cursor reminders = db.query("birthday_reminders", new String[]{"reminder_id", "reminder_minutes", "reminder_snoozed_minutes"}, "birthday_id = ?", new String[]{birthdayId}, null, null, null);
        try {
            while (reminders.moveToNext()) {
                long offset = -reminders.getInt(1) * 60000L + reminders.getInt(2) * 60000L;
                Calendar day = Calendar.getInstance();
                day.clear();
                day.set(year, month, dayOfMonth);
                if (day.getTimeInMillis() + offset < threeDaysBack.getTimeInMillis()) {
                    day.add(Calendar.YEAR, 1);
                }
                ContentValues v = new ContentValues(1);
                v.put("reminder_alarm_time", day.getTimeInMillis() + offset);
                db.update("birthday_reminders", v, "reminder_id = ?", new String[]{reminders.getString(0)});
            }
        } finally {
            reminders.close();
        }
    }

    private static void refreshHasSubtasks(SQLiteDatabase db, String parentId) {
        long count = DatabaseUtils.queryNumEntries(db, "tasks", "task_parent_id = ? AND sync_deleted_flag = 0", new String[]{parentId});
        ContentValues v = new ContentValues(1);
        v.put("task_has_subtasks", count > 0 ? 1 : 0);
        db.update("tasks", v, "task_id = ?", new String[]{parentId});
    }

    private static void refreshHasReminders(SQLiteDatabase db, String taskId) {
        if (taskId == null) {
            return;
        }
        long count = DatabaseUtils.queryNumEntries(db, "reminders", "task_id = ? AND sync_deleted_flag = 0", new String[]{taskId});
        ContentValues v = new ContentValues(1);
        v.put("task_has_reminders", count > 0 ? 1 : 0);
        db.update("tasks", v, "task_id = ?", new String[]{taskId});
    }

    private static void refreshBirthdayHasReminders(SQLiteDatabase db, String birthdayId) {
        if (birthdayId == null) {
            return;
        }
        long count = DatabaseUtils.queryNumEntries(db, "birthday_reminders", "birthday_id = ? AND sync_deleted_flag = 0", new String[]{birthdayId});
        ContentValues v = new ContentValues(1);
        v.put("birthday_has_reminders", count > 0 ? 1 : 0);
        db.update("birthdays", v, "birthday_id = ?", new String[]{birthdayId});
    }

    private static String getString(SQLiteDatabase db, String table, String column, String keyColumn, String key) {
        if (key == null) {
            return null;
        }
        Cursor c = db.query(table, new String[]{column}, keyColumn + " = ?", new String[]{key}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private static List<String> getStrings(SQLiteDatabase db, String table, String column, String keyColumn, String key) {
        List<String> result = new ArrayList<>();
        for (String[] row : getRows(db, table, new String[]{column}, keyColumn + " = ?", new String[]{key})) {
            result.add(row[0]);
        }
        return result;
    }

    private static List<String[]> getRows(SQLiteDatabase db, String table, String[] columns, String selection, String[] selectionArgs) {
        List<String[]> rows = new ArrayList<>();
        Cursor c = db.query(table, columns, selection, selectionArgs, null, null, null);
        try {
            while (c.moveToNext()) {
                String[] row = new String[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    row[i] = c.getString(i);
                }
                rows.add(row);
            }
        } finally {
            c.close();
        }
        return rows;
    }
}
