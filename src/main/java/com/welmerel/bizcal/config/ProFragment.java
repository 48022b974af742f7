/*
 * Gson-filled config part that decides the pro app button: a show-for-all flag and a list of
 * country values.
 */
package com.welmerel.bizcal.config;

import com.google.gson.annotations.SerializedName;

class ProFragment {

    @SerializedName("show_for_all")
    private boolean showForAll;
    @SerializedName("countries_to_show_pro_app_button")
    private String[] countriesToShowProAppButton;

    boolean isShowForAll() {
        return showForAll;
    }

    String[] getCountriesToShowProAppButton() {
        return countriesToShowProAppButton;
    }
}
