/*
 * Drives MainActivity under Robolectric over a calendar provider that setUp seeds with one
 * calendar and one one-hour event at 10:00 today. Each test checks which fragment or activity a
 * navigation, tap or launch intent leads to, or what an item action writes back to the provider.
 * start() registers a load listener on a fresh EventLoader2 before building the activity, so every
 * item list the views load piles up in mLoaded. Loads and provider writes finish later, so tests
 * poll mLoaded or the provider through waitFor instead of asserting at once. The view-tree helpers
 * at the end look for a ListView row that shows a given text, after forcing a layout at a fixed
 * size.
 */
package com.welmerel.bizcal.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dftsoft.fopz.app.R;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.content.AgendaFragment;
import com.welmerel.bizcal.ui.content.ContentViews;
import com.welmerel.bizcal.ui.content.DayFragment;
import com.welmerel.bizcal.ui.content.MonthFragment;
import com.welmerel.bizcal.ui.content.SearchFragment;
import com.welmerel.bizcal.ui.content.WeekFragment;
import com.welmerel.bizcal.ui.content.YearFragment;
import com.welmerel.bizcal.ui.content.detailfragment.DetailFragment;
import com.welmerel.bizcal.ui.content.profragment.BaseGoProFragment;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.MoveToDialogFragment;
import com.welmerel.bizcal.ui.onboarding.OnboardingActivity;
import com.welmerel.bizcal.ui.permission.PermissionActivity;
import com.welmerel.bizcal.util.IntentUtil;
import com.welmerel.bizcal.util.ProUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.welmerel.bizcal.ui.content.ContentViews.idle;
import static com.welmerel.bizcal.ui.content.ContentViews.settle;
import static com.welmerel.bizcal.ui.content.ContentViews.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start over the calendar provider stand-in: the views the drawer opens, the detail
 * view and the item actions of MainActivity, and the go-pro screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Title of the seeded event. Loaded items are matched against it by equality, and list rows by
     * containment.
     */
    private static final String TITLE = "Dentist appointment";

    private Context mContext;
    /**
     * Start of the seeded event in epoch milliseconds. Expected begins after a move or copy are
     * computed from it.
     */
    private long mEventBegin;
    /**
     * Row id returned by insertEvent. eventStored and storedBegin query the provider by it.
     */
    private long mEventId;
    /**
     * Every item any load delivered since the listener in start() was added. Loads only append to
     * it, and only the drawer test clears it.
     */
    private final List<BaseItem> mLoaded = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The returned context is the one every insert, query and preference write below goes
        // through.
        mContext = ContentViews.setUp();
        // The loader is one per process; each test gets its own with a live worker thread.
        Field loader = EventLoader2.class.getDeclaredField("sInstance");
        loader.setAccessible(true);
        // Nulling the static field lets the getInstance call in start() build a new loader, so a
        // listener added by an earlier test does not stay attached.
        loader.set(null, null);

        Calendar today = Calendar.getInstance();
        // Seconds and milliseconds are zeroed so the begin is a whole minute. Offsets such as 90 *
        // 60000 then land exactly on the value the provider stores.
        today.set(Calendar.HOUR_OF_DAY, 10);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        mEventBegin = today.getTimeInMillis();
        // The event runs one hour, 3,600,000 ms, from 10:00 to 11:00 today.
        mEventId = ContentViews.insertEvent(mContext, ContentViews.insertCalendar(mContext, "local", "Personal", 0xff3f51b5),
                TITLE, mEventBegin, mEventBegin + 3600000L);
    }

    /**
     * Start view 4 opens the agenda, which lists today's seeded event.
     */
    @Test
    public void startViewShowsTheEventsOfToday() {
        // The preference is committed before start() builds the activity, so it is already set
        // when the first view is chosen.
        setStartView(4);
        MainActivity activity = start();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof AgendaFragment);
        assertTrue(waitFor(textShown(activity, TITLE)));
    }

    /**
     * Drawer positions 0 to 4 open the year, month, week, day and agenda views in that order. Each
     * one must trigger a load that contains the event.
     */
    @Test
    public void drawerOpensEachViewWithTheEvents() {
        MainActivity activity = start();
        Class<?>[] views = {YearFragment.class, MonthFragment.class, WeekFragment.class, DayFragment.class, AgendaFragment.class};
        ListView drawerList = (ListView) activity.findViewById(R.id.drawer_list);

        for (int navigation = 0; navigation < views.length; navigation++) {
            // Without clearing, the first view's load would satisfy the check for every later
            // view.
            mLoaded.clear();
            // The click passes no row view, and uses the drawer position as both position and id.
            drawerList.performItemClick(null, navigation, navigation);
            idle();

            Fragment content = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
            assertEquals(views[navigation], content.getClass());
            // The activity's selected position follows the drawer position it was opened with.
            assertEquals(navigation, activity.getSelectedPosition());
            assertTrue("view " + navigation + " got no events", waitFor(eventLoaded()));
        }
    }

    /**
     * A tap on the agenda row opens the detail view and sets the selected position to -1. Back
     * returns to the agenda.
     */
    @Test
    public void tappingAnEventOpensItsDetailView() {
        setStartView(4);
        MainActivity activity = start();
        assertTrue(waitFor(textShown(activity, TITLE)));

        ListView list = findListWithText(activity.findViewById(R.id.main_content), TITLE);
        int position = positionOf(list, TITLE);
        // The child index is the adapter position minus the first visible position. For example,
        // position 5 with row 3 first on screen is child 2.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        idle();

        DetailFragment detail = activity.getDetailFragment();
        assertNotNull(detail);
        assertEquals(TITLE, detail.getShownEvent().getTitle());
        // -1 marks that no drawer entry is selected while the detail view is shown.
        assertEquals(-1, activity.getSelectedPosition());

        activity.onBackPressed();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof AgendaFragment);
    }

    /**
     * A detail intent built by IntentUtil, with the event id as a string and its begin and end,
     * opens the event straight away.
     */
    @Test
    public void detailIntentOfAWidgetOpensTheEvent() {
        Intent intent = IntentUtil.getIntentDetailView(12399712, String.valueOf(mEventId), mEventBegin, mEventBegin + 3600000L);
        // The class name makes MainActivity the target, so Robolectric builds it with this as its
        // launch intent.
        intent.setClassName(mContext, MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();

        assertNotNull(activity.getDetailFragment());
        assertEquals(TITLE, activity.getDetailFragment().getShownEvent().getTitle());
    }

    /**
     * Deleting the loaded item clears the stored event. It may leave the row marked DELETED or
     * remove it; eventStored is false either way.
     */
    @Test
    public void deleteRemovesTheStoredEvent() {
        MainActivity activity = start();
        BaseItem event = loadedEvent();

        activity.deleteEvents(new BaseItem[]{event}, 0, false);

        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !eventStored();
            }
        }));
    }

    @Test
    public void moveByShiftsTheStoredEvent() {
        MainActivity activity = start();
        BaseItem event = loadedEvent();

        activity.moveEventsBy(new BaseItem[]{event}, 1);
        // moveEventsBy does not change the event at once. It starts DialogActivity for a result,
        // which this call takes off the shadow's queue.
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DialogActivity.class.getName(), dialog.intent.getComponent().getClassName());

        // Feeds the dialog's answer back as if the user picked 90 in it.
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent().putExtra("selected_number", 90));

        // The picked number counts as minutes: 10:00 plus 90 minutes is 11:30, mEventBegin +
        // 5,400,000 ms.
        final long expected = mEventBegin + 90 * 60000L;
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return storedBegin() == expected;
            }
        }));
    }

    /**
     * Trip runs 26 hours, from 10:00 today to 12:00 tomorrow, so the loader also yields a
     * duplicate item for its second day.
     */
    @Test
    public void moveByKeepsTheLengthOfAMultiDayEventShownOnItsSecondDay() {
        ContentViews.insertEvent(mContext, ContentViews.insertCalendar(mContext, "Trips"), "Trip", mEventBegin, mEventBegin + 26 * 3600000L);
        MainActivity activity = start();
        // Called only for its wait, so mLoaded holds loaded items before it is searched for Trip.
        loadedEvent();
        BaseItem shown = null;
        for (BaseItem item : mLoaded) {
            // The loop keeps the last second-day duplicate of Trip that it finds.
            if ("Trip".equals(item.getTitle()) && item.isMultiDayDuplicate()) {
                shown = item;
            }
        }

        activity.moveEventsBy(new BaseItem[]{shown}, 1);
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent().putExtra("selected_number", 60));
        // 26 hours are 93,600 s, so the duration stays "P93600S" after the move.
        assertEquals("P" + 26 * 3600 + "S", shown.getDuration());
        // The write ends before the test does, so it can't run into the next test's start.
        final String movedBegin = String.valueOf(mEventBegin + 3600000L);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exactly one Trip row must start at today 11:00, the real start moved by 60
                // minutes, not its second day moved.
                return ContentViews.count(mContext, CalendarContract.Events.CONTENT_URI, CalendarContract.Events.TITLE + "=? AND "
                        + CalendarContract.Events.DTSTART + "=?", "Trip", movedBegin) == 1;
            }
        }));
    }

    @Test
    public void copyToAnotherDayStoresASecondEvent() {
        MainActivity activity = start();
        BaseItem event = loadedEvent();

        // The true argument makes the action a copy to another day, picked through the dialog that
        // opens next.
        activity.copyEvents(new BaseItem[]{event}, true);
        ShadowActivity.IntentForResult dialogIntent = shadowOf(activity).getNextStartedActivityForResult();
        // Robolectric does not launch started activities, so the test builds DialogActivity from
        // the recorded intent itself.
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, dialogIntent.intent).setup().get();
        settle();
        MoveToDialogFragment moveTo = null;
        for (Fragment fragment : dialog.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MoveToDialogFragment) {
                moveTo = (MoveToDialogFragment) fragment;
            }
        }
        assertNotNull(moveTo);

        // Picks the day two days ahead: mEventBegin + 172,800,000 ms.
        moveTo.onSingleDaySelectionChanged(mEventBegin + 2 * 86400000L, true, 0, null);
        moveTo.finish();

        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two live rows with the title mean a second event was stored.
                return countStored(TITLE) == 2;
            }
        }));
        // The original is still stored, so the action copied rather than moved.
        assertTrue(eventStored());
    }

    @Test
    public void shareOffersTheEventsText() {
        MainActivity activity = start();
        BaseItem event = loadedEvent();

        // The text for sharing goes to DialogActivity inside its extras, possibly inside a nested
        // Bundle.
        activity.shareEvents(new BaseItem[]{event}, 1);

        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertTrue(bundleContainsText(dialog.getExtras(), Intent.EXTRA_TEXT, TITLE));
    }

    @Test
    public void searchFindsAnEventByAWordOfItsTitle() {
        MainActivity activity = start();
        // Position 8 opens the search view, whose query field sits in the toolbar.
        activity.onNavigationChange(8);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof SearchFragment);

        EditText field = findEditText(activity.getToolbar());
        assertNotNull(field);
        // Lowercase "dentist" finds "Dentist appointment", so the match ignores case.
        field.setText("dentist");

        assertTrue(waitFor(textShown(activity, TITLE)));

        // A query without a match, then a cleared field: the prompt comes back.
        final TextView empty = activity.findViewById(R.id.agenda_empty_text);
        field.setText("zebra");
        assertTrue(waitFor(() -> empty.getText().toString().contains("zebra")));
        // A field holding only a space counts as no query and brings back the prompt.
        field.setText(" ");
        assertTrue(waitFor(() -> mContext.getString(R.string.search_prequery).equals(empty.getText().toString())));
    }

    @Test
    public void goProScreenOpensAndEveryFeatureStaysLocked() {
        // Position 14 starts GoProActivity instead of swapping a fragment.
        MainActivity activity = start();
        activity.onNavigationChange(14);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoProActivity.class.getName(), next.getComponent().getClassName());
        // The started activity is built by hand because Robolectric only records the start.
        GoProActivity goPro = Robolectric.buildActivity(GoProActivity.class, next).setup().get();
        idle();

        assertTrue(goPro.getSupportFragmentManager().findFragmentById(R.id.go_pro_content) instanceof BaseGoProFragment);
        // With no purchase stored, each of these features reports disabled.
        for (int feature : new int[]{1, 2, 4, 7}) {
            assertFalse(ProUtil.isFeatureEnabled(goPro, goPro, feature));
        }
    }

    @Test
    public void withoutCalendarPermissionThePermissionScreenOpens() {
        // With both calendar permissions denied, MainActivity starts PermissionActivity and
        // finishes itself.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(PermissionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unfinishedOnboardingOpensOnboarding() {
        // Onboarding position 0 counts as unfinished, so MainActivity hands over to onboarding and
        // finishes.
        SettingsHelper.Setup.setOnboardingPosition(mContext, 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnboardingActivity.getOnboardingIntent(mContext).getComponent(), next.getComponent());
        assertTrue(activity.isFinishing());
    }

    // ---------------------------------------------------------------------------------------

    /**
     * Starts the app; every load the views ask for is also recorded in mLoaded.
     */
    private MainActivity start() {
        // The listener is added before the activity is built so the very first load is captured. A
        // null item list is skipped.
        EventLoader2.getInstance(mContext).addLoadCompleteListener(new EventLoader2.LoadCompleteListener() {
            @Override
            public void onLoadComplete(List<BaseItem> items, boolean flag, String query, int startDay, int endDay) {
                if (items != null) {
                    mLoaded.addAll(items);
                }
            }
        });
        // setup() runs the activity through create, start and resume. idle() then lets the posted
        // work run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * The event as the views got it from the loader, after the shown view asked for it again.
     */
    private BaseItem loadedEvent() {
        // Returns the first loaded Event with the title. The instanceof check skips other BaseItem
        // kinds that carry the same title. If only such items match, the AssertionError below ends
        // the test.
        assertTrue(waitFor(eventLoaded()));
        for (BaseItem item : mLoaded) {
            if (item instanceof Event && TITLE.equals(item.getTitle())) {
                return item;
            }
        }
        throw new AssertionError("event not loaded");
    }

    /**
     * Unlike loadedEvent, this accepts any item kind with the title.
     */
    private Callable<Boolean> eventLoaded() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Iterates over a copy so a load that appends meanwhile does not disturb the loop.
                for (BaseItem item : new ArrayList<>(mLoaded)) {
                    if (TITLE.equals(item.getTitle())) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    private void setStartView(int navigation) {
        // commit() writes at once, before the activity reads the preference.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt("start_view", navigation).commit();
    }

    private boolean eventStored() {
        // True only when the row exists and its DELETED flag is 0. A null cursor or a missing row
        // gives false.
        Cursor cursor = mContext.getContentResolver().query(
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, mEventId),
                new String[]{CalendarContract.Events.DELETED}, null, null, null);
        try {
            return cursor != null && cursor.moveToFirst() && cursor.getInt(0) == 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private long storedBegin() {
        Cursor cursor = mContext.getContentResolver().query(
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, mEventId),
                new String[]{CalendarContract.Events.DTSTART}, null, null, null);
        try {
            // -1 when the row is gone.
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private int countStored(String title) {
        // Counts only rows whose DELETED flag is 0, so a row marked deleted does not count.
        return ContentViews.count(mContext, CalendarContract.Events.CONTENT_URI,
                CalendarContract.Events.TITLE + "=? AND " + CalendarContract.Events.DELETED + "=0", title);
    }

    /**
     * True when the key holds a String containing the text, at the top level or in any nested
     * Bundle under any key. A null bundle gives false.
     */
    private static boolean bundleContainsText(Bundle bundle, String key, String text) {
        if (bundle == null) {
            return false;
        }
        for (String k : bundle.keySet()) {
            Object value = bundle.get(k);
            if (key.equals(k) && value instanceof String && ((String) value).contains(text)) {
                return true;
            }
            if (value instanceof Bundle && bundleContainsText((Bundle) value, key, text)) {
                return true;
            }
        }
        return false;
    }

    private static Callable<Boolean> textShown(final Activity activity, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View content = activity.findViewById(R.id.main_content);
                // ListView creates its row views only during layout. Measuring and laying out at
                // 1080 by 1920 on each poll makes freshly loaded rows exist as children to search.
                content.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                content.layout(0, 0, 1080, 1920);
                return findListWithText(content, text) != null;
            }
        };
    }

    /**
     * Depth-first search returning the first ListView with an on-screen row that contains the
     * text, or null.
     */
    private static ListView findListWithText(View view, String text) {
        if (view instanceof ListView && positionOf((ListView) view, text) >= 0) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findListWithText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The list position whose row shows the text, or -1.
     */
    private static int positionOf(ListView list, String text) {
        // Only rows that exist as children are checked. The first visible position converts the
        // child index into an adapter position.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ContentViews.containsText(list.getChildAt(i), text)) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    /**
     * Depth-first search for the first EditText under the view, or null.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
