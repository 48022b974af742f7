/*
 * Offers onboarding imports from an older calendar app's birthdays and settings, and drives a
 * task-account login followed by a wait for the task sync. onCreate runs showImportFragment to
 * pick which import rows exist, onCreateView shows only those rows, and onClick starts the
 * matching import once. Login runs startLogin, then GoogleLoginAsyncTask, then finishLogin, which
 * records the account's task list ids and hands off to TimeoutUpdateOperationAsyncTask. That task
 * polls isTaskSyncFinished against the two id lists filled by getTaskListIds. mAccount carries the
 * chosen account across an auth-recovery round trip through onActivityResult.
 */
package com.welmerel.bizcal.ui.onboarding.importbcone;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welmerel.bizcal.data.birthday.ImportBC1BirthdaysService;
import com.welmerel.bizcal.data.birthday.UpdateBirthdaysJobService;
import com.welmerel.bizcal.data.model.tasks.Account;
import com.welmerel.bizcal.data.model.tasks.Tasklist;
import com.welmerel.bizcal.data.ops.TaskLoaderHelper;
import com.welmerel.bizcal.data.ops.TasklistLoaderHelper;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.data.tasks.BizTasksTables;
import com.welmerel.bizcal.ui.settings.importexport.settings.SettingsImportOldCalendar;
import com.welmerel.bizcal.util.BirthdayUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.CheckedColorCheckbox;
import com.dftsoft.fopz.app.R;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class OnboardingImportFragment extends Fragment implements View.OnClickListener, ManageAccountsListAdapter.OnStartLoginListener {

    private Activity mActivity;

    private StickyListHeadersListView mListView;
    private ManageAccountsListAdapter mAccountsAdapter;
    private ProgressDialog mProgressDialog;
    private Account mAccount;

    /**
     * Foreign ids ("google_id") and sync ids ("tl_id") are added in pairs by getTaskListIds, so
     * index i of both lists refers to the same task list row.
     */
    private List<String> mBizTaskForeignTaskListIds = new ArrayList<>();
    private List<String> mBizTaskSyncTaskListIds = new ArrayList<>();
    private String mAuthenticatedAccountName = null;
    private long mProgressStart;

    private LinearLayout mLayoutImportBC1Settings;
    private LinearLayout mLayoutImportBC1Birthdays;
    private CheckedColorCheckbox mCheckboxImportBC1Settings;
    private CheckedColorCheckbox mCheckboxImportBC1Birthdays;


    /**
     * Set in onCreate from showImportFragment and read in onCreateView, so onCreate must run first
     * for any import row to appear.
     */
    boolean mBc1Settings = false;
    boolean mBc1Birthdays = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = getActivity();
        if(mActivity != null){
            // Index 0 is the birthdays flag and index 1 the settings flag, matching the order
            // showImportFragment fills them.
            boolean[] result = showImportFragment(mActivity);
            mBc1Birthdays = result[0];
            mBc1Settings = result[1];
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_import, container, false);

        // The row fields are looked up only when their flag is set and otherwise stay null, which
        // is why onClick checks them for null before comparing ids.
        if(mBc1Settings){
            mLayoutImportBC1Settings = (LinearLayout) view.findViewById(R.id.onboarding_import_bc1_settings);
            mCheckboxImportBC1Settings = (CheckedColorCheckbox) view.findViewById(R.id.onboarding_import_bc1_settings_cb);
            mLayoutImportBC1Settings.setVisibility(View.VISIBLE);
            mLayoutImportBC1Settings.setOnClickListener(this);
            mCheckboxImportBC1Settings.setChecked(false);
        }
        if(mBc1Birthdays){
            mLayoutImportBC1Birthdays = (LinearLayout) view.findViewById(R.id.onboarding_import_bc1_birthdays);
            mCheckboxImportBC1Birthdays = (CheckedColorCheckbox) view.findViewById(R.id.onboarding_import_bc1_birthdays_cb);
            mLayoutImportBC1Birthdays.setVisibility(View.VISIBLE);
            mLayoutImportBC1Birthdays.setOnClickListener(this);
            mCheckboxImportBC1Birthdays.setChecked(false);
        }
        // The shared header is shown when at least one import row is visible.
        if(mBc1Settings || mBc1Birthdays) {
            LinearLayout header = (LinearLayout) view.findViewById(R.id.onboarding_import_bc1_header);
            header.setVisibility(View.VISIBLE);
        }
        return view;
    }


    @Override
    public void onClick(View v) {
        // Each row removes its click listener and turns off clicking after the first tap, so each
        // import can start at most once per view.
        if(mLayoutImportBC1Settings != null && v.getId() == mLayoutImportBC1Settings.getId()){
            mCheckboxImportBC1Settings.setChecked(!mCheckboxImportBC1Settings.isChecked());
            mLayoutImportBC1Settings.setOnClickListener(null);
            mLayoutImportBC1Settings.setClickable(false);
            new ImportSettingsAsyncTask(mActivity).execute("");
        }else if(mLayoutImportBC1Birthdays != null && v.getId() == mLayoutImportBC1Birthdays.getId()){
            mCheckboxImportBC1Birthdays.setChecked(!mCheckboxImportBC1Birthdays.isChecked());
            mLayoutImportBC1Birthdays.setOnClickListener(null);
            mLayoutImportBC1Birthdays.setClickable(false);
            // Starting the import while the birthday update service runs would have both work on
            // birthdays at once, so the import is held back until that service is gone.
            if (isMyServiceRunning(UpdateBirthdaysJobService.class)) {
                // wait until the birthday update service has stopped before starting the import
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The check runs again every 3 seconds and starts the import only when
                        // the service is no longer listed as running.
                        if (isMyServiceRunning(UpdateBirthdaysJobService.class)) {
                            handler.postDelayed(this, 3000);
                            return;
                        }
                        mActivity.startService(ImportBC1BirthdaysService.getIntent(mActivity));
                    }
                },3000);

            } else {
                mActivity.startService(ImportBC1BirthdaysService.getIntent(mActivity));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 10 must match the one finishLogin passes to startActivityForResult for the
        // auth-recovery intent.
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK) {
                // mAccount still holds the account from the failed attempt, so the login is
                // retried with it after the user has resolved the auth problem.
                startLogin(mAccount);
            } else {
                hideProgressDialog();
                mAccount = null;
                // On cancel or failure, the chosen account is dropped and the account list is
                // rebuilt with a fresh adapter.
                mAccountsAdapter = new ManageAccountsListAdapter(mActivity, this);
                loadAccounts();
                if (mListView != null) {
                    mListView.setAdapter(mAccountsAdapter);
                    mListView.invalidate();
                }
            }
        }
    }

    /**
     * Requires mAuthenticatedAccountName to be set first, as finishLogin does; only task lists
     * whose account name equals it are collected.
     */
    private void getTaskListIds() {
        final Uri TASKLISTS_CONTENT_URI = BizTasksTables.TASKLIST_CONTENT_URI;
        String[] projection = BizTasksTables.BIZTASKS_TASKLIST_PROJECTION;

        Cursor c = mActivity.getContentResolver().query(TASKLISTS_CONTENT_URI, projection, null, null, null);
        if (c != null) {
            // Placing the cursor before the first row lets the while loop visit every row,
            // including the first.
            c.moveToPosition(-1);

            while (c.moveToNext()) {
                Tasklist tasklist = new Tasklist().fromBizTaskCursor(c, mActivity);

                if (mAuthenticatedAccountName.equals(tasklist.getAccountName())) {
                    String bizTaskForeignTaskListId = c.getString(c.getColumnIndex("google_id"));
                    String bizTaskSyncTaskListId = c.getString(c.getColumnIndex("tl_id"));
                    mBizTaskForeignTaskListIds.add(bizTaskForeignTaskListId);
                    mBizTaskSyncTaskListIds.add(bizTaskSyncTaskListId);
                }
            }
            c.close();
        }
    }

    /**
     * Builds the list of selectable accounts. Task-provider accounts are kept only when their name
     * appears among the "title" values of the BizTasks account table, or when their id is
     * "local_account". Example: titles {a, c}, provider accounts a, b and local_account, device
     * accounts a and c gives a and local_account first, then c is added from the device accounts.
     * Without Play Services the adapter gets an empty list.
     */
    private void loadAccounts() {
        ArrayList<Account> accounts = new ArrayList<>();
        if (Util.isGooglePlayServicesAvailable(mActivity)) {
            Cursor c = mActivity.getContentResolver().query(TasksContract.Accounts.CONTENT_URI, null, null, null, "account_name ASC");
            List<String> accountNames = new ArrayList<>();
            Cursor temp = mActivity.getContentResolver().query(BizTasksTables.ACCOUNT_CONTENT_URI, null, null, null, null);

            if (temp != null) {
                temp.moveToPosition(-1);

                while (temp.moveToNext()) {
                    String title = temp.getString(temp.getColumnIndex("title"));
                    accountNames.add(title);
                }

                temp.close();
            }

            if (c != null) {
                c.moveToPosition(-1);

                while (c.moveToNext()) {
                    Account account = new Account().fromCursor(c);
                    // The local account is always kept from the provider cursor, even when no
                    // title matches it.
                    if (accountNames.contains(account.getName()) || account.getId().equals("local_account")) {
                        accounts.add(account);
                    }
                }

                c.close();
            }

            // Device accounts of type "com.google" are added only if no loaded account already has
            // that name and the name is among the BizTasks titles, so no name appears twice.
            android.accounts.Account[] googleAccounts = AccountManager.get(mActivity).getAccountsByType("com.google");
            for (android.accounts.Account account : googleAccounts) {
                boolean alreadyInTaskProvider = false;
                for (Account loadedAccount : accounts) {
                    if (loadedAccount.getName().equals(account.name)) {
                        alreadyInTaskProvider = true;
                        break;
                    }
                }

                if (!alreadyInTaskProvider) {
                    Account accountT = new Account();
                    accountT.setName(account.name);
                    accountT.setType(account.type);
                    if (accountNames.contains(accountT.getName())) {
                        accounts.add(accountT);
                    }
                }
            }

            mAccountsAdapter.setAccounts(accounts);
        } else {
            mAccountsAdapter.setAccounts(accounts);
        }
    }

    @Override
    public void onStartLogin(Account account) {
        startLogin(account);
    }

    private void startLogin(Account account) {
        // An already visible dialog is reused, which keeps mProgressStart from the first attempt
        // when a login is retried after auth recovery.
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage(getString(R.string.login));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();

            mProgressStart = System.currentTimeMillis();
        }

        // Stored so finishLogin and onActivityResult can reach the account after the asynchronous
        // login returns.
        mAccount = account;

        GoogleLoginAsyncTask task = new GoogleLoginAsyncTask(mActivity);
        task.setOnPostExecuteListener(new GoogleLoginAsyncTask.OnPostExecuteListener() {
            @Override
            public void onPostExecute(Exception exception) {
                finishLogin(exception);
            }
        });
        task.execute(account);
    }

    @SuppressLint("LongLogTag")
    private void finishLogin(Exception exception) {
        // A recoverable auth error opens the system's recovery screen; the dialog stays up and
        // onActivityResult either retries the login or clears it.
        if (exception instanceof UserRecoverableAuthException) {
            startActivityForResult(((UserRecoverableAuthException) exception).getIntent(), 10);
            return;
        }

        // The sync wait is started only when a progress dialog exists at this point, and it uses
        // mAccount's name, which must still be set from startLogin.
        if (mProgressDialog != null) {
            hideProgressDialog();

            mAuthenticatedAccountName = mAccount.getName();
            getTaskListIds();

            // Cleared only after its name has been copied to mAuthenticatedAccountName for
            // getTaskListIds and the timeout task.
            mAccount = null;

            // waits for the task sync (with timeout), then starts the task update service
            new TimeoutUpdateOperationAsyncTask(mActivity, this, mAuthenticatedAccountName).execute("");
        }

        // A null exception is logged as an error line here; a non-null one is logged and shown in
        // a Snackbar.
        if (exception == null) {
            LogUtil.logE("BC2_Onboarding", "onboarding acc error");
        } else {
            LogUtil.logException(exception);

            // I/O failures get the "try again" message, and every other exception gets the generic
            // error text.
            String errorMessage = exception instanceof IOException ? getString(R.string.error_try_again) : getString(R.string.error);
            Snackbar.make(mActivity.getWindow().getDecorView(), errorMessage, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * The delay is whatever is left of one second since mProgressStart. Example: shown for 300 ms
     * gives a 700 ms delay; shown for 1500 ms gives max(-500, 0), so it is dismissed at once.
     */
    private void hideProgressDialog() {
        // Make sure the dialog is displayed at least 1 second to ensure a visible change
        long progressTime = System.currentTimeMillis() - mProgressStart;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }, Math.max(1000 - progressTime, 0));
    }

    /**
     * Called from TimeoutUpdateOperationAsyncTask's background loop. The sync counts as done when
     * each foreign task list id resolves to a loaded sync task list, and the number of non-deleted
     * BizTasks rows in the collected lists is no greater than the number of tasks loaded from
     * those sync lists. Example: 12 BizTasks rows against 9 loaded tasks returns false; against 12
     * or more it returns true.
     */
    boolean isTaskSyncFinished() {
        boolean taskListsSynced = true;
        boolean eventsSynced = true;

        for (String taskListId : mBizTaskForeignTaskListIds) {
            Tasklist loadedTaskList = TasklistLoaderHelper.loadSyncTaskList(mActivity, taskListId);
            if (loadedTaskList == null) {
                taskListsSynced = false;
            }
        }

        // The task counts are compared only after all lists resolve, because the count loop below
        // calls getId() on each loaded list.
        if (taskListsSynced) {
            final Uri TASKS_CONTENT_URI = BizTasksTables.TASKS_CONTENT_URI;
            String[] projection = BizTasksTables.BIZTASKS_TASKS_PROJECTION;

            int bTaskCount = 0;
            for (String taskTasklistId : mBizTaskSyncTaskListIds) {
                // Only rows still marked deleted = 0 count, so removed tasks don't hold back the
                // comparison.
                String selection = "ownerList = " + "'" + taskTasklistId + "'" + " AND " + "deleted" + " = " + "0";
                Cursor c = mActivity.getContentResolver().query(TASKS_CONTENT_URI, projection, selection, null, null);
                if (c != null) {
                    bTaskCount += c.getCount();
                    c.close();
                }
            }

            int gTaskCount = 0;
            for (String taskListId : mBizTaskForeignTaskListIds) {
                String[] idToFetch = new String[]{TasklistLoaderHelper.loadSyncTaskList(mActivity, taskListId).getId()};
                gTaskCount += TaskLoaderHelper.loadTasks(mActivity, idToFetch, true, false, 0, true).size();
            }

            if (bTaskCount > gTaskCount) {
                eventsSynced = false;
            }

            return eventsSynced;
        } else {
            return false;
        }
    }

    /**
     * Finds the service by comparing its class name with each running service the ActivityManager
     * reports, with no limit on how many are returned.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null for a null context; otherwise a two-element array that stays {false, false}
     * unless one of the two packages checked below is installed. For either package, a BC1
     * calendar id other than -1 sets index 0 (birthdays), and settings read from the backup folder
     * on external storage set index 1 (settings).
     */
    public static boolean[] showImportFragment(Context context){
        if(context == null) return null;
        boolean[] data=new boolean[2];
        data[0] = false;
        data[1] = false;

        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo("mikado.bizcalpro", PackageManager.GET_META_DATA);
            if(packageInfo!=null){
                int calendarId = BirthdayUtil.getBC1CalendarId(context);
                if(calendarId != -1){
                    data[0] = true;
                }
                String folderPath = Environment.getExternalStorageDirectory() + "/BusinessCalendar/backup";
                boolean resourcesAvailable = SettingsImportOldCalendar.getSettings(folderPath)!=null;
                if(resourcesAvailable){
                    data[1] = true;
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {}

        try {
            // Checked separately so that either installed package can switch a flag on, and a flag
            // set by the first package is never reset here.
            PackageInfo packageInfo = packageManager.getPackageInfo("netgenius.bizcal", PackageManager.GET_META_DATA);
            if(packageInfo!=null){
                int calendarId = BirthdayUtil.getBC1CalendarId(context);
                if(calendarId != -1){
                    data[0] = true;
                }

                String folderPath = Environment.getExternalStorageDirectory() + "/BusinessCalendar/backup";
                boolean resourcesAvailable = SettingsImportOldCalendar.getSettings(folderPath)!=null;
                if(resourcesAvailable){
                    data[1] = true;
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {}
        return data;
    }
}
