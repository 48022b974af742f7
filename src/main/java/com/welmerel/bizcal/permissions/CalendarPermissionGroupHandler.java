/*
 * Ties the PermissionGroupHandler base to the calendar read and write permissions; hasPermission
 * asks PermissionGroupHelper about the handler's activity.
 */
package com.welmerel.bizcal.permissions;

import android.app.Activity;

public class CalendarPermissionGroupHandler extends PermissionGroupHandler {

    public CalendarPermissionGroupHandler(Activity activity, PermissionGroupHandlerCallback callback) {
        super(activity, PermissionGroup.CALENDAR, callback);
    }

    @Override
    public boolean hasPermission() {
        return PermissionGroupHelper.hasCalendarPermission(mActivity);
    }
}
