/*
 * Checks that Util.fillContactBadge finds a contact from a phone number written in a different
 * form from the stored one. setUp registers a contacts provider and grants the read permission.
 * The test then inserts one raw contact with a name and a phone number in a single batch and reads
 * back the aggregate contact id. It expects the badge call to return that contact's Contacts URI.
 */
package com.welmerel.bizcal.util;

import android.Manifest;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.QuickContactBadge;

import com.welmerel.hoststandins.ContactsProviderStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A phone number written differently from the address book entry (national instead of
 * international form) still finds the contact for the badge of an attendee or linked contact.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactBadgeLookupTest {

    private Application mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // Robolectric sends every resolver call for ContactsContract.AUTHORITY to a
        // ContactsProviderStandIn instance; without this the batch and the query below would have
        // no provider to reach.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        // Granted on the shadow application, so code that checks READ_CONTACTS on this context
        // sees it as held.
        shadowOf(mContext).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    @Test
    public void nationalNumberFindsTheContactStoredInternationally() throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, "com.google")
                .withValue(RawContacts.ACCOUNT_NAME, "someone@gmail.com").build());
        // Back reference 0 fills RAW_CONTACT_ID with the id from results[0], the raw contact
        // inserted by the first operation, so the name and phone rows attach to it within the same
        // batch.
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.GIVEN_NAME, "Anna")
                .withValue(StructuredName.FAMILY_NAME, "Berg").build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, "+49 89 1234567").build());
        // applyBatch gives one result per operation in order, so results[0].uri is the URI of the
        // new raw contact.
        ContentProviderResult[] results = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        long contactId;
        // The expected URI carries the aggregate CONTACT_ID, which can differ from the raw contact
        // id, so it is read from the raw contact row.
        try (Cursor raw = mContext.getContentResolver().query(results[0].uri,
                new String[]{RawContacts.CONTACT_ID}, null, null, null)) {
            raw.moveToFirst();
            contactId = raw.getLong(0);
        }

        // Only the form of the number differs from the stored "+49 89 1234567": the trunk prefix 0
        // replaces the country code.
        Uri contactUri = Util.fillContactBadge(mContext, new QuickContactBadge(mContext), "089 1234567", null, -1, true);

        // The expected value is Contacts.CONTENT_URI with the contact id appended, as
        // ContentUris.withAppendedId builds it.
        assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), contactUri);
    }
}
