package com.welmerel.bizcal.data.provider;

import android.net.Uri;

/**
 * Observer URIs of the app's own change notifications. Nothing answers queries on them; they only
 * carry ContentResolver.notifyChange calls from the write operations (CalendarQueryHandler) to
 * the screens that show the data.
 */
public class CustomListenerProvider {

    private static final Uri BASE_URI = Uri.parse("content://com.welmerel.bizcal.huawei.customlistener");

    /**
     * Calendars were added, changed or removed.
     */
    public static final Uri CALENDAR_URI = Uri.withAppendedPath(BASE_URI, "calendar");

    /**
     * Events, their reminders or attendees changed.
     */
    public static final Uri EVENT_URI = Uri.withAppendedPath(BASE_URI, "event");

    /**
     * Birthdays changed.
     */
    public static final Uri BIRTHDAY_URI = Uri.withAppendedPath(BASE_URI, "birthday");

    /**
     * An inserted event got its row id, appended as the last path segment.
     */
    public static final Uri ID_UPDATE_URI = Uri.withAppendedPath(BASE_URI, "id_update");
}
