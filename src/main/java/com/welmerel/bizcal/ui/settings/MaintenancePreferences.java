/*
 * Shows maintenance settings: periodic sync frequency and import/export entries for settings,
 * calendars, tasks and birthdays. A click on an import/export entry starts ImportExportActivity
 * with a "mode" extra chosen by the key. Without storage permission it instead remembers a request
 * code from 3033 to 3040 and starts the permission flow through the handler placed on the host
 * activity. That handler reports back through the callback methods below: rationale and
 * system-settings dialogs open through DialogActivity, OK on the rationale (request 123) resumes
 * the request, and a grant turns the remembered code back into the same mode.
 */
package com.welmerel.bizcal.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.welmerel.bizcal.permissions.PermissionGroup;
import com.welmerel.bizcal.permissions.PermissionGroupHandlerCallback;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.permissions.StoragePermissionGroupHandler;
import com.welmerel.bizcal.preference.IntListPreference;
import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.PermissionDialogFragment;
import com.welmerel.bizcal.ui.settings.importexport.ImportExportActivity;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.SyncUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

import java.util.Arrays;

public class MaintenancePreferences extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener, PermissionGroupHandlerCallback {

    /**
     * Only gets a listener when Google Play Services are available; otherwise it is removed from
     * the screen.
     */
    private IntListPreference mPrefPeriodicSync;

    /**
     * Request code of the last import/export click that needed permission; it starts at 0, which
     * startImportExportActivity treats as no pending click.
     */
    private int mClickedRequestCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_maintenance);

        mPrefPeriodicSync = (IntListPreference) findPreference("sync_periodic_frequency");
        if (Util.isGooglePlayServicesAvailable(mActivity)) {
            mPrefPeriodicSync.setOnPreferenceChangeListener(this);
        } else {
            getPreferenceScreen().removePreference(mPrefPeriodicSync);
        }

        // The handler is stored on the host activity, where doPermissionStorageRequest and
        // onActivityResult reach it, and it calls back into this fragment.
        mActivity.mStoragePermissionGroupHandler = new StoragePermissionGroupHandler(mActivity, this);

        // Removes the calendar import/export category when StoreUtil.hideNotActivatedProFeatures()
        // holds.
        if (StoreUtil.hideNotActivatedProFeatures()) {
            PreferenceCategory backupCategory = (PreferenceCategory) findPreference("import_export_calendar_category");
            getPreferenceScreen().removePreference(backupCategory);
        }
    }

    /**
     * Key to mode: import_settings 0, export_settings 1, import_calendars 2, export_calendars 3,
     * export_tasks 4, import_tasks 5, export_birthdays 6, import_birthdays 7;
     * startImportExportActivity repeats this mapping through the request codes, so both must
     * change together. After a permission request false is returned and the activity starts later
     * from permissionGranted. Other keys go to the base class.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        Intent intent = new Intent(mActivity, ImportExportActivity.class);

        switch (preference.getKey()) {
            case "import_calendars":
                // Calendar entries also need ProUtil.isFeatureEnabled; when it is false nothing
                // opens and no permission is asked.
                if (ProUtil.isFeatureEnabled(mActivity, mActivity, 4)) {
                    if (!PermissionGroupHelper.hasStoragePermission(mActivity)) {
                        doPermissionStorageRequest(3033);
                        return false;
                    } else {
                        intent.putExtra("mode", 2);
                    }
                } else {
                    return false;
                }
                break;
            case "export_calendars":
                if (ProUtil.isFeatureEnabled(mActivity, mActivity, 4)) {
                    if (!PermissionGroupHelper.hasStoragePermission(mActivity)) {
                        doPermissionStorageRequest(3034);
                        return false;
                    } else {
                        intent.putExtra("mode", 3);
                    }
                } else {
                    return false;
                }
                break;
            case "import_tasks":
                if (!PermissionGroupHelper.hasStoragePermission(mActivity)) {
                    doPermissionStorageRequest(3037);
                    return false;
                } else {
                    intent.putExtra("mode", 5);
                }
                break;
            case "export_tasks":
                if (!PermissionGroupHelper.hasStoragePermission(mActivity)) {
                    doPermissionStorageRequest(3038);
                    return false;
                } else {
                    intent.putExtra("mode", 4);
                }
                break;
            case "export_settings":
                if (!PermissionGroupHelper.hasStoragePermission(mActivity)) {
                    doPermissionStorageRequest(3036);
                    return false;
                } else {
                    intent.putExtra("mode", 1);
                }
                break;
            case "import_settings":
                if (!PermissionGroupHelper.hasStoragePermission(mActivity)) {
                    doPermissionStorageRequest(3035);
                    return false;
                } else {
                    intent.putExtra("mode", 0);
                }
                break;
            case "import_birthdays":
                if (!PermissionGroupHelper.hasStoragePermission(mActivity)) {
                    doPermissionStorageRequest(3039);
                    return false;
                } else {
                    intent.putExtra("mode", 7);
                }
                break;
            case "export_birthdays":
                if (!PermissionGroupHelper.hasStoragePermission(mActivity)) {
                    doPermissionStorageRequest(3040);
                    return false;
                } else {
                    intent.putExtra("mode", 6);
                }
                break;
            default:
                return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        startActivity(intent);
        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Every value is accepted; for the sync list the new frequency is first passed to
        // SyncUtil.setPeriodicSync.
        if (preference == mPrefPeriodicSync) {
            SyncUtil.setPeriodicSync((Integer) newValue);
        }

        return true;
    }

    /**
     * The code is saved before the request so permissionGranted can tell which entry was clicked;
     * without a handler nothing is requested, but the code stays saved.
     */
    private void doPermissionStorageRequest(int requestCode) {
        mClickedRequestCode = requestCode;
        if (mActivity.mStoragePermissionGroupHandler != null) {
            mActivity.mStoragePermissionGroupHandler.requestPermissionAfterEducation();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Base handling runs first; 123 is the request code the rationale dialog in
        // showRationaleMessage uses.
        super.onActivityResult(requestCode, resultCode, data);

        // Handle ok button press of rationale message
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            if (mActivity.mStoragePermissionGroupHandler != null) {
                mActivity.mStoragePermissionGroupHandler.requestPermissionFromRationale();
            }
        }
    }

    /**
     * Only the storage group is handled; the dialog's OK comes back to onActivityResult under 123.
     */
    @Override
    public void showRationaleMessage(String[] permissions) {
        // Permission was denied before
        if (permissions != null && Arrays.equals(permissions, PermissionGroup.STORAGE)) {
            DialogActivity.open(this, 123, PermissionDialogFragment.class,
                    PermissionDialogFragment.createBundle(permissions, getString(R.string.permission_storage_desc), false));
        }
    }

    @Override
    public void showSystemSettingsMessage(String[] permissions, Intent systemSettingsIntent) {
        // Permission is denied always, show custom dialog for permissions
        if (permissions != null && Arrays.equals(permissions, PermissionGroup.STORAGE)) {
            // Request code 0 has no branch in onActivityResult, so this dialog's result triggers
            // nothing in this fragment.
            DialogActivity.open(this, 0, PermissionDialogFragment.class,
                    PermissionDialogFragment.createBundle(permissions, getString(R.string.permission_storage_desc), true));
        }

    }

    /**
     * Only a grant for the storage group continues to the remembered import/export entry.
     */
    @Override
    public void permissionGranted(String[] permissions) {
        // Permission was granted
        if (permissions != null && Arrays.equals(permissions, PermissionGroup.STORAGE)) {
            startImportExportActivity();
        }
    }

    /**
     * Converts the remembered request code back to the mode the click would have used; codes below
     * 3033, such as the initial 0, start nothing.
     */
    private void startImportExportActivity() {
        if (mClickedRequestCode >= 3033) {

            Intent intent = new Intent(mActivity, ImportExportActivity.class);

            switch (mClickedRequestCode) {
                case 3033:
                    intent.putExtra("mode", 2);
                    break;
                case 3034:
                    intent.putExtra("mode", 3);
                    break;
                case 3037:
                    intent.putExtra("mode", 5);
                    break;
                case 3038:
                    intent.putExtra("mode", 4);
                    break;
                case 3035:
                    intent.putExtra("mode", 0);
                    break;
                case 3036:
                    intent.putExtra("mode", 1);
                    break;
                case 3039:
                    intent.putExtra("mode", 7);
                    break;
                case 3040:
                    intent.putExtra("mode", 6);
                    break;
            }

            startActivity(intent);
        }
    }

}
