/*
 * Drives the runtime permission flow for one group of permissions on behalf of an Activity. The
 * two request methods send the whole group to the system with request code 1 or 2, and the
 * Activity must forward the system's answer to onRequestPermissionsResult. That method picks a
 * handler by code, and the handler tells the callback whether the permission was granted, whether
 * to show a rationale, or whether to point the user to system settings. Only the first
 * permission's rationale flag and the first grant result are consulted. Subclasses supply the
 * hasPermission check.
 */
package com.welmerel.bizcal.permissions;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

public abstract class PermissionGroupHandler {

    private PermissionGroupHandlerCallback mCallback;
    protected final Activity mActivity;
    private String[] mPermissionGroup;

    /**
     * Package-private, so only subclasses in this package can build a handler. The group array is
     * kept as given, and its first element stands for the whole group.
     */
    PermissionGroupHandler(Activity activity, String[] permissionGroup, PermissionGroupHandlerCallback callback) {
        mActivity = activity;
        mPermissionGroup = permissionGroup;
        mCallback = callback;
    }

    /**
     * False when the activity or group is missing or empty. Otherwise it asks the platform about
     * the first permission only, so the remaining entries never affect the answer.
     */
    public boolean shouldShowPermissionRationale() {
        return mActivity != null
                && mPermissionGroup != null
                && mPermissionGroup.length > 0
                && ActivityCompat.shouldShowRequestPermissionRationale(mActivity, mPermissionGroup[0]);
    }

    public abstract boolean hasPermission();

    /**
     * Code 2 routes the result to handleRequestPermissionAfterEducationResult. With no activity or
     * an empty group nothing is requested and no result will arrive.
     */
    public void requestPermissionAfterEducation() {
        if (mActivity != null && mPermissionGroup != null && mPermissionGroup.length > 0) {
            ActivityCompat.requestPermissions(
                    mActivity,
                    mPermissionGroup,
                    2);
        }
    }

    /**
     * Code 1 routes the result to handleRequestPermissionFromRationaleResult, which reports only
     * grants.
     */
    public void requestPermissionFromRationale() {
        if (mActivity != null && mPermissionGroup != null && mPermissionGroup.length > 0) {
            ActivityCompat.requestPermissions(
                    mActivity,
                    mPermissionGroup,
                    1);
        }
    }

    // Request codes: 0 = plain request, 1 = from rationale, 2 = after education
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The platform delivers empty result arrays when the request was interrupted, so no
        // callback fires then.
        if (grantResults == null || grantResults.length == 0) {
            return;
        }
        // A request code other than 0, 1 or 2 is ignored.
        if (requestCode == 0) {
            handleRequestPermissionResult(grantResults[0]);
        } else if (requestCode == 1) {
            handleRequestPermissionFromRationaleResult(grantResults[0]);
        } else if (requestCode == 2) {
            handleRequestPermissionAfterEducationResult(grantResults[0]);
        }
    }

    /**
     * On denial, a showable rationale means the user can still be asked, so the callback gets the
     * rationale message. Otherwise the only way left is the app's system settings screen.
     */
    private void handleRequestPermissionResult(int grantResult) {
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            if (mCallback != null) {
                mCallback.permissionGranted(mPermissionGroup);
            }
        } else {
            if (shouldShowPermissionRationale()) {
                if (mCallback != null) {
                    mCallback.showRationaleMessage(mPermissionGroup);
                }
            } else {
                if (mCallback != null) {
                    mCallback.showSystemSettingsMessage(mPermissionGroup, systemSettingsIntent());
                }
            }
        }
    }

    /**
     * A denial that still allows a rationale is dropped silently here, because the user was just
     * educated. Only a denial that blocks further prompts produces the settings message.
     */
    private void handleRequestPermissionAfterEducationResult(int grantResult) {
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            if (mCallback != null) {
                mCallback.permissionGranted(mPermissionGroup);
            }
        } else {
            if (!shouldShowPermissionRationale()) {
                if (mCallback != null) {
                    mCallback.showSystemSettingsMessage(mPermissionGroup, systemSettingsIntent());
                }
            }
        }
    }

    /**
     * A denial after the rationale produces no callback at all.
     */
    private void handleRequestPermissionFromRationaleResult(int grantResult) {
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            if (mCallback != null) {
                mCallback.permissionGranted(mPermissionGroup);
            }
        }
    }

    /**
     * Returns null when there is no activity, so showSystemSettingsMessage can receive a null
     * intent.
     */
    private Intent systemSettingsIntent() {
        if (mActivity != null) {
            return PermissionGroupHelper.getAppSettingsIntent();
        }
        return null;
    }
}
