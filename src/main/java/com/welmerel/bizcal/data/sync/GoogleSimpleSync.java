/*
 * Pushes local tasklists and tasks to the Google Tasks API and writes items fetched from that API
 * back into the local tasks provider. Each instance serves one kind, "kind_tasklist" or
 * "kind_task", and its public write methods return early for the other kind, so a caller can offer
 * every remote item to every instance. syncItems walks the items filled by getItems, then patches,
 * inserts or deletes each remote copy and clears the local sync state. writeTaskList and writeTask
 * work in the other direction: they match local rows by sync_external_id and leave rows with a
 * nonzero sync_changed_flag as they are. Remote parent ids are turned into local ones through
 * getTaskId and getTopLevelParentId.
 */
package com.welmerel.bizcal.data.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.welmerel.bizcal.data.model.sync.SyncItem;
import com.welmerel.bizcal.data.model.sync.SyncTask;
import com.welmerel.bizcal.data.model.sync.SyncTasklist;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.SyncUtil;
import com.google.api.client.util.Data;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

public class GoogleSimpleSync<T extends SyncItem<T>> extends AbstractSimpleSync<T> {

	/**
	 * Used only to report IOExceptions from upload calls, so they are counted in the runner's
	 * SyncResult.
	 */
	private final GoogleSyncRunner syncRunner;

	public GoogleSimpleSync(GoogleSyncRunner syncRunner, ContentResolver contentResolver, Uri uri, String kind, T emptyItems, Class<T> type) {
		super(contentResolver, uri, kind, emptyItems, type);
		this.syncRunner = syncRunner;
	}

	@Override
	protected Uri getUri(Uri uri) {
		// Adds caller_is_sync_adapter=google to the URI. Every insert, update and delete in this
		// class goes through it, while lookups use getNoneUri from the base class.
		return uri.buildUpon().appendQueryParameter("caller_is_sync_adapter", "google").build();
	}

	/**
	 * Each item is cast to the subclass that matches kind without a check, so items must hold only
	 * that type. Any other kind does nothing.
	 */
	public void syncItems(Tasks tasks, Context context) {
		if (kind.equals("kind_tasklist")) {
			for (SyncItem item : items) {
               syncTasklist(tasks, (SyncTasklist) item);
			}
		} else if (kind.equals("kind_task")) {
			for (SyncItem item : items) {
				syncTask(tasks, (SyncTask) item, context);
			}
		}
	}

	private void syncTasklist(Tasks tasks, SyncTasklist syncTasklist) {
		// Records which remote call was attempted last, so the error tag reads like
		// syncUp-tasklist-insert. It stays "unknown" only if the failure comes before a call is
		// chosen.
		String what = "unknown";
        try {
            // A live list is patched when it already has a remote id and inserted otherwise. The
            // new remote id is stored on the item so clearItemSyncState receives it.
            if (!syncTasklist.isDeleted()) {
                TaskList list = new TaskList();
                list.setTitle(syncTasklist.getName());

				if (syncTasklist.getExternalId() != null) {
					what = "patch";
					tasks
							.tasklists()
							.patch(syncTasklist.getExternalId(), list)
							.execute();
				} else {
					what = "insert";
					TaskList result = tasks
							.tasklists()
							.insert(list)
							.execute();
					syncTasklist.setExternalId(result.getId());
				}
            } else if (syncTasklist.getExternalId() != null) {
				// A deleted list is removed remotely only if it was ever uploaded. A 404 means it
				// is already gone and counts as success; any other error is rethrown to the outer
				// handler.
				try {
					what = "delete";
					tasks
							.tasklists()
							.delete(syncTasklist.getExternalId())
							.execute();
				} catch (IOException e1) {
					if (!SyncUtil.is404NotFound(e1)) {
						throw e1;
					}
				}
			}

			// Reached only when the remote call succeeded or none was needed, as for a deleted
			// list that was never uploaded. On IOException this is skipped and the local sync
			// state stays as it was.
			clearItemSyncState(syncTasklist.getId(), syncTasklist.getExternalId(), syncTasklist.isDeleted());

		} catch (IOException e) {
            syncRunner.handleIOException(e, "syncUp-tasklist-" + what);
		}
	}

	private void syncTask(Tasks tasks, SyncTask syncTask, Context context) {
		// A task whose list has no remote id yet is skipped and keeps its pending state.
		if (syncTask.getExternalTasklistId() == null) {
			return;
		}

		String what = "unknown";
		try {
			// Trashed tasks are handled like deleted ones: they are removed remotely if they were
			// uploaded, otherwise nothing is sent.
			if (!syncTask.isDeleted() && !syncTask.isTrashed()) {
				Task task = new Task();
				task.setTitle(syncTask.getTitle());
				// The plain description is sent unless a linked contact or emoticon is set; in
				// that case EventUtil folds both into the notes text.
				if (syncTask.getLinkedContact() == null && syncTask.getEmoticon() == 0) {
					task.setNotes(syncTask.getDescription());
				} else {
                    task.setNotes(EventUtil.emoticonLinkedContactToDescription(context,
                            syncTask.getDescription(), syncTask.getEmoticon(), syncTask.getLinkedContact()));
				}
				// The Julian end day becomes year, month and day, with the month shifted to
				// Calendar's zero-based form. For example, [Y, 3, 15] sets month index 2, day 15,
				// at midnight UTC.
				int[] endDayArray = DateTimeUtil.julianToGregorian(syncTask.getEndDay());
				Calendar endDay = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				endDay.set(endDayArray[0], endDayArray[1] - 1, endDayArray[2]);
				DateTimeUtil.setToMidnight(endDay);

				// A dtstart at or past this fixed cutoff sends a null due, which clears the remote
				// due date; earlier tasks get the end day.
				if (syncTask.getDtstart() >= 4102441200000L) {
					task.setDue(Data.NULL_DATE_TIME);
				} else {
					task.setDue(new DateTime(endDay.getTimeInMillis()));
				}

				task.setStatus(syncTask.isStatus() ? "completed" : "needsAction");
				// A completed task is stamped with the upload time, not its local completion time.
				// An open task sends an explicit null so any remote completion time is cleared.
				task.setCompleted(syncTask.isStatus() ? new DateTime(System.currentTimeMillis()) : Data.NULL_DATE_TIME);

				if (syncTask.getExternalId() != null) {
					what = "patch";
					tasks
							.tasks()
							.patch(syncTask.getExternalTasklistId(), syncTask.getExternalId(), task)
							.execute();
				} else {
					// Inserts the task under its parent's remote id. getGoogleTaskId gives null
					// for a top-level task or for a parent without a remote id.
					what = "insert";
					Task result = tasks
							.tasks()
							.insert(syncTask.getExternalTasklistId(), task)
							.setParent(getGoogleTaskId(syncTask.getParentTaskId()))
							.execute();
					syncTask.setExternalId(result.getId());
				}
			} else if (syncTask.getExternalId() != null) {
				// Same 404 rule as for lists: a task already gone remotely still counts as
				// deleted.
				try {
					what = "delete";
					tasks
							.tasks()
							.delete(syncTask.getExternalTasklistId(), syncTask.getExternalId())
							.execute();
				} catch (IOException e1) {
					if (!SyncUtil.is404NotFound(e1)) {
						throw e1;
					}
				}
			}

			// Passes both the deleted and the trashed flag to the base class. This step is skipped
			// when a remote call fails.
			clearItemSyncState(syncTask.getId(), syncTask.getExternalId(), syncTask.isDeleted(), syncTask.isTrashed());
		} catch (IOException e) {
            syncRunner.handleIOException(e, "syncUp-task-" + what);
		}
	}

	/**
	 * Returns the local tasklist_id of the written list. It returns null when this is not the
	 * tasklist sync, when deleted is true, or when no row matched and deleted was set.
	 */
	public String writeTaskList(TaskList taskList, String accountId, boolean deleted, boolean primary) {
		if (!kind.equals("kind_tasklist")) {
			return null;
		}

        String taskListId = null;

        String selection = "sync_external_id= ?";
        String[] selectionArgs = { taskList.getId() };
		Cursor cursor = mContentResolver.query(getNoneUri(TasksContract.Tasklists.CONTENT_URI),
                null, selection, selectionArgs, null);

        // Only the first row with this remote id is used.
        if (cursor.moveToFirst()) {
			int syncChangedFlag = cursor.getInt(cursor.getColumnIndex("sync_changed_flag"));
			String id = cursor.getString(cursor.getColumnIndex("tasklist_id"));
			Uri uri = getUri(Uri.withAppendedPath(TasksContract.Tasklists.CONTENT_URI, id));

			// A remote deletion removes the local row even if it has unsynced local edits.
			if (deleted) {
				mContentResolver.delete(uri, selection, selectionArgs);
			} else if (syncChangedFlag == 0) {
                // Remote values overwrite the row only when it has no pending local change.
                // Otherwise the row is left untouched and only its id is returned.
                ContentValues values = new ContentValues();
                values.put("tasklist_name", taskList.getTitle());
                values.put("sync_external_id", taskList.getId());
                values.put("tasklist_is_primary", primary ? 1 : 0);
                values.put("sync_changed_flag", 0);
                values.put("sync_deleted_flag", 0);
                mContentResolver.update(uri, values, selection, selectionArgs);
                taskListId = cursor.getString(cursor.getColumnIndex("tasklist_id"));
            } else {
                taskListId = cursor.getString(cursor.getColumnIndex("tasklist_id"));
            }

		} else if (!deleted) {
            // An unknown remote list gets a new row with a random UUID as tasklist_id and fixed
            // defaults for the other columns. The id is read back from values because the URI
            // returned by insert is not used.
            ContentValues values = new ContentValues();
            values.put("account_id", accountId);
            values.put("tasklist_id", UUID.randomUUID().toString());
            values.put("sync_external_id", taskList.getId());
            values.put("tasklist_name", taskList.getTitle());
            values.put("tasklist_color", -15292571);
            values.put("tasklist_timezone", TimeZone.getDefault().getID());
            values.put("tasklist_visibility", 1);
            values.put("tasklist_favorite", -1);
            values.put("tasklist_access_level", 700);
            values.put("tasklist_is_primary", primary ? 1 : 0);
            values.put("tasklist_custom_notification_channel_version", 0);
            values.put("sync_changed_flag", 0);
            values.put("sync_deleted_flag", 0);
            mContentResolver.insert(getUri(TasksContract.Tasklists.CONTENT_URI), values);
            taskListId = values.getAsString("tasklist_id");
		}

		cursor.close();
        return taskListId;
	}

	/**
	 * Writes one remote task into the given local tasklist, matched by sync_external_id. Nothing
	 * happens unless this instance is the task sync.
	 */
	public void writeTask(Task task, String tasklistId) {
		if (!kind.equals("kind_task")) {
			return;
		}
		String selection = TasksContract.Tasks.Columns.TASKS_SYNC_EXTERNAL_ID.getName() + "= ?";
		String[] taskSelectionArgs = new String[] { task.getId() };
		Cursor cursor = mContentResolver.query(getNoneUri(TasksContract.Tasks.CONTENT_URI),
				null, selection, taskSelectionArgs, null);
		if (cursor.moveToFirst()) {
			int syncChangedFlag = cursor.getInt(cursor.getColumnIndex("sync_changed_flag"));
			String id = cursor.getString(cursor.getColumnIndex("task_id"));
			String parentId = cursor.getString(cursor.getColumnIndex("task_parent_id"));

			// A remote deletion trashes the local task through the trash URI, whatever its
			// sync_changed_flag.
			if (task.getDeleted() != null && task.getDeleted()) {
				Uri uri = getUri(TasksContract.Tasks.getContentUriTrash(tasklistId, id, parentId, true));
				mContentResolver.update(uri, null, null, null);
			} else if (syncChangedFlag == 0) {
				// For a timed task, the stored minute of day and the task's zone are kept; the
				// remote due value supplies only the date.
				int allDay = cursor.getInt(cursor.getColumnIndex("task_allday"));
				String timezone = cursor.getString(cursor.getColumnIndex("task_timezone"));
				long dueDate = Long.MAX_VALUE;

				if (allDay == 0 && task.getDue() != null) {
					int dueMinutes = cursor.getInt(cursor.getColumnIndex("task_dueminute"));
					Calendar oldTimeZoneCal = Calendar.getInstance(TimeZone.getTimeZone(timezone));
					// The task zone's offset minus the device zone's offset at the due instant, in
					// minutes. With the task zone at +120 and the device at +60, this gives +60,
					// so a stored 1410 becomes 1470, which the next step wraps to 30.
					int addMins = (TimeZone.getTimeZone(timezone).getOffset(task.getDue().getValue()) - TimeZone.getDefault().getOffset(task.getDue().getValue())) / 1000 / 60;
					dueMinutes += addMins;
					// A shifted minute below 0 gains a day of minutes and one at or above 1440
					// loses one. The date itself is not moved.
					if (dueMinutes < 0) {
						dueMinutes = 1440 + dueMinutes;
					}
					if (dueMinutes >= 1440) {
						dueMinutes = dueMinutes - 1440;
					}

					// The date is read in UTC from the remote due value, then rebuilt at midnight
					// in the task's zone before the minutes are added.
					Calendar datetimeUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					datetimeUTC.setTimeInMillis(task.getDue().getValue());

					oldTimeZoneCal.set(datetimeUTC.get(Calendar.YEAR),
							datetimeUTC.get(Calendar.MONTH),
							datetimeUTC.get(Calendar.DAY_OF_MONTH),
							0, 0, 0);
					oldTimeZoneCal.set(Calendar.MILLISECOND, 0);

					oldTimeZoneCal.add(Calendar.MINUTE, dueMinutes);
					dueDate = oldTimeZoneCal.getTimeInMillis();

				} else {
					// All-day tasks, and timed tasks with no remote due, are stored as all-day in
					// UTC. They hold the raw due value, or Long.MAX_VALUE when there is none.
					allDay = 1;
					timezone = "UTC";

					if (task.getDue() != null) {
						dueDate = task.getDue().getValue();
					}

                }

                boolean status = "completed".equals(task.getStatus()); // 1 == completed, 0 == needsAction

                ContentValues values = new ContentValues();
                values.put("task_title", task.getTitle());
                values.put("task_status", (status ? 1 : 0));
                values.put("task_duedate", dueDate);
                values.put("task_allday", allDay);
                values.put("task_timezone", timezone);
                values.put("task_description", (task.getNotes() != null ? task.getNotes() : ""));
                // The parent becomes the top-most local ancestor, or "" for a top-level task.
                values.put("task_parent_id", getTopLevelParentId(task.getParent()));
                values.put("sync_external_id", task.getId());
                values.put("sync_changed_flag", 0);
				values.put("sync_deleted_flag", 0);
				Uri uri = getUri(Uri.withAppendedPath(TasksContract.Tasks.CONTENT_URI, id));
				mContentResolver.update(uri, values, selection, taskSelectionArgs);
			}
		} else {
			// A remote task with no local match that is deleted or hidden is not created locally.
			if (task.getDeleted() != null && task.getDeleted() || task.getHidden() != null && task.getHidden()) {
				// do nothing
			} else {
                        // New rows are stored as all-day in UTC with the raw due value, unlike
                        // updates of timed tasks, and get a random UUID as task_id.
                        long dueDate = Long.MAX_VALUE;

                        ContentValues values = new ContentValues();
                        values.put("tasklist_id", tasklistId);
                        values.put("task_id", UUID.randomUUID().toString());
                        values.put("sync_external_id", task.getId());
                        values.put("task_title", task.getTitle() != null ? task.getTitle() : "");
                        values.put("task_color", 0);
                        values.put("task_status", "completed".equals(task.getStatus()));
                        values.put("task_duedate", task.getDue() != null ? task.getDue().getValue() : dueDate);
                        values.put("task_allday", 1);
                        values.put("task_location", "");
                        values.put("task_linkedcontact", "");
                        values.put("task_priority", 0);
                        values.put("task_repeat_use_completion_time", 1);
                        values.put("task_trashed", 0);
                        values.put("task_description", task.getNotes() != null ? task.getNotes() : "");
                        values.put("task_timezone", "UTC");
                        values.put("task_parent_id", getTopLevelParentId(task.getParent()));
                        values.put("sync_changed_flag", 0);
                        values.put("sync_deleted_flag", 0);
                        mContentResolver.insert(getUri(TasksContract.Tasks.CONTENT_URI), values);
			}
		}
		cursor.close();
	}

	/**
	 * Maps a local task_id to its remote id. Returns null for a null id, for an id with no row, or
	 * for a row whose sync_external_id is null.
	 */
	public String getGoogleTaskId(String taskId) {
        String googleTaskId = null;
		if (taskId == null) {
			return null;
		}

        String selection = "task_id= ?";
		String[] selectionArgs = new String[] { taskId };
		Cursor cursor = mContentResolver.query(getNoneUri(TasksContract.Tasks.CONTENT_URI),
                null, selection, selectionArgs, null);

		if (cursor.moveToFirst()) {
			googleTaskId = cursor.getString(cursor.getColumnIndex("sync_external_id"));
		}
		cursor.close();
        return googleTaskId;
	}

	/**
	 * Reverse of getGoogleTaskId: maps a remote id to the local task_id, or null when no row
	 * matches.
	 */
	public String getTaskId(String googleTasksId) {

        String internalTaskId = null;
        String selection = TasksContract.Tasks.Columns.TASKS_SYNC_EXTERNAL_ID.getName() + " = ?";
		String[] selectionArgs = { googleTasksId };
		Cursor cursor = mContentResolver.query(getNoneUri(TasksContract.Tasks.CONTENT_URI), null, selection, selectionArgs, null);
		if (cursor.moveToFirst()) {
			internalTaskId = cursor.getString(cursor.getColumnIndex("task_id"));
		}
		cursor.close();
		return internalTaskId;
	}

	/**
	 * Resolves a remote parent id to the local task at the top of its chain. For example, remote P
	 * maps to local B, B's parent is A, and A's parent is empty, so A is returned. Returns "" when
	 * the remote id is unknown or a link points to a missing row.
	 */
	public String getTopLevelParentId(String parentExternalId) {
		if (parentExternalId == null) {
			return "";
		}
		String taskId = getTaskId(parentExternalId);
		if (taskId == null) {
			return "";
		}

		// Walk up the parent chain until a task without parent is reached
		while (true) {
            String selection = "task_id= ?";
			String[] selectionArgs = new String[] { taskId };
			Cursor cursor = mContentResolver.query(getNoneUri(TasksContract.Tasks.CONTENT_URI),
                    null, selection, selectionArgs, null);

			// A non-empty task_parent_id moves the walk one level up. An empty one ends it with
			// the current row's own task_id.
			if (cursor.moveToFirst()) {
				taskId = cursor.getString(cursor.getColumnIndex("task_parent_id"));
				if (!TextUtils.isEmpty(taskId)){
                } else {
					taskId = cursor.getString(cursor.getColumnIndex("task_id"));
					cursor.close();
					break;
				}
			} else {
				cursor.close();
				return "";
			}
			cursor.close();
		}
        return taskId;
	}
}
