/*
 * Extends the task model with sync state. fromCursor reads the task's base fields, then its own
 * sync flags and external ids, plus its tasklist's and account's deleted flags from the same
 * joined row. toValues writes the task's own sync columns back. The combined deleted state is only
 * read, never stored.
 */
package com.welmerel.bizcal.data.model.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.provider.TasksContract;

public class SyncTask extends Task implements SyncItem<SyncTask> {

    private boolean syncFlag;
    private boolean deleted;
    private boolean ownDeleted;
    private String externalId;
    private String externalTasklistId;

    public boolean isDeleted() {
        return deleted;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getExternalTasklistId() {
        return externalTasklistId;
    }

    @Override
    public SyncTask fromCursor(Cursor cursor, Context context){
        super.fromCursor(cursor, context);
        syncFlag = cursor.getInt(TasksContract.Tasks.Columns.TASKS_SYNC_CHANGED_FLAG.getIndex()) == 1;
        ownDeleted = cursor.getInt(TasksContract.Tasks.Columns.TASKS_SYNC_DELETED_FLAG.getIndex()) == 1;
        // A task counts as deleted when it, its tasklist or its account is flagged; for example a
        // live task in a deleted tasklist reads as deleted while ownDeleted stays false.
        deleted = ownDeleted ||
                  cursor.getInt(TasksContract.Tasks.Columns.TASKLIST_SYNC_DELETED_FLAG.getIndex()) == 1 ||
                  cursor.getInt(TasksContract.Tasks.Columns.ACCOUNT_SYNC_DELETED_FLAG.getIndex()) == 1;
        externalId = cursor.getString(TasksContract.Tasks.Columns.TASKS_SYNC_EXTERNAL_ID.getIndex());
        // The tasklist's external id comes from the joined row and has no setter, and toValues
        // does not write it.
        externalTasklistId = cursor.getString(TasksContract.Tasks.Columns.TASKLIST_SYNC_EXTERNAL_ID.getIndex());
        return this;
    }

    @Override
    public ContentValues toValues(Context context){
        ContentValues values = super.toValues(context);
        // Only the task's own flags and external id are written back. The task's own deleted
        // flag is written, not the combined one, so a parent's deleted flag is not copied.
        values.put("sync_changed_flag", syncFlag ? 1 : 0);
        values.put("sync_deleted_flag", ownDeleted ? 1 : 0);
        values.put(TasksContract.Tasks.Columns.TASKS_SYNC_EXTERNAL_ID.getName(), externalId);
        return values;
    }

    @Override
    public SyncTask newInstance() {
        return new SyncTask();
    }
}
