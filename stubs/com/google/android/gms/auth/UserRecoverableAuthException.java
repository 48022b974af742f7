/*
 * Stands in for com.google.android.gms.auth.UserRecoverableAuthException (see GoogleAuthException):
 * the user must act first, e.g. allow the app access; getIntent() opens that screen.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent == null ? null : new Intent(mIntent);
    }
}
