/*
 * Serves the app's accounts, task lists, tasks, reminders, templates, history, birthday and
 * collection-group tables as a content provider. Each URI is matched to a code: 0–10 select a
 * whole table, 11–21 a single row of the same table (code minus 11), and 22 and up name special
 * operations such as checking, moving or trashing tasks, updating time zones or bumping
 * notification channel versions. Each write runs in one SQLite transaction and hands the table
 * work to the inherited TasksProviderLogic methods. Most writes then queue a change notification
 * on a main-thread handler that merges repeated changes to the same base path within one second,
 * then notifies observers and broadcasts to the app's receivers.
 */
package com.welmerel.bizcal.data.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welmerel.bizcal.BizCalApplication;
import com.welmerel.bizcal.BizCalReceiver;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.reminder.alerts.AlertReceiver;
import com.welmerel.bizcal.reminder.ongoingnotification.OngoingNotificationReceiver;
import com.welmerel.bizcal.util.Util;

import java.util.HashMap;
import java.util.List;

public class TasksProvider extends TasksProviderLogic {

    /**
     * Codes 0–10 are used directly as indexes into TasksContract.Table.values(), so they must
     * follow that enum's order, and each id code must be exactly its list code plus 11.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Codes 22 and up sit outside both table ranges, so every method checks for them before
        // indexing the table array.
        URI_MATCHER.addURI("com.welmerel.bizcal.huawei.provider", "accounts", 0);
        URI_MATCHER.addURI("com.welmerel.bizcal.huawei.provider", "accounts/*", 11);
        URI_MATCHER.addURI("com.welmerel.bizcal.huawei.provider", "tasklists", 1);
        URI_MATCHER.addURI("com.welmerel.bizcal.huawei.provider", "tasklists/*", 12);
        URI_MATCHER.addURI("com.welmerel.bizcal.huawei.provider", "tasklists-incChannelVersion", 28);
        URI_MATCHER.addURI("com.welmerel.bizcal.huawei.provider", "tasks", 2);
        URI_MATCHER.addURI("com.welmerel.bizcal.huawei.provider", "tasks/*", 13);
        URI_MATCHER.addURI("com.welmerel.bizcal.huawei.provider", "tasks-check/*/*/*", 22);
        URI_MATCHER.addURI("com.welmerel.bizcal.huawei.provider", "tasks-move/*/*/*", 23);
        URI_MATCHER.addURI("com.welmerel.bizcal.huawei.provider", "tasks-trash/*/*/*/*", 24);
        URI_MATCHER.addURI("com.welmerel.bizcal.huawei.provider", "reminders", 3);
        URI_MATCHER.addURI("com.welmerel.bizcal.huawei.provider", "reminders/*", 14);
        URI_MATCHER.addURI("com.welmerel.bizcal.huawei.provider", "reminders-task/*", 25);
        URI_MATCHER.addURI("com.welmerel.bizcal.huawei.provider", "templates", 4);
        URI_MATCHER.addURI("com.welmerel.bizcal.huawei.provider", "templates/*", 15);
        URI_MATCHER.addURI("com.welmerel.bizcal.huawei.provider", "history", 5);
        URI_MATCHER.addURI("com.welmerel.bizcal.huawei.provider", "history/*", 16);
        URI_MATCHER.addURI("com.welmerel.bizcal.huawei.provider", "history/*", 16);
        URI_MATCHER.addURI("com.welmerel.bizcal.huawei.provider", "birthday_accounts", 6);
        URI_MATCHER.addURI("com.welmerel.bizcal.huawei.provider", "birthday_accounts/*", 17);
        URI_MATCHER.addURI("com.welmerel.bizcal.huawei.provider", "birthdaytypes", 7);
        URI_MATCHER.addURI("com.welmerel.bizcal.huawei.provider", "birthdaytypes/*", 18);
        URI_MATCHER.addURI("com.welmerel.bizcal.huawei.provider", "birthdaytypes-incChannelVersion", 29);
        URI_MATCHER.addURI("com.welmerel.bizcal.huawei.provider", "birthdays", 8);
        URI_MATCHER.addURI("com.welmerel.bizcal.huawei.provider", "birthdays/*", 19);
        URI_MATCHER.addURI("com.welmerel.bizcal.huawei.provider", "birthday_reminders", 9);
        URI_MATCHER.addURI("com.welmerel.bizcal.huawei.provider", "birthday_reminders/*", 20);
        URI_MATCHER.addURI("com.welmerel.bizcal.huawei.provider", "birthday_reminders-birthday/*", 26);
        URI_MATCHER.addURI("com.welmerel.bizcal.huawei.provider", "timezone-update", 27);
        URI_MATCHER.addURI("com.welmerel.bizcal.huawei.provider", "collectiongroups", 10);
        URI_MATCHER.addURI("com.welmerel.bizcal.huawei.provider", "collectiongroups/*", 21);
    }

    /**
     * Maps the first path segment of a changed URI to a Handler message code, handed out in order
     * of first use, so pending notifications can be cancelled per base path.
     */
    private HashMap<String, Integer> mUriMap = new HashMap<String, Integer>();
    /**
     * Created lazily on the first notification and bound to the main looper, so every delayed
     * notification is delivered on the main thread.
     */
    private NotifyHandler mNotifyHandler;
    private TasksDatabaseHelper mDbHelper;

    /*
     * CREATE
     */

    @Override
    public boolean onCreate() {
        // Opening the writable database here means the database is opened when the provider starts
        // rather than on the first request.
        mDbHelper = new TasksDatabaseHelper(getContext());
        mDbHelper.getWritableDatabase();
        return true;
    }

    @Override
    public String getType(Uri uri) {
        int uriType = URI_MATCHER.match(uri);

        // Special operation URIs have no single table behind them, so they have no MIME type.
        if(uriType >= 22) {
            throw new IllegalArgumentException("Unknown URI " + uri + ", only allowed for regular and id uris");
        }

        boolean isId = false;

        // For example "tasks/5" matches 13, which becomes index 2 with isId set.
        if(uriType >= 11) {
            uriType -= 11;
            isId = true;
        }

        TasksContract.Table table = TasksContract.Table.values()[uriType];

        // Id URIs give "vnd.android.cursor.item/<table>" and list URIs give
        // "vnd.android.cursor.dir/<table>".
        return "vnd.android.cursor." + (isId ? "item/" : "dir/") + table.getTable();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int uriType = URI_MATCHER.match(uri);

        // "reminders-task/<id>" is read as the reminders list filtered by that task id, taken from
        // the second path segment; the birthday case below works the same way.
        if(uriType == 25) {
            uriType = 3;
            selection = getSelectionString(selection, "task_id", "=", uri.getPathSegments().get(1));
        } else if(uriType == 26) {
            uriType = 9;
            selection = getSelectionString(selection, "birthday_id", "=", uri.getPathSegments().get(1));
        } else if(uriType >= 22) {
            throw new IllegalArgumentException("Unknown URI " + uri + ", only allowed for regular and id uris");
        }

        boolean isId = false;
        if(uriType >= 11) {
            uriType -= 11;
            isId = true;
        }

        TasksContract.Table table = TasksContract.Table.values()[uriType];

        // The row id is the second path segment and is added to the caller's selection on the
        // table's primary id column.
        if(isId) {
            selection = getSelectionString(selection, table.getPrimaryId(), "=", uri.getPathSegments().get(1));
        }

        // The inherited helper adds a filter to the selection according to the URI and the table.
        selection = addSyncSelection(uri, selection, table);

        SQLiteDatabase sqlDB = mDbHelper.getReadableDatabase();

        Cursor c = null;

        try {
            c = sqlDB.query(table.getFrom(), table.getProjection(), selection, selectionArgs, null, null, sortOrder);
            // Registering the table's content URI lets observers of the cursor be told when that
            // table changes.
            c.setNotificationUri(getContext().getContentResolver(), table.getContentUri());

            // Moving to the first row makes the query run here, inside the try, so a failure is
            // logged rather than thrown to the caller.
            c.moveToFirst();
        } catch (Exception e) {
            BizCalApplication.logNonFatalException(e, getContext());
        }

        // After a caught exception this may be null.
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uriType = URI_MATCHER.match(uri);

        // Only list URIs are accepted; the row id comes from the insert itself.
        if(uriType >= 11) {
            throw new IllegalArgumentException("Unknown URI " + uri + ", only allowed for regular uris");
        }

        TasksContract.Table table = TasksContract.Table.values()[uriType];

        SQLiteDatabase sqlDB = mDbHelper.getWritableDatabase();
        long id = 0;

        try {
            sqlDB.beginTransaction();

            id = insert(sqlDB, table, uri, values);

            // If the insert throws, this is skipped and endTransaction in the finally block rolls
            // the insert back.
            sqlDB.setTransactionSuccessful();
        } finally {
            if (sqlDB.inTransaction()) {
                sqlDB.endTransaction();
            }
        }

        notifyChange(uri, false);

        // For example an insert on ".../tasks" that gets row 42 returns ".../tasks/42".
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int uriType = URI_MATCHER.match(uri);

        if(uriType >= 11) {
            throw new IllegalArgumentException("Unknown URI " + uri + ", only allowed for regular uris");
        }

        TasksContract.Table table = TasksContract.Table.values()[uriType];

        SQLiteDatabase sqlDB = mDbHelper.getWritableDatabase();
        int rowsInserted = 0;

        try {
            sqlDB.beginTransaction();

            rowsInserted = bulkInsert(sqlDB, table, uri, values);

            sqlDB.setTransactionSuccessful();
            // This queues a delayed notification; the call after the transaction cancels it and
            // queues a new one for the same base path, so observers get one notification.
            notifyChange(uri, false);
        } finally {
            if (sqlDB.inTransaction()) {
                sqlDB.endTransaction();
            }
        }

        notifyChange(uri, false);

        return rowsInserted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int uriType = URI_MATCHER.match(uri);

        boolean isBirthday = false;

        // An update on the birthdays list is handled like a birthday id URI but applies the
        // caller's selection directly instead of a row id.
        if(uriType == 8) {
            uriType = 19;
            isBirthday = true;
        }

        // List URIs other than birthdays are rejected, as is "reminders-task".
        if(uriType < 11 || uriType == 25) {
            throw new IllegalArgumentException("Unknown URI " + uri + ", only allowed for id uris");

        }

        boolean notifyChange = true;

        // A "notify_change" query parameter can turn the change notification off or on.
        String notifyParam = Util.getQueryParameter(uri, "notify_change");
        if (notifyParam != null) {
            // Parameter wins over default
            notifyChange = Boolean.parseBoolean(notifyParam);
        }

        // Task list and birthday type row updates are notified at once instead of after the
        // one-second delay.
        boolean nowNotify = (uriType == 18 || uriType == 12);

        // special uris (22 and above) work on the tasks table
        TasksContract.Table table = TasksContract.Table.values()[(uriType >= 22 ? 13 : uriType) - 11];

        SQLiteDatabase sqlDB = mDbHelper.getWritableDatabase();

        int rowsUpdated = 0;

        try {
            sqlDB.beginTransaction();

            // Check, move and trash all have their arguments in the URI path, and their
            // notification goes to the tasks list URI instead of the special URI.
            if (uriType == 22) {
                rowsUpdated = checkTask(sqlDB, table, uri);
                uri = TasksContract.Tasks.CONTENT_URI;
            } else if (uriType == 23) {
                rowsUpdated = moveTask(sqlDB, table, uri);
                uri = TasksContract.Tasks.CONTENT_URI;
            } else if (uriType == 24) {
                rowsUpdated = trashTask(sqlDB, table, uri);
                uri = TasksContract.Tasks.CONTENT_URI;
            } else if (uriType == 27) {
                // The notification for this one goes to the "timezone-update" URI itself, under
                // its own base path.
                rowsUpdated = updateTimezone(sqlDB);
            } else if (isBirthday) {
                rowsUpdated = sqlDB.update(table.getTable(), values, selection, selectionArgs);
            } else if (uriType == 28 || uriType == 29) {
                // True selects task lists (code 28), false birthday types (code 29); rowsUpdated
                // stays 0 here.
                incrementNotificationChannelVersions(sqlDB, uriType == 28);
            } else {
                rowsUpdated = update(sqlDB, table, uri, values);
            }

            sqlDB.setTransactionSuccessful();
        } finally {
            if (sqlDB.inTransaction()) {
                sqlDB.endTransaction();
            }
        }

        // Notifications run after endTransaction, so observers who re-query see the committed
        // data.
        if(notifyChange) {
            notifyChange(uri, nowNotify);
        }

        return rowsUpdated;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = URI_MATCHER.match(uri);

        boolean isBirthdayReminders = false;
        // Deleting on the birthday reminders list is handled as a selection delete followed by a
        // refresh of every birthday's reminder flag.
        if(uriType == 9) {
            uriType = 20;
            isBirthdayReminders = true;
        }

        int rowsDeleted = 0;
        TasksContract.Table table;
        SQLiteDatabase sqlDB;

        if(uriType < 11 || uriType >= 22) {

            // The only list deletes allowed are on birthdays and tasks, which delete the rows
            // matching the caller's selection with no notification afterwards.
            if(uriType != 8 && uriType != 2) {
                throw new IllegalArgumentException("Unknown URI " + uri + ", only allowed for id uris");
            }

            table = TasksContract.Table.values()[uriType];

            sqlDB = mDbHelper.getWritableDatabase();

            try {
                sqlDB.beginTransaction();

                rowsDeleted = bulkDelete(sqlDB, table, selection, selectionArgs);

                sqlDB.setTransactionSuccessful();
            } finally {
                if (sqlDB.inTransaction()) {
                    sqlDB.endTransaction();
                }
            }

        } else {
            uriType -= 11;

            //Uri which shall be used for the notifyChange call
            Uri callbackUri = uri;
            table = TasksContract.Table.values()[uriType];

            sqlDB = mDbHelper.getWritableDatabase();

            try {
                sqlDB.beginTransaction();

                if(isBirthdayReminders) {
                    rowsDeleted = sqlDB.delete(table.getTable(), selection, selectionArgs);

                    // Distinct birthday ids, so each birthday is refreshed once.
                    Cursor c = sqlDB.query(true, "birthdays", new String[] {"birthday_id"}, null, null, null, null, null, null);

                    if(c != null) {
                        c.moveToPosition(-1);

                        // refresh the reminder flag of every birthday
                        while (c.moveToNext()) {
                            String id = c.getString(c.getColumnIndex("birthday_id"));
                            Cursor c2 = sqlDB.query("birthday_reminders", null, "birthday_id=? AND sync_deleted_flag=0", new String[] {id}, null, null, null);

                            ContentValues values = new ContentValues(1);
                            // The flag is 1 if the birthday still has at least one reminder not
                            // marked deleted for sync, else 0.
                            values.put("birthday_has_reminders", (c2.getCount() > 0 ? 1 : 0));
                            c2.close();
                            sqlDB.update("birthdays", values, "birthday_id=? AND sync_deleted_flag=0", new String[] {id});
                        }
                        c.close();
                    }
                } else {
                    rowsDeleted = delete(sqlDB, table, uri);
                }

                sqlDB.setTransactionSuccessful();
            } finally {
                if (sqlDB.inTransaction()) {
                    sqlDB.endTransaction();
                }
            }

            // For a birthday reminders list delete this notifies the list URI.
            notifyChange(callbackUri, false);
        }

        return rowsDeleted;
    }

    /**
     * Synchronized because provider calls can come from several binder threads while mUriMap and
     * mNotifyHandler are shared.
     */
    private synchronized void notifyChange(Uri uri, boolean isFastUpdate) {
        if (uri != null) {
            // Reformat URI to BaseUri
            List<String> pathSegments = uri.getPathSegments();

            if (pathSegments != null && pathSegments.size() > 0) {
                String baseUri = pathSegments.get(0);

                // Get Handler ID
                Integer uriCode = mUriMap.get(baseUri);
                // For example the first "tasks" change gets code 0 and a later first "reminders"
                // change gets code 1.
                if (uriCode == null) {
                    uriCode = mUriMap.size();
                    mUriMap.put(baseUri, uriCode);
                }

                // Initialize Handler
                if (mNotifyHandler == null) {
                    // A new handler has no pending messages, so there is nothing to remove here.
                    mNotifyHandler = new NotifyHandler(Looper.getMainLooper());
                } else {
                    // Clear pending messages for this uri, a new one is sent below.
                    mNotifyHandler.removeMessages(uriCode);
                }

                // Create Message
                Message msg = mNotifyHandler.obtainMessage();

                Bundle bundle = new Bundle();
                bundle.putString("notify.uri", uri.toString());

                msg.setData(bundle);
                // Because the code is per base path, changes to ".../tasks/5" and then
                // ".../tasks/6" within a second leave only the ".../tasks/6" message.
                msg.what = uriCode; // Used uri code as message code

                // Send Message
                if (isFastUpdate) {
                    mNotifyHandler.sendMessage(msg);
                } else {
                    mNotifyHandler.sendMessageDelayed(msg, 1000); // Send delayed by 1000ms
                }
            } else {
                // A URI with no path segments has no base path to merge on, so it is notified at
                // once on the calling thread.
                notifyChangePrompt(mDbHelper.mContext, uri);
            }
        }
    }

    /**
     * Runs on the main looper and turns each queued message back into a URI for
     * notifyChangePrompt.
     */
    private final class NotifyHandler extends Handler {

        NotifyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }

            Bundle bundle = msg.getData();

            if (bundle == null) {
                return;
            }

            TasksProvider.notifyChangePrompt(mDbHelper.mContext, Uri.parse(bundle.getString("notify.uri")));
        }
    }

    public static void notifyChangePrompt(Context context, Uri uri) {
        if (context != null && uri != null) {
            // The third argument asks for a sync to the network only when the change did not come
            // from the sync adapter, so the adapter's own writes do not trigger another sync.
            context.getContentResolver().notifyChange(uri, null,
                    !isCallerSyncAdapter(uri));

            uri = Uri.parse(uri.toString().replace(uri.getPath(), ""));

            // Explicit intents with the component class set go only to the app's own receivers.
            Intent intent = new Intent("com.welmerel.bizcal.TASK_PROVIDER_CHANGED", uri, context, BizCalReceiver.class);
            context.sendBroadcast(intent);

            intent = new Intent("com.welmerel.bizcal.TASK_PROVIDER_CHANGED", uri, context, AlertReceiver.class);
            context.sendBroadcast(intent);

            // The ongoing notification receiver is told only while that reminder setting is
            // enabled.
            if(Settings.ReminderOngoing.getIsEnabled(context)) {
                intent = new Intent("com.welmerel.bizcal.TASK_PROVIDER_CHANGED", uri, context, OngoingNotificationReceiver.class);
                context.sendBroadcast(intent);
            }
        }
    }
}
