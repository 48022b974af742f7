/*
 * Creates and migrates the app's local SQLite store of accounts, task lists, tasks, reminders,
 * templates, history, birthday data and collection groups. onCreate builds the current schema in
 * one pass and seeds a local account with its primary task list. onUpgrade instead runs a long
 * chain of blocks, each gated by comparing the stored version against its own threshold, so an old
 * install passes through every later block in file order. Many blocks migrate SharedPreferences
 * and home-screen widget settings rather than tables. The private helpers rebuild the birthdays
 * table around birthday accounts and probe the schema so a partly migrated database is not altered
 * twice.
 */
package com.welmerel.bizcal.data.provider;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import com.welmerel.bizcal.BizCalApplication;
import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.appwidgets.WidgetThemeColors;
import com.welmerel.bizcal.appwidgets.WidgetType;
import com.welmerel.bizcal.appwidgets.provider.WidgetProvider;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderAgenda;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderTask;
import com.welmerel.bizcal.data.model.birthday.BirthdayAccount;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.tasks.Account;
import com.welmerel.bizcal.data.model.tasks.Tasklist;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.dialogs.HolidaysDialogFragment;
import com.welmerel.bizcal.ui.settings.AgendaPreferences;
import com.welmerel.bizcal.util.ColorUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Opens tasks.db at a fixed schema version. SQLiteOpenHelper calls onCreate for a new file and
 * onUpgrade when the stored version is lower, running each inside its own transaction, so a thrown
 * SQL error rolls back the schema changes of that call.
 */
public class TasksDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Used for resource strings, preferences, the content resolver and the widget manager during
	 * create and upgrade. The upgrade blocks and helpers read it directly instead of taking it as
	 * a parameter.
	 */
	public Context mContext;

	public TasksDatabaseHelper(Context context) {
		// This number is what onUpgrade receives as newVersion. Raising it is what makes existing
		// installs run onUpgrade, and a new upgrade block only runs if its threshold is below the
		// new number.
		super(context, "tasks.db", null, 234203);
		mContext = context;
	}

	/**
	 * Builds the full current schema directly, so no onUpgrade block runs on a fresh install. Any
	 * table or column that an upgrade block adds must also appear here, or new installs and
	 * upgraded installs end up with different schemas.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		// Accounts own task lists. sync_changed_flag and sync_deleted_flag are not null with no
		// default, so every insert into this table must supply both.
		db.execSQL("create table accounts (account_id text not null, account_name text not null, account_type text not null, sync_changed_flag integer not null, sync_deleted_flag integer not null, primary key (account_id));");

		// Task lists belong to an account. Deleting an account, or changing its id, cascades to
		// its lists through the foreign key.
		db.execSQL("create table tasklists (tasklist_id text not null, account_id text not null, tasklist_name text not null, tasklist_color integer not null, tasklist_timezone text not null, tasklist_custom_ringtone text, tasklist_custom_notification_channel_version integer not null, tasklist_visibility integer not null, tasklist_favorite integer not null, tasklist_is_primary integer not null, tasklist_access_level integer not null, sync_changed_flag integer not null, sync_deleted_flag integer not null, sync_external_id text, primary key (tasklist_id), foreign key (account_id) references accounts (account_id) ON DELETE CASCADE ON UPDATE CASCADE);");

		// The check constraint lets only top-level tasks recur: a row with a non-empty
		// task_parent_id must have a null or empty task_rrule, so parent "a" with rrule
		// "FREQ=DAILY" is rejected. Among rows with a non-null task_before_id, the unique key
		// allows at most one task per parent, predecessor and list. Both task self-references
		// cascade only on update, not on delete.
		db.execSQL("create table tasks (task_id text not null, tasklist_id text not null, task_parent_id text not null, task_before_id text, task_title text not null, task_color integer not null, task_duedate integer not null, task_dueday integer not null, task_dueminute integer not null, task_allday integer not null, task_timezone text not null, task_location text not null, task_description text not null, task_rrule text, task_linkedcontact text not null, task_status integer not null, task_priority integer not null, task_repeat_use_completion_time integer not null, task_trashed integer not null, task_has_reminders integer not null, task_has_subtasks integer not null, sync_changed_flag integer not null, sync_deleted_flag integer not null, sync_external_id text, primary key (task_id), foreign key (tasklist_id) references tasklists (tasklist_id) ON DELETE CASCADE ON UPDATE CASCADE, foreign key (task_parent_id) references tasks (task_id) ON UPDATE CASCADE, foreign key (task_before_id) references tasks (task_id) ON UPDATE CASCADE, unique (task_parent_id, task_before_id, tasklist_id), check (task_parent_id = '' or (task_parent_id != '' and (task_rrule is null or task_rrule = ''))));");

		// Reminders hang off a task by task_id and are removed with it through ON DELETE CASCADE.
		db.execSQL("create table reminders (task_id text not null, reminder_id text not null, reminder_method integer not null, reminder_minutes integer not null, reminder_status integer not null, reminder_snoozed_minutes integer not null, reminder_alarm_time integer not null, sync_changed_flag integer not null, sync_deleted_flag integer not null, primary key (reminder_id), foreign key (task_id) references tasks (task_id) ON DELETE CASCADE ON UPDATE CASCADE);");

		// Templates and history are standalone tables with their own text _id keys and no foreign
		// keys. They carry the same pair of sync flags as the other tables.
		db.execSQL("create table templates (_id text not null, template_name text not null, template_type integer not null, calendar_name_and_account text, title text, time integer, duration_days integer, location text, description text, reminder text, priority integer, guests text, show_me_as integer, privacy integer, rrule text, custom_color_key text, custom_color integer, linkedcontact text, timestamp integer not null, count integer not null, sync_changed_flag integer not null, sync_deleted_flag integer not null, emoticon text, primary key (_id));");

		db.execSQL("create table history (_id text not null, type integer not null, content text not null, timestamp integer not null, count integer not null,sync_changed_flag integer not null, sync_deleted_flag integer not null, primary key (_id));");

        // Uses "if not exists" because the same statement is reused by two upgrade blocks. The
        // unique key allows one account per name and type pair, which is what the birthday
        // migration matches rows on.
        db.execSQL("create table if not exists birthday_accounts (birthday_account_id text not null, birthday_account_name text not null, birthday_account_type text not null, birthday_account_visibility integer not null, sync_changed_flag integer not null, sync_deleted_flag integer not null, unique (birthday_account_name, birthday_account_type), primary key (birthday_account_id));");

		db.execSQL("create table birthdaytypes (birthdaytype_id text not null, birthdaytype_type integer not null, birthdaytype_name text not null, birthdaytype_color integer not null, birthdaytype_custom_ringtone text, birthdaytype_custom_notification_channel_version integer not null, birthdaytype_visibility integer not null, birthdaytype_is_primary integer not null, birthdaytype_favorite integer not null, sync_changed_flag integer not null, sync_deleted_flag integer not null, sync_external_id text, primary key (birthdaytype_id));");

		// Each birthday names its type by birthdaytype_type and its account by
		// birthday_account_id. Deleting either parent cascades to the birthday. The unique key
		// rejects a second row with the same name, date and type.
		db.execSQL("create table birthdays (birthday_id text not null, birthdaytype_type text not null, birthday_account_id text not null, birthday_sync_id text, birthday_contact_id integer, birthday_rawcontact_id integer, birthday_data_id integer, birthday_lookup_key text, birthday_name text, birthday_date text, birthday_day_of_month integer,birthday_month integer, birthday_year integer, birthday_trashed integer not null, birthday_color integer, birthday_description text, birthday_linked_contact text, birthday_linked_contacts text, birthday_has_reminders integer not null, birthday_custom_label text, sync_changed_flag integer not null, sync_deleted_flag integer not null, unique (birthday_name, birthday_date, birthdaytype_type), primary key (birthday_id), foreign key (birthdaytype_type) references birthdaytypes (birthdaytype_type) ON DELETE CASCADE ON UPDATE CASCADE, foreign key (birthday_account_id) references birthday_accounts (birthday_account_id) ON DELETE CASCADE ON UPDATE CASCADE);");

		// Birthday reminders mirror the task reminders table but hang off birthday_id.
		db.execSQL("create table birthday_reminders (birthday_id text not null, reminder_id text not null, reminder_method integer not null, reminder_minutes integer not null, reminder_status integer not null, reminder_snoozed_minutes integer not null, reminder_alarm_time integer not null, sync_changed_flag integer not null, sync_deleted_flag integer not null, primary key (reminder_id), foreign key (birthday_id) references birthdays (birthday_id) ON DELETE CASCADE ON UPDATE CASCADE);");

		db.execSQL("create table collectiongroups (collectiongroup_id text not null, collectiongroup_name text not null, collectiongroup_color integer not null, collectiongroup_visibility integer not null, collectiongroup_favorite integer not null, collectiongroup_collections text, sync_changed_flag integer not null, sync_deleted_flag integer not null, sync_external_id text, primary key (collectiongroup_id));");

		// Seeds the local account under the fixed id local_account, which the seeded task list
		// below names as its account. It is inserted first so that row already exists when the
		// list refers to it.
		Account account = new Account();
		account.setId("local_account");
		account.setType("LOCAL");
		account.setName(mContext.getString(R.string.local));
		ContentValues accValues = account.toValues();
		// Both sync flags are added on top of toValues because the table declares them not null
		// with no default.
		accValues.put("sync_changed_flag", 1);
		accValues.put("sync_deleted_flag", 0);
		// insertOrThrow raises on any failure instead of returning -1. That aborts onCreate and
		// rolls back the whole schema rather than leaving a database without its local account.
		db.insertOrThrow("accounts", null, accValues);

		// Seeds the primary, visible task list on the local account. It uses the default color as
		// both its current and original color, and the device's default time zone id.
		Tasklist tasklist = new Tasklist();
		tasklist.setAccountId("local_account");
		tasklist.setId("local_tasklist");
		tasklist.setName(mContext.getString(R.string.local_tasklist));
		tasklist.setColor(mContext.getResources().getColor(R.color.default_tasklist_color));
		tasklist.setOriginalColor(mContext.getResources().getColor(R.color.default_tasklist_color));
		tasklist.setTimeZone(TimeZone.getDefault().getID());
		tasklist.setPrimary(true);
		tasklist.setVisible(true);
		tasklist.setFavorite(-1);
		tasklist.setAccessLevel(700);
		ContentValues tlValues = tasklist.toValues();
		tlValues.put("sync_changed_flag", 1);
		tlValues.put("sync_deleted_flag", 0);
		db.insertOrThrow("tasklists", null, tlValues);

		// The same agenda indicator defaults are written by the 218000 upgrade block, so new and
		// upgraded installs start from the same values.
		AgendaPreferences.setAgendaIndicatorsDefValues(mContext);
	}

	/**
	 * Nothing returns early, so an install several versions behind runs every matching block from
	 * top to bottom. For example, oldVersion 209000 skips all blocks through 207005. It then runs
	 * the <= 209000 widget block, taking its inner else branch, and every later block. Thresholds
	 * mix <, <= and one bounded range, so a new block must pick its comparison carefully to avoid
	 * skipping or repeating the boundary version. After all blocks, every upgrade clears the
	 * stored GCM id and requests a sync.
	 */
	@SuppressLint({ "MissingPermission", "ApplySharedPref" })
    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtil.log("BC2_Database", String.format("database upgrade! old version: " + oldVersion + ", new version: "
				+ newVersion));

		// Installs at 200007 or earlier have no templates or history tables. The emoticon column
		// of templates is added later, by the 216000 block.
		if (oldVersion <= 200007) {

			db.execSQL("create table templates (_id text not null, template_name text not null, template_type integer not null, calendar_name_and_account text, title text, time integer, duration_days integer, location text, description text, reminder text, priority integer, guests text, show_me_as integer, privacy integer, rrule text, custom_color_key text, custom_color timestamp integer, linkedcontact text, timestamp integer not null, count integer not null, sync_changed_flag integer not null, sync_deleted_flag integer not null, primary key (_id));");

			db.execSQL("create table history (_id text not null, type integer not null, content text not null, timestamp integer not null, count integer not null,sync_changed_flag integer not null, sync_deleted_flag integer not null, primary key (_id));");

		}

		// This block first adds the subtask flag, then rebuilds tasks with the sibling-order and
		// recurrence constraints.
		if (oldVersion <= 200008) {
			db.execSQL("ALTER TABLE tasks ADD COLUMN task_has_subtasks integer not null default 0");

			db.execSQL("ALTER TABLE tasklists ADD COLUMN tasklistssync_external_id text");
			db.execSQL("ALTER TABLE tasks ADD COLUMN taksssync_external_id text");

			// Every task is made top level before the copy. The rebuilt table's check constraint
			// forbids a recurrence rule on a row with a parent, so without this an existing
			// subtask with an rrule would make the insert fail.
			db.execSQL("update tasks set task_parent_id = ''");

			// In this shape task_before_id is not null. The 200019 block relaxes it to nullable.
			db.execSQL("create table tasks_new (task_id text not null, tasklist_id text not null, task_parent_id text not null, task_before_id text not null, task_title text not null, task_color integer not null, task_duedate integer not null, task_dueday integer not null, task_dueminute integer not null, task_allday integer not null, task_timezone text not null, task_location text not null, task_description text not null, task_rrule text, task_linkedcontact text not null, task_status integer not null, task_priority integer not null, task_repeat_use_completion_time integer not null, task_trashed integer not null, task_has_reminders integer not null, task_has_subtasks integer not null, sync_changed_flag integer not null, sync_deleted_flag integer not null, primary key (task_id), foreign key (tasklist_id) references tasklists (tasklist_id) ON DELETE CASCADE ON UPDATE CASCADE, foreign key (task_parent_id) references tasks_new (task_id) ON UPDATE CASCADE, foreign key (task_before_id) references tasks_new (task_id) ON UPDATE CASCADE, unique (task_parent_id, task_before_id, tasklist_id), check (task_parent_id = '' or (task_parent_id != '' and (task_rrule is null or task_rrule = ''))));");
			// The columns are copied by name, since the ALTERs above appended task_has_subtasks
			// after the sync flags, where tasks_new has it before them. The misspelled
			// taksssync_external_id is not copied: the 200019 step adds sync_external_id.
			db.execSQL("insert into tasks_new select task_id, tasklist_id, task_parent_id, task_before_id, task_title, task_color, task_duedate, task_dueday, task_dueminute, task_allday, task_timezone, task_location, task_description, task_rrule, task_linkedcontact, task_status, task_priority, task_repeat_use_completion_time, task_trashed, task_has_reminders, task_has_subtasks, sync_changed_flag, sync_deleted_flag from tasks");
			// The copy into tasks_new has to finish before the drop, and the rename then gives the
			// new table the old name that the rest of the code queries.
			db.execSQL("drop table tasks");
			db.execSQL("alter table tasks_new rename to tasks");

			// The default 0 fills both new reminder columns on existing rows, which the not null
			// constraint would otherwise reject.
			db.execSQL("ALTER TABLE reminders ADD COLUMN reminder_snoozed_minutes integer not null default 0");
			db.execSQL("ALTER TABLE reminders ADD COLUMN reminder_alarm_time integer not null default 0");

		}

		// Adds the correctly named sync_external_id to tasks and task lists, then rebuilds tasks
		// so task_before_id may be null.
		if (oldVersion <= 200019) {
			db.execSQL("ALTER TABLE tasks ADD COLUMN sync_external_id text");
			db.execSQL("ALTER TABLE tasklists ADD COLUMN sync_external_id text");

			db.execSQL("create table tasks_new (task_id text not null, tasklist_id text not null, task_parent_id text not null, task_before_id text, task_title text not null, task_color integer not null, task_duedate integer not null, task_dueday integer not null, task_dueminute integer not null, task_allday integer not null, task_timezone text not null, task_location text not null, task_description text not null, task_rrule text, task_linkedcontact text not null, task_status integer not null, task_priority integer not null, task_repeat_use_completion_time integer not null, task_trashed integer not null, task_has_reminders integer not null, task_has_subtasks integer not null, sync_changed_flag integer not null, sync_deleted_flag integer not null, sync_external_id text, primary key (task_id), foreign key (tasklist_id) references tasklists (tasklist_id) ON DELETE CASCADE ON UPDATE CASCADE, foreign key (task_parent_id) references tasks_new (task_id) ON UPDATE CASCADE, foreign key (task_before_id) references tasks_new (task_id) ON UPDATE CASCADE, unique (task_parent_id, task_before_id, tasklist_id), check (task_parent_id = '' or (task_parent_id != '' and (task_rrule is null or task_rrule = ''))));");
			// The positional select * needs tasks to hold the same columns in the same order as
			// tasks_new. After the 200008 rebuild and the ALTER above, tasks ends with
			// task_has_subtasks, the two sync flags and sync_external_id, exactly as tasks_new
			// does.
			db.execSQL("insert into tasks_new select * from tasks");
			db.execSQL("drop table tasks");
			db.execSQL("alter table tasks_new rename to tasks");

			// Sets task_before_id to null on every row. SQLite treats nulls as distinct in a
			// unique index, so this cannot break the unique key on parent, predecessor and list.
			ContentValues cv = new ContentValues();
			cv.putNull("task_before_id");
			db.update("tasks", cv, null, null);
		}

        if (oldVersion <= 200022) {
            // copy the per-calendar name, color, favorite and ringtone preferences to the new keys
            ContentResolver cr = mContext.getContentResolver();
            // Reads every calendar from the platform calendar provider. If the provider returns no
            // cursor, the block is skipped.
            final Cursor cursor = cr.query(CalendarContract.Calendars.CONTENT_URI, null, null, null, null);

            if (cursor != null) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    CalendarModel calendarModel = new CalendarModel().fromCursor(mContext, cursor);
                    String id = calendarModel.getId();
                    String accName = calendarModel.getAccountName();
                    // Old values are keyed by calendar id alone and fall back to the calendar's
                    // stored name and color. The new name and color keys append the account name
                    // and the stored name or color. With id "3", account "acct" and stored name
                    // "Work", the new name key is "3acctWork", while the favorite and ringtone
                    // keys become "3acct". The old keys are left in place.
                    String oldName = mContext.getSharedPreferences("Name", 0).getString(id, calendarModel.getDatabaseName());
                    int oldColor = mContext.getSharedPreferences("Color", 0).getInt(id, calendarModel.getDatabaseColor());
                    int oldFavorite = mContext.getSharedPreferences("Favorite", 0).getInt(id, -1);
                    String oldRingtone = mContext.getSharedPreferences("Ringtone", 0).getString(id, null);
                    mContext.getSharedPreferences("Name", 0).edit().putString(id + accName + calendarModel.getDatabaseName(), oldName).apply();
                    mContext.getSharedPreferences("Color", 0).edit().putInt(id + accName + calendarModel.getDatabaseColor(), oldColor).apply();
                    mContext.getSharedPreferences("Favorite", 0).edit().putInt(id + accName, oldFavorite).apply();
                    mContext.getSharedPreferences("Ringtone", 0).edit().putString(id + accName, oldRingtone).apply();
                }

                cursor.close();
            }
        }

		// Stores all-day tasks in UTC so their day does not shift with the device time zone.
		if (oldVersion <= 200500) {

			ContentValues cv = new ContentValues();
			cv.put("task_timezone", "UTC");
			db.update("tasks", cv, "task_allday = 1", null);
		}

        // Reads the setting with default true and writes it back, so the key holds an explicit
        // value from now on. commit writes it synchronously before the upgrade moves on.
        if (oldVersion <= 201002) {
            SharedPreferences oldPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            boolean week_indicate_status = oldPrefs.getBoolean("week_indicate_status", true);
            oldPrefs.edit().putBoolean("week_indicate_status", week_indicate_status).commit();
        }

        // Tasks whose due time is at or past the fixed threshold get the largest possible due date
        // and due day and minute 0. sync_changed_flag is set to 1 so the change is marked for
        // sync.
        if (oldVersion <= 203200) {
            ContentValues cv = new ContentValues();
            cv.put("task_duedate", Long.MAX_VALUE);
            cv.put("task_dueday", Integer.MAX_VALUE);
            cv.put("task_dueminute", 0);
            cv.put("sync_changed_flag", 1);
            db.update("tasks", cv, "task_duedate >= 4102441200000", null);
        }

        if (oldVersion < 207000) {
            // The tables as they were before 232000: birthdays holds the account name and type, and
            // birthdaytypes has no notification channel version. The 232000 step changes both.
            db.execSQL("create table birthdaytypes (birthdaytype_id text not null, birthdaytype_type integer not null, birthdaytype_name text not null, birthdaytype_color integer not null, birthdaytype_custom_ringtone text, birthdaytype_visibility integer not null, birthdaytype_is_primary integer not null, birthdaytype_favorite integer not null, sync_changed_flag integer not null, sync_deleted_flag integer not null, sync_external_id text, primary key (birthdaytype_id));");

            // This shape stores the account name and type on each birthday row. The 207005 block
            // renames those values, and the 232000 rebuild matches them against the birthday
            // accounts.
            db.execSQL("create table birthdays (birthday_id text not null, birthdaytype_type text not null, birthday_account_name text not null, birthday_account_type text not null, birthday_sync_id text, birthday_contact_id integer, birthday_rawcontact_id integer, birthday_data_id integer, birthday_lookup_key text, birthday_name text, birthday_date text, birthday_day_of_month integer,birthday_month integer, birthday_year integer, birthday_trashed integer not null, birthday_color integer, birthday_description text, birthday_linked_contact text, birthday_linked_contacts text, birthday_has_reminders integer not null, birthday_custom_label text, sync_changed_flag integer not null, sync_deleted_flag integer not null, unique (birthday_name, birthday_date, birthdaytype_type), primary key (birthday_id), foreign key (birthdaytype_type) references birthdaytypes (birthdaytype_type) ON DELETE CASCADE ON UPDATE CASCADE);");

            db.execSQL("create table birthday_reminders (birthday_id text not null, reminder_id text not null, reminder_method integer not null, reminder_minutes integer not null, reminder_status integer not null, reminder_snoozed_minutes integer not null, reminder_alarm_time integer not null, sync_changed_flag integer not null, sync_deleted_flag integer not null, primary key (reminder_id), foreign key (birthday_id) references birthdays (birthday_id) ON DELETE CASCADE ON UPDATE CASCADE);");
        }

        if (oldVersion < 207005) {
            // Rename the old local birthday accounts
            ArrayList<BirthdayAccount> oldBirthdayAccountItems = getBirthdayAccountsFromPreferences(mContext);
            if (oldBirthdayAccountItems != null) {
                for (int i = 0; i < oldBirthdayAccountItems.size(); i++) {
                    if ("BizCal2".equals(oldBirthdayAccountItems.get(i).getType())) {
                        oldBirthdayAccountItems.get(i).setType("com.welmerel.bizcal");
                        oldBirthdayAccountItems.get(i).setName("LocalBirthdayAccount");
                        oldBirthdayAccountItems.get(i).save(mContext);
                    }
                }
            }

            ContentValues cv = new ContentValues();
            cv.put("birthday_account_type", "com.welmerel.bizcal");
            cv.put("birthday_account_name", "LocalBirthdayAccount");
            db.update("birthdays", cv, "birthday_account_type = 'BizCal2'", null);
        }

        // Migrates each widget's theme and background. Before 209000, every theme index above 1
        // moves up by four, so theme 3 becomes 7. Then, for the resulting themes 0, 1 and 6 to 9,
        // a background that differs from column 0 of that theme's row in APPWIDGET_THEMES is
        // copied to the list background. Settings are saved only when something changed.
        if (oldVersion <= 209000) {
            // Any exception from the widget manager or the widget settings is logged and stops
            // this block for the remaining widgets. The rest of the upgrade still runs.
            try {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext.getApplicationContext());
                if (appWidgetManager != null) {
                    int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(mContext, WidgetProvider.class));
                    if (allWidgetIds != null) {
                        for (int appWidgetId : allWidgetIds) {
                            WidgetProperties properties = SettingsHelper.Widget.getWidgetPreferences(mContext, appWidgetId);
                            if (properties != null) {
                                boolean changed = false;

                                if (oldVersion < 209000) {

                                    if (properties.getTheme() > 1) {
                                        properties.applyNewThemePosition(properties.getTheme(), properties.getTheme() + 4);
                                        changed = true;
                                    }

                                    if (properties.getTheme() == 0 || properties.getTheme() == 1 ||
                                            properties.getTheme() == 6 || properties.getTheme() == 7 ||
                                            properties.getTheme() == 8 || properties.getTheme() == 9) {
                                        if (properties.getColorBackground() !=
                                                WidgetThemeColors.APPWIDGET_THEMES[properties.getTheme()][0]) {
                                            properties.setColorListBackground(properties.getColorBackground());
                                            changed = true;
                                        }
                                    }

                                    if (changed) {
                                        SettingsHelper.Widget.setWidgetPreferences(mContext, appWidgetId, properties);
                                    }

                                } else {

                                    // At exactly 209000, only themes 2 to 5 move, and only when
                                    // the background already equals the default background of the
                                    // theme four places up. That keeps widgets already on the new
                                    // numbering as they are.
                                    if (properties.getTheme() > 1 && properties.getTheme() < 6) {
                                        int newTheme = properties.getTheme() + 4;
                                        if (properties.getColorBackground() == WidgetThemeColors.APPWIDGET_THEMES[newTheme][0]) {
                                            properties.applyNewThemePosition(properties.getTheme(), properties.getTheme() + 4);
                                            changed = true;
                                        }
                                    }

                                    // Only themes 0 and 1, or a theme just moved above, have a
                                    // custom background carried over to the list background.
                                    if (properties.getTheme() == 0 || properties.getTheme() == 1 || changed) {
                                        if (properties.getColorBackground() !=
                                                WidgetThemeColors.APPWIDGET_THEMES[properties.getTheme()][0]) {
                                            properties.setColorListBackground(properties.getColorBackground());
                                            changed = true;
                                        }
                                    }

                                    if (changed) {
                                        SettingsHelper.Widget.setWidgetPreferences(mContext, appWidgetId, properties);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.logException(e);
            }
        }

        // The boolean full-title flag becomes the integer setting month_title_in_popup: true gives
        // 2 and false or unset gives 0. The other three keys are written back with their defaults
        // filled in. The old boolean key is not removed.
        if (oldVersion <= 209200) {
            SharedPreferences oldPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            boolean month_show_end_time_in_popup = oldPrefs.getBoolean("month_show_end_time_in_popup", false);
            boolean month_show_full_title_in_popup = oldPrefs.getBoolean("month_show_full_title_in_popup", false);
            int week_view_starts_at = oldPrefs.getInt("week_view_starts_at", 0);
            int week_view_overlapping_events = oldPrefs.getInt("week_view_overlapping_events", 0);
            SharedPreferences.Editor edit = oldPrefs.edit();
            edit.putBoolean("month_show_end_time_in_popup", month_show_end_time_in_popup);
            edit.putInt("month_title_in_popup", month_show_full_title_in_popup ? 2 : 0);
            edit.putInt("week_view_starts_at", week_view_starts_at);
            edit.putInt("week_view_overlapping_events", week_view_overlapping_events);
            edit.apply();
        }

        // The boolean "theme" is replaced by an int under the same key: true becomes 1, and false
        // or unset becomes 0. This must happen only once, since getBoolean on a key that already
        // holds an int throws ClassCastException.
        if (oldVersion <= 210200) {
            SharedPreferences oldPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            boolean is_amoled_theme = oldPrefs.getBoolean("theme", false);
            int theme_value = 0;
            if (is_amoled_theme) {
                theme_value = 1;
            }
            SharedPreferences.Editor edit = oldPrefs.edit();
            edit.putInt("theme", theme_value);
            edit.apply();
        }

        // Applies to every widget of WidgetProvider, and each one is saved unconditionally. Errors
        // are logged and end the block for the remaining widgets.
        if (oldVersion <= 211200) {
            try {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext.getApplicationContext());
                if (appWidgetManager != null) {
                    int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(mContext, WidgetProvider.class));
                    if (allWidgetIds != null) {
                        for (int appWidgetId : allWidgetIds) {
                            WidgetProperties properties = SettingsHelper.Widget.getWidgetPreferences(mContext, appWidgetId);
                            if (properties != null) {

                                // The main background's alpha is copied onto both day backgrounds,
                                // keeping their RGB. A background of 0x80FFFFFF and a day color of
                                // 0xFF202020 give 0x80202020.
                                int alpha = Color.alpha(properties.getColorBackground());

                                properties.setColorBackgroundDayProDay(Color.argb(
                                        alpha,
                                        Color.red(properties.getColorBackgroundDayProDay()),
                                        Color.green(properties.getColorBackgroundDayProDay()),
                                        Color.blue(properties.getColorBackgroundDayProDay())
                                ));

                                properties.setColorBackgroundDayProSidebar(Color.argb(
                                        alpha,
                                        Color.red(properties.getColorBackgroundDayProSidebar()),
                                        Color.green(properties.getColorBackgroundDayProSidebar()),
                                        Color.blue(properties.getColorBackgroundDayProSidebar())
                                ));

                                // The new week colors are derived from existing ones: timeline and
                                // footer use the main background, hours use the weekday text
                                // color, and the prev/next buttons use the button color.
                                properties.setColorWeekBGTimeline(properties.getColorBackground());
                                properties.setColorWeekBGFooter(properties.getColorBackground());

                                properties.setColorWeekHours(properties.getColorTextWeekdays());
                                properties.setColorWeekButtonsPrevNext(properties.getColorButtons());

                                // The old boolean prev/next switch becomes a list value for month
                                // and week widgets only. Off gives 0, a month widget gives 2 and a
                                // week widget gives 3. Other widget types are left untouched.
                                if (properties.getWidgetType() == WidgetType.MONTH || properties.getWidgetType() == WidgetType.WEEK) {
                                    if (!properties.isShowPrevNext()) {
                                        properties.setShowPrevNextList(0);
                                    } else if (properties.getWidgetType() == WidgetType.MONTH) {
                                        properties.setShowPrevNextList(2);
                                    } else {
                                        properties.setShowPrevNextList(3);
                                    }
                                }

                                SettingsHelper.Widget.setWidgetPreferences(mContext, appWidgetId, properties);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.logException(e);
            }
        }

        if (oldVersion < 213000) {
            // Sets the agenda color box size to 3 for every install older than 213000, whatever
            // was stored before.
            Settings.Agenda.setAgendaColorBoxSize(mContext, 3);
        }

        if (oldVersion < 214100) {
            SharedPreferences oldPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            // Writes create_shows back with default 0, so the key holds an explicit value.
            int create_shows = oldPrefs.getInt("create_shows", 0);
            SharedPreferences.Editor edit = oldPrefs.edit();
            edit.putInt("create_shows", create_shows);
            edit.apply();
        }

        if (oldVersion < 215000) {
            // The collectiongroups statement is identical to the one in onCreate. Unlike
            // birthday_accounts, it has no "if not exists", so this block must run only once per
            // database.
            db.execSQL("create table collectiongroups (collectiongroup_id text not null, collectiongroup_name text not null, collectiongroup_color integer not null, collectiongroup_visibility integer not null, collectiongroup_favorite integer not null, collectiongroup_collections text, sync_changed_flag integer not null, sync_deleted_flag integer not null, sync_external_id text, primary key (collectiongroup_id));");

            SharedPreferences oldPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            // month_bar_mode is written back with default true, so installs that never set it keep
            // true explicitly.
            boolean month_bar_mode = oldPrefs.getBoolean("month_bar_mode", true);
            SharedPreferences.Editor editor = oldPrefs.edit();
            editor.putBoolean("month_bar_mode", month_bar_mode);
            editor.apply();

        }

        if (oldVersion < 216000) {
            db.execSQL("ALTER TABLE templates ADD COLUMN emoticon text");

            // getLanguage gives the ISO language code, so emoticons are enabled in general and in
            // the agenda only when the device language is Japanese, Korean or Chinese.
            String locale = Locale.getDefault().getLanguage();
            if ("ja".equals(locale) || "ko".equals(locale) || "zh".equals(locale)) {
                Settings.UiEmoticons.setEmoticonsEnabled(mContext, true);
                Settings.UiEmoticons.setEmoticonsAgenda(mContext, true);
            }
        }

        if (oldVersion < 216002) {
            // The emoticon view ids are stored as strings because the setting takes a string set.
            // Views 1 to 4 are all switched on.
            Set<String> set = new HashSet<>();
            set.add(String.valueOf(1));
            set.add(String.valueOf(2));
            set.add(String.valueOf(3));
            set.add(String.valueOf(4));

            Settings.UiEmoticons.setEmoticonViews(mContext, set);
        }

        if (oldVersion < 218000) {
            // Writes the same agenda indicator defaults that onCreate writes, then stores
            // snooze_all with default 5.
            AgendaPreferences.setAgendaIndicatorsDefValues(mContext);

            SharedPreferences oldPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            int snooze_all = oldPrefs.getInt("snooze_all", 5);
            SharedPreferences.Editor editor = oldPrefs.edit();
            editor.putInt("snooze_all", snooze_all);
            editor.apply();
        }

        if (oldVersion < 219000) {
            // Resets the go-pro dialog type to -1 for every upgrading install.
            SettingsHelper.Setup.setDialogGoProType(mContext, -1);
            try {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext.getApplicationContext());
                if (appWidgetManager != null) {
                    int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(mContext, WidgetProviderAgenda.class));
                    if (allWidgetIds != null) {
                        for (int appWidgetId : allWidgetIds) {
                            WidgetProperties properties = SettingsHelper.Widget.getWidgetPreferences(mContext, appWidgetId);
                            if (properties != null) {

                                // Only agenda widgets under the agenda provider and task widgets
                                // under the task provider are changed. A widget whose stored type
                                // differs from its provider is left as it is.
                                if (properties.getWidgetType() == WidgetType.AGENDA) {
                                    properties.setShowEmptyDays(false);
                                    properties.setShowHeaderAddButtons(false);
                                    properties.setIndentHeader(false);

                                    SettingsHelper.Widget.setWidgetPreferences(mContext, appWidgetId, properties);
                                }
                            }
                        }
                    }

                    allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(mContext, WidgetProviderTask.class));
                    if (allWidgetIds != null) {
                        for (int appWidgetId : allWidgetIds) {
                            WidgetProperties properties = SettingsHelper.Widget.getWidgetPreferences(mContext, appWidgetId);
                            if (properties != null) {
                                if (properties.getWidgetType() == WidgetType.TASK) {
                                    properties.setShowHeaderAddButtons(false);
                                    properties.setIndentHeader(false);

                                    SettingsHelper.Widget.setWidgetPreferences(mContext, appWidgetId, properties);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.logException(e);
            }
        }

		// Existing standard reminder times are copied to the new all-day keys, so all-day events
		// and tasks start with the same default as timed ones. A value of -1 is not copied, and
		// the original keys are kept.
		if (oldVersion < 221000) {
			int standardReminderTimeEvents = Settings.EventDefaults.getStandardReminderTimeEvents(mContext);
			int standardReminderTimeTasks = Settings.EventDefaults.getStandardReminderTimeTasks(mContext);

			if (standardReminderTimeEvents != -1 || standardReminderTimeTasks != -1) {
				SharedPreferences oldPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
				SharedPreferences.Editor editor = oldPrefs.edit();

				if (standardReminderTimeEvents != -1) {
					editor.putInt("standard_reminder_time_events_all_day", standardReminderTimeEvents);
				}
				
				if (standardReminderTimeTasks != -1) {
					editor.putInt("standard_reminder_time_tasks_all_day", standardReminderTimeTasks);
				}

				editor.apply();
			}
		}

		if (oldVersion < 224000) {
			// Delegates to HolidaysDialogFragment to add a missing holiday for installs older than
			// 224000.
			HolidaysDialogFragment.insertMissingHolidayForGermany(mContext);
		}

        // Sends one analytics event labelled with the old version and the current feature set,
        // counted once.
        if (oldVersion < 227004) {
            String currentFeatureSet = String.valueOf(ProUtil.getCurrentFeatureSet(null, mContext,
                    null, false, false));

            BizCalApplication.sendEvent(mContext, "ActiveUsers", "huawei-" + oldVersion,
                    currentFeatureSet, 1L);
        }
        // This condition is checked on every upgrade, but it only fires below 228002.
        // getPackageInfo throws when the package is not installed, and the catch ignores that so
        // the upgrade continues.
        try {
            if (oldVersion < 228002 && mContext.getPackageManager().getPackageInfo("com.microsoft.office.outlook", PackageManager.GET_META_DATA) != null) {
                BizCalApplication.sendEvent(mContext, "ExchangeInfo", "OutlookInstalled228002", null, 1L);
            }
        } catch (Exception e) {
            // ignore
        }

        // Only a disabled autocomplete is migrated, as an empty multi-select set. When it was on,
        // the multi key stays unset so its own default applies.
        if (oldVersion < 229300) {
            try {
                SharedPreferences oldPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = oldPrefs.edit();

                boolean use_places_autocomplete = oldPrefs.getBoolean("places_autocomplete", true);
                if (!use_places_autocomplete) {
                    editor.putStringSet("places_autocomplete_multi", Collections.<String>emptySet());
                    editor.apply();
                }

                boolean use_title_autocomplete = oldPrefs.getBoolean("title_autocomplete", true);
                if (!use_title_autocomplete) {
                    editor.putStringSet("title_autocomplete_multi", Collections.<String>emptySet());
                    editor.apply();
                }
            } catch (Exception e) {
                // ignore
            }
        }

        if (oldVersion < 231300) {
            HolidaysDialogFragment.insertMissingHolidayForPartsOfGermany(mContext);
        }

        // Moves birthday accounts from the JSON preference into the birthday_accounts table, then
        // rebuilds birthdays around them.
        if (oldVersion < 232000) {
            db.execSQL("create table if not exists birthday_accounts (birthday_account_id text not null, birthday_account_name text not null, birthday_account_type text not null, birthday_account_visibility integer not null, sync_changed_flag integer not null, sync_deleted_flag integer not null, unique (birthday_account_name, birthday_account_type), primary key (birthday_account_id));");

            ArrayList<BirthdayAccount> oldBirthdayAccountItems = getBirthdayAccountsFromPreferences(mContext);
            if (oldBirthdayAccountItems != null) {
                for (Iterator<BirthdayAccount> itr = oldBirthdayAccountItems.iterator(); itr.hasNext(); ) {
                    BirthdayAccount item = itr.next();

                    // The local account gets the fixed id __local_birthday_account__ and is
                    // removed from the list. The rebuild already assigns that id to every row, so
                    // no separate update runs for it.
                    if (item.getName().equals("LocalBirthdayAccount") && item.getType().equals("com.welmerel.bizcal")) {
                        item.setId("__local_birthday_account__");
                        insertAccount(db, item);
                        itr.remove();
                    } else {
                        // The id is the SHA-1 of the name and the type, so two accounts with the
                        // same name and different types get different ids.
                        item.setId(Util.makeSHA1Hash(item.getName() + item.getType()));
                        insertAccount(db, item);
                    }
                }
            } else {
                // Insert local account
                BirthdayAccount localBirthdayAccount = new BirthdayAccount().localAccount();
                localBirthdayAccount.setId("__local_birthday_account__");
                insertAccount(db, localBirthdayAccount);
            }

            // The accounts must already be in birthday_accounts here, because the rebuilt
            // birthdays table references them by id.
            upgradeToBirthdayAccountsTable(db, oldBirthdayAccountItems, false);
            // Removing the key makes later reads of the preference list return null.
            if (mContext != null) {
                PreferenceManager.getDefaultSharedPreferences(mContext).edit().remove("birthday_accounts").apply();
            }

            // DEFAULT 0 gives existing task lists and birthday types a channel version of 0.
            db.execSQL("ALTER TABLE tasklists ADD COLUMN "
                    + TasksContract.Tasklists.Columns.TASKLIST_CUSTOM_NOTIFICATION_CHANNEL_VERSION.getName()
                    + " INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE birthdaytypes ADD COLUMN "
                    + TasksContract.BirthdayTypes.Columns.BIRTHDAYTYPE_CUSTOM_NOTIFICATION_CHANNEL_VERSION.getName()
                    + " INTEGER DEFAULT 0");

            // A device-specific color key mapping is saved only when the ROM check in EventUtil
            // passes.
            if (EventUtil.deviceHasEmuiRom()) {
                ColorUtil.saveColorKeyMappingForHuawei(mContext);
            }
        }

        // For databases already at 232000 up to 232199, each part of the 232000 block is applied
        // only if its table or column is missing. A schema that already has them is left alone.
        if (oldVersion >= 232000 && oldVersion < 232200) {
            if (!isTableExisting(db, "birthday_accounts")) {
                db.execSQL("create table if not exists birthday_accounts (birthday_account_id text not null, birthday_account_name text not null, birthday_account_type text not null, birthday_account_visibility integer not null, sync_changed_flag integer not null, sync_deleted_flag integer not null, unique (birthday_account_name, birthday_account_type), primary key (birthday_account_id));");

                // Insert local account
                BirthdayAccount localBirthdayAccount = new BirthdayAccount().localAccount();
                localBirthdayAccount.setId("__local_birthday_account__");
                insertAccount(db, localBirthdayAccount);

                // The rebuild runs only when birthdays still lacks birthday_account_id. With a
                // null list and removeAllOtherAccounts true, rows of type com.welmerel.bizcal move
                // to the local account and all other rows are dropped.
                if (!isColumnInTableExisting(db, "birthdays",
                        TasksContract.Birthdays.Columns.BIRTHDAY_ACCOUNT_ID.getName())) {
                    upgradeToBirthdayAccountsTable(db, null, true);
                }
            }

            if (!isColumnInTableExisting(db, "tasklists",
                    TasksContract.Tasklists.Columns.TASKLIST_CUSTOM_NOTIFICATION_CHANNEL_VERSION.getName())) {
                db.execSQL("ALTER TABLE tasklists ADD COLUMN "
                        + TasksContract.Tasklists.Columns.TASKLIST_CUSTOM_NOTIFICATION_CHANNEL_VERSION.getName()
                        + " INTEGER DEFAULT 0");
            }
            if (!isColumnInTableExisting(db, "birthdaytypes",
                    TasksContract.BirthdayTypes.Columns.BIRTHDAYTYPE_CUSTOM_NOTIFICATION_CHANNEL_VERSION.getName())) {
                db.execSQL("ALTER TABLE birthdaytypes ADD COLUMN "
                        + TasksContract.BirthdayTypes.Columns.BIRTHDAYTYPE_CUSTOM_NOTIFICATION_CHANNEL_VERSION.getName()
                        + " INTEGER DEFAULT 0");
            }
        }

        if (oldVersion < 233000) {
            SharedPreferences oldPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            // Both flags are forced to false and committed synchronously, each through its own
            // editor.
            oldPrefs.edit().putBoolean("month_events_over_midnight", false).commit();
            oldPrefs.edit().putBoolean("agenda_events_over_midnight", false).commit();
        }

		if (oldVersion < 233100) {
			HolidaysDialogFragment.insertMissingHolidayFrauentagForBerlin(mContext);
		}

        if (oldVersion < 234000) {
            // Below API level 23, the stored status bar color, or black when unset, is written
            // back so the key holds an explicit value.
            if (Build.VERSION.SDK_INT < 23) {
                SharedPreferences oldPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = oldPrefs.edit();
                editor.putInt("statusbar_color_white",
                        oldPrefs.getInt("statusbar_color_white", Color.BLACK));
                editor.apply();
            }
        }

        // Runs on every upgrade regardless of oldVersion. Clearing the GCM id comes before the
        // sync request. A null account asks for a manual, expedited, no-retry sync of every
        // account registered for this provider authority.
        SettingsHelper.Sync.setGcmId(mContext, null);
        Bundle settingsBundle = new Bundle();
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
        ContentResolver.requestSync(null, "com.welmerel.bizcal.huawei.provider", settingsBundle);
    }

    /**
     * Adds a birthday account row with both sync flags set. db.insert returns -1 instead of
     * throwing on a constraint failure, so a duplicate id or name and type pair is skipped without
     * stopping the upgrade.
     */
    private void insertAccount(SQLiteDatabase db, BirthdayAccount item) {
        ContentValues accValues = item.toValues();
        accValues.put("sync_changed_flag", 1);
        accValues.put("sync_deleted_flag", 0);
        db.insert("birthday_accounts", null, accValues);
    }

    /**
     * Rebuilds birthdays to add birthday_account_id. Every row is copied with the local account
     * id, and then the matching rows are moved to each accepted account. The per-account UPDATE
     * matches on the old table's account name and type, so it has to run before the DROP. With
     * removeAllOtherAccounts, only rows of type com.welmerel.bizcal are copied and the rest are
     * dropped.
     */
    private void upgradeToBirthdayAccountsTable(SQLiteDatabase db, ArrayList<BirthdayAccount> acceptedBirthdayAccounts, boolean removeAllOtherAccounts) {
        // birthdays_temp has the same definition as the birthdays table in onCreate, so after the
        // rename the upgraded table matches a fresh install.
        db.execSQL("create table birthdays_temp (birthday_id text not null, birthdaytype_type text not null, birthday_account_id text not null, birthday_sync_id text, birthday_contact_id integer, birthday_rawcontact_id integer, birthday_data_id integer, birthday_lookup_key text, birthday_name text, birthday_date text, birthday_day_of_month integer,birthday_month integer, birthday_year integer, birthday_trashed integer not null, birthday_color integer, birthday_description text, birthday_linked_contact text, birthday_linked_contacts text, birthday_has_reminders integer not null, birthday_custom_label text, sync_changed_flag integer not null, sync_deleted_flag integer not null, unique (birthday_name, birthday_date, birthdaytype_type), primary key (birthday_id), foreign key (birthdaytype_type) references birthdaytypes (birthdaytype_type) ON DELETE CASCADE ON UPDATE CASCADE, foreign key (birthday_account_id) references birthday_accounts (birthday_account_id) ON DELETE CASCADE ON UPDATE CASCADE);");

        // every birthday starts on the local account; other accounts are assigned below
        db.execSQL("INSERT INTO birthdays_temp ( birthday_id, birthdaytype_type, birthday_sync_id, birthday_contact_id, birthday_rawcontact_id, birthday_data_id, birthday_lookup_key, birthday_name, birthday_date, birthday_day_of_month,birthday_month, birthday_year, birthday_trashed, birthday_color, birthday_description, birthday_linked_contact, birthday_linked_contacts, birthday_has_reminders, birthday_custom_label, sync_changed_flag, sync_deleted_flag, birthday_account_id) SELECT birthdays.birthday_id, birthdays.birthdaytype_type, birthdays.birthday_sync_id, birthdays.birthday_contact_id, birthdays.birthday_rawcontact_id, birthdays.birthday_data_id, birthdays.birthday_lookup_key, birthdays.birthday_name, birthdays.birthday_date, birthdays.birthday_day_of_month,birthdays.birthday_month, birthdays.birthday_year, birthdays.birthday_trashed, birthdays.birthday_color, birthdays.birthday_description, birthdays.birthday_linked_contact, birthdays.birthday_linked_contacts, birthdays.birthday_has_reminders, birthdays.birthday_custom_label, birthdays.sync_changed_flag, birthdays.sync_deleted_flag, '__local_birthday_account__' FROM birthdays"
                + (removeAllOtherAccounts ? " WHERE birthday_account_type = 'com.welmerel.bizcal';" : ";")
        );


        if (acceptedBirthdayAccounts != null) {
            for (BirthdayAccount acc : acceptedBirthdayAccounts) {
                // Each accepted account's id is written into the SQL text, while name and type are
                // bound parameters. A row whose old name and type are n and t gets the id of the
                // accepted account with that pair. If two accounts in the list share a pair, the
                // later one wins.
                db.execSQL("UPDATE birthdays_temp SET birthday_account_id = '" + acc.getId() + "'" +
                        " WHERE birthday_id IN (SELECT birthday_id FROM birthdays WHERE birthday_account_name =? AND birthday_account_type =?)",
                        new String[]{acc.getName(), acc.getType()}
                );
            }
        }

        // The drop must follow the updates, because their subquery reads account name and type
        // from the old birthdays table.
        db.execSQL("DROP TABLE birthdays");
        db.execSQL("ALTER TABLE birthdays_temp rename to birthdays");
    }

	/**
	 * Deserializes the list stored under birthday_accounts with the app's Gson instance. Gson
	 * returns null for a null JSON string, so a missing key gives null, which both callers check.
	 */
	private ArrayList<BirthdayAccount> getBirthdayAccountsFromPreferences(Context context) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		final String json = sp.getString("birthday_accounts", null);

		Type type = new TypeToken<ArrayList<BirthdayAccount>>() {}.getType();
		Gson gson = Util.getGson();
		return gson.fromJson(json, type);
	}

    /**
     * A limit 0 query returns no rows, but its cursor still carries the table's column names, so
     * getColumnIndex answers whether the column exists. A null cursor or an exception answers
     * true, so callers skip the ALTER rather than add a column they cannot confirm is missing.
     */
    private boolean isColumnInTableExisting(SQLiteDatabase db, String table, String column) {
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("select * from " + table + " limit 0", null);
            if (cursor == null) {
                return true;
            }

            return cursor.getColumnIndex(column) != -1;

        } catch (Exception e) {
            return true;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Looks up the table name in sqlite_master, ignoring case by upper-casing both sides. As with
     * the column check, errors and a null cursor answer true, so the caller does not try to create
     * the table.
     */
    private boolean isTableExisting(SQLiteDatabase db, String table) {
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where UPPER(tbl_name) = '" + table.toUpperCase() + "'", null);
            if (cursor == null) {
                return true;
            }

            return cursor.getCount() > 0;

        } catch (Exception e) {
            return true;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
