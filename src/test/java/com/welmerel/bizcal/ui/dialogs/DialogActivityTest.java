/*
 * Checks DialogActivity's round trip through a caller's startActivityForResult.
 * DialogActivity.open builds the start intent from a fragment class, that fragment's bundle and
 * trailing strings. Each test builds DialogActivity from that intent, drives the fragment's UI and
 * reads the result set before finishing. A picked list entry returns the position, the label and
 * the untouched values, while Back returns a canceled result with no intent.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.dftsoft.fopz.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * DialogActivity as the callers open it: the picked entry and the caller's untouched values come
 * back in the result.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

    @Test
    public void listPickerReturnsThePickAndTheUntouchedValues() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The 43 must come back as the started request code, and the trailing "42" and "2" return
        // unchanged as untouched_value_1 and untouched_value_2.
        DialogActivity.open(caller, 43, ListPickerDialogFragment.class,
                ListPickerDialogFragment.createBundle("Edit", new String[]{"Only this event", "All events"}), "42", "2");
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(43, started.requestCode);

        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, started.intent).setup().get();
        // Idling the main looper runs the work that setup posted to the main thread, before the
        // list is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) dialog.findViewById(R.id.dialog_listpicker_list);
        // Position 1 with id 1 is the second label, "All events", which the result must echo as
        // selected_position 1 and as title.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        Intent result = shadowOf(dialog).getResultIntent();
        assertEquals(1, result.getIntExtra("selected_position", -1));
        assertEquals("All events", result.getStringExtra("title"));
        assertEquals("42", result.getStringExtra("untouched_value_1"));
        assertEquals("2", result.getStringExtra("untouched_value_2"));
    }

    @Test
    public void cancellingTheStartPageReturnsNoData() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        DialogActivity.open(caller, 124, MessageDialogFragment.class,
                MessageDialogFragment.createBundle("Delete", "Delete it?", "OK", "Cancel"), "entry");
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;

        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Back on the first page shown gives RESULT_CANCELED with no result intent, unlike a pick.
        dialog.onBackPressed();

        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
        assertNull(shadowOf(dialog).getResultIntent());
    }
}
