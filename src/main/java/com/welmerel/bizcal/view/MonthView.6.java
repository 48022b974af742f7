package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.graphics.ColorUtils;
import android.view.GestureDetector;
import android.view.View;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.util.EventUtil;
import java.util.ArrayList;
import java.util.List;

public class MonthView extends View implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, View.OnTouchListener {
    private int mWeekStartDay;
    protected int mDaysPerRow;
    protected int mDayOfWeekFirstShownDay;
    private int mCurrentMonthFirstCell;
    private int mCurrentMonthLastCell;

    protected int mColorBGToday;
    protected float mPaddingTextLeftRight;
    protected Context mContext;
    private int mBarsLastEndMinute;
    protected float mIndentBars;
    private float mTranslateY = 0f;
    private Paint mPaintBars = new Paint(), mPaintBorder = new Paint(), mPaintTriangle = new Paint();
    private Path mPathTriangle = new Path();
    private boolean mMultiDaySelectionActive = false;
    private int mJulianActiveDay = -1;
    private List<Integer> mJulianSelectedDays = new ArrayList<>();
    private BaseItem[] mMoveEvents;

    private int mMultiDaySelectionStartCell, mMultiDaySelectionEndCell;

    private int mBarsLastMaxCol;

    private int mColorBGActive;
    private boolean mRightToLeftLayout;
    protected int mEventsPerCell;
    private float mHeightAllDayLine;
    private float mPaddingAllDayLine;
    private float mPaddingAllDayLinesTop;
    protected float mHeightPerDay;
    protected float mWidthPerDay;
    protected float mBarsPixelPerMinute;
    private int mColorBorderOverlappingEvents;
    private int mColorBorderOverlappingEventsDefault;
    protected float mBarsStartY;
    protected float mBarsTriangleWidth;
    protected float mBarsTriangleHeight;
    private float mBarsTrianglePaddingTop;
    protected float mBarsStartX;
    protected float mWidthForBars;
    protected float mWidthForConcurrentBars;
    protected int mMaxAllDayLines;
    private int mColorAdditionalEventsDefault;
    private int mBarsColorTriangleBeforeCoreHours;
    private int mBarsColorTriangleAfterCoreHours;
    private int mColorMonthGridBGPast;

    private int mJulianToday;

    protected int[] mColorBGWeekDays = new int[7];
    private float mBarsEventMinHeight;
    private int mColorDisabledEvents;
    private boolean mCopyMoveEvents = false;
    private boolean mMultiCopyMoveEvents = false;
    private boolean mDatePickerActive = false;
    private boolean mShowSaturday;
    private boolean mShowSunday;
    private int mFadePastEventsAlpha;
    private boolean mFadePastEvents;
    private String[][] mAllDaySlots;
    private int mBarsAllDayPos;
    protected int mCoreStartTime;
    protected int mCoreEndTime;

    /**
     * This method calculates and draws one bar.
     * Either an allday or an event with particular time gets calculated.
     *
     * @param canvas Gives this method a drawable surface
     * @param week The row (week) in this displayed month
     * @param cellPos The position of the day within the week
     * @param innerCellPos The column of the day among the shown days of the row
     * @param baseItem A {@link BaseItem} that needs to be drawn
     */
    private void drawOneEventAsBar(Canvas canvas, int week, int cellPos, int innerCellPos, BaseItem baseItem) {
        int cellPosition = innerCellPos;

        // In right-to-left layouts the column is mirrored, so with 7 days per row innerCellPos 0
        // becomes column 6. innerCellPos itself stays unmirrored for the left-to-right branches.
        if (mRightToLeftLayout) {
            cellPosition = mDaysPerRow - 1 - cellPosition;
        }

        if (mMoveEvents != null && mCopyMoveEvents && mMultiCopyMoveEvents && mJulianActiveDay == -1 &&
                mJulianSelectedDays.size() <= 0 && baseItem.isEventCopy()) {
            // Do not draw copied events while a multi copy/move action is in progress
            return;
        }

        // Row top minus the vertical scroll offset. For example, mHeightPerDay 100, week 2 and
        // mTranslateY 30 give 170.
        float startOffsetY = mHeightPerDay * week - mTranslateY;
        if (baseItem.drawAsAllDay()) {
            // If a multiday event starts within a row,
            // draw a second instance of it, so the text is always visible.
            // But only if there are free slots, if there is no all day event row free,
            // just draw a triangle
            if (innerCellPos != 0 && baseItem.isMultiDayDuplicate() &&
                    (baseItem.isAllDay() || baseItem.isExchangeAllDay() || baseItem.getMultiDayOriginalStartDay() != baseItem.getStartDay()-1) &&
                    eventAlreadyDrawn(cellPos, baseItem.getId(), mEventsPerCell, mAllDaySlots)) {
                return;
            }

            // Skip all-day lines already taken in this cell. mBarsAllDayPos is not reset here, so
            // the search continues from where the previous bar of this cell stopped.
            while (mBarsAllDayPos < mMaxAllDayLines && mAllDaySlots[cellPos][mBarsAllDayPos] != null) {
                mBarsAllDayPos++;
            }

            // With no free line left, the event is not drawn as a bar. It only feeds the colour of
            // the overflow triangle.
            if (mBarsAllDayPos < mMaxAllDayLines) {
                int maxDays = getDaysForEvent(baseItem);

                // Only the first instance of an event gets a left inset. The right inset applies
                // only when the event ends inside this row and is a true all-day event.
                float start = baseItem.isMultiDayDuplicate() ? 0.0f : mPaddingTextLeftRight / 2;
                float stop = maxDays <= mDaysPerRow - cellPos ? mPaddingTextLeftRight / 2 : 0.0f;
                if (!baseItem.isAllDay() && !baseItem.isExchangeAllDay()) {
                    stop = 0.0f;
                }

                // Reserve this line in the following cells so later days of the event do not place
                // another bar on it.
                if (maxDays > 1) {
                    fillAllDaySlots(mAllDaySlots, cellPos, maxDays, mBarsAllDayPos, baseItem);
                }

                if (!mShowSaturday || !mShowSunday) {
                    // Hidden weekend days are subtracted before clamping, so the bar spans only
                    // visible columns.
                    maxDays -= getNumberOfHiddenDaysBetween(cellPos, maxDays, mWeekStartDay, mShowSaturday, mShowSunday);
                }

                // limit the bar to the remaining days of the row
                maxDays = Math.min(maxDays, mDaysPerRow - innerCellPos);

                if (mFadePastEvents && EventUtil.eventIsInPast(baseItem, mContext)) {
                    mPaintBars.setColor(ColorUtils.setAlphaComponent(baseItem.getColor(), mFadePastEventsAlpha));
                } else {
                    setBarColor(baseItem);
                }


                if (mRightToLeftLayout) {
                    // In right-to-left layouts the bar grows leftwards from its column. For
                    // example, cellPosition 5 and maxDays 3 give columns 3 to 6.
                    int startPos = cellPosition - maxDays + 1;
                    int endPos = cellPosition + 1;
                    // The half-pixel widening on each side avoids hairline gaps between adjacent
                    // bars.
                    canvas.drawRect(
                            mWidthPerDay * startPos + stop - 0.5f,
                            startOffsetY + (mHeightAllDayLine + mPaddingAllDayLine) * mBarsAllDayPos + mPaddingAllDayLinesTop - 0.5f,
                            mWidthPerDay * endPos - start + 0.5f,
                            startOffsetY + mHeightAllDayLine * (mBarsAllDayPos + 1) + mPaddingAllDayLine *
                                    mBarsAllDayPos + mPaddingAllDayLinesTop + 0.5f,
                            mPaintBars);
                } else {
                    canvas.drawRect(
                            mWidthPerDay * innerCellPos + start - 0.5f,
                            startOffsetY + (mHeightAllDayLine + mPaddingAllDayLine) * mBarsAllDayPos + mPaddingAllDayLinesTop - 0.5f,
                            mWidthPerDay * (maxDays + innerCellPos) - stop + 0.5f,
                            startOffsetY + mHeightAllDayLine * (mBarsAllDayPos + 1) + mPaddingAllDayLine *
                                    mBarsAllDayPos + mPaddingAllDayLinesTop + 0.5f,
                            mPaintBars);
                }
                mBarsAllDayPos++;
            } else {
                // -1 means no triangle colour yet, so the first event sets it. A later event with
                // a different colour switches it to the shared default colour, unless that event
                // is faded as past.
                if (mBarsColorTriangleAfterCoreHours == -1) {
                    if (mFadePastEvents && EventUtil.eventIsInPast(baseItem, mContext)) {
                        mBarsColorTriangleAfterCoreHours = ColorUtils.setAlphaComponent(baseItem.getColor(), mFadePastEventsAlpha);
                    } else {
                        mBarsColorTriangleAfterCoreHours = baseItem.getColor();
                    }
                } else if (baseItem.getColor() != mBarsColorTriangleAfterCoreHours) {
                    if (mFadePastEvents && EventUtil.eventIsInPast(baseItem, mContext)) {
                        mBarsColorTriangleAfterCoreHours = ColorUtils.setAlphaComponent(baseItem.getColor(), mFadePastEventsAlpha);
                    } else {
                        mBarsColorTriangleAfterCoreHours = mColorAdditionalEventsDefault;
                    }
                }
            }
        } else {
            int startMinute, endMinute;
            startMinute = baseItem.getStartMinute();
            endMinute = baseItem.getEndMinute();

            // A continuation day of a multi-day event starts at midnight. The first day of such an
            // event runs to the end of the day, 24 * 60 = 1440.
            if (baseItem.getMultiDayOriginalStartDay() != baseItem.getStartDay()) {
                startMinute = 0;
            } else if (baseItem.getStartDay() != baseItem.getEndDay()) {
                endMinute = 24 * 60;
            }

            // do not draw any events that do not lie within the core hours...
            if (endMinute < mCoreStartTime || startMinute > mCoreEndTime
                    || (endMinute == mCoreStartTime && endMinute != startMinute)
                    || (startMinute == mCoreEndTime && endMinute != startMinute)) {

                // Events ending at or before the core start go to the upper triangle. All others
                // go to the lower one.
                if (endMinute <= mCoreStartTime) {
                    if (mBarsColorTriangleBeforeCoreHours == -1) {
                        if (mFadePastEvents && EventUtil.eventIsInPast(baseItem, mContext)) {
                            mBarsColorTriangleBeforeCoreHours = ColorUtils.setAlphaComponent(baseItem.getColor(), mFadePastEventsAlpha);
                        } else {
                            mBarsColorTriangleBeforeCoreHours = baseItem.getColor();
                        }
                    } else if (baseItem.getColor() != mBarsColorTriangleBeforeCoreHours) {
                        if (mFadePastEvents && EventUtil.eventIsInPast(baseItem, mContext)) {
                            mBarsColorTriangleBeforeCoreHours = ColorUtils.setAlphaComponent(baseItem.getColor(), mFadePastEventsAlpha);
                        } else {
                            mBarsColorTriangleBeforeCoreHours = mColorAdditionalEventsDefault;
                        }
                    }
                } else {
                    if (mBarsColorTriangleAfterCoreHours == -1) {
                        if (mFadePastEvents && EventUtil.eventIsInPast(baseItem, mContext)) {
                            mBarsColorTriangleAfterCoreHours = ColorUtils.setAlphaComponent(baseItem.getColor(), mFadePastEventsAlpha);
                        } else {
                            mBarsColorTriangleAfterCoreHours = baseItem.getColor();
                        }
                    } else if (baseItem.getColor() != mBarsColorTriangleAfterCoreHours) {
                        if (mFadePastEvents && EventUtil.eventIsInPast(baseItem, mContext)) {
                            mBarsColorTriangleAfterCoreHours = ColorUtils.setAlphaComponent(baseItem.getColor(), mFadePastEventsAlpha);
                        } else {
                            mBarsColorTriangleAfterCoreHours = mColorAdditionalEventsDefault;
                        }
                    }
                }
            } else {

                // Clamp to core hours. Continuation instances always start at the core start, and
                // events spanning days always end at the core end.
                startMinute = startMinute < mCoreStartTime || baseItem.isMultiDayDuplicate() ? mCoreStartTime : startMinute;
                endMinute = endMinute > mCoreEndTime || baseItem.getEndDay() > baseItem.getStartDay() ? mCoreEndTime : endMinute;

                int numberOfEventsInMinute = baseItem.getColumn();

                // columns beyond the third are drawn at the third position
                if (numberOfEventsInMinute >= 3) {
                    numberOfEventsInMinute = 2;
                }

                // For example, 90 minutes at 0.5 px per minute gives a 45 px bar.
                float height = (endMinute - startMinute) * mBarsPixelPerMinute;

                /* Enforce the minimum bar height */
                if (height < mBarsEventMinHeight) {
                    height = mBarsEventMinHeight;
                }

                float leftX;
                int maxConcurrent = baseItem.getMaxColumns();

                if (maxConcurrent > 1) {
                    // With two concurrent bars, the shift equals the width difference, so the bars
                    // align with opposite edges. With three or more, each column is indented by
                    // mIndentBars.
                    float addWidth = maxConcurrent == 2 ? mWidthForBars - mWidthForConcurrentBars : mIndentBars;
                    if (mRightToLeftLayout) {
                        leftX = mWidthPerDay * cellPosition + mBarsStartX + numberOfEventsInMinute * addWidth;
                    } else {
                        // Left-to-right bars start at the right edge of the bar area and move left
                        // per column. Right-to-left bars move right from the left edge.
                        leftX = mWidthPerDay * innerCellPos + mBarsStartX + (mWidthForBars - mWidthForConcurrentBars) -
                                numberOfEventsInMinute * addWidth;
                    }
                } else {
                    leftX = mWidthPerDay * cellPosition + mBarsStartX;
                }

                // For example, core start 480, start 540 and 0.5 px per minute place the bar 30 px
                // below mBarsStartY.
                float top = startOffsetY + mBarsStartY + (startMinute - mCoreStartTime) * mBarsPixelPerMinute;
                float right = leftX + (maxConcurrent == 1 ? mWidthForBars : mWidthForConcurrentBars);
                float bottom = top + height;

                // Leave a small gap below a bar that ends where this one starts
                if ((maxConcurrent == 1) && (mBarsLastEndMinute == startMinute)) {
                    // The gap is 1 px after a concurrent bar and 2 px after a single one.
                    top += mBarsLastMaxCol > 1 ? 1f : 2f;
                }

                if (mFadePastEvents && EventUtil.eventIsInPast(baseItem, mContext)) {
                    mPaintBars.setColor(ColorUtils.setAlphaComponent(baseItem.getColor(), mFadePastEventsAlpha));
                } else {
                    setBarColor(baseItem);
                }
                canvas.drawRect(leftX, top, right, bottom, mPaintBars);

                if (maxConcurrent > 1) {
                  // -2 means the border colour has not been resolved yet. It is taken from the
                  // first overlapping event's cell and then kept.
                  if (mColorBorderOverlappingEvents == -2) {
                      // Get border color for concurrent events from the view's bgcolor
                      mColorBorderOverlappingEvents = getColorBorderOverlappingEvents(baseItem.getStartDay(), cellPos + week * 7);
                      if (mColorBorderOverlappingEvents != mColorBorderOverlappingEventsDefault) {
                          mPaintBorder.setColor(mColorBorderOverlappingEvents);
                      }
                  }
                  canvas.drawRect(leftX, top, right, bottom, mPaintBorder);
                }

                // Remembered for the gap check of the next bar.
                mBarsLastEndMinute = endMinute;
                mBarsLastMaxCol = maxConcurrent;
            }
        }
    }

    /**
     * Returns the background colour of a cell. Precedence is the multi-day selection, then the
     * active or selected day, then today, then the current-month weekday colour, else the past
     * colour.
     */
    private int getColorBorderOverlappingEvents(int julianDay, int numCell) {
        boolean isInMultiDaySelection = false;

        // The selection may run in either direction, so both orderings of start and end are
        // accepted.
        if (numCell >= mMultiDaySelectionStartCell && numCell <= mMultiDaySelectionEndCell) {
            isInMultiDaySelection = true;
        } else if (numCell >= mMultiDaySelectionEndCell && numCell <= mMultiDaySelectionStartCell) {
            isInMultiDaySelection = true;
        }

        // Return the background color of the given cell
        if (mMultiDaySelectionActive && isInMultiDaySelection) {
            return mColorBGActive;
        } else if (julianDay == mJulianActiveDay || mJulianSelectedDays.contains(julianDay)) {
            // While the date picker is active, the selected day falls through to the today and
            // weekday colours.
            if (!mDatePickerActive) { //Don't use selected color on DatePickerDialog
                return mColorBGActive;
            }
        }

        if (julianDay == mJulianToday) {
            return mColorBGToday;
        }

        // A last cell of -1 treats every cell as part of the current month.
        if (numCell >= mCurrentMonthFirstCell && numCell <= mCurrentMonthLastCell || mCurrentMonthLastCell == -1) {
            // pos is 1-based. For example, first shown day 2 and cell 13 give 2 + 6 = 8, which
            // wraps to 1, so index 0. This holds only while mDayOfWeekFirstShownDay is in 1..7.
            int pos = mDayOfWeekFirstShownDay + numCell % 7;
            if (pos > 7) {
                pos -= 7;
            }

            return mColorBGWeekDays[pos - 1];
        } else {
            return mColorMonthGridBGPast;
        }
    }

    private void setBarColor(BaseItem baseItem) {
        // While events are being moved onto an active or selected day, all other events are shown
        // in the disabled colour.
        if (mMoveEvents != null && !eventIsMoveEvent(baseItem.getId()) && (mJulianActiveDay != -1 || mJulianSelectedDays.size() != 0)) {
            mPaintBars.setColor(mColorDisabledEvents);
        } else {
            mPaintBars.setColor(baseItem.getColor());
        }
    }

    /**
     * This method calculates and draws a triangle marking events.
     *
     * @param left X-coordinate of the triangle's left edge.
     * @param top Y-coordinate of the triangle's top edge, before the top padding.
     * @param color Color of the event that shall be represented.
     * @param canvas Gives this method a drawable surface.
     * @param pointDown Boolean value that says if this triangle points downwards or upwards.
     */
    private void drawTriangle(float left, float top, int color, Canvas canvas, boolean pointDown) {
        // The path is reused across calls, so it must be cleared first.
        mPathTriangle.reset();
        // After the padding is added, both orientations occupy the same band, from top plus
        // padding to top plus mBarsTriangleHeight.
        top += mBarsTrianglePaddingTop;
        if (pointDown) {
            mPathTriangle.moveTo(left, top);
            mPathTriangle.lineTo(left + mBarsTriangleWidth, top);
            mPathTriangle.lineTo(left + mBarsTriangleWidth / 2, top + mBarsTriangleHeight - mBarsTrianglePaddingTop);
        } else {
            mPathTriangle.moveTo(left, mBarsTriangleHeight + top - mBarsTrianglePaddingTop);
            mPathTriangle.lineTo(left + mBarsTriangleWidth, mBarsTriangleHeight + top - mBarsTrianglePaddingTop);
            mPathTriangle.lineTo(left + mBarsTriangleWidth / 2, top);
        }
        mPathTriangle.close();
        mPaintTriangle.setColor(color);
        // While events are being moved onto an active or selected day, triangles always use the
        // default colour.
        if (mMoveEvents != null && (mJulianActiveDay != -1 || mJulianSelectedDays.size() > 0)) {
            mPaintTriangle.setColor(mColorAdditionalEventsDefault);
        }
        canvas.drawPath(mPathTriangle, mPaintTriangle);
    }
}
