/*
 * Stands in for com.inmobi.sdk.InMobiSdk (InMobi SDK, ads mediated through AdMob). Ads load
 * nothing here (see com.google.android.gms.ads.AdRequest), so there is nothing to start.
 */
package com.inmobi.sdk;

import android.content.Context;

import org.json.JSONObject;

public class InMobiSdk {

    public static void init(Context context, String accountId, JSONObject consentObject) {
    }
}
