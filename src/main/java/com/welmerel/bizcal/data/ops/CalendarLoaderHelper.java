/*
 * Queries the Android calendar provider for calendars and calendar accounts and wraps the rows in
 * CalendarModel objects. getCalendarCursor is the shared query that hides deleted calendars unless
 * trash is requested, and it can narrow the query to a single calendar id. The list loaders build
 * on it, while loadCalendar and loadGoogleAccountsFromCalendars query the provider directly.
 * loadCalendarsList orders calendars by account type in SQL, filters hidden writable calendars,
 * and can move favorites to the front in memory afterwards.
 */
package com.welmerel.bizcal.data.ops;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.text.TextUtils;

import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.util.EventUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CalendarLoaderHelper {

    public static Cursor getCalendarCursor(Context context, String[] projection, String where, String[] selectionArgs, String sortOrder, boolean includeTrash) {
        // Covers all calendars by passing calendarId -1.
        return getCalendarCursor(context, projection, where, selectionArgs, sortOrder, includeTrash, -1);
    }

    /**
     * Returns the open cursor, which the caller must close. When includeTrash is false, DELETED ==
     * 0 is ANDed onto where, or becomes where if it was empty.
     */
    public static Cursor getCalendarCursor(Context context, String[] projection, String where, String[] selectionArgs, String sortOrder, boolean includeTrash, long calendarId) {
        if (!includeTrash) {
            if (TextUtils.isEmpty(where)) {
                where = Calendars.DELETED + " == 0";
            } else {
                where += " AND " + Calendars.DELETED + " == 0";
            }
        }

        Uri calendarUri = Calendars.CONTENT_URI;
        // A real id narrows the query to that calendar's item URI; -1 keeps the whole table.
        if (calendarId != -1) {
            calendarUri = ContentUris.withAppendedId(Calendars.CONTENT_URI, calendarId);
        }

        return context.getContentResolver().query(calendarUri, projection, where, selectionArgs, sortOrder);
    }

    /**
     * Collects the distinct names of com.google accounts that own at least one calendar. Returns
     * null, not an empty array, for a null context, a null cursor or no such calendar.
     */
    public static Account[] loadGoogleAccountsFromCalendars(Context context) {
        if(context == null) {
            return null;
        }

        String[] projection = new String[] {Calendars.ACCOUNT_NAME};
        String selection = Calendars.ACCOUNT_TYPE + " = ?";
        String[] selectionArgs = new String[] {"com.google"};
        Cursor cursor = context.getContentResolver().query(Calendars.CONTENT_URI, projection, selection, selectionArgs, Calendars.ACCOUNT_NAME + " ASC");
        if(cursor == null) {
            return null;
        }
        List<Account> accountsList = new ArrayList<>();
        cursor.moveToPosition(-1);
        String previousName = "";
        // Rows come sorted by account name, so repeats sit next to each other, and comparing with
        // the previous name keeps one Account per name. Example: names a, a, b give two accounts.
        while(cursor.moveToNext()) {
            String accountName = cursor.getString(0);
            if(!previousName.equals(accountName)) {
                accountsList.add(new Account(accountName, "com.google"));
                previousName = accountName;
            }
        }

        cursor.close();
        if(accountsList.size() > 0) {
            return accountsList.toArray(new Account[0]);
        } else {
            return null;
        }
    }

    /**
     * Loads one calendar by id, or returns null when none matches. With writableOnly it also
     * requires an access level above CAL_ACCESS_OVERRIDE. This query does not go through
     * getCalendarCursor, so deleted calendars are not filtered out here.
     */
    @SuppressLint("MissingPermission")
    public static CalendarModel loadCalendar(Context context, String calendarId, boolean writableOnly) {

        CalendarModel model = null;

        String selection = Calendars._ID + " = ?";
        if (writableOnly) {
            selection += " AND " + Calendars.CALENDAR_ACCESS_LEVEL + " > " + CalendarContract.Calendars.CAL_ACCESS_OVERRIDE;
        }

        Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, null, selection, new String[]{calendarId}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                model = new CalendarModel().fromCursor(context, cursor);
            }
            cursor.close();
        }
        return model;
    }

    /**
     * Loads the calendars of the calendar provider as an array.
     */
    public static CalendarModel[] loadCalendars(Context context, boolean writableOnly, boolean sortAccountsFirst, boolean favoritesFirst) {
        return loadCalendarsList(context, writableOnly, sortAccountsFirst, favoritesFirst, false).toArray(new CalendarModel[0]);
    }

    /**
     * Lists calendars sorted in SQL, drops hidden calendars when only writable ones are wanted,
     * and can move favorites to the front. keepVisible is passed as includeTrash, so when it is
     * true deleted calendars are included too. A null cursor yields an empty list.
     */
    public static ArrayList<CalendarModel> loadCalendarsList(Context context, boolean writableOnly, boolean sortAccountsFirst, boolean favoritesFirst, boolean keepVisible) {
        String selection = null;
        if (writableOnly) {
            selection = CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " > " + CalendarContract.Calendars.CAL_ACCESS_OVERRIDE;
        }
        
        String sortOrder;
        if(sortAccountsFirst) {
            // Ranks com.google accounts first, then account types containing eas, then those
            // containing exchange, then every unmatched type (ELSE 3). Local and other holiday,
            // school-holiday and remaining local accounts come last, at ranks 4 to 9. Ties break
            // by account name, then highest access level, then display name.
            sortOrder = "CASE WHEN " + Calendars.ACCOUNT_TYPE + " = 'com.google' THEN 0 "
                    + "WHEN " + Calendars.ACCOUNT_TYPE + " LIKE '%eas%' THEN 1 "
                    + "WHEN " + Calendars.ACCOUNT_TYPE + " LIKE '%exchange%' THEN 2 "
                    + "WHEN " + Calendars.ACCOUNT_TYPE + " = 'LOCAL' AND " + Calendars.ACCOUNT_NAME + " LIKE '%holidays_account%' THEN 4 "
                    + "WHEN " + Calendars.ACCOUNT_TYPE + " = 'com.htc.pcsc' AND " + Calendars.ACCOUNT_NAME + " LIKE '%holidays_account%' THEN 5 "
                    + "WHEN " + Calendars.ACCOUNT_TYPE + " = 'LOCAL' AND " + Calendars.ACCOUNT_NAME + " LIKE '%school_holidays%' THEN 6 "
                    + "WHEN " + Calendars.ACCOUNT_TYPE + " = 'com.htc.pcsc' AND " + Calendars.ACCOUNT_NAME + " LIKE '%school_holidays%' THEN 7 "
                    + "WHEN " + Calendars.ACCOUNT_TYPE + " = 'LOCAL' AND " + Calendars.ACCOUNT_NAME + " NOT LIKE '%holidays_account%' THEN 8 "
                    + "WHEN " + Calendars.ACCOUNT_TYPE + " = 'com.htc.pcsc' AND " + Calendars.ACCOUNT_NAME + " NOT LIKE '%holidays_account%' THEN 9 "
                    + "ELSE 3 END ASC, " + Calendars.ACCOUNT_NAME + " ASC, " + Calendars.CALENDAR_ACCESS_LEVEL + " DESC, " + Calendars.CALENDAR_DISPLAY_NAME + " ASC";
        } else {
            sortOrder = Calendars.CALENDAR_DISPLAY_NAME + " ASC";
        }

        Cursor cursor = getCalendarCursor(context, null, selection, null, sortOrder, keepVisible);
        if(cursor != null) {

            // Looked up once before the loop and passed to each row's conversion.
            boolean deviceHasEMUIRom =  EventUtil.deviceHasEmuiRom();

            final ArrayList<CalendarModel> hiddenCalendars = new ArrayList<>();
            ArrayList<CalendarModel> list = new ArrayList<>();
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                CalendarModel calendar = new CalendarModel().fromCursor(context, cursor, deviceHasEMUIRom);


                // Every calendar is kept unless writableOnly is set and its favorite value is -1
                // or lower. Such a calendar is kept only if it is visible, the default event
                // calendar or the last used one; otherwise it is set aside.
                if (!writableOnly || calendar.getFavorite() > -1) {
                    list.add(calendar);
                } else {
                    //Add the calendar to the list if:
                    //it is visible OR
                    //it is the default calendar (for event creation) OR
                    //it is the last used calendar (for event creation)
                    if (calendar.isVisible()) {
                        list.add(calendar);
                    } else if(calendar.getId().equals(Long.toString(Settings.EventDefaults.getStandardCalendar(context)))) {
                        list.add(calendar);
                    } else if(calendar.getId().equals(Long.toString(SettingsHelper.Eventdefaults.getLastUsedCalendarId(context)))) {
                        list.add(calendar);
                    } else {
                        hiddenCalendars.add(calendar);
                    }
                }
            }
            cursor.close();

            // If filtering left the list empty, the set-aside hidden calendars are returned
            // instead, without the favorites sort.
            if(list.size() == 0) {
                return hiddenCalendars;
            }


            if (favoritesFirst) {
                // Sort according to favorite value
                Collections.sort(list, new Comparator<CalendarModel>() {
                    @Override
                    public int compare(CalendarModel lhs, CalendarModel rhs) {
                        // Calendars whose favorite value is not -1 come before the rest, lower
                        // values first. Equal values, and two calendars with -1, fall back to name
                        // order. Example: favorites 2, -1 and 0 sort as 0, 2, then -1.
                        if (lhs.getFavorite() != -1 && rhs.getFavorite() != -1) {
                            if (lhs.getFavorite() > rhs.getFavorite()) {
                                return 1;
                            } else if (lhs.getFavorite() < rhs.getFavorite()) {
                                return -1;
                            }
                        } else if (lhs.getFavorite() != -1) {
                            return -1;
                        } else if (rhs.getFavorite() != -1) {
                            return 1;
                        }
                        return lhs.getName().compareTo(rhs.getName());
                    }
                });
            }
            return list;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Loads all School Holidays calendars in the calendar provider
     */
    public static ArrayList<CalendarModel> loadSchoolHolidaysCalendars(Context context) {
        // Finds calendars whose account name contains school_holidays, excluding deleted ones.
        // Returns an empty list when the cursor is null or nothing matches.
        ArrayList<CalendarModel> calendars = new ArrayList<>();

        String selection = Calendars.ACCOUNT_NAME + " LIKE '%school_holidays%'";
        Cursor cursor = getCalendarCursor(context, null, selection, null, null, false);
        if(cursor != null) {
            cursor.moveToPosition(-1);
            while(cursor.moveToNext()) {
                // Passes false for the device flag that loadCalendarsList looks up.
                CalendarModel calendar = new CalendarModel().fromCursor(context, cursor, false);
                calendars.add(calendar);
            }
            cursor.close();
        }
        return calendars;
    }
}
