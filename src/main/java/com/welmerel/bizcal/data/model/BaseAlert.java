/*
 * An abstract, parcelable alert pairs an alarm time and state with the BaseItem it fires for, and
 * passes the item's title, times, location and description through to callers. A per-alert
 * ringtone can lazily create its own notification channel through NotificationChannelUtil the
 * first time hasCustomNotificationChannel is asked. Subclasses supply snoozing and updating.
 * writeToParcel and baseAlert must keep the same field order so that a parcelled alert restores
 * intact.
 */
package com.welmerel.bizcal.data.model;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.welmerel.bizcal.util.NotificationChannelUtil;

public abstract class BaseAlert implements Parcelable {

    protected String alertId;
    protected int alertState;
    protected long alarmTime;

    /**
     * Zero means no channel has been created for this alert yet; hasCustomNotificationChannel
     * raises it to 1 once it creates one.
     */
    protected int customNotificationChannelVersion;
    protected String customRingtoneUri;

    protected BaseItem alertItem;

    public int getAlertState() {
        return alertState;
    }

    public void setAlertState(int alertState) {
        this.alertState = alertState;
    }

    public long getAlarmTime() {
        return alarmTime;
    }

    public BaseItem getAlertItem() {
        return alertItem;
    }


    /**
     * These pass-throughs read alertItem without a null check, so calling them with no item
     * attached throws NullPointerException.
     */
    public String getTitle() {
        return alertItem.getTitle();
    }

    public boolean isAllDay() {
        return alertItem.isAllDay();
    }

    public String getLocation() {
        return alertItem.getLocation();
    }

    public String getDescription() {
        return alertItem.getDescription();
    }

    public long getBegin() {
        return alertItem.getBegin();
    }

    public long getEnd() {
        return alertItem.getEnd();
    }

    public String getItemId() {
        return alertItem.getItemId();
    }


    public String getCustomRingtoneUri() {
        return customRingtoneUri;
    }

    /**
     * When a ringtone is set but no channel exists yet, this creates one at version 1 under the
     * item's collection name and base id, so later calls skip creation. If alertItem is null the
     * version stays 0 and the answer is false.
     */
    public boolean hasCustomNotificationChannel(Context context) {
        if (customRingtoneUri != null && customNotificationChannelVersion == 0) {
            BaseItem item = getAlertItem();
            if (item != null) {
                customNotificationChannelVersion = 1;
                NotificationChannelUtil.createCustomNotificationChannel(context, item.getCollectionName(), customNotificationChannelVersion,
                        customRingtoneUri, false, null, null, item.getCustomNotificationChannelBaseId());
            }
        }
        return customNotificationChannelVersion > 0;
    }

    public int getCustomNotificationChannelVersion() {
        return customNotificationChannelVersion;
    }

    public abstract void snoozeAlert(long snoozeMinutes, Context context);

    public abstract void update(ContentValues values, Context context);

    public String getAlertId() {
        return alertId;
    }

    /**
     * Builds a 17/31 polynomial hash over the alert id, the alarm time and the item's displayed
     * fields, skipping null strings, so two alerts showing the same content hash alike. The alert
     * state and the ringtone are not part of it.
     */
    public int getPartialHashCode(Context context) {
        int result = 17;
        if (alertId != null) {
            result = 31 * result + alertId.hashCode();
        }
        result = 31 * result + Long.valueOf(alarmTime).hashCode();

        if (alertItem != null) {
            if (alertItem.getTitle() != null) {
                result = 31 * result + alertItem.getTitle().hashCode();
            }
            result = 31 * result + Boolean.valueOf(alertItem.isAllDay()).hashCode();
            if (alertItem.getLocation() != null) {
                result = 31 * result + alertItem.getLocation().hashCode();
            }
            if (alertItem.getDescription() != null) {
                result = 31 * result + alertItem.getDescription().hashCode();
            }
            result = 31 * result + Long.valueOf(alertItem.getBegin()).hashCode();
            result = 31 * result + Long.valueOf(alertItem.getEnd()).hashCode();
            if (alertItem.getItemId() != null) {
                result = 31 * result + alertItem.getItemId().hashCode();
            }
        }

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order in baseAlert; changing one without the other
        // shifts every later field.
        dest.writeString(this.alertId);
        dest.writeInt(this.alertState);
        dest.writeLong(this.alarmTime);
        dest.writeParcelable(this.alertItem, flags);
        dest.writeString(this.customRingtoneUri);
        dest.writeInt(this.customNotificationChannelVersion);
    }

    protected void baseAlert(Parcel in) {
        this.alertId = in.readString();
        this.alertState = in.readInt();
        this.alarmTime = in.readLong();
        this.alertItem = in.readParcelable(BaseItem.class.getClassLoader());
        this.customRingtoneUri = in.readString();
        this.customNotificationChannelVersion = in.readInt();
    }

}
