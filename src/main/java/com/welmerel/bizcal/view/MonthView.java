package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.GestureDetectorCompat;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.View;

import com.welmerel.Weather;
import com.welmerel.bizcal.data.model.BaseItem;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Month grid view that draws days, events and selections. It implements the touch, gesture and
 * double-tap listener interfaces, so the view itself can be handed to its GestureDetectorCompat
 * and to setOnTouchListener.
 */
public class MonthView extends View implements View.OnTouchListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    protected float mBarsPixelPerMinute;
    protected float mHeightForBars;
    protected float mBarsStartX;
    private int mCurrentMonthFirstCell, mCurrentMonthLastCell;

    private String[][] mAllDaySlots;
    private int mLoadedStartDay;
    private int mCurrentYear, mCurrentMonth;
    protected int mEventsPerCell;
    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, so these formatters must only
     * be used from one thread at a time.
     */
    private SimpleDateFormat mDateFormatHoursMinutes, mDateFormatOnlyHours;
    private String mAmString, mPmString;
    private BaseItem[] mMoveEvents;
    private boolean mBarMode;
    private boolean mEventTextColorAlwaysBlack;
    private boolean mDrawEmoticons, mAdjustEventTextColor, mDrawEmoticonsBeforeTitle;
    /**
     * SparseArray maps plain int keys to drawables without boxing each key into an Integer.
     */
    private SparseArray<Drawable> mEmoticons = new SparseArray<>();

    // Measured paddings, sizes and positions used for drawing
    private float mTextSpacingTopBottom, mFontSpaceReduction, mWeekNumberHeight, mPaddingAllDayLinesTop, mPaddingAllDayLine;
    private float mAdditionalEventsHeight;
    protected float mDayNumberWidth, mDayNumberHeight;
    protected float mPaddingTextTop, mPaddingTextLeftRight;
    private float mHeightAllDayLine;
    protected float mBarsStartY, mBarsTriangleWidth, mBarsTriangleHeight;
    private float mBarsTrianglePaddingTop, mBarsEventMinHeight;
    private float mPaddingBarsTop;
    protected float mPaddingBarsLeft, mPaddingBarsRight, mBarsTrianglePaddingBetween;
    private int mBarsAllDayPos, mHandleWidth, mHandleHeight;
    private float mDayNumberPositionVertical;
    private float mPaddingCake;
    protected float mPaddingDayNumber, mPaddingDayNumberText;
    private int mCakeSize, mDrawableSize, mEmoticonCornerSize, mActionBarHeight;

    protected float mIndentBars, mWidthForBars;

    private int mFadePastEventsAlpha;

    private OnMonthViewChangedListener mMonthViewChangedListener;

    protected float mBarsTriangleMaxWidth;

    private boolean mShowTimes;

    private boolean mFadePastEvents, mTimeFormat24Hours;

    private int mBarsColorTriangleAfterCoreHours;
    private int mBarsColorTriangleBeforeCoreHours;
    private int mBarsLastEndMinute;
    private int mBarsLastMaxCol;
    private int mColorBorderOverlappingEvents;
    private long mCurrentMonthStartDay;
    protected Weather mCurrentWeather;
    private Bitmap mDatePickerBitmapHandleLeft;
    private Bitmap mDatePickerBitmapHandleLeftInverse;
    private Bitmap mDatePickerBitmapHandleRight;
    private Bitmap mDatePickerBitmapHandleRightInverse;
    private float mDatePickerBorder;
    private int mDatePickerColorSelection;
    private boolean mDatePickerEndDatePressed;
    private int mDatePickerEndDay;
    private Rect mDatePickerRectHandleLeft;
    private Rect mDatePickerRectHandleRight;
    private int mDatePickerStartDay;
    protected int mDayOfWeekFirstShownDay;
    private List<BaseItem> mEventList;
    private int mEventListSize;
    protected int mHeight;
    protected float mHeightPerDay;
    private int mJulianToday;
    private long mLastMonthChange;
    private boolean mLastVerticalScrollToTop;
    private StaticLayout[] mLayouts;
    private int mMultiDaySelectionEndCell;
    private int mMultiDaySelectionStartCell;
    private int mNextMonth;
    protected int mNumberOfCells;
    protected int mNumberOfRows;
    private OnMultiDaysSelectedListener mOnMultiDaysSelectedListener;
    private OnMultiSingleDaysSelectedListener mOnMultiSingleDaysSelectedListener;
    protected OnSingleDaySelectionChangedListener mOnSingleDaySelectionChangedListener;
    protected long mStartDay;
    protected Weather[] mWeather;
    protected int mWidth;
    protected float mWidthForConcurrentBars;
    protected float mWidthForEvents;
    protected float mWidthForTasks;
    protected float mWidthPerDay;
    /**
     * Starts at 0, which means no vertical offset is applied.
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
    private RunScrollerVertical mRunScrollerVertical = new RunScrollerVertical();
    /**
     * Calendar is mutable, so scrolling and drawing each get their own instance and cannot
     * overwrite each other's fields mid-calculation. Both start with the default time zone and
     * locale at construction.
     */
    private Calendar mCalendarScroller = Calendar.getInstance();
    protected Calendar mCalendarDraw = Calendar.getInstance();
    private boolean mFlingActive = false;
    private boolean mFastScroll = false;
    private boolean mManualScrollActive = false;
    private boolean mDoNotAcceptMoreTaps = false;
    protected boolean mComputePositions = false;
    private boolean mMultiDaySelectionActive = false;
    /**
     * -1 marks that no day is active. Julian day numbers for calendar dates are large positive
     * values, so it cannot clash with a real day.
     */
    private int mJulianActiveDay = -1;
    /**
     * With a List<Integer>, remove(int) removes by position, not by value; to remove a Julian day
     * number, pass it boxed as Integer, or the wrong entry is dropped or an
     * IndexOutOfBoundsException is thrown.
     */
    private List<Integer> mJulianSelectedDays = new ArrayList<>();
    /**
     * -1 marks that no day is chosen for creating a new event, using the same convention as
     * mJulianActiveDay.
     */
    private int mJulianEventCreationDay = -1;
    /**
     * Holds 31 entries, the most days any month has, so valid indexes run from 0 to 30.
     */
    private String[] mDayString = new String[31];
    /**
     * One background color per weekday, indexes 0 to 6. Calendar.DAY_OF_WEEK runs from 1 to 7, so
     * an index taken from it needs 1 subtracted.
     */
    protected int[] mColorBGWeekDays = new int[7];
    private boolean mCopyMoveEvents = false;
    private boolean mMultiCopyMoveEvents = false;
    private boolean mDatePickerActive = false;
    private boolean mDatePickerShowHandles = false;
    private int mDatePickerDragMode = 0;
    private Rect mRect = new Rect();
    protected boolean mDisableVerticalScrolling = false;
    protected Context mContext;
    private boolean mRightToLeftLayout;
    private boolean mUseEasternArabicDigits;
    private int mColorAdditionalEventsDefault;
    private int mColorDayNumberToday;
    private int mColorDayNumberActiveToday;
    private int mColorDayNumberActive;
    private Calendar mCalendarWeek;
    private int mColorMonthGridBGPast;
    private int mColorDisabledEvents;
    protected int mColorBGToday;
    private int mColorBGActive;
    private int mColorBorderOverlappingEventsDefault;
    protected boolean mShowDayNumberOnTop;
    private int mWeekStartDay;
    private float mFlingMinDistanceY;
    private float mFlingMinVelocityY;
    private float mFastFlingMinDistanceY;
    private float mFastFlingMinVelocityY;
    protected GestureDetectorCompat mDetector;
    protected float mPaddingWeekNumber;
    protected float mTextFontSpacing;
    private boolean mShowWeekNumbers;
    protected int mMaxAllDayLines;
    protected int mCoreStartTime;
    protected int mCoreEndTime;
    protected int mDaysPerRow;
    private boolean mShowSaturday;
    private boolean mShowSunday;
    protected Drawable mTaskActiveCheckboxBlack;
    private Drawable mTaskInactiveCheckboxBlack;
    private Drawable mTaskActiveCheckboxWhite;
    private Drawable mTaskInactiveCheckboxWhite;
    private Bitmap mNewEventCreationBitmap;
    private float mNewEventCreationBitmapWidth;
    private float mNewEventCreationBitmapHeight;
    protected boolean mStartWithCurrentWeek;
    private Drawable mCakeBlack;
    private Drawable mCakeWhite;

    public interface OnMonthViewChangedListener {
        void onMonthChanged(Calendar calendar);

        void onFirstWeekChanged(int lastYear, boolean yearChanged);
    }

    public interface LoadRequestListener {
        void onLoadRequest(int monthStartsOnDayNumer, int daysToShow, int year, int month);
    }

    private LoadRequestListener mLoadRequestListener;

    public interface OnCreateNewEventListener {
        void onCreateNewEvent(long julianDay);
    }

    private OnCreateNewEventListener mOnCreateNewEventListener;

    /**
     * Reports a set of separate days that need not be adjacent, as opposed to one contiguous
     * range.
     */
    public interface OnMultiSingleDaysSelectedListener {
        void onMultiSingleDaysSelected(List<Integer> selectedDays);
    }

    /**
     * Reports a contiguous range, giving both the time bounds and the day bounds of the selection.
     */
    public interface OnMultiDaysSelectedListener {
        void onMultiDaysSelected(long startTime, long endTime, int startDay, int endDay);
    }

    public interface OnSingleDaySelectionChangedListener {
        /**
         * Called when one day is selected or deselected. The rect gives the screen area of that
         * day's cell.
         */
        void onSingleDaySelectionChanged(long time, boolean selected, int julianDay, Rect cellRect);
    }

}
