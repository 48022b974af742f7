/*
 * Bundles values computed once and shared across many Birthday.fromCursor calls: the current UTC
 * date, the default time zone id, whether the theme is light, the birthday types with an
 * index-to-color map, and a target year with its leap-year flag.
 */
package com.welmerel.bizcal.data.birthday;

import android.content.Context;

import com.welmerel.bizcal.data.model.birthday.BirthdayType;
import com.welmerel.bizcal.data.ops.BirthdayLoaderHelper;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.ThemeUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

public class LoadBirthdayParams {
	public boolean isLeapYear;
	public BirthdayType[] birthdayTypes;
	public boolean isLightTheme;
	/**
	 * Built from birthdayTypes; if two types share an index, the later one's color is kept.
	 */
	public HashMap<Integer, Integer> colors;
	public int currentYear;
	public int currentMonth;
	public int currentDayOfMonth;
	public int year;
	public Calendar calendar;
	public String defaultTimeZone;
	
	public LoadBirthdayParams(Context context, int year) {
		this(context, year, BirthdayLoaderHelper.loadBirthdayTypes(context));
	}
	
	public LoadBirthdayParams(Context context, int year, BirthdayType[] birthdayTypes) {
        // The current date fields come from this UTC calendar, so near midnight they can differ
        // from the local date.
        calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		currentYear = calendar.get(Calendar.YEAR);
		currentMonth = calendar.get(Calendar.MONTH);
		currentDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		defaultTimeZone = TimeZone.getDefault().getID();
		
		isLightTheme = !ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(context));
		
		this.birthdayTypes = birthdayTypes;
		colors = new HashMap<>(birthdayTypes.length);

		for (BirthdayType birthdayType : birthdayTypes) {
			colors.put(birthdayType.getIndex(), birthdayType.getColor());
		}
		
		// Example: year 2000 sets isLeapYear true and year 2000; zero or a negative year falls
		// back to currentYear.
		if(year > 0) {
			isLeapYear = DateTimeUtil.isLeapYear(year);
			this.year = year;
		} else {
			isLeapYear = DateTimeUtil.isLeapYear(currentYear);
			this.year = currentYear;
		}
	}
}
