/*
 * Root object that Gson builds from the remote config JSON, with one nested object for each
 * top-level section key. Only the download service reads it, and it hands each non-null section to
 * its own store step.
 */
package com.welmerel.bizcal.config;

import com.google.gson.annotations.SerializedName;

/**
 * A section is null when its key is absent from the JSON, and the service then skips it, so the
 * settings from earlier downloads stay as they were.
 */
class RemoteConfigData {

    @SerializedName("playstore_bc2_sale")
    private Sale playstoreBC2Sale;
    @SerializedName("samsung_bc2_sale")
    private Sale samsungBC2Sale;
    /**
     * Despite the key name, the service applies this section to non-pro users whatever the active
     * store value is.
     */
    @SerializedName("playstore_google_advertising")
    private Advertising playstoreAdvertising;
    @SerializedName("autocompletion")
    private AutoCompletion autoCompletion;
    @SerializedName("tools")
    private Tools tools;
    @SerializedName("pro_fragment")
    private ProFragment proFragment;
    @SerializedName("school_holidays")
    private SchoolHolidays schoolHolidays;

    Sale getPlaystoreBC2Sale() {
        return playstoreBC2Sale;
    }

    Sale getSamsungBC2Sale() {
        return samsungBC2Sale;
    }

    Advertising getPlaystoreAdvertising() {
        return playstoreAdvertising;
    }

    AutoCompletion getAutoCompletion() {
        return autoCompletion;
    }

    Tools getTools() {
        return tools;
    }

    ProFragment getProFragment() {
        return proFragment;
    }

    SchoolHolidays getSchoolHolidays() {
        return schoolHolidays;
    }
}
