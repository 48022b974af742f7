/*
 * Models one calendar event instance read from the Android CalendarContract provider, and turns
 * edits to it back into provider operations. A fromCursor overload fills the calendar-level
 * fields, then fromCursorRaw fills the event fields, normalises colors and times, and snapshots
 * begin, dtstart, duration, location and rrule. Later save or delete calls use those snapshots to
 * reach the original row or series. Those calls build CalendarOperation objects from toValues and
 * hand them to CalendarQueryHandler; repeatMode chooses between updating the row, inserting an
 * exception instance, or ending the series and inserting a new one. The Parcel constructor reads
 * fields in exactly the order writeToParcel writes them.
 */
package com.welmerel.bizcal.data.model.events;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;
import android.text.format.Time;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.LinkedContact;
import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.data.ops.CalendarQueryHandler;
import com.welmerel.bizcal.data.ops.ItemContentLoaderHelper;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.util.ColorUtil;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.NotificationChannelUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Fills and reads the fields it inherits from BaseItem (begin, end, dtstart, color, collection
 * data and so on) directly, so BaseItem and this class share one set of state.
 */
public class Event extends BaseItem {

    /**
     * The Parcelable machinery calls this; createFromParcel goes through the Parcel constructor,
     * so that constructor and writeToParcel must keep the same field order.
     */
    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
    /**
     * Color key as read from the event row; it is written back only when the event has its own
     * color, and on the isEmui path it can also select a remapped color.
     */
    private String colorKey;
    private String organizer;
    /**
     * Null until the event has a sync id; saving a single instance of a series, deleting one, and
     * the attendee repair all check for null and return null or act differently.
     */
    private String syncId;
    /**
     * A non-null value marks this row as an exception of a recurring series, and
     * getDeleteContentProviderOperation then cancels it instead of deleting it.
     */
    private String originalId;
    private String originalSyncId;
    private long originalInstanceTime;
    private int availability;
    private int eventAccessLevel;
    private boolean hasAttendees;
    private ArrayList<EventAttendee> attendees;
    /**
     * The five fields ending in BeforeModifications are set once in fromCursorRaw. Setters may
     * change the live values later, but these keep the loaded ones so the original series can
     * still be found and ended.
     */
    private long beginBeforeModifications;
    private long dtstartBeforeModifications;
    private String durationBeforeModifications;
    private String locationBeforeModifications;
    private String rruleBeforeModifications;
    /**
     * Milliseconds that correctValue cut off the raw begin; adding them back to
     * beginBeforeModifications rebuilds the exact ORIGINAL_INSTANCE_TIME the provider stored.
     */
    private long instanceTimeAdjustment;
    /**
     * Zero means no emoticon; any other value makes toValues write the emoticon back into the
     * description.
     */
    private int emoticon;
    /**
     * One-shot flag set by notifyNewIdListener and read, and optionally cleared, by notifyNewId.
     */
    private boolean mNotifyNewId;

    protected int selfAttendeeStatus;
    private String ownerAccount;
    private boolean isOrganizer;
    /**
     * Default event status used when the object is not loaded from a cursor; fromCursorRaw
     * overwrites it with the stored status.
     */
    private int eventStatus = 1;
    /**
     * Keeps getSaveContentProviderOperations from running setAvailabilitySamsungExchange more than
     * once for the same object.
     */
    private boolean availabilitySamsungExchangeAlreadySet = false;

    public Event() {
        super();
    }

    /**
     * Reads BaseItem's fields first through baseItem, then this class's fields in the exact order
     * writeToParcel writes them; adding or moving a field means changing both methods the same
     * way.
     */
    protected Event(Parcel in) {
        super.baseItem(in);
        colorKey = in.readString();
        selfAttendeeStatus = in.readInt();
        organizer = in.readString();
        isOrganizer = in.readByte() != 0;
        eventStatus = in.readInt();
        syncId = in.readString();
        originalId = in.readString();
        originalSyncId = in.readString();
        originalInstanceTime = in.readLong();
        availability = in.readInt();
        eventAccessLevel = in.readInt();
        hasAttendees = in.readByte() != 0;
        attendees = in.createTypedArrayList(EventAttendee.CREATOR);
        beginBeforeModifications = in.readLong();
        dtstartBeforeModifications = in.readLong();
        durationBeforeModifications = in.readString();
        locationBeforeModifications = in.readString();
        rruleBeforeModifications = in.readString();
        instanceTimeAdjustment = in.readLong();
        availabilitySamsungExchangeAlreadySet = in.readByte() != 0;
        emoticon = in.readInt();
        mNotifyNewId = in.readByte() != 0;
        reminders = in.createTypedArrayList(EventReminder.CREATOR);
    }

    /**
     * Builds the default inputs (current Calendar, light-theme flag from the theme setting, shared
     * Gson, device check) and delegates to the overload that reads calendar settings from
     * SharedPreferences.
     */
    public Event fromCursor(Cursor cursor, Context context) {
        return fromCursor(cursor, context, Calendar.getInstance(), !ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(context)), Util.getSimpleGson(), EventUtil.deviceHasEmuiRom());
    }

    /**
     * Takes collection name, color, favorite and ringtone from the caller exactly as given and
     * reads no SharedPreferences. It therefore skips the overrides, sign handling and darkening
     * that the other overload applies. The cursor must use the same column layout as the other
     * overloads.
     */
    public Event fromCursor(Cursor cursor, Context context, String collectionName, int color, int collectionFavorite, String collectionRingtoneUri, Calendar calendar, boolean colorTheme, Gson gson, boolean isEmui) {
        this.accountId = cursor.getString(34);
        this.accountName = cursor.getString(34);
        this.accountType = cursor.getString(35);
        this.ownerAccount = cursor.getString(20);
        this.collectionId = cursor.getString(0);
        this.collectionName = collectionName;
        this.collectionColor = color;
        this.collectionTimeZone = cursor.getString(3);
        this.collectionAccessLevel = cursor.getInt(4);
        this.collectionIsPrimary = true;
        this.collectionVisible = (cursor.getInt(5) == 1);
        this.collectionFavorite = collectionFavorite;
        this.collectionRingtoneUri = collectionRingtoneUri;
        return fromCursorRaw(cursor, context, calendar, colorTheme, gson, isEmui);
    }

    /**
     * Reads the calendar-level columns, then applies the user's stored overrides for name, color,
     * favorite and ringtone before handing off to fromCursorRaw for the event columns.
     */
    public Event fromCursor(Cursor cursor, Context context, Calendar calendar, boolean colorTheme, Gson gson, boolean isEmui) {
        this.accountId = cursor.getString(34);
        this.accountName = cursor.getString(34);
        this.accountType = cursor.getString(35);
        this.ownerAccount = cursor.getString(20);
        this.collectionId = cursor.getString(0);

        this.collectionName = cursor.getString(1);
        // User-renamed calendars are stored under the key collectionId + accountName + provider
        // name; when no such key exists, the provider name is kept.
        SharedPreferences preferencesName = context.getSharedPreferences("Name", Context.MODE_PRIVATE);
        this.collectionName = preferencesName.getString(collectionId + accountName + collectionName, this.collectionName);

        this.collectionColor = cursor.getInt(2);
        // On the isEmui path a color key can map to a stored color; the 0 passed here selects the
        // calendar-level mapping, while fromCursorRaw passes 1 for event colors.
        if (isEmui) {
            String enumColorKey = cursor.getString(38);
            if (enumColorKey != null) {
                SharedPreferences mappingSharedPreferences = context.getSharedPreferences("color_key_mapping", Context.MODE_PRIVATE);
                this.collectionColor = mappingSharedPreferences.getInt(ColorUtil.getKeyForColorKeyMapping(enumColorKey, 0, accountType), this.collectionColor);
            }
        }
        SharedPreferences preferencesColor = context.getSharedPreferences("Color", Context.MODE_PRIVATE);
        // The override key contains the color value already chosen above, so a color remapped on
        // the isEmui path looks up a different key than the raw provider color would.
        this.collectionColor = preferencesColor.getInt(collectionId + accountName + collectionColor, this.collectionColor);
        // Non-negative ARGB ints have an alpha below 128; negating them makes the stored calendar
        // color negative in every case. Only colors that were already negative get darkened, and
        // only when the calendar color theme setting is on.
        if (collectionColor < 0) {
            if (SettingsHelper.UiCalendarColors.getCalendarColorTheme(context)) {
                collectionColor = ColorUtil.getDarkerCalendarColor(collectionColor);
            }
        } else {
            collectionColor = collectionColor * -1;
        }

        this.collectionTimeZone = cursor.getString(3);
        this.collectionAccessLevel = cursor.getInt(4);
        this.collectionIsPrimary = true;
        this.collectionVisible = (cursor.getInt(5) == 1);

        SharedPreferences preferencesFavorite = context.getSharedPreferences("Favorite", Context.MODE_PRIVATE);
        // -1 is the value used when no favorite entry exists for this calendar and account.
        this.collectionFavorite = preferencesFavorite.getInt(collectionId + accountName, -1);

        SharedPreferences preferencesRingtone = context.getSharedPreferences("Ringtone", Context.MODE_PRIVATE);
        this.collectionRingtoneUri = preferencesRingtone.getString(collectionId + accountName, null);
        return fromCursorRaw(cursor, context, calendar, colorTheme, gson, isEmui);
    }

    /**
     * Needs the calendar fields filled first: the event color falls back to collectionColor, the
     * permission flags use collectionAccessLevel, and accountType must be non-null because it is
     * compared with equals.
     */
    private Event fromCursorRaw(Cursor cursor, Context context, Calendar calendar, boolean colorTheme, Gson gson, boolean isEmui) {

        this.id = cursor.getString(6);
        this.itemId = cursor.getString(7);
        // A null or zero event color means the event has no color of its own, so the calendar
        // color is used.
        if (cursor.isNull(8) || cursor.getInt(8) == 0) {
            this.color = collectionColor;
        } else {
            this.color = cursor.getInt(8);
        }

        this.colorKey = cursor.getString(26);
        if (colorKey != null && isEmui) {
            SharedPreferences preferencesColorKey = context.getSharedPreferences("color_key_mapping", Context.MODE_PRIVATE);
            this.color = preferencesColorKey.getInt(ColorUtil.getKeyForColorKeyMapping(colorKey, 1, accountType), this.color);
        }
        // Colors with any transparency are made fully opaque, keeping red, green and blue, so the
        // text-color calculations below work on a solid background.
        if (Color.alpha(color) < 255) {
            this.color = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
        }

        this.computeTextColorOnColoredBgIsWhite();
        this.computeTextColorOnBlankBg(colorTheme);

        this.title = cursor.getString(9);
        if (title == null) {
            this.title = "";
        }

        this.location = cursor.getString(10);

        this.description = cursor.getString(11);
        // Any emoticon and linked-contact JSON embedded in the description are taken out here and
        // kept in separate fields; toValues puts them back when saving. The trim runs only when
        // something was removed, so an untouched description keeps its whitespace.
        if (!TextUtils.isEmpty(description)){
            this.emoticon = EventUtil.getEmoticonFromDescription(context, description);
            if (emoticon != 0) {
                this.description = EventUtil.getDescriptionWithoutEmoticon(description);
            }
            this.linkedContact = LinkedContact.fromDescription(description, gson);
            if (linkedContact != null) {
                this.description = LinkedContact.getDescriptionWithoutContact(description);
            }
            if (emoticon != 0 || linkedContact != null) {
                this.description = description.trim();
            }
        }


        this.dtstart = cursor.getLong(12);
        // Cuts off sub-second milliseconds; a positive dtstart of 1234567 becomes 1234000.
        this.dtstart = correctValue(dtstart);

        this.dtend = cursor.getLong(13);
        this.dtend = correctValue(dtend);

        this.duration = cursor.getString(14);

        this.timeZone = cursor.getString(15);
        if (timeZone == null) {
            this.timeZone = TimeZone.getDefault().getID();
        }

        this.allDay = cursor.getInt(16) == 1;
        this.rrule = cursor.getString(17);

        this.selfAttendeeStatus = cursor.getInt(18);

        this.organizer = cursor.getString(19);
        this.isOrganizer = TextUtils.equals(organizer, cursor.getString(20));

        // The two local account types count as local; every other account type is treated as
        // remote for the invite rule below.
        boolean isLocalCalendar = accountType.equals("LOCAL") || accountType.equals("com.htc.pcsc");
        boolean isRemote = !isLocalCalendar;
        boolean guestsCanModify = cursor.getInt(23) == 1;
        boolean guestsCanInvite = cursor.getInt(22) == 1;

        // 400 matches CalendarContract's CAL_ACCESS_OVERRIDE level, so override access or higher
        // allows editing.
        this.canModify = collectionAccessLevel >= 400;

        // Local calendars do not allow the organizer to invite
        this.canInvite = isOrganizer && isRemote
                || !isOrganizer && guestsCanInvite;

        // An organizer can respond only when guests may modify the event; anyone else needs at
        // least the 300 (CAL_ACCESS_RESPOND) calendar access level.
        this.canRespond = isOrganizer && guestsCanModify
                || !isOrganizer && collectionAccessLevel >= 300;

        long rawBegin = cursor.getLong(24);
        this.begin = correctValue(rawBegin);
        // For example, a raw begin of 1234567 is stored as 1234000 and the adjustment as 567,
        // which later rebuilds the original instance time exactly.
        instanceTimeAdjustment = rawBegin - this.begin;

        this.end = cursor.getLong(25);
        this.end = correctValue(end);

        // All-day events are measured in UTC. Other events are shifted into the home time zone
        // only when that setting is on, the device offset differs from the home offset, and the
        // event's own time zone has the home offset at begin.
        if (allDay) {
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            fakeBegin = this.begin;
            fakeEnd = this.end;
            fakeTimes = false;
        } else if (Settings.Time.getUseHomeTimeZone(context) && TimeZone.getDefault().getOffset(begin) != TimeZone.getTimeZone(Settings.Time.getHomeTimeZone(context)).getOffset(begin) && TimeZone.getTimeZone(timeZone).getOffset(begin) == TimeZone.getTimeZone(Settings.Time.getHomeTimeZone(context)).getOffset(begin)) {
            TimeZone homeTimeZone = TimeZone.getTimeZone(Settings.Time.getHomeTimeZone(context));
            calendar.setTimeZone(homeTimeZone);
            // The shift is device offset minus home offset. With the device at +2h and home at 0,
            // fakeBegin = begin − 7200000, so formatting in the device zone shows home-zone wall
            // time. The end gets its own offset in case a transition falls between begin and end.
            this.fakeBegin = this.begin - (TimeZone.getDefault().getOffset(begin) - homeTimeZone.getOffset(begin));
            this.fakeEnd = this.end - (TimeZone.getDefault().getOffset(end) - homeTimeZone.getOffset(end));
            fakeTimes = true;
        } else {
            this.fakeBegin = this.begin;
            this.fakeEnd = this.end;
            fakeTimes = false;
            calendar.setTimeZone(TimeZone.getDefault());
        }
        // The calendar's time zone was set in the branch above, so startDay and startMinute are in
        // that zone; for an event at 09:30 startMinute is 9 × 60 + 30 = 570.
        calendar.setTimeInMillis(begin);
        this.startDay = DateTimeUtil.getJulianDay(calendar);
        startMinute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);

        calendar.setTimeInMillis(end);
        // An all-day event covering day D has its end at D+1 00:00 UTC; stepping back 1 ms gives D
        // 23:59, so endDay equals startDay and endMinute is 1439.
        if (allDay && dtstart != dtend) {
            // Step back into the last day covered by the all-day event
            calendar.add(Calendar.MILLISECOND, -1);
        }
        endDay = DateTimeUtil.getJulianDay(calendar);
        endMinute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        // The multiDay fields start equal to the loaded instance; split copies of multi-day events
        // can differ from it, and delete uses multiDayOriginalBegin as the exception's start.
        multiDayDuplicate = false;
        multiDayOriginalBegin = begin;
        multiDayOriginalStartDay = this.startDay;
        multiDayOriginalStartMinute = startMinute;

        // Snapshots taken after time correction, so the original-instance and end-series values
        // use the truncated begin plus instanceTimeAdjustment.
        this.beginBeforeModifications = begin;
        this.dtstartBeforeModifications = dtstart;
        this.durationBeforeModifications = duration;
        this.locationBeforeModifications = location;
        this.rruleBeforeModifications = rrule;

        this.syncId = cursor.getString(36);
        this.originalId = cursor.getString(27);
        this.originalSyncId = cursor.getString(28);
        this.originalInstanceTime = cursor.getLong(29);

        this.availability = cursor.getInt(30);
        this.eventAccessLevel = cursor.getInt(31);

        this.hasReminders = cursor.getInt(32) == 1;
        this.hasAttendees = cursor.getInt(33) == 1;

        this.eventStatus = cursor.getInt(37);
        return this;
    }

    /**
     * Cuts off sub-second milliseconds, as in 1234567 → 1234000; negative values go through their
     * own branch.
     */
    private long correctValue(long value) {
        if (value < 0) {
            return value - (value % 1000) + 1000; // for negative values, just add 1000 to value - (value % 1000)
        } else {
            return value - (value % 1000);
        }
    }

    /**
     * anyChangeExceptEdit adds the columns needed for a new or copied row. workaround adds
     * sync-adapter-only columns (DIRTY, SYNC_DATA9, _SYNC_ID), which the provider accepts only
     * through a URI from getWorkaroundUri with the workaround flag set.
     */
    public ContentValues toValues(boolean anyChangeExceptEdit, boolean workaround, Context context) {
        ContentValues contentValues = new ContentValues();
        if (workaround) {
            contentValues.put(Events.DIRTY, 1);
        }
        if (anyChangeExceptEdit) {
            if (workaround) {
                contentValues.put(Events.SYNC_DATA9, 0);
                if (accountType.equals("LOCAL") || accountType.equals("com.htc.pcsc")) { // HTC account type handled like a local account
                    // Local account types get a fresh random sync id because they have no server
                    // to assign one.
                    contentValues.put(Events._SYNC_ID, UUID.randomUUID().toString());
                }
            }

            contentValues.put(Events.HAS_ATTENDEE_DATA, 1);
            // Account types containing "eas" or "exchange" that have attendees get a self status:
            // accepted while the event has no sync id, otherwise the loaded status.
            if ((accountType.contains("eas") || accountType.contains("exchange")) && attendees != null && attendees.size() > 0) {
                if (syncId == null) {
                    contentValues.put(Events.SELF_ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
                } else {
                    contentValues.put(Events.SELF_ATTENDEE_STATUS, selfAttendeeStatus);
                }
            }
        }

        contentValues.put(Events.CALENDAR_ID, collectionId);
        // An event color that matches the calendar color, or is 0, is cleared so the event follows
        // its calendar's color.
        if (color != collectionColor && color != 0) {
            contentValues.put(Events.EVENT_COLOR_KEY, colorKey);
            contentValues.put(Events.EVENT_COLOR, color);
        } else {
            contentValues.putNull(Events.EVENT_COLOR_KEY);
            contentValues.putNull(Events.EVENT_COLOR);
        }
        contentValues.put(Events.TITLE, title);
        contentValues.put(Events.EVENT_LOCATION, location);
        if (linkedContact != null || emoticon != 0) {
            // Re-embeds the emoticon and linked contact that fromCursorRaw removed, so the stored
            // description keeps them.
            contentValues.put(Events.DESCRIPTION, EventUtil.emoticonLinkedContactToDescription(context, description, emoticon, linkedContact));
        } else {
            contentValues.put(Events.DESCRIPTION, description);
        }
        contentValues.put(Events.DTSTART, dtstart);
        // CalendarContract expects DTEND for one-off events and DURATION for recurring ones, so
        // the other column is always cleared.
        if (rrule == null || rrule.isEmpty()) {
            contentValues.put(Events.DTEND, dtend);
            contentValues.putNull(Events.DURATION);
        } else {
            contentValues.put(Events.DURATION, duration);
            contentValues.putNull(Events.DTEND);
        }
        contentValues.put(Events.EVENT_TIMEZONE, timeZone);
        contentValues.put(Events.ALL_DAY, allDay ? 1 : 0);
        contentValues.put(Events.RRULE, rrule);

        if (isSamsungExchange(context)) {
            // On isSamsungExchange accounts the raw value goes into a separate
            // "availabilityStatus" column, and the standard column gets AVAILABILITY_FREE only
            // when availability equals AVAILABILITY_BUSY, AVAILABILITY_BUSY otherwise.
            contentValues.put("availabilityStatus", availability);
            contentValues.put(Events.AVAILABILITY, availability != Events.AVAILABILITY_BUSY ? Events.AVAILABILITY_BUSY : Events.AVAILABILITY_FREE);
        } else {
            contentValues.put(Events.AVAILABILITY, availability);
        }

        contentValues.put(Events.ACCESS_LEVEL, eventAccessLevel);
        contentValues.put(Events.STATUS, eventStatus);

        return contentValues;
    }

    @Override
    public void save(Context context, int repeatMode, String recurrenceRule) {
        // Builds the operation for repeatMode and starts it asynchronously; on the isEmui device
        // check an extra routine runs for this calendar when repeatMode is 0.
        CalendarQueryHandler cqh = new CalendarQueryHandler(context);
        cqh.startOperation(getSaveContentProviderOperations(repeatMode, context, recurrenceRule));

        if (repeatMode == 0 && EventUtil.deviceHasEmuiRom()) {
            EventUtil.executeWorkaroundForEmuiRoms(context, collectionId);
        }
    }

    @Override
    public CalendarOperation getSaveContentProviderOperations(int repeatMode, Context context, String recurrenceRule) {

        // Converts or loads availability once before any values are built, because toValues writes
        // it in a form that depends on isSamsungExchange.
        if (isSamsungExchange(context) && !availabilitySamsungExchangeAlreadySet) {
            setAvailabilitySamsungExchange(context);
        }

        ContentProviderOperation operation;
        // A missing itemId or repeatMode -1 inserts a completely new row. Here the workaround URI
        // is chosen when the setting is on and a location is set, or whenever the account is one
        // of the local types.
        if (itemId == null || repeatMode == -1) {
            boolean decisionForWorkaround = SettingsHelper.Workarounds.getGoogleCalendar5Installed(context) && !TextUtils.isEmpty(location) || accountType.equals("LOCAL") || accountType.equals("com.htc.pcsc");
            operation = ContentProviderOperation
                    .newInsert(getWorkaroundUri(Events.CONTENT_URI, decisionForWorkaround))
                    .withValues(toValues(true, decisionForWorkaround, context))
                    .build();
            return new CalendarOperation(this, 2, operation);
        } else if ((repeatMode != 0 && repeatMode != 1) || rrule == null || rrule.isEmpty()) {
            boolean decisionForWorkaround = SettingsHelper.Workarounds.getGoogleCalendar5Installed(context) && location != null && !TextUtils.equals(locationBeforeModifications, location);

            Uri uri = Events.CONTENT_URI.buildUpon()
                    .appendPath(itemId)
                    .build();
            operation = ContentProviderOperation
                    .newUpdate(getWorkaroundUri(uri, decisionForWorkaround))
                    .withValues(toValues(false, decisionForWorkaround, context))
                    .build();
            return new CalendarOperation(this, 3, operation);
        } else if (repeatMode == 1) {
            boolean decisionForWorkaround = SettingsHelper.Workarounds.getGoogleCalendar5Installed(context) && !TextUtils.isEmpty(location) || accountType.equals("LOCAL") || accountType.equals("com.htc.pcsc");
            operation = ContentProviderOperation
                    .newInsert(getWorkaroundUri(Events.CONTENT_URI, decisionForWorkaround))
                    .withValues(toValues(true, decisionForWorkaround, context))
                    .build();

            CalendarOperation calendarOperation = new CalendarOperation(this, 2, operation);
            calendarOperation.setSecondaryOperation(getEndEventSeriesContentProviderOperation());
            return calendarOperation;
        } else {
            // The remaining case, repeatMode 0 on a recurring event, inserts an exception for one
            // instance. That needs the series' sync id, so without it no operation is returned.
            if (syncId == null) {
                return null;
            }

            // Clearing rrule on this object makes toValues write DTEND and a null DURATION and
            // RRULE for the single instance; the change stays on the object after this call.
            rrule = null;
            boolean decisionForWorkaround = SettingsHelper.Workarounds.getGoogleCalendar5Installed(context) && !TextUtils.isEmpty(location) || accountType.equals("LOCAL") || accountType.equals("com.htc.pcsc");
            ContentValues contentValues = toValues(true, decisionForWorkaround, context);
            contentValues.put(Events.ORIGINAL_ID, itemId);
            contentValues.put(Events.ORIGINAL_SYNC_ID, syncId);
            contentValues.put(Events.ORIGINAL_ALL_DAY, allDay ? 1 : 0);
            // Rebuilds the provider's exact instance time from the truncated begin plus the
            // cut-off milliseconds, so the exception matches the right occurrence.
            contentValues.put(Events.ORIGINAL_INSTANCE_TIME, beginBeforeModifications + instanceTimeAdjustment);
            if (organizer != null) {
                contentValues.put(Events.ORGANIZER, organizer);
            }

            operation = ContentProviderOperation
                    .newInsert(getWorkaroundUri(Events.CONTENT_URI, decisionForWorkaround))
                    .withValues(contentValues)
                    .build();
            return new CalendarOperation(this, 2, operation);
        }
    }

    @Override
    public void save(Context context, int repeatMode, String recurrenceRule, boolean showToast) {
        CalendarQueryHandler cqh = new CalendarQueryHandler(context);
        cqh.startOperation(getSaveContentProviderOperations(context, repeatMode, recurrenceRule, showToast));
    }

    /**
     * Same as the repeatMode-first overload but sets whether the operation notifies on completion;
     * a null result, for example an exception without a sync id, is passed on unchanged.
     */
    public CalendarOperation getSaveContentProviderOperations(Context context, int repeatMode, String recurrenceRule, boolean showToast) {
        CalendarOperation calendarOperation = getSaveContentProviderOperations(repeatMode, context, recurrenceRule);
        if (calendarOperation == null) {
            return null;
        }
        calendarOperation.setNotifyChange(showToast);
        return calendarOperation;
    }

    /**
     * Flagging the caller as a sync adapter requires the account name and type query parameters
     * under CalendarContract; this is what lets toValues' workaround columns be written.
     */
    private Uri getWorkaroundUri(Uri uri, boolean workaroundNeeded) {
        if (!workaroundNeeded) {
            return uri;
        } else {
            return uri.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "true")
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, accountName)
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, accountType).build();
        }
    }

    @Override
    public void delete(Context context, int repeatMode) {
        CalendarQueryHandler cqh = new CalendarQueryHandler(context);
        cqh.startOperation(getDeleteContentProviderOperation(repeatMode, context));
    }

    @Override
    public CalendarOperation getDeleteContentProviderOperation(int repeatMode, Context context) {
        ContentProviderOperation operation;
        if (itemId == null) {
            return null;
        }

        // Rows with an originalId are exceptions of a series, so they are set to STATUS_CANCELED
        // instead of being deleted.
        if (originalId != null) {
            ContentValues values = new ContentValues();
            values.put(Events.STATUS, Events.STATUS_CANCELED);
            Uri uri = Events.CONTENT_URI.buildUpon()
                    .appendPath(itemId)
                    .build();
            operation = ContentProviderOperation
                    .newUpdate(uri)
                    .withValues(values)
                    .build();
            return new CalendarOperation(this, 4, operation);
        } else if (repeatMode == 0 && (rrule != null && !rrule.isEmpty())) {
            if (syncId == null) {
                return null;
            }

            rrule = null;
            ContentValues contentValues = toValues(true, false, context);
            contentValues.put(Events.DTSTART, multiDayOriginalBegin);
            contentValues.put(Events.DTEND, end);
            contentValues.put(Events.STATUS, Events.STATUS_CANCELED);
            contentValues.put(Events.ORIGINAL_ID, itemId);
            contentValues.put(Events.ORIGINAL_SYNC_ID, syncId);
            contentValues.put(Events.ORIGINAL_ALL_DAY, allDay ? 1 : 0);
            contentValues.put(Events.ORIGINAL_INSTANCE_TIME, beginBeforeModifications + instanceTimeAdjustment);

            operation = ContentProviderOperation
                    .newInsert(Events.CONTENT_URI)
                    .withValues(contentValues)
                    .build();
            return new CalendarOperation(this, 2, operation);
        } else if (repeatMode == 1 && (rrule != null && !rrule.isEmpty())) {
            return getEndEventSeriesContentProviderOperation();
        } else {
            Uri uri = Events.CONTENT_URI.buildUpon()
                    .appendPath(itemId)
                    .build();
            operation = ContentProviderOperation
                    .newDelete(uri)
                    .build();
            return new CalendarOperation(this, 4, operation);
        }
    }

    @Override
    public String getCustomNotificationChannelBaseId() {
        // The "calendar" prefix together with account type, account name, calendar id and owner
        // account identifies the notification channel per calendar.
        return NotificationChannelUtil.getChannelBaseId("calendar", accountType, accountName, id, ownerAccount);
    }

    /**
     * Needs a numeric itemId because of Long.parseLong, and uses only the loaded snapshots, so
     * edits made since loading do not change the series that is cut.
     */
    public CalendarOperation getEndEventSeriesContentProviderOperation() {
        Time untilTime = new Time();
        // Time.set shows the instant in the default zone; subtracting that zone's offset makes the
        // shown fields the UTC wall time, minus one second. For an instance at 09:00:00 UTC this
        // gives UNTIL=…T085959Z.
        untilTime.set(beginBeforeModifications - Calendar.getInstance().getTimeZone().getOffset(beginBeforeModifications) - 1000);

        String newRepetitionRule = rruleBeforeModifications;
        // Any existing UNTIL or COUNT is removed first so the rule ends with exactly one bound,
        // the new UNTIL.
        newRepetitionRule = EventUtil.deleteKeyFromRepetitionRule(newRepetitionRule, "UNTIL");
        newRepetitionRule = EventUtil.deleteKeyFromRepetitionRule(newRepetitionRule, "COUNT");
        newRepetitionRule = newRepetitionRule.concat(";UNTIL=" + untilTime.format2445() + "Z");

        ContentValues values = new ContentValues();
        values.put(Events.RRULE, newRepetitionRule);
        // Writing back the loaded DTSTART and DURATION keeps the shortened series on its original
        // timing even if this object's times were edited.
        values.put(Events.DTSTART, dtstartBeforeModifications);
        values.put(Events.DURATION, durationBeforeModifications);
        Uri eventUri = ContentUris.withAppendedId(Events.CONTENT_URI, Long.parseLong(itemId));
        ContentProviderOperation operation = ContentProviderOperation
                .newUpdate(eventUri)
                .withValues(values)
                .build();
        return new CalendarOperation(this, 3, operation);
    }

    public int getEmoticon() {
        return emoticon;
    }

    public void setEmoticon(int emoticon) {
        this.emoticon = emoticon;
    }

    public String getColorKey() {
        return colorKey;
    }

    public void setColorKey(String colorKey) {
        this.colorKey = colorKey;
    }

    public int getSelfAttendeeStatus() {
        return selfAttendeeStatus;
    }

    public void setSelfAttendeeStatus(int selfAttendeeStatus) {
        this.selfAttendeeStatus = selfAttendeeStatus;
    }

    public String getOrganizer() {
        return organizer;
    }

    public boolean isOrganizer() {
        return isOrganizer;
    }

    public String getOwnerAccount() {
        return ownerAccount;
    }

    public String getSyncId() {
        return syncId;
    }

    public String getOriginalId() {
        return originalId;
    }

    public long getOriginalInstanceTime() {
        return originalInstanceTime;
    }

    public int getAvailability() {
        return availability;
    }

    public void setAvailability(int availability) {
        this.availability = availability;
    }

    public int getEventAccessLevel() {
        return eventAccessLevel;
    }

    public void setEventAccessLevel(int eventAccessLevel) {
        this.eventAccessLevel = eventAccessLevel;
    }

    public void setHasAttendees(boolean hasAttendees) {
        this.hasAttendees = hasAttendees;
    }

    public ArrayList<EventAttendee> getAttendees() {
        return attendees;
    }

    public void setAttendees(ArrayList<EventAttendee> attendees) {
        this.attendees = attendees;
    }

    /**
     * Attendees are deduplicated by email, and the first entry wins. The new attendee's email is
     * called with equals, so it must be non-null once the list holds entries.
     */
    public void addAttendee(EventAttendee newAttendee) {
        if (attendees == null) {
            attendees = new ArrayList<>();
        } else {
            for (EventAttendee eventAttendee : attendees) {
                if (newAttendee.getEmail().equals(eventAttendee.getEmail())) {
                    return;
                }
            }
        }
        attendees.add(newAttendee);
    }

    /**
     * Loads attendees from the provider only once, and only for stored events. A null result
     * becomes an empty list, so callers never get null here.
     */
    public ArrayList<EventAttendee> getAttendees(ContentResolver resolver) {
        if (attendees == null && itemId != null) {
            attendees = ItemContentLoaderHelper.loadEventAttendees(resolver, itemId);
        }
        if (attendees == null) {
            attendees = new ArrayList<>();
        }
        return attendees;
    }

    public void clearAttendees() {
        attendees = new ArrayList<>();
    }

    @Override
    public boolean isExchangeAllDay() {
        return !allDay
                && multiDayOriginalStartMinute == 0 && startMinute == 0 && endMinute == 0
                && end - begin >= 86400000L;
    }

    public boolean isSamsungExchange(Context context) {
        // Requires the device brand check, one of the two listed account types, and the support
        // setting; all three must hold.
        return Build.BRAND != null && Build.BRAND.contains("samsung") && accountType != null &&
                ("com.android.exchange".equals(accountType) || "com.samsung.android.exchange".equals(accountType))
                && SettingsHelper.SamsungExchangeSupport.getSamsungExchangeSupport(context);
    }

    /**
     * New events and ones whose itemId starts with "COPIEDEVENT" have no provider row to read, so
     * their in-memory value is converted; stored events load the value from the provider instead.
     */
    public void setAvailabilitySamsungExchange(Context context) {
        if (itemId == null || itemId.startsWith("COPIEDEVENT")) {
            convertAvailabilityStatus(context);
        } else {
            availability = ItemContentLoaderHelper.loadAvailabilitySamsungExchange(context.getContentResolver(), itemId);
        }
        availabilitySamsungExchangeAlreadySet = true;
    }

    public void convertAvailabilityStatus(Context context) {
        // The direction depends on the account: the standard value is converted to the other form
        // for isSamsungExchange accounts, and converted back otherwise.
        if (isSamsungExchange(context)) {
            availability = getSamsungAvailabilityFromStandardValue();
        } else {
            availability = getStandardValueFromSamsungAvailability();
        }
    }

    public int getSamsungAvailabilityFromStandardValue() {
        return (availability == Events.AVAILABILITY_FREE) ? 0 : 2;
    }

    public int getStandardValueFromSamsungAvailability() {
        return (availability == 0) ? Events.AVAILABILITY_FREE : Events.AVAILABILITY_BUSY;
    }

    public void setAvailabilitySamsungExchangeAlreadySet(boolean availabilitySamsungExchangeAlreadySet) {
        this.availabilitySamsungExchangeAlreadySet = availabilitySamsungExchangeAlreadySet;
    }

    /**
     * Looks for the account's own attendee entry, matched by email equal to accountName, with no
     * name and not marked organizer. It then saves it as accepted and organizer. Returns null when
     * nothing matches.
     */
    public CalendarOperation getRepairExchangeAttendeesContentProviderOperation(Context context) {
        // only events without a sync id are repaired
        if (syncId != null) {
            return null;
        }

        EventAttendee ownerEventAttendee = null;

        // This local list hides the attendees field, so the field cache stays untouched.
        ArrayList<EventAttendee> attendees = ItemContentLoaderHelper.loadEventAttendees(context.getContentResolver(), itemId);
        if (attendees != null && attendees.size() > 0) {
            for (EventAttendee eventAttendee : attendees) {
                if (eventAttendee.getEmail() != null && eventAttendee.getEmail().equals(accountName) && eventAttendee.getName() == null && eventAttendee.getRelationship() != CalendarContract.Attendees.RELATIONSHIP_ORGANIZER) {
                    ownerEventAttendee = eventAttendee;
                    break;
                }
            }
        }

        if (ownerEventAttendee != null) {
            ownerEventAttendee.setStatus(CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
            ownerEventAttendee.setRelationship(CalendarContract.Attendees.RELATIONSHIP_ORGANIZER);
            return ownerEventAttendee.getSaveContentProviderOperation();
        } else {
            return null;
        }
    }

    public CalendarOperation getRepairHuaweiOutlookEventsContentProviderOperation(Context context) {
        ContentProviderOperation operation;

        // Deletes extended-property rows for this event whose value matches the marker pattern.
        // The delete runs as a sync adapter, which needs the account name and type parameters.
        Uri syncuri = CalendarContract.ExtendedProperties.CONTENT_URI.buildUpon()
                .appendQueryParameter("caller_is_syncadapter", "true")
                .appendQueryParameter("account_name", accountName)
                .appendQueryParameter("account_type", accountType)
                .build();
        operation = ContentProviderOperation
                .newDelete(syncuri)
                .withSelection(CalendarContract.ExtendedProperties.EVENT_ID + " =? AND " + CalendarContract.ExtendedProperties.VALUE + " like ?",
                        new String[]{itemId, "Come from :com.welmerel.bizcal.huawei"})
                .build();
        return new CalendarOperation(this, 4, operation);
    }

    public void notifyNewIdListener() {
        this.mNotifyNewId = true;
    }

    /**
     * Passing true makes the flag read-once; passing false lets a later caller see it too.
     */
    public boolean notifyNewId(boolean autoReset) {
        boolean returnValue = mNotifyNewId;
        if (autoReset) {
            mNotifyNewId = false;
        }
        return returnValue;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes BaseItem's fields first, then this class's fields in the same order the Parcel
        // constructor reads them.
        super.writeToParcel(dest, flags);
        dest.writeString(colorKey);
        dest.writeInt(selfAttendeeStatus);
        dest.writeString(organizer);
        dest.writeByte((byte) (isOrganizer ? 1 : 0));
        dest.writeInt(eventStatus);
        dest.writeString(syncId);
        dest.writeString(originalId);
        dest.writeString(originalSyncId);
        dest.writeLong(originalInstanceTime);
        dest.writeInt(availability);
        dest.writeInt(eventAccessLevel);
        dest.writeByte((byte) (hasAttendees ? 1 : 0));
        dest.writeTypedList(attendees);
        dest.writeLong(beginBeforeModifications);
        dest.writeLong(dtstartBeforeModifications);
        dest.writeString(durationBeforeModifications);
        dest.writeString(locationBeforeModifications);
        dest.writeString(rruleBeforeModifications);
        dest.writeLong(instanceTimeAdjustment);
        dest.writeByte((byte) (availabilitySamsungExchangeAlreadySet ? 1 : 0));
        dest.writeInt(emoticon);
        dest.writeByte((byte) (mNotifyNewId ? 1 : 0));
        dest.writeTypedList(reminders);
    }

}
