/*
 * Ties the PermissionGroupHandler base to the external storage read and write permissions;
 * hasPermission asks PermissionGroupHelper about the handler's activity.
 */
package com.welmerel.bizcal.permissions;

import android.app.Activity;

public class StoragePermissionGroupHandler extends PermissionGroupHandler {

    public StoragePermissionGroupHandler(Activity activity, PermissionGroupHandlerCallback callback) {
        super(activity, PermissionGroup.STORAGE, callback);
    }

    @Override
    public boolean hasPermission() {
        return PermissionGroupHelper.hasStoragePermission(mActivity);
    }
}
