/*
 * Shows the week view settings and removes the drag-and-drop category when StoreUtil says features
 * that are not activated should be hidden.
 */
package com.welmerel.bizcal.ui.settings;

import android.os.Bundle;
import android.preference.PreferenceCategory;

import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.welmerel.bizcal.util.StoreUtil;
import com.dftsoft.fopz.app.R;

public class WeekPreferences extends BasePreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_week);

        if (StoreUtil.hideNotActivatedProFeatures()) {
            PreferenceCategory prefDragAndDrop = (PreferenceCategory) findPreference("drag_and_drop");
            getPreferenceScreen().removePreference(prefDragAndDrop);
        }
    }
}
