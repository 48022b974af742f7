/*
 * Loads the task settings from XML and removes the linked-contact checkbox when StoreUtil says
 * inactive pro features should be hidden.
 */
package com.welmerel.bizcal.ui.settings;

import android.os.Bundle;

import com.welmerel.bizcal.preference.CheckBoxPreference;
import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.welmerel.bizcal.util.StoreUtil;
import com.dftsoft.fopz.app.R;

public class TasksPreferences extends BasePreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_tasks);

        if (StoreUtil.hideNotActivatedProFeatures()) {
            // The cast assumes the XML declares this key as the app's CheckBoxPreference.
            CheckBoxPreference linkedContact = (CheckBoxPreference) findPreference("tasks_show_linked_contact");
            getPreferenceScreen().removePreference(linkedContact);
        }
    }
}
