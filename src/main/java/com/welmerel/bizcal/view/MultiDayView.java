package com.welmerel.bizcal.view;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.misc.CustomTypefaceSpan;
import com.welmerel.bizcal.ui.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * The view is its own tap, gesture, scale and touch listener.
 */
public class MultiDayView extends View implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {

    public interface OnSelectProFeatureListener {
        void onSelectProFeature(int feature);
    }

    public interface OnDoubleTapOnEventAreaListener {
        void onDoubleTapOnEventArea(long begin, long end, int julianDay);
    }

    public interface ActionModeDragAndDropListener {
        void onActionIconStatusChanged(boolean undoAvailable, boolean deleteAvailable);

        /**
         * Receives the original, changed and remaining items together with the mode that ended.
         */
        void onActionModeFinished(List<BaseItem> originalItems, List<BaseItem> changedItems, List<BaseItem> otherItems, int mode);

        void onActionModeStarted();

        /**
         * Start and end minutes come with the day and a day offset, so a subtitle can show a range
         * that spans days.
         */
        void onActionModeSubtitleChanged(boolean showDateRange, int startMinute, int endMinute, long day, int dayOffset, boolean allDay);

        void onActionModeTitleChanged(String title);
    }

    public interface OnNewEventChangedListener {
        void onNewEventChanged(long begin, long end, boolean allDay);
    }

    public interface OnNewEventPutInPlaceListener {
        void onNewEventPutInPlace(long begin, boolean allDay);
    }

    public interface OnShowEventListener {
        void onShowEvent(BaseItem item);
    }

    public interface OnDaysChangedListener {
        void onDaysChanged(long firstDay, long lastDay);
    }

    public interface LoadRequestListener {
        /**
         * Passes both the range to load and the first visible day with the day count, so the
         * requester can tell the loaded range from the visible one.
         */
        void onLoadRequest(int startJulianDay, int endJulianDay, int firstVisibleJulianDay, int dayCount);
    }

    private int mCoreStartTime;

    private int mCoreEndTime;

    private int mDurationCoreTime;

    private int mHeight;

    private float mHeightForEvents;

    private float mHeightPerHour;

    private float mHeightPerMinute;

    private float mHeightPerMinuteDefault;

    private float mTranslateX;

    private float mTranslateY;

    private int mWidth;

    private long mStartDay;

    private long mStartDayBeforeScroll;

    private int mJulianStartDay;

    private long mLastWeekChange;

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

    private int mIndexFirstVisibleEvent;

    private int mJulianToday;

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

    private int mColorBGWeekDays[] = new int[7];

    /**
     * Two separate Calendar instances, so scrolling calculations do not disturb the one used
     * elsewhere.
     */
    private Calendar mCalendar = Calendar.getInstance();

    private Calendar mCalendarScroller = Calendar.getInstance();

    private int mColorBodyBG;

    private int mColorToday;

    private int mColorActiveBG;

    private int mColorActiveIndicator;

    private int mColorTriangleDefault;

    private int mColorTriangleTop;

    private int mColorTriangleBottom;

    private int mColorDisabledEvents;

    private int mColorDraggedEventShadow;

    private float mHeightBarTop;

    private float mHeightBarTopDefault;

    private float mWidthBarLeft;

    private float mPaddingAllDayEvent;

    private float mTriangleHeight;

    private float mTriangleWidth;

    private float mPaddingTriangle;

    private float mEventMinHeight;

    private float mEventMinHeightTwoLines;

    private float mEventMinVerticalTextAreaBeforeScroll;

    private float mEventMinHeightDefault;

    private float mEventTextSize;

    private int mAllDayTextClipBottom1Line;

    private int mAllDayTextClipBottom2Lines;

    private float mTextMinWidth;

    private float mTextLayoutExtraSpace;

    private float mTextPadding;

    private float mTextPaddingTopAllDayEvent;

    private float mTextPaddingReduceVertical;

    private float mAllDayEventHeight;

    private int mMaxColumnAllDayEvents;

    private float mFontSizeTitleFactor;

    private float mHeightAllDayArea;

    private float mTimeAndDaysHeight;

    private float mTimeTextHeight;

    private float mTimeTextWidth;

    private float mTimeLeftPaddingLeft;

    private float mTimeLeftPaddingTop;

    private float mDaysTopPaddingLeft;

    private float mDaysTopPaddingTop;

    private float mWidthDayLong;

    private float mWidthDayShort;

    private float mWidthDayVeryShort;

    private float mWidthDayOnlyNumber;
   
    private float mWidthPerDay;

    private float mAllDayTextFontSpacing;

    private float mCurrentTimeLineY1;

    private float mCurrentTimeLineY2;

    private float mFlingMinVelocityX;

    private float mFastFlingMinVelocityX;

    private float mFlingMinDistanceX;

    private float mFastFlingMinDistanceX;

    private float mFlingMinDistanceY;

    private int mWeekStartDay;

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

    private int mCurrentLinesAllDayEvents;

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

    private int mFadePastEventsAlpha;

    private SimpleDateFormat mDateFormatHoursMinutes;

    private SimpleDateFormat mDateFormatOnlyHours;

    private float mNewEventX;

    private float mNewEventY;

    private BaseItem mDraggedEvent;

    private boolean mDragNewEventCreateByRelease;

    private boolean mDragAndDropFastModeEnabled;

    private int mDragNewEventDefaultDurationMinutes;

    private String mActiveEventInstanceId;

    private boolean mShowArrowsToOutOfSightEvents;

    private boolean mIndicateStatus;

    private boolean mOverlappingItemsMode;

    private float mIndentOverlapping;

    private boolean mAdjustEventTextColor;

    private boolean mEventTextColorAlwaysBlack;

    private int mDragAndDropModeLongPressDefault;

    private boolean mDragAndDropCopyIncludesAttendees;

    private boolean mLastHorizontalScrollToLeft;

    private boolean mFlingActiveHorizontal = false;

    private boolean mFlingActiveVertical = false;

    private boolean mScrollActiveHorizontal = false;

    private boolean mScrollActiveVertical = false;

    private boolean mFastScroll = false;
    
    private RunScrollerHorizontal mRunScrollerHorizontal = new RunScrollerHorizontal();

    private RunScrollerVertical mRunScrollerVertical = new RunScrollerVertical();

    private HeaderAnimator mHeaderAnimator = new HeaderAnimator();

    private AllDayAreaAnimator mAllDayAreaAnimator = new AllDayAreaAnimator();

    private boolean mZoomActive = false;

    private float mScaleFactorY;

    private float mScaleFactorYMin;

    private float mScaleFactorYMax;

    private boolean mDoubleTappedToResetZoom = false;

    private boolean mDoubleTappedToChangeView = false;

    private boolean mComputePositions = false;

    private boolean mResetValues;

    private boolean mRecalculateValues;

    private Rect mBounds = new Rect();

    private Rect mRect = new Rect();

    private Path mPathTriangle = new Path();

    /**
     * Null until layouts are built; any use before that must check for null.
     */
    private StaticLayout[] mLayouts = null;

    private List<BaseItem> mEventList;

    private int mEventListSize;

    /**
     * The all-day area starts collapsed.
     */
    private boolean mAllDayAreaIsExpanded = false;
    
    /**
     * Line limit for the expanded all-day area. The collapsed limit,
     * mMaxFullAllDayLinesNotExpanded, stays 0 until assigned.
     */
    private int mMaxFullAllDayLinesExpanded = 10;
    
    private Rect mIconBoundsExpandCollapse = new Rect();

    private boolean mExpandCollapseAreaTouched = false;

    private float mHandleTopX;

    private float mHandleTopY;

    private float mHandleBottomX;

    private float mHandleBottomY;

    private float mHandleWidth;

    private float mHandleHeight;

    private Bitmap mBitmapHandleTop;

    private Bitmap mBitmapHandleBottom;

    private String[] mDayOfWeekStrings = new String[7];

    private String[] mDayOfMonthStrings = new String[31];

    private String[] mTimeStrings = new String[24];

    private int mAbbrevDayStrings;

    private float mDragCurrentX;

    private float mDragCurrentY;

    private int mDragOffsetDays;

    private float mDraggedEventX;

    private float mDraggedEventY;

    private int mDraggedOriginalStartMinute;

    private int mDraggedOriginalEndMinute;

    private float mDraggedEventLastHour;

    private float mDraggedEventCurrentHour;

    private int mDraggedEventLastJulianDay;

    private int mDraggedEventCurrentJulianDay;

    /**
     * Both modes start at 0.
     */
    private int mDragAndDropMode = 0;

    private int mResizeMode = 0;

    /**
     * Starts at -1, outside every valid list index.
     */
    private int mDraggedEventIndex = -1;

    private List<BaseItem> mDraggedOriginalEventList;

    private List<BaseItem> mDraggedChangedEventList;

    private String mDraggedEventOriginalItemId;

    private boolean mDraggedEventNewStaticLayoutNeeded;

    private boolean mDraggedEventShowHandles = false;

    private float mDraggedEventShadowY1;

    private float mDraggedEventShadowY2;

    private boolean mDragAndDropResizeAndMoveCopiedEvent;

    private EventAnimatorHorizontal mEventAnimatorHorizontal = new EventAnimatorHorizontal();

    private EventAnimatorVertical mEventAnimatorVertical = new EventAnimatorVertical();

    private DragScrollerHorizontal mDragScrollerHorizontal;

    private DragScrollerVertical mDragScrollerVertical;

    private boolean mDragScrollerHorizontalRunning = false;

    private boolean mDragScrollerVerticalRunning = false;

    private boolean mDragActive = false;

    private float mDragOffsetY;

    private float mDragVerticalAccuracy = (float) (1 / 2.0);

    private boolean mDragAndDropDisableLongPress = false;

    private boolean mLongPressOnReadOnlyEvent = false;

    private int mNumberOfHorizontalLines;

    private float mHandleTopBottomLineHeight;

    private float mStaticLayoutTolerance;

    private boolean mCalculateTextSizesCalled = false;

    /**
     * A no-argument Handler binds to the looper of the thread that builds the view. Construction
     * must happen on a thread with a looper.
     */
    private Handler mHandler = new Handler();

    private int mDoubleTappedJulianDay;

    /**
     * Recomputes day strings and padding, then invalidates so the next draw uses them. Posting it
     * defers the work to the handler's looper.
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
     * Reads mNewEventX and mNewEventY when it runs, not when it is posted, so both must hold the
     * touch position before posting.
     */
    private final Runnable mStartDragAndDropModeNewEventRunnable = new Runnable() {
        public void run() {
            startDragAndDropModeNewEvent(mNewEventX, mNewEventY, false, false);
        }
    };

    private long mEventCreationDrawerEventMultiDayOriginalBegin;

    private String mEventCreationDrawerEventId;

    private BaseItem mEventCreationDrawerNewEvent;

    private Context mContext;

    private MainActivity mActivity;

    private boolean mRightToLeftLayout;

    private boolean mUseEasternArabicDigits;

    private GestureDetectorCompat mDetector;

    private ScaleGestureDetector mScaleDetector;

    /**
     * Steps the top bar height by an eighth of its default per frame, reposting every 16 ms until
     * a bound is reached. With a default of 48 px that is 6 px a frame, about eight frames to open
     * or close fully.
     */
    private class HeaderAnimator implements Runnable {
        private float mDy;

        public void init(boolean collapse) {

            // Only the sign differs between the two directions; init must run before the first
            // post, or the last step value is reused.
            mDy = mHeightBarTopDefault / 8;
            if (collapse)
            {
                mDy = -mDy;
            }

        }

        public void run() {

            // The clamp branches do not repost, so the animation ends only by hitting 0 or the
            // default. A step that lands exactly on a bound still reposts once, and the next step
            // clamps.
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
            // Set on every frame, including the final clamped one, so the layout picks up the last
            // height.
            mRecalculateValues = true;
            invalidate();
        }
    }

    /**
     * While an event is dragged near an edge, scrolls the view each frame and moves the dragged
     * event with the scroll. It keeps reposting until mDraggedEvent is null or the callback is
     * removed.
     */
    private class DragScrollerVertical implements Runnable {
        private float mDy;
        /**
         * Cap is per frame and scales with density: at density 2 it is 40 px.
         */
        private float mMaxSpeed = 20 * getResources().getDisplayMetrics().density;

        public void setDy(float dy) {
            mDy = dy;

            // Clamps the magnitude and keeps the sign, so direction is never lost.
            if (Math.abs(mDy) > mMaxSpeed) {
                mDy = (mDy < 0) ? -mMaxSpeed : mMaxSpeed;
            }
        }

        public void run() {
            if (mDraggedEvent != null) {
                float startTranslationY = mTranslateY;
                scrollVertically(mDy);
                // Using the measured change in mTranslateY, not mDy, keeps the event under the
                // finger when the scroll moves less than requested.
                float dyOffset = mTranslateY - startTranslationY; // distance actually scrolled
                mDraggedEventY -= dyOffset;
                // Re-evaluates which hour the event sits in, since the scroll changed its position
                // without any finger movement.
                checkDraggedEventHour();
                postDelayed(this, 16);

            }
        }
    }

    /**
     * Horizontal counterpart of the vertical drag scroller, with a higher per-frame cap. At
     * density 2 the cap is 60 px.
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
                // The event position is offset by the requested mDx, not by a measured change as
                // in the vertical scroller.
                scrollHorizontally(mDx, false);
                mDraggedEventX -= mDx;
                // Re-evaluates the target day after each scroll step.
                checkDraggedEventDay();
                postDelayed(this, 16);
            }
        }
    }

    /**
     * Only super and the field initializers run here. Numeric fields stay 0, listeners, detectors
     * and drag scrollers stay null.
     */
    public MultiDayView(Context context) {
       super(context);
    }
}
