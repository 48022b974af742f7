/*
 * Copies BizTasks task lists of the LOCAL account, and their live tasks, into the app's own task
 * provider. A request first collects BizTasks list ids, then saves or updates the matching local
 * lists while collecting their ids. Last, it copies tasks list by list, pairing the two id lists
 * by index. Both passes walk the same BizTasks list query with the same filters, which keeps the
 * pairs lined up.
 */
package com.welmerel.bizcal.data.tasks;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.model.tasks.Tasklist;
import com.welmerel.bizcal.data.provider.TasksContract;

import java.util.ArrayList;
import java.util.List;

public class BizTasksInsertService extends IntentService {

    /**
     * BizTasks list ids and the app's local list ids are parallel: entry i of one maps to entry i
     * of the other.
     */
    private List<String> mBizTaskLocalTaskListIds = new ArrayList<>();
    private List<String> mBC2LocalTaskListIds = new ArrayList<>();

    public BizTasksInsertService() {
        super("BizTasksInsertService");
    }

    public static Intent getIntent(Context context) {
        return new Intent(context, BizTasksInsertService.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // One service instance handles queued intents in turn, so the lists are reset to avoid
        // carrying pairs over from an earlier request.
        mBizTaskLocalTaskListIds.clear();
        mBC2LocalTaskListIds.clear();
        getTaskListIds();
        insertLocalTaskLists();
        // Iterating over the local ids limits the loop to lists that were saved or found by
        // insertLocalTaskLists.
        for (int i = 0; i < mBC2LocalTaskListIds.size(); i++) {
            insertLocalTasks(mBizTaskLocalTaskListIds.get(i), mBC2LocalTaskListIds.get(i));
        }
    }

    /**
     * Collects BizTasks LOCAL list ids, once for each id that insertLocalTaskLists records for that list.
     */
    private void getTaskListIds() {
        Uri tasklistUri = BizTasksTables.TASKLIST_CONTENT_URI;
        String[] BIZTASKS_PROJECTION = BizTasksTables.BIZTASKS_TASKLIST_PROJECTION;
        String where = null;

        Cursor cursor = getApplication().getContentResolver().query(tasklistUri, BIZTASKS_PROJECTION,
                where, null, null);
        if(cursor != null) {
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                Tasklist tasklist = new Tasklist().fromBizTaskCursor(cursor, getApplication());
                if (tasklist.getAccountType().equals("LOCAL")) {
                    String taskListId = cursor.getString(cursor.getColumnIndex("tl_id"));
                    if (!tasklist.isPrimary()) {
                        mBizTaskLocalTaskListIds.add(taskListId);
                    } else {
                        // A primary BizTasks list maps onto every local primary list, so its id is
                        // added once per matching row. That is the same count of local ids
                        // insertLocalTaskLists adds for it, and with no local primary list it is
                        // added zero times.
                        String primaryWhere = "account_type ='LOCAL' AND " + TasksContract.Tasklists.Columns.TASKLIST_IS_PRIMARY + " = 1";
                        Cursor cursor2 = getApplication().getContentResolver().query(TasksContract.Tasklists.CONTENT_URI, null,
                                primaryWhere, null, null);
                        if (cursor2 != null) {
                            for (int j = 0; j < cursor2.getCount(); j++) {
                                mBizTaskLocalTaskListIds.add(taskListId);
                            }
                            cursor2.close();
                        }
                    }
                }
            }
            cursor.close();
        }
    }

    private void insertLocalTaskLists() {
        Uri tasklistUri = BizTasksTables.TASKLIST_CONTENT_URI;
        String[] BIZTASKS_PROJECTION = BizTasksTables.BIZTASKS_TASKLIST_PROJECTION;
        String where = null;

        Cursor cursor = getApplication().getContentResolver().query(tasklistUri, BIZTASKS_PROJECTION,
                where, null, null);
        if(cursor != null) {
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                Tasklist tasklistModel = new Tasklist().fromBizTaskCursor(cursor, getApplication());
                // A non-primary LOCAL list is saved as a new local list, and the model's id after
                // save is recorded as its pair.
                if (tasklistModel.getAccountType().equals("LOCAL") && !tasklistModel.isPrimary()) {
                    tasklistModel.save(getApplication());
                    mBC2LocalTaskListIds.add(tasklistModel.getId());
                }
                else if (tasklistModel.getAccountType().equals("LOCAL") && tasklistModel.isPrimary()){
                    where = "account_type ='LOCAL' AND " + TasksContract.Tasklists.Columns.TASKLIST_IS_PRIMARY + " = 1";
                    // A primary LOCAL list is not inserted; each existing local primary list takes
                    // its name and color instead, so the primary is merged into existing rows
                    // rather than added as another list.
                    Cursor cursor2 = getApplication().getContentResolver().query(TasksContract.Tasklists.CONTENT_URI, null,
                            where, null, null);
                    if(cursor2 != null) {
                        cursor2.moveToPosition(-1);
                        while (cursor2.moveToNext()) {
                            mBC2LocalTaskListIds.add(cursor2.getString(TasksContract.Tasklists.Columns.TASKLIST_ID.getIndex()));
                            Tasklist existingTasklist = new Tasklist().fromCursor(cursor2, getApplication());
                            existingTasklist.setName(tasklistModel.getName());
                            existingTasklist.setOriginalColor(tasklistModel.getColor());
                            existingTasklist.save(getApplication());
                        }
                        cursor2.close();
                    }
                }
            }
            cursor.close();
        }
    }

    private void insertLocalTasks(String bizTaskTaskListId, String bC2TaskListId) {
        Uri taskUri = BizTasksTables.TASKS_CONTENT_URI;
        String[] BIZTASKS_PROJECTION = BizTasksTables.BIZTASKS_TASKS_PROJECTION;
        // Only tasks not flagged deleted are copied.
        String where = "ownerList = ? AND deleted = 0";

        Cursor taskCursor = getApplication().getContentResolver().query(taskUri, BIZTASKS_PROJECTION,
                where, new String[]{String.valueOf(bizTaskTaskListId)}, null);
        if(taskCursor != null) {
            taskCursor.moveToPosition(-1);
            while (taskCursor.moveToNext()){
                Task task = new Task().fromBizTaskCursor(taskCursor, getApplication());
                // The task is pointed at the paired local list before saving, so it lands there
                // instead of under the BizTasks list id.
                task.setCollectionId(bC2TaskListId);
                task.save(getApplication(), -1, task.getId());
                // Reminder columns are read from the same cursor row, so this must run before
                // moveToNext; the reminder is attached to the saved task's item id.
                if(task.isHasReminders()) {
                    BizTasksUpdateService.saveTaskReminderFromBizTaskCursor(taskCursor, task.getItemId(), getApplication());
                }
            }
            taskCursor.close();
        }
    }
}
