package com.welmerel.bizcal.view;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.util.EventUtil;
import java.util.List;

public class MultiDayView extends View implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener,
        View.OnTouchListener{


    //////////////////////////
    // Drawing
    ////////////////////////

    /** The number of days displayed */
    private int mDayNumber;

    /** Width of the view */
    private int mWidth;

    private float mDraggedEventX;

    private float mDraggedEventShadowY1;

    private float mDraggedEventShadowY2;

    private int mCurrentLinesAllDayEvents;

    private boolean mAllDayAreaIsExpanded;

    private float mHeightBarTop;

    private float mWidthBarLeft;

    private int mMaxColumnAllDayEvents;

    private float mAllDayEventHeight;

    private float mPaddingAllDayEvent;

    private TextPaint mPaintWhiteText = new TextPaint();

    private TextPaint mPaintBlackText = new TextPaint();

    private int mJulianStartDay;

    private List<BaseItem> mEventList;

    private int mEventListSize;

    private int mIndexFirstVisibleEvent;

    private boolean mDragActive;

    private int mDraggedEventIndex;

    private BaseItem mDraggedEvent;

    private int mDraggedEventCurrentJulianDay;

    private float mTranslateX;

    private float mWidthPerDay;

    private int mMaxFullAllDayLinesNotExpanded;

    private int mMaxFullAllDayLinesExpanded;

    private boolean mIsDarkTheme;

    private Context mContext;

    private Rect mRect;

    private boolean mFadePastEvents;

    private boolean mAdjustEventTextColor;

    private boolean mEventTextColorAlwaysBlack;

    private TextPaint getTextPaint(BaseItem event) {

        // Dark text is used when it is forced, or when text colour adjustment is on and the item
        // does not ask for white text. With fading on, past items take their paint from the theme
        // in both branches.
        boolean useDarkTextColor = mEventTextColorAlwaysBlack || (mAdjustEventTextColor && !event.getTextColorOnColoredBgIsWhite());
        if (useDarkTextColor) {
            if (mFadePastEvents && EventUtil.eventIsInPast(event, mContext)) {
                if (mIsDarkTheme) return mPaintBlackText;
                return mPaintWhiteText;
            }
            return mPaintBlackText;
        } else {
            if (mFadePastEvents && EventUtil.eventIsInPast(event, mContext)) {
                if (mIsDarkTheme) return mPaintBlackText;
                return mPaintWhiteText;
            }
            return mPaintWhiteText;
        }
    }

    private int getMaxSlot() {
        int maxFullLines = mAllDayAreaIsExpanded ? mMaxFullAllDayLinesExpanded : mMaxFullAllDayLinesNotExpanded;
        // For example, with 3 full lines and 4 columns this returns 4, so the fourth item is drawn
        // in place of the "more" bar. With 5 columns it returns 3.
        return maxFullLines + (mMaxColumnAllDayEvents == maxFullLines + 1 ? 1 : 0); // If there is only one event left, display event instead of "more" bar
    }

    private int getDaysToDraw() {
        // A horizontal offset leaves partial days at both edges, so for example 7 days need 8
        // columns.
        return mTranslateX == 0 ? mDayNumber : mDayNumber + 1; // If there's an translation, we need one more day to draw (because we always need mDayNumber of days on the screen)
    }

    private boolean mRightToLeftLayout;


    /**
     * Draws the current dragged event.
     *
     * @param canvas the canvas on which to draw
     */
    private void drawDraggedEvent(Canvas canvas) {
        // An index of -1 or a null item means nothing is being dragged, so nothing is drawn.
        if (mDraggedEventIndex == -1 || mDraggedEvent == null) return;
        // Both shadow bounds are reset to -1 on every draw, so values from an earlier frame are
        // not kept.
        mDraggedEventShadowY1 = -1;
        mDraggedEventShadowY2 = -1;

        int daysToDraw = getDaysToDraw();
        if (mDraggedEvent.isAllDay()) {
            int currentDay = mDraggedEventCurrentJulianDay - mJulianStartDay;
            // Clamped to the last visible line, so an item dragged from a collapsed row still
            // draws inside the all-day area.
            int row = Math.min(mDraggedEvent.getColumn(), mCurrentLinesAllDayEvents - 1);
            // Clips the span to the days left on screen plus one. For example, with daysToDraw 8,
            // currentDay 6 and a 5-day event, the span is min(5, 3) = 3.
            int eventSpanDays = Math.min(getDaysForEvent(mDraggedEvent), daysToDraw + 1 - currentDay);
            // A -1 padding pushes the edge one pixel past the day border, so a continued piece
            // joins the previous day's piece.
            float paddingLeftEvent = mDraggedEvent.isMultiDayDuplicate() ? -1 : mPaddingAllDayEvent;
            float paddingRightEvent = currentDay + eventSpanDays - 1 <= daysToDraw ? mPaddingAllDayEvent : -1;

            // While dragging, x follows the finger. In right-to-left layout the item grows
            // leftwards, so x1 is moved back by (span - 1) day widths.
            int x1 = mDragActive ? (mRightToLeftLayout ? Math.round(mDraggedEventX  - (float) (eventSpanDays - 1) * mWidthPerDay + paddingRightEvent)
                                                      : Math.round(mDraggedEventX + paddingLeftEvent))
                                : (mRightToLeftLayout ? Math.round(mWidthPerDay * (mDayNumber - currentDay - eventSpanDays) - mTranslateX + paddingRightEvent)
                                                      : Math.round(mWidthBarLeft + mWidthPerDay * currentDay - mTranslateX + paddingLeftEvent));
            int x2 = mDragActive ? (mRightToLeftLayout ? Math.round(mDraggedEventX + mWidthPerDay - paddingLeftEvent)
                                                      : Math.round(mDraggedEventX + eventSpanDays * mWidthPerDay - paddingRightEvent))
                                : (mRightToLeftLayout ? Math.round(mWidthPerDay * (mDayNumber - currentDay) - mTranslateX - paddingLeftEvent)
                                                      : Math.round(mWidthBarLeft + mWidthPerDay * (currentDay + eventSpanDays) - mTranslateX - paddingRightEvent));

            boolean spansTwoRows = mDraggedEvent.getItemId().equals("-42") || (mDraggedEvent.getMultiDayOriginalStartDay() == mDraggedEvent.getEndDay() && mDraggedEvent.getMaxColumns() == 1); // new event dragged or multiday duplicate dragged
            // Row geometry, for example with mHeightBarTop 50, height 20, padding 2 and row 1: y1
            // = 50 + 22 + 2 = 74, y2 = 50 + 44 = 94 (or 116 across two rows).
            int y1 = Math.round(mHeightBarTop + (mAllDayEventHeight + mPaddingAllDayEvent) * row + mPaddingAllDayEvent);
            int y2 = spansTwoRows ? Math.round(mHeightBarTop + (mAllDayEventHeight + mPaddingAllDayEvent) * (row + 2))
                                  : Math.round(mHeightBarTop + (mAllDayEventHeight + mPaddingAllDayEvent) * (row + 1));

            mRect = new Rect(x1, y1, x2, y2);
            drawOneAllDayEvent(canvas, mDraggedEvent, mRect, mDraggedEventIndex, false, true, spansTwoRows);
        } else {
            drawOneEvent(canvas, mDraggedEvent, mDraggedEventCurrentJulianDay - mJulianStartDay, mDraggedEventIndex, true);
        }
    }

    /**
     * Draws all day events.
     *
     * @param canvas the canvas on which to draw
     */
    private void drawAllDayEvents (Canvas canvas) {
        int day = mJulianStartDay;
        if (mEventList == null || mEventListSize <= 0) return;

        int currentEventIndex = mIndexFirstVisibleEvent;
        int daysToDraw = getDaysToDraw();
        int maxSlot = getMaxSlot();

        for (int dayIndex = 0; dayIndex < daysToDraw; dayIndex++) {

            // The scan only moves forward, so the list must be ordered by start day. Items
            // starting before the current day are skipped.
            while (currentEventIndex < mEventListSize && mEventList.get(currentEventIndex).getStartDay() < day) {
                currentEventIndex++;
            }

            // day still has to advance together with dayIndex.
            if (currentEventIndex >= mEventListSize) {
                day++;
                continue;
            }

            int laststCurrentEventIndex = currentEventIndex;
            // Collects the run of all-day items for this day. The run stops at the first item that
            // is not drawn as all-day, so those items must come first within a day or they are
            // passed over.
            while (laststCurrentEventIndex < mEventListSize &&
                    mEventList.get(laststCurrentEventIndex).getStartDay() == day &&
                    mEventList.get(laststCurrentEventIndex).drawAsAllDay()) {
                laststCurrentEventIndex++;
            }

            if (currentEventIndex <= laststCurrentEventIndex - 1) {
                drawAllDayEventsForDay(canvas, dayIndex, currentEventIndex, laststCurrentEventIndex - 1, maxSlot, daysToDraw);
            }

            currentEventIndex = laststCurrentEventIndex;
            day++;
        }
    }

    /**
     * Draws all day events for one day
     *
     * @param canvas the canvas on which to draw
     * @param dayIndex index of the day for which the events are drawn
     * @param firstEventIndex the index of the first all day event of that day
     * @param lastEventIndex the index of the last all day event of that day
     * @param maxSlot the last visible slot that is not collapsed into the expand button
     * @param daysToDraw the number of the visible days
     */
    private void drawAllDayEventsForDay(Canvas canvas, int dayIndex, int firstEventIndex, int lastEventIndex, int maxSlot, int daysToDraw) {

        // Draws all events which are not collapsed into the "more" bar
        for (int eventIndex = 0; eventIndex <= (lastEventIndex - firstEventIndex); eventIndex++) {

            BaseItem event = mEventList.get(firstEventIndex + eventIndex);

            if (dayIndex != 0 && event.isMultiDayDuplicate()) {
                if (event.isAllDay() || event.isExchangeAllDay() || event.getMultiDayOriginalStartDay() != event.getStartDay() - 1) { // on later days only timed duplicates that started the day before are drawn
                    continue;
                }
            }

            // A max column count of 0 has the column computed here before the row is read.
            if (event.getMaxColumns() == 0) {
                computeMultiDayDuplicateColumn(event, lastEventIndex - firstEventIndex + 1, firstEventIndex + eventIndex);
            }

            int row = event.getColumn();
            if (row < maxSlot) {

                int eventSpanDays;
                float paddingLeftEvent;
                float paddingRightEvent;

                boolean onlyEventOfDay = firstEventIndex == lastEventIndex;

                eventSpanDays = Math.min(getDaysForEvent(event), daysToDraw + 1);
                paddingLeftEvent = event.isMultiDayDuplicate() ? -1 : mPaddingAllDayEvent;
                paddingRightEvent = dayIndex + eventSpanDays - 1 <= daysToDraw ? mPaddingAllDayEvent : -1;

                // Timed items shown in the all-day area get no horizontal padding.
                float paddingLeft = 0;
                float paddingRight = 0;

                if (event.isAllDay() || event.isExchangeAllDay()) {
                    paddingLeft = paddingLeftEvent;
                    paddingRight = paddingRightEvent;
                }

                // A lone event whose original start day equals its end day fills two rows
                int rowSpan = onlyEventOfDay && event.getMultiDayOriginalStartDay() == event.getEndDay() ? 2: 1;

                if (mRightToLeftLayout) {
                    // Right-to-left layout mirrors the x positions from mWidth - mWidthBarLeft.
                    mRect = new Rect(Math.round(mWidth - mWidthBarLeft - mWidthPerDay * (dayIndex + eventSpanDays) - mTranslateX + paddingRight),
                            Math.round(mHeightBarTop + (mAllDayEventHeight + mPaddingAllDayEvent) * row + mPaddingAllDayEvent),
                            Math.round(mWidth - mWidthBarLeft - mWidthPerDay * dayIndex  - mTranslateX - paddingLeft),
                            Math.round(mHeightBarTop + (mAllDayEventHeight + mPaddingAllDayEvent) * (row + rowSpan)));
                } else {
                    mRect = new Rect(Math.round(mWidthBarLeft + mWidthPerDay * dayIndex  - mTranslateX + paddingLeft),
                            Math.round(mHeightBarTop + (mAllDayEventHeight + mPaddingAllDayEvent) * row + mPaddingAllDayEvent),
                            Math.round(mWidthBarLeft + mWidthPerDay * (dayIndex + eventSpanDays) - mTranslateX - paddingRight),
                            Math.round(mHeightBarTop + (mAllDayEventHeight + mPaddingAllDayEvent) * (row + rowSpan)));
                }

                drawOneAllDayEvent(canvas, event, mRect, firstEventIndex + eventIndex, false, false, rowSpan == 2);
            }
        }

        // Draw slots that are collapsed into the expand button
        if (mMaxColumnAllDayEvents < maxSlot) return; // Nothing to draw

        //Calculate amount of hidden events
        int hiddenEvents = 0;
        for (int j = 0; j <= (lastEventIndex - firstEventIndex); j++) {
            BaseItem event = mEventList.get(firstEventIndex + j);
            if (event.getMaxColumns() == 0) {
                computeMultiDayDuplicateColumn(event, lastEventIndex - firstEventIndex + 1, firstEventIndex + j);
            }
            if (event.getColumn() >= maxSlot) {
                hiddenEvents++;
            }
        }

        int index = 0;
        // Each hidden item gets an equal share of the day width. For example, 100 px with 4 hidden
        // items gives 25 px each.
        float smallestEventWidth = mWidthPerDay / (float) hiddenEvents;

        for (int i = 0; i <= (lastEventIndex - firstEventIndex); i++) {

            BaseItem event = mEventList.get(firstEventIndex + i);
            if (event.getColumn() >= maxSlot && event.drawAsAllDay()) {

                // Draw the event in its share of the collapsed slot
                if (mRightToLeftLayout) {
                    mRect = new Rect(Math.round(mWidthPerDay * (mDayNumber - dayIndex) - mTranslateX  - index * smallestEventWidth - smallestEventWidth + 1),
                            Math.round(mHeightBarTop + (mAllDayEventHeight + mPaddingAllDayEvent) * maxSlot + mPaddingAllDayEvent),
                            Math.round(mWidthPerDay * (mDayNumber - dayIndex) - mTranslateX - index * smallestEventWidth - 1),
                            Math.round(mHeightBarTop + (mAllDayEventHeight + mPaddingAllDayEvent) * (maxSlot + 1)));
                } else {
                    // Insets each share by 1 px on each side, leaving a 2 px gap between
                    // neighbours. For example, with a day starting at x = 0, share 2 of 25 px
                    // spans 51 to 74.
                    mRect = new Rect(Math.round(mWidthBarLeft + mWidthPerDay * dayIndex - mTranslateX + index * smallestEventWidth + 1),
                            Math.round(mHeightBarTop + (mAllDayEventHeight + mPaddingAllDayEvent) * maxSlot + mPaddingAllDayEvent),
                            Math.round(mWidthBarLeft + mWidthPerDay * dayIndex - mTranslateX + index * smallestEventWidth + smallestEventWidth - 1),
                            Math.round(mHeightBarTop + (mAllDayEventHeight + mPaddingAllDayEvent) * (maxSlot + 1)));
                }

                drawOneAllDayEvent(canvas, event, mRect, firstEventIndex + i, true, false, false);
                index++;
            }
        }
    }

}
