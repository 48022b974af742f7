/*
 * Shows the reminder settings screen by inflating preferences_reminder after the base fragment's
 * creation, adding no logic.
 */
package com.welmerel.bizcal.ui.settings;

import android.os.Bundle;

import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.dftsoft.fopz.app.R;

public class ReminderPreferences extends BasePreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_reminder);
    }
}
