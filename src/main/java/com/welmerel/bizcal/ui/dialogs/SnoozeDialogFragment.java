/*
 * Builds a snooze picker with a "snooze for" tab and, when the event has not yet started, a
 * "snooze until" tab, each backed by a resource array of minutes. Each array holds fixed values up
 * to a -2 marker, then up to three values loaded from history, then one slot for a custom value.
 * loadStrings turns an array into sorted labels and values for a list adapter. A list click either
 * selects a value or opens a minute picker whose result comes back through onActivityResult.
 * finish reads the current tab's selection, records a chosen custom value in history and returns
 * minutes and tab index to the activity.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.welmerel.bizcal.data.model.HistoryItem;
import com.welmerel.bizcal.data.ops.HistoryManager;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.view.SlidingTabLayout;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;
import java.util.Arrays;

public class SnoozeDialogFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener {

    private ViewPager mViewPager;

    /**
     * Row labels and their minute values, kept index-aligned by loadStrings so a list position
     * maps straight to a value.
     */
    private ArrayList<String> mTimeStringsSnoozeFor, mTimeStringsSnoozeUntil;
    private ArrayList<Integer> mTimeValuesSnoozeFor, mTimeValuesSnoozeUntil;
    private ListPickerDialogFragment.ListAdapter mAdapterSnoozeFor, mAdapterSnoozeUntil;
    private ListView mListViewSnoozeFor, mListViewSnoozeUntil;
    /**
     * Raw arrays in resource layout, not sorted: fixed values, then history values from the first
     * -2 onward, then the custom slot at numRealTimes + 3.
     */
    private int[] mTimesSnoozeFor, mTimesSnoozeUntil;
    /**
     * Index of the first -2 in each array, i.e. how many fixed values precede the history slots.
     */
    private int mNumRealTimesSnoozeFor, mNumRealTimesSnoozeUntil;

    /**
     * Cleared when the until tab is not built, so a single-tab dialog never overwrites the stored
     * last-opened tab.
     */
    private boolean mSaveTabUse = true;
    /**
     * Stays -1 until a row is chosen; finish then falls back to the first row's value.
     */
    private int mSelectedMinutes = -1;
    /**
     * One selection per tab, indexed by pager position, so switching tabs does not carry a value
     * across.
     */
    private final int[] mSelectedMinutesPerTab = {-1, -1};

    public static Bundle createBundle(long lastStartTime) {
        Bundle args = new Bundle();
        args.putLong("lastStartTime", lastStartTime);
        return args;
    }

    @Override
    public String getTitle(Resources resources) {
        return resources.getString(R.string.snooze);
    }

    @Override
    public void callFinish() {
        // Cancel returns RESULT_CANCELED with no data, unlike finish, which returns the chosen
        // minutes.
        mActivity.finish(Activity.RESULT_CANCELED, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // snooze for
        mTimesSnoozeFor = getResources().getIntArray(R.array.snooze_minutes);
        mNumRealTimesSnoozeFor = getNumRealTimes(mTimesSnoozeFor);
        // History values go into the -2 slots before loadStrings runs, so they show up as ordinary
        // rows.
        addHistoryItems(6, mTimesSnoozeFor, mNumRealTimesSnoozeFor);
        mTimeStringsSnoozeFor = new ArrayList<>(mTimesSnoozeFor.length);
        mTimeValuesSnoozeFor = new ArrayList<>(mTimesSnoozeFor.length);
        loadStrings(0, mTimesSnoozeFor, mTimeStringsSnoozeFor, mTimeValuesSnoozeFor);
        mAdapterSnoozeFor = new ListPickerDialogFragment.ListAdapter(mActivity, mTimeStringsSnoozeFor.toArray(new String[mTimeStringsSnoozeFor.size()]), true);

        // snooze until
        long lastStartTime = getArguments().getLong("lastStartTime");
        // Positive when the event is still in the future, e.g. 45 minutes ahead gives 2,700,000
        // ms.
        long diff = lastStartTime - System.currentTimeMillis();
        // A zero start time skips the check. An event already started gets no until tab, leaving
        // mAdapterSnoozeUntil null, which getContentView and getCount use to show a single page.
        if (lastStartTime == 0 || diff > 0) {
            mTimesSnoozeUntil = getResources().getIntArray(R.array.snooze_until_minutes);
            mNumRealTimesSnoozeUntil = getNumRealTimes(mTimesSnoozeUntil);
            addHistoryItems(9, mTimesSnoozeUntil, mNumRealTimesSnoozeUntil);
            mTimeStringsSnoozeUntil = new ArrayList<>(mTimesSnoozeUntil.length);
            mTimeValuesSnoozeUntil = new ArrayList<>(mTimesSnoozeUntil.length);
            loadStrings(1, mTimesSnoozeUntil, mTimeStringsSnoozeUntil, mTimeValuesSnoozeUntil);
            mAdapterSnoozeUntil = new ListPickerDialogFragment.ListAdapter(mActivity, mTimeStringsSnoozeUntil.toArray(new String[mTimeStringsSnoozeUntil.size()]), true);
        } else {
            mSaveTabUse = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callFinish();
            }
        });

        return root;
    }

    /**
     * Rebuilds the label and value lists from scratch each call, so it can also refresh them after
     * addValueToList fills the custom slot.
     */
    private void loadStrings(int type, int[] times, ArrayList<String> timeStrings, ArrayList<Integer> timeValues) {
        // sort times
        int[] timesSorted = Arrays.copyOf(times, times.length);
        Arrays.sort(timesSorted);

        timeValues.clear();
        timeStrings.clear();

        long lastStartTime = getArguments().getLong("lastStartTime");
        long diff = lastStartTime - System.currentTimeMillis();

        for (int time : timesSorted) {
            // -2 marks unused history slots; those produce no row.
            if (time == -2) {
                continue;
            }

            if (time == 999999999) {
                timeStrings.add(getString(R.string.pref_eventdefaults_remindertime_individual));
                timeValues.add(time);
            } else if (time == 0 && type == 1) {
                timeStrings.add(getString(R.string.snooze_until_event_starts));
                timeValues.add(time);
            } else if (type == 0) {
                timeStrings.add(DateTimeUtil.formatMinutes(mActivity, time, false));
                timeValues.add(time);
            } else if (lastStartTime == 0 || diff >= time * 60000L) {
                timeStrings.add(getString(R.string.snooze_until_time, DateTimeUtil.formatMinutes(mActivity, time, false)));
                timeValues.add(time);
            }
        }
    }

    /**
     * Asks the history store for items of this type and writes at most three of them, parsed as
     * integers, into the slots after the fixed values.
     */
    private void addHistoryItems(int historyType, int[] times, int numRealTimes) {
        ArrayList<HistoryItem> historyItems = new HistoryManager(mActivity).getItems(historyType, 3, 2);
        int numAdditionalItems = Math.min(3, historyItems.size());

        for (int i = 0; i < numAdditionalItems; i++) {
            times[numRealTimes + i] = Integer.parseInt(historyItems.get(i).getContent());
        }
    }

    /**
     * Returns the index of the first -2, e.g. {5, 10, 30, -2, -2, -2, -2} gives 3. Returns 0 when
     * no -2 is present.
     */
    private int getNumRealTimes(int[] times) {
        int retval = 0;
        for (int i = 0; i < times.length; i++) {
            if (times[i] == -2) {
                retval = i;
                break;
            }
        }

        return retval;
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_snooze, container, false);
        mViewPager = (ViewPager) root.findViewById(R.id.dialog_snooze_pager);
        SnoozePagerAdapter adapter = new SnoozePagerAdapter();
        mViewPager.setAdapter(adapter);

        SlidingTabLayout tabLayout = (SlidingTabLayout) root.findViewById(R.id.dialog_snooze_tabs);
        // A null until adapter means onCreate skipped that tab, so the tab strip is hidden and the
        // pager shows one page.
        if (mAdapterSnoozeUntil == null) {
            tabLayout.setVisibility(View.GONE);
        } else {
            tabLayout.setViewPager(mViewPager);

            TypedValue value = new TypedValue();
            mActivity.getTheme().resolveAttribute(R.attr.active_indicator, value, true);
            tabLayout.setSelectedIndicatorColors(getResources().getColor(value.resourceId));
            // Restores the tab the user last confirmed with OK, which finish stores when
            // mSaveTabUse is set.
            mViewPager.setCurrentItem(SettingsHelper.Reminder.getLastOpenedSnoozeTab(mActivity));
        }

        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 11 is the request code passed to changeFragment in onItemClick, so only the minute
        // picker's result is handled here.
        if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
            int minutes = data.getIntExtra("selected_number", -1);
            // The tab visible when the result arrives decides which list the value joins.
            int type = mViewPager.getCurrentItem();

            if (minutes != -1 && type == 0) {
                // snooze for
                addValueToList(minutes, type, mTimesSnoozeFor, mNumRealTimesSnoozeFor, mTimeStringsSnoozeFor, mTimeValuesSnoozeFor);
            } else if (minutes != -1) {
                // snooze until
                long lastStartTime = getArguments().getLong("lastStartTime");
                long diff = lastStartTime - System.currentTimeMillis();
                // A custom until value that reaches past the event start is rejected with a toast
                // giving the remaining minutes. For example, with 20 minutes left, choosing 30
                // shows that 20 minutes remain and leaves the list unchanged.
                if (lastStartTime != 0 && diff < minutes * 60000L) {
                    int diffMin = Math.round(diff / 60000);
                    Toast.makeText(mActivity, getString(R.string.invalid_because_event_starts_in, DateTimeUtil.formatMinutes(mActivity, diffMin, false)), Toast.LENGTH_LONG).show();
                } else {
                    addValueToList(minutes, type, mTimesSnoozeUntil, mNumRealTimesSnoozeUntil, mTimeStringsSnoozeUntil, mTimeValuesSnoozeUntil);
                }
            }
        }
    }

    /**
     * Records the picked value as the selection for its tab, adds it as a row when it is new, then
     * highlights and scrolls to its row. The tab's ListView field must already be set by
     * instantiateItem.
     */
    private void addValueToList(int minutes, int type, int[] times, int numRealTimes, ArrayList<String> timeStrings, ArrayList<Integer> timeValues) {
        mSelectedMinutes = minutes;
        mSelectedMinutesPerTab[type] = minutes;

        // check if we need to add new value to list
        if (getShouldAdd(minutes, times)) {
            // The single custom slot after the three history slots, so a later custom pick
            // replaces an earlier one.
            times[numRealTimes + 3] = minutes;
            loadStrings(type, times, timeStrings, timeValues);
            if (type == 0) {
                mAdapterSnoozeFor.setItems(timeStrings.toArray(new String[timeStrings.size()]), null);
            } else {
                mAdapterSnoozeUntil.setItems(timeStrings.toArray(new String[timeStrings.size()]), null);
            }
        }

        // select minutes in list
        for (int i=0;i<timeValues.size();i++) {
            if (timeValues.get(i) == minutes) {
                if (type == 0) {
                    mAdapterSnoozeFor.selectPosition(i);
                    mListViewSnoozeFor.smoothScrollToPosition(i);
                } else {
                    mAdapterSnoozeUntil.selectPosition(i);
                    mListViewSnoozeUntil.smoothScrollToPosition(i);
                }
                break;
            }
        }
    }

    /**
     * False when the value already appears anywhere in the array (fixed, history or custom slot)
     * or is 0, so no duplicate or zero row is added.
     */
    private boolean getShouldAdd(int minutes, int[] times) {
        for (int time : times) {
            if (time == minutes) {
                return false;
            }
        }
        return minutes != 0;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int pagerPos = mViewPager.getCurrentItem();
        // Any row but the last selects its value. The last row opens the minute picker instead.
        if ((pagerPos == 0 && position != mTimeStringsSnoozeFor.size() - 1) || (pagerPos == 1 && position != mTimeStringsSnoozeUntil.size() - 1)) {
            mSelectedMinutes = (pagerPos == 0 ? mTimeValuesSnoozeFor : mTimeValuesSnoozeUntil).get(position);
            mSelectedMinutesPerTab[pagerPos] = mSelectedMinutes;
            if (pagerPos == 0) {
                mAdapterSnoozeFor.selectPosition(position);
            } else {
                mAdapterSnoozeUntil.selectPosition(position);
            }
        } else {
            DayMinuteHourDialogFragment fragment = new DayMinuteHourDialogFragment();
            fragment.setArguments(DayMinuteHourDialogFragment.createBundle(getString(R.string.individual_reminder), 0, true));
            mActivity.changeFragment(fragment, "dayhourminute", 11);
        }
    }

    /**
     * Reads the per-tab selection rather than mSelectedMinutes, so a value picked on the other tab
     * is ignored.
     */
    private void finish() {
        int selectedType = mViewPager.getCurrentItem();
        mSelectedMinutes = mSelectedMinutesPerTab[selectedType];

        if (selectedType == 0) {
            saveToHistory(mTimesSnoozeFor, mNumRealTimesSnoozeFor, 6);
        } else {
            saveToHistory(mTimesSnoozeUntil, mNumRealTimesSnoozeUntil, 9);
        }

        if (mSaveTabUse) {
            SettingsHelper.Reminder.setLastOpenedSnoozeTab(mActivity, selectedType);
        }

        // Nothing was clicked on this tab, so it uses the first sorted value, the row
        // instantiateItem preselects.
        if (mSelectedMinutes < 0) {
            mSelectedMinutes = (selectedType == 0 ? mTimeValuesSnoozeFor : mTimeValuesSnoozeUntil).get(0);
        }

        Intent retIntent = new Intent();
        // The caller receives the minutes plus the tab index (0 = for, 1 = until) so it can read
        // the value correctly.
        retIntent.putExtra("snoozeMinutes", mSelectedMinutes);
        retIntent.putExtra("snoozeType", selectedType);

        mActivity.finish(Activity.RESULT_OK, retIntent);
    }

    /**
     * Only a custom value, one still sitting in the custom slot and matching the selection, is
     * written to history. An existing item gets its count increased and its timestamp refreshed.
     */
    private void saveToHistory(int[] times, int numRealTimes, int historyType) {
        if (mSelectedMinutes == times[numRealTimes + 3]) {
            String minutes = String.valueOf(times[numRealTimes + 3]);

            HistoryManager mgr = new HistoryManager(mActivity);
            HistoryItem item = mgr.getItem(historyType, minutes);
            if (item == null) {
                item = new HistoryItem(historyType, minutes);
            }

            item.setTimestamp(System.currentTimeMillis());
            item.setCount(item.getCount() + 1);
            mgr.addOrEditItem(item);
        }
    }

    /**
     * Builds one list page per tab and wires each page's clicks back to the fragment.
     */
    public class SnoozePagerAdapter extends PagerAdapter {

        private LayoutInflater mInflater = LayoutInflater.from(mActivity);

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View layout = mInflater.inflate(R.layout.dialog_snooze_list, container, false);
            container.addView(layout);
            ListView list = (ListView) layout.findViewById(R.id.dialog_list);
            list.setAdapter(position == 0 ? mAdapterSnoozeFor : mAdapterSnoozeUntil);
            list.setOnItemClickListener(SnoozeDialogFragment.this);

            if (position == 0) {
                mListViewSnoozeFor = list;
                // Each newly built page highlights its first row, matching the fallback in finish
                // when nothing was clicked.
                mAdapterSnoozeFor.selectPosition(0);
            } else {
                mListViewSnoozeUntil = list;
                mAdapterSnoozeUntil.selectPosition(0);
            }

            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Two pages only when onCreate built the until adapter.
            return mAdapterSnoozeUntil != null ? 2 : 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.snooze_for : R.string.snooze_until);
        }
    }
}
