package com.welmerel.bizcal.view;
import android.content.Context;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.dftsoft.fopz.app.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MultiDayView extends View implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnDoubleTapListener, View.OnTouchListener {
    private Context mContext;

    private long mStartDay;
    private long mStartDayBeforeScroll;
    private boolean mRightToLeftLayout;

    private boolean mFlingActiveHorizontal = false;
    private boolean mFlingActiveVertical = false;
    private boolean mScrollActiveHorizontal = false;
    private boolean mScrollActiveVertical = false;
    private boolean mZoomActive;

    private boolean mDoubleTappedToResetZoom;
    private boolean mDoubleTappedToChangeView;

    private int mJulianStartDay;
    private int mDayNumber;
    private int mWidth;
    private float mHeightAllDayArea;
    private float mWidthBarLeft;
    private float mHeightBarTop;
    private float mWidthPerDay;

    private List<BaseItem> mEventList;
    private int mEventListSize;

    private BaseItem mEventToOpen;

    private boolean mDragAndDropFastModeEnabled;
    private int mDragAndDropMode; // 0 default, 1 move, 2 copy, 3 new

    private List<BaseItem> mDraggedOriginalEventList;
    private List<BaseItem> mDraggedChangedEventList;

    private BaseItem mDraggedEvent;

    private String mDraggedEventOriginalItemId;

    private int mDraggedEventIndex;

    private int mDragAndDropModeLongPressDefault; // 1 move, 2 copy

    private float mDragOffsetY;
    private float mDragCurrentX;
    private float mDragCurrentY;

    private int mDraggedOriginalStartMinute;
    private int mDraggedOriginalEndMinute;
    private float mDraggedEventCurrentHour;
    private float mDraggedEventLastHour;
    private int mDraggedEventCurrentJulianDay;
    private int mDraggedEventLastJulianDay;

    private boolean mDraggedEventShowHandles;
    private float mDraggedEventX;
    private float mDraggedEventY;

    private boolean mDragActive;
    private boolean mDraggedEventNewStaticLayoutNeeded;
    private boolean mDragAndDropResizeAndMoveCopiedEvent;

    private int mResizeMode; // 0 inactive, 1 start handle, 2 end handle
    private float mDragVerticalAccuracy;

    private boolean mDragAndDropDisableLongPress;

    private float mHandleTopX;
    private float mHandleTopY;
    private float mHandleBottomX;
    private float mHandleBottomY;
    private float mHandleHeight;
    private float mHandleWidth;

    private boolean mLongPressOnReadOnlyEvent;

    private boolean mDoNotCreateNewEventOnTapUp;

    private boolean mDragAndDropCopyIncludesAttendees;

    private OnNewEventChangedListener mOnNewEventChangedListener;
    private BaseItem mEventCreationDrawerNewEvent;
    private String mEventCreationDrawerEventId;
    private long mEventCreationDrawerEventMultiDayOriginalBegin;

    private boolean mActionModeUndoAvailable;
    private boolean mActionModeDeleteAvailable;

    private ActionModeDragAndDropListener mActionModeDragAndDropListener;

    @Override
    public boolean onDown(MotionEvent e) {
        mDoNotCreateNewEventOnTapUp = false;

        if (mFlingActiveHorizontal)
            stopFling(true);
        if (mFlingActiveVertical)
            stopFling(false);

        // In move or copy mode, a touch-down grabs a resize handle or selects an event. Otherwise
        // the touched event is marked first.
        if (mDragAndDropMode != 0 && mDragAndDropMode != 3) {
            if (!mZoomActive && !checkResizeMode(e)) {
                if (mDragAndDropMode == 2)
                    mDragAndDropResizeAndMoveCopiedEvent = true;
                selectDragAndDropEvent(e, false, true, true);
            }
        }
        else {
            markTouchedEvent(e);
            if (mEventToOpen == null && mDragAndDropMode == 0)
                checkExpandCollapse(e);
            else if (mDragAndDropMode == 3 && mEventToOpen != null && mEventToOpen.getItemId().equals("-42"))
                startDragAndDropModeNewEvent(e.getX(), e.getY(), true, true);
            else if (mDragAndDropMode == 3 && (mEventToOpen == null || !mEventToOpen.getItemId().equals("-42"))) {
                endNewEventDrag();
                // Stops the tap-up of this same gesture from starting another new event.
                mDoNotCreateNewEventOnTapUp = true;
                invalidate();
            }
        }

        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (mDragAndDropMode == 1 && !mDragAndDropFastModeEnabled) {
            selectDragAndDropEvent(e, false, false, true);
            if (mDraggedEvent != null)
                initDragAndDropHandles();
        }
        else if (mDragAndDropMode == 2) {
            mDragAndDropResizeAndMoveCopiedEvent = true;
            selectDragAndDropEvent(e, false, false, true);
            if (mDraggedEvent != null)
                initDragAndDropHandles();
        }
        else if (mEventToOpen == null && mDragAndDropMode == 0 &&
                (!mRightToLeftLayout && e.getX() > mWidthBarLeft || mRightToLeftLayout && e.getX() < mWidth - mWidthBarLeft) &&
                e.getY() > mHeightBarTop &&
                !mDoNotCreateNewEventOnTapUp) {
            startDragAndDropModeNewEventLater(e);
        }

        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // No scrolling during a fling, zoom, drag or resize.
        if (mFlingActiveHorizontal || mZoomActive || mFlingActiveVertical || mDragActive || mResizeMode != 0) {
            return false;
        }

        if (mDragAndDropMode == 3)
            endNewEventDrag();
        mDoubleTappedToResetZoom = false;
        mDoubleTappedToChangeView = false;

        resetMarkedAreasAndEvents();

        // Records the start day only at the first horizontal scroll step.
        if (!mScrollActiveHorizontal)
            mStartDayBeforeScroll = mStartDay;

        // The direction is decided from total distance since touch-down and stays locked for the
        // gesture.
        float horizontalDistance = Math.abs(e1.getX() - e2.getX());
        float verticalDistance = Math.abs(e1.getY() - e2.getY());

        // vertical or horizontal scroll?
        if (horizontalDistance > verticalDistance && !mScrollActiveVertical) {
            // With a drawer event open, horizontal swipes are left to the parent instead of
            // changing days.
            if (mEventCreationDrawerNewEvent != null) {
                getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }

            scrollHorizontally(distanceX, false);
            mScrollActiveHorizontal = true;
        }
        else if (verticalDistance > 0 && !mScrollActiveHorizontal) {
            scrollVertically(distanceY);
            mScrollActiveVertical = true;
        }

        return true;
    }

    private boolean checkResizeMode(MotionEvent e) {
        if (mDraggedEventShowHandles && mDraggedEvent != null) {
            // Inclusive hit rectangles. The start handle is tested first and wins where the two
            // overlap.
            if (e.getX() >= mHandleTopX && e.getX() <= (mHandleTopX + mHandleWidth) && e.getY() >= mHandleTopY && e.getY() <= (mHandleTopY + mHandleHeight))
                mResizeMode = 1;
            else if (e.getX() >= mHandleBottomX && e.getX() <= (mHandleBottomX + mHandleWidth) && e.getY() >= mHandleBottomY && e.getY() <= (mHandleBottomY + mHandleHeight))
                mResizeMode = 2;
            else {
                mResizeMode = 0;
                mDragAndDropDisableLongPress = false;
            }
        }

        return mResizeMode != 0;
    }

    private void resizeEvent(MotionEvent e) {
        // getTouchedTime returns hours, so newHour actually holds minutes, clamped to 0..1440.
        // Example: a touch at 9.25 h gives 555.
        int newHour = Math.min(Math.max(Math.round(60f *  getTouchedTime(e.getY(), true, mDragVerticalAccuracy, mResizeMode == 1, mResizeMode == 2)), 0), 24 * 60);

        int minMinReference = 0;

        if (mResizeMode == 1)
            minMinReference = mDraggedEvent.getStartMinute();
        else if (mResizeMode == 2)
            minMinReference = mDraggedEvent.getEndMinute();

        // Work happens only when the minute changes, so moves within the same slot neither redraw
        // nor block long press.
        if (newHour != minMinReference) {
            // Cleared again by endResizeMode, or by a touch outside both handles.
            mDragAndDropDisableLongPress = true;
            Calendar calendar = Calendar.getInstance();
            if (mResizeMode == 1) {
                mDraggedEventNewStaticLayoutNeeded = true;

                int limitingEndMinute = mDraggedEvent.getEndMinute();

                // A same-day Event's start cannot pass its end. At most it reaches zero length.
                if (mDraggedEvent instanceof Event && newHour > limitingEndMinute && mDraggedEvent.getStartDay() == mDraggedEvent.getEndDay())
                    newHour = limitingEndMinute;

                calendar.setTimeInMillis(mDraggedEvent.getBegin());
                // Shifts by the minute delta, not an absolute time, so the date part of begin is
                // kept. Example: 600 to 630 adds 30 minutes.
                calendar.add(Calendar.MINUTE, newHour - minMinReference);
                mDraggedEvent.setBegin(calendar.getTimeInMillis());
                mDraggedEvent.setStartMinute(newHour);

                // A task has one point in time, so its end follows its begin. The end-handle
                // branch mirrors this.
                if (mDraggedEvent instanceof Task) {
                    mDraggedEvent.setEnd(mDraggedEvent.getBegin());
                    mDraggedEvent.setEndMinute(mDraggedEvent.getStartMinute());
                }
            } else if (mResizeMode == 2) {
                int limitingStartMinute = mDraggedEvent.getStartMinute();

                if (mDraggedEvent instanceof Event && newHour < limitingStartMinute && mDraggedEvent.getMultiDayOriginalStartDay() == mDraggedEvent.getEndDay())
                    newHour = limitingStartMinute;

                calendar.setTimeInMillis(mDraggedEvent.getEnd());
                calendar.add(Calendar.MINUTE, newHour - minMinReference);
                mDraggedEvent.setEnd(calendar.getTimeInMillis());
                mDraggedEvent.setEndMinute(newHour);

                if (mDraggedEvent instanceof Task) {
                    mDraggedEvent.setBegin(mDraggedEvent.getEnd());
                    mDraggedEvent.setStartMinute(mDraggedEvent.getEndMinute());
                }
            }
            draggedEventTimeOrDateChanged(true);
            invalidate();
        }
    }

    private void endResizeMode() {
        mResizeMode = 0;
        mDragAndDropDisableLongPress = false;

        updateChangedEventList(mDraggedEvent, true);
        // The changed times may move the event in the sort order.
        EventUtil.sortEvents(mEventList);
        eventsChanged();
        mActionModeUndoAvailable = true;
        mActionModeDeleteAvailable = true;

        // Item id plus original begin identify the drawer's instance, so other instances of the
        // same event do not notify it.
        if (mOnNewEventChangedListener != null && mDraggedEvent.getItemId().equals(mEventCreationDrawerEventId) && mDraggedEvent.getMultiDayOriginalBegin() == mEventCreationDrawerEventMultiDayOriginalBegin)
            mOnNewEventChangedListener.onNewEventChanged(mDraggedEvent.getBegin(), mDraggedEvent.getEnd(), mDraggedEvent.isAllDay());

        invalidate();
    }

    private void showReadOnlyToast() {
        Toast.makeText(mContext, R.string.read_only_event_undragable, Toast.LENGTH_SHORT).show();
    }

    public void startDragAndDropModeMove(boolean longPress) {
        mDragAndDropMode = 1;

        // Each start replaces the undo and change lists, discarding earlier history.
        mDraggedOriginalEventList = new ArrayList<>();
        mDraggedChangedEventList = new ArrayList<>();

        mActionModeUndoAvailable = false;

        recalculateDragAndDropAccuracy();

        // After a long press the title is set by selectDragAndDropEvent instead.
        if (!longPress)
            actionModeTitleChanged(1);
    }

    public void startDragAndDropModeCopy(boolean longPress) {
        mDragAndDropMode = 2;

        mDraggedOriginalEventList = new ArrayList<>();
        mDraggedChangedEventList = new ArrayList<>();

        mActionModeUndoAvailable = false;

        recalculateDragAndDropAccuracy();

        mDragAndDropResizeAndMoveCopiedEvent = false;

        if (!longPress)
            actionModeTitleChanged(1);
    }

    private void selectDragAndDropEvent(MotionEvent e, boolean longPress, boolean touchDown, boolean resetIfNothingSelected) {
        BaseItem touchedEvent;
        if (!mDragAndDropFastModeEnabled && !longPress && touchDown) {
            // In non-fast mode a touch-down only continues the event that is already selected.
            // Index and offset are saved and restored in case getTouchedEvent changed them while
            // finding a different item.
            int index = mDraggedEventIndex;
            float offset = mDragOffsetY;
            touchedEvent = getTouchedEvent(e, true);
            if (mDraggedEvent == null || touchedEvent == null || !eventsAreSameInstancesAndType(touchedEvent, mDraggedEvent)) {
                mDraggedEventIndex = index;
                mDragOffsetY = offset;
                mDragAndDropResizeAndMoveCopiedEvent = false;
                return;
            }
        }
        else {
            touchedEvent = getTouchedEvent(e, true);
            if (touchedEvent != null && !touchedEvent.isCanModify()) {
                showReadOnlyToast();
                mDraggedEventIndex = -1;
                mLongPressOnReadOnlyEvent = true;
                touchedEvent = null;
            }
        }

        // While the creation drawer holds a new event, a touch on empty grid area picks up that
        // event. It becomes all-day when the touch is within the top bar plus the all-day area.
        if (mEventCreationDrawerNewEvent != null &&
                (mDraggedEvent == null ||
                        mDraggedEvent.getItemId() == null ||
                        mDraggedEvent.getItemId().equals("-21")) &&
                touchedEvent == null &&
                !mLongPressOnReadOnlyEvent &&
                (!mRightToLeftLayout && e.getX() > mWidthBarLeft || mRightToLeftLayout && e.getX() < mWidth - mWidthBarLeft)) {
            touchedEvent = mEventCreationDrawerNewEvent;
            if (e.getY() <= mHeightBarTop + mHeightAllDayArea)
                touchedEvent.setAllDay(true);
            else
                touchedEvent.setAllDay(false);
        }

        // When this feature check fails with the drawer open, only the item with id "-21" stays
        // draggable.
        if (!ProUtil.isFeatureEnabled(null, mContext, 4) &&
                mEventCreationDrawerNewEvent != null &&
                touchedEvent != null &&
                !touchedEvent.getItemId().equals("-21")) {
            mDraggedEventIndex = -1;
            touchedEvent = null;
        }

        // multi-day events that are not all-day cannot be copied
        if ((mDragAndDropMode == 2 || (longPress && mDragAndDropModeLongPressDefault == 2)) && touchedEvent != null) {
            // Copying is allowed only if the item starts and ends on the same day, or ends exactly
            // at minute 0 of the next day. Example: start day 100, end day 101, end minute 0
            // passes; end minute 30 is rejected.
            if (touchedEvent.getMultiDayOriginalStartDay() != touchedEvent.getEndDay() &&
                    (touchedEvent.getMultiDayOriginalStartDay() != touchedEvent.getEndDay() - 1 || touchedEvent.getEndMinute() != 0)) {
                mDraggedEventIndex = -1;
                mLongPressOnReadOnlyEvent = true;
                touchedEvent = null;
            }
        }

        if (touchedEvent != null && !touchedEvent.getItemId().equals("-42")) {
            if (longPress) {
                if (mActionModeDragAndDropListener != null)
                    mActionModeDragAndDropListener.onActionModeStarted();

                if (mDragAndDropModeLongPressDefault == 1)
                    startDragAndDropModeMove(true);
                else if (mDragAndDropModeLongPressDefault == 2)
                    startDragAndDropModeCopy(true);
            }

            if (mDraggedEvent == null || !eventsAreSameInstancesAndType(touchedEvent, mDraggedEvent) || (mDragAndDropMode == 2 && !mDragAndDropResizeAndMoveCopiedEvent))
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

            mDragActive = true;
            mDraggedEventShowHandles = false;

            // The partial copy is pushed as the undo entry before the item is changed. Undo and
            // trimming compare against it.
            BaseItem removedEvent = touchedEvent.createPartialCopy();

            // The first touch in copy mode clones the item and gives it the id "COPIEDEVENT" plus
            // changed-list size + 1. Example: 2 changed items give "COPIEDEVENT3". The recurrence
            // is cleared, and the undo entry takes the copy's id so undo acts on the copy, not the
            // source.
            if (mDragAndDropMode == 2 && !mDragAndDropResizeAndMoveCopiedEvent) {
                mDraggedEvent = touchedEvent.cloneItem(mContext, mDragAndDropCopyIncludesAttendees, true);
                mDraggedEvent.setItemId("COPIEDEVENT" + String.valueOf(mDraggedChangedEventList.size() + 1));
                mDraggedEvent.setId(mDraggedEvent.getItemId());
                mDraggedEvent.setRrule(null);
                removedEvent.setItemId(mDraggedEvent.getItemId());
                mDraggedEventOriginalItemId = touchedEvent.getItemId();
            }
            else
                mDraggedEvent = touchedEvent;

            mDraggedOriginalEventList.add(removedEvent);
            mDraggedOriginalStartMinute = touchedEvent.getStartMinute();
            mDraggedOriginalEndMinute = touchedEvent.getEndMinute();
            mDragCurrentX = e.getX();
            mDragCurrentY = e.getY();

            mDraggedEventCurrentJulianDay = getDraggedEventJulianDay();
            // Left edge of the day column. In RTL, days are counted from the right and the bar is
            // not added. Example (LTR): bar 50, 100 per day, third day gives 251.
            mDraggedEventX = (mRightToLeftLayout ?
                    ((mDayNumber - (mDraggedEventCurrentJulianDay - mJulianStartDay) - 1) * mWidthPerDay) :
                    (mWidthBarLeft + (mDraggedEventCurrentJulianDay - mJulianStartDay) * mWidthPerDay)
            ) + 1;
            mDraggedEventLastJulianDay = mDraggedEventCurrentJulianDay;
            // Keeps the grab offset so the event does not jump to the finger.
            mDraggedEventY = mDragCurrentY - mDragOffsetY;
            mDraggedEventCurrentHour = getTouchedTime(mDraggedEventY, false, 0, true, false);
            mDraggedEventLastHour = mDraggedEventCurrentHour;

            mActionModeDeleteAvailable = true;
            actionIconStatusChanged();

            actionModeTitleChanged(0);

            // Timed multi-day events can be selected, but their drag is stopped at once.
            if (!mDraggedEvent.isAllDay() && mDraggedEvent.getMultiDayOriginalStartDay() != mDraggedEvent.getEndDay() &&
                    (mDraggedEvent.getMultiDayOriginalStartDay() != mDraggedEvent.getEndDay() - 1 || mDraggedEvent.getEndMinute() != 0))
                stopCurrentDragAndDropActivities();

            invalidate();
        }
        else if (mDraggedEvent != null && resetIfNothingSelected)
            resetDraggedEvent();
    }

    public void undoAll(int newEventStartDay, String newEventId) {
        removeUnnecessaryUndoItems();

        if (mDraggedChangedEventList != null && mDraggedOriginalEventList.size() > 0) {
            // Walks from newest to oldest without popping, so an event with several entries is
            // restored to its oldest saved state last and ends there.
            for (int i = mDraggedOriginalEventList.size() - 1; i >= 0; i--) {
                BaseItem draggedOriginalItem = mDraggedOriginalEventList.get(i);
                // Entries on newEventStartDay, entries with a null id, and entries with newEventId
                // are left unrestored.
                if (draggedOriginalItem.getStartDay() != newEventStartDay && draggedOriginalItem.getItemId() != null && !draggedOriginalItem.getItemId().equals(newEventId))
                    undoOneEvent(draggedOriginalItem, true);
            }
        }

        EventUtil.sortEvents(mEventList);
    }

    private void removeUnnecessaryUndoItems() {
        if (mDraggedOriginalEventList == null || mDraggedOriginalEventList.size() == 0)
            return;

        // Trims only the top of the stack. It drops entries whose event already equals its saved
        // copy and stops at the first one that still differs. An entry with no matching event is
        // kept and passed over.
        for (int i = mDraggedOriginalEventList.size() - 1; i >= 0; i--) {
            for (int j = 0; j < mEventListSize; j++) {
                if (eventsAreSameInstancesAndType(mEventList.get(j), mDraggedOriginalEventList.get(i))) {
                    // A copy entry that is not repeated further down still marks a pending copy,
                    // so trimming stops there as well.
                    if (!mEventList.get(j).partialCopyEquals(mDraggedOriginalEventList.get(i)) ||
                            (mDragAndDropMode == 2 && mDraggedOriginalEventList.get(i).getItemId().startsWith("COPIEDEVENT") && !itemRedundant(mDraggedOriginalEventList.get(i), i)))
                        return;

                    mDraggedOriginalEventList.remove(i);
                    break;
                }
            }
        }
    }

    private boolean itemRedundant(BaseItem originalItem, int position) {
        if (position == 0)
            return false;

        // True when an older entry carries the same id. Entry 0 has nothing older.
        for (int i = position - 1; i >= 0; i--)
            if (mDraggedOriginalEventList.get(i).getItemId().equals(originalItem.getItemId()))
                return true;

        return false;
    }

    private void undoOneEvent(BaseItem draggedOriginalEvent, boolean undoAll) {
        for (BaseItem item : mEventList) {
            if (eventsAreSameInstancesAndType(item, draggedOriginalEvent)) {
                // Timed items get their original times back. All-day items are shifted by the day
                // difference. Example: original day 100, current day 103 gives -3.
                if (!item.isAllDay()) {
                    changeEventTimes(item, draggedOriginalEvent, false);

                    if (item.getMultiDayOriginalStartDay() != item.getEndDay())
                        updateAllInstances(item, 0, true);
                } else
                    updateAllInstances(item, draggedOriginalEvent.getMultiDayOriginalStartDay() - item.getMultiDayOriginalStartDay(), true);

                // A single undo pops the top entry, which executeUndo passed in.
                if (!undoAll) {
                    mDraggedOriginalEventList.remove(mDraggedOriginalEventList.size() - 1);
                    removeUnnecessaryUndoItems();

                    if (!removeFromChangedEventListIfAppropriate(draggedOriginalEvent))
                        updateChangedEventList(draggedOriginalEvent, false);

                    resetDraggedEvent();
                    EventUtil.sortEvents(mEventList);
                    eventsChanged();
                }

                break;
            }
        }
    }

    public void executeUndo() {
        removeUnnecessaryUndoItems();

        if (mDraggedOriginalEventList != null && mDraggedOriginalEventList.size() > 0) {
            BaseItem draggedOriginalEvent = mDraggedOriginalEventList.get(mDraggedOriginalEventList.size() - 1);
            undoOneEvent(draggedOriginalEvent, false);
            invalidate();
        }

        // The undo action is turned off once the stack is empty.
        if (mActionModeUndoAvailable && (mDraggedOriginalEventList == null || mDraggedOriginalEventList.size() == 0)) {
            mActionModeUndoAvailable = false;
            actionIconStatusChanged();
        }
    }

    private void actionIconStatusChanged() {
        if (mActionModeDragAndDropListener != null)
            mActionModeDragAndDropListener.onActionIconStatusChanged(mActionModeDeleteAvailable, mActionModeUndoAvailable);
    }
}
