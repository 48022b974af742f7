/*
 * Drives the calendars and task lists view through MainActivity under Robolectric. Each test seeds
 * the providers through ContentViews, opens the view at its drawer position, then clicks menu
 * items, rows and dialog buttons as a user would. Each dialog runs as its own DialogActivity:
 * openDialog builds one from the intent MainActivity last started for a result, and returnResult
 * hands that dialog's result back, so each returnResult must follow the openDialog of the same
 * Dialog. Work done on worker threads is awaited with waitFor polling a Callable, and stored state
 * is checked by counting or reading provider rows.
 */
package com.welmerel.bizcal.ui.content;

import android.Manifest;
import android.app.job.JobScheduler;
import android.content.Context;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dftsoft.fopz.app.R;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.ops.CalendarLoaderHelper;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Callable;

import static com.welmerel.bizcal.ui.content.ContentViews.findText;
import static com.welmerel.bizcal.ui.content.ContentViews.idle;
import static com.welmerel.bizcal.ui.content.ContentViews.rowOf;
import static com.welmerel.bizcal.ui.content.ContentViews.shown;
import static com.welmerel.bizcal.ui.content.ContentViews.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The calendars and task lists view (drawer position 11) with the dialogs it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageFragmentTest {

    /**
     * Context returned by ContentViews.setUp; the helper callables query the providers through it.
     */
    private Context mContext;
    /**
     * Assigned by each test when it starts the view; openDialog, returnResult, birthdaysTab and
     * the Dialog class read it, so they work only after that assignment.
     */
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mContext = ContentViews.setUp();
    }

    @Test
    public void aLocalCalendarIsCreatedRenamedRecolouredAndDeleted() {
        mActivity = ContentViews.start(mContext, 11);
        assertTrue(mActivity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof ManageFragment);

        // The menu item starts DialogActivity for a result rather than showing a dialog in place,
        // which is why openDialog fetches it from the started intents.
        shadowOf(mActivity).clickMenuItem(R.id.add_local_calendar);
        Dialog create = openDialog();
        ((EditText) create.activity.findViewById(R.id.calendaredit_name)).setText("Club");
        create.activity.findViewById(R.id.dialog_positive_button).performClick();
        // returnResult asserts that the positive button finished the dialog, then delivers its
        // result so that MainActivity acts on the entered name.
        create.returnResult();
        // The calendar is written on the worker thread.
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ContentViews.queryFirst(mContext, Calendars.CONTENT_URI, Calendars._ID,
                        Calendars.CALENDAR_DISPLAY_NAME + " = ?", "Club") != null;
            }
        }));
        // Read again once the wait has succeeded; the id is final so the anonymous callable of the
        // deletion wait can use it.
        final String id = ContentViews.queryFirst(mContext, Calendars.CONTENT_URI, Calendars._ID,
                Calendars.CALENDAR_DISPLAY_NAME + " = ?", "Club");

        View content = ContentViews.content(mActivity);
        // The list refreshes asynchronously, so the row is awaited before rowOf climbs from the
        // name text to its row to reach that row's edit button.
        assertTrue(waitFor(shown(content, "Club", true)));
        rowOf(findText(content, "Club")).findViewById(R.id.manage_item_edit).performClick();
        Dialog edit = openDialog();
        // Opens the colour picker inside the same dialog activity; the fourth swatch of the grid
        // is used, and its tag holds the colour value that is later expected on the calendar.
        menuAction(edit, R.id.calendaredit_select_color);
        View swatch = ((GridLayout) edit.activity.findViewById(R.id.dialog_colors_grid)).getChildAt(3);
        int colour = (Integer) swatch.getTag();
        swatch.performClick();
        // This first positive click confirms the colour choice and leaves the edit form open,
        // which is why the name is set and the positive button clicked a second time before the
        // dialog counts as finished.
        edit.activity.findViewById(R.id.dialog_positive_button).performClick();
        idle();
        ((EditText) edit.activity.findViewById(R.id.calendaredit_name)).setText("Chess club");
        edit.activity.findViewById(R.id.dialog_positive_button).performClick();
        edit.returnResult();
        // Checked through calendar, which reads calendars the way the app loads them rather than
        // as raw provider columns.
        CalendarModel renamed = calendar(id);
        assertEquals("Chess club", renamed.getName());
        assertEquals(colour, renamed.getColor());

        assertTrue(waitFor(shown(content, "Chess club", true)));
        rowOf(findText(content, "Chess club")).findViewById(R.id.manage_item_edit).performClick();
        // Deletion spans two dialogs: the delete action finishes the edit dialog, MainActivity
        // then starts a confirmation dialog, and only its positive button leads to the removal.
        Dialog delete = openDialog();
        menuAction(delete, R.id.calendaredit_delete);
        delete.returnResult();
        Dialog confirm = openDialog();
        confirm.activity.findViewById(R.id.dialog_positive_button).performClick();
        confirm.returnResult();
        // The removal also runs off the main thread, so the calendar's absence is polled rather
        // than checked once.
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return calendar(id) == null;
            }
        }));
        assertTrue(waitFor(shown(content, "Chess club", false)));
    }

    @Test
    public void aHiddenCalendarsEventsLeaveTheViews() throws Exception {
        // Both events run from 10:00 to 11:00 today (3600000 ms is one hour), so they fall on the
        // same day and differ only by their calendar.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 10);
        long family = ContentViews.insertCalendar(mContext, "Family");
        ContentViews.insertEvent(mContext, family, "Picnic", today.getTimeInMillis(), today.getTimeInMillis() + 3600000L);
        long work = ContentViews.insertCalendar(mContext, "Office");
        ContentViews.insertEvent(mContext, work, "Standup", today.getTimeInMillis(), today.getTimeInMillis() + 3600000L);
        mActivity = ContentViews.start(mContext, 11);
        View content = ContentViews.content(mActivity);
        assertTrue(waitFor(shown(content, "Family", true)));

        // Tapping the row's main layout toggles the calendar's visibility; stored polls until
        // exactly one row has this id together with VISIBLE = 0.
        rowOf(findText(content, "Family")).findViewById(R.id.manage_item_layout).performClick();
        assertTrue(waitFor(stored(Calendars._ID + " = ? AND " + Calendars.VISIBLE + " = 0", String.valueOf(family))));

        // Switches to another drawer view; Picnic is checked only once, after Standup shows,
        // because both events come from the same load and so the hidden one would have appeared by
        // then.
        mActivity.onNavigationChange(4);
        idle();
        View agenda = ContentViews.content(mActivity);
        assertTrue(waitFor(shown(agenda, "Standup", true)));
        assertTrue(shown(agenda, "Picnic", false).call());
    }

    @Test
    public void publicHolidaysOfARegionFillANewCalendarFromTheBundledData() throws Exception {
        mActivity = ContentViews.start(mContext, 11);

        shadowOf(mActivity).clickMenuItem(R.id.add_holidays_calendar);
        Dialog holidays = openDialog();
        // Region choice takes two picks in one list: after the country is picked, the regions
        // offered include Berlin.
        pick(holidays, "Germany");
        pick(holidays, "Berlin");
        holidays.returnResult();

        // Looked up by account name straight after returnResult with no wait, while the events are
        // polled below because they are written later.
        final String calendarId = ContentViews.queryFirst(mContext, Calendars.CONTENT_URI, Calendars._ID,
                Calendars.ACCOUNT_NAME + " = ?", "holidays_account_deu_Berlin");
        assertTrue(calendarId != null);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ContentViews.count(mContext, CalendarContract.Events.CONTENT_URI,
                        CalendarContract.Events.CALENDAR_ID + " = ? AND " + CalendarContract.Events.TITLE + " = ?",
                        calendarId, "Frauentag") > 0;
            }
        }));
        // Once one holiday is present the rest of the load is checked directly: a holiday of the
        // whole country must be present, and one this region does not keep must be absent.
        assertTrue(ContentViews.count(mContext, CalendarContract.Events.CONTENT_URI,
                CalendarContract.Events.CALENDAR_ID + " = ? AND " + CalendarContract.Events.TITLE + " = ?",
                calendarId, "Tag der Deutschen Einheit") > 0);
        assertEquals(0, ContentViews.count(mContext, CalendarContract.Events.CONTENT_URI,
                CalendarContract.Events.CALENDAR_ID + " = ? AND " + CalendarContract.Events.TITLE + " = ?",
                calendarId, "Fronleichnam"));
    }

    @Test
    public void aBirthdayTypeHiddenInTheBirthdaysTabLeavesTheBirthdaysViewAndComesBack() throws Exception {
        // Contacts permissions let the app read the birthday of the contact inserted next; MONTH
        // is zero-based, so in March it gives 2 and the date 1990-03-10, always within the current
        // month.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ContentViews.insertContact(mContext, "Ada Lovelace",
                String.format(Locale.US, "1990-%02d-10", Calendar.getInstance().get(Calendar.MONTH) + 1));
        mActivity = ContentViews.start(mContext, 11);
        View content = birthdaysTab();
        // The header's add item schedules a job instead of loading at once; the pending job with
        // id 1000 is asserted and then run directly so the test need not wait for the scheduler.
        rowOf(findText(content, "Add birthday calendar")).findViewById(R.id.manage_header_additem_layout).performClick();
        assertNotNull(mContext.getSystemService(JobScheduler.class).getPendingJob(1000));
        ContentViews.runBirthdayUpdateJob();

        assertTrue(waitFor(shown(content, "Anniversaries", true)));
        // birthdayType matches only item name texts, so the tab caption Birthdays is not mistaken
        // for the birthday type row.
        View birthdays = rowOf(birthdayType(content, "Birthdays"));
        assertEquals("Local birthdays", ((TextView) birthdays.findViewById(R.id.manage_header_text)).getText().toString());
        birthdays.findViewById(R.id.manage_item_layout).performClick();
        // storedType polls until the row of birthday type 0 holds visibility "0", the value the
        // tap must store.
        assertTrue(waitFor(storedType("0")));
        // settle is used rather than waitFor because this checks for absence, which would already
        // hold before any loading finished.
        mActivity.onNavigationChange(9);
        ContentViews.settle();
        assertTrue(shown(ContentViews.content(mActivity), "Ada Lovelace", false).call());

        // Returning rebuilds the manage view, so the Birthdays tab is picked again and the rows
        // are looked up afresh before the type is made visible again.
        mActivity.onNavigationChange(11);
        idle();
        content = birthdaysTab();
        assertTrue(waitFor(shown(content, "Anniversaries", true)));
        rowOf(birthdayType(content, "Birthdays")).findViewById(R.id.manage_item_layout).performClick();
        assertTrue(waitFor(storedType("1")));
        mActivity.onNavigationChange(9);
        assertTrue(waitFor(shown(ContentViews.content(mActivity), "Ada Lovelace", true)));
    }

    /** The manage view on its Birthdays tab, picked as the user picks it. */
    private View birthdaysTab() {
        View content = ContentViews.content(mActivity);
        // Clicks the first TextView whose text equals Birthdays exactly and idles so the tab can
        // show its rows; the same root view is returned for later lookups.
        for (TextView text : ContentViews.findAll(content, TextView.class)) {
            if ("Birthdays".equals(text.getText().toString())) {
                text.performClick();
                idle();
                return content;
            }
        }
        throw new AssertionError("no Birthdays tab");
    }

    /**
     * Finds the name text of a listed type; the id check keeps tab captions or headers with the
     * same words from matching, and a missing type fails the test.
     */
    private static TextView birthdayType(View content, String name) {
        for (TextView text : ContentViews.findAll(content, TextView.class)) {
            if (text.getId() == R.id.manage_item_name && name.equals(text.getText().toString())) {
                return text;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** Whether the birthdays type is stored with the given visibility. */
    private Callable<Boolean> storedType(final String visibility) {
        // Type 0 is fixed in the selection and the visibility is passed as a string argument;
        // exactly one matching row counts as stored.
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ContentViews.count(mContext, TasksContract.BirthdayTypes.CONTENT_URI,
                        "birthdaytype_type = 0 AND birthdaytype_visibility = ?", visibility) == 1;
            }
        };
    }

    @Test
    public void schoolHolidaysOfARegionFillANewCalendarFromTheServerOnce() throws Exception {
        // A phone with a German SIM, so the view offers school holidays.
        shadowOf((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
        mActivity = ContentViews.start(mContext, 11);

        shadowOf(mActivity).clickMenuItem(R.id.add_school_holidays_calendar);
        Dialog schoolHolidays = openDialog();
        // Only the countries with a name: Germany, Austria, Italy and the Netherlands.
        assertEquals(4, ((ListView) schoolHolidays.activity.findViewById(R.id.holidays_list)).getAdapter().getCount());
        // Each pick starts a download, so download waits until the list is shown again or the
        // dialog has finished before the next pick is made.
        pick(schoolHolidays, "Germany");
        download(schoolHolidays);
        pick(schoolHolidays, "Bayern");
        download(schoolHolidays);

        // Looked up without polling, because download has already waited for the answer to the
        // last pick.
        String calendarId = ContentViews.queryFirst(mContext, Calendars.CONTENT_URI, Calendars._ID,
                Calendars.CALENDAR_DISPLAY_NAME + " = ?", "School holidays Bayern");
        assertNotNull(calendarId);
        // The Bavarian file has Christmas holidays in 2026 and 2027.
        assertEquals(2, ContentViews.count(mContext, CalendarContract.Events.CONTENT_URI,
                CalendarContract.Events.CALENDAR_ID + " = ? AND " + CalendarContract.Events.TITLE + " = ?",
                calendarId, "Weihnachtsferien"));

        // Repeating the same choice must add nothing: a toast with the already-exists text
        // appears, and the account name still matches exactly one calendar.
        shadowOf(mActivity).clickMenuItem(R.id.add_school_holidays_calendar);
        Dialog again = openDialog();
        pick(again, "Germany");
        download(again);
        pick(again, "Bayern");
        download(again);
        assertEquals(mContext.getString(R.string.school_holidays_calendar_already_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ContentViews.count(mContext, Calendars.CONTENT_URI, Calendars.ACCOUNT_NAME + " = ?",
                "school_holidays_de_Bayern"));
    }

    /** The dialog MainActivity started last, shown as DialogActivity. */
    private Dialog openDialog() {
        // Takes the next intent MainActivity started for a result, fails unless it targets
        // DialogActivity, and runs that activity through setup with the same intent so it gets the
        // same extras.
        ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(DialogActivity.class.getName(), started.intent.getComponent().getClassName());
        Dialog dialog = new Dialog();
        // Kept so returnResult can pass the original intent back together with the dialog's
        // result.
        dialog.request = started;
        dialog.activity = Robolectric.buildActivity(DialogActivity.class, started.intent).setup().get();
        idle();
        return dialog;
    }

    /**
     * Fires an action of the dialog's toolbar menu straight through the menu, so no overflow menu
     * has to be opened first.
     */
    private static void menuAction(Dialog dialog, int id) {
        Toolbar toolbar = (Toolbar) dialog.activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /**
     * Clicks the first entry whose string form equals the text, passing a null row view and the
     * position as id; a missing entry fails the test.
     */
    private static void pick(Dialog dialog, String entry) {
        ListView list = (ListView) dialog.activity.findViewById(R.id.holidays_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(entry + " not offered");
    }

    /** Waits until the answer of the download the dialog started shows. */
    private static void download(final Dialog dialog) {
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A finished dialog counts as answered too, because after finishing its list is no
                // longer expected to show.
                return dialog.activity.isFinishing() || dialog.activity.findViewById(R.id.holidays_list).isShown();
            }
        }));
    }

    /**
     * Exactly one matching calendar row counts as stored; zero rows or several rows keep waitFor
     * polling.
     */
    private Callable<Boolean> stored(final String selection, final String... args) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ContentViews.count(mContext, Calendars.CONTENT_URI, selection, args) == 1;
            }
        };
    }

    /** The calendar as the app reads it, with the name and colour the user gave it, or null. */
    private CalendarModel calendar(String id) {
        // Matches the requested id among the calendars the app's loader returns; null means the
        // calendar is gone, which the deletion wait relies on.
        for (CalendarModel calendar : CalendarLoaderHelper.loadCalendarsList(mContext, false, true, false, false)) {
            if (id.equals(calendar.getId())) {
                return calendar;
            }
        }
        return null;
    }

    /**
     * Pairs the start request with the running DialogActivity; it is an inner class so that
     * returnResult can reach mActivity.
     */
    private class Dialog {
        ShadowActivity.IntentForResult request;
        DialogActivity activity;

        /** Hands the finished dialog's result back to MainActivity. */
        void returnResult() {
            assertTrue(activity.isFinishing());
            // The finished activity's result code and intent are delivered to MainActivity as the
            // answer to the original request, and idle lets it act on them.
            shadowOf(mActivity).receiveResult(request.intent, shadowOf(activity).getResultCode(),
                    shadowOf(activity).getResultIntent());
            idle();
        }
    }
}
