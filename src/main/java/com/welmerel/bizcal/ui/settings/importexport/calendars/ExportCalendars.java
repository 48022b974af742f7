/*
 * Exports events from the Android calendar provider as iCalendar (.ics) text. The caller first
 * calls initFileStream to pick a file and open a buffered stream, may set line-break escaping, and
 * then calls export. export queries events by calendar ID or by event ID. For each kept row it
 * queries that event's reminders and attendees and hands everything to saveToIcal, which builds
 * one VEVENT block. The first block on a stream is preceded by the VCALENDAR header, and export
 * closes the calendar and the stream at the end. Error state and the running event count are read
 * back through getters.
 */
package com.welmerel.bizcal.ui.settings.importexport.calendars;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;
import android.text.format.DateFormat;

import com.welmerel.bizcal.util.LogUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExportCalendars {

    public static final String CALENDAR_PROVIDER = "com.android.calendar";

    /**
     * Set by initFileStream. It stays null if that was never called or opening failed; then
     * saveToIcal builds strings without writing and export skips its closing steps.
     */
    private OutputStream mOut;
    /**
     * Becomes true once the VCALENDAR header is on the current stream. saveToIcal checks it to
     * emit the header once, and export checks it to choose between writing END:VCALENDAR and
     * deleting the empty file.
     */
    private boolean mWritten = false;
    private Context mActivity;
    private String[] mCalendarIds;
    private File mFile;
    /**
     * Sticky: set on any open or write failure and cleared only through setExportError.
     */
    private boolean mExportError = false;
    /**
     * Incremented for every event passed to saveToIcal and never reset, so it accumulates across
     * repeated export calls on one instance.
     */
    private int mNumberOfEvents;
    /**
     * Device default zone ID captured at construction, used as the fallback zone for timed events
     * whose own zone is null.
     */
    private String mTimezone;
    /**
     * When true, DESCRIPTION and LOCATION have each newline replaced by a backslash followed by n;
     * otherwise newlines are written raw.
     */
    private boolean mConcatLineBreaks = false;

    /**
     * Only stores the arguments and the default zone; no query or file work happens here.
     */
    public ExportCalendars(Context activity, String[] calendarIds) {
        mActivity = activity;
        mCalendarIds = calendarIds;

        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        mTimezone = tz.getID();
    }

    /**
     * @return last exported event
     */
    public String export(boolean distinguishExported, boolean fromAppWidget, String[] eventId) {
        // Returns the text of the last event saved, including the VCALENDAR header if it was the
        // first on the stream, or null when no row passed the filter. distinguishExported is
        // passed on as splitCal and switches on ATTENDEE lines.
        Cursor calendarCursor = getCalendarCursor(null, null);
        calendarCursor.moveToPosition(-1);
        String[] selectedCalendarIds = mCalendarIds;
        calendarCursor.close();

        String column = "calendar_id";

        // With fromAppWidget the filter matches event _id values from eventId instead of
        // calendar_id values from mCalendarIds, so specific events are exported rather than whole
        // calendars.
        if (fromAppWidget) {
            column = "_id";
        }

        // Builds a raw SQL IN list with the IDs inlined. For example, IDs {"3", null, "7"} give
        // calendar_id IN (3, 7) AND deleted = 0, because null entries are skipped. At least one
        // non-null ID is needed for the trailing-separator cut below to leave a closing
        // parenthesis.
        StringBuilder selectionBuilder = new StringBuilder(column);
        selectionBuilder.append(" IN (");
        if (!fromAppWidget) {
            for (String selectedId : selectedCalendarIds) {
                if (selectedId != null) {
                    selectionBuilder.append(selectedId).append(", ");
                }
            }

        } else {
            for (String selectedId : eventId) {
                if (selectedId != null) {
                    selectionBuilder.append(selectedId).append(", ");
                }
            }
        }

        // Cut off the trailing ", " after the last ID
        selectionBuilder.replace(selectionBuilder.length() - 2, selectionBuilder.length(), ")");
        // Excludes rows the provider has flagged as deleted but still keeps.
        selectionBuilder.append(" AND deleted = 0");

        // A null projection returns all event columns, so every index below is looked up by name.
        Cursor cursor = getEventCursor(selectionBuilder);

        // Column indexes of events
        int eventTitleIndex = cursor.getColumnIndex(CalendarContract.Events.TITLE);
        int eventStartIndex = cursor.getColumnIndex(CalendarContract.Events.DTSTART);
        int eventEndIndex = cursor.getColumnIndex(CalendarContract.Events.DTEND);
        int eventHasAttenddeeDataIndex = cursor.getColumnIndex(CalendarContract.Events.HAS_ATTENDEE_DATA);
        int eventOrganizerIndex = cursor.getColumnIndex(CalendarContract.Events.ORGANIZER);
        int eventOriginalSyncIdIndex = cursor.getColumnIndex(CalendarContract.Events.ORIGINAL_SYNC_ID);
        int eventAllDayIndex = cursor.getColumnIndex(CalendarContract.Events.ALL_DAY);
        int eventTimeZone = cursor.getColumnIndex(CalendarContract.Events.EVENT_TIMEZONE);
        int eventDuration = cursor.getColumnIndex(CalendarContract.Events.DURATION);
        int eventExceptionTime = cursor.getColumnIndex(CalendarContract.Events.ORIGINAL_INSTANCE_TIME);
        int eventDescriptionIndex = cursor.getColumnIndex(CalendarContract.Events.DESCRIPTION);
        int eventExdateIndex = cursor.getColumnIndex(CalendarContract.Events.EXDATE);
        int eventExruleIndex = cursor.getColumnIndex(CalendarContract.Events.EXRULE);
        int eventEventLocationIndex = cursor.getColumnIndex(CalendarContract.Events.EVENT_LOCATION);
        int eventRruleIndex = cursor.getColumnIndex(CalendarContract.Events.RRULE);
        int eventRdateIndex = cursor.getColumnIndex(CalendarContract.Events.RDATE);
        int eventStatusIndex = cursor.getColumnIndex(CalendarContract.Events.STATUS);
        int eventAvailabilityIndex = cursor.getColumnIndex(CalendarContract.Events.AVAILABILITY);
        int eventAlarmIndex = cursor.getColumnIndex(CalendarContract.Events.HAS_ALARM);
        int originalAllDayIndex = cursor.getColumnIndex(CalendarContract.Events.ORIGINAL_ALL_DAY);
        int eventAccessLevelIndex = cursor.getColumnIndex(CalendarContract.Events.ACCESS_LEVEL);

        // A value's position in this list is the contract with saveToIcal, which reads by get(0)
        // through get(20); inserting or reordering an entry shifts every later field. Position 17
        // holds AVAILABILITY and position 20 holds ACCESS_LEVEL.
        ArrayList<Integer> nEventAttributesIndexes = new ArrayList<>();
        nEventAttributesIndexes.add(eventTitleIndex);
        nEventAttributesIndexes.add(eventStartIndex);
        nEventAttributesIndexes.add(eventEndIndex);
        nEventAttributesIndexes.add(eventHasAttenddeeDataIndex);
        nEventAttributesIndexes.add(eventOrganizerIndex);
        nEventAttributesIndexes.add(eventOriginalSyncIdIndex);
        nEventAttributesIndexes.add(eventAllDayIndex);
        nEventAttributesIndexes.add(eventTimeZone);
        nEventAttributesIndexes.add(eventDuration);
        nEventAttributesIndexes.add(eventExceptionTime);
        nEventAttributesIndexes.add(eventDescriptionIndex);
        nEventAttributesIndexes.add(eventExdateIndex);
        nEventAttributesIndexes.add(eventExruleIndex);
        nEventAttributesIndexes.add(eventEventLocationIndex);
        nEventAttributesIndexes.add(eventRruleIndex);
        nEventAttributesIndexes.add(eventRdateIndex);
        nEventAttributesIndexes.add(eventStatusIndex);
        nEventAttributesIndexes.add(eventAvailabilityIndex);
        nEventAttributesIndexes.add(eventAlarmIndex);
        nEventAttributesIndexes.add(originalAllDayIndex);
        nEventAttributesIndexes.add(eventAccessLevelIndex);

        // Column indexes of calendars
        int calendarDisplayNameIndex = cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
        int calendarTimezoneIndex = cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_TIME_ZONE);
        int calendarIdIndex = cursor.getColumnIndex(CalendarContract.Events.CALENDAR_ID);
        int calendarAccountTypIndex = cursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_TYPE);

        // The event's own _id keys the reminder and attendee sub-queries.
        int calendarEventsId = cursor.getColumnIndex(CalendarContract.Events._ID);

        // Write each event to iCal format
        String eventString = null;

        // Rewinds so the loop starts at the first row.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String eventTitle = cursor.getString(calendarDisplayNameIndex);
            String calTimezone = cursor.getString(calendarTimezoneIndex);
            int calendarId = cursor.getInt(calendarIdIndex);
            String accountType = cursor.getString(calendarAccountTypIndex);

            // The reminder and attendee sub-queries run for every row, including rows skipped by
            // the status filter, so both cursors are closed at the end of each iteration.
            String[] reminderSelectionArgs = new String[]{Integer.toString(cursor.getInt(calendarEventsId))};

            Cursor reminderCursor = getReminderCursor(reminderSelectionArgs);

            int reminderMinutesIndex = reminderCursor.getColumnIndex(CalendarContract.Reminders.MINUTES);
            int reminderMethodIndex = reminderCursor.getColumnIndex(CalendarContract.Reminders.METHOD);

            Cursor attendeeCursor = getAttendeeCursor(reminderSelectionArgs);

            int attendeeNameIndex = attendeeCursor.getColumnIndex(CalendarContract.Attendees.ATTENDEE_NAME);
            int attendeeEmailIndex = attendeeCursor.getColumnIndex(CalendarContract.Attendees.ATTENDEE_EMAIL);
            int attendeeStatusIndex = attendeeCursor.getColumnIndex(CalendarContract.Attendees.ATTENDEE_STATUS);

            ArrayList<Integer> nAttendeeAttributesIndexes = new ArrayList<>();
            nAttendeeAttributesIndexes.add(attendeeNameIndex);
            nAttendeeAttributesIndexes.add(attendeeEmailIndex);
            nAttendeeAttributesIndexes.add(attendeeStatusIndex);

            // Skip cancelled events unless they are exceptions of a recurring event
            if (cursor.getInt(eventStatusIndex) != 2 || cursor.getString(eventOriginalSyncIdIndex) != null) {
                // Only kept events are counted, and eventString holds the most recent one's text.
                mNumberOfEvents++;
                eventString = saveToIcal(cursor, nEventAttributesIndexes, reminderCursor, reminderMinutesIndex, reminderMethodIndex,
                        attendeeCursor, nAttendeeAttributesIndexes, calendarId, eventTitle, calTimezone,
                        accountType, mOut, distinguishExported);
            }

            reminderCursor.close();
            attendeeCursor.close();
        }

        cursor.close();

        // These finishing steps run only when initFileStream opened a stream.
        if (mOut != null) {
            try {
                mOut.flush();
            } catch (Exception e) {
                mExportError = true;
                e.printStackTrace();
            }
            // END:VCALENDAR is written only if the header was written, meaning at least one event
            // was saved; otherwise the file is deleted. No CRLF follows END:VCALENDAR.
            if (mWritten) {
                try {
                    mOut.write("END:VCALENDAR".getBytes());
                } catch (Exception e) {
                    mExportError = true;
                    LogUtil.logException(e);
                }
            } else if (mFile != null) {
                mFile.delete();
            }

            try {
                mOut.flush();
                mOut.close();
            } catch (Exception e) {
                mExportError = true;
                LogUtil.logException(e);
            }
            // Reset so that the next stream opened by initFileStream gets its own header.
            mWritten = false;
        }

        return eventString;
    }

    /**
     * Builds one VEVENT as CRLF-terminated lines from the current row of cursor, prefixed by the
     * VCALENDAR header when mWritten is false. It writes the text to out when out is non-null and
     * returns it. reminderCursor and attendeeCursor must sit before their first row, since they
     * are walked with moveToNext.
     */
    private String saveToIcal(Cursor cursor, ArrayList<Integer> eventIndexes, Cursor reminderCursor,
                             int reminderMinuteIndex, int reminderMethodIndex, Cursor attendeeCursor, ArrayList<Integer> attendeeIndexes,
                             int calendarId, String calendarTitle, String calTimezone, String accountType,
                             OutputStream out, boolean splitCal) {
        // Values are read by position in eventIndexes, in the order fixed by the list built in
        // export.
        String eventTitle = cursor.getString(eventIndexes.get(0));

        long eventStart = cursor.getLong(eventIndexes.get(1));
        long eventEnd = cursor.getLong(eventIndexes.get(2));

        boolean hasAttendeeData = false;

        if (cursor.getInt(eventIndexes.get(3)) == 1) {
            hasAttendeeData = true;
        }

        String eventOrganizer = cursor.getString(eventIndexes.get(4));
        String originalSyncId = cursor.getString(eventIndexes.get(5));
        boolean allDay = false;

        if (cursor.getInt(eventIndexes.get(6)) == 1) {
            allDay = true;
        }

        String eventTimeZone = cursor.getString(eventIndexes.get(7));
        String eventDuration = cursor.getString(eventIndexes.get(8));
        // Read for every row, but used only when originalSyncId is non-null, for RECURRENCE-ID.
        long originalInstanceTime = cursor.getLong(eventIndexes.get(9));
        String eventDescription = cursor.getString(eventIndexes.get(10));
        String eventExdate = cursor.getString(eventIndexes.get(11));
        String eventExrule = cursor.getString(eventIndexes.get(12));
        String eventLocation = cursor.getString(eventIndexes.get(13));
        String eventRRule = cursor.getString(eventIndexes.get(14));
        String eventRDate = cursor.getString(eventIndexes.get(15));
        int eventStatus = cursor.getInt(eventIndexes.get(16));
        // Position 17 is the AVAILABILITY column; it drives TRANSP below.
        int eventAccessLevel = cursor.getInt(eventIndexes.get(17));

        boolean eventHasAlarm;
        if (cursor.getInt(eventIndexes.get(18)) == 1) {
            eventHasAlarm = true;
        } else {
            eventHasAlarm = false;
        }

        boolean originalAllDay;
        if (cursor.getInt(eventIndexes.get(19)) == 1) {
            originalAllDay = true;
        } else {
            originalAllDay = false;
        }

        // Position 20 is the ACCESS_LEVEL column; it drives CLASS below.
        int eventAvailibility = cursor.getInt(eventIndexes.get(20));

        // Date pattern
        SimpleDateFormat formatWithoutZ= new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
        // formatWithoutZ and formatWithZ get their zone set just before each use. formatDate is
        // fixed to UTC so all-day dates, which the provider stores at UTC midnight, keep their
        // calendar day.
        SimpleDateFormat formatWithZ = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        SimpleDateFormat formatDate = new SimpleDateFormat("yyyyMMdd", Locale.US);
        formatDate.setTimeZone(TimeZone.getTimeZone("UTC"));

        String event = "";

        // Start with calendar info
        if (!mWritten) {
            // The header is written once per stream, so the calendar name and zone come from
            // whichever event is saved first.
            event += "BEGIN:VCALENDAR" + "\r\n";
            event += "PRODID:-//BUSINESS-CALENDAR//SAMPLE-VENDOR//" + "\r\n";
            event += "VERSION:2.0" + "\r\n";
            event += "CALSCALE:GREGORIAN" + "\r\n";
            event += "METHOD:PUBLISH" + "\r\n";
            event += "X-WR-CALNAME:" + calendarTitle + "\r\n";
            event += "X-WR-TIMEZONE:" + calTimezone + "\r\n";

            mWritten = true;
        }
        event += "BEGIN:VEVENT" + "\r\n";
        event += "SUMMARY:" + eventTitle + "\r\n";

        // ORGANIZER is written only when the row reports attendee data, and its CN is the calendar
        // title. The pattern is wrapped in an optional group, so it also matches an empty string.
        // A non-empty organizer must be a whole address to get the mailto form; otherwise only the
        // CN form is written.
        if (hasAttendeeData && eventOrganizer != null) {
            String emailPattern = "([a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9]))?";
            Pattern p = Pattern.compile(emailPattern, Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(eventOrganizer);
            if (m.matches()) {
                event += "ORGANIZER;CN=" + calendarTitle + ":mailto:" + eventOrganizer + "\r\n";
            } else {
                event += "ORGANIZER:CN=" + calendarTitle + "\r\n";
            }
        }

        // uidSyncId falls back to the event's own _SYNC_ID when the row is not an exception.
        String uid = null;
        String uidSyncId = originalSyncId != null ? originalSyncId
                : cursor.getString(cursor.getColumnIndex(CalendarContract.Events._SYNC_ID));
        // The UID is derived from originalSyncId, or else from the event's own sync ID, so
        // exceptions share the UID of their series. Only events without a sync ID get a generated UID.
        if ("local".equalsIgnoreCase(accountType) && uidSyncId != null) {
            uid = uidSyncId + "@google.com";
        } else {
            uid = uidSyncId == null ? null : getUid(uidSyncId);
        }

        // DTSTART
        if (!allDay) {
            // For a timed event, a zone with a non-zero raw offset gets local wall time with TZID.
            // A zero raw offset, as in UTC or any zone whose standard time equals UTC, is written
            // as UTC with a Z suffix. getRawOffset ignores daylight saving, so this choice does
            // not depend on the date.
            if (TimeZone.getTimeZone(getEventTimeZoneNotNull(eventTimeZone, allDay)).getRawOffset() != 0) {
                formatWithoutZ.setTimeZone(TimeZone.getTimeZone(getEventTimeZoneNotNull(eventTimeZone, allDay)));

                event += "DTSTART;TZID=" + getEventTimeZoneNotNull(eventTimeZone, allDay) + ":" + formatWithoutZ.format(new Date(eventStart)) + "\r\n";

            } else {
                formatWithZ.setTimeZone(TimeZone.getTimeZone("UTC"));

                event += "DTSTART:" + formatWithZ.format(new Date(eventStart)) + "\r\n";
            }
        } else {
            // An all-day start is written as the UTC date of eventStart.
            event += "DTSTART;VALUE=DATE:" + formatDate.format(new Date(eventStart)) + "\r\n";
        }

        // DTEND
        if (eventEnd != 0 && eventDuration == null) {
            if (!allDay) {
                if (TimeZone.getTimeZone(getEventTimeZoneNotNull(eventTimeZone, allDay)).getRawOffset() != 0) {
                    formatWithoutZ.setTimeZone(TimeZone.getTimeZone(getEventTimeZoneNotNull(eventTimeZone, allDay)));

                    event += "DTEND;TZID=" + getEventTimeZoneNotNull(eventTimeZone, allDay) + ":" + formatWithoutZ.format(new Date(eventEnd)) + "\r\n";

                } else {
                    formatWithZ.setTimeZone(TimeZone.getTimeZone("UTC"));

                    event += "DTEND:" + formatWithZ.format(new Date(eventEnd)) + "\r\n";
                }
            } else {
                event += "DTEND;VALUE=DATE:" + formatDate.format(new Date(eventEnd)) + "\r\n";
            }
        } else if (eventDuration != null) {
            if (!allDay) {
                if (TimeZone.getTimeZone(getEventTimeZoneNotNull(eventTimeZone, allDay)).getRawOffset() != 0) {
                    formatWithoutZ.setTimeZone(TimeZone.getTimeZone(getEventTimeZoneNotNull(eventTimeZone, allDay)));

                    // For example, DURATION P1DT2H30M adds 95,400,000 ms to eventStart.
                    event += "DTEND;TZID=" + getEventTimeZoneNotNull(eventTimeZone, allDay) + ":" + formatWithoutZ.format(new Date(eventStart + durationToMilli(eventDuration))) + "\r\n";

                } else {
                    formatWithZ.setTimeZone(TimeZone.getTimeZone("UTC"));

                    event += "DTEND:" + formatWithZ.format(new Date(eventStart + durationToMilli(eventDuration))) + "\r\n";
                }
            } else {
                event += "DTEND;VALUE=DATE:" + formatDate.format(new Date(eventStart + durationToMilli(eventDuration))) + "\r\n";
            }
        }

        // DTSTAMP
        formatWithZ.setTimeZone(TimeZone.getTimeZone("UTC"));
        event += "DTSTAMP:" + formatWithZ.format(new Date()) + "\r\n";

        // UID
        if (uid != null) {
            event += "UID:" + uid + "\r\n";
        } else if (originalSyncId != null) {
            event += "UID:" + getUid(originalSyncId) + "\r\n";
        } else {
            String postfix = generateUid();
            event += "UID:" + postfix + "\r\n";
        }

        // RECURRENCE-ID and SEQUENCE
        if (originalSyncId != null) {
            if (!originalAllDay) {
                if (TimeZone.getTimeZone(getEventTimeZoneNotNull(eventTimeZone, allDay)).getRawOffset() != 0) {
                    formatWithoutZ.setTimeZone(TimeZone.getTimeZone(getEventTimeZoneNotNull(eventTimeZone, allDay)));

                    event += "RECURRENCE-ID;TZID=" + getEventTimeZoneNotNull(eventTimeZone, allDay) + ":" + formatWithoutZ.format(new Date(originalInstanceTime)) + "\r\n";

                } else {
                    // When the event zone has a zero raw offset, RECURRENCE-ID uses the zone of
                    // the event in the same calendar whose _sync_id equals originalSyncId, or the
                    // device zone when none is found.
                    String tz = getOriginalTimeZone(String.valueOf(calendarId), originalSyncId);

                    if (TimeZone.getTimeZone(tz).getRawOffset() == 0) {
                        formatWithZ.setTimeZone(TimeZone.getTimeZone("UTC"));

                        event += "RECURRENCE-ID:" + formatWithZ.format(new Date(originalInstanceTime)) + "\r\n";

                    } else {
                        formatWithoutZ.setTimeZone(TimeZone.getTimeZone(tz));

                        event += "RECURRENCE-ID;TZID=" + tz + ":" + formatWithoutZ.format(new Date(originalInstanceTime)) + "\r\n";
                    }
                }
            } else {
                event += "RECURRENCE-ID;VALUE=DATE:" + formatDate.format(new Date(originalInstanceTime)) + "\r\n";
            }

            event += "SEQUENCE:1" + "\r\n";
        } else {
            event += "SEQUENCE:0" + "\r\n";
        }

        // CONFIDENTIAL is written for access level 1. Access levels 2
        // and 3 are handled by the checks that follow.
        if (eventAvailibility == 1) {
            event += "CLASS:CONFIDENTIAL" + "\r\n";
        }

        // Values outside 1 to 3, such as 0, write no CLASS line.
        if (eventAvailibility == 2) {
            event += "CLASS:PRIVATE" + "\r\n";
        }

        if (eventAvailibility == 3) {
            event += "CLASS:PUBLIC" + "\r\n";
        }

        // Switches formatWithoutZ to UTC and appends a literal Z. LAST-MODIFIED below reuses this
        // formatter and relies on it still being UTC; both lines carry the export time.
        formatWithoutZ.setTimeZone(TimeZone.getTimeZone("UTC"));
        event += "CREATED:" + formatWithoutZ.format(new Date()) + "Z" + "\r\n";

        // Without escaping, a multi-line description puts raw newlines inside the property line.
        if (eventDescription != null) {
            if (mConcatLineBreaks) {
                // Escape line breaks as literal \n
                event += "DESCRIPTION:" + eventDescription.replace("\n", "\\n") + "\r\n";
            } else {
                event += "DESCRIPTION:" + eventDescription + "\r\n";
            }

        }

        // EXDATE, EXRULE, RRULE and RDATE are copied as the provider stores them, without
        // reformatting.
        if (eventExdate != null) {
            event += "EXDATE:" + eventExdate + "\r\n";
        }

        if (eventExrule != null) {
            event += "EXRULE:" + eventExrule + "\r\n";
        }

        event += "LAST-MODIFIED:" + formatWithoutZ.format(new Date()) + "Z" + "\r\n";

        if (eventLocation != null) {
            if (mConcatLineBreaks) {
                // Escape line breaks as literal \n
                event += "LOCATION:" + eventLocation.replace("\n", "\\n") + "\r\n";
            } else {
                event += "LOCATION:" + eventLocation + "\r\n";
            }
        }

        if (eventRRule != null) {
            event += "RRULE:" + eventRRule + "\r\n";
        }

        if (eventRDate != null) {
            event += "RDATE:" + eventRDate + "\r\n";
        }

        // Status
        if (eventStatus == 0) {
            event += "STATUS:TENTATIVE" + "\r\n";
        } else if (eventStatus == 1) {
            event += "STATUS:CONFIRMED" + "\r\n";
        } else if (eventStatus == 2) {
            event += "STATUS:CANCELLED" + "\r\n";
        }

        // Transparency (free time/busy)
        if (eventAccessLevel == 0) {
            event += "TRANSP:OPAQUE" + "\r\n";
        } else {
            event += "TRANSP:TRANSPARENT" + "\r\n";
        }

        // Write all reminders
        if (eventHasAlarm) {
            while (reminderCursor.moveToNext()) {
                event += "BEGIN:VALARM" + "\r\n";
                event += "DESCRIPTION:This is an event reminder" + "\r\n";

                // Method 1 maps to DISPLAY, and method 2 maps to EMAIL with a fixed placeholder
                // recipient; other methods get no ACTION line.
                if (reminderCursor.getInt(reminderMethodIndex) == 1) {
                    event += "ACTION:DISPLAY" + "\r\n";
                } else if (reminderCursor.getInt(reminderMethodIndex) == 2) {
                    event += "ACTION:EMAIL" + "\r\n";
                    event += "ATTENDEE:MAILTO:xx@localhost" + "\r\n";
                    event += "SUMMARY:Alarm notification" + "\r\n";
                }

                // Builds a negative duration from the minutes. 90 gives -P0DT1H30M0S, 1440 gives
                // -P1D, and 2910 gives -P2DT0H30M0S. The day part is always present, even when it
                // is zero.
                event += "TRIGGER:-P";

                if (reminderCursor.getInt(reminderMinuteIndex) / 1440 > 0) {
                    event += reminderCursor.getInt(reminderMinuteIndex) / 1440 + "D";

                } else {
                    event += "0D";
                }

                if (reminderCursor.getInt(reminderMinuteIndex) % 1440 != 0) {
                    event += "T" + (reminderCursor.getInt(reminderMinuteIndex) % 1440) / 60 + "H";
                    event += reminderCursor.getInt(reminderMinuteIndex) % 60 + "M" + "0S";
                }

                event += "\r\n";
                event += "END:VALARM" + "\r\n";
            }
        }

        // Add all attendees
        if (splitCal && hasAttendeeData) {
            while (attendeeCursor.moveToNext()) {
                event += "ATTENDEE;TYPE=INDIVIDUAL;ROLE=REQ-PARTICIPANT;";

                if (attendeeCursor.getInt(attendeeIndexes.get(2)) == 3) {
                    event += "PARTSTAT=NEEDS-ACTION;";

                } else if (attendeeCursor.getInt(attendeeIndexes.get(2)) == 1) {
                    event += "PARTSTAT=ACCEPTED;";

                } else if (attendeeCursor.getInt(attendeeIndexes.get(2)) == 2) {
                    event += "PARTSTAT=DECLINED;";

                } else if (attendeeCursor.getInt(attendeeIndexes.get(2)) == 4) {
                    event += "PARTSTAT=TENTATIVE;";
                }

                // Name and email are inserted as stored, so a null value appears as the text null.
                event += "CN=" + attendeeCursor.getString(attendeeIndexes.get(0)) + ":MAILTO:"
                        + attendeeCursor.getString(attendeeIndexes.get(1)) + "\r\n";
            }
        }

        event += "END:VEVENT" + "\r\n";

        // Flushes and then writes the bytes in the platform default charset. A failure sets
        // mExportError, but the text is still returned.
        if (out != null) {
            try {
                out.flush();
                out.write(event.getBytes());
            } catch (Exception e) {
                mExportError = true;
                LogUtil.logException(e);
            }
        }

        return event;
    }

    /**
     * Raw SQL selection with no selection arguments and a null projection, so all calendar columns
     * are returned.
     */
    @SuppressLint("MissingPermission")
    private Cursor getCalendarCursor(String selection, String sortOrder) {
        return mActivity.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                null, selection, null, sortOrder);
    }

    /**
     * Receives the whole WHERE clause prebuilt with the IDs inlined, so no selection arguments are
     * passed.
     */
    @SuppressLint("MissingPermission")
    private Cursor getEventCursor(StringBuilder selectedCalendarIds) {
        return mActivity.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                null, selectedCalendarIds.toString(), null, null);
    }

    /**
     * eventId supplies the single value bound to the event_id placeholder; only the minutes and
     * method columns are fetched.
     */
    @SuppressLint("MissingPermission")
    private Cursor getReminderCursor(String[] eventId) {
        String[] reminderAttributes = new String[]{
                CalendarContract.Reminders.MINUTES,
                CalendarContract.Reminders.METHOD
        };
        String reminderSelection = "event_id=?";

        return mActivity.getContentResolver().query(CalendarContract.Reminders.CONTENT_URI,
                reminderAttributes, reminderSelection, eventId, null);

    }

    /**
     * Same binding as getReminderCursor; the projection order matches the name, email and status
     * indexes used in export.
     */
    @SuppressLint("MissingPermission")
    private Cursor getAttendeeCursor(String[] eventId) {
        String[] attendeeAttributes = new String[]{
                CalendarContract.Attendees.ATTENDEE_NAME,
                CalendarContract.Attendees.ATTENDEE_EMAIL,
                CalendarContract.Attendees.ATTENDEE_STATUS
        };
        String attendeeSelection = "event_id=?";

        return mActivity.getContentResolver().query(CalendarContract.Attendees.CONTENT_URI,
                attendeeAttributes, attendeeSelection, eventId, null);
    }

    /**
     * Must run before export for anything to be written. With bulk the file goes into a
     * BusinessCalendar2 folder on shared external storage; otherwise it goes into the app's
     * private files/sharedEvents. With fixedFileName false, titles Work and Home give
     * Work-Home--timestamp.ics; with true they give WorkHome.ics, and FileOutputStream truncates
     * any existing file of that name.
     */
    public void initFileStream(boolean bulk, String[] calendarTitles, boolean fixedFileName) {
        File mainDir;

        if (bulk) {
            mainDir = new File(Environment.getExternalStorageDirectory().toString() + "/BusinessCalendar2/");

        } else {
            mainDir = new File(mActivity.getApplicationContext().getFilesDir(), "sharedEvents");
        }

        mainDir.mkdirs();

        SimpleDateFormat formatDatePart = new SimpleDateFormat("yyyy-MM-dd--HH-mm-ss", Locale.US);

        String calendarTitleCombined = "";
        for (String calendarTitle : calendarTitles) {
            calendarTitleCombined += calendarTitle;

            if (!fixedFileName) {
                calendarTitleCombined += "-";
            }
        }

        // Max. length is 80
        if (calendarTitleCombined.length() > 80) {
            // The cut happens before the timestamp and extension are added, so the full name can
            // be longer than 80 characters.
            calendarTitleCombined = calendarTitleCombined.substring(0, 80);
        }

        if (!fixedFileName) {
            mFile = new File(mainDir, calendarTitleCombined + "-" + formatDatePart.format(new Date())+ ".ics");
        } else {
            mFile = new File(mainDir, calendarTitleCombined + ".ics");
        }

        // If opening fails, mOut stays null while mFile still names the unopened file; export then
        // writes nothing and deletes nothing.
        mOut = null;
        try {
            mOut = new BufferedOutputStream(new FileOutputStream(mFile));
        } catch (FileNotFoundException e) {
            mExportError = true;
            LogUtil.logException(e);
        }
    }

    /**
     * A null zone falls back to UTC for all-day events and to the zone captured in the constructor
     * for timed ones.
     */
    private String getEventTimeZoneNotNull(String eventTimeZone, boolean allDay) {
        if (eventTimeZone == null) {
            if (allDay) {
                eventTimeZone = TimeZone.getTimeZone("UTC").getID();

            } else {
                eventTimeZone = mTimezone;
            }
        }

        return eventTimeZone;
    }

    /**
     * A timestamp plus a random UUID.
     */
    private String generateUid() {
        // Produces a timestamp, a hyphen, a random UUID and a fixed domain, so two calls differ
        // even within the same second.
        SimpleDateFormat formatterUid = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);

        String postfix = "-";
        postfix += UUID.randomUUID() + "@sample-vendor.example";

        return formatterUid.format(new Date()) + postfix;
    }

    private String getUid(String originalSyncId) {
        String lastPart = originalSyncId.substring(originalSyncId
                .lastIndexOf("/", originalSyncId.length()) + 1);
        Pattern p = Pattern.compile("(\\w+)_.*", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(lastPart);

        if (m.matches()) {
            return m.group(1) + "@google.com";
        } else {
            return lastPart + "@google.com";
        }
    }

    /**
     * Skips the first character, expected to be P, and sums day, hour, minute and second fields.
     * For P1DT2H30M the work string is 1DT2H30M: 1 day is 86,400,000, T is at 2 and H at 4, so 2
     * hours is 7,200,000, and the minutes from 5 to M give 1,800,000, for 95,400,000 in total.
     * Week durations are not parsed, so P2W returns 0.
     */
    public static long durationToMilli(String duration) {
        if (duration.length() == 0) {
            return 0L;
        }
        long milliseconds = 0L;
        String hours = duration.substring(1);
        try {
            long parsed = 0L;
            int day = hours.lastIndexOf("D");
            if (day != -1) {
                parsed += (Long.parseLong(hours.substring(0, day))) * 24l * 3600000L;
            }
            int t = hours.lastIndexOf("T");
            if (t == -1) {
                t = hours.lastIndexOf("D");
            }
            int h = hours.lastIndexOf("H");
            if (h != -1) {
                parsed += (Long.parseLong(hours.substring(t + 1, h))) * 3600000L;
            }

            // Minutes start after whichever of H or T comes later. For PT45M the work string is
            // T45M with h at -1 and t at 0, so the slice is 45, giving 2,700,000.
            int m = hours.lastIndexOf("M");
            if (m != -1) {
                // handle minutes
                String ms = hours.substring(Math.max(h, t) + 1, m);
                if (ms.startsWith("T")) {
                    ms = ms.substring(1);
                }
                parsed += Long.parseLong(ms) * 60000L;
            }
            // Seconds start just after M, or at index 0 when there is no M. For example, P3600S
            // gives 3,600,000.
            int s = hours.lastIndexOf("S");
            if (s != -1) {
                String ms = hours.substring(m + 1, s);
                if (ms.startsWith("T")) {
                    ms = ms.substring(1);
                }
                parsed += Long.parseLong(ms) * 1000L;
            }
            milliseconds = parsed;
        } catch (Exception e) {
            LogUtil.logException(e);
        }

        return milliseconds;
    }

    /**
     * Scans every event in the calendar for the row whose _sync_id equals originalSyncId and
     * returns its eventTimezone. When there is no match or that zone is null, it returns the
     * device's default zone as read at call time, not the one captured in mTimezone.
     */
    private String getOriginalTimeZone(String calendarId, String originalSyncId) {
        ContentResolver contentResolver = mActivity.getContentResolver();

        String selection = "calendar_id=" + calendarId;

        Uri uri = Uri.parse("content://" + CALENDAR_PROVIDER + "/events").buildUpon().build();

        Cursor cursor = contentResolver.query(uri,
                new String[]{"_sync_id", "eventTimezone"},
                selection, null, null);

        String timezone = null;

        while (cursor.moveToNext()) {
            if (originalSyncId.equals(cursor.getString(0))) {
                timezone = cursor.getString(1);
                break;
            }
        }

        cursor.close();

        if (timezone == null) {
            Calendar cal = Calendar.getInstance();
            TimeZone tz = cal.getTimeZone();

            return tz.getID();
        }

        return timezone;
    }

    public File getFile() {
        return mFile;
    }

    /**
     * True after any failure in initFileStream, saveToIcal or the closing steps of export.
     */
    public boolean isExportError() {
        return mExportError;
    }

    /**
     * The only way to clear the sticky error flag.
     */
    public void setExportError(boolean exportError) {
        mExportError = exportError;
    }

    /**
     * Applies to events saved after the call.
     */
    public void setConcatLineBreaks(boolean concatLineBreaks) {
        mConcatLineBreaks = concatLineBreaks;
    }

    /**
     * Counts kept events across all export calls on this instance.
     */
    public int getNumberOfEvents() {
        return mNumberOfEvents;
    }
}
