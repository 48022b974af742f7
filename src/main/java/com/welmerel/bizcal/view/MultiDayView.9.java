package com.welmerel.bizcal.view;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.dftsoft.fopz.app.R;
import java.util.Calendar;
import java.util.List;

public class MultiDayView extends View implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {

    // Date and text stuff
    private Paint mPaintTimeAndDays = new Paint();
    private Paint mPaintTimeAndDaysBold = new Paint();

    private String[] mDayOfMonthStrings, mDayOfWeekStrings;
    private Calendar mCalendar = Calendar.getInstance();

    private Rect mBounds;

    private int mAbbrevDayStrings;

    // Event drawing variables
    private List<BaseItem> mEventList;
    private int mEventListSize;
    private float mEventMinHeight;
    private StaticLayout[] mLayouts;
    private boolean mRecalculateValues;
    private boolean mComputePositions;
    private int mIndexFirstVisibleEvent;
    private int mCurrentLinesAllDayEvents;
    private int mMaxFullAllDayLinesExpanded, mMaxFullAllDayLinesNotExpanded;
    private int mMaxColumnAllDayEvents;
    private boolean mAllDayAreaIsExpanded;

    // The start date of the days that are visible.
    private long mStartDay;
    private int mJulianStartDay;

    // Dimension and layout variables
    private float mTimeTextWidth;
    private int mWidth;

    private float mHeightPerMinute;
    private float mHeightPerMinuteDefault;
    private float mWidthPerDay;
    private int mDayNumber;

    private Context mContext;

    // Drag n drop and scroll variables
    private float mFlingMinDistanceX, mFastFlingMinDistanceX;
    private float mFlingMinVelocityX, mFastFlingMinVelocityX;
    private float mStaticLayoutTolerance;
    private float mTranslateX;
    private RunScrollerHorizontal mRunScrollerHorizontal;
    private boolean mLastHorizontalScrollToLeft;
    private boolean mFastScroll = false;

    private boolean mDrawEmoticon;
    private int mEmoticonSize;

    // Drag and drop
    private BaseItem mDraggedEvent;
    private String mDraggedEventOriginalItemId;
    private boolean mDraggedEventNewStaticLayoutNeeded;
    private int mDraggedEventIndex;
    private List<BaseItem> mDraggedChangedEventList;
    private int mDragAndDropMode;

    private BaseItem mEventCreationDrawerNewEvent;
    private String mEventCreationDrawerEventId;
    private long mEventCreationDrawerEventMultiDayOriginalBegin;

    private boolean mRightToLeftLayout;

    // Time settings
    private boolean mShowTimes;

    // Padding around text
    private float mDaysTopPaddingLeft;

    private OnDaysChangedListener mOnDaysChangedListener;

    private int mMaxDay, mMinDay;

    private StaticLayout getAllDayEventLayout(StaticLayout[] staticLayoutArray, int index, BaseItem event, TextPaint textPaint, Rect textBoundsTime) {
        if (staticLayoutArray != null && index >= 0 && index < staticLayoutArray.length) {
            StaticLayout staticLayout = staticLayoutArray[index];

            // The cached layout is reused unless the text width differs by more than the
            // tolerance. A failed build stores null, so it is tried again on the next call.
            if (staticLayout == null || (Math.abs(textBoundsTime.width() - staticLayout.getWidth()) > mStaticLayoutTolerance)) {
                SpannableStringBuilder s = buildEventString(event, false, true, false);
                try {
                    staticLayout = new StaticLayout(s, 0, s.length(), textPaint, textBoundsTime.width(), Layout.Alignment.ALIGN_NORMAL, 1.f, -3.f, true, null, textBoundsTime.width());
                } catch (IllegalArgumentException e) {
                    staticLayout = null;
                }

                staticLayoutArray[index] = staticLayout;
            }

            return staticLayout;
        } else {
            return null;
        }
    }

    private StaticLayout getEventLayout(StaticLayout[] staticLayoutArray, int index, BaseItem event, TextPaint textPaint, Rect textBoundsTime, float textXPos, boolean noStartTime, boolean drawAllInstances, float textYPos) {
        if (staticLayoutArray != null && index >= 0 && index < staticLayoutArray.length) {
            StaticLayout staticLayout = staticLayoutArray[index];

            // The dragged instance is rebuilt when flagged, and in copy mode (2) on every call.
            if (staticLayout == null || Math.abs(textBoundsTime.width() - staticLayout.getWidth()) > mStaticLayoutTolerance || (drawAllInstances && (mDraggedEventNewStaticLayoutNeeded || mDragAndDropMode == 2))) {
                SpannableStringBuilder s;
                if (event instanceof Event || event instanceof Birthday) {
                    // Times appear only if the text starts at or after the time column. For items
                    // without a start time, textYPos is added to that threshold. For tasks with a
                    // drawn emoticon, the emoticon size is added as well.
                    s = buildEventString(event, mShowTimes && (!noStartTime && textXPos >= mTimeTextWidth
                                || (noStartTime && textXPos >= mTimeTextWidth + textYPos)), noStartTime, drawAllInstances);
                } else if (mShowTimes && (!noStartTime && textXPos >= mTimeTextWidth
                        || (mDrawEmoticon && ((Task) event).getEmoticon() != 0 ? (noStartTime && textXPos >= (mTimeTextWidth + textYPos + mEmoticonSize))
                        : (noStartTime && textXPos >= (mTimeTextWidth + textYPos)))))
                    s = buildEventString(event, true, noStartTime, drawAllInstances);
                else
                    s = buildEventString(event, false, noStartTime, drawAllInstances);

                try {
                    staticLayout = new StaticLayout(s, 0, s.length(), textPaint, textBoundsTime.width(), Layout.Alignment.ALIGN_NORMAL, 1.f, -3.f, true, null, textBoundsTime.width());
                } catch (IllegalArgumentException e) {
                    staticLayout = null;
                }

                // the layout of a dragged event in copy mode is not cached
                if (mDragAndDropMode != 2 || !drawAllInstances)
                    staticLayoutArray[index] = staticLayout;

                // Clearing the flag limits a drag-triggered rebuild to one.
                if (drawAllInstances)
                    mDraggedEventNewStaticLayoutNeeded = false;
            }

            return staticLayout;
        } else {
            return null;
        }
    }

    private String getDayString(int day, int julianDay) {
        if (mAbbrevDayStrings != -1) {
            // Both arrays are indexed from 1: day of week 1..7 and day of month.
            return mDayOfWeekStrings[day - 1] + mDayOfMonthStrings[julianDay - 1];
        } else {
            return mDayOfMonthStrings[julianDay - 1];
        }
    }

    private float getWidthOfDayString(int style, int dayOfWeek) {
        String s;
        if (style == -1) {
            // "88" serves as a two-digit sample. The returned width adds the padding on both
            // sides.
            s = "88";
        } else {
            s = DateUtils.getDayOfWeekString(dayOfWeek, style) + " 88";
        }

        mPaintTimeAndDaysBold.getTextBounds(s, 0, s.length(), mBounds);
        return mBounds.width() + 2 * mDaysTopPaddingLeft;
    }

    private int getLongestWeekDay() {
        int width = 0;
        int day = 0;
        // Returns the widest long weekday name (1..7), the first one on ties, measured with the
        // regular paint.
        for (int i = 1; i <= 7; i++) {
            String s = DateUtils.getDayOfWeekString(i, DateUtils.LENGTH_LONG);
            mPaintTimeAndDays.getTextBounds(s, 0, s.length(), mBounds);

            if (mBounds.width() > width) {
                width = mBounds.width();
                day = i;
            }
        }

        return day;
    }

    private void setFlingMinDistanceX(int dayNumber) {

        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mFlingMinDistanceX = getResources().getDimension(R.dimen.week_fling_min_distance_x);
        // The fast fling needs three quarters of the display width.
        mFastFlingMinDistanceX = (float) windowManager.getDefaultDisplay().getWidth() * 0.75f;

        if (dayNumber == 1) {
            // A single-day view halves the normal distance and divides the fast distance by 1.2.
            // On a 1080 px display that is 810 / 1.2 = 675.
            mFlingMinDistanceX = mFlingMinDistanceX / 2;
            mFastFlingMinDistanceX = mFastFlingMinDistanceX / 1.2f;
        }

        // Velocity thresholds follow the distances: 7x normal and 10x fast.
        mFlingMinVelocityX = mFlingMinDistanceX * 7;
        mFastFlingMinVelocityX = mFastFlingMinDistanceX * 10;
    }

    public void setDayNumber(int days) {
        // The header and fling thresholds change only when switching between one day and several
        // days.
        if (mDayNumber == 1 && days > 1) {
            addHeader();
            setFlingMinDistanceX(days);

        } else if (mDayNumber > 1 && days == 1) {
            removerHeader();
            setFlingMinDistanceX(days);
        }

        mDayNumber = days;

        dayNumberChanged();

        mCalendar.setTimeInMillis(mStartDay);
        // End day is the start plus dayNumber - 1, so a 7-day view ends 6 days later. The listener
        // must be set.
        mCalendar.add(Calendar.DAY_OF_YEAR, mDayNumber - 1);
        mOnDaysChangedListener.onDaysChanged(mStartDay, mCalendar.getTimeInMillis());
        updateEmoticons(mDayNumber, days);
        computeEventPositions();
        invalidate();
    }

    private void eventsChanged() {
        // One slot more than the list: a new event being dragged (mode 3) uses index
        // mEventListSize.
        mLayouts = new StaticLayout[mEventListSize + 1];

        // Height per minute is still unknown, so the positions are computed later.
        if (mHeightPerMinuteDefault == 0.f)
            mComputePositions = true;
        else {
            computeEventPositions();
        }

        computeMaxColumnAllDayEvents();
        // The list was replaced, so the dragged event's index has to be looked up again.
        if (mDragAndDropMode != 0 && mDraggedEvent != null)
            mDraggedEventIndex = getDraggedEventIndex();
    }

    private void restoreDraggedEvents() {
        if (mEventCreationDrawerNewEvent != null)
            addEventCreationDrawerEventToList(false);

        // restore dragged events
        if (mEventList != null && mDraggedChangedEventList != null) {
            for (BaseItem item : mDraggedChangedEventList) {
                boolean eventExists = false;
                for (int i = 0; i < mEventListSize; i++) {
                    if (mEventList.get(i).getItemId() != null && item.getItemId() != null && mEventList.get(i).getItemId().equals(item.getItemId()))
                        // event exists
                        eventExists = true;

                    if (eventsAreSameInstancesAndType(mEventList.get(i), item)) {
                        if (!mEventList.get(i).isAllDay()) {
                            // Read before changeEventTimes overwrites the flag.
                            boolean forceRecalculate = mEventList.get(i).isMarkedForDeletion() != item.isMarkedForDeletion();
                            changeEventTimes(mEventList.get(i), item, false);

                            if (forceRecalculate && item.getMultiDayOriginalStartDay() != item.getEndDay())
                                setMarkForDeletionFlagAllInstances(item, item.isMarkedForDeletion());
                        } else {
                            // Difference in original start days, e.g. dragged from day 100 to day
                            // 102 gives a shift of 2.
                            int shift = item.getMultiDayOriginalStartDay() - mEventList.get(i).getMultiDayOriginalStartDay();
                            updateAllInstances(mEventList.get(i), shift, true);
                            if (item.isMarkedForDeletion())
                                setMarkForDeletionFlagAllInstances(mEventList.get(i), true);
                        }
                        // Only the first matching instance is updated.
                        break;
                    }
                }
                if (mDragAndDropMode == 2 && !eventExists) {
                    mEventList.add(item);
                    // Keeps the cached size in step, because the loops use mEventListSize rather
                    // than size().
                    mEventListSize = mEventList.size();
                }
            }
        }
    }

    private void changeEventTimes(BaseItem event, BaseItem tempEvent, boolean onlyChangeTime) {
        // With onlyChangeTime, only end, end minute and deletion mark are copied.
        if (!onlyChangeTime) {
            event.setBegin(tempEvent.getBegin());
            event.setStartDay(tempEvent.getStartDay());
            event.setEndDay(tempEvent.getEndDay());
            event.setStartMinute(tempEvent.getStartMinute());
            event.setMultiDayOriginalStartDay(tempEvent.getMultiDayOriginalStartDay());
            event.setMultiDayOriginalStartMinute(tempEvent.getMultiDayOriginalStartMinute());
        }

        event.setEndMinute(tempEvent.getEndMinute());
        event.setEnd(tempEvent.getEnd());
        event.setMarkedForDeletion(tempEvent.isMarkedForDeletion());
    }

    private void updateColumnsForEventCreationDrawerEvent() {
        for (BaseItem event : mEventList) {
            // Both the list entry and mDraggedEvent must be the creation-drawer event.
            // mDraggedEvent must be non-null.
            if (event.getItemId() != null && event.getItemId().equals(mEventCreationDrawerEventId) &&
                    event.getMultiDayOriginalBegin() == mEventCreationDrawerEventMultiDayOriginalBegin &&
                    mDraggedEvent.getItemId() != null && mDraggedEvent.getItemId().equals(mEventCreationDrawerEventId) &&
                    mDraggedEvent.getMultiDayOriginalBegin() == mEventCreationDrawerEventMultiDayOriginalBegin
                    ) {
                mEventCreationDrawerNewEvent.setColumn(event.getColumn());
                mEventCreationDrawerNewEvent.setMaxColumns(event.getMaxColumns());

                // also update mDraggedEvent
                mDraggedEvent.setColumn(event.getColumn());
                mDraggedEvent.setMaxColumns(event.getMaxColumns());
                break;
            }
        }
    }

    /**
     * events must not be null. The list is kept, not copied, and later add/remove calls change it.
     */
    public void setEvents(List<BaseItem> events) {
        mEventList = events;
        mEventListSize = events.size();

        if (mDragAndDropMode != 0) {
            // Restored before sorting, so restored items end up in order.
            restoreDraggedEvents();

            EventUtil.sortEvents(mEventList);

            // update column for new event when multi day origin is dragged
            if (mEventCreationDrawerNewEvent != null && mEventList != null && mDraggedEvent != null)
                updateColumnsForEventCreationDrawerEvent();
        }

        eventsChanged();
        invalidate();
    }

    public void addBirthdays(List<BaseItem> events) {
        if (events == null)
            return;

        if (mEventList == null)
            mEventList = events;
        else
            mEventList.addAll(events);

        // sort events
        EventUtil.sortEvents(mEventList);

        setEvents(mEventList);
    }

    public void addTasks(List<BaseItem> events) {
        if (events == null)
            return;

        if (mEventList == null)
            mEventList = events;
        else
            mEventList.addAll(events);

        // sort tasks
        EventUtil.sortEvents(mEventList);

        setEvents(mEventList);
    }

    public void removeTasks() {
        // remove all-day tasks from event list
        if (mEventList == null)
            return;

        for (int i = 0; i < mEventList.size(); i++) {
            if (mEventList.get(i) instanceof Task && mEventList.get(i).isAllDay()) {
                // Step back so the element that moved into slot i is checked too. Only all-day
                // tasks are removed.
                mEventList.remove(i);
                i--;
            }
        }

        EventUtil.sortEvents(mEventList);
        setEvents(mEventList);
    }

    public void removeBirthdays() {
        // remove birthdays from event list
        if (mEventList == null)
            return;

        for (int i = 0; i < mEventList.size(); i++) {
            if (mEventList.get(i) instanceof Birthday) {
                mEventList.remove(i);
                i--;
            }
        }

        EventUtil.sortEvents(mEventList);
        setEvents(mEventList);
    }

    /**
     * An instance matches only on id, original begin, duplicate flag and all-day drawing together.
     * A null id never matches.
     */
    private boolean eventsAreSameInstancesAndType(BaseItem event1, BaseItem event2) {
        if (event1 == null || event2 == null || event1.getItemId() == null || event2.getItemId() == null)
            return false;

        return event1.getItemId().equals(event2.getItemId()) &&
                (event1.getMultiDayOriginalBegin() == event2.getMultiDayOriginalBegin() &&
                        event1.isMultiDayDuplicate() == event2.isMultiDayDuplicate() &&
                        event1.drawAsAllDay() == event2.drawAsAllDay());
    }

    private int getDraggedEventIndex() {

        // Matches the extra layout slot allocated in eventsChanged.
        if (mDragAndDropMode == 3) {
            // the new event is placed after the events of the list
            return mEventListSize;
        }

        // get index for dragged event
        int index = -1;
        for (int i = 0; i < mEventListSize; i++) {
            if (eventsAreSameInstancesAndType(mEventList.get(i), mDraggedEvent)) {
                index = i;
                break;
            }
        }

        // copied event: look up the original event by its item id and original begin
        if (index == -1 && mDragAndDropMode == 2 && mDraggedEvent != null && mDraggedEvent.getItemId().startsWith("COPIEDEVENT")) {
            for (int i = 0; i < mEventListSize; i++) {
                if (mEventList.get(i).getItemId().equals(mDraggedEventOriginalItemId)) {
                    if (mEventList.get(i).getMultiDayOriginalBegin() == mDraggedEvent.getMultiDayOriginalBegin()) {
                        index = i;
                        break;
                    }
                }
            }
        }

        return index;
    }

    private void computeMaxColumnAllDayEvents() {
        if (mEventList == null) {
            mMaxColumnAllDayEvents = 0;
            return;
        }

        int currentLinesAllDayEvents = mCurrentLinesAllDayEvents;

        // Get view days
        int days = getDaysToDraw();

        // Set mMaxColumnAllDayEvents
        int v = 0;
        BaseItem event;
        int index = 0;
        // Relies on the list being sorted by start day. The first loop finds the first event
        // starting on or after the visible start day.
        while (index < mEventListSize) {
            event = mEventList.get(index);
            if (event.getStartDay() >= mJulianStartDay) {
                break;
            }
            index++;
        }

        mIndexFirstVisibleEvent = index;
        if (index < mEventListSize) {
            int end = mJulianStartDay;
            // Last visible Julian day: start + days - 1.
            end += days - 1;
            while (index < mEventListSize) {
                event = mEventList.get(index);
                if (event.getStartDay() > end) {
                    break;
                }

                if (event.drawAsAllDay()) {
                    // maxColumns 0 marks a duplicate whose column has not been computed yet.
                    if (event.getMaxColumns() == 0) {
                        // This event does not have a column and maxColumns set
                        computeMultiDayDuplicateColumn(event, 1, index);
                    }

                    // Rows needed are the highest column + 1.
                    v = Math.max(v, event.getColumn() + 1);
                }
                index++;
            }
        }

        mMaxColumnAllDayEvents = v;

        // At least two lines. At most one more than the full-line limit for the current expanded
        // state. With 5 columns and a limit of 2, 3 lines are shown.
        mCurrentLinesAllDayEvents = Math.max(2, mMaxColumnAllDayEvents);

        if (mAllDayAreaIsExpanded)
            mCurrentLinesAllDayEvents = Math.min(mMaxFullAllDayLinesExpanded + 1, mCurrentLinesAllDayEvents);
        else
            mCurrentLinesAllDayEvents = Math.min(mMaxFullAllDayLinesNotExpanded + 1, mCurrentLinesAllDayEvents);

        // Animates and recalculates only when the line count changes.
        if (mCurrentLinesAllDayEvents != currentLinesAllDayEvents) {
            animateAllDayArea();

            mRecalculateValues = true;
        }
    }

    /**
     * Computes the position (top and left) offsets for all events to be drawn
     * in each cell.
     */
    private void computeEventPositions() {
        if (mEventList != null) {
            // Converts the minimum event height from pixels to milliseconds. 30 px at 1.5 px per
            // minute is 20 minutes, which is 1,200,000 ms.
            int minheight = Math.round(mEventMinHeight / mHeightPerMinute * 60000);
            EventUtil.computePositions(mEventList, minheight, true, true);
            // Reset max columns for all-day duplicates and for duplicates in the middle of a multi-day event.
            for (BaseItem event : mEventList) {
                // All-day duplicates and duplicates in the middle of a multi-day event get
                // maxColumns 0. computeMaxColumnAllDayEvents then computes their all-day column
                // again.
                if (event.isMultiDayDuplicate() && (event.isAllDay() || event.isExchangeAllDay() ||
                        (event.getMultiDayOriginalStartDay() < event.getStartDay() - 1 &&
                                event.getStartDay() != event.getEndDay()))) {
                    event.setMaxColumns(0);
                }
            }

            mComputePositions = false;
        }
    }

    public void scrollToDate(long date, boolean immediately) {
        // A new-event drag is ended before the start day changes.
        if (mDragAndDropMode == 3)
            endNewEventDrag();

        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(date);

        Calendar settingsDate = Calendar.getInstance();
        settingsDate.setTimeInMillis(mStartDay);
        // 4.32E8 ms is five days, so an animated scroll is used only when the target lies within
        // five days per visible day of the current start (15 days for a 3-day view). Farther
        // targets, or immediately == true, jump without animation.
        if (Math.abs(today.getTimeInMillis() - settingsDate.getTimeInMillis()) < mDayNumber * 4.32E8 && !immediately) {
            mFastScroll = true;
            if (settingsDate.before(today)) {
                // move forward
                scrollToDay(today, mRightToLeftLayout ? mWidth * 3 : -mWidth * 3);
            } else {
                // move backwards
                scrollToDay(today, mRightToLeftLayout ? -mWidth * 3 : mWidth * 3);
            }
        } else {
            mStartDay = today.getTimeInMillis();
            mJulianStartDay = DateTimeUtil.getJulianDay(today);

            // A jump discards any partial drag offset.
            mTranslateX = 0;

            onStartDayChanged();

            invalidate();
        }
    }

    private void onStartDayChanged() {
        computeMaxColumnAllDayEvents();
        checkEventLoading();
    }

    private void checkEventLoading() {
        // Loading waits until an animated scroll has finished.
        if (mFastScroll)
            return;

        boolean addDays = false;
        // When the loaded range is within two weeks of either edge, it is widened to six weeks
        // beyond the visible days and a load is requested.
        if (mJulianStartDay + mDayNumber + 2 * 7 >= mMaxDay) {
            mMaxDay = mJulianStartDay + mDayNumber + 6 * 7;
            addDays = true;
        }

        if (mJulianStartDay - 2 * 7 <= mMinDay) {
            mMinDay = mJulianStartDay - 6 * 7;
            addDays = true;
        }

        if (addDays) {
            loadRequest();
        }
    }

    private void scrollToDay(Calendar today, float velocity) {
        Calendar settingsDate = Calendar.getInstance();
        settingsDate.setTimeInMillis(mStartDay);

        int days;
        if (today.get(Calendar.YEAR) == settingsDate.get(Calendar.YEAR))
            days = today.get(Calendar.DAY_OF_YEAR) - settingsDate.get(Calendar.DAY_OF_YEAR);
        else if (settingsDate.before(today)) {
            // Crossing into the next year: remaining days of the start year plus the target's day
            // of year. Day 364 of a 365-day year to day 2 gives 365 - 364 + 2 = 3.
            days = settingsDate.getActualMaximum(Calendar.DAY_OF_YEAR) - settingsDate.get(Calendar.DAY_OF_YEAR) + today.get(Calendar.DAY_OF_YEAR);
        } else {
            days = -(today.getActualMaximum(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR) + settingsDate.get(Calendar.DAY_OF_YEAR));
        }

        // Day offset in pixels minus the current drag offset. The sign flips for right-to-left
        // layouts.
        float translationX = (mRightToLeftLayout ? -mWidthPerDay : mWidthPerDay) * days - mTranslateX;
        mRunScrollerHorizontal.init(translationX, velocity, false, false);
        post(mRunScrollerHorizontal);
    }

    private void initFreeFling(float velocityX) {
        // A free fling has no fixed target distance.
        mRunScrollerHorizontal.init(0, velocityX, true, false);
        post(mRunScrollerHorizontal);
    }

    private void snapToDay() {
        // Left-to-right threshold is a quarter day after a scroll to the left and three quarters
        // otherwise. Right-to-left uses half a day. With 200 px per day this gives 50, 150 or 100
        // px.
        float snapDistance = (mRightToLeftLayout ? mWidthPerDay : (mLastHorizontalScrollToLeft ? mWidthPerDay : 3 * mWidthPerDay));

        snapDistance = snapDistance / (mRightToLeftLayout ? 2 : 4);

        if (mRightToLeftLayout) {
            if (Math.abs(mTranslateX) > snapDistance)
                mRunScrollerHorizontal.init(-(mWidthPerDay + mTranslateX), 5 * (mWidthPerDay + mTranslateX), false, true);
            else
                mRunScrollerHorizontal.init(-mTranslateX, 5 * mTranslateX, false, true);
        } else {
            // Past the threshold, animate the rest of the way to the next day at five times that
            // distance as velocity. Otherwise animate back to offset 0.
            if (mTranslateX > snapDistance)
                mRunScrollerHorizontal.init(mWidthPerDay - mTranslateX, -5 * (mWidthPerDay - mTranslateX), false, true);
            else
                mRunScrollerHorizontal.init(-mTranslateX, 5 * mTranslateX, false, true);
        }
        post(mRunScrollerHorizontal);
    }
}
