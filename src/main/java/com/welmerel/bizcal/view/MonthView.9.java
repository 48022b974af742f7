package com.welmerel.bizcal.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmerel.Weather;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MonthView extends View implements
        GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener,
        View.OnTouchListener {

    public interface OnMonthViewChangedListener {
        void onFirstWeekChanged(int firstWeek, boolean currentMonthHasFullWeek);

        void onMonthChanged(Calendar date);
    }

    public interface LoadRequestListener {
        void onLoadRequest(int julianDayStart, int julianDayEnd, int firstVisibleCell, int lastVisibleCell);
    }

    public interface OnCreateNewEventListener {
        void onCreateNewEvent(long startTime);
    }

    public interface OnSingleDaySelectionChangedListener {
        void onSingleDaySelectionChanged(long startTime, boolean activeDay, int julianDay, Rect anchorRect);
    }

    public interface OnMultiDaysSelectedListener {
        void onMultiDaysSelected(long startTime, long endTime, int startCellNumber, int endCellNumber);
    }

    public interface OnMultiSingleDaysSelectedListener {
        void onMultiSingleDaysSelected(List<Integer> julianSelectedDays);
    }

    protected Context mContext;
    protected GestureDetectorCompat mDetector;

    private int mCurrentMonth, mCurrentYear;

    protected long mStartDay;

    private int mWeekStartDay;
    protected int mDaysPerRow;
    protected int mColorBGToday;
    private int mColorMonthGridBGPast;

    protected int[] mColorBGWeekDays = new int[7];
    private int mActionBarHeight;

    private boolean mDoNotAcceptMoreTaps;
    private Calendar mCalendarScroller = Calendar.getInstance();
    private float mTranslateY = 0;

    protected float mHeightPerDay;
    protected float mWidthPerDay;

    private int mMultiDaySelectionStartCell;
    private int mMultiDaySelectionEndCell;
    private boolean mMultiDaySelectionActive;
    private boolean mManualScrollActive;

    /**
     * -1 means no active day.
     */
    private int mJulianActiveDay = -1;
    private List<Integer> mJulianSelectedDays = new ArrayList<>();

    private int mJulianEventCreationDay = -1;

    protected boolean mShowDayNumberOnTop;

    private boolean mMultiCopyMoveEvents;

    private BaseItem[] mMoveEvents;

    protected Weather[] mWeather;
    protected Weather mCurrentWeather;

    protected OnSingleDaySelectionChangedListener mOnSingleDaySelectionChangedListener;
    private OnMultiDaysSelectedListener mOnMultiDaysSelectedListener;
    private OnCreateNewEventListener mOnCreateNewEventListener;
    private OnMultiSingleDaysSelectedListener mOnMultiSingleDaysSelectedListener;

    private boolean mFlingActive;
    private boolean mFastScroll;

    private int mEventListSize;
    private List<BaseItem> mEventList;

    private Rect mBounds = new Rect();

    private boolean mRightToLeftLayout;

    private boolean mDatePickerActive, mDatePickerEndDatePressed, mDatePickerShowHandles;
    /**
     * Drag mode 0 means no handle is being dragged.
     */
    private int mDatePickerStartDay, mDatePickerEndDay, mDatePickerDragMode;
    private Rect mDatePickerRectHandleLeft, mDatePickerRectHandleRight;

    protected boolean mDisableVerticalScrolling;

    private boolean mShowWeekNumbers;

    private boolean mShowSaturday;
    private boolean mShowSunday;

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Gestures recognised by the detector take priority; raw events below are only handled
        // when it does not consume them.
        if(mDetector.onTouchEvent(motionEvent)) {
            return true;
        }

        if(mFlingActive) {
            return true;
        }

        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_UP:
                mManualScrollActive = false;
                checkEventLoading(DateTimeUtil.getJulianDay(mCalendarScroller), false);
                mDatePickerDragMode = 0;
                // A partially scrolled grid is snapped back to a whole week when the finger lifts.
                if (mTranslateY != 0) {
                    snapToWeek();
                }

                if (mMultiDaySelectionActive && mOnMultiDaysSelectedListener != null) {
                    // A zero-span drag is treated as no selection and cleared rather than
                    // reported.
                    if (Math.abs(mMultiDaySelectionEndCell - mMultiDaySelectionStartCell) > 0) {
                        showSelectedDays();
                    } else {
                        resetMultiDaySelection();
                    }
                }

                if(mOnMultiSingleDaysSelectedListener != null && Math.abs(mMultiDaySelectionEndCell - mMultiDaySelectionStartCell) > 0){
                    setMultiSelectedSingleDays();
                }

                break;

            case MotionEvent.ACTION_POINTER_DOWN: {

                if (motionEvent.getPointerCount() == 3 && !mDatePickerActive && mContext instanceof MainActivity) {
                    Util.performThreeFingerTab((MainActivity) mContext, -1);
                }
                break;

            }
        }

        return true;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        // Once a double tap has started a range selection, further taps are ignored while this
        // flag stays set.
        if(mDoNotAcceptMoreTaps){
            return true;
        }

        if(mDatePickerActive && mDatePickerShowHandles){
            // Mode 1 drags the left handle, mode 2 the right; returning here keeps the selection
            // start cell unchanged.
            if(mDatePickerRectHandleLeft != null && touchedRect(mDatePickerRectHandleLeft, motionEvent)){
                mDatePickerDragMode = 1;
                return true;
            } else if(mDatePickerRectHandleRight != null && touchedRect(mDatePickerRectHandleRight, motionEvent)){
                mDatePickerDragMode = 2;
                return true;
            }

        }

        mMultiDaySelectionStartCell = getCellNumber(motionEvent.getX(), motionEvent.getY());
        // End equals start, so a tap without a drag leaves a zero span.
        mMultiDaySelectionEndCell = mMultiDaySelectionStartCell;

        return true;
    }

    private boolean touchedRect(Rect rect, MotionEvent motionEvent){
        if(motionEvent.getX() >= rect.left && motionEvent.getX() <= rect.right
                && motionEvent.getY() >= rect.top && motionEvent.getY() <= rect.bottom){
            return true;
        }

        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        // Taps are ignored while events are being moved but the event list has not arrived.
        if((mMoveEvents != null && mEventList == null) || mDoNotAcceptMoreTaps){
            return true;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mStartDay);

        int cellNumber = getCellNumber(motionEvent.getX(), motionEvent.getY());
        int julianDay = DateTimeUtil.getJulianDay(cal) + cellNumber;
        cal.add(Calendar.DAY_OF_YEAR, cellNumber);

        if(mMultiCopyMoveEvents){
            if(mJulianSelectedDays.contains(julianDay)){
                // Cast to Integer so List.remove(Object) removes the day value rather than the
                // element at that index.
                mJulianSelectedDays.remove((Integer) julianDay);
            } else {
                mJulianSelectedDays.add(julianDay);
            }

            if(mOnMultiSingleDaysSelectedListener != null){
                mOnMultiSingleDaysSelectedListener.onMultiSingleDaysSelected(mJulianSelectedDays);
            }
        } else {
            if (mJulianActiveDay == julianDay && !mDatePickerActive) { //Second tap
                // A second tap creates an event only if the first tap marked this day as empty.
                if (mJulianEventCreationDay == julianDay && mOnCreateNewEventListener != null) {
                    mOnCreateNewEventListener.onCreateNewEvent(cal.getTimeInMillis());
                }

                mJulianActiveDay = -1;
                mJulianEventCreationDay = -1;
                // mOnSingleDaySelectionChangedListener is used without a null check, so it must be
                // set before any tap.
                mOnSingleDaySelectionChangedListener.onSingleDaySelectionChanged(cal.getTimeInMillis(), false, julianDay, getTouchedRect(cellNumber));
            } else { //First tap
                mJulianActiveDay = julianDay;
                mOnSingleDaySelectionChangedListener.onSingleDaySelectionChanged(cal.getTimeInMillis(), true, julianDay, getTouchedRect(cellNumber));

                if (mDatePickerActive) {
                    // Pressing the end date extends the range only forward; otherwise the range
                    // collapses to the tapped day.
                    if (mDatePickerEndDatePressed && mJulianActiveDay > mDatePickerStartDay) {
                        mDatePickerEndDay = mJulianActiveDay;
                    } else {
                        mDatePickerStartDay = mJulianActiveDay;
                        mDatePickerEndDay = mJulianActiveDay;
                    }
                } else {
                    // Haptic feedback signals that a second tap on this empty day will create an
                    // event.
                    if (!eventsExistingForJulianDay(julianDay) && !mDisableVerticalScrolling) {
                        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        mJulianEventCreationDay = julianDay;
                    } else {
                        mJulianEventCreationDay = -1;
                    }
                }
            }
        }

        invalidate();

        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    private boolean eventsExistingForJulianDay(int julianDay){
        if(mEventList == null || mEventListSize == 0){
            return false;
        }

        // Relies on mEventList being sorted by start day: the loop stops at the first later event.
        // Only the event's start day counts, not later days it spans.
        for(int count = 0; count < mEventListSize; count++) {
            int startDay = mEventList.get(count).getStartDay();
            if(startDay == julianDay){
                return true;
            } else if(startDay > julianDay){
                return false;
            }
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
        if(mOnCreateNewEventListener != null) {
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(mStartDay);

            int cellNumber = getCellNumber(motionEvent.getX(), motionEvent.getY());
            mJulianActiveDay = DateTimeUtil.getJulianDay(cal) + cellNumber;

            cal.add(Calendar.DAY_OF_YEAR, cellNumber);
            mOnCreateNewEventListener.onCreateNewEvent(cal.getTimeInMillis());

            invalidate();

            // The highlight from the long press is cleared again after 150 ms on the thread that
            // created the Handler.
            Runnable runnable = new Runnable() {
                public void run() {
                    mJulianActiveDay = -1;
                }
            };
            Handler handler = new Handler();
            handler.postDelayed(runnable, 150);
        }
    }

    private Rect getTouchedRect(int cellNumber){

        int weekPosition = (cellNumber / 7) + 1;

        if(cellNumber > 6){
            cellNumber -= (weekPosition - 1) * 7;
        }

        if(mRightToLeftLayout){
            cellNumber = (mDaysPerRow - 1) - cellNumber;
        }

        int statusBarHeight = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if(resourceId > 0){
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        // Falls back to the visible display frame when the dimension resource gives nothing; this
        // needs mContext to be an Activity.
        if(statusBarHeight == 0){

            Rect rectangle = new Rect();
            Window window = ((Activity) mContext).getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            statusBarHeight = rectangle.top;

        }

        // The rect is in window coordinates: action bar and status bar heights are added to the
        // grid row position.
        int top = (int) (mHeightPerDay * (weekPosition - 1)) + mActionBarHeight + statusBarHeight + 2;
        int bottom = (int) (mHeightPerDay * weekPosition) + mActionBarHeight + statusBarHeight + 2;

        int left;
        int right;
        if(cellNumber == 0){
            left = 0;
            right = (int) Math.floor(mWidthPerDay);
        } else {
            // Example with mWidthPerDay 100.5 and column 2: left floor(201)=201, right
            // floor(301.5)=301.
            left = (int) Math.floor((mWidthPerDay * (cellNumber + 1)) - mWidthPerDay);
            right = (int) Math.floor(mWidthPerDay * (cellNumber + 1));
        }

        // Always returns the same mBounds instance, so the next call overwrites a rect a caller
        // kept.
        mBounds.set(left, top, right, bottom);

        return mBounds;
    }

    private int getCellNumber(float touchedX, float touchedY){
        int dayOfWeek = (int) Math.floor(touchedX / mWidthPerDay);
        if(mRightToLeftLayout) {
            dayOfWeek = (mDaysPerRow - 1) - dayOfWeek;
        }
        // mTranslateY is the partial scroll offset, so touches map to the rows as drawn.
        int week = (int) Math.floor(((touchedY - mTranslateY) / mHeightPerDay));

        // Hidden weekend columns are not drawn, so a screen column after a hidden day is shifted
        // right to keep cell numbers on a 7-day grid. The Saturday shift runs first and can push
        // the column far enough that the Sunday check also applies.
        if(!mShowSaturday || !mShowSunday){
            if(!mShowSaturday && weekDayIsBetween(7, mWeekStartDay, dayOfWeek + 1)){
                dayOfWeek++;
            }

            if(!mShowSunday && weekDayIsBetween(1, mWeekStartDay, dayOfWeek + 1)){
                dayOfWeek++;
            }
        }

        return (week * 7) + dayOfWeek;
    }

    private int getDraggedCellNumber(float touchedX, float touchedY, boolean startCell){
        // Rounds to the nearest grid line instead of flooring, then shifts the start cell so a
        // handle dragged onto a boundary maps to the cell beside it. Negative results are clamped
        // to 0.
        int dayOfWeek = Math.round(touchedX / mWidthPerDay);
        int week = Math.round(((touchedY - mTranslateY) / mHeightPerDay));
        if(mRightToLeftLayout) {
            dayOfWeek = (mDaysPerRow - 1) - dayOfWeek;
        }

        if(mRightToLeftLayout){
            if(startCell){
                week--;
            } else {
                dayOfWeek++;
            }
        } else {
            if(startCell){
                dayOfWeek--;
                week--;
            }
        }

        if(dayOfWeek < 0){
            dayOfWeek = 0;
        }

        if(week < 0){
            week = 0;
        }

        if(!mShowSaturday || !mShowSunday){
            if(!mShowSaturday && weekDayIsBetween(7, mWeekStartDay, dayOfWeek + 1)){
                dayOfWeek++;
            }

            if(!mShowSunday && weekDayIsBetween(1, mWeekStartDay, dayOfWeek + 1)){
                dayOfWeek++;
            }
        }

        return (week * 7) + dayOfWeek;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if(mOnMultiDaysSelectedListener != null){
            mMultiDaySelectionStartCell = getCellNumber(e.getX(), e.getY());
            mMultiDaySelectionEndCell = mMultiDaySelectionStartCell;

            showSelectedDays();

            mDoNotAcceptMoreTaps = true;
            return true;
        }

        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    private class RunScrollerVertical implements Runnable {

        private float mScrollDistanceY;
        private float mDy;
        private float mMinimumSpeedY;
        private float mScrolled;
        private boolean mFreeFling;

        private long mFreeSpinTime;

        public void init(float scrollDistanceY, float velocityY, boolean freeFling, boolean minimalSpeed){
            mScrollDistanceY = scrollDistanceY;
            // Converts fling velocity (px/s) to a per-frame step for the 16 ms repost interval;
            // -2000 px/s gives 44 px per frame.
            mDy = -velocityY * 0.022f;
            mFreeFling = freeFling;

            float metricsDensity = getResources().getDisplayMetrics().density;

            if(!minimalSpeed){
                mMinimumSpeedY = metricsDensity * 15f;
            } else {
                mMinimumSpeedY = metricsDensity;
            }

            mFreeSpinTime = System.currentTimeMillis() + 180l;

            mScrolled = 0;
            // While this is true, onTouch ignores raw events, so the scroller alone moves the grid
            // until it finishes.
            mFlingActive = true;

            resetActiveDay();
        }

        @Override
        public void run() {
            // For the first 180 ms the step keeps full speed, then it decays by 0.7 per frame. A
            // targeted fast scroll that is not a free fling never decays.
            if(System.currentTimeMillis() > mFreeSpinTime
                    && (!mFastScroll || mFreeFling)){
                mDy *= .7f;
            }

            if (mFreeFling) {
                // A free fling ends and snaps to a week once the step drops to 15 px or less.
                if(Math.abs(mDy) > 15f) {
                    scrollVertically(mDy, false);
                    postDelayed(this, 16);
                } else {
                    snapToWeek();
                }
            } else {
                // A targeted scroll never slows below 15 dp per frame (1 dp with minimalSpeed), so
                // it always reaches its distance.
                if (Math.abs(mDy) < mMinimumSpeedY) {
                    mDy = mDy < 0 ? -mMinimumSpeedY : mMinimumSpeedY;
                }

                mScrolled += mDy;

                if (Math.abs(mScrolled) < Math.abs(mScrollDistanceY)) {
                    scrollVertically(mDy, false);
                    postDelayed(this, 16);
                } else {
                    mFastScroll = false;
                    // Final step covers only what is left, so the total equals mScrollDistanceY
                    // exactly. Example: distance 100 at 30 per frame moves 30, 60, 90; the fourth
                    // frame reaches 120 and moves 100-90=10.
                    scrollVertically(mScrollDistanceY - (mScrolled - mDy), true);
                    mFlingActive = false;
                    mManualScrollActive = false;
                    checkEventLoading(DateTimeUtil.getJulianDay(mCalendarScroller), false);
                }
            }
        }
    }

    private void showSelectedDays() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mStartDay);

        // min/max keep start before end whatever direction the drag went; the raw cells are still
        // passed in touch order.
        calendar.add(Calendar.DAY_OF_YEAR, Math.min(mMultiDaySelectionStartCell, mMultiDaySelectionEndCell));
        long startDate = calendar.getTimeInMillis();

        if(mDatePickerActive){
            mDatePickerStartDay = DateTimeUtil.getJulianDay(calendar);
        }

        calendar.setTimeInMillis(mStartDay);
        calendar.add(Calendar.DAY_OF_YEAR, Math.max(mMultiDaySelectionStartCell, mMultiDaySelectionEndCell));
        long endDate = calendar.getTimeInMillis();

        if(mDatePickerActive){
            mDatePickerEndDay = DateTimeUtil.getJulianDay(calendar);
            mDatePickerShowHandles = true;
        }

        if(mOnMultiDaysSelectedListener != null) {
            mOnMultiDaysSelectedListener.onMultiDaysSelected(startDate, endDate, mMultiDaySelectionStartCell, mMultiDaySelectionEndCell);
        }

        resetMultiDaySelection();
    }

    private void setMultiSelectedSingleDays() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mStartDay);

        calendar.add(Calendar.DAY_OF_YEAR, Math.min(mMultiDaySelectionStartCell, mMultiDaySelectionEndCell));
        int minJulianDay = DateTimeUtil.getJulianDay(calendar);

        calendar.setTimeInMillis(mStartDay);
        calendar.add(Calendar.DAY_OF_YEAR, Math.max(mMultiDaySelectionStartCell, mMultiDaySelectionEndCell));
        long maxJulianDay = DateTimeUtil.getJulianDay(calendar);

        // Adds every day in the range inclusively, skipping days already selected so the list
        // holds no duplicates.
        for (; minJulianDay <= maxJulianDay; minJulianDay++){
            if(!mJulianSelectedDays.contains(minJulianDay)) {
                mJulianSelectedDays.add(minJulianDay);
            }
        }

        if(mOnMultiSingleDaysSelectedListener != null){
            mOnMultiSingleDaysSelectedListener.onMultiSingleDaysSelected(mJulianSelectedDays);
        }

        mMultiDaySelectionActive = false;
    }

    private void resetMultiDaySelection() {
        mMultiDaySelectionActive = false;
        // Collapsing start onto end leaves a zero span, which ACTION_UP treats as no selection.
        mMultiDaySelectionStartCell = mMultiDaySelectionEndCell;

        invalidate();
    }

    private void resetActiveDay(){
        if(mJulianActiveDay != -1){
            // In multi copy/move mode the selection is kept.
            if(mMultiCopyMoveEvents){
                return;
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(mStartDay);

            int julianDay = DateTimeUtil.getJulianDay(calendar);
            // Converts the julian day back to a time by adding its distance from mStartDay,
            // keeping mStartDay's time of day.
            calendar.add(Calendar.DAY_OF_YEAR, mJulianActiveDay - julianDay);
            mOnSingleDaySelectionChangedListener.onSingleDaySelectionChanged(calendar.getTimeInMillis(), false, 0, null);

            mJulianActiveDay = -1;
            mJulianEventCreationDay = -1;
        }
    }

    public Bundle getDatePickerSelectionBundle(){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mStartDay);

        int julianDay = DateTimeUtil.getJulianDay(calendar);
        calendar.add(Calendar.DAY_OF_YEAR, mDatePickerStartDay - julianDay);
        long startDay = calendar.getTimeInMillis();

        // End is offset from the start time, so both share the same time of day.
        calendar.add(Calendar.DAY_OF_YEAR, mDatePickerEndDay - mDatePickerStartDay);
        long endDay = calendar.getTimeInMillis();

        Bundle bundle = new Bundle();
        bundle.putLong("start_time", startDay);
        bundle.putLong("end_time", endDay);

        return bundle;
    }

    /**
     * Day, month and year are set, but the time-of-day fields keep the current clock time.
     */
    public long getStartTimeCurrentMonth(){
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, mCurrentYear);
        calendar.set(Calendar.MONTH, mCurrentMonth);

        return calendar.getTimeInMillis();
    }

    public static void addWeekdaysToHeaderLayout(Context context, LayoutInflater inflater, LinearLayout linearLayout){
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1);

        int mWeekStartDay = Settings.Time.getWeekStartDay(context);
        boolean mShowSaturday = Settings.Month.getMonthShowSaturday(context);
        boolean mShowSunday = Settings.Month.getMonthShowSunday(context);

        context.getResources().getConfiguration().getLayoutDirection();

        //Weekdays
        Calendar cal = Calendar.getInstance();
        // Moves to the week start within the current week; the loop then walks seven days from
        // there.
        cal.set(Calendar.DAY_OF_WEEK, mWeekStartDay);

        SimpleDateFormat sdf = new SimpleDateFormat("E", Locale.getDefault());

        for(int i = 0;i < 7;i++){
            // Hidden weekend days get no header label, matching the hidden grid columns.
            if((mShowSaturday || cal.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY)
                    && (mShowSunday || cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)) {

                TextView txtWeekday = (TextView) inflater.inflate(R.layout.month_header_weekday, linearLayout, false);
                txtWeekday.setLayoutParams(params);

                txtWeekday.setText(sdf.format(cal.getTime()));

                linearLayout.addView(txtWeekday);
            }

            cal.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    public void setJulianActiveDay(int daySelected) {
        mJulianActiveDay = daySelected;
    }

    public int getCurrentMonth(){
        return mCurrentMonth;
    }

    public long getStartDay(){
        return mStartDay;
    }

    public void setColorBGToday(int color){
        mColorBGToday = color;
        invalidate();
    }

   /**
    * Stores the caller's array without copying, so invalidateWeekdays later writes into that same
    * array; it needs at least 7 entries.
    */
   public void setColorBGWeekDays(int[] colors){
       mColorBGWeekDays = colors;
   }

    public void invalidateWeekdays(){
        // Index is Calendar.DAY_OF_WEEK minus 1: 0 is Sunday, 6 is Saturday.
        mColorBGWeekDays[0] = SettingsHelper.Themecolor.getSundayColor(mContext);
        mColorBGWeekDays[1] = SettingsHelper.Themecolor.getMondayColor(mContext);
        mColorBGWeekDays[2] = SettingsHelper.Themecolor.getTuesdayColor(mContext);
        mColorBGWeekDays[3] = SettingsHelper.Themecolor.getWednesdayColor(mContext);
        mColorBGWeekDays[4] = SettingsHelper.Themecolor.getThursdayColor(mContext);
        mColorBGWeekDays[5] = SettingsHelper.Themecolor.getFridayColor(mContext);
        mColorBGWeekDays[6] = SettingsHelper.Themecolor.getSaturdayColor(mContext);
        invalidate();
    }

    public void setShowWeekNumbers(boolean showWeekNumbers){
        mShowWeekNumbers = showWeekNumbers;
        invalidate();
    }

    public void setShowDayNumberOnTop(boolean showOnTop){
        mShowDayNumberOnTop = showOnTop;
        invalidate();
    }

    public void invalidateLastNextMonthBackgroundColor(){
        mColorMonthGridBGPast = ThemeUtil.getLastNextMonthColor(getContext(), Settings.Themecolor.getTheme(getContext()));
        invalidate();
    }

    public void setLastNextMonthBackgroundColor(int color){
        mColorMonthGridBGPast = color;
        invalidate();
    }

    public void updateWeather(Weather currentWeather, Weather[] weather){
        mCurrentWeather = currentWeather;
        mWeather = weather;
        invalidate();
    }

    // Currentday + x between start + end day?
    private static boolean weekDayIsBetween(int currentDay, int startDay, int offset) {
        int endDay = offset + startDay;
        if(endDay > Calendar.SATURDAY){
            endDay-=7;
        }
        if((currentDay >= startDay && (currentDay < endDay || endDay <= startDay)) || (currentDay < endDay && endDay <= startDay)) {
            return true;
        } else {
            return false;
        }
    }
}
