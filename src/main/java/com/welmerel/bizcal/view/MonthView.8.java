package com.welmerel.bizcal.view;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.welmerel.Weather;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.WeatherUtil;
import com.dftsoft.fopz.app.R;
import java.util.Calendar;
import java.util.List;

public class MonthView extends View implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, View.OnTouchListener {

    private float mTranslateY = 0;
    protected long mStartDay;
    private boolean mLastVerticalScrollToTop;
    private Paint mPaintText = new Paint();

    private int mCurrentMonth;
    private int mCurrentYear;
    private long mCurrentMonthStartDay;
    private long mLastMonthChange;

    private RunScrollerVertical mRunScrollerVertical = new RunScrollerVertical();
    private Calendar mCalendarScroller = Calendar.getInstance();

    private boolean mFlingActive = false;
    private boolean mFastScroll = false;
    private boolean mManualScrollActive = false;
    private int mNextMonth;
    protected boolean mComputePositions = false;
    private boolean mBarMode;
    private boolean mMultiDaySelectionActive = false;
    private int mMultiDaySelectionStartCell;
    private int mMultiDaySelectionEndCell;
    private int mJulianEventCreationDay = -1;
    private boolean mDatePickerActive = false;
    private int mDatePickerStartDay;
    private int mDatePickerEndDay;
    private int mDatePickerDragMode = 0;
    protected boolean mDisableVerticalScrolling = false;

    protected Context mContext;
    protected int mHeight;
    protected int mWidth;
    protected float mHeightPerDay;
    protected float mWidthPerDay;
    protected float mBarsPixelPerMinute;
    protected Weather mCurrentWeather;
    protected Weather[] mWeather;

    private OnMonthViewChangedListener mMonthViewChangedListener;
    private OnMultiDaysSelectedListener mOnMultiDaysSelectedListener;
    private OnMultiSingleDaysSelectedListener mOnMultiSingleDaysSelectedListener;
    private LoadRequestListener mLoadRequestListener;

    private int mLoadedStartDay, mEventListSize, mJulianToday;
    private BaseItem[] mMoveEvents;
    private List<BaseItem> mEventList;
    private StaticLayout[] mLayouts;
    private boolean mRightToLeftLayout;
    protected boolean mShowDayNumberOnTop;
    private float mDayNumberPositionVertical;
    protected float mPaddingDayNumber, mDayNumberHeight, mDayNumberWidth, mPaddingWeekNumber;
    private float mFlingMinDistanceY, mFlingMinVelocityY, mFastFlingMinDistanceY, mFastFlingMinVelocityY, mBarsEventMinHeight;
    protected boolean mStartWithCurrentWeek;

    private boolean mAdjustEventTextColor, mEventTextColorAlwaysBlack;

    //------------------------------------------------------------
    private boolean drawWeather(Canvas canvas, int row, int column, int julianDay) {
        boolean emoticonNotificationDrawn = false;
        // mWeather is indexed by days from today, so it needs at least 8 entries, for today
        // through today + 7.
        if (julianDay >= mJulianToday && julianDay <= mJulianToday + 7 && mCurrentWeather != null && mWeather != null) {
            boolean isToday = julianDay == mJulianToday;
            Weather weather = mWeather[julianDay - mJulianToday];
            if ((weather != null && weather.getCondition() != null && ((isToday && weather.getTemp() != null) || (!isToday && weather.getMinTemp() != null && weather.getMaxTemp() != null))) || (isToday && weather != null && mCurrentWeather != null && mCurrentWeather.getCondition() != null && mCurrentWeather.getTemp() != null)) {
                // Today's entry in mWeather is overwritten, so the fresh current reading persists
                // for later draws.
                if (isToday) { //replace weather condition with fresh info
                    weather.setCondition(mCurrentWeather.getCondition());
                    weather.setTemp(mCurrentWeather.getTemp());
                }
                Drawable emoticon;
                if (mContext instanceof BaseActivity && ((BaseActivity) mContext).mScreenshotMode) {
                    emoticon = ContextCompat.getDrawable(mContext, R.drawable.ill_weather_clear_day);
                } else {
                    emoticon = ContextCompat.getDrawable(mContext, WeatherUtil.getWeatherResource(weather.getCondition(), !isToday));
                }
                if (emoticon != null) {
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
                        // The emoticon moves one more number width plus padding away only when the
                        // cell is wider than three number widths, one number height, two paddings
                        // and the week-number padding; in a narrower cell it stays put and the
                        // method reports true.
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
        // True in bar mode whenever an emoticon was drawn, and in the other mode only when the
        // cell was too narrow for the shifted position.
        return emoticonNotificationDrawn;
    }

    //------------------------------------------------------------
    private int getEmoticonForDay(List<BaseItem> eventList, int position, int daysForEvent) {
        boolean multiDayComplexEventsMode = Settings.Month.getMonthEventsOverMidnight(mContext);
        // For today: the first timed item that hasn't begun wins, else the last all-day item, else
        // 0. position must be a valid index.
        if (mJulianToday == eventList.get(position).getStartDay()) {
            int itemPos = 0;
            int emoticon = 0;
            int allDayPos = -1;
            while (eventList.size() > position + itemPos && eventList.get(position + itemPos).getStartDay() <= mJulianToday) {
                BaseItem item = eventList.get(position + itemPos);

                boolean isEndDayEventDuplicate;
                // In events-over-midnight mode, the next-day copy of an event that ends before its
                // original start minute is skipped, so an overnight event gives its emoticon only
                // to the day it starts.
                if (multiDayComplexEventsMode && item.isMultiDayDuplicate() && item.getStartDay() - 1 == item.getMultiDayOriginalStartDay() && item.getEndMinute() < item.getMultiDayOriginalStartMinute()) {
                    isEndDayEventDuplicate = true;
                } else {
                    isEndDayEventDuplicate = false;
                }

                // Tasks whose isStatus() is true never give an emoticon.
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

        // For other days, only the next daysForEvent items are checked, and only one starting
        // after today counts.
        for (int i = 0; i < daysForEvent; i++) {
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
        // Layouts are cached per list position; the cache is rebuilt in setEvents. Returns null
        // for a position out of range or null text.
        if (position < 0 || position >= mLayouts.length || text == null) {
            return null;
        }

        if (mLayouts[position] == null) {
            try {
                // Text is cut to what fits in width as measured by mPaintText, not by the paint
                // passed in.
                int len = mPaintText.breakText(text, true, width, null);
                len = Math.min(text.length(), len);
                text = text.substring(0, len);

                if (mRightToLeftLayout) {
                    // U+200F, the right-to-left mark, makes StaticLayout resolve the paragraph
                    // direction as right to left.
                    text = "\u200f" + text;
                }

                // The -3 spacing adds tightens lines by 3 px.
                mLayouts[position] = new StaticLayout(text, 0, text.length(), paint, width,
                        Layout.Alignment.ALIGN_NORMAL, 1f, -3, true, null, width);
            } catch (IllegalArgumentException e) {
                // A failed layout leaves the slot null, so the next call tries again.
                mLayouts[position] = null;
            }
        }

        return mLayouts[position];
    }

    //------------------------------------------------------------
    private void setTextPaintTextColor(BaseItem item, TextPaint textPaint) {

        // Always-black takes priority over the per-item adjustment; white is the default.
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
        for (int i = 0; i < daysForEvent; i++) {
            // TextUtils.equals treats two nulls as equal, so a null itemId matches an empty slot.
            if (TextUtils.equals(allDayEventSlots[position][i], itemId)) {
                return true;
            }
        }
        return false;
    }

    //------------------------------------------------------------
    public static int getDaysForEvent(BaseItem item) {
        // Timed items count end minus start, all-day items inclusively: days 100 to 102 give 2
        // timed or 3 all-day.
        if (!item.isAllDay()) {
            return item.getEndDay() - item.getStartDay();
        } else {
            return item.getEndDay() - item.getStartDay() + 1;
        }
    }

    //------------------------------------------------------------
    public static int getNumberOfHiddenDaysBetween(int firstDayOfWeek, int daysForEvent, int begin, boolean hideSaturday, boolean hideSunday) {
        int numberOfHiddenDays = 0;
        // Wraps into 1..7 only once, so begin + firstDayOfWeek must be at most 14.
        begin = begin + firstDayOfWeek;
        if (begin > 7) begin -= 7;

        // Saturday and Sunday are each counted at most once, only when their hide flag is false.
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
        // Slots from the day after begin are filled, clipped to the 7-day row: begin 5 with 4 days
        // fills only day 6.
        for (int i = begin + 1; i < begin + daysForEvent && i < 7; i++) {
            allDayEventSlots[i][eventIndexInDayList] = item.getId();
        }
    }

    //------------------------------------------------------------
    private boolean eventIsMoveEvent(String eventId) {
        // mMoveEvents must not be null; items with a null id never match.
        for (BaseItem item : mMoveEvents) {
            if (item.getId() != null && item.getId().equals(eventId)) {
                return true;
            }
        }
        return false;
    }

    //------------------------------------------------------------
    public void setEvents(List<BaseItem> eventList) {
        mEventList = eventList;
        mEventListSize = eventList != null ? eventList.size() : 0;

        // Before layout gives a pixel-per-minute value, positions are deferred, since computing
        // them would divide by zero.
        if (mBarsPixelPerMinute == 0) {
            mComputePositions = true;
        } else {
            computeEventPositions();
        }

        if (mJulianEventCreationDay != -1 && eventsExistingForJulianDay(mJulianEventCreationDay)) {
            mJulianEventCreationDay = -1;
        }

        // One spare layout slot beyond the list size; the old cache is dropped because positions
        // may now hold other items.
        mLayouts = new StaticLayout[mEventListSize + 1];
        // Redraws are skipped during a fling, which invalidates as it runs.
        if (!mFlingActive) {
            invalidate();
        }
    }

    //------------------------------------------------------------
    protected void computeEventPositions() {
        // Minimum bar height converted from pixels to milliseconds: 30 px at 1 px per minute is 30
        // * 60 * 1000 = 1,800,000 ms.
        EventUtil.computePositions(mEventList, Math.round(mBarsEventMinHeight / mBarsPixelPerMinute * 60 * 1000), false, true);
        mComputePositions = false;
    }

    //------------------------------------------------------------
    public void scrollToDate(long milliseconds) {
        Calendar today = Calendar.getInstance();
        int currentWeekDay = today.get(Calendar.DAY_OF_MONTH);
        int currentMonth = today.get(Calendar.MONTH);
        int currentYear = today.get(Calendar.YEAR);

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(milliseconds);

        // Only a target in today's month and year with start-with-current-week on is scrolled to
        // today's week; everything else goes to day 1 of its month.
        boolean scrollToFirstWeekOfMonth = c.get(Calendar.MONTH) != currentMonth || c.get(Calendar.YEAR) != currentYear || !mStartWithCurrentWeek;

        if (!scrollToFirstWeekOfMonth) {
            c.set(Calendar.DAY_OF_MONTH, currentWeekDay);
        } else {
            c.set(Calendar.DAY_OF_MONTH, 1);
        }

        Calendar startDayCalendar = Calendar.getInstance();
        startDayCalendar.setTimeInMillis(mStartDay);

        long diff = Math.abs(c.getTimeInMillis() - startDayCalendar.getTimeInMillis());
        // 15552000000 ms is 180 days; beyond that the view jumps without animation, otherwise it
        // animates at five screen heights of velocity.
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
        checkForCurrentMonth(mStartDay, true, false);
    }

    //------------------------------------------------------------
    private void checkForCurrentMonth(long day, boolean forceEvent, boolean notifyWeekChanged) {
        Calendar c = Calendar.getInstance();
        int currentMonth = c.get(Calendar.MONTH);
        int currentYear = c.get(Calendar.YEAR);

        c.setTimeInMillis(day);
        int julianDay = DateTimeUtil.getJulianDay(c);

        // Today counts as visible if it falls within the 42 days, six weeks, shown from the start
        // day.
        boolean isFirstWeek = mJulianToday >= julianDay && mJulianToday < julianDay + 6 * 7;
        // If fewer than 21 days of the month remain from the first shown day, the view is labeled
        // with the next month. Example: start on the 15th of a 31-day month gives 31 - 15 + 1 =
        // 17, so the next month.
        boolean otherMonthInMonthMode = c.getActualMaximum(Calendar.DAY_OF_MONTH) - c.get(Calendar.DAY_OF_MONTH) + 1 < 21;
        if (otherMonthInMonthMode) {
            c.add(Calendar.MONTH, 1);
        }

        // With start-with-current-week on and today visible, the label stays on today's month
        // whatever the rows show.
        int newMonth = isFirstWeek && mStartWithCurrentWeek ? currentMonth : c.get(Calendar.MONTH);
        int newYear = isFirstWeek && mStartWithCurrentWeek ? currentYear : c.get(Calendar.YEAR);

        if (forceEvent || mCurrentMonth != newMonth || mCurrentYear != newYear) {
            // onFling reads this time to tell whether a swipe has already changed the month.
            mLastMonthChange = System.currentTimeMillis();
            mCurrentMonth = newMonth;
            mCurrentYear = newYear;

            c.set(Calendar.DAY_OF_MONTH, 1);
            if (mMonthViewChangedListener != null) {
                // For the current month the listener gets today at midnight, otherwise day 1 of
                // the shown month.
                if (mCurrentMonth == currentMonth && mCurrentYear == currentYear) {
                    mMonthViewChangedListener.onMonthChanged(DateTimeUtil.setToMidnight(Calendar.getInstance()));
                } else {
                    mMonthViewChangedListener.onMonthChanged(c);
                }
            }
            mCurrentMonthStartDay = getStartDayForMonth(c);
        }

        if (notifyWeekChanged && mMonthViewChangedListener != null) {
            mMonthViewChangedListener.onFirstWeekChanged(julianDay, isFirstWeek);
        }
    }

    //------------------------------------------------------------
    private void checkEventLoading(int julianDay, boolean forceEvent) {
        // Reloads once the view has moved 28 days or more from the last load, requesting 49 days
        // back to 98 days ahead with an inner range of the next 49 days. mLoadRequestListener must
        // be set.
        if (forceEvent || Math.abs(julianDay - mLoadedStartDay) >= 28) {
            mLoadedStartDay = julianDay;
            mLoadRequestListener.onLoadRequest(julianDay - 7 * 7, julianDay + 14 * 7, julianDay, julianDay + 7 * 7);
        }
    }

    //------------------------------------------------------------
    // animated scrolling to the start of the month or to the week of the given date
    private void scrollToMonth(Calendar targetDate, float velocity, boolean firstDayShouldBeToday) {
        if (!firstDayShouldBeToday) {
            // targetDate is changed in place.
            targetDate.setTimeInMillis(getStartDayForMonth(targetDate));
        } else {
            targetDate.setTimeInMillis(getFirstDayOfCurrentWeek(targetDate));
        }

        Calendar currentDate = Calendar.getInstance();
        currentDate.setTimeInMillis(mStartDay);

        int dayDiff;
        if (targetDate.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR)) {
            dayDiff = targetDate.get(Calendar.DAY_OF_YEAR) - currentDate.get(Calendar.DAY_OF_YEAR);
        } else if (currentDate.before(targetDate)) {
            dayDiff = (currentDate.getActualMaximum(Calendar.DAY_OF_YEAR) - currentDate.get(Calendar.DAY_OF_YEAR)) + targetDate.get(Calendar.DAY_OF_YEAR);
        } else {
            dayDiff = -((targetDate.getActualMaximum(Calendar.DAY_OF_YEAR) - targetDate.get(Calendar.DAY_OF_YEAR)) + currentDate.get(Calendar.DAY_OF_YEAR));
        }
        // Integer division keeps whole weeks only, e.g. a dayDiff of 13 gives one row; the current
        // partial offset is then subtracted.
        float distance = dayDiff / 7 * mHeightPerDay;
        distance -= mTranslateY;

        mRunScrollerVertical.init(distance, velocity, false, false);
        post(mRunScrollerVertical);
    }

    //------------------------------------------------------------
    private void initFreeFling(float velocity) {
        mRunScrollerVertical.init(0, velocity, true, false);
        post(mRunScrollerVertical);
    }

    //------------------------------------------------------------
    private void snapToWeek() {
        float percentage = 0.25f;
        // After a scroll toward the top a quarter row is enough to snap forward; otherwise three
        // quarters is needed.
        float threshold = mLastVerticalScrollToTop ? mHeightPerDay * percentage : mHeightPerDay * (3 * percentage);
        if (mTranslateY > threshold) {
            // The velocity is five times the remaining distance, pointing back toward the snap
            // target.
            mRunScrollerVertical.init(mHeightPerDay - mTranslateY, -(mHeightPerDay - mTranslateY) * 5, false, true);
        } else {
            mRunScrollerVertical.init(-mTranslateY, mTranslateY * 5, false, true);
        }
        post(mRunScrollerVertical);
    }

    //------------------------------------------------------------
    private void setNextMonth(int nextMonth) {
        mNextMonth = nextMonth;
        // Wraps only one step, so the argument must be within -1..12.
        if (mNextMonth < 0) {
            mNextMonth = 11;
        } else if (mNextMonth > 11) {
            mNextMonth = 0;
        }
    }

    //------------------------------------------------------------
    private void scrollVertically(float distanceY, boolean backToNormalWeek) {
        mLastVerticalScrollToTop = distanceY > 0;
        mTranslateY += distanceY;

        if (backToNormalWeek) {
            // While settling, offsets within 1 px of a row edge snap onto it so rounding can't
            // leave a sliver.
            if (mTranslateY < 1) {
                mTranslateY = 0;
            } else if (Math.abs(mTranslateY - mHeightPerDay) < 1) {
                mTranslateY = mHeightPerDay;
            }
        }

        mCalendarScroller.setTimeInMillis(mStartDay);
        // mHeightPerDay must be above zero here: with a zero row height and a non-negative offset
        // this loop never ends. The two loops fold mTranslateY into [0, mHeightPerDay) and move
        // the start day one week per folded row.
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

        checkForCurrentMonth(mStartDay, false, startDayChanged && mStartWithCurrentWeek);

        // mNextMonth is the month coming into view beside the current one.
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
        if (mFlingActive) {
            return false;
        }

        boolean horizontallyAligned = Math.abs(e1.getX() - e2.getX()) > Math.abs(e1.getY() - e2.getY());

        if (mDatePickerDragMode != 0) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(mStartDay);

            if (mDatePickerDragMode == 1) {
                int julianDay = DateTimeUtil.getJulianDay(c) + getDraggedCellNumber(e2.getX(), e2.getY(), false);
                // Drag mode 1 moves the range start and mode 2 the end; neither may cross the
                // other.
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
            resetActiveDay();
            mMultiDaySelectionEndCell = getCellNumber(e2.getX(), e2.getY());
            if (mMultiDaySelectionStartCell != mMultiDaySelectionEndCell) {
                mMultiDaySelectionActive = true;
                if (mOnMultiDaysSelectedListener != null) {
                    // A selection spanning 14 cells or more is dropped unless the date picker is
                    // active.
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
        // Always false, so the gesture is never reported as consumed.
        return false;
    }

    //------------------------------------------------------------
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // This goes on unless a fling and a multi-day selection are both active.
        if (!mFlingActive || !mMultiDaySelectionActive) {
            if (mDisableVerticalScrolling) {
                return false;
            }

            // A long fast swipe scrolls freely; a shorter one moves by whole months.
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

                Calendar calendar = Calendar.getInstance();
                // Day 1 is set before month and year so the calendar can't overflow on the current
                // day, e.g. the 31st rolling a February target into March.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.MONTH, mCurrentMonth);
                calendar.set(Calendar.YEAR, mCurrentYear);

                // If the month label changed within the last 500 ms, the swipe has already reached
                // the new month, so only its start is targeted; otherwise it jumps one more month
                // in the fling direction.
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

}
