package com.welmerel.bizcal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.welmerel.bizcal.data.api.ServerBase;
import com.welmerel.bizcal.data.ops.AsyncQueryHandler;
import com.welmerel.hoststandins.CalendarProviderStandIn;
import com.welmerel.hoststandins.ContactsProviderStandIn;
import com.welmerel.hoststandins.HostServer;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

/** Registers the host stand-ins of stubs/ as the phone would hold them: calendar and contacts providers, local server. */
public final class HostStandIns {
    private static HostServer sServer;

    private HostStandIns() {
    }

    public static void register(Context context) throws IOException {
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        // The calendar storage package that holds the provider on a phone, enabled.
        PackageInfo calendarStorage = new PackageInfo();
        calendarStorage.packageName = "com.android.providers.calendar";
        calendarStorage.applicationInfo = new ApplicationInfo();
        calendarStorage.applicationInfo.packageName = calendarStorage.packageName;
        calendarStorage.applicationInfo.enabled = true;
        Shadows.shadowOf(context.getPackageManager()).installPackage(calendarStorage);
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        if (sServer == null) {
            sServer = HostServer.start();
        }
        System.setProperty(ServerBase.PROPERTY, sServer.getBaseUrl());
        // A write that an earlier test left running into its end can end the shared worker thread
        // of AsyncQueryHandler; a new one is started for this test then.
        Looper worker = ReflectionHelpers.getStaticField(AsyncQueryHandler.class, "sLooper");
        if (worker != null && !worker.getThread().isAlive()) {
            ReflectionHelpers.setStaticField(AsyncQueryHandler.class, "sLooper", null);
        }
    }
}
