/*
 * Builds the emoticon settings screen and keeps its dependent options consistent with their parent
 * switches. onCreate inflates the XML, fills the view list, seeds a default selection when none is
 * stored and registers one shared listener. It then applies the stored state by calling
 * enablePreferences and onPreferenceChange directly. The master switch gates the agenda, tasks,
 * month and view options. The agenda and tasks switches each gate their own calendar-colour
 * option, which is also unchecked when its parent turns off.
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

public class UiEmoticonPreferences extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {

    private MultiSelectListPreference mViews;
    private CheckBoxPreference mAgendaEnabled, mMonthEnabled, mAgendaCalendarColorBehindEmoticon, mTasksEnabled, mTasksCalendarColorBehindEmoticon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_ui_emoticons);

        CheckBoxPreference prefEnabled = (CheckBoxPreference) findPreference("emoticons_enabled");
        mAgendaEnabled = (CheckBoxPreference) findPreference("emoticons_agenda");
        mMonthEnabled = (CheckBoxPreference) findPreference("emoticons_month");
        mAgendaCalendarColorBehindEmoticon = (CheckBoxPreference) findPreference("emoticons_agenda_with_calendar_color");
        mTasksEnabled = (CheckBoxPreference) findPreference("emoticons_tasks");
        mTasksCalendarColorBehindEmoticon = (CheckBoxPreference) findPreference("emoticons_tasks_with_calendar_color");

        String[] viewEntries = getResources().getStringArray(R.array.emoticon_views_entries);
        // Paired by index with the entries array. The same five values form the default selection
        // below, so a fresh start has every view chosen.
        String[] viewValues = new String[]{String.valueOf(1),
                String.valueOf(2),
                String.valueOf(3),
                String.valueOf(4),
                String.valueOf(6)};

        mViews = (MultiSelectListPreference) findPreference("emoticon_views");
        mViews.setEntries(viewEntries);
        mViews.setEntryValues(viewValues);

        // Only a null stored set is replaced; a non-null set, even an empty one, is left as it is.
        if (Settings.UiEmoticons.getEmoticonViews(mActivity) == null) {
            String[] defaultViewList = {String.valueOf(1),
                    String.valueOf(2),
                    String.valueOf(3),
                    String.valueOf(4),
                    String.valueOf(6)};
            mViews.setValues(defaultViewList);
        }

        // One listener serves these six preferences. The month option is not registered, so
        // changing it triggers nothing here.
        prefEnabled.setOnPreferenceChangeListener(this);
        mViews.setOnPreferenceChangeListener(this);
        mAgendaEnabled.setOnPreferenceChangeListener(this);
        mTasksEnabled.setOnPreferenceChangeListener(this);
        mAgendaCalendarColorBehindEmoticon.setOnPreferenceChangeListener(this);
        mTasksCalendarColorBehindEmoticon.setOnPreferenceChangeListener(this);

        // At startup ignoreCheck is false, so the stored checked states of the agenda and tasks
        // options are kept. Only enabled flags change, plus the unchecks made when the master is
        // off.
        enablePreferences(Settings.UiEmoticons.getEmoticonsEnabled(getActivity()), false);
        // Calls the handler directly to build the views summary from the stored set; this call
        // saves nothing.
        onPreferenceChange(mViews, Settings.UiEmoticons.getEmoticonViews(getActivity()));
        // enablePreferences copies each parent's enabled flag, not its checked state, to its
        // colour option. These two checks therefore disable a colour option whose parent is
        // unchecked even when the master is on.
        if (!Settings.UiEmoticons.getEmoticonsAgenda(mActivity)) {
            mAgendaCalendarColorBehindEmoticon.setEnabled(false);
        }
        if (!mTasksEnabled.isChecked()) {
            mTasksCalendarColorBehindEmoticon.setEnabled(false);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returns true for every key, so the framework keeps each new value. The two colour
        // options have no case here and get no side effect.
        switch (preference.getKey()) {
            case "emoticons_enabled":
                enablePreferences((boolean) newValue, true);
                break;
            case "emoticon_views":
                Set<String> newValueList = (Set<String>) newValue;
                // The set size picks the plural form and is also the format argument; for example,
                // three selected views gives the plural text for 3 with 3 in it.
                mViews.setSummary(getResources().getQuantityString(R.plurals.pref_ui_emoticons_views_summary, newValueList.size(), newValueList.size()));
                break;
            case "emoticons_agenda":
                boolean state = (boolean) newValue;
                // Turning agenda off also unchecks its colour option, so a disabled option cannot
                // stay checked. Turning it on only re-enables the option and leaves it unchecked.
                mAgendaCalendarColorBehindEmoticon.setEnabled(state);
                if (!state) {
                    mAgendaCalendarColorBehindEmoticon.setChecked(false);
                }
                break;
            case "emoticons_tasks":
                boolean tasksState = (boolean) newValue;
                mTasksCalendarColorBehindEmoticon.setEnabled(tasksState);
                if (!tasksState) {
                    mTasksCalendarColorBehindEmoticon.setChecked(false);
                }
                break;
        }
        return true;
    }

    /**
     * With ignoreCheck true, as when the user toggles the master switch, agenda and tasks are
     * checked or unchecked to follow it. With false, as in onCreate, their checked states stay as
     * stored.
     */
    private void enablePreferences(boolean enabled, boolean ignoreCheck) {
        mAgendaEnabled.setEnabled(enabled);
        mTasksEnabled.setEnabled(enabled);
        mMonthEnabled.setEnabled(enabled);
        mViews.setEnabled(enabled);
        // Reads the parent's enabled flag set just above, so it must run after those lines. It
        // ignores whether the parent is checked.
        mAgendaCalendarColorBehindEmoticon.setEnabled(mAgendaEnabled.isEnabled());
        mTasksCalendarColorBehindEmoticon.setEnabled(mTasksEnabled.isEnabled());

        if (ignoreCheck) {
            mAgendaEnabled.setChecked(enabled);
            mTasksEnabled.setChecked(enabled);
        }

        // Turning the master off unchecks the month option and both colour options in every case,
        // including at startup.
        if (!enabled) {
            mMonthEnabled.setChecked(false);
            mAgendaCalendarColorBehindEmoticon.setChecked(false);
            mTasksCalendarColorBehindEmoticon.setChecked(false);
        }
    }
}
