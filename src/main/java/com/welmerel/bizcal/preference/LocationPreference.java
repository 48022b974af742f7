/*
 * Lets the user pick a location string from a fixed list and stores it as a string preference. A
 * click opens a list picker through the hosting settings screen. The picked position comes back in
 * onActivityResult, where it becomes both the stored string and the summary. When the stored value
 * is empty, the summary instead shows one of two messages, chosen by whether location permission
 * is granted.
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
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.dialogs.ListPickerDialogFragment;
import com.welmerel.bizcal.ui.settings.SettingsActivity;

public class LocationPreference extends BasePreference implements PreferenceManager.OnActivityResultListener {
    public LocationPreference(Context context) {
        super(context);

        initAttrs(null, 0);
    }

    public LocationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttrs(attrs, 0);
    }

    public LocationPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initAttrs(attrs, defStyleAttr);
    }

    private void initAttrs(AttributeSet attrs, int defStyleAttr) {
        // Reads the entry labels from the first attribute of the IntListPreference styleable. The
        // defStyleAttr value is passed as both the default style attribute and the default style
        // resource.
        final TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.IntListPreference, defStyleAttr, defStyleAttr);

        try {
            final CharSequence[] entries = a.getTextArray(0);
            // When the attribute is absent, mEntries stays null.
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

    public void setValue(String value) {
        // Persists only if the change listener accepts the value. The summary is not touched here,
        // so callers set it themselves.
        if (callChangeListener(value)) {
            persistString(value);
            notifyChanged();
        }
    }

    private String[] mEntries;

    @Override
    public void onClickPass() {
        super.onClickPass();

        // The cast requires the context to be a SettingsActivity, and fails with any other host.
        final Bundle b = ListPickerDialogFragment.createBundle(getTitle().toString(), mEntries);
        ((SettingsActivity) getContext()).callStartActivityForResult(this, ListPickerDialogFragment.class, b);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {

            int selectedPosition = data.getIntExtra("selected_position", 0);
            // Position 0 is stored as the empty string, which makes onSetInitialValue show the
            // permission-dependent message. Any other position stores its label, so position 2
            // stores mEntries[2], while the summary always shows mEntries[selectedPosition].
            setValue(selectedPosition == 0 ? "" : mEntries[selectedPosition]);
            setSummary(mEntries[selectedPosition]);

        }

        // Returns true whatever the result code, so the result always counts as handled.
        return true;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        String summary;
        if (restoreValue) {
            summary = getPersistedString("");
        } else {
            summary = (String) defaultValue;
        }
        // A null or empty value is replaced, for display only, by a message picked by the current
        // location permission.
        if (summary == null || "".equals(summary)) {
            summary = getContext().getString(PermissionGroupHelper.hasLocationPermission(getContext()) ? com.dftsoft.fopz.app.R.string.automatically_detect_location : com.dftsoft.fopz.app.R.string.automatically_detect_location_permission_missing);
        }
        // Reads the persisted string again rather than reusing summary, because summary may
        // already hold the permission message.
        setValue(restoreValue ? getPersistedString("") : (String) defaultValue);
        setSummary(summary);
    }
}
