/*
 * Builds a dialog that creates or edits a group of calendars, task lists and birthday types, then
 * saves it and closes the hosting DialogActivity with a result intent. onCreate loads every
 * calendar, task list and birthday type into mAllCollections in that order, and that order fixes
 * the list positions used everywhere after. The group comes from saved state, from the arguments
 * or is new, and getContentView preselects its members by id. Tapping the color view opens
 * ColorPickerDialogFragment with request code 0, and onActivityResult maps the returned displayed
 * color back to a palette color before saving.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.CollectionGroup;
import com.welmerel.bizcal.data.model.birthday.BirthdayType;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.tasks.Tasklist;
import com.welmerel.bizcal.data.ops.BirthdayLoaderHelper;
import com.welmerel.bizcal.data.ops.CollectionGroupLoaderHelper;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.util.ColorUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.ColorTextView;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class CollectionGroupDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    private EditText mNameEdit;
    private ColorTextView mColorView;
    private ListView mCollectionsListView;
    /**
     * Positions in this adapter are indexes into mAllCollections, so the two must be built from
     * the same ordering.
     */
    private ListPickerDialogFragment.ListAdapter mCollectionsAdapter;

    /**
     * Working copy of the group; name, color and member list are held here between restore and
     * save.
     */
    private CollectionGroup mCollection;

    private int[] mColors;

    /**
     * Fixed once in onCreate from whether the group had an id; controls the delete menu item and
     * whether saving forces members visible.
     */
    private boolean mEditing;
    /**
     * Calendars first, then task lists, then birthday types; getSelectedCollections maps adapter
     * positions back through this list.
     */
    private ArrayList<BaseCollection> mAllCollections;

    /**
     * Only decides whether a "group created" toast is shown on save.
     */
    private boolean mStartedFromMenu;

    private DialogActivity mActivity;

    private ArrayList<BaseCollection> calendars;
    private ArrayList<BaseCollection> tasklists;
    private BaseCollection[] birthdayTypes;

    /**
     * Without the menu flag, onCreate reads STARTED_FROM_MENU as false; groupCount only picks the
     * default color of a new group.
     */
    public static Bundle createBundle(String id, int groupCount) {
        Bundle bundle = new Bundle();
        bundle.putString("extra_collection_id", id);
        bundle.putInt("extra_group_count", groupCount);
        return bundle;
    }

    public static Bundle createBundle(String id, int groupCount, boolean startedFromMenu) {
        Bundle bundle = new Bundle();
        bundle.putString("extra_collection_id", id);
        bundle.putInt("extra_group_count", groupCount);
        bundle.putBoolean("STARTED_FROM_MENU", startedFromMenu);
        return bundle;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a DialogActivity, otherwise this cast throws a ClassCastException.
        mActivity = (DialogActivity) getActivity();

        // Get all the stuff
        calendars = new ArrayList<>();
        // All columns of every calendar are queried; a null cursor just leaves the calendar list
        // empty.
        Cursor c = mActivity.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, null, null, null, null);
        if (c != null) {

            // Evaluated once and handed to each CalendarModel built from the cursor.
            boolean hideEmuiCalendars = EventUtil.deviceHasEmuiRom();

            // Rewinds before the moveToNext loop so the first row is not skipped.
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                calendars.add(new CalendarModel().fromCursor(mActivity, c, hideEmuiCalendars));
            }

            c.close();
        }

        tasklists = new ArrayList<>();
        c = mActivity.getContentResolver().query(TasksContract.Tasklists.CONTENT_URI, null, null, null, null);
        if (c != null) {
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                tasklists.add(new Tasklist().fromCursor(c, mActivity));
            }

            c.close();
        }

        // Birthday types come as an array and are appended last to mAllCollections.
        birthdayTypes = BirthdayLoaderHelper.loadBirthdayTypes(mActivity);

        mAllCollections = new ArrayList<>();
        mAllCollections.addAll(calendars);
        mAllCollections.addAll(tasklists);
        Collections.addAll(mAllCollections, birthdayTypes);

        // Get collection
        if (savedInstanceState != null) {
            // Read from arguments even on restore, because onSaveInstanceState does not store this
            // flag.
            mStartedFromMenu = getArguments().getBoolean("STARTED_FROM_MENU", false);
            // A new group saved no id, so a null id here rebuilds an empty CollectionGroup instead
            // of loading one.
            String id = savedInstanceState.getString("extra_collection_id");
            if (id != null) {
                mCollection = CollectionGroupLoaderHelper.loadCollectionGroup(mActivity, id, calendars, tasklists, birthdayTypes);
            } else {
                mCollection = new CollectionGroup();
            }
            mCollection.setId(id);

            // Saved name, color and members overwrite the loaded group, so edits made before
            // recreation survive.
            mCollection.setName(savedInstanceState.getString("extra_name"));
            mCollection.setColor(savedInstanceState.getInt("extra_color"));
            mCollection.setOriginalColor(mCollection.getColor());
            String collectionArray = savedInstanceState.getString("extra_collections");
            if (collectionArray != null) {
                // Gson rebuilds the members as plain BaseCollection objects; getContentView only
                // compares them by id.
                mCollection.setCollections(new ArrayList<>(Arrays.asList(Util.getGson().fromJson(collectionArray, BaseCollection[].class))));
            }

        } else {
            String id = getArguments().getString("extra_collection_id");

            mStartedFromMenu = getArguments().getBoolean("STARTED_FROM_MENU", false);

            if (id != null) {
                mCollection = CollectionGroupLoaderHelper.loadCollectionGroup(mActivity, id, calendars, tasklists, birthdayTypes);
            } else {
                mCollection = new CollectionGroup();
            }
        }

        mColors = EventUtil.CALENDAR_COLORS;

        // Default visibility and color apply only on a fresh start of a new group, never on
        // restore.
        if (savedInstanceState == null) {
            if (mCollection.getId() == null) {
                mCollection.setVisible(true);

                // Choose the next color
                int index = getArguments().getInt("extra_group_count") % mColors.length;
                int color = mColors[index];
                mCollection.setColor(color);
                mCollection.setOriginalColor(color);
            }
        }

        // Computed after restore, so a recreated dialog for an existing group still counts as
        // editing.
        mEditing = mCollection.getId() != null;
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_collectionsgroup, container, false);

        mNameEdit = (EditText) view.findViewById(R.id.calendaredit_name);
        mColorView = (ColorTextView) view.findViewById(R.id.calendaredit_color);

        // Set up the list view
        String[] collectionTitles = new String[mAllCollections.size()];
        String[] collectionSummaries = new String[mAllCollections.size()];
        int[] collectionColors = new int[mAllCollections.size()];
        int index = 0;
        for (BaseCollection collection : mAllCollections) {
            collectionTitles[index] = collection.getName();

            String type = collection.getAccountName();
            // Because && binds tighter than ||, any BirthdayType is labelled with the app name
            // regardless of its account id; so are holiday accounts.
            if (collection instanceof BirthdayType || collection.getAccountId() != null && (collection.getAccountId().startsWith("holidays_account") || collection.getAccountId().startsWith("school_holidays"))) {
                type = getString(R.string.app_name);
            } else if (collection.getAccountId() != null && collection.getAccountId().equals("local_account")) {
                // Local accounts get a calendar or task list label depending on the collection's
                // type; anything else keeps its account name.
                type = getString((collection instanceof CalendarModel) ? R.string.local_calendar : R.string.local_tasklist);
            }
            collectionSummaries[index] = type;
            collectionColors[index] = collection.getColor();

            index++;
        }

        mCollectionsAdapter = new ListPickerDialogFragment.ListAdapter(getActivity(),
                collectionTitles,
                collectionSummaries,
                collectionColors,
                null,
                false,
                true, -1);

        // Starts empty so a group without members opens with nothing selected.
        int[] ids = new int[]{};

        // Initially set values
        if (mCollection.getCollections() != null) {
            ArrayList<Integer> indexes = new ArrayList<>();
            // Linear search per member for an entry with the same id; a member with no match in
            // mAllCollections is left unselected and is dropped on the next save.
            for (BaseCollection collection : mCollection.getCollections()) {
                int indx = 0;
                for (BaseCollection collection2 : mAllCollections) {
                    if (collection2.getId().equals(collection.getId())) {
                        indexes.add(indx);
                        break;
                    }
                    indx++;
                }
            }
            ids = new int[indexes.size()];
            index = 0;
            for (Integer indx : indexes) {
                ids[index] = indx;
                index++;
            }
        }
        mCollectionsAdapter.setSelectedPositions(ids, true);

        // Set dialog list view
        mCollectionsListView = (ListView) view.findViewById(R.id.collections_list);
        mCollectionsListView.setAdapter(mCollectionsAdapter);
        mCollectionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter keeps the selection state; getSelectedCollections reads it back when
                // saving or saving state.
                mCollectionsAdapter.selectPosition(position);
            }
        });

        return view;
    }

    @Override
    public String getTitle(Resources resources) {
        // A group with an id is being edited, otherwise it is being created.
        return resources.getString((mCollection.getId() != null) ? R.string.edit_group : R.string.create_group);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both buttons go to onClick, which tells them apart by view id.
        setNegativeButton(R.string.cancel, this);
        setPositiveButton(R.string.save, this);

        mNameEdit.setText(mCollection.getName());

        mColorView.setColor(mCollection.getColor(), false);
        mColorView.setOnClickListener(this);

        // Keeps the soft keyboard closed when the dialog first appears.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only existing groups store an id, which is how onCreate recognises a new group after
        // recreation.
        if (mCollection.getId() != null) {
            outState.putString("extra_collection_id", mCollection.getId());
        }

        outState.putString("extra_name", mCollection.getName());
        outState.putInt("extra_color", mCollection.getColor());

        // Members are taken from the current list selection rather than mCollection, so unsaved
        // checkbox changes are kept.
        ArrayList<BaseCollection> collections = getSelectedCollections();
        if (collections != null) {
            outState.putString("extra_collections", Util.getGson().toJson(collections));
        }
    }

    @Override
    public void inflateMenu(Toolbar toolbar) {
        toolbar.inflateMenu(R.menu.dialog_collectionsgroup);

        Menu menu = toolbar.getMenu();
        MenuItem deleteItem = menu.findItem(R.id.collectiongroup_delete);
        // The delete icon is tinted with the action bar content color of the current theme; it
        // stays hidden for new groups.
        deleteItem.setIcon(Util.colorizeDrawable(deleteItem.getIcon(), ThemeUtil.getActionbarContentColor(mActivity, Settings.Themecolor.getTheme(mActivity))));
        menu.findItem(R.id.collectiongroup_delete).setVisible(mEditing);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.collectiongroup_delete:
                delete();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        // The color view opens the picker; any other view reaching here is a dialog button, and
        // only the positive one saves.
        if (v == mColorView) {
            // Hide soft keyboard
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mNameEdit.getWindowToken(), 0);

            ColorPickerDialogFragment newFragment = new ColorPickerDialogFragment();

            // Shift the passed in colors darker
            if (SettingsHelper.UiCalendarColors.getCalendarColorTheme(mActivity)) {
                int[] shifted = new int[mColors.length];
                for (int i = 0; i < mColors.length; i++) {
                    shifted[i] = ColorUtil.getDarkerCalendarColor(mColors[i]);
                }
                newFragment.setArguments(ColorPickerDialogFragment.createBundle(getString(R.string.select_color), shifted, mCollection.getColor(), true, false, getString(R.string.revert_color), mCollection.getColor()));
            } else {
                newFragment.setArguments(ColorPickerDialogFragment.createBundle(getString(R.string.select_color), mColors, mCollection.getColor(), true, false, getString(R.string.revert_color), mCollection.getColor()));
            }

            // Request code 0 is the one onActivityResult checks for the picker's answer.
            mActivity.changeFragment(newFragment, "colorpicker", 0);
        } else {
            finish(v.getId() == R.id.dialog_positive_button);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                // The picker returns the color it displayed and whether that color is one of the
                // palette entries it was given.
                int color = data.getIntExtra("selected_color", mCollection.getColor());
                boolean colorInPallette = data.getBooleanExtra("color_from_pallette", true);
                // An unchanged color leaves both color fields as they are.
                if (color != mCollection.getColor()) {
                    int originalColor = color;
                    if (colorInPallette) {
                        // Convert back to the real calendar color from the displayed color
                        if (SettingsHelper.UiCalendarColors.getCalendarColorTheme(mActivity)) {
                            // Searches for the palette entry whose darkened form equals the
                            // returned color, undoing the shift applied in onClick.
                            int realColor = -1;
                            for (int c : mColors) {
                                if (color == ColorUtil.getDarkerCalendarColor(c)) {
                                    realColor = c;
                                    break;
                                }
                            }
                            if (realColor == -1) {
                                // Set to the negative of the original color
                                originalColor = color * -1;
                            } else {
                                originalColor = realColor;
                            }
                        }
                    } else {
                        // A custom color outside the palette also stores its negated value as the
                        // original color.
                        originalColor = color * -1;
                    }

                    // Update the displayed color
                    mCollection.setColor(color);
                    // Without the darker theme, a palette color is its own original color; the
                    // displayed color is always stored as picked.
                    mCollection.setOriginalColor(originalColor);
                    mColorView.setColor(mCollection.getColor(), false);
                }
            }
        }
    }

    /**
     * Does not remove anything itself; it closes the activity with a delete action carrying the
     * group id for the receiver to act on.
     */
    private void delete() {
        final Intent intent = new Intent("action_delete_calendar");
        intent.putExtra("extra_collection_id", mCollection.getId());

        mActivity.finish(Activity.RESULT_OK, intent);
    }


    @Override
    public void callFinish() {
        // Cancelling returns RESULT_CANCELED with no intent, so nothing is saved.
        mActivity.finish(Activity.RESULT_CANCELED, null);
    }

    private void finish(boolean callback) {
        if (!callback) {
            callFinish();
        } else {

            // An empty name shows a toast and keeps the dialog open instead of saving.
            if (mNameEdit.getText().toString().length() == 0) {
                Toast.makeText(mActivity, R.string.enter_group_name, Toast.LENGTH_SHORT).show();
            } else {

                // Gives the group a favorite value one above the highest among all loaded
                // collections; values 0, 2 and 5 give the group 6.
                int lastFavorite = 0;
                for (BaseCollection cal : mAllCollections) {
                    lastFavorite = Math.max(cal.getFavorite(), lastFavorite);
                }

                // Return the selected data
                mCollection.setCollections(getSelectedCollections());
                mCollection.setName(mNameEdit.getText().toString());
                mCollection.setFavorite(lastFavorite + 1);
                mCollection.save(mActivity);

                // Only new groups make their hidden member collections visible, saving each
                // changed collection separately.
                if (!mEditing) {
                    // Set collections visible
                    for (BaseCollection calendar : mCollection.getCollections()) {
                        if (!calendar.isVisible()) {
                            calendar.setVisible(true);
                            calendar.save(mActivity);
                        }
                    }
                }

                if (mStartedFromMenu) {
                    Toast.makeText(mActivity, R.string.group_created, Toast.LENGTH_SHORT).show();
                }

                // Success closes the activity with RESULT_OK and a save action; the group itself
                // is already persisted by this point.
                Intent intent = new Intent("action_save_calendar");
                mActivity.finish(Activity.RESULT_OK, intent);
            }
        }
    }

    /**
     * Maps adapter positions back through mAllCollections; returns an empty list, never null, when
     * nothing is selected.
     */
    private ArrayList<BaseCollection> getSelectedCollections() {
        ArrayList<BaseCollection> collections = new ArrayList<>();

        for (int index : mCollectionsAdapter.getSelectedPositions()) {
            collections.add(mAllCollections.get(index));
        }

        return collections;
    }
}
