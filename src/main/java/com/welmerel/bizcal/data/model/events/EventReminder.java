/*
 * Holds one reminder of an event in the Android calendar provider, using the id, event id, minutes
 * and method fields of BaseReminder. fromCursor fills it from a row, and toValues gives the column
 * values for an insert or update. The save and delete operations are built from a text reminder id
 * that is parsed each time, and save and delete hand them to a CalendarQueryHandler.
 */
package com.welmerel.bizcal.data.model.events;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract.Reminders;

import com.welmerel.bizcal.data.model.BaseReminder;
import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.data.ops.CalendarQueryHandler;

/**
 * A reminder row of the Android calendar (CalendarContract.Reminders).
 */
public class EventReminder extends BaseReminder {

    /**
     * Reads the columns _ID, EVENT_ID, MINUTES, METHOD in this order.
     */
    public EventReminder fromCursor(Cursor cursor) {
        // The ids are kept as text and only parsed when an operation is built.
        reminderId = cursor.getString(0);
        itemId = cursor.getString(1);
        minutes = cursor.getInt(2);
        method = cursor.getInt(3);
        return this;
    }

    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        // itemId must be numeric, or Long.parseLong throws NumberFormatException.
        values.put(Reminders.EVENT_ID, Long.parseLong(itemId));
        values.put(Reminders.MINUTES, minutes);
        values.put(Reminders.METHOD, method);
        return values;
    }

    /**
     * A null, negative or non-numeric reminder id counts as not yet stored and leads to an
     * insert; without an event id nothing can be saved and null is returned.
     */
    @Override
    public CalendarOperation getSaveContentProviderOperation() {
        if (itemId == null) {
            return null;
        }
        // A null or non-numeric id makes parseLong throw NumberFormatException, which is caught,
        // so -1 stays. For example, "abc" leads to an insert and "17" to an update of
        // Reminders/17.
        long id = -1;
        try {
            id = Long.parseLong(reminderId);
        } catch (NumberFormatException ignored) {
        }
        if (id < 0) {
            // Clears the id that could not be used, so the object carries no id until one is set.
            reminderId = null;
            return new CalendarOperation(this, 2, ContentProviderOperation.newInsert(Reminders.CONTENT_URI)
                    .withValues(toValues())
                    .build());
        } else {
            // Appends the original text, which is known here to parse as a number of zero or more.
            Uri uri = Uri.withAppendedPath(Reminders.CONTENT_URI, reminderId);
            return new CalendarOperation(this, 3, ContentProviderOperation.newUpdate(uri)
                    .withValues(toValues())
                    .build());
        }
    }

    @Override
    public void save(Context context) {
        CalendarOperation operation = getSaveContentProviderOperation();
        if (operation != null) {
            new CalendarQueryHandler(context).startOperation(operation);
        }
    }

    public CalendarOperation getDeleteContentProviderOperation() {
        // Uses the same parse rule as saving. A reminder without a usable id has no row, so null
        // is returned and delete does nothing.
        long id = -1;
        try {
            id = Long.parseLong(reminderId);
        } catch (NumberFormatException ignored) {
        }
        if (id < 0) {
            return null;
        }
        Uri uri = Uri.withAppendedPath(Reminders.CONTENT_URI, reminderId);
        return new CalendarOperation(this, 4, ContentProviderOperation.newDelete(uri).build());
    }

    @Override
    public void delete(Context context) {
        CalendarOperation operation = getDeleteContentProviderOperation();
        if (operation != null) {
            new CalendarQueryHandler(context).startOperation(operation);
        }
    }

    public EventReminder() {
    }

    protected EventReminder(Parcel in) {
        // EventReminder adds no fields, so only the base data is read.
        super.baseReminder(in);
    }

    /**
     * The Creator is typed on BaseReminder but always builds an EventReminder.
     */
    public static final Parcelable.Creator<BaseReminder> CREATOR = new Parcelable.Creator<BaseReminder>() {
        @Override
        public BaseReminder createFromParcel(Parcel source) {
            return new EventReminder(source);
        }

        @Override
        public BaseReminder[] newArray(int size) {
            return new BaseReminder[size];
        }
    };
}
