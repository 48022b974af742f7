/*
 * Part of the stand-in for the Google Mobile Ads SDK (see AdRequest): every load fails with
 * "no fill", reported to the listener on the main thread like the SDK's callbacks.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

final class AdLoads {

    private AdLoads() {
    }

    static void failToLoad(final AdListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }
}
