/*
 * Maps an account between provider cursor rows, ContentValues and provider operations. fromCursor
 * and toValues convert the three account fields. The save and delete methods wrap an insert,
 * update or delete in a CalendarOperation that CalendarQueryHandler starts. The get...Operation
 * methods build the same operation without starting it, so callers can also use them on their own.
 */
package com.welmerel.bizcal.data.model.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.data.ops.CalendarQueryHandler;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.util.Util;

public class Account {

    private String id;
    private String name;
    private String type;

    public Account fromCursor(Cursor cursor){
        // Columns are read by the fixed indexes that TasksContract defines, so the cursor must
        // follow that contract's projection order.
        id = cursor.getString(TasksContract.Accounts.Columns.ACCOUNT_ID.getIndex());
        name = cursor.getString(TasksContract.Accounts.Columns.ACCOUNT_NAME.getIndex());
        type = cursor.getString(TasksContract.Accounts.Columns.ACCOUNT_TYPE.getIndex());
        return this;
    }

    public ContentValues toValues(){
        ContentValues values = new ContentValues();
        values.put("account_id", id);
        values.put("account_name", name);
        values.put("account_type", type);
        return values;
    }

    public void save(Context context) {
        new CalendarQueryHandler(context).startOperation(getSaveContentProviderOperation());
    }

    public CalendarOperation getSaveContentProviderOperation() {
        // A missing id marks a new account: the id is filled from the hash of the name before
        // toValues runs, so the inserted row carries it, and a later call on the same object
        // builds an update instead.
        if (id == null) {
            id = Util.makeSHA1Hash(name);
            Uri uri = TasksContract.Accounts.CONTENT_URI;
            // 2 = insert operation
            return new CalendarOperation(this, 2, ContentProviderOperation.newInsert(uri)
                    .withValues(toValues())
                    .build());
        } else {
            Uri uri = TasksContract.Accounts.CONTENT_URI.buildUpon().appendPath(id).build();
            // 3 = update operation
            return new CalendarOperation(this, 3, ContentProviderOperation.newUpdate(uri)
                    .withValues(toValues())
                    .build());
        }
    }

    public void delete(Context context) {
        new CalendarQueryHandler(context).startOperation(getDeleteContentProviderOperation());
    }

    public CalendarOperation getDeleteContentProviderOperation() {
        // Targets the single row by appending the id to the accounts URI, as the update branch
        // does.
        Uri uri = TasksContract.Accounts.CONTENT_URI.buildUpon().appendPath(id).build();
        // 4 = delete operation
        return new CalendarOperation(this, 4, ContentProviderOperation.newDelete(uri).build());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
