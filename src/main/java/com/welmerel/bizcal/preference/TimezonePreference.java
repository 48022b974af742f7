/*
 * A click shows the time zone picker dialog over the hosting activity. The zone it returns goes to
 * setValue, which asks the change listener, persists the id and sets a summary with the zone's
 * display name. The start value is the persisted string or the XML default.
 */
package com.welmerel.bizcal.preference;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.android.timezonepicker.TimeZoneInfo;
import com.android.timezonepicker.TimeZonePickerDialog;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Stores a time zone id picked in the time zone dialog. The summary shows the zone's name; an
 * empty value means none is picked yet.
 */
public class TimezonePreference extends BasePreference implements TimeZonePickerDialog.OnTimeZoneSetListener {

    private static final String DIALOG_TAG = "TimezonePreference";

    private String mValue = "";

    public TimezonePreference(Context context) {
        super(context);
    }

    public TimezonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimezonePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        if (callChangeListener(value)) {
            // Null becomes empty, so neither mValue nor the persisted string is ever null.
            mValue = value == null ? "" : value;
            persistString(mValue);
            // An unknown id gives TimeZone's GMT zone, so the summary shows the GMT name beside
            // the stored id.
            setSummary(TextUtils.isEmpty(mValue) ? null
                    : TimeZone.getTimeZone(mValue).getDisplayName(Locale.getDefault()) + " (" + mValue + ")");
            notifyChanged();
        }
    }

    @Override
    protected void onClickPass() {
        super.onClickPass();

        // The dialog needs an Activity's fragment manager; from any other context nothing opens.
        if (getContext() instanceof Activity) {
            TimeZonePickerDialog dialog = new TimeZonePickerDialog();
            dialog.setOnTimeZoneSetListener(this);
            dialog.show(((Activity) getContext()).getFragmentManager(), DIALOG_TAG);
        }
    }

    @Override
    public void onTimeZoneSet(TimeZoneInfo tzi) {
        setValue(tzi.mTzId);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Null when the XML sets no default; setValue stores that as empty.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        setValue(restoreValue ? getPersistedString(mValue) : (String) defaultValue);
    }
}
