/*
 * Shows the top-level settings list from an XML resource and assigns an icon to each entry by
 * preference key. When StoreUtil reports that inactive pro features should be hidden, it also adds
 * a help menu with tour, changelog and license entries, with the menu's store entry hidden.
 */
package com.welmerel.bizcal.ui.settings;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

public class SettingsFragment extends BasePreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // Each key must match a preference in the XML loaded above; setPreferenceThemeIcon comes
        // from the base fragment.
        setPreferenceThemeIcon("times", R.drawable.ic_access_time_24dp);
        setPreferenceThemeIcon("appearance", R.drawable.ic_phone_android_24dp);
        setPreferenceThemeIcon("colors", R.drawable.ic_color_lens_24dp);
        setPreferenceThemeIcon("reminder", R.drawable.ic_notifications_24dp);
        setPreferenceThemeIcon("language_and_handling", R.drawable.ic_languages_24dp);
        setPreferenceThemeIcon("maintenance", R.drawable.ic_settingsmaintenance_24dp);
        setPreferenceThemeIcon("standards", R.drawable.ic_settingsdefaults_24dp);
        setPreferenceThemeIcon("privacy", R.drawable.ic_lock_24dp);

        setPreferenceThemeIcon("year", R.drawable.ic_settingsyear_24dp);
        setPreferenceThemeIcon("month", R.drawable.ic_settingsmonth_24dp);
        setPreferenceThemeIcon("week", R.drawable.ic_settingsweek_24dp);
        setPreferenceThemeIcon("day", R.drawable.ic_settingsday_24dp);
        setPreferenceThemeIcon("agenda", R.drawable.ic_settingsagenda_24dp);
        setPreferenceThemeIcon("tasks", R.drawable.ic_checkedbox_24dp);
        setPreferenceThemeIcon("detail", R.drawable.ic_settingsdetail_24dp);
        setPreferenceThemeIcon("createandedit", R.drawable.ic_settingsnew_24dp);

        // The menu is requested under the same condition that onCreateOptionsMenu checks, so it
        // only appears when pro features are hidden.
        if (StoreUtil.hideNotActivatedProFeatures()) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (StoreUtil.hideNotActivatedProFeatures()) {
            inflater.inflate(R.menu.activity_help, menu);

            // The shared help menu is reused here, but its store item is hidden.
            MenuItem item = menu.findItem(R.id.help_store);
            item.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each help item consumes the click; any other item goes to the base class. mActivity is
        // inherited from the base fragment.
        switch (item.getItemId()) {
            case R.id.help_tour:
                Util.showTour(this, mActivity);
                return true;

            case R.id.help_changelog:
                Util.showChangelog(this, mActivity);
                return true;

            case R.id.help_licenses:
                Util.showOpenSourceLicenses(mActivity);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
