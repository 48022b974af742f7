/*
 * Builds SQL selection and sort strings for the tasks content provider and turns the resulting
 * rows into Task items. The public loaders each return early on an empty list-id array, compose a
 * WHERE clause with getTaskSelection, pick an ORDER BY with getTaskSortOrder, query
 * TasksContract.Tasks, and pass the cursor to getTasksFromCursor, closing it afterwards. Tasks
 * without a due date are stored with task_duedate equal to Long.MAX_VALUE, so the dated selection
 * excludes that value and loadDateLessTasks selects only it. Selections are built by string
 * concatenation, with list ids and search text quote-doubled before they are inserted.
 */
package com.welmerel.bizcal.data.ops;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.provider.TasksContract;

import java.util.ArrayList;

public class TaskLoaderHelper {

    /**
     *
     * @param context - if context is null or the query returns null, it returns -1
     *
     * @return number of tasks by query (adapt the change also to the query function!!)
     */
    public static int getNumberOfTasks(Context context, String[] listIds, boolean onlyOpenTasks, boolean listVisibleFallback, boolean includeTrashed, boolean topLevelOnly) {
        // A null context skips straight to the -1 result, and so does a null cursor from the
        // query.
        if (context != null) {
            // An empty array means no list is selected and yields 0 without a query, while a null
            // array means no list filter at all; the check also keeps getTaskSelection from
            // reading listIds[0] of an empty array.
            if (listIds != null && listIds.length == 0) {
                return 0; // nothing selected
            }
            String selection = getTaskSelection(listIds, onlyOpenTasks, listVisibleFallback, includeTrashed, null, topLevelOnly);

            // Only the row count is needed, so the cursor is closed right after getCount.
            Cursor cursor = context.getContentResolver().query(TasksContract.Tasks.CONTENT_URI, null, selection, null, null);
            if (cursor != null) {
                int count = cursor.getCount();
                cursor.close();
                return count;
            }
        }
        return -1;
    }

    public static ArrayList<BaseItem> loadTasks(Context context, int physicalDayToday, int physicalDayStart, int physicalDayToShow,
                                                String[] listIds, boolean onlyOpenTasks, boolean accountVisibilityFallback, boolean showOverdue, int sortOrder) {
        if (listIds != null && listIds.length == 0) {
            return new ArrayList<>(); // nothing selected, return early
        }

        // The ten-argument selection adds the day-window and overdue clause and drops date-less
        // tasks; includeTrashed is false, so trashed tasks never appear.
        String selection = getTaskSelection(listIds, accountVisibilityFallback, true, false, null, physicalDayToday, physicalDayStart, physicalDayToShow, showOverdue, false);
        String sortKey = TaskLoaderHelper.getTaskSortOrder(sortOrder);
        Cursor cursor = context.getContentResolver().query(TasksContract.Tasks.CONTENT_URI, null, selection, null, sortKey);

        if (cursor != null) {
            ArrayList<BaseItem> tasks = getTasksFromCursor(context, cursor, true, accountVisibilityFallback, onlyOpenTasks);
            cursor.close();
            return tasks;
        } else {
            return new ArrayList<>();
        }
    }

    public static ArrayList<BaseItem> loadTasks(Context context, String[] listIds, boolean accountVisibilityFallback,
                                                boolean onlyOpenTasks, int sortOrder, boolean topLevelOnly) {
        if (listIds != null && listIds.length == 0) {
            return new ArrayList<>(); // nothing selected, return early
        }

        String selection = getTaskSelection(listIds, onlyOpenTasks, true, false, null, topLevelOnly);
        String sortKey = TaskLoaderHelper.getTaskSortOrder(sortOrder);
        Cursor cursor = context.getContentResolver().query(TasksContract.Tasks.CONTENT_URI, null, selection, null, sortKey);

        if (cursor != null) {
            ArrayList<BaseItem> tasks = getTasksFromCursor(context, cursor, true, onlyOpenTasks, accountVisibilityFallback);
            cursor.close();
            return tasks;
        } else {
            return new ArrayList<>();
        }
    }

    public static ArrayList<BaseItem> loadDateLessTasks(Context context, boolean onlyOpenTasks,
                                                        String[] listIds, boolean accountVisibilityFallback) {
        if (listIds != null && listIds.length == 0) {
            return new ArrayList<>(); // nothing selected, return early
        }

        // topLevelOnly is true here, so the selection starts with the parent clause and is never
        // empty, which keeps the appended " AND" valid SQL.
        String selection = getTaskSelection(listIds, onlyOpenTasks, accountVisibilityFallback, false, null, true);
        // Date-less tasks carry Long.MAX_VALUE as due date, so this equality selects only them.
        selection += " AND task_duedate = " + Long.MAX_VALUE;
        String sortKey = "task_priority DESC, task_title ASC";

        Cursor cursor = context.getContentResolver().query(TasksContract.Tasks.CONTENT_URI, null, selection, null, sortKey);

        if (cursor != null) {
            // Subtasks are not expanded here because includeSubTasks is false.
            ArrayList<BaseItem> tasks = getTasksFromCursor(context, cursor, false, false, accountVisibilityFallback);
            cursor.close();
            return tasks;
        } else {
            return new ArrayList<>();
        }
    }

    public static String getTaskSelection(String[] listIds, boolean onlyOpenTasks, boolean accountVisibilityFallback, boolean includeTrashed, String search, int physicalDayToday,
                                   int physicalDayStart, int physicalDayToShow, boolean showOverdue, boolean topLevelOnly) {
        // Combines the base filters with the day window and excludes date-less tasks through the
        // strict less-than on Long.MAX_VALUE.
        String selection = getTaskSelection(listIds, onlyOpenTasks, accountVisibilityFallback, includeTrashed, search, topLevelOnly);
        selection += " AND " + getTaskSelectionOverdue(showOverdue, physicalDayStart, physicalDayToShow, physicalDayToday);
        selection += " AND task_duedate < " + Long.MAX_VALUE;
        return selection;
    }

    /**
     * Each clause gets a leading " AND " only when something precedes it, so any mix of options
     * yields valid SQL; with topLevelOnly false, includeTrashed true, listIds null,
     * accountVisibilityFallback true, onlyOpenTasks false and search null the result is an empty
     * string.
     */
    public static String getTaskSelection(String[] listIds, boolean onlyOpenTasks, boolean accountVisibilityFallback, boolean includeTrashed, String search, boolean topLevelOnly) {
        String selection = "";

        if (topLevelOnly) {
            // Top-level tasks are those whose parent id is the empty string.
            selection += "task_parent_id = ''";
        }
        if (!includeTrashed) {
            if (!TextUtils.isEmpty(selection)) {
                selection += " AND ";
            }
            selection += "task_trashed = 0";
        }

        if (listIds != null) {
            if (!TextUtils.isEmpty(selection)) {
                selection += " AND ";
            }
            // Builds an IN list from the ids, e.g. {"a", "b'c"} gives (tasklist_id IN
            // ('a','b''c')); at least one element is required since index 0 is read
            // unconditionally.
            selection += "(tasklist_id IN ('" + escapeQuotes(listIds[0]) + "'";
            for (int i = 1; i < listIds.length; i++) {
                selection += ",'" + escapeQuotes(listIds[i]) + "'";
            }
            selection += "))";
        } else if (!accountVisibilityFallback) {
            if (!TextUtils.isEmpty(selection)) {
                selection += " AND ";
            }
            selection += "tasklist_visibility = 1";
        }

        if (onlyOpenTasks) {
            if (!TextUtils.isEmpty(selection)) {
                selection += " AND ";
            }
            selection += "task_status = 0";
        }

        if (search != null) {
            if (!TextUtils.isEmpty(selection)) {
                selection += " AND ";
            }
            // quotes are doubled so the search text stays inside the SQL string literal
            String escapedSearch = search.replace("'", "''");
            selection += "(task_title LIKE '%" + escapedSearch + "%' OR task_description LIKE '%" + escapedSearch + "%' OR " +
                    "task_location LIKE '%" + escapedSearch + "%')";
        }

        return selection;
    }


    /**
     * Doubles single quotes so an id stays inside its SQL literal, e.g. it's becomes it''s.
     */
    private static String escapeQuotes(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Builds the day-window clause; with showOverdue the window is combined with open tasks due on
     * or before today. Example: start 100, end 106, today 103 gives the window OR open tasks due
     * by day 103, so overdue items join the window that contains today. With start 90, end 96,
     * today 103 it becomes the window AND NOT that overdue set, so open tasks in that past window
     * are left out.
     */
    public static String getTaskSelectionOverdue(boolean showOverdue, int physicalDayStart, int physicalDayToShow, int physicalDayToday) {

        String selection = "task_dueday >= " + physicalDayStart + " AND task_dueday <= " + physicalDayToShow;
        if (showOverdue) {
            if (physicalDayStart <= physicalDayToday && physicalDayToday <= physicalDayToShow) {
                selection = "((" + selection + ") OR (task_dueday <= " + physicalDayToday + " AND task_status = 0))";
            } else {
                selection = "((" + selection + ") AND NOT (task_dueday <= " + physicalDayToday + " AND task_status = 0))";
            }
        }
        return selection;
    }


    /**
     * Maps a numeric sort mode to an ORDER BY clause; modes 0 and 7 give the same ordering, 8
     * differs from 0 only in sorting task_allday ascending, 6 groups by tasklist (favorite,
     * visibility, name, id) before due date, and any value outside 0 to 8 throws
     * IllegalArgumentException.
     */
    public static String getTaskSortOrder(int sortOrder) {
        switch (sortOrder) {
            case 0:
                return "task_dueday ASC, task_allday DESC, task_dueminute ASC, task_priority DESC, task_title ASC";
            case 1:
                return "task_dueday DESC, task_allday DESC, task_dueminute ASC, task_priority DESC, task_title ASC";
            case 2:
                return "task_priority DESC, task_dueday ASC, task_allday DESC, task_dueminute ASC, task_title ASC";
            case 3:
                return "task_title ASC, task_dueday ASC, task_allday DESC, task_dueminute ASC, task_priority DESC";
            case 4:
                return "task_title DESC, task_dueday ASC, task_allday DESC, task_dueminute ASC, task_priority DESC";
            case 5:
                return "task_priority ASC, task_dueday ASC, task_allday DESC, task_dueminute ASC, task_title ASC";

            case 6:
                return "tasklist_favorite DESC, tasklist_visibility DESC, tasklist_name ASC, tasklist_id ASC, "
                        + "task_duedate ASC,task_allday DESC, task_dueminute ASC, task_priority DESC, task_title ASC";

            case 7:
                return "task_dueday ASC, task_allday DESC, task_dueminute ASC, task_priority DESC, task_title ASC";

            case 8:
                return "task_dueday ASC, task_allday ASC, task_dueminute ASC, task_priority DESC, task_title ASC";

            default:
                throw new IllegalArgumentException("Invalid sort order");
        }
    }

    /**
     * Reads each row into a Task, keeps it when its collection is visible or
     * accountVisibilityFallback is set, and, when requested, appends its subtasks right after the
     * parent so they stay grouped. The cursor is not closed here; callers close it.
     */
    public static ArrayList<BaseItem> getTasksFromCursor(Context context, Cursor cursor, boolean includeSubTasks, boolean listVisibleFallback, boolean accountVisibilityFallback) {
        ArrayList<BaseItem> tasks = new ArrayList<>(cursor.getCount());
        // Rewinds before the first row so the loop reads every row even if the cursor was already
        // moved.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            Task task = new Task().fromCursor(cursor, context);

            if (task.isCollectionVisible() || accountVisibilityFallback) {
                tasks.add(task);
                if (includeSubTasks) {
                    ArrayList<Task> subTasks = task.getSubTasks(context);
                    if (subTasks != null) {
                        for (int i = 0; i < subTasks.size(); i++) {
                            // Subtasks whose status flag is set are skipped only when
                            // listVisibleFallback is true; otherwise every subtask is added.
                            if (!subTasks.get(i).isStatus() || !listVisibleFallback) {
                                // Each added subtask records whether its parent's start is
                                // Long.MAX_VALUE.
                                subTasks.get(i).setFlagBoolean4(task.getDtstart() == Long.MAX_VALUE);
                                tasks.add(subTasks.get(i));
                            }
                        }
                    }
                }
            }

        }
        return tasks;
    }

}
