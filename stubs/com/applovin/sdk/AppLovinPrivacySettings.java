/*
 * Stands in for com.applovin.sdk.AppLovinPrivacySettings (AppLovin SDK, ads mediated through
 * AdMob). Ads load nothing here (see com.google.android.gms.ads.AdRequest), so the consent the app
 * reports is not needed.
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
    }
}
