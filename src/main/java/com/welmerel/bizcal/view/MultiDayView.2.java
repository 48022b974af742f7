package com.welmerel.bizcal.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.misc.CustomTypefaceSpan;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Handles its own touch input: it registers itself as touch listener and as the listener of both
 * the gesture and scale detectors.
 */
public class MultiDayView extends View implements GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {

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
     * Indexed 0 to 6 starting with Sunday, as filled in the constructor.
     */
    private int[] mColorBGWeekDays = new int[7];

    private RunScrollerHorizontal mRunScrollerHorizontal = new RunScrollerHorizontal();

    private HeaderAnimator mHeaderAnimator = new HeaderAnimator();
    private AllDayAreaAnimator mAllDayAreaAnimator = new AllDayAreaAnimator();
    private boolean mZoomActive = false;
    private boolean mDoubleTappedToResetZoom = false;
    private boolean mDoubleTappedToChangeView = false;
    private boolean mComputePositions = false;

    private Rect mBounds = new Rect();
    private Rect mRect = new Rect();

    private Path mPathTriangle = new Path();
    private StaticLayout[] mLayouts = null;
    private boolean mAllDayAreaIsExpanded;
    private int mMaxFullAllDayLinesExpanded = 10;
    private Rect mIconBoundsExpandCollapse = new Rect();
    private boolean mExpandCollapseAreaTouched;

    /**
     * Sizes are fixed: 7 weekdays, at most 31 days of a month, and 24 hours.
     */
    private String[] mDayOfWeekStrings = new String[7];
    private String[] mDayOfMonthStrings = new String[31];
    private String[] mTimeStrings = new String[24];

    private RunScrollerVertical mRunScrollerVertical = new RunScrollerVertical();

    private int mDragAndDropMode;
    private int mResizeMode;
    /**
     * -1 means no event is being dragged.
     */
    private int mDraggedEventIndex = -1;

    private boolean mDraggedEventShowHandles;

    private EventAnimatorHorizontal mEventAnimatorHorizontal = new EventAnimatorHorizontal();
    private EventAnimatorVertical mEventAnimatorVertical = new EventAnimatorVertical();

    private boolean mDragScrollerHorizontalRunning;
    private boolean mDragScrollerVerticalRunning;
    private boolean mDragActive;
    private float mDragVerticalAccuracy = 0.5F;
    private boolean mDragAndDropDisableLongPress;
    private boolean mLongPressOnReadOnlyEvent;
    private boolean mCalculateTextSizesCalled;
    /**
     * Bound to the looper of the thread that constructs the view, so posted runnables run on that
     * thread.
     */
    private Handler mHandler = new Handler();
    private final Runnable mRefreshDayStringsRunnable = new Runnable() {
        @Override
        public void run() {
            // Strings and padding are recomputed before invalidate so the next draw uses the new
            // values.
            MultiDayView.this.recalculateDayPaddingAndStrings();
            MultiDayView.this.invalidate();
        }
    };

    private boolean mDoNotCreateNewEventOnTapUp;
    private float mNewEventX;
    private float mNewEventY;
    /**
     * Reads mNewEventX and mNewEventY when it runs, not when it is posted, so they must be set
     * before it fires.
     */
    private final Runnable mStartDragAndDropModeNewEventRunnable = new Runnable() {
        @Override
        public void run() {
            MultiDayView.this.startDragAndDropModeNewEvent(MultiDayView.this.mNewEventX,
                    MultiDayView.this.mNewEventY, false, false);
        }
    };

    private Context mContext;
    private MainActivity mActivity;

    private boolean mRightToLeftLayout;
    private boolean mUseEasternArabicDigits;

    private GestureDetectorCompat mDetector;
    private ScaleGestureDetector mScaleDetector;

    private int mCoreStartTime;
    private int mCoreEndTime;
    private int mDurationCoreTime;
    private float mScaleFactorYMin;
    private float mScaleFactorYMax;

    private int mDayNumber;
    private int mColorBodyBG;
    private int mColorToday;
    private int mColorActiveBG;
    private int mColorActiveIndicator;
    private int mColorDisabledEvents;
    private int mColorDraggedEventShadow;
    private int mColorTriangleDefault;

    private float mHeightBarTop;
    private float mHeightBarTopDefault;
    private float mWidthBarLeft;
    private float mPaddingAllDayEvent;
    private float mTriangleHeight;
    private float mTriangleWidth;
    private float mPaddingTriangle;

    private float mHeightAllDayArea;

    private float mTimeAndDaysHeight;
    private float mTimeLeftPaddingLeft;
    private float mTimeLeftPaddingTop;
    private float mDaysTopPaddingLeft;
    private float mDaysTopPaddingTop;

    private float mWidthDayLong;
    private float mWidthDayShort;
    private float mWidthDayVeryShort;
    private float mWidthDayOnlyNumber;

    private float mFlingMinDistanceY;

    private int mWeekStartDay;
    private boolean mShowTimes;
    private boolean mTimeFormat24Hours;

    private CustomTypefaceSpan mTypefaceSpanLocation;
    private CustomTypefaceSpan mTypefaceSpanTime;
    private float mTextLayoutExtraSpace;

    private int mTaskLine;
    private Drawable mTaskActiveCheckbox;
    private Drawable mTaskInactiveCheckbox;
    private int mTaskCheckboxWidth;
    private int mTaskCheckboxHeight;

    private int mMaxFullAllDayLinesNotExpanded;
    private int mCurrentLinesAllDayEvents;
    private Drawable mIconExpand;
    private Drawable mIconCollapse;
    private int mIconExpandCollapseWidth;

    private float mEventTextSize;

    private float mFontSizeTitleFactor;
    private float mAllDayEventHeight;

    @TargetApi(19)
    public MultiDayView(Context context, AttributeSet set) {
        super(context, set);
        this.mContext = context;
        // Null when the view is inflated outside MainActivity, so every use must handle null.
        mActivity = context instanceof MainActivity ? (MainActivity) context : null;
        setHapticFeedbackEnabled(true);
        // Configuration layout direction 1 is right-to-left. Configuration.getLayoutDirection
        // exists from API 17 on.
        mRightToLeftLayout = getResources().getConfiguration().getLayoutDirection() == 1;
        if (mRightToLeftLayout) {
            // Only checked for right-to-left layouts; otherwise it stays false.
            mUseEasternArabicDigits = Util.useEasternArabicDigits();
        }
        mDetector = new GestureDetectorCompat(context, this);
        mScaleDetector = new ScaleGestureDetector(context, this);
        // Quick scale lets a double tap followed by a drag zoom. It shares the double-tap gesture
        // with the double-tap listener.
        mScaleDetector.setQuickScaleEnabled(true);
        setOnTouchListener(this);
        mCoreStartTime = Settings.Time.getStartTime(mContext);
        mCoreEndTime = Settings.Time.getEndTime(mContext);
        mDurationCoreTime = mCoreEndTime - mCoreStartTime;
        // With start and end in minutes of the day, 480 to 1080 gives a duration of 600, a minimum
        // factor of 600 / 1440 ≈ 0.42 and a maximum of 600 / 60 = 10. The float literals avoid
        // integer division. If end is not after start, both factors are zero or negative.
        mScaleFactorYMin = mDurationCoreTime / 1440.0F;
        mScaleFactorYMax = mDurationCoreTime / 60.0F;
        mDayNumber = Settings.Week.getWeekViewStartupDays(mContext);
        // One TypedValue is reused for every theme lookup. Each resolveAttribute overwrites it, so
        // resourceId must be read right after the call. Only resourceId is used, so these
        // attributes must point to color resources.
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
        mWidthBarLeft = getResources().getDimension(R.dimen.week_bar_left_width) + 1.0F;
        mPaddingAllDayEvent = getResources().getDimension(R.dimen.week_all_day_event_padding);
        context.getTheme().resolveAttribute(R.attr.week_grid_dividers, value, true);
        mPaintLine.setColor(getResources().getColor(value.resourceId));
        mPaintLine.setStyle(Paint.Style.STROKE);
        // Stroke width 0 draws a hairline one pixel wide at any scale.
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
        // -16777216 is opaque black as an ARGB int; -1 below is opaque white.
        mPaintTriangleBorder.setColor(-16777216);
        mTriangleHeight = getResources().getDimension(R.dimen.month_bars_triangle_height);
        // The triangle is twice as wide as it is high, e.g. 6 px high gives 12 px wide.
        mTriangleWidth = mTriangleHeight * 2.0F;
        mPaddingTriangle = getResources().getDimension(R.dimen.week_triangle_padding);
        mEventTextSize = getResources().getDimension(R.dimen.week_event_text);
        mPaintWhiteText.setAntiAlias(true);
        // Style 0 is Typeface.NORMAL; style 1, used for the bold paint, is Typeface.BOLD.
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
            // Example: title 120 %, time 90 % gives 1.2 and 0.9 / 1.2 = 0.75, so time text ends at
            // 0.75 × 1.2 = 0.9 of the base size.
            timeSizeFactor /= mFontSizeTitleFactor;
            locationSizeFactor /= mFontSizeTitleFactor;
        }
        mPaintColoredText.setAntiAlias(true);
        mPaintColoredText.setTextSize(mEventTextSize * 1.15F * mFontSizeTitleFactor);
        mPaintColoredText.setTypeface(Typeface.create("sans-serif-condensed", 0));
        mAllDayEventHeight = mPaintColoredText.getFontSpacing() + mPaddingAllDayEvent * 2.0F;
        // The area holds two all-day rows, each followed by padding, plus top padding. Example:
        // font spacing 20, padding 2 gives an event height of 24 and an area of (24 + 2) × 2 + 2 =
        // 54. This matches the starting line count of 2 set below.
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
        // The height of the digit "8" stands in for the label text height. mBounds is a shared
        // scratch rect, so it must be read before anything else measures into it.
        mPaintTimeAndDays.getTextBounds("8", 0, 1, mBounds);
        if (mRightToLeftLayout) {
            mPaintTimeAndDays.setTextAlign(Paint.Align.RIGHT);
            mPaintTimeAndDaysBold.setTextAlign(Paint.Align.RIGHT);
        }
        mTimeAndDaysHeight = mBounds.height();
        mTimeLeftPaddingLeft = getResources().getDimension(R.dimen.week_bar_left_padding_left);
        mTimeLeftPaddingTop = getResources().getDimension(R.dimen.week_bar_left_padding_top);
        mDaysTopPaddingLeft = getResources().getDimension(R.dimen.week_bar_top_padding_left);
        // Centers the labels vertically in the top bar, using the bar height as it is at
        // construction.
        mDaysTopPaddingTop = (mHeightBarTop - mTimeAndDaysHeight) / 2.0F;
        for (int i = 0; i < 24; i++) {
            // In left-to-right layouts hours are zero-padded to two digits, e.g. 0 → "00", 9 →
            // "09", 13 → "13".
            mTimeStrings[i] = mRightToLeftLayout ? Util.getLanguageSpecificDigit(i, mUseEasternArabicDigits)
                    : i < 10 ? "0" + String.valueOf(i) : String.valueOf(i);
        }
        for (int i = 0; i < 31; i++) {
            // Index i holds day i + 1, so day of month d is looked up at d - 1.
            mDayOfMonthStrings[i] = mRightToLeftLayout ? Util.getLanguageSpecificDigit(i + 1, mUseEasternArabicDigits)
                    : String.valueOf(i + 1);
        }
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
        // The time span exists only when times are shown; otherwise mTypefaceSpanTime stays null.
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
        // Starts at two lines, matching the two rows that mHeightAllDayArea was sized for.
        mCurrentLinesAllDayEvents = 2;
        mIconExpand = Util.getThemeDrawable(context,
                ContextCompat.getDrawable(mContext, R.drawable.ic_expand_more_24dp));
        mIconCollapse = Util.getThemeDrawable(context,
                ContextCompat.getDrawable(mContext, R.drawable.ic_expand_less_24dp));
        // The icon is drawn at two thirds of its minimum size, e.g. 48 px becomes 32 px. It is
        // centered horizontally in the left bar.
        mIconExpandCollapseWidth = Math.round(mIconExpand.getMinimumWidth() / 1.5F);
        mIconExpandCollapseHeight = Math.round(mIconExpand.getMinimumHeight() / 1.5F);
        mPaddingLeftIconExpandCollapse = Math.round((mWidthBarLeft - mIconExpandCollapseWidth) / 2.0F);
        mDragScrollerHorizontal = new DragScrollerHorizontal();
        mDragScrollerVertical = new DragScrollerVertical();
        // One pixel per density step above 1, never negative: density 1 gives 0, density 3 gives
        // 2.
        mHandleTopBottomLineHeight = Math.max(0.0F, getResources().getDisplayMetrics().density - 1.0F);
        mDragAndDropFastModeEnabled = false;
        // At least one pixel; at higher densities it equals the density.
        mStaticLayoutTolerance = Math.max(1.0F, getResources().getDisplayMetrics().density);
        // The default duration for a new dragged event is capped at one day (1440 minutes).
        mDragNewEventDefaultDurationMinutes = Math.min(Settings.EventDefaults.getStandardEventTime(mContext), 1440);
        mShowArrowsToOutOfSightEvents = Settings.Week.getWeekOutOfSightEvents(mContext);
        mIndicateStatus = Settings.Week.getWeekIndicateStatus(mContext);
        mOverlappingItemsMode = Settings.Week.getWeekViewOverlappingEvents(mContext) == 1;
        // Text color setting 1 adjusts the color and 2 forces black. Any other value enables
        // neither.
        mAdjustEventTextColor = Settings.Ui.getTextColor(mContext) == 1;
        mEventTextColorAlwaysBlack = Settings.Ui.getTextColor(mContext) == 2;
        // Setting value 0 maps to drag mode 1; any other value maps to mode 2.
        mDragAndDropModeLongPressDefault = Settings.Week.getWeekLongPress(mContext) == 0 ? 1 : 2;
        mDragAndDropCopyIncludesAttendees = Settings.Week.getWeekCopyIncludesAttendees(mContext);
        mCakeWhite = ContextCompat.getDrawable(mContext, R.drawable.ic_cake_18dp);
        mCakeBlack = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_cake_18dp), -16777216);
        mFadePastEvents = Settings.Ui.getFadePastEvents(mContext);
        mIsDarkTheme = ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mContext));
        // Alpha out of 255 for past events: dark themes fade more strongly than light ones.
        mFadePastEventsAlpha = mIsDarkTheme ? 75 : 150;
        Locale locale = Locale.getDefault();
        // Formats are built once with the default locale at construction. A later locale change is
        // not picked up by this instance.
        mDateFormatHoursMinutes = new SimpleDateFormat(DateTimeUtil.getSimpleDateFormatPatternForTime(mTimeFormat24Hours,
                true, true, locale.getLanguage()), locale);
        // The hours-only format is created only for 12-hour time and stays null in 24-hour mode.
        if (!mTimeFormat24Hours) {
            mDateFormatOnlyHours = new SimpleDateFormat(DateTimeUtil.getSimpleDateFormatPatternForTime(mTimeFormat24Hours,
                    false, true, locale.getLanguage()), locale);
        }
    }
}
