/*
 * Defines the URIs, column names and SQL fragments for a content provider holding accounts, task
 * lists, tasks, reminders, templates, history, birthday data and collection groups. Each resource
 * URI is the root URI with a path appended. Each nested class pairs its URIs with a Columns enum
 * whose declaration order fixes both its PROJECTION array and the cursor index that getIndex
 * returns. The Table enum gathers, per resource, the URI, table name, FROM clause, projection, key
 * column and two WHERE strings, reading projections and some selections from the nested classes,
 * so those classes are initialized when Table is first used. Child resources join their parent
 * tables, so their selections also test the parents' sync flags.
 */
package com.welmerel.bizcal.data.provider;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Container of constants and URI builders; every member is static, including the implicitly static
 * Table enum.
 */
public class TasksContract {

    public static final Uri CONTENT_URI = Uri.parse("content://com.welmerel.bizcal.huawei.provider");
    /**
     * buildUpon copies the root and appendPath adds the single segment "timezone-update", so this
     * shares the authority of every other URI here.
     */
    public static final Uri CONTENT_URI_TIMEZONE = CONTENT_URI.buildUpon().appendPath("timezone-update").build();

    /**
     * One constant per provider resource, holding what a generic query or sync routine needs: URI,
     * physical table, FROM clause, column list, key column, a selection for live rows and a
     * selection for rows needing sync. The strings compare sync flags with 0 or 1. Resources that
     * belong to a parent join the parent tables, so a child counts as live only while every
     * ancestor is also not flagged deleted.
     */
    public enum Table {
        /**
         * Single-table resources like this one use unqualified flag names, which is unambiguous
         * only because the FROM clause names one table.
         */
        ACCOUNTS(Accounts.CONTENT_URI, "accounts", "accounts", Accounts.PROJECTION, Accounts.Columns.ACCOUNT_ID.getName(), "sync_deleted_flag = 0", "sync_changed_flag = 1"),
        /**
         * The FROM clause joins accounts on account_id, and both tables have sync flags, so each
         * condition names its table. A list is picked for sync when it changed itself or when its
         * account was flagged deleted, even if the list's own changed flag is 0.
         */
        TASKLISTS(Tasklists.CONTENT_URI, "tasklists", "tasklists JOIN accounts USING (account_id)", Tasklists.PROJECTION, Tasklists.Columns.TASKLIST_ID.getName(), "tasklists.sync_deleted_flag = 0 AND accounts.sync_deleted_flag = 0", "tasklists.sync_changed_flag = 1 OR accounts.sync_deleted_flag = 1"),
        /**
         * Example: a task with tasks.sync_changed_flag 0 whose list has sync_deleted_flag 1 fails
         * the live selection, because tasklists.sync_deleted_flag = 0 is false, but matches the
         * sync selection through its second branch. The sync string is a bare OR chain, so a
         * caller adding an AND condition must wrap it in parentheses for that condition to cover
         * every branch.
         */
        TASKS(Tasks.CONTENT_URI, "tasks", "tasks JOIN tasklists USING (tasklist_id) JOIN accounts USING (account_id)", Tasks.PROJECTION, Tasks.Columns.TASK_ID.getName(), "tasks.sync_deleted_flag = 0 AND tasklists.sync_deleted_flag = 0 AND accounts.sync_deleted_flag = 0", "tasks.sync_changed_flag = 1 OR tasklists.sync_deleted_flag = 1 OR accounts.sync_deleted_flag = 1"),
        /**
         * Reminders sit at the end of a four-table chain (reminders, tasks, tasklists, accounts),
         * and both selections check the deleted flag at every level of that chain.
         */
        REMINDERS(Reminders.CONTENT_URI, "reminders", "reminders JOIN tasks USING (task_id) JOIN tasklists USING (tasklist_id) JOIN accounts USING (account_id)", Reminders.PROJECTION, Reminders.Columns.REMINDER_ID.getName(), "reminders.sync_deleted_flag = 0 AND tasks.sync_deleted_flag = 0 AND tasklists.sync_deleted_flag = 0 AND accounts.sync_deleted_flag = 0", "reminders.sync_changed_flag = 1 OR tasks.sync_deleted_flag = 1 OR tasklists.sync_deleted_flag = 1 OR accounts.sync_deleted_flag = 1"),
        /**
         * Templates and History are standalone tables keyed by "_id" rather than by a named id
         * column.
         */
        TEMPLATES(Templates.CONTENT_URI, "templates", "templates", Templates.PROJECTION, Templates.Columns.ID.getName(), "sync_deleted_flag = 0", "sync_changed_flag = 1"),
        HISTORY(History.CONTENT_URI, "history", "history", History.PROJECTION, History.Columns.ID.getName(), "sync_deleted_flag = 0", "sync_changed_flag = 1"),
        BIRTHDAY_ACCOUNTS(BirthdayAccounts.CONTENT_URI, "birthday_accounts", "birthday_accounts", BirthdayAccounts.PROJECTION, BirthdayAccounts.Columns.BIRTHDAY_ACCOUNT_ID.getName(), "sync_deleted_flag = 0", "sync_changed_flag = 1"),
        /**
         * Selections come from BirthdayTypes; they name the birthdaytypes table explicitly even
         * though this FROM clause has only that table.
         */
        BIRTHDAYTYPES(BirthdayTypes.CONTENT_URI, "birthdaytypes", "birthdaytypes", BirthdayTypes.PROJECTION, BirthdayTypes.Columns.BIRTHDAYTYPE_ID.getName(), BirthdayTypes.SELECTION, BirthdayTypes.SELECTION_SYNC),
        /**
         * Birthdays join birthdaytypes on birthdaytype_type, not on birthdaytype_id, and join
         * birthday_accounts on birthday_account_id. A birthday is live only while it, its type and
         * its account are all not flagged deleted.
         */
        BIRTHDAY(Birthdays.CONTENT_URI, "birthdays", "birthdays JOIN birthdaytypes USING (birthdaytype_type) JOIN birthday_accounts USING (birthday_account_id)", Birthdays.PROJECTION, Birthdays.Columns.BIRTHDAY_ID.getName(), "birthdays.sync_deleted_flag = 0 AND birthdaytypes.sync_deleted_flag = 0 AND birthday_accounts.sync_deleted_flag = 0", "birthdays.sync_changed_flag = 1 OR birthdaytypes.sync_deleted_flag = 1 OR birthday_accounts.sync_deleted_flag = 1"),
        /**
         * Adds one more join level on birthday_id, mirroring how REMINDERS extends TASKS.
         */
        BIRTHDAY_REMINDERS(BirthdayReminders.CONTENT_URI, "birthday_reminders", "birthday_reminders JOIN birthdays USING (birthday_id) JOIN birthdaytypes USING (birthdaytype_type) JOIN birthday_accounts USING (birthday_account_id)", BirthdayReminders.PROJECTION, BirthdayReminders.Columns.REMINDER_ID.getName(), "birthday_reminders.sync_deleted_flag = 0 AND birthdays.sync_deleted_flag = 0 AND birthdaytypes.sync_deleted_flag = 0 AND birthday_accounts.sync_deleted_flag = 0", "birthday_reminders.sync_changed_flag = 1 OR birthdays.sync_deleted_flag = 1 OR birthdaytypes.sync_deleted_flag = 1 OR birthday_accounts.sync_deleted_flag = 1"),
        /**
         * Like BIRTHDAYTYPES, takes its selections from the nested class instead of inline
         * strings.
         */
        COLLECTIONGROUPS(CollectionGroups.CONTENT_URI, "collectiongroups", "collectiongroups", CollectionGroups.PROJECTION, CollectionGroups.Columns.COLLECTIONGROUP_ID.getName(), CollectionGroups.SELECTION, CollectionGroups.SELECTION_SYNC);

        /**
         * Assigned only in the constructor and never reassigned in this code.
         */
        private Uri contentUri;
        private String table;
        private String from;
        private String[] projection;
        private String primaryId;
        private String selection;
        private String selectionSync;

        Table(Uri contentUri, String table, String from, String[] projection, String primaryId, String selection, String selectionSync) {
            this.contentUri = contentUri;
            this.table = table;
            this.from = from;
            this.projection = projection;
            this.primaryId = primaryId;
            this.selection = selection;
            this.selectionSync = selectionSync;
        }

        /**
         * The same object as the nested class's CONTENT_URI, e.g. Tasks.CONTENT_URI for TASKS.
         */
        public Uri getContentUri() {
            return contentUri;
        }

        /**
         * Bare table name without joins, e.g. "reminders" for REMINDERS; for joined resources it
         * differs from getFrom.
         */
        public String getTable() {
            return table;
        }

        /**
         * May be a join, so columns used with it need a table prefix wherever two joined tables
         * share a column name.
         */
        public String getFrom() {
            return from;
        }

        /**
         * Returns the nested class's PROJECTION array itself, not a copy; its order is the one
         * getIndex relies on.
         */
        public String[] getProjection() {
            return projection;
        }

        /**
         * Key column name, e.g. "account_id" for ACCOUNTS and "_id" for TEMPLATES and HISTORY.
         */
        public String getPrimaryId() {
            return primaryId;
        }

        /**
         * Condition matching rows not flagged deleted, including their ancestors for joined
         * resources.
         */
        public String getSelection() { return selection; }

        /**
         * Condition matching rows with pending changes or, for joined resources, rows whose
         * ancestor is flagged deleted.
         */
        public String getSelectionSync() {
            return selectionSync;
        }
    }

    /**
     * Standalone template table with its own URI and 23 columns.
     */
    public static class Templates {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "templates");

        /**
         * Column names in Columns declaration order, filled by the static block below, so
         * PROJECTION[c.getIndex()] equals c.getName() for every constant c; here "_id" is at 0 and
         * "emoticon" at 22.
         */
        static final String[] PROJECTION;
        static {
            // values() returns the constants in declaration order, which is what makes each array
            // position equal the constant's ordinal.
            Columns[] columns = Columns.values();
            PROJECTION = new String[columns.length];
            for (int i = 0; i < PROJECTION.length; i++) {
                PROJECTION[i] = columns[i].getName();
            }
        }

        /**
         * Adding, removing or reordering a constant shifts ordinals, and with them the PROJECTION
         * order and every cursor index taken from getIndex. Appending at the end keeps the
         * existing indices.
         */
        public enum Columns {
            ID("_id"),
            NAME("template_name"),
            TEMPLATE_TYPE("template_type"),
            CALENDAR("calendar_name_and_account"),
            EVENT_NAME("title"),
            EVENT_TIME("time"),
            EVENT_DURATION("duration_days"),
            EVENT_LOCATION("location"),
            EVENT_DESCR("description"),
            EVENT_REMINDER("reminder"),
            EVENT_PRIORITY("priority"),
            EVENT_GUESTS("guests"),
            EVENT_SHOWMEAS("show_me_as"),
            EVENT_PRIVACY("privacy"),
            EVENT_RRULE("rrule"),
            CUSTOM_COLOR_KEY("custom_color_key"),
            CUSTOM_COLOR("custom_color"),
            EVENT_LINKEDCONTACT("linkedcontact"),
            TIMESTAMP("timestamp"),
            COUNT("count"),
            SYNC_CHANGED_FLAG("sync_changed_flag"),
            SYNC_DELETED_FLAG("sync_deleted_flag"),
            EMOTICON("emoticon");

            protected final String mName;

            Columns(String name) {
                mName = name;
            }

            /**
             * Valid as a cursor column index only when the cursor was queried with this class's
             * PROJECTION, because the two share declaration order.
             */
            public int getIndex() {
                return ordinal();
            }

            /**
             * The SQL column name; qualified names in other enums include a table prefix.
             */
            public String getName() {
                return mName;
            }
        }
    }

    /**
     * Standalone history table: seven columns, with ID at index 0 and SYNC_DELETED_FLAG at index
     * 6.
     */
    public static class History {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "history");

        /**
         * Built the same way as Templates.PROJECTION, so positions again equal ordinals.
         */
        static final String[] PROJECTION;
        static {
            Columns[] columns = Columns.values();
            PROJECTION = new String[columns.length];
            for (int i = 0; i < PROJECTION.length; i++) {
                PROJECTION[i] = columns[i].getName();
            }
        }

        public enum Columns {
            ID("_id"),
            TYPE("type"),
            CONTENT("content"),
            TIMESTAMP("timestamp"),
            COUNT("count"),
            SYNC_CHANGED_FLAG("sync_changed_flag"),
            SYNC_DELETED_FLAG("sync_deleted_flag");

            protected final String mName;

            Columns(String name) {
                mName = name;
            }

            public int getIndex() {
                return ordinal();
            }

            public String getName() {
                return mName;
            }
        }
    }

    /**
     * Top of the task hierarchy: tasklists, tasks and reminders all reach it through account_id.
     */
    public static class Accounts {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "accounts");

        static final String[] PROJECTION;
        static {
            Columns[] columns = Columns.values();
            PROJECTION = new String[columns.length];
            for (int i = 0; i < PROJECTION.length; i++) {
                PROJECTION[i] = columns[i].getName();
            }
        }

        /**
         * Five constants; ACCOUNT_ID at index 0 is the key used by Table.ACCOUNTS.
         */
        public enum Columns {
            ACCOUNT_ID("account_id"),
            ACCOUNT_NAME("account_name"),
            ACCOUNT_TYPE("account_type"),
            SYNC_CHANGED_FLAG("sync_changed_flag"),
            SYNC_DELETED_FLAG("sync_deleted_flag");

            protected final String mName;

            Columns(String name) {
                mName = name;
            }

            public int getIndex() {
                return ordinal();
            }

            public String getName() {
                return mName;
            }
        }
    }

    public static class Tasklists {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "tasklists");
        public static final Uri CONTENT_URI_INCREMENT_CHANNEL_VERSION = Uri.withAppendedPath(TasksContract.CONTENT_URI, "tasklists-incChannelVersion");

        static final String[] PROJECTION;
        static {
            Columns[] columns = Columns.values();
            PROJECTION = new String[columns.length];
            for (int i = 0; i < PROJECTION.length; i++) {
                PROJECTION[i] = columns[i].getName();
            }
        }

        /**
         * The first 13 constants (ACCOUNT_ID at 0 through TASKLIST_ACCESS_LEVEL at 12) have the
         * same names and order as the first 13 of Tasks.Columns and Reminders.Columns, so those
         * indices agree across the three projections; TASKLIST_ID is 3 in each.
         */
        public enum Columns {
            ACCOUNT_ID("account_id"),
            ACCOUNT_NAME("account_name"),
            ACCOUNT_TYPE("account_type"),
            TASKLIST_ID("tasklist_id"),
            TASKLIST_NAME("tasklist_name"),
            TASKLIST_COLOR("tasklist_color"),
            TASKLIST_TIMEZONE("tasklist_timezone"),
            TASKLIST_CUSTOM_RINGTONE("tasklist_custom_ringtone"),
            TASKLIST_CUSTOM_NOTIFICATION_CHANNEL_VERSION("tasklist_custom_notification_channel_version"),
            TASKLIST_VISIBILITY("tasklist_visibility"),
            TASKLIST_FAVORITE("tasklist_favorite"),
            TASKLIST_IS_PRIMARY("tasklist_is_primary"),
            TASKLIST_ACCESS_LEVEL("tasklist_access_level"),
            /**
             * The last five carry a table prefix because both joined tables have sync_changed_flag
             * and sync_deleted_flag, which would be ambiguous unqualified in the joined query.
             */
            ACCOUNT_SYNC_CHANGED_FLAG("accounts.sync_changed_flag"),
            ACCOUNT_SYNC_DELETED_FLAG("accounts.sync_deleted_flag"),
            TASKLIST_SYNC_CHANGED_FLAG("tasklists.sync_changed_flag"),
            TASKLIST_SYNC_DELETED_FLAG("tasklists.sync_deleted_flag"),
            TASKLIST_SYNC_EXTERNAL_ID("tasklists.sync_external_id");

            protected final String mName;

            Columns(String name) {
                mName = name;
            }

            public int getIndex() {
                return ordinal();
            }

            public String getName() {
                return mName;
            }
        }
    }

    public static class Tasks {

        /**
         * Public list URI; the three URIs below are package-private and share the same root.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "tasks");
        /**
         * Base for getContentUriCheck, which appends the task id, the list id and a status digit.
         */
        static final Uri CONTENT_URI_CHECK = Uri.withAppendedPath(TasksContract.CONTENT_URI, "tasks-check");
        static final Uri CONTENT_URI_MOVE = Uri.withAppendedPath(TasksContract.CONTENT_URI, "tasks-move");
        /**
         * Base for getContentUriTrash, which appends four segments.
         */
        static final Uri CONTENT_URI_TRASH = Uri.withAppendedPath(TasksContract.CONTENT_URI, "tasks-trash");

        static final String[] PROJECTION;
        static {
            Columns[] columns = Columns.values();
            PROJECTION = new String[columns.length];
            for (int i = 0; i < PROJECTION.length; i++) {
                PROJECTION[i] = columns[i].getName();
            }
        }

        /**
         * 41 constants: the 13 list-level columns at 0 to 12, task columns from TASK_ID at 13 to
         * TASK_HAS_SUBTASKS at 32, then eight table-qualified sync columns at 33 to 40.
         */
        public enum Columns {
            ACCOUNT_ID("account_id"),
            ACCOUNT_NAME("account_name"),
            ACCOUNT_TYPE("account_type"),
            TASKLIST_ID("tasklist_id"),
            TASKLIST_NAME("tasklist_name"),
            TASKLIST_COLOR("tasklist_color"),
            TASKLIST_TIMEZONE("tasklist_timezone"),
            TASKLIST_CUSTOM_RINGTONE("tasklist_custom_ringtone"),
            TASKLIST_CUSTOM_NOTIFICATION_CHANNEL_VERSION("tasklist_custom_notification_channel_version"),
            TASKLIST_VISIBILITY("tasklist_visibility"),
            TASKLIST_FAVORITE("tasklist_favorite"),
            TASKLIST_IS_PRIMARY("tasklist_is_primary"),
            TASKLIST_ACCESS_LEVEL("tasklist_access_level"),
            TASK_ID("task_id"),
            TASK_PARENT_ID("task_parent_id"),
            TASK_BEFORE_ID("task_before_id"),
            TASK_TITLE("task_title"),
            TASK_COLOR("task_color"),
            TASK_DUEDATE("task_duedate"),
            TASK_ALLDAY("task_allday"),
            TASK_TIMEZONE("task_timezone"),
            TASK_DUEDAY("task_dueday"),
            TASK_DUEMINUTE("task_dueminute"),
            TASK_LOCATION("task_location"),
            TASK_DESCRIPTION("task_description"),
            TASK_LINKEDCONTACT("task_linkedcontact"),
            TASK_RRULE("task_rrule"),
            TASK_STATUS("task_status"),
            TASK_PRIORITY("task_priority"),
            TASK_REPEAT_USE_COMPLETION_TIME("task_repeat_use_completion_time"),
            TASK_TRASHED("task_trashed"),
            TASK_HAS_REMINDERS("task_has_reminders"),
            TASK_HAS_SUBTASKS("task_has_subtasks"),
            ACCOUNT_SYNC_CHANGED_FLAG("accounts.sync_changed_flag"),
            ACCOUNT_SYNC_DELETED_FLAG("accounts.sync_deleted_flag"),
            TASKLIST_SYNC_CHANGED_FLAG("tasklists.sync_changed_flag"),
            TASKLIST_SYNC_DELETED_FLAG("tasklists.sync_deleted_flag"),
            TASKLIST_SYNC_EXTERNAL_ID("tasklists.sync_external_id"),
            TASKS_SYNC_CHANGED_FLAG("tasks.sync_changed_flag"),
            TASKS_SYNC_DELETED_FLAG("tasks.sync_deleted_flag"),
            TASKS_SYNC_EXTERNAL_ID("tasks.sync_external_id");

            protected final String mName;

            Columns(String name) {
                mName = name;
            }

            public int getIndex() {
                return ordinal();
            }

            public String getName() {
                return mName;
            }
        }

        public static Uri getContentUriCheck(String taskId, String tasklistId, boolean taskStatusChecked, boolean notifyChange) {
            if (TextUtils.isEmpty(tasklistId)) {
                tasklistId = "null";
            }
            // appendPath encodes each segment, so ids containing '/' or spaces stay inside one
            // segment. The status is written as "1" or "0" in the path, but notifyChange as "true"
            // or "false" in the query.
            return CONTENT_URI_CHECK.buildUpon()
                    .appendPath(taskId)
                    .appendPath(tasklistId)
                    .appendPath(taskStatusChecked ? "1" : "0")
                    .appendQueryParameter("notify_change", Boolean.toString(notifyChange))
                    .build();
        }

        /**
         * Builds tasks-trash/<taskId>/<tasklistId>/<beforeId>/<1 or 0>. Only taskTrashedBeforeId
         * gets the "null" substitution here; tasklistId is appended as given. Example: ("42", "7",
         * null, true) gives .../tasks-trash/42/7/null/1.
         */
        public static Uri getContentUriTrash(String taskId, String tasklistId, String taskTrashedBeforeId, boolean taskTrashed) {
            if (TextUtils.isEmpty(taskTrashedBeforeId)) {
                taskTrashedBeforeId = "null";
            }
            return CONTENT_URI_TRASH.buildUpon()
                    .appendPath(taskId)
                    .appendPath(tasklistId)
                    .appendPath(taskTrashedBeforeId)
                    .appendPath(taskTrashed ? "1" : "0")
                    .build();
        }
    }

    public static class Reminders {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "reminders");
        /**
         * Base for getTaskContentUri below.
         */
        static final Uri CONTENT_URI_TASK = Uri.withAppendedPath(TasksContract.CONTENT_URI, "reminders-task");

        static final String[] PROJECTION;
        static {
            Columns[] columns = Columns.values();
            PROJECTION = new String[columns.length];
            for (int i = 0; i < PROJECTION.length; i++) {
                PROJECTION[i] = columns[i].getName();
            }
        }

        /**
         * 47 constants. Indices 0 to 32 match Tasks.Columns exactly, but at 33 they diverge:
         * REMINDER_ID here, ACCOUNT_SYNC_CHANGED_FLAG in Tasks. An index from one enum therefore
         * must not be used with a cursor built from the other's projection. This enum has no
         * sync_external_id columns.
         */
        public enum Columns {
            ACCOUNT_ID("account_id"),
            ACCOUNT_NAME("account_name"),
            ACCOUNT_TYPE("account_type"),
            TASKLIST_ID("tasklist_id"),
            TASKLIST_NAME("tasklist_name"),
            TASKLIST_COLOR("tasklist_color"),
            TASKLIST_TIMEZONE("tasklist_timezone"),
            TASKLIST_CUSTOM_RINGTONE("tasklist_custom_ringtone"),
            TASKLIST_CUSTOM_NOTIFICATION_CHANNEL_VERSION("tasklist_custom_notification_channel_version"),
            TASKLIST_VISIBILITY("tasklist_visibility"),
            TASKLIST_FAVORITE("tasklist_favorite"),
            TASKLIST_IS_PRIMARY("tasklist_is_primary"),
            TASKLIST_ACCESS_LEVEL("tasklist_access_level"),
            TASK_ID("task_id"),
            TASK_PARENT_ID("task_parent_id"),
            TASK_BEFORE_ID("task_before_id"),
            TASK_TITLE("task_title"),
            TASK_COLOR("task_color"),
            TASK_DUEDATE("task_duedate"),
            TASK_ALLDAY("task_allday"),
            TASK_TIMEZONE("task_timezone"),
            TASK_DUEDAY("task_dueday"),
            TASK_DUEMINUTE("task_dueminute"),
            TASK_LOCATION("task_location"),
            TASK_DESCRIPTION("task_description"),
            TASK_LINKEDCONTACT("task_linkedcontact"),
            TASK_RRULE("task_rrule"),
            TASK_STATUS("task_status"),
            TASK_PRIORITY("task_priority"),
            TASK_REPEAT_USE_COMPLETION_TIME("task_repeat_use_completion_time"),
            TASK_TRASHED("task_trashed"),
            TASK_HAS_REMINDERS("task_has_reminders"),
            TASK_HAS_SUBTASKS("task_has_subtasks"),
            REMINDER_ID("reminder_id"),
            REMINDER_METHOD("reminder_method"),
            REMINDER_MINUTES("reminder_minutes"),
            REMINDER_STATUS("reminder_status"),
            REMINDER_SNOOZED_MINUTES("reminder_snoozed_minutes"),
            REMINDER_ALARM_TIME("reminder_alarm_time"),
            ACCOUNT_SYNC_CHANGED_FLAG("accounts.sync_changed_flag"),
            ACCOUNT_SYNC_DELETED_FLAG("accounts.sync_deleted_flag"),
            TASKLIST_SYNC_CHANGED_FLAG("tasklists.sync_changed_flag"),
            TASKLIST_SYNC_DELETED_FLAG("tasklists.sync_deleted_flag"),
            TASKS_SYNC_CHANGED_FLAG("tasks.sync_changed_flag"),
            TASKS_SYNC_DELETED_FLAG("tasks.sync_deleted_flag"),
            REMINDER_SYNC_CHANGED_FLAG("reminders.sync_changed_flag"),
            REMINDER_SYNC_DELETED_FLAG("reminders.sync_deleted_flag");

            protected final String mName;

            Columns(String name) {
                mName = name;
            }

            public int getIndex() {
                return ordinal();
            }

            public String getName() {
                return mName;
            }
        }

        public static Uri getTaskContentUri(String taskId) {
            return CONTENT_URI_TASK.buildUpon()
                    .appendPath(taskId)
                    .build();
        }
    }

    /**
     * Top of the birthday hierarchy: birthdays and birthday reminders join it on
     * birthday_account_id.
     */
    public static class BirthdayAccounts {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "birthday_accounts");

        static final String[] PROJECTION;
        static {
            Columns[] columns = Columns.values();
            PROJECTION = new String[columns.length];
            for (int i = 0; i < PROJECTION.length; i++) {
                PROJECTION[i] = columns[i].getName();
            }
        }

        public enum Columns {
            BIRTHDAY_ACCOUNT_ID("birthday_account_id"),
            BIRTHDAY_ACCOUNT_NAME("birthday_account_name"),
            BIRTHDAY_ACCOUNT_TYPE("birthday_account_type"),
            /**
             * The constant BIRTHDAY_VISIBILITY maps to the account column
             * "birthday_account_visibility"; the type's own visibility is BirthdayTypes'
             * BIRTHDAYTYPE_VISIBILITY.
             */
            BIRTHDAY_VISIBILITY("birthday_account_visibility"),
            SYNC_CHANGED_FLAG("sync_changed_flag"),
            SYNC_DELETED_FLAG("sync_deleted_flag");

            protected final String mName;

            Columns(String name) {
                mName = name;
            }

            public int getIndex() {
                return ordinal();
            }

            public String getName() {
                return mName;
            }
        }
    }

    public static class BirthdayTypes {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "birthdaytypes");
        public static final Uri CONTENT_URI_INCREMENT_CHANNEL_VERSION = Uri.withAppendedPath(TasksContract.CONTENT_URI, "birthdaytypes-incChannelVersion");

        static final String[] PROJECTION;
        static {
            Columns[] columns = Columns.values();
            PROJECTION = new String[columns.length];
            for (int i = 0; i < PROJECTION.length; i++) {
                PROJECTION[i] = columns[i].getName();
            }
        }

        /**
         * Yields "birthdaytypes.sync_deleted_flag = 0". Because it calls getName(), it is not a
         * compile-time constant, so Table reading it initializes this class.
         */
        static final String SELECTION = Columns.BIRTHDAYTYPE_SYNC_DELETED_FLAG.getName() + " = 0";
        /**
         * Yields "birthdaytypes.sync_changed_flag = 1".
         */
        static final String SELECTION_SYNC = Columns.BIRTHDAYTYPE_SYNC_CHANGED_FLAG.getName() + " = 1";

        /**
         * 11 constants; BIRTHDAYTYPE_TYPE at index 1 is the column birthdays join on in
         * Table.BIRTHDAY, while BIRTHDAYTYPE_ID at 0 is the key.
         */
        public enum Columns {
            BIRTHDAYTYPE_ID("birthdaytype_id"),
            BIRTHDAYTYPE_TYPE("birthdaytype_type"),
            BIRTHDAYTYPE_NAME("birthdaytype_name"),
            BIRTHDAYTYPE_COLOR("birthdaytype_color"),
            BIRTHDAYTYPE_CUSTOM_RINGTONE("birthdaytype_custom_ringtone"),
            BIRTHDAYTYPE_CUSTOM_NOTIFICATION_CHANNEL_VERSION("birthdaytype_custom_notification_channel_version"),
            BIRTHDAYTYPE_VISIBILITY("birthdaytype_visibility"),
            BIRTHDAYTYPE_FAVORITE("birthdaytype_favorite"),
            BIRTHDAYTYPE_IS_PRIMARY("birthdaytype_is_primary"),
            BIRTHDAYTYPE_SYNC_CHANGED_FLAG("birthdaytypes.sync_changed_flag"),
            BIRTHDAYTYPE_SYNC_DELETED_FLAG("birthdaytypes.sync_deleted_flag");

            protected final String mName;

            Columns(String name) {
                mName = name;
            }

            public int getIndex() {
                return ordinal();
            }

            public String getName() {
                return mName;
            }
        }
    }

    public static class Birthdays {

        /**
         * Uri.parse of a bare word gives a relative URI with no scheme or authority and the path
         * "birthdays", unlike CONTENT_URI, which carries the provider root.
         */
        public static final Uri TABLE_NAME_URI = Uri.parse("birthdays");
        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "birthdays");

        static final String[] PROJECTION;
        static {
            Columns[] columns = Columns.values();
            PROJECTION = new String[columns.length];
            for (int i = 0; i < PROJECTION.length; i++) {
                PROJECTION[i] = columns[i].getName();
            }
        }

        /**
         * 37 constants: account columns at 0 to 3, type columns at 4 to 12, birthday columns from
         * BIRTHDAY_ID at 13 to BIRTHDAY_CUSTOM_LABEL at 30, then six qualified sync flags at 31 to
         * 36. Indices 0 to 30 agree with BirthdayReminders.Columns; at 31 this enum has the
         * account changed flag, where BirthdayReminders has the birthday changed flag.
         */
        public enum Columns {
            BIRTHDAY_ACCOUNT_ID("birthday_account_id"),
            BIRTHDAY_ACCOUNT_NAME("birthday_account_name"),
            BIRTHDAY_ACCOUNT_TYPE("birthday_account_type"),
            BIRTHDAY_VISIBILITY("birthday_account_visibility"),
            BIRTHDAYTYPE_ID("birthdaytype_id"),
            BIRTHDAYTYPE_TYPE("birthdaytype_type"),
            BIRTHDAYTYPE_NAME("birthdaytype_name"),
            BIRTHDAYTYPE_COLOR("birthdaytype_color"),
            BIRTHDAYTYPE_CUSTOM_RINGTONE("birthdaytype_custom_ringtone"),
            BIRTHDAYTYPE_CUSTOM_NOTIFICATION_CHANNEL_VERSION("birthdaytype_custom_notification_channel_version"),
            BIRTHDAYTYPE_VISIBILITY("birthdaytype_visibility"),
            BIRTHDAYTYPE_FAVORITE("birthdaytype_favorite"),
            BIRTHDAYTYPE_IS_PRIMARY("birthdaytype_is_primary"),
            BIRTHDAY_ID("birthday_id"),
            BIRTHDAY_SYNC_ID("birthday_sync_id"),
            BIRTHDAY_CONTACT_ID("birthday_contact_id"),
            BIRTHDAY_RAWCONTACT_ID("birthday_rawcontact_id"),
            BIRTHDAY_DATA_ID("birthday_data_id"),
            BIRTHDAY_LOOKUP_KEY("birthday_lookup_key"),
            BIRTHDAY_NAME("birthday_name"),
            BIRTHDAY_DATE("birthday_date"),
            BIRTHDAY_DAY_OF_MONTH("birthday_day_of_month"),
            BIRTHDAY_MONTH("birthday_month"),
            BIRTHDAY_YEAR("birthday_year"),
            BIRTHDAY_TRASHED("birthday_trashed"),
            BIRTHDAY_COLOR("birthday_color"),
            BIRTHDAY_DESCRIPTION("birthday_description"),
            BIRTHDAY_LINKED_CONTACT("birthday_linked_contact"),
            BIRTHDAY_LINKED_CONTACTS("birthday_linked_contacts"),
            BIRTHDAY_HAS_REMINDERS("birthday_has_reminders"),
            BIRTHDAY_CUSTOM_LABEL("birthday_custom_label"),
            BIRTHDAY_ACCOUNT_SYNC_CHANGED_FLAG("birthday_accounts.sync_changed_flag"),
            BIRTHDAY_ACCOUNT_SYNC_DELETED_FLAG("birthday_accounts.sync_deleted_flag"),
            BIRTHDAY_SYNC_CHANGED_FLAG("birthdays.sync_changed_flag"),
            BIRTHDAY_SYNC_DELETED_FLAG("birthdays.sync_deleted_flag"),
            BIRTHDAYTYPE_SYNC_CHANGED_FLAG("birthdaytypes.sync_changed_flag"),
            BIRTHDAYTYPE_SYNC_DELETED_FLAG("birthdaytypes.sync_deleted_flag");

            protected final String mName;

            Columns(String name) {
                mName = name;
            }

            public int getIndex() {
                return ordinal();
            }

            public String getName() {
                return mName;
            }
        }
    }

    public static class BirthdayReminders {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "birthday_reminders");
        /**
         * Base for getBirthdayContentUri below.
         */
        static final Uri CONTENT_URI_BIRTHDAY = Uri.withAppendedPath(TasksContract.CONTENT_URI, "birthday_reminders-birthday");

        static final String[] PROJECTION;
        static {
            Columns[] columns = Columns.values();
            PROJECTION = new String[columns.length];
            for (int i = 0; i < PROJECTION.length; i++) {
                PROJECTION[i] = columns[i].getName();
            }
        }

        /**
         * 43 constants: REMINDER_ID sits at 33, the reminder sync flags at 39 and 40, and the
         * account sync flags last at 41 and 42.
         */
        public enum Columns {
            BIRTHDAY_ACCOUNT_ID("birthday_account_id"),
            BIRTHDAY_ACCOUNT_NAME("birthday_account_name"),
            BIRTHDAY_ACCOUNT_TYPE("birthday_account_type"),
            BIRTHDAY_VISIBILITY("birthday_account_visibility"),
            BIRTHDAYTYPE_ID("birthdaytype_id"),
            BIRTHDAYTYPE_TYPE("birthdaytype_type"),
            BIRTHDAYTYPE_NAME("birthdaytype_name"),
            BIRTHDAYTYPE_COLOR("birthdaytype_color"),
            BIRTHDAYTYPE_CUSTOM_RINGTONE("birthdaytype_custom_ringtone"),
            BIRTHDAYTYPE_CUSTOM_NOTIFICATION_CHANNEL_VERSION("birthdaytype_custom_notification_channel_version"),
            BIRTHDAYTYPE_VISIBILITY("birthdaytype_visibility"),
            BIRTHDAYTYPE_FAVORITE("birthdaytype_favorite"),
            BIRTHDAYTYPE_IS_PRIMARY("birthdaytype_is_primary"),
            BIRTHDAY_ID("birthday_id"),
            BIRTHDAY_SYNC_ID("birthday_sync_id"),
            BIRTHDAY_CONTACT_ID("birthday_contact_id"),
            BIRTHDAY_RAWCONTACT_ID("birthday_rawcontact_id"),
            BIRTHDAY_DATA_ID("birthday_data_id"),
            BIRTHDAY_LOOKUP_KEY("birthday_lookup_key"),
            BIRTHDAY_NAME("birthday_name"),
            BIRTHDAY_DATE("birthday_date"),
            BIRTHDAY_DAY_OF_MONTH("birthday_day_of_month"),
            BIRTHDAY_MONTH("birthday_month"),
            BIRTHDAY_YEAR("birthday_year"),
            BIRTHDAY_TRASHED("birthday_trashed"),
            BIRTHDAY_COLOR("birthday_color"),
            BIRTHDAY_DESCRIPTION("birthday_description"),
            BIRTHDAY_LINKED_CONTACT("birthday_linked_contact"),
            BIRTHDAY_LINKED_CONTACTS("birthday_linked_contacts"),
            BIRTHDAY_HAS_REMINDERS("birthday_has_reminders"),
            BIRTHDAY_CUSTOM_LABEL("birthday_custom_label"),
            BIRTHDAY_SYNC_CHANGED_FLAG("birthdays.sync_changed_flag"),
            BIRTHDAY_SYNC_DELETED_FLAG("birthdays.sync_deleted_flag"),
            REMINDER_ID("reminder_id"),
            REMINDER_METHOD("reminder_method"),
            REMINDER_MINUTES("reminder_minutes"),
            REMINDER_STATUS("reminder_status"),
            REMINDER_SNOOZED_MINUTES("reminder_snoozed_minutes"),
            REMINDER_ALARM_TIME("reminder_alarm_time"),
            REMINDER_SYNC_CHANGED_FLAG("birthday_reminders.sync_changed_flag"),
            REMINDER_SYNC_DELETED_FLAG("birthday_reminders.sync_deleted_flag"),
            BIRTHDAY_ACCOUNT_SYNC_CHANGED_FLAG("birthday_accounts.sync_changed_flag"),
            BIRTHDAY_ACCOUNT_SYNC_DELETED_FLAG("birthday_accounts.sync_deleted_flag");

            protected final String mName;

            Columns(String name) {
                mName = name;
            }

            public int getIndex() {
                return ordinal();
            }

            public String getName() {
                return mName;
            }
        }

        public static Uri getBirthdayContentUri(String birthdayId) {
            return CONTENT_URI_BIRTHDAY.buildUpon()
                    .appendPath(birthdayId)
                    .build();
        }
    }

    /**
     * Standalone table with no parent join; its Table entry uses the selections declared here.
     */
    public static class CollectionGroups {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "collectiongroups");

        static final String[] PROJECTION;
        static {
            Columns[] columns = Columns.values();
            PROJECTION = new String[columns.length];
            for (int i = 0; i < PROJECTION.length; i++) {
                PROJECTION[i] = columns[i].getName();
            }
        }

        /**
         * Yields "collectiongroups.sync_deleted_flag = 0". Like BirthdayTypes.SELECTION, it is
         * computed when the class initializes.
         */
        static final String SELECTION = Columns.COLLECTIONGROUP_SYNC_DELETED_FLAG.getName() + " = 0";
        static final String SELECTION_SYNC = Columns.COLLECTIONGROUP_SYNC_CHANGED_FLAG.getName() + " = 1";

        /**
         * Eight constants; the two qualified sync flags are last, at 6 and 7.
         */
        public enum Columns {
            COLLECTIONGROUP_ID("collectiongroup_id"),
            COLLECTIONGROUP_NAME("collectiongroup_name"),
            COLLECTIONGROUP_COLOR("collectiongroup_color"),
            COLLECTIONGROUP_VISIBILITY("collectiongroup_visibility"),
            COLLECTIONGROUP_FAVORITE("collectiongroup_favorite"),
            COLLECTIONGROUP_COLLECTIONS("collectiongroup_collections"),
            COLLECTIONGROUP_SYNC_CHANGED_FLAG("collectiongroups.sync_changed_flag"),
            COLLECTIONGROUP_SYNC_DELETED_FLAG("collectiongroups.sync_deleted_flag");

            protected final String mName;

            Columns(String name) {
                mName = name;
            }

            public int getIndex() {
                return ordinal();
            }

            public String getName() {
                return mName;
            }
        }
    }
}
