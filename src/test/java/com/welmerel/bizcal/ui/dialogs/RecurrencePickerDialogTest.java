/*
 * Runs the repeat setting from the editor through to the agenda. The editor's repeat field starts
 * DialogActivity for RecurrencePickerDialog. The test chooses the weekly frequency and the Monday
 * and Wednesday toggles, and the positive button's result carries the RRULE. That result is fed
 * back into the editor and the event is saved. The main screen's agenda is then opened, and
 * tapping the event must show the rule as readable text in the detail fragment.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dftsoft.fopz.app.R;
import com.welmerel.bizcal.ui.EditActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.content.ContentViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;

import static com.welmerel.bizcal.ui.content.ContentViews.findAll;
import static com.welmerel.bizcal.ui.content.ContentViews.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The repetition picked in RecurrencePickerDialog from the editor comes back as its RRULE, is saved and shown in the detail view. */
@RunWith(RobolectricTestRunner.class)
public class RecurrencePickerDialogTest {

    @Test
    public void weeklyOnMondayAndWednesdayIsStoredAndShownInTheDetailView() throws Exception {
        Context context = ContentViews.setUp();
        ContentViews.insertCalendar(context, "Personal");
        // The start is tomorrow at 10:00 local time, so it lies in the future whatever day the
        // test runs; seconds are not cleared and nothing checks them.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 0);
        EditActivity editor = Robolectric.buildActivity(EditActivity.class,
                EditActivity.getCreateIntent(context, start.getTimeInMillis(), false, true)).setup().get();
        ((TextView) editor.findViewById(R.id.editevent_event_title)).setText("Team meeting");
        editor.findViewById(R.id.editevent_event_repeat).performClick();
        idle();
        Intent intent = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The editor names the picker fragment by class name in this extra, and a DialogActivity
        // built from the same intent hosts that fragment.
        assertEquals(RecurrencePickerDialog.class.getName(), intent.getStringExtra("dialog_activity_fragment_class"));
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();

        // The first Spinner in the tree is taken as the frequency, and its entries are compared
        // with the localized weekly label rather than a fixed index.
        Spinner frequency = findAll(root, Spinner.class).get(0);
        String weekly = activity.getString(R.string.recurrence_weekly);
        for (int i = 0; i < frequency.getCount(); i++) {
            if (weekly.equals(frequency.getItemAtPosition(i))) {
                frequency.setSelection(i);
            }
        }
        idle();
        // The short weekday names come from the platform in the current locale, so they match the
        // toggles' on-text.
        String monday = DateUtils.getDayOfWeekString(Calendar.MONDAY, DateUtils.LENGTH_SHORT);
        String wednesday = DateUtils.getDayOfWeekString(Calendar.WEDNESDAY, DateUtils.LENGTH_SHORT);
        for (ToggleButton day : findAll(root, ToggleButton.class)) {
            String name = day.getTextOn().toString();
            // A toggle is clicked only when its checked state differs from the wanted one. Days
            // the dialog checked in advance are cleared this way, and only Monday and Wednesday
            // end up checked.
            if (day.isChecked() != (name.equals(monday) || name.equals(wednesday))) {
                day.performClick();
            }
        }
        activity.findViewById(R.id.dialog_positive_button).performClick();
        idle();

        ShadowActivity result = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        // The rule holds only the frequency and the days, with no COUNT or UNTIL, which agrees
        // with repeat_forever being true.
        assertEquals("FREQ=WEEKLY;BYDAY=MO,WE", result.getResultIntent().getStringExtra("rrule"));
        assertTrue(result.getResultIntent().getBooleanExtra("repeat_forever", false));

        // back in the editor, saved, and the event tapped in the agenda shows the rule as text
        shadowOf(editor).receiveResult(intent, Activity.RESULT_OK, result.getResultIntent());
        idle();
        shadowOf(editor).clickMenuItem(R.id.editevent_save);
        MainActivity main = ContentViews.start(context, 4);
        View agenda = main.findViewById(R.id.main_content);
        assertTrue(ContentViews.waitFor(ContentViews.shown(agenda, "Team meeting", true)));
        View row = ContentViews.rowOf(ContentViews.findText(agenda, "Team meeting"));
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        // The click goes through the ListView with the row's own position and id, as a touch
        // would, so the agenda's item-click listener runs.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
        // "Weekly on Mon, Wed" is the text the detail view must render from the stored
        // FREQ=WEEKLY;BYDAY=MO,WE.
        assertTrue(ContentViews.waitFor(ContentViews.shown(main.getDetailFragment().getView(), "Weekly on Mon, Wed", true)));
    }
}
