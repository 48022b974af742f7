/*
 * Base class for syncing one kind of item through a content provider. getItems loads matching rows
 * into the items list, building each item from a cursor via the factory instance. Subclasses
 * decide through getUri how the provider URI is marked for queries and updates. The
 * clearItemSyncState methods reset a row's sync flag and external id after a sync, or remove the
 * row if it was deleted.
 */
package com.welmerel.bizcal.data.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.welmerel.bizcal.data.model.sync.SyncItem;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSimpleSync<T extends SyncItem<T>> {
    protected ContentResolver mContentResolver;
    protected Uri uri;
    protected List<T> items;
    protected String kind;
    protected T factory;
    protected Class<T> cls;

    public AbstractSimpleSync(ContentResolver contentResolver, Uri uri, String kind, T factory, Class<T> cls) {
        mContentResolver = contentResolver;
        this.uri = uri;
        this.kind = kind;
        this.factory = factory;
        this.cls = cls;
    }

    protected abstract Uri getUri(Uri uri);

    protected Uri getNoneUri(Uri uri) {
        // Adds the caller_is_sync_adapter query parameter with the value "none".
        return uri.buildUpon().appendQueryParameter("caller_is_sync_adapter", "none").build();
    }

    public void getItems(Context ctx, String accountId) {
        String selection = null;
        String[] selectionArgs = null;

        // A null account id loads rows of every account.
        if(accountId != null) {
            selection = "account_id = ?";
            selectionArgs = new String[] {accountId};
        }

        String sortOrder = null;

        // Only the "kind_task" kind gets an order: by parent id, then by title.
        if(kind.equals("kind_task")) {
            sortOrder = "task_parent_id ASC, task_title ASC";
        }

        Cursor cursor = mContentResolver.query(getUri(uri), null, selection, selectionArgs, sortOrder);

        cursor.moveToPosition(-1);

        List<T> items = new ArrayList<>(cursor.getCount());

        while (cursor.moveToNext()) {
            // A new instance is created per row, so each list entry is a separate object.
            T e = factory.newInstance().fromCursor(cursor, ctx);
            items.add(e);
        }

        cursor.close();

        // Replaces the previous list as a whole once all rows are read.
        this.items = items;
    }

    public void clearItemSyncState(String item_id, String external_id, boolean deleted, boolean final_marked) {
        // A final-marked item keeps its row but loses its external id, whatever the deleted flag
        // says.
        if(final_marked) {
            Uri uri = this.uri.buildUpon().appendPath(item_id).build();
            ContentValues cv = new ContentValues();
            cv.put("sync_changed_flag", 0);
            cv.putNull("sync_external_id");
            mContentResolver.update(getUri(uri), cv, null, null);
        }
        else {
            clearItemSyncState(item_id, external_id, deleted);
        }
    }

    public void clearItemSyncState(String item_id, String external_id, boolean deleted) {
        Uri uri = this.uri.buildUpon().appendPath(item_id).build();

        // Surviving items store the external id returned by the sync and clear the changed flag;
        // deleted items are removed from the provider.
        if(!deleted) {
            ContentValues cv = new ContentValues();
            cv.put("sync_changed_flag", 0);
            cv.put("sync_external_id", external_id);
            mContentResolver.update(getUri(uri), cv, null, null);
        }
        else {
            mContentResolver.delete(getUri(uri), null, null);
        }
    }
}
