/*
 * Stands in for com.google.android.gms.auth.GoogleAuthUtil (play-services-auth-base, which needs
 * Google Play services on the device). Tokens come from the device's AccountManager: only an
 * account of type "com.google" present on the device gets one, through its authenticator.
 * Blocking: call off the main thread.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

public final class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        return getToken(context, new Account(accountName, GOOGLE_ACCOUNT_TYPE), scope, new Bundle());
    }

    public static String getToken(Context context, String accountName, String scope, Bundle extras)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        return getToken(context, new Account(accountName, GOOGLE_ACCOUNT_TYPE), scope, extras);
    }

    public static String getToken(Context context, Account account, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        return getToken(context, account, scope, new Bundle());
    }

    /**
     * @throws GoogleAuthException when the account is not on the device or its authenticator
     *         gives no token
     * @throws UserRecoverableAuthException when the user must first confirm access
     * @throws IOException when the authenticator cannot reach its server
     */
    public static String getToken(Context context, Account account, String scope, Bundle extras)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (account == null || account.name == null || account.name.isEmpty()) {
            throw new IllegalArgumentException("Account name cannot be empty!");
        }
        if (scope == null || scope.isEmpty()) {
            throw new IllegalArgumentException("Scope cannot be empty or null.");
        }
        AccountManager accountManager = AccountManager.get(context);
        boolean present = false;
        for (Account deviceAccount : accountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            present |= deviceAccount.name.equals(account.name);
        }
        if (!present || !GOOGLE_ACCOUNT_TYPE.equals(account.type)) {
            throw new GoogleAuthException("BadUsername");
        }

        Bundle result;
        try {
            result = accountManager.getAuthToken(account, scope, extras == null ? new Bundle() : extras,
                    false, null, null).getResult();
        } catch (OperationCanceledException e) {
            throw new GoogleAuthException("Canceled", e);
        } catch (AuthenticatorException e) {
            throw new GoogleAuthException("ServiceUnavailable", e);
        }

        String token = result.getString(AccountManager.KEY_AUTHTOKEN);
        if (token != null) {
            return token;
        }
        Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
        if (intent != null) {
            throw new UserRecoverableAuthException("NeedPermission", intent);
        }
        throw new GoogleAuthException("UNKNOWN");
    }

    /** Drops a token the server refused, so the next getToken fetches a fresh one. */
    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
        AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
    }
}
