/*
 * Extends the tasklist model with sync state read from a joined row: the tasklist's changed flag
 * and external id, and a deleted state that also reflects its account.
 */
package com.welmerel.bizcal.data.model.sync;

import android.content.Context;
import android.database.Cursor;

import com.welmerel.bizcal.data.model.tasks.Tasklist;
import com.welmerel.bizcal.data.provider.TasksContract;

public class SyncTasklist extends Tasklist implements SyncItem<SyncTasklist> {

    private boolean syncFlag;
    private boolean deleted;
    private String externalId;

    public boolean isDeleted() {
        return deleted;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    @Override
    public SyncTasklist fromCursor(Cursor cursor, Context context){
        super.fromCursor(cursor, context);
        syncFlag = cursor.getInt(TasksContract.Tasklists.Columns.TASKLIST_SYNC_CHANGED_FLAG.getIndex()) == 1;
        // True when either the tasklist or its account carries the deleted flag, so a tasklist
        // under a deleted account is treated as deleted.
        deleted = cursor.getInt(TasksContract.Tasklists.Columns.TASKLIST_SYNC_DELETED_FLAG.getIndex()) == 1 ||
                  cursor.getInt(TasksContract.Tasklists.Columns.ACCOUNT_SYNC_DELETED_FLAG.getIndex()) == 1;
        externalId = cursor.getString(TasksContract.Tasklists.Columns.TASKLIST_SYNC_EXTERNAL_ID.getIndex());
        return this;
    }

    @Override
    public SyncTasklist newInstance() {
        return new SyncTasklist();
    }

}
