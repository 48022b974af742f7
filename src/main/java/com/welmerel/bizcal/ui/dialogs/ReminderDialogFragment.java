/*
 * Shows a dialog for choosing a reminder's lead time and, optionally, its delivery method, then
 * hands the edited reminder back to the hosting DialogActivity. The reminder arrives as Gson JSON
 * in the arguments built by createBundle. onCreate decodes it, fills in defaults for new
 * reminders, and builds the mTimes slot array from preset resources, recent history values and the
 * current value. loadStrings turns mTimes into the parallel label and value lists shown by the
 * adapter. Picking the last row opens a number picker or a day-hour-minute picker, whose result
 * returns through onActivityResult; OK records a custom value in history and returns the reminder
 * as JSON.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welmerel.bizcal.data.model.BaseReminder;
import com.welmerel.bizcal.data.model.HistoryItem;
import com.welmerel.bizcal.data.model.birthday.BirthdayReminder;
import com.welmerel.bizcal.data.model.events.EventReminder;
import com.welmerel.bizcal.data.model.tasks.TaskReminder;
import com.welmerel.bizcal.data.ops.HistoryManager;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.util.BirthdayUtil;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Both listener roles change mReminder in place: clicks switch the delivery method, and item
 * clicks change the minutes or open a picker.
 */
public class ReminderDialogFragment extends BaseDialogFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Request codes passed to changeFragment, so onActivityResult can tell which picker has
     * returned.
     */
    private static final int STATE_INDIVIDUAL = 11;
    private static final int STATE_BIRTHDAY_REMINDER_INDIVIDUAL = 12;

    protected BaseReminder mReminder;
    protected DialogActivity mActivity;
    /**
     * Display labels and their minute values, index-aligned with each other and with the adapter
     * rows, and always rebuilt together by loadStrings.
     */
    protected ArrayList<String> mTimeStrings;
    protected ArrayList<Integer> mTimeValues;
    /**
     * Index of the first -2 placeholder in mTimes. The slots from here on hold up to three history
     * values and, at offset 3, the custom value. It stays 0 if there is no placeholder.
     */
    protected int mNumRealTimes;
    /**
     * Working copy of the preset minutes. Slot mNumRealTimes + 3 is overwritten whenever a value
     * not yet listed is chosen.
     */
    protected int[] mTimes;

    private View mNotiActive;
    private View mEmailActive;
    private ListView mListView;
    private ListPickerDialogFragment.ListAdapter mAdapter;
    private boolean mIsAllDayReminder;
    private boolean mIsBirthdayReminder = false;


    /**
     * Serializes the reminder as BaseReminder, so onCreate and getTitle can rebuild it with the
     * same Gson instance.
     */
    public static Bundle createBundle(BaseReminder reminder, boolean showReminderType, boolean isAllDay) {
        Bundle arguments = new Bundle();
        arguments.putString("reminder", Util.getGson().toJson(reminder, BaseReminder.class));
        arguments.putBoolean("showtype", showReminderType);
        arguments.putBoolean("isallday", isAllDay);
        return arguments;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = ((DialogActivity) getActivity());
        mReminder = Util.getGson().fromJson(getArguments().getString("reminder"), BaseReminder.class);

        mIsAllDayReminder = EventUtil.useAllDayReminders(getArguments().getBoolean("isallday", false));
        mIsBirthdayReminder = mReminder instanceof BirthdayReminder;

        // A null id marks a reminder that has not been saved yet. It starts as method 1 with the
        // standard time for its kind; any subclass other than an event or task reminder gets the
        // birthday default.
        if (mReminder.getReminderId() == null) {
            mReminder.setMethod(1);
            if (mReminder instanceof EventReminder) {
                mReminder.setMinutes(Settings.EventDefaults.getStandardReminderTimeEvents(mActivity));
            } else if (mReminder instanceof TaskReminder) {
                mReminder.setMinutes(Settings.EventDefaults.getStandardReminderTimeTasks(mActivity));
            } else {
                mReminder.setMinutes(Settings.EventDefaults.getStandardReminderTimeBirthdays(mActivity));
            }
            if (mReminder.getMinutes() < 0) {
                if (mReminder instanceof BirthdayReminder && (mReminder.getMinutes() == -480 || mReminder.getMinutes() == -720)) {
                    // Birthday reminders keep these negative times
                } else {
                    // Other negative standard times fall back to "on time"
                    mReminder.setMinutes(0);
                }
            }
        }
        // Birthday reminders use their own preset array; the others choose between all-day and
        // regular presets in getTimes.
        mTimes = mIsBirthdayReminder ? getResources().getIntArray(R.array.birthday_reminder_minutes) : getTimes();
        mNumRealTimes = 0;
        for (int i = 0; i < mTimes.length; i++) {
            if (mTimes[i] == -2) {
                mNumRealTimes = i;
                break;
            }
        }
        // Fills the placeholder slots with recent values for this kind. Each entry's content must
        // parse as an int, or parseInt throws.
        ArrayList<HistoryItem> items = new HistoryManager(mActivity).getItems(getHistoryType(), 3, 2);
        for (int i = 0; i < Math.min(3, items.size()); i++) {
            HistoryItem item = items.get(i);
            mTimes[mNumRealTimes + i] = Integer.parseInt(item.getContent());
        }
        // A current value that is missing from the slots goes into the custom slot, so it gets a
        // row and can be preselected. Birthday reminders skip this step, so their value may match
        // no row.
        if (!mIsBirthdayReminder) {
            int minutes = mReminder.getMinutes();
            if (getShouldAdd(minutes)) {
                mTimes[mNumRealTimes + 3] = minutes;
            }
        }

        mTimeStrings = new ArrayList<>(mTimes.length);
        mTimeValues = new ArrayList<>(mTimes.length);
        loadStrings();

        // OK returns the edited reminder through finish, and Cancel returns RESULT_CANCELED with
        // no data.
        setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callFinish();
            }
        });
    }

    protected int[] getTimes() {
        if (mIsAllDayReminder) {
            return getResources().getIntArray(R.array.reminder_minutes_all_day);
        }
        return getResources().getIntArray(R.array.reminder_minutes);
    }

    protected void loadStrings() {
        // Sorting a copy keeps the slot positions in mTimes intact, because later writes address
        // those slots by index.
        int[] filtered = Arrays.copyOf(mTimes, mTimes.length);
        if (mIsBirthdayReminder || mIsAllDayReminder) {
            sortBirthdayAndAllDayReminders(filtered);
        } else {
            // In ascending order 999999999 sorts last, so the individual row ends up where
            // onItemClick looks for it.
            Arrays.sort(filtered);
        }
        mTimeValues.clear();
        mTimeStrings.clear();
        for (int i : filtered) {
            // Skip unused placeholder slots
            if (i == -2) {
                continue;
            }
            // This value labels the row that opens a custom picker, not a real time.
            if (i == 999999999) {
                mTimeStrings.add(getString(R.string.pref_eventdefaults_remindertime_individual));
                mTimeValues.add(i);
            } else if (i == 0 && !mIsAllDayReminder) {
                mTimeStrings.add(getString(R.string.pref_eventdefaults_remindertime_ontime));
                mTimeValues.add(i);
            } else {
                if (mIsBirthdayReminder || mIsAllDayReminder) {
                    mTimeStrings.add(DateTimeUtil.formatBirthdayAndAllDayReminderTime(mActivity, i));
                } else {
                    mTimeStrings.add(DateTimeUtil.formatMinutes(mActivity, i, false));
                }
                mTimeValues.add(i);
            }
        }
    }

    /**
     * Orders zero first, then negatives from largest to smallest, then positives by whole days
     * rounded up. Within the same day count, an exact multiple of 1440 comes first, followed by
     * larger remainders. For example, 1440, 900 and 600 each count as one day and sort as 1440,
     * 900, 600, while 2000 (one day plus 560) counts as two days and follows them. 999999999 has
     * the most days, so it lands last.
     */
    private void sortBirthdayAndAllDayReminders(int[] array) {
        Integer[] sortedArray = new Integer[array.length];
        int i = 0;
        for (int value : array) {
            sortedArray[i++] = Integer.valueOf(value);
        }

        Arrays.sort(sortedArray, new Comparator<Integer>() {
            @Override
            public int compare(Integer i1, Integer i2) {
                if (i1.equals(i2)) {
                    return 0;
                } else if (i1 == 0) {
                    return -1;
                } else if (i2 == 0) {
                    return 1;
                } else if (i1 > 0 || i2 > 0) {
                    // Zero has already been handled, so here any positive value ranks after any
                    // negative one.
                    if (i1 >= 0 && i2 < 0) {
                        return 1;
                    } else if (i2 >= 0 && i1 < 0) {
                        return -1;
                    }
                    int days1 = i1 / 1440;
                    int remaining1 = i1 % 1440;
                    if (remaining1 != 0) days1++;
                    int days2 = i2 / 1440;
                    int remaining2 = i2 % 1440;
                    if (remaining2 != 0) days2++;
                    if (days1 > days2) {
                        return 1;
                    } else if (days1 < days2) {
                        return -1;
                    }
                    if (remaining1 == 0) {
                        return -1;
                    } else if (remaining2 == 0) {
                        return 1;
                    }
                    if (remaining1 > remaining2) {
                        return -1;
                    }
                    return 1;
                } else if (i1 < i2) {
                    return 1;
                }
                return -1;
            }
        });

        int j = 0;
        for (int value : sortedArray) {
            array[j++] = value;
        }
    }

    /**
     * Key for history lookups. onCreate reads and saveToHistory writes under the same key, so
     * birthday, all-day and regular reminders keep separate histories.
     */
    protected int getHistoryType() {
        if (mIsBirthdayReminder) {
            return 7;
        }
        return mIsAllDayReminder ? 10 : 1;
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.dialog_reminder, container, false);

        // The method section is hidden unless the caller asked for it. In that case mNotiActive
        // and mEmailActive stay null, and the toggles get no click listener.
        boolean showNotiTypes = getArguments().getBoolean("showtype", false);

        content.findViewById(R.id.reminders_type_header).setVisibility(showNotiTypes ? View.VISIBLE : View.GONE);
        content.findViewById(R.id.reminders_type_divider).setVisibility(showNotiTypes ? View.VISIBLE : View.GONE);
        content.findViewById(R.id.reminders_type_layout).setVisibility(showNotiTypes ? View.VISIBLE : View.GONE);

        if (showNotiTypes) {
            content.findViewById(R.id.reminders_type_noti).setOnClickListener(this);
            mNotiActive = content.findViewById(R.id.reminders_type_noti_active);
            mNotiActive.setVisibility(mReminder.getMethod() == 1 ? View.VISIBLE : View.INVISIBLE);

            content.findViewById(R.id.reminders_type_email).setOnClickListener(this);
            mEmailActive = content.findViewById(R.id.reminders_type_email_active);
            mEmailActive.setVisibility(mReminder.getMethod() == 2 ? View.VISIBLE : View.INVISIBLE);
        }

        mAdapter = new ListPickerDialogFragment.ListAdapter(mActivity, mTimeStrings.toArray(new String[mTimeStrings.size()]), true);
        mListView = ((ListView) content.findViewById(R.id.dialog_list));
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);

        // Preselects the first row whose value equals the reminder's minutes; if no row matches,
        // nothing is selected.
        int minutes = mReminder.getMinutes();
        for (int i = 0; i < mTimeValues.size(); i++) {
            if (mTimeValues.get(i) == minutes) {
                mAdapter.selectPosition(i);
                break;
            }
        }
        return content;
    }

    @Override
    public String getTitle(Resources resources) {
        // Decodes the argument again instead of reading mReminder, so the title depends only on
        // whether the reminder passed in had an id.
        return resources.getString(Util.getGson().fromJson(getArguments().getString("reminder"), BaseReminder.class).getReminderId() != null
                ? R.string.change_reminder : R.string.new_reminder);
    }

    @Override
    public void onClick(View v) {
        // Only the notification and email views register this listener, so any other id is treated
        // as the email toggle.
        if (v.getId() == R.id.reminders_type_noti) {
            mReminder.setMethod(1);
            mNotiActive.setVisibility(View.VISIBLE);
            mEmailActive.setVisibility(View.INVISIBLE);

        } else {
            mReminder.setMethod(2);
            mNotiActive.setVisibility(View.INVISIBLE);
            mEmailActive.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With 999999999 sorted last by loadStrings, the last row is the individual entry. It
        // opens a picker instead of setting minutes, and the reminder changes only when the picker
        // returns.
        if (position == mTimeStrings.size() - 1) {
            if (mIsBirthdayReminder || mIsAllDayReminder) {
                NumberPickerDialogFragment numberFragment = new NumberPickerDialogFragment();
                // Birthday and all-day reminders pick a count of days before the event, from 0 to
                // 28.
                numberFragment.setArguments(NumberPickerDialogFragment.createBundle(getString(R.string.days_before_event), 0,
                        28, 0, true, true));
                mActivity.changeFragment(numberFragment, "day", STATE_BIRTHDAY_REMINDER_INDIVIDUAL);
            } else {
                DayMinuteHourDialogFragment fragment = new DayMinuteHourDialogFragment();
                fragment.setArguments(DayMinuteHourDialogFragment.createBundle(getString(R.string.individual_reminder), 0, true));
                mActivity.changeFragment(fragment, "dayhourminute", STATE_INDIVIDUAL);
            }
        } else {
            mReminder.setMinutes(mTimeValues.get(position));
            mAdapter.selectPosition(position);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == STATE_INDIVIDUAL) {
            if (resultCode == Activity.RESULT_OK) {
                // Falls back to the current minutes if the picker sent no value.
                int minutes = data.getIntExtra("selected_number", mReminder.getMinutes());

                mReminder.setMinutes(minutes);
                // Only a value that is not yet listed rebuilds the list. The adapter gets the
                // fresh labels before the loop looks up the row by value, so selection and
                // scrolling hit the new position.
                if (getShouldAdd(minutes)) {
                    mTimes[mNumRealTimes + 3] = minutes;
                    loadStrings();
                    mAdapter.setItems(mTimeStrings.toArray(new String[mTimeStrings.size()]), null);
                }

                for (int i = 0; i < mTimeValues.size(); i++) {
                    if (mTimeValues.get(i) == minutes) {
                        mAdapter.selectPosition(i);
                        mListView.smoothScrollToPosition(i);
                        break;
                    }
                }
            }
        } else if (requestCode == STATE_BIRTHDAY_REMINDER_INDIVIDUAL) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // A conversion failure is logged and leaves both the reminder and the list
                    // unchanged.
                    int reminderMinutes = BirthdayUtil.getReminderMinutesFromNumberPicker(data);
                    updateList(reminderMinutes);
                } catch (IllegalArgumentException e) {
                    LogUtil.logException(e);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does the same steps as the individual-time branch of onActivityResult, for day-based picks:
     * set the minutes, store them in the custom slot if unlisted, rebuild the list, then select
     * and scroll to the matching row.
     */
    private void updateList(int minutes) {
        mReminder.setMinutes(minutes);

        boolean shouldAdd = true;
        for (int i : mTimes) {
            if (i == minutes) {
                shouldAdd = false;
                break;
            }
        }
        if (shouldAdd) {
            mTimes[mNumRealTimes + 3] = minutes;
            loadStrings();
            mAdapter.setItems(mTimeStrings.toArray(new String[mTimeStrings.size()]), null);
        }

        for (int i = 0; i < mTimeValues.size(); i++) {
            if (mTimeValues.get(i) == minutes) {
                mAdapter.selectPosition(i);
                mListView.smoothScrollToPosition(i);
                break;
            }
        }
    }

    /**
     * True when the value appears in no mTimes slot, history and custom slots included.
     */
    protected boolean getShouldAdd(int minutes) {
        boolean shouldAdd = true;
        for (int i : mTimes) {
            if (i == minutes) {
                shouldAdd = false;
                break;
            }
        }
        return shouldAdd;
    }

    @Override
    public void callFinish() {
        mActivity.finish(Activity.RESULT_CANCELED, null);
    }

    /**
     * Returns both the full reminder JSON and its minutes as separate extras, after history has
     * been updated.
     */
    protected void finish() {
        saveToHistory();
        Intent data = new Intent();
        data.putExtra("reminder", Util.getGson().toJson(mReminder, BaseReminder.class));
        data.putExtra("minutes", mReminder.getMinutes());
        mActivity.finish(Activity.RESULT_OK, data);
    }

    protected void saveToHistory() {
        // Only a value sitting in the custom slot is recorded, so choosing a preset or history row
        // leaves history untouched. Each save creates the item on first use, bumps its count and
        // refreshes its timestamp.
        if (mReminder.getMinutes() == mTimes[mNumRealTimes + 3]) {
            String minutesString = String.valueOf(mTimes[mNumRealTimes + 3]);
            HistoryManager manager = new HistoryManager(mActivity);
            HistoryItem item = manager.getItem(getHistoryType(), minutesString);
            if (item == null) {
                item = new HistoryItem(getHistoryType(), minutesString);
            }
            item.setTimestamp(System.currentTimeMillis());
            item.setCount(item.getCount() + 1);
            manager.addOrEditItem(item);
        }
    }
}
