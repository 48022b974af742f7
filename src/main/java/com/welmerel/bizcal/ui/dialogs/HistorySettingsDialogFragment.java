/*
 * Settings dialog for one kind of input history, with three jobs: choosing how the history list is
 * sorted, filling the history from existing calendars or task lists, and deleting a given set of
 * history items. The sort choice is persisted in SettingsHelper as soon as a row is tapped, and
 * onActivityCreated restores it from the same setting. Filling is a two-step flow. onClick queries
 * the calendars (or task lists for type 5) and opens a list picker under request code 12, keeping
 * the matching ids in mCalendarsIds. onActivityResult then maps the picked positions back to ids
 * and starts an AutoFillTask.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welmerel.bizcal.data.model.HistoryItem;
import com.welmerel.bizcal.data.ops.HistoryManager;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.circularprogress.CircularProgressButton;
import com.dftsoft.fopz.app.R;
import com.google.gson.Gson;

public class HistorySettingsDialogFragment extends BaseDialogFragment implements View.OnClickListener{

    private DialogActivity mActivity;
    /**
     * Read from the arguments in onCreate; selects which sort setting is read and written, and
     * whether task lists (5) or calendars are offered for filling.
     */
    private int mHistoryType;
    /**
     * Ids in the same order as the rows shown in the picker; set just before the picker opens and
     * cleared after its result is used, so a result arriving with no pending list is ignored.
     */
    private String[] mCalendarsIds;
    private TextView mClearView;

    private CircularProgressButton mProgressButton;
    private LinearLayout mSortAlphabetically;
    private LinearLayout mSortLastUsed;
    private LinearLayout mSortMostUsed;

    /**
     * The items are stored as a JSON string because a Bundle cannot hold HistoryItem objects
     * directly; the clear button parses the string back with the same Gson instance source.
     */
    public static Bundle createBundle(int historyType, HistoryItem[] souldBeDeleted) {
        Bundle args = new Bundle();
        args.putInt("history_type", historyType);
        Gson gson = Util.getGson();
        String serialized = gson.toJson(souldBeDeleted);
        args.putString("history_items", serialized);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = (DialogActivity) getActivity();
        mHistoryType = getArguments().getInt("history_type");
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_history_settings, container, false);

        // Each sort row is a LinearLayout whose child at index 1 must be a RadioButton, because
        // setRadioButton casts getChildAt(1).
        mSortAlphabetically = (LinearLayout) view.findViewById(R.id.history_settings_sort_alpha);
        mSortAlphabetically.setOnClickListener(this);

        mSortLastUsed = (LinearLayout) view.findViewById(R.id.history_settings_sort_last);
        mSortLastUsed.setOnClickListener(this);

        mSortMostUsed = (LinearLayout) view.findViewById(R.id.history_settings_sort_most);
        mSortMostUsed.setOnClickListener(this);

        mProgressButton = (CircularProgressButton) view.findViewById(R.id.history_settings_fill);
        mProgressButton.setOnClickListener(this);

        mClearView = (TextView) view.findViewById(R.id.history_settings_clear);
        mClearView.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // History types: 2 = title, 3 = location, 4 = attendee, 5 = task title
        int historySort;
        // Types 2 and 5 share the title sort setting, so changing the sort for task titles also
        // changes it for event titles.
        if (mHistoryType == 2 || mHistoryType == 5) {
            historySort = SettingsHelper.Eventdefaults.getTitleHistorySort(mActivity);
        } else if (mHistoryType == 3) {
            historySort = SettingsHelper.Eventdefaults.getLocationHistorySort(mActivity);
        } else if (mHistoryType == 4) {
            historySort = SettingsHelper.Eventdefaults.getAttendeeHistorySort(mActivity);
        }  else {
            throw new IllegalArgumentException("History type can only be title or location");
        }

        // Stored value 1 selects last used and 2 selects most used; 0 or any other value falls
        // back to alphabetical. setRadioButton also writes the value back, so an unknown stored
        // value is normalised to 0.
        if (historySort == 1) {
            setRadioButton(mSortLastUsed);
        } else if (historySort == 2) {
            setRadioButton(mSortMostUsed);
        } else {
            setRadioButton(mSortAlphabetically);
        }

        setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


    }

    @Override
    public String getTitle(Resources r) {
        return r.getString(R.string.history_options);
    }

    @Override
    public void onClick(View view) {

        if (view == mProgressButton) {
            // Resets the button's progress so the AutoFillTask started later begins from zero.
            mProgressButton.setProgress(0);

            Uri uri;
            String[] projection;
            String sortOrder;
            String title;

            if (mHistoryType == 5) {
                uri = TasksContract.Tasklists.CONTENT_URI;
                projection = new String[] {
                        "tasklist_id",
                        "tasklist_name",
                        "tasklist_color"};
                sortOrder = "tasklist_name ASC";
                title = getString(R.string.select_tasklists);
            } else {
                uri = CalendarContract.Calendars.CONTENT_URI;
                projection = new String[] {
                        CalendarContract.Calendars._ID,
                        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                        CalendarContract.Calendars.CALENDAR_COLOR,
                        CalendarContract.Calendars.ACCOUNT_NAME};
                sortOrder = CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + " ASC";
                title = getString(R.string.select_calendars);
            }

            Cursor cursor = mActivity.getContentResolver().query(uri, projection, null, null, sortOrder);
            // Placing the cursor before the first row lets the while loop visit row 0 first, so
            // getPosition() runs from 0 to getCount()-1 and matches the array indexes.
            cursor.moveToPosition(-1);
            String[] calendarsIds = new String[cursor.getCount()];
            String[] calendars = new String[cursor.getCount()];
            int[] calendarColors = new int[cursor.getCount()];
            String[] calendarAccountNames = new String[cursor.getCount()];
            while (cursor.moveToNext()) {
                int position = cursor.getPosition();

                calendarsIds[position] = cursor.getString(cursor.getColumnIndex(projection[0]));
                calendars[position] = cursor.getString(cursor.getColumnIndex(projection[1]));
                calendarColors[position] = cursor.getInt(cursor.getColumnIndex(projection[2]));
                // Task lists have no account column, so only calendars get their color and name
                // adjusted through EventUtil using the id and account name.
                if (mHistoryType != 5) {
                    calendarAccountNames[position] = cursor.getString(cursor.getColumnIndex(projection[3]));
                    calendarColors[position] = EventUtil.getProperCalendarColor(calendarColors[position], calendarsIds[position], calendarAccountNames[position], mActivity);
                    calendars[position] = EventUtil.getProperCalendarName(calendars[position], calendarsIds[position], calendarAccountNames[position], mActivity);
                }
            }
            cursor.close();

            ListPickerDialogFragment fragment = new ListPickerDialogFragment();
            // The picker shows names and colors in cursor order, so a selected position p refers
            // to calendarsIds[p].
            fragment.setArguments(ListPickerDialogFragment.createBundle(title, calendars, null, calendarColors, new int[]{}));
            mCalendarsIds = calendarsIds;

            // Request code 12 is what onActivityResult matches to recognise the picker's answer.
            mActivity.changeFragment(fragment, "selectcalendar", 12);

        } else if (view == mClearView) {
            HistoryManager manager = new HistoryManager(mActivity);
            Gson gson = Util.getGson();
            HistoryItem[] souldBeDeleted = gson.fromJson(getArguments().getString("history_items"), HistoryItem[].class);
            // Each item is deleted one by one; afterwards the dialog closes with RESULT_CANCELED
            // through callFinish.
            for (HistoryItem item : souldBeDeleted) {
                manager.deleteItem(item);
            }

            callFinish();
        } else {
            setRadioButton(view);
        }
    }


    /**
     * Checks only the radio button of the clicked row, derives a mode from the checked buttons (2
     * most used, 1 last used, else 0), and saves it at once. There is no separate save step, and
     * the OK button only closes the dialog.
     */
    private void setRadioButton(View view) {
        ((RadioButton)mSortAlphabetically.getChildAt(1)).setChecked(view == mSortAlphabetically);
        RadioButton lastButton = (RadioButton) mSortLastUsed.getChildAt(1);
        lastButton.setChecked(view == mSortLastUsed);
        RadioButton mostButton = (RadioButton) mSortMostUsed.getChildAt(1);
        mostButton.setChecked(view == mSortMostUsed);

        int mode = 0;
        if (mostButton.isChecked()) {
            mode = 2;
        } else if (lastButton.isChecked()) {
            mode = 1;
        }

        // An unrecognised history type saves nothing here, while onActivityCreated throws for such
        // a type before this can run.
        if (mHistoryType == 2 || mHistoryType == 5) {
            SettingsHelper.Eventdefaults.setTitleHistorySort(mActivity, mode);
        } else if (mHistoryType == 3) {
            SettingsHelper.Eventdefaults.setLocationHistorySort(mActivity, mode);
        } else if (mHistoryType == 4) {
            SettingsHelper.Eventdefaults.setAttendeeHistorySort(mActivity, mode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 12:
                if (resultCode == Activity.RESULT_OK && mCalendarsIds != null) {
                    // Example: if the picker returns positions [0, 2], ids becomes
                    // {mCalendarsIds[0], mCalendarsIds[2]}.
                    int[] positions = data.getIntArrayExtra("selected_positions");
                    String[] ids = new String[positions.length];

                    for (int i = 0; i < positions.length; i++) {
                        ids[i] = mCalendarsIds[positions[i]];
                    }

                    // The progress button is handed to the task so it can show progress for the
                    // fill.
                    HistoryDialogFragment.AutoFillTask fillTask = new HistoryDialogFragment.AutoFillTask(mActivity, mHistoryType, mProgressButton, null);
                    fillTask.execute(ids);
                    mCalendarsIds = null;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void callFinish() {

        // Cancel and the clear action both end the activity with RESULT_CANCELED, and only the OK
        // button returns RESULT_OK.
        mActivity.finish(Activity.RESULT_CANCELED, null);
    }

    public void finish() {

        mActivity.finish(Activity.RESULT_OK, null);
    }

}
