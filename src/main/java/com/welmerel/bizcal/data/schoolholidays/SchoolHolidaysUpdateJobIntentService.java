/*
 * Refreshes every device calendar created for school holidays by re-downloading its source file
 * and replacing its events. Each calendar's account name encodes the file id after
 * "school_holidays_", and the text before the first underscore is the country code. Files whose
 * server Last-Modified time is older than the stored last-update time are skipped. The stored time
 * is set to the job's start time only after all calendars are handled; a network failure returns
 * early and leaves it unchanged, so the next check retries. checkForSchoolHolidaysUpdates enqueues
 * this job, and initExistingSchoolHolidaysCalendars arms that check.
 */
package com.welmerel.bizcal.data.schoolholidays;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.JobIntentService;

import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.api.ServerBase;
import com.welmerel.bizcal.data.ops.CalendarLoaderHelper;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.dialogs.SchoolHolidaysDialogFragment;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class SchoolHolidaysUpdateJobIntentService extends JobIntentService {

    @Override
    protected void onHandleWork(Intent intent) {
        // Captured before any downloads so a file modified during the run is still newer than the
        // stored time next time.
        long now = System.currentTimeMillis();

        ArrayList<CalendarModel> calendars = CalendarLoaderHelper.loadSchoolHolidaysCalendars(this);

        // With no such calendars there is nothing to refresh, so the timestamp is still advanced
        // to stop repeated checks.
        if(calendars.size() == 0) {
            SettingsHelper.Setup.setLastUpdateSchoolHolidays(this, now);
            return;
        }

        String prefix = "school_holidays_";
        int startIndex = prefix.length();

        for(CalendarModel calendar : calendars) {
            String id = calendar.getAccountName();
            // For example "school_holidays_de_Bayern" gives id "de_Bayern" and country code "de";
            // an id without an underscore is used whole as the country code.
            id = id.substring(startIndex);
            String country_code;
            if(id.indexOf("_") != -1) {
                country_code = id.substring(0, id.indexOf("_"));
            }
            else {
                country_code = id;
            }

            if("dk".equals(country_code)) {
                id = repairFilePathForDenmark(id);
            }

            HttpURLConnection urlConnection = null;

            URL urlHolidays;

            try {
                urlHolidays = new URL(ServerBase.url("https://files.holidaydata.example/schoolholidays/" + country_code + "/" + id + "_schoolholidays.txt"));
                urlConnection = (HttpURLConnection) urlHolidays.openConnection();

                //if the file has not been modified, continue
                long time = urlConnection.getLastModified();

                // A Last-Modified of 0 means the header was absent, so the file is always
                // re-downloaded.
                if (time != 0) {
                    long lastUpdate = SettingsHelper.Setup.getLastUpdateSchoolHolidays(this);

                    if (time < lastUpdate) {
                        // The finally block still disconnects before the loop moves on.
                        continue;
                    }
                }
            }
            catch (IOException e) {
                if(urlConnection != null) {
                    urlConnection.disconnect();
                }

                // Any connection error aborts the whole job without updating the last-update time.
                return;
            } finally {
                if(urlConnection != null) {
                    urlConnection.disconnect();
                }

            }

            // The file is read through a fresh stream after the metadata connection above is
            // closed.
            ArrayList<String> events = new ArrayList<>();

            try {
                InputStream input = urlHolidays.openStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(input));

                String line = "";

                try {
                    while ((line = reader.readLine()) != null) {
                        if (line.trim().length() > 0) {
                            events.add(line);
                        }
                    }
                } finally {
                    reader.close();
                    input.close();
                }
            } catch (IOException e) {
                return;
            }

            Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();
            Uri deleteUri = builder.build();

            try {
                // Removes all existing events for this calendar's account type and name so the
                // refreshed list does not duplicate them.
                getContentResolver().delete(
                        deleteUri,
                        CalendarContract.Events.ACCOUNT_TYPE + " =? AND " + CalendarContract.Events.ACCOUNT_NAME + " =?",
                        new String[]{calendar.getAccountType(), calendar.getAccountName()}
                );
            } catch (IllegalArgumentException e) {
                LogUtil.logException(e);
            }

            // Parsing and inserting the new events is delegated to the dialog fragment's helpers,
            // using the country code for parsing.
            ArrayList<Event> holidays = SchoolHolidaysDialogFragment.getSchoolHolidayItems(events, country_code);
            SchoolHolidaysDialogFragment.fillHolidaysCalendar(this, calendar, holidays);
        }

        SettingsHelper.Setup.setLastUpdateSchoolHolidays(this, now);
    }

    /**
     * Check if it is necessary to update holidays. If so, enqueues the update work.
     * @param ctx: Context from App
     */
    public static void checkForSchoolHolidaysUpdates(Context ctx) {
        // A stored value of 0 means no school-holiday calendar was ever set up, so nothing is
        // enqueued.
        long lastUpdate = SettingsHelper.Setup.getLastUpdateSchoolHolidays(ctx);

        if(lastUpdate != 0) {
            // Skips the update while less than 30 days (2,592,000,000 ms) have passed and no
            // forced update time is later than the last update.
            if(lastUpdate + (30L * 24 * 60 * 60 * 1000) > System.currentTimeMillis() && lastUpdate >= SettingsHelper.Setup.getSchoolHolidaysForcedUpdateTime(ctx)) {
                return;
            }
            else {
                if (Util.isDeviceOnline(ctx)) {
                    // 1012 is the job id passed to JobIntentService for this work.
                    SchoolHolidaysUpdateJobIntentService.enqueueWork(ctx, SchoolHolidaysUpdateJobIntentService.class, 1012, new Intent());
                }
            }
        }
    }

    /**
     * Checks existing calendar accounts to see if there are school holidays calendars - if there are, sets the last update time to 1 so they get checked for updates.
     * @param ctx: Context from App
     */
    public static void initExistingSchoolHolidaysCalendars(Context ctx, CalendarModel[] calendars) {
        for (CalendarModel calendar : calendars) {
            if(calendar.getAccountName() != null && calendar.getAccountName().startsWith("school_holidays")) {
                // A value of 1 lies far more than 30 days in the past, so the next check enqueues
                // an update; one matching calendar is enough.
                SettingsHelper.Setup.setLastUpdateSchoolHolidays(ctx, 1L);
                break;
            }
        }
    }

    // Maps Danish region-only file names to their region_city file names
    private String repairFilePathForDenmark(String files) {
        String prefix = "dk_";
        String result = files.substring(prefix.length());
        if(!result.contains("_")) {
            switch(result) {
                case "Hovedstaden":
                    return prefix + "Hovedstaden_Kobenhavn";
                case "Midtjylland":
                    return prefix + "Midtjylland_Arhus";
                case "Nordjylland":
                    return prefix + "Nordjylland_Aalborg";
                case "Sjælland":
                    return prefix + "Sjaelland_Roskilde";
                case "Syddanmark":
                    return prefix + "Syddanmark_Odense";
            }
        }

        return SchoolHolidaysDialogFragment.replaceSpecialChars(files);
    }
}
