package com.welmerel.bizcal.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.View;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Draws the month grid with events as text or bars, and a date-picker range with drag handles.
 */
public class MonthView extends View implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, View.OnTouchListener {

    /**
     * Vertical offset subtracted from all drawn y positions
     */
    private float mTranslateY = 0;
    /**
     * rendered width
     */
    protected int mWidth;

    private Paint mPaintBGActive = new Paint();

    private Paint mPaintBorder = new Paint();

    protected Calendar mCalendarDraw = Calendar.getInstance();
    /**
     * -1 means no active day.
     */
    private int mJulianActiveDay = -1;
    private List<Integer> mJulianSelectedDays = new ArrayList<>();
    private boolean mRightToLeftLayout;
    private int mColorBorderOverlappingEventsDefault;


    protected long mStartDay;
    protected int mNumberOfCells;
    protected int mDaysPerRow;
    protected float mWidthPerDay;
    protected float mHeightPerDay;
    private List<BaseItem> mEventList;
    private int mEventListSize;
    private boolean mShowSaturday;
    private boolean mShowSunday;
    private int mWeekStartDay;
    protected int mEventsPerCell;
    private boolean mBarMode;
    protected float mHeightForBars;
    protected float mWidthForBars;
    protected float mBarsStartY;
    protected float mBarsStartX;
    protected float mBarsTriangleWidth;
    protected int mMaxAllDayLines;
    private int mBarsAllDayPos;
    private int mBarsLastEndMinute;
    private int mBarsLastMaxCol;
    private int mBarsColorTriangleBeforeCoreHours;
    private int mBarsColorTriangleAfterCoreHours;
    private int mColorBorderOverlappingEvents;
    private BaseItem[] mMoveEvents;


    // Date picker section
    private float mDatePickerBorder;
    private int mDatePickerColorSelection;
    private int mDatePickerStartDay;
    private int mDatePickerEndDay;
    private Bitmap mDatePickerBitmapHandleLeft;
    private Bitmap mDatePickerBitmapHandleRight;
    private Bitmap mDatePickerBitmapHandleLeftInverse;
    private Bitmap mDatePickerBitmapHandleRightInverse;
    private int mHandleWidth;
    private int mHandleHeight;
    private boolean mDatePickerShowHandles = false;
    private Rect mDatePickerRectHandleLeft;
    private Rect mDatePickerRectHandleRight;
    private String[][] mAllDaySlots;

    private void drawDatePickerSelectionBorderAndHandles(Canvas canvas) {
        mPaintBGActive.setStyle(Paint.Style.STROKE);
        mPaintBGActive.setStrokeWidth(mDatePickerBorder);
        mPaintBGActive.setColor(mDatePickerColorSelection);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mStartDay);
        int julianStartDay = DateTimeUtil.getJulianDay(calendar);

        // Row and column come from dividing by 7, not by mDaysPerRow. For example, a start day 10
        // days after the first cell lands in row 1, column 3.
        int julianStartDayInView = mDatePickerStartDay - julianStartDay;
        int startDayRow = julianStartDayInView / 7;
        int startDayCol = julianStartDayInView % 7;

        int julianEndDayInView = mDatePickerEndDay - julianStartDay;
        int endDayRow = julianEndDayInView / 7;
        int endDayCol = julianEndDayInView % 7;

        // Half the stroke width is inset on the outer grid columns so the whole stroke stays
        // inside the view.
        float borderOffset = mDatePickerBorder / 2f;
        int startCol;
        int endCol;
        float offsetLeft;
        float offsetRight;

        for (int row = startDayRow; row <= endDayRow; row++) {
            if (row > startDayRow) {
                startCol = 0;
            } else {
                startCol = startDayCol;
            }
            if (row == endDayRow) {
                endCol = endDayCol;
            } else {
                endCol = mDaysPerRow - 1;
            }

            if (startCol == 0) {
                offsetLeft = borderOffset;
            } else {
                offsetLeft = 0;
            }

            if (endCol == mDaysPerRow - 1) {
                offsetRight = borderOffset;
            } else {
                offsetRight = 0;
            }

            if (mRightToLeftLayout) {
                // In RTL, x positions are mirrored as mWidth minus the LTR offset.
                canvas.drawLine(mWidth - startCol * mWidthPerDay - offsetLeft, mHeightPerDay * row - mTranslateY, mWidth - startCol * mWidthPerDay - offsetLeft, mHeightPerDay * (row + 1) - mTranslateY, mPaintBGActive);
                canvas.drawLine(mWidth - (endCol + 1) * mWidthPerDay + offsetRight, mHeightPerDay * row - mTranslateY, mWidth - (endCol + 1) * mWidthPerDay + offsetRight, mHeightPerDay * (row + 1) - mTranslateY, mPaintBGActive);
            } else {
                canvas.drawLine(mWidthPerDay * startCol + offsetLeft, mHeightPerDay * row - mTranslateY, mWidthPerDay * startCol + offsetLeft, mHeightPerDay * (row + 1) - mTranslateY, mPaintBGActive);
                canvas.drawLine(mWidthPerDay * (endCol + 1) - offsetRight, mHeightPerDay * row - mTranslateY, mWidthPerDay * (endCol + 1) - offsetRight, mHeightPerDay * (row + 1) - mTranslateY, mPaintBGActive);
            }


            int firstLineCol = -1;
            // Top edge of the selection. On the start row it spans startCol to endCol. On the next
            // row it covers columns 0 to startDayCol - 1, which the start row leaves open. If the
            // range starts in column 0, the start row's edge is enough.
            if (((row <= startDayRow + 1)) && (row <= startDayRow || startDayCol != 0)) {
                if (row > startDayRow) {
                    firstLineCol = startDayCol - 1;
                } else {
                    firstLineCol = endCol;
                }
            }
            int topLineCol = -1;
            // Bottom edge of the selection. On the end row it spans startCol to endCol. On the row
            // above it covers endDayCol + 1 to the last column, which the end row leaves open. If
            // the range ends in the last column, the end row's edge is enough.
            if (((row >= endDayRow - 1)) && (row >= endDayRow || endDayCol != mDaysPerRow - 1)) {
                if (row < endDayRow) {
                    topLineCol = endDayCol + 1;
                } else {
                    topLineCol = startCol;
                }
            }

            if (firstLineCol != -1) {
                if (mRightToLeftLayout) {
                    canvas.drawLine(mWidth - (firstLineCol + 1) * mWidthPerDay, mHeightPerDay * row - mTranslateY + borderOffset, mWidth - startCol * mWidthPerDay, mHeightPerDay * row - mTranslateY + borderOffset, mPaintBGActive);

                } else {

                    canvas.drawLine(startCol * mWidthPerDay, mHeightPerDay * row - mTranslateY + borderOffset, (firstLineCol + 1) * mWidthPerDay, mHeightPerDay * row - mTranslateY + borderOffset, mPaintBGActive);
                }
            }
            if (topLineCol != -1) {
                if (mRightToLeftLayout) {
                    canvas.drawLine(mWidth - (endCol + 1) * mWidthPerDay, mHeightPerDay * (row + 1) - mTranslateY - borderOffset, mWidth - topLineCol * mWidthPerDay, mHeightPerDay * (row + 1) - mTranslateY - borderOffset, mPaintBGActive);

                } else {
                    canvas.drawLine(topLineCol * mWidthPerDay, mHeightPerDay * (row + 1) - mTranslateY - borderOffset, (endCol + 1) * mWidthPerDay, mHeightPerDay * (row + 1) - mTranslateY - borderOffset, mPaintBGActive);
                }
            }
        }


        if (mDatePickerShowHandles) {
            // A handle width of 0 means not yet measured. The size is read once from the bitmap,
            // scaled to the canvas density.
            if (mHandleWidth == 0) {
                mHandleWidth = mDatePickerBitmapHandleLeft.getScaledWidth(canvas);
                mHandleHeight = mDatePickerBitmapHandleLeft.getScaledHeight(canvas);
            }
            //Calculate handle positions
            int leftX;
            if (mRightToLeftLayout) {
                leftX = Math.round(mWidth - startDayCol * mWidthPerDay - mHandleWidth / 3.833f);
            } else {
                leftX = Math.round(mWidthPerDay * startDayCol - mHandleWidth / 1.37f);
            }

            // A handle in the first column is moved inward, away from the view edge. In RTL that
            // edge is on the right, so the shift goes the other way.
            if (startDayCol == 0) {
                if (mRightToLeftLayout) {
                    leftX = (int) (leftX - mHandleWidth / 2.2f);
                } else {
                    leftX = (int) (leftX + mHandleWidth / 2.2f);
                }
            }

            int leftY = Math.round(mHeightPerDay * startDayRow - mTranslateY - mHandleHeight / 2f);
            if (startDayRow == 0) {
                leftY = leftY + Math.round(mHandleHeight / 6.2f);
            }

            mDatePickerRectHandleLeft = new Rect(leftX, leftY, leftX + mHandleWidth, leftY + mHandleHeight);

            int rightX;
            if (mRightToLeftLayout) {
                rightX = Math.round(mWidth - (endDayCol + 1) * mWidthPerDay - mHandleWidth / 1.37f);
            } else {
                rightX = Math.round((endDayCol + 1) * mWidthPerDay - mHandleWidth / 3.833f);
            }
            if (endDayCol == mDaysPerRow - 1) {
                if (mRightToLeftLayout) {
                    rightX = (int) (rightX + mHandleWidth / 2.2f);
                } else {
                    rightX = (int) (rightX - mHandleWidth / 2.2f);
                }
            }
            int rightY = Math.round(mHeightPerDay * (endDayRow + 1) - mTranslateY - mHandleHeight / 2f);
            // The end handle is raised on rows after 5, or on row 5 when the view is not scrolled.
            if (endDayRow > 5 || (endDayRow == 5 && mTranslateY == 0f)) {
                rightY = rightY - Math.round(mHandleHeight / 6.2f);
            }
            mDatePickerRectHandleRight = new Rect(rightX, rightY, rightX + mHandleWidth, rightY + mHandleHeight);

            // At the outer columns the bitmap variants swap: the inverse is used in LTR and the
            // normal one in RTL.
            if (startDayCol == 0) {
                canvas.drawBitmap(mRightToLeftLayout ? mDatePickerBitmapHandleLeft : mDatePickerBitmapHandleLeftInverse, mDatePickerRectHandleLeft.left, mDatePickerRectHandleLeft.top, null);
            } else {
                canvas.drawBitmap(mRightToLeftLayout ? mDatePickerBitmapHandleLeftInverse : mDatePickerBitmapHandleLeft, mDatePickerRectHandleLeft.left, mDatePickerRectHandleLeft.top, null);
            }
            if (endDayCol == mDaysPerRow - 1) {
                canvas.drawBitmap(mRightToLeftLayout ? mDatePickerBitmapHandleRight : mDatePickerBitmapHandleRightInverse, mDatePickerRectHandleRight.left, mDatePickerRectHandleRight.top, null);
            } else {
                canvas.drawBitmap(mRightToLeftLayout ? mDatePickerBitmapHandleRightInverse : mDatePickerBitmapHandleRight, mDatePickerRectHandleRight.left, mDatePickerRectHandleRight.top, null);
            }

        }
    }

    protected void drawEvents(Canvas canvas) {
        int dayOfWeek;
        int startIndex = 0;
        int endIndex;
        int slot = 0;

        mCalendarDraw.setTimeInMillis(mStartDay);
        int firstJulianDay = DateTimeUtil.getJulianDay(mCalendarDraw);

        if (mEventList == null || mEventListSize <= 0) {
            return;
        }

        for (int dayNumber = 0; dayNumber < mNumberOfCells; dayNumber++) {
            dayOfWeek = dayNumber % 7;

            if (dayOfWeek == 0) {
                // A fresh slot table is made for every week row, with mEventsPerCell entries for
                // each of the 7 days.
                mAllDaySlots = new String[7][mEventsPerCell];
                slot = 0;
            }

            // Hidden weekend cells advance the day but not slot, so slot counts only the visible
            // cells. Example: mWeekStartDay 2 with dayOfWeek 6 gives 8, which wraps to 1
            // (Calendar.SUNDAY).
            if (!(mShowSaturday && mShowSunday)) {
                int day = mWeekStartDay + dayOfWeek;
                if (day > 7) {
                    day -= 7;
                }
                if ((!mShowSaturday && day == 7) || (!mShowSunday && day == 1)) {
                    firstJulianDay++;
                    continue;
                }
            }


            // mEventList must be sorted by start day, ascending. startIndex only moves forward
            // across the whole grid, so events that start before the current cell are skipped once
            // and never looked at again.
            while (startIndex < mEventListSize && mEventList.get(startIndex).getStartDay() < firstJulianDay) {
                startIndex++;
            }

            if (startIndex >= mEventListSize) {
                firstJulianDay++;
                slot++;
                continue;
            }

            // At the start of a week row in bar mode, the bar geometry is sized from the largest
            // number of all-day events starting on any of the next 7 days. That count is at least
            // 2 and at most mMaxAllDayLines. It only runs when the row's first cell is visible and
            // events remain.
            if (mBarMode && mMaxAllDayLines > 2 && dayOfWeek == 0) {
                //Calculate Maximal allday lines
                int allDayLines = 2;
                int index = startIndex;
                for (int day = 0; day < 7; day++) {
                    while (index < mEventListSize && mEventList.get(index).getStartDay() < firstJulianDay + day) {
                        index++;
                    }
                    int count = 0;
                    // This count relies on a day's all-day events coming before its timed events
                    // in the list. It stops at the first timed one.
                    while (index < mEventListSize && mEventList.get(index).getStartDay() == firstJulianDay + day && mEventList.get(index).drawAsAllDay()) {
                        index++;
                        count = count + 1;
                    }
                    if (count > allDayLines) {
                        allDayLines = count;
                    }
                }
                if (allDayLines > mMaxAllDayLines) {
                    allDayLines = mMaxAllDayLines;
                }
                recalculateValuesForBars(allDayLines);
            }


            endIndex = startIndex;
            // endIndex ends on the last event starting today. startIndex is not moved here; the
            // next cell's skip loop passes these events.
            while (endIndex < mEventListSize && mEventList.get(endIndex).getStartDay() == firstJulianDay) {
                endIndex++;
            }

            endIndex--;
            if (startIndex <= endIndex) {
                if (mBarMode) {
                    drawEventsForDayAsBars(canvas, dayNumber / 7, dayOfWeek, slot, startIndex, endIndex);
                } else {
                    drawEventsForDayAsText(canvas, dayNumber / 7, dayOfWeek, slot, startIndex, endIndex);
                }
            }
            slot++;
            firstJulianDay++;
        }
    }

    private void drawEventsForDayAsBars(Canvas canvas, int week, int dayOfWeek, int slot, int start, int end) {
        mBarsAllDayPos = 0;
        mBarsLastEndMinute = 0;
        mBarsLastMaxCol = 0;
        mBarsColorTriangleBeforeCoreHours = -1;
        mBarsColorTriangleAfterCoreHours = -1;
        // -2 marks the border color as not yet set for this day. -1 in the triangle colors means
        // no triangle is drawn.
        mColorBorderOverlappingEvents = -2; //reset marker value
        // All-day events are drawn first and must lead the day's sublist. The loop stops at the
        // first event that is not all-day.
        int eventPosition = 0;

        //draw allday events first
        while ((start + eventPosition) <= end && mEventList.get(start + eventPosition).drawAsAllDay()) {
            drawOneEventAsBar(canvas, week, dayOfWeek, slot, mEventList.get(start + eventPosition));
            eventPosition++;
        }

        //draw timed events column by column
        boolean more = true;
        int col = 0;
        // There are at most three column passes. Column 2 also takes every event with a higher
        // column. The loop ends early once no event beyond the current column is left.
        while (more && col < 3) {
            int eventPositionTemp = eventPosition;
            more = false;
            while ((start + eventPositionTemp) <= end) {
                BaseItem event = mEventList.get(start + eventPositionTemp);
                if (event.getColumn() == col || (col == 2 && event.getColumn() >= col)) {
                    drawOneEventAsBar(canvas, week, dayOfWeek, slot, event);
                } else if (event.getColumn() > col) {
                    more = true;
                }
                eventPositionTemp++;
            }
            col++;
        }
        int nextDayOfWeek = dayOfWeek;
        if (mRightToLeftLayout) {
            nextDayOfWeek = (mDaysPerRow - 1) - dayOfWeek;
        }
        // Triangles are drawn after all bars so they are not covered. The after-core-hours
        // triangle sits at the right end of the bar area, the other at its left. In RTL the column
        // is mirrored.
        if (mBarsColorTriangleAfterCoreHours != -1) {
            drawTriangle(mBarsStartX + mWidthPerDay * nextDayOfWeek + mWidthForBars - mBarsTriangleWidth, mBarsStartY + mHeightPerDay * week - mTranslateY + mHeightForBars, mBarsColorTriangleAfterCoreHours, canvas, true);
        }
        if (mBarsColorTriangleBeforeCoreHours != -1) {
            drawTriangle(mBarsStartX + mWidthPerDay * nextDayOfWeek, mBarsStartY + mHeightPerDay * week - mTranslateY + mHeightForBars, mBarsColorTriangleBeforeCoreHours, canvas, false);
        }

        //redraw the move events on top
        if (mMoveEvents != null) {
            // Move events are drawn again after everything else so they end up on top. This only
            // happens while a day is active or selected, and only for timed events.
            if (mJulianActiveDay != -1 || mJulianSelectedDays.size() > 0) {
                for (eventPosition = 0; (start + eventPosition) <= end; eventPosition++) {
                    BaseItem temp = mEventList.get(start + eventPosition);
                    if (eventIsMoveEvent(temp.getId())) {
                        if (!temp.drawAsAllDay()) {
                            drawOneEventAsBar(canvas, week, dayOfWeek, slot, temp);
                        }
                    }
                }
            }
        }
        //reset the border color to the default
        if (mColorBorderOverlappingEvents != mColorBorderOverlappingEventsDefault) {
            // The paint's border color is reset so the next day starts with the default.
            mPaintBorder.setColor(mColorBorderOverlappingEventsDefault);
        }
    }

}
