/*
 * Backs up app preferences, calendar and tasklist display settings, history and templates into a
 * Base64-encoded JSON file, and restores them on the same or another device. exportSettings fills
 * a fresh instance category by category through the private export helpers, and Gson then
 * serializes the whole object. getSettings reads such a file back into an instance, and
 * importSettings passes it through the matching import helpers. Row ids differ between devices, so
 * export stores calendars and tasklists as full models, and import finds them again by name and
 * account, by Google id or by birthday type index. Imported calendar, tasklist, birthday type and
 * group changes are only gathered in an ImportCollectionData, which the caller persists with save.
 */
package com.welmerel.bizcal.ui.settings.importexport.settings;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.widget.Toast;

import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.CollectionGroup;
import com.welmerel.bizcal.data.model.HistoryItem;
import com.welmerel.bizcal.data.model.Template;
import com.welmerel.bizcal.data.model.birthday.BirthdayType;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.tasks.Tasklist;
import com.welmerel.bizcal.data.ops.BirthdayLoaderHelper;
import com.welmerel.bizcal.data.ops.CalendarLoaderHelper;
import com.welmerel.bizcal.data.ops.CollectionGroupLoaderHelper;
import com.welmerel.bizcal.data.ops.HistoryManager;
import com.welmerel.bizcal.data.ops.TemplatesManager;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.data.settings.SettingsHelperModel;
import com.welmerel.bizcal.data.settings.SettingsModel;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;
import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;
import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Its fields are written both by Gson for the backup file and by writeToParcel for Android
 * parcels. A new field needs handling in both paths and in the Parcel constructor.
 */
public class ImportExportSettings implements Parcelable {
    public static final String EXTENSION_OLD = ".bcs";
    /**
     * Extension of every file written by exportSettings, in both the temporary and the
     * external-storage case.
     */
    public static final String EXTENSION = ".bc2";
    /**
     * Folder directly under the external storage root, used for exports that are not temporary.
     */
    public static final String BIZCAL_FOLDER_ON_SD_CARD = "BusinessCalendar2";

    private static final String TAG= "ImportExport";

    /**
     * Preference values loaded on export. On import, its calendar and tasklist ids are rewritten
     * to this device's ids before the model is written back to preferences.
     */
    private SettingsModel mSettingsModel = null;
    private SettingsHelperModel mSettingsHelperModel = null;

    /**
     * Full model of the default calendar, so import can find the matching calendar by display name
     * and account instead of by id.
     */
    private CalendarModel mStandardCalendar = null;
    private Tasklist mStandardTasklist = null;

    /**
     * One flag per category, in the order returned by getCategories: preferences, calendar
     * settings, history, templates. Export sets an entry to true only when that category was
     * written.
     */
    private boolean[] mSelectableCategories = new boolean[] {false, false, false, false}; //{settings, selected, history, templates}

    /**
     * Templates with ids cleared and calendar ids replaced by calendar database names, so they can
     * be inserted as new rows elsewhere.
     */
    private Template[] mTemplates;
    private HistoryItem[] mHistory;

    /**
     * Models of the calendars and tasklists whose ids are in the settings' ongoing sets, kept so
     * import can match them by name and account.
     */
    private List<CalendarModel> mOngoingCals;
    private List<Tasklist> mOngoingTasklists;
    /**
     * On export, filled with every calendar the provider returns; on import, each entry is matched
     * by account and database name.
     */
    private List<CalendarModel> mSelectedCals;
    /**
     * Tasklists of the exporting device; mTasklistGoogleIds holds each one's sync_external_id at
     * the same index.
     */
    private Tasklist[] mTasklists;
    private String[] mTasklistGoogleIds;

    private BirthdayType[] mBirthdayTypes;
    /**
     * Collection groups with ids and members cleared. Their members are kept in the three lists
     * below at the same index.
     */
    private CollectionGroup[] mCollectionGroups;

    /**
     * Entry i belongs to mCollectionGroups[i] and holds calendar database names, tasklist Google
     * ids and birthday type indexes respectively.
     */
    private ArrayList<ArrayList<String>> mCollectionCalendars;
    private ArrayList<ArrayList<String>> mCollectionTasklists;
    private ArrayList<ArrayList<Integer>> mCollectionBirthdayTypes;

    /**
     * Creates empty settings models for exportSettings to fill; all other fields stay null until a
     * selected category fills them.
     */
    private ImportExportSettings() {
        mSettingsModel = new SettingsModel();
        mSettingsHelperModel = new SettingsHelperModel();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. The two settings models
     * travel as JSON strings produced by Util.getGson; the rest travel as typed arrays, lists and
     * parcelables.
     */
    protected ImportExportSettings(Parcel in) {
        Gson gson = Util.getGson();
        mSettingsModel = gson.fromJson(in.readString(), SettingsModel.class);
        mSettingsHelperModel = gson.fromJson(in.readString(), SettingsHelperModel.class);
        mTemplates = in.createTypedArray(Template.CREATOR);
        mHistory = in.createTypedArray(HistoryItem.CREATOR);
        mOngoingCals = new ArrayList<>();
        in.readList(mOngoingCals, CalendarModel.class.getClassLoader());
        mOngoingTasklists = new ArrayList<>();
        in.readList(mOngoingTasklists, Tasklist.class.getClassLoader());
        mSelectedCals = new ArrayList<>();
        in.readList(mSelectedCals, CalendarModel.class.getClassLoader());
        mTasklists = in.createTypedArray(Tasklist.CREATOR);
        mTasklistGoogleIds = in.createStringArray();
        mStandardCalendar = in.readParcelable(CalendarModel.class.getClassLoader());
        mStandardTasklist = in.readParcelable(Tasklist.class.getClassLoader());
        mSelectableCategories = in.createBooleanArray();
        mBirthdayTypes = in.createTypedArray(BirthdayType.CREATOR);
        mCollectionGroups = in.createTypedArray(CollectionGroup.CREATOR);
        mCollectionCalendars = new ArrayList<>();
        in.readList(mCollectionCalendars, ArrayList.class.getClassLoader());
        mCollectionTasklists = new ArrayList<>();
        in.readList(mCollectionTasklists, ArrayList.class.getClassLoader());
        mCollectionBirthdayTypes = new ArrayList<>();
        in.readList(mCollectionBirthdayTypes, ArrayList.class.getClassLoader());
    }

    /**
     * Without premium, only the first two flags (preferences and calendar settings) are returned,
     * matching getCategoriesFree; for example, {true,true,true,false} becomes {true,true}. Arrays
     * of two or fewer entries are returned as they are.
     */
    public boolean[] getSelectableCategories(boolean premiumUnlocked) {
        if (premiumUnlocked || mSelectableCategories.length <= 2) {
            return mSelectableCategories;
        } else {
            return new boolean[] {mSelectableCategories[0], mSelectableCategories[1]};
        }
    }

    /**
     * Labels in the index order used by selectedCategories and mSelectableCategories: 0
     * preferences, 1 calendar settings, 2 history, 3 templates.
     */
    public static String[] getCategories(Context context) {
        return new String[] {context.getString(R.string.preferences),
                context.getString(R.string.calendar_settings), context.getString(R.string.history),
                context.getString(R.string.templates)};
    }

    /**
     * The first two labels of getCategories, offered to users without premium.
     */
    public static String[] getCategoriesFree(Context context) {
        return new String[] {context.getString(R.string.preferences),
                context.getString(R.string.calendar_settings)};
    }

    /**
     * Writes the chosen categories into a new backup file and returns its path. selectedCategories
     * holds indices from getCategories and is sorted in place, so the caller's array changes. An
     * IOException while writing is rethrown after a toast is shown.
     */
    public static String exportSettings(Context context, int[] selectedCategories,
                                                boolean temporary) throws IOException {
        // Sorting lets each block below check only the next unconsumed index. For example, {3,0,2}
        // becomes {0,2,3}: preferences take 0, calendar settings see 2 and are skipped, history
        // takes 2 and templates take 3. A duplicate such as {0,0,1} stops at the second 0, so
        // index 1 is never exported.
        Arrays.sort(selectedCategories);

        // Position of the next unconsumed entry in the sorted selection.
        int mNextCategory = 0;
        ImportExportSettings settingsBackup = new ImportExportSettings();

        //Settings
        if (selectedCategories.length > 0 && selectedCategories[mNextCategory] == 0) {
            mNextCategory++;

            settingsBackup.mSelectableCategories[0] = true;

            // Preferences must be loaded first, because the two helpers below read the standard
            // calendar, the standard tasklist and the ongoing id sets from the loaded model.
            settingsBackup.mSettingsModel.loadFromPreferences(context);
            settingsBackup.mSettingsHelperModel.loadFromPreferences(context);

            exportStandardCalendarAndTasklist(context, settingsBackup);
            exportOngoingCalsAndTasklists(context, settingsBackup);
        }

        //Selected calendars
        if (mNextCategory < selectedCategories.length && selectedCategories[mNextCategory] == 1) {
            mNextCategory++;
            settingsBackup.mSelectableCategories[1] = true;

            exportSelectedCalendars(context, settingsBackup);
        }

        //History
        if (mNextCategory < selectedCategories.length && selectedCategories[mNextCategory] == 2) {
            mNextCategory++;

            settingsBackup.mSelectableCategories[2] = true;

            // Ids are cleared so the items can be inserted as new rows on import. The items
            // returned by the manager are changed directly.
            List<HistoryItem> mHistoryItems = new HistoryManager(context).getItems();
            settingsBackup.mHistory = new HistoryItem[mHistoryItems.size()];
            for (int i = 0; i < settingsBackup.mHistory.length; i++) {
                settingsBackup.mHistory[i] = mHistoryItems.get(i);
                settingsBackup.mHistory[i].setId(null);
            }
        }

        //Templates
        if (mNextCategory < selectedCategories.length && selectedCategories[mNextCategory] == 3) {
            settingsBackup.mSelectableCategories[3] = true;

            // Template calendar references are ids on this device. Each one is replaced by the
            // matching calendar's database name, which importSettings maps back to an id on the
            // target device. A template whose calendar id matches no calendar keeps its id.
            List<Template> mTemplateItems = new TemplatesManager(context).getTemplates();
            settingsBackup.mTemplates = new Template[mTemplateItems.size()];
            CalendarModel[] calendars = CalendarLoaderHelper.loadCalendars(context, false, false, false);
            for (int i = 0; i < settingsBackup.mTemplates.length; i++) {
                settingsBackup.mTemplates[i] = mTemplateItems.get(i);
                settingsBackup.mTemplates[i].setTemplateId(null);

                for (CalendarModel calendar : calendars) {
                    if (calendar.getId().equals(settingsBackup.mTemplates[i].getCalendar())) {
                        settingsBackup.mTemplates[i].setCalendar(calendar.getDatabaseName());
                    }
                }
            }
        }

        // Timestamp that makes the file name unique per second; Locale.US keeps the digits ASCII
        // whatever the device locale.
        String date = new SimpleDateFormat("yyyyMMdd_HH-mm-ss", Locale.US).format(new Date());

        File dir;
        String file_name;

        // Temporary exports go to a "sharedEvents" folder in internal app storage, and other
        // exports go to BusinessCalendar2 on external storage. The file name is the same in both
        // cases.
        if (temporary) {
            dir = new File(context.getApplicationContext().getFilesDir(), "sharedEvents");
            file_name = "preferences_" + date + EXTENSION;
        } else {
            dir = new File(Environment.getExternalStorageDirectory().toString()
                    + "/" + ImportExportSettings.BIZCAL_FOLDER_ON_SD_CARD + "/");
            file_name = "preferences_" + date + ImportExportSettings.EXTENSION;
        }

        // Creates the folder when it is missing. The result is not checked, so a failure only
        // shows up when the stream is opened.
        dir.mkdirs();
        // The backup is the whole object serialized by a plain Gson, turned into bytes with the
        // platform default charset and Base64-encoded. getSettings reverses these steps.
        byte[] settingsBytes = Base64.encodeBase64(new Gson().toJson(settingsBackup).getBytes());
        File backUpFile = new File(dir, file_name);

        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(backUpFile));
            out.flush();
            out.write(settingsBytes);
            out.close();
        } catch (IOException e) {
            Toast.makeText(context, context.getString(R.string.exported_failed), Toast.LENGTH_LONG)
                    .show();
            LogUtil.logException(e);
            if (out != null) {
                out.close();
            }
            throw e;
        }
        return backUpFile.getPath();
    }

    /**
     * Applies the chosen categories of a loaded backup to this device. Preferences, history and
     * templates are written here. Calendar, tasklist, birthday type and group changes are only
     * gathered in the returned ImportCollectionData, which the caller must save. A null backup
     * yields empty data; selectedCategories is sorted in place and consumed as in exportSettings.
     */
    public static ImportCollectionData importSettings(Context context, ImportExportSettings settingbackup,
                                                      int[] selectedCategories) {
        int mNextCategory = 0;

        ImportCollectionData data = new ImportCollectionData();

        Arrays.sort(selectedCategories);

        if (settingbackup == null) {
            return data;
        }

        //Settings
        if (selectedCategories.length > 0
                && selectedCategories[mNextCategory]==0) {
            mNextCategory++;

            // Both helpers rewrite ids in mSettingsModel to the ids of the matching calendars and
            // tasklists on this device, so they must run before the model is written to
            // preferences.
            importOngoingCalsAndTasklists(context, settingbackup);
            importStandardCalendarAndTasklist(context, settingbackup);

            //write into preferences
            settingbackup.mSettingsModel.writeToPreferences(context);
            settingbackup.mSettingsHelperModel.writeToPreferences(context);
        }

        //Selected calendars
        if (mNextCategory<selectedCategories.length && selectedCategories[mNextCategory]==1) {
            mNextCategory++;

            importSelectedCalendars(context, settingbackup, data);
        }

        //History
        if (mNextCategory<selectedCategories.length && selectedCategories[mNextCategory]==2) {
            mNextCategory++;

            // History is replaced: every current item is deleted before the backup items are
            // inserted.
            HistoryManager manager = new HistoryManager(context);

            for (HistoryItem historyItem : manager.getItems()) {
                manager.deleteItem(historyItem);
            }

            manager.bulkInsert(settingbackup.mHistory);
        }

        //Templates
        if (mNextCategory<selectedCategories.length && selectedCategories[mNextCategory]==3) {

            TemplatesManager manager = new TemplatesManager(context);

            //delete old templates
            for (Template oldTemplate : manager.getTemplates()) {
                for (Template newTemplate : settingbackup.mTemplates) {
                    if (oldTemplate.isDuplicate(newTemplate, false)) {
                        manager.deleteTemplate(oldTemplate);
                        break;
                    }
                }
            }

            // Reverses the export mapping: a template's calendar database name becomes the id of a
            // device calendar with that name. When several calendars share the name, the last one
            // in the loaded array wins. A name with no match stays as it is.
            CalendarModel[] calendars = CalendarLoaderHelper.loadCalendars(context, false, false, false);
            for (Template template : settingbackup.mTemplates) {
                for (CalendarModel calendar : calendars) {
                    if (template.getCalendar()!=null && template.getCalendar().equals(calendar.getDatabaseName())) {
                        template.setCalendar(calendar.getId());
                    }
                }
            }

            //insert them
            manager.bulkInsert(settingbackup.mTemplates);
        }

        return data;
    }

    /**
     * Loads a file written by exportSettings. The whole file is read into a byte array of its
     * length, Base64-decoded, turned into a string with the platform default charset and parsed by
     * Gson.
     */
    public static ImportExportSettings getSettings(String mPath) throws IOException {
        File f = new File(mPath);
        byte[] backupBytes = new byte[(int)f.length()];

        DataInputStream dis = new DataInputStream(new FileInputStream(f));
        dis.readFully(backupBytes);
        dis.close();

        //parse the string
        String backupBase64ToString = new String(Base64.decodeBase64(backupBytes));
        // Rewrites a boolean "theme" value as a number (false to 0, true to 1) before parsing.
        // Only one branch runs, so in a text containing both forms only the false form is
        // rewritten.
        if (backupBase64ToString.contains("\"theme\":false")) {
            backupBase64ToString = backupBase64ToString.replace("\"theme\":false", "\"theme\":0");
        } else if (backupBase64ToString.contains("\"theme\":true")) {
            backupBase64ToString = backupBase64ToString.replace("\"theme\":true", "\"theme\":1");
        }
        return new Gson().fromJson(backupBase64ToString, ImportExportSettings.class);
    }

    /**
     * Stores full models for the calendars and tasklists whose ids are in the preference sets
     * ongoingCalendars and ongoingTasklists. Pass 0 handles calendars and pass 1 tasklists. A null
     * or empty set skips its pass and leaves its list empty.
     */
    private static void exportOngoingCalsAndTasklists(Context context,
            ImportExportSettings settingbackup) {
        settingbackup.mOngoingCals = new ArrayList<>();
        settingbackup.mOngoingTasklists = new ArrayList<>();
        Cursor cursor;
        String where = "";
        for (int a = 0; a < 2; a++) {
            Set<String> ids;
            String mId;
            Uri uri;
            if (a == 0) {
                if (settingbackup.mSettingsModel.ongoingCalendars == null
                        || settingbackup.mSettingsModel.ongoingCalendars.size() == 0) {
                    continue;
                }
                ids = settingbackup.mSettingsModel.ongoingCalendars;
                mId = CalendarContract.Calendars._ID;
                uri = CalendarContract.Calendars.CONTENT_URI;
            } else {
                if (settingbackup.mSettingsModel.ongoingTasklists == null
                        || settingbackup.mSettingsModel.ongoingTasklists.size() == 0) {
                    continue;
                }
                where = "";
                ids = settingbackup.mSettingsModel.ongoingTasklists;
                mId = "tasklist_id";
                uri = TasksContract.Tasklists.CONTENT_URI;
            }

            // Builds one equality clause per id, joined by OR, with each id as its own argument.
            // For ids "3" and "7" this gives "_id=? OR _id=?" with arguments {"3","7"}; tasklists
            // use the tasklist_id column instead.
            String[] mSelectionArgs = new String[ids.size()];
            int count = 0;
            for (String value : ids) {
                if (count == 0) {
                    where = mId + "=?";
                } else {
                    where += " OR " + mId + "=?";
                }
                mSelectionArgs[count] = value;
                count++;
            }

            cursor = context.getContentResolver().query(uri, null, where, mSelectionArgs, null);
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                if (a==0) {
                    settingbackup.mOngoingCals.add(new CalendarModel().fromCursor(context, cursor));
                } else {
                    settingbackup.mOngoingTasklists.add(new Tasklist().fromCursor(cursor, context));
                }
            }
            cursor.close();
        }
    }

    /**
     * Replaces each non-empty ongoing id set with the ids of device calendars or tasklists that
     * match a stored model by name, account name and account type. Pass 0 handles calendars and
     * pass 1 tasklists.
     */
    private static void importOngoingCalsAndTasklists(Context context,
            ImportExportSettings settingbackup) {
        Cursor cursor;
        for (int a = 0; a < 2; a++) {

            boolean firstWhere = true;
            String selection = "";
            String mId = null;
            Uri uri = null;

            List<String> selectionArgs = new ArrayList<>();

            if (a == 0) {
                if (settingbackup.mSettingsModel.ongoingCalendars != null && settingbackup.mSettingsModel.ongoingCalendars.size() != 0) {
                    // The set is emptied before the query and rebuilt only from returned rows, so
                    // entries whose model has no match on this device are dropped.
                    settingbackup.mSettingsModel.ongoingCalendars = new HashSet<>();
                    uri = CalendarContract.Calendars.CONTENT_URI;
                    mId = CalendarContract.Calendars._ID;
                    for (CalendarModel calendarModel : settingbackup.mOngoingCals) {
                        if (firstWhere) {
                            firstWhere = false;
                            // Each model adds a parenthesized group of three conditions, and the
                            // groups are joined by OR. Two models give two groups and six
                            // arguments, in the same order as the placeholders.
                            selection = "(" + CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + "=? AND "
                                    + CalendarContract.Calendars.ACCOUNT_NAME + "=? AND "
                                    + CalendarContract.Calendars.ACCOUNT_TYPE + "=?)";
                        } else {
                            selection += " OR (" + CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + "=? AND "
                                    + CalendarContract.Calendars.ACCOUNT_NAME + "=? AND "
                                    + CalendarContract.Calendars.ACCOUNT_TYPE + "=?)";
                        }
                        selectionArgs.add(calendarModel.getDatabaseName());
                        selectionArgs.add(calendarModel.getAccountName());
                        selectionArgs.add(calendarModel.getAccountType());
                    }
                } else {
                    continue;
                }

            } else if (a == 1) {
                if (settingbackup.mSettingsModel.ongoingTasklists != null && settingbackup.mSettingsModel.ongoingTasklists.size() != 0) {
                    settingbackup.mSettingsModel.ongoingTasklists = new HashSet<>();
                    uri = TasksContract.Tasklists.CONTENT_URI;
                    mId = "tasklist_id";
                    for (Tasklist tasklist : settingbackup.mOngoingTasklists) {
                        if (firstWhere) {
                            firstWhere = false;
                            selection = "(tasklist_name=? AND account_name=? AND account_type=?)";
                        } else {
                            selection += " OR (tasklist_name=? AND account_name=? AND account_type=?)";
                        }
                        selectionArgs.add(tasklist.getDatabaseName());
                        selectionArgs.add(tasklist.getAccountName());
                        selectionArgs.add(tasklist.getAccountType());
                    }
                } else {
                    continue;
                }
            }

            // With no stored models, no query runs and the set cleared above stays empty.
            if (selectionArgs.isEmpty()) {
                continue;
            }

            String[] selectionArgsInArray = new String[selectionArgs.size()];
            int i = 0;
            for (String oValue : selectionArgs) {
                selectionArgsInArray[i] = oValue;
                i++;
            }

            cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, null, selection, selectionArgsInArray, null);
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    if (a == 0) {
                        // Ids are read as strings from the _ID or tasklist_id column of each
                        // matching row.
                        settingbackup.mSettingsModel.ongoingCalendars.add(cursor.getString(
                                cursor.getColumnIndex(mId)));
                    } else {
                        settingbackup.mSettingsModel.ongoingTasklists.add(cursor.getString(
                                cursor.getColumnIndex(mId)));
                    }
                }
            } catch (Exception exc) {
                LogUtil.logException(exc);
            }

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Looks up the default calendar by its id and the default tasklist by its id appended to the
     * tasklist URI, storing each first row as a full model. A standardCalendar of -1 or an empty
     * standardTaskList means there is no default, and that part is skipped. Query errors are
     * logged and leave the model null.
     */
    private static void exportStandardCalendarAndTasklist(Context context,
            ImportExportSettings settingbackup) {
        Cursor cursor = null;
        for (int a = 0; a < 2; a++) {
            Uri uri = null;
            if (a == 0) {
                if (settingbackup.mSettingsModel.standardCalendar == -1) {
                    continue;
                } else {
                    uri = ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI,
                            settingbackup.mSettingsModel.standardCalendar);
                }
            } else {
                if (!TextUtils.isEmpty(settingbackup.mSettingsModel.standardTaskList)) {
                    uri = Uri.withAppendedPath(TasksContract.Tasklists.CONTENT_URI, settingbackup.mSettingsModel.standardTaskList);
                } else {
                    continue;
                }
            }

            try {
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                if (cursor.moveToFirst()) {
                    if (a == 0) {
                        settingbackup.mStandardCalendar = new CalendarModel().fromCursor(context, cursor);
                    } else {
                        settingbackup.mStandardTasklist = new Tasklist().fromCursor(cursor, context);
                    }
                }
            } catch (Exception e) {
                LogUtil.logException(e);
            }

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Maps the stored default calendar and tasklist models to rows on this device with the same
     * name, account name and account type, and writes the first matching row's id into the
     * settings. If no model was stored, no row matches or the query fails, the value from the
     * backup stays unchanged.
     */
    private static void importStandardCalendarAndTasklist(Context context,
            ImportExportSettings settingbackup) {
        Cursor cursor = null;
        for (int a = 0; a < 2; a++) {
            String selection = null;
            String mId = null;
            String[] selectionArgs = null;
            Uri uri = null;

            if (a == 0) {
                if (settingbackup.mSettingsModel.standardCalendar == -1) {
                    continue;
                }
                if (settingbackup.mStandardCalendar != null){
                    selection = CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + "=? AND " +
                            CalendarContract.Calendars.ACCOUNT_NAME + "=? AND " + CalendarContract.Calendars.ACCOUNT_TYPE + "=?";
                    selectionArgs = new String[] {settingbackup.mStandardCalendar.getDatabaseName(),
                            settingbackup.mStandardCalendar.getAccountName(),
                            settingbackup.mStandardCalendar.getAccountType()};
                    mId = CalendarContract.Calendars._ID;
                    uri = CalendarContract.Calendars.CONTENT_URI;
                } else {
                    continue;
                }
            } else {
                if (!TextUtils.isEmpty(settingbackup.mSettingsModel.standardTaskList)) {
                    if (settingbackup.mStandardTasklist != null) {
                        selection = "tasklist_name=? AND account_name=? AND account_type=?";
                        selectionArgs = new String[] {settingbackup.mStandardTasklist.getDatabaseName(),
                                settingbackup.mStandardTasklist.getAccountName(),
                                settingbackup.mStandardTasklist.getAccountType()};
                        mId = "tasklist_id";
                        uri = TasksContract.Tasklists.CONTENT_URI;
                    } else {
                        continue;
                    }
                } else {
                    continue;
                }
            }

            try {
                cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
                if (cursor.moveToFirst()) {
                    if (a == 0) {
                        // The _ID column is read as a string and parsed, because standardCalendar
                        // holds a long.
                        settingbackup.mSettingsModel.standardCalendar = Long.parseLong(cursor.getString(cursor.getColumnIndex(mId)));
                    } else {
                        settingbackup.mSettingsModel.standardTaskList = cursor.getString(cursor.getColumnIndex(mId));
                    }
                }
            } catch (Exception exc) {
                LogUtil.logException(exc);
            }

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Exports every calendar and tasklist together with the collection groups. Tasklist ids are
     * local, so each tasklist's sync_external_id is kept at the same index in mTasklistGoogleIds
     * for matching on import.
     */
    @SuppressLint("MissingPermission")
    private static void exportSelectedCalendars(Context context,
            ImportExportSettings settingbackup) {
        settingbackup.mSelectedCals = new ArrayList<>();

        ArrayList<BaseCollection> allCalendars = new ArrayList<>();
        ArrayList<BaseCollection> allTasklists = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                    null, null, null, null);
            while (cursor.moveToNext()) {
                CalendarModel model = new CalendarModel().fromCursor(context, cursor);

                settingbackup.mSelectedCals.add(model);
                allCalendars.add(model);
            }
        } catch (Exception exc) {
            LogUtil.logException(exc);
        }

        if (cursor != null) {
            cursor.close();
        }

        cursor = context.getContentResolver().query(TasksContract.Tasklists.CONTENT_URI,
                null, null, null, null);

        if (cursor != null) {
            cursor.moveToPosition(-1);
            // Both arrays are sized from the cursor count, so the index count stays in range while
            // rows are read.
            settingbackup.mTasklists = new Tasklist[cursor.getCount()];
            settingbackup.mTasklistGoogleIds = new String[cursor.getCount()];
            int count = 0;
            while (cursor.moveToNext()) {
                Tasklist tasklist = new Tasklist().fromCursor(cursor, context);

                allTasklists.add(tasklist);
                settingbackup.mTasklists[count] = tasklist;
                settingbackup.mTasklistGoogleIds[count] = cursor.getString(cursor.getColumnIndex(
                        "sync_external_id"));
                count++;
            }
            cursor.close();
        }
        settingbackup.mBirthdayTypes = BirthdayLoaderHelper.loadBirthdayTypes(context);

        // Groups are loaded against the calendars, tasklists and birthday types just read, so
        // their members are those same objects.
        CollectionGroup[] collectionGroups = CollectionGroupLoaderHelper.loadCollectionGroups(
                context, false, allCalendars, allTasklists, settingbackup.mBirthdayTypes);

        settingbackup.mCollectionCalendars = new ArrayList<>();
        settingbackup.mCollectionTasklists = new ArrayList<>();
        settingbackup.mCollectionBirthdayTypes = new ArrayList<>();
        // Each group's members are turned into keys that work on another device: calendars by
        // database name, tasklists by the Google id found through mTasklists, and birthday types
        // by index. A tasklist member not found in mTasklists adds no key.
        for (CollectionGroup group : collectionGroups) {
            // Group ids are local to this device and are cleared before export.
            group.setId(null);

            ArrayList<String> calendarIds = new ArrayList<>();
            ArrayList<String> tasklistIds = new ArrayList<>();
            ArrayList<Integer> birthdayTypeIds = new ArrayList<>();

            for (BaseCollection collection : group.getCollections()) {
                if (collection instanceof CalendarModel) {
                    calendarIds.add(collection.getDatabaseName());
                } else if (collection instanceof Tasklist) {
                    if (settingbackup.mTasklists != null && settingbackup.mTasklistGoogleIds != null) {
                        for (int i = 0; i < settingbackup.mTasklists.length; i++) {
                            if (settingbackup.mTasklists[i].getId().equals(collection.getId())) {
                                tasklistIds.add(settingbackup.mTasklistGoogleIds[i]);
                                break;
                            }
                        }
                    }
                } else if (collection instanceof BirthdayType) {
                    birthdayTypeIds.add(((BirthdayType)collection).getIndex());
                }
            }

            // The three lists gain one entry per group, even an empty one, so entry i always
            // belongs to mCollectionGroups[i].
            settingbackup.mCollectionCalendars.add(calendarIds);
            settingbackup.mCollectionTasklists.add(tasklistIds);
            settingbackup.mCollectionBirthdayTypes.add(birthdayTypeIds);

            //the collections are stored separately by name, google id and index
            group.setCollections(null);
        }

        settingbackup.mCollectionGroups = collectionGroups;
    }

    /**
     * Applies exported display settings to the device's matching calendars, tasklists and birthday
     * types, and rebuilds collection groups from device objects. Matched objects are changed in
     * memory and added to addedData; nothing is saved here.
     */
    @SuppressLint("MissingPermission")
    private static void importSelectedCalendars(Context context, ImportExportSettings settingbackup,
            ImportCollectionData addedData) {
        List<CalendarModel> allCalendarsOnDevice;
        if (settingbackup.mSelectedCals.size() > 0) {
            allCalendarsOnDevice = new ArrayList<>();
            //get all calendars on device
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                        null, null, null, null);

                while (cursor.moveToNext()) {
                    allCalendarsOnDevice.add(new CalendarModel().fromCursor(context, cursor));
                }
            } catch (Exception exc) {
                LogUtil.logException(exc);
            }

            if (cursor != null) {
                cursor.close();
            }

            // Each backup calendar is applied to the first device calendar with the same account
            // name, account type and database name. A backup calendar without a match is left out.
            for (CalendarModel backupCal : settingbackup.mSelectedCals) {
                for (CalendarModel deviceCal : allCalendarsOnDevice) {
                    if (sameAccount(backupCal, deviceCal)) {
                        if (backupCal.getDatabaseName().equals(deviceCal.getDatabaseName())) {
                            transferCollectionData(context, backupCal, deviceCal);
                            addedData.calendarModels.add(deviceCal);
                            break;
                        }
                    }
                }
            }
        } else {
            // A null list marks that the backup held no calendars; the group step below then adds
            // no calendars to any group.
            allCalendarsOnDevice = null;
        }

        Cursor cursor = context.getContentResolver().query(TasksContract.Tasklists.CONTENT_URI,
                null, null, null, null);
        List<Tasklist> allTasklistsOnDevice = null;
        List<String> allTasklistOnDeviceGoogleIds = null;
        if (cursor != null) {
            cursor.moveToPosition(-1);
            allTasklistsOnDevice = new ArrayList<>();
            allTasklistOnDeviceGoogleIds = new ArrayList<>();
            while (cursor.moveToNext()) {
                allTasklistsOnDevice.add(new Tasklist().fromCursor(cursor, context));
                allTasklistOnDeviceGoogleIds.add(cursor.getString(cursor.getColumnIndex("sync_external_id")));
            }
            cursor.close();
        }

        if (allTasklistsOnDevice != null && settingbackup.mTasklists != null) {
            for (int i = 0; i < settingbackup.mTasklists.length; i++) {
                Tasklist backupTasklist = settingbackup.mTasklists[i];
                for (int j = 0; j < allTasklistsOnDevice.size(); j++) {
                    Tasklist deviceTasklist = allTasklistsOnDevice.get(j);
                    if (sameAccount(backupTasklist, deviceTasklist)) {
                        //compare tasks by google ids as they are more persistent
                        boolean sameTaskList = false;
                        // For Google accounts with a known sync id on the device, the ids decide;
                        // otherwise the database names do. A Google tasklist whose backup entry
                        // has a different or missing Google id is not matched, even when the name
                        // is the same.
                        if (deviceTasklist.getAccountType().equals("com.google")
                                && allTasklistOnDeviceGoogleIds.get(j) != null
                                && settingbackup.mTasklistGoogleIds != null) {
                            sameTaskList = allTasklistOnDeviceGoogleIds.get(j)
                                    .equals(settingbackup.mTasklistGoogleIds[i]);
                        } else {
                            sameTaskList = backupTasklist.getDatabaseName().equals(deviceTasklist.getDatabaseName());
                        }

                        if (sameTaskList) {
                            transferCollectionData(context, backupTasklist, deviceTasklist);

                            addedData.tasklists.add(deviceTasklist);

                            break;
                        }
                    }
                }
            }
        }

        BirthdayType[] allBirthdayTypesDevice = BirthdayLoaderHelper.loadBirthdayTypes(context);
        //compare birthdaytypes by index as it is more persistent
        if (settingbackup.mBirthdayTypes != null) {
            // Each device birthday type takes the settings of the first backup type with the same
            // index.
            for (BirthdayType deviceType : allBirthdayTypesDevice) {
                for (BirthdayType backupType : settingbackup.mBirthdayTypes) {
                    if (deviceType.getIndex() == backupType.getIndex()) {
                        transferCollectionData(context, backupType, deviceType);
                        addedData.birthdayTypes.add(deviceType);
                        break;
                    }
                }
            }
        }

        // Groups and the three key lists share the index i. It is advanced for every group,
        // skipped ones included, so the lists stay aligned.
        if (settingbackup.mCollectionGroups != null) {
            ArrayList<CollectionGroup> currentCollectionGroups =
                    CollectionGroupLoaderHelper.loadCollectionGroupsList(context, false);
            int i = 0;
            for (CollectionGroup collectionGroup : settingbackup.mCollectionGroups) {

                ArrayList<String> collectionCalendarIds = settingbackup.mCollectionCalendars.get(i);
                ArrayList<BaseCollection> collections = new ArrayList<>();

                boolean collectionDropped = false;
                // A backup group is skipped when the device already has a group with the same
                // database name and color.
                for (CollectionGroup group : currentCollectionGroups) {
                    if (group.getDatabaseName().equals(collectionGroup.getDatabaseName())
                            && group.getColor() == collectionGroup.getColor()) {
                        collectionDropped = true;
                    }
                }

                if (!collectionDropped) {
                    // Keys are resolved to device objects: calendars by database name (every
                    // device calendar with that name is added), tasklists by Google id and
                    // birthday types by index. Keys without a match are left out.
                    for (String id : collectionCalendarIds) {
                        if (allCalendarsOnDevice != null) {
                            for (CalendarModel calendar : allCalendarsOnDevice) {
                                if (calendar.getDatabaseName().equals(id)) {
                                    //add the collection to the group
                                    collections.add(calendar);
                                }
                            }
                        }
                    }

                    ArrayList<String> collectionTasklistIds = settingbackup.mCollectionTasklists.get(i);
                    if (allTasklistsOnDevice != null) {
                        for (String id : collectionTasklistIds) {
                            //compare by google id as they are more persistent
                            for (int j = 0; j < allTasklistsOnDevice.size(); j++) {
                                if (id != null && allTasklistOnDeviceGoogleIds.get(j) != null) {
                                    if (id.equals(allTasklistOnDeviceGoogleIds.get(j))) {
                                        collections.add(allTasklistsOnDevice.get(j));
                                    }
                                }
                            }
                        }
                    }

                    ArrayList<Integer> collectionBirthdayTypeIds = settingbackup.mCollectionBirthdayTypes.get(i);
                    //compare birthdaytypes by index as it is more persistent
                    for (BirthdayType deviceType : allBirthdayTypesDevice) {
                        for (Integer index : collectionBirthdayTypeIds) {
                            if (deviceType.getIndex() == index) {
                                collections.add(deviceType);
                            }
                        }
                    }

                    collectionGroup.setCollections(collections);
                    addedData.collectionGroups.add(collectionGroup);
                }
                i++;
            }
        }
    }

    /**
     * Reports whether the content URI can be opened for reading; any exception counts as missing.
     * The descriptor is closed again in every case.
     */
    private static boolean ringtoneExists(Context context, String uri) {
        boolean exists = false;

        AssetFileDescriptor assetFileDescriptor = null;
        try {
            assetFileDescriptor = context.getContentResolver().openAssetFileDescriptor(Uri.parse(uri), "r");
            exists = true;
        } catch (Exception exc) {
            // ringtone can't be opened
        } finally {
            try {
                if (assetFileDescriptor != null) {
                    assetFileDescriptor.close();
                }
            } catch (Exception exc) {
                LogUtil.logException(exc);
            }
        }

        return exists;
    }

    /**
     * Two collections belong to the same account when both the account name and the account type
     * are equal.
     */
    private static boolean sameAccount(BaseCollection calendar1, BaseCollection calendar2) {
        return calendar1.getAccountName().equals(calendar2.getAccountName()) &&
                calendar1.getAccountType().equals(calendar2.getAccountType());
    }

    /**
     * Copies name, color, favorite flag and visibility from the backup collection onto the device
     * collection. The backup color becomes both the current and the original color. The ringtone
     * is copied only if its URI can be opened on this device; otherwise the device collection's
     * ringtone is cleared.
     */
    private static void transferCollectionData(Context context, BaseCollection backupCal, BaseCollection deviceCal) {
        deviceCal.setName(backupCal.getName());
        deviceCal.setColor(backupCal.getColor());
        deviceCal.setOriginalColor(backupCal.getColor());
        deviceCal.setFavorite(backupCal.getFavorite());
        deviceCal.setVisible(backupCal.isVisible());
        String ringtoneUri = backupCal.getRingtoneUri(context);
        if (ringtoneUri != null && ringtoneExists(context, ringtoneUri)) { //check if the ringtone actually exists
            deviceCal.setRingtoneUri(ringtoneUri);
        } else {
            deviceCal.setRingtoneUri(null);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in the Parcel constructor field by field;
     * changing one requires changing the other.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Gson gson = Util.getGson();
        dest.writeString(gson.toJson(mSettingsModel));
        dest.writeString(gson.toJson(mSettingsHelperModel));
        dest.writeTypedArray(mTemplates, flags);
        dest.writeTypedArray(mHistory, flags);
        dest.writeList(mOngoingCals);
        dest.writeList(mOngoingTasklists);
        dest.writeList(mSelectedCals);
        dest.writeTypedArray(mTasklists, flags);
        dest.writeStringArray(mTasklistGoogleIds);
        dest.writeParcelable(mStandardCalendar, flags);
        dest.writeParcelable(mStandardTasklist, flags);
        dest.writeBooleanArray(mSelectableCategories);
        dest.writeTypedArray(mBirthdayTypes, flags);
        dest.writeTypedArray(mCollectionGroups, flags);
        dest.writeList(mCollectionCalendars);
        dest.writeList(mCollectionTasklists);
        dest.writeList(mCollectionBirthdayTypes);
    }

    /**
     * Device collections changed by importSettings, held in memory until the caller calls save.
     */
    public static class ImportCollectionData {
        ArrayList<CalendarModel> calendarModels = new ArrayList<>();
        ArrayList<Tasklist> tasklists = new ArrayList<>();
        ArrayList<BirthdayType> birthdayTypes = new ArrayList<>();
        ArrayList<CollectionGroup> collectionGroups = new ArrayList<>();

        /**
         * Persists every gathered calendar, tasklist, birthday type and collection group, in that
         * order.
         */
        public void save(Context context) {
            if (calendarModels != null) {
                for (CalendarModel calendar : calendarModels) {
                    calendar.save(context);
                }
            }

            if (tasklists != null) {
                for (Tasklist tasklist : tasklists) {
                    tasklist.save(context);
                }
            }

            if (birthdayTypes != null) {
                for (BirthdayType birthdayType : birthdayTypes) {
                    birthdayType.save(context);
                }
            }

            if (collectionGroups != null) {
                for (CollectionGroup collectionGroup : collectionGroups) {
                    collectionGroup.save(context);
                }
            }
        }
    }

    /**
     * Rebuilds instances through the Parcel constructor, which reads fields in writeToParcel's
     * order.
     */
    public static final Creator<ImportExportSettings> CREATOR = new Creator<ImportExportSettings>() {
        @Override
        public ImportExportSettings createFromParcel(Parcel source) {
            return new ImportExportSettings(source);
        }

        @Override
        public ImportExportSettings[] newArray(int size) {
            return new ImportExportSettings[size];
        }
    };
}
