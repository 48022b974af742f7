/*
 * Shows the general UI settings and drops two pro-only entries when StoreUtil says they should be
 * hidden. It handles the hide-completed-tasks checkbox itself instead of letting the framework
 * store it.
 */
package com.welmerel.bizcal.ui.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.preference.CheckBoxPreference;
import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.welmerel.bizcal.util.StoreUtil;
import com.dftsoft.fopz.app.R;

public class UiPreferences extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {

    CheckBoxPreference mHideCompletedTasks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_ui);

        if (StoreUtil.hideNotActivatedProFeatures()) {
            CheckBoxPreference prefUseMonthMiniCalendarTheme = (CheckBoxPreference) findPreference("tasks_show_overdue_today");
            getPreferenceScreen().removePreference(prefUseMonthMiniCalendarTheme);

            PreferenceScreen fontSize = (PreferenceScreen) findPreference("font_sizes");
            getPreferenceScreen().removePreference(fontSize);
        }

        mHideCompletedTasks = (CheckBoxPreference) findPreference("tasks_hide_completed");

        mHideCompletedTasks.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only the hide-completed checkbox is registered, so no other preference arrives here.
        if (preference == mHideCompletedTasks){
            mHideCompletedTasks.setChecked((Boolean) newValue);
            SettingsHelper.Tasks.setTasksCompletedHideStatus(mActivity, (Boolean)newValue);
        }
        // Returning false stops the framework from applying the value itself. That is why the
        // checkbox state and the tasks setting are both set by hand above.
        return false;
    }
}
