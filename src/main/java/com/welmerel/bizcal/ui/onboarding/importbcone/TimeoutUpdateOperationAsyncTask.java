/*
 * Waits in the background until the fragment reports the task sync as finished, or until the wait
 * limit runs out, and then starts the task update service for the signed-in account.
 */
package com.welmerel.bizcal.ui.onboarding.importbcone;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.welmerel.bizcal.data.tasks.BizTasksUpdateService;
import com.welmerel.bizcal.util.LogUtil;

class TimeoutUpdateOperationAsyncTask extends AsyncTask<String, Void, Void> {

    private OnboardingImportFragment mFragment;
    private String mAuthenticatedAccountName;
    /**
     * Counts the 500 ms waits done so far and caps the loop at 50.
     */
    private int panicLeave = 0;
    private Context mContext;


    TimeoutUpdateOperationAsyncTask(Context context, OnboardingImportFragment fragment, String authenticatedAccountName) {
        mContext = context;
        mFragment = fragment;
        mAuthenticatedAccountName = authenticatedAccountName;
    }

    @Override
    protected Void doInBackground(String... strings) {
        // The sync is checked again before each 500 ms wait; after 50 waits, about 25 seconds, the
        // task moves on anyway.
        while (!mFragment.isTaskSyncFinished() && panicLeave < 50) {
            panicLeave++;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupted sleep is only logged, and the loop then goes on to the next
                // check.
                LogUtil.logException(e);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // This step runs on the main thread after the loop, whether the sync finished or the wait
        // ran out, so the update always starts for the account.
        Intent intent = BizTasksUpdateService.getIntent(mContext, mAuthenticatedAccountName);
        mContext.startService(intent);
        super.onPostExecute(aVoid);
    }
}
