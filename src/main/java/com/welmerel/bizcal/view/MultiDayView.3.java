package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.welmerel.bizcal.BizCalApplication;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.dftsoft.fopz.app.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MultiDayView extends View implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {

    private long mStartDay;// Start date of the calendar
    private long mStartDayBeforeScroll;
    private boolean mResetValues;
    private Calendar mCalendar = Calendar.getInstance();
    private int mJulianStartDay;
    private int mJulianToday;
    private OnDaysChangedListener mOnDaysChangedListener;
    private LoadRequestListener mLoadRequestListener;
    private OnShowEventListener mOnShowEventListener;
    private ActionModeDragAndDropListener mActionModeDragAndDropListener;
    private OnNewEventPutInPlaceListener mOnNewEventPutInPlaceListener;
    private OnNewEventChangedListener mOnNewEventChangedListener;
    private RunScrollerHorizontal mRunScrollerHorizontal;
    private RunScrollerVertical mRunScrollerVertical;
    private OnDoubleTapOnEventAreaListener mOnDoubleTapOnEventAreaListener;
    private OnSelectProFeatureListener mOnSelectProFeatureListener;
    private HeaderAnimator mHeaderAnimator;
    private AllDayAreaAnimator mAllDayAreaAnimator;
    private boolean mZoomActive;
    private boolean mDoubleTappedToResetZoom;
    private boolean mDoubleTappedToChangeView;
    private boolean mComputePositions;
    private Rect mBounds;
    private Rect mRect;
    private Path mPathTriangle;
    private StaticLayout[] mLayouts;
    private boolean mAllDayAreaIsExpanded;
    private int mMaxFullAllDayLinesExpanded;
    private Rect mIconBoundsExpandCollapse;
    private boolean mExpandCollapseAreaTouched;
    private float mHeightBarTop;
    private String[] mDayOfWeekStrings;
    private String[] mDayOfMonthStrings;
    private String[] mTimeStrings;
    private int mDayNumber; // Number of visible days
    private int mDragAndDropMode; // 0 ... no drag and drop, 3 ... create new event
    private int mResizeMode;
    private int mDraggedEventIndex;
    private boolean mDraggedEventShowHandles;
    private EventAnimatorHorizontal mEventAnimatorHorizontal;
    private EventAnimatorVertical mEventAnimatorVertical;
    private boolean mDragScrollerHorizontalRunning;
    private boolean mDragScrollerVerticalRunning;
    private boolean mDragActive;
    private float mDragVerticalAccuracy;
    private boolean mDragAndDropDisableLongPress;
    private boolean mLongPressOnReadOnlyEvent;
    private boolean mCalculateTextSizesCalled;
    private Handler mHandler;
    private final Runnable mRefreshDayStringsRunnable = new Runnable() {
        public void run() {
            recalculateDayPaddingAndStrings();
            invalidate();
        }
    };
    private float mNewEventX;
    private float mNewEventY;
    private boolean mDoNotCreateNewEventOnTapUp;
    /**
     * The touch position is stored in fields because the runnable takes no arguments.
     */
    private final Runnable mStartDragAndDropModeNewEventRunnable = new Runnable() {
        @Override
        public void run() {
            startDragAndDropModeNewEvent(mNewEventX, mNewEventY, false, false);
        }
    };
    private int mCoreStartTime;
    private int mCoreEndTime;
    private String mEventCreationDrawerEventId;
    private long mEventCreationDrawerEventMultiDayOriginalBegin;
    private BaseItem mEventCreationDrawerNewEvent;

    /**
     * Sets up default values.
     *
     * @param context the context
     */
    public MultiDayView(Context context, AttributeSet attrs, int defStyleAttr) {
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
        // -1 means no event is being dragged.
        mDraggedEventIndex = -1;
        mDraggedEventShowHandles = false;

        mEventAnimatorHorizontal = new EventAnimatorHorizontal();
        mEventAnimatorVertical = new EventAnimatorVertical();
        mDragScrollerHorizontalRunning = false;
        mDragScrollerVerticalRunning = false;

        mDragActive = false;
        // Default step of half an hour; it is replaced by recalculateDragAndDropAccuracy once
        // sizes are known.
        mDragVerticalAccuracy = 0.5f;
        mDragAndDropDisableLongPress = false;
        mLongPressOnReadOnlyEvent = false;

        mCalculateTextSizesCalled = false;

        // Bound to the looper of the thread that constructs the view, so both runnables run on
        // that thread.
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

        // The single-day view has no top bar.
        if (mDayNumber == 1) {
            mHeightBarTop = 0;
        }

        setFlingMinDistanceX(mDayNumber);

        // Sets the scroll baseline to the new start day and forces a full recalculation on the
        // next draw.
        mStartDayBeforeScroll = mStartDay;
        mResetValues = true;
        mCalendar.setTimeInMillis(mStartDay);
        mJulianStartDay = DateTimeUtil.getJulianDay(mCalendar);
        mCalendar.setTimeInMillis(System.currentTimeMillis());
        mJulianToday = DateTimeUtil.getJulianDay(mCalendar);
        updateEmoticons(mDayNumber, -1);
    }

    public void initEventCreationDrawerView(Calendar startCalendar, Calendar endCalendar, boolean allDay, int calendarColor, String eventId, String eventTitle, long multiDayOriginalBegin, boolean modificationAllowed, boolean recurrent, OnNewEventChangedListener onNewEventChangedListener) {
        mOnNewEventChangedListener = onNewEventChangedListener;
        mEventCreationDrawerEventId = eventId;
        mEventCreationDrawerEventMultiDayOriginalBegin = multiDayOriginalBegin;
        // Move mode is entered before the event is built, so the drawer event is already in drag
        // state when first drawn.
        startDragAndDropModeMove(true);
        updateEventCreationDrawerView(startCalendar, endCalendar, allDay, calendarColor, eventTitle, modificationAllowed, recurrent);
    }

    /**
     * Keeps the visible window of mDurationCoreTime minutes fixed in length and shifts it so the
     * new event fits with one hour of margin, clamped to 0..1440. Example: with a 600 minute
     * window at 480..1080, an event at 7:30–8:30 gives 390, so the window moves to 390..990.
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

            // Makes the next draw rebuild the scale and scroll offset from mCoreStartTime instead
            // of the current scroll position.
            mResetValues = true;
        }
    }

    public void updateEventCreationDrawerView(Calendar startCalendar, Calendar endCalendar, boolean allDay, int calendarColor, String eventTitle, boolean modificationAllowed, boolean recurrent) {
        updateEventCreationDrawerEvent(startCalendar, endCalendar, allDay, calendarColor, eventTitle, modificationAllowed, recurrent);
        adjustCoreHoursToIncludeNewEvent();
        invalidate();
    }

    private void updateEventCreationDrawerEvent(Calendar startCalendar, Calendar endCalendar, boolean allDay, int calendarColor, String eventTitle, boolean modificationAllowed, boolean recurrent) {
        mDragActive = false;
        // The index lookup must come after the event is inserted and the list is sorted, since
        // sorting can move it.
        mEventCreationDrawerNewEvent = getNewEventToDrag(startCalendar, endCalendar, allDay, calendarColor, eventTitle, true, modificationAllowed, recurrent);
        addEventCreationDrawerEventToList(true);
        mDraggedEvent = mEventCreationDrawerNewEvent;
        mDraggedEventIndex = getDraggedEventIndex();

        // The current and last positions start equal, so the first drag step sees no movement.
        mDraggedEventCurrentJulianDay = mJulianStartDay;
        mDraggedEventLastJulianDay = mDraggedEventCurrentJulianDay;
        mDraggedEventCurrentHour = mEventCreationDrawerNewEvent.getStartMinute() / 60f;
        mDraggedEventLastHour = mDraggedEventCurrentHour;
        // Keeps a copy and the original minutes so the drag can be compared against or reverted to
        // the starting state.
        mDraggedOriginalEventList.add(mDraggedEvent.createPartialCopy());
        mDraggedOriginalStartMinute = mDraggedEvent.getStartMinute();
        mDraggedOriginalEndMinute = mDraggedEvent.getEndMinute();

        if (!mDraggedEvent.isAllDay()) {
            initDragAndDropHandles();
        }

        calculateTextSizes();
    }

    public void updateEmoticons(int nextDayNumber, int currentDayNumber) {
        // currentDayNumber -1 means there is no previous layout, as when called from init. The
        // single-day layout checks the setting for entry 3; all other layouts check entry 2.
        if ((currentDayNumber == 1 && nextDayNumber == 1) || (currentDayNumber == -1 && nextDayNumber == 1)) {
            mDrawEmoticon = Settings.UiEmoticons.getEmoticonsEnabled(mContext) && (Settings.UiEmoticons.getEmoticonViews(mContext) != null) && Settings.UiEmoticons.getEmoticonViews(mContext).contains(String.valueOf(3));
        } else {
            mDrawEmoticon = Settings.UiEmoticons.getEmoticonsEnabled(mContext) && (Settings.UiEmoticons.getEmoticonViews(mContext) != null) && Settings.UiEmoticons.getEmoticonViews(mContext).contains(String.valueOf(2));
        }

        // Emoticons stay off in this case, because the null check above makes mDrawEmoticon false.
        if (Settings.UiEmoticons.getEmoticonsEnabled(mContext) && (Settings.UiEmoticons.getEmoticonViews(mContext) == null)) {
            BizCalApplication.logNonFatalException(new NullPointerException("Emoticons enabled but Settings.UiEmoticons.getEmoticonViews() returns null in MultiDayView!"), mActivity);
        }

        if (mDrawEmoticon) {
            mEmoticonSize = (int) (getResources().getDimension(R.dimen.week_emoticon_size) * mFontSizeTitleFactor);
            mEmoticonPaddingTop = (int) getResources().getDimension(R.dimen.elevation_card);
        }
    }

    /**
     * An entry is replaced only if both its item id and its multi-day original begin match.
     * Entries with the same id but a different original begin stay separate.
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

        // Updated even without notification, so the cached size always matches the list.
        mEventListSize = mEventList.size();
        if (doNotifyDataSetChanged) {
            EventUtil.sortEvents(mEventList);
            eventsChanged();
        }
    }

    /**
     * Today is read again because the date may have changed since init.
     */
    public void initialLoad() {
        mCalendar.setTimeInMillis(System.currentTimeMillis());
        mJulianToday = DateTimeUtil.getJulianDay(mCalendar);

        // Loads 42 days on either side of the visible days and reports the visible range with 14
        // days of margin. Example: start day J with 7 days loads J-42..J+49 and reports
        // J-14..J+21.
        mMinDay = mJulianStartDay - 42;
        mMaxDay = mJulianStartDay + mDayNumber + 42;

        loadRequest();

        // Mode 3 is new-event creation. A pending new event drag is ended when data is reloaded.
        if (mDragAndDropMode == 3) {
            endNewEventDrag();
        }
    }

    public void loadRequest() {
        if (mLoadRequestListener != null) {
            mLoadRequestListener.onLoadRequest(mMinDay, mMaxDay, mJulianStartDay - 14, mJulianStartDay + mDayNumber + 14);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        doDraw(canvas);
    }

    /**
     * Layers are drawn back to front. Timed events come before the top bar and the all-day area so
     * those cover scrolled events. A dragged timed event is drawn under the all-day area, and a
     * dragged all-day event is drawn after the all-day events.
     */
    private void doDraw(Canvas canvas) {
        setValues(canvas);
        drawBGColors(canvas);
        drawHorizontalLines(canvas);

        if (mComputePositions) computeEventPositions();

        drawNonAllDayEvents(canvas);
        // The top bar height is 0 in the single-day view or once the header has been animated
        // away.
        if (mHeightBarTop != 0) drawDayBarTop(canvas);
        drawVerticalLines(canvas);

        if (mDragAndDropMode != 0) {
            if (mDraggedEventShowHandles) {
                drawWeekStartDivider(canvas, false, true);
            }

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

        if (mDragAndDropMode != 0
                && mDraggedEvent != null
                && mDraggedEvent.isAllDay()) {
            drawDraggedEvent(canvas);
        }

        drawTimeBarLeft(canvas);

        drawBorders(canvas);
        drawExpandCollapse(canvas);
    }

    private void setValues(Canvas canvas) {
        // Sizes are read from the canvas and recalculated only when one of these flags is set, not
        // on every frame.
        if (mResetValues || mRecalculateValues) {
            mHeight = canvas.getHeight();
            mWidth = canvas.getWidth();

            recalculateValues(mResetValues);

            mResetValues = false;
            mRecalculateValues = false;
        }
    }

    /**
     * With reset the stored core window is used; otherwise the minute range currently on screen is
     * kept, so a size change keeps the same times visible. Example: mTranslateY 480 at 1 px per
     * minute with 600 px of event height keeps minutes 480..1080.
     */
    private void recalculateValues(boolean reset) {
        int coreTime;
        int coreStartTime;

        if (reset) {
            coreTime = mDurationCoreTime;
            coreStartTime = mCoreStartTime;
        } else {
            coreStartTime = Math.round(mTranslateY / mHeightPerMinute);
            // Must run before mHeightForEvents is updated below, because it measures the range
            // visible with the old height.
            coreTime = Math.round((mTranslateY + mHeightForEvents) / mHeightPerMinute) - coreStartTime;
        }

        mHeightForEvents = mHeight - mHeightBarTop - mHeightAllDayArea + 1;

        mWidthPerDay = (mWidth - mWidthBarLeft + 1) / mDayNumber;

        if (mOverlappingItemsMode) {
            mIndentOverlapping = mWidthPerDay / 4;
        }

        mHeightPerMinute = mHeightForEvents / coreTime;
        mHeightPerHour = mHeightPerMinute * 60.0f;

        if (mDragAndDropMode != 0) {
            recalculateDragAndDropAccuracy();
        }

        mTranslateY = coreStartTime * mHeightPerMinute;

        // The extra line covers the partial hour shown when the scroll offset is not on a full
        // hour.
        mNumberOfHorizontalLines = ((int) Math.ceil(mHeightForEvents / mHeightPerHour)) + 1;

        if (reset) {
            mHeightPerMinuteDefault = mHeightPerMinute;
            mScaleFactorY = 1;

            // Day strings are only rebuilt when no abbreviation is chosen yet or text sizes were
            // never calculated.
            if (mAbbrevDayStrings == 0 || !mCalculateTextSizesCalled) {
                dayNumberChanged();
            }
        } else {
            // The scale factor is relative to the height that fits mDurationCoreTime. Example: a
            // 600 minute core shown over 300 minutes gives 2.
            mHeightPerMinuteDefault = mHeightForEvents / mDurationCoreTime;
            mScaleFactorY = mHeightPerMinute / mHeightPerMinuteDefault;
        }
    }

    /**
     * Picks the snap step for vertical dragging in hours, based on the hour height in dp so it
     * does not depend on screen density. Example: 60 dp per hour snaps to 5 minutes.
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
     * During fast scrolling the height is set at once; otherwise it is animated. Example: 2 lines
     * of 20 px events with 4 px padding give 2 * 24 + 4 = 52.
     */
    private void animateAllDayArea() {
        if (mFastScroll) {
            mHeightAllDayArea = (mCurrentLinesAllDayEvents * (mAllDayEventHeight + mPaddingAllDayEvent)) + mPaddingAllDayEvent;
        } else {
            mAllDayAreaAnimator.init((mCurrentLinesAllDayEvents * (mAllDayEventHeight + mPaddingAllDayEvent)) + mPaddingAllDayEvent);
            post(mAllDayAreaAnimator);
        }
    }

    private void addHeader() {
        mHeaderAnimator.init(false);
        post(mHeaderAnimator);
    }

    private void removerHeader() {
        mHeaderAnimator.init(true);
        post(mHeaderAnimator);
    }

    public interface OnDaysChangedListener {
        void onDaysChanged(long startDate, long endDate);
    }

    public interface LoadRequestListener {
        void onLoadRequest(int loadedStartDay, int loadedEndDay, int visibleStartDay, int visibleEndDay);
    }

    public interface OnShowEventListener {
        void onShowEvent(BaseItem baseItem);
    }

    public interface ActionModeDragAndDropListener {
        void onActionModeStarted();

        void onActionModeFinished(List<BaseItem> allSelectedEvents, List<BaseItem> changedSelectedEvents, List<BaseItem> unchangedSelectedEvents, int actionMode);

        void onActionModeTitleChanged(String title);

        void onActionModeSubtitleChanged(boolean useDefaultTimezone, int defaultTimezoneOffset, int defaultTimezoneNameId, long startTime, int weekInYear, boolean visible);

        void onActionIconStatusChanged(boolean enableEditAction, boolean enableSendAction);
    }

    public interface OnNewEventChangedListener {
        void onNewEventChanged(long startTime, long endTime, boolean allDay);
    }

    public interface OnNewEventPutInPlaceListener {
        void onNewEventPutInPlace(long startTime, boolean allDay);
    }

    public interface OnDoubleTapOnEventAreaListener {
        void onDoubleTapOnEventArea(long dateStartDay, long time, int eventType);
    }

    public interface OnSelectProFeatureListener {
        void onSelectProFeature(int featureId);
    }

    /**
     * Moves the top bar by one eighth of its default height every 16 ms and stops posting itself
     * once the height is clamped to 0 or the default.
     */
    private class HeaderAnimator implements Runnable {
        private float mDy;

        public void init(boolean up) {
            mDy = (mHeightBarTopDefault / 8.0f);
            if (up) {
                mDy = -mDy;
            }
        }

        @Override
        public void run() {
            mHeightBarTop += mDy;

            if (mHeightBarTop < 0) {
                mHeightBarTop = 0;
            } else if (mHeightBarTop > mHeightBarTopDefault) {
                mHeightBarTop = mHeightBarTopDefault;
            } else {
                postDelayed(this, 16);
            }

            mRecalculateValues = true;
            invalidate();
        }
    }
}
