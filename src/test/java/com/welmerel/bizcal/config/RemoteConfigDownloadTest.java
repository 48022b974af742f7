package com.welmerel.bizcal.config;

import android.app.Application;
import android.content.Intent;

import com.welmerel.bizcal.data.api.ServerBase;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.hoststandins.HostServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The remote configuration is fetched from the config server and stored in the settings. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigDownloadTest {

    private Application mContext;
    private HostServer mServer;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mServer = HostServer.start();
        // Set before the service is built in the test, so a base URL read from this property
        // points at the local server.
        System.setProperty(ServerBase.PROPERTY, mServer.getBaseUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty(ServerBase.PROPERTY);
        mServer.stop();
    }

    @Test
    public void downloadAppliesSchoolHolidayCountriesAndAutocompleteSettings() {
        RemoteConfigDataDownloadService service =
                Robolectric.buildService(RemoteConfigDataDownloadService.class).create().get();
        // onHandleWork is called directly on the test thread, so the download has finished before
        // the assertions run. The extra marks the user as not pro.
        service.onHandleWork(new Intent().putExtra("intent.extra.user.is.pro", false));

        assertTrue(SettingsHelper.Setup.getCountriesWithSchoolHolidays(mContext).contains("lu"));
        assertEquals(0, SettingsHelper.Setup.getLocationAutocompleteCallsMode(mContext));
        assertEquals(30, SettingsHelper.Setup.getMaxInputLengthApiCall(mContext));
        // Any positive time shows the download was recorded, without tying the test to the clock.
        assertTrue(SettingsHelper.Setup.getRemoteConfigDataLastTimeDownloadedInMillis(mContext) > 0);
    }
}
