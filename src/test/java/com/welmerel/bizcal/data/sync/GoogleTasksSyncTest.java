package com.welmerel.bizcal.data.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;

import com.google.gson.JsonObject;
import com.welmerel.bizcal.data.api.ServerBase;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.data.provider.TasksProvider;
import com.welmerel.bizcal.util.Util;
import com.welmerel.hoststandins.HostServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sync, started as the sync framework starts it, pulls the Google account's task lists and
 * tasks into the app's provider, and a later upload pushes a task changed in the app back.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleTasksSyncTest {

    private static final String AUTHORITY = TasksContract.CONTENT_URI.getAuthority();

    private Application mContext;
    private HostServer mServer;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(TasksProvider.class, AUTHORITY);
        mServer = HostServer.start();
        System.setProperty(ServerBase.PROPERTY, mServer.getBaseUrl());

        Account google = new Account("someone@gmail.com", "com.google");
        shadowOf(AccountManager.get(mContext)).addAccount(google);
        AccountManager.get(mContext).setAuthToken(google, "oauth2:https://www.googleapis.com/auth/tasks", "access-token");
        // The task account as the login stores it (ManageFragment, GoogleLoginAsyncTask).
        com.welmerel.bizcal.data.model.tasks.Account account = new com.welmerel.bizcal.data.model.tasks.Account();
        account.setName(google.name);
        account.setType(google.type);
        account.setId(Util.makeSHA1Hash(google.name));
        mContext.getContentResolver().insert(TasksContract.Accounts.CONTENT_URI, account.toValues());
    }

    @After
    public void tearDown() {
        System.clearProperty(ServerBase.PROPERTY);
        mServer.stop();
    }

    @Test
    public void syncPullsTheServersTasksAndPushesALocalChange() {
        SyncAdapter adapter = new SyncAdapter(mContext, true);
        Account syncAccount = new Account("Sync Account", "com.welmerel.bizcal.huawei");

        adapter.onPerformSync(syncAccount, new Bundle(), AUTHORITY, null, new SyncResult());

        try (Cursor lists = mContext.getContentResolver().query(TasksContract.Tasklists.CONTENT_URI, null,
                "account_id = ?", new String[]{Util.makeSHA1Hash("someone@gmail.com")}, null)) {
            assertEquals(2, lists.getCount());
        }
        Task milk;
        try (Cursor tasks = mContext.getContentResolver().query(TasksContract.Tasks.CONTENT_URI, null,
                "task_title = ?", new String[]{"Buy milk"}, null)) {
            assertTrue(tasks.moveToFirst());
            milk = new Task().fromCursor(tasks, mContext);
        }

        milk.setTitle("Buy oat milk");
        milk.saveBlocking(mContext, CalendarContract.Calendars.CAL_ACCESS_OWNER, null, false);
        Bundle upload = new Bundle();
        upload.putBoolean("upload", true);
        adapter.onPerformSync(syncAccount, upload, AUTHORITY, null, new SyncResult());

        String listId = mServer.getGoogle().getTaskLists().get(0).get("id").getAsString();
        boolean pushed = false;
        for (JsonObject task : mServer.getGoogle().getTasks(listId)) {
            pushed |= "Buy oat milk".equals(task.get("title").getAsString());
        }
        assertTrue(pushed);
    }
}
