/*
 * Adds a category list to the import screen and fills it from the file the user picks.
 * fileSelected reads the file, old .bcs through SettingsImportOldCalendar and .bc2 through
 * readBackup, and builds an adapter that preselects and allows only the parts the file holds.
 * importData then passes the chosen category indexes and the file path to
 * ImportExportSettingsTask. The adapter lives in a field while the list and its layout belong to
 * the view, so either may exist first, and each is attached to the other when it appears.
 */
package com.welmerel.bizcal.ui.settings.importexport.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.dftsoft.fopz.app.R;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.ImportExportProgressDialogFragment;
import com.welmerel.bizcal.ui.dialogs.ListPickerDialogFragment;
import com.welmerel.bizcal.ui.settings.importexport.BaseImportFragment;
import com.welmerel.bizcal.ui.settings.importexport.FileBaseAdapter;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lets the user pick a settings backup (.bc2, or .bcs of the first app) and the parts of it to
 * restore. A file is read when it is picked: one that is no backup is refused and stays
 * unselected, and of a backup only the parts it holds can be chosen.
 */
public class ImportSettingsFragment extends BaseImportFragment {

    /**
     * Hidden until a file with at least one usable part is picked, and hidden again when a picked
     * file is refused.
     */
    private View mCategoriesLayout;
    private ListView mCategoriesList;
    /**
     * Null while no usable file is picked; importData treats that as no category chosen.
     */
    private ListPickerDialogFragment.ListAdapter mCategoriesAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the base screen's root to be a LinearLayout, since in portrait the
        // categories are inserted into it by index.
        LinearLayout rootView = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);

        LinearLayout layout = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.import_settings_categories, container, false);
        // Like the other import screens: the right column in landscape, below the first row in
        // portrait.
        if (Util.isLandscape(mActivity)) {
            // Index 0 puts the categories at the top of the right column.
            mRightColumnLayout.addView(layout, 0);
        } else {
            // Index 1 puts them right after the root's first child.
            rootView.addView(layout, 1);
        }
        mCategoriesLayout = layout;
        mCategoriesList = (ListView) layout.findViewById(R.id.import_settings_categories_list);
        mCategoriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps change the adapter's selection; the list has no rows until an adapter is
                // set, so the adapter exists whenever this runs.
                mCategoriesAdapter.selectPosition(position);
            }
        });
        // Shown once a backup is picked.
        if (mCategoriesAdapter == null) {
            mCategoriesLayout.setVisibility(View.GONE);
        } else {
            // A file picked before this view was created already has its adapter, which is
            // attached here.
            mCategoriesList.setAdapter(mCategoriesAdapter);
        }

        return rootView;
    }

    @Override
    protected String[] searchFileExtensions() {
        return new String[]{ImportExportSettings.EXTENSION, ImportExportSettings.EXTENSION_OLD};
    }

    @Override
    protected int getHeadline() {
        return R.string.settings_files;
    }

    @Override
    protected boolean fileSelected(String filePath) {
        // History and templates come with the creation package, as on export.
        boolean premium = ProUtil.isFeatureEnabled(mActivity, mActivity, 4);
        // Stays null for a missing path or a file that cannot be read as a backup.
        boolean[] contained = null;

        // The extension decides the reader; any other path is tried as a .bc2 backup.
        if (filePath != null && filePath.endsWith(ImportExportSettings.EXTENSION_OLD)) {
            HashMap<String, ?> entries = SettingsImportOldCalendar.getSettings(filePath);
            if (entries != null) {
                contained = SettingsImportOldCalendar.getCategories(entries, premium);
            }
        } else if (filePath != null) {
            ImportExportSettings backup = ImportExportSettingsTask.readBackup(filePath);
            if (backup != null) {
                contained = backup.getSelectableCategories(premium);
            }
        }

        // Collects the indexes of the parts present: {true, false, true, false} gives 0 and 2.
        ArrayList<Integer> positions = new ArrayList<>();
        if (contained != null) {
            for (int i = 0; i < contained.length; i++) {
                if (contained[i]) {
                    positions.add(i);
                }
            }
        }
        // No usable part, whether the file is unreadable or holds only parts this package cannot
        // use. Dropping the old adapter keeps an import from running with another file's
        // categories.
        if (positions.isEmpty()) {
            Toast.makeText(mActivity, R.string.settings_file_invalid, Toast.LENGTH_LONG).show();
            mCategoriesAdapter = null;
            if (mCategoriesLayout != null) {
                mCategoriesLayout.setVisibility(View.GONE);
            }
            return false;
        }

        // premium picks the same list as ExportSettingsFragment does, so row i is category i for
        // both.
        String[] categories = premium ? ImportExportSettings.getCategories(mActivity) : ImportExportSettings.getCategoriesFree(mActivity);
        int[] selected = new int[positions.size()];
        for (int i = 0; i < selected.length; i++) {
            selected[i] = positions.get(i);
        }
        // Every part the backup holds is chosen at first; the others cannot be chosen.
        mCategoriesAdapter = new ListPickerDialogFragment.ListAdapter(mActivity, categories, true);
        mCategoriesAdapter.setSelectedPositions(selected, true);
        mCategoriesAdapter.setSelectablePositions(contained, false);
        mCategoriesAdapter.setNoPaddingBetweenItems();
        // Before onCreateView there is no list yet; onCreateView attaches the adapter then.
        if (mCategoriesList != null) {
            mCategoriesList.setAdapter(mCategoriesAdapter);
            mCategoriesLayout.setVisibility(View.VISIBLE);
        }
        return true;
    }

    @Override
    protected void importData(FileBaseAdapter adapter) {
        // When no usable file has been picked, this counts as an empty choice.
        int[] categories = mCategoriesAdapter != null ? mCategoriesAdapter.getSelectedPositions() : new int[0];
        if (categories.length == 0) {
            Toast.makeText(mActivity, R.string.settings_no_category_selected, Toast.LENGTH_LONG).show();
            return;
        }
        // The category indexes are the row positions of the list built in fileSelected.
        Bundle bundle = ImportExportSettingsTask.createImportBundle(adapter.getFilePath(adapter.getSelectedPosition()), categories);
        DialogActivity.open(this, 2342, ImportExportProgressDialogFragment.class, bundle);
    }
}
