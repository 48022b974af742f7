/*
 * Runs either an export or an import on a background thread and then reports one result code to a
 * listener on the main thread. The boolean stored under KEY_EXPORT picks the branch: exportData or
 * importData runs in doInBackground, and exportFinished or importFinished supplies the final code
 * in onPostExecute. While the work runs, subclasses can call progressChanged, noItemsToExport,
 * sendMail and startMail. The run is padded to at least MIN_WAIT_TIME. The listener must be set
 * with setProgressListener before results arrive, or they are dropped.
 */
package com.welmerel.bizcal.ui.settings.importexport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import com.welmerel.bizcal.util.LogUtil;
import com.dftsoft.fopz.app.R;

import java.io.File;

public abstract class BaseAsyncTask extends AsyncTask<Void, Void, Void> {
	/**
	 * Bundle key whose boolean selects export when true and import when false; a missing key reads
	 * as false, so the task imports.
	 */
	protected static final String KEY_EXPORT = "importData";
	protected static final String KEY_SEND_EMAIL = "email";
	/**
	 * Minimum duration in milliseconds of doInBackground, including the export or import work
	 * itself.
	 */
	private static final long MIN_WAIT_TIME = 3000;

	protected Activity mActivity;
    protected ProgressListener mProgressListener;
	public Context mContext;

	private boolean mExport;
	private boolean mSendEmail;
	/**
	 * Set only through noItemsToExport during the export work, and read once in onPostExecute.
	 */
	private boolean mNoItemsToExport;

	/**
	 * Both flags are read once here, so args must be non-null and later changes to it have no
	 * effect.
	 */
	public BaseAsyncTask(Activity activity, Bundle args) {
		mActivity = activity;
		mExport = args.getBoolean(KEY_EXPORT);
		mSendEmail = args.getBoolean(KEY_SEND_EMAIL);
		mContext = mActivity.getApplicationContext();
	}

	protected abstract void exportData();
	protected abstract void importData();

    protected abstract int exportFinished(boolean sendMail);
    protected abstract int importFinished();

	@Override
	protected Void doInBackground(Void... params) {
		long startTime = System.currentTimeMillis();

		if (mExport) {
			exportData();
		} else {
			importData();
		}

		// Let the task take at least MIN_WAIT_TIME
		long sleepTime = MIN_WAIT_TIME - (System.currentTimeMillis() - startTime);
		// For example, if the work took 1200 ms, sleepTime is 1800 and the thread sleeps; if it
		// took 3500 ms, sleepTime is negative and there is no sleep.
		if (sleepTime > 0) {
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				// An interrupt only cuts the padding short; the task still returns normally.
				LogUtil.logException(e);
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {

		// The no-items flag takes priority, so exportFinished is not called when a subclass
		// reported that there was nothing to export.
		int progressValue;
		if (mExport) {
			if (mNoItemsToExport) {
				progressValue = ProgressListener.EXPORT_NO_ITEMS;
			} else {
				progressValue = exportFinished(mSendEmail);
			}
		} else {
			progressValue = importFinished();
		}

		// With no listener the result code is lost, while the finished callback above has already
		// run.
		if (mProgressListener != null) {
			mProgressListener.onProgressChanged(progressValue);
		}
	}

    protected boolean sendMail() {
        return mSendEmail;
    }

	protected void noItemsToExport() {
		mNoItemsToExport = true;
	}

	/**
	 * Wraps the file in a content URI from FileProvider and grants the receiving app read access
	 * to it. The authority must match a provider declared for the app, or getUriForFile throws.
	 * The file is offered through a chooser.
	 */
	protected void startMail(File file) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Uri uri = FileProvider.getUriForFile(mActivity.getApplicationContext(), "com.welmerel.bizcal.huawei.fileprovider2", file);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.setType("plain/text");
		mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(R.string.send_email)));
	}

    /**
     * Calls the listener on whatever thread calls this, so a call made from exportData or
     * importData reaches the listener off the main thread.
     */
    protected void progressChanged(int progress) {
        if (mProgressListener != null) {
            mProgressListener.onProgressChanged(progress);
        }
    }

    public void setProgressListener(ProgressListener progressListener) {
        mProgressListener = progressListener;
    }

    /**
     * The status codes are all negative and distinct, from -1 to -10, and they share
     * onProgressChanged with plain progress values.
     */
    public interface ProgressListener  {

        int IMPORT_ERROR_INVALID_FILE = -1;
        int IMPORT_ERROR_INVALID_FILE_PLURAL = -2;
        int IMPORT_ERROR_INVALID_ITEMS = -3;
        int IMPORT_ERROR_PARTLY_IMPORTED = -4;
        int IMPORT_SUCCESS = -5;

        int EXPORT_ERROR = -6;
        int EXPORT_STORAGE_ERROR = -7;
        int EXPORT_SUCCESS_MAIL = -8;
        int EXPORT_SUCCESS_FILE = -9;
        int EXPORT_NO_ITEMS = -10;

        void setMax(int max);

        void onProgressChanged(int progress);
    }
}
