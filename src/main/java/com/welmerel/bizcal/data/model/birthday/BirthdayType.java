/*
 * Maps one row of the birthday types table to a collection object and back: fromCursor reads a
 * row, toValues writes the same columns, and getSaveContentProviderOperation and delete wrap them
 * in operations started through CalendarQueryHandler. The nested Type enum fixes the five kinds
 * with their stored index, names and default color, and links contact event types to them in both
 * directions. A type without an id is unsaved; its first save gives it a random UUID and an
 * insert, and later saves become updates. Each instance belongs to the local birthday account, set
 * in the constructor.
 */
package com.welmerel.bizcal.data.model.birthday;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.dftsoft.fopz.app.R;
import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.data.ops.CalendarQueryHandler;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.util.ColorUtil;
import com.welmerel.bizcal.util.NotificationChannelUtil;

import java.util.UUID;

/**
 * The collection of the birthdays of one kind (birthdays, anniversaries, name days, weddings,
 * other dates), a row of the birthdaytypes table.
 */
public class BirthdayType extends BaseCollection {

    /**
     * The kinds in the order of their index, which is stored as birthdaytype_type.
     */
    public enum Type {
        /**
         * The index is what the database stores, while the parcel stores ordinal(); the two agree
         * only while the constants keep this order with indexes 0 to 4.
         */
        BIRTHDAY(0, R.string.birthdays, R.string.birthday, R.color.birthday_type_birthday_color),
        ANNIVERSARY(1, R.string.anniversaries, R.string.anniversary, R.color.birthday_type_anniversary_color),
        NAME_DAY(2, R.string.namedays, R.string.nameday, R.color.birthday_type_nameday_color),
        WEDDING(3, R.string.wedding_days, R.string.wedding_day, R.color.birthday_type_wedding_color),
        OTHER(4, R.string.other_events, R.string.other_event, R.color.birthday_type_other_color);

        private final int index;
        private final int nameRes;
        private final int nameSingularRes;
        private final int colorRes;

        Type(int index, int nameRes, int nameSingularRes, int colorRes) {
            this.index = index;
            this.nameRes = nameRes;
            this.nameSingularRes = nameSingularRes;
            this.colorRes = colorRes;
        }

        /**
         * An unknown index gives OTHER.
         */
        public static Type get(int index) {
            // A linear search over the five kinds; any index outside 0 to 4, e.g. -1 or 7, falls
            // through to OTHER.
            for (Type type : values()) {
                if (type.index == index) {
                    return type;
                }
            }
            return OTHER;
        }

        public int getIndex() {
            return index;
        }

        public String getName(Context context) {
            return context.getString(nameRes);
        }

        public String getNameSingular(Context context) {
            return context.getString(nameSingularRes);
        }

        public int getColor(Context context) {
            return context.getResources().getColor(colorRes);
        }
    }

    private Type type;

    /**
     * Fills this object in place and returns it, so a fresh instance can be read in one
     * expression; the cursor must already stand on a row whose columns follow the order of
     * TasksContract.BirthdayTypes.Columns.
     */
    public BirthdayType fromCursor(Context context, Cursor cursor) {
        id = cursor.getString(TasksContract.BirthdayTypes.Columns.BIRTHDAYTYPE_ID.getIndex());
        type = Type.get(cursor.getInt(TasksContract.BirthdayTypes.Columns.BIRTHDAYTYPE_TYPE.getIndex()));
        name = cursor.getString(TasksContract.BirthdayTypes.Columns.BIRTHDAYTYPE_NAME.getIndex());
        databaseName = name;
        originalColor = cursor.getInt(TasksContract.BirthdayTypes.Columns.BIRTHDAYTYPE_COLOR.getIndex());
        // Same display rule as for task lists.
        if (originalColor < 0) {
            if (SettingsHelper.UiCalendarColors.getCalendarColorTheme(context)) {
                color = ColorUtil.getDarkerCalendarColor(originalColor);
            } else {
                color = originalColor;
            }
        } else {
            // A stored value of zero or more is negated, e.g. 5 gives a color of -5; a negative
            // value is shown as is or, with the calendar color theme setting on, darkened by
            // ColorUtil.
            color = originalColor * -1;
        }
        ringtoneUri = cursor.getString(TasksContract.BirthdayTypes.Columns.BIRTHDAYTYPE_CUSTOM_RINGTONE.getIndex());
        customNotificationChannelVersion = cursor.getInt(TasksContract.BirthdayTypes.Columns.BIRTHDAYTYPE_CUSTOM_NOTIFICATION_CHANNEL_VERSION.getIndex());
        // Only a stored 1 counts as visible, and the same holds for primary below; 0, 2 or any
        // other value reads as false.
        visible = cursor.getInt(TasksContract.BirthdayTypes.Columns.BIRTHDAYTYPE_VISIBILITY.getIndex()) == 1;
        favorite = cursor.getInt(TasksContract.BirthdayTypes.Columns.BIRTHDAYTYPE_FAVORITE.getIndex());
        isPrimary = cursor.getInt(TasksContract.BirthdayTypes.Columns.BIRTHDAYTYPE_IS_PRIMARY.getIndex()) == 1;
        // The row carries no access level, and toValues writes none, so every type read from the
        // database gets 700.
        accessLevel = 700;
        return this;
    }

    /**
     * An unsaved type with the name and color of its kind. Only birthdays start visible and as
     * the primary type.
     */
    public BirthdayType getDefaultFromType(Context context, Type type) {
        this.type = type;
        // A null id marks the type as unsaved, so its first save inserts a new row.
        id = null;
        name = type.getName(context);
        databaseName = name;
        originalColor = type.getColor(context);
        color = originalColor;
        visible = type == Type.BIRTHDAY;
        isPrimary = type == Type.BIRTHDAY;
        favorite = -1;
        accessLevel = 700;
        return this;
    }

    /**
     * Picks the type of a contact event: ContactsContract TYPE_BIRTHDAY and TYPE_ANNIVERSARY
     * directly, custom events by their label (the singular name of name days and weddings), all
     * others as OTHER. The stored type of that kind is used, or its default.
     */
    public static BirthdayType getTypeFromContactsDataType(BirthdayType[] types, int contactsType, Context context, String label) {
        // The checks run in this order: the two built-in contact types first, then custom labels
        // compared without regard to case against the localized singular names. For example, a
        // custom event labelled with the name day string in any case becomes NAME_DAY. A null or
        // empty label, or any other contact type, gives OTHER.
        Type type;
        if (contactsType == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
            type = Type.BIRTHDAY;
        } else if (contactsType == ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY) {
            type = Type.ANNIVERSARY;
        } else if (contactsType == ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM && !TextUtils.isEmpty(label)
                && label.equalsIgnoreCase(Type.NAME_DAY.getNameSingular(context))) {
            type = Type.NAME_DAY;
        } else if (contactsType == ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM && !TextUtils.isEmpty(label)
                && label.equalsIgnoreCase(Type.WEDDING.getNameSingular(context))) {
            type = Type.WEDDING;
        } else {
            type = Type.OTHER;
        }

        // The first non-null stored type of the chosen kind wins, so a later duplicate is never
        // used. A null array or no match falls back to an unsaved default that this method does
        // not save.
        if (types != null) {
            for (BirthdayType birthdayType : types) {
                if (birthdayType != null && birthdayType.getType() == type) {
                    return birthdayType;
                }
            }
        }
        return new BirthdayType().getDefaultFromType(context, type);
    }

    /**
     * The ContactsContract event type written for a type index. Name days and weddings are
     * custom events carrying their name as label.
     */
    public static int getIdFromBirthdayType(int index) {
        // This goes through Type.get, so an unknown index maps like OTHER to TYPE_OTHER. Name days
        // and weddings share TYPE_CUSTOM, so only their label tells them apart when read back
        // through getTypeFromContactsDataType.
        switch (Type.get(index)) {
            case BIRTHDAY:
                return ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
            case ANNIVERSARY:
                return ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY;
            case NAME_DAY:
            case WEDDING:
                return ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM;
            default:
                return ContactsContract.CommonDataKinds.Event.TYPE_OTHER;
        }
    }

    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("birthdaytype_id", id);
        // type must be set before this call, by fromCursor, getDefaultFromType or the parcel
        // constructor.
        values.put("birthdaytype_type", type.getIndex());
        values.put("birthdaytype_name", name);
        values.put("birthdaytype_color", originalColor);
        values.put("birthdaytype_custom_ringtone", ringtoneUri);
        values.put("birthdaytype_custom_notification_channel_version", customNotificationChannelVersion);
        values.put("birthdaytype_visibility", visible ? 1 : 0);
        values.put("birthdaytype_favorite", favorite);
        values.put("birthdaytype_is_primary", isPrimary ? 1 : 0);
        return values;
    }

    @Override
    public CalendarOperation getSaveContentProviderOperation() {
        // The id is assigned before toValues runs, so the inserted row carries the new UUID, and
        // the next call on this object builds an update of that row instead of a second insert.
        if (id == null) {
            id = UUID.randomUUID().toString();
            return new CalendarOperation(this, 2, ContentProviderOperation.newInsert(TasksContract.BirthdayTypes.CONTENT_URI)
                    .withValues(toValues()).build());
        } else {
            // Updates address the row by appending the id to the content URI.
            Uri uri = TasksContract.BirthdayTypes.CONTENT_URI.buildUpon().appendPath(id).build();
            return new CalendarOperation(this, 3, ContentProviderOperation.newUpdate(uri)
                    .withValues(toValues()).build());
        }
    }

    @Override
    public void save(Context context) {
        // saveRingtone runs before the row operation is built and started.
        saveRingtone(context);
        new CalendarQueryHandler(context).startOperation(getSaveContentProviderOperation());
    }

    /**
     * @param notifyChange passed on to the completion callback
     */
    @Override
    public void save(Context context, boolean notifyChange) {
        saveRingtone(context);
        CalendarOperation operation = getSaveContentProviderOperation();
        operation.setNotifyChange(notifyChange);
        new CalendarQueryHandler(context).startOperation(operation);
    }

    @Override
    public void delete(Context context) {
        // An unsaved type has no row, so there is nothing to delete and no operation is started.
        if (id == null) {
            return;
        }
        Uri uri = TasksContract.BirthdayTypes.CONTENT_URI.buildUpon().appendPath(id).build();
        new CalendarQueryHandler(context).startOperation(new CalendarOperation(this, 4, ContentProviderOperation.newDelete(uri).build()));
    }

    @Override
    public String getCustomNotificationChannelBaseId() {
        return NotificationChannelUtil.getChannelBaseId("birthday_type", "", "", id, null);
    }

    public Type getType() {
        return type;
    }

    public int getIndex() {
        return type.getIndex();
    }

    /**
     * Every type belongs to the local birthday account.
     */
    public BirthdayType() {
        // Each new instance, also one about to be filled by fromCursor, gets the local account's
        // name and type; the parcel constructor does not run this.
        BirthdayAccount account = new BirthdayAccount().localAccount();
        accountName = account.getName();
        accountType = account.getType();
    }

    protected BirthdayType(Parcel in) {
        super(in);
        // -1 marks a null type; any other value is an ordinal. It must match writeToParcel, which
        // writes it after the base fields, just as this reads it after super(in).
        int tmpType = in.readInt();
        this.type = tmpType == -1 ? null : Type.values()[tmpType];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written last so the reading constructor can take it after super(in); the ordinal, not
        // the stored index, goes into the parcel.
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
    }

    /**
     * Required by Parcelable; each instance is built through the parcel constructor.
     */
    public static final Parcelable.Creator<BirthdayType> CREATOR = new Parcelable.Creator<BirthdayType>() {
        @Override
        public BirthdayType createFromParcel(Parcel source) {
            return new BirthdayType(source);
        }

        @Override
        public BirthdayType[] newArray(int size) {
            return new BirthdayType[size];
        }
    };
}
