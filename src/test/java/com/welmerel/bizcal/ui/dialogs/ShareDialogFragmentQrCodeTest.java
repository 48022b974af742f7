/*
 * Drives the sharing of one stored event. setUp clears the event loader singleton, inserts a
 * one-hour event and registers an activity that accepts text/plain sends. The test opens the
 * event's detail view in MainActivity, starts the share dialog and waits for the app's label in
 * the grid. It opens the QR page from the toolbar and decodes its bitmap, then clicks the grid
 * entry. Finally it checks the send intent's component, its text and the iCalendar stream attached
 * to it.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.GridView;
import android.widget.ImageView;

import com.dftsoft.fopz.app.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.content.ContentViews;
import com.welmerel.bizcal.util.IntentUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static com.welmerel.bizcal.ui.content.ContentViews.idle;
import static com.welmerel.bizcal.ui.content.ContentViews.shown;
import static com.welmerel.bizcal.ui.content.ContentViews.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An event shared from its detail view on a phone with an app that takes text: the grid lists the
 * app, choosing it sends the event's text and its iCalendar file, and the QR code on the screen
 * reads back as the event's iCalendar text.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareDialogFragmentQrCodeTest {

    private static final String TITLE = "Team meeting";
    private static final String APP = "Messenger";
    /**
     * setUp adds this component to the package manager, so the share grid can list it and the
     * final send must target it.
     */
    private static final ComponentName APP_ACTIVITY = new ComponentName("com.example.messenger", "com.example.messenger.ShareActivity");

    private Context mContext;
    private long mEventId;

    @Before
    public void setUp() throws Exception {
        mContext = ContentViews.setUp();
        // The loader is one per process; each test gets its own with a live worker thread.
        Field loader = EventLoader2.class.getDeclaredField("sInstance");
        loader.setAccessible(true);
        loader.set(null, null);
        // The end is 3,600,000 ms after the start, a one-hour event, and the returned id is what
        // the detail intent names.
        mEventId = ContentViews.insertEvent(mContext, ContentViews.insertCalendar(mContext, "Personal"),
                TITLE, 1710496800000L, 1710500400000L);

        // The phone's app that takes text.
        shadowOf(mContext.getPackageManager()).addActivityIfNotPresent(APP_ACTIVITY).nonLocalizedLabel = APP;
        // With CATEGORY_DEFAULT, implicit ACTION_SEND lookups for text/plain that demand the
        // default category also find this activity.
        IntentFilter text = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        text.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(mContext.getPackageManager()).addIntentFilterForActivity(APP_ACTIVITY, text);
    }

    @Test
    public void sharedEventGoesToTheAppAsTextAndFileAndAsQrCode() throws Exception {
        // The detail intent carries the event id as a string and the same start and end as the
        // stored row, and setClassName lets Robolectric build MainActivity from it.
        Intent detail = IntentUtil.getIntentDetailView(12399712, String.valueOf(mEventId), 1710496800000L, 1710500400000L);
        detail.setClassName(mContext, MainActivity.class.getName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, detail).setup().get();
        idle();
        shadowOf(main).clickMenuItem(R.id.detail_share);
        // The share menu item starts DialogActivity with a plain start, so it is read with
        // getNextStartedActivity rather than the for-result variant.
        Intent share = shadowOf(main).getNextStartedActivity();
        final DialogActivity shareActivity = Robolectric.buildActivity(DialogActivity.class, share).setup().get();
        // The grid may fill after setup, so the test polls until the app label is shown instead of
        // checking once.
        assertTrue(waitFor(shown(shareActivity.getWindow().getDecorView(), APP, true)));

        Toolbar toolbar = (Toolbar) shareActivity.findViewById(R.id.toolbar);
        // The QR entry sits in the toolbar's menu, so it is triggered through
        // performIdentifierAction rather than by clicking a view.
        toolbar.getMenu().performIdentifierAction(R.id.share_qr_code, 0);
        Intent qrCode = shadowOf(shareActivity).getNextStartedActivity();
        assertNotNull(qrCode);

        DialogActivity qrActivity = Robolectric.buildActivity(DialogActivity.class, qrCode).setup().get();
        ImageView image = (ImageView) qrActivity.findViewById(R.id.dialog_qrcode_image);
        Bitmap bitmap = null;
        // The code image may arrive later. The loop runs 200 rounds of idling, with a 50 ms sleep
        // on each miss, so it waits about 10,000 ms before the assertion fails.
        for (int i = 0; i < 200 && bitmap == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Drawable drawable = image.getDrawable();
            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            } else {
                Thread.sleep(50);
            }
        }
        assertNotNull("no QR code shown", bitmap);

        // getPixels fills the array row by row with a stride equal to the width, the layout
        // RGBLuminanceSource reads.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The bitmap holds the code alone and unturned, and is read as such: the reader's search
        // for finder patterns misses some clean codes, which vary with the time stamp and UID.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        // These are substring checks, since the decoded text holds more lines than these markers.
        assertTrue(text, text.contains("BEGIN:VEVENT"));
        assertTrue(text, text.contains("SUMMARY:" + TITLE));

        GridView grid = (GridView) shareActivity.findViewById(R.id.share_grid);
        // The grid's first child at position 0, id 0, is taken as the app registered in setUp.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        final Intent[] sent = new Intent[1];
        // The send may start only after more work, so the next started activity is polled until
        // one appears; the one-element array lets the anonymous Callable hand the intent out.
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                sent[0] = shadowOf(shareActivity).getNextStartedActivity();
                return sent[0] != null;
            }
        }));
        assertEquals(APP_ACTIVITY, sent[0].getComponent());
        assertTrue(sent[0].getStringExtra(Intent.EXTRA_TEXT).contains(TITLE));
        // EXTRA_STREAM holds a content Uri that the resolver opens, and try-with-resources closes
        // the stream afterwards.
        try (InputStream in = mContext.getContentResolver().openInputStream((Uri) sent[0].getParcelableExtra(Intent.EXTRA_STREAM))) {
            // With the \\A delimiter, next() returns the whole stream as one token.
            String file = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(file, file.contains("SUMMARY:" + TITLE));
        }
    }
}
