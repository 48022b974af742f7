/*
 * Paints a multi-day week view or a single-day timeline as an app widget, using bitmaps on
 * Canvases that are handed to RemoteViews. Each update first sets the state in a fixed order: the
 * widget properties, the visible hour range, the first shown day, the header and footer controls,
 * then fonts, loaded items, canvas size, paints, layout parameters and event columns. Only after
 * that does it paint the top strip (weekday names and all-day events), the left hour bar and the
 * main hour grid with timed events. The drawing methods share many fields, such as cell
 * rectangles, pixels per minute, item index ranges and the scratch mRect, so each one depends on
 * the values the earlier steps computed. Clicks on days, arrows and expand areas become broadcast
 * PendingIntents to WidgetProvider that carry the shown day at noon and the current expand flags.
 */
package com.welmerel.bizcal.appwidgets.provider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.appwidgets.WidgetType;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.ops.ItemLoaderHelper;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.misc.CustomTypefaceSpan;
import com.welmerel.bizcal.util.ColorUtil;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Builds on WidgetProviderUtil, which supplies mContext, mViews, mWidgetProperties, mRequestCode,
 * mRightToLeftLayout and the helpers for buttons, grid geometry and background colours used below;
 * the protected members are the hooks a subclass can reuse.
 */
public class WidgetProviderUtilWeek extends WidgetProviderUtil {

    /**
     * Only the single-day variant fills this, through removeBirthdaysAndAlldayTasks; for the week
     * variant it stays unassigned.
     */
    protected List<BaseItem> mBirthdays;
    /**
     * The cursor scans assume entries are grouped by ascending start Julian day. The first
     * mShownItemListSize entries come from the loader's first two lists, and entries after that
     * index come from its third list.
     */
    private List<BaseItem> mItems;
    protected boolean mIsWeekWidget;
    protected boolean mShowWeekdayBar;
    protected boolean mSmall;
    protected boolean mMini;

    protected boolean mShowSmallVersion;
    /**
     * Count of hour rows drawn; after initTimes, mDayEnds equals mDayStarts plus this value.
     */
    protected int mNumHours;
    protected int mDayStarts;
    protected int mDayEnds;
    /**
     * Start of the visible range in minutes from midnight, always a whole hour after initTimes,
     * e.g. 480 for 8:00.
     */
    private int mDayStartMinute;
    /**
     * End of the visible range in minutes, kept equal to mDayEnds times 60 so the range spans
     * exactly mNumHours rows.
     */
    private int mDayEndMinute;
    private int mNumberOfDayToShow;
    protected Calendar mCalendar;
    /**
     * Noon of the first shown day; intents carry this value so a re-created widget lands on the
     * same day.
     */
    private long mCurrentDayAt1200InMillis;
    /**
     * The first shown day's time before it is moved to noon; used as the start time for new items
     * when today is outside the shown range.
     */
    protected long mShownNowInMillis;
    protected int mJulianFirstDay;
    /**
     * Inclusive last shown Julian day, mJulianFirstDay plus the number of days minus one.
     */
    private int mJulianLastDay;
    protected int mJulianToday;
    /**
     * Size of mItems including the third loader list; the timed-event pass walks up to here.
     */
    private int mItemListSize;
    /**
     * Size of mItems before the third loader list was appended; the all-day pass and the column
     * scan stop here.
     */
    private int mShownItemListSize;

    protected int mWidthContent;
    protected int mHeightContent;
    /**
     * Content height minus the top and bottom divider paddings; grid rows and the lower arrow
     * position are measured against it.
     */
    private int mHeightContentWithoutDividerPadding;

    private int mWidthLeft;
    private int mWidth;
    /**
     * Pixels per visible minute, set once the top strip height is known, e.g. 600 px over 10 hours
     * gives 1.0.
     */
    protected float mHeightPerMinute;
    /**
     * Indexed [hour row][0 = top, 1 = bottom] in content canvas pixels, already shifted down by
     * mContentDividerPaddingTop.
     */
    private float[][] mCellsTopBottoms;
    /**
     * Indexed [column][0 = left, 1 = right] in canvas pixels, shifted right by the time bar
     * divider padding; the column index is mirrored in right-to-left layouts.
     */
    private float[][] mCellLeftRights;
    /**
     * Index of the first shown item whose start day is not before the first shown day; both draw
     * passes start their cursor here.
     */
    private int mIndexFirstVisibleEvent;
    /**
     * Per-column background colour kept for drawing hollow frames whose inner fill must match the
     * cell behind them.
     */
    private int[] mBackgroundColors;

    /**
     * Number of all-day rows needed for the shown range, i.e. the highest all-day column plus one.
     */
    private int mMaxColumnAllDayEvents;
    /**
     * All-day lines actually given space: capped at the allowed full lines plus one overflow line.
     */
    private int mCurrentLinesAllDayEvents;
    /**
     * Full all-day lines allowed when collapsed, from the widget setting; zero hides the all-day
     * area unless expanded.
     */
    private int mMaxFullAllDayLinesNotExpanded;
    /**
     * Full all-day lines allowed when the area is expanded.
     */
    private final int mMaxFullAllDayLinesExpanded = 10;

    private boolean mShowAllDayExpanded;
    private boolean mShowTimeLineExpanded;
    private boolean mIndicateStatus;
    private boolean mIs24HourFormat;
    private boolean mOverlappingItemsMode;
    private boolean mAdjustItemTextColor;
    private boolean mEventTextColorAlwaysBlack;
    private int mWeekStartDay;
    protected boolean mIsProFeatureEnabled;
    private boolean mShowArrowsToOutOfSightEvents;

    /**
     * Requested day to show; the constant compared in initCalendar keeps the computed default
     * start day instead.
     */
    protected long mCalendarTime;

    protected Resources mResources;
    /**
     * Main hour-grid image; left null when measuring only, when sizes are not positive or when
     * allocation fails.
     */
    private Bitmap mBitmapContent;
    private Canvas mCanvasContent;
    /**
     * Top strip image holding the weekday bar and the all-day area.
     */
    private Bitmap mBitmapTop;
    private Canvas mCanvasTop;
    private boolean mShowStartTime;
    /**
     * Smallest pixel height of a timed event rectangle; shorter events are stretched to it.
     */
    private int mEventMinHeight;
    /**
     * Height of the top strip: weekday bar plus all-day area plus its divider padding when that
     * area is shown.
     */
    private int mHeightBarTop;
    private int mFontSizeItemTitle;
    private int mFontSizeTimeWeekday;
    private float mTextPadding;

    protected float mDensity;
    protected int mDp;
    private int mNumRows;

    private int mFooterHeight;
    private boolean mShowButtonFooter;

    private boolean mShowDateHeader;

    private Typeface mTypefaceRobotoCondensed;
    private Paint mPaintBg;
    private Paint mPaintRect;
    private Paint mPaintRectBorder;
    private Paint mPaintOverlappingBorder;
    private Paint mPaintHoursText;
    private Paint mPaintWeekdaysText;
    private Paint mPaintWeekdaysTextToday;
    private Paint mPaintWeekdaysTextSmall;
    private Paint mPaintWeekdaysTextTodaySmall;
    private TextPaint mPaintItemTitle;
    private TextPaint mPaintItemTitleAllDay;
    private Paint mPaintDivider;
    private Paint mPaintCurrentTimeLine;

    private int mIconSize;

    private SimpleDateFormat mDateFormatHoursMinutes;
    private SimpleDateFormat mDateFormatOnlyHours;

    /**
     * Scratch rectangle shared by text measuring and event drawing; buildEventString reads its
     * width, so callers set it before laying out text.
     */
    private Rect mRect;

    private int mCellPadding;

    private boolean mShortMonthName;

    /**
     * Pixel height of the all-day area, zero when no all-day lines get space.
     */
    private float mHeightAllDayArea;
    /**
     * Gap between the weekday bar and the all-day area, filled with the divider colour; set only
     * when a weekday bar or date header is shown.
     */
    private int mAllDayDividerPaddingTop;

    /**
     * Width of one day column without the gaps between columns.
     */
    private int mCellWidthWhole;
    private int mTextColorWeekdays;
    private int mTextColorToday;
    private int mHeightWeekdayBar;
    private int mAllDayEventHeight;
    private int mTextMinHeight;
    private int mTextMinWidth;
    /**
     * Spans applied to the location part of event text; the timed one scales by location size
     * relative to title size, the all-day one by 1.
     */
    private CustomTypefaceSpan mTypefaceSpanLocation;
    private CustomTypefaceSpan mTypefaceSpanLocationAllDay;
    private CustomTypefaceSpan mTypefaceSpanTime;

    /**
     * Cleared by calculateTextSizeForHourText when even a shrunken hour label would be smaller
     * than the 5-unit fallback size.
     */
    private boolean mDrawHourTexts;
    private int mContentDividerPaddingLeft;
    private int mContentDividerPaddingTop;
    private float mEventMinHeightDefault;
    /**
     * Event height from which the start time and the title fit on separate lines.
     */
    private float mEventMinHeightTwoLines;
    /**
     * Minimum text area kept above an event's bottom when its top lies above the canvas.
     */
    private float mEventMinVerticalTextAreaBeforeScroll;

    private int mPaddingAllDayEvent;

    private int mTextHourPaddingTop;

    private Drawable mTaskActiveCheckboxWhite;
    private Drawable mTaskInactiveCheckboxWhite;
    private Drawable mTaskActiveCheckboxBlack;
    private Drawable mTaskInactiveCheckboxBlack;

    private boolean mShowTimeBar;

    /**
     * Half the gap between the font's line spacing and the glyph bounds; text is pulled up by this
     * so glyph tops line up with the rectangle top.
     */
    private float mTextPaddingReduceVertical;
    private int mTaskCheckBoxSize;
    /**
     * Extra vertical pixels granted to the text layout below the event rectangle before clipping.
     */
    private float mTextLayoutExtraSpace;

    private float mTriangleHeight;
    private float mTriangleWidth;

    // colors of the arrows pointing to events outside the visible hours
    private int mColorTriangleTop;
    private int mColorTriangleBottom;
    /**
     * Set while drawing one day when an item ends before or starts after the visible hours; reset
     * at the start of every day.
     */
    private boolean mShowTriangleTop;
    private boolean mShowTriangleBottom;
    /**
     * Arrow colour used once two different item colours meet in the same arrow.
     */
    private int mColorTriangleDefault;
    private float mPaddingTriangle;

    private int mStrokeWidth;

    /**
     * Horizontal step per column in overlapping mode, a quarter of a day column.
     */
    private float mIndentOverlapping;
    private float mTimeTextWidth;
    /**
     * Thickness of the coloured bar drawn at the top of task rectangles.
     */
    private int mTaskLine;

    private boolean mShowEmoticon;
    /**
     * Vertical offset per text line for an emoticon drawn without a checkbox, and extra gap beside
     * it before the title.
     */
    private int mEmoticonPaddingTop;
    private int mEmoticonSize;
    private Drawable mCakeWhite;
    private Drawable mCakeBlack;

    /**
     * Reads only settings and display metrics; everything that depends on the widget properties or
     * its size happens in updateWeekWidget.
     */
    public WidgetProviderUtilWeek(Context context, int appWidgetId, int widgetType, long calendarTime, boolean showPreviewVersion, boolean showAllDayExpanded, boolean showTimeLineExpanded) {
        super(context, appWidgetId, widgetType, showPreviewVersion);
        mIsProFeatureEnabled = ProUtil.isFeatureEnabled(null, mContext, 1);
        mCalendarTime = calendarTime;
        mShowAllDayExpanded = showAllDayExpanded;
        mShowTimeLineExpanded = showTimeLineExpanded;
        mIndicateStatus = Settings.Week.getWeekIndicateStatus(mContext);
        mIs24HourFormat = DateFormat.is24HourFormat(mContext);
        // Setting value 1 selects indented overlapping items; any other value puts overlapping
        // items side by side in equal slots.
        mOverlappingItemsMode = Settings.Week.getWeekViewOverlappingEvents(mContext) == 1;
        // Text colour setting 1 lets each item choose black or white, 2 forces black; see
        // setTextPaintColor for the rule.
        mAdjustItemTextColor = Settings.Ui.getTextColor(mContext) == 1;
        mEventTextColorAlwaysBlack = Settings.Ui.getTextColor(mContext) == 2;
        mWeekStartDay = Settings.Time.getWeekStartDay(mContext);
        mShowArrowsToOutOfSightEvents = Settings.Week.getWeekOutOfSightEvents(mContext);

        mResources = mContext.getResources();
        mDensity = mResources.getDisplayMetrics().density;
        // Density rounded to whole pixels, e.g. 2.625 becomes 3; used for strokes and small gaps.
        mDp = Math.round(mDensity);
        mFooterHeight = mResources.getDimensionPixelSize(R.dimen.appwidget_layout_footer_height);
        // Arrow and expand icons are drawn at 80 percent of the footer height.
        mIconSize = (int) (0.8F * mFooterHeight);
        mCellPadding = getCellPadding(mResources);
        // Task bar is two density pixels thick and outlines are one.
        mTaskLine = mDp *2;
        mStrokeWidth = mDp *1;

        mRect = new Rect();

        mEmoticonSize = (int) mResources.getDimension(R.dimen.week_emoticon_size);
        mEmoticonPaddingTop = (int) mResources.getDimension(R.dimen.elevation_card);

        Locale locale = Locale.getDefault();
        mDateFormatHoursMinutes = new SimpleDateFormat(DateTimeUtil.getSimpleDateFormatPatternForTime(mIs24HourFormat, true, true, locale.getLanguage()), locale);
        // The hour-only format exists only in 12-hour mode; buildEventString uses it only under
        // that same condition.
        if (!mIs24HourFormat) {
            mDateFormatOnlyHours = new SimpleDateFormat(DateTimeUtil.getSimpleDateFormatPatternForTime(false, false, true, locale.getLanguage()), locale);
        }

        // Decides the column mirroring and the choice between left and right chevrons throughout
        // the drawing code.
        mRightToLeftLayout = context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Convenience entry that builds a renderer and pushes the result to the widget host; with
     * setTempWeekWidgetSize it runs a measuring pass on the same instance first, then the full
     * drawing pass.
     */
    public static void createWeekWidget(AppWidgetManager appWidgetManager, Context context, int appWidgetId, int widgetType, long calendarTime, boolean showPreviewVersion, boolean shrinkContent, boolean showAllDayExpanded, boolean showTimeLineExpanded, boolean setTempWeekWidgetSize) {
        WidgetProviderUtilWeek widgetProviderUtilWeek = new WidgetProviderUtilWeek(context, appWidgetId, widgetType, calendarTime, showPreviewVersion, showAllDayExpanded, showTimeLineExpanded);

        // The measuring pass sets layout state such as header, footer and time bar visibility
        // without allocating the content bitmaps.
        if (setTempWeekWidgetSize) {
            // first pass without drawing the canvases
            widgetProviderUtilWeek.updateWeekWidget(appWidgetManager, null, shrinkContent, true, 0, 0, true);
        }

        widgetProviderUtilWeek.updateWeekWidget(appWidgetManager, null, shrinkContent, true, 0, 0, false);
    }

    /**
     * Uses the standard week layout; the protected overload lets a caller supply another layout
     * resource.
     */
    public RemoteViews updateWeekWidget(AppWidgetManager appWidgetManager, WidgetProperties widgetProperties, boolean shrinkContent, boolean drawEvents, int width, int height, boolean justMeasureTimeLabelHeight) {
        return updateWeekWidget(appWidgetManager, widgetProperties, R.layout.appwidget_layout_week, shrinkContent, drawEvents, width, height, justMeasureTimeLabelHeight);
    }

    /**
     * The shrinkContent flag from the public overload arrives here as showSmallVersion. The call
     * order matters: times, calendar, header and footer must be set before the canvas size is
     * computed, and the canvas size before paints and cell geometry. Width and height of zero or
     * less fall back to the widget's own dimensions. Returns the views even when nothing could be
     * drawn.
     */
    protected RemoteViews updateWeekWidget(AppWidgetManager appWidgetManager, WidgetProperties widgetProperties, int resId, boolean showSmallVersion, boolean drawEvents, int width, int height, boolean justMeasureTimeLabelHeight) {
        initWidget(appWidgetManager, widgetProperties, resId);
        // Without properties or views nothing can be drawn; the week widget is still pushed so the
        // host receives the current views.
        if (mWidgetProperties == null || mViews == null) {
            if (!mShowPreviewVersion && mIsWeekWidget) {
                (appWidgetManager == null ? AppWidgetManager.getInstance(mContext) : appWidgetManager).updateAppWidget(mAppWidgetId, mViews);
            }

            return mViews;
        }

        // Anything other than the week type is treated as the single-day variant, which always
        // shows one day and scrolls by one.
        mIsWeekWidget = mWidgetProperties.getWidgetType() == WidgetType.WEEK;
        mShowWeekdayBar = mIsWeekWidget && mWidgetProperties.isShowWeekdayBar();
        mShowSmallVersion = showSmallVersion;

        initTimes(appWidgetManager);
        initCalendar(mIsWeekWidget ? mWidgetProperties.getDaysToShow() : 1);
        initHeader();
        initFooter(mIsWeekWidget ? mWidgetProperties.getDaysToScroll() : 1);
        // For the single-day variant without the pro feature these buttons are set up in their
        // restricted form.
        addButtonNewEventTask(0, getStartTimeForAddNewEvent(), !mIsWeekWidget && !mIsProFeatureEnabled);
        addButtonNewTask(0, getStartTimeForAddNewEvent(), !mIsWeekWidget && !mIsProFeatureEnabled);
        addButtonVoiceInput(0, getStartTimeForAddNewEvent(), !mIsWeekWidget && !mIsProFeatureEnabled);
        addButtonConfiguration(0);
        addButtonReload(0);
        initHeaderPrevNext(mIsWeekWidget ? mWidgetProperties.getDaysToScroll() : 1);
        mViews.setInt(R.id.appwidget_layout_configure_frame, "setBackgroundColor", mWidgetProperties.getColorBackground());

        // In measuring mode none of the fonts, items or geometry are computed, so only header,
        // footer and visibility state are produced.
        if (!justMeasureTimeLabelHeight) {
            initFontSizesAndColors();
            loadCheckboxIcons();

            if (mIsWeekWidget) {
                mCakeWhite = ContextCompat.getDrawable(mContext, R.drawable.ic_cake_18dp);
                // The black cake icon is built by tinting the same drawable; the choice between
                // them follows the item text colour rule.
                mCakeBlack = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_cake_18dp), Color.BLACK);

                // if swipe to a new week is performed, we need to remove previously added days,
                // otherwise days of both weeks will be displayed together
                mViews.removeAllViews(R.id.appwidget_layout_grid_calendar);
                mShowEmoticon = mWidgetProperties.isWeekShowEmoticon();
            } else {
                mShowEmoticon = mWidgetProperties.isDayproShowEmoticon();
            }

            // Items must be loaded before column computation, and canvas size before paints and
            // parameters, since initParams reads the item title paint.
            loadItems();
            calculateCanvasDimens(width, height);

            initPaints();
            initParams();
            // First positioning pass runs before mHeightPerMinute is known and only sets sizes for
            // timed items, so the all-day columns can be counted and the top strip measured.
            computeEventPositions(true, false);
            computeMaxColumnAllDayEvents();
            // The all-day height depends on the line count just computed.
            calculcateAllDayHeight();

            if (mShowWeekdayBar || mShowDateHeader) {
                mAllDayDividerPaddingTop = mCellPadding;
            }

            mHeightWeekdayBar = (int) (mShowWeekdayBar ? mResources.getDimension(R.dimen.appwidget_layout_header_second_height) : 0);

            // Example: weekday bar 40, all-day area 110 and divider gap 4 give a top strip of 154
            // px.
            mHeightBarTop = (int) (mHeightWeekdayBar + mHeightAllDayArea);

            if (mHeightAllDayArea > 0) {
                mHeightBarTop += mAllDayDividerPaddingTop;
            }

            // The hour grid gets whatever height remains under the top strip.
            mHeightContent -= mHeightBarTop;

            // Example: 600 px of content over 10 hours gives 1.0 px per minute.
            mHeightPerMinute = mHeightContent / (60.0f * mNumHours);

            // Second positioning pass, now with real pixels per minute, so the minimum event
            // duration can be derived from mEventMinHeightDefault.
            computeEventPositions(false, true);
            calculateDrawingParameters();
            calculateTextSizeForHourText();
        }

        // The array is indexed by Calendar.DAY_OF_WEEK values 1 to 7; index 0 is unused.
        String[] dayNames = DateFormatSymbols.getInstance().getShortWeekdays();

        int topY1 = mHeightWeekdayBar;
        int topY2 = mHeightWeekdayBar;
        int topX = 0;
        boolean drawBigDateText = true;
        boolean drawSmallDateText = true;

        // The top strip is drawn only when it has height and width; otherwise its view is hidden
        // and mCanvasTop stays null, which later steps check.
        if (mHeightBarTop > 0 && mWidthContent > 0 && !justMeasureTimeLabelHeight) {
            mViews.setViewVisibility(R.id.appwidget_layout_top_canvas, View.VISIBLE);
            int topWidth = mWidthContent;
            int topHeight = mHeightBarTop;
            mBitmapTop = Bitmap.createBitmap(topWidth, topHeight, Bitmap.Config.ARGB_8888);
            mCanvasTop = new Canvas(mBitmapTop);
            mCanvasTop.drawRect(0, 0, topWidth, mHeightWeekdayBar, mPaintBg);

            if (mShowWeekdayBar) {
                // Index 1 is measured as a sample weekday name to decide how much fits in a
                // column.
                mPaintWeekdaysText.getTextBounds(dayNames[1], 0, dayNames[1].length(), mRect);
                int widthDayName = mRect.width();
                int heightDayName = mRect.height();
                int widthDayNumber;
                int heightDayNumber;

                // Two eights serve as the widest day-number sample.
                mPaintWeekdaysTextSmall.getTextBounds("88", 0, 2, mRect);

                widthDayNumber = mRect.width();
                heightDayNumber = mRect.height();

                // Example: name 40 px plus number 20 px against a 56 px column (60 minus 4 density
                // pixels) does not fit, so the large combined label is dropped. Names wider than
                // the column are cut to what fits in the column minus 5 density pixels, and the
                // number is dropped too when it is wider than the whole column.
                if (widthDayName + widthDayNumber > mCellWidthWhole - 4 * mDp) {
                    drawBigDateText = false;

                    if (widthDayName > mCellWidthWhole - 4 * mDp) {
                        for (int i = 1; i < dayNames.length; i++) {
                            dayNames[i] = dayNames[i].substring(0, mPaintWeekdaysText.breakText(dayNames[i], true, mCellWidthWhole - 5 * mDp, null));
                        }
                    }

                    if (widthDayNumber > mCellWidthWhole) {
                        drawSmallDateText = false;
                    }
                }

                // Baseline that centres the name vertically in the bar; topY2 raises the smaller
                // number by the height difference so both align at the top.
                topY1 = (mHeightWeekdayBar / 2) + (heightDayName / 2);
                topY2 = topY1 - (heightDayName - heightDayNumber);
            }
        } else {
            mViews.setViewVisibility(R.id.appwidget_layout_top_canvas, View.GONE);
        }

        drawTimebarText(justMeasureTimeLabelHeight);

        // The all-day toggle image covers the left part of the top strip beside the time bar;
        // without either dimension it is hidden.
        if (mWidthLeft == 0 || mHeightBarTop == 0) {
            mViews.setViewVisibility(R.id.appwidget_layout_timebar_button_allday, View.GONE);
        } else if (mWidthLeft > 0 && mHeightBarTop > 0) {
            Bitmap bitmapAllDayBtn = Bitmap.createBitmap(mWidthLeft, mHeightBarTop, Bitmap.Config.ARGB_8888);

            // With no all-day area an empty transparent bitmap is set and the view is made
            // invisible, which keeps its size in the layout.
            if (mHeightAllDayArea <= 0) {
                if (bitmapAllDayBtn != null) {
                    mViews.setViewVisibility(R.id.appwidget_layout_timebar_button_allday, View.INVISIBLE);
                    mViews.setImageViewBitmap(R.id.appwidget_layout_timebar_button_allday, bitmapAllDayBtn);
                }
            } else if (mHeightAllDayArea > 0) {
                // The icon shows collapse when expanded and expand otherwise, tinted with the
                // hours colour.
                int iconSize = mIconSize;
                mViews.setViewVisibility(R.id.appwidget_layout_timebar_button_allday, View.VISIBLE);
                Bitmap icon = Util.colorizeDrawable(mShowAllDayExpanded ? ContextCompat.getDrawable(mContext, R.drawable.ic_expand_less_24dp) : ContextCompat.getDrawable(mContext, R.drawable.ic_expand_more_24dp), mWidgetProperties.getColorWeekHours(), iconSize, mIconSize);

                if (bitmapAllDayBtn != null) {
                    Canvas canvasButton = new Canvas(bitmapAllDayBtn);

                    //  if more than one row with all day events not showing => enable expand button
                    if (mMaxColumnAllDayEvents > mMaxFullAllDayLinesNotExpanded + 1) {
                        if (icon != null) {
                            // Icon is centred horizontally and placed at the bottom of the top
                            // strip.
                            int left1 = mWidthLeft / 2 - iconSize / 2;
                            int top1 = mHeightBarTop - mIconSize;
                            canvasButton.drawBitmap(icon, left1, top1, new Paint());
                        }
                    }

                    mViews.setImageViewBitmap(R.id.appwidget_layout_timebar_button_allday, bitmapAllDayBtn);
                }

                if (!mShowPreviewVersion) {
                    Intent intent = new Intent(mContext, WidgetProvider.class);
                    intent.putExtra("appwidget.intent.update.appwidget.ids", new int[]{mAppWidgetId});
                    // The click toggles the expand state and keeps the shown day, so the next
                    // render shows the same range.
                    intent.putExtra("appwidget.factory.intent.extra.expand.allday.area", !mShowAllDayExpanded);
                    intent.putExtra("appwidget.factory.intent.extra.timestamp", mCurrentDayAt1200InMillis);
                    intent.setAction("appwidget.factory.intent.action.week.expand.allday.area");
                    intent.putExtra("appwidget.factory.intent.extra.widget.type.ordinal", mWidgetProperties.getWidgetType().ordinal());
                    // Each PendingIntent gets a fresh request code, so intents that differ only in
                    // extras do not replace one another.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, ++mRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mViews.setOnClickPendingIntent(R.id.appwidget_layout_timebar_button_allday, pendingIntent);
                }
            }
        }

        // create bitmap for content
        try {
            if (!justMeasureTimeLabelHeight && mWidthContent > 0 && mHeightContent > 0) {
                // Allocation can fail for large widgets; the error is logged and mCanvasContent
                // then stays as it was, which the drawing below checks for null.
                mBitmapContent = Bitmap.createBitmap(mWidthContent, mHeightContent, Bitmap.Config.ARGB_8888);
                mCanvasContent = new Canvas(mBitmapContent);
            }
        } catch (java.lang.OutOfMemoryError e) {
            LogUtil.logOutOfMemory(e);
        }

        // A divider colour of 0 turns off every divider fill below.
        int colorDivider = mWidgetProperties.getColorDivider();

        if (colorDivider != 0) {
            // Horizontal divider strip between the weekday bar and the all-day area.
            if (mHeightBarTop - mHeightWeekdayBar > 0 && mAllDayDividerPaddingTop > 0 && mCanvasTop != null) {
                mCanvasTop.drawRect(0, mHeightWeekdayBar, mWidthContent, mHeightWeekdayBar + mAllDayDividerPaddingTop, mPaintDivider);
            }

            if (mWidthContent > 0 && mHeightContent > 0 && mCanvasContent != null) {
                // Top divider strip of the content area, right of the time bar gap.
                mCanvasContent.drawRect(mContentDividerPaddingLeft, 0, mWidthContent, mContentDividerPaddingTop, mPaintDivider);
            }

            if (mShowTimeBar) {
                // Vertical divider strip between the time bar and the day columns, in both the top
                // strip and the content.
                if (mHeightBarTop - mHeightWeekdayBar > 0 && mCanvasTop != null) {
                    mCanvasTop.drawRect(0, mHeightWeekdayBar + mAllDayDividerPaddingTop, mContentDividerPaddingLeft, mHeightBarTop, mPaintDivider);
                }

                if (mCanvasContent != null) {
                    mCanvasContent.drawRect(0, 0, mContentDividerPaddingLeft, mCellsTopBottoms[mNumHours - 1][1], mPaintDivider);
                }
            }

            if (mShowButtonFooter && mCanvasContent != null) {
                // Bottom strip below the last hour row, filled only when the footer buttons are
                // shown.
                mCanvasContent.drawRect(0, mCellsTopBottoms[mNumHours - 1][1], mWidthContent, mHeightContent, mPaintDivider);
            }
        }

        // Separate counters walk the shown dates without moving mCalendar, which other steps read
        // as the first shown day.
        int day = mCalendar.get(Calendar.DAY_OF_MONTH);
        int month = mCalendar.get(Calendar.MONTH);
        int year = mCalendar.get(Calendar.YEAR);

        int daysInMonth = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int day2 = day;
        int month2 = month;
        int year2 = year;
        int daysInMonth2 = daysInMonth;

        String textTopDayNumber = "";
        // Start of the first shown day's noon, advanced one day per column for the day click
        // intents.
        long startTimesOfDay = mCalendar.getTimeInMillis();

        // initCalendar set this to the first shown day's weekday, so labels start at the correct
        // name.
        int day_of_week = mWeekStartDay;
        int j = mJulianFirstDay;
        int index;

        // One pass per shown day paints its top strip cell, label, hour-grid background and click
        // target.
        for (int i = 0; i < mNumberOfDayToShow; i++) {
            index = i;

            // Example with 7 days in right-to-left layout: day 0 goes to column 6 and day 6 to
            // column 0.
            if (mRightToLeftLayout) {
                index = mNumberOfDayToShow - i - 1;
            }

            if (mHeightBarTop - mHeightWeekdayBar > 0 && mCanvasTop != null) {
                // draw background and line for all day area
                if (j == mJulianToday && mIsWeekWidget) {
                    mPaintBg.setColor(mWidgetProperties.getColorBackgroundToday());
                } else {
                    mPaintBg.setColor(mWidgetProperties.getColorWeekAllDay());
                }

                int topY = mHeightWeekdayBar + mAllDayDividerPaddingTop;
                mCanvasTop.drawRect(mCellLeftRights[index][0], topY, mCellLeftRights[index][1], mHeightBarTop, mPaintBg);

                // Fills the gap between this column and the previous one with the divider colour.
                if (index > 0) {
                    if (colorDivider != 0) {
                        mCanvasTop.drawRect(mCellLeftRights[index - 1][1], mHeightWeekdayBar + mAllDayDividerPaddingTop, mCellLeftRights[index][0], mHeightBarTop, mPaintDivider);
                    }
                }

            }

            if (mCanvasTop != null) {
                // draw weekdays name and number on top
                textTopDayNumber = Integer.toString(day2);

                // Right-to-left layouts show the day number with language-specific digits.
                if (mRightToLeftLayout) {
                    textTopDayNumber = Util.getLanguageSpecificDigit(day2);
                }

                String textDayNumberView = textTopDayNumber;

                mPaintWeekdaysTextSmall.getTextBounds(textTopDayNumber, 0, textTopDayNumber.length(), mRect);

                int widthDayNumber = mRect.width();
                mPaintWeekdaysText.getTextBounds(dayNames[day_of_week], 0, dayNames[day_of_week].length(), mRect);
                int widthDayName = mRect.width();

                int widthTotal = widthDayName;

                if (drawBigDateText) {
                    widthTotal += widthDayNumber;
                }

                // Centres the name and number block within the column; the number starts one
                // density pixel after the name.
                int startX = mCellWidthWhole / 2 - widthTotal / 2;
                int topX2 = startX + widthDayName + mDp;

                // Today's labels use the fully opaque weekday colour paint.
                if (j == mJulianToday) {
                    if (drawBigDateText) {
                        mCanvasTop.drawText(dayNames[day_of_week], startX + mCellLeftRights[index][0], topY1, mPaintWeekdaysTextToday);

                        if (drawSmallDateText) {
                            topX = topX2;
                            mCanvasTop.drawText(textDayNumberView, topX + mCellLeftRights[index][0], topY2, mPaintWeekdaysTextTodaySmall);
                        }
                    } else if (drawSmallDateText) {
                        mCanvasTop.drawText(textDayNumberView, startX + mCellLeftRights[index][0], topY1, mPaintWeekdaysTextToday);
                    }
                } else {
                    if (drawBigDateText) {
                        mCanvasTop.drawText(dayNames[day_of_week], startX + mCellLeftRights[index][0], topY1, mPaintWeekdaysText);

                        if (drawSmallDateText) {
                            topX = topX2;
                            mCanvasTop.drawText(textDayNumberView, topX + mCellLeftRights[index][0], topY2, mPaintWeekdaysTextSmall);
                        }
                    } else if (drawSmallDateText) {
                        mCanvasTop.drawText(textDayNumberView, startX + mCellLeftRights[index][0], topY1, mPaintWeekdaysText);
                    }
                }
            }

            // draw background color
            if (mCanvasContent != null) {
                if (mIsWeekWidget) {
                    // Week columns take the per-weekday or today background from the superclass
                    // helper; the single-day variant uses one configured colour.
                    mPaintBg.setColor(getBackgroundColor(day_of_week, false, null, mJulianToday, j, true));
                } else {
                    mPaintBg.setColor(mWidgetProperties.getColorBackgroundDayProDay());
                }

                if (index > 0) {
                    if (colorDivider != 0) {
                        mCanvasContent.drawRect(mCellLeftRights[index - 1][1], mCellsTopBottoms[0][0], mCellLeftRights[index][0], mCellsTopBottoms[mNumHours - 1][1], mPaintDivider);
                    }
                }

                // draw background and line for main area
                int l = 0;

                // One filled rectangle per hour row, with the divider colour in the gaps between
                // rows.
                for (int k = mDayStarts; k < mDayEnds; k++) {
                    mCanvasContent.drawRect(mCellLeftRights[index][0], mCellsTopBottoms[l][0], mCellLeftRights[index][1], mCellsTopBottoms[l][1], mPaintBg);

                    if (l > 0) {
                        if (colorDivider != 0) {
                            mCanvasContent.drawRect(mCellLeftRights[index][0], mCellsTopBottoms[l - 1][1], mCellLeftRights[index][1], mCellsTopBottoms[l][0], mPaintDivider);
                        }
                    }

                    l++;
                }
            }

            if (mIsWeekWidget) {
                // Stored so hollow event frames can repaint the inner area in the column's colour.
                mBackgroundColors[index] = getBackgroundColor(day_of_week, false, null, mJulianToday, j, false);
            } else {
                mBackgroundColors[index] = mWidgetProperties.getColorBackgroundDayProDay();
            }

            if (mIsWeekWidget) { // set id for click intent on week widget
                // Each week day adds a transparent layout into the grid that receives the click
                // for that day.
                RemoteViews remoteViewsWeekDay = new RemoteViews(mContext.getPackageName(), R.layout.appwidget_layout_week_day);

                if (!mShowPreviewVersion) {
                    // set intent of the day (not clickable for preview)
                    Intent intent = new Intent(mContext, WidgetProvider.class);
                    intent.setAction("appwidget.factory.intent.action.list.item");
                    Bundle bundle = new Bundle();
                    // The extras carry a fixed view position and the day's start time for the
                    // receiver.
                    bundle.putInt("appwidget.factory.intent.extra.viewpager.position", 3);
                    bundle.putLong("appwidget.factory.intent.extra.item.begin.time", startTimesOfDay);
                    intent.putExtras(bundle);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, ++mRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    remoteViewsWeekDay.setOnClickPendingIntent(R.id.appwidget_layout_week_day, pendingIntent);
                }

                mViews.addView(R.id.appwidget_layout_grid_calendar, remoteViewsWeekDay);

                // Advances by a fixed day length from noon, so daylight saving shifts stay within
                // the same day.
                startTimesOfDay += DateUtils.DAY_IN_MILLIS;
            }

            j++;
            day_of_week++;

            // Weekdays run 1 to 7, so 7 plus one wraps to 1.
            if (day_of_week > 7) {
                day_of_week -= 7;
            }

            day2++;

            // Example: day 31 of a 31-day month rolls to day 1 of the next month; month2 is
            // zero-based, so 11 plus one moves to 0 of the next year, and the month length helper
            // takes the one-based month.
            if (day2 > daysInMonth2) {
                month2++;
                if (month2 == 12) {
                    year2++;
                    month2 = 0;
                }

                daysInMonth2 = DateTimeUtil.getNumberOfDaysInMonth(month2 + 1, year2);
                day2 = 1;
            }
        }

        if (drawEvents && !justMeasureTimeLabelHeight) {
            // All-day items are drawn only when some all-day lines are allowed or the area is
            // expanded.
            if (mCanvasTop != null && (mMaxFullAllDayLinesNotExpanded > 0 || mShowAllDayExpanded)) {
                drawAllDayEvents();
            }

            if (mCanvasContent != null) {
                drawNonAllDayEvents();
            }
        }

        // Progress bars are hidden first and shown again below only when no content bitmap exists.
        mViews.setViewVisibility(R.id.appwidget_layout_week_rowprogressbar_dark, View.GONE);
        mViews.setViewVisibility(R.id.appwidget_layout_week_rowprogressbar_light, View.GONE);

        if (!mShowPreviewVersion) {
            if (!justMeasureTimeLabelHeight && mBitmapContent != null) {
                mViews.setInt(R.id.appwidget_layout_grid_calendar, "setBackgroundColor", Color.TRANSPARENT);
                // The content image is passed by URI when it could be saved, which keeps the
                // bitmap out of the RemoteViews; otherwise the bitmap itself is set.
                Uri uri = FileProvider.saveWidgetImage(mContext, mBitmapContent, WidgetType.WEEK, mAppWidgetId);
                mViews.setViewVisibility(R.id.appwidget_layout_grid_canvas, View.VISIBLE);

                if (uri != null) {
                    mViews.setImageViewUri(R.id.appwidget_layout_grid_canvas, uri);
                } else {
                    mViews.setImageViewBitmap(R.id.appwidget_layout_grid_canvas, mBitmapContent);
                }
            } else {
                // Without a content bitmap a progress bar in a colour that contrasts with the date
                // text is shown on the plain background.
                if (ColorUtil.isColorDark(mWidgetProperties.getColorTextDaynumbers())) {
                    mViews.setViewVisibility(R.id.appwidget_layout_week_rowprogressbar_dark, View.VISIBLE);
                    mViews.setViewVisibility(R.id.appwidget_layout_week_rowprogressbar_light, View.GONE);
                } else {
                    mViews.setViewVisibility(R.id.appwidget_layout_week_rowprogressbar_dark, View.GONE);
                    mViews.setViewVisibility(R.id.appwidget_layout_week_rowprogressbar_light, View.VISIBLE);
                }

                int color = mWidgetProperties.getColorBackground();

                // With individual weekday colours the fallback background uses one of them instead
                // of the general background.
                if (mWidgetProperties.getUseIndividualWeekdaysBackground()) {
                    color = mWidgetProperties.getColorWednesday();
                }

                mViews.setInt(R.id.appwidget_layout_grid_calendar, "setBackgroundColor", color);
                mViews.setViewVisibility(R.id.appwidget_layout_grid_canvas, View.GONE);
            }
        } else {
            // The preview sets the bitmap directly and does not push the views to the host.
            if (mBitmapContent != null) {
                mViews.setImageViewBitmap(R.id.appwidget_layout_grid_canvas, mBitmapContent);
            }
        }

        if (mBitmapTop != null) {
            mViews.setImageViewBitmap(R.id.appwidget_layout_top_canvas, mBitmapTop);
        }

        // Only the real week widget pushes its views here; the single-day variant and previews
        // only get the returned views.
        if (!mShowPreviewVersion && mIsWeekWidget) {
            AppWidgetManager awm = appWidgetManager;

            if (awm == null) {
                awm = AppWidgetManager.getInstance(mContext);
            }

            awm.updateAppWidget(mAppWidgetId, mViews);
        }

        return mViews;
    }

    /**
     * Turns the configured start and end times into whole visible hours, then caps the row count
     * for small or shrunk widgets. Example: 8:30 to 17:40 becomes 8 to 18, because the start is
     * floored and an end with 30 or more minutes rounds up. 8:30 to 17:20 becomes 8 to 17.
     */
    protected void initTimes(AppWidgetManager appWidgetManager) {
        mDayStartMinute = mWidgetProperties.getWeekStartTime();
        mDayStartMinute -= (mDayStartMinute % 60);
        mDayStarts = mDayStartMinute / 60;
        mDayEndMinute = mWidgetProperties.getWeekEndTime();

        if (mDayEndMinute % 60 >= 30) {
            mDayEndMinute += 30;
        }

        mDayEndMinute -= (mDayEndMinute % 60);
        mDayEnds = mDayEndMinute / 60;

        // Equal start and end hours would leave no rows, so one hour is added.
        if (mDayStarts == mDayEnds)
            mDayEnds++;

        mShortMonthName = false;
        mMini = false;
        mSmall = false;
        mNumHours = mDayEnds - mDayStarts;

        // The small version caps the range at 6 hours and uses 2 rows.
        if (mShowSmallVersion) {
            mNumHours = mNumHours <= 6 ? mNumHours : 6;
            mNumRows = 2;
        } else if (!mShowPreviewVersion && mWidgetProperties.isShrinkContent()) {
            // widget options are not used on Lenovo devices
            String manuf = Build.MANUFACTURER.toLowerCase(Locale.US);
            if (!manuf.contains("lenovo")) {
                // If it's currently resized small, then make it look small
                Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(mAppWidgetId);
                if (appWidgetOptions != null) {
                    int widgetMinWidth = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                    int widgetMinHeight = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

                    // Narrow widgets get short month names; low widgets become mini, and very low
                    // mini widgets show at most 3 hours on a single row.
                    mShortMonthName = (widgetMinWidth <= mResources.getInteger(R.integer.appwidget_month_label_month_short_max_width));
                    mMini = (widgetMinHeight <= mResources.getInteger(R.integer.appwidget_month_mini_view_max_height));
                    mSmall = (widgetMinHeight <= mResources.getInteger(R.integer.appwidget_month_label_month_short_max_width));

                    if (mMini) {
                        mNumRows = 2;

                        if (widgetMinHeight <= mResources.getInteger(R.integer.appwidget_month_mini_view_onerow_max_height)) {
                            mNumHours = mNumHours <= 3 ? mNumHours : 3;
                            mNumRows = 1;
                        }
                    }
                }
            }
        }

        mShortMonthName = mShortMonthName || showShortenedDateTextInHeader();

        // mNumRows stays 0 unless a small or mini branch set it, so only full-size widgets can
        // expand to the whole day from 0 to 24.
        if (mNumRows == 0 && mShowTimeLineExpanded) {
            mDayStartMinute = 0;
            mDayStarts = 0;
            mDayEndMinute = 24 * 60;
            mDayEnds = 24;

            mNumHours = mDayEnds - mDayStarts;
        }

        // Recomputes the end from the capped row count, e.g. 8 to 18 capped at 6 hours becomes 8
        // to 14.
        mDayEnds = mDayStarts + mNumHours;
        mDayEndMinute = mDayEnds * 60;
    }


    /**
     * Sets mCalendar to noon of the first shown day and derives the Julian range; the week variant
     * starts from the configured week start, and an explicit time overrides either.
     */
    protected void initCalendar(int daysToShow) {
        mCalendar = Calendar.getInstance();
        mCalendar.setFirstDayOfWeek(mWeekStartDay);
        // Today is taken before mCalendar is moved, so it marks the real current day.
        mJulianToday = DateTimeUtil.getJulianDay(mCalendar);

        if (mIsWeekWidget) {
            mCalendar = DateTimeUtil.getWeekViewStartCalendar(mContext, false, false, -1, mWidgetProperties.getWeekStartsAt(), mCalendar);
        }

        // Any value other than this constant replaces the computed start day.
        if (mCalendarTime != -666999666L) {
            mCalendar.setTimeInMillis(mCalendarTime);
        }

        mShownNowInMillis = mCalendar.getTimeInMillis();
        // Moving to noon keeps day arithmetic clear of midnight and daylight saving edges.
        mCalendar.set(Calendar.HOUR_OF_DAY, 12);
        mCalendar.set(Calendar.MINUTE, 0);
        mCalendar.set(Calendar.SECOND, 0);
        mCalendar.set(Calendar.MILLISECOND, 0);
        mCurrentDayAt1200InMillis = mCalendar.getTimeInMillis();
        // Overwrites the configured week start with the first shown day's weekday; the label loop
        // counts from here.
        mWeekStartDay = mCalendar.get(Calendar.DAY_OF_WEEK);
        mJulianFirstDay = DateTimeUtil.getJulianDay(mCalendar);
        mNumberOfDayToShow = daysToShow;
        mJulianLastDay = mJulianFirstDay + mNumberOfDayToShow - 1;
        mBackgroundColors = new int[mNumberOfDayToShow];
    }

    /**
     * Zero when today lies in the shown range, otherwise the shown day's original time.
     */
    protected long getStartTimeForAddNewEvent() {
        return (mJulianFirstDay <= mJulianToday && mJulianLastDay >= mJulianToday) ? 0 : mShownNowInMillis;
    }


    /**
     * Fills the date header: the week variant shows month and year (with a second pair when the
     * range crosses a year) and optional week numbers; the single-day variant shows weekday, day
     * and month. The header frame is hidden for single-row widgets.
     */
    private void initHeader() {
        if ((mWidgetProperties.isDateShow() || mWidgetProperties.isShowEventTaskButton() || mWidgetProperties.isShowTaskButton() || mWidgetProperties.isShowConfigurationButton() || mWidgetProperties.isShowReloadButton()) && mNumRows != 1) {
            mViews.setViewVisibility(R.id.appwidget_layout_configure_frame, View.VISIBLE);
            mShowDateHeader = true;
        } else {
            mViews.setViewVisibility(R.id.appwidget_layout_configure_frame, View.GONE);
            mShowDateHeader = false;
        }

        if (mWidgetProperties.isDateShow()) {
            // set date text at top
            if (!mShowPreviewVersion) {
                if (!mIsWeekWidget && !mIsProFeatureEnabled) {
                    callProUtilIntent(R.id.appwidget_layout_date);
                } else {
                    initDateIntent(mWidgetProperties.getDateStarts(), getStartTimeForAddNewEvent(), null);
                }
            }

            String text1;
            String text2;
            int month_low;
            int year_low;
            int week_low;

            // mCalendar is moved to the last shown day to read its month, year and week, and is
            // moved back at the end of this branch; both steps must stay paired because later code
            // reads mCalendar as the first day.
            if (mIsWeekWidget) {
                month_low = mCalendar.get(Calendar.MONTH);
                year_low = mCalendar.get(Calendar.YEAR);
                week_low = mCalendar.get(Calendar.WEEK_OF_YEAR);
                text1 = DateFormat.format("yy", mCalendar).toString();
                text2 = DateFormat.format("MMM ", mCalendar).toString();
                mCalendar.add(Calendar.DAY_OF_YEAR, mNumberOfDayToShow - 1);
                int month_high = mCalendar.get(Calendar.MONTH);
                int year_high = mCalendar.get(Calendar.YEAR);
                int week_high = mCalendar.get(Calendar.WEEK_OF_YEAR);

                mViews.setInt(R.id.appwidget_layout_grid_month, "setTextColor", mWidgetProperties.getColorTextDate());
                mViews.setInt(R.id.appwidget_layout_grid_year, "setTextColor", mWidgetProperties.getColorTextDate());

                if (mWidgetProperties.isShowWeekNumbers()) {
                    mViews.setViewVisibility(R.id.appwidget_layout_grid_weeknumber, View.VISIBLE);

                    // Dividing the pixel dimension by density gives the value passed to
                    // setTextSize.
                    float textSize = (mResources.getDimension(R.dimen.appwidget_layout_header_third_text) / mDensity);
                    int textSizeInt = (int) textSize;
                    mViews.setFloat(R.id.appwidget_layout_grid_month, "setTextSize", textSizeInt);
                    mViews.setFloat(R.id.appwidget_layout_grid_year, "setTextSize", textSizeInt);
                    mViews.setFloat(R.id.appwidget_layout_grid_month_2nd, "setTextSize", textSizeInt);
                    mViews.setFloat(R.id.appwidget_layout_grid_year_2nd, "setTextSize", textSizeInt);
                    mViews.setInt(R.id.appwidget_layout_grid_weeknumber, "setTextColor", mWidgetProperties.getColorTextDate());

                    // One week number when the first and last shown days share a week, otherwise a
                    // range.
                    if (week_low == week_high) {
                        String weekText = mContext.getString(R.string.week_date, week_low);
                        mViews.setTextViewText(R.id.appwidget_layout_grid_weeknumber, weekText);
                    } else {
                        String weekText = mContext.getString(R.string.weeks_date, week_low, week_high);
                        mViews.setTextViewText(R.id.appwidget_layout_grid_weeknumber, weekText);
                    }
                } else {
                    mViews.setViewVisibility(R.id.appwidget_layout_grid_weeknumber, View.GONE);
                }

                mViews.setViewVisibility(R.id.appwidget_layout_grid_month_2nd, View.GONE);
                mViews.setViewVisibility(R.id.appwidget_layout_grid_year_2nd, View.GONE);

                // month
                if (mShortMonthName) {
                    mViews.setTextViewText(R.id.appwidget_layout_grid_month, text2);
                    mViews.setTextViewText(R.id.appwidget_layout_grid_year, text1);
                } else {
                    // Same year: one month label such as "Jan / Feb" with one year. Different
                    // years: each month gets its own year label, the second pair shown in the
                    // extra views.
                    if (month_low != month_high) {
                        String text3 = DateFormat.format("MMM ", mCalendar).toString();
                        if (year_low == year_high) {
                            mViews.setTextViewText(R.id.appwidget_layout_grid_month, text2 + "/ " + text3);
                            text1 = DateFormat.format("yyyyy", mCalendar).toString();
                            mViews.setTextViewText(R.id.appwidget_layout_grid_year, text1);

                        } else {
                            mViews.setTextViewText(R.id.appwidget_layout_grid_month, text2);
                            mViews.setTextViewText(R.id.appwidget_layout_grid_year, text1);

                            mViews.setViewVisibility(R.id.appwidget_layout_grid_month_2nd, View.VISIBLE);
                            mViews.setViewVisibility(R.id.appwidget_layout_grid_year_2nd, View.VISIBLE);
                            mViews.setInt(R.id.appwidget_layout_grid_month_2nd, "setTextColor", mWidgetProperties.getColorTextDate());
                            mViews.setInt(R.id.appwidget_layout_grid_year_2nd, "setTextColor", mWidgetProperties.getColorTextDate());

                            mViews.setTextViewText(R.id.appwidget_layout_grid_month_2nd, "/ " + text3);
                            text1 = DateFormat.format("yy", mCalendar).toString();
                            mViews.setTextViewText(R.id.appwidget_layout_grid_year_2nd, text1);
                        }
                    } else {
                        mViews.setTextViewText(R.id.appwidget_layout_grid_month, DateTimeUtil.formatMonth(mContext, mCalendar) + " ");
                        text1 = DateFormat.format("yyyyy", mCalendar).toString();
                        mViews.setTextViewText(R.id.appwidget_layout_grid_year, text1);
                    }
                }

                // Restores mCalendar to the first shown day.
                mCalendar.add(Calendar.DAY_OF_YEAR, -(mNumberOfDayToShow - 1));
            } else {
                text1 = Integer.toString(mCalendar.get(Calendar.DAY_OF_MONTH));
                if (mRightToLeftLayout) {
                    text1 = Util.getLanguageSpecificDigit(mCalendar.get(Calendar.DAY_OF_MONTH));
                }
                // Single digits are padded to two, "5" becomes "05", except when right-to-left
                // layout uses Eastern Arabic digits.
                text1 = text1.length() == 1 && (!mRightToLeftLayout || !Util.useEasternArabicDigits()) ? "0" + text1 : text1;
                // Short names use the abbreviated weekday pattern.
                text2 = mShortMonthName ? "EEE " : "EEEE ";

                mViews.setTextViewText(R.id.appwidget_layout_daypro_weekday, DateFormat.format(text2, mCalendar));
                mViews.setTextViewText(R.id.appwidget_layout_daypro_day, text1);

                if (mShortMonthName) {
                    mViews.setTextViewText(R.id.appwidget_layout_daypro_month, DateFormat.format("MMM ", mCalendar));
                } else {
                    mViews.setTextViewText(R.id.appwidget_layout_daypro_month, DateTimeUtil.formatMonth(mContext, mCalendar) + " ");
                }

                // color
                mViews.setInt(R.id.appwidget_layout_daypro_day, "setTextColor", mWidgetProperties.getColorTextDate());
                mViews.setInt(R.id.appwidget_layout_daypro_weekday, "setTextColor", mWidgetProperties.getColorTextDate());
                mViews.setInt(R.id.appwidget_layout_daypro_month, "setTextColor", mWidgetProperties.getColorTextDate());
            }

            mViews.setViewVisibility(R.id.appwidget_layout_date, View.VISIBLE);
        } else {
            mViews.setViewVisibility(R.id.appwidget_layout_date, View.INVISIBLE);
        }
    }

    /**
     * Mode 3 of the prev/next setting shows arrows in a footer bar, except on mini widgets;
     * mShowButtonFooter then reduces the content height and adds a bottom divider.
     */
    protected void initFooter(int daysToScroll) {
        if (mWidgetProperties.getShowPrevNextList() == 3 && !mMini ) {
            // In right-to-left layouts the chevrons swap so "previous" still points toward earlier
            // days.
            Bitmap prev = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, mRightToLeftLayout ? R.drawable.ic_chevron_right_24dp : R.drawable.ic_chevron_left_24dp), mWidgetProperties.getColorWeekButtonsPrevNext(), mIconSize, mIconSize);
            Bitmap next = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, !mRightToLeftLayout ? R.drawable.ic_chevron_right_24dp : R.drawable.ic_chevron_left_24dp), mWidgetProperties.getColorWeekButtonsPrevNext(), mIconSize, mIconSize);

            mViews.setViewVisibility(R.id.appwidget_layout_multiday_prevnext, View.VISIBLE);
            mViews.setInt(R.id.appwidget_layout_multiday_prevnext, "setBackgroundColor", mWidgetProperties.getColorWeekBGFooter());

            if (prev != null) {
                mViews.setImageViewBitmap(R.id.appwidget_layout_week_prev, prev);
            }

            if (next != null) {
                mViews.setImageViewBitmap(R.id.appwidget_layout_week_next, next);
            }

            if (!mShowPreviewVersion) {
                // The single-day variant without the pro feature routes arrow clicks to the pro
                // prompt instead of scrolling.
                if (!mIsWeekWidget && !mIsProFeatureEnabled) {
                    callProUtilIntent(R.id.appwidget_layout_week_prev);
                    callProUtilIntent(R.id.appwidget_layout_week_next);
                } else {
                    callPrevNextIntent(R.id.appwidget_layout_week_prev, "appwidget.factory.intent.action.week.show.previous", daysToScroll);
                    callPrevNextIntent(R.id.appwidget_layout_week_next, "appwidget.factory.intent.action.week.show.next", daysToScroll);
                }
            }
            mShowButtonFooter = true;
        } else {
            mViews.setViewVisibility(R.id.appwidget_layout_multiday_prevnext, View.GONE);
            mShowButtonFooter = false;
        }
    }

    /**
     * Mode 1 of the prev/next setting shows the arrows in the header instead of a footer.
     */
    protected void initHeaderPrevNext(int daysToScroll) {
        if (mContext == null || mViews == null || mWidgetProperties == null) {
            return;
        }

        if (mWidgetProperties.getShowPrevNextList() == 1) {
            Bitmap prev = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, mRightToLeftLayout ? R.drawable.ic_chevron_right_24dp : R.drawable.ic_chevron_left_24dp), mWidgetProperties.getColorButtons(), mIconSize, mIconSize);

            if (prev != null) {
                mViews.setImageViewBitmap(R.id.appwidget_layout_button_prev, prev);
            }

            Bitmap next = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, !mRightToLeftLayout ? R.drawable.ic_chevron_right_24dp : R.drawable.ic_chevron_left_24dp), mWidgetProperties.getColorButtons(), mIconSize, mIconSize);

            if (next != null) {
                mViews.setImageViewBitmap(R.id.appwidget_layout_button_next, next);
            }
            // header
            mViews.setViewVisibility(R.id.appwidget_layout_button_prev, View.VISIBLE);
            mViews.setViewVisibility(R.id.appwidget_layout_button_next, View.VISIBLE);

            if (!mShowPreviewVersion) {
                if (!mIsWeekWidget && !mIsProFeatureEnabled) {
                    callProUtilIntent(R.id.appwidget_layout_button_prev);
                    callProUtilIntent(R.id.appwidget_layout_button_next);
                } else {
                    callPrevNextIntent(R.id.appwidget_layout_button_prev, "appwidget.factory.intent.action.week.show.previous", daysToScroll);
                    callPrevNextIntent(R.id.appwidget_layout_button_next, "appwidget.factory.intent.action.week.show.next", daysToScroll);
                }
            }
        } else {
            mViews.setViewVisibility(R.id.appwidget_layout_button_prev, View.GONE);
            mViews.setViewVisibility(R.id.appwidget_layout_button_next, View.GONE);
        }
    }

    /**
     * The receiver gets the current noon timestamp, both expand flags and the scroll amount, so
     * the shifted view keeps its expansion state.
     */
    private void callPrevNextIntent(int viewId, String action, int daysToScroll) {
        Intent prevNextIntent = new Intent(mContext, WidgetProvider.class);
        prevNextIntent.setAction(action);
        prevNextIntent.putExtra("appwidget.intent.update.appwidget.ids", new int[]{mAppWidgetId});
        prevNextIntent.putExtra("appwidget.factory.intent.extra.timestamp", mCurrentDayAt1200InMillis);
        prevNextIntent.putExtra("appwidget.factory.intent.extra.expand.allday.area", mShowAllDayExpanded);
        prevNextIntent.putExtra("appwidget.factory.intent.extra.expand.timeline", mShowTimeLineExpanded);
        prevNextIntent.putExtra("appwidget.factory.intent.extra.scroll.amount", daysToScroll);
        prevNextIntent.putExtra("appwidget.factory.intent.extra.widget.type.ordinal", mWidgetProperties.getWidgetType().ordinal());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, ++mRequestCode, prevNextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mViews.setOnClickPendingIntent(viewId, pendingIntent);
    }

    /**
     * Explicit width and height are used as given; otherwise the widget dimensions are used with
     * header and footer heights removed, so initHeader and initFooter must run first.
     */
    protected void calculateCanvasDimens(int width, int height) {
        if (width > 0 && height > 0) {
            mWidth = width;
        } else {
            Point dim = getWidgetDimensions(mResources, mDensity, mShowSmallVersion);
            mWidth = dim.x;
            height = dim.y;

            if (mShowDateHeader) {
                height -= mResources.getDimension(R.dimen.appwidget_layout_header_height);
            }

            if (mShowButtonFooter) {
                height -= mFooterHeight;
            }
        }

        mWidthContent = mWidth;
        mHeightContent = height;

        // width of the time bar on the left
        mWidthLeft = (int) (mWidgetProperties.isShowTimeBar() ? mResources.getDimension(R.dimen.appwidget_layout_week_timebar_width) : 0);
        mWidthContent -= mWidthLeft;

        // When the single-day variant shows a side list, the timeline gets the rest of the width.
        // Example with 400 px: setting 25 leaves 300, 40 leaves 240, 50 leaves 200 and any other
        // value 2/3, here 399 (400 / 3 = 133, times 2 = 266)… integer division happens before
        // multiplying, so 400 / 3 * 2 is 266.
        if (!mIsWeekWidget && (mWidgetProperties.isDayproShowWeather() || mWidgetProperties.isDayproShowTasks() || mWidgetProperties.isDayproShowBirthdays())) {
            switch (mWidgetProperties.getDayProListSize()) {
                case 25: {
                    mWidthContent = mWidthContent / 4 * 3;
                    break;
                }
                case 40: {
                    mWidthContent = mWidthContent / 5 * 3;
                    break;
                }
                case 50: {
                    mWidthContent = mWidthContent / 2;
                    break;
                }
                default: {
                    mWidthContent = mWidthContent / 3 * 2;
                    break;
                }
            }
        }
    }

    protected void initFontSizesAndColors() {
        mTypefaceRobotoCondensed = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
        mShowStartTime = mWidgetProperties.isShowStartTime();

        // Font settings are percentages; 100 means the base size.
        float factorTitle = mWidgetProperties.getFontSizeTitle() / 100F;
        float factorTime = mWidgetProperties.getFontSizeTime() / 100F;
        float factorLocation = mWidgetProperties.getFontSizeLocation() / 100F;
        // Time and location sizes are passed to their spans relative to the title size, e.g. time
        // 80 and title 100 give 0.8.
        float factorCompareTime = factorTime / factorTitle;
        float factorCompareLocation = factorLocation / factorTitle;

        mTypefaceSpanLocation = new CustomTypefaceSpan("", Typeface.createFromAsset(mContext.getAssets(), "RobotoCondensed-Light.ttf"), factorCompareLocation);
        mTypefaceSpanLocationAllDay = new CustomTypefaceSpan("", Typeface.createFromAsset(mContext.getAssets(), "RobotoCondensed-Light.ttf"), 1);

        if (mShowStartTime) {
            mTypefaceSpanTime = new CustomTypefaceSpan("", Typeface.createFromAsset(mContext.getAssets(), "RobotoCondensed-Light.ttf"), factorCompareTime);
        }

        // Sizes are kept in density-independent units and multiplied by mDensity again in
        // initPaints.
        mFontSizeTimeWeekday = (int) (mResources.getDimension(R.dimen.appwidget_textsize_small) / mDensity);
        mFontSizeItemTitle = (int) ((mResources.getDimension(R.dimen.appwidget_textsize_tiny) / mDensity) * factorTitle);
        mTextColorWeekdays = mWidgetProperties.getColorTextWeekdays();
        // Today's labels use the weekday colour made fully opaque.
        mTextColorToday = Util.setAlphaOfColor(mTextColorWeekdays, 255);
        mColorTriangleDefault = mTextColorToday;
    }

    protected void loadCheckboxIcons() {
        // Checkbox side is 80 percent of the title text size in pixels, e.g. 12 at density 2 gives
        // 24 px and a 19 px box; this needs mFontSizeItemTitle, so initFontSizesAndColors must run
        // first.
        mTaskCheckBoxSize = (int) (0.8f * (mFontSizeItemTitle * mDensity));
        mTaskActiveCheckboxWhite = new BitmapDrawable(mResources, Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_checkbox_mini_active), Color.WHITE, mTaskCheckBoxSize, mTaskCheckBoxSize));
        mTaskInactiveCheckboxWhite = new BitmapDrawable(mResources, Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_checkbox_mini_inactive), Color.WHITE, mTaskCheckBoxSize, mTaskCheckBoxSize));
        mTaskActiveCheckboxBlack = new BitmapDrawable(mResources, Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_checkbox_mini_active), Color.BLACK, mTaskCheckBoxSize, mTaskCheckBoxSize));
        mTaskInactiveCheckboxBlack = new BitmapDrawable(mResources, Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_checkbox_mini_inactive), Color.BLACK, mTaskCheckBoxSize, mTaskCheckBoxSize));
    }

    /**
     * Loads items for the Julian range, with calendar and task-list filters that apply only when
     * the widget uses its own selection. When the result has fewer than three lists, mItems stays
     * empty and the size fields keep their earlier values.
     */
    protected void loadItems() {
        mItems = new ArrayList<>();

        ArrayList<BaseItem>[] loadedItems = ItemLoaderHelper.load(mContext, mJulianFirstDay, mJulianLastDay, null,
                mWidgetProperties.isHideCompletedTasks(),
                mWidgetProperties.getCalendarsUseApp() == 1 ? mWidgetProperties.getCalendarsIndividual() : null,
                mWidgetProperties.getTaskListsUseApp() == 1 ? mWidgetProperties.getTaskListsIndividual() : null,
                mWidgetProperties.getBirthdaysUseApp() != 1, mWidgetProperties.getBirthdaysUseApp() == 2,
                mWidgetProperties.getCalendarsUseApp() == 2, mWidgetProperties.getTaskListsUseApp() == 2);

        if (loadedItems != null && loadedItems.length > 2) {
            if (loadedItems[0] != null) {
                // The first two lists form the shown part that the all-day pass and the column
                // scan use.
                mItems.addAll(loadedItems[0]);
            }

            if (loadedItems[1] != null) {
                mItems.addAll(loadedItems[1]);
            }

            // day pro widget
            if (!mIsWeekWidget) {
                mBirthdays = new ArrayList<>();
                removeBirthdaysAndAlldayTasks();
            }

            // Marks where the third list begins; the third list is appended after this point and
            // is reached only by the timed-event pass.
            mShownItemListSize = mItems != null ? mItems.size() : 0;

            if (loadedItems[2] != null) {
                mItems.addAll(loadedItems[2]);
            }

            // day pro widget
            if (!mIsWeekWidget) {
                // Runs again so birthdays and all-day tasks from the third list are removed as
                // well; items moved earlier are already gone and are not added twice.
                removeBirthdaysAndAlldayTasks();
            }

            mItemListSize = mItems != null ? mItems.size() : 0;
        }
    }

    /**
     * Only acts when the single-day variant shows birthdays or tasks beside the timeline. It moves
     * birthdays into mBirthdays and drops all-day tasks from mItems, depending on which of the two
     * is enabled.
     */
    private void removeBirthdaysAndAlldayTasks() {
        if (mWidgetProperties.isDayproShowBirthdays() || mWidgetProperties.isDayproShowTasks()) {
            Iterator<BaseItem> iterator = mItems.iterator();

            while (iterator.hasNext()) {
                BaseItem item = iterator.next();

                if (item instanceof Birthday && mWidgetProperties.isDayproShowBirthdays()) {
                    mBirthdays.add(item);
                    iterator.remove();
                } else if (item instanceof Task && item.isAllDay() && mWidgetProperties.isDayproShowTasks()) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Derives text padding, minimum heights and all-day row height from the title paints, so
     * initPaints must have run.
     */
    protected void initParams() {
        mMaxFullAllDayLinesNotExpanded = mWidgetProperties.getShowWeekAllDayLines();

        if (mShowSmallVersion) {
            mMaxFullAllDayLinesNotExpanded = Math.min(mMaxFullAllDayLinesNotExpanded, 4);
        }

        // The time sample fixes the width reserved for a start time, with a 12-hour suffix sample
        // when needed.
        if (mIs24HourFormat) {
            mPaintItemTitle.getTextBounds("88:88", 0, 5, mRect);
        } else {
            mPaintItemTitle.getTextBounds("88:88MM", 0, 7, mRect);
        }

        float heightTextBounds = mRect.height();

        // remove vertical padding from font (false padding mostly above cap height), so we can align the top of the event rectangle with the text:
        mTextPaddingReduceVertical = (mPaintItemTitle.getFontSpacing() - heightTextBounds) / 2F;

        // Example: font spacing 28 and bounds 18 give a reduction of 5; up to 3 days use padding
        // 5, more days use round(5 times 0.67) = 3.
        if (mNumberOfDayToShow <= 3) {
            mTextPadding = Math.round(mTextPaddingReduceVertical);
        } else {
            mTextPadding = Math.round(mTextPaddingReduceVertical * 0.67d);
        }

        // Width a start time needs inside an event, including padding on both sides.
        mTimeTextWidth = mRect.width() + mTextPadding * 2;

        mPaintItemTitle.getTextBounds("M", 0, 1, mRect); // M is nearly as high as the typeface

        mTextMinWidth = mRect.width();
        mTextMinHeight = mRect.height();

        // Example with padding 5, bounds 18 and stroke 3: 15 + 18 + 6 = 39 px.
        mEventMinHeight = Math.round((3 * mTextPadding) + heightTextBounds + (2 * mStrokeWidth));
        mEventMinHeightDefault = mEventMinHeight;

        mTextLayoutExtraSpace = mResources.getDimension(R.dimen.week_text_layout_extra_space_vertical);
        // Time line plus one extra title line, less the extra layout space allowed below the box.
        mEventMinHeightTwoLines = heightTextBounds + (2 * mTextPadding) + mPaintItemTitle.getFontSpacing() - mTextLayoutExtraSpace;
        mEventMinVerticalTextAreaBeforeScroll = mPaintItemTitle.getFontSpacing() * 2 + mTextPadding;

        // At least 2 px; 1.5 density pixels rounded, e.g. 5 for mDp 3.
        mPaddingAllDayEvent = Math.max(2, Math.round(1.5f * mDp));
        // One all-day row fits one text line with padding and stroke above and below.
        mAllDayEventHeight = Math.round(mPaintItemTitleAllDay.getFontSpacing() + (2 * mPaddingAllDayEvent) + (2 * mStrokeWidth));
    }

    protected void initPaints() {
        // Its colour is changed per cell while drawing, so it holds no fixed colour.
        mPaintBg = new Paint();
        mPaintBg.setStyle(Paint.Style.FILL);
        mPaintBg.setColor(mWidgetProperties.getColorBackground());

        mPaintRect = new Paint();
        mPaintRect.setAntiAlias(true);
        mPaintRect.setStyle(Paint.Style.FILL);

        mPaintRectBorder = new Paint();
        mPaintRectBorder.setAntiAlias(true);
        // One-pixel stroke used for the black outline of the out-of-range arrows.
        mPaintRectBorder.setStyle(Paint.Style.STROKE);
        mPaintRectBorder.setStrokeWidth(1F);

        // Fill paint whose colour frames indented overlapping items.
        mPaintOverlappingBorder = new Paint();
        mPaintOverlappingBorder.setAntiAlias(true);
        mPaintOverlappingBorder.setStyle(Paint.Style.FILL);
        mPaintOverlappingBorder.setColor(mResources.getColor(R.color.week_overlapping_events_border));

        mPaintItemTitle = new TextPaint();
        mPaintItemTitle.setAntiAlias(true);
        mPaintItemTitle.setTypeface(mTypefaceRobotoCondensed);
        mPaintItemTitle.setTextSize(mFontSizeItemTitle * mDensity);

        mPaintItemTitleAllDay = new TextPaint();
        mPaintItemTitleAllDay.setAntiAlias(true);
        mPaintItemTitleAllDay.setTypeface(mTypefaceRobotoCondensed);
        mPaintItemTitleAllDay.setTextSize(mFontSizeItemTitle * mDensity);

        mPaintHoursText = new Paint();
        mPaintHoursText.setAntiAlias(true);
        mPaintHoursText.setTypeface(mTypefaceRobotoCondensed);
        mPaintHoursText.setTextSize(mFontSizeTimeWeekday * mDensity);
        mPaintHoursText.setColor(mWidgetProperties.getColorWeekHours());

        mPaintWeekdaysText = new Paint();
        mPaintWeekdaysText.setAntiAlias(true);
        mPaintWeekdaysText.setTypeface(mTypefaceRobotoCondensed);
        mPaintWeekdaysText.setTextSize(mFontSizeTimeWeekday * mDensity);
        mPaintWeekdaysText.setColor(mTextColorWeekdays);

        mPaintWeekdaysTextSmall = new Paint();
        mPaintWeekdaysTextSmall.setAntiAlias(true);
        mPaintWeekdaysTextSmall.setTypeface(mTypefaceRobotoCondensed);
        // Day numbers use 70 percent of the weekday text size.
        mPaintWeekdaysTextSmall.setTextSize(mFontSizeTimeWeekday * mDensity * 0.7f);
        mPaintWeekdaysTextSmall.setColor(mTextColorWeekdays);

        mPaintWeekdaysTextToday = new Paint();
        mPaintWeekdaysTextToday.setAntiAlias(true);
        mPaintWeekdaysTextToday.setTypeface(mTypefaceRobotoCondensed);
        mPaintWeekdaysTextToday.setTextSize(mFontSizeTimeWeekday * mDensity);
        mPaintWeekdaysTextToday.setColor(mTextColorToday);

        mPaintWeekdaysTextTodaySmall = new Paint();
        mPaintWeekdaysTextTodaySmall.setAntiAlias(true);
        mPaintWeekdaysTextTodaySmall.setTypeface(mTypefaceRobotoCondensed);
        mPaintWeekdaysTextTodaySmall.setTextSize(mFontSizeTimeWeekday * mDensity * 0.7f);
        mPaintWeekdaysTextTodaySmall.setColor(mTextColorToday);

        mPaintDivider = new Paint();
        mPaintDivider.setAntiAlias(true);
        mPaintDivider.setStyle(Paint.Style.FILL);
        mPaintDivider.setColor(mWidgetProperties.getColorDivider());

        mPaintCurrentTimeLine = new Paint();
        mPaintCurrentTimeLine.setAntiAlias(true);
        mPaintCurrentTimeLine.setStyle(Paint.Style.FILL);
        mPaintCurrentTimeLine.setColor(mWidgetProperties.getColorTimeline());
    }

    /**
     * Assigns item columns through EventUtil, passing the minimum event duration in milliseconds.
     * Example: a 39 px minimum height at 1.0 px per minute is 39 minutes, or 2,340,000 ms.
     */
    protected void computeEventPositions(boolean setSizesForNonAllDayOnly, boolean modifySize) {
        EventUtil.computePositions(mItems, Math.round(mEventMinHeightDefault / mHeightPerMinute * 60000F), setSizesForNonAllDayOnly, modifySize);

        // reset the columns of these multi-day duplicates so they take the column of a previous day later
        for (BaseItem e : mItems) {
            // Affected are all-day duplicates, and timed duplicates spanning days whose original
            // start is more than a day before this copy.
            if (e.isMultiDayDuplicate() && (e.isAllDay() || (e.getMultiDayOriginalStartDay() < e.getStartDay() - 1 && e.getStartDay() != e.getEndDay()))) {
                e.setMaxColumns(0);
            }
        }
    }

    /**
     * Finds the first item shown in range, then counts all-day rows among in-range shown items.
     * Example: with 2 allowed lines and 5 columns it reserves 3 lines, 2 full rows and one
     * overflow line. A null item list gives zero rows.
     */
    protected void computeMaxColumnAllDayEvents() {
        if (mItems == null) {
            mMaxColumnAllDayEvents = 0;
            return;
        }

        int index = 0;

        while (index < mShownItemListSize) {
            BaseItem event = mItems.get(index);

            // Items are grouped by start day, so the scan stops at the first one in range.
            if (event.getStartDay() >= mJulianFirstDay) {
                break;
            }

            index++;
        }

        mIndexFirstVisibleEvent = index;

        int maxColumn = 0;

        if (index < mShownItemListSize) {
            while (index < mShownItemListSize) {
                BaseItem event = mItems.get(index);

                // Later items start after the shown range and cannot add rows.
                if (event.getStartDay() > mJulianLastDay) {
                    break;
                }

                if (event.drawAsAllDay()) {
                    // A duplicate with no columns takes its column from an earlier copy with the
                    // same id.
                    if (event.getMaxColumns() == 0) {
                        computeMultiDayDuplicateColumn(event, 1, index);
                    }

                    maxColumn = Math.max(maxColumn, event.getColumn() + 1);
                }

                index++;
            }
        }

        mMaxColumnAllDayEvents = maxColumn;
        mCurrentLinesAllDayEvents = mMaxColumnAllDayEvents;

        // Expanded shows up to 11 lines, collapsed with 0 allowed lines shows none, otherwise
        // allowed lines plus one.
        if (mShowAllDayExpanded) {
            mCurrentLinesAllDayEvents = Math.min(mMaxFullAllDayLinesExpanded + 1, mCurrentLinesAllDayEvents);
        } else if (mMaxFullAllDayLinesNotExpanded == 0) {
            mCurrentLinesAllDayEvents = 0;
        } else {
            mCurrentLinesAllDayEvents = Math.min(mMaxFullAllDayLinesNotExpanded + 1, mCurrentLinesAllDayEvents);
        }
    }

    protected void calculcateAllDayHeight() {
        // Example: 3 lines at height 30 with padding 5 give 3 × 35 + 5 = 110 px, the extra padding
        // closing the last row.
        mHeightAllDayArea = (float) mCurrentLinesAllDayEvents * (mAllDayEventHeight + mPaddingAllDayEvent);

        if (mHeightAllDayArea > 0) {
            mHeightAllDayArea += mPaddingAllDayEvent;
        }
    }

    /**
     * Computes the grid geometry from the final content size: divider paddings on the left and
     * top, column width, cell rectangles, arrow size and overlap indent.
     */
    protected void calculateDrawingParameters() {
        mContentDividerPaddingLeft = 0;
        int widthContent = mWidthContent;

        if (mWidgetProperties.isShowTimeBar() && mWidthLeft > 0 && mHeightContent > 0) {
            mShowTimeBar = true;
            mContentDividerPaddingLeft = mCellPadding;
            widthContent -= mContentDividerPaddingLeft;
        }

        mHeightContentWithoutDividerPadding = mHeightContent;
        mContentDividerPaddingTop = 0;

        // A top divider gap appears whenever anything sits above the grid.
        if (mShowWeekdayBar || mShowDateHeader || mHeightAllDayArea > 0) {
            mContentDividerPaddingTop = mCellPadding;
            mHeightContentWithoutDividerPadding -= mContentDividerPaddingTop;
        }

        if (mShowButtonFooter) {
            mHeightContentWithoutDividerPadding -= mCellPadding;
        }

        // Example: 700 px, 7 days and padding 4 give (700 − 24) / 7 = 96 px per column.
        mCellWidthWhole = (widthContent - (mCellPadding * (mNumberOfDayToShow - 1))) / mNumberOfDayToShow;
        float[][][] cells = getGridCellDimensions(mCellPadding, widthContent, mHeightContentWithoutDividerPadding, mNumHours, mNumberOfDayToShow);
        mCellsTopBottoms = cells[0];
        mCellLeftRights = cells[1];

        // Cells from the superclass helper start at 0, so they are shifted past the time bar
        // divider and below the top divider.
        if (mContentDividerPaddingLeft > 0) {
            for (int i = 0; i < mCellLeftRights.length; i++) {
                mCellLeftRights[i][0] += mContentDividerPaddingLeft;
                mCellLeftRights[i][1] += mContentDividerPaddingLeft;
            }
        }

        if (mContentDividerPaddingTop > 0) {
            for (int i = 0; i < mCellsTopBottoms.length; i++) {
                mCellsTopBottoms[i][0] += mContentDividerPaddingTop;
                mCellsTopBottoms[i][1] += mContentDividerPaddingTop;
            }
        }

        mTriangleHeight = mResources.getDimension(R.dimen.month_bars_triangle_height);
        // Arrows are twice as wide as they are tall.
        mTriangleWidth = mTriangleHeight * 2;
        mPaddingTriangle = mResources.getDimension(R.dimen.week_triangle_padding);

        mIndentOverlapping = mCellWidthWhole / 4F;
    }

    /**
     * Fits hour labels into one hour row. When the label does not fit, its size is first estimated
     * then shrunk by 64/75 up to five times; if the result is still smaller than the 5-unit
     * fallback, labels are hidden. A row that only fits the fallback drops padding; a smaller row
     * clears the paint. Ample rows double the padding.
     */
    private void calculateTextSizeForHourText() {
        mTextHourPaddingTop = mDp;

        // Both operands are integers, so the row height is floored, e.g. 605 / 10 gives 60.
        float height = mHeightContentWithoutDividerPadding / mNumHours;
        mDrawHourTexts = true;

        if (mPaintHoursText.getFontSpacing() + mTextHourPaddingTop * 2 > height) {
            mPaintHoursText.setTextSize(5 * mDensity);
            float defaultHeight = mPaintHoursText.getFontSpacing();

            if (height > defaultHeight + mTextHourPaddingTop * 2) {
                // Example: row 20 px, padding 2, mDp 2, density 2: ((20 − 4) × 64 / 75 − 2) / 2 =
                // 5.8, rounded to 6.
                mFontSizeTimeWeekday = Math.round(((height - mTextHourPaddingTop * 2) * 64F / 75F - mDp) / mDensity);
                mPaintHoursText.setTextSize(mFontSizeTimeWeekday * mDensity);

                int count = 0;

                while (mPaintHoursText.getFontSpacing() + mTextHourPaddingTop * 2 > height && count < 5) {
                    mFontSizeTimeWeekday = (mFontSizeTimeWeekday * 64) / 75;
                    mPaintHoursText.setTextSize(mFontSizeTimeWeekday * mDensity);
                    count++;
                }

                // Even after shrinking, a label smaller than the fallback is not worth drawing.
                if (mPaintHoursText.getFontSpacing() < defaultHeight) {
                    mDrawHourTexts = false;
                }
            } else if (height >= defaultHeight) {
                mFontSizeTimeWeekday = 5;
                mPaintHoursText.setTextSize(mFontSizeTimeWeekday * mDensity);
                mTextHourPaddingTop = 0;
            } else {
                // A null paint is what drawTimebarText checks to skip labels.
                mPaintHoursText = null;
            }
        } else if (height > mPaintHoursText.getFontSpacing() + mTextHourPaddingTop * 4) {
            mTextHourPaddingTop = mDp * 2;
        }
    }

    /**
     * Paints one label per visible hour in the left bar and makes the bar toggle the full-day
     * timeline; in measuring mode or without width or height the bar is hidden.
     */
    protected void drawTimebarText(boolean justMeasureTimeLabelHeight) {
        if (mWidthLeft > 0 && mHeightContent > 0 && !justMeasureTimeLabelHeight) {
            mViews.setViewVisibility(R.id.appwidget_layout_timebar, View.VISIBLE);
            mViews.setInt(R.id.appwidget_layout_timebar, "setBackgroundColor", mWidgetProperties.getColorWeekBGTimeline());

            if (mDrawHourTexts && mPaintHoursText != null) {
                Bitmap bitmapTimebar = Bitmap.createBitmap(mWidthLeft, mHeightContent, Bitmap.Config.ARGB_8888);

                if (bitmapTimebar != null) {
                    Canvas canvAM = new Canvas(bitmapTimebar);
                    int widthAM;
                    int heightAM;

                    mPaintHoursText.getTextBounds("88", 0, 2, mRect);

                    widthAM = mRect.width();
                    heightAM = mRect.height();
                    // Labels are centred on the width of a two-digit sample.
                    int x_AM = (mWidthLeft - widthAM) / 2;
                    int j = 0;

                    for (int k = mDayStarts; k < mDayEnds; k++) {
                        int hour;

                        if (mIs24HourFormat) {
                            hour = k;
                        } else {
                            // Example in 12-hour mode: 13 becomes 1 and 0 becomes 12.
                            hour = k % 12;
                        }

                        if (!mIs24HourFormat && hour == 0) {
                            hour = 12;
                        }

                        // Baseline sits the label height plus padding below the top of its row.
                        int topY = (int) (mCellsTopBottoms[j][0] + heightAM + mTextHourPaddingTop);
                        // Left-to-right labels are zero-padded, "8" becomes "08"; right-to-left
                        // labels use language-specific digits without padding.
                        String textHour = mRightToLeftLayout ? Util.getLanguageSpecificDigit(hour) : hour < 10 ? "0" + Integer.toString(hour) : Integer.toString(hour);
                        canvAM.drawText(textHour, x_AM, topY, mPaintHoursText);

                        j++;
                    }

                    mViews.setImageViewBitmap(R.id.appwidget_layout_timebar_canvas, bitmapTimebar);
                }
            }

            if (!mShowPreviewVersion) {
                Intent intent = new Intent(mContext, WidgetProvider.class);
                intent.putExtra("appwidget.intent.update.appwidget.ids", new int[]{mAppWidgetId});
                // The click flips the timeline expansion and keeps the shown day.
                intent.putExtra("appwidget.factory.intent.extra.expand.timeline", !mShowTimeLineExpanded);
                intent.putExtra("appwidget.factory.intent.extra.timestamp", mCurrentDayAt1200InMillis);
                intent.setAction("appwidget.factory.intent.action.week.expand.time");
                intent.putExtra("appwidget.factory.intent.extra.widget.type.ordinal", mWidgetProperties.getWidgetType().ordinal());
                PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, ++mRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                mViews.setOnClickPendingIntent(R.id.appwidget_layout_timebar_canvas, pendingIntent);
            }
        } else {
            mViews.setViewVisibility(R.id.appwidget_layout_timebar, View.GONE);
        }
    }

    /**
     * Searches backwards from index for an earlier item with the same id that already has columns,
     * copies its column, and sets maxColumns to length so the item is not searched again. With no
     * match the item keeps zero columns; items with a null id are skipped.
     */
    private void computeMultiDayDuplicateColumn(BaseItem event, int length, int index) {
        String id = event.getId();

        for (int i = index - 1; i >= 0; i--) {
            if (mItems.get(i).getId() != null && mItems.get(i).getId().equals(id) && mItems.get(i).getMaxColumns() != 0) {
                event.setColumn(mItems.get(i).getColumn());
                event.setMaxColumns(length);
                return;
            }
        }
    }

    /**
     * Rows of full bars to draw before the overflow line. Example with 2 allowed lines: exactly 3
     * columns give 3 rows and no overflow; 5 columns give 2 rows plus the overflow line.
     */
    private int getMaxSlot() {
        int max = mShowAllDayExpanded ? mMaxFullAllDayLinesExpanded : mMaxFullAllDayLinesNotExpanded;
        return mMaxColumnAllDayEvents == max + 1 ? max + 1 : max;
    }

    /**
     * Walks the days with one cursor over the grouped items and draws each day's group, then the
     * current-time line on top. With no items only the time line is drawn.
     */
    private void drawNonAllDayEvents() {
        if (mItemListSize > 0) {
            int cursor = mIndexFirstVisibleEvent;
            int currJulianDay = mJulianFirstDay;

            for (int j = 0; j < mNumberOfDayToShow; j++) {
                int j2 = j;

                // advance cursor until it has reached currJulianDay
                while (cursor < mItemListSize && mItems.get(cursor).getStartDay() < currJulianDay) {
                    cursor++;
                }

                if (cursor < mItemListSize) {
                    int cursor_next = cursor;

                    // cursor_next ends on the last item of this day, so cursor..cursor_next is the
                    // day's group, all-day items included; drawEventsForDay skips those.
                    while (cursor_next < mItemListSize && mItems.get(cursor_next).getStartDay() == currJulianDay) {
                        cursor_next++;
                    }
                    cursor_next--;

                    if (cursor <= cursor_next) {
                        if (mRightToLeftLayout) {
                            j2 = mNumberOfDayToShow - j - 1;
                        }

                        drawEventsForDay(j2, cursor, cursor_next, currJulianDay == mJulianToday);
                        cursor = cursor_next + 1; // right to begin at the next day
                    }
                }

                // The time line is drawn after the day's events so it lies above them.
                if (currJulianDay == mJulianToday) {
                    int j3 = j;

                    if (mRightToLeftLayout) {
                        j3 = mNumberOfDayToShow - j - 1;
                    }

                    drawCurrentTimeLine(j3);
                }

                ++currJulianDay;
            }
        } else {
            int currJulianDay = mJulianFirstDay;

            for (int j = 0; j < mNumberOfDayToShow; j++) {
                if (currJulianDay == mJulianToday) {
                    int j2 = j;

                    if (mRightToLeftLayout) {
                        j2 = mNumberOfDayToShow - j - 1;
                    }

                    drawCurrentTimeLine(j2);
                }

                ++currJulianDay;
            }
        }
    }

    /**
     * Draws a thin bar at the current time in the given column when the time lies strictly inside
     * the visible range. It moves mCalendar to the current moment, so later readers of mCalendar
     * see that time. Example: range from 8:00, now 10:30, 1 px per minute gives a bar from 149 to
     * 153 px at density 2.
     */
    private void drawCurrentTimeLine(int j) {
        mCalendar.setTimeInMillis(System.currentTimeMillis());
        int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = mCalendar.get(Calendar.MINUTE);
        int timeMinutes = hour * 60 + minute;

        if (timeMinutes > mDayStartMinute && timeMinutes < mDayEndMinute) {
            float topY = (timeMinutes - mDayStartMinute) * mHeightPerMinute;
            float bottomY = topY + mDensity + 1;
            mCanvasContent.drawRect(mCellLeftRights[j][0], topY - 1, mCellLeftRights[j][1], bottomY, mPaintCurrentTimeLine);
        }
    }

    /**
     * The show flags stay false when no item of this day fell above or below the visible hours.
     * The arrows are drawn after all items so they lie on top.
     */
    private void drawEventsForDay(int j, int effStart, int effEnd, boolean draw) {
        // -1 and false mean no item of this day has fallen outside the visible hours yet.
        mColorTriangleTop = -1;
        mColorTriangleBottom = -1;
        mShowTriangleTop = false;
        mShowTriangleBottom = false;

        for (int k = effStart; k <= effEnd; k++) {
            BaseItem event = mItems.get(k);

            if (!event.drawAsAllDay()) {
                drawOneEvent(event, j, draw);
            }
        }

        if (mShowTriangleTop && mShowArrowsToOutOfSightEvents) {
            // Arrows sit in the column's right corner, or its left corner in right-to-left
            // layouts.
            float leftX = mRightToLeftLayout ? mCellLeftRights[j][0] + mPaddingTriangle : mCellLeftRights[j][1] - mTriangleWidth - mPaddingTriangle;
            drawTriangle(leftX, mPaddingTriangle, mColorTriangleTop, false);
        }

        if (mShowTriangleBottom && mShowArrowsToOutOfSightEvents) {
            float leftX = mRightToLeftLayout ? mCellLeftRights[j][0] + mPaddingTriangle : mCellLeftRights[j][1] - mTriangleWidth - mPaddingTriangle;
            // The bottom arrow is measured from the grid height without divider paddings.
            float topY = mHeightContentWithoutDividerPadding - mTriangleHeight - mPaddingTriangle;
            drawTriangle(leftX, topY, mColorTriangleBottom, true);
        }
    }

    /**
     * Builds a closed triangle from leftX and topY with the arrow width and height, pointing down
     * or up, fills it in the given colour and outlines it in black.
     */
    private void drawTriangle(float leftX, float topY, int color, boolean downArrow) {
        Path path = new Path();

        if (downArrow) {
            path.moveTo(leftX, topY);
            path.lineTo(leftX + mTriangleWidth, topY);
            path.lineTo(leftX + (mTriangleWidth / 2), topY + mTriangleHeight);
        } else {
            path.moveTo(leftX, topY + mTriangleHeight);
            path.lineTo(leftX + mTriangleWidth, topY + mTriangleHeight);
            path.lineTo(leftX + (mTriangleWidth / 2), topY);
        }

        path.close();
        mPaintRect.setColor(color);
        mCanvasContent.drawPath(path, mPaintRect);

        mPaintRectBorder.setColor(Color.BLACK);
        mCanvasContent.drawPath(path, mPaintRectBorder);
    }

    /**
     * Draws one timed item in column j: items fully outside the visible hours only feed the arrow
     * state; others get a rectangle, optional checkbox and emoticon, and clipped text. mRect
     * becomes the text area and is changed step by step, so the order below matters.
     */
    private void drawOneEvent(BaseItem event, int j, boolean drawToday) {
        int start = event.getStartMinute();
        int end = event.getEndMinute();

        // A duplicate continuing from an earlier day starts at midnight.
        if (event.isMultiDayDuplicate()) {
            start = 0;
        }

        // An item that ends on a later day is drawn to the end of this day.
        if (event.getEndDay() > event.getStartDay()) {
            end = 24 * 60;
        }

        if (end <= mDayStartMinute) {
            // time in list before the starttime, draw triangle on top
            if (!mShowTriangleTop || mColorTriangleTop == event.getColor()) {
                mColorTriangleTop = event.getColor();
            } else {
                mColorTriangleTop = mColorTriangleDefault;
            }
            mShowTriangleTop = true;

            return;
        } else if (start >= mDayEndMinute) {
            // time in list after the end, draw triangle at bottom
            if (!mShowTriangleBottom || mColorTriangleBottom == event.getColor()) {
                mColorTriangleBottom = event.getColor();
            } else {
                mColorTriangleBottom = mColorTriangleDefault;
            }
            mShowTriangleBottom = true;

            return;
        }

        float cellWidth = mCellLeftRights[j][1] - mCellLeftRights[j][0];
        int left;
        int right;
        int slotWidth;
        int cols = event.getMaxColumns();

        // A lone item fills the whole column.
        if (cols == 1) { // only column, use whole width of the cells
            left = Math.round(mCellLeftRights[j][0]);
            right = Math.round(mCellLeftRights[j][1]);
        } else {
            int col = event.getColumn();

            // Overlapping mode indents each column by a quarter of the cell, e.g. column 2 of a 96
            // px cell starts 48 px in; right-to-left layouts indent from the right.
            if (mOverlappingItemsMode) {
                left = mRightToLeftLayout ? Math.round(mCellLeftRights[j][0]) : Math.round(mCellLeftRights[j][0] + col * mIndentOverlapping);
                right = mRightToLeftLayout ? Math.round(mCellLeftRights[j][1] - col * mIndentOverlapping) : Math.round(mCellLeftRights[j][1]);
            } else {
                // Side-by-side mode splits the cell with 2 px gaps, e.g. 96 px and 3 columns give
                // (96 − 4) / 3 = 31 px slots, with the last slot reaching the cell edge.
                slotWidth = Math.round((cellWidth - (cols - 1) * 2) / cols);

                if (mRightToLeftLayout) {
                    right = Math.round(mCellLeftRights[j][1] - col * (slotWidth + 2));
                    left = col == cols - 1 ? Math.round(mCellLeftRights[j][0]) : right - slotWidth;

                } else {
                    left = Math.round(mCellLeftRights[j][0] + col * (slotWidth + 2));
                    right = col == cols - 1 ? Math.round(mCellLeftRights[j][1]) : left + slotWidth;
                }
            }
        }

        int topY;

        if (event.isMultiDayDuplicate()) {
            topY = 0;
        } else if (start % 60 == 0 && start > mDayStartMinute && start < mDayEndMinute) {
            topY = Math.round(mCellsTopBottoms[start / 60 - mDayStarts][0]);
        } else {
            topY = Math.round((start - mDayStartMinute) * mHeightPerMinute) + mContentDividerPaddingTop;
        }

        int bottomY;

        if (event.getEndDay() > event.getStartDay()) {
            // Items that continue to a later day run to the end of the visible range.
            bottomY = Math.round(mDayEndMinute * mHeightPerMinute);
        } else {
            // Ends on a whole hour snap to the bottom of the previous row, e.g. 11:00 from an 8:00
            // start uses the bottom of row 2; ends at or before the range start give 0.
            if (end % 60 == 0 && end < mDayEndMinute && end / 60 > mDayStarts) {
                bottomY = Math.round(mCellsTopBottoms[end / 60 - mDayStarts - 1][1]);
            } else if (end > mDayStartMinute) {
                bottomY = Math.round((end - mDayStartMinute) * mHeightPerMinute);
            } else {
                bottomY = 0;
            }
        }

        // events starting at the very top are moved below the divider
        if (topY == 0 && (mMaxFullAllDayLinesNotExpanded == 0 && !mShowAllDayExpanded || mHeightAllDayArea == 0)) {
            topY = mContentDividerPaddingTop;
        }

        // Short items are stretched to the minimum height so their text stays readable.
        if (bottomY > 0 && (bottomY - topY) < mEventMinHeight) {
            bottomY = topY + mEventMinHeight;
        }

        // With a footer, items may not reach below the grid's bottom divider.
        if (mWidgetProperties.getShowPrevNextList() == 3) {
            bottomY = Math.min(mHeightContentWithoutDividerPadding + mContentDividerPaddingTop, bottomY);
        }

        //if the event is completely outside of the visible area, we don't have to draw this event
        if (bottomY <= 0 || topY >= mHeightContentWithoutDividerPadding) {
            return;
        }

        // Tasks, and events with availability 1 when status is indicated, are drawn hollow, so
        // their text uses the colour for a blank background; other events get black or white.
        if (event instanceof Task) {
            mPaintItemTitle.setColor(event.getTextColorOnBlankBg());
        } else {
            if (((Event) event).getAvailability() == 1 && mIndicateStatus) {
                mPaintItemTitle.setColor(event.getTextColorOnBlankBg());
            } else {
                setTextPaintColor(mPaintItemTitle, event);
            }
        }

        // Text area is the rectangle inset by padding and stroke; the top is pulled up by the
        // font's spare spacing so glyph tops align with the box.
        mRect.set(Math.round(left + mTextPadding + mStrokeWidth),
                Math.round(topY - mTextPaddingReduceVertical + mTextPadding + mStrokeWidth),
                Math.round(right - mTextPadding - mStrokeWidth),
                Math.round(bottomY + mTextLayoutExtraSpace - mTextPadding - mStrokeWidth));

        StaticLayout textLayout;

        if (!mShowStartTime || (bottomY - topY) >= mEventMinHeightTwoLines) {
            // Text starting above the canvas is moved to the top when enough remains, otherwise
            // the text area is kept at its minimum height above the bottom.
            if (mRect.top < 0 && mRect.bottom - 0 > mEventMinVerticalTextAreaBeforeScroll) {
                mRect.top = 0;
            } else if (mRect.top < 0) {
                mRect.top = Math.round(mRect.bottom - mEventMinVerticalTextAreaBeforeScroll);
            }

            textLayout = getEventLayout(event, mPaintItemTitle, mRect, mRect.width(), false);
        } else {
            // Items too short for two lines lay out time and title on one line. Left-to-right
            // layouts lay out on a much wider area and clip later, while the original width still
            // decides whether the time fits.
            if (mRightToLeftLayout) {
                textLayout = getEventLayout(event, mPaintItemTitle, mRect, mRect.width(), true);
            } else {
                //to show also the beginning time of the event, the text may go out of box
                int extraRightSpace = mWidth * 5;
                mRect.right += extraRightSpace;
                textLayout = getEventLayout(event, mPaintItemTitle, mRect, mRect.width() - extraRightSpace, true);
                mRect.right -= extraRightSpace;
            }
        }

        // Rounding can leave no width; nothing is drawn then.
        if (right <= left) {
            return;
        }

        // draw color
        boolean drawCheckbox;
        Drawable checkbox;

        if (event instanceof Task) {
            boolean useBlack = false;

            if (mEventTextColorAlwaysBlack || (mAdjustItemTextColor && !event.getTextColorOnColoredBgIsWhite())) {
                useBlack = true;
            }

            // A text colour that differs from the item colour gets a newly tinted checkbox;
            // otherwise the prepared black or white box is used.
            if (event.getTextColorOnBlankBg() != event.getColor()) {
                checkbox = new BitmapDrawable(mResources, Util.colorizeDrawable(((Task) event).isStatus() ? mTaskActiveCheckboxWhite : mTaskInactiveCheckboxWhite, event.getTextColorOnBlankBg(), 0, 0));
            } else if (useBlack) {
                checkbox = ((Task) event).isStatus() ? mTaskActiveCheckboxBlack : mTaskInactiveCheckboxBlack;
            } else {
                checkbox = ((Task) event).isStatus() ? mTaskActiveCheckboxWhite : mTaskInactiveCheckboxWhite;
            }

            // A checkbox is drawn only when it fits inside the padded width.
            drawCheckbox = right - left - (2 * mTextPadding) > mTaskCheckBoxSize;

        } else {
            drawCheckbox = false;
            checkbox = null;
        }

        if (drawCheckbox && event instanceof Task) {
            // Indented tasks in overlapping mode get a one-pixel frame in the text colour over the
            // column's own background, so they stand out from the item beneath.
            if ((mOverlappingItemsMode) && cols > 1 && event.getColumn() > 0) {
                mPaintRect.setColor(event.getTextColorOnBlankBg());
                mCanvasContent.drawRect(
                        left,
                        topY,
                        right,
                        bottomY + mTaskLine,
                        mPaintRect);

                mPaintRect.setColor(Util.setAlphaOfColor(mBackgroundColors[j], 255));
                mCanvasContent.drawRect(
                        left + 1,
                        topY + 1,
                        right - 1,
                        bottomY + mTaskLine - 1,
                        mPaintRect);
            }

            // Tasks show only a bar at the top in their text colour, not a filled rectangle.
            mPaintRect.setColor(event.getTextColorOnBlankBg());
            mCanvasContent.drawRect(
                    left,
                    topY,
                    right,
                    topY + mTaskLine,
                    mPaintRect);
        } else if (event instanceof Event && ((Event) event).getAvailability() == 1 && mIndicateStatus) {
            // Events with availability 1 are drawn as a frame one stroke wide, filled with the
            // column background or today's colour.
            mPaintRect.setColor(event.getTextColorOnBlankBg());
            mCanvasContent.drawRect(
                    left,
                    topY,
                    right,
                    bottomY,
                    mPaintRect);

            mPaintRect.setColor(Util.setAlphaOfColor(
                    (drawToday && mIsWeekWidget ? mWidgetProperties.getColorBackgroundToday() : mBackgroundColors[j]), 255));
            mCanvasContent.drawRect(
                    left + mStrokeWidth,
                    topY + mStrokeWidth,
                    right - mStrokeWidth,
                    bottomY - mStrokeWidth,
                    mPaintRect);
        } else {
            if (mOverlappingItemsMode && cols > 1 && event.getColumn() > 0) {
                // Indented events get a border: fill, overdraw with the border paint, then refill
                // one pixel inside.
                mPaintRect.setColor(event.getColor());
                mCanvasContent.drawRect(
                        left,
                        topY,
                        right,
                        bottomY,
                        mPaintRect);
                mCanvasContent.drawRect(
                        left,
                        topY,
                        right,
                        bottomY,
                        mPaintOverlappingBorder);

                mCanvasContent.drawRect(
                        left + 1,
                        topY + 1,
                        right - 1,
                        bottomY - 1,
                        mPaintRect);
            } else {
                mPaintRect.setColor(event.getColor());
                mCanvasContent.drawRect(
                        left,
                        topY,
                        right,
                        bottomY,
                        mPaintRect);
            }
        }

        int e_icon = 0;

        if (mShowEmoticon && event instanceof Event) {
            e_icon = ((Event) event).getEmoticon();
        } else if (mShowEmoticon && event instanceof Task) {
            e_icon = ((Task) event).getEmoticon();
        }

        boolean drawEmoticon;
        if (e_icon != 0 && textLayout != null) {
            // An emoticon needs room for the time plus the icon on multi-line layouts, or for the
            // time plus one character on single-line ones.
            if (textLayout.getLineCount() != 1 && mRect.width() >= mTimeTextWidth + mEmoticonSize) {
                drawEmoticon = true;
            } else if (textLayout.getLineCount() == 1 && mRect.width() >= mTimeTextWidth + mTextMinWidth) {
                drawEmoticon = true;
            } else {
                drawEmoticon = false;
            }
        } else {
            drawEmoticon = false;
        }

        boolean drawText = true;

        //draw both: emoticon and checkbox, if too small: only checkbox, too small for checkbox,
        // only emoticon or too small for both: nothing
        if (drawEmoticon && drawCheckbox) {
            // Text is dropped when checkbox, emoticon and padding leave less than one character's
            // width.
            if (right - left - mTaskCheckBoxSize - mEmoticonSize - mTextPadding < mTextMinWidth) {
                drawText = false;
            }

            // Icons align with the bottom of the text area: top plus the text area height minus
            // the checkbox size.
            int topEmoticon = mRect.top + (mRect.bottom - mRect.top - mTaskCheckBoxSize);
            int leftEmoticon = mRightToLeftLayout ? mRect.right - mTaskCheckBoxSize : mRect.left;
            int startOffsetEmoticon2 = leftEmoticon;

            // When no text is drawn the icon is moved to the centre of the text area.
            if (!drawText) {
                if (mRightToLeftLayout) {
                    startOffsetEmoticon2 = (leftEmoticon - (mRect.right - mRect.left - mTaskCheckBoxSize) / 2);
                } else {
                    startOffsetEmoticon2 = (leftEmoticon + (mRect.right - mRect.left - mTaskCheckBoxSize) / 2);
                }
            }

            // The checkbox is tinted with the text colour chosen above.
            Drawable drawable = new BitmapDrawable(mResources, Util.colorizeDrawable(checkbox, mPaintItemTitle.getColor(), 0, 0));
            drawable.setBounds(startOffsetEmoticon2, topEmoticon, startOffsetEmoticon2 + mTaskCheckBoxSize, topEmoticon + mTaskCheckBoxSize);
            drawable.draw(mCanvasContent);

            int w_i = mEmoticonSize;
            int h_i = mEmoticonSize;

            // Emoticons scale with the time or title font percentage, e.g. 36 px at 80 is 28 px
            // after the narrowing to int.
            if (mShowStartTime) {
                h_i *= (mWidgetProperties.getFontSizeTime() / 100f);
                w_i *= (mWidgetProperties.getFontSizeTime() / 100f);
            } else {
                h_i *= (mWidgetProperties.getFontSizeTitle() / 100f);
                w_i *= (mWidgetProperties.getFontSizeTitle() / 100f);
            }

            // The icon may not be taller than the text area.
            if (h_i > mRect.height()) {
                h_i = mRect.height();
            }

            int highEmoticon = topEmoticon + h_i;
            // The emoticon sits one emoticon width after the checkbox, or before it in
            // right-to-left layouts.
            int temp = mRightToLeftLayout ? (int) (startOffsetEmoticon2 - (mTextPadding + w_i)) : startOffsetEmoticon2 + mEmoticonSize;

            Drawable iconDrawable = ContextCompat.getDrawable(mContext, e_icon);
            iconDrawable.setBounds(temp, topEmoticon, temp + w_i, highEmoticon);
            iconDrawable.draw(mCanvasContent);
        } else {
            if (drawCheckbox) {
                if (right - left - mTaskCheckBoxSize - mTextPadding < mTextMinWidth) {
                    drawText = false;
                }

                int topCheckBox = mRect.top + (mRect.bottom - mRect.top - mTaskCheckBoxSize);
                int leftCheckBox = mRightToLeftLayout ? mRect.right - mTaskCheckBoxSize : mRect.left;
                int startOffsetCheckBox = leftCheckBox;

                if (!drawText) {
                    if (mRightToLeftLayout) {
                        startOffsetCheckBox = (leftCheckBox - (mRect.right - mRect.left - mTaskCheckBoxSize) / 2);
                    } else {
                        startOffsetCheckBox = (leftCheckBox + (mRect.right - mRect.left - mTaskCheckBoxSize) / 2);
                    }
                }

                Drawable drawable = new BitmapDrawable(mResources, Util.colorizeDrawable(checkbox, mPaintItemTitle.getColor(), 0, 0));
                drawable.setBounds(startOffsetCheckBox, topCheckBox, startOffsetCheckBox + mTaskCheckBoxSize, topCheckBox + mTaskCheckBoxSize);
                drawable.draw(mCanvasContent);
            } else if (drawEmoticon) {
                int w_i = mEmoticonSize;
                int h_i = mEmoticonSize;

                if (mShowStartTime) {
                    h_i *= (mWidgetProperties.getFontSizeTime() / 100f);
                    w_i *= (mWidgetProperties.getFontSizeTime() / 100f);
                } else {
                    h_i *= (mWidgetProperties.getFontSizeTitle() / 100f);
                    w_i *= (mWidgetProperties.getFontSizeTitle() / 100f);
                }

                if (h_i > mRect.height()) {
                    h_i = mRect.height();
                }

                if (right - left - w_i - mTextPadding < mTextMinWidth) {
                    drawText = false;
                }

                // Without a checkbox the emoticon is lowered by the padding once per text line.
                int topEmoticon2 = mRect.top + mEmoticonPaddingTop * textLayout.getLineCount();
                int leftEmoticon2 = mRightToLeftLayout ? mRect.right - w_i : mRect.left;
                int startOffsetEmoticon = leftEmoticon2;

                if (!drawText) {
                    if (mRightToLeftLayout) {
                        startOffsetEmoticon = (leftEmoticon2 - (mRect.right - mRect.left - w_i) / 2);
                    } else {
                        startOffsetEmoticon = (leftEmoticon2 + (mRect.right - mRect.left - w_i) / 2);
                    }
                }

                int highEmoticon2 = topEmoticon2 + h_i;
                Drawable iconDrawable = ContextCompat.getDrawable(mContext, e_icon);
                iconDrawable.setBounds(startOffsetEmoticon, topEmoticon2, startOffsetEmoticon + w_i, highEmoticon2);
                iconDrawable.draw(mCanvasContent);
            } else if (!(event instanceof Task) && right - left - (2 * mTextPadding) >= mTextMinWidth) {
                int diff = bottomY - topY;

                if (diff - (2 * mTextPadding) >= mTextMinHeight && diff >= mEventMinHeight) {
                    drawText = true;
                } else {
                    drawText = false;
                }
            } else {
                drawText = false;
            }
        }

        // draw title and location
        if (textLayout != null && drawText) {
            if (event instanceof Task) {
                // Task text starts below the top bar, and in left-to-right layouts after the
                // icons.
                mRect.top += mTaskLine;

                if (drawCheckbox && drawEmoticon && !mShowStartTime) {
                    // Use both
                    if (mRightToLeftLayout) {
                        mRect.left -= mEmoticonSize + mEmoticonPaddingTop + mTextPadding + mTaskCheckBoxSize;
                    } else {
                        mRect.left += mEmoticonSize + mEmoticonPaddingTop + mTextPadding + mTaskCheckBoxSize;
                    }
                } else {
                    // Use only one
                    if (drawCheckbox) {
                        if (mRightToLeftLayout) {
                            mRect.left -= mTaskCheckBoxSize + mTextPadding;
                        } else {
                            mRect.left += mTaskCheckBoxSize + mTextPadding;
                        }
                    }
                }
            }

            if (event instanceof Event && drawEmoticon && !mShowStartTime) {
                if (mRightToLeftLayout) {
                    mRect.left -= mEmoticonSize + mEmoticonPaddingTop;
                } else {
                    mRect.left += mEmoticonSize + mEmoticonPaddingTop;
                }
            }

            int width = mRect.right - mRect.left;
            // Events lose half the padding plus the stroke at the bottom so text stays off the
            // border.
            int height = Math.round(mRect.bottom - mRect.top - (event instanceof Task ? 0 : mTextPadding / 2F + mStrokeWidth));
            mCanvasContent.save();

            mCanvasContent.translate(mRect.left, mRect.top);
            // After translating, the clip's left edge moves past icons drawn on the right in
            // right-to-left layouts.
            mRect.left = mRightToLeftLayout && drawCheckbox ? drawEmoticon ? Math.round(2 * mTaskCheckBoxSize + (mTextPadding * 2)) : Math.round(mTaskCheckBoxSize + mTextPadding) : mRightToLeftLayout && drawEmoticon ? Math.round(mEmoticonSize + mTextPadding) : 0;
            mRect.right = width;
            mRect.top = 0;
            mRect.bottom = height;

            mCanvasContent.clipRect(mRect);
            textLayout.draw(mCanvasContent);
            mCanvasContent.restore();
        }
    }

    /**
     * Walks shown items day by day and draws each day's run of all-day items in the top strip. For
     * each day only the leading run is drawn; the scan stops at the first item of that day not
     * drawn as all-day.
     */
    private void drawAllDayEvents() {
        if (mItems != null && mShownItemListSize > 0) {
            int numRows = getMaxSlot();
            int eventIndex = mIndexFirstVisibleEvent;
            int cursor = eventIndex;
            int currJulianDay = mJulianFirstDay;

            for (int j = 0; j < mNumberOfDayToShow; j++) {
                int j2 = j;

                // advance cursor until it has reached currJulianDay
                while (cursor < mShownItemListSize && mItems.get(cursor).getStartDay() < currJulianDay) {
                    cursor++;
                }

                if (cursor < mShownItemListSize) {
                    int cursor_next = cursor;

                    while (cursor_next < mShownItemListSize && mItems.get(cursor_next).getStartDay() == currJulianDay && mItems.get(cursor_next).drawAsAllDay()) {
                        cursor_next++;
                    }

                    if (cursor <= cursor_next - 1) {
                        if (mRightToLeftLayout) {
                            j2 = mNumberOfDayToShow - j - 1;
                        }

                        drawAllDayEventsForDay(j2, cursor, cursor_next - 1, numRows, mNumberOfDayToShow, currJulianDay == mJulianToday);
                    }

                    cursor = cursor_next;
                }

                ++currJulianDay;
            }
        }
    }

    /**
     * Draws all-day items of one day in column j: items in rows below numRows become bars spanning
     * their days, and the rest share the overflow line in equal slots. Duplicates of continuing
     * items are skipped except in the first visible column, where the bar is drawn again from that
     * column.
     */
    private void drawAllDayEventsForDay(int j, int first, int last, int numRows, int numDay, boolean drawToday) {
        for (int k = first; k <= last; k++) {
            BaseItem event = mItems.get(k);

            if (!(!mRightToLeftLayout && j == 0) && !(mRightToLeftLayout && j == mNumberOfDayToShow - 1) && event.isMultiDayDuplicate() && (event.isAllDay() || (event.getMultiDayOriginalStartDay() != event.getStartDay() - 1))) {
                continue;
            }

            if (event.getMaxColumns() == 0) {
                computeMultiDayDuplicateColumn(event, last - first + 1, k);
            }

            int column = event.getColumn();

            if (column < numRows) {
                // Span is capped one past the number of shown days, and the right edge index is
                // clamped to the last column.
                int eventLength = Math.min(getDaysForEvent(event), numDay + 1);
                int paddingLeftRight = 0;
                int paddingRight = 0;

                // All-day items get a gap on the edge where they begin, and on the right when they
                // end inside the shown range.
                if (event.isAllDay()) {
                    if (!event.isMultiDayDuplicate()) {
                        paddingLeftRight = mPaddingAllDayEvent; //gap on the left edge
                    }

                    if (j + eventLength - 1 < numDay) {
                        paddingRight = mPaddingAllDayEvent; //gap on the right edge
                    }
                }

                int height = 1;

                // A lone single-day item of that day takes two rows when the area has room for
                // two.
                if (first == last &&
                        event.getMultiDayOriginalStartDay() == event.getEndDay() && mHeightAllDayArea >= (mAllDayEventHeight + mPaddingAllDayEvent) * 2) {
                    height = 2;
                }

                // Example: column 1, row height 30, padding 5, bar 40, gap 4: top 40 + 4 + 35 + 5
                // = 84, bottom 40 + 4 + 70 = 114; drawOneAllDayEvent trims the bottom padding.
                mRect = new Rect(
                        mRightToLeftLayout ? Math.round(mCellLeftRights[Math.max(j - eventLength + 1, 0)][0]) + paddingRight : Math.round(mCellLeftRights[j][0]) + paddingLeftRight,
                        Math.round(mHeightWeekdayBar + mAllDayDividerPaddingTop + (column) * (mAllDayEventHeight + mPaddingAllDayEvent) + mPaddingAllDayEvent), //top
                        mRightToLeftLayout ? Math.round(mCellLeftRights[j][1]) - paddingLeftRight : Math.round(mCellLeftRights[Math.min(j + eventLength - 1, mCellLeftRights.length - 1)][1]) - paddingRight,
                        Math.round(mHeightWeekdayBar + mAllDayDividerPaddingTop + (column + height) * (mAllDayEventHeight + mPaddingAllDayEvent)) //bottom, one row lower to compensate padding
                );

                drawOneAllDayEvent(event, mRect, false, height == 2, j, drawToday);
            }
        }

        // Items in rows at or beyond numRows are counted and share the overflow line.
        if (mMaxColumnAllDayEvents >= numRows) {
            int leftOverEvents = 0;

            for (int k = first; k <= last; k++) {
                BaseItem event = mItems.get(k);

                if (event.getMaxColumns() == 0) {
                    computeMultiDayDuplicateColumn(event, last - first + 1, k);
                }

                if (event.getColumn() >= numRows) {
                    leftOverEvents++;
                }
            }

            float cellWidth = mCellLeftRights[j][1] - mCellLeftRights[j][0];
            float slotX;
            int k = 0;
            float slotWidth;

            if (leftOverEvents > 0) {
                // Example: a 96 px cell with 3 leftovers gives 32 px slots, and every slot after
                // the first starts 1 px later.
                slotWidth = (cellWidth / leftOverEvents);

                for (; first <= last; first++) {
                    BaseItem event = mItems.get(first);

                    if (event.getColumn() < numRows || !event.drawAsAllDay()) {
                        continue;
                    }

                    slotX = k * slotWidth;
                    int leftPadding = k > 0 ? 1 : 0;
                    mRect = new Rect(
                            mRightToLeftLayout ? Math.round(mCellLeftRights[j][1] - slotX - slotWidth + 0) :
                                    Math.round(mCellLeftRights[j][0] + slotX + leftPadding),
                            Math.round(mHeightWeekdayBar + mAllDayDividerPaddingTop + (numRows) * (mAllDayEventHeight + mPaddingAllDayEvent) + mPaddingAllDayEvent),
                            mRightToLeftLayout ? Math.round(mCellLeftRights[j][1] - slotX - leftPadding) :
                                    Math.round(mCellLeftRights[j][0] + slotX + slotWidth - 0),
                            Math.round(mHeightWeekdayBar + mAllDayDividerPaddingTop + (numRows + 1) * (mAllDayEventHeight + mPaddingAllDayEvent))
                    );

                    drawOneAllDayEvent(event, mRect, true, false, j, drawToday);
                    k++;
                }
            }
        }
    }

    /**
     * All-day items count both end days, e.g. days J to J+2 give 3; timed items count day
     * boundaries, e.g. J to J+1 gives 1.
     */
    private int getDaysForEvent(BaseItem event) {
        int e_Length = 0;

        if (event.isAllDay()) {
            e_Length = event.getEndDay() - event.getStartDay() + 1;
        } else {
            e_Length = event.getEndDay() - event.getStartDay();
        }

        return e_Length;
    }

    /**
     * Draws one all-day bar into rect on the top strip, then fits a checkbox, cake or emoticon and
     * clipped text. btn marks an overflow slot, and twoLines lets the text wrap. rect is narrowed
     * step by step as icons take space.
     */
    private void drawOneAllDayEvent(BaseItem event, Rect rect, boolean btn, boolean twoLines, int j, boolean drawToday) {
        int widthRect;
        boolean drawCheckBox;
        boolean drawText;
        boolean drawEmoticon;
        boolean drawBirthday;
        int w_i;
        int h_i;
        int e_icon;
        Drawable c_icon;
        Drawable e_i;
        Drawable checkBox;

        drawEmoticon = false;
        drawBirthday = false;
        drawText = true;
        e_i = null;
        e_icon = 0;
        drawCheckBox = false;
        c_icon = null;
        checkBox = null;
        boolean status = event instanceof Event && ((Event) event).getAvailability() == 1 && mIndicateStatus;

        // Bars may not reach below the all-day area minus its bottom padding.
        if (rect.bottom > mHeightWeekdayBar + mHeightAllDayArea + mAllDayDividerPaddingTop - mPaddingAllDayEvent) {
            rect.bottom = Math.round(mHeightWeekdayBar + mHeightAllDayArea + mAllDayDividerPaddingTop - mPaddingAllDayEvent);
        }

        // draw color
        if (status) {
            mPaintRect.setColor(event.getTextColorOnBlankBg());
            mCanvasTop.drawRect(
                    rect.left,
                    rect.top,
                    rect.right,
                    rect.bottom,
                    mPaintRect);

            mPaintRect.setColor(Util.setAlphaOfColor((drawToday && mIsWeekWidget ? mWidgetProperties.getColorBackgroundToday() : mBackgroundColors[j]), 255));
            mCanvasTop.drawRect(
                    rect.left + mStrokeWidth,
                    rect.top + mStrokeWidth,
                    rect.right - mStrokeWidth,
                    rect.bottom - mStrokeWidth,
                    mPaintRect);

            mPaintItemTitleAllDay.setColor(event.getTextColorOnBlankBg());
        } else {
            mPaintRect.setColor(event.getColor());
            mCanvasTop.drawRect(
                    rect.left,
                    rect.top,
                    rect.right,
                    rect.bottom,
                    mPaintRect);

            setTextPaintColor(mPaintItemTitleAllDay, event);
        }

        rect.left = Math.round(rect.left + mTextPadding + mStrokeWidth);

        // Multi-day bars keep their text inside the widget edge.
        if (event.getStartDay() != event.getEndDay() && !btn) {
            if (!mRightToLeftLayout && rect.left < mTextPadding) {
                rect.left = Math.round(mTextPadding);
            } else if (mRightToLeftLayout && rect.right > mWidth) {
                rect.right = Math.round(mWidth);
            }
        }

        rect.top += mStrokeWidth;
        rect.right = Math.round(rect.right - mTextPadding - mStrokeWidth);
        // Real text width, taken before the layout area is widened.
        widthRect = rect.right - rect.left;

        // single-line entries get a wider layout area, the text is clipped later
        if (!twoLines && !mRightToLeftLayout) {
            rect.right = rect.left + mWidth * 5;
        }

        // Trims the bottom padding and stroke; one pixel is added back.
        rect.bottom = (rect.bottom - mPaddingAllDayEvent - mStrokeWidth + 1);

        // Vertical space left for the text; despite its name it is a height.
        int radius = rect.bottom - rect.top;

        if (event instanceof Task) {
            boolean useBlack = false;

            if (mEventTextColorAlwaysBlack || (mAdjustItemTextColor && !event.getTextColorOnColoredBgIsWhite())) {
                useBlack = true;
            }

            if (useBlack) {
                checkBox = ((Task) event).isStatus() ? mTaskActiveCheckboxBlack : mTaskInactiveCheckboxBlack;
            } else {
                checkBox = ((Task) event).isStatus() ? mTaskActiveCheckboxWhite : mTaskInactiveCheckboxWhite;
            }

            // Tasks get a checkbox only when it fits in the text width.
            drawCheckBox = widthRect >= checkBox.getIntrinsicWidth();
        }

        // draw as many icons and texts as possible
        int size = (int) mPaintItemTitleAllDay.getTextSize();

        if (mShowEmoticon && event instanceof Event) {
            e_icon = ((Event) event).getEmoticon();
        } else if (mShowEmoticon && event instanceof Task) {
            e_icon = ((Task) event).getEmoticon();
        }

        if (event instanceof Birthday) {
            if (mIsWeekWidget) {
                // Cakes mark birthdays only in the week variant and follow the text colour rule.
                c_icon = (mEventTextColorAlwaysBlack || (mAdjustItemTextColor && !event.getTextColorOnColoredBgIsWhite())) ? mCakeBlack : mCakeWhite;
                drawBirthday = widthRect >= size;
            }
        } else if (mShowEmoticon && e_icon != 0) {
            e_i = ContextCompat.getDrawable(mContext, e_icon);
            drawEmoticon = widthRect >= size;
        }

        // checkbox and emoticon
        if (drawCheckBox && drawEmoticon) {
            w_i = checkBox.getIntrinsicWidth();
            h_i = checkBox.getIntrinsicHeight();

            // Text is dropped when the icon leaves less than one character's width.
            if (2 * mTextPadding + widthRect - w_i - mTextPadding < mTextMinWidth) {
                drawText = false;
            }

            // Icons are centred vertically, and centred horizontally when no text is drawn.
            int topY = rect.top + (rect.bottom - rect.top) / 2 - (h_i / 2);
            int leftX = mRightToLeftLayout ? rect.right - w_i : rect.left;

            if (!drawText) {
                if (mRightToLeftLayout) {
                    leftX = (leftX - ((widthRect - w_i) / 2));
                } else {
                    leftX = (leftX + ((widthRect - w_i) / 2));
                }
            }

            checkBox.setBounds(leftX, topY, leftX + w_i, topY + h_i);
            checkBox.draw(mCanvasTop);

            if (mRightToLeftLayout) {
                rect.right = (int) (rect.right - (checkBox.getIntrinsicWidth() + mTextPadding));
            } else {
                rect.left = (int) (rect.left + (checkBox.getIntrinsicWidth() + mTextPadding));
            }

            widthRect = (int) (widthRect - (checkBox.getIntrinsicWidth() + mTextPadding));

            w_i = size;
            h_i = size;

            // The emoticon is placed one emoticon width from the checkbox.
            int temp = mRightToLeftLayout ? leftX - mEmoticonSize : leftX + mEmoticonSize;

            if (e_i != null) {
                e_i.setBounds(temp, topY, temp + w_i, topY + h_i);
                e_i.draw(mCanvasTop);
            }

            if (mRightToLeftLayout) {
                rect.right = (int) (rect.right - (size + mTextPadding));
            } else {
                rect.left = (int) (rect.left + (size + mTextPadding));
            }

            widthRect = (int) (widthRect - (size + mTextPadding));
        } else {
            if (drawCheckBox) {
                w_i = checkBox.getIntrinsicWidth();
                h_i = checkBox.getIntrinsicHeight();

                if (2 * mTextPadding + widthRect - w_i - mTextPadding < mTextMinWidth) {
                    drawText = false;
                }

                int topY = rect.top + (rect.bottom - rect.top) / 2 - (h_i / 2);
                int leftX = mRightToLeftLayout ? rect.right - w_i : rect.left;

                if (!drawText) {
                    if (mRightToLeftLayout) {
                        leftX = (leftX - ((widthRect - w_i) / 2));
                    } else {
                        leftX = (leftX + ((widthRect - w_i) / 2));
                    }
                }

                checkBox.setBounds(leftX, topY, leftX + w_i, topY + h_i);
                checkBox.draw(mCanvasTop);

                if (mRightToLeftLayout) {
                    rect.right = (int) (rect.right - (checkBox.getIntrinsicWidth() + mTextPadding));
                } else {
                    rect.left = (int) (rect.left + (checkBox.getIntrinsicWidth() + mTextPadding));
                }

                widthRect = (int) (widthRect - (checkBox.getIntrinsicWidth() + mTextPadding));
            } else if (drawBirthday) {
                w_i = size;
                h_i = w_i;

                if (2 * mTextPadding + widthRect - w_i - mTextPadding < mTextMinWidth) {
                    drawText = false;
                }

                int topY = rect.top + (rect.bottom - rect.top) / 2 - w_i / 2;
                int leftX = mRightToLeftLayout ? rect.right - w_i : rect.left;

                if (!drawText) {
                    if (mRightToLeftLayout) {
                        leftX = (leftX - ((widthRect - w_i) / 2));
                    } else {
                        leftX = (leftX + ((widthRect - w_i) / 2));
                    }
                }

                if (c_icon != null) {
                    c_icon.setBounds(leftX, topY, leftX + w_i, topY + h_i);
                    c_icon.draw(mCanvasTop);
                }

                if (mRightToLeftLayout) {
                    rect.right = (int) (rect.right - (mTextPadding + w_i));
                } else {
                    rect.left = (int) (rect.left + (mTextPadding + w_i));
                }

                widthRect = (int) (widthRect - (w_i + mTextPadding));
            } else if (drawEmoticon) {
                w_i = size;
                h_i = w_i;

                if (2 * mTextPadding + widthRect - w_i - mTextPadding < mTextMinWidth) {
                    drawText = false;
                }

                int topY = rect.top + (rect.bottom - rect.top) / 2 - w_i / 2;
                int leftX = mRightToLeftLayout ? rect.right - size : rect.left;

                if (!drawText) {
                    if (mRightToLeftLayout) {
                        leftX = (leftX - ((widthRect - size) / 2));
                    } else {
                        leftX = (leftX + ((widthRect - size) / 2));
                    }
                }

                if (e_i != null) {
                    e_i.setBounds(leftX, topY, leftX + w_i, topY + h_i);
                    e_i.draw(mCanvasTop);
                }

                if (mRightToLeftLayout) {
                    rect.right = (int) (rect.right - (mTextPadding + w_i));
                } else {
                    rect.left = (int) (rect.left + (mTextPadding + w_i));
                }
                widthRect = (int) (widthRect - (w_i + mTextPadding));
            } else {
                // Without an icon, tasks get no text, nor do bars narrower than one character.
                if (event instanceof Task || widthRect + (2 * mTextPadding) < mTextMinWidth) {
                    drawText = false;
                }
            }
        }

        StaticLayout textLayout = drawText ? getAllDayEventLayout(event, mPaintItemTitleAllDay, rect, !twoLines) : null;

        if (textLayout != null) {
            // Two-line bars centre shorter text vertically, e.g. 40 px of space and a 24 px layout
            // move it down by 8.
            if (twoLines && textLayout.getHeight() < radius) {
                rect.top = rect.top + radius / 2 - textLayout.getHeight() / 2;
            }

            mCanvasTop.save();
            mCanvasTop.translate(rect.left, rect.top);

            // Clip is set at the text width and height so the widened layout is cut at the bar.
            rect.left = 0; // clip rect relative to the translated origin
            rect.top = 0;
            rect.right = widthRect;
            rect.bottom = radius;
            mCanvasTop.clipRect(rect);

            textLayout.draw(mCanvasTop);
            mCanvasTop.restore();
        }
    }

    /**
     * Black when black is forced, or when per-item colour is on and the item's text on coloured
     * background is not white; white otherwise.
     */
    private void setTextPaintColor(TextPaint textPaintItemTitle, BaseItem event) {
        boolean test = false;

        if (mEventTextColorAlwaysBlack || (mAdjustItemTextColor && !event.getTextColorOnColoredBgIsWhite())) {
            test = true;
        }

        if (test) {
            textPaintItemTitle.setColor(Color.BLACK);
        } else {
            textPaintItemTitle.setColor(Color.WHITE);
        }
    }

    /**
     * multiDay is passed on as changeNewLine, so single-line bars keep the location on the same
     * line. A layout that cannot be built, such as for a negative width, gives null and the caller
     * skips the text.
     */
    private StaticLayout getAllDayEventLayout(BaseItem event, TextPaint textPaint, Rect rect, boolean multiDay) {
        SpannableStringBuilder ssb = buildEventString(event, false, multiDay, true);
        StaticLayout eventLayout = null;

        try {
            eventLayout = new StaticLayout(ssb, 0, ssb.length(), textPaint, rect.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, -3f, true);
        } catch (IllegalArgumentException ignored) {
        }

        return eventLayout;
    }

    private StaticLayout getEventLayout(BaseItem event, TextPaint textPaint, Rect rect, float rectWidth, boolean moreText) {
        // The start time is shown when enabled and the width holds the time, plus one character
        // when time and title share a line.
        SpannableStringBuilder ssb = buildEventString(event, mShowStartTime && (!moreText && rectWidth >= mTimeTextWidth || moreText && rectWidth >= mTimeTextWidth + mTextMinWidth), moreText, false);
        StaticLayout eventLayout = null;

        try {
            // This constructor also takes the ellipsize settings (none here, with the same width);
            // failures give null as above.
            eventLayout = new StaticLayout(ssb, 0, ssb.length(), textPaint, rect.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, -3f, true, null, rect.width());
        } catch (IllegalArgumentException ignored) {
        }

        return eventLayout;
    }

    /**
     * Builds the displayed text: optional start time in its own span, the trimmed title, then the
     * location on a new line or after ", ".
     */
    private SpannableStringBuilder buildEventString(BaseItem event, boolean forceTime, boolean changeNewLine, boolean allDay) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        if (mRightToLeftLayout) {
            // A leading right-to-left mark sets the paragraph direction for right-to-left layouts.
            ssb.append("\u200F");
        }

        if (forceTime) {
            boolean drawEmoticon = false;
            int e_icon = 0;

            if (mShowEmoticon && event instanceof Event) {
                e_icon = ((Event) event).getEmoticon();
            } else if (mShowEmoticon && event instanceof Task) {
                e_icon = ((Task) event).getEmoticon();
            }

            // The check uses mRect, so it must hold this item's text area when this runs.
            if (e_icon != 0 && (!changeNewLine && mRect.width() >= mTimeTextWidth + mEmoticonSize ||
                    changeNewLine && mRect.width() >= mTimeTextWidth + mTextMinWidth)) {
                drawEmoticon = true;
            }

            if (drawEmoticon) {
                // Five spaces leave room at the start of the line for the emoticon drawn over it.
                ssb.append("     ");
            }

            int e_mins = event.isMultiDayDuplicate() ? 0 : event.getStartMinute();
            // Duplicates show midnight; in 12-hour mode whole hours use the hour-only pattern.
            ssb.append(DateTimeUtil.getTimeAsText(e_mins, mCalendar, !mIs24HourFormat && e_mins % 60 == 0 ? mDateFormatOnlyHours : mDateFormatHoursMinutes, !mIs24HourFormat));

            // The time span covers everything before the title, including the direction mark and
            // spaces.
            ssb.setSpan(mTypefaceSpanTime, 0, ssb.length(), 0);
            ssb.append(' ');
        }

        ssb.append(event.getEventTitleOrNoTitle(mContext).trim());
        String location = event.getLocation();

        if (location != null && location.length() > 0) {
            if (!changeNewLine) {
                ssb.append('\n');
            } else {
                // Joined locations have their line breaks replaced so they stay on one line.
                location = location.replaceAll("\n", ", ");
                ssb.append(", ");
            }

            ssb.append(location.trim());

            if (allDay) {
                // The span covers only the trimmed location text at the end.
                ssb.setSpan(mTypefaceSpanLocationAllDay, ssb.length() - location.trim().length(), ssb.length(), 0);
            } else {
                ssb.setSpan(mTypefaceSpanLocation, ssb.length() - location.trim().length(), ssb.length(), 0);
            }

        }

        return ssb;
    }
}
