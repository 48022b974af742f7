package com.welmerel.bizcal.data.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binds the authenticator of the app's own account type "com.welmerel.bizcal.huawei", which the
 * sync account ("Sync Account") of the SyncAdapter needs to exist.
 */
public class AuthenticatorService extends Service {

	private Authenticator mAuthenticator;

	@Override
	public void onCreate() {
		mAuthenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mAuthenticator.getIBinder();
	}
}
