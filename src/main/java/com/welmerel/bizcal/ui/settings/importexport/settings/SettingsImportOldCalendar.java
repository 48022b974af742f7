/*
 * Imports a backup stored as one serialized map of settings sections and writes it into shared
 * preferences, the calendar provider, history and templates. importDefaultBackup reads a fixed
 * file on external storage and imports every section it finds, while importOldSettings takes a map
 * the caller already loaded, plus chosen category numbers. It also clears the default preferences
 * and then restores setup, widget, pro and birthday values. Both entry points first store the map
 * in the static mLoadedEntries, which every private helper reads, so importSettings may run only
 * after that field is set. Backup calendars are matched to device calendars by display name, and
 * also by account name and type when the backup records an account. The imported values are then
 * keyed by device calendar id.
 */
package com.welmerel.bizcal.ui.settings.importexport.settings;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.appwidgets.provider.WidgetProvider;
import com.welmerel.bizcal.data.model.HistoryItem;
import com.welmerel.bizcal.data.model.LinkedContact;
import com.welmerel.bizcal.data.model.Template;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.events.EventAttendee;
import com.welmerel.bizcal.data.ops.HistoryManager;
import com.welmerel.bizcal.data.ops.TemplatesManager;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.ProUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static state and static methods; the private constructor keeps the class from being
 * instantiated.
 */
@SuppressLint("StaticFieldLeak")
public class SettingsImportOldCalendar {

	private static final String TAG = "SettingsImportExport";

	/**
	 * Folder and file name are joined under the external storage root to give the default backup
	 * path, for example <root>/BusinessCalendar/backup.
	 */
	public static final String BIZCAL_FOLER_ON_SD_CARD = "BusinessCalendar";
	public static final String BACKUP_FILE_NAME = "backup";

	/**
	 * Top-level keys of the backup map; PREFERENCE, RECENT_TIME_ZONES, NAME, COLOR, FAVORITE and
	 * RINGTONE are also passed as shared-preference file names when their sections are written.
	 */
	private static final String PREFERENCE = "Preferences";
	private static final String RECENT_TIME_ZONES = "recent_time_zones";
	private static final String CAL_SETTINGS = "CalSettings";
	private static final String CAL_SELECTED = "calSelected";
	private static final String NAME = "Name";
	private static final String COLOR = "Color";
	private static final String FAVORITE = "Favorite";
	private static final String RINGTONE = "Ringtone";
	private static final String HISTORY = "history";
	private static final String TEMPLATES = "templates";
	private static final String ONGOING_CALS = "ongoing_cals";
	private static final String SHORT_ANSWERS = "shortAnswers";

	/**
	 * Backup map of the import in progress, set by both entry points and read by every private
	 * helper; it stays null until one of them runs.
	 */
	private static Map<String, ?> mLoadedEntries;
	/**
	 * Parser shared by all helpers that turns raw backup maps into calendar, history and template
	 * items.
	 */
	private static SettingsExportData mExportData = new SettingsExportData();

	private SettingsImportOldCalendar() { }

	/**
	 * Does nothing when getSettings returns null, for example when the file is missing or holds a
	 * rejected class. It passes clearPrefs false, so existing default preferences are overwritten
	 * key by key rather than wiped.
	 */
	public static void importDefaultBackup(Context context) {
		String path = Environment.getExternalStorageDirectory() + "/" + BIZCAL_FOLER_ON_SD_CARD + "/" + BACKUP_FILE_NAME;
		mLoadedEntries = getSettings(path);
		if(mLoadedEntries != null) {
			if(mLoadedEntries.containsKey(PREFERENCE)) {
				// The key is removed from the loaded map itself, so the later savePreferences pass
				// over this section never writes it.
				Map<String, Object> prefsMap = (Map<String, Object>) mLoadedEntries.get(PREFERENCE);
				prefsMap.remove("create_shows"); // don't import create_shows setting
			}
			importSettings(context, getCategories(), false);
		}
	}

	/**
	 * Reads device-specific values before the import and writes them back afterwards, because
	 * importSettings with clearPrefs true wipes the default preferences when category 0 is chosen.
	 * With widgets [5, 9], props[0] holds widget 5's settings and props[1] holds widget 9's, and
	 * they are restored by the same index.
	 */
	static void importOldSettings(Context context, HashMap<String, ?> loadedEntries, int[] categories) {
		mLoadedEntries = loadedEntries;

		if(mLoadedEntries != null) {
			int onboardingPosition = SettingsHelper.Setup.getOnboardingPosition(context);
			int version = SettingsHelper.Setup.getVersion(context);
			boolean editScreenAnimateDrawer = SettingsHelper.Setup.getEditScreenAnimateDrawer(context);
			boolean editScreenHintShown = SettingsHelper.Setup.getEditScreenHintShown(context);
			int[] ids = AppWidgetManager.getInstance(context.getApplicationContext()).getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
			WidgetProperties[] props = new WidgetProperties[ids.length];
			for(int a = 0; a < ids.length; a++) {
				props[a] = SettingsHelper.Widget.getWidgetPreferences(context, ids[a]);
			}
			boolean forceProStatus = SettingsHelper.ProStatus.getForceProStatus(context);
			boolean birthdayCalendarCreated = SettingsHelper.Birthday.isBirthdayCalendarCreated(context);

			importSettings(context, categories, true);

			SettingsHelper.Setup.setOnboardingPosition(context, onboardingPosition);
			SettingsHelper.Setup.setVersion(context, version);
			SettingsHelper.Setup.setEditScreenAnimateDrawer(context, editScreenAnimateDrawer);
			SettingsHelper.Setup.setEditScreenHintShown(context, editScreenHintShown);
			for(int a = 0; a < ids.length; a++) {
				SettingsHelper.Widget.setWidgetPreferences(context, ids[a], props[a]);
			}
			// Written back only when it was true; when it was false, whatever the import left
			// stays in place.
			if(forceProStatus) {
				SettingsHelper.ProStatus.setForceProStatus(context, forceProStatus);
			}
			SettingsHelper.Birthday.setBirthdayCalendarCreated(context, birthdayCalendarCreated);
		}
	}

	/**
	 * Sorts the caller's array in place, then walks it with index i, so each block runs only when
	 * its number is next. For [3, 0] sorted to [0, 3], block 0 matches and moves i to 1, blocks 1
	 * and 2 see 3 and are skipped, and block 3 matches. A repeated number stops all later blocks
	 * from matching.
	 */
	private static void importSettings(Context context, int[] categories, boolean clearPrefs) {
		Arrays.sort(categories);
		int i = 0;

		if(mLoadedEntries.containsKey(PREFERENCE)) {
			Map<String, Object> prefsMap = (Map<String, Object>) mLoadedEntries.get(PREFERENCE);

			// standard_event_time was saved as long (instead of int), so convert it to int if it exists
			if(prefsMap.containsKey("standard_event_time")) {
				// The double cast needs the stored value to be a Long; the narrowing to int keeps
				// only the low 32 bits.
				int standard_event_time = (int) ((long) prefsMap.get("standard_event_time"));
				prefsMap.put("standard_event_time", standard_event_time);
			}

			// reverse theme settings (0 -> 1, everything else -> 0)
			if(prefsMap.containsKey("theme")) {
				// This cast needs an Integer; any other stored type throws ClassCastException
				// before any category is imported.
				int themeInt = (int) prefsMap.get("theme");
				if(themeInt == 0) {
					prefsMap.put("theme", 1);
				} else {
					prefsMap.put("theme", 0);
				}
			}

			// reverse use_app_calendars setting (old: boolean -> new: int, true -> 0, false -> 1)
			if(prefsMap.containsKey("use_app_calendars")) {
				boolean useAppCalendars = (boolean) prefsMap.get("use_app_calendars");
				int val = useAppCalendars ? 0 : 1;
				prefsMap.put("use_app_calendars", val);
			}
		}

		// category 0: general settings
		if(i < categories.length && categories[i] == 0) {
			i++;
			// Only importOldSettings passes true; the time zone file is cleared in both paths
			// before its section is rewritten.
			if(clearPrefs) {
				PreferenceManager.getDefaultSharedPreferences(context).edit().clear().apply();
			}
			context.getSharedPreferences(RECENT_TIME_ZONES, Context.MODE_PRIVATE).edit().clear().apply();

			// Ongoing calendars and per-calendar ringtones are imported only when this check
			// passes; otherwise the ringtone file keeps its current contents.
			if(ProUtil.isFeatureEnabled(null, context, 7)) {
				// Stores device calendar ids; an empty set is written when the backup lists no
				// ongoing calendars or none matches.
				PreferenceManager.getDefaultSharedPreferences(context).edit()
						.putStringSet("ongoing_calendars", importOngoingCals(context))
						.apply();
				importIndRingtone(context);
			}

			if(mLoadedEntries.containsKey(SHORT_ANSWERS)) {
				Set<String> shortAnswers = (Set<String>) mLoadedEntries.get(SHORT_ANSWERS);
				PreferenceManager.getDefaultSharedPreferences(context).edit()
						.putStringSet("short_answers", shortAnswers)
						.apply();
			}

			// With a null map, savePreferences reads the section of the same name from the backup;
			// a missing section ends in an exception that is logged, and nothing is written.
			savePreferences(context, PREFERENCE, null, false);
			savePreferences(context, RECENT_TIME_ZONES, null, false);
		}

		// category 1: calendar settings
		if(i < categories.length && categories[i] == 1) {
			i++;
			importCalendarSettings(context);
		}

		// category 2: history items
		if(i < categories.length && categories[i] == 2) {
			i++;
			importHistory(context);
		}

		// category 3: templates
		if(i < categories.length && categories[i] == 3) {
			// No i++ is needed because this is the last block.
			importTemplates(context);
		}
	}

	/**
	 * Returns null on any failure: missing file, a class outside the allowed packages, or a
	 * top-level object that is not a HashMap, since the cast throws inside the try and the catch
	 * logs it.
	 */
	public static HashMap<String, ?> getSettings(String fileName) {
		File file = new File(fileName);
		Map<String, ?> loadedData = null;
		ObjectInputStream input = null;
		FileInputStream fileInput = null;
		try {
			fileInput = new FileInputStream(file);
			input = new ObjectInputStream(fileInput) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Every class descriptor is checked before it is resolved; a rejection throws
					// InvalidClassException, which aborts readObject and reaches the catch below.
					if(!isBackupClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in backup file");
					}
					return super.resolveClass(desc);
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
					// Dynamic proxy classes are always refused, whatever interfaces they name.
					throw new InvalidClassException("Unexpected proxy class in backup file");
				}
			};
			loadedData = (HashMap<String, ?>) input.readObject();
		} catch(Exception e) {
			LogUtil.logException(e);
		} finally {
			// Closing the object stream also closes the file stream under it; the file stream is
			// closed directly only when the object stream was never created.
			if(input != null) {
				try {
					input.close();
				} catch(IOException e) {
					e.printStackTrace();
				}
			} else if(fileInput != null) {
				try {
					fileInput.close();
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		return (HashMap<String, ?>) loadedData;
	}

	/**
	 * Works on JVM binary names. "[I" strips to "I" and passes as a primitive array.
	 * "[Ljava.lang.String;" strips to "java.lang.String" and passes. "java.util.HashMap" passes.
	 * The package must equal java.lang or java.util exactly, so subpackages such as
	 * java.util.concurrent, and classes with no package, return false.
	 */
	private static boolean isBackupClass(String name) {
		String className = name;
		while(className.startsWith("[")) {
			className = className.substring(1);
		}
		// Testing the original name keeps a non-array class whose name is a single letter from
		// passing as a primitive array.
		if(name.startsWith("[") && className.length() == 1) {
			return true; // array of primitives
		}
		if(className.startsWith("L") && className.endsWith(";")) {
			className = className.substring(1, className.length() - 1);
		}
		int dot = className.lastIndexOf('.');
		String packageName = dot == -1 ? "" : className.substring(0, dot);
		return "java.lang".equals(packageName) || "java.util".equals(packageName);
	}


	/**
	 * For each backup calendar that has a ringtone, it stores the ringtone under the id of every
	 * device calendar that matches. A leading "1" is stripped first, and a value is kept only if
	 * the content resolver can open it.
	 */
	private static void importIndRingtone(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(RINGTONE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.clear();

		if(!mLoadedEntries.containsKey(RINGTONE)) {
			return;
		}

		//Get Ringtone Key Value Map from backup file
		List<Map<String, String>> calWithRingMap = (List<Map<String, String>>) mLoadedEntries.get(RINGTONE);
		List<SettingsExportData.ExportCalendar> calList = getExportCalData(context);
		// The inner loop has no break, so one backup calendar can assign its ringtone to several
		// device calendars with the same name and account.
		for(SettingsExportData.ExportCalendar cal : mExportData.getExportCalendarItems(calWithRingMap)) {
			if(cal.hasRingtone()) {
				for(SettingsExportData.ExportCalendar calMatch : calList) {
					if(cal.sameCalendar(calMatch)) {
						String ringtoneValue = cal.getRingtone();
						if(ringtoneValue.startsWith("1")) {
							ringtoneValue = ringtoneValue.substring(1);
						}

						if(ringtoneExists(context, ringtoneValue)) {
							String id = calMatch.id;
							if(ringtoneValue.startsWith("1")) {
								ringtoneValue = ringtoneValue.substring(1);
							}
							edit.putString(id, ringtoneValue);
						}
					}
				}
			}
		}
		// The clear and all puts are committed together here, so the file changes only when this
		// line is reached.
		edit.apply();
	}


	/**
	 * Flags which categories the given map has data for, indexed by category number. With
	 * showHistoryAndTemplates false, the array has only slots 0 and 1. It uses the same key tests
	 * as the private overload, but on the parameter instead of mLoadedEntries.
	 */
	static boolean[] getCategories(Map<String, ?> loadedEntries, boolean showHistoryAndTemplates) {
		boolean[] checkedItems;
		if(showHistoryAndTemplates) {
			checkedItems = new boolean[4];
		} else {
			checkedItems = new boolean[2];
		}

		checkedItems[0] = loadedEntries.containsKey(PREFERENCE) || loadedEntries.containsKey(RECENT_TIME_ZONES) || loadedEntries.containsKey(SHORT_ANSWERS);
		checkedItems[1] = loadedEntries.containsKey(CAL_SETTINGS) || loadedEntries.containsKey(CAL_SELECTED) || loadedEntries.containsKey(FAVORITE) || loadedEntries.containsKey(COLOR) || loadedEntries.containsKey(NAME);

		if(showHistoryAndTemplates) {
			checkedItems[2] = loadedEntries.containsKey(HISTORY);
			checkedItems[3] = loadedEntries.containsKey(TEMPLATES);
		}

		return checkedItems;
	}


	/**
	 * Builds the ascending list of category numbers present in mLoadedEntries; a backup with only
	 * Preferences and templates gives [0, 3].
	 */
	private static int[] getCategories() {
		int i = 0;
		List<Integer> categories = new LinkedList<>();
		if(mLoadedEntries.containsKey(PREFERENCE) || mLoadedEntries.containsKey(RECENT_TIME_ZONES) || mLoadedEntries.containsKey(SHORT_ANSWERS)) {
			categories.add(0);
		}
		if(mLoadedEntries.containsKey(CAL_SETTINGS) || mLoadedEntries.containsKey(CAL_SELECTED) || mLoadedEntries.containsKey(FAVORITE)
			|| mLoadedEntries.containsKey(COLOR) || mLoadedEntries.containsKey(NAME)) {
			categories.add(1);
		}
		if(mLoadedEntries.containsKey(HISTORY)) {
			categories.add(2);
		}
		if(mLoadedEntries.containsKey(TEMPLATES)) {
			categories.add(3);
		}

		int[] categoriesArr = new int[categories.size()];
		for(int j : categories) {
			categoriesArr[i] = j;
			i++;
		}

		return categoriesArr;
	}

	/**
	 * Keys of the ongoing map describe calendars, and only entries whose value is "cal" count.
	 * Their OR'd query returns the device ids of every matching calendar. Two calendars, the first
	 * with an account and the second without, give "(calendar_displayName=? AND account_name=? AND
	 * account_type=?) OR (calendar_displayName=?)" with four arguments.
	 */
	private static Set<String> importOngoingCals(Context context) {
		Set<String> set = new HashSet<>();
		if(mLoadedEntries.containsKey(ONGOING_CALS) && mLoadedEntries.get(ONGOING_CALS) != null) {
			Map<Map<String, String>, String> map = (Map) mLoadedEntries.get(ONGOING_CALS);
			List<SettingsExportData.ExportCalendar> ongoingCal = new ArrayList<>();

			for(Map.Entry entry : map.entrySet()) {
				SettingsExportData.ExportCalendar cal = mExportData.getExportCalendar((Map<String, String>) entry.getKey());
				Object value = entry.getValue();
				if("cal".equals(value)) {
					ongoingCal.add(cal);
				}
			}

			if(ongoingCal.size() > 0) {
				String str = "";
				List<String> argList = new ArrayList<>();
				for(int i = 0; i < ongoingCal.size(); i++) {
					if(ongoingCal.get(i).hasAccount()) {
						// Every calendar adds a clause, so only the first one goes without the OR
						// prefix.
						if(i == 0) {
							str += "(calendar_displayName=? AND account_name=? AND account_type=?)";
						} else {
							str += " OR (calendar_displayName=? AND account_name=? AND account_type=?)";
						}
						argList.add(ongoingCal.get(i).getName());
						argList.add(ongoingCal.get(i).getAccount());
						argList.add(ongoingCal.get(i).getAccountType());
					} else {
						if(i == 0) {
							str += "(calendar_displayName=?)";
						} else {
							str += " OR (calendar_displayName=?)";
						}
						argList.add(ongoingCal.get(i).getName());
					}
				}
				String[] argStrings = new String[argList.size()];
				int j = 0;
				for(String s : argList) {
					argStrings[j] = s;
					j++;
				}
				Cursor cursor = null;
				try {
					cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID}, str, argStrings, null);
					// A null cursor or a failed query is logged, and the ids collected up to that
					// point are returned.
					while(cursor.moveToNext()) {
						set.add(cursor.getString(0));
					}
				} catch(Exception e) {
					LogUtil.logException(e);
				}
				if(cursor != null) {
					cursor.close();
				}
			}
			return set;
		} else {
			return set;
		}
	}


	/**
	 * Deletes every existing history item first, even when the backup has no history section.
	 * getHistoryItems returns two lists: list 0 is stored as type 2 and list 1 as type 3.
	 */
	private static void importHistory(Context context) {
		HistoryManager historyManager = new HistoryManager(context);
		for(HistoryItem item : historyManager.getItems()) {
			historyManager.deleteItem(item);
		}

		if(!mLoadedEntries.containsKey(HISTORY)) {
			return;
		}

		List<Map<String, String>> list = (List<Map<String, String>>) mLoadedEntries.get(HISTORY);
		List<SettingsExportData.ExportHistoryItem>[] historyLists = mExportData.getHistoryItems(list);

		for(int i = 0; i < 2; i++) {
			int type;
			if(historyLists[i].size() > 0) {
				if(i == 0) {
					type = 2;
				} else {
					type = 3;
				}
				for(SettingsExportData.ExportHistoryItem item : historyLists[i]) {
					try {
						HistoryItem historyItem = new HistoryItem();
						historyItem.setType(type);
						historyItem.setContent(item.getContent());
						// Count and timestamp are stored as strings in the backup; an item whose
						// numbers do not parse is logged and skipped, and the loop goes on.
						historyItem.setCount(Integer.parseInt(item.getCount()));
						historyItem.setTimestamp(Long.parseLong(item.getTimestamp()));
						historyManager.addOrEditItem(historyItem);
					} catch(NumberFormatException e) {
						LogUtil.logException(e);
					}
				}
			}
		}
	}

	@SuppressLint("MissingPermission")
	private static void importTemplates(Context context) {
		TemplatesManager templatesManager = new TemplatesManager(context);

		if(!mLoadedEntries.containsKey(TEMPLATES)) {
			return;
		}

		List<Map<String, ?>> mapList = (List<Map<String, ?>>) mLoadedEntries.get(TEMPLATES);

		for(SettingsExportData.ExportTemplateItem item : mExportData.getTemplateItems(mapList)) {
			SettingsExportData.ExportCalendar importTemplateCal = item.getCalendar();
			String calendarId = "";
			if(importTemplateCal != null) {
				ContentResolver cr = context.getContentResolver();
				Cursor cursor = null;
				String selection;
				String[] selectionArgs;
				if(importTemplateCal.hasAccount()) {
					selection = CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + "=? AND "
									+ CalendarContract.Calendars.ACCOUNT_NAME + "=? AND "
									+ CalendarContract.Calendars.ACCOUNT_TYPE + "=?";
					selectionArgs = new String[]{importTemplateCal.getName(), importTemplateCal.getAccount(), importTemplateCal.getAccountType()};
				} else {
					selection = CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + "=?";
					selectionArgs = new String[]{importTemplateCal.getName()};
				}
				try {
					cursor = cr.query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID}, selection, selectionArgs, null);
					// An empty result or a null id gives "", which is turned into null below so
					// the template has no calendar.
					calendarId = cursor.moveToNext() && !cursor.isNull(0) ? cursor.getString(0) : "";
				} catch(Exception e) {
					LogUtil.logException(e);
				}
				if(cursor != null) {
					cursor.close();
				}
			}

			Template template = new Template();
			template.setTemplateName(item.getName());
			if(calendarId != null && calendarId.length() == 0) {
				calendarId = null;
			}
			template.setCalendar(calendarId);
			template.setCustomColorKey(null);
			template.setCustomColor(null);
			template.setEventTitle(item.getEventTitle());
			String time = item.getTime();
			if(time == null || "-1".equals(time)) {
				template.setTime(null);
				template.setDuration(null);
			} else {
				template.setTime(item.getTime());
				template.setDuration(item.getDuration());
			}
			template.setLocation(item.getLocation());
			template.setDescription(item.getDescription());
			template.setReminder(item.getReminder());
			template.setGuests(repairGuestsString(item.getGuests()));
			template.setShowMeAs(item.getShowMeAs() != -1 ? item.getShowMeAs() : null);
			template.setPrivacy(item.getPrivacy() != -1 ? getEventAccessLevel(item.getPrivacy()) : null);
			template.setRrule(item.getRrule());
			template.setEventTemplate(true);

			String[] linkedContactInfo = item.getLinkedContact();
			if(linkedContactInfo != null) {
				// The linked contact array must hold at least four entries.
				template.setLinkedContact(new LinkedContact(linkedContactInfo[0], linkedContactInfo[1],
						linkedContactInfo[2], linkedContactInfo[3]));
			}

			// check for duplicates, stop importing when one is found
			for(Template t : templatesManager.getTemplates()) {
				if(template.isDuplicate(t, true)) {
					return;
				}
			}

			templatesManager.addOrEditTemplate(template);
		}
	}

	@SuppressLint("MissingPermission")
	private static String repairGuestsString(String guestsStr) {
		if(guestsStr == null) {
			return null;
		}
		int start = 0;
		int end;
		ArrayList<EventAttendee> attendeeList = new ArrayList<>();
		String[] tempArr = guestsStr.split(",");
		for(String s : tempArr) {
			EventAttendee e = new EventAttendee();

			try {
				start = s.indexOf("<");
				if(start != -1) {
					if(start > 0) {
						e.setName(s.substring(0, start - 1));
					} else {
						end = s.indexOf(">");
						e.setName(s.substring(start + 1, end));
					}
					start++;
					end = s.indexOf(">");
					e.setEmail(s.substring(start, end));
				} else {
					e.setName(s);
					e.setEmail(s);
				}
				attendeeList.add(e);
			} catch(Exception ex) {
				LogUtil.logException(ex);
			}
		}

		StringBuilder builder = new StringBuilder();
		for(EventAttendee current : attendeeList) {
			if(current.getEmail().equals(current.getName()) || current.getName().length() == 0) {
				builder.append(current.getEmail());
			} else {
				builder.append(current.getName() + " <" + current.getEmail() + ">");
			}
			builder.append(",");
		}

		if(builder.length() > 0) {
			// Cuts the trailing comma added after the last guest.
			return builder.substring(0, builder.length() - 1);
		} else {
			return null;
		}
	}

	@SuppressLint("MissingPermission")
	private static void importCalendarSettings(Context context) {
		if(!mLoadedEntries.containsKey(CAL_SETTINGS)) {
			return;
		}

		List<SettingsExportData.ExportCalendar> calList = getExportCalData(context);
		Map<String, Boolean> calendarSelected = new HashMap<>();
		Map<String, String> calendarNamesMap = new HashMap<>();
		Map<String, Integer> calendarColorsMap = new HashMap<>();
		ArrayList<String> favoriteIdList = new ArrayList<>();

		List<Map<String, ?>> calSettingsList = (List<Map<String, ?>>) mLoadedEntries.get(CAL_SETTINGS);
		List<SettingsExportData.ExportCalendar> exportCalendarItems = mExportData.getExportCalendarItems(calSettingsList);
		for(SettingsExportData.ExportCalendar currentCal : calList) {
			for(SettingsExportData.ExportCalendar importCalendarCal : exportCalendarItems) {
				if(currentCal.sameCalendar(importCalendarCal)) {
					calendarSelected.put(currentCal.id, importCalendarCal.isSelected());
					if(importCalendarCal.hasColor()) {
						calendarColorsMap.put(currentCal.id, importCalendarCal.getColor());
					}
					if(importCalendarCal.hasNewName()) {
						calendarNamesMap.put(currentCal.id, importCalendarCal.getNewName());
					}
					if(importCalendarCal.isFavourite()) {
						favoriteIdList.add(currentCal.id);
					}
					break;
				}
			}
		}

		savePreferences(context, NAME, calendarNamesMap, false); // contains new names for specific calendar ids (from current device)
		savePreferences(context, COLOR, calendarColorsMap, false); // contains new colors for specific calendar ids (from current device)

		// Favourites are rebuilt from scratch under the key id plus account name, with values
		// counting down in provider order; three favourites get 3, 2 and 1.
		SharedPreferences.Editor editor = context.getSharedPreferences(FAVORITE, Context.MODE_PRIVATE).edit();
		editor.clear();
		int favInterval = favoriteIdList.size();

		Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, null, null, null, null);
		if(cursor != null) {
			while( cursor.moveToNext()) {
				CalendarModel cal = new CalendarModel().fromCursor(context, cursor);
				if(favoriteIdList.contains(cal.getId())) {
					editor.putInt(cal.getId() + cal.getAccountName(), favInterval);
					favInterval--;
				}
			}
			cursor.close();
		}
		editor.apply();


		ContentValues args = new ContentValues();
		for(Map.Entry<String, Boolean> entry : calendarSelected.entrySet()) {
			args.put(CalendarContract.Calendars.VISIBLE, entry.getValue() ? 1 : 0);
			context.getContentResolver().update(CalendarContract.Calendars.CONTENT_URI, args, CalendarContract.Calendars._ID + "=?", new String[]{entry.getKey()});
			// Clearing args keeps each update to the single VISIBLE value for that calendar.
			args.clear();
		}
	}


	@SuppressLint("MissingPermission")
	private static List<SettingsExportData.ExportCalendar> getExportCalData(Context context) {
		List<SettingsExportData.ExportCalendar> calList = new ArrayList<>();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[]{
					CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
					CalendarContract.Calendars.ACCOUNT_NAME,
					CalendarContract.Calendars.ACCOUNT_TYPE,
					CalendarContract.Calendars._ID
			}, null, null, null);
			if(cursor != null) {
				while( cursor.moveToNext()) {
					SettingsExportData.ExportCalendar cal = mExportData.newCalendar(
							cursor.getString(0),
							cursor.getString(1),
							cursor.getString(2));
					cal.id = cursor.getString(3);
					calList.add(cal);
				}
			}
		} catch(Exception e) {
			LogUtil.logException(e);
		}
		if(cursor != null) {
			cursor.close();
		}
		return calList;
	}

	@SuppressLint("MissingPermission")
	private static void savePreferences(Context context, String preferenceName, Map<String, ?> entrySet, boolean reverseBoolean) {

		try {
			SharedPreferences.Editor editor;
			Set<? extends Map.Entry<String, ?>> set;

			if(entrySet != null) {
				set = entrySet.entrySet();
			} else {
				set = ((Map<String, ?>) mLoadedEntries.get(preferenceName)).entrySet();
			}

			if(preferenceName.equals(PREFERENCE)) {
				editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			} else {
				editor = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit();
			}

			for(Map.Entry<String, ?> entry : set) {
				Object key = entry.getValue();
				String key_s = entry.getKey();
				if(key instanceof Boolean) {
					if("is_enabled".equals(key_s)) {
						continue;
					}
					// With reverseBoolean set, false values are removed from the file instead of
					// being stored.
					if(reverseBoolean && "false".equals(String.valueOf(key))) {
						editor.remove(key_s);
						continue;
					}
					editor.putBoolean(key_s, (Boolean) key);
				} else if(key instanceof Integer) {
					if("standard_calendar".equals(key_s) ||
						"favorite_bar_height".equals(key_s)) {
						continue;
					}
					editor.putInt(key_s, (Integer) key);
				} else if(key instanceof String) {
					String ringtoneString = (String) key;
					// The ringtone keeps the stored value minus a leading "1", and it is skipped
					// when the resolver cannot open that uri.
					if("ringtone".equals(key_s)) {
						if(ringtoneString.startsWith("1")) {
							ringtoneString = ringtoneString.substring(1);
						}
						if(!ringtoneExists(context, ringtoneString)) {
							continue;
						}
					}
					editor.putString(key_s, ringtoneString);
				} else if(key instanceof Long) {
					editor.putLong(key_s, (Long) key);
				} else if(key instanceof Float) {
					editor.putFloat(key_s, (Float) key);
				} else if(key instanceof Set) {
					editor.putStringSet(key_s, (Set<String>) key);
				} else if("standard_calendar".equals(key_s)) {
					String selection;
					String[] selectionArgs;
					Cursor cursor = null;
					try {
						SettingsExportData.ExportCalendar cal = mExportData.getExportCalendar((Map<String, String>) key);
						if(cal.hasAccount()) {
							selection = CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + "=? AND "
											+ CalendarContract.Calendars.ACCOUNT_NAME + "=? AND "
											+ CalendarContract.Calendars.ACCOUNT_TYPE + "=?";
							selectionArgs = new String[]{cal.getName(), cal.getAccount(), cal.getAccountType()};
						} else {
							selection = CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + "=?";
							selectionArgs = new String[]{cal.getName()};
						}
						cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID}, selection, selectionArgs, null);
						if(cursor.moveToNext()) {
							editor.putLong(key_s, Long.parseLong(cursor.getString(0)));
						}
					} catch(Exception e) {
						LogUtil.logException(e);
					}
					if(cursor != null) {
						cursor.close();
					}
				}
			}
			editor.apply();
		} catch(Exception e) {
			LogUtil.logException(e);
		}
	}


	/**
	 * Returns true when the resolver opens the uri, or when it returns a null descriptor. It
	 * returns false on SecurityException or IOException, which includes a missing file. Other
	 * runtime exceptions pass to the caller.
	 */
	private static boolean ringtoneExists(Context context, String ringtoneUri) {
		try {
			AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(Uri.parse(ringtoneUri), "r");
			if(descriptor != null) {
				try {
					descriptor.close();
				} catch(Exception e) {
					LogUtil.logException(e);
				}
			}
			return true;
		} catch(SecurityException | IOException e) {
			return false;
		}
	}


	/**
	 * Maps the backup's privacy codes to provider access levels: 0 and any unknown code become
	 * ACCESS_DEFAULT, 1 becomes ACCESS_PRIVATE and 2 becomes ACCESS_PUBLIC.
	 */
	private static int getEventAccessLevel(int accessLevel) {
		switch(accessLevel) {
			case 0:
				return CalendarContract.Events.ACCESS_DEFAULT;
			case 1:
				return CalendarContract.Events.ACCESS_PRIVATE;
			case 2:
				return CalendarContract.Events.ACCESS_PUBLIC;
			default:
				return CalendarContract.Events.ACCESS_DEFAULT;
		}
	}
}
