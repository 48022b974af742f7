/*
 * Draws a scrollable month calendar grid as a custom Android view and turns touches on it into day
 * selections, date-range picks and vertical week scrolling. The host calls init (and optionally
 * initDatePicker or setMoveEvents), then initialLoad, which asks the LoadRequestListener for
 * items; setEvents stores the day-sorted list and redraws. Each onDraw runs setValues for cell
 * sizes, drawMonthGrid for backgrounds, lines and numbers, then drawEvents, which shows each day's
 * items either as text lines or as time bars and uses mAllDaySlots to keep multi-day bars on one
 * line across a week row. Scrolling shifts mStartDay by whole weeks and keeps the remainder in
 * mTranslateY, with RunScrollerVertical animating flings and snaps.
 */
package com.welmerel.bizcal.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dftsoft.fopz.app.R;
import com.welmerel.Weather;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.util.WeatherUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MonthView extends View implements View.OnTouchListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    /**
     * Vertical pixels per minute of the core-hours window, set by setValues in bar mode and by
     * recalculateValuesForBars. It stays 0 until a bar-mode draw has happened, and setEvents uses
     * that 0 to defer computeEventPositions until doDraw.
     */
    protected float mBarsPixelPerMinute;
    /**
     * Height of the timed-bar area in a cell: the cell height minus the day-number padding, the
     * all-day lines above it (mBarsStartY) and the triangle strip below it.
     */
    protected float mHeightForBars;
    /**
     * Left edge of the bar area inside a cell: close to the right edge in left-to-right layouts,
     * at mPaddingBarsRight in right-to-left layouts.
     */
    protected float mBarsStartX;
    /**
     * Cell indices (0 = first shown cell) of the first and last day of the month in focus, found
     * in drawMonthGrid. Both stay -1 during a fast scroll, which getColorBorderOverlappingEvents
     * treats as the whole grid being the month in focus.
     */
    private int mCurrentMonthFirstCell, mCurrentMonthLastCell;

    /**
     * Line occupancy of the week row being drawn, indexed [raw column 0..6][line]. An entry holds
     * the id of a multi-day item that fillAllDaySlots reserved on an earlier day, so later days
     * leave that line free. drawEvents allocates a fresh table at the start of every row.
     */
    private String[][] mAllDaySlots;
    /**
     * Julian day used as centre of the last load request; checkEventLoading only asks again once
     * the view has moved 28 or more days away from it.
     */
    private int mLoadedStartDay;
    private int mCurrentYear, mCurrentMonth;
    /**
     * Item lines per cell: mMaxAllDayLines in bar mode, otherwise as many text lines as fit under
     * the day number, computed in setValues.
     */
    protected int mEventsPerCell;
    private SimpleDateFormat mDateFormatHoursMinutes, mDateFormatOnlyHours;
    private String mAmString, mPmString;
    /**
     * Items being moved or copied. When set and a target day is active or selected, other bars are
     * painted in the disabled colour and these items are drawn again on top. eventIsMoveEvent
     * needs it to be non-null.
     */
    private BaseItem[] mMoveEvents;
    /**
     * true draws timed items as vertical bars over the core hours; false draws every item as a
     * text line.
     */
    private boolean mBarMode;
    private boolean mEventTextColorAlwaysBlack;
    /**
     * mAdjustEventTextColor picks black or white text per item, mDrawEmoticonsBeforeTitle puts an
     * item's emoticon in front of its title, and mDrawEmoticons adds one emoticon per day in the
     * cell's corner.
     */
    private boolean mDrawEmoticons, mAdjustEventTextColor, mDrawEmoticonsBeforeTitle;
    /**
     * Emoticon drawables cached by resource id so each is loaded once; each use sets new bounds
     * before drawing because one drawable can appear in many cells.
     */
    private SparseArray<Drawable> mEmoticons = new SparseArray<>();

    // Measured paddings, sizes and positions used for drawing
    private float mTextSpacingTopBottom, mFontSpaceReduction, mWeekNumberHeight, mPaddingAllDayLinesTop, mPaddingAllDayLine;
    /**
     * Height of "8" in the additional-events paint; only measured when day numbers sit on top,
     * where it positions the "+N" label.
     */
    private float mAdditionalEventsHeight;
    /**
     * Width and height of "88" in the day-number paint, the widest two-digit day; they also size
     * the weather icon and pad the week number.
     */
    protected float mDayNumberWidth, mDayNumberHeight;
    protected float mPaddingTextTop, mPaddingTextLeftRight;
    /**
     * Height of one all-day bar line in bar mode; each line takes this plus mPaddingAllDayLine.
     */
    private float mHeightAllDayLine;
    /**
     * mBarsStartY is the y offset inside a cell where timed bars begin, below the all-day lines;
     * recalculateValuesForBars narrows it for each week row.
     */
    protected float mBarsStartY, mBarsTriangleWidth, mBarsTriangleHeight;
    private float mBarsTrianglePaddingTop, mBarsEventMinHeight;
    private float mPaddingBarsTop;
    protected float mPaddingBarsLeft, mPaddingBarsRight, mBarsTrianglePaddingBetween;
    /**
     * mBarsAllDayPos is the next all-day line to try for the day being drawn; mHandleWidth and
     * mHandleHeight are the date-picker handle size, measured once on the first draw that shows
     * handles.
     */
    private int mBarsAllDayPos, mHandleWidth, mHandleHeight;
    /**
     * Baseline y of the day number inside a cell, set on every draw in drawMonthGrid; drawWeather
     * aligns its icon to it.
     */
    private float mDayNumberPositionVertical;
    private float mPaddingCake;
    protected float mPaddingDayNumber, mPaddingDayNumberText;
    /**
     * mCakeSize is the square icon size (90 percent of text size) and mDrawableSize 80 percent of
     * that; mEmoticonCornerSize is the per-day corner emoticon size; mActionBarHeight shifts
     * rectangles reported to listeners.
     */
    private int mCakeSize, mDrawableSize, mEmoticonCornerSize, mActionBarHeight;

    /**
     * mIndentBars is the horizontal step between overlapping bars when three or more share a time;
     * mWidthForBars is the width of a bar with no overlap.
     */
    protected float mIndentBars, mWidthForBars;

    /**
     * Alpha (0-255) for items in the past when fading is on: 75 in bar mode, and 100 or 150 in
     * text mode depending on whether the theme is dark.
     */
    private int mFadePastEventsAlpha;

    private OnMonthViewChangedListener mMonthViewChangedListener;

    /**
     * Upper bound for the triangle width; the width used is the smaller of this and half the bar
     * width less the gap between triangles.
     */
    protected float mBarsTriangleMaxWidth;

    /**
     * Whether a start time prefixes text lines; the time formats and am/pm strings are only
     * created when this is true.
     */
    private boolean mShowTimes;

    private boolean mFadePastEvents, mTimeFormat24Hours;

    /**
     * Colour of the triangle for items after core hours. The first such item of a day sets it; a
     * later item with another colour switches it to the default additional-events colour, or to
     * its own faded colour when it lies in the past.
     */
    private int mBarsColorTriangleAfterCoreHours;
    private int mBarsColorTriangleBeforeCoreHours;
    /**
     * Per-day flags telling drawEventsForDayAsBars to draw the after and before core-hours
     * triangles; they are reset at the start of each day.
     */
    private boolean mBarsShowTriangleAfterCoreHours, mBarsShowTriangleBeforeCoreHours;
    /**
     * End minute and column count of the previously drawn timed bar, so a lone bar starting
     * exactly there is nudged down by 1 or 2 px to leave a visible seam.
     */
    private int mBarsLastEndMinute;
    private int mBarsLastMaxCol;
    /**
     * Border colour for overlapping bars on the day being drawn; -2 means it has not been chosen
     * yet for this day.
     */
    private int mColorBorderOverlappingEvents;
    /**
     * Grid start (first cell in millis) of the month in focus; scrollVertically compares it with
     * mStartDay to decide which neighbouring month's day numbers use the present colour.
     */
    private long mCurrentMonthStartDay;
    /**
     * Latest current conditions; drawWeather copies their condition and temperature into today's
     * entry of mWeather.
     */
    protected Weather mCurrentWeather;
    /**
     * Handle bitmaps tinted with the selection colour; which of the normal and inverse variants is
     * drawn depends on the handle's column and the layout direction.
     */
    private Bitmap mDatePickerBitmapHandleLeft;
    private Bitmap mDatePickerBitmapHandleLeftInverse;
    private Bitmap mDatePickerBitmapHandleRight;
    private Bitmap mDatePickerBitmapHandleRightInverse;
    private float mDatePickerBorder;
    private int mDatePickerColorSelection;
    /**
     * When true, a tap on a day after the start day moves only the end of the picked range.
     */
    private boolean mDatePickerEndDatePressed;
    /**
     * Last picked julian day, inclusive; onScroll keeps it at or after mDatePickerStartDay while
     * the end handle is dragged.
     */
    private int mDatePickerEndDay;
    /**
     * Hit areas of the two handles, rebuilt on every draw that shows handles and tested in onDown;
     * null until handles have been drawn once.
     */
    private Rect mDatePickerRectHandleLeft;
    private Rect mDatePickerRectHandleRight;
    /**
     * First picked julian day, inclusive; the start handle can only be dragged up to
     * mDatePickerEndDay.
     */
    private int mDatePickerStartDay;
    /**
     * Calendar.DAY_OF_WEEK (1 = Sunday) of the first shown cell, recorded in drawMonthGrid for
     * getColorBorderOverlappingEvents.
     */
    protected int mDayOfWeekFirstShownDay;
    /**
     * Items to draw, expected sorted by start julian day: drawEvents and
     * eventsExistingForJulianDay scan it forward and stop early on that order.
     */
    private List<BaseItem> mEventList;
    /**
     * Cached size of mEventList, 0 when the list is null.
     */
    private int mEventListSize;
    protected int mHeight;
    /**
     * Height of one week row: always a sixth of the view height, even while a seventh, partly
     * hidden row is drawn.
     */
    protected float mHeightPerDay;
    /**
     * Julian day of today, refreshed only in init and initialLoad.
     */
    private int mJulianToday;
    /**
     * Time of the last month change, read by onFling: within 500 ms of a change the fling targets
     * the month just reached instead of one more.
     */
    private long mLastMonthChange;
    /**
     * true when the last scroll step moved towards later weeks (positive distance); snapToWeek
     * then needs only 25 percent of a row to advance.
     */
    private boolean mLastVerticalScrollToTop;
    /**
     * StaticLayout cache indexed like mEventList, sized one larger than the list and replaced in
     * setEvents.
     */
    private StaticLayout[] mLayouts;
    /**
     * Cells (offsets from mStartDay, hidden weekend cells included) where a drag selection started
     * and where it currently ends; the end may lie before the start when dragging backwards.
     */
    private int mMultiDaySelectionEndCell;
    private int mMultiDaySelectionStartCell;
    /**
     * Month index 0-11 of the neighbour month whose day numbers are drawn in the present colour
     * while the grid sits between months; setNextMonth wraps it.
     */
    private int mNextMonth;
    /**
     * Cell count, always rows times 7 including hidden weekend columns, which the draw loops skip.
     */
    protected int mNumberOfCells;
    protected int mNumberOfRows;
    private OnMultiDaysSelectedListener mOnMultiDaysSelectedListener;
    private OnMultiSingleDaysSelectedListener mOnMultiSingleDaysSelectedListener;
    protected OnSingleDaySelectionChangedListener mOnSingleDaySelectionChangedListener;
    /**
     * Time in millis of the day in the top-left cell before translation; all cell numbers are
     * offsets from it, and its time of day carries into reported times.
     */
    protected long mStartDay;
    /**
     * Forecast indexed by days from today, 0 to 7; set through updateWeather.
     */
    protected Weather[] mWeather;
    protected int mWidth;
    /**
     * Width of a bar when several overlap, 70 percent of mWidthForBars.
     */
    protected float mWidthForConcurrentBars;
    /**
     * Text width inside one cell after padding on both sides.
     */
    protected float mWidthForEvents;
    /**
     * Text width for tasks, which also leave room for the checkbox and a third padding.
     */
    protected float mWidthForTasks;
    protected float mWidthPerDay;
    /**
     * Upward pixel shift of the grid, kept in [0, mHeightPerDay) by scrollVertically; a non-zero
     * value draws a seventh row and shifts every y coordinate.
     */
    private float mTranslateY = 0.0F;
    private Paint mPaintLine = new Paint();
    private Paint mPaintDayNumberPresent = new Paint();
    private Paint mPaintDayNumberPast = new Paint();
    private Paint mPaintDayNumberToday = new Paint();
    protected Paint mPaintBG = new Paint();
    private Paint mPaintText = new Paint();
    private Paint mPaintAdditionalEvents = new Paint();
    private Paint mPaintBars = new Paint();
    private Paint mPaintBGToday = new Paint();
    private Paint mPaintBGActive = new Paint();
    private Paint mPaintMultiDaySelection = new Paint();
    private Paint mPaintWeekNumber = new Paint();
    private Paint mPaintBorder = new Paint();
    private Paint mPaintTriangle = new Paint();
    private TextPaint mPaintColoredText = new TextPaint();
    private Rect mBounds = new Rect();
    private Path mPathTriangle = new Path();
    /**
     * The one runnable behind every animated scroll, snap and free fling; init overwrites its
     * distance, speed and mode before it is posted.
     */
    private RunScrollerVertical mRunScrollerVertical = new RunScrollerVertical();
    /**
     * Follows mStartDay through scrollVertically; the julian day read from it on touch up and at
     * scroll end drives event loading.
     */
    private Calendar mCalendarScroller = Calendar.getInstance();
    protected Calendar mCalendarDraw = Calendar.getInstance();
    /**
     * true while RunScrollerVertical animates; onScroll and onFling ignore input, onTouch consumes
     * events the detector leaves, and setEvents skips invalidate.
     */
    private boolean mFlingActive = false;
    /**
     * Set for animated jumps from scrollToDate and for fast flings; drawMonthGrid then skips the
     * month backgrounds, and a targeted scroll keeps its speed without decay until it ends.
     */
    private boolean mFastScroll = false;
    /**
     * Set once a drag has scrolled vertically so the same drag cannot become a multi-day
     * selection; cleared on touch up and when a targeted scroll ends.
     */
    private boolean mManualScrollActive = false;
    /**
     * Set after a double tap so later downs and taps are ignored until init runs again.
     */
    private boolean mDoNotAcceptMoreTaps = false;
    /**
     * true when setEvents could not position bars because mBarsPixelPerMinute was 0; doDraw does
     * it once that value exists.
     */
    protected boolean mComputePositions = false;
    private boolean mMultiDaySelectionActive = false;
    /**
     * Julian day of the tapped (active) day, -1 when none.
     */
    private int mJulianActiveDay = -1;
    /**
     * Days toggled while copying to several days; handed by reference to the listener.
     */
    private List<Integer> mJulianSelectedDays = new ArrayList<>();
    /**
     * Julian day showing the add icon after a tap on an empty day; a second tap there creates an
     * item. -1 when none.
     */
    private int mJulianEventCreationDay = -1;
    /**
     * Day numbers 1-31 as strings, with language-specific digits in right-to-left layouts, so
     * drawing needs no formatting.
     */
    private String[] mDayString = new String[31];
    /**
     * Background colour per weekday, indexed by Calendar.DAY_OF_WEEK - 1 (0 = Sunday).
     */
    protected int[] mColorBGWeekDays = new int[7];
    /**
     * When both copy flags are set with mMoveEvents and no target day chosen, copied items are not
     * drawn as bars; mMultiCopyMoveEvents also turns taps into toggles of mJulianSelectedDays.
     */
    private boolean mCopyMoveEvents = false;
    private boolean mMultiCopyMoveEvents = false;
    /**
     * Date-picker mode: the range background replaces the active-day highlight and taps set the
     * range.
     */
    private boolean mDatePickerActive = false;
    private boolean mDatePickerShowHandles = false;
    /**
     * Which handle a drag moves: 0 none, 1 start handle, 2 end handle; set in onDown, cleared on
     * touch up.
     */
    private int mDatePickerDragMode = 0;
    /**
     * Reused clip rectangle for one text line.
     */
    private Rect mRect = new Rect();
    protected boolean mDisableVerticalScrolling = false;
    protected Context mContext;
    private boolean mRightToLeftLayout;
    private boolean mUseEasternArabicDigits;
    private int mColorAdditionalEventsDefault;
    private int mColorDayNumberToday;
    private int mColorDayNumberActiveToday;
    private int mColorDayNumberActive;
    /**
     * Separate calendar from DateTimeUtil used only for week-of-year numbers.
     */
    private Calendar mCalendarWeek;
    private int mColorMonthGridBGPast;
    private int mColorDisabledEvents;
    protected int mColorBGToday;
    private int mColorBGActive;
    private int mColorBorderOverlappingEventsDefault;
    protected boolean mShowDayNumberOnTop;
    /**
     * Calendar day constant (1 = Sunday ... 7 = Saturday) of the first column.
     */
    private int mWeekStartDay;
    /**
     * Minimum vertical travel for a month fling; the required velocity is 8 times it.
     */
    private float mFlingMinDistanceY;
    private float mFlingMinVelocityY;
    /**
     * Fast-fling thresholds derived from 55 percent of the display height; the required velocity
     * is 10 times it.
     */
    private float mFastFlingMinDistanceY;
    private float mFastFlingMinVelocityY;
    /**
     * Receives every touch from onTouch and calls back into this view's gesture methods.
     */
    protected GestureDetectorCompat mDetector;
    protected float mPaddingWeekNumber;
    protected float mTextFontSpacing;
    private boolean mShowWeekNumbers;
    /**
     * Configured maximum number of all-day lines in bar mode.
     */
    protected int mMaxAllDayLines;
    /**
     * Core hours as minutes after midnight; bars map this window onto the bar area.
     */
    protected int mCoreStartTime;
    protected int mCoreEndTime;
    /**
     * Visible columns: 7 minus one for each hidden Saturday or Sunday.
     */
    protected int mDaysPerRow;
    private boolean mShowSaturday;
    private boolean mShowSunday;
    /**
     * Checkbox drawables tinted black and white once in the constructor.
     */
    protected Drawable mTaskActiveCheckboxBlack;
    private Drawable mTaskInactiveCheckboxBlack;
    private Drawable mTaskActiveCheckboxWhite;
    private Drawable mTaskInactiveCheckboxWhite;
    /**
     * Add icon shown centred in an empty tapped day.
     */
    private Bitmap mNewEventCreationBitmap;
    private float mNewEventCreationBitmapWidth;
    private float mNewEventCreationBitmapHeight;
    /**
     * Setting: in the current month, begin the grid at the current week instead of before the
     * first of the month.
     */
    protected boolean mStartWithCurrentWeek;
    /**
     * Cake icons for birthdays on bars, in black and white.
     */
    private Drawable mCakeBlack;
    private Drawable mCakeWhite;

    /**
     * Callbacks about which period the grid shows.
     */
    public interface OnMonthViewChangedListener {
        /**
         * Receives the first of the month in focus, or today at midnight when that month is the
         * current one.
         */
        void onMonthChanged(Calendar calendar);

        /**
         * Receives the julian day of the first cell and whether today lies within the six weeks
         * starting there.
         */
        void onFirstWeekChanged(int firstJulianDay, boolean todayVisible);
    }

    /**
     * Listener for loading events requests.
     */
    public interface LoadRequestListener {

        /**
         * Called by the month, if events between the given time span
         * need to be loaded for displaying them.
         *
         * @param startDay      First julian day to load events for.
         * @param endDay        Last julian day to load events for.
         * @param innerStartDay First julian day to load events for first.
         * @param innerEndDay   Last julian day to load events for first.
         */
        void onLoadRequest(int startDay, int endDay, int innerStartDay, int innerEndDay);
    }

    /**
     * Called by checkEventLoading without a null check, so init must supply it before initialLoad,
     * scrolling or scrollToDate.
     */
    private LoadRequestListener mLoadRequestListener;

    public interface OnCreateNewEventListener {
        /**
         * Receives the time of the chosen day, taken from mStartDay plus the cell offset, so it
         * carries mStartDay's time of day.
         */
        void onCreateNewEvent(long time);
    }

    private OnCreateNewEventListener mOnCreateNewEventListener;

    public interface OnMultiSingleDaysSelectedListener {
        /**
         * Receives mJulianSelectedDays itself, so later taps change the same list.
         */
        void onMultiSingleDaysSelected(List<Integer> selectedDays);
    }

    /**
     * Reports a contiguous range, giving both the time bounds and the cell bounds of the selection.
     */
    public interface OnMultiDaysSelectedListener {
        /**
         * Cells are offsets from mStartDay and may arrive in either order; the times are already
         * ordered, start before end.
         */
        void onMultiDaysSelected(long startTime, long endTime, int startCell, int endCell);
    }

    public interface OnSingleDaySelectionChangedListener {
        /**
         * On deselection through resetActiveDay, julianDay is 0 and cellRect null; otherwise
         * cellRect is the shared mBounds, overwritten by the next call.
         */
        void onSingleDaySelectionChanged(long time, boolean selected, int julianDay, Rect cellRect);
    }

	/**
	 * Reads theme colours, user settings and resource dimensions once and prepares every paint,
	 * size and icon; nothing here depends on the view size, which setValues reads from the canvas
	 * at draw time.
	 */
	public MonthView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		// In right-to-left layouts columns are mirrored and text is anchored at its right end;
		// digits may also be Eastern Arabic.
		mRightToLeftLayout = getResources().getConfiguration().getLayoutDirection() == LAYOUT_DIRECTION_RTL;
		if (mRightToLeftLayout) {
			mUseEasternArabicDigits = Util.useEasternArabicDigits();
		}

		// One TypedValue is reused for every theme attribute; each resolveAttribute call
		// overwrites it.
		TypedValue typedValue = new TypedValue();

		context.getTheme().resolveAttribute(R.attr.month_additional_events, typedValue, true);
		mColorAdditionalEventsDefault = getResources().getColor(typedValue.resourceId);

		context.getTheme().resolveAttribute(R.attr.month_day_number_today, typedValue, true);
		mColorDayNumberToday = getResources().getColor(typedValue.resourceId);

		context.getTheme().resolveAttribute(R.attr.month_day_number_active_today, typedValue, true);
		mColorDayNumberActiveToday = getResources().getColor(typedValue.resourceId);

		context.getTheme().resolveAttribute(R.attr.month_day_number_active, typedValue, true);
		mColorDayNumberActive = getResources().getColor(typedValue.resourceId);

		mCalendarWeek = DateTimeUtil.getWeekNumberCalendar(mContext);

		int monthTheme = Settings.Themecolor.getTheme(context);

		// Colour for cells outside the month in focus, from the current theme.
		mColorMonthGridBGPast = ThemeUtil.getLastNextMonthColor(context, monthTheme);

		context.getTheme().resolveAttribute(R.attr.disabled_events_tasks, typedValue, true);
		mColorDisabledEvents = getResources().getColor(typedValue.resourceId);

		context.getTheme().resolveAttribute(R.attr.month_grid_dividers, typedValue, true);
		mPaintLine.setColor(getResources().getColor(typedValue.resourceId));
		mPaintLine.setStyle(Paint.Style.STROKE);
		mPaintLine.setStrokeWidth(0);
		mPaintLine.setAntiAlias(true);

		// Condensed face shared by day numbers, week numbers and item text; today's number gets a
		// bold variant.
		Typeface tf = Typeface.create("sans-serif-condensed", Typeface.NORMAL);

		mPaintDayNumberPresent.setAntiAlias(true);
		mPaintDayNumberPresent.setTypeface(tf);
		mPaintDayNumberPresent.setTextSize(getResources().getDimension(R.dimen.month_day_number));

		context.getTheme().resolveAttribute(R.attr.month_day_number_present, typedValue, true);
		mPaintDayNumberPresent.setColor(getResources().getColor(typedValue.resourceId));

		mPaintDayNumberPast.setAntiAlias(true);
		mPaintDayNumberPast.setTypeface(tf);
		mPaintDayNumberPast.setTextSize(getResources().getDimension(R.dimen.month_day_number));

		context.getTheme().resolveAttribute(R.attr.month_day_number_past, typedValue, true);
		mPaintDayNumberPast.setColor(getResources().getColor(typedValue.resourceId));

		mPaintDayNumberToday.setAntiAlias(true);
		mPaintDayNumberToday.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
		mPaintDayNumberToday.setTextSize(getResources().getDimension(R.dimen.month_day_number));
		mPaintDayNumberToday.setColor(mColorDayNumberToday);

		mPaintWeekNumber.setAntiAlias(true);
		mPaintWeekNumber.setTypeface(tf);
		mPaintWeekNumber.setTextSize(getResources().getDimension(R.dimen.month_week_number));

		context.getTheme().resolveAttribute(R.attr.month_week_number, typedValue, true);
		mPaintWeekNumber.setColor(getResources().getColor(typedValue.resourceId));

		// Right alignment makes the x given to drawText the right edge of the text, matching the
		// mirrored x coordinates used in drawMonthGrid.
		if (mRightToLeftLayout) {
			mPaintDayNumberPresent.setTextAlign(Paint.Align.RIGHT);
			mPaintDayNumberPast.setTextAlign(Paint.Align.RIGHT);
			mPaintDayNumberToday.setTextAlign(Paint.Align.RIGHT);
			mPaintWeekNumber.setTextAlign(Paint.Align.RIGHT);
		}

		// Showing times later decides whether the time formats are built.
		mShowTimes = Settings.Month.getMonthShowEventTime(mContext);

		float textSize = getResources().getDimension(R.dimen.month_event_title);

		mPaintText.setAntiAlias(true);
		mPaintText.setTypeface(tf);
		mPaintText.setTextSize(textSize);

		mPaintColoredText.setAntiAlias(true);
		mPaintColoredText.setTypeface(tf);
		mPaintColoredText.setTextSize(textSize);

		mPaintAdditionalEvents.setAntiAlias(true);
		// The "+N" label uses a separate font from assets.
		mPaintAdditionalEvents.setTypeface(Typeface.createFromAsset(context.getAssets(), "RobotoSlab-Regular.ttf"));
		mPaintAdditionalEvents.setTextSize(getResources().getDimension(R.dimen.month_additional_events));

		mPaintBG.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaintBG.setStrokeWidth(1);
		mPaintBG.setAntiAlias(true);

		mColorBGToday = SettingsHelper.Themecolor.getTodayColor(mContext);
		mPaintBGToday.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaintBGToday.setColor(mColorBGToday);
		mPaintBGToday.setStrokeWidth(1);
		mPaintBGToday.setAntiAlias(true);

		mPaintBGActive.setStyle(Paint.Style.FILL_AND_STROKE);
		context.getTheme().resolveAttribute(R.attr.month_bg_active, typedValue, true);
		mColorBGActive = getResources().getColor(typedValue.resourceId);
		mPaintBGActive.setColor(mColorBGActive);
		mPaintBGActive.setStrokeWidth(1);

		mPaintMultiDaySelection.setStyle(Paint.Style.FILL_AND_STROKE);
		// typedValue still holds month_bg_active from above, so the drag selection uses the same
		// colour as the active day.
		mPaintMultiDaySelection.setColor(getResources().getColor(typedValue.resourceId));
		mPaintMultiDaySelection.setStrokeWidth(1);

		mPaintBars.setStyle(Paint.Style.FILL);

		mPaintTriangle.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaintTriangle.setAntiAlias(true);
		mPaintTriangle.setStrokeWidth(1);

		mPaintBorder.setStyle(Paint.Style.STROKE);

		context.getTheme().resolveAttribute(R.attr.month_border_overlapping_events, typedValue, true);
		mColorBorderOverlappingEventsDefault = getResources().getColor(typedValue.resourceId);
		mPaintBorder.setColor(mColorBorderOverlappingEventsDefault);
		mPaintBorder.setStrokeWidth(0.0f);

		// Setting value 0 places day numbers at the top of the cell, anything else at the bottom,
		// which also picks a different padding.
		mShowDayNumberOnTop = Settings.Month.getMonthViewShowDayNumbers(context) == 0;

		mPaddingDayNumber = getResources().getDimension(
			mShowDayNumberOnTop ? R.dimen.month_day_number_padding_left_top : R.dimen.month_day_number_padding_left_bottom);

		mPaddingDayNumberText = getResources().getDimension(R.dimen.month_day_number_text_padding);
		mPaddingTextLeftRight = getResources().getDimension(R.dimen.month_text_padding_left_right);
		mPaddingTextTop = getResources().getDimension(R.dimen.month_text_padding_top);
		mPaddingCake = getResources().getDimension(R.dimen.birthday_cake_padding);

		mHeightAllDayLine = getResources().getDimension(R.dimen.month_height_all_day_line);

		mPaddingAllDayLine = getResources().getDimension(R.dimen.month_all_day_line_padding);
		// At least 2 px between all-day lines.
		if (mPaddingAllDayLine < 2) {
			mPaddingAllDayLine = 2;
		}

		mPaddingAllDayLinesTop = mPaddingTextLeftRight / 2;

		mWeekStartDay = Settings.Time.getWeekStartDay(context);
		// Makes mCalendarDraw's week fields follow the configured first day.
		mCalendarDraw.setFirstDayOfWeek(mWeekStartDay);

		mFlingMinDistanceY = getResources().getDimension(R.dimen.month_fling_min_distance_y);
		// Example: a minimum distance of 20 px requires a velocity above 160 px/s.
		mFlingMinVelocityY = mFlingMinDistanceY * 8;

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();

		// Example: on a 2000 px tall display a fast fling must travel over 1100 px at over 11000
		// px/s.
		mFastFlingMinDistanceY = disp.getHeight() * 0.55f;
		mFastFlingMinVelocityY = mFastFlingMinDistanceY * 10;

		mPathTriangle.setFillType(Path.FillType.EVEN_ODD);

		mDetector = new GestureDetectorCompat(context, this);
		setOnTouchListener(this);

		// Precomputed so drawMonthGrid indexes mDayString[day - 1] per cell.
		for (int i = 0; i < 31; i++) {
			mDayString[i] = mRightToLeftLayout ? Util.getLanguageSpecificDigit(i + 1, mUseEasternArabicDigits) :
				String.valueOf(i + 1);
		}

		// Index 0 is Sunday, matching Calendar.DAY_OF_WEEK - 1.
		mColorBGWeekDays[0] = SettingsHelper.Themecolor.getSundayColor(mContext);
		mColorBGWeekDays[1] = SettingsHelper.Themecolor.getMondayColor(mContext);
		mColorBGWeekDays[2] = SettingsHelper.Themecolor.getTuesdayColor(mContext);
		mColorBGWeekDays[3] = SettingsHelper.Themecolor.getWednesdayColor(mContext);
		mColorBGWeekDays[4] = SettingsHelper.Themecolor.getThursdayColor(mContext);
		mColorBGWeekDays[5] = SettingsHelper.Themecolor.getFridayColor(mContext);
		mColorBGWeekDays[6] = SettingsHelper.Themecolor.getSaturdayColor(mContext);

		int fontSizeNumber = Settings.UiFontsize.getFontMonthNumbers(context);
		int fontSizeWeekNumber = Settings.UiFontsize.getFontMonthWeekNumbers(context);
		int fontSizeText = Settings.UiFontsize.getFontMonthText(context);

		// Font settings are percentages: 120 scales a 30 px size to 36 px, and 100 leaves sizes
		// unchanged.
		if (fontSizeNumber != 100) {

			float size = mPaintDayNumberPresent.getTextSize();
			float compareSize = (float) fontSizeNumber / 100.0f;
			mPaintDayNumberPresent.setTextSize(size * compareSize);

			size = mPaintDayNumberPast.getTextSize();
			mPaintDayNumberPast.setTextSize(size * compareSize);

			size = mPaintDayNumberToday.getTextSize();
			mPaintDayNumberToday.setTextSize(size * compareSize);
		}

		if (fontSizeWeekNumber != 100) {

			float size = mPaintWeekNumber.getTextSize();
			float compareSize = (float) fontSizeWeekNumber / 100.0f;
			mPaintWeekNumber.setTextSize(size * compareSize);
		}

		if (fontSizeText != 100) {

			float size = mPaintText.getTextSize();
			float compareSize = (float) fontSizeText / 100.0f;
			mPaintText.setTextSize(size * compareSize);
			mPaintColoredText.setTextSize(mPaintText.getTextSize());

			size = mPaintAdditionalEvents.getTextSize();
			mPaintAdditionalEvents.setTextSize(size * compareSize);
		}

		// Measured after scaling so sizes match the final font.
		mPaintDayNumberPresent.getTextBounds("88", 0, 2, mBounds);
		mDayNumberHeight = mBounds.height();
		mDayNumberWidth = mBounds.width();

		// The week number is indented by the day-number width plus a resource padding.
		mPaddingWeekNumber = mDayNumberWidth + getResources().getDimension(R.dimen.month_week_number_padding_left);

		mPaintWeekNumber.getTextBounds("8", 0, 1, mBounds);
		mWeekNumberHeight = mBounds.height();

		if (mShowDayNumberOnTop) {
			mPaintAdditionalEvents.getTextBounds("8", 0, 1, mBounds);
			mAdditionalEventsHeight = mBounds.height();
		}

		mFontSpaceReduction = getResources().getDimension(R.dimen.month_text_fontspacing_reduction);
		// Height of one text line per item: font spacing less a resource reduction. Example:
		// spacing 22 and reduction 2 give 20 px.
		mTextFontSpacing = mPaintText.getFontSpacing() - mFontSpaceReduction;

		mPaintText.getTextBounds("A", 0, 1, mBounds);
		// Half the gap between line height and capital height, e.g. (20 - 14) / 2 = 3 px, used to
		// centre text and icons vertically in a line.
		mTextSpacingTopBottom = (mTextFontSpacing - mBounds.height()) / 2;

		mShowWeekNumbers = Settings.Month.getShowWeekNumbers(mContext);
		mMaxAllDayLines = Settings.Month.getMonthViewAllDayLines(mContext);
		mPaddingBarsRight = getResources().getDimension(R.dimen.month_bars_padding_right);
		mPaddingBarsLeft = getResources().getDimension(R.dimen.month_bars_padding_left);
		mPaddingBarsTop = getResources().getDimension(R.dimen.month_bars_padding_top);

		mBarsEventMinHeight = getResources().getDimension(R.dimen.month_bars_event_min_height);
		mBarsEventMinHeight = Math.max(mBarsEventMinHeight, 3);

		// Timed bars start under room for all configured all-day lines. Example: top padding 4,
		// three lines of 10 + 2 and bar padding 3 give 4 + 36 + 3 = 43 px; drawEvents may shrink
		// this per row.
		mBarsStartY = mPaddingAllDayLinesTop + (mMaxAllDayLines * (mHeightAllDayLine + mPaddingAllDayLine)) + mPaddingBarsTop;

		mBarsTriangleHeight = getResources().getDimension(R.dimen.month_bars_triangle_height);
		mBarsTriangleMaxWidth = getResources().getDimension(R.dimen.month_bars_triangle_max_width);
		mBarsTrianglePaddingTop = getResources().getDimension(R.dimen.month_bars_triangle_padding_top);
		mBarsTrianglePaddingBetween = getResources().getDimension(R.dimen.month_bars_triangle_padding_between);

		mCoreStartTime = Settings.Time.getStartTime(mContext);
		mCoreEndTime = Settings.Time.getEndTime(mContext);

		// Starts from a full week; each hidden weekend day removes one column.
		mDaysPerRow = 7;
		mShowSaturday = Settings.Month.getMonthShowSaturday(mContext);
		mShowSunday = Settings.Month.getMonthShowSunday(mContext);

		if (!mShowSaturday) {
			mDaysPerRow--;
		}

		if (!mShowSunday) {
			mDaysPerRow--;
		}

		// Tinted once here; text mode tints the white copies again per item.
		mTaskActiveCheckboxBlack = new BitmapDrawable(getResources(),
			Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_checkbox_mini_active), Color.BLACK, 0, 0));
		mTaskInactiveCheckboxBlack = new BitmapDrawable(getResources(),
			Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_checkbox_mini_inactive), Color.BLACK, 0, 0));
		mTaskActiveCheckboxWhite = new BitmapDrawable(getResources(),
			Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_checkbox_mini_active), Color.WHITE, 0, 0));
		mTaskInactiveCheckboxWhite = new BitmapDrawable(getResources(),
			Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_checkbox_mini_inactive), Color.WHITE, 0, 0));

		// Add icon bitmap adapted to the theme; its size centres it in a cell.
		mNewEventCreationBitmap = Util.getInvertedThemeBitmap(context,
			ContextCompat.getDrawable(context, R.drawable.ic_add_24dp));
		mNewEventCreationBitmapWidth = mNewEventCreationBitmap.getWidth();
		mNewEventCreationBitmapHeight = mNewEventCreationBitmap.getHeight();

		mStartWithCurrentWeek = Settings.Month.getMonthViewStartWith(mContext) == 1;

		// Text colour setting: 1 chooses black or white per item, 2 forces black, any other value
		// leaves white.
		mAdjustEventTextColor = Settings.Ui.getTextColor(mContext) == 1;
		mEventTextColorAlwaysBlack = Settings.Ui.getTextColor(mContext) == 2;

		// Example: text size 30 gives a 27 px cake, a 21 px drawable and 3 px padding, centring
		// the smaller icon in the cake square. This replaces the padding read from resources
		// above.
		mCakeSize = (int) (mPaintText.getTextSize() * 0.9f);
		mDrawableSize = (int) (mCakeSize * 0.8f);
		mPaddingCake = (mCakeSize - mDrawableSize) / 2.0f;

		mCakeBlack = new BitmapDrawable(getResources(),
			Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_cake_18dp), Color.BLACK, 0, 0));
		mCakeWhite = new BitmapDrawable(getResources(),
			Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_cake_18dp), Color.WHITE, 0, 0));

		// Emoticons need the global switch and a non-null view set; otherwise
		// mDrawEmoticonsBeforeTitle stays false and no corner emoticons are drawn.
		if (Settings.UiEmoticons.getEmoticonsEnabled(mContext)) {
			Set<String> set = Settings.UiEmoticons.getEmoticonViews(mContext);

			if (set != null) {
				mDrawEmoticonsBeforeTitle = set.contains(String.valueOf(1));

				mDrawEmoticons = Settings.UiEmoticons.getEmoticonsMonth(mContext);
				if (mDrawEmoticons) {
					mEmoticonCornerSize = (int) getResources().getDimension(R.dimen.month_emoticon_corner_size);
				}
			} else {
				mDrawEmoticons = false;
			}
		} else {
			mDrawEmoticons = false;
		}

		mFadePastEvents = Settings.Ui.getFadePastEvents(mContext);

		// Built only when times are shown; drawEventsForDayAsText reads them only then.
		if (mShowTimes) {
			mTimeFormat24Hours = DateFormat.is24HourFormat(context);
			Locale locale = Locale.getDefault();

			mDateFormatHoursMinutes = new SimpleDateFormat(
				DateTimeUtil.getSimpleDateFormatPatternForTime(mTimeFormat24Hours, true, true, locale.getLanguage()), locale);

			mDateFormatOnlyHours = new SimpleDateFormat(
				DateTimeUtil.getSimpleDateFormatPatternOnlyHours(mTimeFormat24Hours, true, locale.getLanguage()), locale);

			// Lowercased so suffix tests on formatted times compare in lower case.
			mAmString = context.getString(R.string.am).toLowerCase();
			mPmString = context.getString(R.string.pm).toLowerCase();
		}

		// Used by getTouchedRect to move cell rectangles below the action bar.
		mContext.getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true);
		mActionBarHeight = getResources().getDimensionPixelSize(typedValue.resourceId);
	}

    /**
     * Stores mode and listeners, then derives today, the month in focus and the first cell. Must
     * run before initialLoad and before touches, since the load and single-day listeners are
     * called without null checks.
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
        // Today is taken before the calendar is moved to startDay.
        mJulianToday = DateTimeUtil.getJulianDay(calendar);
        calendar.setTimeInMillis(startDay);
        long offset = calendar.getTimeZone().getOffset(startDay);
        if (offset == (-3600000 * 2) || offset == (-3600000 * 3)) {
            // in UTC-2 and UTC-3 the hour is moved to 1 am
            calendar.set(Calendar.HOUR_OF_DAY, 1);
        }
        // The month in focus comes from startDay itself, before the grid start moves back into the
        // previous month.
        mCurrentMonth = calendar.get(Calendar.MONTH);
        mCurrentYear = calendar.get(Calendar.YEAR);

        //check if we want to start with the current week
        mStartDay = getInitialStartDay(calendar);
        // The month's grid start is set to the first cell here, even when getInitialStartDay began
        // with the current week.
        mCurrentMonthStartDay = mStartDay;
        // Re-enables taps blocked by an earlier double tap.
        mDoNotAcceptMoreTaps = false;
    }

    /**
     * copy true marks the action as a copy, false as a move; mMoveEvents non-null turns on move
     * drawing.
     */
    public void setMoveEvents(BaseItem[] moveEvents, boolean copy) {
        mMoveEvents = moveEvents;
        mCopyMoveEvents = copy;
    }

    /**
     * Multi copy lets taps collect several target days in mJulianSelectedDays.
     */
    public void setMoveEventsMultiCopy(BaseItem[] moveEvents, boolean multiCopy) {
        mMoveEvents = moveEvents;
        mMultiCopyMoveEvents = multiCopy;
    }

    /**
     * Stores the picked range and builds tinted handle bitmaps; the active day starts at the range
     * start, and mDatePickerActive switches drawing and taps to range mode.
     */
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

        mJulianActiveDay = mDatePickerStartDay;
        mDatePickerActive = true;
    }

    /**
     * Refreshes today and forces a load request centred on the first cell's julian day, regardless
     * of mLoadedStartDay.
     */
    public void initialLoad() {
        Calendar calendar = Calendar.getInstance();
        mJulianToday = DateTimeUtil.getJulianDay(calendar);

        calendar.setTimeInMillis(mStartDay);
        int julianStartDay = DateTimeUtil.getJulianDay(calendar);

        checkEventLoading(julianStartDay, true);
    }

    /**
     * Starts with the current week only when the setting is on, the month in focus is the current
     * month, and either a create listener is set or the given day of month is today or later; it
     * then also notifies listeners through checkForCurrentMonth. Otherwise it returns the normal
     * month grid start.
     */
    private long getInitialStartDay(Calendar calendar) {
        Calendar now = Calendar.getInstance();
        boolean isCurrentMonth = mCurrentMonth == now.get(Calendar.MONTH) && mCurrentYear == now.get(Calendar.YEAR);
        if (mStartWithCurrentWeek && isCurrentMonth && (mOnCreateNewEventListener != null || calendar.get(Calendar.DAY_OF_MONTH) >= now.get(Calendar.DAY_OF_MONTH))) {
            long time = getFirstDayOfCurrentWeek(now);
            checkForCurrentMonth(time, true, true);
            return time;
        } else {
            return getStartDayForMonth(calendar);
        }
    }

    /**
     * Moves the given calendar back to the first day of its week and returns its time, keeping the
     * time of day. Example: week starting Monday (2), Thursday (5) gives 3, so three days back;
     * Sunday (1) gives -1, wrapped to 6.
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
     * Changes the calendar to the first of its month, then back to a week start, keeping the time
     * of day. Because 0 wraps to 7, a month starting on the week start day begins a full week
     * earlier, so the top row always shows the previous month. Example: Monday start, first on
     * Wednesday (4): 4 - 2 = 2 days back.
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

    /**
     * Switches drawing mode; bar scale is recomputed by setValues on the next draw.
     */
    public void setBarMode(boolean barMode) {
        mBarMode = barMode;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        doDraw(canvas);
    }

    /**
     * Order matters: setValues computes sizes everything else needs, drawMonthGrid sets
     * mCurrentMonthFirstCell and mDayOfWeekFirstShownDay used for bar borders, and deferred bar
     * positions need mBarsPixelPerMinute from setValues.
     */
    protected void doDraw(Canvas canvas) {
        setValues(canvas);

        drawMonthGrid(canvas);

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
        // Recomputed on every draw from the canvas, so size changes need no extra hook.
        mHeight = canvas.getHeight();
        mWidth = canvas.getWidth();

        mWidthPerDay = (float) mWidth / mDaysPerRow;
        // Always a sixth of the height; while scrolled, a seventh row is drawn partly outside the
        // view.
        mHeightPerDay = mHeight / 6f;
        mNumberOfRows = mTranslateY == 0f ? 6 : 7;
        // Multiplied by 7, not mDaysPerRow, because cell indices include hidden weekend days.
        mNumberOfCells = mNumberOfRows * 7;

        if(mBarMode) {
            mEventsPerCell = mMaxAllDayLines;

            // Example: cell 200 px, padding 6, bars start at 43 px and triangle 8 px leave 143 px
            // for bars.
            mHeightForBars = mHeightPerDay - mPaddingDayNumber - mBarsStartY - mBarsTriangleHeight;
            // 80 percent of the space beside the day number, capped at half the cell width.
            mWidthForBars = ((mWidthPerDay - mPaddingWeekNumber - mPaddingBarsRight - mPaddingBarsLeft) * 0.8f);
            if(mWidthForBars > mWidthPerDay / 2f) {
                mWidthForBars = mWidthPerDay / 2f;
            }
            mWidthForConcurrentBars = mWidthForBars * 0.7f;
            // Step between overlapping bars: half the space left beside the day number after the
            // concurrent bar width.
            mIndentBars = (mWidthPerDay - mDayNumberWidth - mPaddingDayNumber - mPaddingBarsRight - mPaddingBarsLeft - mWidthForConcurrentBars) / 2f;
            mBarsStartX = mRightToLeftLayout ? mPaddingBarsRight : mWidthPerDay - mWidthForBars - mPaddingBarsRight;

            // Example: 143 px over core hours 480-1200 (720 min) gives about 0.2 px per minute.
            mBarsPixelPerMinute = mHeightForBars / (mCoreEndTime - mCoreStartTime);
            mBarsTriangleWidth = Math.min((mWidthForBars / 2f) - mBarsTrianglePaddingBetween, mBarsTriangleMaxWidth);

            int currentTheme = Settings.Themecolor.getTheme(mContext);
            // Bars use alpha 75 in both dark and light themes.
            mFadePastEventsAlpha = ThemeUtil.isDarkTheme(currentTheme) ? 75 : 75;

        } else {
            // Example: cell 150 px, day number 20, padding 6 leaves 124 px; with 20 px lines that
            // fits 6 items. The count is never negative.
            float availableHeight = mHeightPerDay - mDayNumberHeight - mPaddingDayNumber;
            if (mShowDayNumberOnTop) {
                availableHeight -= mPaddingDayNumberText;
            }
            mEventsPerCell = (int) Math.max(0, Math.floor(availableHeight / mTextFontSpacing));
            int currentTheme = Settings.Themecolor.getTheme(mContext);
            mFadePastEventsAlpha = ThemeUtil.isDarkTheme(currentTheme) ? 100 : 150;

        }

        // Text width keeps padding on both sides; tasks also leave room for the checkbox and one
        // more padding.
        mWidthForEvents = mWidthPerDay - mPaddingTextLeftRight * 2;
        mWidthForTasks = mWidthPerDay - mPaddingTextLeftRight * 3 - mTaskActiveCheckboxBlack.getIntrinsicWidth();
    }

    /**
     * Moves the bar area up to sit under indexAddHeight all-day lines and recomputes its height
     * and scale; horizontal layout stays unchanged.
     */
    private void recalculateValuesForBars(int indexAddHeight) {
        mBarsStartY = (indexAddHeight * (mHeightAllDayLine + mPaddingAllDayLine)) + mPaddingAllDayLinesTop + mPaddingBarsTop;
        mHeightForBars = mHeightPerDay - mPaddingDayNumber - mBarsStartY - mBarsTriangleHeight;
        mBarsPixelPerMinute = mHeightForBars / (mCoreEndTime - mCoreStartTime);
    }

    /**
     * Draws, in order, weekday column backgrounds, shaded previous- and next-month cells, grid
     * lines, then per cell the active, today, date-picker and drag highlights, the day number, a
     * weather icon and the week number. Cells are walked as rows of 7 including hidden weekend
     * days, which draw nothing while counters still advance.
     */
    protected void drawMonthGrid(Canvas canvas) {

        mPaintBGToday.setColor(mColorBGToday);

        mCalendarDraw.setTimeInMillis(mStartDay);
        int julianDay = DateTimeUtil.getJulianDay(mCalendarDraw);
        int month = mCalendarDraw.get(Calendar.MONTH);
        int year = mCalendarDraw.get(Calendar.YEAR);
        // Length of the month holding the first cell, used to find where the previous month ends.
        int maxDayOfMonth = mCalendarDraw.getActualMaximum(Calendar.DAY_OF_MONTH);
        int currentDayOfMonth = mCalendarDraw.get(Calendar.DAY_OF_MONTH);
        int weekDayCanvas = 0;

        // draw weekday bg
        for (int i = 0; i < 7; i++) {

            // represents current week day (0 = sunday, 1 = monday, ..., 6 = saturday)
            int weekDay = (mWeekStartDay + i - 1);

            // weekDay is 0-based (0 = Sunday); a Monday start (2) with i = 6 gives 7, wrapped to
            // 0, so Sunday takes the last column.
            if (weekDay >= 7) {
                weekDay = weekDay - 7;
            }

            // weekDay + 1 is the Calendar constant, so 7 is Saturday and 1 Sunday; hidden days
            // take no column, so weekDayCanvas does not advance.
            if ((!mShowSaturday && weekDay + 1 == 7) || (!mShowSunday && weekDay + 1 == 1)) {
                continue;
            }

            mPaintBG.setColor(mColorBGWeekDays[weekDay]);

            if (mRightToLeftLayout) {
                // Mirrored: column 0 is the rightmost strip.
                canvas.drawRect(mWidth - ((weekDayCanvas + 1) * mWidthPerDay), 0, mWidth - (weekDayCanvas * mWidthPerDay), mHeight, mPaintBG);
            } else {
                canvas.drawRect(weekDayCanvas * mWidthPerDay, 0, (weekDayCanvas + 1) * mWidthPerDay, mHeight, mPaintBG);
            }

            weekDayCanvas++;
        }

        // Reset so that a fast scroll, which skips the block below, leaves them at -1.
        mCurrentMonthFirstCell = -1;
        mCurrentMonthLastCell = -1;

        if (!mFastScroll) {

            // draw previous month grid bg
            mPaintBG.setColor(mColorMonthGridBGPast);

            // Number of leading cells still in the previous month, 0 when the first cell already
            // lies in the month in focus.
            int prevMonthCells = 0;

            if (month != mCurrentMonth) {

                // Example: first cell on the 28th of a 30-day month gives 3 cells, so no full rows
                // and a 3-column partial row.
                prevMonthCells = maxDayOfMonth - currentDayOfMonth + 1;
                int rest = prevMonthCells % 7;

                if (prevMonthCells / 7 > 0) {
                    canvas.drawRect(0, 0 - mTranslateY, mWidth, (prevMonthCells / 7 * mHeightPerDay) - mTranslateY, mPaintBG);
                }

                if (rest > 0) {

                    int adjustWeekDayCanvas = 0;

                    if (!mShowSaturday || !mShowSunday) {
                        // Subtracts hidden weekend days among those rest columns so the shaded
                        // width covers only visible columns.
                        if (!mShowSaturday && weekDayIsBetween(Calendar.SATURDAY, mWeekStartDay, rest)) {
                            adjustWeekDayCanvas++;
                        }
                        if (!mShowSunday && weekDayIsBetween(Calendar.SUNDAY, mWeekStartDay, rest)) {
                            adjustWeekDayCanvas++;
                        }
                    }

                    rest -= adjustWeekDayCanvas;

                    if (mRightToLeftLayout) {
                        canvas.drawRect(
                                mWidth - (rest * mWidthPerDay),
                                ((prevMonthCells / 7 * mHeightPerDay) - mTranslateY),
                                mWidth,
                                (((prevMonthCells / 7) * mHeightPerDay) + mHeightPerDay) - mTranslateY,
                                mPaintBG);

                    } else {
                        canvas.drawRect(
                                0,
                                ((prevMonthCells / 7 * mHeightPerDay) - mTranslateY),
                                rest * mWidthPerDay,
                                (((prevMonthCells / 7) * mHeightPerDay) + mHeightPerDay) - mTranslateY,
                                mPaintBG);
                    }
                }
            }

            if (prevMonthCells > 0) {
                // From here month, year and maxDayOfMonth describe the month in focus; the helper
                // is given a 1-based month.
                month++;

                if (month == 12) {
                    year++;
                    month = 0;
                }
                maxDayOfMonth = DateTimeUtil.getNumberOfDaysInMonth(month + 1, year);
            }

            int currentMonthFirstCellFirstRowCellNumber;

            if (prevMonthCells != 0) {
                // Index of the first cell after the month in focus. Example: 3 previous cells + 31
                // days = 34. Without previous cells it is the days left in the first cell's month,
                // e.g. a first cell on the 10th of a 30-day month gives 21.
                currentMonthFirstCellFirstRowCellNumber = prevMonthCells + maxDayOfMonth;
            } else {
                currentMonthFirstCellFirstRowCellNumber = maxDayOfMonth - currentDayOfMonth + 1;
            }

            mCurrentMonthFirstCell = prevMonthCells;
            // These bounds let getColorBorderOverlappingEvents tell cells of the month in focus
            // from the others.
            mCurrentMonthLastCell = currentMonthFirstCellFirstRowCellNumber - 1;

            // draw next months grid bg
            if (currentMonthFirstCellFirstRowCellNumber <= mNumberOfCells) {

                int rest = currentMonthFirstCellFirstRowCellNumber % 7;

                int currentMonthFirstCellFirstRowLine = (currentMonthFirstCellFirstRowCellNumber / 7) + 1;

                if (rest == 0) {
                    currentMonthFirstCellFirstRowLine--;
                }

                if (rest > 0) {

                    int adjustWeekDayCanvas = 0;

                    if (!mShowSaturday || !mShowSunday) {
                        // A hidden day counts only when it lies before column rest: its offset
                        // from the week start (7 - start for Saturday, 8 - start for Sunday) must
                        // be below rest.
                        if (!mShowSaturday && weekDayIsBetween(Calendar.SATURDAY, mWeekStartDay, rest + 1) && 7 - mWeekStartDay < rest) {
                            adjustWeekDayCanvas++;
                        }
                        if (!mShowSunday && weekDayIsBetween(Calendar.SUNDAY, mWeekStartDay, rest + 1) && 1 - mWeekStartDay + 7 < rest) {
                            adjustWeekDayCanvas++;
                        }
                    }

                    rest -= adjustWeekDayCanvas;

                    if (mRightToLeftLayout) {
                        canvas.drawRect(0, ((currentMonthFirstCellFirstRowLine - 1) * mHeightPerDay) - mTranslateY, // topleft
                                mWidth - rest * mWidthPerDay, (currentMonthFirstCellFirstRowLine * mHeightPerDay) - mTranslateY, mPaintBG); // bottomright
                    } else {
                        canvas.drawRect(rest * mWidthPerDay, ((currentMonthFirstCellFirstRowLine - 1) * mHeightPerDay) - mTranslateY, // topleft
                                mWidth, (currentMonthFirstCellFirstRowLine * mHeightPerDay) - mTranslateY, mPaintBG); // bottomright
                    }
                }

                // Whole rows are shaded only when rows remain below the partial one.
                if (currentMonthFirstCellFirstRowLine < mNumberOfRows) {
                    canvas.drawRect(0, (currentMonthFirstCellFirstRowLine * mHeightPerDay) - mTranslateY,
                            mWidth, (mNumberOfRows * mHeightPerDay) - mTranslateY, mPaintBG);
                }
            }
        }

        // (vertical lines + horizontal lines) * (x and y of start and end point)
        float[] linePoints = new float[(mDaysPerRow + mNumberOfRows - 2) * 4];
        // For 7 columns and 6 rows the array holds (6 + 5) * 4 = 44 floats; the first loop fills
        // the vertical lines, the second the horizontal ones, offset by mTranslateY.
        float nextX = 0;
        for (int i = 0; i < ((mDaysPerRow - 1) * 4); i += 4) {
            nextX += mWidthPerDay;
            linePoints[i] = nextX;
            linePoints[i + 1] = 0;
            linePoints[i + 2] = nextX;
            linePoints[i + 3] = mHeight;
        }

        float nextY = 0 - mTranslateY;
        for (int i = (mDaysPerRow - 1) * 4; i < (((mDaysPerRow - 1) * 4) + ((mNumberOfRows - 1) * 4)); i += 4) {
            nextY += mHeightPerDay;
            linePoints[i] = 0;
            linePoints[i + 1] = nextY;
            linePoints[i + 2] = mWidth;
            linePoints[i + 3] = nextY;
        }

        // draw the lines
        canvas.drawLines(linePoints, mPaintLine);

        float yPosWeek;
        mCalendarDraw.setTimeInMillis(mStartDay);
        int dayNumber = mCalendarDraw.get(Calendar.DAY_OF_MONTH);
        int monthNew = mCalendarDraw.get(Calendar.MONTH);
        int yearNew = mCalendarDraw.get(Calendar.YEAR);
        int maxDayOfMonthNew = mCalendarDraw.getActualMaximum(Calendar.DAY_OF_MONTH);

        // weekDay now counts Calendar days 1-7 along the cells; its first value is stored for
        // getColorBorderOverlappingEvents.
        int weekDay = mDayOfWeekFirstShownDay = mCalendarDraw.get(Calendar.DAY_OF_WEEK);

        // week
        mCalendarWeek.setTimeInMillis(mStartDay);
        int currentWeek = mCalendarWeek.get(Calendar.WEEK_OF_YEAR);
        int maxWeek = mCalendarWeek.getActualMaximum(Calendar.WEEK_OF_YEAR);

        // Bar mode puts the day number under the all-day lines when on top, and places the week
        // number at the opposite edge of the cell from the day number.
        if (mBarMode) {
            mDayNumberPositionVertical = mShowDayNumberOnTop ?
                    (mHeightAllDayLine + mPaddingAllDayLine - 1) * mMaxAllDayLines + mPaddingAllDayLinesTop + mDayNumberHeight + mPaddingDayNumber :
                    (mHeightPerDay - mPaddingDayNumber);

            if (mShowDayNumberOnTop) {
                yPosWeek = mHeightPerDay - mPaddingDayNumber;
            } else {
                yPosWeek = ((mHeightAllDayLine + mPaddingAllDayLine) * mMaxAllDayLines) + mPaddingAllDayLinesTop + mPaddingBarsTop + mWeekNumberHeight + 1;
            }

        } else {
            mDayNumberPositionVertical = mShowDayNumberOnTop ?
                    mDayNumberHeight + mPaddingDayNumber :
                    (mHeightPerDay - mPaddingDayNumber);

            if (mShowDayNumberOnTop) {
                yPosWeek = mWeekNumberHeight + mPaddingDayNumber;
            } else {
                yPosWeek = mHeightPerDay - mPaddingDayNumber;
            }
        }

        for (int i = 0; i < mNumberOfCells; i++) {

            // Row and raw column of cell i; hidden days still take an index.
            int row = i / 7;
            int dayOfWeek = i % 7;

            // 1 px insets on inner edges keep highlight rectangles off the grid lines; rows also
            // start 1 px below their line.
            int paddingLeft = (dayOfWeek == 0) ? 0 : 1;
            int paddingRight = (dayOfWeek == (mDaysPerRow - 1)) ? 0 : -1;
            int paddingBottom = (row == (mNumberOfRows - 1)) ? 0 : -1;

            boolean continueLoop = false;
            // Calendar weekDay 7 is Saturday and 1 Sunday; a hidden day skips all drawing but
            // still runs the counter updates at the loop end.
            if (!mShowSaturday && weekDay == 7) {
                continueLoop = true;
            }

            if (!mShowSunday && weekDay == 1) {
                continueLoop = true;
            }

            if (!continueLoop) {

                // Visible column. Example: Monday start with Saturday hidden, raw column 6
                // (Sunday): Saturday lies within the first 7 days, so the column becomes 5.
                int adjustDayOfWeek = dayOfWeek;

                if (!mShowSaturday || !mShowSunday) {
                    int newWeekDayAdjust = 0;
                    if (!mShowSaturday && weekDayIsBetween(Calendar.SATURDAY, mWeekStartDay, dayOfWeek + 1)) {
                        newWeekDayAdjust++;
                    }
                    if (!mShowSunday && weekDayIsBetween(Calendar.SUNDAY, mWeekStartDay, dayOfWeek + 1)) {
                        newWeekDayAdjust++;
                    }
                    adjustDayOfWeek = adjustDayOfWeek - newWeekDayAdjust;
                }

                boolean multiSelected;
                // The selection may have been dragged in either direction, so both orders count.
                if (mMultiDaySelectionActive &&
                        ((i >= mMultiDaySelectionStartCell && i <= mMultiDaySelectionEndCell) ||
                                (i >= mMultiDaySelectionEndCell && i <= mMultiDaySelectionStartCell))) {
                    multiSelected = true;
                } else {
                    multiSelected = false;
                }

                // active, selected or today
                if (julianDay == mJulianActiveDay || julianDay == mJulianToday || mJulianSelectedDays.contains(julianDay)) {

                    // active day
                    int main = mPaintDayNumberPresent.getColor();
                    // In date-picker mode the active highlight is left out; the range background
                    // below takes its place.
                    if (((julianDay == mJulianActiveDay || mJulianSelectedDays.contains(julianDay)) && !mDatePickerActive)) {
                        mPaintDayNumberPresent.setColor(mColorDayNumberActive);
                        if (mRightToLeftLayout) {
                            canvas.drawRect(
                                    mWidth - (adjustDayOfWeek + 1) * mWidthPerDay - paddingRight, row * mHeightPerDay - mTranslateY + 1,
                                    mWidth - (adjustDayOfWeek * mWidthPerDay) - paddingLeft, ((row + 1) * mHeightPerDay) - mTranslateY + paddingBottom,
                                    mPaintBGActive);
                        } else {
                            canvas.drawRect(
                                    adjustDayOfWeek * mWidthPerDay + paddingLeft, row * mHeightPerDay - mTranslateY + 1,
                                    ((adjustDayOfWeek + 1) * mWidthPerDay) + paddingRight, ((row + 1) * mHeightPerDay) - mTranslateY + paddingBottom,
                                    mPaintBGActive);
                        }
                    } else if (julianDay == mJulianToday) { // today
                        if (mRightToLeftLayout) {
                            canvas.drawRect(
                                    mWidth - (adjustDayOfWeek + 1) * mWidthPerDay - paddingRight, row * mHeightPerDay - mTranslateY + 1,
                                    mWidth - (adjustDayOfWeek * mWidthPerDay) - paddingLeft, ((row + 1) * mHeightPerDay) - mTranslateY + paddingBottom,
                                    mPaintBGToday);
                        } else {
                            canvas.drawRect(
                                    adjustDayOfWeek * mWidthPerDay + paddingLeft, row * mHeightPerDay - mTranslateY + 1,
                                    ((adjustDayOfWeek + 1) * mWidthPerDay) + paddingRight, ((row + 1) * mHeightPerDay) - mTranslateY + paddingBottom,
                                    mPaintBGToday);
                        }
                    }

                    // The add icon is centred in the cell.
                    if (julianDay == mJulianEventCreationDay && !mDatePickerActive) {

                        if (mRightToLeftLayout) {
                            canvas.drawBitmap(
                                    mNewEventCreationBitmap,
                                    mWidth - ((adjustDayOfWeek) * mWidthPerDay) - mWidthPerDay + (mWidthPerDay - mNewEventCreationBitmapWidth) / 2f,
                                    (row * mHeightPerDay) - mTranslateY + (mHeightPerDay - mNewEventCreationBitmapHeight) / 2f,
                                    null);
                        } else {
                            canvas.drawBitmap(
                                    mNewEventCreationBitmap,
                                    (adjustDayOfWeek * mWidthPerDay) + (mWidthPerDay - mNewEventCreationBitmapWidth) / 2f,
                                    (row * mHeightPerDay) - mTranslateY + (mHeightPerDay - mNewEventCreationBitmapHeight) / 2f,
                                    null);
                        }
                    }

                    // datePicker
                    if (mDatePickerActive && julianDay >= mDatePickerStartDay && julianDay <= mDatePickerEndDay) {
                        // White underlay plus translucent selection colour, see drawDatePickerBG.
                        if (mRightToLeftLayout) {
                            drawDatePickerBG(canvas,
                                    mWidth - (adjustDayOfWeek + 1) * mWidthPerDay - paddingRight, row * mHeightPerDay - mTranslateY + 1,
                                    mWidth - (adjustDayOfWeek * mWidthPerDay) - paddingLeft, ((row + 1) * mHeightPerDay) - mTranslateY + paddingBottom);

                        } else {
                            drawDatePickerBG(canvas,
                                    adjustDayOfWeek * mWidthPerDay + paddingLeft, row * mHeightPerDay - mTranslateY + 1,
                                    ((adjustDayOfWeek + 1) * mWidthPerDay) + paddingRight, ((row + 1) * mHeightPerDay) - mTranslateY + paddingBottom);
                        }
                    }

                    // multi day selection
                    if (mMultiDaySelectionActive) {
                        // The drag selection is painted over today's and the active background.
                        if (multiSelected) {
                            if (mRightToLeftLayout) {
                                canvas.drawRect(
                                        mWidth - (adjustDayOfWeek + 1) * mWidthPerDay, row * mHeightPerDay - mTranslateY + 1,
                                        mWidth - (adjustDayOfWeek * mWidthPerDay), ((row + 1) * mHeightPerDay) - mTranslateY + paddingBottom,
                                        mPaintMultiDaySelection);
                            } else {
                                canvas.drawRect(
                                        adjustDayOfWeek * mWidthPerDay, row * mHeightPerDay - mTranslateY + 1,
                                        (adjustDayOfWeek + 1) * mWidthPerDay, ((row + 1) * mHeightPerDay) - mTranslateY + paddingBottom,
                                        mPaintMultiDaySelection);
                            }
                        }
                    }

                    // draw number
                    if (julianDay == mJulianToday) {

                        // Today's number colour: active-today inside the picked range, the normal
                        // today colour when not active or in picker mode, the active colour when
                        // active, selected or inside the drag selection.
                        if (mDatePickerActive && julianDay >= mDatePickerStartDay && julianDay <= mDatePickerEndDay && (!mMultiDaySelectionActive || !multiSelected)) {
                            mPaintDayNumberToday.setColor(mColorDayNumberActiveToday);
                        } else if ((julianDay != mJulianActiveDay && !mJulianSelectedDays.contains(julianDay)) || mDatePickerActive) {
                            if (!mMultiDaySelectionActive || !multiSelected) {
                                mPaintDayNumberToday.setColor(mColorDayNumberToday);
                            } else {
                                mPaintDayNumberToday.setColor(mColorDayNumberActive);
                            }
                        } else {
                            mPaintDayNumberToday.setColor(mColorDayNumberActive);
                        }

                        if (mRightToLeftLayout) {
                            // In right-to-left layouts x is the cell's right edge minus padding,
                            // matching the right-aligned paint.
                            canvas.drawText(mDayString[dayNumber - 1],
                                    mWidth - (adjustDayOfWeek * mWidthPerDay) - mPaddingDayNumber,
                                    row * mHeightPerDay - mTranslateY + mDayNumberPositionVertical,
                                    mPaintDayNumberToday);

                        } else {
                            canvas.drawText(mDayString[dayNumber - 1],
                                    (adjustDayOfWeek * mWidthPerDay) + mPaddingDayNumber,
                                    row * mHeightPerDay - mTranslateY + mDayNumberPositionVertical,
                                    mPaintDayNumberToday);
                        }
                    } else {
                        if (mRightToLeftLayout) {
                            canvas.drawText(mDayString[dayNumber - 1],
                                    mWidth - (adjustDayOfWeek * mWidthPerDay) - mPaddingDayNumber,
                                    row * mHeightPerDay - mTranslateY + mDayNumberPositionVertical,
                                    mPaintDayNumberPresent);
                        } else {
                            canvas.drawText(mDayString[dayNumber - 1],
                                    (adjustDayOfWeek * mWidthPerDay) + mPaddingDayNumber,
                                    row * mHeightPerDay - mTranslateY + mDayNumberPositionVertical,
                                    mPaintDayNumberPresent);
                        }
                    }

                    // reset original color
                    mPaintDayNumberPresent.setColor(main);

                } else {

                    // datePicker
                    if (mDatePickerActive && julianDay >= mDatePickerStartDay && julianDay <= mDatePickerEndDay) {
                        if (mRightToLeftLayout) {
                            drawDatePickerBG(canvas,
                                    mWidth - (adjustDayOfWeek + 1) * mWidthPerDay - paddingRight, row * mHeightPerDay - mTranslateY + 1,
                                    mWidth - (adjustDayOfWeek * mWidthPerDay) - paddingLeft, ((row + 1) * mHeightPerDay) - mTranslateY + paddingBottom);
                        } else {
                            drawDatePickerBG(canvas,
                                    adjustDayOfWeek * mWidthPerDay + paddingLeft, row * mHeightPerDay - mTranslateY + 1,
                                    ((adjustDayOfWeek + 1) * mWidthPerDay) + paddingRight, ((row + 1) * mHeightPerDay) - mTranslateY + paddingBottom);
                        }

                    }

                    // multi day selection
                    if (mMultiDaySelectionActive) {
                        if (multiSelected) {
                            if (mRightToLeftLayout) {
                                canvas.drawRect(
                                        mWidth - (adjustDayOfWeek + 1) * mWidthPerDay, row * mHeightPerDay - mTranslateY + 1,
                                        mWidth - (adjustDayOfWeek * mWidthPerDay), ((row + 1) * mHeightPerDay) - mTranslateY + paddingBottom,
                                        mPaintMultiDaySelection);
                            } else {
                                canvas.drawRect(
                                        adjustDayOfWeek * mWidthPerDay, row * mHeightPerDay - mTranslateY + 1,
                                        (adjustDayOfWeek + 1) * mWidthPerDay, ((row + 1) * mHeightPerDay) - mTranslateY + paddingBottom,
                                        mPaintMultiDaySelection);
                            }
                        }
                    }

                    // draw number
                    if (monthNew != mCurrentMonth && monthNew != mNextMonth) {
                        // Days of neither the month in focus nor mNextMonth use the dimmer past
                        // paint.
                        if (mRightToLeftLayout) {
                            canvas.drawText(mDayString[dayNumber - 1],
                                    mWidth - (adjustDayOfWeek * mWidthPerDay) - mPaddingDayNumber,
                                    row * mHeightPerDay - mTranslateY + mDayNumberPositionVertical,
                                    mPaintDayNumberPast);
                        } else {
                            canvas.drawText(mDayString[dayNumber - 1],
                                    (adjustDayOfWeek * mWidthPerDay) + mPaddingDayNumber,
                                    row * mHeightPerDay - mTranslateY + mDayNumberPositionVertical,
                                    mPaintDayNumberPast);
                        }
                    } else {
                        if (mRightToLeftLayout) {
                            canvas.drawText(mDayString[dayNumber - 1],
                                    mWidth - (adjustDayOfWeek * mWidthPerDay) - mPaddingDayNumber,
                                    row * mHeightPerDay - mTranslateY + mDayNumberPositionVertical,
                                    mPaintDayNumberPresent);
                        } else {
                            canvas.drawText(mDayString[dayNumber - 1],
                                    (adjustDayOfWeek * mWidthPerDay) + mPaddingDayNumber,
                                    row * mHeightPerDay - mTranslateY + mDayNumberPositionVertical,
                                    mPaintDayNumberPresent);
                        }
                    }
                }

                // true means the icon took the week-number position: always in bar mode, and in
                // text mode when the cell is too narrow for both.
                boolean weatherDrawn = drawWeather(canvas, row, adjustDayOfWeek, julianDay);

                // Week numbers appear only in the first visible column of each row.
                if (adjustDayOfWeek == 0 && mShowWeekNumbers) {

                    // Text mode skips the week number when the icon took its place; bar mode draws
                    // it at the other edge of the cell.
                    if (!weatherDrawn || (weatherDrawn && mBarMode)) {
                        if (mBarMode) {
                            if (mRightToLeftLayout) {
                                canvas.drawText(Util.getLanguageSpecificDigit(currentWeek, mUseEasternArabicDigits),
                                        mWidth - (adjustDayOfWeek * mWidthPerDay) - mPaddingDayNumber,
                                        row * mHeightPerDay - mTranslateY + yPosWeek,
                                        mPaintWeekNumber);

                            } else {
                                canvas.drawText(String.valueOf(currentWeek),
                                        mPaddingDayNumber,
                                        row * mHeightPerDay - mTranslateY + yPosWeek,
                                        mPaintWeekNumber);
                            }
                        } else {

                            if (mRightToLeftLayout) {
                                canvas.drawText(Util.getLanguageSpecificDigit(currentWeek, mUseEasternArabicDigits),
                                        mWidth - (adjustDayOfWeek * mWidthPerDay) - mPaddingDayNumber - mPaddingWeekNumber,
                                        row * mHeightPerDay - mTranslateY + yPosWeek,
                                        mPaintWeekNumber);
                            } else {
                                canvas.drawText(String.valueOf(currentWeek),
                                        mPaddingDayNumber + mPaddingWeekNumber,
                                        row * mHeightPerDay - mTranslateY + yPosWeek,
                                        mPaintWeekNumber);
                            }

                        }
                    }

                    // Advanced once per row, at the first visible column.
                    currentWeek++;
                    if (currentWeek > maxWeek) {
                        currentWeek = 1;
                    }
                }
            }

            // recalculate
            dayNumber++;
            // Moves all counters to the next cell, rolling over to day 1 of the next month and,
            // after December, the next year.
            julianDay++;
            weekDay++;
            if (weekDay > 7) {
                weekDay = weekDay - 7;
            }
            if (dayNumber > maxDayOfMonthNew) {
                monthNew++;
                if (monthNew == 12) {
                    yearNew++;
                    monthNew = 0;
                }
                maxDayOfMonthNew = DateTimeUtil.getNumberOfDaysInMonth(monthNew + 1, yearNew);
                dayNumber = 1;
            }
        }
    }

    /**
     * Paints white, then the selection colour at alpha 60, so the tint looks the same on any
     * weekday colour. Leaves mPaintBGActive in fill style with that colour;
     * drawDatePickerSelectionBorderAndHandles switches it to stroke.
     */
    private void drawDatePickerBG(Canvas canvas, float left, float top, float right, float bottom) {
        mPaintBGActive.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintBGActive.setStrokeWidth(1f);
        mPaintBGActive.setColor(Color.WHITE);
        canvas.drawRect(left, top, right, bottom, mPaintBGActive);
        mPaintBGActive.setColor(mDatePickerColorSelection);
        mPaintBGActive.setAlpha(60);
        canvas.drawRect(left, top, right, bottom, mPaintBGActive);
    }

    /**
     * Maps a raw column (0-6 from the week start) to a visible column by subtracting a hidden
     * Saturday or Sunday that falls at or before it.
     */
    private int getVisibleColumn(int dayOfWeek) {
        int col = dayOfWeek;
        if (!mShowSaturday && weekDayIsBetween(Calendar.SATURDAY, mWeekStartDay, dayOfWeek + 1)) {
            col--;
        }
        if (!mShowSunday && weekDayIsBetween(Calendar.SUNDAY, mWeekStartDay, dayOfWeek + 1)) {
            col--;
        }
        return col;
    }

    /**
     * Outlines the picked range row by row along its outer shape and places the two drag handles
     * at its ends, storing their rectangles for onDown. Needs initDatePicker to have run so the
     * bitmaps exist.
     */
    private void drawDatePickerSelectionBorderAndHandles(Canvas canvas) {
        mPaintBGActive.setStyle(Paint.Style.STROKE);
        mPaintBGActive.setStrokeWidth(mDatePickerBorder);
        mPaintBGActive.setColor(mDatePickerColorSelection);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mStartDay);
        int julianStartDay = DateTimeUtil.getJulianDay(calendar);

        // Row and column come from dividing by 7; the column then drops hidden weekend days. For
        // example, a start day 10 days after the first cell lands in row 1, raw column 3.
        int julianStartDayInView = mDatePickerStartDay - julianStartDay;
        int startDayRow = julianStartDayInView / 7;
        int startDayCol = getVisibleColumn(julianStartDayInView % 7);

        int julianEndDayInView = mDatePickerEndDay - julianStartDay;
        int endDayRow = julianEndDayInView / 7;
        int endDayCol = getVisibleColumn(julianEndDayInView % 7);

        // Half the stroke width moves outer-edge lines inward so the whole stroke stays inside the
        // cells.
        float borderOffset = mDatePickerBorder / 2f;
        int startCol;
        int endCol;
        float offsetLeft;
        float offsetRight;

        // Each row gets a left and a right edge; the first and last rows may be partial, middle
        // rows span all visible columns.
        for (int row = startDayRow; row <= endDayRow; row++) {
            if (row > startDayRow) {
                startCol = 0;
            } else {
                startCol = startDayCol;
            }
            if (row == endDayRow) {
                endCol = endDayCol;
            } else {
                endCol = mDaysPerRow - 1;
            }

            if (startCol == 0) {
                offsetLeft = borderOffset;
            } else {
                offsetLeft = 0;
            }

            if (endCol == mDaysPerRow - 1) {
                offsetRight = borderOffset;
            } else {
                offsetRight = 0;
            }

            if (mRightToLeftLayout) {
                canvas.drawLine(mWidth - startCol * mWidthPerDay - offsetLeft, mHeightPerDay * row - mTranslateY, mWidth - startCol * mWidthPerDay - offsetLeft, mHeightPerDay * (row + 1) - mTranslateY, mPaintBGActive);
                canvas.drawLine(mWidth - (endCol + 1) * mWidthPerDay + offsetRight, mHeightPerDay * row - mTranslateY, mWidth - (endCol + 1) * mWidthPerDay + offsetRight, mHeightPerDay * (row + 1) - mTranslateY, mPaintBGActive);
            } else {
                canvas.drawLine(mWidthPerDay * startCol + offsetLeft, mHeightPerDay * row - mTranslateY, mWidthPerDay * startCol + offsetLeft, mHeightPerDay * (row + 1) - mTranslateY, mPaintBGActive);
                canvas.drawLine(mWidthPerDay * (endCol + 1) - offsetRight, mHeightPerDay * row - mTranslateY, mWidthPerDay * (endCol + 1) - offsetRight, mHeightPerDay * (row + 1) - mTranslateY, mPaintBGActive);
            }


            // firstLineCol marks the top edge over the start row, and over the next row up to the
            // column before the start column when the start is not in column 0; topLineCol does
            // the same for bottom edges around the end row.
            int firstLineCol = -1;
            if (((row <= startDayRow + 1)) && (row <= startDayRow || startDayCol != 0)) {
                if (row > startDayRow) {
                    firstLineCol = startDayCol - 1;
                } else {
                    firstLineCol = endCol;
                }
            }
            int topLineCol = -1;
            if (((row >= endDayRow - 1)) && (row >= endDayRow || endDayCol != mDaysPerRow - 1)) {
                if (row < endDayRow) {
                    topLineCol = endDayCol + 1;
                } else {
                    topLineCol = startCol;
                }
            }

            if (firstLineCol != -1) {
                if (mRightToLeftLayout) {
                    canvas.drawLine(mWidth - (firstLineCol + 1) * mWidthPerDay, mHeightPerDay * row - mTranslateY + borderOffset, mWidth - startCol * mWidthPerDay, mHeightPerDay * row - mTranslateY + borderOffset, mPaintBGActive);

                } else {

                    canvas.drawLine(startCol * mWidthPerDay, mHeightPerDay * row - mTranslateY + borderOffset, (firstLineCol + 1) * mWidthPerDay, mHeightPerDay * row - mTranslateY + borderOffset, mPaintBGActive);
                }
            }
            if (topLineCol != -1) {
                if (mRightToLeftLayout) {
                    canvas.drawLine(mWidth - (endCol + 1) * mWidthPerDay, mHeightPerDay * (row + 1) - mTranslateY - borderOffset, mWidth - topLineCol * mWidthPerDay, mHeightPerDay * (row + 1) - mTranslateY - borderOffset, mPaintBGActive);

                } else {
                    canvas.drawLine(topLineCol * mWidthPerDay, mHeightPerDay * (row + 1) - mTranslateY - borderOffset, (endCol + 1) * mWidthPerDay, mHeightPerDay * (row + 1) - mTranslateY - borderOffset, mPaintBGActive);
                }
            }
        }


        if (mDatePickerShowHandles) {
            // Handle size is read once from the bitmap scaled to the canvas density.
            if (mHandleWidth == 0) {
                mHandleWidth = mDatePickerBitmapHandleLeft.getScaledWidth(canvas);
                mHandleHeight = mDatePickerBitmapHandleLeft.getScaledHeight(canvas);
            }
            //Calculate handle positions
            int leftX;
            if (mRightToLeftLayout) {
                leftX = Math.round(mWidth - startDayCol * mWidthPerDay - mHandleWidth / 3.833f);
            } else {
                leftX = Math.round(mWidthPerDay * startDayCol - mHandleWidth / 1.37f);
            }

            if (startDayCol == 0) {
                if (mRightToLeftLayout) {
                    leftX = (int) (leftX - mHandleWidth / 2.2f);
                } else {
                    leftX = (int) (leftX + mHandleWidth / 2.2f);
                }
            }

            int leftY = Math.round(mHeightPerDay * startDayRow - mTranslateY - mHandleHeight / 2f);
            // A start handle in the top row is pushed down so it stays inside the view.
            if (startDayRow == 0) {
                leftY = leftY + Math.round(mHandleHeight / 6.2f);
            }

            mDatePickerRectHandleLeft = new Rect(leftX, leftY, leftX + mHandleWidth, leftY + mHandleHeight);

            int rightX;
            if (mRightToLeftLayout) {
                rightX = Math.round(mWidth - (endDayCol + 1) * mWidthPerDay - mHandleWidth / 1.37f);
            } else {
                rightX = Math.round((endDayCol + 1) * mWidthPerDay - mHandleWidth / 3.833f);
            }
            if (endDayCol == mDaysPerRow - 1) {
                if (mRightToLeftLayout) {
                    rightX = (int) (rightX + mHandleWidth / 2.2f);
                } else {
                    rightX = (int) (rightX - mHandleWidth / 2.2f);
                }
            }
            int rightY = Math.round(mHeightPerDay * (endDayRow + 1) - mTranslateY - mHandleHeight / 2f);
            // Row 5 is the last full row when unscrolled and row 6 when scrolled; an end handle
            // there is pushed up so it stays inside the view.
            if (endDayRow > 5 || (endDayRow == 5 && mTranslateY == 0f)) {
                rightY = rightY - Math.round(mHandleHeight / 6.2f);
            }
            mDatePickerRectHandleRight = new Rect(rightX, rightY, rightX + mHandleWidth, rightY + mHandleHeight);

            // In column 0 (and for the end handle in the last column) the other bitmap variant is
            // used, swapped in right-to-left layouts.
            if (startDayCol == 0) {
                canvas.drawBitmap(mRightToLeftLayout ? mDatePickerBitmapHandleLeft : mDatePickerBitmapHandleLeftInverse, mDatePickerRectHandleLeft.left, mDatePickerRectHandleLeft.top, null);
            } else {
                canvas.drawBitmap(mRightToLeftLayout ? mDatePickerBitmapHandleLeftInverse : mDatePickerBitmapHandleLeft, mDatePickerRectHandleLeft.left, mDatePickerRectHandleLeft.top, null);
            }
            if (endDayCol == mDaysPerRow - 1) {
                canvas.drawBitmap(mRightToLeftLayout ? mDatePickerBitmapHandleRight : mDatePickerBitmapHandleRightInverse, mDatePickerRectHandleRight.left, mDatePickerRectHandleRight.top, null);
            } else {
                canvas.drawBitmap(mRightToLeftLayout ? mDatePickerBitmapHandleRightInverse : mDatePickerBitmapHandleRight, mDatePickerRectHandleRight.left, mDatePickerRectHandleRight.top, null);
            }

        }
    }

    /**
     * Walks every cell in order and, because mEventList is sorted by start day, moves one index
     * forward to find each day's item range [startIndex, endIndex]. slot counts visible columns
     * only and restarts each row, while firstJulianDay advances for every cell.
     */
    protected void drawEvents(Canvas canvas) {
        int dayOfWeek;
        int startIndex = 0;
        int endIndex;
        int slot = 0;

        mCalendarDraw.setTimeInMillis(mStartDay);
        int firstJulianDay = DateTimeUtil.getJulianDay(mCalendarDraw);

        if (mEventList == null || mEventListSize <= 0) {
            return;
        }

        for (int dayNumber = 0; dayNumber < mNumberOfCells; dayNumber++) {
            dayOfWeek = dayNumber % 7;

            if (dayOfWeek == 0) {
                // A new table per row: multi-day reservations last only to the row end.
                mAllDaySlots = new String[7][mEventsPerCell];
                slot = 0;
            }

            if (!(mShowSaturday && mShowSunday)) {
                int day = mWeekStartDay + dayOfWeek;
                if (day > 7) {
                    day -= 7;
                }
                // Hidden weekend day: advance the date but not the visible column.
                if ((!mShowSaturday && day == 7) || (!mShowSunday && day == 1)) {
                    firstJulianDay++;
                    continue;
                }
            }


            // Skips items that start before this day.
            while (startIndex < mEventListSize && mEventList.get(startIndex).getStartDay() < firstJulianDay) {
                startIndex++;
            }

            // No items left: this and later days stay empty, but the column still advances.
            if (startIndex >= mEventListSize) {
                firstJulianDay++;
                slot++;
                continue;
            }

            // Counts the most all-day items any day of this row has, at least 2 and at most the
            // setting, and narrows the bar area to that. It runs only when the row's first cell is
            // visible and items remain.
            if (mBarMode && mMaxAllDayLines > 2 && dayOfWeek == 0) {
                //Calculate Maximal allday lines
                int allDayLines = 2;
                int index = startIndex;
                for (int day = 0; day < 7; day++) {
                    // Example: 1, 3 and 0 all-day items on three days give 3 lines when the
                    // setting allows 3 or more.
                    while (index < mEventListSize && mEventList.get(index).getStartDay() < firstJulianDay + day) {
                        index++;
                    }
                    int count = 0;
                    while (index < mEventListSize && mEventList.get(index).getStartDay() == firstJulianDay + day && mEventList.get(index).drawAsAllDay()) {
                        index++;
                        count = count + 1;
                    }
                    if (count > allDayLines) {
                        allDayLines = count;
                    }
                }
                if (allDayLines > mMaxAllDayLines) {
                    allDayLines = mMaxAllDayLines;
                }
                recalculateValuesForBars(allDayLines);
            }


            endIndex = startIndex;
            // Collects the run of items starting on this day; endIndex stops one past it, hence
            // the decrement below.
            while (endIndex < mEventListSize && mEventList.get(endIndex).getStartDay() == firstJulianDay) {
                endIndex++;
            }

            endIndex--;
            if (startIndex <= endIndex) {
                if (mBarMode) {
                    drawEventsForDayAsBars(canvas, dayNumber / 7, dayOfWeek, slot, startIndex, endIndex);
                } else {
                    drawEventsForDayAsText(canvas, dayNumber / 7, dayOfWeek, slot, startIndex, endIndex);
                }
            }
            slot++;
            firstJulianDay++;
        }
    }

    /**
     * Draws one day in bar mode: the leading run of all-day items first, then timed items in
     * column passes 0, 1 and 2 (higher columns share pass 2) so later columns paint over earlier
     * ones, then the core-hours triangles, then move items again on top. Per-day bar state is
     * reset first.
     */
    private void drawEventsForDayAsBars(Canvas canvas, int week, int dayOfWeek, int slot, int start, int end) {
        mBarsAllDayPos = 0;
        mBarsLastEndMinute = 0;
        mBarsLastMaxCol = 0;
        mBarsShowTriangleBeforeCoreHours = false;
        mBarsShowTriangleAfterCoreHours = false;
        // -2 marks the border color as not yet set for this day. No triangle is drawn until an
        // event sets its flag.
        mColorBorderOverlappingEvents = -2; //reset marker value
        int eventPosition = 0;

        //draw allday events first
        while ((start + eventPosition) <= end && mEventList.get(start + eventPosition).drawAsAllDay()) {
            drawOneEventAsBar(canvas, week, dayOfWeek, slot, mEventList.get(start + eventPosition));
            eventPosition++;
        }

        //draw timed events column by column
        boolean more = true;
        int col = 0;
        while (more && col < 3) {
            // An item with a higher column sets more, so further passes run only while such items
            // exist.
            int eventPositionTemp = eventPosition;
            more = false;
            while ((start + eventPositionTemp) <= end) {
                BaseItem event = mEventList.get(start + eventPositionTemp);
                if (event.getColumn() == col || (col == 2 && event.getColumn() >= col)) {
                    drawOneEventAsBar(canvas, week, dayOfWeek, slot, event);
                } else if (event.getColumn() > col) {
                    more = true;
                }
                eventPositionTemp++;
            }
            col++;
        }
        // slot is the visible column; right-to-left layouts mirror it.
        int nextDayOfWeek = slot;
        if (mRightToLeftLayout) {
            nextDayOfWeek = (mDaysPerRow - 1) - slot;
        }
        if (mBarsShowTriangleAfterCoreHours) {
            // The after-core triangle sits at the right end of the bar area pointing down, the
            // before-core one at the left pointing up, both just below the bars.
            drawTriangle(mBarsStartX + mWidthPerDay * nextDayOfWeek + mWidthForBars - mBarsTriangleWidth, mBarsStartY + mHeightPerDay * week - mTranslateY + mHeightForBars, mBarsColorTriangleAfterCoreHours, canvas, true);
        }
        if (mBarsShowTriangleBeforeCoreHours) {
            drawTriangle(mBarsStartX + mWidthPerDay * nextDayOfWeek, mBarsStartY + mHeightPerDay * week - mTranslateY + mHeightForBars, mBarsColorTriangleBeforeCoreHours, canvas, false);
        }

        //redraw the move events on top
        if (mMoveEvents != null) {
            // Only while a target day is chosen; all-day move items are not drawn again.
            if (mJulianActiveDay != -1 || mJulianSelectedDays.size() > 0) {
                for (eventPosition = 0; (start + eventPosition) <= end; eventPosition++) {
                    BaseItem temp = mEventList.get(start + eventPosition);
                    if (eventIsMoveEvent(temp.getId())) {
                        if (!temp.drawAsAllDay()) {
                            drawOneEventAsBar(canvas, week, dayOfWeek, slot, temp);
                        }
                    }
                }
            }
        }
        //reset the border color to the default
        if (mColorBorderOverlappingEvents != mColorBorderOverlappingEventsDefault) {
            // The border paint is shared, so a per-day colour is undone here.
            mPaintBorder.setColor(mColorBorderOverlappingEventsDefault);
        }
    }

    /**
     * This method calculates and draws one bar.
     * Either an allday or an event with particular time gets calculated.
     *
     * @param canvas Gives this method a drawable surface
     * @param week The row (week) in this displayed month
     * @param cellPos The position of the day within the week
     * @param innerCellPos The column of the day among the shown days of the row
     * @param baseItem A {@link BaseItem} that needs to be drawn
     */
    private void drawOneEventAsBar(Canvas canvas, int week, int cellPos, int innerCellPos, BaseItem baseItem) {
        // cellPos is the raw column that indexes mAllDaySlots; innerCellPos is the visible column
        // used for x.
        int cellPosition = innerCellPos;

        if (mRightToLeftLayout) {
            cellPosition = mDaysPerRow - 1 - cellPosition;
        }

        if (mMoveEvents != null && mCopyMoveEvents && mMultiCopyMoveEvents && mJulianActiveDay == -1 &&
                mJulianSelectedDays.size() <= 0 && baseItem.isEventCopy()) {
            // Do not draw copied events while a multi copy/move action is in progress
            return;
        }

        float startOffsetY = mHeightPerDay * week - mTranslateY;
        if (baseItem.drawAsAllDay()) {
            // If a multiday event starts within a row,
            // draw a second instance of it, so the text is always visible.
            // But only if there are free slots, if there is no all day event row free,
            // just draw a triangle
            if (innerCellPos != 0 && baseItem.isMultiDayDuplicate() &&
                    (baseItem.isAllDay() || baseItem.isExchangeAllDay() || baseItem.getMultiDayOriginalStartDay() != baseItem.getStartDay()-1) &&
                    eventAlreadyDrawn(cellPos, baseItem.getId(), mEventsPerCell, mAllDaySlots)) {
                return;
            }

            // First free all-day line for this day.
            while (mBarsAllDayPos < mMaxAllDayLines && mAllDaySlots[cellPos][mBarsAllDayPos] != null) {
                mBarsAllDayPos++;
            }

            if (mBarsAllDayPos < mMaxAllDayLines) {
                // Day span of the item, see getDaysForEvent.
                int maxDays = getDaysForEvent(baseItem);

                // A duplicate continues from the previous row, so it gets no left inset; a true
                // all-day item ending within this row gets a right inset.
                float start = baseItem.isMultiDayDuplicate() ? 0.0f : mPaddingTextLeftRight / 2;
                float stop = maxDays <= mDaysPerRow - cellPos ? mPaddingTextLeftRight / 2 : 0.0f;
                if (!baseItem.isAllDay() && !baseItem.isExchangeAllDay()) {
                    stop = 0.0f;
                }

                if (maxDays > 1) {
                    // Reserves the same line in the following columns of this row.
                    fillAllDaySlots(mAllDaySlots, cellPos, maxDays, mBarsAllDayPos, baseItem);
                }

                if (!mShowSaturday || !mShowSunday) {
                    // Shrinks the span by hidden Saturday or Sunday days it crosses, as counted by
                    // getNumberOfHiddenDaysBetween from the show flags.
                    maxDays -= getNumberOfHiddenDaysBetween(cellPos, maxDays, mWeekStartDay, mShowSaturday, mShowSunday);
                }

                // limit the bar to the remaining days of the row
                maxDays = Math.min(maxDays, mDaysPerRow - innerCellPos);

                if (mFadePastEvents && EventUtil.eventIsInPast(baseItem, mContext)) {
                    // Past items get the fading alpha; others the normal or disabled colour.
                    mPaintBars.setColor(ColorUtils.setAlphaComponent(baseItem.getColor(), mFadePastEventsAlpha));
                } else {
                    setBarColor(baseItem);
                }


                if (mRightToLeftLayout) {
                    // A right-to-left bar covers columns cellPosition - maxDays + 1 to
                    // cellPosition; the half pixels overlap neighbours so no seam shows.
                    int startPos = cellPosition - maxDays + 1;
                    int endPos = cellPosition + 1;
                    canvas.drawRect(
                            mWidthPerDay * startPos + stop - 0.5f,
                            startOffsetY + (mHeightAllDayLine + mPaddingAllDayLine) * mBarsAllDayPos + mPaddingAllDayLinesTop - 0.5f,
                            mWidthPerDay * endPos - start + 0.5f,
                            startOffsetY + mHeightAllDayLine * (mBarsAllDayPos + 1) + mPaddingAllDayLine *
                                    mBarsAllDayPos + mPaddingAllDayLinesTop + 0.5f,
                            mPaintBars);
                } else {
                    canvas.drawRect(
                            mWidthPerDay * innerCellPos + start - 0.5f,
                            startOffsetY + (mHeightAllDayLine + mPaddingAllDayLine) * mBarsAllDayPos + mPaddingAllDayLinesTop - 0.5f,
                            mWidthPerDay * (maxDays + innerCellPos) - stop + 0.5f,
                            startOffsetY + mHeightAllDayLine * (mBarsAllDayPos + 1) + mPaddingAllDayLine *
                                    mBarsAllDayPos + mPaddingAllDayLinesTop + 0.5f,
                            mPaintBars);
                }
                // The next all-day item of this day tries the following line.
                mBarsAllDayPos++;
            } else {
                // Without a triangle yet, the first event sets its colour. A later event with
                // a different colour switches it to the shared default colour, unless that event
                // is faded as past.
                if (!mBarsShowTriangleAfterCoreHours) {
                    mBarsShowTriangleAfterCoreHours = true;
                    if (mFadePastEvents && EventUtil.eventIsInPast(baseItem, mContext)) {
                        mBarsColorTriangleAfterCoreHours = ColorUtils.setAlphaComponent(baseItem.getColor(), mFadePastEventsAlpha);
                    } else {
                        mBarsColorTriangleAfterCoreHours = baseItem.getColor();
                    }
                } else if (baseItem.getColor() != mBarsColorTriangleAfterCoreHours) {
                    if (mFadePastEvents && EventUtil.eventIsInPast(baseItem, mContext)) {
                        mBarsColorTriangleAfterCoreHours = ColorUtils.setAlphaComponent(baseItem.getColor(), mFadePastEventsAlpha);
                    } else {
                        mBarsColorTriangleAfterCoreHours = mColorAdditionalEventsDefault;
                    }
                }
            }
        } else {
            int startMinute, endMinute;
            // Minutes after midnight.
            startMinute = baseItem.getStartMinute();
            endMinute = baseItem.getEndMinute();

            // A continuation day starts at midnight; the first day of a multi-day item runs to 24
            // * 60 = 1440.
            if (baseItem.getMultiDayOriginalStartDay() != baseItem.getStartDay()) {
                startMinute = 0;
            } else if (baseItem.getStartDay() != baseItem.getEndDay()) {
                endMinute = 24 * 60;
            }

            // do not draw any events that do not lie within the core hours...
            if (endMinute < mCoreStartTime || startMinute > mCoreEndTime
                    || (endMinute == mCoreStartTime && endMinute != startMinute)
                    || (startMinute == mCoreEndTime && endMinute != startMinute)) {

                // An item ending at or before core start gets the upward triangle, all others the
                // downward one.
                if (endMinute <= mCoreStartTime) {
                    if (!mBarsShowTriangleBeforeCoreHours) {
                        mBarsShowTriangleBeforeCoreHours = true;
                        if (mFadePastEvents && EventUtil.eventIsInPast(baseItem, mContext)) {
                            mBarsColorTriangleBeforeCoreHours = ColorUtils.setAlphaComponent(baseItem.getColor(), mFadePastEventsAlpha);
                        } else {
                            mBarsColorTriangleBeforeCoreHours = baseItem.getColor();
                        }
                    } else if (baseItem.getColor() != mBarsColorTriangleBeforeCoreHours) {
                        if (mFadePastEvents && EventUtil.eventIsInPast(baseItem, mContext)) {
                            mBarsColorTriangleBeforeCoreHours = ColorUtils.setAlphaComponent(baseItem.getColor(), mFadePastEventsAlpha);
                        } else {
                            mBarsColorTriangleBeforeCoreHours = mColorAdditionalEventsDefault;
                        }
                    }
                } else {
                    if (!mBarsShowTriangleAfterCoreHours) {
                        mBarsShowTriangleAfterCoreHours = true;
                        if (mFadePastEvents && EventUtil.eventIsInPast(baseItem, mContext)) {
                            mBarsColorTriangleAfterCoreHours = ColorUtils.setAlphaComponent(baseItem.getColor(), mFadePastEventsAlpha);
                        } else {
                            mBarsColorTriangleAfterCoreHours = baseItem.getColor();
                        }
                    } else if (baseItem.getColor() != mBarsColorTriangleAfterCoreHours) {
                        if (mFadePastEvents && EventUtil.eventIsInPast(baseItem, mContext)) {
                            mBarsColorTriangleAfterCoreHours = ColorUtils.setAlphaComponent(baseItem.getColor(), mFadePastEventsAlpha);
                        } else {
                            mBarsColorTriangleAfterCoreHours = mColorAdditionalEventsDefault;
                        }
                    }
                }
            } else {

                // Clamps to core hours; duplicates start at core start and items ending on a later
                // day run to core end. Example: 07:00-09:30 with core 08:00-18:00 covers minutes
                // 480 to 570.
                startMinute = startMinute < mCoreStartTime || baseItem.isMultiDayDuplicate() ? mCoreStartTime : startMinute;
                endMinute = endMinute > mCoreEndTime || baseItem.getEndDay() > baseItem.getStartDay() ? mCoreEndTime : endMinute;

                int numberOfEventsInMinute = baseItem.getColumn();

                // columns beyond the third are drawn at the third position
                if (numberOfEventsInMinute >= 3) {
                    numberOfEventsInMinute = 2;
                }

                // Example: 90 minutes at 0.2 px per minute give 18 px.
                float height = (endMinute - startMinute) * mBarsPixelPerMinute;

                /* Enforce the minimum bar height */
                if (height < mBarsEventMinHeight) {
                    height = mBarsEventMinHeight;
                }

                float leftX;
                int maxConcurrent = baseItem.getMaxColumns();

                if (maxConcurrent > 1) {
                    // Two columns shift by the difference between full and concurrent width, three
                    // or more by mIndentBars. Left-to-right layouts start at the right and step
                    // left per column; right-to-left ones start at the left and step right.
                    float addWidth = maxConcurrent == 2 ? mWidthForBars - mWidthForConcurrentBars : mIndentBars;
                    if (mRightToLeftLayout) {
                        leftX = mWidthPerDay * cellPosition + mBarsStartX + numberOfEventsInMinute * addWidth;
                    } else {
                        leftX = mWidthPerDay * innerCellPos + mBarsStartX + (mWidthForBars - mWidthForConcurrentBars) -
                                numberOfEventsInMinute * addWidth;
                    }
                } else {
                    leftX = mWidthPerDay * cellPosition + mBarsStartX;
                }

                float top = startOffsetY + mBarsStartY + (startMinute - mCoreStartTime) * mBarsPixelPerMinute;
                // A lone bar uses the full width, overlapping ones the narrower concurrent width.
                float right = leftX + (maxConcurrent == 1 ? mWidthForBars : mWidthForConcurrentBars);
                float bottom = top + height;

                // Leave a small gap below a bar that ends where this one starts
                if ((maxConcurrent == 1) && (mBarsLastEndMinute == startMinute)) {
                    // 1 px after an overlapping bar, 2 px after a lone one.
                    top += mBarsLastMaxCol > 1 ? 1f : 2f;
                }

                if (mFadePastEvents && EventUtil.eventIsInPast(baseItem, mContext)) {
                    mPaintBars.setColor(ColorUtils.setAlphaComponent(baseItem.getColor(), mFadePastEventsAlpha));
                } else {
                    setBarColor(baseItem);
                }
                canvas.drawRect(leftX, top, right, bottom, mPaintBars);

                if (maxConcurrent > 1) {
                  if (mColorBorderOverlappingEvents == -2) {
                      // Get border color for concurrent events from the view's bgcolor
                      mColorBorderOverlappingEvents = getColorBorderOverlappingEvents(baseItem.getStartDay(), cellPos + week * 7);
                      if (mColorBorderOverlappingEvents != mColorBorderOverlappingEventsDefault) {
                          mPaintBorder.setColor(mColorBorderOverlappingEvents);
                      }
                  }
                  // Outlined in the cell's background colour so overlapping bars stay apart.
                  canvas.drawRect(leftX, top, right, bottom, mPaintBorder);
                }

                // Remembered for the seam check of the next lone bar.
                mBarsLastEndMinute = endMinute;
                mBarsLastMaxCol = maxConcurrent;
            }
        }
    }

    /**
     * Returns the background colour of the given cell in the same priority as drawMonthGrid: drag
     * selection, active or selected (not in date-picker mode), today, then the weekday colour
     * inside the month in focus or the other-month colour outside it.
     */
    private int getColorBorderOverlappingEvents(int julianDay, int numCell) {
        boolean isInMultiDaySelection = false;

        if (numCell >= mMultiDaySelectionStartCell && numCell <= mMultiDaySelectionEndCell) {
            isInMultiDaySelection = true;
        } else if (numCell >= mMultiDaySelectionEndCell && numCell <= mMultiDaySelectionStartCell) {
            isInMultiDaySelection = true;
        }

        // Return the background color of the given cell
        if (mMultiDaySelectionActive && isInMultiDaySelection) {
            return mColorBGActive;
        } else if (julianDay == mJulianActiveDay || mJulianSelectedDays.contains(julianDay)) {
            if (!mDatePickerActive) { //Don't use selected color on DatePickerDialog
                return mColorBGActive;
            }
        }

        if (julianDay == mJulianToday) {
            return mColorBGToday;
        }

        // -1 means the month range was not computed (fast scroll), so the weekday colour is used.
        if (numCell >= mCurrentMonthFirstCell && numCell <= mCurrentMonthLastCell || mCurrentMonthLastCell == -1) {
            // Example: first shown day Thursday (5) and cell 4 give 9, wrapped to 2, Monday, index
            // 1.
            int pos = mDayOfWeekFirstShownDay + numCell % 7;
            if (pos > 7) {
                pos -= 7;
            }

            return mColorBGWeekDays[pos - 1];
        } else {
            return mColorMonthGridBGPast;
        }
    }

    /**
     * While moving with a target chosen, items that are not being moved use the disabled colour.
     */
    private void setBarColor(BaseItem baseItem) {
        if (mMoveEvents != null && !eventIsMoveEvent(baseItem.getId()) && (mJulianActiveDay != -1 || mJulianSelectedDays.size() != 0)) {
            mPaintBars.setColor(mColorDisabledEvents);
        } else {
            mPaintBars.setColor(baseItem.getColor());
        }
    }

    /**
     * This method calculates and draws a triangle marking events.
     *
     * @param left X-coordinate of the triangle's left edge.
     * @param top Y-coordinate of the triangle's top edge, before the top padding.
     * @param color Color of the event that shall be represented.
     * @param canvas Gives this method a drawable surface.
     * @param pointDown Boolean value that says if this triangle points downwards or upwards.
     */
    private void drawTriangle(float left, float top, int color, Canvas canvas, boolean pointDown) {
        // Builds the triangle in the strip below the bar area, within the triangle height;
        // pointing down puts the flat side on top.
        mPathTriangle.reset();
        top += mBarsTrianglePaddingTop;
        if (pointDown) {
            mPathTriangle.moveTo(left, top);
            mPathTriangle.lineTo(left + mBarsTriangleWidth, top);
            mPathTriangle.lineTo(left + mBarsTriangleWidth / 2, top + mBarsTriangleHeight - mBarsTrianglePaddingTop);
        } else {
            mPathTriangle.moveTo(left, mBarsTriangleHeight + top - mBarsTrianglePaddingTop);
            mPathTriangle.lineTo(left + mBarsTriangleWidth, mBarsTriangleHeight + top - mBarsTrianglePaddingTop);
            mPathTriangle.lineTo(left + mBarsTriangleWidth / 2, top);
        }
        mPathTriangle.close();
        mPaintTriangle.setColor(color);
        // In move mode the triangle uses the neutral default colour.
        if (mMoveEvents != null && (mJulianActiveDay != -1 || mJulianSelectedDays.size() > 0)) {
            mPaintTriangle.setColor(mColorAdditionalEventsDefault);
        }
        canvas.drawPath(mPathTriangle, mPaintTriangle);
    }

    /**
     * Text-mode day: row is the week row, week the raw column used for mAllDaySlots, day the
     * visible column used for x. Draws up to events lines, one per item: short items as coloured
     * text with an optional time, long or all-day items as coloured bars that may reach the row
     * end, then a corner emoticon and a "+N" count for items that did not fit.
     */
    private void drawEventsForDayAsText(Canvas canvas, int row, int week, int day, int startFromEvent,
                                        int lastEvent) {
        // Setting under which the second-day piece of an item that crosses midnight is not drawn
        // as its own line.
        final boolean multiDayEventsIntoInfoMode = Settings.Month.getMonthEventsOverMidnight(mContext);

        int maxEvents = lastEvent - startFromEvent + 1;

        // Lines used, limited by what fits in the cell.
        int events = Math.min(maxEvents, mEventsPerCell);
        int currDay = day;

        if (mRightToLeftLayout) {
            currDay = mDaysPerRow - 1 - currDay;
        }

        final float top = mHeightPerDay * row - mTranslateY;
        float dayNumberTextMargin = 0;

        if(mShowDayNumberOnTop) {
            dayNumberTextMargin = mDayNumberHeight + mPaddingDayNumber + mPaddingDayNumberText;
        }

        // Only for today and later: when an item has an emoticon, room is left for the corner
        // icon, which can reduce the lines.
        if(mDrawEmoticons && mEventList.get(startFromEvent).getStartDay() >= mJulianToday) {
            boolean foundEmoticon = false;
            for(int i = startFromEvent; i <= lastEvent; i++) {

                BaseItem event = mEventList.get(i);

                final boolean multiDayOverMidnightDrawn = multiDayEventsIntoInfoMode
                        && event.isMultiDayDuplicate()
                        && (event.getStartDay() - 1) == event.getMultiDayOriginalStartDay()
                        && event.getEndMinute() < event.getMultiDayOriginalStartMinute();

                if ((event instanceof Event && !multiDayOverMidnightDrawn && ((Event) event).getEmoticon() != 0) ||
                        (event instanceof Task && ((Task) event).getEmoticon() != 0 && !((Task)event).isStatus()
                                && (event.getBegin() > System.currentTimeMillis() || event.isAllDay()))) {
                    foundEmoticon = true;
                    break;
                }
            }

            if(foundEmoticon) {
                float availableHeightForText = mHeightPerDay - mDayNumberHeight - mPaddingDayNumber;

                //Emoticon is drawn on the bottom right, text of the last event should be drawn a little higher
                if(mShowDayNumberOnTop) {
                    availableHeightForText -= mPaddingDayNumberText;
                }
                availableHeightForText -= mEmoticonCornerSize;


                // Example: 124 px less a 24 px corner icon leaves 100 px, 5 lines of 20 px.
                int maxTextHeight = (int) Math.max(0, Math.floor(availableHeightForText / mTextFontSpacing));

                events = Math.min(maxEvents, maxTextHeight);
            }
        }

        int drawedEvents = 0;
        int i = 0;
        // drawedEvents is the line and i the item; skipped items use no line.
        while (drawedEvents < events) {
            int pos = i + startFromEvent;
            if (pos > lastEvent) {
                break;
            }
            // Slot already taken by a multi-day bar: the same event is tried in the next slot
            if (mAllDaySlots[week][drawedEvents] != null) {
                drawedEvents++;
                continue;
            }

            BaseItem item = mEventList.get(pos);
            // Items drawn as all-day take the bar branch below.
            final boolean eventToLong = item.drawAsAllDay();

            if (!eventToLong) {
                // The piece on the day after the start that ends before its original start minute;
                // it is skipped in that mode without using a line.
                final boolean multiDayOverMidnightDrawn = multiDayEventsIntoInfoMode
                        && item.isMultiDayDuplicate()
                        && (item.getStartDay() - 1) == item.getMultiDayOriginalStartDay()
                        && item.getEndMinute() < item.getMultiDayOriginalStartMinute();

                if (!multiDayOverMidnightDrawn) {
                    if (mFadePastEvents && EventUtil.eventIsInPast(item, mContext)) {
                        // Holds a whole colour with the fading alpha, not just an alpha value.
                        int alpha = ColorUtils.setAlphaComponent(item.getColor(), mFadePastEventsAlpha);
                        mPaintColoredText.setColor(alpha);
                    } else {
                        mPaintColoredText.setColor(item.getTextColorOnBlankBg());
                    }

                    String textToDraw = "";

                    if (mShowTimes && !item.isMultiDayDuplicate()) {
                        int start = item.getStartMinute();
                        SimpleDateFormat dateFormat = mDateFormatHoursMinutes;
                        // Whole hours use the hours-only format.
                        if(start % 60 == 0) {
                            dateFormat = mDateFormatOnlyHours;
                        }

                        String timePrefix = DateTimeUtil.getTimeAsText(start, mCalendarDraw, dateFormat, !mTimeFormat24Hours);
                        if(!mTimeFormat24Hours) {
                            // In 12-hour mode a prefix ending in the am or pm string loses its
                            // last character to save width.
                            if(timePrefix.endsWith(mAmString) || timePrefix.endsWith(mPmString)) {
                                timePrefix = timePrefix.substring(0, timePrefix.length() - 1);
                            }
                        }
                        textToDraw += timePrefix + " ";
                    }

                    textToDraw += item.getEventTitleOrNoTitle(mContext);
                    boolean isTask = item instanceof Task;
                    // Tasks leave room for the checkbox, and for an emoticon if present; layouts
                    // are cached per item index, so the first width used stays.
                    StaticLayout textLayout = getItemLayout(textToDraw, pos, mPaintColoredText,
                            (int) (isTask ? ((mDrawEmoticonsBeforeTitle && ((Task) item).getEmoticon() != 0)
                                                    ? (mWidthForTasks - (mCakeSize + mPaddingCake)) : mWidthForTasks)
                                                : mWidthForEvents));
                    float widthForText = mWidthForEvents;

                    if (textLayout != null) {

                        // Text starts one padding inside the cell; icons push it further right in
                        // left-to-right layouts.
                        float left = mWidthPerDay * currDay + mPaddingTextLeftRight;
                        // Top of line drawedEvents, lifted by the text top padding.
                        final float defaultTop = top + dayNumberTextMargin + mTextFontSpacing * drawedEvents - mPaddingTextTop;

                        int emoticonInt = 0;

                        if(mDrawEmoticonsBeforeTitle) {
                            if (item instanceof Event) {
                                emoticonInt = ((Event) item).getEmoticon();
                            } else if (isTask) {
                                emoticonInt = ((Task) item).getEmoticon();
                            }
                        }

                        if(emoticonInt != 0) {
                            //Draw event's specific emoticon
                            Drawable dr;
                            // Emoticons are resource ids; the drawable is cached after its first
                            // use.
                            if(mEmoticons.indexOfKey(emoticonInt) >= 0) {
                                dr = mEmoticons.get(emoticonInt);
                            } else {
                                dr = ContextCompat.getDrawable(mContext, emoticonInt);
                            }

                            // Centres the icon square on the line.
                            int emoticonTop = (int) (defaultTop + (mTextFontSpacing + mTextSpacingTopBottom) / 2 - mCakeSize / 2);

                            if(item instanceof Event) {
                                if (mRightToLeftLayout) {
                                    dr.setBounds((int) (mWidthPerDay + left - mCakeSize + mPaddingCake - mPaddingTextLeftRight * 2),
                                            emoticonTop,
                                            (int) (mWidthPerDay + left + mPaddingCake - mPaddingTextLeftRight * 2),
                                            emoticonTop + mCakeSize);
                                } else {
                                    dr.setBounds((int) (left - mPaddingCake),
                                            emoticonTop,
                                            (int) (left + mCakeSize - mPaddingCake),
                                            emoticonTop + mCakeSize);
                                }

                                if (mEmoticons.indexOfKey(emoticonInt) < 0) {
                                    mEmoticons.put(emoticonInt, dr);
                                }

                                dr.draw(canvas);

                                // Right-to-left layouts keep left and only narrow the text, as the
                                // icon sits at the cell's right end.
                                if(!mRightToLeftLayout) {
                                    left += mDrawableSize + mPaddingTextLeftRight;
                                }
                                widthForText -= (mDrawableSize + mPaddingTextLeftRight);
                            } else if(isTask) {
                                Drawable checkboxDrawable;
                                if (((Task) item).isStatus()) {
                                    checkboxDrawable = mTaskActiveCheckboxWhite;
                                } else {
                                    checkboxDrawable = mTaskInactiveCheckboxWhite;
                                }

                                if (mFadePastEvents && EventUtil.eventIsInPast(item, mContext)) {
                                    // A new tinted bitmap is built for each task on each draw.
                                    checkboxDrawable = new BitmapDrawable(getResources(), Util.colorizeDrawable(checkboxDrawable, ColorUtils.setAlphaComponent(item.getTextColorOnBlankBg(), mFadePastEventsAlpha), 0, 0));
                                } else {
                                    checkboxDrawable = new BitmapDrawable(getResources(), Util.colorizeDrawable(checkboxDrawable, item.getTextColorOnBlankBg(), 0, 0));
                                }

                                int taskTop = (int) (defaultTop + (mTextFontSpacing + mTextSpacingTopBottom) / 2 - mCakeSize / 2);

                                if(mRightToLeftLayout) {
                                    checkboxDrawable.setBounds(Math.round(mWidthPerDay + left - mDrawableSize - mPaddingTextLeftRight * 2.0f),
                                            taskTop,
                                            Math.round(mWidthPerDay + left - mPaddingTextLeftRight * 2.0f),
                                            taskTop + mDrawableSize);
                                } else {
                                    checkboxDrawable.setBounds((int) left,
                                            taskTop,
                                            (int) (left + mDrawableSize),
                                            taskTop + mDrawableSize);
                                }

                                checkboxDrawable.draw(canvas);

                                if (!mRightToLeftLayout) {
                                    left += mDrawableSize + mPaddingTextLeftRight;
                                }

                                if (mRightToLeftLayout) {
                                    dr.setBounds((int) (mWidthPerDay + left - mCakeSize - mPaddingTextLeftRight * 2.0f - mPaddingCake - mDrawableSize),
                                            taskTop,
                                            (int) (mWidthPerDay + left - mPaddingTextLeftRight * 2.0f - mPaddingCake - mDrawableSize),
                                            taskTop + mCakeSize);
                                } else {
                                    dr.setBounds((int) left,
                                            taskTop,
                                            (int) (left + mCakeSize),
                                            taskTop + mCakeSize);
                                }

                                if (mEmoticons.indexOfKey(emoticonInt) < 0) {
                                    mEmoticons.put(emoticonInt, dr);
                                }

                                dr.draw(canvas);

                                if (!mRightToLeftLayout) {
                                    left += (mCakeSize + mPaddingCake);
                                }
                            }

                        } else if(isTask) {
                            // Tasks without an emoticon still get a tinted checkbox.
                            Drawable checkboxDrawable;
                            if (((Task) item).isStatus()) {
                                checkboxDrawable = mTaskActiveCheckboxWhite;
                            } else {
                                checkboxDrawable = mTaskInactiveCheckboxWhite;
                            }

                            if (mFadePastEvents && EventUtil.eventIsInPast(item, mContext)) {
                                checkboxDrawable = new BitmapDrawable(getResources(), Util.colorizeDrawable(checkboxDrawable, ColorUtils.setAlphaComponent(item.getTextColorOnBlankBg(), mFadePastEventsAlpha), 0, 0));
                            } else {
                                checkboxDrawable = new BitmapDrawable(getResources(), Util.colorizeDrawable(checkboxDrawable, item.getTextColorOnBlankBg(), 0, 0));
                            }

                            int taskTop = (int) (defaultTop + (mTextFontSpacing + mTextSpacingTopBottom) / 2 - mDrawableSize / 2);

                            if (mRightToLeftLayout) {
                                checkboxDrawable.setBounds(Math.round(mWidthPerDay + left - mDrawableSize - mPaddingTextLeftRight * 2.0f),
                                        taskTop,
                                        Math.round(mWidthPerDay + left - mPaddingTextLeftRight * 2.0f),
                                        taskTop + mDrawableSize);
                            } else {
                                checkboxDrawable.setBounds((int) left,
                                        taskTop,
                                        (int) (left + mDrawableSize),
                                        taskTop + mDrawableSize);
                            }

                            checkboxDrawable.draw(canvas);

                            if (!mRightToLeftLayout) {
                                left += mDrawableSize + mPaddingTextLeftRight;
                            }
                        }

                        canvas.save();
                        // Shifts and clips to one line so long titles cannot spill into
                        // neighbouring lines or cells.
                        canvas.translate(left, defaultTop - mTextSpacingTopBottom / 2 - mPaddingTextTop);

                        mRect.left = 0;
                        mRect.top = 0;
                        // Tasks clip to the task width, other items to the width left after icons.
                        mRect.right = (int) (isTask ? mWidthForTasks : widthForText);
                        mRect.bottom = (int) (mTextFontSpacing + mTextSpacingTopBottom + mFontSpaceReduction);

                        canvas.clipRect(mRect);
                        textLayout.draw(canvas);
                        canvas.restore();
                    }
                    drawedEvents++;
                }

            } else {
                // Draws a bar in the first visible column, for a non-duplicate, for a timed
                // overnight duplicate continuing from the previous day, or when the item is not
                // yet in this column's slots.
                if (day == 0 || !item.isMultiDayDuplicate() || (
                        !item.isAllDay()
                                && !item.isExchangeAllDay()
                                && item.getMultiDayOriginalStartDay() == (item.getStartDay() - 1)
                                || !eventAlreadyDrawn(week, item.getId(), mEventsPerCell, mAllDaySlots))) {

                    int daysForEvent = getDaysForEvent(item);

                    float plusSpacingForLeft = 0, minusSpacingForRight = 0;

                    if (item.isAllDay() || item.isExchangeAllDay()) {
                        // All-day items get half-pixel insets.
                        plusSpacingForLeft = 0.5f;
                        minusSpacingForRight = 0.5f;
                    }

                    if (daysForEvent > 1) {
                        // Reserves line drawedEvents in the following columns of the row.
                        fillAllDaySlots(mAllDaySlots, week, daysForEvent, drawedEvents, item);
                    }

                    if (!mShowSaturday || !mShowSunday) {
                        daysForEvent -= getNumberOfHiddenDaysBetween(week, daysForEvent, mWeekStartDay, mShowSaturday, mShowSunday);
                    }

                    // Limited to the columns left in the row.
                    if (daysForEvent > mDaysPerRow - day) {
                        daysForEvent = mDaysPerRow - day;
                    }

                    if (mFadePastEvents && EventUtil.eventIsInPast(item, mContext)) {
                        int alpha = ColorUtils.setAlphaComponent(item.getColor(), mFadePastEventsAlpha);
                        mPaintBars.setColor(alpha);
                    } else {
                        mPaintBars.setColor(item.getColor());
                    }

                    // Bars below the first line start 1 px lower, leaving a gap.
                    final int tinyOffset = drawedEvents > 0 ? 1 : 0;

                    if (mRightToLeftLayout) {
                        canvas.drawRect(plusSpacingForLeft + mWidthPerDay * (currDay - daysForEvent + 1),
                                top + dayNumberTextMargin + mTextFontSpacing * drawedEvents + tinyOffset,
                                mWidthPerDay * (currDay + 1) - 0.5f,
                                top + dayNumberTextMargin + mTextFontSpacing * (1 + drawedEvents),
                                mPaintBars);
                    } else {
                        canvas.drawRect(mWidthPerDay * day + 0.5f,
                                top + dayNumberTextMargin + mTextFontSpacing * drawedEvents + tinyOffset,
                                mWidthPerDay * (day + daysForEvent) - minusSpacingForRight,
                                top + dayNumberTextMargin + mTextFontSpacing * (1 + drawedEvents),
                                mPaintBars);
                    }

                    float left;
                    if (mRightToLeftLayout) {
                        // Right-to-left text starts at the left end of the bar, which lies
                        // daysForEvent - 1 columns left of this one.
                        left = mWidthPerDay * (currDay - daysForEvent + 1) + mPaddingTextLeftRight;
                    } else {
                        left = mWidthPerDay * day + mPaddingTextLeftRight;
                    }
                    final float defaultTop = top + dayNumberTextMargin + mTextFontSpacing * drawedEvents - mPaddingTextTop;

                    // Black icons when text is forced black, or when adjusting and the item's text
                    // on colour is not white.
                    final boolean useBlackIcons = mEventTextColorAlwaysBlack
                            || (mAdjustEventTextColor && !item.getTextColorOnColoredBgIsWhite());

                    int emoticonInt = 0;

                    if(mDrawEmoticonsBeforeTitle) {
                        if (item instanceof Event) {
                            emoticonInt = ((Event) item).getEmoticon();
                        } else if (item instanceof Task) {
                            emoticonInt = ((Task) item).getEmoticon();
                        }
                    }

                    // Width taken by icons before the title, subtracted from the text width.
                    float textHorizontalAdditionalPadding;

                    if(emoticonInt != 0) {
                        //Draw event's specific emoticon
                        Drawable dr;
                        if(mEmoticons.indexOfKey(emoticonInt) >= 0) {
                            dr = mEmoticons.get(emoticonInt);
                        } else {
                            dr = ContextCompat.getDrawable(mContext, emoticonInt);
                        }

                        int emoticonTop = (int) (defaultTop + (mTextFontSpacing + mTextSpacingTopBottom) / 2 - mCakeSize / 2);

                        float checkboxWidth;
                        if (item instanceof Task) {
                            Drawable checkboxDrawable;

                            if (((Task) item).isStatus()) {
                                // Faded past tasks use black icons in dark themes and white ones
                                // in light themes, matching the faded text colour set below.
                                if (mFadePastEvents && EventUtil.eventIsInPast(item, mContext)) {
                                    if (ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mContext))) {
                                        checkboxDrawable = mTaskActiveCheckboxBlack;
                                    } else {
                                        checkboxDrawable = mTaskActiveCheckboxWhite;
                                    }
                                } else if (useBlackIcons) {
                                    checkboxDrawable = mTaskActiveCheckboxBlack;
                                } else {
                                    checkboxDrawable = mTaskActiveCheckboxWhite;
                                }
                            } else if (mFadePastEvents && EventUtil.eventIsInPast(item, mContext)) {
                                if (ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mContext))) {
                                    checkboxDrawable = mTaskInactiveCheckboxBlack;
                                } else {
                                    checkboxDrawable = mTaskInactiveCheckboxWhite;
                                }
                            } else if (useBlackIcons) {
                                checkboxDrawable = mTaskInactiveCheckboxBlack;
                            } else {
                                checkboxDrawable = mTaskInactiveCheckboxWhite;
                            }

                            if (mRightToLeftLayout) {
                                checkboxDrawable.setBounds(Math.round(mWidthPerDay + left - mPaddingTextLeftRight * 2.0f - mDrawableSize),
                                        emoticonTop,
                                        Math.round(mWidthPerDay + left - mPaddingTextLeftRight * 2.0f),
                                        emoticonTop + mDrawableSize);
                            } else {
                                checkboxDrawable.setBounds((int) left,
                                        emoticonTop,
                                        (int) (left + mDrawableSize),
                                        emoticonTop + mDrawableSize);
                            }

                            checkboxDrawable.draw(canvas);

                            checkboxWidth = mDrawableSize + mPaddingTextLeftRight;
                            if (!mRightToLeftLayout) {
                                left += checkboxWidth;
                            }
                        } else {
                            checkboxWidth = 0;
                        }

                        if (mRightToLeftLayout) {
                            // Right-to-left icons are placed from the bar's right end, after the
                            // checkbox if any.
                            dr.setBounds((int) (mWidthPerDay * daysForEvent + left + mPaddingCake - mCakeSize - mPaddingTextLeftRight * 2.0f - checkboxWidth),
                                    emoticonTop,
                                    (int) (mWidthPerDay * daysForEvent + left + mPaddingCake - mPaddingTextLeftRight * 2.0f - checkboxWidth),
                                    emoticonTop + mCakeSize);
                        } else {
                            dr.setBounds((int) (left - mPaddingCake),
                                    emoticonTop,
                                    (int) (left + mCakeSize - mPaddingCake),
                                    emoticonTop + mCakeSize);
                        }

                        if (mEmoticons.indexOfKey(emoticonInt) < 0) {
                            mEmoticons.put(emoticonInt, dr);
                        }

                        dr.draw(canvas);

                        // Events reserve one icon width; tasks reserve the checkbox and the
                        // emoticon.
                        if (item instanceof Event) {
                            textHorizontalAdditionalPadding = mDrawableSize + mPaddingTextLeftRight;
                            if (!mRightToLeftLayout) {
                                left += textHorizontalAdditionalPadding;
                            }
                        } else {
                            if (!mRightToLeftLayout) {
                                left += mDrawableSize + mPaddingTextLeftRight;
                            }
                            textHorizontalAdditionalPadding = checkboxWidth + (mDrawableSize + mPaddingTextLeftRight);
                        }

                    } else if(item instanceof Task) {
                        Drawable checkboxDrawable;

                        if (((Task) item).isStatus()) {
                            if (mFadePastEvents && EventUtil.eventIsInPast(item, mContext)) {
                                if (ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mContext))) {
                                    checkboxDrawable = mTaskActiveCheckboxBlack;
                                } else {
                                    checkboxDrawable = mTaskActiveCheckboxWhite;
                                }
                            } else if (useBlackIcons) {
                                checkboxDrawable = mTaskActiveCheckboxBlack;
                            } else {
                                checkboxDrawable = mTaskActiveCheckboxWhite;
                            }
                        } else if (mFadePastEvents && EventUtil.eventIsInPast(item, mContext)) {
                            if (ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mContext))) {
                                checkboxDrawable = mTaskInactiveCheckboxBlack;
                            } else {
                                checkboxDrawable = mTaskInactiveCheckboxWhite;
                            }
                        } else if (useBlackIcons) {
                            checkboxDrawable = mTaskInactiveCheckboxBlack;
                        } else {
                            checkboxDrawable = mTaskInactiveCheckboxWhite;
                        }

                        int taskTop = (int) (defaultTop + (mTextFontSpacing + mTextSpacingTopBottom) / 2 - mDrawableSize / 2);

                        if (mRightToLeftLayout) {
                            checkboxDrawable.setBounds(Math.round(mWidthPerDay + left - mPaddingTextLeftRight * 2.0f - mDrawableSize),
                                    taskTop,
                                    Math.round(mWidthPerDay + left - mPaddingTextLeftRight * 2.0f),
                                    taskTop + mDrawableSize);
                        } else {
                            checkboxDrawable.setBounds((int) left,
                                    taskTop,
                                    (int) (left + mDrawableSize),
                                    taskTop + mDrawableSize);
                        }

                        checkboxDrawable.draw(canvas);

                        textHorizontalAdditionalPadding = mDrawableSize + mPaddingTextLeftRight;
                        if (!mRightToLeftLayout) {
                            left += textHorizontalAdditionalPadding;
                        }

                    } else if(item instanceof Birthday) {
                        Drawable birthdayDrawable;

                        if (mFadePastEvents && EventUtil.eventIsInPast(item, mContext)) {
                            if (ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mContext))) {
                                birthdayDrawable = mCakeBlack;
                            } else {
                                birthdayDrawable = mCakeWhite;
                            }
                        } else if (useBlackIcons) {
                            birthdayDrawable = mCakeBlack;
                        } else {
                            birthdayDrawable = mCakeWhite;
                        }

                        // The cake square is centred on the line.
                        int cakeTop = (int) (defaultTop + (mTextFontSpacing + mTextSpacingTopBottom) / 2 - mCakeSize / 2);

                        if (mRightToLeftLayout) {
                            birthdayDrawable.setBounds((int) (mWidthPerDay + left - mCakeSize + mPaddingCake - mPaddingTextLeftRight * 2.0f),
                                    cakeTop,
                                    (int) (mWidthPerDay + left + mPaddingCake - mPaddingTextLeftRight * 2.0f),
                                    cakeTop + mCakeSize);
                        } else {
                            birthdayDrawable.setBounds((int) (left - mPaddingCake),
                                    cakeTop,
                                    (int) (left + mCakeSize - mPaddingCake),
                                    cakeTop + mCakeSize);
                        }

                        birthdayDrawable.draw(canvas);

                        textHorizontalAdditionalPadding = mDrawableSize + mPaddingTextLeftRight;
                        if (!mRightToLeftLayout) {
                            left += textHorizontalAdditionalPadding;
                        }
                    } else {
                        textHorizontalAdditionalPadding = 0;
                    }

                    // Example: 3 days of 100 px less two 4 px paddings and a 25 px icon give 267
                    // px.
                    final float textWidthFloat = mWidthPerDay * daysForEvent - mPaddingTextLeftRight * 2.0f - textHorizontalAdditionalPadding;

                    // Faded items use plain black or white text by theme instead of the text
                    // colour setting.
                    if (mFadePastEvents && EventUtil.eventIsInPast(item, mContext)) {
                        if (ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mContext))) {
                            mPaintColoredText.setColor(Color.BLACK);
                        } else {
                            mPaintColoredText.setColor(Color.WHITE);
                        }
                    } else {
                        setTextPaintTextColor(item, mPaintColoredText);
                    }

                    final int textWidth = (int) textWidthFloat;

                    // Cached by item index, so a later width change for the same item keeps the
                    // first layout.
                    StaticLayout textLayout = getItemLayout(item.getEventTitleOrNoTitle(mContext),
                                    pos, mPaintColoredText, textWidth);

                    if(textLayout != null) {

                        canvas.save();
                        canvas.translate(left, defaultTop - mTextSpacingTopBottom / 2 - mPaddingTextTop);

                        mRect.left = 0;
                        mRect.top = 0;
                        mRect.right = textWidth;
                        // Clip height for one line of the bar.
                        mRect.bottom = (int) (mTextFontSpacing + mTextSpacingTopBottom + mPaddingTextTop);

                        canvas.clipRect(mRect);
                        textLayout.draw(canvas);
                        canvas.restore();
                    }
                    drawedEvents++;
                }
            }
            i++;
        }

        // Corner emoticon for today and later days only.
        if(mDrawEmoticons && mEventList != null
                && mEventList.size() > startFromEvent
                && mJulianToday <= mEventList.get(startFromEvent).getStartDay()) {

            // maxEvents is passed as the number of items to examine.
            int emoticonForDay = getEmoticonForDay(mEventList, startFromEvent, maxEvents);

            if(emoticonForDay != 0) {
                Drawable emoticonForDayDrawable;

                if(mEmoticons.indexOfKey(emoticonForDay) >= 0) {
                    emoticonForDayDrawable = mEmoticons.get(emoticonForDay);
                } else {
                    emoticonForDayDrawable = ContextCompat.getDrawable(mContext, emoticonForDay);
                }

                float left;

                if(mRightToLeftLayout) {
                    left = mWidthPerDay * currDay;
                } else {
                    // The icon sits in the bottom corner at the cell's trailing side.
                    left = mWidthPerDay * day + mWidthPerDay - mEmoticonCornerSize;
                }

                float itemTop = mHeightPerDay * row - mTranslateY + mHeightPerDay - mEmoticonCornerSize;

                emoticonForDayDrawable.setBounds((int) left, (int) itemTop, (int) (left + mEmoticonCornerSize), (int) (itemTop + mEmoticonCornerSize));

                if(mEmoticons.indexOfKey(emoticonForDay) < 0) {
                    mEmoticons.put(emoticonForDay, emoticonForDayDrawable);
                }

                emoticonForDayDrawable.draw(canvas);
            }
        }

        // Example: 5 items and 3 lines give "+2". The colour is that of the first hidden item when
        // all hidden items share it, otherwise the default colour or the faded colour of the
        // differing item.
        if (events < maxEvents) {
            int color;

            if(mFadePastEvents && EventUtil.eventIsInPast(mEventList.get(startFromEvent + events), mContext)) {
                color = ColorUtils.setAlphaComponent(mEventList.get(startFromEvent + events).getColor(), mFadePastEventsAlpha);
            } else {
                color = mEventList.get(startFromEvent + events).getColor();
            }

            for (int j = startFromEvent + events + 1; j < startFromEvent + maxEvents; j++) {
                if (mEventList.get(j).getColor() == color) {
                    continue;
                } else {
                    if(mFadePastEvents && EventUtil.eventIsInPast(mEventList.get(j), mContext)) {
                        color = ColorUtils.setAlphaComponent(mEventList.get(j).getColor(), mFadePastEventsAlpha);
                    } else {
                        color = mColorAdditionalEventsDefault;
                    }
                    break;
                }
            }

            float additionalEventsTextTopMargin;

            if(mShowDayNumberOnTop) {
                // On top, the count sits level with the day number; otherwise under the last drawn
                // line.
                additionalEventsTextTopMargin = mPaddingDayNumber + mAdditionalEventsHeight;
            } else {
                additionalEventsTextTopMargin = (mTextFontSpacing) * (events + 1) - mTextSpacingTopBottom + mPaddingTextTop;
            }

            String text = "+";
            if (mRightToLeftLayout) {
                text += Util.getLanguageSpecificDigit(maxEvents - events, mUseEasternArabicDigits);
            } else {
                text += String.valueOf(maxEvents - events);
            }

            mPaintAdditionalEvents.setColor(color);
            mPaintAdditionalEvents.getTextBounds(text, 0, text.length(), mBounds);

            if (mRightToLeftLayout) {
                canvas.drawText(text, mWidthPerDay * currDay + mPaddingDayNumber, top + additionalEventsTextTopMargin, mPaintAdditionalEvents);
            } else {
                canvas.drawText(text, mWidthPerDay * (day + 1) - mPaddingDayNumber - mBounds.width(), top + additionalEventsTextTopMargin, mPaintAdditionalEvents);
            }
        }
    }

    //------------------------------------------------------------
    private boolean drawWeather(Canvas canvas, int row, int column, int julianDay) {
        // Draws a weather icon for today through seven days ahead when both current and forecast
        // data exist. Returns true when the icon took the week-number position: always in bar
        // mode, and in text mode only when the cell is too narrow for both.
        boolean emoticonNotificationDrawn = false;
        if (julianDay >= mJulianToday && julianDay <= mJulianToday + 7 && mCurrentWeather != null && mWeather != null) {
            boolean isToday = julianDay == mJulianToday;
            // Index 0 is today.
            Weather weather = mWeather[julianDay - mJulianToday];
            // Today needs a condition and temperature from either source; other days need a
            // condition with minimum and maximum.
            if ((weather != null && weather.getCondition() != null && ((isToday && weather.getTemp() != null) || (!isToday && weather.getMinTemp() != null && weather.getMaxTemp() != null))) || (isToday && weather != null && mCurrentWeather != null && mCurrentWeather.getCondition() != null && mCurrentWeather.getTemp() != null)) {
                if (isToday) { //replace weather condition with fresh info
                    // Overwrites today's stored forecast entry with the current values.
                    weather.setCondition(mCurrentWeather.getCondition());
                    weather.setTemp(mCurrentWeather.getTemp());
                }
                Drawable emoticon;
                // Screenshot mode draws a fixed clear-sky icon.
                if (mContext instanceof BaseActivity && ((BaseActivity) mContext).mScreenshotMode) {
                    emoticon = ContextCompat.getDrawable(mContext, R.drawable.ill_weather_clear_day);
                } else {
                    emoticon = ContextCompat.getDrawable(mContext, WeatherUtil.getWeatherResource(weather.getCondition(), !isToday));
                }
                if (emoticon != null) {
                    // Bar mode: a square of the day-number width placed beside the number
                    // vertically, above or below it.
                    if (mBarMode) {
                        float x;
                        if (mRightToLeftLayout) {
                            x = mWidth - column * mWidthPerDay - mPaddingDayNumber - mDayNumberWidth;
                        } else {
                            x = column * mWidthPerDay + mPaddingDayNumber;
                        }

                        float y = row * mHeightPerDay - mTranslateY + mDayNumberPositionVertical;
                        if (mShowDayNumberOnTop) {
                            y += mPaddingDayNumber;
                        } else {
                            y -= mDayNumberHeight * 2 + mPaddingDayNumber;
                        }
                        emoticon.setBounds((int) x, (int) y, (int) (x + mDayNumberWidth), (int) (y + mDayNumberWidth));
                        emoticonNotificationDrawn = true;
                    } else {
                        float x;
                        if (mRightToLeftLayout) {
                            x = mWidth - column * mWidthPerDay - mDayNumberWidth - mPaddingDayNumber * 2 - mDayNumberHeight;
                        } else {
                            x = column * mWidthPerDay + mDayNumberWidth + mPaddingDayNumber * 2;
                        }
                        // Text mode: the icon sits beside the number and moves one number width
                        // further only when there is room for it next to the week number.
                        boolean enoughSpaceForEmoticon = mWidthPerDay > (mDayNumberWidth * 3) + mDayNumberHeight + (mPaddingDayNumber * 2) + mPaddingWeekNumber;
                        if (!enoughSpaceForEmoticon) {
                            emoticonNotificationDrawn = true;
                        } else if (mRightToLeftLayout) {
                            x -= mDayNumberWidth + mPaddingDayNumber;
                        } else {
                            x += mDayNumberWidth + mPaddingDayNumber;
                        }
                        float y = row * mHeightPerDay - mTranslateY + mDayNumberPositionVertical - mDayNumberHeight;
                        emoticon.setBounds((int) x, (int) y, (int) (x + mDayNumberHeight), (int) (y + mDayNumberHeight));
                    }

                    emoticon.draw(canvas);
                }
            }
        }
        return emoticonNotificationDrawn;
    }

    //------------------------------------------------------------
    private int getEmoticonForDay(List<BaseItem> eventList, int position, int daysForEvent) {
        // Picks a day's corner emoticon from its items starting at position. For today it returns
        // the first future timed item's emoticon, otherwise the last all-day one's, or 0. For
        // later days it returns the first emoticon among the next count items that start after
        // today. Done tasks, and overnight second-day event pieces in that mode, are skipped.
        boolean multiDayComplexEventsMode = Settings.Month.getMonthEventsOverMidnight(mContext);
        if (mJulianToday == eventList.get(position).getStartDay()) {
            int itemPos = 0;
            int emoticon = 0;
            int allDayPos = -1;
            // Scans items up to today.
            while (eventList.size() > position + itemPos && eventList.get(position + itemPos).getStartDay() <= mJulianToday) {
                BaseItem item = eventList.get(position + itemPos);

                boolean isEndDayEventDuplicate;
                if (multiDayComplexEventsMode && item.isMultiDayDuplicate() && item.getStartDay() - 1 == item.getMultiDayOriginalStartDay() && item.getEndMinute() < item.getMultiDayOriginalStartMinute()) {
                    isEndDayEventDuplicate = true;
                } else {
                    isEndDayEventDuplicate = false;
                }

                if (item instanceof Event && !isEndDayEventDuplicate && ((Event) item).getEmoticon() != 0 || (item instanceof Task && !((Task) item).isStatus() && ((Task) item).getEmoticon() != 0)) {
                    if (item.getBegin() > System.currentTimeMillis() || item.isAllDay()) {
                        if (!item.isAllDay()) {
                            if (item instanceof Event) {
                                return ((Event) item).getEmoticon();
                            }
                            return ((Task) item).getEmoticon();
                        }
                        allDayPos = position + itemPos;
                    }
                }
                itemPos++;
            }
            if (allDayPos < eventList.size()) {
                if (allDayPos != -1) {
                    if (eventList.get(allDayPos) instanceof Event) {
                        emoticon = ((Event) eventList.get(allDayPos)).getEmoticon();
                    } else if (eventList.get(allDayPos) instanceof Task) {
                        emoticon = ((Task) eventList.get(allDayPos)).getEmoticon();
                    }
                }
            }
            return emoticon;
        }

        for (int i = 0; i < daysForEvent; i++) {
            // Stops at the end of the list.
            if (eventList.size() <= position + i) {
                return 0;
            }

            boolean isEndDayEventDuplicate;
            if (multiDayComplexEventsMode && eventList.get(position + i).isMultiDayDuplicate() && eventList.get(position + i).getStartDay() - 1 == eventList.get(position + i).getMultiDayOriginalStartDay() && eventList.get(position + i).getEndMinute() < eventList.get(position + i).getMultiDayOriginalStartMinute()) {
                isEndDayEventDuplicate = true;
            } else {
                isEndDayEventDuplicate = false;
            }
            BaseItem item = eventList.get(position + i);
            if (item instanceof Event && !isEndDayEventDuplicate && ((Event) item).getEmoticon() != 0 || (item instanceof Task && !((Task) item).isStatus() && ((Task) item).getEmoticon() != 0)) {
                if (item.getStartDay() > mJulianToday) {
                    if (item instanceof Event) {
                        return ((Event) item).getEmoticon();
                    }
                    return ((Task) item).getEmoticon();
                }
            }
        }
        return 0;
    }

    //------------------------------------------------------------
    private StaticLayout getItemLayout(String text, int position, TextPaint paint, int width) {
        // Returns the cached single-line layout for an item index, building it once; null for a
        // bad index, null text or a failed build. The text is cut to what fits the width as
        // measured with mPaintText.
        if (position < 0 || position >= mLayouts.length || text == null) {
            return null;
        }

        if (mLayouts[position] == null) {
            try {
                int len = mPaintText.breakText(text, true, width, null);
                len = Math.min(text.length(), len);
                text = text.substring(0, len);

                // A right-to-left mark so the text lays out right to left.
                if (mRightToLeftLayout) {
                    text = "\u200f" + text;
                }

                mLayouts[position] = new StaticLayout(text, 0, text.length(), paint, width,
                        Layout.Alignment.ALIGN_NORMAL, 1f, -3, true, null, width);
            } catch (IllegalArgumentException e) {
                mLayouts[position] = null;
            }
        }

        return mLayouts[position];
    }

    //------------------------------------------------------------
    private void setTextPaintTextColor(BaseItem item, TextPaint textPaint) {

        // Text colour on coloured bars: black, per item black or white, or white, by the text
        // colour setting.
        if (mEventTextColorAlwaysBlack) {
            textPaint.setColor(Color.BLACK);
        } else if (mAdjustEventTextColor) {
            if (item.getTextColorOnColoredBgIsWhite()) {
                textPaint.setColor(Color.WHITE);
            } else {
                textPaint.setColor(Color.BLACK);
            }
        } else {
            textPaint.setColor(Color.WHITE);
        }
    }

    //------------------------------------------------------------
    public static boolean eventAlreadyDrawn(int position, String itemId, int daysForEvent, String[][] allDayEventSlots) {
        // Looks for the item id in the first daysForEvent lines of column position; callers pass
        // mEventsPerCell as that count.
        for (int i = 0; i < daysForEvent; i++) {
            if (TextUtils.equals(allDayEventSlots[position][i], itemId)) {
                return true;
            }
        }
        return false;
    }

    //------------------------------------------------------------
    public static int getDaysForEvent(BaseItem item) {
        // Days the item covers from its start day. Timed items count end day minus start day, so
        // one ending the next day gives 1; all-day items count inclusively, so days 10 to 12 give
        // 3.
        if (!item.isAllDay()) {
            return item.getEndDay() - item.getStartDay();
        } else {
            return item.getEndDay() - item.getStartDay() + 1;
        }
    }

    //------------------------------------------------------------
    public static int getNumberOfHiddenDaysBetween(int firstDayOfWeek, int daysForEvent, int begin, boolean hideSaturday, boolean hideSunday) {
        // Counts Saturday and Sunday among daysForEvent days starting at column firstDayOfWeek of
        // a week beginning on day begin, counting a day only when its flag is false. Example:
        // Monday start (2), column 3 is Thursday (5); 4 days cover Thursday to Sunday, giving 2
        // when both flags are false.
        int numberOfHiddenDays = 0;
        begin = begin + firstDayOfWeek;
        if (begin > 7) begin -= 7;

        if (!hideSaturday) {
            if (weekDayIsBetween(Calendar.SATURDAY, begin, daysForEvent)) {
                numberOfHiddenDays++;
            }
        }
        if (!hideSunday) {
            if (weekDayIsBetween(Calendar.SUNDAY, begin, daysForEvent)) {
                numberOfHiddenDays++;
            }
        }

        return numberOfHiddenDays;
    }

    //------------------------------------------------------------
    public static void fillAllDaySlots(String[][] allDayEventSlots, int begin, int daysForEvent, int eventIndexInDayList, BaseItem item) {
        // Writes the item id into line eventIndexInDayList of the columns after begin, up to the
        // span or column 6. Example: begin 5 and span 4 fill only column 6.
        for (int i = begin + 1; i < begin + daysForEvent && i < 7; i++) {
            allDayEventSlots[i][eventIndexInDayList] = item.getId();
        }
    }

    //------------------------------------------------------------
    private boolean eventIsMoveEvent(String eventId) {
        // Matches by id; mMoveEvents must be non-null.
        for (BaseItem item : mMoveEvents) {
            if (item.getId() != null && item.getId().equals(eventId)) {
                return true;
            }
        }
        return false;
    }

    //------------------------------------------------------------
    public void setEvents(List<BaseItem> eventList) {
        // Replaces the items, drops the layout cache and redraws unless a fling is running. Bar
        // positions are computed now if the scale is known, otherwise on the next draw. An add
        // icon is cleared when its day now has items.
        mEventList = eventList;
        mEventListSize = eventList != null ? eventList.size() : 0;

        if (mBarsPixelPerMinute == 0) {
            mComputePositions = true;
        } else {
            computeEventPositions();
        }

        if (mJulianEventCreationDay != -1 && eventsExistingForJulianDay(mJulianEventCreationDay)) {
            mJulianEventCreationDay = -1;
        }

        mLayouts = new StaticLayout[mEventListSize + 1];
        if (!mFlingActive) {
            invalidate();
        }
    }

    //------------------------------------------------------------
    protected void computeEventPositions() {
        // Sets columns for overlapping items, treating items shorter than the minimum bar height
        // as that long. Example: 3 px / 0.2 px per minute = 15 minutes = 900000 ms.
        EventUtil.computePositions(mEventList, Math.round(mBarsEventMinHeight / mBarsPixelPerMinute * 60 * 1000), false, true);
        mComputePositions = false;
    }

    //------------------------------------------------------------
    public void scrollToDate(long milliseconds) {
        // Shows the month of the given time, or today's week when that is the current month and
        // the setting is on. Targets 180 days (15552000000 ms) or more away jump there directly
        // and load; nearer ones animate at five view heights of velocity.
        Calendar today = Calendar.getInstance();
        int currentWeekDay = today.get(Calendar.DAY_OF_MONTH);
        int currentMonth = today.get(Calendar.MONTH);
        int currentYear = today.get(Calendar.YEAR);

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(milliseconds);

        boolean scrollToFirstWeekOfMonth = c.get(Calendar.MONTH) != currentMonth || c.get(Calendar.YEAR) != currentYear || !mStartWithCurrentWeek;

        if (!scrollToFirstWeekOfMonth) {
            // Current month: use today's day so scrollToMonth can go to today's week.
            c.set(Calendar.DAY_OF_MONTH, currentWeekDay);
        } else {
            c.set(Calendar.DAY_OF_MONTH, 1);
        }

        Calendar startDayCalendar = Calendar.getInstance();
        startDayCalendar.setTimeInMillis(mStartDay);

        long diff = Math.abs(c.getTimeInMillis() - startDayCalendar.getTimeInMillis());
        if (diff >= 15552000000L) {
            mStartDay = scrollToFirstWeekOfMonth ? getStartDayForMonth(c) : getFirstDayOfCurrentWeek(c);
            mTranslateY = 0;
            checkForCurrentMonth(mStartDay, false, mStartWithCurrentWeek);
            checkEventLoading(DateTimeUtil.getJulianDay(c), false);
        } else {
            mFastScroll = true;
            if (startDayCalendar.before(c)) {
                scrollToMonth(c, -mHeight * 5, !scrollToFirstWeekOfMonth);
            } else {
                scrollToMonth(c, mHeight * 5, !scrollToFirstWeekOfMonth);
            }
        }
    }

    //------------------------------------------------------------
    public void callMonthChanged() {
        // Re-announces the month in focus to the listener.
        checkForCurrentMonth(mStartDay, true, false);
    }

    //------------------------------------------------------------
    private void checkForCurrentMonth(long day, boolean forceEvent, boolean notifyWeekChanged) {
        // Works out which month the grid shows and tells the listener when it changed or
        // forceEvent is set; it can also report the first week. Starting with the current week
        // keeps the current month while today is within the six shown weeks.
        Calendar c = Calendar.getInstance();
        int currentMonth = c.get(Calendar.MONTH);
        int currentYear = c.get(Calendar.YEAR);

        c.setTimeInMillis(day);
        int julianDay = DateTimeUtil.getJulianDay(c);

        boolean isFirstWeek = mJulianToday >= julianDay && mJulianToday < julianDay + 6 * 7;
        // When fewer than 21 days of the first cell's month are visible, the next month is in
        // focus. Example: a first cell on 28 September leaves 3 days, so October.
        boolean otherMonthInMonthMode = c.getActualMaximum(Calendar.DAY_OF_MONTH) - c.get(Calendar.DAY_OF_MONTH) + 1 < 21;
        if (otherMonthInMonthMode) {
            c.add(Calendar.MONTH, 1);
        }

        int newMonth = isFirstWeek && mStartWithCurrentWeek ? currentMonth : c.get(Calendar.MONTH);
        int newYear = isFirstWeek && mStartWithCurrentWeek ? currentYear : c.get(Calendar.YEAR);

        if (forceEvent || mCurrentMonth != newMonth || mCurrentYear != newYear) {
            mLastMonthChange = System.currentTimeMillis();
            mCurrentMonth = newMonth;
            mCurrentYear = newYear;

            c.set(Calendar.DAY_OF_MONTH, 1);
            if (mMonthViewChangedListener != null) {
                if (mCurrentMonth == currentMonth && mCurrentYear == currentYear) {
                    mMonthViewChangedListener.onMonthChanged(DateTimeUtil.setToMidnight(Calendar.getInstance()));
                } else {
                    mMonthViewChangedListener.onMonthChanged(c);
                }
            }
            // Stores that month's grid start for scrollVertically.
            mCurrentMonthStartDay = getStartDayForMonth(c);
        }

        if (notifyWeekChanged && mMonthViewChangedListener != null) {
            mMonthViewChangedListener.onFirstWeekChanged(julianDay, isFirstWeek);
        }
    }

    //------------------------------------------------------------
    private void checkEventLoading(int julianDay, boolean forceEvent) {
        // Asks for 7 weeks before to 14 weeks after julianDay, the 7 weeks from it first, but only
        // when forced or at least 28 days from the last request. Example: day J loads J - 49 to J
        // + 98, inner J to J + 49.
        if (forceEvent || Math.abs(julianDay - mLoadedStartDay) >= 28) {
            mLoadedStartDay = julianDay;
            mLoadRequestListener.onLoadRequest(julianDay - 7 * 7, julianDay + 14 * 7, julianDay, julianDay + 7 * 7);
        }
    }

    //------------------------------------------------------------
    // animated scrolling to the start of the month or to the week of the given date
    private void scrollToMonth(Calendar targetDate, float velocity, boolean firstDayShouldBeToday) {
        // Moves targetDate to its month's grid start or to the first day of its week, then scrolls
        // by whole weeks to it.
        if (!firstDayShouldBeToday) {
            targetDate.setTimeInMillis(getStartDayForMonth(targetDate));
        } else {
            targetDate.setTimeInMillis(getFirstDayOfCurrentWeek(targetDate));
        }

        Calendar currentDate = Calendar.getInstance();
        currentDate.setTimeInMillis(mStartDay);

        int dayDiff;
        // Across a year boundary it adds the rest of the earlier year to the day number in the
        // later year.
        if (targetDate.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR)) {
            dayDiff = targetDate.get(Calendar.DAY_OF_YEAR) - currentDate.get(Calendar.DAY_OF_YEAR);
        } else if (currentDate.before(targetDate)) {
            dayDiff = (currentDate.getActualMaximum(Calendar.DAY_OF_YEAR) - currentDate.get(Calendar.DAY_OF_YEAR)) + targetDate.get(Calendar.DAY_OF_YEAR);
        } else {
            dayDiff = -((targetDate.getActualMaximum(Calendar.DAY_OF_YEAR) - targetDate.get(Calendar.DAY_OF_YEAR)) + currentDate.get(Calendar.DAY_OF_YEAR));
        }
        // Integer division comes first, so 20 days give 2 rows; the current offset is removed so
        // the view ends on a row boundary.
        float distance = dayDiff / 7 * mHeightPerDay;
        distance -= mTranslateY;

        mRunScrollerVertical.init(distance, velocity, false, false);
        post(mRunScrollerVertical);
    }

    //------------------------------------------------------------
    private void initFreeFling(float velocity) {
        // Free fling with no target; it decays and then snaps.
        mRunScrollerVertical.init(0, velocity, true, false);
        post(mRunScrollerVertical);
    }

    //------------------------------------------------------------
    private void snapToWeek() {
        // Finishes a partial row to the nearest week, favouring the scroll direction: 25 percent
        // of a row suffices going forward, 75 percent going back. Example: row 100 px, offset 30
        // after scrolling forward moves on 70 px to the next week.
        float percentage = 0.25f;
        float threshold = mLastVerticalScrollToTop ? mHeightPerDay * percentage : mHeightPerDay * (3 * percentage);
        if (mTranslateY > threshold) {
            mRunScrollerVertical.init(mHeightPerDay - mTranslateY, -(mHeightPerDay - mTranslateY) * 5, false, true);
        } else {
            mRunScrollerVertical.init(-mTranslateY, mTranslateY * 5, false, true);
        }
        post(mRunScrollerVertical);
    }

    //------------------------------------------------------------
    private void setNextMonth(int nextMonth) {
        // Wraps 12 to 0 and -1 to 11.
        mNextMonth = nextMonth;
        if (mNextMonth < 0) {
            mNextMonth = 11;
        } else if (mNextMonth > 11) {
            mNextMonth = 0;
        }
    }

    //------------------------------------------------------------
    private void scrollVertically(float distanceY, boolean backToNormalWeek) {
        // Adds the distance to the offset, then turns each full row into a week change of
        // mStartDay so the offset stays in [0, row height). Example: row 100 px and offset 250
        // become 50 with the start 14 days later.
        mLastVerticalScrollToTop = distanceY > 0;
        mTranslateY += distanceY;

        if (backToNormalWeek) {
            // At the end of an animation, snaps within 1 px to an exact row boundary.
            if (mTranslateY < 1) {
                mTranslateY = 0;
            } else if (Math.abs(mTranslateY - mHeightPerDay) < 1) {
                mTranslateY = mHeightPerDay;
            }
        }

        mCalendarScroller.setTimeInMillis(mStartDay);
        while (mTranslateY >= mHeightPerDay) {
            mTranslateY -= mHeightPerDay;
            mCalendarScroller.add(Calendar.DAY_OF_YEAR, 7);
        }
        while (mTranslateY < 0.0f) {
            mTranslateY += mHeightPerDay;
            mCalendarScroller.add(Calendar.DAY_OF_YEAR, -7);
        }

        boolean startDayChanged = mCalendarScroller.getTimeInMillis() != mStartDay;
        mStartDay = mCalendarScroller.getTimeInMillis();

        // A week change is reported only when the start day moved and the current-week setting is
        // on.
        checkForCurrentMonth(mStartDay, false, startDayChanged && mStartWithCurrentWeek);

        // Chooses mNextMonth: the month after focus when the grid is past its start or scrolled
        // into it, the month before when before it, otherwise the focus month itself.
        if (mStartDay != mCurrentMonthStartDay) {
            if (mCurrentMonthStartDay < mStartDay) {
                setNextMonth(mCurrentMonth + 1);
            } else {
                setNextMonth(mCurrentMonth - 1);
            }
        } else if (mTranslateY > 0) {
            setNextMonth(mCurrentMonth + 1);
        } else {
            setNextMonth(mCurrentMonth);
        }

        invalidate();
    }

    //------------------------------------------------------------
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Handles a drag: moves a date-picker handle, extends a drag selection, or scrolls
        // vertically. Always returns false.
        if (mFlingActive) {
            return false;
        }

        // Compares the whole gesture so far, not the last step.
        boolean horizontallyAligned = Math.abs(e1.getX() - e2.getX()) > Math.abs(e1.getY() - e2.getY());

        if (mDatePickerDragMode != 0) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(mStartDay);

            if (mDatePickerDragMode == 1) {
                // The start handle moves only up to the end day; the end handle only from the
                // start day on.
                int julianDay = DateTimeUtil.getJulianDay(c) + getDraggedCellNumber(e2.getX(), e2.getY(), false);
                if (julianDay <= mDatePickerEndDay && julianDay != mDatePickerStartDay) {
                    mDatePickerStartDay = julianDay;
                    invalidate();
                }
            } else if (mDatePickerDragMode == 2) {
                int julianDay = DateTimeUtil.getJulianDay(c) + getDraggedCellNumber(e2.getX(), e2.getY(), true);
                if (julianDay >= mDatePickerStartDay && julianDay != mDatePickerEndDay) {
                    mDatePickerEndDay = julianDay;
                    invalidate();
                }
            }
        } else if (!mManualScrollActive && (horizontallyAligned || mMultiDaySelectionActive) && (mOnMultiDaysSelectedListener != null || mOnMultiSingleDaysSelectedListener != null)) {
            // A drag selection needs a listener and a drag that is horizontal or already
            // selecting, and cannot follow vertical scrolling in the same drag.
            resetActiveDay();
            mMultiDaySelectionEndCell = getCellNumber(e2.getX(), e2.getY());
            if (mMultiDaySelectionStartCell != mMultiDaySelectionEndCell) {
                mMultiDaySelectionActive = true;
                if (mOnMultiDaysSelectedListener != null) {
                    // With the range listener and outside the date picker, a span of 14 cells or
                    // more cancels the selection.
                    if (Math.abs(mMultiDaySelectionEndCell - mMultiDaySelectionStartCell) >= 14 && !mDatePickerActive) {
                        resetMultiDaySelection();
                    }
                }
            }
            invalidate();
        } else if (!mMultiDaySelectionActive && !mDisableVerticalScrolling) {
            resetActiveDay();
            scrollVertically(distanceY, false);
            mManualScrollActive = true;
        }
        return false;
    }

    //------------------------------------------------------------
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // This goes on only when neither a fling nor a multi-day selection is active.
        if (!mFlingActive && !mMultiDaySelectionActive) {
            // Fast flings spin freely; others scroll to the previous or next month's grid start.
            // Returns true once a scroll was started.
            if (mDisableVerticalScrolling) {
                return false;
            }

            if (Math.abs(e1.getY() - e2.getY()) > mFastFlingMinDistanceY && Math.abs(velocityY) > mFastFlingMinVelocityY) {
                mFastScroll = true;
                initFreeFling(velocityY);
            } else {
                int direction;
                if (e1.getY() - e2.getY() > mFlingMinDistanceY && Math.abs(velocityY) > mFlingMinVelocityY) {
                    // fling up
                    direction = 1;
                } else if (e2.getY() - e1.getY() > mFlingMinDistanceY && Math.abs(velocityY) > mFlingMinVelocityY) {
                    // fling down
                    direction = -1;
                } else {
                    return false;
                }

                // The target is the month in focus, moved by one in the fling direction unless the
                // month changed within the last 500 ms.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.MONTH, mCurrentMonth);
                calendar.set(Calendar.YEAR, mCurrentYear);

                long diff = System.currentTimeMillis() - mLastMonthChange;
                boolean twoMonth = diff > 500;
                if (twoMonth) {
                    calendar.add(Calendar.MONTH, direction);
                }

                scrollToMonth(calendar, velocityY, false);
            }

            return true;
        }
        return false;
    }

    /**
     * Gives each event to the detector first; only events it does not report as handled reach the
     * switch, and while animating everything else is consumed. Always returns true.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if(mDetector.onTouchEvent(motionEvent)) {
            return true;
        }

        if(mFlingActive) {
            return true;
        }

        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_UP:
                mManualScrollActive = false;
                // Loads around where scrolling ended, snaps any partial row and finishes a drag
                // selection.
                checkEventLoading(DateTimeUtil.getJulianDay(mCalendarScroller), false);
                mDatePickerDragMode = 0;
                if (mTranslateY != 0) {
                    snapToWeek();
                }

                if (mMultiDaySelectionActive && mOnMultiDaysSelectedListener != null) {
                    if (Math.abs(mMultiDaySelectionEndCell - mMultiDaySelectionStartCell) > 0) {
                        showSelectedDays();
                    } else {
                        resetMultiDaySelection();
                    }
                }

                // When the range branch above ran, start equals end afterwards, so days are added
                // here only when it did not.
                if(mOnMultiSingleDaysSelectedListener != null && Math.abs(mMultiDaySelectionEndCell - mMultiDaySelectionStartCell) > 0){
                    setMultiSelectedSingleDays();
                }

                break;

            case MotionEvent.ACTION_POINTER_DOWN: {

                // A third finger triggers the shared three-finger action on the main screen.
                if (motionEvent.getPointerCount() == 3 && !mDatePickerActive && mContext instanceof MainActivity) {
                    Util.performThreeFingerTab((MainActivity) mContext, -1);
                }
                break;

            }
        }

        return true;
    }

    /**
     * Ignored after a double tap. In date-picker mode a touch on a handle starts dragging it;
     * otherwise the cell under the finger becomes start and end of a possible drag selection.
     * Always returns true.
     */
    @Override
    public boolean onDown(MotionEvent motionEvent) {
        if(mDoNotAcceptMoreTaps){
            return true;
        }

        if(mDatePickerActive && mDatePickerShowHandles){
            if(mDatePickerRectHandleLeft != null && touchedRect(mDatePickerRectHandleLeft, motionEvent)){
                mDatePickerDragMode = 1;
                return true;
            } else if(mDatePickerRectHandleRight != null && touchedRect(mDatePickerRectHandleRight, motionEvent)){
                mDatePickerDragMode = 2;
                return true;
            }

        }

        mMultiDaySelectionStartCell = getCellNumber(motionEvent.getX(), motionEvent.getY());
        mMultiDaySelectionEndCell = mMultiDaySelectionStartCell;

        return true;
    }

    /**
     * Inclusive bounds test.
     */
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

    /**
     * Tap on a cell. Multi-copy mode toggles the day. Otherwise a tap on the active day clears it,
     * first creating an item when the add icon is shown, and a tap elsewhere makes that day
     * active: in date-picker mode it sets the range, else an empty day gets the add icon. Needs
     * the single-day listener from init.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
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
                mJulianSelectedDays.remove((Integer) julianDay);
            } else {
                mJulianSelectedDays.add(julianDay);
            }

            if(mOnMultiSingleDaysSelectedListener != null){
                mOnMultiSingleDaysSelectedListener.onMultiSingleDaysSelected(mJulianSelectedDays);
            }
        } else {
            if (mJulianActiveDay == julianDay && !mDatePickerActive) { //Second tap
                if (mJulianEventCreationDay == julianDay && mOnCreateNewEventListener != null) {
                    mOnCreateNewEventListener.onCreateNewEvent(cal.getTimeInMillis());
                }

                mJulianActiveDay = -1;
                mJulianEventCreationDay = -1;
                mOnSingleDaySelectionChangedListener.onSingleDaySelectionChanged(cal.getTimeInMillis(), false, julianDay, getTouchedRect(cellNumber));
            } else { //First tap
                mJulianActiveDay = julianDay;
                mOnSingleDaySelectionChangedListener.onSingleDaySelectionChanged(cal.getTimeInMillis(), true, julianDay, getTouchedRect(cellNumber));

                if (mDatePickerActive) {
                    // End-date mode moves only the end when the tap is after the start; otherwise
                    // the range collapses to the tapped day.
                    if (mDatePickerEndDatePressed && mJulianActiveDay > mDatePickerStartDay) {
                        mDatePickerEndDay = mJulianActiveDay;
                    } else {
                        mDatePickerStartDay = mJulianActiveDay;
                        mDatePickerEndDay = mJulianActiveDay;
                    }
                } else {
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

    /**
     * Stops at the first item after the day, relying on the list's start-day order.
     */
    private boolean eventsExistingForJulianDay(int julianDay){
        if(mEventList == null || mEventListSize == 0){
            return false;
        }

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

    /**
     * Asks for a new item on the pressed day and shows that day as active for 150 ms.
     */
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

            Runnable runnable = new Runnable() {
                public void run() {
                    mJulianActiveDay = -1;
                    invalidate();
                }
            };
            Handler handler = new Handler();
            handler.postDelayed(runnable, 150);
        }
    }

    /**
     * Screen-space rectangle of a cell for the listener: the column from the cell index, the row
     * from whole row heights, shifted down by status bar, action bar and 2 px. Returns the shared
     * mBounds.
     */
    private Rect getTouchedRect(int cellNumber){

        // Example: cell 16 is in row 3 (1-based), column 2.
        int weekPosition = (cellNumber / 7) + 1;

        if(cellNumber > 6){
            cellNumber -= (weekPosition - 1) * 7;
        }

        if(mRightToLeftLayout){
            cellNumber = (mDaysPerRow - 1) - cellNumber;
        }

        int statusBarHeight = 0;
        // Status bar height from the system resource, else from the window's visible frame, which
        // needs mContext to be an Activity.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if(resourceId > 0){
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        if(statusBarHeight == 0){

            Rect rectangle = new Rect();
            Window window = ((Activity) mContext).getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            statusBarHeight = rectangle.top;

        }

        int top = (int) (mHeightPerDay * (weekPosition - 1)) + mActionBarHeight + statusBarHeight + 2;
        int bottom = (int) (mHeightPerDay * weekPosition) + mActionBarHeight + statusBarHeight + 2;

        int left;
        int right;
        if(cellNumber == 0){
            left = 0;
            right = (int) Math.floor(mWidthPerDay);
        } else {
            left = (int) Math.floor((mWidthPerDay * (cellNumber + 1)) - mWidthPerDay);
            right = (int) Math.floor(mWidthPerDay * (cellNumber + 1));
        }

        mBounds.set(left, top, right, bottom);

        return mBounds;
    }

    /**
     * Maps a touch to a cell index from mStartDay. Example: 100 px columns and 150 px rows with
     * offset 30: (250, 330) gives column 2, row 2, cell 16. Hidden weekend days up to the column
     * push it on.
     */
    private int getCellNumber(float touchedX, float touchedY){
        int dayOfWeek = (int) Math.floor(touchedX / mWidthPerDay);
        if(mRightToLeftLayout) {
            dayOfWeek = (mDaysPerRow - 1) - dayOfWeek;
        }
        int week = (int) Math.floor(((touchedY - mTranslateY) / mHeightPerDay));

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

    /**
     * Like getCellNumber but rounds to the nearest grid line, since handles sit on cell edges. The
     * start handle then steps back one column and one row (right-to-left: one row); the end handle
     * steps one column on in right-to-left layouts. Negative values are clamped to 0.
     */
    private int getDraggedCellNumber(float touchedX, float touchedY, boolean startCell){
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

    /**
     * With a range listener, a double tap reports its single cell as a range and blocks further
     * taps until init.
     */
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

    /**
     * Animates vertical scrolling about every 16 ms. Targeted mode moves a set distance with a
     * minimum speed and lands exactly; free mode decays until slow and then snaps. Steps start at
     * -velocity times 0.022 and, after 180 ms, shrink by 0.7 per frame, except in a non-free fast
     * scroll.
     */
    private class RunScrollerVertical implements Runnable {

        private float mScrollDistanceY;
        private float mDy;
        private float mMinimumSpeedY;
        private float mScrolled;
        private boolean mFreeFling;

        private long mFreeSpinTime;

        public void init(float scrollDistanceY, float velocityY, boolean freeFling, boolean minimalSpeed){
            mScrollDistanceY = scrollDistanceY;
            // Example: velocity -5000 px/s gives a first step of 110 px.
            mDy = -velocityY * 0.022f;
            mFreeFling = freeFling;

            float metricsDensity = getResources().getDisplayMetrics().density;

            // Snaps move at least 1 dp per frame, other scrolls at least 15 dp.
            if(!minimalSpeed){
                mMinimumSpeedY = metricsDensity * 15f;
            } else {
                mMinimumSpeedY = metricsDensity;
            }

            mFreeSpinTime = System.currentTimeMillis() + 180l;

            mScrolled = 0;
            mFlingActive = true;

            // Any active day is cleared when an animation starts.
            resetActiveDay();
        }

        @Override
        public void run() {
            if(System.currentTimeMillis() > mFreeSpinTime
                    && (!mFastScroll || mFreeFling)){
                mDy *= .7f;
            }

            if (mFreeFling) {
                // Below 15 px per frame the free fling ends with a snap.
                if(Math.abs(mDy) > 15f) {
                    scrollVertically(mDy, false);
                    postDelayed(this, 16);
                } else {
                    snapToWeek();
                }
            } else {
                if (Math.abs(mDy) < mMinimumSpeedY) {
                    // Keeps the step at the minimum speed so a decaying scroll still reaches its
                    // target.
                    mDy = mDy < 0 ? -mMinimumSpeedY : mMinimumSpeedY;
                }

                mScrolled += mDy;

                if (Math.abs(mScrolled) < Math.abs(mScrollDistanceY)) {
                    scrollVertically(mDy, false);
                    postDelayed(this, 16);
                } else {
                    mFastScroll = false;
                    // The final step covers exactly the remaining distance: target 300 and total
                    // 310 after a 40 px step leave 300 - 270 = 30. Then the offset snaps to a row,
                    // flags clear and loading is checked.
                    scrollVertically(mScrollDistanceY - (mScrolled - mDy), true);
                    mFlingActive = false;
                    mManualScrollActive = false;
                    checkEventLoading(DateTimeUtil.getJulianDay(mCalendarScroller), false);
                }
            }
        }
    }

    /**
     * Reports the dragged range as ordered times and, in date-picker mode, adopts it as the picked
     * range with handles; then clears the drag state.
     */
    private void showSelectedDays() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mStartDay);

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

    /**
     * Adds every day of the dragged range to mJulianSelectedDays, skipping ones already there, and
     * reports the list.
     */
    private void setMultiSelectedSingleDays() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mStartDay);

        calendar.add(Calendar.DAY_OF_YEAR, Math.min(mMultiDaySelectionStartCell, mMultiDaySelectionEndCell));
        int minJulianDay = DateTimeUtil.getJulianDay(calendar);

        calendar.setTimeInMillis(mStartDay);
        calendar.add(Calendar.DAY_OF_YEAR, Math.max(mMultiDaySelectionStartCell, mMultiDaySelectionEndCell));
        long maxJulianDay = DateTimeUtil.getJulianDay(calendar);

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

    /**
     * Collapses the selection to its end cell so later span checks see zero.
     */
    private void resetMultiDaySelection() {
        mMultiDaySelectionActive = false;
        mMultiDaySelectionStartCell = mMultiDaySelectionEndCell;

        invalidate();
    }

    /**
     * Clears the active day and the add icon and tells the listener with selected false; in
     * multi-copy mode nothing is cleared.
     */
    private void resetActiveDay(){
        if(mJulianActiveDay != -1){
            if(mMultiCopyMoveEvents){
                return;
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(mStartDay);

            int julianDay = DateTimeUtil.getJulianDay(calendar);
            // Time of the active day: mStartDay moved by the day's offset from the first cell.
            calendar.add(Calendar.DAY_OF_YEAR, mJulianActiveDay - julianDay);
            mOnSingleDaySelectionChangedListener.onSingleDaySelectionChanged(calendar.getTimeInMillis(), false, 0, null);

            mJulianActiveDay = -1;
            mJulianEventCreationDay = -1;
        }
    }

    /**
     * Returns the picked range as millis under start_time and end_time, carrying mStartDay's time
     * of day.
     */
    public Bundle getDatePickerSelectionBundle(){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mStartDay);

        int julianDay = DateTimeUtil.getJulianDay(calendar);
        calendar.add(Calendar.DAY_OF_YEAR, mDatePickerStartDay - julianDay);
        long startDay = calendar.getTimeInMillis();

        calendar.add(Calendar.DAY_OF_YEAR, mDatePickerEndDay - mDatePickerStartDay);
        long endDay = calendar.getTimeInMillis();

        Bundle bundle = new Bundle();
        bundle.putLong("start_time", startDay);
        bundle.putLong("end_time", endDay);

        return bundle;
    }

    /**
     * First of the month in focus, with the current time of day.
     */
    public long getStartTimeCurrentMonth(){
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, mCurrentYear);
        calendar.set(Calendar.MONTH, mCurrentMonth);

        return calendar.getTimeInMillis();
    }

    /**
     * Adds one short weekday label per shown column to a header, starting at the configured week
     * start and skipping a hidden Saturday or Sunday, so labels line up with the grid columns.
     */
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
        // Only the sequence of weekdays matters here, starting from the configured first day.
        cal.set(Calendar.DAY_OF_WEEK, mWeekStartDay);

        // "E" gives the locale's short weekday name.
        SimpleDateFormat sdf = new SimpleDateFormat("E", Locale.getDefault());

        for(int i = 0;i < 7;i++){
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
    * Keeps the given array itself, indexed 0 = Sunday; the view is not redrawn here.
    */
   public void setColorBGWeekDays(int[] colors){
       mColorBGWeekDays = colors;
   }

    public void invalidateWeekdays(){
        // Writes into the current array, which after setColorBGWeekDays is the caller's array.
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

    /**
     * Forecast index 0 must be today, see drawWeather.
     */
    public void updateWeather(Weather currentWeather, Weather[] weather){
        mCurrentWeather = currentWeather;
        mWeather = weather;
        invalidate();
    }

    // Currentday + x between start + end day?
    private static boolean weekDayIsBetween(int currentDay, int startDay, int offset) {
        // True when currentDay (a Calendar constant) falls within offset days starting at
        // startDay, wrapping past Saturday. Example: (7, 2, 6): end 8 wraps to 1, so Saturday lies
        // among Monday to Saturday; (1, 2, 6) is false. An offset of 0 or 7 makes end equal start,
        // which counts as the full week.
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
