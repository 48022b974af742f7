/*
 * Stands in for com.android.timezonepicker.TimeZoneInfo of the AOSP time zone picker library,
 * which no registry serves: the time zone picked in TimeZonePickerDialog.
 */
package com.android.timezonepicker;

public class TimeZoneInfo {

    /** The zone's id, e.g. "Europe/Berlin". */
    public final String mTzId;

    public TimeZoneInfo(String tzId) {
        mTzId = tzId;
    }
}
