/*
 * Collects helpers for the birthday feature. Changing the standard reminder rewrites reminder rows
 * for every stored birthday through asynchronous delete and bulk operations. A number-picker
 * result is converted to reminder minutes, and a daily wake-up alarm is scheduled to refresh
 * birthdays. A calendar is looked up by fixed access-level and sync-id values, a QuickContactBadge
 * is filled with contact link and photo, and age text is formatted for views or plain strings.
 */
package com.welmerel.bizcal.util;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.welmerel.bizcal.data.birthday.LoadBirthdayParams;
import com.welmerel.bizcal.data.birthday.UpdateBirthdaysReceiver;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.birthday.BirthdayReminder;
import com.welmerel.bizcal.data.model.birthday.BirthdayType;
import com.welmerel.bizcal.data.ops.BulkOperation;
import com.welmerel.bizcal.data.ops.CalendarQueryHandler;
import com.welmerel.bizcal.data.ops.DeleteOperation;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.codetroopers.betterpickers.datepicker.DateView;
import com.dftsoft.fopz.app.R;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

public final class BirthdayUtil {

    /**
     * Does nothing unless the new value is at least -1441 and differs from the old one. -1441
     * marks "no reminder": old 60 to new -1441 only deletes, old -1441 to new 60 only inserts, and
     * old 60 to new 120 does both.
     */
    public static void setStandardReminder(Context context, int oldReminderMinutes, int newReminderMinutes) {
        if (newReminderMinutes >= -1441 && newReminderMinutes != oldReminderMinutes) {
            //delete all reminders of the type
            DeleteOperation deleteOp = new DeleteOperation(new BirthdayReminder(),
                    TasksContract.BirthdayReminders.CONTENT_URI,
                    "reminder_minutes=?",
                    new String[] {String.valueOf(oldReminderMinutes)});

            //load all birthdays
            Cursor cursor = context.getContentResolver().query(TasksContract.Birthdays.CONTENT_URI,
                    null, null, null, null);

            //set new reminders for all birthdays
            Calendar calendar = Calendar.getInstance();
            // The birthday cursor is read and the bulk list built before the branch, even when
            // only the delete operation ends up running.
            LoadBirthdayParams params = new LoadBirthdayParams(context, calendar.get(Calendar.YEAR));
            ArrayList<ContentValues> bulkValuesList = new ArrayList<>();
            if (cursor != null) {
                cursor.moveToPosition(-1);
                Gson gson = Util.getSimpleGson();
                while (cursor.moveToNext()) {
                    Birthday birthday = new Birthday().fromCursor(cursor, context, params, gson);
                    // Each birthday gets one new reminder with a random UUID id, so repeated
                    // inserts never collide on reminder id.
                    BirthdayReminder reminder = new BirthdayReminder(birthday.getItemId(), newReminderMinutes);
                    reminder.setReminderId(UUID.randomUUID().toString());
                    bulkValuesList.add(reminder.toValues());
                }
                cursor.close();
            }
            BulkOperation bulkOp = new BulkOperation(new BirthdayReminder(),
                    TasksContract.BirthdayReminders.CONTENT_URI,
                    bulkValuesList);

            if (newReminderMinutes == -1441) {
                //do delete op
                new CalendarQueryHandler(context).startDeleteOperation(deleteOp);
            } else if (oldReminderMinutes == -1441) {
                //do bulk op
                new CalendarQueryHandler(context).startBulkOperation(bulkOp);
            } else {
                //do both
                new CalendarQueryHandler(context).startDeleteAndBulkOperation(deleteOp, bulkOp);
            }
        }
    }

    public static BirthdayType[] initBirthdayTypes(Context context) {
        return new BirthdayType[] {
                new BirthdayType().getDefaultFromType(context, BirthdayType.Type.BIRTHDAY),
                new BirthdayType().getDefaultFromType(context, BirthdayType.Type.ANNIVERSARY),
                new BirthdayType().getDefaultFromType(context, BirthdayType.Type.NAME_DAY),
                new BirthdayType().getDefaultFromType(context, BirthdayType.Type.WEDDING),
                new BirthdayType().getDefaultFromType(context, BirthdayType.Type.OTHER)
        };
    }

    /**
     * Throws when any of the three extras is missing, since each defaults to -1.
     */
    public static int getReminderMinutesFromNumberPicker(Intent intent) throws IllegalArgumentException {
        int selectedNumber = intent.getIntExtra("selected_number", -1);
        int hours = intent.getIntExtra("hours", -1);
        int minutes = intent.getIntExtra("minutes", -1);
        if (selectedNumber == -1 || hours == -1 || minutes == -1) throw new IllegalArgumentException();

        // A positive selectedNumber counts minutes forward from the chosen time to midnight; zero
        // gives the negative minutes of the time itself. For 9:30, selectedNumber 0 gives -570, 1
        // gives 1440-570=870, and 2 adds one day for 870+1440=2310.
        int selectedMinutes = selectedNumber > 0 ? 1440 - (hours*60 + minutes) : (hours*60 + minutes)*(-1);
        return selectedNumber > 0 ? selectedMinutes + (selectedNumber-1)*24*60 : selectedMinutes;
    }

    public static void setUpdateBirthdaysAlarm(Context context) {
        if (context == null) return;
        // Skips scheduling while the birthday calendar has not been created yet.
        if (!SettingsHelper.Birthday.isBirthdayCalendarCreated(context)) return;

        Intent intent = UpdateBirthdaysReceiver.getIntent(context, true);

        // FLAG_NO_CREATE returns an existing PendingIntent only if one is already registered, so
        // an alarm that is already set is left untouched rather than rescheduled.
        if (PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE) != null)
            return;

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        Calendar calendar = Calendar.getInstance();
        // Only the hour is changed, so minutes and seconds of the current time remain. Called at
        // 15:27:10, the first trigger falls at 04:27:10 the next day, then repeats inexactly about
        // daily with RTC_WAKEUP.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 4);

        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (mgr != null) {
            mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        }
        LogUtil.logTime(context, "BC2_AlarmManager", "setUpdateBirthdaysAlarm", calendar.getTimeInMillis());
    }

    @SuppressLint("MissingPermission")
    public static int getBC1CalendarId(Context context) {
        Cursor calendarCursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[] {CalendarContract.Calendars._ID},
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + "=? AND " + CalendarContract.Calendars._SYNC_ID + "=?",
                new String[] {"200", "987"}, null);
        // Stays -1 when the cursor is null or no calendar matches both values; otherwise it takes
        // the _ID of the first matching row.
        int bc1CalendarId = -1;
        if (calendarCursor != null) {
            if (calendarCursor.moveToNext()) {
                bc1CalendarId = calendarCursor.getInt(calendarCursor.getColumnIndex(CalendarContract.Calendars._ID));
            }
            calendarCursor.close();
        }

        return bc1CalendarId;
    }

    public static void fillContactBadge(Context context, QuickContactBadge contactBadge, Birthday birthday, int size, boolean loadPhoto) {
        // Resetting the image first keeps a reused badge from showing a previous contact's photo.
        // A null birthday or the local birthday account leaves the badge disabled with the default
        // image.
        contactBadge.setImageToDefault();
        if (birthday == null || (birthday.getAccountName().equals("LocalBirthdayAccount") && birthday.getAccountType().equals("com.welmerel.bizcal"))) {
            contactBadge.setEnabled(false);
            return;
        }

        //contact badge
        Uri lookupUri = ContactsContract.Contacts.getLookupUri(birthday.contactId, birthday.lookupKey);
        // A lookup URI from contactId and lookupKey is preferred. Otherwise the linked contact's
        // email is tried, then its phone; if both are null, no contact is assigned but the badge
        // is still enabled below.
        if (lookupUri != null) {
            contactBadge.assignContactUri(lookupUri);
        } else {
            if (birthday.getLinkedContact() == null) {
                contactBadge.setEnabled(false);
                return;
            }
            String email = birthday.getLinkedContact().getEmail();
            String phone = birthday.getLinkedContact().getPhone();
            if (email != null) {
                contactBadge.assignContactFromEmail(email, true);
            } else if (phone != null) {
                contactBadge.assignContactFromPhone(phone, true);
            }
        }

        //photo
        if (loadPhoto && birthday.getLinkedContact() != null && !TextUtils.isEmpty(birthday.getLinkedContact().getPhotoThumbUri())) {
            RequestCreator r = Picasso.with(context)
                    .load(birthday.getLinkedContact().getPhotoThumbUri());
            // A size of -1 or lower keeps the image's own dimensions; otherwise it is resized to a
            // size-by-size square and center-cropped.
            if (size > -1) r.resize(size, size).centerCrop();
            // Any earlier Picasso load into this badge is cancelled, so a slower stale request
            // cannot overwrite the new photo.
            Picasso.with(context).cancelRequest(contactBadge);
            r.into(contactBadge);
        } else {
            // Without a photo to load, a pending request is still cancelled so it cannot fill the
            // badge after the reset.
            Picasso.with(context).cancelRequest(contactBadge);
        }

        contactBadge.setEnabled(true);
    }

    public static String getAgeText(Context context, Birthday birthday, int year, int startDateUTC, boolean plainText) {
        // Passes a null view, so only the computed string is returned and no view is touched.
        return setAgeText(context, null, birthday, year, startDateUTC, plainText);
    }

    public static String setAgeText(Context context, TextView agetextView, Birthday birthday, int year, int startDateUTC, boolean plainText) {
        // Stays null when the birthday has no year; the view is then hidden and null is returned.
        String ageString = null;
        if (birthday.isWithYear()) {
            // The age is simply year minus the birth year, for example 30 when year is thirty more
            // than birthday.year.
            int age = year - birthday.year;
            if (context != null && birthday.getType() == BirthdayType.Type.BIRTHDAY && !plainText) {
                if(context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    String ageTranslated = DateView.getLanguageSpecificDigit(age);
                    // Right-to-left layouts get the plural string with its %1$d placeholder
                    // replaced by language-specific digits. The past form is chosen when
                    // startDateUTC is on or after the birthday's start day, the future form
                    // otherwise.
                    ageString = context.getResources().getQuantityString((startDateUTC >= birthday.getStartDay() ? R.plurals.birthday_age_past : R.plurals.birthday_age_future), age)
                            .replace("%1$d", ageTranslated);
                } else {
                    ageString = context.getResources().getQuantityString((startDateUTC >= birthday.getStartDay() ? R.plurals.birthday_age_past : R.plurals.birthday_age_future), age, age);
                }
            } else if (context != null && !plainText) {
                ageString = birthday.getBirthdayTitle(context, age, false, false);
            } else if (context != null && context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL){
                ageString = DateView.getLanguageSpecificDigit(age);
            }
            else {
                ageString = Integer.toString(age);
            }

        }

        if (agetextView != null) {
            if (ageString != null) {
                agetextView.setVisibility(View.VISIBLE);
                agetextView.setText(ageString);
            } else {
                agetextView.setVisibility(View.GONE);
            }
        }
        return ageString;
    }
}
