/*
 * Shows calendar events that have attendees and lets the user answer their invitations, filtered
 * by the user's own response. onResume asks the host activity to load events for the day window
 * [mMinDay, mMaxDay]. onLoadComplete then starts LoadAttendeesTask, which attaches attendees in
 * one provider query, adds recurring occurrences, filters, counts, and works out where free access
 * ends. Its result goes to the list adapter on the UI thread. The toolbar spinner re-filters the
 * last result without reloading. Status changes on recurring synced events go through a dialog
 * whose answer returns in onActivityResult before changeStatus writes either an event copy or the
 * attendee row.
 */
package com.welmerel.bizcal.ui.content;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.events.EventAttendee;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.BaseContentFragment;
import com.welmerel.bizcal.ui.GoProActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.ListPickerDialogFragment;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.ColoredBox;
import com.welmerel.bizcal.view.DayBar;
import com.welmerel.bizcal.view.MonthView;
import com.welmerel.bizcal.view.PseudoContactBadge;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.TimeZone;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Serves as list, spinner, loader and day-bar listener at once. Most state is shared between the
 * UI thread and LoadAttendeesTask, which writes the counters and the free-invite index from its
 * background thread.
 */
public class InvitesFragment extends BaseContentFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener, EventLoader2.LoadCompleteListener, MonthView.LoadRequestListener, MonthView.OnSingleDaySelectionChangedListener {
    private MainActivity mActivity;
    protected StickyListHeadersListView mListView;
    protected InvitesAdapter mAdapter;
    protected LinearLayout mEmptyView;
    protected View mEmptyViewArrow;
    protected TextView mEmptyViewText;
    protected View mLoadingView;
    private Spinner mSpinner;
    /**
     * Start of the loaded window, as a Julian day number. Together with mMaxDay it bounds every
     * load request and the events kept by LoadAttendeesTask; both ends are inclusive there.
     */
    protected int mMinDay;
    protected int mMaxDay;
    /**
     * Number of days by which tapping the first or last row extends the window earlier or later.
     */
    protected int mReloadInterval = 49;
    /**
     * Passed with each load request; results whose query differs from this value are ignored in
     * onLoadComplete.
     */
    protected String mQuery;
    /**
     * Full unfiltered result of the last published load, handed to every row's day bar.
     */
    private List<BaseItem> mAllEvents;
    /**
     * Events with attendees from the last finished task, kept so that a spinner change can
     * re-filter without a reload.
     */
    private ArrayList<BaseItem> mEventsWithAttendees;
    /**
     * Future-event counters indexed by filter value: 0 all, 1 invited or no response, 2 accepted,
     * 3 tentative, 4 declined, 5 user is organizer. Only events ending after the current time are
     * counted, and every call to filterEventsWithAttendees resets them.
     */
    private int[] mCountFutureInvites = new int[6];
    private InvitesSpinnerAdapter mSpinnerAdapter;
    private LoadAttendeesTask mLoadAttendeesTask;
    /**
     * Stays true until the first task result is published; while true, getDatePosition jumps to
     * today's first event that has not yet ended.
     */
    private boolean mFirstLoading = true;
    /**
     * Set by performLongClick so that onItemClick swallows the click that follows the day-bar long
     * press.
     */
    private boolean mLongClickOnDayBarPerformed = false;
    /**
     * Active filter value, using the same numbering as mCountFutureInvites; this is not the
     * spinner position when declined events are hidden.
     */
    private int mFilter;
    private boolean mHideDeclinedEvents;
    /**
     * When set, the next onScroll clears touch feedback on all visible day bars once, then resets
     * the flag.
     */
    private boolean mTouchFeedbackOnDayBar = false;
    /**
     * Header id of the top visible row at the last onScroll; the shown time is only pushed to the
     * activity when this changes.
     */
    private int firstHeaderId;
    /**
     * Index in the filtered list of the fourth future event when the feature is not enabled, or -1
     * for no lock. Rows past it are locked. For example, [past, future, future, past, future,
     * future] reaches a count of 4 at index 5.
     */
    private int mIndexEndOfFreeInvites = -1;

    @Override
    public int showFavoriteBar() {
        return 0;
    }

    @Override
    public boolean showUpIndicator() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a MainActivity, or this cast throws.
        mActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invites, container, false);
        // Binds the ButterKnife-annotated views before the view is returned.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without calendar permission, setup stops here, and the spinner, list and adapter stay
        // unset.
        if(!PermissionGroupHelper.hasCalendarPermission(mActivity)) {
            return;
        }
        // Uses the activity's selected shown time, which is not necessarily the current date.
        int today = DateTimeUtil.getJulianDay(mActivity.getShownTimeSelected());
        // Zero means the window has not been set yet on this instance; a kept instance reuses its
        // existing window.
        if(mMaxDay == 0) {
            if(savedInstanceState == null) {
                initDaysAround(today);
            }
            else {
                mMinDay = savedInstanceState.getInt("min");
                mMaxDay = savedInstanceState.getInt("max");
                // A restored window is only reused if it still contains the shown day; otherwise
                // it is rebuilt around that day.
                if(today < mMinDay || mMaxDay < today) {
                    initDaysAround(today);
                }
            }
        }
        Toolbar toolbar = mActivity.getToolbar();
        mSpinner = (Spinner) LayoutInflater.from(toolbar.getContext()).inflate(R.layout.toolbar_spinner, toolbar, false);
        String[] items = mActivity.getResources().getStringArray(R.array.invites_spinner_dropdown_entries);
        mHideDeclinedEvents = Settings.Ui.getHideDeclinedEvents(mActivity);
        // With declined events hidden, the entry at index 4 (the declined filter) is dropped, so
        // later entries shift down by one. Of six entries, positions 0 to 3 stay the same and the
        // old position 5 becomes 4.
        if(mHideDeclinedEvents) {
            String[] tmp = items;
            items = new String[tmp.length - 1];
            int j = 0;
            for(int i=0; i < tmp.length; i++) {
                if(i == 4) {
                    continue;
                }
                items[j] = tmp[i];
                j++;
            }
        }
        mSpinnerAdapter = new InvitesSpinnerAdapter(mActivity, getString(R.string.invites), items);
        mSpinner.setAdapter(mSpinnerAdapter);
        int selection = SettingsHelper.Invites.getInvitesFilterSelected(mActivity);
        // The stored value is the filter value. With declined events hidden, filter 5 sits at
        // spinner position 4.
        mSpinner.setSelection(mHideDeclinedEvents && selection == 5 ? 4 : selection);
        // mFilter holds the stored filter value; onItemSelected maps spinner positions back to
        // these values.
        mFilter = selection;
        mSpinner.setOnItemSelectedListener(this);
        toolbar.setTitle(null);
        // The spinner replaces the toolbar title and is removed again in onDestroyView.
        toolbar.addView(mSpinner);

        mListView = (StickyListHeadersListView) getView().findViewById(R.id.agenda_list);
        mAdapter = new InvitesAdapter((MainActivity)getActivity(), mListView);
        mAdapter.setEmptyMessage(getString(R.string.invites_empty));
        mListView.setAdapter(mAdapter);
        mListView.setVerticalScrollBarEnabled(false);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setAreHeadersSticky(true);
        mListView.setClipToPadding(false);
        mEmptyView = (LinearLayout) getView().findViewById(R.id.agenda_empty);
        mEmptyViewArrow = getView().findViewById(R.id.agenda_empty_arrow);
        mEmptyViewText = (TextView) getView().findViewById(R.id.agenda_empty_text);
        mLoadingView = getView().findViewById(R.id.invites_loading);
        // The loading view stays visible until updateEmptyViews sees a non-null event list.
        mLoadingView.setVisibility(View.VISIBLE);

        if (savedInstanceState != null) {
            // Restores the multi-selection saved in onSaveInstanceState by restarting action mode
            // with the same ids.
            ArrayList<String> ids = savedInstanceState.getStringArrayList("multiselection");

            if(ids != null && ids.size() > 0) {
                mAdapter.startActionMode(ids);
            }
        }
        mActivity.showAds(this);
    }

    /**
     * Builds a window of only upcoming days: day D gives D to D+60. For example, 2460000 gives
     * 2460000 to 2460060.
     */
    protected void initDaysAround(int julianDay) {
        mMinDay = julianDay + 0;
        mMaxDay = julianDay + 60;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(mAdapter != null) {
            // Refreshes the adapter's idea of today, since the date may have changed while paused.
            mAdapter.updateToday();
        }
        // The listener is registered before loading so that the result reaches onLoadComplete;
        // every resume reloads the whole window.
        mActivity.addLoaderListener(this);
        mActivity.loadEvents(mMinDay, mMaxDay, mMinDay, mMaxDay, mQuery, false);
        mActivity.resumeAds(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mActivity.removeLoaderListener(this);
        // Cancelling a running task keeps its onPostExecute from running, so no stale result
        // reaches the list after the pause.
        if (mLoadAttendeesTask != null && !mLoadAttendeesTask.isCancelled()) {
            mLoadAttendeesTask.cancel(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mActivity.pauseAds(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the spinner added to the shared toolbar so that recreated views do not stack
        // spinners.
        mActivity.getToolbar().removeView(mSpinner);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the window so that onActivityCreated can reuse it if it still contains the shown
        // day.
        outState.putInt("min", mMinDay);
        outState.putInt("max", mMaxDay);
        outState.putBoolean("moveto", true);

        if (mAdapter != null && mAdapter.getSelectedIds() != null) {
            outState.putStringArrayList("multiselection", mAdapter.getSelectedIds());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_agenda, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hides create and in-view search, and moves goto into the overflow; the empty-view arrow
        // is then placed again.
        menu.findItem(R.id.main_create).setVisible(false);
        menu.findItem(R.id.main_goto).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.findItem(R.id.main_search_in_view).setVisible(false);
        updateEmptyViewArrow();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item is handled here; every selection goes to the base class.
        switch (item.getItemId()) {

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean showMainMenu() {
        // The main menu is hidden while the adapter's multi-select action mode is active.
        return !hasActiveActionMode();
    }

    @Override
    public boolean hasActiveActionMode() {
        return mAdapter != null && mAdapter.isActionModeActive();
    }

    /**
     * Fetches the attendees of all given events in one provider query and returns them ordered by
     * event id. It returns null for an empty list, so no query is run with an empty IN clause.
     * Attendees without an email are skipped, which means callers can rely on non-null emails. It
     * is called from the background task.
     */
    private ArrayList<EventAttendee> getAllEventAttendees(List<Event> events) {
        if(events.size() == 0) {
            return null;
        }
        ArrayList<EventAttendee> attendees = new ArrayList<>();

        String[] projection = {
                CalendarContract.Attendees._ID,
                CalendarContract.Attendees.EVENT_ID,
                CalendarContract.Attendees.ATTENDEE_NAME,
                CalendarContract.Attendees.ATTENDEE_EMAIL,
                CalendarContract.Attendees.ATTENDEE_STATUS,
                CalendarContract.Attendees.ATTENDEE_RELATIONSHIP,
                CalendarContract.Attendees.ATTENDEE_TYPE
        };

        String selection = CalendarContract.Attendees.EVENT_ID + " IN  (";
        for(int i=0; i < events.size(); i++) {
            // Each id is added as a quoted literal followed by ", ". For ids 7 and 9 this builds
            // "... IN  ('7', '9', ", and the next step trims the last two characters and closes
            // the bracket: "... IN  ('7', '9')".
            selection = selection.concat("'" + events.get(i).getItemId() + "', ");
        }

        selection = selection.substring(0, selection.length()-2) + ")";

        Uri.Builder builder = CalendarContract.Attendees.CONTENT_URI.buildUpon();

        // Sorting by event id is what lets LoadAttendeesTask merge attendees into the id-sorted
        // events in one forward pass.
        Cursor cursor = mActivity.getContentResolver().query(builder.build(), projection, selection, null, CalendarContract.Attendees.EVENT_ID + " ASC");

        if(cursor.moveToFirst()) {
            do {
                EventAttendee attendee = new EventAttendee().fromCursor(cursor);
                if(attendee.getEmail() != null) {
                    attendees.add(attendee);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        return attendees;
    }

    @Override
    public void onLoadComplete(final List<BaseItem> events, boolean flag, String query, int startDay, int endDay) {
        // Results of flagged requests (those of the week, month and day-drawer views) or for a
        // different search query are ignored.
        if(flag || !TextUtils.equals(query, mQuery)) {
            return;
        }
        // A null list is passed on as null events, which updateEmptyViews treats as still loading.
        if(events == null) {
            mAdapter.setEvents(null, -1, false, mMinDay, mMaxDay);
            updateEmptyViews();
        }
        else {
            // Only the latest load may publish, so any earlier task still running is cancelled
            // first.
            if (mLoadAttendeesTask != null && !mLoadAttendeesTask.isCancelled()) {
                mLoadAttendeesTask.cancel(true);
            }
            mLoadAttendeesTask = new LoadAttendeesTask(events);
            mLoadAttendeesTask.execute();
        }
    }

    /**
     * Joins the loaded events with their attendees off the UI thread. doInBackground only fills
     * this task's fields and the shared counters and free index; onPostExecute then moves the
     * result into the fragment on the UI thread. It reads the window bounds while running, so it
     * is built against the window of the request that produced loadedEvents.
     */
    private class LoadAttendeesTask extends AsyncTask<Void, List, Void> {
        private List<BaseItem> loadedEvents;
        private ArrayList<BaseItem> eventsWithAttendees;
        private ArrayList<BaseItem> filteredEvents;

        LoadAttendeesTask(List<BaseItem> loadedEvents) {
            this.loadedEvents = loadedEvents;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Keeps only Event items that start inside the window; other BaseItem kinds are
            // dropped.
            ArrayList<Event> events = new ArrayList<>();
            for (BaseItem item : loadedEvents) {
                if (item instanceof Event && item.getStartDay() >= mMinDay
                        && item.getStartDay() <= mMaxDay)
                    events.add((Event) item);
            }

            // Sorting by item id puts occurrences of one recurring event side by side and matches
            // the attendee cursor order for the merge below.
            EventUtil.sortEventsByItemId(events);
            int i = 0;
            int j = events.size();

            // i is the merge cursor into events and only ever moves forward; j is its end.
            ArrayList<EventAttendee> attendees = getAllEventAttendees(events);
            eventsWithAttendees = new ArrayList<>();
            if (attendees != null) {
                for (EventAttendee attendee : attendees) {
                    // Advances to the first event whose id matches this attendee. Only that first
                    // occurrence receives attendees. For ids [3,3,5], attendees of 3 attach to
                    // index 0, and an attendee of 5 moves i to 2. Once i reaches j, no later
                    // attendee is attached.
                    while (i < j && !attendee.getEventId().equals(events.get(i).getItemId())) {
                        i++;
                    }

                    if (i < j) {
                        Event event = events.get(i);
                        event.addAttendee(attendee);
                        // Adds the event once, even though it has several attendees; the check is
                        // a linear scan of the list.
                        if (!eventsWithAttendees.contains(event)) {
                            eventsWithAttendees.add(event);
                        }
                    }
                }
            }

            Iterator<BaseItem> iterator = eventsWithAttendees.iterator();
            while (iterator.hasNext()) {
                Event e = (Event) iterator.next();
                // Drops events whose only attendee is the organizer. getEmail is non-null here
                // because getAllEventAttendees skipped attendees without an email.
                if (e.getAttendees().size() == 1 && e.getAttendees().get(0).getEmail().equals(e.getOrganizer())) {
                    iterator.remove();
                }
            }
            for (BaseItem baseItem: eventsWithAttendees) {
                EventUtil.sortAttendees(((Event) baseItem).getAttendees());
            }


            // Add all recurring event occurrences
            ListIterator<BaseItem> it = eventsWithAttendees.listIterator();
            // Second pass: for each recurring event, it finds its first occurrence in events,
            // steps past it, and inserts every following occurrence with the same item id, giving
            // it the same attendees. ListIterator.add inserts after the current element and moves
            // past it, so inserted items are not visited again. Three occurrences with id 3 turn
            // [first] into [first, second, third].
            i = 0;
            j = events.size();
            while (it.hasNext()) {
                Event event = (Event) it.next();
                if (event.getRrule() == null || event.getRrule().length() <= 0) {
                    continue;
                }

                while (i < j && !event.getItemId().equals(events.get(i).getItemId())) {
                    i++;
                }
                i++;

                while (i < j && event.getItemId().equals(events.get(i).getItemId())) {
                    events.get(i).setAttendees(event.getAttendees());
                    it.add(events.get(i));
                    i++;
                }
            }

            // Reorders for display only after the id-ordered merging above, which depends on id
            // order.
            EventUtil.sortEvents(eventsWithAttendees);

            // Also refreshes mCountFutureInvites for the spinner.
            filteredEvents = filterEventsWithAttendees(eventsWithAttendees);
            mIndexEndOfFreeInvites = -1;
            if (!ProUtil.isFeatureEnabled(null, mActivity, 4)) {
                // free version: only the first future invites are unlocked
                i = 0;
                // Counts future events from the top of the filtered list and stops at the fourth.
                // Past events before that point stay unlocked whatever their number.
                int futureCount = 0;
                long currentTime = System.currentTimeMillis();
                while (i < filteredEvents.size()) {
                    if (filteredEvents.get(i).getEnd() > currentTime) {
                        futureCount++;
                    }

                    if (futureCount > 3) {
                        mIndexEndOfFreeInvites = i;
                        break;
                    }
                    i++;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void results) {
            // Runs on the UI thread only if the task was not cancelled; the full list feeds the
            // day bars.
            mAllEvents = loadedEvents;
            mEventsWithAttendees = eventsWithAttendees;
            if(mSpinnerAdapter != null) {
                mSpinnerAdapter.setTimeRange(mMinDay, mMaxDay);
            }
            updateListView(filteredEvents);
            // Puts back the scroll listener that updateShownTime removes before it reloads.
            mListView.setOnScrollListener(InvitesFragment.this);
            // Cleared only after updateListView, so the first update still jumps to today.
            mFirstLoading = false;
            if (mSpinnerAdapter != null) {
                // Counts computed in the background are pushed to the spinner once the list is
                // updated.
                mSpinnerAdapter.setCountFutureInvites(mCountFutureInvites, mHideDeclinedEvents);
                mSpinnerAdapter.notifyDataSetChanged();
            }
            updateEmptyViews();
        }
    }

    /**
     * Recomputes all six counters from events and returns the rows for mFilter. For filter 0 it
     * returns the same input list, so events with no status bucket appear too; for any other
     * filter it returns a new list. A null input gives an empty list and zeroed counters.
     */
    private ArrayList<BaseItem> filterEventsWithAttendees(ArrayList<BaseItem> events) {
        for (int i=0; i < mCountFutureInvites.length; i++) {
            mCountFutureInvites[i] = 0;
        }
        ArrayList<BaseItem> events2 = new ArrayList<>();
        if (events == null) {
            return events2;
        }
        for (BaseItem baseItem : events) {
            Event e = (Event) baseItem;
            ArrayList<EventAttendee> attendees;
            int selfAttendeeStatus = e.getSelfAttendeeStatus();

            // The user is taken to be the first attendee whose email equals the event's account
            // name or owner account.
            attendees = e.getAttendees(mActivity.getContentResolver());

            String account = baseItem.getAccountName();
            String organizer = e.getOwnerAccount();

            EventAttendee user = null;
            boolean occurrence = false;
            for (EventAttendee attendee : attendees) {
                if (attendee.getEmail() == null) {
                    continue;
                }
                // sometimes the calendar owner is not an attendee, in this case we use the event's self attendee status
                if (attendee.getEmail().equals(account) || attendee.getEmail().equals(organizer)) {
                    user = attendee;
                    break;
                }
            }
            if (user != null) {
                selfAttendeeStatus = user.getStatus();
            }

            // Statuses not listed keep bucket 0; such events count only toward all and are shown
            // only under filter 0.
            int bucket = 0;
            switch (selfAttendeeStatus) {
                case CalendarContract.Attendees.ATTENDEE_STATUS_NONE:
                case CalendarContract.Attendees.ATTENDEE_STATUS_INVITED:
                    bucket = 1;
                    break;

                case CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED:
                    bucket = 2;
                    break;

                case CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE:
                    bucket = 3;
                    break;

                case CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED:
                    bucket = 4;
                    break;
            }

            // check if user is the organizer of the event
            if (user != null && user.getRelationship() == CalendarContract.Attendees.RELATIONSHIP_ORGANIZER) {
                // Organizer events are counted under 5 in addition to their status bucket, so one
                // event can raise two filter counters.
                occurrence = true;
            }

            // Read per event, so counting uses the time at each check.
            long currentTime = System.currentTimeMillis();
            if (occurrence) {
                if (mFilter == 5) {
                    events2.add(baseItem);
                }
                // don't count past events
                if (baseItem.getEnd() > currentTime) {
                    mCountFutureInvites[5]++;
                }
            }
            if (bucket != 0) {
                if (mFilter == bucket) {
                    events2.add(baseItem);
                }
                // don't count past events
                if (baseItem.getEnd() > currentTime) {
                    mCountFutureInvites[bucket]++;
                }
            }
            if (baseItem.getEnd() > currentTime) {
                // every future invite also counts towards all invites
                mCountFutureInvites[0]++;
            }
        }
        if (mFilter != 0) {
            return events2;
        }
        else {
            return events;
        }
    }

    /**
     * A null event list means loading is still in progress, so the loading view serves as the
     * list's empty view. Any non-null list, including an empty one, hides both the loading and
     * empty views.
     */
    protected void updateEmptyViews() {
        if(mAdapter.getEvents() == null) {
            // Set loading view
            mListView.setEmptyView(mLoadingView);
            mEmptyView.setVisibility(View.GONE);
        } else {
            // Set list with data
            mListView.setEmptyView(null);
            mEmptyView.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.GONE);
        }
        updateEmptyViewArrow();
    }

    /**
     * Sizes the arrow so that it reaches the create button's centre. The width is the button's
     * screen x, plus half its width, plus half the arrow width; for example, x 900, width 96 and
     * arrow 48 give 972. The arrow is invisible when the button view is not found.
     */
    protected void updateEmptyViewArrow () {
        View view = mActivity.findViewById(R.id.main_create);

        if (mEmptyView != null && view != null) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            mEmptyViewArrow.getLayoutParams().width = location[0] +
                    view.getWidth() / 2 +
                    getResources().getDimensionPixelSize(R.dimen.empty_view_arrow_width) / 2;
            mEmptyViewArrow.setVisibility(View.VISIBLE);
        } else if (mEmptyView != null) {
            mEmptyViewArrow.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Agenda adapter whose view type 1 rows add yes, maybe and no answers, attendee badges and a
     * day bar.
     */
    private class InvitesAdapter extends AgendaAdapter {

        private LinearLayout.LayoutParams mBadgeLayoutParams;
        private int mWidthAttendeesLayout;
        private int mNumberOfBadgesPerLine;
        private int mSizeBadges;

        InvitesAdapter(MainActivity activity, StickyListHeadersListView listView) {
            super(activity, activity, listView, true, false, false, true, null, null);
            mColorBoxLayout = 0;
            mHeaderPadding = ColoredBox.getHeaderPadding(mActivity, mColorBoxLayout, 0);
            mDrawEmoticons = false;
            mDrawEmoticonsBeforeTitle = true;

            // Space left for a row of badges: the screen width minus twice the major spacing, the
            // right padding and one badge. Integer division then gives whole badges per line; for
            // example, 1000 px at 48 px gives 20.
            mWidthAttendeesLayout = Math.round(mActivity.getResources().getDisplayMetrics().widthPixels - getResources().getDimension(R.dimen.spacing_major) * 2 - getResources().getDimension(R.dimen.agenda_item_padding_right) - mBadgeSizeInPixels);
            mSizeBadges = Math.round(getResources().getDimension(R.dimen.invite_item_contact_badge_size));
            mNumberOfBadgesPerLine = mWidthAttendeesLayout / mSizeBadges;
            mBadgeLayoutParams = new LinearLayout.LayoutParams(mSizeBadges, mSizeBadges);
            // Only the end side gets a thin gap between badges; start is set to zero.
            mBadgeLayoutParams.setMargins(0, 0, Math.round(getResources().getDimension(R.dimen.divider_thin)), 0);
            mBadgeLayoutParams.setMarginStart(0);
            mBadgeLayoutParams.setMarginEnd(Math.round(getResources().getDimension(R.dimen.divider_thin)));

        }

        @SuppressLint("NewApi")
        public View getView(final int position, View view, ViewGroup parent) {
            view = super.getView(position, view, parent);

            // The base class builds the row; only view type 1 rows get the invite controls.
            if(getItemViewType(position) == 1) {
                final Event event = (Event) getItem(position);
                final AgendaAdapter.ViewHolderInvites holder = (AgendaAdapter.ViewHolderInvites) view.getTag();
                int attendingStatus = event.getSelfAttendeeStatus();
                boolean proLock = false;
                // Must use the same rule as onItemClick, so locked rows look and behave locked.
                if (!ProUtil.isFeatureEnabled(null, mActivity, 4)
                        && mIndexEndOfFreeInvites != -1
                        && position > mIndexEndOfFreeInvites) {
                    proLock = true;
                }

                ArrayList<EventAttendee> attendees = event.getAttendees(mActivity.getContentResolver());

                // we search for the user in the list of attendees
                String account = event.getAccountName();
                String organizer = event.getOwnerAccount();
                EventAttendee eventAttendees = null;
                // sometimes the calendar owner is not an attendee, in this case we use the event's self attendee status
                for (EventAttendee attendee : attendees) {
                    if (attendee.getEmail() == null) {
                        continue;
                    }
                    if (attendee.getEmail().equals(account) || attendee.getEmail().equals(organizer)) {
                        eventAttendees = attendee;
                        break;
                    }
                }
                if (eventAttendees != null) {
                    // use event attendee if found
                    attendingStatus = eventAttendees.getStatus();
                }

                // Radio buttons show the user's own attendee status, falling back to the event's
                // self status.
                updateQuestions(holder, attendingStatus);

                // Listeners are set again on every bind because recycled views still hold the
                // previous row's event.
                holder.attendingYesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onQuestionChange(event, holder, CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
                    }
                });

                holder.attendingMaybeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onQuestionChange(event, holder, CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE);
                    }
                });

                holder.attendingNoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onQuestionChange(event, holder, CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED);
                    }
                });

                // only allow changing invites status for future events
                if(event.getEnd() >= System.currentTimeMillis() && !proLock) {
                    ((RadioButton) holder.attendingYesButton.getChildAt(0)).setTextColor(mColorDefault);
                    ((RadioButton) holder.attendingMaybeButton.getChildAt(0)).setTextColor(mColorDefault);
                    ((RadioButton) holder.attendingNoButton.getChildAt(0)).setTextColor(mColorDefault);
                    holder.attendingYesButton.getChildAt(0).setEnabled(true);
                    holder.attendingMaybeButton.getChildAt(0).setEnabled(true);
                    holder.attendingNoButton.getChildAt(0).setEnabled(true);
                }
                else {
                    // Past, unlocked rows are greyed out; locked rows replace the title and info
                    // text with the upgrade text.
                    if (!proLock) {
                        holder.nameText.setTextColor(mColorDisabled);
                        holder.infoText.setTextColor(mColorDisabled);
                    } else {
                        holder.nameText.setText(getString(R.string.pro_feature));
                        holder.nameText.setTextColor(getResources().getColor(R.color.color_pro));
                        holder.infoText.setText(getString(R.string.invites_go_pro_text));
                    }
                    ((RadioButton) holder.attendingYesButton.getChildAt(0)).setTextColor(mColorDisabled);
                    ((RadioButton) holder.attendingMaybeButton.getChildAt(0)).setTextColor(mColorDisabled);
                    ((RadioButton) holder.attendingNoButton.getChildAt(0)).setTextColor(mColorDisabled);
                    holder.attendingYesButton.getChildAt(0).setEnabled(false);
                    holder.attendingMaybeButton.getChildAt(0).setEnabled(false);
                    holder.attendingNoButton.getChildAt(0).setEnabled(false);
                }

                // Clickability depends only on the lock; past unlocked rows keep clickable
                // containers while their radio children are disabled.
                holder.attendingYesButton.setClickable(!proLock);
                holder.attendingMaybeButton.setClickable(!proLock);
                holder.attendingNoButton.setClickable(!proLock);

                // Recycled rows still hold the previous badges, so both lines are cleared first.
                holder.attendeesLayoutLine1.removeAllViews();
                holder.attendeesLayoutLine2.removeAllViews();

                // Two lines of badges at most; when attendees overflow, one slot is kept for a
                // "+N" cell. With 5 per line and 12 attendees, maxCount goes 10 to 9: 5 badges, 4
                // badges, then "+3".
                int maxCount = mNumberOfBadgesPerLine * 2;
                if(attendees.size() > maxCount) {
                    maxCount--;
                }
                int i = 0;

                LinearLayout currLine = holder.attendeesLayoutLine1;

                for(EventAttendee attendee : attendees) {
                    PseudoContactBadge badge = new PseudoContactBadge(mActivity);
                    boolean isPastEvent = event.getEnd() < System.currentTimeMillis();
                    badge.setFadeOutBadge(isPastEvent || proLock, proLock);
                    String badgeTitle = attendee.getName() == null || attendee.getName().length() == 0 ? attendee.getEmail() : attendee.getName();
                    badge.setContactInfo(badgeTitle, attendee.getStatus());
                    badge.setLayoutParams(mBadgeLayoutParams);
                    badge.setClickable(false);
                    Util.fillPseudoContactBadge(mActivity, badge, attendee.getEmail(), mSizeBadges);
                    currLine.addView(badge);

                    i++;

                    // After a full first line, later badges go into the second line.
                    if (i == mNumberOfBadgesPerLine) {
                        currLine = holder.attendeesLayoutLine2;
                    }
                    else if(i >= maxCount) {
                        break;
                    }
                }

                if(attendees.size() > maxCount) {
                    TextView textView = new TextView(mActivity);
                    // The overflow cell uses the badge layout so that it takes exactly one badge
                    // slot; digits follow the right-to-left locale.
                    textView.setLayoutParams(mBadgeLayoutParams);
                    textView.setGravity(Gravity.CENTER);
                    String text = "+" + (mRightToLeftLayout ? Util.getLanguageSpecificDigit(attendees.size() - maxCount) : String.valueOf(attendees.size() - maxCount));
                    textView.setText(text);
                    if (mRightToLeftLayout) {
                        textView.setTextDirection(View.TEXT_DIRECTION_RTL);
                    }
                    currLine.addView(textView);
                }

                // The day bar shows the event's start day from the full list and highlights this
                // event.
                holder.dayBar.init(event.getStartDay(), InvitesFragment.this);
                holder.dayBar.setFragment(InvitesFragment.this);
                holder.dayBar.setEvents(mAllEvents);
                holder.dayBar.setHighlightedEvent(event);
            }

            return view;
        }

        /**
         * Synced recurring events first ask, through a list dialog, whether to change one
         * occurrence or all. The event travels as Gson JSON and the status as a string, and both
         * come back under request code 43. Other events write the attendee row at once and update
         * the buttons without waiting for a reload.
         */
        private void onQuestionChange(final Event event, final AgendaAdapter.ViewHolderInvites holder, final int newStatus) {
            if (!TextUtils.isEmpty(event.getRrule()) && event.getSyncId() != null) {
                // recurring event with sync id!
                String eventString = Util.getGson().toJson(event);

                String[] items = new String[] {
                        getString(R.string.delete_recurring_single_selected),
                        getString(R.string.delete_recurring_single_all)
                };

                Bundle b = ListPickerDialogFragment.createBundle(getString(R.string.edit_recurring, event.getTitle()), items);

                DialogActivity.open(InvitesFragment.this, 43, ListPickerDialogFragment.class, b, eventString, String.valueOf(newStatus));

            }
            else {
                changeStatus(event, newStatus, 2);
                updateQuestions(holder, newStatus);
            }
        }

        /**
         * At most one button ends up checked; statuses other than accepted, tentative or declined
         * clear all three.
         */
        private void updateQuestions(AgendaAdapter.ViewHolderInvites holder, int attendingStatus) {
            ((RadioButton) holder.attendingYesButton.getChildAt(0)).setChecked(attendingStatus == CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
            ((RadioButton) holder.attendingMaybeButton.getChildAt(0)).setChecked(attendingStatus == CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE);
            ((RadioButton) holder.attendingNoButton.getChildAt(0)).setChecked(attendingStatus == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED);
        }
    }

    public void markDateRange(long start, long end) {
        if(mAdapter != null) {
            // Passes the range on to the adapter with false for its third argument.
            mAdapter.markDateRange(start, end, false);
        }
    }

    public void setTouchFeedBackOnDayBar(boolean setTouchFeedback) {
        mTouchFeedbackOnDayBar = setTouchFeedback;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // One-time cleanup requested through setTouchFeedBackOnDayBar; any exception simply stops
        // it.
        if (mTouchFeedbackOnDayBar) {
            mTouchFeedbackOnDayBar = false;
            try {
                for (int i = 0; i < visibleItemCount; i++) {
                    View cView = view.getChildAt(i);
                    if (cView == null) {
                        continue;
                    }
                    DayBar dayBar = (DayBar) cView.findViewById(R.id.invite_item_daybar);
                    if (dayBar != null) {
                        dayBar.removeTouchFeedback();
                    }
                }
            }
            catch(Exception e) {
                // stop removing the touch feedback
            }
        }
        // Headers group rows, so the shown time only moves when the top group changes.
        int headerId = (int) mAdapter.getHeaderId(firstVisibleItem);
        if(firstHeaderId != headerId) {
            firstHeaderId = headerId;
            BaseItem item = null;

            // A top row with header id -1 borrows the next row's item if that row has a real
            // header.
            if (headerId == -1 && (int) mAdapter.getHeaderId(firstVisibleItem + 1) != -1) {
                item = mAdapter.getItem(firstVisibleItem + 1);
            }
            else if (headerId != -1) {
                item = mAdapter.getItem(firstVisibleItem);
            }
            if (item != null) {
                long start = item.getBegin();
                if(item.isAllDay()) {
                    // All-day begins are stored as UTC midnight; subtracting the raw offset gives
                    // local midnight, ignoring daylight saving. In UTC+2, 02:00 local becomes
                    // 00:00.
                    start = start - TimeZone.getDefault().getRawOffset();
                }
                mActivity.setShownTime(start, false);
            }
        }
    }

    @Override
    public void updateShownTime(boolean scroll, boolean animate) {
        // Scrolls within the loaded window; here the upper bound is exclusive.
        if(scroll) {
            int julianDay = DateTimeUtil.getJulianDay(mActivity.getShownTimeSelected());
            if(mMinDay <= julianDay && julianDay < mMaxDay) {
                int pos = getDatePosition(mAdapter.getEvents(), null, julianDay);

                // Account for header infront of date
                pos = pos + 1;

                mListView.setSelection(pos);
            }
            else {
                // Remove previous OnScrollListener to prevent further scroll operations
                mListView.setOnScrollListener(null);
                // Outside the window, the scroll listener is detached so that the list stops
                // reporting shown times, and the window is rebuilt around the day. onPostExecute
                // attaches the listener again.
                initDaysAround(julianDay);
                mActivity.loadEvents(mMinDay, mMaxDay, mMinDay, mMaxDay, mQuery, false);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> l, View view, int position, long id) {
        // Swallows the click that follows a long press forwarded from a day bar.
        if(mLongClickOnDayBarPerformed) {
            mLongClickOnDayBarPerformed = false;
            return;
        }

        // if user has clicked on header, do nothing
        if (position == 1 && id == -4L) {
            return;
        }
        // The first and last rows load more: 49 days earlier or later, reloading the whole widened
        // window.
        if (position == 0) {
            mMinDay = mMinDay - mReloadInterval;
            mActivity.loadEvents(mMinDay, mMaxDay, mMinDay, mMaxDay, mQuery, false);
        }
        else if(position == mListView.getCount()-1) {
            mMaxDay = mMaxDay + mReloadInterval;
            mActivity.loadEvents(mMinDay, mMaxDay, mMinDay, mMaxDay, mQuery, false);
        }
        else {
            // During multi-select, a tap toggles selection through the row's time box.
            if (mAdapter.isActionModeActive()) {
                ((ColoredBox) view.findViewById(R.id.agenda_item_timebox)).callOnClick();
                return;
            }
            boolean proLock = false;
            if (!ProUtil.isFeatureEnabled(null, mActivity, 4)
                    && mIndexEndOfFreeInvites != -1
                    && position > mIndexEndOfFreeInvites) {
                proLock = true;
            }
            if (proLock) {
                // A negative request code means no result comes back.
                startActivityForResult(GoProActivity.getIntent(mActivity, 7, "pro_package_full"), -1);
                return;
            }
            BaseItem item = (BaseItem) mListView.getItemAtPosition(position);
            mActivity.showEvent(item, position);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> l, View view, int position, long id) {
        // Load-more rows and headers (id -4) do not start selection; other rows toggle it through
        // their time box.
        if(position == 0 || position == mListView.getCount()-1 || id == -4L) {
            return false;
        } else {
            ((ColoredBox) view.findViewById(R.id.agenda_item_timebox)).callOnClick();
            return true;
        }
    }

    /**
     * Selects the row matching both the item id and the multi-day original begin, so that the
     * right segment of a multi-day event is chosen. If none matches, nothing happens; on a match,
     * the following item click is swallowed.
     */
    public void performLongClick(String id, long multiDayOriginalBegin) {
        List<BaseItem> list = mAdapter.getEvents();
        int i = 0;
        for(; i < list.size(); i++) {
            if(list.get(i).getItemId().equals(id)) {
                if(list.get(i).getMultiDayOriginalBegin() == multiDayOriginalBegin) {
                    break;
                }
            }
        }
        if(i < list.size()) {
            mAdapter.itemSelected(list.get(i).getId());
            mLongClickOnDayBarPerformed = true;
        }
    }

    /**
     * Returns an index into events, not a list position. On the first load for today, it finds the
     * first event today that has not ended, or the first event on a later day. Otherwise it finds
     * the first event with itemId on julianDay, any event that day when itemId is null, or the
     * first later event. With no match it returns the last index; with null events it returns 0.
     * For start days [10,10,12] and day 11, it returns 2.
     */
    private int getDatePosition(List<BaseItem> events, String itemId, int julianDay) {
        if(events != null) {
            for (int i = 0, n = events.size(); i < n; i++) {
                BaseItem e = events.get(i);
                if (mFirstLoading && itemId == null && julianDay == DateTimeUtil.getJulianDay(Calendar.getInstance())) {
                    //  Automatically scroll to today; done only on initial loading the agenda view
                    if ((e.getStartDay() == julianDay && e.getEnd() > System.currentTimeMillis()) || e.getStartDay() > julianDay) {
                        return i;
                    }
                } else if ((e.getId().equals(itemId) && e.getStartDay() == julianDay) ||
                        (itemId == null && e.getStartDay() == julianDay) || e.getStartDay() > julianDay) {
                    return i;
                }
            }
            return Math.max(events.size() - 1, 0);
        }
        return 0;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Any filter other than all needs the feature. Without it, the upgrade screen opens and
        // the spinner goes back to position 0.
        if (position != 0 && !ProUtil.isFeatureEnabled(null, mActivity, 4)){
            // show 'go pro' activity
            startActivityForResult(GoProActivity.getIntent(mActivity, 7, "pro_package_full"), -1);
            mSpinner.setSelection(0);
            return;
        }
        int oldFilter = mFilter;
        switch (position) {
            case 0:
                mFilter = 0;
                break;

            case 1:
                mFilter = 1;
                break;

            case 2:
                mFilter = 2;
                break;

            case 3:
                mFilter = 3;
                break;

            case 4:
                // With declined hidden, position 4 is the organizer entry, so it maps to filter 5.
                if (mHideDeclinedEvents) {
                    mFilter = 5;
                }
                else {
                    mFilter = 4;
                }
                break;

            case 5:
                mFilter = 5;
                break;
        }

        // Saves the new filter and re-filters the last task result without reloading.
        if (oldFilter != mFilter) {
            SettingsHelper.Invites.setInvitesFilterSelected(mActivity, mFilter);
            ArrayList<BaseItem> events = filterEventsWithAttendees(mEventsWithAttendees);
            updateListView(events);
        }
    }

    private void updateListView(ArrayList<BaseItem> events) {
        // Keeps the top row's offset so that the view does not jump when the data changes; when
        // row 0 is at the top, its height is used instead.
        int position = mListView.getFirstVisiblePosition();
        View v = mListView.getListChildAt(0);
        int offset = (v == null) ? 0 : v.getTop();
        if (v != null && position == 0) {
            // if first item is visible
            offset = v.getHeight();
        }

        // Remember the first visible item to reselect it after update
        BaseItem item = mAdapter.getItem(position);
        String title = null;
        if(item != null) {
            title = item.getId();
        }

        int today = DateTimeUtil.getJulianDay(mActivity.getShownTimeSelected());
        // Looks for the row holding the previous top item on the shown day.
        int sel = getDatePosition(events, title, today);

        // Adds one for the date header, except when the match is index 0 and the shown day is not
        // the window start.
        if(sel != 0 || today == mMinDay) {
            // Account for header above date
            sel = sel + 1;
        }

        if(position != sel) {
            // Layout is blocked while the data is swapped, then the list returns to the computed
            // row and offset.
            mListView.setBlockLayoutChildren(true);
            mAdapter.setEvents(events, -1, false, mMinDay, mMaxDay);
            mListView.setBlockLayoutChildren(false);

            mListView.setSelectionFromTop(sel, offset);
        } else {
            mAdapter.setEvents(events, -1, false, mMinDay, mMaxDay);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onLoadRequest(int startDay, int endDay, int innerStartDay, int innerEndDay) {

    }

    @Override
    public int getFragmentPosition() {
        return 10;
    }

    @Override
    public void onSingleDaySelectionChanged(long time, boolean selected, int julianDay, Rect cellRect) {
        int[] gDate = DateTimeUtil.julianToGregorian(julianDay);
        Calendar cal = Calendar.getInstance();
        // julianToGregorian gives year, month and day with a one-based month, while Calendar
        // months start at 0.
        cal.set(gDate[0], gDate[1] - 1, gDate[2]);
        DateTimeUtil.setToMidnight(cal);
        mActivity.setShownTime(cal.getTimeInMillis(), false);
        mActivity.changeNavigation(3, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Request 43 is the recurring-change dialog started in onQuestionChange; its extras return
        // the event JSON and status that were passed in.
        if (requestCode == 43 && resultCode == Activity.RESULT_OK) {
            String eventString = intent.getStringExtra("untouched_value_1");
            Event event = Util.getGson().fromJson(eventString, Event.class);

            String newStatusString = intent.getStringExtra("untouched_value_2");
            int newStatus = Integer.parseInt(newStatusString);

            int position = intent.getIntExtra("selected_position", 0);

            // List item 0 (the single selected occurrence) writes a changed event copy; other
            // choices write the attendee row. A missing position defaults to 0.
            int atachedTo = position != 0 ? 2 : 0;

            changeStatus(event, newStatus, atachedTo);
        }
    }

    /**
     * Applies a new response for the user on the given event. If no attendee matches the account
     * or owner, a new attendee is created with id -1, the owner's email and no name, and then
     * added to the list. attachedTo 2 saves only that attendee row; any other value saves a
     * changed copy of the event.
     */
    private void changeStatus(Event event, int newStatus, int attachedTo) {
        ArrayList<EventAttendee> attendees = event.getAttendees(mActivity.getContentResolver());

        // we search for the user in the list of attendees
        String account = event.getAccountName();
        String organizer = event.getOwnerAccount();
        EventAttendee user = null;
        for (EventAttendee attendee : attendees) {
            if (attendee.getEmail() == null) {
                continue;
            }
            // sometimes the calendar owner is not an attendee, in this case we use the event's self attendee status
            if (attendee.getEmail().equals(account) || attendee.getEmail().equals(organizer)) {
                user = attendee;
                break;
            }
        }

        if(user == null) {
            user = new EventAttendee();
            user.setAttendeeId(-1L);
            user.setEventId(event.getItemId());
            user.setName("");
            user.setEmail(organizer);
            user.setType(CalendarContract.Attendees.TYPE_NONE);
            attendees.add(user);
        }

        user.setStatus(newStatus);
        // The relationship is set from whether the user organizes the event, overwriting any
        // stored value.
        user.setRelationship(event.isOrganizer() ? CalendarContract.Attendees.RELATIONSHIP_ORGANIZER : CalendarContract.Attendees.RELATIONSHIP_ATTENDEE);

        if (attachedTo != 2) {
            // save a changed copy of the event to the events table
            Event changedEvent = (Event) event.cloneItem(mActivity, true, true);
            changedEvent.setSelfAttendeeStatus(newStatus);
            // The copy is pinned to this occurrence: start and end come from its begin and end,
            // and the duration is in whole seconds. For example, a one-hour event gives "P3600S".
            changedEvent.setDtstart(changedEvent.getBegin());
            changedEvent.setDtend(changedEvent.getEnd());
            changedEvent.setDuration("P" + (changedEvent.getEnd() - changedEvent.getBegin()) / 1000L + "S");
            changedEvent.save(mActivity, 0, null);
        }
        else {
            // save to attendees table
            event.setSelfAttendeeStatus(newStatus);
            user.save(mActivity);
        }
    }
}
