package com.welmerel.bizcal.data.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.welmerel.bizcal.data.ops.CalendarOperation;

/**
 * Base of the reminders of events, tasks and birthdays. Two reminders are equal when they are of
 * the same type and carry the same reminder id, so a reminder decoded from JSON finds its original
 * in a list.
 */
public abstract class BaseReminder implements Parcelable {

    protected String reminderId;
    protected String itemId;
    protected int minutes;
    /**
     * 1 = notification, 2 = e-mail.
     */
    protected int method;

    public String getReminderId() {
        return reminderId;
    }

    public void setReminderId(String reminderId) {
        this.reminderId = reminderId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public abstract void save(Context context);

    public abstract CalendarOperation getSaveContentProviderOperation();

    public abstract void delete(Context context);

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BaseReminder that = (BaseReminder) o;

        return reminderId != null ? reminderId.equals(that.reminderId) : that.reminderId == null;
    }

    @Override
    public int hashCode() {
        return reminderId != null ? reminderId.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Subclasses write their own fields after these and read them back after baseReminder.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.reminderId);
        dest.writeString(this.itemId);
        dest.writeInt(this.minutes);
        dest.writeInt(this.method);
    }

    protected void baseReminder(Parcel in) {
        this.reminderId = in.readString();
        this.itemId = in.readString();
        this.minutes = in.readInt();
        this.method = in.readInt();
    }

    public BaseReminder() {
    }
}
