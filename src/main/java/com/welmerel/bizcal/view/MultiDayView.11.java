package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class MultiDayView extends View implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {

    private Context mContext;
    private int mWidth;
    private int mHeight;
    private int mDayNumber;
    private int mJulianStartDay; // first day the calendar is showing events for
    private List<BaseItem> mEventList;
    private int mEventListSize;
    // Translate position
    private float mTranslateY;
    private float mTranslateX;
    private float mHeightBarTop;
    private float mHeightAllDayArea;
    private float mWidthBarLeft;
    private long mStartDay;
    private float mHeightPerHour;
    private float mWidthPerDay;

    private boolean mRightToLeftLayout;

    private DragScrollerVertical mDragScrollerVertical;
    private DragScrollerHorizontal mDragScrollerHorizontal;

    private BaseItem mEventCreationDrawerNewEvent;
    private String mEventCreationDrawerEventId;
    private long mEventCreationDrawerEventMultiDayOriginalBegin;

    private int mDragAndDropMode;
    private boolean mDragAndDropCopyIncludesAttendees;
    private boolean mDragAndDropDisableLongPress;
    private boolean mDragAndDropResizeAndMoveCopiedEvent;

    private boolean mDragActive;
    private boolean mDragNewEventCreateByRelease;
    private BaseItem mDraggedEvent;
    private List<BaseItem> mDraggedOriginalEventList;
    private List<BaseItem> mDraggedChangedEventList;

    private int mDraggedEventIndex;
    private float mDraggedEventCurrentHour;
    private float mDraggedEventLastHour;
    private int mDraggedEventCurrentJulianDay;
    private int mDraggedEventLastJulianDay;
    private float mDragCurrentX;
    private float mDragCurrentY;

    private float mDragOffsetY;
    private int mDragOffsetDays;

    private ActionModeDragAndDropListener mActionModeDragAndDropListener;
    private OnNewEventChangedListener mOnNewEventChangedListener;
    private OnNewEventPutInPlaceListener mOnNewEventPutInPlaceListener;

    private Bitmap mBitmapHandleTop;
    private Bitmap mBitmapHandleBottom;
    private boolean mDraggedEventShowHandles;
    private int mResizeMode;
    private boolean mDraggedEventNewStaticLayoutNeeded;
    private float mDragVerticalAccuracy;
    private int mDraggedOriginalEndMinute;
    private int mDraggedOriginalStartMinute;

    private boolean mDragScrollerHorizontalRunning;
    private boolean mDragScrollerVerticalRunning;
    private EventAnimatorHorizontal mEventAnimatorHorizontal;
    private EventAnimatorVertical mEventAnimatorVertical;

    private boolean mActionModeUndoAvailable;
    private boolean mActionModeDeleteAvailable;
    private boolean mActionModeShowDateRange;



    // drag and drop modes: 1 = move, 2 = copy, 3 = new event
    private void resetDraggedEvent() {
        // Mode 3 has its own reset path. updateChangedEventList must run before mDraggedEvent is
        // cleared because it reads the event.
        if (mDragAndDropMode == 3) {
            endNewEventDrag();
        } else {
            mDragActive = false;
            mDraggedEventShowHandles = false;
            mResizeMode = 0;
            mDragAndDropDisableLongPress = false;
            updateChangedEventList(mDraggedEvent, true);
            mDraggedEvent = null;
            mDraggedEventIndex = -1;
            mDragOffsetDays = 0;
            mDragOffsetY = 0;

            mActionModeDeleteAvailable = false;
            mDragAndDropResizeAndMoveCopiedEvent = false;
            actionIconStatusChanged();
            actionModeTitleChanged(1);
        }
        invalidate();
    }

    private void stopDragScrollerHorizontal() {
        // Callbacks are removed only when a handler exists. The running flag is cleared either
        // way, so a later edge drag posts the scroller again.
        if (getHandler() != null) {
            this.removeCallbacks(mDragScrollerHorizontal);
        }
        mDragScrollerHorizontalRunning = false;
    }

    private void stopDragScrollerVertical() {
        if (getHandler() != null) {
            this.removeCallbacks(mDragScrollerVertical);
        }
        mDragScrollerVerticalRunning = false;
    }

    private void checkDraggedEventHour() {
        mDraggedEventCurrentHour = getTouchedTime(mDragCurrentY - mDragOffsetY, true, mDragVerticalAccuracy, true, false);

        // make sure event is not moved out of range
        mDraggedEventCurrentHour = Math.max(mDraggedEventCurrentHour, 0);
        // Caps the start hour so the event still ends by midnight. The duration in hours is
        // milliseconds / 3.6E06, so a 90-minute event can start no later than 22.5.
        mDraggedEventCurrentHour = Math.min(mDraggedEventCurrentHour, 24 - (mDraggedEvent.getEnd()-mDraggedEvent.getBegin())/3.6E06F);

        // only if time changed
        if (mDraggedEventCurrentHour != mDraggedEventLastHour) {

            mDraggedEventNewStaticLayoutNeeded = true;

            mEventAnimatorVertical.init(mDraggedEventCurrentHour);
            post(mEventAnimatorVertical);

            mDraggedEventLastHour = mDraggedEventCurrentHour;
            draggedEventTimeOrDateChanged(false);
        }
    }

    private void checkDraggedEventDay() {
        // get dragged event day
        mDraggedEventCurrentJulianDay = getDraggedEventJulianDay();

        // only if day changed
        if (mDraggedEventCurrentJulianDay != mDraggedEventLastJulianDay) {

            mEventAnimatorHorizontal.init(mDraggedEventCurrentJulianDay);
            post(mEventAnimatorHorizontal);

            mDraggedEventLastJulianDay = mDraggedEventCurrentJulianDay;
            draggedEventTimeOrDateChanged(false);
        }
    }

    private void draggedEventTimeOrDateChanged(boolean keepStartMinute) {
        if (mDragAndDropMode != 3) {

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(mStartDay);
            int dayOffset = mDraggedEventCurrentJulianDay - mJulianStartDay;
            // timed multi-day events are shifted back to their original first day
            if (!mDraggedEvent.isAllDay() && mDraggedEvent.getMultiDayOriginalStartDay() != mDraggedEvent.getEndDay() && (mDraggedEvent.getMultiDayOriginalStartDay() != mDraggedEvent.getEndDay()-1 || mDraggedEvent.getEndMinute() != 0)) {
                dayOffset -= mDraggedEvent.getStartDay() - mDraggedEvent.getMultiDayOriginalStartDay();
            }
            calendar.add(Calendar.DAY_OF_YEAR, dayOffset);

            int startMinute = keepStartMinute ? mDraggedEvent.getStartMinute() : Math.round(mDraggedEventCurrentHour * 60);
            int endMinute = startMinute + mDraggedEvent.getEndMinute() - mDraggedEvent.getStartMinute();
            // Start and end minutes are times of day, so a negative result wraps into the range
            // 0..1439. For example, -30 becomes 1410.
            if (endMinute < 0) endMinute += 1440;
            // Duration is 0 for timed events that fit in one day or end at the next midnight.
            // Otherwise it is the inclusive day count, so original start day 5 and end day 7 give
            // 3.
            int duration = (!mDraggedEvent.isAllDay() && (mDraggedEvent.getMultiDayOriginalStartDay() == mDraggedEvent.getEndDay() || mDraggedEvent.getMultiDayOriginalStartDay() == mDraggedEvent.getEndDay()-1 && mDraggedEvent.getEndMinute() == 0)) ? 0 : mDraggedEvent.getEndDay() - mDraggedEvent.getMultiDayOriginalStartDay() + 1;

            if (mActionModeDragAndDropListener != null)
                mActionModeDragAndDropListener.onActionModeSubtitleChanged(mActionModeShowDateRange, startMinute, endMinute, calendar.getTimeInMillis(), duration, mDraggedEvent instanceof Event);
        }
    }

    private void checkDragArea() {
        // Horizontal scrolling
        float dx = 0;
        // Edge zones are 1/14 of the day-column width. While the finger is inside a zone, dx is
        // its distance past the boundary, and that drives auto-scrolling. In right-to-left layouts
        // the time bar sits on the right, so both boundaries shift.
        float scrollMarginHorizontal = (mWidth - mWidthBarLeft)/14f;
        float rightBoundary = mRightToLeftLayout ? scrollMarginHorizontal : mWidthBarLeft + scrollMarginHorizontal;
        float leftBoundary = mRightToLeftLayout ? (mWidth - mWidthBarLeft) - scrollMarginHorizontal : mWidth - scrollMarginHorizontal;
        if (mDragCurrentX < rightBoundary) {
            dx = mDragCurrentX - rightBoundary;
        } else if (mDragCurrentX > leftBoundary) {
            dx = mDragCurrentX - leftBoundary;
        }
        if (dx != 0) {
            mDragScrollerHorizontal.setDx(dx);
            // dx is still updated, but no horizontal scroller is started while a creation-drawer
            // event is set.
            if (!mDragScrollerHorizontalRunning && mEventCreationDrawerNewEvent == null) {
                post(mDragScrollerHorizontal);
                mDragScrollerHorizontalRunning = true;
            }
        } else if (mDragScrollerHorizontalRunning) {
            stopDragScrollerHorizontal();
        }

        // All-day events stay in the all-day strip, so only horizontal scrolling applies to them.
        if (mDraggedEvent.isAllDay())
            return;

        // Vertical scrolling
        float dy = 0;
        float scrollMarginVertical = (mHeight - mHeightBarTop - mHeightAllDayArea)/14f;
        if (mDragCurrentY < mHeightBarTop + mHeightAllDayArea + scrollMarginVertical) {
            dy = mDragCurrentY - (mHeightBarTop + mHeightAllDayArea + scrollMarginVertical);
        } else if (mDragCurrentY > mHeight - scrollMarginVertical) {
            dy = mDragCurrentY - (mHeight - scrollMarginVertical);
        }
        if (dy != 0) {
            mDragScrollerVertical.setDy(dy);
            if (!mDragScrollerVerticalRunning) {
                post(mDragScrollerVertical);
                mDragScrollerVerticalRunning = true;
            }
        } else if (mDragScrollerVerticalRunning) {
            stopDragScrollerVertical();
        }
    }

    private void moveDraggedEvent(MotionEvent ev) {
        if (mDraggedEvent == null) return;
        mDragCurrentX = ev.getX();
        mDragCurrentY = ev.getY();

        // While a creation-drawer event is set, its day is not recalculated from the finger
        // position.
        if (mEventCreationDrawerNewEvent == null) {
            checkDraggedEventDay();
        }
        checkDraggedEventHour();
        checkDragArea();
        invalidate();
    }

    private float getTouchedTime(float touchedY, boolean round, float roundStep, boolean keepStartMinute, boolean keepEndMinute) {
        // Converts the touch position to hours from midnight. The header and all-day strip are
        // removed, and the vertical scroll offset is added back.
        float time = (touchedY - mHeightBarTop - mHeightAllDayArea + mTranslateY)/mHeightPerHour;
        // If the original start minute is off the snapping grid and the touch lands within a third
        // of a step of it, the original minute is kept. With a step of 0.25 h and an original
        // minute of 10, touches between minutes 5 and 15 return 10/60.
        if (keepStartMinute && mDraggedOriginalStartMinute % (roundStep*60) != 0 && Math.abs(time*60 - mDraggedOriginalStartMinute) < roundStep*60/3f) {
            return mDraggedOriginalStartMinute / 60f;
        }
        if (keepEndMinute && mDraggedOriginalEndMinute % (roundStep*60) != 0 && Math.abs(time*60 - mDraggedOriginalEndMinute) < roundStep*60/3f) {
            return mDraggedOriginalEndMinute / 60f;
        }
        // Snaps to the nearest multiple of roundStep, so 9.3 h with a 0.25 step gives round(37.2)
        // * 0.25 = 9.25.
        return round ? Math.round(time/roundStep)*roundStep : time;
    }

    private int getDraggedEventJulianDay() {
        if (mRightToLeftLayout) {
            if (mDraggedEvent.isAllDay()) {
                // In right-to-left layouts the columns are counted from the right. All-day items
                // also subtract mDragOffsetDays, so the day under the finger does not have to be
                // the item's first day.
                return mJulianStartDay + (mDayNumber - (int) Math.floor((mDragCurrentX + mTranslateX) / mWidthPerDay)) - (mDragOffsetDays) - 1;
            } else {
                return mJulianStartDay + (mDayNumber - (int) Math.floor((mDragCurrentX + mTranslateX) / mWidthPerDay) - 1);
            }
        } else {
            if (mDraggedEvent.isAllDay()) {
                return mJulianStartDay + ((int) Math.floor((mDragCurrentX - mWidthBarLeft + mTranslateX) / mWidthPerDay)) - (mDragOffsetDays);
            } else {
                return mJulianStartDay + ((int) Math.floor((mDragCurrentX - mWidthBarLeft + mTranslateX) / mWidthPerDay));
            }
        }
    }

    private void updateAllInstances(BaseItem event, int dayDiff, boolean isStatusDropped) {
        String idString = event.getItemId();
        for (BaseItem e : mEventList) {
            // Instances are matched by item id and original begin, so every segment of one
            // multi-day item shifts together.
            if (e.getItemId().equals(idString) && e.getMultiDayOriginalBegin() == event.getMultiDayOriginalBegin()) {
                updateEvent(e, dayDiff, 0);
                if (isStatusDropped) e.setMarkedForDeletion(false);
            }
        }
    }

    private void setMarkForDeletionFlagAllInstances(BaseItem event, boolean isMarked) {
        String idString = event.getItemId();
        for (BaseItem e : mEventList) {
            if (e.getItemId().equals(idString) && e.getMultiDayOriginalBegin() == event.getMultiDayOriginalBegin()) {
                e.setMarkedForDeletion(isMarked);
            }
        }
    }

    /**
     * Days are added through Calendar.DAY_OF_YEAR, so the local time of day stays the same across
     * daylight-saving changes. The minute fields are shifted without wrapping, except for the
     * end-minute fix at the bottom.
     */
    private void updateEvent(BaseItem event, int dayDiff, int minuteDiff) {
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(event.getBegin());
        calendar.add(Calendar.DAY_OF_YEAR, dayDiff);
        if (minuteDiff != 0)
            calendar.add(Calendar.MINUTE, minuteDiff);
        event.setBegin(calendar.getTimeInMillis());

        calendar.setTimeInMillis(event.getEnd());
        calendar.add(Calendar.DAY_OF_YEAR, dayDiff);
        if (minuteDiff != 0)
            calendar.add(Calendar.MINUTE, minuteDiff);
        event.setEnd(calendar.getTimeInMillis());

        if (minuteDiff != 0) {
            event.setStartMinute(event.getStartMinute() + minuteDiff);
            event.setEndMinute(event.getEndMinute() + minuteDiff);
            event.setMultiDayOriginalStartMinute(event.getMultiDayOriginalStartMinute() + minuteDiff);
        }
        event.setStartDay(event.getStartDay() + dayDiff);
        event.setEndDay(event.getEndDay() + dayDiff);
        event.setMultiDayOriginalStartDay(event.getMultiDayOriginalStartDay() + dayDiff);

        // A negative end minute moves back into the previous day, so -30 on day 8 becomes 1410 on
        // day 7.
        if (event.getEndMinute() < 0) {
            event.setEndMinute(event.getEndMinute() + 1440);
            event.setEndDay(event.getEndDay() - 1);
        }
    }

    private void dropDraggedEvent() {
        mDraggedEventCurrentJulianDay = getDraggedEventJulianDay();
        // This reduces to the target day minus the item's current start day.
        int diff = (mJulianStartDay + (mDraggedEventCurrentJulianDay - mJulianStartDay)) - mDraggedEvent.getStartDay();

        if (mDraggedEvent.isAllDay() && !mDraggedEvent.getItemId().equals("-42") && mDragAndDropMode != 2) {
            updateAllInstances(mDraggedEvent, diff, false);
        } else  if (mDraggedEvent.getMultiDayOriginalStartDay() == mDraggedEvent.getEndDay() || mDraggedEvent.getMultiDayOriginalStartDay() == mDraggedEvent.getEndDay()-1 && mDraggedEvent.getEndMinute() == 0) {
            int startMinute = Math.round(getTouchedTime(mDragCurrentY - mDragOffsetY, true, mDragVerticalAccuracy, true, false) * 60);
            int duration = Math.round((mDraggedEvent.getEnd() - mDraggedEvent.getBegin())/60000f);
            // Keeps the whole event inside the day, so a 90-minute event starts no later than
            // minute 1350.
            startMinute = Math.min(Math.max(startMinute, 0), 1440 - duration);

            updateEvent(mDraggedEvent, diff, startMinute - mDraggedEvent.getStartMinute());
        }

        if (mDragAndDropMode == 1) {
            mDragActive = false;
            updateChangedEventList(mDraggedEvent, true);

            if (!mDraggedEvent.isAllDay()) initDragAndDropHandles();

            EventUtil.sortEvents(mEventList);
            eventsChanged();
            // Undo needs an original snapshot list. Once undo is on it stays on; otherwise it
            // turns on only when the dropped event differs from the last snapshot.
            mActionModeUndoAvailable = (mDraggedOriginalEventList != null && mDraggedOriginalEventList.size() > 0) &&
                    (mActionModeUndoAvailable || !mDraggedEvent.partialCopyEquals(mDraggedOriginalEventList.get(mDraggedOriginalEventList.size()-1)));
            mActionModeDeleteAvailable = true;
            // This notifies the listener only when the dropped item is the one opened in the
            // creation drawer.
            if (mOnNewEventChangedListener != null && mDraggedEvent.getItemId().equals(mEventCreationDrawerEventId) && mDraggedEvent.getMultiDayOriginalBegin() == mEventCreationDrawerEventMultiDayOriginalBegin)
                mOnNewEventChangedListener.onNewEventChanged(mDraggedEvent.getBegin(), mDraggedEvent.getEnd(), mDraggedEvent.isAllDay());
            invalidate();
        } else if (mDragAndDropMode == 3) {
            if (mDragNewEventCreateByRelease) {
                createDraggedNewEvent();
            } else {
                mDragActive = false;
            }
        } else if (mDragAndDropMode == 2) {
            mDragActive = false;
            updateChangedEventList(mDraggedEvent, true);
            if (!mDragAndDropResizeAndMoveCopiedEvent) {
                mEventList.add(mDraggedEvent);
                mEventListSize = mEventList.size();
            }

            if (!mDraggedEvent.isAllDay()) initDragAndDropHandles();

            EventUtil.sortEvents(mEventList);
            eventsChanged();
            mActionModeUndoAvailable = (mDraggedOriginalEventList != null && mDraggedOriginalEventList.size() > 0) &&
                    (mActionModeUndoAvailable || !mDraggedEvent.partialCopyEquals(mDraggedOriginalEventList.get(mDraggedOriginalEventList.size()-1)));
            mActionModeDeleteAvailable = true;
            if (mOnNewEventChangedListener != null && mDraggedEvent.getItemId().equals(mEventCreationDrawerEventId) && mDraggedEvent.getMultiDayOriginalBegin() == mEventCreationDrawerEventMultiDayOriginalBegin)
                mOnNewEventChangedListener.onNewEventChanged(mDraggedEvent.getBegin(), mDraggedEvent.getEnd(), mDraggedEvent.isAllDay());

            mDragAndDropResizeAndMoveCopiedEvent = true;
            invalidate();
        }
    }

    private void createDraggedNewEvent() {
        if (mDraggedEvent.isAllDay()) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(mDraggedEvent.getBegin());
            mDraggedEvent.setBegin(DateTimeUtil.setToMidnight(calendar).getTimeInMillis());
        }

        mOnNewEventPutInPlaceListener.onNewEventPutInPlace(mDraggedEvent.getBegin(), mDraggedEvent.isAllDay());
    }

    private void updateChangedEventList(BaseItem event, boolean addIfNotExisting) {
        if (event == null) return;
        if (mDraggedChangedEventList == null) return;

        for (BaseItem e : mDraggedChangedEventList) {
            if (e.getItemId().equals(event.getItemId()) && e.getMultiDayOriginalBegin() == event.getMultiDayOriginalBegin()) {
                // An existing entry is updated in place rather than added again. The flag tells
                // whether the event starts on a later day than its original start.
                changeEventTimes(e, event, event.getStartDay() != event.getMultiDayOriginalStartDay());
                return;
            }
        }

        if (addIfNotExisting) {
            // The first copy-mode drop records a clone with a generated "COPIEDEVENT" id. Its
            // rrule is cleared so the copy has no recurrence rule.
            if (mDragAndDropMode == 2 && !mDragAndDropResizeAndMoveCopiedEvent) {
                BaseItem copiedEvent = event.cloneItem(mContext, mDragAndDropCopyIncludesAttendees, true);
                copiedEvent.setItemId("COPIEDEVENT" + String.valueOf(mDraggedChangedEventList.size() + 1));
                copiedEvent.setId(copiedEvent.getItemId());
                copiedEvent.setRrule(null);
                mDraggedChangedEventList.add(copiedEvent);
            } else {
                // Other modes store a partial copy of the item, not the item itself.
                mDraggedChangedEventList.add(event.createPartialCopy());
            }
        }
    }

    /**
     * Returns true only after removing the entry. An entry is kept when its original snapshot
     * differs from the event. In copy mode the copied item is also dropped from mEventList.
     */
    private boolean removeFromChangedEventListIfAppropriate(BaseItem event) {
        for (BaseItem e : mDraggedOriginalEventList) {
            if (e.getItemId().equals(event.getItemId()) && e.getMultiDayOriginalBegin() == event.getMultiDayOriginalBegin()) {
                if (!e.partialCopyEquals(event)) {
                    return false;
                }
            }
        }

        for (int i = 0; i < mDraggedChangedEventList.size(); i++) {
            if (mDraggedChangedEventList.get(i).getItemId().equals(event.getItemId()) && mDraggedChangedEventList.get(i).getMultiDayOriginalBegin() == event.getMultiDayOriginalBegin()) {
                    mDraggedChangedEventList.remove(i);

                    if (mDragAndDropMode == 2 && event.getItemId().startsWith("COPIEDEVENT")) {
                        for (BaseItem e : mEventList) {
                            if (e.getItemId().equals(event.getItemId())) {
                                mEventList.remove(e);
                                mEventListSize = mEventList.size();
                                break;
                            }
                        }
                    }

                    return true;
                }
        }

        return false;
    }

    private void initDragAndDropHandles() {
        mDraggedEventShowHandles = true;
        // The resize handles are tinted with the dragged event's color.
        mBitmapHandleTop = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.text_select_handle_top), mDraggedEvent.getColor(), 0,0);
        mBitmapHandleBottom = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.text_select_handle_bottom), mDraggedEvent.getColor(), 0,0);
    }
}
