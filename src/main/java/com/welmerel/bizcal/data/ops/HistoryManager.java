/*
 * Records and queries history entries through the ContentResolver at
 * TasksContract.History.CONTENT_URI, turning each row into a HistoryItem with fromCursor. The
 * getItemsCursor overloads build a selection from an entry type, an optional prefix filter and a
 * sort choice, and the shorter overloads fill in defaults. The getItems methods drain such a
 * cursor into a list and close it, so callers never hold one. Writes go by id: a missing id means
 * a new row with a fresh random UUID, and an existing id is appended to the content URI to update
 * or delete that single row.
 */
package com.welmerel.bizcal.data.ops;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.welmerel.bizcal.data.model.HistoryItem;
import com.welmerel.bizcal.data.provider.TasksContract;

import java.util.ArrayList;
import java.util.UUID;

public class HistoryManager {

    /**
     * Context used only to reach the ContentResolver on every call; it is kept for the object's
     * lifetime.
     */
    private Context mContext;

    public HistoryManager(Context context) {
        mContext = context;
    }

    public ArrayList<HistoryItem> getItems(int type, int upperLimit, int sortBy) {
        // Rows come back in the order chosen by sortBy and with no text filter; the cursor is
        // closed before returning.
        Cursor cursor = getItemsCursor(type, upperLimit, sortBy);
        // Puts the cursor before the first row so the moveToNext loop reads row 0 first.
        cursor.moveToPosition(-1);
        ArrayList<HistoryItem> items = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            items.add(new HistoryItem().fromCursor(cursor));
        }
        cursor.close();
        return items;
    }

    public ArrayList<HistoryItem> getItems() {
        // Unfiltered: rows of every type, in the provider's default order.
        Cursor cursor = mContext.getContentResolver().query(TasksContract.History.CONTENT_URI, null, null, null,null);
        cursor.moveToPosition(-1);
        ArrayList<HistoryItem> items = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            items.add(new HistoryItem().fromCursor(cursor));
        }
        cursor.close();
        return items;
    }

    public Cursor getItemsCursor(int type, int upperLimit, int sortBy) {
        return getItemsCursor(type, upperLimit, sortBy, null);
    }

    public Cursor getItemsCursor(int type, int upperLimit, int sortBy, CharSequence filterText) {
        return getItemsCursor(type, upperLimit, sortBy, filterText, true);
    }

    /**
     * A null or empty filter adds no text condition. Content exactly equal to the filter is always
     * excluded. With filter "tea" and enable3LetterLike false, the arguments are "tea%", "% tea%"
     * and "tea", matching content that starts with "tea" or has a word starting with "tea" after a
     * space. Filters shorter than 3 characters, or any filter when enable3LetterLike is true, get
     * only the prefix match.
     */
    public Cursor getItemsCursor(int type, int upperLimit, int sortBy, CharSequence filterText, boolean enable3LetterLike) {
        // The int type is concatenated into the SQL, while filter text is always passed as bound
        // arguments.
        String selection = "type=" + type;
        String[] selectionArgs = null;

        if (filterText != null && filterText.length() > 0) {
            String filterTextString = filterText.toString();
            if (filterText.length() >= 3 && !enable3LetterLike) {
                selection = selection + " AND (content LIKE ? OR content LIKE ?) AND content != ?";
                selectionArgs = new String[]{filterTextString + "%", "% " + filterTextString + "%", filterTextString};
            } else {
                selection = selection + " AND content LIKE ? AND content != ?";
                selectionArgs = new String[]{filterTextString + "%", filterTextString};
            }
        }

        // Any sortBy other than 1 or 2 keeps this alphabetical order.
        String sortOrder = "content ASC, timestamp DESC, count DESC";
        // 1: sort by recency, 2: sort by frequency
        if (sortBy == 1) {
            sortOrder = "timestamp DESC, count DESC, content ASC";
        } else if (sortBy == 2) {
            sortOrder = "count DESC, timestamp DESC, content ASC";
        }

        return mContext.getContentResolver().query(
                TasksContract.History.CONTENT_URI, null, selection, selectionArgs, sortOrder);
    }

    /**
     * @return the item, or null if it was not found
     */
    public HistoryItem getItem(int type, String text) {
        // Trimming lets input with surrounding spaces still match exactly. If several rows of this
        // type share the content, the one with the highest count, then the newest, is returned.
        text = text.trim();

        String selection = "type=" + type + " AND content = ?";
        Cursor cursor = mContext.getContentResolver().query(TasksContract.History.CONTENT_URI, null, selection, new String[]{text},
                "count DESC, timestamp DESC, content ASC");
        HistoryItem item = null;
        if (cursor.moveToFirst()) {
            item = new HistoryItem().fromCursor(cursor);
        }
        cursor.close();

        return item;
    }

    public void addOrEditItem(HistoryItem item) {
        // Setting the id on the caller's object means a later call with the same object updates
        // the row instead of inserting a second one.
        if (item.getId() == null) {
            item.setId(UUID.randomUUID().toString());
            ContentValues values = item.toValues();
            mContext.getContentResolver().insert(TasksContract.History.CONTENT_URI, values);
        } else {
            // The id as a path segment addresses one row, so no selection is passed.
            Uri historyItemUri = TasksContract.History.CONTENT_URI.buildUpon().appendPath(item.getId()).build();
            mContext.getContentResolver().update(historyItemUri, item.toValues(), null, null);
        }
    }

    /**
     * Every item gets a new UUID, replacing any id it already had, so all of them are inserted as
     * new rows in a single bulkInsert call.
     */
    public void bulkInsert(HistoryItem[] items) {
        ContentValues[] values = new ContentValues[items.length];
        for (int i = 0; i < items.length; i++) {
            items[i].setId(UUID.randomUUID().toString());
            values[i] = items[i].toValues();
        }
        mContext.getContentResolver().bulkInsert(TasksContract.History.CONTENT_URI, values);
    }

    public void deleteItem(HistoryItem item) {
        String id = item.getId();
        // An item without an id was never stored, so there is no row to delete.
        if (id == null) {
            return;
        }

        Uri historyItemUri = TasksContract.History.CONTENT_URI.buildUpon().appendPath(id).build();
        mContext.getContentResolver().delete(historyItemUri, null, null);
    }

}
