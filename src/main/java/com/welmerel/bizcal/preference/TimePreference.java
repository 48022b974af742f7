/*
 * A click opens the time picker through the hosting settings or widget configuration activity. The
 * picked hours and minutes come back through onActivityResult and go to setValue, which asks the
 * change listener, persists the int and refreshes the summary. The start value is the persisted
 * int or the XML default.
 */
package com.welmerel.bizcal.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import com.welmerel.bizcal.appwidgets.configuration.WidgetConfigureActivity;
import com.welmerel.bizcal.ui.dialogs.TimePickerDialogFragment;
import com.welmerel.bizcal.ui.settings.SettingsActivity;
import com.welmerel.bizcal.util.DateTimeUtil;

/**
 * Stores a time of day as minutes since midnight, picked in the time dialog. 24 * 60 stands for
 * the end of the day.
 */
public class TimePreference extends BasePreference implements PreferenceManager.OnActivityResultListener {

    /**
     * Stays 0, midnight, until a value is set, and is the fallback when nothing is persisted.
     */
    private int mValue = 0;

    public TimePreference(Context context) {
        super(context);
    }

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getValue() {
        return mValue;
    }

    /**
     * The change listener may refuse the value; then nothing is stored.
     */
    public void setValue(int value) {
        if (callChangeListener(value)) {
            mValue = value;
            persistInt(value);
            // The summary text follows the device's 12 or 24 hour setting.
            setSummary(DateTimeUtil.getTimeAsText(value, DateFormat.is24HourFormat(getContext()), null));
            notifyChanged();
        }
    }

    @Override
    protected void onClickPass() {
        super.onClickPass();

        // Splits the minutes into picker hours and minutes: 750 gives 12 and 30, and the modulo 24
        // turns the end of the day, 1440, into 0 and 0.
        Bundle b = TimePickerDialogFragment.createBundle(getTitle().toString(), (mValue / 60) % 24, mValue % 60);
        // Only these two hosts can start the picker; in any other context a click opens nothing.
        if (getContext() instanceof SettingsActivity) {
            ((SettingsActivity) getContext()).callStartActivityForResult(this, TimePickerDialogFragment.class, b);
        } else if (getContext() instanceof WidgetConfigureActivity) {
            ((WidgetConfigureActivity) getContext()).callStartActivityForResult(this, TimePickerDialogFragment.class, b);
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            // A missing extra keeps that part of the current value; hours 9 and minutes 15 store
            // 555.
            setValue(data.getIntExtra("hours", mValue / 60) * 60 + data.getIntExtra("minutes", mValue % 60));
        }
        return true;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        setValue(restoreValue ? getPersistedInt(mValue) : (Integer) defaultValue);
    }
}
