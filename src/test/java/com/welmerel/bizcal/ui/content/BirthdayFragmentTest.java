package com.welmerel.bizcal.ui.content;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;

import com.dftsoft.fopz.app.R;
import com.welmerel.bizcal.data.birthday.UpdateBirthdaysJobService;
import com.welmerel.bizcal.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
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
        int month = today.get(Calendar.MONTH) + 1;
        insertContact("Ada Lovelace", String.format(Locale.US, "1990-%02d-10", month));
        insertContact("Charles Babbage", String.format(Locale.US, "--%02d-20", month));

        runUpdateJob();
        MainActivity activity = ContentViews.start(mContext, 9);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof BirthdayFragment);

        View content = ContentViews.content(activity);
        assertTrue(waitFor(shown(content, "Ada Lovelace", true)));
        assertTrue(waitFor(shown(content, "Charles Babbage", true)));
        int age = today.get(Calendar.YEAR) - 1990;
        assertNotNull(findText(rowOf(findText(content, "Ada Lovelace")), String.valueOf(age)));
    }

    /** The job as the system runs it: its work on a fresh service, then the writes it posts. */
    private void runUpdateJob() throws Exception {
        UpdateBirthdaysJobService service = Robolectric.buildService(UpdateBirthdaysJobService.class).create().get();
        Method work = UpdateBirthdaysJobService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(service, UpdateBirthdaysJobService.getIntent(true));
        ContentViews.idle();
    }

    private void insertContact(String name, String birthday) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, "com.google")
                .withValue(RawContacts.ACCOUNT_NAME, ContentViews.OWNER).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE)
                .withValue(Event.TYPE, Event.TYPE_BIRTHDAY)
                .withValue(Event.START_DATE, birthday).build());
        mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }
}
