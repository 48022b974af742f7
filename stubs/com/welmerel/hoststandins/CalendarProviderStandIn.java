/*
 * Stands in for the device's calendar provider (authority "com.android.calendar",
 * android.provider.CalendarContract), which Robolectric does not have. The host (the launcher and
 * the tests) registers it, e.g.
 *   Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
 * It keeps Calendars, Events, Attendees, Reminders, CalendarAlerts, Colors and ExtendedProperties
 * in SQLite and expands Events into Instances for the range each Instances query names
 * (instances/when/<begin>/<end>, instances/whenbyday/<startDay>/<endDay>,
 * instances/search/<begin>/<end>/<query>, instances/searchbyday/<startDay>/<endDay>/<query>).
 * Like the device's provider it joins the calendar columns to events, instances and alerts,
 * marks changes by apps as dirty, marks a deleted synced event as DELETED (sync adapters and
 * events without _sync_id are removed), keeps hasAlarm, hasExtendedProperties and the organizer's
 * selfAttendeeStatus in step, applies batches with back references in one transaction, notifies
 * observers and sends ACTION_PROVIDER_CHANGED, and writes CalendarAlerts rows for the reminders
 * of the next 24 hours with an EVENT_REMINDER alarm for the next one.
 */
package com.welmerel.hoststandins;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.CalendarAlerts;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Colors;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.ExtendedProperties;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Imitates the device's calendar provider with an SQLite database held in memory, so, unlike the
 * device's provider, which keeps its data in a database file, nothing outlives the provider
 * object. Queries read through views that join the calendar columns onto events, instances and
 * alerts. Each Instances query first clears and rebuilds the Instances table for its own range,
 * and the InstanceIds table keeps an instance's _id the same across rebuilds. All reads and writes
 * take one lock. bulkInsert and applyBatch gather change URIs per thread and flush them at their
 * end. Its ACTION_PROVIDER_CHANGED broadcast and its reminder alarm are addressed to the host's
 * own package.
 */
public class CalendarProviderStandIn extends ContentProvider {

    private static final String T_CALENDARS = "Calendars";
    private static final String T_EVENTS = "Events";
    private static final String T_INSTANCES = "Instances";
    private static final String T_INSTANCE_IDS = "InstanceIds";
    private static final String T_ATTENDEES = "Attendees";
    private static final String T_REMINDERS = "Reminders";
    private static final String T_ALERTS = "CalendarAlerts";
    private static final String T_COLORS = "Colors";
    private static final String T_EXTENDED = "ExtendedProperties";
    private static final String V_EVENTS = "view_events";
    private static final String V_INSTANCES = "view_instances";
    private static final String V_ALERTS = "view_calendar_alerts";

    private static final long DAY = 24L * 60 * 60 * 1000;
    /** Julian day of 1970-01-01. */
    private static final int EPOCH_JULIAN_DAY = 2440588;

    private static final String[] CALENDAR_COLUMNS = {
            Calendars.ACCOUNT_NAME + " TEXT", Calendars.ACCOUNT_TYPE + " TEXT",
            Calendars._SYNC_ID + " TEXT", Calendars.DIRTY + " INTEGER NOT NULL DEFAULT 0",
            Calendars.MUTATORS + " TEXT", Calendars.NAME + " TEXT",
            Calendars.CALENDAR_DISPLAY_NAME + " TEXT", Calendars.CALENDAR_COLOR + " INTEGER",
            Calendars.CALENDAR_COLOR_KEY + " TEXT", Calendars.CALENDAR_ACCESS_LEVEL + " INTEGER",
            Calendars.VISIBLE + " INTEGER NOT NULL DEFAULT 1",
            Calendars.SYNC_EVENTS + " INTEGER NOT NULL DEFAULT 0",
            Calendars.CALENDAR_LOCATION + " TEXT", Calendars.CALENDAR_TIME_ZONE + " TEXT",
            Calendars.OWNER_ACCOUNT + " TEXT", Calendars.IS_PRIMARY + " INTEGER",
            Calendars.CAN_ORGANIZER_RESPOND + " INTEGER NOT NULL DEFAULT 1",
            Calendars.CAN_MODIFY_TIME_ZONE + " INTEGER DEFAULT 1",
            Calendars.CAN_PARTIALLY_UPDATE + " INTEGER DEFAULT 0",
            Calendars.MAX_REMINDERS + " INTEGER DEFAULT 5",
            Calendars.ALLOWED_REMINDERS + " TEXT DEFAULT '0,1'",
            Calendars.ALLOWED_AVAILABILITY + " TEXT DEFAULT '0,1'",
            Calendars.ALLOWED_ATTENDEE_TYPES + " TEXT DEFAULT '0,1,2'",
            Calendars.DELETED + " INTEGER NOT NULL DEFAULT 0",
            Calendars.CAL_SYNC1 + " TEXT", Calendars.CAL_SYNC2 + " TEXT", Calendars.CAL_SYNC3 + " TEXT",
            Calendars.CAL_SYNC4 + " TEXT", Calendars.CAL_SYNC5 + " TEXT", Calendars.CAL_SYNC6 + " TEXT",
            Calendars.CAL_SYNC7 + " TEXT", Calendars.CAL_SYNC8 + " TEXT", Calendars.CAL_SYNC9 + " TEXT",
            Calendars.CAL_SYNC10 + " TEXT"
    };

    /** Calendar columns that events, instances and alerts carry (the device's views do the same). */
    private static final String[] CALENDAR_JOIN_COLUMNS = {
            Calendars.ACCOUNT_NAME, Calendars.ACCOUNT_TYPE, Calendars.CALENDAR_DISPLAY_NAME,
            Calendars.CALENDAR_COLOR, Calendars.CALENDAR_COLOR_KEY, Calendars.CALENDAR_ACCESS_LEVEL,
            Calendars.VISIBLE, Calendars.SYNC_EVENTS, Calendars.CALENDAR_TIME_ZONE,
            Calendars.OWNER_ACCOUNT, Calendars.IS_PRIMARY, Calendars.CAN_ORGANIZER_RESPOND,
            Calendars.CAN_MODIFY_TIME_ZONE, Calendars.MAX_REMINDERS, Calendars.ALLOWED_REMINDERS,
            Calendars.ALLOWED_AVAILABILITY, Calendars.ALLOWED_ATTENDEE_TYPES,
            Calendars.CAL_SYNC1, Calendars.CAL_SYNC2, Calendars.CAL_SYNC3, Calendars.CAL_SYNC4,
            Calendars.CAL_SYNC5, Calendars.CAL_SYNC6, Calendars.CAL_SYNC7, Calendars.CAL_SYNC8,
            Calendars.CAL_SYNC9, Calendars.CAL_SYNC10
    };

    private static final String[] EVENT_COLUMNS = {
            Events.CALENDAR_ID + " INTEGER NOT NULL", Events.TITLE + " TEXT",
            Events.DESCRIPTION + " TEXT", Events.EVENT_LOCATION + " TEXT",
            Events.EVENT_COLOR + " INTEGER", Events.EVENT_COLOR_KEY + " TEXT",
            Events.STATUS + " INTEGER", Events.SELF_ATTENDEE_STATUS + " INTEGER NOT NULL DEFAULT 0",
            Events.DTSTART + " INTEGER", Events.DTEND + " INTEGER", Events.DURATION + " TEXT",
            Events.EVENT_TIMEZONE + " TEXT", Events.EVENT_END_TIMEZONE + " TEXT",
            Events.ALL_DAY + " INTEGER NOT NULL DEFAULT 0",
            Events.ACCESS_LEVEL + " INTEGER NOT NULL DEFAULT 0",
            Events.AVAILABILITY + " INTEGER NOT NULL DEFAULT 0",
            Events.HAS_ALARM + " INTEGER NOT NULL DEFAULT 0",
            Events.HAS_EXTENDED_PROPERTIES + " INTEGER NOT NULL DEFAULT 0",
            Events.RRULE + " TEXT", Events.RDATE + " TEXT", Events.EXRULE + " TEXT",
            Events.EXDATE + " TEXT", Events.ORIGINAL_ID + " INTEGER",
            Events.ORIGINAL_SYNC_ID + " TEXT", Events.ORIGINAL_INSTANCE_TIME + " INTEGER",
            Events.ORIGINAL_ALL_DAY + " INTEGER", Events.LAST_DATE + " INTEGER",
            Events.HAS_ATTENDEE_DATA + " INTEGER NOT NULL DEFAULT 0",
            Events.GUESTS_CAN_MODIFY + " INTEGER NOT NULL DEFAULT 0",
            Events.GUESTS_CAN_INVITE_OTHERS + " INTEGER NOT NULL DEFAULT 1",
            Events.GUESTS_CAN_SEE_GUESTS + " INTEGER NOT NULL DEFAULT 1",
            Events.ORGANIZER + " TEXT", Events.IS_ORGANIZER + " INTEGER",
            Events.CUSTOM_APP_PACKAGE + " TEXT", Events.CUSTOM_APP_URI + " TEXT",
            Events.UID_2445 + " TEXT", Events._SYNC_ID + " TEXT",
            Events.DIRTY + " INTEGER NOT NULL DEFAULT 0", Events.MUTATORS + " TEXT",
            Events.LAST_SYNCED + " INTEGER DEFAULT 0", Events.DELETED + " INTEGER NOT NULL DEFAULT 0",
            Events.SYNC_DATA1 + " TEXT", Events.SYNC_DATA2 + " TEXT", Events.SYNC_DATA3 + " TEXT",
            Events.SYNC_DATA4 + " TEXT", Events.SYNC_DATA5 + " TEXT", Events.SYNC_DATA6 + " TEXT",
            Events.SYNC_DATA7 + " TEXT", Events.SYNC_DATA8 + " TEXT", Events.SYNC_DATA9 + " TEXT",
            Events.SYNC_DATA10 + " TEXT"
    };

    private static final int CALENDARS = 1;
    private static final int CALENDAR_ID = 2;
    private static final int EVENTS = 3;
    private static final int EVENT_ID = 4;
    private static final int INSTANCES = 5;
    private static final int INSTANCES_BY_DAY = 6;
    private static final int INSTANCES_SEARCH = 7;
    private static final int INSTANCES_SEARCH_BY_DAY = 8;
    private static final int ATTENDEES = 9;
    private static final int ATTENDEE_ID = 10;
    private static final int REMINDERS = 11;
    private static final int REMINDER_ID = 12;
    private static final int ALERTS = 13;
    private static final int ALERT_ID = 14;
    private static final int ALERTS_BY_INSTANCE = 15;
    private static final int COLORS = 16;
    private static final int EXTENDED = 17;
    private static final int EXTENDED_ID = 18;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = CalendarContract.AUTHORITY;
        MATCHER.addURI(a, "calendars", CALENDARS);
        MATCHER.addURI(a, "calendars/#", CALENDAR_ID);
        MATCHER.addURI(a, "events", EVENTS);
        MATCHER.addURI(a, "events/#", EVENT_ID);
        MATCHER.addURI(a, "instances/when/#/#", INSTANCES);
        MATCHER.addURI(a, "instances/whenbyday/#/#", INSTANCES_BY_DAY);
        MATCHER.addURI(a, "instances/search/#/#/*", INSTANCES_SEARCH);
        MATCHER.addURI(a, "instances/searchbyday/#/#/*", INSTANCES_SEARCH_BY_DAY);
        MATCHER.addURI(a, "attendees", ATTENDEES);
        MATCHER.addURI(a, "attendees/#", ATTENDEE_ID);
        MATCHER.addURI(a, "reminders", REMINDERS);
        MATCHER.addURI(a, "reminders/#", REMINDER_ID);
        MATCHER.addURI(a, "calendar_alerts", ALERTS);
        MATCHER.addURI(a, "calendar_alerts/by_instance", ALERTS_BY_INSTANCE);
        MATCHER.addURI(a, "calendar_alerts/#", ALERT_ID);
        MATCHER.addURI(a, "colors", COLORS);
        MATCHER.addURI(a, "extendedproperties", EXTENDED);
        MATCHER.addURI(a, "extendedproperties/#", EXTENDED_ID);
    }

    private SQLiteOpenHelper mHelper;
    private final Object mLock = new Object();
    /** Set while a batch runs on that thread; its notifications are sent once at its end. */
    private final ThreadLocal<Set<Uri>> mPendingNotifications = new ThreadLocal<>();

    @Override
    public boolean onCreate() {
        // In memory: each registration of the stand-in starts with an empty calendar store.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                createTables(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + T_CALENDARS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TextUtils.join(", ", CALENDAR_COLUMNS) + ")");
        db.execSQL("CREATE TABLE " + T_EVENTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TextUtils.join(", ", EVENT_COLUMNS) + ")");
        db.execSQL("CREATE TABLE " + T_INSTANCE_IDS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "event_id INTEGER NOT NULL, begin INTEGER NOT NULL, UNIQUE (event_id, begin))");
        db.execSQL("CREATE TABLE " + T_INSTANCES + " (_id INTEGER PRIMARY KEY, event_id INTEGER, "
                + "begin INTEGER, end INTEGER, startDay INTEGER, endDay INTEGER, "
                + "startMinute INTEGER, endMinute INTEGER)");
        db.execSQL("CREATE TABLE " + T_ATTENDEES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "event_id INTEGER, attendeeName TEXT, attendeeEmail TEXT, "
                + "attendeeStatus INTEGER NOT NULL DEFAULT 0, attendeeRelationship INTEGER, "
                + "attendeeType INTEGER, attendeeIdentity TEXT, attendeeIdNamespace TEXT)");
        db.execSQL("CREATE TABLE " + T_REMINDERS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "event_id INTEGER, minutes INTEGER, method INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE " + T_ALERTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "event_id INTEGER, begin INTEGER NOT NULL, end INTEGER NOT NULL, "
                + "alarmTime INTEGER NOT NULL, creationTime INTEGER NOT NULL DEFAULT 0, "
                + "receivedTime INTEGER NOT NULL DEFAULT 0, notifyTime INTEGER NOT NULL DEFAULT 0, "
                + "state INTEGER NOT NULL, minutes INTEGER)");
        db.execSQL("CREATE TABLE " + T_COLORS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "account_name TEXT NOT NULL, account_type TEXT NOT NULL, data TEXT, "
                + "color_type INTEGER NOT NULL, color_index TEXT NOT NULL, color INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE " + T_EXTENDED + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "event_id INTEGER, name TEXT, value TEXT)");

        StringBuilder events = new StringBuilder("CREATE VIEW " + V_EVENTS + " AS SELECT "
                + T_EVENTS + "._id AS _id");
        for (String column : EVENT_COLUMNS) {
            String name = column.substring(0, column.indexOf(' '));
            events.append(", ").append(T_EVENTS).append('.').append(name).append(" AS ").append(name);
        }
        for (String name : CALENDAR_JOIN_COLUMNS) {
            events.append(", ").append(T_CALENDARS).append('.').append(name).append(" AS ").append(name);
        }
        events.append(", COALESCE(" + T_EVENTS + ".eventColor, " + T_CALENDARS + ".calendar_color) AS displayColor");
        events.append(" FROM " + T_EVENTS + " JOIN " + T_CALENDARS + " ON " + T_EVENTS
                + ".calendar_id = " + T_CALENDARS + "._id");
        db.execSQL(events.toString());

        String eventViewColumns = eventViewColumnsWithoutId(V_EVENTS);
        db.execSQL("CREATE VIEW " + V_INSTANCES + " AS SELECT " + T_INSTANCES + "._id AS _id, "
                + T_INSTANCES + ".event_id AS event_id, " + T_INSTANCES + ".begin AS begin, "
                + T_INSTANCES + ".end AS end, " + T_INSTANCES + ".startDay AS startDay, "
                + T_INSTANCES + ".endDay AS endDay, " + T_INSTANCES + ".startMinute AS startMinute, "
                + T_INSTANCES + ".endMinute AS endMinute, " + eventViewColumns
                + " FROM " + T_INSTANCES + " JOIN " + V_EVENTS + " ON " + T_INSTANCES + ".event_id = "
                + V_EVENTS + "._id");
        db.execSQL("CREATE VIEW " + V_ALERTS + " AS SELECT " + T_ALERTS + "._id AS _id, "
                + T_ALERTS + ".event_id AS event_id, " + T_ALERTS + ".begin AS begin, "
                + T_ALERTS + ".end AS end, " + T_ALERTS + ".alarmTime AS alarmTime, "
                + T_ALERTS + ".creationTime AS creationTime, " + T_ALERTS + ".receivedTime AS receivedTime, "
                + T_ALERTS + ".notifyTime AS notifyTime, " + T_ALERTS + ".state AS state, "
                + T_ALERTS + ".minutes AS minutes, " + eventViewColumns
                + " FROM " + T_ALERTS + " JOIN " + V_EVENTS + " ON " + T_ALERTS + ".event_id = "
                + V_EVENTS + "._id");
    }

    private static String eventViewColumnsWithoutId(String view) {
        List<String> columns = new ArrayList<>();
        for (String column : EVENT_COLUMNS) {
            columns.add(column.substring(0, column.indexOf(' ')));
        }
        columns.addAll(Arrays.asList(CALENDAR_JOIN_COLUMNS));
        columns.add(Events.DISPLAY_COLOR);
        StringBuilder sb = new StringBuilder();
        for (String name : columns) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(view).append('.').append(name).append(" AS ").append(name);
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------------------------ query

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        synchronized (mLock) {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            int match = MATCHER.match(uri);
            String table;
            List<String> where = new ArrayList<>();
            List<String> args = new ArrayList<>();
            String groupBy = null;
            switch (match) {
                case CALENDARS:
                    table = T_CALENDARS;
                    break;
                case CALENDAR_ID:
                    table = T_CALENDARS;
                    where.add("_id = ?");
                    args.add(uri.getLastPathSegment());
                    break;
                case EVENTS:
                    table = V_EVENTS;
                    break;
                case EVENT_ID:
                    table = V_EVENTS;
                    where.add("_id = ?");
                    args.add(uri.getLastPathSegment());
                    break;
                case INSTANCES:
                case INSTANCES_SEARCH: {
                    long begin = Long.parseLong(uri.getPathSegments().get(2));
                    long end = Long.parseLong(uri.getPathSegments().get(3));
                    // The device's provider keeps the span of instances it has already expanded
                    // and only widens it when a query needs more. Here the whole Instances table
                    // is cleared and refilled on every such query, for the requested range plus
                    // one day on each side. For example, /instances/when/1000/2000 expands events
                    // over [1000 - DAY, 2000 + DAY]. The where clause below then keeps only the
                    // instances that overlap [1000, 2000].
                    fillInstances(db, begin - DAY, end + DAY);
                    table = V_INSTANCES;
                    where.add("begin <= ? AND end >= ?");
                    args.add(Long.toString(end));
                    args.add(Long.toString(begin));
                    if (match == INSTANCES_SEARCH) {
                        addSearch(uri.getPathSegments().get(4), where, args);
                    }
                    if (sortOrder == null) {
                        sortOrder = "begin ASC";
                    }
                    break;
                }
                case INSTANCES_BY_DAY:
                case INSTANCES_SEARCH_BY_DAY: {
                    int startDay = Integer.parseInt(uri.getPathSegments().get(2));
                    int endDay = Integer.parseInt(uri.getPathSegments().get(3));
                    fillInstances(db, (startDay - EPOCH_JULIAN_DAY - 2) * DAY,
                            (endDay - EPOCH_JULIAN_DAY + 2) * DAY);
                    table = V_INSTANCES;
                    where.add("startDay <= ? AND endDay >= ?");
                    args.add(Integer.toString(endDay));
                    args.add(Integer.toString(startDay));
                    if (match == INSTANCES_SEARCH_BY_DAY) {
                        addSearch(uri.getPathSegments().get(4), where, args);
                    }
                    if (sortOrder == null) {
                        sortOrder = "startDay ASC, startMinute ASC";
                    }
                    break;
                }
                case ATTENDEES:
                    table = T_ATTENDEES;
                    break;
                case ATTENDEE_ID:
                    table = T_ATTENDEES;
                    where.add("_id = ?");
                    args.add(uri.getLastPathSegment());
                    break;
                case REMINDERS:
                    table = T_REMINDERS;
                    break;
                case REMINDER_ID:
                    table = T_REMINDERS;
                    where.add("_id = ?");
                    args.add(uri.getLastPathSegment());
                    break;
                case ALERTS:
                    table = V_ALERTS;
                    break;
                case ALERT_ID:
                    table = V_ALERTS;
                    where.add("_id = ?");
                    args.add(uri.getLastPathSegment());
                    break;
                case ALERTS_BY_INSTANCE:
                    table = V_ALERTS;
                    groupBy = "event_id, begin";
                    if (sortOrder == null) {
                        sortOrder = CalendarAlerts.DEFAULT_SORT_ORDER;
                    }
                    break;
                case COLORS:
                    table = T_COLORS;
                    break;
                case EXTENDED:
                    table = T_EXTENDED;
                    break;
                case EXTENDED_ID:
                    table = T_EXTENDED;
                    where.add("_id = ?");
                    args.add(uri.getLastPathSegment());
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URL " + uri);
            }
            if (selection != null && !selection.trim().isEmpty()) {
                where.add("(" + selection + ")");
                if (selectionArgs != null) {
                    args.addAll(Arrays.asList(selectionArgs));
                }
            }
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(table);
            Cursor cursor = qb.query(db, projection, where.isEmpty() ? null : TextUtils.join(" AND ", where),
                    args.toArray(new String[0]), groupBy, null, sortOrder);
            // Read the rows now: the next Instances query refills the table behind this cursor.
            cursor.getCount();
            cursor.setNotificationUri(getContext().getContentResolver(), CalendarContract.CONTENT_URI);
            return cursor;
        }
    }

    /** Every word of the query must be in the title, description, location or an attendee. */
    private static void addSearch(String query, List<String> where, List<String> args) {
        for (String token : query.trim().split("\\s+")) {
            if (token.isEmpty()) {
                continue;
            }
            String like = "%" + token + "%";
            where.add("(title LIKE ? OR description LIKE ? OR eventLocation LIKE ? OR EXISTS "
                    + "(SELECT 1 FROM " + T_ATTENDEES + " a WHERE a.event_id = " + V_INSTANCES
                    + ".event_id AND (a.attendeeName LIKE ? OR a.attendeeEmail LIKE ?)))");
            for (int i = 0; i < 5; i++) {
                args.add(like);
            }
        }
    }

    // --------------------------------------------------------------------------- instances

    /** One instance of an event. */
    private static final class Occurrence {
        final long eventId;
        final long begin;
        final long end;
        final boolean allDay;

        Occurrence(long eventId, long begin, long end, boolean allDay) {
            this.eventId = eventId;
            this.begin = begin;
            this.end = end;
            this.allDay = allDay;
        }
    }

    /** Replaces the Instances table by the instances that touch [rangeStart, rangeEnd]. */
    private void fillInstances(SQLiteDatabase db, long rangeStart, long rangeEnd) {
        List<Occurrence> occurrences = expandEvents(db, rangeStart, rangeEnd);
        TimeZone local = TimeZone.getDefault();
        TimeZone utc = TimeZone.getTimeZone("UTC");
        db.beginTransaction();
        try {
            db.delete(T_INSTANCES, null, null);
            for (Occurrence o : occurrences) {
                ContentValues key = new ContentValues();
                key.put("event_id", o.eventId);
                key.put("begin", o.begin);
                db.insertWithOnConflict(T_INSTANCE_IDS, null, key, SQLiteDatabase.CONFLICT_IGNORE);
                long id;
                try (Cursor c = db.query(T_INSTANCE_IDS, new String[]{"_id"}, "event_id = ? AND begin = ?",
                        new String[]{Long.toString(o.eventId), Long.toString(o.begin)}, null, null, null)) {
                    c.moveToFirst();
                    id = c.getLong(0);
                }
                // All-day instances are counted in UTC, timed ones in the device's zone.
                TimeZone zone = o.allDay ? utc : local;
                int startDay = julianDay(o.begin, zone);
                int startMinute = minuteOfDay(o.begin, zone);
                int endDay = julianDay(o.end, zone);
                int endMinute = minuteOfDay(o.end, zone);
                // An instance ending at midnight ends at minute 1440 of the day before.
                if (endMinute == 0 && endDay > startDay) {
                    endMinute = 24 * 60;
                    endDay -= 1;
                }
                ContentValues values = new ContentValues();
                values.put("_id", id);
                values.put("event_id", o.eventId);
                values.put("begin", o.begin);
                values.put("end", o.end);
                values.put("startDay", startDay);
                values.put("endDay", endDay);
                values.put("startMinute", startMinute);
                values.put("endMinute", endMinute);
                db.insert(T_INSTANCES, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Instances of all events that are not deleted: recurring events by their rules, without the
     * instances that an exception (original_id and originalInstanceTime) replaces or cancels.
     * Cancelled exceptions yield no instance themselves.
     */
    private static List<Occurrence> expandEvents(SQLiteDatabase db, long rangeStart, long rangeEnd) {
        // Instance times replaced by exceptions, per original event id.
        java.util.Map<Long, Set<Long>> replaced = new java.util.HashMap<>();
        try (Cursor c = db.rawQuery("SELECT original_id, originalInstanceTime FROM " + T_EVENTS
                + " WHERE original_id IS NOT NULL AND originalInstanceTime IS NOT NULL AND deleted = 0", null)) {
            while (c.moveToNext()) {
                Set<Long> times = replaced.get(c.getLong(0));
                if (times == null) {
                    times = new java.util.HashSet<>();
                    replaced.put(c.getLong(0), times);
                }
                times.add(c.getLong(1));
            }
        }

        List<Occurrence> out = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT _id, dtstart, dtend, duration, eventTimezone, allDay, "
                + "rrule, rdate, exrule, exdate, original_id, eventStatus, lastDate FROM " + T_EVENTS
                + " WHERE deleted = 0 AND dtstart IS NOT NULL", null)) {
            while (c.moveToNext()) {
                long id = c.getLong(0);
                long dtstart = c.getLong(1);
                boolean allDay = c.getInt(5) != 0;
                boolean exception = !c.isNull(10);
                if (exception && !c.isNull(11) && c.getInt(11) == Events.STATUS_CANCELED) {
                    continue;
                }
                String rrule = c.getString(6);
                String rdate = c.getString(7);
                TimeZone zone = allDay ? TimeZone.getTimeZone("UTC")
                        : c.isNull(4) ? TimeZone.getDefault() : TimeZone.getTimeZone(c.getString(4));
                boolean recurring = !TextUtils.isEmpty(rrule) || !TextUtils.isEmpty(rdate);
                long durationMillis;
                String duration = c.getString(3);
                if (!recurring && !c.isNull(2)) {
                    durationMillis = c.getLong(2) - dtstart;
                } else if (!TextUtils.isEmpty(duration)) {
                    durationMillis = Recurrence.addDuration(dtstart, duration, zone) - dtstart;
                } else if (!c.isNull(2)) {
                    durationMillis = c.getLong(2) - dtstart;
                } else {
                    durationMillis = allDay ? DAY : 0;
                }
                if (!recurring) {
                    if (dtstart <= rangeEnd && dtstart + durationMillis >= rangeStart) {
                        out.add(new Occurrence(id, dtstart, dtstart + durationMillis, allDay));
                    }
                    continue;
                }
                Set<Long> skip = replaced.get(id);
                for (long begin : Recurrence.expand(dtstart, zone, rrule, rdate, c.getString(8),
                        c.getString(9), durationMillis, rangeStart, rangeEnd)) {
                    if (skip != null && skip.contains(begin)) {
                        continue;
                    }
                    long end = TextUtils.isEmpty(duration) ? begin + durationMillis
                            : Recurrence.addDuration(begin, duration, zone);
                    out.add(new Occurrence(id, begin, end, allDay));
                }
            }
        }
        return out;
    }

    private static int julianDay(long millis, TimeZone zone) {
        long local = millis + zone.getOffset(millis);
        return (int) Math.floorDiv(local, DAY) + EPOCH_JULIAN_DAY;
    }

    private static int minuteOfDay(long millis, TimeZone zone) {
        long local = millis + zone.getOffset(millis);
        return (int) (Math.floorMod(local, DAY) / 60000L);
    }

    // ------------------------------------------------------------------------------------ writes

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        synchronized (mLock) {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            boolean syncAdapter = isSyncAdapter(uri);
            // The values are written as given. The device's provider rejects an app's insert that
            // sets columns only sync adapters or the provider itself may write, such as _sync_id,
            // dirty or hasAlarm, with IllegalArgumentException.
            ContentValues values = initialValues == null ? new ContentValues() : new ContentValues(initialValues);
            int match = MATCHER.match(uri);
            long id;
            Uri base;
            switch (match) {
                case CALENDARS:
                    if (!syncAdapter) {
                        values.put(Calendars.DIRTY, 1);
                    }
                    fillColorFromKey(db, values, Calendars.CALENDAR_COLOR_KEY, Calendars.CALENDAR_COLOR,
                            Colors.TYPE_CALENDAR, values.getAsString(Calendars.ACCOUNT_NAME),
                            values.getAsString(Calendars.ACCOUNT_TYPE));
                    id = db.insertOrThrow(T_CALENDARS, null, values);
                    base = Calendars.CONTENT_URI;
                    break;
                case EVENTS: {
                    Long calendarId = values.getAsLong(Events.CALENDAR_ID);
                    // The calendar id is the only field checked here. The device's provider also
                    // validates the event data and throws IllegalArgumentException when, for
                    // example, dtstart or eventTimezone is missing, or when neither dtend nor
                    // duration is given.
                    if (calendarId == null) {
                        throw new IllegalArgumentException("New events must specify a calendar id");
                    }
                    String[] account = calendarAccount(db, calendarId);
                    if (!syncAdapter) {
                        values.put(Events.DIRTY, 1);
                    }
                    if (!values.containsKey(Events.ORGANIZER) || values.get(Events.ORGANIZER) == null) {
                        values.put(Events.ORGANIZER, account[2]);
                    }
                    fillColorFromKey(db, values, Events.EVENT_COLOR_KEY, Events.EVENT_COLOR,
                            Colors.TYPE_EVENT, account[0], account[1]);
                    fillOriginal(db, values);
                    // lastDate is stored only as given, and nothing here computes it. The device's
                    // provider fills lastDate from dtend, duration or the recurrence rule when it
                    // inserts an event.
                    id = db.insertOrThrow(T_EVENTS, null, values);
                    base = Events.CONTENT_URI;
                    break;
                }
                case ATTENDEES:
                    id = db.insertOrThrow(T_ATTENDEES, null, values);
                    afterAttendeeChange(db, id, syncAdapter);
                    base = Attendees.CONTENT_URI;
                    break;
                case REMINDERS:
                    id = db.insertOrThrow(T_REMINDERS, null, values);
                    afterChildChange(db, values.getAsLong(Reminders.EVENT_ID), syncAdapter);
                    base = Reminders.CONTENT_URI;
                    break;
                case ALERTS:
                    if (!values.containsKey(CalendarAlerts.CREATION_TIME)) {
                        values.put(CalendarAlerts.CREATION_TIME, System.currentTimeMillis());
                    }
                    id = db.insertOrThrow(T_ALERTS, null, values);
                    base = CalendarAlerts.CONTENT_URI;
                    break;
                case COLORS:
                    id = db.insertOrThrow(T_COLORS, null, values);
                    base = Colors.CONTENT_URI;
                    break;
                case EXTENDED:
                    id = db.insertOrThrow(T_EXTENDED, null, values);
                    afterChildChange(db, values.getAsLong(ExtendedProperties.EVENT_ID), syncAdapter);
                    base = ExtendedProperties.CONTENT_URI;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URL " + uri);
            }
            changed(base, syncAdapter);
            return ContentUris.withAppendedId(base, id);
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        synchronized (mLock) {
            return bulkInsertLocked(uri, values);
        }
    }

    private int bulkInsertLocked(Uri uri, ContentValues[] values) {
        Set<Uri> outer = mPendingNotifications.get();
        if (outer == null) {
            mPendingNotifications.set(new LinkedHashSet<Uri>());
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues v : values) {
                insert(uri, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            if (outer == null) {
                flushNotifications(!isSyncAdapter(uri));
            }
        }
        return values.length;
    }

    @Override
    public int update(Uri uri, ContentValues initialValues, String selection, String[] selectionArgs) {
        synchronized (mLock) {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            boolean syncAdapter = isSyncAdapter(uri);
            ContentValues values = new ContentValues(initialValues);
            int match = MATCHER.match(uri);
            String table = tableOf(match);
            List<Long> ids = selectIds(db, match, uri, selection, selectionArgs);
            if (ids.isEmpty()) {
                return 0;
            }
            if (!syncAdapter && (match == EVENTS || match == EVENT_ID || match == CALENDARS
                    || match == CALENDAR_ID) && !values.containsKey("dirty")) {
                values.put("dirty", 1);
            }
            int count = 0;
            for (long id : ids) {
                count += db.update(table, values, "_id = ?", new String[]{Long.toString(id)});
                if (match == ATTENDEES || match == ATTENDEE_ID) {
                    afterAttendeeChange(db, id, syncAdapter);
                } else if (match == REMINDERS || match == REMINDER_ID || match == EXTENDED
                        || match == EXTENDED_ID) {
                    afterChildChange(db, eventIdOf(db, table, id), syncAdapter);
                }
            }
            changed(baseUriOf(match), syncAdapter);
            return count;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        synchronized (mLock) {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            boolean syncAdapter = isSyncAdapter(uri);
            int match = MATCHER.match(uri);
            String table = tableOf(match);
            List<Long> ids = selectIds(db, match, uri, selection, selectionArgs);
            if (ids.isEmpty()) {
                return 0;
            }
            int count = 0;
            db.beginTransaction();
            try {
                for (long id : ids) {
                    switch (match) {
                        case CALENDARS:
                        case CALENDAR_ID:
                            try (Cursor c = db.query(T_EVENTS, new String[]{"_id"}, "calendar_id = ?",
                                    new String[]{Long.toString(id)}, null, null, null)) {
                                while (c.moveToNext()) {
                                    removeEvent(db, c.getLong(0));
                                }
                            }
                            count += db.delete(T_CALENDARS, "_id = ?", new String[]{Long.toString(id)});
                            break;
                        case EVENTS:
                        case EVENT_ID:
                            count += deleteEvent(db, id, syncAdapter);
                            break;
                        default: {
                            Long eventId = match == ALERTS || match == ALERT_ID || match == COLORS
                                    ? null : eventIdOf(db, table, id);
                            count += db.delete(table, "_id = ?", new String[]{Long.toString(id)});
                            if (eventId != null) {
                                if (match == ATTENDEES || match == ATTENDEE_ID) {
                                    markDirty(db, eventId, syncAdapter);
                                } else {
                                    afterChildChange(db, eventId, syncAdapter);
                                }
                            }
                            break;
                        }
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            changed(baseUriOf(match), syncAdapter);
            return count;
        }
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // The lock is held for the whole batch: its transaction keeps the database connection.
        synchronized (mLock) {
            return applyBatchLocked(operations);
        }
    }

    private ContentProviderResult[] applyBatchLocked(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        Set<Uri> outer = mPendingNotifications.get();
        if (outer == null) {
            mPendingNotifications.set(new LinkedHashSet<Uri>());
        }
        boolean syncAdapter = true;
        for (ContentProviderOperation operation : operations) {
            syncAdapter &= isSyncAdapter(operation.getUri());
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
            if (outer == null) {
                flushNotifications(!syncAdapter);
            }
        }
    }

    /** A synced event deleted by an app is only marked; everything else is removed. */
    private int deleteEvent(SQLiteDatabase db, long id, boolean syncAdapter) {
        String syncId = null;
        try (Cursor c = db.query(T_EVENTS, new String[]{Events._SYNC_ID}, "_id = ?",
                new String[]{Long.toString(id)}, null, null, null)) {
            if (c.moveToFirst()) {
                syncId = c.getString(0);
            }
        }
        List<Long> exceptions = new ArrayList<>();
        try (Cursor c = db.query(T_EVENTS, new String[]{"_id"}, "original_id = ?",
                new String[]{Long.toString(id)}, null, null, null)) {
            while (c.moveToNext()) {
                exceptions.add(c.getLong(0));
            }
        }
        for (long exception : exceptions) {
            deleteEvent(db, exception, syncAdapter);
        }
        if (syncAdapter || TextUtils.isEmpty(syncId)) {
            removeEvent(db, id);
        } else {
            ContentValues values = new ContentValues();
            values.put(Events.DELETED, 1);
            values.put(Events.DIRTY, 1);
            db.update(T_EVENTS, values, "_id = ?", new String[]{Long.toString(id)});
            db.delete(T_ALERTS, "event_id = ?", new String[]{Long.toString(id)});
        }
        return 1;
    }

    private static void removeEvent(SQLiteDatabase db, long id) {
        String[] arg = {Long.toString(id)};
        try (Cursor c = db.query(T_EVENTS, new String[]{"_id"}, "original_id = ?", arg, null, null, null)) {
            while (c.moveToNext()) {
                removeEvent(db, c.getLong(0));
            }
        }
        db.delete(T_ATTENDEES, "event_id = ?", arg);
        db.delete(T_REMINDERS, "event_id = ?", arg);
        db.delete(T_EXTENDED, "event_id = ?", arg);
        db.delete(T_ALERTS, "event_id = ?", arg);
        db.delete(T_INSTANCE_IDS, "event_id = ?", arg);
        db.delete(T_EVENTS, "_id = ?", arg);
    }

    // -------------------------------------------------------------------------------- helpers

    private static boolean isSyncAdapter(Uri uri) {
        String value = uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER);
        return value != null && !"false".equalsIgnoreCase(value) && !"0".equals(value);
    }

    /** Account name, account type and owner account of a calendar. */
    private static String[] calendarAccount(SQLiteDatabase db, long calendarId) {
        try (Cursor c = db.query(T_CALENDARS, new String[]{Calendars.ACCOUNT_NAME,
                        Calendars.ACCOUNT_TYPE, Calendars.OWNER_ACCOUNT}, "_id = ?",
                new String[]{Long.toString(calendarId)}, null, null, null)) {
            if (c.moveToFirst()) {
                return new String[]{c.getString(0), c.getString(1), c.getString(2)};
            }
        }
        return new String[3];
    }

    /** A color key without a color takes the color of that key from the account's Colors. */
    private static void fillColorFromKey(SQLiteDatabase db, ContentValues values, String keyColumn,
                                         String colorColumn, int colorType, String accountName,
                                         String accountType) {
        String key = values.getAsString(keyColumn);
        if (key == null || values.getAsInteger(colorColumn) != null || accountName == null
                || accountType == null) {
            return;
        }
        try (Cursor c = db.query(T_COLORS, new String[]{Colors.COLOR},
                "account_name = ? AND account_type = ? AND color_type = ? AND color_index = ?",
                new String[]{accountName, accountType, Integer.toString(colorType), key},
                null, null, null)) {
            // When the account has no Colors row for this key and type, the color column is left
            // empty and the insert goes ahead. The device's provider instead throws
            // IllegalArgumentException for a color key that does not exist for the account.
            if (c.moveToFirst()) {
                values.put(colorColumn, c.getInt(0));
            }
        }
    }

    /** An exception names its original event by id or by sync id; the other is filled in. */
    private static void fillOriginal(SQLiteDatabase db, ContentValues values) {
        Long originalId = values.getAsLong(Events.ORIGINAL_ID);
        String originalSyncId = values.getAsString(Events.ORIGINAL_SYNC_ID);
        if (originalId != null && originalSyncId == null) {
            try (Cursor c = db.query(T_EVENTS, new String[]{Events._SYNC_ID}, "_id = ?",
                    new String[]{Long.toString(originalId)}, null, null, null)) {
                if (c.moveToFirst() && !c.isNull(0)) {
                    values.put(Events.ORIGINAL_SYNC_ID, c.getString(0));
                }
            }
        } else if (originalId == null && originalSyncId != null) {
            try (Cursor c = db.query(T_EVENTS, new String[]{"_id"}, "_sync_id = ? AND calendar_id = ?",
                    new String[]{originalSyncId, values.getAsString(Events.CALENDAR_ID)}, null, null, null)) {
                if (c.moveToFirst()) {
                    values.put(Events.ORIGINAL_ID, c.getLong(0));
                }
            }
        }
    }

    /** Keeps hasAlarm and hasExtendedProperties of the event in step and marks it dirty. */
    private static void afterChildChange(SQLiteDatabase db, Long eventId, boolean syncAdapter) {
        if (eventId == null) {
            return;
        }
        db.execSQL("UPDATE " + T_EVENTS + " SET hasAlarm = (SELECT COUNT(*) > 0 FROM " + T_REMINDERS
                + " WHERE event_id = ?) WHERE _id = ?", new Object[]{eventId, eventId});
        db.execSQL("UPDATE " + T_EVENTS + " SET hasExtendedProperties = (SELECT COUNT(*) > 0 FROM "
                + T_EXTENDED + " WHERE event_id = ?) WHERE _id = ?", new Object[]{eventId, eventId});
        markDirty(db, eventId, syncAdapter);
    }

    private static void markDirty(SQLiteDatabase db, long eventId, boolean syncAdapter) {
        if (!syncAdapter) {
            ContentValues dirty = new ContentValues();
            dirty.put(Events.DIRTY, 1);
            db.update(T_EVENTS, dirty, "_id = ?", new String[]{Long.toString(eventId)});
        }
    }

    /** The attendee that is the calendar's owner sets the event's selfAttendeeStatus. */
    private static void afterAttendeeChange(SQLiteDatabase db, long attendeeId, boolean syncAdapter) {
        try (Cursor c = db.rawQuery("SELECT a.event_id, a.attendeeStatus, a.attendeeEmail, e.ownerAccount FROM "
                + T_ATTENDEES + " a JOIN " + V_EVENTS + " e ON a.event_id = e._id WHERE a._id = ?",
                new String[]{Long.toString(attendeeId)})) {
            if (c.moveToFirst()) {
                long eventId = c.getLong(0);
                if (c.getString(2) != null && c.getString(2).equalsIgnoreCase(c.getString(3))) {
                    ContentValues values = new ContentValues();
                    values.put(Events.SELF_ATTENDEE_STATUS, c.getInt(1));
                    db.update(T_EVENTS, values, "_id = ?", new String[]{Long.toString(eventId)});
                }
                markDirty(db, eventId, syncAdapter);
            }
        }
    }

    private static Long eventIdOf(SQLiteDatabase db, String table, long id) {
        try (Cursor c = db.query(table, new String[]{"event_id"}, "_id = ?",
                new String[]{Long.toString(id)}, null, null, null)) {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : null;
        }
    }

    /** The ids of the rows a write with this uri and selection touches. */
    private static List<Long> selectIds(SQLiteDatabase db, int match, Uri uri, String selection,
                                        String[] selectionArgs) {
        String view;
        switch (match) {
            case EVENTS:
            case EVENT_ID:
                view = V_EVENTS;
                break;
            case ALERTS:
            case ALERT_ID:
                view = V_ALERTS;
                break;
            default:
                view = tableOf(match);
                break;
        }
        List<String> where = new ArrayList<>();
        List<String> args = new ArrayList<>();
        if (match == CALENDAR_ID || match == EVENT_ID || match == ATTENDEE_ID || match == REMINDER_ID
                || match == ALERT_ID || match == EXTENDED_ID) {
            where.add("_id = ?");
            args.add(uri.getLastPathSegment());
        }
        if (selection != null && !selection.trim().isEmpty()) {
            where.add("(" + selection + ")");
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        List<Long> ids = new ArrayList<>();
        try (Cursor c = db.query(view, new String[]{"_id"}, where.isEmpty() ? null : TextUtils.join(" AND ", where),
                args.toArray(new String[0]), null, null, null)) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        return ids;
    }

    private static String tableOf(int match) {
        switch (match) {
            case CALENDARS:
            case CALENDAR_ID:
                return T_CALENDARS;
            case EVENTS:
            case EVENT_ID:
                return T_EVENTS;
            case ATTENDEES:
            case ATTENDEE_ID:
                return T_ATTENDEES;
            case REMINDERS:
            case REMINDER_ID:
                return T_REMINDERS;
            case ALERTS:
            case ALERT_ID:
                return T_ALERTS;
            case COLORS:
                return T_COLORS;
            case EXTENDED:
            case EXTENDED_ID:
                return T_EXTENDED;
            default:
                throw new IllegalArgumentException("Cannot write to this URL");
        }
    }

    private static Uri baseUriOf(int match) {
        switch (match) {
            case CALENDARS:
            case CALENDAR_ID:
                return Calendars.CONTENT_URI;
            case EVENTS:
            case EVENT_ID:
                return Events.CONTENT_URI;
            case ATTENDEES:
            case ATTENDEE_ID:
                return Attendees.CONTENT_URI;
            case REMINDERS:
            case REMINDER_ID:
                return Reminders.CONTENT_URI;
            case ALERTS:
            case ALERT_ID:
                return CalendarAlerts.CONTENT_URI;
            case COLORS:
                return Colors.CONTENT_URI;
            default:
                return ExtendedProperties.CONTENT_URI;
        }
    }

    // -------------------------------------------------------------------------- notifications

    /** Records a change; outside a batch it is sent at once. */
    private void changed(Uri table, boolean syncAdapter) {
        Set<Uri> pending = mPendingNotifications.get();
        if (pending != null) {
            pending.add(table);
            return;
        }
        Set<Uri> one = new LinkedHashSet<>();
        one.add(table);
        mPendingNotifications.set(one);
        flushNotifications(!syncAdapter);
    }

    private void flushNotifications(boolean syncToNetwork) {
        Set<Uri> pending = mPendingNotifications.get();
        mPendingNotifications.remove();
        if (pending == null || pending.isEmpty()) {
            return;
        }
        Context context = getContext();
        boolean calendarDataChanged = false;
        for (Uri uri : pending) {
            context.getContentResolver().notifyChange(uri, null, syncToNetwork);
            if (!uri.equals(CalendarAlerts.CONTENT_URI)) {
                calendarDataChanged = true;
            }
        }
        if (pending.contains(Events.CONTENT_URI) || pending.contains(Calendars.CONTENT_URI)) {
            context.getContentResolver().notifyChange(Instances.CONTENT_URI, null, false);
        }
        context.getContentResolver().notifyChange(CalendarContract.CONTENT_URI, null, syncToNetwork);
        if (calendarDataChanged) {
            scheduleAlarms();
            // The device's provider tells apps that calendar data changed (alerts do not count).
            Intent intent = new Intent(Intent.ACTION_PROVIDER_CHANGED, CalendarContract.CONTENT_URI);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    // ---------------------------------------------------------------------------------- alarms

    /**
     * Writes a SCHEDULED CalendarAlerts row for every reminder (method default or alert) of a
     * visible calendar whose alarm time lies within the last 15 minutes and the next 24 hours,
     * unless that alert exists already, and sets an alarm that broadcasts
     * CalendarContract.ACTION_EVENT_REMINDER (data content://com.android.calendar/<alarmTime>) at
     * the next future alarm time.
     */
    public void scheduleAlarms() {
        synchronized (mLock) {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            long now = System.currentTimeMillis();
            long windowStart = now - 15 * 60 * 1000L;
            long windowEnd = now + DAY;
            long nextAlarm = Long.MAX_VALUE;
            // Reminders may reach up to four weeks before the instance.
            List<Occurrence> occurrences = expandEvents(db, windowStart, windowEnd + 28 * DAY);
            db.beginTransaction();
            try {
                for (Occurrence o : occurrences) {
                    if (!visible(db, o.eventId)) {
                        continue;
                    }
                    try (Cursor r = db.query(T_REMINDERS, new String[]{Reminders.MINUTES},
                            "event_id = ? AND method IN (?, ?)", new String[]{Long.toString(o.eventId),
                                    Integer.toString(Reminders.METHOD_DEFAULT),
                                    Integer.toString(Reminders.METHOD_ALERT)}, null, null, null)) {
                        while (r.moveToNext()) {
                            int minutes = r.getInt(0);
                            // An all-day instance begins at local midnight of its day.
                            long begin = o.allDay ? o.begin - TimeZone.getDefault().getOffset(o.begin) : o.begin;
                            long alarmTime = begin - minutes * 60000L;
                            if (alarmTime < windowStart || alarmTime > windowEnd) {
                                continue;
                            }
                            String[] key = {Long.toString(o.eventId), Long.toString(o.begin), Long.toString(alarmTime)};
                            boolean exists;
                            try (Cursor a = db.query(T_ALERTS, new String[]{"_id"},
                                    "event_id = ? AND begin = ? AND alarmTime = ?", key, null, null, null)) {
                                exists = a.getCount() > 0;
                            }
                            if (!exists) {
                                ContentValues alert = new ContentValues();
                                alert.put(CalendarAlerts.EVENT_ID, o.eventId);
                                alert.put(CalendarAlerts.BEGIN, o.begin);
                                alert.put(CalendarAlerts.END, o.end);
                                alert.put(CalendarAlerts.ALARM_TIME, alarmTime);
                                alert.put(CalendarAlerts.CREATION_TIME, now);
                                alert.put(CalendarAlerts.STATE, CalendarAlerts.STATE_SCHEDULED);
                                alert.put(CalendarAlerts.MINUTES, minutes);
                                db.insert(T_ALERTS, null, alert);
                            }
                        }
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            try (Cursor a = db.query(T_ALERTS, new String[]{"MIN(alarmTime)"}, "state = ? AND alarmTime > ?",
                    new String[]{Integer.toString(CalendarAlerts.STATE_SCHEDULED), Long.toString(now)},
                    null, null, null)) {
                if (a.moveToFirst() && !a.isNull(0)) {
                    nextAlarm = a.getLong(0);
                }
            }
            if (nextAlarm != Long.MAX_VALUE) {
                Context context = getContext();
                Intent intent = new Intent(CalendarContract.ACTION_EVENT_REMINDER,
                        Uri.parse(CalendarContract.CONTENT_URI + "/" + nextAlarm));
                intent.setPackage(context.getPackageName());
                PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.set(AlarmManager.RTC_WAKEUP, nextAlarm, pending);
            }
        }
    }

    private static boolean visible(SQLiteDatabase db, long eventId) {
        try (Cursor c = db.query(V_EVENTS, new String[]{Calendars.VISIBLE}, "_id = ?",
                new String[]{Long.toString(eventId)}, null, null, null)) {
            return c.moveToFirst() && c.getInt(0) != 0;
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CALENDARS:
                return "vnd.android.cursor.dir/calendars";
            case CALENDAR_ID:
                return "vnd.android.cursor.item/calendar";
            case EVENTS:
                return "vnd.android.cursor.dir/event";
            case EVENT_ID:
                return "vnd.android.cursor.item/event";
            case INSTANCES:
            case INSTANCES_BY_DAY:
            case INSTANCES_SEARCH:
            case INSTANCES_SEARCH_BY_DAY:
                return "vnd.android.cursor.dir/event-instance";
            case REMINDERS:
                return "vnd.android.cursor.dir/reminder";
            case REMINDER_ID:
                return "vnd.android.cursor.item/reminder";
            case ALERTS:
            case ALERTS_BY_INSTANCE:
                return "vnd.android.cursor.dir/calendar-alert";
            case ALERT_ID:
                return "vnd.android.cursor.item/calendar-alert";
            case EXTENDED:
                return "vnd.android.cursor.dir/extendedproperties";
            case EXTENDED_ID:
                return "vnd.android.cursor.item/extendedproperties";
            default:
                return null;
        }
    }
}
