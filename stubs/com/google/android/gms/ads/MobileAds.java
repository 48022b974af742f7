/*
 * Stands in for com.google.android.gms.ads.MobileAds of the Google Mobile Ads SDK (see AdRequest).
 * No ad loads, so there is nothing to start and no sound to set.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }

    public static void setAppVolume(float volume) {
    }
}
