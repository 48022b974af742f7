/*
 * Lets the user pick any subset of labelled entries and persists the matching entry values as a
 * string set. The values are held in mValues, and mValuesPositions caches their indexes in
 * mEntryValues for the picker. That cache is cleared when values come from an array or list, and
 * rebuilt on the next click. The picker returns the selected positions, which are mapped back to
 * entry values and stored through setValues. Persistence is overridden so that a null set removes
 * the key and an unchanged set skips the write.
 */
package com.welmerel.bizcal.preference;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.appwidgets.configuration.WidgetConfigureActivity;
import com.welmerel.bizcal.ui.dialogs.ListPickerDialogFragment;
import com.welmerel.bizcal.ui.settings.SettingsActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class MultiSelectListPreference extends BasePreference implements PreferenceManager.OnActivityResultListener {
    public MultiSelectListPreference(Context context) {
        super(context);

        initAttrs(null, 0);
    }

    public MultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttrs(attrs, 0);
    }

    public MultiSelectListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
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
     * Optional colors, one per entry, passed to the picker when set.
     */
    private int[] mColors;

    public void setEntries(String[] entries) {
        mEntries = entries;
    }

    public String[] getEntries() {
        return mEntries;
    }

    private String[] mEntryValues;

    public void setEntryValues(String[] entryValues) {
        mEntryValues = entryValues;
    }

    public void setColors(int[] colors) {
        mColors = colors;
    }

    /**
     * Starts empty so that onClickPass can size its array before any value is set.
     */
    private Set<String> mValues = new HashSet<>();

    @SuppressLint("NewApi")
    public void setValues(Set<String> values) {
        if (callChangeListener(values)) {
            // Keeps the caller's set object itself, not a copy.
            mValues = values;
            persistStringSet(mValues);
            notifyChanged();
        }
    }

    public void setValues(String[] values) {
        mValuesPositions = null;
        // TreeSet drops duplicate values and sorts the rest.
        setValues(new TreeSet<>(Arrays.asList(values)));
    }

    public void setValues(List<String> values) {
        mValuesPositions = null;
        setValues(new TreeSet<>(values));
    }

    private int[] mValuesPositions;

    @Override
    protected void onClickPass() {
        super.onClickPass();

        // Builds the positions in entry order. It scans mEntryValues, records each index whose
        // value is selected, and then trims the array to the count found. For example, entry
        // values {a, b, c} with values {c, a} give {0, 2}. Values not among the entries are
        // skipped, which is why the array is trimmed. mEntryValues must be set before a click.
        if (mValuesPositions == null) {
            int[] positions = new int[mValues.size()];
            int i = 0;
            for (int j = 0; j < mEntryValues.length; j++) {
                String entryValue = mEntryValues[j];
                if (mValues.contains(entryValue)) {
                    positions[i] = j;
                    i++;
                }
            }
            mValuesPositions = Arrays.copyOf(positions, i);
        }

        Bundle b;
        if (mColors == null) {
            b = ListPickerDialogFragment.createBundle(getTitle().toString(), mEntries, mValuesPositions);
        } else {
            b = ListPickerDialogFragment.createBundle(getTitle().toString(), mEntries, null, mColors, mValuesPositions);
        }
        if (getContext() instanceof SettingsActivity) {
            ((SettingsActivity) getContext()).callStartActivityForResult(this, ListPickerDialogFragment.class, b);
        } else if (getContext() instanceof WidgetConfigureActivity) {
            ((WidgetConfigureActivity) getContext()).callStartActivityForResult(this, ListPickerDialogFragment.class, b);
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {

            // The picker's positions become the new cache before they are mapped to values.
            mValuesPositions = data.getIntArrayExtra("selected_positions");
            Set<String> newEntryValues = new HashSet<>(mValuesPositions.length);
            for (int i : mValuesPositions) {
                newEntryValues.add(mEntryValues[i]);
            }
            setValues(newEntryValues);
            // mValues is the new set only when the listener accepted it. Otherwise the cached
            // positions no longer match mValues and are cleared.
            if (mValues != newEntryValues) {
                mValuesPositions = null;
            }
        }

        return true;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        Set<String> def = null;
        // A default that is not a Set is ignored, so def stays null.
        if (defaultValue instanceof Set) {
            def = (Set<String>) defaultValue;
        }

        // When restoring, the current mValues is the fallback. Passing null persists no set,
        // because persistStringSet then removes the key.
        setValues(restoreValue ? getPersistedStringSet(mValues) : def);
        // A null value must not stay, because onClickPass calls mValues.size().
        if (mValues == null) {
            mValues = new HashSet<>();
        }
    }

    public Set<String> getValues() {
        return mValues;
    }

    /**
     * Returns the given default when persistence is turned off.
     */
    @Override
    public Set<String> getPersistedStringSet(Set<String> defaultReturnValue) {
        if (!shouldPersist()) {
            return defaultReturnValue;
        }
        return getSharedPreferences().getStringSet(getKey(), defaultReturnValue);
    }

    /**
     * Removes the key when the set is null instead of persisting it.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean persistStringSet(Set<String> values) {
        if (shouldPersist()) {
            if (values == null) {
                // apply queues the write without waiting for it to finish.
                SharedPreferences.Editor editor = getSharedPreferences().edit();
                editor.remove(getKey());
                editor.apply();
                return true;
            }

            if (values.equals(getPersistedStringSet(null))) {
                // It's already there, so the same as persisting
                return true;
            }

            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putStringSet(getKey(), values);
            editor.apply();
            return true;
        }
        // false tells the caller nothing was written because persistence is off.
        return false;
    }
}
