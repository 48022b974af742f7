/*
 * Template holds a reusable set of calendar event or task fields that can be stored, reloaded,
 * compared and passed between Android components. fromItem builds one from a BaseItem (an Event or
 * a Task) and ends by calling clean(), which turns empty strings into null. toValues writes the
 * fields as ContentValues under literal column names, and fromCursor reads them back by the column
 * indexes of the provider's Templates contract. writeToParcel and the Parcel constructor must
 * write and read the fields in the same order. isDuplicate compares the content fields of two
 * templates, treating two nulls as equal.
 */
package com.welmerel.bizcal.data.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.events.EventAttendee;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.provider.TasksContract.Templates.Columns;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.Util;

import java.util.Calendar;
import java.util.TimeZone;

public class Template implements Parcelable {

    /**
     * Rebuilds instances through the protected Parcel constructor, which reads fields in the order
     * writeToParcel wrote them.
     */
    public static final Creator<Template> CREATOR = new Creator<Template>() {
        @Override
        public Template createFromParcel(Parcel in) {
            return new Template(in);
        }

        @Override
        public Template[] newArray(int size) {
            return new Template[size];
        }
    };
    /**
     * Kept as a string and written under the "_id" key by toValues.
     */
    private String templateId;
    /**
     * True for an event template, false for a task template; stored as 1 or 0 in the template type
     * column.
     */
    private boolean eventTemplate;
    private String templateName;
    private String calendar;
    private String customColorKey;
    private Integer customColor;
    private String eventTitle;
    /**
     * Either the text "allday", the start time as a decimal count of minutes after local midnight
     * (for example "690" for 11:30), or null when a task has no start.
     */
    private String time;
    /**
     * Length in minutes as fromItem computes it; for all-day events this is a whole number of days
     * times 1440.
     */
    private Integer duration;
    private String location;
    private String description;
    /**
     * Comma-separated reminder offsets in minutes, each followed by "e" when that reminder's
     * method is 2, for example "10,60e".
     */
    private String reminder;
    private Integer priority;
    /**
     * fromItem sets an empty string when the item has no recurrence, and clean() leaves it that
     * way.
     */
    private String rrule;
    /**
     * Comma-separated attendee emails, set only for event templates.
     */
    private String guests;
    private Integer showMeAs;
    private Integer privacy;
    /**
     * Stored in the database as JSON text and carried in a parcel as a Parcelable.
     */
    private LinkedContact linkedContact;
    /**
     * Resource entry name of the chosen emoticon, or an empty string when there is none.
     */
    private String emoticon;
    private int count;

    /**
     * Has no getter; it is only written by toValues and the parcel, and read back by fromCursor
     * and the Parcel constructor.
     */
    private long timeStamp;

    public Template() {
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public boolean isEventTemplate() {
        return eventTemplate;
    }

    public void setEventTemplate(boolean eventTemplate) {
        this.eventTemplate = eventTemplate;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getCalendar() {
        return calendar;
    }

    public void setCalendar(String calendar) {
        this.calendar = calendar;
    }

    public String getCustomColorKey() {
        return customColorKey;
    }

    public void setCustomColorKey(String customColorKey) {
        this.customColorKey = customColorKey;
    }

    public Integer getCustomColor() {
        return customColor;
    }

    public void setCustomColor(Integer customColor) {
        this.customColor = customColor;
    }

    public String getEventTitle() {
        return eventTitle;
    }

    public void setEventTitle(String eventTitle) {
        this.eventTitle = eventTitle;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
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

    public String getReminder() {
        return reminder;
    }

    public void setReminder(String reminder) {
        this.reminder = reminder;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public String getRrule() {
        return rrule;
    }

    public void setRrule(String rrule) {
        this.rrule = rrule;
    }

    public String getGuests() {
        return guests;
    }

    public void setGuests(String guests) {
        this.guests = guests;
    }

    public Integer getShowMeAs() {
        return showMeAs;
    }

    public void setShowMeAs(Integer showMeAs) {
        this.showMeAs = showMeAs;
    }

    public Integer getPrivacy() {
        return privacy;
    }

    public void setPrivacy(Integer privacy) {
        this.privacy = privacy;
    }

    public LinkedContact getLinkedContact() {
        return linkedContact;
    }

    public void setLinkedContact(LinkedContact linkedContact) {
        this.linkedContact = linkedContact;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getEmoticon() {
        return emoticon;
    }

    public void setEmoticon(String emoticon) {
        this.emoticon = emoticon;
    }

    /**
     * Makes empty and absent text values look the same, so stored rows and isDuplicate do not tell
     * "" from null. The colour key is cleared only on event templates, and the colour goes with it
     * so the two are never left half set. rrule and emoticon are not touched here.
     */
    public void clean() {

        if (customColorKey != null && customColorKey.isEmpty() && eventTemplate) {
            customColorKey = null;
            customColor = null;
        }
        if (eventTitle != null && eventTitle.isEmpty())
            eventTitle = null;
        if (time != null && time.isEmpty())
            time = null;
        if (location != null && location.isEmpty())
            location = null;
        if (description != null && description.isEmpty())
            description = null;
        if (reminder != null && reminder.isEmpty())
            reminder = null;
        if (guests != null && guests.isEmpty())
            guests = null;
    }

    /**
     * Fills this instance from the cursor's current row and returns it. Reads use the Columns enum
     * indexes, so the cursor's projection must follow that column order. Nullable numeric columns
     * are checked with isNull first so a missing value stays null instead of becoming a number.
     * Fields guarded that way keep whatever value they held before when the column is null.
     */
    public Template fromCursor(Cursor c) {
        templateId = c.getString(Columns.ID.getIndex());

        // Type 1 marks an event template; any other value gives a task template.
        eventTemplate = c.getInt(Columns.TEMPLATE_TYPE.getIndex()) == 1;

        templateName = c.getString(Columns.NAME.getIndex());

        if (!c.isNull(Columns.CALENDAR.getIndex()))
            calendar = c.getString(Columns.CALENDAR.getIndex());

        customColorKey = c.getString(Columns.CUSTOM_COLOR_KEY.getIndex());

        if (!c.isNull(Columns.CUSTOM_COLOR.getIndex()))
            customColor = c.getInt(Columns.CUSTOM_COLOR.getIndex());

        eventTitle = c.getString(Columns.EVENT_NAME.getIndex());

        time = c.getString(Columns.EVENT_TIME.getIndex());

        if (!c.isNull(Columns.EVENT_DURATION.getIndex()))
            duration = c.getInt(Columns.EVENT_DURATION.getIndex());

        location = c.getString(Columns.EVENT_LOCATION.getIndex());

        description = c.getString(Columns.EVENT_DESCR.getIndex());

        reminder = c.getString(Columns.EVENT_REMINDER.getIndex());

        if (!c.isNull(Columns.EVENT_PRIORITY.getIndex()))
            priority = c.getInt(Columns.EVENT_PRIORITY.getIndex());

        rrule = c.getString(Columns.EVENT_RRULE.getIndex());

        guests = c.getString(Columns.EVENT_GUESTS.getIndex());

        if (!c.isNull(Columns.EVENT_SHOWMEAS.getIndex()))
            showMeAs = c.getInt(Columns.EVENT_SHOWMEAS.getIndex());

        if (!c.isNull(Columns.EVENT_PRIVACY.getIndex()))
            privacy = c.getInt(Columns.EVENT_PRIVACY.getIndex());

        // The column holds JSON from toValues; a null contact was written as the text null, which
        // Gson parses back to null.
        linkedContact = Util.getSimpleGson().fromJson(c.getString(Columns.EVENT_LINKEDCONTACT.getIndex()), LinkedContact.class);

        timeStamp = c.getLong(Columns.TIMESTAMP.getIndex());

        count = c.getInt(Columns.COUNT.getIndex());

        emoticon = c.getString(Columns.EMOTICON.getIndex());

        return this;
    }

    /**
     * Copies an event or task into this template and returns this. The item's title serves both as
     * the template name and the event title. Shared fields are set first, then the event or task
     * branch fills its own fields, and clean() runs last.
     */
    public Template fromItem(BaseItem item, Context context) {
        boolean isEvent = item instanceof Event;
        setEventTemplate(isEvent);

        setTemplateName(item.getTitle());
        setCalendar(item.getCollectionId());

        setCustomColor(item.getColor());
        setEventTitle(item.getTitle());


        if (item.isAllDay()) {
            setTime("allday");
        } else {
            // Start time as minutes after local midnight
            TimeZone tz = TimeZone.getTimeZone(item.getTimeZone());
            // Offset of the item's zone from UTC at the start instant, so daylight saving is taken
            // into account.
            int offset = tz.getOffset(item.getDtstart());
            // Shifts the UTC millis to local time, converts to minutes and keeps the remainder of
            // a day. Example: 09:30 UTC in a zone at +2h gives 11*60+30 = 690.
            int time = (int) ((item.getDtstart() + offset) / 1000 / 60) % (60 * 24);
            setTime(Integer.toString(time));
        }

        setLocation(item.getLocation());
        setDescription(item.getDescription());

        // Builds the reminder text with a comma after each entry, then drops the last comma; with
        // no reminders the reminder field is not set here.
        StringBuilder sbRem = new StringBuilder();
        for (BaseReminder reminder : item.getReminders()) {
            sbRem.append(reminder.getMinutes());
            if (reminder.getMethod() == 2) {
                sbRem.append("e");
            }
            sbRem.append(",");
        }
        if (sbRem.length() > 0)
            setReminder(sbRem.substring(0, sbRem.length() - 1));

        // A missing recurrence becomes an empty string rather than null.
        setRrule(item.getRrule() != null ? item.getRrule() : "");
        setLinkedContact(item.getLinkedContact());

        if (isEvent) {
            Event event = (Event) item;
            setCustomColorKey(event.getColorKey());

            // All-day length counts calendar days in the item's own zone: start and end Julian
            // days are compared, so an event ending the next day gives 1 * 24 * 60 = 1440.
            if (item.isAllDay()) {
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(item.getTimeZone()));
                cal.setTimeInMillis(item.getDtstart());
                int startJulianDay = DateTimeUtil.getJulianDay(cal);
                cal.setTimeInMillis(item.getDtend());
                setDuration((DateTimeUtil.getJulianDay(cal) - startJulianDay) * 24 * 60);
            } else {
                // Timed events use the exact millisecond span; a 90 minute meeting gives 90.
                setDuration((int) ((event.getDtend() - event.getDtstart()) / 60 / 1000));
            }

            // Joins attendee emails the same way as the reminders, trailing comma removed, and
            // leaves guests unset when there are none.
            StringBuilder sbGuests = new StringBuilder();
            for (EventAttendee guest : event.getAttendees()) {
                sbGuests.append(guest.getEmail());
                sbGuests.append(",");
            }
            if (sbGuests.length() > 0)
                setGuests(sbGuests.substring(0, sbGuests.length() - 1));

            // Stores the event's standardised availability value when the event's account check
            // against the context is true, otherwise its plain availability.
            setShowMeAs(event.isSamsungExchange(context) ? event.getStandardValueFromSamsungAvailability() : event.getAvailability());
            setPrivacy(event.getEventAccessLevel());

            int emoticon = event.getEmoticon();
            // A resource id of 0 means no emoticon and gives an empty string; otherwise the
            // resource entry name is stored rather than the numeric id.
            setEmoticon(emoticon != 0 ? context.getResources().getResourceEntryName(emoticon) : "");

        } else {
            Task task = (Task) item;
            setPriority(task.getPriority());

            // A task start of Long.MAX_VALUE stands for no start date, so the
            // minutes-after-midnight value computed above is dropped.
            if (task.getDtstart() == Long.MAX_VALUE) {
                setTime(null);
            }
            int emoticon = task.getEmoticon();
            setEmoticon(emoticon != 0 ? context.getResources().getResourceEntryName(emoticon) : "");
        }

        clean();

        return this;
    }

    /**
     * Keys are literal column names and must match the provider's Templates table. Null fields are
     * put as null values. The linked contact is stored as JSON text.
     */
    public ContentValues toValues() {

        ContentValues values = new ContentValues();
        values.put("_id", templateId);
        values.put("template_name", templateName);
        values.put("template_type", eventTemplate ? 1 : 0);
        values.put("calendar_name_and_account", calendar);
        values.put("custom_color_key", customColorKey);
        values.put("custom_color", customColor);
        values.put("title", eventTitle);
        values.put("time", time);
        values.put("duration_days", duration);
        values.put("location", location);
        values.put("description", description);
        values.put("reminder", reminder);
        values.put("priority", priority);
        values.put("rrule", rrule);
        values.put("guests", guests);
        values.put("show_me_as", showMeAs);
        values.put("privacy", privacy);
        values.put("linkedcontact", Util.getSimpleGson().toJson(linkedContact));
        values.put("timestamp", timeStamp);
        values.put("count", count);
        values.put("emoticon", emoticon);
        return values;
    }

    /**
     * Compares only the content fields; templateId, customColorKey, emoticon, count and timeStamp
     * are ignored. templateName must not be null on this object, since equals is called on it
     * directly. Passing uncheckedColors as true skips the colour check. Linked contacts match only
     * when both are present, both names are non-null and the names are equal, so two contacts with
     * null names do not match.
     */
    public boolean isDuplicate(Template other, boolean uncheckedColors) {
        return eventTemplate == other.eventTemplate &&
                templateName.equals(other.templateName) &&
                (calendar == null && other.calendar == null || calendar != null && calendar.equals(other.calendar)) &&
                (eventTitle == null && other.eventTitle == null || eventTitle != null && eventTitle.equals(other.eventTitle)) &&
                (time == null && other.time == null || time != null && time.equals(other.time)) &&
                (duration == null && other.duration == null || duration != null && duration.equals(other.duration)) &&
                (location == null && other.location == null || location != null && location.equals(other.location)) &&
                (description == null && other.description == null || description != null && description.equals(other.description)) &&
                (reminder == null && other.reminder == null || reminder != null && reminder.equals(other.reminder)) &&
                (priority == null && other.priority == null || priority != null && priority.equals(other.priority)) &&
                (rrule == null && other.rrule == null || rrule != null && rrule.equals(other.rrule)) &&
                (guests == null && other.guests == null || guests != null && guests.equals(other.guests)) &&
                (showMeAs == null && other.showMeAs == null || showMeAs != null && showMeAs.equals(other.showMeAs)) &&
                (privacy == null && other.privacy == null || privacy != null && privacy.equals(other.privacy)) &&
                (uncheckedColors || customColor == null && other.customColor == null || customColor != null && customColor.equals(other.customColor)) &&
                (linkedContact == null && other.linkedContact == null || linkedContact != null && other.linkedContact != null && linkedContact.getName() != null && other.linkedContact.getName() != null && linkedContact.getName().equals(other.linkedContact.getName()));
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the Parcel constructor exactly. Nullable Integers go through
     * writeValue so that null survives the round trip, unlike writeInt.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.templateId);
        dest.writeByte(this.eventTemplate ? (byte) 1 : (byte) 0);
        dest.writeString(this.templateName);
        dest.writeString(this.calendar);
        dest.writeString(this.customColorKey);
        dest.writeValue(this.customColor);
        dest.writeString(this.eventTitle);
        dest.writeString(this.time);
        dest.writeValue(this.duration);
        dest.writeString(this.location);
        dest.writeString(this.description);
        dest.writeString(this.reminder);
        dest.writeValue(this.priority);
        dest.writeString(this.rrule);
        dest.writeString(this.guests);
        dest.writeValue(this.showMeAs);
        dest.writeValue(this.privacy);
        dest.writeParcelable(this.linkedContact, flags);
        dest.writeString(this.emoticon);
        dest.writeInt(this.count);
        dest.writeLong(this.timeStamp);
    }

    /**
     * Reads fields in the same order writeToParcel writes them; changing one side without the
     * other would shift every later field.
     */
    protected Template(Parcel in) {
        this.templateId = in.readString();
        this.eventTemplate = in.readByte() != 0;
        this.templateName = in.readString();
        this.calendar = in.readString();
        this.customColorKey = in.readString();
        this.customColor = (Integer) in.readValue(Integer.class.getClassLoader());
        this.eventTitle = in.readString();
        this.time = in.readString();
        this.duration = (Integer) in.readValue(Integer.class.getClassLoader());
        this.location = in.readString();
        this.description = in.readString();
        this.reminder = in.readString();
        this.priority = (Integer) in.readValue(Integer.class.getClassLoader());
        this.rrule = in.readString();
        this.guests = in.readString();
        this.showMeAs = (Integer) in.readValue(Integer.class.getClassLoader());
        this.privacy = (Integer) in.readValue(Integer.class.getClassLoader());
        this.linkedContact = in.readParcelable(LinkedContact.class.getClassLoader());
        this.emoticon = in.readString();
        this.count = in.readInt();
        this.timeStamp = in.readLong();
    }
}
