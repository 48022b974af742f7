/*
 * Stands in for the device's contacts provider (authority "com.android.contacts",
 * android.provider.ContactsContract), which Robolectric does not have. The host (the launcher and
 * the tests) registers it, e.g.
 *   Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
 * It keeps contacts, raw contacts and data rows in SQLite. As on the device, a contact is made for
 * every raw contact (one each, no joining of duplicates), its display name and lookup key come
 * from the raw contact's data, and it serves Contacts (by id, by lookup key and their "entities"
 * directory), RawContacts, Data with the joined contact columns, the kind directories
 * data/phones, data/emails (with lookup/ and filter/), data/postals and data/contactables/filter/,
 * and PhoneLookup. Writes by an app and by sync adapters are handled alike.
 */
package com.welmerel.hoststandins;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ContactsProviderStandIn extends ContentProvider {

    private static final String T_CONTACTS = "contacts";
    private static final String T_RAW = "raw_contacts";
    private static final String T_DATA = "data";
    private static final String V_DATA = "view_data";
    private static final String V_ENTITIES = "view_entities";

    private static final String CONTACT_JOIN_COLUMNS = "contacts.lookup AS lookup, "
            + "contacts.display_name AS display_name, contacts.display_name_alt AS display_name_alt, "
            + "contacts.photo_id AS photo_id, contacts.photo_uri AS photo_uri, "
            + "contacts.photo_thumb_uri AS photo_thumb_uri, contacts.times_contacted AS times_contacted, "
            + "contacts.last_time_contacted AS last_time_contacted, contacts.starred AS starred, "
            + "contacts.name_raw_contact_id AS name_raw_contact_id, "
            + "contacts.has_phone_number AS has_phone_number, contacts.in_visible_group AS in_visible_group";

    private static final String DATA_COLUMNS = "data.mimetype AS mimetype, "
            + "data.is_primary AS is_primary, data.is_super_primary AS is_super_primary, "
            + "data.data_version AS data_version, data.data1 AS data1, data.data2 AS data2, "
            + "data.data3 AS data3, data.data4 AS data4, data.data5 AS data5, data.data6 AS data6, "
            + "data.data7 AS data7, data.data8 AS data8, data.data9 AS data9, data.data10 AS data10, "
            + "data.data11 AS data11, data.data12 AS data12, data.data13 AS data13, "
            + "data.data14 AS data14, data.data15 AS data15";

    private static final String RAW_JOIN_COLUMNS = "raw_contacts.contact_id AS contact_id, "
            + "raw_contacts.account_name AS account_name, raw_contacts.account_type AS account_type, "
            + "raw_contacts.sourceid AS sourceid, raw_contacts.version AS version, "
            + "raw_contacts.dirty AS dirty, raw_contacts.deleted AS deleted";

    private static final int CONTACTS = 1;
    private static final int CONTACT_ID = 2;
    private static final int CONTACT_LOOKUP = 3;
    private static final int CONTACT_LOOKUP_ID = 4;
    private static final int CONTACT_ENTITIES = 5;
    private static final int CONTACT_LOOKUP_ENTITIES = 6;
    private static final int CONTACT_LOOKUP_ID_ENTITIES = 7;
    private static final int CONTACT_PHOTO = 8;
    private static final int RAW_CONTACTS = 9;
    private static final int RAW_CONTACT_ID = 10;
    private static final int DATA = 11;
    private static final int DATA_ID = 12;
    private static final int PHONES = 13;
    private static final int PHONE_ID = 14;
    private static final int EMAILS = 15;
    private static final int EMAIL_ID = 16;
    private static final int EMAIL_LOOKUP = 17;
    private static final int EMAIL_FILTER = 18;
    private static final int POSTALS = 19;
    private static final int POSTAL_ID = 20;
    private static final int CONTACTABLES_FILTER = 21;
    private static final int PHONE_LOOKUP = 22;
    private static final int PHONE_FILTER = 23;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACT_ID);
        MATCHER.addURI(a, "contacts/#/entities", CONTACT_ENTITIES);
        MATCHER.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(a, "contacts/lookup/*", CONTACT_LOOKUP);
        MATCHER.addURI(a, "contacts/lookup/*/entities", CONTACT_LOOKUP_ENTITIES);
        MATCHER.addURI(a, "contacts/lookup/*/#", CONTACT_LOOKUP_ID);
        MATCHER.addURI(a, "contacts/lookup/*/#/entities", CONTACT_LOOKUP_ID_ENTITIES);
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACT_ID);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/#", DATA_ID);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/phones/#", PHONE_ID);
        MATCHER.addURI(a, "data/phones/filter/*", PHONE_FILTER);
        MATCHER.addURI(a, "data/emails", EMAILS);
        MATCHER.addURI(a, "data/emails/#", EMAIL_ID);
        MATCHER.addURI(a, "data/emails/lookup/*", EMAIL_LOOKUP);
        MATCHER.addURI(a, "data/emails/filter/*", EMAIL_FILTER);
        MATCHER.addURI(a, "data/postals", POSTALS);
        MATCHER.addURI(a, "data/postals/#", POSTAL_ID);
        MATCHER.addURI(a, "data/contactables/filter/*", CONTACTABLES_FILTER);
        MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
    }

    private SQLiteOpenHelper mHelper;
    private final Object mLock = new Object();
    private final ThreadLocal<Set<Uri>> mPendingNotifications = new ThreadLocal<>();

    @Override
    public boolean onCreate() {
        // In memory: each registration of the stand-in starts with an empty address book.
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
        db.execSQL("CREATE TABLE " + T_CONTACTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "lookup TEXT, display_name TEXT, display_name_alt TEXT, photo_id INTEGER, "
                + "photo_uri TEXT, photo_thumb_uri TEXT, times_contacted INTEGER NOT NULL DEFAULT 0, "
                + "last_time_contacted INTEGER, starred INTEGER NOT NULL DEFAULT 0, "
                + "name_raw_contact_id INTEGER, has_phone_number INTEGER NOT NULL DEFAULT 0, "
                + "in_visible_group INTEGER NOT NULL DEFAULT 1, contact_last_updated_timestamp INTEGER)");
        db.execSQL("CREATE TABLE " + T_RAW + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "contact_id INTEGER, account_name TEXT, account_type TEXT, sourceid TEXT, "
                + "version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0, "
                + "deleted INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0, "
                + "sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
        StringBuilder data = new StringBuilder("CREATE TABLE " + T_DATA
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, "
                + "mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0, "
                + "is_super_primary INTEGER NOT NULL DEFAULT 0, data_version INTEGER NOT NULL DEFAULT 0");
        for (int i = 1; i <= 15; i++) {
            data.append(", data").append(i).append(" TEXT");
        }
        data.append(")");
        db.execSQL(data.toString());
        db.execSQL("CREATE VIEW " + V_DATA + " AS SELECT data._id AS _id, "
                + "data.raw_contact_id AS raw_contact_id, " + DATA_COLUMNS + ", " + RAW_JOIN_COLUMNS
                + ", " + CONTACT_JOIN_COLUMNS + " FROM data JOIN raw_contacts ON data.raw_contact_id = "
                + "raw_contacts._id JOIN contacts ON raw_contacts.contact_id = contacts._id");
        // One row per data row of each raw contact, and one row without data for a raw contact
        // that has none. _id is the data row's id, as the code reads it.
        db.execSQL("CREATE VIEW " + V_ENTITIES + " AS SELECT data._id AS _id, data._id AS data_id, "
                + "raw_contacts._id AS raw_contact_id, " + DATA_COLUMNS + ", " + RAW_JOIN_COLUMNS
                + ", " + CONTACT_JOIN_COLUMNS + " FROM raw_contacts JOIN contacts ON "
                + "raw_contacts.contact_id = contacts._id LEFT JOIN data ON data.raw_contact_id = raw_contacts._id");
    }

    // ------------------------------------------------------------------------------------ query

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        synchronized (mLock) {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            int match = MATCHER.match(uri);
            List<String> where = new ArrayList<>();
            List<String> args = new ArrayList<>();
            String table;
            List<String> segments = uri.getPathSegments();
            switch (match) {
                case CONTACTS:
                    table = T_CONTACTS;
                    break;
                case CONTACT_ID:
                    table = T_CONTACTS;
                    where.add("_id = ?");
                    args.add(segments.get(1));
                    break;
                case CONTACT_LOOKUP:
                case CONTACT_LOOKUP_ID:
                    table = T_CONTACTS;
                    where.add("_id = ?");
                    args.add(Long.toString(contactIdForLookup(db, segments)));
                    break;
                case CONTACT_ENTITIES:
                    table = V_ENTITIES;
                    where.add("contact_id = ?");
                    args.add(segments.get(1));
                    break;
                case CONTACT_LOOKUP_ENTITIES:
                case CONTACT_LOOKUP_ID_ENTITIES:
                    table = V_ENTITIES;
                    where.add("contact_id = ?");
                    args.add(Long.toString(contactIdForLookup(db, segments)));
                    break;
                case CONTACT_PHOTO:
                    // No contact has a stored photo.
                    return new MatrixCursor(projection != null ? projection : new String[]{Data.DATA15});
                case RAW_CONTACTS:
                    table = T_RAW;
                    break;
                case RAW_CONTACT_ID:
                    table = T_RAW;
                    where.add("_id = ?");
                    args.add(segments.get(1));
                    break;
                case DATA:
                    table = V_DATA;
                    break;
                case DATA_ID:
                case PHONE_ID:
                case EMAIL_ID:
                case POSTAL_ID:
                    table = V_DATA;
                    where.add("_id = ?");
                    args.add(uri.getLastPathSegment());
                    addKind(match, where, args);
                    break;
                case PHONES:
                case EMAILS:
                case POSTALS:
                    table = V_DATA;
                    addKind(match, where, args);
                    break;
                case EMAIL_LOOKUP:
                    table = V_DATA;
                    addKind(match, where, args);
                    where.add("data1 = ? COLLATE NOCASE");
                    args.add(uri.getLastPathSegment());
                    break;
                case EMAIL_FILTER:
                case PHONE_FILTER:
                case CONTACTABLES_FILTER: {
                    table = V_DATA;
                    if (match == CONTACTABLES_FILTER) {
                        where.add("mimetype IN (?, ?)");
                        args.add(Email.CONTENT_ITEM_TYPE);
                        args.add(Phone.CONTENT_ITEM_TYPE);
                    } else {
                        addKind(match, where, args);
                    }
                    String filter = uri.getLastPathSegment();
                    // A name matches at the start of any of its words; the address or number anywhere.
                    where.add("(display_name LIKE ? OR display_name LIKE ? OR data1 LIKE ?)");
                    args.add(filter + "%");
                    args.add("% " + filter + "%");
                    args.add("%" + filter + "%");
                    break;
                }
                case PHONE_LOOKUP:
                    return phoneLookup(db, uri.getLastPathSegment(), projection);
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
                    args.toArray(new String[0]), null, null, sortOrder);
            cursor.getCount();
            cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
            return cursor;
        }
    }

    private static void addKind(int match, List<String> where, List<String> args) {
        String mimetype;
        switch (match) {
            case PHONES:
            case PHONE_ID:
            case PHONE_FILTER:
                mimetype = Phone.CONTENT_ITEM_TYPE;
                break;
            case EMAILS:
            case EMAIL_ID:
            case EMAIL_LOOKUP:
            case EMAIL_FILTER:
                mimetype = Email.CONTENT_ITEM_TYPE;
                break;
            case POSTALS:
            case POSTAL_ID:
                mimetype = StructuredPostal.CONTENT_ITEM_TYPE;
                break;
            default:
                return;
        }
        where.add("mimetype = ?");
        args.add(mimetype);
    }

    /** contacts/lookup/<key>[/<id>]: the contact with that key, else the one with that id. */
    private static long contactIdForLookup(SQLiteDatabase db, List<String> segments) {
        String key = segments.get(2);
        try (Cursor c = db.query(T_CONTACTS, new String[]{"_id"}, "lookup = ?", new String[]{key},
                null, null, null)) {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        if (segments.size() > 3 && TextUtils.isDigitsOnly(segments.get(3))) {
            return Long.parseLong(segments.get(3));
        }
        return -1;
    }

    /** Contacts with a phone number equal to the given one. */
    private static Cursor phoneLookup(SQLiteDatabase db, String number, String[] projection) {
        String[] columns = projection != null ? projection : new String[]{PhoneLookup._ID,
                PhoneLookup.LOOKUP_KEY, PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_URI,
                PhoneLookup.PHOTO_THUMBNAIL_URI, PhoneLookup.NUMBER, PhoneLookup.TYPE,
                PhoneLookup.LABEL, PhoneLookup.NORMALIZED_NUMBER, PhoneLookup.HAS_PHONE_NUMBER,
                PhoneLookup.STARRED, PhoneLookup.DATA_ID, PhoneLookup.CONTACT_ID};
        MatrixCursor result = new MatrixCursor(columns);
        if (digits(number).isEmpty()) {
            return result;
        }
        Set<Long> seen = new LinkedHashSet<>();
        try (Cursor c = db.query(V_DATA, null, "mimetype = ?", new String[]{Phone.CONTENT_ITEM_TYPE},
                null, null, null)) {
            while (c.moveToNext()) {
                // The device compares numbers loosely, e.g. "089 1234567" equals "+49 89 1234567".
                boolean same = PhoneNumberUtils.compare(number, c.getString(c.getColumnIndex(Phone.NUMBER)));
                long contactId = c.getLong(c.getColumnIndex(Data.CONTACT_ID));
                if (!same || !seen.add(contactId)) {
                    continue;
                }
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    String column = columns[i];
                    if (PhoneLookup._ID.equals(column) || PhoneLookup.CONTACT_ID.equals(column)) {
                        row[i] = contactId;
                    } else if (PhoneLookup.DATA_ID.equals(column)) {
                        row[i] = c.getLong(c.getColumnIndex(Data._ID));
                    } else if (PhoneLookup.NUMBER.equals(column)) {
                        row[i] = c.getString(c.getColumnIndex(Phone.NUMBER));
                    } else if (PhoneLookup.TYPE.equals(column)) {
                        row[i] = c.getString(c.getColumnIndex(Phone.TYPE));
                    } else if (PhoneLookup.LABEL.equals(column)) {
                        row[i] = c.getString(c.getColumnIndex(Phone.LABEL));
                    } else if (PhoneLookup.NORMALIZED_NUMBER.equals(column)) {
                        row[i] = c.getString(c.getColumnIndex(Phone.NORMALIZED_NUMBER));
                    } else if (c.getColumnIndex(column) >= 0) {
                        row[i] = c.getString(c.getColumnIndex(column));
                    }
                }
                result.addRow(row);
            }
        }
        return result;
    }

    private static String digits(String number) {
        if (number == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char ch : number.toCharArray()) {
            if (ch >= '0' && ch <= '9') {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------------------------ writes

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        synchronized (mLock) {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            ContentValues values = initialValues == null ? new ContentValues() : new ContentValues(initialValues);
            Uri result;
            switch (MATCHER.match(uri)) {
                case RAW_CONTACTS: {
                    values.remove(RawContacts.CONTACT_ID);
                    long rawId = db.insertOrThrow(T_RAW, null, values);
                    ContentValues contact = new ContentValues();
                    contact.put(Contacts.LOOKUP_KEY, "0r" + rawId);
                    contact.put(Contacts.CONTACT_LAST_UPDATED_TIMESTAMP, System.currentTimeMillis());
                    long contactId = db.insertOrThrow(T_CONTACTS, null, contact);
                    ContentValues link = new ContentValues();
                    link.put(RawContacts.CONTACT_ID, contactId);
                    db.update(T_RAW, link, "_id = ?", new String[]{Long.toString(rawId)});
                    result = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId);
                    break;
                }
                case DATA:
                case PHONES:
                case EMAILS:
                case POSTALS: {
                    Long rawId = values.getAsLong(Data.RAW_CONTACT_ID);
                    if (rawId == null || values.getAsString(Data.MIMETYPE) == null) {
                        throw new IllegalArgumentException("raw_contact_id and mimetype are required");
                    }
                    completeData(values);
                    long dataId = db.insertOrThrow(T_DATA, null, values);
                    refreshContact(db, rawId);
                    result = ContentUris.withAppendedId(Data.CONTENT_URI, dataId);
                    break;
                }
                default:
                    throw new IllegalArgumentException("Cannot insert into " + uri);
            }
            changed(result);
            return result;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        synchronized (mLock) {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            int match = MATCHER.match(uri);
            String table = tableOf(match);
            List<Long> ids = selectIds(db, match, uri, selection, selectionArgs);
            int count = 0;
            for (long id : ids) {
                ContentValues v = new ContentValues(values);
                if (table.equals(T_DATA)) {
                    v.remove(Data.RAW_CONTACT_ID);
                    v.remove(Data._ID);
                    count += db.update(T_DATA, v, "_id = ?", new String[]{Long.toString(id)});
                    completeStoredData(db, id);
                    refreshContact(db, rawContactOfData(db, id));
                } else {
                    // A raw contact or data row changed here keeps its version and dirty flag as
                    // given; the device's provider bumps the raw contact's version and, for a
                    // caller that is not a sync adapter, also sets it dirty.
                    count += db.update(table, v, "_id = ?", new String[]{Long.toString(id)});
                    if (table.equals(T_RAW)) {
                        refreshContact(db, id);
                    }
                }
            }
            if (count > 0) {
                changed(uri);
            }
            return count;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        synchronized (mLock) {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            int match = MATCHER.match(uri);
            String table = tableOf(match);
            List<Long> ids = selectIds(db, match, uri, selection, selectionArgs);
            for (long id : ids) {
                String[] arg = {Long.toString(id)};
                if (table.equals(T_DATA)) {
                    long rawId = rawContactOfData(db, id);
                    db.delete(T_DATA, "_id = ?", arg);
                    refreshContact(db, rawId);
                } else if (table.equals(T_RAW)) {
                    deleteRawContact(db, id);
                } else {
                    List<Long> raws = new ArrayList<>();
                    try (Cursor c = db.query(T_RAW, new String[]{"_id"}, "contact_id = ?", arg, null, null, null)) {
                        while (c.moveToNext()) {
                            raws.add(c.getLong(0));
                        }
                    }
                    for (long raw : raws) {
                        deleteRawContact(db, raw);
                    }
                    db.delete(T_CONTACTS, "_id = ?", arg);
                }
            }
            if (!ids.isEmpty()) {
                changed(uri);
            }
            return ids.size();
        }
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        synchronized (mLock) {
            Set<Uri> outer = mPendingNotifications.get();
            if (outer == null) {
                mPendingNotifications.set(new LinkedHashSet<Uri>());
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
                    flushNotifications();
                }
            }
        }
    }

    /**
     * The rows are removed at once. The device's provider does that only for a sync adapter; for
     * any other caller it just sets the raw contact's deleted and dirty flags and leaves the
     * removal to the sync adapter.
     */
    private static void deleteRawContact(SQLiteDatabase db, long rawId) {
        String[] arg = {Long.toString(rawId)};
        Long contactId = null;
        try (Cursor c = db.query(T_RAW, new String[]{"contact_id"}, "_id = ?", arg, null, null, null)) {
            if (c.moveToFirst()) {
                contactId = c.getLong(0);
            }
        }
        db.delete(T_DATA, "raw_contact_id = ?", arg);
        db.delete(T_RAW, "_id = ?", arg);
        if (contactId != null) {
            db.delete(T_CONTACTS, "_id = ? AND NOT EXISTS (SELECT 1 FROM " + T_RAW
                    + " WHERE contact_id = ?)", new String[]{Long.toString(contactId), Long.toString(contactId)});
        }
    }

    /** Values the device's provider derives on insert: a normalized number, a formatted address. */
    private static void completeData(ContentValues values) {
        String mimetype = values.getAsString(Data.MIMETYPE);
        if (Phone.CONTENT_ITEM_TYPE.equals(mimetype) && values.getAsString(Phone.NORMALIZED_NUMBER) == null
                && values.getAsString(Phone.NUMBER) != null) {
            String number = values.getAsString(Phone.NUMBER).trim();
            // This only keeps a leading plus and the digits, so "089 1234567" gives "0891234567".
            // The device's provider formats the number to E.164 using the current country, which
            // in Germany gives "+49891234567".
            values.put(Phone.NORMALIZED_NUMBER, (number.startsWith("+") ? "+" : "") + digits(number));
        } else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype)
                && TextUtils.isEmpty(values.getAsString(StructuredPostal.FORMATTED_ADDRESS))) {
            // The device's provider builds the formatted address in a locale-dependent order and
            // includes more fields, such as region and PO box. Here only street, postcode with
            // city, and country are joined, in that fixed order.
            String cityLine = join(" ", values.getAsString(StructuredPostal.POSTCODE),
                    values.getAsString(StructuredPostal.CITY));
            String address = join("\n", values.getAsString(StructuredPostal.STREET), cityLine,
                    values.getAsString(StructuredPostal.COUNTRY));
            if (!address.isEmpty()) {
                values.put(StructuredPostal.FORMATTED_ADDRESS, address);
            }
        } else if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)
                && TextUtils.isEmpty(values.getAsString(StructuredName.DISPLAY_NAME))) {
            // Only the given and family names are joined here. The device's provider also takes in
            // the prefix, middle name and suffix, and it splits a supplied display name back into
            // its parts when they are missing, which this stub never does.
            String name = join(" ", values.getAsString(StructuredName.GIVEN_NAME),
                    values.getAsString(StructuredName.FAMILY_NAME));
            if (!name.isEmpty()) {
                values.put(StructuredName.DISPLAY_NAME, name);
            }
        }
    }

    private static void completeStoredData(SQLiteDatabase db, long dataId) {
        ContentValues stored = new ContentValues();
        try (Cursor c = db.query(T_DATA, null, "_id = ?", new String[]{Long.toString(dataId)}, null, null, null)) {
            if (!c.moveToFirst()) {
                return;
            }
            for (int i = 0; i < c.getColumnCount(); i++) {
                stored.put(c.getColumnName(i), c.getString(i));
            }
        }
        ContentValues before = new ContentValues(stored);
        completeData(stored);
        if (!stored.equals(before)) {
            db.update(T_DATA, stored, "_id = ?", new String[]{Long.toString(dataId)});
        }
    }

    private static String join(String separator, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }

    private static long rawContactOfData(SQLiteDatabase db, long dataId) {
        try (Cursor c = db.query(T_DATA, new String[]{"raw_contact_id"}, "_id = ?",
                new String[]{Long.toString(dataId)}, null, null, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /**
     * Recomputes the contact of a raw contact: its display name (structured name, else phone
     * number, else e-mail address), the alternative "family, given" form and has_phone_number.
     */
    private static void refreshContact(SQLiteDatabase db, long rawId) {
        Long contactId = null;
        try (Cursor c = db.query(T_RAW, new String[]{"contact_id"}, "_id = ?",
                new String[]{Long.toString(rawId)}, null, null, null)) {
            if (c.moveToFirst()) {
                contactId = c.getLong(0);
            }
        }
        if (contactId == null) {
            return;
        }
        String displayName = null;
        String alternative = null;
        Long nameRawId = null;
        boolean hasPhone = false;
        String phone = null;
        String email = null;
        try (Cursor c = db.rawQuery("SELECT d.raw_contact_id, d.mimetype, d.data1, d.data2, d.data3 FROM "
                + T_DATA + " d JOIN " + T_RAW + " r ON d.raw_contact_id = r._id WHERE r.contact_id = ? "
                + "ORDER BY d._id", new String[]{Long.toString(contactId)})) {
            while (c.moveToNext()) {
                String mimetype = c.getString(1);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype) && displayName == null) {
                    displayName = c.getString(2);
                    String family = c.getString(4);
                    String given = c.getString(3);
                    alternative = family != null && given != null ? family + ", " + given : displayName;
                    nameRawId = c.getLong(0);
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    hasPhone = true;
                    if (phone == null) {
                        phone = c.getString(2);
                    }
                } else if (Email.CONTENT_ITEM_TYPE.equals(mimetype) && email == null) {
                    email = c.getString(2);
                }
            }
        }
        // The fallback goes straight from structured name to phone, then to e-mail. Nickname and
        // organization rows are ignored here, although the device's provider ranks them above a
        // phone number when it picks the display name.
        if (displayName == null) {
            displayName = phone != null ? phone : email;
            alternative = displayName;
            nameRawId = rawId;
        }
        ContentValues values = new ContentValues();
        values.put(Contacts.DISPLAY_NAME, displayName);
        values.put(Contacts.DISPLAY_NAME_ALTERNATIVE, alternative);
        values.put(Contacts.NAME_RAW_CONTACT_ID, nameRawId);
        values.put(Contacts.HAS_PHONE_NUMBER, hasPhone ? 1 : 0);
        values.put(Contacts.CONTACT_LAST_UPDATED_TIMESTAMP, System.currentTimeMillis());
        db.update(T_CONTACTS, values, "_id = ?", new String[]{Long.toString(contactId)});
    }

    private static String tableOf(int match) {
        switch (match) {
            case CONTACTS:
            case CONTACT_ID:
            case CONTACT_LOOKUP:
            case CONTACT_LOOKUP_ID:
                return T_CONTACTS;
            case RAW_CONTACTS:
            case RAW_CONTACT_ID:
                return T_RAW;
            case DATA:
            case DATA_ID:
            case PHONES:
            case PHONE_ID:
            case EMAILS:
            case EMAIL_ID:
            case POSTALS:
            case POSTAL_ID:
                return T_DATA;
            default:
                throw new IllegalArgumentException("Cannot write to this URL");
        }
    }

    private static List<Long> selectIds(SQLiteDatabase db, int match, Uri uri, String selection,
                                        String[] selectionArgs) {
        String table = tableOf(match);
        String view = table.equals(T_DATA) ? V_DATA : table;
        List<String> where = new ArrayList<>();
        List<String> args = new ArrayList<>();
        switch (match) {
            case CONTACT_ID:
            case RAW_CONTACT_ID:
            case DATA_ID:
            case PHONE_ID:
            case EMAIL_ID:
            case POSTAL_ID:
                where.add("_id = ?");
                args.add(uri.getLastPathSegment());
                break;
            case CONTACT_LOOKUP:
            case CONTACT_LOOKUP_ID:
                where.add("_id = ?");
                args.add(Long.toString(contactIdForLookup(db, uri.getPathSegments())));
                break;
            default:
                break;
        }
        addKind(match, where, args);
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

    private void changed(Uri uri) {
        Set<Uri> pending = mPendingNotifications.get();
        if (pending != null) {
            pending.add(uri);
            return;
        }
        Set<Uri> one = new LinkedHashSet<>();
        one.add(uri);
        mPendingNotifications.set(one);
        flushNotifications();
    }

    private void flushNotifications() {
        Set<Uri> pending = mPendingNotifications.get();
        mPendingNotifications.remove();
        if (pending == null || pending.isEmpty()) {
            return;
        }
        // Observers of the whole authority, of contacts and of data all hear of every change.
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null, false);
        getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null, false);
        getContext().getContentResolver().notifyChange(Data.CONTENT_URI, null, false);
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return Contacts.CONTENT_TYPE;
            case CONTACT_ID:
            case CONTACT_LOOKUP:
            case CONTACT_LOOKUP_ID:
                return Contacts.CONTENT_ITEM_TYPE;
            case RAW_CONTACTS:
                return RawContacts.CONTENT_TYPE;
            case RAW_CONTACT_ID:
                return RawContacts.CONTENT_ITEM_TYPE;
            case DATA:
                return Data.CONTENT_TYPE;
            case PHONES:
                return Phone.CONTENT_TYPE;
            case EMAILS:
                return Email.CONTENT_TYPE;
            case POSTALS:
                return StructuredPostal.CONTENT_TYPE;
            case PHONE_ID:
                return Phone.CONTENT_ITEM_TYPE;
            case EMAIL_ID:
                return Email.CONTENT_ITEM_TYPE;
            case POSTAL_ID:
                return StructuredPostal.CONTENT_ITEM_TYPE;
            default:
                return null;
        }
    }
}
