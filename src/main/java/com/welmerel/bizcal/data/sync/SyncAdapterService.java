/*
 * Hosts the sync adapter for the platform: one SyncAdapter is created under a static lock and
 * shared by every instance of the service, and each bind returns its binder.
 */
package com.welmerel.bizcal.data.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncAdapterService extends Service {

	private static final Object SYNC_ADAPTER_LOCK = new Object();
	private static SyncAdapter sSyncAdapter = null;

	@Override
	public void onCreate() {
		synchronized (SYNC_ADAPTER_LOCK) {
			if (sSyncAdapter == null) {
				sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return sSyncAdapter.getSyncAdapterBinder();
	}
}
