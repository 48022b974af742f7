/*
 * Covers the school-holiday feature from two sides: the update job filling an existing region
 * calendar from a HostServer on the test machine, and the country picker listing only countries
 * with holidays. setUp points ServerBase at that server through a system property, and tearDown
 * clears the property and stops the server, so each test reaches only its own server. The update
 * runs by calling onHandleWork directly on a created service, and its result is read back with
 * ItemLoaderHelper.loadEvents for a single day.
 */
package com.welmerel.bizcal.data.schoolholidays;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dftsoft.fopz.app.R;

import com.welmerel.bizcal.data.api.ServerBase;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.ops.ItemLoaderHelper;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.SchoolHolidaysDialogFragment;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.hoststandins.CalendarProviderStandIn;
import com.welmerel.hoststandins.HostServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The periodic update downloads the holiday file of an existing school-holiday calendar from the
 * holiday server and fills the calendar, so the holidays show as all-day events.
 */
@RunWith(RobolectricTestRunner.class)
public class SchoolHolidaysUpdateTest {

    private Application mContext;
    private HostServer mServer;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        shadowOf(mContext).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        mServer = HostServer.start();
        // The property can only be set after start, once the server's base URL is known.
        System.setProperty(ServerBase.PROPERTY, mServer.getBaseUrl());
    }

    @After
    public void tearDown() {
        // The property is cleared before stopping so no later test picks up this server's URL.
        System.clearProperty(ServerBase.PROPERTY);
        mServer.stop();
    }

    @Test
    public void updateFillsTheRegionsCalendarWithItsHolidays() {
        // The job fills calendars that already exist, here one local calendar whose account name
        // names the region.
        CalendarModel calendar = new CalendarModel();
        calendar.setAccountName("school_holidays_de_Bayern");
        calendar.setAccountType(CalendarContract.ACCOUNT_TYPE_LOCAL);
        calendar.setName("Bayern");
        calendar.setVisible(true);
        calendar.insertBlocking(mContext);

        SchoolHolidaysUpdateJobIntentService service =
                Robolectric.buildService(SchoolHolidaysUpdateJobIntentService.class).create().get();
        // onHandleWork runs on the test thread, so the holiday events are written before the load
        // below.
        service.onHandleWork(new Intent());

        // The Bavarian file has the Christmas holidays from 24.12.2026 to 08.01.2027.
        Calendar christmas = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // UTC midnight of a day inside the holiday span, turned into the one Julian day to load.
        christmas.clear();
        christmas.set(2026, Calendar.DECEMBER, 28);
        int day = DateTimeUtil.getJulianDay(christmas);
        // Start and end day are equal, so only that day is loaded.
        ArrayList<BaseItem>[] items = ItemLoaderHelper.loadEvents(mContext, day, day, null, false, null, true);

        boolean found = false;
        for (BaseItem item : items[1]) {
            // |= keeps found true once any all-day item with the holiday title has been seen.
            found |= "Weihnachtsferien".equals(item.getTitle()) && item.isAllDay();
        }
        assertTrue(found);
    }

    @Test
    public void countryPickerLeavesOutTheUsersCountryWithoutSchoolHolidays() {
        // The SIM country is gb while only de and at have holidays, so the user's own country has
        // to stay out of the list.
        shadowOf((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("gb");
        SettingsHelper.Setup.setCountriesWithSchoolHolidays(mContext, new HashSet<>(Arrays.asList("de", "at")));

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        DialogActivity.open(caller, 1, SchoolHolidaysDialogFragment.class, SchoolHolidaysDialogFragment.createBundle(true));
        // The intent the caller started for a result is used to build the DialogActivity, since
        // Robolectric records started activities without launching them.
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class,
                shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();
        // Idling runs the pending main-looper work that fills the list.
        shadowOf(Looper.getMainLooper()).idle();

        ListAdapter countries = ((ListView) dialog.findViewById(R.id.holidays_list)).getAdapter();
        // Exactly the two countries with holidays, in the order Austria, Germany.
        assertEquals(2, countries.getCount());
        assertEquals("Austria", countries.getItem(0));
        assertEquals("Germany", countries.getItem(1));
    }
}
