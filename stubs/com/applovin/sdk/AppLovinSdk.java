/*
 * Stands in for com.applovin.sdk.AppLovinSdk (AppLovin SDK, ads mediated through AdMob). Ads
 * load nothing here (see com.google.android.gms.ads.AdRequest), so there is nothing to start.
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {

    public static void initializeSdk(Context context) {
    }
}
