/*
 * Runs WeatherUtil.queryWeatherResponse against a local HostServer whose base URL is passed in
 * through the ServerBase.PROPERTY system property. setUp also adds a Google account with a cached
 * token to the AccountManager. Each test runs the query on a single-thread executor while the test
 * thread keeps idling the main looper, so work posted there can run while the test waits. One test
 * expects current conditions and eight daily entries for a "lat,lon" location; the other expects a
 * finished query with a null result.
 */
package com.welmerel.bizcal.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Looper;

import com.welmerel.WeatherResponse;
import com.welmerel.bizcal.data.api.ServerBase;
import com.welmerel.hoststandins.HostServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The weather of the chosen location comes from the weather server: now and eight days. */
@RunWith(RobolectricTestRunner.class)
public class WeatherQueryTest {

    private Application mContext;
    private HostServer mServer;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // Each test gets a fresh server; tearDown stops it and clears the property, so later tests
        // never reach a stopped server through a stale URL.
        mServer = HostServer.start();
        System.setProperty(ServerBase.PROPERTY, mServer.getBaseUrl());
        // The weather request is signed with an ID token of a Google account on the device.
        Account google = new Account("someone@gmail.com", "com.google");
        shadowOf(AccountManager.get(mContext)).addAccount(google);
        // setAuthToken caches the token for this account and token type, so a later request for a
        // token of the same type gets "id-token" without any prompt.
        AccountManager.get(mContext).setAuthToken(google,
                "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com", "id-token");
    }

    @After
    public void tearDown() {
        // The property is cleared before the server stops, so nothing started afterwards picks up
        // the dying server's URL.
        System.clearProperty(ServerBase.PROPERTY);
        mServer.stop();
    }

    @Test
    public void weatherOfBerlinHasCurrentConditionsAndEightDays() throws Exception {
        // The app asks from a background task; the answer is delivered on the main thread.
        ExecutorService background = Executors.newSingleThreadExecutor();
        Future<WeatherResponse> future = background.submit(new Callable<WeatherResponse>() {
            @Override
            public WeatherResponse call() {
                return WeatherUtil.queryWeatherResponse(mContext, "52.52,13.40");
            }
        });
        // At most 1000 rounds of idling the main looper and sleeping 10 ms, about ten seconds in
        // all. The loop stops as soon as the future is done.
        for (int i = 0; i < 1000 && !future.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // shutdownNow interrupts the task if it still runs. get then waits at most one second, so
        // an unfinished query fails the test with an exception instead of hanging it.
        background.shutdownNow();
        WeatherResponse response = future.get(1, TimeUnit.SECONDS);

        assertEquals("cloudy", response.getCurrently().getCondition());
        assertEquals(9.0, response.getCurrently().getTemp(), 0.01);
        assertEquals(8, response.getDaily().getData().size());
    }

    @Test
    public void aWeatherRequestTheServerRefusesEndsWithoutWeather() throws Exception {
        ExecutorService background = Executors.newSingleThreadExecutor();
        Future<WeatherResponse> future = background.submit(new Callable<WeatherResponse>() {
            @Override
            public WeatherResponse call() {
                // The server answers 400 to a location that is no "lat,lon".
                return WeatherUtil.queryWeatherResponse(mContext, "Berlin");
            }
        });
        for (int i = 0; i < 1000 && !future.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // done is read before shutdownNow, because interrupting a still-waiting task could make it
        // complete and hide that it never got an answer.
        boolean done = future.isDone();
        background.shutdownNow();

        assertTrue("the request still waits for an answer", done);
        // get without a timeout returns at once here, since the assertion above has already failed
        // the test if the future was not done.
        assertNull(future.get());
    }
}
