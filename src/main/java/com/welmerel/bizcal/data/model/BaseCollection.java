/*
 * An abstract, parcelable calendar collection holds account identity, display settings and a
 * per-collection notification ringtone, and leaves saving and deleting to subclasses. Identity is
 * the id alone: equals and hashCode ignore every other field. On Android O and later the ringtone
 * is read back from the notification channel until setRingtoneUri records a local change, which
 * saveRingtone then pushes to the channel and clears. A signed version counter tracks the custom
 * channel: positive means active, and removal negates the counter and stores it in shared
 * preferences so the next version continues above the old one.
 */
package com.welmerel.bizcal.data.model;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.util.NotificationChannelUtil;

public abstract class BaseCollection implements Parcelable {


    protected String accountId;
    protected String accountName;
    protected String accountType;
    protected String databaseName;
    protected String id;
    protected String name;
    protected int color;
    protected int originalColor;
    protected String timeZone;
    protected int accessLevel;
    protected boolean isPrimary;
    protected boolean visible;
    /**
     * Starts at -1 for a collection built without a parcel; setFavorite and the parcel overwrite
     * it.
     */
    protected int favorite = -1;

    /**
     * Positive while a custom channel is in use, negative after removeCustomNotificationChannel,
     * and zero before any version is assigned.
     */
    protected int customNotificationChannelVersion;
    protected String ringtoneUri;
    /**
     * True while ringtoneUri holds a locally set value that saveRingtone has not yet applied.
     */
    protected boolean ringtoneChanged;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BaseCollection that = (BaseCollection) o;

        // Two different objects with null ids are never equal, even though both hash to 0.
        return id != null && id.equals(that.id);

    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setOriginalColor(int originalColor) {
        this.originalColor = originalColor;
    }

    public int getOriginalColor() {
        return originalColor;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getRingtoneUri(Context context) {
        // Unless a local change is pending, this refreshes ringtoneUri from the channel, and keeps
        // the cached value when the channel lookup returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!ringtoneChanged) {
                String ringtone = NotificationChannelUtil.getRingtone(context, this);
                if (ringtone != null) {
                    ringtoneUri = ringtone;
                }
            }
        }
        return ringtoneUri;
    }

    public void setRingtoneUri(String ringtoneUri) {
        this.ringtoneChanged = true;
        this.ringtoneUri = ringtoneUri;
    }

    public boolean hasCustomNotificationChannel() {
        return customNotificationChannelVersion > 0;
    }

    public int getCustomNotificationChannelVersion() {
        return customNotificationChannelVersion;
    }

    /**
     * Flips a removed (negative) version back before incrementing, so versions never repeat: -3
     * becomes 3 and then 4, and 0 becomes 1.
     */
    public int nextCustomNotificationChannelVersion(Context context) {
        if (customNotificationChannelVersion < 0) {
            customNotificationChannelVersion *= -1;
        }
        customNotificationChannelVersion += 1;

        return customNotificationChannelVersion;
    }

    /**
     * Negates the version, for example 4 to -4, so hasCustomNotificationChannel turns false, and
     * saves the negated value under the base id in the NotificationChannelIds preferences; apply
     * writes asynchronously. Returns the old value, 4. A version of 0 stays 0.
     */
    public int removeCustomNotificationChannel(Context context) {
        int oldNotificationVersion = customNotificationChannelVersion;
        customNotificationChannelVersion *= -1;
        String notificationChannelKey = getCustomNotificationChannelBaseId();
        context.getSharedPreferences("NotificationChannelIds", Context.MODE_PRIVATE).edit()
                .putInt(notificationChannelKey, customNotificationChannelVersion).apply();
        return oldNotificationVersion;
    }

    public boolean isPrimary() {
        return isPrimary;
    }

    public void setPrimary(boolean primary) {
        isPrimary = primary;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getFavorite() {
        return favorite;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    public int getAccessLevel() {
        return accessLevel;
    }

    public void setAccessLevel(int accessLevel) {
        this.accessLevel = accessLevel;
    }

    public boolean isLocalCalendarAccount() {
        return accountType != null && (accountType.equals("LOCAL") || accountType.equals("com.htc.pcsc"));
    }

    public boolean supportsHTMLFormatting() {
        return !isExchangeAccount();
    }

    public boolean isExchangeAccount() {
        // This is a substring test, so any account type containing eas or exchange anywhere
        // counts, besides one exact package name; supportsHTMLFormatting is false for all of
        // these.
        return accountType != null && (accountType.contains("eas") || accountType.contains("exchange") || accountType.equals("com.ninefolders.hd3"));
    }

    public abstract CalendarOperation getSaveContentProviderOperation();

    public abstract void save(Context context);

    public abstract void save(Context context, boolean forceUpdateColor);

    public abstract void delete(Context context);

    public abstract String getCustomNotificationChannelBaseId();

    /**
     * Returns true only on O and later with a pending change, and the flag is cleared before the
     * channel is updated. With a null id or context it returns false and leaves the pending change
     * in place.
     */
    protected boolean saveRingtone(Context context) {
        if (id == null || context == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (ringtoneChanged) {
                ringtoneChanged = false;
                NotificationChannelUtil.updateCollectionNotificationChannel(context, this, ringtoneUri, false, null, null);
                return true;
            }
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the read order in the Parcel constructor field for field; booleans travel as
        // single bytes.
        dest.writeString(this.accountId);
        dest.writeString(this.accountName);
        dest.writeString(this.accountType);
        dest.writeString(this.databaseName);
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.color);
        dest.writeInt(this.originalColor);
        dest.writeString(this.timeZone);
        dest.writeString(this.ringtoneUri);
        dest.writeByte(this.isPrimary ? (byte) 1 : (byte) 0);
        dest.writeByte(this.visible ? (byte) 1 : (byte) 0);
        dest.writeInt(this.favorite);
        dest.writeInt(this.accessLevel);
        dest.writeInt(this.customNotificationChannelVersion);
        dest.writeByte(this.ringtoneChanged ? (byte) 1 : (byte) 0);
    }

    protected BaseCollection(Parcel in) {
        this.accountId = in.readString();
        this.accountName = in.readString();
        this.accountType = in.readString();
        this.databaseName = in.readString();
        this.id = in.readString();
        this.name = in.readString();
        this.color = in.readInt();
        this.originalColor = in.readInt();
        this.timeZone = in.readString();
        this.ringtoneUri = in.readString();
        this.isPrimary = in.readByte() != 0;
        this.visible = in.readByte() != 0;
        this.favorite = in.readInt();
        this.accessLevel = in.readInt();
        this.customNotificationChannelVersion = in.readInt();
        this.ringtoneChanged = in.readByte() != 0;
    }

    public BaseCollection() {
    }

}
