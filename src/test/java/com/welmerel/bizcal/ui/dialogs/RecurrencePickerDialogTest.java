package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.dftsoft.fopz.app.R;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The repetition picked in RecurrencePickerDialog comes back as its RRULE. */
@RunWith(RobolectricTestRunner.class)
public class RecurrencePickerDialogTest {

    @Test
    public void weeklyOnMondayAndWednesdayComesBackAsItsRrule() {
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
        start.set(2024, Calendar.MARCH, 15, 10, 0, 0); // a Friday
        Intent intent = DialogActivity.getIntent(RuntimeEnvironment.getApplication(), RecurrencePickerDialog.class,
                RecurrencePickerDialog.createBundle(start.getTimeInMillis(), "Europe/Berlin", null, true, false, false));
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();

        Spinner frequency = find(root, Spinner.class).get(0);
        String weekly = activity.getString(R.string.recurrence_weekly);
        for (int i = 0; i < frequency.getCount(); i++) {
            if (weekly.equals(frequency.getItemAtPosition(i))) {
                frequency.setSelection(i);
            }
        }
        idle();
        String monday = DateUtils.getDayOfWeekString(Calendar.MONDAY, DateUtils.LENGTH_SHORT);
        String wednesday = DateUtils.getDayOfWeekString(Calendar.WEDNESDAY, DateUtils.LENGTH_SHORT);
        for (ToggleButton day : find(root, ToggleButton.class)) {
            String name = day.getTextOn().toString();
            if (day.isChecked() != (name.equals(monday) || name.equals(wednesday))) {
                day.performClick();
            }
        }
        activity.findViewById(R.id.dialog_positive_button).performClick();
        idle();

        ShadowActivity result = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertEquals("FREQ=WEEKLY;BYDAY=MO,WE", result.getResultIntent().getStringExtra("rrule"));
        assertTrue(result.getResultIntent().getBooleanExtra("repeat_forever", false));
    }

    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
