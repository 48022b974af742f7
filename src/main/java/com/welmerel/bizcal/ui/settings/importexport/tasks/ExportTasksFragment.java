/*
 * Lists the device's task lists for export, sorted by name, with titles and colors taken from
 * per-list overrides in shared preferences. It then turns the user's picks into an export bundle
 * for ImportExportTasksTask and opens the progress dialog. getListViewData fills the parallel
 * arrays mTaskListsIds and mTaskListsTitles by cursor position. exportData maps the picked
 * positions back through those same arrays, so it relies on getListViewData having run first with
 * the same ordering.
 */
package com.welmerel.bizcal.ui.settings.importexport.tasks;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.ImportExportProgressDialogFragment;
import com.welmerel.bizcal.ui.dialogs.ListPickerDialogFragment;
import com.welmerel.bizcal.ui.settings.importexport.BaseExportFragment;
import com.welmerel.bizcal.ui.settings.importexport.BaseImportExportFragment;
import com.dftsoft.fopz.app.R;

public class ExportTasksFragment extends BaseExportFragment {

    private String[] mTaskListsIds;
    private String[] mTaskListsTitles;

    @Override
    public BaseImportExportFragment.ListViewData getListViewData() {
        Uri uri = TasksContract.Tasklists.CONTENT_URI;
        String[] projection = new String[]{ "tasklist_id",
                "tasklist_name",
                "tasklist_color",
                "account_name" };
        Cursor cursor = mActivity.getContentResolver().query(uri, projection, null, null, "tasklist_name ASC");
        int[] taskListsColors = null;
        if (cursor != null) {
            mTaskListsIds = new String[cursor.getCount()];
            mTaskListsTitles = new String[cursor.getCount()];
            taskListsColors = new int[cursor.getCount()];
            // Rewinding before the first row lets moveToNext visit every row, and the cursor
            // position indexes the arrays sized by getCount.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                int position = cursor.getPosition();
                mTaskListsIds[position] = cursor.getString(cursor.getColumnIndex(projection[0]));
                String taskListName = cursor.getString(cursor.getColumnIndex(projection[1]));
                int taskListColor = cursor.getInt(cursor.getColumnIndex(projection[2]));
                String accountName = cursor.getString(cursor.getColumnIndex(projection[3]));
                // The shown title is an override stored under id + account name + list name,
                // falling back to the provider's name when none is stored.
                mTaskListsTitles[position] = mActivity.getSharedPreferences("Name", Context.MODE_PRIVATE).getString(mTaskListsIds[position] + accountName + taskListName, taskListName);
                // Colors use the same scheme, but the key ends with the provider's color value
                // rather than the name.
                taskListsColors[position] = mActivity.getSharedPreferences("Color", Context.MODE_PRIVATE).getInt(mTaskListsIds[position] + accountName + taskListColor, taskListColor);
            }
            cursor.close();
        }
        // Stays null only when the cursor was null, in which case no list data is returned.
        if (mTaskListsTitles != null) {
            return new BaseImportExportFragment.ListViewData(new int[0], mTaskListsTitles, taskListsColors, true, true);
        }
        return null;
    }

    @Override
    public int getHeadline() {
        return R.string.tasks_export_choose_lists;
    }

    @Override
    public void exportData(ListPickerDialogFragment.ListAdapter listAdapter, ListPickerDialogFragment.ListAdapter optionsListAdapter) {
        int[] positions = listAdapter.getSelectedPositions();

        // With nothing picked the user only gets a toast and no export starts.
        if (positions.length == 0) {
            Toast.makeText(mActivity, R.string.tasks_export_no_tasklists_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        String[] chosenTaskListIds = new String[positions.length];
        String[] chosenTaskListTitles = new String[positions.length];

        int counter = 0;
        // Copies the picked entries in the order the adapter reports positions, keeping ids and
        // titles aligned index by index.
        for (int position : positions) {
            chosenTaskListIds[counter] = mTaskListsIds[position];
            chosenTaskListTitles[counter] = mTaskListsTitles[position];
            counter++;
        }
        // Mail is sent only when the first selected option position is 1.
        boolean sendMail = optionsListAdapter.getSelectedPositions()[0] == 1;
        Bundle bundle = ImportExportTasksTask.createExportBundle(chosenTaskListIds, chosenTaskListTitles, sendMail);
        DialogActivity.open(this, 2342, ImportExportProgressDialogFragment.class, bundle);
    }
}
