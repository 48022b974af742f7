/*
 * Schedules Android sync-adapter runs for the app's own sync account and provider, and turns
 * Google API client errors into sync decisions. setPeriodicSync replaces every periodic schedule,
 * and startManualSync requests expedited one-off runs. handleIOException reads the Google JSON
 * error code and message, then ignores the error, disables automatic sync and counts an auth
 * error, or clears the token and resyncs. checkSignature decides whether the disabling happens.
 * The account name, account type and authority strings repeat across methods and must stay
 * identical.
 */
package com.welmerel.bizcal.util;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.PeriodicSync;
import android.content.SyncResult;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Base64;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.List;

import javax.net.ssl.SSLException;

public abstract class SyncUtil {

    /**
     * Removes all existing periodic syncs, then adds one only when seconds exceeds 600. For
     * example, 900 gives a run every 900 s, while 600 or 0 leaves no periodic sync. Its extras
     * carry a periodic flag, unlike the manual requests in startManualSync, which carry
     * SYNC_EXTRAS_MANUAL.
     */
    public static void setPeriodicSync(int seconds) {
        Account account = new Account("Sync Account", "com.welmerel.bizcal.huawei");
        // Loop over the list of existing periodicSync settings and remove every setting for
        // this provider.
        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(account, "com.welmerel.bizcal.huawei.provider");
        // removePeriodicSync matches on the extras as well as account and authority, so each entry
        // is removed using its own stored values.
        for (PeriodicSync sync : syncs) {
            ContentResolver.removePeriodicSync(sync.account, sync.authority, sync.extras);
        }

        // If the period is less/equal 10 minutes, then no sync is set.
        if (seconds > 10 * 60) {
            Bundle smallExtras = new Bundle();
            smallExtras.putBoolean("periodic.synchronization.request", true);
            ContentResolver.addPeriodicSync(account, "com.welmerel.bizcal.huawei.provider", smallExtras, seconds);
        }
    }

    /**
     * Null input, network-type exceptions, non-Google exceptions and GoogleJsonResponseException
     * without details all return with no effect. Only detailed Google errors reach the
     * code-specific branches.
     */
    public static void handleIOException(IOException e, Context context, String authToken, SyncResult syncResult, String authority) {
        if (e != null) {
            if (e instanceof ConnectException || e instanceof SocketTimeoutException
                    || e instanceof UnknownHostException || e instanceof SSLException) {
                // network issues, just ignore for now
            } else if (e instanceof GoogleJsonResponseException) {
                GoogleJsonResponseException e1 = (GoogleJsonResponseException) e;
                if (e1.getDetails() != null) {
                    GoogleJsonError googleJsonError = e1.getDetails();
                    // This branch handles every error except a 403 whose message contains "Access
                    // Not Configured."; that case goes to the else branch below.
                    if (googleJsonError.getCode() != 403 ||
                            !googleJsonError.getMessage().contains("Access Not Configured.")) {
                        // A 403 "Quota Exceeded" disables automatic sync only when checkSignature
                        // is false. When it is true, the else chain has no 403 case, so nothing
                        // happens.
                        if (googleJsonError.getCode() == 403 && googleJsonError.getMessage().contains("Quota Exceeded")
                                && !SyncUtil.checkSignature(context)) {
                            Account acc = new Account("Sync Account", "com.welmerel.bizcal.huawei");
                            ContentResolver.setSyncAutomatically(acc, "com.welmerel.bizcal.huawei.provider", false);

                            // A nonzero numAuthExceptions makes SyncResult report a hard error to
                            // the sync manager instead of a soft, retryable one.
                            syncResult.stats.numAuthExceptions++;
                        } else {
                            // On 401 the cached token is cleared so the next getToken fetches a
                            // new one, and a sync is requested at once. Any failure is swallowed.
                            if (googleJsonError.getCode() == 401) {
                                try {
                                    GoogleAuthUtil.clearToken(context, authToken);

                                    Bundle extras = new Bundle();
                                    Account acc = new Account("Sync Account", "com.welmerel.bizcal.huawei");
                                    ContentResolver.requestSync(acc, "com.welmerel.bizcal.huawei.provider", extras);
                                } catch (Exception ignored) {
                                    // sync will then just get stopped and restart next time automatically
                                }
                            } else if (googleJsonError.getCode() == 503 && googleJsonError.getMessage().contains("Backend Error")) {
                                // Backend is just temporarily not available, Android will restart sync again automatically
                            } else if (googleJsonError.getCode() == 404 && googleJsonError.getMessage().contains("Not Found")) {
                                // calendar doesn't exist anymore
                            } else if (googleJsonError.getCode() == 400 && googleJsonError.getMessage().contains("Invalid value for: Invalid format:")) {
                                // e.g. invalid time format => maybe Ok to continue

                            }
                        }
                    } else {
                        // Same handling as the quota case: disable automatic sync and count an
                        // auth error unless the signature check passes.
                        if (!SyncUtil.checkSignature(context)) {
                            Account acc = new Account("Sync Account", "com.welmerel.bizcal.huawei");
                            ContentResolver.setSyncAutomatically(acc, "com.welmerel.bizcal.huawei.provider", false);

                            syncResult.stats.numAuthExceptions++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the same test as the 404 branch of handleIOException: code 404 and a message containing
     * "Not Found".
     */
    public static boolean is404NotFound(IOException e) {
        if (e != null && e instanceof GoogleJsonResponseException) {
            GoogleJsonResponseException e1 = (GoogleJsonResponseException) e;
            if (e1.getDetails() != null) {
                GoogleJsonError googleJsonError = e1.getDetails();
                if (googleJsonError.getCode() == 404 && googleJsonError.getMessage().contains("Not Found")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Takes a SHA digest of each signing certificate, Base64-encodes it and compares it with a
     * fixed string. It returns true on the first match and false if nothing matches or anything
     * throws, such as an unknown package or algorithm.
     */
    public static boolean checkSignature(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String signatureString = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                if ("lYWRoxsOCddPhkcOVU83JrPEm/o=".equals(signatureString)) {
                    return true;
                }
            }
        } catch (Exception ignored) {}

        return false;
    }

    /**
     * A null account requests the sync for all accounts on the system calendar provider. The app's
     * own provider is added, with the same extras, only when alsoCalendarProviderSync is true.
     */
    public static void startManualSync(boolean alsoCalendarProviderSync) {
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        // Leaves retry after a failure allowed for these manual requests.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, false);
        ContentResolver.requestSync(null, CalendarContract.Calendars.CONTENT_URI.getAuthority(), extras);
        if (alsoCalendarProviderSync) {
            ContentResolver.requestSync(null, "com.welmerel.bizcal.huawei.provider", extras);
        }
    }

}
