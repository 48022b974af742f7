package com.welmerel.bizcal.ui.dialogs;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;

import com.dftsoft.fopz.app.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.welmerel.hoststandins.CalendarProviderStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An event shared as a QR code: the code on the screen reads back as the event's iCalendar text. */
@RunWith(RobolectricTestRunner.class)
public class ShareDialogFragmentQrCodeTest {

    private static final String TITLE = "Team meeting";

    private Context mContext;
    private long mCalendarId;
    private long mEventId;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);

        Uri calendars = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "local")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "local");
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Personal");
        calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        calendar.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        mCalendarId = ContentUris.parseId(mContext.getContentResolver().insert(calendars, calendar));

        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, mCalendarId);
        event.put(CalendarContract.Events.TITLE, TITLE);
        event.put(CalendarContract.Events.DTSTART, 1710496800000L);
        event.put(CalendarContract.Events.DTEND, 1710500400000L);
        event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        mEventId = ContentUris.parseId(mContext.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event));
    }

    @Test
    public void qrCodeOfASharedEventReadsBackAsItsText() throws Exception {
        String[] eventIds = {String.valueOf(mEventId)};
        String[] calendarIds = {String.valueOf(mCalendarId)};
        Intent share = DialogActivity.getIntent(mContext, ShareDialogFragment.class,
                ShareDialogFragment.createBundle(null, TITLE, TITLE, null, null, calendarIds, eventIds, true));
        DialogActivity shareActivity = Robolectric.buildActivity(DialogActivity.class, share).setup().get();

        Toolbar toolbar = (Toolbar) shareActivity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.share_qr_code, 0);
        Intent qrCode = shadowOf(shareActivity).getNextStartedActivity();
        assertNotNull(qrCode);

        DialogActivity qrActivity = Robolectric.buildActivity(DialogActivity.class, qrCode).setup().get();
        ImageView image = (ImageView) qrActivity.findViewById(R.id.dialog_qrcode_image);
        Bitmap bitmap = null;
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

        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        assertTrue(text, text.contains("BEGIN:VEVENT"));
        assertTrue(text, text.contains("SUMMARY:" + TITLE));
    }
}
