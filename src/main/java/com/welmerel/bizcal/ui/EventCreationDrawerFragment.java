/*
 * Hosts a one-day MultiDayView inside the edit screen's side drawer so the user can place or drag
 * the event being edited against the other events of its day. EditActivity supplies the event and
 * its start and end calendars. This fragment converts those times into the device time zone for
 * drawing, and sends times changed in the drawer or the date picker back through updateEventTimes.
 * The drag state of neighbouring events survives recreation as JSON in the saved state. Saving the
 * edit writes changed neighbours to the calendar provider, and cancelling undoes all drags. Setup
 * runs in order through onCreate, onCreateView, onActivityCreated and onStart.
 */
package com.welmerel.bizcal.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.data.ops.CalendarQueryHandler;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.misc.DrawerIconDrawable;
import com.welmerel.bizcal.ui.dialogs.DatePickerDialogFragment;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.IconImageButton;
import com.welmerel.bizcal.view.MultiDayView;
import com.welmerel.bizcal.view.SpinnerButton;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Receives callbacks from four sources: the edit activity (property changes and save or cancel),
 * the shared event loader, and the MultiDayView's load requests and new-event changes.
 */
public class EventCreationDrawerFragment extends Fragment implements View.OnClickListener, EventLoader2.LoadCompleteListener, EditActivity.OnEditActivityActionsListener, MultiDayView.LoadRequestListener, MultiDayView.OnNewEventChangedListener {

    private MultiDayView mMultiDayView;
    private SpinnerButton mEventStartDate;
    private IconImageButton mCloseDrawer;

    private EventLoader2 mEventLoader;

    private EditActivity mEditActivity;

    private boolean mIsAllDay = false;
    private Calendar mStartCalendar;
    private Calendar mEndCalendar;
    private String mTitle;
    private boolean mIsTask;
    private int mColor;
    /**
     * Item id handed to the MultiDayView for the edited event; a new event uses the fixed id "-21"
     * instead of a real item id.
     */
    private String mEventId;
    /**
     * When true the drawer shows nothing: initMultiDayView, updateStartDateText and
     * onEditActivityEventSaved return early and no drag state is saved.
     */
    private boolean mViewIsHidden;

    /**
     * Drag state read back from saved state in onCreate, before the view exists, and applied in
     * initMultiDayView once the view is built.
     */
    private BaseItem[] mDraggedOriginalEvents;
    private BaseItem[] mDraggedChangedEvents;
    /**
     * Start time of the edited event when the drawer first opened; 0 means not yet recorded, so
     * the first value is kept across recreation.
     */
    private long mEventBeginAtCreation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be an EditActivity, otherwise this cast throws.
        mEditActivity = (EditActivity) getActivity();
        mEventLoader = EventLoader2.getInstance(mEditActivity.getApplicationContext());

        // On recreation the hidden flag comes from the saved state; on a first start it is true
        // only when the edited item is a Birthday.
        if (savedInstanceState != null) {
            mViewIsHidden = savedInstanceState.getBoolean("view_hidden");

            if (!mViewIsHidden) {
                mDraggedOriginalEvents = Util.getGson().fromJson(savedInstanceState.getString("dragged_events_originals_json"), BaseItem[].class);
                mDraggedChangedEvents = Util.getGson().fromJson(savedInstanceState.getString("dragged_events_changed_json"), BaseItem[].class);
                mEventBeginAtCreation = savedInstanceState.getLong("event_begin_at_creation");
            }
        } else {
            mViewIsHidden = mEditActivity.getEvent() instanceof Birthday;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("view_hidden", mViewIsHidden);

        // Drag state is written only for a visible drawer, which matches onCreate reading it only
        // when not hidden.
        if (!mViewIsHidden) {
            outState.putString("dragged_events_originals_json", getDraggedOriginalEventsJSON());
            outState.putString("dragged_events_changed_json", getDraggedEventsJSON());
            outState.putLong("event_begin_at_creation", mEventBeginAtCreation);
        }

        super.onSaveInstanceState(outState);
    }

    private String getDraggedOriginalEventsJSON() {
        // Gson turns the view's current drag arrays into JSON, and onCreate parses that JSON back
        // into BaseItem arrays.
        Object[] draggedOriginalEventsArray = mMultiDayView.getDraggedOriginalEventsAsArray();
        return Util.getGson().toJson(draggedOriginalEventsArray);
    }

    private String getDraggedEventsJSON() {
        Object[] draggedChangedEventsArray = mMultiDayView.getDraggedChangedEventsAsArray();
        return Util.getGson().toJson(draggedChangedEventsArray);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_creation_drawer, container, false);

        mMultiDayView = (MultiDayView) view.findViewById(R.id.event_creation_multidayview);
        mEventStartDate = (SpinnerButton) view.findViewById(R.id.event_creation_event_fromdate);
        mEventStartDate.setOnClickListener(this);

        mCloseDrawer = (IconImageButton) view.findViewById(R.id.event_creation_close_drawer);

        // The close button is removed when the sw_dp resource is at least 600 and the screen is in
        // landscape; otherwise it gets a drawer icon and closes the drawer on click.
        if (getResources().getInteger(R.integer.sw_dp) >= 600 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mCloseDrawer.setVisibility(View.GONE);
        } else {
            DrawerIconDrawable drawerDrawable = new DrawerIconDrawable(getResources());
            drawerDrawable.setParameter(1f);
            mCloseDrawer.setImageDrawable(drawerDrawable);
            mCloseDrawer.setOnClickListener(this);
            mCloseDrawer.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When the activity is already finishing, neither the edit listener nor the view is set
        // up.
        if (!mEditActivity.isFinishing()) {
            mEditActivity.setOnEditActivityActionsListener(this);
            initMultiDayView();
            updateStartDateText();
        }
    }

    private void initMultiDayView() {
        if (mViewIsHidden) {
            return;
        }

        mStartCalendar = mEditActivity.getStartCalendar();
        mEndCalendar = mEditActivity.getEndCalendar();

        BaseItem event = mEditActivity.getEvent();

        mColor = event.getColor();
        mTitle = event.getTitle();
        mIsAllDay = event.isAllDay();
        mIsTask = event instanceof Task;

        // Colour, title, all-day state and task type are copied from the event here and kept in
        // sync later by onEventPropertiesChanged.
        mEventId = mEditActivity.isNewEvent() ? "-21" : event.getItemId();

        Calendar homeStartCalendar = Calendar.getInstance();
        Calendar homeEndCalendar = Calendar.getInstance();

        long startTimeInMillis = mStartCalendar.getTimeInMillis();
        long endTimeInMillis = mEndCalendar.getTimeInMillis();

        // Both offsets are taken at the event start, so daylight-saving differences are included;
        // all-day events never count as being in a different zone.
        long startTimeOffset = homeStartCalendar.getTimeZone().getOffset(startTimeInMillis);
        long eventStartTimeOffset = mStartCalendar.getTimeZone().getOffset(startTimeInMillis);

        boolean isDifferentTimeZone = !mIsAllDay && (startTimeOffset != eventStartTimeOffset);

        // Only the first init records the creation begin, so a restored non-zero value is not
        // overwritten.
        if (mEventBeginAtCreation == 0L) {
            mEventBeginAtCreation = startTimeInMillis;
        }

        // All-day times sit at UTC midnight; subtracting the device offset moves them to
        // device-local midnight of the same date, e.g. at UTC-5 00:00 UTC becomes 05:00 UTC, which
        // is 00:00 local.
        if (mIsAllDay) {
            long offset = Calendar.getInstance().getTimeZone().getOffset(startTimeInMillis);
            startTimeInMillis -= offset;
            endTimeInMillis -= offset;
        }

        // shift the day calendar by the offset difference between the device and the event time zone
        homeStartCalendar.setTimeInMillis(!mIsAllDay && (mStartCalendar.getTimeZone().getOffset(startTimeInMillis) != homeStartCalendar.getTimeZone().getOffset(startTimeInMillis)) ?
                startTimeInMillis - (homeStartCalendar.getTimeZone().getOffset(startTimeInMillis) - mStartCalendar.getTimeZone().getOffset(startTimeInMillis)) : startTimeInMillis);
        homeEndCalendar.setTimeInMillis(endTimeInMillis);

        // For a timed event at 10:00 in UTC-5 seen on a UTC+1 device, the shift is 1h - (-5h) =
        // 6h, so 16:00 device time becomes 10:00 and midnight is taken on the event's own calendar
        // day.
        Calendar drawerStartCalendar = DateTimeUtil.setToMidnight(homeStartCalendar);

        // The view is first built for a single day starting at that midnight.
        mMultiDayView.init(drawerStartCalendar.getTimeInMillis(), 1, null, this, null, null, null, null, null);

        // After init the start calendar is switched to the event zone and set back to the
        // unshifted start, so the event block keeps its real instant.
        if (isDifferentTimeZone) {
            drawerStartCalendar.setTimeZone(mStartCalendar.getTimeZone());
            homeEndCalendar.setTimeZone(mEndCalendar.getTimeZone());
        }

        drawerStartCalendar.setTimeInMillis(startTimeInMillis);

        mMultiDayView.initEventCreationDrawerView(drawerStartCalendar, homeEndCalendar, mIsAllDay, mColor, mEventId, mTitle, mEventBeginAtCreation, mIsTask, isDifferentTimeZone, this);

        // Drags restored from saved state are replayed only when both arrays were read.
        if (mDraggedOriginalEvents != null && mDraggedChangedEvents != null) {
            mMultiDayView.restoreActionMode(mDraggedOriginalEvents, mDraggedChangedEvents, 1);
        }
    }

    private void updateStartDateText() {
        if (mViewIsHidden) {
            return;
        }

        // The label shows the month and day of the start calendar in its own time zone.
        String startDate = DateTimeUtil.formatMonthDay(mEditActivity, mStartCalendar, mStartCalendar.get(Calendar.YEAR), true, -1);
        mEventStartDate.setText(startDate);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here pairs with removal in onStop, so load results reach the view only
        // while the fragment is started.
        mEventLoader.addLoadCompleteListener(this);
        mMultiDayView.initialLoad();
    }

    @Override
    public void onStop() {
        super.onStop();
        mEventLoader.removeLoadCompleteListener(this);
    }

    @Override
    public void onLoadRequest(int startDay, int endDay, int innerStartDay, int innerEndDay) {
        // A missing loader, or a non-positive start or end day, makes the request a
        // no-op.
        if (mEventLoader == null || startDay <= 0 || endDay <= 0) {
            return;
        }

        mEventLoader.loadEvents(startDay, endDay, innerStartDay, innerEndDay, null, true);
    }

    @Override
    public void onClick(View view) {

        if (view == mEventStartDate) {
            Bundle bundle;

            // Tasks open the picker with their start time only; other events pass start and end.
            // Request code 33 is the one handled in onActivityResult.
            if (mIsTask) {
                bundle = DatePickerDialogFragment.createBundle(mStartCalendar.getTimeInMillis(), mColor, mIsAllDay, null);
            } else {
                bundle = DatePickerDialogFragment.createBundle(mStartCalendar.getTimeInMillis(), mEndCalendar.getTimeInMillis(), mColor, false, mIsAllDay, null, null);
            }

            DialogActivity.open(this, 33, DatePickerDialogFragment.class, bundle);
        } else if (view == mCloseDrawer && mEditActivity != null && mEditActivity.mDrawerLayout != null) {
            mEditActivity.mDrawerLayout.closeDrawer(Gravity.END);
        }

    }

    /**
     * Repeats the time-zone conversion of initMultiDayView for changed times, but scrolls the
     * existing view instead of re-initialising it and leaves the creation begin untouched.
     */
    private void updateDrawerContent() {
        Calendar homeStartCalendar = Calendar.getInstance();
        Calendar homeEndCalendar = Calendar.getInstance();

        long startTimeInMillis = mStartCalendar.getTimeInMillis();
        long endTimeInMillis = mEndCalendar.getTimeInMillis();

        long startTimeOffset = homeStartCalendar.getTimeZone().getOffset(startTimeInMillis);
        long eventStartTimeOffset = mStartCalendar.getTimeZone().getOffset(startTimeInMillis);

        boolean isDifferentTimeZone = !mIsAllDay && (startTimeOffset != eventStartTimeOffset);

        if (mIsAllDay) {
            long offset = Calendar.getInstance().getTimeZone().getOffset(startTimeInMillis);
            startTimeInMillis -= offset;
            endTimeInMillis -= offset;
        }

        // shift the day calendar by the offset difference between the device and the event time zone
        homeStartCalendar.setTimeInMillis(!mIsAllDay && (mStartCalendar.getTimeZone().getOffset(startTimeInMillis) != homeStartCalendar.getTimeZone().getOffset(startTimeInMillis)) ?
                startTimeInMillis - (homeStartCalendar.getTimeZone().getOffset(startTimeInMillis) - mStartCalendar.getTimeZone().getOffset(startTimeInMillis)) : startTimeInMillis);
        homeEndCalendar.setTimeInMillis(endTimeInMillis);

        Calendar drawerStartCalendar = DateTimeUtil.setToMidnight(homeStartCalendar);

        mMultiDayView.scrollToDate(drawerStartCalendar.getTimeInMillis(), true);

        if (isDifferentTimeZone) {
            drawerStartCalendar.setTimeZone(mStartCalendar.getTimeZone());
            homeEndCalendar.setTimeZone(mEndCalendar.getTimeZone());
        }

        drawerStartCalendar.setTimeInMillis(startTimeInMillis);

        mMultiDayView.updateEventCreationDrawerView(drawerStartCalendar, homeEndCalendar, mIsAllDay, mColor, mTitle, mIsTask, isDifferentTimeZone);
        updateStartDateText();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 33:
                if (resultCode == Activity.RESULT_OK) {
                    // A missing extra reads as 0.
                    long newStartTime = data.getLongExtra("start_time", 0);
                    long newEndTime = data.getLongExtra("end_time", 0);

                    // Save current hours
                    int startHours = mStartCalendar.get(Calendar.HOUR_OF_DAY);
                    int startMinutes = mStartCalendar.get(Calendar.MINUTE);
                    int endHours = mEndCalendar.get(Calendar.HOUR_OF_DAY);
                    int endMinutes = mEndCalendar.get(Calendar.MINUTE);

                    // Adding the device offset undoes the shift applied before the picker opened,
                    // returning an all-day date to UTC midnight.
                    if (mIsAllDay) {
                        long offset = Calendar.getInstance().getTimeZone().getOffset(newStartTime);
                        newStartTime += offset;
                        newEndTime += offset;
                    }

                    // Save new start date
                    Calendar selectedDate = Calendar.getInstance(mStartCalendar.getTimeZone());
                    selectedDate.setTimeInMillis(newStartTime);
                    mStartCalendar.set(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH));

                    // Save new end date
                    selectedDate.setTimeInMillis(newEndTime);
                    mEndCalendar.set(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH));

                    if (!mIsAllDay) {
                        mStartCalendar.set(Calendar.HOUR_OF_DAY, startHours);
                        mStartCalendar.set(Calendar.MINUTE, startMinutes);

                        mEndCalendar.set(Calendar.HOUR_OF_DAY, endHours);
                        mEndCalendar.set(Calendar.MINUTE, endMinutes);
                    }

                    updateDrawerContent();

                    // Reporting the new times through onNewEventChanged passes them on to the
                    // activity.
                    onNewEventChanged(mStartCalendar.getTimeInMillis(), mEndCalendar.getTimeInMillis(), mIsAllDay);
                }
                break;
        }
    }

    @Override
    public void onNewEventChanged(long newStart, long newEnd, boolean isAllDay) {
        // Switching between all-day and timed rebuilds both calendars: all-day ones in UTC at
        // midnight of the old dates, timed ones in the home zone with the time of day from the new
        // instants and the old dates.
        if (isAllDay != mIsAllDay) {
            mIsAllDay = isAllDay;

            Calendar oldStart = mStartCalendar;
            Calendar oldEnd = mEndCalendar;

            // The home zone comes from settings when the home-zone option is on, otherwise from
            // the device default.
            String homeTimeZone = Settings.Time.getUseHomeTimeZone(mEditActivity) ? Settings.Time.getHomeTimeZone(mEditActivity) : TimeZone.getDefault().getID();
            mStartCalendar = Calendar.getInstance(TimeZone.getTimeZone(isAllDay ? "UTC" : homeTimeZone));
            mEndCalendar = Calendar.getInstance(TimeZone.getTimeZone(isAllDay ? "UTC" : homeTimeZone));

            if (mIsAllDay) {
                mStartCalendar.set(oldStart.get(Calendar.YEAR), oldStart.get(Calendar.MONTH), oldStart.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                mStartCalendar.set(Calendar.MILLISECOND, 0);
                mEndCalendar.set(oldEnd.get(Calendar.YEAR), oldEnd.get(Calendar.MONTH), oldEnd.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                mEndCalendar.set(Calendar.MILLISECOND, 0);
            } else {
                mStartCalendar.setTimeInMillis(newStart);
                mStartCalendar.set(oldStart.get(Calendar.YEAR), oldStart.get(Calendar.MONTH), oldStart.get(Calendar.DAY_OF_MONTH));
                mEndCalendar.setTimeInMillis(newEnd);
                mEndCalendar.set(oldEnd.get(Calendar.YEAR), oldEnd.get(Calendar.MONTH), oldEnd.get(Calendar.DAY_OF_MONTH));
            }
        } else {
            // Without an all-day switch only the instants change, and each calendar keeps its time
            // zone.
            mStartCalendar.setTimeInMillis(newStart);
            mEndCalendar.setTimeInMillis(newEnd);
        }

        // Every change, whether from a drag, the picker or a toggle, ends here and goes to the
        // activity.
        mEditActivity.updateEventTimes(mStartCalendar.getTimeInMillis(), mEndCalendar.getTimeInMillis(), mIsAllDay);
    }

    @Override
    public void onEventPropertiesChanged(Calendar start, Calendar end, int color, boolean isAllDay, boolean isTask) {
        // Instants and zones are copied into this fragment's own calendar objects rather than
        // storing the passed ones.
        mStartCalendar.setTimeInMillis(start.getTimeInMillis());
        mStartCalendar.setTimeZone(start.getTimeZone());

        mEndCalendar.setTimeInMillis(end.getTimeInMillis());
        mEndCalendar.setTimeZone(end.getTimeZone());

        mColor = color;

        mIsAllDay = isAllDay;
        mIsTask = isTask;

        updateDrawerContent();
    }

    @Override
    public void onEditActivityEventSaved() {
        if (mViewIsHidden) {
            return;
        }

        // Neighbouring events are saved only when at least one dragged original belongs to an item
        // other than the edited event.
        List<BaseItem> eventList = mMultiDayView.getEventList();
        List<BaseItem> draggedOriginalEventList = mMultiDayView.getDraggedOriginalEventList();

        // Only events that start on the same Julian day as the edited event are candidates for
        // saving.
        int startJulianDay = DateTimeUtil.getJulianDay(mStartCalendar);

        boolean updateSurroundingEvents = false;

        for (BaseItem draggedOriginalEvent : draggedOriginalEventList) {
            if (!TextUtils.equals(draggedOriginalEvent.getItemId(), mEventId)) {
                updateSurroundingEvents = true;
                break;
            }
        }

        if (updateSurroundingEvents) {
            List<CalendarOperation> calOps = new ArrayList<>();

            for (BaseItem event : eventList) {
                // skip multi day duplicates
                if (event.isMultiDayDuplicate()) {
                    continue;
                }

                // Multi-day duplicates and the edited event itself are skipped; the edited event
                // is left to the activity's own save.
                if (event.getStartDay() == startJulianDay && !TextUtils.equals(event.getItemId(), mEventId)) {

                    for (BaseItem draggedOriginalEvent : draggedOriginalEventList) {
                        // An event is written only when its id and multi-day original begin match
                        // a dragged original and partialCopyEquals reports that it has moved away
                        // from that original.
                        if (TextUtils.equals(event.getItemId(), draggedOriginalEvent.getItemId()) && event.getMultiDayOriginalBegin() == draggedOriginalEvent.getMultiDayOriginalBegin() && !draggedOriginalEvent.partialCopyEquals(event)) {
                            // write the current begin and end back as dtstart, dtend and duration

                            event.setDtstart(event.getBegin());
                            event.setDtend(event.getEnd());
                            // Duration is written as seconds, e.g. a 90 minute event gives
                            // 5,400,000 ms / 1000 = "P5400S".
                            event.setDuration("P" + (event.getEnd() - event.getBegin()) / 1000 + "S");

                            // Items without an account type contribute no provider operations.
                            if (event.getAccountType() != null) {
                                calOps.addAll(Arrays.asList(event.getSaveContentProviderOperations(0, mEditActivity, null)));
                            }

                            break;
                        }
                    }
                }
            }

            // All collected operations go to the provider in a single startOperation call, and
            // none is started when the list is empty.
            if (calOps.size() > 0) {
                CalendarQueryHandler calendarQueryHandler = new CalendarQueryHandler(mEditActivity);
                calendarQueryHandler.startOperation(calOps.toArray(new CalendarOperation[calOps.size()]));
            }
        }

        // The view's drag state is reset afterwards whether or not any neighbour was written.
        mMultiDayView.undoAll(startJulianDay, mEventId);
    }

    @Override
    public void onEditActivityEventNotSaved() {
        // Cancelling passes -1 and null, unlike the save path, which passes the start day and
        // event id.
        mMultiDayView.undoAll(-1, null);
    }

    @Override
    public void onLoadComplete(List<BaseItem> allDayEvents, boolean flag, String query, int startDay, int endDay) {
        // Only the event list is used; the flag and day-range arguments are ignored.
        mMultiDayView.setEvents(allDayEvents);
    }
}
