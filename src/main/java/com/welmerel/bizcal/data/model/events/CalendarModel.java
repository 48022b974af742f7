package com.welmerel.bizcal.data.model.events;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;

import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.data.ops.CalendarQueryHandler;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.util.ColorUtil;
import com.welmerel.bizcal.util.NotificationChannelUtil;

import java.util.TimeZone;

/**
 * A calendar of the Android calendar provider. The user's own name, color, favorite position,
 * ringtone and notification choice live in the shared preferences "Name", "Color", "Favorite",
 * "Ringtone" and "Notification", keyed like Event.fromCursor reads them: calendar id + account
 * name (+ the provider's name or color for "Name" and "Color").
 */
public class CalendarModel extends BaseCollection {

    private String ownerAccount;
    /**
     * The calendar color as the provider stores it (after the EMUI color key mapping).
     */
    private int databaseColor;
    private boolean showNotifications = true;

    public CalendarModel fromCursor(Context context, Cursor cursor) {
        return fromCursor(context, cursor, false);
    }

    /**
     * Reads a full Calendars row by column name. On EMUI devices the color of a color key is
     * looked up in the "color_key_mapping" preferences, as Event.fromCursor does.
     */
    public CalendarModel fromCursor(Context context, Cursor cursor, boolean isEmui) {
        id = getString(cursor, Calendars._ID);
        accountName = getString(cursor, Calendars.ACCOUNT_NAME);
        accountId = accountName;
        accountType = getString(cursor, Calendars.ACCOUNT_TYPE);
        ownerAccount = getString(cursor, Calendars.OWNER_ACCOUNT);
        databaseName = getString(cursor, Calendars.CALENDAR_DISPLAY_NAME);
        timeZone = getString(cursor, Calendars.CALENDAR_TIME_ZONE);
        accessLevel = getInt(cursor, Calendars.CALENDAR_ACCESS_LEVEL);
        visible = getInt(cursor, Calendars.VISIBLE) == 1;
        isPrimary = ownerAccount != null && ownerAccount.equals(accountName);

        databaseColor = getInt(cursor, Calendars.CALENDAR_COLOR);
        if (isEmui) {
            String colorKey = getString(cursor, Calendars.CALENDAR_COLOR_KEY);
            if (colorKey != null) {
                SharedPreferences mapping = context.getSharedPreferences("color_key_mapping", Context.MODE_PRIVATE);
                databaseColor = mapping.getInt(ColorUtil.getKeyForColorKeyMapping(colorKey, 0, accountType), databaseColor);
            }
        }

        name = context.getSharedPreferences("Name", Context.MODE_PRIVATE).getString(id + accountName + databaseName, databaseName);
        originalColor = context.getSharedPreferences("Color", Context.MODE_PRIVATE).getInt(id + accountName + databaseColor, databaseColor);
        // Same display rule as Event.fromCursor: an opaque color may be darkened by the theme
        // setting, a non-negative value is negated.
        if (originalColor < 0) {
            if (SettingsHelper.UiCalendarColors.getCalendarColorTheme(context)) {
                color = ColorUtil.getDarkerCalendarColor(originalColor);
            } else {
                color = originalColor;
            }
        } else {
            color = originalColor * -1;
        }

        favorite = context.getSharedPreferences("Favorite", Context.MODE_PRIVATE).getInt(id + accountName, -1);
        ringtoneUri = context.getSharedPreferences("Ringtone", Context.MODE_PRIVATE).getString(id + accountName, null);
        showNotifications = context.getSharedPreferences("Notification", Context.MODE_PRIVATE).getBoolean(id + accountName, true);
        customNotificationChannelVersion = context.getSharedPreferences("NotificationChannelIds", Context.MODE_PRIVATE).getInt(getCustomNotificationChannelBaseId(), 0);
        return this;
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index == -1 ? null : cursor.getString(index);
    }

    private static int getInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index == -1 ? 0 : cursor.getInt(index);
    }

    /**
     * Calendars can only be created by a sync adapter, so local calendars are written as the
     * sync adapter of their own account.
     */
    private Uri asSyncAdapter(Uri uri) {
        return uri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, accountName)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, accountType)
                .build();
    }

    private ContentValues toInsertValues() {
        ContentValues values = new ContentValues();
        values.put(Calendars.ACCOUNT_NAME, accountName);
        values.put(Calendars.ACCOUNT_TYPE, accountType);
        values.put(Calendars.NAME, name);
        values.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(Calendars.CALENDAR_COLOR, originalColor);
        values.put(Calendars.CALENDAR_ACCESS_LEVEL, accessLevel > 0 ? accessLevel : Calendars.CAL_ACCESS_OWNER);
        values.put(Calendars.OWNER_ACCOUNT, accountName);
        values.put(Calendars.VISIBLE, visible ? 1 : 0);
        values.put(Calendars.SYNC_EVENTS, 1);
        values.put(Calendars.CALENDAR_TIME_ZONE, timeZone != null ? timeZone : TimeZone.getDefault().getID());
        return values;
    }

    /**
     * Stores the user's name, color, favorite, ringtone and notification choice of a calendar
     * that has an id.
     */
    private void savePreferences(Context context) {
        if (id == null) {
            return;
        }
        String key = id + accountName;
        context.getSharedPreferences("Name", Context.MODE_PRIVATE).edit().putString(key + databaseName, name).apply();
        context.getSharedPreferences("Color", Context.MODE_PRIVATE).edit().putInt(key + databaseColor, originalColor).apply();
        context.getSharedPreferences("Favorite", Context.MODE_PRIVATE).edit().putInt(key, favorite).apply();
        context.getSharedPreferences("Ringtone", Context.MODE_PRIVATE).edit().putString(key, ringtoneUri).apply();
        context.getSharedPreferences("Notification", Context.MODE_PRIVATE).edit().putBoolean(key, showNotifications).apply();
        if (customNotificationChannelVersion != 0) {
            context.getSharedPreferences("NotificationChannelIds", Context.MODE_PRIVATE).edit().putInt(getCustomNotificationChannelBaseId(), customNotificationChannelVersion).apply();
        }
    }

    /**
     * A calendar without id is inserted (favorite and ringtone are stored under the new id by
     * CalendarQueryHandler), otherwise only its visibility is written to the provider.
     */
    @Override
    public CalendarOperation getSaveContentProviderOperation() {
        if (id == null) {
            databaseName = name;
            databaseColor = originalColor;
            return new CalendarOperation(this, 2, ContentProviderOperation.newInsert(asSyncAdapter(Calendars.CONTENT_URI))
                    .withValues(toInsertValues())
                    .build());
        } else {
            ContentValues values = new ContentValues();
            values.put(Calendars.VISIBLE, visible ? 1 : 0);
            return new CalendarOperation(this, 3, ContentProviderOperation.newUpdate(ContentUris.withAppendedId(Calendars.CONTENT_URI, Long.parseLong(id)))
                    .withValues(values)
                    .build());
        }
    }

    @Override
    public void save(Context context) {
        save(context, true);
    }

    /**
     * @param notifyChange passed on to the completion callback
     */
    @Override
    public void save(Context context, boolean notifyChange) {
        saveRingtone(context);
        savePreferences(context);
        CalendarOperation operation = getSaveContentProviderOperation();
        operation.setNotifyChange(notifyChange);
        new CalendarQueryHandler(context).startOperation(operation);
    }

    /**
     * Inserts the calendar on the calling thread and takes over the new id, so events can be
     * added to it right away.
     */
    public void insertBlocking(Context context) {
        databaseName = name;
        databaseColor = originalColor;
        Uri uri = context.getContentResolver().insert(asSyncAdapter(Calendars.CONTENT_URI), toInsertValues());
        if (uri != null) {
            id = uri.getLastPathSegment();
            savePreferences(context);
        }
    }

    @Override
    public void delete(Context context) {
        if (id == null) {
            return;
        }
        new CalendarQueryHandler(context).startOperation(new CalendarOperation(this, 4,
                ContentProviderOperation.newDelete(asSyncAdapter(ContentUris.withAppendedId(Calendars.CONTENT_URI, Long.parseLong(id)))).build()));
    }

    @Override
    public String getCustomNotificationChannelBaseId() {
        return NotificationChannelUtil.getChannelBaseId("calendar", accountType, accountName, id, ownerAccount);
    }

    public String getOwnerAccount() {
        return ownerAccount;
    }

    public int getDatabaseColor() {
        return databaseColor;
    }

    public boolean getShowNotifications() {
        return showNotifications;
    }

    public void setShowNotifications(boolean showNotifications) {
        this.showNotifications = showNotifications;
    }

    public CalendarModel() {
    }

    protected CalendarModel(Parcel in) {
        super(in);
        this.ownerAccount = in.readString();
        this.databaseColor = in.readInt();
        this.showNotifications = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.ownerAccount);
        dest.writeInt(this.databaseColor);
        dest.writeByte(this.showNotifications ? (byte) 1 : (byte) 0);
    }

    public static final Parcelable.Creator<CalendarModel> CREATOR = new Parcelable.Creator<CalendarModel>() {
        @Override
        public CalendarModel createFromParcel(Parcel source) {
            return new CalendarModel(source);
        }

        @Override
        public CalendarModel[] newArray(int size) {
            return new CalendarModel[size];
        }
    };
}
