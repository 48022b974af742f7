/*
 * Renders a month widget, or a 3-week, 2-week or 1-week variant, as RemoteViews: header texts and
 * buttons, an optional weekday row, and one bitmap holding the day grid, the day and week numbers
 * and each day's items. Items are drawn either as time-scaled bars or as text lines.
 * createMonthWidget builds an instance and calls updateMonthWidget, sometimes twice, the first
 * time as a light pass that only shows the header and a progress bar. updateMonthWidget fills
 * every geometry, colour and paint field before it calls drawGrid and the per-day draw methods, so
 * those helpers work only after that setup in the same call. The per-day loops walk mItems forward
 * in a single pass, which relies on the list being ordered by start day.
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
import android.text.format.DateFormat;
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
import com.welmerel.bizcal.util.ColorUtil;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.MonthView;
import com.dftsoft.fopz.app.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class WidgetProviderUtilMonth extends WidgetProviderUtil {
	/**
	 * Eight background colours handed to getBackgroundColor. Indices 0 to 6 hold the Monday to
	 * Sunday colours at 70% alpha, set only when dimming and individual weekday backgrounds are
	 * both on. Index 7 holds the general background, dimmed to 70% when dimming is on.
	 */
	private int[] mBgColorWeekdaysPrevNext;
	private int mTextColorDay;
	/**
	 * Day-number colour for days outside the current month. When dimming is on, its alpha is set
	 * to 77 of 255 (about 30%); otherwise it equals mTextColorDay.
	 */
	private int mTextColorDayPrevNext;
	
	/**
	 * Pixel height of the text "88" in the day-number paint, used as the baseline offset when day
	 * numbers sit at the top of a cell.
	 */
	private int mDayNumberHeight;
	private int mWeekNumberWidth;
	private int mWeekNumberHeight;
	/**
	 * The three font sizes are stored in density-independent units (dimension divided by density,
	 * scaled by a percentage setting) and multiplied by mDensity again in initPaints.
	 */
	private int mFontSizeItem;
	private int mFontSizeDay;
	private int mFontSizeWeekDay;
	
	/**
	 * Equals the item title text size in pixels; it also serves as the width reserved for an
	 * emoticon in text mode.
	 */
	private int mCakeSize;
	
	/**
	 * Scratch rectangle reused by every getTextBounds call, so its contents only hold the most
	 * recent measurement.
	 */
	private Rect mBounds;
	
	/**
	 * Set to noon of the shown date, then moved back to the first day of the grid; drawGrid may
	 * also overwrite its YEAR when week numbers wrap into a new year.
	 */
	private Calendar mCalendar;
    /**
     * Separate calendar used only to compute week numbers, obtained from
     * DateTimeUtil.getWeekNumberCalendar.
     */
    private Calendar mCalendarWeek;
	
	private Typeface mTypefaceRobotoCondensed;
	private Typeface mTypefaceRobotoSlab;
	
	private Drawable mCakeBlack;
	private Drawable mCakeWhite;
	
	private Drawable mTaskActiveCheckboxWhite;
	private Drawable mTaskInactiveCheckboxWhite;
	private Drawable mTaskActiveCheckboxBlack;
	private Drawable mTaskInactiveCheckboxBlack;
	
	private Paint mPaintItem = new Paint();
	private Paint mPaintItemBG = new Paint();

	private Paint mPaintEventBorder = new Paint();


	private Paint mPaintItemTitle = new Paint();
    
    private Paint mPaintBars = new Paint();
	
	private Paint mPaintDayNumber = new Paint();
	private Paint mPaintTodayNumber = new Paint();
	private Paint mPaintAdditionalItemsNumber = new Paint();
	private Paint mPaintWeekNumber = new Paint();
	
	private Paint mPaintBorder = new Paint();
	private Paint mPaintTriangle = new Paint();
	
	private Paint mPaintDivider = new Paint();
	
	private Path mPathTriangle = new Path();

	/**
	 * The widget background colour. It is the default stroke colour around overlapping bars and
	 * the base for the dimmed colour at index 7.
	 */
	private int mColorBorderOverlappingEventsDefault;

	/**
	 * Maximum number of all-day stripes from settings. In bar layout it also replaces the computed
	 * items-per-cell value.
	 */
	private int mMaxAllDayLines;

	/**
	 * Items for the loaded day range, taken from the second array returned by
	 * ItemLoaderHelper.load.
	 */
	private List<BaseItem> mItems;
	private int mNumWeeks;
	private int mDaysToShowPerWeek;
	private int mNumberOfDaysToShow;
	/**
	 * Seven days per week row, counted whether or not Saturday and Sunday are shown, because the
	 * drawing loops step through all seven days.
	 */
	private int mNumberOfDaysToLoad;
	private int mJulianFirstDay;
	private int mJulianToday;
	private int mCurrentMonth;
	private int mCurrentYear;
	private int mWeekStartDay;
	
	/**
	 * Bar-mode geometry in pixels, recomputed per week row when fewer all-day lines are needed:
	 * where the timed bars start inside a cell, how wide single and concurrent bars are, and the
	 * height of the visible time window.
	 */
	private float mHeightAllDayLine;
	private float mWidthForBars;
	private float mWidthForConcurrentBars;
	private float mIndentBars;
    private float mHeightForBars;
    private float mBarsStartX;
    private float mBarsStartY;
	
	private float mBarsTriangleHeight;
	private float mBarsTrianglePaddingTop;
	private float mBarsTriangleWidth;
	
	/**
	 * The day-number colour at 80% alpha, used for overflow triangles and "+N" labels when the
	 * hidden items have differing colours.
	 */
	private int mTriangleColor;

	private float mWidthForTasks;
	private float mWidthForEvents;

	/**
	 * Vertical pixels per minute of the visible window from mDayStarts to mDayEnds, the scale for
	 * every timed bar.
	 */
	private float mBarsPixelPerMinute;
	private float mBarsItemMinHeight;
	/**
	 * Number of text lines that fit in a cell in text layout; in bar layout it equals
	 * mMaxAllDayLines. Clamped to zero or more.
	 */
	private int mItemsPerCell;
	
	/**
	 * Offset added to text-mode lines so they sit below the day number when numbers are drawn at
	 * the top; zero when numbers are at the bottom.
	 */
	private float mTextModeOffsetTop;
	
	private float mTextFontSpacing;
	
	/**
	 * Per column a [left, right] pair and per week row a [top, bottom] pair, as returned by
	 * getGridCellDimensions.
	 */
	private float[][] mCellsLeftRights;
	private float[][] mCellsTopBottoms;
	
	private float mPaddingDayNumberVerticalOutside;
	
	/**
	 * Density rounded to a whole number, used as a 1-dp pixel step throughout the layout maths.
	 */
	private float mDp;
	private int mCellWidthWhole;
	private int mCellPadding;

	private boolean mDrawEmoticon;

	/**
	 * Canvas over the widget bitmap; it stays null if the bitmap could not be allocated, and every
	 * draw step checks for that.
	 */
	private Canvas mCanvasBar;
	private float mDensity;

	/**
	 * These bounds are compared with item start and end minutes, so they hold minutes of the day.
	 */
	private int mDayStarts;
	private int mDayEnds;

	private float mTextSpacingTopBottom;
	private boolean mAdjustColorBoxTextColor;
	private boolean mEventTextColorAlwaysBlack;

	private float mPaddingDayNumberLeft;
	private boolean mShowDayNumbersOnBottom;

	private Resources mResources;
	private boolean mMini;

	private SimpleDateFormat mDateFormatHoursMinutes;
	private SimpleDateFormat mDateFormatOnlyHours;
	private boolean mIs24HourFormat;
	/**
	 * The date the widget should show; the sentinel value checked in updateMonthWidget means no
	 * date was chosen.
	 */
	private final long mCalendarTime;
	
	/**
	 * Only gathers locale, density and time-format data; all drawing state is set later in
	 * updateMonthWidget.
	 */
	public WidgetProviderUtilMonth(Context context, int appWidgetId, int requestCode, long time, boolean showPreviewVersion) {
		super(context, appWidgetId, requestCode, showPreviewVersion);
		mCalendarTime = time;

		mIs24HourFormat = android.text.format.DateFormat.is24HourFormat(mContext);
		mResources = mContext.getResources();
		mDensity = mResources.getDisplayMetrics().density;
		mDp = Math.round(mDensity);

		Locale locale = Locale.getDefault();
		mDateFormatHoursMinutes = new SimpleDateFormat(DateTimeUtil.getSimpleDateFormatPatternForTime(mIs24HourFormat, true, true, locale.getLanguage()), locale);
		// The hours-only format is read in text mode only when the 12-hour clock is in use, so it
		// is created only then.
		if(!mIs24HourFormat)
			mDateFormatOnlyHours = new SimpleDateFormat(DateTimeUtil.getSimpleDateFormatPatternForTime(mIs24HourFormat, false, true, locale.getLanguage()), locale);

		// Right-to-left layouts mirror column order, text alignment, bar positions and button
		// icons throughout the drawing code.
		mRightToLeftLayout = context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
	}
	
	/**
	 * Builds one renderer and pushes its result to the widget manager. With twoStepUpdate, a quick
	 * pass first shows the header and a progress bar, then the full pass draws the month.
	 */
	public static void createMonthWidget(AppWidgetManager appWidgetManager, Context context, int appWidgetId,
										 int requestCode, long timestamp, boolean showPreviewVersion, boolean is3w, boolean twoStepUpdate) {

		WidgetProviderUtilMonth widgetProviderUtilMonth = new WidgetProviderUtilMonth(context, appWidgetId, requestCode, timestamp,  showPreviewVersion);

		if(twoStepUpdate) {
			// firstly, only show header and background, then draw the whole month
			widgetProviderUtilMonth.updateMonthWidget(appWidgetManager, null, is3w, false, 0, 0, true);
		}

		// The full pass loads items, draws the bitmap and adds one RemoteViews row per week,
		// passing zero sizes so the widget dimensions are measured.
		widgetProviderUtilMonth.updateMonthWidget(appWidgetManager, null, is3w, true, 0, 0, false);
	}

	/**
	 * Width or height of zero or less makes the method measure the widget itself. addRows controls
	 * whether per-day clickable cells are added. getNowCheckCancelled true skips item loading,
	 * icon preparation and drawing, leaving a progress bar. Unless in preview, the result is also
	 * sent to the widget manager.
	 */
	public RemoteViews updateMonthWidget(AppWidgetManager appWidgetManager, WidgetProperties widgetProperties, boolean is3w,
										 boolean addRows, int width, int height, boolean getNowCheckCancelled) {
		initWidget(appWidgetManager, widgetProperties, R.layout.appwidget_layout_month);
		
		if(mWidgetProperties != null && mViews != null) {
			mMini = false;
			// Six rows by default, three for the 3-week widget, and one or two rows in the mini
			// view chosen from the widget's minimum height. That size check runs only for
			// shrink-enabled non-preview widgets on devices other than the one manufacturer
			// excluded here.
			mNumWeeks = 6;
			boolean isMonthNameShort = false;
			if(is3w) {
				mNumWeeks = 3;
			} else if(!mShowPreviewVersion && mWidgetProperties.isShrinkContent() && !Build.MANUFACTURER.toLowerCase(Locale.US).contains("lenovo")) {
				Bundle options = appWidgetManager.getAppWidgetOptions(mAppWidgetId);
				if (options != null) {
					isMonthNameShort = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) <= mResources.getInteger(R.integer.appwidget_month_label_month_short_max_width);

					int height2 = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
					mMini = height2 <= mResources.getInteger(R.integer.appwidget_month_mini_view_max_height);
					if (mMini) {
						// Heights up to the one-row limit give a single week; anything else up to
						// the mini limit gives two weeks.
						mNumWeeks = height2 <= mResources.getInteger(R.integer.appwidget_month_mini_view_onerow_max_height) ? 1 : 2;
					}
				}
			}
			
			mColorBorderOverlappingEventsDefault = mWidgetProperties.getColorBackground();
			
			mDrawEmoticon = mWidgetProperties.isMonthShowEmoticon();
			
			mBgColorWeekdaysPrevNext = new int[8];
			mTextColorDay = mWidgetProperties.getColorTextDaynumbers();

			// Triangles take 80% of the day-number colour's alpha, which keeps them visible yet
			// softer than the numbers.
			mTriangleColor = Util.reduceAlphaOfColor(mTextColorDay, 0.8f);
			
			mTextColorDayPrevNext = mTextColorDay;

			mBgColorWeekdaysPrevNext[7] = mColorBorderOverlappingEventsDefault;
			if(mWidgetProperties.getDimBackground()) {
				if(mWidgetProperties.getUseIndividualWeekdaysBackground()) {
					mBgColorWeekdaysPrevNext[0] = Util.reduceAlphaOfColor(mWidgetProperties.getColorMonday(), 0.7f);
					mBgColorWeekdaysPrevNext[1] = Util.reduceAlphaOfColor(mWidgetProperties.getColorTuesday(), 0.7f);
					mBgColorWeekdaysPrevNext[2] = Util.reduceAlphaOfColor(mWidgetProperties.getColorWednesday(), 0.7f);
					mBgColorWeekdaysPrevNext[3] = Util.reduceAlphaOfColor(mWidgetProperties.getColorThursday(), 0.7f);
					mBgColorWeekdaysPrevNext[4] = Util.reduceAlphaOfColor(mWidgetProperties.getColorFriday(), 0.7f);
					mBgColorWeekdaysPrevNext[5] = Util.reduceAlphaOfColor(mWidgetProperties.getColorSaturday(), 0.7f);
					mBgColorWeekdaysPrevNext[6] = Util.reduceAlphaOfColor(mWidgetProperties.getColorSunday(), 0.7f);
				}
				
				mTextColorDayPrevNext = Util.setAlphaOfColor(mTextColorDayPrevNext, 77);
				mBgColorWeekdaysPrevNext[7] = Util.reduceAlphaOfColor(mBgColorWeekdaysPrevNext[7], 0.7f);
			}
			
			mTypefaceRobotoCondensed = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
			mTypefaceRobotoSlab = Typeface.createFromAsset(mContext.getAssets(), "RobotoSlab-Regular.ttf");
			
			mFontSizeItem = (int) (mResources.getDimension(R.dimen.appwidget_textsize_tiny) / mDensity * mWidgetProperties.getFontSizeEventTask() / 100f);
			mFontSizeDay = (int) (mResources.getDimension(R.dimen.appwidget_textsize_small) / mDensity * mWidgetProperties.getFontSizeDay() / 100f);
			mFontSizeWeekDay = (int) (mResources.getDimension(R.dimen.appwidget_textsize_extra_tiny) / mDensity * mWidgetProperties.getFontSizeDay() / 100f);
			
			mViews.setInt(R.id.appwidget_layout_configure_frame, "setBackgroundColor", mWidgetProperties.getColorBackground());
			mViews.setInt(R.id.appwidget_layout_month_month, "setTextColor", mWidgetProperties.getColorTextDate());
			mViews.setInt(R.id.appwidget_layout_month_year, "setTextColor", mWidgetProperties.getColorTextDate());
			
			boolean headerShown = true;
			// Because && binds tighter than ||, a one-row widget hides the header regardless of
			// the button settings; otherwise the header is hidden only when nothing would appear
			// in it.
			if(!mWidgetProperties.isDateShow() && !mWidgetProperties.isShowEventTaskButton()
					&& !mWidgetProperties.isShowTaskButton()
					&& !mWidgetProperties.isShowConfigurationButton() && !mWidgetProperties.isShowReloadButton()
					|| mNumWeeks == 1) {
				mViews.setViewVisibility(R.id.appwidget_layout_configure_frame, View.GONE);
				headerShown = false;
			} else {
				// don't show header in mini view
				mViews.setViewVisibility(R.id.appwidget_layout_configure_frame, mNumWeeks <= 1 ? View.GONE : View.VISIBLE);
			}
			
			Bitmap prevButtonBitmap = null;
			Bitmap nextButtonBitmap = null;
			// Icons are skipped in the quick pass, so the checkbox drawables and arrow bitmaps
			// stay null there.
			if(!getNowCheckCancelled) {
				mTaskActiveCheckboxWhite = new BitmapDrawable(mResources, Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_checkbox_mini_active), Color.WHITE, 0, 0));
				mTaskActiveCheckboxBlack = new BitmapDrawable(mResources, Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_checkbox_mini_active), Color.BLACK, 0, 0));

				mTaskInactiveCheckboxWhite = new BitmapDrawable(mResources, Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_checkbox_mini_inactive), Color.WHITE, 0, 0));
				mTaskInactiveCheckboxBlack = new BitmapDrawable(mResources, Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_checkbox_mini_inactive), Color.BLACK, 0, 0));

				// Prev and next buttons
				Drawable prevIcon = ContextCompat.getDrawable(mContext, R.drawable.ic_chevron_left_24dp);
				// Arrow icons are scaled to 80% of the chevron's intrinsic width, and both arrows
				// share that size.
				final int iconSize = (int) (prevIcon.getIntrinsicWidth() * 0.8f);
				prevButtonBitmap = Util.colorizeDrawable(prevIcon, mTextColorDayPrevNext, iconSize, iconSize, mRightToLeftLayout);
				nextButtonBitmap = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_chevron_right_24dp), mTextColorDayPrevNext, iconSize, iconSize, mRightToLeftLayout);
			}
			
			mWeekStartDay = Settings.Time.getWeekStartDay(mContext);
					
			mMaxAllDayLines = Settings.Month.getMonthViewAllDayLines(mContext);

			mDayStarts = Settings.Time.getStartTime(mContext);
			mDayEnds = Settings.Time.getEndTime(mContext);

			mShowDayNumbersOnBottom = Settings.Month.getMonthViewShowDayNumbers(mContext) == 1;

			mAdjustColorBoxTextColor = Settings.Ui.getTextColor(mContext) == 1;
			mEventTextColorAlwaysBlack = Settings.Ui.getTextColor(mContext) == 2;
			
			// Today is read before the calendar is moved to the chosen date, so mJulianToday
			// always refers to the real current day.
			mCalendar = Calendar.getInstance();
			mJulianToday = DateTimeUtil.getJulianDay(mCalendar);
			
			mCalendarWeek = DateTimeUtil.getWeekNumberCalendar(mContext);

			// The first weekday is set before any week arithmetic so later week-number and
			// start-of-week calculations use it.
			mCalendar.setFirstDayOfWeek(mWeekStartDay);

			// -666999666 marks a widget without a chosen time
			if(mCalendarTime != -666999666L)
				mCalendar.setTimeInMillis(mCalendarTime);
			
			// Noon keeps the later fixed 24-hour steps (86400000 ms per day) on the same calendar
			// day even when a daylight-saving shift adds or removes an hour.
			mCalendar.set(Calendar.HOUR_OF_DAY, 12);
			mCalendar.set(Calendar.MINUTE, 0);
			mCalendar.set(Calendar.SECOND, 0);
			mCalendar.set(Calendar.MILLISECOND, 0);
			
			// Month and year of the shown date, captured before the calendar moves back to the
			// grid start; they drive dimming and the default time for new events.
			mCurrentMonth = mCalendar.get(Calendar.MONTH);
			mCurrentYear = mCalendar.get(Calendar.YEAR);
			long currentTimestamp = mCalendar.getTimeInMillis();
			
			// Either a narrow widget or the base class's own check switches the header to a short
			// month name and a two-digit year.
			boolean monthNameShort = isMonthNameShort || showShortenedDateTextInHeader();
			if(monthNameShort) {
				mViews.setTextViewText(R.id.appwidget_layout_month_month, android.text.format.DateFormat.format("MMM ", mCalendar));
			} else {
				mViews.setTextViewText(R.id.appwidget_layout_month_month, DateTimeUtil.formatMonth(mContext, mCalendar) + " ");
			}
			mViews.setTextViewText(R.id.appwidget_layout_month_year, android.text.format.DateFormat.format(monthNameShort ? "yy" : "yyyy", mCalendar));
			// Both containers are cleared so the addView calls below start from an empty row list
			// and an empty weekday header.
			mViews.removeAllViews(R.id.appwidget_layout_month_calendar);
			mViews.removeAllViews(R.id.appwidget_layout_month_row_header_container);
			
			int calendarshift = 0;
			// Grid start: a mini widget without a chosen date begins at the current week's first
			// day. Setting 0, or any chosen date, begins at the week containing the first of the
			// month. Otherwise the grid begins at the current week, or one week earlier when the
			// setting is 2.
			if(mMini) {
				if (mCalendarTime == -666999666L) {
					setCalendarToFirstDayOfWeek();
				}
			} else if(mWidgetProperties.getMonthViewStarts() == 0) {
				calendarshift = setCalendarToFirstDayOfMonth();
			} else if(mWidgetProperties.getMonthViewStarts() >= 1) {
				if(mCalendarTime != -666999666L) {
					calendarshift = setCalendarToFirstDayOfMonth();
				} else {
					setCalendarToFirstDayOfWeek();

					if(mWidgetProperties.getMonthViewStarts() == 2) {
						mCalendar.add(Calendar.DATE, -7);
					}
				}
			}
			
			long prevNextTimestamp;
			float prevNextFactor;
			// Mini views base their previous and next buttons on the grid start with factors 0.15
			// and 0.3; larger views use the shown date with factor 1.
			if(mNumWeeks == 1) {
				prevNextTimestamp = mCalendar.getTimeInMillis();
				prevNextFactor = 0.15f;
			} else if(mNumWeeks == 2) {
				prevNextTimestamp = mCalendar.getTimeInMillis();
				prevNextFactor = 0.3f;
			} else {
				prevNextTimestamp = currentTimestamp;
				prevNextFactor = 1f;
			}
			
			addButtonsMonthPrevNext(0, prevNextTimestamp, prevNextFactor);
			// The Julian day of the grid's first cell is the index the item loader and all per-day
			// loops start from.
			mJulianFirstDay = DateTimeUtil.getJulianDay(mCalendar);
			
			mViews.setInt(R.id.appwidget_layout_month_row_header_container, "setBackgroundColor", mWidgetProperties.getColorBackground());
			
			// Hidden Saturday or Sunday reduce the visible columns, for example 5 when both are
			// off, while mNumberOfDaysToLoad keeps all seven per week.
			mDaysToShowPerWeek = 7;
			if(!mWidgetProperties.isShowSaturday()) mDaysToShowPerWeek--;
			if(!mWidgetProperties.isShowSunday()) mDaysToShowPerWeek--;
			mNumberOfDaysToShow = mDaysToShowPerWeek * mNumWeeks;

			mNumberOfDaysToLoad = mNumWeeks * 7;
			
			// move on by the number of days shown
			if(is3w && ((mJulianToday - mJulianFirstDay) >= mNumberOfDaysToLoad)) {
				mCalendar.add(Calendar.DATE, mNumberOfDaysToLoad);
				mJulianFirstDay += mNumberOfDaysToLoad;
			}
			
			// Every new-item button gets the same start time: zero while today is inside the grid,
			// otherwise noon on the first of the shown month.
			addButtonNewEventTask(0, getStartTimeForAddNewEvent(), false);
			addButtonNewTask(0, getStartTimeForAddNewEvent(), false);
			addButtonVoiceInput(0, getStartTimeForAddNewEvent(), false);
			addButtonConfiguration(0);
			addButtonReload(0);
			if(mWidgetProperties.isDateShow()) {
				initDateIntent(mWidgetProperties.getDateStarts(), getStartTimeForAddNewEvent(), null);
				mViews.setViewVisibility(R.id.appwidget_layout_date, View.VISIBLE);
			} else {
				mViews.setViewVisibility(R.id.appwidget_layout_date, View.INVISIBLE);
			}
			
			int lastJulianDayEventsToLoad = mJulianFirstDay + mNumberOfDaysToLoad;
			
			// WEEKDAY BAR
			if(mWidgetProperties.isShowWeekdayBar()) {
				// The short weekday array is indexed by Calendar constants 1 (Sunday) to 7
				// (Saturday). The modulo maps the loop onto them; for example, a Monday start (2)
				// gives 2,3,4,5,6, then 0, which becomes 7, then 1.
				String[] weekdays = DateFormatSymbols.getInstance().getShortWeekdays();
				for(int i = 0; i < 7; i++) {
					int index = (mWeekStartDay + i) % 7;
					if(index == 0)
						index = 7;
					
					// Index 7 is Saturday and 1 is Sunday, so hidden weekend days get no header
					// cell, matching the cell columns below.
					if((index == 7 && !mWidgetProperties.isShowSaturday()) ||
						(index == 1 && !mWidgetProperties.isShowSunday()))
						continue;
					
					RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.appwidget_layout_month_cell_header);
					rv.setInt(R.id.appwidget_layout_month_cell_header_txt, "setBackgroundColor", Color.TRANSPARENT);
					rv.setTextViewText(R.id.appwidget_layout_month_cell_header_txt, weekdays[index]);
					rv.setInt(R.id.appwidget_layout_month_cell_header_txt, "setTextColor", mWidgetProperties.getColorTextWeekdays());
					mViews.addView(R.id.appwidget_layout_month_row_header_container, rv);
				}
				mViews.setViewVisibility(R.id.appwidget_layout_month_row_header_container, View.VISIBLE);
			} else {
				mViews.setViewVisibility(R.id.appwidget_layout_month_row_header_container, View.GONE);
			}

			if(!getNowCheckCancelled) {
				mItems = new ArrayList<>();
				// Calendar and task-list filters are passed only in individual-selection mode
				// (setting 1); the boolean arguments derive the birthday and "use all" modes from
				// the same settings.
				ArrayList<BaseItem>[] tempItemArray = ItemLoaderHelper.load(mContext, mJulianFirstDay, lastJulianDayEventsToLoad, null,
						mWidgetProperties.isHideCompletedTasks(), (mWidgetProperties.getCalendarsUseApp() == 1)? mWidgetProperties.getCalendarsIndividual() : null,
						(mWidgetProperties.getTaskListsUseApp() == 1) ? mWidgetProperties.getTaskListsIndividual() : null,
						mWidgetProperties.getBirthdaysUseApp() != 1, mWidgetProperties.getBirthdaysUseApp() == 2,
						mWidgetProperties.getCalendarsUseApp() == 2, mWidgetProperties.getTaskListsUseApp() == 2);
				if(tempItemArray != null && tempItemArray.length > 1 && tempItemArray[1] != null) mItems.addAll(tempItemArray[1]);
				
				// Without given sizes, the widget dimensions are used, reduced by the header and
				// weekday-bar heights when those are visible, so the bitmap covers only the grid
				// area.
				if(width <= 0 || height <= 0) {
					Point dimensions = getWidgetDimensions(mResources, mDensity, is3w);
					width = dimensions.x;
					height = dimensions.y;
					if(headerShown) height -= mResources.getDimension(R.dimen.appwidget_layout_header_height);
					if(mWidgetProperties.isShowWeekdayBar()) height -= mResources.getDimension(R.dimen.appwidget_layout_header_second_height);
				}
			}
			
			// The quick pass enters here even with zero size, so its progress-bar views are set;
			// only the full pass allocates and draws the bitmap.
			if((width > 0 && height > 0) || getNowCheckCancelled) {
				Bitmap bitmap = null;
				if(!getNowCheckCancelled) {
					try {
						// An out-of-memory failure is logged and leaves the bitmap and canvas
						// null; every drawing step is then skipped and the progress-bar branch
						// below is shown.
						bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
						if (bitmap != null) {
							mCanvasBar = new Canvas(bitmap);
						}
					} catch (OutOfMemoryError error) {
						LogUtil.logOutOfMemory(error);
					}
					
					mCellPadding = getCellPadding(mResources);
					
					float paddingHorizontal = (3f * mDp);
					
					mPaddingDayNumberVerticalOutside = mResources.getDimension(R.dimen.appwidget_month_padding_bottom);
					float paddingDayNumberVerticalInside = mPaddingDayNumberVerticalOutside - (2f * mDp);
					int horizontalSpacing = mCellPadding * (mDaysToShowPerWeek - 1);
					int verticalSpacing = mCellPadding * (mNumWeeks - 1);
					
					// Cell width example: width 700, padding 2 and 7 columns give spacing 12 and
					// cells of (700 − 12) / 7 = 98 px.
					mCellWidthWhole = (width - horizontalSpacing) / mDaysToShowPerWeek;
					int cellHeightWhole = (height - verticalSpacing) / mNumWeeks;
					
					float[][][] rectangles = getGridCellDimensions(mCellPadding, width, height, mNumWeeks, mDaysToShowPerWeek);
					
					mCellsTopBottoms = rectangles[0];
					mCellsLeftRights = rectangles[1];

					// Only the first row's top is pushed down by one padding, leaving room above
					// it for the divider stripe that drawGrid draws above each row.
					mCellsTopBottoms[0][0] += mCellPadding;
					
					initPaints();
					
					mCakeSize = (int) mPaintItemTitle.getTextSize();
					mCakeBlack = new BitmapDrawable(mResources,
							Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_cake_18dp), Color.BLACK, 0, 0));
					mCakeWhite = new BitmapDrawable(mResources,
							Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_cake_18dp), Color.WHITE, 0, 0));
					
					mBounds = new Rect();
					
					// Lines per cell example: cell height 100, day font 14 at density 2 (28 px),
					// outside padding 8 and inside padding 6 leave 58 px; with a line spacing of
					// 15 px that floors to 3 lines.
					mTextFontSpacing = mPaintItemTitle.getFontSpacing() + mDp;
					float cellSpaceForEvents = cellHeightWhole - (mFontSizeDay * mDensity) - mPaddingDayNumberVerticalOutside - paddingDayNumberVerticalInside;
					mItemsPerCell = (int) Math.floor(cellSpaceForEvents / mTextFontSpacing);

					if(mWidgetProperties.getMonthGridLayout() == 0) {
						mItemsPerCell = mMaxAllDayLines;
					}

					if(mItemsPerCell < 0) {
						mItemsPerCell = 0;
					}

					// With numbers on top, text lines start below the space taken by the day
					// number and its paddings; with numbers at the bottom they start at the cell
					// top.
					mTextModeOffsetTop = mShowDayNumbersOnBottom ? 0f : cellHeightWhole - cellSpaceForEvents;
					mWidthForEvents = (float)mCellWidthWhole - (paddingHorizontal * 2f);
					if(mTaskActiveCheckboxWhite != null) {
						// Task titles lose one more padding and the checkbox width; this stays
						// unset if the checkbox icons were not prepared.
						mWidthForTasks = (float) mCellWidthWhole - (paddingHorizontal * 3f) - mTaskActiveCheckboxWhite.getIntrinsicWidth();
					}
					
					mPaintItemTitle.getTextBounds("A", 0, 1, mBounds);
					// Half of the line spacing beyond a capital letter's height, used to centre
					// title text and icons vertically in a line.
					mTextSpacingTopBottom = (mTextFontSpacing - (float)mBounds.height()) / 2f;
					
					// "88" serves as a wide two-digit sample; its width is the space reserved next
					// to day numbers when sizing bars.
					mPaintDayNumber.getTextBounds("88", 0, 2, mBounds);
					int paddingRightForDayNumber = mBounds.width();
					mDayNumberHeight = mBounds.height();
					
					mPaintWeekNumber.getTextBounds("88", 0, 2, mBounds);
					mWeekNumberWidth = mBounds.width();
					mWeekNumberHeight = mBounds.height();
					
					int itemCount = mItems != null ? mItems.size() : 0;
					String[][] sortedAllDayEvents = null;

					mHeightAllDayLine = mResources.getDimension(R.dimen.appwidget_month_height_allday_bar);
					float allDayLinesTopPadding = 2f * mDp;
					float barsLeftGap = 2f * mDp;
					float barsRightGap = 3f * mDp;

					mPaddingDayNumberLeft = mResources.getDimension(R.dimen.appwidget_month_padding_left);
					float barsTriangleRefWidth = 12f * mDp;

					mBarsTriangleHeight = 6f * mDp;
					float barsBottomPadding = 2f * mDp;
					
					// Bars take 80% of the width left beside the day number and gaps, capped at
					// half the cell width.
					mWidthForBars = (mCellWidthWhole - paddingRightForDayNumber - mPaddingDayNumberLeft - barsRightGap - barsLeftGap) * 0.8f;
					if(mWidthForBars > (mCellWidthWhole / 2)) {
						mWidthForBars = mCellWidthWhole / 2f;
					}
					
					// Timed bars begin below the maximum number of all-day stripes, each one
					// stripe height plus 1 dp tall.
					mBarsStartY = allDayLinesTopPadding + (mMaxAllDayLines * (mHeightAllDayLine + mDp));
					
					// Bars sit at the left edge in right-to-left layouts and at the right edge
					// otherwise.
					mBarsStartX = mRightToLeftLayout ? barsRightGap : (mCellWidthWhole - mWidthForBars - barsRightGap);
					mHeightForBars = cellHeightWhole - mPaddingDayNumberVerticalOutside - mBarsStartY - mBarsTriangleHeight - barsBottomPadding;
					mWidthForConcurrentBars = mWidthForBars * 0.7f;
					mIndentBars = (mCellWidthWhole - paddingRightForDayNumber - mPaddingDayNumberLeft - barsRightGap - barsLeftGap - mWidthForConcurrentBars) / 2f;
					
					// Scale example: 60 px of bar height over a window of 480 to 1200 minutes (720
					// minutes) gives about 0.083 px per minute.
					mBarsPixelPerMinute = (mHeightForBars) / (float)(mDayEnds - mDayStarts);
					// Minimum bar height of at least 3 px, so very short items remain visible.
					mBarsItemMinHeight = Math.max(3f, (2f * mDp));
					// Triangle width is limited by both half the bar width and a 12 dp reference.
					mBarsTriangleWidth = Math.min((mWidthForBars / 2f) - mDp, barsTriangleRefWidth);
					mBarsTrianglePaddingTop = 2f * mDp;
					
					mPathTriangle.setFillType(Path.FillType.EVEN_ODD);
					
					if(mWidgetProperties.getMonthGridLayout() == 0 && !getNowCheckCancelled) {
						// The minimum bar height is converted back into a duration: 3 px at 0.083
						// px per minute is 36 minutes, or 2,160,000 ms. computePositions then
						// assigns the columns read later through getColumn and getMaxColumns.
						int minDurationMillis = Math.round(mBarsItemMinHeight / mBarsPixelPerMinute * 60000f);
						EventUtil.computePositions(mItems, minDurationMillis, false, true);
					}
					
					// Local counters that step day by day in parallel with the grid: the noon
					// timestamp, Julian day, weekday, day of month, month and year.
					long timeJulianFirstDay = mCalendar.getTimeInMillis();
					int julianDay = mJulianFirstDay;
					
					int year = mCalendar.get(Calendar.YEAR);
					int numberOfDaysOfTheMonth = mCalendar.getActualMaximum(Calendar.DATE);
					int month = mCalendar.get(Calendar.MONTH);
					int weekDayLoopStart = mWeekStartDay;
					int monthDay = mCalendar.get(Calendar.DAY_OF_MONTH);

					// The grid is painted first so the items drawn later in the row loop appear on
					// top of the cell backgrounds.
					if(mCanvasBar != null && !getNowCheckCancelled) {
						drawGrid();
					}
					
					if(addRows && !getNowCheckCancelled) {
						int eventIndex = 0;
						int dayCount = 0;
						for(int week = 0; week < mNumWeeks; week++) {
							RemoteViews rowViews = new RemoteViews(mContext.getPackageName(), R.layout.appwidget_layout_month_row_week);
							
							int cellColumns = 0;
							for(int weekDay = 1; weekDay <= 7; weekDay++) {
								// With setting 2 and outside the mini view, the first and last
								// visible cells become previous and next buttons and get no items.
								boolean isPrevNext = mWidgetProperties.getShowPrevNextList() == 2 && (dayCount == 0 || dayCount == mNumberOfDaysToShow - 1) && !mMini;
								
								if(isDayOfWeekToShow(weekDayLoopStart)) {
									dayCount++;
									
									boolean isDimmedColor = (month != mCurrentMonth) && mWidgetProperties.getDimBackground();
									
									RemoteViews cellDayView = new RemoteViews(mContext.getPackageName(), R.layout.appwidget_layout_month_cell_day);

									if (itemCount > 0) {
										// A fresh slot table for each week row: 7 days by
										// mItemsPerCell lines. Multi-day stripes mark their later
										// days in it so those lines stay reserved.
										if (cellColumns == 0) {
											sortedAllDayEvents = new String[7][mItemsPerCell];
										}

										// Skips items that start before this day, such as items on
										// hidden weekend days or on days already passed.
										while (eventIndex < itemCount && mItems.get(eventIndex).getStartDay() < julianDay) {
											eventIndex++;
										}

										if (eventIndex < itemCount) {
											// On the first visible day of a row, bar mode shrinks
											// the all-day area to what the week needs, between 2
											// and mMaxAllDayLines. Example: with a maximum of 4
											// and one day holding 3 all-day items, 3 lines are
											// used. The count stops at the first timed item of a
											// day, so it assumes all-day items come first for each
											// day.
											if (mWidgetProperties.getMonthGridLayout() == 0 && mMaxAllDayLines > 2 && cellColumns == 0) {
												// use only as many all-day lines as this week needs
												int allDayLines = 2;
												int index = eventIndex;
												for (int currentDay = julianDay; currentDay < julianDay + 7; currentDay++) {
													while (index < itemCount && mItems.get(index).getStartDay() < currentDay) {
														index++;
													}
													int allDayEvents = 0;
													while (index < itemCount && (mItems.get(index).getStartDay() == currentDay
															&& mItems.get(index).drawAsAllDay())) {
														index++;
														allDayEvents++;
													}

													if (allDayEvents > allDayLines)
														allDayLines = allDayEvents;
												}

												if (allDayLines > mMaxAllDayLines) {
													allDayLines = mMaxAllDayLines;
												}

												// The bar start, height and scale are recomputed
												// from the reduced line count, so timed bars in this
												// row use the space saved.
												mBarsStartY = allDayLinesTopPadding + (allDayLines * (mHeightAllDayLine + mDp));
												mHeightForBars = cellHeightWhole - mPaddingDayNumberVerticalOutside - mBarsStartY - mBarsTriangleHeight - barsBottomPadding;
												mBarsPixelPerMinute = mHeightForBars / (float) (mDayEnds - mDayStarts);
											}

											// The day's items occupy eventIndex through lastIndex;
											// an empty range leaves lastIndex below eventIndex,
											// and nothing is drawn.
											int nextDayIndex = eventIndex;
											while (nextDayIndex < itemCount && mItems.get(nextDayIndex).getStartDay() == julianDay) {
												nextDayIndex++;
											}
											int lastIndex = nextDayIndex - 1;

											if (eventIndex <= lastIndex && !isPrevNext && mCanvasBar != null) {
												// In right-to-left layouts the loop's column count
												// is mirrored, so the first visible day lands in the
												// rightmost column.
												int column = mRightToLeftLayout ? mDaysToShowPerWeek - 1 - cellColumns : cellColumns;
												if (mWidgetProperties.getMonthGridLayout() == 0) {
													drawItemsForDayAsBars(eventIndex, lastIndex, column, weekDay - 1, sortedAllDayEvents,
															weekDayLoopStart, isDimmedColor, julianDay, week);
												} else if (mWidgetProperties.getMonthGridLayout() == 1) {
													drawItemsForDayAsText(eventIndex, lastIndex, sortedAllDayEvents, column, week, weekDay - 1);
												}
											}
											// Advancing to the next day's first item keeps the
											// single forward pass over mItems.
											eventIndex = nextDayIndex;
										}
									}
									
									// set correct click intent for current day
									if(isPrevNext) {
										// month previous and next button
										if(dayCount == 1) {
											// The arrow bitmaps are null in the quick pass, so the
											// button cells then stay blank.
											if(prevButtonBitmap != null)
												cellDayView.setImageViewBitmap(R.id.appwidget_layout_month_cell_day_txt, prevButtonBitmap);
										} else if(dayCount == mNumberOfDaysToShow) {
											if(nextButtonBitmap != null)
												cellDayView.setImageViewBitmap(R.id.appwidget_layout_month_cell_day_txt, nextButtonBitmap);
										}
										
										if(!mShowPreviewVersion && !getNowCheckCancelled) {
											Intent intent = new Intent(mContext, WidgetProvider.class);
											if(dayCount == 1) {
												intent.setAction("appwidget.factory.intent.action.month.show.previous");
											} else if(dayCount == mNumberOfDaysToShow) {
												intent.setAction("appwidget.factory.intent.action.month.show.next");
											}
											intent.putExtra("appwidget.intent.update.appwidget.ids", new int[] {mAppWidgetId});
											intent.putExtra("appwidget.factory.intent.extra.timestamp", currentTimestamp);
											intent.putExtra("appwidget.factory.intent.extra.scroll.amount", 1);
											// Incrementing the request code gives every cell its
											// own PendingIntent; intents that differ only in
											// extras would otherwise share one and get overwritten
											// by FLAG_UPDATE_CURRENT.
											cellDayView.setOnClickPendingIntent(R.id.appwidget_layout_month_cell_day_txt, PendingIntent.getBroadcast(mContext, ++mRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
										}
									} else if(!mShowPreviewVersion && !getNowCheckCancelled) {
										// A tap on a normal day broadcasts the list-item action
										// with viewpager position 3 and the noon timestamp of that
										// day.
										Intent intent = new Intent(mContext, WidgetProvider.class);
										intent.setAction("appwidget.factory.intent.action.list.item");
										Bundle bundle = new Bundle();
										bundle.putInt("appwidget.factory.intent.extra.viewpager.position", 3);
										bundle.putLong("appwidget.factory.intent.extra.item.begin.time", timeJulianFirstDay);
										intent.putExtras(bundle);
										cellDayView.setOnClickPendingIntent(R.id.appwidget_layout_month_cell_day_txt, PendingIntent.getBroadcast(mContext, ++mRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
									}
									
									rowViews.addView(R.id.appwidget_layout_month_row_container, cellDayView);
									
									cellColumns++;
								}
								
								// These counters advance for all seven days, shown or hidden, so
								// they stay aligned with the calendar even when weekend columns
								// are omitted.
								timeJulianFirstDay += 86400000L;
								julianDay++;
								weekDayLoopStart++;
								monthDay++;
								if(weekDayLoopStart > 7) {
									weekDayLoopStart -= 7;
								}
								// Month rollover uses a 1-based month for getNumberOfDaysInMonth,
								// and December wraps to January of the next year.
								if(monthDay > numberOfDaysOfTheMonth) {
									month++;
									if(month == 12) {
										year++;
										month = 0;
									}
									numberOfDaysOfTheMonth = DateTimeUtil.getNumberOfDaysInMonth(month + 1, year);
									monthDay = 1;
								}
							}

							mViews.addView(R.id.appwidget_layout_month_calendar, rowViews);
						}
					}
				}
				
				// Both progress bars are hidden first; only the branch taken below may show one of
				// them again.
				mViews.setViewVisibility(R.id.appwidget_layout_month_rowprogressbar_dark, View.GONE);
				mViews.setViewVisibility(R.id.appwidget_layout_month_rowprogressbar_light, View.GONE);
				if(!mShowPreviewVersion) {
					if(!getNowCheckCancelled && bitmap != null) {
						mViews.setInt(R.id.appwidget_layout_month_calendar, "setBackgroundColor", Color.TRANSPARENT);
						mViews.setViewVisibility(R.id.appwidget_layout_month_canvas, View.VISIBLE);
						// The bitmap is saved through FileProvider and referenced by Uri; without
						// a Uri it is put directly into the RemoteViews instead.
						Uri uri = FileProvider.saveWidgetImage(mContext, bitmap, WidgetType.MONTH, mAppWidgetId);
						if(uri != null)
							mViews.setImageViewUri(R.id.appwidget_layout_month_canvas, uri);
						else
							mViews.setImageViewBitmap(R.id.appwidget_layout_month_canvas, bitmap);
					} else {
						// A dark day-number colour selects the dark progress bar, and a light one
						// selects the light bar.
						if(ColorUtil.isColorDark(mWidgetProperties.getColorTextDaynumbers())) {
							mViews.setViewVisibility(R.id.appwidget_layout_month_rowprogressbar_dark, View.VISIBLE);
							mViews.setViewVisibility(R.id.appwidget_layout_month_rowprogressbar_light, View.GONE);
						} else {
							mViews.setViewVisibility(R.id.appwidget_layout_month_rowprogressbar_dark, View.GONE);
							mViews.setViewVisibility(R.id.appwidget_layout_month_rowprogressbar_light, View.VISIBLE);
						}

						// The area behind the progress bar takes the Wednesday colour when
						// individual weekday backgrounds are on, and the general background
						// otherwise.
						int progressBarColor = mWidgetProperties.getUseIndividualWeekdaysBackground() ? mWidgetProperties.getColorWednesday() : mWidgetProperties.getColorBackground();
						mViews.setInt(R.id.appwidget_layout_month_calendar, "setBackgroundColor", progressBarColor);
						mViews.setViewVisibility(R.id.appwidget_layout_month_canvas, View.GONE);
					}
				} else {
					// A preview receives the bitmap directly and is never sent to the widget
					// manager.
					if(bitmap != null) {
						mViews.setImageViewBitmap(R.id.appwidget_layout_month_canvas, bitmap);
					}
				}
			}
		}

		if(!mShowPreviewVersion) {
			// The manager is fetched when none was passed, so both update passes end in
			// updateAppWidget.
			if(appWidgetManager == null) appWidgetManager = AppWidgetManager.getInstance(mContext);
			appWidgetManager.updateAppWidget(mAppWidgetId, mViews);
		}
		
		return mViews;
	}
	
	/**
	 * Paints each visible cell's background, its day number (the bold paint marks today) and, in
	 * each row's first loop day, the week number, plus the dividers between columns and rows. It
	 * steps through days exactly like the row loop in updateMonthWidget.
	 */
	private void drawGrid() {
		int julianDay = mJulianFirstDay;
		int year = mCalendar.get(Calendar.YEAR);
        int numberOfDaysOfTheMonth = mCalendar.getActualMaximum(Calendar.DATE);
		int month = mCalendar.get(Calendar.MONTH);
        int actualWeek = 0;
        // 52 is a placeholder limit used when week numbers are off, since it then only drives the
        // unused wrap check.
        int lastWeek = 52;
        if(mWidgetProperties.isShowWeekNumbers()) {
            mCalendarWeek.setTimeInMillis(mCalendar.getTimeInMillis());
            actualWeek = mCalendarWeek.get(Calendar.WEEK_OF_YEAR);
            lastWeek = mCalendarWeek.getActualMaximum(Calendar.WEEK_OF_YEAR);
        }
		int weekDayLoopStart = mWeekStartDay;
		int monthDay = mCalendar.get(Calendar.DAY_OF_MONTH);
        
        int separationColor = mWidgetProperties.getColorDivider();
		
        int dayCount = 0;
        for(int week = 0; week < mNumWeeks; week++) {
            // Right-to-left rows start at the rightmost column and move left.
            int cellColumns = mRightToLeftLayout ? mDaysToShowPerWeek - 1 : 0;
            float top = mCellsTopBottoms[week][0];
            float bottom = mCellsTopBottoms[week][1];
            
            for(int weekDay = 1; weekDay <= 7; weekDay++) {
                boolean isPrevNext = mWidgetProperties.getShowPrevNextList() == 2 && (dayCount == 0 || dayCount == mNumberOfDaysToShow - 1) && !mMini;

                if(isDayOfWeekToShow(weekDayLoopStart)) {
                	dayCount++;
                    float left = mCellsLeftRights[cellColumns][0];
                    float right = mCellsLeftRights[cellColumns][1];

					boolean isDimmedColor = (month != mCurrentMonth) && mWidgetProperties.getDimBackground();

                    // The background colour comes from the base class, which gets the weekday, the
                    // dim flag, the eight-entry colour array and both today and this day.
                    mPaintItem.setColor(getBackgroundColor(weekDayLoopStart, isDimmedColor, mBgColorWeekdaysPrevNext, mJulianToday, julianDay, true));
                    mCanvasBar.drawRect(left, top, right, bottom, mPaintItem);
                    
                    if(isDimmedColor) {
                        mPaintDayNumber.setColor(mTextColorDayPrevNext);
                        mPaintWeekNumber.setColor(mTextColorDayPrevNext);
                    } else {
                        mPaintDayNumber.setColor(mTextColorDay);
                        mPaintWeekNumber.setColor(mTextColorDay);
                    }
                    
                    // Previous and next button cells get no day or week numbers, since they hold
                    // the arrow images.
                    if(!isPrevNext) {
                        // Day numbers
		            	float textY;
		            	// Numbers go at the cell bottom or at the top. At the top, bar layout
		            	// places them below the all-day area (mBarsStartY) and text layout just
		            	// inside the padding.
		            	if(mShowDayNumbersOnBottom) {
		            		textY = bottom - mPaddingDayNumberVerticalOutside;
		            	} else {
		            		textY = mDayNumberHeight + top + mBarsStartY;
		            		if(mWidgetProperties.getMonthGridLayout() == 1) {
		            			textY = mDayNumberHeight + top + mPaddingDayNumberVerticalOutside;
		            		}
		            	}
                        // With right-aligned paints in right-to-left layouts, x is the cell's
                        // right edge minus the padding, and digits are localised.
                        mCanvasBar.drawText(mRightToLeftLayout ? Util.getLanguageSpecificDigit(monthDay) : Integer.toString(monthDay), mRightToLeftLayout ? (left + mCellWidthWhole - mPaddingDayNumberLeft) : (left + mPaddingDayNumberLeft), textY,
                          julianDay == mJulianToday ? mPaintTodayNumber : mPaintDayNumber);

                        // week numbers
                        if(mWidgetProperties.isShowWeekNumbers() && weekDay == 1) {
                        	if(mWidgetProperties.getMonthGridLayout() == 0) {
                        		// In bar layout the week number takes the opposite vertical
                        		// position to the day number so the two do not overlap.
                        		textY = mShowDayNumbersOnBottom ? (mWeekNumberHeight + top + mBarsStartY) : (bottom - mPaddingDayNumberVerticalOutside);
                        		mCanvasBar.drawText(mRightToLeftLayout ? Util.getLanguageSpecificDigit(actualWeek) : Integer.toString(actualWeek), mRightToLeftLayout ? (left + mCellWidthWhole - mPaddingDayNumberLeft) : (left + mPaddingDayNumberLeft), textY, mPaintWeekNumber);
                        	} else if(mWidgetProperties.getMonthGridLayout() == 1) {
                        		// In text layout the week number is centred horizontally;
                        		// two-digit numbers move by half the "88" width so their middle
                        		// sits at the centre.
                        		textY = mShowDayNumbersOnBottom ? (bottom - mPaddingDayNumberVerticalOutside) : (mWeekNumberHeight + top + mPaddingDayNumberVerticalOutside);
                        		float x = (left + (mCellWidthWhole / 2f));
                        		if(actualWeek > 9) {
                        			if(mRightToLeftLayout)
                        				x += (mWeekNumberWidth / 2f);
                        			else
										x -= (mWeekNumberWidth / 2f);
                        		}
                        		mCanvasBar.drawText(mRightToLeftLayout ? Util.getLanguageSpecificDigit(actualWeek) : Integer.toString(actualWeek), x, textY, mPaintWeekNumber);
                        	}
                        }
                    }
                    
                    // Each column after the first gets a divider filling the gap back to its
                    // neighbour; the index maths works in both directions because cellColumns is
                    // the current physical column.
                    if(separationColor != 0) {
                    	if(cellColumns > 0) mCanvasBar.drawRect(mCellsLeftRights[cellColumns - 1][1], top, left, bottom, mPaintDivider);
                    }
                    
                    if(mRightToLeftLayout)
                    	cellColumns--;
                    else
                    	cellColumns++;
                }
                
                julianDay++;
                weekDayLoopStart++;
                monthDay++;
                if(weekDayLoopStart > 7) {
                    weekDayLoopStart -= 7;
                }
                if(monthDay > numberOfDaysOfTheMonth) {
                    month++;
                    if(month == 12) {
                        year++;
                        month = 0;
                    }
                    numberOfDaysOfTheMonth = DateTimeUtil.getNumberOfDaysInMonth(month + 1, year);
                    monthDay = 1;
                }
            }
            
            // A horizontal divider fills the padding strip above each row, across all visible
            // columns.
            if(separationColor != 0) {
            	mCanvasBar.drawRect(mCellsLeftRights[0][0], top - mCellPadding, mCellsLeftRights[mDaysToShowPerWeek - 1][1], top, mPaintDivider);
            }
            
            // Week numbers wrap after the year's last week. Example: week 52 in a 52-week year
            // becomes 53, which is past the limit, so it resets to 1 and the limit is recomputed
            // for the new year.
            actualWeek++;
            if(actualWeek > lastWeek) {
            	mCalendar.set(Calendar.YEAR, year);
            	mCalendarWeek.set(Calendar.YEAR, year);
            	lastWeek = mCalendarWeek.getActualMaximum(Calendar.WEEK_OF_YEAR);
            	actualWeek = 1;
            }
        }
	}
	
	/**
	 * Moves to the week start on or before the first of the month, going back a full week when the
	 * first itself is the week start. Example with a Monday start (2): a Wednesday first (4) gives
	 * −2, a Monday first gives 0 and then −7, and a Sunday first (1) gives 1 and then −6. Returns
	 * the shift applied.
	 */
	private int setCalendarToFirstDayOfMonth() {
		mCalendar.set(Calendar.DATE, 1);
		int day = mCalendar.get(Calendar.DAY_OF_WEEK);
		int diff = mWeekStartDay - day;
		if (diff >= 0) {
			diff = diff - 7;
		}
		mCalendar.add(Calendar.DATE, diff);
        return diff;
	}
	
	/**
	 * Moves to the start of the current week, staying put when today is the week start. Example
	 * with a Monday start (2): Sunday (1) gives 1 and then −6, and Friday (6) gives −4.
	 */
	private void setCalendarToFirstDayOfWeek() {
		int day = mCalendar.get(Calendar.DAY_OF_WEEK);
		int diff = mWeekStartDay - day;
		if (diff > 0) {
			diff = diff - 7;
		}
		mCalendar.add(Calendar.DATE, diff);
	}
	
	/**
	 * Returns zero when today lies inside the loaded range; otherwise returns noon on the first of
	 * the shown month as the start for new items.
	 */
	private long getStartTimeForAddNewEvent() {
		long time = 0;
		if(mJulianFirstDay > mJulianToday || mJulianFirstDay + mNumberOfDaysToLoad <= mJulianToday) {
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.YEAR, mCurrentYear);
			calendar.set(Calendar.MONTH, mCurrentMonth);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.HOUR_OF_DAY, 12);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			time = calendar.getTimeInMillis();
		}
		
		return time;
	}
	
	//Draw events as colored bars
	private void drawItemsForDayAsBars(int startIndex, int endIndex, int cellColumns, int currentWeekDayIndex,
                                       String[][] sortedAllDayEvents, int startDayOfWeek, boolean isDimmedColor, int julianDay, int week) {
		float xFrom;
		if(mRightToLeftLayout)
			xFrom = mCellsLeftRights[cellColumns][1];
		else
			xFrom = mCellsLeftRights[cellColumns][0];

		float yStart = mCellsTopBottoms[week][0];
		
		// -1 means no color yet
		int colorHiddenBelow = -1;
		int line = 0;
		int nextAllDaySlot = 0;
		// Consumes the leading all-day items and stops at the first timed one, which assumes
		// all-day items come first in each day's range.
		while(true) {
			int index = startIndex + nextAllDaySlot;
			if(index > endIndex || !mItems.get(index).drawAsAllDay()) {
				break;
			}
			
			BaseItem event = mItems.get(index);
			
			if(event.drawAsAllDay()) {
				// A stripe is drawn on the row's first column (a span must restart on a new row),
				// on an item's own first day, for a timed item continuing from the previous day,
				// or when the slot table does not yet list it. Otherwise an earlier stripe already
				// covers this day.
				if((!mRightToLeftLayout && cellColumns == 0)
						|| (mRightToLeftLayout && cellColumns == mDaysToShowPerWeek - 1)
						|| !event.isMultiDayDuplicate()
						|| (!event.isAllDay() && event.getMultiDayOriginalStartDay() == event.getStartDay() - 1)
						|| !MonthView.eventAlreadyDrawn(currentWeekDayIndex, event.getId(), mItemsPerCell, sortedAllDayEvents)) {
					// Skips lines that earlier multi-day stripes reserved for this day.
					while(line < mMaxAllDayLines && sortedAllDayEvents[currentWeekDayIndex][line] != null) {
						line++;
					}
					
					if(line < mMaxAllDayLines) {
						int numbersOfDays = MonthView.getDaysForEvent(event);
						// The 2 dp left inset applies only on an item's first day, and the right
						// inset only when an all-day item ends within the row, so continuing
						// stripes join across cells.
						float offsetLeft = event.isMultiDayDuplicate() ? 0f : 2f * mDp;
						float offsetRight = numbersOfDays <= (mDaysToShowPerWeek - currentWeekDayIndex) ? 2f * mDp : 0f;
						if(!event.isAllDay()) offsetRight = 0;
						if(numbersOfDays > 1) {
							MonthView.fillAllDaySlots(sortedAllDayEvents, currentWeekDayIndex, numbersOfDays, line, event);
						}

						// Hidden weekend days inside the span are subtracted, so the stripe covers
						// only visible columns.
						if(!mWidgetProperties.isShowSaturday() || !mWidgetProperties.isShowSunday()) {
							numbersOfDays -= MonthView.getNumberOfHiddenDaysBetween(currentWeekDayIndex, numbersOfDays, mWeekStartDay,
                                    mWidgetProperties.isShowSaturday(), mWidgetProperties.isShowSunday());
						}
						
						// correct numberOfDays if event spans over whole row and should also span to next row
						if(mRightToLeftLayout) {
							if(numbersOfDays > cellColumns + 1) {
								numbersOfDays = cellColumns + 1;
							}
						} else if(numbersOfDays > mDaysToShowPerWeek - cellColumns) {
                            numbersOfDays = mDaysToShowPerWeek - cellColumns;
                        }
						
						// In the sixth row (week 5) the last cell holds the next button, so a
						// stripe reaching the row end loses one column; this applies only to
						// left-to-right layouts.
						if(mWidgetProperties.getShowPrevNextList() == 2 && !mMini) {
							if(week == 5 && numbersOfDays == mDaysToShowPerWeek - cellColumns && !mRightToLeftLayout)
								numbersOfDays--;
						}

						mPaintBars.setColor(event.getColor());
						
						float xTo;
						// xTo is the far edge of the last spanned column, moved 1 px inward.
						if(mRightToLeftLayout)
							xTo = mCellsLeftRights[cellColumns - numbersOfDays + 1][0] + 1f;
						else
							xTo = mCellsLeftRights[cellColumns + numbersOfDays - 1][1] - 1f;
							
						float yFrom = yStart + (line * mHeightAllDayLine) + (line * mDp);
				        float yTo = yFrom + mHeightAllDayLine;
						
						if(mRightToLeftLayout)
							mCanvasBar.drawRect(xTo + offsetRight, yFrom, xFrom - offsetLeft, yTo, mPaintBars);
						else
							mCanvasBar.drawRect(xFrom + offsetLeft, yFrom, xTo - offsetRight, yTo, mPaintBars);
						
						line++;
					} else {
						if(colorHiddenBelow == -1) {
							colorHiddenBelow = event.getColor();
						} else if(event.getColor() != colorHiddenBelow) {
							colorHiddenBelow = mTriangleColor;
						}
					}
				}
				
				nextAllDaySlot++;
			}
		}
		
		// paddingLeft is the cell's left edge in both directions, the origin for bar x positions.
		float paddingLeft = mRightToLeftLayout ? mCellsLeftRights[cellColumns][0] : xFrom;
		boolean moreColumns = true;
		int colorHiddenAbove = -1;
		// −2 marks the border colour as not yet computed; it is resolved at the first overlapping
		// bar.
		int borderColor = -2;
		int previousEndEvent = 0;
		int previousColumns = 0;

		// Up to three passes by overlap column; the third pass takes every item in column 2 or
		// higher. Passes stop early when no later column holds an item.
		for(int column = 0; column < 3 && moreColumns; column++) {
			moreColumns = false;
			for(int i = nextAllDaySlot; startIndex + i <= endIndex; i++) {
				BaseItem event = mItems.get(startIndex + i);
				
				if(event.getColumn() != column && (column != 2 || event.getColumn() < 2)) {
					if(event.getColumn() > column) {
						moreColumns = true;
					}
					continue;
				}
				
				int startMinute = event.getStartMinute();
				int endMinute = event.getEndMinute();
				
				// A continuation day starts at minute 0, and the first day of a multi-day item
				// extends to minute 1440.
				if(event.getMultiDayOriginalStartDay() != event.getStartDay()) {
					startMinute = 0;
				} else if(event.getStartDay() != event.getEndDay()) {
					endMinute = 24 * 60;
				}
				
				// Bars are drawn only for items that overlap the window; touching an edge alone
				// excludes an item unless it has zero length. Example for a 480–1200 window:
				// 420–480 is excluded, and 480–480 is drawn.
				if(endMinute >= mDayStarts && startMinute <= mDayEnds
						&& (endMinute != mDayStarts || endMinute == startMinute)
						&& (startMinute != mDayEnds || endMinute == startMinute)) {
					// Items are clamped to the window, and multi-day continuations start at the
					// window top.
					if(startMinute < mDayStarts || event.isMultiDayDuplicate()) {
						startMinute = mDayStarts;
					}
					if(endMinute > mDayEnds || event.getEndDay() > event.getStartDay()) {
						endMinute = mDayEnds;
					}
					
					int ev_column = event.getColumn();
					// Columns 3 and above share the third position, so a bar never leaves the bar
					// area.
					if(ev_column >= 3) ev_column = 2;
					
					// Height example: 90 minutes at 0.083 px per minute gives 7.5 px; anything
					// shorter than the minimum is raised to it.
					float height = (endMinute - startMinute) * mBarsPixelPerMinute;
	                if(height < mBarsItemMinHeight) height = mBarsItemMinHeight;

					float barX;
					int columns = event.getMaxColumns();
					// Concurrent bars are narrower and offset per column: by the width difference
					// when there are two columns, by mIndentBars when there are more. In
					// left-to-right layouts column 0 sits rightmost and later columns shift left;
					// right-to-left layouts mirror that.
					if(columns > 1) {
						float addlWidth;
						if(columns == 2)
							addlWidth = mWidthForBars - mWidthForConcurrentBars;
						else
							addlWidth = mIndentBars;
						
						if(mRightToLeftLayout)
							barX = mBarsStartX + paddingLeft + (ev_column * addlWidth);
						else
							barX = mBarsStartX + paddingLeft + (mWidthForBars - mWidthForConcurrentBars) - (ev_column * addlWidth);
					} else {
						barX = paddingLeft + mBarsStartX;
					}

	                float yFrom = yStart + mBarsStartY + ((startMinute - mDayStarts) * mBarsPixelPerMinute);
					
					float barWidth = columns == 1 ? mWidthForBars : mWidthForConcurrentBars;
					float xTo = barX + barWidth;
					float yTo = yFrom + height;
					
					//fix bar position because an event ends exactly when the next one starts
					if(columns == 1 && previousEndEvent == startMinute) {
						yFrom += previousColumns > 1 ? 1f : 2f;
					}

					mPaintBars.setColor(event.getColor());
					mCanvasBar.drawRect(barX, yFrom, xTo, yTo, mPaintBars);
					
					// Overlapping bars get an outline in the day's background colour. It is
					// computed once per call, and the paint changes only if it differs from the
					// default.
					if(columns > 1) {
						if(borderColor == -2) {
	                        borderColor = getBackgroundColor(startDayOfWeek, isDimmedColor, mBgColorWeekdaysPrevNext, mJulianToday, julianDay, true);
							if(borderColor != mColorBorderOverlappingEventsDefault) mPaintBorder.setColor(borderColor);
						}

						mCanvasBar.drawRect(barX, yFrom, xTo, yTo, mPaintBorder);
					}
					
					previousColumns = columns;
					previousEndEvent = endMinute;
				} else if(endMinute <= mDayStarts) {
					if(colorHiddenAbove == -1) {
						colorHiddenAbove = event.getColor();
					} else if(event.getColor() != colorHiddenAbove) {
						colorHiddenAbove = mTriangleColor;
					}
				} else {
					if(colorHiddenBelow == -1) {
						colorHiddenBelow = event.getColor();
					} else if(event.getColor() != colorHiddenBelow) {
						colorHiddenBelow = mTriangleColor;
					}
				}
			}
		}

		// Both triangles sit just below the bar area: the downward one at its right end and the
		// upward one at its left.
		if(colorHiddenBelow != -1) {
			drawTriangle(mBarsStartX + paddingLeft + mWidthForBars - mBarsTriangleWidth, yStart + mBarsStartY + mHeightForBars, colorHiddenBelow, true);
		}

		if(colorHiddenAbove != -1) {
			drawTriangle(paddingLeft + mBarsStartX, yStart + mBarsStartY + mHeightForBars, colorHiddenAbove, false);
		}
		
		// Restores the shared border paint to its default colour so the next day starts from it.
		if(borderColor != mColorBorderOverlappingEventsDefault) {
			mPaintBorder.setColor(mColorBorderOverlappingEventsDefault);
		}
	}
    
    /**
     * Builds a closed triangle below y plus the top padding, pointing down when onBottom and up
     * otherwise. Its drawn height is mBarsTriangleHeight minus the padding: 12 − 4 = 8 px at 2 px
     * per dp.
     */
    private void drawTriangle(float x, float y, int color, boolean onBottom) {
        mPathTriangle.reset();
        y += mBarsTrianglePaddingTop;
        if(onBottom) {
            mPathTriangle.moveTo(x, y);
            mPathTriangle.lineTo(x + mBarsTriangleWidth, y);
            mPathTriangle.lineTo(x + (mBarsTriangleWidth / 2f), y + mBarsTriangleHeight - mBarsTrianglePaddingTop);
        } else {
            mPathTriangle.moveTo(x, y + mBarsTriangleHeight - mBarsTrianglePaddingTop);
            mPathTriangle.lineTo(x + mBarsTriangleWidth, y + mBarsTriangleHeight - mBarsTrianglePaddingTop);
            mPathTriangle.lineTo(x + (mBarsTriangleWidth / 2f), y);
        }
        mPathTriangle.close();
        mPaintTriangle.setColor(color);
        mCanvasBar.drawPath(mPathTriangle, mPaintTriangle);
    }
    
    // Draw events as text, not as colored bars
    private void drawItemsForDayAsText(int startIndex, int endIndex, String[][] sortedAllDayEvents, int cellColumns, int week, int weekDayIndex) {

		// When this setting is on, continuations of short overnight items are skipped on their
		// second day.
		boolean middleOfMidnightEventsSkipped = Settings.Month.getMonthEventsOverMidnight(mContext);

		// Example: 5 items and 3 lines per cell show 3 items and a "+2" label.
		int eventsOfDay = endIndex - startIndex + 1;
		int maxEventsToShow = Math.min(eventsOfDay, mItemsPerCell);

		float fontSize = mFontSizeItem * mDensity;
		float eventPadding = 2f * mDp * mWidgetProperties.getFontSizeEventTask() / 100f;
		float x;
		if(mRightToLeftLayout)
			x = mCellsLeftRights[cellColumns][1];
		else
			x = mCellsLeftRights[cellColumns][0];

		// cellX is the cell edge opposite the text start, used to place the "+N" label.
		float cellX = mRightToLeftLayout ? mCellsLeftRights[cellColumns][0] : mCellsLeftRights[cellColumns][1];
        float yStart = mCellsTopBottoms[week][0];
        float yEnd = mCellsTopBottoms[week][1];

        int line = 0;
        int nextItem = 0;
        while(line < maxEventsToShow) {
            int index = startIndex + nextItem;
            if(index > endIndex) {
                break;
            }

			if(sortedAllDayEvents[weekDayIndex][line] != null) {
				// line is taken by a multi-day event of a previous day
				line++;
				continue;
			}

            BaseItem event = mItems.get(index);
			String title = event.getEventTitleOrNoTitle(mContext);

			int emoticon = 0;

			// The emoticon is a drawable resource id, where 0 means none; it is read only for
			// events and tasks and only when emoticons are enabled.
			if(mDrawEmoticon && event instanceof Event) {
				emoticon = ((Event) event).getEmoticon();
			} else if(mDrawEmoticon && event instanceof Task) {
				emoticon = ((Task) event).getEmoticon();
			}

            if(event.drawAsAllDay()) {

				// Uses the same drawing rules as the bar layout: row start, first day, a timed
				// overnight continuation, or not yet in the slot table.
				if ((!mRightToLeftLayout && cellColumns == 0)
						|| (mRightToLeftLayout && cellColumns == mDaysToShowPerWeek - 1)
						|| !event.isMultiDayDuplicate()
						|| (!event.isAllDay() && event.getMultiDayOriginalStartDay() == event.getStartDay() - 1)
						|| !MonthView.eventAlreadyDrawn(weekDayIndex, event.getId(), mItemsPerCell, sortedAllDayEvents)) {
					int numbersOfDays = MonthView.getDaysForEvent(event);
					if (numbersOfDays > 1) {
						MonthView.fillAllDaySlots(sortedAllDayEvents, weekDayIndex, numbersOfDays, line, event);
					}

					if (!mWidgetProperties.isShowSaturday() || !mWidgetProperties.isShowSunday()) {
						numbersOfDays -= MonthView.getNumberOfHiddenDaysBetween(weekDayIndex, numbersOfDays, mWeekStartDay, mWidgetProperties.isShowSaturday(), mWidgetProperties.isShowSunday());
					}

					// correct numberOfDays if event spans over whole row and should also span to next row
					if (mRightToLeftLayout) {
						if (numbersOfDays > cellColumns + 1) {
							numbersOfDays = cellColumns + 1;
						}
					} else {
						if (numbersOfDays > mDaysToShowPerWeek - cellColumns) {
							numbersOfDays = mDaysToShowPerWeek - cellColumns;
						}
					}

					if (mWidgetProperties.getShowPrevNextList() == 2 && !mMini) {
						if (week == 5 && numbersOfDays == mDaysToShowPerWeek - cellColumns && !mRightToLeftLayout)
							numbersOfDays--;
					}

					// Lines after the first get a 1 dp gap at the top of their box.
					float paddingTop = line > 0 ? mDp : 0f;

					mPaintBars.setColor(event.getColor());
					mPaintItemTitle.setColor(Color.WHITE);

					// Despite its name, this is the x coordinate of the span's far edge: the last
					// spanned column's edge moved 1 px inward.
					float maxWidth;
					if (mRightToLeftLayout)
						maxWidth = mCellsLeftRights[cellColumns - numbersOfDays + 1][0] + 1f;
					else
						maxWidth = mCellsLeftRights[cellColumns + numbersOfDays - 1][1] - 1f;

					// The line counter increases between top and bottom, so the box covers exactly
					// one line's spacing.
					float eventTop = yStart + (line * mTextFontSpacing) + paddingTop + mTextModeOffsetTop;
					line++;
					float eventBottom = yStart + (line * mTextFontSpacing) + mTextModeOffsetTop;

					if (mRightToLeftLayout)
						mCanvasBar.drawRect(maxWidth, eventTop, x, eventBottom, mPaintBars);
					else
						mCanvasBar.drawRect(x, eventTop, maxWidth, eventBottom, mPaintBars);

					float iconX = mRightToLeftLayout ? x - eventPadding : x + eventPadding;

					// The icon and text baseline sits half the vertical slack above the box
					// bottom.
					float iconY = eventBottom - mTextSpacingTopBottom + paddingTop / 2f;

					// Black text is used when it is forced by settings, or when adjusted colours
					// are enabled and the item does not prefer white on its colour.
					boolean textColorBlack = mEventTextColorAlwaysBlack || (mAdjustColorBoxTextColor && !event.getTextColorOnColoredBgIsWhite());

					float iconsWidth;
					if (event instanceof Task) {
						if (emoticon != 0) {
							// The checkbox image follows the task status and the chosen text
							// colour; each icon is a square line-height minus the slack.
							Drawable taskCheckbox = ((Task) event).isStatus() ? (textColorBlack ? mTaskActiveCheckboxBlack : mTaskActiveCheckboxWhite) : (textColorBlack ? mTaskInactiveCheckboxBlack : mTaskInactiveCheckboxWhite);
							int eventSize = (int) (fontSize - mTextSpacingTopBottom);
							if (mRightToLeftLayout)
								taskCheckbox.setBounds((int) iconX - eventSize, (int) iconY - eventSize, (int) iconX, (int) iconY);
							else
								taskCheckbox.setBounds((int) iconX, (int) iconY - eventSize, (int) iconX + eventSize, (int) iconY);
							taskCheckbox.draw(mCanvasBar);

							float checkboxWidth = eventSize + eventPadding;
							float emoticonX = mRightToLeftLayout ? iconX - checkboxWidth : iconX + checkboxWidth;

							int emoticonSize = (int) (fontSize - mTextSpacingTopBottom);
							Drawable eventEmoticon = ContextCompat.getDrawable(mContext, emoticon);

							if (eventEmoticon != null) {
								if (mRightToLeftLayout)
									eventEmoticon.setBounds((int) emoticonX - emoticonSize, (int) iconY - emoticonSize, (int) emoticonX, (int) iconY);
								else
									eventEmoticon.setBounds((int) emoticonX, (int) iconY - emoticonSize, (int) emoticonX + emoticonSize, (int) iconY);
								eventEmoticon.draw(mCanvasBar);
							}

							// The text starts after both icons, which also set how much width is
							// reserved for the title.
							iconX = mRightToLeftLayout ? emoticonX - checkboxWidth : emoticonX + checkboxWidth;
							iconsWidth = emoticonSize + checkboxWidth;

						} else {
							Drawable taskCheckbox = ((Task) event).isStatus() ? (textColorBlack ? mTaskActiveCheckboxBlack : mTaskActiveCheckboxWhite) : (textColorBlack ? mTaskInactiveCheckboxBlack : mTaskInactiveCheckboxWhite);
							int eventSize = (int) (fontSize - mTextSpacingTopBottom);
							if (mRightToLeftLayout)
								taskCheckbox.setBounds((int) iconX - eventSize, (int) iconY - eventSize, (int) iconX, (int) iconY);
							else
								taskCheckbox.setBounds((int) iconX, (int) iconY - eventSize, (int) iconX + eventSize, (int) iconY);
							taskCheckbox.draw(mCanvasBar);

							iconsWidth = eventSize + eventPadding;
							iconX = mRightToLeftLayout ? iconX - iconsWidth : iconX + iconsWidth;

						}
					} else if (event instanceof Birthday) {
						Drawable cake = textColorBlack ? mCakeBlack : mCakeWhite;
						int eventSize = (int) (fontSize - mTextSpacingTopBottom);
						if (mRightToLeftLayout)
							cake.setBounds((int) iconX - eventSize, (int) iconY - eventSize, (int) iconX, (int) iconY);
						else
							cake.setBounds((int) iconX, (int) iconY - eventSize, eventSize + (int) iconX, (int) iconY);
						cake.draw(mCanvasBar);

						// The cake reserves mCakeSize plus padding, although it is drawn at the
						// line-based icon size.
						iconsWidth = mCakeSize + eventPadding;
						iconX = mRightToLeftLayout ? iconX - iconsWidth : iconX + iconsWidth;

					} else if (emoticon != 0) {
						Drawable eventEmoticon = ContextCompat.getDrawable(mContext, emoticon);
						int eventSize = (int) (fontSize - mTextSpacingTopBottom);

						if (eventEmoticon != null) {
							if (mRightToLeftLayout)
								eventEmoticon.setBounds((int) iconX - eventSize, (int) iconY - eventSize, (int) iconX, (int) iconY);
							else
								eventEmoticon.setBounds((int) iconX, (int) iconY - eventSize, (int) iconX + eventSize, (int) iconY);
							eventEmoticon.draw(mCanvasBar);
						}

						iconsWidth = eventSize + eventPadding;
						iconX = mRightToLeftLayout ? iconX - iconsWidth : iconX + iconsWidth;

					} else {
						iconsWidth = 0f;
					}

					// breakText returns how many characters fit the span width. Example: 98 px
					// cells over 2 days, 4 px padding on each side and 20 px of icons leave 196 −
					// 8 − 20 = 168 px.
					title = title.substring(0, Math.min(title.length(), mPaintItemTitle.breakText(title, true, mCellWidthWhole * numbersOfDays - eventPadding * 2f - iconsWidth, null)));

					if (textColorBlack) mPaintItemTitle.setColor(Color.BLACK);
					else mPaintItemTitle.setColor(Color.WHITE);

					mCanvasBar.drawText(title, iconX, iconY, mPaintItemTitle);
				}
            } else {
            	// A skipped item is a continuation on the day right after its start that ends
            	// earlier in the day than it began. Example: 22:00 to 07:00 the next day is hidden
            	// on that second day.
            	boolean skip = middleOfMidnightEventsSkipped && event.isMultiDayDuplicate() && event.getStartDay() - 1 == event.getMultiDayOriginalStartDay()
                        && event.getEndMinute() < event.getMultiDayOriginalStartMinute();
            	
            	if(!skip) {
                    mPaintItemTitle.setColor(event.getColor());
					
                    // In 12-hour mode, times on the hour use the hours-only format and other times
                    // include minutes; 24-hour mode always includes minutes.
                    if(mWidgetProperties.isShowStartTime()) {
                        title = DateTimeUtil.getTimeAsText(event.getStartMinute(), mCalendar,
                                mIs24HourFormat || (event.getStartMinute() % 60) != 0 ? mDateFormatHoursMinutes : mDateFormatOnlyHours, !mIs24HourFormat) + " " + title;
                    }
					int widthToDash = title.length();
                    
					float widthToDraw;
					// Width for the title: task lines already exclude the checkbox, and an
					// emoticon reserves mCakeSize more.
					if (event instanceof Task) {
						if (emoticon == 0)
							widthToDraw = mWidthForTasks;
						else
							widthToDraw = mWidthForTasks - mCakeSize;
					} else {
						if (emoticon == 0)
							widthToDraw = mWidthForEvents;
						else
							widthToDraw = mWidthForEvents - mCakeSize;
					}

					title = title.substring(0, Math.min(widthToDash, mPaintItemTitle.breakText(title, true, widthToDraw, null)));

					// Lines after the first are pushed down by 2 px.
					int paddingTop = line > 0 ? 2 : 0;
					
					float offsetX = mRightToLeftLayout ? x - eventPadding : x + eventPadding;
					line++;
					float textY = yStart + (mTextFontSpacing * line) - mTextSpacingTopBottom + paddingTop + mTextModeOffsetTop;

                    if(event instanceof Task) {
                        if(emoticon != 0) {
							Drawable taskCheckbox = ((Task) event).isStatus() ? mTaskActiveCheckboxWhite : mTaskInactiveCheckboxWhite;
							int eventSize = (int) (fontSize - mTextSpacingTopBottom);
							// The white checkbox is recoloured to the item's colour so it matches
							// the title text.
							taskCheckbox = new BitmapDrawable(mResources, Util.colorizeDrawable(taskCheckbox, event.getColor(), 0, 0));
							if(mRightToLeftLayout)
								taskCheckbox.setBounds((int)offsetX - eventSize, (int) textY - eventSize, (int) offsetX, (int) textY);
							else
								taskCheckbox.setBounds((int)offsetX, (int) textY - eventSize, (int) offsetX + eventSize, (int) textY);
							taskCheckbox.draw(mCanvasBar);

							float emoticonX;
							if(mRightToLeftLayout)
								emoticonX = offsetX - (eventSize + eventPadding);
							else
								emoticonX = offsetX + (eventSize + eventPadding);
                        	
                    		Drawable emoticonBitmap = ContextCompat.getDrawable(mContext, emoticon);
                    		int emoticonSize = (int) (fontSize - mTextSpacingTopBottom);
                    		
                            if(emoticonBitmap != null) {
								if(mRightToLeftLayout)
									emoticonBitmap.setBounds((int)emoticonX - emoticonSize, (int) textY - emoticonSize, (int) emoticonX, (int) textY);
								else
									emoticonBitmap.setBounds((int)emoticonX, (int) textY - emoticonSize, (int) emoticonX + emoticonSize, (int) textY);
                                emoticonBitmap.draw(mCanvasBar);
                            }
                            
							if(mRightToLeftLayout)
								offsetX = emoticonX - (emoticonSize + eventPadding);
							else
								offsetX = emoticonX + (emoticonSize + eventPadding);
                        } else {
							Drawable taskCheckbox = ((Task) event).isStatus() ? mTaskActiveCheckboxWhite : mTaskInactiveCheckboxWhite;
							int eventSize = (int) (fontSize - mTextSpacingTopBottom);
							taskCheckbox = new BitmapDrawable(mResources, Util.colorizeDrawable(taskCheckbox, event.getColor(), 0, 0));
							if(mRightToLeftLayout)
								taskCheckbox.setBounds((int)offsetX - eventSize, (int) textY - eventSize, (int) offsetX, (int) textY);
							else
								taskCheckbox.setBounds((int)offsetX, (int) textY - eventSize, (int) offsetX + eventSize, (int) textY);
							taskCheckbox.draw(mCanvasBar);
                        	
							if(mRightToLeftLayout)
								offsetX -= eventSize + eventPadding;
							else
								offsetX += eventSize + eventPadding;
                        }
                    } else {
                        if(emoticon != 0) {
                    		Drawable emoticonBitmap = ContextCompat.getDrawable(mContext, emoticon);
                    		int eventSize = (int) (fontSize - mTextSpacingTopBottom);
                    		
                            if(emoticonBitmap != null) {
								if(mRightToLeftLayout)
									emoticonBitmap.setBounds((int)offsetX - eventSize, (int) textY - eventSize, (int) offsetX, (int) textY);
								else
									emoticonBitmap.setBounds((int)offsetX, (int) textY - eventSize, (int) offsetX + eventSize, (int) textY);
                                emoticonBitmap.draw(mCanvasBar);
                            }
                            
							if(mRightToLeftLayout)
								offsetX -= eventSize + eventPadding;
							else
								offsetX += eventSize + eventPadding;
                        }
                    }
					
					// In right-to-left layouts the title paint is right-aligned, so offsetX is
					// where the text ends.
					mCanvasBar.drawText(title, offsetX, textY, mPaintItemTitle);
            	}
            }

            nextItem++;
		}
		
		// The label takes the first hidden item's colour, switching to mTriangleColor as soon as
		// another hidden item differs.
		if(maxEventsToShow < eventsOfDay) {
			int hiddenEvents = eventsOfDay - maxEventsToShow;
            // if hidden events are all with same color use that, otherwise use the triangle color
            int color = mItems.get(startIndex + maxEventsToShow).getColor();
			for(int h = startIndex + maxEventsToShow + 1; h < startIndex + eventsOfDay; h++) {
				if(mItems.get(h).getColor() != color) {
					color = mTriangleColor;
					break;
				}
			}
			String txt = "+" + (mRightToLeftLayout ? Util.getLanguageSpecificDigit(hiddenEvents) : String.valueOf(hiddenEvents));
			mPaintAdditionalItemsNumber.setColor(color);
			mPaintAdditionalItemsNumber.getTextBounds(txt, 0, txt.length(), mBounds);
			// The label sits at the bottom when day numbers are at the bottom, otherwise at the
			// top; horizontally it hugs the edge opposite the day number.
			float textY = mShowDayNumbersOnBottom ? (yEnd - mPaddingDayNumberVerticalOutside) : (yStart + mBounds.height() + mPaddingDayNumberVerticalOutside);
			
			if(mRightToLeftLayout)
            	x = cellX + mPaddingDayNumberLeft;
			else
				x = cellX - mBounds.width() - mPaddingDayNumberLeft;
            mCanvasBar.drawText(txt, x, textY, mPaintAdditionalItemsNumber);
        }
    }

	/**
	 * Must run after updateMonthWidget has set the fonts, colours and density it reads.
	 */
	private void initPaints() {
		mPaintItem.setStyle(Paint.Style.FILL);
		
		mPaintItemBG.setStyle(Paint.Style.FILL);
		mPaintItemBG.setColor(Color.WHITE);
		
		mPaintEventBorder.setStyle(Paint.Style.STROKE);
		
		mPaintItemTitle.setAntiAlias(true);
		mPaintItemTitle.setTypeface(mTypefaceRobotoCondensed);
		mPaintItemTitle.setTextSize(mFontSizeItem * mDensity);
        
        mPaintBars.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintBars.setStrokeWidth(1f);
		
		mPaintDayNumber.setAntiAlias(true);
		mPaintDayNumber.setTypeface(mTypefaceRobotoCondensed);
		mPaintDayNumber.setTextSize(mFontSizeDay * mDensity);
		
		mPaintTodayNumber.setAntiAlias(true);
		mPaintTodayNumber.setTypeface(mTypefaceRobotoCondensed);
		mPaintTodayNumber.setTextSize(mFontSizeDay * mDensity); 
		// The bold default typeface replaces the condensed one set two lines above, and today's
		// number is drawn at full alpha.
		mPaintTodayNumber.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		mPaintTodayNumber.setColor(Util.setAlphaOfColor(mTextColorDay, 255));
		
		mPaintAdditionalItemsNumber.setAntiAlias(true);
		mPaintAdditionalItemsNumber.setTypeface(mTypefaceRobotoSlab);
		mPaintAdditionalItemsNumber.setTextSize(mFontSizeWeekDay * mDensity);
		
		mPaintWeekNumber.setAntiAlias(true);
		mPaintWeekNumber.setTypeface(mTypefaceRobotoCondensed);
		mPaintWeekNumber.setTextSize(mFontSizeWeekDay * mDensity);
		
		mPaintBorder.setStyle(Paint.Style.STROKE);
		mPaintBorder.setColor(mColorBorderOverlappingEventsDefault);
		mPaintBorder.setStrokeWidth(0f);
		
		mPaintTriangle.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaintTriangle.setAntiAlias(true);
		mPaintTriangle.setStrokeWidth(1f);
		
		mPaintDivider.setStyle(Paint.Style.FILL);
		mPaintDivider.setColor(mWidgetProperties.getColorDivider());
		
		// In right-to-left layouts, text paints align right, so every x given to drawText is the
		// text's right end.
		if(mRightToLeftLayout) {
			mPaintDayNumber.setTextAlign(Paint.Align.RIGHT);
			mPaintTodayNumber.setTextAlign(Paint.Align.RIGHT);
			mPaintWeekNumber.setTextAlign(Paint.Align.RIGHT);
			mPaintItemTitle.setTextAlign(Paint.Align.RIGHT);
		}
	}
	
	/**
	 * Takes a Calendar weekday from 1 (Sunday) to 7 (Saturday), the same values weekDayLoopStart
	 * cycles through. Weekdays are always shown, and weekend days only when their setting is on.
	 */
	private boolean isDayOfWeekToShow(int dayOfWeek) {
        return (dayOfWeek != Calendar.SATURDAY && dayOfWeek != Calendar.SUNDAY) ||
                (dayOfWeek == Calendar.SATURDAY && mWidgetProperties.isShowSaturday()) ||
                (dayOfWeek == Calendar.SUNDAY && mWidgetProperties.isShowSunday());
    }
	
}
