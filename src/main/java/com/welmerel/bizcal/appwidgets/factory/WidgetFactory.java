/*
 * Builds the RemoteViews rows that an app widget's list shows for calendar events, tasks,
 * birthdays, empty days and date or section headers. onDataSetChanged reloads the widget
 * properties when needed and fixes "now" and "today" for the refresh. It also derives font sizes,
 * color box size and paddings, and redraws cached icon bitmaps only when their color or size
 * changed. getViewAt routes each position in mItems to a header, empty-day or one-, two- or
 * three-line builder. Those builders share getListItemViewAt, which fills mTimes before
 * setColorBox draws the colored box from it. filterItems, parsePhoneNumbersAndEmailAddresses and
 * addListHeaders prepare item lists by dropping, tagging, enriching and sectioning items.
 */
package com.welmerel.bizcal.appwidgets.factory;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.appwidgets.WidgetType;
import com.welmerel.bizcal.appwidgets.provider.WidgetProvider;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.BaseReminder;
import com.welmerel.bizcal.data.model.LinkedContact;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Row builders read sizes, paints and bitmaps that only onDataSetChanged sets, so at least one
 * refresh has to run before rows are built; until then those fields are zero or null.
 */
public abstract class WidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Time of the last refresh. Overdue and postpone checks compare item end times with it, so a
     * row only turns overdue at the next refresh.
     */
    private Calendar mCalendarNow;
    /**
     * Scratch calendar in the device zone, reused for timed items and header week numbers; each
     * row overwrites its time.
     */
    private Calendar mCalendar;
    /**
     * Scratch calendar fixed to UTC, used instead of mCalendar when the row is an all-day item.
     */
    private Calendar mCalendarUTC;
    /**
     * Local midnight of today at the last refresh; mJulianToday and mCurrentYear are derived from
     * it.
     */
    protected Calendar mCalendarToday;

    protected Context mContext;
    protected Resources mResources;

    /**
     * True for DAYPRO widgets, which use sidebar text colors, the thin color bar and their own
     * two-line builder.
     */
    private boolean mIsDayProWidget;
    protected WidgetProperties mWidgetProperties;

    private Bitmap mBitmapTodayBlack;
    private Bitmap mBitmapTodayWhite;
    private Bitmap mBitmapHeaderAdd;
    private Bitmap mBitmapMap, mBitmapPhone, mBitmapEmail;
    /**
     * Checkbox bitmaps with a priority icon drawn in. getPriorityBitmap builds them lazily per
     * priority, and onDataSetChanged resets them to null whenever it regenerates the plain
     * checkbox bitmaps, so they never keep an outdated color or size.
     */
    private Bitmap mBitmapTaskCheckedVeryLow, mBitmapTaskUncheckedVeryLow,
            mBitmapTaskCheckedLow, mBitmapTaskUncheckedLow,
            mBitmapTaskChecked, mBitmapTaskUnchecked,
            mBitmapTaskCheckedHigh, mBitmapTaskUncheckedHigh,
            mBitmapTaskCheckedVeryHigh, mBitmapTaskUncheckedVeryHigh;
    private Bitmap mBitmapPostponeRed, mBitmapPostponeBlack;
    private Bitmap mBitmapTaskOverdueBlack, mBitmapTaskOverdueWhite,
            mBitmapBirthdayAnon, mBitmapCakeWhite, mBitmapCakeBlack;
    /**
     * Both fields load the same arrow resource, so the contact badge and the birthday badge each
     * set bounds on their own drawable.
     */
    private Drawable mBitmapLinkedContactOverlayArrow;
    private Drawable mBitmapBirthdayOverlayArrow;
    private Bitmap mBitmapLocationIcon, mBitmapReminderIcon;

    private Paint mColorImagePaint;
    /**
     * Hour formatter with the am/pm marker inside the pattern; it is created and read only for
     * right-to-left layouts in 12-hour mode.
     */
    private SimpleDateFormat mDateFormatHoursAmPm;

    private String mPackageName;

    /**
     * Set by setWidgetProperties so that onDataSetChanged keeps the given properties instead of
     * reading them from settings.
     */
    private boolean mFlagNotReloadProperties;
    private boolean mShowPaddingSmall;
    private boolean mHasContactsPermission;
    /**
     * True when the header divider is off or has alpha 255. Every transparent-background shortcut
     * in the item, empty-day, header and loading views requires it.
     */
    private boolean mDividerNotShownOrFullyOpaque;
    /**
     * Text color setting 1: box text turns black for items that report white text does not suit
     * their color.
     */
    private boolean mAdjustColorBoxTextColor;
    private boolean mCanMakePhoneCalls;
    private boolean mIs24h;
    private boolean mRightToLeftLayout;
    /**
     * Text color setting 2: box text is always black. Any other setting keeps it white.
     */
    private boolean mEventTextColorAlwaysBlack;

    /**
     * Per-row time strings filled by DateTimeUtil.getListItemTimes. Slot 0 is the big box time,
     * slot 1 the small text beside it, slot 2 the am/pm marker and slot 3 the text for the time
     * views. The array is shared by all rows, so its content is valid only while one row is being
     * built.
     */
    private final String[] mTimes = new String[4];
    private int mCurrentYear;
    /**
     * Edge length in px of the map, phone, email, checkbox and postpone icons, capped by
     * appwidget_item_button_max_height.
     */
    private int mMapImageSize;
    private int mTextMargin;
    /**
     * Side of the priority icon drawn onto a checkbox (70% of the map icon size) and how far it
     * overhangs the checkbox edge (17.5% of that side).
     */
    private int mPrioritySize;
    private int mPriorityInnerPadding;
    /**
     * Title color and icon size the cached button bitmaps were drawn with; onDataSetChanged
     * compares against them to decide whether to redraw.
     */
    private int mLastColorTextTitle;
    private int mLastTextIconSize;
    private int mLastMapImageSize;
    /**
     * Time/location color and text icon size that the cached reminder and location icons were
     * drawn with; these form the second cache key.
     */
    private int mLastColorTextTimeAndLocation;
    /**
     * Time/location color at half alpha, used for reminder text and icons outside DayPro.
     */
    private int mColorReminderText;

    /**
     * Header day font sizes in sp. They are set only for AGENDA and TASK widgets; other types keep
     * the previous value, which is zero on the first refresh.
     */
    private int mFontSizeDaySmall;
    private int mFontSizeDayBig;
    private int mFontSizeTimeAndLocation;
    private int mFontSizeTitle;
    /**
     * DayPro sidebar text color, plus a half-alpha copy used for secondary text such as times and
     * reminders.
     */
    private int mFontColorDayProSidebarText;
    private int mFontColorDayProSidebarText2nd;
    /**
     * Julian day of mCalendarToday. Rows compare item start and end days against it for today,
     * overdue and days-ahead logic.
     */
    protected int mJulianToday;
    private int mPaddingListItemLittle;
    private int mPaddingListItemLittleDayPro;
    private int mPaddingSubTask;
    /**
     * Side in px of the square color box. It is scaled by the color box size setting and then
     * grows by the text paddings, so it also drives the sub-task indent and the overlay icon
     * sizes.
     */
    private int mColorImageSize;
    /**
     * All-day indicator setting; values below 2 hide an empty time line in showPaddingAndDateText.
     */
    private int mAllDayIndicator;
    protected float mDensity;

    /**
     * Paints for the color box text: big time or day count, small text and the am/pm marker.
     * initColorTimeBoxTools sizes them from the box.
     */
    private Paint mBigTextPaint;
    private Paint mSmallTextPaint;
    private Paint mAmPmTextPaint;
    /**
     * Reusable bounds holder for text measurement; each getTextBounds call overwrites it.
     */
    private Rect mRect;

    protected int mAppWidgetId;
    /**
     * Rows in display order, including header and empty-day items; getCount reports zero while
     * this is null.
     */
    protected List<BaseItem> mItems;

    protected boolean mFlagNotReloadItems;
    protected boolean mDoNotLoadItemsInDataChanged;
    /**
     * When false, no click fill-in intent is attached anywhere, including on contact badges and
     * color boxes.
     */
    protected boolean mSetIntents;

    /**
     * Captures values from the context that onDataSetChanged does not refresh: 24-hour mode,
     * package name, contacts permission, phone capability and layout direction. properties may be
     * null, in which case onDataSetChanged loads them from settings.
     */
    public WidgetFactory(Context context, int appWidgetId, WidgetProperties properties,
                         boolean setIntents, List<BaseItem> items) {
        mContext = context;
        mItems = items;
        mResources = context.getResources();
        mDensity = mResources.getDisplayMetrics().density;
        mIs24h = DateFormat.is24HourFormat(context);

        mAppWidgetId = appWidgetId;
        mWidgetProperties = properties;

        mColorImagePaint = new Paint();
        mColorImagePaint.setAntiAlias(true);
        mColorImagePaint.setStyle(Paint.Style.FILL);

        mSetIntents = setIntents;

        mPackageName = mContext.getPackageName();
        mHasContactsPermission = PermissionGroupHelper.hasContactsPermission(mContext);
        mCanMakePhoneCalls = Util.canMakePhoneCalls(mContext);

        mRightToLeftLayout = context.getResources().getConfiguration()
                .getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // The am/pm formatter is built here as well, so it exists even before the first refresh
        // rebuilds it.
        if(mRightToLeftLayout && !mIs24h) {
            Locale loc = Locale.getDefault();
            mDateFormatHoursAmPm = new SimpleDateFormat(DateTimeUtil.getSimpleDateFormatPatternForTime(
                    mIs24h, false, true, loc.getLanguage()), loc);
        }
    }

    /**
     * Injects properties for the next refresh. onDataSetChanged clears the flag only on its reload
     * path, so the flag stays true and later refreshes also keep these properties unless they
     * become null.
     */
    public void setWidgetProperties(WidgetProperties properties) {
        mWidgetProperties = properties;
        mFlagNotReloadProperties = true;
    }

    public void setReloadItemsFromDatabase(boolean reload) {
        mFlagNotReloadItems = !reload;
    }

    public void onDataSetChangedWithoutDataLoading() {
        onDataSetChanged();
    }

    /**
     * Recomputes all per-refresh state in a fixed order: properties, clock, font and box sizes,
     * paints (before paddings are added), overlay icons, then the button and text icon caches. If
     * properties are still null after loading, everything else is skipped and the previous values
     * stay.
     */
    @Override
    public void onDataSetChanged() {

        // Reloads from settings when no properties are set or none were injected; injected
        // properties (flag true) are kept as they are.
        if(mWidgetProperties == null || !mFlagNotReloadProperties) {
            mWidgetProperties = SettingsHelper.Widget.getWidgetPreferences(mContext, mAppWidgetId);
            mFlagNotReloadProperties = false;
        }

        if(mWidgetProperties != null) {
            mIsDayProWidget = mWidgetProperties.getWidgetType() == WidgetType.DAYPRO;

            // Resources and density are read again on every refresh, so a configuration change is
            // picked up here; mIs24h and the layout direction are not.
            mResources = mContext.getResources();
            mDensity = mResources.getDisplayMetrics().density;

            // New calendars on each refresh fix "now" and "today" for every row built until the
            // next refresh.
            mCalendarNow = Calendar.getInstance();
            mCalendar = Calendar.getInstance();
            mCalendarUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            mCalendarToday = DateTimeUtil.setToMidnight(Calendar.getInstance());
            mJulianToday = DateTimeUtil.getJulianDay(mCalendarToday);
            mCurrentYear = mCalendarToday.get(Calendar.YEAR);

            float titleSizeScalation;
            float timeSizeScalation;
            if (mIsDayProWidget) {
                // DayPro font settings are divided by 110 instead of 100, so a DayPro value of 110
                // equals 100% elsewhere; for example, 88 gives a scale of 0.8.
                titleSizeScalation = (float) mWidgetProperties.getFontSizeDayProTitle() / 110f;
                timeSizeScalation = (float) mWidgetProperties.getFontSizeDayProTime() / 110f;
            } else {
                titleSizeScalation = (float) mWidgetProperties.getFontSizeTitle() / 100f;
                timeSizeScalation = (float) mWidgetProperties.getFontSizeTime() / 100f;
            }
            float dateSizeScalation = (float) mWidgetProperties.getFontSizeDay() / 100f;
            float colorBoxSizeScalation = (float) mWidgetProperties.getColorBoxSize() / 100f;

            // The small extra padding shows when the title scale is above 0.8 and the time scale
            // is at or below it. For example, 1.0 and 0.8 give true, while 0.8 and 0.8 give false.
            mShowPaddingSmall = titleSizeScalation > 0.8 && timeSizeScalation <= 0.8;

            mPaddingListItemLittle = mResources.getDimensionPixelSize(R.dimen.appwidget_listitem_padding_little);

            mPaddingListItemLittleDayPro = mResources.getDimensionPixelSize(R.dimen.appwidget_daypro_padding_small);

            mFontColorDayProSidebarText = mWidgetProperties.getColorDayProText();
            // Halves only the alpha: alpha 255 becomes (int) 127.5 = 127, and red, green and blue
            // stay the same.
            mFontColorDayProSidebarText2nd = Color.argb((int) (0.5f * Color.alpha(mFontColorDayProSidebarText)),
                    Color.red(mFontColorDayProSidebarText), Color.green(mFontColorDayProSidebarText), Color.blue(mFontColorDayProSidebarText));

            mDividerNotShownOrFullyOpaque = !mWidgetProperties.getHeaderDivider() ||
                    mWidgetProperties.getHeaderDivider() && Color.alpha(mWidgetProperties.getColorDivider()) == 255;

            // Layout 0 (single line): the box matches the larger font in px, map icons keep that
            // full size, and the box then shrinks by 8 dp. For example, at density 2 with 32 px
            // medium and 24 px small dimensions and scales of 1.0, the title is 16, the time 12,
            // the box and map 32 px, and the box finally 32 - 16 = 16 px.
            if (mWidgetProperties.getListLayout() == 0) {
                mFontSizeTitle = (int) (mResources.getDimension(R.dimen.appwidget_textsize_medium) / mDensity * titleSizeScalation);
                mFontSizeTimeAndLocation = (int) (mResources.getDimension(R.dimen.appwidget_textsize_small) / mDensity * timeSizeScalation);

                mColorImageSize = (int) (Math.max(mFontSizeTitle, mFontSizeTimeAndLocation) * mDensity);
                mMapImageSize = mColorImageSize;
                mColorImageSize -= 8f * mDensity;
            } else if (mWidgetProperties.getListLayout() == 1) {
                mFontSizeTitle = (int) (mResources.getDimension(R.dimen.appwidget_textsize_medium) / mDensity * titleSizeScalation);
                mFontSizeTimeAndLocation = (int) (mResources.getDimension(R.dimen.appwidget_textsize_tiny) / mDensity * timeSizeScalation);

                mColorImageSize = (int) ((mFontSizeTitle + mFontSizeTimeAndLocation) * mDensity);
                if (mIsDayProWidget) {
                    mMapImageSize = mColorImageSize;
                    mColorImageSize -= 2f * mDensity;
                } else {
                    mMapImageSize = (int) (mColorImageSize * 0.75f);
                }
            } else if (mWidgetProperties.getListLayout() == 2) {
                mFontSizeTitle = (int) (mResources.getDimension(R.dimen.appwidget_textsize_medium) / mDensity * titleSizeScalation);
                mFontSizeTimeAndLocation = (int) (mResources.getDimension(R.dimen.appwidget_textsize_tiny) / mDensity * timeSizeScalation);

                mColorImageSize = (int) ((mFontSizeTitle + (mFontSizeTimeAndLocation * 2)) * mDensity);
                mMapImageSize = (int) (mColorImageSize * 0.65f);
            }

            // Both flags read the same text color setting, so at most one of them is true.
            mAdjustColorBoxTextColor = Settings.Ui.getTextColor(mContext) == 1;
            mEventTextColorAlwaysBlack = Settings.Ui.getTextColor(mContext) == 2;
            // The color box size setting scales the box before paddings are added; for example, 16
            // px at 150% becomes 24 px.
            mColorImageSize = (int) (mColorImageSize * colorBoxSizeScalation);

            // Runs between the scaling above and the padding below, so box text sizes and margins
            // follow the unpadded box.
            initColorTimeBoxTools();

            mAllDayIndicator = mWidgetProperties.getAllDayIndicators();

            if (mWidgetProperties.getWidgetType() == WidgetType.AGENDA || mWidgetProperties.getWidgetType() == WidgetType.TASK) {
                mFontSizeDayBig = (int) (mResources.getDimension(R.dimen.appwidget_textsize_large) / mDensity * dateSizeScalation);
                mFontSizeDaySmall = (int) (mResources.getDimension(R.dimen.appwidget_textsize_tiny) / mDensity * dateSizeScalation);
            }

            // From here on the box includes the text paddings; the compound assignment truncates
            // the float sum back to int. The sub-task indent, overlay icons and every box bitmap
            // use the padded value.
            mColorImageSize += mResources.getDimension(R.dimen.appwidget_padding_text_big);
            if (mShowPaddingSmall)
                mColorImageSize += mResources.getDimension(R.dimen.appwidget_padding_text_small);

            // The sub-task indent is half the box but at least 10 px: a 50 px box gives 25, a 14
            // px box gives 10.
            mPaddingSubTask = Math.max((mColorImageSize / 2), 10);

            // Overdue, cake and today-arrow overlays are the box size divided by 1.8, so 54 px
            // gives 30 px; the arrow variants also receive the layout direction.
            int size = (int) ((float)mColorImageSize / 1.8f);
            mBitmapTaskOverdueWhite = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_overdue_24dp), Color.WHITE, size, size);
            mBitmapTaskOverdueBlack = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_overdue_24dp), Color.BLACK, size, size);
            mBitmapCakeWhite = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_cake_24dp), Color.WHITE, size, size);
            mBitmapCakeBlack = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_cake_24dp), Color.BLACK, size, size);

            Drawable today = ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_forward_24dp);
            mBitmapTodayWhite = Util.colorizeDrawable(today, Color.WHITE, size, size, mRightToLeftLayout);
            mBitmapTodayBlack = Util.colorizeDrawable(today, Color.BLACK, size, size, mRightToLeftLayout);

            // The header plus icon is sized from the big day font in px, and it is handed the map
            // size before the clamp below. For widget types other than AGENDA and TASK, that font
            // keeps its previous value.
            size = (int) ((float)mFontSizeDayBig * mDensity);
            mBitmapHeaderAdd = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_add_18dp), mWidgetProperties.getColorTextListHeader(), size, size, mMapImageSize, mMapImageSize);

            // Clamped after the header icon used the unclamped size. For example, a 40 px map icon
            // gives a 28 px priority icon and an overhang of (int) 4.9 = 4 px.
            mMapImageSize = Math.min(mMapImageSize, (int) mResources.getDimension(R.dimen.appwidget_item_button_max_height));
            mPrioritySize = (int) (mMapImageSize * 0.7f);
            mPriorityInnerPadding = (int) ((float)mPrioritySize * 0.175f);

            // Button bitmaps are regenerated only when one is missing or when the title color or
            // map size changed since the last build; otherwise the cached ones are reused across
            // refreshes.
            if (mBitmapMap == null || mBitmapPhone == null || mBitmapEmail == null || mBitmapTaskChecked == null || mBitmapTaskUnchecked == null ||
                    mBitmapPostponeRed == null || mBitmapPostponeBlack == null ||
                    mLastColorTextTitle != mWidgetProperties.getColorTextTitle() || mLastMapImageSize != mMapImageSize) {

                mLastColorTextTitle = mWidgetProperties.getColorTextTitle();
                mLastMapImageSize = mMapImageSize;

                mBitmapMap = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_map_24dp), mIsDayProWidget ? mFontColorDayProSidebarText : mLastColorTextTitle, mMapImageSize, mMapImageSize);
                mBitmapPhone = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_local_phone_24dp), mIsDayProWidget ? mFontColorDayProSidebarText : mLastColorTextTitle, mMapImageSize, mMapImageSize);
                mBitmapEmail = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_mail_24dp), mIsDayProWidget ? mFontColorDayProSidebarText : mLastColorTextTitle, mMapImageSize, mMapImageSize);

                mBitmapTaskChecked = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_checkbox_appwidget_active), mIsDayProWidget ? mFontColorDayProSidebarText : mLastColorTextTitle, mMapImageSize, mMapImageSize);
                mBitmapTaskUnchecked = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_checkbox_appwidget_inactive), mIsDayProWidget ? mFontColorDayProSidebarText : mLastColorTextTitle, mMapImageSize, mMapImageSize);

                // The red postpone icon always uses the brand red, whatever the widget type; both
                // postpone icons use the right-to-left drawable in RTL layouts.
                mBitmapPostponeRed = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, mRightToLeftLayout ? R.drawable.ic_postpone_rtl_24dp : R.drawable.ic_postpone_24dp), mContext.getResources().getColor(R.color.brand_red), mMapImageSize, mMapImageSize);
                mBitmapPostponeBlack = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, !mRightToLeftLayout ? R.drawable.ic_postpone_24dp : R.drawable.ic_postpone_rtl_24dp), mIsDayProWidget ? mFontColorDayProSidebarText : mLastColorTextTitle, mMapImageSize, mMapImageSize);

                // The priority variants were drawn on top of the old checkbox bitmaps, so they are
                // dropped here and rebuilt on demand by getPriorityBitmap.
                mBitmapTaskCheckedVeryLow = null;
                mBitmapTaskUncheckedVeryLow = null;
                mBitmapTaskCheckedLow = null;
                mBitmapTaskUncheckedLow = null;
                mBitmapTaskCheckedHigh = null;
                mBitmapTaskUncheckedHigh = null;
                mBitmapTaskCheckedVeryHigh = null;
                mBitmapTaskUncheckedVeryHigh = null;
            }

            // Reminder and location icons match the time/location text height in px and are
            // redrawn only when that size or the time/location color changed.
            size = (int) ((float)mFontSizeTimeAndLocation * mDensity);
            if (mBitmapReminderIcon == null || mBitmapLocationIcon == null ||
                    mLastColorTextTimeAndLocation != mWidgetProperties.getColorTextTimeAndLocation() || mLastTextIconSize != size) {
                mLastColorTextTimeAndLocation = mWidgetProperties.getColorTextTimeAndLocation();
                mLastTextIconSize = size;
                mColorReminderText = Util.reduceAlphaOfColor(mLastColorTextTimeAndLocation, 0.5f);
                mBitmapReminderIcon = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_appwidget_reminder_light), mIsDayProWidget ? mFontColorDayProSidebarText2nd : mColorReminderText, size, size);
                mBitmapLocationIcon = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_appwidget_location_light), mIsDayProWidget ? mFontColorDayProSidebarText2nd : mLastColorTextTimeAndLocation, size, size);
            }

            // Rebuilt on each refresh, so a changed default locale reaches the right-to-left am/pm
            // formatter.
            if(mRightToLeftLayout && !mIs24h) {
                Locale loc = Locale.getDefault();
                mDateFormatHoursAmPm = new SimpleDateFormat(DateTimeUtil.getSimpleDateFormatPatternForTime(
                        mIs24h, false, true, loc.getLanguage()), loc);
            }
        }
    }

    /**
     * Sizes the box text from the current box: big text is half the box, small text a quarter,
     * am/pm three sixteenths, so 48 px gives 24, 12 and 9 px. The margin is 1 dp for layout 0 or
     * boxes under 20 dp. Otherwise it is 2 dp for layout 1 or boxes under 30 dp, else 3 dp for
     * layout 2; any remaining case keeps the old margin. Paints, the anonymous contact picture and
     * the overlay arrows are recreated on each call.
     */
    private void initColorTimeBoxTools() {
        float fontsize = mColorImageSize / 2.0f;
        float small_fontsize = fontsize / 2.0f;
        float ampm_fontsize = small_fontsize * 0.75f;
        if(mWidgetProperties.getListLayout() == 0 ||
                mColorImageSize < 20 * mDensity) {
            mTextMargin = (int) mDensity;
        } else if(mWidgetProperties.getListLayout() == 1 ||
                mColorImageSize < 30 * mDensity) {
            mTextMargin = (int) (2f * mDensity);
        } else if(mWidgetProperties.getListLayout() == 2) {
            mTextMargin = (int) (3f * mDensity);
        }
        mRect = new Rect();
        // All three paints start white; the color box drawers set black or white per row before
        // drawing text.
        mBigTextPaint = new Paint();
        mBigTextPaint.setAntiAlias(true);
        mBigTextPaint.setTextSize(fontsize);
        mBigTextPaint.setColor(Color.WHITE);
        mBigTextPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));

        mSmallTextPaint = new Paint();
        mSmallTextPaint.setAntiAlias(true);
        mSmallTextPaint.setTextSize(small_fontsize);
        mSmallTextPaint.setColor(Color.WHITE);
        mSmallTextPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));

        mAmPmTextPaint = new Paint();
        mAmPmTextPaint.setAntiAlias(true);
        mAmPmTextPaint.setTextSize(ampm_fontsize);
        mAmPmTextPaint.setColor(Color.WHITE);
        mAmPmTextPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

        mBitmapBirthdayAnon = BitmapFactory.decodeResource(mResources, R.drawable.ic_contact_picture);
        mBitmapBirthdayOverlayArrow = ContextCompat.getDrawable(mContext, R.drawable.spinner_background_arrow);
        mBitmapLinkedContactOverlayArrow = ContextCompat.getDrawable(mContext, R.drawable.spinner_background_arrow);
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        return mItems != null ? mItems.size() : 0;
    }

    public List<BaseItem> getItems() {
        return mItems;
    }

    /**
     * A row with the header id gets a header view. A "fake_header_item" id gets an empty-day view,
     * but only in AGENDA widgets that show empty days; elsewhere it renders as a normal row. All
     * other rows follow the list layout, and DayPro has its own two-line builder. The result is
     * null past the list end, without properties, or for layout values other than 0 to 2.
     */
    @Override
    public RemoteViews getViewAt(int position) {
        if(mItems != null && mItems.size() > position && mWidgetProperties != null) {
            if (mItems.get(position).getId().equals("appwidget.listitem.header.id:367482329")) {
                return getHeaderViewAt(position);
            } else {
                if (mWidgetProperties.isShowEmptyDays() &&
                        mWidgetProperties.getWidgetType() == WidgetType.AGENDA &&
                        mItems.get(position).getId().startsWith("fake_header_item")) {
                    return getEmptyViewAt(position);
                } else {
                    if(mWidgetProperties.getListLayout() == 0) {
                        return getSingleLineViewAt(position);
                    } else if(mWidgetProperties.getListLayout() == 1) {
                        return mIsDayProWidget ? getDayProDoubleLineViewAt(position) : getDoubleLineViewAt(position);
                    } else if(mWidgetProperties.getListLayout() == 2) {
                        return getTripleLineViewAt(position);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Fills what every item layout shares: text styles, mTimes, the DAY days-ahead label, the
     * AGENDA/TASK background, location, reminder, buttons, postpone, linked contact and the title.
     * Callers run setColorBox afterwards because it reads the mTimes filled here. Returns the
     * views it was given.
     */
    private RemoteViews getListItemViewAt(BaseItem item, RemoteViews views, int position) {

        // Title color priority: the item's own color when colorize is on, then the DayPro sidebar
        // color, then the widget's title color.
        if(mWidgetProperties.getColorizeTitle()) {
            views.setInt(R.id.appwidget_listitem_text_title, "setTextColor", item.getColor());
        } else if(mIsDayProWidget) {
            views.setInt(R.id.appwidget_listitem_text_title, "setTextColor", mFontColorDayProSidebarText);
        } else {
            views.setInt(R.id.appwidget_listitem_text_title, "setTextColor", mWidgetProperties.getColorTextTitle());
        }
        views.setFloat(R.id.appwidget_listitem_text_title, "setTextSize", mFontSizeTitle);
        views.setFloat(R.id.appwidget_listitem_text_time, "setTextSize", mFontSizeTimeAndLocation);
        views.setFloat(R.id.appwidget_listitem_text_endtime, "setTextSize", mFontSizeTimeAndLocation);
        if(mIsDayProWidget) {
            views.setInt(R.id.appwidget_listitem_text_time, "setTextColor", mFontColorDayProSidebarText2nd);
            views.setInt(R.id.appwidget_listitem_text_endtime, "setTextColor", mFontColorDayProSidebarText2nd);
        } else {
            views.setInt(R.id.appwidget_listitem_text_time, "setTextColor", mWidgetProperties.getColorTextTimeAndLocation());
            views.setInt(R.id.appwidget_listitem_text_endtime, "setTextColor", mWidgetProperties.getColorTextTimeAndLocation());
        }

        if(mWidgetProperties.getWidgetType() == WidgetType.DAY) {
            views.setInt(R.id.appwidget_listitem_text_daysahead, "setTextColor", mWidgetProperties.getColorTextDaysAhead());
            views.setFloat(R.id.appwidget_listitem_text_daysahead, "setTextSize", mFontSizeTimeAndLocation);
        }

        // All-day items are read through the UTC calendar, matching the UTC zone passed to
        // formatMonthDay for them below; timed items use the device zone.
        Calendar calendar;
        if(item.isAllDay()) {
            calendar = mCalendarUTC;
        } else {
            calendar = mCalendar;
        }
        calendar.setTimeInMillis(item.getBegin());

        int item_startDay = item.getStartDay();
        // Overwrites all four mTimes slots for this item; the rest of this method and the color
        // box drawers read them.
        DateTimeUtil.getListItemTimes(mTimes, item, mContext, mIs24h, mWidgetProperties.isListShowEndTime(),
                mCurrentYear, mJulianToday, false, mWidgetProperties.getAllDayIndicators());
        // In right-to-left 12-hour mode, a time whose marker equals the localized pm string is
        // reformatted with the am/pm pattern into slot 0. Slot 2 is then cleared for every time,
        // so the time box draws no separate marker.
        if(mRightToLeftLayout && !mIs24h) {
            if(mTimes[2].equals(mContext.getString(R.string.pm))) {
                mTimes[0] = DateTimeUtil.getTimeAsText(item.getStartMinute(), mCalendar, mDateFormatHoursAmPm, false);
            }
            mTimes[2] = "";
        }

        // DAY widgets label future items: the label is hidden first and shown only for dated items
        // that start after today. For example, with a start day 3 after today, format 0 gives "+3"
        // ("3+" with localized digits in RTL), and format 1 gives a month-day date. Format 2 gives
        // the short weekday up to 6 days ahead and a month-day date from 7 days on. Any other
        // format leaves the label hidden.
        if (mWidgetProperties.getWidgetType() == WidgetType.DAY) {
            views.setViewVisibility(R.id.appwidget_listitem_text_daysahead, View.GONE);
            // A start of Long.MAX_VALUE marks an undated item, as setHeaderItemDate also treats
            // it; undated items get no label.
            if (item.getDtstart() < Long.MAX_VALUE && item_startDay > mJulianToday) {
                String item_daysahead = null;
                switch (mWidgetProperties.getDateFormat()) {
                    case 0:
                        if (mRightToLeftLayout) {
                            item_daysahead = Util.getLanguageSpecificDigit(item_startDay - mJulianToday) + "+";
                        } else {
                            item_daysahead = "+" + String.valueOf(item_startDay - mJulianToday);
                        }
                        break;
                    case 1:
                        item_daysahead = DateTimeUtil.formatMonthDay(mContext, calendar.getTimeInMillis(),
                                item.isAllDay() ? TimeZone.getTimeZone("UTC") : item.getFakeTimes() ? TimeZone.getTimeZone(item.getTimeZone()) :
                                        TimeZone.getDefault(), calendar.get(Calendar.YEAR), false, true);
                        break;
                    case 2:
                        if (item_startDay - mJulianToday > 6) {
                            item_daysahead = DateTimeUtil.formatMonthDay(mContext, calendar.getTimeInMillis(),
                                    item.isAllDay() ? TimeZone.getTimeZone("UTC") : item.getFakeTimes() ? TimeZone.getTimeZone(item.getTimeZone()) :
                                            TimeZone.getDefault(), calendar.get(Calendar.YEAR), false);
                        } else {
                            // For items whose getFakeTimes is true, the calendar switches to the
                            // item's zone to name the weekday and is then set to the device
                            // default zone.
                            if (item.getFakeTimes()) {
                                calendar.setTimeZone(TimeZone.getTimeZone(item.getTimeZone()));
                                item_daysahead =
                                        calendar.getDisplayName(Calendar.DAY_OF_WEEK,
                                                Calendar.SHORT, Locale.getDefault()
                                        );
                                calendar.setTimeZone(TimeZone.getDefault());
                            } else {
                                item_daysahead =
                                        calendar.getDisplayName(Calendar.DAY_OF_WEEK,
                                                Calendar.SHORT, Locale.getDefault()
                                        );
                            }
                        }
                        break;
                }
                if (item_daysahead != null) {
                    views.setTextViewText(R.id.appwidget_listitem_text_daysahead, item_daysahead);
                    views.setViewVisibility(R.id.appwidget_listitem_text_daysahead, View.VISIBLE);
                }
            }
        }

        // AGENDA and TASK rows are transparent when the list and today colors are equal and the
        // divider is off or opaque. Otherwise, rows starting today, and sub-tasks whose parent
        // above starts today, get the today color; in TASK widgets this applies only under sort
        // orders 0 and 1. Other rows are transparent when the today color is opaque and take the
        // list color when it is not.
        if(mWidgetProperties.getWidgetType() == WidgetType.AGENDA || mWidgetProperties.getWidgetType() == WidgetType.TASK) {
            if(mWidgetProperties.getColorListBackground() == mWidgetProperties.getColorBackgroundTodayList() && mDividerNotShownOrFullyOpaque) {
                views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", Color.TRANSPARENT);
            } else {
                if(Color.alpha(mWidgetProperties.getColorBackgroundTodayList()) == 255 && mDividerNotShownOrFullyOpaque) {
                    if(item_startDay == mJulianToday && !item.isFlagBoolean3()
                            && (mWidgetProperties.getWidgetType() != WidgetType.TASK || mWidgetProperties.getSortOrder() <= 1)) {
                        views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", mWidgetProperties.getColorBackgroundTodayList());
                    } else if(item.isFlagBoolean3()
                            && (mWidgetProperties.getWidgetType() != WidgetType.TASK || mWidgetProperties.getSortOrder() <= 1)) {
                        // filterItems sets isFlagBoolean3 only on Task objects, so the cast holds
                        // for lists built there; the parent search starts at the row above.
                        if(happensParentTaskToday(position - 1, (Task) item)) {
                            views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", mWidgetProperties.getColorBackgroundTodayList());
                        } else {
                            views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", Color.TRANSPARENT);
                        }
                    } else {
                        views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", Color.TRANSPARENT);
                    }
                } else {
                    if(item_startDay == mJulianToday && !item.isFlagBoolean3()
                            && (mWidgetProperties.getWidgetType() != WidgetType.TASK || mWidgetProperties.getSortOrder() <= 1)) {
                        views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", mWidgetProperties.getColorBackgroundTodayList());
                    } else if(item.isFlagBoolean3()
                            && (mWidgetProperties.getWidgetType() != WidgetType.TASK || mWidgetProperties.getSortOrder() <= 1)) {
                        if(happensParentTaskToday(position - 1, (Task) item)) {
                            views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", mWidgetProperties.getColorBackgroundTodayList());
                        } else {
                            views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", mWidgetProperties.getColorListBackground());
                        }
                    } else {
                        views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", mWidgetProperties.getColorListBackground());
                    }
                }
            }
        }
        // Location and reminder text share the time font size. In DayPro the location uses the
        // primary sidebar color and the reminder the half-alpha one.
        views.setFloat(R.id.appwidget_listitem_text_location, "setTextSize", mFontSizeTimeAndLocation);
        views.setFloat(R.id.appwidget_listitem_text_reminder, "setTextSize", mFontSizeTimeAndLocation);
        if(mIsDayProWidget) {
            views.setInt(R.id.appwidget_listitem_text_location, "setTextColor", mFontColorDayProSidebarText);
            views.setInt(R.id.appwidget_listitem_text_reminder, "setTextColor", mFontColorDayProSidebarText2nd);
        } else {
            views.setInt(R.id.appwidget_listitem_text_location, "setTextColor", mWidgetProperties.getColorTextTimeAndLocation());
            views.setInt(R.id.appwidget_listitem_text_reminder, "setTextColor", mColorReminderText);
        }

        //////////
        // LOCATION
        //////////
        if(!TextUtils.isEmpty(item.getLocation()) && mWidgetProperties.isListShowLocation()) {
            // Shown only for a non-empty location with the location setting on; the icon is made
            // visible only when its bitmap exists, while the else branch hides both views.
            views.setTextViewText(R.id.appwidget_listitem_text_location, item.getLocation());
            if(mBitmapLocationIcon != null) {
                views.setImageViewBitmap(R.id.appwidget_listitem_text_location_icon, mBitmapLocationIcon);
                views.setViewVisibility(R.id.appwidget_listitem_text_location_icon, View.VISIBLE);
            }
            views.setViewVisibility(R.id.appwidget_listitem_text_location, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.appwidget_listitem_text_location, View.GONE);
            views.setViewVisibility(R.id.appwidget_listitem_text_location_icon, View.GONE);
        }

        //////////
        // REMINDER
        //////////
        if(item.isHasReminders() && mWidgetProperties.isListShowReminder()) {
            // The reminder query runs with the calling identity cleared, so the content resolver
            // acts as this app rather than as the process that called the factory; the identity is
            // restored right after.
            long identityToken = Binder.clearCallingIdentity();
            ArrayList<BaseReminder> reminders = item.getReminders(mContext.getContentResolver());
            Binder.restoreCallingIdentity(identityToken);

            // Picks the largest offset whose reminder time is still ahead, measured from the
            // original begin of multi-day items. For example, with begin 10:00, reminders of 15
            // and 60 minutes and now 09:30, 09:00 has passed but 09:45 has not, so 15 is shown.
            // The value -11111 means no reminder qualifies, and the reminder views are hidden.
            long beginTime = item.getMultiDayOriginalBegin();
            int reminderMinutes = -11111;
            for(BaseReminder baseReminder : reminders) {
                long reminderTime = beginTime - (baseReminder.getMinutes() * 60000L);
                if(reminderTime > System.currentTimeMillis() && (baseReminder.getMinutes() > reminderMinutes)) {
                    reminderMinutes = baseReminder.getMinutes();
                }
            }
            if(reminderMinutes != -11111) {
                // Birthdays and items using all-day reminders format the offset with a different
                // formatter than plain minute offsets.
                views.setTextViewText(R.id.appwidget_listitem_text_reminder, item instanceof Birthday || EventUtil.useAllDayReminders(item) ?
                        DateTimeUtil.formatBirthdayAndAllDayReminderTime(mContext, reminderMinutes, true) :
                        DateTimeUtil.formatMinutes(mContext, reminderMinutes, true));

                if(mBitmapReminderIcon != null) {
                    views.setImageViewBitmap(R.id.appwidget_listitem_text_reminder_icon, mBitmapReminderIcon);
                }
                views.setViewVisibility(R.id.appwidget_listitem_text_reminder_icon, View.VISIBLE);
                views.setViewVisibility(R.id.appwidget_listitem_text_reminder, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.appwidget_listitem_text_reminder_icon, View.GONE);
                views.setViewVisibility(R.id.appwidget_listitem_text_reminder, View.GONE);
            }
        } else {
            views.setViewVisibility(R.id.appwidget_listitem_text_reminder_icon, View.GONE);
            views.setViewVisibility(R.id.appwidget_listitem_text_reminder, View.GONE);
        }

        //////////
        // MAP BUTTON
        //////////
        if(!TextUtils.isEmpty(item.getLocation()) && mWidgetProperties.isListShowLocationButton() && mBitmapMap != null) {
            // The map button needs a location, the setting and its bitmap. The fill-in intent
            // carries only the location extra, which RemoteViews merges into the list's click
            // template.
            views.setViewVisibility(R.id.appwidget_listitem_image_location, View.VISIBLE);
            views.setImageViewBitmap(R.id.appwidget_listitem_image_location, mBitmapMap);

            if(mSetIntents) {
                Bundle extras = new Bundle();
                extras.putString("appwidget.factory.intent.extra.location", item.getLocation());
                Intent intent = new Intent();
                intent.putExtras(extras);
                views.setOnClickFillInIntent(R.id.appwidget_listitem_image_location, intent);
            }
        } else {
            views.setViewVisibility(R.id.appwidget_listitem_image_location, View.GONE);
        }

        //////////
        // PHONE & EMAIL
        //////////
        if((mWidgetProperties.isListShowPhoneButton() && mCanMakePhoneCalls) || mWidgetProperties.isListShowEmailButton()) {

            //////////
            // PHONE BUTTON
            //////////
            if(mWidgetProperties.isListShowPhoneButton() && mBitmapPhone != null && item.getPhoneNumbers() != null && item.getPhoneNumbers().length > 0 && !item.isFlagBoolean2()) {
                if(mBitmapPhone != null) {
                    views.setViewVisibility(R.id.appwidget_listitem_phone_location, View.VISIBLE);
                    views.setImageViewBitmap(R.id.appwidget_listitem_phone_location, mBitmapPhone);
                }

                // Numbers and addresses come from parsePhoneNumbersAndEmailAddresses, whose
                // enabling test matches the outer condition here; rows marked done through
                // isFlagBoolean2 show neither button, and the extra carries every parsed number.
                if(mSetIntents) {
                    Bundle extras = new Bundle();
                    extras.putStringArray("appwidget.factory.intent.extra.numbers.to.call", item.getPhoneNumbers());
                    Intent intent = new Intent();
                    intent.putExtras(extras);
                    views.setOnClickFillInIntent(R.id.appwidget_listitem_phone_location, intent);
                }
            } else {
                views.setViewVisibility(R.id.appwidget_listitem_phone_location, View.GONE);
            }

            //////////
            // EMAIL BUTTON
            //////////
            if(mWidgetProperties.isListShowEmailButton() && mBitmapEmail != null && item.getEmailAddresses() != null && item.getEmailAddresses().length > 0 && !item.isFlagBoolean2()) {
                if(mBitmapEmail != null) {
                    views.setViewVisibility(R.id.appwidget_listitem_email_location, View.VISIBLE);
                    views.setImageViewBitmap(R.id.appwidget_listitem_email_location, mBitmapEmail);
                }

                if(mSetIntents) {
                    Bundle extras = new Bundle();
                    extras.putStringArray("appwidget.factory.intent.extra.emails.to.wrote.to", item.getEmailAddresses());
                    Intent intent = new Intent();
                    intent.putExtras(extras);
                    views.setOnClickFillInIntent(R.id.appwidget_listitem_email_location, intent);
                }
            } else {
                views.setViewVisibility(R.id.appwidget_listitem_email_location, View.GONE);
            }

        } else {
            views.setViewVisibility(R.id.appwidget_listitem_phone_location, View.GONE);
            views.setViewVisibility(R.id.appwidget_listitem_email_location, View.GONE);
        }

        //////////
        // LIST ITEM INTENT
        //////////
        setListItemIntent(views, item, R.id.appwidget_listitem);

        //////////
        // TASK BUTTON
        //////////
        if(item.isFlagBoolean1() && !mWidgetProperties.isHideTaskCheckBox()) {

            // isFlagBoolean1 marks task rows, as filterItems sets it, so the Task cast relies on
            // flagged rows being Task instances.
            Bitmap taskBitmap = getPriorityBitmap(item.isFlagBoolean2(), ((Task)item).getPriority());

            if(taskBitmap != null) {
                views.setViewVisibility(R.id.appwidget_listitem_image_task, View.VISIBLE);
                views.setImageViewBitmap(R.id.appwidget_listitem_image_task, taskBitmap);
            }

            // The checkbox click carries the task id, its parent id, the status to switch to (the
            // inverse of the current one) and this widget's id for the update.
            if(mSetIntents) {
                Bundle extras = new Bundle();
                extras.putString("appwidget.factory.intent.extra.task.item.id", item.getItemId());
                extras.putString("appwidget.factory.intent.extra.task.parent.id", ((Task) item).getParentTaskId());
                extras.putBoolean("appwidget.factory.intent.extra.task.status", !item.isFlagBoolean2());
                extras.putIntArray("appwidget.intent.update.appwidget.ids", new int[] {mAppWidgetId});
                Intent intent = new Intent();
                intent.putExtras(extras);
                views.setOnClickFillInIntent(R.id.appwidget_listitem_image_task, intent);
            }
        } else {
            views.setViewVisibility(R.id.appwidget_listitem_image_task, View.GONE);
        }

        //////////
        // POSTPONE BUTTON
        //////////
        views.setViewVisibility(R.id.appwidget_listitem_image_postpone, View.GONE);
        // Postpone starts hidden. It appears for open task rows that ended before the refresh time
        // or whose end day is today or earlier. The exception is a task ending today while the
        // postpone time setting is 0.
        if(mWidgetProperties.isListShowPostponeButton() && item.isFlagBoolean1() && !item.isFlagBoolean2() &&
                ((item.getDtend() > 0 && item.getDtend() < mCalendarNow.getTimeInMillis()) || item.getEndDay() <= mJulianToday)) {

            if(Settings.Tasks.getTasksPostponeTime(mContext) == 0 && item.getEndDay() == mJulianToday) {
                views.setViewVisibility(R.id.appwidget_listitem_image_postpone, View.GONE);
            } else {
                views.setViewVisibility(R.id.appwidget_listitem_image_postpone, View.VISIBLE);

                // In DayPro, red marks rows without start or end time text and timed rows that
                // have already ended. Other widgets use red for TASK rows whose end day is before
                // today, non-TASK rows without time text and timed rows that have ended. All
                // remaining rows get the title-colored icon.
                if(mIsDayProWidget) {

                    if((TextUtils.isEmpty(mTimes[0]) && TextUtils.isEmpty(mTimes[1]))
                            || item.getDtend() < mCalendarNow.getTimeInMillis() && !item.isAllDay()) {

                        if(mBitmapPostponeRed != null) {
                            views.setImageViewBitmap(R.id.appwidget_listitem_image_postpone, mBitmapPostponeRed);
                        }
                    } else {
                        if(mBitmapPostponeBlack != null) {
                            views.setImageViewBitmap(R.id.appwidget_listitem_image_postpone, mBitmapPostponeBlack);
                        }
                    }
                } else if(mWidgetProperties.getWidgetType() == WidgetType.TASK && item.getEndDay() < mJulianToday ||
                        (mWidgetProperties.getWidgetType() != WidgetType.TASK && TextUtils.isEmpty(mTimes[0]) &&
                        TextUtils.isEmpty(mTimes[1])) || item.getDtend() < mCalendarNow.getTimeInMillis() && !item.isAllDay()) {

                    if(mBitmapPostponeRed != null) {
                        views.setImageViewBitmap(R.id.appwidget_listitem_image_postpone, mBitmapPostponeRed);
                    }
                } else {
                    if(mBitmapPostponeBlack != null) {
                        views.setImageViewBitmap(R.id.appwidget_listitem_image_postpone, mBitmapPostponeBlack);
                    }
                }

                if(mSetIntents) {
                    Bundle extras = new Bundle();
                    // The whole item is sent as Gson JSON of BaseItem, together with this widget's
                    // id.
                    extras.putString("appwidget.factory.intent.extra.task.postpone", Util.getGson().toJson(item, BaseItem.class));
                    extras.putIntArray("appwidget.intent.update.appwidget.ids", new int[] {mAppWidgetId});
                    Intent intent = new Intent();
                    intent.putExtras(extras);
                    views.setOnClickFillInIntent(R.id.appwidget_listitem_image_postpone, intent);
                }
            }
        }

        //////////
        // LINKED CONTACT
        //////////
        if(mWidgetProperties.isListShowLinkedContactButton() && !(item instanceof Birthday) && item.getLinkedContact() != null) {
            views.setViewVisibility(R.id.appwidget_listitem_linked_contact_badge, View.VISIBLE);

            // The badge is the map icon size plus the list padding on both sides: a 32 px icon
            // with 4 px padding gives 40 px. RGB_565 has no alpha, so the badge is opaque.
            int size = mMapImageSize + (mWidgetProperties.getWidgetType() == WidgetType.DAYPRO ? mPaddingListItemLittleDayPro * 2 : mPaddingListItemLittle * 2);
            Bitmap bitmapContactBadge = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
            if(bitmapContactBadge != null) {
                Canvas canvas = new Canvas(bitmapContactBadge);
                drawContactBadge(views, canvas, item.getLinkedContact());

                views.setImageViewBitmap(R.id.appwidget_listitem_linked_contact_badge, bitmapContactBadge);
            }
        } else {
            views.setViewVisibility(R.id.appwidget_listitem_linked_contact_badge, View.GONE);
        }

        //////////
        // TITLE
        //////////
        views.setTextViewText(R.id.appwidget_listitem_text_title, item.getEventTitleOrNoTitle(mContext));
        // setPaintFlags replaces all flags, so anti-aliasing is passed in both branches. Rows
        // marked done get strike-through on every text view, including the DAY days-ahead label.
        if(item.isFlagBoolean2()) {
            views.setInt(R.id.appwidget_listitem_text_title, "setPaintFlags", Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            views.setInt(R.id.appwidget_listitem_text_time, "setPaintFlags", Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            views.setInt(R.id.appwidget_listitem_text_endtime, "setPaintFlags", Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            views.setInt(R.id.appwidget_listitem_text_reminder, "setPaintFlags", Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            views.setInt(R.id.appwidget_listitem_text_location, "setPaintFlags", Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            if(mWidgetProperties.getWidgetType() == WidgetType.DAY)
                views.setInt(R.id.appwidget_listitem_text_daysahead, "setPaintFlags", Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        } else {
            views.setInt(R.id.appwidget_listitem_text_title, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
            views.setInt(R.id.appwidget_listitem_text_time, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
            views.setInt(R.id.appwidget_listitem_text_endtime, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
            views.setInt(R.id.appwidget_listitem_text_reminder, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
            views.setInt(R.id.appwidget_listitem_text_location, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
            if(mWidgetProperties.getWidgetType() == WidgetType.DAY)
                views.setInt(R.id.appwidget_listitem_text_daysahead, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
        }

        return views;
    }

    /**
     * Attaches the open-item click to layoutId when intents are on. Any row with isFlagBoolean1
     * gets the task type code first; otherwise Events and Birthdays get their own codes, and other
     * items carry no type. Id, begin and end are added in every case.
     */
    private void setListItemIntent(RemoteViews views, BaseItem item, int layoutId) {
        if(mSetIntents) {
            Bundle extras = new Bundle();
            if(item.isFlagBoolean1()) {
                extras.putInt("appwidget.factory.intent.extra.item.type", 34672342);
            } else if(item instanceof Event) {
                extras.putInt("appwidget.factory.intent.extra.item.type", 12399712);
            } else if(item instanceof Birthday) {
                extras.putInt("appwidget.factory.intent.extra.item.type", 12399720);
            }
            extras.putString("appwidget.factory.intent.extra.item.id", item.getItemId());
            extras.putLong("appwidget.factory.intent.extra.item.begin.time", item.getBegin());
            extras.putLong("appwidget.factory.intent.extra.item.end.time", item.getEnd());
            Intent intent = new Intent();
            intent.putExtras(extras);
            views.setOnClickFillInIntent(layoutId, intent);
        }
    }

    /**
     * Priority 0 returns the plain checkbox. Priorities -2, -1, 1 and 2 are drawn once and cached
     * until onDataSetChanged clears them. Any other priority is drawn anew on every call and never
     * cached.
     */
    private Bitmap getPriorityBitmap(boolean checked, int priority) {
        Bitmap taskBitmap;

        if(priority == 0) {
            if(checked) {
                return mBitmapTaskChecked;
            } else {
                return mBitmapTaskUnchecked;
            }
        }

        switch (priority) {
            case -2:
                if(checked) {
                    if(mBitmapTaskCheckedVeryLow != null)
                        return mBitmapTaskCheckedVeryLow;
                } else {
                    if(mBitmapTaskUncheckedVeryLow != null)
                        return mBitmapTaskUncheckedVeryLow;
                }
                break;
            case -1:
                if(checked) {
                    if(mBitmapTaskCheckedLow != null)
                        return mBitmapTaskCheckedLow;
                } else {
                    if(mBitmapTaskUncheckedLow != null)
                        return mBitmapTaskUncheckedLow;
                }
                break;
            case 1:
                if(checked) {
                    if(mBitmapTaskCheckedHigh != null)
                        return mBitmapTaskCheckedHigh;
                } else {
                    if(mBitmapTaskUncheckedHigh != null)
                        return mBitmapTaskUncheckedHigh;
                }
                break;
            case 2:
                if(checked) {
                    if(mBitmapTaskCheckedVeryHigh != null)
                        return mBitmapTaskCheckedVeryHigh;
                } else {
                    if(mBitmapTaskUncheckedVeryHigh != null)
                        return mBitmapTaskUncheckedVeryHigh;
                }
                break;
        }

        // Drawing on a mutable copy leaves the cached plain checkbox unchanged.
        if(checked) {
            taskBitmap = mBitmapTaskChecked.copy(mBitmapTaskChecked.getConfig(), true);
        } else {
            taskBitmap = mBitmapTaskUnchecked.copy(mBitmapTaskChecked.getConfig(), true);
        }
        Canvas canvasTask = new Canvas(taskBitmap);
        Drawable prioIcon = ContextCompat.getDrawable(mContext, EventUtil.getPriorityDrawable(mContext, priority));
        if(prioIcon != null) {
            // Places the icon at the bottom-left corner, pushed out by the inner padding so the
            // canvas clips part of it. For example, map 40, icon 28 and padding 4 give bounds (-4,
            // 16, 24, 44).
            prioIcon.setBounds(-mPriorityInnerPadding, mMapImageSize - mPrioritySize + mPriorityInnerPadding,
                    mPrioritySize - mPriorityInnerPadding, mMapImageSize + mPriorityInnerPadding);
            prioIcon.draw(canvasTask);
        }

        switch (priority) {
            case -2:
                if(checked) {
                    mBitmapTaskCheckedVeryLow = taskBitmap;
                } else {
                    mBitmapTaskUncheckedVeryLow = taskBitmap;
                }
                break;
            case -1:
                if(checked) {
                    mBitmapTaskCheckedLow = taskBitmap;
                } else {
                    mBitmapTaskUncheckedLow = taskBitmap;
                }
                break;
            case 1:
                if(checked) {
                    mBitmapTaskCheckedHigh = taskBitmap;
                } else {
                    mBitmapTaskUncheckedHigh = taskBitmap;
                }
                break;
            case 2:
                if(checked) {
                    mBitmapTaskCheckedVeryHigh = taskBitmap;
                } else {
                    mBitmapTaskUncheckedVeryHigh = taskBitmap;
                }
                break;
        }

        return taskBitmap;
    }

    /**
     * Walks back from position to index 0 and returns true at the first row whose id equals the
     * parent id and which starts today; a parent id match on another day does not stop the walk.
     */
    private boolean happensParentTaskToday(int position, Task subTask) {
        for(int i = position; i >= 0; i--) {
            BaseItem item = mItems.get(i);
            if(item.getId().equals(subTask.getParentTaskId()) && item.getStartDay() == mJulianToday) {
                return true;
            }
        }
        return false;
    }

    /**
     * Placeholder row for a day without items. An invisible spacer in the color box slot takes the
     * box's space, the background follows the same today rules as item rows, and the title uses
     * the time text color outside DayPro. Its click names WidgetProvider and the list-item action
     * explicitly, with the event edit code and the day's begin time.
     */
    public RemoteViews getEmptyViewAt(int position) {
        RemoteViews views = new RemoteViews(mPackageName, R.layout.appwidget_layout_listitem_empty);

        BaseItem item = mItems.get(position);

        setColorBoxTransparent(views, item);

        //////////
        // BACKGROUND COLOR
        //////////
        if(mWidgetProperties.getColorListBackground() == mWidgetProperties.getColorBackgroundTodayList() && mDividerNotShownOrFullyOpaque) {
            views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", Color.TRANSPARENT);
        } else {
            if(Color.alpha(mWidgetProperties.getColorBackgroundTodayList()) == 255 && mDividerNotShownOrFullyOpaque) {
                if(item.getStartDay() == mJulianToday) {
                    views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", mWidgetProperties.getColorBackgroundTodayList());
                } else {
                    views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", Color.TRANSPARENT);
                }
            } else {
                if(item.getStartDay() == mJulianToday) {
                    views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", mWidgetProperties.getColorBackgroundTodayList());
                } else {
                    views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", mWidgetProperties.getColorListBackground());
                }
            }
        }

        //////////
        // TITLE
        //////////
        if(mIsDayProWidget) {
            views.setInt(R.id.appwidget_listitem_text_title, "setTextColor", mFontColorDayProSidebarText);
        } else {
            views.setInt(R.id.appwidget_listitem_text_title, "setTextColor", mWidgetProperties.getColorTextTimeAndLocation());
        }
        views.setFloat(R.id.appwidget_listitem_text_title, "setTextSize", mFontSizeTitle);
        views.setTextViewText(R.id.appwidget_listitem_text_title, item.getEventTitleOrNoTitle(mContext));

        //////////
        // LIST ITEM INTENT
        //////////
        if(mSetIntents) {
            Intent intent = new Intent(mContext, WidgetProvider.class);
            intent.setAction("appwidget.factory.intent.action.list.item");

            Bundle extras = new Bundle();
            extras.putInt("appwidget.factory.intent.extra.item.edit.type", 12399712);
            extras.putLong("appwidget.factory.intent.extra.item.begin.time", item.getBegin());
            intent.putExtras(extras);

            views.setOnClickFillInIntent(R.id.appwidget_listitem, intent);
        }

        return views;
    }

    /**
     * Builds a header only for items with isFlagBoolean1, which addListHeaders sets; any other
     * item yields null. Layout 0 uses the single-line header. A header counts as today when its
     * title equals the localized "today" string written by setHeaderItemDate; for TASK widgets
     * this holds only under sort orders 0 and 1.
     */
    public RemoteViews getHeaderViewAt(int position) {
        RemoteViews views = null;
        if(mItems.get(position).isFlagBoolean1()) {

            BaseItem item = mItems.get(position);
            if(mWidgetProperties.getListLayout() == 0) {
                views = new RemoteViews(mPackageName, R.layout.appwidget_layout_listitem_header_single);
            } else {
                views = new RemoteViews(mPackageName, R.layout.appwidget_layout_listitem_header);
            }

            if(item == null) {
                return views;
            }

            // With indentation on, an invisible bitmap sized like the color box pads the header;
            // that padding image follows the same background rules as the header itself.
            if(mWidgetProperties.isIndentHeader()) {
                Bitmap bitmapHeaderPadding = setColorBoxTransparent(views, item);

                if(bitmapHeaderPadding != null) {
                    views.setImageViewBitmap(R.id.appwidget_listitem_diver_padding_image, bitmapHeaderPadding);
                    views.setViewVisibility(R.id.appwidget_listitem_diver_padding_image, View.VISIBLE);

                    //////////
                    // BACKGROUND COLOR
                    //////////
                    if(mWidgetProperties.getColorListBackground() == mWidgetProperties.getColorBackgroundTodayList() && mDividerNotShownOrFullyOpaque) {
                        views.setInt(R.id.appwidget_listitem_diver_padding_image, "setBackgroundColor", Color.TRANSPARENT);
                    } else {
                        if(Color.alpha(mWidgetProperties.getColorBackgroundTodayList()) == 255 && mDividerNotShownOrFullyOpaque) {
                            if(item.getTitle().equals(mContext.getString(com.android.calendar.R.string.today)) && (mWidgetProperties.getWidgetType() != WidgetType.TASK || mWidgetProperties.getSortOrder() <= 1)) {
                                views.setInt(R.id.appwidget_listitem_diver_padding_image, "setBackgroundColor", mWidgetProperties.getColorBackgroundTodayList());
                            } else {
                                views.setInt(R.id.appwidget_listitem_diver_padding_image, "setBackgroundColor", Color.TRANSPARENT);
                            }
                        } else {
                            if(item.getTitle().equals(mContext.getString(com.android.calendar.R.string.today)) && (mWidgetProperties.getWidgetType() != WidgetType.TASK || mWidgetProperties.getSortOrder() <= 1)) {
                                views.setInt(R.id.appwidget_listitem_diver_padding_image, "setBackgroundColor", mWidgetProperties.getColorBackgroundTodayList());
                            } else {
                                views.setInt(R.id.appwidget_listitem_diver_padding_image, "setBackgroundColor", mWidgetProperties.getColorListBackground());
                            }
                        }
                    }
                } else {
                    views.setViewVisibility(R.id.appwidget_listitem_diver_padding_image, View.GONE);
                }
            } else {
                views.setViewVisibility(R.id.appwidget_listitem_image_color, View.GONE);
                views.setViewVisibility(R.id.appwidget_listitem_diver_padding_image, View.GONE);
            }

            //////////
            // BACKGROUND COLOR INNER VIEW AND DIVIDER AT THE BOTTOM
            //////////
            if(mWidgetProperties.getColorListBackground() == mWidgetProperties.getColorBackgroundTodayList() && mDividerNotShownOrFullyOpaque) {
                views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", Color.TRANSPARENT);
                views.setInt(R.id.appwidget_layout_divider_padding_bottom, "setBackgroundColor", Color.TRANSPARENT);
            } else {
                if(Color.alpha(mWidgetProperties.getColorBackgroundTodayList()) == 255 && mDividerNotShownOrFullyOpaque) {
                    if(item.getTitle().equals(mContext.getString(com.android.calendar.R.string.today)) && (mWidgetProperties.getWidgetType() != WidgetType.TASK || mWidgetProperties.getSortOrder() <= 1)) {
                        views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", mWidgetProperties.getColorBackgroundTodayList());
                        views.setInt(R.id.appwidget_layout_divider_padding_bottom, "setBackgroundColor", mWidgetProperties.getColorBackgroundTodayList());
                    } else {
                        views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", Color.TRANSPARENT);
                        views.setInt(R.id.appwidget_layout_divider_padding_bottom, "setBackgroundColor", Color.TRANSPARENT);
                    }
                } else {
                    if(item.getTitle().equals(mContext.getString(com.android.calendar.R.string.today)) && (mWidgetProperties.getWidgetType() != WidgetType.TASK || mWidgetProperties.getSortOrder() <= 1)) {
                        views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", mWidgetProperties.getColorBackgroundTodayList());
                        views.setInt(R.id.appwidget_layout_divider_padding_bottom, "setBackgroundColor", mWidgetProperties.getColorBackgroundTodayList());
                    } else {
                        views.setInt(R.id.appwidget_listitem_bg, "setBackgroundColor", mWidgetProperties.getColorListBackground());
                        views.setInt(R.id.appwidget_layout_divider_padding_bottom, "setBackgroundColor", mWidgetProperties.getColorListBackground());
                    }
                }
            }

            //////////
            // TEXT COLOR
            //////////
            views.setInt(R.id.appwidget_listitem_text_big, "setTextColor", mWidgetProperties.getColorTextListHeader());
            views.setFloat(R.id.appwidget_listitem_text_big, "setTextSize", mFontSizeDayBig);
            views.setInt(R.id.appwidget_listitem_text_small, "setTextColor", mWidgetProperties.getColorTextListHeader());
            views.setFloat(R.id.appwidget_listitem_text_small, "setTextSize", mFontSizeDaySmall);

            //////////
            // TEXT
            //////////
            views.setTextViewText(R.id.appwidget_listitem_text_big, item.getTitle());
            // Week numbers apply only to dated headers. A today header has begin 0 (set in
            // setHeaderItemDate), so it falls back to the current week from mCalendarNow. The
            // number is appended after any description, such as the weekday name.
            if(mWidgetProperties.isShowWeekNumbers() && item.getDtstart() != Long.MAX_VALUE) {
                int weekNumber = mCalendarNow.get(Calendar.WEEK_OF_YEAR);
                if(item.getBegin() > 0) {
                    mCalendar.setTimeInMillis(item.getBegin());
                    weekNumber = mCalendar.get(Calendar.WEEK_OF_YEAR);
                }
                String weekNumberString = mContext.getString(R.string.agenda_weeknumber_short_format, weekNumber);
                views.setTextViewText(R.id.appwidget_listitem_text_small, !TextUtils.isEmpty(item.getDescription()) ?
                        item.getDescription() + ",  " + weekNumberString : weekNumberString);
            } else {
                views.setTextViewText(R.id.appwidget_listitem_text_small, item.getDescription());
            }

            //////////
            // DIVIDER
            //////////
            if(mWidgetProperties.getHeaderDivider()) {
                views.setViewVisibility(R.id.appwidget_layout_divider_padding_layout, View.VISIBLE);
                views.setViewVisibility(R.id.appwidget_layout_divider_padding_bottom, View.VISIBLE);
                views.setInt(R.id.appwidget_layout_divider_padding, "setBackgroundColor", mWidgetProperties.getColorDivider());
            } else {
                views.setViewVisibility(R.id.appwidget_layout_divider_padding_layout, View.GONE);
                views.setViewVisibility(R.id.appwidget_layout_divider_padding_bottom, View.GONE);
            }

            //////////
            // WHOLE ITEM
            //////////
            if(mSetIntents) {
                Bundle extras = new Bundle();
                // The header click passes view pager position 6 for TASK widgets with sort orders
                // above 1 and for undated headers, 3 otherwise, together with the header's begin
                // time.
                if((mWidgetProperties.getWidgetType() == WidgetType.TASK && mWidgetProperties.getSortOrder() > 1) ||
                        item.getDtstart() == Long.MAX_VALUE) {
                    extras.putInt("appwidget.factory.intent.extra.viewpager.position", 6);
                } else {
                    extras.putInt("appwidget.factory.intent.extra.viewpager.position", 3);
                }
                extras.putLong("appwidget.factory.intent.extra.item.begin.time", item.getBegin());
                Intent intent = new Intent();
                intent.putExtras(extras);
                views.setOnClickFillInIntent(R.id.appwidget_listitem, intent);
            }

            //////////
            // + BUTTON
            //////////
            if(mWidgetProperties.isShowHeaderAddButtons()) {
                if(mBitmapHeaderAdd != null) {
                    views.setImageViewBitmap(R.id.appwidget_layout_button_add_event_task_item, mBitmapHeaderAdd);
                    views.setViewVisibility(R.id.appwidget_layout_button_add_event_task_item, View.VISIBLE);
                }

                if(mSetIntents) {
                    Intent intent = new Intent(mContext, WidgetProvider.class);
                    intent.setAction("appwidget.factory.intent.action.list.item");

                    // Opens the task edit code for TASK widgets and undated headers and the event
                    // code otherwise; only TASK widgets add the show-all-tasklists extra. The
                    // intent is set even when the icon bitmap is missing.
                    boolean openTask;
                    Bundle extras = new Bundle();
                    if(mWidgetProperties.getWidgetType() == WidgetType.TASK || item.getDtstart() == Long.MAX_VALUE) {
                        openTask = true;
                        if(mWidgetProperties.getWidgetType() == WidgetType.TASK) {
                            extras.putBoolean("extra_show_all_tasklists", true);
                        }
                    } else {
                        openTask = false;
                    }

                    extras.putInt("appwidget.factory.intent.extra.item.edit.type",
                            openTask ? 34672342 : 12399712);
                    extras.putLong("appwidget.factory.intent.extra.item.begin.time", item.getBegin());

                    intent.putExtras(extras);
                    views.setOnClickFillInIntent(R.id.appwidget_layout_button_add_event_task_item, intent);
                }
            } else {
                views.setViewVisibility(R.id.appwidget_layout_button_add_event_task_item, View.GONE);
            }
        }

        return views;
    }

    /**
     * DayPro always uses the thin bar. Otherwise style 0 shows only a transparent indent for
     * sub-tasks. Style 1 draws a filled box, 2 a box with the time, 3 a bar, 4 a day-count box,
     * and 5 the emoticon with a fallback to the time box. Any other value leaves the slot as the
     * layout defines it. Styles 2 and 5 read mTimes, so this has to follow getListItemViewAt for
     * the same item.
     */
    private void setColorBox(RemoteViews views, BaseItem item) {
        if(mIsDayProWidget) {
            setSmallItemColorBarWithNoIndention(views, item);
        } else {
            switch (mWidgetProperties.getColorBoxLayout()) {
                case 0:
                    if(item.isFlagBoolean3()) {
                        setItemTransparentSubTask(views);
                    } else {
                        views.setViewVisibility(R.id.appwidget_listitem_image_color, View.GONE);
                    }
                    break;
                case 1:
                    setItemColor(views, item);
                    break;
                case 2:
                    setItemColorTimeBox(views, item, mTimes[0], mTimes[1], mTimes[2]);
                    break;
                case 3:
                    setItemColorBar(views, item);
                    break;
                case 4:
                    setItemColorIndicatorBox(views, item);
                    break;
                case 5:
                    setEmoticonIfAvailable(views, item, mTimes[0], mTimes[1], mTimes[2]);
                    break;
            }
        }
    }

    /**
     * One-line row: common parts first, then the color box, then exactly one time view showing
     * slot 3. That view is the end-time view when end times are enabled in AGENDA and DAY widgets,
     * and the time view otherwise; all-day items hide both. DayPro then overrides the time view
     * with the overdue text or hides it.
     */
    public RemoteViews getSingleLineViewAt(int position) {

        BaseItem item = mItems.get(position);
        RemoteViews views = new RemoteViews(mPackageName, R.layout.appwidget_layout_listitem_single);

        RemoteViews views_final = getListItemViewAt(item, views, position);

        setColorBox(views_final, item);

        //////////
        // TIME
        //////////
        if(!item.isAllDay()) {
            if(mWidgetProperties.isListShowEndTime() && (mWidgetProperties.getWidgetType() == WidgetType.AGENDA ||
                    mWidgetProperties.getWidgetType() == WidgetType.DAY)) {
                views_final.setTextViewText(R.id.appwidget_listitem_text_endtime, mTimes[3]);
                views_final.setViewVisibility(R.id.appwidget_listitem_text_endtime, View.VISIBLE);
                views_final.setViewVisibility(R.id.appwidget_listitem_text_time, View.GONE);
            } else {
                views_final.setTextViewText(R.id.appwidget_listitem_text_time, mTimes[3]);
                views_final.setViewVisibility(R.id.appwidget_listitem_text_time, View.VISIBLE);
                views_final.setViewVisibility(R.id.appwidget_listitem_text_endtime, View.GONE);
            }
        } else {
            views_final.setViewVisibility(R.id.appwidget_listitem_text_time, View.GONE);
            views_final.setViewVisibility(R.id.appwidget_listitem_text_endtime, View.GONE);
        }

        if(mIsDayProWidget) {
            // Overdue means a timed item ended before the refresh time, or an all-day item's end
            // day is before today; an all-day item ending today is not overdue.
            if((item.getDtend() < mCalendarNow.getTimeInMillis() && !item.isAllDay()) ||
                    (item.getEndDay() < mJulianToday && item.isAllDay())) {

                views_final.setViewVisibility(R.id.appwidget_listitem_text_time, View.VISIBLE);
                views_final.setTextViewText(R.id.appwidget_listitem_text_time, mContext.getString(R.string.overdue));
            } else {
                views_final.setViewVisibility(R.id.appwidget_listitem_text_time, View.GONE);
            }
        }

        return views_final;
    }

    public RemoteViews getDoubleLineViewAt(int position) {

        BaseItem item = mItems.get(position);
        RemoteViews views = new RemoteViews(mPackageName, R.layout.appwidget_layout_listitem_double);

        RemoteViews views_final = getListItemViewAt(item, views, position);
        setColorBox(views_final, item);

        showPaddingAndDateText(views_final, item, false);

        return views_final;
    }

    /**
     * DayPro two-line row. The second line shows when the location or reminder settings apply to
     * the item or when it is overdue, and the title is then limited to one line; otherwise the
     * title may use two. Overdue rows put the overdue text in the time view, while others clear
     * it.
     */
    public RemoteViews getDayProDoubleLineViewAt(int position) {

        BaseItem item = mItems.get(position);
        RemoteViews views = new RemoteViews(mPackageName, R.layout.appwidget_layout_listitem_double_daypro);

        RemoteViews views_final = getListItemViewAt(item, views, position);
        setColorBox(views_final, item);

        boolean isOverdue = (item.getDtend() < mCalendarNow.getTimeInMillis() && !item.isAllDay()) || (item.getEndDay() < mJulianToday && item.isAllDay());
        if(((!TextUtils.isEmpty(item.getLocation()) && mWidgetProperties.isListShowLocation()) || (item.isHasReminders() && mWidgetProperties.isListShowReminder())) || isOverdue) {
            views_final.setViewVisibility(R.id.appwidget_listitem_text_reminder_layout, View.VISIBLE);
            views_final.setInt(R.id.appwidget_listitem_text_title, "setMaxLines", 1);
            if(isOverdue) {
                views_final.setTextViewText(R.id.appwidget_listitem_text_time, mContext.getString(R.string.overdue));
                views_final.setViewVisibility(R.id.appwidget_listitem_text_time, View.VISIBLE);
            } else {
                views_final.setTextViewText(R.id.appwidget_listitem_text_time, "");
            }
        } else {
            views_final.setViewVisibility(R.id.appwidget_listitem_text_reminder_layout, View.GONE);
            views_final.setInt(R.id.appwidget_listitem_text_title, "setMaxLines", 2);
        }

        return views_final;
    }

    public RemoteViews getTripleLineViewAt(int position) {

        BaseItem item = mItems.get(position);
        RemoteViews views = new RemoteViews(mPackageName, R.layout.appwidget_layout_listitem_triple);

        RemoteViews views_final = getListItemViewAt(item, views, position);
        setColorBox(views_final, item);

        showPaddingAndDateText(views_final, item, true);

        return views_final;
    }

    /**
     * Second line for two- and three-line rows. Undated tasks, and sub-tasks of undated parents
     * (isFlagBoolean4), get an empty time, unless a TASK widget uses sort order 2 or higher; in
     * three-line rows the line is then hidden and the small padding shown instead. Birthdays show
     * their collection name, other undated items "no due date", and dated items slot 3.
     */
    private void showPaddingAndDateText(RemoteViews views_final, BaseItem item, boolean hideTimeIfNotAvailable) {
        //////////
        // SPACER
        //////////
        views_final.setBoolean(R.id.appwidget_listitem_text_title, "setSingleLine", !mWidgetProperties.isShowFullTitle());
        if(mShowPaddingSmall) {
            views_final.setViewVisibility(R.id.appwidget_padding_view_small, View.VISIBLE);
        } else {
            views_final.setViewVisibility(R.id.appwidget_padding_view_small, View.GONE);
        }

        //////////
        // TASK DATE
        //////////
        views_final.setViewVisibility(R.id.appwidget_listitem_text_reminder_layout, View.VISIBLE);
        views_final.setViewVisibility(R.id.appwidget_listitem_text_time, View.VISIBLE);
        if(item instanceof Task && item.getDtstart() == Long.MAX_VALUE && (!item.isFlagBoolean3() || item.isFlagBoolean4()) &&
                (mWidgetProperties.getWidgetType() != WidgetType.TASK || mWidgetProperties.getSortOrder() < 2)) {

            views_final.setTextViewText(R.id.appwidget_listitem_text_time, "");
            if(hideTimeIfNotAvailable) {
                views_final.setViewVisibility(R.id.appwidget_listitem_text_reminder_layout, View.GONE);
                views_final.setViewVisibility(R.id.appwidget_padding_view_small, View.VISIBLE);
            }
        } else {
            if(item instanceof Birthday) {
                views_final.setTextViewText(R.id.appwidget_listitem_text_time, item.getCollectionName());
            } else {
                if (item.getDtstart() == Long.MAX_VALUE) {
                    views_final.setTextViewText(R.id.appwidget_listitem_text_time, mContext.getString(R.string.no_due_date));
                } else if (!TextUtils.isEmpty(mTimes[3])) {
                    views_final.setTextViewText(R.id.appwidget_listitem_text_time, mTimes[3]);
                } else {
                    views_final.setTextViewText(R.id.appwidget_listitem_text_time, "");
                    // An empty slot 3 hides the time view only when the all-day indicator is below
                    // 2: GONE in three-line rows, INVISIBLE in two-line rows so that the line
                    // keeps its height.
                    if (mAllDayIndicator < 2) {
                        if (hideTimeIfNotAvailable) {
                            views_final.setViewVisibility(R.id.appwidget_listitem_text_time, View.GONE);
                        } else {
                            views_final.setViewVisibility(R.id.appwidget_listitem_text_time, View.INVISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null until properties exist. For AGENDA and TASK it is transparent when the divider
     * is off or opaque and the colors are either equal or the today color is opaque; otherwise it
     * takes the list color.
     */
    @Override
    public RemoteViews getLoadingView() {
        RemoteViews views = null;
        if(mWidgetProperties != null) {
            views = new RemoteViews(mPackageName, R.layout.appwidget_layout_listitem_loading);

            if(mWidgetProperties.getWidgetType() == WidgetType.AGENDA || mWidgetProperties.getWidgetType() == WidgetType.TASK) {
                if(!(mWidgetProperties.getColorListBackground() != mWidgetProperties.getColorBackgroundTodayList()
                        && Color.alpha(mWidgetProperties.getColorBackgroundTodayList()) != 255) && mDividerNotShownOrFullyOpaque) {
                    views.setInt(R.id.appwidget_listitem_text_loading, "setBackgroundColor", Color.TRANSPARENT);
                } else {
                    views.setInt(R.id.appwidget_listitem_text_loading, "setBackgroundColor", mWidgetProperties.getColorListBackground());
                }
            }
            views.setInt(R.id.appwidget_listitem_text_loading, "setTextColor", mWidgetProperties.getColorTextListHeader());
        }

        return views;
    }

    @Override
    public int getViewTypeCount() {
        // getViewAt here can return seven distinct row layouts, and this count has to cover all of
        // them.
        return 8;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions and are declared unstable, so after a refresh the same id can
        // name a different item.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void onCreate() {
    }

    /**
     * Puts an invisible bitmap in the color box slot so the text starts where it would with a box;
     * style 0 hides the slot and returns null. Empty-day rows are min(box, title font in px) high,
     * times 1.2 in three-line lists, and other rows 2 px. For example, a 60 px box and 14 sp at
     * density 2 give 28, or (int) 33.6 = 33. The width is the bar width for style 3 and the box
     * otherwise.
     */
    private Bitmap setColorBoxTransparent(RemoteViews views, BaseItem item) {

        if(mWidgetProperties.getColorBoxLayout() == 0) {
            views.setViewVisibility(R.id.appwidget_listitem_image_color, View.GONE);
        } else {

            int size;
            if(item.getId().startsWith("fake_header_item")) {
                size = (int) Math.min(mColorImageSize, mFontSizeTitle * mDensity);
                if(mWidgetProperties.getListLayout() == 2) {
                    size *= 1.2f;
                }
            } else {
                size = 2;
            }
            int width;
            if(mWidgetProperties.getColorBoxLayout() == 3) {
                width = Math.max(mColorImageSize / 4, (int) (3f * mDensity));
            } else {
                width = mColorImageSize;
            }

            Bitmap bitmapColor = Bitmap.createBitmap(width, size,
                    Bitmap.Config.ARGB_8888);
            if (bitmapColor != null) {
                views.setImageViewBitmap(R.id.appwidget_listitem_image_color, bitmapColor);
                views.setViewVisibility(R.id.appwidget_listitem_image_color, View.INVISIBLE);
            }
            return bitmapColor;
        }
        return null;
    }

    /**
     * Transparent indent used when the box style is off. It is 2 px high and as wide as the
     * sub-task indent, or three quarters of it outside layout 0, so 30 px becomes 22.
     */
    private void setItemTransparentSubTask(RemoteViews views) {
        int widthItem = mPaddingSubTask;
        if(mWidgetProperties.getListLayout() != 0)
            widthItem *= 0.75f;
        Bitmap bitmapColor = Bitmap.createBitmap(widthItem, 2,
                Bitmap.Config.ARGB_8888);
        if (bitmapColor != null) {
            Canvas canvasColor = new Canvas(bitmapColor);
            mColorImagePaint.setColor(Color.TRANSPARENT);
            canvasColor.drawRect(0, 0, canvasColor.getWidth(), canvasColor.getHeight(), mColorImagePaint);
            views.setImageViewBitmap(R.id.appwidget_listitem_image_color, bitmapColor);
            views.setViewVisibility(R.id.appwidget_listitem_image_color, View.VISIBLE);
        }
    }

    /**
     * Sub-tasks widen the box by the indent, leave that strip unpainted and use ARGB_8888 so the
     * strip stays transparent, which RGB_565 cannot do. Birthdays draw the contact badge instead
     * when the badge setting is on, and that badge attaches its own contact click.
     */
    private void setItemColor(RemoteViews views, BaseItem item) {
        int widthItem = mColorImageSize;
        Bitmap.Config conf = Bitmap.Config.RGB_565;
        int spaceFirst = 0;
        if (item.isFlagBoolean3()) {
            spaceFirst = mPaddingSubTask;
            conf = Bitmap.Config.ARGB_8888;
        }
        widthItem += spaceFirst;

        Bitmap bitmapColor = Bitmap.createBitmap(widthItem, mColorImageSize, conf);
        if (bitmapColor != null) {
            Canvas canvasColor = new Canvas(bitmapColor);

            if(item instanceof Birthday) {
                if(mWidgetProperties.isColorBoxBirthdayBadge()) {
                    drawBirthdayBadge(views, canvasColor, (Birthday) item);
                } else {
                    mColorImagePaint.setColor(item.getColor());
                    canvasColor.drawRect(spaceFirst, 0, canvasColor.getWidth(), canvasColor.getHeight(), mColorImagePaint);
                    setListItemIntent(views, item, R.id.appwidget_listitem_image_color);
                }
            } else {
                mColorImagePaint.setColor(item.getColor());
                canvasColor.drawRect(spaceFirst, 0, canvasColor.getWidth(), canvasColor.getHeight(), mColorImagePaint);
                setListItemIntent(views, item, R.id.appwidget_listitem_image_color);
            }

            views.setImageViewBitmap(R.id.appwidget_listitem_image_color, bitmapColor);
            views.setViewVisibility(R.id.appwidget_listitem_image_color, View.VISIBLE);
        }
    }

    /**
     * The bar is a quarter of the box but at least 3 dp: a 40 px box gives 10 px, an 8 px box at
     * density 2 gives 6 px. Sub-tasks get the same transparent indent as in setItemColor.
     */
    private void setItemColorBar(RemoteViews views, BaseItem item) {
        int widthItem = Math.max(mColorImageSize / 4, (int) (3f * mDensity));
        Bitmap.Config conf = Bitmap.Config.RGB_565;
        int spaceFirst = 0;
        if (item.isFlagBoolean3()) {
            spaceFirst = mPaddingSubTask;
            conf = Bitmap.Config.ARGB_8888;
        }
        widthItem += spaceFirst;

        Bitmap bitmapColor = Bitmap.createBitmap(widthItem, mColorImageSize, conf);
        if (bitmapColor != null) {
            Canvas canvasColor = new Canvas(bitmapColor);

            mColorImagePaint.setColor(item.getColor());
            canvasColor.drawRect(spaceFirst, 0, canvasColor.getWidth(), canvasColor.getHeight(), mColorImagePaint);

            views.setImageViewBitmap(R.id.appwidget_listitem_image_color, bitmapColor);
            views.setViewVisibility(R.id.appwidget_listitem_image_color, View.VISIBLE);
        }
    }

    /**
     * The DayPro bar is a fifth of the box but at least 2 dp and is not indented; sub-tasks keep
     * its space but make it invisible. Fixed paddings then space the bar and the text. With the
     * DayPro emoticon setting, a task's emoticon resource is shown, where resource 0 means none.
     */
    private void setSmallItemColorBarWithNoIndention(RemoteViews views, BaseItem item) {
        int widthItem = Math.max(mColorImageSize / 5, (int) (2f * mDensity));
        Bitmap.Config conf = Bitmap.Config.RGB_565;

        Bitmap bitmapColor = Bitmap.createBitmap(widthItem, mColorImageSize, conf);
        if (bitmapColor != null) {

            if(!item.isFlagBoolean3()) {
                Canvas canvasColor = new Canvas(bitmapColor);

                mColorImagePaint.setColor(item.getColor());
                canvasColor.drawRect(0, 0, canvasColor.getWidth(), canvasColor.getHeight(), mColorImagePaint);

                views.setImageViewBitmap(R.id.appwidget_listitem_image_color, bitmapColor);
                views.setViewVisibility(R.id.appwidget_listitem_image_color, View.VISIBLE);
            } else {
                views.setImageViewBitmap(R.id.appwidget_listitem_image_color, bitmapColor);
                views.setViewVisibility(R.id.appwidget_listitem_image_color, View.INVISIBLE);
            }
        }

        views.setViewPadding(R.id.appwidget_listitem_image_color, mPaddingListItemLittle, mPaddingListItemLittle, 0, mPaddingListItemLittle);
        views.setViewPadding(R.id.appwidget_listitem_single_text_layout, mPaddingListItemLittle, 0, 0, 0);

        Bitmap bitmapEmoticon = null;
        int item_emoticon = 0;
        if(mWidgetProperties.isDayproShowEmoticon() && item instanceof Task) {
            item_emoticon = ((Task)item).getEmoticon();
        }

        if(item_emoticon != 0) {
            bitmapEmoticon = BitmapFactory.decodeResource(mContext.getResources(), item_emoticon);
            if(bitmapEmoticon != null) {
                views.setViewVisibility(R.id.appwidget_listitem_emoticon, View.VISIBLE);
                views.setImageViewBitmap(R.id.appwidget_listitem_emoticon, bitmapEmoticon);
            }
        } else {
            views.setViewVisibility(R.id.appwidget_listitem_emoticon, View.GONE);
        }
    }

    /**
     * Day-count box for style 4, drawn only when the box exceeds 14 dp. Below -99 it shows "-99",
     * other negative counts such as "-3" as they are, and 0 shows the today arrow. Counts from 1
     * to 99 show as, for example, "+5"; above 99 it shows ">99", or 99 in localized digits for
     * RTL. Undated items show nothing, and sub-task rows keep an invisible box.
     */
    private void setItemColorIndicatorBox(RemoteViews views, BaseItem item) {

        Bitmap bitmapColor;
        bitmapColor = Bitmap.createBitmap(mColorImageSize, mColorImageSize, Bitmap.Config.RGB_565);
        if (bitmapColor != null) {
            Canvas canvasColor = new Canvas(bitmapColor);

            if(item == null || item.isFlagBoolean3()) {
                views.setImageViewBitmap(R.id.appwidget_listitem_image_color, bitmapColor);
                views.setViewVisibility(R.id.appwidget_listitem_image_color, View.INVISIBLE);
                return;
            }

            mColorImagePaint.setColor(item.getColor());
            canvasColor.drawRect(0, 0, canvasColor.getWidth(), canvasColor.getHeight(), mColorImagePaint);

            // calculate appropriate text color depending on background of color box
            boolean isBrightColor = mEventTextColorAlwaysBlack || (mAdjustColorBoxTextColor && !item.getTextColorOnColoredBgIsWhite());

            // Counts to the end day, not the start day, so a multi-day item started yesterday and
            // ending today shows the today arrow.
            int days = item.getEndDay() - mJulianToday;
            if(item.getDtstart() == Long.MAX_VALUE)
                days = Integer.MAX_VALUE;

            if(mColorImageSize > 14 * mDensity) {
                String text = null;
                if(days < -99) {
                    text = mRightToLeftLayout ? Util.getLanguageSpecificDigit(-99) : "-99";
                } else if(days < 0) {
                    if(mRightToLeftLayout) {
                        text = Util.getLanguageSpecificDigit(days);
                    } else {
                        text = Integer.toString(days);
                    }
                } else if(days == 0) {
                    int xDrawBitmap = (canvasColor.getWidth() / 2 - mBitmapTodayWhite.getWidth() / 2);
                    int yDrawBitmap = (canvasColor.getHeight() / 2 - mBitmapTodayWhite.getHeight() / 2);
                    canvasColor.drawBitmap(isBrightColor ? mBitmapTodayBlack : mBitmapTodayWhite, xDrawBitmap, yDrawBitmap, mBigTextPaint);
                } else if(days == Integer.MAX_VALUE) {
                    text = null;
                } else {
                    if(days > 99) {
                        if(mRightToLeftLayout) {
                            text = Util.getLanguageSpecificDigit(99);
                        } else {
                            text = ">99";
                        }
                    } else {
                        text = "+" + (mRightToLeftLayout ? Util.getLanguageSpecificDigit(days) : Integer.toString(days));
                    }
                }

                if(text != null) {
                    mBigTextPaint.getTextBounds(text, 0, text.length(), mRect);
                    float textHeight = mRect.height();
                    float textWidth = mRect.width();

                    // Centers the text: for box 48, text 20 by 12 and margin 2, the width is 20 +
                    // 2 + 4 = 26 and x = (48 - 26) / 2 + 2 = 13. The height is 12 + 1 + 4 = 17 and
                    // the baseline y = (48 - 17) / 2 + 17 - 2 = 30.5.
                    int totalWidth = (int)textWidth + mTextMargin + 2 * mTextMargin;
                    int totalHeight = (int)textHeight + 1 + 2 * mTextMargin;
                    float xText = ((mColorImageSize - totalWidth) / 2f) + mTextMargin;
                    float yText = ((mColorImageSize - totalHeight) / 2f) + totalHeight - mTextMargin;

                    if(isBrightColor) {
                        mBigTextPaint.setColor(Color.BLACK);
                    } else {
                        mBigTextPaint.setColor(Color.WHITE);
                    }
                    canvasColor.drawText(text, xText, yText, mBigTextPaint);
                }
            }
            views.setImageViewBitmap(R.id.appwidget_listitem_image_color, bitmapColor);
            views.setViewVisibility(R.id.appwidget_listitem_image_color, View.VISIBLE);
        }
    }

    /**
     * Fills the box in the item color to the right of any sub-task indent; undated items and boxes
     * of 14 dp or less stay plain. Items without slot 0 and slot 1 text get the overdue icon,
     * centered and shifted by half the indent. Birthdays get the badge or a cake. Others draw slot
     * 0 large, slot 1 small at the top beside it, and the am/pm marker under the small text on the
     * large baseline.
     */
    private void setItemColorTimeBox(RemoteViews views, BaseItem item, String time_content, String small_content, String ampm) {

        int spaceSubTask = 0;
        int spaceEvents = mColorImageSize;
        Bitmap.Config conf = Bitmap.Config.RGB_565;

        if(item.isFlagBoolean3()) {
            spaceSubTask = mPaddingSubTask;
            conf = Bitmap.Config.ARGB_8888;
        }

        spaceEvents += spaceSubTask;

        Bitmap bitmapColor = Bitmap.createBitmap(spaceEvents, mColorImageSize, conf);
        if (bitmapColor != null) {
            Canvas canvasColor = new Canvas(bitmapColor);
            mColorImagePaint.setColor(item.getColor());
            canvasColor.drawRect(spaceSubTask, 0, canvasColor.getWidth(), canvasColor.getHeight(), mColorImagePaint);

            // calculate appropriate text color depending on background of color box
            boolean isBrightColor = mEventTextColorAlwaysBlack || (mAdjustColorBoxTextColor && !item.getTextColorOnColoredBgIsWhite());

            if(item.getDtstart() == Long.MAX_VALUE) {
                views.setImageViewBitmap(R.id.appwidget_listitem_image_color, bitmapColor);
                views.setViewVisibility(R.id.appwidget_listitem_image_color, View.VISIBLE);
                return;
            }

            if(mColorImageSize > 14 * mDensity) {
                if(TextUtils.isEmpty(time_content) && TextUtils.isEmpty(small_content)) {
                    int xDrawBitmap = (canvasColor.getWidth() / 2 - mBitmapTaskOverdueWhite.getWidth() / 2) + spaceSubTask / 2;
                    int yDrawBitmap = (canvasColor.getHeight() / 2 - mBitmapTaskOverdueWhite.getHeight() / 2);
                    canvasColor.drawBitmap(isBrightColor ? mBitmapTaskOverdueBlack : mBitmapTaskOverdueWhite, xDrawBitmap, yDrawBitmap, mBigTextPaint);
                    setListItemIntent(views, item, R.id.appwidget_listitem_image_color);
                } else if(item instanceof Birthday){
                    if(mWidgetProperties.isColorBoxBirthdayBadge()) {
                        drawBirthdayBadge(views, canvasColor, (Birthday) item);
                    } else {
                        int xDrawBitmap = (canvasColor.getWidth() / 2 - mBitmapCakeWhite.getWidth() / 2);
                        int yDrawBitmap = (canvasColor.getHeight() / 2 - mBitmapCakeWhite.getHeight() / 2);
                        canvasColor.drawBitmap(isBrightColor ? mBitmapCakeBlack : mBitmapCakeWhite, xDrawBitmap, yDrawBitmap, mBigTextPaint);
                        setListItemIntent(views, item, R.id.appwidget_listitem_image_color);
                    }
                } else {
                    mBigTextPaint.getTextBounds(time_content, 0, time_content.length(), mRect);
                    float textHeightBig = mRect.height();
                    float textWidthBig = mRect.width();

                    mSmallTextPaint.getTextBounds(small_content, 0, small_content.length(), mRect);
                    float textHeightSmall = mRect.height();
                    float textWidthSmall = mRect.width();

                    mAmPmTextPaint.getTextBounds(ampm, 0, ampm.length(), mRect);

                    // The block width is the big plus the small text plus margins. Both x values
                    // start after the indent and shift by half the free width: box 48, widths 20
                    // and 8, margin 2 give a total of 34 and a shift of 7.
                    int totalWidth = (int)textWidthBig + (int)textWidthSmall + mTextMargin + 2 * mTextMargin;
                    int totalHeight = (int)textHeightBig + 1 + 2 * mTextMargin;

                    float xText = mTextMargin + spaceSubTask;
                    float yText = totalHeight - mTextMargin;
                    float xTextSmall = xText + textWidthBig + mTextMargin;
                    float yTextSmall = mTextMargin + textHeightSmall;
                    xText += (float)((mColorImageSize - totalWidth) / 2.0);
                    xTextSmall += (float)((mColorImageSize - totalWidth) / 2.0);
                    yText += (float)((mColorImageSize - totalHeight) / 2.0);
                    yTextSmall += (float)((mColorImageSize - totalHeight) / 2.0);

                    if(isBrightColor) {
                        mBigTextPaint.setColor(Color.BLACK);
                        mSmallTextPaint.setColor(Color.BLACK);
                        mAmPmTextPaint.setColor(Color.BLACK);
                    } else {
                        mBigTextPaint.setColor(Color.WHITE);
                        mSmallTextPaint.setColor(Color.WHITE);
                        mAmPmTextPaint.setColor(Color.WHITE);
                    }
                    canvasColor.drawText(time_content, xText, yText, mBigTextPaint);
                    canvasColor.drawText(small_content, xTextSmall, yTextSmall, mSmallTextPaint);
                    canvasColor.drawText(ampm, xTextSmall, yText, mAmPmTextPaint);
                    setListItemIntent(views, item, R.id.appwidget_listitem_image_color);
                }
            }
            views.setImageViewBitmap(R.id.appwidget_listitem_image_color, bitmapColor);
            views.setViewVisibility(R.id.appwidget_listitem_image_color, View.VISIBLE);
        }
    }

    /**
     * Draws the Event's or Task's emoticon resource into a transparent bitmap after any sub-task
     * indent, and that branch attaches the item click. Items with emoticon 0 or of other types
     * fall back to the time box.
     */
    private void setEmoticonIfAvailable(RemoteViews views, BaseItem item, String time_content, String small_content, String ampm) {

        int emoticon = 0;
        if(item instanceof Event) {
            emoticon = ((Event)item).getEmoticon();
        } else if(item instanceof Task) {
            emoticon = ((Task)item).getEmoticon();
        }

        if(emoticon != 0) {
            Drawable emoticonDrawable = ContextCompat.getDrawable(mContext, emoticon);
            if(emoticonDrawable != null) {
                int spaceSubTask = 0;

                if(item.isFlagBoolean3()) {
                    spaceSubTask = mPaddingSubTask;
                }

                emoticonDrawable.setBounds(spaceSubTask, 0, mColorImageSize + spaceSubTask, mColorImageSize);

                Bitmap bitmapEmoticon = Bitmap.createBitmap(mColorImageSize + spaceSubTask, mColorImageSize, Bitmap.Config.ARGB_8888);
                if (bitmapEmoticon != null) {
                    Canvas canvasEmoticon = new Canvas(bitmapEmoticon);
                    emoticonDrawable.draw(canvasEmoticon);
                    views.setImageViewBitmap(R.id.appwidget_listitem_image_color, bitmapEmoticon);
                }
            }
            views.setViewVisibility(R.id.appwidget_listitem_image_color, View.VISIBLE);
            setListItemIntent(views, item, R.id.appwidget_listitem_image_color);
        } else {
            setItemColorTimeBox(views, item, time_content, small_content, ampm);
        }
    }

    /**
     * Fills the badge with the contact photo when contacts permission is held and a thumbnail URI
     * exists, otherwise with the anonymous picture. The click carries the contact's lookup URI as
     * a string when one can be built.
     */
    private void drawContactBadge(RemoteViews views, Canvas canvasBirthday, LinkedContact contact) {
        if(contact != null) {
            if (mHasContactsPermission && !TextUtils.isEmpty(contact.getPhotoThumbUri())) {
                Bitmap bitmapBirthdayContact = contact.loadContactImage(mContext, false);
                if (bitmapBirthdayContact != null) {
                    canvasBirthday.drawBitmap(bitmapBirthdayContact, null, new Rect(0, 0, canvasBirthday.getWidth(), canvasBirthday.getHeight()), mBigTextPaint);
                }
            } else {
                if (mBitmapBirthdayAnon != null) {
                    canvasBirthday.drawBitmap(mBitmapBirthdayAnon, null, new Rect(0, 0, canvasBirthday.getWidth(), canvasBirthday.getHeight()), mBigTextPaint);
                }
            }

            if(mBitmapLinkedContactOverlayArrow != null) {
                // The arrow covers the bottom-right third: on a 40 px badge it spans 40 - 13 = 27
                // to 40 on both axes.
                int x = canvasBirthday.getWidth() - (canvasBirthday.getWidth() / 3);
                int y = canvasBirthday.getHeight() - (canvasBirthday.getHeight() / 3);

                mBitmapLinkedContactOverlayArrow.setBounds(x, y, canvasBirthday.getWidth(), canvasBirthday.getHeight());
                mBitmapLinkedContactOverlayArrow.draw(canvasBirthday);
            }

            if (mSetIntents) {
                Uri uri = ContactsContract.Contacts.getLookupUri(contact.getContactId(), contact.getLookUp());
                if (uri != null) {
                    Bundle extras = new Bundle();
                    extras.putString("appwidget.factory.intent.extra.birthday.contact.info", uri.toString());
                    Intent intent = new Intent();
                    intent.putExtras(extras);
                    views.setOnClickFillInIntent(R.id.appwidget_listitem_linked_contact_badge, intent);
                }
            }
        }
    }

    /**
     * Draws like drawContactBadge from the birthday's linked contact. The lookup URI, however,
     * comes from the birthday's own contact id and lookup key, and the click goes on the color
     * box.
     */
    private void drawBirthdayBadge(RemoteViews views, Canvas canvasBirthday, Birthday birthday) {
        if (mHasContactsPermission && birthday.getLinkedContact() != null && !TextUtils.isEmpty(birthday.getLinkedContact().getPhotoThumbUri())) {
            Bitmap bitmapBirthdayContact = birthday.getLinkedContact().loadContactImage(mContext, false);
            if (bitmapBirthdayContact != null) {
                canvasBirthday.drawBitmap(bitmapBirthdayContact, null, new Rect(0, 0, canvasBirthday.getWidth(), canvasBirthday.getHeight()), mBigTextPaint);
            }
        } else {
            if (mBitmapBirthdayAnon != null) {
                canvasBirthday.drawBitmap(mBitmapBirthdayAnon, null, new Rect(0, 0, canvasBirthday.getWidth(), canvasBirthday.getHeight()), mBigTextPaint);
            }
        }

        if(mBitmapBirthdayOverlayArrow != null) {
            int x = canvasBirthday.getWidth() - (canvasBirthday.getWidth() / 3);
            int y = canvasBirthday.getHeight() - (canvasBirthday.getHeight() / 3);

            mBitmapBirthdayOverlayArrow.setBounds(x, y, canvasBirthday.getWidth(), canvasBirthday.getHeight());
            mBitmapBirthdayOverlayArrow.draw(canvasBirthday);
        }

        if (mSetIntents) {
            Uri uri = ContactsContract.Contacts.getLookupUri(birthday.contactId, birthday.lookupKey);
            if (uri != null) {
                Bundle extras = new Bundle();
                extras.putString("appwidget.factory.intent.extra.birthday.contact.info", uri.toString());
                Intent intent = new Intent();
                intent.putExtras(extras);
                views.setOnClickFillInIntent(R.id.appwidget_listitem_image_color, intent);
            }
        }
    }

    /**
     * Returns a new list and never reorders the input, but the flag setters change the input's
     * Task objects in place. Sub-task loading runs with the calling identity cleared. Each item is
     * deduplicated or checked for multi-day fragments, filtered by the all-day and visibility
     * rules, tagged, added, and followed by its visible sub-tasks.
     */
    protected ArrayList<BaseItem> filterItems(ArrayList<BaseItem> items, boolean deduplicate, boolean addingSubTasks, long nowUTCTimestamp,
                                              boolean onlyTodayAndFuture, int startDay, boolean filterOutFragmentedMultiday) {
        long identityToken = Binder.clearCallingIdentity();

        ArrayList<BaseItem> itemsAdded = new ArrayList<>();

        if(items != null && items.size() > 0) {

            for(BaseItem item : items) {

                // Keeps the first item per item id by scanning the items kept so far, so the cost
                // grows quadratically with list size; the multi-day fragment check runs only when
                // not deduplicating.
                if(deduplicate) {
                    boolean eventAlreadyAdded = false;
                    for(BaseItem addedItem : itemsAdded) {
                        if(addedItem.getItemId().equals(item.getItemId())) {
                            eventAlreadyAdded = true;
                            break;
                        }
                    }
                    if(eventAlreadyAdded) {
                        continue;
                    }
                } else {
                    // Drops a multi-day copy that starts the day after the original and ends
                    // before the original's start minute. For example, an item starting at 22:00
                    // has a next-day copy ending at 02:00, and 120 < 1320.
                    if (filterOutFragmentedMultiday && item.isMultiDayDuplicate()
                            && (item.getStartDay() - 1 == item.getMultiDayOriginalStartDay())
                            && item.getEndMinute() < item.getMultiDayOriginalStartMinute()) {
                        continue;
                    }
                }

                // With onlyTodayAndFuture, all-day events and birthdays starting on startDay are
                // dropped. All-day tasks starting on or before it are dropped too, unless overdue
                // tasks are shown and the task is still open.
                if((onlyTodayAndFuture && item.isAllDay()) &&
                        ((item instanceof Event && item.getStartDay() == startDay) ||
                                (item instanceof Task && item.getStartDay() <= startDay && (!mWidgetProperties.isShowOverdueTasks() || ((Task) item).isStatus())) ||
                                (item instanceof Birthday && item.getStartDay() == startDay))) {
                    continue;
                }

                // Visibility 1 hides items that already ended, and 2 items that already began,
                // both against nowUTCTimestamp; "fake_header_item" rows are exempt. TASK widgets
                // apply this to every item; AGENDA and DAY apply it only to timed events and timed
                // tasks not moved to today.
                int eventVisibility = mWidgetProperties.getEventVisibility();
                if(eventVisibility > 0 &&
                        !item.getId().startsWith("fake_header_item")) {

                    if(mWidgetProperties.getWidgetType() == WidgetType.TASK) {
                        if(eventVisibility == 1 &&
                                item.getEnd() < nowUTCTimestamp) {
                            continue;
                        }

                        if(eventVisibility == 2 &&
                                item.getBegin() < nowUTCTimestamp) {
                            continue;
                        }
                    } else if(mWidgetProperties.getWidgetType() == WidgetType.AGENDA || mWidgetProperties.getWidgetType() == WidgetType.DAY) {


                        if(((item instanceof Task && !item.isAllDay() && !((Task)item).isMovedToToday()) || (item instanceof Event && !item.isAllDay()))) {

                            if(eventVisibility == 1 &&
                                    item.getEnd() < nowUTCTimestamp) {
                                continue;
                            }

                            if(eventVisibility == 2 &&
                                    item.getBegin() < nowUTCTimestamp) {
                                continue;
                            }
                        }
                    }
                }

                // Tags read by the row builders: flag 1 marks a task, flag 2 its done status, flag
                // 3 an extra sub-task.
                if(item instanceof Task) {
                    item.setFlagBoolean1(true);
                    item.setFlagBoolean2(((Task)item).isStatus());
                    item.setFlagBoolean3(((Task)item).isExtraSubtask());
                }
                itemsAdded.add(item);

                // Sub-tasks are added directly after their parent. They are hidden when the
                // all-day rule above covers them, when they are done while completed tasks are
                // hidden, or, when dated, when they are past under the visibility setting. Kept
                // ones get flag 3, flag 4 when the parent is undated, and the parent id in
                // flagString1.
                if(addingSubTasks && item.isFlagBoolean1()) {

                    ArrayList<Task> subTasks = ((Task)item).getSubTasks(mContext);

                    if(subTasks != null) {
                        for (int i = 0; i < subTasks.size(); i++) {
                            Task subItem = subTasks.get(i);

                            boolean hideSubTasks = false;
                            if(onlyTodayAndFuture && subItem.isAllDay() && subItem.getStartDay() <= startDay && (!mWidgetProperties.isShowOverdueTasks() || subItem.isStatus())) {
                                hideSubTasks = true;
                            } else if(mWidgetProperties.isHideCompletedTasks() && subItem.isStatus()) {
                                hideSubTasks = true;
                            } else if(eventVisibility > 0 && subItem.getDtstart() != Long.MAX_VALUE &&
                                    ((eventVisibility == 1 &&
                                            subItem.getEnd() < nowUTCTimestamp) ||
                                            (eventVisibility == 2 &&
                                                    subItem.getBegin() < nowUTCTimestamp))) {

                                hideSubTasks = true;
                            }

                            if(!hideSubTasks) {
                                subItem.setFlagBoolean1(true);
                                subItem.setFlagBoolean2(subItem.isStatus());
                                subItem.setFlagBoolean3(true);
                                subItem.setFlagBoolean4(item.getDtstart() == Long.MAX_VALUE);
                                subItem.setFlagString1(subItem.getParentTaskId());
                                itemsAdded.add(subItem);
                            }
                        }
                    }
                }
            }
        }

        Binder.restoreCallingIdentity(identityToken);
        return itemsAdded;
    }

    /**
     * Runs only when at least one button is enabled. Joins title, description and location, each
     * after a space, and skips items where all three are null. A two-element result sets phone
     * numbers from index 0 and email addresses from index 1; numbers are requested only when calls
     * are possible.
     */
    protected void parsePhoneNumbersAndEmailAddresses(ArrayList<BaseItem> items) {
        if(items != null && items.size() > 0) {
            if((mWidgetProperties.isListShowPhoneButton() && mCanMakePhoneCalls) || mWidgetProperties.isListShowEmailButton()) {
                for (BaseItem item : items) {
                    String textToParse = "";
                    if (item.getTitle() != null) {
                        textToParse += " " + item.getTitle();
                    }
                    if (item.getDescription() != null) {
                        textToParse += " " + item.getDescription();
                    }
                    if (item.getLocation() != null) {
                        textToParse += " " + item.getLocation();
                    }
                    if (!TextUtils.isEmpty(textToParse)) {
                        String[][] addresses = Util.getPhoneNumbersAndEmailsFromText(mContext, textToParse,
                                mWidgetProperties.isListShowPhoneButton() && mCanMakePhoneCalls, mWidgetProperties.isListShowEmailButton());
                        if (addresses != null && addresses.length == 2) {
                            item.setPhoneNumbers(addresses[0]);
                            item.setEmailAddresses(addresses[1]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Inserts a header Task before each row whose section key differs from the previous row's.
     * Extra sub-tasks are skipped and so stay in their parent's section.
     */
    protected void addListHeaders(ArrayList<BaseItem> items) {
        if(items != null && items.size() > 0) {

            Calendar calendar = Calendar.getInstance();
            long lastSection = Long.MIN_VALUE;

            for(int i = 0; i < items.size(); i++) {
                BaseItem item = items.get(i);

                boolean isTask = item instanceof Task;

                if(isTask && ((Task)item).isExtraSubtask()) {
                    continue;
                }

                long viewHeaderId;

                // Section key per sort order. Orders 0 and 1 use the start day, 2 the priority and
                // 3 the first letter of the title. Any other order keeps the last key, so no row
                // gets a header.
                if(mWidgetProperties.getWidgetType() == WidgetType.TASK) {
                    switch (mWidgetProperties.getSortOrder()) {
                        case 0:
                        case 1:
                            viewHeaderId = item.getStartDay();
                            break;
                        case 2:
                            if(isTask) {
                                viewHeaderId = ((Task) item).getPriority();
                            } else {
                                viewHeaderId = -1;
                            }
                            break;
                        case 3:
                            if(TextUtils.isEmpty(item.getTitle())) {
                                viewHeaderId = 1000;
                            } else {
                                // Character.getNumericValue maps digits to 0-9 and letters A-Z to
                                // 10-35; characters without a numeric value give -1 and share one
                                // section, while empty titles use key 1000.
                                viewHeaderId = Character.getNumericValue(item.getTitle().toUpperCase(Locale.US).charAt(0));
                            }
                            break;
                        default:
                            viewHeaderId = lastSection;
                            break;
                    }
                } else {
                    viewHeaderId = item.getStartDay();
                }

                if(viewHeaderId != lastSection) {

                    // The calendar takes the item's zone (UTC for all-day items, the item's own
                    // zone when getFakeTimes is true) before reading its begin, so
                    // setHeaderItemDate names the weekday of the item's date.
                    if(item.isAllDay()) {
                        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                    } else {
                        calendar.setTimeZone(item.getFakeTimes() ? TimeZone.getTimeZone(item.getTimeZone()) : TimeZone.getDefault());
                    }
                    calendar.setTimeInMillis(item.getBegin());

                    // A Task with the fixed header id that getViewAt recognizes; isFlagBoolean1 is
                    // set below so that getHeaderViewAt builds it.
                    Task task = new Task();
                    task.setId("appwidget.listitem.header.id:367482329");
                    task.setAllDay(item.isAllDay());

                    if(mWidgetProperties.getWidgetType() == WidgetType.TASK) {

                        switch (mWidgetProperties.getSortOrder()) {
                            case 0:
                            case 1:
                                setHeaderItemDate(item, task, calendar, mJulianToday);
                                break;
                            case 2:
                                // Only task rows get a priority title; a non-task row under key -1
                                // gets a header without a title.
                                if(isTask) {
                                    task.setTitle(mContext.getString(EventUtil.getPriorityString(((Task) item).getPriority())));
                                }
                                break;
                            case 3:
                                task.setTitle(TextUtils.isEmpty(item.getTitle()) ? "" :
                                        item.getTitle().toUpperCase(Locale.getDefault()).substring(0, 1));
                                break;
                        }
                    } else {
                        setHeaderItemDate(item, task, calendar, mJulianToday);
                    }

                    task.setFlagBoolean1(true);
                    // Inserting at i moves the current item to i + 1, which the loop visits next
                    // with an equal key, so it gets no second header. For example, A (day 5), B
                    // (day 5), C (day 6) become header 5, A, B, header 6, C.
                    items.add(Math.min(i, items.size()), task);
                }
                lastSection = viewHeaderId;
            }
        }
    }

    /**
     * Today gets begin 0 and the localized "today" title, which makes getHeaderViewAt show the
     * current week number. Tomorrow keeps the item's begin and gets "tomorrow". Undated items get
     * begin 0, "no due date" and start Long.MAX_VALUE. Any other day gets a month-day title with
     * the long weekday name as its description.
     */
    private void setHeaderItemDate(BaseItem item, Task task, Calendar calendar, int startDay) {
        if(item.getStartDay() == startDay) {
            task.setBegin(0);
            task.setTitle(mContext.getString(com.android.calendar.R.string.today));
        } else if(item.getStartDay() == startDay + 1) {
            task.setBegin(item.getBegin());
            task.setTitle(mContext.getString(com.android.calendar.R.string.tomorrow));
        } else if(item.getDtstart() == Long.MAX_VALUE) {
            task.setBegin(0);
            task.setTitle(mContext.getString(R.string.no_due_date));
            task.setDtstart(Long.MAX_VALUE);
        } else {
            task.setBegin(item.getBegin());
            String timeZone = DateTimeUtil.formatMonthDay(mContext, item.getBegin(), item.isAllDay() ? TimeZone.getTimeZone("UTC") :
                    item.getFakeTimes() ? TimeZone.getTimeZone(item.getTimeZone()) :
                            TimeZone.getDefault(), mCurrentYear, false);
            String weekday = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
            task.setTitle(timeZone);
            task.setDescription(weekday);
        }
    }
}
