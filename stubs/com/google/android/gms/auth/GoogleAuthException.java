/*
 * Stands in for com.google.android.gms.auth.GoogleAuthException (play-services-auth-base, which
 * needs Google Play services on the device): a token could not be had.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }

    public GoogleAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
