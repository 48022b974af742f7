/*
 * Shows the language and handling settings and, when the language list changes, starts a fresh
 * SettingsActivity and finishes the current one so the screens are rebuilt.
 */
package com.welmerel.bizcal.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.welmerel.bizcal.preference.IntListPreference;
import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.dftsoft.fopz.app.R;

public class LanguageAndHandlingPreferences extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {

    private IntListPreference mLanguage;

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_language_and_handling);

        mLanguage = (IntListPreference) findPreference("language");
        mLanguage.setOnPreferenceChangeListener(this);

    }

    /**
     * Only the language list is registered; true lets the picked language be stored even though
     * the restart was already started, and anything else is rejected.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == mLanguage) {

            Intent intent = new Intent(mActivity, SettingsActivity.class);
            mActivity.startActivity(intent);
            mActivity.finish();

            return true;
        }

        return false;
    }
}
