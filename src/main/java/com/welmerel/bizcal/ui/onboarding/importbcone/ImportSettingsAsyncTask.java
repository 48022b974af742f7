package com.welmerel.bizcal.ui.onboarding.importbcone;

import android.content.Context;
import android.os.AsyncTask;

import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.settings.importexport.settings.SettingsImportOldCalendar;
import com.welmerel.bizcal.util.LogUtil;

/**
 * Imports the default settings backup once, in the background, and sets the imported flag only if
 * the import succeeds.
 */
class ImportSettingsAsyncTask extends AsyncTask<String, Void, Void> {

	private Context mContext;

	ImportSettingsAsyncTask(Context context) {
		mContext = context;
	}

	@Override
	protected Void doInBackground(String... params) {
		if (mContext == null) {
			return null;
		}

		// If the import throws, the flag stays unset, so the import is tried again the next time
		// this task runs.
		if (!SettingsHelper.Setup.getSettingsImported(mContext)) {
			try {
				SettingsImportOldCalendar.importDefaultBackup(mContext);
				SettingsHelper.Setup.setSettingsImported(mContext, true);
			} catch (Exception e) {
				LogUtil.logException(e);
			}
		}
		return null;
	}
}
