/*
 * Stores an integer bounded by a minimum and maximum read from XML attributes, and edits it
 * through a number picker dialog in a SettingsActivity host. setValue is the single path that
 * checks the range, persists the value and formats the summary. The picker result and the initial
 * value both go through it.
 */
package com.welmerel.bizcal.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.ui.dialogs.NumberPickerDialogFragment;
import com.welmerel.bizcal.ui.settings.SettingsActivity;

import java.util.Locale;

public class NumberPreference extends BasePreference implements PreferenceManager.OnActivityResultListener {
    private int mSummaryBasePlural;
    private int mSummaryBase;
    private int mMinNumber;
    private int mMaxNumber;

    public NumberPreference(Context context) {
        super(context);

        initAttrs(null, 0);
    }

    public NumberPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttrs(attrs, 0);
    }

    public NumberPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initAttrs(attrs, defStyleAttr);
    }

    private void initAttrs(AttributeSet attrs, int defStyleAttr) {
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.NumberPreference, defStyleAttr, defStyleAttr);
        // Missing resource ids become -1, which setValue treats as not given. The maximum defaults
        // to Integer.MAX_VALUE, so by default only the minimum limits the value.
        mSummaryBasePlural = a.getResourceId(3, -1);
        mSummaryBase = a.getResourceId(2, -1);
        mMinNumber = a.getInt(1, 0);
        mMaxNumber = a.getInt(0, Integer.MAX_VALUE);
        a.recycle();
    }

    private int mValue = 0;

    public void setValue(int value) {
        // Out-of-range values are dropped silently, before the listener is asked. With min 1 and
        // max 10, both 0 and 11 leave the value unchanged.
        if (value >= mMinNumber && value <= mMaxNumber && callChangeListener(value)) {
            mValue = value;
            persistInt(value);
            notifyChanged();
            // The summary uses the plural resource first, then the format string, and otherwise
            // the bare number in the default locale.
            if (mSummaryBasePlural != -1) {
                setSummary(getContext().getResources().getQuantityString(mSummaryBasePlural, value, value));
            } else if (mSummaryBase != -1) {
                setSummary(getContext().getResources().getString(mSummaryBase, value));
            } else {
                setSummary(String.format(Locale.getDefault(), "%d", value));
            }
        }
    }

    @Override
    protected void onClickPass() {
        super.onClickPass();

        // The picker starts at the current value and is limited to the same range that setValue
        // enforces.
        final Bundle b = NumberPickerDialogFragment.createBundle(getTitle().toString(), mMinNumber, mMaxNumber, mValue, false);
        ((SettingsActivity) getContext()).callStartActivityForResult(this, NumberPickerDialogFragment.class, b);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // A missing extra keeps the current value, which setValue then persists again.
            setValue(data.getIntExtra("selected_number", mValue));
        }

        return true;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // A default outside the range is not stored, and mValue stays 0.
        setValue(restoreValue ? getPersistedInt(0) : (Integer) defaultValue);
    }
}
