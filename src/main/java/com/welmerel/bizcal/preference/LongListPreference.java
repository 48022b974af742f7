/*
 * Maps a list of labels to parallel long values and persists the chosen long. The selected value
 * is kept in mValue, with a cached index into mEntryValues in mValuePosition. That index is
 * recomputed on each accepted setValue and again lazily in getEntry and onClickPass, so entries
 * and values may be supplied after the value. A click opens a list picker, with one color per
 * entry if colors were given, in a SettingsActivity or WidgetConfigureActivity host. The picked
 * index returns through onActivityResult.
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

public class LongListPreference extends BasePreference implements PreferenceManager.OnActivityResultListener {
    public LongListPreference(Context context) {
        super(context);

        initAttrs(null, 0);
    }

    public LongListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttrs(attrs, 0);
    }

    public LongListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initAttrs(attrs, defStyleAttr);
    }

    private void initAttrs(AttributeSet attrs, int defStyleAttr) {
        final TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.IntListPreference, defStyleAttr, defStyleAttr);

        try {
            final CharSequence[] entries = a.getTextArray(0);
            if (entries != null) {
                mEntries = new String[entries.length];
                for (int i = 0; i < entries.length; i++) {
                    mEntries[i] = entries[i].toString();
                }
            }
        } finally {
            a.recycle();
        }
    }

    private String[] mEntries;
    /**
     * Optional colors, one per entry. When set, they are passed in the picker bundle.
     */
    private int[] mColors;

    public void setEntries(String[] entries) {
        mEntries = entries;
        // Refreshes the summary so a value set before the labels now shows its label.
        setSummary(getEntry());
    }

    private long[] mEntryValues;

    public void setEntryValues(long[] entryValues) {
        mEntryValues = entryValues;
        setSummary(getEntry());
    }

    public void setColors(int[] colors) {
        mColors = colors;
    }

    private long mValue;

    /**
     * -1 means the value is unknown or not found among mEntryValues.
     */
    private int mValuePosition = -1;

    public void setValue(long value) {
        if (callChangeListener(value)) {
            mValue = value;
            persistLong(value);
            // Becomes -1 when the value is not in mEntryValues or those values are not set yet.
            mValuePosition = findValuePosition(mValue);
            setSummary(getEntry());
            notifyChanged();
        }
    }

    private int findValuePosition(long value) {
        // Linear search that returns the first match, so with duplicate values the earlier index
        // wins.
        if (mEntryValues != null)
            for (int i = 0; i < mEntryValues.length; i++) {
                if (mEntryValues[i] == value) {
                    return i;
                }
            }
        return -1;
    }

    @Override
    protected void onClickPass() {
        super.onClickPass();

        // the entry values may have been set after the value, in which case the position is still unknown
        if (mValuePosition == -1) {
            mValuePosition = findValuePosition(mValue);
        }

        Bundle b;
        if (mColors == null) {
            b = ListPickerDialogFragment.createBundle(getTitle().toString(), mEntries, mValuePosition);
        } else {
            b = ListPickerDialogFragment.createBundle(getTitle().toString(), mEntries, null, mColors, mValuePosition);
        }
        // With any other host type, no picker is opened.
        if (getContext() instanceof SettingsActivity) {
            ((SettingsActivity) getContext()).callStartActivityForResult(this, ListPickerDialogFragment.class, b);
        } else if (getContext() instanceof WidgetConfigureActivity) {
            ((WidgetConfigureActivity) getContext()).callStartActivityForResult(this, ListPickerDialogFragment.class, b);
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {

            // A missing extra falls back to the current position. -1 means there is no value to
            // store.
            int selectedPosition = data.getIntExtra("selected_position", mValuePosition);
            if (selectedPosition != -1) {
                // Indexes mEntryValues directly, so that array must be set and line up with the
                // entries shown in the picker.
                setValue(mEntryValues[selectedPosition]);
            }
        }

        return true;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default is read as an int and boxed as Integer, which onSetInitialValue unboxes and
        // widens to long.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        setValue(restoreValue ? getPersistedLong(0) : (Integer) defaultValue);
    }

    public String getEntry() {
        if (mValuePosition == -1) {
            mValuePosition = findValuePosition(mValue);
        }

        // Returns the empty string when the position is unknown or no entries are set. For
        // example, values {15, 30, 60} with value 30 give position 1 and the label mEntries[1].
        return mValuePosition != -1 && mEntries != null ? mEntries[mValuePosition] : "";
    }
}
