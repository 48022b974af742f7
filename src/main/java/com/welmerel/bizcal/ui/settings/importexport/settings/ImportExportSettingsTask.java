package com.welmerel.bizcal.ui.settings.importexport.settings;

import android.app.Activity;
import android.os.Bundle;

import com.dftsoft.fopz.app.R;
import com.welmerel.bizcal.ui.settings.importexport.BaseAsyncTask;
import com.welmerel.bizcal.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Writes a settings backup (.bc2) of the chosen categories, or restores the chosen categories of a
 * backup, the first app's .bcs files included. Categories are the indexes of
 * ImportExportSettings.getCategories: 0 preferences, 1 calendar settings, 2 history, 3 templates.
 */
public class ImportExportSettingsTask extends BaseAsyncTask {

    private static final String KEY_CATEGORIES = "categories";
    private static final String KEY_FILE_PATH = "file_path";

    private final int[] mCategories;
    private final String mFilePath;

    private File mFile;
    private boolean mExportError;
    private boolean mImportFailure;
    private ImportExportSettings.ImportCollectionData mCollectionData;

    public ImportExportSettingsTask(Activity activity, Bundle bundle) {
        super(activity, bundle);
        mCategories = bundle.getIntArray(KEY_CATEGORIES);
        mFilePath = bundle.getString(KEY_FILE_PATH);
    }

    /**
     * The "importData" flag is true for an export, as BaseAsyncTask reads it.
     */
    private static Bundle createBundle(boolean export, int[] categories) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("importData", export);
        bundle.putString("async_task", ImportExportSettingsTask.class.getName());
        bundle.putInt("title_id", export ? R.string.export_settings : R.string.import_settings);
        bundle.putBoolean("indeterminate_bar", true);
        bundle.putInt("result_import_success_id", R.string.settings_import_finished);
        bundle.putInt("result_import_invalid_file_id", R.string.settings_file_invalid);
        bundle.putInt("result_export_success_id", R.string.settings_export_finished);
        bundle.putIntArray(KEY_CATEGORIES, categories);
        return bundle;
    }

    public static Bundle createExportBundle(int[] categories, boolean sendMail) {
        Bundle bundle = createBundle(true, categories);
        bundle.putBoolean("email", sendMail);
        return bundle;
    }

    public static Bundle createImportBundle(String filePath, int[] categories) {
        Bundle bundle = createBundle(false, categories);
        bundle.putString(KEY_FILE_PATH, filePath);
        return bundle;
    }

    @Override
    protected void exportData() {
        try {
            // A backup that is mailed goes to the app's own folder, one that is kept to the
            // BusinessCalendar2 folder.
            mFile = new File(ImportExportSettings.exportSettings(mContext, mCategories.clone(), sendMail()));
        } catch (IOException e) {
            LogUtil.logException(e);
            mExportError = true;
        }
    }

    @Override
    protected int exportFinished(boolean sendMail) {
        if (mExportError || mFile == null || !mFile.exists()) {
            return ProgressListener.EXPORT_STORAGE_ERROR;
        }
        if (sendMail) {
            startMail(mFile);
            return ProgressListener.EXPORT_SUCCESS_MAIL;
        }
        return ProgressListener.EXPORT_SUCCESS_FILE;
    }

    @Override
    protected void importData() {
        if (mFilePath == null) {
            mImportFailure = true;
            return;
        }
        if (mFilePath.endsWith(ImportExportSettings.EXTENSION_OLD)) {
            HashMap<String, ?> entries = SettingsImportOldCalendar.getSettings(mFilePath);
            if (entries == null) {
                mImportFailure = true;
                return;
            }
            SettingsImportOldCalendar.importOldSettings(mContext, entries, mCategories.clone());
        } else {
            ImportExportSettings backup = readBackup(mFilePath);
            if (backup == null) {
                mImportFailure = true;
                return;
            }
            mCollectionData = ImportExportSettings.importSettings(mContext, backup, mCategories.clone());
        }
    }

    /**
     * The backup in the file, or null for a file that is none: unreadable, not the encoded backup,
     * or holding no category.
     */
    static ImportExportSettings readBackup(String filePath) {
        try {
            ImportExportSettings backup = ImportExportSettings.getSettings(filePath);
            if (backup != null) {
                for (boolean category : backup.getSelectableCategories(true)) {
                    if (category) {
                        return backup;
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            LogUtil.logException(e);
        }
        return null;
    }

    @Override
    protected int importFinished() {
        if (mImportFailure) {
            return ProgressListener.IMPORT_ERROR_INVALID_FILE;
        }
        // The matched collections are written here, on the UI thread, as the other collection
        // saves are.
        if (mCollectionData != null) {
            mCollectionData.save(mContext);
        }
        return ProgressListener.IMPORT_SUCCESS;
    }
}
