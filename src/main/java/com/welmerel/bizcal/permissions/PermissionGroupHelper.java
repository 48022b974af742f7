/*
 * Static checks for whether the app holds each permission group, plus an intent that opens the
 * app's details page in system settings. Every group check funnels through one private loop, and a
 * group counts as held only when all of its permissions are granted. The "mandatory" check
 * currently consists of the calendar group alone.
 */
package com.welmerel.bizcal.permissions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;

import com.welmerel.bizcal.util.LogUtil;

public abstract class PermissionGroupHelper {

    /**
     * Returns false for a null context or a null or empty group. The loop stops at the first
     * permission that is not granted, so a group such as {granted, denied, granted} yields false
     * after its second entry.
     */
    private static boolean hasPermission(Context context, String[] permissionGroup) {
        boolean hasPermission = false;
        if (context != null &&
            permissionGroup != null && permissionGroup.length > 0) {
            try {
                for (String permission : permissionGroup) {
                    hasPermission = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
                    if (!hasPermission) {
                        break;
                    }
                }
                return hasPermission;
            } catch (Exception e) {
                // Any exception from the permission check is logged and treated as not granted.
                LogUtil.logException(e);
            }
        }
        return false;
    }

    public static boolean hasMandatoryPermissions(Context context) {
        return context != null &&
                hasCalendarPermission(context);
    }

    public static boolean hasCalendarPermission(Context context) {
        return hasPermission(context, PermissionGroup.CALENDAR);
    }

    public static boolean hasContactsPermission(Context context) {
        return hasPermission(context, PermissionGroup.CONTACTS);
    }

    public static boolean hasLocationPermission(Context context) {
        return hasPermission(context, PermissionGroup.LOCATION);
    }

    public static boolean hasStoragePermission(Context context) {
        return hasPermission(context, PermissionGroup.STORAGE);
    }

    public static Intent getAppSettingsIntent() {
        // NEW_TASK lets a non-Activity context start this intent. The target package is a fixed
        // string, not read from the context.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        Uri uri = Uri.parse( "package:com.welmerel.bizcal.huawei");
        intent.setData(uri);
        return intent;
    }

    public static void openAppSettings(Context context) {
        // With a null context nothing is started.
        if (context != null) {
            context.startActivity(getAppSettingsIntent());
        }
    }
}
