/*
 * Lets the user pick a task list for quick add and, optionally, a due date, and returns both to
 * the hosting DialogActivity. mChosenDueDateForSettings holds -1 for no due date and 0 once the
 * picker is opened, and it is written back to quick-add settings. mChosenDueDateInMillis is the
 * time returned to the caller, and setDateText keeps it in step with mCalendar. The date row opens
 * DatePickerDialogFragment under request 12345, and the menu item opens CalendarEditDialogFragment
 * under request 1234 to create a list, after which the lists are reloaded. Picking a list, or
 * pressing OK, ends through finish; Cancel ends with RESULT_CANCELED.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.tasks.Tasklist;
import com.welmerel.bizcal.data.ops.TasklistLoaderHelper;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.IconImageButton;
import com.dftsoft.fopz.app.R;

import java.util.Calendar;
import java.util.TimeZone;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class TasklistChooseDialogFragment extends BaseDialogFragment implements View.OnClickListener, CalendarChooseDialogListAdapter.CollectionClickedListener {

    /**
     * Any value of 0 or below makes the dialog start from today, because setCalendarToToday only
     * applies positive times.
     */
    public static Bundle getBundle(long dueDateInMillis) {
        Bundle b = new Bundle();
        b.putLong("extra_date_in_milliseconds_or_-1", dueDateInMillis);
        return b;
    }

    private TextView mTextViewDueDate;
    private IconImageButton mBtnCancel;

    private long mChosenDueDateForSettings;
    private long mChosenDueDateInMillis;
    private Calendar mCalendar;
    private int mCurrentYear;

    private final static String KEY_SAVEDINSTANCESTATE_DUEDATE_SETTINGS = "key.savedinstancestate.duedate.settings";
    private final static String KEY_SAVEDINSTANCESTATE_DUEDATE_MILLIS = "key.savedinstancestate.duedate.millis";
    private CalendarChooseDialogListAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be a DialogActivity, or this cast throws.
        mActivity = (DialogActivity) getActivity();
        if (savedInstanceState == null) {
            mChosenDueDateForSettings = SettingsHelper.Tasks.getQuickaddDueDate(mActivity);
            long initialDueDateInMillis = -1;

            // Without arguments the value stays -1 and the calendar starts at today.
            if (getArguments() != null) {
                initialDueDateInMillis = getArguments().getLong("extra_date_in_milliseconds_or_-1");
            }

            setCalendarToToday(initialDueDateInMillis);
        } else {
            // On recreation the calendar is rebuilt from the saved millis. A saved -1 (no due
            // date) resets it to today's midnight.
            mChosenDueDateForSettings = savedInstanceState.getLong(KEY_SAVEDINSTANCESTATE_DUEDATE_SETTINGS);
            mChosenDueDateInMillis = savedInstanceState.getLong(KEY_SAVEDINSTANCESTATE_DUEDATE_MILLIS);
            setCalendarToToday(mChosenDueDateInMillis);
        }
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_quickadd_tasklistchoose, container, false);

        Tasklist[] tasklists = TasklistLoaderHelper.loadTasklists(mActivity, null, false, true, false);

        // Passing this as the listener routes list taps to onCollectionClicked.
        mAdapter = new CalendarChooseDialogListAdapter(mActivity, tasklists, this, null, true);

        StickyListHeadersListView listView = (StickyListHeadersListView) rootView.findViewById(R.id.dialog_tasklistchoose_list);
        listView.setAreHeadersSticky(false);
        listView.setAdapter(mAdapter);

        LinearLayout duedateLayout = (LinearLayout) rootView.findViewById(R.id.dialog_tasklistchoose_duedate_layout);
        mTextViewDueDate = (TextView) rootView.findViewById(R.id.dialog_tasklistchoose_duedate_text);
        mBtnCancel = (IconImageButton) rootView.findViewById(R.id.dialog_tasklistchoose_duedate_cancel);

        // This must run after mBtnCancel and mTextViewDueDate are found, since it touches both. It
        // also recomputes mChosenDueDateInMillis from the calendar.
        setDateText();
        duedateLayout.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        return rootView;
    }

    @Override
    public String getTitle(Resources resources) {
        return resources.getString(R.string.quickadd);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(KEY_SAVEDINSTANCESTATE_DUEDATE_SETTINGS, mChosenDueDateForSettings);
        outState.putLong(KEY_SAVEDINSTANCESTATE_DUEDATE_MILLIS, mChosenDueDateInMillis);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        int color = ThemeUtil.getActionbarContentColor(mActivity, Settings.Themecolor.getTheme(mActivity));
        // The menu item comes from the menu inflated in inflateMenu, and its icon is tinted to the
        // theme's action bar content color.
        MenuItem addCalendarItem = menu.findItem(R.id.choose_tasklist);
        Util.colorizeDrawable(addCalendarItem.getIcon(), color);
    }

    @Override
    public void inflateMenu(Toolbar toolbar) {
        toolbar.inflateMenu(R.menu.dialog_choose_tasklist);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.choose_tasklist:
                Object item0 = mAdapter.getItem(0);
                // Opens the editor for a new Tasklist only when the first list entry is a
                // Tasklist. Its result comes back as request 1234.
                if (item0 != null && item0 instanceof Tasklist) {
                    Bundle bundle = CalendarEditDialogFragment.createBundle(new Tasklist(), true);
                    CalendarEditDialogFragment fragment = new CalendarEditDialogFragment();
                    fragment.setArguments(bundle);
                    mActivity.changeFragment(fragment, "choosetasklist", 1234);
                }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_tasklistchoose_duedate_layout:
                // Marks a due date as chosen before the picker opens. The text is refreshed only
                // when the picker returns RESULT_OK.
                mChosenDueDateForSettings = 0;

                DialogActivity.open(this, 12345, DatePickerDialogFragment.class, DatePickerDialogFragment.createBundle(mCalendar.getTimeInMillis(), Color.BLACK, false, null));

                break;
            case R.id.dialog_tasklistchoose_duedate_cancel:
                // -1 means no due date, so setDateText hides this button and sets the returned
                // millis to -1.
                mChosenDueDateForSettings = -1;
                setDateText();
                break;
        }
    }

    /**
     * Always starts at today's midnight in UTC and records today's year, then moves to
     * timeInMillis only when it is positive. mCurrentYear therefore stays this year even for a
     * restored later date.
     */
    private void setCalendarToToday(long timeInMillis) {
        mCalendar = DateTimeUtil.setToMidnight(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
        mCurrentYear = mCalendar.get(Calendar.YEAR);
        if (timeInMillis > 0) {
            mCalendar.setTimeInMillis(timeInMillis);
        }
    }

    private void setDateText() {
        String text;

        // Example: after the cancel button, the text reads no_due_date and the caller receives -1.
        if (mChosenDueDateForSettings == -1) {
            mBtnCancel.setVisibility(View.GONE);
            mChosenDueDateInMillis = -1;
            text = getString(R.string.no_due_date);
        } else {
            mBtnCancel.setVisibility(View.VISIBLE);
            mChosenDueDateInMillis = mCalendar.getTimeInMillis();
            // Passes today's year, not the chosen date's year, to the formatter.
            text = DateTimeUtil.formatMonthDayWithName(mActivity, mCalendar, mCurrentYear, true, -1, false);
        }
        mTextViewDueDate.setText(text);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1234) {
            Tasklist[] tasklists = TasklistLoaderHelper.loadTasklists(mActivity, null, false, true, false);
            mAdapter.setItems(tasklists);
        } else if (requestCode == 12345) {
            if (resultCode == Activity.RESULT_OK) {
                // A missing start_time extra reads as 0.
                long timeInMillis = data.getLongExtra("start_time", 0);

                // Only year, month and day are copied, so mCalendar keeps its midnight time. The
                // picker's millis are read in mCalendar's UTC zone.
                Calendar calendar = Calendar.getInstance(mCalendar.getTimeZone());
                calendar.setTimeInMillis(timeInMillis);
                mCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                setDateText();

            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK with no list still returns RESULT_OK, carrying only the due date.
                finish(null);
            }
        });

        setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callFinish();
            }
        });
    }

    @Override
    public void onCollectionClicked(BaseCollection collection) {
        finish(collection);
    }

    @Override
    public void callFinish() {
        // Leaves the quick-add settings untouched.
        mActivity.finish(Activity.RESULT_CANCELED, null);
    }

    public void finish(BaseCollection selectedCollection) {

        Intent resultIntent = new Intent();

        if (selectedCollection != null) {
            // The chosen list becomes the quick-add default. It is returned as Gson JSON
            // serialized against the BaseCollection type.
            SettingsHelper.Tasks.setQuickaddTasklistId(mActivity, selectedCollection.getId());
            resultIntent.putExtra("calendar.choose.dialog.intent.return.item.TASKLIST", Util.getGson().toJson(selectedCollection, BaseCollection.class));
        }

        // The due date setting is stored even when no list was picked.
        SettingsHelper.Tasks.setQuickaddDueDate(mActivity, mChosenDueDateForSettings);

        // This is -1 when no due date is set.
        resultIntent.putExtra("calendar.choose.dialog.intent.return.item.DUEDATE", mChosenDueDateInMillis);

        mActivity.finish(Activity.RESULT_OK, resultIntent);
    }
}
