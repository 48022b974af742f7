/*
 * Names the BizTasks content provider endpoints and the column sets the task services request from
 * them; the accounts, task list and task URIs are children of one base authority.
 */
package com.welmerel.bizcal.data.tasks;

import android.net.Uri;

public abstract class BizTasksTables {

    public static final Uri BASE_URI = Uri.parse("content://com.welmerel.biztasks.taskprovider");
    public static final Uri ACCOUNT_CONTENT_URI = BASE_URI.buildUpon().appendPath("accounts").build();
    public static final Uri TASKLIST_CONTENT_URI = BASE_URI.buildUpon().appendPath("tasklists").build();
    public static final Uri TASKS_CONTENT_URI = BASE_URI.buildUpon().appendPath("tasks").build();

    /**
     * Column set for task rows; the services read "time", "daysbefore" and "reminderstate" by name
     * from cursors opened with it to build reminders.
     */
    public static final String[] BIZTASKS_TASKS_PROJECTION = {
        "t_id",
        "ownerList",
        "parent",
        "title",
        "due",
        "notes",
        "repeatweeklydays",
        "status",
        "priority",
        "repeatusecompletiondate",
        "deleted",
        "account",
        "time",
        "contact_numbers",
        "completed",
        "repeatfield",
        "repeatinterval",
        "daysbefore",
        "reminderstate",
        "updated",
        "reminder",
        "google_id"};

    /**
     * Column set for task list rows; "tl_id", "google_id" and "list_color" are read by name from
     * these cursors.
     */
    public static final String[] BIZTASKS_TASKLIST_PROJECTION = {
        "tl_id",
        "title",
        "ownerAccount",
        "list_color",
        "favorite",
        "calendar_visibility",
        "google_id",
        "default_tasklist"};
}
