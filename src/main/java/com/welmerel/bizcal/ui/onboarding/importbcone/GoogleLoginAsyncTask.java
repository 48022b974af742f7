/*
 * Signs a Google account in to the tasks scope, stores the account in the tasks provider, and
 * makes sure the app's sync account exists before starting a sync. Failures are returned as the
 * result instead of being thrown, and onPostExecute passes the result, or null on success, to the
 * listener that was set.
 */
package com.welmerel.bizcal.ui.onboarding.importbcone;

import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.welmerel.bizcal.data.model.tasks.Account;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.util.SyncUtil;
import com.welmerel.bizcal.util.Util;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

class GoogleLoginAsyncTask extends AsyncTask<Account, Account, Exception> {
	private Context mContext;

	private OnPostExecuteListener mOnPostExecuteListener;

	GoogleLoginAsyncTask(Context context) {
		mContext = context;
	}

	@Override
	protected Exception doInBackground(Account... params) {
		// Only the first account passed to execute is used.
		Account account = params[0];

		try {
			Bundle b = new Bundle();
			// The token itself is thrown away. The call only checks that the account can be
			// authorized for the tasks scope.
			b.putBoolean("suppressProgressScreen", true);
			GoogleAuthUtil.getToken(mContext, account.getName(), "oauth2:https://www.googleapis.com/auth/tasks", b);

		} catch (IOException e) {
			return e;
		} catch (UserRecoverableAuthException e) {
			return e;
		} catch (GoogleAuthException e) {
			return e;
		}

		// The ID is a SHA-1 hash of the account name, so logging in again with the same account
		// gives the same row key.
		account.setId(Util.makeSHA1Hash(account.getName()));

		try {
			mContext.getContentResolver().insert(TasksContract.Accounts.CONTENT_URI, account.toValues());
		} catch (SQLiteConstraintException e) {
			Uri uri = TasksContract.Accounts.CONTENT_URI.buildUpon().appendPath(account.getId()).build();
			mContext.getContentResolver().update(uri, account.toValues(), null, null);
		}

		AccountManager accountManager = AccountManager.get(mContext);
		android.accounts.Account[] accounts = accountManager.getAccountsByType("com.welmerel.bizcal.huawei");
		android.accounts.Account syncAccount;
		// Creates the single sync account only when none of this type exists, and turns on
		// automatic and periodic sync for it. If the account cannot be added, an IOException is
		// returned to the listener.
		if (accounts.length == 0) {
			android.accounts.Account newAccount = new android.accounts.Account("Sync Account", "com.welmerel.bizcal.huawei");
			if (accountManager.addAccountExplicitly(newAccount, null, new Bundle())) {
				ContentResolver.setSyncAutomatically(newAccount, "com.welmerel.bizcal.huawei.provider", true);
				SyncUtil.setPeriodicSync(Settings.Maintenance.getSyncPeriodicFrequency(mContext));
			} else {
				return new IOException();
			}

			syncAccount = newAccount;

		} else {
			syncAccount = accounts[0];
		}

		Bundle settingsBundle = new Bundle();
		// Force and expedited make the sync run right away instead of waiting for the scheduler.
		settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_FORCE, true);
		settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		ContentResolver.requestSync(syncAccount, "com.welmerel.bizcal.huawei.provider", settingsBundle);

		return null;
	}

	@Override
	protected void onPostExecute(Exception exception) {
		if (mOnPostExecuteListener != null) {
			mOnPostExecuteListener.onPostExecute(exception);
		}
	}

	void setOnPostExecuteListener(OnPostExecuteListener listener) {
		mOnPostExecuteListener = listener;
	}

	interface OnPostExecuteListener {
		void onPostExecute(Exception e);
	}
}
