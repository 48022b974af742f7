/*
 * Runs the platform sync callback for one account. When that account is the shared sync account,
 * it reads every Google-type row from the app's accounts provider. Rows flagged deleted are
 * removed, and a GoogleSyncRunner is started for each live row. The direction and silent flags
 * come from the request extras and apply to every account in the pass.
 */
package com.welmerel.bizcal.data.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.welmerel.bizcal.data.model.sync.SyncAccount;
import com.welmerel.bizcal.data.provider.TasksContract;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	@Override
	public void onPerformSync(Account account,
							  Bundle extras,
							  String authority,
							  ContentProviderClient provider,
							  SyncResult syncResult) {

		// A missing "upload" extra counts as false, so a plain request is a download; "force"
		// becomes the runner's silent flag.
		boolean isDownload = !extras.getBoolean("upload", false);
		boolean isSilent = extras.getBoolean("force", false);

        Context context = getContext();
		// Any other account name makes the call return without doing anything.
		if("Sync Account".equals(account.name)) {
            Uri contentUri = TasksContract.Accounts.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_sync_adapter", "none")
                    .build();
            Cursor accountCursor = context.getContentResolver().query(contentUri, null, "account_type = ?", new String[]{"com.google"}, null);
			accountCursor.moveToPosition(-1);
			while (accountCursor.moveToNext()) {
				SyncAccount syncAccount = new SyncAccount().fromCursor(accountCursor, context);
				Account biometricAccount = new Account(syncAccount.getName(), syncAccount.getType());
				if (syncAccount.isDeleted()) {
					// Deleted rows are removed through a URI tagged with the "google" caller
					// value, not the "none" value used for the query above.
					Uri accountUri = Uri.withAppendedPath(TasksContract.Accounts.CONTENT_URI, syncAccount.getId())
							.buildUpon()
							.appendQueryParameter("caller_is_sync_adapter", "google")
							.build();
					context.getContentResolver().delete(accountUri, null, null);
				} else {
					new GoogleSyncRunner(context, biometricAccount, syncAccount.getId(), syncResult).start(true, isDownload, isSilent, context);
				}
			}
			accountCursor.close();
		}
	}
}
