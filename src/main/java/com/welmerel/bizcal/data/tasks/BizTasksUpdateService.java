/*
 * Pushes per-list details from the BizTasks provider onto task lists and tasks already synced into
 * the app for one account. A request collects the matching BizTasks lists as two parallel id lists
 * and loads the synced list for each Google id. It then copies list colors and task fields across
 * by matching external ids. saveTaskReminderFromBizTaskCursor is also used by the insert service
 * and turns a BizTasks task row into a task reminder.
 */
package com.welmerel.bizcal.data.tasks;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.welmerel.bizcal.data.model.BaseReminder;
import com.welmerel.bizcal.data.model.sync.SyncTask;
import com.welmerel.bizcal.data.model.sync.SyncTasklist;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.model.tasks.TaskReminder;
import com.welmerel.bizcal.data.model.tasks.Tasklist;
import com.welmerel.bizcal.data.ops.TasklistLoaderHelper;
import com.welmerel.bizcal.data.provider.TasksContract;

import java.util.ArrayList;
import java.util.List;

public class BizTasksUpdateService extends IntentService {

    /**
     * The Google id and the BizTasks tl_id of the same list sit at the same index; getTaskListIds
     * fills both together.
     */
    private List<String> mBizTaskForeignTaskListIds = new ArrayList<>();
    private List<String> mBizTaskSyncTaskListIds = new ArrayList<>();

    public BizTasksUpdateService() {
        super("BizTasksUpdateService");
    }

    public static Intent getIntent(Context context, String accountName) {
        Intent intent = new Intent(context, BizTasksUpdateService.class);
        intent.putExtra("account_name", accountName);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Lists are selected by a substring match on the account name, so a name contained in
        // another account's name also selects that account's lists.
        String accountName = intent.getStringExtra("account_name");
        getTaskListIds(accountName);
        List<SyncTasklist> bizTaskTaskLists = new ArrayList<>();
        for (String id:mBizTaskForeignTaskListIds) {
            // One entry is added per id even when loading yields null, so indexes stay aligned
            // with both id lists.
            bizTaskTaskLists.add(TasklistLoaderHelper.loadSyncTaskList(getApplication(), id));
        }
        for (int i = 0; i < mBizTaskForeignTaskListIds.size(); i++) {
            // Lists with no synced counterpart are skipped entirely.
            if (bizTaskTaskLists.get(i) != null) {
                if (mBizTaskSyncTaskListIds.get(i) != null)
                    updateGoogleTaskListColor(mBizTaskSyncTaskListIds.get(i));
                // Tasks are matched using the BizTasks list id and the synced list's own id.
                updateGoogleTasks(mBizTaskSyncTaskListIds.get(i), bizTaskTaskLists.get(i).getId());
            }
        }
    }

    private void getTaskListIds(String accountName) {
        mBizTaskForeignTaskListIds.clear();
        mBizTaskSyncTaskListIds.clear();
        Uri tasklistUri = BizTasksTables.TASKLIST_CONTENT_URI;
        String[] BIZTASKS_PROJECTION = BizTasksTables.BIZTASKS_TASKLIST_PROJECTION;
        String where = null;

        Cursor cursor = getApplication().getContentResolver().query(tasklistUri, BIZTASKS_PROJECTION,
                where, null, null);
        if(cursor != null) {
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                Tasklist tasklistModel = new Tasklist().fromBizTaskCursor(cursor, getApplication());
                if (tasklistModel.getAccountName().contains(accountName)) {
                    String biztaskExternalId = cursor.getString(cursor.getColumnIndex("google_id"));
                    String syncTastListId = cursor.getString(cursor.getColumnIndex("tl_id"));
                    mBizTaskForeignTaskListIds.add(biztaskExternalId);
                    mBizTaskSyncTaskListIds.add(syncTastListId);
                }
            }
            cursor.close();
        }
    }

    /**
     * Receives a BizTasks tl_id from onHandleIntent. It reads that list's Google id and color,
     * then applies the color to every app list whose sync_external_id equals that Google id.
     */
    private void updateGoogleTaskListColor(String externalId) {
        if (externalId == null)
            return;
        String bizTaskGoogleId = null;
        int bizTasklistColor = 0;

        Uri taskListUri = BizTasksTables.TASKLIST_CONTENT_URI;
        String[] BIZTASKS_PROJECTION = BizTasksTables.BIZTASKS_TASKLIST_PROJECTION;
        String where = "tl_id = ?";

        Cursor bizTasklistCursor = getApplication().getContentResolver().query(taskListUri, BIZTASKS_PROJECTION,
                where, new String[]{externalId}, null);

        if(bizTasklistCursor != null) {
            bizTasklistCursor.moveToPosition(-1);
            // If several rows match, the last one's values are kept.
            while (bizTasklistCursor.moveToNext()) {
                bizTaskGoogleId = bizTasklistCursor.getString(bizTasklistCursor.getColumnIndex("google_id"));
                bizTasklistColor = bizTasklistCursor.getInt(bizTasklistCursor.getColumnIndex("list_color"));
            }
            bizTasklistCursor.close();
        }

        Uri bC2TasklistUri = TasksContract.Tasklists.CONTENT_URI;
        where = "sync_external_id = ?";

        Cursor bC2TasklistCursor = getApplication().getContentResolver().query(bC2TasklistUri, null,
                where, new String[]{String.valueOf(bizTaskGoogleId)}, null);

        if(bC2TasklistCursor != null) {
            bC2TasklistCursor.moveToPosition(-1);
            while (bC2TasklistCursor.moveToNext()) {
                // A color of 0, including when no BizTasks row was found, leaves the app list
                // unchanged.
                if (bizTasklistColor != 0) {
                    Tasklist bC2Tasklist = new Tasklist().fromCursor(bC2TasklistCursor, getApplication());
                    bC2Tasklist.setOriginalColor(bizTasklistColor);
                    bC2Tasklist.save(getApplication());
                }
            }
            bC2TasklistCursor.close();
        }
    }

    /**
     * Matches every synced task in the app list against every live BizTasks task of the source
     * list, comparing the BizTasks flagString1 with the synced task's external id. The cost
     * therefore grows with the product of both counts.
     */
    private void updateGoogleTasks(String bizTaskTaskListId, String bC2TaskListId) {
        Uri bizTaskTaskUri = BizTasksTables.TASKS_CONTENT_URI;
        String[] BIZTASKS_PROJECTION = BizTasksTables.BIZTASKS_TASKS_PROJECTION;
        String where = "ownerList = ? AND deleted = 0";

        Cursor taskCursor = getApplication().getContentResolver().query(bizTaskTaskUri, BIZTASKS_PROJECTION,
                where, new String[]{String.valueOf(bizTaskTaskListId)}, null);

        // BizTasks tasks are loaded into memory first, so the app-side cursor can be walked once
        // while each row is compared against all of them.
        List<Task> bizTaskTasks = new ArrayList<>();

        if(taskCursor != null) {
            taskCursor.moveToPosition(-1);
            while (taskCursor.moveToNext()){
                Task task = new Task().fromBizTaskCursor(taskCursor, getApplication());
                bizTaskTasks.add(task);
            }
            taskCursor.close();
        }

        Uri bC2TastUri = TasksContract.Tasks.CONTENT_URI;
        where = "tasklist_id = ?";

        Cursor bC2TaskCursor = getApplication().getContentResolver().query(bC2TastUri, null,
                where, new String[]{String.valueOf(bC2TaskListId)}, null);
        if (bC2TaskCursor != null) {
            bC2TaskCursor.moveToPosition(-1);
            while (bC2TaskCursor.moveToNext()) {
                for (Task biztaskTask: bizTaskTasks) {
                    SyncTask syncTask = new SyncTask().fromCursor(bC2TaskCursor, getApplication());
                    // Tasks lacking either id never match.
                    if (biztaskTask.getFlagString1() != null && syncTask.getExternalId() != null) {
                        if (biztaskTask.getFlagString1().equals(syncTask.getExternalId())) {
                            where = "task_id = ?";
                            Cursor syncTaskCursor = getApplication().getContentResolver().query(bC2TastUri, null,
                                    where, new String[]{String.valueOf(syncTask.getId())}, null);
                            if (syncTaskCursor != null) {
                                // The matched task is reloaded by task_id and takes the BizTasks
                                // contact, recurrence rule, priority, status and reminder flag;
                                // its other fields keep their app values.
                                Task task = new Task().fromCursor(syncTaskCursor, getApplication());
                                task.setLinkedContact(biztaskTask.getLinkedContact());
                                task.setRrule(biztaskTask.getRrule());
                                task.setPriority(biztaskTask.getPriority());
                                task.setStatus(biztaskTask.isStatus());
                                task.setHasReminders(biztaskTask.isHasReminders());
                                task.save(getApplication(), 2, null);
                                if(task.isHasReminders()) {
                                    where = "t_id = ?";
                                    Cursor reminderCursor = getApplication().getContentResolver().query(bizTaskTaskUri, null, where, new String[]{String.valueOf(biztaskTask.getId())}, null);
                                    if (reminderCursor != null) {
                                        reminderCursor.moveToPosition(-1);
                                        while (reminderCursor.moveToNext()) {
                                            saveTaskReminderFromBizTaskCursor(reminderCursor, task.getId(), getApplication());
                                        }
                                        reminderCursor.close();
                                    }
                                }
                                syncTaskCursor.close();
                            }
                        }
                    }
                }
            }
            bC2TaskCursor.close();
        }
    }

    /**
     * Reads the current cursor row, so the caller must have positioned it; the cursor is neither
     * moved nor closed here.
     */
    public static void saveTaskReminderFromBizTaskCursor(Cursor cursor, String taskId, Context context) {
        long time = cursor.getLong(cursor.getColumnIndex("time"));
        int daysBefore = cursor.getInt(cursor.getColumnIndex("daysbefore"));
        int state = cursor.getInt(cursor.getColumnIndex("reminderstate"));

        BaseReminder reminder = new TaskReminder();
        reminder.setItemId(taskId);
        // This reduces to daysBefore*1440 - time. For example, time 540 with daysbefore 1 gives
        // (1440-540)+1440-1440 = 900, and with daysbefore 0 it gives -540. The long time is cut to
        // int before the subtraction.
        reminder.setMinutes((1440 - (int) time) + (daysBefore * 1440) - 1440);
        ((TaskReminder) reminder).setStatus(state);
        reminder.save(context);
    }
}
