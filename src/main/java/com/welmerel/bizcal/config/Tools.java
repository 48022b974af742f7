/*
 * Gson-mapped tools section of the remote config; its single analytics flag is copied into
 * settings.
 */
package com.welmerel.bizcal.config;

import com.google.gson.annotations.SerializedName;

class Tools {

    @SerializedName("enable_firebase_analytics")
    private boolean enableFirebaseAnalytics;

    boolean isEnableFirebaseAnalytics() {
        return enableFirebaseAnalytics;
    }
}
