/*
 * Keeps the app's birthday table in step with the birthday and other event rows in the device
 * contacts, running as queued background work. onHandleWork decides whether a pass is due; on the
 * first run it creates the birthday types and a local account and hides a calendar, and on every
 * run it purges rows flagged as deleted. syncBirthdays then reads the contact events, matches them
 * to stored rows by data id, deletes stored rows that have vanished and saves new or changed ones,
 * with loadLinkedContactsIntoBirthdays attaching name, photo, email, phone and address. Every
 * database write is posted to the main looper through mHandler, so writes run after the worker
 * code has moved on. The static flags mIsStarted and mUpdateFinished are shared by all instances
 * and gate repeated starts.
 */
package com.welmerel.bizcal.data.birthday;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.v4.app.JobIntentService;

import com.welmerel.bizcal.data.model.LinkedContact;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.birthday.BirthdayAccount;
import com.welmerel.bizcal.data.model.birthday.BirthdayAlert;
import com.welmerel.bizcal.data.model.birthday.BirthdayType;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.tasks.Account;
import com.welmerel.bizcal.data.model.tasks.Tasklist;
import com.welmerel.bizcal.data.ops.BirthdayLoaderHelper;
import com.welmerel.bizcal.data.ops.BulkOperation;
import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.data.ops.CalendarQueryHandler;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.util.BirthdayUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.Util;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("WrongThreadInterprocedural")
public class UpdateBirthdaysJobService extends JobIntentService {

    /**
     * Columns read for each contact event row and passed to Birthday.fromContactDatabaseCursor.
     * The projection mixes Data, RawContacts and Event columns, so each row carries its contact,
     * its raw contact and its account details together.
     */
    public final static String[] CONTACTS_EVENT_BIRTHDAY_PROJECTION = new String[] {
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.Data.LOOKUP_KEY,
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.CommonDataKinds.Event.PHOTO_THUMBNAIL_URI,
            ContactsContract.Data._ID,
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.RawContacts.SOURCE_ID,
            ContactsContract.RawContacts.ACCOUNT_TYPE,
            ContactsContract.RawContacts.ACCOUNT_NAME,
            ContactsContract.CommonDataKinds.Event.MIMETYPE,
            ContactsContract.CommonDataKinds.Event.LABEL,
            ContactsContract.CommonDataKinds.Event.START_DATE,
            ContactsContract.CommonDataKinds.Event.TYPE,
    };

    /**
     * Static, so it outlives a single service instance. It becomes true on the first
     * onStartCommand and is cleared at the end of onHandleWork. While it is true, further
     * onStartCommand calls skip super and add no work.
     */
    private static boolean mIsStarted = false;

    /**
     * Set to true after a pass through onHandleWork. On devices older than O, the next
     * onHandleWork returns at once unless onStartCommand has passed through and reset the flag.
     */
    private static boolean mUpdateFinished = false;

    /**
     * Bound to the main looper. Every insert, update and delete in this service is posted here
     * instead of running on the worker thread, and onStopCurrentWork clears any that are still
     * pending.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The flag is stored in the intent. A full sync makes syncBirthdays resave every birthday and
     * reload all linked contact data, instead of saving only the rows that changed.
     */
    public static void enqueueWork(Context context, boolean doFullSync) {
        enqueueWork(context, getIntent(doFullSync));
    }

    /**
     * Marks the work as a periodic trigger, so onHandleWork skips the sync when the last one was
     * under five minutes ago.
     */
    public static void enqueueWorkRepeatingCall(Context context) {
        Intent intent = getIntent(false);
        intent.putExtra("key_birthday_service_check_timestamp_of_last_sync", true);

        enqueueWork(context, intent);
    }

    /**
     * Every enqueue for this class uses job id 1000, as JobIntentService requires one fixed id per
     * service class.
     */
    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, UpdateBirthdaysJobService.class, 1000, intent);
    }

    public static Intent getIntent(boolean doFullSync) {
        Intent intent = new Intent();
        intent.putExtra("key_birthday_service_do_full_sync", doFullSync);
        return intent;
    }

    /**
     * JobIntentService only comes through onStartCommand on its service-based start path. Calling
     * super just once per pass means overlapping starts are dropped, not queued. START_NOT_STICKY
     * keeps the system from restarting the service by itself.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!mIsStarted) {
            super.onStartCommand(intent, flags, startId);
            mIsStarted = true;
            mUpdateFinished = false;
        }

        return START_NOT_STICKY;
    }

    /**
     * Drops writes that are posted but have not run yet. Returning false tells JobIntentService
     * not to reschedule the interrupted work.
     */
    @Override
    public boolean onStopCurrentWork() {
        mHandler.removeCallbacksAndMessages(null);
        return false;
    }

    @Override
    protected void onHandleWork(Intent intent) {

        // Run the sync at background priority
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        // Both extras default to false, so an intent built without them means an unconditional
        // incremental sync.
        final boolean checkTimestampOfLastSync = intent.getBooleanExtra("key_birthday_service_check_timestamp_of_last_sync", false);
        final boolean doFullSync = intent.getBooleanExtra("key_birthday_service_do_full_sync", false);

        // repeating calls only sync if the last sync is more than five minutes ago
        if (!checkTimestampOfLastSync ||
                System.currentTimeMillis() - SettingsHelper.Birthday.getBirthdaysLastSyncTimestamp(this) > 5 * 60 * 1000) {

            // This early return also skips the timestamp write and the flag reset at the end, so
            // mIsStarted and mUpdateFinished stay as they were.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && mUpdateFinished) {
                // dont run this service twice in a row
                return;
            }

            ArrayList<Birthday> birthdays;
            // The "calendar created" setting is the only thing that separates the first run from
            // later updates.
            boolean isUpdate = SettingsHelper.Birthday.isBirthdayCalendarCreated(this);
            BirthdayType[] birthdayTypes = null;

            LoadBirthdayParams params;
            if (!isUpdate) {
                // this is not an update.. create a birthday type
                birthdayTypes = BirthdayUtil.initBirthdayTypes(getApplicationContext());
                // The types are saved asynchronously on the main looper. The same array is handed
                // to the load params and later to setBirthdayTypeVisibility.
                save(getApplicationContext(), birthdayTypes);

                // create the local account before loading birthdays
                BirthdayAccount birthdayAccount = new BirthdayAccount().localAccount();
                saveBirthdayAccount(this, birthdayAccount);

                params = new LoadBirthdayParams(this, -1, birthdayTypes);
                // The flag is set before the contacts are read. If this first pass gets no
                // further, the next run follows the update branch.
                SettingsHelper.Birthday.setBirthdayCalendarCreated(this, true);
                hideBC1BirthdayCalendar(getApplicationContext());
            } else {
                params = new LoadBirthdayParams(this, -1);
            }

            // Runs before the sync so rows already flagged as deleted are gone before stored
            // birthdays are compared.
            cleanDatabase(getApplication());

            // Without contacts permission nothing is read. birthdays stays null, so the first-run
            // visibility step skips the 300-birthday limit.
            if (PermissionGroupHelper.hasContactsPermission(this)) {
                birthdays = syncBirthdays(getApplication(), params, !isUpdate, doFullSync);
            } else {
                birthdays = null;
            }
            // Only the first run ranks and shows or hides the types. Updates instead rebuild the
            // birthday alerts and queue their operations.
            if (!isUpdate) {
                setBirthdayTypeVisibility(getApplication(), birthdayTypes, birthdays);
            } else {
                CalendarOperation[] reminderOperations = BirthdayAlert.updateBirthdayAlerts(getApplicationContext());
                save(getApplicationContext(), null, reminderOperations);
            }
        }

        // Written whenever control reaches this point, including repeating calls that skipped the
        // sync because the last one was recent.
        SettingsHelper.Birthday.setBirthdaysLastSyncTimestamp(this, System.currentTimeMillis());

        mIsStarted = false;
        mUpdateFinished = true;
    }

    @SuppressLint("MissingPermission")
    private void setBirthdayTypeVisibility(Context context, BirthdayType[] birthdayTypes, ArrayList<Birthday> birthdays) {
        if (context == null || birthdayTypes == null) {
            return;
        }
        for (BirthdayType type : birthdayTypes) {
            if (type.getType() == BirthdayType.Type.BIRTHDAY) {
                // Calculate importance based on the number of favorite calendars and task lists
                int importance = 0;
                // Computed once per birthday type and passed into CalendarModel.fromCursor for
                // every calendar row.
                boolean checkHuaweiException = EventUtil.deviceHasEmuiRom();

                // The query has a null projection and no filter, so every calendar row is read. A
                // favorite value above -1 counts as one point.
                Cursor tasksCursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, null, null, null, null);
                if (tasksCursor != null) {
                    tasksCursor.moveToPosition(-1);

                    while (tasksCursor.moveToNext()) {
                        CalendarModel calendar = new CalendarModel().fromCursor(context, tasksCursor, checkHuaweiException);
                        if (calendar.getFavorite() > -1) {
                            importance++;
                        }
                    }
                    tasksCursor.close();
                }


                // The cursor variable is reused for the task lists, and each favorite list adds
                // one point in the same way.
                tasksCursor = context.getContentResolver().query(TasksContract.Tasklists.CONTENT_URI, null, null, null, null);
                if (tasksCursor != null) {
                    tasksCursor.moveToPosition(-1);

                    while (tasksCursor.moveToNext()) {
                        Tasklist list = new Tasklist().fromCursor(tasksCursor, context);
                        if (list.getFavorite() > -1) {
                            importance++;
                        }
                    }
                    tasksCursor.close();
                }

                if (birthdays != null && birthdays.size() > 300) {
                    type.setVisible(false);
                }

                if (importance > 0) {
                    // The +10 offset keeps any non-zero result at 11 or higher.
                    importance += 10; // rank birthdays 10 above the favorites
                    type.setFavorite(importance);
                } else {
                    type.setFavorite(-1);
                }

            } else {
                type.setFavorite(-1);
            }

            saveBirthdayType(context, type);
        }
    }

    /**
     * Deletes every birthday row whose sync_deleted_flag equals "1", whatever account it belongs
     * to.
     */
    private void cleanDatabase(Context context) {
        final String selection = "birthdays.sync_deleted_flag = ?";
        String[] selectionArgs = new String[] {"1"};
        context.getContentResolver().delete(TasksContract.Birthdays.CONTENT_URI, selection, selectionArgs);
    }

    /**
     * Reads all contact event rows, turns them into Birthday objects and links them to accounts.
     * On updates it compares them with stored rows. It then writes either one bulk insert (initial
     * sync) or save operations (later syncs). It returns the list that was handed on to be saved,
     * which on an incremental update excludes unchanged birthdays. It returns null when context or
     * the cursor is null, or when an initial sync finds no events.
     */
    public ArrayList<Birthday> syncBirthdays(Context context, LoadBirthdayParams params, boolean isInitialSync, boolean doFullSync) {
        Cursor contactsCursor = null;

        if (context == null) {
            return null;
        }

        // Sorting by contact id keeps each contact's rows next to each other. The id-change check
        // below depends on this to record each contact id only once.
        contactsCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, CONTACTS_EVENT_BIRTHDAY_PROJECTION,
                ContactsContract.Data.MIMETYPE + "= ?", new String[] {ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE},
                ContactsContract.Data.CONTACT_ID + " ASC");

        if (contactsCursor == null) {
            return null;
        } else if (contactsCursor.getCount() == 0 && isInitialSync) {
            contactsCursor.close();
            return null;
        }

        ArrayList<Birthday> newBirthdays = new ArrayList<>();
        ArrayList<Long> contactIdsWithEvent = new ArrayList<>();

        // Accounts already stored. The loop appends newly created ones so that later rows from the
        // same account reuse them.
        List<Account> birthdayAccounts = BirthdayLoaderHelper.loadBirthdayAccounts(context, true);
        BirthdayAccount birthdayAccount;
        long contactId = -1;
        Birthday birthday;
        int averageYearSum = 0;
        int averageYearCount = 0;

        contactsCursor.moveToPosition(-1);

        while (contactsCursor.moveToNext()) {
            birthday = new Birthday().fromContactDatabaseCursor(contactsCursor, context, params);

            // Rows that fromContactDatabaseCursor cannot turn into a birthday are skipped before
            // any counting.
            if (birthday == null) {
                continue;
            }

            if (birthday.contactId != contactId) {
                contactId = birthday.contactId;
                contactIdsWithEvent.add(contactId);
            }
            newBirthdays.add(birthday);
            // Only positive years count toward the default year, so events stored without a year
            // do not pull the average down.
            if (birthday.year > 0) {
                averageYearSum += birthday.year;
                averageYearCount++;
            }

            // Connect the birthday to already existing accounts
            String accountName = birthday.getAccountName();
            String accountType = birthday.getAccountType();
            boolean accountExists = false;
            // A birthday with a missing account name or type counts as matched, and no account id
            // is set on it.
            if (accountName != null && accountType != null) {
                for (Account account : birthdayAccounts) {
                    if (accountName.equals(account.getName()) && accountType.equals(account.getType())) {
                        birthday.setAccountId(account.getId());
                        accountExists = true;
                        break;
                    }
                }
            } else {
                accountExists = true;
            }

            if (!accountExists) {

                birthdayAccount = new BirthdayAccount(accountName, accountType);

                // The new account's save is posted to the main looper, while the loop goes on with
                // the in-memory object.
                saveBirthdayAccount(this, birthdayAccount);

                // Be able to be connected to newly added account in the following loop
                birthdayAccounts.add(birthdayAccount);
                birthday.setAccountId(birthdayAccount.getId());
            }
        }

        contactsCursor.close();

        // Example: years 1980 and 1990 give 3970 / 2 = 1985. If no birthday had a year, the sum
        // stays 0 and 0 is stored.
        if (averageYearSum != 0) {
            averageYearSum = averageYearSum / averageYearCount;
        }


        SettingsHelper.Birthday.setBirthdayDefaultYear(context, averageYearSum);

        CalendarOperation[] birthdayOperations;
        CalendarOperation[] reminderOperations;

        ArrayList<LinkedContact> linkedContacts = null;
        // Incremental syncs load the linked contacts as a separate list so they can be compared
        // with each stored row's JSON. Full syncs skip this and load them directly into the
        // birthdays further down.
        if (!isInitialSync) {
            if (!doFullSync) {
                linkedContacts = loadLinkedContactsIntoBirthdays(context, null, contactIdsWithEvent);
            }

            // Only stored rows tied to both a contact and a contact data row are compared. Rows
            // with -1 ids are never deleted or updated by this step.
            Cursor birthdaysCursor = context.getContentResolver().query(TasksContract.Birthdays.CONTENT_URI, null,
                    "birthday_contact_id<> -1 AND birthday_data_id<> -1",
                    null, "birthday_contact_id ASC");

            if (birthdaysCursor != null) {

                boolean hasIdenticalContact;
                if (birthdaysCursor.getCount() > 0) {
                    birthdaysCursor.moveToPosition(-1);
                    Gson gson = Util.getSimpleGson();
                    // The label lets the inner matching loop leave the search for one stored row.
                    eventCursorLoop:
                    while (birthdaysCursor.moveToNext()) {
                        long dataId = birthdaysCursor.getLong(TasksContract.Birthdays.Columns.BIRTHDAY_DATA_ID.getIndex());
                        String birthdayId = birthdaysCursor.getString(TasksContract.Birthdays.Columns.BIRTHDAY_ID.getIndex());

                        // check if this birthday is already in the device
                        hasIdenticalContact = false;
                        // The search runs backwards over newBirthdays, matching the stored row to
                        // the new birthday by contact data id.
                        for (int i = newBirthdays.size() - 1; i >= 0; i--) {
                            if (dataId == newBirthdays.get(i).dataId) {
                                hasIdenticalContact = true;
                                birthday = newBirthdays.get(i);

                                BirthdayType.Type type = BirthdayType.Type.get(birthdaysCursor.getInt(TasksContract.Birthdays.Columns.BIRTHDAYTYPE_TYPE.getIndex()));
                                long localContactId = birthdaysCursor.getLong(TasksContract.Birthdays.Columns.BIRTHDAY_CONTACT_ID.getIndex());
                                String localLookupKey = birthdaysCursor.getString(TasksContract.Birthdays.Columns.BIRTHDAY_LOOKUP_KEY.getIndex());
                                String localDate = birthdaysCursor.getString(TasksContract.Birthdays.Columns.BIRTHDAY_DATE.getIndex());
                                String localLabel = birthdaysCursor.getString(TasksContract.Birthdays.Columns.BIRTHDAY_CUSTOM_LABEL.getIndex());
                                String linkedContactJson = birthdaysCursor.getString(TasksContract.Birthdays.Columns.BIRTHDAY_LINKED_CONTACT.getIndex());

                                boolean linkedContactsChanged = false;
                                // When the stored JSON is null, localLinkedContact is null, and
                                // any freshly loaded linked contact then counts as changed.
                                LinkedContact localLinkedContact = gson.fromJson(linkedContactJson, LinkedContact.class);
                                if (linkedContacts != null) {
                                    for (LinkedContact linkedContact : linkedContacts) {
                                        if (linkedContact.getContactId() == birthday.contactId) {
                                            // Only the first linked contact with this birthday's
                                            // contact id is used, and it is copied into the
                                            // birthday either way.
                                            linkedContactsChanged = !linkedContact.equalsIgnoreId(localLinkedContact);
                                            birthday.addLinkedContactInformation(linkedContact);
                                            break;
                                        }
                                    }
                                }

                                // A row is unchanged when this is not a full sync, the linked
                                // contact data matches, and the type, contact id, lookup key and
                                // date are equal. The two label terms add that both labels are
                                // null or both are equal strings.
                                if (!doFullSync && !linkedContactsChanged && type == birthday.type && localContactId == birthday.contactId &&
                                        localLookupKey.equals(birthday.lookupKey) && localDate.equals(birthday.date) &&
                                        !((localLabel != null && birthday.label == null) || (localLabel == null && birthday.label != null)) &&
                                        !(localLabel != null && !localLabel.equals(birthday.label))) {
                                    // unchanged birthday, nothing to save
                                    newBirthdays.remove(i);
                                    break;
                                }

                                // Color, trash state, description and reminder flag exist only in
                                // the app's row, so they are copied onto the fresh birthday before
                                // it is saved.
                                int color = birthdaysCursor.getInt(TasksContract.Birthdays.Columns.BIRTHDAY_COLOR.getIndex());
                                boolean isTrashed = birthdaysCursor.getInt(TasksContract.Birthdays.Columns.BIRTHDAY_TRASHED.getIndex()) == 1;
                                String description = birthdaysCursor.getString(TasksContract.Birthdays.Columns.BIRTHDAY_DESCRIPTION.getIndex());
                                boolean hasReminders = birthdaysCursor.getInt(TasksContract.Birthdays.Columns.BIRTHDAY_HAS_REMINDERS.getIndex()) >= 1;

                                // changed birthday, update the existing entry
                                birthday.setId(birthdayId);
                                birthday.setColor(color);

                                String name = birthdaysCursor.getString(TasksContract.Birthdays.Columns.BIRTHDAY_NAME.getIndex());
                                // A stored name that differs from the linked contact's name is
                                // kept. If the linked contact is missing, any non-null stored name
                                // is kept.
                                if (name != null && (localLinkedContact == null || !name.equals(localLinkedContact.getName()))) {
                                    // otherwise birthday is using linked contact name information
                                    birthday.name = name;
                                }

                                birthday.trashed = isTrashed;
                                birthday.setDescription(description);
                                birthday.setHasReminders(hasReminders);
                                break;

                            }
                        }

                        if (!hasIdenticalContact) {
                            // birthday is not in the new Birthdays.. it must have been deleted
                            birthday = new Birthday();
                            birthday.setId(birthdayId);
                            delete(context, birthday);
                        }
                    }
                }

                birthdaysCursor.close();
            }
        }

        // In an incremental sync, birthdays that matched no stored row still lack contact details,
        // so they get them from the list loaded earlier.
        if (linkedContacts != null && !doFullSync) {
            for (Birthday birthdayWithoutContactInformation : newBirthdays) {

                if (birthdayWithoutContactInformation.getLinkedContact() == null) {
                    for (LinkedContact linkedContact : linkedContacts) {
                        if (linkedContact.getContactId() == birthdayWithoutContactInformation.contactId) {
                            birthdayWithoutContactInformation.addLinkedContactInformation(linkedContact);
                        }
                    }
                }
            }
        }

        if (doFullSync) {
            // In a full sync, the loader writes contact details straight into each birthday and
            // returns a list that is not used here.
            loadLinkedContactsIntoBirthdays(context, newBirthdays, contactIdsWithEvent);
        }

        if (isInitialSync) {
            // Initial sync: all birthdays go in as one bulk insert, with no comparison against
            // stored rows.
            insert(context, Birthday.insertBirthdays(context, newBirthdays));
        } else {
            // Element 0 holds the birthday operations and element 1 the reminder operations, and
            // both are posted together.
            CalendarOperation[][] operations = Birthday.saveBirthdays(context, 2, newBirthdays);
            birthdayOperations = operations[0];
            reminderOperations = operations[1];

            save(context, birthdayOperations, reminderOperations);
        }

        return newBirthdays;
    }

    /**
     * Scans the email, phone, postal and event rows of all contacts and builds one LinkedContact
     * for each contact id found in contactIds. With birthdays null it returns the contacts as a
     * list. Otherwise it attaches each one to every birthday with that contact id and returns an
     * empty list. It removes each contact id it handles from the caller's contactIds. It returns
     * null only for a null context.
     */
    private static ArrayList<LinkedContact> loadLinkedContactsIntoBirthdays(Context context, ArrayList<Birthday> birthdays, ArrayList<Long> contactIds) {
        if (context == null) {
            return null;
        }

        ArrayList<LinkedContact> linkedContacts = new ArrayList<>();

        String[] projectionContacts = new String[] {
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1,
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.Data.PHOTO_THUMBNAIL_URI,
        };

        // Event rows are included so that a contact with only a birthday still yields a name and
        // photo. Sorting by contact id keeps each contact's rows together for the grouping below.
        Cursor contactsCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projectionContacts,
                "(" + ContactsContract.Data.MIMETYPE + "= ? OR " + ContactsContract.Data.MIMETYPE + "= ? OR " +
                        ContactsContract.Data.MIMETYPE + "= ? OR " + ContactsContract.Data.MIMETYPE + "= ?)",
                new String[] {ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE}, ContactsContract.Data.CONTACT_ID + " ASC");

        if (contactsCursor == null) {
            return linkedContacts;
        } else if (contactsCursor.getCount() == 0) {
            contactsCursor.close();
            return linkedContacts;
        }

        contactsCursor.moveToPosition(-1);

        long lastContactId = -1;
        long newContactId = -1;
        boolean hasName = false;
        boolean hasEmail = false;
        boolean hasPhone = false;
        boolean hasAdress = false;

        LinkedContact linkedContact = null;
        long contactId;

        String mimeType;

        while (contactsCursor.moveToNext()) {
            contactId = contactsCursor.getLong(contactsCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));

            // More rows of the contact being collected simply fall through to the field checks.
            if (contactId == lastContactId) {
                // get information about the next contact id
            } else {
                // newContactId holds the last contact id that was not wanted, so its remaining
                // rows are skipped without another list lookup.
                if (contactId == newContactId) {
                    // this is already the linked contact id we are searching for... next
                    continue;
                }

                if (!contactIds.contains(contactId)) {
                    // this is not the linked contact id we are searching for... next
                    newContactId = contactId;
                    continue;
                }

                // A wanted contact id has started, so the contact collected before it is handed
                // over first.
                if (linkedContact != null) {
                    if (birthdays != null) {

                        for (Birthday birthday : birthdays) {
                            if (birthday.contactId == lastContactId) {
                                birthday.addLinkedContactInformation(linkedContact);
                            }
                        }
                    } else {
                        linkedContacts.add(linkedContact);
                    }
                }

                // we found relevant contact information
                linkedContact = new LinkedContact();
                // Removing the id also stops a later, out-of-order row for the same contact from
                // starting a second LinkedContact.
                contactIds.remove(contactId);
                lastContactId = contactId;

                hasName = false;
                hasEmail = false;
                hasPhone = false;
                hasAdress = false;
            }

            // This is reached when the first contact ids in the cursor were all unwanted and
            // nothing is being collected yet.
            if (linkedContact == null) {
                continue;
            }

            // The first row of each contact provides its display name, id and photo, whatever its
            // MIME type.
            if (!hasName) {
                linkedContact.setName(contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME)));
                linkedContact.setContactId(contactId);

                linkedContact.setPhotoThumbUri(contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Data.PHOTO_THUMBNAIL_URI)));

                hasName = true;
            }

            mimeType = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Data.MIMETYPE));

            // Only the first email, phone and postal address of each contact are kept. Event rows
            // add nothing past the name.
            if (!hasEmail && mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                linkedContact.setEmail(contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Data.DATA1)));
                hasEmail = true;
            } else if (!hasPhone && mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                linkedContact.setPhone(contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Data.DATA1)));
                hasPhone = true;
            } else if (!hasAdress && mimeType.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
                linkedContact.setAddress(contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Data.DATA1)));
                hasAdress = true;
            }
        }

        // hand over the last collected contact as well
        if (linkedContact != null) {
            if (birthdays != null) {
                for (Birthday birthday : birthdays) {
                    if (birthday.contactId == lastContactId) {
                        birthday.addLinkedContactInformation(linkedContact);
                    }
                }
            } else {
                linkedContacts.add(linkedContact);
            }
        }

        contactsCursor.close();

        return linkedContacts;
    }

    /**
     * Sets VISIBLE to 0 on the calendar whose id getBC1CalendarId returns, if that id is 0 or
     * greater. Any exception from the update is logged and does not stop the first-run setup.
     */
    protected static void hideBC1BirthdayCalendar(Context context) {
        int id = BirthdayUtil.getBC1CalendarId(context);
        if (id >= 0) {
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Calendars.VISIBLE, 0);
            Uri updateUri = ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, id);
            try {
                context.getContentResolver().update(updateUri, values, null, null);
            } catch (Exception e) {
                LogUtil.logException(e);
            }
        }
    }

    /**
     * Posts saves for entries 0 to 4 in the given order, so the array must hold at least five
     * types.
     */
    private void save(final Context context, final BirthdayType[] birthdayTypes) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                birthdayTypes[0].save(context);
                birthdayTypes[1].save(context);
                birthdayTypes[2].save(context);
                birthdayTypes[3].save(context);
                birthdayTypes[4].save(context);
            }
        });
    }

    /**
     * Posts nothing when both arrays are null. Otherwise each non-null array gets its own
     * CalendarQueryHandler on the main looper.
     */
    private void save(final Context context, final CalendarOperation[] birthdays, final CalendarOperation[] reminders) {
        if (birthdays == null && reminders == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (birthdays != null) {
                    CalendarQueryHandler queryHandler = new CalendarQueryHandler(context);
                    queryHandler.startOperation(birthdays);
                }
                if (reminders != null) {
                    CalendarQueryHandler queryHandler = new CalendarQueryHandler(context);
                    queryHandler.startOperation(reminders);
                }
            }
        });

    }

    /**
     * The ContentValues are built on the worker thread, and the single bulk insert into the
     * birthday table runs on the main looper.
     */
    private void insert(final Context context, final ArrayList<ContentValues> birthdayValues) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                CalendarQueryHandler queryHandler = new CalendarQueryHandler(context);
                queryHandler.startBulkOperation(new BulkOperation(new Birthday(), TasksContract.Birthdays.CONTENT_URI, birthdayValues));
            }
        });
    }

    /**
     * The delete runs on the main looper. The second argument is passed through to Birthday.delete
     * as given.
     */
    private void delete(final Context context, final Birthday birthday) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                birthday.delete(context, 2);
            }
        });
    }

    /**
     * If the calling thread has a looper, the type is saved directly on that thread. Otherwise the
     * save is posted to the main looper.
     */
    private void saveBirthdayType(final Context context, final BirthdayType birthdayType) {
        if (Looper.myLooper() != null) {
            birthdayType.save(context);
        } else {

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    birthdayType.save(context);
                }
            });
        }
    }

    /**
     * The save operation is built on the calling thread and run later on the main looper.
     */
    private void saveBirthdayAccount(final Context context, BirthdayAccount birthdayAccount) {
        final CalendarOperation op = birthdayAccount.getSaveContentProviderOperation();

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                CalendarQueryHandler queryHandler = new CalendarQueryHandler(context);
                queryHandler.startOperation(op);
            }
        });
    }
}
