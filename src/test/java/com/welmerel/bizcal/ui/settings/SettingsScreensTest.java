/*
 * Drives SettingsActivity and MainActivity under Robolectric: the tests open a settings page
 * through SettingsActivity.getIntent, find the shown BasePreferenceFragment in
 * R.id.settings_content, tap preference rows through the list adapter, and answer the dialogs a
 * page starts for a result by calling the page's onActivityResult with the result a picker would
 * send. Changed values are then read back through Settings, or by building a fresh MainActivity
 * and inspecting its views. ContentViews.setUp supplies the context, and a helper inserts one
 * event at ten o'clock today so the content views have something to draw.
 */
package com.welmerel.bizcal.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dftsoft.fopz.app.R;
import com.welmerel.bizcal.appwidgets.TextNotingCanvas;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.content.AgendaFragment;
import com.welmerel.bizcal.ui.content.ContentViews;
import com.welmerel.bizcal.ui.content.MonthFragment;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.ListPickerDialogFragment;
import com.welmerel.bizcal.ui.dialogs.ThemeColorPreferencePreviewDialogFragment;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.ThemeUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.welmerel.bizcal.ui.content.ContentViews.containsText;
import static com.welmerel.bizcal.ui.content.ContentViews.idle;
import static com.welmerel.bizcal.ui.content.ContentViews.settle;
import static com.welmerel.bizcal.ui.content.ContentViews.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings as the user reaches them: every page of SettingsActivity opens with its preference
 * screen, and settings changed on their pages change what MainActivity shows.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Title of the event that insertEventToday stores; textShown looks for it in the same row as
     * the expected time text.
     */
    private static final String TITLE = "Dentist appointment";
    /**
     * The extra that carries the entries of the list picker.
     */
    private static final String PRIMARY_TITLES = "primary_titles";

    /**
     * Pages the first test opens in turn, each passed to SettingsActivity.getIntent by its full
     * and simple name; CalendarColorsFragment and ShortAnswerPreferences take other checks in that
     * test.
     */
    private static final Class<?>[] PAGES = {SettingsFragment.class, TimePreferences.class, UiPreferences.class,
            ThemeColorPreferences.class, UiFontSizePreferences.class, UiEmoticonPreferences.class,
            UiFabPreferences.class, CalendarColorsFragment.class, ReminderPreferences.class,
            ReminderGeneralPreferences.class, ReminderOngoingPreferences.class, ReminderSnoozePreferences.class,
            LanguageAndHandlingPreferences.class, MaintenancePreferences.class, EventDefaultPreferences.class,
            PrivacyPreferences.class, YearPreferences.class, MonthPreferences.class, WeekPreferences.class,
            DayPreferences.class, AgendaPreferences.class, TasksPreferences.class, DetailPreferences.class,
            CreateEditPreferences.class, ShortAnswerPreferences.class};

    /**
     * Context returned by ContentViews.setUp, used for intents, settings reads and the provider
     * inserts.
     */
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        // Runs before every test; the returned context is the one all helpers use.
        mContext = ContentViews.setUp();
    }

    @Test
    public void everySettingsPageOpensWithItsPreferences() {
        for (Class<?> page : PAGES) {
            SettingsActivity activity = openPage(page);
            BasePreferenceFragment fragment = shownPage(activity);

            // The fragment in the content container must be the requested class, not only some
            // preference page.
            assertEquals(page, fragment.getClass());
            if (page == CalendarColorsFragment.class) {
                // The calendar colours are two previews to choose from, no preference list.
                assertNotNull(fragment.getView().findViewById(R.id.calendar_color_view));
                // Skips the preference-screen checks below, which need a preference list this page
                // does not have.
                continue;
            }
            PreferenceScreen screen = fragment.getPreferenceScreen();
            // The page name as message tells which page failed.
            assertNotNull(page.getSimpleName(), screen);
            // The short answers are rows of the stored answers; the snooze page holds one pro row,
            // gone while pro features are hidden.
            if (page != ShortAnswerPreferences.class
                    && !(page == ReminderSnoozePreferences.class && StoreUtil.hideNotActivatedProFeatures())) {
                // Every other page must hold at least one preference.
                assertTrue(page.getSimpleName() + " is empty", screen.getPreferenceCount() > 0);
            }
            // Every row is bound to its view, as the list shows it.
            ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
            // getView with a null convertView builds each row anew, so a row whose binding throws
            // fails the test even if it is not on screen.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                assertNotNull(list.getAdapter().getView(i, null, list));
            }
        }
    }

    @Test
    public void theHeaderListOpensThePageOfAHeader() {
        SettingsActivity activity = openPage(SettingsFragment.class);

        // Tapping the "times" header should replace the header list with TimePreferences.
        clickPreference(shownPage(activity), "times");

        assertEquals(TimePreferences.class, shownPage(activity).getClass());
        // start_time shows the TimePreferences screen was filled, not only created.
        assertNotNull(shownPage(activity).findPreference("start_time"));

        // Back leads to the header list again.
        activity.onBackPressed();
        assertEquals(SettingsFragment.class, shownPage(activity).getClass());
    }

    @Test
    public void startViewAndWeekStartChosenInTheSettingsShapeMainActivity() {
        // The event gives the agenda something to show once it is the start view.
        insertEventToday();

        SettingsActivity appearance = openPage(UiPreferences.class);
        // pickFromList answers with the position of "Agenda" in the picker's own entries, so the
        // stored value comes from the page's own mapping.
        pickFromList(appearance, "start_view", "Agenda");
        SettingsActivity times = openPage(TimePreferences.class);
        pickFromList(times, "week_start_day", "Monday");
        // The test expects Agenda to be stored as start view 4, and the week start as a Calendar
        // day constant.
        assertEquals(4, Settings.Ui.getStartView(mContext));
        assertEquals(Calendar.MONDAY, Settings.Time.getWeekStartDay(mContext));

        // A new MainActivity reads the settings when it is built; settle lets its pending work
        // finish before the container is checked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof AgendaFragment);

        // Navigation index 1 is expected to show the month view.
        main.onNavigationChange(1);
        settle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof MonthFragment);
        LinearLayout weekdays = (LinearLayout) main.findViewById(R.id.month_header_weekdays);
        // The first weekday label follows the stored week start: Monday gives "Mon".
        assertEquals("Mon", ((TextView) weekdays.getChildAt(0)).getText().toString());

        // Switching back to Sunday and building another MainActivity checks that the header
        // follows the new value and does not keep the earlier one.
        pickFromList(openPage(TimePreferences.class), "week_start_day", "Sunday");
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        again.onNavigationChange(1);
        settle();
        weekdays = (LinearLayout) again.findViewById(R.id.month_header_weekdays);
        assertEquals("Sun", ((TextView) weekdays.getChildAt(0)).getText().toString());
    }

    @Test
    public void themePickedInThePreviewColoursMainActivity() {
        SettingsActivity activity = openPage(ThemeColorPreferences.class);
        BasePreferenceFragment page = shownPage(activity);
        clickPreference(page, "theme");

        // The theme row starts DialogActivity for a result, naming the preview fragment in an
        // extra.
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DialogActivity.class.getName(), dialog.intent.getComponent().getClassName());
        assertEquals(ThemeColorPreferencePreviewDialogFragment.class.getName(),
                dialog.intent.getStringExtra("dialog_activity_fragment_class"));
        // The grid answers with the theme id of the picked cell; theme 4 is Blue Diamond.
        page.onActivityResult(dialog.requestCode, Activity.RESULT_OK, new Intent().putExtra("selected_theme", 4));
        // The page stores the returned theme id.
        assertEquals(4, Settings.Themecolor.getTheme(mContext));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // The cast expects the toolbar background to be a plain ColorDrawable.
        int toolbarColor = ((ColorDrawable) main.getToolbar().getBackground()).getColor();
        assertEquals(ThemeUtil.getActionbarColor(mContext, 4), toolbarColor);
        // Comparing with theme 0 as well ensures the two colours differ, so the first check could
        // not pass with the colour of theme 0.
        assertNotEquals(ThemeUtil.getActionbarColor(mContext, 0), toolbarColor);
    }

    @Test
    @Config(shadows = TextNotingCanvas.class)
    public void theShowContentItemOfThePreviewShowsTheEvents() {
        // The previews are drawn as each task starts, one task after the other.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        insertEventToday();
        DialogActivity dialog = openThemePreview().get();
        // waitFor polls until the first cell's image replaces the loading text.
        assertTrue(waitFor(() -> preview(dialog, 0) != null));
        Toolbar toolbar = (Toolbar) dialog.findViewById(R.id.toolbar);

        // Show, then hide, then show again checks the item in both directions; tapMenuItem first
        // asserts the item is visible.
        tapMenuItem(toolbar, R.id.widget_content_show);
        tapMenuItem(toolbar, R.id.widget_content_hide);
        // The preview's cells are too low for a title: a day with an event shows "+1".
        assertFalse(shadowOf(preview(dialog, 0)).getDescription().contains("+1"));
        tapMenuItem(toolbar, R.id.widget_content_show);
        assertTrue(shadowOf(preview(dialog, 0)).getDescription().contains("+1"));
    }

    @Test
    public void thePreviewsAreDrawnWhenTheDialogResumesFromAPause() {
        insertEventToday();
        // Another window covers the dialog a moment, before the events arrive.
        DialogActivity dialog = openThemePreview().pause().resume().get();

        // Passes only if the previews are drawn after the pause and resume; otherwise the cell
        // keeps the loading text and the wait returns false.
        assertTrue(waitFor(() -> preview(dialog, 0) != null));
    }

    @Test
    public void aShortAnswerSavedUnchangedStaysStored() {
        // A single stored answer is enough for the edit round trip.
        TreeSet<String> answers = new TreeSet<>();
        answers.add("On my way");
        SettingsHelper.Detail.setShortAnswers(mContext, answers);
        SettingsActivity activity = openPage(ShortAnswerPreferences.class);
        BasePreferenceFragment page = shownPage(activity);
        // Each short answer row is keyed by its own text, so the answer text finds its row.
        clickPreference(page, "On my way");

        // The edit dialog opens with the answer and is confirmed as it is.
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        // Unlike the list pickers, the edit dialog is really built from the started intent, so the
        // result comes from its own positive button.
        DialogActivity edit = Robolectric.buildActivity(DialogActivity.class, dialog.intent).setup().get();
        edit.findViewById(R.id.dialog_positive_button).performClick();
        idle();
        // The dialog's own result code and intent are handed to the page as the system would
        // deliver them.
        page.onActivityResult(dialog.requestCode, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

        // Saving an answer unchanged must neither remove it from storage nor drop its row.
        assertTrue(SettingsHelper.Detail.getShortAnswers(mContext).contains("On my way"));
        assertNotNull(page.findPreference("On my way"));
    }

    @Test
    public void theTimeFormatOfTheDeviceShowsInTheAgenda() {
        insertEventToday();
        // "24" in TIME_12_24 selects the device's 24-hour clock, so the ten o'clock event must
        // show 10:00 with no AM.
        android.provider.Settings.System.putString(mContext.getContentResolver(), android.provider.Settings.System.TIME_12_24, "24");
        pickFromList(openPage(UiPreferences.class), "start_view", "Agenda");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // waitForText polls until a row holds both the event title and the time.
        assertTrue(waitForText(main, "10:00"));
        assertFalse(textShown(main, "AM"));

        android.provider.Settings.System.putString(mContext.getContentResolver(), android.provider.Settings.System.TIME_12_24, "12");
        // Another MainActivity is built after switching to 12-hour, and the same row must now show
        // AM.
        MainActivity twelve = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(waitForText(twelve, "AM"));
    }

    @Test
    public void aRightToLeftAppLanguageOpensTheSettingsWithoutARestart() {
        // 19 is Arabic; the device stays left to right.
        android.preference.PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt("language", 19).commit();
        // The language is written to the default shared preferences before SettingsActivity is
        // created.
        SettingsActivity activity = openPage(SettingsFragment.class);
        // isFinishing false shows the activity was not closed to restart for the new language.
        assertFalse(activity.isFinishing());
        assertEquals(View.LAYOUT_DIRECTION_RTL, activity.getResources().getConfiguration().getLayoutDirection());
    }

    // ---------------------------------------------------------------------------------------

    private SettingsActivity openPage(Class<?> page) {
        // setup drives the activity to resumed, and idle runs pending work so the page fragment is
        // attached before it is looked up.
        Intent intent = SettingsActivity.getIntent(mContext, page.getName(), page.getSimpleName());
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private ActivityController<DialogActivity> openThemePreview() {
        SettingsActivity activity = openPage(ThemeColorPreferences.class);
        clickPreference(shownPage(activity), "theme");
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The dialog is driven by hand through create, start, postCreate and resume and returned
        // as a controller, so a test can pause and resume it further before calling get.
        return Robolectric.buildActivity(DialogActivity.class, dialog).create().start().postCreate(null).resume();
    }

    /**
     * The image the grid cell of the theme shows, null while it shows the loading text.
     */
    private static Bitmap preview(DialogActivity dialog, int position) {
        GridView grid = (GridView) dialog.findViewById(R.id.dialog_grid);
        // The cell is built fresh from the adapter rather than taken from the grid's children, so
        // it shows the adapter's current image for that position.
        View cell = grid.getAdapter().getView(position, null, grid);
        Drawable image = ((ImageView) cell.findViewById(R.id.themecolor_preview_dialog_item_one_image)).getDrawable();
        // Any drawable that is not a BitmapDrawable, such as the loading state, gives null.
        return image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap() : null;
    }

    private static void tapMenuItem(Toolbar toolbar, int id) {
        // A hidden item fails here, before its action runs.
        assertTrue(toolbar.getMenu().findItem(id).isVisible());
        // performIdentifierAction runs the item as a tap would; idle then lets its work finish.
        toolbar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static BasePreferenceFragment shownPage(SettingsActivity activity) {
        // Idles first so pending fragment transactions, such as one started by a header tap, are
        // applied before the lookup.
        idle();
        // The settings pages live in the platform fragment manager, not the support one.
        return (BasePreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_content);
    }

    /**
     * Taps the row of the preference in the page's list.
     */
    private static void clickPreference(BasePreferenceFragment page, String key) {
        Preference preference = page.findPreference(key);
        assertNotNull(key, preference);
        ListView list = (ListView) page.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by identity with the Preference object, since the adapter items are
            // the preferences themselves.
            if (adapter.getItem(i) == preference) {
                // performItemClick goes through the list's click listener, the same path as a tap.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        // Reached when the preference exists but no adapter row holds it.
        throw new AssertionError("row not shown: " + key);
    }

    /**
     * Taps the list preference, checks that the list picker opens with the entry, and answers as
     * the picker does when the entry is tapped.
     */
    private static void pickFromList(SettingsActivity activity, String key, String entry) {
        BasePreferenceFragment page = shownPage(activity);
        clickPreference(page, key);
        // The next activity started for a result must be the list picker hosted in DialogActivity.
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DialogActivity.class.getName(), dialog.intent.getComponent().getClassName());
        assertEquals(ListPickerDialogFragment.class.getName(), dialog.intent.getStringExtra("dialog_activity_fragment_class"));
        String[] entries = dialog.intent.getStringArrayExtra(PRIMARY_TITLES);
        // The entry's index in the picker titles is what the picker returns; an entry that is not
        // there gives -1 and fails the next check.
        int position = java.util.Arrays.asList(entries).indexOf(entry);
        assertTrue(entry, position >= 0);
        // untouched_value_1 carries the preference key back with the result.
        Intent result = new Intent().putExtra("selected_position", position).putExtra("untouched_value_1", key);
        // The result goes straight to the page; the picker activity itself is never built.
        page.onActivityResult(dialog.requestCode, Activity.RESULT_OK, result);
    }

    private long insertEventToday() {
        // The colour is an ARGB int with full alpha.
        long calendarId = ContentViews.insertCalendar(mContext, "local", "Personal", 0xff3f51b5);

        // Today at 10:00:00.000 local time, so agenda rows show 10:00 or 10:00 AM.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 10);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // The event lasts one hour: 3600000 ms.
        return ContentViews.insertEvent(mContext, calendarId, TITLE, today.getTimeInMillis(),
                today.getTimeInMillis() + 3600000L);
    }

    private static boolean waitForText(final Activity activity, final String text) {
        // waitFor polls this Callable until it answers true or the wait ends.
        return waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return textShown(activity, text);
            }
        });
    }

    /**
     * Whether a row of the shown view holds the title together with the text.
     */
    private static boolean textShown(Activity activity, String text) {
        View content = activity.findViewById(R.id.main_content);
        // Measuring and laying out at 1080 by 1920 makes the list create its rows, since rowWith
        // only looks at rows already attached.
        content.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 1080, 1920);
        return rowWith(content, TITLE, text);
    }

    private static boolean rowWith(View view, String title, String text) {
        // Only a list's attached children are checked, so rows not laid out are not found.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // Both texts must be in the same row, so a title and a time in different rows do
                // not match.
                if (containsText(row, title) && containsText(row, text)) {
                    return true;
                }
            }
        }
        // Recurses into every group, including a list's rows, to reach nested lists.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (rowWith(((ViewGroup) view).getChildAt(i), title, text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
