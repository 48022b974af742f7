/*
 * A list preference whose stored value is an int and whose summary is the label at the matching
 * position. Labels and values are parallel arrays, read from XML or set in code. The position of
 * the current value is cached in mValuePosition, with -1 meaning unknown, and is recomputed on
 * demand. Clicking an unlocked preference opens ListPickerDialogFragment through the host
 * activity, and the chosen position returns through onActivityResult and is mapped back to a
 * value.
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
import com.welmerel.bizcal.appwidgets.configuration.WidgetConfigureActivity;
import com.welmerel.bizcal.ui.dialogs.ListPickerDialogFragment;
import com.welmerel.bizcal.ui.settings.SettingsActivity;

@SuppressWarnings("unused")
public class IntListPreference extends BasePreference implements PreferenceManager.OnActivityResultListener {

    private String[] mEntries;
    private int[] mEntryValues;
    private int mValue;
    /**
     * -1 means the position has not been found. getEntry and onClickPass look it up lazily.
     */
    private int mValuePosition = -1;

    public IntListPreference(Context context) {
        super(context);
        initAttrs(null, 0);
    }

    public IntListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs, 0);
    }

    public IntListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(attrs, defStyle);
    }

    private void initAttrs(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.IntListPreference, defStyle, defStyle);
        try {
            // Index 0 holds the labels. The int values at index 1 are read only when labels are
            // present, so the two arrays arrive together.
            CharSequence[] entries = a.getTextArray(0);
            if (entries != null) {
                mEntries = new String[entries.length];
                for (int i = 0; i < entries.length; i++) {
                    mEntries[i] = entries[i].toString();
                }

                mEntryValues = getContext().getResources().getIntArray(a.getResourceId(1, 0));
            }
        } finally {
            a.recycle();
        }
    }

    public void setEntries(String[] entries) {
        mEntries = entries;
        setSummary(getEntry());
    }

    public void setEntryValues(int[] entryValues) {
        mEntryValues = entryValues;
        // New values can move the current value's position, so the cache is cleared before the
        // summary is rebuilt.
        mValuePosition = -1;
        setSummary(getEntry());
    }

    /**
     * Example: with values {5, 10, 15} and labels {"5 min", "10 min", "15 min"}, setValue(10)
     * finds position 1, and the summary becomes "10 min" unless the preference is locked.
     */
    public void setValue(int value) {
        if (callChangeListener(value)) {
            mValue = value;
            persistInt(mValue);
            mValuePosition = findValuePosition(mValue);
            setSummary(getEntry());
            notifyChanged();
        }
    }

    /**
     * Returns the first matching index. A missing array or a value not in the list gives -1.
     */
    private int findValuePosition(int value) {
        if (mEntryValues != null) {
            for (int i = 0; i < mEntryValues.length; i++) {
                if (mEntryValues[i] == value) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    protected void onClickPass() {
        super.onClickPass();

        if (mValuePosition == -1) {
            mValuePosition = findValuePosition(mValue);
        }

        Bundle extras = ListPickerDialogFragment.createBundle(getTitle().toString(), mEntries, mValuePosition);
        if (getContext() instanceof SettingsActivity) {
            ((SettingsActivity) getContext()).callStartActivityForResult(this, ListPickerDialogFragment.class, extras);
        } else if (getContext() instanceof WidgetConfigureActivity) {
            ((WidgetConfigureActivity) getContext()).callStartActivityForResult(this, ListPickerDialogFragment.class, extras);
        }

    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // The fallback is the current position. A returned -1 is ignored, and any other value
            // indexes mEntryValues directly.
            int selectedPosition = data.getIntExtra("selected_position", mValuePosition);

            if (selectedPosition != -1) {
                setValue(mEntryValues[selectedPosition]);
            }
        }

        return true;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When nothing is stored, restore falls back to 0.
        setValue(restoreValue ? getPersistedInt(0) : (Integer) defaultValue);
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Returns "" when the value matches no entry, which gives an empty summary.
     */
    public String getEntry() {
        if (mValuePosition == -1) {
            mValuePosition = findValuePosition(mValue);
        }

        return mValuePosition != -1 ? mEntries[mValuePosition] : "";
    }

    public String[] getEntries() {
        return mEntries;
    }

    public int[] getEntryValues() {
        return mEntryValues;
    }
}
