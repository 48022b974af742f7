/*
 * Picks the calendars that fill the favorite bar during onboarding, ranked by how many event
 * instances each one has from 30 days ago to 60 days ahead. doInBackground counts instances per
 * calendar ID and sorts the counts from highest to lowest into mSortedMap. It then calls
 * addCalendarToFavoriteBar in a fixed sequence of stages, each with different filters and a cap on
 * the running total. onPostExecute runs after that and saves the chosen calendars on the main
 * thread, in order, as favorites 0, 1, 2 and so on. It then hides other birthday calendars and may
 * queue the birthday job.
 */
package com.welmerel.bizcal.ui.onboarding;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CalendarContract;

import com.welmerel.bizcal.data.birthday.UpdateBirthdaysJobService;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.ops.CalendarLoaderHelper;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SetupFavoriteBarAsyncTask extends AsyncTask<Void, Void, Boolean> {
	private Context mContext;
	/**
	 * Calendars passed in by the caller. Each candidate must be in this array, and onPostExecute
	 * hides the birthday calendars found in it.
	 */
	private CalendarModel[] mCalendars;
	/**
	 * Calendars chosen, in the order the stages added them. The position in this list becomes the
	 * favorite index.
	 */
	private ArrayList<CalendarModel> mFavoriteCalendars;

	/**
	 * Event count per calendar ID, highest first. Once a calendar is chosen its value is
	 * overwritten with -1, so later stages skip it.
	 */
	private Map<String, Integer> mSortedMap;

	public SetupFavoriteBarAsyncTask(Context context, CalendarModel[] calendars) {
		mContext = context;
		mCalendars = calendars;
		mFavoriteCalendars = new ArrayList<>();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Gets the calendar IDs and sets the window: with today as Julian day J, the query covers
		// days J-30 through J+60.
		String[] calendarIds = new String[mCalendars.length];
		for (int i = 0; i < mCalendars.length; i++) {
			calendarIds[i] = mCalendars[i].getId();
		}
		int julianDayCurrent = DateTimeUtil.getJulianDay(Calendar.getInstance());
		int julianDayStart = julianDayCurrent - 30;
		int julianDayEnd = julianDayCurrent + 60;
		Map<String, Integer> eventCountForCalendarIdMap = new HashMap<>();

		// Seeds every known calendar with 0, so calendars with no instances still reach mSortedMap
		// and can pass stages that accept empty calendars.
		for (String id : calendarIds) {
			eventCountForCalendarIdMap.put(id, 0);
		}

		try {
			// Create a new uri
			Uri.Builder eventsUriBuilder = CalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();
			ContentUris.appendId(eventsUriBuilder, julianDayStart);
			ContentUris.appendId(eventsUriBuilder, julianDayEnd);
			Uri eventsUri = eventsUriBuilder.build();
			// Get the events from 30 days ago up to 60 days ahead
			Cursor cursor = mContext.getContentResolver().query(eventsUri, new String[] { CalendarContract.Instances.CALENDAR_ID }, null, null, null);
			if (cursor != null) {
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					String calendarId = cursor.getString(0);
					if (eventCountForCalendarIdMap.containsKey(calendarId)) {
						eventCountForCalendarIdMap.put(calendarId, eventCountForCalendarIdMap.get(calendarId) + 1);
					} else {
						// IDs that are not in mCalendars are still counted, but no CalendarModel
						// matches them later, so they are never picked.
						eventCountForCalendarIdMap.put(calendarId, 1);
					}
				}
				cursor.close();
			}

		} catch (Exception e) {
			LogUtil.logException(e);
		}

		int favoritesAmount;
		if (Util.isTablet(mContext)) {
			favoritesAmount = 8;
		} else {
			favoritesAmount = 5;
		}
		mSortedMap = sortByComparator(eventCountForCalendarIdMap);

		int addedFavoritesAmount;
		// First stage takes at most one calendar: visible, access level of at least 700, and
		// either with events or not a task or reminder calendar.
		addedFavoritesAmount = addCalendarToFavoriteBar(true, true, true, false, false, 1, 0);

		if (addedFavoritesAmount == 0) {
			// If no visible calendar qualified, the same rules are tried on hidden calendars, then
			// on hidden calendars with access level of at least 400.
			addedFavoritesAmount = addCalendarToFavoriteBar(true, false, true, false, false, 1, 0);
			if (addedFavoritesAmount == 0) {
				addedFavoritesAmount = addCalendarToFavoriteBar(true, false, true, false, true, 1, 0);
			}
		}

		// Adds visible calendars that have events and an access level of at least 700, until the
		// total reaches three.
		addedFavoritesAmount = addCalendarToFavoriteBar(true, true, false, false, false, 3, addedFavoritesAmount);
		// Fills the remaining slots (5 on phones, 8 on tablets) with visible calendars that have
		// events, at any access level.
		addedFavoritesAmount = addCalendarToFavoriteBar(false, true, false, false, true, favoritesAmount, addedFavoritesAmount);
		if (addedFavoritesAmount < favoritesAmount) {
			// Still short, so this stage widens to visible Google or Exchange calendars, which may
			// be empty unless they are task or reminder calendars. If fewer than three are chosen
			// after that, hidden calendars with events are added.
			addedFavoritesAmount = addCalendarToFavoriteBar(false, true, true, true, true, favoritesAmount, addedFavoritesAmount);
			if (addedFavoritesAmount < 3) {
				addedFavoritesAmount = addCalendarToFavoriteBar(false, false, false, false, true, 3, addedFavoritesAmount);
			}
		}

		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The index i becomes the favorite position. Only the first favorite is forced visible, so
		// the bar opens on a calendar that shows events.
		int i = 0;
		for (CalendarModel calendar : mFavoriteCalendars) {
			if (!calendar.isVisible() && i == 0) {
				calendar.setVisible(true);
			}
			calendar.setFavorite(i);
			calendar.save(mContext);
			i++;
		}

		turnOffOtherBirthdayCalendars(mContext, mCalendars);

		if (!SettingsHelper.Birthday.isBirthdayCalendarCreated(mContext)) {
			UpdateBirthdaysJobService.enqueueWork(mContext, false);
		}
	}

	/**
	 * Walks mSortedMap from the most events to the fewest. An entry counts only if a calendar in
	 * mCalendars has that ID. The method returns the new running total once it equals
	 * maxAdditions, or after the last entry.
	 */
	private int addCalendarToFavoriteBar(boolean ignoreEmptyCalendars, boolean neverAddCalendarsWithoutEvents,
										 boolean neverAddCalendarsWithAccessLevel399, boolean neverAddCalendarsOtherThanGoogleAccounts,
										 boolean addCalendarsWithoutAccessLevel400, int maxAdditions, int addedFavoritesAmount) {
		for (Map.Entry<String, Integer> entry : mSortedMap.entrySet()) {
			String calendarId = entry.getKey();
			for (CalendarModel calendar : mCalendars) {
				if (calendar.getId().equals(calendarId)) {
					// The value -1 marks a calendar that is already chosen. The second flag picks
					// visible (true) or hidden (false) calendars. Zero-count calendars pass only
					// when the third flag is set and the calendar is not a task or reminder
					// calendar. Birthday calendars and hidden week-number or holiday calendars are
					// always excluded.
					if (entry.getValue() != -1 && calendar.isVisible() == neverAddCalendarsWithoutEvents &&
							(!ignoreEmptyCalendars || calendar.getAccessLevel() >= 400) &&
							(entry.getValue() > 0 || (neverAddCalendarsWithAccessLevel399 && !neverAddCalendarIfEmpty(calendar))) &&
							(addCalendarsWithoutAccessLevel400 || calendar.getAccessLevel() >= 700) &&
							(!neverAddCalendarsOtherThanGoogleAccounts || isGoogleOrExchangeCalendar(calendar)) &&
							!isOtherBirthdayCalendar(calendar, mContext) &&
							!isInvisibleGoogleWeekNumberOrHolidayCalendar(calendar)) {
						addedFavoritesAmount++;
						mFavoriteCalendars.add(calendar);
						// Putting a value on an existing key does not change the iteration order
						// of the LinkedHashMap, so the loop goes on in the same order.
						mSortedMap.put(entry.getKey(), -1);
					}
					break;
				}
			}
			// The check uses ==, so maxAdditions is a ceiling on the overall total, not a count of
			// additions made by this call.
			if (addedFavoritesAmount == maxAdditions) {
				return addedFavoritesAmount;
			}
		}
		return addedFavoritesAmount;
	}

	/**
	 * Matches hidden calendars whose owner account contains the week-number or holiday group
	 * address.
	 */
	private boolean isInvisibleGoogleWeekNumberOrHolidayCalendar(CalendarModel calendarModel) {
		return !calendarModel.isVisible() && calendarModel.getOwnerAccount() != null &&
				(calendarModel.getOwnerAccount().contains("weeknum@group.v.calendar.google.com") ||
						calendarModel.getOwnerAccount().contains("holiday@group.v.calendar.google.com"));
	}

	/**
	 * Called after the favorites are saved. It hides and saves every calendar that
	 * isOtherBirthdayCalendar matches.
	 */
	private void turnOffOtherBirthdayCalendars(Context context, CalendarModel[] calendars) {
		for(CalendarModel calendarModel : calendars) {
			if (isOtherBirthdayCalendar(calendarModel, context)) {
				calendarModel.setVisible(false);
				calendarModel.save(context);
			}
		}
	}

	/**
	 * Matches by fixed owner and account-type strings, or by a LOCAL calendar whose database name
	 * equals the localized birthdays string. Each branch checks for null before comparing.
	 */
	private boolean isOtherBirthdayCalendar(CalendarModel calendarModel, Context context) {
		return (calendarModel.getOwnerAccount() != null && calendarModel.getOwnerAccount().equals("#contacts@group.v.calendar.google.com")) ||
				(calendarModel.getAccountType() != null && (calendarModel.getAccountType().equals("com.android.huawei.birthday") || calendarModel.getAccountType().equals("HTC_BirthdayEvent"))) ||
				(calendarModel.getOwnerAccount() != null && calendarModel.getOwnerAccount().equals("phone") && calendarModel.getAccountType() != null && calendarModel.getAccountType().equals("com.htc.pcsc")) ||
				(calendarModel.getAccountType() != null && calendarModel.getAccountType().equals("LOCAL") && calendarModel.getDatabaseName() != null &&	calendarModel.getDatabaseName().equals(context.getString(R.string.birthdays)));
	}

	private boolean isGoogleOrExchangeCalendar(CalendarModel calendar) {
		return calendar.getAccountType() != null && (calendar.getAccountType().equals("com.google") || calendar.isExchangeAccount());
	}

	/**
	 * Task or reminder calendars that are only allowed in when they have events. The account type
	 * is matched by substring, the owner by exact value.
	 */
	private boolean neverAddCalendarIfEmpty(CalendarModel calendar) {
		return (calendar.getAccountType() != null && calendar.getAccountType().contains("com.htc.task")) ||
				(calendar.getOwnerAccount() != null && calendar.getOwnerAccount().equals("Scheduled Reminders"));
	}

	/**
	 * Sorts the entries by count, highest first. Collections.sort is stable, so calendars with
	 * equal counts keep the HashMap's own iteration order, which has no defined ranking.
	 */
	private static Map<String, Integer> sortByComparator(Map<String, Integer> unsortedMap) {

		// Convert Map to List
		List<Map.Entry<String, Integer>> list =
				new LinkedList<>(unsortedMap.entrySet());

		// Sort list with comparator, to compare the Map values
		Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
			public int compare(Map.Entry<String, Integer> o1,
							   Map.Entry<String, Integer> o2) {
				return (o2.getValue()).compareTo(o1.getValue());
			}
		});

		// Convert sorted map back to a Map
		Map<String, Integer> sortedMap = new LinkedHashMap<>();
		for (Map.Entry<String, Integer> entry : list) {
			sortedMap.put(entry.getKey(), entry.getValue());
		}
		return sortedMap;
	}

	/**
	 * Loads the calendars on the caller's thread. If none has an access level of at least 400,
	 * including when none exist, it creates a local calendar and loads again so that it is in the
	 * result.
	 */
	public static CalendarModel[] loadCalendarsAndCreateLocalCalendar(final Context context) {
		CalendarModel[] calendars = CalendarLoaderHelper.loadCalendars(context, false, false, false);
		boolean hasEditableCalendar = false;
		if (calendars.length > 0) {
			for (CalendarModel calendar : calendars) {
				if (calendar.getAccessLevel() >= 400) {
					hasEditableCalendar = true;
					break;
				}
			}
		}
		if (!hasEditableCalendar) {
			createLocalCalendar(context);
			calendars = CalendarLoaderHelper.loadCalendars(context, false, false, false);
		}
		return calendars;
	}

	/**
	 * Builds a visible LOCAL calendar with access level 700 and the default color, which also
	 * becomes its original color. insertBlocking finishes before the reload in
	 * loadCalendarsAndCreateLocalCalendar.
	 */
	private static void createLocalCalendar(Context context) {
		CalendarModel newCalendar = new CalendarModel();
		newCalendar.setAccountId("local_account");
		newCalendar.setAccountName("local_account");
		newCalendar.setAccountType("LOCAL");
		newCalendar.setAccessLevel(700);
		newCalendar.setName(context.getString(R.string.local_calendar));
		newCalendar.setVisible(true);
		newCalendar.setColor(context.getResources().getColor(R.color.default_calendar_color));
		newCalendar.setOriginalColor(newCalendar.getColor());
		newCalendar.insertBlocking(context);
	}
}
