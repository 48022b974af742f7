package com.welmerel.bizcal.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.View;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;
import java.util.Calendar;
import java.util.List;

public class MonthView extends View implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, View.OnTouchListener {

    /**
     * Width of the week number.
     */
    protected float mPaddingWeekNumber;

    /**
     * Number of days per row.
     */
    protected int mDaysPerRow;

    /**
     * Current Height of the view.
     */
    protected int mHeight;

    /**
     * Current Width of the view.
     */
    protected int mWidth;

    /**
     * Width of a day cell.
     */
    protected float mWidthPerDay;

    /**
     * Width of a day cell available for an event.
     */
    protected float mWidthForEvents;

    /**
     * Width of a day cell available for a task.
     */
    protected float mWidthForTasks;

    /**
     * Height of a day cell.
     */
    protected float mHeightPerDay;

    /**
     * Height of the day numbers text.
     */
    protected float mDayNumberHeight;

    /**
     * Width of the day numbers text.
     */
    protected float mDayNumberWidth;

    /**
     * Spacing of the single rows in the month cells.
     */
    protected float mTextFontSpacing;

    /**
     * Max. number of lines of events in the month cells.
     */
    protected int mMaxAllDayLines;

    /**
     * Number of rows which are currently displayed.
     */
    protected int mNumberOfRows;

    /**
     * Number of cells which are currently displayed.
     */
    protected int mNumberOfCells;

    /**
     * Day to start the view with.
     */
    protected long mStartDay;

    protected boolean mComputePositions = false;

    /**
     * Listener which is fired as soon as loading events is required.
     */
    private LoadRequestListener mLoadRequestListener;

    private boolean mRightToLeftLayout;

    private OnMonthViewChangedListener mMonthViewChangedListener;
    protected OnSingleDaySelectionChangedListener mOnSingleDaySelectionChangedListener;
    private OnMultiDaysSelectedListener mOnMultiDaysSelectedListener;
    private OnCreateNewEventListener mOnCreateNewEventListener;
    private OnMultiSingleDaysSelectedListener mOnMultiSingleDaysSelectedListener;
    protected boolean mStartWithCurrentWeek;
    protected float mPaddingDayNumber;
    protected int mEventsPerCell;
    private float mHeightAllDayLine;
    private float mPaddingAllDayLine;
    private float mPaddingAllDayLinesTop;
    protected float mPaddingDayNumberText;
    protected float mPaddingTextLeftRight;
    private int mCurrentMonth;
    private int mCurrentYear;
    private int mFadePastEventsAlpha;
    private int mWeekStartDay;
    protected boolean mShowDayNumberOnTop;
    private int mJulianToday;
    private boolean mDoNotAcceptMoreTaps = false;

    protected float mWidthForBars;
    protected float mWidthForConcurrentBars;
    protected float mIndentBars;
    protected float mBarsStartX;
    protected float mBarsPixelPerMinute;
    protected float mPaddingBarsRight;
    protected float mPaddingBarsLeft;
    private float mPaddingBarsTop;
    protected float mBarsStartY;
    protected float mHeightForBars;
    protected int mCoreStartTime;
    protected int mCoreEndTime;
    protected float mBarsTriangleWidth;
    protected float mBarsTriangleHeight;
    protected float mBarsTriangleMaxWidth;
    protected float mBarsTrianglePaddingBetween;
    private BaseItem[] mMoveEvents;
    private long mCurrentMonthStartDay;
    protected Drawable mTaskActiveCheckboxBlack;

    private float mTranslateY = 0;

    /**
     * Order matters: the listeners, especially mOnCreateNewEventListener, and
     * mCurrentMonth/mCurrentYear must be set before getInitialStartDay runs. mStartWithCurrentWeek
     * and mWeekStartDay must already hold their values when this is called.
     */
    public void init(long startDay, boolean barMode, OnMonthViewChangedListener monthViewChangedListener, OnSingleDaySelectionChangedListener onSingleDaySelectionChangedListener, OnMultiDaysSelectedListener onMultiDaysSelectedListener, LoadRequestListener loadRequestListener, OnCreateNewEventListener onCreateNewEventListener, OnMultiSingleDaysSelectedListener onMultiSingleDaysSelectedListener) {
        mBarMode = barMode;

        mMonthViewChangedListener = monthViewChangedListener;
        mOnSingleDaySelectionChangedListener = onSingleDaySelectionChangedListener;
        mOnMultiDaysSelectedListener = onMultiDaysSelectedListener;
        mLoadRequestListener = loadRequestListener;
        mOnCreateNewEventListener = onCreateNewEventListener;
        mOnMultiSingleDaysSelectedListener = onMultiSingleDaysSelectedListener;

        Calendar calendar = Calendar.getInstance();
        mJulianToday = DateTimeUtil.getJulianDay(calendar);
        calendar.setTimeInMillis(startDay);
        long offset = calendar.getTimeZone().getOffset(startDay);
        // The offset is the zone's full offset at startDay, daylight saving included, in
        // milliseconds, so only -7200000 or -10800000 at that instant trigger the adjustment.
        if (offset == (-3600000 * 2) || offset == (-3600000 * 3)) {
            // in UTC-2 and UTC-3 the hour is moved to 1 am
            calendar.set(Calendar.HOUR_OF_DAY, 1);
        }
        mCurrentMonth = calendar.get(Calendar.MONTH);
        mCurrentYear = calendar.get(Calendar.YEAR);

        //check if we want to start with the current week
        mStartDay = getInitialStartDay(calendar);
        // Remembers the first shown day of the month, independent of later scrolling of mStartDay.
        mCurrentMonthStartDay = mStartDay;
        mDoNotAcceptMoreTaps = false;
    }

    /**
     * Sets only the copy flag; mMultiCopyMoveEvents keeps its earlier value.
     */
    public void setMoveEvents(BaseItem[] moveEvents, boolean copy) {
        mMoveEvents = moveEvents;
        mCopyMoveEvents = copy;
    }

    public void setMoveEventsMultiCopy(BaseItem[] moveEvents, boolean multiCopy) {
        mMoveEvents = moveEvents;
        mMultiCopyMoveEvents = multiCopy;
    }

    private int mDatePickerStartDay;
    private int mDatePickerEndDay;
    private boolean mDatePickerEndDatePressed;
    private int mDatePickerColorSelection;
    private float mDatePickerBorder;
    private Bitmap mDatePickerBitmapHandleLeft;
    private Bitmap mDatePickerBitmapHandleRight;
    private Bitmap mDatePickerBitmapHandleLeftInverse;
    private Bitmap mDatePickerBitmapHandleRightInverse;

    public void initDatePicker(int datePickerStartDay, int datePickerEndDay, int colorSelection, boolean showDatePickerSelectionHandles, boolean datePickerEndDatePressed) {
        mDatePickerStartDay = datePickerStartDay;
        mDatePickerEndDay = datePickerEndDay;
        mDatePickerShowHandles = showDatePickerSelectionHandles;
        mDatePickerEndDatePressed = datePickerEndDatePressed;

        Resources r = getResources();
        mDatePickerColorSelection = colorSelection;
        mDatePickerBorder = r.getDimension(R.dimen.month_date_picker_border);

        mDatePickerBitmapHandleLeft = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.text_select_handle_left), colorSelection, 0, 0);
        mDatePickerBitmapHandleRight = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.text_select_handle_right), colorSelection, 0, 0);
        mDatePickerBitmapHandleLeftInverse = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.text_select_handle_left_inverse), colorSelection, 0, 0);
        mDatePickerBitmapHandleRightInverse = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.text_select_handle_right_inverse), colorSelection, 0, 0);

        // The picker opens with the start day as the active day.
        mJulianActiveDay = mDatePickerStartDay;
        mDatePickerActive = true;
    }

    protected Context mContext;

    private int mJulianActiveDay = -1;

    private boolean mCopyMoveEvents = false;
    private boolean mMultiCopyMoveEvents = false;

    private boolean mDatePickerActive = false;
    private boolean mDatePickerShowHandles = false;

    public void initialLoad() {
        Calendar calendar = Calendar.getInstance();
        // mJulianToday is recomputed here as well as in init, so it reflects the date at load
        // time.
        mJulianToday = DateTimeUtil.getJulianDay(calendar);

        calendar.setTimeInMillis(mStartDay);
        int julianStartDay = DateTimeUtil.getJulianDay(calendar);

        checkEventLoading(julianStartDay, true);
    }

    private long getInitialStartDay(Calendar calendar) {
        Calendar now = Calendar.getInstance();
        boolean isCurrentMonth = mCurrentMonth == now.get(Calendar.MONTH) && mCurrentYear == now.get(Calendar.YEAR);
        // Starts with the current week only if the setting is on, the month shown is today's
        // month, and either a create listener exists or the given day is not before today.
        // Otherwise the grid starts before the 1st.
        if (mStartWithCurrentWeek && isCurrentMonth && (mOnCreateNewEventListener != null || calendar.get(Calendar.DAY_OF_MONTH) >= now.get(Calendar.DAY_OF_MONTH))) {
            long time = getFirstDayOfCurrentWeek(now);
            checkForCurrentMonth(time, true, true);
            return time;
        } else {
            return getStartDayForMonth(calendar);
        }
    }

    /**
     * Moves the given calendar back in place, keeping its time of day. Example: Wednesday (4) with
     * a Monday start (2) goes back 2 days; Sunday (1) gives -1, wrapped to 6.
     */
    private long getFirstDayOfCurrentWeek(Calendar current) {
        int dayOfWeek = current.get(Calendar.DAY_OF_WEEK);
        dayOfWeek -= mWeekStartDay;
        if (dayOfWeek < 0) {
            dayOfWeek = dayOfWeek + 7;
        }
        // go back to the first day of this week
        current.add(Calendar.DAY_OF_YEAR, -dayOfWeek);
        return current.getTimeInMillis();
    }

    /**
     * Mutates the calendar. Because 0 is wrapped to 7, the first row always holds days of the
     * previous month. Example: if the 1st is a Monday and weeks start on Monday, the grid starts 7
     * days earlier.
     */
    private long getStartDayForMonth(Calendar calendar) {
        // go back from the first of the month to the start of the week before it
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        dayOfWeek -= mWeekStartDay;
        if (dayOfWeek <= 0) {
            dayOfWeek = dayOfWeek + 7;
        }
        calendar.add(Calendar.DAY_OF_YEAR, -dayOfWeek);
        return calendar.getTimeInMillis();
    }

    private boolean mBarMode;

    public void setBarMode(boolean barMode) {
        mBarMode = barMode;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        doDraw(canvas);
    }

    protected void doDraw(Canvas canvas) {
        setValues(canvas);

        drawMonthGrid(canvas);

        // mBarsPixelPerMinute is only updated in bar mode, so outside bar mode this test sees
        // whatever value it held last.
        if (mComputePositions && mBarsPixelPerMinute > 0) {
            computeEventPositions();
        }

        drawEvents(canvas);

        if (mDatePickerActive) {
            drawDatePickerSelectionBorderAndHandles(canvas);
        }
    }

    /**
     * Sets the month's dimensions.
     *
     * @param canvas Canvas
     */
    protected void setValues(Canvas canvas) {
        mHeight = canvas.getHeight();
        mWidth = canvas.getWidth();

        mWidthPerDay = (float) mWidth / mDaysPerRow;
        // Cell height is always a sixth of the view. A seventh row is counted once mTranslateY is
        // non-zero, since a partly scrolled grid shows part of an extra row.
        mHeightPerDay = mHeight / 6f;
        mNumberOfRows = mTranslateY == 0f ? 6 : 7;
        // Counts seven cells per row, whatever mDaysPerRow holds.
        mNumberOfCells = mNumberOfRows * 7;

        if(mBarMode) {
            mEventsPerCell = mMaxAllDayLines;

            mHeightForBars = mHeightPerDay - mPaddingDayNumber - mBarsStartY - mBarsTriangleHeight;
            // 80% of the free width, capped at half a cell. Example: a 100 px cell with 20 px of
            // paddings gives 64, capped to 50.
            mWidthForBars = ((mWidthPerDay - mPaddingWeekNumber - mPaddingBarsRight - mPaddingBarsLeft) * 0.8f);
            if(mWidthForBars > mWidthPerDay / 2f) {
                mWidthForBars = mWidthPerDay / 2f;
            }
            mWidthForConcurrentBars = mWidthForBars * 0.7f;
            mIndentBars = (mWidthPerDay - mDayNumberWidth - mPaddingDayNumber - mPaddingBarsRight - mPaddingBarsLeft - mWidthForConcurrentBars) / 2f;
            mBarsStartX = mRightToLeftLayout ? mPaddingBarsRight : mWidthPerDay - mWidthForBars - mPaddingBarsRight;

            // mCoreEndTime must exceed mCoreStartTime. If they are equal, the float division gives
            // infinity or NaN instead of throwing.
            mBarsPixelPerMinute = mHeightForBars / (mCoreEndTime - mCoreStartTime);
            // Leaves mBarsTrianglePaddingBetween between two triangles side by side in half the
            // bar width, never wider than mBarsTriangleMaxWidth.
            mBarsTriangleWidth = Math.min((mWidthForBars / 2f) - mBarsTrianglePaddingBetween, mBarsTriangleMaxWidth);

            int currentTheme = Settings.Themecolor.getTheme(mContext);
            mFadePastEventsAlpha = ThemeUtil.isDarkTheme(currentTheme) ? 75 : 75;

        } else {
            float availableHeight = mHeightPerDay - mDayNumberHeight - mPaddingDayNumber;
            if (mShowDayNumberOnTop) {
                availableHeight -= mPaddingDayNumberText;
            }
            // Floored to whole lines and clamped at 0, so a cell too short for its day number
            // shows no event lines.
            mEventsPerCell = (int) Math.max(0, Math.floor(availableHeight / mTextFontSpacing));
            int currentTheme = Settings.Themecolor.getTheme(mContext);
            mFadePastEventsAlpha = ThemeUtil.isDarkTheme(currentTheme) ? 100 : 150;

        }

        mWidthForEvents = mWidthPerDay - mPaddingTextLeftRight * 2;
        // Tasks lose a third padding plus the checkbox's intrinsic width.
        mWidthForTasks = mWidthPerDay - mPaddingTextLeftRight * 3 - mTaskActiveCheckboxBlack.getIntrinsicWidth();
    }

    /**
     * Pushes the bar area below indexAddHeight all-day lines. Height and scale are recomputed with
     * the same formulas as in setValues, which must stay in step.
     */
    private void recalculateValuesForBars(int indexAddHeight) {
        mBarsStartY = (indexAddHeight * (mHeightAllDayLine + mPaddingAllDayLine)) + mPaddingAllDayLinesTop + mPaddingBarsTop;
        mHeightForBars = mHeightPerDay - mPaddingDayNumber - mBarsStartY - mBarsTriangleHeight;
        mBarsPixelPerMinute = mHeightForBars / (mCoreEndTime - mCoreStartTime);
    }

    /**
     * Listener for loading events requests.
     */
    public interface LoadRequestListener {

        /**
         * Called by the month, if events between the given time span
         * need to be loaded for displaying them.
         *
         * @param start        First julian day to load events for.
         * @param end          Last julian day to load events for.
         * @param offset       Offset for the request.
         * @param eventsPerRow Number of events to show in a week row.
         */
        void onLoadRequest(int start, int end, int offset, int eventsPerRow);
    }

    public interface OnMonthViewChangedListener {
        void onMonthChanged(Calendar firstMonth);

        void onFirstWeekChanged(int firstWeek, boolean centered);
    }

    public interface OnSingleDaySelectionChangedListener {
        void onSingleDaySelectionChanged(long date, boolean doubleTap, int julianDay, Rect dayRect);
    }

    public interface OnMultiDaysSelectedListener {
        void onMultiDaysSelected(long startDate, long endDate, int startJulianDay, int endJulianDay);
    }

    public interface OnMultiSingleDaysSelectedListener {
        void onMultiSingleDaysSelected(List<Integer> selectedDays);
    }

    public interface OnCreateNewEventListener {
        void onCreateNewEvent(long time);
    }
}
