/*
 * Drives a fresh install through its first start under Robolectric. The main screen leads to the
 * permission screen, which requests calendar and contacts together; the test denies all four, then
 * allows only the calendar from the card that follows. Once the calendar is granted, the
 * permission screen finishes and onboarding follows. Skipping onboarding stores the onboarding
 * position and leads to the main screen, which stays open with its content view. Each step hands
 * the current activity to the FirstStart helpers, so the steps must run in this order.
 */
package com.welmerel.bizcal.ui.onboarding;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.ListView;

import com.dftsoft.fopz.app.R;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.permission.PermissionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static com.welmerel.bizcal.ui.onboarding.FirstStart.idle;
import static com.welmerel.bizcal.ui.onboarding.FirstStart.next;
import static com.welmerel.bizcal.ui.onboarding.FirstStart.showing;
import static com.welmerel.bizcal.ui.onboarding.FirstStart.shows;
import static com.welmerel.bizcal.ui.onboarding.FirstStart.tap;
import static com.welmerel.bizcal.ui.onboarding.FirstStart.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first start of a new user: the permission screen, onboarding, and into the app.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    /**
     * The two calendar permissions in the order the second request must list them;
     * assertArrayEquals compares order as well as content.
     */
    private static final String[] CALENDAR = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};

    /**
     * Set before each test from FirstStart.newPhone and used only to resolve the strings the
     * screens are checked against.
     */
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = FirstStart.newPhone();
    }

    @Test
    public void calendarPermissionIsAskedForThenOnboardingLandsInTheApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The shadow records a permission request instead of showing a system dialog, and the
        // request may come after the screen starts, hence the poll below before reading it.
        final PermissionActivity permissions = next(main, PermissionActivity.class);

        // The screen asks for calendar and contacts at once; the user says no.
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Stays null until the permission screen has issued its first request.
                return shadowOf(permissions).getLastRequestedPermission() != null;
            }
        }));
        ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS), Arrays.asList(request.requestedPermissions));
        // Answers as the system would, with one result per requested permission, so the count of
        // four must match the four names asserted above.
        permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied(4));
        // Runs the main looper so the screen reacts to the denial before its card is inspected.
        idle();

        // The card names the calendar as necessary and offers to allow it.
        assertTrue(shows(permissions, mContext.getString(R.string.onboarding_permissions_title)));
        ListView list = (ListView) permissions.findViewById(R.id.onboarding_card_view_permissions_list);
        // Exactly one entry is expected in the card's list after the denial.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(shows(permissions, mContext.getString(R.string.permission_necessary)));

        tap(permissions, mContext.getString(R.string.permission_allow));
        request = shadowOf(permissions).getLastRequestedPermission();
        assertArrayEquals(CALENDAR, request.requestedPermissions);
        // Grants in the shadow application as well as answering the callback, so later permission
        // checks agree with the result passed in; the two results match the two calendar
        // permissions requested.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CALENDAR);
        permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted(2));
        idle();
        // With the calendar granted, the permission screen is expected to finish on its own.
        assertTrue(permissions.isFinishing());

        // Onboarding: straight into the app.
        OnboardingActivity onboarding = next(permissions, OnboardingActivity.class);
        tap(onboarding, mContext.getString(R.string.permission_goto_app));
        assertTrue(onboarding.isFinishing());
        // Skipping onboarding is expected to store 1000 as the onboarding position.
        assertEquals(1000, SettingsHelper.Setup.getOnboardingPosition(mContext));

        MainActivity app = next(onboarding, MainActivity.class);
        assertFalse(app.isFinishing());
        // The app counts as entered once MainActivity stays open and has its main content
        // container.
        assertNotNull(app.findViewById(R.id.main_content));
    }

    /**
     * Builds count results, each PERMISSION_DENIED, matching the array length
     * onRequestPermissionsResult receives; a count of zero gives an empty array.
     */
    private static int[] denied(int count) {
        int[] results = new int[count];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        return results;
    }

    /**
     * Same as denied, filled with PERMISSION_GRANTED instead.
     */
    private static int[] granted(int count) {
        int[] results = new int[count];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        return results;
    }
}
