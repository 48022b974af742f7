/*
 * Stands in for com.google.android.gms.ads.InterstitialAd of the Google Mobile Ads SDK (see
 * AdRequest): loads fail with "no fill", so it is never loaded and show() shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    private String mAdUnitId;
    private AdListener mAdListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (mAdUnitId == null) {
            throw new IllegalStateException("The ad unit ID must be set on InterstitialAd before loadAd is called.");
        }
        AdLoads.failToLoad(mAdListener);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
