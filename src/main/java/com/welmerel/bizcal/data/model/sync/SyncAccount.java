/*
 * Extends the account model with sync flags read from the same cursor row: fromCursor fills the
 * base fields first, then the changed and deleted flags, and returns itself for SyncItem callers.
 */
package com.welmerel.bizcal.data.model.sync;

import android.content.Context;
import android.database.Cursor;

import com.welmerel.bizcal.data.model.tasks.Account;
import com.welmerel.bizcal.data.provider.TasksContract;

public class SyncAccount extends Account implements SyncItem<SyncAccount> {

    private boolean syncFlag;
    private boolean deleted;

    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public SyncAccount fromCursor(Cursor cursor, Context context){
        super.fromCursor(cursor);
        // Only a stored 1 sets a flag; 0 or any other value reads as false.
        syncFlag = cursor.getInt(TasksContract.Accounts.Columns.SYNC_CHANGED_FLAG.getIndex()) == 1;
        deleted = cursor.getInt(TasksContract.Accounts.Columns.SYNC_DELETED_FLAG.getIndex()) == 1;
        return this;
    }

    @Override
    public SyncAccount newInstance() {
        return new SyncAccount();
    }
}
