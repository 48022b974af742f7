/*
 * Runs the debug screen on a fresh phone and checks what it generates shows up in the app. The
 * test asks for three sample items and for the birthdays, then backs out with an OK result. It
 * then opens MainActivity twice with a stored start view, once for the agenda and once for the
 * birthdays. Each time it polls the list until all three sample titles appear. The debug screen
 * must finish and the queue must be idled before either MainActivity is built, since both read
 * what it wrote.
 */
package com.welmerel.bizcal.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.dftsoft.fopz.app.R;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.onboarding.FirstStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static com.welmerel.bizcal.ui.onboarding.FirstStart.idle;
import static com.welmerel.bizcal.ui.onboarding.FirstStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The debug screen fills the phone with sample events and birthdays, which the agenda and the
 * birthdays view then list.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    @Test
    public void generatedEventsAndBirthdaysShowInTheViews() throws Exception {
        final Context context = FirstStart.newPhone();
        // Granted before the debug screen starts, so its sample events can be written to the
        // calendar and read back by the agenda.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // The onboarding position and version are stored before any activity is built, so each
        // screen reads them at start-up.
        SettingsHelper.Setup.setOnboardingPosition(context, 1000);
        SettingsHelper.Setup.setVersion(context, 2340);

        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class,
                new Intent(context, DebugActivity.class)).setup().get();
        // The items button stays disabled until a count is entered. The count 3 then gives the
        // titles Test event 1 to Test event 3 that are checked below.
        assertFalse(debug.findViewById(R.id.activity_debug_btn_items).isEnabled());
        ((EditText) debug.findViewById(R.id.activity_debug_edit_item_number)).setText("3");
        debug.findViewById(R.id.activity_debug_btn_items).performClick();
        debug.findViewById(R.id.activity_debug_btn_birthdays).performClick();
        // Backing out of the screen must leave RESULT_OK as its result.
        debug.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(debug).getResultCode());
        idle();

        // Start view 4 must open the agenda, since the check looks for the agenda list. waitFor
        // polls because the list may fill after setup returns.
        final MainActivity agenda = start(context, 4);
        assertTrue(waitFor(listed(agenda, R.id.agenda_list, "Test event 1", "Test event 2", "Test event 3")));

        // Start view 9 must open the birthdays view, whose list id is checked here.
        final MainActivity birthdays = start(context, 9);
        assertTrue(waitFor(listed(birthdays, R.id.birthday_list, "Test person 1", "Test person 2", "Test person 3")));
    }

    private static MainActivity start(Context context, int navigation) {
        // commit writes the preference synchronously, so the value is already stored when
        // MainActivity is built and reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("start_view", navigation).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Whether the view's list holds items with all these titles. */
    private static Callable<Boolean> listed(final Activity activity, final int listId, final String... titles) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(listId);
                // Returns false while the view or its adapter is not there yet, so waitFor keeps
                // polling instead of the test failing.
                if (list == null || list.getAdapter() == null) {
                    return false;
                }
                ListAdapter adapter = list.getAdapter();
                List<String> shown = new ArrayList<>();
                for (int i = 0; i < adapter.getCount(); i++) {
                    Object item = adapter.getItem(i);
                    // Birthday is tested before BaseItem, so a birthday is listed by its name
                    // field. Rows of any other type are skipped.
                    if (item instanceof Birthday) {
                        shown.add(((Birthday) item).name);
                    } else if (item instanceof BaseItem) {
                        shown.add(((BaseItem) item).getTitle());
                    }
                }
                // Every wanted title must be shown. Order, duplicate rows and extra rows are
                // ignored.
                for (String title : titles) {
                    if (!shown.contains(title)) {
                        return false;
                    }
                }
                return true;
            }
        };
    }
}
