/*
 * Holds one attendee row of an event in the Android calendar provider. fromCursor fills it from a
 * row, and toValues turns it back into column values. Those values feed the insert or update that
 * getSaveContentProviderOperation builds and the delete that getDeleteContentProviderOperation
 * builds. save and delete hand these operations to a CalendarQueryHandler, and the Parcelable
 * methods copy all seven fields in one fixed order.
 */
package com.welmerel.bizcal.data.model.events;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract.Attendees;

import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.data.ops.CalendarQueryHandler;

/**
 * An attendee row of the Android calendar (CalendarContract.Attendees). A negative attendee id
 * marks an attendee that is not stored yet.
 */
public class EventAttendee implements Parcelable {

    /**
     * The default of -1 makes a new attendee an insert until a stored id is set.
     */
    private long attendeeId = -1;
    private String eventId;
    private String name;
    private String email;
    /**
     * CalendarContract.Attendees.ATTENDEE_STATUS: 0 none, 1 accepted, 2 declined, 3 invited,
     * 4 tentative.
     */
    private int status;
    /**
     * CalendarContract.Attendees.ATTENDEE_RELATIONSHIP: 1 attendee, 2 organizer.
     */
    private int relationship;
    /**
     * Holds the Attendees.ATTENDEE_TYPE value, read and written back unchanged.
     */
    private int type;

    /**
     * Reads the columns _ID, EVENT_ID, ATTENDEE_NAME, ATTENDEE_EMAIL, ATTENDEE_STATUS,
     * ATTENDEE_RELATIONSHIP, ATTENDEE_TYPE in this order.
     */
    public EventAttendee fromCursor(Cursor cursor) {
        // The cursor must use exactly this column order, because the values are read by index and
        // not by name.
        attendeeId = cursor.getLong(0);
        eventId = cursor.getString(1);
        name = cursor.getString(2);
        email = cursor.getString(3);
        status = cursor.getInt(4);
        relationship = cursor.getInt(5);
        type = cursor.getInt(6);
        return this;
    }

    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        // eventId must be a numeric string. A non-numeric value makes Long.parseLong throw
        // NumberFormatException, while null is screened out before this is called from
        // getSaveContentProviderOperation.
        values.put(Attendees.EVENT_ID, Long.parseLong(eventId));
        values.put(Attendees.ATTENDEE_NAME, name);
        values.put(Attendees.ATTENDEE_EMAIL, email);
        values.put(Attendees.ATTENDEE_STATUS, status);
        values.put(Attendees.ATTENDEE_RELATIONSHIP, relationship);
        values.put(Attendees.ATTENDEE_TYPE, type);
        return values;
    }

    /**
     * Inserts an attendee with a negative id and updates a stored one. Without an event id nothing
     * can be saved and null is returned.
     */
    public CalendarOperation getSaveContentProviderOperation() {
        if (eventId == null) {
            return null;
        }
        // With attendeeId -1 a row is inserted into Attendees.CONTENT_URI. With 42 the update goes
        // to .../attendees/42. Both write all six columns, including the event id.
        if (attendeeId < 0) {
            return new CalendarOperation(this, 2, ContentProviderOperation.newInsert(Attendees.CONTENT_URI)
                    .withValues(toValues())
                    .build());
        } else {
            return new CalendarOperation(this, 3, ContentProviderOperation.newUpdate(ContentUris.withAppendedId(Attendees.CONTENT_URI, attendeeId))
                    .withValues(toValues())
                    .build());
        }
    }

    /**
     * Builds the operation and runs it through a CalendarQueryHandler. This method does not write
     * back any new row id into attendeeId.
     */
    public void save(Context context) {
        CalendarOperation operation = getSaveContentProviderOperation();
        if (operation != null) {
            new CalendarQueryHandler(context).startOperation(operation);
        }
    }

    /**
     * An attendee that was never stored has no row, so null is returned.
     */
    public CalendarOperation getDeleteContentProviderOperation() {
        // Any id of zero or more counts as a stored row.
        if (attendeeId < 0) {
            return null;
        }
        return new CalendarOperation(this, 4, ContentProviderOperation.newDelete(ContentUris.withAppendedId(Attendees.CONTENT_URI, attendeeId)).build());
    }

    public void delete(Context context) {
        CalendarOperation operation = getDeleteContentProviderOperation();
        if (operation != null) {
            new CalendarQueryHandler(context).startOperation(operation);
        }
    }

    public long getAttendeeId() {
        return attendeeId;
    }

    /**
     * Setting an id of zero or more switches save from insert to update.
     */
    public void setAttendeeId(long attendeeId) {
        this.attendeeId = attendeeId;
    }

    public String getEventId() {
        return eventId;
    }

    /**
     * Must be a numeric string for toValues to succeed.
     */
    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getRelationship() {
        return relationship;
    }

    public void setRelationship(int relationship) {
        this.relationship = relationship;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public EventAttendee() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order must match the reads in the Parcel constructor below.
        dest.writeLong(this.attendeeId);
        dest.writeString(this.eventId);
        dest.writeString(this.name);
        dest.writeString(this.email);
        dest.writeInt(this.status);
        dest.writeInt(this.relationship);
        dest.writeInt(this.type);
    }

    /**
     * Reads back in the order writeToParcel wrote.
     */
    protected EventAttendee(Parcel in) {
        this.attendeeId = in.readLong();
        this.eventId = in.readString();
        this.name = in.readString();
        this.email = in.readString();
        this.status = in.readInt();
        this.relationship = in.readInt();
        this.type = in.readInt();
    }

    public static final Parcelable.Creator<EventAttendee> CREATOR = new Parcelable.Creator<EventAttendee>() {
        @Override
        public EventAttendee createFromParcel(Parcel source) {
            return new EventAttendee(source);
        }

        @Override
        public EventAttendee[] newArray(int size) {
            return new EventAttendee[size];
        }
    };
}
