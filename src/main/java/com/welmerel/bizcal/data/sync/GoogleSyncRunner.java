/*
 * Runs one Google Tasks sync for one account: it fetches an OAuth token, builds a Tasks client,
 * optionally downloads remote changes and then optionally uploads local ones. It owns two
 * GoogleSimpleSync instances, tasklists first and tasks second, and offers every remote list and
 * task to both, relying on each to ignore the other kind. Download comes before upload, and within
 * syncDown lists are written before their tasks because writeTask needs the local tasklist_id.
 * Failures are counted in the shared SyncResult, either directly or through handleIOException,
 * which the sync instances also call.
 */
package com.welmerel.bizcal.data.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;

import com.welmerel.bizcal.data.model.sync.SyncTask;
import com.welmerel.bizcal.data.model.sync.SyncTasklist;
import com.welmerel.bizcal.data.api.ServerBase;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.SyncUtil;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GoogleSyncRunner {

	private final Context mContext;
	private final Account mAccount;
	private final String mAccountId;
	/**
	 * Set by start before any API call and passed to SyncUtil with each reported IOException.
	 */
	private String token;
	/**
	 * Index 0 is the tasklist sync and index 1 the task sync. syncDown uses index 0 to build its
	 * own URIs, and syncUp relies on this order.
	 */
	private final List<GoogleSimpleSync> mSimpleSyncs = new ArrayList<>(4);
	private final SyncResult mResult;

	/**
	 * Builds a client that authorizes every request with the given access token. The root URL is
	 * the library default passed through ServerBase.url.
	 */
	public static Tasks getService(String token) {
		HttpTransport transport = AndroidHttp.newCompatibleTransport();
		GsonFactory jsonFactory = GsonFactory.getDefaultInstance();
        GoogleCredential credential = new GoogleCredential();
        credential.setAccessToken(token);
		Tasks.Builder builder = new Tasks.Builder(transport, jsonFactory, credential);
		builder.setApplicationName("com.welmerel.bizcal.huawei/2.34.2");
		builder.setRootUrl(ServerBase.url(Tasks.DEFAULT_ROOT_URL));

		return builder.build();
	}

	public GoogleSyncRunner(Context context, Account account, String accountId, SyncResult result) {
		mContext = context;
		mAccount = account;
		mAccountId = accountId;
		mResult = result;

		ContentResolver contentResolver = mContext.getContentResolver();
		mSimpleSyncs.add(new GoogleSimpleSync<>(this, contentResolver, TasksContract.Tasklists.CONTENT_URI, "kind_tasklist", new SyncTasklist(), SyncTasklist.class));
		mSimpleSyncs.add(new GoogleSimpleSync<>(this, contentResolver, TasksContract.Tasks.CONTENT_URI, "kind_task", new SyncTask(), SyncTask.class));
	}

	/**
	 * fromOnline turns on download and tasks turns on upload. fullsync makes the download fetch
	 * everything instead of only changes since the last successful run, and appContext is used to
	 * build task notes on upload.
	 */
	public void start(boolean tasks, boolean fromOnline, boolean fullsync, Context appContext) {
		try {
			// Auth and I/O errors here are logged and counted in the SyncResult. Errors inside
			// syncDown and syncUp go through handleIOException instead.
			token = GoogleAuthUtil.getToken(mContext, mAccount.name, "oauth2:https://www.googleapis.com/auth/tasks");
			Tasks tasksService = getService(token);
			if (fromOnline) {
				syncDown(tasksService, fullsync);
			}
			if (tasks) {
				syncUp(tasksService, appContext);
			}
		} catch (IOException | GoogleAuthException e) {
			LogUtil.logException(e);
			if (e instanceof IOException) {
				mResult.stats.numIoExceptions++;
			} else {
				mResult.stats.numAuthExceptions++;
			}
		}
	}
	
	private void syncDown(Tasks tasks, boolean fullsync) {
		long syncStartMillis = System.currentTimeMillis();

		// An incremental sync asks for changes since the stored start of the last successful
		// download, minus a 2000 ms margin. A full sync uses 0, which covers every task.
		long updatedMinMillis = fullsync ? 0 : SettingsHelper.Sync.getUpdatedMin(mContext) - 2000;
		Time t = new Time();
		t.set(updatedMinMillis);
		String updatedMin = t.format3339(false);

		boolean syncwasSuccessful = true;
		List<String> tasklistIds = new ArrayList<>();
		List<String> tasklistGoogleIds = new ArrayList<>();

        // Retrieve all task lists
		try {
			// The stored primary list counts only when exactly one local row of this account is
			// marked primary. Otherwise the API's @default list decides.
			Cursor c = mContext.getContentResolver().query(mSimpleSyncs.get(0).getNoneUri(TasksContract.Tasklists.CONTENT_URI),
					null, "account_id = ? AND tasklist_is_primary = 1",
					new String[] { mAccountId }, null);

			String primaryTasksList = null;

			if (c.moveToFirst()) {
				if (c.getCount() == 1) {
					primaryTasksList = c.getString(TasksContract.Tasklists.Columns.TASKLIST_SYNC_EXTERNAL_ID.getIndex());
				}
			}
			c.close();

			if (primaryTasksList == null) {
				TaskList defaultList = tasks.tasklists().get("@default").execute();
				if (defaultList != null){
					primaryTasksList = defaultList.getId();
				}
            }

            String nextPageToken = null;
            do {
                TaskLists taskListResults = tasks.tasklists().list()
                        .setMaxResults(100L)
                        .setPageToken(nextPageToken)
                        .execute();
                List<TaskList> taskLists = taskListResults.getItems();
                if (taskLists != null) {
                    for (TaskList taskList : taskLists) {
                        // Every list goes to both syncs, but only the tasklist sync returns an id.
                        // This keeps the two lists aligned by index: the local id and the remote
                        // id of the same list.
                        boolean isPrimary = TextUtils.equals(primaryTasksList, taskList.getId());
                        for (GoogleSimpleSync tasklistSync : mSimpleSyncs) {
                            String tasklistName = tasklistSync.writeTaskList(taskList, mAccountId, false, isPrimary);
                            if (tasklistName != null) {
                                tasklistIds.add(tasklistName);
                                tasklistGoogleIds.add(taskList.getId());
                            }
                        }
                    }
                }
                nextPageToken = taskListResults.getNextPageToken();
            } while (nextPageToken != null);

		} catch (IOException e) {
			syncwasSuccessful = false;
			handleIOException(e, "syncDown-tasklists");
		}

		// Local lists of this account that were missing from the listing are deleted, but only
		// after every page was read, so a failed request never removes lists.
		if (syncwasSuccessful && tasklistIds.size() > 0) {
			String in = "('" + tasklistIds.get(0) + "'";
			for (int i = 1; i < tasklistIds.size(); i++) {
				in += ", '" + tasklistIds.get(i) + "'";
			}
			in += ")";

			// Check if local tasklists were deleted
			Cursor c = mContext.getContentResolver().query(mSimpleSyncs.get(0).getNoneUri(TasksContract.Tasklists.CONTENT_URI), null,
					"account_id = ? AND tasklist_id not in " + in,
					new String[] { mAccountId }, null);
			c.moveToPosition(-1);

			// found tasklist in local account was not in service -> delete local
			while (c.moveToNext()) {
				String id = c.getString(TasksContract.Tasklists.Columns.TASKLIST_ID.getIndex());
				mContext.getContentResolver().delete(
						mSimpleSyncs.get(0).getUri(Uri.withAppendedPath(TasksContract.Tasklists.CONTENT_URI, id)),
						null, null);
			}
			c.close();
		}

		// Get all the tasks
		for (int i = 0; i < tasklistIds.size(); i++) {
            // Each list is paged through on its own. Deleted and hidden tasks are requested as
            // well so writeTask can trash or skip them, and a failure in one list marks the run
            // unsuccessful while the other lists still run.
            String nextPageToken = null;
			try {
                do {
                    com.google.api.services.tasks.model.Tasks taskResults = tasks.tasks().list(tasklistGoogleIds.get(i))
                            .setUpdatedMin(updatedMin)
                            .setShowDeleted(true)
                            .setShowHidden(true)
                            .setPageToken(nextPageToken)
                            .execute();
                    List<Task> tasklist = taskResults.getItems();
                    if (tasklist != null) {
                        for (Task task : tasklist) {
                            for (GoogleSimpleSync taskSync : mSimpleSyncs) {
                                taskSync.writeTask(task, tasklistIds.get(i));
                            }
                        }
                    }
                    nextPageToken = taskResults.getNextPageToken();
                } while (nextPageToken != null);
			} catch (IOException e) {
				syncwasSuccessful = false;
				handleIOException(e, "syncDown-tasks");
			}
		}

		if (syncwasSuccessful) {
			// The stored time moves forward only if every step succeeded. It is the time taken
			// before the first request, so changes made during this run are fetched again next
			// time.
			SettingsHelper.Sync.setUpdatedMin(mContext, syncStartMillis);
		}
	}

	private void syncUp(Tasks tasks, Context appContext) {
        // Each sync loads its pending local items and uploads them, tasklists before tasks.
        for (GoogleSimpleSync simpleSync : mSimpleSyncs) {
            simpleSync.getItems(mContext, mAccountId);
            simpleSync.syncItems(tasks, appContext);
        }
	}

	/**
	 * Delegates to SyncUtil with the current token and SyncResult; where names the failed step,
	 * for example syncDown-tasks.
	 */
	public void handleIOException(IOException e, String where) {
		SyncUtil.handleIOException(e, mContext, token, mResult, where);
	}

}
