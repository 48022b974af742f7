/*
 * Holds the state shared by calendar events and tasks: account and collection details, times in
 * several forms, display colors, layout columns, contact data and lazily loaded reminders. Event
 * and Task supply persistence through the abstract save and delete methods, while this class
 * handles identity by id, full and partial copies, and Parcel serialization, where writeToParcel
 * and baseItem(Parcel) must use the same field order. The two derived text colors must be computed
 * in order, the colored-background flag first, as setColor does. The fake begin and end times
 * follow shifts of the real times and fall back to them while zero.
 */
package com.welmerel.bizcal.data.model;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.data.ops.ItemContentLoaderHelper;
import com.welmerel.bizcal.util.ColorUtil;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;

public abstract class BaseItem implements Parcelable, Cloneable {

    /**
     * Account and collection details; only some have accessors here, but all of them travel
     * through the Parcel methods.
     */
    protected String accountId;
    protected String accountName;
    protected String accountType;
    protected String collectionId;
    protected String collectionName;
    protected int collectionColor;
    protected String collectionTimeZone;
    protected int collectionAccessLevel;
    protected boolean collectionIsPrimary;
    protected boolean collectionVisible;
    protected String collectionRingtoneUri;
    protected int collectionFavorite;

    protected String id;
    protected String itemId;
    protected String title;
    protected int color;
    protected boolean textColorOnColoredBgIsWhite;
    protected int textColorOnBlankBg;
    protected String location;
    protected String description;
    protected LinkedContact linkedContact;
    /**
     * Kept separately from begin and end below, and not touched by setBegin, setEnd or the
     * fake-time logic.
     */
    protected long dtstart;
    protected long dtend;
    protected String duration;
    protected String timeZone;
    protected boolean allDay;
    protected String rrule;
    protected boolean hasReminders;
    protected boolean canModify;
    protected boolean canInvite;
    protected boolean canRespond;
    /**
     * Begin, end and their day and minute parts are the values compared by partialCopyEquals and
     * used by drawAsAllDay and getDayOfMultiDayEvent.
     */
    protected long begin;
    protected int startDay;
    protected int startMinute;
    protected long end;
    protected int endDay;
    protected int endMinute;
    /**
     * When multiDayDuplicate is set, the multiDayOriginal values describe the first day, so
     * getDayOfMultiDayEvent can count from them.
     */
    protected boolean multiDayDuplicate;
    protected long multiDayOriginalBegin;
    protected int multiDayOriginalStartDay;
    protected int multiDayOriginalStartMinute;

    protected int mColumn;
    protected int mMaxColumns;

    protected boolean isEventCopy;
    protected boolean markedForDeletion;
    /**
     * Null means not yet loaded. getReminders(ContentResolver) fills it on first use. The list is
     * not parcelled, so an unparcelled item starts with null here.
     */
    protected ArrayList<BaseReminder> reminders;

    /**
     * A fakeBegin or fakeEnd of zero counts as unset: getFakeBegin and getFakeEnd then return the
     * real begin or end.
     */
    protected boolean fakeTimes;
    protected long fakeBegin;
    protected long fakeEnd;

    protected String[] phoneNumbers;
    protected String[] emailAddresses;

    protected String flagString1;
    protected boolean flagBoolean1;
    protected boolean flagBoolean2;
    protected boolean flagBoolean3;
    protected boolean flagBoolean4;

    /**
     * Identity rests only on id and the exact runtime class. An Event and a Task never compare
     * equal, even with the same id. An item whose id is null equals only itself, so copies made by
     * createPartialCopy, which leave id unset, match nothing else.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BaseItem baseItem = (BaseItem) o;
        return !(id == null || !id.equals(baseItem.id));
    }

    /**
     * Matches equals: equal items share a non-null id and so the same hash. Null ids all hash to
     * 0.
     */
    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    /**
     * Persistence belongs to the subclasses. The batchPos and previousBatchPos arguments position
     * each item's work within a batch of CalendarOperation entries.
     */
    public abstract void save(Context context, int batchPos, String timeZone);
    public abstract void save(Context context, int batchPos, String timeZone, boolean validateDateTime);
    public abstract void delete(Context context, int batchPos);
    public abstract CalendarOperation getDeleteContentProviderOperation(int previousBatchPos, Context context);
    public abstract CalendarOperation getSaveContentProviderOperations(int batchPos, Context context, String timeZone);

    /**
     * Builds a new Event or Task holding only timing, layout-day and deletion-mark fields. Any
     * other subclass makes this throw. Id, title, colors and account data stay at defaults, so the
     * copy is only good for comparing or restoring times.
     */
    public BaseItem createPartialCopy(){
        BaseItem newItem;

        if (this instanceof Event){
            newItem = new Event();
        } else if (this instanceof Task) {
            newItem = new Task();
        } else {
            throw new IllegalStateException("Unknown subclass of BaseItem");
        }

        newItem.itemId = itemId;
        newItem.allDay = allDay;
        newItem.begin = begin;
        newItem.end = end;
        newItem.fakeBegin = fakeBegin;
        newItem.fakeEnd = fakeEnd;
        newItem.startDay = startDay;
        newItem.endDay = endDay;
        newItem.startMinute = startMinute;
        newItem.endMinute = endMinute;
        newItem.multiDayOriginalStartDay = multiDayOriginalStartDay;
        newItem.multiDayOriginalStartMinute = multiDayOriginalStartMinute;
        newItem.multiDayOriginalBegin = multiDayOriginalBegin;
        newItem.multiDayDuplicate = multiDayDuplicate;
        newItem.markedForDeletion = markedForDeletion;
        return newItem;
    }

    /**
     * Compares the fields createPartialCopy copies, except fakeBegin and fakeEnd, so two items
     * differing only in fake times still count as equal. The argument's itemId is dereferenced, so
     * it must be non-null.
     */
    public boolean partialCopyEquals(BaseItem item) {
        return item.itemId.equals(itemId)
                && item.allDay == allDay
                && item.begin == begin
                && item.end == end
                && item.startDay == startDay
                && item.endDay == endDay
                && item.startMinute == startMinute
                && item.endMinute == endMinute
                && item.multiDayOriginalBegin == multiDayOriginalBegin
                && item.multiDayOriginalStartDay == multiDayOriginalStartDay
                && item.multiDayOriginalStartMinute == multiDayOriginalStartMinute
                && item.markedForDeletion == markedForDeletion;
    }

    /**
     * Returns if the item is drawn as an all-day event
     */
    public boolean drawAsAllDay() {
        // Three cases count: a real all-day item, a multi-day duplicate whose own start and end
        // fall on different days, or an item whose isExchangeAllDay override returns true.
        return allDay
                || (isMultiDayDuplicate() && startDay != endDay)
                || isExchangeAllDay();
    }

    /**
     * The base version always says no; drawAsAllDay consults it, so a subclass override changes
     * how the item is drawn.
     */
    public boolean isExchangeAllDay() {
        return false;
    }

    /**
     * Returns which day of the multi-day item this copy represents, starting at 1.
     */
    public int getDayOfMultiDayEvent() {
        // Example: startDay 45012 with multiDayOriginalStartDay 45010 gives 45012 - 45010 + 1 = 3,
        // the third day. A non-duplicate item whose original start day was never set gets a
        // meaningless result.
        return startDay - multiDayOriginalStartDay + 1;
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

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public int getCollectionColor() {
        return collectionColor;
    }

    public void setCollectionColor(int collectionColor) {
        this.collectionColor = collectionColor;
    }

    public void setCollectionAccessLevel(int collectionAccessLevel) {
        this.collectionAccessLevel = collectionAccessLevel;
    }

    public boolean isCollectionVisible() {
        return collectionVisible;
    }

    public String getCollectionRingtoneUri() {
        return collectionRingtoneUri;
    }

    public int getCollectionFavorite() {
        return collectionFavorite;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the "No title" replacement if the event's title is empty
     */
    public String getEventTitleOrNoTitle(Context context) {
        // TextUtils.isEmpty treats both null and "" as empty, so either gives the localized
        // placeholder.
        return !TextUtils.isEmpty(title) ? title : context.getString(R.string.empty_event_task_title_placeholder);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color, boolean displayCalendarColorInWhite) {
        // The order matters: computeTextColorOnBlankBg reads the flag set by
        // computeTextColorOnColoredBgIsWhite, so both must run after the color changes, flag
        // first.
        this.color = color;

        computeTextColorOnColoredBgIsWhite();
        computeTextColorOnBlankBg(displayCalendarColorInWhite);
    }

    /**
     * Computes the onWhite flag of the color.
     * This needs to be called before using getTextColorOnBlankBg().
     */
    public void computeTextColorOnColoredBgIsWhite() {
        // The flag is true only when all three RGB channels of the chosen text color are 255;
        // alpha is ignored.
        int textColorOnColoredBg = ColorUtil.getTextColorForBackground(color);
        textColorOnColoredBgIsWhite = Color.red(textColorOnColoredBg) == 255
                && Color.green(textColorOnColoredBg) == 255
                && Color.blue(textColorOnColoredBg) == 255;
    }

    /**
     * Computes the color of the text on a blank background (ie not the item's color).
     * This needs to be called before using getTextColorOnBlankBg().
     * This needs to be called when the color or the app darkness changes.
     */
    public void computeTextColorOnBlankBg(boolean displayCalendarColorInWhite) {
        // Four cases. In white mode, a color that takes dark text on top of it is swapped for
        // ColorUtil's readable-on-white variant, otherwise kept. In the other mode, a color that
        // takes white text is swapped for the readable-on-black variant, otherwise kept. Calling
        // this with a stale flag gives a wrong result.
        if (displayCalendarColorInWhite) {
            if (!textColorOnColoredBgIsWhite) {
                textColorOnBlankBg = ColorUtil.getReadableColorOnWhiteBG(color);
            } else {
                textColorOnBlankBg = color;
            }
        } else {
            if (textColorOnColoredBgIsWhite) {
                textColorOnBlankBg = ColorUtil.getReadableColorOnBlackBG(color);
            } else {
                textColorOnBlankBg = color;
            }
        }
    }

    public boolean getTextColorOnColoredBgIsWhite() {
        return textColorOnColoredBgIsWhite;
    }

    /**
     * Returns the color to display text with on a blank background without losing too much
     * readability.
     */
    public int getTextColorOnBlankBg() {
        return textColorOnBlankBg;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public LinkedContact getLinkedContact() {
        return linkedContact;
    }

    public void setLinkedContact(LinkedContact linkedContact) {
        this.linkedContact = linkedContact;
    }

    public long getDtstart() {
        return dtstart;
    }

    public void setDtstart(long dtstart) {
        this.dtstart = dtstart;
    }

    public long getDtend() {
        return dtend;
    }

    public void setDtend(long dtend) {
        this.dtend = dtend;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(final String timeZone) {
        this.timeZone = timeZone;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public String getRrule() {
        return rrule;
    }

    public void setRrule(String rrule) {
        this.rrule = rrule;
    }

    public boolean isCanModify() {
        return canModify;
    }

    public void setCanModify(boolean canModify) {
        this.canModify = canModify;
    }

    public boolean isCanInvite() {
        return canInvite;
    }

    public void setCanInvite(boolean canInvite) {
        this.canInvite = canInvite;
    }

    public boolean isCanRespond() {
        return canRespond;
    }

    /**
     * Returns the raw begin; getFakeBegin gives the display value that may differ from it.
     */
    public long getBegin() {
        return begin;
    }

    /**
     * In order to allow the user to change times in a relative manner, the fake start time is
     * here shifted by the same difference.
     */
    public void setBegin(long begin) {
        // The fake time is adjusted only when a real begin already exists. A first assignment,
        // from 0, leaves fakeBegin as it was.
        if (this.begin != 0) {
            // A fake time equal to the old begin simply follows it. Otherwise it moves by the same
            // delta. Example: begin 1000, fakeBegin 400, setBegin(1600) gives dif = 1000 - 1600 =
            // -600, so fakeBegin becomes 400 + 600 = 1000.
            if (fakeBegin == this.begin) {
                fakeBegin = begin;
            } else {
                long dif = this.begin - begin;
                fakeBegin -= dif;
            }
        }
        this.begin = begin;
    }

    public int getStartDay() {
        return startDay;
    }

    public void setStartDay(int startDay) {
        this.startDay = startDay;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public void setStartMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    public long getEnd() {
        return end;
    }

    /**
     * In order to allow the user to change times in a relative manner, the fake end time is shifted
     * here by the same difference.
     */
    public void setEnd(long end) {
        // Mirrors setBegin. Example: end 5000, fakeEnd 5000, setEnd(4000) makes fakeEnd 4000. With
        // fakeEnd 4500 instead, dif is 1000 and fakeEnd becomes 3500.
        if (this.end != 0) {
            if (fakeEnd == this.end) {
                fakeEnd = end;
            } else {
                long dif = this.end - end;
                fakeEnd -= dif;
            }
        }
        this.end = end;
    }

    public int getEndDay() {
        return endDay;
    }

    public void setEndDay(int endDay) {
        this.endDay = endDay;
    }

    public int getEndMinute() {
        return endMinute;
    }

    public void setEndMinute(int endMinute) {
        this.endMinute = endMinute;
    }

    public boolean isMultiDayDuplicate() {
        return multiDayDuplicate;
    }

    public void setMultiDayDuplicate(boolean multiDayDuplicate) {
        this.multiDayDuplicate = multiDayDuplicate;
    }

    public long getMultiDayOriginalBegin() {
        return multiDayOriginalBegin;
    }

    public void setMultiDayOriginalBegin(long multiDayOriginalBegin) {
        this.multiDayOriginalBegin = multiDayOriginalBegin;
    }

    public int getMultiDayOriginalStartDay() {
        return multiDayOriginalStartDay;
    }

    public void setMultiDayOriginalStartDay(int multiDayOriginalStartDay) {
        this.multiDayOriginalStartDay = multiDayOriginalStartDay;
    }

    public int getMultiDayOriginalStartMinute() {
        return multiDayOriginalStartMinute;
    }

    public void setMultiDayOriginalStartMinute(int multiDayOriginalStartMinute) {
        this.multiDayOriginalStartMinute = multiDayOriginalStartMinute;
    }

    /**
     * Column index and column count are stored and parcelled but are not part of partial copies or
     * their comparison.
     */
    public int getColumn() {
        return mColumn;
    }

    public void setColumn(final int column) {
        this.mColumn = column;
    }

    public int getMaxColumns() {
        return mMaxColumns;
    }

    public void setMaxColumns(final int maxColumns) {
        this.mMaxColumns = maxColumns;
    }

    public boolean isEventCopy() {
        return isEventCopy;
    }

    public void setEventCopy(boolean eventCopy) {
        this.isEventCopy = eventCopy;
    }

    public boolean isMarkedForDeletion() {
        return markedForDeletion;
    }

    public void setMarkedForDeletion(boolean markedForDeletion) {
        this.markedForDeletion = markedForDeletion;
    }

    public boolean isHasReminders() {
        return hasReminders;
    }

    public void setHasReminders(boolean hasReminders) {
        this.hasReminders = hasReminders;
    }

    public void setReminders(final ArrayList<BaseReminder> reminders) {
        this.reminders = reminders;
    }

    /**
     * Returns the field as is, which may be null until the ContentResolver overload has loaded it.
     */
    public ArrayList<BaseReminder> getReminders() {
        return reminders;
    }

    public ArrayList<BaseReminder> getReminders(ContentResolver resolver) {
        // The loader follows the runtime type: tasks and events have their own, and any other
        // subclass falls through to the birthday loader. Each uses itemId as the key.
        if (reminders == null && hasReminders) {
            if (this instanceof Task) {
                reminders = ItemContentLoaderHelper.loadTaskReminders(resolver, itemId);
            } else if (this instanceof Event) {
                reminders = ItemContentLoaderHelper.loadEventReminders(resolver, itemId);
            } else {
                reminders = ItemContentLoaderHelper.loadBirthdayReminders(resolver, itemId);
            }
        } else if (reminders == null) {
            reminders = new ArrayList<>();
        }

        return reminders;

    }

    public String[] getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(final String[] numbers) {
        this.phoneNumbers = numbers;
    }

    public String[] getEmailAddresses() {
        return emailAddresses;
    }

    public void setEmailAddresses(final String[] addresses) {
        this.emailAddresses = addresses;
    }

    public boolean isFlagBoolean1() {
        return flagBoolean1;
    }

    public void setFlagBoolean1(boolean flagBoolean1) {
        this.flagBoolean1 = flagBoolean1;
    }

    public boolean isFlagBoolean2() {
        return flagBoolean2;
    }

    public void setFlagBoolean2(boolean flagBoolean2) {
        this.flagBoolean2 = flagBoolean2;
    }

    public boolean isFlagBoolean3() {
        return flagBoolean3;
    }

    public void setFlagBoolean3(boolean flagBoolean3) {
        this.flagBoolean3 = flagBoolean3;
    }

    public boolean isFlagBoolean4() {
        return flagBoolean4;
    }

    public void setFlagBoolean4(boolean flagBoolean4) {
        this.flagBoolean4 = flagBoolean4;
    }

    public String getFlagString1() {
        return flagString1;
    }

    public void setFlagString1(String flagString1) {
        this.flagString1 = flagString1;
    }

    public abstract String getCustomNotificationChannelBaseId();

    /**
     * Loads reminders and attendees before cloning so the clone sees them too. Object.clone is
     * shallow, so the clone shares the lists, arrays and LinkedContact with this item. With
     * includeReminders false, the reminders field is copied as is, loaded or null.
     */
    public BaseItem cloneItem(Context context, boolean includeAttendees, boolean includeReminders) {
        if (includeReminders) {
            getReminders(context.getContentResolver());
        }

        if (includeAttendees && this instanceof Event) {
            ((Event) this).getAttendees(context.getContentResolver());
        }

        try {
            BaseItem clone = (BaseItem) super.clone();

            // The clone gets a new empty attendee list instead of sharing this item's list. This
            // leaves the original's attendees untouched.
            if (!includeAttendees && this instanceof Event) {
                ((Event) clone).setAttendees(new ArrayList<>());
            }

            return clone;
        } catch (CloneNotSupportedException e) {
            // On CloneNotSupportedException the caller gets null and must be ready for it.
            return null;
        }
    }

    public long getFakeBegin() {
        // Zero means no fake begin has been set, so the real begin is shown. Example: fakeBegin 0,
        // begin 1000 returns 1000.
        return fakeBegin != 0 ? fakeBegin : begin;

    }

    public long getFakeEnd() {
        return fakeEnd != 0 ? fakeEnd : end;
    }

    public boolean getFakeTimes() {
        return fakeTimes;
    }

    /**
     * Sets the value directly with no shifting. Passing 0 brings back the fallback to the real
     * begin.
     */
    public void setFakeBegin(long begin) {
        fakeBegin = begin;
    }

    public void setFakeEnd(long end) {
        fakeEnd = end;
    }

    public void setFakeTimes(boolean flag) {
        fakeTimes = flag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is a contract: baseItem(Parcel) reads the values back in exactly this
        // sequence, so a field added or moved here must change there at the same position.
        // Reminders and the flag-style collectionIsPrimary getter aside, booleans go out as single
        // bytes 1 or 0.
        dest.writeString(this.accountId);
        dest.writeString(this.accountName);
        dest.writeString(this.accountType);
        dest.writeString(this.collectionId);
        dest.writeString(this.collectionName);
        dest.writeInt(this.collectionColor);
        dest.writeString(this.collectionTimeZone);
        dest.writeInt(this.collectionAccessLevel);
        dest.writeByte(this.collectionIsPrimary ? (byte) 1 : (byte) 0);
        dest.writeByte(this.collectionVisible ? (byte) 1 : (byte) 0);
        dest.writeString(this.collectionRingtoneUri);
        dest.writeInt(this.collectionFavorite);
        dest.writeString(this.id);
        dest.writeString(this.itemId);
        dest.writeString(this.title);
        dest.writeInt(this.color);
        dest.writeString(this.location);
        dest.writeString(this.description);
        // Written with the same flags, and read back with LinkedContact's class loader.
        dest.writeParcelable(this.linkedContact, flags);
        dest.writeLong(this.dtstart);
        dest.writeLong(this.dtend);
        dest.writeString(this.duration);
        dest.writeString(this.timeZone);
        dest.writeByte(this.allDay ? (byte) 1 : (byte) 0);
        dest.writeString(this.rrule);
        dest.writeByte(this.hasReminders ? (byte) 1 : (byte) 0);
        dest.writeByte(this.canModify ? (byte) 1 : (byte) 0);
        dest.writeByte(this.canInvite ? (byte) 1 : (byte) 0);
        dest.writeByte(this.canRespond ? (byte) 1 : (byte) 0);
        dest.writeLong(this.begin);
        dest.writeInt(this.startDay);
        dest.writeInt(this.startMinute);
        dest.writeLong(this.end);
        dest.writeInt(this.endDay);
        dest.writeInt(this.endMinute);
        dest.writeByte(this.multiDayDuplicate ? (byte) 1 : (byte) 0);
        dest.writeLong(this.multiDayOriginalBegin);
        dest.writeInt(this.multiDayOriginalStartDay);
        dest.writeInt(this.multiDayOriginalStartMinute);
        dest.writeInt(this.mColumn);
        dest.writeInt(this.mMaxColumns);
        dest.writeByte(this.isEventCopy ? (byte) 1 : (byte) 0);
        dest.writeByte(this.markedForDeletion ? (byte) 1 : (byte) 0);
        // The derived colors are stored too, so an unparcelled item can be drawn without
        // recomputing them.
        dest.writeByte(this.textColorOnColoredBgIsWhite ? (byte) 1 : (byte) 0);
        dest.writeInt(this.textColorOnBlankBg);
        dest.writeLong(this.fakeBegin);
        dest.writeLong(this.fakeEnd);
        dest.writeByte(this.fakeTimes ? (byte) 1 : (byte) 0);
        // writeStringArray handles null arrays, and createStringArray on the reading side gives
        // null back for them.
        dest.writeStringArray(this.phoneNumbers);
        dest.writeStringArray(this.emailAddresses);
        dest.writeByte(this.flagBoolean1 ? (byte) 1 : (byte) 0);
        dest.writeByte(this.flagBoolean2 ? (byte) 1 : (byte) 0);
        dest.writeByte(this.flagBoolean3 ? (byte) 1 : (byte) 0);
        dest.writeByte(this.flagBoolean4 ? (byte) 1 : (byte) 0);
        dest.writeString(this.flagString1);
    }

    /**
     * Restores what writeToParcel wrote, in the same order; any nonzero byte reads as true. It
     * only fills fields, so the caller that creates the object runs it. Reminders are not
     * restored, so getReminders(ContentResolver) loads them again when hasReminders is set.
     */
    protected void baseItem(Parcel in) {
        this.accountId = in.readString();
        this.accountName = in.readString();
        this.accountType = in.readString();
        this.collectionId = in.readString();
        this.collectionName = in.readString();
        this.collectionColor = in.readInt();
        this.collectionTimeZone = in.readString();
        this.collectionAccessLevel = in.readInt();
        this.collectionIsPrimary = in.readByte() != 0;
        this.collectionVisible = in.readByte() != 0;
        this.collectionRingtoneUri = in.readString();
        this.collectionFavorite = in.readInt();
        this.id = in.readString();
        this.itemId = in.readString();
        this.title = in.readString();
        this.color = in.readInt();
        this.location = in.readString();
        this.description = in.readString();
        // The class loader of LinkedContact is passed so the Parcel can rebuild that type.
        this.linkedContact = in.readParcelable(LinkedContact.class.getClassLoader());
        this.dtstart = in.readLong();
        this.dtend = in.readLong();
        this.duration = in.readString();
        this.timeZone = in.readString();
        this.allDay = in.readByte() != 0;
        this.rrule = in.readString();
        this.hasReminders = in.readByte() != 0;
        this.canModify = in.readByte() != 0;
        this.canInvite = in.readByte() != 0;
        this.canRespond = in.readByte() != 0;
        this.begin = in.readLong();
        this.startDay = in.readInt();
        this.startMinute = in.readInt();
        this.end = in.readLong();
        this.endDay = in.readInt();
        this.endMinute = in.readInt();
        this.multiDayDuplicate = in.readByte() != 0;
        this.multiDayOriginalBegin = in.readLong();
        this.multiDayOriginalStartDay = in.readInt();
        this.multiDayOriginalStartMinute = in.readInt();
        this.mColumn = in.readInt();
        this.mMaxColumns = in.readInt();
        this.isEventCopy = in.readByte() != 0;
        this.markedForDeletion = in.readByte() != 0;
        this.textColorOnColoredBgIsWhite = in.readByte() != 0;
        this.textColorOnBlankBg = in.readInt();
        this.fakeBegin = in.readLong();
        this.fakeEnd = in.readLong();
        this.fakeTimes = in.readByte() != 0;
        this.phoneNumbers = in.createStringArray();
        this.emailAddresses = in.createStringArray();
        this.flagBoolean1 = in.readByte() != 0;
        this.flagBoolean2 = in.readByte() != 0;
        this.flagBoolean3 = in.readByte() != 0;
        this.flagBoolean4 = in.readByte() != 0;
        this.flagString1 = in.readString();
    }
}
