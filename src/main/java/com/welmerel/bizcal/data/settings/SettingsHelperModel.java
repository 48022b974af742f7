/*
 * Holds an in-memory copy of a group of preference values spread across several SettingsHelper
 * sections. loadFromPreferences fills the fields from stored settings and writeToPreferences
 * stores them back, so the fields can be edited between the two calls and saved together.
 */
package com.welmerel.bizcal.data.settings;

import android.content.Context;

import java.util.Set;

public class SettingsHelperModel {
    public int titleHistorySort;
    public int locationHistorySort;
    public int attendeeHistorySort;

    /**
     * Backed by the Year section's "show 12 months" setting, not by a setting of its own name.
     */
    public boolean showBigNumber;
    public boolean monthBarMode;
    public boolean showDaysliderWeekview;
    public boolean showDaysliderDayview;

    //Details
    public Set<String> shortAnswers;

    public void loadFromPreferences(Context ctx) {
        //Event defaults
        titleHistorySort = SettingsHelper.Eventdefaults.getTitleHistorySort(ctx);
        locationHistorySort = SettingsHelper.Eventdefaults.getLocationHistorySort(ctx);
        attendeeHistorySort = SettingsHelper.Eventdefaults.getAttendeeHistorySort(ctx);

        showBigNumber = SettingsHelper.Year.getShow12Months(ctx);
        monthBarMode = SettingsHelper.Month.getBarMode(ctx);
        showDaysliderWeekview = SettingsHelper.Week.getShowDaySlider(ctx);
        showDaysliderDayview = SettingsHelper.Day.getShowDaySlider(ctx);

        //Details
        shortAnswers = SettingsHelper.Detail.getShortAnswers(ctx);
    }

    public void writeToPreferences(Context ctx) {
        //Event defaults
        SettingsHelper.Eventdefaults.setTitleHistorySort(ctx, titleHistorySort);
        SettingsHelper.Eventdefaults.setLocationHistorySort(ctx, locationHistorySort);
        SettingsHelper.Eventdefaults.setAttendeeHistorySort(ctx, attendeeHistorySort);

        SettingsHelper.Year.setShow12Months(ctx, showBigNumber);
        SettingsHelper.Month.setBarMode(ctx, monthBarMode);
        SettingsHelper.Week.setShowDaySlider(ctx, showDaysliderWeekview);
        SettingsHelper.Day.setShowDaySlider(ctx, showDaysliderDayview);

        //Details
        SettingsHelper.Detail.setShortAnswers(ctx, shortAnswers);
    }
}
