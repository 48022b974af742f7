/*
 * Holds the advertising section of the downloaded remote config JSON. Gson fills each field from
 * the snake_case key in its @SerializedName. Any key missing from the JSON leaves its field at 0
 * or false. The download service reads the values through the package-private getters and copies
 * each one into settings, some of them after its own show-ads decision.
 */
package com.welmerel.bizcal.config;

import com.google.gson.annotations.SerializedName;

class Advertising {

    /**
     * When false, the download service turns ads off whatever the percentage fields say, though
     * the per-view values below are still stored.
     */
    @SerializedName("enable_ads")
    private boolean enableAds;
    @SerializedName("show_always_on_tablets")
    private int showAlwaysOnTablets;
    /**
     * Rollout share for existing installs, compared against a random bucket from 1 to 100 kept per
     * device. A value of 100 or more shows ads to all installs, and 0 or less shows them to none
     * of the older installs.
     */
    @SerializedName("show_existing_users_in_percent")
    private int showExistingUsersInPercent;
    @SerializedName("show_big_banner_in_detail_in_percent")
    private int showBigBannerInDetailViewInPercent;
    @SerializedName("bc2_pro_ads_in_percent")
    private int bc2ProAdsInPercent;
    @SerializedName("uber_ads_in_percent")
    private int uberAdsInPercent;

    /**
     * The per-view values are ints, not booleans; the service passes them to settings unchanged
     * without reading them itself.
     */
    @SerializedName("show_in_year_view")
    private int showInYearView;
    @SerializedName("show_in_month_view")
    private int showInMonthView;
    @SerializedName("show_in_week_view")
    private int showInWeekView;
    @SerializedName("show_in_day_view")
    private int showInDayView;
    @SerializedName("show_in_agenda_view")
    private int showInAgendaView;
    @SerializedName("show_in_task_view")
    private int showInTaskView;
    @SerializedName("show_in_birthday_view")
    private int showInBirthdayView;
    @SerializedName("show_in_invite_view")
    private int showInInviteView;
    @SerializedName("show_in_manage_fragment")
    private int showInManageFragment;
    @SerializedName("show_in_detail_view")
    private int showInDetailView;
    @SerializedName("show_in_edit_activity")
    private int showInEditActivity;

    boolean isEnableAds() {
        return enableAds;
    }

    int getShowExistingUsersInPercent() {
        return showExistingUsersInPercent;
    }

    int getShowBigBannerInDetailViewInPercent() {
        return showBigBannerInDetailViewInPercent;
    }

    int getBc2ProAdsInPercent() {
        return bc2ProAdsInPercent;
    }

    int getShowInYearView() {
        return showInYearView;
    }

    int getShowInMonthView() {
        return showInMonthView;
    }

    int getShowInWeekView() {
        return showInWeekView;
    }

    int getShowInDayView() {
        return showInDayView;
    }

    int getShowInAgendaView() {
        return showInAgendaView;
    }

    int getShowInTaskView() {
        return showInTaskView;
    }

    int getShowInBirthdayView() {
        return showInBirthdayView;
    }

    int getShowInInviteView() {
        return showInInviteView;
    }

    int getShowInManageFragment() {
        return showInManageFragment;
    }

    int getShowInDetailView() {
        return showInDetailView;
    }

    int getShowInEditActivity() {
        return showInEditActivity;
    }

    int getUberAdsInPercent() {
        return uberAdsInPercent;
    }

    int getShowAlwaysOnTablets() {
        return showAlwaysOnTablets;
    }
}
