/*
 * Loads the detail settings screen from preferences_detail and removes the show_indicator entry
 * whenever DetailFragment reports that detail swiping is turned off.
 */
package com.welmerel.bizcal.ui.settings;

import android.os.Bundle;

import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.welmerel.bizcal.ui.content.detailfragment.DetailFragment;
import com.dftsoft.fopz.app.R;

public class DetailPreferences extends BasePreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_detail);
        //remove the indicator preference if detail swiping is disabled
        if(DetailFragment.disableDetailSwype()) {
            getPreferenceScreen().removePreference(findPreference("show_indicator"));
        }
    }
}
