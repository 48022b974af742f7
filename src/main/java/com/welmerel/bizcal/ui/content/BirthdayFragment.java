/*
 * Shows saved birthdays and anniversaries in a list with sticky headers, with a toolbar spinner
 * that picks date, name or age sorting and a menu arrow that flips the direction inside that
 * group. Two loaders watch the birthday-type and birthday content URIs; the second one's later
 * results call loadBirthdays, which starts a FillBirthdayAdapter task that queries the provider,
 * possibly in two passes around an anchor item, and feeds batches of rows into BirthdayAdapter
 * while keeping the scroll position. The fragment arguments hold the anchor, the scroll offset and
 * the selection state between onPause and the next onActivityCreated. Linking a contact goes from
 * the contact picker to a list picker and then to EditActivity, and permission requests are routed
 * through the activity's contacts permission handler.
 */
package com.welmerel.bizcal.ui.content;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welmerel.bizcal.data.birthday.LoadBirthdayParams;
import com.welmerel.bizcal.data.birthday.UpdateBirthdaysJobService;
import com.welmerel.bizcal.data.model.LinkedContact;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.birthday.BirthdayType;
import com.welmerel.bizcal.data.ops.BirthdayLoaderHelper;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.permissions.ContactsPermissionGroupHandler;
import com.welmerel.bizcal.permissions.PermissionGroup;
import com.welmerel.bizcal.permissions.PermissionGroupHandlerCallback;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.BaseContentFragment;
import com.welmerel.bizcal.ui.EditActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.ListPickerDialogFragment;
import com.welmerel.bizcal.ui.dialogs.PermissionDialogFragment;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class BirthdayFragment extends BaseContentFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnTouchListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        AdapterView.OnItemSelectedListener, PermissionGroupHandlerCallback {

    /**
     * The running list-filling task; every new load cancels it before starting another, and
     * onPause cancels it as well.
     */
    private FillBirthdayAdapter fillTask;
    private MainActivity mActivity;
    private BirthdayAdapter mAdapter;
    private StickyListHeadersListView mListView;
    private View mEmptyView, mLoadingView;
    private TextView mEmptyTextView;
    /**
     * Current sort mode, one of 1 to 6: 1/2 belong to the date spinner entry, 3/4 to name and 5/6
     * to age. The lower value of each pair shows the down arrow and the higher one the up arrow.
     */
    private int mSortOrder;
    /**
     * mRestoreTop is a pixel offset for the first visible row, used once by the next progress
     * update and then reset to 0. mClickedMenuItem remembers which action (12, 13 or 14) should
     * run once the contacts permission is granted.
     */
    private int mRestoreTop, mClickedMenuItem;

    /**
     * While true, the adapter's action mode was started for picking single items, either from the
     * menu entry or from the "startIndividualSelection" argument.
     */
    public boolean mOnlyIndividualSelection = false;
    /**
     * These three fields remember the last direction chosen for each spinner entry, so switching
     * back to an entry restores its direction. The defaults are the lower value of each pair.
     */
    protected int mDateMode = 1;
    protected int mNameMode = 3;
    protected int mAgeMode = 5;
    /**
     * Set before the loaders start so that the first birthday-loader result is ignored, because
     * onActivityCreated already starts a fill itself.
     */
    private boolean mFirstLoad;

    private Spinner mSpinner;
    private BirthdaySpinnerAdapter mSpinnerAdapter;

    private View mEmptyViewArrow;

    /**
     * These hold the contact and its birthdays found after the contact picker returns (request
     * 3452), so the list-picker result (request 5421) can map the chosen row back to one of them.
     */
    private ArrayList<Birthday> mDialogBirthdays;
    private LinkedContact mDialogLinkedContact;


    /**
     * Builds the arguments for a new instance: the anchor birthday is stored as JSON so
     * onActivityCreated can scroll to it, and the flag starts single-item selection.
     */
    public static Bundle getBundle(Birthday firstVisibleBirthday, boolean individualSelection) {
        Bundle args = new Bundle();
        args.putBoolean("startIndividualSelection", individualSelection);
        if (firstVisibleBirthday != null) {
            args.putString("firstVisibleBirthday", Util.getGson().toJson(firstVisibleBirthday));
        }
        return args;
    }

    /**
     * The arguments bundle always exists, because onPause clears it and writes into it without a
     * null check.
     */
    public BirthdayFragment() {
        setArguments(new Bundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This cast requires the host to be a MainActivity; every later use of mActivity relies on
        // it.
        mActivity = (MainActivity) getActivity();

        // Registers a handler bound to this fragment on the activity, so permission results from
        // the contacts group arrive at the PermissionGroupHandlerCallback methods below.
        mActivity.mContactsPermissionGroupHandler = new ContactsPermissionGroupHandler(mActivity, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_birthday, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without calendar permission nothing is set up, so the list, adapter and spinner stay
        // null; onPause and the other callbacks null-check them for this case.
        if (!PermissionGroupHelper.hasCalendarPermission(mActivity)) {
            return;
        }
        Birthday firstVisibleBirthday = null;

        Bundle adapterSavedInstanceState = null;
        // These values were written by onPause, so coming back to this fragment restores the
        // anchor item, its pixel offset, the selection mode and the adapter's selected ids.
        if (getArguments() != null) {
            String firstVisibleBirthdayJson = getArguments().getString("firstVisibleBirthday");
            if (firstVisibleBirthdayJson != null) {
                firstVisibleBirthday = Util.getGson().fromJson(firstVisibleBirthdayJson, Birthday.class);
            }
            mRestoreTop = getArguments().getInt("firstVisibleBirthdayTop", 0);
            mOnlyIndividualSelection = getArguments().getBoolean("individualSelection");
            adapterSavedInstanceState = getArguments().getBundle("adapter");
        }

        View root = getView();
        if (root != null) {
            mListView = root.findViewById(R.id.birthday_list);

            mEmptyView = root.findViewById(R.id.birthdays_empty);
            mEmptyTextView = root.findViewById(R.id.birthdays_empty_textview);
            mEmptyTextView.setVisibility(View.GONE);
            mEmptyViewArrow = root.findViewById(R.id.birthdays_empty_arrow);
            mEmptyViewArrow.setVisibility(View.GONE);
            mLoadingView = root.findViewById(R.id.birthdays_progress);
        }

        mAdapter = new BirthdayAdapter(mActivity, this);
        // A saved action mode takes priority over the start flag: the selected ids are restored
        // before action mode restarts, so the rows show as checked again.
        if (adapterSavedInstanceState != null && adapterSavedInstanceState.getBoolean("actionMode", false)) {
            mAdapter.restoreSelectedIds(adapterSavedInstanceState);
            mAdapter.startActionMode(false);
        } else if (getArguments() != null && getArguments().getBoolean("startIndividualSelection", false)) {
            mOnlyIndividualSelection = true;
            mAdapter.startActionMode(false);
        }

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnTouchListener(this);
        mListView.setAreHeadersSticky(true);
        mListView.setEmptyView(mEmptyView);

        // Loader 0 reads birthday types; onLoadFinished then restarts loader 1 for the birthdays.
        // A fresh start uses the stored sort setting, while a recreated one restores all four sort
        // values from the instance state.
        mFirstLoad = true;
        if (savedInstanceState == null) {
            mSortOrder = SettingsHelper.Birthday.getBirthdaySortOrder(mActivity);
            getLoaderManager().initLoader(0, null, this);
        } else {
            mSortOrder = savedInstanceState.getInt("sort_order");
            mDateMode = savedInstanceState.getInt("date_mode");
            mNameMode = savedInstanceState.getInt("name_mode");
            mAgeMode = savedInstanceState.getInt("age_mode");
            getLoaderManager().restartLoader(0, null, this);
        }
        // Picks the first item to show: the saved anchor if there is one. In date mode, day 1 of
        // the current UTC month is used, so in June that is loadBirthdays(1, 5, 0, null); other
        // modes start at the very beginning (1, 0, 0), which the task loads in a single pass.
        if (firstVisibleBirthday != null) {
            loadBirthdays(firstVisibleBirthday.dayOfMonth, firstVisibleBirthday.month, firstVisibleBirthday.year, firstVisibleBirthday.name);
        } else if (mSortOrder == 1 || mSortOrder == 2) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            loadBirthdays(1, calendar.get(Calendar.MONTH), 0, null);
        } else {
            loadBirthdays(1, 0, 0, null);
        }
        // The spinner is inflated into the shared toolbar, which also loses its title here.
        // onDestroyView removes it again, since each call to this method adds a new spinner.
        Toolbar toolbar = mActivity.getToolbar();
        LayoutInflater inflator = LayoutInflater.from(toolbar.getContext());
        mSpinner = (Spinner) inflator.inflate(R.layout.toolbar_spinner, toolbar, false);
        mSpinnerAdapter = new BirthdaySpinnerAdapter(mActivity, getString(R.string.birthdays), mActivity.getResources().getStringArray(R.array.birthday_spinner_dropdown_entries), new int[] {mDateMode, mNameMode, mAgeMode});
        mSpinner.setAdapter(mSpinnerAdapter);
        // setSelection can fire onItemSelected. Because the selected entry matches the current
        // mode, that callback then finds the mode unchanged and only refreshes the menu.
        mSpinner.setSelection(getSpinnerStartSelection(mSortOrder));
        mSpinner.setOnItemSelectedListener(this);
        toolbar.setTitle(null);
        toolbar.addView(mSpinner);
        if (mActivity.getSearchActive()) {
            prepareForSearchInView(true);
        }

        mActivity.showAds(this);
    }

    /**
     * Hides the sort spinner while a search is running and switches the empty-list text to the
     * no-results message. It does nothing before the spinner exists.
     */
    public void prepareForSearchInView(boolean isSearching) {
        if (mSpinner != null) {
            mSpinner.setVisibility(isSearching ? View.GONE : View.VISIBLE);
            mEmptyTextView.setText(getString(isSearching ? R.string.search_noresults_birthdays : R.string.birthdays_empty));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The sort mode is written to the settings here and read again in onResume, so the setting
        // is the value that survives a restart of the fragment.
        SettingsHelper.Birthday.setBirthdaySortOrder(mActivity, mSortOrder);

        // The arguments are rebuilt from the current screen state so that onActivityCreated can
        // restore it after the view is recreated.
        getArguments().clear();
        if (mListView != null && mAdapter != null) {
            int firstVisibleDay = 0;
            // The same first-visible offset rule is used in loadBirthdays: position 0 reads item
            // 0, and any other position p reads item p + 1.
            if (mListView.getFirstVisiblePosition() != 0) {
                firstVisibleDay = mListView.getFirstVisiblePosition() + 1;
            }
            Birthday birthday = mAdapter.getItem(firstVisibleDay);
            if (birthday != null) {
                getArguments().putString("firstVisibleBirthday", Util.getGson().toJson(birthday));
            }
            getArguments().putInt("firstVisibleBirthdayTop", getScrollToTop());
        }

        getArguments().putBoolean("individualSelection", mOnlyIndividualSelection);
        if (mAdapter != null) {
            getArguments().putBundle("adapter", mAdapter.getSaveInstanceState());
        }
        // Stops the background fill so it does not keep querying while the fragment is paused; its
        // callbacks also check isCancelled.
        if (fillTask != null && !fillTask.isCancelled()) {
            fillTask.cancel(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mAdapter != null) {
            // Action mode is ended on stop; the selection was already saved into the arguments by
            // onPause, which runs before this.
            mAdapter.stopActionMode();
        }
        mActivity.pauseAds(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the mode that onPause stored, so the field and the setting agree after the
        // fragment resumes.
        mSortOrder = SettingsHelper.Birthday.getBirthdaySortOrder(mActivity);
        mActivity.resumeAds(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("sort_order", mSortOrder);
        outState.putInt("date_mode", mDateMode);
        outState.putInt("name_mode", mNameMode);
        outState.putInt("age_mode", mAgeMode);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_birthdays, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The today and create entries are hidden because this list uses its own create-birthday
        // entry and a sort arrow.
        menu.findItem(R.id.main_today).setVisible(false);
        menu.findItem(R.id.main_create).setVisible(false);

        Drawable dropdownDrawable = ContextCompat.getDrawable(mActivity, R.drawable.ic_arrow_down);

        // The arrow follows the selected spinner entry: the lower mode of that entry's pair shows
        // the down arrow and the higher one the up arrow. For example, with Name selected and
        // mNameMode 4, the arrow points up.
        if (mSpinner == null) {
            // Without the spinner the default down arrow is kept.
        } else if (mSpinner.getSelectedItemPosition() == 0) {
            dropdownDrawable = ContextCompat.getDrawable(mActivity,
                    mDateMode == 1 ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_up);
        } else if (mSpinner.getSelectedItemPosition() == 1) {
            dropdownDrawable = ContextCompat.getDrawable(mActivity,
                    mNameMode == 3 ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_up);
        } else if (mSpinner.getSelectedItemPosition() == 2) {
            dropdownDrawable = ContextCompat.getDrawable(mActivity,
                    mAgeMode == 5 ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_up);
        }

        // Both the arrow and the create icon are tinted to the action bar content color of the
        // current theme.
        int color = ThemeUtil.getActionbarContentColor(mActivity, Settings.Themecolor.getTheme(mActivity));
        Util.colorizeDrawable(dropdownDrawable, color);
        Util.colorizeDrawable(menu.findItem(R.id.main_create_birthday).getIcon(), color);

        menu.findItem(R.id.birthday_sort_arrow).setIcon(dropdownDrawable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Both contact entries open the contacts app directly when permission is held.
            // Otherwise they store 12 or 13 so that permissionGranted can continue with the same
            // action after the user allows access.
            case R.id.birthday_existing_contact:
                if (PermissionGroupHelper.hasContactsPermission(mActivity)) {
                    openContactAppToEditContact();
                } else {
                    mClickedMenuItem = 12;
                    if (mActivity.mContactsPermissionGroupHandler != null) {
                        mActivity.mContactsPermissionGroupHandler.requestPermissionAfterEducation();
                    }
                }
                return true;
            case R.id.birthday_new_contact:
                if (PermissionGroupHelper.hasContactsPermission(mActivity)) {
                    openContactAppToCreateContact();
                } else {
                    mClickedMenuItem = 13;
                    if (mActivity.mContactsPermissionGroupHandler != null) {
                        mActivity.mContactsPermissionGroupHandler.requestPermissionAfterEducation();
                    }
                }
                return true;
            // Creates an empty birthday in the editor; a successful result arrives as request 3000
            // and is passed on to activateCollectionIfNecessary.
            case R.id.birthday_new_bc:
                Birthday birthday = new Birthday();
                Intent intent = EditActivity.getCreateIntent(mActivity, birthday);
                startActivityForResult(intent, 3000);
                return true;
            case R.id.birthday_individual_selection:
                mAdapter.startActionMode(true);
                return true;
            // Flips the direction inside the selected group and stores it in that group's memory
            // field. For example, Date with mDateMode 1 becomes sort mode 2, and the list reloads
            // while trying to keep the current first item, because reset is true.
            case R.id.birthday_sort_arrow:
                switch (mSpinner.getSelectedItemPosition()) {
                    case 0: // Date
                        mSortOrder = mDateMode == 1
                                ? 2
                                : 1;
                        mDateMode = mSortOrder;
                        break;
                    case 1: // Name
                        mSortOrder = mNameMode == 3
                                ? 4
                                : 3;
                        mNameMode = mSortOrder;
                        break;
                    case 2: // Age
                        mSortOrder = mAgeMode == 5
                                ? 6
                                : 5;
                        mAgeMode = mSortOrder;
                        break;
                }
                changeSortOrder(mSortOrder, true);
                // The spinner adapter gets the updated modes so its entries can show the new
                // directions.
                mSpinnerAdapter.setSortModes(new int [] {mDateMode, mNameMode, mAgeMode});
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void showRationaleMessage(String[] perms) {
        // The rationale dialog uses request 4489; when it returns OK, onActivityResult asks for
        // the permission again through the handler.
        if (perms != null && Arrays.equals(perms, PermissionGroup.CONTACTS)) {
            DialogActivity.open(BirthdayFragment.this, 4489, PermissionDialogFragment.class, PermissionDialogFragment.createBundle(perms, getString(R.string.permission_contacts_desc_linkedcontact), false));
        }
    }

    @Override
    public void showSystemSettingsMessage(String[] perms, Intent intent) {
        // This opens the same dialog with its last flag set to true, on the path where the
        // permission can only be changed in the system settings.
        if (perms != null && Arrays.equals(perms, PermissionGroup.CONTACTS)) {
            DialogActivity.open(BirthdayFragment.this, 0, PermissionDialogFragment.class, PermissionDialogFragment.createBundle(perms, getString(R.string.permission_contacts_desc_linkedcontact), true));
        }
    }

    @Override
    public void permissionGranted(String[] perms) {
        // Runs the action that was waiting for the permission: 12 picks an existing contact, 13
        // creates a new one and 14 reloads the list after a tap on the empty-view text.
        if (perms != null && Arrays.equals(perms, PermissionGroup.CONTACTS)) {
            switch (mClickedMenuItem) {
                case 12:
                    openContactAppToEditContact();
                    break;
                case 13:
                    openContactAppToCreateContact();
                    break;
                case 14:
                    loadBirthdays();
                    break;
            }
        }
    }

    private void openContactAppToEditContact() {
        // The picked contact comes back as request 3452 and is read from the result intent in
        // onActivityResult.
        Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(i, 3452);
    }

    private void openContactAppToCreateContact() {
        // The extra asks the contacts app to close after saving, so the new contact returns to
        // this fragment under request 3452, the same as a picked one.
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        startActivityForResult(intent, 3452);
    }

    /**
     * Replaces the empty view with the progress view and starts the birthday update job when the
     * birthday calendar exists. The list itself is not reloaded here.
     */
    private void showProgressBarAndLoadBirthdays() {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.VISIBLE);
        }
        if (mListView != null) {
            mListView.setEmptyView(mLoadingView);
        }

        if (SettingsHelper.Birthday.isBirthdayCalendarCreated(mActivity)) {
            UpdateBirthdaysJobService.enqueueWork(mActivity, false);
        }
    }

    /**
     * Applies a new sort mode. With reset true the current first item is kept as the anchor. With
     * reset false the list starts fresh: mode 1 from day 1 of the current UTC month, mode 2 from
     * day 31 of it, and other modes from the beginning.
     */
    public void changeSortOrder(int sortOrder, boolean reset) {
        mSortOrder = sortOrder;
        mActivity.invalidateOptionsMenu();

        // retainSelectedIds is called before the adapter is cleared by the new fill task, so
        // selections can survive the reload.
        if (mAdapter.actionModeActive()) {
            mAdapter.retainSelectedIds();
        }
        if (reset) {
            loadBirthdays();
        } else {
            if (sortOrder == 1) {
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                loadBirthdays(1, calendar.get(Calendar.MONTH), 0, null);
            } else if (sortOrder == 2) {
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                loadBirthdays(31, calendar.get(Calendar.MONTH), 0, null);
            } else {
                loadBirthdays(1, 0, 0, null);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 3452) {
            if (resultCode == Activity.RESULT_OK) {
                // Reads the chosen contact and its birthdays from the result. handleChosenContact
                // then either opens the editor directly or shows the list picker, whose answer
                // returns as request 5421.
                mDialogLinkedContact = LinkedContact.getLinkedContactFromIntent(mActivity, data);
                mDialogBirthdays = BirthdayLoaderHelper.loadBirthdaysFromIntent(mActivity, data);
                handleChosenContact(mDialogLinkedContact, mDialogBirthdays, null, this);
            }
        } else if (requestCode == 5421) {
            if (resultCode == Activity.RESULT_OK) {
                // The picker counts its header row, so one is subtracted. With two birthdays, row
                // 1 gives index 0 (the first birthday), row 3 gives index 2, which equals the size
                // and means "create new", and row 0 or a missing extra goes negative and is
                // ignored.
                int selectedPosition = data.getIntExtra("selected_position", -1);
                selectedPosition--;
                if (selectedPosition >= 0) {
                    if (selectedPosition < mDialogBirthdays.size()) {
                        // If the birthday already exists in the app database, its stored settings
                        // are merged into the contact version; otherwise the contact and account
                        // are attached to it before editing.
                        Birthday dbBirthday = BirthdayLoaderHelper.loadBirthdayFromDataID(mActivity, mDialogBirthdays.get(selectedPosition).dataId);

                        if (dbBirthday != null) {
                            compareBirthdays(mActivity, mDialogBirthdays.get(selectedPosition), dbBirthday, mDialogLinkedContact);
                        } else {
                            mDialogBirthdays.get(selectedPosition).setLinkedContact(mDialogLinkedContact);
                            mDialogBirthdays.get(selectedPosition).loadAccountId(mActivity);
                        }
                        Intent intent = EditActivity.getEditIntent(mActivity, mDialogBirthdays.get(selectedPosition), 2);
                        startActivityForResult(intent, 3000);
                    } else if (selectedPosition == mDialogBirthdays.size()) {
                        startEditingNewBirthday(mActivity, mDialogLinkedContact, mDialogBirthdays);
                    }
                }
            }
        } else if (requestCode == 4489) {
            if (resultCode == Activity.RESULT_OK && mActivity.mContactsPermissionGroupHandler != null) {
                mActivity.mContactsPermissionGroupHandler.requestPermissionFromRationale();
            }
        } else if (requestCode == 3000 && resultCode == Activity.RESULT_OK && mActivity != null) {
            mActivity.activateCollectionIfNecessary(data);
        }
    }

    /**
     * Merges the app's stored copy into a birthday freshly read from the contact: id, account,
     * trash state, description and reminder flag come from the stored copy. Any null argument
     * leaves the new object unchanged.
     */
    public static void compareBirthdays(Context context, Birthday newBirthday, Birthday dbObject, LinkedContact linkedContact) {
        if (context == null || newBirthday == null || dbObject == null || linkedContact == null) {
            return;
        }

        newBirthday.setId(dbObject.getId());

        newBirthday.setAccountId(dbObject.getAccountId());
        // When the type differs and the stored color equals the new type's color, the color of the
        // stored type is used for both the color and the collection color.
        if (dbObject.type != newBirthday.getType() && dbObject.getColor() == newBirthday.getType().getColor(context)) {
            newBirthday.setCollectionColor(dbObject.type.getColor(context));
            newBirthday.setColor(dbObject.type.getColor(context));
        }

        // A stored name that no longer equals the contact's name is kept, so a name changed in the
        // app is not overwritten by the contact's name.
        if (!dbObject.name.equals(linkedContact.getName())) {
            newBirthday.name = dbObject.name;
        }

        newBirthday.trashed = dbObject.trashed;

        newBirthday.setDescription(dbObject.getDescription());

        newBirthday.setHasReminders(dbObject.isHasReminders());

        newBirthday.setLinkedContact(linkedContact);
    }

    /**
     * Gets an application context from either the activity or the fragment, whichever is given. No
     * birthdays means the editor opens straight away; otherwise a list picker opens under request
     * 5421 on whichever of the two is given.
     */
    public static void handleChosenContact(LinkedContact newLinkedContact, ArrayList<Birthday> birthdays, Activity activity, Fragment fragment) {
        Context context = null;
        if (activity != null) {
            context = activity.getApplicationContext();
        } else if (fragment != null) {
            context = fragment.getActivity().getApplicationContext();
        }
        if (context == null) {
            return;
        }

        if (birthdays == null || birthdays.size() == 0) {
            startEditingNewBirthday(activity == null ? fragment.getActivity() : activity, newLinkedContact, birthdays);
        } else {
            // The picker rows are the question at index 0, one row per birthday at 1 to n, and
            // "create new" at n + 1. For example, 2 birthdays give arrays of length 4, with rows 1
            // and 2 filled by the loop.
            String[] titles = new String[birthdays.size() + 2];
            String[] dates = new String[birthdays.size() + 2];
            int[] colors = new int[birthdays.size() + 2];
            for (int i = 1; i < colors.length - 1; i++) {
                colors[i] = birthdays.get(i - 1).getColor();
                titles[i] = birthdays.get(i - 1).type.toString();
                dates[i] = birthdays.get(i - 1).date;
            }
            titles[0] = "";
            dates[0] = context.getResources().getQuantityString(R.plurals.birthdays_dialog_question, birthdays.size(), newLinkedContact.getName(), birthdays.size());
            colors[0] = 0;
            titles[titles.length - 1] = context.getString(R.string.create_new);
            dates[dates.length - 1] = "";
            colors[colors.length - 1] = 0;

            Bundle bundle = ListPickerDialogFragment.createBundle(newLinkedContact.getName(), titles, dates, colors, birthdays.size() + 1, 0);

            if (activity != null) {
                DialogActivity.open(activity, 5421, ListPickerDialogFragment.class, bundle);
            } else {
                DialogActivity.open(fragment, 5421, ListPickerDialogFragment.class, bundle);
            }
        }
    }

    /**
     * Builds a new birthday for the contact. If there are no stored birthdays, its data comes from
     * the raw contact; otherwise it reuses the first stored item's raw contact id and account.
     */
    private static void startEditingNewBirthday(Activity activity, LinkedContact linkedContact, ArrayList<Birthday> birthdays) {
        Birthday birthday = new Birthday();
        birthday.applyLinkedContact(linkedContact);
        birthday.setTitle(birthday.name);

        boolean taskCreated = false;
        if (birthdays == null || birthdays.size() == 0) {
            BirthdayLoaderHelper.loadFromRawContact(activity, birthday, linkedContact);
        } else {
            birthday.rawContactId = birthdays.get(0).rawContactId;
            birthday.setAccountId(birthdays.get(0).getAccountId());
            // A contact gets only one BIRTHDAY entry: if one already exists among the listed
            // items, the new entry becomes an ANNIVERSARY instead.
            for (Birthday dialogBirthday : birthdays) {
                if (dialogBirthday.getType() == BirthdayType.Type.BIRTHDAY) {
                    taskCreated = true;
                    break;
                }
            }
        }

        if (!taskCreated) {
            birthday.setType(BirthdayType.Type.BIRTHDAY, activity);
        } else {
            birthday.setType(BirthdayType.Type.ANNIVERSARY, activity);
        }
        Intent intent = EditActivity.getCreateIntent(activity, birthday);
        activity.startActivityForResult(intent, 30);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // In action mode both clicks and long clicks toggle the row. Outside it, a long click
        // opens the editor and a plain click shows the event and changes the navigation.
        if (mAdapter.actionModeActive()) {
            mAdapter.setChecked(position);
        } else {
            Intent intent = EditActivity.getEditIntent(mActivity, mAdapter.getItem(position), 2);
            mActivity.startActivity(intent);
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mAdapter.actionModeActive()) {
            mAdapter.setChecked(position);
        } else {
            mActivity.showEvent(mAdapter.getItem(position), -1);
            mActivity.changeNavigation(-1, true);
        }
    }

    /**
     * Reloads while keeping the current first visible item as the anchor, together with its pixel
     * offset. If there is no adapter, list or item, it falls back to loading from the beginning
     * (1, 0, 0, null).
     */
    public void loadBirthdays() {
        int firstDay = 1;
        int firstMonth = 0;
        int firstYear = 0;
        String firstName = null;
        if (mAdapter != null && mListView != null) {
            int firstVisibleDay = 0;
            if (mListView.getFirstVisiblePosition() != 0) {
                firstVisibleDay = mListView.getFirstVisiblePosition() + 1;
            }
            Birthday birthday = mAdapter.getItem(firstVisibleDay);
            mRestoreTop = getScrollToTop();
            if (birthday != null) {
                firstDay = birthday.dayOfMonth;
                firstMonth = birthday.month;
                firstYear = birthday.year;
                firstName = birthday.name;
            }
        }

        loadBirthdays(firstDay, firstMonth, firstYear, firstName);
    }

    /**
     * Only one fill runs at a time. Creating the task clears the adapter immediately on the
     * calling thread, before the background query starts.
     */
    public void loadBirthdays(int dayOfMonth, int month, int year, String name) {
        if (fillTask != null && !fillTask.isCancelled()) {
            fillTask.cancel(true);
        }
        fillTask = new FillBirthdayAdapter(mActivity, mSortOrder, dayOfMonth, month, year, name, mActivity.getQuery());
        fillTask.execute();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader 0 watches birthday types and loader 1 watches birthdays. The cursors are not
        // used; the loaders only signal that the data changed.
        if (id == 0) {
            return new CursorLoader(mActivity, TasksContract.BirthdayTypes.CONTENT_URI, null, null, null, null);
        } else if (id == 1){
            return new CursorLoader(mActivity, TasksContract.Birthdays.CONTENT_URI, null, null, null, null);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Types finish first, then the birthday loader restarts. Every birthday result after the
        // first triggers a position-keeping reload.
        if (loader.getId() == 0) {
            getLoaderManager().restartLoader(1, null, this);
        } else if (loader.getId() == 1) {
            if (!mFirstLoad) {
                loadBirthdays();
            } else {
                mFirstLoad = false;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public int showFavoriteBar() {
        return 2;
    }

    @Override
    public boolean showMainMenu() {
        return true;
    }

    @Override
    public boolean showUpIndicator() {
        return true;
    }

    @Override
    public void updateShownTime(boolean scroll, boolean animate) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removes the spinner added in onActivityCreated, so a recreated view does not leave extra
        // spinners in the toolbar.
        if (mActivity != null && mActivity.getToolbar() != null) {
            mActivity.getToolbar().removeView(mSpinner);
        }
    }

    private void updateEmptyViewArrow() {
        // stretch the arrow so that it points at the create birthday button on the toolbar

        View button = mActivity.findViewById(R.id.main_create_birthday);
        // The arrow width is the button's centre x plus half the arrow's own width. For example, a
        // button at x 900 with width 96 and an arrow dimension of 24 px gives 900 + 48 + 12 = 960.
        if (mEmptyView != null && button != null) {
            int[] location = new int[2];
            button.getLocationOnScreen(location);
            mEmptyViewArrow.getLayoutParams().width = location[0] + button.getWidth() / 2 + getResources().getDimensionPixelSize(R.dimen.empty_view_arrow_width) / 2;

            // Without the contacts permission the text becomes a tap target: it reloads if the
            // permission was granted in the meantime, and otherwise stores 14 and asks for the
            // permission.
            if (PermissionGroupHelper.hasContactsPermission(mActivity)) {
                mEmptyTextView.setText(mActivity.getString(R.string.birthdays_empty));
                mEmptyViewArrow.setVisibility(View.VISIBLE);
                mEmptyTextView.setClickable(false);
            } else {
                mEmptyTextView.setText(mActivity.getString(R.string.birthdays_empty_no_permission));
                mEmptyViewArrow.setVisibility(View.INVISIBLE);
                mEmptyTextView.setClickable(true);

                mEmptyTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (PermissionGroupHelper.hasContactsPermission(mActivity)) {
                            showProgressBarAndLoadBirthdays();
                        } else {
                            mClickedMenuItem = 14;
                            if (mActivity.mContactsPermissionGroupHandler != null) {
                                mActivity.mContactsPermissionGroupHandler.requestPermissionAfterEducation();
                            }
                        }
                    }
                });
            }
        } else if (mEmptyView != null) {
            mEmptyViewArrow.setVisibility(View.INVISIBLE);
            mActivity.invalidateOptionsMenu();
        }
    }

    /**
     * The offset of the first row, adjusted by half of the sticky header's overlap. For example, a
     * top of -20 with an overlap of 40 gives 0; without a child the top counts as 0.
     */
    private int getScrollToTop() {
        View firstChild = mListView.getListChildAt(0);
        int top = 0;
        if (firstChild != null) {
            top = firstChild.getTop();
        }
        int headerOverlap = mListView.getHeaderOverlap(mListView.getFirstVisiblePosition());
        return top + headerOverlap / 2;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Before switching, the current mode is saved into its group's memory. For example, with
        // mode 2 and Name picked while mNameMode is 4, mDateMode becomes 2 and the sort mode
        // becomes 4.
        int oldSortMode = mSortOrder;
        switch (position) {
            case 0:
                setSavedModeDirection(mSortOrder);
                mSortOrder = mDateMode;
                break;
            case 1:
                setSavedModeDirection(mSortOrder);
                mSortOrder = mNameMode;
                break;
            case 2:
                setSavedModeDirection(mSortOrder);
                mSortOrder = mAgeMode;
                break;
            default:
                mSortOrder = 1;
        }

        mSpinnerAdapter.setSortModes(new int [] {mDateMode, mNameMode, mAgeMode});

        // A changed mode restarts from the group's starting point, because reset is false. An
        // unchanged mode only refreshes the arrow icon.
        if (oldSortMode != mSortOrder) {
            changeSortOrder(mSortOrder, false);
        } else {
            mActivity.invalidateOptionsMenu();
        }
    }

    /**
     * Maps a sort mode to its spinner entry: 1/2 go to 0, 3/4 to 1 and 5/6 to 2. Any other value
     * falls back to the date entry.
     */
    protected int getSpinnerStartSelection(int mode) {
        switch (mode) {
            case 1:
            case 2:
                return 0;
            case 3:
            case 4:
                return 1;
            case 5:
            case 6:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Stores a mode in the memory field of its group; values outside 1 to 6 change nothing.
     */
    protected void setSavedModeDirection(int mode) {
        switch (mode) {
            case 1:
            case 2:
                mDateMode = mode;
                break;
            case 3:
            case 4:
                mNameMode = mode;
                break;
            case 5:
            case 6:
                mAgeMode = mode;
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Unless the setting equals 10, a second finger turns off the item listeners so a
        // multi-finger touch does not also click a row, and the next first-finger down turns them
        // back on. Exactly three pointers start the three-finger action with 9, the same value
        // getFragmentPosition returns.
        if (Settings.LanguageAndHandling.getThreeFingerTab(mActivity) != 10) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    mListView.setOnItemClickListener(this);
                    mListView.setOnItemLongClickListener(this);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN: {
                    mListView.setOnItemClickListener(null);
                    mListView.setOnItemLongClickListener(null);
                    if (event.getPointerCount() == 3) {
                        Util.performThreeFingerTab(mActivity, 9);
                        return false;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public int getFragmentPosition() {
        return 9;
    }

    /**
     * Loads the provider rows in the background and hands them to the adapter in batches on the UI
     * thread. A batch of four lists means its rows go above the anchor, while a batch of three
     * lists appends.
     */
    @SuppressLint("WrongThreadInterprocedural")
    private class FillBirthdayAdapter extends AsyncTask<Void, List, Void> {

        /**
         * nextDay collects the smallest start day that is not before the adapter's today, or -1 if
         * there is none, and is passed to loadingFinished.
         */
        private int firstVisibleDay, firstVisibleMonth, firstVisibleYear, nextDay = -1;
        private String firstVisibleName, searchQuery;
        private Context context;
        private Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        /**
         * enableFastScroll turns on once any batch has more than 30 rows. firstItemsAdded marks
         * that the first batch was placed, and birthdaysAdded decides between the list and the
         * empty view.
         */
        private boolean enableFastScroll = false, firstItemsAdded = false, birthdaysAdded = false;

        FillBirthdayAdapter(Context context, int sortOrder, int firstVisibleDay, int firstVisibleMonth, int firstVisibleYear,
                          String firstVisibleName, String query) {
            this.context = context;
            this.firstVisibleDay = firstVisibleDay;
            this.firstVisibleMonth = firstVisibleMonth;
            this.firstVisibleYear = firstVisibleYear;
            this.firstVisibleName = firstVisibleName;
            this.searchQuery = query;

            // The constructor runs on the thread that creates the task, so the adapter is reset
            // and scrolling is turned off before any background work starts.
            mAdapter.setSortOrder(sortOrder);

            mAdapter.setLoadingFinished(false);
            mAdapter.clearAdapter();
            mAdapter.notifyDataSetChanged();
            mListView.setVerticalScrollBarEnabled(false);
            mListView.setFastScrollEnabled(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            int passes;
            // A start at the very beginning, or an invalid one, needs one pass. Any other anchor
            // uses pass 0 for the part starting at the anchor and pass 1 for the part before it;
            // for example, (1, 5) gives two passes and (1, 0) gives one.
            if (firstVisibleMonth < 0 || firstVisibleDay < 1
                    || (firstVisibleMonth == 0 && firstVisibleDay == 1)) {
                passes = 1;
            } else {
                passes = 2;
            }

            int count = 0;
            for (int pass = 0; pass < passes; pass++) {
                if (isCancelled()) {
                    break;
                }
                String selection;
                String[] selectionArgs;
                String sortOrder;
                if (passes == 2) {
                    // The helper returns the selection string first, followed by its arguments.
                    // The selection includes trashed rows only when action mode is off.
                    ArrayList<String> selectionArgumentList = BirthdayLoaderHelper.getSelectionForBizCalDB(false, false, !mAdapter.actionModeActive(), pass, firstVisibleName, firstVisibleDay, firstVisibleMonth, firstVisibleYear, mSortOrder, searchQuery);
                    selection = selectionArgumentList.remove(0);
                    selectionArgs = selectionArgumentList.size() > 0 ? selectionArgumentList.toArray(new String[selectionArgumentList.size()]) : null;
                    sortOrder = BirthdayLoaderHelper.getSortOrderForBizCalDB(mSortOrder, pass);
                } else {
                    ArrayList<String> selectionArgumentList = BirthdayLoaderHelper.getSelectionForBizCalDB(false, false, !mAdapter.actionModeActive(), searchQuery);
                    selection = selectionArgumentList.remove(0);
                    selectionArgs = selectionArgumentList.size() > 0 ? selectionArgumentList.toArray(new String[selectionArgumentList.size()]) : null;
                    sortOrder = BirthdayLoaderHelper.getSortOrderForBizCalDB(mSortOrder);
                }
                Cursor c = context.getContentResolver().query(TasksContract.Birthdays.CONTENT_URI, null, selection,
                        selectionArgs, sortOrder);

                // A null cursor stops the load. An empty array batch is ignored by
                // onProgressUpdate, so onPostExecute then shows the empty view.
                if (c == null) {
                    publishProgress(new List[0]);
                    break;
                }

                // An empty pass 0 moves on to pass 1. An empty pass 1 stops the loop, and if both
                // passes were empty, nothing reaches the adapter.
                if (pass == 1 && c.getCount() + count < 1) {
                    c.close();
                    publishProgress(new List[0]);
                    break;
                } else if (pass == 0 && c.getCount() < 1) {
                    c.close();
                    continue;
                } else if (pass == 1 && c.getCount() < 1) {
                    c.close();
                    break;
                }

                count += c.getCount();

                c.moveToPosition(-1);

                LinkedList<Birthday> birthdays = new LinkedList<>();
                LinkedList<String> headers = new LinkedList<>();
                LinkedList<Object> actionModeIds = new LinkedList<>();
                boolean loadActionModeIds = mAdapter.actionModeLoadVisibleBirthdayIds();
                int currentYear = mAdapter.getCurrentYear();
                int today = mAdapter.getToday();

                LoadBirthdayParams loadBirthdayParams = new LoadBirthdayParams(mActivity, -1);
                Gson gson = Util.getSimpleGson();
                int i = 0;
                while (!isCancelled() && c.moveToNext()) {
                    Birthday dbReminder = new Birthday().fromCursor(c, mActivity, loadBirthdayParams, gson);
                    if (dbReminder.isWithYear()) {
                        // Rows with a year get their header from their own date; rows without one
                        // use the adapter's current year.
                        calendar.set(dbReminder.year, dbReminder.month, dbReminder.dayOfMonth, 0, 0, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        if (pass == 0) {
                            // Pass 1 rows are put in front of the batch, so the last row read from
                            // the cursor ends up at the top of that batch.
                            headers.addLast(DateTimeUtil.formatMonthDay(mActivity, true, calendar, 0, false, -1));
                        } else {
                            headers.addFirst(DateTimeUtil.formatMonthDay(mActivity, true, calendar, 0, false, -1));
                        }
                    } else {
                        calendar.set(currentYear, dbReminder.month, dbReminder.dayOfMonth, 0, 0, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        if (pass == 0) {
                            headers.addLast(DateTimeUtil.formatMonthDay(mActivity, true, calendar, currentYear, false, -1));
                        } else {
                            headers.addFirst(DateTimeUtil.formatMonthDay(mActivity, true, calendar, currentYear, false, -1));
                        }
                    }

                    if (loadActionModeIds && !dbReminder.trashed) {
                        actionModeIds.add(dbReminder.getId());
                    }

                    if (dbReminder.getStartDay() >= today && (nextDay == -1 || dbReminder.getStartDay() < nextDay)) {
                        nextDay = dbReminder.getStartDay();
                    }

                    if (pass == 0) {
                        birthdays.addLast(dbReminder);
                    } else {
                        birthdays.addFirst(dbReminder);
                    }

                    // The check runs after the increment, so a batch is sent when i was 100, which
                    // means every batch holds 101 rows. Copies are published because the lists are
                    // cleared right after.
                    if (!isCancelled() && i++ == 100) {
                        if (passes == 2 && pass == 1) {
                            publishProgress(new LinkedList<>(birthdays), new LinkedList<>(headers), new LinkedList<>(actionModeIds), new LinkedList<>());
                        } else {
                            publishProgress(new LinkedList<>(birthdays), new LinkedList<>(headers), new LinkedList<>(actionModeIds));
                        }
                        birthdays.clear();
                        headers.clear();
                        actionModeIds.clear();
                        i = 0;
                    }
                }

                // The remaining rows of the pass are sent without copying, since the lists are not
                // used again after this.
                if (!isCancelled() && birthdays.size() > 0) {
                    if (passes == 2 && pass == 1) {
                        publishProgress(birthdays, headers, actionModeIds, new LinkedList<>());
                    } else {
                        publishProgress(birthdays, headers, actionModeIds);
                    }
                }
                c.close();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(List... objects) {
            // Batches that arrive after a cancel or after the fragment was detached are dropped.
            if (isCancelled() || !isAdded()) {
                return;
            }

            if (objects != null && objects.length >= 3) {
                enableFastScroll = enableFastScroll || objects[0].size() > 30;

                boolean top = objects.length == 4;

                int firstVisibleChild = 0;
                // Later batches keep the current first position; the +1 for a named anchor mirrors
                // the offset used when the anchor was read. Prepended rows push the anchor down by
                // their count, so for example 101 rows placed above move it from 0 to 101.
                if (firstItemsAdded) {
                    firstVisibleChild = mListView.getFirstVisiblePosition();
                    if (firstVisibleChild > 0 && firstVisibleName != null) {
                        firstVisibleChild++;
                    }
                } else {
                    firstItemsAdded = true;
                }
                if (top) {
                    firstVisibleChild += objects[0].size();
                }

                int mFirstYTop;
                // A saved offset is used once, for the first batch; after that the current offset
                // is measured again each time.
                if (mRestoreTop == 0) {
                    mFirstYTop = getScrollToTop();
                } else {
                    mFirstYTop = mRestoreTop;
                    mRestoreTop = 0;
                }

                // Layout is blocked while rows are inserted, and the adapter is set again before
                // scrolling back to the kept row.
                mListView.setBlockLayoutChildren(true);
                mAdapter.addBirthdays(top, objects[0], objects[1], objects[2]);
                mListView.setBlockLayoutChildren(false);

                mListView.setAdapter(mAdapter);
                mListView.setSelectionFromTop(firstVisibleChild, mFirstYTop);

                birthdaysAdded = birthdaysAdded || objects[0].size() > 0;
            }
        }

        @Override
        protected void onPostExecute(Void v) {
            if (isCancelled() || !isAdded()) {
                return;
            }

            // With no rows, the empty view and its arrow are shown. The birthday sync is started
            // at most once, guarded by a stored flag, and only with the contacts permission and an
            // existing birthday calendar.
            if (!birthdaysAdded) {
                mAdapter.clearAdapter();
                mEmptyTextView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.VISIBLE);
                updateEmptyViewArrow();
                mAdapter.notifyDataSetChanged();

                if (PermissionGroupHelper.hasContactsPermission(mActivity) && !SettingsHelper.Birthday.getBirthdaySyncWasRunning(mActivity)) {
                    SettingsHelper.Birthday.setBirthdaySyncWasRunning(mActivity, true);

                    if (SettingsHelper.Birthday.isBirthdayCalendarCreated(mActivity)) {
                        UpdateBirthdaysJobService.enqueueWork(mActivity, false);
                    }
                }
            } else {
                mEmptyViewArrow.setVisibility(View.GONE);
                mEmptyTextView.setVisibility(View.GONE);
            }

            mAdapter.loadingFinished(nextDay);

            // Scrolling is turned back on here because the constructor turned it off for the whole
            // load.
            mListView.setVerticalScrollBarEnabled(true);
            mListView.setFastScrollEnabled(enableFastScroll);
        }
    }
}
