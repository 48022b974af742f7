/*
 * Seeds two contacts with a birthday in the current month, one with a birth year and one in the
 * year-less "--MM-DD" form, and runs the birthday update job. It then opens the birthdays view and
 * checks that both names are listed and that the one with a year shows an age. Contacts read and
 * write permissions are passed to the shared setup.
 */
package com.welmerel.bizcal.ui.content;

import android.Manifest;
import android.content.Context;
import android.view.View;

import com.dftsoft.fopz.app.R;
import com.welmerel.bizcal.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Locale;

import static com.welmerel.bizcal.ui.content.ContentViews.findText;
import static com.welmerel.bizcal.ui.content.ContentViews.rowOf;
import static com.welmerel.bizcal.ui.content.ContentViews.shown;
import static com.welmerel.bizcal.ui.content.ContentViews.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The birthdays view (drawer position 9) over the contacts stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BirthdayFragmentTest {

    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = ContentViews.setUp(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    @Test
    public void contactsWithABirthdayAreListedWithTheirAgeAfterTheUpdateJob() throws Exception {
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the + 1. %02d pads it, so March gives "1990-03-10".
        int month = today.get(Calendar.MONTH) + 1;
        ContentViews.insertContact(mContext, "Ada Lovelace", String.format(Locale.US, "1990-%02d-10", month));
        ContentViews.insertContact(mContext, "Charles Babbage", String.format(Locale.US, "--%02d-20", month));

        // The job runs before the activity starts, so the listing reads what it stored.
        ContentViews.runBirthdayUpdateJob();
        MainActivity activity = ContentViews.start(mContext, 9);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof BirthdayFragment);

        View content = ContentViews.content(activity);
        assertTrue(waitFor(shown(content, "Ada Lovelace", true)));
        assertTrue(waitFor(shown(content, "Charles Babbage", true)));
        // The expected age is the plain year difference: in year Y it is Y - 1990, even while the
        // 10th of this month is still ahead.
        int age = today.get(Calendar.YEAR) - 1990;
        // rowOf narrows the search to the name's row, so the age must appear beside that name.
        assertNotNull(findText(rowOf(findText(content, "Ada Lovelace")), String.valueOf(age)));
    }
}
