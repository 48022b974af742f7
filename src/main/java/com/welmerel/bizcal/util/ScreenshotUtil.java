package com.welmerel.bizcal.util;

import android.app.Activity;
import android.database.Cursor;
import android.provider.CalendarContract.Calendars;

import com.welmerel.bizcal.data.model.events.CalendarModel;

/**
 * Debug tool for store screenshots: sets up a local account with a few sample calendars that fill
 * the favourite bar.
 */
public class ScreenshotUtil {

    private static final String ACCOUNT_NAME = "screenshot_account";
    private static final String[] NAMES = {"Work", "Private", "Family", "Sports"};
    private static final int[] COLORS = {0xFF1E88E5, 0xFF43A047, 0xFFF4511E, 0xFF8E24AA};

    /**
     * Creates the sample calendars that are missing, visible and as the first favourites. Runs on
     * the calling thread.
     */
    public static void prepareCollections(Activity activity) {
        if (activity == null) {
            return;
        }
        for (int i = 0; i < NAMES.length; i++) {
            if (calendarExists(activity, NAMES[i])) {
                continue;
            }
            CalendarModel calendar = new CalendarModel();
            calendar.setAccountId(ACCOUNT_NAME);
            calendar.setAccountName(ACCOUNT_NAME);
            calendar.setAccountType("LOCAL");
            calendar.setName(NAMES[i]);
            calendar.setVisible(true);
            calendar.setFavorite(i);
            calendar.setColor(COLORS[i]);
            calendar.setOriginalColor(COLORS[i]);
            calendar.insertBlocking(activity);
        }
    }

    private static boolean calendarExists(Activity activity, String name) {
        Cursor cursor = activity.getContentResolver().query(Calendars.CONTENT_URI, new String[]{Calendars._ID},
                Calendars.ACCOUNT_NAME + " = ? AND " + Calendars.CALENDAR_DISPLAY_NAME + " = ?", new String[]{ACCOUNT_NAME, name}, null);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }
}
