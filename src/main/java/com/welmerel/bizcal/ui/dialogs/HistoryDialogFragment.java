/*
 * Shows the stored history entries of one type (titles, locations, attendees or task titles) in a
 * list, and returns the picked text to the hosting DialogActivity. load() reads the entries from
 * HistoryManager into two parallel arrays, and the list adapter, the click handlers and the result
 * handling all index into them by list position. The autofill button opens a calendar or tasklist
 * picker with request 12. AutoFillTask then scans the chosen sources in the background, counts
 * each matching value into history, and calls load() again when it is done. Long click asks to
 * delete an entry (request 124), and returning from the settings dialog (request 11) reloads the
 * list.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welmerel.bizcal.data.model.HistoryItem;
import com.welmerel.bizcal.data.ops.HistoryManager;
import com.welmerel.bizcal.data.provider.TasksContract.Tasklists;
import com.welmerel.bizcal.data.provider.TasksContract.Tasks;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.circularprogress.CircularProgressButton;
import com.dftsoft.fopz.app.R;

public class HistoryDialogFragment extends BaseDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private DialogActivity mActivity;
    private int mHistoryType;
    /**
     * Ids offered by the last picker, kept from onClick until onActivityResult so the picked
     * positions can be mapped back to ids; cleared after each picker result.
     */
    private String[] mCalendarsIds;
    /**
     * Parallel to mHistoryContents: index i in both arrays is list row i.
     */
    private HistoryItem[] mHistoryItems;

    private ListPickerDialogFragment.ListAdapter mListAdapter;
    private String[] mHistoryContents;
    private CircularProgressButton mProgressButton;

    /**
     * The key written here is read back in onCreate; load() accepts only types 2 to 5 and throws
     * for any other value.
     */
    public static Bundle createBundle(int historyType) {
        Bundle args = new Bundle();
        args.putInt("history_type", historyType);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);

        mActivity = (DialogActivity) getActivity();
        // A bundle without this key yields 0, which load() rejects with IllegalArgumentException.
        mHistoryType = getArguments().getInt("history_type");
    }

    private void load() {
        int sortOption;
        // Types 2 and 5 both use the title sort setting.
        if (mHistoryType == 2 || mHistoryType == 5) {
            sortOption = SettingsHelper.Eventdefaults.getTitleHistorySort(mActivity);
        } else if (mHistoryType == 3) {
            sortOption = SettingsHelper.Eventdefaults.getLocationHistorySort(mActivity);
        } else if (mHistoryType == 4) {
            sortOption = SettingsHelper.Eventdefaults.getAttendeeHistorySort(mActivity);
        } else {
            throw new IllegalArgumentException("History type can only be title or location");
        }

        HistoryManager writer = new HistoryManager(mActivity);
        // Integer.MAX_VALUE as the limit leaves the entry count uncapped.
        Cursor data = writer.getItemsCursor(mHistoryType, Integer.MAX_VALUE, sortOption);
        data.moveToPosition(-1);
        // Both arrays are sized to the cursor and filled by cursor position, so their order is the
        // sort order chosen above.
        mHistoryItems = new HistoryItem[data.getCount()];
        mHistoryContents = new String[data.getCount()];
        while (data.moveToNext()) {
            mHistoryItems[data.getPosition()] = new HistoryItem().fromCursor(data);
            mHistoryContents[data.getPosition()] = mHistoryItems[data.getPosition()].getContent();
        }
        data.close();

        // The adapter is null until getContentView has run, so the list is only filled once the
        // view exists.
        if (mListAdapter != null) {
            if (mHistoryType == 4) {
                // attendee entries are stored as "Name <email>"
                String[] names = new String[mHistoryContents.length];
                String[] emails = new String[mHistoryContents.length];
                for (int i = 0; i < mHistoryContents.length; i++) {
                    String attendee = mHistoryContents[i];
                    int emailStart = attendee.indexOf("<");
                    emails[i] = attendee.substring(emailStart + 1, attendee.indexOf(">"));
                    names[i] = emailStart == 0 ? emails[i] : attendee.substring(0, emailStart - 1);
                }
                mListAdapter.setItems(names, emails);
            } else {
                mListAdapter.setItems(mHistoryContents, null);
            }
        }

        // Clears the autofill button's progress on every load, including the reload that
        // AutoFillTask posts after it sets 100.
        if (mProgressButton != null) {
            mProgressButton.setProgress(0);
        }

        // The history settings item is shown only when there are entries, and its icon is tinted
        // to the theme's action bar content color.
        boolean menuVisible = mListAdapter != null && mListAdapter.getCount() > 0;
        mToolbar.getMenu().findItem(R.id.history_settings).setVisible(menuVisible);
		int textColor = ThemeUtil.getActionbarContentColor(mActivity, Settings.Themecolor.getTheme(mActivity));
        Util.colorizeDrawable(mToolbar.getMenu().findItem(R.id.history_settings).getIcon(), textColor);
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_history, container, false);

        // Only attendee history allows several rows to be selected. The adapter starts with no
        // items and no selection, and load() fills it.
        boolean multiSelect = mHistoryType == 4;
        mListAdapter = new ListPickerDialogFragment.ListAdapter(mActivity, null, multiSelect);
        mListAdapter.setSelectedPositions(new int[0], multiSelect);

        View emptyView = view.findViewById(R.id.history_empty);

        ListView list = (ListView) view.findViewById(R.id.history_list);
        list.setAdapter(mListAdapter);
        // The empty view replaces the list while the adapter has no rows.
        list.setEmptyView(emptyView);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);

        mProgressButton = (CircularProgressButton) view.findViewById(R.id.history_autofill);
        mProgressButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // load() fills the adapter and the toolbar menu; it runs again after each return from the
        // settings, picker or delete dialogs.
        load();

        // Only attendee history gets an OK button, because its row clicks toggle selection instead
        // of finishing.
        if (mHistoryType == 4) {
            setPositiveButton(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With nothing selected, OK behaves like cancel.
                    if (mListAdapter.getSelectedPositions().length == 0) {
                        callFinish();
                    } else {
                        // Joins the raw stored entries of the selected rows with commas. Example:
                        // rows 0 and 2 give "A <a@x>,C <c@x>,", and the substring removes the
                        // trailing comma.
                        StringBuilder content = new StringBuilder();
                        for (int position : mListAdapter.getSelectedPositions()) {
                            content.append(mHistoryContents[position]);
                            content.append(",");
                        }
                        finish(content.substring(0, content.length() - 1));
                    }
                }
            });
        }
    }

    @Override
    public String getTitle(Resources res) {
        return res.getString(R.string.history);
    }

    @Override
    public void inflateMenu(Toolbar toolbar) {
        toolbar.inflateMenu(R.menu.dialog_history);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.history_settings) {
            // Passes the type and the currently loaded items. Request code 11 makes
            // onActivityResult reload when the settings dialog returns.
            Bundle args = HistorySettingsDialogFragment.createBundle(mHistoryType, mHistoryItems);
            HistorySettingsDialogFragment newFragment = new HistorySettingsDialogFragment();
            newFragment.setArguments(args);
            mActivity.changeFragment(newFragment, "historysettings", 11);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings dialog may have changed the sort or the entries, so the list reloads
        // whatever its result code.
        if (requestCode == 11) {
            load();
        } else if (requestCode == 12) {
            // Needs the ids stored by onClick; without them the picked positions cannot be mapped
            // back.
            if (resultCode == Activity.RESULT_OK && mCalendarsIds != null) {
                Runnable callback = new Runnable() {
                    @Override
                    public void run() {
                        load();
                    }
                };

                // Maps picked positions to ids. Example: mCalendarsIds ["3","7","9"] and positions
                // [0,2] give ["3","9"].
                int[] selectedPositions = data.getIntArrayExtra("selected_positions");
                String[] calendarsIds = new String[selectedPositions.length];
                for (int i = 0; i < selectedPositions.length; i++) {
                    calendarsIds[i] = mCalendarsIds[selectedPositions[i]];
                }
                new AutoFillTask(mActivity, mHistoryType, mProgressButton, callback).execute(calendarsIds);
            }
            // Cleared on every picker result, OK or not, so a later result never reuses an old
            // list.
            mCalendarsIds = null;
        } else if (requestCode == 124) {
            // The entry text given to DialogActivity.open on long click comes back as
            // "untouched_value_1". It is looked up by type and text and then deleted.
            if (resultCode == Activity.RESULT_OK && data.getBooleanExtra("choice", false)) {
                HistoryManager writer = new HistoryManager(mActivity);
                HistoryItem item = writer.getItem(mHistoryType, data.getStringExtra("untouched_value_1"));
                writer.deleteItem(item);
                load();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        Uri uri;
        String[] projection;
        String orderBy;
        String name;
        // Type 5 lists tasklists from the app's task provider; every other type lists the device
        // calendars.
        if (mHistoryType == 5) {
            uri = Tasklists.CONTENT_URI;
            projection = new String[]{"tasklist_id",
                    "tasklist_name",
                    "tasklist_color"};
            orderBy = "tasklist_name ASC";
            name = getString(R.string.select_tasklists);
        } else {
            uri = Calendars.CONTENT_URI;
            projection = new String[]{Calendars._ID,
                    Calendars.CALENDAR_DISPLAY_NAME,
                    Calendars.CALENDAR_COLOR,
                    Calendars.ACCOUNT_NAME};
            orderBy = Calendars.CALENDAR_DISPLAY_NAME+" ASC";
            name = getString(R.string.select_calendars);
        }

        Cursor calendars = mActivity.getContentResolver().query(uri, projection, null, null, orderBy);
        calendars.moveToPosition(-1);
        // Four parallel arrays filled by cursor position, so picker row i stands for ids[i].
        String[] ids = new String[calendars.getCount()];
        String[] names = new String[calendars.getCount()];
        int[] colors = new int[calendars.getCount()];
        String[] accounts = new String[calendars.getCount()];
        while (calendars.moveToNext()) {
            int pos = calendars.getPosition();
            ids[pos] = calendars.getString(calendars.getColumnIndex(projection[0]));
            names[pos] = calendars.getString(calendars.getColumnIndex(projection[1]));
            colors[pos] = calendars.getInt(calendars.getColumnIndex(projection[2]));
            // Only calendars have an account column. The account is used to resolve the color and
            // name shown for each calendar.
            if (mHistoryType != 5) {
                accounts[pos] = calendars.getString(calendars.getColumnIndex(projection[3]));
                colors[pos] = EventUtil.getProperCalendarColor(colors[pos], ids[pos], accounts[pos], mActivity);
                names[pos] = EventUtil.getProperCalendarName(names[pos], ids[pos], accounts[pos], mActivity);
            }
        }
        calendars.close();

        ListPickerDialogFragment saveToCalendarsDialog = new ListPickerDialogFragment();
        // new int[0] opens the picker with nothing preselected.
        saveToCalendarsDialog.setArguments(ListPickerDialogFragment.createBundle(name, names, null, colors, new int[0]));

        mCalendarsIds = ids;

        mActivity.changeFragment(saveToCalendarsDialog, "selectcalendar", 12);
    }

    /**
     * Static, so it keeps no implicit reference to the fragment and gets everything it needs
     * through the constructor. Progress from 0 to 100 is drawn on the autofill button.
     */
    static class AutoFillTask extends AsyncTask<String, Integer, Void> {

        private DialogActivity mActivity;
        private int mHistoryType;
        private CircularProgressButton mProgressButton;
        private Runnable mCallback;

        AutoFillTask(DialogActivity activity, int historyType, CircularProgressButton progressButton, Runnable callback) {
            mActivity = activity;
            mHistoryType = historyType;
            mProgressButton = progressButton;
            mCallback = callback;
        }

        @SuppressLint("MissingPermission")
        @Override
        protected Void doInBackground(String... params) {
            long timeStart = System.currentTimeMillis();

            float progress = 0;
            // Reports 1 right away so the button shows activity. With no ids it returns here, and
            // onPostExecute still sets 100.
            publishProgress(1);

            if (params.length == 0) {
                return null;
            }
            
            boolean mtasks = mHistoryType == 5;

            String columnId = mtasks ? "tasklist_id" : Instances.CALENDAR_ID;
            // Example for calendars "3" and "9": "calendar_id IN (3, 9) AND title IS NOT NULL AND
            // title != ''". Tasklist ids are quoted, as in "tasklist_id IN ('a', 'b') AND ...".
            // The replace swaps the trailing ", " for ") AND ".
            StringBuilder selection = new StringBuilder(columnId);
            selection.append(" IN (");
            for (String param : params) {
                if (mtasks) {
                    selection.append("'");
                }
                selection.append(param);
                if (mtasks) {
                    selection.append("'");
                }
                selection.append(", ");
            }
            selection.replace(selection.length()-2, selection.length(), ") AND ");
            if (mHistoryType == 2) {
                selection.append(Events.TITLE);
                selection.append(" IS NOT NULL AND ");
                selection.append(Events.TITLE);
                selection.append(" != ''");
            } else if (mHistoryType == 5) {
                selection.append("task_title");
                selection.append(" IS NOT NULL AND ");
                selection.append("task_title");
                selection.append(" != ''");
            } else if (mHistoryType == 3) {
                selection.append(Events.EVENT_LOCATION);
                selection.append(" IS NOT NULL AND ");
                selection.append(Events.EVENT_LOCATION);
                selection.append(" != ''");

            } else if (mHistoryType == 4) {
                // Attendees are not columns of the event, so only events flagged as having
                // attendee data are kept, and their ids are read below.
                selection.append(Events.HAS_ATTENDEE_DATA);
                selection.append(" = 1");
            } else {
                throw new IllegalStateException("The history dialog only supports title and location");
            }

            Uri uri = mtasks ? Tasks.CONTENT_URI : Events.CONTENT_URI;
            // A null projection returns all columns; the one needed is chosen by name below.
            Cursor data = mActivity.getContentResolver().query(uri, null, selection.toString(), null, null);
            
            // The query itself counts as the first 5 percent.
            progress = 5.0f;
            publishProgress((int) progress);

            int index = -1;
            if (mHistoryType == 2) {
                index = data.getColumnIndex(Events.TITLE);
            } else if (mHistoryType == 5) {
                index = data.getColumnIndex("task_title");
            } else if (mHistoryType == 3) {
                index = data.getColumnIndex(Events.EVENT_LOCATION);
            } else if (mHistoryType == 4) {
                // For attendees, the event id is read and used to query that event's attendee
                // rows.
                index = data.getColumnIndex(Events._ID);
            } else {
                throw new IllegalStateException("The history dialog only supports title and location");
            }

            HistoryManager writer = new HistoryManager(mActivity);

            data.moveToPosition(-1);
            float maxProgress = 99.0f;
            // Held as a float so the division below is not integer division.
            float totalProgressSteps = data.getCount();
            
            while (data.moveToNext()) {

                String content = data.getString(index);

                if (mHistoryType == 4) {
                    Cursor attendees = mActivity.getContentResolver().query(Attendees.CONTENT_URI,
                            null, Attendees.EVENT_ID+"=?", new String[] { content } , null);
                    int nameColumn = attendees.getColumnIndex(Attendees.ATTENDEE_NAME);
                    int emailColumn = attendees.getColumnIndex(Attendees.ATTENDEE_EMAIL);
                    attendees.moveToPosition(-1);
                    while (attendees.moveToNext()) {
                        String attendeeName = attendees.getString(nameColumn);
                        // Builds "Name <email>", or just "<email>" when there is no name; this is
                        // the format load() splits apart.
                        String attendee = (attendeeName == null || attendeeName.isEmpty() ? "" : attendeeName + " ")
                                + "<" + attendees.getString(emailColumn) + ">";
                        addContent(attendee, writer);
                    }
                    attendees.close();

                } else {
                    addContent(content, writer);
                }
                // Maps rows onto the range from 5 to 99. Example: with 200 rows, position 100
                // gives 100/200*95+5 = 52.5, shown as 53; the last row, 199, gives 99.525, capped
                // to 99.
                progress = Math.min(maxProgress, data.getPosition() / totalProgressSteps * 0.95f * 100.0f + 5.0f);
                publishProgress(Math.round(progress));
            }

            data.close();

            // keep the progress animation running for at least one second
            long timeTaken = System.currentTimeMillis() - timeStart;
            if (timeTaken < 1000) {
                // Spreads the rest of the second over 100 steps using integer division. Example:
                // after 400 ms, each step sleeps 6 ms and moves progress evenly from its current
                // value up to 99.
                long sleep = (1000 - timeTaken) / 100;
                float progressSteps = (maxProgress - progress) / 100.0f;
                for (int i = 0; i < 100; i++) {
                    try {
                        Thread.sleep(sleep);
                    } catch (InterruptedException e) {
                        LogUtil.logException(e);
                    }
                    progress = Math.min(maxProgress, progress + progressSteps);
                    publishProgress(Math.round(progress));
                }
            }

            return null;
        }

        /**
         * Skips null or empty values. Each occurrence adds one to the entry's count and refreshes
         * its timestamp, so a title used by five events gains 5. Unknown values start as a new
         * HistoryItem.
         */
        private void addContent(String content, HistoryManager writer) {
            if (content == null || content.isEmpty()) {
                return;
            }
            HistoryItem item = writer.getItem(mHistoryType, content);
            if (item == null) {
                item =  new HistoryItem(mHistoryType, content);
            }
            item.setCount(item.getCount()+1);
            item.setTimestamp(System.currentTimeMillis());
            writer.addOrEditItem(item);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // The button may be null, so updates are skipped in that case.
            if (mProgressButton != null) {
                mProgressButton.setProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A new Handler here is bound to the main thread's looper, so the reload callback runs
            // after this update, and load() then resets the button to 0.
            mProgressButton.setProgress(100);
            if (mCallback != null) {
                new Handler().post(mCallback);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Attendee rows toggle selection for the OK button; in the other types a click returns
        // that entry right away.
        if (mHistoryType == 4) {
            mListAdapter.selectPosition(position);
        } else {
            finish(mHistoryContents[position]);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Asks for confirmation before deleting. The entry text travels with the request so it can
        // be found again in onActivityResult under code 124.
        Bundle args = MessageDialogFragment.createBundle(getString(R.string.delete),
                getString(R.string.delete_history_message),
                getString(R.string.ok),
                getString(R.string.cancel));

        DialogActivity.open(this, 124, MessageDialogFragment.class, args,
                mHistoryContents[position]);
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    @Override
    public void callFinish() {
        // Cancelling returns no data to the caller.
        mActivity.finish(Activity.RESULT_CANCELED, null);
    }

    public void finish(String selection) {
        Intent data = new Intent();
        // The chosen text is returned under "content" with RESULT_OK; for attendees it may be
        // several comma-separated entries.
        data.putExtra("content", selection);
        mActivity.finish(Activity.RESULT_OK, data);
    }

}
