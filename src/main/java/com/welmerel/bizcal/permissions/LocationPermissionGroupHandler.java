/*
 * Ties the PermissionGroupHandler base to the coarse and fine location permissions; hasPermission
 * asks PermissionGroupHelper about the handler's activity.
 */
package com.welmerel.bizcal.permissions;

import android.app.Activity;

public class LocationPermissionGroupHandler extends PermissionGroupHandler {

    public LocationPermissionGroupHandler(Activity activity, PermissionGroupHandlerCallback callback) {
        super(activity, PermissionGroup.LOCATION, callback);
    }

    @Override
    public boolean hasPermission() {
        return PermissionGroupHelper.hasLocationPermission(mActivity);
    }
}
