/*
 * Stands in for com.google.ads.mediation.inmobi.InMobiConsent of the AdMob InMobi mediation
 * adapter, which no registry serves. Ads load nothing here (see
 * com.google.android.gms.ads.AdRequest), so the GDPR consent the app hands over is not needed.
 */
package com.google.ads.mediation.inmobi;

import org.json.JSONObject;

public class InMobiConsent {

    public static void updateGDPRConsent(JSONObject consentObj) {
    }
}
