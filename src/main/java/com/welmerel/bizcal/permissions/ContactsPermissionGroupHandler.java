/*
 * Ties the PermissionGroupHandler base to the contacts read and write permissions; hasPermission
 * asks PermissionGroupHelper about the handler's activity.
 */
package com.welmerel.bizcal.permissions;

import android.app.Activity;

public class ContactsPermissionGroupHandler extends PermissionGroupHandler {

    public ContactsPermissionGroupHandler(Activity activity, PermissionGroupHandlerCallback callback) {
        super(activity, PermissionGroup.CONTACTS, callback);
    }

    @Override
    public boolean hasPermission() {
        return PermissionGroupHelper.hasContactsPermission(mActivity);
    }
}
