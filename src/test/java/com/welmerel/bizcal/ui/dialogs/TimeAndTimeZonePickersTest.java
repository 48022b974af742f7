/*
 * Walks two editor pickers on a new event that starts at 10:00 on a fixed day. The start-time
 * field starts DialogActivity for a result: the test sets the TimePicker, presses OK and feeds the
 * result back, then checks the editor's start calendar. The time-zone field instead shows a
 * DialogFragment inside the editor, and the test clicks its list item directly. The zone must
 * change on both the event and the start calendar, while the hour stays at 14.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TimePicker;

import com.dftsoft.fopz.app.R;
import com.welmerel.bizcal.ui.EditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;

import static com.welmerel.bizcal.ui.content.ContentViews.findAll;
import static com.welmerel.bizcal.ui.content.ContentViews.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** A time and a time zone picked in their dialogs land in the event being edited. */
@RunWith(RobolectricTestRunner.class)
public class TimeAndTimeZonePickersTest {

    @Test
    @SuppressWarnings("deprecation")
    public void pickedTimeAndTimeZoneLandInTheEvent() {
        Calendar start = Calendar.getInstance();
        // Seconds are cleared but milliseconds are not; only the hour and minute are checked
        // later.
        start.set(2024, Calendar.MARCH, 15, 10, 0, 0);
        EditActivity editor = Robolectric.buildActivity(EditActivity.class,
                EditActivity.getCreateIntent(RuntimeEnvironment.getApplication(), start.getTimeInMillis(), false, false))
                .setup().get();

        // the start time, picked on the clock
        editor.findViewById(R.id.editevent_event_fromtime).performClick();
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertNotNull(request);
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, request.intent).setup().get();
        TimePicker clock = findAll(dialog.getWindow().getDecorView(), TimePicker.class).get(0);
        // These setters are deprecated, which is why the method suppresses deprecation warnings.
        clock.setCurrentHour(14);
        clock.setCurrentMinute(35);
        // The button is chosen by the platform's localized OK text.
        for (Button button : findAll(dialog.getWindow().getDecorView(), Button.class)) {
            if (button.getText().toString().equals(dialog.getString(android.R.string.ok))) {
                button.performClick();
            }
        }
        idle();
        ShadowActivity result = shadowOf(dialog);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        // The dialog's result code and intent are delivered to the editor as Android would deliver
        // them for this request.
        shadowOf(editor).receiveResult(request.intent, result.getResultCode(), result.getResultIntent());
        idle();

        assertEquals(14, editor.getStartCalendar().get(Calendar.HOUR_OF_DAY));
        assertEquals(35, editor.getStartCalendar().get(Calendar.MINUTE));

        // the time zone, picked from the list
        editor.findViewById(R.id.editevent_event_timezone).performClick();
        idle();
        DialogFragment zones = null;
        // If there are several, the last DialogFragment in the manager is taken as the zone
        // picker.
        for (android.app.Fragment fragment : editor.getFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                zones = (DialogFragment) fragment;
            }
        }
        assertNotNull(zones);
        ListView list = ((AlertDialog) zones.getDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Entries are matched by their ending, a space followed by the zone ID, so any display
            // text before it does not matter.
            if (list.getItemAtPosition(i).toString().endsWith(" Asia/Tokyo")) {
                // performItemClick with a null view still hands position i to the list's click
                // listener.
                list.performItemClick(null, i, i);
            }
        }
        idle();

        assertEquals("Asia/Tokyo", editor.getEvent().getTimeZone());
        assertEquals("Asia/Tokyo", editor.getStartCalendar().getTimeZone().getID());
        // The hour read in the Tokyo zone is still 14, so the editor keeps the wall-clock time
        // rather than the instant when the zone changes.
        assertEquals(14, editor.getStartCalendar().get(Calendar.HOUR_OF_DAY));
    }
}
