/*
 * Reads birthday data through content resolvers and turns cursor rows into Birthday, BirthdayType
 * and Account objects. Some methods read the app's own birthday tables under TasksContract. Others
 * read the device contacts, and these return null when the contacts permission is missing.
 * Birthday list queries are built in layers: loadBirthdaysInYear builds a date-range and name
 * filter, then loadBirthdays puts the visibility filter from getSelectionForBizCalDB and the sort
 * from getSortOrderForBizCalDB in front of it and converts each row. getSelectionForBizCalDB can
 * also add a paging bound that continues a sorted list from a start birthday, in either direction.
 */
package com.welmerel.bizcal.data.ops;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.welmerel.bizcal.data.birthday.LoadBirthdayParams;
import com.welmerel.bizcal.data.birthday.UpdateBirthdaysJobService;
import com.welmerel.bizcal.data.model.LinkedContact;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.birthday.BirthdayAccount;
import com.welmerel.bizcal.data.model.birthday.BirthdayType;
import com.welmerel.bizcal.data.model.tasks.Account;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.Util;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static and the class keeps no state; each query opens its own cursor and closes
 * it before returning whenever the cursor is non-null.
 */
public class BirthdayLoaderHelper {

    /**
     * Loads the birthday accounts, only the visible ones unless showInvisible is set.
     */
    public static List<Account> loadBirthdayAccounts(Context context, boolean showInvisible) {
        List<Account> accounts = new ArrayList<>();
        if(context == null) {
            return accounts;
        }
        // Without showInvisible only accounts with visibility 1 are returned; a null selection
        // returns every account row.
        String selection = "birthday_account_visibility=1";
        if(showInvisible) {
            selection = null;
        }
        Cursor cursor = context.getContentResolver().query(TasksContract.BirthdayAccounts.CONTENT_URI, null,
                selection, null, null);
        if(cursor != null) {
            // Rewinds to before the first row so the first moveToNext lands on row 0; the same
            // pattern is used by every loop in this class.
            cursor.moveToPosition(-1);
            while(cursor.moveToNext()) {
                Account account = new BirthdayAccount().fromCursor(cursor);
                accounts.add(account);
            }
            cursor.close();
        }
        return accounts;
    }

    /**
     * Reads one event row from the device contacts Data table by its row _ID and converts it
     * through the contact-database path of Birthday. Returns null when the contacts permission is
     * missing, for a null context, for an id of zero or less, or when no row matches. Only the
     * first matching row is used.
     */
    public static Birthday loadBirthdayFromDataIDContacts(Context context, long id) {

        if (!PermissionGroupHelper.hasContactsPermission(context)) {
            return null;
        }

        if (context == null || id <= 0) {
            return null;
        }
        String[] selectionArgs = {Long.toString(id)};
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                UpdateBirthdaysJobService.CONTACTS_EVENT_BIRTHDAY_PROJECTION, ContactsContract.Data._ID + " = ?", selectionArgs, null);
        if (cursor == null) {
            return null;
        } else if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        Birthday birthday = null;
        if (cursor.moveToFirst()) {
            // Params are built with year -1, as in the other contacts loaders here.
            LoadBirthdayParams params = new LoadBirthdayParams(context, -1);
            birthday = new Birthday().fromContactDatabaseCursor(cursor, context, params);
        }
        cursor.close();
        return birthday;
    }

    /**
     * Same shape as the contacts lookup above, but reads the app's own Birthdays table and matches
     * birthday_data_id rather than a row _ID, so no contacts permission is checked. Returns null
     * for a null context, an id of zero or less, or no match.
     */
    public static Birthday loadBirthdayFromDataID(Context context, long id) {
        if (context == null || id <= 0) {
            return null;
        }
        String[] selectionArgs = {Long.toString(id)};
        Cursor cursor = context.getContentResolver().query(TasksContract.Birthdays.CONTENT_URI,
                null, "birthday_data_id = ?", selectionArgs, null);
        if (cursor == null) {
            return null;
        } else if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        Birthday birthday = null;
        if (cursor.moveToFirst()) {
            birthday = new Birthday().fromCursor(cursor, context);
        }
        cursor.close();
        return birthday;
    }

    /**
     * Reads every row under a contact entity URI and keeps only rows whose MIME type is the
     * contacts Event item type, converting each one. Rows the conversion returns as null are
     * dropped. A missing permission gives null, while a null context or uri gives an empty list.
     */
    public static ArrayList<Birthday> loadBirthdaysFromEntity(Context context, Uri uri) {
        if (!PermissionGroupHelper.hasContactsPermission(context)) {
            return null;
        }

        ArrayList<Birthday> birthdays = new ArrayList<>();
        if(context == null || uri == null) {
            return birthdays;
        }
        String selection = ContactsContract.Data.MIMETYPE + "= ?";
        String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE};
        Cursor cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
        if(cursor != null) {
            cursor.moveToPosition(-1);
            while(cursor.moveToNext()) {
                // A fresh LoadBirthdayParams with year -1 is built for each row.
                Birthday birthday = new Birthday().fromContactDatabaseCursor(cursor, context, new LoadBirthdayParams(context, -1));
                if(birthday != null) {
                    birthdays.add(birthday);
                }
            }
            cursor.close();
        }
        return birthdays;
    }

    /**
     * Accepts only an intent whose data URI text contains "lookup", and appends the entity
     * directory so loadBirthdaysFromEntity can read that contact's event rows. Any other intent,
     * or a null one, yields an empty list; a missing permission yields null.
     */
    public static ArrayList<Birthday> loadBirthdaysFromIntent(Context context, Intent data) {

        if (!PermissionGroupHelper.hasContactsPermission(context)) {
            return null;
        }

        ArrayList<Birthday> birthdays = new ArrayList<>();
        if(context == null || data == null || data.getData() == null || !data.getData().toString().contains("lookup")) {
            return birthdays;
        }
        return loadBirthdaysFromEntity(context, Uri.withAppendedPath(data.getData(), ContactsContract.Contacts.Entity.CONTENT_DIRECTORY));
    }

    /**
     * Builds the lookup URI from contactId and lookupKey, appends the entity directory and
     * delegates to loadBirthdaysFromEntity. A null key or a contactId of zero or less gives an
     * empty list.
     */
    public static ArrayList<Birthday> loadBirthdaysFromContactId(Context context, long contactId, String lookupKey) {

        if (!PermissionGroupHelper.hasContactsPermission(context)) {
            return null;
        }

        ArrayList<Birthday> birthdays = new ArrayList<>();
        if(context == null || lookupKey == null || contactId <= 0) {
            return birthdays;
        }
        return loadBirthdaysFromEntity(context, Uri.withAppendedPath(ContactsContract.Contacts.getLookupUri(contactId, lookupKey),
                ContactsContract.Contacts.Entity.CONTENT_DIRECTORY));
    }

    /**
     * Copies the raw contact id, account type and account name of a raw contact belonging to
     * linkedContact's contact id onto birthday, then has birthday load its account id. birthday
     * must be non-null once a row is found. A null linkedContact or a missing permission leaves
     * birthday unchanged.
     */
    public static void loadFromRawContact(Context context, Birthday birthday, LinkedContact linkedContact) {

        if (!PermissionGroupHelper.hasContactsPermission(context)) {
            return;
        }

        if(linkedContact == null) {
            return;
        }
        String[] selectionArgs = new String[] {Long.toString(linkedContact.getContactId())};
        String[] projection = {ContactsContract.RawContacts._ID, ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.ACCOUNT_NAME};
        Cursor cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection,
                ContactsContract.RawContacts.CONTACT_ID + "= ?", selectionArgs, null);
        if(cursor != null) {
            // Only the first raw contact row is used, even when the contact has several.
            if(cursor.moveToFirst()) {
                birthday.rawContactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContacts._ID));
                birthday.setAccountType(cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE)));
                birthday.setAccountName(cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME)));
            }
            cursor.close();
            // Runs whenever a cursor was obtained, even if no raw contact row matched.
            birthday.loadAccountId(context);
        }
    }

    /**
     * @param context A context.
     * @return A BirthdayType array.
     */
    public static BirthdayType[] loadBirthdayTypes(Context context) {
        // Passing true loads every type, visible or not.
        return loadInvisibleBirthdayTypes(context, true);
    }
    /**
     * @param context A context.
     * @param showInvisible If true, all types are loaded, otherwise only the invisible ones.
     * @return A BirthdayType array.
     */
    public static BirthdayType[] loadInvisibleBirthdayTypes(Context context, boolean showInvisible) {
        List<BirthdayType> types = new ArrayList<>();
        String selection = null;
        // In invisible-only mode the query filters on visibility 0; either way the rows are
        // ordered by type index, ascending.
        if(!showInvisible) {
            selection = "birthdaytype_visibility = 0";
        }
        Cursor cursor = context.getContentResolver().query(TasksContract.BirthdayTypes.CONTENT_URI, null, selection, null,
                "birthdaytype_type ASC");
        if(cursor != null) {
            cursor.moveToPosition(-1);
            while(cursor.moveToNext()) {
                BirthdayType type = new BirthdayType().fromCursor(context, cursor);
                types.add(type);
            }
            cursor.close();
        }
        // A null cursor or an empty result gives an empty array, not null.
        return types.toArray(new BirthdayType[0]);
    }

    /**
     * Returns the first stored type row whose type index matches, optionally requiring visibility
     * 1. When no row matches, it falls back to the default that BirthdayType builds for that type.
     */
    public static BirthdayType loadType(Context context, BirthdayType.Type type, boolean localVisibleOnly) {
        String selection =  "birthdaytype_type = " + Integer.toString(type.getIndex());
        if (localVisibleOnly) {
            selection += " AND birthdaytype_visibility = 1";
        }
        BirthdayType balanceType = null;
        Cursor cursor = context.getContentResolver().query(TasksContract.BirthdayTypes.CONTENT_URI, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                balanceType = new BirthdayType().fromCursor(context, cursor);
            }
            cursor.close();
        }
        if (balanceType != null) {
            return balanceType;
        } else {
            return new BirthdayType().getDefaultFromType(context, type);
        }
    }

    /**
     * Loads the birthdays that fall between two month/day points, optionally filtered by name, and
     * hands the selection to loadBirthdays with params for the given year. The month arguments
     * firstDayOfYear and lastDayOfYear are 0-based, matching the full-year check against 0 and 11.
     * A null text means no name filter.
     */
    public static ArrayList<Birthday> loadBirthdaysInYear(Context context, boolean otherAccountsOnly,
                                                          boolean includeInvisibleTypes, boolean includeInvisibleAccounts,
                                                          int sortOrder, String text,
                                                          int year, int firstDayOfMonth, int firstDayOfYear, int lastDayOfMonth, int lastDayOfYear) {
        //in non-leap years a range ending on February 28 also includes birthdays on February 29
        if (!DateTimeUtil.isLeapYear(year) && lastDayOfYear == 1 && lastDayOfMonth == 28) {
            lastDayOfMonth = 29;
        }

        // An empty selection means no date filter, which is the case when the range covers month 0
        // day 1 through month 11 day 31.
        String selection = "";

        //if not all days of the year are visible:
        if(firstDayOfMonth != 1 || firstDayOfYear != 0 || lastDayOfMonth != 31 || lastDayOfYear != 11) {
            // Three alternatives: any month strictly between the end months; when the start and
            // end month are equal, that month within the day range; when they differ, the start
            // month from firstDayOfMonth on and the end month up to lastDayOfMonth. Example: month
            // 2 day 15 to month 4 day 10 matches all of month 3, days 15 and later of month 2, and
            // days 10 and earlier of month 4.
            selection = "((birthday_month"
                    + " > " + firstDayOfYear + " AND birthday_month"
                    + " < " + lastDayOfYear + ") OR ("
                    + firstDayOfYear + " = " + lastDayOfYear + " AND birthday_month = " + firstDayOfYear
                    + " AND birthday_day_of_month >= " + firstDayOfMonth
                    + " AND birthday_day_of_month <= " + lastDayOfMonth + ") OR ("
                    + firstDayOfYear + " <> " + lastDayOfYear + " AND("
                    + "(birthday_month = " + firstDayOfYear + " AND birthday_day_of_month >= " + firstDayOfMonth + ")"
                    + " OR (birthday_month = " + lastDayOfYear + " AND birthday_day_of_month <= " + lastDayOfMonth + ")"
                    + ")))";
        }

        ArrayList<String> argsList = null;
        if(text != null) {
            // An empty search string returns an empty list at once instead of matching every name.
            if("".equals(text)) {
                return new ArrayList<>();
            }
            if(!TextUtils.isEmpty(selection)) selection += " AND ";
            selection += "(birthday_name LIKE ?)";
            argsList = new ArrayList<>();
            // The text is bound as a LIKE argument wrapped in % so it matches anywhere in the
            // name. loadBirthdays appends both this selection and this argument after its own, so
            // the placeholder and the argument stay in the same order.
            argsList.add("%" + text + "%");
        }
        return loadBirthdays(context, new LoadBirthdayParams(context, year), otherAccountsOnly, includeInvisibleTypes, includeInvisibleAccounts, sortOrder, selection, argsList);
    }

    /**
     * Queries the app's Birthdays table with the visibility filter from getSelectionForBizCalDB,
     * joined by AND to the caller's selection and sorted by sortOrder, then converts each row with
     * params. Returns null for a null context, a null cursor or no matching rows, so callers must
     * handle null as well as a list. A null params is replaced by one with year -1.
     */
    public static ArrayList<Birthday> loadBirthdays(Context context, LoadBirthdayParams params, boolean otherAccountsOnly,
                                                     boolean includeInvisibleTypes, boolean includeInvisibleAccounts, int sortOrder, String selection, List<String> selectionArgs) {
        if(context == null) {
            return null;
        }
        if(params == null) {
            params = new LoadBirthdayParams(context, -1);
        }

        // With null text the helper returns a single element, the selection. After that element is
        // removed, args is empty and only the caller's arguments remain.
        ArrayList<String> args = getSelectionForBizCalDB(includeInvisibleTypes, includeInvisibleAccounts, otherAccountsOnly, null);
        String fullSelection = args.remove(0);
        if(selectionArgs != null) {
            args.addAll(selectionArgs);
        }
        String[] selectionArgsArray = args.toArray(new String[0]);

        if(!TextUtils.isEmpty(selection)) {
            if(!TextUtils.isEmpty(fullSelection)) fullSelection += " AND ";
            fullSelection += selection;
        }
        
        String sort = getSortOrderForBizCalDB(sortOrder);
        Cursor cursor = context.getContentResolver().query(TasksContract.Birthdays.CONTENT_URI, null, fullSelection, selectionArgsArray, sort);

        if(cursor == null) {
            return null;
        } else if(cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        ArrayList<Birthday> birthdays = new ArrayList<>();
        // One Gson instance is reused for every row.
        Gson gson = Util.getSimpleGson();
        cursor.moveToPosition(-1);
        while(cursor.moveToNext()) {
            Birthday birthday = new Birthday().fromCursor(cursor, context, params, gson);
            // A birthday that has a year is kept only if its computed newAge is zero or more; a
            // converted birthday without a year is always kept.
            if(birthday != null && (!birthday.isWithYear() || birthday.newAge >= 0)) {
                birthdays.add(birthday);
            }
        }
        cursor.close();
        return birthdays;
    }

    public static String getSortOrderForBizCalDB(int sortOrder) {
        // Uses orderASCENDING 0, the default direction described below.
        return getSortOrderForBizCalDB(sortOrder, 0);
    }

    /**
     * Builds an ORDER BY clause; sortOrder -1 returns null, so the provider's default order
     * applies. Types 1, 3 and 6 sort ascending unless orderASCENDING is 1, and every other type
     * does the reverse. Example: (4, 0) gives birthday_name COLLATE NOCASE DESC, while (3, 0)
     * gives the same clause with ASC.
     */
    public static String getSortOrderForBizCalDB(int sortOrder, int orderASCENDING) {
        if(sortOrder == -1) {
            return null;
        }

        String order;
        if(sortOrder == 3 || sortOrder == 1 || sortOrder == 6) {
            if(orderASCENDING == 1) {
                order = "DESC";
            } else {
                order = "ASC";
            }
        } else {
            if(orderASCENDING == 1) {
                order = "ASC";
            } else {
                order = "DESC";
            }
        }

        String sortField;

        // Types 5 and 6 order by year first, types 3 and 4 by name alone, and any other type by
        // month and day with the year ignored. Every key uses the same direction, and names
        // compare case-insensitively.
        switch (sortOrder) {
            case 5:
            case 6:
                sortField = "birthday_year " + order
                        + ", birthday_month " + order
                        + ", birthday_day_of_month " + order
                        + ", birthday_name COLLATE NOCASE " + order;
                break;
            case 3:
            case 4:
                sortField = "birthday_name COLLATE NOCASE " + order;
                break;
            default:
                sortField = "birthday_month " + order
                        + ", birthday_day_of_month " + order
                        + ", birthday_name COLLATE NOCASE " + order;
                break;
        }
        return sortField;
    }

    /**
     * Returns an ArrayList<String> that can directly be passed as an argument to the contentResolver query.
     * The first element (cast it to a String) is the selection, the rest are selectionArgs.
     */
    public static ArrayList<String> getSelectionForBizCalDB(boolean includeHidden, boolean includeInvisible, boolean otherAccountsOnly, String text) {
        // Shorthand with paging turned off: direction and sortType are -1, so only the visibility,
        // trash and text filters apply.
        return getSelectionForBizCalDB(includeHidden, includeInvisible, otherAccountsOnly, -1, null, -1, -1, -1, -1, text);
    }

    /**
     * Returns an ArrayList<String> that can directly be passed as an argument to the contentResolver query.
     * The first element (cast it to a String) is the selection, the rest are selectionArgs.
     */
    public static ArrayList<String> getSelectionForBizCalDB(boolean includeHidden, boolean includeInvisible, boolean otherAccountsOnly, int direction, String startName,
                                                           int startDayOfMonth, int startMonth, int startYear, int sortType, String text) {
        // When includeHidden is false only visible birthday types are kept. When includeInvisible
        // is false only visible accounts are kept. otherAccountsOnly excludes rows with
        // birthday_trashed set. The conditions are joined with AND, and an empty string means no
        // filter.
        String selection = "";
        if(!includeHidden) {
            selection += "birthdaytype_visibility=1";
        }
        if(!includeInvisible) {
            if (selection.length() > 0) {
                selection += " AND ";
            }
            selection += " (birthday_account_visibility = 1)";
        }

        if(otherAccountsOnly) {
            if(selection.length() > 0) {
                selection += " AND ";
            }
            selection += "(birthday_trashed = 0)";
        }

        // Apostrophes are doubled because startName is placed inside single-quoted SQL literals
        // below; for example a'b becomes a''b.
        if(startName != null) startName = startName.replaceAll("'", "''");

        // The paging bound is added only when both direction and sortType are given. Direction 0
        // and 1 select the two sides of the start birthday.
        if(direction != -1 && sortType != -1) {
            // these sort types page in the opposite direction
            if(sortType == 2 || sortType == 4 || sortType == 6) {
                // Flips the direction, so 0 becomes 1 and 1 becomes 0.
                direction++;
                direction %= 2;
            }
            // Name sorts bound by name only, case-insensitively: direction 0 keeps names at or
            // after startName, and 1 keeps names before it. With no startName nothing is added.
            if(sortType == 3 || sortType == 4) {
                if(startName != null) {
                    if(selection.length() > 0) {
                        selection += " AND ";
                    }
                    if(direction == 0) {
                        selection += "upper(birthday_name) >= upper('" + startName + "')";
                    } else {
                        selection += "upper(birthday_name) < upper('" + startName + "')";
                    }
                }
            } else if(sortType == 5 || sortType == 6) {
                // Year-aware sorts. Direction 0 keeps birthdays on or before the start date,
                // comparing year, then month, then day, with startName breaking ties on the exact
                // date. Example: startYear Y, month 5, day 10 keeps any year before Y, months
                // before 5 in Y, days before 10 in month 5 of Y, and on day 10 the names at or
                // after startName.
                if(direction == 0) {
                    if(selection.length() > 0) {
                        selection += " AND ";
                    }
                    if(startName != null) {
                        selection += "((birthday_month"
                                + " = " + startMonth
                                + " AND birthday_day_of_month"
                                + " < " + startDayOfMonth
                                + " AND birthday_year"
                                + " = " + startYear
                                + ") OR ("
                                + "birthday_month"
                                + " = " + startMonth
                                + " AND birthday_day_of_month"
                                + " = " + startDayOfMonth
                                + " AND birthday_year"
                                + " = " + startYear
                                + " AND upper(birthday_name"
                                + ") >= upper('" + startName + "')"
                                + ") OR ("
                                + "birthday_month"
                                + " < " + startMonth + " AND birthday_year"
                                + " = " + startYear + ") OR ("
                                + "birthday_year < "
                                + startYear + "))";
                    } else {
                        // Without a name, the whole start day is included on this side.
                        selection += "((birthday_month"
                                + " = " + startMonth
                                + " AND birthday_day_of_month"
                                + " <= " + startDayOfMonth
                                + " AND birthday_year"
                                + " = " + startYear
                                + ") OR (birthday_month"
                                + " < " + startMonth + " AND birthday_year"
                                + " = " + startYear + ") OR ("
                                + "birthday_year < "
                                + startYear + "))";
                    }
                } else if(direction == 1) {
                    // Mirror of the branch above: later years, later months of the start year,
                    // later days of the start month, and on the exact date the names before
                    // startName.
                    if(selection.length() > 0) {
                        selection += " AND ";
                    }
                    if(startName != null) {
                        selection += "((birthday_month"
                                + " = " + startMonth
                                + " AND birthday_day_of_month"
                                + " > " + startDayOfMonth
                                + " AND birthday_year"
                                + " = " + startYear
                                + ") OR ("
                                + "birthday_month"
                                + " = " + startMonth
                                + " AND birthday_day_of_month"
                                + " = " + startDayOfMonth
                                + " AND birthday_year"
                                + " = " + startYear
                                + " AND upper(birthday_name"
                                + ") < upper('" + startName + "')"
                                + ") OR ("
                                + "birthday_month > "
                                + startMonth + " AND birthday_year"
                                + " = " + startYear + ") OR ("
                                + "birthday_year > "
                                + startYear + "))";
                    } else {
                        // Without a name the start day is excluded here, so it appears only on the
                        // direction 0 side.
                        selection += "((birthday_month"
                                + " = " + startMonth
                                + " AND birthday_day_of_month"
                                + " > " + startDayOfMonth
                                + " AND birthday_year"
                                + " = " + startYear
                                + ") OR (birthday_month"
                                + " > " + startMonth + " AND birthday_year"
                                + " = " + startYear + ") OR ("
                                + "birthday_year > "
                                + startYear + "))";
                    }
                }
            } else {
                // The remaining sorts compare month and day only, ignoring year. Direction 0 keeps
                // dates after the start, plus names at or after startName on the start date.
                // Direction 1 keeps earlier dates, plus names before startName on the start date.
                if(selection.length() > 0) {
                    selection += " AND ";
                }
                if (direction == 0) {
                    if(startName != null) {
                        selection += "((birthday_month"
                                + " = " + startMonth + " AND "
                                + "birthday_day_of_month > " + startDayOfMonth
                                + ") OR (birthday_month"
                                + " > " + startMonth
                                + ") OR ("
                                + "birthday_month"
                                + " = " + startMonth
                                + " AND birthday_day_of_month"
                                + " = " + startDayOfMonth
                                + " AND upper(birthday_name"
                                + ") >= upper('" + startName + "')))";
                    } else {
                        // Without a name, direction 0 includes the whole start day and direction 1
                        // below excludes it.
                        selection += "((birthday_month"
                                + " = " + startMonth
                                + " AND birthday_day_of_month"
                                + " >= " + startDayOfMonth
                                + ") OR ("
                                + "birthday_month"
                                + " > " + startMonth + "))";
                    }
                } else {
                    if(startName != null) {
                        selection += "((birthday_month"
                                + " = " + startMonth + " AND "
                                + "birthday_day_of_month < " + startDayOfMonth
                                + ") OR (birthday_month"
                                + " < " + startMonth
                                + ") OR ("
                                + "birthday_month"
                                + " = " + startMonth
                                + " AND birthday_day_of_month"
                                + " = " + startDayOfMonth
                                + " AND upper(birthday_name"
                                + ") < upper('" + startName + "')))";
                    } else {
                        selection += "((birthday_month"
                                + " = " + startMonth
                                + " AND birthday_day_of_month"
                                + " < " + startDayOfMonth
                                + ") OR ("
                                + "birthday_month"
                                + " < " + startMonth + "))";
                    }
                }
            }
        }
        // Element 0 is always the selection, possibly empty. When text is given, the selection
        // also gets a LIKE on name or description joined by AND, and the wrapped text is added
        // twice, once for each placeholder.
        ArrayList<String> argsList = new ArrayList<>();
        if(text != null) {
            String likeText = "%" + text + "%";
            if(selection.length() > 0) {
                selection += " AND ";
            }
            argsList.add(selection + "("
                    + "birthday_name"
                    + " LIKE ? OR "
                    + "birthday_description"
                    + " LIKE ?"
                    + ")");
            argsList.add(likeText);
            argsList.add(likeText);
        } else {
            argsList.add(selection);
        }
        return argsList;
    }
}
