package com.welmerel.bizcal.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import com.dftsoft.fopz.app.R;
import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.BaseReminder;
import com.welmerel.bizcal.data.model.Template;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.birthday.BirthdayAccount;
import com.welmerel.bizcal.data.model.birthday.BirthdayType;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.events.EventReminder;
import com.welmerel.bizcal.data.ops.BirthdayLoaderHelper;
import com.welmerel.bizcal.data.ops.CalendarLoaderHelper;
import com.welmerel.bizcal.data.ops.ItemLoaderHelper;
import com.welmerel.bizcal.data.ops.TemplatesManager;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.ui.content.ContentViews;
import com.welmerel.bizcal.ui.dialogs.CalendarChooseDialogFragment;
import com.welmerel.bizcal.ui.dialogs.DatePickerDialogFragment;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.RecurrencePickerDialog;
import com.welmerel.bizcal.ui.dialogs.ReminderDialogFragment;
import com.welmerel.bizcal.ui.dialogs.TimePickerDialogFragment;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.IntentUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.TitleAutoCompletionAdapter;
import com.welmerel.hoststandins.CalendarProviderStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import static com.welmerel.bizcal.ui.content.ContentViews.idle;
import static com.welmerel.bizcal.ui.content.ContentViews.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editor as MainActivity opens it (create and edit intents) over the calendar provider
 * stand-in and the own provider: the dialogs' answers come back as DialogActivity would return
 * them, and the saved rows are read back from the providers.
 */
@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    /**
     * Item type passed to IntentUtil.getIntentEditView. The task test expects it to open the task
     * editor and write to the tasks table.
     */
    private static final int TYPE_TASK = 34672342;

    private Context mContext;
    private long mPersonalCalendarId;
    private long mWorkCalendarId;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // Two calendars with ARGB colors, so the calendar picked in a test can be told apart from
        // the other one by its id.
        mPersonalCalendarId = insertCalendar("Personal", 0xff3f51b5);
        mWorkCalendarId = insertCalendar("Work", 0xffe91e63);
    }

    @Test
    public void createdEventWithTimeCalendarReminderAndWeeklyRepeatIsStored() {
        Calendar start = tomorrowAt(10, 0);
        // The editor opens at tomorrow 10:00. Later answers change this time, and the assertions
        // compare against the new time.
        EditActivity activity = start(EditActivity.getCreateIntent(mContext, start.getTimeInMillis(), false, true));

        activity.mEventTitle.setText("Team meeting");

        activity.mCalendarLayout.performClick();
        CalendarModel work = CalendarLoaderHelper.loadCalendar(mContext, String.valueOf(mWorkCalendarId), true);
        // The chooser's answer carries the calendar as JSON of its BaseCollection type, as the
        // dialog returns it.
        answer(activity, CalendarChooseDialogFragment.class, new Intent().putExtra(
                CalendarChooseDialogFragment.INTENT_EXTRA_RETURN_ITEM_COLLECTION, Util.getGson().toJson(work, BaseCollection.class)));

        activity.mEventFromtime.performClick();
        // The new start is 14:30. The one-hour length is kept, so the stored DURATION is still
        // P3600S.
        answer(activity, TimePickerDialogFragment.class, new Intent().putExtra("hours", 14).putExtra("minutes", 30));

        activity.findViewById(R.id.reminder_card_add).performClick();
        EventReminder reminder = new EventReminder();
        reminder.setMinutes(30);
        reminder.setMethod(1);
        answer(activity, ReminderDialogFragment.class, new Intent().putExtra("reminder", Util.getGson().toJson(reminder, BaseReminder.class)));

        activity.mEventRepeat.performClick();
        // BYDAY names tomorrow's weekday. For example, if tomorrow is a Wednesday, DAY_OF_WEEK is
        // 4, and weekday gives "WE".
        answer(activity, RecurrencePickerDialog.class, new Intent().putExtra("rrule", "FREQ=WEEKLY;WKST=MO;BYDAY=" + weekday(start)));

        save(activity);
        assertSavedWithOk(activity);

        final Calendar begin = tomorrowAt(14, 30);
        // Waits until both the event row and its 30-minute reminder exist, since the reminder may
        // be written after the event.
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return eventId("Team meeting") != -1 && reminderMinutes(eventId("Team meeting")).contains(30);
            }
        }));
        Cursor event = queryEvent(eventId("Team meeting"));
        try {
            assertEquals(mWorkCalendarId, event.getLong(event.getColumnIndex(Events.CALENDAR_ID)));
            // The expected start is tomorrow at the picked 14:30, not the 10:00 the editor opened
            // with.
            assertEquals(begin.getTimeInMillis(), event.getLong(event.getColumnIndex(Events.DTSTART)));
            assertEquals("P3600S", event.getString(event.getColumnIndex(Events.DURATION)));
            assertTrue(event.getString(event.getColumnIndex(Events.RRULE)).contains("FREQ=WEEKLY"));
        } finally {
            event.close();
        }
    }

    @Test
    public void editedEventGetsNewTitleAndTime() {
        Calendar start = tomorrowAt(9, 0);
        // The event is inserted directly as tomorrow 9:00 to 10:00. loadItem then finds it the way
        // the app lists it.
        long id = insertEvent(mPersonalCalendarId, "Dentist", start.getTimeInMillis(), start.getTimeInMillis() + 3600000L);
        BaseItem item = loadItem("Dentist", start);

        EditActivity activity = start(EditActivity.getEditIntent(mContext, item, 2));
        assertEquals("Dentist", activity.mEventTitle.getText().toString());

        activity.mEventTitle.setText("Dentist appointment");
        activity.mEventFromtime.performClick();
        // Moving the start to 11:00 keeps the one-hour length, so the end becomes 12:00, as
        // checked below.
        answer(activity, TimePickerDialogFragment.class, new Intent().putExtra("hours", 11).putExtra("minutes", 0));
        save(activity);
        assertSavedWithOk(activity);

        final long eventId = id;
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The new title must land on the same row id, which shows the event was updated
                // and not re-created.
                return eventId("Dentist appointment") == eventId;
            }
        }));
        Cursor event = queryEvent(id);
        try {
            assertEquals(tomorrowAt(11, 0).getTimeInMillis(), event.getLong(event.getColumnIndex(Events.DTSTART)));
            assertEquals(tomorrowAt(12, 0).getTimeInMillis(), event.getLong(event.getColumnIndex(Events.DTEND)));
        } finally {
            event.close();
        }
    }

    @Test
    public void instanceThatCannotBeSavedKeepsTheEditorOpen() {
        Calendar start = tomorrowAt(9, 0);
        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, mPersonalCalendarId);
        values.put(Events.TITLE, "Yoga");
        values.put(Events.DTSTART, start.getTimeInMillis());
        // A recurring event gets DURATION instead of DTEND, along with a time zone, as the
        // calendar contract expects for events.
        values.put(Events.DURATION, "P3600S");
        values.put(Events.RRULE, "FREQ=DAILY");
        values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        mContext.getContentResolver().insert(Events.CONTENT_URI, values);

        // Without a sync id no exception for this one instance can be written.
        EditActivity activity = start(EditActivity.getEditIntent(mContext, loadItem("Yoga", start), 0));
        save(activity);
        // The editor must stay open because the save did not go through.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void createdTaskHasItsDueDateAndSubtask() {
        Calendar due = tomorrowAt(9, 0);
        EditActivity activity = start(IntentUtil.getIntentEditView(mContext, TYPE_TASK, null, due.getTimeInMillis(), false));

        activity.mEventTitle.setText("Buy presents");
        // The subtask is typed and added before saving. idle lets the addition settle so the save
        // includes it.
        activity.mSubtaskNewEdit.setText("Wrap them");
        activity.mSubtaskAddButton.performClick();
        idle();
        save(activity);
        assertSavedWithOk(activity);

        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the subtask row itself, which is written with its parent's id.
                return taskValue("Wrap them", "task_parent_id") != null;
            }
        }));
        String parentId = taskValue("Buy presents", "task_id");
        assertEquals(parentId, taskValue("Wrap them", "task_parent_id"));
        long dueDate = Long.parseLong(taskValue("Buy presents", "task_duedate"));
        // An all-day due date is kept at the UTC midnight of its day.
        assertTrue(Math.abs(dueDate - due.getTimeInMillis()) < 24 * 3600000L);
    }

    @Test
    public void createdBirthdayIsStoredWithItsDate() throws Exception {
        // The birthday calendar is set up (local account and type), as when the user adds it.
        new BirthdayAccount().localAccount().saveBlocking(mContext);
        // Saves the birthday type through the app's provider in one batch, so it exists before the
        // editor opens.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(BirthdayLoaderHelper.loadType(mContext, BirthdayType.Type.BIRTHDAY, false)
                .getSaveContentProviderOperation().getContentProviderOperation());
        mContext.getContentResolver().applyBatch(TasksContract.CONTENT_URI.getAuthority(), operations);

        EditActivity activity = start(EditActivity.getCreateIntent(mContext, new Birthday()));

        activity.mEventTitle.setText("Anna Smith");
        activity.mEventFromdate.performClick();
        Calendar picked = Calendar.getInstance();
        // The milliseconds are not cleared here. Only the stored month and day are checked, so
        // they do not matter.
        picked.set(1990, Calendar.MAY, 17, 0, 0, 0);
        answer(activity, DatePickerDialogFragment.class, new Intent()
                .putExtra("start_time", picked.getTimeInMillis()).putExtra("end_time", picked.getTimeInMillis()));
        save(activity);
        assertSavedWithOk(activity);

        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return birthdayValue("Anna Smith", "birthday_month") != null;
            }
        }));
        // Calendar.MAY is 4, and the stored month must equal it, so the month is kept zero-based.
        // The day of the month stays 17.
        assertEquals("4", birthdayValue("Anna Smith", "birthday_month"));
        assertEquals("17", birthdayValue("Anna Smith", "birthday_day_of_month"));
    }

    @Test
    public void templateGivesTitlePlaceTimeAndLength() {
        Template template = new Template();
        template.setEventTemplate(true);
        template.setTemplateName("Standup");
        template.setEventTitle("Daily standup");
        template.setLocation("Room 4");
        // The time 540 is in minutes after midnight, which is 9:00. With the 15-minute length, the
        // event runs from 9:00 to 9:15, overriding the 10:00 the editor opened with.
        template.setTime("540");
        template.setDuration(15);
        new TemplatesManager(mContext).addOrEditTemplate(template);

        EditActivity activity = start(EditActivity.getCreateIntent(mContext, tomorrowAt(10, 0).getTimeInMillis(), false, true));
        activity.mCalendarLayout.performClick();
        answer(activity, CalendarChooseDialogFragment.class, new Intent().putExtra(
                CalendarChooseDialogFragment.INTENT_EXTRA_RETURN_ITEM_TEMPLATE, Util.getGson().toJson(template)));
        assertEquals("Daily standup", activity.mEventTitle.getText().toString());
        save(activity);
        assertSavedWithOk(activity);

        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return eventId("Daily standup") != -1;
            }
        }));
        Cursor event = queryEvent(eventId("Daily standup"));
        try {
            assertEquals("Room 4", event.getString(event.getColumnIndex(Events.EVENT_LOCATION)));
            assertEquals(tomorrowAt(9, 0).getTimeInMillis(), event.getLong(event.getColumnIndex(Events.DTSTART)));
            assertEquals(tomorrowAt(9, 15).getTimeInMillis(), event.getLong(event.getColumnIndex(Events.DTEND)));
        } finally {
            event.close();
        }
    }

    @Test
    public void eventWithEmptyTitleIsStoredWithoutTitle() {
        EditActivity activity = start(EditActivity.getCreateIntent(mContext, tomorrowAt(10, 0).getTimeInMillis(), false, true));
        // Saves without typing a title. The event must still be stored and the editor must finish
        // with OK.
        save(activity);
        assertSavedWithOk(activity);

        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // eventId matches a null title too, because of ifnull in its query.
                return eventId("") != -1;
            }
        }));
        Event shown = new Event();
        shown.setTitle("");
        // An event with an empty title is shown with the placeholder string instead.
        assertEquals(mContext.getString(R.string.empty_event_task_title_placeholder), shown.getEventTitleOrNoTitle(mContext));
    }

    @Test
    public void historySuggestsAnEarlierTitle() {
        EditActivity first = start(EditActivity.getCreateIntent(mContext, tomorrowAt(10, 0).getTimeInMillis(), false, true));
        first.mEventTitle.setText("Dentist appointment");
        save(first);
        assertSavedWithOk(first);

        EditActivity second = start(EditActivity.getCreateIntent(mContext, tomorrowAt(12, 0).getTimeInMillis(), false, true));
        TitleAutoCompletionAdapter adapter = (TitleAutoCompletionAdapter) second.mEventTitle.getAdapter();
        // Queries the title adapter directly on the test thread with the prefix "Dent". The title
        // saved by the first editor must be among the suggestions.
        Cursor suggestions = adapter.runQueryOnBackgroundThread("Dent");
        assertNotNull(suggestions);
        List<String> titles = new ArrayList<>();
        // Moves the cursor before the first row, so the loop below reads every row from the start.
        suggestions.moveToPosition(-1);
        while (suggestions.moveToNext()) {
            titles.add(adapter.convertToString(suggestions));
        }
        suggestions.close();
        // The collected titles serve as the failure message, so a failed run shows what was
        // suggested.
        assertTrue(titles.toString(), titles.contains("Dentist appointment"));
    }

    @Test
    public void quickInputAppliesTheSentenceToTheEvent() {
        EditActivity activity = start(EditActivity.getCreateIntent(mContext, tomorrowAt(10, 0).getTimeInMillis(), false, true));

        // The whole sentence goes into the title field. Quick input then splits it into a title, a
        // time and a place.
        activity.mEventTitle.setText("Lunch with Anna tomorrow at 1pm at Cafe Central");
        shadowOf(activity).clickMenuItem(R.id.editevent_quick_input);
        idle();

        assertEquals("Lunch with Anna", activity.mEventTitle.getText().toString());
        assertEquals("Cafe Central", activity.mEventLocation.getText().toString());
        Calendar begin = tomorrowAt(13, 0);
        // "tomorrow at 1pm" must set the start to tomorrow 13:00 exactly, with seconds and
        // milliseconds at zero.
        assertEquals(begin.getTimeInMillis(), activity.getStartCalendar().getTimeInMillis());
        assertEquals(android.view.View.VISIBLE, activity.mVoiceRecognitionContainer.getVisibility());
    }

    // ---------------------------------------------------------------------------------------

    private static EditActivity start(Intent intent) {
        // setup runs create, start and resume. idle then lets queued work finish before the test
        // touches any views.
        EditActivity activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Takes the DialogActivity the editor just opened, checks its page and hands the answer back.
     */
    private static void answer(EditActivity activity, Class<?> dialog, Intent data) {
        // Idles first, so the click's call to startActivityForResult has been recorded before the
        // next started activity is taken.
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no dialog opened", started);
        // Every dialog runs inside DialogActivity. The fragment named in the extra tells which
        // dialog the click opened.
        assertEquals(DialogActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(dialog.getName(), started.intent.getStringExtra("dialog_activity_fragment_class"));
        // Delivers the answer to the editor's onActivityResult as an OK result for that same
        // intent.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        idle();
    }

    private static void save(EditActivity activity) {
        // Idles both before and after the click, so pending edits are in place before saving and
        // the save's follow-up work has run before the checks.
        idle();
        shadowOf(activity).clickMenuItem(R.id.editevent_save);
        idle();
    }

    private static void assertSavedWithOk(EditActivity activity) {
        // isFinishing shows the editor closed itself after saving, and the result code must be OK.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    private static Calendar tomorrowAt(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // Adding one day rolls over month and year ends, for example January 31 becomes February
        // 1. Seconds and milliseconds are cleared so the result equals the stored millis exactly.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private static String weekday(Calendar calendar) {
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one indexes this
        // array.
        return new String[]{"SU", "MO", "TU", "WE", "TH", "FR", "SA"}[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }

    private BaseItem loadItem(String title, Calendar day) {
        int julianDay = DateTimeUtil.getJulianDay(day);
        // Loads the single Julian day of the given date. Null lists are skipped, and the first
        // item with an equal title is returned.
        for (List<BaseItem> items : ItemLoaderHelper.load(mContext, julianDay, julianDay, null)) {
            if (items == null) {
                continue;
            }
            for (BaseItem item : items) {
                if (title.equals(item.getTitle())) {
                    return item;
                }
            }
        }
        // Fails the test if no item of that title was loaded for that day.
        throw new AssertionError("not loaded: " + title);
    }

    private long insertCalendar(String name, int color) {
        return ContentViews.insertCalendar(mContext, "local", name, color);
    }

    private long insertEvent(long calendarId, String title, long begin, long end) {
        return ContentViews.insertEvent(mContext, calendarId, title, begin, end);
    }

    private long eventId(String title) {
        Cursor cursor = mContext.getContentResolver().query(Events.CONTENT_URI, new String[]{Events._ID},
                "ifnull(" + Events.TITLE + ",'')=? AND " + Events.DELETED + "=0", new String[]{title}, null);
        try {
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private Cursor queryEvent(long id) {
        Cursor cursor = mContext.getContentResolver().query(ContentUris.withAppendedId(Events.CONTENT_URI, id), null, null, null, null);
        assertNotNull(cursor);
        // The row must exist, and the cursor is left on it. The caller closes it.
        assertTrue(cursor.moveToFirst());
        return cursor;
    }

    /**
     * Collects the minutes of every reminder of the event. The list is empty if the query gives no
     * rows or no cursor.
     */
    private List<Integer> reminderMinutes(long eventId) {
        List<Integer> minutes = new ArrayList<>();
        Cursor cursor = mContext.getContentResolver().query(Reminders.CONTENT_URI, new String[]{Reminders.MINUTES},
                Reminders.EVENT_ID + "=?", new String[]{String.valueOf(eventId)}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                minutes.add(cursor.getInt(0));
            }
            cursor.close();
        }
        return minutes;
    }

    private String taskValue(String title, String column) {
        return value(TasksContract.Tasks.CONTENT_URI, "task_title", title, column);
    }

    private String birthdayValue(String name, String column) {
        return value(TasksContract.Birthdays.CONTENT_URI, "birthday_name", name, column);
    }

    /**
     * Reads the given column of the first row whose key column equals the key.
     */
    private String value(Uri uri, String keyColumn, String key, String column) {
        return ContentViews.queryFirst(mContext, uri, column, keyColumn + "=?", key);
    }
}
