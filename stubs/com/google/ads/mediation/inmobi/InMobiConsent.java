/*
 * Stands in for com.google.ads.mediation.inmobi.InMobiConsent of the AdMob InMobi mediation
 * adapter, which no registry serves. The adapter keeps the GDPR consent the app hands over and
 * passes it with every InMobi ad request; ads load nothing here, so it is only kept.
 */
package com.google.ads.mediation.inmobi;

import org.json.JSONObject;

public class InMobiConsent {

    private static JSONObject sConsentObj;

    public static void updateGDPRConsent(JSONObject consentObj) {
        sConsentObj = consentObj;
    }
}
