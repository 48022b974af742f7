/*
 * Lets the user shift every font-size seekbar on the screen up or down by 10 in one step from the
 * options menu. The menu is offered only when ProUtil reports feature 1 as enabled.
 */
package com.welmerel.bizcal.ui.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.welmerel.bizcal.preference.SeekbarPreference;
import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.welmerel.bizcal.util.ProUtil;
import com.dftsoft.fopz.app.R;

public class UiFontSizePreferences extends BasePreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_ui_fontsize);
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (ProUtil.isFeatureEnabled(getActivity(), getActivity(), 1)) {
            inflater.inflate(R.menu.preferences_fontsize, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.pref_ui_fontsize_increase:
                // Both items move every seekbar by the same step; for example, a value of 100
                // becomes 110 or 90.
                changeAll(10);
                return true;
            case R.id.pref_ui_fontsize_decrease:
                changeAll(-10);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Walks two levels only. Each top-level child is cast to PreferenceCategory, so any other kind
     * at that level throws ClassCastException, and seekbars nested deeper are not reached.
     */
    private void changeAll(int add) {
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            PreferenceCategory category = (PreferenceCategory) getPreferenceScreen().getPreference(i);
            for (int j = 0; j < category.getPreferenceCount(); j++) {
                Preference preference = category.getPreference(j);
                // Items in a category that are not seekbars are skipped unchanged.
                if (preference instanceof SeekbarPreference) {
                    ((SeekbarPreference) preference).setValue(((SeekbarPreference) preference).getValue() + add);
                }
            }
        }
    }
}
