package com.welmerel.bizcal.view;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.util.DateTimeUtil;
import java.util.Calendar;
import java.util.List;

public class MultiDayView extends View implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {

    // Custom listener
    private OnDaysChangedListener mOnDaysChangedListener;
    private ActionModeDragAndDropListener mActionModeDragAndDropListener;

    // General members
    private int mWidth;
    private long mStartDay;
    private int mJulianStartDay;
    private int mDayNumber;
    private List<BaseItem> mEventList;
    private int mEventListSize;
    private int mIndexFirstVisibleEvent;
    private boolean mRightToLeftLayout;
    private Calendar mCalendarScroller = Calendar.getInstance();

    private float mHeightPerMinute;

    private float mHeightBarTop;
    private float mWidthBarLeft;

    // Fling vertical variables
    private RunScrollerVertical mRunScrollerVertical;

    // Horizontal scroll
    private boolean mLastHorizontalScrollToLeft;
    private float mTranslateX;
    private float mTranslateY;
    private float mWidthPerDay;

    private float mIndentOverlapping;

    private boolean mAllDayAreaIsExpanded;
    private int mCurrentLinesAllDayEvents;
    private int mMaxColumnAllDayEvents;
    private int mMaxFullAllDayLinesExpanded;
    private int mMaxFullAllDayLinesNotExpanded;
    private float mPaddingAllDayEvent;
    private float mHeightAllDayArea;
    private float mAllDayEventHeight;
    private float mEventMinHeight;

    private BaseItem mEventToOpen;
    private String mActiveEventInstanceId;

    private float mDragOffsetY;
    private boolean mDragActive;
    private boolean mOverlappingItemsMode;

    private BaseItem mDraggedEvent;
    private boolean mExpandCollapseAreaTouched;
    private int mDraggedEventIndex;
    private int mDragAndDropMode = 0;
    private int mDragOffsetDays;
    private List<BaseItem> mDraggedOriginalEventList;
    private List<BaseItem> mDraggedChangedEventList;

    /**
     * Adds deltaX to the horizontal offset and moves mStartDay by whole days so the offset stays
     * within one day width. mWidthPerDay must be positive, or the day loops below never end.
     */
    private void scrollHorizontally(float deltaX, boolean snapToDayBorder) {
        boolean dayChanged = false;
        float oldTranslateX = mTranslateX;
        mLastHorizontalScrollToLeft = deltaX > 0;
        mTranslateX += deltaX;

        if (snapToDayBorder) {
            // Offsets within 1px of zero or of a full day snap to that border, so rounding
            // leftovers don't leave the view a fraction of a pixel off a day.
            if ((!mRightToLeftLayout && mTranslateX < 1f) || (mRightToLeftLayout && Math.abs(mTranslateX) < 1f)) {
                mTranslateX = 0;
            } else if ((!mRightToLeftLayout && Math.abs(mTranslateX - mWidthPerDay) < 1f) || (mRightToLeftLayout && Math.abs(mTranslateX + mWidthPerDay) < 1)) {
                mTranslateX = (mRightToLeftLayout) ? (-mWidthPerDay) : (mWidthPerDay);
            }
        }

        mCalendarScroller.setTimeInMillis(mStartDay);
        if (mRightToLeftLayout) {
            // Right to left

            while (mTranslateX > 0) {
                mTranslateX -= mWidthPerDay;
                mCalendarScroller.add(Calendar.DAY_OF_YEAR, -1);
                dayChanged = true;
            }
            while (mTranslateX <= (-mWidthPerDay)) {
                mTranslateX += mWidthPerDay;
                mCalendarScroller.add(Calendar.DAY_OF_YEAR, 1);
                dayChanged = true;
            }
        } else {
            // Left to right

            while (mTranslateX >= mWidthPerDay) {
                mTranslateX -= mWidthPerDay;
                mCalendarScroller.add(Calendar.DAY_OF_YEAR, 1);
                dayChanged = true;
            }
            while (mTranslateX < 0) {
                mTranslateX += mWidthPerDay;
                mCalendarScroller.add(Calendar.DAY_OF_YEAR, -1);
                dayChanged = true;
            }
        }

        // The calendar holds the new first day here; this must be stored before the calendar is
        // moved on to the last day below.
        mStartDay = mCalendarScroller.getTimeInMillis();
        if (dayChanged) {
            // The Julian start day is taken before the calendar moves on, so it matches mStartDay.
            mJulianStartDay = DateTimeUtil.getJulianDay(mCalendarScroller);
            onStartDayChanged();

            // Moves to the last visible day, e.g. mDayNumber 7 adds 6 days, so the listener gets
            // the first and last shown day.
            mCalendarScroller.add(Calendar.DAY_OF_YEAR, mDayNumber - 1);
            mOnDaysChangedListener.onDaysChanged(mStartDay, mCalendarScroller.getTimeInMillis());
        } else if ((oldTranslateX == 0 && mTranslateX != 0) || (oldTranslateX != 0 && mTranslateX == 0)) {
            computeMaxColumnAllDayEvents();
        }

        invalidate();
    }

    private void scrollVertically(float deltaY) {
        mTranslateY += deltaY;

        // Offsets under 1px snap back to zero before the scroll limits are applied.
        if (Math.abs(mTranslateY) < 1.0f)
            mTranslateY = 0f;

        checkConstrainsVerticalScroll();
        invalidate();
    }

    private void initVerticalFling(float velocityYPixel) {
        // A fling first snaps a partial horizontal scroll to a day border, so the fling starts
        // from a day-aligned view.
        if (mTranslateX != 0f) {
            snapToDay();
        }

        mRunScrollerVertical.init(velocityYPixel);
        post(mRunScrollerVertical);
    }

    /**
     * For a multi-day duplicate, returns the index of the first list entry with the same item id
     * and original begin. Otherwise, or with no match, returns the given index.
     */
    private int getIndexOfFirstDay(BaseItem e, int index) {
        int i;
        String id;
        if (e.isMultiDayDuplicate()) {
            id = e.getItemId();
            for (i = 0; i < mEventList.size(); i++) {
                if (mEventList.get(i).getItemId().equals(id) && mEventList.get(i).getMultiDayOriginalBegin() == e.getMultiDayOriginalBegin()) {
                    return i;
                }
            }
        }
        return index;
    }

    private BaseItem getAllDayEventForDragAndDrop(int index) {
        // Non all-day items can't be dragged from here; mDraggedEventIndex is cleared to -1.
        if (!mEventList.get(index).isAllDay()) {
            mDraggedEventIndex = -1;
            return null;
        }

        mDraggedEventIndex = getIndexOfFirstDay(mEventList.get(index), index);
        // Days between the touched segment and the event's original first day, e.g. touching the
        // copy on Julian day 102 of an event starting on 100 gives 2.
        mDragOffsetDays = mEventList.get(index).getStartDay() - mEventList.get(index).getMultiDayOriginalStartDay();
        mDragOffsetY = 0;
        return mEventList.get(mDraggedEventIndex);
    }

    private BaseItem getTouchedNewEvent(MotionEvent event) {
        // Day column under the touch. In right-to-left the time bar is on the right, so columns
        // count from the right edge: 7 days of 100px and x = 650 give floor 6, so day 0.
        int day = (mRightToLeftLayout) ? (mDayNumber - (int) Math.floor(event.getX() / mWidthPerDay) - 1) : ((int) Math.floor((event.getX() - mWidthBarLeft) / mWidthPerDay));
        int julianDay = mJulianStartDay + day;
        if (mDraggedEvent.getMultiDayOriginalStartDay() == julianDay) {
            if (mDraggedEvent.isAllDay()) {
                // An all-day dragged event is hit anywhere in the top two all-day rows plus
                // padding.
                if (event.getY() <= mHeightBarTop + (2 * (mAllDayEventHeight + mPaddingAllDayEvent)) + mPaddingAllDayEvent) {
                    return mDraggedEvent;
                }
            } else {
                int touchMinute = Math.round(getTouchedTime(event.getY(), false, 0, false, false) * 60);
                // Very short events are hit over at least the minimum drawn height. Example: 30px
                // at 0.5px per minute makes 60 minutes.
                int eventMinHeightMinutes = Math.round(mEventMinHeight / mHeightPerMinute);
                int endMinute = Math.max(mDraggedEvent.getEndMinute(), mDraggedEvent.getStartMinute() + eventMinHeightMinutes);
                if (touchMinute >= mDraggedEvent.getStartMinute() && touchMinute <= endMinute) {
                    return mDraggedEvent;
                }
            }
        }

        return null;
    }

    private BaseItem getTouchedEvent(MotionEvent event, boolean setupDragAndDrop) {
        BaseItem childFound = null;
        int i;

        // Drag and drop mode 3: check the dragged new event first
        if (mDragAndDropMode == 3) {
            childFound = getTouchedNewEvent(event);
            if (childFound != null) {
                return childFound;
            }
        }

        // No touched events while scrolled horizontally or outside the event area
        if (mTranslateX != 0f || mEventList == null || mEventListSize == 0 || ((!mRightToLeftLayout && event.getX() < mWidthBarLeft) || (mRightToLeftLayout && event.getX() > (mWidth - mWidthBarLeft))) || event.getY() < mHeightBarTop) {
            return null;
        }

        int day = (mRightToLeftLayout) ? (mDayNumber - (int) Math.floor(event.getX() / mWidthPerDay) - 1) : ((int) Math.floor((event.getX() - mWidthBarLeft) / mWidthPerDay));
        int julianDay = mJulianStartDay + day;

        // _______ Search for the touched view __________

        boolean found = false;
        BaseItem item;

        if ((event.getY() - mHeightBarTop) <= mHeightAllDayArea) {
            // All day event

            int currentColumn = Math.min(Math.max((int) Math
                    .floor((event.getY() - mHeightBarTop - mPaddingAllDayEvent / 2) / (mAllDayEventHeight + mPaddingAllDayEvent)), 0),
                    Math.max(mMaxColumnAllDayEvents - 1, mMaxFullAllDayLinesNotExpanded));

            // Skips to the first entry of the touched day; this relies on mEventList being sorted
            // by start day.
            for (i = mIndexFirstVisibleEvent; i < mEventListSize && mEventList.get(i).getStartDay() < julianDay; i++) {
            }

            if (i < mEventListSize) {
                int temp = i;
                // temp ends on the last all-day entry of that day. The loop stops at the first
                // entry that isn't drawn as all-day, so these entries must come first for the day.
                while (temp < mEventListSize && mEventList.get(temp).getStartDay() == julianDay && mEventList.get(temp).drawAsAllDay()) {
                    temp++;
                }
                temp--;

                if (i <= temp) {
                    // Rows below the limit are drawn full width. When collapsed and there is
                    // exactly one more row than the limit, that row is counted as a full row too.
                    if (currentColumn < (mAllDayAreaIsExpanded ? mMaxFullAllDayLinesExpanded : (mMaxColumnAllDayEvents == mMaxFullAllDayLinesNotExpanded + 1) ? mMaxFullAllDayLinesNotExpanded + 1 : mMaxFullAllDayLinesNotExpanded)) {
                        boolean singleEventOfDay = i == temp;
                        for (; i <= temp && !found; i++) {
                            // A lone event of the day also matches the row below its own column
                            // when its original start day equals its end day.
                            if ((currentColumn) == mEventList.get(i).getColumn() || (singleEventOfDay && (currentColumn - 1) == mEventList.get(i).getColumn() && mEventList.get(i).getMultiDayOriginalStartDay() == mEventList.get(i).getEndDay())) {
                                found = true;
                                childFound = mEventList.get(i);

                                if (setupDragAndDrop) {
                                    return getAllDayEventForDragAndDrop(i);
                                }
                            }
                        }
                    } else {
                        // Remaining events share the last row side by side, each getting
                        // mWidthPerDay divided by their count, e.g. 100px and 4 events give 25px.
                        int numberOfDynamicEvents = 0;
                        for (int i2 = i; i2 <= temp; i2++) {
                            if (mEventList.get(i2).getColumn() >= mMaxFullAllDayLinesNotExpanded) {
                                numberOfDynamicEvents++;
                            }
                        }
                        float eventWidth = mWidthPerDay / numberOfDynamicEvents;

                        // While dragging, the dragged all-day event is taken before any x test, so
                        // it stays grabbed wherever the touch is in its shared row.
                        if (setupDragAndDrop && mDraggedEvent != null && mDraggedEvent.isAllDay()) {
                            for (int i2 = i; i2 <= temp; i2++) {
                                if (mEventList.get(i2).getColumn() >= mMaxFullAllDayLinesNotExpanded) {
                                    if (mEventList.get(i2).getItemId().equals(mDraggedEvent.getItemId()) && mEventList.get(i2).getMultiDayOriginalBegin() == mDraggedEvent.getMultiDayOriginalBegin()) {
                                        return getAllDayEventForDragAndDrop(i2);
                                    }
                                }
                            }
                        }

                        // Position of the event among the dynamic events of the day
                        int dynamicColumn = 0;
                        for (; i <= temp && !found; i++) {
                            if (mEventList.get(i).getColumn() < mMaxFullAllDayLinesNotExpanded) {
                                continue;
                            }
                            // Left to right counts slots from the day's left edge after the time
                            // bar; right to left counts them from the day's right edge.
                            if (((!mRightToLeftLayout && event.getX() >= (mWidthBarLeft + mWidthPerDay * day + dynamicColumn * eventWidth))
                                    && (event.getX() <= (mWidthBarLeft + mWidthPerDay * day + (dynamicColumn + 1) * eventWidth))) ||
                                    ((mRightToLeftLayout && (event.getX() >= (mDayNumber - day) * mWidthPerDay - (dynamicColumn + 1) * eventWidth))
                                            && (event.getX() <= (mDayNumber - day) * mWidthPerDay - (dynamicColumn) * eventWidth))) {
                                childFound = mEventList.get(i);
                                found = true;
                                if (setupDragAndDrop) {
                                    return getAllDayEventForDragAndDrop(i);
                                }
                            }

                            dynamicColumn++;
                        }
                    }
                }
            }
        } else {
            // Event in the bottom area

            i = mIndexFirstVisibleEvent;

            int touchedMinute = Math.round(getTouchedTime(event.getY(), false, 0f, false, false) * 60f);
            int eventMinHeightMinutes = Math.round(mEventMinHeight / mHeightPerMinute);
            // Finds the first timed event on or after the touched day whose end, extended to
            // midnight (1440) for events spanning days and to the minimum height, is not before
            // the touched minute.
            while (i < mEventListSize && !found) {
                item = mEventList.get(i);
                if (item.getStartDay() >= julianDay && !item.drawAsAllDay()){
                    int endMinute = item.getEndMinute();
                    if (item.getStartDay() != item.getEndDay()) {
                        endMinute = 60 * 24;
                    }
                    endMinute = Math.max(endMinute, item.getStartMinute() + eventMinHeightMinutes);
                    if (endMinute < touchedMinute) {
                        i++;
                    } else {
                        found = true;
                    }
                } else {
                    i++;
                }
            }

            if (i < mEventListSize) {
                int temp = i;
                boolean morePossibleEvents = true;
                // temp ends on the last event of the touched day that starts at or before the
                // touched minute.
                while (temp < mEventListSize && morePossibleEvents) {
                    item = mEventList.get(temp);
                    if (item.getStartDay() == julianDay && item.getStartMinute() <= touchedMinute) {
                        temp++;
                    } else {
                        morePossibleEvents = false;
                    }
                }
                temp--;

                if (i <= temp) {
                    found = false;
                    if (i == temp) {
                        item = mEventList.get(i);
                        // A lone candidate sharing columns must also be hit inside its slot;
                        // otherwise the whole day width counts.
                        if (item.getMaxColumns() > 1) {
                            float left, right;
                            if (mOverlappingItemsMode) {
                                // In overlapping mode each column is indented by
                                // mIndentOverlapping and reaches to the day edge.
                                left = (mRightToLeftLayout) ? (mWidthPerDay * (mDayNumber - day - 1)) : ((mWidthBarLeft + mWidthPerDay * day + item.getColumn() * mIndentOverlapping));
                                right = (mRightToLeftLayout) ? (mWidthPerDay * (mDayNumber - day) - item.getColumn() * mIndentOverlapping) : (mWidthBarLeft + mWidthPerDay * (day + 1));
                            } else {
                                float positionWidth = mWidthPerDay / item.getMaxColumns();
                                left = (mRightToLeftLayout) ? (mWidthPerDay * (mDayNumber - day) - item.getColumn() * positionWidth - positionWidth) : (mWidthBarLeft + mWidthPerDay * day + item.getColumn() * positionWidth);
                                right = left + positionWidth;
                            }
                            if (event.getX() >= left && event.getX() <= right) {
                                if (setupDragAndDrop) {
                                    mDraggedEventIndex = i;
                                    // Pixel distance from the event top to the touch, e.g. touch
                                    // at minute 630, start 600, 1px per minute gives 30px.
                                    mDragOffsetY = (touchedMinute - item.getStartMinute()) * mHeightPerMinute;
                                }
                                return item;
                            }
                        } else {
                            if (setupDragAndDrop) {
                                mDraggedEventIndex = i;
                                mDragOffsetY = (touchedMinute - item.getStartMinute()) * mHeightPerMinute;
                            }
                            return item;
                        }
                    } else {
                        // During a drag the dragged event wins over items overlapping it, as long
                        // as the touch is right of its left edge.
                        if (mOverlappingItemsMode && setupDragAndDrop && mDraggedEvent != null) {
                            for (int i2 = i; i2 <= temp; i2++) {
                                if (mEventList.get(i2).getItemId().equals(mDraggedEvent.getItemId()) && mEventList.get(i2).getMultiDayOriginalBegin() == mDraggedEvent.getMultiDayOriginalBegin()) {
                                    item = mEventList.get(i2);
                                    float left = (mRightToLeftLayout) ? (mWidthPerDay * (mDayNumber - day - 1)) : ((mWidthBarLeft + mWidthPerDay * day + item.getColumn() * mIndentOverlapping));
                                    if (event.getX() >= left) {
                                        mDraggedEventIndex = i2;
                                        mDragOffsetY = (touchedMinute - item.getStartMinute()) * mHeightPerMinute;
                                        return item;
                                    }
                                    break;
                                }
                            }
                        }
                        while (i <= temp && !found) {
                            item = mEventList.get(i);
                            float left, right;
                            if (mOverlappingItemsMode) {
                                if (mRightToLeftLayout) {
                                    // Only the last overlapping column reaches the day edge; the
                                    // others get a strip one indent wide.
                                    if (item.getColumn() == item.getMaxColumns() - 1) {
                                        left = mWidthPerDay * (mDayNumber - day - 1);
                                    } else {
                                        left = (mWidthPerDay * (mDayNumber - day)) - ((item.getColumn() + 1) * mIndentOverlapping);
                                    }
                                    right = mWidthPerDay * (mDayNumber - day) - item.getColumn() * mIndentOverlapping;
                                } else {
                                    left = mWidthBarLeft + mWidthPerDay * day + item.getColumn() * mIndentOverlapping;
                                    if (item.getColumn() == item.getMaxColumns() - 1) {
                                        right = mWidthBarLeft + mWidthPerDay * (day + 1);
                                    } else {
                                        right = mWidthBarLeft + mWidthPerDay * day + (item.getColumn() + 1) * mIndentOverlapping;
                                    }
                                }
                            } else {
                                float positionWidth = mWidthPerDay / item.getMaxColumns();

                                left = (mRightToLeftLayout) ? (mWidthPerDay * (mDayNumber - day) - item.getColumn() * positionWidth - positionWidth) : (mWidthBarLeft + mWidthPerDay * day + item.getColumn() * positionWidth);
                                right = left + positionWidth;
                            }

                            // The first entry in list order whose slot and time span hold the
                            // touch is taken.
                            if (event.getX() >= left && event.getX() <= right) {
                                int itemEndMinute = item.getEndMinute();
                                if (item.getStartDay() != item.getEndDay()) {
                                    itemEndMinute = 60 * 24;
                                }
                                itemEndMinute = Math.max(itemEndMinute, item.getStartMinute() + eventMinHeightMinutes);
                                if (item.getStartMinute() <= touchedMinute && itemEndMinute >= touchedMinute) {
                                    found = true;
                                    childFound = item;
                                    if (setupDragAndDrop) {
                                        mDraggedEventIndex = i;
                                        mDragOffsetY = (touchedMinute - item.getStartMinute()) * mHeightPerMinute;
                                    }
                                }
                            }
                            i++;
                        }
                    }
                }
            }
        }

        return childFound;
    }

    private void markTouchedEvent(MotionEvent event) {
        mEventToOpen = getTouchedEvent(event, false);

        // Only redraws when an event was hit.
        if (mEventToOpen != null) {
            mActiveEventInstanceId = mEventToOpen.getId();
            invalidate();
        }
    }

    private void resetMarkedAreasAndEvents() {
        mActiveEventInstanceId = null;
        mEventToOpen = null;
        mExpandCollapseAreaTouched = false;
    }

    private void checkExpandCollapse(MotionEvent event) {
        // Equal limits mean there are no hidden rows, so there is nothing to expand.
        if (mMaxFullAllDayLinesExpanded == mMaxFullAllDayLinesNotExpanded) {
            // Expand area not active
            return;
        }

        // Check if over expand/collapse button
        if (((!mRightToLeftLayout && event.getX() < mWidthBarLeft) || (mRightToLeftLayout && event.getX() > (mWidth - mWidthBarLeft))) && event.getY() > mHeightBarTop && event.getY() <= (mHeightBarTop + mHeightAllDayArea)) {
            if (mAllDayAreaIsExpanded) {
                mExpandCollapseAreaTouched = true;
                mAllDayAreaIsExpanded = false;
            } else if (mCurrentLinesAllDayEvents < mMaxColumnAllDayEvents) {
                mExpandCollapseAreaTouched = true;
                mAllDayAreaIsExpanded = true;
            }

            if (mExpandCollapseAreaTouched) {
                computeMaxColumnAllDayEvents();
                invalidate();
            }
        }
    }

    // _______________________ Drag and drop __________________________

    public void endDragAndDrop() {
        // Scrollers stop and the dragged event is reset before the listener is told the result.
        stopDragScrollerVertical();
        stopDragScrollerHorizontal();
        resetDraggedEvent();

        if (mActionModeDragAndDropListener != null) {
            // The listener still receives the current mode and lists; they are cleared only after
            // this call.
            mActionModeDragAndDropListener.onActionModeFinished(mEventList, mDraggedOriginalEventList, mDraggedChangedEventList, mDragAndDropMode);
        }

        mDragAndDropMode = 0;
        mDraggedOriginalEventList = null;
        mDraggedChangedEventList = null;
    }

    /**
     * Clears drag state without notifying the action mode listener.
     */
    private void endNewEventDrag() {
        mDragActive = false;
        mDraggedEvent = null;
        mDraggedEventIndex = -1;
        mDragOffsetDays = 0;
        mDragOffsetY = 0f;
        mDragAndDropMode = 0;
    }
}
