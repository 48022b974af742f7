/*
 * Stands in for com.applovin.sdk.AppLovinPrivacySettings (AppLovin SDK): keeps the user's GDPR
 * consent the app reports.
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {

    private static boolean sHasUserConsent;

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        sHasUserConsent = hasUserConsent;
    }
}
