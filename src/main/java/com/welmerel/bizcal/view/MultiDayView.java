/*
 * Renders a calendar grid of one or more day columns with hour rows, a header of day labels, an
 * all-day strip and an hour bar, and turns touches into scrolling, zooming, selection and drag and
 * drop. Items arrive through setEvents and the add and remove methods, stay sorted by start day in
 * mEventList, and are laid out by computeEventPositions and computeMaxColumnAllDayEvents before
 * doDraw paints them in a fixed layer order. Gesture callbacks, Runnables that repost themselves
 * every 16 ms and the drag and drop code all change shared pixel state such as mTranslateX,
 * mTranslateY and mHeightPerMinute and then call invalidate. Drag and drop has a move, a copy and
 * a new-item mode, keeps undo copies in mDraggedOriginalEventList and results in
 * mDraggedChangedEventList, and reports through the listener interfaces. init supplies the
 * listeners that scrolling and setDayNumber call, so it has to run before the view is used.
 */
package com.welmerel.bizcal.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.dftsoft.fopz.app.R;
import com.welmerel.bizcal.BizCalApplication;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.misc.CustomTypefaceSpan;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.util.ColorUtil;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts as its own gesture, double-tap, scale and touch listener: onTouch hands each MotionEvent to
 * mScaleDetector and mDetector, which call back into the methods below, and then handles the moves
 * and releases of dragging, resizing and scrolling itself.
 */
public class MultiDayView extends View implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {

    /**
     * Called from onLongPress with feature 4 when ProUtil reports that feature as not enabled and
     * an item lies under the finger, unless StoreUtil hides features that are not activated.
     */
    public interface OnSelectProFeatureListener {
        void onSelectProFeature(int feature);
    }

    /**
     * Called on the release after a double tap in the event area, with the time of the tapped day,
     * the current first visible day and the day count; see doubleTappedToChangeView.
     */
    public interface OnDoubleTapOnEventAreaListener {
        void onDoubleTapOnEventArea(long startDateMillis, long startDateWeek, int dayNumber);
    }

    /**
     * Receives the state of the drag and drop action mode: which action icons are available, start
     * and end of the mode, and its title and subtitle.
     */
    public interface ActionModeDragAndDropListener {
        /**
         * The two flags mirror mActionModeDeleteAvailable and mActionModeUndoAvailable at the time
         * of the call.
         */
        void onActionIconStatusChanged(boolean deleteAvailable, boolean undoAvailable);

        /**
         * Receives the shown items, the original and the changed dragged items, and the mode that ended.
         */
        void onActionModeFinished(List<BaseItem> events, List<BaseItem> originalItems, List<BaseItem> changedItems, int mode);

        /**
         * Called when a long press starts drag and drop and when restoreActionMode brings an
         * earlier mode back.
         */
        void onActionModeStarted();

        /**
         * draggedEventTimeOrDateChanged passes showDateRange false with the start and end minute,
         * the target day in milliseconds and a day count that is 0 for items within one day;
         * actionModeTitleChanged(1) passes true and 0 for every number.
         */
        void onActionModeSubtitleChanged(boolean showDateRange, int startMinute, int endMinute, long day, int dayOffset, boolean isEvent);

        /**
         * Receives the resolved string of the title resource chosen by actionModeTitleChanged.
         */
        void onActionModeTitleChanged(String title);
    }

    /**
     * Tells the event creation drawer the new begin and end in milliseconds when its item is
     * dropped, resized or restored.
     */
    public interface OnNewEventChangedListener {
        void onNewEventChanged(long begin, long end, boolean allDay);
    }

    /**
     * Called by createDraggedNewEvent when a new item placed by long press is released; for
     * all-day items begin is moved to midnight first.
     */
    public interface OnNewEventPutInPlaceListener {
        void onNewEventPutInPlace(long begin, boolean allDay);
    }

    /**
     * Called by onSingleTapConfirmed for the item marked in onDown, but only while no drag and
     * drop mode is active.
     */
    public interface OnShowEventListener {
        void onShowEvent(BaseItem item);
    }

    /**
     * Receives the first and last visible day in milliseconds after the first day or the day count
     * changes.
     */
    public interface OnDaysChangedListener {
        void onDaysChanged(long firstDay, long lastDay);
    }

    /**
     * Called by loadRequest; the outer range is the loaded window kept in mMinDay and mMaxDay, the
     * inner one the visible days widened by two weeks.
     */
    public interface LoadRequestListener {
        /**
         * Passes the range to load and the inner range to load first, so the requester can tell
         * the loaded range from the visible one.
         */
        void onLoadRequest(int startDay, int endDay, int innerStartDay, int innerEndDay);
    }

    /**
     * First minute of the day that fits the top of the grid when values are reset; read from
     * settings and moved only by adjustCoreHoursToIncludeNewEvent.
     */
    private int mCoreStartTime;

    /**
     * Last minute of that core window; whenever the window is shifted it stays mCoreStartTime plus
     * mDurationCoreTime.
     */
    private int mCoreEndTime;

    /**
     * Length of the core window in minutes; it fixes the default zoom, because recalculateValues
     * fits exactly this many minutes into mHeightForEvents on a reset.
     */
    private int mDurationCoreTime;

    private int mHeight;

    /**
     * Pixel height of the timed grid below the header and the all-day strip, plus one pixel.
     */
    private float mHeightForEvents;

    private float mHeightPerHour;

    /**
     * Pixels per minute at the current zoom; every conversion between minutes and pixels in
     * drawing and hit tests multiplies or divides by it.
     */
    private float mHeightPerMinute;

    /**
     * Pixels per minute that show the core window; mScaleFactorY is the current value divided by
     * this one.
     */
    private float mHeightPerMinuteDefault;

    /**
     * Horizontal scroll inside the first visible column in pixels; scrollHorizontally keeps it in
     * [0, mWidthPerDay) for left-to-right layouts and in (-mWidthPerDay, 0] for right-to-left ones
     * by moving mStartDay by whole days.
     */
    private float mTranslateX;

    /**
     * Vertical scroll in pixels measured from midnight at the current zoom;
     * checkConstrainsVerticalScroll keeps it between 0 and the height of 24 hours minus the
     * visible grid.
     */
    private float mTranslateY;

    private int mWidth;

    /**
     * Time in milliseconds of the first visible day; mJulianStartDay holds its Julian day and both
     * are changed together.
     */
    private long mStartDay;

    /**
     * First day when the current horizontal gesture began; onFling pages from it rather than from
     * the day reached while scrolling.
     */
    private long mStartDayBeforeScroll;

    private int mJulianStartDay;

    /**
     * Time the last horizontal fling ended; a paged fling within 100 ms after it does not change
     * the day again.
     */
    private long mLastWeekChange;

    /**
     * Start time of the current scale gesture, compared in onScaleEnd against 120 ms.
     */
    private long mScaleBeginTime;

    private int mDayNumber;

    private OnShowEventListener mOnShowEventListener;

    private OnDaysChangedListener mOnDaysChangedListener;

    private LoadRequestListener mLoadRequestListener;

    private ActionModeDragAndDropListener mActionModeDragAndDropListener;

    private boolean mActionModeDeleteAvailable;

    private boolean mActionModeUndoAvailable;

    private boolean mActionModeShowDateRange;

    private OnNewEventChangedListener mOnNewEventChangedListener;

    private OnNewEventPutInPlaceListener mOnNewEventPutInPlaceListener;

    private OnDoubleTapOnEventAreaListener mOnDoubleTapOnEventAreaListener;

    private OnSelectProFeatureListener mOnSelectProFeatureListener;

    /**
     * Index of the first item whose start day is not before mJulianStartDay; set by
     * computeMaxColumnAllDayEvents and used as starting point by drawing and hit tests, which only
     * works while mEventList is sorted by start day.
     */
    private int mIndexFirstVisibleEvent;

    /**
     * Julian day of today, set in init and initialLoad.
     */
    private int mJulianToday;

    /**
     * Item marked by the last onDown; onSingleTapConfirmed opens it.
     */
    private BaseItem mEventToOpen;

    private Paint mPaintLine = new Paint();

    private Paint mPaintWeekStartLine = new Paint();

    private Paint mPaintRect = new Paint();

    private Paint mPaintAllDayAreaBG = new Paint();

    private Paint mPaintRectBorder = new Paint();

    private Paint mPaintBodyBG = new Paint();

    private Paint mPaintTimeAndDays = new Paint();

    private Paint mPaintTimeAndDaysBold = new Paint();
    
    private Paint mPaintCurrentTimeLine = new Paint();

    private TextPaint mPaintWhiteText = new TextPaint();

    private TextPaint mPaintBlackText = new TextPaint();

    private TextPaint mPaintTaskText = new TextPaint();

    private TextPaint mPaintColoredText = new TextPaint();

    private Paint mPaintTriangle = new Paint();

    private Paint mPaintTriangleBorder = new Paint();

    private Paint mPaintOverlappingBorder = new Paint();

    /**
     * Background colors per weekday, indexed by Calendar.DAY_OF_WEEK minus one, so index 0 holds
     * the Sunday color.
     */
    private int mColorBGWeekDays[] = new int[7];

    /**
     * Shared scratch calendar; the draw methods set it before use, and drawWeekStartDivider reads
     * the weekday that earlier draw steps left in it.
     */
    private Calendar mCalendar = Calendar.getInstance();

    /**
     * Separate calendar for scrollHorizontally, so its day arithmetic leaves mCalendar untouched.
     */
    private Calendar mCalendarScroller = Calendar.getInstance();

    private int mColorBodyBG;

    private int mColorToday;

    private int mColorActiveBG;

    private int mColorActiveIndicator;

    private int mColorTriangleDefault;

    /**
     * Color of the arrow above a column: the color of the first hidden item, or
     * mColorTriangleDefault once hidden items of different colors were seen.
     */
    private int mColorTriangleTop;

    private int mColorTriangleBottom;

    /**
     * Per-column flags, reset by drawEventsForDay and set by drawOneEvent for items lying entirely
     * above or below the visible grid.
     */
    private boolean mShowTriangleTop, mShowTriangleBottom;

    private int mColorDisabledEvents;

    private int mColorDraggedEventShadow;

    private float mHeightBarTop;

    private float mHeightBarTopDefault;

    private float mWidthBarLeft;

    private float mPaddingAllDayEvent;

    private float mTriangleHeight;

    private float mTriangleWidth;

    private float mPaddingTriangle;

    /**
     * Minimum pixel height of a timed item, enough for one line of time text with padding;
     * computeEventPositions and the hit tests also turn it into a minimum duration.
     */
    private float mEventMinHeight;

    /**
     * Item height from which timed items get a multi-line layout instead of the one-line mode.
     */
    private float mEventMinHeightTwoLines;

    /**
     * Room kept for text when an item's top is scrolled away: two lines plus padding.
     */
    private float mEventMinVerticalTextAreaBeforeScroll;

    /**
     * First value of mEventMinHeight, captured the first time calculateTextSizes runs.
     */
    private float mEventMinHeightDefault;

    private float mEventTextSize;

    /**
     * Clip height for one-line all-day text: the row height minus the all-day padding.
     */
    private int mAllDayTextClipBottom1Line;

    /**
     * Clip height for all-day text that may use two rows.
     */
    private int mAllDayTextClipBottom2Lines;

    /**
     * Narrowest width at which text is drawn; narrower items show only their color and icons.
     */
    private float mTextMinWidth;

    private float mTextLayoutExtraSpace;

    private float mTextPadding;

    private float mTextPaddingTopAllDayEvent;

    private float mTextPaddingReduceVertical;

    private float mAllDayEventHeight;

    /**
     * Number of all-day rows the visible days need: the highest column of their all-day items plus
     * one.
     */
    private int mMaxColumnAllDayEvents;

    private float mFontSizeTitleFactor;

    /**
     * Current height of the all-day strip; starts at two rows and is changed by AllDayAreaAnimator
     * or set directly during fast scrolls.
     */
    private float mHeightAllDayArea;

    private float mTimeAndDaysHeight;

    private float mTimeTextHeight;

    private float mTimeTextWidth;

    private float mTimeLeftPaddingLeft;

    private float mTimeLeftPaddingTop;

    private float mDaysTopPaddingLeft;

    private float mDaysTopPaddingTop;

    /**
     * Widths needed by a header label in each abbreviation style; recalculateDayPaddingAndStrings
     * picks the longest style whose width the column exceeds.
     */
    private float mWidthDayLong;

    private float mWidthDayShort;

    private float mWidthDayVeryShort;

    private float mWidthDayOnlyNumber;
   
    /**
     * Width of one day column: the view width minus the hour bar plus one pixel, divided by
     * mDayNumber.
     */
    private float mWidthPerDay;

    private float mAllDayTextFontSpacing;

    /**
     * Vertical bounds of today's current time line from the last drawCurrentTimeLine; drawOneEvent
     * repaints the line over items that contain it.
     */
    private float mCurrentTimeLineY1;

    private float mCurrentTimeLineY2;

    /**
     * Fling thresholds set by setFlingMinDistanceX: a normal fling pages by mDayNumber days, a
     * fast one scrolls freely.
     */
    private float mFlingMinVelocityX;

    private float mFastFlingMinVelocityX;

    private float mFlingMinDistanceX;

    private float mFastFlingMinDistanceX;

    private float mFlingMinDistanceY;

    /**
     * Weekday a week starts on, compared with Calendar.DAY_OF_WEEK values when the week start
     * dividers are drawn.
     */
    private int mWeekStartDay;

    /**
     * Julian day window of loaded items; checkEventLoading widens it and requests a load when the
     * visible days come within two weeks of an edge.
     */
    private int mMinDay;

    private int mMaxDay;

    private boolean mShowTimes;

    private boolean mTimeFormat24Hours;

    private CustomTypefaceSpan mTypefaceSpanLocation;

    private CustomTypefaceSpan mTypefaceSpanTime;

    private Drawable mTaskActiveCheckbox;

    private Drawable mTaskInactiveCheckbox;

    private int mTaskLine;

    private int mTaskCheckboxWidth;

    private int mTaskCheckboxHeight;

    /**
     * Rows the all-day strip shows: at least 2 and at most the line limit plus one, so one extra
     * row can hold the slot for collapsed items.
     */
    private int mCurrentLinesAllDayEvents;

    /**
     * Line limit of the collapsed all-day strip from settings; compared with
     * mMaxFullAllDayLinesExpanded, which is 10.
     */
    private int mMaxFullAllDayLinesNotExpanded;

    private Drawable mIconExpand;

    private Drawable mIconCollapse;

    private int mIconExpandCollapseWidth;

    private int mIconExpandCollapseHeight;

    private int mPaddingLeftIconExpandCollapse;

    private boolean mDrawEmoticon;

    private int mEmoticonSize;

    private int mEmoticonPaddingTop;

    private Drawable mCakeWhite;

    private Drawable mCakeBlack;

    private boolean mFadePastEvents;

    private boolean mIsDarkTheme;

    /**
     * Alpha for past items when fading is on: 75 on dark themes, 150 otherwise.
     */
    private int mFadePastEventsAlpha;

    private SimpleDateFormat mDateFormatHoursMinutes;

    private SimpleDateFormat mDateFormatOnlyHours;

    /**
     * Position of a single tap, kept for mStartDragAndDropModeNewEventRunnable.
     */
    private float mNewEventX;

    private float mNewEventY;

    /**
     * Item being moved, copied or created; null when nothing is selected.
     */
    private BaseItem mDraggedEvent;

    /**
     * When true, releasing the new item of mode 3 hands it to mOnNewEventPutInPlaceListener;
     * otherwise it stays in place for a later tap.
     */
    private boolean mDragNewEventCreateByRelease;

    private boolean mDragAndDropFastModeEnabled;

    private int mDragNewEventDefaultDurationMinutes;

    /**
     * Id of the item marked by a touch; drawing shows it in the active color until the finger
     * lifts.
     */
    private String mActiveEventInstanceId;

    private boolean mShowArrowsToOutOfSightEvents;

    private boolean mIndicateStatus;

    /**
     * True when overlapping timed items are drawn stacked with an indent of a quarter column
     * instead of side by side.
     */
    private boolean mOverlappingItemsMode;

    private float mIndentOverlapping;

    private boolean mAdjustEventTextColor;

    private boolean mEventTextColorAlwaysBlack;

    /**
     * Mode a long press starts: 1 (move) or 2 (copy).
     */
    private int mDragAndDropModeLongPressDefault;

    private boolean mDragAndDropCopyIncludesAttendees;

    /**
     * True when the last horizontal scroll step was positive; snapToDay picks its threshold by it.
     */
    private boolean mLastHorizontalScrollToLeft;

    private boolean mFlingActiveHorizontal = false;

    private boolean mFlingActiveVertical = false;

    private boolean mScrollActiveHorizontal = false;

    private boolean mScrollActiveVertical = false;

    /**
     * True while scrollToDate or a fast fling runs; event loading waits and the all-day strip
     * jumps to its height instead of animating.
     */
    private boolean mFastScroll = false;
    
    private RunScrollerHorizontal mRunScrollerHorizontal = new RunScrollerHorizontal();

    private RunScrollerVertical mRunScrollerVertical = new RunScrollerVertical();

    private HeaderAnimator mHeaderAnimator = new HeaderAnimator();

    private AllDayAreaAnimator mAllDayAreaAnimator = new AllDayAreaAnimator();

    private boolean mZoomActive = false;

    /**
     * Current zoom relative to the core window, kept between mScaleFactorYMin and
     * mScaleFactorYMax.
     */
    private float mScaleFactorY;

    private float mScaleFactorYMin;

    private float mScaleFactorYMax;

    /**
     * Set by onDoubleTap; the next release then resets the zoom or asks to change the view.
     */
    private boolean mDoubleTappedToResetZoom = false;

    private boolean mDoubleTappedToChangeView = false;

    /**
     * True when overlap positions must be computed in the next draw, because the default scale was
     * not known when the items changed.
     */
    private boolean mComputePositions = false;

    /**
     * mResetValues makes the next draw fit the core window again; mRecalculateValues below keeps
     * the visible time range while sizes change.
     */
    private boolean mResetValues;

    private boolean mRecalculateValues;

    private Rect mBounds = new Rect();

    private Rect mRect = new Rect();

    private Path mPathTriangle = new Path();

    /**
     * Cache of text layouts indexed like mEventList, with one extra slot at index mEventListSize
     * for the new item of mode 3; replaced in eventsChanged.
     */
    private StaticLayout[] mLayouts = null;

    private List<BaseItem> mEventList;

    /**
     * Cached size of mEventList, refreshed after the list changes; the loops over items use it as
     * their bound.
     */
    private int mEventListSize;

    private boolean mAllDayAreaIsExpanded = false;
    
    private int mMaxFullAllDayLinesExpanded = 10;
    
    /**
     * Bounds of the expand or collapse icon from the last draw.
     */
    private Rect mIconBoundsExpandCollapse = new Rect();

    private boolean mExpandCollapseAreaTouched = false;

    /**
     * Top-left positions of the resize handle bitmaps, computed in drawOneEvent and hit-tested by
     * checkResizeMode.
     */
    private float mHandleTopX;

    private float mHandleTopY;

    private float mHandleBottomX;

    private float mHandleBottomY;

    private float mHandleWidth;

    private float mHandleHeight;

    private Bitmap mBitmapHandleTop;

    private Bitmap mBitmapHandleBottom;

    /**
     * Weekday names with a trailing space, indexed by Calendar.DAY_OF_WEEK minus one.
     */
    private String[] mDayOfWeekStrings = new String[7];

    /**
     * Day-of-month labels 1 to 31 at indices 0 to 30.
     */
    private String[] mDayOfMonthStrings = new String[31];

    /**
     * Hour labels 0 to 23; the 12-hour mode reuses indices 1 to 12.
     */
    private String[] mTimeStrings = new String[24];

    /**
     * Current header label style; -1 shows only the day number and 0 means no style was chosen
     * yet.
     */
    private int mAbbrevDayStrings;

    /**
     * Current finger position during a drag.
     */
    private float mDragCurrentX;

    private float mDragCurrentY;

    /**
     * Days between the first day of a dragged all-day item and the day that was grabbed, so the
     * item keeps its place under the finger.
     */
    private int mDragOffsetDays;

    /**
     * Screen position of the held item's left edge and top; the animators move them toward the
     * grid position of the current day and hour.
     */
    private float mDraggedEventX;

    private float mDraggedEventY;

    /**
     * Start and end minute before the drag; getTouchedTime snaps back to them when the finger
     * comes close.
     */
    private int mDraggedOriginalStartMinute;

    private int mDraggedOriginalEndMinute;

    /**
     * Snapped start hour, with fraction, of the dragged item and the last reported value, to
     * detect changes.
     */
    private float mDraggedEventLastHour;

    private float mDraggedEventCurrentHour;

    /**
     * Julian day under the dragged item and the last reported value, to detect changes.
     */
    private int mDraggedEventLastJulianDay;

    private int mDraggedEventCurrentJulianDay;

    /**
     * 0 when idle, otherwise 1 move, 2 copy or 3 new item, as listed above resetDraggedEvent.
     */
    private int mDragAndDropMode = 0;

    /**
     * 0 when not resizing, 1 while the top handle changes the start, 2 while the bottom handle
     * changes the end.
     */
    private int mResizeMode = 0;

    /**
     * Index of the dragged item in mEventList, or -1; in mode 3 it equals mEventListSize.
     */
    private int mDraggedEventIndex = -1;

    /**
     * Undo stack of partial copies taken before each change; the last entry is undone first.
     */
    private List<BaseItem> mDraggedOriginalEventList;

    /**
     * Copies of the items changed in the current action mode, passed to the listener when the mode
     * ends.
     */
    private List<BaseItem> mDraggedChangedEventList;

    /**
     * Item id of the original from which the current copy was made.
     */
    private String mDraggedEventOriginalItemId;

    /**
     * Forces the dragged item's text layout to be rebuilt so the shown time follows the drag.
     */
    private boolean mDraggedEventNewStaticLayoutNeeded;

    /**
     * True when an item is selected but not held; shows resize handles and draws the week dividers
     * under it.
     */
    private boolean mDraggedEventShowHandles = false;

    /**
     * Vertical screen bounds of the dragged item, or -1, for its shadow in the hour bar.
     */
    private float mDraggedEventShadowY1;

    private float mDraggedEventShadowY2;

    /**
     * In copy mode, true once the copy exists, so later drags and resizes change that copy instead
     * of making another.
     */
    private boolean mDragAndDropResizeAndMoveCopiedEvent;

    private EventAnimatorHorizontal mEventAnimatorHorizontal = new EventAnimatorHorizontal();

    private EventAnimatorVertical mEventAnimatorVertical = new EventAnimatorVertical();

    private DragScrollerHorizontal mDragScrollerHorizontal;

    private DragScrollerVertical mDragScrollerVertical;

    private boolean mDragScrollerHorizontalRunning = false;

    private boolean mDragScrollerVerticalRunning = false;

    /**
     * True while the finger holds an item; drawing then places it at mDraggedEventX and
     * mDraggedEventY.
     */
    private boolean mDragActive = false;

    /**
     * Distance from the held item's top to the finger, so grabbing an item below its top does not
     * make it jump.
     */
    private float mDragOffsetY;

    /**
     * Step in hours to which dragged times snap; recalculateDragAndDropAccuracy sets it from the
     * zoom.
     */
    private float mDragVerticalAccuracy = (float) (1 / 2.0);

    /**
     * Set once a resize moved a handle, so the long press that follows does not select another
     * item.
     */
    private boolean mDragAndDropDisableLongPress = false;

    /**
     * Set when a long press hit an item that cannot be dragged, so onLongPress does not start a
     * new item there.
     */
    private boolean mLongPressOnReadOnlyEvent = false;

    /**
     * Hour lines to draw: the hours fitting the grid rounded up, plus one for a partly visible
     * line.
     */
    private int mNumberOfHorizontalLines;

    private float mHandleTopBottomLineHeight;

    /**
     * Width difference in pixels, at least 1, below which a cached text layout is reused.
     */
    private float mStaticLayoutTolerance;

    private boolean mCalculateTextSizesCalled = false;

    private Handler mHandler = new Handler();

    private int mDoubleTappedJulianDay;

    /**
     * Posted 50 ms after a width change and removed before each post, so several quick size
     * changes refresh the header labels only once.
     */
    private final Runnable mRefreshDayStringsRunnable = new Runnable() {
        public void run() {
            recalculateDayPaddingAndStrings();
            invalidate();
        }
    };

    /**
     * Flag to prevent creation of new event on tap up.
     */
    private boolean mDoNotCreateNewEventOnTapUp = false;

    /**
     * Posted 130 ms after a single tap; onDoubleTap removes it, so the second tap of a double tap
     * does not create a new item.
     */
    private final Runnable mStartDragAndDropModeNewEventRunnable = new Runnable() {
        public void run() {
            startDragAndDropModeNewEvent(mNewEventX, mNewEventY, false, false);
        }
    };

    /**
     * Original begin of the item shown in the event creation drawer; together with
     * mEventCreationDrawerEventId it finds that item in mEventList.
     */
    private long mEventCreationDrawerEventMultiDayOriginalBegin;

    private String mEventCreationDrawerEventId;

    /**
     * Item the drawer edits; while it is set, horizontal scrolls and flings go to the parent view.
     */
    private BaseItem mEventCreationDrawerNewEvent;

    private Context mContext;

    private MainActivity mActivity;

    private boolean mRightToLeftLayout;

    private boolean mUseEasternArabicDigits;

    private GestureDetectorCompat mDetector;

    private ScaleGestureDetector mScaleDetector;

    /**
     * Grows or shrinks the header bar by one eighth of its default height every 16 ms until it
     * reaches 0 or the default, recalculating sizes each frame.
     */
    private class HeaderAnimator implements Runnable {
        private float mDy;

        /**
         * collapse makes the step negative.
         */
        public void init(boolean collapse) {

            mDy = mHeightBarTopDefault / 8;
            if (collapse)
            {
                mDy = -mDy;
            }

        }

        public void run() {

            mHeightBarTop += mDy;
            if (mHeightBarTop < 0)
            {
                mHeightBarTop = 0;
            }
            else if (mHeightBarTop > mHeightBarTopDefault)
            {
                mHeightBarTop = mHeightBarTopDefault;
            }
            else
            {
                postDelayed(this, 16);
            }
            mRecalculateValues = true;
            invalidate();
        }
    }

    /**
     * Scrolls the grid while a dragged item is held near the top or bottom edge, reposting itself
     * every 16 ms until it is removed or the drag ends.
     */
    private class DragScrollerVertical implements Runnable {
        private float mDy;
        /**
         * Speed is capped at 20 dp per frame; setDy keeps the sign of the requested step.
         */
        private float mMaxSpeed = 20 * getResources().getDisplayMetrics().density;

        public void setDy(float dy) {
            mDy = dy;

            if (Math.abs(mDy) > mMaxSpeed) {
                mDy = (mDy < 0) ? -mMaxSpeed : mMaxSpeed;
            }
        }

        public void run() {
            if (mDraggedEvent != null) {
                float startTranslationY = mTranslateY;
                scrollVertically(mDy);
                float dyOffset = mTranslateY - startTranslationY; // distance actually scrolled
                // The item shifts by the distance actually scrolled, which clamping can make
                // smaller than mDy, so it moves with the grid; checkDraggedEventHour then derives
                // the new time from the unchanged finger position and animates the item there.
                mDraggedEventY -= dyOffset;
                checkDraggedEventHour();
                postDelayed(this, 16);

            }
        }
    }

    /**
     * Scrolls days while a dragged item is held near a side edge, at most 30 dp per frame.
     */
    private class DragScrollerHorizontal implements Runnable {
        private float mDx;
        private float mMaxSpeed = 30 * getResources().getDisplayMetrics().density;

        public void setDx(float dx) {
            mDx = dx;

            if (Math.abs(mDx) > mMaxSpeed) {
                mDx = (mDx < 0) ? -mMaxSpeed : mMaxSpeed;
            }
        }

        public void run() {
            if (mDraggedEvent != null) {
                scrollHorizontally(mDx, false);
                // The item's x moves opposite to the scroll so it stays with its day column;
                // checkDraggedEventDay then picks the day now under the finger.
                mDraggedEventX -= mDx;
                checkDraggedEventDay();
                postDelayed(this, 16);
            }
        }
    }

    public MultiDayView(Context context) {
       super(context);
    }

    /**
     * Reads settings, theme attributes and dimensions into fields and configures the paints;
     * drawing later changes only the colors, alphas and text sizes of these paints.
     */
    @TargetApi(19)
    public MultiDayView(Context context, AttributeSet set) {
        super(context, set);
        this.mContext = context;
        // mActivity stays null when the context is no MainActivity; the screenshot-mode checks
        // test for that.
        mActivity = context instanceof MainActivity ? (MainActivity) context : null;
        setHapticFeedbackEnabled(true);
        // Layout direction 1 is right to left; the digits may then be drawn as Eastern Arabic.
        mRightToLeftLayout = getResources().getConfiguration().getLayoutDirection() == 1;
        if (mRightToLeftLayout) {
            mUseEasternArabicDigits = Util.useEasternArabicDigits();
        }
        mDetector = new GestureDetectorCompat(context, this);
        mScaleDetector = new ScaleGestureDetector(context, this);
        mScaleDetector.setQuickScaleEnabled(true);
        setOnTouchListener(this);
        mCoreStartTime = Settings.Time.getStartTime(mContext);
        mCoreEndTime = Settings.Time.getEndTime(mContext);
        mDurationCoreTime = mCoreEndTime - mCoreStartTime;
        // Zoom limits: fully zoomed out the grid shows 24 hours, fully zoomed in one hour. With a
        // core window from 8:00 to 20:00 (720 minutes) the factors are 720/1440 = 0.5 and 720/60 =
        // 12.
        mScaleFactorYMin = mDurationCoreTime / 1440.0F;
        mScaleFactorYMax = mDurationCoreTime / 60.0F;
        mDayNumber = Settings.Week.getWeekViewStartupDays(mContext);
        // One TypedValue is reused for each theme attribute lookup.
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.body_bg, value, true);
        mColorBodyBG = getResources().getColor(value.resourceId);
        mColorToday = SettingsHelper.Themecolor.getTodayColor(mContext);
        context.getTheme().resolveAttribute(R.attr.active_bg, value, true);
        mColorActiveBG = getResources().getColor(value.resourceId);
        context.getTheme().resolveAttribute(R.attr.active_indicator, value, true);
        mColorActiveIndicator = getResources().getColor(value.resourceId);
        context.getTheme().resolveAttribute(R.attr.disabled_events_tasks, value, true);
        mColorDisabledEvents = getResources().getColor(value.resourceId);
        context.getTheme().resolveAttribute(R.attr.week_dragged_event_shadow, value, true);
        mColorDraggedEventShadow = getResources().getColor(value.resourceId);
        context.getTheme().resolveAttribute(R.attr.month_additional_events, value, true);
        mColorTriangleDefault = getResources().getColor(value.resourceId);
        mHeightBarTop = getResources().getDimension(R.dimen.week_bar_top_height);
        mHeightBarTopDefault = mHeightBarTop;
        // The extra pixel of the hour bar width also enters mWidthPerDay and the column positions.
        mWidthBarLeft = getResources().getDimension(R.dimen.week_bar_left_width) + 1.0F;
        mPaddingAllDayEvent = getResources().getDimension(R.dimen.week_all_day_event_padding);
        context.getTheme().resolveAttribute(R.attr.week_grid_dividers, value, true);
        mPaintLine.setColor(getResources().getColor(value.resourceId));
        mPaintLine.setStyle(Paint.Style.STROKE);
        mPaintLine.setStrokeWidth(0.0F);
        mPaintLine.setAntiAlias(true);
        context.getTheme().resolveAttribute(R.attr.week_grid_divider_week_start, value, true);
        mPaintWeekStartLine.setColor(getResources().getColor(value.resourceId));
        mPaintWeekStartLine.setStyle(Paint.Style.STROKE);
        mPaintWeekStartLine.setStrokeWidth(0.0F);
        mPaintWeekStartLine.setAntiAlias(true);
        mPaintRect.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintRect.setStrokeWidth(1.0F);
        mPaintRect.setAntiAlias(true);
        mPaintCurrentTimeLine.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintCurrentTimeLine.setStrokeWidth(1.0F);
        mPaintCurrentTimeLine.setAntiAlias(true);
        context.getTheme().resolveAttribute(R.attr.week_current_time_line, value, true);
        mPaintCurrentTimeLine.setColor(getResources().getColor(value.resourceId));
        mPaintAllDayAreaBG.setStyle(Paint.Style.FILL_AND_STROKE);
        context.getTheme().resolveAttribute(R.attr.week_allday_area_bg, value, true);
        mPaintAllDayAreaBG.setColor(getResources().getColor(value.resourceId));
        mPaintAllDayAreaBG.setStrokeWidth(1.0F);
        mPaintRectBorder.setStyle(Paint.Style.STROKE);
        mPaintRectBorder.setStrokeWidth(1.0F);
        mPaintRectBorder.setAntiAlias(true);
        mPaintOverlappingBorder.setStyle(Paint.Style.STROKE);
        mPaintOverlappingBorder.setStrokeWidth(1.0F);
        mPaintOverlappingBorder.setColor(getResources().getColor(R.color.week_overlapping_events_border));
        mPaintOverlappingBorder.setAntiAlias(true);
        mPaintBodyBG.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintBodyBG.setColor(mColorBodyBG);
        mPaintBodyBG.setStrokeWidth(1.0F);
        mPaintTriangle.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintTriangle.setAntiAlias(true);
        mPaintTriangle.setStrokeWidth(1.0F);
        mPaintTriangleBorder.setStyle(Paint.Style.STROKE);
        mPaintTriangleBorder.setAntiAlias(true);
        mPaintTriangleBorder.setStrokeWidth(1.0F);
        mPaintTriangleBorder.setColor(-16777216);
        mTriangleHeight = getResources().getDimension(R.dimen.month_bars_triangle_height);
        mTriangleWidth = mTriangleHeight * 2.0F;
        mPaddingTriangle = getResources().getDimension(R.dimen.week_triangle_padding);
        mEventTextSize = getResources().getDimension(R.dimen.week_event_text);
        mPaintWhiteText.setAntiAlias(true);
        mPaintWhiteText.setTypeface(Typeface.create("sans-serif-condensed", 0));
        mPaintWhiteText.setColor(-1);
        mPaintBlackText.setAntiAlias(true);
        mPaintBlackText.setTypeface(Typeface.create("sans-serif-condensed", 0));
        mPaintBlackText.setColor(-16777216);
        mPaintTaskText.setAntiAlias(true);
        mPaintTaskText.setTypeface(Typeface.create("sans-serif-condensed", 0));
        mPaintTaskText.setColor(-16777216);
        mFontSizeTitleFactor = Settings.UiFontsize.getFontWeekTitle(mContext) / 100.0F;
        float timeSizeFactor = Settings.UiFontsize.getFontWeekTime(mContext) / 100.0F;
        float locationSizeFactor = Settings.UiFontsize.getFontWeekLocation(mContext) / 100.0F;
        // time and location spans are applied relative to the already scaled title text
        if (mFontSizeTitleFactor != 1.0F) {
            timeSizeFactor /= mFontSizeTitleFactor;
            locationSizeFactor /= mFontSizeTitleFactor;
        }
        mPaintColoredText.setAntiAlias(true);
        // The colored text starts 15% larger than event text, and its font spacing fixes the
        // all-day row height before calculateTextSizes resizes this paint.
        mPaintColoredText.setTextSize(mEventTextSize * 1.15F * mFontSizeTitleFactor);
        mPaintColoredText.setTypeface(Typeface.create("sans-serif-condensed", 0));
        // One all-day row: one text line with padding above and below.
        mAllDayEventHeight = mPaintColoredText.getFontSpacing() + mPaddingAllDayEvent * 2.0F;
        // Initial strip height: two rows each followed by padding, and padding on top.
        mHeightAllDayArea = (mAllDayEventHeight + mPaddingAllDayEvent) * 2.0F + mPaddingAllDayEvent;
        mPaintTimeAndDays.setAntiAlias(true);
        mPaintTimeAndDays.setTypeface(Typeface.create("sans-serif-light", 0));
        mPaintTimeAndDays.setTextSize(getResources().getDimension(R.dimen.week_time_and_days));
        context.getTheme().resolveAttribute(R.attr.week_time_and_days, value, true);
        mPaintTimeAndDays.setColor(getResources().getColor(value.resourceId));
        mPaintTimeAndDaysBold.setAntiAlias(true);
        mPaintTimeAndDaysBold.setTypeface(Typeface.create("sans-serif", 1));
        mPaintTimeAndDaysBold.setTextSize(getResources().getDimension(R.dimen.week_time_and_days));
        mPaintTimeAndDaysBold.setColor(getResources().getColor(value.resourceId));
        // The height of a digit sets the vertical size used for hour and day labels.
        mPaintTimeAndDays.getTextBounds("8", 0, 1, mBounds);
        if (mRightToLeftLayout) {
            mPaintTimeAndDays.setTextAlign(Paint.Align.RIGHT);
            mPaintTimeAndDaysBold.setTextAlign(Paint.Align.RIGHT);
        }
        mTimeAndDaysHeight = mBounds.height();
        mTimeLeftPaddingLeft = getResources().getDimension(R.dimen.week_bar_left_padding_left);
        mTimeLeftPaddingTop = getResources().getDimension(R.dimen.week_bar_left_padding_top);
        mDaysTopPaddingLeft = getResources().getDimension(R.dimen.week_bar_top_padding_left);
        // Centers the day labels vertically in the header bar.
        mDaysTopPaddingTop = (mHeightBarTop - mTimeAndDaysHeight) / 2.0F;
        // In left-to-right layouts hours below 10 get a leading zero, so 8 becomes "08".
        for (int i = 0; i < 24; i++) {
            mTimeStrings[i] = mRightToLeftLayout ? Util.getLanguageSpecificDigit(i, mUseEasternArabicDigits)
                    : i < 10 ? "0" + String.valueOf(i) : String.valueOf(i);
        }
        for (int i = 0; i < 31; i++) {
            mDayOfMonthStrings[i] = mRightToLeftLayout ? Util.getLanguageSpecificDigit(i + 1, mUseEasternArabicDigits)
                    : String.valueOf(i + 1);
        }
        // Widths are measured for the weekday whose long name is widest, so the chosen style fits
        // every day's label; -1 measures the digits alone.
        int longestWeekDay = getLongestWeekDay();
        mWidthDayLong = getWidthOfDayString(10, longestWeekDay);
        mWidthDayShort = getWidthOfDayString(30, longestWeekDay);
        mWidthDayVeryShort = getWidthOfDayString(50, longestWeekDay);
        mWidthDayOnlyNumber = getWidthOfDayString(-1, longestWeekDay);
        mFlingMinDistanceY = getResources().getDimension(R.dimen.week_fling_min_distance_y);
        mColorBGWeekDays[0] = SettingsHelper.Themecolor.getSundayColor(mContext);
        mColorBGWeekDays[1] = SettingsHelper.Themecolor.getMondayColor(mContext);
        mColorBGWeekDays[2] = SettingsHelper.Themecolor.getTuesdayColor(mContext);
        mColorBGWeekDays[3] = SettingsHelper.Themecolor.getWednesdayColor(mContext);
        mColorBGWeekDays[4] = SettingsHelper.Themecolor.getThursdayColor(mContext);
        mColorBGWeekDays[5] = SettingsHelper.Themecolor.getFridayColor(mContext);
        mColorBGWeekDays[6] = SettingsHelper.Themecolor.getSaturdayColor(mContext);
        mWeekStartDay = Settings.Time.getWeekStartDay(mContext);
        mShowTimes = Settings.Week.getWeekShowEventTime(mContext);
        mTimeFormat24Hours = DateFormat.is24HourFormat(context);
        mTypefaceSpanLocation = new CustomTypefaceSpan("",
                Typeface.createFromAsset(mContext.getAssets(), "RobotoCondensed-Light.ttf"), locationSizeFactor);
        // The time span is only built when event times are shown.
        if (mShowTimes) {
            mTypefaceSpanTime = new CustomTypefaceSpan("",
                    Typeface.createFromAsset(mContext.getAssets(), "RobotoCondensed-Light.ttf"), timeSizeFactor);
        }
        mTextLayoutExtraSpace = getResources().getDimension(R.dimen.week_text_layout_extra_space_vertical);
        mTaskLine = getResources().getDimensionPixelSize(R.dimen.week_task_line);
        mTaskActiveCheckbox = ContextCompat.getDrawable(mContext, R.drawable.ic_checkbox_mini_active);
        mTaskInactiveCheckbox = ContextCompat.getDrawable(mContext, R.drawable.ic_checkbox_mini_inactive);
        mTaskCheckboxWidth = mTaskActiveCheckbox.getIntrinsicWidth();
        mTaskCheckboxHeight = mTaskActiveCheckbox.getIntrinsicHeight();
        mMaxFullAllDayLinesNotExpanded = Settings.Week.getWeekViewAllDayLines(mContext);
        mCurrentLinesAllDayEvents = 2;
        mIconExpand = Util.getThemeDrawable(context,
                ContextCompat.getDrawable(mContext, R.drawable.ic_expand_more_24dp));
        mIconCollapse = Util.getThemeDrawable(context,
                ContextCompat.getDrawable(mContext, R.drawable.ic_expand_less_24dp));
        // The icons are drawn at two thirds of their size and centered in the hour bar.
        mIconExpandCollapseWidth = Math.round(mIconExpand.getMinimumWidth() / 1.5F);
        mIconExpandCollapseHeight = Math.round(mIconExpand.getMinimumHeight() / 1.5F);
        mPaddingLeftIconExpandCollapse = Math.round((mWidthBarLeft - mIconExpandCollapseWidth) / 2.0F);
        mDragScrollerHorizontal = new DragScrollerHorizontal();
        mDragScrollerVertical = new DragScrollerVertical();
        // Handle bars are density minus one pixels thick, so 0 on density 1 screens.
        mHandleTopBottomLineHeight = Math.max(0.0F, getResources().getDisplayMetrics().density - 1.0F);
        mDragAndDropFastModeEnabled = false;
        mStaticLayoutTolerance = Math.max(1.0F, getResources().getDisplayMetrics().density);
        // Default length of an item created by long press, capped at one day.
        mDragNewEventDefaultDurationMinutes = Math.min(Settings.EventDefaults.getStandardEventTime(mContext), 1440);
        mShowArrowsToOutOfSightEvents = Settings.Week.getWeekOutOfSightEvents(mContext);
        mIndicateStatus = Settings.Week.getWeekIndicateStatus(mContext);
        // Setting values select features: overlapping mode 1 stacks items, text color 1 follows
        // each item's getTextColorOnColoredBgIsWhite and text color 2 always uses black text.
        mOverlappingItemsMode = Settings.Week.getWeekViewOverlappingEvents(mContext) == 1;
        mAdjustEventTextColor = Settings.Ui.getTextColor(mContext) == 1;
        mEventTextColorAlwaysBlack = Settings.Ui.getTextColor(mContext) == 2;
        mDragAndDropModeLongPressDefault = Settings.Week.getWeekLongPress(mContext) == 0 ? 1 : 2;
        mDragAndDropCopyIncludesAttendees = Settings.Week.getWeekCopyIncludesAttendees(mContext);
        mCakeWhite = ContextCompat.getDrawable(mContext, R.drawable.ic_cake_18dp);
        mCakeBlack = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_cake_18dp), -16777216);
        mFadePastEvents = Settings.Ui.getFadePastEvents(mContext);
        mIsDarkTheme = ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mContext));
        mFadePastEventsAlpha = mIsDarkTheme ? 75 : 150;
        Locale locale = Locale.getDefault();
        mDateFormatHoursMinutes = new SimpleDateFormat(DateTimeUtil.getSimpleDateFormatPatternForTime(mTimeFormat24Hours,
                true, true, locale.getLanguage()), locale);
        // The hours-only format exists only in 12-hour mode, where buildEventString uses it for
        // whole hours.
        if (!mTimeFormat24Hours) {
            mDateFormatOnlyHours = new SimpleDateFormat(DateTimeUtil.getSimpleDateFormatPatternForTime(mTimeFormat24Hours,
                    false, true, locale.getLanguage()), locale);
        }
    }

    /**
     * Sets up default values.
     *
     * @param context the context
     */
    public MultiDayView(Context context, AttributeSet attrs, int defStyleAttr) {
        // Assigns the same initial values as the field initializers; settings, theme colors and
        // paints are read by the two-argument constructor.
        super(context, attrs, defStyleAttr);

        mRunScrollerHorizontal = new RunScrollerHorizontal();
        mRunScrollerVertical = new RunScrollerVertical();

        mHeaderAnimator = new HeaderAnimator();
        mAllDayAreaAnimator = new AllDayAreaAnimator();

        mZoomActive = false;
        mDoubleTappedToResetZoom = false;
        mDoubleTappedToChangeView = false;
        mComputePositions = false;

        mBounds = new Rect();
        mRect = new Rect();
        mPathTriangle = new Path();
        mLayouts = null;

        mAllDayAreaIsExpanded = false;
        mMaxFullAllDayLinesExpanded = 10;
        mIconBoundsExpandCollapse = new Rect();
        mExpandCollapseAreaTouched = false;

        mDayOfWeekStrings = new String[7];
        mDayOfMonthStrings = new String[31];
        mTimeStrings = new String[24];

        mDragAndDropMode = 0;
        mResizeMode = 0;
        mDraggedEventIndex = -1;
        mDraggedEventShowHandles = false;

        mEventAnimatorHorizontal = new EventAnimatorHorizontal();
        mEventAnimatorVertical = new EventAnimatorVertical();
        mDragScrollerHorizontalRunning = false;
        mDragScrollerVerticalRunning = false;

        mDragActive = false;
        mDragVerticalAccuracy = 0.5f;
        mDragAndDropDisableLongPress = false;
        mLongPressOnReadOnlyEvent = false;

        mCalculateTextSizesCalled = false;

        mHandler = new Handler();

        mDoNotCreateNewEventOnTapUp = false;
    }

    /**
     * Initialize values of this View.
     *
     * @param day the day to set the view on
     */
    public void init(long day, int dayNumber, OnDaysChangedListener onDaysChangedListener,
                     LoadRequestListener loadRequestListener, OnShowEventListener openEventListener,
                     ActionModeDragAndDropListener actionModeListener, OnNewEventPutInPlaceListener onNewEventPutInPlaceListener,
                     OnDoubleTapOnEventAreaListener onDoubleTapOnEventAreaListener, OnSelectProFeatureListener onSelectProFeatureListener) {
        mStartDay = day;
        mDayNumber = dayNumber;
        mOnDaysChangedListener = onDaysChangedListener;
        mLoadRequestListener = loadRequestListener;
        mOnShowEventListener = openEventListener;
        mActionModeDragAndDropListener = actionModeListener;
        mOnNewEventPutInPlaceListener = onNewEventPutInPlaceListener;
        mOnDoubleTapOnEventAreaListener = onDoubleTapOnEventAreaListener;
        mOnSelectProFeatureListener = onSelectProFeatureListener;

        // A single-day view has no header bar, so doDraw skips drawDayBarTop.
        if (mDayNumber == 1) {
            mHeightBarTop = 0;
        }

        setFlingMinDistanceX(mDayNumber);

        mStartDayBeforeScroll = mStartDay;
        // The next draw fits the core window again.
        mResetValues = true;
        mCalendar.setTimeInMillis(mStartDay);
        mJulianStartDay = DateTimeUtil.getJulianDay(mCalendar);
        mCalendar.setTimeInMillis(System.currentTimeMillis());
        mJulianToday = DateTimeUtil.getJulianDay(mCalendar);
        // -1 as current day count makes a dayNumber of 1 use the single-day emoticon setting.
        updateEmoticons(mDayNumber, -1);
    }

    /**
     * Shows an item from the event creation drawer as dragged item: enters move mode with empty
     * undo and change lists, which updateEventCreationDrawerEvent needs, and then builds the item.
     */
    public void initEventCreationDrawerView(Calendar startCalendar, Calendar endCalendar, boolean allDay, int calendarColor, String eventId, String eventTitle, long multiDayOriginalBegin, boolean isTask, boolean showTimeZone, OnNewEventChangedListener onNewEventChangedListener) {
        mOnNewEventChangedListener = onNewEventChangedListener;
        mEventCreationDrawerEventId = eventId;
        mEventCreationDrawerEventMultiDayOriginalBegin = multiDayOriginalBegin;
        startDragAndDropModeMove(true);
        updateEventCreationDrawerView(startCalendar, endCalendar, allDay, calendarColor, eventTitle, isTask, showTimeZone);
    }

    /**
     * Shifts the core window, keeping its length, so a timed drawer item plus an hour on each side
     * fits after the reset it requests. With core 8:00 to 20:00 (480 to 1200) and an item from
     * 7:00, the new start 360 gives 360 to 1080; an item ending at 21:00 on its first day gives
     * end 1320 and a window from 600 to 1320.
     */
    private void adjustCoreHoursToIncludeNewEvent() {
        if (!mEventCreationDrawerNewEvent.isAllDay()) {

            int newCoreStartTime = Math.max((mEventCreationDrawerNewEvent.getStartMinute() - 60), 0);
            int newCoreEndTime = Math.min((mEventCreationDrawerNewEvent.getEndMinute() + 60), 24 * 60);

            if (newCoreStartTime < mCoreStartTime) {
                mCoreStartTime = Math.min(newCoreStartTime, 24 * 60 - mDurationCoreTime);
                mCoreEndTime = mCoreStartTime + mDurationCoreTime;
            } else if (newCoreEndTime > mCoreEndTime && mEventCreationDrawerNewEvent.getMultiDayOriginalStartDay() == mEventCreationDrawerNewEvent.getEndDay()) {
                mCoreStartTime = Math.max(0, newCoreEndTime - mDurationCoreTime);
                mCoreEndTime = mCoreStartTime + mDurationCoreTime;
            } else if (mEventCreationDrawerNewEvent.getEndMinute() == 0 && mEventCreationDrawerNewEvent.getMultiDayOriginalStartDay() == mEventCreationDrawerNewEvent.getEndDay() - 1 && mCoreEndTime < 24 * 60) {
                mCoreStartTime = 24 * 60 - mDurationCoreTime;
                mCoreEndTime = 24 * 60;
            }

            // The reset at the next draw also resets the zoom.
            mResetValues = true;
        }
    }

    /**
     * Rebuilds the drawer item from new values, moves the core window if needed and redraws.
     */
    public void updateEventCreationDrawerView(Calendar startCalendar, Calendar endCalendar, boolean allDay, int calendarColor, String eventTitle, boolean isTask, boolean showTimeZone) {
        updateEventCreationDrawerEvent(startCalendar, endCalendar, allDay, calendarColor, eventTitle, isTask, showTimeZone);
        adjustCoreHoursToIncludeNewEvent();
        invalidate();
    }

    /**
     * Replaces the drawer item with a new one built from the given values and selects it as
     * dragged item. mDraggedOriginalEventList must already exist, so initEventCreationDrawerView
     * has to run first.
     */
    private void updateEventCreationDrawerEvent(Calendar startCalendar, Calendar endCalendar, boolean allDay, int calendarColor, String eventTitle, boolean isTask, boolean showTimeZone) {
        mDragActive = false;
        mEventCreationDrawerNewEvent = getNewEventToDrag(startCalendar, endCalendar, allDay, calendarColor, eventTitle, true, isTask, showTimeZone);
        // Inserting sorts the list and rebuilds positions before the index is looked up.
        addEventCreationDrawerEventToList(true);
        mDraggedEvent = mEventCreationDrawerNewEvent;
        mDraggedEventIndex = getDraggedEventIndex();

        mDraggedEventCurrentJulianDay = mJulianStartDay;
        mDraggedEventLastJulianDay = mDraggedEventCurrentJulianDay;
        mDraggedEventCurrentHour = mEventCreationDrawerNewEvent.getStartMinute() / 60f;
        mDraggedEventLastHour = mDraggedEventCurrentHour;
        // Each update pushes one undo copy.
        mDraggedOriginalEventList.add(mDraggedEvent.createPartialCopy());
        mDraggedOriginalStartMinute = mDraggedEvent.getStartMinute();
        mDraggedOriginalEndMinute = mDraggedEvent.getEndMinute();

        // Only timed items get resize handles.
        if (!mDraggedEvent.isAllDay()) {
            initDragAndDropHandles();
        }

        calculateTextSizes();
    }

    /**
     * Decides whether emoticons are drawn: a single-day view (next count 1 with current 1 or -1)
     * checks the emoticon view setting for "3", the other cases for "2".
     */
    public void updateEmoticons(int nextDayNumber, int currentDayNumber) {
        if ((currentDayNumber == 1 && nextDayNumber == 1) || (currentDayNumber == -1 && nextDayNumber == 1)) {
            mDrawEmoticon = Settings.UiEmoticons.getEmoticonsEnabled(mContext) && (Settings.UiEmoticons.getEmoticonViews(mContext) != null) && Settings.UiEmoticons.getEmoticonViews(mContext).contains(String.valueOf(3));
        } else {
            mDrawEmoticon = Settings.UiEmoticons.getEmoticonsEnabled(mContext) && (Settings.UiEmoticons.getEmoticonViews(mContext) != null) && Settings.UiEmoticons.getEmoticonViews(mContext).contains(String.valueOf(2));
        }

        // A null view list while emoticons are enabled is logged as a non-fatal exception;
        // emoticons are then off.
        if (Settings.UiEmoticons.getEmoticonsEnabled(mContext) && (Settings.UiEmoticons.getEmoticonViews(mContext) == null)) {
            BizCalApplication.logNonFatalException(new NullPointerException("Emoticons enabled but Settings.UiEmoticons.getEmoticonViews() returns null in MultiDayView!"), mActivity);
        }

        if (mDrawEmoticon) {
            // Emoticon size scales with the title font setting.
            mEmoticonSize = (int) (getResources().getDimension(R.dimen.week_emoticon_size) * mFontSizeTitleFactor);
            mEmoticonPaddingTop = (int) getResources().getDimension(R.dimen.elevation_card);
        }
    }

    /**
     * Puts the drawer item into mEventList, replacing the entry with the same item id and original
     * begin so the item appears only once; creates the list when there is none.
     */
    private void addEventCreationDrawerEventToList(boolean doNotifyDataSetChanged) {
        if (mEventList == null) {
            mEventList = new ArrayList<>();
        }

        boolean replaceExisting = false;
        for (int i = 0; i < mEventList.size(); i++) {
            if ((mEventList.get(i).getItemId() != null && mEventList.get(i).getItemId().equals(mEventCreationDrawerEventId))
                    && mEventList.get(i).getMultiDayOriginalBegin() == mEventCreationDrawerEventMultiDayOriginalBegin) {
                mEventList.set(i, mEventCreationDrawerNewEvent);
                replaceExisting = true;
                break;
            }
        }

        if (!replaceExisting) {
            mEventList.add(mEventCreationDrawerNewEvent);
        }

        mEventListSize = mEventList.size();
        // restoreDraggedEvents passes false because setEvents sorts and rebuilds afterwards.
        if (doNotifyDataSetChanged) {
            EventUtil.sortEvents(mEventList);
            eventsChanged();
        }
    }

    /**
     * Loads six weeks (42 days) on each side of the visible days, asking first for the visible
     * days widened by two weeks.
     */
    public void initialLoad() {
        mCalendar.setTimeInMillis(System.currentTimeMillis());
        mJulianToday = DateTimeUtil.getJulianDay(mCalendar);

        mMinDay = mJulianStartDay - 42;
        mMaxDay = mJulianStartDay + mDayNumber + 42;

        loadRequest();

        // An unplaced new item of mode 3 is discarded when loading starts.
        if (mDragAndDropMode == 3) {
            endNewEventDrag();
        }
    }

    public void loadRequest() {
        if (mLoadRequestListener != null) {
            // Example: start day J with 7 visible days after initialLoad asks for J-42 to J+49,
            // with J-14 to J+21 first.
            mLoadRequestListener.onLoadRequest(mMinDay, mMaxDay, mJulianStartDay - 14, mJulianStartDay + mDayNumber + 14);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        doDraw(canvas);
    }

    /**
     * Paints in layers: backgrounds and hour lines, timed items, header and column lines, the
     * selected timed item, then the all-day strip over timed items scrolled above the grid, the
     * hour bar over columns scrolled under it, and finally the corner and icon. Reordering these
     * calls changes what covers what.
     */
    private void doDraw(Canvas canvas) {
        setValues(canvas);
        drawBGColors(canvas);
        drawHorizontalLines(canvas);

        // Positions deferred by eventsChanged are computed once sizes are known.
        if (mComputePositions) computeEventPositions();

        drawNonAllDayEvents(canvas);
        if (mHeightBarTop != 0) drawDayBarTop(canvas);
        drawVerticalLines(canvas);

        if (mDragAndDropMode != 0) {
            // While handles show, the timed part of the week dividers is drawn before the selected
            // item so the item stays on top; otherwise one full-height divider is drawn later over
            // all items.
            if (mDraggedEventShowHandles) {
                drawWeekStartDivider(canvas, false, true);
            }

            // Timed dragged items are drawn before the all-day strip, which covers them where they
            // are scrolled above the grid.
            if (mDraggedEvent != null && !mDraggedEvent.isAllDay()) {
                drawDraggedEvent(canvas);
            }
        }

        drawAllDayAreaBGAndLines(canvas);

        if (!mDraggedEventShowHandles) {
            drawWeekStartDivider(canvas, true, true);
        } else {
            drawWeekStartDivider(canvas, true, false);
        }

        drawAllDayEvents(canvas);

        // Dragged all-day items go on top of the all-day strip.
        if (mDragAndDropMode != 0
                && mDraggedEvent != null
                && mDraggedEvent.isAllDay()) {
            drawDraggedEvent(canvas);
        }

        drawTimeBarLeft(canvas);

        drawBorders(canvas);
        drawExpandCollapse(canvas);
    }

    /**
     * Recomputes sizes from the canvas only when a reset or a recalculation was requested, and
     * then clears both flags.
     */
    private void setValues(Canvas canvas) {
        if (mResetValues || mRecalculateValues) {
            mHeight = canvas.getHeight();
            mWidth = canvas.getWidth();

            recalculateValues(mResetValues);

            mResetValues = false;
            mRecalculateValues = false;
        }
    }

    /**
     * With reset the core window fills the grid; otherwise the time range visible before the size
     * change is kept. Example without reset: 1 px per minute, mTranslateY 480 and a 600 px grid
     * keep minutes 480 to 1080; if the grid shrinks to 500 px the scale becomes 500/600 px per
     * minute and mTranslateY becomes 400.
     */
    private void recalculateValues(boolean reset) {
        int coreTime;
        int coreStartTime;

        if (reset) {
            coreTime = mDurationCoreTime;
            coreStartTime = mCoreStartTime;
        } else {
            // These still use the old mHeightForEvents, recomputed right below.
            coreStartTime = Math.round(mTranslateY / mHeightPerMinute);
            coreTime = Math.round((mTranslateY + mHeightForEvents) / mHeightPerMinute) - coreStartTime;
        }

        mHeightForEvents = mHeight - mHeightBarTop - mHeightAllDayArea + 1;

        mWidthPerDay = (mWidth - mWidthBarLeft + 1) / mDayNumber;

        if (mOverlappingItemsMode) {
            mIndentOverlapping = mWidthPerDay / 4;
        }

        // Scale that fits the chosen number of minutes into the grid.
        mHeightPerMinute = mHeightForEvents / coreTime;
        mHeightPerHour = mHeightPerMinute * 60.0f;

        if (mDragAndDropMode != 0) {
            recalculateDragAndDropAccuracy();
        }

        mTranslateY = coreStartTime * mHeightPerMinute;

        mNumberOfHorizontalLines = ((int) Math.ceil(mHeightForEvents / mHeightPerHour)) + 1;

        if (reset) {
            mHeightPerMinuteDefault = mHeightPerMinute;
            mScaleFactorY = 1;

            // Day-dependent sizes are computed when no label style is chosen yet or text sizes
            // were never computed.
            if (mAbbrevDayStrings == 0 || !mCalculateTextSizesCalled) {
                dayNumberChanged();
            }
        } else {
            // The default scale is recomputed for the new height so the zoom factor stays relative
            // to the core window.
            mHeightPerMinuteDefault = mHeightForEvents / mDurationCoreTime;
            mScaleFactorY = mHeightPerMinute / mHeightPerMinuteDefault;
        }
    }

    /**
     * Chooses the snap step from the hour height in dp: above 200 one minute, above 55 five
     * minutes, above 35 a quarter hour, above 20 half an hour, otherwise a full hour. Example: 60
     * dp per hour snaps to five minutes.
     */
    private void recalculateDragAndDropAccuracy() {
        float heightPerHourDp = mHeightPerHour / getResources().getDisplayMetrics().density;

        if (heightPerHourDp > 200f) {
            mDragVerticalAccuracy = 1f / 60f;
        } else if (heightPerHourDp > 55f) {
            mDragVerticalAccuracy = 5f / 60f;
        } else if (heightPerHourDp > 35f) {
            mDragVerticalAccuracy = 0.25f;
        } else if (heightPerHourDp > 20f) {
            mDragVerticalAccuracy = 0.5f;
        } else {
            mDragVerticalAccuracy = 1;
        }
    }

    /**
     * Target height is the row count times row height plus padding, plus the top padding; during
     * fast scrolls it is set at once instead of animated.
     */
    private void animateAllDayArea() {
        if (mFastScroll) {
            mHeightAllDayArea = (mCurrentLinesAllDayEvents * (mAllDayEventHeight + mPaddingAllDayEvent)) + mPaddingAllDayEvent;
        } else {
            mAllDayAreaAnimator.init((mCurrentLinesAllDayEvents * (mAllDayEventHeight + mPaddingAllDayEvent)) + mPaddingAllDayEvent);
            post(mAllDayAreaAnimator);
        }
    }

    /**
     * Animates the header bar back to its default height.
     */
    private void addHeader() {
        mHeaderAnimator.init(false);
        post(mHeaderAnimator);
    }

    /**
     * Animates the header bar down to zero height.
     */
    private void removerHeader() {
        mHeaderAnimator.init(true);
        post(mHeaderAnimator);
    }


    /**
     * Recomputes column width, text sizes, all-day rows and header labels after the day count
     * changes; skipped while the width is still 0, and recalculateValues calls it again once sizes
     * are known.
     */
    private void dayNumberChanged() {
        if (mWidth != 0) {
            computeMaxColumnAllDayEvents();
            calculateTextSizes();

            mWidthPerDay = (mWidth-mWidthBarLeft+1)/mDayNumber;

            if (mOverlappingItemsMode) {
                mIndentOverlapping = mWidthPerDay/4;
            }

            recalculateDayPaddingAndStrings();
        }
    }

    /**
     * Scales event text with the day count around 7 days: factor 1/(1 + (days - 7)/30), limited to
     * 0.85 to 1.15. For 5 days 1/(1 - 2/30) ≈ 1.07; for 1 day 1.25 is cut to 1.15; for 14 days
     * 0.81 is raised to 0.85. The title font setting then multiplies the result.
     */
    private void calculateTextSizes() {
        mCalculateTextSizesCalled = true;
        //Set text sizes
        //Default mDayNumber of the weekView is 7: normal text size

        //Smaller text factor
        float factor = 1/(1+((float) (mDayNumber-7))/30);

        factor = Math.max(Math.min(factor, 1.15f), 0.85f);

        if (mFontSizeTitleFactor != 1)
            factor = factor*mFontSizeTitleFactor;

        mPaintWhiteText.setTextSize(Math.round(mEventTextSize*factor));
        mPaintBlackText.setTextSize(Math.round(mEventTextSize*factor));
        mPaintTaskText.setTextSize(Math.round(mEventTextSize*factor));
        mPaintColoredText.setTextSize(Math.round(mEventTextSize*factor));

        // Minimum text width is 80% of "88:88" in 24-hour mode and 55% of the wider "88:8888"
        // otherwise.
        if (mTimeFormat24Hours) {
            mPaintWhiteText.getTextBounds("88:88", 0, 5, mBounds);
            mTextMinWidth = mBounds.width()*0.8f;
        } else {
            mPaintWhiteText.getTextBounds("88:8888", 0, 7, mBounds);
            mTextMinWidth = mBounds.width()*0.55f;
        }

        // mBounds still holds the time sample, so this is the digit height.
        mTimeTextHeight = mBounds.height();

        // Half the gap between line spacing and digit height; text is shifted up by it so the
        // digits sit closer to the item top.
        mTextPaddingReduceVertical = (mPaintWhiteText.getFontSpacing() - mTimeTextHeight) / 2;

        // Views with more than three days use two thirds of that padding.
        if (mDayNumber <=3)
            mTextPadding = Math.round(mTextPaddingReduceVertical);
        else
            mTextPadding = Math.round(mTextPaddingReduceVertical*0.67);

        mTimeTextWidth = mBounds.width()+mTextPadding*2;

        // A sample with ascender and descender is measured to center all-day text.
        mPaintColoredText.getTextBounds("AgT", 0, 3, mBounds);
        mAllDayTextFontSpacing = mPaintColoredText.getFontSpacing();

        mAllDayTextClipBottom1Line = Math.round(mAllDayEventHeight);

        // Two-row clip: three line spacings if that is less than two row heights, else two line
        // spacings.
        mAllDayTextClipBottom2Lines = (mAllDayTextFontSpacing*3<mAllDayTextClipBottom1Line*2) ? Math.round(mAllDayTextFontSpacing*3) : Math.round(mAllDayTextFontSpacing*2);

        mAllDayTextClipBottom1Line = mAllDayTextClipBottom1Line - Math.round(mPaddingAllDayEvent);

        // Vertical offset that centers one line of all-day text in its row, one pixel higher.
        mTextPaddingTopAllDayEvent = (mAllDayEventHeight-mBounds.height())/2 - (mAllDayTextFontSpacing-mBounds.height())/2 -1;

        // Detects the first call, whose result becomes mEventMinHeightDefault.
        boolean isMinHeightUnset = mEventMinHeight == 0;

        mEventMinHeight = mTimeTextHeight+mTextPadding*3;

        if (isMinHeightUnset) {
            mEventMinHeightDefault = mEventMinHeight;
        }

        mEventMinHeightTwoLines = mTimeTextHeight+mTextPadding*2 + mPaintWhiteText.getFontSpacing() - mTextLayoutExtraSpace;
        mEventMinVerticalTextAreaBeforeScroll = mPaintWhiteText.getFontSpacing()*2 + mTextPadding;
    }

    /**
     * Chooses the longest label style whose width is smaller than the column, and the left padding
     * that goes with it; the strings are rebuilt only when the style changes.
     */
    private void recalculateDayPaddingAndStrings() {
        int dayStringsOld = mAbbrevDayStrings;
        if (mWidthPerDay > mWidthDayLong) {
            mAbbrevDayStrings = DateUtils.LENGTH_LONG;
            recalculateDaysTopPaddingLeft(mWidthDayLong);
        } else if (mWidthPerDay > mWidthDayShort) {
            mAbbrevDayStrings = DateUtils.LENGTH_SHORT;
            recalculateDaysTopPaddingLeft(mWidthDayShort);
        } else if (mWidthPerDay > mWidthDayVeryShort) {
            mAbbrevDayStrings = DateUtils.LENGTH_SHORTEST;
            recalculateDaysTopPaddingLeft(mWidthDayVeryShort);
        } else {
            mAbbrevDayStrings = -1;
            recalculateDaysTopPaddingLeft(mWidthDayOnlyNumber);
        }

        if (mAbbrevDayStrings != dayStringsOld)
            recalculateDayStrings();
    }

    /**
     * Weekday names for Calendar.SUNDAY (1) to SATURDAY (7) go to indices 0 to 6, each followed by
     * a space before the day number; the number-only style needs no names.
     */
    private void recalculateDayStrings() {
        if (mAbbrevDayStrings != -1) {
            for (int i = 0; i < 7; i++) {
                mDayOfWeekStrings[i] = DateUtils.getDayOfWeekString(i+1, mAbbrevDayStrings)+" ";
            }
        }
    }

    /**
     * With less than two paddings of spare room the label is centered in the column, never with
     * negative padding; otherwise the standard padding is used.
     */
    private void recalculateDaysTopPaddingLeft(float dayLenghLongVersion) {
        float dayPadding = getResources().getDimension(R.dimen.week_bar_top_padding_left);

        if (mWidthPerDay - dayLenghLongVersion < dayPadding*2) { //center text
            mDaysTopPaddingLeft = (mWidthPerDay - dayLenghLongVersion)/2;
            if (mDaysTopPaddingLeft<0)
                mDaysTopPaddingLeft = 0;
        } else {
            mDaysTopPaddingLeft = dayPadding;
        }
    }

    /**
     * Paints the all-day strip background, the colored day cells and the column dividers; one more
     * cell is drawn while scrolled, because two partial columns are visible then.
     */
    private void drawAllDayAreaBGAndLines(Canvas canvas) {
        if (mRightToLeftLayout) {
            canvas.drawRect(0, mHeightBarTop+1, mWidth-mWidthBarLeft-1, mHeightBarTop+mHeightAllDayArea-1, mPaintAllDayAreaBG);
        } else {
            canvas.drawRect(mWidthBarLeft+1, mHeightBarTop+1, mWidth, mHeightBarTop+mHeightAllDayArea-1, mPaintAllDayAreaBG);
        }

        mCalendar.setTimeInMillis(mStartDay);
        // 0-based weekday of the first visible day, advanced and wrapped with each column.
        int day = mCalendar.get(Calendar.DAY_OF_WEEK) - 1;

        int c = mJulianStartDay;
        int end = mTranslateX == 0 ? c+mDayNumber : c+mDayNumber+1;

        float offset = -mTranslateX + (mRightToLeftLayout ? (mDayNumber-1)*mWidthPerDay : mWidthBarLeft);
        while (c < end) {
            // Today gets its own color, except in the single-day view while the activity's
            // screenshot mode is on.
            int color = (c == mJulianToday && (!(mActivity != null && mActivity.mScreenshotMode) || mDayNumber != 1)) ? mColorToday : mColorBGWeekDays[day];

            // Cells in the body color are skipped since the strip background already covers them.
            if (color != mColorBodyBG) {
                mPaintRect.setColor(color);
                // In left-to-right layouts a column partly under the hour bar is cut at the bar's
                // edge.
                if (mRightToLeftLayout)
                    canvas.drawRect(offset, mHeightBarTop+1, offset+mWidthPerDay, mHeightBarTop+mHeightAllDayArea-1, mPaintRect);
                else
                    canvas.drawRect(offset<mWidthBarLeft+1 ? mWidthBarLeft+1 : offset, mHeightBarTop+1, offset+mWidthPerDay, mHeightBarTop+mHeightAllDayArea-1, mPaintRect);
            }

            c++;
            day++;
            if (day >= 7)
                day = day - 7;

            if (mRightToLeftLayout)
                offset -= mWidthPerDay;
            else
                offset += mWidthPerDay;
        }

        c = mJulianStartDay;
        offset = -mTranslateX + (mRightToLeftLayout ? 0 : mWidthBarLeft);
        while (c < end) {
            if (offset>mWidthBarLeft || mRightToLeftLayout) //to prevent drawing at screen left side parallel to the barleft
                canvas.drawLine(offset, mHeightBarTop + 1, offset, mHeightBarTop + mHeightAllDayArea - 1, mPaintLine);

            c++;
            offset += mWidthPerDay;
        }
    }

    /**
     * Colors the day cells of the timed grid in the same way as the all-day strip does.
     */
    private void drawBGColors(Canvas canvas) {
        mCalendar.setTimeInMillis(mStartDay);
        int day = mCalendar.get(Calendar.DAY_OF_WEEK) - 1;

        int c = mJulianStartDay;
        int end = mTranslateX == 0 ? c+mDayNumber : c+mDayNumber+1;

        float offset = -mTranslateX + (mRightToLeftLayout ? (mDayNumber-1)*mWidthPerDay : mWidthBarLeft);
        while (c < end) {
            int color = (c == mJulianToday && (!(mActivity != null && mActivity.mScreenshotMode) || mDayNumber != 1)) ? mColorToday : mColorBGWeekDays[day];

            if (color != mColorBodyBG) {
                mPaintRect.setColor(color);
                if (mRightToLeftLayout)
                    canvas.drawRect(offset, mHeightBarTop+mHeightAllDayArea+1, offset+mWidthPerDay, mHeight, mPaintRect);
                else
                    canvas.drawRect(offset<mWidthBarLeft ? mWidthBarLeft : offset, mHeightBarTop+mHeightAllDayArea+1, offset+mWidthPerDay, mHeight, mPaintRect);
            }

            c++;
            day++;
            if (day >= 7)
                day = day - 7;

            if (mRightToLeftLayout)
                offset -= mWidthPerDay;
            else
                offset += mWidthPerDay;
        }
    }

    /**
     * Draws hour lines starting at the first hour boundary below the grid top. Example: 60 px per
     * hour and mTranslateY 500 give 500 % 60 = 20, so the first line lies 40 px below the grid
     * top, at hour 9.
     */
    private void drawHorizontalLines(Canvas canvas) {
        float offsetY = mHeightBarTop+mHeightAllDayArea-mTranslateY%mHeightPerHour+mHeightPerHour;
        float[] horizontalLines = new float[mNumberOfHorizontalLines*4];
        int i = 0;
        while (i < mNumberOfHorizontalLines*4) {
            horizontalLines[i] = mRightToLeftLayout ? 0 : mWidthBarLeft;
            horizontalLines[i+1] = offsetY;
            horizontalLines[i+2] = mRightToLeftLayout ? mWidth-mWidthBarLeft : mWidth;
            horizontalLines[i+3] = offsetY;
            i = i+4;

            offsetY = offsetY + mHeightPerHour;
        }
        canvas.drawLines(horizontalLines, mPaintLine);

        // A closing line at the grid bottom is added unless an hour line already ended exactly
        // there.
        if (offsetY != mHeightBarTop+mHeightAllDayArea+mHeightForEvents) {
            offsetY = mHeightBarTop+mHeightAllDayArea+mHeightForEvents;
            if (mRightToLeftLayout)
                canvas.drawLine(0, offsetY, mWidth-mWidthBarLeft, offsetY, mPaintLine);
            else
                canvas.drawLine(mWidthBarLeft, offsetY, mWidth, offsetY, mPaintLine);
        }
    }

    /**
     * Draws one divider per day at the right edge of each column (the left edge in right-to-left
     * layouts), shifted by the horizontal scroll.
     */
    private void drawVerticalLines(Canvas canvas) {
        float[] verticalLines = new float[mDayNumber*4];
        float offsetX = mRightToLeftLayout ?  -mTranslateX-mWidthPerDay : -mTranslateX+mWidthBarLeft;
        int i = 0;
        while (i < mDayNumber*4) {
            offsetX += mWidthPerDay;
            verticalLines[i] = offsetX;
            verticalLines[i+1] = mHeightBarTop+mHeightAllDayArea;
            verticalLines[i+2] = offsetX;
            verticalLines[i+3] = mHeight;
            i = i+4;
        }
        canvas.drawLines(verticalLines, mPaintLine);
    }

    /**
     * Draws a stronger line at the left edge of each column whose weekday is mWeekStartDay;
     * omitTopHeaderHeight starts it at the header bottom instead of the grid top, and
     * isAllDayEvent runs it to the view bottom instead of ending it at the strip.
     */
    private void drawWeekStartDivider(Canvas canvas, boolean omitTopHeaderHeight, boolean isAllDayEvent) {
        // The weekday is read from mCalendar as the earlier draw steps left it, without setting it
        // here.
        int dayOfWeek = mCalendar.get(Calendar.DAY_OF_WEEK);
        // Counting starts one day late and x uses c minus one, so the first weekday checked
        // belongs to the left edge of the first column.
        int c = mJulianStartDay+1;
        int end = mTranslateX == 0 ? c+mDayNumber : c+mDayNumber+1;
        float y1 = omitTopHeaderHeight ? mHeightBarTop : mHeightBarTop+mHeightAllDayArea;
        float y2 = isAllDayEvent ? mHeight : mHeightBarTop+mHeightAllDayArea;

        while (c < end+1) {
            if (dayOfWeek == mWeekStartDay) {
                float x = mRightToLeftLayout ? (-mTranslateX + mWidth-mWidthBarLeft - mWidthPerDay*(c-mJulianStartDay-1)) : (-mTranslateX+mWidthBarLeft + mWidthPerDay*(c-mJulianStartDay-1));
                if (x>mWidthBarLeft || mRightToLeftLayout) //to prevent drawing at screen left side parallel to the barleft
                    canvas.drawLine(x, y1, x, y2, mPaintWeekStartLine);
            }

            c++;
            dayOfWeek++;
            if (dayOfWeek > 7)
                dayOfWeek = dayOfWeek - 7;
        }
    }

    /**
     * Covers the hour bar beside the header and all-day strip with the body color, or with the
     * active color while the expand area is pressed, then draws the bar edge and the lines above
     * and below the strip.
     */
    private void drawBorders(Canvas canvas) {
        float offsetXLeft = mRightToLeftLayout ? mWidth-mWidthBarLeft : 0;
        float offsetXRight = mRightToLeftLayout ? mWidth : mWidthBarLeft;
        if (!mExpandCollapseAreaTouched) {
            canvas.drawRect(offsetXLeft, 1, offsetXRight, mHeightBarTop + mHeightAllDayArea, mPaintBodyBG);
        } else {
            canvas.drawRect(offsetXLeft, 1, offsetXRight, mHeightBarTop, mPaintBodyBG);
            mPaintRect.setColor(mColorActiveBG);
            canvas.drawRect(offsetXLeft, mHeightBarTop+1, offsetXRight, mHeightBarTop+mHeightAllDayArea, mPaintRect);
        }

        canvas.drawLine(mRightToLeftLayout ? offsetXLeft : offsetXRight, mHeightBarTop, mRightToLeftLayout ? offsetXLeft : offsetXRight, mHeight, mPaintLine);
        canvas.drawLine(0, mHeightBarTop+mHeightAllDayArea, mWidth, mHeightBarTop+mHeightAllDayArea, mPaintLine);
        canvas.drawLine(0, mHeightBarTop, mWidth, mHeightBarTop, mPaintLine);
    }

    /**
     * Shows the expand icon when the collapsed strip hides rows and the two line limits differ,
     * and the collapse icon when the expanded strip uses more rows than the collapsed limit.
     */
    private void drawExpandCollapse(Canvas canvas) {
        if (!mAllDayAreaIsExpanded && mCurrentLinesAllDayEvents < mMaxColumnAllDayEvents && mMaxFullAllDayLinesExpanded != mMaxFullAllDayLinesNotExpanded && mIconExpand != null) { //No need to show icon, if less than one full line is hidden
            if (mRightToLeftLayout) {
                mIconBoundsExpandCollapse.set(mWidth - mPaddingLeftIconExpandCollapse - mIconExpandCollapseWidth, Math.round(mHeightBarTop + mHeightAllDayArea - mIconExpandCollapseHeight), (mWidth - mPaddingLeftIconExpandCollapse), Math.round(mHeightBarTop + mHeightAllDayArea));
            } else {
                mIconBoundsExpandCollapse.set(mPaddingLeftIconExpandCollapse, Math.round(mHeightBarTop + mHeightAllDayArea - mIconExpandCollapseHeight), (mPaddingLeftIconExpandCollapse + mIconExpandCollapseWidth), Math.round(mHeightBarTop + mHeightAllDayArea));
            }
            mIconExpand.setBounds(mIconBoundsExpandCollapse);
            mIconExpand.draw(canvas);
        } else if (mAllDayAreaIsExpanded && mCurrentLinesAllDayEvents > mMaxFullAllDayLinesNotExpanded && mIconCollapse != null) {
            if (mRightToLeftLayout) {
                mIconBoundsExpandCollapse.set(mWidth - mPaddingLeftIconExpandCollapse - mIconExpandCollapseWidth, Math.round(mHeightBarTop + mHeightAllDayArea - mIconExpandCollapseHeight), (mWidth - mPaddingLeftIconExpandCollapse), Math.round(mHeightBarTop + mHeightAllDayArea));
            } else {
                mIconBoundsExpandCollapse.set(mPaddingLeftIconExpandCollapse, Math.round(mHeightBarTop + mHeightAllDayArea - mIconExpandCollapseHeight), (mPaddingLeftIconExpandCollapse + mIconExpandCollapseWidth), Math.round(mHeightBarTop + mHeightAllDayArea));
            }
            mIconCollapse.setBounds(mIconBoundsExpandCollapse);
            mIconCollapse.draw(canvas);
        }
    }

    /**
     * Paints the hour bar, the shadow of a dragged timed item and the hour labels.
     */
    private void drawTimeBarLeft(Canvas canvas) {
        //Draw 'bar' rectangle
        if (mRightToLeftLayout) {
            canvas.drawRect(mWidth - mWidthBarLeft, mHeightBarTop + mHeightAllDayArea, mWidth, mHeight, mPaintBodyBG);
        } else {
            canvas.drawRect(0f, mHeightBarTop + mHeightAllDayArea, mWidthBarLeft, mHeight, mPaintBodyBG);
        }

        //Draw shadow of moved non-all-day event
        if (mDragAndDropMode != 0 && mDraggedEvent != null && mDraggedEventShadowY1 != -1 && mDraggedEventShadowY2 != -1) {
            mPaintRect.setColor(mColorDraggedEventShadow);

            if (mRightToLeftLayout) {
                canvas.drawRect(mWidth - mWidthBarLeft + 1, mDraggedEventShadowY1, mWidth, mDraggedEventShadowY2, mPaintRect);
            } else {
                canvas.drawRect(0, mDraggedEventShadowY1, mWidthBarLeft - 1, mDraggedEventShadowY2, mPaintRect);
            }
        }

        //Draw time indicators
        boolean drawOnlyEvenHours = false;

        // When an hour is lower than a label plus its padding, only even hours are labeled.
        if (mHeightPerHour < (mTimeAndDaysHeight + 2 * mTimeLeftPaddingTop)) {
            drawOnlyEvenHours = true;
        }

        // Labels sit just below their hour line; the start lies one hour above the grid so a label
        // leaving the top still moves with it, and drawBorders later paints over the part above
        // the grid.
        float startY = mHeightBarTop + mHeightAllDayArea + mTimeAndDaysHeight + mTimeLeftPaddingTop - mHeightPerHour;
        float endY = mHeight + mTimeAndDaysHeight; //Add mTimeAndDaysHeight to be able to draw partially hidden time indicator at the bottom.
        float pixelsPerHour = startY + mHeightPerHour;

        pixelsPerHour -= mTranslateY;

        for (int i = 0; i < 24; i++) {
            if (pixelsPerHour >= startY && pixelsPerHour < endY) {
                int hour = i;

                // 12-hour labels map 0 to 12 and 13 to 23 to 1 to 11, so 13:00 shows "1".
                if (!mTimeFormat24Hours) {
                    if (i == 0) { //If 12h format, convert 0 to 12
                        hour = 12;
                    } else if (i > 12) {
                        hour = i - 12;
                    }
                }

                if ((drawOnlyEvenHours && i % 2 == 0) || !drawOnlyEvenHours) {
                    if (mRightToLeftLayout) {
                        //Right
                        canvas.drawText(mTimeStrings[hour], mWidth - mTimeLeftPaddingLeft, pixelsPerHour, mPaintTimeAndDays);
                    } else {
                        //Left
                        canvas.drawText(mTimeStrings[hour], mTimeLeftPaddingLeft, pixelsPerHour, mPaintTimeAndDays);
                    }
                }
            }

            pixelsPerHour += mHeightPerHour;
        }
    }

    /**
     * Draws the header shadow of the dragged item's day and one label per visible day; labels move
     * up by the amount the header has collapsed.
     */
    private void drawDayBarTop(Canvas canvas) {
        //Draw shadow of moved event
        if (mDragAndDropMode != 0 && mDraggedEvent != null) {
            if (((mDraggedEventShadowY1 != -1 && mDraggedEventShadowY2 != -1)) || mDraggedEvent.isAllDay()) {
                mPaintRect.setColor(mColorDraggedEventShadow);

                float currentDateX;

                if (mRightToLeftLayout) {
                    currentDateX = -mTranslateX + mWidthPerDay * (mDayNumber - (mDraggedEventCurrentJulianDay - mJulianStartDay) - 1);
                } else {
                    currentDateX = (mWidthBarLeft - mTranslateX) + (mWidthPerDay * (mDraggedEventCurrentJulianDay - mJulianStartDay));
                }

                canvas.drawRect(currentDateX, 0, currentDateX + mWidthPerDay, mHeightBarTop, mPaintRect);
            }
        }

        int firstVisibleDay = 0;
        int lastVisibleDay = getDaysToDraw();

        float currentDateX;

        if (mRightToLeftLayout) {
            currentDateX = -mTranslateX + mWidthPerDay * mDayNumber - mDaysTopPaddingLeft;
        } else {
            currentDateX = (mWidthBarLeft - mTranslateX) + mDaysTopPaddingLeft;
        }

        int dayOfWeek;
        int dayNumber;
        int maxDayOfMonth;
        mCalendar.setTimeInMillis(mStartDay);
        dayOfWeek = mCalendar.get(Calendar.DAY_OF_WEEK);
        dayNumber = mCalendar.get(Calendar.DAY_OF_MONTH);
        maxDayOfMonth = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        // 0 when the header has its full height; grows while HeaderAnimator collapses it.
        float heightDifference = mHeightBarTopDefault - mHeightBarTop;

        for (int j = firstVisibleDay; j < lastVisibleDay; j++) {
            if (mJulianStartDay + j == mJulianToday) {
                canvas.drawText(getDayString(dayOfWeek, dayNumber), currentDateX, mDaysTopPaddingTop + mTimeAndDaysHeight - heightDifference, mPaintTimeAndDaysBold);
            } else {
                canvas.drawText(getDayString(dayOfWeek, dayNumber), currentDateX, mDaysTopPaddingTop + mTimeAndDaysHeight - heightDifference, mPaintTimeAndDays);
            }

            if (mRightToLeftLayout) {
                currentDateX -= mWidthPerDay;
            } else {
                currentDateX += mWidthPerDay;
            }

            // The weekday wraps from 7 to 1 and the day of month from the last day of the first
            // visible day's month to 1.
            dayOfWeek = dayOfWeek < 7 ? dayOfWeek + 1 : 1;
            dayNumber = dayNumber < maxDayOfMonth ? dayNumber + 1 : 1;
        }
    }

    /**
     * Walks the sorted list once: for each visible day it skips items that start earlier and hands
     * the run of items starting that day to drawEventsForDay.
     */
    private void drawNonAllDayEvents(Canvas canvas) {
        mCalendar.setTimeInMillis(mStartDay);
        int day = mJulianStartDay;

        if (mEventList != null && mEventListSize > 0) {

            int event = mIndexFirstVisibleEvent;

            int lastVisibleDay = getDaysToDraw();

            for (int currentDay = 0; currentDay < lastVisibleDay; currentDay++) {
                // Today's time line is drawn before that day's items; drawOneEvent repaints it
                // over items that contain it.
                if (currentDay + mJulianStartDay == mJulianToday) {
                    drawCurrentTimeLine(canvas, currentDay);
                }

                // Skip events that start before this day.
                while ((event < mEventListSize) && (mEventList.get(event).getStartDay() < day)) {
                    event++;
                }

                if (event < mEventListSize) {
                    // Get all events starting on this day
                    int firstEvent = event;
                    while (event < mEventListSize && mEventList.get(event).getStartDay() == day) {
                        event++;
                    }
                    int lastEvent = event - 1;

                    if (firstEvent <= lastEvent) {
                        drawEventsForDay(canvas, currentDay, firstEvent, lastEvent);
                    }
                }

                day++;
            }
        }
    }

    /**
     * Draws one day's timed items and then the arrows for items scrolled out of sight, which
     * drawOneEvent reports through mShowTriangleTop and mShowTriangleBottom.
     */
    private void drawEventsForDay(Canvas canvas, int dayNumber, int firstEvent, int lastEvent) {
        // No arrow is drawn for an edge of the column until a hidden item sets its flag.
        mShowTriangleTop = false;
        mShowTriangleBottom = false;

        for (int i = 0; firstEvent + i <= lastEvent; i++) {
            //Draw each event
            BaseItem item = mEventList.get(firstEvent + i);

            // Items drawn in the all-day strip are skipped here.
            if (!item.drawAsAllDay()) {
                drawOneEvent(canvas, item, dayNumber, firstEvent + i, false);
            }
        }

        // The top arrow sits at the column's top right, or top left in right-to-left layouts.
        if (mShowTriangleTop && mShowArrowsToOutOfSightEvents) {
            if (mRightToLeftLayout) {
                drawTriangle(-mTranslateX + mWidthPerDay * (mDayNumber - dayNumber - 1) + mPaddingTriangle, mHeightBarTop + mHeightAllDayArea + mPaddingTriangle, mColorTriangleTop, canvas, false);
            } else {
                drawTriangle(-mTranslateX + mWidthBarLeft + mWidthPerDay * (dayNumber + 1) - mTriangleWidth - mPaddingTriangle, mHeightBarTop + mHeightAllDayArea + mPaddingTriangle, mColorTriangleTop, canvas, false);
            }
        }

        if (mShowTriangleBottom && mShowArrowsToOutOfSightEvents) {
            if (mRightToLeftLayout) {
                drawTriangle(-mTranslateX + mWidthPerDay * (mDayNumber - dayNumber - 1) + mPaddingTriangle, mHeightBarTop + mHeightAllDayArea + mHeightForEvents - mTriangleHeight - mPaddingTriangle, mColorTriangleBottom, canvas, true);
            } else {
                drawTriangle(-mTranslateX + mWidthBarLeft + mWidthPerDay * (dayNumber + 1) - mTriangleWidth - mPaddingTriangle, mHeightBarTop + mHeightAllDayArea + mHeightForEvents - mTriangleHeight - mPaddingTriangle, mColorTriangleBottom, canvas, true);
            }
        }
    }

    /**
     * Places a line density plus one pixels high at the current minute in today's column and keeps
     * its bounds for drawOneEvent. Example: 14:30 at 1 px per minute lies 870 px below the grid
     * top before scrolling.
     */
    private void drawCurrentTimeLine(Canvas canvas, int dayNumber) {
        float left;

        mCalendar.setTimeInMillis(System.currentTimeMillis());

        if ((mRightToLeftLayout)) {
            left = -mTranslateX + mWidthPerDay * (mDayNumber - dayNumber - 1) + 1;
        } else {
            left = -mTranslateX + mWidthBarLeft + mWidthPerDay * dayNumber + 1;
        }

        float right = left + mWidthPerDay - 2;

        mCurrentTimeLineY1 = mHeightBarTop + mHeightAllDayArea + ((mCalendar.get(Calendar.HOUR_OF_DAY) * 60 + mCalendar.get(Calendar.MINUTE)) * mHeightPerMinute);
        mCurrentTimeLineY1 -= mTranslateY;

        mCurrentTimeLineY2 = mCurrentTimeLineY1 + getResources().getDisplayMetrics().density + 1;

        boolean isTimeLineVisible = mCurrentTimeLineY2 >= mHeightBarTop + mHeightAllDayArea && mCurrentTimeLineY1 <= mHeightBarTop + mHeightAllDayArea + mHeightForEvents;

        if (isTimeLineVisible) {
            canvas.drawRect(left, mCurrentTimeLineY1, right, mCurrentTimeLineY2, mPaintCurrentTimeLine);
        }
    }

    /**
     * Draws one timed item: its rectangle comes from day column, overlap column and minutes with a
     * minimum height, then colors and paint are chosen and background, time line, checkbox,
     * emoticon and clipped text are drawn. Hidden items only update the arrow state, and a
     * selected dragged item also gets resize handles. column is the day column and index the
     * item's position in mEventList, which keys the layout cache.
     */
    private void drawOneEvent(Canvas canvas, BaseItem event, int column, int index, boolean drawAsDragged) {
        // in these drag and drop modes the original of the dragged item isn't drawn; items marked for deletion are never drawn
        if (index == mDraggedEventIndex && !drawAsDragged && (mDragAndDropMode == 1 || (mDragAndDropMode == 2 && mDragAndDropResizeAndMoveCopiedEvent)) || event.isMarkedForDeletion()) {
            return;
        }

        int startMinute = event.getStartMinute();
        int endMinute = event.getEndMinute();

        if (event.isMultiDayDuplicate()) {
            // draw continued multiday events from the start of the day
            startMinute = 0;
        }

        if (event.getEndDay() > event.getStartDay()) {
            // draw multiday events until midnight
            endMinute = 1440;
        }

        float left;
        float right;

        // Items with one column use the whole day width minus a pixel on each side.
        int numColumns = event.getMaxColumns();
        if (numColumns == 1) {
            if (mRightToLeftLayout) {
                // Right to left layout
                left = -mTranslateX + mWidthPerDay * (mDayNumber - column - 1) + 1;
            } else {
                // Left to right arrangement
                left = -mTranslateX + mWidthBarLeft + mWidthPerDay * column + 1;
            }
            right = left + mWidthPerDay - 2;
        } else {
            // If we have multiple columns / overlapping events
            int eventColumn = event.getColumn();
            // Stacked mode: each deeper column starts a quarter column further in and reaches to
            // the column edge.
            if (mOverlappingItemsMode) {
                if (mRightToLeftLayout) {
                    // Right to left layout
                    left = -mTranslateX + mWidthPerDay * (mDayNumber - column - 1) + 1;
                    right = -mTranslateX + mWidthPerDay * (mDayNumber - column - 1) - 1 + (mWidthPerDay - eventColumn * mIndentOverlapping);

                } else {
                    // Left to right arrangement
                    left = -mTranslateX + mWidthBarLeft + mWidthPerDay * column + 1 + eventColumn * mIndentOverlapping;
                    right = -mTranslateX + mWidthBarLeft + mWidthPerDay * (column + 1) - 1;
                }
            } else {
                // Side by side: the width minus the outer pixels and 2 px gaps is split evenly.
                // Example: a 100 px column with 3 columns leaves 94 px, 31.3 px each, and column 1
                // starts 33.3 px in.
                float widthOfAllowableAreaForOverlappingItems = mWidthPerDay - 2 - (numColumns - 1) * 2;
                float widthOfASingleItem = widthOfAllowableAreaForOverlappingItems / numColumns;

                if (mRightToLeftLayout) {
                    // Right to left layout
                    left = -mTranslateX + mWidthPerDay * (mDayNumber - column - 1) + 1 + (mWidthPerDay - eventColumn * (widthOfASingleItem + 2) - widthOfASingleItem);
                } else {
                    left = -mTranslateX + mWidthBarLeft + mWidthPerDay * column + 1 + eventColumn * (widthOfASingleItem + 2);
                }
                right = left + widthOfASingleItem;
            }
        }

        // Pixel bounds from the minutes, shifted by the vertical scroll and one pixel inside at
        // each end.
        float top = mHeightBarTop + mHeightAllDayArea + startMinute * mHeightPerMinute - mTranslateY + 1;
        float bottom = mHeightBarTop + mHeightAllDayArea + endMinute * mHeightPerMinute - mTranslateY - 1;

        // Make sure we use at least the necessary minimum height
        if (bottom - top < mEventMinHeight) {
            bottom = top + mEventMinHeight;
            // If the enlarged item would reach past the end of the day, it is moved up to end
            // there.
            float disbottom = mHeightBarTop + mHeightAllDayArea + mHeightPerHour * 24 - mTranslateY; // Bottom of the day grid
            if (bottom > disbottom) {
                top = disbottom - mEventMinHeight;
                bottom = top + mEventMinHeight;
            }
        }

        // A held item follows the finger: its stored screen position replaces the grid position,
        // keeping its height and using a full column width.
        if (drawAsDragged && mDragActive) {
            float height = bottom - top;
            left = mDraggedEventX;
            right = left + (mWidthPerDay - 2);
            top = mDraggedEventY;
            bottom = top + height;
        }

        float originalLeft = left;
        // Only items overlapping the visible grid are drawn; the others fall through to the arrow
        // state.
        if (bottom >= mHeightBarTop + mHeightAllDayArea && top <= mHeightBarTop + mHeightAllDayArea + mHeightForEvents) {

            // draw text
            boolean isTask = event instanceof Task;
            TextPaint textPaint;
            boolean taskInactive = false;
            if (isTask) {
                textPaint = mPaintTaskText;
                // Task text uses the blank-background color; a dragged task uses black or white
                // like colored items.
                boolean blackText = mEventTextColorAlwaysBlack || (mAdjustEventTextColor && !event.getTextColorOnColoredBgIsWhite());
                if (!drawAsDragged && mFadePastEvents && EventUtil.eventIsInPast(event, mContext)) {
                    mPaintTaskText.setColor(ColorUtils.setAlphaComponent(event.getColor(), mFadePastEventsAlpha));
                } else {
                    mPaintTaskText.setColor(drawAsDragged ? (blackText ? Color.BLACK : Color.WHITE) : event.getTextColorOnBlankBg());
                }
            } else {
                Event calendarEvent = (Event) event;
                // With status indication on, availability 1 draws the item as an outlined box with
                // colored text, unless it is the marked item.
                taskInactive = calendarEvent.getAvailability() == 1 && mIndicateStatus;

                if (taskInactive) {
                    textPaint = mPaintColoredText;
                    if (mActiveEventInstanceId != null && mActiveEventInstanceId.equals(event.getId()) && !drawAsDragged) {
                        mPaintColoredText.setColor(Color.WHITE);
                        taskInactive = false;
                    } else {
                        mPaintColoredText.setColor(event.getTextColorOnBlankBg());
                    }
                } else {
                    // get text paint for the given color
                    textPaint = getTextPaint(event);
                }
            }

            float textMinWidth = mTextMinWidth;
            // Height left for text lines, from the text top to the item bottom plus the extra
            // layout space.
            float maxTextHeight = bottom + mTextLayoutExtraSpace - (top - mTextPaddingReduceVertical + mTextPadding);
            mRect.set(Math.round(left + mTextPadding), Math.round(top - mTextPaddingReduceVertical + mTextPadding), Math.round(right - mTextPadding), Math.round(bottom + mTextLayoutExtraSpace));

            // Highest text top used when the item top is scrolled above the grid.
            int limitedMinimumHeight = Math.round(mHeightBarTop + mHeightAllDayArea + 1 - mTextPaddingReduceVertical + mTextPadding);

            // If text is hidden at the top and there's enough space for at least a few lines of text, move text down so it's always visible
            boolean oneLineTextMode = false;

            StaticLayout layout;
            // Short items with times shown use the one-line mode.
            if (mShowTimes && !(bottom - top >= mEventMinHeightTwoLines)) {
                oneLineTextMode = true;

                // In right-to-left layouts the minimum width becomes the first word of the title
                // plus an emoticon if shown, so that word fits.
                if (mRightToLeftLayout) {
                    String eventLabel = event.getEventTitleOrNoTitle(mContext);
                    if (eventLabel != null) {
                        int spaceIndex = eventLabel.indexOf(" ");
                        if (spaceIndex != -1) {
                            eventLabel = eventLabel.substring(0, spaceIndex);
                        }

                        textPaint.getTextBounds(eventLabel, 0, eventLabel.length(), mBounds);
                        float calculatedWidth = mBounds.width();
                        int emoticon = mDrawEmoticon && event instanceof Event ? ((Event) event).getEmoticon() : 0;
                        if (emoticon != 0) {
                            calculatedWidth += mEmoticonSize + 2 * mTextPadding;
                        }
                        textMinWidth = Math.max(calculatedWidth, mTextMinWidth);
                    }

                    layout = getEventLayout(mLayouts, index, event, textPaint, mRect, mRect.width(), true, drawAsDragged, textMinWidth);
                } else {
                    // In left-to-right layouts the layout is built five view widths wide so the
                    // text does not wrap, while the real width is passed for the time check; mRect
                    // is narrowed again afterwards.
                    int recommendedWidth = mWidth * 5;
                    mRect.right = mRect.right + recommendedWidth;
                    layout = getEventLayout(mLayouts, index, event, textPaint, mRect, mRect.width() - recommendedWidth, true, drawAsDragged, mTextMinWidth);
                    mRect.right = mRect.right - recommendedWidth;
                }

            } else if (mRect.top < limitedMinimumHeight && mRect.bottom - limitedMinimumHeight > mEventMinVerticalTextAreaBeforeScroll) {
                // When the item top is hidden and enough height remains, the text starts at the
                // grid top so it stays readable.
                maxTextHeight -= limitedMinimumHeight - mRect.top;
                mRect.top = limitedMinimumHeight;
                layout = getEventLayout(mLayouts, index, event, textPaint, mRect, mRect.width(), false, drawAsDragged, mTextMinWidth);

            } else {
                // Otherwise the text keeps the two-line room at the bottom of the item.
                if (mRect.top < limitedMinimumHeight) {
                    maxTextHeight -= mRect.bottom - mEventMinVerticalTextAreaBeforeScroll - mRect.top;
                    mRect.top = Math.round(mRect.bottom - mEventMinVerticalTextAreaBeforeScroll);
                }
                layout = getEventLayout(mLayouts, index, event, textPaint, mRect, mRect.width(), false, drawAsDragged, mTextMinWidth);
            }

            // The fill is cut at the hour bar in left-to-right layouts; originalLeft keeps the
            // uncut edge for width checks.
            if (!mRightToLeftLayout) {
                left = Math.max(mWidthBarLeft + 1, left);
            }

            // The fill is limited to the visible grid.
            float visibleTop = Math.max(mHeightBarTop + mHeightAllDayArea + 1, top);
            float visibleBottom = Math.min(mHeightBarTop + mHeightAllDayArea + mHeightForEvents - 1, bottom);

            if (mDragAndDropMode == 1 && !event.isCanModify()) {
                // item can't be modified: draw it as disabled
                mPaintRect.setColor(mColorDisabledEvents);
            } else if (mDragAndDropMode == 2 && index == mDraggedEventIndex && !drawAsDragged) {
                // draw the original of the dragged item with the active indicator color
                mPaintRect.setColor(mColorActiveIndicator);
            } else if (mActiveEventInstanceId != null && mActiveEventInstanceId.equals(event.getId()) && !drawAsDragged) {
                // If we detected an open event, display it as such
                mPaintRect.setColor(mColorActiveIndicator);
            } else if (taskInactive && !(drawAsDragged && mDraggedEventShowHandles)) {
                // event doesn't need color, but half transparent coloring for special events
            } else {
                // Past items are faded: in stacked mode with an opaque darker (dark theme) or
                // lighter color, otherwise with mFadePastEventsAlpha.
                if (mFadePastEvents && EventUtil.eventIsInPast(event, mContext)) {
                    if (mOverlappingItemsMode) {
                        if (mIsDarkTheme) {
                            mPaintRect.setColor(ColorUtil.getDarkerCalendarColor(event.getColor()));
                        } else {
                            mPaintRect.setColor(ColorUtil.getLighterCalendarColor(event.getColor(), 0.45f));
                        }
                    } else {
                        mPaintRect.setColor(ColorUtils.setAlphaComponent(event.getColor(), mFadePastEventsAlpha));
                    }
                } else {
                    mPaintRect.setColor(event.getColor());
                }
            }

            // Nothing is drawn when cutting at the hour bar left no width.
            if (right > left) {
                int emoticon = mDrawEmoticon ? event instanceof Event ? ((Event) event).getEmoticon() : ((Task) event).getEmoticon() : 0;
                // An event's emoticon fits beside the time when text wraps, or beside the minimum
                // text width in one-line layouts; a task's emoticon only needs the minimum text
                // width.
                boolean fitsEmoticon = event instanceof Event ? emoticon != 0 && (
                        (layout.getLineCount() != 1 && mRect.width() >= mTimeTextWidth + mEmoticonSize) || ((layout.getLineCount() == 1 || oneLineTextMode) && mRect.width() >= mEmoticonSize + textMinWidth)) :
                        emoticon != 0 && (mRect.width() >= textMinWidth);

                Drawable checkbox = null;
                boolean fitsCheckbox = false;
                if (isTask) {
                    Task task = (Task) event;
                    checkbox = task.isStatus() ? mTaskActiveCheckbox : mTaskInactiveCheckbox;
                    // A checkbox needs its width, or twice its width with an emoticon, between the
                    // paddings.
                    fitsCheckbox = fitsEmoticon ? (right - mTextPadding * 2 - left > mTaskCheckboxWidth * 2) : (right - mTextPadding * 2 - left > mTaskCheckboxWidth);
                }

                // draw background
                if (drawAsDragged) {
                    // drag mode: draw background and rectangle around everything
                    if (!mDragActive) {
                        // While selected but not held, the body color is painted first, so the
                        // translucent fill does not show what lies beneath.
                        canvas.drawRect(left, visibleTop, right, visibleBottom, mPaintBodyBG);
                    }
                    if (taskInactive) {
                        mPaintBodyBG.setAlpha(190);
                        canvas.drawRect(left, visibleTop, right, visibleBottom, mPaintBodyBG);
                        mPaintBodyBG.setAlpha(255);
                        mPaintRectBorder.setColor(event.getTextColorOnBlankBg());
                        canvas.drawRect(left, visibleTop, right, visibleBottom, mPaintRectBorder);
                    } else {
                        mPaintRect.setAlpha(190);
                        canvas.drawRect(left, visibleTop, right, visibleBottom, mPaintRect);
                        mPaintRect.setAlpha(255);
                    }
                    // These bounds place the shadow in the hour bar.
                    mDraggedEventShadowY1 = visibleTop;
                    mDraggedEventShadowY2 = visibleBottom;
                } else {
                    // Tasks with room for a checkbox get only a colored bar mTaskLine pixels high
                    // at the top; in stacked mode deeper columns also get a blank box with a
                    // border.
                    if (isTask && fitsCheckbox) {
                        if (mFadePastEvents && EventUtil.eventIsInPast(event, mContext)) {
                            mPaintRect.setColor(ColorUtils.setAlphaComponent(event.getTextColorOnBlankBg(), mFadePastEventsAlpha));
                        } else {
                            mPaintRect.setColor(event.getTextColorOnBlankBg());
                        }
                        if (mOverlappingItemsMode && numColumns > 1) {
                            if (event.getColumn() > 0) {
                                canvas.drawRect(left, visibleTop, right, visibleBottom + mTaskLine, mPaintBodyBG);
                                mPaintRectBorder.setColor(event.getTextColorOnBlankBg());
                                canvas.drawRect(left, visibleTop, right, visibleBottom + mTaskLine, mPaintRectBorder);
                            }
                        }
                        canvas.drawRect(left, visibleTop, right, visibleTop + mTaskLine, mPaintRect);
                    } else if (taskInactive) {
                        canvas.drawRect(left, visibleTop, right, visibleBottom, mPaintBodyBG);
                        mPaintRectBorder.setColor(event.getTextColorOnBlankBg());
                        canvas.drawRect(left, visibleTop, right, visibleBottom, mPaintRectBorder);
                    } else {
                        canvas.drawRect(left, visibleTop, right, visibleBottom, mPaintRect);

                        if (mOverlappingItemsMode && numColumns > 1) {
                            if (event.getColumn() > 0) {
                                // only draw a border on items which are placed below another item
                                canvas.drawRect(left, visibleTop, right, visibleBottom, mPaintOverlappingBorder);
                            }
                        }
                    }
                }

                int julianDay = mJulianStartDay + column;
                // The current time line is repainted over today's items that contain it, except
                // the dragged one.
                if (julianDay == mJulianToday && mCurrentTimeLineY1 >= visibleTop && mCurrentTimeLineY2 <= visibleBottom && !drawAsDragged) {
                    // there is a current time bar to draw over one event
                    canvas.drawRect(left, mCurrentTimeLineY1, right, mCurrentTimeLineY2, mPaintCurrentTimeLine);
                }

                // Emoticons follow the text size, reduced when the title font is enlarged.
                int emoticonSize = (int) textPaint.getTextSize();
                if (mFontSizeTitleFactor > 1) {
                    emoticonSize = (int) (emoticonSize - mFontSizeTitleFactor * mEmoticonPaddingTop);
                }
                boolean fitsText;
                if (fitsCheckbox && fitsEmoticon) {
                    int checkboxHeight = mTaskCheckboxHeight;
                    int checkboxWidth = mTaskCheckboxWidth;
                    fitsText = right - originalLeft - mTaskCheckboxWidth * 2 - mTextPadding >= mTextMinWidth;
                    // Checkbox top: half the free height for up to three days, two thirds for four
                    // or more. Example: a 40 px text area and a 16 px box put it 12 px or 16 px
                    // below the area top.
                    int multNumerator = mDayNumber >= 4 ? 2 : 1;
                    int multDenominator = mDayNumber < 4 ? 2 : 3;

                    int deltaDistance = (mRect.bottom - mRect.top - checkboxHeight) * multNumerator / multDenominator;
                    int checkboxTop = mRect.top + deltaDistance;
                    int checkboxLeft = mRightToLeftLayout ? mRect.right - checkboxWidth : mRect.left;
                    // Without room for text, the checkbox and emoticon pair is centered
                    // horizontally.
                    if (!fitsText) {
                        checkboxLeft += mRightToLeftLayout ? -(mRect.right - mRect.left - checkboxWidth * 2) / 2 : (mRect.right - mRect.left - checkboxWidth * 2) / 2;
                    }
                    // The checkbox is tinted with the text color.
                    Bitmap checkboxBitmap = Util.colorizeDrawable(checkbox, textPaint.getColor(), 0, 0);
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), checkboxBitmap);
                    drawable.setBounds(checkboxLeft, checkboxTop, checkboxLeft + checkboxWidth, checkboxTop + checkboxHeight);
                    drawable.draw(canvas);
                    int emoticonLeft = (int) (mRightToLeftLayout ? checkboxLeft - (checkboxWidth + mTextPadding) : checkboxLeft + (checkboxWidth + mTextPadding));
                    if (!fitsText) {
                        emoticonLeft += mRightToLeftLayout ? -mTextPadding : mTextPadding ;
                    }

                    // Draw emoticon
                    Drawable emoticonDrawable = ContextCompat.getDrawable(mContext, emoticon);
                    emoticonDrawable.setBounds(emoticonLeft, checkboxTop, emoticonLeft + checkboxWidth, checkboxTop + checkboxHeight);
                    emoticonDrawable.draw(canvas);
                } else if (fitsCheckbox) {
                    // Draw checkbox
                    // compute distance of checkbox to top of event rect
                    int checkboxHeight = mTaskCheckboxHeight;
                    int checkboxWidth = mTaskCheckboxWidth;
                    fitsText = right - originalLeft - mTaskCheckboxWidth - mTextPadding >= mTextMinWidth;
                    int multNumerator = mDayNumber >= 4 ? 2 : 1;
                    int multDenominator = mDayNumber < 4 ? 2 : 3;

                    int deltaDistance = (mRect.bottom - mRect.top - checkboxHeight) * multNumerator / multDenominator;
                    int checkboxTop = mRect.top + deltaDistance;
                    int checkboxLeft = mRightToLeftLayout ? mRect.right - checkboxWidth : mRect.left;

                    if (!fitsText) {
                        checkboxLeft += mRightToLeftLayout ? -(mRect.right - mRect.left - checkboxWidth) / 2 : (mRect.right - mRect.left - checkboxWidth) / 2;
                    }

                    Bitmap checkboxBitmap = Util.colorizeDrawable(checkbox, textPaint.getColor(), 0, 0);
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), checkboxBitmap);
                    drawable.setBounds(checkboxLeft, checkboxTop, checkboxLeft + checkboxWidth, checkboxTop + checkboxHeight);
                    drawable.draw(canvas);
                } else if (fitsEmoticon) {
                    // compute distance of emoticon to top of event rect
                    // compute distance of emoticon to left edge of event rect
                    fitsText = right - originalLeft - emoticonSize - mTextPadding >= mTextMinWidth;
                    // The emoticon gets top padding when the area is tall enough, otherwise it
                    // starts at the area top.
                    int emoticonTop = mRect.bottom - mRect.top - mEmoticonPaddingTop * 2 >= emoticonSize ? mRect.top + mEmoticonPaddingTop : mRect.top;
                    int emoticonLeft = mRightToLeftLayout ? mRect.right - emoticonSize : mRect.left;
                    if (!fitsText) {
                        emoticonLeft += mRightToLeftLayout ? -(mRect.right - mRect.left - emoticonSize) / 2 : (mRect.right - mRect.left - emoticonSize) / 2;
                    }
                    Drawable emoticonDrawable = ContextCompat.getDrawable(mContext, emoticon);
                    emoticonDrawable.setBounds(emoticonLeft, emoticonTop, emoticonLeft + emoticonSize, emoticonTop + emoticonSize);
                    emoticonDrawable.draw(canvas);
                } else {
                    // Without a checkbox or emoticon, tasks show no text and events need the
                    // minimum width.
                    fitsText = !isTask && right - originalLeft >= mTextMinWidth;
                }

                if (layout != null && fitsText) {
                    if (isTask) {
                        // Task text moves below the task bar and past the checkbox and emoticon.
                        mRect.top = mRect.top + mTaskLine;
                        mRect.bottom = mRect.bottom + mTaskLine;
                        if (fitsCheckbox && fitsEmoticon) {

                            if (mRightToLeftLayout) {
                                mRect.left = (int) (mRect.left - (mTaskCheckboxWidth * 2 + mTextPadding * 2));
                            } else {
                                mRect.left = (int) (mRect.left + (mTaskCheckboxWidth * 2 + mTextPadding * 2));
                            }
                        } else if (fitsCheckbox) {

                            if (mRightToLeftLayout) {
                                mRect.left = (int) (mRect.left - (mTaskCheckboxWidth + mTextPadding));
                            } else {
                                mRect.left = (int) (mRect.left + (mTaskCheckboxWidth + mTextPadding));
                            }
                        }
                    }

                    if (event instanceof Event && fitsEmoticon) {

                        if (mRightToLeftLayout) {
                            mRect.left = mRect.left - (emoticonSize + mEmoticonPaddingTop);
                        } else {
                            mRect.left = mRect.left + (emoticonSize + mEmoticonPaddingTop);
                        }
                    }

                    int availableTextWidth = mRect.right - mRect.left;

                    // finds height of layout without needing doubly-expensive StaticLayout#getHeight
                    int lineCount = layout.getLineCount();
                    int layoutHeight = 0;
                    // Only lines whose bottom lies within maxTextHeight count, so partly cut lines
                    // are not shown.
                    for (int i = 0; i < lineCount; i++) {
                        int lineBottom = layout.getLineBottom(i);
                        if (lineBottom > maxTextHeight) break;
                        layoutHeight = lineBottom;
                    }

                    canvas.save();
                    canvas.translate(mRect.left, mRect.top);
                    // After translating, the clip rectangle is in layout coordinates; in
                    // right-to-left layouts it starts past the icons.
                    mRect.left = (mRightToLeftLayout && fitsCheckbox) ? Math.round(fitsEmoticon ? mTaskCheckboxWidth * 2 + mTextPadding * 2 : mTaskCheckboxWidth + mTextPadding) : (mRightToLeftLayout && fitsEmoticon) ? Math.round(emoticonSize + mTextPadding) : 0;
                    mRect.right = availableTextWidth;
                    mRect.top = 0;
                    // small slack below the last visible line
                    mRect.bottom = layoutHeight + 2;
                    canvas.clipRect(mRect);
                    layout.draw(canvas);
                    canvas.restore();
                }
            }
        } else {
            // don't layout this event because it is hidden

            // check if we have to draw an arrow
            if (bottom < mHeightBarTop + mHeightAllDayArea) {
                if (mFadePastEvents && EventUtil.eventIsInPast(event, mContext)) {
                    // The first hidden item above sets its color, and any later item with a
                    // different color switches to the default color.
                    mColorTriangleTop = mShowTriangleTop && mColorTriangleTop != event.getColor() ?
                            ColorUtils.setAlphaComponent(mColorTriangleDefault, mFadePastEventsAlpha) : ColorUtils.setAlphaComponent(event.getColor(), mFadePastEventsAlpha);
                } else {
                    mColorTriangleTop = mShowTriangleTop && mColorTriangleTop != event.getColor() ? mColorTriangleDefault : event.getColor();
                }
                mShowTriangleTop = true;
            } else if (top > mHeightBarTop + mHeightAllDayArea + mHeightForEvents) {
                if (mFadePastEvents && EventUtil.eventIsInPast(event, mContext)) {
                    mColorTriangleBottom = mShowTriangleBottom && mColorTriangleBottom != event.getColor() ?
                            ColorUtils.setAlphaComponent(mColorTriangleDefault, mFadePastEventsAlpha) : ColorUtils.setAlphaComponent(event.getColor(), mFadePastEventsAlpha);
                } else {
                    mColorTriangleBottom = mShowTriangleBottom && mColorTriangleBottom != event.getColor() ? mColorTriangleDefault : event.getColor();
                }
                mShowTriangleBottom = true;
            }

        }

        if (drawAsDragged && mDraggedEventShowHandles) {
            // Now draw handles so user knows they can interact with event
            // Draw compressed bars at top/bottom of event to indicate event is able to be resized

            if (top + mHandleTopBottomLineHeight > mHeightBarTop + mHeightAllDayArea && top < mHeightBarTop + mHeightAllDayArea + mHeightForEvents) {
                canvas.drawRect(left, top, right, top + mHandleTopBottomLineHeight, mPaintRect);
            }

            if (bottom - mHandleTopBottomLineHeight < mHeightBarTop + mHeightAllDayArea + mHeightForEvents && bottom > mHeightBarTop + mHeightAllDayArea) {
                canvas.drawRect(left, bottom - mHandleTopBottomLineHeight, right, bottom, mPaintRect);
            }

            // calculate position of the resize handles
            if (mHandleWidth == 0) {
                // The bitmap size is measured once, on the first draw with handles.
                mHandleWidth = mBitmapHandleTop.getScaledWidth(canvas);
                mHandleHeight = mBitmapHandleTop.getScaledHeight(canvas);
            }

            // Handles start at the top-left and bottom-right corners and are then kept near the
            // grid edges, moved along with the item where it is cut at the hour bar or the view
            // edge.
            mHandleTopX = originalLeft - mHandleWidth / 2.36f;
            mHandleTopY = top - mHandleHeight / 1.335f;
            mHandleBottomX = right - mHandleWidth / 1.85f;
            mHandleBottomY = bottom - mHandleHeight / 3.92f;

            if (mRightToLeftLayout) {
                if (left < 0) {
                    mHandleTopX = Math.max(mHandleTopX, -mHandleWidth / 3.1f) + left;
                } else {
                    mHandleTopX = Math.max(mHandleTopX, -mHandleWidth / 3.1f);
                }
                if (right > mWidth - mWidthBarLeft) {
                    mHandleBottomX = Math.min(mHandleBottomX, mWidth - mWidthBarLeft - mHandleWidth / 1.55f)+(right-mWidth+mWidthBarLeft);
                } else {
                    mHandleBottomX = Math.min(mHandleBottomX, mWidth - mWidthBarLeft - mHandleWidth / 1.55f);
                }
            } else {
                if (originalLeft < left) {
                    mHandleTopX = Math.max(mHandleTopX, mWidthBarLeft - mHandleWidth / 3.1f) - (left - originalLeft);
                } else {
                    mHandleTopX = Math.max(mHandleTopX, mWidthBarLeft - mHandleWidth / 3.1f);
                }
                if (right > mWidth) {
                    mHandleBottomX = Math.min(mHandleBottomX, mWidth - mHandleWidth / 1.55f)+(right-mWidth);
                } else {
                    mHandleBottomX = Math.min(mHandleBottomX, mWidth - mHandleWidth / 1.55f);
                }
            }

            // The top handle appears only on the item's first day and the bottom one only when the
            // item starts and ends on the same day, since resizing changes the start or end
            // minute.
            if (mDraggedEvent.getMultiDayOriginalStartDay() == mDraggedEvent.getStartDay()) {
                // A handle is drawn only when it overlaps the grid.
                if (!mRightToLeftLayout && mHandleTopX < mWidth && mHandleTopX + mHandleWidth > mWidthBarLeft || mRightToLeftLayout && mHandleTopX < mWidth - mWidthBarLeft && mHandleTopX + mHandleWidth > 0) {
                    if (mHandleTopY < mHeight && mHandleTopY + mHandleHeight > mHeightBarTop + mHeightAllDayArea) {
                        canvas.drawBitmap(mBitmapHandleTop, mHandleTopX, mHandleTopY, mPaintRect);
                    }
                }
            }
            if (mDraggedEvent.getStartDay() == mDraggedEvent.getEndDay()) {
                if (!mRightToLeftLayout && mHandleBottomX < mWidth && mHandleBottomX + mHandleWidth > mWidthBarLeft || mRightToLeftLayout && mHandleBottomX < mWidth - mWidthBarLeft && mHandleBottomX + mHandleWidth > 0) {
                    if (mHandleBottomY < mHeight && mHandleBottomY + mHandleHeight > mHeightBarTop + mHeightAllDayArea) {
                        canvas.drawBitmap(mBitmapHandleBottom, mHandleBottomX, mHandleBottomY, mPaintRect);
                    }
                }
            }
        }
    }

    /**
     * Picks black or white text: black when always-black is set or the item asks for dark text on
     * its color; faded past items use black on dark themes and white otherwise, whatever the
     * setting.
     */
    private TextPaint getTextPaint(BaseItem event) {

        boolean useDarkTextColor = mEventTextColorAlwaysBlack || (mAdjustEventTextColor && !event.getTextColorOnColoredBgIsWhite());
        if (useDarkTextColor) {
            if (mFadePastEvents && EventUtil.eventIsInPast(event, mContext)) {
                if (mIsDarkTheme) return mPaintBlackText;
                return mPaintWhiteText;
            }
            return mPaintBlackText;
        } else {
            if (mFadePastEvents && EventUtil.eventIsInPast(event, mContext)) {
                if (mIsDarkTheme) return mPaintBlackText;
                return mPaintWhiteText;
            }
            return mPaintWhiteText;
        }
    }

    /**
     * Number of rows drawn as full items; rows from this index on share the collapsed slot.
     * Example with a 2-line limit: 3 rows needed give 3, since the single extra item can be shown
     * as it is; 4 rows give 2.
     */
    private int getMaxSlot() {
        int maxFullLines = mAllDayAreaIsExpanded ? mMaxFullAllDayLinesExpanded : mMaxFullAllDayLinesNotExpanded;
        return maxFullLines + (mMaxColumnAllDayEvents == maxFullLines + 1 ? 1 : 0); // If there is only one event left, display event instead of "more" bar
    }

    private int getDaysToDraw() {
        return mTranslateX == 0 ? mDayNumber : mDayNumber + 1; // If there's an translation, we need one more day to draw (because we always need mDayNumber of days on the screen)
    }


    /**
     * Draws the current dragged event.
     *
     * @param canvas the canvas on which to draw
     */
    private void drawDraggedEvent(Canvas canvas) {
        if (mDraggedEventIndex == -1 || mDraggedEvent == null) return;
        // The shadow bounds are reset here and only set again when drawOneEvent draws a timed
        // item.
        mDraggedEventShadowY1 = -1;
        mDraggedEventShadowY2 = -1;

        int daysToDraw = getDaysToDraw();
        if (mDraggedEvent.isAllDay()) {
            // The row is clamped to the shown rows and the span to the days visible from the
            // current day.
            int currentDay = mDraggedEventCurrentJulianDay - mJulianStartDay;
            int row = Math.min(mDraggedEvent.getColumn(), mCurrentLinesAllDayEvents - 1);
            int eventSpanDays = Math.min(getDaysForEvent(mDraggedEvent), daysToDraw + 1 - currentDay);
            // Duplicates start flush with the column edge, and items running past the visible days
            // get no right padding.
            float paddingLeftEvent = mDraggedEvent.isMultiDayDuplicate() ? -1 : mPaddingAllDayEvent;
            float paddingRightEvent = currentDay + eventSpanDays - 1 <= daysToDraw ? mPaddingAllDayEvent : -1;

            // A held item uses the finger position; right-to-left layouts measure from the right
            // end of the span.
            int x1 = mDragActive ? (mRightToLeftLayout ? Math.round(mDraggedEventX  - (float) (eventSpanDays - 1) * mWidthPerDay + paddingRightEvent)
                                                      : Math.round(mDraggedEventX + paddingLeftEvent))
                                : (mRightToLeftLayout ? Math.round(mWidthPerDay * (mDayNumber - currentDay - eventSpanDays) - mTranslateX + paddingRightEvent)
                                                      : Math.round(mWidthBarLeft + mWidthPerDay * currentDay - mTranslateX + paddingLeftEvent));
            int x2 = mDragActive ? (mRightToLeftLayout ? Math.round(mDraggedEventX + mWidthPerDay - paddingLeftEvent)
                                                      : Math.round(mDraggedEventX + eventSpanDays * mWidthPerDay - paddingRightEvent))
                                : (mRightToLeftLayout ? Math.round(mWidthPerDay * (mDayNumber - currentDay) - mTranslateX - paddingLeftEvent)
                                                      : Math.round(mWidthBarLeft + mWidthPerDay * (currentDay + eventSpanDays) - mTranslateX - paddingRightEvent));

            boolean spansTwoRows = mDraggedEvent.getItemId().equals("-42") || (mDraggedEvent.getMultiDayOriginalStartDay() == mDraggedEvent.getEndDay() && mDraggedEvent.getMaxColumns() == 1); // new event dragged or multiday duplicate dragged
            int y1 = Math.round(mHeightBarTop + (mAllDayEventHeight + mPaddingAllDayEvent) * row + mPaddingAllDayEvent);
            int y2 = spansTwoRows ? Math.round(mHeightBarTop + (mAllDayEventHeight + mPaddingAllDayEvent) * (row + 2))
                                  : Math.round(mHeightBarTop + (mAllDayEventHeight + mPaddingAllDayEvent) * (row + 1));

            mRect = new Rect(x1, y1, x2, y2);
            // drawAsCopy true draws it translucent on top of the strip.
            drawOneAllDayEvent(canvas, mDraggedEvent, mRect, mDraggedEventIndex, false, true, spansTwoRows);
        } else {
            drawOneEvent(canvas, mDraggedEvent, mDraggedEventCurrentJulianDay - mJulianStartDay, mDraggedEventIndex, true);
        }
    }

    /**
     * Draws all day events.
     *
     * @param canvas the canvas on which to draw
     */
    private void drawAllDayEvents (Canvas canvas) {
        int day = mJulianStartDay;
        if (mEventList == null || mEventListSize <= 0) return;

        int currentEventIndex = mIndexFirstVisibleEvent;
        int daysToDraw = getDaysToDraw();
        int maxSlot = getMaxSlot();

        for (int dayIndex = 0; dayIndex < daysToDraw; dayIndex++) {

            while (currentEventIndex < mEventListSize && mEventList.get(currentEventIndex).getStartDay() < day) {
                currentEventIndex++;
            }

            if (currentEventIndex >= mEventListSize) {
                day++;
                continue;
            }

            // Takes the run of drawAsAllDay items at the start of the day's block, so it depends
            // on the sort placing them before that day's timed items.
            int laststCurrentEventIndex = currentEventIndex;
            while (laststCurrentEventIndex < mEventListSize &&
                    mEventList.get(laststCurrentEventIndex).getStartDay() == day &&
                    mEventList.get(laststCurrentEventIndex).drawAsAllDay()) {
                laststCurrentEventIndex++;
            }

            if (currentEventIndex <= laststCurrentEventIndex - 1) {
                drawAllDayEventsForDay(canvas, dayIndex, currentEventIndex, laststCurrentEventIndex - 1, maxSlot, daysToDraw);
            }

            // The timed items left in this day's block are skipped by the next day's first loop.
            currentEventIndex = laststCurrentEventIndex;
            day++;
        }
    }

    /**
     * Draws all day events for one day
     *
     * @param canvas the canvas on which to draw
     * @param dayIndex index of the day for which the events are drawn
     * @param firstEventIndex the index of the first all day event of that day
     * @param lastEventIndex the index of the last all day event of that day
     * @param maxSlot the last visible slot that is not collapsed into the expand button
     * @param daysToDraw the number of the visible days
     */
    private void drawAllDayEventsForDay(Canvas canvas, int dayIndex, int firstEventIndex, int lastEventIndex, int maxSlot, int daysToDraw) {

        // Draws all events which are not collapsed into the "more" bar
        for (int eventIndex = 0; eventIndex <= (lastEventIndex - firstEventIndex); eventIndex++) {

            BaseItem event = mEventList.get(firstEventIndex + eventIndex);

            // The first visible column still draws duplicates, since their first day is off
            // screen.
            if (dayIndex != 0 && event.isMultiDayDuplicate()) {
                if (event.isAllDay() || event.isExchangeAllDay() || event.getMultiDayOriginalStartDay() != event.getStartDay() - 1) { // on later days only timed duplicates that started the day before are drawn
                    continue;
                }
            }

            // Columns cleared by computeEventPositions are copied from an earlier entry of the
            // same item.
            if (event.getMaxColumns() == 0) {
                computeMultiDayDuplicateColumn(event, lastEventIndex - firstEventIndex + 1, firstEventIndex + eventIndex);
            }

            int row = event.getColumn();
            if (row < maxSlot) {

                int eventSpanDays;
                float paddingLeftEvent;
                float paddingRightEvent;

                // A lone item of the day may take two rows, as rowSpan below shows.
                boolean onlyEventOfDay = firstEventIndex == lastEventIndex;

                // Spans are capped at one day past the visible days.
                eventSpanDays = Math.min(getDaysForEvent(event), daysToDraw + 1);
                paddingLeftEvent = event.isMultiDayDuplicate() ? -1 : mPaddingAllDayEvent;
                paddingRightEvent = dayIndex + eventSpanDays - 1 <= daysToDraw ? mPaddingAllDayEvent : -1;

                float paddingLeft = 0;
                float paddingRight = 0;

                // Only true all-day items get side padding; timed items drawn here fill their
                // columns.
                if (event.isAllDay() || event.isExchangeAllDay()) {
                    paddingLeft = paddingLeftEvent;
                    paddingRight = paddingRightEvent;
                }

                // A lone event whose original start day equals its end day fills two rows
                int rowSpan = onlyEventOfDay && event.getMultiDayOriginalStartDay() == event.getEndDay() ? 2: 1;

                // Row r runs from r times the row height plus padding, plus padding, to the start
                // of row r + rowSpan.
                if (mRightToLeftLayout) {
                    mRect = new Rect(Math.round(mWidth - mWidthBarLeft - mWidthPerDay * (dayIndex + eventSpanDays) - mTranslateX + paddingRight),
                            Math.round(mHeightBarTop + (mAllDayEventHeight + mPaddingAllDayEvent) * row + mPaddingAllDayEvent),
                            Math.round(mWidth - mWidthBarLeft - mWidthPerDay * dayIndex  - mTranslateX - paddingLeft),
                            Math.round(mHeightBarTop + (mAllDayEventHeight + mPaddingAllDayEvent) * (row + rowSpan)));
                } else {
                    mRect = new Rect(Math.round(mWidthBarLeft + mWidthPerDay * dayIndex  - mTranslateX + paddingLeft),
                            Math.round(mHeightBarTop + (mAllDayEventHeight + mPaddingAllDayEvent) * row + mPaddingAllDayEvent),
                            Math.round(mWidthBarLeft + mWidthPerDay * (dayIndex + eventSpanDays) - mTranslateX - paddingRight),
                            Math.round(mHeightBarTop + (mAllDayEventHeight + mPaddingAllDayEvent) * (row + rowSpan)));
                }

                drawOneAllDayEvent(canvas, event, mRect, firstEventIndex + eventIndex, false, false, rowSpan == 2);
            }
        }

        // Draw slots that are collapsed into the expand button
        if (mMaxColumnAllDayEvents < maxSlot) return; // Nothing to draw

        //Calculate amount of hidden events
        int hiddenEvents = 0;
        // Counts the items collapsed into the slot so each gets an equal share of the day width.
        // Example: 3 hidden items in a 90 px column get 30 px each.
        for (int j = 0; j <= (lastEventIndex - firstEventIndex); j++) {
            BaseItem event = mEventList.get(firstEventIndex + j);
            if (event.getMaxColumns() == 0) {
                computeMultiDayDuplicateColumn(event, lastEventIndex - firstEventIndex + 1, firstEventIndex + j);
            }
            if (event.getColumn() >= maxSlot) {
                hiddenEvents++;
            }
        }

        int index = 0;
        float smallestEventWidth = mWidthPerDay / (float) hiddenEvents;

        for (int i = 0; i <= (lastEventIndex - firstEventIndex); i++) {

            BaseItem event = mEventList.get(firstEventIndex + i);
            // Each hidden item takes the next share, with a one-pixel gap on both sides.
            if (event.getColumn() >= maxSlot && event.drawAsAllDay()) {

                // Draw the event in its share of the collapsed slot
                if (mRightToLeftLayout) {
                    mRect = new Rect(Math.round(mWidthPerDay * (mDayNumber - dayIndex) - mTranslateX  - index * smallestEventWidth - smallestEventWidth + 1),
                            Math.round(mHeightBarTop + (mAllDayEventHeight + mPaddingAllDayEvent) * maxSlot + mPaddingAllDayEvent),
                            Math.round(mWidthPerDay * (mDayNumber - dayIndex) - mTranslateX - index * smallestEventWidth - 1),
                            Math.round(mHeightBarTop + (mAllDayEventHeight + mPaddingAllDayEvent) * (maxSlot + 1)));
                } else {
                    mRect = new Rect(Math.round(mWidthBarLeft + mWidthPerDay * dayIndex - mTranslateX + index * smallestEventWidth + 1),
                            Math.round(mHeightBarTop + (mAllDayEventHeight + mPaddingAllDayEvent) * maxSlot + mPaddingAllDayEvent),
                            Math.round(mWidthBarLeft + mWidthPerDay * dayIndex - mTranslateX + index * smallestEventWidth + smallestEventWidth - 1),
                            Math.round(mHeightBarTop + (mAllDayEventHeight + mPaddingAllDayEvent) * (maxSlot + 1)));
                }

                // fromPreviousDays true keeps the text from being moved to the hour bar edge.
                drawOneAllDayEvent(canvas, event, mRect, firstEventIndex + i, true, false, false);
                index++;
            }
        }
    }

    /**
     * Fills rect for one all-day item, then places checkbox, birthday cake or emoticon and the
     * clipped text in it; rect is changed in place. Returns early for hidden originals of dragged
     * items, items marked for deletion, and when no text layout can be built.
     */
    private void drawOneAllDayEvent(final Canvas canvas, final BaseItem event,
                                    final Rect rect,
                                    final int startIndex,
                                    final boolean fromPreviousDays,
                                    boolean drawAsCopy,
                                    boolean twoRowsAllowed) {
        // The original of a dragged event is hidden while it is moved (or resized as a copy)
        if ((mDragAndDropMode == 1
                || (mDragAndDropMode == 2 && mDragAndDropResizeAndMoveCopiedEvent))
                && (startIndex == mDraggedEventIndex || (mDraggedEvent != null && eventsAreSameInstancesAndType(event, mDraggedEvent) && (mDraggedEvent.getStartDay() == event.getStartDay() || mDraggedEvent.isAllDay())))
                && !drawAsCopy
                || event.isMarkedForDeletion()) {
            return;
        }

        // Availability 1 with status indication selects the outlined style.
        boolean shouldDrawStatus = event instanceof Event && ((Event) event).getAvailability() == 1 && mIndicateStatus;

        // Rows reaching past the strip are cut at its bottom.
        if (rect.bottom > mHeightBarTop + mHeightAllDayArea - 1) {
            rect.bottom = Math.round(mHeightBarTop + mHeightAllDayArea - 1);
        }

        TextPaint paintText;
        if (!drawAsCopy) {
            // The marked item and the original of a copy in progress use the active color with
            // white text.
            if ((mActiveEventInstanceId != null && mActiveEventInstanceId.equals(event.getId())) || (mDragAndDropMode == 2 && startIndex == mDraggedEventIndex)) {
                paintText = mPaintColoredText;
                mPaintColoredText.setColor(Color.WHITE);
                mPaintRect.setColor(mColorActiveIndicator);
                canvas.drawRect(rect, mPaintRect);
            } else if (shouldDrawStatus) {
                paintText = mPaintColoredText;
                canvas.drawRect(rect, mPaintBodyBG);
                mPaintColoredText.setColor(event.getTextColorOnBlankBg());
                mPaintRectBorder.setColor(event.getTextColorOnBlankBg());
                canvas.drawRect(rect, mPaintRectBorder);
            } else {
                paintText = getTextPaint(event);

                if (mFadePastEvents && EventUtil.eventIsInPast(event, mContext)) {
                    mPaintRect.setColor(ColorUtils.setAlphaComponent(event.getColor(), mFadePastEventsAlpha));
                } else {
                    mPaintRect.setColor(event.getColor());
                }

                canvas.drawRect(rect, mPaintRect);
            }
        } else {
            // A held item leaves out the body color so the grid shows through; a selected one
            // covers it.
            if (!mDragActive) {
                canvas.drawRect(rect, mPaintBodyBG);
            }

            if (shouldDrawStatus) {
                paintText = mPaintColoredText;
                mPaintColoredText.setColor(Color.WHITE);
            } else {
                paintText = getTextPaint(event);
            }

            mPaintRect.setColor(mDraggedEvent.getColor());
            mPaintRect.setAlpha(190);
            canvas.drawRect(rect, mPaintRect);
        }

        StaticLayout layout;
        rect.left = Math.round(rect.left + mTextPadding);
        // For items over several days the text is kept inside the grid when the item begins under
        // the hour bar.
        if (event.getStartDay() != event.getEndDay() && !fromPreviousDays) {
            if (mRightToLeftLayout) {
                if (rect.right > mWidth - mWidthBarLeft - mTextPadding) {
                    rect.right = Math.round(mWidth - mWidthBarLeft);
                }
            } else {
                if (rect.left < mWidthBarLeft + mTextPadding) {
                    rect.left = Math.round(mWidthBarLeft + mTextPadding);
                }
            }
        }
        rect.right = Math.round(rect.right - mTextPadding);
        // textWidth is the real room for text; for one-row items in left-to-right layouts the rect
        // is widened to five view widths so the layout stays on one line, and the clip below cuts
        // it.
        int textWidth = rect.right - rect.left;
        if (!twoRowsAllowed && !mRightToLeftLayout) {
            rect.right = rect.left + mWidth * 5;
        }
        rect.top = Math.round(rect.top + mTextPaddingTopAllDayEvent);
        Drawable emoticonDrawable = null;
        int emoticon = 0;
        int emoticonWidth = 0;
        boolean drawEmoticon = false;

        if (mDrawEmoticon && event instanceof Event) {
            emoticon = ((Event) event).getEmoticon();
        } else if (mDrawEmoticon && event instanceof Task) {
            emoticon = ((Task) event).getEmoticon();
        }
        // Emoticons use the text size, reduced for enlarged title fonts, and only appear if the
        // text room can hold one.
        if (mDrawEmoticon && emoticon != 0) {
            emoticonWidth = (int) paintText.getTextSize();
            if (mFontSizeTitleFactor > 1) {
                emoticonWidth -= mFontSizeTitleFactor * mEmoticonPaddingTop;
            }
            emoticonDrawable = ContextCompat.getDrawable(mContext, emoticon);
            if (textWidth >= emoticonWidth) {
                drawEmoticon = true;
            }
        }

        Drawable taskCheckboxDrawable = null;
        boolean drawTaskCheckbox = false;

        if (event instanceof Task) {

            Drawable taskCheckbox = ((Task) event).isStatus() ? mTaskActiveCheckbox : mTaskInactiveCheckbox;

            // Checkboxes are tinted black where text is black, with the disabled color for faded
            // past tasks, and otherwise drawn as they are.
            boolean colorizeTaskCheckbox = mEventTextColorAlwaysBlack || (mAdjustEventTextColor && !event.getTextColorOnColoredBgIsWhite());

            if (colorizeTaskCheckbox) {
                if (mFadePastEvents && EventUtil.eventIsInPast(event, mContext)) {
                    taskCheckboxDrawable = new BitmapDrawable(getResources(), Util.colorizeDrawable(taskCheckbox, mColorDisabledEvents, 0, Color.TRANSPARENT));
                } else {
                    taskCheckboxDrawable = new BitmapDrawable(getResources(), Util.colorizeDrawable(taskCheckbox, Color.BLACK, 0, Color.TRANSPARENT));
                }
            } else if (!colorizeTaskCheckbox && mFadePastEvents && EventUtil.eventIsInPast(event, mContext)) {
                taskCheckboxDrawable = new BitmapDrawable(getResources(), Util.colorizeDrawable(taskCheckbox, mColorDisabledEvents, 0, Color.TRANSPARENT));
            } else {
                taskCheckboxDrawable = taskCheckbox;
            }

            // With an emoticon, the checkbox needs room for both plus four paddings.
            if (drawEmoticon) {
                if (textWidth >= mTaskCheckboxWidth + emoticonWidth + mTextPadding * 4) {
                    drawTaskCheckbox = true;
                }
            } else if (textWidth >= mTaskCheckboxWidth) {
                drawTaskCheckbox = true;
            }
        }

        int birthdayCakeWidth = (int) paintText.getTextSize();
        Drawable birthdayCakeDrawable = null;
        boolean drawBirthdayCake = false;

        if (event instanceof Birthday) {
            boolean colorizeCakeBlack = mEventTextColorAlwaysBlack || (mAdjustEventTextColor && !event.getTextColorOnColoredBgIsWhite());
            if (mFadePastEvents && EventUtil.eventIsInPast(event, mContext)) {
                birthdayCakeDrawable = mIsDarkTheme ? mCakeBlack : mCakeWhite;
            } else {
                birthdayCakeDrawable = colorizeCakeBlack ? mCakeBlack : mCakeWhite;
            }

            if (textWidth >= birthdayCakeWidth) {
                drawBirthdayCake = true;
            }
        }

        int emoticonBackupRectLeft = rect.left;
        int emoticonBackupRectRight = rect.right;

        // The text starts after the drawn icons.
        if (mRightToLeftLayout) {
            if (event instanceof Task && drawTaskCheckbox && drawEmoticon) {
                rect.right -= mTaskCheckboxWidth + mTextPadding * 2 + emoticonWidth;
            } else if (event instanceof Task && drawTaskCheckbox) {
                rect.right -= mTaskCheckboxWidth + mTextPadding;
            } else if (event instanceof Birthday && drawBirthdayCake) {
                rect.right -= birthdayCakeWidth + mTextPadding;
            } else if (drawEmoticon) {
                rect.right -= emoticonWidth + mTextPadding;
            }
        } else {
            if (event instanceof Task && drawTaskCheckbox && drawEmoticon) {
                rect.left += mTaskCheckboxWidth + mTextPadding * 2 + emoticonWidth;
            } else if (event instanceof Task && drawTaskCheckbox) {
                rect.left += mTaskCheckboxWidth + mTextPadding;
            } else if (event instanceof Birthday && drawBirthdayCake) {
                rect.left += birthdayCakeWidth + mTextPadding;
            } else if (drawEmoticon) {
                rect.left += emoticonWidth + mTextPadding;
            }
        }

        layout = getAllDayEventLayout(mLayouts, startIndex, event, paintText, rect);

        if (layout == null) {
            return;
        }

        boolean drawStaticLayout = false;

        if (drawTaskCheckbox) {
            int taskCheckboxLeft;
            int taskCheckRight;
            int taskCheckboxTop;
            boolean enoughSpaceForTaskCheckboxAndText;
            // Icons are centered vertically on the text, over two lines when two rows are allowed.
            int lineCount = twoRowsAllowed ? Math.min(layout.getLineCount(), 2) : 1;
            taskCheckboxTop = Math.round(rect.top + (mTextPaddingTopAllDayEvent + (lineCount * mAllDayTextFontSpacing) - (mTaskCheckboxHeight)) / 2);
            if (drawEmoticon) {
                enoughSpaceForTaskCheckboxAndText =
                        ((textWidth + mTextPadding * 2) - mTaskCheckboxWidth - mTextPadding - emoticonWidth) >= mTextMinWidth;
            } else {
                enoughSpaceForTaskCheckboxAndText =
                        ((textWidth + mTextPadding * 2) - mTaskCheckboxWidth - mTextPadding) >= mTextMinWidth;
            }
            // Without room for text, icons move toward the middle: by a quarter of the free width
            // with an emoticon, half without.
            if (mRightToLeftLayout && !enoughSpaceForTaskCheckboxAndText) {
                if (drawEmoticon) {
                    taskCheckRight = emoticonBackupRectRight - ((textWidth - mTaskCheckboxWidth) / 4);
                } else {
                    taskCheckRight = emoticonBackupRectRight - ((textWidth - mTaskCheckboxWidth) / 2);
                }
                taskCheckboxLeft = emoticonBackupRectLeft;
            } else if (!enoughSpaceForTaskCheckboxAndText) {
                if (drawEmoticon) {
                    taskCheckboxLeft = emoticonBackupRectLeft + ((textWidth - mTaskCheckboxWidth) / 4);
                } else {
                    taskCheckboxLeft = emoticonBackupRectLeft + ((textWidth - mTaskCheckboxWidth) / 2);
                }
                taskCheckRight = emoticonBackupRectRight;
            } else {
                taskCheckRight = emoticonBackupRectRight;
                taskCheckboxLeft = emoticonBackupRectLeft;
            }
            if (mRightToLeftLayout) {
                taskCheckboxDrawable.setBounds(taskCheckRight - mTaskCheckboxWidth, taskCheckboxTop, taskCheckRight, taskCheckboxTop + mTaskCheckboxHeight);
            } else {
                taskCheckboxDrawable.setBounds(taskCheckboxLeft, taskCheckboxTop, taskCheckboxLeft + mTaskCheckboxWidth, taskCheckboxTop + mTaskCheckboxHeight);
            }
            taskCheckboxDrawable.draw(canvas);
            // Text is drawn only when the icons left enough width.
            drawStaticLayout = enoughSpaceForTaskCheckboxAndText;

            if (drawEmoticon) {
                int emoticonTop = 0;
                int taskCheckLeftCopy = emoticonBackupRectLeft;
                int taskCheckRightCopy = emoticonBackupRectRight;
                boolean enoughSpaceForTaskCheckboxAndText2 = ((textWidth + mTextPadding * 2) - emoticonWidth - mTextPadding - mTaskCheckboxWidth) >= mTextMinWidth;
                lineCount = twoRowsAllowed ? Math.min(layout.getLineCount(), 2) : 1;
                emoticonTop = Math.round(rect.top + ((mTextPaddingTopAllDayEvent + (lineCount * mAllDayTextFontSpacing) - emoticonWidth)) / 2);
                if (mRightToLeftLayout && !enoughSpaceForTaskCheckboxAndText2) {
                    taskCheckRightCopy -= (textWidth - emoticonWidth) / 4 + mTextPadding;
                } else if (!enoughSpaceForTaskCheckboxAndText2) {
                    taskCheckLeftCopy += (textWidth - emoticonWidth) / 4 + mTextPadding;
                }
                if (mRightToLeftLayout) {
                    taskCheckRightCopy -= mTaskCheckboxWidth + mTextPadding;
                } else {
                    taskCheckLeftCopy += mTaskCheckboxWidth + mTextPadding;
                }
                if (mRightToLeftLayout) {
                    emoticonDrawable.setBounds(taskCheckRightCopy - emoticonWidth, emoticonTop, taskCheckRightCopy, emoticonTop + emoticonWidth);
                } else {
                    emoticonDrawable.setBounds(taskCheckLeftCopy, emoticonTop, taskCheckLeftCopy + emoticonWidth, emoticonTop + emoticonWidth);
                }
                emoticonDrawable.draw(canvas);
                drawStaticLayout = enoughSpaceForTaskCheckboxAndText2;
            }
        } else if (drawBirthdayCake) {
            int lineCount = twoRowsAllowed ? Math.min(layout.getLineCount(), 2) : 1;
            int birthdayCakeTop = Math.round(rect.top + ((mTextPaddingTopAllDayEvent + 1 * (lineCount * mAllDayTextFontSpacing) - birthdayCakeWidth)) / 2);
            boolean isBirthdayCakeTextTooSmall = ((textWidth + mTextPadding * 2) - birthdayCakeWidth - mTextPadding) < mTextMinWidth;
            if (mRightToLeftLayout && isBirthdayCakeTextTooSmall) {
                emoticonBackupRectRight -= ((textWidth - birthdayCakeWidth) / 2);
            } else if (isBirthdayCakeTextTooSmall) {
                emoticonBackupRectLeft += (textWidth - birthdayCakeWidth) / 2;
            }
            if (mRightToLeftLayout) {
                birthdayCakeDrawable.setBounds(emoticonBackupRectRight - birthdayCakeWidth, birthdayCakeTop, emoticonBackupRectRight, birthdayCakeTop + birthdayCakeWidth);
            } else {
                birthdayCakeDrawable.setBounds(emoticonBackupRectLeft, birthdayCakeTop, emoticonBackupRectLeft + birthdayCakeWidth, birthdayCakeTop + birthdayCakeWidth);
            }
            birthdayCakeDrawable.draw(canvas);
            drawStaticLayout = !isBirthdayCakeTextTooSmall;
        } else if (drawEmoticon) {
            boolean isEventTextTooSmall;
            if (event instanceof Event) {
                isEventTextTooSmall = ((textWidth + mTextPadding * 2) - emoticonWidth - mTextPadding) < mTextMinWidth;
            } else {
                isEventTextTooSmall = ((textWidth + mTextPadding * 2) - emoticonWidth * 2 - mTextPadding) < mTextMinWidth;
            }
            int lineCount = twoRowsAllowed ? Math.min(layout.getLineCount(), 2) : 1;
            int emoticonTop = Math.round(rect.top + ((mTextPaddingTopAllDayEvent + 1 * (lineCount * mAllDayTextFontSpacing) - emoticonWidth)) / 2);
            if (mRightToLeftLayout && isEventTextTooSmall) {
                emoticonBackupRectRight -= (textWidth - emoticonWidth) / 2;
            } else if (isEventTextTooSmall) {
                emoticonBackupRectLeft += (textWidth - emoticonWidth) / 2;
            }
            if (mRightToLeftLayout) {
                emoticonDrawable.setBounds(emoticonBackupRectRight - emoticonWidth, emoticonTop, emoticonBackupRectRight, emoticonTop + emoticonWidth);
            } else {
                emoticonDrawable.setBounds(emoticonBackupRectLeft, emoticonTop, emoticonBackupRectLeft + emoticonWidth, emoticonTop + emoticonWidth);
            }
            emoticonDrawable.draw(canvas);
            drawStaticLayout = !isEventTextTooSmall;
        } else if (!(event instanceof Task) && (textWidth + mTextPadding * 2) >= mTextMinWidth) {
            drawStaticLayout = true;
        }

        // The clip width is reduced by the icon widths; translating moves the layout origin to the
        // text start.
        if (drawStaticLayout) {
            if (event instanceof Task && drawTaskCheckbox && drawEmoticon) {
                textWidth -= (mTaskCheckboxWidth + mTextPadding + emoticonWidth);
            } else if (event instanceof Task && drawTaskCheckbox) {
                textWidth -= (mTaskCheckboxWidth + mTextPadding);
            } else if (event instanceof Birthday && drawBirthdayCake) {
                textWidth -= (birthdayCakeWidth + mTextPadding);
            } else if (event instanceof Event && drawEmoticon) {
                textWidth -= (emoticonWidth + mTextPadding);
            }
            canvas.save();
            canvas.translate(rect.left, rect.top);
            int top = rect.top;
            rect.left = 0;
            rect.right = textWidth;
            rect.top = 0;
            rect.bottom = twoRowsAllowed ? mAllDayTextClipBottom2Lines : mAllDayTextClipBottom1Line;
            // The clip never reaches below the strip.
            if (rect.bottom > mHeightBarTop + mHeightAllDayArea - 1 - top) {
                rect.bottom = Math.round(mHeightBarTop + mHeightAllDayArea - 1 - top);
            }
            canvas.clipRect(rect);
            layout.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * upperTriangle true draws a downward triangle with its base at y, false an upward one with
     * its tip at y; the bottom arrow passes true and the top arrow false.
     */
    private void drawTriangle(float x, float y, int color, Canvas canvas, boolean upperTriangle) {
        mPathTriangle.reset();
        if (upperTriangle) {
            mPathTriangle.moveTo(x, y);
            mPathTriangle.lineTo(x + mTriangleWidth, y);
            mPathTriangle.lineTo(x + (mTriangleWidth / 2f), y + mTriangleHeight);
        } else {
            mPathTriangle.moveTo(x, y + mTriangleHeight);
            mPathTriangle.lineTo(x + mTriangleWidth, y + mTriangleHeight);
            mPathTriangle.lineTo(x + (mTriangleWidth / 2f), y);
        }
        mPathTriangle.close();
        mPaintTriangle.setColor(color);
        canvas.drawPath(mPathTriangle, mPaintTriangle);
        canvas.drawPath(mPathTriangle, mPaintTriangleBorder);
    }

    /**
     * Searches backwards for an earlier entry of the same item and original begin that has a
     * column, copies that column and sets maxColumns; nothing changes when none is found.
     */
    private void computeMultiDayDuplicateColumn(final BaseItem event, final int maxColumns, final int index) {
        final String instanceId = event.getItemId();
        for (int i = index - 1; i >= 0; i--) {
            final BaseItem prevEvent = mEventList.get(i);
            if (prevEvent.getItemId() != null && prevEvent.getItemId().equals(instanceId)) {
                if (prevEvent.getMultiDayOriginalBegin() == event.getMultiDayOriginalBegin()) {
                    if (prevEvent.getMaxColumns() != 0) {
                        event.setColumn(prevEvent.getColumn());
                        event.setMaxColumns(maxColumns);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Timed items count end day minus start day, all-day items include the end day. Example: an
     * all-day item on days 10 and 11 spans 2; a timed item from 22:00 on day 10 to 2:00 on day 11
     * spans 1.
     */
    private int getDaysForEvent(final BaseItem event) {
        if (!event.isAllDay())
            return event.getEndDay() - event.getStartDay();
        return event.getEndDay() - event.getStartDay() + 1;
    }

    /**
     * Builds an item's text: optional start time in the time span, the title, and the location in
     * its own span after a line break for timed items or a comma for all-day ones.
     */
    private SpannableStringBuilder buildEventString(BaseItem event, final boolean showTime, final boolean allDayEvent, final boolean forceTime) {

        SpannableStringBuilder sb = new SpannableStringBuilder();

        if (mRightToLeftLayout) {
            // right-to-left mark
            sb.append("\u200F");
        }

        // The new-item placeholder with id "-42" never shows a time.
        if (showTime && event.getItemId() != null && !event.getItemId().equals("-42")) {
            int minute;
            // While held, the shown time is the snapped drag time.
            if (forceTime && mDragActive) {
                minute = Math.round(mDraggedEventCurrentHour * 60);
            } else {
                minute = event.getStartMinute();
            }
            if (event.isMultiDayDuplicate()) {
                minute = 0;
            }
            // In 12-hour mode whole hours use the shorter hours-only format.
            sb.append(DateTimeUtil.getTimeAsText(minute, mCalendar, minute % 60 != 0 || mTimeFormat24Hours ? mDateFormatHoursMinutes : mDateFormatOnlyHours, !mTimeFormat24Hours));
            sb.setSpan(mTypefaceSpanTime, 0, sb.length(), 0);

            sb.append(' ');
        }

        String title = event.getEventTitleOrNoTitle(mContext);

        if (title != null) {
            sb.append(title.trim());
        }
        String location = event.getLocation();

        if (location != null && location.length() > 0) {
            if (!allDayEvent) {
                sb.append('\n');
            } else {
                sb.append(", ");
            }

            sb.append(location.trim());
            sb.setSpan(mTypefaceSpanLocation, sb.length() - location.trim().length(), sb.length(), 0);
        }
        return sb;
    }

    /**
     * Returns the cached layout at index, rebuilding it when missing or when its width differs by
     * more than the tolerance; an invalid width yields null, which is stored and retried on the
     * next draw. Indices outside the cache give null.
     */
    private StaticLayout getAllDayEventLayout(StaticLayout[] staticLayoutArray, int index, BaseItem event, TextPaint textPaint, Rect textBoundsTime) {
        if (staticLayoutArray != null && index >= 0 && index < staticLayoutArray.length) {
            StaticLayout staticLayout = staticLayoutArray[index];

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

    /**
     * Like getAllDayEventLayout for timed items. drawOneEvent passes the available width as
     * textXPos and the minimum text width as textYPos; drawAllInstances is true for the dragged
     * item, whose layout is rebuilt while its time changes and in copy mode.
     */
    private StaticLayout getEventLayout(StaticLayout[] staticLayoutArray, int index, BaseItem event, TextPaint textPaint, Rect textBoundsTime, float textXPos, boolean noStartTime, boolean drawAllInstances, float textYPos) {
        if (staticLayoutArray != null && index >= 0 && index < staticLayoutArray.length) {
            StaticLayout staticLayout = staticLayoutArray[index];

            if (staticLayout == null || Math.abs(textBoundsTime.width() - staticLayout.getWidth()) > mStaticLayoutTolerance || (drawAllInstances && (mDraggedEventNewStaticLayoutNeeded || mDragAndDropMode == 2))) {
                SpannableStringBuilder s;
                if (event instanceof Event || event instanceof Birthday) {
                    // The time is included when the width holds the time text, or in one-line mode
                    // the time text plus the minimum width, plus an emoticon for tasks with one.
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

                if (drawAllInstances)
                    mDraggedEventNewStaticLayoutNeeded = false;
            }

            return staticLayout;
        } else {
            return null;
        }
    }

    /**
     * day is a Calendar weekday from 1 and julianDay the day of month from 1, as drawDayBarTop
     * passes them.
     */
    private String getDayString(int day, int julianDay) {
        if (mAbbrevDayStrings != -1) {
            return mDayOfWeekStrings[day - 1] + mDayOfMonthStrings[julianDay - 1];
        } else {
            return mDayOfMonthStrings[julianDay - 1];
        }
    }

    /**
     * Measures a weekday name in the given style plus " 88" for a two-digit day, or "88" alone for
     * style -1, and adds the header padding on both sides.
     */
    private float getWidthOfDayString(int style, int dayOfWeek) {
        String s;
        if (style == -1) {
            s = "88";
        } else {
            s = DateUtils.getDayOfWeekString(dayOfWeek, style) + " 88";
        }

        mPaintTimeAndDaysBold.getTextBounds(s, 0, s.length(), mBounds);
        return mBounds.width() + 2 * mDaysTopPaddingLeft;
    }

    /**
     * Returns the weekday (1 to 7) whose long name is widest; on ties the earlier day stays.
     */
    private int getLongestWeekDay() {
        int width = 0;
        int day = 0;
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

    /**
     * A fast fling needs three quarters of the display width, a normal one a dimension value; the
     * single-day view halves the normal distance and divides the fast one by 1.2. Velocities must
     * exceed 7 and 10 times these distances.
     */
    private void setFlingMinDistanceX(int dayNumber) {

        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mFlingMinDistanceX = getResources().getDimension(R.dimen.week_fling_min_distance_x);
        mFastFlingMinDistanceX = (float) windowManager.getDefaultDisplay().getWidth() * 0.75f;

        if (dayNumber == 1) {
            mFlingMinDistanceX = mFlingMinDistanceX / 2;
            mFastFlingMinDistanceX = mFastFlingMinDistanceX / 1.2f;
        }

        mFlingMinVelocityX = mFlingMinDistanceX * 7;
        mFastFlingMinVelocityX = mFastFlingMinDistanceX * 10;
    }

    /**
     * Changes the column count, animates the header when switching to or from one day, and calls
     * the days listener, which init must have set.
     */
    public void setDayNumber(int days) {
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
        // The last visible day is mDayNumber - 1 days after the first.
        mCalendar.add(Calendar.DAY_OF_YEAR, mDayNumber - 1);
        mOnDaysChangedListener.onDaysChanged(mStartDay, mCalendar.getTimeInMillis());
        updateEmoticons(mDayNumber, days);
        computeEventPositions();
        invalidate();
    }

    /**
     * Drops cached layouts (keeping one extra slot for the new item of mode 3), computes overlap
     * positions or defers them while the default scale is unknown, updates the all-day rows and
     * finds the dragged item's index in the new list.
     */
    private void eventsChanged() {
        mLayouts = new StaticLayout[mEventListSize + 1];

        if (mHeightPerMinuteDefault == 0.f)
            mComputePositions = true;
        else {
            computeEventPositions();
        }

        computeMaxColumnAllDayEvents();
        if (mDragAndDropMode != 0 && mDraggedEvent != null)
            mDraggedEventIndex = getDraggedEventIndex();
    }

    /**
     * Applies the changes of the current action mode to a newly loaded list, so reloading keeps
     * moves, resizes and deletion marks; in copy mode copies not yet in the list are added.
     */
    private void restoreDraggedEvents() {
        if (mEventCreationDrawerNewEvent != null)
            addEventCreationDrawerEventToList(false);

        // restore dragged events
        if (mEventList != null && mDraggedChangedEventList != null) {
            for (BaseItem item : mDraggedChangedEventList) {
                boolean eventExists = false;
                for (int i = 0; i < mEventListSize; i++) {
                    // eventExists records whether any entry shares the item id, which decides if a
                    // copy is added.
                    if (mEventList.get(i).getItemId() != null && item.getItemId() != null && mEventList.get(i).getItemId().equals(item.getItemId()))
                        // event exists
                        eventExists = true;

                    if (eventsAreSameInstancesAndType(mEventList.get(i), item)) {
                        // Timed items take the stored times; for items over several days a changed
                        // deletion flag is spread to all entries.
                        if (!mEventList.get(i).isAllDay()) {
                            boolean forceRecalculate = mEventList.get(i).isMarkedForDeletion() != item.isMarkedForDeletion();
                            changeEventTimes(mEventList.get(i), item, false);

                            if (forceRecalculate && item.getMultiDayOriginalStartDay() != item.getEndDay())
                                setMarkForDeletionFlagAllInstances(item, item.isMarkedForDeletion());
                        } else {
                            // All-day items are shifted by the change of their first day, in all
                            // entries.
                            int shift = item.getMultiDayOriginalStartDay() - mEventList.get(i).getMultiDayOriginalStartDay();
                            updateAllInstances(mEventList.get(i), shift, true);
                            if (item.isMarkedForDeletion())
                                setMarkForDeletionFlagAllInstances(mEventList.get(i), true);
                        }
                        break;
                    }
                }
                if (mDragAndDropMode == 2 && !eventExists) {
                    mEventList.add(item);
                    mEventListSize = mEventList.size();
                }
            }
        }
    }

    /**
     * Copies times and deletion flag from tempEvent; with onlyChangeTime only the end and the
     * deletion flag are copied, which later-day entries with their own start use.
     */
    private void changeEventTimes(BaseItem event, BaseItem tempEvent, boolean onlyChangeTime) {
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

    /**
     * After sorting, copies the column layout of the drawer item's list entry to the drawer item
     * and the dragged item, when the dragged item is the drawer item.
     */
    private void updateColumnsForEventCreationDrawerEvent() {
        for (BaseItem event : mEventList) {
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
     * Keeps the given list itself and sorts and changes it in place. In an action mode, earlier
     * changes are reapplied and the list sorted before positions are computed.
     */
    public void setEvents(List<BaseItem> events) {
        mEventList = events;
        mEventListSize = events.size();

        if (mDragAndDropMode != 0) {
            restoreDraggedEvents();

            EventUtil.sortEvents(mEventList);

            // update column for new event when multi day origin is dragged
            if (mEventCreationDrawerNewEvent != null && mEventList != null && mDraggedEvent != null)
                updateColumnsForEventCreationDrawerEvent();
        }

        eventsChanged();
        invalidate();
    }

    /**
     * Adds to the current list, or adopts the given one when there is none, and resets through
     * setEvents.
     */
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

    /**
     * Same as addBirthdays for tasks.
     */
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
                // Stepping i back keeps the element that moved into the freed slot from being
                // skipped.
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
     * Two entries match when item id, original begin, duplicate flag and all-day drawing agree; a
     * null item or id never matches.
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

        // -1 when nothing matches.
        return index;
    }

    /**
     * Finds the first visible item, then the highest all-day column among items starting in the
     * visible days, and derives the rows shown; a changed row count starts the strip animation and
     * a size recalculation. Example: 5 rows needed with a 2-line limit show 3 rows, the last being
     * the collapsed slot.
     */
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
            end += days - 1;
            while (index < mEventListSize) {
                event = mEventList.get(index);
                if (event.getStartDay() > end) {
                    break;
                }

                if (event.drawAsAllDay()) {
                    if (event.getMaxColumns() == 0) {
                        // This event does not have a column and maxColumns set
                        computeMultiDayDuplicateColumn(event, 1, index);
                    }

                    v = Math.max(v, event.getColumn() + 1);
                }
                index++;
            }
        }

        mMaxColumnAllDayEvents = v;

        mCurrentLinesAllDayEvents = Math.max(2, mMaxColumnAllDayEvents);

        if (mAllDayAreaIsExpanded)
            mCurrentLinesAllDayEvents = Math.min(mMaxFullAllDayLinesExpanded + 1, mCurrentLinesAllDayEvents);
        else
            mCurrentLinesAllDayEvents = Math.min(mMaxFullAllDayLinesNotExpanded + 1, mCurrentLinesAllDayEvents);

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
            // The minimum item height is passed as a duration in ms: 20 px at 1 px per minute is
            // 20 minutes, 1,200,000 ms.
            int minheight = Math.round(mEventMinHeight / mHeightPerMinute * 60000);
            EventUtil.computePositions(mEventList, minheight, true, true);
            // Reset max columns for all-day duplicates and for duplicates in the middle of a multi-day event.
            for (BaseItem event : mEventList) {
                if (event.isMultiDayDuplicate() && (event.isAllDay() || event.isExchangeAllDay() ||
                        (event.getMultiDayOriginalStartDay() < event.getStartDay() - 1 &&
                                event.getStartDay() != event.getEndDay()))) {
                    event.setMaxColumns(0);
                }
            }

            mComputePositions = false;
        }
    }

    /**
     * Targets less than mDayNumber times five days away (4.32E8 ms is five days) are reached by an
     * animated fast scroll starting at three view widths of velocity; others by a jump.
     */
    public void scrollToDate(long date, boolean immediately) {
        if (mDragAndDropMode == 3)
            endNewEventDrag();

        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(date);

        Calendar settingsDate = Calendar.getInstance();
        settingsDate.setTimeInMillis(mStartDay);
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

            // A jump also clears the horizontal scroll.
            mTranslateX = 0;

            onStartDayChanged();

            invalidate();
        }
    }

    private void onStartDayChanged() {
        computeMaxColumnAllDayEvents();
        checkEventLoading();
    }

    /**
     * When the visible days come within two weeks of an edge of the loaded window, that edge moves
     * six weeks out and a load is requested. Example: start 1028, 7 days, max 1049: 1028 + 7 + 14
     * reaches 1049, so max becomes 1077. Skipped during fast scrolls, which check again when they
     * end.
     */
    private void checkEventLoading() {
        if (mFastScroll)
            return;

        boolean addDays = false;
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

    /**
     * Counts days from the first visible day to the target across at most one year boundary and
     * starts an animated scroll over that many columns minus the current offset.
     */
    private void scrollToDay(Calendar today, float velocity) {
        Calendar settingsDate = Calendar.getInstance();
        settingsDate.setTimeInMillis(mStartDay);

        int days;
        if (today.get(Calendar.YEAR) == settingsDate.get(Calendar.YEAR))
            days = today.get(Calendar.DAY_OF_YEAR) - settingsDate.get(Calendar.DAY_OF_YEAR);
        else if (settingsDate.before(today)) {
            // Forward across a year end: the rest of the start year plus the target's day of year.
            days = settingsDate.getActualMaximum(Calendar.DAY_OF_YEAR) - settingsDate.get(Calendar.DAY_OF_YEAR) + today.get(Calendar.DAY_OF_YEAR);
        } else {
            days = -(today.getActualMaximum(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR) + settingsDate.get(Calendar.DAY_OF_YEAR));
        }

        float translationX = (mRightToLeftLayout ? -mWidthPerDay : mWidthPerDay) * days - mTranslateX;
        mRunScrollerHorizontal.init(translationX, velocity, false, false);
        post(mRunScrollerHorizontal);
    }

    private void initFreeFling(float velocityX) {
        mRunScrollerHorizontal.init(0, velocityX, true, false);
        post(mRunScrollerHorizontal);
    }

    /**
     * Moves to the nearest day border. In left-to-right layouts an offset past a quarter column
     * after a forward scroll, or three quarters after a backward one, goes on to the next day;
     * right-to-left uses half a column. Example: 100 px columns, forward scroll and offset 30 > 25
     * scroll the remaining 70 px.
     */
    private void snapToDay() {
        float snapDistance = (mRightToLeftLayout ? mWidthPerDay : (mLastHorizontalScrollToLeft ? mWidthPerDay : 3 * mWidthPerDay));

        snapDistance = snapDistance / (mRightToLeftLayout ? 2 : 4);

        if (mRightToLeftLayout) {
            if (Math.abs(mTranslateX) > snapDistance)
                mRunScrollerHorizontal.init(-(mWidthPerDay + mTranslateX), 5 * (mWidthPerDay + mTranslateX), false, true);
            else
                mRunScrollerHorizontal.init(-mTranslateX, 5 * mTranslateX, false, true);
        } else {
            if (mTranslateX > snapDistance)
                mRunScrollerHorizontal.init(mWidthPerDay - mTranslateX, -5 * (mWidthPerDay - mTranslateX), false, true);
            else
                mRunScrollerHorizontal.init(-mTranslateX, 5 * mTranslateX, false, true);
        }
        post(mRunScrollerHorizontal);
    }

    /**
     * Adds deltaX and moves whole days into mStartDay until the offset is back in range. Example:
     * 100 px columns, offset 90 plus 30 gives 120, so one day forward and offset 20.
     * snapToDayBorder drops offsets within a pixel of a border.
     */
    private void scrollHorizontally(float deltaX, boolean snapToDayBorder) {
        boolean dayChanged = false;
        float oldTranslateX = mTranslateX;
        mLastHorizontalScrollToLeft = deltaX > 0;
        mTranslateX += deltaX;

        if (snapToDayBorder) {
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

        mStartDay = mCalendarScroller.getTimeInMillis();
        // A day change refreshes loading and all-day rows and notifies the listener; otherwise
        // rows are recomputed only when a partial extra column appears or disappears.
        if (dayChanged) {
            mJulianStartDay = DateTimeUtil.getJulianDay(mCalendarScroller);
            onStartDayChanged();

            mCalendarScroller.add(Calendar.DAY_OF_YEAR, mDayNumber - 1);
            mOnDaysChangedListener.onDaysChanged(mStartDay, mCalendarScroller.getTimeInMillis());
        } else if ((oldTranslateX == 0 && mTranslateX != 0) || (oldTranslateX != 0 && mTranslateX == 0)) {
            computeMaxColumnAllDayEvents();
        }

        invalidate();
    }

    private void scrollVertically(float deltaY) {
        mTranslateY += deltaY;

        // Values within a pixel of zero become zero before clamping.
        if (Math.abs(mTranslateY) < 1.0f)
            mTranslateY = 0f;

        checkConstrainsVerticalScroll();
        invalidate();
    }

    /**
     * A pending horizontal offset is snapped first.
     */
    private void initVerticalFling(float velocityYPixel) {
        if (mTranslateX != 0f) {
            snapToDay();
        }

        mRunScrollerVertical.init(velocityYPixel);
        post(mRunScrollerVertical);
    }

    /**
     * For a duplicate returns the index of the first entry with the same item id and original
     * begin, otherwise index itself.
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

    /**
     * Selects the first entry of an all-day item for dragging and stores how many days after its
     * first day it was grabbed; timed items give null and clear the index.
     */
    private BaseItem getAllDayEventForDragAndDrop(int index) {
        if (!mEventList.get(index).isAllDay()) {
            mDraggedEventIndex = -1;
            return null;
        }

        mDraggedEventIndex = getIndexOfFirstDay(mEventList.get(index), index);
        mDragOffsetDays = mEventList.get(index).getStartDay() - mEventList.get(index).getMultiDayOriginalStartDay();
        mDragOffsetY = 0;
        return mEventList.get(mDraggedEventIndex);
    }

    /**
     * Hit-tests the unplaced new item of mode 3: all-day ones within the first two strip rows,
     * timed ones from their start minute to their end or the minimum height's duration.
     */
    private BaseItem getTouchedNewEvent(MotionEvent event) {
        int day = (mRightToLeftLayout) ? (mDayNumber - (int) Math.floor(event.getX() / mWidthPerDay) - 1) : ((int) Math.floor((event.getX() - mWidthBarLeft) / mWidthPerDay));
        int julianDay = mJulianStartDay + day;
        if (mDraggedEvent.getMultiDayOriginalStartDay() == julianDay) {
            if (mDraggedEvent.isAllDay()) {
                if (event.getY() <= mHeightBarTop + (2 * (mAllDayEventHeight + mPaddingAllDayEvent)) + mPaddingAllDayEvent) {
                    return mDraggedEvent;
                }
            } else {
                int touchMinute = Math.round(getTouchedTime(event.getY(), false, 0, false, false) * 60);
                int eventMinHeightMinutes = Math.round(mEventMinHeight / mHeightPerMinute);
                int endMinute = Math.max(mDraggedEvent.getEndMinute(), mDraggedEvent.getStartMinute() + eventMinHeightMinutes);
                if (touchMinute >= mDraggedEvent.getStartMinute() && touchMinute <= endMinute) {
                    return mDraggedEvent;
                }
            }
        }

        return null;
    }

    /**
     * Finds the item under a touch in the all-day strip or the timed grid; with setupDragAndDrop
     * it also stores the item's index and grab offset. Returns null while scrolled horizontally or
     * outside the item area.
     */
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

        // In the strip the row comes from y, clamped to the rows in use.
        if ((event.getY() - mHeightBarTop) <= mHeightAllDayArea) {
            // All day event

            int currentColumn = Math.min(Math.max((int) Math
                    .floor((event.getY() - mHeightBarTop - mPaddingAllDayEvent / 2) / (mAllDayEventHeight + mPaddingAllDayEvent)), 0),
                    Math.max(mMaxColumnAllDayEvents - 1, mMaxFullAllDayLinesNotExpanded));

            for (i = mIndexFirstVisibleEvent; i < mEventListSize && mEventList.get(i).getStartDay() < julianDay; i++) {
            }

            if (i < mEventListSize) {
                int temp = i;
                while (temp < mEventListSize && mEventList.get(temp).getStartDay() == julianDay && mEventList.get(temp).drawAsAllDay()) {
                    temp++;
                }
                temp--;

                if (i <= temp) {
                    // A touch in a full row matches the item in that column, or the row below a
                    // lone two-row item.
                    if (currentColumn < (mAllDayAreaIsExpanded ? mMaxFullAllDayLinesExpanded : (mMaxColumnAllDayEvents == mMaxFullAllDayLinesNotExpanded + 1) ? mMaxFullAllDayLinesNotExpanded + 1 : mMaxFullAllDayLinesNotExpanded)) {
                        boolean singleEventOfDay = i == temp;
                        for (; i <= temp && !found; i++) {
                            if ((currentColumn) == mEventList.get(i).getColumn() || (singleEventOfDay && (currentColumn - 1) == mEventList.get(i).getColumn() && mEventList.get(i).getMultiDayOriginalStartDay() == mEventList.get(i).getEndDay())) {
                                found = true;
                                childFound = mEventList.get(i);

                                if (setupDragAndDrop) {
                                    return getAllDayEventForDragAndDrop(i);
                                }
                            }
                        }
                    } else {
                        // A touch in the collapsed slot is resolved by x among the items sharing
                        // it.
                        int numberOfDynamicEvents = 0;
                        for (int i2 = i; i2 <= temp; i2++) {
                            if (mEventList.get(i2).getColumn() >= mMaxFullAllDayLinesNotExpanded) {
                                numberOfDynamicEvents++;
                            }
                        }
                        float eventWidth = mWidthPerDay / numberOfDynamicEvents;

                        // In drag mode the already dragged item wins over its neighbors in the
                        // slot.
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

            // Timed grid: first find an item of the column whose end, counting minimum height and
            // spans past midnight, is not before the touched minute.
            int touchedMinute = Math.round(getTouchedTime(event.getY(), false, 0f, false, false) * 60f);
            int eventMinHeightMinutes = Math.round(mEventMinHeight / mHeightPerMinute);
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

            // Then take the following items of that day that start at or before the touched
            // minute.
            if (i < mEventListSize) {
                int temp = i;
                boolean morePossibleEvents = true;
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
                    // A single candidate is taken if x lies in its overlap column or it has the
                    // column to itself.
                    if (i == temp) {
                        item = mEventList.get(i);
                        if (item.getMaxColumns() > 1) {
                            float left, right;
                            if (mOverlappingItemsMode) {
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
                        // In stacked mode the dragged item wins wherever its indented area is
                        // touched.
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
                            // Deeper stacked columns cover a quarter column each; the last reaches
                            // the column edge.
                            if (mOverlappingItemsMode) {
                                if (mRightToLeftLayout) {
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

                            if (event.getX() >= left && event.getX() <= right) {
                                int itemEndMinute = item.getEndMinute();
                                if (item.getStartDay() != item.getEndDay()) {
                                    itemEndMinute = 60 * 24;
                                }
                                itemEndMinute = Math.max(itemEndMinute, item.getStartMinute() + eventMinHeightMinutes);
                                // The first candidate whose column and time range contain the
                                // touch wins.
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

    /**
     * Marks the item under the finger so it is drawn as active and can be opened by a confirmed
     * tap.
     */
    private void markTouchedEvent(MotionEvent event) {
        mEventToOpen = getTouchedEvent(event, false);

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

    /**
     * Toggles the strip when the hour bar beside it is touched; expanding only happens while rows
     * are hidden.
     */
    private void checkExpandCollapse(MotionEvent event) {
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
        // Stops the scrollers and resets the selection first, which stores the dragged item's last
        // state in the change list before the lists go to the listener.
        stopDragScrollerVertical();
        stopDragScrollerHorizontal();
        resetDraggedEvent();

        if (mActionModeDragAndDropListener != null) {
            mActionModeDragAndDropListener.onActionModeFinished(mEventList, mDraggedOriginalEventList, mDraggedChangedEventList, mDragAndDropMode);
        }

        mDragAndDropMode = 0;
        mDraggedOriginalEventList = null;
        mDraggedChangedEventList = null;
    }

    /**
     * Discards the new item of mode 3 and returns to idle.
     */
    private void endNewEventDrag() {
        mDragActive = false;
        mDraggedEvent = null;
        mDraggedEventIndex = -1;
        mDragOffsetDays = 0;
        mDragOffsetY = 0f;
        mDragAndDropMode = 0;
    }



    // drag and drop modes: 1 = move, 2 = copy, 3 = new event
    private void resetDraggedEvent() {
        // Mode 3 discards the new item; modes 1 and 2 store the item in the change list, clear
        // handles and resize state and show the idle title.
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
        // removeCallbacks is called only while the view has a handler.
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

    /**
     * Derives the snapped start hour from the finger, keeps the item inside the day and animates
     * it when the hour changed. Example: a 90-minute item can start at 22.5 at the latest.
     */
    private void checkDraggedEventHour() {
        mDraggedEventCurrentHour = getTouchedTime(mDragCurrentY - mDragOffsetY, true, mDragVerticalAccuracy, true, false);

        // make sure event is not moved out of range
        mDraggedEventCurrentHour = Math.max(mDraggedEventCurrentHour, 0);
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

    /**
     * Animates the item to the day under the finger when that day changed.
     */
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

    /**
     * Reports the dragged item's new start and end minute and day to the action mode subtitle;
     * mode 3 reports nothing.
     */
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
            // An end before midnight of the start is wrapped. Example: an item from 23:00 to 1:00
            // moved to 21:00 gives 1260 + 60 - 1380 = -60, which becomes 1380, 23:00.
            if (endMinute < 0) endMinute += 1440;
            // Day count for the subtitle: 0 for timed items within one day or ending at the next
            // midnight, else the days from the original first day to the end day, inclusive.
            int duration = (!mDraggedEvent.isAllDay() && (mDraggedEvent.getMultiDayOriginalStartDay() == mDraggedEvent.getEndDay() || mDraggedEvent.getMultiDayOriginalStartDay() == mDraggedEvent.getEndDay()-1 && mDraggedEvent.getEndMinute() == 0)) ? 0 : mDraggedEvent.getEndDay() - mDraggedEvent.getMultiDayOriginalStartDay() + 1;

            if (mActionModeDragAndDropListener != null)
                mActionModeDragAndDropListener.onActionModeSubtitleChanged(mActionModeShowDateRange, startMinute, endMinute, calendar.getTimeInMillis(), duration, mDraggedEvent instanceof Event);
        }
    }

    /**
     * Starts, updates or stops the edge scrollers: inside 1/14 of the area from an edge the speed
     * is the distance past that margin. Horizontal scrolling never starts while the drawer item
     * exists, and all-day items never scroll vertically.
     */
    private void checkDragArea() {
        // Horizontal scrolling
        float dx = 0;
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
            if (!mDragScrollerHorizontalRunning && mEventCreationDrawerNewEvent == null) {
                post(mDragScrollerHorizontal);
                mDragScrollerHorizontalRunning = true;
            }
        } else if (mDragScrollerHorizontalRunning) {
            stopDragScrollerHorizontal();
        }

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

    /**
     * Drawer items keep their day while dragged; only their hour follows the finger.
     */
    private void moveDraggedEvent(MotionEvent ev) {
        if (mDraggedEvent == null) return;
        mDragCurrentX = ev.getX();
        mDragCurrentY = ev.getY();

        if (mEventCreationDrawerNewEvent == null) {
            checkDraggedEventDay();
        }
        checkDraggedEventHour();
        checkDragArea();
        invalidate();
    }

    /**
     * Turns a y position into an hour with fraction, optionally snapped to roundStep hours. Within
     * a third of a step of an original start or end that lies off the step grid, the original is
     * returned. Example: step 0.25 h, original start 10:07 (607): a touch at 10:10 is 3 minutes
     * away, under 5, so 607/60 is returned.
     */
    private float getTouchedTime(float touchedY, boolean round, float roundStep, boolean keepStartMinute, boolean keepEndMinute) {
        float time = (touchedY - mHeightBarTop - mHeightAllDayArea + mTranslateY)/mHeightPerHour;
        if (keepStartMinute && mDraggedOriginalStartMinute % (roundStep*60) != 0 && Math.abs(time*60 - mDraggedOriginalStartMinute) < roundStep*60/3f) {
            return mDraggedOriginalStartMinute / 60f;
        }
        if (keepEndMinute && mDraggedOriginalEndMinute % (roundStep*60) != 0 && Math.abs(time*60 - mDraggedOriginalEndMinute) < roundStep*60/3f) {
            return mDraggedOriginalEndMinute / 60f;
        }
        return round ? Math.round(time/roundStep)*roundStep : time;
    }

    /**
     * Day column under the finger including the scroll; all-day items subtract the grab offset so
     * their first day results.
     */
    private int getDraggedEventJulianDay() {
        if (mRightToLeftLayout) {
            if (mDraggedEvent.isAllDay()) {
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

    /**
     * Shifts each entry of the same item and original begin by dayDiff days; isStatusDropped also
     * clears the deletion mark.
     */
    private void updateAllInstances(BaseItem event, int dayDiff, boolean isStatusDropped) {
        String idString = event.getItemId();
        for (BaseItem e : mEventList) {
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
     * Moves begin, end and day fields by whole days and minutes; an end minute below 0 wraps to
     * the previous day. Example: end minute 30 moved by -60 becomes 1410 on the day before.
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

        if (event.getEndMinute() < 0) {
            event.setEndMinute(event.getEndMinute() + 1440);
            event.setEndDay(event.getEndDay() - 1);
        }
    }

    /**
     * Applies a drop: all-day items other than new items and copies shift all entries by days;
     * items within one day, or ending at the next midnight, get the snapped start minute. Mode 1
     * records the change, mode 2 adds the copy on its first drop, mode 3 places or keeps the new
     * item.
     */
    private void dropDraggedEvent() {
        mDraggedEventCurrentJulianDay = getDraggedEventJulianDay();
        // diff is the number of days from the item's current start day.
        int diff = (mJulianStartDay + (mDraggedEventCurrentJulianDay - mJulianStartDay)) - mDraggedEvent.getStartDay();

        if (mDraggedEvent.isAllDay() && !mDraggedEvent.getItemId().equals("-42") && mDragAndDropMode != 2) {
            updateAllInstances(mDraggedEvent, diff, false);
        } else  if (mDraggedEvent.getMultiDayOriginalStartDay() == mDraggedEvent.getEndDay() || mDraggedEvent.getMultiDayOriginalStartDay() == mDraggedEvent.getEndDay()-1 && mDraggedEvent.getEndMinute() == 0) {
            int startMinute = Math.round(getTouchedTime(mDragCurrentY - mDragOffsetY, true, mDragVerticalAccuracy, true, false) * 60);
            int duration = Math.round((mDraggedEvent.getEnd() - mDraggedEvent.getBegin())/60000f);
            // The whole duration must fit before midnight. Example: a 120-minute item dropped at
            // 23:15 is moved to 1320, 22:00.
            startMinute = Math.min(Math.max(startMinute, 0), 1440 - duration);

            updateEvent(mDraggedEvent, diff, startMinute - mDraggedEvent.getStartMinute());
        }

        if (mDragAndDropMode == 1) {
            mDragActive = false;
            updateChangedEventList(mDraggedEvent, true);

            if (!mDraggedEvent.isAllDay()) initDragAndDropHandles();

            EventUtil.sortEvents(mEventList);
            eventsChanged();
            // Undo becomes available once undo copies exist and either undo was possible before or
            // this drop differs from the last copy.
            mActionModeUndoAvailable = (mDraggedOriginalEventList != null && mDraggedOriginalEventList.size() > 0) &&
                    (mActionModeUndoAvailable || !mDraggedEvent.partialCopyEquals(mDraggedOriginalEventList.get(mDraggedOriginalEventList.size()-1)));
            mActionModeDeleteAvailable = true;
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
            // The copy joins the list on its first drop only; later drops move it.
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

    /**
     * All-day new items start at midnight before the listener receives them.
     */
    private void createDraggedNewEvent() {
        if (mDraggedEvent.isAllDay()) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(mDraggedEvent.getBegin());
            mDraggedEvent.setBegin(DateTimeUtil.setToMidnight(calendar).getTimeInMillis());
        }

        mOnNewEventPutInPlaceListener.onNewEventPutInPlace(mDraggedEvent.getBegin(), mDraggedEvent.isAllDay());
    }

    /**
     * Updates the stored copy of an item in the change list, or adds one. Entries shown on a later
     * day than their original first day update only end and deletion. A first change in copy mode
     * adds a new copy with an id of "COPIEDEVENT" plus a counter and no recurrence rule.
     */
    private void updateChangedEventList(BaseItem event, boolean addIfNotExisting) {
        if (event == null) return;
        if (mDraggedChangedEventList == null) return;

        for (BaseItem e : mDraggedChangedEventList) {
            if (e.getItemId().equals(event.getItemId()) && e.getMultiDayOriginalBegin() == event.getMultiDayOriginalBegin()) {
                changeEventTimes(e, event, event.getStartDay() != event.getMultiDayOriginalStartDay());
                return;
            }
        }

        if (addIfNotExisting) {
            if (mDragAndDropMode == 2 && !mDragAndDropResizeAndMoveCopiedEvent) {
                BaseItem copiedEvent = event.cloneItem(mContext, mDragAndDropCopyIncludesAttendees, true);
                copiedEvent.setItemId("COPIEDEVENT" + String.valueOf(mDraggedChangedEventList.size() + 1));
                copiedEvent.setId(copiedEvent.getItemId());
                copiedEvent.setRrule(null);
                mDraggedChangedEventList.add(copiedEvent);
            } else {
                mDraggedChangedEventList.add(event.createPartialCopy());
            }
        }
    }

    /**
     * Removes an item from the change list when it equals its undo copies again, also removing a
     * copy from mEventList in copy mode; returns whether it was removed.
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

    /**
     * Handle bitmaps are tinted with the item's color.
     */
    private void initDragAndDropHandles() {
        mDraggedEventShowHandles = true;
        mBitmapHandleTop = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.text_select_handle_top), mDraggedEvent.getColor(), 0,0);
        mBitmapHandleBottom = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.text_select_handle_bottom), mDraggedEvent.getColor(), 0,0);
    }

    /**
     * Stops flings; in modes 1 and 2 a touch on a handle starts resizing and elsewhere reselects;
     * otherwise it marks the touched item, handles the expand area, continues dragging the new
     * item or discards it.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        mDoNotCreateNewEventOnTapUp = false;

        if (mFlingActiveHorizontal)
            stopFling(true);
        if (mFlingActiveVertical)
            stopFling(false);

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
                // The release of this touch must not create another new item.
                mDoNotCreateNewEventOnTapUp = true;
                invalidate();
            }
        }

        return false;
    }

    /**
     * In move and copy modes a tap selects an item and shows its handles; when idle, a tap on
     * empty grid schedules a new item.
     */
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

    /**
     * Scrolls in the direction that dominates from the gesture start and keeps that direction
     * until release through the scroll flags; ignored during flings, zoom, drag or resize.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (mFlingActiveHorizontal || mZoomActive || mFlingActiveVertical || mDragActive || mResizeMode != 0) {
            return false;
        }

        if (mDragAndDropMode == 3)
            endNewEventDrag();
        mDoubleTappedToResetZoom = false;
        mDoubleTappedToChangeView = false;

        resetMarkedAreasAndEvents();

        if (!mScrollActiveHorizontal)
            mStartDayBeforeScroll = mStartDay;

        float horizontalDistance = Math.abs(e1.getX() - e2.getX());
        float verticalDistance = Math.abs(e1.getY() - e2.getY());

        // vertical or horizontal scroll?
        if (horizontalDistance > verticalDistance && !mScrollActiveVertical) {
            // While the drawer item exists, horizontal gestures go to the parent.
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

    /**
     * Sets the resize mode from the handle under the touch; a touch beside both handles also
     * allows long presses again.
     */
    private boolean checkResizeMode(MotionEvent e) {
        if (mDraggedEventShowHandles && mDraggedEvent != null) {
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

    /**
     * Moves the start (mode 1) or end (mode 2) to the snapped minute, clamped to 0 to 1440; an
     * event's start cannot pass its end within one day and vice versa, and tasks keep begin equal
     * to end.
     */
    private void resizeEvent(MotionEvent e) {
        int newHour = Math.min(Math.max(Math.round(60f *  getTouchedTime(e.getY(), true, mDragVerticalAccuracy, mResizeMode == 1, mResizeMode == 2)), 0), 24 * 60);

        int minMinReference = 0;

        if (mResizeMode == 1)
            minMinReference = mDraggedEvent.getStartMinute();
        else if (mResizeMode == 2)
            minMinReference = mDraggedEvent.getEndMinute();

        // Any actual change suppresses the long press that would follow.
        if (newHour != minMinReference) {
            mDragAndDropDisableLongPress = true;
            Calendar calendar = Calendar.getInstance();
            if (mResizeMode == 1) {
                mDraggedEventNewStaticLayoutNeeded = true;

                int limitingEndMinute = mDraggedEvent.getEndMinute();

                if (mDraggedEvent instanceof Event && newHour > limitingEndMinute && mDraggedEvent.getStartDay() == mDraggedEvent.getEndDay())
                    newHour = limitingEndMinute;

                calendar.setTimeInMillis(mDraggedEvent.getBegin());
                calendar.add(Calendar.MINUTE, newHour - minMinReference);
                mDraggedEvent.setBegin(calendar.getTimeInMillis());
                mDraggedEvent.setStartMinute(newHour);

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

    /**
     * Records the resized item, re-sorts and enables undo and delete.
     */
    private void endResizeMode() {
        mResizeMode = 0;
        mDragAndDropDisableLongPress = false;

        updateChangedEventList(mDraggedEvent, true);
        EventUtil.sortEvents(mEventList);
        eventsChanged();
        mActionModeUndoAvailable = true;
        mActionModeDeleteAvailable = true;

        if (mOnNewEventChangedListener != null && mDraggedEvent.getItemId().equals(mEventCreationDrawerEventId) && mDraggedEvent.getMultiDayOriginalBegin() == mEventCreationDrawerEventMultiDayOriginalBegin)
            mOnNewEventChangedListener.onNewEventChanged(mDraggedEvent.getBegin(), mDraggedEvent.getEnd(), mDraggedEvent.isAllDay());

        invalidate();
    }

    private void showReadOnlyToast() {
        Toast.makeText(mContext, R.string.read_only_event_undragable, Toast.LENGTH_SHORT).show();
    }

    /**
     * Enters move mode with empty undo and change lists; after a long press the title is set by
     * the selection that follows.
     */
    public void startDragAndDropModeMove(boolean longPress) {
        mDragAndDropMode = 1;

        mDraggedOriginalEventList = new ArrayList<>();
        mDraggedChangedEventList = new ArrayList<>();

        mActionModeUndoAvailable = false;

        recalculateDragAndDropAccuracy();

        if (!longPress)
            actionModeTitleChanged(1);
    }

    /**
     * Same as startDragAndDropModeMove for copy mode; the first drag will create the copy.
     */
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

    /**
     * Selects the item under e for dragging. A touch down in modes 1 and 2 only continues the
     * already selected item. Otherwise the touched item is rejected if read-only, if it is not the
     * drawer item while pro feature 4 is off, or if it is a timed item over several days in copy
     * mode. A long press also enters the default mode; with resetIfNothingSelected a miss clears
     * the selection.
     */
    private void selectDragAndDropEvent(MotionEvent e, boolean longPress, boolean touchDown, boolean resetIfNothingSelected) {
        BaseItem touchedEvent;
        if (!mDragAndDropFastModeEnabled && !longPress && touchDown) {
            // getTouchedEvent overwrites index and offset, so both are restored when the touch
            // misses the selected item.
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

        // With the drawer open, touching empty grid picks the drawer item, made all-day or timed
        // by where the touch is.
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

        if (!ProUtil.isFeatureEnabled(null, mContext, 4) &&
                mEventCreationDrawerNewEvent != null &&
                touchedEvent != null &&
                !touchedEvent.getItemId().equals("-21")) {
            mDraggedEventIndex = -1;
            touchedEvent = null;
        }

        // multi-day events that are not all-day cannot be copied
        if ((mDragAndDropMode == 2 || (longPress && mDragAndDropModeLongPressDefault == 2)) && touchedEvent != null) {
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

            // The undo copy is taken before the item changes; for a copy it carries the copy's id.
            BaseItem removedEvent = touchedEvent.createPartialCopy();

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
            // The start x is the left edge of the touched column plus one pixel.
            mDraggedEventX = (mRightToLeftLayout ?
                    ((mDayNumber - (mDraggedEventCurrentJulianDay - mJulianStartDay) - 1) * mWidthPerDay) :
                    (mWidthBarLeft + (mDraggedEventCurrentJulianDay - mJulianStartDay) * mWidthPerDay)
            ) + 1;
            mDraggedEventLastJulianDay = mDraggedEventCurrentJulianDay;
            mDraggedEventY = mDragCurrentY - mDragOffsetY;
            mDraggedEventCurrentHour = getTouchedTime(mDraggedEventY, false, 0, true, false);
            mDraggedEventLastHour = mDraggedEventCurrentHour;

            mActionModeDeleteAvailable = true;
            actionIconStatusChanged();

            actionModeTitleChanged(0);

            // For timed items over several days the drag ends at once through
            // stopCurrentDragAndDropActivities.
            if (!mDraggedEvent.isAllDay() && mDraggedEvent.getMultiDayOriginalStartDay() != mDraggedEvent.getEndDay() &&
                    (mDraggedEvent.getMultiDayOriginalStartDay() != mDraggedEvent.getEndDay() - 1 || mDraggedEvent.getEndMinute() != 0))
                stopCurrentDragAndDropActivities();

            invalidate();
        }
        else if (mDraggedEvent != null && resetIfNothingSelected)
            resetDraggedEvent();
    }

    /**
     * Undoes the recorded changes newest first, skipping items starting on newEventStartDay and
     * those with id newEventId.
     */
    public void undoAll(int newEventStartDay, String newEventId) {
        removeUnnecessaryUndoItems();

        if (mDraggedChangedEventList != null && mDraggedOriginalEventList.size() > 0) {
            for (int i = mDraggedOriginalEventList.size() - 1; i >= 0; i--) {
                BaseItem draggedOriginalItem = mDraggedOriginalEventList.get(i);
                if (draggedOriginalItem.getStartDay() != newEventStartDay && draggedOriginalItem.getItemId() != null && !draggedOriginalItem.getItemId().equals(newEventId))
                    undoOneEvent(draggedOriginalItem, true);
            }
        }

        EventUtil.sortEvents(mEventList);
    }

    /**
     * Pops undo copies from the end while the list entry still equals the copy, so undo skips
     * steps that changed nothing; stops at the first real change or at a copy-mode entry that is
     * the first record of its copy.
     */
    private void removeUnnecessaryUndoItems() {
        if (mDraggedOriginalEventList == null || mDraggedOriginalEventList.size() == 0)
            return;

        for (int i = mDraggedOriginalEventList.size() - 1; i >= 0; i--) {
            for (int j = 0; j < mEventListSize; j++) {
                if (eventsAreSameInstancesAndType(mEventList.get(j), mDraggedOriginalEventList.get(i))) {
                    if (!mEventList.get(j).partialCopyEquals(mDraggedOriginalEventList.get(i)) ||
                            (mDragAndDropMode == 2 && mDraggedOriginalEventList.get(i).getItemId().startsWith("COPIEDEVENT") && !itemRedundant(mDraggedOriginalEventList.get(i), i)))
                        return;

                    mDraggedOriginalEventList.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * True when an earlier undo copy has the same item id.
     */
    private boolean itemRedundant(BaseItem originalItem, int position) {
        if (position == 0)
            return false;

        for (int i = position - 1; i >= 0; i--)
            if (mDraggedOriginalEventList.get(i).getItemId().equals(originalItem.getItemId()))
                return true;

        return false;
    }

    /**
     * Restores the list entry matching an undo copy; with undoAll false it also pops the copy,
     * updates the change list and resets the selection.
     */
    private void undoOneEvent(BaseItem draggedOriginalEvent, boolean undoAll) {
        for (BaseItem item : mEventList) {
            if (eventsAreSameInstancesAndType(item, draggedOriginalEvent)) {
                if (!item.isAllDay()) {
                    changeEventTimes(item, draggedOriginalEvent, false);

                    if (item.getMultiDayOriginalStartDay() != item.getEndDay())
                        updateAllInstances(item, 0, true);
                } else
                    updateAllInstances(item, draggedOriginalEvent.getMultiDayOriginalStartDay() - item.getMultiDayOriginalStartDay(), true);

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

    /**
     * Undo becomes unavailable when no undo copy is left.
     */
    public void executeUndo() {
        removeUnnecessaryUndoItems();

        if (mDraggedOriginalEventList != null && mDraggedOriginalEventList.size() > 0) {
            BaseItem draggedOriginalEvent = mDraggedOriginalEventList.get(mDraggedOriginalEventList.size() - 1);
            undoOneEvent(draggedOriginalEvent, false);
            invalidate();
        }

        if (mActionModeUndoAvailable && (mDraggedOriginalEventList == null || mDraggedOriginalEventList.size() == 0)) {
            mActionModeUndoAvailable = false;
            actionIconStatusChanged();
        }
    }

    private void actionIconStatusChanged() {
        if (mActionModeDragAndDropListener != null)
            mActionModeDragAndDropListener.onActionIconStatusChanged(mActionModeDeleteAvailable, mActionModeUndoAvailable);
    }

    /**
     * Checks whether there are all day events in the given day and returns true if this is the case.
     *
     * @param day The day to check for all day events.
     * @return True if there is at least one all day event in the given julian day.
     */
    private boolean dayHasAllDayEvents(int day) {
        // Starts at the first visible item, which only works for days from mJulianStartDay on.
        int i = mIndexFirstVisibleEvent;
        for(; i < mEventListSize; i++) {
            if (mEventList.get(i).getStartDay() >= day) {
                break;
            }
        }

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
        // The position is kept for the delayed start, which a double tap can still cancel.
        mNewEventX = event.getX();
        mNewEventY = event.getY();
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
        // All-day when inside the strip; a continued drag keeps the type of the held item.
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
                distance = y - mDragCurrentY;
            } else {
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
                // A fresh item is centered on the finger: half its default length lies above it.
                // Example: 60 minutes at 1 px per minute put the top 30 px above the finger.
                mDragOffsetY = (mDragNewEventDefaultDurationMinutes / 2) * mHeightPerMinute;
            }
            mDraggedEventY = mDragCurrentY - mDragOffsetY;

            mDraggedEventCurrentHour = getTouchedTime(mDraggedEventY, true, mDragVerticalAccuracy, false, false);
            // Position event within bounds of current day
            mDraggedEventCurrentHour = Math.max(mDraggedEventCurrentHour, 0);
            // The start is kept early enough for the default length to end by midnight.
            mDraggedEventCurrentHour = Math.min(mDraggedEventCurrentHour, (1440 - mDragNewEventDefaultDurationMinutes) / 60f);
            mDraggedEventLastHour = mDraggedEventCurrentHour;
            // The stored y is set to the grid position of the clamped hour.
            mDraggedEventY = mHeightBarTop + mHeightAllDayArea + mDraggedEventCurrentHour * mHeightPerHour - mTranslateY;

            // Create new dragged event
            mDraggedEvent = getNewEventToDrag(mDraggedEventCurrentJulianDay, mDraggedEventCurrentHour, mDragNewEventDefaultDurationMinutes, allDay, getNewEventCalendarColor(), null, false, false, false);
            // An index past the list points at the extra layout slot.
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
        // Begin is midnight of the first visible day plus the day offset and minutes; end adds the
        // duration.
        int hourAsMinutes = Math.round(hour * 60);
        Calendar beginCal = Calendar.getInstance();
        beginCal.setTimeInMillis(mStartDay);
        beginCal = DateTimeUtil.setToMidnight(beginCal);
        beginCal.add(Calendar.DAY_OF_YEAR, julianDay - mJulianStartDay);
        beginCal.add(Calendar.MINUTE, hourAsMinutes);

        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(beginCal.getTimeInMillis());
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
            newEvent.setMultiDayOriginalBegin(mEventCreationDrawerEventMultiDayOriginalBegin);

            long fakeBegin = start.getTimeInMillis();
            // Drawer items get fake times shifted by the device zone offset minus the item zone
            // offset. Example: device UTC+1 and item zone UTC-5 shift both times 6 hours earlier.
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
        newEvent.setColor(color, !ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mContext)));
        newEvent.setColumn(0);
        newEvent.setMaxColumns(1);

        return newEvent;
    }

    /**
     * Searches the default calendar color you have set or the last used calendar color from a new event.
     *
     * @return The color of the searched calendar or active accent color if none was found.
     */
    private int getNewEventCalendarColor() {
        // The default calendar from settings is tried first, then the last used one; a failed
        // query falls back to the active indicator color.
        long startingPointCalendarId = Settings.EventDefaults.getStandardCalendar(mContext);
        if (startingPointCalendarId == -1) {
            startingPointCalendarId = SettingsHelper.Eventdefaults.getLastUsedCalendarId(mContext);
        }

        if (startingPointCalendarId != -1) {
            int color;

            String calendarId = String.valueOf(startingPointCalendarId);
            String selection = CalendarContract.Calendars._ID + "=" + calendarId;

            Cursor calendarCursor = mContext.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, null, selection, null, null);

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

    /**
     * Handles flings not taken by drag, resize or zoom: horizontal ones page by mDayNumber days
     * or, when long and fast, scroll freely, and vertical ones scroll with friction. Returns true
     * only when a day page was requested.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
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
                mStartDayBeforeScroll = mStartDay;
            }

            int weekOffset = 0;

            float xDiff = Math.abs(e1.getX() - e2.getX());
            float yDiff = Math.abs(e1.getY() - e2.getY());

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
            return weekOffset != 0;
        }
        return false;
    }

    /**
     * Updates the action mode title depending on the given reason.
     */
    private void actionModeTitleChanged(final int reason) {
        // Reason 0: an item is selected and the subtitle shows its time. Reason 1: nothing is
        // selected and the subtitle shows the date range.
        switch (reason) {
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
        // All-day items and timed items over several days are marked in all their entries, others
        // in this entry only.
        if (mDraggedEvent != null && (mDraggedEventShowHandles || mDraggedEvent.isAllDay())) {
            if (mDraggedEvent.isAllDay() || (mDraggedEvent.getMultiDayOriginalStartDay() != mDraggedEvent.getEndDay() // End day is exclusive
                    && (mDraggedEvent.getMultiDayOriginalStartDay() != mDraggedEvent.getEndDay() - 1 // ... or end minute is zero
                    || mDraggedEvent.getEndMinute() != 0))) {
                setMarkForDeletionFlagAllInstances(mDraggedEvent, true);
            } else {
                mDraggedEvent.setMarkedForDeletion(true);
            }

            updateChangedEventList(mDraggedEvent, true);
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
        // Finishes whatever is active: scrollers stop, a held item is dropped and a resize is
        // recorded.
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

        // Items shown now whose id and original begin appear among the undo copies are returned;
        // drawer items and copies are returned themselves, the rest as partial copies.
        if ((mEventList != null) && (mDraggedOriginalEventList != null)) {
            boolean addEvent;
            String id;
            for (BaseItem event : mEventList) {
                id = event.getItemId();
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
        // Restores the lists of an earlier action mode, reapplies them to the current items and
        // reports the idle state; the drawer item is taken from the change list.
        mDragAndDropMode = dragAndDropMode;

        mDraggedOriginalEventList = new ArrayList<>();
        if (dragAndDropOriginalEvents != null && dragAndDropOriginalEvents.length > 0) {
            Collections.addAll(mDraggedOriginalEventList, dragAndDropOriginalEvents);
        }

        mDraggedChangedEventList = new ArrayList<>();
        if (dragAndDropChangedEvents != null && dragAndDropChangedEvents.length > 0) {
            Collections.addAll(mDraggedChangedEventList, dragAndDropChangedEvents);
        }

        mEventCreationDrawerNewEvent = getEventCreationDrawerNewEventFromChangedList();

        restoreDraggedEvents();

        if (mEventList != null) {
            EventUtil.sortEvents(mEventList);
        }

        if (mEventCreationDrawerNewEvent != null && mOnNewEventChangedListener != null) {
            mOnNewEventChangedListener.onNewEventChanged(mEventCreationDrawerNewEvent.getBegin(), mEventCreationDrawerNewEvent.getEnd(), mEventCreationDrawerNewEvent.isAllDay());
        }
        mActionModeUndoAvailable = mDraggedOriginalEventList.size() > 0;
        mActionModeDeleteAvailable = false;

        if (mActionModeDragAndDropListener != null) {
            mActionModeDragAndDropListener.onActionModeStarted();
            mActionModeDragAndDropListener.onActionIconStatusChanged(mActionModeDeleteAvailable, mActionModeUndoAvailable);
        }

        actionModeTitleChanged(1);

        mDraggedEventIndex = -1;

        invalidate();
    }

    /**
     * Selects the touched event for drag and drop or starts creating a new event.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        // Ignored after a double tap or while zooming.
        if (!mDoubleTappedToChangeView && !mDoubleTappedToResetZoom && !mZoomActive) {
            mLongPressOnReadOnlyEvent = false;

            if (!mDragAndDropDisableLongPress) {
                if (ProUtil.isFeatureEnabled(null, mContext, 4)) {
                    if (mDragAndDropMode == 2) {
                        mDragAndDropResizeAndMoveCopiedEvent = false;
                    }
                    // When idle the long press is a long-press selection; in modes 1 and 2 it
                    // reselects within the mode.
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
                // Empty grid outside move and copy modes starts a new item.
                startDragAndDropModeNewEvent(e.getX(), e.getY(), true, false);
            }
        }
    }




	/**
	 * Feeds every event to both detectors; moves and releases are handled here when the gesture
	 * detector did not consume the event and no fling runs, or always while dragging or resizing.
	 * Always returns true so the view keeps getting the gesture.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (mEventCreationDrawerNewEvent != null) {
			// so that the drawer does not react while the new event is dragged
			getParent().requestDisallowInterceptTouchEvent(true);
		}

		mScaleDetector.onTouchEvent(event);
		if ((!mDetector.onTouchEvent(event) && !mFlingActiveHorizontal && !mFlingActiveVertical)
				|| mDragActive || mResizeMode != 0) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_POINTER_DOWN:
					// A second finger ends the drag so the pinch can zoom.
					if (mDragAndDropMode == 1 || mDragAndDropMode == 2) {
						stopCurrentDragAndDropActivities();
						resetDraggedEvent();
					}
					if (event.getPointerCount() == 3 && mEventCreationDrawerNewEvent == null
							&& mContext instanceof MainActivity) {
						Util.performThreeFingerTab((MainActivity)mContext, -1);
					}
					break;

			case MotionEvent.ACTION_MOVE:
				if (mDragAndDropMode != 0 && mDragActive) {

						moveDraggedEvent(event);
					} else if (mDragAndDropMode != 0 && mResizeMode != 0) {
						resizeEvent(event);
					}
					break;

			case MotionEvent.ACTION_UP:
				if (mDragAndDropMode != 0) {
					stopCurrentDragAndDropActivities();
				}
				// Double tap actions run on release, after onScaleEnd had a chance to cancel them.
				if (mDoubleTappedToResetZoom) {
					mResetValues = true;
					mDoubleTappedToResetZoom = false;
					invalidate();
				} else if (mDoubleTappedToChangeView) {
					doubleTappedToChangeView();
				}
				mScrollActiveHorizontal = false;
				mScrollActiveVertical = false;
				// Any leftover horizontal offset is snapped to a day border.
				if (mTranslateX != 0) {
					snapToDay();
				}
				if (mActiveEventInstanceId != null) {
					mActiveEventInstanceId = null;
					invalidate();
				}
				if (mExpandCollapseAreaTouched) {
					mExpandCollapseAreaTouched = false;
					invalidate();
				}
				break;
			}
		}
		return true;
	}

	/**
	 * The tapped day's time is its offset from the first visible day added to mStartDay.
	 */
	private void doubleTappedToChangeView() {
		mDoubleTappedToChangeView = false;
		if (mOnDoubleTapOnEventAreaListener != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(mStartDay);
			cal.add(Calendar.DAY_OF_YEAR, mDoubleTappedJulianDay - mJulianStartDay);
			mOnDoubleTapOnEventAreaListener.onDoubleTapOnEventArea(cal.getTimeInMillis(),
					mStartDay, mDayNumber);
		}
	}

	private void stopFling(boolean horizontal) {
		if (horizontal && mRunScrollerHorizontal != null) {
			mRunScrollerHorizontal.stopScroller();
		} else if (!horizontal && mRunScrollerVertical != null) {
			mRunScrollerVertical.stopScroller();
		}
	}

	private void checkConstrainsVerticalScroll() {
		// Example: 60 px per hour and a 600 px grid allow offsets from 0 to 840 px.
		mTranslateY = Math.min(mTranslateY, mHeightPerHour * 24 - mHeightForEvents);
		mTranslateY = Math.max(mTranslateY, 0);
	}

	/**
	 * Animates horizontal scrolling every 16 ms: free flings slow down until 15 px per frame and
	 * then snap, targeted scrolls keep at least a minimum speed and stop exactly at their
	 * distance.
	 */
	private class RunScrollerHorizontal implements Runnable {

		private float mDx;
		private float mScrollDistanceX;
		private long mFreeSpinTime;
		private float mScrolled;
		private float mMinimumSpeedX;
		private float mFrictionCoef = 0.7f;
		private boolean mFreeFling;
		private boolean mStopped = false;

		public void init(float distanceX, float velocityX, boolean freeFling, boolean expo) {
			mScrollDistanceX = distanceX;
			// Per-frame step from the fling velocity; a velocity of -3000 gives 66 px.
			mDx = -velocityX * 0.022f;
			mFreeFling = freeFling;
			float density = getResources().getDisplayMetrics().density;
			if (!expo) {
				mMinimumSpeedX = density * 15;
			} else {
				mMinimumSpeedX = density;
			}
			// Friction only applies after 180 ms.
			mFreeSpinTime = System.currentTimeMillis() + 180;
			if (mFreeFling) {
				mFrictionCoef = 0.9f;
			}
			mScrolled = 0;
			mFlingActiveHorizontal = true;
			mStopped = false;
		}

		public void run() {
			if (mStopped) {
				endFling(true);
				return;
			}

			// Fast targeted scrolls keep their speed.
			if (System.currentTimeMillis() > mFreeSpinTime && (!mFastScroll || mFreeFling)) {
				mDx *= mFrictionCoef;
			}

			if (mFreeFling) {
				if (Math.abs(mDx) > 15) {
					scrollHorizontally(mDx, false);
					postDelayed(this, 16);
				} else {
					endFling(true);
				}
			} else {
				if (Math.abs(mDx) < mMinimumSpeedX) {
					mDx = mDx < 0 ? -mMinimumSpeedX : mMinimumSpeedX;
				}
				mScrolled += mDx;
				if (Math.abs(mScrolled) < Math.abs(mScrollDistanceX)) {
					scrollHorizontally(mDx, false);
					postDelayed(this, 16);
				} else {
					if (mFastScroll) {
						mFastScroll = false;
						checkEventLoading();
					}
					// The last step covers only the rest, and border snapping removes float error.
					scrollHorizontally(mScrollDistanceX - (mScrolled - mDx), true);
					endFling(false);
				}
			}
		}

		private void endFling(boolean snapToDay) {
			mFlingActiveHorizontal = false;
			mScrollActiveHorizontal = false;
			if (mFastScroll) {
				mFastScroll = false;
				checkEventLoading();
			}
			mLastWeekChange = System.currentTimeMillis();
			if (snapToDay) {
				snapToDay();
			}
		}

		public void stopScroller() {
			mStopped = true;
		}
	}

	/**
	 * Animates vertical flings: a step from the velocity, friction 0.92 per frame after 200 ms,
	 * and a stop below 3 dp per frame.
	 */
	private class RunScrollerVertical implements Runnable {

		private float mDy;
		private float mFrictionCoef = 0.92f;
		private float mMinimumSpeedY;
		private long mFreeSpinTime;
		private boolean mStopped = false;

		public void init(float velocityY) {
			mDy = -velocityY * 0.009f;
			mMinimumSpeedY = getResources().getDisplayMetrics().density * 3;
			mFreeSpinTime = System.currentTimeMillis() + 200;
			mFlingActiveVertical = true;
			mStopped = false;
		}

		public void run() {
			if (mStopped) {
				endFling();
				return;
			}

			if (System.currentTimeMillis() > mFreeSpinTime) {
				mDy *= mFrictionCoef;
			}
			if (Math.abs(mDy) > mMinimumSpeedY) {
				scrollVertically(mDy);
				postDelayed(this, 16);
			} else {
				endFling();
			}
		}

		private void endFling() {
			mFlingActiveVertical = false;
			mScrollActiveVertical = false;
		}

		public void stopScroller() {
			mStopped = true;
		}
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if (mEventToOpen != null && mDragAndDropMode == 0
				&& mOnShowEventListener != null) {
			mOnShowEventListener.onShowEvent(mEventToOpen);
			return true;
		}
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	/**
	 * Zooms around the focus point by keeping the minute under it in place; the value kept in hour
	 * is a minute count. Example: 1 px per minute, offset 480 and focus 100 give minute 580; at 2
	 * px per minute the offset becomes 1060 and minute 580 stays at 100.
	 */
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float middle = detector.getFocusY();
		float hour = (mTranslateY + middle) / mHeightPerMinute;
		mScaleFactorY *= detector.getScaleFactor();
		mScaleFactorY = Math.max(mScaleFactorY, mScaleFactorYMin);
		mScaleFactorY = Math.min(mScaleFactorY, mScaleFactorYMax);
		mHeightPerMinute = mHeightPerMinuteDefault * mScaleFactorY;
		mHeightPerHour = mHeightPerMinute * 60;
		if (mDragAndDropMode != 0) {
			recalculateDragAndDropAccuracy();
		}
		mNumberOfHorizontalLines = (int) Math.ceil(mHeightForEvents / mHeightPerHour) + 1;
		mTranslateY = hour * mHeightPerMinute - middle;

		checkConstrainsVerticalScroll();
		invalidate();
		return true;
	}

	/**
	 * A pinch cancels any drag and selection.
	 */
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		mScaleBeginTime = System.currentTimeMillis();
		mZoomActive = true;
		if (mDragAndDropMode != 0) {
			stopCurrentDragAndDropActivities();
			resetDraggedEvent();
		}
		return true;
	}

	/**
	 * A scale lasting over 120 ms cancels the double tap actions that would run on release.
	 */
	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		if ((System.currentTimeMillis() - mScaleBeginTime) > 120) {
			mDoubleTappedToChangeView = false;
			mDoubleTappedToResetZoom = false;
		}
		mZoomActive = false;
		computeEventPositions();
		invalidate();
	}

	/**
	 * Moves the strip height by a quarter of the initial distance every 16 ms until it passes the
	 * target, then sets it exactly and clears the pressed state.
	 */
	private class AllDayAreaAnimator implements Runnable {

		private float mDestinationHeight;
		private float mDy;

		public void init(float destinationHeight) {
			mDestinationHeight = destinationHeight;
			mDy = (mDestinationHeight - mHeightAllDayArea) / 4;
		}

		public void run() {
			mHeightAllDayArea += mDy;
			if (mDy < 0 && mHeightAllDayArea < mDestinationHeight) {
				mHeightAllDayArea = mDestinationHeight;
				mExpandCollapseAreaTouched = false;
			} else if (mDy > 0 && mHeightAllDayArea > mDestinationHeight) {
				mHeightAllDayArea = mDestinationHeight;
				mExpandCollapseAreaTouched = false;
			} else {
				postDelayed(this, 16);
			}
			mRecalculateValues = true;
			invalidate();
		}
	}

	/**
	 * Any size change recalculates sizes at the next draw; width changes also refresh the header
	 * labels after a short delay.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mRecalculateValues = true;
		if (w != oldw) {
			// do here only what should be done when width changes but not when height changes
			mHandler.removeCallbacks(mRefreshDayStringsRunnable);
			mHandler.postDelayed(mRefreshDayStringsRunnable, 50);
		}
		invalidate();
	}

	/**
	 * Cancels a pending new item; a double tap in the grid asks to change the view, one on the
	 * hour bar or during drag and drop resets the zoom.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		mHandler.removeCallbacks(mStartDragAndDropModeNewEventRunnable);
		if (mDragAndDropMode == 3) {
			endNewEventDrag();
		}
		if (((!mRightToLeftLayout && e.getX() > mWidthBarLeft)
				|| (mRightToLeftLayout && e.getX() <= mWidth - mWidthBarLeft))
				&& mDragAndDropMode == 0) {
			mDoubleTappedToChangeView = true;
			mDoubleTappedJulianDay = mRightToLeftLayout ?
					mJulianStartDay + (mDayNumber - (int)Math.floor(e.getX() / mWidthPerDay) - 1)
					:
					mJulianStartDay + (int)Math.floor((e.getX() - mWidthBarLeft) / mWidthPerDay);
		} else {
			// double tap on the hour bar or while dragging resets the zoom
			mDoubleTappedToResetZoom = true;
		}
		return false;
	}

	/**
	 * Moves the held item's y by a seventh of the initial distance per frame to the grid position
	 * of the target hour, ending exactly there.
	 */
	private class EventAnimatorVertical implements Runnable {

		private float mDestHour;
		private float mDy;

		public void init(float destHour) {
			mDestHour = destHour;

			// duration in hours
			float duration = (mDraggedEvent.getEnd() - mDraggedEvent.getBegin()) / 3600000f;
			mDestHour = Math.max(mDestHour, 0);
			mDestHour = Math.min(mDestHour, 24 - duration);

			mDy = (mHeightBarTop + mHeightAllDayArea + mDestHour * mHeightPerHour - mTranslateY
					- mDraggedEventY) / 7;
		}

		public void run() {
			mDraggedEventY += mDy;
			float end = mHeightBarTop + mHeightAllDayArea
					+ mDestHour * mHeightPerHour - mTranslateY;

			if ((mDy < 0 && mDraggedEventY > end) || (mDy > 0 && mDraggedEventY < end)) {
				postDelayed(this, 16);
			} else {
				mDraggedEventY = end;
			}
			invalidate();
		}
	}

	/**
	 * Moves the held item's x by a seventh of the initial distance per frame to the column of the
	 * target day, ending exactly there.
	 */
	private class EventAnimatorHorizontal implements Runnable {

		private int mDestJulianDay;
		private float mDx;

		public void init(int destJulianDay) {
			mDestJulianDay = destJulianDay;

			float destX = mRightToLeftLayout ?
					(mDayNumber - (destJulianDay - mJulianStartDay) - 1) * mWidthPerDay
							- mTranslateX
					:
					mWidthBarLeft + (destJulianDay - mJulianStartDay) * mWidthPerDay - mTranslateX;

			mDx = (destX - mDraggedEventX) / 7;
		}

		public void run() {
			mDraggedEventX += mDx;

			float end = mRightToLeftLayout ?
					(mDayNumber - (mDestJulianDay - mJulianStartDay) - 1) * mWidthPerDay
							- mTranslateX
					:
					mWidthBarLeft + (mDestJulianDay - mJulianStartDay) * mWidthPerDay - mTranslateX;

			if ((mDx < 0 && mDraggedEventX > end) || (mDx > 0 && mDraggedEventX < end)) {
				postDelayed(this, 16);
			} else {
				mDraggedEventX = end;
			}
			invalidate();
		}
	}
}
