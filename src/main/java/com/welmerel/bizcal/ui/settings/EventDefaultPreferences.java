/*
 * Builds the event, task and birthday defaults screen from its XML resource and keeps each list
 * preference's summary showing its stored value in readable form. onCreate looks up the
 * preferences and registers this fragment as change listener on the reminder, length and due-time
 * lists. It then writes the initial summaries and fills the calendar and task-list pickers from
 * the calendar loader and the tasks content provider. When a list reports its custom item,
 * onPreferenceChange rejects the selection and opens a picker through DialogActivity with a
 * request code from 231 to 237. onActivityResult maps that code back to its preference, stores the
 * picked value and rewrites the summary.
 */
package com.welmerel.bizcal.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.welmerel.bizcal.data.model.birthday.BirthdayType;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.ops.BirthdayLoaderHelper;
import com.welmerel.bizcal.data.ops.CalendarLoaderHelper;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.preference.IntListPreference;
import com.welmerel.bizcal.preference.ListPreference;
import com.welmerel.bizcal.preference.LongListPreference;
import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.welmerel.bizcal.ui.dialogs.DayMinuteHourDialogFragment;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.NumberPickerDialogFragment;
import com.welmerel.bizcal.ui.dialogs.TimePickerDialogFragment;
import com.welmerel.bizcal.util.BirthdayUtil;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.dftsoft.fopz.app.R;

import java.util.Locale;

public class EventDefaultPreferences extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {

    /**
     * Calendar picker whose values are calendar ids, with -1 as the leading entry built in
     * onCreate; it has no change listener, so picks are stored directly.
     */
    LongListPreference mCalendar;
    IntListPreference mEventLength;
    IntListPreference mReminderTimeEvents;
    IntListPreference mReminderTimeEventsAllDay;

    /**
     * Gets its labels from the loaded birthday types in onCreate, only when the birthday calendar
     * exists; no listener is attached.
     */
    IntListPreference mDefaultBirthdayTime;

    /**
     * Task-list picker whose values are task-list id strings, with an empty string as the leading
     * entry; like mCalendar it has no change listener.
     */
    ListPreference mTasklist;
    IntListPreference mDueTime;
    IntListPreference mReminderTimeTasks;
    IntListPreference mReminderTimeTasksAllDay;

    IntListPreference mReminderTimeBirthdays;


    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The XML must be loaded before the findPreference calls below, since each result is used
        // right away through setOnPreferenceChangeListener.
        addPreferencesFromResource(R.xml.preferences_event_defaults);

        /* Events */
        mReminderTimeEvents = (IntListPreference) findPreference("standard_reminder_time_events");
        mReminderTimeEvents.setOnPreferenceChangeListener(this);

        mReminderTimeEventsAllDay = (IntListPreference) findPreference("standard_reminder_time_events_all_day");
        mReminderTimeEventsAllDay.setOnPreferenceChangeListener(this);

        mCalendar = (LongListPreference) findPreference("standard_calendar");

        mEventLength = (IntListPreference) findPreference("standard_event_time");
        mEventLength.setOnPreferenceChangeListener(this);

        /* Tasks */
        mReminderTimeTasks = (IntListPreference) findPreference("standard_reminder_time_tasks");
        mReminderTimeTasks.setOnPreferenceChangeListener(this);

        mReminderTimeTasksAllDay = (IntListPreference) findPreference("standard_reminder_time_tasks_all_day");
        mReminderTimeTasksAllDay.setOnPreferenceChangeListener(this);

        mTasklist = (ListPreference) findPreference("standard_task_list");

        mDueTime = (IntListPreference) findPreference("standard_task_time");
        mDueTime.setOnPreferenceChangeListener(this);

        /* Birthdays */
        mReminderTimeBirthdays = (IntListPreference) findPreference("standard_reminder_time_birthdays");
        mReminderTimeBirthdays.setOnPreferenceChangeListener(this);

        mDefaultBirthdayTime = (IntListPreference) findPreference("standard_birthday_type");

        /* Categories */
        PreferenceCategory birthdayCategory = (PreferenceCategory) findPreference("birthday_category");

        PreferenceScreen defaultsScreen = (PreferenceScreen) findPreference("event_defaults_screen");

        /* Events */
        if (mReminderTimeEvents.getValue() > 0) {
            String entry = DateTimeUtil.formatMinutes(getActivity(), mReminderTimeEvents.getValue(), false);
            mReminderTimeEvents.setSummary(entry);
        }
        // Same branching as in onPreferenceChange and onActivityResult: when
        // EventUtil.useAllDayReminders(true) holds, the value goes through the birthday/all-day
        // formatter, otherwise it is shown as plain minutes, so the three places must stay in
        // step.
        if (mReminderTimeEventsAllDay.getValue() != -11111) {
            String entry;
            if (EventUtil.useAllDayReminders(true)) {
                entry = DateTimeUtil.formatBirthdayAndAllDayReminderTime(getActivity(), mReminderTimeEventsAllDay.getValue(), false);
            } else {
                entry = DateTimeUtil.formatMinutes(getActivity(), mReminderTimeEventsAllDay.getValue(), false);
            }
            mReminderTimeEventsAllDay.setSummary(entry);
        }
        if (mEventLength.getValue() >= 0) {
            String entry = DateTimeUtil.formatMinutes(getActivity(), mEventLength.getValue(), false);
            mEventLength.setSummary(entry);
        }

        /* Tasks */
        if (mReminderTimeTasks.getValue() > 0) {
            String entry = DateTimeUtil.formatMinutes(getActivity(), mReminderTimeTasks.getValue(), false);
            mReminderTimeTasks.setSummary(entry);
        }
        if (mReminderTimeTasksAllDay.getValue() != -11111) {
            String entry;
            if (EventUtil.useAllDayReminders(true)) {
                entry = DateTimeUtil.formatBirthdayAndAllDayReminderTime(getActivity(), mReminderTimeTasksAllDay.getValue(), false);
            } else {
                entry = DateTimeUtil.formatMinutes(getActivity(), mReminderTimeTasksAllDay.getValue(), false);
            }
            mReminderTimeTasksAllDay.setSummary(entry);
        }
        // The due time is stored as minutes after midnight; for example 510 gives 510 / 60 = 8 and
        // 510 % 60 = 30, shown as "08:30".
        if (mDueTime.getValue() >= 0) {
            String entry = String.format(Locale.getDefault(), "%02d:%02d", mDueTime.getValue() / 60, mDueTime.getValue() % 60);
            mDueTime.setSummary(entry);
        }

        /* Birthdays */
        if (mReminderTimeBirthdays.getValue() > -1441) {
            String entry = DateTimeUtil.formatBirthdayAndAllDayReminderTime(getActivity(), mReminderTimeBirthdays.getValue());
            mReminderTimeBirthdays.setSummary(entry);
        }

        // Arrays get one extra slot so index 0 holds the leading option with id -1 and colour 0,
        // and loaded calendar i goes to slot i+1; with two calendars the ids become {-1, id0,
        // id1}.
        CalendarModel[] calendarsOfAccounts = CalendarLoaderHelper.loadCalendars(mActivity, true, true, false);
        String[] writableAccountCalendars = new String[calendarsOfAccounts.length+1];
        long[] calendarIds = new long[calendarsOfAccounts.length+1];
        int[] calendarColors = new int[calendarsOfAccounts.length+1];
        writableAccountCalendars[0] = getString(R.string.pref_eventdefaults_calendar_last);
        calendarIds[0] = -1;
        calendarColors[0] = 0;
        for (int i = 0; i < calendarsOfAccounts.length; i++) {
            // Calendar ids come as strings and are parsed because LongListPreference takes long
            // values.
            calendarIds[i+1] = Long.parseLong(calendarsOfAccounts[i].getId());
            writableAccountCalendars[i+1] = calendarsOfAccounts[i].getName();
            calendarColors[i+1] = calendarsOfAccounts[i].getColor();
        }
        mCalendar.setEntries(writableAccountCalendars);
        mCalendar.setEntryValues(calendarIds);
        mCalendar.setColors(calendarColors);

        // All columns and rows of the task lists are queried; the array sizes below depend on
        // getCount().
        Cursor query = getActivity().getContentResolver().query(TasksContract.Tasklists.CONTENT_URI,
                null, null, null, null);

        // Same layout as the calendar arrays: slot 0 is the leading option with id "" and colour
        // 0, and cursor rows fill the slots from 1 on.
        String[] tasklistNames = new String[query.getCount()+1];
        String[] tasklistIds = new String[query.getCount()+1];
        int[] tasklistColors = new int[query.getCount()+1];
        tasklistNames[0] = getString(R.string.pref_eventdefaults_tasklist_last);
        tasklistIds[0] = "";
        tasklistColors[0] = 0;

        // Rewinds to before the first row so the moveToNext loop visits every row, starting with
        // the first.
        query.moveToPosition(-1);
        int i = 1;
        while (query.moveToNext()) {
            tasklistIds[i] = query.getString(query.getColumnIndex("tasklist_id"));
            tasklistNames[i] = query.getString(query.getColumnIndex("tasklist_name"));
            tasklistColors[i] = query.getInt(query.getColumnIndex("tasklist_color"));
            i++;
        }
        query.close();

        mTasklist.setEntries(tasklistNames);
        mTasklist.setEntryValues(tasklistIds);
        mTasklist.setColors(tasklistColors);

        // Without a created birthday calendar the whole birthday category is taken off the screen,
        // although its fields were already looked up and the reminder listener registered above.
        if (!SettingsHelper.Birthday.isBirthdayCalendarCreated(mActivity)) {
            defaultsScreen.removePreference(birthdayCategory);
        } else {
            BirthdayType[] birthdayTypes = BirthdayLoaderHelper.loadBirthdayTypes(mActivity);
            String[] birthdayTypeEntries = new String[birthdayTypes.length];

            int i2 = 0;
            for (BirthdayType current : birthdayTypes) {
                birthdayTypeEntries[i2] = current.getName();
                i2++;
            }

            // Only the entry labels are set here, one per loaded birthday type in load order.
            mDefaultBirthdayTime.setEntries(birthdayTypeEntries);
        }

    }

    /**
     * Returning false rejects the new value so the preference keeps what it had, and true lets it
     * be stored. For each list, -2 (or -22222 for the all-day lists) is the custom item: a dialog
     * is opened and false returned, and onActivityResult later sets the value itself. Request
     * codes tie each dialog to its preference: 231 event reminder, 232 due time, 233 event length,
     * 234 task reminder, 235 birthday reminder, 236 and 237 all-day events and tasks.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // Events
        if (preference == mReminderTimeEvents) {
            int spinnerSelectionId = (Integer) newValue;

            if (spinnerSelectionId == -2) { // Custom is selected

                // Day/minute/hour picker titled with the time-before-event string; its result
                // comes back to onActivityResult under 231.
                DialogActivity.open(this, 231, DayMinuteHourDialogFragment.class,
                        DayMinuteHourDialogFragment.createBundle(getString(R.string.time_before_event),
                                0, true));

                return false;
            } else {
                return true; // don't intercept selection
            }
        } else if (preference == mEventLength) {
            int spinnerSelectionId = (Integer) newValue;

            if (spinnerSelectionId == -2) { // Custom is selected
                DialogActivity.open(this, 233, DayMinuteHourDialogFragment.class,
                        DayMinuteHourDialogFragment.createBundle(mEventLength.getTitle().toString(),
                                0, true));

                return false;
            } else {
                return true; // don't intercept selection
            }
        }

        // Tasks
        else if (preference == mReminderTimeTasks) {
            int spinnerSelectionId = (Integer) newValue;

            if (spinnerSelectionId == -2) { // Custom is selected

                DialogActivity.open(this, 234, DayMinuteHourDialogFragment.class,
                        DayMinuteHourDialogFragment.createBundle(getString(R.string.time_before_event),
                        0, true));

                return false;
            } else {
                return true; // don't intercept selection
            }
        } else if (preference == mDueTime) {
            int spinnerSelectionId = (Integer) newValue;

            if (spinnerSelectionId == -2) { // Custom is selected
                // Time picker for the due time; its "hours" and "minutes" extras come back under
                // 232.
                DialogActivity.open(this, 232, TimePickerDialogFragment.class,
                        TimePickerDialogFragment.createBundle(mDueTime.getTitle().toString(), 12, 0));

                return false;
            } else {
                return true; // don't intercept selection
            }
        }

        // Birthdays
        else if (preference == mReminderTimeBirthdays) {
            int spinnerSelectionId = (Integer) newValue;

            if (spinnerSelectionId == -2) { // Custom is selected
                // Days-before picker; its result is converted with
                // BirthdayUtil.getReminderMinutesFromNumberPicker in onActivityResult under 235.
                DialogActivity.open(this, 235, NumberPickerDialogFragment.class,
                        NumberPickerDialogFragment.createBundle(getString(R.string.days_before_event),
                                0, 28, 0, true, true));

                return false;
            } else { // Change existing standard reminders

                // For a predefined choice, the birthday reminder currently held in Settings and
                // the new selection are both passed to BirthdayUtil.setStandardReminder before the
                // value is accepted; the custom path does the same in onActivityResult.
                BirthdayUtil.setStandardReminder(getActivity(),
                        Settings.EventDefaults.getStandardReminderTimeBirthdays(getActivity()), spinnerSelectionId);
            }
            return true;

        }

        // All-Day
        else if (preference == mReminderTimeEventsAllDay) {
            int spinnerSelectionId = (Integer) newValue;

            // The all-day lists use -22222 rather than -2 as their custom item. The dialog type
            // follows EventUtil.useAllDayReminders(true): a days-before number picker when it
            // holds, a day/minute/hour picker otherwise, both reporting under 236, and
            // onActivityResult checks the same flag to read the result.
            if (spinnerSelectionId == -22222) { // Custom is selected
                if (EventUtil.useAllDayReminders(true)) {
                    // New dialog to set days before
                    DialogActivity.open(this, 236, NumberPickerDialogFragment.class,
                            NumberPickerDialogFragment.createBundle(getString(R.string.days_before_event),
                                    0, 28, 0, true, true));
                } else {
                    DialogActivity.open(this, 236, DayMinuteHourDialogFragment.class,
                            DayMinuteHourDialogFragment.createBundle(getString(R.string.time_before_event),
                                    0, true));

                }
                return false;
            } else {
                return true;
            }
        } else if (preference == mReminderTimeTasksAllDay) {
            int spinnerSelectionId = (Integer) newValue;

            if (spinnerSelectionId == -22222) { // Custom is selected
                if (EventUtil.useAllDayReminders(true)) {
                    // New dialog to set days before
                    DialogActivity.open(this, 237, NumberPickerDialogFragment.class,
                            NumberPickerDialogFragment.createBundle(getString(R.string.days_before_event),
                                    0, 28, 0, true, true));
                } else {
                    DialogActivity.open(this, 237, DayMinuteHourDialogFragment.class,
                            DayMinuteHourDialogFragment.createBundle(getString(R.string.time_before_event),
                                    0, true));

                }
                return false;
            } else {
                return true;
            }
        }


        // Only the preferences registered in onCreate reach this method, so this rejects anything
        // else.
        return false;
    }

    /**
     * Results other than RESULT_OK are ignored and the preference keeps its old value, matching
     * the false returned when the dialog was opened.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 231) { // Standard reminder events
            if (resultCode == Activity.RESULT_OK) {
                // The day/minute/hour picker returns its total in "selected_number"; -1 is the
                // fallback when the extra is missing.
                int selectedValue = data.getIntExtra("selected_number", -1);
                String entry = DateTimeUtil.formatMinutes(getActivity(), selectedValue, false);
                mReminderTimeEvents.setValue(selectedValue);
                mReminderTimeEvents.setSummary(entry);
            }
        } else if (requestCode == 232) { // Standard due time
            if (resultCode == Activity.RESULT_OK) {
                int hour = data.getIntExtra("hours", -1);
                int minute = data.getIntExtra("minutes", -1);
                String entry = String.format(Locale.getDefault(), "%02d:%02d", hour, minute);
                // Stored as minutes after midnight: hours 9 and minutes 5 give 9 * 60 + 5 = 545
                // and the summary "09:05".
                mDueTime.setValue((hour * 60) + minute);
                mDueTime.setSummary(entry);
            }
        } else if (requestCode == 233) { // Standard event duration
            if (resultCode == Activity.RESULT_OK) {
                int selectedValue = data.getIntExtra("selected_number", -1);
                String entry = DateTimeUtil.formatMinutes(getActivity(), selectedValue, false);

                mEventLength.setValue(selectedValue);
                mEventLength.setSummary(entry);
            }
        } else if (requestCode == 234) { // Standard reminder tasks
            if (resultCode == Activity.RESULT_OK) {
                int selectedValue = data.getIntExtra("selected_number", -1);
                String entry = DateTimeUtil.formatMinutes(getActivity(), selectedValue, false);
                mReminderTimeTasks.setValue(selectedValue);
                mReminderTimeTasks.setSummary(entry);
            }
        } else if (requestCode == 235) { // Standard reminder birthdays
            if (resultCode == Activity.RESULT_OK) {
                // If any step here throws IllegalArgumentException it is logged and the steps
                // after it are skipped, so the preference keeps its old value.
                try {
                    int reminderInMinutes = BirthdayUtil.getReminderMinutesFromNumberPicker(data);
                    String entry = DateTimeUtil.formatBirthdayAndAllDayReminderTime(getActivity(), reminderInMinutes);

                    // Order matters: Settings still holds the old birthday reminder here because
                    // setValue runs afterwards, mirroring the predefined path in
                    // onPreferenceChange.
                    BirthdayUtil.setStandardReminder(getActivity(),
                            Settings.EventDefaults.getStandardReminderTimeBirthdays(getActivity()), reminderInMinutes);
                    mReminderTimeBirthdays.setValue(reminderInMinutes);
                    mReminderTimeBirthdays.setSummary(entry);
                } catch (IllegalArgumentException e) {
                    LogUtil.logException(e);
                }
            }
        } else if (requestCode == 236) { // Standard reminder all-day events
            if (resultCode == Activity.RESULT_OK) {
                try {
                    String entry;
                    int reminderId;
                    // The result must be read the way the dialog was chosen in onPreferenceChange:
                    // days from the number picker converted to minutes, or plain minutes from
                    // "selected_number".
                    if (EventUtil.useAllDayReminders(true)) {
                        reminderId = BirthdayUtil.getReminderMinutesFromNumberPicker(data);
                        entry = DateTimeUtil.formatBirthdayAndAllDayReminderTime(getActivity(), reminderId);
                    } else {
                        reminderId = data.getIntExtra("selected_number", -1);
                        entry = DateTimeUtil.formatMinutes(getActivity(), reminderId, false);
                    }
                    mReminderTimeEventsAllDay.setValue(reminderId);
                    mReminderTimeEventsAllDay.setSummary(entry);

                } catch (IllegalArgumentException e) {
                    LogUtil.logException(e);
                }
            }
        } else if (requestCode == 237) { // Standard reminder all-day tasks
            if (resultCode == Activity.RESULT_OK) {
                try {
                    String entry;
                    int reminderId;
                    if (EventUtil.useAllDayReminders(true)) {
                        reminderId = BirthdayUtil.getReminderMinutesFromNumberPicker(data);
                        entry = DateTimeUtil.formatBirthdayAndAllDayReminderTime(getActivity(), reminderId);
                    } else {
                        reminderId = data.getIntExtra("selected_number", -1);
                        entry = DateTimeUtil.formatMinutes(getActivity(), reminderId, false);
                    }

                    mReminderTimeTasksAllDay.setValue(reminderId);
                    mReminderTimeTasksAllDay.setSummary(entry);

                } catch (IllegalArgumentException e) {
                    LogUtil.logException(e);
                }
            }
        } else {
            // Any other request code is passed on to the base fragment.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
