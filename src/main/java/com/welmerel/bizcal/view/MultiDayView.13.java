package com.welmerel.bizcal.view;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CalendarContract;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.dftsoft.fopz.app.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

public class MultiDayView extends View implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {

    private boolean mScrollActiveHorizontal = false;
    private boolean mFastScroll = false;
    private Context mContext;
    private int mDayNumber;
    private float mWidthPerDay;
    private float mWidthBarLeft;
    private float mHeightBarTop;
    private float mHeightPerHour;
    private float mHeightAllDayArea;
    private float mTranslateY;
    private long mStartDay;
    private int mJulianStartDay;
    private long mStartDayBeforeScroll;
    private long mLastWeekChange;
    private boolean mRightToLeftLayout;
    private int mColorActiveIndicator;

    private boolean mZoomActive;
    private boolean mDoubleTappedToResetZoom;
    private boolean mDoubleTappedToChangeView;
    private int mDragAndDropMode;
    private int mResizeMode;
    private boolean mDragAndDropResizeAndMoveCopiedEvent;
    private int mDraggedEventIndex;
    private int mDraggedEventCurrentJulianDay;
    private float mDraggedEventCurrentHour;
    private int mDraggedEventLastJulianDay;
    private float mDraggedEventLastHour;
    private boolean mDraggedEventShowHandles;
    private List<BaseItem> mDraggedOriginalEventList;
    private List<BaseItem> mDraggedChangedEventList;
    private boolean mDragScrollerHorizontalRunning;
    private boolean mDragScrollerVerticalRunning;
    private boolean mDragActive;
    private float mDragCurrentX;
    private float mDragCurrentY;
    private float mDragOffsetY;
    private float mDraggedEventX;
    private float mDraggedEventY;
    private float mNewEventX;
    private float mNewEventY;
    private float mDragVerticalAccuracy;
    private boolean mDragNewEventCreateByRelease;
    private boolean mDragAndDropDisableLongPress;
    private boolean mLongPressOnReadOnlyEvent;
    private Handler mHandler;
    private final Runnable mStartDragAndDropModeNewEventRunnable;
    private int mDragNewEventDefaultDurationMinutes;
    private float mFlingMinVelocityX;
    private float mFastFlingMinVelocityX;
    private float mFlingMinDistanceX;
    private float mFastFlingMinDistanceX;
    private float mFlingMinDistanceY;
    private float mHeightPerMinute;
    private List<BaseItem> mEventList;
    private int mEventListSize;
    private int mIndexFirstVisibleEvent;
    private OnNewEventChangedListener mOnNewEventChangedListener;
    private boolean mActionModeUndoAvailable;
    private boolean mActionModeDeleteAvailable;
    private ActionModeDragAndDropListener mActionModeDragAndDropListener;
    private OnSelectProFeatureListener mOnSelectProFeatureListener;
    private BaseItem mEventCreationDrawerNewEvent;
    private String mEventCreationDrawerEventId;
    private long mEventCreationDrawerEventMultiDayOriginalBegin;
    private boolean mActionModeShowDateRange;
    private BaseItem mDraggedEvent;

    /**
     * Checks whether there are all day events in the given day and returns true if this is the case.
     *
     * @param day The day to check for all day events.
     * @return True if there is at least one all day event in the given julian day.
     */
    private boolean dayHasAllDayEvents(int day) {
        // Only events whose start day equals the given day are checked. The scan expects
        // mEventList ordered by start day from mIndexFirstVisibleEvent on, and it stops at the
        // first start day that differs.
        int i = mIndexFirstVisibleEvent;
        for(; i < mEventListSize; i++) {
            if (mEventList.get(i).getStartDay() >= day) {
                break;
            }
        }

        // If no event starts on or after the day, i equals the size and the result is false.
        if (i < mEventListSize) {
            for(; i < mEventListSize; i++) {
                if (mEventList.get(i).getStartDay() != day) {
                    break;
                }
                if (mEventList.get(i).drawAsAllDay()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Starts position check for long pressing on empty spaces in this view and start the new drag
     * drop event mode on long press after that.
     *
     * @param event The MotionEvent containing required information about the event position etc.
     */
    private void startDragAndDropModeNewEventLater(MotionEvent event) {
        mNewEventX = event.getX();
        mNewEventY = event.getY();
        // The touch point is stored so the delayed runnable can use it 130 ms later.
        mHandler.postDelayed(mStartDragAndDropModeNewEventRunnable, 130);
    }

    /**
     * Initializes new drag and drop mode for a new event at the given position.
     *
     * @param x The X coordinate (view local coordinate) of the current touch point
     * @param y The Y coordinate (view local coordinate) of the current touch point
     * @param createByRelease Stored as {@link #mDragNewEventCreateByRelease}.
     * @param continueDrag If true the drag offset of the current dragged event is kept and moved by the touch distance.
     */
    private void startDragAndDropModeNewEvent(final float x, final float y, boolean createByRelease, boolean continueDrag) {
        // All-day is chosen only when the touch lies in the top bar or the all-day area. When
        // continuing a drag, a timed dragged event stays timed. continueDrag requires
        // mDraggedEvent to be non-null.
        boolean allDay = y <= mHeightBarTop + mHeightAllDayArea && (!continueDrag || mDraggedEvent.isAllDay());

        // DAY OF WEEK
        int columnIndex = mRightToLeftLayout ? mDayNumber - (int) Math.floor(x / mWidthPerDay) - 1 : (int) Math.floor((x - mWidthBarLeft) / mWidthPerDay);
        mDraggedEventCurrentJulianDay = mJulianStartDay + columnIndex;

        // No new all day event on a day which already has all day events
        if (!allDay || createByRelease || continueDrag || !dayHasAllDayEvents(mDraggedEventCurrentJulianDay)) {
            recalculateDragAndDropAccuracy();
            mDragAndDropMode = 3;
            mDragNewEventCreateByRelease = createByRelease;

            // query distance
            float distance = 0;
            if (continueDrag) {
                // Adding the finger's vertical travel to the offset keeps the event's top where it
                // was. The top is y - (oldOffset + y - oldY) = oldY - oldOffset. Only the
                // reference point moves to the new finger position.
                distance = y - mDragCurrentY;
            } else {
                // Haptic feedback only fires on a fresh start, not when a drag continues.
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            }

            mDragActive = true;
            mDraggedEventShowHandles = false;

            // REFERENCE POSITION
            mDragCurrentX = x;
            mDragCurrentY = y;

            // POSITION
            mDraggedEventX = (mRightToLeftLayout ? (mDayNumber - (mDraggedEventCurrentJulianDay - mJulianStartDay) - 1) * mWidthPerDay : mWidthBarLeft + (mDraggedEventCurrentJulianDay - mJulianStartDay) * mWidthPerDay) + 1;
            mDraggedEventLastJulianDay = mDraggedEventCurrentJulianDay;

            if (continueDrag) {
                mDragOffsetY += distance;
            } else {
                // The new event is centered on the finger. The division is integer, so a 45 minute
                // default gives 22 minutes, and at 2 px per minute that is 44 px above the touch.
                mDragOffsetY = (mDragNewEventDefaultDurationMinutes / 2) * mHeightPerMinute;
            }
            mDraggedEventY = mDragCurrentY - mDragOffsetY;

            // Snap the top to the drag accuracy before clamping.
            mDraggedEventCurrentHour = getTouchedTime(mDraggedEventY, true, mDragVerticalAccuracy, false, false);
            // Position event within bounds of current day
            mDraggedEventCurrentHour = Math.max(mDraggedEventCurrentHour, 0);
            // The start is clamped so the whole default duration fits in the day. A 60 minute
            // default allows a start up to 23.0, and 90 minutes allows up to 22.5.
            mDraggedEventCurrentHour = Math.min(mDraggedEventCurrentHour, (1440 - mDragNewEventDefaultDurationMinutes) / 60f);
            mDraggedEventLastHour = mDraggedEventCurrentHour;
            // The top is recomputed from the snapped, clamped hour, so the event is drawn on the
            // accuracy grid and not at the raw finger position. mTranslateY is the vertical scroll
            // offset.
            mDraggedEventY = mHeightBarTop + mHeightAllDayArea + mDraggedEventCurrentHour * mHeightPerHour - mTranslateY;

            // Create new dragged event
            mDraggedEvent = getNewEventToDrag(mDraggedEventCurrentJulianDay, mDraggedEventCurrentHour, mDragNewEventDefaultDurationMinutes, allDay, getNewEventCalendarColor(), null, false, false, false);
            // The index equals the list size, so it points past the end of mEventList.
            mDraggedEventIndex = mEventListSize;

            invalidate();
        }
    }

    /**
     * Creates a new item to drag according to the given parameters.
     *
     * @param julianDay Julian day to use.
     * @param hour The hour of the day, minutes as fractional part.
     * @param durationMinutes How long the item lasts in minutes.
     * @param allDay Indicates if this is an all day item.
     * @param color The color of the item.
     * @param title The title of the item; only used for the event creation drawer item.
     * @param isEventCreationDrawerEvent Indicates if this creates the event creation drawer item.
     * @param isTask Indicates if this creates an event or a task.
     * @param showTimeZone If true the time zone name is appended to the title of the event creation drawer item.
     * @return The new (not calendar inserted) item.
     */
    private BaseItem getNewEventToDrag(int julianDay, float hour, int durationMinutes, boolean allDay, int color, String title, boolean isEventCreationDrawerEvent, boolean isTask, boolean showTimeZone) {
        // The fractional hour is rounded to whole minutes: 9.25 gives 555.
        int hourAsMinutes = Math.round(hour * 60);
        Calendar beginCal = Calendar.getInstance();
        beginCal.setTimeInMillis(mStartDay);
        beginCal = DateTimeUtil.setToMidnight(beginCal);
        // Days and minutes are added as Calendar fields from local midnight of mStartDay, so the
        // day offset follows the calendar, not a fixed 24h.
        beginCal.add(Calendar.DAY_OF_YEAR, julianDay - mJulianStartDay);
        beginCal.add(Calendar.MINUTE, hourAsMinutes);

        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(beginCal.getTimeInMillis());
        // The end may fall on a later day. endDay below is then derived from it.
        endCal.add(Calendar.MINUTE, durationMinutes);

        return getNewEventToDrag(beginCal, endCal, julianDay, hourAsMinutes, allDay, color, title, isEventCreationDrawerEvent, isTask, showTimeZone);
    }

    /**
     * Creates a new item to drag according to the given parameters.
     *
     * @param start Time when the event/task begins.
     * @param end Time when the event/task ends.
     * @param allDay Indicates if this is an all day item.
     * @param color The color of the item.
     * @param title The title of the item; only used for the event creation drawer item.
     * @param isEventCreationDrawerEvent Indicates if this creates the event creation drawer item.
     * @param isTask Indicates if this creates an event or a task.
     * @param showTimeZone If true the time zone name is appended to the title of the event creation drawer item.
     * @return The new (not calendar inserted) item.
     */
    private BaseItem getNewEventToDrag(Calendar start, Calendar end, boolean allDay, int color, String title, boolean isEventCreationDrawerEvent, boolean isTask, boolean showTimeZone) {
        // The day and minutes come from start's own time zone fields: 14:30 gives 870.
        return getNewEventToDrag(start, end, DateTimeUtil.getJulianDay(start), start.get(Calendar.HOUR_OF_DAY) * 60 + start.get(Calendar.MINUTE), allDay, color, title, isEventCreationDrawerEvent, isTask, showTimeZone);
    }

    /**
     * Creates a new item to drag according to the given parameters.
     *
     * @param start Time when the event/task begins.
     * @param end Time when the event/task ends.
     * @param julianDay Julian day to use.
     * @param hourAsMinutes Time as minutes to use.
     * @param allDay Indicates if this is an all day item.
     * @param color The color of the item.
     * @param title The title of the item; only used for the event creation drawer item.
     * @param isEventCreationDrawerEvent Indicates if this creates the event creation drawer item.
     * @param isTask Indicates if this creates an event or a task.
     * @param showTimeZone If true the time zone name is appended to the title of the event creation drawer item.
     * @return The new (not calendar inserted) item.
     */
    private BaseItem getNewEventToDrag(Calendar start, Calendar end, int julianDay, int hourAsMinutes, boolean allDay, int color, String title, boolean isEventCreationDrawerEvent, boolean isTask, boolean showTimeZone) {
        BaseItem newEvent;
        if (isTask) {
            newEvent = new Task();
        } else {
            newEvent = new Event();
        }

        // Event ID & Title
        if (isEventCreationDrawerEvent) {
            newEvent.setItemId(mEventCreationDrawerEventId);
            if (title != null && title.length() != 0) {
                newEvent.setTitle(title);
            } else {
                newEvent.setTitle(isTask ? mContext.getString(R.string.new_task) : mContext.getString(R.string.new_event));
            }

            if (showTimeZone) {
                newEvent.setTitle(newEvent.getTitle().concat(" (" + start.getTimeZone().getDisplayName(true, TimeZone.SHORT) + ")"));
            }
        } else {
            newEvent.setItemId("-42");
            newEvent.setTitle("+ " + (isTask ? mContext.getString(R.string.new_task) : mContext.getString(R.string.new_event)));
        }

        int endDay = DateTimeUtil.getJulianDay(end);
        int hourAsMinutesEnd = end.get(Calendar.HOUR_OF_DAY) * 60 + end.get(Calendar.MINUTE);

        // Start/End Day
        newEvent.setStartDay(julianDay);
        newEvent.setEndDay(endDay);
        newEvent.setMultiDayOriginalStartDay(julianDay);

        // Start/End minute
        newEvent.setStartMinute(hourAsMinutes);
        newEvent.setMultiDayOriginalStartMinute(hourAsMinutes);
        newEvent.setEndMinute(hourAsMinutesEnd);

        // Begin/End milliseconds
        newEvent.setBegin(start.getTimeInMillis());
        if (isEventCreationDrawerEvent) {
            // The drawer item keeps the stored original begin.
            // getEventCreationDrawerNewEventFromChangedList finds it by matching both its id and
            // this value.
            newEvent.setMultiDayOriginalBegin(mEventCreationDrawerEventMultiDayOriginalBegin);

            long fakeBegin = start.getTimeInMillis();
            // The fake times keep the wall-clock time of start's zone when shown in the device
            // zone. Example: 09:00 at offset -5h is 14:00 UTC; with a device offset of +1h the
            // shift is 6h, so fakeBegin is 08:00 UTC, which the device shows as 09:00. Offsets are
            // taken at each instant, so begin and end are shifted separately across a
            // daylight-saving change.
            fakeBegin -= TimeZone.getDefault().getOffset(fakeBegin) - start.getTimeZone().getOffset(fakeBegin);
            long fakeEnd = end.getTimeInMillis();
            fakeEnd -= TimeZone.getDefault().getOffset(fakeEnd) - end.getTimeZone().getOffset(fakeEnd);

            newEvent.setFakeBegin(fakeBegin);
            newEvent.setFakeEnd(fakeEnd);
            newEvent.setFakeTimes(true);
        } else {
            newEvent.setMultiDayOriginalBegin(start.getTimeInMillis());
        }
        newEvent.setEnd(end.getTimeInMillis());

        // All day/multi day/marked for deletion
        newEvent.setAllDay(allDay);
        newEvent.setMultiDayDuplicate(false);
        newEvent.setMarkedForDeletion(false);

        // Read only / color / column / columns
        newEvent.setCanModify(true);
        // The second argument is true for a light theme.
        newEvent.setColor(color, !ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mContext)));
        newEvent.setColumn(0);
        // A single column makes the item take the full day width.
        newEvent.setMaxColumns(1);

        return newEvent;
    }

    /**
     * Searches the default calendar color you have set or the last used calendar color from a new event.
     *
     * @return The color of the searched calendar or active accent color if none was found.
     */
    private int getNewEventCalendarColor() {
        // -1 means no standard calendar is set. The last used one is tried next, and if that is
        // also -1 the accent color is used.
        long startingPointCalendarId = Settings.EventDefaults.getStandardCalendar(mContext);
        if (startingPointCalendarId == -1) {
            startingPointCalendarId = SettingsHelper.Eventdefaults.getLastUsedCalendarId(mContext);
        }

        if (startingPointCalendarId != -1) {
            int color;

            String calendarId = String.valueOf(startingPointCalendarId);
            String selection = CalendarContract.Calendars._ID + "=" + calendarId;

            Cursor calendarCursor = mContext.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, null, selection, null, null);

            // If the calendar row is not found, the accent color is used. The cursor is closed on
            // both paths.
            if(calendarCursor != null && calendarCursor.moveToFirst()) {
                color = calendarCursor.getInt(calendarCursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_COLOR));
            } else {
                color = mColorActiveIndicator;
            }

            if (calendarCursor != null) {
                calendarCursor.close();
            }

            return color;
        } else {
            return mColorActiveIndicator;
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Flings are ignored while dragging, resizing or zooming.
        if (!mDragActive && mResizeMode == 0 && !mZoomActive) {
            // Fling detected, end the new event drag if active.
            if (mDragAndDropMode == 3) {
                endNewEventDrag();
            }
            mDoubleTappedToResetZoom = false;
            mDoubleTappedToChangeView = false;
            resetMarkedAreasAndEvents();

            // Remember the start day before scrolling
            if (!mScrollActiveHorizontal) {
                // This is captured only when no horizontal scroll is running. The target day then
                // counts from where the gesture began, not from a position reached mid-scroll.
                mStartDayBeforeScroll = mStartDay;
            }

            int weekOffset = 0;

            float xDiff = Math.abs(e1.getX() - e2.getX());
            float yDiff = Math.abs(e1.getY() - e2.getY());

            // Equal distances count as horizontal.
            if (xDiff >= yDiff) {
                // No horizontal fling while the event creation drawer shows a new event
                if (mEventCreationDrawerNewEvent != null) {
                    // Let the parent handle the horizontal gesture
                    getParent().requestDisallowInterceptTouchEvent(false);

                    return false;
                }
                // Touch movement mostly horizontal
                if (xDiff > mFastFlingMinDistanceX && Math.abs(velocityX) > mFastFlingMinVelocityX) {
                    mFastScroll = true;
                    initFreeFling(velocityX);
                    return true;
                } else if (xDiff > mFlingMinDistanceX && Math.abs(velocityX) > mFlingMinVelocityX) {
                    // Swiping right in LTR (left in RTL) shows the previous days
                    weekOffset = (mRightToLeftLayout ? !(velocityX > 0) : (velocityX > 0)) ? -mDayNumber : mDayNumber;
                    if (weekOffset != 0) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(mStartDayBeforeScroll);

                        // Within 100 ms of the last change, cal stays at mStartDayBeforeScroll, so
                        // scrollToDay returns to the gesture's start day instead of moving
                        // further.
                        if ((System.currentTimeMillis() - mLastWeekChange) > 100) {
                            // Skip the day change if the last change was less than 100 ms ago
                            cal.add(Calendar.DAY_OF_YEAR, weekOffset);
                        }

                        // Scroll at least with three times the minimum fling velocity
                        float finalX = (Math.abs(velocityX) < mFlingMinVelocityX * 3) ? ((velocityX > 0) ? mFlingMinVelocityX : -mFlingMinVelocityX) * 3 : velocityX;
                        scrollToDay(cal, finalX);
                    }
                }
            } else if (yDiff > mFlingMinDistanceY) {
                initVerticalFling(velocityY);
            }
            // True only when a page change was triggered. A vertical fling returns false.
            return weekOffset != 0;
        }
        return false;
    }

    /**
     * Updates the action mode title depending on the given reason.
     */
    private void actionModeTitleChanged(final int reason) {
        switch (reason) {
            // Reason 0 shows the move title, copy wording only in mode 2 with a copied item, then
            // refreshes the time display. Reason 1 shows the mode title and a date-range subtitle.
            case 0:
                if (mActionModeDragAndDropListener != null) {
                    mActionModeDragAndDropListener.onActionModeTitleChanged(mContext.getString(((mDragAndDropMode == 2) && (mDraggedEvent != null) && (mDraggedEvent.getItemId().startsWith("COPIEDEVENT"))) ? R.string.drag_to_move_copy : R.string.drag_to_move));
                }
                mActionModeShowDateRange = false;
                draggedEventTimeOrDateChanged(true);
                break;
            case 1:
                mActionModeShowDateRange = true;
                if (mActionModeDragAndDropListener != null) {
                    mActionModeDragAndDropListener.onActionModeTitleChanged(mContext.getString(getActionModeTitleRes()));

                    mActionModeDragAndDropListener.onActionModeSubtitleChanged(mActionModeShowDateRange, 0, 0, 0, 0, true);
                }
                break;
        }
    }

    /**
     * Gets the value of the {@link ActionModeDragAndDropListener#onActionModeTitleChanged(String)}
     * depending on {@link #mDragAndDropMode} and if {@link #mDraggedOriginalEventList} contains an event with item id which starts with prefix 'COPIEDEVENT'.
     *
     * @return The String resource id to use as {@link ActionModeDragAndDropListener#onActionModeTitleChanged(String)}.
     */
    private int getActionModeTitleRes() {
        // In mode 2, mDraggedOriginalEventList must be non-null.
        if (mDragAndDropMode != 2) {
            return R.string.tap_to_select;
        } else if (mDraggedOriginalEventList.size() > 0 && isCopiedEventInList(mDraggedOriginalEventList)) {
            return R.string.long_press_another_copy;
        } else {
            return R.string.long_press_to_copy;
        }
    }

    /**
     * Checks if the given event list contains an event with item id which starts with prefix 'COPIEDEVENT'.
     *
     * @return True if the given event list contains an event with item id which starts with prefix 'COPIEDEVENT'.
     */
    private boolean isCopiedEventInList(List<BaseItem> eventList) {
        for (BaseItem eventItem : eventList) {
            // Every item must have a non-null id.
            if (eventItem.getItemId().startsWith("COPIEDEVENT")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only set flag to delete, but do not remove from list.
     */
    public void deleteDraggedEvent() {
        // Nothing happens unless handles are shown or the item is all-day.
        if (mDraggedEvent != null && (mDraggedEventShowHandles || mDraggedEvent.isAllDay())) {
            // The end day is exclusive. Starting on day 100 and ending on day 101 at minute 0
            // counts as one day, so only this instance is marked. Ending on day 101 at minute 30,
            // or any all-day item, marks all instances.
            if (mDraggedEvent.isAllDay() || (mDraggedEvent.getMultiDayOriginalStartDay() != mDraggedEvent.getEndDay() // End day is exclusive
                    && (mDraggedEvent.getMultiDayOriginalStartDay() != mDraggedEvent.getEndDay() - 1 // ... or end minute is zero
                    || mDraggedEvent.getEndMinute() != 0))) {
                setMarkForDeletionFlagAllInstances(mDraggedEvent, true);
            } else {
                mDraggedEvent.setMarkedForDeletion(true);
            }

            updateChangedEventList(mDraggedEvent, true);
            // The changed list now has an entry, so undo is offered.
            mActionModeUndoAvailable = true;
            resetDraggedEvent();
            eventsChanged(); // Call listeners
            invalidate();
        }
    }

    /**
     * Stops the current drag and drop activities (scrolling, dragging, resizing) depending on what's active.
     */
    private void stopCurrentDragAndDropActivities() {
        if (mDragScrollerHorizontalRunning) {
            stopDragScrollerHorizontal();
        }
        if (mDragScrollerVerticalRunning) {
            stopDragScrollerVertical();
        }
        if (mDragActive) {
            dropDraggedEvent();
        }
        if (mResizeMode != 0) {
            endResizeMode();
        }
        // Action icons are refreshed only in modes 1 and 2.
        if ((mDragAndDropMode == 1) || (mDragAndDropMode == 2)) {
            actionIconStatusChanged();
        }
    }

    /**
     * @return List with the items as they were before the user triggered changes.
     */
    public List<BaseItem> getDraggedOriginalEventList() {
        return mDraggedOriginalEventList;
    }

    /**
     * Gets the list with items used for drawing.
     *
     * @return The list of items.
     */
    public List<BaseItem> getEventList() {
        return mEventList;
    }

    /**
     * @return Array of the items as they were before the user triggered changes.
     */
    public Object[] getDraggedOriginalEventsAsArray() {
        return mDraggedOriginalEventList.toArray();
    }

    /**
     * @return Array with all changed items of the current drag and drop action, or null if there are no lists.
     */
    public Object[] getDraggedChangedEventsAsArray() {
        List<BaseItem> changedList = new ArrayList<>();

        // Returns null if either list is missing, and an empty array if nothing matches.
        if ((mEventList != null) && (mDraggedOriginalEventList != null)) {
            boolean addEvent;
            String id;
            for (BaseItem event : mEventList) {
                id = event.getItemId();
                // Items without an id are never added.
                addEvent = id != null;

                if (addEvent) {
                    addEvent = false;
                    for (BaseItem item : mDraggedOriginalEventList) {
                        // Add item only if contained in original event list with the same original begin
                        if (item.getItemId() != null && id.equals(item.getItemId()) && (event.getMultiDayOriginalBegin() == item.getMultiDayOriginalBegin())) {
                            addEvent = true;
                            break;
                        }
                    }

                    if (addEvent) {
                        // Event creation drawer items and copied items are added as they are, all others as partial copies
                        if (id.equals(mEventCreationDrawerEventId) || (id.startsWith("COPIEDEVENT"))) {
                            changedList.add(event);
                        } else {
                            changedList.add(event.createPartialCopy());
                        }
                    }
                }
            }

            return changedList.toArray();
        }

        return null;
    }

    /**
     * @return The current drag and drop mode.
     */
    public int getDragAndDropMode() {
        return mDragAndDropMode;
    }

    /**
     * Gets the event creation drawer item from the changed list.
     *
     * @return The item with id {@link #mEventCreationDrawerEventId}, or null if there is none.
     */
    private BaseItem getEventCreationDrawerNewEventFromChangedList() {
        for (BaseItem item : mDraggedChangedEventList) {
            // Every item in the changed list must have a non-null id, or equals fails here.
            if (item.getItemId().equals(mEventCreationDrawerEventId) && item.getMultiDayOriginalBegin() == mEventCreationDrawerEventMultiDayOriginalBegin) {
                return item;
            }
        }

        return null;
    }

    /**
     * Restores the drag and drop action mode.
     *
     * @param dragAndDropOriginalEvents The original event list from drag and drop mode.
     * @param dragAndDropChangedEvents The changed event list from drag and drop mode.
     * @param dragAndDropMode The drag and drop mode to restore.
     */
    public void restoreActionMode(BaseItem[] dragAndDropOriginalEvents, BaseItem[] dragAndDropChangedEvents, int dragAndDropMode) {
        mDragAndDropMode = dragAndDropMode;

        // Null or empty arrays give empty lists, never null, so later size() calls hold.
        mDraggedOriginalEventList = new ArrayList<>();
        if (dragAndDropOriginalEvents != null && dragAndDropOriginalEvents.length > 0) {
            Collections.addAll(mDraggedOriginalEventList, dragAndDropOriginalEvents);
        }

        mDraggedChangedEventList = new ArrayList<>();
        if (dragAndDropChangedEvents != null && dragAndDropChangedEvents.length > 0) {
            Collections.addAll(mDraggedChangedEventList, dragAndDropChangedEvents);
        }

        // This must run after mDraggedChangedEventList is rebuilt above.
        mEventCreationDrawerNewEvent = getEventCreationDrawerNewEventFromChangedList();

        restoreDraggedEvents();

        if (mEventList != null) {
            // Sorting after the restore keeps start-day scans such as dayHasAllDayEvents working.
            EventUtil.sortEvents(mEventList);
        }

        if (mEventCreationDrawerNewEvent != null && mOnNewEventChangedListener != null) {
            mOnNewEventChangedListener.onNewEventChanged(mEventCreationDrawerNewEvent.getBegin(), mEventCreationDrawerNewEvent.getEnd(), mEventCreationDrawerNewEvent.isAllDay());
        }
        // Undo is offered only when original items exist. Delete starts disabled.
        mActionModeUndoAvailable = mDraggedOriginalEventList.size() > 0;
        mActionModeDeleteAvailable = false;

        if (mActionModeDragAndDropListener != null) {
            mActionModeDragAndDropListener.onActionModeStarted();
            mActionModeDragAndDropListener.onActionIconStatusChanged(mActionModeDeleteAvailable, mActionModeUndoAvailable);
        }

        actionModeTitleChanged(1);

        // -1 means no item is currently dragged.
        mDraggedEventIndex = -1;

        invalidate();
    }

    /**
     * Selects the touched event for drag and drop or starts creating a new event.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        // Long presses are ignored right after a double tap and while zooming.
        if (!mDoubleTappedToChangeView && !mDoubleTappedToResetZoom && !mZoomActive) {
            // Cleared first, so only this press can block new event creation below.
            mLongPressOnReadOnlyEvent = false;

            if (!mDragAndDropDisableLongPress) {
                if (ProUtil.isFeatureEnabled(null, mContext, 4)) {
                    if (mDragAndDropMode == 2) {
                        mDragAndDropResizeAndMoveCopiedEvent = false;
                    }
                    // Outside modes 1 and 2 the second argument is true.
                    selectDragAndDropEvent(e, (mDragAndDropMode != 1) && (mDragAndDropMode != 2), false, false);
                } else if (mOnSelectProFeatureListener != null && getTouchedEvent(e, false) != null) {
                    if (!StoreUtil.hideNotActivatedProFeatures()) {
                        mOnSelectProFeatureListener.onSelectProFeature(4);
                    }
                    return;
                }
            }

            // Start new event creation if no event was selected
            if (!((mDragAndDropMode == 1) || (mDragAndDropMode == 2)) && !mDragActive && !mLongPressOnReadOnlyEvent) {
                startDragAndDropModeNewEvent(e.getX(), e.getY(), true, false);
            }
        }
    }

}
