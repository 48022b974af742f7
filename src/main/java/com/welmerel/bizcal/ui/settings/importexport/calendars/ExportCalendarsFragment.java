/*
 * Shows the calendars as selectable rows with name and color and adds an attendee checkbox row
 * above the export choices. On export it passes the ids and names of the chosen calendars, the
 * checkbox state and the destination to ImportExportCalendarsTask through the progress dialog.
 * getListViewData fills the id and name arrays that exportData reads by row position, and the
 * checkbox state survives recreation through onSaveInstanceState.
 */
package com.welmerel.bizcal.ui.settings.importexport.calendars;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dftsoft.fopz.app.R;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.ops.CalendarLoaderHelper;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.ImportExportProgressDialogFragment;
import com.welmerel.bizcal.ui.dialogs.ListPickerDialogFragment;
import com.welmerel.bizcal.ui.settings.importexport.BaseExportFragment;
import com.welmerel.bizcal.ui.settings.importexport.BaseImportExportFragment;

/**
 * Exports the chosen calendars into one ICS file, to the device or as a mail attachment, with or
 * without their attendees.
 */
public class ExportCalendarsFragment extends BaseExportFragment {

    /**
     * Bundle key that keeps the attendee checkbox state across recreation.
     */
    private static final String KEY_ATTENDEE_CHECKBOX = "attendee_checkbox";

    /**
     * Both arrays follow the rows of the calendar list, so a selected position indexes them.
     */
    private String[] mCalendarIds;
    private String[] mCalendarTitles;

    /**
     * Created in onCreateView. exportData and onSaveInstanceState both read it, so they rely on
     * the view having been created.
     */
    private CheckBox mCbAttendees;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view comes first, because the attendee row below is added to
        // mListViewExportLayout right after this call.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        LinearLayout attendeesField = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.calendars_im_export_attendee_field, container, false);
        mCbAttendees = (CheckBox) attendeesField.findViewById(R.id.calendars_im_export_attendees_cb);
        TextView attendeesText = (TextView) attendeesField.findViewById(R.id.calendars_im_export_attendees_tv);
        attendeesText.setText(R.string.export_calendars_attendees);
        // The whole row toggles the checkbox.
        attendeesField.findViewById(R.id.calendars_im_export_attendee_field).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCbAttendees.setChecked(!mCbAttendees.isChecked());
            }
        });
        // Only on recreation; a fresh screen leaves the checkbox as the layout defines it.
        if (savedInstanceState != null) {
            mCbAttendees.setChecked(savedInstanceState.getBoolean(KEY_ATTENDEE_CHECKBOX));
        }
        // Index 0 puts the row before the other children of the export layout.
        mListViewExportLayout.addView(attendeesField, 0);

        return rootView;
    }

    @Override
    public BaseImportExportFragment.ListViewData getListViewData() {
        // Loaded in the same pass as the id and name arrays, so row i, mCalendarIds[i] and
        // mCalendarTitles[i] describe the same calendar.
        CalendarModel[] calendars = CalendarLoaderHelper.loadCalendars(mActivity, false, true, false);
        mCalendarIds = new String[calendars.length];
        mCalendarTitles = new String[calendars.length];
        int[] colors = new int[calendars.length];
        for (int i = 0; i < calendars.length; i++) {
            mCalendarIds[i] = calendars[i].getId();
            mCalendarTitles[i] = calendars[i].getName();
            colors[i] = calendars[i].getColor();
        }
        // The titles array doubles as the row labels; the empty first array starts with no
        // calendar chosen.
        return new BaseImportExportFragment.ListViewData(new int[0], mCalendarTitles, colors, true, true);
    }

    @Override
    public int getHeadline() {
        return R.string.export_calendars_choose_calendars;
    }

    @Override
    public void exportData(ListPickerDialogFragment.ListAdapter listAdapter, ListPickerDialogFragment.ListAdapter exportAdapter) {
        int[] positions = listAdapter.getSelectedPositions();
        // With no calendar chosen, only a short message is shown and no task starts.
        if (positions.length == 0) {
            Toast.makeText(mActivity, R.string.export_calendars_no_calendars_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        String[] ids = new String[positions.length];
        String[] titles = new String[positions.length];
        for (int i = 0; i < positions.length; i++) {
            // Row positions map through the arrays built in getListViewData.
            ids[i] = mCalendarIds[positions[i]];
            titles[i] = mCalendarTitles[positions[i]];
        }
        // Position 1 of the destinations mails the file, any other keeps it on the device.
        boolean sendMail = exportAdapter.getSelectedPositions()[0] == 1;
        // Attendees are included only when the checkbox is ticked at the moment of export.
        Bundle bundle = ImportExportCalendarsTask.createExportBundle(mCbAttendees.isChecked(), ids, titles, sendMail);
        DialogActivity.open(this, 2342, ImportExportProgressDialogFragment.class, bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with the restore in onCreateView under the same key.
        outState.putBoolean(KEY_ATTENDEE_CHECKBOX, mCbAttendees.isChecked());
    }
}
