/*
 * Shows pending alerts in a list where the user can open, select, swipe away, snooze or dismiss
 * them, and finishes the hosting activity once none are left to show. Alerts come from the
 * fragment arguments built by createBundle, and later from "update_popup" local broadcasts, into
 * the shared mAlerts list. fillAdapter rebuilds the PopupAdapter rows from mAlerts, and the
 * dismiss path removes alerts from mAlerts before refilling. Selection is kept by the adapter's
 * action mode, and updateButtons relabels the dialog's snooze and dismiss buttons with the
 * selected count. mSelectedAlerts and mSnoozeAll carry the last snooze request into
 * onActivityResult, which applies the chosen snooze time.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.welmerel.bizcal.data.model.BaseAlert;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.misc.SwipeDismissListViewTouchListener;
import com.welmerel.bizcal.reminder.alerts.AlertService;
import com.welmerel.bizcal.reminder.alerts.AlertUtils;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.ui.content.AgendaAdapter;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.ColoredBox;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class NotificationPopupDialogFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private PopupAdapter mPopupAdapter;
    private StickyListHeadersListView mListView;
    private List<BaseAlert> mAlerts;
    private DialogActivity mActivity;

    /**
     * Alerts from the last snooze click, kept so onActivityResult can apply the returned snooze
     * time to the same alerts.
     */
    private BaseAlert[] mSelectedAlerts;
    /**
     * True when the last snooze covered every alert in the list, so the activity finishes after
     * the time is applied.
     */
    private boolean mSnoozeAll;
    private SwipeDismissListViewTouchListener mTouchListener;

    /**
     * Reloads alerts from an "update_popup" broadcast, using the same two sources createBundle
     * writes. It prunes selections that no longer exist and redraws, or cancels the notification
     * and finishes when no list arrives.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("read_prefs", false)){
                SharedPreferences prefs = context.getSharedPreferences("alerts", Context.MODE_PRIVATE);
                String alerts = prefs.getString("alerts", null);
                if (alerts != null) {
                    mAlerts = new ArrayList<>(Arrays.asList(Util.getGson().fromJson(alerts, BaseAlert[].class)));
                }
            } else {
                mAlerts = intent.getParcelableArrayListExtra("items");
            }

            if (mAlerts != null) {
                if (mPopupAdapter != null) {
                    // Runs before init so the selection count that init passes to updateButtons
                    // already excludes ids of removed alerts.
                    mPopupAdapter.refreshActionMode();
                }
                init();
            } else {
                callFinish(true);
            }

        }
    };

    @SuppressLint("ApplySharedPref")
    public static Bundle createBundle(ArrayList<BaseAlert> alerts, Context context) {
        Bundle extras = new Bundle();
        // Large lists are passed through the shared preferences instead of the bundle
        if (alerts.size() <= 100){
            extras.putParcelableArrayList("items", alerts);
        } else {
            String alertsString = Util.getGson().toJson(alerts);
            SharedPreferences prefs = context.getSharedPreferences("alerts", Context.MODE_PRIVATE);
            prefs.edit().putString("alerts", alertsString).commit();
            extras.putBoolean("read_prefs", true);
        }

        return extras;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (DialogActivity) getActivity();

    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_notification_popup, container, false);
        mListView = (StickyListHeadersListView) view;

        mListView.setDrawingListUnderStickyHeader(false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here and unregistered in onDestroy, so updates that arrive while the dialog
        // exists replace the list.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mReceiver, new IntentFilter("update_popup"));
        Bundle bundle = getArguments();
        // Without arguments or a readable alert list there is nothing to show, so the activity
        // finishes without cancelling the notification.
        if (bundle == null) {
            callFinish(false);
            return;
        }

        if (bundle.getBoolean("read_prefs", false)){
            SharedPreferences prefs = mActivity.getSharedPreferences("alerts", Context.MODE_PRIVATE);
            String alerts = prefs.getString("alerts", null);
            if (alerts != null) {
                mAlerts = new ArrayList<>(Arrays.asList(Util.getGson().fromJson(alerts, BaseAlert[].class)));
            }
        } else {
            mAlerts = bundle.getParcelableArrayList("items");
        }

        if (mAlerts == null){
            callFinish(false);
            return;
        }

        mPopupAdapter = new PopupAdapter(mActivity, this, mListView);

        mListView.setAdapter(mPopupAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        // Every row may be swiped away, and each swiped row is dismissed as a one-id selection
        // through dismissSelectedItems. The positions arrive reverse sorted, and rows with no
        // adapter item are skipped.
        mTouchListener = new SwipeDismissListViewTouchListener(mListView, new SwipeDismissListViewTouchListener.DismissCallbacks() {
            @Override
            public boolean canDismiss(int position) {
                return true;
            }

            @Override
            public void onDismiss(final StickyListHeadersListView listView, final int[] reverseSortedPositions) {
                for (int position : reverseSortedPositions) {
                    List<String> id = new ArrayList<>();
                    if (mPopupAdapter.getItem(position) != null) {
                        id.add(mPopupAdapter.getItem(position).getId());
                        dismissSelectedItems(id);
                    }
                }
                mPopupAdapter.notifyDataSetChanged();
            }
        });
        // The same listener handles touches and scrolling, so item clicks can be suppressed while
        // a swipe or scroll is in progress.
        mListView.setOnTouchListener(mTouchListener);
        mListView.setOnScrollListener(mTouchListener.makeScrollListener());

        init();
    }

    /**
     * Rebuilds the rows from mAlerts and relabels the buttons with the current selection count,
     * which is 0 when no adapter or selection exists.
     */
    private void init() {
        fillAdapter();

        int numberOfSelItems = 0;
        if (mPopupAdapter != null && mPopupAdapter.getSelectedIds() != null) {
            numberOfSelItems = mPopupAdapter.getSelectedIds().size();
        }

        updateButtons(numberOfSelItems);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mReceiver);
    }

    /**
     * Maps each alert to its item in list order and hands the items to the agenda adapter.
     */
    private void fillAdapter() {
        List<BaseItem> items = new ArrayList<>(mAlerts.size());
        for (BaseAlert a : mAlerts) {
            items.add(a.getAlertItem());
        }
        mPopupAdapter.setEvents(items, -1, false, 0, 0);
    }

    @Override
    public String getTitle(Resources resources) {
        return resources.getString(R.string.notification_popup_title);
    }

    /**
     * With cancel set, the notification is cancelled through AlertUtils with a null second
     * argument before the activity finishes.
     */
    private void callFinish(boolean cancel) {
        if (cancel) {
            AlertUtils.cancelNotification(mActivity, null);
        }
        callFinish();
    }

    @Override
    public void callFinish() {
        mActivity.finish();
    }


    /**
     * Agenda adapter changed for the popup. Its action mode holds the selection, selection is
     * gated by the same feature check as the action mode, and time-box touches feed the swipe
     * listener.
     */
    private class PopupAdapter extends AgendaAdapter {

        private NotificationPopupDialogFragment mFragment;

        PopupAdapter(BaseActivity activity, NotificationPopupDialogFragment fragment, StickyListHeadersListView listView) {
            super(activity, null, listView, false, false, true, false, null, null);
            mFragment = fragment;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The action mode starts only when ProUtil reports feature 7 as enabled. Otherwise the
            // mode is finished at once and false is returned.
            if (ProUtil.isFeatureEnabled(mActivity, mActivity, 7)) {
                mActionMode = mode;
                return true;
            } else {
                mode.finish();
                return false;
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            int cab_count = mSelectedIds.size();

            // Deselecting the last item ends the mode. The title and buttons are still updated
            // with the count 0.
            if (cab_count == 0) {
                mode.finish();
            }

            mode.setTitle(mActivity.getResources().getQuantityString(R.plurals.event_number, cab_count, cab_count));
            mFragment.updateButtons(mSelectedIds.size());

            return true;
        }

        void finishActionMode() {
            if (mActionMode != null){
                mActionMode.finish();
            }
        }

        /**
         * Drops selected ids that no longer match any current alert's item id, using the iterator
         * so removal is allowed during the loop. For example, if {a, b} is selected and only a
         * remains, the title shows a count of 1.
         */
        void refreshActionMode() {
            if (mActionMode == null || mSelectedIds == null || mSelectedIds.size() <= 0) {
                return;
            }

            for (Iterator<String> iterator = mSelectedIds.iterator(); iterator.hasNext();) {
                String id = iterator.next();
                boolean contains = false;

                for (BaseAlert a : mAlerts) {
                    BaseItem item = a.getAlertItem();
                    if (item != null && item.getId() != null && item.getId().equals(id)) {
                        contains = true;
                        break;
                    }
                }

                if (!contains) {
                    iterator.remove();
                }
            }
            mActionMode.setTitle(mActivity.getResources().getQuantityString(R.plurals.event_number, mSelectedIds.size(), mSelectedIds.size()));
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            super.onDestroyActionMode(mode);
            // Leaving selection mode always restores the plain "snooze"/"dismiss" labels.
            mFragment.updateButtons(0);
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            View view = super.getHeaderView(position, convertView, parent);
            // Headers here only label groups: the create control is hidden and the header text is
            // not clickable.
            view.findViewById(R.id.agenda_header_create).setVisibility(View.GONE);
            view.findViewById(R.id.agenda_header_text).setOnClickListener(null);
            view.setFocusableInTouchMode(false);
            return view;
        }

        @Override
        public void tryToAddItem(String id) {
            if (ProUtil.isFeatureEnabled(mActivity, mActivity, 7)) {
                mSelectedIds.add(id);
            }
        }

        @Override
        public void setEvents(List<BaseItem> items, int selectedFilter, boolean filterIgnoreStartAndEndDate, int startDay, int endDay) {
            super.setEvents(items, selectedFilter, filterIgnoreStartAndEndDate, startDay, endDay);
            // Only before Lollipop, 200 ms after the rows are set, the top and bottom spacer views
            // are shown when the list cannot scroll in either direction. They are hidden when it
            // can scroll.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!mListView.canScrollVertically(1) && !mListView.canScrollVertically(-1)){
                            mSpaceTop.setVisibility(View.VISIBLE);
                            mSpaceBottom.setVisibility(View.VISIBLE);
                        } else {
                            mSpaceTop.setVisibility(View.GONE);
                            mSpaceBottom.setVisibility(View.GONE);
                        }
                    }
                }, 200);
            }
        }

        @Override
        public boolean timeBoxTouched(View timeBox, MotionEvent event) {
            mTouchListener.onTouch(timeBox, event);
            return false;
        }

        @Override
        protected void timeBoxClicked(BaseItem item, ColoredBox timeBox) {
            // Selection toggles are ignored while the swipe listener is not accepting item clicks.
            if (mTouchListener.getAcceptItemClicks()) {
                selectItem(item, timeBox);
            }
        }
    }

    /**
     * With 0 selected the buttons act on the whole list. With 3 selected they use the counted
     * labels, for example with the value 3.
     */
    public void updateButtons(int number_of_items) {
        if (number_of_items == 0) {
            setNegativeButton(getString(R.string.snooze), mSnoozeListener);
            setPositiveButton(getString(R.string.dismiss), mDismissListener);
        } else {
            setNegativeButton(mActivity.getString(R.string.snooze_count, number_of_items), mSnoozeListener);
            setPositiveButton(mActivity.getString(R.string.dismiss_count, number_of_items), mDismissListener);
        }
    }

    /**
     * No selection snoozes every alert, and the activity finishes when snoozeEvents returns true.
     * With a selection, each id is matched to its alert and snoozed. The activity finishes only if
     * all alerts were selected and the call returned true, otherwise rows are rebuilt and
     * selection ends. mAlerts is not changed on this path.
     */
    private View.OnClickListener mSnoozeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mAlerts == null || mPopupAdapter == null) {
                return;
            }

            List<String> selected_ids = mPopupAdapter.getSelectedIds();
            int size = mAlerts.size();
            if (selected_ids.size() == 0) {
                mSelectedAlerts = new BaseAlert[size];
                mSnoozeAll = true;
                if (AlertUtils.snoozeEvents(mAlerts.toArray(mSelectedAlerts), false, -1, 0, mActivity.getApplicationContext(), mActivity)) {
                    callFinish(true);
                }
            } else {
                mSelectedAlerts = new BaseAlert[selected_ids.size()];

                int count = 0;
                for (String selectedId : selected_ids) {
                    for (BaseAlert a : mAlerts) {
                        if (a.getAlertItem().getId().equals(selectedId)) {
                            mSelectedAlerts[count] = a;
                            count++;
                            break;
                        }
                    }
                }

                mSnoozeAll = mSelectedAlerts.length == size;

                boolean isDismissable = AlertUtils.snoozeEvents(mSelectedAlerts, true, -1, 0, mActivity.getApplicationContext(), mActivity);
                if (mSelectedAlerts.length == size && isDismissable) {
                    callFinish(true);
                } else {
                    fillAdapter();
                    mPopupAdapter.finishActionMode();
                }
            }
        }
    };

    /**
     * Passes the adapter's selection. An empty selection dismisses every alert.
     */
    private View.OnClickListener mDismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ArrayList<String> selected_ids = mPopupAdapter.getSelectedIds();
            dismissSelectedItems(selected_ids);
        }
    };

    /**
     * Posted to the main looper, so the notification refresh runs on the main thread after the
     * current work.
     */
    private void updateNotification() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertService.updateNotifications(mActivity);
            }
        });

    }

    /**
     * An empty id list dismisses all alerts and finishes. Otherwise matched alerts are removed
     * from mAlerts and dismissed, and the dialog finishes only if all were removed. For example,
     * with 2 of 5 selected, 3 rows are redrawn, the action mode ends and the notification is
     * refreshed.
     */
    private void dismissSelectedItems(List<String> selectedIds){
        if (mAlerts == null) {
            return;
        }

        int size = mAlerts.size();
        if (selectedIds.size() == 0) {
            AlertUtils.dismissAll(mAlerts.toArray(new BaseAlert[mAlerts.size()]), mActivity);
            callFinish(true);
        } else {
            BaseAlert[] selected_alerts = new BaseAlert[selectedIds.size()];

            int count = 0;
            for (String selectedId : selectedIds) {
                for (Iterator<BaseAlert> it = mAlerts.iterator(); it.hasNext(); ) {
                    BaseAlert a = it.next();
                    if (a.getAlertItem().getId().equals(selectedId)) {
                        selected_alerts[count] = a;
                        count++;
                        it.remove();
                        break;
                    }
                }
            }

            AlertUtils.dismissSelectedAlarms(selected_alerts, mActivity);

            if (selected_alerts.length == size) {
                callFinish(true);
            } else {
                fillAdapter();
                mPopupAdapter.finishActionMode();
                updateNotification();
            }
        }

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Clicks are ignored during swipes and while swiped rows are still waiting to be
        // dismissed.
        if (!mTouchListener.getAcceptItemClicks() || mTouchListener.getPendingDismissesExisting()){
            return;
        }

        // In selection mode a row click acts like a time-box click and toggles that row's
        // selection. Otherwise the matching alert is opened.
        if (mPopupAdapter.isActionModeActive()) {
            view.findViewById(R.id.agenda_item_timebox).callOnClick();
        } else {
            String eventId = ((BaseItem) mListView.getItemAtPosition(position)).getId();
            if (mAlerts != null) {
                for (BaseAlert a : mAlerts) {
                    if (a.getAlertItem().getId().equals(eventId)) {
                        AlertUtils.openItem(a, true, mActivity);
                        updateNotification();
                        return;
                    }
                }
            } else {
                callFinish();
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Long press starts or toggles selection through the time box unless a swipe is under way.
        // It always returns true so the press is consumed.
        if (!mTouchListener.getSwipeInProgress()) {
            view.findViewById(R.id.agenda_item_timebox).callOnClick();
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result is used. Minutes default to -1 and type to 0, and the time is applied
        // to the alerts saved by the last snooze click.
        if (resultCode == Activity.RESULT_OK) {
            int minutes = data.getIntExtra("snoozeMinutes", -1);
            int type = data.getIntExtra("snoozeType", 0);
            if (mSelectedAlerts != null) {
                AlertUtils.snoozeWithIndividualTime(new ArrayList<>(Arrays.asList(mSelectedAlerts)), minutes, type, mSnoozeAll, mActivity);
            }

            if (mSnoozeAll) {
                callFinish(true);
            }
        }
    }
}
