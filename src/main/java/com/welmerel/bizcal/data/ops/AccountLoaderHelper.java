/*
 * Returns the device's com.google accounts from AccountManager and falls back to
 * CalendarLoaderHelper's calendar-derived list when that lookup gives nothing. Returns null when
 * the context is null.
 */
package com.welmerel.bizcal.data.ops;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;

import com.welmerel.bizcal.permissions.PermissionGroupHelper;

public abstract class AccountLoaderHelper {

    public static Account[] loadGoogleAccounts(Context mContext, boolean trySecondTime) {
        if (mContext == null) {
            return null;
        }

        Account[] accounts = null;
        AccountManager manager = (AccountManager) mContext.getSystemService(Context.ACCOUNT_SERVICE);
        if (manager != null) {
            // On SDK 22 and lower, the lookup needs the contacts permission; without it, accounts
            // stays null, which forces the calendar fallback below.
            if (Build.VERSION.SDK_INT <= 22) { // Android 5 and below
                if (PermissionGroupHelper.hasContactsPermission(mContext)) {
                    accounts = manager.getAccountsByType("com.google");
                }
            } else {
                accounts = manager.getAccountsByType("com.google");
            }
        }
        // The fallback always runs on null, but on an empty array only when trySecondTime is set.
        if (accounts == null || (accounts.length == 0 && trySecondTime)) {
            accounts = CalendarLoaderHelper.loadGoogleAccountsFromCalendars(mContext);
        }
        return accounts;
    }

}
