package com.welmerel.bizcal.ui.settings.importexport.settings;

import android.os.Bundle;
import android.widget.Toast;

import com.dftsoft.fopz.app.R;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.ImportExportProgressDialogFragment;
import com.welmerel.bizcal.ui.dialogs.ListPickerDialogFragment;
import com.welmerel.bizcal.ui.settings.importexport.BaseExportFragment;
import com.welmerel.bizcal.ui.settings.importexport.BaseImportExportFragment;
import com.welmerel.bizcal.util.ProUtil;

/**
 * Writes a settings backup (.bc2) of the chosen parts, to the device or as a mail attachment.
 * History and templates are offered with the creation package only.
 */
public class ExportSettingsFragment extends BaseExportFragment {

    @Override
    public BaseImportExportFragment.ListViewData getListViewData() {
        String[] categories = ProUtil.isFeatureEnabled(mActivity, mActivity, 4)
                ? ImportExportSettings.getCategories(mActivity)
                : ImportExportSettings.getCategoriesFree(mActivity);
        int[] selected = new int[categories.length];
        for (int i = 0; i < selected.length; i++) {
            selected[i] = i;
        }
        return new BaseImportExportFragment.ListViewData(selected, categories, null, true, true);
    }

    @Override
    public int getHeadline() {
        return R.string.export_settings_choose_categories;
    }

    @Override
    public void exportData(ListPickerDialogFragment.ListAdapter listAdapter, ListPickerDialogFragment.ListAdapter exportAdapter) {
        int[] categories = listAdapter.getSelectedPositions();
        if (categories.length == 0) {
            Toast.makeText(mActivity, R.string.settings_no_category_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        // Position 1 of the destinations mails the file, any other keeps it on the device.
        boolean sendMail = exportAdapter.getSelectedPositions()[0] == 1;
        Bundle bundle = ImportExportSettingsTask.createExportBundle(categories, sendMail);
        DialogActivity.open(this, 2342, ImportExportProgressDialogFragment.class, bundle);
    }
}
