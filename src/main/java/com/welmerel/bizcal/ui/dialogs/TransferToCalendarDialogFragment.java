/*
 * Moves or copies a selection of events or tasks into another calendar or task list chosen by the
 * user. onCreate reads the items and loads the possible target collections into a list adapter;
 * onActivityCreated replaces the toolbar title with a move/copy spinner. A click on a collection
 * reaches finish, which rewrites each item for the target and queues one batch: all inserts first,
 * then the deletes of the originals when moving. It then shows a count toast, stores the spinner
 * mode as the new default, and ends the activity with a result describing what happened.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.BaseReminder;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.model.tasks.Tasklist;
import com.welmerel.bizcal.data.ops.CalendarLoaderHelper;
import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.data.ops.CalendarQueryHandler;
import com.welmerel.bizcal.data.ops.TasklistLoaderHelper;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class TransferToCalendarDialogFragment extends BaseDialogFragment implements CalendarChooseDialogListAdapter.CollectionClickedListener {

    /**
     * Shared prefix of every bundle and intent key declared below.
     */
    public static final String EXTRA_ID = "calendar.transfer.dialog.intent.extra.";
    public static final String EXTRA_ORIGINAL_DELETED = EXTRA_ID + "ORIGINAL_DELETED";
    public static final String EXTRA_EVENT = EXTRA_ID + "EVENT";
    public static final String EXTRA_TASKS = EXTRA_ID + "TASKS";
    public static final String EXTRA_DETAIL_FRAGMENT = EXTRA_ID + "DETAIL_FRAGMENT";

    /**
     * Maps an event color in the target account to its color key; filled by loadEventColors only
     * when the target is a calendar.
     */
    private SparseArray<String> mEventColorKeyMap;

    private Spinner mMoveOrCopySpinner;

    /**
     * Holds either events or tasks, never both, as decided in onCreate.
     */
    private Parcelable[] mItems;
    private CalendarChooseDialogListAdapter mCollectionAdapter;
    private boolean mStartedFromDetailFragment;
    private String[] mSpinnerValues;
    private boolean mTransferToTasksList;
    private int[] mEventColors;

    /**
     * Empty or null arrays are left out of the bundle, so onCreate sees only the keys that carry
     * items.
     */
    public static Bundle createBundle(BaseItem[] events, BaseItem[] tasks, boolean startedFromDetailFragment) {
        Bundle bundle = new Bundle();
        if (events != null && events.length > 0) {
            bundle.putParcelableArray(EXTRA_EVENT, events);
        }

        if (tasks != null && tasks.length > 0) {
            bundle.putParcelableArray(EXTRA_TASKS, tasks);
        }

        bundle.putBoolean(EXTRA_DETAIL_FRAGMENT, startedFromDetailFragment);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // If both arrays were supplied, the events win and the tasks are ignored.
            if (args.containsKey(EXTRA_EVENT)) {
                mItems = args.getParcelableArray(EXTRA_EVENT);
                mTransferToTasksList = false;
            } else {
                mItems = args.getParcelableArray(EXTRA_TASKS);
                mTransferToTasksList = true;
            }
            mStartedFromDetailFragment = args.getBoolean(EXTRA_DETAIL_FRAGMENT);

            if (mTransferToTasksList) {
                final Tasklist[] collections = TasklistLoaderHelper.loadTasklists(mActivity, null, false, true, false);
                // When loading returns null, no adapter is created and the list in getContentView
                // gets a null adapter.
                if (collections != null) {
                    mCollectionAdapter = new CalendarChooseDialogListAdapter(mActivity, collections, this, null, false);
                }
            } else {
                final CalendarModel[] collections = CalendarLoaderHelper.loadCalendars(mActivity, true, true, false);
                if (collections != null) {
                    mCollectionAdapter = new CalendarChooseDialogListAdapter(mActivity, collections, this, null, false);
                }
            }
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mMoveOrCopySpinner = (Spinner) mActivity.getLayoutInflater().inflate(R.layout.move_to_spinner, null);
        mSpinnerValues = mActivity.getResources().getStringArray(mTransferToTasksList ? R.array.transfer_to_tasks_list_move_or_copy : R.array.transfer_to_calendar_move_or_copy);
        DialogSpinnerAdapter spinnerAdapter = new DialogSpinnerAdapter(mActivity, R.layout.move_to_spinner_item, mSpinnerValues);

        mMoveOrCopySpinner.setAdapter(spinnerAdapter);

        // Load selected spinner item
        if (savedInstanceState != null) {
            // A restored selection takes precedence over the stored default mode.
            mMoveOrCopySpinner.setSelection(savedInstanceState.getInt("selected_spinner_item"));
        } else {
            mMoveOrCopySpinner.setSelection(SettingsHelper.Detail.getTransferToCalendarMode(mActivity));
        }

        Toolbar toolbar = getToolbar();
        // The empty title makes room for the spinner that replaces it.
        toolbar.setTitle("");
        toolbar.addView(mMoveOrCopySpinner);
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.dialog_transfer_to_calendar, container, false);
        StickyListHeadersListView calendarList = (StickyListHeadersListView) v.findViewById(R.id.dialog_transfer_to_calender_list);
        calendarList.setAreHeadersSticky(false);
        calendarList.setAdapter(mCollectionAdapter);

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save selected spinner item
        outState.putInt("selected_spinner_item", mMoveOrCopySpinner.getSelectedItemPosition());
    }

    @Override
    public void callFinish() {
        mActivity.finish(Activity.RESULT_CANCELED, null);
    }

    /**
     * Builds operations for each item in one pass: skip, optional delete of the original, subtask
     * relinking, rewrite for the target, then save and reminder operations. Delete operations are
     * held apart and appended after all inserts.
     */
    public void finish(BaseCollection bc) {

        List<CalendarOperation> insertOrUpdateOps = new ArrayList<>();
        List<CalendarOperation> deleteOps = new ArrayList<>();
        // The spinner order is fixed by the string arrays chosen in onActivityCreated.
        boolean move = mMoveOrCopySpinner.getSelectedItemPosition() == 1; // 1 = Move, 0 = Copy
        HashMap<String, Boolean> processedEventIds = new HashMap<>();
        boolean parentIdItemCreated;


        // Event colors are only needed for calendar targets; task targets skip this lookup.
        if (bc instanceof CalendarModel) {
            loadEventColors((CalendarModel) bc);
        }

        int operationCount = 0;

        for (Parcelable parcelable : mItems) {
            BaseItem item = (BaseItem) parcelable;

            // repeating event should only be processed once
            if (item.isMultiDayDuplicate() || processedEventIds.containsKey(item.getItemId())) {
                continue;
            }

            // Items already in the target are skipped and do not count toward operationCount.
            if (item.getCollectionId() != null && item.getCollectionId().equals(bc.getId())) {
                continue; // already in the target collection
            }

            processedEventIds.put(item.getItemId(), true);

            boolean eventProcessed = false;
            if (item instanceof Event) {
                eventProcessed = true;
                // load the attendees of the original event so they are transferred as well
                ((Event) item).getAttendees(getContext().getContentResolver());
            }

            if (move) {
                if (eventProcessed) {
                    // The delete is built from the item before its ids and collection are
                    // overwritten below.
                    deleteOps.add(item.getDeleteContentProviderOperation(2, mActivity));

                } else if (item instanceof Task) {
                    deleteOps.add(((Task) item).getTrashContentProviderOperation(mActivity, true));
                }
            }

            /* Handle parentIds & subtasks */
            String parentId = null;
            parentIdItemCreated = false;

            if (item instanceof Task) {
                Task task = (Task) item;

                // If we have subtasks we must set new parentIds in all of them if there is one already
                if (task.isHasSubTasks()) {
                    // A fresh id replaces the parent id, because the parent's real id is cleared
                    // below.
                    parentId = UUID.randomUUID().toString();

                    List<Task> subtasks = task.getSubTasks();

                    for (Task subtask : subtasks) {
                        for (Parcelable subParcelable : mItems) {
                            if (!(subParcelable instanceof Task)) {
                                continue;
                            }

                            Task subTask = (Task) subParcelable;

                            // A match needs the same task id and a parent id equal to this item's
                            // current id, which is why this block runs before setId(null). Only
                            // subtasks that come later in mItems are saved with the new parent id;
                            // earlier ones already have their operations.
                            if (subTask.getId() == null ||
                                    subTask.getParentTaskId() == null ||
                                    !(subTask.getId().equals(subtask.getId()) &&
                                            subTask.getParentTaskId().equals(item.getId()))) {
                                continue;
                            }

                            subTask.setParentTaskId(parentId);
                            break;
                        }
                    }
                }
            }
            /* End */


            int ocolor = item.getCollectionColor();
            item.setCollectionId(bc.getId());
            item.setCollectionName(bc.getName());
            item.setCollectionColor(bc.getColor());
            item.setAccountName(bc.getAccountName());
            item.setAccountType(bc.getAccountType());
            // Invitations stay enabled unless the target account type is "LOCAL" or one other
            // listed account type.
            item.setCanInvite(!bc.getAccountType().equals("LOCAL") && !bc.getAccountType().equals("com.htc.pcsc"));

            // Clearing both ids means the save operation below is built for an item with no former
            // ids.
            item.setId(null);
            item.setItemId(null);

            if (mStartedFromDetailFragment && move && eventProcessed) {
                // new id needs to be set on activity result
                ((Event) item).notifyNewIdListener();
            }

            if (eventProcessed) {
                // look up the color key of the event color in the target account
                String emptyKey = mEventColorKeyMap.get(item.getColor(), null);
                if (emptyKey == null) {
                    // Without a key, the event takes the collection color, except on a "LOCAL"
                    // target where it had its own color. Example: an event colored like its old
                    // calendar is recolored; a custom-colored event moved to "LOCAL" keeps its
                    // color.
                    if (!bc.getAccountType().equals("LOCAL") || ocolor == item.getColor()) {
                        // account changed -> event color for account needed
                        item.setColor(bc.getColor(), !ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mActivity)));
                    }

                }
                ((Event) item).setColorKey(emptyKey);
            }

            if (item instanceof Task) {
                // account changed -> set collection color if same as event color
                if (ocolor == item.getColor()) {
                    item.setColor(bc.getColor(), !ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mActivity)));
                }

                // new id shared by the task and its reminders
                if (item.getReminders() != null && parentId == null) {
                    parentId = UUID.randomUUID().toString();
                    parentIdItemCreated = true;
                }
            }

            insertOrUpdateOps.add(item.getSaveContentProviderOperations(-1, mActivity, parentId));

            if (item instanceof Task) {
                if (parentIdItemCreated || item.getReminders() != null) {

                    ArrayList<BaseReminder> reminders = item.getReminders();
                    if (reminders != null) {
                        // Each reminder loses its own id and is pointed at parentId, so it is
                        // inserted as a new row tied to the new task.
                        for (BaseReminder reminder : reminders) {
                            reminder.setReminderId(null);
                            reminder.setItemId(parentId);
                            insertOrUpdateOps.add(reminder.getSaveContentProviderOperation());
                        }
                    }
                }
            }

            // Counts transferred items, not operations, for the toast.
            operationCount++;
        }

        // When every item was skipped nothing is run and no toast appears, but the mode is still
        // saved and RESULT_OK returned.
        if (insertOrUpdateOps.size() > 0) {
            // add deleteOps after ContentProviderOperations list
            for (CalendarOperation deleteOp : deleteOps) {
                insertOrUpdateOps.add(deleteOp);
            }

            new CalendarQueryHandler(mActivity).startOperation(insertOrUpdateOps.toArray(new CalendarOperation[insertOrUpdateOps.size()]));

            // The first item's type picks the event or task wording.
            Toast.makeText(mActivity, move ? getResources().getQuantityString(mItems[0] instanceof Event ? R.plurals.events_moved : R.plurals.tasks_moved, operationCount, operationCount) : getResources().getQuantityString(mItems[0] instanceof Event ? R.plurals.events_copied : R.plurals.tasks_copied, operationCount, operationCount), Toast.LENGTH_SHORT).show();
        }

        SettingsHelper.Detail.setTransferToCalendarMode(mActivity, mMoveOrCopySpinner.getSelectedItemPosition()); // Save spinner selection
        Intent intent = new Intent();

        // if startedFromDetailFragment and moved return original event/task
        if (mStartedFromDetailFragment && move) {
            // mItems[0] is the same object rewritten above, so it now holds the target collection
            // and cleared ids.
            if (mItems[0] instanceof Event) {
                intent.putExtra("extra_event", mItems[0]);
            } else if (mItems[0] instanceof Task) {
                intent.putExtra("extra_task", mItems[0]);
            }
        }

        intent.putExtra(EXTRA_ORIGINAL_DELETED, move);

        // A hidden target collection is returned so the receiver can react to items saved where
        // they are not shown.
        if (!bc.isVisible()) {
            intent.putExtra("extra_saved_to_collection", bc);
        }

        mActivity.finish(Activity.RESULT_OK, intent);
    }

    /**
     * Builds a color-to-key map for the target account. When several rows share a color, the first
     * key wins; a null cursor gives an empty map. mEventColors gets the map's colors, or the
     * default EventUtil.EVENT_COLORS when the account has none.
     */
    private void loadEventColors(CalendarModel calendarModel) {
        Cursor cursor = EventUtil.getEventColorCursor(mActivity, calendarModel.getAccountType(), calendarModel.getAccountName());
        if (cursor != null) {
            // Resets the cursor so the loop's first moveToNext lands on the first row.
            cursor.moveToPosition(-1);
            mEventColorKeyMap = new SparseArray<>(cursor.getCount());

            while (cursor.moveToNext()) {
                int color = cursor.getInt(cursor.getColumnIndex("color"));
                String colorKey = cursor.getString(cursor.getColumnIndex("color_index"));

                if (mEventColorKeyMap.indexOfKey(color) < 0) {
                    mEventColorKeyMap.put(color, colorKey);
                }
            }
            cursor.close();
        } else {
            mEventColorKeyMap = new SparseArray<>(0);
        }

        if (mEventColorKeyMap.size() > 0) {
            mEventColors = new int[mEventColorKeyMap.size()];
            for (int i = 0; i < mEventColorKeyMap.size(); i++) {
                mEventColors[i] = mEventColorKeyMap.keyAt(i);
            }
        } else {
            mEventColors = EventUtil.EVENT_COLORS;
        }
    }


    @Override
    public void onCollectionClicked(BaseCollection bc) {
        finish(bc);
    }

    @Override
    public String getTitle(Resources res) {
        // No title is returned; the toolbar shows the spinner instead.
        return null;
    }

    /**
     * Draws the move/copy spinner: the closed spinner uses a header layout, the open list an item
     * layout. Both inflate a new view on every call and ignore convertView. Text comes from
     * mSpinnerValues, the same array the adapter was built with.
     */
    private class DialogSpinnerAdapter extends ArrayAdapter<String> {

        DialogSpinnerAdapter(Context context, int resource, String[] objects) {
            super(context, resource, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomDropDownView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        private View getCustomView(int position, View convertView, ViewGroup parent) {
            View header = mActivity.getLayoutInflater().inflate(R.layout.move_to_spinner_header, parent, false);
            TextView textView = (TextView) header.findViewById(R.id.move_to_spinner_entry);
            // Only theme value 2 switches the text to black.
            if (Settings.Themecolor.getTheme(mActivity) == 2) {
                textView.setTextColor(Color.BLACK);
            }
            textView.setText(mSpinnerValues[position]);
            return header;
        }

        private View getCustomDropDownView(int position, View convertView, ViewGroup parent) {
            View dropDown = mActivity.getLayoutInflater().inflate(R.layout.move_to_spinner_item, parent, false);
            TextView textView = (TextView) dropDown.findViewById(R.id.move_to_spinner_entry);
            textView.setText(mSpinnerValues[position]);
            if (Settings.Themecolor.getTheme(mActivity) == 2) {
                textView.setTextColor(Color.BLACK);
            }
            return dropDown;
        }
    }

}
