package com.welmerel.bizcal.view;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.View;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Month grid view. The method shown draws one day cell's items, bars, icons and the "+N" overflow
 * marker.
 */
public class MonthView extends View implements GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener, View.OnTouchListener {

    protected Context mContext;
    private float mTranslateY = 0;

    private Paint mPaintAdditionalEvents = new Paint();
    private Paint mPaintBars = new Paint();
    private TextPaint mPaintColoredText = new TextPaint();
    private Rect mBounds = new Rect();
    protected Calendar mCalendarDraw = Calendar.getInstance();
    private Rect mRect = new Rect();
    private SparseArray<Drawable> mEmoticons = new SparseArray<>();
    private boolean mRightToLeftLayout;
    private boolean mUseEasternArabicDigits;
    private int mColorAdditionalEventsDefault;
    private boolean mShowTimes;
    protected boolean mShowDayNumberOnTop;
    protected float mPaddingDayNumber;
    protected float mPaddingDayNumberText;
    protected float mPaddingTextLeftRight;
    protected float mPaddingTextTop;
    private float mPaddingCake;
    private int mWeekStartDay;
    protected float mDayNumberHeight;
    private float mAdditionalEventsHeight;
    private float mFontSpaceReduction;
    protected float mTextFontSpacing;
    private float mTextSpacingTopBottom;

    protected int mEventsPerCell;
    protected int mDaysPerRow;

    protected float mWidthPerDay;
    protected float mHeightPerDay;

    private String[][] mAllDaySlots;
    protected float mWidthForEvents;
    protected float mWidthForTasks;
    private int mJulianToday;

    private boolean mShowSaturday;
    private boolean mShowSunday;

    protected Drawable mTaskActiveCheckboxBlack;
    private Drawable mTaskInactiveCheckboxBlack;
    private Drawable mTaskActiveCheckboxWhite;
    private Drawable mTaskInactiveCheckboxWhite;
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
    private int mFadePastEventsAlpha;
    private boolean mTimeFormat24Hours;
    private SimpleDateFormat mDateFormatHoursMinutes;
    private SimpleDateFormat mDateFormatOnlyHours;
    private String mAmString;
    private String mPmString;

    private List<BaseItem> mEventList;

    /**
     * Draws items startFromEvent..lastEvent of mEventList into one day cell. Timed items become
     * text lines and long or all-day items become coloured bars. week indexes mAllDaySlots, the
     * per-week slot reservations of multi-day bars. When emoticons are on, startFromEvent must be
     * a valid index.
     */
    private void drawEventsForDayAsText(Canvas canvas, int row, int week, int day, int startFromEvent,
                                        int lastEvent) {
        final boolean multiDayEventsIntoInfoMode = Settings.Month.getMonthEventsOverMidnight(mContext);

        // Range is inclusive, so items 3..7 give 5. If lastEvent < startFromEvent, no lines are
        // drawn.
        int maxEvents = lastEvent - startFromEvent + 1;

        // Never draw more lines than a cell holds, even if more items fall on this day.
        int events = Math.min(maxEvents, mEventsPerCell);
        int currDay = day;

        // In right-to-left layout the column is mirrored: with 7 days per row, day 0 is drawn in
        // column 6. currDay is used for x positions in RTL; day stays for LTR x and slot logic.
        if (mRightToLeftLayout) {
            currDay = mDaysPerRow - 1 - currDay;
        }

        // Row top in canvas coordinates, shifted by the vertical scroll offset mTranslateY.
        final float top = mHeightPerDay * row - mTranslateY;
        float dayNumberTextMargin = 0;

        // Lines start below the day number only when it is shown on top.
        if(mShowDayNumberOnTop) {
            dayNumberTextMargin = mDayNumberHeight + mPaddingDayNumber + mPaddingDayNumberText;
        }

        // Only for days from today on, judged by the first item's start day. If any item would
        // show an emoticon, the bottom-right corner is kept free for the day emoticon drawn after
        // the loop.
        if(mDrawEmoticons && mEventList.get(startFromEvent).getStartDay() >= mJulianToday) {
            boolean foundEmoticon = false;
            for(int i = startFromEvent; i <= lastEvent; i++) {

                BaseItem event = mEventList.get(i);

                // A duplicate one day after its original that ends earlier in the day than the
                // original started crossed midnight only briefly. While the setting read above is
                // on, such a copy is neither drawn nor counted here.
                final boolean multiDayOverMidnightDrawn = multiDayEventsIntoInfoMode
                        && event.isMultiDayDuplicate()
                        && (event.getStartDay() - 1) == event.getMultiDayOriginalStartDay()
                        && event.getEndMinute() < event.getMultiDayOriginalStartMinute();

                if ((event instanceof Event && !multiDayOverMidnightDrawn && ((Event) event).getEmoticon() != 0) ||
                        (event instanceof Task && ((Task) event).getEmoticon() != 0 && !((Task)event).isStatus()
                                && (event.getBegin() > System.currentTimeMillis() || event.isAllDay()))) {
                    foundEmoticon = true;
                    break;
                }
            }

            if(foundEmoticon) {
                float availableHeightForText = mHeightPerDay - mDayNumberHeight - mPaddingDayNumber;

                //Emoticon is drawn on the bottom right, text of the last event should be drawn a little higher
                if(mShowDayNumberOnTop) {
                    availableHeightForText -= mPaddingDayNumberText;
                }
                availableHeightForText -= mEmoticonCornerSize;


                // Lines that fit above the corner emoticon, e.g. 100 px available / 24 px spacing
                // = floor(4.16) = 4. Negative space yields 0. This result replaces the
                // mEventsPerCell cap set above rather than being combined with it.
                int maxTextHeight = (int) Math.max(0, Math.floor(availableHeightForText / mTextFontSpacing));

                events = Math.min(maxEvents, maxTextHeight);
            }
        }

        // drawedEvents counts vertical slots used, including ones skipped for bars. i counts list
        // items. The loop stops when slots reach the limit or items run out, so the two can drift
        // apart.
        int drawedEvents = 0;
        int i = 0;
        while (drawedEvents < events) {
            int pos = i + startFromEvent;
            if (pos > lastEvent) {
                break;
            }
            // Slot already taken by a multi-day bar: the same event is tried in the next slot
            if (mAllDaySlots[week][drawedEvents] != null) {
                drawedEvents++;
                continue;
            }

            BaseItem item = mEventList.get(pos);
            // Items drawn as all-day become bars; the rest become a text line.
            final boolean eventToLong = item.drawAsAllDay();

            if (!eventToLong) {
                final boolean multiDayOverMidnightDrawn = multiDayEventsIntoInfoMode
                        && item.isMultiDayDuplicate()
                        && (item.getStartDay() - 1) == item.getMultiDayOriginalStartDay()
                        && item.getEndMinute() < item.getMultiDayOriginalStartMinute();

                // Skipped over-midnight copies take no slot, but i still advances below.
                if (!multiDayOverMidnightDrawn) {
                    // Faded past items use their own colour with alpha instead of the text colour
                    // for blank background.
                    if (mFadePastEvents && EventUtil.eventIsInPast(item, mContext)) {
                        int alpha = ColorUtils.setAlphaComponent(item.getColor(), mFadePastEventsAlpha);
                        mPaintColoredText.setColor(alpha);
                    } else {
                        mPaintColoredText.setColor(item.getTextColorOnBlankBg());
                    }

                    String textToDraw = "";

                    // Times are shown only on an item's first day, not on its multi-day copies.
                    if (mShowTimes && !item.isMultiDayDuplicate()) {
                        int start = item.getStartMinute();
                        SimpleDateFormat dateFormat = mDateFormatHoursMinutes;
                        // Whole hours use the hour-only format: minute 540 prints as the hour
                        // alone, while 570 also shows minutes.
                        if(start % 60 == 0) {
                            dateFormat = mDateFormatOnlyHours;
                        }

                        String timePrefix = DateTimeUtil.getTimeAsText(start, mCalendarDraw, dateFormat, !mTimeFormat24Hours);
                        // In 12-hour mode a trailing am/pm marker loses exactly one character,
                        // whatever the marker's length.
                        if(!mTimeFormat24Hours) {
                            if(timePrefix.endsWith(mAmString) || timePrefix.endsWith(mPmString)) {
                                timePrefix = timePrefix.substring(0, timePrefix.length() - 1);
                            }
                        }
                        textToDraw += timePrefix + " ";
                    }

                    textToDraw += item.getEventTitleOrNoTitle(mContext);
                    boolean isTask = item instanceof Task;
                    // Tasks get mWidthForTasks, minus cake size and padding when an emoticon
                    // precedes the title. Events get mWidthForEvents.
                    StaticLayout textLayout = getItemLayout(textToDraw, pos, mPaintColoredText,
                            (int) (isTask ? ((mDrawEmoticonsBeforeTitle && ((Task) item).getEmoticon() != 0)
                                                    ? (mWidthForTasks - (mCakeSize + mPaddingCake)) : mWidthForTasks)
                                                : mWidthForEvents));
                    // Only shrinks for Event emoticons. Task text is clipped to mWidthForTasks
                    // further down.
                    float widthForText = mWidthForEvents;

                    if (textLayout != null) {

                        float left = mWidthPerDay * currDay + mPaddingTextLeftRight;
                        // Vertical position of slot drawedEvents within the cell.
                        final float defaultTop = top + dayNumberTextMargin + mTextFontSpacing * drawedEvents - mPaddingTextTop;

                        int emoticonInt = 0;

                        if(mDrawEmoticonsBeforeTitle) {
                            if (item instanceof Event) {
                                emoticonInt = ((Event) item).getEmoticon();
                            } else if (isTask) {
                                emoticonInt = ((Task) item).getEmoticon();
                            }
                        }

                        // Drawables are cached per resource id in mEmoticons and the same instance
                        // is reused for every item with that id. So setBounds must run again right
                        // before each draw.
                        if(emoticonInt != 0) {
                            //Draw event's specific emoticon
                            Drawable dr;
                            if(mEmoticons.indexOfKey(emoticonInt) >= 0) {
                                dr = mEmoticons.get(emoticonInt);
                            } else {
                                dr = ContextCompat.getDrawable(mContext, emoticonInt);
                            }

                            // Centres the icon on the text line; mCakeSize / 2 is integer
                            // division.
                            int emoticonTop = (int) (defaultTop + (mTextFontSpacing + mTextSpacingTopBottom) / 2 - mCakeSize / 2);

                            if(item instanceof Event) {
                                if (mRightToLeftLayout) {
                                    dr.setBounds((int) (mWidthPerDay + left - mCakeSize + mPaddingCake - mPaddingTextLeftRight * 2),
                                            emoticonTop,
                                            (int) (mWidthPerDay + left + mPaddingCake - mPaddingTextLeftRight * 2),
                                            emoticonTop + mCakeSize);
                                } else {
                                    dr.setBounds((int) (left - mPaddingCake),
                                            emoticonTop,
                                            (int) (left + mCakeSize - mPaddingCake),
                                            emoticonTop + mCakeSize);
                                }

                                if (mEmoticons.indexOfKey(emoticonInt) < 0) {
                                    mEmoticons.put(emoticonInt, dr);
                                }

                                dr.draw(canvas);

                                // In RTL the icon sits at the cell's right edge and the text start
                                // stays put. The text width shrinks in both directions.
                                if(!mRightToLeftLayout) {
                                    left += mDrawableSize + mPaddingTextLeftRight;
                                }
                                widthForText -= (mDrawableSize + mPaddingTextLeftRight);
                            } else if(isTask) {
                                Drawable checkboxDrawable;
                                if (((Task) item).isStatus()) {
                                    checkboxDrawable = mTaskActiveCheckboxWhite;
                                } else {
                                    checkboxDrawable = mTaskInactiveCheckboxWhite;
                                }

                                if (mFadePastEvents && EventUtil.eventIsInPast(item, mContext)) {
                                    // Each task draw builds a new tinted bitmap from the white
                                    // checkbox, coloured like the text and faded with the same
                                    // alpha as past text.
                                    checkboxDrawable = new BitmapDrawable(getResources(), Util.colorizeDrawable(checkboxDrawable, ColorUtils.setAlphaComponent(item.getTextColorOnBlankBg(), mFadePastEventsAlpha), 0, 0));
                                } else {
                                    checkboxDrawable = new BitmapDrawable(getResources(), Util.colorizeDrawable(checkboxDrawable, item.getTextColorOnBlankBg(), 0, 0));
                                }

                                int taskTop = (int) (defaultTop + (mTextFontSpacing + mTextSpacingTopBottom) / 2 - mCakeSize / 2);

                                if(mRightToLeftLayout) {
                                    checkboxDrawable.setBounds(Math.round(mWidthPerDay + left - mDrawableSize - mPaddingTextLeftRight * 2.0f),
                                            taskTop,
                                            Math.round(mWidthPerDay + left - mPaddingTextLeftRight * 2.0f),
                                            taskTop + mDrawableSize);
                                } else {
                                    checkboxDrawable.setBounds((int) left,
                                            taskTop,
                                            (int) (left + mDrawableSize),
                                            taskTop + mDrawableSize);
                                }

                                checkboxDrawable.draw(canvas);

                                if (!mRightToLeftLayout) {
                                    left += mDrawableSize + mPaddingTextLeftRight;
                                }

                                // In RTL the emoticon goes left of the checkbox, hence the extra
                                // mDrawableSize. In LTR left has already moved past the checkbox.
                                if (mRightToLeftLayout) {
                                    dr.setBounds((int) (mWidthPerDay + left - mCakeSize - mPaddingTextLeftRight * 2.0f - mPaddingCake - mDrawableSize),
                                            taskTop,
                                            (int) (mWidthPerDay + left - mPaddingTextLeftRight * 2.0f - mPaddingCake - mDrawableSize),
                                            taskTop + mCakeSize);
                                } else {
                                    dr.setBounds((int) left,
                                            taskTop,
                                            (int) (left + mCakeSize),
                                            taskTop + mCakeSize);
                                }

                                if (mEmoticons.indexOfKey(emoticonInt) < 0) {
                                    mEmoticons.put(emoticonInt, dr);
                                }

                                dr.draw(canvas);

                                if (!mRightToLeftLayout) {
                                    left += (mCakeSize + mPaddingCake);
                                }
                            }

                        } else if(isTask) {
                            Drawable checkboxDrawable;
                            if (((Task) item).isStatus()) {
                                checkboxDrawable = mTaskActiveCheckboxWhite;
                            } else {
                                checkboxDrawable = mTaskInactiveCheckboxWhite;
                            }

                            if (mFadePastEvents && EventUtil.eventIsInPast(item, mContext)) {
                                checkboxDrawable = new BitmapDrawable(getResources(), Util.colorizeDrawable(checkboxDrawable, ColorUtils.setAlphaComponent(item.getTextColorOnBlankBg(), mFadePastEventsAlpha), 0, 0));
                            } else {
                                checkboxDrawable = new BitmapDrawable(getResources(), Util.colorizeDrawable(checkboxDrawable, item.getTextColorOnBlankBg(), 0, 0));
                            }

                            int taskTop = (int) (defaultTop + (mTextFontSpacing + mTextSpacingTopBottom) / 2 - mDrawableSize / 2);

                            if (mRightToLeftLayout) {
                                checkboxDrawable.setBounds(Math.round(mWidthPerDay + left - mDrawableSize - mPaddingTextLeftRight * 2.0f),
                                        taskTop,
                                        Math.round(mWidthPerDay + left - mPaddingTextLeftRight * 2.0f),
                                        taskTop + mDrawableSize);
                            } else {
                                checkboxDrawable.setBounds((int) left,
                                        taskTop,
                                        (int) (left + mDrawableSize),
                                        taskTop + mDrawableSize);
                            }

                            checkboxDrawable.draw(canvas);

                            if (!mRightToLeftLayout) {
                                left += mDrawableSize + mPaddingTextLeftRight;
                            }
                        }

                        // Clipping limits the title to one line of the available width. restore()
                        // must follow so later drawing is not clipped too.
                        canvas.save();
                        canvas.translate(left, defaultTop - mTextSpacingTopBottom / 2 - mPaddingTextTop);

                        mRect.left = 0;
                        mRect.top = 0;
                        mRect.right = (int) (isTask ? mWidthForTasks : widthForText);
                        mRect.bottom = (int) (mTextFontSpacing + mTextSpacingTopBottom + mFontSpaceReduction);

                        canvas.clipRect(mRect);
                        textLayout.draw(canvas);
                        canvas.restore();
                    }
                    // The slot is counted even when getItemLayout returned null and nothing was
                    // drawn.
                    drawedEvents++;
                }

            } else {
                // The bar is drawn when this is the first column of the row, or the item is not a
                // multi-day duplicate, or it is not yet in this week's slots. Since && binds
                // tighter than ||, the middle test is (timed, not Exchange all-day, starting the
                // day after its original) || not already drawn. When the whole test fails, nothing
                // is drawn and no slot is used.
                if (day == 0 || !item.isMultiDayDuplicate() || (
                        !item.isAllDay()
                                && !item.isExchangeAllDay()
                                && item.getMultiDayOriginalStartDay() == (item.getStartDay() - 1)
                                || !eventAlreadyDrawn(week, item.getId(), mEventsPerCell, mAllDaySlots))) {

                    int daysForEvent = getDaysForEvent(item);

                    float plusSpacingForLeft = 0, minusSpacingForRight = 0;

                    // All-day bars are inset half a pixel on the end side so neighbouring bars do
                    // not touch. The start side is always inset by 0.5.
                    if (item.isAllDay() || item.isExchangeAllDay()) {
                        plusSpacingForLeft = 0.5f;
                        minusSpacingForRight = 0.5f;
                    }

                    if (daysForEvent > 1) {
                        // Slots are reserved before daysForEvent is cut for hidden weekend days
                        // and clamped to the row, so the reservation uses the full day count. The
                        // later days of this week then skip this slot in the check above.
                        fillAllDaySlots(mAllDaySlots, week, daysForEvent, drawedEvents, item);
                    }

                    // Hidden weekend columns do not take bar width.
                    if (!mShowSaturday || !mShowSunday) {
                        daysForEvent -= getNumberOfHiddenDaysBetween(week, daysForEvent, mWeekStartDay, mShowSaturday, mShowSunday);
                    }

                    // Clamp to the row's end, e.g. 7 per row, day 5, span 4 gives 2.
                    if (daysForEvent > mDaysPerRow - day) {
                        daysForEvent = mDaysPerRow - day;
                    }

                    if (mFadePastEvents && EventUtil.eventIsInPast(item, mContext)) {
                        int alpha = ColorUtils.setAlphaComponent(item.getColor(), mFadePastEventsAlpha);
                        mPaintBars.setColor(alpha);
                    } else {
                        mPaintBars.setColor(item.getColor());
                    }

                    // One-pixel gap between stacked bars; the first slot has none.
                    final int tinyOffset = drawedEvents > 0 ? 1 : 0;

                    if (mRightToLeftLayout) {
                        canvas.drawRect(plusSpacingForLeft + mWidthPerDay * (currDay - daysForEvent + 1),
                                top + dayNumberTextMargin + mTextFontSpacing * drawedEvents + tinyOffset,
                                mWidthPerDay * (currDay + 1) - 0.5f,
                                top + dayNumberTextMargin + mTextFontSpacing * (1 + drawedEvents),
                                mPaintBars);
                    } else {
                        canvas.drawRect(mWidthPerDay * day + 0.5f,
                                top + dayNumberTextMargin + mTextFontSpacing * drawedEvents + tinyOffset,
                                mWidthPerDay * (day + daysForEvent) - minusSpacingForRight,
                                top + dayNumberTextMargin + mTextFontSpacing * (1 + drawedEvents),
                                mPaintBars);
                    }

                    float left;
                    if (mRightToLeftLayout) {
                        left = mWidthPerDay * (currDay - daysForEvent + 1) + mPaddingTextLeftRight;
                    } else {
                        left = mWidthPerDay * day + mPaddingTextLeftRight;
                    }
                    final float defaultTop = top + dayNumberTextMargin + mTextFontSpacing * drawedEvents - mPaddingTextTop;

                    // Black icons when text is forced black or the bar colour calls for dark text.
                    final boolean useBlackIcons = mEventTextColorAlwaysBlack
                            || (mAdjustEventTextColor && !item.getTextColorOnColoredBgIsWhite());

                    int emoticonInt = 0;

                    if(mDrawEmoticonsBeforeTitle) {
                        if (item instanceof Event) {
                            emoticonInt = ((Event) item).getEmoticon();
                        } else if (item instanceof Task) {
                            emoticonInt = ((Task) item).getEmoticon();
                        }
                    }

                    float textHorizontalAdditionalPadding;

                    if(emoticonInt != 0) {
                        //Draw event's specific emoticon
                        Drawable dr;
                        if(mEmoticons.indexOfKey(emoticonInt) >= 0) {
                            dr = mEmoticons.get(emoticonInt);
                        } else {
                            dr = ContextCompat.getDrawable(mContext, emoticonInt);
                        }

                        int emoticonTop = (int) (defaultTop + (mTextFontSpacing + mTextSpacingTopBottom) / 2 - mCakeSize / 2);

                        float checkboxWidth;
                        if (item instanceof Task) {
                            Drawable checkboxDrawable;

                            if (((Task) item).isStatus()) {
                                if (mFadePastEvents && EventUtil.eventIsInPast(item, mContext)) {
                                    // For faded past items, icon colour follows the theme instead
                                    // of the bar colour, matching the text colour chosen below.
                                    if (ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mContext))) {
                                        checkboxDrawable = mTaskActiveCheckboxBlack;
                                    } else {
                                        checkboxDrawable = mTaskActiveCheckboxWhite;
                                    }
                                } else if (useBlackIcons) {
                                    checkboxDrawable = mTaskActiveCheckboxBlack;
                                } else {
                                    checkboxDrawable = mTaskActiveCheckboxWhite;
                                }
                            } else if (mFadePastEvents && EventUtil.eventIsInPast(item, mContext)) {
                                if (ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mContext))) {
                                    checkboxDrawable = mTaskInactiveCheckboxBlack;
                                } else {
                                    checkboxDrawable = mTaskInactiveCheckboxWhite;
                                }
                            } else if (useBlackIcons) {
                                checkboxDrawable = mTaskInactiveCheckboxBlack;
                            } else {
                                checkboxDrawable = mTaskInactiveCheckboxWhite;
                            }

                            if (mRightToLeftLayout) {
                                checkboxDrawable.setBounds(Math.round(mWidthPerDay + left - mPaddingTextLeftRight * 2.0f - mDrawableSize),
                                        emoticonTop,
                                        Math.round(mWidthPerDay + left - mPaddingTextLeftRight * 2.0f),
                                        emoticonTop + mDrawableSize);
                            } else {
                                checkboxDrawable.setBounds((int) left,
                                        emoticonTop,
                                        (int) (left + mDrawableSize),
                                        emoticonTop + mDrawableSize);
                            }

                            checkboxDrawable.draw(canvas);

                            checkboxWidth = mDrawableSize + mPaddingTextLeftRight;
                            if (!mRightToLeftLayout) {
                                left += checkboxWidth;
                            }
                        } else {
                            checkboxWidth = 0;
                        }

                        if (mRightToLeftLayout) {
                            // In RTL the emoticon sits at the far right of the whole bar, left of
                            // any checkbox.
                            dr.setBounds((int) (mWidthPerDay * daysForEvent + left + mPaddingCake - mCakeSize - mPaddingTextLeftRight * 2.0f - checkboxWidth),
                                    emoticonTop,
                                    (int) (mWidthPerDay * daysForEvent + left + mPaddingCake - mPaddingTextLeftRight * 2.0f - checkboxWidth),
                                    emoticonTop + mCakeSize);
                        } else {
                            dr.setBounds((int) (left - mPaddingCake),
                                    emoticonTop,
                                    (int) (left + mCakeSize - mPaddingCake),
                                    emoticonTop + mCakeSize);
                        }

                        if (mEmoticons.indexOfKey(emoticonInt) < 0) {
                            mEmoticons.put(emoticonInt, dr);
                        }

                        dr.draw(canvas);

                        if (item instanceof Event) {
                            textHorizontalAdditionalPadding = mDrawableSize + mPaddingTextLeftRight;
                            if (!mRightToLeftLayout) {
                                left += textHorizontalAdditionalPadding;
                            }
                        } else {
                            if (!mRightToLeftLayout) {
                                left += mDrawableSize + mPaddingTextLeftRight;
                            }
                            // For tasks the reserved width covers both checkbox and emoticon.
                            textHorizontalAdditionalPadding = checkboxWidth + (mDrawableSize + mPaddingTextLeftRight);
                        }

                    } else if(item instanceof Task) {
                        Drawable checkboxDrawable;

                        if (((Task) item).isStatus()) {
                            if (mFadePastEvents && EventUtil.eventIsInPast(item, mContext)) {
                                if (ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mContext))) {
                                    checkboxDrawable = mTaskActiveCheckboxBlack;
                                } else {
                                    checkboxDrawable = mTaskActiveCheckboxWhite;
                                }
                            } else if (useBlackIcons) {
                                checkboxDrawable = mTaskActiveCheckboxBlack;
                            } else {
                                checkboxDrawable = mTaskActiveCheckboxWhite;
                            }
                        } else if (mFadePastEvents && EventUtil.eventIsInPast(item, mContext)) {
                            if (ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mContext))) {
                                checkboxDrawable = mTaskInactiveCheckboxBlack;
                            } else {
                                checkboxDrawable = mTaskInactiveCheckboxWhite;
                            }
                        } else if (useBlackIcons) {
                            checkboxDrawable = mTaskInactiveCheckboxBlack;
                        } else {
                            checkboxDrawable = mTaskInactiveCheckboxWhite;
                        }

                        int taskTop = (int) (defaultTop + (mTextFontSpacing + mTextSpacingTopBottom) / 2 - mDrawableSize / 2);

                        if (mRightToLeftLayout) {
                            checkboxDrawable.setBounds(Math.round(mWidthPerDay + left - mPaddingTextLeftRight * 2.0f - mDrawableSize),
                                    taskTop,
                                    Math.round(mWidthPerDay + left - mPaddingTextLeftRight * 2.0f),
                                    taskTop + mDrawableSize);
                        } else {
                            checkboxDrawable.setBounds((int) left,
                                    taskTop,
                                    (int) (left + mDrawableSize),
                                    taskTop + mDrawableSize);
                        }

                        checkboxDrawable.draw(canvas);

                        textHorizontalAdditionalPadding = mDrawableSize + mPaddingTextLeftRight;
                        if (!mRightToLeftLayout) {
                            left += textHorizontalAdditionalPadding;
                        }

                    } else if(item instanceof Birthday) {
                        Drawable birthdayDrawable;

                        if (mFadePastEvents && EventUtil.eventIsInPast(item, mContext)) {
                            if (ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mContext))) {
                                birthdayDrawable = mCakeBlack;
                            } else {
                                birthdayDrawable = mCakeWhite;
                            }
                        } else if (useBlackIcons) {
                            birthdayDrawable = mCakeBlack;
                        } else {
                            birthdayDrawable = mCakeWhite;
                        }

                        int cakeTop = (int) (defaultTop + (mTextFontSpacing + mTextSpacingTopBottom) / 2 - mCakeSize / 2);

                        if (mRightToLeftLayout) {
                            birthdayDrawable.setBounds((int) (mWidthPerDay + left - mCakeSize + mPaddingCake - mPaddingTextLeftRight * 2.0f),
                                    cakeTop,
                                    (int) (mWidthPerDay + left + mPaddingCake - mPaddingTextLeftRight * 2.0f),
                                    cakeTop + mCakeSize);
                        } else {
                            birthdayDrawable.setBounds((int) (left - mPaddingCake),
                                    cakeTop,
                                    (int) (left + mCakeSize - mPaddingCake),
                                    cakeTop + mCakeSize);
                        }

                        birthdayDrawable.draw(canvas);

                        textHorizontalAdditionalPadding = mDrawableSize + mPaddingTextLeftRight;
                        if (!mRightToLeftLayout) {
                            left += textHorizontalAdditionalPadding;
                        }
                    } else {
                        textHorizontalAdditionalPadding = 0;
                    }

                    // Title width in the bar, e.g. 3 days × 100 - 2 × 4 - (24 + 4) = 264.
                    final float textWidthFloat = mWidthPerDay * daysForEvent - mPaddingTextLeftRight * 2.0f - textHorizontalAdditionalPadding;

                    if (mFadePastEvents && EventUtil.eventIsInPast(item, mContext)) {
                        if (ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mContext))) {
                            mPaintColoredText.setColor(Color.BLACK);
                        } else {
                            mPaintColoredText.setColor(Color.WHITE);
                        }
                    } else {
                        setTextPaintTextColor(item, mPaintColoredText);
                    }

                    final int textWidth = (int) textWidthFloat;

                    StaticLayout textLayout = getItemLayout(item.getEventTitleOrNoTitle(mContext),
                                    pos, mPaintColoredText, textWidth);

                    if(textLayout != null) {

                        canvas.save();
                        canvas.translate(left, defaultTop - mTextSpacingTopBottom / 2 - mPaddingTextTop);

                        mRect.left = 0;
                        mRect.top = 0;
                        mRect.right = textWidth;
                        // Height here adds mPaddingTextTop, where timed lines add
                        // mFontSpaceReduction.
                        mRect.bottom = (int) (mTextFontSpacing + mTextSpacingTopBottom + mPaddingTextTop);

                        canvas.clipRect(mRect);
                        textLayout.draw(canvas);
                        canvas.restore();
                    }
                    drawedEvents++;
                }
            }
            i++;
        }

        // Day emoticon in the bottom-right corner (bottom-left in RTL), only for days from today
        // on. It is chosen from all maxEvents items of the day.
        if(mDrawEmoticons && mEventList != null
                && mEventList.size() > startFromEvent
                && mJulianToday <= mEventList.get(startFromEvent).getStartDay()) {

            int emoticonForDay = getEmoticonForDay(mEventList, startFromEvent, maxEvents);

            if(emoticonForDay != 0) {
                Drawable emoticonForDayDrawable;

                if(mEmoticons.indexOfKey(emoticonForDay) >= 0) {
                    emoticonForDayDrawable = mEmoticons.get(emoticonForDay);
                } else {
                    emoticonForDayDrawable = ContextCompat.getDrawable(mContext, emoticonForDay);
                }

                float left;

                if(mRightToLeftLayout) {
                    left = mWidthPerDay * currDay;
                } else {
                    left = mWidthPerDay * day + mWidthPerDay - mEmoticonCornerSize;
                }

                // Bottom of the cell minus the corner size.
                float itemTop = mHeightPerDay * row - mTranslateY + mHeightPerDay - mEmoticonCornerSize;

                emoticonForDayDrawable.setBounds((int) left, (int) itemTop, (int) (left + mEmoticonCornerSize), (int) (itemTop + mEmoticonCornerSize));

                if(mEmoticons.indexOfKey(emoticonForDay) < 0) {
                    mEmoticons.put(emoticonForDay, emoticonForDayDrawable);
                }

                emoticonForDayDrawable.draw(canvas);
            }
        }

        // Shows "+N" for items not given a line. N = maxEvents - events, so items skipped in the
        // loop are not subtracted.
        if (events < maxEvents) {
            int color;

            if(mFadePastEvents && EventUtil.eventIsInPast(mEventList.get(startFromEvent + events), mContext)) {
                color = ColorUtils.setAlphaComponent(mEventList.get(startFromEvent + events).getColor(), mFadePastEventsAlpha);
            } else {
                color = mEventList.get(startFromEvent + events).getColor();
            }

            // Keeps the first hidden item's colour only if every later hidden item has the same
            // raw colour. Otherwise the default colour is used, or the faded colour of the first
            // differing item if that item is past. Colours A,A stay A, while A,B give the default.
            for (int j = startFromEvent + events + 1; j < startFromEvent + maxEvents; j++) {
                if (mEventList.get(j).getColor() == color) {
                    continue;
                } else {
                    if(mFadePastEvents && EventUtil.eventIsInPast(mEventList.get(j), mContext)) {
                        color = ColorUtils.setAlphaComponent(mEventList.get(j).getColor(), mFadePastEventsAlpha);
                    } else {
                        color = mColorAdditionalEventsDefault;
                    }
                    break;
                }
            }

            float additionalEventsTextTopMargin;

            // With the day number on top, "+N" sits in the header band. Otherwise it goes below
            // the last drawn line.
            if(mShowDayNumberOnTop) {
                additionalEventsTextTopMargin = mPaddingDayNumber + mAdditionalEventsHeight;
            } else {
                additionalEventsTextTopMargin = (mTextFontSpacing) * (events + 1) - mTextSpacingTopBottom + mPaddingTextTop;
            }

            String text = "+";
            if (mRightToLeftLayout) {
                // RTL uses language-specific digits, optionally Eastern Arabic.
                text += Util.getLanguageSpecificDigit(maxEvents - events, mUseEasternArabicDigits);
            } else {
                text += String.valueOf(maxEvents - events);
            }

            mPaintAdditionalEvents.setColor(color);
            // Bounds are measured so LTR text can be right-aligned against the cell edge minus
            // padding.
            mPaintAdditionalEvents.getTextBounds(text, 0, text.length(), mBounds);

            if (mRightToLeftLayout) {
                canvas.drawText(text, mWidthPerDay * currDay + mPaddingDayNumber, top + additionalEventsTextTopMargin, mPaintAdditionalEvents);
            } else {
                canvas.drawText(text, mWidthPerDay * (day + 1) - mPaddingDayNumber - mBounds.width(), top + additionalEventsTextTopMargin, mPaintAdditionalEvents);
            }
        }
    }
}
