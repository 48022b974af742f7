/*
 * Draws one day as a vertical strip. All-day items become horizontal lines at the top, and timed
 * items become bars placed by minute within a core-hours window. Triangles below the bars stand
 * for items that fall outside that window or exceed the all-day line limit. A highlighted event
 * gets dashed lines at its top and bottom edges and an arrow in a reserved area on the right.
 * setEvents filters items to this day, but column positions need the pixel-per-minute scale, which
 * only setValues in onDraw produces, so that step can wait until the first draw. Touches pass
 * through a GestureDetectorCompat: a tap notifies the selection listener, a long press forwards
 * the highlighted item to the InvitesFragment, and an active action mode in that fragment turns
 * touch handling off.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.ui.content.InvitesFragment;
import com.welmerel.bizcal.util.EventUtil;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The view is its own touch listener and gesture listener, so onTouch feeds raw events to
 * mDetector, which calls back into onDown, onSingleTapUp and the other gesture methods below.
 */
public class DayBar extends View implements GestureDetector.OnGestureListener, View.OnTouchListener {

    private Context mContext;
    private GestureDetectorCompat mDetector;
    private MonthView.OnSingleDaySelectionChangedListener mOnSingleDaySelectionChangedListener;

    private Paint mPaintBG = new Paint();
    private Paint mPaintBorder = new Paint();
    private Paint mPaintTriangle = new Paint();
    private Paint mPaintBars = new Paint();

    private Path mPathTriangle = new Path();

    /**
     * mBarsLastEndMinute and mBarsLastMaxCol hold the end minute and column count of the previous
     * timed bar within one draw, so a bar that starts exactly there can be nudged down.
     */
    private int mJulianDay, mWidth, mHeight, mBackgroundColor, mTouchedColor, mCheckedColor, mColorAdditionalEventsDefault,
            mBarsLastEndMinute, mBarsLastMaxCol, mBarsColorTriangleBeforeCoreHours, mBarsColorTriangleAfterCoreHours,
            mColorBorderOverlappingEvents, mBarsAllDayPos, mHighlightedItemColor;

    /**
     * mComputePositions marks events that arrived before any draw had set the scale, so onDraw
     * must compute their positions later.
     */
    private boolean mTouched, mComputePositions = false, mChecked, mBarsShowTriangleBeforeCoreHours, mBarsShowTriangleAfterCoreHours;

    private float mHeightPerDay, mWidthPerDay,
            mPaddingTextLeftRight, mPaddingDayNumber, mHeightAllDayLine, mPaddingAllDayLine, mPaddingAllDayLinesTop, mPaddingBarsTop,
            mBarsStartX, mBarsStartY, mHighlightLineY1, mHighlightLineY2,
            mBarsPixelPerMinute, mWidthForBars, mWidthForConcurrentBars, mBarsEventMinHeight, mBarsTriangleHeight, mBarsTriangleMaxWidth,
            mBarsTrianglePaddingTop,  mBarsTriangleWidth, mIndentBars, mBarsTrianglePaddingBetween, mHeightForBars,
            mWidthForEvents, mPaddingBarsRight, mPaddingBarsLeft, mArrowAreaWidth, mArrowHeight, mArrowPaddingLeft;

    /**
     * Core start and end times are minutes of the day that bound the bar area vertically;
     * setHighlightedEvent can widen them.
     */
    private int mCoreStartTime, mCoreEndTime, mMaxAllDayLines, mColorBorderOverlappingEventsDefault;

    private ArrayList<BaseItem> mEventList = new ArrayList<>();

    /**
     * A highlight matches on item id plus multi-day original begin, so for a multi-day item only
     * the copy with that begin is highlighted.
     */
    private String mHighlightedItemId;
    private long mHighlightedItemMultiDayOriginalBegin;

    private InvitesFragment mInvitesFragment;

    public DayBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        mPaddingBarsRight = getResources().getDimension(R.dimen.invite_bars_padding);
        mPaddingBarsLeft = getResources().getDimension(R.dimen.invite_bars_padding);
        mArrowAreaWidth = getResources().getDimension(R.dimen.invite_arrow_area_width);
        mArrowHeight = getResources().getDimension(R.dimen.invite_arrow_height);
        mArrowPaddingLeft = getResources().getDimension(R.dimen.invite_arrow_padding_left);

        mChecked = false;

        TypedValue typedValue = new TypedValue();
        mContext.getTheme().resolveAttribute(R.attr.body_secondary_bg, typedValue, true);
        mBackgroundColor = typedValue.data;

        mContext.getTheme().resolveAttribute(R.attr.active_indicator, typedValue, true);
        mTouchedColor = getResources().getColor(typedValue.resourceId);

        mContext.getTheme().resolveAttribute(R.attr.agenda_item_timebox_checked, typedValue, true);
        mCheckedColor = getResources().getColor(typedValue.resourceId);

        mContext.getTheme().resolveAttribute(R.attr.month_additional_events, typedValue, true);
        mColorAdditionalEventsDefault = getResources().getColor(typedValue.resourceId);

        mPaintBars.setStyle(Paint.Style.FILL);

        mPaintTriangle.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintTriangle.setAntiAlias(true);
        mPaintTriangle.setStrokeWidth(1);

        mPaintBorder.setStyle(Paint.Style.STROKE);

        mContext.getTheme().resolveAttribute(R.attr.month_border_overlapping_events, typedValue, true);
        mColorBorderOverlappingEventsDefault = getResources().getColor(typedValue.resourceId);

        mPaintBorder.setColor(mColorBorderOverlappingEventsDefault);
        mPaintBorder.setStrokeWidth(0);

        mPaddingDayNumber = getResources().getDimension(R.dimen.month_day_number_padding_left_top);
        mPaddingTextLeftRight = getResources().getDimension(R.dimen.month_text_padding_left_right);
        mHeightAllDayLine = getResources().getDimension(R.dimen.month_height_all_day_line);
        mPaddingAllDayLine = getResources().getDimension(R.dimen.month_all_day_line_padding);

        // Keeps at least 2 px between all-day lines even if the dimension resolves smaller.
        if(mPaddingAllDayLine<2) {
            mPaddingAllDayLine = 2;
        }

        mPaddingAllDayLinesTop = mPaddingTextLeftRight / 2;

        mPathTriangle.setFillType(Path.FillType.EVEN_ODD);

        mDetector = new GestureDetectorCompat(mContext,this);
        setOnTouchListener(this);

        mMaxAllDayLines = Settings.Month.getMonthViewAllDayLines(mContext);

        mPaddingBarsTop = getResources().getDimension(R.dimen.month_bars_padding_top);
        // At least 3 px, so very short events still show as a visible bar.
        mBarsEventMinHeight = Math.max(getResources().getDimension(R.dimen.month_bars_event_min_height), 3);
        // Bars start below space reserved for mMaxAllDayLines lines, even when fewer exist; e.g.
        // top padding 4, three lines of 6 + 2 and bar padding 5 give 4 + 24 + 5 = 33.
        mBarsStartY = mPaddingAllDayLinesTop + (mMaxAllDayLines * (mHeightAllDayLine + mPaddingAllDayLine)) + mPaddingBarsTop;
        mBarsTriangleHeight = getResources().getDimension(R.dimen.month_bars_triangle_height);
        mBarsTriangleMaxWidth = getResources().getDimension(R.dimen.month_bars_triangle_max_width);
        mBarsTrianglePaddingTop = getResources().getDimension(R.dimen.month_bars_triangle_padding_top);
        mBarsTrianglePaddingBetween = getResources().getDimension(R.dimen.month_bars_triangle_padding_between);

        mCoreStartTime = Settings.Time.getStartTime(mContext);
        mCoreEndTime = Settings.Time.getEndTime(mContext);
    }

    /**
     * setEvents filters by mJulianDay and onSingleTapUp calls the listener, so init must run first
     * with a non-null listener.
     */
    public void init(int julianDay, MonthView.OnSingleDaySelectionChangedListener listener) {
        mTouched = false;
        mJulianDay = julianDay;
        mOnSingleDaySelectionChangedListener = listener;
    }

    private void computeEventPositions() {
        // The minimum bar height is turned into a duration: pixels divided by pixels-per-minute
        // gives minutes, times 60000 gives milliseconds; e.g. 3 px at 0.5 px/min is 6 minutes,
        // 360000 ms.
        EventUtil.computePositions(mEventList, Math.round(mBarsEventMinHeight / mBarsPixelPerMinute * 60000), false, true);
        mComputePositions = false;
    }

    public void setEvents(List<BaseItem> events) {
        // Each call replaces the list; with null or empty input it stays empty and no positions
        // are computed.
        mEventList = new ArrayList<>();

        if(events != null && events.size() > 0) {
            int size = events.size();

            int i = 0;
            // Expects items sorted by start day: skips earlier days, then copies only the
            // contiguous run starting on mJulianDay; e.g. start days [5, 6, 6, 7] for day 6 copy
            // indices 1 and 2.
            while (i < size && events.get(i).getStartDay() < mJulianDay) {
                i++;
            }
            if(i < size) {
                while (i < size && events.get(i).getStartDay() == mJulianDay) {
                    mEventList.add(events.get(i));
                    i++;
                }
            }

            // The scale is still zero before the first onDraw, so the position step is deferred
            // rather than run with a useless scale.
            if(mBarsPixelPerMinute == 0){
                mComputePositions = true;
            }
            else {
                computeEventPositions();
            }
        }
    }

    /**
     * Recomputes every size from the canvas on each draw, so a size change or widened core hours
     * takes effect on the next onDraw.
     */
    private void setValues(Canvas canvas) {
        mWidth = canvas.getWidth();
        mHeight = canvas.getHeight();

        // The rightmost mArrowAreaWidth pixels are kept free for the highlight arrow.
        mWidthPerDay = mWidth - mArrowAreaWidth;
        mHeightPerDay = mHeight;

        // Bar height is what remains after the day-number padding, everything above mBarsStartY
        // and the triangle row at the bottom.
        mHeightForBars = mHeightPerDay - mPaddingDayNumber - mBarsStartY - mBarsTriangleHeight;
        mWidthForBars = mWidthPerDay - mPaddingBarsRight-mPaddingBarsLeft;
        // Overlapping bars are each 60% of the bar width and shifted sideways so they stay partly
        // visible.
        mWidthForConcurrentBars = mWidthForBars * 0.6f;
        mIndentBars = mWidthPerDay - mPaddingBarsRight-mPaddingBarsLeft - mWidthForConcurrentBars;

        // The column step for three or more overlaps is half of the remaining 40%; e.g. bar width
        // 100 gives concurrent width 60 and step 20.
        mIndentBars = (mWidthPerDay - mPaddingBarsRight-mPaddingBarsLeft - mWidthForConcurrentBars) / 2f;

        mBarsStartX = mPaddingBarsLeft;

        // E.g. 300 px of bar height with core hours 480 to 1080 (600 minutes) gives 0.5 px per
        // minute.
        mBarsPixelPerMinute = mHeightForBars / (mCoreEndTime - mCoreStartTime);
        // Each triangle takes at most half the width minus a gap, capped at the maximum, so before
        // and after triangles fit side by side.
        mBarsTriangleWidth = Math.min(mWidthForBars / 2 - mBarsTrianglePaddingBetween, mBarsTriangleMaxWidth);

        // Used only as the x limit for touch feedback in onDown.
        mWidthForEvents = mWidthPerDay - (2 * mPaddingTextLeftRight);
    }

    public void setHighlightedEvent(Event event){
        mHighlightedItemId = event.getItemId();
        mHighlightedItemMultiDayOriginalBegin = event.getMultiDayOriginalBegin();
        mHighlightedItemColor = event.getColor();

        // A timed highlighted event widens the core hours to contain it, and the wider range stays
        // in place for later draws; the new scale is applied when setValues runs on the next draw.
        if(!event.isAllDay()) {
            if(event.getStartMinute() < mCoreStartTime){
                mCoreStartTime = event.getStartMinute();
            }

            if(event.getEndMinute() > mCoreEndTime){
                mCoreEndTime = event.getEndMinute();
            }
        }

        requestLayout();
    }

    private void drawBackground(Canvas canvas){
        // Checked takes precedence over touched, which takes precedence over the plain background.
        mPaintBG.setColor(mChecked ? mCheckedColor : (mTouched ? mTouchedColor : mBackgroundColor));
        canvas.drawRect(0, 0, mWidthPerDay, mHeight, mPaintBG);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        setValues(canvas);

        drawBackground(canvas);

        // Runs after setValues so the deferred position step uses the real scale.
        if(mComputePositions && mBarsPixelPerMinute > 0) {
            computeEventPositions();
        }

        // Bars go first because drawing them records the highlight coordinates that the dashed
        // lines and arrow then use, painted on top.
        drawEventsForDayAsBars(canvas);
        drawHighlightedItemLines(canvas);
        drawArrow(canvas);
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // While the fragment has an action mode, this view ignores gestures.
        if(mInvitesFragment != null && mInvitesFragment.hasActiveActionMode()){
            return false;
        }

        // Only touches left of mWidthForEvents show feedback, but true is returned either way so
        // the detector keeps receiving the rest of the gesture.
        if(event.getX() <= mWidthForEvents) {
            mTouched = true;

            if(mInvitesFragment != null) {
                mInvitesFragment.setTouchFeedBackOnDayBar(true);
            }

            invalidate();
        }
        return true;
    }

    public void removeTouchFeedback(){
        if(mTouched) {
            mTouched = false;
            invalidate();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(mInvitesFragment != null && mInvitesFragment.hasActiveActionMode()){
            return false;
        }

        // If the detector does not consume an up event, the feedback is cleared here so the
        // touched color does not stick, e.g. after a long press.
        if (mDetector.onTouchEvent(event)) {
            return true;
        }

        int action = event.getAction();
        // Masking drops the pointer-index bits so ACTION_POINTER_UP matches for any pointer.
        int actionCode = action & MotionEvent.ACTION_MASK;

        if ((actionCode == MotionEvent.ACTION_UP) || (actionCode == MotionEvent.ACTION_POINTER_UP)) {
            removeTouchFeedback();
        }
        return true;
    }
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Scrolling or flinging cancels the pressed look without consuming the event.
        removeTouchFeedback();
        return false;
    }
    @Override
    public void onLongPress(MotionEvent e) {
        if(mInvitesFragment != null) {
            // Forwards the highlighted item wherever the press lands; the id is null if
            // setHighlightedEvent was never called.
            mInvitesFragment.performLongClick(mHighlightedItemId, mHighlightedItemMultiDayOriginalBegin);
        }
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        removeTouchFeedback();
        return false;
    }
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if(mInvitesFragment != null && mInvitesFragment.hasActiveActionMode()){
            return false;
        }

        // Reports this day to the listener; the other arguments are fixed values.
        mOnSingleDaySelectionChangedListener.onSingleDaySelectionChanged(0, false, mJulianDay, null);
        removeTouchFeedback();
        return true;
    }

    private void drawHighlightedItemLines(Canvas canvas){
        Paint paint = new Paint();
        paint.setColor(mHighlightedItemColor);
        paint.setStrokeWidth(getResources().getDimension(R.dimen.invite_dotted_line_stroke_width));
        paint.setStyle(Paint.Style.STROKE);

        // Two horizontal lines across the day width, at the highlighted item's top and bottom
        // edges.
        Path path = new Path();
        path.moveTo(0, mHighlightLineY1);
        path.lineTo(mWidthPerDay, mHighlightLineY1);
        path.moveTo(0, mHighlightLineY2);
        path.lineTo(mWidthPerDay, mHighlightLineY2);

        float interval = getResources().getDimension(R.dimen.invite_dotted_line_interval);
        // Equal dash and gap lengths give an even dotted pattern.
        float[] intervals = new float[] {interval, interval};
        DashPathEffect effect = new DashPathEffect(intervals, 0f);
        paint.setPathEffect(effect);

        canvas.drawPath(path, paint);
    }

    private void drawArrow(Canvas canvas) {
        // Both coordinates zero means no bar has been matched as highlighted, so no arrow is
        // drawn.
        if(mHighlightLineY1 == 0f && mHighlightLineY2 == 0f){
            return;
        }

        Paint paint = new Paint();
        paint.setColor(mHighlightedItemColor);

        // E.g. lines at 100 and 140 with arrow height 10 give a midpoint of 120 and a base from
        // 115 to 125.
        float middleArrow = mHighlightLineY1 + ((mHighlightLineY2 - mHighlightLineY1) / 2f);
        float leftArrowLineY = middleArrow - mArrowHeight / 2f;
        float rightArrowLineY = middleArrow + mArrowHeight / 2f;


        Path path = new Path();
        // The triangle's base sits on the right edge and its tip points left toward the
        // highlighted item.
        path.moveTo(mWidth, leftArrowLineY);
        path.lineTo(mWidth, rightArrowLineY);
        path.lineTo(mWidth - mArrowAreaWidth + mArrowPaddingLeft, middleArrow);
        path.close();

        canvas.drawPath(path, paint);
    }

    public void toggleChecked(){
        mChecked = !mChecked;
        invalidate();
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
        invalidate();
    }

    public void setFragment(InvitesFragment fragment) {
        mInvitesFragment = fragment;
    }

    ///////////////////////////////////////////////////
    //
    // DRAW EVENTS
    //
    ///////////////////////////////////////////////////

    private void drawEventsForDayAsBars(Canvas canvas) {
        // Per-draw state. No triangle is needed until an item sets its flag, and -2 means the
        // border color has not been picked in this draw.
        mBarsAllDayPos = 0;
        mBarsLastEndMinute = 0;
        mBarsLastMaxCol = 0;
        mBarsShowTriangleBeforeCoreHours = false;
        mBarsShowTriangleAfterCoreHours = false;
        mColorBorderOverlappingEvents = -2;

        // All-day items must come first in the list; they are drawn in order until the first timed
        // item.
        int i = 0;
        while (i < mEventList.size() && mEventList.get(i).drawAsAllDay()) {
            drawOneEventAsBar(canvas, mEventList.get(i));
            i++;
        }

        // Timed bars are drawn column by column so later columns paint over earlier ones, and pass
        // 2 also takes every column above 2. A pass runs only if the previous one saw a higher
        // column; e.g. columns {0, 1} run passes 0 and 1, then stop.
        boolean filledGoodCandidate = true;
        for (int col = 0; col < 3; col++) {
            if (!filledGoodCandidate) {
                break;
            }
            filledGoodCandidate = false;
            for (int j = i; j < mEventList.size(); j++) {
                BaseItem columnEvent = mEventList.get(j);
                if (columnEvent.getColumn() == col ||
                        (col == 2 && columnEvent.getColumn() >= 2)) {
                    drawOneEventAsBar(canvas, columnEvent);
                } else if (columnEvent.getColumn() > col) {
                    filledGoodCandidate = true;
                }
            }
        }

        // The after-core triangle sits at the right and the before-core one at the left, both just
        // below the bar area.
        if(mBarsShowTriangleAfterCoreHours){
            drawTriangle(mBarsStartX + mWidthForBars - mBarsTriangleWidth, mBarsStartY + mHeightForBars, mBarsColorTriangleAfterCoreHours, canvas, true);
        }
        if(mBarsShowTriangleBeforeCoreHours){
            drawTriangle(mBarsStartX, mBarsStartY + mHeightForBars, mBarsColorTriangleBeforeCoreHours, canvas, false);
        }

        // Restores the border paint if this draw switched it to another color.
        if(mColorBorderOverlappingEvents != mColorBorderOverlappingEventsDefault){
            mPaintBorder.setColor(mColorBorderOverlappingEventsDefault);
        }
    }

    private void drawOneEventAsBar(Canvas canvas, BaseItem event) {
        if (event.drawAsAllDay()) {
            // Only mMaxAllDayLines lines are drawn; any further all-day item is counted in the
            // after-core triangle, whose color becomes the additional-events default once two
            // different colors have been seen.
            if(mBarsAllDayPos < mMaxAllDayLines) {
                // The half-pixel offsets widen the rectangle slightly on every side.
                float leftOffset = -0.5f, rightOffset = 0.5f, startY, startX, endX, yOffset = 0.5f;

                int eventDays = MonthView.getDaysForEvent(event);

                // E.g. top padding 4, line height 6, padding 2 and position 2 give a top of 20 and
                // a bottom of 18 + 4 + 4 + 0.5 = 26.5.
                startY = ((mHeightAllDayLine + mPaddingAllDayLine) * mBarsAllDayPos) + mPaddingAllDayLinesTop;

                // Copies of multi-day items start at the left edge, and only single-day all-day
                // items stop short of the right edge, so spans join the neighbouring days.
                if (!event.isMultiDayDuplicate()) {
                    startX = mPaddingTextLeftRight / 2;
                } else {
                    startX = 0f;
                }

                if (eventDays <= 1 && (event.isAllDay() || event.isExchangeAllDay())) {
                    endX = mWidthPerDay - mPaddingTextLeftRight / 2;
                } else {
                    endX = mWidthPerDay;
                }

                setBarColor(event);

                canvas.drawRect(startX + leftOffset, startY + leftOffset, endX + rightOffset,
                        (mHeightAllDayLine * (mBarsAllDayPos + 1)) + (mPaddingAllDayLine * mBarsAllDayPos)
                        + mPaddingAllDayLinesTop + yOffset, mPaintBars);

                // Records this line's edges for the dashed highlight lines and the arrow.
                if(mHighlightedItemId != null && mHighlightedItemId.equals(event.getItemId())
                        && mHighlightedItemMultiDayOriginalBegin == event.getMultiDayOriginalBegin()){
                    mHighlightLineY1 = startY + leftOffset;
                    mHighlightLineY2 = (mHeightAllDayLine * (mBarsAllDayPos + 1)) + (mPaddingAllDayLine * mBarsAllDayPos)
                            + mPaddingAllDayLinesTop + yOffset;
                }

                mBarsAllDayPos++;
            }
            else if(!mBarsShowTriangleAfterCoreHours){
                mBarsColorTriangleAfterCoreHours  = event.getColor();
                mBarsShowTriangleAfterCoreHours = true;
            }
            else if(event.getColor() != mBarsColorTriangleAfterCoreHours){
                mBarsColorTriangleAfterCoreHours = mColorAdditionalEventsDefault;
            }
        }
        else {
            int startD = event.getStartMinute();
            int endD = event.getEndMinute();

            // A day after a multi-day item's first day starts at minute 0; the item's first day
            // runs to 1440 if it ends on a later day.
            if(event.getMultiDayOriginalStartDay() != event.getStartDay()) {
                startD = 0;
            }
            else if(event.getStartDay() != event.getEndDay()) {
                endD = 24 * 60;
            }

            // Outside core hours means ending before or starting after them, or touching a bound
            // with nonzero length; e.g. with core 480 to 1080, 420 to 480 counts as before, while
            // 480 to 480 is drawn.
            if(endD < mCoreStartTime || startD > mCoreEndTime
                    || (endD == mCoreStartTime && endD != startD) || (startD == mCoreEndTime && endD != startD)){
                // Ending at or before core start means before; everything else outside counts as
                // after.
                if(endD <= mCoreStartTime) {
                    if(!mBarsShowTriangleBeforeCoreHours){
                        mBarsColorTriangleBeforeCoreHours = event.getColor();
                        mBarsShowTriangleBeforeCoreHours = true;
                    }
                    else if(event.getColor() != mBarsColorTriangleBeforeCoreHours){
                        mBarsColorTriangleBeforeCoreHours = mColorAdditionalEventsDefault;
                    }
                }
                else {
                    if(!mBarsShowTriangleAfterCoreHours){
                        mBarsColorTriangleAfterCoreHours = event.getColor();
                        mBarsShowTriangleAfterCoreHours = true;
                    }
                    else if(event.getColor() != mBarsColorTriangleAfterCoreHours){
                        mBarsColorTriangleAfterCoreHours = mColorAdditionalEventsDefault;
                    }
                }
            }
            else {
                int max = 0;
                // Clips to core hours; continuation copies also start at core start, and items
                // ending on a later day stop at core end.
                if(startD < mCoreStartTime || event.isMultiDayDuplicate()) {
                    startD = mCoreStartTime;
                }

                if(endD > mCoreEndTime || event.getEndDay() > event.getStartDay()) {
                    endD = mCoreEndTime;
                }

                max = event.getColumn();

                // Columns above 2 share the column-2 position.
                if(max >= 3){
                    max = 2;
                }

                // E.g. 540 to 600 at 0.5 px/min is 30 px tall, starting 30 px below mBarsStartY
                // when the core starts at 480.
                float heightForEvent = (endD - startD) * mBarsPixelPerMinute;
                heightForEvent = heightForEvent < mBarsEventMinHeight ? mBarsEventMinHeight : heightForEvent;
                float startY1 = mBarsStartY + ((startD - mCoreStartTime) * mBarsPixelPerMinute);
                float startY2 = startY1 + heightForEvent;

                float startX1, startX2;

                if(event.getMaxColumns() > 1) {
                    // With bar width 100: for two columns, column 0 spans 40 to 100 and column 1
                    // spans 0 to 60; for three or more, columns 0, 1 and 2 start at 40, 20 and 0.
                    float indent = event.getMaxColumns() == 2 ? mWidthForBars - mWidthForConcurrentBars : mIndentBars;
                    startX1 = mBarsStartX + (mWidthForBars - mWidthForConcurrentBars) - (max * indent);
                }
                else {
                    startX1 = mBarsStartX;
                }

                startX2 = startX1 + (event.getMaxColumns() == 1 ? mWidthForBars : mWidthForConcurrentBars);

                float secondOffset = 2f;

                // A full-width bar starting where the previous bar ended moves down 1 px after
                // overlapping bars, else 2 px, leaving a visible gap.
                if(event.getMaxColumns() == 1 && mBarsLastEndMinute == startD){
                    startY1 += mBarsLastMaxCol > 1 ? 1f : secondOffset;
                }

                setBarColor(event);
                canvas.drawRect(startX1, startY1, startX2, startY2, mPaintBars);

                // bars with other bars next to them get a border to separate them
                if(event.getMaxColumns() > 1){
                    // The border color is picked once per draw, when the first overlapping bar
                    // appears.
                    if(mColorBorderOverlappingEvents == -2){
                        mColorBorderOverlappingEvents = getColorBorderOverlappingEvents();

                        if(mColorBorderOverlappingEvents != mColorBorderOverlappingEventsDefault){
                            mPaintBorder.setColor(mColorBorderOverlappingEvents);
                        }
                    }
                    canvas.drawRect(startX1, startY1, startX2, startY2, mPaintBorder);
                }

                // Saves this bar's end and column count for the gap check on the next bar.
                mBarsLastEndMinute = endD;
                mBarsLastMaxCol = event.getMaxColumns();

                if(mHighlightedItemId != null && mHighlightedItemId.equals(event.getItemId())
                        && mHighlightedItemMultiDayOriginalBegin == event.getMultiDayOriginalBegin()){
                    mHighlightLineY1 = startY1;
                    mHighlightLineY2 = startY2;
                }
            }
        }
    }

    private int getColorBorderOverlappingEvents(){
        return mBackgroundColor;
    }

    private void setBarColor(BaseItem event){
        mPaintBars.setColor(event.getColor());
    }

    private void drawTriangle(float xStart, float yStart, int color, Canvas canvas, boolean upsideDown) {
        mPathTriangle.reset();
        // The triangle spans from mBarsTrianglePaddingTop below yStart down to yStart plus the
        // triangle height; upsideDown points it down, otherwise up.
        yStart = yStart + mBarsTrianglePaddingTop;

        if(upsideDown){
            mPathTriangle.moveTo(xStart, yStart);
            mPathTriangle.lineTo(xStart + mBarsTriangleWidth, yStart);
            mPathTriangle.lineTo(xStart + (mBarsTriangleWidth / 2f), (yStart + mBarsTriangleHeight) - mBarsTrianglePaddingTop);
        }
        else {
            mPathTriangle.moveTo(xStart, yStart + mBarsTriangleHeight - mBarsTrianglePaddingTop);
            mPathTriangle.lineTo(xStart + mBarsTriangleWidth, yStart + mBarsTriangleHeight - mBarsTrianglePaddingTop);
            mPathTriangle.lineTo(xStart + (mBarsTriangleWidth / 2f), yStart);
        }

        mPathTriangle.close();
        mPaintTriangle.setColor(color);

        canvas.drawPath(mPathTriangle, mPaintTriangle);
    }
}
