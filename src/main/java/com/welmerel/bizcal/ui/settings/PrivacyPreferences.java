/*
 * Inflates the privacy settings screen and hooks the "privacy_policy" entry, so a tap hands off to
 * Util.performPrivacyPolicyClick with the host activity. Returning true marks the click as
 * consumed.
 */
package com.welmerel.bizcal.ui.settings;

import android.os.Bundle;
import android.preference.Preference;

import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

public class PrivacyPreferences extends BasePreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_privacy);


        findPreference("privacy_policy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Util.performPrivacyPolicyClick(mActivity);
                return true;
            }
        });
    }
}
