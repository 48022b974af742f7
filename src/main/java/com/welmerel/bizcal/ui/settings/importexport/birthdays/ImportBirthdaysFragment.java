/*
 * Offers the .bc2b files it finds, accepts any picked one without reading it, and starts
 * ImportExportBirthdaysTask with that path in the progress dialog, where an unreadable file is
 * reported.
 */
package com.welmerel.bizcal.ui.settings.importexport.birthdays;

import android.os.Bundle;

import com.dftsoft.fopz.app.R;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.ImportExportProgressDialogFragment;
import com.welmerel.bizcal.ui.settings.importexport.BaseImportFragment;
import com.welmerel.bizcal.ui.settings.importexport.FileBaseAdapter;

/**
 * Lets the user pick a ".bc2b" file; its birthdays are added as local birthdays.
 */
public class ImportBirthdaysFragment extends BaseImportFragment {

    @Override
    protected String[] searchFileExtensions() {
        return new String[]{ImportExportBirthdaysTask.BIRTHDAYS_EXTENSION};
    }

    @Override
    protected int getHeadline() {
        return R.string.birthday_files;
    }

    @Override
    protected boolean fileSelected(String filePath) {
        // The content is checked when the import runs.
        return true;
    }

    @Override
    protected void importData(FileBaseAdapter adapter) {
        // The path of the selected row is all the import needs; the task reads and checks the file
        // itself.
        Bundle bundle = ImportExportBirthdaysTask.createImportBundle(adapter.getFilePath(adapter.getSelectedPosition()));
        DialogActivity.open(this, 2342, ImportExportProgressDialogFragment.class, bundle);
    }
}
