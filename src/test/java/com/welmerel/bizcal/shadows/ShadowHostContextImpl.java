package com.welmerel.bizcal.shadows;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The phone's part of a started service that Robolectric leaves out, registered for the launcher and
 * every test in src/test/resources/robolectric.properties: startService still records the intent, and
 * a service of this app named by the manifest then runs as the system runs it, on the main looper:
 * created at its first start, handed onStartCommand at each start, and destroyed for a new one once it
 * stopped itself at its last start.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowHostContextImpl extends ShadowContextImpl {
    @RealObject
    private Context mContext;
    /** The running services by class name, with the id of their last start; kept on the application's context. */
    private final Map<String, ServiceController<? extends Service>> mRunning = new HashMap<>();
    private final Map<String, Integer> mLastStartIds = new HashMap<>();
    /** The starts not yet handed to their services, in order. */
    private final Queue<Runnable> mStarts = new ConcurrentLinkedQueue<>();
    private boolean mRunningStarts;

    @Implementation
    protected ComponentName startService(final Intent service) {
        ComponentName started = super.startService(service);
        final ResolveInfo resolved = mContext.getPackageManager().resolveService(service, 0);
        if (resolved != null && mContext.getPackageName().equals(resolved.serviceInfo.packageName)) {
            final ShadowHostContextImpl app = Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext());
            app.mStarts.add(new Runnable() {
                @Override
                public void run() {
                    app.run(resolved.serviceInfo.name, service);
                }
            });
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    app.runStarts();
                }
            });
        }
        return started;
    }

    /** The service controllers idle the main looper, so a start posted meanwhile waits for the one before it. */
    private void runStarts() {
        if (mRunningStarts) {
            return;
        }
        mRunningStarts = true;
        try {
            while (!mStarts.isEmpty()) {
                mStarts.remove().run();
            }
        } finally {
            mRunningStarts = false;
        }
    }

    /** One start, as the system: a service that stopped itself at its last start (stopSelf(startId)) is gone. */
    private void run(String name, Intent intent) {
        ServiceController<? extends Service> running = mRunning.get(name);
        int startId = running == null ? 1 : mLastStartIds.get(name) + 1;
        ShadowService shadow = running == null ? null : (ShadowService) Shadow.extract(running.get());
        if (shadow != null && shadow.isStoppedBySelf() && shadow.getStopSelfId() == startId - 1) {
            running.destroy();
            running = null;
            startId = 1;
        }
        if (running == null) {
            try {
                running = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            mRunning.put(name, running);
        }
        mLastStartIds.put(name, startId);
        running.withIntent(intent).startCommand(0, startId);
    }
}
