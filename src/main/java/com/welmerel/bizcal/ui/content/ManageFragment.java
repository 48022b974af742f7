/*
 * Builds a four-page tabbed screen where calendars, tasklists, birthday types and collection
 * groups can be shown or hidden, starred for the favorite bar, edited, added or deleted, and where
 * Google accounts can be signed in for task sync. Each page is backed by a ManageListAdapter whose
 * rows are the real collections followed by synthetic add rows and account rows assembled in the
 * load methods. A ContentObserver reruns those loaders when the watched provider URIs change, so
 * many actions only write data and leave the redraw to the observer. Actions open dialogs through
 * DialogActivity with a request code, and onActivityResult dispatches on that code to delete,
 * create, sign in or sync, sometimes chaining into a second confirmation dialog. Google sign-in
 * runs in a background task that gets a token, checks it against the Tasks API, stores the account
 * and requests a sync, while the fragment handles consent screens and the progress dialog.
 */
package com.welmerel.bizcal.ui.content;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmerel.bizcal.data.api.GoogleCalendarApi;
import com.welmerel.bizcal.data.birthday.UpdateBirthdaysJobService;
import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.CollectionGroup;
import com.welmerel.bizcal.data.model.birthday.BirthdayAccount;
import com.welmerel.bizcal.data.model.birthday.BirthdayType;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.tasks.Account;
import com.welmerel.bizcal.data.model.tasks.Tasklist;
import com.welmerel.bizcal.data.ops.BirthdayLoaderHelper;
import com.welmerel.bizcal.data.ops.CalendarLoaderHelper;
import com.welmerel.bizcal.data.ops.CollectionGroupLoaderHelper;
import com.welmerel.bizcal.data.ops.TasklistLoaderHelper;
import com.welmerel.bizcal.data.provider.CustomListenerProvider;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.data.sync.GoogleSyncRunner;
import com.welmerel.bizcal.permissions.ContactsPermissionGroupHandler;
import com.welmerel.bizcal.permissions.PermissionGroup;
import com.welmerel.bizcal.permissions.PermissionGroupHandlerCallback;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.BaseContentFragment;
import com.welmerel.bizcal.ui.FavoriteBarFragment;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.dialogs.CalendarEditDialogFragment;
import com.welmerel.bizcal.ui.dialogs.CollectionGroupDialogFragment;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.HolidaysDialogFragment;
import com.welmerel.bizcal.ui.dialogs.ImportantMessageDialogFragment;
import com.welmerel.bizcal.ui.dialogs.ListPickerDialogFragment;
import com.welmerel.bizcal.ui.dialogs.MessageDialogFragment;
import com.welmerel.bizcal.ui.dialogs.SchoolHolidaysDialogFragment;
import com.welmerel.bizcal.util.LocaleUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.SyncUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.ColorCheckbox;
import com.welmerel.bizcal.view.IconImageButton;
import com.welmerel.bizcal.view.IconImageView;
import com.welmerel.bizcal.view.IconTextView;
import com.welmerel.bizcal.view.SlidingTabLayout;
import com.dftsoft.fopz.app.R;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Fragment to manage the visibility and favorite status of calendars, tasklists, birthday types and collection groups.
 */
public class ManageFragment extends BaseContentFragment implements PermissionGroupHandlerCallback {

    /**
     * Host activity cast once in onCreate; the fragment relies on MainActivity for the favorite
     * bar, navigation and the contacts permission handler, so any other host fails at that cast.
     */
    private MainActivity mActivity;
    /**
     * Spinner shown during Google sign-in; mProgressStart records when it appeared so
     * hideProgressDialog can keep it on screen for at least one second.
     */
    private ProgressDialog mProgressDialog;
    private long mProgressStart;
    /**
     * One adapter per pager page. They are created only in onActivityCreated after the calendar
     * permission check, so they stay null when that permission is missing and code such as the
     * options menu has to null-check them.
     */
    private ManageListAdapter mCalendarAdapter;
    private ManageListAdapter mTasklistAdapter;
    private ManageListAdapter mBirthdayAdapter;
    private ManageListAdapter mCollectionGroupsAdapter;
    /**
     * Account currently being signed in. It is remembered so a consent result under
     * RC_ACCOUNT_LOGIN can restart the same login, and it is cleared when the login finishes or
     * the consent is refused.
     */
    private Account mAccount;
    /**
     * Number of real collection groups from the last load, counted before placeholder rows are
     * added; the options menu passes it to the group dialog.
     */
    private int mCollectionGroupsCount;
    /**
     * Names offered in the master-account picker. The picker returns an index into this array, and
     * a null or empty array keeps the menu entry hidden.
     */
    private String[] mSyncedTaskAccountNames;
    /**
     * Controls the school-holidays add row and menu entry. It starts from whether the user's
     * country is in the configured list and is switched on by loadCalendars once any
     * school-holidays calendar exists; nothing here switches it back off.
     */
    private boolean mShowAddSchoolHolidays;
    /**
     * Kept after a Google calendar create or delete call, because the RC_PERMISSION_* result
     * branches retry through this same instance with the no-argument saveCalendar and
     * deleteCalendar.
     */
    private GoogleCalendarApi mGoogleCalendarApi;
    /**
     * Read once in onActivityCreated and handed to each adapter; permissionGranted flips it to
     * true when contacts access arrives later.
     */
    private boolean mHasContactsPermission;
    /**
     * Orders visible birthday accounts before hidden ones and reports accounts of equal visibility
     * as equal. Since Collections.sort is stable, each group keeps the order the loader returned.
     * Both arguments must be BirthdayAccount instances, otherwise the casts throw
     * ClassCastException.
     */
    private static final Comparator<Account> BIRTHDAY_ACCOUNT_COMPARATOR = new Comparator<Account>() {
        @Override
        public int compare(Account lhs, Account rhs) {
            if (((BirthdayAccount) lhs).isVisible() && !((BirthdayAccount) rhs).isVisible()) {
                return -1;
            }
            if (!((BirthdayAccount) lhs).isVisible() && ((BirthdayAccount) rhs).isVisible()) {
                return 1;
            }
            return 0;
        }
    };

    // internal constants
    private static final int RC_ACCOUNT_LOGIN = 10;
    /**
     * Results under these two codes retry the pending save or delete on mGoogleCalendarApi; a
     * refusal or a missing instance only shows a toast.
     */
    private static final int RC_PERMISSION_ACCOUNT_REFRESH = 15;
    private static final int RC_PERMISSION_CALENDAR_DELETE = 16;

    // requests
    private static final int REQUEST_ACCOUNT_LOGIN = 327;
    /**
     * onActivityResult picks its branch purely by request code, so every code here must differ
     * from the others and from the literal 1440 and 1441 used for the holiday dialogs, which reach
     * the final catch-all branch.
     */
    private static final int REQUEST_PICK_MASTER_ACCOUNT = 12;
    private static final int REQUEST_DELETE_ACCOUNT = 14;
    private static final int REQUEST_ADD_TASKLIST = 326;
    private static final int REQUEST_ADD_CALENDAR = 325;
    private static final int REQUEST_DELETE_CALENDAR = 328;
    private static final int REQUEST_ACCOUNT_SETTINGS = 331;
    private static final int REQUEST_DELETE_COLLECTION_GROUP = 333;
    private static final int REQUEST_ADD_COLLECTION_GROUP = 332;
    private static final int REQUEST_ADD_BIRTHDAY_CALENDAR = 330;


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        mActivity = (MainActivity) getActivity();
        mActivity.mContactsPermissionGroupHandler = new ContactsPermissionGroupHandler(mActivity, this);

        // The user's country is lowercased before the lookup, so the configured list is expected
        // to hold lowercase country codes.
        mShowAddSchoolHolidays = SettingsHelper.Setup.getCountriesWithSchoolHolidays(mActivity)
                .contains(LocaleUtil.getUserCountry(mActivity).toLowerCase());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setup layout and controls
        View rootView = inflater.inflate(R.layout.fragment_manage, container, false);

        // return the root view
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without calendar access nothing is built: adapters remain null, no observer is
        // registered and the pager gets no adapter.
        if (!PermissionGroupHelper.hasCalendarPermission(mActivity)) {
            return;
        }

        mHasContactsPermission = PermissionGroupHelper.hasContactsPermission(mActivity);
        FavoriteBarFragment favoriteBarFragment = mActivity.getFavoriteBarFragment();
        FavoriteBarFragment.FavoriteBarAdapter favoriteBarAdapter = favoriteBarFragment.getFavoriteBarAdapter();

        // The four adapters share one favorite bar adapter, so hiding or starring a row updates
        // the bar at once, and they also share the static highest favorite position.
        mCalendarAdapter = new ManageListAdapter(mActivity, this, favoriteBarAdapter, mHasContactsPermission);
        mTasklistAdapter = new ManageListAdapter(mActivity, this, favoriteBarAdapter, mHasContactsPermission);
        mBirthdayAdapter = new ManageListAdapter(mActivity, this, favoriteBarAdapter, mHasContactsPermission);
        mCollectionGroupsAdapter = new ManageListAdapter(mActivity, this, favoriteBarAdapter, mHasContactsPermission);

        // load events
        loadAccounts();
        loadCalendars();
        // Runs after loadAccounts because it reads the tasklist adapter's account rows to add
        // sections for accounts without tasklists.
        loadTasklists();
        // Before the birthday calendar exists, the page gets no types and two empty accounts:
        // bindAddView renders the first as a non-clickable description and the last as the
        // clickable add-birthday-calendar row.
        if (SettingsHelper.Birthday.isBirthdayCalendarCreated(mActivity)) {
            loadBirthdayItems(mActivity);
        } else {
            List<Account> items = new ArrayList<>();
            items.add(new BirthdayAccount());
            items.add(new BirthdayAccount());
            mBirthdayAdapter.setAccounts(items, null);
            mBirthdayAdapter.setItems(new BirthdayType[0], 0);
        }
        loadCollectionGroups();

        // register observers
        ContentResolver cr = mActivity.getContentResolver();
        // The calendar permission was already checked above, so both calendar URIs are registered
        // here; the task provider URIs are registered unconditionally. Passing true also reports
        // changes on descendant URIs, which the observer sorts by prefix.
        if (PermissionGroupHelper.hasCalendarPermission(mActivity)) {
            cr.registerContentObserver(CalendarContract.Calendars.CONTENT_URI, true, mObserver);
            cr.registerContentObserver(CustomListenerProvider.CALENDAR_URI, true, mObserver);
        }
        cr.registerContentObserver(TasksContract.Tasklists.CONTENT_URI, true, mObserver);
        cr.registerContentObserver(TasksContract.Accounts.CONTENT_URI, true, mObserver);
        cr.registerContentObserver(TasksContract.BirthdayTypes.CONTENT_URI, true, mObserver);
        cr.registerContentObserver(TasksContract.BirthdayAccounts.CONTENT_URI, true, mObserver);
        cr.registerContentObserver(TasksContract.CollectionGroups.CONTENT_URI, true, mObserver);

        // setup view
        View rootView = getView();
        // getView can be null when no layout was returned, in which case the pager and tab setup
        // is skipped.
        if (rootView != null) {
            ViewPager pager = (ViewPager) rootView.findViewById(R.id.manage_pager);
            pager.setAdapter(new ManageAdapter());

            SlidingTabLayout tabs = (SlidingTabLayout) rootView.findViewById(R.id.manage_tabs);
            tabs.setViewPager(pager);

            // In right-to-left layouts the tab strip is forced to left-to-right while
            // ManageAdapter mirrors the page order, so the calendars page sits on the last tab and
            // is selected here. With four pages, tab 3 maps to position 4 - 3 - 1 = 0, the
            // calendars.
            if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                tabs.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                int position = pager.getAdapter().getCount() - 1;
                tabs.setSelectedPosition(position, false);
            }

            // The indicator color comes from the resource id behind a theme attribute, so it
            // follows whichever theme the activity uses.
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = mActivity.getTheme();
            theme.resolveAttribute(R.attr.active_indicator, typedValue, true);
            tabs.setSelectedIndicatorColors(getResources().getColor(typedValue.resourceId));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the single observer from every URI it was registered for, so no loader runs
        // after the fragment is gone.
        mActivity.getContentResolver().unregisterContentObserver(mObserver);
    }

    /**
     * The Handler binds to the looper of the thread that constructs the fragment, so onChange and
     * every loader it calls run there, normally the UI thread that the adapters require.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            // Callers without a URI are forwarded with null, which makes every branch below reload
            // its page.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Each test is a prefix match on the changed URI string, so changes on single rows or
            // nested paths still match, and several branches may fire for one change. A change
            // under the task accounts URI reloads the accounts and then the tasklists, because
            // tasklist rows depend on the account rows.
            if (uri == null || uri.toString().startsWith(CalendarContract.CONTENT_URI.toString()) ||
                    uri.toString().startsWith(CustomListenerProvider.CALENDAR_URI.toString())) {
                loadCalendars();
            }
            if (uri == null || uri.toString().startsWith(TasksContract.Accounts.CONTENT_URI.toString())) {
                loadAccounts();
                loadTasklists();
            }
            if (uri == null || uri.toString().startsWith(TasksContract.Tasklists.CONTENT_URI.toString())) {
                loadTasklists();
            }
            if (uri == null || uri.toString().startsWith(TasksContract.BirthdayTypes.CONTENT_URI.toString()) ||
                    uri.toString().startsWith(TasksContract.BirthdayAccounts.CONTENT_URI.toString())) {
                loadBirthdayItems(mActivity);
            }
            if (uri == null || uri.toString().startsWith(TasksContract.CollectionGroups.CONTENT_URI.toString())) {
                loadCollectionGroups();
            }
        }
    };

    /**
     * Read the calendar info using a query to {@link CalendarContract} and notifies the adapter with the new items.
     */
    private void loadCalendars() {
        // The grouping below treats consecutive rows with the same account id as one account, so
        // each account's calendars must arrive next to each other to get exactly one add row per
        // account.
        ArrayList<CalendarModel> calendarList = CalendarLoaderHelper.loadCalendarsList(mActivity, false,
                true, false, false);

        ArrayList<CalendarModel> groupList = new ArrayList<>();
        String lastAccountId = null;
        String lastAccountName = null;
        String lastAccountType = null;

        // -1 means no favorite, matching the value bindView uses for rows that are not starred.
        int maxFavorite = -1;
        for (CalendarModel calendarModel : calendarList) {
            // At each change of account id, the previous account gets a synthetic row with only
            // account fields and no calendar id if its type is com.google; getItemViewType renders
            // it as an add row under the same header. Rows with a null account id never start a
            // group. Example: A1, A2 of Google account a, then L1 of local_account gives A1, A2,
            // add-a, L1.
            if (calendarModel.getAccountId() != null && !calendarModel.getAccountId().equals(lastAccountId)) {
                if (lastAccountId != null && lastAccountType != null && lastAccountType.equals("com.google")) {
                    CalendarModel addItem = new CalendarModel();
                    addItem.setAccountId(lastAccountId);
                    addItem.setAccountName(lastAccountName);
                    addItem.setAccountType(lastAccountType);
                    groupList.add(addItem);
                }
                lastAccountId = calendarModel.getAccountId();
                lastAccountName = calendarModel.getAccountName();
                lastAccountType = calendarModel.getAccountType();
            }
            groupList.add(calendarModel);
        }
        // The loop emits an add row only when the next account starts, so the last group is closed
        // here in the same way.
        if (lastAccountId != null && lastAccountType != null && lastAccountType.equals("com.google")) {
            CalendarModel addItem = new CalendarModel();
            addItem.setAccountId(lastAccountId);
            addItem.setAccountName(lastAccountName);
            addItem.setAccountType(lastAccountType);
            groupList.add(addItem);
        }

        // Add holidays, school holidays and local account at the position of the other local accounts
        int localPosition = -1;
        int holidaysPosition = -1;
        int schoolHolidaysPosition = -1;
        // The scan records, for each local group, the index of the last row whose account name
        // matches, so its add row can go right after the group; it also collects the highest
        // favorite value. Finding a school-holidays calendar turns the school-holidays add row on.
        if (groupList.size() > 0) {
            for (int i = 0; i < groupList.size(); i++) {
                CalendarModel calendar = groupList.get(i);
                maxFavorite = Math.max(calendar.getFavorite(), maxFavorite);

                if (calendar.isLocalCalendarAccount() && calendar.getAccountName() != null) {
                    if (calendar.getAccountName().startsWith("holidays_account")) {
                        holidaysPosition = i;
                    }
                    else if (calendar.getAccountName().startsWith("school_holidays")) {
                        mShowAddSchoolHolidays = true;
                        schoolHolidaysPosition = i;
                    }
                    else if (calendar.getAccountName().equals("local_account")) {
                        localPosition = i;
                    }
                }
            }
        }

        // Inserts happen in the order holidays, school holidays, local; after each insert, the
        // positions still waiting are raised by one so they keep pointing at the same row.
        // Example: holidays at 5 and local at 8 put the holidays add row at 6, move local to 9,
        // and the local add row lands at 10.
        CalendarModel holidaysAccount = new CalendarModel();
        holidaysAccount.setAccountId("holidays_account");
        holidaysAccount.setAccountName("holidays_account");
        holidaysAccount.setAccountType("LOCAL");
        if (holidaysPosition != -1) {
            groupList.add(holidaysPosition + 1, holidaysAccount);

            if (localPosition != -1) {
                localPosition += 1;
            }
            if (schoolHolidaysPosition != -1) {
                schoolHolidaysPosition = schoolHolidaysPosition + 1;
            }
        }

        CalendarModel schoolHolidaysAccount = new CalendarModel();
        // The school-holidays model only gets its account fields when the flag is set; otherwise
        // it is never added to the list.
        if (mShowAddSchoolHolidays) {
            schoolHolidaysAccount.setAccountId("school_holidays");
            schoolHolidaysAccount.setAccountName("school_holidays");
            schoolHolidaysAccount.setAccountType("LOCAL");
            if (schoolHolidaysPosition != -1) {
                groupList.add(schoolHolidaysPosition + 1, schoolHolidaysAccount);

                if (localPosition != -1) {
                    localPosition += 1;
                }
            }
        }

        CalendarModel localAccount = new CalendarModel();
        localAccount.setAccountId("local_account");
        localAccount.setAccountName("local_account");
        localAccount.setAccountType("LOCAL");
        if (localPosition != -1) {
            groupList.add(localPosition + 1, localAccount);
        }

        // Add holidays, school holidays and local account if we did not find them above
        if (holidaysPosition == -1) {
            // Groups without any calendar still get their add row, appended at the end in the
            // order holidays, school holidays, local. These rows carry the group's account name,
            // so getHeaderId still files each one under its own section.
            groupList.add(holidaysAccount);
        }
        if (mShowAddSchoolHolidays && schoolHolidaysPosition == -1) {
            groupList.add(schoolHolidaysAccount);
        }
        if (localPosition == -1) {
            groupList.add(localAccount);
        }

        CalendarModel[] emptyArray = new CalendarModel[groupList.size()];
        // toArray with a correctly sized array fills and returns that same array.
        CalendarModel[] calendarArray = groupList.toArray(emptyArray);

        // setItems also raises the shared highest favorite position to maxFavorite if that is
        // larger.
        mCalendarAdapter.setItems(calendarArray, maxFavorite);
    }

    /**
     * Read the tasklist info using a query to {@link TasksContract} and notifies the adapter with the new items.
     */
    private void loadTasklists() {
        List<String> accountNameList;
        List<Tasklist> tasklists = new ArrayList<>();
        List<Account> googleAccountList = new ArrayList<>();
        // Rows come back grouped by account in the loader's order; the loop below relies on each
        // account's tasklists being consecutive, as for the calendars.
        Tasklist[] tasklistArray = TasklistLoaderHelper.loadTasklists(mActivity, null, false, true, false);

        int maxFavorite = -1;

        String oldAccount = null;
        String oldAccountName = null;
        String oldAccountType = null;

        accountNameList = new ArrayList<>();
        for (Tasklist tasklist : tasklistArray) {
            // At each new account id, the previous account gets an add row and its name is
            // recorded as having tasklists; Google accounts also become task accounts, which drive
            // the add-Google-tasklist menu entries. getAccountId is called on every tasklist, so
            // each must have a non-null account id.
            if (!tasklist.getAccountId().equals(oldAccount)) {
                if (oldAccount != null) {
                    Tasklist tasklistToAdd = new Tasklist();
                    tasklistToAdd.setAccountId(oldAccount);
                    tasklistToAdd.setAccountName(oldAccountName);
                    tasklistToAdd.setAccountType(oldAccountType);
                    tasklists.add(tasklistToAdd);
                    accountNameList.add(oldAccountName);

                    if (oldAccountType.equals("com.google")) {
                        Account account = new Account();
                        account.setId(oldAccount);
                        account.setName(oldAccountName);
                        account.setType(oldAccountType);
                        googleAccountList.add(account);
                    }
                }
                oldAccount = tasklist.getAccountId();
                oldAccountName = tasklist.getAccountName();
                oldAccountType = tasklist.getAccountType();
            }

            tasklists.add(tasklist);
            // Tracks the highest favorite over the real tasklists only; synthetic rows are added
            // outside this step.
            maxFavorite = Math.max(tasklist.getFavorite(), maxFavorite);
        }
        // The loop only finishes an account when the next one starts, so the last account is
        // finished here: its Google entry now and its add row just below.
        if (oldAccountType != null && oldAccountType.equals("com.google")) {
            Account account = new Account();
            account.setId(oldAccount);
            account.setName(oldAccountName);
            account.setType(oldAccountType);
            googleAccountList.add(account);
        }
        // add accounts for google tasks
        mTasklistAdapter.setTaskAccounts(googleAccountList);

        // This add row is appended even when there were no tasklists; then all its account fields
        // are null, it renders as an add row with the generic add-tasklist text because its type
        // is not LOCAL, and a null name is recorded.
        Tasklist tasklistToAdd = new Tasklist();
        tasklistToAdd.setAccountId(oldAccount);
        tasklistToAdd.setAccountName(oldAccountName);
        tasklistToAdd.setAccountType(oldAccountType);
        tasklists.add(tasklistToAdd);
        accountNameList.add(oldAccountName);

        // add rows for accounts without tasklists
        if (mTasklistAdapter != null) {
            // Every account row with an id whose name was not recorded above gets an account-only
            // row, so an account without tasklists still shows a section with an add row. Matching
            // is by account name, not by id.
            if (mTasklistAdapter.getAccounts() != null && mTasklistAdapter.getAccounts().size() > 0) {
                for (Account ac : mTasklistAdapter.getAccounts()) {
                    if (ac.getId() != null && !accountNameList.contains(ac.getName())) {
                        Tasklist emptyTasklist = new Tasklist();
                        emptyTasklist.setAccountId(ac.getId());
                        emptyTasklist.setAccountName(ac.getName());
                        emptyTasklist.setAccountType(ac.getType());
                        tasklists.add(emptyTasklist);
                    }
                }
            }
            // Replaces the whole item array at once; the account rows set by loadAccounts stay
            // after these items.
            mTasklistAdapter.setItems(tasklists.toArray(new Tasklist[tasklists.size()]), maxFavorite);
        }
    }

    /**
     * Adds the empty "add account" row if Google Play services are available and refreshes the options menu.
     */
    private void loadAccounts() {
        // With Play services, the account part of the tasklist page is one empty Account. Its null
        // type makes getItemViewType return 3, so it renders as the final add row that opens the
        // Google account chooser. Without Play services the account rows are left as they were.
        if (Util.isGooglePlayServicesAvailable(mActivity)) {
            // add empty accounts for "add account" row
            List<Account> items = new ArrayList<>();
            items.add(new Account());
            mTasklistAdapter.setAccounts(items, null);
        }
        // Menu entries depend on adapter state such as Google task and calendar accounts, so the
        // options menu is rebuilt after each account reload.
        mActivity.invalidateOptionsMenu();
    }

    /**
     * Read the collection groups info using a query to {@link TasksContract.CollectionGroups } and notifies the adapter with the new items.
     */
    private void loadCollectionGroups() {
        int maxFavorite = -1;
        ArrayList<CollectionGroup> collectionGroupsList = CollectionGroupLoaderHelper.
                loadCollectionGroupsList(mActivity, false);

        // Counted before any placeholder is added, so it is 0 when no groups exist.
        mCollectionGroupsCount = collectionGroupsList.size();
        for (CollectionGroup collectionGroup : collectionGroupsList) {
            maxFavorite = Math.max(collectionGroup.getFavorite(), maxFavorite);
        }

        // Placeholder rows share this synthetic account so they fall under one header, and the
        // click handler in bindAddView recognises them by the account id collection_groups.
        Account acc = new Account();
        acc.setId("collection_groups");
        acc.setName("collection_groups");
        acc.setType("collection_groups");
        // With no groups a hint row is placed first, and every list then ends with an add row.
        // Example: 0 groups gives 2 rows, so row 0 sits at getCount() - 2 and shows the hint while
        // row 1 shows add-group. With 3 groups row 2 is a real group drawn by bindView, so the
        // hint does not appear.
        if (collectionGroupsList.size() == 0) {
            CollectionGroup collectionGroup = new CollectionGroup();
            collectionGroup.setAccountId(acc.getId());
            collectionGroup.setAccountName(acc.getName());
            collectionGroup.setAccountType(acc.getType());
            collectionGroupsList.add(collectionGroup);
        }
        CollectionGroup collectionGroup = new CollectionGroup();
        collectionGroup.setAccountId(acc.getId());
        collectionGroup.setAccountName(acc.getName());
        collectionGroup.setAccountType(acc.getType());
        collectionGroupsList.add(collectionGroup);

        mCollectionGroupsAdapter.setItems(collectionGroupsList.toArray(new CollectionGroup[collectionGroupsList.size()]), maxFavorite);
        // Clearing the account rows makes getCount equal the item count, which the position checks
        // in bindAddView and its click handler rely on.
        mCollectionGroupsAdapter.setAccounts(null, null);
    }

    /**
     * Loads the birthday types and birthday accounts and notifies the adapter with the new items.
     */
    private void loadBirthdayItems(Context context) {
        int maxFavorite = -1;

        // Birthday types become the items part of the page; the highest favorite among them feeds
        // the shared favorite counter.
        BirthdayType[] birthdayTypes = BirthdayLoaderHelper.loadBirthdayTypes(context);

        for (BirthdayType birthdayType : birthdayTypes) {
            maxFavorite = Math.max(maxFavorite, birthdayType.getFavorite());
        }

        mBirthdayAdapter.setItems(birthdayTypes, maxFavorite);

        // Copied into a new ArrayList because rows are sorted and inserted below.
        List<Account> birthdayAccounts = new ArrayList<>(BirthdayLoaderHelper.loadBirthdayAccounts(mActivity,
                true));

        // After the stable sort all visible accounts come first in loader order, followed by all
        // hidden ones.
        Collections.sort(birthdayAccounts, BIRTHDAY_ACCOUNT_COMPARATOR);

        int firstHiddenAccountPos = -1;
        // The first hidden account is found by scanning; since the sort moved the visible ones
        // ahead, every account from this index onward is hidden.
        for (int i = 0; i < birthdayAccounts.size(); i++) {
            if (!((BirthdayAccount) birthdayAccounts.get(i)).isVisible()) {
                firstHiddenAccountPos = i;
                break;
            }
        }

        // Add a row in front of the hidden accounts
        if (firstHiddenAccountPos > -1) {
            // The inserted empty account renders as a non-clickable label between visible and
            // hidden accounts; with no hidden accounts no label is added. Example: V1 visible and
            // H1, H2 hidden give V1, label, H1, H2, then the final row.
            birthdayAccounts.add(firstHiddenAccountPos, new BirthdayAccount());
        }

        // Add a row at the end of the list
        birthdayAccounts.add(new BirthdayAccount());

        // No master account is passed, so no birthday row gets the master treatment in
        // bindAccountView.
        mBirthdayAdapter.setAccounts(birthdayAccounts, null);
    }

    /**
     * Process the result of all activities launched by this fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the consent screen launched by finishTaskLogin: on OK the same account's login
        // runs again with the dialog still showing; otherwise the dialog closes and the pending
        // account is dropped.
        if (requestCode == RC_ACCOUNT_LOGIN) {
            if (resultCode == Activity.RESULT_OK) {
                startLogin(mAccount);
            } else {
                hideProgressDialog();
                mAccount = null;
            }
        } else if (requestCode == RC_PERMISSION_ACCOUNT_REFRESH) {
            // A refused permission or a lost mGoogleCalendarApi ends with a toast; otherwise the
            // pending operation is retried on the kept instance.
            if (resultCode != Activity.RESULT_OK || mGoogleCalendarApi == null) {
                Toast.makeText(mActivity, R.string.permission_not_granted, Toast.LENGTH_SHORT).show();
                return;
            }

            mGoogleCalendarApi.saveCalendar();
        } else if (requestCode == RC_PERMISSION_CALENDAR_DELETE) {
            if (resultCode != Activity.RESULT_OK || mGoogleCalendarApi == null) {
                Toast.makeText(mActivity, R.string.permission_not_granted, Toast.LENGTH_SHORT).show();
                return;
            }

            mGoogleCalendarApi.deleteCalendar();
        } else if (requestCode == REQUEST_DELETE_ACCOUNT) {
            // Confirmation dialogs return the user's answer as choice and hand back the payload
            // given to DialogActivity.open under untouched_value_1; here that payload is the
            // account serialised as JSON.
            if (resultCode == Activity.RESULT_OK && data.getBooleanExtra("choice", false)) {
                String jsonAccount = data.getStringExtra("untouched_value_1");
                Util.getGson().fromJson(jsonAccount, Account.class).delete(mActivity);
                mActivity.getFavoriteBarFragment().loadFavoriteBarItems();
            }
        } else if (requestCode == REQUEST_DELETE_CALENDAR) {
            // The payload is the collection as JSON. A Google calendar is deleted remotely through
            // a new GoogleCalendarApi only when online, otherwise a toast is shown; any other
            // collection is deleted locally. The favorite bar is reloaded after a confirmed
            // delete, and accounts are reloaded even after a cancel.
            if (resultCode == Activity.RESULT_OK) {
                boolean choice = data.getBooleanExtra("choice", false);
                if (choice) {
                    String jsonAccount = data.getStringExtra("untouched_value_1");

                    BaseCollection baseCollection = Util.getGson().fromJson(jsonAccount, BaseCollection.class);
                    if (baseCollection instanceof CalendarModel && baseCollection.getAccountType().equals("com.google")) {
                        if (!Util.isDeviceOnline(mActivity)) {
                            Toast.makeText(mActivity, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
                        } else {
                            mGoogleCalendarApi = new GoogleCalendarApi(mActivity.getApplicationContext(), ManageFragment.this);
                            mGoogleCalendarApi.deleteCalendar((CalendarModel) baseCollection);
                        }
                    } else {
                        baseCollection.delete(mActivity);
                    }

                    mActivity.getFavoriteBarFragment().loadFavoriteBarItems();
                }
            }
            loadAccounts();
        } else if (requestCode == REQUEST_ADD_CALENDAR) {
            // Creating a Google calendar needs the network, so offline the dialog result is
            // dropped after a toast. The new calendar comes back as JSON under extra_collection
            // and is cast to CalendarModel before saving.
            if (resultCode == Activity.RESULT_OK) {
                if (!Util.isDeviceOnline(mActivity)) {
                    Toast.makeText(mActivity, R.string.connect_to_create_calendar, Toast.LENGTH_LONG).show();
                    return;
                }

                String jsonBaseCollection = data.getStringExtra("extra_collection");
                BaseCollection baseCollection = Util.getGson().fromJson(jsonBaseCollection, BaseCollection.class);

                mGoogleCalendarApi = new GoogleCalendarApi(mActivity.getApplicationContext(), ManageFragment.this);
                mGoogleCalendarApi.saveCalendar((CalendarModel) baseCollection);
            }
        } else if (requestCode == REQUEST_DELETE_COLLECTION_GROUP) {
            // Here the payload is only the group id; the group is loaded from the provider by that
            // id before being deleted.
            if (resultCode == Activity.RESULT_OK) {
                boolean choice = data.getBooleanExtra("choice", false);
                if (choice) {
                    String collectionGroupId = data.getStringExtra("untouched_value_1");
                    CollectionGroup collectionGroup = CollectionGroupLoaderHelper.loadCollectionGroup(mActivity, collectionGroupId, null, null, null);
                    collectionGroup.delete(mActivity);
                    mActivity.getFavoriteBarFragment().loadFavoriteBarItems();
                }
            }
        } else if (requestCode == REQUEST_ACCOUNT_LOGIN) {
            // The account chooser returns the picked name; an empty name is ignored, otherwise a
            // com.google account with that name goes through sign-in. Accounts are reloaded either
            // way.
            if (resultCode == Activity.RESULT_OK) {
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (!TextUtils.isEmpty(accountName)) {
                    Account account = new Account();
                    account.setName(accountName);
                    account.setType("com.google");
                    startLogin(account);
                }
            }
            loadAccounts();
        } else if (requestCode == REQUEST_ACCOUNT_SETTINGS) {
            // After returning from the system add-account settings the accounts are reloaded and,
            // when online, a manual sync is started.
            loadAccounts();
            // manual sync
            if (Util.isDeviceOnline(mActivity)) {
                Toast.makeText(mActivity, R.string.starting_sync, Toast.LENGTH_LONG).show();
                SyncUtil.startManualSync(false);
            }
        } else if (requestCode == REQUEST_ADD_COLLECTION_GROUP) {
            // The group dialog signals a delete request through its action. The delete is then
            // confirmed in a second dialog whose result returns under
            // REQUEST_DELETE_COLLECTION_GROUP with the group id as payload; any other OK result
            // only refreshes the favorite bar.
            if (resultCode == Activity.RESULT_OK) {
                if (data.getAction().equals("action_delete_calendar")) {
                    String collectionGroupId = data.getStringExtra("extra_collection_id");
                    Bundle args = MessageDialogFragment.createBundle(getString(R.string.delete), getString(R.string.collectiongroup_delete_confirm),
                            getString(R.string.delete), getString(R.string.cancel));
                    DialogActivity.open(this, REQUEST_DELETE_COLLECTION_GROUP, MessageDialogFragment.class, args, collectionGroupId);
                } else {
                    mActivity.getFavoriteBarFragment().loadFavoriteBarItems();
                }
            }
        } else if (requestCode == REQUEST_PICK_MASTER_ACCOUNT) {
            if (resultCode == Activity.RESULT_OK) {
                // The picker returns an index into mSyncedTaskAccountNames, with -1 when nothing
                // was selected.
                final int position = data.getIntExtra("selected_position", -1);
                if (position >= 0) {
                    final String accountName = mSyncedTaskAccountNames[position];
                    final android.accounts.Account dummyAccount = new android.accounts.Account("Sync Account", "com.welmerel.bizcal.huawei");

                    final AccountManager accountManager = AccountManager.get(mActivity);
                    // The placeholder sync account is removed first; only when removal reports
                    // true is the chosen name added under the same account type with automatic
                    // sync. If that add fails the placeholder is added back, and if both fail the
                    // callback throws. The callback runs on the main looper, so loadAccounts
                    // touches the adapters on the UI thread.
                    accountManager.removeAccount(dummyAccount, new AccountManagerCallback<Boolean>() {
                        @Override
                        public void run(AccountManagerFuture<Boolean> future) {
                            try {
                                if (future.getResult() != null && future.getResult()) {
                                    android.accounts.Account account = new android.accounts.Account(accountName, "com.welmerel.bizcal.huawei");
                                    if (accountManager.addAccountExplicitly(account, null, new Bundle())) {
                                        ContentResolver.setSyncAutomatically(account, "com.welmerel.bizcal.huawei.provider", true);
                                    } else if (accountManager.addAccountExplicitly(dummyAccount, null, new Bundle())) {
                                        ContentResolver.setSyncAutomatically(dummyAccount, "com.welmerel.bizcal.huawei.provider", true);
                                    } else {
                                        throw new RuntimeException("Fatal error.");
                                    }
                                    loadAccounts();
                                }
                            } catch (OperationCanceledException | AuthenticatorException | IOException e) {
                                LogUtil.logException(e);
                            }
                        }
                    }, new Handler(Looper.getMainLooper()));
                }
            }
        } else if (requestCode == REQUEST_ADD_TASKLIST) {
            if (resultCode == Activity.RESULT_OK) {
                // The edit dialog serves tasklists and calendars alike, so its delete request is
                // turned into a confirmation whose result arrives under REQUEST_DELETE_CALENDAR
                // with the collection JSON as payload; any other OK result refreshes the favorite
                // bar.
                if (data.getAction().equals("action_delete_calendar")) {
                    String jsonBaseCollection = data.getStringExtra("extra_collection");
                    boolean isCalendar = data.getBooleanExtra("extra_type_calendar", true);
                    boolean isGoogleCalendar = data.getBooleanExtra("extra_type_google_calendar", false);

                    // Non-Google collections get a plain confirmation; the message picks calendar
                    // or tasklist wording from extra_type_calendar, which defaults to calendar.
                    if (!isGoogleCalendar) {
                        int messageRes = isCalendar ? R.string.calendar_delete_confirm : R.string.tasklist_delete_confirm;
                        Bundle args = MessageDialogFragment.createBundle(getString(R.string.delete), getString(messageRes), getString(R.string.delete), getString(R.string.cancel));
                        DialogActivity.open(this, REQUEST_DELETE_CALENDAR, MessageDialogFragment.class, args, jsonBaseCollection);
                    } else {
                        BaseCollection baseCollection = Util.getGson().fromJson(jsonBaseCollection, BaseCollection.class);

                        // Google calendars get a dialog with an extra checkbox. An access level of
                        // 700 or more selects the owner wording, anything lower the
                        // shared-calendar wording, with the calendar name filled into the message.
                        boolean isOwner = baseCollection.getAccessLevel() >= 700;
                        String title = getString(R.string.delete);
                        String message = getString(isOwner ?
                                R.string.calendar_delete_confirm_google :
                                R.string.calendar_delete_confirm_shared_google, baseCollection.getName());
                        String checkbox = getString(R.string.calendar_delete_confirm_google_checkbox);
                        String positive = getString(R.string.delete);
                        String negative = getString(R.string.cancel);
                        Bundle args = ImportantMessageDialogFragment.createBundle(title, message,
                                checkbox, positive, negative, false);
                        DialogActivity.open(this, REQUEST_DELETE_CALENDAR, ImportantMessageDialogFragment.class, args, jsonBaseCollection);
                    }
                } else {
                    mActivity.getFavoriteBarFragment().loadFavoriteBarItems();
                }
            }
        } else if (requestCode == REQUEST_ADD_BIRTHDAY_CALENDAR && resultCode == Activity.RESULT_OK) {
            loadBirthdayItems(mActivity);
        } else {
            // Catches the holiday dialogs opened with 1440 and 1441 and any other code not matched
            // above: the favorite bar is reloaded and the result is passed on to the base class.
            mActivity.getFavoriteBarFragment().loadFavoriteBarItems();
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_manage, menu);

        // The add icon is tinted with the action bar content color for the current theme color so
        // it matches the other toolbar icons.
        int themeColor = Settings.Themecolor.getTheme(mActivity);
        int colorFilter = ThemeUtil.getActionbarContentColor(mActivity, themeColor);
        MenuItem addItem = menu.findItem(R.id.add_calendar_or_task_list);
        addItem.setIcon(Util.colorizeDrawable(ContextCompat.getDrawable(
                mActivity, R.drawable.ic_add_24dp), colorFilter));

        // The master-account entry shows only when the feature check passes, there are synced
        // names to pick, and the sync account type has no account yet or its first account is
        // still the placeholder named Sync Account.
        boolean isHuawei = false;
        android.accounts.Account[] dummyAccounts = AccountManager.get(mActivity).getAccountsByType("com.welmerel.bizcal.huawei");
        if (ProUtil.isFeatureEnabled(mActivity, mActivity, 15)) {
            isHuawei = mSyncedTaskAccountNames != null && mSyncedTaskAccountNames.length > 0 &&
                    (dummyAccounts.length == 0 || dummyAccounts[0].name.equals("Sync Account"));
            menu.findItem(R.id.manage_master).setVisible(isHuawei);
        } else {
            menu.findItem(R.id.manage_master).setVisible(false);
        }

        final int googleTaskListCount;
        // Counts Google task accounts that have an id. Exactly one shows the direct menu entry;
        // more than one adds a submenu with one entry per account in group 144, using a running
        // index as item id and order, and onOptionsItemSelected finds the account again by title.
        if (mTasklistAdapter != null && mTasklistAdapter.getAccounts() != null && mTasklistAdapter.getAccounts().size() > 0) {
            int count = 0;
            for (Account account : mTasklistAdapter.getTaskAccounts()) {
                if (account.getId() != null) {
                    count++;
                }
            }
            googleTaskListCount = count;
        } else {
            googleTaskListCount = 0;
        }

        menu.findItem(R.id.add_google_task_list).setVisible(googleTaskListCount == 1);

        if (googleTaskListCount > 1) {
            int index = 0;
            SubMenu subMenu = menu.findItem(R.id.add_calendar_or_task_list).getSubMenu();
            subMenu = subMenu.addSubMenu(0, 0, 11, getString(R.string.add_new_google_tasks_list));

            if (mTasklistAdapter != null && mTasklistAdapter.getTaskAccounts() != null &&
                    mTasklistAdapter.getTaskAccounts().size() > 0) {
                for (Account ac : mTasklistAdapter.getTaskAccounts()) {
                    if (ac.getId() != null) {
                        subMenu.add(144, index, index, ac.getName());
                        index++;
                    }
                }
            }
        }

        // The map serves as a set of distinct account names of Google calendars with a calendar
        // id, so synthetic add rows are skipped. One name shows the direct entry, several build a
        // group 145 submenu; HashMap iteration order is unspecified, so submenu order need not
        // follow the list.
        Map<String, Boolean> accountNames = new HashMap<>();
        if (mCalendarAdapter != null && Util.isGooglePlayServicesAvailable(mActivity)) {
            for (BaseCollection collection : mCalendarAdapter.getItems()) {
                if (collection.getId() != null && collection.getAccountType() != null &&
                        collection.getAccountType().equals("com.google")) {
                    accountNames.put(collection.getAccountName(), true);
                }
            }
        }

        menu.findItem(R.id.add_google_calendar).setVisible(accountNames.size() == 1);


        if (accountNames.size() > 1) {
            int index = 0;
            SubMenu subMenu = menu.findItem(R.id.add_calendar_or_task_list).getSubMenu();
            subMenu = subMenu.addSubMenu(0, 0, 4, getString(R.string.add_new_google_calendar));

            for (String accountName : accountNames.keySet()) {
                subMenu.add(145, index, index, accountName);
                index++;
            }
        }

        // The add-account entry is hidden without contacts permission and on devices for which the
        // Util device check returns true.
        if (Util.isKindleFireDevice() || !mHasContactsPermission) {
            menu.findItem(R.id.add_account).setVisible(false);
        }

        menu.findItem(R.id.add_school_holidays_calendar).setVisible(mShowAddSchoolHolidays);
    }

    /**
     * Handles the options menu: opens the dialogs to add calendars, tasklists, groups or accounts.
     * @param item The menu item which was clicked.
     * @return <tt>true</tt> if the item was handled here, otherwise the result of the super class
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Submenu entries are told apart by group id before the switch, because their item ids are
        // small running indexes. The title is matched against task account names, and an entry is
        // consumed even when no account matches.
        if (item.getGroupId() == 144) {
            if (mTasklistAdapter != null && mTasklistAdapter.getTaskAccounts() != null && mTasklistAdapter.getTaskAccounts().size() > 0) {
                for (Account ac : mTasklistAdapter.getTaskAccounts()) {
                    if (ac.getId() != null && item.getTitle().equals(ac.getName())) {
                        Tasklist tasklist = new Tasklist();
                        tasklist.setAccountId(ac.getId());
                        tasklist.setAccountName(ac.getName());
                        tasklist.setAccountType(ac.getType());

                        Bundle args = CalendarEditDialogFragment.createBundle(tasklist, true);
                        DialogActivity.open(this, REQUEST_ADD_TASKLIST, CalendarEditDialogFragment.class, args);
                        return true;
                    }
                }
            }
            return true;
        } else if (item.getGroupId() == 145) {
            // For the calendar submenu the title is the account name, used as both account id and
            // name of the new CalendarModel; offline, only a toast is shown.
            if (!Util.isDeviceOnline(mActivity)) {
                Toast.makeText(mActivity, R.string.connect_to_create_calendar, Toast.LENGTH_LONG).show();
                return true;
            } else if (item.getTitle() != null) {
                String accountName = String.valueOf(item.getTitle());

                CalendarModel calendar = new CalendarModel();
                calendar.setAccountId(accountName);
                calendar.setAccountName(accountName);
                calendar.setAccountType("com.google");

                Bundle args = CalendarEditDialogFragment.createBundle(calendar, true);
                DialogActivity.open(this, REQUEST_ADD_CALENDAR, CalendarEditDialogFragment.class, args);
                return true;
            }
            return true;
        }

        int id = item.getItemId();

        switch (id) {
            case R.id.add_local_task_list: {
                Tasklist tasklist = new Tasklist();
                tasklist.setAccountId("local_account");
                tasklist.setAccountName("local_account");
                tasklist.setAccountType("LOCAL");

                Bundle args = CalendarEditDialogFragment.createBundle(tasklist, true);
                DialogActivity.open(this, REQUEST_ADD_TASKLIST, CalendarEditDialogFragment.class, args);
                return true;
            }
            // Local calendars also use REQUEST_ADD_TASKLIST, because that result branch handles
            // any collection edited in CalendarEditDialogFragment, including a delete request.
            case R.id.add_local_calendar: {
                CalendarModel calendar = new CalendarModel();
                calendar.setAccountId("local_account");
                calendar.setAccountName("local_account");
                calendar.setAccountType(CalendarContract.ACCOUNT_TYPE_LOCAL);

                Bundle args = CalendarEditDialogFragment.createBundle(calendar, true);
                DialogActivity.open(this, REQUEST_ADD_TASKLIST, CalendarEditDialogFragment.class, args);
                return true;
            }
            case R.id.add_google_task_list: {
                // The menu shows this entry only for exactly one task account, and the size check
                // repeats that rule so get(0) is that account.
                if (mTasklistAdapter != null && mTasklistAdapter.getTaskAccounts() != null &&
                        mTasklistAdapter.getTaskAccounts().size() == 1) {
                    Account account = mTasklistAdapter.getTaskAccounts().get(0);

                    if (account.getId() != null) {
                        Tasklist tasklist = new Tasklist();
                        tasklist.setAccountId(account.getId());
                        tasklist.setAccountName(account.getName());
                        tasklist.setAccountType(account.getType());

                        Bundle args = CalendarEditDialogFragment.createBundle(tasklist, true);
                        DialogActivity.open(this, REQUEST_ADD_TASKLIST, CalendarEditDialogFragment.class, args);
                        return true;
                    }
                }
                return true;
            }
            case R.id.add_google_calendar: {
                // The direct entry is shown only when all Google calendars belong to one account,
                // so the first Google calendar with an id yields that account; the online check
                // comes first because creating needs the network.
                if (!Util.isDeviceOnline(mActivity)) {
                    Toast.makeText(mActivity, R.string.connect_to_create_calendar, Toast.LENGTH_LONG).show();
                    return true;
                }

                for (BaseCollection collection : mCalendarAdapter.getItems()) {
                    if (collection.getId() != null && collection.getAccountType() != null &&
                            collection.getAccountType().equals("com.google")) {
                        String accountName = collection.getAccountName();

                        CalendarModel calendar = new CalendarModel();
                        calendar.setAccountId(accountName);
                        calendar.setAccountName(accountName);
                        calendar.setAccountType("com.google");

                        Bundle args = CalendarEditDialogFragment.createBundle(calendar, true);
                        DialogActivity.open(this, REQUEST_ADD_CALENDAR, CalendarEditDialogFragment.class, args);
                        return true;
                    }
                }
                return true;
            }
            case R.id.add_holidays_calendar: {
                Bundle args = HolidaysDialogFragment.createBundle(true);
                // The holiday dialogs use the literal codes 1440 and 1441, whose results reach the
                // catch-all branch of onActivityResult.
                DialogActivity.open(this, 1440, HolidaysDialogFragment.class, args);
                return true;
            }
            case R.id.add_school_holidays_calendar: {
                Bundle args = SchoolHolidaysDialogFragment.createBundle(true);
                DialogActivity.open(this, 1441, SchoolHolidaysDialogFragment.class, args);
                return true;
            }
            case R.id.add_account: {
                // Opens the system add-account screen; its result under REQUEST_ACCOUNT_SETTINGS
                // reloads accounts and starts a manual sync.
                Intent intent = new Intent("android.settings.ADD_ACCOUNT_SETTINGS");
                startActivityForResult(intent, REQUEST_ACCOUNT_SETTINGS);
                return true;
            }
            case R.id.add_collection_group: {
                // The current group count is passed so the dialog knows how many groups already
                // exist.
                Bundle args = CollectionGroupDialogFragment.createBundle(null, mCollectionGroupsCount, true);
                DialogActivity.open(this, REQUEST_ADD_COLLECTION_GROUP, CollectionGroupDialogFragment.class, args);
                return true;
            }
            case R.id.manage_master: {
                Bundle arg = ListPickerDialogFragment.createBundle(getString(R.string.select_master_account), mSyncedTaskAccountNames);
                DialogActivity.open(this, REQUEST_PICK_MASTER_ACCOUNT, ListPickerDialogFragment.class, arg);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This adapter fetches the items to a {@link android.widget.ListView} to show.
     */
    public static class ManageListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        /**
         * Rows are the items array followed by the account list: a position below the items length
         * maps to mItems, anything after to mAccounts at position minus that length. Items with an
         * id are view type 0, items without one 1; accounts with a type are 2, without one 3.
         */
        private BaseCollection[] mItems;
        private List<Account> mAccounts;
        private List<Account> mTaskAccounts;
        /**
         * Account whose row gets the check mark and no remove control; null means none.
         */
        private android.accounts.Account mMasterAccount;

        private MainActivity mActivity;
        private ManageFragment mFragment;
        private LayoutInflater mInflater;
        private FavoriteBarFragment.FavoriteBarAdapter mFavoriteBarAdapter;
        /**
         * Both default to true and nothing in this class changes them.
         */
        private boolean mShowEditButton = true;
        private boolean mShowFavButton = true;
        private boolean mHasContactsPermission;

        /**
         * Themed once per adapter so bind calls reuse the same drawables.
         */
        private Drawable mIcAdd;
        private Drawable mIcAddAccount;
        private Drawable mIcStar10;
        private Drawable mIcStar0;
        private boolean mRightToLeftLayout;

        /**
         * Resource ids resolved from theme attributes; bindView turns them into colors on each
         * bind.
         */
        private int mTextColorDeactivated;
        private int mTextColorActivated;
        private int mBackgroundTouch;

        /**
         * Static, so one counter is shared by all four adapters and survives as long as the class
         * is loaded; a newly starred row of any page gets the next number above it.
         */
        private static int sMaxFavoritePosition = -1;

        public ManageListAdapter(MainActivity activity, ManageFragment fragment, FavoriteBarFragment.FavoriteBarAdapter favoriteBarAdapter, boolean hasContactsPermission) {
            this.mActivity = activity;
            this.mFragment = fragment;
            this.mFavoriteBarAdapter = favoriteBarAdapter;
            this.mHasContactsPermission = hasContactsPermission;

            mInflater = LayoutInflater.from(activity);

            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = mActivity.getTheme();

            theme.resolveAttribute(R.attr.detail_event_title, typedValue, true);
            mTextColorActivated = typedValue.resourceId;

            theme.resolveAttribute(R.attr.detail_card_headline, typedValue, true);
            mTextColorDeactivated = typedValue.resourceId;

            Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.ic_add_24dp);
            mIcAdd = Util.getThemeDrawable(activity, drawable);

            drawable = ContextCompat.getDrawable(activity, R.drawable.ic_adduser_24dp);
            mIcAddAccount = Util.getThemeDrawable(activity, drawable);

            drawable = ContextCompat.getDrawable(activity, R.drawable.ic_star_outline_24dp);
            mIcStar0 = Util.getThemeDrawable(activity, drawable);

            drawable = ContextCompat.getDrawable(activity, R.drawable.ic_star_24dp);
            mIcStar10 = Util.getThemeDrawable(activity, drawable);

            theme.resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
            mBackgroundTouch = typedValue.resourceId;

            // Cached once; RTL layouts get right-to-left text direction and mirrored padding in
            // the binders.
            mRightToLeftLayout = activity.getResources().getConfiguration().getLayoutDirection() ==
                    View.LAYOUT_DIRECTION_RTL;
        }

        /**
         * Set the items to display in the list. Item may be tasklists, accounts, calendars or collection groups.
         * @param items The new items to display.
         * @param maxFavorite The highest favorite position to compute new favorite node position (db).
         */
        public void setItems(BaseCollection[] items, int maxFavorite) {
            // The counter is only ever raised, so removing favorites never lowers it and new stars
            // always get a number above any seen before. Example: calendars report 3 and tasklists
            // 5, leaving 5, and the next star on any page gets 6.
            sMaxFavoritePosition = Math.max(maxFavorite, sMaxFavoritePosition);

            mItems = items;
            notifyDataSetChanged();
        }

        public BaseCollection[] getItems() {
            return mItems;
        }

        /**
         * Does not notify the list; in this file task accounts only feed the options menu and the
         * menu handler.
         */
        public void setTaskAccounts(List<Account> taskAccounts) {
            mTaskAccounts = taskAccounts;
        }

        public List<Account> getTaskAccounts() {
            return mTaskAccounts;
        }

        /**
         * Set the accounts to display together with the items in the list.
         * @param accounts List of accounts to display (google, local, etc.).
         * @param masterAccount The account master which is currently set in case of huawei master sync.
         */
        public void setAccounts(List<Account> accounts, android.accounts.Account masterAccount) {
            // Notifies the list because account rows are part of getCount and the rendered rows.
            mAccounts = accounts;
            mMasterAccount = masterAccount;
            notifyDataSetChanged();
        }

        public List<Account> getAccounts() {
            return mAccounts;
        }

        @Override
        public int getViewTypeCount() {
            return 4;
        }

        @Override
        public int getCount() {
            // Items first, then accounts; either part may be null and counts as empty.
            return (mItems != null ? mItems.length : 0) + (mAccounts != null ? mAccounts.size() : 0);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public Object getItem(int position) {
            // getItem, getItemId, getItemViewType and getHeaderId index mItems directly, so they
            // expect setItems to have been called; only getCount treats a null array as empty.
            if (position < mItems.length) {
                return mItems[position];
            } else {
                return mAccounts.get(position - mItems.length);
            }
        }

        @Override
        public long getItemId(int position) {
            // Items use their own hashCode. Accounts use the hash of their id, and accounts
            // without an id use position + 10000, so an empty account at position 7 gets id 10007.
            if (position < mItems.length) {
                return mItems[position].hashCode();
            }

            String id = mAccounts.get(position - mItems.length).getId();
            return id != null ? id.hashCode() : position + 10000;
        }

        @Override
        public int getItemViewType(int position) {
            // Example from the Google tasklist page: a real tasklist is type 0, the synthetic add
            // row without id type 1, and the trailing empty Account without type type 3.
            if (position < mItems.length) {
                if (mItems[position].getId() != null) {
                    return 0;
                } else {
                    return 1;
                }
            } else {
                if (mAccounts.get(position - mItems.length).getType() != null) {
                    return 2;
                } else {
                    return 3;
                }
            }
        }

        /**
         * Fills the view with the item data.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);

            // Recycled views are reused as they are; the list only passes back views of the same
            // type, so the layout chosen here always matches the binder picked below.
            if (convertView == null) {
                int id = R.layout.fragment_manage_item;
                switch (viewType) {
                    case 1:
                    case 3:
                        id = R.layout.fragment_manage_addcalendar;
                        break;
                    case 2:
                        id = R.layout.fragment_manage_account;
                        break;

                }
                convertView = mInflater.inflate(id, parent, false);
            }
            viewType = getItemViewType(position);
            Object object = getItem(position);

            // Type 2 is a real account row; types 1 and 3 are add or label rows sharing one
            // layout; type 0 is a collection row with checkbox, star and edit button.
            if (viewType == 2) {
                bindAccountView((Account) object, convertView);
            } else if (viewType == 1 || viewType == 3) {
                bindAddView(position, object, convertView);
            } else {
                bindView((BaseCollection) object, convertView);
            }

            return convertView;
        }

        @SuppressLint("NewApi")
        private void bindAccountView(Account account, View view) {
            IconImageView accountIcon = (IconImageView) view.findViewById(R.id.manage_account_icon);
            TextView headerText = (TextView) view.findViewById(R.id.manage_account_name);
            ImageView accountRemove = (ImageView) view.findViewById(R.id.manage_account_remove);

            if (mRightToLeftLayout) {
                headerText.setTextDirection(View.TEXT_DIRECTION_RTL);
            }

            boolean isBirthdayAccount = account instanceof BirthdayAccount;

            headerText.setText(isBirthdayAccount ? ((BirthdayAccount) account).getName(mActivity) :
                    account.getName());

            // hide empty account and show checkmark for master
            if (account.getId() != null && account.getName() != null
                    && mMasterAccount != null && account.getName().equals(mMasterAccount.name)) {
                accountIcon.setVisibility(View.VISIBLE);
                accountRemove.setVisibility(View.GONE);
                view.setOnClickListener(null);
            } else {
                // Empty accounts and hidden birthday accounts show the icon; every other account
                // shows the remove control.
                if (account.getId() == null ||
                        (isBirthdayAccount && !((BirthdayAccount) account).isVisible())) {
                    accountIcon.setVisibility(View.VISIBLE);
                    accountRemove.setVisibility(View.GONE);
                } else {
                    accountIcon.setVisibility(View.GONE);
                    accountRemove.setVisibility(View.VISIBLE);
                }
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Birthday rows toggle their visibility and save it; accounts with an id
                        // ask for delete confirmation with the account JSON as payload, answered
                        // under REQUEST_DELETE_ACCOUNT; empty accounts start sign-in.
                        if (account instanceof BirthdayAccount) {
                            ((BirthdayAccount) account).setVisible(!((BirthdayAccount) account).isVisible());
                            ((BirthdayAccount) account).save(mActivity);
                        } else if (account.getId() != null) {
                            String output = Util.getGson().toJson(account);
                            Bundle args = MessageDialogFragment.createBundle(mActivity.getString(R.string.delete_account),
                                    mActivity.getString(R.string.delete_account_message),
                                    mActivity.getString(R.string.yes),
                                    mActivity.getString(R.string.no));
                            DialogActivity.open(mFragment, REQUEST_DELETE_ACCOUNT, MessageDialogFragment.class, args, output);
                        } else {
                            mFragment.startLogin(account);
                        }
                    }
                });
            }
        }

        @SuppressLint("NewApi")
        private void bindAddView(int position, final Object item, View view) {
            // Every bind restores clickability and the touch background first, because a recycled
            // view may come from a label row that was made unclickable below.
            LinearLayout addItemLayout = (LinearLayout) view.findViewById(R.id.manage_header_additem_layout);
            addItemLayout.setClickable(true);
            addItemLayout.setBackgroundResource(mBackgroundTouch);

            IconImageView addItemIcon = (IconImageView) view.findViewById(R.id.manage_header_additem_icon);
            addItemIcon.setVisibility(View.VISIBLE);
            addItemIcon.setImageDrawable(mIcAdd);

            IconTextView addItemText = (IconTextView) view.findViewById(R.id.manage_header_additem_text);

            if (item instanceof Tasklist) {
                if ("LOCAL".equals(((Tasklist) item).getAccountType())) {
                    addItemText.setText(R.string.add_new_local_tasklist);
                } else {
                    addItemText.setText(R.string.add_new_tasklist);
                }
            } else if (item instanceof CalendarModel) {
                CalendarModel calendarModel = (CalendarModel) item;
                // Checks run in order: Google type first, then the holidays and school-holidays
                // account ids, and anything else counts as local.
                if (calendarModel.getAccountType() != null &&
                        calendarModel.getAccountType().equals("com.google")) {
                    addItemText.setText(R.string.add_new_google_calendar);
                } else if (calendarModel.getAccountId() != null && calendarModel.getAccountId().equals("holidays_account")) {
                    addItemText.setText(R.string.add_new_holidays_calendar);
                } else if (calendarModel.getAccountId() != null && calendarModel.getAccountId().equals("school_holidays")) {
                    addItemText.setText(R.string.add_school_holidays_calendar);
                } else {
                    addItemText.setText(R.string.add_new_local_calendar);
                }
            } else if (item instanceof CollectionGroup) {
                // The second-to-last row is the hint placeholder only when no groups exist, as
                // built by loadCollectionGroups; it shows plain text without an icon.
                if (position == getCount() - 2) {
                    addItemText.setText(R.string.group_hint);
                    addItemIcon.setVisibility(View.GONE);
                    addItemText.setAllCaps(false);
                } else {
                    addItemText.setText(R.string.add_new_group);
                    addItemText.setAllCaps(true);
                }
            } else if (position < getCount() - 1) {
                if (item instanceof BirthdayAccount) {
                    if (SettingsHelper.Birthday.isBirthdayCalendarCreated(mActivity)) {
                        addItemText.setText(mActivity.getString(R.string.select_accounts));
                        addItemLayout.setClickable(false);
                        addItemLayout.setBackground(null);
                    } else {
                        addItemText.setText(Util.fromHtml(mActivity.getString(R.string.add_birthday_calendar_description)));
                        addItemText.setAllCaps(false);
                        addItemLayout.setClickable(false);
                        addItemLayout.setBackground(null);
                    }
                } else {
                    addItemText.setText(mActivity.getString(R.string.add_account_description));
                }
                addItemIcon.setVisibility(View.GONE);
            } else {
                // The last row is the action row: show/hide birthdays or add the birthday
                // calendar, the contacts-permission description for the account named
                // no_contact_permission_granted without contacts access, otherwise add account
                // with the add-user icon.
                if (item instanceof BirthdayAccount) {
                    if (SettingsHelper.Birthday.isBirthdayCalendarCreated(mActivity)) {
                        addItemText.setText(R.string.birthdays_show_hide);
                        addItemIcon.setVisibility(View.GONE);
                    } else {
                        addItemText.setText(R.string.add_birthday_calendar);
                    }
                } else if (!mHasContactsPermission && item instanceof Account &&
                        ((Account) item).getName() != null && "no_contact_permission_granted".equals(((Account) item).getName())) {
                    addItemText.setText(mActivity.getString(R.string.permission_contacts_add_account_description));
                    addItemIcon.setVisibility(View.GONE);
                } else {
                    addItemText.setText(R.string.add_account_description);
                    addItemIcon.setImageDrawable(mIcAddAccount);
                }
            }

            // The listener is attached only to rows still clickable after the branches above, so
            // the label rows get none.
            if (addItemLayout.isClickable()) {
                addItemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Before the birthday calendar exists, a click on a birthday row queues
                        // the job that creates it; the job service is given the activity and true.
                        if (item instanceof BirthdayAccount &&
                                !SettingsHelper.Birthday.isBirthdayCalendarCreated(mActivity)) {
                            UpdateBirthdaysJobService.enqueueWork(mActivity, true);
                        } else if (item instanceof BaseCollection) {
                            if (((BaseCollection) item).getAccountId().equals("collection_groups")) {
                                // Group count excludes the add row, and a lone placeholder row
                                // counts as none. Example: no groups gives getCount() 2, count 1,
                                // row 0 without id, so 0 is passed; three groups give 3.
                                int count = getCount() - 1;
                                if (count == 1 && ((BaseCollection) getItem(0)).getId() == null) {
                                    count = 0;
                                }
                                Bundle args = CollectionGroupDialogFragment.createBundle(((BaseCollection) item).getId(), count);
                                DialogActivity.open(mFragment, REQUEST_ADD_COLLECTION_GROUP, CollectionGroupDialogFragment.class, args);
                            } else if (((BaseCollection) item).getAccountId().equals("holidays_account")) {
                                Bundle args = HolidaysDialogFragment.createBundle(false);
                                DialogActivity.open(mFragment, 1440, HolidaysDialogFragment.class, args);
                            } else if (((BaseCollection) item).getAccountId().equals("school_holidays")) {
                                Bundle args = SchoolHolidaysDialogFragment.createBundle(false);
                                DialogActivity.open(mFragment, 1441, SchoolHolidaysDialogFragment.class, args);
                            } else if (item instanceof CalendarModel && ((CalendarModel) item).getAccountType().equals("com.google")) {
                                // Adding to a Google calendar account needs the network, so
                                // offline only a toast is shown.
                                if (!Util.isDeviceOnline(mActivity)) {
                                    Toast.makeText(mActivity, R.string.connect_to_create_calendar, Toast.LENGTH_LONG).show();
                                    return;
                                }

                                Bundle args = CalendarEditDialogFragment.createBundle((BaseCollection) item, false);
                                DialogActivity.open(mFragment, REQUEST_ADD_CALENDAR, CalendarEditDialogFragment.class, args);
                            } else {
                                Bundle args = CalendarEditDialogFragment.createBundle((BaseCollection) item, false);
                                DialogActivity.open(mFragment, REQUEST_ADD_TASKLIST, CalendarEditDialogFragment.class, args);
                            }
                        } else if (position == getCount() - 1) {
                            if (item instanceof BirthdayAccount) {
                                Bundle bundle = BirthdayFragment.getBundle(null, true);
                                mActivity.changeNavigation(9, true, true, bundle);
                            } else if (!mHasContactsPermission && item instanceof Account &&
                                    ((Account) item).getName() != null &&
                                    "no_contact_permission_granted".equals(((Account) item).getName())) {
                                if (PermissionGroupHelper.hasContactsPermission(mActivity)) {
                                    mFragment.loadAccounts();
                                } else if (mActivity.mContactsPermissionGroupHandler != null) {
                                    mActivity.mContactsPermissionGroupHandler.requestPermissionAfterEducation();
                                }
                            } else {
                                // The chooser is limited to com.google accounts and always
                                // prompts; the picked name comes back under REQUEST_ACCOUNT_LOGIN.
                                Intent intent = AccountManager.newChooseAccountIntent(null,
                                        null,
                                        new String[]{"com.google"},
                                        true, null, null, null, null);
                                mFragment.startActivityForResult(intent, REQUEST_ACCOUNT_LOGIN);
                            }
                        }
                    }
                });
            }
        }

        private void bindView(final BaseCollection item, View view) {
            final ColorCheckbox checkBox = (ColorCheckbox) view.findViewById(R.id.manage_item_checkbox);
            TextView text = (TextView) view.findViewById(R.id.manage_item_name);
            final ImageButton favButton = (ImageButton) view.findViewById(R.id.manage_item_favorite);
            ImageButton editButton = (ImageButton) view.findViewById(R.id.manage_item_edit);
            // In RTL layouts the text is set right to left and the row padding moves to the end
            // side.
            if (mRightToLeftLayout) {
                text.setTextDirection(View.TEXT_DIRECTION_RTL);
                LinearLayout layout = (LinearLayout) view.findViewById(R.id.manage_item_layout);
                int padding = (int) mActivity.getResources().getDimension(R.dimen.agenda_item_padding);
                layout.setPaddingRelative(0, layout.getPaddingTop(), padding, layout.getPaddingBottom());
            }

            editButton.setVisibility(mShowEditButton ? View.VISIBLE : View.GONE);

            text.setText(item.getName());

            // Visible rows use the activated text color, hidden ones the deactivated color, and
            // the checkbox takes the collection's own color.
            checkBox.setTextColor(mActivity.getResources().getColor((item.isVisible()) ? mTextColorActivated : mTextColorDeactivated));
            checkBox.setBackgroundColor(item.getColor());
            checkBox.setCheckboxSize(mActivity.getResources().getDimensionPixelSize(R.dimen.manage_calendar_checkbox));
            checkBox.setChecked(item.isVisible());

            // Toggles visibility from the checkbox's current state, updates the favorite bar and
            // saves, passing false to both calls; the star handler below passes true to
            // updateCalendar.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.setVisible(!checkBox.isChecked());
                    checkBox.setChecked(item.isVisible());
                    mFavoriteBarAdapter.updateCalendar(item, false);
                    item.save(mActivity, false);
                }
            });

            favButton.setImageDrawable((item.getFavorite() != -1) ? mIcStar10 : mIcStar0);
            favButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starring takes the next number from the shared counter and also makes the
                    // row visible; unstarring stores -1. Example: with the counter at 5 a star
                    // stores 6.
                    if (item.getFavorite() == -1) {
                        sMaxFavoritePosition += 1;
                        item.setFavorite(sMaxFavoritePosition);
                        item.setVisible(true);
                    } else {
                        item.setFavorite(-1);
                    }
                    favButton.setImageDrawable((item.getFavorite() != -1) ? mIcStar10 : mIcStar0);
                    mFavoriteBarAdapter.updateCalendar(item, true);
                    item.save(mActivity, false);
                }
            });

            if (mShowFavButton) {
                favButton.setVisibility(View.VISIBLE);
            } else {
                favButton.setVisibility(View.GONE);
            }

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Groups open the group dialog with count 0; every other collection opens the
                    // edit dialog, whose result arrives under REQUEST_ADD_TASKLIST.
                    if (item instanceof CollectionGroup) {
                        Bundle args = CollectionGroupDialogFragment.createBundle(item.getId(), 0);
                        DialogActivity.open(mFragment, REQUEST_ADD_COLLECTION_GROUP, CollectionGroupDialogFragment.class, args);
                    } else {
                        Bundle args = CalendarEditDialogFragment.createBundle(item, false);
                        DialogActivity.open(mFragment, REQUEST_ADD_TASKLIST, CalendarEditDialogFragment.class, args);
                    }
                }
            });
        }

        @Override
        public long getHeaderId(int position) {
            // Local-account items are split into three sections by account-name prefix, other
            // items are grouped by account name, and every account row returns -1, so all account
            // rows share one trailing header. Non-local items must have a non-null account name,
            // since hashCode is called on it.
            if (position < mItems.length) {
                BaseCollection item = mItems[position];
                if (item.isLocalCalendarAccount()) {
                    if (item.getAccountName() != null && item.getAccountName().startsWith("holidays_account")) {
                        return "holidays_account".hashCode();
                    }
                    else if (item.getAccountName() != null && item.getAccountName().startsWith("school_holidays")) {
                        return "school_holidays".hashCode();
                    } else {
                        return CalendarContract.ACCOUNT_TYPE_LOCAL.hashCode();
                    }
                }
                return item.getAccountName().hashCode();
            }

            return -1;
        }

        /**
         * Builds the header view with the account name and, for Google task accounts, a remove button.
         * The divider is hidden for the first header.
         */
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            // A new header is inflated on every call and convertView is not reused.
            LinearLayout headerLayout = (LinearLayout) mInflater.inflate(R.layout.fragment_manage_header, parent, false);

            if (getCount() == 0) {
                return headerLayout;
            }

            TextView headerText = (TextView) headerLayout.findViewById(R.id.manage_header_text);
            if (mRightToLeftLayout) {
                headerText.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
            IconImageButton removeButton = (IconImageButton) headerLayout.findViewById(R.id.manage_account_header_remove);

            // Item headers are named after the collection type or account; Google tasklist
            // sections also get a remove button that asks to delete the whole account.
            if (position < mItems.length) {
                BaseCollection item = mItems[position];

                if (item instanceof CollectionGroup) {
                    headerText.setText(mActivity.getString(R.string.groups_header));
                    removeButton.setVisibility(View.GONE);
                } else if (item.getAccountName() != null && item.getAccountName().equals("local_account")) {
                    headerText.setText(mActivity.getString(R.string.local_calendar));
                    removeButton.setVisibility(View.GONE);
                } else if (item.getAccountName() != null && item.getAccountName().startsWith("holidays_account")) {
                    headerText.setText(mActivity.getString(R.string.holidays));
                    removeButton.setVisibility(View.GONE);
                } else if (item.getAccountName() != null && item.getAccountName().startsWith("school_holidays")) {
                    headerText.setText(mActivity.getString(R.string.school_holidays));
                    removeButton.setVisibility(View.GONE);
                } else {
                    // Birthday types are titled with the display name of a BirthdayAccount built
                    // from their account name and type.
                    headerText.setText(item instanceof BirthdayType ? new BirthdayAccount(item.getAccountName(),
                            item.getAccountType()).getName(mActivity) : item.getAccountName());
                    if (item instanceof Tasklist && item.getAccountType() != null &&
                            item.getAccountType().equals("com.google")) {
                        removeButton.setVisibility(View.VISIBLE);
                        removeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Account account = new Account();
                                account.setId(item.getAccountId());
                                account.setType(item.getAccountType());
                                account.setName(item.getAccountName());
                                if (account.getId() != null) {
                                    String output = Util.getGson().toJson(account);
                                    Bundle args = MessageDialogFragment.createBundle(mActivity.getString(R.string.delete_account),
                                            mActivity.getString(R.string.delete_account_message),
                                            mActivity.getString(R.string.yes),
                                            mActivity.getString(R.string.no));
                                    DialogActivity.open(mFragment, REQUEST_DELETE_ACCOUNT, MessageDialogFragment.class, args, output);
                                }
                            }
                        });
                    } else {
                        removeButton.setVisibility(View.GONE);
                    }
                }
            } else {
                // The header of the account rows takes its title from the first account: the
                // birthday import title on the birthday page, the add-account title elsewhere.
                if (mAccounts != null && mAccounts.get(0) != null && mAccounts.get(0) instanceof BirthdayAccount) {
                    headerText.setText(R.string.birthday_calendar_import_title);
                } else {
                    headerText.setText(R.string.add_new_account);
                }
                removeButton.setVisibility(View.GONE);
            }

            View divider = headerLayout.findViewById(R.id.manage_account_divider);
            // The first header hides its divider so the list does not start with a line.
            if (position == 0) {
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }

            return headerLayout;
        }

        public void setHasContactsPermission(boolean hasContactsPermission) {
            mHasContactsPermission = hasContactsPermission;
        }

    }

    private void startLogin(Account account) {
        // A dialog that is already showing, as on the retry after consent, is kept, so
        // mProgressStart keeps the first start time.
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage(getString(R.string.login));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            mProgressStart = System.currentTimeMillis();
        }

        mAccount = account;
        // The account is remembered before the task starts so a consent round trip can restart the
        // login with it.
        new GoogleLoginAsyncTask().execute(account);
    }

    private void hideProgressDialog() {
        // The dialog stays up at least one second from mProgressStart. Example: shown 300 ms ago
        // gives a delay of 700 ms; shown 1500 ms ago gives -500, clamped to 0.
        final long delta = 1000 - (System.currentTimeMillis() - mProgressStart);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }, Math.max(delta, 0));
    }

    @SuppressLint("StaticFieldLeak")
    private class GoogleLoginAsyncTask extends AsyncTask<Account, Account, Exception> {

        @Override
        protected Exception doInBackground(Account... params) {
            Account bizCalaccount = params[0];
            // A null account counts as success, so finishTaskLogin just reloads accounts and
            // tasklists.
            if (bizCalaccount == null) {
                return null;
            }

            // get an auth token for the tasks scope
            Bundle opts = new Bundle();
            opts.putBoolean("suppressProgressScreen", true);
            android.accounts.Account account = new android.accounts.Account(bizCalaccount.getName(), GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
            String accessToken;
            try {
                // UserRecoverableAuthException is returned on its own so finishTaskLogin can
                // launch its consent intent; any other auth or I/O failure ends the login with an
                // error message.
                accessToken = GoogleAuthUtil.getToken(mActivity, account, "oauth2:https://www.googleapis.com/auth/tasks", opts);
            } catch (UserRecoverableAuthException e) {
                return e;
            } catch (GoogleAuthException | IOException e) {
                return e;
            }

            try {
                // A tasklists list call checks that the token works with the Tasks API. On 401 the
                // cached token is cleared and a new one requested, and if that succeeds the flow
                // continues to store the account; other HTTP and I/O errors end the login.
                GoogleSyncRunner.getService(accessToken).tasklists().list().execute();
            } catch (GoogleJsonResponseException e) {
                if (e.getStatusCode() == 401) {
                    // clear the cached access token and request a new one
                    try {
                        GoogleAuthUtil.clearToken(mActivity, accessToken);
                        GoogleAuthUtil.getToken(mActivity, account, "oauth2:https://www.googleapis.com/auth/tasks", opts);
                    } catch (UserRecoverableAuthException e2) {
                        return e2;
                    } catch (GoogleAuthException | IOException e2) {
                        return e2;
                    }
                } else {
                    return e;
                }
            } catch (IOException e) {
                return e;
            }

            // login successful, insert the account into the db
            bizCalaccount.setId(Util.makeSHA1Hash(bizCalaccount.getName()));

            try {
                mActivity.getContentResolver().insert(TasksContract.Accounts.CONTENT_URI, bizCalaccount.
                        toValues());
            } catch (SQLiteConstraintException e) {
                Uri uri = TasksContract.Accounts.CONTENT_URI.buildUpon().appendPath
                        (bizCalaccount.getId()).build();
                mActivity.getContentResolver().update(uri, bizCalaccount.
                        toValues(), null, null);
            }

            // enable sync
            AccountManager accountManager = AccountManager.get(mActivity);
            android.accounts.Account dummyAccount;
            android.accounts.Account[] dummyAccounts = accountManager.getAccountsByType("com.welmerel.bizcal.huawei");
            // A single account of the sync type is used: the first existing one, or a new
            // placeholder named Sync Account that gets automatic and periodic sync. If the
            // placeholder cannot be added an IOException is returned, which shows the try-again
            // message.
            if (dummyAccounts.length == 0) {
                dummyAccount = new android.accounts.Account("Sync Account", "com.welmerel.bizcal.huawei");

                if (accountManager.addAccountExplicitly(dummyAccount, null, new Bundle())) {
                    ContentResolver.setSyncAutomatically(dummyAccount, "com.welmerel.bizcal.huawei.provider", true);
                    SyncUtil.setPeriodicSync(Settings.Maintenance.getSyncPeriodicFrequency(mActivity));
                } else {
                    return new IOException();
                }
            } else {
                dummyAccount = dummyAccounts[0];
            }

            // Requests a manual, expedited sync on that account so the new account's data arrives
            // without waiting for the periodic schedule.
            Bundle bundle = new Bundle();
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            ContentResolver.requestSync(dummyAccount, "com.welmerel.bizcal.huawei.provider", bundle);

            return null;
        }

        @Override
        protected void onPostExecute(Exception result) {
            finishTaskLogin(result);
        }
    }

    /**
     * Chooses the action after the google login: ask the user for consent, <tt>hideProgressDialog</tt>, reload the accounts or show an error message
     * @param e The exception that was thrown during the login-process.
     */
    private void finishTaskLogin(Exception e) {
        // When consent is needed the progress dialog stays up and mAccount stays set, because the
        // RC_ACCOUNT_LOGIN result either restarts the login or ends it.
        if (e instanceof UserRecoverableAuthException) {
            startActivityForResult(((UserRecoverableAuthException) e).getIntent(), RC_ACCOUNT_LOGIN);
        } else {
            if (mProgressDialog != null) {
                hideProgressDialog();
                mAccount = null;
            }

            // Success reloads accounts and tasklists; a failure is logged and shown in a snackbar,
            // with the try-again text for IOException and a generic error otherwise.
            if (e == null) {
                loadAccounts();
                loadTasklists();
            } else {
                LogUtil.logException(e);
                String errorMsg = getString(e instanceof IOException ? R.string.error_try_again : R.string.error);
                Snackbar.make(mActivity.getWindow().getDecorView().findViewById(android.R.id.content),
                        errorMsg, Snackbar.LENGTH_LONG).show();
            }
        }
    }


    @Override
    public void showRationaleMessage(String[] permissions) {
        // not needed since there is already a button to allow the permission
    }

    @Override
    public void permissionGranted(String[] permissions) {
        // Only a grant of the contacts group counts; the flag and the tasklist adapter are updated
        // before reloading accounts so the permission row is drawn as an ordinary add-account row.
        if (permissions != null && Arrays.equals(permissions, PermissionGroup.CONTACTS)) {
            // refresh accounts
            mHasContactsPermission = true;
            mTasklistAdapter.setHasContactsPermission(true);
            loadAccounts();
        }
    }

    @Override
    public void showSystemSettingsMessage(String[] permissions, Intent intent) {
        // not needed since there is already a button to grant permission
    }

    @Override
    public int getFragmentPosition() {
        // Fixed value returned to BaseContentFragment for this screen.
        return 11;
    }

    @Override
    public int showFavoriteBar() {
        return 0;
    }

    @Override
    public boolean showMainMenu() {
        return false;
    }

    @Override
    public boolean showUpIndicator() {
        return true;
    }

    @Override
    public void updateShownTime(boolean scroll, boolean animate) {
    }

    public class ManageAdapter extends PagerAdapter {

        private LayoutInflater mInflater;
        private boolean mRightToLeftLayout;

        public ManageAdapter() {
            mInflater = LayoutInflater.from(mActivity);
            mRightToLeftLayout = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }

        @Override
        public int getCount() {
            // Four fixed pages in the order calendars, tasklists, birthdays, groups; getPageTitle
            // and instantiateItem map positions in that same order.
            return 4;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (mRightToLeftLayout) {
                // In RTL layouts positions are mirrored, so with four pages position 3 shows the
                // calendars and position 0 the groups.
                position = getCount() - position - 1;
            }
            return getString(position == 0 ? R.string.calendars : (position == 1 ? R.string.tasklists : (position == 2 ? R.string.birthdays : R.string.groups)));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (mRightToLeftLayout) {
                position = getCount() - position - 1;
            }

            View viewPagerItem = mInflater.inflate(R.layout.fragment_manage_list, container, false);
            // The inflated page itself is returned as the key, which is why isViewFromObject can
            // compare by identity.
            container.addView(viewPagerItem);

            StickyListHeadersListView listView = (StickyListHeadersListView) viewPagerItem.findViewById(R.id.manage_list);

            listView.setAdapter(position == 0 ? mCalendarAdapter : (position == 1 ? mTasklistAdapter : (position == 2 ? mBirthdayAdapter : mCollectionGroupsAdapter)));
            // Headers scroll with the list instead of staying pinned at the top.
            listView.setAreHeadersSticky(false);
            return viewPagerItem;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key returned by instantiateItem is the page view, so it can be removed directly.
            container.removeView((View) object);
        }
    }
}
