/*
 * Stands in for the phone's sync manager behind ContentResolver.requestSync. Robolectric only
 * records the request; here, as on a phone, it also runs the sync adapter that an app declares for
 * the authority and the account's type (a service with the android.content.SyncAdapter action and
 * its meta-data XML); with no account given, for each account of that type. The service is bound on
 * the app's main thread and the adapter started through its binder as the system starts it, one
 * sync after the other. Registered as a shadow in src/test/resources/robolectric.properties, for the
 * launcher and the tests alike.
 */
package com.welmerel.bizcal.shadows;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.xmlpull.v1.XmlPullParser;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@Implements(ContentResolver.class)
public class SyncManagerStandIn extends ShadowContentResolver {

    private static final String ACTION = "android.content.SyncAdapter";
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    /** The sync manager's queue: one sync at a time, in the order asked. */
    private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SyncManager");
        thread.setDaemon(true);
        return thread;
    });

    @Implementation
    protected static void requestSync(Account account, String authority, Bundle extras) {
        ShadowContentResolver.requestSync(account, authority, extras);
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        for (ResolveInfo info : pm.queryIntentServices(new Intent(ACTION), PackageManager.GET_META_DATA)) {
            ServiceInfo service = info.serviceInfo;
            String adapterAuthority;
            String accountType;
            try (XmlResourceParser xml = service.loadXmlMetaData(pm, ACTION)) {
                while (xml.next() != XmlPullParser.START_TAG) {
                }
                adapterAuthority = xml.getAttributeValue(ANDROID, "contentAuthority");
                accountType = xml.getAttributeValue(ANDROID, "accountType");
            } catch (Exception e) {
                throw new IllegalStateException("unreadable sync adapter of " + service.name, e);
            }
            if (!authority.equals(adapterAuthority)) {
                continue;
            }
            Account[] accounts = account != null ? new Account[]{account}
                    : AccountManager.get(context).getAccountsByType(accountType);
            for (Account each : accounts) {
                if (each.type.equals(accountType)) {
                    Bundle copy = new Bundle(extras);
                    QUEUE.execute(() -> sync(service, each, authority, copy));
                }
            }
        }
    }

    private static void sync(ServiceInfo service, Account account, String authority, Bundle extras) {
        try {
            Intent intent = new Intent(ACTION).setClassName(service.packageName, service.name);
            Class<? extends Service> type = Class.forName(service.name).asSubclass(Service.class);
            // The service is created and bound on the app's main thread.
            FutureTask<IBinder> binding = new FutureTask<>(
                    () -> Robolectric.buildService(type, intent).create().get().onBind(intent));
            new Handler(Looper.getMainLooper()).post(binding);
            ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(binding.get(30, TimeUnit.SECONDS));
            CountDownLatch finished = new CountDownLatch(1);
            // The adapter takes starts from the system alone.
            ShadowBinder.setCallingIdentityForCurrentThread(
                    ShadowBinder.CallingIdentity.newBuilder().setUid(Process.SYSTEM_UID).build());
            adapter.startSync(new ISyncContext.Stub() {
                @Override
                public void sendHeartbeat() {
                }

                @Override
                public void onFinished(SyncResult result) {
                    finished.countDown();
                }
            }, authority, account, extras);
            finished.await();
        } catch (Exception e) {
            Log.w("SyncManager", "sync of " + authority + " for " + account + " not run", e);
        }
    }
}
