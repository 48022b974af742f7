package com.welmerel.bizcal.view;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import com.welmerel.bizcal.data.model.BaseItem;
import java.util.Calendar;
import java.util.List;

public class MultiDayView extends View implements
        GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener,
        ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {
    private int mColorTriangleBottom;
    private int mColorTriangleTop;
    private BaseItem mDraggedEvent;
    private int mDraggedEventCurrentJulianDay;
    private float mDraggedEventShadowY1;
    private float mDraggedEventShadowY2;
    private List<BaseItem> mEventList;
    private int mEventListSize;
    private int mHeight;
    private float mHeightPerHour;
    private float mHeightPerMinute;
    private int mIndexFirstVisibleEvent;
    private int mJulianStartDay;
    private int mJulianToday;
    private long mStartDay;
    private float mTranslateX;
    private float mTranslateY;
    private int mWidth;
    private float mWidthPerDay;
    private Paint mPaintRect = new Paint();
    private Paint mPaintBodyBG = new Paint();
    private Paint mPaintTimeAndDays = new Paint();
    private Paint mPaintTimeAndDaysBold = new Paint();
    private Paint mPaintCurrentTimeLine = new Paint();
    private Calendar mCalendar = Calendar.getInstance();
    private String[] mTimeStrings;
    private int mDragAndDropMode;

    private boolean mRightToLeftLayout;
    private int mDayNumber;

    private int mColorDraggedEventShadow;

    private float mCurrentTimeLineY1;
    private float mCurrentTimeLineY2;
    private float mHeightForEvents;
    private float mHeightBarTop;
    private float mHeightBarTopDefault;
    private float mWidthBarLeft;
    private float mTriangleHeight;
    private float mTriangleWidth;
    private float mPaddingTriangle;
    private float mHeightAllDayArea;
    private float mTimeAndDaysHeight;
    private float mTimeLeftPaddingLeft;
    private float mTimeLeftPaddingTop;
    private float mDaysTopPaddingLeft;
    private float mDaysTopPaddingTop;

    private boolean mTimeFormat24Hours;
    private boolean mShowArrowsToOutOfSightEvents;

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
                // The 1 px inset keeps the shadow off the edge that touches the day columns.
                canvas.drawRect(mWidth - mWidthBarLeft + 1, mDraggedEventShadowY1, mWidth, mDraggedEventShadowY2, mPaintRect);
            } else {
                canvas.drawRect(0, mDraggedEventShadowY1, mWidthBarLeft - 1, mDraggedEventShadowY2, mPaintRect);
            }
        }

        //Draw time indicators
        boolean drawOnlyEvenHours = false;

        // Hour labels overlap when an hour row is shorter than a label plus its top and bottom
        // padding. For example, a label height of 12 with padding 4 needs at least 20 px per hour,
        // so below that only every second hour is labelled.
        if (mHeightPerHour < (mTimeAndDaysHeight + 2 * mTimeLeftPaddingTop)) {
            drawOnlyEvenHours = true;
        }

        // startY is one hour above the first label's baseline. Labels scrolled above this line are
        // skipped, so they cannot draw over the top bar or the all-day area.
        float startY = mHeightBarTop + mHeightAllDayArea + mTimeAndDaysHeight + mTimeLeftPaddingTop - mHeightPerHour;
        float endY = mHeight + mTimeAndDaysHeight; //Add mTimeAndDaysHeight to be able to draw partially hidden time indicator at the bottom.
        // Despite its name, this holds the baseline Y of the current hour's label. It starts at
        // hour 0 and moves down one hour row per pass.
        float pixelsPerHour = startY + mHeightPerHour;

        // Vertical scrolling moves every label up by the scroll offset.
        pixelsPerHour -= mTranslateY;

        for (int i = 0; i < 24; i++) {
            if (pixelsPerHour >= startY && pixelsPerHour < endY) {
                int hour = i;

                if (!mTimeFormat24Hours) {
                    // In 12h mode only indices 1 to 12 of mTimeStrings are used. For example, hour
                    // 0 becomes 12 and hour 13 becomes 1. In 24h mode indices 0 to 23 are read, so
                    // the array needs 24 entries.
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

    private void drawDayBarTop(Canvas canvas) {
        //Draw shadow of moved event
        if (mDragAndDropMode != 0 && mDraggedEvent != null) {
            // All-day events have no vertical shadow, so only their day column is highlighted.
            if (((mDraggedEventShadowY1 != -1 && mDraggedEventShadowY2 != -1)) || mDraggedEvent.isAllDay()) {
                mPaintRect.setColor(mColorDraggedEventShadow);

                float currentDateX;

                if (mRightToLeftLayout) {
                    // In RTL layout, columns are counted from the right and have no left bar
                    // offset. With 7 days, offset 0 is slot 6, the rightmost column.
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
            // In RTL layout, headers start at the right end of the day area and step left.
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

        // This is how far the top bar has shrunk from its default height. Day labels move up by
        // the same amount.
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

            // This wraps Saturday (7) to Sunday (1).
            dayOfWeek = dayOfWeek < 7 ? dayOfWeek + 1 : 1;
            // The month length is taken from the start month only. For example, starting Jan 30
            // gives 30, 31, 1, 2.
            dayNumber = dayNumber < maxDayOfMonth ? dayNumber + 1 : 1;
        }
    }

    /**
     * mEventList must be sorted by ascending start day, starting at mIndexFirstVisibleEvent. Each
     * column gets only the events whose start day equals its own day.
     */
    private void drawNonAllDayEvents(Canvas canvas) {
        mCalendar.setTimeInMillis(mStartDay);
        int day = mJulianStartDay;

        if (mEventList != null && mEventListSize > 0) {

            int event = mIndexFirstVisibleEvent;

            int lastVisibleDay = getDaysToDraw();

            for (int currentDay = 0; currentDay < lastVisibleDay; currentDay++) {
                if (currentDay + mJulianStartDay == mJulianToday) {
                    // The time line is drawn before that day's events, so the events paint over
                    // it.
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

    private void drawEventsForDay(Canvas canvas, int dayNumber, int firstEvent, int lastEvent) {
        // -1 means no arrow is drawn for that edge of the column.
        mColorTriangleTop = -1;
        mColorTriangleBottom = -1;

        for (int i = 0; firstEvent + i <= lastEvent; i++) {
            //Draw each event
            BaseItem item = mEventList.get(firstEvent + i);

            if (!item.drawAsAllDay()) {
                drawOneEvent(canvas, item, dayNumber, firstEvent + i, false);
            }
        }

        if (mColorTriangleTop != -1 && mShowArrowsToOutOfSightEvents) {
            if (mRightToLeftLayout) {
                drawTriangle(-mTranslateX + mWidthPerDay * (mDayNumber - dayNumber - 1) + mPaddingTriangle, mHeightBarTop + mHeightAllDayArea + mPaddingTriangle, mColorTriangleTop, canvas, false);
            } else {
                // The top arrow sits in the column's top-right corner, or top-left in RTL, inset
                // by the padding.
                drawTriangle(-mTranslateX + mWidthBarLeft + mWidthPerDay * (dayNumber + 1) - mTriangleWidth - mPaddingTriangle, mHeightBarTop + mHeightAllDayArea + mPaddingTriangle, mColorTriangleTop, canvas, false);
            }
        }

        if (mColorTriangleBottom != -1 && mShowArrowsToOutOfSightEvents) {
            if (mRightToLeftLayout) {
                drawTriangle(-mTranslateX + mWidthPerDay * (mDayNumber - dayNumber - 1) + mPaddingTriangle, mHeightBarTop + mHeightAllDayArea + mHeightForEvents - mTriangleHeight - mPaddingTriangle, mColorTriangleBottom, canvas, true);
            } else {
                drawTriangle(-mTranslateX + mWidthBarLeft + mWidthPerDay * (dayNumber + 1) - mTriangleWidth - mPaddingTriangle, mHeightBarTop + mHeightAllDayArea + mHeightForEvents - mTriangleHeight - mPaddingTriangle, mColorTriangleBottom, canvas, true);
            }
        }
    }

    private void drawCurrentTimeLine(Canvas canvas, int dayNumber) {
        float left;

        mCalendar.setTimeInMillis(System.currentTimeMillis());

        if ((mRightToLeftLayout)) {
            left = -mTranslateX + mWidthPerDay * (mDayNumber - dayNumber - 1) + 1;
        } else {
            left = -mTranslateX + mWidthBarLeft + mWidthPerDay * dayNumber + 1;
        }

        float right = left + mWidthPerDay - 2;

        // Minutes since midnight times height per minute, minus scroll. For example, 14:30 is 870
        // min; at 1.5 px/min that gives 1305 px below the event area top.
        mCurrentTimeLineY1 = mHeightBarTop + mHeightAllDayArea + ((mCalendar.get(Calendar.HOUR_OF_DAY) * 60 + mCalendar.get(Calendar.MINUTE)) * mHeightPerMinute);
        mCurrentTimeLineY1 -= mTranslateY;

        // The line is density + 1 px thick. For example, density 2 gives 3 px.
        mCurrentTimeLineY2 = mCurrentTimeLineY1 + getResources().getDisplayMetrics().density + 1;

        // The line is drawn only if it overlaps the visible event area vertically.
        boolean isTimeLineVisible = mCurrentTimeLineY2 >= mHeightBarTop + mHeightAllDayArea && mCurrentTimeLineY1 <= mHeightBarTop + mHeightAllDayArea + mHeightForEvents;

        if (isTimeLineVisible) {
            canvas.drawRect(left, mCurrentTimeLineY1, right, mCurrentTimeLineY2, mPaintCurrentTimeLine);
        }
    }
}
