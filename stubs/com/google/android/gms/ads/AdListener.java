/*
 * Stands in for com.google.android.gms.ads.AdListener of the Google Mobile Ads SDK (see AdRequest).
 * The app overrides the callbacks it wants; the others do nothing.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
