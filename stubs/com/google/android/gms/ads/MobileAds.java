/*
 * Stands in for com.google.android.gms.ads.MobileAds of the Google Mobile Ads SDK (see AdRequest).
 * Nothing needs starting; the volume is kept for the ads that never play.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private static float sAppVolume = 1f;

    public static void initialize(Context context, String applicationCode) {
    }

    public static void setAppVolume(float volume) {
        if (volume < 0f || volume > 1f) {
            throw new IllegalArgumentException("The app volume must be a value between 0 and 1 inclusive.");
        }
        sAppVolume = volume;
    }
}
