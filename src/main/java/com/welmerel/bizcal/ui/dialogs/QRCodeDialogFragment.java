/*
 * Shares events as a QR code. createBundle packs event ids, calendar ids and an attendee flag,
 * onCreate reads them, and getContentView starts a background IcsExport task when at least one
 * event id is present. The task exports the events as iCalendar text through ExportCalendars and
 * encodes the text with the ZXing QRCodeWriter into a 512 by 512 bitmap. Back on the UI thread it
 * replaces the loading layout with the image. When there is nothing to export, or the export or
 * the encoding yields nothing, the host activity is closed; Cancel closes it as cancelled.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.ui.settings.importexport.calendars.ExportCalendars;
import com.welmerel.bizcal.util.LogUtil;
import com.dftsoft.fopz.app.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.ByteMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class QRCodeDialogFragment extends BaseDialogFragment {

    private String[] mCalendarIds;
    private String[] mEventIds;
    private boolean mAddAttendees;

    private ProgressBar mProgressBar;

    public static Bundle createBundle(String[] eventIds, String[] calendarIds, boolean addAttendees) {
        Bundle bundle = new Bundle();

        // Null arrays are left out of the bundle, so onCreate reads them back as null.
        if (eventIds != null) {
            bundle.putStringArray("key.event.ids", eventIds);
        }
        if (calendarIds != null) {
            bundle.putStringArray("key.calendar.ids", calendarIds);
        }
        bundle.putBoolean("key.add.attendees", addAttendees);

        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = (DialogActivity) getActivity();

        // The fragment object and its parsed ids survive configuration changes.
        setRetainInstance(true);

        Bundle extras = getArguments();
        if (extras != null) {
            mCalendarIds = extras.getStringArray("key.calendar.ids");
            mEventIds = extras.getStringArray("key.event.ids");
            mAddAttendees = extras.getBoolean("key.add.attendees");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mProgressBar is assigned in getContentView; the null check covers the case where that
        // view was not built.
        if (mProgressBar != null) {
            mProgressBar.setIndeterminate(true);
        }

        setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callFinish();
            }
        });
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_qrcode, container, false);

        LinearLayout progressBarLayout = (LinearLayout) view.findViewById(R.id.dialog_qrcode_loading_layout);
        mProgressBar = (ProgressBar) view.findViewById(R.id.dialog_qrcode_loading);
        ImageView imageView = (ImageView) view.findViewById(R.id.dialog_qrcode_image);

        // Export starts only if at least one id is non-null. A missing, empty or all-null array
        // starts no task and closes the activity.
        int eventIdsCounter = 0;
        if (mEventIds != null) {
            for (String id : mEventIds) {
                if (id != null) {
                    eventIdsCounter++;
                }
            }
            // For example, {null, "7"} gives a count of 1 and starts the export, while {null,
            // null} gives 0.
            if (eventIdsCounter > 0) {
                // The calendar ids, possibly null, go to the exporter. The full event array is
                // passed on to the task, null entries included.
                ExportCalendars calendars = new ExportCalendars(mActivity, mCalendarIds);
                calendars.setConcatLineBreaks(true);
                // The attendee flag becomes the single vararg that doInBackground reads as
                // addAttendees[0].
                new IcsExport(mActivity, calendars, imageView, progressBarLayout, mEventIds).execute(mAddAttendees);
            }
        }
        if (eventIdsCounter == 0) {
            mActivity.finish();
        }

        return view;
    }

    @Override
    public String getTitle(Resources resources) {
        return resources.getString(R.string.share_event);
    }

    @Override
    public void callFinish() {
        mActivity.finish(Activity.RESULT_CANCELED, null);
    }

    /**
     * Because this nested class is static, the task holds no implicit reference to the fragment,
     * only the activity, exporter and views passed to its constructor.
     */
    private static class IcsExport extends AsyncTask<Boolean, Void, Bitmap> {

        private Activity activity;
        private ExportCalendars exportCalendars;
        private ImageView imageView;
        private LinearLayout progressBarLayout;
        private String[] eventIds;

        IcsExport(Activity activity, ExportCalendars exportCalendars, ImageView imageView, LinearLayout progressBarLayout, String[] eventIds) {
            this.activity = activity;
            this.exportCalendars = exportCalendars;
            this.imageView = imageView;
            this.progressBarLayout = progressBarLayout;
            this.eventIds = eventIds;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground and clears the exporter's error flag for
            // this run.
            exportCalendars.setExportError(false);
        }

        @Override
        protected Bitmap doInBackground(Boolean... addAttendees) {
            // Any missing input makes the task produce no bitmap, and onPostExecute turns that
            // into closing the activity.
            if (activity == null || eventIds == null || exportCalendars == null) {
                return null;
            }

            // The export runs on the worker thread.
            String ics = exportCalendars.export(addAttendees[0], true, eventIds);
            if (ics == null) {
                return null;
            }

            // Null text and empty text are both treated as nothing to encode.
            if (TextUtils.isEmpty(ics)) {
                return null;
            }

            QRCodeWriter writer = new QRCodeWriter();
            try {
                int size = 512;
                // Asks the encoder for a matrix of size by size. Content the encoder cannot fit
                // raises WriterException, which is logged, and the task then returns null.
                ByteMatrix matrix = writer.encode(ics, BarcodeFormat.QR_CODE, size, size);
                // RGB_565 has no alpha channel, so the alpha byte of the pixel colors below is
                // dropped.
                Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
                for (int i = 0; i < size; i++) {
                    for (int j = 0; j < size; j++) {
                        // Matrix cells equal to 0 become black pixels and all other cells become
                        // white.
                        if (matrix.get(j, i) == 0) {
                            bmp.setPixel(i, j, 0xff000000);
                        } else {
                            bmp.setPixel(i, j, 0xffffffff);
                        }
                    }
                }
                return bmp;
            } catch (WriterException e) {
                LogUtil.logException(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread. On success it hides the loading layout and shows the code;
            // otherwise it finishes the activity.
            if (imageView != null && progressBarLayout != null && result != null) {
                progressBarLayout.setVisibility(View.GONE);
                imageView.setImageBitmap(result);
            } else {
                activity.finish();
            }
        }
    }

}
