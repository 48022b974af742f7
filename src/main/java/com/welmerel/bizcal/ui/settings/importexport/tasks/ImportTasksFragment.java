/*
 * Adds a destination spinner of task lists, sorted by name, to the base import screen and starts
 * the task import into the chosen list. Checking the create-local option opens a dialog for a new
 * local task list; when it reports a saved list, onActivityResult reloads the lists and selects
 * the new one by name. importData hands the picked file path and the selected list's id to
 * ImportExportTasksTask through the progress dialog. The spinner position is saved in the instance
 * state and restored when the view is rebuilt.
 */
package com.welmerel.bizcal.ui.settings.importexport.tasks;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.tasks.Tasklist;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.misc.BaseCollectionAdapter;
import com.welmerel.bizcal.ui.dialogs.CalendarEditDialogFragment;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.ImportExportProgressDialogFragment;
import com.welmerel.bizcal.ui.settings.importexport.BaseImportFragment;
import com.welmerel.bizcal.ui.settings.importexport.FileBaseAdapter;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;

public class ImportTasksFragment extends BaseImportFragment {

    /**
     * Filled as a side effect of loadTaskLists; onActivityResult relies on that while ignoring the
     * return value.
     */
    private Tasklist[] mTasklists;

    private static final String KEY_TASK_LIST_SPINNER_SELECTION = "spinner_selection";
    public static final String TASKS_EXTENSION = ".bc2t";
    private static final int REQUEST_CODE_CREATE_TASK_LIST = 327;

    private LinearLayout mTaskListSpinnerLayout;
    private CheckBox mCbCreateLocal;

    private Spinner mTaskListSpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);

        LinearLayout layout = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.import_destination_spinner_layout, container, false);
        // Landscape puts the destination block first in the right column; portrait inserts it as
        // the second child of the root.
        if (Util.isLandscape(mActivity)) {
            mRightColumnLayout.addView(layout, 0);
        } else {
            rootView.addView(layout, 1);
        }

        TextView importHeadline = (TextView) layout.findViewById(R.id.import_destination_headline);
        TextView createCalendarText = (TextView) layout.findViewById(R.id.calendar_task_import_create_calendar_or_tasklist);
        mTaskListSpinner = (Spinner) layout.findViewById(R.id.import_destination_spinner);
        mTaskListSpinnerLayout = (LinearLayout) layout.findViewById(R.id.import_destination_spinner_layout);
        mCbCreateLocal = (CheckBox) layout.findViewById(R.id.calendars_import_create_local_cb);
        View createCalendarLayout = layout.findViewById(R.id.calendars_import_create_local_field);

        importHeadline.setText(R.string.tasks_import_into);
        createCalendarText.setText(R.string.tasks_import_create_new_tasklist);
        createCalendarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the row toggles the box, and the dialog opens only when the click
                // checks it; onActivityResult unchecks it once a created list is found or the
                // dialog is cancelled.
                mCbCreateLocal.setChecked(!mCbCreateLocal.isChecked());
                if (mCbCreateLocal.isChecked()) {
                    createCalendarClick();
                }
            }
        });

        mTaskListSpinner.setAdapter(new BaseCollectionAdapter(mActivity, loadTaskLists()));
        mTaskListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The layout background follows the selected list's color.
                BaseCollection calendarListEntry = (BaseCollection) mTaskListSpinner.getSelectedItem();
                mTaskListSpinnerLayout.setBackgroundColor(calendarListEntry.getColor());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        if (savedInstanceState != null) {
            mTaskListSpinner.setSelection(savedInstanceState.getInt(KEY_TASK_LIST_SPINNER_SELECTION));
        }

        // Colors the layout for the initial or restored selection as well; the item is null when
        // there are no lists.
        BaseCollection selectedTaskList = (BaseCollection) mTaskListSpinner.getSelectedItem();
        if (selectedTaskList != null) {
            mTaskListSpinnerLayout.setBackgroundColor(selectedTaskList.getColor());
        }

        return rootView;
    }

    @Override
    protected void importData(FileBaseAdapter adapter) {
        // Assumes a list is selected; its id becomes the import target.
        Bundle bundle = ImportExportTasksTask.createImportBundle(adapter.getFilePath(adapter.getSelectedPosition()), ((BaseCollection) mTaskListSpinner.getSelectedItem()).getId());
        DialogActivity.open(this, 2342, ImportExportProgressDialogFragment.class, bundle);
    }

    @Override
    protected String[] searchFileExtensions() {
        // Matches the extension initFileStream gives exported files.
        return new String[] { TASKS_EXTENSION };
    }

    @Override
    protected boolean fileSelected(String absolutePath) {
        // Accepts every chosen file.
        return true;
    }

    @Override
    protected int getHeadline() {
        return R.string.task_files;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_CREATE_TASK_LIST) {
            if (resultCode == Activity.RESULT_OK) {

                // Only a saved-collection result reloads; other OK results leave the spinner as it
                // is.
                if (intent.getAction().equals("action_save_calendar")) {

                    loadTaskLists();
                    mTaskListSpinner.setAdapter(new BaseCollectionAdapter(mActivity, mTasklists));

                    Tasklist createdCalendar = Util.getGson().fromJson(intent.getStringExtra("extra_collection"), Tasklist.class);
                    // Selects the first list whose name equals the created one; if none matches,
                    // the box stays checked.
                    for (int i = 0; i < mTasklists.length; i++) {
                        if (mTasklists[i].getName().equals(createdCalendar.getName())) {
                            mTaskListSpinner.setSelection(i);
                            mCbCreateLocal.setChecked(false);
                            break;
                        }
                    }
                }
            } else {
                // Cancelling the new-list dialog only clears the create box.
                mCbCreateLocal.setChecked(false);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView to restore the selection.
        outState.putInt(KEY_TASK_LIST_SPINNER_SELECTION, mTaskListSpinner.getSelectedItemPosition());
    }

    private BaseCollection[] loadTaskLists() {
        Cursor cursor = getTaskListCursor(null, "tasklist_name ASC");
        // Returns null and leaves mTasklists unchanged when the query yields no cursor.
        if (cursor != null) {
            cursor.moveToPosition(-1);
            ArrayList<BaseCollection> list = new ArrayList<>();

            while (cursor.moveToNext()) {
                Tasklist tasklist = new Tasklist();
                tasklist.fromCursor(cursor, mActivity);
                list.add(tasklist);
            }
            cursor.close();

            mTasklists = list.toArray(new Tasklist[list.size()]);
            return mTasklists;
        }
        return null;
    }

    private Cursor getTaskListCursor(String selection, String sortOrder) {
        Uri uri = TasksContract.Tasklists.CONTENT_URI;
        return mActivity.getContentResolver().query(uri, null, selection, null, sortOrder);
    }

    public void createCalendarClick() {
        // Preset as a local task list, then opened in the edit dialog under
        // REQUEST_CODE_CREATE_TASK_LIST so onActivityResult receives the outcome.
        Tasklist collection = new Tasklist();
        collection.setAccountId("local_account");
        collection.setAccountName(getString(R.string.local_tasklist));
        collection.setAccountType("LOCAL");
        collection.setFavorite(100);

        Bundle bundle = CalendarEditDialogFragment.createBundle(collection, false);
        DialogActivity.open(this, REQUEST_CODE_CREATE_TASK_LIST, CalendarEditDialogFragment.class, bundle);
    }
}
