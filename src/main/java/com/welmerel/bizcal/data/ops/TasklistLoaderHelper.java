/*
 * Loads tasklists from the tasks provider's tasklist table into Tasklist, BaseCollection and
 * SyncTasklist objects. Single lookups use parameterized selections and return null when nothing
 * matches, while the list loaders read every row, filter in Java, and optionally sort with the
 * shared COMPARATOR, which puts lists with a favorite value ahead of others and then orders by
 * name. Each method closes the cursors it opens.
 */
package com.welmerel.bizcal.data.ops;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.sync.SyncTasklist;
import com.welmerel.bizcal.data.model.tasks.Tasklist;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TasklistLoaderHelper {

    /**
     * Returns null for a null context, null resolver, null cursor or no matching row; only the
     * first matching row is read.
     */
    public static Tasklist loadTasklist(Context context, String id) {
        if (context == null) {
            return null;
        }
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return null;
        }

        String selection = "tasklist_id = ?";
        String[] selectionArgs = {id};
        Cursor cursor = contentResolver.query(TasksContract.Tasklists.CONTENT_URI, null, selection, selectionArgs, null);
        Tasklist tasklist = null;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                tasklist = new Tasklist().fromCursor(cursor, context);
            }
            cursor.close();
        }

        return tasklist;
    }

    public static Tasklist[] loadTasklists(Context context, String userMustNotHideTasklist, boolean onlyVisible, boolean showFavoritesFirst, boolean onlyFavorites) {
        ArrayList<Tasklist> tasklistList = loadTasklistsList(context, userMustNotHideTasklist, onlyVisible, showFavoritesFirst, onlyFavorites);
        // Converts the filtered list to an array, keeping its order.
        return tasklistList.toArray(new Tasklist[tasklistList.size()]);
    }

    /**
     * Reads every tasklist; when ignoreEmpty is set the local list is dropped if it holds no
     * untrashed task, and the COMPARATOR sort runs only when loadSyncTasklist is true.
     */
    public static ArrayList<BaseCollection> loadTasklistsAsBaseCollectionList(Context context, boolean loadSyncTasklist, boolean ignoreEmpty) {

        ArrayList<BaseCollection> tasklistList = new ArrayList<>();
        if (context == null) {
            return tasklistList;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return tasklistList;
        }

        Cursor cursor = contentResolver.query(TasksContract.Tasklists.CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            cursor.moveToPosition(-1);

            while (cursor.moveToNext()) {
                BaseCollection tasklist = new Tasklist().fromCursor(cursor, context);

                if (ignoreEmpty && "local_tasklist".equals(tasklist.getId())) {
                    String[] projection = {"task_id"};
                    String selection = "tasklist_id=? AND task_trashed=0";
                    String[] selectionArgs = {"local_tasklist"};

                    // Only existence matters, so just the task id column is projected; if this
                    // query returns null the local list is kept.
                    Cursor c = contentResolver.query(TasksContract.Tasks.CONTENT_URI, projection, selection, selectionArgs, null);

                    if (c != null) {
                        if (c.getCount() <= 0) {
                            c.close();
                            // Skips adding the local list; the count cursor is closed first
                            // because continue bypasses the close below.
                            continue;
                        }
                        c.close();
                    }
                }

                tasklistList.add(tasklist);
            }


            cursor.close();
        }

        if (loadSyncTasklist) {
            Collections.sort(tasklistList, COMPARATOR);
        }

        return tasklistList;
    }


    /**
     * Treats a favorite value of -1 as not a favorite. Two favorites sort by ascending value, e.g.
     * 0 before 2; a favorite sorts before a non-favorite; equal values or two non-favorites fall
     * back to a case-sensitive name comparison.
     */
    private static final Comparator<BaseCollection> COMPARATOR = new Comparator<BaseCollection>() {
        @Override
        public int compare(BaseCollection lhs, BaseCollection rhs) {
            if (lhs.getFavorite() != -1 && rhs.getFavorite() != -1) {
                if (lhs.getFavorite() > rhs.getFavorite()) {
                    return 1;
                } else if (lhs.getFavorite() < rhs.getFavorite()) {
                    return -1;
                }
            } else if (lhs.getFavorite() != -1) {
                return -1;
            } else if (rhs.getFavorite() != -1) {
                return 1;
            }
            return lhs.getName().compareTo(rhs.getName());
        }
    };

    /**
     * Returns the lists that pass the visibility rules, or the remaining hidden ones when none
     * pass, so the result is empty only when the query yields no rows.
     */
    public static ArrayList<Tasklist> loadTasklistsList(Context context, String userMustNotHideTasklist, boolean onlyVisible, boolean showFavoritesFirst, boolean onlyFavorites) {
        // With onlyVisible, rows are first limited in SQL to access level above 400 and then
        // filtered again in the loop.
        String selection = onlyVisible ? "tasklist_access_level > 400" : null;
        // The sort key puts lists from accounts of type com.google first, then orders by account
        // name and list name.
        String sortKey = showFavoritesFirst ?
                "CASE WHEN account_type = 'com.google' THEN 0 ELSE 1 END ASC, account_name ASC, tasklist_name ASC"
                : "tasklist_name ASC";

        ArrayList<Tasklist> visibleTaskLists = new ArrayList<>();
        ArrayList<Tasklist> invisibleTaskLists = new ArrayList<>();

        Cursor cursor = context.getContentResolver().query(TasksContract.Tasklists.CONTENT_URI, null, selection, null, sortKey);
        if (cursor != null) {
            cursor.moveToPosition(-1);

            while (cursor.moveToNext()) {
                Tasklist tasklist = new Tasklist().fromCursor(cursor, context);
                // Without onlyVisible every row counts as visible; with it, favorites (value above
                // -1) are always kept.
                if (!onlyVisible || tasklist.getFavorite() > -1) {
                    visibleTaskLists.add(tasklist);
                } else {
                    if (tasklist.isVisible()) {
                        visibleTaskLists.add(tasklist);
                    } else if (tasklist.getId().equals(Settings.EventDefaults.getStandardTaskList(context))) {
                        visibleTaskLists.add(tasklist);
                    } else if (tasklist.getId().equals(SettingsHelper.Eventdefaults.getLastUsedTasklistId(context))) {
                        visibleTaskLists.add(tasklist);
                    } else if (userMustNotHideTasklist != null && tasklist.getId().equals(userMustNotHideTasklist)) {
                        visibleTaskLists.add(tasklist);
                    } else {
                        invisibleTaskLists.add(tasklist);
                    }
                }
            }

            cursor.close();
        }

        // If filtering left nothing, the hidden lists are returned instead, so callers still get
        // lists to show.
        if (visibleTaskLists.size() == 0) {
            return invisibleTaskLists;
        }

        // COMPARATOR replaces the SQL order only when onlyFavorites is set.
        if (onlyFavorites) {
            Collections.sort(visibleTaskLists, COMPARATOR);
        }
        return visibleTaskLists;
    }

    /**
     * Load a sync tasklist
     *
     * @param context The context.
     * @param externalId The external sync id of the tasklist.
     */
    public static SyncTasklist loadSyncTaskList(Context context, String externalId) {
        String selection = "sync_external_id = ?";
        String[] selectionArgs = {externalId};
        Cursor cursor = context.getContentResolver().query(
                TasksContract.Tasklists.CONTENT_URI, null, selection, selectionArgs, null);
        SyncTasklist result = null;
        if (cursor != null) {
            cursor.moveToPosition(-1);
            // Every matching row overwrites the previous result, so with several matches the last
            // one is returned; null when none match or the cursor is null.
            while (cursor.moveToNext()) {
                result = new SyncTasklist().fromCursor(cursor, context);
            }
            cursor.close();
        }
        return result;
    }

}
