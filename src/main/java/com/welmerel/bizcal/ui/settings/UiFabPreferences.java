/*
 * Builds the floating action button settings screen: a master switch plus two multi-select lists,
 * one of views and one of actions. onCreate fills both lists, seeds defaults where nothing is
 * stored and registers one listener. It then applies the stored enabled state and builds both
 * summaries by calling the handlers directly. Emptying either list turns the master switch off and
 * disables both lists.
 */
package com.welmerel.bizcal.ui.settings;

import android.os.Bundle;
import android.preference.Preference;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.preference.CheckBoxPreference;
import com.welmerel.bizcal.preference.MultiSelectListPreference;
import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.dftsoft.fopz.app.R;

import java.util.Set;

public class UiFabPreferences extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {

    private MultiSelectListPreference mViews, mActions;
    private CheckBoxPreference mEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_ui_fab);

        mEnabled = (CheckBoxPreference) findPreference("fab_enabled");

        //Views
        String[] viewEntries = getResources().getStringArray(R.array.fab_views_entries);
        // Six values paired by index with the views entries. Value 0 is offered here but is not
        // among the defaults below, which are 1, 4 and 6.
        String[] viewValues = new String[]{String.valueOf(0),
                String.valueOf(1),
                String.valueOf(2),
                String.valueOf(3),
                String.valueOf(4),
                String.valueOf(6)};

        mViews = (MultiSelectListPreference) findPreference("fab_views");
        mViews.setEntries(viewEntries);
        mViews.setEntryValues(viewValues);

        //Actions
        mActions = (MultiSelectListPreference) findPreference("fab_actions");

        String[] actionEntries = getResources().getStringArray(R.array.pref_ui_fab_actions_entries);
        // Values are paired by index with the action entries, so 20 sits third and 10 fourth.
        // Reordering either array changes which label maps to which value.
        String[] actionValues = new String[]{String.valueOf(1),
                String.valueOf(2),
                String.valueOf(20),
                String.valueOf(10)};

        mActions.setEntries(actionEntries);
        mActions.setEntryValues(actionValues);

        //Check if null and set default values
        if (Settings.UiFab.getFabActions(mActivity) == null) {
            // Defaults are the first three actions, so the action with value 10 starts unselected.
            // Only a null stored set gets these defaults.
            String[] defaultActions = {String.valueOf(1),
                    String.valueOf(2),
                    String.valueOf(20)};
            mActions.setValues(defaultActions);
        }

        if (Settings.UiFab.getFabViews(mActivity) == null) {
            String[] defaultViews = {String.valueOf(1),
                    String.valueOf(4),
                    String.valueOf(6)};
            mViews.setValues(defaultViews);
        }

        mEnabled.setOnPreferenceChangeListener(this);
        mViews.setOnPreferenceChangeListener(this);
        mActions.setOnPreferenceChangeListener(this);

        //Initial status for enabling and disabling views and actions
        enablePreferences(Settings.UiFab.getFabEnabled(getActivity()));

        //Get summaries on start
        onPreferenceChange(mViews, Settings.UiFab.getFabViews(getActivity()));
        onPreferenceChange(mActions, Settings.UiFab.getFabActions(getActivity()));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Every key returns true, so the framework stores the new value, even an empty set that
        // switches the feature off.
        switch (preference.getKey()) {
            case "fab_enabled":
                enablePreferences((boolean) newValue);
                break;
            case "fab_views":
                Set<String> newViewsList = (Set<String>) newValue;
                mViews.setSummary(getResources().getQuantityString(R.plurals.fab_views_number, newViewsList.size(), newViewsList.size()));
                // An empty selection leaves nothing to show. The master is unchecked and both
                // lists are disabled here directly, rather than through the fab_enabled case.
                if (newViewsList.size() == 0) {
                    mEnabled.setChecked(false);
                    enablePreferences(false);
                }
                break;
            case "fab_actions":
                Set<String> newActionsList = (Set<String>) newValue;
                mActions.setSummary(getResources().getQuantityString(R.plurals.fab_actions_number, newActionsList.size(), newActionsList.size()));
                if (newActionsList.size() == 0) {
                    mEnabled.setChecked(false);
                    enablePreferences(false);
                }
                break;
        }
        return true;
    }

    /**
     * Only the two lists follow the master switch; their selections are never changed here.
     */
    private void enablePreferences(boolean enabled) {
        mViews.setEnabled(enabled);
        mActions.setEnabled(enabled);
    }

}
