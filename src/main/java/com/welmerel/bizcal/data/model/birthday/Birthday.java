/*
 * Builds one dated contact event (birthday, anniversary, wedding day, name day or another type)
 * and moves it between three stores: the contacts provider's event rows, the app's own birthdays
 * table and older calendar events. The from*Cursor methods fill this instance from a row. Contact
 * dates are tried against a shared static list of date formats, which initDateFormats widens once
 * with localized patterns. setYear then places the yearly date in a chosen year, which sets
 * begin/end, the Julian days, the ages and the title. Writing goes through toValues for the
 * birthdays table and toValuesData for a contacts Data row. save, saveBirthdays and
 * insertBirthdays use the who bit flags to pick the target. They start the operations through
 * CalendarQueryHandler when the current thread has a Looper, and otherwise hand the values or
 * operations back to the caller. The Parcel constructor and writeToParcel must read and write
 * fields in the same order.
 */
package com.welmerel.bizcal.data.model.birthday;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;

import com.welmerel.bizcal.data.birthday.LoadBirthdayParams;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.LinkedContact;
import com.welmerel.bizcal.data.ops.BirthdayLoaderHelper;
import com.welmerel.bizcal.data.ops.BulkOperation;
import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.data.ops.CalendarQueryHandler;
import com.welmerel.bizcal.data.provider.TasksContract.BirthdayAccounts;
import com.welmerel.bizcal.data.provider.TasksContract.Birthdays;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.util.ColorUtil;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.DateTimeUtil.UTCSimpleDateFormat;
import com.welmerel.bizcal.util.NotificationChannelUtil;
import com.welmerel.bizcal.util.Util;
import com.codetroopers.betterpickers.datepicker.DateView;
import com.dftsoft.fopz.app.R;
import com.google.gson.Gson;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * A yearly event that may be linked to a contact; inherits timing, color and collection fields
 * from BaseItem and presents itself as a read-only all-day item.
 */
public class Birthday extends BaseItem {

    /**
     * Base parse formats, tried in array order; the first one that parses wins. Index 0
     * ("yyyy-MM-dd") and index 1 ("--MM-dd") also format the stored date with and without a year,
     * so these two positions must not move. The array is static and shared by every instance.
     */
    private static UTCSimpleDateFormat[] dateFormats = {new UTCSimpleDateFormat("yyyy-MM-dd"),
            new UTCSimpleDateFormat("--MM-dd"), new UTCSimpleDateFormat("dd.MM.yyyy"),
            new UTCSimpleDateFormat("yyyyMMdd"), new UTCSimpleDateFormat("dd/MM/yyyy")};
    /**
     * Month-name patterns, each combined with every locale in dateLocales by initDateFormats; 20
     * patterns in all.
     */
    private static final String[] DATE_FORMATS_LANGUAGE_PATTERNS = {"MMM d, yyyy", "MMM dd, yyyy", "dd/MMM/yyyy",
            "d MMM. yyyy", "d MMMM. yyyy", "d. MMM. yyyy", "d. MMM yyyy", "d. MMMM yyyy",
            "dd MMM yyyy", "dd MMMM yyyy", "dd MMM. yyyy", "dd MMMM. yyyy", "dd. MMM yyyy", "dd. MMMM yyyy", "dd. MMM. yyyy", "dd. MMMM. yyyy",
            "dd yyyy MMM", "d yyyy MMM", "dd yyyy MMMM", "d yyyy MMMM"};
    /**
     * Nine locales for the month-name patterns; initDateFormats moves the device default to the
     * front so its month names are tried first.
     */
    private static ArrayList<Locale> dateLocales =
                new ArrayList<>(Arrays.asList(Locale.US, Locale.GERMANY, Locale.FRANCE, Locale.ITALY, new Locale("es", "ES"), new Locale("cs", "CZ"), new Locale("pl", "PL"), new Locale("ru", "RU"), Locale.JAPAN));
    public String sourceId;
    /**
     * -1 marks "no contact"; save treats contactId -1 together with an empty lookupKey as an event
     * with no contact.
     */
    public long contactId = -1;
    public long rawContactId = -1;
    /**
     * -1 means no contacts Data row exists yet; save and
     * getSaveContentProviderOperationsContactsContract then insert instead of update.
     */
    public long dataId = -1;
    public String lookupKey;
    public String name = null;
    /**
     * Stored date text, rewritten by toValues and setDtstart as "yyyy-MM-dd" when withYear is set,
     * otherwise as "--MM-dd".
     */
    public String date;
    /**
     * Zero-based Calendar month, e.g. March is 2.
     */
    public int month;
    /**
     * -1 when the event has no year; fromCursor derives withYear from this value.
     */
    public int year = -1;
    public int dayOfMonth;
    /**
     * Year the item was last placed in by setYear; updateBirthday reuses it.
     */
    private int viewYear;
    /**
     * age is newAge minus one while the date has not yet come in the current month and day,
     * otherwise equal to newAge.
     */
    public int age;
    public int newAge;
    public BirthdayType.Type type;
    public String label;
    public boolean trashed = false;
    /**
     * False for events without a known year; it changes how the date is formatted and whether
     * titles show an age.
     */
    private boolean withYear = true;

    /**
     * New items start on the local placeholder account until loadAccountId or a cursor sets
     * another one.
     */
    public Birthday() {
        super();
        setAccountId("__local_birthday_account__");
    }

    /**
     * Fills this instance from a contacts Data cursor and returns it, or returns null when the
     * date is null, is one of two rejected literals, or matches no format. With params null, a
     * fresh UTC calendar is used and type, collection and color stay unset; if type is still null,
     * the year is then dropped.
     */
    public Birthday fromContactDatabaseCursor(Cursor cursor, Context context, LoadBirthdayParams params) {

        // Runs before parsing so that the localized month-name formats are already in the static
        // array.
        initDateFormats();

        name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
        contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
        rawContactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
        dataId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
        // If _ID equals the contact id and the cursor has a data_id column, the data row id is
        // read from that column instead.
        if (contactId == dataId && cursor.getColumnIndex("data_id") != -1)
            dataId = cursor.getLong(cursor.getColumnIndex("data_id"));
        sourceId = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.SOURCE_ID));
        accountType = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
        accountName = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
        label = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.LABEL));
        date = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.DATA1));
        String photoThumbUri = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHOTO_THUMBNAIL_URI));
        linkedContact = new LinkedContact(name, contactId, photoThumbUri);

        int typeInt = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));

        Calendar calendar;
        // The params supply the shared calendar and the known birthday types; the event's TYPE
        // value and label choose the type, collection and color.
        if (params != null) {
            calendar = params.calendar;

            BirthdayType birthdayType = BirthdayType.getTypeFromContactsDataType(params.birthdayTypes, typeInt, context, label);
            type = birthdayType.getType();
            collectionId = birthdayType.getId();
            collectionColor = type.getColor(context);
            color = collectionColor;
            // Forces full opacity and keeps RGB, e.g. 0x80FF0000 becomes 0xFFFF0000.
            if (Color.alpha(color) < 255)
                color = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
        }
        else {
            calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        }


        boolean parsed = false;

        if (date != null && dateFormats != null) {

            // Drops the last three characters when the text ends in "г.", e.g. "12.03.1985 г."
            // becomes "12.03.1985", so a numeric format can match.
            if (date.length() > 0 && date.endsWith("г.")) date = date.substring(0, date.length() - 3);

            // These two literal dates are never parsed, so parsed stays false and the method
            // returns null.
            if (!"2001001".equals(date) && !"45010101".equals(date)) {

                // Tries the formats in order and swallows each ParseException; a format that
                // matches ends the loop through the break.
                for (int i = 0; i < dateFormats.length; i++) {
                    try {
                        if (dateFormats[i] != null) {
                            calendar.setTime(dateFormats[i].parse(date));
                            // "--MM-dd" parses in 1970, which has no February 29, so its day is
                            // read in leap year 2000, e.g. "--02-29" as "2000-02-29".
                            if (i == 1)
                                calendar.setTime(dateFormats[0].parse("2000" + date.substring(1)));
                            calendar.set(Calendar.HOUR, 0);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.MILLISECOND, 0);

                            // Only day and month are kept unconditionally; the year depends on the
                            // format and the type below.
                            dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                            month = calendar.get(Calendar.MONTH);

                            // "--MM-dd" input, an unknown type and every name day are stored
                            // without a year.
                            if (i == 1 || type == null || type == BirthdayType.Type.NAME_DAY) {
                                withYear = false;
                                year = -1;
                            }
                            else {
                                year = calendar.get(Calendar.YEAR);
                                // For types other than birthday, year 1900 means "no year";
                                // toValuesData writes 1900 for such dates, so the two sides stay
                                // consistent.
                                if (year == 1900 && type != BirthdayType.Type.BIRTHDAY) {
                                    withYear = false;
                                    year = -1;
                                }
                            }

                            parsed = true;
                            break;
                        }
                    }
                    catch (ParseException ignored) {}
                }
            }
        }
        else {
            return null;
        }

        // No format matched the date text.
        if (!parsed) {
            return null;
        }

        return this;
    }

    // Appends the localized patterns for all date locales to the base formats (only once)
    private void initDateFormats() {
        // More than the five base formats means the array was already widened, so the expansion
        // happens only once per process.
        if(dateFormats == null || dateFormats.length > 5) {
            return;
        }
        if(DATE_FORMATS_LANGUAGE_PATTERNS == null) {
            return;
        }

        // Removing before inserting at index 0 keeps the default locale from appearing twice. If
        // the default is one of the nine, the list stays at 9 entries (5 + 9 × 20 = 185 formats);
        // otherwise it grows to 10 (205 formats).
        dateLocales.remove(Locale.getDefault());
        dateLocales.add(0, Locale.getDefault());
        UTCSimpleDateFormat[] dateFormats2 =
                new UTCSimpleDateFormat[dateFormats.length + dateLocales.size() * DATE_FORMATS_LANGUAGE_PATTERNS.length];
        // The base formats keep indices 0 to 4, which the formatting code relies on.
        System.arraycopy(dateFormats, 0, dateFormats2, 0, dateFormats.length);

        int pos = dateFormats.length;
        for(Locale locale : dateLocales) {
            for(String pattern : DATE_FORMATS_LANGUAGE_PATTERNS) {
                dateFormats2[pos] = new UTCSimpleDateFormat(pattern, locale);
                pos++;
            }
        }

        // Replaces the static array, so every instance sees the widened list from now on.
        dateFormats = dateFormats2;
    }

    /**
     * Builds default params with -1 as their second argument and a simple Gson, then delegates.
     */
    public Birthday fromCursor(Cursor c, Context context) {
        return fromCursor(c, context, new LoadBirthdayParams(context, -1), Util.getSimpleGson());
    }

    /**
     * Fills this instance from a joined birthday and birthday type row, reading columns by their
     * fixed indices. A null context returns a new empty Birthday and leaves this one untouched;
     * null params or a null Gson are replaced with defaults.
     */
    public Birthday fromCursor(Cursor c, Context context, LoadBirthdayParams params, Gson outerGson) {
        if(context == null) {
            return new Birthday();
        }
        if(params == null) {
            params = new LoadBirthdayParams(context, -1);
        }
        Gson gson;
        if(outerGson == null) {
            gson = Util.getSimpleGson();
        }
        else {
            gson = outerGson;
        }


        Birthday birthday = this;

        birthday.collectionId = c.getString(Birthdays.Columns.BIRTHDAYTYPE_ID.getIndex());
        birthday.type = BirthdayType.Type.get(c.getInt(Birthdays.Columns.BIRTHDAYTYPE_TYPE.getIndex()));
        birthday.collectionName = c.getString(Birthdays.Columns.BIRTHDAYTYPE_NAME.getIndex());
        birthday.collectionColor = c.getInt(Birthdays.Columns.BIRTHDAYTYPE_COLOR.getIndex());

        // A non-negative stored type color is negated, e.g. 5 becomes -5. A negative one is kept,
        // and darkened only when the calendar color theme setting is on.
        if (birthday.collectionColor >= 0){
            birthday.collectionColor *= -1;
        }
        else {
            if (SettingsHelper.UiCalendarColors.getCalendarColorTheme(context))
                birthday.collectionColor = ColorUtil.getDarkerCalendarColor(birthday.collectionColor);
        }

        birthday.collectionTimeZone = params.defaultTimeZone;
        // Fixed access level for every birthday collection.
        birthday.collectionAccessLevel = 200;
        birthday.collectionRingtoneUri = c.getString(Birthdays.Columns.BIRTHDAYTYPE_CUSTOM_RINGTONE.getIndex());
        birthday.collectionVisible = c.getInt(Birthdays.Columns.BIRTHDAYTYPE_VISIBILITY.getIndex()) == 1;
        birthday.collectionFavorite = c.getInt(Birthdays.Columns.BIRTHDAYTYPE_FAVORITE.getIndex());
        birthday.collectionIsPrimary = c.getInt(Birthdays.Columns.BIRTHDAYTYPE_IS_PRIMARY.getIndex()) == 1;

        birthday.label = c.getString(Birthdays.Columns.BIRTHDAY_CUSTOM_LABEL.getIndex());

        birthday.id = c.getString(Birthdays.Columns.BIRTHDAY_ID.getIndex());
        birthday.lookupKey = c.getString(Birthdays.Columns.BIRTHDAY_LOOKUP_KEY.getIndex());
        birthday.contactId = c.getLong(Birthdays.Columns.BIRTHDAY_CONTACT_ID.getIndex());
        birthday.rawContactId = c.getLong(Birthdays.Columns.BIRTHDAY_RAWCONTACT_ID.getIndex());
        birthday.dataId = c.getLong(Birthdays.Columns.BIRTHDAY_DATA_ID.getIndex());
        birthday.timeZone = params.defaultTimeZone;
        birthday.name = c.getString(Birthdays.Columns.BIRTHDAY_NAME.getIndex());
        birthday.date = c.getString(Birthdays.Columns.BIRTHDAY_DATE.getIndex());
        birthday.month = c.getInt(Birthdays.Columns.BIRTHDAY_MONTH.getIndex());
        birthday.year = c.getInt(Birthdays.Columns.BIRTHDAY_YEAR.getIndex());
        birthday.dayOfMonth = c.getInt(Birthdays.Columns.BIRTHDAY_DAY_OF_MONTH.getIndex());
        birthday.trashed = c.getInt(Birthdays.Columns.BIRTHDAY_TRASHED.getIndex()) == 1;
        birthday.accountId = c.getString(Birthdays.Columns.BIRTHDAY_ACCOUNT_ID.getIndex());
        birthday.accountType = c.getString(Birthdays.Columns.BIRTHDAY_ACCOUNT_TYPE.getIndex());
        birthday.accountName = c.getString(Birthdays.Columns.BIRTHDAY_ACCOUNT_NAME.getIndex());
        birthday.description = c.getString(Birthdays.Columns.BIRTHDAY_DESCRIPTION.getIndex());

        // The linked contact is stored as JSON; toValues writes it with the same simple Gson.
        birthday.linkedContact = gson.fromJson(c.getString(Birthdays.Columns.BIRTHDAY_LINKED_CONTACT.getIndex()), LinkedContact.class);
        birthday.hasReminders = c.getInt(Birthdays.Columns.BIRTHDAY_HAS_REMINDERS.getIndex()) >= 1;

        birthday.color = c.getInt(Birthdays.Columns.BIRTHDAY_COLOR.getIndex());
        // Stored color 0 means "use the collection color"; toValues writes 0 when the two are
        // equal.
        if (birthday.color == 0)
            birthday.color = birthday.collectionColor;

        // Opacity is forced before the text colors are computed from this color.
        if (Color.alpha(birthday.color) < 255)
            birthday.color = Color.argb(255, Color.red(birthday.color), Color.green(birthday.color), Color.blue(birthday.color));

        birthday.computeTextColorOnColoredBgIsWhite();
        birthday.computeTextColorOnBlankBg(params.isLightTheme);

        // Derived from the year just read, with -1 meaning no year; it must be set before setYear
        // builds the title.
        birthday.withYear = year != -1;

        // Places the event in the year given by params and computes the ages, title, begin and
        // end.
        birthday.setYear(context, params.calendar, params.year, params.isLeapYear, params.currentMonth, params.currentDayOfMonth);

        // The item is always shown as an all-day entry that cannot be edited, joined or answered
        // in the calendar views.
        birthday.itemId = birthday.id;
        birthday.allDay = true;
        birthday.canModify = false;
        birthday.canInvite = false;
        birthday.canRespond = false;
        birthday.startMinute = 0;
        birthday.endMinute = 0;
        birthday.multiDayOriginalStartMinute = birthday.startMinute;

        return birthday;
    }

    /**
     * Reads an older calendar event: the title becomes the name and the UTC start gives the date.
     * Year 1920 marks an event with no year. Only the base formats 0 and 1 are used, so
     * initDateFormats is not needed here.
     */
    public Birthday fromOldCalendarCursor(Cursor c, Context context) {

        name = c.getString(c.getColumnIndex(Events.TITLE));
        long dtstart = c.getLong(c.getColumnIndex(Events.DTSTART));

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(dtstart);

        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        if (year == 1920) {
            withYear = false;
            year = -1;
            // E.g. a start on 1920-05-04 is stored as "--05-04" with year -1.
            date = dateFormats[1].format(calendar.getTime());
        }
        else {
            date = dateFormats[0].format(calendar.getTime());
        }

        // Such events are always treated as birthdays and take the birthday type's color.
        type = BirthdayType.Type.BIRTHDAY;
        collectionColor = type.getColor(context);
        color = collectionColor;

        return  this;
    }

    /**
     * Re-places the event in viewYear, measuring the ages against today's month and day in UTC.
     */
    public void updateBirthday(Context context) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        boolean isLeapYear = DateTimeUtil.isLeapYear(viewYear);
        setYear(context, cal, viewYear, isLeapYear, cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Worked case: year 1990, month 5 (June), day 10, target 2024, current month 3, day 1. newAge
     * is 34; the month is still ahead, so age is 33. The title uses newAge. begin and end span one
     * day starting at midnight in the calendar's own time zone.
     */
    public Birthday setYear(Context context, Calendar calendar, int targetYear, boolean isLeapYear, int currentMonth, int currentDayOfMonth) {
        this.viewYear = targetYear;
        // Clamped at 0 for targets before the event year. With year -1 the value is large, but
        // titles without a year do not show it.
        this.newAge = Math.max(targetYear - year, 0);
        if (month > currentMonth || (month == currentMonth && dayOfMonth > currentDayOfMonth))
            this.age = newAge - 1;
        else
            this.age = newAge;

        title = getBirthdayTitle(context, newAge, true, true);

        int safeSaveDayOfMonth;
        // February 29 becomes February 28 in a year that is not a leap year, so the calendar does
        // not roll over into March.
        if(!isLeapYear && month == Calendar.FEBRUARY && dayOfMonth == 29) {
            safeSaveDayOfMonth = dayOfMonth - 1;
        }
        else {
            safeSaveDayOfMonth = dayOfMonth;
        }
        calendar.set(targetYear, month, safeSaveDayOfMonth, 0 ,0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        begin = calendar.getTimeInMillis();
        startDay = DateTimeUtil.getJulianDay(calendar);
        // end is the next midnight, while endDay stays equal to startDay for a single-day all-day
        // entry.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        end = calendar.getTimeInMillis();
        endDay = startDay;

        multiDayOriginalBegin = begin;
        multiDayOriginalStartDay = startDay;

        return this;
    }


    /**
     * Builds the display title from the type, withYear and birthdayAge. For BIRTHDAY with a year,
     * name "Anna" and age 30: "Anna (30)" with brackets and name, "Anna 30" without brackets,
     * "(30)" without the name. A null context yields "".
     */
    public String getBirthdayTitle(Context context, int birthdayAge, boolean withName, boolean withBrackets) {

        String title = "";


        if (context != null) {

            String translatedAge;
            Configuration config = context.getResources().getConfiguration();
            // Right-to-left layouts turn the age into language-specific digits.
            if(config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                translatedAge = DateView.getLanguageSpecificDigit(birthdayAge);
            }
            else {
                translatedAge = Integer.toString(birthdayAge);
            }

            if (type == BirthdayType.Type.BIRTHDAY) {
                if (this.withYear) {

                    title += withName ? name + (withBrackets ? " (" : " ") : withBrackets ? "(" : "";
                    title += translatedAge;
                    title += withBrackets ? ")" : "";
                }
                else {
                    // For a birthday without a year, a German system or default locale with a name
                    // ending in "s" gives name + " " + the birthday string; every other case fills
                    // the birthday_cal_entry template with the name.
                    Locale deviceLocale = Resources.getSystem().getConfiguration().locale;

                    boolean isGerman = false;

                    if(deviceLocale.getLanguage().equals("de") || Locale.getDefault().getLanguage().equals("de")) {
                        isGerman = true;
                    }

                    if (isGerman && name != null && name.endsWith("s"))
                        title += name + " " + context.getString(R.string.birthday);
                    else
                        title += String.format(context.getString(R.string.birthday_cal_entry), name);
                }
            }
            else if (type == BirthdayType.Type.ANNIVERSARY) {

                // With a year this gives, e.g., "Anna (30. " + anniversary text + ")"; without a
                // year the age part is left out.
                title += withName ? name + (withBrackets ? " (" : " ") : withBrackets ? "(" : "";
                title += withYear ? translatedAge + ". " : "";
                title += context.getString(R.string.anniversary);
                title += withBrackets ? ")" : "";
            }
            else if (type == BirthdayType.Type.WEDDING) {

                title += withName ? name + (withBrackets ? " (" : " ") : withBrackets ? "(" : "";
                title += withYear ? translatedAge + ". " : "";
                title += context.getString(R.string.wedding_day);
                title += withBrackets ? ")" : "";
            }
            else if (type == BirthdayType.Type.NAME_DAY) {

                title += withName ? name + (withBrackets ? " (" : " ") : withBrackets ? "(" : "";
                title += withYear ? translatedAge + ". " : "";
                title += context.getString(R.string.nameday);
                title += withBrackets ? ")" : "";
            }
            else {

                // Any other or null type shows only the name, with no age or brackets.
                title += withName ? name : "";
            }

        }

        return title;
    }

    /**
     * Produces the birthdays-table row. It first re-derives day, month and year from dtstart (read
     * in UTC) when dtstart is set, otherwise from the fields, and then rewrites date and year on
     * this instance. E.g. withYear false, month 1, day 29 gives a calendar on 2000-02-29, date
     * "--02-29" and year -1.
     */
    public ContentValues toValues() {

        ContentValues values = new ContentValues();

        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        Calendar calendar = Calendar.getInstance(timeZone);

        if (dtstart != 0) {
            calendar.setTimeInMillis(dtstart);

            dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            month = calendar.get(Calendar.MONTH);
            year = calendar.get(Calendar.YEAR);
        }
        else {
            // Year 2000 is a leap year, so a February 29 without a year survives formatting.
            calendar.set(withYear ? year : 2000, month, dayOfMonth, 0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        }

        if (withYear) {
            UTCSimpleDateFormat sdf = dateFormats[0];
            sdf.setTimeZone(timeZone);
            date = sdf.format(calendar.getTime());
        }
        else {
            UTCSimpleDateFormat sdf = dateFormats[1];
            sdf.setTimeZone(timeZone);
            date = sdf.format(calendar.getTime());
            year = -1;
        }

        values.put("birthdaytype_type", type.getIndex());

        values.put("birthday_id", id);
        values.put("birthday_account_id", accountId);
        values.put("birthday_lookup_key", lookupKey);
        values.put("birthday_contact_id", contactId);
        values.put("birthday_rawcontact_id", rawContactId);
        values.put("birthday_data_id", dataId);
        values.put("birthday_sync_id", sourceId);
        values.put("birthday_name", name);
        values.put("birthday_date", date);
        values.put("birthday_year", year);
        values.put("birthday_month", month);
        values.put("birthday_day_of_month", dayOfMonth);
        values.put("birthday_trashed", trashed ? 1 : 0);
        // Writes 0 when the color equals the collection color; fromCursor reads 0 back as "use the
        // collection color".
        values.put("birthday_color", color == collectionColor ? 0 : color);

        values.put("birthday_description", description);
        values.put("birthday_linked_contact", linkedContact != null ? Util.getSimpleGson().toJson(linkedContact) : null);
        values.put("birthday_custom_label", label);

        return values;
    }

    /**
     * Builds a contacts Data event row. For types other than birthday without a year, the leading
     * "-" is replaced, e.g. "--05-04" becomes "1900-05-04". Birthdays without a year keep
     * "--MM-dd". _ID is included, and callers that insert remove it.
     */
    public ContentValues toValuesData() {

        ContentValues values = new ContentValues();

        String recalculatedDate = date;
        if(type != BirthdayType.Type.BIRTHDAY && !withYear) {
            // Dates without a year are written to the contact with the year 1900
            recalculatedDate = "1900" + date.substring(1);
        }

        values.put(ContactsContract.CommonDataKinds.Event._ID, dataId);
        values.put(ContactsContract.CommonDataKinds.Event.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.CommonDataKinds.Event.DATA1, recalculatedDate);
        values.put(ContactsContract.CommonDataKinds.Event.LABEL, label);
        values.put(ContactsContract.CommonDataKinds.Event.TYPE, BirthdayType.getIdFromBirthdayType(type.getIndex()));

        return values;
    }

    /**
     * Only birthdays with no id get a random UUID and a row; birthdays that already have an id are
     * skipped. On a thread with a Looper the rows are bulk-inserted through the handler and null
     * is returned; otherwise the rows are returned for the caller to insert. Null or empty input
     * returns null.
     */
    public static ArrayList<ContentValues> insertBirthdays(Context context, ArrayList<Birthday> birthdays) {

        if (context == null || birthdays == null || birthdays.size() <= 0)
            return null;

        ArrayList<ContentValues> values = new ArrayList<>(birthdays.size());

        for(int i = 0; i < birthdays.size(); i++) {

            Birthday birthday = birthdays.get(i);

            if (birthday.getId() == null) {
                birthday.setId(UUID.randomUUID().toString());
                values.add(birthday.toValues());
            }
        }

        if (Looper.myLooper() != null) {
            CalendarQueryHandler handler = new CalendarQueryHandler(context);
            handler.startBulkOperation(new BulkOperation(new Birthday(), Birthdays.CONTENT_URI, values));
        }
        else {
            return values;
        }

        return null;
    }

    /**
     * Returns a two-slot array: slot 0 holds the save operations and slot 1 the default-reminder
     * operations. A slot is filled only when no Looper exists; otherwise its operations are
     * started at once and it stays null. who 0, a null context or an empty list return both slots
     * null. Only the birthdays-table bit (value 2) produces operations.
     */
    public static CalendarOperation[][] saveBirthdays(Context context, int who, ArrayList<Birthday> birthdays) {

        CalendarOperation[][] ops = new CalendarOperation[2][];

        if (who == 0 || context == null || birthdays == null || birthdays.size() <= 0)
            return ops;

        CalendarOperation[] permOps = null;
        ArrayList<CalendarOperation> remOperations = new ArrayList<>();


        int standardReminderTime = Settings.EventDefaults.getStandardReminderTimeBirthdays(context);


        if (isFlagBizcal(who)) {
            permOps = new CalendarOperation[birthdays.size()];
            for(int j = 0; j < birthdays.size(); j++) {

                // The check must come before getSaveContentProviderOperations, which assigns an id
                // to new items.
                boolean insert = birthdays.get(j).getId() == null;

                // This also sets itemId for inserts, which the reminder built just after needs.
                permOps[j] = birthdays.get(j).getSaveContentProviderOperations(who, context, null);


                //Reminder
                if (standardReminderTime != -1441 && insert)  //-1441 == no default Reminder
                    remOperations.add(new BirthdayReminder(birthdays.get(j).getItemId(), standardReminderTime).getSaveContentProviderOperation());
            }
        }

        if (permOps != null) {
            if (Looper.myLooper() != null) {
                CalendarQueryHandler handler = new CalendarQueryHandler(context);
                handler.startOperation(permOps);
            }
            else {
                ops[0] = permOps;
            }

        }

        //Insert Reminder
        if (remOperations.size() > 0) {
            CalendarOperation[] remOperationsArray = remOperations.toArray(new CalendarOperation[remOperations.size()]);
            if (Looper.myLooper() != null) {
                CalendarQueryHandler handler = new CalendarQueryHandler(context);
                handler.startOperation(remOperationsArray);
            }
            else {
                ops[1] = remOperationsArray;
            }

        }

        return ops;
    }

    /**
     * Picks one path in this order. No contact at all: save to the birthdays table. Bit 2 set:
     * birthdays table. Bit 1 set: contacts, and only with permission. No data row yet: insert the
     * contact row synchronously, copy its identifiers back and save to the birthdays table.
     * Otherwise: the birthdays table, plus contacts when permission exists. E.g. who 3 takes the
     * bit 2 path and never reaches the contacts path.
     */
    @Override
    public void save(Context context, int who, String accountNameEvent) {

        if (contactId == -1 && TextUtils.isEmpty(lookupKey)) { // contact does not exist

            CalendarQueryHandler handler = new CalendarQueryHandler(context);
            handler.startOperation(getSaveContentProviderOperations(2, context, accountNameEvent));
        }
        else if (isFlagBizcal(who)){
            CalendarQueryHandler handler = new CalendarQueryHandler(context);
            handler.startOperation(getSaveContentProviderOperations(who, context, accountNameEvent));
        }
        else if (isFlagContacts(who)) {
            if(PermissionGroupHelper.hasContactsPermission(context)) {
                CalendarQueryHandler handler = new CalendarQueryHandler(context);
                handler.startOperation(getSaveContentProviderOperationsContactsContract());
            }

        }
        else if (dataId == -1) { // contact does exist, birthday does not

            ContentValues values = toValuesData();
            // The provider assigns the new row id.
            values.remove(ContactsContract.Data._ID);
            Uri uri = context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            if (uri != null) {

                // The last path segment of the returned URI is parsed as a long and passed to the
                // loader, which reads back the stored event. Its lookup key, data id, normalized
                // date and account fields then replace this instance's values before saving.
                String contactIdStr = uri.getLastPathSegment();
                if (!TextUtils.isEmpty(contactIdStr)){
                    Birthday birthday = BirthdayLoaderHelper.loadBirthdayFromDataIDContacts(context, Long.parseLong(contactIdStr));
                    if(birthday != null) {
                        lookupKey = birthday.lookupKey;
                        dataId = birthday.dataId;
                        date = birthday.date;
                        sourceId = birthday.sourceId;
                        accountName = birthday.accountName;
                        accountType = birthday.accountType;

                        CalendarQueryHandler handler = new CalendarQueryHandler(context);
                        // getSaveContentProviderOperations does not read who, so 0 here still
                        // saves to the birthdays table.
                        handler.startOperation(getSaveContentProviderOperations(0, context, null));
                    }
                }
            }
        }
        else {
            CalendarQueryHandler handler = new CalendarQueryHandler(context);
            handler.startOperation(getSaveContentProviderOperations(2, context, accountNameEvent));
            if(PermissionGroupHelper.hasContactsPermission(context)) {
                handler = new CalendarQueryHandler(context);
                handler.startOperation(getSaveContentProviderOperationsContactsContract());
            }

        }
    }


    @Override
    public void save(Context context, int who, String accountNameEvent, boolean override) {
    }

    /**
     * A null id means insert: a random UUID becomes both id and itemId, and the operation carries
     * code 2. Otherwise it is an update of CONTENT_URI/id with code 3. Both write the full
     * toValues row.
     */
    @Override
    public CalendarOperation getSaveContentProviderOperations(int who, Context context, String accountNameEvent) {

        Uri uri = Birthdays.CONTENT_URI;

        if (id == null) {
            id = UUID.randomUUID().toString();
            itemId = id;
            return new CalendarOperation(this, 2, ContentProviderOperation.newInsert(uri)
                    .withValues(this.toValues())
                    .build());

        }
        else {
            return new CalendarOperation(this, 3, ContentProviderOperation.newUpdate(
                    uri.buildUpon()
                            .appendPath(id)
                            .build())
                    .withValues(this.toValues())
                    .build());
        }
    }

    /**
     * Inserts a contacts Data event row when dataId is -1, otherwise updates the row whose _ID
     * equals dataId.
     */
    private CalendarOperation getSaveContentProviderOperationsContactsContract() {

        Uri uri = ContactsContract.Data.CONTENT_URI;
        ContentValues values = toValuesData();

        if (dataId == -1) {
            values.remove(ContactsContract.Data._ID);
            return new CalendarOperation(this, 2, ContentProviderOperation.newInsert(uri)
                    .withValues(values)
                    .build());

        }
        else {
            return new CalendarOperation(this, 3, ContentProviderOperation.newUpdate(
                    uri)
                    .withValues(values)
                    .withSelection(ContactsContract.Data._ID + " = ?", new String[]{Long.toString(dataId)})
                    .build());
        }
    }

    /**
     * Also sets the trashed field on this instance; the update writes only the id and trashed
     * columns.
     */
    public CalendarOperation getTrashContentProviderOperation(boolean trash) {

        this.trashed = trash;

        ContentValues values = new ContentValues();
        values.put("birthday_id", id);
        values.put("birthday_trashed", trash ? 1 : 0);

        Uri uri = Birthdays.CONTENT_URI.buildUpon().appendPath(id).build();
        return new CalendarOperation(this, 3, ContentProviderOperation.newUpdate(uri)
                .withValues(values)
                .build());
    }


    /**
     * Deletes only from the birthdays table; bit 1 alone leaves the contact's event row in place.
     */
    @Override
    public void delete(Context context, int who) {

        //Delete Bizcal Birthday
        if (isFlagBizcal(who)) {
            CalendarQueryHandler handler = new CalendarQueryHandler(context);
            handler.startOperation(getDeleteContentProviderOperation(who, context));
        }
    }

    /**
     * Code 4 marks a delete of CONTENT_URI/id.
     */
    @Override
    public CalendarOperation getDeleteContentProviderOperation(int who, Context context) {

        Uri event_uri = Birthdays.CONTENT_URI.buildUpon().appendPath(id).build();

        return new CalendarOperation(this, 4, ContentProviderOperation.newDelete(event_uri)
                .build());
    }

    @Override
    public String getCustomNotificationChannelBaseId() {
        // The channel base id depends on the birthday type's collection id.
        return NotificationChannelUtil.getChannelBaseId("birthday_type", "", "", collectionId, null);
    }

    /**
     * Needs contacts permission and otherwise does nothing. It looks for a trashed or sync-deleted
     * row with the same name, date and type. If one is found, this instance adopts that row's id
     * and the row is overwritten with the current values, with trashed and sync_deleted_flag
     * cleared, which brings it back.
     */
    public void updateExistingBirthday(Context context) {
        if(!PermissionGroupHelper.hasContactsPermission(context)) {
            return;
        }

        String[] projection = {
                "birthday_id",
                "birthday_name",
                "birthday_date",
                "birthdaytype_type",
                "birthday_trashed",
                "sync_deleted_flag"

        };
        String selection =
                "birthday_name" +
                "=? AND " +
                "birthday_date" +
                "=? AND " +
                "birthdaytype_type" +
                "=? AND (" +
                "birthday_trashed" +
                "=? OR " + "birthdays" + "." + "sync_deleted_flag" +
                "=?)";
        String[] selectionArgs = {
                name,
                date,
                Integer.toString(type.getIndex()),
                "1",
                "1"
        };

        Cursor cursor = context.getContentResolver().query(Birthdays.CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getString(cursor.getColumnIndex("birthday_id"));
                itemId = id;


                //Update DB Entry
                ContentValues values = toValues();
                // Each key is removed and then put, so the row keeps the found id and the flags
                // are reset to 0.
                values.remove("birthday_id");
                values.put("birthday_id", id);
                values.remove("birthday_trashed");
                values.put("birthday_trashed", 0);
                values.remove("sync_deleted_flag");
                values.put("sync_deleted_flag", 0);

                context.getContentResolver().update(Birthdays.CONTENT_URI, values, "birthday_id" + "=?", new String[] {id});
            }
            cursor.close();
        }
    }

    public void setWithYear(boolean withYear) {
        this.withYear = withYear;
    }

    public boolean isWithYear() {
        return withYear;
    }

    /**
     * Name days and weddings also replace the label with the type's singular name.
     */
    public void setType(BirthdayType.Type type, Context context) {
        this.type = type;
        if (type == BirthdayType.Type.NAME_DAY || type == BirthdayType.Type.WEDDING) {
            label = type.getNameSingular(context);
        }
    }

    public void setColor(int color) {
        this.color = color;
    }


    public BirthdayType.Type getType() {
        return type;
    }

    /**
     * Unlike setDtstart, this only stores the raw value; toValues derives day, month, year and
     * date from it later.
     */
    public void setDtstartRaw(long dtstart) {
        this.dtstart = dtstart;
    }


    /**
     * Clearing the contact also resets every contact identifier and the account, so save then
     * treats the event as having no contact.
     */
    @Override
    public void setLinkedContact(LinkedContact linkedContact) {
        this.linkedContact = linkedContact;
        if(linkedContact == null) {
            contactId = -1;
            rawContactId = -1;
            dataId = -1;
            sourceId = null;
            lookupKey = null;
            accountName = null;
            accountType = null;
        }
    }


    /**
     * Copies the name and contact identity from the contact. rawContactId and dataId are left
     * unchanged; a null contact only clears the link field.
     */
    public void applyLinkedContact(LinkedContact linkedContact) {
        this.linkedContact = linkedContact;
        if(linkedContact != null) {
            this.name = linkedContact.getName();
            this.contactId = linkedContact.getContactId();
            this.lookupKey = linkedContact.getLookUp();
            this.sourceId = linkedContact.getSourceId();
            this.accountName = linkedContact.getAccountName();
            this.accountType = linkedContact.getAccountType();
        }
    }

    /**
     * Finds the account id for this account type and name. If no row matches, a new
     * BirthdayAccount is saved and its id is used. A missing name or type leaves the current
     * account id unchanged.
     */
    public void loadAccountId(Context context) {
        if (this.getAccountName() == null || this.getAccountType() == null)
            return;

        String[] projection = {"birthday_account_id"};
        String selection = "birthday_account_type" + "=? AND " + "birthday_account_name" + "=?";
        String[] selectionArgs = {this.getAccountType(), this.getAccountName()};

        boolean found = false;
        Cursor cursor = context.getContentResolver().query(BirthdayAccounts.CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                this.setAccountId(cursor.getString(cursor.getColumnIndex("birthday_account_id")));
                found = true;
            }
            cursor.close();
        }

        if (!found) {
            BirthdayAccount account = new BirthdayAccount(this.getAccountName(), this.getAccountType());
            account.save(context);
            this.setAccountId(account.getId());
        }
    }


    /**
     * True when each account field is either null or equal to the app's local account value.
     */
    public boolean isLocal() {
        return (accountName == null || accountName.equals("LocalBirthdayAccount")) &&
               (accountType == null || accountType.equals("com.welmerel.bizcal"));
    }

    /**
     * A different contact id replaces the stored contact outright; for the same contact id, each
     * non-null field of the argument overwrites the stored one. A null argument is ignored.
     */
    public void addLinkedContactInformation(LinkedContact linkedContact) {
        if(linkedContact == null) {
            return;
        }

        if(this.linkedContact == null) {
            this.linkedContact = linkedContact;
        }
        else {
            if(linkedContact.getContactId() != this.linkedContact.getContactId()) {
                this.linkedContact = linkedContact;
            }
            else {
                if(linkedContact.getName() != null) {
                    this.linkedContact.setName(linkedContact.getName());
                }
                if(linkedContact.getEmail() != null) {
                    this.linkedContact.setEmail(linkedContact.getEmail());
                }
                if(linkedContact.getPhone() != null) {
                    this.linkedContact.setPhone(linkedContact.getPhone());
                }
                if(linkedContact.getAddress() != null) {
                    this.linkedContact.setAddress(linkedContact.getAddress());
                }
                if(linkedContact.getPhotoThumbUri() != null) {
                    this.linkedContact.setPhotoThumbUri(linkedContact.getPhotoThumbUri());
                }
                if(linkedContact.getLookUp() != null) {
                    this.linkedContact.setLookUp(linkedContact.getLookUp());
                }
                if(linkedContact.getAccountName() != null) {
                    this.linkedContact.setAccountName(linkedContact.getAccountName());
                }
                if(linkedContact.getAccountType() != null) {
                    this.linkedContact.setAccountType(linkedContact.getAccountType());
                }
                if(linkedContact.getSourceId() != null) {
                    this.linkedContact.setSourceId(linkedContact.getSourceId());
                }
            }
        }
    }


    /**
     * Sets dtstart and then derives day, month, year and date the same way toValues does. A
     * dtstart of 0 keeps the current fields and formats them in year 2000 when there is no year.
     */
    @Override
    public void setDtstart(long dtstart) {
        this.dtstart = dtstart;

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        if (dtstart != 0) {
            calendar.setTimeInMillis(dtstart);

            dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            month = calendar.get(Calendar.MONTH);
            year = calendar.get(Calendar.YEAR);
        }
        else {
            calendar.set(withYear ? year : 2000, month, dayOfMonth, 0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        }

        if (withYear) {
            date = dateFormats[0].format(calendar.getTime());
        }
        else {
            date = dateFormats[1].format(calendar.getTime());
            year = -1;
        }
    }

    /**
     * Sums the name hash, type index, year, month and day; a null name counts as "".
     */
    @Override
    public int hashCode() {
        String nameT = name != null ? name : "";
        return nameT.hashCode() + type.getIndex() + year + month + dayOfMonth;
    }

    /**
     * Equal only when both sides have, or both lack, a full account (name and type). With
     * accounts, name, date, type and the account must match; without them, name, date and type
     * must match, and a null counts as equal to a null.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Birthday)) {
            return false;
        }

        Birthday b = (Birthday)o;

        boolean canCompare = b.getAccountName() != null && b.getAccountType() != null;
        boolean iCanCompare = getAccountName() != null &&
                getAccountType() != null;
        if (canCompare != iCanCompare) {
            return false;
        }

        if (canCompare) {
            return TextUtils.equals(name, b.name) &&
                    date.equals(b.date) &&
                    type == b.type &&
                    getAccountType().equals(b.getAccountType()) &&
                    getAccountName().equals(b.getAccountName());
        }
        else {
            return ((name == null && b.name == null) || (name != null && b.name != null) && name.equals(b.name)) &&
                    ((date == null && b.date == null) || (date != null && b.date != null) && date.equals(b.date)) &&
                    type == b.type;
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A type ordinal of -1 or out of
     * range becomes null.
     */
    protected Birthday(Parcel in) {
        super.baseItem(in);

        this.sourceId = in.readString();
        this.contactId = in.readLong();
        this.rawContactId = in.readLong();
        this.dataId = in.readLong();
        this.lookupKey = in.readString();
        this.name = in.readString();
        this.age = in.readInt();
        this.newAge = in.readInt();
        this.label = in.readString();

        int tmpType = in.readInt();
        this.type = tmpType >= 0 && tmpType < BirthdayType.Type.values().length ? BirthdayType.Type.values()[tmpType] : null;

        this.date = in.readString();
        this.month = in.readInt();
        this.year = in.readInt();
        this.dayOfMonth = in.readInt();
        this.trashed = in.readByte() != 0;
        this.withYear = in.readByte() != 0;
        this.viewYear = in.readInt();
        this.reminders = in.createTypedArrayList(BirthdayReminder.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.sourceId);
        dest.writeLong(this.contactId);
        dest.writeLong(this.rawContactId);
        dest.writeLong(this.dataId);
        dest.writeString(this.lookupKey);
        dest.writeString(this.name);
        dest.writeInt(this.age);
        dest.writeInt(this.newAge);
        dest.writeString(this.label);
        // A null type is written as -1, which the Parcel constructor maps back to null.
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeString(this.date);
        dest.writeInt(this.month);
        dest.writeInt(this.year);
        dest.writeInt(this.dayOfMonth);
        dest.writeByte(this.trashed ? (byte) 1 : (byte) 0);
        dest.writeByte(this.withYear ? (byte) 1 : (byte) 0);
        dest.writeInt(this.viewYear);
        dest.writeTypedList(reminders);
    }

    /**
     * Bit value 2 of who selects the app's birthdays table.
     */
    private static boolean isFlagBizcal(int who) {
        return (who & 2) == 2;
    }

    /**
     * Bit value 1 of who selects the contacts provider.
     */
    private static boolean isFlagContacts(int who) {
        return (who & 1) == 1;
    }

    /**
     * Rebuilds a Birthday through the Parcel constructor.
     */
    public static final Parcelable.Creator<Birthday> CREATOR = new Parcelable.Creator<Birthday>() {
        @Override
        public Birthday createFromParcel(Parcel source) {
            return new Birthday(source);
        }

        @Override
        public Birthday[] newArray(int size) {
            return new Birthday[size];
        }
    };
}
