/*
 * Checks the suggestions of the location adapters against a local HTTP server whose base URL is
 * set as a system property before each test and cleared after it. suggest runs an adapter's query
 * on a worker thread while repeatedly idling the main looper, because the adapter receives the
 * server's answer on the main thread. The contact test calls the query directly on the test thread
 * and reads the rows through getView instead of the cursor.
 */
package com.welmerel.bizcal.ui.content;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dftsoft.fopz.app.R;
import com.welmerel.bizcal.HostStandIns;
import com.welmerel.bizcal.data.api.ServerBase;
import com.welmerel.hoststandins.HostServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Typing a place in the location field suggests matching places, from Google and from TomTom. */
@RunWith(RobolectricTestRunner.class)
public class PlacesAutocompleteTest {

    private HostServer mServer;
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = HostServer.start();
        // The property named by ServerBase.PROPERTY points the adapters' requests at the local
        // server; tearDown clears it so later tests do not inherit the address.
        System.setProperty(ServerBase.PROPERTY, mServer.getBaseUrl());
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty(ServerBase.PROPERTY);
        mServer.stop();
    }

    @Test
    public void googleSuggestsTheCityForItsFirstLetters() throws Exception {
        List<String> suggestions = suggest(new LocationAdapterGoogle(mActivity, 1), "Muni");
        assertTrue(suggestions.toString(), suggestions.contains("Munich, Germany"));
    }

    @Test
    public void tomTomSuggestsTheCityForItsFirstLetters() throws Exception {
        List<String> suggestions = suggest(new LocationAdapterTomTom(mActivity, 1), "New Y");
        assertTrue(suggestions.toString(), suggestions.contains("New York, NY, USA"));
    }

    /** The location dialog's mode: three letters ask no server, so contact addresses are listed. */
    @Test
    public void aContactAddressIsSuggestedForTheWeatherLocation() throws Exception {
        HostStandIns.register(mActivity);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // One raw contact with a name row and a postal address row; both data rows refer to the
        // raw contact through a back reference to the result of operation 0.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, "com.google").withValue(RawContacts.ACCOUNT_NAME, "me@example.com").build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, "Anna Berg").build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(StructuredPostal.FORMATTED_ADDRESS, "Marienplatz 1, Munich").build());
        mActivity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

        // The query runs on the test thread here because this short input makes no request; the
        // rows are then rendered through getView so the address is read as the user would see it.
        LocationAdapter adapter = new LocationAdapterTomTom(mActivity, 1);
        adapter.changeCursor(adapter.runQueryOnBackgroundThread("Mar"));
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            shown.add(String.valueOf(((TextView) adapter.getView(i, null, new FrameLayout(mActivity))
                    .findViewById(R.id.autocomplete_location_contact_row_location)).getText()));
        }
        assertTrue(shown.toString(), shown.contains("Marienplatz 1, Munich"));
    }

    /**
     * The adapter filters on a background thread and gets the server's answer on the main thread,
     * as the autocomplete field runs it.
     */
    private List<String> suggest(final LocationAdapter adapter, final String typed) throws Exception {
        // A single worker thread plays the filter thread of the autocomplete field.
        ExecutorService filterThread = Executors.newSingleThreadExecutor();
        Future<Cursor> future = filterThread.submit(new Callable<Cursor>() {
            @Override
            public Cursor call() {
                return adapter.runQueryOnBackgroundThread(typed);
            }
        });
        // Up to 1000 rounds with 10 ms sleeps, roughly ten seconds plus idling time; each round
        // runs pending main looper tasks so the server's answer can be delivered to the waiting
        // query.
        for (int i = 0; i < 1000 && !future.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // shutdownNow interrupts the worker if it is still running; get then waits at most one
        // second and throws if no cursor was produced.
        filterThread.shutdownNow();
        Cursor cursor = future.get(1, TimeUnit.SECONDS);
        List<String> texts = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Column 1 holds the suggestion text that the tests compare.
            texts.add(cursor.getString(1));
        }
        cursor.close();
        return texts;
    }
}
