package com.welmerel.bizcal.view;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import com.welmerel.bizcal.ui.MainActivity;
import com.dftsoft.fopz.app.R;
import java.util.Calendar;

public class MultiDayView extends View implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {
    private long mStartDay;
    private float mTranslateX;
    private float mTranslateY;
    private int mWidth;
    private int mHeight;

    private Paint mPaintBodyBG = new Paint();
    private TextPaint mPaintWhiteText = new TextPaint();
    private TextPaint mPaintBlackText = new TextPaint();
    private TextPaint mPaintTaskText = new TextPaint();
    private TextPaint mPaintColoredText = new TextPaint();
    private int[] mColorBGWeekDays = new int[7];
    private float mAllDayTextFontSpacing;
    private int mAllDayTextClipBottom1Line;
    private int mAllDayTextClipBottom2Lines;
    private float mEventMinHeight;
    private float mEventMinHeightTwoLines;
    private float mEventMinVerticalTextAreaBeforeScroll;
    private float mTimeTextHeight;
    private float mTimeTextWidth;

    private float mWidthPerDay;
    private float mIndentOverlapping;

    private float mHeightPerHour;
    private float mHeightForEvents;


    private void dayNumberChanged() {
        // A width of 0 means the view has not been measured yet. Every derived size is skipped
        // until a real width exists.
        if (mWidth != 0) {
            computeMaxColumnAllDayEvents();
            calculateTextSizes();

            // mWidthBarLeft is a float, so this is float division. For example (1081 - 80 + 1) / 7
            // gives about 143.14. mDayNumber must be above 0, or the width becomes infinite.
            mWidthPerDay = (mWidth-mWidthBarLeft+1)/mDayNumber;

            if (mOverlappingItemsMode) {
                // Outside overlapping mode the previous indent is kept, not reset.
                mIndentOverlapping = mWidthPerDay/4;
            }

            // This must run after mWidthPerDay is set, because the choice of day-label length
            // depends on it.
            recalculateDayPaddingAndStrings();
        }
    }

    private Paint mPaintLine = new Paint();
    private Paint mPaintWeekStartLine = new Paint();
    private Paint mPaintRect = new Paint();
    private Paint mPaintAllDayAreaBG = new Paint();
    private Rect mBounds;

    private int mColorBodyBG;
    private int mColorToday;

    private String[] mDayOfWeekStrings;
    private float mWidthDayLong;
    private float mWidthDayShort;
    private float mWidthDayVeryShort;
    private float mWidthDayOnlyNumber;
    private float mDaysTopPaddingLeft;
    private int mAbbrevDayStrings; //One of DateUtils.LENGTH_LONG, LENGTH_SHORT or LENGTH_SHORTEST.
                                   //If none would fit, it has the value -1. Then only the day number will be shown in the top bar.

    private float mWidthBarLeft;
    private float mHeightBarTop;

    //All-day area related
    private float mAllDayEventHeight;
    private float mHeightAllDayArea;
    private float mPaddingAllDayEvent;
    private int mMaxColumnAllDayEvents;
    private int mMaxFullAllDayLinesNotExpanded;
    private int mMaxFullAllDayLinesExpanded;
    private boolean mAllDayAreaIsExpanded;
    private int mCurrentLinesAllDayEvents;
    private boolean mExpandCollapseAreaTouched;

    private float mTextPaddingTopAllDayEvent;
    private int mColorActiveBG;

    private MainActivity mActivity;
    private boolean mRightToLeftLayout;

    private float mEventTextSize;

    private float mTextPadding;
    private float mTextMinWidth;

    private float mTextPaddingReduceVertical;

    private float mEventMinHeightDefault;

    private float mTextLayoutExtraSpace;

    private float mFontSizeTitleFactor;

    private Calendar mCalendar = Calendar.getInstance();

    private boolean mCalculateTextSizesCalled;

    private void calculateTextSizes() {
        mCalculateTextSizesCalled = true;
        //Set text sizes
        //Default mDayNumber of the weekView is 7: normal text size

        //Smaller text factor
        float factor = 1/(1+((float) (mDayNumber-7))/30);

        factor = Math.max(Math.min(factor, 1.15f), 0.85f);

        // The title factor is applied after the clamp, so the final factor can leave the 0.85 to
        // 1.15 range.
        if (mFontSizeTitleFactor != 1)
            factor = factor*mFontSizeTitleFactor;

        mPaintWhiteText.setTextSize(Math.round(mEventTextSize*factor));
        mPaintBlackText.setTextSize(Math.round(mEventTextSize*factor));
        mPaintTaskText.setTextSize(Math.round(mEventTextSize*factor));
        mPaintColoredText.setTextSize(Math.round(mEventTextSize*factor));

        if (mTimeFormat24Hours) {
            mPaintWhiteText.getTextBounds("88:88", 0, 5, mBounds);
            mTextMinWidth = mBounds.width()*0.8f;
        } else {
            mPaintWhiteText.getTextBounds("88:8888", 0, 7, mBounds);
            mTextMinWidth = mBounds.width()*0.55f;
        }

        mTimeTextHeight = mBounds.height();

        // This is half of the leading, meaning font spacing minus glyph height.
        mTextPaddingReduceVertical = (mPaintWhiteText.getFontSpacing() - mTimeTextHeight) / 2;

        if (mDayNumber <=3)
            mTextPadding = Math.round(mTextPaddingReduceVertical);
        else
            mTextPadding = Math.round(mTextPaddingReduceVertical*0.67);

        mTimeTextWidth = mBounds.width()+mTextPadding*2;

        mPaintColoredText.getTextBounds("AgT", 0, 3, mBounds);
        mAllDayTextFontSpacing = mPaintColoredText.getFontSpacing();

        mAllDayTextClipBottom1Line = Math.round(mAllDayEventHeight);

        // mAllDayTextClipBottom1Line still holds the unpadded event height here. Three lines are
        // allowed if they fit in twice that height, otherwise two. For example, spacing 20 and
        // height 40 gives 60 < 80, so 60.
        mAllDayTextClipBottom2Lines = (mAllDayTextFontSpacing*3<mAllDayTextClipBottom1Line*2) ? Math.round(mAllDayTextFontSpacing*3) : Math.round(mAllDayTextFontSpacing*2);

        mAllDayTextClipBottom1Line = mAllDayTextClipBottom1Line - Math.round(mPaddingAllDayEvent);

        // This centres the glyphs in the event row, corrected for leading and shifted up 1 px.
        mTextPaddingTopAllDayEvent = (mAllDayEventHeight-mBounds.height())/2 - (mAllDayTextFontSpacing-mBounds.height())/2 -1;

        // A zero min height marks the first call, so mEventMinHeightDefault keeps the first
        // computed value from then on.
        boolean isMinHeightUnset = mEventMinHeight == 0;

        mEventMinHeight = mTimeTextHeight+mTextPadding*3;

        if (isMinHeightUnset) {
            mEventMinHeightDefault = mEventMinHeight;
        }

        mEventMinHeightTwoLines = mTimeTextHeight+mTextPadding*2 + mPaintWhiteText.getFontSpacing() - mTextLayoutExtraSpace;
        mEventMinVerticalTextAreaBeforeScroll = mPaintWhiteText.getFontSpacing()*2 + mTextPadding;
    }

    private void recalculateDayPaddingAndStrings() {
        int dayStringsOld = mAbbrevDayStrings;
        // The comparisons are strict and pick the longest label that fits. If none fits, the value
        // is -1 and only the day number is shown.
        if (mWidthPerDay > mWidthDayLong) {
            mAbbrevDayStrings = DateUtils.LENGTH_LONG;
            recalculateDaysTopPaddingLeft(mWidthDayLong);
        } else if (mWidthPerDay > mWidthDayShort) {
            mAbbrevDayStrings = DateUtils.LENGTH_SHORT;
            recalculateDaysTopPaddingLeft(mWidthDayShort);
        } else if (mWidthPerDay > mWidthDayVeryShort) {
            mAbbrevDayStrings = DateUtils.LENGTH_SHORTEST;
            recalculateDaysTopPaddingLeft(mWidthDayVeryShort);
        } else {
            mAbbrevDayStrings = -1;
            recalculateDaysTopPaddingLeft(mWidthDayOnlyNumber);
        }

        // The seven strings are rebuilt only when the label length changes.
        if (mAbbrevDayStrings != dayStringsOld)
            recalculateDayStrings();
    }

    private void recalculateDayStrings() {
        // When the value is -1, the previous strings stay in the array unused.
        if (mAbbrevDayStrings != -1) {
            for (int i = 0; i < 7; i++) {
                // DateUtils takes Calendar.SUNDAY (1) to SATURDAY (7), so index 0 is Sunday. A
                // trailing space is appended.
                mDayOfWeekStrings[i] = DateUtils.getDayOfWeekString(i+1, mAbbrevDayStrings)+" ";
            }
        }
    }

    private void recalculateDaysTopPaddingLeft(float dayLenghLongVersion) {
        float dayPadding = getResources().getDimension(R.dimen.week_bar_top_padding_left);

        // If the spare width is under twice the padding, the label is centred instead. For
        // example, width 100, text 90 and padding 8 give 10 < 16, so the left padding is 5. A
        // label wider than the column gets 0.
        if (mWidthPerDay - dayLenghLongVersion < dayPadding*2) { //center text
            mDaysTopPaddingLeft = (mWidthPerDay - dayLenghLongVersion)/2;
            if (mDaysTopPaddingLeft<0)
                mDaysTopPaddingLeft = 0;
        } else {
            mDaysTopPaddingLeft = dayPadding;
        }
    }

    private void drawAllDayAreaBGAndLines(Canvas canvas) {
        if (mRightToLeftLayout) {
            canvas.drawRect(0, mHeightBarTop+1, mWidth-mWidthBarLeft-1, mHeightBarTop+mHeightAllDayArea-1, mPaintAllDayAreaBG);
        } else {
            canvas.drawRect(mWidthBarLeft+1, mHeightBarTop+1, mWidth, mHeightBarTop+mHeightAllDayArea-1, mPaintAllDayAreaBG);
        }

        mCalendar.setTimeInMillis(mStartDay);
        // This is the Sunday-based index 0 to 6 into mColorBGWeekDays.
        int day = mCalendar.get(Calendar.DAY_OF_WEEK) - 1;

        int c = mJulianStartDay;
        // While scrolled horizontally, one extra partly visible column is drawn.
        int end = mTranslateX == 0 ? c+mDayNumber : c+mDayNumber+1;

        // Left-to-right starts right of the bar and steps right. Right-to-left starts at the last
        // column and steps left.
        float offset = -mTranslateX + (mRightToLeftLayout ? (mDayNumber-1)*mWidthPerDay : mWidthBarLeft);
        while (c < end) {
            // Today gets its colour except in a single-day view in screenshot mode.
            int color = (c == mJulianToday && (!(mActivity != null && mActivity.mScreenshotMode) || mDayNumber != 1)) ? mColorToday : mColorBGWeekDays[day];

            // Columns in the body colour are not painted, since that colour is already the
            // background.
            if (color != mColorBodyBG) {
                mPaintRect.setColor(color);
                if (mRightToLeftLayout)
                    canvas.drawRect(offset, mHeightBarTop+1, offset+mWidthPerDay, mHeightBarTop+mHeightAllDayArea-1, mPaintRect);
                else
                    canvas.drawRect(offset<mWidthBarLeft+1 ? mWidthBarLeft+1 : offset, mHeightBarTop+1, offset+mWidthPerDay, mHeightBarTop+mHeightAllDayArea-1, mPaintRect);
            }

            c++;
            day++;
            if (day >= 7)
                day = day - 7;

            if (mRightToLeftLayout)
                offset -= mWidthPerDay;
            else
                offset += mWidthPerDay;
        }

        c = mJulianStartDay;
        // Separator lines step rightwards in both layouts, starting at x 0 for right-to-left.
        offset = -mTranslateX + (mRightToLeftLayout ? 0 : mWidthBarLeft);
        while (c < end) {
            if (offset>mWidthBarLeft || mRightToLeftLayout) //to prevent drawing at screen left side parallel to the barleft
                canvas.drawLine(offset, mHeightBarTop + 1, offset, mHeightBarTop + mHeightAllDayArea - 1, mPaintLine);

            c++;
            offset += mWidthPerDay;
        }
    }

    private void drawBGColors(Canvas canvas) {
        mCalendar.setTimeInMillis(mStartDay);
        int day = mCalendar.get(Calendar.DAY_OF_WEEK) - 1;

        int c = mJulianStartDay;
        int end = mTranslateX == 0 ? c+mDayNumber : c+mDayNumber+1;

        float offset = -mTranslateX + (mRightToLeftLayout ? (mDayNumber-1)*mWidthPerDay : mWidthBarLeft);
        while (c < end) {
            int color = (c == mJulianToday && (!(mActivity != null && mActivity.mScreenshotMode) || mDayNumber != 1)) ? mColorToday : mColorBGWeekDays[day];

            if (color != mColorBodyBG) {
                mPaintRect.setColor(color);
                if (mRightToLeftLayout)
                    canvas.drawRect(offset, mHeightBarTop+mHeightAllDayArea+1, offset+mWidthPerDay, mHeight, mPaintRect);
                else
                    canvas.drawRect(offset<mWidthBarLeft ? mWidthBarLeft : offset, mHeightBarTop+mHeightAllDayArea+1, offset+mWidthPerDay, mHeight, mPaintRect);
            }

            c++;
            day++;
            if (day >= 7)
                day = day - 7;

            if (mRightToLeftLayout)
                offset -= mWidthPerDay;
            else
                offset += mWidthPerDay;
        }
    }

    private void drawHorizontalLines(Canvas canvas) {
        // The remainder is the part of the hour scrolled past. For example, height per hour 60 and
        // translate 150 leave 30, so the first line sits 30 px below the area top.
        float offsetY = mHeightBarTop+mHeightAllDayArea-mTranslateY%mHeightPerHour+mHeightPerHour;
        // drawLines takes 4 floats per line: x0, y0, x1, y1.
        float[] horizontalLines = new float[mNumberOfHorizontalLines*4];
        int i = 0;
        while (i < mNumberOfHorizontalLines*4) {
            horizontalLines[i] = mRightToLeftLayout ? 0 : mWidthBarLeft;
            horizontalLines[i+1] = offsetY;
            horizontalLines[i+2] = mRightToLeftLayout ? mWidth-mWidthBarLeft : mWidth;
            horizontalLines[i+3] = offsetY;
            i = i+4;

            offsetY = offsetY + mHeightPerHour;
        }
        canvas.drawLines(horizontalLines, mPaintLine);

        // The bottom edge of the event area gets its own line unless the loop ended exactly on it
        // (exact float comparison).
        if (offsetY != mHeightBarTop+mHeightAllDayArea+mHeightForEvents) {
            offsetY = mHeightBarTop+mHeightAllDayArea+mHeightForEvents;
            if (mRightToLeftLayout)
                canvas.drawLine(0, offsetY, mWidth-mWidthBarLeft, offsetY, mPaintLine);
            else
                canvas.drawLine(mWidthBarLeft, offsetY, mWidth, offsetY, mPaintLine);
        }
    }

    private void drawVerticalLines(Canvas canvas) {
        float[] verticalLines = new float[mDayNumber*4];
        // This starts one column back because the loop adds a width before each line. In
        // left-to-right the lines fall on each column's right edge; the first column's left edge
        // is the bar border.
        float offsetX = mRightToLeftLayout ?  -mTranslateX-mWidthPerDay : -mTranslateX+mWidthBarLeft;
        int i = 0;
        while (i < mDayNumber*4) {
            offsetX += mWidthPerDay;
            verticalLines[i] = offsetX;
            verticalLines[i+1] = mHeightBarTop+mHeightAllDayArea;
            verticalLines[i+2] = offsetX;
            verticalLines[i+3] = mHeight;
            i = i+4;
        }
        canvas.drawLines(verticalLines, mPaintLine);
    }

    private void drawWeekStartDivider(Canvas canvas, boolean omitTopHeaderHeight, boolean isAllDayEvent) {
        // mCalendar is not set here. It still holds whatever the last caller set, normally
        // mStartDay from the background drawing, so this must be called after that.
        int dayOfWeek = mCalendar.get(Calendar.DAY_OF_WEEK);
        int c = mJulianStartDay+1;
        int end = mTranslateX == 0 ? c+mDayNumber : c+mDayNumber+1;
        float y1 = omitTopHeaderHeight ? mHeightBarTop : mHeightBarTop+mHeightAllDayArea;
        float y2 = isAllDayEvent ? mHeight : mHeightBarTop+mHeightAllDayArea;

        // This runs one step past end so the trailing edge of the last column is covered too.
        while (c < end+1) {
            if (dayOfWeek == mWeekStartDay) {
                // Column k = c - mJulianStartDay - 1 starts at 0. The divider goes on that
                // column's leading edge, mirrored from the right edge in right-to-left.
                float x = mRightToLeftLayout ? (-mTranslateX + mWidth-mWidthBarLeft - mWidthPerDay*(c-mJulianStartDay-1)) : (-mTranslateX+mWidthBarLeft + mWidthPerDay*(c-mJulianStartDay-1));
                if (x>mWidthBarLeft || mRightToLeftLayout) //to prevent drawing at screen left side parallel to the barleft
                    canvas.drawLine(x, y1, x, y2, mPaintWeekStartLine);
            }

            c++;
            dayOfWeek++;
            if (dayOfWeek > 7)
                dayOfWeek = dayOfWeek - 7;
        }
    }

    /**
     * This repaints the bar area over content that scrolled beneath it. While the expand/collapse
     * area is touched, its part of the bar shows mColorActiveBG.
     */
    private void drawBorders(Canvas canvas) {
        float offsetXLeft = mRightToLeftLayout ? mWidth-mWidthBarLeft : 0;
        float offsetXRight = mRightToLeftLayout ? mWidth : mWidthBarLeft;
        if (!mExpandCollapseAreaTouched) {
            canvas.drawRect(offsetXLeft, 1, offsetXRight, mHeightBarTop + mHeightAllDayArea, mPaintBodyBG);
        } else {
            canvas.drawRect(offsetXLeft, 1, offsetXRight, mHeightBarTop, mPaintBodyBG);
            mPaintRect.setColor(mColorActiveBG);
            canvas.drawRect(offsetXLeft, mHeightBarTop+1, offsetXRight, mHeightBarTop+mHeightAllDayArea, mPaintRect);
        }

        canvas.drawLine(mRightToLeftLayout ? offsetXLeft : offsetXRight, mHeightBarTop, mRightToLeftLayout ? offsetXLeft : offsetXRight, mHeight, mPaintLine);
        canvas.drawLine(0, mHeightBarTop+mHeightAllDayArea, mWidth, mHeightBarTop+mHeightAllDayArea, mPaintLine);
        canvas.drawLine(0, mHeightBarTop, mWidth, mHeightBarTop, mPaintLine);
    }

    private Rect mIconBoundsExpandCollapse;
    private int mIconExpandCollapseHeight;
    private int mIconExpandCollapseWidth;
    private Drawable mIconExpand, mIconCollapse;
    private int mPaddingLeftIconExpandCollapse;

    private void drawExpandCollapse(Canvas canvas) {
        // The expand icon shows only when collapsed, lines are hidden, and expanding would reveal
        // at least one more full line. Collapse shows only when expanded beyond the collapsed
        // limit. The icon sits at the bottom of the all-day area on the bar side.
        if (!mAllDayAreaIsExpanded && mCurrentLinesAllDayEvents < mMaxColumnAllDayEvents && mMaxFullAllDayLinesExpanded != mMaxFullAllDayLinesNotExpanded && mIconExpand != null) { //No need to show icon, if less than one full line is hidden
            if (mRightToLeftLayout) {
                mIconBoundsExpandCollapse.set(mWidth - mPaddingLeftIconExpandCollapse - mIconExpandCollapseWidth, Math.round(mHeightBarTop + mHeightAllDayArea - mIconExpandCollapseHeight), (mWidth - mPaddingLeftIconExpandCollapse), Math.round(mHeightBarTop + mHeightAllDayArea));
            } else {
                mIconBoundsExpandCollapse.set(mPaddingLeftIconExpandCollapse, Math.round(mHeightBarTop + mHeightAllDayArea - mIconExpandCollapseHeight), (mPaddingLeftIconExpandCollapse + mIconExpandCollapseWidth), Math.round(mHeightBarTop + mHeightAllDayArea));
            }
            mIconExpand.setBounds(mIconBoundsExpandCollapse);
            mIconExpand.draw(canvas);
        } else if (mAllDayAreaIsExpanded && mCurrentLinesAllDayEvents > mMaxFullAllDayLinesNotExpanded && mIconCollapse != null) {
            if (mRightToLeftLayout) {
                mIconBoundsExpandCollapse.set(mWidth - mPaddingLeftIconExpandCollapse - mIconExpandCollapseWidth, Math.round(mHeightBarTop + mHeightAllDayArea - mIconExpandCollapseHeight), (mWidth - mPaddingLeftIconExpandCollapse), Math.round(mHeightBarTop + mHeightAllDayArea));
            } else {
                mIconBoundsExpandCollapse.set(mPaddingLeftIconExpandCollapse, Math.round(mHeightBarTop + mHeightAllDayArea - mIconExpandCollapseHeight), (mPaddingLeftIconExpandCollapse + mIconExpandCollapseWidth), Math.round(mHeightBarTop + mHeightAllDayArea));
            }
            mIconCollapse.setBounds(mIconBoundsExpandCollapse);
            mIconCollapse.draw(canvas);
        }
    }

    private boolean mTimeFormat24Hours;

    private int mDayNumber;

    private int mWeekStartDay;

    private int mNumberOfHorizontalLines;

    private int mJulianStartDay;
    private int mJulianToday;

    private boolean mOverlappingItemsMode;

}
