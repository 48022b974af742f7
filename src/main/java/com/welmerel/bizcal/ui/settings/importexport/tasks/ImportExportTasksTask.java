/*
 * Serializes tasks from chosen task lists to a text file and reads such a file back into one
 * target list. An export file holds the tasks as a Gson JSON array wrapped at 100 characters,
 * optionally followed by a divider line and one merged JSON array of all their reminders;
 * importData undoes the wrapping by joining lines. The static factories build the Bundle the
 * constructor reads, so the keys they set decide which mode's fields are filled. Import posts one
 * save per task to the UI thread, waits for all, then marks parents done whose subtasks are all
 * done.
 */
package com.welmerel.bizcal.ui.settings.importexport.tasks;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.model.tasks.TaskReminder;
import com.welmerel.bizcal.data.ops.TaskLoaderHelper;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.ui.settings.importexport.BaseAsyncTask;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

public class ImportExportTasksTask extends BaseAsyncTask {

    /**
     * Created by initFileStream; null when the file cannot be opened, which makes exportData skip
     * writing.
     */
    private BufferedOutputStream mOut;
    /**
     * Set by any read or JSON failure in importData and reported by importFinished.
     */
    private boolean mImportFailure;
    private int mMaxTasks;

    private String[] mChosenTasklistIds;
    private String[] mChosenTasklistTitles;
    private String mFilePath;
    private String mTaskListId;
    /**
     * Id of the most recently saved new parent task; later new subtasks are attached to it, so
     * subtasks must follow their parent in the file.
     */
    private String mParentTaskId = null;
    /**
     * Target of the last initFileStream call, mailed by exportFinished.
     */
    private File mFile;

    /**
     * The newlines put the divider on its own line, so readLine in importData returns exactly
     * JSON_DIVIDER_IMPORT.
     */
    private static final String JSON_DIVIDER_EXPORT = "\n****///****\n";
    private static final String JSON_DIVIDER_IMPORT = "****///****";

    private static final String KEY_EXPORT_TASKLIST_IDS = "tasklist_ids";
    private static final String KEY_EXPORT_TASKLIST_TITLES = "tasklist_titles";
    private static final String KEY_IMPORT_FILE_PATH = "file_path";
    private static final String KEY_IMPORT_TASKLIST_ID = "tasklist_id";


    public ImportExportTasksTask(Activity activity, Bundle bundle) {
        super(activity, bundle);
        // Only the export or the import keys are present, depending on which factory built the
        // bundle; the others read as null.
        mChosenTasklistIds = bundle.getStringArray(KEY_EXPORT_TASKLIST_IDS);
        mChosenTasklistTitles = bundle.getStringArray(KEY_EXPORT_TASKLIST_TITLES);
        mFilePath = bundle.getString(KEY_IMPORT_FILE_PATH);
        mTaskListId = bundle.getString(KEY_IMPORT_TASKLIST_ID);
    }

    private static Bundle createBundle(boolean export) {
        Bundle bundle = new Bundle();
        int toastTitle = export ? R.string.tasks_export : R.string.tasks_import;
        bundle.putBoolean("importData", export);
        bundle.putString("async_task", ImportExportTasksTask.class.getName());
        bundle.putInt("title_id", toastTitle);
        bundle.putBoolean("indeterminate_bar", true);
        bundle.putInt("result_import_success_id", R.plurals.task_import_finished);
        bundle.putInt("result_import_invalid_file_id", R.string.tasks_import_file_invalid);
        bundle.putInt("result_export_success_id", R.plurals.task_export_finished);
        return bundle;
    }

    public static Bundle createExportBundle(String[] taskListIds, String[] taskListTitles, boolean sendMail) {
        Bundle bundle = createBundle(true);
        bundle.putStringArray(KEY_EXPORT_TASKLIST_IDS, taskListIds);
        bundle.putStringArray(KEY_EXPORT_TASKLIST_TITLES, taskListTitles);
        bundle.putBoolean("email", sendMail);
        return bundle;
    }

    public static Bundle createImportBundle(String filePath, String tasklistId) {
        Bundle bundle = createBundle(false);
        bundle.putString(KEY_IMPORT_FILE_PATH, filePath);
        bundle.putString(KEY_IMPORT_TASKLIST_ID, tasklistId);
        return bundle;
    }

    @Override
    protected void exportData() {
        ArrayList<BaseItem> tasks = getTasksFromTasklists(mChosenTasklistIds);
        if (tasks == null || tasks.size() == 0) {
            noItemsToExport();
            return;
        } else {
            String jsonTasks = Util.getGson().toJson(tasks);
            StringBuilder builder = new StringBuilder();
            // wrap the JSON every 100 characters
            for (int i = 0; i < jsonTasks.length(); i++) {
                // Example: a 250-character string gets newlines after characters 100 and 200;
                // importData joins lines without separators, restoring the original.
                if (i > 0 && i % 100 == 0) {
                    builder.append("\n");
                }
                builder.append(jsonTasks.charAt(i));
            }
            String jsonTaskReminders = "";
            int reminderCounter = 0;


            // merge the reminder arrays of all tasks into one JSON array
            for (BaseItem task : tasks) {
                // Each task's reminders serialize as a JSON array; the first keeps its '[' and
                // every one loses its ']' and gains a comma. Example: [{a}] and [{b}] give
                // "[{a},{b}," which becomes "[{a},{b}]" below. A later task with an empty list
                // adds a lone comma, leaving ",," that importData collapses.
                if (task.isHasReminders()) {
                    String reminders = Util.getGson().toJson(task.getReminders(mActivity.getContentResolver()));
                    if (reminderCounter > 0) {
                        reminders = reminders.substring(1);
                    }
                    String oneReminder = reminders.substring(0, reminders.length() - 1) + ",";
                    jsonTaskReminders = jsonTaskReminders + oneReminder;
                    reminderCounter++;
                }
            }
            if (jsonTaskReminders.length() > 0) {
                builder.append(JSON_DIVIDER_EXPORT);
                // Drops the trailing comma before the array is closed; the regex then inserts a
                // newline after each full 100-character run.
                jsonTaskReminders = jsonTaskReminders.substring(0, jsonTaskReminders.length() - 1);
                jsonTaskReminders = jsonTaskReminders.replaceAll("(.{100})", "$1\n");
                builder.append(jsonTaskReminders);
                builder.append("]");
            }

            // Writes to BusinessCalendar2 on external storage unless mailing, in which case the
            // file goes to the app's private sharedEvents folder.
            initFileStream(!sendMail(), mChosenTasklistTitles);

            if (mOut != null) {
                try {
                    mOut.flush();
                    // getBytes uses the platform default charset, which on Android is UTF-8,
                    // matching the reader in importData.
                    mOut.write(builder.toString().getBytes());
                } catch (IOException e) {
                    LogUtil.logException(e);
                } finally {
                    try {
                        mOut.close();
                    } catch (IOException e) {
                        LogUtil.logException(e);
                    }
                }
            }
        }
        // Only reached with a non-empty list, since the empty case returns above.
        progressChanged(tasks.size());
    }

    @Override
    protected int exportFinished(boolean sendMail) {
        // Mails the file written by exportData; the returned code depends only on sendMail.
        if (sendMail) {
            startMail(mFile);
        }
        return sendMail ? -8 : -9;
    }

    @Override
    protected void importData() {
        // A null path leaves reader null, so both loops are skipped and the empty strings go on to
        // parsing.
        File importFile = null;
        if (mFilePath != null) {
            importFile = new File(mFilePath);
        }

        String jsonTasks = "";
        String jsonReminders = "";
        BufferedReader reader = null;
        try {
            if (importFile != null) {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(importFile), "UTF-8"));
            }
            String jsonLine = null;
            if (reader != null) {
                jsonLine = reader.readLine();
            }
            // tasks come before the divider, reminders after it
            while (jsonLine != null) {
                if (!jsonLine.equals(JSON_DIVIDER_IMPORT)) {
                    jsonTasks = jsonTasks + jsonLine;
                    jsonLine = reader.readLine();
                } else {
                    break;
                }
            }
            // Continues from the divider line itself, which is skipped, as are any later divider
            // lines.
            while (jsonLine != null) {
                if (!jsonLine.equals(JSON_DIVIDER_IMPORT)) {
                    jsonReminders = jsonReminders + jsonLine;
                }
                jsonLine = reader.readLine();
            }
            if (reader != null) {
                reader.close();
            }
        } catch (IOException e) {
            LogUtil.logException(e);
            mImportFailure = true;
            return;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LogUtil.logException(e);
                }
            }
        }
        Task[] tasks;
        TaskReminder[] taskReminders = null;
        try {
            JsonParser parser = new JsonParser();
            // Cuts anything after the last ']'; with no reminder section lastIndexOf gives -1 and
            // the string stays empty.
            jsonReminders = jsonReminders.substring(0, jsonReminders.lastIndexOf("]") + 1);
            // Both sections are validated first, so a malformed reminder section fails the whole
            // import, unlike the lenient reminder parse below.
            parser.parse(jsonReminders);
            parser.parse(jsonTasks);
            Task[] parsedTasks = Util.getGson().fromJson(jsonTasks, Task[].class);
            if (parsedTasks == null) {
                mImportFailure = true;
                return;
            }
            // mMaxTasks is the count later passed to progressChanged.
            mMaxTasks = parsedTasks.length;
        } catch (JsonSyntaxException e) {
            LogUtil.logException(e);
            mImportFailure = true;
            return;
        }
        tasks = Util.getGson().fromJson(jsonTasks, Task[].class);
        // Collapses runs of two or more commas into one, removing the gaps left by tasks whose
        // reminder lists were empty at export.
        String reminderPattern = Pattern.compile("[,]{2,}").pattern();
        jsonReminders = jsonReminders.replaceAll(reminderPattern, ",");
        try {
            // On a syntax error taskReminders stays null and the tasks are imported without
            // reminders.
            taskReminders = Util.getGson().fromJson(jsonReminders, TaskReminder[].class);
        } catch (JsonSyntaxException e) {
            //ignore
        }

        final TaskReminder[] reminders = taskReminders;
        // Loaded once before any save, so tasks added by this import are never matched against
        // each other.
        final ArrayList<BaseItem> tasklistsFromSelectedTasklist = getTasksFromTasklist(new String[]{ mTaskListId });

        // One count per task; countDown sits in finally so await returns even if a save throws.
        // await must run off the UI thread or the posted saves could never run. Saves run in
        // posting order, which keeps each subtask after the parent that set mParentTaskId.
        final CountDownLatch savesDone = new CountDownLatch(tasks.length);
        for (final Task task : tasks) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        saveTask(task, reminders, tasklistsFromSelectedTasklist, mTaskListId);
                    } finally {
                        savesDone.countDown();
                    }
                }
            });
        }

        // Runs once the posted saves have finished.
        try {
            savesDone.await();
        } catch (InterruptedException e) {
            LogUtil.logException(e);
        }
        // Runs after every save has finished, so the reload sees the imported tasks.
        validatingDoneTasks(new String[] { mTaskListId });
        progressChanged(mMaxTasks);
    }

    @Override
    protected int importFinished() {
        return mImportFailure ? -1 : -5;
    }

    private ArrayList<BaseItem> getTasksFromTasklists(String[] taskListsIds) {
        String tasksSelection = TaskLoaderHelper.getTaskSelection(taskListsIds, false, true, false, null, true);
        Cursor tasksCursor = mActivity.getContentResolver().query(TasksContract.Tasks.CONTENT_URI, null, tasksSelection, null, null);
        ArrayList<BaseItem> tasks = new ArrayList<>();
        // A null cursor yields an empty list rather than null.
        if (tasksCursor != null) {

            tasks = TaskLoaderHelper.getTasksFromCursor(mActivity, tasksCursor, true, false, true);
            tasksCursor.close();
        }
        return tasks;
    }

    private void initFileStream(boolean isLocalFileStream, String[] taskListTitles) {
        File dir;
        if (isLocalFileStream) {
            dir = new File(Environment.getExternalStorageDirectory().toString() + "/BusinessCalendar2/");
        } else {
            dir = new File(mActivity.getApplicationContext().getFilesDir(), "sharedEvents");
        }
        dir.mkdirs();

        String title = "";
        // Example: lists Work and Home give "Work-Home-", cut to 80 characters, then
        // "Work-Home--yyyy-MM-dd--HH-mm-ss.bc2t" filled with the current time.
        for (String taskListTitle : taskListTitles) {
            title = title + taskListTitle;
            title = title + "-";
        }
        if (title.length() > 80) {
            title = title.substring(0, 80);
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd--HH-mm-ss", Locale.US);
        String formattedDate = dateFormat.format(new Date());
        title = title + "-" + formattedDate + ".bc2t";
        mFile = new File(dir, title);
        // Reset first so a failed open leaves mOut null instead of a stream from an earlier call.
        mOut = null;
        try {
            mOut = new BufferedOutputStream(new FileOutputStream(mFile));
        } catch (FileNotFoundException e) {
            LogUtil.logException(e);
        }
    }

    private ArrayList<BaseItem> getTasksFromTasklist(String[] taskListIds) {
        String tasksSelection = TaskLoaderHelper.getTaskSelection(taskListIds, false, true, false, null, true);
        Cursor tasksCursor = mActivity.getContentResolver().query(TasksContract.Tasks.CONTENT_URI, null, tasksSelection, null, null);
        ArrayList<BaseItem> tasks = new ArrayList<>();
        if (tasksCursor != null) {

            tasks = TaskLoaderHelper.getTasksFromCursor(mActivity, tasksCursor, true, false, true);
            tasksCursor.close();
        }
        return tasks;
    }

    /**
     * Title, list name, account id and description must all be equal for an imported task to count
     * as already present.
     */
    private boolean compareTasks(Task currentTask, Task importedTask) {
        return currentTask.getTitle().equals(importedTask.getTitle()) &&
                currentTask.getCollectionName().equals(importedTask.getCollectionName()) &&
                currentTask.getAccountId().equals(importedTask.getAccountId()) &&
                currentTask.getDescription().equals(importedTask.getDescription());
    }

    /**
     * Matching existing tasks take the imported schedule, priority, status and related fields and
     * are saved in place; otherwise the task is saved as new into the target list. Reminders are
     * copied only when the file task has them and it is either new or a matched task has none. If
     * several tasks match, each is updated and updatedItemId keeps the last one.
     */
    private void saveTask(Task importedTasks, TaskReminder[] reminders, ArrayList<BaseItem> tasks, String selection) {
        boolean inCollection = false;
        boolean hasReminder = false;
        String oldItemId = "";
        String updatedItemId = "";
        // update matching tasks that already exist in the target list
        for (BaseItem baseItem : tasks) {
            Task item = (Task) baseItem;
            if (compareTasks(item, importedTasks)) {
                if (importedTasks.isHasReminders()) {
                    if (item.getReminders(mActivity.getContentResolver()).size() == 0) {
                        // The file's item id, not the local one, is what keys the reminders in the
                        // file.
                        oldItemId = importedTasks.getItemId();
                        hasReminder = true;
                    }
                }
                item.setLocation(importedTasks.getLocation());
                item.setLinkedContact(importedTasks.getLinkedContact());
                item.setDtstart(importedTasks.getDtstart());
                item.setAllDay(importedTasks.isAllDay());
                item.setRrule(importedTasks.getRrule());
                item.setPriority(importedTasks.getPriority());
                item.setStatus(importedTasks.isStatus());
                item.setTimeZone(importedTasks.getTimeZone());
                item.save(mActivity, 2, null);

                updatedItemId = item.getItemId();
                inCollection = true;
            }
        }

        if (!inCollection) {

            if (importedTasks.isHasReminders()) {
                oldItemId = importedTasks.getItemId();
                hasReminder = true;
            }

            // A new top-level task with subtasks records its id for the subtasks that follow; any
            // task with a parent id is re-parented to that recorded id, which is null if no such
            // parent came before it.
            if (importedTasks.getParentTaskId() == null && !importedTasks.isHasSubTasks()) {
                importedTasks.setCollectionId(selection);

                importedTasks.save(mActivity, -1, null);
            } else if (importedTasks.getParentTaskId() == null && importedTasks.isHasSubTasks()) {
                importedTasks.setCollectionId(selection);

                importedTasks.save(mActivity, -1, null);

                mParentTaskId = importedTasks.getId();
            } else {
                importedTasks.setCollectionId(selection);
                importedTasks.setParentTaskId(mParentTaskId);
                importedTasks.save(mActivity, -1, null);
            }
        }
        if (hasReminder) {
            if (reminders != null) {
                saveReminder(reminders, importedTasks, inCollection, oldItemId, updatedItemId);
            }
        }
    }

    /**
     * Copies each file reminder whose item id equals the task's id in the file onto a fresh
     * reminder tied to the new task's item id, or to the updated existing task's id.
     */
    private void saveReminder(TaskReminder[] reminders, Task importedTasks, boolean inCollection, String oldItemId, String updatedItemId) {
        for (TaskReminder reminder : reminders) {
            if (reminder.getItemId().equals(oldItemId)) {
                TaskReminder taskReminder = new TaskReminder();
                if (!inCollection) {
                    taskReminder.setItemId(importedTasks.getItemId());
                } else {
                    taskReminder.setItemId(updatedItemId);
                }
                taskReminder.setMethod(reminder.getMethod());
                taskReminder.setMinutes(reminder.getMinutes());
                taskReminder.setAlarmTime(reminder.getAlarmTime());
                taskReminder.setSnoozedMinutes(reminder.getSnoozedMinutes());
                taskReminder.setStatus(reminder.getStatus());
                taskReminder.save(mActivity);
            }
        }
    }

    // marks parent tasks as done when all of their subtasks are done
    private void validatingDoneTasks(String[] taskListId) {
        try {
            // Waits one second before reloading the list.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            LogUtil.logException(e);
        }
        ArrayList<BaseItem> tasks = getTasksFromTasklist(taskListId);
        for (BaseItem baseItem : tasks) {
            Task task = (Task) baseItem;
            if (task.isHasSubTasks()) {
                // A parent whose subtask list is empty keeps parentDone true and is also marked
                // done.
                boolean parentDone = true;
                for (Task subTask : task.getSubTasks()) {
                    if (!subTask.isStatus()) {
                        parentDone = false;
                        break;
                    }
                }
                if (parentDone) {
                    task.saveStatus(mActivity, true);
                }
            }
        }
    }
}
