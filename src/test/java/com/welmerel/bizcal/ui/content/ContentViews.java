/*
 * Shared helpers for Robolectric tests of the app's content views. setUp prepares the provider,
 * permissions and settings. The insert methods write calendars, events, task lists and contacts,
 * either through content providers or through the app's own models. start launches MainActivity on
 * a drawer position stored in preferences. The find helpers search the laid-out view tree for
 * text, rows or view types, and waitFor polls a condition. A test calls setUp, then inserts rows,
 * then calls start, then polls with waitFor, because results arrive on the main looper only when
 * it is idled.
 */
package com.welmerel.bizcal.ui.content;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dftsoft.fopz.app.R;
import com.welmerel.bizcal.HostStandIns;
import com.welmerel.bizcal.data.birthday.UpdateBirthdaysJobService;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.tasks.Tasklist;
import com.welmerel.bizcal.data.provider.TasksProvider;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests of the content views share: the host stand-ins and the app's provider, a started
 * MainActivity on a given view, stored rows, and looking for shown text.
 */
public final class ContentViews {

    /**
     * Account name used by the short calendar insert and by insertContact; the invitations test
     * also uses it as the invited attendee's email, so those rows match the calendar's account.
     */
    static final String OWNER = "me@example.com";

    private ContentViews() {
    }

    /**
     * Registers HostStandIns and the app's TasksProvider, and grants calendar read and write plus
     * any extra permissions passed (none if the array is empty). It also writes an onboarding
     * position and a version through SettingsHelper, so it must run before start and before any
     * insert that goes through TasksProvider.
     */
    public static Context setUp(String... permissions) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HostStandIns.register(context);
        // The provider answers only under this authority string; resolver calls to it reach this
        // registered instance.
        Robolectric.setupContentProvider(TasksProvider.class, "com.welmerel.bizcal.huawei.provider");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        SettingsHelper.Setup.setOnboardingPosition(context, 1000);
        SettingsHelper.Setup.setVersion(context, 2340);
        return context;
    }

    /** MainActivity started on the given drawer position. */
    public static MainActivity start(Context context, int navigation) {
        // commit writes synchronously, unlike apply, so the start view is stored before the
        // activity is built on the next line.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("start_view", navigation).commit();
        // setup drives the activity through create, start and resume; idle then runs what those
        // steps posted to the main looper.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    public static long insertCalendar(Context context, String name) {
        // Uses OWNER as the account and a fixed color.
        return insertCalendar(context, OWNER, name, 0xff3f51b5);
    }

    /** A local calendar of the given account, owned by it and shown. */
    public static long insertCalendar(Context context, String account, String name, int color) {
        // The insert is made as a sync adapter, with account name and type in the query, so the
        // provider accepts the account, access-level and owner columns on a new calendar.
        Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, account)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, account);
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(CalendarContract.Calendars.NAME, name);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, color);
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, account);
        values.put(CalendarContract.Calendars.VISIBLE, 1);
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, java.util.TimeZone.getDefault().getID());
        return ContentUris.parseId(context.getContentResolver().insert(uri, values));
    }

    /** A visible local calendar "Home", stored as the program stores one; returns its id. */
    public static long insertHomeCalendar(Context context) {
        CalendarModel calendar = new CalendarModel();
        calendar.setAccountName("local");
        calendar.setAccountType(CalendarContract.ACCOUNT_TYPE_LOCAL);
        calendar.setName("Home");
        calendar.setVisible(true);
        // The id is read only after insertBlocking has stored the row; parseLong throws
        // NumberFormatException if getId is not a decimal number.
        calendar.insertBlocking(context);
        return Long.parseLong(calendar.getId());
    }

    /** A visible local task list, stored as the program stores one; returns its id. */
    public static String insertTasklist(Context context, String name) {
        // Unlike insertHomeCalendar, the id is returned as the string getId gives after
        // saveBlocking.
        Tasklist tasklist = new Tasklist();
        tasklist.setAccountId("local_account");
        tasklist.setName(name);
        tasklist.setOriginalColor(-15292571);
        tasklist.setTimeZone("UTC");
        tasklist.setVisible(true);
        tasklist.setAccessLevel(700);
        tasklist.saveBlocking(context);
        return tasklist.getId();
    }

    /** A contact of OWNER's Google account with the given name and birthday, as the contacts app stores one. */
    public static void insertContact(Context context, String name, String birthday) throws Exception {
        // The batch holds three operations: the raw contact, then its name row and its birthday
        // row. Each data row points at the raw contact through a back reference to result 0, so
        // the new id need not be known in advance.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, "com.google")
                .withValue(RawContacts.ACCOUNT_NAME, OWNER).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE)
                .withValue(Event.TYPE, Event.TYPE_BIRTHDAY)
                .withValue(Event.START_DATE, birthday).build());
        // applyBatch runs the operations in order, and a failing operation throws out of this
        // method. The birthday string is stored as given, without any format check.
        context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    /** The birthday update job as the system runs it: its work on a fresh service, then the writes it posts. */
    public static void runBirthdayUpdateJob() throws Exception {
        // create runs only onCreate; the job is not enqueued, so the work is driven directly
        // below.
        UpdateBirthdaysJobService service = Robolectric.buildService(UpdateBirthdaysJobService.class).create().get();
        // onHandleWork is not public, so it is looked up reflectively and opened with
        // setAccessible; anything it throws comes back wrapped in InvocationTargetException.
        Method work = UpdateBirthdaysJobService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(service, UpdateBirthdaysJobService.getIntent(true));
        // Without this idle, the writes posted by the work would still be queued when the caller
        // checks the rows.
        idle();
    }

    /**
     * Begin and end are epoch milliseconds, and the event takes the default time zone. Unlike
     * calendars, events are inserted without the sync-adapter parameters.
     */
    public static long insertEvent(Context context, long calendarId, String title, long begin, long end) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, begin);
        values.put(CalendarContract.Events.DTEND, end);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, java.util.TimeZone.getDefault().getID());
        return ContentUris.parseId(context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values));
    }

    /** The first column of the first row the query finds, or null. */
    public static String queryFirst(Context context, Uri uri, String column, String selection, String... args) {
        // With a null projection, every column is returned, and getColumnIndexOrThrow throws
        // IllegalArgumentException if the column is not among them. The value is read as a string
        // whatever its stored type.
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(uri, null, selection, args, null);
        // The finally block closes the cursor even when the column lookup throws.
        try {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(column)) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static int count(Context context, Uri uri, String selection, String... args) {
        Cursor cursor = context.getContentResolver().query(uri, null, selection, args, null);
        try {
            // A null cursor counts as zero rows.
            return cursor != null ? cursor.getCount() : 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** The content view laid out on a phone-sized screen. */
    static View content(MainActivity activity) {
        // Measures with exact 1080 by 1920 pixel specs and lays out at that size, so children get
        // real sizes and lists create their rows; shown uses the same size.
        View content = activity.findViewById(R.id.main_content);
        content.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 1080, 1920);
        return content;
    }

    /**
     * Builds a condition for waitFor. Each call lays the root out again, so rows that arrived
     * since the last call are created, and then checks for a visible matching text. Passing
     * expected as false makes it wait until the text is gone.
     */
    public static Callable<Boolean> shown(final View root, final String text, final boolean expected) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, 1080, 1920);
                return (findText(root, text) != null) == expected;
            }
        };
    }

    /** The shown text view whose text contains the given text, or null. */
    public static TextView findText(View view, String text) {
        // A view that is not VISIBLE hides its whole subtree, so the search stops here; INVISIBLE
        // and GONE both count as hidden. A view is tested before its children, so the first match
        // in depth-first order wins.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText() != null
                && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether the view or one below it, shown or not, holds a text containing the given text. */
    public static boolean containsText(View view, String text) {
        // toString drops any styling of the text before the substring test. Unlike findText,
        // hidden views and their children are searched too.
        if (view instanceof TextView && ((TextView) view).getText() != null
                && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (containsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The closest ancestor of the view that is a direct child of a list, i.e. its row. */
    public static View rowOf(View view) {
        View row = view;
        // Climbs while the parent is a View but not an AbsListView. The loop also stops at the
        // root, whose parent is not a View, so for a view outside any list the topmost view is
        // returned.
        while (row.getParent() instanceof View && !(row.getParent() instanceof android.widget.AbsListView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Every view of the given type in the tree, in layout order. */
    public static <T extends View> List<T> findAll(View view, Class<T> type) {
        // Collects depth-first, with each view before its children, building a new list at every
        // level; an empty list means nothing matched.
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * Returns the first view of the type in the same depth-first order as findAll, or null, and
     * ignores visibility. The unchecked cast holds because isInstance is checked first.
     */
    @SuppressWarnings("unchecked")
    static <T extends View> T findByType(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findByType(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds; loads and saves run on worker threads. */
    public static boolean waitFor(Callable<Boolean> condition) {
        try {
            // Up to 100 rounds of idle, check and a 50 ms sleep, which is about 5 seconds. One
            // last idle and check follow, so a timeout returns false instead of throwing.
            for (int i = 0; i < 100; i++) {
                idle();
                if (condition.call()) {
                    return true;
                }
                // The sleep gives worker threads time; their results reach the main looper and the
                // views only at the next idle.
                Thread.sleep(50);
            }
            idle();
            return condition.call();
        } catch (Exception e) {
            // Any exception from the condition, including an interrupted sleep, fails the test as
            // an AssertionError.
            throw new AssertionError(e);
        }
    }

    /** Gives loads started in the background time to arrive. */
    public static void settle() {
        try {
            // Ten rounds of idle and a 50 ms sleep, about half a second, with no condition to stop
            // early.
            for (int i = 0; i < 10; i++) {
                idle();
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // The final idle runs anything posted during the last sleep.
        idle();
    }

    public static void idle() {
        // Runs the tasks queued on the main looper that are due now; tasks posted later or with a
        // delay stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
