/*
 * Round-trips each kind of data through ImportExportActivity under Robolectric. An export mode in
 * the intent writes a file into a folder on external storage, and opening that file with
 * ACTION_VIEW picks the matching import screen, which reads it back. The helpers drive the
 * screens: open starts the activity and waits for its file search, the select helpers pick sources
 * and destinations, and runTask presses execute, runs the progress dialog until its result shows
 * and finds the written file. The stored calendars, tasks, birthdays or settings are then compared
 * before and after, and a file that is no backup must be refused before any dialog opens.
 */
package com.welmerel.bizcal.ui.settings;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dftsoft.fopz.app.R;
import com.welmerel.bizcal.ui.content.ContentViews;
import com.welmerel.bizcal.HostStandIns;
import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.birthday.BirthdayAccount;
import com.welmerel.bizcal.data.model.birthday.BirthdayType;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.data.provider.TasksProvider;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.settings.importexport.ImportExportActivity;
import com.welmerel.bizcal.ui.settings.importexport.birthdays.ImportBirthdaysFragment;
import com.welmerel.bizcal.ui.settings.importexport.calendars.ImportCalendarsFragment;
import com.welmerel.bizcal.ui.settings.importexport.settings.ImportSettingsFragment;
import com.welmerel.bizcal.ui.settings.importexport.tasks.ImportTasksFragment;
import com.welmerel.bizcal.util.ProUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Import and export as MaintenancePreferences and an opened file start them
 * (ImportExportActivity): the export screens write a file into the BusinessCalendar2 folder, and
 * the file opened again is imported through the import screens and the progress dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {

    /**
     * The application context, used for every provider, preference and string lookup in these
     * tests.
     */
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        HostStandIns.register(mContext);
        // Registers the app's own provider under its authority, so TasksContract URIs resolve
        // during the test.
        Robolectric.setupContentProvider(TasksProvider.class, "com.welmerel.bizcal.huawei.provider");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The export writes to external storage and the import reads from it, so its state must
        // read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The pro state is cached per process; every test starts from the stored one.
        ReflectionHelpers.setStaticField(ProUtil.class, "sFeatureSet", null);
    }

    @Test
    public void calendarsExportedToAnIcsFileAndImportedBackGiveTheSameEvents() {
        // Calendar import and export are pro features.
        SettingsHelper.ProStatus.setForceProStatus(mContext, true);
        // Both calendars are local; the second starts empty and receives the import, so its events
        // can be compared with the first's.
        long personal = ContentViews.insertCalendar(mContext, "local", "Personal", 0xff3f51b5);
        long imported = ContentViews.insertCalendar(mContext, "local", "Imported", 0xff3f51b5);
        Calendar begin = Calendar.getInstance();
        // Milliseconds are cleared as well, since getInstance keeps the current ones, so begin
        // falls on an exact minute and the stored times match exactly after the round trip.
        begin.set(2027, Calendar.MARCH, 4, 10, 0, 0);
        begin.set(Calendar.MILLISECOND, 0);
        ContentViews.insertEvent(mContext, personal, "Team meeting", begin.getTimeInMillis(), begin.getTimeInMillis() + 3600000L);
        // The second event starts a day later (86,400,000 ms) and lasts half an hour (1,800,000
        // ms); the first lasts an hour (3,600,000 ms).
        ContentViews.insertEvent(mContext, personal, "Dentist", begin.getTimeInMillis() + 86400000L, begin.getTimeInMillis() + 86400000L + 1800000L);

        ImportExportActivity export = open(new Intent().putExtra(ImportExportActivity.KEY_MODE, ImportExportActivity.MODE_EXPORT_CALENDARS));
        selectListEntry(export, R.id.list, "Personal");
        // runTask returns the single .ics file in the folder and fails if there is more than one.
        File file = runTask(export, ".ics");

        ImportExportActivity importing = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        assertTrue(shownFragment(importing) instanceof ImportCalendarsFragment);
        // Picks the destination calendar by name, so the import lands in Imported and not back in
        // Personal.
        selectSpinnerEntry(importing, "Imported");
        runTask(importing, null);

        // events orders by begin, so equal lists mean the same titles, begins and ends in the same
        // order.
        assertEquals(events(personal), events(imported));
        assertEquals(2, events(imported).size());
    }

    @Test
    public void anAllDayEventExportedAndImportedBackKeepsItsDay() {
        // The default zone is process-wide, so it is changed for this test only and restored in
        // finally.
        TimeZone zone = TimeZone.getDefault();
        // West of UTC the stored UTC midnight of an all-day event falls on the day before.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            SettingsHelper.ProStatus.setForceProStatus(mContext, true);
            long personal = ContentViews.insertCalendar(mContext, "local", "Personal", 0xff3f51b5);
            long imported = ContentViews.insertCalendar(mContext, "local", "Imported", 0xff3f51b5);
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.CALENDAR_ID, personal);
            values.put(CalendarContract.Events.TITLE, "Holiday");
            // 2027-03-04, stored as the calendar provider stores all-day events: UTC midnights
            values.put(CalendarContract.Events.DTSTART, 1804118400000L);
            // DTEND is exactly one day later: 1804204800000 − 1804118400000 = 86,400,000 ms.
            values.put(CalendarContract.Events.DTEND, 1804204800000L);
            values.put(CalendarContract.Events.ALL_DAY, 1);
            values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
            mContext.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);

            ImportExportActivity export = open(new Intent().putExtra(ImportExportActivity.KEY_MODE, ImportExportActivity.MODE_EXPORT_CALENDARS));
            selectListEntry(export, R.id.list, "Personal");
            File file = runTask(export, ".ics");

            ImportExportActivity importing = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
            selectSpinnerEntry(importing, "Imported");
            runTask(importing, null);

            // Equal raw begins and ends mean the event kept its day through export and import in
            // the New York zone.
            assertEquals(events(personal), events(imported));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void tasksExportedToABc2tFileAndImportedBackGiveTheSameTasks() {
        String errands = ContentViews.insertTasklist(mContext, "Errands");
        String target = ContentViews.insertTasklist(mContext, "Moved");
        // The due dates are a day apart, 1804204800000 and 1804291200000, both all-day in UTC.
        insertTask(errands, "task-milk", "Buy milk", 1804204800000L);
        insertTask(errands, "task-post", "Post letter", 1804291200000L);

        ImportExportActivity export = open(new Intent().putExtra(ImportExportActivity.KEY_MODE, ImportExportActivity.MODE_EXPORT_TASKS));
        selectListEntry(export, R.id.list, "Errands");
        File file = runTask(export, ".bc2t");

        ImportExportActivity importing = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        assertTrue(shownFragment(importing) instanceof ImportTasksFragment);
        selectSpinnerEntry(importing, "Moved");
        runTask(importing, null);

        // The test polls until both tasks are in the target list, on top of runTask's wait for the
        // dialog's result.
        assertTrue(waitFor(new Check() {
            @Override
            public boolean holds() {
                return tasks(target).size() == 2;
            }
        }));
        // Only titles and due dates are compared, since the two lists necessarily have different
        // list ids.
        assertEquals(tasks(errands), tasks(target));
    }

    @Test
    public void aSettingsBackupRestoresTheSettings() {
        Settings.Themecolor.setTheme(mContext, 4);
        Settings.Time.setWeekStartDay(mContext, Calendar.MONDAY);
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt("start_view", 4).commit();

        ImportExportActivity export = open(new Intent().putExtra(ImportExportActivity.KEY_MODE, ImportExportActivity.MODE_EXPORT_SETTINGS));
        File file = runTask(export, ".bc2");

        // Changes the stored values after the export, so the assertions below pass only if the
        // import writes them back.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt("theme", 0).putInt("week_start_day", Calendar.SUNDAY)
                .putInt("start_view", 1).commit();

        ImportExportActivity importing = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        assertTrue(shownFragment(importing) instanceof ImportSettingsFragment);
        runTask(importing, null);

        assertEquals(4, Settings.Themecolor.getTheme(mContext));
        assertEquals(Calendar.MONDAY, Settings.Time.getWeekStartDay(mContext));
        assertEquals(4, Settings.Ui.getStartView(mContext));
    }

    @Test
    public void aFileThatIsNoBackupIsRefused() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "BusinessCalendar2");
        // The folder may not exist yet, since no export has run in this test.
        folder.mkdirs();
        File notes = new File(folder, "notes.bc2");
        FileOutputStream out = new FileOutputStream(notes);
        // A file with a settings backup extension but plain text content.
        out.write("Shopping: milk, bread".getBytes("UTF-8"));
        out.close();

        ImportExportActivity importing = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(notes)));

        // Opening the file shows the invalid-file toast instead of selecting it.
        assertTrue(ShadowToast.showedToast(mContext.getString(R.string.settings_file_invalid)));
        // Pressing execute with no file selected must only ask for a file, without starting the
        // progress dialog.
        importing.findViewById(R.id.calendars_im_export_execute_btn).performClick();
        idle();
        assertEquals(mContext.getString(R.string.select_file_to_import), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(importing).getNextStartedActivityForResult());
    }

    @Test
    public void birthdaysExportedToABc2bFileAndImportedBackGiveTheSameBirthdays() {
        // The local birthday account and a birthday type with a fixed id are stored before the
        // birthdays that use that type.
        new BirthdayAccount().localAccount().saveBlocking(mContext);
        ContentValues type = new BirthdayType().getDefaultFromType(mContext, BirthdayType.Type.BIRTHDAY).toValues();
        type.put("birthdaytype_id", "type-birthday");
        mContext.getContentResolver().insert(TasksContract.BirthdayTypes.CONTENT_URI, type);
        insertBirthday("Ada Lovelace", 1815, Calendar.DECEMBER, 10);
        insertBirthday("Alan Turing", 1912, Calendar.JUNE, 23);
        List<String> before = birthdays();
        assertEquals(2, before.size());

        ImportExportActivity export = open(new Intent().putExtra(ImportExportActivity.KEY_MODE, ImportExportActivity.MODE_EXPORT_BIRTHDAYS));
        selectListEntry(export, R.id.list, BirthdayType.Type.BIRTHDAY.getName(mContext));
        File file = runTask(export, ".bc2b");

        // Deletes every birthday, so the import has to recreate both.
        mContext.getContentResolver().delete(TasksContract.Birthdays.CONTENT_URI, null, null);
        assertEquals(0, birthdays().size());

        ImportExportActivity importing = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        assertTrue(shownFragment(importing) instanceof ImportBirthdaysFragment);
        runTask(importing, null);

        // Names and dates must match the ones read before the export, in name order.
        assertEquals(before, birthdays());
    }

    // ---------------------------------------------------------------------------------------

    private ImportExportActivity open(Intent intent) {
        // The intent's extra or data chooses the screen; only the target class is set here.
        intent.setClass(mContext, ImportExportActivity.class);
        ImportExportActivity activity = Robolectric.buildActivity(ImportExportActivity.class, intent).setup().get();
        idle();
        // The file search runs in the background; an opened file is selected once it is found.
        waitFor(new Check() {
            @Override
            public boolean holds() {
                // A missing progress bar counts as done, for screens that have none.
                View progress = activity.findViewById(R.id.base_import_progress_bar);
                return progress == null || progress.getVisibility() == View.GONE;
            }
        });
        return activity;
    }

    private static Fragment shownFragment(ImportExportActivity activity) {
        // The screen the intent chose is the fragment in the settings_im_export_view container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.settings_im_export_view);
    }

    private static void selectListEntry(ImportExportActivity activity, int listId, String entry) {
        ListView list = (ListView) activity.findViewById(listId);
        // The adapter item must equal the text, so the adapter holds plain strings; the click goes
        // through performItemClick with the view built for that row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // A missing entry fails the test at once instead of letting it export nothing.
        throw new AssertionError("no entry " + entry);
    }

    private static void selectSpinnerEntry(ImportExportActivity activity, String name) {
        Spinner spinner = (Spinner) activity.findViewById(R.id.import_destination_spinner);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Destination items are BaseCollection objects matched by getName; the first match
            // wins.
            if (name.equals(((BaseCollection) spinner.getAdapter().getItem(i)).getName())) {
                spinner.setSelection(i);
                // Runs the looper so the selection is delivered before the task starts.
                idle();
                return;
            }
        }
        throw new AssertionError("no destination " + name);
    }

    /**
     * Taps the import or export button, runs the progress dialog it opens until the result shows,
     * and returns the newest file with the extension in the BusinessCalendar2 folder.
     */
    private File runTask(ImportExportActivity activity, final String extension) {
        activity.findViewById(R.id.calendars_im_export_execute_btn).performClick();
        idle();
        // The progress dialog is started for a result and not built by Robolectric, so it is built
        // here from the recorded intent.
        Intent dialogIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DialogActivity.class.getName(), dialogIntent.getComponent().getClassName());
        final DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, dialogIntent).setup().get();
        // The result message becomes visible only once the task has finished; waitFor gives up
        // after its rounds run out.
        assertTrue(waitFor(new Check() {
            @Override
            public boolean holds() {
                TextView message = (TextView) dialog.findViewById(R.id.calendars_im_export_result_message);
                return message != null && message.getVisibility() == View.VISIBLE;
            }
        }));
        TextView message = (TextView) dialog.findViewById(R.id.calendars_im_export_result_message);
        // The text doubles as the assertion's failure message; any non-empty text other than the
        // three known failure strings counts as success.
        assertTrue(message.getText().toString(), isSuccess(message.getText().toString()));
        // Imports pass null, since there is no written file to return.
        if (extension == null) {
            return null;
        }
        File[] files = new File(Environment.getExternalStorageDirectory(), "BusinessCalendar2").listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(extension);
            }
        });
        assertNotNull(files);
        // Exactly one file with the extension must exist, or the test could not tell which one was
        // just written.
        assertEquals(1, files.length);
        return files[0];
    }

    private boolean isSuccess(String message) {
        return !message.isEmpty() && !message.equals(mContext.getString(R.string.exported_failed))
                && !message.equals(mContext.getString(R.string.export_no_items))
                && !message.equals(mContext.getString(R.string.export_calendar_failure));
    }

    /**
     * Title, begin and end of the events of the calendar, by begin.
     */
    private List<String> events(long calendarId) {
        List<String> events = new ArrayList<>();
        // Rows marked as deleted are excluded, so an event the provider only flags for deletion
        // does not count.
        Cursor cursor = mContext.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND},
                CalendarContract.Events.CALENDAR_ID + "=? AND " + CalendarContract.Events.DELETED + "=0",
                new String[]{String.valueOf(calendarId)}, CalendarContract.Events.DTSTART + " ASC");
        // Each row becomes "title begin-end", e.g. an hour-long event at begin b gives "Team
        // meeting b-(b+3600000)".
        while (cursor.moveToNext()) {
            events.add(cursor.getString(0) + " " + cursor.getLong(1) + "-" + cursor.getLong(2));
        }
        cursor.close();
        return events;
    }

    private void insertTask(String tasklistId, String taskId, String title, long dueDate) {
        ContentValues values = new ContentValues();
        values.put("tasklist_id", tasklistId);
        values.put("task_id", taskId);
        values.put("task_title", title);
        values.put("task_duedate", dueDate);
        values.put("task_allday", 1);
        values.put("task_timezone", "UTC");
        // Stored all-day in UTC, so the due date compares as the same millisecond value after the
        // import.
        mContext.getContentResolver().insert(TasksContract.Tasks.CONTENT_URI, values);
    }

    /**
     * Title and due date of the tasks of the list, by title.
     */
    private List<String> tasks(String tasklistId) {
        List<String> tasks = new ArrayList<>();
        Cursor cursor = mContext.getContentResolver().query(TasksContract.Tasks.CONTENT_URI, null,
                "tasklist_id = ?", new String[]{tasklistId}, "task_title ASC");
        // The own provider hands out its cursors on their first row.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            tasks.add(cursor.getString(cursor.getColumnIndex("task_title")) + " "
                    + cursor.getLong(cursor.getColumnIndex("task_duedate")));
        }
        cursor.close();
        return tasks;
    }

    private void insertBirthday(String name, int year, int month, int day) {
        Birthday birthday = new Birthday();
        birthday.name = name;
        birthday.year = year;
        birthday.month = month;
        birthday.dayOfMonth = day;
        birthday.type = BirthdayType.Type.BIRTHDAY;
        // The id is the name with spaces turned into hyphens, e.g. "A B" becomes "A-B", so the two
        // birthdays get distinct ids.
        birthday.setId(name.replace(' ', '-'));
        mContext.getContentResolver().insert(TasksContract.Birthdays.CONTENT_URI, birthday.toValues());
    }

    /**
     * Name and date of every stored birthday, by name.
     */
    private List<String> birthdays() {
        List<String> birthdays = new ArrayList<>();
        Cursor cursor = mContext.getContentResolver().query(TasksContract.Birthdays.CONTENT_URI, null, null, null,
                "birthday_name ASC");
        // Moves before the first row, because the own provider's cursor starts on it, as the tasks
        // helper notes.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            birthdays.add(cursor.getString(cursor.getColumnIndex("birthday_name")) + " "
                    + cursor.getString(cursor.getColumnIndex("birthday_date")));
        }
        cursor.close();
        return birthdays;
    }

    /**
     * The condition that waitFor checks after each looper run.
     */
    private interface Check {
        boolean holds();
    }

    /**
     * Runs the main looper until the check holds; the tasks take three seconds at least.
     */
    private static boolean waitFor(Check check) {
        // Up to 300 rounds of a looper run plus a 50 ms sleep, about 15 seconds of real time,
        // leaving room for the three-second tasks.
        for (int i = 0; i < 300; i++) {
            idle();
            if (check.holds()) {
                return true;
            }
            try {
                // Real sleeping lets background threads make progress, while idle only runs the
                // main looper.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last run and check after the loop, so a condition met during the final sleep still
        // counts.
        idle();
        return check.holds();
    }

    private static void idle() {
        // Runs every task due now on the main looper, without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
