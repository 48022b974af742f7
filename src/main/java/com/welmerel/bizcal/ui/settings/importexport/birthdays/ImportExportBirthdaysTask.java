/*
 * Runs both directions of the birthday transfer, chosen by the bundle that createExportBundle or
 * createImportBundle builds. An export queries the birthdays of the chosen types, writes them with
 * Gson to a time-stamped file, and mails it or leaves it in storage. An import parses the file,
 * drops entries already stored or repeated, makes the rest local birthdays and bulk-inserts them.
 * exportData and importData record failures in flags that exportFinished and importFinished later
 * turn into result codes, and mFile carries the written file from one export step to the next.
 */
package com.welmerel.bizcal.ui.settings.importexport.birthdays;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Environment;

import com.dftsoft.fopz.app.R;
import com.google.gson.JsonParseException;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.birthday.BirthdayType;
import com.welmerel.bizcal.data.ops.BirthdayLoaderHelper;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.ui.settings.importexport.BaseAsyncTask;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Reads and writes ".bc2b" files: the birthdays of the chosen birthday types as one JSON array.
 * Imported birthdays become local birthdays; one whose name and day are already stored is left
 * out, so importing a file twice adds nothing.
 */
public class ImportExportBirthdaysTask extends BaseAsyncTask {

    /**
     * ImportBirthdaysFragment also searches with this extension, so the files written here are the
     * ones it offers for import.
     */
    public static final String BIRTHDAYS_EXTENSION = ".bc2b";

    private static final String KEY_EXPORT_TYPES = "birthday_types";
    private static final String KEY_EXPORT_TYPE_TITLES = "birthday_type_titles";
    private static final String KEY_IMPORT_FILE_PATH = "file_path";

    /**
     * Only one side is set. An export bundle holds types and titles, so mFilePath is null. An
     * import bundle holds only the path, so both arrays are null.
     */
    private final int[] mTypes;
    private final String[] mTypeTitles;
    private final String mFilePath;

    /**
     * Set by exportData and used by exportFinished to mail the file.
     */
    private File mFile;
    private boolean mExportError;
    /**
     * Set when the file cannot be read or parsed; importFinished reports it as an invalid file.
     */
    private boolean mImportFailure;

    public ImportExportBirthdaysTask(Activity activity, Bundle bundle) {
        super(activity, bundle);
        mTypes = bundle.getIntArray(KEY_EXPORT_TYPES);
        mTypeTitles = bundle.getStringArray(KEY_EXPORT_TYPE_TITLES);
        mFilePath = bundle.getString(KEY_IMPORT_FILE_PATH);
    }

    /**
     * The "importData" flag is true for an export, as BaseAsyncTask reads it.
     */
    private static Bundle createBundle(boolean export) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("importData", export);
        bundle.putString("async_task", ImportExportBirthdaysTask.class.getName());
        bundle.putInt("title_id", export ? R.string.export_birthdays : R.string.import_birthdays);
        bundle.putBoolean("indeterminate_bar", true);
        bundle.putInt("result_import_success_id", R.plurals.birthdays_import_finished);
        bundle.putInt("result_import_invalid_file_id", R.string.birthdays_import_file_invalid);
        bundle.putInt("result_export_success_id", R.plurals.birthdays_export_finished);
        return bundle;
    }

    /**
     * @param types the BirthdayType.Type indexes of the birthdays to export
     */
    public static Bundle createExportBundle(int[] types, String[] typeTitles, boolean sendMail) {
        Bundle bundle = createBundle(true);
        bundle.putIntArray(KEY_EXPORT_TYPES, types);
        bundle.putStringArray(KEY_EXPORT_TYPE_TITLES, typeTitles);
        bundle.putBoolean("email", sendMail);
        return bundle;
    }

    public static Bundle createImportBundle(String filePath) {
        Bundle bundle = createBundle(false);
        bundle.putString(KEY_IMPORT_FILE_PATH, filePath);
        return bundle;
    }

    @Override
    protected void exportData() {
        // Builds one placeholder per type: types {0, 2} give "birthdaytype_type IN (?,?)" with
        // args "0" and "2", so the values travel as arguments, not as SQL text. mTypes must hold
        // at least one index, which ExportBirthdaysFragment ensures.
        StringBuilder selection = new StringBuilder("birthdaytype_type IN (");
        List<String> args = new ArrayList<>();
        for (int i = 0; i < mTypes.length; i++) {
            selection.append(i == 0 ? "?" : ",?");
            args.add(String.valueOf(mTypes[i]));
        }
        selection.append(")");

        // Trashed birthdays stay out; hidden types and accounts are exported when chosen.
        ArrayList<Birthday> birthdays = BirthdayLoaderHelper.loadBirthdays(mContext, null, true, true, true, 0,
                selection.toString(), args);
        // When nothing matches, the task ends through noItemsToExport and no file is created.
        if (birthdays == null || birthdays.isEmpty()) {
            noItemsToExport();
            return;
        }

        // Each name is followed by a dash. For example, Birthday and Anniversary give
        // "Birthday-Anniversary-", and a long choice is cut to 80 characters.
        String title = "";
        for (String typeTitle : mTypeTitles) {
            title = title + typeTitle + "-";
        }
        if (title.length() > 80) {
            title = title.substring(0, 80);
        }
        // A mailed file goes to the app's private sharedEvents folder; a kept one goes to
        // BusinessCalendar2 on external storage.
        File dir = sendMail() ? new File(mContext.getFilesDir(), "sharedEvents")
                : new File(Environment.getExternalStorageDirectory().toString() + "/BusinessCalendar2/");
        // The result of mkdirs is not checked. A folder that cannot be made shows up as an
        // IOException when the stream opens, and that sets mExportError.
        dir.mkdirs();
        // Locale.US keeps the digits ASCII whatever the device language. With the title's trailing
        // dash, the name reads: title, two dashes, the timestamp, then .bc2b.
        String date = new SimpleDateFormat("yyyy-MM-dd--HH-mm-ss", Locale.US).format(new Date());
        mFile = new File(dir, title + "-" + date + BIRTHDAYS_EXTENSION);

        OutputStream out = null;
        try {
            out = new FileOutputStream(mFile);
            // The file holds one JSON array of Birthday objects, the shape importData parses back
            // with Birthday[].class.
            out.write(Util.getSimpleGson().toJson(birthdays.toArray(new Birthday[0])).getBytes("UTF-8"));
        } catch (IOException e) {
            LogUtil.logException(e);
            mExportError = true;
        } finally {
            // The stream is closed in every case, also after a failed write; a failing close is
            // only logged and does not flag an error.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LogUtil.logException(e);
                }
            }
        }
        // Also reached after a failed write. exportFinished checks mExportError before anything
        // else, so a broken file is never mailed.
        progressChanged(birthdays.size());
    }

    @Override
    protected int exportFinished(boolean sendMail) {
        if (mExportError) {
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
        Birthday[] birthdays;
        try {
            // For an empty file Gson returns null, and a file that is not a JSON array of
            // birthdays throws; both end below as an invalid file.
            birthdays = Util.getSimpleGson().fromJson(readFile(mFilePath), Birthday[].class);
        } catch (IOException | JsonParseException | IllegalStateException e) {
            LogUtil.logException(e);
            birthdays = null;
        }
        if (birthdays == null) {
            mImportFailure = true;
            return;
        }

        // Name and day of every stored birthday, to leave out the ones already there.
        Set<String> stored = new HashSet<>();
        // Loaded with the same flags as the export but with no selection, so stored birthdays of
        // all types count, and trashed ones do not block an import.
        ArrayList<Birthday> existing = BirthdayLoaderHelper.loadBirthdays(mContext, null, true, true, true, 0, null, null);
        if (existing != null) {
            for (Birthday birthday : existing) {
                stored.add(key(birthday));
            }
        }

        ArrayList<Birthday> newBirthdays = new ArrayList<>();
        for (Birthday birthday : birthdays) {
            // Set.add returns false for a key already present, which drops both birthdays already
            // stored and repeats within the file: two entries named Anna on the same month and day
            // add one birthday. The year is not part of the key.
            if (birthday == null || birthday.name == null || !stored.add(key(birthday))) {
                continue;
            }
            // A local birthday of this device: no contact, no ids of the device it came from.
            birthday.setLinkedContact(null);
            birthday.setAccountId("__local_birthday_account__");
            birthday.setId(null);
            birthday.setItemId(null);
            birthday.setDtstartRaw(0);
            birthday.trashed = false;
            // Entries without a type become plain birthdays.
            if (birthday.type == null) {
                birthday.type = BirthdayType.Type.BIRTHDAY;
            }
            newBirthdays.add(birthday);
        }

        // Off the UI thread insertBirthdays hands back the rows instead of writing them.
        ArrayList<ContentValues> values = Birthday.insertBirthdays(mContext, newBirthdays);
        // When every entry was dropped, nothing is inserted.
        if (values != null && !values.isEmpty()) {
            mContext.getContentResolver().bulkInsert(TasksContract.Birthdays.CONTENT_URI, values.toArray(new ContentValues[0]));
        }
        // Counts only the birthdays actually added, so importing the same file a second time
        // reports zero.
        progressChanged(newBirthdays.size());
    }

    @Override
    protected int importFinished() {
        // A parse failure is the only failure this import reports; anything else is a success,
        // even when nothing was added.
        return mImportFailure ? ProgressListener.IMPORT_ERROR_INVALID_FILE : ProgressListener.IMPORT_SUCCESS;
    }

    /**
     * Joins name, month and day with "|": Anna, 3 and 14 give "Anna|3|14".
     */
    private static String key(Birthday birthday) {
        return birthday.name + "|" + birthday.month + "|" + birthday.dayOfMonth;
    }

    /**
     * Lines are joined without their breaks, which JSON does not need, since its strings hold no
     * raw line breaks. A null path throws IOException, so importData reports an invalid file.
     */
    private static String readFile(String path) throws IOException {
        if (path == null) {
            throw new IOException("no file");
        }
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } finally {
            reader.close();
        }
        return builder.toString();
    }
}
