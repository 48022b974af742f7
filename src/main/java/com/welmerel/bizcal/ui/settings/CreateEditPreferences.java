/*
 * Sets up the create/edit settings screen from preferences_create_edit. onCreate changes the
 * create-shows and edit-shows option lists depending on whether pro feature 4 is enabled and
 * whether voice input is available. It then configures the title and place autocompletion
 * multi-selects with their entries, values and defaults, and sets their first summaries by calling
 * onPreferenceChange directly. onPreferenceChange rebuilds those summaries on every change, and
 * hidden pro entries are removed last.
 */
package com.welmerel.bizcal.ui.settings;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.languageparsing.LanguageParser;
import com.welmerel.bizcal.preference.IntListPreference;
import com.welmerel.bizcal.preference.MultiSelectListPreference;
import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.dftsoft.fopz.app.R;

import java.util.Set;

public class CreateEditPreferences extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {

    private MultiSelectListPreference mTitleAutocompletion;
    private MultiSelectListPreference mLocationAutocompletion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_create_edit);
        IntListPreference prefCreateShows = (IntListPreference) findPreference("create_shows");
        IntListPreference prefEditShows = (IntListPreference) findPreference("edit_shows");

        //remove the last create shows option if pro is not active
        boolean isProActive = ProUtil.isFeatureEnabled(mActivity, mActivity, 4);
        // Runs before the voice option is appended. After that append, the length would no longer
        // match the default array and the last entry would be the voice option.
        if (!isProActive) {
            String[] createShowsEntries = prefCreateShows.getEntries();
            int[] createShowsEntriesValues = prefCreateShows.getEntryValues();
            String[] defCreateShowsEntries = mActivity.getResources().getStringArray(R.array.pref_eventdefaults_createshows_entries);
            //check if the last option is still present
            if(createShowsEntries.length == defCreateShowsEntries.length) {
                String[] createShowsEntryFilter = new String[createShowsEntries.length - 1];
                int[] createShowsEntryValuesFilter = new int[createShowsEntriesValues.length - 1];
                for(int i = 0; i < createShowsEntries.length - 1; i++) {
                    createShowsEntryFilter[i] = createShowsEntries[i];
                    createShowsEntryValuesFilter[i] = createShowsEntriesValues[i];
                }
                // A stored 4 is no longer among the offered values, so it falls back to 2.
                if(prefCreateShows.getValue() == 4) {
                    prefCreateShows.setValue(2);
                }
                prefCreateShows.setEntries(createShowsEntryFilter);
                prefCreateShows.setEntryValues(createShowsEntryValuesFilter);
            }
        }
        // When voice input can't be used, a stored value of 100 in either list is reset to 2.
        // Otherwise both lists grow by one entry with value 100.
        if(!LanguageParser.isSupportedVoiceInputLanguage() || !LanguageParser.isVoiceInputAvailable(mActivity)) {
            //reset values of the unavailable voice input option
            if(prefCreateShows.getValue() == 100) {
                prefCreateShows.setValue(2);
            }
            if(prefEditShows.getValue() == 100) {
                prefEditShows.setValue(2);
            }
        } else {
            //convert create shows entries and  entryvalues
            String[] createShowsEntries = prefCreateShows.getEntries();
            int[] createShowsEntriesValues = prefCreateShows.getEntryValues();
            // Copies the create-shows entries into arrays one longer; e.g. three entries become
            // four, and the new last entry is voice_input_at_start with value 100.
            String[] tempCreateEntries = new String[createShowsEntries.length + 1];
            int[] tempCreateEntriesValues = new int[createShowsEntriesValues.length + 1];
            for(int i = 0; i < createShowsEntries.length; i++) {
                tempCreateEntries[i] = createShowsEntries[i];
                tempCreateEntriesValues[i] = createShowsEntriesValues[i];
            }
            tempCreateEntries[createShowsEntries.length] = getResources().getString(R.string.voice_input_at_start);
            tempCreateEntriesValues[createShowsEntries.length] = 100;
            prefCreateShows.setEntries(tempCreateEntries);
            prefCreateShows.setEntryValues(tempCreateEntriesValues);

            //convert edit shows entries and entryvalues
            String[] editShowsEntries = prefEditShows.getEntries();
            int[] editShowsEntriesValues = prefEditShows.getEntryValues();
            // The same append is applied to the edit-shows list, so both lists offer the voice
            // option with value 100.
            String[] tempEditEntries = new String[editShowsEntries.length + 1];
            int[] tempEditEntriesValues = new int[editShowsEntriesValues.length + 1];
            for(int i = 0; i < editShowsEntries.length; i++) {
                tempEditEntries[i] = editShowsEntries[i];
                tempEditEntriesValues[i] = editShowsEntriesValues[i];
            }
            tempEditEntries[editShowsEntries.length] = getResources().getString(R.string.voice_input_at_start);
            tempEditEntriesValues[editShowsEntries.length] = 100;
            prefEditShows.setEntries(tempEditEntries);
            prefEditShows.setEntryValues(tempEditEntriesValues);
        }

        mTitleAutocompletion = (MultiSelectListPreference) findPreference("title_autocomplete_multi");

        String[] autocompletionTitle = getResources().getStringArray(R.array.pref_create_edit_title_autocompletion);

        if(!ProUtil.isFeatureEnabled(mActivity, mActivity, 4)) {
            // Adds the pro label only to the first entry that equals the templates text, and then
            // stops searching.
            for(int i =  0; i < autocompletionTitle.length; i++) {
                if(autocompletionTitle[i].equals(getResources().getString(R.string.pref_autocomplete_title_entry_templates))) {
                    autocompletionTitle[i] += " (" + getResources().getString(R.string.pref_themecolor_color_view_pro_text) + ")";
                    break;
                }
            }
        }

        // Values "1" to "3" match the title entries by position and are the keys that
        // onPreferenceChange checks. With nothing stored, all three are selected.
        String[] autocompletionTitleValues = {"1", "2", "3"};
        mTitleAutocompletion.setEntries(autocompletionTitle);
        mTitleAutocompletion.setEntryValues(autocompletionTitleValues);
        if(Settings.CreateEdit.getTitleAutocompleteMulti(mActivity) == null) {
            mTitleAutocompletion.setValues(autocompletionTitleValues);
        }
        mTitleAutocompletion.setOnPreferenceChangeListener(this);
        // Sets the first summary from the stored set; a null set shows no_autocompletion.
        onPreferenceChange(mTitleAutocompletion, Settings.CreateEdit.getTitleAutocompleteMulti(getActivity()));

        mLocationAutocompletion = (MultiSelectListPreference) findPreference("places_autocomplete_multi");
        String[] autocompletionLocation = getResources().getStringArray(R.array.pref_create_edit_location_autocompletion);
        if(!ProUtil.isFeatureEnabled(mActivity, mActivity, 4)) {
            // Unlike the title loop, this loop does not stop early, so both the proposals entry
            // and the POI entry get the pro label.
            for (int i =  0; i < autocompletionLocation.length; i++) {
                if (autocompletionLocation[i].equals(getResources().getString(R.string.pref_autocomplete_location_entry_show_proposals)) ||
                        autocompletionLocation[i].equals(getResources().getString(R.string.pref_autocomplete_location_entry_poi))) {
                    autocompletionLocation[i] += " (" + getResources().getString(R.string.pref_themecolor_color_view_pro_text) + ")";
                }
            }
        }

        String [] autocompletionLocationValues = {"1", "2", "3", "4"};
        // The default leaves out "2", so on a fresh setup only values 1, 3 and 4 are selected.
        String [] autocompletionLocationDefaultValues = {"1", "3", "4"};

        mLocationAutocompletion.setEntries(autocompletionLocation);
        mLocationAutocompletion.setEntryValues(autocompletionLocationValues);
        if(Settings.CreateEdit.getPlacesAutocompleteMulti(mActivity) == null) {
            mLocationAutocompletion.setValues(autocompletionLocationDefaultValues);
        }
        mLocationAutocompletion.setOnPreferenceChangeListener(this);
        onPreferenceChange(mLocationAutocompletion, Settings.CreateEdit.getPlacesAutocompleteMulti(getActivity()));

        //remove preference linked contact if is not activated
        if(StoreUtil.hideNotActivatedProFeatures()) {
            // Both multi-selects are removed after their setup above, so the listeners and
            // summaries are already in place on the removed preferences.
            MultiSelectListPreference mcPref = (MultiSelectListPreference) findPreference("title_autocomplete_multi");
            getPreferenceScreen().removePreference(mcPref);
            mcPref = (MultiSelectListPreference) findPreference("places_autocomplete_multi");
            getPreferenceScreen().removePreference(mcPref);

            IntListPreference prefContact = (IntListPreference) findPreference("link_contact_fill_in");
            getPreferenceScreen().removePreference(prefContact);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Checked on each change, so selections that need the pro feature drop out of the summary
        // while it is disabled.
        boolean isProActive = ProUtil.isFeatureEnabled(mActivity, mActivity, 4);
        Resources res = getResources();
        // Only the two autocompletion keys are handled; any other key is still accepted because
        // the method always returns true.
        switch(preference.getKey()) {
            case "title_autocomplete_multi":
                Set<String> values = (Set) newValue;
                if(values == null || values.size() == 0){
                    mTitleAutocompletion.setSummary(R.string.no_autocompletion);
                } else {
                    String summary = "";
                    if(values.contains("1")) {
                        // Each piece ends with ", ", and the last two characters are cut
                        // afterward. For example, {"1","3"} gives the history text and the
                        // permission_contacts text joined by one comma.
                        summary += res.getString(R.string.history) + ", ";
                    }
                    if(values.contains("2") && isProActive) {
                        summary += res.getString(R.string.templates) + ", ";
                    }
                    if(values.contains("3")) {
                        summary += res.getString(R.string.permission_contacts) + ", ";
                    }

                    // An empty result means every selected value was pro-gated, e.g. {"2"} without
                    // pro, so the no_autocompletion text is shown instead of a blank summary.
                    if(summary.length() > 0) {
                        summary = summary.substring(0, summary.length()-2);
                        mTitleAutocompletion.setSummary(summary);
                    } else {
                        mTitleAutocompletion.setSummary(R.string.no_autocompletion);
                    }
                }
                break;
            case "places_autocomplete_multi":
                Set<String> values2 = (Set) newValue;
                if(values2 == null || values2.size() == 0){
                    mLocationAutocompletion.setSummary(R.string.no_autocompletion);
                } else {
                    String summary = "";
                    // Values 1 and 2 count only with pro; 3 and 4 always add the history and
                    // contacts texts.
                    if(values2.contains("1") && isProActive) {
                        summary += res.getString(R.string.pref_autocomplete_location_summary_proposals) + ", ";
                    }
                    if(values2.contains("2") && isProActive) {
                        summary += res.getString(R.string.pref_autocomplete_location_summary_poi) + ", ";
                    }
                    if(values2.contains("3")) {
                        summary += res.getString(R.string.history) + ", ";
                    }
                    if(values2.contains("4")) {
                        summary += res.getString(R.string.permission_contacts) + ", ";
                    }

                    if(summary.length() > 0) {
                        summary = summary.substring(0, summary.length()-2);
                        mLocationAutocompletion.setSummary(summary);
                    } else {
                        mLocationAutocompletion.setSummary(R.string.no_autocompletion);
                    }
                }
                break;
        }
        return true;
    }
}
