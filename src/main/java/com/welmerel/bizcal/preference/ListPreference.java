/*
 * The String counterpart of IntListPreference, with an optional per-entry color array passed to
 * the picker. Only the labels come from XML, so the values must be supplied through setEntryValues
 * before any value can be matched. The position of the current value is cached in mValuePosition
 * and recomputed lazily from -1. Clicking an unlocked preference opens ListPickerDialogFragment
 * through the host activity, and the selected position is mapped back to a string value.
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
public class ListPreference extends BasePreference implements PreferenceManager.OnActivityResultListener {

    private String[] mEntries;
    private String[] mEntryValues;
    /**
     * Null means a plain list. When set, onClickPass uses the bundle overload that also carries
     * colors.
     */
    private int[] mColors;
    private String mValue;
    private int mValuePosition = -1;


    public ListPreference(Context context) {
        super(context);
        initAttrs(null, 0);
    }

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs, 0);
    }

    public ListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(attrs, defStyle);
    }

    private void initAttrs(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.IntListPreference, defStyle, defStyle);
        try {
            // Only the labels are read here, never entry values.
            CharSequence[] entries = a.getTextArray(0);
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

    public void setEntries(String[] entries) {
        mEntries = entries;
        setSummary(getEntry());
    }

    public void setEntryValues(String[] entryValues) {
        mEntryValues = entryValues;
        setSummary(getEntry());
    }

    public void setColors(int[] colors) {
        mColors = colors;
    }

    public void setValue(String value) {
        // The change listener can veto. Otherwise the value is persisted, its position is
        // recached, and the summary is refreshed.
        if (callChangeListener(value)) {
            mValue = value;
            persistString(mValue);
            mValuePosition = findValuePosition(mValue);
            setSummary(getEntry());
            notifyChanged();
        }
    }

    /**
     * Compares with equals on each stored value, so a null value matches nothing and gives -1.
     */
    private int findValuePosition(String value) {
        if (mEntryValues != null) {
            for (int i = 0; i < mEntryValues.length; i++) {
                if (mEntryValues[i].equals(value)) {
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

        Bundle extras;
        if (mColors == null) {
            extras = ListPickerDialogFragment.createBundle(getTitle().toString(), mEntries, mValuePosition);
        } else {
            extras = ListPickerDialogFragment.createBundle(getTitle().toString(), mEntries, null, mColors, mValuePosition);
        }
        if (getContext() instanceof SettingsActivity) {
            ((SettingsActivity) getContext()).callStartActivityForResult(this, ListPickerDialogFragment.class, extras);
        } else if (getContext() instanceof WidgetConfigureActivity) {
            ((WidgetConfigureActivity) getContext()).callStartActivityForResult(this, ListPickerDialogFragment.class, extras);
        }

    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // A returned position of -1 is ignored. Any other position indexes mEntryValues
            // directly.
            int selectedPosition = data.getIntExtra("selected_position", mValuePosition);

            if (selectedPosition != -1) {
                setValue(mEntryValues[selectedPosition]);
            }
        }

        return true;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Can return null when the XML gives no default.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When nothing is stored, restore falls back to the empty string.
        setValue(restoreValue ? getPersistedString("") : (String) defaultValue);
    }

    /**
     * Falls back to "" when the value matches no entry.
     */
    public String getEntry() {
        if (mValuePosition == -1) {
            mValuePosition = findValuePosition(mValue);
        }

        return mValuePosition != -1 ? mEntries[mValuePosition] : "";
    }

}
