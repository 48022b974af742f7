/*
 * Stands in for com.android.datetimepicker.time.RadialPickerLayout of the AOSP date/time picker
 * library, which no registry serves: the clock face on which the hour and the minute are picked.
 * Here it holds the platform's clock-style time picker.
 */
package com.android.datetimepicker.time;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class RadialPickerLayout extends FrameLayout {

    private final android.widget.TimePicker mClock;

    public RadialPickerLayout(Context context) {
        super(context);
        mClock = new android.widget.TimePicker(context);
        addView(mClock, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @SuppressWarnings("deprecation")
    void setTime(int hourOfDay, int minute, boolean is24HourMode) {
        mClock.setIs24HourView(is24HourMode);
        mClock.setCurrentHour(hourOfDay);
        mClock.setCurrentMinute(minute);
    }

    /** The picked hour, 0 to 23. */
    @SuppressWarnings("deprecation")
    int getHours() {
        return mClock.getCurrentHour();
    }

    @SuppressWarnings("deprecation")
    int getMinutes() {
        return mClock.getCurrentMinute();
    }
}
