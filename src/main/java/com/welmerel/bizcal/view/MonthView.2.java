package com.welmerel.bizcal.view;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.View;
import android.view.WindowManager;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;

/**
 * Draws a month grid of day cells with events. It serves as its own gesture and touch listener,
 * and the constructor reads the theme and settings once into the paints and sizes used for
 * drawing.
 */
public class MonthView extends View implements GestureDetector.OnDoubleTapListener,
	GestureDetector.OnGestureListener, View.OnTouchListener {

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

	protected Calendar mCalendarDraw = Calendar.getInstance();
	private String[] mDayString = new String[31];
	protected int[] mColorBGWeekDays = new int[7];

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

	private boolean mShowTimes;

	protected int mColorBGToday;
	private int mColorBGActive;
	private int mColorBorderOverlappingEventsDefault;

	protected boolean mShowDayNumberOnTop;
	protected float mPaddingDayNumber;
	protected float mPaddingDayNumberText;
	protected float mPaddingTextLeftRight;
	protected float mPaddingTextTop;
	private float mPaddingCake;
	private float mHeightAllDayLine;
	private float mPaddingAllDayLine;
	private float mPaddingAllDayLinesTop;
	private int mWeekStartDay;

	private float mFlingMinDistanceY;
	private float mFlingMinVelocityY;
	private float mFastFlingMinDistanceY;
	private float mFastFlingMinVelocityY;

	protected GestureDetectorCompat mDetector;

	protected float mDayNumberHeight;
	protected float mDayNumberWidth;
	protected float mPaddingWeekNumber;
	private float mWeekNumberHeight;
	private float mAdditionalEventsHeight;
	private float mFontSpaceReduction;
	protected float mTextFontSpacing;
	private float mTextSpacingTopBottom;

	private boolean mShowWeekNumbers;
	protected int mMaxAllDayLines;
	protected float mPaddingBarsRight;
	protected float mPaddingBarsLeft;
	private float mPaddingBarsTop;
	private float mBarsEventMinHeight;
	protected float mBarsStartY;
	protected float mBarsTriangleHeight;
	protected float mBarsTriangleMaxWidth;
	private float mBarsTrianglePaddingTop;
	protected float mBarsTrianglePaddingBetween;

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
	private boolean mAdjustEventTextColor;
	private boolean mEventTextColorAlwaysBlack;

	private int mCakeSize;
	private int mDrawableSize;
	private Drawable mCakeBlack;
	private Drawable mCakeWhite;

	private boolean mDrawEmoticonsBeforeTitle;
	private boolean mDrawEmoticons;
	private int mEmoticonCornerSize;
	private boolean mFadePastEvents;
	private boolean mTimeFormat24Hours;
	private SimpleDateFormat mDateFormatHoursMinutes;
	private SimpleDateFormat mDateFormatOnlyHours;
	private String mAmString;
	private String mPmString;
	private int mActionBarHeight;

	public MonthView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		mRightToLeftLayout = getResources().getConfiguration().getLayoutDirection() == LAYOUT_DIRECTION_RTL;
		if (mRightToLeftLayout) {
			// Eastern Arabic digits are considered only for right-to-left layouts; otherwise the
			// flag stays false.
			mUseEasternArabicDigits = Util.useEasternArabicDigits();
		}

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

		mColorMonthGridBGPast = ThemeUtil.getLastNextMonthColor(context, monthTheme);

		context.getTheme().resolveAttribute(R.attr.disabled_events_tasks, typedValue, true);
		mColorDisabledEvents = getResources().getColor(typedValue.resourceId);

		context.getTheme().resolveAttribute(R.attr.month_grid_dividers, typedValue, true);
		mPaintLine.setColor(getResources().getColor(typedValue.resourceId));
		mPaintLine.setStyle(Paint.Style.STROKE);
		// A stroke width of 0 draws hairlines that are one pixel wide at any scale.
		mPaintLine.setStrokeWidth(0);
		mPaintLine.setAntiAlias(true);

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

		if (mRightToLeftLayout) {
			mPaintDayNumberPresent.setTextAlign(Paint.Align.RIGHT);
			mPaintDayNumberPast.setTextAlign(Paint.Align.RIGHT);
			mPaintDayNumberToday.setTextAlign(Paint.Align.RIGHT);
			mPaintWeekNumber.setTextAlign(Paint.Align.RIGHT);
		}

		mShowTimes = Settings.Month.getMonthShowEventTime(mContext);

		float textSize = getResources().getDimension(R.dimen.month_event_title);

		mPaintText.setAntiAlias(true);
		mPaintText.setTypeface(tf);
		mPaintText.setTextSize(textSize);

		mPaintColoredText.setAntiAlias(true);
		mPaintColoredText.setTypeface(tf);
		mPaintColoredText.setTextSize(textSize);

		mPaintAdditionalEvents.setAntiAlias(true);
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
		// Reuses typedValue as last resolved above, so the selection paint gets the same color as
		// the active-day background; resolving another attribute between the two lines would
		// silently change it.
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
		// A hairline border, one pixel wide at any scale.
		mPaintBorder.setStrokeWidth(0.0f);

		// Setting value 0 places day numbers at the top; any other value places them at the
		// bottom, each with its own padding.
		mShowDayNumberOnTop = Settings.Month.getMonthViewShowDayNumbers(context) == 0;

		mPaddingDayNumber = getResources().getDimension(
			mShowDayNumberOnTop ? R.dimen.month_day_number_padding_left_top : R.dimen.month_day_number_padding_left_bottom);

		mPaddingDayNumberText = getResources().getDimension(R.dimen.month_day_number_text_padding);
		mPaddingTextLeftRight = getResources().getDimension(R.dimen.month_text_padding_left_right);
		mPaddingTextTop = getResources().getDimension(R.dimen.month_text_padding_top);
		mPaddingCake = getResources().getDimension(R.dimen.birthday_cake_padding);

		mHeightAllDayLine = getResources().getDimension(R.dimen.month_height_all_day_line);

		mPaddingAllDayLine = getResources().getDimension(R.dimen.month_all_day_line_padding);
		// Keeps at least 2 px between all-day lines even on low-density screens.
		if (mPaddingAllDayLine < 2) {
			mPaddingAllDayLine = 2;
		}

		mPaddingAllDayLinesTop = mPaddingTextLeftRight / 2;

		mWeekStartDay = Settings.Time.getWeekStartDay(context);
		// Aligns the drawing calendar's week with the user's configured week start.
		mCalendarDraw.setFirstDayOfWeek(mWeekStartDay);

		mFlingMinDistanceY = getResources().getDimension(R.dimen.month_fling_min_distance_y);
		// The velocity threshold scales with the distance, e.g. 20 px gives 160 px/s.
		mFlingMinVelocityY = mFlingMinDistanceY * 8;

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();

		// A fast fling must cover 55% of the display height, e.g. 1920 px gives 1056 px and a
		// velocity threshold of 10560 px/s.
		mFastFlingMinDistanceY = disp.getHeight() * 0.55f;
		mFastFlingMinVelocityY = mFastFlingMinDistanceY * 10;

		mPathTriangle.setFillType(Path.FillType.EVEN_ODD);

		mDetector = new GestureDetectorCompat(context, this);
		setOnTouchListener(this);

		// Entry i holds the label for day i + 1, so a day of month is looked up at index day - 1.
		// In right-to-left layouts the digits may be language specific.
		for (int i = 0; i < 31; i++) {
			mDayString[i] = mRightToLeftLayout ? Util.getLanguageSpecificDigit(i + 1, mUseEasternArabicDigits) :
				String.valueOf(i + 1);
		}

		// Indexed by Calendar.DAY_OF_WEEK minus 1, so index 0 is Sunday, regardless of the
		// configured week start day.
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

		// Font sizes are percentages where 100 means unchanged, e.g. 120 scales a 30 px number to
		// 36 px. This scaling must stay before the text measurements below, which depend on the
		// final sizes.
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

		// "88" is measured as a representative two-digit day number; its width also sets the
		// week-number offset below.
		mPaintDayNumberPresent.getTextBounds("88", 0, 2, mBounds);
		mDayNumberHeight = mBounds.height();
		mDayNumberWidth = mBounds.width();

		mPaddingWeekNumber = mDayNumberWidth + getResources().getDimension(R.dimen.month_week_number_padding_left);

		mPaintWeekNumber.getTextBounds("8", 0, 1, mBounds);
		mWeekNumberHeight = mBounds.height();

		// The additional-events height is measured only when day numbers sit on top; otherwise it
		// keeps its default of 0.
		if (mShowDayNumberOnTop) {
			mPaintAdditionalEvents.getTextBounds("8", 0, 1, mBounds);
			mAdditionalEventsHeight = mBounds.height();
		}

		mFontSpaceReduction = getResources().getDimension(R.dimen.month_text_fontspacing_reduction);
		// Event lines are packed tighter than the font's natural line spacing by a fixed
		// reduction.
		mTextFontSpacing = mPaintText.getFontSpacing() - mFontSpaceReduction;

		mPaintText.getTextBounds("A", 0, 1, mBounds);
		// Half the space left over by the capital-letter height, used to center text vertically in
		// a line, e.g. spacing 20 and height 14 give 3 px.
		mTextSpacingTopBottom = (mTextFontSpacing - mBounds.height()) / 2;

		mShowWeekNumbers = Settings.Month.getShowWeekNumbers(mContext);
		mMaxAllDayLines = Settings.Month.getMonthViewAllDayLines(mContext);
		mPaddingBarsRight = getResources().getDimension(R.dimen.month_bars_padding_right);
		mPaddingBarsLeft = getResources().getDimension(R.dimen.month_bars_padding_left);
		mPaddingBarsTop = getResources().getDimension(R.dimen.month_bars_padding_top);

		mBarsEventMinHeight = getResources().getDimension(R.dimen.month_bars_event_min_height);
		// Bars are never thinner than 3 px, so short events stay visible.
		mBarsEventMinHeight = Math.max(mBarsEventMinHeight, 3);

		// Bars begin below the reserved all-day lines, e.g. top padding 4 + 3 lines * (12 + 2) +
		// bar padding 2 = 48 px. The reserved space follows the configured line count, not how
		// many all-day events a day actually has.
		mBarsStartY = mPaddingAllDayLinesTop + (mMaxAllDayLines * (mHeightAllDayLine + mPaddingAllDayLine)) + mPaddingBarsTop;

		mBarsTriangleHeight = getResources().getDimension(R.dimen.month_bars_triangle_height);
		mBarsTriangleMaxWidth = getResources().getDimension(R.dimen.month_bars_triangle_max_width);
		mBarsTrianglePaddingTop = getResources().getDimension(R.dimen.month_bars_triangle_padding_top);
		mBarsTrianglePaddingBetween = getResources().getDimension(R.dimen.month_bars_triangle_padding_between);

		mCoreStartTime = Settings.Time.getStartTime(mContext);
		mCoreEndTime = Settings.Time.getEndTime(mContext);

		// Ranges from 5 to 7 depending on whether Saturday and Sunday are shown.
		mDaysPerRow = 7;
		mShowSaturday = Settings.Month.getMonthShowSaturday(mContext);
		mShowSunday = Settings.Month.getMonthShowSunday(mContext);

		if (!mShowSaturday) {
			mDaysPerRow--;
		}

		if (!mShowSunday) {
			mDaysPerRow--;
		}

		// Black and white variants of the checkbox and cake icons are built once here rather than
		// during drawing.
		mTaskActiveCheckboxBlack = new BitmapDrawable(getResources(),
			Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_checkbox_mini_active), Color.BLACK, 0, 0));
		mTaskInactiveCheckboxBlack = new BitmapDrawable(getResources(),
			Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_checkbox_mini_inactive), Color.BLACK, 0, 0));
		mTaskActiveCheckboxWhite = new BitmapDrawable(getResources(),
			Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_checkbox_mini_active), Color.WHITE, 0, 0));
		mTaskInactiveCheckboxWhite = new BitmapDrawable(getResources(),
			Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_checkbox_mini_inactive), Color.WHITE, 0, 0));

		mNewEventCreationBitmap = Util.getInvertedThemeBitmap(context,
			ContextCompat.getDrawable(context, R.drawable.ic_add_24dp));
		mNewEventCreationBitmapWidth = mNewEventCreationBitmap.getWidth();
		mNewEventCreationBitmapHeight = mNewEventCreationBitmap.getHeight();

		mStartWithCurrentWeek = Settings.Month.getMonthViewStartWith(mContext) == 1;

		// Setting 1 adapts event text color, 2 forces black; any other value enables neither.
		mAdjustEventTextColor = Settings.Ui.getTextColor(mContext) == 1;
		mEventTextColorAlwaysBlack = Settings.Ui.getTextColor(mContext) == 2;

		// The cake box is 90% of the event text size and the drawable 80% of that box, centered by
		// the padding, e.g. text 20 px gives cake 18, drawable 14 and padding 2.
		mCakeSize = (int) (mPaintText.getTextSize() * 0.9f);
		mDrawableSize = (int) (mCakeSize * 0.8f);
		mPaddingCake = (mCakeSize - mDrawableSize) / 2.0f;

		mCakeBlack = new BitmapDrawable(getResources(),
			Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_cake_18dp), Color.BLACK, 0, 0));
		mCakeWhite = new BitmapDrawable(getResources(),
			Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_cake_18dp), Color.WHITE, 0, 0));

		// Emoticons are drawn only when they are enabled globally, the view set exists and the
		// month setting is on. The set entry "1" selects placing them before the title.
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

		// The time formats and am/pm strings exist only when event times are shown; otherwise they
		// stay null, so any use must be guarded by mShowTimes.
		if (mShowTimes) {
			mTimeFormat24Hours = DateFormat.is24HourFormat(context);
			Locale locale = Locale.getDefault();

			mDateFormatHoursMinutes = new SimpleDateFormat(
				DateTimeUtil.getSimpleDateFormatPatternForTime(mTimeFormat24Hours, true, true, locale.getLanguage()), locale);

			mDateFormatOnlyHours = new SimpleDateFormat(
				DateTimeUtil.getSimpleDateFormatPatternOnlyHours(mTimeFormat24Hours, true, locale.getLanguage()), locale);

			// The am/pm markers are lowercased using the default locale.
			mAmString = context.getString(R.string.am).toLowerCase();
			mPmString = context.getString(R.string.pm).toLowerCase();
		}

		// Action bar height in whole pixels, resolved from the current theme.
		mContext.getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true);
		mActionBarHeight = getResources().getDimensionPixelSize(typedValue.resourceId);
	}
}
