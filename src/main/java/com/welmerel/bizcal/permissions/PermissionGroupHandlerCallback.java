package com.welmerel.bizcal.permissions;

import android.content.Intent;

/**
 * Outcome of a PermissionGroupHandler request, with the group it is about.
 */
public interface PermissionGroupHandlerCallback {

    void permissionGranted(String[] permissionGroup);

    /**
     * Denied, but the system still lets the app explain and ask again.
     */
    void showRationaleMessage(String[] permissionGroup);

    /**
     * Denied for good; only the app's system settings (the intent, may be null) can grant it.
     */
    void showSystemSettingsMessage(String[] permissionGroup, Intent systemSettingsIntent);
}
