/*
 * Maps one task list between provider rows and a model object, and writes it back through content
 * provider operations. fromCursor reads a row from the tasks provider, and fromBizTaskCursor reads
 * a row with a different column set and fills in fixed account, time-zone and access values.
 * toValues builds the row that every save path writes. An unset id means insert and an existing id
 * means update. The non-blocking paths send a CalendarOperation tagged 2, 3 or 4 to a
 * CalendarQueryHandler worker, while saveBlocking writes straight through the ContentResolver on
 * the calling thread.
 */
package com.welmerel.bizcal.data.model.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.data.ops.CalendarQueryHandler;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.util.ColorUtil;
import com.welmerel.bizcal.util.NotificationChannelUtil;

import java.util.UUID;

public class Tasklist extends BaseCollection {

    /**
     * Fills this instance in place and returns it, so a fresh Tasklist can be filled and used in
     * one expression; column positions come from the contract's fixed column indexes, so the
     * cursor must use that projection.
     */
    public Tasklist fromCursor(Cursor cursor, Context context) {
        accountId = cursor.getString(TasksContract.Tasklists.Columns.ACCOUNT_ID.getIndex());
        accountName = cursor.getString(TasksContract.Tasklists.Columns.ACCOUNT_NAME.getIndex());
        accountType = cursor.getString(TasksContract.Tasklists.Columns.ACCOUNT_TYPE.getIndex());
        id = cursor.getString(TasksContract.Tasklists.Columns.TASKLIST_ID.getIndex());
        name = cursor.getString(TasksContract.Tasklists.Columns.TASKLIST_NAME.getIndex());
        databaseName = name;

        // Keeps the raw stored color in originalColor and derives the display color: a negative
        // value (the usual case for an int ARGB color with a non-zero alpha byte) is used as is or
        // darkened when the calendar color theme setting is on, and any other value is negated,
        // e.g. a stored 5 becomes -5.
        originalColor = cursor.getInt(TasksContract.Tasklists.Columns.TASKLIST_COLOR.getIndex());
        if (originalColor < 0) {
            if (SettingsHelper.UiCalendarColors.getCalendarColorTheme(context)) {
                color = ColorUtil.getDarkerCalendarColor((originalColor));
            } else {
                color = originalColor;
            }
        } else {
            color = originalColor * -1;
        }

        timeZone = cursor.getString(TasksContract.Tasklists.Columns.TASKLIST_TIMEZONE.getIndex());
        ringtoneUri = cursor.getString(TasksContract.Tasklists.Columns.TASKLIST_CUSTOM_RINGTONE.getIndex());
        customNotificationChannelVersion = cursor.getInt(TasksContract.Tasklists.Columns.TASKLIST_CUSTOM_NOTIFICATION_CHANNEL_VERSION.getIndex());
        // Visibility and primary flags are stored as integers, and only the value 1 counts as
        // true.
        visible = cursor.getInt(TasksContract.Tasklists.Columns.TASKLIST_VISIBILITY.getIndex()) == 1;
        favorite = cursor.getInt(TasksContract.Tasklists.Columns.TASKLIST_FAVORITE.getIndex());
        isPrimary = cursor.getInt(TasksContract.Tasklists.Columns.TASKLIST_IS_PRIMARY.getIndex()) == 1;
        accessLevel = cursor.getInt(TasksContract.Tasklists.Columns.TASKLIST_ACCESS_LEVEL.getIndex());
        return this;
    }

    /**
     * Column keys are written as literals and must match the provider's column names; account name
     * and type are not included, so they are not saved by any save path.
     */
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("account_id", accountId);
        values.put("tasklist_id", id);
        values.put("tasklist_name", name);
        // The raw originalColor is written, not the derived display color, so saving and reading
        // back gives the same display color again.
        values.put("tasklist_color", originalColor);
        values.put("tasklist_timezone", timeZone);
        values.put("tasklist_custom_ringtone", ringtoneUri);
        values.put("tasklist_custom_notification_channel_version", customNotificationChannelVersion);
        values.put("tasklist_visibility", visible);
        values.put("tasklist_favorite", favorite);
        values.put("tasklist_is_primary", isPrimary);
        values.put("tasklist_access_level", accessLevel);
        return values;
    }

    @Override
    public void save(Context context) {
        // The ringtone is handled synchronously before the provider operation is queued, so it
        // runs even if the queued write later fails.
        saveRingtone(context);
        new CalendarQueryHandler(context).startOperation(getSaveContentProviderOperation());
    }

    @Override
    public CalendarOperation getSaveContentProviderOperation() {
        // A null id marks a list that has never been saved: it gets a random UUID and an insert
        // (code 2) against the collection URI.
        if (id == null) {
            //new tasklist
            id = UUID.randomUUID().toString();
            Uri uri = TasksContract.Tasklists.CONTENT_URI;
            return new CalendarOperation(this, 2, ContentProviderOperation.newInsert(uri).withValues(toValues()).build());
        } else {
            // Existing lists are updated by appending the id as a path segment, tagged with code 3
            // so the handler reports it through onUpdateComplete.
            Uri uri = TasksContract.Tasklists.CONTENT_URI.buildUpon().appendPath(id).build();
            return new CalendarOperation(this, 3, ContentProviderOperation.newUpdate(uri).withValues(toValues()).build());
        }
    }

    @Override
    public void save(Context context, boolean notifyChange) {
        saveRingtone(context);
        new CalendarQueryHandler(context).startOperation(getSaveContentProviderOperation(notifyChange));
    }

    /**
     * Builds the same insert or update as the no-argument version, then sets the flag that
     * AsyncQueryHandler passes back to the completion callback.
     */
    public CalendarOperation getSaveContentProviderOperation(boolean notifyChange) {
        CalendarOperation operation = getSaveContentProviderOperation();
        operation.setNotifyChange(notifyChange);
        return operation;
    }

    /**
     * Same insert-or-update choice as getSaveContentProviderOperation, but it runs on the calling
     * thread and triggers no completion callback; a null context makes it return without doing
     * anything.
     */
    public void saveBlocking(Context context) {
        if (context == null) {
            return;
        }

        saveRingtone(context);

        if (id == null) {
            //new tasklist
            id = UUID.randomUUID().toString();
            context.getContentResolver().insert(TasksContract.Tasklists.CONTENT_URI, toValues());
        } else {
            Uri uri = TasksContract.Tasklists.CONTENT_URI.buildUpon().appendPath(id).build();
            context.getContentResolver().update(uri, toValues(), null, null);
        }
    }

    @Override
    public void delete(Context context) {
        new CalendarQueryHandler(context).startOperation(getDeleteContentProviderOperation());
    }

    /**
     * Deletes by the id path segment, tagged with code 4 so completion is routed to
     * onDeleteComplete.
     */
    public CalendarOperation getDeleteContentProviderOperation() {
        Uri uri = TasksContract.Tasklists.CONTENT_URI.buildUpon().appendPath(id).build();
        return new CalendarOperation(this, 4, ContentProviderOperation.newDelete(uri).build());
    }

    /**
     * Fills this instance from a cursor looked up by column name rather than by contract index.
     * Account id, time zone, ringtone and access level are fixed values here, not read from the
     * row.
     */
    public Tasklist fromBizTaskCursor(Cursor cursor, Context context) {
        accountId = "local_account";
        accountName = cursor.getString(cursor.getColumnIndex("ownerAccount"));
        // An owner account containing "@" is treated as a com.google account and anything else as
        // LOCAL; ownerAccount must be non-null, or contains throws.
        if (accountName.contains("@")) {
            accountType = "com.google";
        } else {
            accountType = "LOCAL";
        }
        name = cursor.getString(cursor.getColumnIndex("title"));
        databaseName = name;

        // The color column is read as a string and parsed, so a non-numeric value throws
        // NumberFormatException; the display color then follows the same rule as in fromCursor.
        originalColor = Integer.valueOf(cursor.getString(cursor.getColumnIndex("list_color")));
        if (originalColor < 0) {
            if (SettingsHelper.UiCalendarColors.getCalendarColorTheme(context)) {
                color = ColorUtil.getDarkerCalendarColor((originalColor));
            } else {
                color = originalColor;
            }
        } else {
            color = originalColor * -1;
        }

        timeZone = "UTC";
        ringtoneUri = null;
        visible = cursor.getInt(cursor.getColumnIndex("calendar_visibility")) == 1;
        favorite = cursor.getInt(cursor.getColumnIndex("favorite"));
        // A favorite value of 0 in this source is stored as -1, and every other value is kept
        // unchanged.
        if (favorite == 0) {
            favorite = -1;
        }
        isPrimary = cursor.getInt(cursor.getColumnIndex("default_tasklist")) == 1;
        accessLevel = 700;
        return this;
    }

    @Override
    public String getCustomNotificationChannelBaseId() {
        // The notification channel base id is built from account type, account name and list id,
        // so changing any of these gives a different channel id.
        return NotificationChannelUtil.getChannelBaseId("task_list", accountType, accountName, id, null);
    }

    public Tasklist() {
    }

    // Parcelable stuff
    protected Tasklist(Parcel in) {
        // Only the state restored by BaseCollection is read back; this class adds no parcel fields
        // of its own.
        super(in);
    }
	/**
	 * Required by Parcelable so that Tasklist instances can be rebuilt from a Parcel, including
	 * arrays of them.
	 */
	public static final Parcelable.Creator<Tasklist> CREATOR = new Parcelable.Creator<Tasklist>() {
        @Override
        public Tasklist createFromParcel(Parcel source) {
            return new Tasklist(source);
        }

        @Override
        public Tasklist[] newArray(int size) {
            return new Tasklist[size];
        }
	};
}
