package com.welmerel.bizcal.data.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.PeriodicSync;
import android.os.Looper;
import android.view.View;

import com.dftsoft.fopz.app.R;
import com.google.gson.JsonObject;
import com.welmerel.bizcal.data.api.ServerBase;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.content.ContentViews;
import com.welmerel.bizcal.view.TaskCheckbox;
import com.welmerel.hoststandins.HostServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import static com.welmerel.bizcal.ui.content.ContentViews.findText;
import static com.welmerel.bizcal.ui.content.ContentViews.rowOf;
import static com.welmerel.bizcal.ui.content.ContentViews.shown;
import static com.welmerel.bizcal.ui.content.ContentViews.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A Google account added in the manage view is logged in and synced by the phone's sync manager:
 * its task lists and tasks come down into the tasks view, and a task checked there goes up on the
 * next sync.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleTasksSyncTest {

    private static final String AUTHORITY = TasksContract.CONTENT_URI.getAuthority();
    private static final String GOOGLE = "someone@gmail.com";

    private Context mContext;
    private HostServer mServer;

    @Before
    public void setUp() throws Exception {
        mContext = ContentViews.setUp();
        // A Google stand-in of this test's own, so the changes it gets stay here.
        mServer = HostServer.start();
        System.setProperty(ServerBase.PROPERTY, mServer.getBaseUrl());

        // The Google account on the phone, its access to tasks already granted.
        Account google = new Account(GOOGLE, "com.google");
        shadowOf(AccountManager.get(mContext)).addAccount(google);
        AccountManager.get(mContext).setAuthToken(google, "oauth2:https://www.googleapis.com/auth/tasks", "access-token");
    }

    @After
    public void tearDown() {
        System.clearProperty(ServerBase.PROPERTY);
        mServer.stop();
    }

    @Test
    public void aGoogleAccountAddedInTheManageViewSyncsItsTasksBothWays() throws Exception {
        MainActivity activity = ContentViews.start(mContext, 11);
        final View content = activity.findViewById(R.id.main_content);
        findText(content, "Task lists").performClick();
        assertTrue(waitFor(shown(content, "Add an account", true)));
        rowOf(findText(content, "Add an account")).findViewById(R.id.manage_header_additem_layout).performClick();

        // The system's account chooser answers with the Google account picked.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, GOOGLE));
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ContentViews.count(mContext, TasksContract.Accounts.CONTENT_URI, "account_name = ?", GOOGLE) == 1;
            }
        }));
        // The synced task lists show in the manage view once the provider's change notice, sent a
        // second after the writes, has come.
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return shown(content, "Work", true).call();
            }
        }));

        activity.onNavigationChange(6);
        View tasks = activity.findViewById(R.id.main_content);
        assertTrue(waitFor(shown(tasks, "Buy milk", true)));
        assertTrue(shown(activity.findViewById(R.id.main_favoritebar), "Work", true).call());
        ContentViews.findAll(rowOf(findText(tasks, "Buy milk")), TaskCheckbox.class).get(0).performClick();

        // Its period over, the phone runs the periodic sync the login set up.
        List<PeriodicSync> periodic = ContentResolver.getPeriodicSyncs(
                new Account("Sync Account", "com.welmerel.bizcal.huawei"), AUTHORITY);
        assertEquals(1, periodic.size());
        ContentResolver.requestSync(periodic.get(0).account, AUTHORITY, periodic.get(0).extras);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String listId = mServer.getGoogle().getTaskLists().get(0).get("id").getAsString();
                for (JsonObject task : mServer.getGoogle().getTasks(listId)) {
                    if ("Buy milk".equals(task.get("title").getAsString())) {
                        return "completed".equals(task.get("status").getAsString());
                    }
                }
                return false;
            }
        }));
    }
}
