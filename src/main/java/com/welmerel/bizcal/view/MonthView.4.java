package com.welmerel.bizcal.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.View;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.Util;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Month grid view. Cells run seven per row from mStartDay; hidden Saturday or Sunday columns still
 * use a cell index but take no canvas column, so every x position goes through an adjusted column.
 */
public class MonthView extends View implements
        GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, View.OnTouchListener {

    protected long mStartDay;
    protected int mMaxAllDayLines;
    protected int mHeight;
    protected float mHeightPerDay;
    protected int mWidth;
    protected float mWidthPerDay;
    protected int mNumberOfCells;
    protected int mNumberOfRows;
    protected int mDaysPerRow;
    protected int mDayOfWeekFirstShownDay;

    protected int[] mColorBGWeekDays = new int[7]; // index 0 = Sunday, ..., 6 = Saturday

    protected Calendar mCalendarDraw = Calendar.getInstance();

    //Paints
    private Paint mPaintLine = new Paint();
    private Paint mPaintDayNumberPresent = new Paint();
    private Paint mPaintDayNumberPast = new Paint();
    private Paint mPaintDayNumberToday = new Paint();
    protected Paint mPaintBG = new Paint();
    private Paint mPaintBGToday = new Paint();
    private Paint mPaintBGActive = new Paint();
    private Paint mPaintMultiDaySelection = new Paint();
    private Paint mPaintWeekNumber = new Paint();

    private boolean mBarMode;

    private float mTranslateY = 0;
    private boolean mFastScroll = false;

    private boolean mMultiDaySelectionActive = false;
    private int mMultiDaySelectionStartCell;
    private int mMultiDaySelectionEndCell;

    private int mJulianToday;
    private int mJulianActiveDay = -1;
    private List<Integer> mJulianSelectedDays = new ArrayList<>();
    private int mJulianEventCreationDay = -1;

    private String[] mDayString = new String[31];

    private int mCurrentMonth;
    private int mNextMonth;
    private int mCurrentMonthFirstCell;
    private int mCurrentMonthLastCell;

    private boolean mDatePickerActive = false;
    private int mDatePickerColorSelection;
    private int mDatePickerStartDay;
    private int mDatePickerEndDay;

    private boolean mRightToLeftLayout;
    private boolean mUseEasternArabicDigits;
    private int mColorDayNumberToday;
    private int mColorDayNumberActiveToday;
    private int mColorDayNumberActive;
    private Calendar mCalendarWeek;
    private int mColorMonthGridBGPast;
    protected int mColorBGToday;

    // Day number positioning and padding
    protected boolean mShowDayNumberOnTop;
    protected float mDayNumberHeight;
    protected float mPaddingDayNumber;
    private float mHeightAllDayLine;
    private float mPaddingAllDayLine;
    private float mPaddingAllDayLinesTop;

    private float mDayNumberPositionVertical;

    private int mWeekStartDay;

    // Week number positioning and padding
    private float mWeekNumberHeight;
    protected float mPaddingWeekNumber;
    private boolean mShowWeekNumbers;

    private float mPaddingBarsTop;

    private boolean mShowSunday;
    private boolean mShowSaturday;

    // New event creation
    private Bitmap mNewEventCreationBitmap;
    private float mNewEventCreationBitmapWidth;
    private float mNewEventCreationBitmapHeight;

    /**
     * Draws in layers: weekday column backgrounds, then shading for days outside the current
     * month, then grid lines, then per-cell highlights, numbers, weather and week numbers. Later
     * layers paint over earlier ones, so the order matters. It also sets mCurrentMonthFirstCell,
     * mCurrentMonthLastCell and mDayOfWeekFirstShownDay as side effects.
     */
    protected void drawMonthGrid(Canvas canvas) {

        mPaintBGToday.setColor(mColorBGToday);

        mCalendarDraw.setTimeInMillis(mStartDay);
        int julianDay = DateTimeUtil.getJulianDay(mCalendarDraw);
        int month = mCalendarDraw.get(Calendar.MONTH);
        int year = mCalendarDraw.get(Calendar.YEAR);
        int maxDayOfMonth = mCalendarDraw.getActualMaximum(Calendar.DAY_OF_MONTH);
        int currentDayOfMonth = mCalendarDraw.get(Calendar.DAY_OF_MONTH);
        int weekDayCanvas = 0;

        // draw weekday bg
        for (int i = 0; i < 7; i++) {

            // represents current week day (0 = sunday, 1 = monday, ..., 6 = saturday)
            int weekDay = (mWeekStartDay + i - 1);

            // mWeekStartDay uses the Calendar constants 1 (Sunday) to 7 (Saturday). Subtracting 1
            // and wrapping gives the 0-based index of mColorBGWeekDays. Example: a Monday start
            // (2) with i = 6 gives 7, which wraps to 0, Sunday.
            if (weekDay >= 7) {
                weekDay = weekDay - 7;
            }

            // weekDay + 1 is back on the Calendar scale, where 7 is Saturday and 1 is Sunday.
            // Skipping here without incrementing weekDayCanvas lets the remaining columns close
            // up.
            if ((!mShowSaturday && weekDay + 1 == 7) || (!mShowSunday && weekDay + 1 == 1)) {
                continue;
            }

            mPaintBG.setColor(mColorBGWeekDays[weekDay]);

            // Right-to-left layout mirrors each column from the right edge.
            if (mRightToLeftLayout) {
                canvas.drawRect(mWidth - ((weekDayCanvas + 1) * mWidthPerDay), 0, mWidth - (weekDayCanvas * mWidthPerDay), mHeight, mPaintBG);
            } else {
                canvas.drawRect(weekDayCanvas * mWidthPerDay, 0, (weekDayCanvas + 1) * mWidthPerDay, mHeight, mPaintBG);
            }

            weekDayCanvas++;
        }

        // -1 means unknown. It stays -1 during fast scroll, when the shading block below is
        // skipped.
        mCurrentMonthFirstCell = -1;
        mCurrentMonthLastCell = -1;

        // Shading for days outside the current month is skipped during fast scroll.
        if (!mFastScroll) {

            // draw previous month grid bg
            mPaintBG.setColor(mColorMonthGridBGPast);

            int prevMonthCells = 0;

            // The first shown day belongs to the month before mCurrentMonth. prevMonthCells counts
            // its remaining days, including the start day. Example: starting on the 28th of a
            // 30-day month gives 3 cells.
            if (month != mCurrentMonth) {

                prevMonthCells = maxDayOfMonth - currentDayOfMonth + 1;
                int rest = prevMonthCells % 7;

                // Whole rows of the previous month are shaded full width. The remainder, rest,
                // fills part of the next row.
                if (prevMonthCells / 7 > 0) {
                    canvas.drawRect(0, 0 - mTranslateY, mWidth, (prevMonthCells / 7 * mHeightPerDay) - mTranslateY, mPaintBG);
                }

                if (rest > 0) {

                    int adjustWeekDayCanvas = 0;

                    if (!mShowSaturday || !mShowSunday) {
                        // Each hidden weekend day for which weekDayIsBetween holds removes one
                        // column from rest, since hidden days take no canvas column.
                        if (!mShowSaturday && weekDayIsBetween(Calendar.SATURDAY, mWeekStartDay, rest)) {
                            adjustWeekDayCanvas++;
                        }
                        if (!mShowSunday && weekDayIsBetween(Calendar.SUNDAY, mWeekStartDay, rest)) {
                            adjustWeekDayCanvas++;
                        }
                    }

                    rest -= adjustWeekDayCanvas;

                    if (mRightToLeftLayout) {
                        canvas.drawRect(
                                mWidth - (rest * mWidthPerDay),
                                ((prevMonthCells / 7 * mHeightPerDay) - mTranslateY),
                                mWidth,
                                (((prevMonthCells / 7) * mHeightPerDay) + mHeightPerDay) - mTranslateY,
                                mPaintBG);

                    } else {
                        canvas.drawRect(
                                0,
                                ((prevMonthCells / 7 * mHeightPerDay) - mTranslateY),
                                rest * mWidthPerDay,
                                (((prevMonthCells / 7) * mHeightPerDay) + mHeightPerDay) - mTranslateY,
                                mPaintBG);
                    }
                }
            }

            // Move month and year on to the current month so maxDayOfMonth becomes its length.
            // getNumberOfDaysInMonth takes a 1-based month.
            if (prevMonthCells > 0) {
                month++;

                if (month == 12) {
                    year++;
                    month = 0;
                }
                maxDayOfMonth = DateTimeUtil.getNumberOfDaysInMonth(month + 1, year);
            }

            int currentMonthFirstCellFirstRowCellNumber;

            // Despite its name, this is the cell index of the first day after the current month.
            // Example: 3 leading cells plus a 31-day month gives 34, so the current month covers
            // cells 3 to 33.
            if (prevMonthCells != 0) {
                currentMonthFirstCellFirstRowCellNumber = prevMonthCells + maxDayOfMonth;
            } else {
                currentMonthFirstCellFirstRowCellNumber = maxDayOfMonth - currentDayOfMonth + 1;
            }

            // Inclusive cell range of the current month.
            mCurrentMonthFirstCell = prevMonthCells;
            mCurrentMonthLastCell = currentMonthFirstCellFirstRowCellNumber - 1;

            // draw next months grid bg
            if (currentMonthFirstCellFirstRowCellNumber <= mNumberOfCells) {

                // rest is the column where the next month starts inside its row. The row count is
                // 1-based: after the decrement, rows from index currentMonthFirstCellFirstRowLine
                // onward are entirely next month, and when rest > 0 the row just above is split.
                // Example: cell 34 gives rest 6, so row 4 is shaded from column 6 and rows 5
                // onward in full. Cell 35 gives rest 0, so rows 5 onward are shaded in full.
                int rest = currentMonthFirstCellFirstRowCellNumber % 7;

                int currentMonthFirstCellFirstRowLine = (currentMonthFirstCellFirstRowCellNumber / 7) + 1;

                if (rest == 0) {
                    currentMonthFirstCellFirstRowLine--;
                }

                if (rest > 0) {

                    int adjustWeekDayCanvas = 0;

                    if (!mShowSaturday || !mShowSunday) {
                        // Besides weekDayIsBetween, a hidden day is counted only when its column
                        // offset from the week start lies left of rest. For Saturday that offset
                        // is 7 - mWeekStartDay, e.g. 5 for a Monday start, so it counts only when
                        // rest > 5.
                        if (!mShowSaturday && weekDayIsBetween(Calendar.SATURDAY, mWeekStartDay, rest + 1) && 7 - mWeekStartDay < rest) {
                            adjustWeekDayCanvas++;
                        }
                        if (!mShowSunday && weekDayIsBetween(Calendar.SUNDAY, mWeekStartDay, rest + 1) && 1 - mWeekStartDay + 7 < rest) {
                            adjustWeekDayCanvas++;
                        }
                    }

                    rest -= adjustWeekDayCanvas;

                    // In right-to-left layout the next month's part of the split row runs from the
                    // left edge up to the mirrored start column.
                    if (mRightToLeftLayout) {
                        canvas.drawRect(0, ((currentMonthFirstCellFirstRowLine - 1) * mHeightPerDay) - mTranslateY, // topleft
                                mWidth - rest * mWidthPerDay, (currentMonthFirstCellFirstRowLine * mHeightPerDay) - mTranslateY, mPaintBG); // bottomright
                    } else {
                        canvas.drawRect(rest * mWidthPerDay, ((currentMonthFirstCellFirstRowLine - 1) * mHeightPerDay) - mTranslateY, // topleft
                                mWidth, (currentMonthFirstCellFirstRowLine * mHeightPerDay) - mTranslateY, mPaintBG); // bottomright
                    }
                }

                // Shade all rows below the split row down to the bottom of the grid.
                if (currentMonthFirstCellFirstRowLine < mNumberOfRows) {
                    canvas.drawRect(0, (currentMonthFirstCellFirstRowLine * mHeightPerDay) - mTranslateY,
                            mWidth, (mNumberOfRows * mHeightPerDay) - mTranslateY, mPaintBG);
                }
            }
        }

        // (vertical lines + horizontal lines) * (x and y of start and end point)
        float[] linePoints = new float[(mDaysPerRow + mNumberOfRows - 2) * 4];
        // linePoints holds 4 floats per line: mDaysPerRow - 1 vertical lines, then mNumberOfRows -
        // 1 horizontal lines.
        float nextX = 0;
        for (int i = 0; i < ((mDaysPerRow - 1) * 4); i += 4) {
            nextX += mWidthPerDay;
            linePoints[i] = nextX;
            linePoints[i + 1] = 0;
            linePoints[i + 2] = nextX;
            linePoints[i + 3] = mHeight;
        }

        // Horizontal lines scroll with mTranslateY. Vertical lines span the full height and do not
        // scroll.
        float nextY = 0 - mTranslateY;
        for (int i = (mDaysPerRow - 1) * 4; i < (((mDaysPerRow - 1) * 4) + ((mNumberOfRows - 1) * 4)); i += 4) {
            nextY += mHeightPerDay;
            linePoints[i] = 0;
            linePoints[i + 1] = nextY;
            linePoints[i + 2] = mWidth;
            linePoints[i + 3] = nextY;
        }

        // draw the lines
        canvas.drawLines(linePoints, mPaintLine);

        float yPosWeek;
        mCalendarDraw.setTimeInMillis(mStartDay);
        int dayNumber = mCalendarDraw.get(Calendar.DAY_OF_MONTH);
        int monthNew = mCalendarDraw.get(Calendar.MONTH);
        int yearNew = mCalendarDraw.get(Calendar.YEAR);
        int maxDayOfMonthNew = mCalendarDraw.getActualMaximum(Calendar.DAY_OF_MONTH);

        // weekDay stays on the Calendar scale (1 = Sunday, 7 = Saturday) and wraps past 7 below.
        int weekDay = mDayOfWeekFirstShownDay = mCalendarDraw.get(Calendar.DAY_OF_WEEK);

        // week
        mCalendarWeek.setTimeInMillis(mStartDay);
        int currentWeek = mCalendarWeek.get(Calendar.WEEK_OF_YEAR);
        int maxWeek = mCalendarWeek.getActualMaximum(Calendar.WEEK_OF_YEAR);

        if (mBarMode) {
            // mDayNumberPositionVertical is the text baseline offset from the row top. In bar mode
            // with numbers on top, it sits below the space reserved for all-day lines.
            mDayNumberPositionVertical = mShowDayNumberOnTop ?
                    (mHeightAllDayLine + mPaddingAllDayLine - 1) * mMaxAllDayLines + mPaddingAllDayLinesTop + mDayNumberHeight + mPaddingDayNumber :
                    (mHeightPerDay - mPaddingDayNumber);

            if (mShowDayNumberOnTop) {
                yPosWeek = mHeightPerDay - mPaddingDayNumber;
            } else {
                yPosWeek = ((mHeightAllDayLine + mPaddingAllDayLine) * mMaxAllDayLines) + mPaddingAllDayLinesTop + mPaddingBarsTop + mWeekNumberHeight + 1;
            }

        } else {
            mDayNumberPositionVertical = mShowDayNumberOnTop ?
                    mDayNumberHeight + mPaddingDayNumber :
                    (mHeightPerDay - mPaddingDayNumber);

            if (mShowDayNumberOnTop) {
                yPosWeek = mWeekNumberHeight + mPaddingDayNumber;
            } else {
                yPosWeek = mHeightPerDay - mPaddingDayNumber;
            }
        }

        // The row and column come from the raw index with 7 cells per row, whatever mDaysPerRow
        // is. Hidden weekend cells are skipped for drawing only; the date counters below still
        // advance for them.
        for (int i = 0; i < mNumberOfCells; i++) {

            int row = i / 7;
            int dayOfWeek = i % 7;

            // Inset highlights by one pixel on inner edges so they do not cover grid lines. Outer
            // edges of the grid keep zero inset.
            int paddingLeft = (dayOfWeek == 0) ? 0 : 1;
            int paddingRight = (dayOfWeek == (mDaysPerRow - 1)) ? 0 : -1;
            int paddingBottom = (row == (mNumberOfRows - 1)) ? 0 : -1;

            boolean continueLoop = false;
            // Calendar day 7 is Saturday and 1 is Sunday. A hidden day draws nothing at all.
            if (!mShowSaturday && weekDay == 7) {
                continueLoop = true;
            }

            if (!mShowSunday && weekDay == 1) {
                continueLoop = true;
            }

            if (!continueLoop) {

                int adjustDayOfWeek = dayOfWeek;

                // Shift the column left by one for each hidden weekend day before it in the week,
                // so the visible days close up without gaps.
                if (!mShowSaturday || !mShowSunday) {
                    int newWeekDayAdjust = 0;
                    if (!mShowSaturday && weekDayIsBetween(Calendar.SATURDAY, mWeekStartDay, dayOfWeek + 1)) {
                        newWeekDayAdjust++;
                    }
                    if (!mShowSunday && weekDayIsBetween(Calendar.SUNDAY, mWeekStartDay, dayOfWeek + 1)) {
                        newWeekDayAdjust++;
                    }
                    adjustDayOfWeek = adjustDayOfWeek - newWeekDayAdjust;
                }

                boolean multiSelected;
                // The selection can be dragged in either direction, so the start cell may be after
                // the end cell. Both orders are accepted.
                if (mMultiDaySelectionActive &&
                        ((i >= mMultiDaySelectionStartCell && i <= mMultiDaySelectionEndCell) ||
                                (i >= mMultiDaySelectionEndCell && i <= mMultiDaySelectionStartCell))) {
                    multiSelected = true;
                } else {
                    multiSelected = false;
                }

                // active, selected or today
                if (julianDay == mJulianActiveDay || julianDay == mJulianToday || mJulianSelectedDays.contains(julianDay)) {

                    // active day
                    int main = mPaintDayNumberPresent.getColor();
                    // An active or selected day takes the active background and number colour over
                    // today's. In date-picker mode neither applies, and only the picker range is
                    // drawn.
                    if (((julianDay == mJulianActiveDay || mJulianSelectedDays.contains(julianDay)) && !mDatePickerActive)) {
                        mPaintDayNumberPresent.setColor(mColorDayNumberActive);
                        if (mRightToLeftLayout) {
                            canvas.drawRect(
                                    mWidth - (adjustDayOfWeek + 1) * mWidthPerDay - paddingRight, row * mHeightPerDay - mTranslateY + 1,
                                    mWidth - (adjustDayOfWeek * mWidthPerDay) - paddingLeft, ((row + 1) * mHeightPerDay) - mTranslateY + paddingBottom,
                                    mPaintBGActive);
                        } else {
                            canvas.drawRect(
                                    adjustDayOfWeek * mWidthPerDay + paddingLeft, row * mHeightPerDay - mTranslateY + 1,
                                    ((adjustDayOfWeek + 1) * mWidthPerDay) + paddingRight, ((row + 1) * mHeightPerDay) - mTranslateY + paddingBottom,
                                    mPaintBGActive);
                        }
                    } else if (julianDay == mJulianToday) { // today
                        if (mRightToLeftLayout) {
                            canvas.drawRect(
                                    mWidth - (adjustDayOfWeek + 1) * mWidthPerDay - paddingRight, row * mHeightPerDay - mTranslateY + 1,
                                    mWidth - (adjustDayOfWeek * mWidthPerDay) - paddingLeft, ((row + 1) * mHeightPerDay) - mTranslateY + paddingBottom,
                                    mPaintBGToday);
                        } else {
                            canvas.drawRect(
                                    adjustDayOfWeek * mWidthPerDay + paddingLeft, row * mHeightPerDay - mTranslateY + 1,
                                    ((adjustDayOfWeek + 1) * mWidthPerDay) + paddingRight, ((row + 1) * mHeightPerDay) - mTranslateY + paddingBottom,
                                    mPaintBGToday);
                        }
                    }

                    // This check sits inside the active/selected/today branch, so the creation
                    // bitmap is drawn only when that day is also one of those. The bitmap is
                    // centred in the cell.
                    if (julianDay == mJulianEventCreationDay && !mDatePickerActive) {

                        if (mRightToLeftLayout) {
                            canvas.drawBitmap(
                                    mNewEventCreationBitmap,
                                    mWidth - ((adjustDayOfWeek) * mWidthPerDay) - mWidthPerDay + (mWidthPerDay - mNewEventCreationBitmapWidth) / 2f,
                                    (row * mHeightPerDay) - mTranslateY + (mHeightPerDay - mNewEventCreationBitmapHeight) / 2f,
                                    null);
                        } else {
                            canvas.drawBitmap(
                                    mNewEventCreationBitmap,
                                    (adjustDayOfWeek * mWidthPerDay) + (mWidthPerDay - mNewEventCreationBitmapWidth) / 2f,
                                    (row * mHeightPerDay) - mTranslateY + (mHeightPerDay - mNewEventCreationBitmapHeight) / 2f,
                                    null);
                        }
                    }

                    // datePicker
                    if (mDatePickerActive && julianDay >= mDatePickerStartDay && julianDay <= mDatePickerEndDay) {
                        if (mRightToLeftLayout) {
                            drawDatePickerBG(canvas,
                                    mWidth - (adjustDayOfWeek + 1) * mWidthPerDay - paddingRight, row * mHeightPerDay - mTranslateY + 1,
                                    mWidth - (adjustDayOfWeek * mWidthPerDay) - paddingLeft, ((row + 1) * mHeightPerDay) - mTranslateY + paddingBottom);

                        } else {
                            drawDatePickerBG(canvas,
                                    adjustDayOfWeek * mWidthPerDay + paddingLeft, row * mHeightPerDay - mTranslateY + 1,
                                    ((adjustDayOfWeek + 1) * mWidthPerDay) + paddingRight, ((row + 1) * mHeightPerDay) - mTranslateY + paddingBottom);
                        }
                    }

                    // multi day selection
                    if (mMultiDaySelectionActive) {
                        if (multiSelected) {
                            if (mRightToLeftLayout) {
                                canvas.drawRect(
                                        mWidth - (adjustDayOfWeek + 1) * mWidthPerDay, row * mHeightPerDay - mTranslateY + 1,
                                        mWidth - (adjustDayOfWeek * mWidthPerDay), ((row + 1) * mHeightPerDay) - mTranslateY + paddingBottom,
                                        mPaintMultiDaySelection);
                            } else {
                                canvas.drawRect(
                                        adjustDayOfWeek * mWidthPerDay, row * mHeightPerDay - mTranslateY + 1,
                                        (adjustDayOfWeek + 1) * mWidthPerDay, ((row + 1) * mHeightPerDay) - mTranslateY + paddingBottom,
                                        mPaintMultiDaySelection);
                            }
                        }
                    }

                    // draw number
                    if (julianDay == mJulianToday) {

                        // Today's number colour: inside the picker range and not multi-selected
                        // gives the active-today colour. Today not active or selected, or picker
                        // mode, gives the today colour unless multi-selected. Otherwise it gets
                        // the active colour.
                        if (mDatePickerActive && julianDay >= mDatePickerStartDay && julianDay <= mDatePickerEndDay && (!mMultiDaySelectionActive || !multiSelected)) {
                            mPaintDayNumberToday.setColor(mColorDayNumberActiveToday);
                        } else if ((julianDay != mJulianActiveDay && !mJulianSelectedDays.contains(julianDay)) || mDatePickerActive) {
                            if (!mMultiDaySelectionActive || !multiSelected) {
                                mPaintDayNumberToday.setColor(mColorDayNumberToday);
                            } else {
                                mPaintDayNumberToday.setColor(mColorDayNumberActive);
                            }
                        } else {
                            mPaintDayNumberToday.setColor(mColorDayNumberActive);
                        }

                        if (mRightToLeftLayout) {
                            // mDayString holds 31 entries indexed by day of month minus one.
                            canvas.drawText(mDayString[dayNumber - 1],
                                    mWidth - (adjustDayOfWeek * mWidthPerDay) - mPaddingDayNumber,
                                    row * mHeightPerDay - mTranslateY + mDayNumberPositionVertical,
                                    mPaintDayNumberToday);

                        } else {
                            canvas.drawText(mDayString[dayNumber - 1],
                                    (adjustDayOfWeek * mWidthPerDay) + mPaddingDayNumber,
                                    row * mHeightPerDay - mTranslateY + mDayNumberPositionVertical,
                                    mPaintDayNumberToday);
                        }
                    } else {
                        if (mRightToLeftLayout) {
                            canvas.drawText(mDayString[dayNumber - 1],
                                    mWidth - (adjustDayOfWeek * mWidthPerDay) - mPaddingDayNumber,
                                    row * mHeightPerDay - mTranslateY + mDayNumberPositionVertical,
                                    mPaintDayNumberPresent);
                        } else {
                            canvas.drawText(mDayString[dayNumber - 1],
                                    (adjustDayOfWeek * mWidthPerDay) + mPaddingDayNumber,
                                    row * mHeightPerDay - mTranslateY + mDayNumberPositionVertical,
                                    mPaintDayNumberPresent);
                        }
                    }

                    // reset original color
                    mPaintDayNumberPresent.setColor(main);

                } else {

                    // datePicker
                    if (mDatePickerActive && julianDay >= mDatePickerStartDay && julianDay <= mDatePickerEndDay) {
                        if (mRightToLeftLayout) {
                            drawDatePickerBG(canvas,
                                    mWidth - (adjustDayOfWeek + 1) * mWidthPerDay - paddingRight, row * mHeightPerDay - mTranslateY + 1,
                                    mWidth - (adjustDayOfWeek * mWidthPerDay) - paddingLeft, ((row + 1) * mHeightPerDay) - mTranslateY + paddingBottom);
                        } else {
                            drawDatePickerBG(canvas,
                                    adjustDayOfWeek * mWidthPerDay + paddingLeft, row * mHeightPerDay - mTranslateY + 1,
                                    ((adjustDayOfWeek + 1) * mWidthPerDay) + paddingRight, ((row + 1) * mHeightPerDay) - mTranslateY + paddingBottom);
                        }

                    }

                    // multi day selection
                    if (mMultiDaySelectionActive) {
                        if (multiSelected) {
                            if (mRightToLeftLayout) {
                                canvas.drawRect(
                                        mWidth - (adjustDayOfWeek + 1) * mWidthPerDay, row * mHeightPerDay - mTranslateY + 1,
                                        mWidth - (adjustDayOfWeek * mWidthPerDay), ((row + 1) * mHeightPerDay) - mTranslateY + paddingBottom,
                                        mPaintMultiDaySelection);
                            } else {
                                canvas.drawRect(
                                        adjustDayOfWeek * mWidthPerDay, row * mHeightPerDay - mTranslateY + 1,
                                        (adjustDayOfWeek + 1) * mWidthPerDay, ((row + 1) * mHeightPerDay) - mTranslateY + paddingBottom,
                                        mPaintMultiDaySelection);
                            }
                        }
                    }

                    // draw number
                    if (monthNew != mCurrentMonth && monthNew != mNextMonth) {
                        // Days in neither mCurrentMonth nor mNextMonth use the past-day paint.
                        if (mRightToLeftLayout) {
                            canvas.drawText(mDayString[dayNumber - 1],
                                    mWidth - (adjustDayOfWeek * mWidthPerDay) - mPaddingDayNumber,
                                    row * mHeightPerDay - mTranslateY + mDayNumberPositionVertical,
                                    mPaintDayNumberPast);
                        } else {
                            canvas.drawText(mDayString[dayNumber - 1],
                                    (adjustDayOfWeek * mWidthPerDay) + mPaddingDayNumber,
                                    row * mHeightPerDay - mTranslateY + mDayNumberPositionVertical,
                                    mPaintDayNumberPast);
                        }
                    } else {
                        if (mRightToLeftLayout) {
                            canvas.drawText(mDayString[dayNumber - 1],
                                    mWidth - (adjustDayOfWeek * mWidthPerDay) - mPaddingDayNumber,
                                    row * mHeightPerDay - mTranslateY + mDayNumberPositionVertical,
                                    mPaintDayNumberPresent);
                        } else {
                            canvas.drawText(mDayString[dayNumber - 1],
                                    (adjustDayOfWeek * mWidthPerDay) + mPaddingDayNumber,
                                    row * mHeightPerDay - mTranslateY + mDayNumberPositionVertical,
                                    mPaintDayNumberPresent);
                        }
                    }
                }

                // Weather is attempted for every visible cell. Its result decides below whether
                // the week number is drawn outside bar mode.
                boolean weatherDrawn = drawWeather(canvas, row, adjustDayOfWeek, julianDay);

                // Week numbers go only in the first visible column, so there is one per row. The
                // counter advances even when weather suppresses the number, which keeps later rows
                // right.
                if (adjustDayOfWeek == 0 && mShowWeekNumbers) {

                    if (!weatherDrawn || (weatherDrawn && mBarMode)) {
                        if (mBarMode) {
                            if (mRightToLeftLayout) {
                                canvas.drawText(Util.getLanguageSpecificDigit(currentWeek, mUseEasternArabicDigits),
                                        mWidth - (adjustDayOfWeek * mWidthPerDay) - mPaddingDayNumber,
                                        row * mHeightPerDay - mTranslateY + yPosWeek,
                                        mPaintWeekNumber);

                            } else {
                                canvas.drawText(String.valueOf(currentWeek),
                                        mPaddingDayNumber,
                                        row * mHeightPerDay - mTranslateY + yPosWeek,
                                        mPaintWeekNumber);
                            }
                        } else {

                            if (mRightToLeftLayout) {
                                canvas.drawText(Util.getLanguageSpecificDigit(currentWeek, mUseEasternArabicDigits),
                                        mWidth - (adjustDayOfWeek * mWidthPerDay) - mPaddingDayNumber - mPaddingWeekNumber,
                                        row * mHeightPerDay - mTranslateY + yPosWeek,
                                        mPaintWeekNumber);
                            } else {
                                canvas.drawText(String.valueOf(currentWeek),
                                        mPaddingDayNumber + mPaddingWeekNumber,
                                        row * mHeightPerDay - mTranslateY + yPosWeek,
                                        mPaintWeekNumber);
                            }

                        }
                    }

                    currentWeek++;
                    // Wrap to week 1 after the last week of the year that mStartDay falls in.
                    if (currentWeek > maxWeek) {
                        currentWeek = 1;
                    }
                }
            }

            // recalculate
            dayNumber++;
            // Advance the date for every cell, hidden ones included, so the dates stay aligned
            // with the cell indices.
            julianDay++;
            weekDay++;
            if (weekDay > 7) {
                weekDay = weekDay - 7;
            }
            // Month rollover. getNumberOfDaysInMonth takes a 1-based month, while Calendar months
            // are 0-based, hence monthNew + 1.
            if (dayNumber > maxDayOfMonthNew) {
                monthNew++;
                if (monthNew == 12) {
                    yearNew++;
                    monthNew = 0;
                }
                maxDayOfMonthNew = DateTimeUtil.getNumberOfDaysInMonth(monthNew + 1, yearNew);
                dayNumber = 1;
            }
        }
    }

    /**
     * Paints a white base first so the 60-alpha tint looks the same over any cell colour. setAlpha
     * must follow setColor, because setColor replaces the alpha with the colour's own. This leaves
     * mPaintBGActive with fill-and-stroke style and the tinted colour, and the active-day
     * highlight later draws with that same paint.
     */
    private void drawDatePickerBG(Canvas canvas, float left, float top, float right, float bottom) {
        // A 1px stroke on top of the fill widens the rectangle by half a pixel on each side.
        mPaintBGActive.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintBGActive.setStrokeWidth(1f);
        mPaintBGActive.setColor(Color.WHITE);
        canvas.drawRect(left, top, right, bottom, mPaintBGActive);
        mPaintBGActive.setColor(mDatePickerColorSelection);
        mPaintBGActive.setAlpha(60);
        canvas.drawRect(left, top, right, bottom, mPaintBGActive);
    }

}
