/*
 * Copies birthday events from the calendar whose id BirthdayUtil.getBC1CalendarId returns into the
 * app's own birthday store, running on an IntentService worker thread. onStartCommand lets only
 * one start through at a time using static flags, and onHandleIntent runs importBC1Birthdays, then
 * notifies any progress listener and resets the flags. The import reads this year's instances from
 * that calendar and gives up when they crowd onto too few days. It drops any whose name is already
 * stored on the same or an adjacent day, then submits save and reminder operations in batches. A
 * bound client follows progress through ServiceBinder, which replays the maximum and finished
 * state it missed.
 */
package com.welmerel.bizcal.data.birthday;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.provider.CalendarContract;

import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.birthday.BirthdayReminder;
import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.data.ops.CalendarQueryHandler;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.util.BirthdayUtil;
import com.welmerel.bizcal.util.Util;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class ImportBC1BirthdaysService extends IntentService {
    /**
     * Static, so the guard holds across intents in the process: true from the first forwarded
     * start until onHandleIntent ends, and while true further start commands are not passed to the
     * IntentService queue.
     */
    private static boolean mIsStarted;
    /**
     * Set true when an import completes and reset to false by the next forwarded start; a listener
     * attached after completion is told progressFinished at once.
     */
    private static boolean mUpdateFinished;
    private BirthdayProgressListener mProgressListener = null;
    private final ServiceBinder mBinder = new ServiceBinder();
    /**
     * Counts only cursor rows read while a listener was attached.
     */
    private int mProgressCount = 0;

    public ImportBC1BirthdaysService() {
        super(ImportBC1BirthdaysService.class.getSimpleName());
    }

    public static Intent getIntent(Context context) {
        return new Intent(context, ImportBC1BirthdaysService.class);
    }

    /**
     * A start arriving while mIsStarted is true is dropped rather than queued, and
     * START_NOT_STICKY keeps the system from restarting the service after it is killed.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(!mIsStarted) {
            super.onStartCommand(intent, flags, startId);
            mIsStarted = true;
            mUpdateFinished = false;
        }

        return START_NOT_STICKY;
    }

    public IBinder onBind(Intent intent) {
        return this.mBinder;
    }

    protected void onHandleIntent(Intent intent) {
        // Positive values are lower priorities on Android, so the import yields to foreground
        // work.
        android.os.Process.setThreadPriority(10);

        // Skips a second run when the import has completed without a fresh forwarded start
        // resetting the flag.
        if(mUpdateFinished) {
            return;
        }

        importBC1Birthdays();

        if(mProgressListener != null) {
            mProgressListener.progressFinished();
        }

        // Reached even when importBC1Birthdays returns early, so the start guard is cleared after
        // every run that does not throw.
        mIsStarted = false;
        mUpdateFinished = true;
    }

    private void importBC1Birthdays() {
        UpdateBirthdaysJobService.hideBC1BirthdayCalendar(getApplicationContext());

        int bc1BirthdayCalendarId = BirthdayUtil.getBC1CalendarId(this);

        // The Instances URI takes the begin and end of a millisecond window as two appended ids:
        // January 1 of this year to January 1 of next year, keeping the time of day from
        // getInstance.
        Uri.Builder uriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        calendar.set(year, 0, 1);
        ContentUris.appendId(uriBuilder, calendar.getTimeInMillis());
        calendar.set(year + 1, 0, 1);
        ContentUris.appendId(uriBuilder, calendar.getTimeInMillis());

        // Limits rows to the BC1 calendar and excludes instances whose eventStatus is 2.
        String selectionClause = "calendar_id = " + bc1BirthdayCalendarId + " AND eventStatus != 2";

        Cursor bc1BirthdayCalendarCursor = getContentResolver().query(
                uriBuilder.build(),
                new String[]{CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART},
                selectionClause,
                null,
                "dtstart, title ASC");

        if(bc1BirthdayCalendarCursor == null) {
            return;
        }

        int max = bc1BirthdayCalendarCursor.getCount();
        // Stored on the binder so a client that binds after this point still receives the maximum.
        mBinder.max = max;
        if(mProgressListener != null) {
            mProgressListener.setMax(max);
        }

        Set<Birthday> bc1Birthdays = new HashSet<>();

        while(bc1BirthdayCalendarCursor.moveToNext()) {
            Birthday birthday = new Birthday().fromOldCalendarCursor(bc1BirthdayCalendarCursor, this);
            bc1Birthdays.add(birthday);

            if(mProgressListener != null) {
                mProgressCount++;
                mProgressListener.onProgressChanged(mProgressCount);
            }
        }
        bc1BirthdayCalendarCursor.close();

        // Only import when the birthdays are spread over more than 10 percent distinct days
        if(bc1Birthdays.size() > 9) {
            // Example: 25 birthdays give maxSameDayBoundary 2, so the import continues once a
            // third distinct day.month key appears; if all 25 share two days it returns here
            // without setting the imported flag. Sets of nine or fewer skip this check.
            double count = bc1Birthdays.size();
            double tenPercent = count * 0.1;
            int maxSameDayBoundary = (int) tenPercent;

            Set<String> bc1BirthdayDays = new HashSet<>();
            boolean needsBigPermission = false;

            for(Birthday birthday : bc1Birthdays) {
                bc1BirthdayDays.add(birthday.dayOfMonth + "." + birthday.month);

                if(bc1BirthdayDays.size() > maxSameDayBoundary) {
                    needsBigPermission = true;
                    break;
                }
            }

            if(!needsBigPermission) {
                return;
            }
        }

        // Get onPhone Birthdays
        Map<String, List<String>> birthdayNameMap = new HashMap<>();

        // Sorting by month then day makes every row of one date consecutive, so each key forms a
        // single run in the loop below.
        Cursor cursor = getContentResolver().query(TasksContract.Birthdays.CONTENT_URI, null, null, null, "birthday_month ASC, birthday_day_of_month ASC");
        if(cursor != null) {
            cursor.moveToPosition(-1);

            String lastKey = "";
            List<String> names = null;

            LoadBirthdayParams loadParams = new LoadBirthdayParams(this, 2000);
            Gson gson = Util.getSimpleGson();

            while(cursor.moveToNext()) {
                Birthday birthday = new Birthday().fromCursor(cursor, this, loadParams, gson);

                String key = birthday.dayOfMonth + "." + birthday.month;
                // A key change starts a new run: the finished list is stored under the previous
                // key, and the last run is stored after the loop.
                if(!lastKey.equals(key) || names == null) {
                    if(names != null) {
                        birthdayNameMap.put(lastKey, names);
                    }

                    names = new ArrayList<>();

                    lastKey = key;
                }
                names.add(birthday.name);
            }

            cursor.close();

            if(names != null) {
                birthdayNameMap.put(lastKey, names);
            }
        }

        int standardReminder = Settings.EventDefaults.getStandardReminderTimeBirthdays(this);
        Calendar defaultCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        ArrayList<CalendarOperation> operations = new ArrayList<>();
        ArrayList<CalendarOperation> reminderOperations = new ArrayList<>();

        for(Birthday birthday : bc1Birthdays) {
            // Example: month 0, day 1 gives previousDay 31.11 (rolling back into 1999) and nextDay
            // 2.0; in UTC a day step never crosses a daylight-saving change, and year 2000 is a
            // leap year so day 29 of month 1 is accepted.
            defaultCalendar.set(2000, birthday.month, birthday.dayOfMonth, 0, 0, 0);
            defaultCalendar.add(Calendar.DAY_OF_MONTH, -1);
            String previousDay = defaultCalendar.get(Calendar.DAY_OF_MONTH) + "." + defaultCalendar.get(Calendar.MONTH);

            String key = birthday.dayOfMonth + "." + birthday.month;

            defaultCalendar.add(Calendar.DAY_OF_MONTH, 2);
            String nextDay = defaultCalendar.get(Calendar.DAY_OF_MONTH) + "." + defaultCalendar.get(Calendar.MONTH);

            // A birthday counts as present when the same name is stored on its own day or the day
            // before or after.
            boolean alreadyExistsOnOnPhone = birthdayNameMap.containsKey(key) && birthdayNameMap.get(key).contains(birthday.name) ||
                    birthdayNameMap.containsKey(previousDay) && birthdayNameMap.get(previousDay).contains(birthday.name) ||
                    birthdayNameMap.containsKey(nextDay) && birthdayNameMap.get(nextDay).contains(birthday.name);

            if(!alreadyExistsOnOnPhone) {
                operations.add(birthday.getSaveContentProviderOperations(0, this, null));

                // When standardReminder is -1441 no reminder operation is created.
                if(standardReminder != -1441) {
                    BirthdayReminder birthdayReminder = new BirthdayReminder(birthday.getItemId(), standardReminder);
                    reminderOperations.add(birthdayReminder.getSaveContentProviderOperation());
                }

                // Recording the new name under its day makes a later set entry with the same name
                // on this or a neighbouring day count as present.
                if(birthdayNameMap.containsKey(key)) {
                    birthdayNameMap.get(key).add(birthday.name);
                } else {
                    List<String> list = new ArrayList<>();
                    list.add(birthday.name);
                    birthdayNameMap.put(key, list);
                }
            }
        }

        // Saves and reminders go to separate CalendarQueryHandler instances, and neither starts
        // when nothing new was found.
        if(operations.size() > 0) {
            CalendarQueryHandler queryHandler = new CalendarQueryHandler(this);
            queryHandler.startOperation(operations.toArray(new CalendarOperation[operations.size()]));

            if(standardReminder != -1441) {
                CalendarQueryHandler reminderQueryHandler = new CalendarQueryHandler(this);
                reminderQueryHandler.startOperation(reminderOperations.toArray(new CalendarOperation[reminderOperations.size()]));
            }
        }

        // Reached only when the cursor was non-null and the distribution check passed.
        SettingsHelper.Birthday.setBirthdaysFromBC1Imported(this, true);
    }

    public interface BirthdayProgressListener {
        void onProgressChanged(int progress);
        void setMax(int max);
        void progressFinished();
    }

    public class ServiceBinder extends Binder {
        /**
         * -1 until importBC1Birthdays has counted the cursor rows.
         */
        private int max = -1;

        /**
         * Replays state the listener missed: the maximum if rows were already counted, and
         * completion if the import has finished.
         */
        public void setListener(BirthdayProgressListener listener) {
            ImportBC1BirthdaysService.this.mProgressListener = listener;

            if(max != -1) {
                ImportBC1BirthdaysService.this.mProgressListener.setMax(max);
            }

            if(ImportBC1BirthdaysService.mUpdateFinished) {
                ImportBC1BirthdaysService.this.mProgressListener.progressFinished();
            }
        }
    }
}
