/*
 * Hosts one import or export screen, chosen by a mode number taken either from the KEY_MODE extra
 * or, when the intent carries a data URI, from the file ending of that URI. onCreate asks for both
 * storage permissions and runs init only once they are granted; on recreation it only restores the
 * saved mode and title. init makes sure the BusinessCalendar2 folder exists on external storage,
 * copies content whose host matches GMAIL_INDICATOR or GMAIL_PACKAGE_NAME into that folder, and
 * hands the file path to the chosen fragment. For the two calendar modes a failed feature check
 * sends the user to GoProActivity instead, and its result either relaunches this activity with the
 * same intent or opens maintenance settings.
 */
package com.welmerel.bizcal.ui.settings.importexport;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.v13.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.widget.Toast;

import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.GoProActivity;
import com.welmerel.bizcal.ui.settings.MaintenancePreferences;
import com.welmerel.bizcal.ui.settings.SettingsActivity;
import com.welmerel.bizcal.ui.settings.importexport.birthdays.ExportBirthdaysFragment;
import com.welmerel.bizcal.ui.settings.importexport.birthdays.ImportBirthdaysFragment;
import com.welmerel.bizcal.ui.settings.importexport.calendars.ExportCalendarsFragment;
import com.welmerel.bizcal.ui.settings.importexport.calendars.ImportCalendarsFragment;
import com.welmerel.bizcal.ui.settings.importexport.settings.ExportSettingsFragment;
import com.welmerel.bizcal.ui.settings.importexport.settings.ImportSettingsFragment;
import com.welmerel.bizcal.ui.settings.importexport.tasks.ExportTasksFragment;
import com.welmerel.bizcal.ui.settings.importexport.tasks.ImportTasksFragment;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.dftsoft.fopz.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImportExportActivity extends BaseActivity {

    /**
     * Values for the KEY_MODE extra and for mMode; each has a branch in init and in
     * setToolbarTitle. Export tasks is 4 and import tasks is 5, the reverse of the other pairs, so
     * callers should use the constants rather than the numbers.
     */
    public static final int MODE_IMPORT_SETTINGS = 0;
    public static final int MODE_EXPORT_SETTINGS = 1;
    public static final int MODE_IMPORT_CALENDARS = 2;
    public static final int MODE_EXPORT_CALENDARS = 3;
    public static final int MODE_EXPORT_TASKS = 4;
    public static final int MODE_IMPORT_TASKS = 5;
    public static final int MODE_EXPORT_BIRTHDAYS = 6;
    public static final int MODE_IMPORT_BIRTHDAYS = 7;

    /**
     * Request code for GoProActivity; onActivityResult handles only this code itself and passes
     * every other code to super.
     */
    private static final int REQUEST_PRO_DISABLED = 9876;
    public static final int REQUEST_PROGRESS = 2342;
    public static final String KEY_MODE = "mode";
    /**
     * Argument key under which init passes the data path to the fragment; when the activity is
     * started through the KEY_MODE extra, no bundle is built and the fragment gets null arguments.
     */
    public static final String KEY_FILE_PATH = "give_file_path";
    /**
     * Holds the same string as KEY_MODE, but it is used on the saved-instance bundle, not on the
     * intent.
     */
    private static final String CURRENT_MODE = "mode";
    /**
     * Stays -1 when the intent has neither data nor a KEY_MODE extra, which makes init throw.
     */
    public int mMode;

    private static final String GMAIL_INDICATOR = "gmail-ls";
    private static final String GMAIL_PACKAGE_NAME = "com.google.android.gm.sapi";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_export);

        // On recreation the permission check and init are skipped; only the title is restored from
        // the saved mode.
        if (savedInstanceState != null) {
            mMode = savedInstanceState.getInt(CURRENT_MODE);
            setToolbarTitle(mMode);
        } else {
            if (!PermissionGroupHelper.hasStoragePermission(this)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            } else {
                init();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], @NonNull int[] grantResults) {
        // Both results must be granted, in the order the permissions were requested; a result
        // array shorter than two counts as a denial and closes the activity.
        if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            init();
        } else {
            Toast.makeText(this, getString(R.string.permission_storage_desc), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void init() {
        // The folder must exist before copyGmailAttachment runs, because the copy is written into
        // it; if it is missing and can't be created, the activity closes.
        File bcsFolder = new File(Environment.getExternalStorageDirectory() + "/BusinessCalendar2");
        if (!bcsFolder.exists()) {
            if (!bcsFolder.mkdirs()) {
                Toast.makeText(this, getString(R.string.sdcard_not_available), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }

        Bundle bundle = null;
        Uri filePath = null;

        Intent intent = getIntent();

        if (intent.getData() != null) {
            // The host may be null; calling equals on the constant then simply yields false, so
            // the intent's URI is used directly.
            if (GMAIL_INDICATOR.equals(intent.getData().getHost()) || GMAIL_PACKAGE_NAME.equals(intent.getData().getHost())) {
                filePath = copyGmailAttachment();
                // copyGmailAttachment returns null when any step throws; the existence check also
                // catches a returned path that has no file behind it.
                if(filePath == null || !new File(filePath.getPath()).exists()) {
                    Toast.makeText(this, getString(R.string.file_could_not_be_imported), Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
            } else {
                filePath = intent.getData();
            }

            // The mode comes from the ending of the last path segment: "backup.bc2t" gives
            // MODE_IMPORT_TASKS, while "events.ics", a segment with no ending, or a null segment
            // gives MODE_IMPORT_CALENDARS. Checking ".bc2" first is harmless, since "x.bc2t" does
            // not end with ".bc2".
            if (filePath.getLastPathSegment() != null && (filePath.getLastPathSegment().endsWith(".bc2") || filePath.getLastPathSegment().endsWith(".bcs"))) {
                mMode = MODE_IMPORT_SETTINGS;
            } else if (filePath.getLastPathSegment() != null && filePath.getLastPathSegment().endsWith(".bc2t")) {
                mMode = MODE_IMPORT_TASKS;
            } else if (filePath.getLastPathSegment() != null && filePath.getLastPathSegment().endsWith(".bc2b")) {
                mMode = MODE_IMPORT_BIRTHDAYS;
            } else {
                mMode = MODE_IMPORT_CALENDARS;
            }
        } else {
            // Without a data URI the mode comes only from the extra; the default of -1 reaches the
            // exception below.
            mMode = intent.getIntExtra(KEY_MODE, -1);
        }

        Fragment fragment;
        boolean isProFeature = false;

        if (filePath != null) {
            bundle = new Bundle();
            bundle.putString(KEY_FILE_PATH, filePath.getPath());
        }

        if (mMode == MODE_IMPORT_SETTINGS) {
            fragment = new ImportSettingsFragment();
        } else if (mMode == MODE_EXPORT_SETTINGS) {
            fragment = new ExportSettingsFragment();
        } else if (mMode == MODE_IMPORT_CALENDARS) {
            fragment = new ImportCalendarsFragment();
            isProFeature = true;
        } else if (mMode == MODE_EXPORT_CALENDARS) {
            fragment = new ExportCalendarsFragment();
            isProFeature = true;
        } else if (mMode == MODE_IMPORT_TASKS) {
            fragment = new ImportTasksFragment();
        } else if (mMode == MODE_EXPORT_TASKS) {
            fragment = new ExportTasksFragment();
        } else if (mMode == MODE_IMPORT_BIRTHDAYS) {
            fragment = new ImportBirthdaysFragment();
        } else if (mMode == MODE_EXPORT_BIRTHDAYS) {
            fragment = new ExportBirthdaysFragment();
        }  else {
            throw new IllegalStateException("opened with no mode: " + intent.toString());
        }

        // Only the two calendar modes are gated. When the check fails, no fragment is attached and
        // no title is set; what happens next is decided in onActivityResult.
        if (isProFeature && !ProUtil.isFeatureEnabled(this, this, 4)) {
            Intent proInfo = GoProActivity.getIntent(this, 7, "pro_package_full");
            startActivityForResult(proInfo, REQUEST_PRO_DISABLED);
        } else {
            fragment.setArguments(bundle);
            // commitAllowingStateLoss lets the transaction go through even if the activity state
            // has already been saved, for example when init runs from the permission callback.
            getSupportFragmentManager().beginTransaction().replace(R.id.settings_im_export_view, fragment).commitAllowingStateLoss();
            setToolbarTitle(mMode);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_PRO_DISABLED) {
            // A result of 0 (cancel) opens the maintenance preferences without finishing this
            // activity. Any other result restarts the activity with its original intent, so init
            // runs again and repeats the feature check.
            if (resultCode == 0) { //cancel
                startActivity(SettingsActivity.getIntent(this, MaintenancePreferences.class.getName(), getString(R.string.pref_maintenance)));
            } else {
                finish();
                startActivity(this.getIntent());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore the mode and title without running init again.
        outState.putInt(CURRENT_MODE, mMode);
    }

    /**
     * Copies the content behind the intent's data URI into the app folder under its display name
     * and returns a URI parsed from the local path, or null if any step throws. The display name
     * is read from the first row of an OpenableColumns.DISPLAY_NAME query, and an empty result or
     * a missing column throws.
     */
    private Uri copyGmailAttachment() {
        InputStream is = null;
        FileOutputStream fos = null;
        Cursor cursor = null;
        String fileName = null;
        try {
            Uri uri = getIntent().getData();
            if (uri != null) {
                cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (columnIndex >= 0) {
                            fileName = cursor.getString(columnIndex);
                        } else {
                            throw new Exception();
                        }
                    } else {
                        throw new Exception();
                    }
                }

                if (fileName != null) {
                    // keep only the last path segment so the copy stays inside the app folder
                    fileName = new File(fileName).getName();
                    // Only the text after the last dot is checked: "work.backup.ics" gives ".ics"
                    // and is accepted, while "notes.txt" or a name with no dot is rejected. The
                    // comparison is case-sensitive, so ".ICS" is rejected too.
                    int arrayStartPosition = fileName.lastIndexOf(".");
                    if (arrayStartPosition == -1) {
                        throw new Exception();
                    } else {
                        String escapeSequence = fileName.substring(arrayStartPosition);
                        if (!escapeSequence.equals(".ics") && !escapeSequence.equals(".iCal") && !escapeSequence.equals(".icalendar") && !escapeSequence.equals(".bc2") && !escapeSequence.equals(".bcs") && !escapeSequence.equals(".bc2t") && !escapeSequence.equals(".bc2b")) {
                            throw new Exception();
                        }
                    }
                }

                // FileOutputStream truncates any existing file of the same name, so an earlier
                // copy in the folder is overwritten.
                fileName = Environment.getExternalStorageDirectory() + "/BusinessCalendar2/" + fileName;
                is = getContentResolver().openInputStream(uri);
                fos = new FileOutputStream(fileName);
            }
            // Copies in chunks of at most 4096 bytes until read reports the end of the stream.
            byte[] buffer = new byte[4096];
            int nbChar = 0;
            if (is != null) {
                while ((nbChar = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, nbChar);
                }
            }
        } catch (Exception e) {
            // Removes the file the copy may have started, and clears fileName so the method
            // returns null, which init treats as a failed import.
            if (fileName != null) {
                new File(fileName).delete();
                fileName = null;
            }
        } finally {
            // Both streams and the cursor are closed whether or not the copy succeeded; close
            // failures are only logged and don't change the return value.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    LogUtil.logException(e);
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LogUtil.logException(e);
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        if (fileName != null) {
            return Uri.parse(fileName);
        }

        return null;
    }

    /**
     * Sets the toolbar title for the given mode; an unknown mode leaves the current title
     * unchanged.
     */
    private void setToolbarTitle(final int mode) {
        switch (mode) {
            case MODE_IMPORT_SETTINGS:
                mToolbar.setTitle(getString(R.string.import_settings));
            break;
            case MODE_EXPORT_SETTINGS:
                mToolbar.setTitle(getString(R.string.export_settings));
            break;
            case MODE_IMPORT_CALENDARS:
                mToolbar.setTitle(getString(R.string.import_calendars));
            break;
            case MODE_EXPORT_CALENDARS:
                mToolbar.setTitle(getString(R.string.export_calendars));
            break;
            case MODE_IMPORT_TASKS:
                mToolbar.setTitle(getString(R.string.tasks_import));
            break;
            case MODE_EXPORT_TASKS:
                mToolbar.setTitle(getString(R.string.tasks_export));
            break;
            case MODE_IMPORT_BIRTHDAYS:
                mToolbar.setTitle(getString(R.string.import_birthdays));
                break;
            case MODE_EXPORT_BIRTHDAYS:
                mToolbar.setTitle(getString(R.string.export_birthdays));
                break;
            default:
        }
    }
}
