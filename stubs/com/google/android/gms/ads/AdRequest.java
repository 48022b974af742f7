/*
 * Stands in for com.google.android.gms.ads.AdRequest of the Google Mobile Ads SDK, whose ads need
 * Google Play services on the device and cannot run here. A request carries nothing.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    /** Error code given to AdListener.onAdFailedToLoad: the ad server returned no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
