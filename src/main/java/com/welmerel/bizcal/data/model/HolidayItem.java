package com.welmerel.bizcal.data.model;

import android.content.ContentValues;
import android.provider.CalendarContract;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A public holiday as read from the holiday assets: a name and a date written "ddMMyy", e.g.
 * "311017" for 31 October 2017.
 */
public class HolidayItem {

    private String name;
    private String date;

    public HolidayItem(String name, String date) {
        this.name = name;
        this.date = date;
    }

    /**
     * An all-day event of one day (UTC midnight to UTC midnight) without calendar id.
     */
    public ContentValues toValues() {
        int day = Integer.parseInt(date.substring(0, 2));
        int month = Integer.parseInt(date.substring(2, 4));
        int year = 2000 + Integer.parseInt(date.substring(4, 6));

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(year, month - 1, day);
        long start = calendar.getTimeInMillis();

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.TITLE, name);
        values.put(CalendarContract.Events.DTSTART, start);
        values.put(CalendarContract.Events.DTEND, start + DateUtils.DAY_IN_MILLIS);
        values.put(CalendarContract.Events.ALL_DAY, 1);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        values.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE);
        return values;
    }
}
