/*
 * Inflates the snooze reminder settings from preferences_reminder_snooze. When
 * StoreUtil.hideNotActivatedProFeatures is true, it removes the "snooze_individual" list from the
 * screen; otherwise every inflated entry stays.
 */
package com.welmerel.bizcal.ui.settings;

import android.os.Bundle;

import com.welmerel.bizcal.preference.IntListPreference;
import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.welmerel.bizcal.util.StoreUtil;
import com.dftsoft.fopz.app.R;

public class ReminderSnoozePreferences extends BasePreferenceFragment{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_reminder_snooze);

        if (StoreUtil.hideNotActivatedProFeatures()){
            IntListPreference mSnoozeIdPref = (IntListPreference)findPreference("snooze_individual");
            getPreferenceScreen().removePreference(mSnoozeIdPref);
        }
    }
}
