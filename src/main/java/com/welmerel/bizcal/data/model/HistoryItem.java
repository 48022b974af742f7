/*
 * Holds one row of the history table, with a type, text content, a timestamp and a use count. It
 * can be filled from a cursor, turned into ContentValues for the provider, passed through a
 * Parcel, or, through the static projection and row helper, written as a string row into a
 * MatrixCursor.
 */
package com.welmerel.bizcal.data.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.welmerel.bizcal.data.provider.TasksContract.History;

public class HistoryItem implements Parcelable {
    private String id;
    private int type;
    private String content;
    private long timestamp;
    private int count;

    /**
     * Column order here matches the parameter order of getArrayForMatrixCursor, so rows built with
     * that helper line up with this projection.
     */
    public static final String[] MATRIX_CURSOR_PROJECTION_AUTOCOMPLETION = new String[] {
            History.Columns.ID.toString(),
            History.Columns.TYPE.toString(),
            History.Columns.CONTENT.toString(),
            History.Columns.TIMESTAMP.toString(),
            History.Columns.COUNT.toString(),
    };

    public HistoryItem() {
    }

    /**
     * id stays null and timestamp and count stay 0 until they are set or read from a cursor.
     */
    public HistoryItem(int type, String content) {
        this.type = type;
        this.content = content;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Columns are read by the fixed indices from History.Columns, so the cursor must use that
     * projection order.
     */
    public HistoryItem fromCursor(Cursor c) {
        this.id = c.getString(History.Columns.ID.getIndex());
        this.type = c.getInt(History.Columns.TYPE.getIndex());
        this.content = c.getString(History.Columns.CONTENT.getIndex());
        this.timestamp = c.getLong(History.Columns.TIMESTAMP.getIndex());
        this.count = c.getInt(History.Columns.COUNT.getIndex());
        return this;
    }

    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        // The id is put even when null.
        values.put("_id", id);
        values.put("type", type);
        // Only the content is trimmed on write; content must be set before this is called.
        values.put("content", content.trim());
        values.put("timestamp", timestamp);
        values.put("count", count);
        return values;
    }

    /**
     * Every value is passed as a string in the MATRIX_CURSOR_PROJECTION_AUTOCOMPLETION column
     * order.
     */
    public static String[] getArrayForMatrixCursor(String id, String type, String content, String timestamp, String count) {
        return new String[] {id, type, content, timestamp, count};
    }

    public static final Creator<HistoryItem> CREATOR = new Creator<HistoryItem>() {
        @Override
        public HistoryItem createFromParcel(Parcel in) {
            return new HistoryItem(in);
        }

        @Override
        public HistoryItem[] newArray(int size) {
            return new HistoryItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order of the Parcel constructor.
        dest.writeString(id);
        dest.writeInt(type);
        dest.writeString(content);
        dest.writeLong(timestamp);
        dest.writeInt(count);
    }

    protected HistoryItem(Parcel in) {
        id = in.readString();
        type = in.readInt();
        content = in.readString();
        timestamp = in.readLong();
        count = in.readInt();
    }
}
