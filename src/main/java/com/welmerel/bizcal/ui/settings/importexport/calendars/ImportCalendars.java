/*
 * Imports events from an iCalendar text file into one Android calendar through the
 * CalendarContract provider. importFromIcal scans the file: each VTIMEZONE block becomes a
 * SimpleTimeZone in mTimeZones via addTimezone, and each VEVENT's lines go to buildEvent, which
 * returns event, reminder and attendee values that saveEvent inserts. Events without an RRULE are
 * saved as soon as they are read. Events with one are held until END:VCALENDAR, when
 * executeSuccess saves them and trims master rules for THISANDFUTURE overrides. Problems set flags
 * instead of throwing, and a VTIMEZONE only resolves for events that come after it.
 */
package com.welmerel.bizcal.ui.settings.importexport.calendars;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.text.format.Time;

import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.events.EventAttendee;
import com.welmerel.bizcal.ui.settings.importexport.BaseAsyncTask;
import com.welmerel.bizcal.util.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All parse state lives in instance fields shared by the methods below, so one instance handles
 * one import at a time.
 */
public class ImportCalendars {
    public static final String ICS_EXTENSION_ICS = ".ics";
    public static final String ICS_EXTENSION_ICAL = ".iCal";
    public static final String ICS_EXTENSION_ICALENDAR = ".icalendar";
    public static final String CALENDAR_PROVIDER = "com.android.calendar";

    /**
     * Property names that isIcalProperty accepts as the start of a new content line.
     * getMultipleLineText stops unfolding a value when the next line begins with one of these
     * names or with an X- prefix; any other line is appended to the value being read.
     */
    private final String[] mIcalContents = {"DTSTAMP","DTSTART","ORGANIZER","SUMMARY","UID","RECURRENCE-ID","SEQUENCE","ATTACH","CATEGORIES","CLASS","COMMENT","CONTACT","CREATED","DESCRIPTION","DTEND","DURATION","EXDATE","EXRULE","GEO","LAST-MODIFIED","LOCATION","PRIORITY","RDATE","RELATED-TO","RESOURCES","RRULE","STATUS","TRANSP","URL","ATTENDEE","REQUEST-STATUS","END","BEGIN"};
    /**
     * Context whose ContentResolver serves every provider query, insert and update in this class.
     */
    private Context mActivity;
    /**
     * Input files. getNumberOfEvents counts events in all of them, while importFromIcal reads only
     * the entry at index 0.
     */
    private List<File> mCalendarFiles;
    /**
     * Index, within the current event's line list, of the line being handled. buildEvent resets it
     * to 0 and advances it once per line. getMultipleLineText peeks at list.get(mCounter + 1) and
     * advances it for each folded line it consumes, so it must stay equal to the iterator's
     * position or the peek reads the wrong line.
     */
    private int mCounter;
    /**
     * Device default zone ID, taken at construction. getEventTimeZoneNotNull falls back to it for
     * timed events whose row has no zone.
     */
    private String mTimezone;
    /**
     * Set for recoverable problems such as an unparsable date, trigger, attendee or timezone
     * block. The import keeps going, and callers read the flag through isImportError.
     */
    private boolean mImportError = false;
    /**
     * Set when the file has no BEGIN:VCALENDAR or ends inside a VTIMEZONE or VEVENT block.
     */
    private boolean mCriticalError = false;
    /**
     * Target calendar. Its id, time zone, account name and account type feed the event rows, the
     * parsing of floating times and the provider URIs.
     */
    private BaseCollection mSelectedCalendar;
    /**
     * Pairs of UID and instance time collected from RECURRENCE-ID and EXDATE values.
     * executeSuccess fills in the provider id of the first saved recurring event with the same
     * UID, and getmRecEventData hands the list out.
     */
    private ArrayList<RecurringEventData> mRecEventData;
    /**
     * RANGE entries taken from RECURRENCE-ID lines. executeSuccess uses those flagged
     * THISANDFUTURE to end the matching master's rule before the override.
     */
    private ArrayList<RecurringEventData> mRecRangeEventData;
    /**
     * Counts single events whose bundle was built, cancelled ones included, plus recurring events
     * that are not cancelled when executeSuccess runs.
     */
    private int mImportedEventCounter;
    /**
     * Optional. When set before importFromIcal, it gets the event total as its maximum and a step
     * number per event block.
     */
    private BaseAsyncTask.ProgressListener mProgressListener;

    /**
     * Zones built from VTIMEZONE blocks, in file order. Lookups match their IDs ignoring case and
     * use them only when a TZID is not a Java zone ID.
     */
    private ArrayList<SimpleTimeZone> mTimeZones;


    /**
     * Only stores its arguments and the device zone ID; no file is opened until importFromIcal.
     */
    public ImportCalendars(Context activity, List<File> calendarFiles) {
        mActivity = activity;
        mCalendarFiles = calendarFiles;
        mTimezone = Calendar.getInstance().getTimeZone().getID();
    }

    /**
     * Reads the first file and imports its events into calendar. Attendee rows are added only when
     * createAttendees is true and the organizer's account matches the calendar's. Before parsing,
     * it queries the calendar row and marks the model object visible if SYNC_EVENTS or VISIBLE is
     * 0. A failure there, such as a non-numeric id, is logged and the import still runs. Results
     * are reported through isImportError, isCriticalError and getImportedEventCounter.
     */
    public void importFromIcal(BaseCollection calendar, boolean createAttendees) {
        if(calendar != null) {
            try {
                Uri uri = ContentUris.withAppendedId(Calendars.CONTENT_URI,
                        Long.parseLong(calendar.getId()));
                Cursor cur = mActivity.getContentResolver().query(uri, new String[]{Calendars.SYNC_EVENTS, Calendars.VISIBLE}, null, null, null);
                if(cur.moveToFirst()) {
                    // Columns come back by position: 0 is SYNC_EVENTS and 1 is VISIBLE. Only the
                    // model's flag changes; nothing is written to the provider here.
                    if(cur.getInt(0) == 0 || cur.getInt(1) == 0) {
                        calendar.setVisible(true);
                    }
                }
                cur.close();
            } catch(Exception e) {
                LogUtil.logException(e);
            }
        }

        // The index list holds a single 0, so the loop below runs once, for mCalendarFiles.get(0).
        ArrayList<Integer> list = new ArrayList<Integer>();
        list.add(0);

        // Per-import state is rebuilt here, so recurring links and parsed zones from an earlier
        // call are dropped. The error flags and the imported-event counter are not reset.
        mRecEventData = new ArrayList<RecurringEventData>();
        mRecRangeEventData = new ArrayList<RecurringEventData>();

        mTimeZones = new ArrayList<SimpleTimeZone>();

        mSelectedCalendar = calendar;
        // Progress position, advanced once per VTIMEZONE block and once per VEVENT block; only the
        // VEVENT steps are reported to the listener.
        int steps = 0;
        for(Integer icsFile : list) {
            // mEventData holds the bundle of the single event in hand, and recurringEvent the
            // bundle of the recurring event in hand. mRecurrringEventData keeps every recurring
            // bundle of the file until END:VCALENDAR.
            ArrayList<ArrayList<ContentValues>> mEventData = new ArrayList<ArrayList<ContentValues>>();
            ArrayList<ArrayList<ContentValues>> recurringEvent = new ArrayList<ArrayList<ContentValues>>();
            ArrayList<ArrayList<ArrayList<ContentValues>>> mRecurrringEventData = new ArrayList<ArrayList<ArrayList<ContentValues>>>();
            try {
                if(mProgressListener != null) {
                    // The maximum comes from a separate pass over all files that counts END:VEVENT
                    // lines, so each file is read in full one extra time.
                    mProgressListener.setMax(getNumberOfEvents());
                }
                BufferedReader reader = new BufferedReader(new FileReader(mCalendarFiles.get(icsFile)));
                try {
                String line;
                line = reader.readLine();
                // Anything before the first line containing BEGIN:VCALENDAR, in any letter case,
                // is skipped.
                while (line != null && !line.toUpperCase().contains("BEGIN:VCALENDAR")) {
                    line = reader.readLine();
                }
                // With no header the main loop below never runs and nothing is imported.
                if(line == null) {
                    mCriticalError = true;
                } else {
                    line = reader.readLine();
                }
                while (line != null) {
                    // Only BEGIN lines are acted on; other top-level lines, including unknown
                    // components, are skipped one by one. Comparison ignores case, and the
                    // component name is the text after the first colon.
                    if(line.split(":")[0].equalsIgnoreCase("BEGIN")) {

                            // Zone lines are collected raw up to END:VTIMEZONE and parsed
                            // together, so the zone exists for every event that follows this block
                            // in the file.
                            if ("VTIMEZONE".equalsIgnoreCase(line.split(":")[1])) {
                                String timezoneLine = reader.readLine();
                                steps++;
                                LinkedList<String> list3 = new LinkedList<String>();
                                while(timezoneLine != null && !"END:VTIMEZONE".equalsIgnoreCase(timezoneLine)) {
                                    list3.add(timezoneLine);
                                    timezoneLine = reader.readLine();
                                }
                                if(timezoneLine == null) {
                                    mCriticalError = true;
                                } else {
                                    addTimezone(list3);
                                }
                            } else if ("VEVENT".equalsIgnoreCase(line.split(":")[1])) {
                                // The event's lines, without its BEGIN and END lines, go into
                                // list1. Any line whose text starts with rrule, in any case, marks
                                // the event as recurring.
                                String eventLine = reader.readLine();
                                if(mProgressListener != null) {
                                    mProgressListener.onProgressChanged(steps++);
                                }
                                ArrayList<String> list1 = new ArrayList<String>();
                                boolean recRule = false;
                                while (eventLine != null && !"END:VEVENT".equalsIgnoreCase(eventLine)) {
                                    list1.add(eventLine);
                                    if(eventLine.toLowerCase(Locale.US).startsWith("rrule")) {
                                        recRule = true;
                                    }
                                    eventLine = reader.readLine();
                                }
                                // A file that ends inside the event discards it; the read at the
                                // bottom of the loop then returns null and ends the scan.
                                if(eventLine == null) {
                                    mCriticalError = true;
                                } else {
                                    // Single events are built and saved at once. A buildEvent
                                    // exception is logged, flags an import error and drops just
                                    // this event.
                                    if (!recRule) {
                                        try {
                                            mEventData = buildEvent(list1,  createAttendees);
                                        } catch (Exception e) {
                                            LogUtil.logException(e);
                                            mImportError = true;
                                            mEventData = null;
                                        }
                                        // buildEvent always puts the event values first, so this
                                        // check passes for any bundle it returns. The counter
                                        // rises even for cancelled events, which are counted but
                                        // not inserted.
                                        if (mEventData != null && mEventData.size() > 0 && mEventData.get(0).size() > 0) {
                                            mImportedEventCounter++;
                                            if(mEventData.get(0).get(0).getAsInteger(CalendarContract.Events.STATUS) != CalendarContract.Events.STATUS_CANCELED) {
                                                saveEvent(mEventData);
                                            }
                                        }
                                    } else {
                                        // Recurring events are built now, while the zones read so
                                        // far are in mTimeZones, but saved only at END:VCALENDAR.
                                        // A build failure flags an import error and drops the
                                        // event.
                                        try {
                                            recurringEvent = buildEvent(list1, createAttendees);
                                        } catch (Exception e) {
                                            mImportError = true;
                                            recurringEvent = null;
                                        }
                                        if (recurringEvent != null)
                                            mRecurrringEventData.add(recurringEvent);
                                    }
                                }
                            }
                        }
                    // Reaching the end of the file without END:VCALENDAR flags an import error,
                    // and the held recurring events are then never saved. END:VCALENDAR saves them
                    // and stops reading, so anything after it is ignored.
                    line = reader.readLine();
                    if(line == null) {
                        mImportError = true;
                    } else if("END:VCALENDAR".equalsIgnoreCase(line)) {
                        executeSuccess(mRecurrringEventData);
                        break;
                    }
                }
                } finally {
                    // The reader is closed on every path, including the break and a parse
                    // exception.
                    reader.close();
                }
            } catch (IOException e) {
                // Read failures are only logged; no flag is set, so callers see whatever was
                // imported up to that point.
                LogUtil.logException(e);
            }

        }

    }

    /**
     * Turns the lines of one VTIMEZONE block into a SimpleTimeZone appended to mTimeZones. The
     * STANDARD block gives the zone's raw offset and the end of daylight time, and the DAYLIGHT
     * block gives its start. The gap between the two offsets gives the saving amount. A zone
     * without DAYLIGHT gets a fixed offset. A BYMONTH, BYDAY or DTSTART that fails to parse leaves
     * the zone out and flags an import error.
     */
    private void addTimezone(LinkedList<String> timeZoneIcs) {
        // standard offset of the zone, taken from STANDARD:TZOFFSETTO or DAYLIGHT:TZOFFSETFROM
        int rawOffset = 0;
        String tzid = null;
        String recurrence = null;
        String startTimeRule = null;
        int dSTOffset = 0;
        int month = 0;
        int day = 0;
        int dayOfWeek = Calendar.SUNDAY;
        int time = 0;
        int untilMonth = 0;
        int untilDay = 0;
        int untilDayOfWeek = 0;
        int untilTime = 0;

        Iterator<String> listIterator = timeZoneIcs.iterator();

        // Cleared when a rule or start time cannot be read; the zone is then skipped.
        boolean isisValid = true;
        // Set by any DAYLIGHT sub-block, which selects the daylight-saving constructor below.
        boolean hasDST = false;

        while(listIterator.hasNext()) {
            String line = listIterator.next();
            // Only plain NAME:value lines match, since the name is word characters only. Lines
            // with parameters, and hyphenated names such as X- properties, are ignored.
            Pattern property = Pattern.compile("([\\w]+):(.*)", Pattern.CASE_INSENSITIVE);
            Matcher matcher = property.matcher(line);

            if(matcher.matches()) {
                if("TZID".equalsIgnoreCase(matcher.group(1))) {
                    tzid = matcher.group(2);
                }
                // The nested loops read from the same iterator up to the sub-block's END line, so
                // the outer loop resumes after it.
                if("BEGIN".equalsIgnoreCase(matcher.group(1))) {
                    if("STANDARD".equalsIgnoreCase(matcher.group(2))) {
                        // In STANDARD, TZOFFSETFROM is the daylight offset being left and
                        // TZOFFSETTO is the raw offset.
                        int offsetFrom = 0;
                        while (listIterator.hasNext()) {
                            property = Pattern.compile("([\\w]+):(.*)", Pattern.CASE_INSENSITIVE);
                            line = listIterator.next();
                            if("END:STANDARD".equalsIgnoreCase(line)) {
                                break;
                            }
                            matcher = property.matcher(line);
                            if(matcher.matches()) {
                                if("TZOFFSETFROM".equalsIgnoreCase(matcher.group(1))) {
                                    // The first character is taken as the sign and dropped, then
                                    // HH and MM are read. For +0100 that gives 1*3600000 + 0*60000
                                    // = 3600000 ms; for -0530 it gives -(5*3600000 + 30*60000) =
                                    // -19800000 ms.
                                    String hours = matcher.group(2).substring(1);
                                    int minutes = (Integer.parseInt(hours.substring(0,2)) * 3600000
                                            + Integer.parseInt(hours.substring(2).trim()) * 60000)
                                            * (matcher.group(2).startsWith("-")? -1:1);

                                    offsetFrom = minutes;

                                } else if("TZOFFSETTO".equalsIgnoreCase(matcher.group(1))) {
                                    String hours = matcher.group(2).substring(1);
                                    int minutes = (Integer.parseInt(hours.substring(0, 2)) * 3600000
                                            + Integer.parseInt(hours.substring(2).trim()) * 60000)
                                            * (matcher.group(2).startsWith("-") ? -1 : 1);

                                    rawOffset = minutes;
                                } else if("RRULE".equalsIgnoreCase(matcher.group(1))) {
                                    recurrence = matcher.group(2);

                                    Pattern rrule = Pattern.compile(".*BYMONTH=([\\d]+).*", Pattern.CASE_INSENSITIVE);
                                    Matcher rruleMatcher = rrule.matcher(recurrence);
                                    // BYMONTH is 1-based in the rule and 0-based for Calendar, so
                                    // BYMONTH=10 gives 9.
                                    if(rruleMatcher.matches()) {
                                        untilMonth = Integer.parseInt(rruleMatcher.group(1)) - 1;
                                    } else {
                                        isisValid = false;
                                    }
                                    // BYDAY is read as one signed digit plus a two-letter weekday.
                                    // -1SU gives day -1 and weekday 1, the Calendar.SUNDAY value,
                                    // which SimpleTimeZone takes as the last Sunday of the month.
                                    rrule = Pattern.compile(".*BYDAY=([-+]?\\d)([\\w]{2}).*", Pattern.CASE_INSENSITIVE);
                                    rruleMatcher = rrule.matcher(recurrence);
                                    if(rruleMatcher.matches()) {
                                        untilDay = Integer.parseInt(rruleMatcher.group(1));
                                        String dayOfWeekStr = rruleMatcher.group(2);
                                        if("SU".equalsIgnoreCase(dayOfWeekStr)) {
                                            untilDayOfWeek = 1;
                                        } else if("MO".equalsIgnoreCase(dayOfWeekStr)) {
                                            untilDayOfWeek = 2;
                                        } else if("TU".equalsIgnoreCase(dayOfWeekStr)) {
                                            untilDayOfWeek = 3;
                                        } else if("WE".equalsIgnoreCase(dayOfWeekStr)) {
                                            untilDayOfWeek = 4;
                                        } else if("TH".equalsIgnoreCase(dayOfWeekStr)) {
                                            untilDayOfWeek = 5;
                                        } else if("FR".equalsIgnoreCase(dayOfWeekStr)) {
                                            untilDayOfWeek = 6;
                                        } else if("SA".equalsIgnoreCase(dayOfWeekStr)) {
                                            untilDayOfWeek = 7;
                                        }

                                    } else {
                                        isisValid = false;
                                    }
                                } else if("DTSTART".equalsIgnoreCase(matcher.group(1))) {
                                    startTimeRule = matcher.group(2);
                                    // Only hours and minutes of the time part are kept: 030000
                                    // gives 3*3600000 = 10800000 ms after midnight. Seconds and
                                    // the date part are not used.
                                    property = Pattern.compile("[\\d]{8}T([\\d]{6})", Pattern.CASE_INSENSITIVE);
                                    matcher = property.matcher(startTimeRule);
                                    if(matcher.matches()) {
                                        startTimeRule = matcher.group(1);
                                        untilTime = Integer.parseInt(startTimeRule.substring(0, 2)) * 3600000
                                                + Integer.parseInt(startTimeRule.substring(2, 4)) * 60000;

                                    } else {
                                        isisValid = false;
                                    }
                                }
                            }
                        }
                        // With a TO of +0100 and a FROM of +0200 this gives |7200000 - 3600000| =
                        // 3600000. When both sub-blocks exist, the one that comes later sets
                        // rawOffset and this value last.
                        dSTOffset = Math.abs(offsetFrom - rawOffset);
                    } else if("DAYLIGHT".equalsIgnoreCase(matcher.group(2))) {
                        // In DAYLIGHT the roles swap: TZOFFSETFROM is the raw offset and
                        // TZOFFSETTO the daylight offset. Its rule and start time give the start
                        // of daylight time.
                        hasDST = true;
                        int offsetTo = 0;
                        while (listIterator.hasNext()) {
                            property = Pattern.compile("([\\w]+):(.*)", Pattern.CASE_INSENSITIVE);
                            line = listIterator.next();
                            if("END:DAYLIGHT".equalsIgnoreCase(line)) {
                                break;
                            }
                            matcher = property.matcher(line);
                            if(matcher.matches()) {
                                if("TZOFFSETFROM".equalsIgnoreCase(matcher.group(1))) {
                                    String hours = matcher.group(2).substring(1);
                                    int minutes = (Integer.parseInt(hours.substring(0,2)) * 3600000
                                            + Integer.parseInt(hours.substring(2).trim()) * 60000)
                                            * (matcher.group(2).startsWith("-")? -1:1);

                                    rawOffset = minutes;

                                } else if("TZOFFSETTO".equalsIgnoreCase(matcher.group(1))) {
                                    String hours = matcher.group(2).substring(1);
                                    int minutes = (Integer.parseInt(hours.substring(0, 2)) * 3600000
                                            + Integer.parseInt(hours.substring(2).trim()) * 60000)
                                            * (matcher.group(2).startsWith("-") ? -1 : 1);

                                    offsetTo = minutes;
                                } else if("RRULE".equalsIgnoreCase(matcher.group(1))) {
                                    recurrence = matcher.group(2);

                                    Pattern rrule = Pattern.compile(".*BYMONTH=([\\d]+).*", Pattern.CASE_INSENSITIVE);
                                    Matcher rruleMatcher = rrule.matcher(recurrence);
                                    if(rruleMatcher.matches()) {
                                        month = Integer.parseInt(rruleMatcher.group(1)) - 1;
                                    } else {
                                        isisValid = false;
                                    }
                                    rrule = Pattern.compile(".*BYDAY=([-+]?\\d)([\\w]{2}).*", Pattern.CASE_INSENSITIVE);
                                    rruleMatcher = rrule.matcher(recurrence);
                                    if(rruleMatcher.matches()) {
                                        day = Integer.parseInt(rruleMatcher.group(1));
                                        String dayOfWeekStr = rruleMatcher.group(2);
                                        if("SU".equalsIgnoreCase(dayOfWeekStr)) {
                                            dayOfWeek = 1;
                                        } else if("MO".equalsIgnoreCase(dayOfWeekStr)) {
                                            dayOfWeek = 2;
                                        } else if("TU".equalsIgnoreCase(dayOfWeekStr)) {
                                            dayOfWeek = 3;
                                        } else if("WE".equalsIgnoreCase(dayOfWeekStr)) {
                                            dayOfWeek = 4;
                                        } else if("TH".equalsIgnoreCase(dayOfWeekStr)) {
                                            dayOfWeek = 5;
                                        } else if("FR".equalsIgnoreCase(dayOfWeekStr)) {
                                            dayOfWeek = 6;
                                        } else if("SA".equalsIgnoreCase(dayOfWeekStr)) {
                                            dayOfWeek = 7;
                                        }

                                    } else {
                                        isisValid = false;
                                    }
                                } else if("DTSTART".equalsIgnoreCase(matcher.group(1))) {
                                    startTimeRule = matcher.group(2);
                                    property = Pattern.compile("[\\d]{8}T([\\d]{6})", Pattern.CASE_INSENSITIVE);
                                    matcher = property.matcher(startTimeRule);
                                    if(matcher.matches()) {
                                        startTimeRule = matcher.group(1);
                                        time = Integer.parseInt(startTimeRule.substring(0, 2)) * 3600000
                                                + Integer.parseInt(startTimeRule.substring(2, 4)) * 60000;

                                    } else {
                                        isisValid = false;
                                    }
                                }
                            }
                        }
                        dSTOffset = Math.abs(offsetTo - rawOffset);
                    }
                }
            }
        }
        // A DAYLIGHT block whose offsets are equal or missing still gets one hour of saving.
        if(hasDST && dSTOffset == 0) {
            dSTOffset = 3600000;
        }

        if(hasDST && isisValid) {
            // The arguments fill SimpleTimeZone(rawOffset, ID, startMonth, startDay,
            // startDayOfWeek, startTime, endMonth, endDay, endDayOfWeek, endTime, dstSavings).
            // DAYLIGHT supplies the start rule and STANDARD the end rule. The start weekday comes
            // from DAYLIGHT, or is Sunday when none was read. A day of -1 with a weekday means the
            // last such weekday of the month.
            // Both times are wall-clock milliseconds after midnight.
            mTimeZones.add(new SimpleTimeZone(rawOffset, tzid, month, day, dayOfWeek, time, untilMonth, untilDay, untilDayOfWeek, untilTime, dSTOffset));
        } else if(isisValid){
            // With no DAYLIGHT block the zone has a fixed offset, which is 0 when no TZOFFSETTO
            // was read.
            mTimeZones.add(new SimpleTimeZone(rawOffset, tzid));
        } else {
            mImportError = true;
        }
    }

    /**
     * Converts the lines of one VEVENT into a bundle of three lists. Index 0 holds one
     * ContentValues for the Events table plus a UID key, index 1 the reminder rows, and index 2
     * attendee entries for saveEvent. Each line is tried first as NAME:value and, if that pass
     * does not claim it, as NAME;params:value. Besides its return value, it appends to
     * mRecEventData and mRecRangeEventData, sets mImportError and drives mCounter. Folded values
     * are joined through getMultipleLineText.
     */
    private ArrayList<ArrayList<ContentValues>> buildEvent(ArrayList<String> event, Boolean createAttendees) {
        ContentValues cv = new ContentValues();
        ArrayList<ContentValues> al = new ArrayList<ContentValues>();
        ArrayList<ContentValues> cvAttendees = new ArrayList<ContentValues>();
        ArrayList<ArrayList<ContentValues>> controlBox = new ArrayList<ArrayList<ContentValues>>();
        String rrule;
        int        allDay = 0;
        Integer accessLevel = 0;
        Integer availability = 0;
        Integer eventStatus = 0;
        ArrayList<String>  alarmBlock  = new ArrayList<String>();
        LinkedList<ArrayList<String>> alarmBlockList = new LinkedList<ArrayList<String>>();
        ArrayList<Integer> alarms = new ArrayList<Integer>();
        List<Integer> alarmMethod = new ArrayList<Integer>();
        String uid = null;
        // Stays UTC for events whose start ends in Z, is a date, or is absent.
        String timezone = TimeZone.getTimeZone("UTC").getID();

        String location    = "";
        String title       = "";
        String rdate       = null;
        // Both stay 0 when the line is missing; saveEvent later replaces a zero DTEND with
        // DTSTART.
        long start       = 0;
        long end         = 0;
        String duration    = null;
        String description = "";

        ArrayList<EventAttendee> attendees = new ArrayList<EventAttendee>();

        String organizer     = "";
        long originalInstance = 0;
        long   exdate         = 0;

        ArrayList<Long> rdates = new ArrayList<Long>();
        rrule           = null;
        ArrayList<Long> exdates          = new ArrayList<Long>();

        // Cleared when a date, range or parameter cannot be read. It gates the reminders,
        // attendees and recurring links below, but the event row itself is built and returned
        // either way.
        boolean isValid = true;
        boolean addRecEventList = false;
        boolean addRecRangeEventList = false;
        boolean rdate_hasDate = false;
        boolean isThisAndFuture = false;

        Iterator<String> listIterator = event.iterator();

        String line="";
        Matcher matcher;

        // Lines from BEGIN:VALARM up to END:VALARM are gathered into alarmBlock and kept out of
        // event parsing. END:VALARM itself then falls through as an unknown property.
        boolean outOfAlarmBlock = true;

        mCounter = 0;
        while(listIterator.hasNext()) {
            line = listIterator.next();
            if ("BEGIN:VALARM".equalsIgnoreCase(line)) {
                alarmBlock = new ArrayList<String>();
                outOfAlarmBlock = false;
            } else if ("END:VALARM".equalsIgnoreCase(line)) {
                alarmBlockList.add(alarmBlock);
                // An alarm with no ACTION:DISPLAY or ACTION:EMAIL line gets METHOD_DEFAULT, so
                // there are always at least as many methods as alarm blocks.
                if (alarmMethod.size() < alarmBlockList.size()) {
                    alarmMethod.add(CalendarContract.Reminders.METHOD_DEFAULT);
                }
                outOfAlarmBlock = true;
            }
            if (!outOfAlarmBlock) {
                alarmBlock.add(line);
                if ("ACTION:DISPLAY".equalsIgnoreCase(line)){
                    alarmMethod.add(CalendarContract.Reminders.METHOD_ALERT);
                } else if ("ACTION:EMAIL".equalsIgnoreCase(line)) {
                    alarmMethod.add(CalendarContract.Reminders.METHOD_EMAIL);
                }
                // Skipped alarm lines still advance mCounter, keeping it in step with the
                // iterator.
                mCounter++;
                continue;
            }

            // The name may not contain ';', so a line with parameters fails here and is handled by
            // the second pattern below.
            Pattern property = Pattern.compile("([\\w-]+):(.*)", Pattern.CASE_INSENSITIVE);
            matcher = property.matcher(line);
            boolean proptyCompatible = false;
            if(matcher.matches()) {
                String key = matcher.group(1);
                String value = matcher.group(2);
                proptyCompatible = true;
                if ("summary".equalsIgnoreCase(key)) {
                    value=getMultipleLineText(event, listIterator, value);
                    title = value;
                } else if ("dtstart".equalsIgnoreCase(key)) {
                    Pattern rDate = Pattern.compile("[\\d]{8}T[\\d]{6}.*", Pattern.CASE_INSENSITIVE);
                    Matcher rDateMatcher = rDate.matcher(value);
                    if(rDateMatcher.matches()) {
                        if(value.toLowerCase(Locale.US).endsWith("z")) {
                            start = parseTime(value, TimeZone.getTimeZone("UTC"), false);
                        } else {
                            start = parseTime(value, null, false);
                            timezone = mSelectedCalendar.getTimeZone();
                        }
                    } else {
                        mImportError = true;
                        isValid = false;
                    }
                } else if ("dtend".equalsIgnoreCase(key)) {
                    Pattern rDate = Pattern.compile("[\\d]{8}T[\\d]{6}.*", Pattern.CASE_INSENSITIVE);
                    Matcher rDateMatcher = rDate.matcher(value);
                    if(rDateMatcher.matches()) {
                        if(value.toLowerCase(Locale.US).endsWith("z")) {
                            end = parseTime(value, TimeZone.getTimeZone("UTC"), false);
                        } else {
                            end = parseTime(value, null, false);
                        }
                    } else {
                        mImportError = true;
                        isValid = false;
                    }
                } else if ("organizer".equalsIgnoreCase(key)) {
                    value=getMultipleLineText(event, listIterator, value);

                    // The whole value must be mailto: followed by an address. Group 1 is that
                    // address, or null when the optional group is empty.
                    Pattern oMail = Pattern.compile("mailto:([a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9]))?", Pattern.CASE_INSENSITIVE);
                    Matcher oMailMatcher = oMail.matcher(value);
                    if(oMailMatcher.matches()) {
                        organizer = oMailMatcher.group(1);
                    }
                } else if ("description".equalsIgnoreCase(key)) {
                    value=getMultipleLineText(event, listIterator, value);
                    description = value;
                } else if ("location".equalsIgnoreCase(key)) {
                    value=getMultipleLineText(event, listIterator, value);
                    location = value;
                } else if ("attendee".equalsIgnoreCase(key)) {
                    value=getMultipleLineText(event, listIterator, value);
                    EventAttendee attendee = getAttendee(value);
                    if(attendee != null) {
                        attendees.add(attendee);
                    }
                } else if ("transp".equalsIgnoreCase(key)) {
                    // Only TRANSPARENT changes anything; otherwise availability stays 0, the
                    // provider's busy value.
                    if ("transparent".equalsIgnoreCase(matcher.group(2))) {
                        availability = CalendarContract.Events.AVAILABILITY_FREE;
                    }
                } else if ("duration".equalsIgnoreCase(key)) {
                    // Kept exactly as written, for example PT1H, and used only for recurring rows
                    // and the one-day case below.
                    duration = matcher.group(2);
                } else if ("rrule".equalsIgnoreCase(key)) {
                    value=getMultipleLineText(event, listIterator, value);
                    rrule = value;
                } else if ("exdate".equalsIgnoreCase(key)) {
                    // Each comma-separated value is read as UTC when it ends in Z, or as a
                    // floating time in the calendar's zone when it has a T. Otherwise it is read
                    // as a date at UTC midnight.
                    String[] exdateStr = matcher.group(2).split(",");
                    for(String item: exdateStr) {
                        if(item.toLowerCase(Locale.US).endsWith("z")) {
                            exdate = parseTime(item, TimeZone.getTimeZone("UTC"), false);
                        } else {
                            if (item.toLowerCase(Locale.US).contains("t")) {
                                exdate = parseTime(item, null, false);
                            } else {
                                exdate = parseTime(item, null, true);
                            }
                        }
                        exdates.add(exdate);
                    }
                } else if ("rdate".equalsIgnoreCase(key)) {
                    value=getMultipleLineText(event, listIterator, value);
                    rdate = value;
                } else if ("class".equalsIgnoreCase(key)) {
                    // Values other than these three leave accessLevel at 0, the provider's default
                    // access.
                    value = matcher.group(2);
                    if ("confidential".equalsIgnoreCase(value)) {
                        accessLevel = CalendarContract.Events.ACCESS_CONFIDENTIAL;
                    }
                    if ("private".equalsIgnoreCase(value)) {
                        accessLevel = CalendarContract.Events.ACCESS_PRIVATE;
                    }
                    if ("public".equalsIgnoreCase(value)) {
                        accessLevel = CalendarContract.Events.ACCESS_PUBLIC;
                    }
                } else if ("status".equalsIgnoreCase(key)) {
                    // Other values leave 0, the provider's tentative status. The callers keep only
                    // cancelled rows out of the provider.
                    value = matcher.group(2);
                    if ("cancelled".equalsIgnoreCase(value)) {
                        eventStatus = CalendarContract.Events.STATUS_CANCELED;
                    }
                    if ("confirmed".equalsIgnoreCase(value)) {
                        eventStatus = CalendarContract.Events.STATUS_CONFIRMED;
                    }
                } else if ("RECURRENCE-ID".equalsIgnoreCase(key)) {
                    // A timed RECURRENCE-ID marks this VEVENT as an override of one instance,
                    // whose time is later recorded with the UID in mRecEventData. A date-only
                    // value here fails the pattern and invalidates the event.
                    String recurrenceId = matcher.group(2);
                    Pattern rDate = Pattern.compile("[\\d]{8}T[\\d]{6}.*", Pattern.CASE_INSENSITIVE);
                    Matcher rDateMatcher = rDate.matcher(recurrenceId);
                    if(rDateMatcher.matches()) {
                        if (recurrenceId.toLowerCase(Locale.US).endsWith("z")) {
                            originalInstance = parseTime(recurrenceId, TimeZone.getTimeZone("UTC"), false);
                        } else {
                            originalInstance = parseTime(recurrenceId, null, false);
                        }
                        addRecEventList = true;
                    } else {
                        mImportError = true;
                        isValid = false;
                    }

                } else if ("UID".equalsIgnoreCase(key)) {
                    value=getMultipleLineText(event, listIterator, value);
                    uid = value;
                } else {
                    proptyCompatible = false;
                }
            }

            // Second pass, for lines with parameters; it is skipped when the first pass already
            // handled the line. Here group 2 is everything after the first ';', parameters and
            // value together.
            property = Pattern.compile("([\\w-]+);(.*)", Pattern.CASE_INSENSITIVE);
            matcher = property.matcher(line);
            if(matcher.matches() && !proptyCompatible) {
                String key = matcher.group(1);
                if ("dtstart".equalsIgnoreCase(key)) {
                    // Group 2 is greedy and ends at the last colon. So for
                    // DTSTART;TZID="Europe/Berlin":yyyyMMddTHHmmss, group 1 is TZID, group 2 the
                    // quoted zone and group 3 the time.
                    property = Pattern.compile("dtstart;(\\w+)=(.*):(.*)", Pattern.CASE_INSENSITIVE);
                    matcher = property.matcher(line);
                    if(matcher.matches()) {
                        if("TZID".equalsIgnoreCase(matcher.group(1))) {
                            // Quotes are stripped and the ID is matched against Java zone IDs
                            // ignoring case, taking the canonical spelling. Failing that, a zone
                            // from a VTIMEZONE block with that ID is used, and failing both, UTC.
                            // The event's zone becomes whichever was chosen.
                            String[] timezones = TimeZone.getAvailableIDs();
                            String timezoneString = matcher.group(2);
                            if(timezoneString.startsWith("\"") && timezoneString.endsWith("\"")) {
                                timezoneString = timezoneString.substring(1, timezoneString.length() - 1);
                            }
                            boolean mzIsAvailable = false;
                            for (String zone : timezones) {
                                if (zone.equalsIgnoreCase(timezoneString)) {
                                    mzIsAvailable = true;
                                    timezoneString = zone;
                                    break;
                                }
                            }
                            if (mzIsAvailable) {
                                start = parseTime(matcher.group(3), TimeZone.getTimeZone(timezoneString), false);
                                timezone = timezoneString;
                            } else {
                                TimeZone zoneFound = TimeZone.getTimeZone("UTC");

                                for (SimpleTimeZone zone : mTimeZones) {
                                    if (zone.getID().equalsIgnoreCase(timezoneString)) {
                                        zoneFound = zone;
                                        break;
                                    }
                                }
                                timezone = zoneFound.getID();
                                start = parseTime(matcher.group(3), zoneFound, false);
                            }
                        } else {
                            if ("VALUE".equalsIgnoreCase(matcher.group(1))) {
                                // A date start makes the event all-day at UTC midnight and leaves
                                // the event zone as UTC.
                                if ("DATE".equalsIgnoreCase(matcher.group(2))) {
                                    start = parseTime(matcher.group(3), null, true);
                                    allDay = 1;

                                } else {
                                    if ("DATE-TIME".equalsIgnoreCase(matcher.group(2))) {
                                        String startDateTime = matcher.group(3);
                                        Pattern startDateTimePattern = Pattern.compile("[\\d]{8}T[\\d]{6}.*", Pattern.CASE_INSENSITIVE);
                                        Matcher startDateTimeMatcher = startDateTimePattern.matcher(startDateTime);
                                        if(startDateTimeMatcher.matches()) {
                                            // The UTC instant is set into a Time in the device
                                            // zone. The zone is then swapped for the calendar's,
                                            // and normalize(true) reads the same wall-clock fields
                                            // back in that zone. When device and calendar share a
                                            // zone the value is unchanged; the event zone stays
                                            // UTC.
                                            if(startDateTime.toLowerCase(Locale.US).endsWith("z")) {
                                                start = parseTime(startDateTime, TimeZone.getTimeZone("UTC"), false);
                                                Time time = new Time();
                                                time.set(start);
                                                time.timezone = mSelectedCalendar.getTimeZone();
                                                start = time.normalize(true);
                                            } else {
                                                start = parseTime(startDateTime, null, false);
                                                timezone = mSelectedCalendar.getTimeZone();
                                            }
                                        } else {
                                            mImportError = true;
                                            isValid = false;
                                        }
                                    } else {
                                        mImportError = true;
                                        isValid = false;
                                    }
                                }
                            }
                        }
                    } else {
                        mImportError = true;
                        isValid = false;
                    }

                } else if ("dtend".equalsIgnoreCase(key)) {
                    property = Pattern.compile("dtend;(\\w+)=(.*):(.*)", Pattern.CASE_INSENSITIVE);
                    matcher = property.matcher(line);
                    if(matcher.matches()) {
                        // Same zone resolution as DTSTART, but DTEND does not change the event
                        // zone.
                        if("TZID".equalsIgnoreCase(matcher.group(1))) {
                            String[] ids = TimeZone.getAvailableIDs();
                            String groupString = matcher.group(2);
                            if(groupString.startsWith("\"") && groupString.endsWith("\"")) {
                                groupString = groupString.substring(1, groupString.length() - 1);
                            }
                            boolean mzIsAvailable = false;
                            for (String zone : ids) {
                                if (zone.equalsIgnoreCase(groupString)) {
                                    mzIsAvailable = true;
                                    groupString = zone;
                                    break;
                                }
                            }
                            if (mzIsAvailable) {
                                end = parseTime(matcher.group(3), TimeZone.getTimeZone(groupString), false);
                            } else {
                                TimeZone zoneFound = TimeZone.getTimeZone("UTC");

                                for (SimpleTimeZone zone : mTimeZones) {
                                    if (zone.getID().equalsIgnoreCase(groupString)) {
                                        zoneFound = zone;
                                        break;
                                    }
                                }
                                end = parseTime(matcher.group(3), zoneFound, false);
                            }
                        } else {
                            if ("VALUE".equalsIgnoreCase(matcher.group(1))) {
                                // A date end is UTC midnight of that date; DTEND does not set the
                                // all-day flag.
                                if ("DATE".equalsIgnoreCase(matcher.group(2))) {
                                    end = parseTime(matcher.group(3), null, true);
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
                                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                } else {
                                    if ("DATE-TIME".equalsIgnoreCase(matcher.group(2))) {
                                        String endDateTime = matcher.group(3);
                                        Pattern endDateTimePattern = Pattern.compile("[\\d]{8}T[\\d]{6}.*", Pattern.CASE_INSENSITIVE);
                                        Matcher endDateTimeMatcher = endDateTimePattern.matcher(endDateTime);
                                        if(endDateTimeMatcher.matches()) {
                                            if(endDateTime.toLowerCase(Locale.US).endsWith("z")) {
                                                end = parseTime(endDateTime, TimeZone.getTimeZone("UTC"), false);
                                                Time time = new Time();
                                                time.set(end);
                                                time.timezone = mSelectedCalendar.getTimeZone();
                                                end = time.normalize(true);
                                            } else {
                                                end = parseTime(endDateTime, null, false);
                                            }
                                        } else {
                                            mImportError = true;
                                            isValid = false;
                                        }

                                    } else {
                                        mImportError = true;
                                        isValid = false;
                                    }
                                }
                            }
                        }
                    } else {
                        mImportError = true;
                        isValid = false;
                    }
                } else if ("summary".equalsIgnoreCase(key)) {
                    // Parameters come before the first colon, so the lazy match keeps everything
                    // after it, newlines included: LANGUAGE=en:Team call gives Team call.
                    String value = getMultipleLineText(event, listIterator, matcher.group(2));
                    Matcher valueMatcher = Pattern.compile(".*?:(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value);
                    if(valueMatcher.matches()) {
                        title = valueMatcher.group(1);
                    }
                } else if ("organizer".equalsIgnoreCase(key)) {
                    String value = getMultipleLineText(event, listIterator, matcher.group(2));
                    // Same address rule as the plain ORGANIZER form, with any parameters allowed
                    // before :mailto:.
                    Matcher valueMatcher = Pattern.compile(".*:mailto:([a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9]))?", Pattern.CASE_INSENSITIVE).matcher(value);
                    if(valueMatcher.matches()) {
                        organizer = valueMatcher.group(1);
                    }
                } else if ("UID".equalsIgnoreCase(key)) {
                    // Falls back to the whole text when the pattern does not match, for example
                    // when there is no colon.
                    String value = getMultipleLineText(event, listIterator, matcher.group(2));
                    Matcher valueMatcher = Pattern.compile(".*:(.*)", Pattern.CASE_INSENSITIVE).matcher(value);
                    if(valueMatcher.matches()) {
                        uid = valueMatcher.group(1);
                    } else {
                        uid = value;
                    }
                } else if ("description".equalsIgnoreCase(key)) {
                    String value = getMultipleLineText(event, listIterator, matcher.group(2));
                    Matcher valueMatcher = Pattern.compile(".*:(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value);
                    if(valueMatcher.matches()) {
                        description = valueMatcher.group(1);
                    }
                } else if ("location".equalsIgnoreCase(key)) {
                    String value = getMultipleLineText(event, listIterator, matcher.group(2));
                    Matcher valueMatcher = Pattern.compile(".*:(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value);
                    if(valueMatcher.matches()) {
                        location = valueMatcher.group(1);
                    }
                } else if ("attendee".equalsIgnoreCase(key)) {
                    EventAttendee attendee = getAttendee(getMultipleLineText(event, listIterator, matcher.group(2)));
                    if(attendee != null) {
                        attendees.add(attendee);
                    }
                } else if ("transp".equalsIgnoreCase(key)) {
                    Matcher valueMatcher = Pattern.compile(".*:(.*)", Pattern.CASE_INSENSITIVE).matcher(matcher.group(2));
                    if(valueMatcher.matches() && "transparent".equalsIgnoreCase(valueMatcher.group(1))) {
                        availability = CalendarContract.Events.AVAILABILITY_FREE;
                    }
                } else if ("duration".equalsIgnoreCase(key)) {
                    Matcher valueMatcher = Pattern.compile(".*:(.*)", Pattern.CASE_INSENSITIVE).matcher(matcher.group(2));
                    if(valueMatcher.matches()) {
                        duration = valueMatcher.group(1);
                    }
                } else if ("rrule".equalsIgnoreCase(key)) {
                    String value = getMultipleLineText(event, listIterator, matcher.group(2));
                    Matcher valueMatcher = Pattern.compile(".*:(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value);
                    if(valueMatcher.matches()) {
                        rrule = valueMatcher.group(1);
                    }
                } else if ("class".equalsIgnoreCase(key)) {
                    Matcher valueMatcher = Pattern.compile(".*:(.*)", Pattern.CASE_INSENSITIVE).matcher(matcher.group(2));
                    if(valueMatcher.matches()) {
                        String value = valueMatcher.group(1);
                        if ("confidential".equalsIgnoreCase(value)) {
                            accessLevel = CalendarContract.Events.ACCESS_CONFIDENTIAL;
                        }
                        if ("private".equalsIgnoreCase(value)) {
                            accessLevel = CalendarContract.Events.ACCESS_PRIVATE;
                        }
                        if ("public".equalsIgnoreCase(value)) {
                            accessLevel = CalendarContract.Events.ACCESS_PUBLIC;
                        }
                    }
                } else if ("status".equalsIgnoreCase(key)) {
                    Matcher valueMatcher = Pattern.compile(".*:(.*)", Pattern.CASE_INSENSITIVE).matcher(matcher.group(2));
                    if(valueMatcher.matches()) {
                        String value = valueMatcher.group(1);
                        if ("cancelled".equalsIgnoreCase(value)) {
                            eventStatus = CalendarContract.Events.STATUS_CANCELED;
                        }
                        if ("confirmed".equalsIgnoreCase(value)) {
                            eventStatus = CalendarContract.Events.STATUS_CONFIRMED;
                        }
                    }
                } else if ("RECURRENCE-ID".equalsIgnoreCase(key)) {
                    // Same greedy split as DTSTART. The TZID and VALUE forms record a single
                    // overridden instance; the RANGE forms record a range entry instead.
                    property = Pattern.compile("RECURRENCE-ID;(\\w+)=(.*):(.*)", Pattern.CASE_INSENSITIVE);
                    matcher = property.matcher(line);
                    if(matcher.matches()){
                        if("TZID".equalsIgnoreCase(matcher.group(1))) {
                            String[] timezones = TimeZone.getAvailableIDs();
                            String tzGroup = matcher.group(2);
                            if(tzGroup.startsWith("\"") && tzGroup.endsWith("\"")) {
                                tzGroup = tzGroup.substring(1, tzGroup.length() - 1);
                            }
                            boolean mzIsAvailable = false;
                            for (String zone : timezones) {
                                if (zone.equalsIgnoreCase(tzGroup)) {
                                    mzIsAvailable = true;
                                    tzGroup = zone;
                                    break;
                                }
                            }
                            if (mzIsAvailable) {
                                originalInstance = parseTime(matcher.group(3), TimeZone.getTimeZone(tzGroup), false);
                            } else {
                                TimeZone zoneFound = TimeZone.getTimeZone("UTC");

                                for (SimpleTimeZone zone : mTimeZones) {
                                    if (zone.getID().equalsIgnoreCase(tzGroup)) {
                                        zoneFound = zone;
                                        break;
                                    }
                                }
                                originalInstance = parseTime(matcher.group(3), zoneFound, false);
                            }
                            addRecEventList = true;
                        } else {
                            if ("VALUE".equalsIgnoreCase(matcher.group(1))) {
                                if ("DATE".equalsIgnoreCase(matcher.group(2))) {
                                    originalInstance = parseTime(matcher.group(3), null, true);
                                    addRecEventList = true;
                                } else if ("DATE-TIME".equalsIgnoreCase(matcher.group(2))) {
                                    String recurrenceId = matcher.group(3);
                                    Pattern rDate = Pattern.compile("[\\d]{8}T[\\d]{6}.*", Pattern.CASE_INSENSITIVE);
                                    Matcher rDateMatcher = rDate.matcher(recurrenceId);
                                    if(rDateMatcher.matches()) {
                                        if (recurrenceId.toLowerCase(Locale.US).endsWith("z")) {
                                            originalInstance = parseTime(recurrenceId, TimeZone.getTimeZone("UTC"), false);
                                        } else {
                                            originalInstance = parseTime(recurrenceId, null, false);
                                        }
                                        addRecEventList = true;
                                    } else {
                                        mImportError = true;
                                        isValid = false;
                                    }
                                } else {
                                    mImportError = true;
                                    isValid = false;
                                }
                            } else {
                                if("RANGE".equalsIgnoreCase(matcher.group(1))) {
                                    // THISANDFUTURE only accepts a UTC time of the form
                                    // yyyyMMddTHHmmssZ. A bad value still sets the range flags but
                                    // clears isValid, so no entry is stored.
                                    if("THISANDFUTURE".equalsIgnoreCase(matcher.group(2))) {
                                        String rangeThisFuture = matcher.group(3);
                                        Pattern rangePattern = Pattern.compile("[\\d]{8}T[\\d]{6}Z", Pattern.CASE_INSENSITIVE);
                                        Matcher rangeMatcher = rangePattern.matcher(rangeThisFuture);
                                        if(rangeMatcher.matches()) {
                                            originalInstance = parseTime(rangeThisFuture, TimeZone.getTimeZone("UTC"), false);
                                            isThisAndFuture = true;
                                            addRecRangeEventList = true;
                                        } else {
                                            mImportError = true;
                                            isThisAndFuture = true;
                                            addRecRangeEventList = true;
                                            isValid = false;
                                        }
                                    } else {
                                        // THISANDPRIOR records an entry whose future flag is
                                        // false, and executeSuccess acts only on future entries.
                                        // originalInstance keeps any value already read, or 0 if
                                        // none.
                                        if("THISANDPRIOR".equalsIgnoreCase(matcher.group(2))) {
                                            isThisAndFuture = false;
                                            addRecRangeEventList = true;
                                        } else {
                                            mImportError = true;
                                            addRecRangeEventList = true;
                                            isValid = false;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        mImportError = true;
                        isValid = false;
                    }
                }
                // Only the first parameterised RDATE line is used; later ones are skipped once
                // rdates holds values. A plain RDATE:value line is kept as raw text in rdate,
                // which is replaced when parameterised values exist.
                if ("RDATE".equalsIgnoreCase(key)) {
                    if(rdates.size() == 0) {
                        property = Pattern.compile("RDATE;(\\w+)=(.*):(.*)", Pattern.CASE_INSENSITIVE);
                        matcher = property.matcher(line);
                        if(matcher.matches()) {
                            // Each listed value is read in the named Java zone, else in a
                            // VTIMEZONE zone with that ID, else in UTC.
                            if ("TZID".equalsIgnoreCase(matcher.group(1))) {
                                String[] rdatesStr = getMultipleLineText(event, listIterator, matcher.group(3)).split(",");
                                for(String rdateStr: rdatesStr) {
                                    String[] ids = TimeZone.getAvailableIDs();
                                    boolean mzIsAvailable = false;
                                    for (String zone : ids) {
                                        if (zone.equalsIgnoreCase(matcher.group(2))) {
                                            mzIsAvailable = true;
                                            break;
                                        }
                                    }
                                    if (!mzIsAvailable) {
                                        TimeZone zoneFound = TimeZone.getTimeZone("UTC");
                                        for (SimpleTimeZone zone : mTimeZones) {
                                            if (zone.getID().equalsIgnoreCase(matcher.group(2))) {
                                                zoneFound = zone;
                                                break;
                                            }
                                        }
                                        rdates.add(parseTime(rdateStr, zoneFound, false));
                                    } else {
                                        rdates.add(parseTime(rdateStr, TimeZone.getTimeZone(matcher.group(2)), false));
                                    }
                                }
                            } else if ("VALUE".equalsIgnoreCase(matcher.group(1))) {
                                if ("DATE".equalsIgnoreCase(matcher.group(2))) {
                                    String [] rDateValues = getMultipleLineText(event, listIterator, matcher.group(3)).split(",");
                                    for(String rDateValue: rDateValues) {
                                        rdates.add(parseTime(rDateValue, null, true));
                                    }
                                    // Any DATE value causes the whole RDATE list to be formatted
                                    // as dates below.
                                    rdate_hasDate = true;
                                } else if("DATE-TIME".equalsIgnoreCase(matcher.group(2))) {
                                    String dateString = matcher.group(3);
                                    if(dateString.toLowerCase(Locale.US).endsWith("z")) {
                                        String [] rDateValues = getMultipleLineText(event, listIterator, dateString).split(",");
                                        for(String rDateValue: rDateValues) {
                                            rdates.add(parseTime(rDateValue, TimeZone.getTimeZone("UTC"), false));
                                        }
                                    } else {
                                        String [] rDateValues = getMultipleLineText(event, listIterator, dateString).split(",");
                                        for(String rDateValue: rDateValues) {
                                            rdates.add(parseTime(rDateValue, null, false));
                                        }
                                    }
                                } else {
                                    mImportError = true;
                                    isValid = false;
                                }
                            } else {
                                mImportError = true;
                                isValid = false;
                            }
                        }
                    }
                } else if ("EXDATE".equalsIgnoreCase(key)) {
                    property = Pattern.compile("EXDATE;(\\w+)=(.*):(.*)", Pattern.CASE_INSENSITIVE);
                    matcher = property.matcher(line);
                    if(matcher.matches()) {
                        if ("TZID".equalsIgnoreCase(matcher.group(1))) {
                            String[] rdatesStr = getMultipleLineText(event, listIterator, matcher.group(3)).split(",");
                            for (String rdateStr : rdatesStr) {
                                String[] ids = TimeZone.getAvailableIDs();
                                boolean mzIsAvailable = false;
                                for (String zone : ids) {
                                    if (zone.equalsIgnoreCase(matcher.group(2))) {
                                        mzIsAvailable = true;
                                        break;
                                    }
                                }
                                if (!mzIsAvailable) {
                                    TimeZone zoneFound = TimeZone.getTimeZone("UTC");
                                    for (SimpleTimeZone zone : mTimeZones) {
                                        if (zone.getID().equalsIgnoreCase(matcher.group(2))) {
                                            zoneFound = zone;
                                            break;
                                        }
                                    }
                                    exdates.add(parseTime(rdateStr, zoneFound, false));
                                } else {
                                    exdates.add(parseTime(rdateStr, TimeZone.getTimeZone(matcher.group(2)), false));
                                }
                            }

                        } else if ("VALUE".equalsIgnoreCase(matcher.group(1))) {
                            if ("DATE".equalsIgnoreCase(matcher.group(2))) {
                                String [] rDateValues = getMultipleLineText(event, listIterator, matcher.group(3)).split(",");
                                for(String rDateValue: rDateValues) {
                                    exdates.add(parseTime(rDateValue, null, true));
                                }
                            } else if("DATE-TIME".equalsIgnoreCase(matcher.group(2))) {
                                String dateString = matcher.group(3);
                                if(dateString.toLowerCase(Locale.US).endsWith("z")) {
                                    String [] rDateValues = getMultipleLineText(event, listIterator, dateString).split(",");
                                    for(String rDateValue: rDateValues) {
                                        exdates.add(parseTime(rDateValue, TimeZone.getTimeZone("UTC"), false));
                                    }
                                } else {
                                    String [] rDateValues = getMultipleLineText(event, listIterator, dateString).split(",");
                                    for(String rDateValue: rDateValues) {
                                        exdates.add(parseTime(rDateValue, null, false));
                                    }
                                }
                            } else {
                                mImportError = true;
                                isValid = false;
                            }
                        } else {
                            mImportError = true;
                            isValid = false;
                        }
                    }
                }
            }
            mCounter++;
        }

        boolean hasAlarm = false;

        // From here on, only valid events record links, reminders, attendees and ranges.
        if (isValid)
        {
            if(addRecEventList) {
                mRecEventData.add(new RecurringEventData(uid, originalInstance));
            }
            // Each excluded instance is recorded like an override, under the event's UID; the row
            // itself gets no EXDATE below.
            if(exdates.size() > 0) {
                for(long exdate2: exdates) {
                    mRecEventData.add(new RecurringEventData(uid, exdate2));
                }
            }
            for(ArrayList<String> alarmStr: alarmBlockList) {
                // Each reminder counts minutes before this event's start. getAlarm returns -1 for
                // an alarm without a display or email action, and saveEvent skips those.
                alarms.add(getAlarm(alarmStr, start));
            }
            hasAlarm = (alarms.size() > 0);
            // Parsed RDATE values are rewritten as one comma-separated list. UTC times are written
            // as yyyyMMddTHHmmssZ; when any date value was read, every value is written as
            // yyyyMMdd in the calendar's zone instead.
            if(rdates.size() > 0) {
                rdate = "";
                for (Long rdateItem : rdates) {
                    if (!rdate_hasDate) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        if (rdate.length() != 0) {
                            rdate += ",";
                        }
                        rdate += sdf.format(new Date(rdateItem));
                    } else {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
                        sdf.setTimeZone(TimeZone.getTimeZone(mSelectedCalendar.getTimeZone()));
                        if (rdate.length() != 0) {
                            rdate += ",";
                        }
                        rdate += sdf.format(new Date(rdateItem));
                    }
                }
            }
            // With no attendees the organizer is blanked, so the account check below looks up an
            // empty owner name.
            if (attendees.size() == 0)
                organizer = "";
            // Reminder i takes method i. The two line up only when each VALARM holds at most one
            // ACTION:DISPLAY or ACTION:EMAIL line.
            for(int i = 0; i < alarms.size(); i++) {
                ContentValues alarmCv = new ContentValues();
                alarmCv.put(CalendarContract.Reminders.MINUTES, alarms.get(i));
                alarmCv.put(CalendarContract.Reminders.METHOD, alarmMethod.get(i));
                al.add(alarmCv);
            }
            // Attendees are copied only when requested, and only when the account name of the
            // first calendar owned by the organizer equals the target's account name, ignoring
            // case. The keys here are local to the bundle: saveEvent maps name, email and status
            // to Attendees columns and does not read eventId.
            if (createAttendees && getAccountNameFromOrganizer(organizer).equalsIgnoreCase(mSelectedCalendar.getAccountName())) {
                for(EventAttendee item: attendees) {
                    ContentValues attendeeCv = new ContentValues();
                    attendeeCv.put("eventId", "");
                    attendeeCv.put("name", item.getName());
                    attendeeCv.put("email", item.getEmail());
                    attendeeCv.put("status", item.getStatus());
                    cvAttendees.add(attendeeCv);
                }
            }
            if(addRecRangeEventList) {
                mRecRangeEventData.add(new RecurringEventData(uid, originalInstance, isThisAndFuture));
            }
        }
        // The event row is filled whether or not the event was valid.
        cv.put(CalendarContract.Events.CALENDAR_ID, mSelectedCalendar.getId());
        cv.put(CalendarContract.Events.TITLE, title);
        cv.put(CalendarContract.Events.DTSTART, start);
        cv.put(CalendarContract.Events.EVENT_TIMEZONE, timezone);
        // UID is not a provider column: executeSuccess reads it to link overrides, and saveEvent
        // removes it before the insert.
        cv.put("UID", uid);

        String temp = "";
        if(rrule != null) {
            temp = rrule;
        }
        // all is the RRULE text, or empty for single events; it decides between DTEND and DURATION
        // below.
        String all = temp;

        if(all.length() == 0) {
            long newEnd = end;
            // An all-day event whose end equals its start is stretched to one day, 24*3600000 =
            // 86400000 ms.
            if(allDay == 1 && start == end) {
                newEnd = end + 24*3600000;
            }
            cv.put(CalendarContract.Events.DTEND, newEnd);
            cv.putNull(CalendarContract.Events.DURATION);
        } else {
            // Recurring rows store a DURATION and no DTEND. Without a DURATION line it is derived
            // from DTEND: an all-day event two days long gives 172800000 / 86400000 = 2, so P2D; a
            // 90-minute event gives 5400000 / 1000 = 5400, so P5400S.
            if (duration == null) {
                if(allDay == 1) {
                    duration = "P" + (end - start) / (3600000 * 24) + "D";
                } else {
                    duration = "P" + (end - start) / (1000) + "S";
                }
            }
            cv.put(CalendarContract.Events.DURATION, duration);
            cv.putNull(CalendarContract.Events.DTEND);
        }
        // A one-day duration also sets DTEND one day after the start, whether or not the event
        // recurs.
        if("P1D".equals(duration) || "1D".equals(duration)) {
            cv.put(CalendarContract.Events.DURATION, duration);
            cv.put(CalendarContract.Events.DTEND, start + 24*3600000);
        }
        if(allDay == 1) {
            cv.put(CalendarContract.Events.ALL_DAY, 1);
        } else {
            cv.put(CalendarContract.Events.ALL_DAY, 0);
        }
        // Both are always strings, empty when the event has none.
        cv.put(CalendarContract.Events.EVENT_LOCATION, location);
        cv.put(Events.DESCRIPTION, description);
        cv.put(CalendarContract.Events.ACCESS_LEVEL, accessLevel);
        if (hasAlarm) {
            cv.put(CalendarContract.Events.HAS_ALARM, 1);
        } else {
            cv.put(CalendarContract.Events.HAS_ALARM, 0);
        }
        // Always 1 for imported events.
        cv.put(CalendarContract.Events.HAS_ATTENDEE_DATA, 1);
        try {
            // For account types containing eas or exchange, the user's own status is set to
            // accepted. A null account type throws, is logged, and leaves the column unset.
            if (mSelectedCalendar.getAccountType().contains("eas") || mSelectedCalendar.getAccountType().contains("exchange")) {
                cv.put(CalendarContract.Events.SELF_ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }
        // EXRULE and EXDATE are written as null; excluded dates are kept only in mRecEventData.
        if(all.length() > 0) {
            cv.put(CalendarContract.Events.RRULE, all);
            if(rdate != null) {
                cv.put(CalendarContract.Events.RDATE, rdate);
            } else {
                cv.putNull(CalendarContract.Events.RDATE);
            }
            cv.putNull(CalendarContract.Events.EXRULE);
            cv.putNull(CalendarContract.Events.EXDATE);
        } else {
            cv.putNull(CalendarContract.Events.RRULE);
        }
        cv.put(CalendarContract.Events.AVAILABILITY, availability);

        // Overrides are written as standalone rows, since no original instance links them to a
        // master in the provider.
        cv.putNull(CalendarContract.Events.ORIGINAL_INSTANCE_TIME);
        cv.putNull(CalendarContract.Events.ORIGINAL_ALL_DAY);
        // Callers read STATUS back from this row to skip cancelled events.
        cv.put(CalendarContract.Events.STATUS, eventStatus);
        ArrayList<ContentValues> eventCv = new ArrayList<ContentValues>();
        eventCv.add(cv);
        controlBox.add(eventCv);
        controlBox.add(al);
        controlBox.add(cvAttendees);
        return controlBox;
    }

    /**
     * Inserts one bundle from buildEvent: the event row, then its reminders, then an organizer fix
     * on the provider's attendee rows for exchange-type accounts, then the bundle's attendees.
     * Returns the new event's URI, or null when the event insert fails or anything outside the
     * per-row catches throws. The bundle's ContentValues are changed in place: UID is removed, and
     * DTEND, sync, DIRTY and event id keys are added.
     */
    @SuppressLint("MissingPermission")
    private Uri saveEvent(ArrayList<ArrayList<ContentValues>> event) {

        ContentValues cv = event.get(0).get(0);

        // Recurring rows arrive with a null DTEND and events without a DTEND with 0; both get
        // DTEND equal to DTSTART.
        Long dtEndTemp = (Long) cv.get(CalendarContract.Events.DTEND);
        if(dtEndTemp == null || dtEndTemp == 0) {
            cv.put(CalendarContract.Events.DTEND, ((Long) cv.get(CalendarContract.Events.DTSTART)).longValue());
        }
        ArrayList<ContentValues> alarmList = event.get(1);
        ArrayList<ContentValues> attendeeList = event.get(2);
        // UID must be gone before the insert; executeSuccess reads it before calling this method.
        cv.remove("UID");

        try {
            ContentResolver cr = mActivity.getContentResolver();

            Uri uri;

            try {
                Uri eventsUri = CalendarContract.Events.CONTENT_URI;
                // buildEvent always puts a location string, even an empty one, so its bundles take
                // this branch. The row is then inserted as a sync adapter, with DIRTY set to 1 and
                // SYNC_DATA9 to 0.
                if (cv.get(Events.EVENT_LOCATION) != null) {
                    cv.put(Events.DIRTY, 1);
                    cv.put(Events.SYNC_DATA9, 0);

                    // Workaround to store _sync_id value
                    if (mSelectedCalendar.getAccountType().equals("LOCAL") || mSelectedCalendar.getAccountType().equals("com.htc.pcsc")) {
                        cv.put(Events._SYNC_ID, UUID.randomUUID().toString());
                    }
                    // Columns such as DIRTY and _SYNC_ID are writable only through a sync-adapter
                    // URI, which getWorkaroundUri builds from the target calendar's account.
                    uri = cr.insert(getWorkaroundUri(eventsUri, true), cv);
                } else {
                    uri = cr.insert(eventsUri, cv);
                }
            } catch (Exception e) {
                LogUtil.logException(e);
                uri = null;
            }

            if(uri == null) {
                return uri;
            }

            // The new row's id is the last path segment of the returned URI.
            long eventID = Long.parseLong(uri.getLastPathSegment());
            int mAlarm;
            ContentValues alarmCv;

            // Reminders without MINUTES, or with the -1 that getAlarm uses for unusable alarms,
            // are skipped. The others get the event id and are inserted one by one, with each
            // failure logged separately.
            for (ContentValues item: alarmList) {
                mAlarm = -1;

                try {

                    if (item.getAsInteger(CalendarContract.Reminders.MINUTES) != null) {
                        mAlarm = item.getAsInteger(CalendarContract.Reminders.MINUTES);
                        item.put(CalendarContract.Reminders.EVENT_ID, eventID);
                    }
                    if (mAlarm != -1) {
                        alarmCv = item;
                        cr.insert(CalendarContract.Reminders.CONTENT_URI, alarmCv);
                    }
                } catch (Exception e) {
                    LogUtil.logException(e);
                }
            }

            try {
                // For exchange-type accounts, the last attendee row of this event that has no
                // name, is not the organizer and carries the account's own address is rewritten as
                // the organizer with status 0. Any failure here is logged, and the rest of the
                // save continues.
                if (mSelectedCalendar.getAccountType().contains("eas") || mSelectedCalendar.getAccountType().contains("exchange")) {
                    Uri.Builder builderAttendee = Attendees.CONTENT_URI.buildUpon();
                    Cursor attc = mActivity.getContentResolver().query(builderAttendee.build(), new String[]{Attendees._ID, Attendees.EVENT_ID, Attendees.ATTENDEE_NAME, Attendees.ATTENDEE_RELATIONSHIP, Attendees.ATTENDEE_EMAIL}, "event_id=" + eventID, null, null);

                    try {
                    String resourceId = "";
                    while (attc.moveToNext()) {
                        if (attc.getString(2) == null && attc.getInt(3) != Attendees.RELATIONSHIP_ORGANIZER && attc.getString(4).equals(mSelectedCalendar.getAccountName()))
                            resourceId = attc.getString(0);
                    }
                    if (resourceId.length() > 0) {
                        ContentValues attcCV = new ContentValues();
                        attcCV.put(Attendees.EVENT_ID, eventID);
                        attcCV.putNull(Attendees.ATTENDEE_NAME);
                        attcCV.put(Attendees.ATTENDEE_EMAIL, mSelectedCalendar.getAccountName());
                        attcCV.put(Attendees.ATTENDEE_STATUS, 0);
                        attcCV.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ORGANIZER);
                        try {
                            Uri tempUri = ContentUris.withAppendedId(Attendees.CONTENT_URI, Long.parseLong(resourceId));
                            mActivity.getContentResolver().update(tempUri, attcCV, null, null);
                        } catch (Exception e) {
                            LogUtil.logException(e);
                        }
                    }
                    } finally {
                        attc.close();
                    }
                }
            } catch (Exception e) {
                LogUtil.logException(e);
            }

            // Each attendee gets type none. The one whose address equals the account name is
            // marked organizer, and the rest are marked attendees. Insert failures are logged per
            // attendee.
            if (attendeeList != null) {
                for (ContentValues item: attendeeList) {
                    ContentValues attCv = new ContentValues();
                    attCv.put(CalendarContract.Attendees.EVENT_ID, eventID);
                    attCv.put(Attendees.ATTENDEE_NAME, item.getAsString("name"));
                    attCv.put(Attendees.ATTENDEE_EMAIL, item.getAsString("email"));
                    attCv.put(Attendees.ATTENDEE_STATUS, item.getAsInteger("status"));
                    attCv.put(Attendees.ATTENDEE_TYPE, Attendees.TYPE_NONE);
                    try {
                        if (mSelectedCalendar.getAccountName().equals(item.getAsString("email"))) {
                            attCv.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ORGANIZER);
                        } else {
                            attCv.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ATTENDEE);
                        }
                    } catch (Exception e) {
                        LogUtil.logException(e);
                    }
                    try {
                        cr.insert(CalendarContract.Attendees.CONTENT_URI, attCv);
                    } catch (Exception e) {
                        LogUtil.logException(e);
                    }
                }
            }
            return uri;
        } catch (Exception ex) {
            LogUtil.logException(ex);
        }
        return null;
    }

    /**
     * Saves the recurring bundles held until END:VCALENDAR, in file order, skipping cancelled
     * ones. After each save, it rewrites that event's rule when a THISANDFUTURE override names its
     * UID. It also stores the new row id in every record of mRecEventData for that UID that has
     * none yet. An IndexOutOfBoundsException from a short bundle is logged and stops the remaining
     * saves.
     */
    private void executeSuccess(ArrayList<ArrayList<ArrayList<ContentValues>>> ical) throws IndexOutOfBoundsException {
        Uri result;
        String  id;
        String rrule;

        try {
            for(int i = 0; i < ical.size(); i++)
            {
                if(ical.get(i).get(0).get(0).getAsInteger(CalendarContract.Events.STATUS) != CalendarContract.Events.STATUS_CANCELED) {
                    mImportedEventCounter++;
                    // Read before saveEvent, which removes UID from the same ContentValues.
                    String uid = ical.get(i).get(0).get(0).getAsString("UID");
                    result = saveEvent(ical.get(i));

                    if (result != null) {
                        id = result.getLastPathSegment();

                        // A THISANDFUTURE override ends the master's series: UNTIL and COUNT are
                        // removed, and a new UNTIL one second before the override's original
                        // instance is appended.
                        for (RecurringEventData item : mRecRangeEventData) {
                            if (item.getUid().equals(uid) && item.getRange()) {
                                rrule = deleteKey(ical.get(i).get(0).get(0).getAsString("rrule"), "UNTIL");
                                Time time = new Time();

                                boolean isNormal = false;

                                // The event's zone is looked up among Java zone IDs, then among
                                // VTIMEZONE zones, then defaults to UTC. When the row stores no
                                // zone, UTC is used for all-day rows and the device zone for timed
                                // rows.
                                for (String zoneID : TimeZone.getAvailableIDs()) {
                                    if (zoneID.equalsIgnoreCase(getEventTimeZoneNotNull(ical.get(i).get(0).get(0).getAsString(CalendarContract.Events.EVENT_TIMEZONE), ical.get(i).get(0).get(0).getAsBoolean(CalendarContract.Events.ALL_DAY)))) {
                                        isNormal = true;
                                        break;
                                    }
                                }

                                if (!isNormal) {
                                    TimeZone timezoneFound = TimeZone.getTimeZone("UTC");

                                    for (SimpleTimeZone zone : mTimeZones) {
                                        if (zone.getID().equalsIgnoreCase(getEventTimeZoneNotNull(ical.get(i).get(0).get(0).getAsString(CalendarContract.Events.EVENT_TIMEZONE), ical.get(i).get(0).get(0).getAsBoolean(CalendarContract.Events.ALL_DAY)))) {
                                            timezoneFound = zone;
                                            break;
                                        }
                                    }
                                    Calendar cal = Calendar.getInstance(timezoneFound);
                                    cal.setTimeInMillis(item.getOriginalInstanceTimeAsLong());
                                    // The instance time, less the zone's offset at DTSTART and
                                    // less 1000 ms, is set into a Time in the device zone, whose
                                    // format2445 prints local fields. When the device zone matches
                                    // an event zone of +3600000, the fields read (instance -
                                    // 3600000 - 1000) + 3600000. That is one second before the
                                    // instance in UTC, which the appended Z then labels.
                                    time.set(cal.getTimeInMillis() - timezoneFound.getOffset((ical.get(i).get(0).get(0).getAsLong(CalendarContract.Events.DTSTART))) - 1000);
                                } else {
                                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(getEventTimeZoneNotNull(ical.get(i).get(0).get(0).getAsString(CalendarContract.Events.EVENT_TIMEZONE), ical.get(i).get(0).get(0).getAsBoolean(CalendarContract.Events.ALL_DAY))));
                                    cal.setTimeInMillis(item.getOriginalInstanceTimeAsLong());
                                    time.set(cal.getTimeInMillis() - TimeZone.getTimeZone(getEventTimeZoneNotNull(ical.get(i).get(0).get(0).getAsString(CalendarContract.Events.EVENT_TIMEZONE), ical.get(i).get(0).get(0).getAsBoolean(CalendarContract.Events.ALL_DAY))).getOffset((ical.get(i).get(0).get(0).getAsLong(CalendarContract.Events.DTSTART))) - 1000);
                                }
                                rrule = deleteKey(rrule, "COUNT");
                                // FREQ=WEEKLY;COUNT=10 becomes FREQ=WEEKLY, then
                                // FREQ=WEEKLY;UNTIL= followed by the stamp and Z.
                                rrule += ";UNTIL=" + time.format2445() + "Z";

                                ContentValues cv = new ContentValues();
                                // Only DTSTART, DURATION and RRULE change on the saved row,
                                // through the plain events URI rather than the sync-adapter one
                                // used for the insert.
                                cv.put(Events.DTSTART, ical.get(i).get(0).get(0).getAsLong(Events.DTSTART));
                                // DURATION is taken from the built event.
                                cv.put(Events.DURATION, ical.get(i).get(0).get(0).getAsString(Events.DURATION));
                                cv.put(CalendarContract.Events.RRULE, rrule);
                                Uri toUpdate = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(id));
                                mActivity.getContentResolver().update(toUpdate, cv, null, null);
                            }
                        }

                        // Only the first saved event with a matching UID gets its id into a
                        // record.
                        for (RecurringEventData item : mRecEventData) {
                            if (item.getUid().equals(uid)) {

                                if (item.getId() == null)
                                    item.setId(id);
                            }
                        }
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            LogUtil.logException(e);
        }
    }

    /**
     * Removes the first KEY=value pair from a rule and tidies the separators.
     * FREQ=DAILY;UNTIL=x;INTERVAL=2 becomes FREQ=DAILY;;INTERVAL=2 and then FREQ=DAILY;INTERVAL=2.
     * A pair at the end leaves a trailing ';', which is cut. The key and value together form the
     * regular expression given to replaceFirst.
     */
    private String deleteKey(String string, String key)
    {
        String temp;

        if(string.contains(key))
        {
            temp = string.replaceFirst(key + "=" + getKeyValues(string, key), "");
            temp = temp.replaceFirst(";;", ";");
            if(temp.endsWith(";")) {
                temp = temp.substring(0, temp.length() -1);
            }
            string = temp;
        }
        return string;
    }

    /**
     * Returns the text after the first KEY= up to the next ';' or the end: for FREQ=DAILY;COUNT=5
     * and COUNT it returns 5. Returns an empty string when the key is absent.
     */
    private String getKeyValues(String string, String key)
    {
        String temp = "";

        if(string.contains(key))
        {
            temp = string.substring(string.indexOf(key + "=") + key.length() + 1);
            int keyValueEnd = temp.indexOf(";");

            if(keyValueEnd == -1)
            {
                keyValueEnd = temp.length();
            }

            temp = temp.substring(0, keyValueEnd);
        }
        return temp;
    }

    /**
     * Reads fixed positions of an iCalendar date or date-time: year 0-3, month 4-5, day 6-7, and
     * for times hours 9-10, minutes 11-12 and seconds 13-14. A trailing Z or other text is
     * ignored, so the caller picks the zone. Dates give midnight UTC whatever def is; times are
     * read in def, or in the calendar's zone when def is null. A 09:30:00 time read in a +01:00
     * zone returns the epoch milliseconds of 08:30 UTC.
     */
    private long parseTime(String time, TimeZone def, boolean isDate) {
        int month;
        int day;
        int year;
        Calendar date;

        if(isDate) {
            year = Integer.parseInt(time.substring(0, 4));
            month = Integer.parseInt(time.substring(4, 6)) - 1;
            day = Integer.parseInt(time.substring(6, 8));

            // All-day values are stored as UTC midnight, which is the form the provider uses for
            // all-day rows.
            date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

            date.set(year, month, day, 0, 0, 0);
            date.set(Calendar.MILLISECOND, 0);

            return date.getTimeInMillis();

        } else {
            if(def != null) {
                year = Integer.parseInt(time.substring(0, 4));
                month = Integer.parseInt(time.substring(4,6))-1;
                day = Integer.parseInt(time.substring(6,8));

                int hh = Integer.parseInt(time.substring(9,11));
                int mm = Integer.parseInt(time.substring(11,13));
                int ss = Integer.parseInt(time.substring(13,15));

                date = Calendar.getInstance(def);

                date.set(year, month, day, hh, mm, ss);
                date.set(Calendar.MILLISECOND, 0);

            } else {
                year = Integer.parseInt(time.substring(0, 4));
                month = Integer.parseInt(time.substring(4,6))-1;
                day = Integer.parseInt(time.substring(6,8));

                int hh = Integer.parseInt(time.substring(9,11));
                int mm = Integer.parseInt(time.substring(11,13));
                int ss = Integer.parseInt(time.substring(13,15));

                // An unknown calendar zone ID gives GMT, as TimeZone.getTimeZone does for IDs it
                // does not recognise.
                date = Calendar.getInstance(TimeZone.getTimeZone(mSelectedCalendar.getTimeZone()));

                date.set(year, month, day, hh, mm, ss);
                date.set(Calendar.MILLISECOND, 0);
            }

        return date.getTimeInMillis();
        }
    }

    /**
     * Unfolds a value by looking ahead to the next line, found as list.get(mCounter + 1), and
     * appending it with a newline after stripping one leading space. It stops at the first line
     * that begins with a known property name of three or more characters followed by ':' or ';'.
     * Each appended line is also taken from the iterator and mCounter is advanced, so the caller's
     * loop skips it. DESCRIPTION:First followed by " second" returns First and second joined by a
     * newline.
     */
    private String getMultipleLineText(ArrayList<String> list, Iterator<String> iterator, String value) {
        while (iterator.hasNext()) {
            String nextLine = list.get((mCounter + 1));
            if(nextLine.startsWith(" ")) {
                nextLine = nextLine.substring(1);
            }

            // A continuation that merely looks like a property, such as Note: call first, is still
            // appended, because Note is not in the list.
            Pattern subLine = Pattern.compile("(^[\\w-]{3,})[:;].*", Pattern.CASE_INSENSITIVE);
            Matcher subLineMatcher = subLine.matcher(nextLine);

            // a known property starts a new line, anything else continues the current value
            if (subLineMatcher.matches() && isIcalProperty(subLineMatcher.group(1)))
            {
                break;
            }
            value += '\n' + nextLine;
            iterator.next();
            mCounter++;
        }

        return value;
    }

    /**
     * True when the name is in mIcalContents, or starts with x- in any case.
     */
    private boolean isIcalProperty(String str)
    {
        for (String mIcalContent : mIcalContents) {
            if (str.equalsIgnoreCase(mIcalContent) || str.toLowerCase(Locale.US).startsWith("x-")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds an attendee from the text after ATTENDEE, parameters included. A quoted address after
     * :mailto: is unquoted first. The address must end the text, and when it does not fit the
     * address pattern the import error flag is set. PARTSTAT maps to the provider's statuses, and
     * other values stay 0. Returns null for ROLE=NON-PARTICIPANT or when no address was read.
     */
    private EventAttendee getAttendee(String value) {
        EventAttendee attendee = new EventAttendee();
        int status = 0;
        String name = null;
        String email = null;
        Pattern multEmails = Pattern.compile(".*:mailto:'(.*)'",  Pattern.CASE_INSENSITIVE);
        Matcher emailsMatcher = multEmails.matcher(value);

        if(emailsMatcher.matches()) {
            value = ":mailto:" + emailsMatcher.group(1);
        }

        Pattern eMailPattern = Pattern.compile(".*:mailto:([a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9]))?",  Pattern.CASE_INSENSITIVE);
        Matcher eMailPatternMatcher = eMailPattern.matcher(value);
        if(eMailPatternMatcher.matches()) {
            email = eMailPatternMatcher.group(1);
        } else {
            mImportError = true;
        }
        // CN must be letters, digits, underscores and spaces up to the next ':' or ';'. A name
        // with other punctuation does not match, and the address is used as the name instead.
        Pattern namePattern = Pattern.compile(".*;CN=([\\w\\d\\s]+)[:|;]{1}.+",  Pattern.CASE_INSENSITIVE);
        Matcher nameMatcher = namePattern.matcher(value);
        if(nameMatcher.matches()) {
            name = nameMatcher.group(1).replace("\"","");
        } else {
            name = email;
        }
        Pattern statusPattern = Pattern.compile(".*;PARTSTAT=([\\w-]+)[:|;]{1}.+",  Pattern.CASE_INSENSITIVE);
        Matcher statusMatcher = statusPattern.matcher(value);
        if(statusMatcher.matches()) {
            String statusString = statusMatcher.group(1);
            if ("NEEDS-ACTION".equalsIgnoreCase(statusString)) {
                status = CalendarContract.Attendees.ATTENDEE_STATUS_INVITED;
            } else if ("ACCEPTED".equalsIgnoreCase(statusString)) {
                status = CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED;
            } else if ("DECLINED".equalsIgnoreCase(statusString)) {
                status = CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED;
            } else if ("TENTATIVE".equalsIgnoreCase(statusString)) {
                status = CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE;
            }
        }
        //NON-Participants Check
        Pattern nonParticipantsPattern = Pattern.compile(".*;ROLE=NON-PARTICIPANT[:|;]{1}.+",  Pattern.CASE_INSENSITIVE);
        Matcher nonParticipantsMatcher = nonParticipantsPattern.matcher(value);

        if(!nonParticipantsMatcher.matches() && email != null) {
            attendee.setAttendeeId(0L);
            attendee.setName(name);
            attendee.setEmail(email);
            attendee.setStatus(status);
            return attendee;
        } else {
            return null;
        }
    }

    /**
     * Gives the reminder minutes for one VALARM block, counted before mEventDtStart, or -1 when
     * the block has no display or email action. Relative triggers go through durationToMin: -PT15M
     * gives 15, and PT5M gives -5. An absolute UTC trigger gives (start - trigger - calendar zone
     * offset at start) / 60000. With a UTC calendar and a trigger 30 minutes before the start,
     * that is 1800000 / 60000 = 30.
     */
    private Integer getAlarm(ArrayList<String> alarm, long mEventDtStart) {
        int minutes = 0;
        boolean isValid = false;
        Pattern propPattern;
        Matcher propMatcher;

        for(String str: alarm){
            // Either action makes the block usable, wherever it sits among the block's lines.
            if("action:display".equalsIgnoreCase(str) | "action:email".equalsIgnoreCase(str)) {
                isValid = true;
            }
            // Only the text after the last colon of a TRIGGER line is read, so parameters such as
            // VALUE are passed over.
            propPattern = Pattern.compile("TRIGGER.*:(.*)", Pattern.CASE_INSENSITIVE);
            propMatcher = propPattern.matcher(str);
            if(propMatcher.matches()) {
                str = propMatcher.group(1);
                propPattern = Pattern.compile("([-]?)P(.*)", Pattern.CASE_INSENSITIVE);
                propMatcher = propPattern.matcher(str);
                if(propMatcher.matches()) {
                    if("-".equalsIgnoreCase(propMatcher.group(1))) {
                        minutes = durationToMin(propMatcher.group(2));
                    } else {
                        minutes = -durationToMin(propMatcher.group(2));
                    }
                } else {
                    propPattern = Pattern.compile("[\\d]{8}T[\\d]{6}Z", Pattern.CASE_INSENSITIVE);
                    propMatcher = propPattern.matcher(str);
                    if(propMatcher.matches()) {

                        Time time = new Time();
                        long localOffset = TimeZone.getDefault().getOffset(mEventDtStart);
                        long offset = localOffset;

                        time.set(mEventDtStart - offset);
                        long refDate = parseTime(str, TimeZone.getTimeZone("UTC"), false);
                        time.set(refDate - offset);

                        minutes = (int)((mEventDtStart - refDate - TimeZone.getTimeZone(mSelectedCalendar.getTimeZone()).getOffset(mEventDtStart))/60000);
                    } else {
                        mImportError = true;
                        isValid = false;
                    }
                }
            }
        }
        if(isValid) {
            return minutes;
        } else {
            return -1;
        }
    }

    /**
     * Sums the days, hours and minutes of a duration given without its leading P; seconds and
     * weeks add nothing. For 1DT2H30M: 1*1440 + 2*60 + 30 = 1590. T15M gives 15, and 1D gives
     * 1440.
     */
    private Integer durationToMin(String duration) {
        int index;
        int minutes = 0;

        index = duration.lastIndexOf("D");
        if(index != -1) {
            minutes += Integer.parseInt(duration.substring(0, index)) * 1440;
        }

        // Hours start after the T, or after the D when there is no T, or at the start when neither
        // exists. Minutes start after the H when there is one.
        index = duration.lastIndexOf("T");
        if(index == -1) {
            index = duration.lastIndexOf("D");
        }
        int indexT = index;

        index = duration.lastIndexOf("H");
        if(index != -1) {
            minutes += Integer.parseInt(duration.substring(indexT + 1, index)) * 60;
            indexT = index;
        }

        index = duration.lastIndexOf("M");
        if(index != -1) {
            minutes += Integer.parseInt(duration.substring(indexT + 1, index));
        }

        return minutes;
    }

    /**
     * Returns the ACCOUNT_NAME of the first calendar whose OWNER_ACCOUNT equals organizer,
     * ignoring case, or an empty string when none does. Every calendar row is scanned on each
     * call.
     */
    @SuppressLint("MissingPermission")
    private String getAccountNameFromOrganizer(String organizer) {
        Cursor cur = mActivity.getContentResolver().query(Calendars.CONTENT_URI, new String[]{Calendars.OWNER_ACCOUNT, Calendars.ACCOUNT_NAME}, null, null, null);
        String name = "";
        while(cur.moveToNext()) {
            if(organizer.equalsIgnoreCase(cur.getString(0))) {
                name = cur.getString(1);
                break;
            }
        }
        cur.close();
        return name;
    }

    /**
     * Returns the stored zone if present. Otherwise it returns UTC for all-day rows, and for timed
     * rows the device zone taken at construction.
     */
    private String getEventTimeZoneNotNull(String eventTimeZone, boolean allDay) {
        if(eventTimeZone == null) {
            if (allDay) {
                return TimeZone.getTimeZone("UTC").getID();
            } else {
                return mTimezone;
            }
        } else {
            return eventTimeZone;
        }
    }

    /**
     * Counts lines equal to END:VEVENT, ignoring case, across every file, for the progress
     * maximum. A file that fails to read is logged and contributes the lines counted before the
     * failure.
     */
    public int getNumberOfEvents() {
        int numberOfEvents = 0;
        for(int i = 0; i < mCalendarFiles.size(); i++) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(mCalendarFiles.get(i)));
                try {
                String line = reader.readLine();
                while((line != null)) {
                    if("END:VEVENT".equalsIgnoreCase(line))
                        numberOfEvents++;
                    line = reader.readLine();
                }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                LogUtil.logException(e);
            }
        }
        return numberOfEvents;
    }

    public boolean isImportError() {
        return mImportError;
    }

    public int getImportedEventCounter() {
        return mImportedEventCounter;
    }

    public boolean isCriticalError() {
        return mCriticalError;
    }

    /**
     * Hands out the live list of override and excluded-date links; their ids are filled in only
     * after executeSuccess.
     */
    public ArrayList<RecurringEventData> getmRecEventData() {
        return mRecEventData;
    }

    /**
     * Must be set before importFromIcal for the maximum and the steps to reach the listener.
     */
    public void setProgressListener(BaseAsyncTask.ProgressListener listener) {
        mProgressListener = listener;
    }

    /**
     * Links a UID and an original instance time, in epoch milliseconds, to the provider id of the
     * saved recurring event with that UID. The two-argument form records single overrides and
     * excluded dates. The three-argument form records RANGE overrides, with future true only for
     * THISANDFUTURE.
     */
    private class RecurringEventData {
        private String mId;
        private String mUid;
        private long mOriginalInstanceTime;
        private boolean mFuture;

        {
            mId = null;
        }

        private RecurringEventData(String uid, long originalInstanceTime) {
            mUid = uid;
            mOriginalInstanceTime = originalInstanceTime;
        }

        RecurringEventData(String uid, long originalInstanceTime, boolean future) {
            mUid = uid;
            mOriginalInstanceTime = originalInstanceTime;
            mFuture = future;
        }

        /**
         * Set by executeSuccess, and only while the id is still null.
         */
        private void setId(String nId) {
            mId = nId;
        }

        private String getId() {
            return mId;
        }

        private String getUid() {
            return mUid;
        }

        private long getOriginalInstanceTimeAsLong() {
            return mOriginalInstanceTime;
        }

        private boolean getRange() {
            return mFuture;
        }
    }

    /**
     * Leaves the URI as it is unless asSyncAdapter is true. Otherwise it adds
     * caller_is_syncadapter=true and the target calendar's account name and type, which the
     * provider needs before it accepts sync-adapter writes.
     */
    private Uri getWorkaroundUri(Uri uri, boolean asSyncAdapter) {
        if (!asSyncAdapter) {
            return uri;
        }
        return uri.buildUpon()
                .appendQueryParameter("caller_is_syncadapter", "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, mSelectedCalendar.getAccountName())
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, mSelectedCalendar.getAccountType()).build();
    }

}
