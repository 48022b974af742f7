/*
 * Shows a scrolling agenda list of calendar items for a window of julian days (mMinDay..mMaxDay)
 * around the day the activity currently shows. onResume registers the fragment as a loader
 * listener and asks MainActivity to load that range. onLoadComplete filters the results by the
 * agenda settings, hands them to the adapter and restores the scroll position. Scrolling reports
 * the first visible item's time back to the activity through setShownTime, and updateShownTime
 * moves the list or reloads a new window when the activity changes the day. Clicking the first or
 * last row widens the window by mReloadInterval days and reloads.
 */
package com.welmerel.bizcal.ui.content;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.BaseContentWeatherFragment;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.ColoredBox;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.TimeZone;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AgendaFragment extends BaseContentWeatherFragment implements View.OnTouchListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, EventLoader2.LoadCompleteListener {
    protected StickyListHeadersListView mListView;
    /**
     * An inclusive range of julian days sent to loadEvents. A value of 0 in mMaxDay means the
     * range has not been set yet.
     */
    protected int mMinDay, mMaxDay;
    protected LinearLayout mEmptyView;
    protected View mEmptyViewArrow;
    protected TextView mEmptyViewText;
    /**
     * This is the query passed to loadEvents. onLoadComplete drops any result whose query differs
     * from it, compared null-safely with TextUtils.equals.
     */
    protected String mQuery;
    protected View mLoadingView;
    protected AgendaAdapter mAdapter;
    protected boolean mShowEmptyDays;
    private MainActivity mActivity;

    /**
     * This is the number of days added at either end of the range when the first or last list row
     * is clicked.
     */
    protected int mReloadInterval = 49;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = ((MainActivity) getActivity());
        // Weather is shown only if the agenda setting is on and StoreUtil.removeWeatherReport()
        // returns false.
        mSettingShowWeather = Settings.Agenda.getAgendaShowWeather(mActivity) && !StoreUtil.removeWeatherReport();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_agenda, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without calendar permission, the method returns before the range, list and adapter are
        // set up, so mAdapter stays null.
        if (!PermissionGroupHelper.hasCalendarPermission(mActivity)) {
            return;
        }

        int day = DateTimeUtil.getJulianDay(mActivity.getShownTimeSelected());
        // A range that is already set, from an earlier call on this instance, is kept as it is.
        if (mMaxDay == 0) {
            if (savedInstanceState == null) {
                initDaysAround(day);
            } else {
                mMinDay = savedInstanceState.getInt("min");
                mMaxDay = savedInstanceState.getInt("max");
                // If the shown day lies outside the saved range, reinit the interval around it
                if (day < mMinDay || mMaxDay < day) {
                    initDaysAround(day);
                }
            }
        }

        mListView = (StickyListHeadersListView) getView().findViewById(R.id.agenda_list);
        // The adapter receives the weather values already held by the base weather fragment. Later
        // values arrive through updateWeather.
        mAdapter = new AgendaAdapter((MainActivity) getActivity(), mListView, true, false, false, false, mCurrentWeather, mWeather);
        mAdapter.setEmptyMessage(getString(R.string.agenda_empty));
        mListView.setAdapter(mAdapter);
        mListView.setVerticalScrollBarEnabled(false);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnTouchListener(this);
        mListView.setAreHeadersSticky(false);

        mEmptyView = (LinearLayout) getView().findViewById(R.id.agenda_empty);
        mEmptyViewArrow = getView().findViewById(R.id.agenda_empty_arrow);
        mEmptyViewText = (TextView) getView().findViewById(R.id.agenda_empty_text);
        mLoadingView = getView().findViewById(R.id.agenda_loading);

        // A multi-selection saved in onSaveInstanceState restarts the adapter's action mode with
        // the same ids.
        if (savedInstanceState != null) {
            ArrayList<String> tempList = savedInstanceState.getStringArrayList("multiselection");
            if (tempList != null && tempList.size() > 0) {
                mAdapter.startActionMode(tempList);
            }
        }

        // Empty-day rows are never shown in SearchFragment, whatever the setting says.
        mShowEmptyDays = Settings.Agenda.getAgendaShowEmptyDays(mActivity) && !(this instanceof SearchFragment);
        loadWeather();

        mActivity.showAds(this);
    }

    // Loads 49 days before and 98 days after the given julian day
    protected void initDaysAround(int julianDay) {
        // For example, day 2460000 gives the range 2459951 to 2460098, which is 148 days counting
        // both ends.
        mMinDay = julianDay - 49;
        mMaxDay = julianDay + 98;
    }

    @Override
    public void onResume() {
        super.onResume();

        // mAdapter is null here when onActivityCreated returned early for lack of permission.
        if (mAdapter != null) {
            mAdapter.updateToday();
        }

        mActivity.addLoaderListener(this);
        // SearchFragment makes its own load requests, so this automatic reload is skipped for it.
        if (!(this instanceof SearchFragment)) {
            mActivity.loadEvents(mMinDay, mMaxDay, mMinDay, mMaxDay, mQuery, false);
        }
        mActivity.resumeAds(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // After pause, results that arrive later no longer reach onLoadComplete.
        mActivity.removeLoaderListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mActivity.collapseFAB();
        mActivity.pauseAds(this);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The range is restored in onActivityCreated, and only when the shown day still falls
        // inside it.
        state.putInt("min", mMinDay);
        state.putInt("max", mMaxDay);
        state.putBoolean("moveto", true);
        if (mAdapter != null && mAdapter.getSelectedIds() != null) {
            state.putStringArrayList("multiselection", mAdapter.getSelectedIds());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_agenda, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        updateEmptyViewArrow();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean showMainMenu() {
        // The main menu is hidden while multi-selection is active.
        return !hasActiveActionMode();
    }

    @Override
    public boolean hasActiveActionMode() {
        return mAdapter != null && mAdapter.isActionModeActive();
    }

    @Override
    public void onLoadComplete(List<BaseItem> events, boolean flag, String query, int startDay, int endDay) {
        // Results of flagged requests (those of the week, month and day-drawer views) or of another
        // query are ignored.
        if (flag || !TextUtils.equals(query, mQuery)) {
            return;
        }

        if (events == null) {
            // A null list tells the adapter that data is still loading. updateEmptyViews then
            // shows the loading view.
            mAdapter.setEvents(null, -1, true, mMinDay, mMaxDay);
        } else {
            int multiDayEvents = Settings.Agenda.getAgendaMultiDayEvents(mActivity);
            boolean eventsOverMidnight = Settings.Agenda.getAgendaEventsOverMidnight(mActivity);
            // Filtering happens only when the multi-day setting is not 3 or the over-midnight
            // option is on. A setting of 3 with the option off keeps every item.
            if (multiDayEvents != 3 || eventsOverMidnight) {
                int today = DateTimeUtil.getJulianDay(Calendar.getInstance());
                Iterator<BaseItem> iterator = events.iterator();
                while(iterator.hasNext()) {
                    BaseItem event = iterator.next();

                    // This applies only to duplicates drawn as all-day. Setting 0 drops all of
                    // them, setting 1 drops those whose start and end days differ, and setting 2
                    // drops those that do not start on the real current day. The && operators bind
                    // tighter than ||, so each setting value pairs with its own test.
                    if (event.isMultiDayDuplicate() && event.drawAsAllDay() &&
                            (multiDayEvents == 0 ||
                                    multiDayEvents == 1 &&
                                            event.getStartDay() != event.getEndDay() ||
                                    multiDayEvents == 2 &&
                                            event.getStartDay() != today)) {
                        iterator.remove();
                    } else if (eventsOverMidnight && event.isMultiDayDuplicate() && event.getStartDay() - 1 == event.getMultiDayOriginalStartDay() &&
                            event.getEndMinute() < event.getMultiDayOriginalStartMinute()) {
                        iterator.remove();
                    }
                }
            }

            // Save current scroll position
            int firstVisibleItem = mListView.getFirstVisiblePosition();
            // top is the pixel offset of the first visible row, kept for setSelectionFromTop. At
            // list position 0 the row's height is used instead of its top.
            View topView = mListView.getListChildAt(0);
            int top = topView != null ? topView.getTop() : 0;
            if (topView != null && firstVisibleItem == 0) {
                top = topView.getHeight();
            }

            // The item is read from the adapter before setEvents replaces its data, so it is the
            // row the user currently sees at the top.
            BaseItem item = mAdapter.getItem(firstVisibleItem);
            String firstVisibleEventId = item != null ? item.getId() : null;
    		int julianDay = DateTimeUtil.getJulianDay(mActivity.getShownTimeSelected());
    		// This is the index in the new list to scroll to, anchored on the day the activity
    		// shows.
    		int datePosition = getDatePosition(events, firstVisibleEventId, julianDay);

            // A zero index stays as it is here. It only gets +1 in the empty-days branch below.
            if (datePosition != 0) {
                datePosition++;
            }

            // check, if fake header was added
            if (mShowEmptyDays) {
                ListIterator<BaseItem> iterator = events.listIterator();
                // Despite its name, today here is the shown day, not the current date.
                int today = DateTimeUtil.getJulianDay(mActivity.getShownTimeSelected());
                int fakeHeaderCount = 0;
                int day = mMinDay;
                while (iterator.hasNext() && day < today) {
                    BaseItem event = iterator.next();
                    while (day < event.getStartDay() && day < today) {
                        day++;
                        fakeHeaderCount++;
                    }
                    if (day < today) {
                        // The walk jumps past the item's start day. Further items on the same day
                        // do not move it back.
                        day = event.getStartDay() + 1;
                    }
                }
                if (day < today) {
                    // Days after the last item but still before the shown day are counted in one
                    // step.
                    fakeHeaderCount += today - day;
                }

                if (datePosition == 0) {
                    datePosition += fakeHeaderCount + 1;
                } else {
                    datePosition += fakeHeaderCount;
                }
            }

            // Restore scroll position, but only if it is different
            if (firstVisibleItem != datePosition) {
                // Child layout is blocked while the data is swapped. The list is then placed at
                // datePosition with the saved offset.
                mListView.setBlockLayoutChildren(true);
                mAdapter.setEvents(events, -1, true, mMinDay, mMaxDay);
                mListView.setBlockLayoutChildren(false);
                mListView.setSelectionFromTop(datePosition, top);
            } else {
                mAdapter.setEvents(events, -1, true, mMinDay, mMaxDay);
            }
            // The scroll listener is attached again here, because updateShownTime removes it
            // before it reloads a new range.
            mListView.setOnScrollListener(this);
        }

        updateEmptyViews();
    }

    protected void updateEmptyViews() {
        // A null event list means loading is still in progress, so the loading view serves as the
        // list's empty view.
        if (mAdapter.getEvents() == null) {
            mListView.setEmptyView(mLoadingView);
            mEmptyView.setVisibility(View.GONE);
        } else {
            mListView.setEmptyView(null);
            mEmptyView.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.GONE);
        }

        updateEmptyViewArrow();
    }

    protected void updateEmptyViewArrow() {
        final View fabOpen = mActivity.findViewById(R.id.main_create);

        if (mEmptyView != null && fabOpen != null) {

            int arrowXPosition[] = new int[2];
            fabOpen.getLocationOnScreen(arrowXPosition);
            // The arrow width is set so that it reaches the centre of the create button. For
            // example, a button at x 900 and 168 px wide with a 48 px arrow dimension gives 900 +
            // 84 + 24 = 1008.
            int x = arrowXPosition[0] + (fabOpen.getWidth()/2) + (getResources().getDimensionPixelSize(R.dimen.empty_view_arrow_width) / 2);

            // Show arrow
            mEmptyViewArrow.getLayoutParams().width = x;
            mEmptyViewArrow.setVisibility(View.VISIBLE);
            // Hide arrow if the create button is not there
        } else if (mEmptyView != null) {
            mEmptyViewArrow.setVisibility(View.INVISIBLE);
        }
    }

    public void markDateRange(long startDay, long endDay) {
        if (mAdapter != null) {
            mAdapter.markDateRange(startDay, endDay, false);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
    /**
     * This is the header id of the first visible row at the last onScroll. The shown time is
     * reported only when it changes.
     */
    private int firstHeaderId;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A header id of -1 makes the code use the next row instead. If that row also has -1,
        // nothing is reported.
        int currentFirstHeaderId = (int) mAdapter.getHeaderId(firstVisibleItem);

        if (firstHeaderId != currentFirstHeaderId) {
            firstHeaderId = currentFirstHeaderId;
            BaseItem item;

            if (currentFirstHeaderId == -1) {
                if ((int) mAdapter.getHeaderId(firstVisibleItem + 1) == -1) {
                    item = null;
                } else {
                    item = mAdapter.getItem(firstVisibleItem + 1);
                }
            } else {
                item = mAdapter.getItem(firstVisibleItem);
            }

            if (item != null) {
                long day = item.getBegin();
                if (item.isAllDay()) {
                    // For all-day items, the zone's raw offset, which excludes daylight saving, is
                    // subtracted from the begin time before it is passed on.
                    day -= TimeZone.getDefault().getRawOffset();
                }

                mActivity.setShownTime(day, false);
            }
        }
    }

    @Override
    public void updateShownTime(boolean scroll, boolean animate) {
        if (scroll) {
            int day = DateTimeUtil.getJulianDay(mActivity.getShownTimeSelected());

            // The bounds are strict, so a shown day equal to mMinDay or mMaxDay also makes the
            // range move and reload.
            if (mMinDay < day && day < mMaxDay) {
                int datePosition = getDatePosition(mAdapter.getEvents(), null, day);

                if (animate) {
                    // The scroll target is one row past the item's index in the event list.
                    mListView.smoothScrollToPosition(datePosition + 1);
                } else {
                    mListView.setSelection(datePosition + 1);
                }
            } else {
                // The scroll listener is detached so that scrolling while the reload runs does not
                // report the old rows as the shown time. onLoadComplete attaches it again.
                mListView.setOnScrollListener(null);
                initDaysAround(day);
                mActivity.loadEvents(mMinDay, mMaxDay, mMinDay, mMaxDay, mQuery, false);
            }
        }
    }

    @Override
    protected void updateWeather(String location, String weather) {
        if (mAdapter != null) {
            // Weather is passed on only if the setting is on and the ProUtil check passes.
            // Otherwise the adapter gets null for both values.
            if (mSettingShowWeather && ProUtil.isFeatureEnabled(mActivity, mActivity, 7)) {
                mAdapter.updateWeather(mCurrentWeather, mWeather);
            } else {
                mAdapter.updateWeather(null, null);
            }
        }
    }

    @Override
    protected void showWeatherError() {
        if (mAdapter != null) {
            mAdapter.updateWeather(null, null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (position == 1 && id == -4L) {
            return;
        } else if (position == 0) {
            mMinDay -= mReloadInterval;
            mActivity.loadEvents(mMinDay, mMaxDay, mMinDay, mMaxDay, mQuery, false);
            return;
        } else if (position == mListView.getCount() - 1) {
            mMaxDay += mReloadInterval;
            mActivity.loadEvents(mMinDay, mMaxDay, mMinDay, mMaxDay, mQuery, false);
            return;
        } else if (mAdapter.isActionModeActive()) {
            // In action mode, empty-day rows cannot be selected. Other rows are toggled through
            // the time box's click handler, onTimeBoxClick.
            if (mShowEmptyDays && ((BaseItem) mListView.getItemAtPosition(position)).getId().startsWith("fake_header_item")) {
                return;
            }

            ColoredBox box = (ColoredBox) view.findViewById(R.id.agenda_item_timebox);
            if (box != null) {
                box.callOnClick();
            }
            return;
        }


        final BaseItem item = (BaseItem) mListView.getItemAtPosition(position);
        // Ids starting with fake_header_item belong to empty-day rows. Clicking one creates an
        // event at that row's fake begin time.
        if (item.getId().startsWith("fake_header_item")) {
            mActivity.createEvent(item.getFakeBegin(), false, null);
        } else {
            mActivity.showEvent(item, position);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The edge rows and id -4 get no long click. Returning false lets the list treat the press
        // as unhandled.
        if (position == 0 || position == mListView.getCount() - 1 || id == -4L) {
            return false;
        }

        if (mShowEmptyDays && ((BaseItem) mListView.getItemAtPosition(position)).getId().startsWith("fake_header_item")) {
            return false;
        }

        // A long press starts or extends the selection through the same time box click as a click
        // in action mode.
        ColoredBox box = (ColoredBox) view.findViewById(R.id.agenda_item_timebox);
        if (box != null) {
            box.callOnClick();
        }
        return true;
    }

    /**
     * Finds the date position to scroll to in Agenda View
     *
     * @param events             A list of day items that is sorted ascending by start date.
     * @param firstVisibleId     The top item in Agenda View
     * @param firstVisibleAnchor The julian day that should be scrolled to
     * @return position of the item in the day items list that should be scrolled to in AgendaView
     */
    public static int getDatePosition(
            List<BaseItem> events,
            String firstVisibleId,
            int firstVisibleAnchor) {

        // The method returns the first index whose item matches the id on the anchor day. If
        // firstVisibleId is null, any item on the anchor day matches. Failing that, it returns the
        // first index starting after the anchor day. With a non-null id, other items on the anchor
        // day are skipped. Example: with start days [5, 7, 7, 9] and the id of index 2, anchor 7
        // gives 2 and anchor 8 gives 3.
        if (events != null) {
            final int N = events.size();
            for (int i = 0; i < N; i++) {
                BaseItem event = events.get(i);

                if (event.getId().equals(firstVisibleId) && event.getStartDay() == firstVisibleAnchor
                        || firstVisibleId == null && event.getStartDay() == firstVisibleAnchor
                        || event.getStartDay() > firstVisibleAnchor) {

                    return i;
                }
            }
        } else {
            return 0;
        }

        // When no item matches, the last index is returned. An empty list gives max(-1, 0) = 0.
        return Math.max(events.size() - 1, 0);
    }

    @Override
    public int showFavoriteBar() {
        return 0;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A setting value of 10 turns this handling off. Otherwise the item listeners are restored
        // on the first finger down and removed when a further finger touches, so multi-finger
        // gestures do not click rows. A third pointer triggers Util.performThreeFingerTab.
        if (Settings.LanguageAndHandling.getThreeFingerTab(mActivity) != 10) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    mListView.setOnItemClickListener(this);
                    mListView.setOnItemLongClickListener(this);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    mListView.setOnItemClickListener(null);
                    mListView.setOnItemLongClickListener(null);
                    if (event.getPointerCount() == 3) {
                        Util.performThreeFingerTab(mActivity, -1);
                    }
                    break;
            }
        }

        // Returning false leaves the event to the list, so scrolling and item clicks still work.
        return false;
    }

    @Override
    public int getFragmentPosition() {
        return 4;
    }

    @Override
    public boolean showUpIndicator() {
        return false;
    }
}
