/*
 * Lists every birthday type as a selectable row with its name and color, then turns the chosen
 * rows into the type indexes and names that ImportExportBirthdaysTask needs, and opens the
 * progress dialog that runs the export. getListViewData fills mBirthdayTypes and exportData reads
 * it by row position, so the list must be built before an export starts.
 */
package com.welmerel.bizcal.ui.settings.importexport.birthdays;

import android.os.Bundle;
import android.widget.Toast;

import com.dftsoft.fopz.app.R;
import com.welmerel.bizcal.data.model.birthday.BirthdayType;
import com.welmerel.bizcal.data.ops.BirthdayLoaderHelper;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.ImportExportProgressDialogFragment;
import com.welmerel.bizcal.ui.dialogs.ListPickerDialogFragment;
import com.welmerel.bizcal.ui.settings.importexport.BaseExportFragment;
import com.welmerel.bizcal.ui.settings.importexport.BaseImportExportFragment;

/**
 * Exports the birthdays of the chosen birthday types into a ".bc2b" file, to the device or as a
 * mail attachment.
 */
public class ExportBirthdaysFragment extends BaseExportFragment {

    /**
     * Follows the rows of the type list, so a selected position indexes it.
     */
    private BirthdayType[] mBirthdayTypes;

    @Override
    public BaseImportExportFragment.ListViewData getListViewData() {
        // Loaded together with the rows, so row i always describes mBirthdayTypes[i].
        mBirthdayTypes = BirthdayLoaderHelper.loadBirthdayTypes(mActivity);
        String[] titles = new String[mBirthdayTypes.length];
        int[] colors = new int[mBirthdayTypes.length];
        for (int i = 0; i < mBirthdayTypes.length; i++) {
            titles[i] = mBirthdayTypes[i].getName();
            colors[i] = mBirthdayTypes[i].getColor();
        }
        // The settings export fills the first array with every index to preselect its rows; an
        // empty one here starts with no type chosen.
        return new BaseImportExportFragment.ListViewData(new int[0], titles, colors, true, true);
    }

    @Override
    public int getHeadline() {
        return R.string.export_birthdays_choose_types;
    }

    @Override
    public void exportData(ListPickerDialogFragment.ListAdapter listAdapter, ListPickerDialogFragment.ListAdapter exportAdapter) {
        int[] positions = listAdapter.getSelectedPositions();
        // An empty choice stops here, so the task never gets an empty type list to build its query
        // from.
        if (positions.length == 0) {
            Toast.makeText(mActivity, R.string.export_birthdays_no_types_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        int[] types = new int[positions.length];
        String[] titles = new String[positions.length];
        for (int i = 0; i < positions.length; i++) {
            // The task matches getIndex against birthdaytype_type, so a row position would not do;
            // the names only go into the file name.
            types[i] = mBirthdayTypes[positions[i]].getIndex();
            titles[i] = mBirthdayTypes[positions[i]].getName();
        }
        // Position 1 of the destinations mails the file, any other keeps it on the device.
        boolean sendMail = exportAdapter.getSelectedPositions()[0] == 1;
        Bundle bundle = ImportExportBirthdaysTask.createExportBundle(types, titles, sendMail);
        // The bundle names ImportExportBirthdaysTask under async_task and carries the dialog title
        // and the result messages.
        DialogActivity.open(this, 2342, ImportExportProgressDialogFragment.class, bundle);
    }
}
