package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Bitmap;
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
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.util.ColorUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.Util;

public class MultiDayView extends View implements GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {

    private Context mContext;
    private boolean mRightToLeftLayout;
    private int mJulianToday;

    /* DAY GRID VARIABLES */
    private int mDayNumber;
    private int mWidth;
    private int mHeight;
    private float mTranslateX;
    private float mTranslateY;
    private float mWidthPerDay;



    /* EVENT VARIABLES */
    private boolean mShowTimes;
    private String mActiveEventInstanceId;

    private int mJulianStartDay;
    private float mHeightBarTop;
    private float mWidthBarLeft;
    private float mHeightPerHour;
    private float mTextPadding;
    private float mTextPaddingReduceVertical;
    private float mEventMinVerticalTextAreaBeforeScroll;
    private float mEventMinHeight;

    private float mEventMinHeightTwoLines;
    private float mHeightPerMinute;
    private int mEmoticonSize;
    private int mEmoticonPaddingTop;
    private float mTimeTextWidth;
    private float mTextMinWidth;
    private float mIndentOverlapping;
    private boolean mOverlappingItemsMode;

    private boolean mIsDarkTheme;
    private boolean mEventTextColorAlwaysBlack;
    private boolean mAdjustEventTextColor;
    private int mColorTriangleDefault;
    private int mColorDisabledEvents;
    private int mColorActiveIndicator;

    private float mCurrentTimeLineY1;
    private float mCurrentTimeLineY2;

    private int mTaskLine;
    private boolean mIndicateStatus;
    private Drawable mTaskActiveCheckbox;
    private Drawable mTaskInactiveCheckbox;
    private int mTaskCheckboxWidth;
    private int mTaskCheckboxHeight;

    private int mDraggedEventIndex;
    private BaseItem mDraggedEvent;
    private float mDraggedEventX;
    private float mDraggedEventY;
    private boolean mDraggedEventShowHandles;
    private float mHandleTopBottomLineHeight;

    private boolean mDrawEmoticon;

    private boolean mFadePastEvents;
    private int mFadePastEventsAlpha;

    private boolean mDragActive;

    private int mDragAndDropMode;
    private boolean mDragAndDropResizeAndMoveCopiedEvent;

    /* EVENT LAYOUT VARIABLES */
    private Paint mPaintRect = new Paint();
    private Paint mPaintRectBorder = new Paint ();
    private Paint mPaintBodyBG = new Paint();
    private float mHeightForEvents;
    private float mTextLayoutExtraSpace;
    private TextPaint mPaintTaskText = new TextPaint();
    private TextPaint mPaintColoredText = new TextPaint();
    private Paint mPaintCurrentTimeLine = new Paint();
    private Paint mPaintOverlappingBorder = new Paint ();

    private float mHandleTopX;
    private float mHandleTopY;
    private float mHandleBottomX;
    private float mHandleBottomY;
    private float mHandleWidth;
    private float mHandleHeight;
    private Bitmap mBitmapHandleTop;
    private Bitmap mBitmapHandleBottom;

    private int mColorTriangleTop;
    private int mColorTriangleBottom;
    private float mDraggedEventShadowY1;
    private float mDraggedEventShadowY2;
    private float mHeightAllDayArea;
    private Rect mBounds;
    private Rect mRect;
    private StaticLayout[] mLayouts;
    private float mFontSizeTitleFactor;

    private void drawOneEvent(Canvas canvas, BaseItem event, int column, int index, boolean drawAsDragged) {
        // in these drag and drop modes the original of the dragged item isn't drawn; items marked for deletion are never drawn
        if (index == mDraggedEventIndex && !drawAsDragged && (mDragAndDropMode == 1 || (mDragAndDropMode == 2 && mDragAndDropResizeAndMoveCopiedEvent)) || event.isMarkedForDeletion()) {
            return;
        }

        int startMinute = event.getStartMinute();
        int endMinute = event.getEndMinute();

        if (event.isMultiDayDuplicate()) {
            // draw continued multiday events from the start of the day
            startMinute = 0;
        }

        if (event.getEndDay() > event.getStartDay()) {
            // draw multiday events until midnight
            endMinute = 1440;
        }

        float left;
        float right;

        int numColumns = event.getMaxColumns();
        // Single column: full day width with 1px margins. Right-to-left counts columns from the
        // right and has no time bar offset on the left.
        if (numColumns == 1) {
            if (mRightToLeftLayout) {
                // Right to left layout
                left = -mTranslateX + mWidthPerDay * (mDayNumber - column - 1) + 1;
            } else {
                // Left to right arrangement
                left = -mTranslateX + mWidthBarLeft + mWidthPerDay * column + 1;
            }
            right = left + mWidthPerDay - 2;
        } else {
            // If we have multiple columns / overlapping events
            int eventColumn = event.getColumn();
            if (mOverlappingItemsMode) {
                if (mRightToLeftLayout) {
                    // Right to left layout
                    left = -mTranslateX + mWidthPerDay * (mDayNumber - column - 1) + 1;
                    // Overlapping mode indents later columns from the leading edge: the right edge
                    // in right-to-left layout, the left edge otherwise.
                    right = -mTranslateX + mWidthPerDay * (mDayNumber - column - 1) - 1 + (mWidthPerDay - eventColumn * mIndentOverlapping);

                } else {
                    // Left to right arrangement
                    left = -mTranslateX + mWidthBarLeft + mWidthPerDay * column + 1 + eventColumn * mIndentOverlapping;
                    right = -mTranslateX + mWidthBarLeft + mWidthPerDay * (column + 1) - 1;
                }
            } else {
                // Gives each column an equal share after 1px margins on both sides and a 2px gap
                // between columns. Example: mWidthPerDay 100, 3 columns: 100 - 2 - 4 = 94, so each
                // item is about 31.33 wide, starting at offsets 1, 34.33 and 67.67.
                float widthOfAllowableAreaForOverlappingItems = mWidthPerDay - 2 - (numColumns - 1) * 2;
                float widthOfASingleItem = widthOfAllowableAreaForOverlappingItems / numColumns;

                if (mRightToLeftLayout) {
                    // Right to left layout
                    left = -mTranslateX + mWidthPerDay * (mDayNumber - column - 1) + 1 + (mWidthPerDay - eventColumn * (widthOfASingleItem + 2) - widthOfASingleItem);
                } else {
                    left = -mTranslateX + mWidthBarLeft + mWidthPerDay * column + 1 + eventColumn * (widthOfASingleItem + 2);
                }
                right = left + widthOfASingleItem;
            }
        }

        // Minutes map to pixels below the top bar and all-day area, minus the vertical scroll. The
        // 1px inset keeps a gap between consecutive items.
        float top = mHeightBarTop + mHeightAllDayArea + startMinute * mHeightPerMinute - mTranslateY + 1;
        float bottom = mHeightBarTop + mHeightAllDayArea + endMinute * mHeightPerMinute - mTranslateY - 1;

        // Make sure we use at least the necessary minimum height
        if (bottom - top < mEventMinHeight) {
            bottom = top + mEventMinHeight;
            // Keeps a short item near midnight inside the day grid by moving its top up while
            // keeping the minimum height.
            float disbottom = mHeightBarTop + mHeightAllDayArea + mHeightPerHour * 24 - mTranslateY; // Bottom of the day grid
            if (bottom > disbottom) {
                top = disbottom - mEventMinHeight;
                bottom = top + mEventMinHeight;
            }
        }

        // While actively dragging, the item follows the finger at full day width but keeps its
        // computed height.
        if (drawAsDragged && mDragActive) {
            float height = bottom - top;
            left = mDraggedEventX;
            right = left + (mWidthPerDay - 2);
            top = mDraggedEventY;
            bottom = top + height;
        }

        // Unclamped left edge, kept for text fitting and handle placement after left is clamped to
        // the time bar.
        float originalLeft = left;
        // Only items that reach into the visible event area are laid out. Fully hidden items
        // instead feed the scroll arrow colors below.
        if (bottom >= mHeightBarTop + mHeightAllDayArea && top <= mHeightBarTop + mHeightAllDayArea + mHeightForEvents) {

            // draw text
            boolean isTask = event instanceof Task;
            TextPaint textPaint;
            boolean taskInactive = false;
            if (isTask) {
                textPaint = mPaintTaskText;
                // blackText only applies to the dragged copy; other tasks use their text color on
                // a blank background.
                boolean blackText = mEventTextColorAlwaysBlack || (mAdjustEventTextColor && !event.getTextColorOnColoredBgIsWhite());
                if (!drawAsDragged && mFadePastEvents && EventUtil.eventIsInPast(event, mContext)) {
                    mPaintTaskText.setColor(ColorUtils.setAlphaComponent(event.getColor(), mFadePastEventsAlpha));
                } else {
                    mPaintTaskText.setColor(drawAsDragged ? (blackText ? Color.BLACK : Color.WHITE) : event.getTextColorOnBlankBg());
                }
            } else {
                Event calendarEvent = (Event) event;
                // Availability 1 with status indication draws the item outlined instead of filled.
                // The open item overrides this and is drawn filled with white text.
                taskInactive = calendarEvent.getAvailability() == 1 && mIndicateStatus;

                if (taskInactive) {
                    textPaint = mPaintColoredText;
                    if (mActiveEventInstanceId != null && mActiveEventInstanceId.equals(event.getId()) && !drawAsDragged) {
                        mPaintColoredText.setColor(Color.WHITE);
                        taskInactive = false;
                    } else {
                        mPaintColoredText.setColor(event.getTextColorOnBlankBg());
                    }
                } else {
                    // get text paint for the given color
                    textPaint = getTextPaint(event);
                }
            }

            float textMinWidth = mTextMinWidth;
            // Equals the height of the text rect set below, before rounding.
            float maxTextHeight = bottom + mTextLayoutExtraSpace - (top - mTextPaddingReduceVertical + mTextPadding);
            mRect.set(Math.round(left + mTextPadding), Math.round(top - mTextPaddingReduceVertical + mTextPadding), Math.round(right - mTextPadding), Math.round(bottom + mTextLayoutExtraSpace));

            // Text rect top for an item starting exactly at the top of the event area.
            int limitedMinimumHeight = Math.round(mHeightBarTop + mHeightAllDayArea + 1 - mTextPaddingReduceVertical + mTextPadding);

            // If text is hidden at the top and there's enough space for at least a few lines of text, move text down so it's always visible
            boolean oneLineTextMode = false;

            StaticLayout layout;
            // Items shorter than the two-line height get a single line when times are shown.
            if (mShowTimes && !(bottom - top >= mEventMinHeightTwoLines)) {
                oneLineTextMode = true;

                if (mRightToLeftLayout) {
                    String eventLabel = event.getEventTitleOrNoTitle(mContext);
                    if (eventLabel != null) {
                        // Only the first word is measured, so at least that word plus an emoticon
                        // must fit.
                        int spaceIndex = eventLabel.indexOf(" ");
                        if (spaceIndex != -1) {
                            eventLabel = eventLabel.substring(0, spaceIndex);
                        }

                        textPaint.getTextBounds(eventLabel, 0, eventLabel.length(), mBounds);
                        float calculatedWidth = mBounds.width();
                        int emoticon = mDrawEmoticon && event instanceof Event ? ((Event) event).getEmoticon() : 0;
                        if (emoticon != 0) {
                            calculatedWidth += mEmoticonSize + 2 * mTextPadding;
                        }
                        textMinWidth = Math.max(calculatedWidth, mTextMinWidth);
                    }

                    layout = getEventLayout(mLayouts, index, event, textPaint, mRect, mRect.width(), true, drawAsDragged, textMinWidth);
                } else {
                    // The rect is widened by five view widths only for getEventLayout, while the
                    // width argument stays the real width. It is restored right after so the
                    // fitting checks below see the real width.
                    int recommendedWidth = mWidth * 5;
                    mRect.right = mRect.right + recommendedWidth;
                    layout = getEventLayout(mLayouts, index, event, textPaint, mRect, mRect.width() - recommendedWidth, true, drawAsDragged, mTextMinWidth);
                    mRect.right = mRect.right - recommendedWidth;
                }

            } else if (mRect.top < limitedMinimumHeight && mRect.bottom - limitedMinimumHeight > mEventMinVerticalTextAreaBeforeScroll) {
                maxTextHeight -= limitedMinimumHeight - mRect.top;
                mRect.top = limitedMinimumHeight;
                layout = getEventLayout(mLayouts, index, event, textPaint, mRect, mRect.width(), false, drawAsDragged, mTextMinWidth);

            } else {
                // Not enough visible room to pin the text, so it sits a fixed distance above the
                // item bottom and scrolls out together with the item.
                if (mRect.top < limitedMinimumHeight) {
                    maxTextHeight -= mRect.bottom - mEventMinVerticalTextAreaBeforeScroll - mRect.top;
                    mRect.top = Math.round(mRect.bottom - mEventMinVerticalTextAreaBeforeScroll);
                }
                layout = getEventLayout(mLayouts, index, event, textPaint, mRect, mRect.width(), false, drawAsDragged, mTextMinWidth);
            }

            if (!mRightToLeftLayout) {
                // Stops the background from covering the time bar when the grid is scrolled
                // horizontally.
                left = Math.max(mWidthBarLeft + 1, left);
            }

            // Backgrounds are clipped to the event area, 1px inside on each edge.
            float visibleTop = Math.max(mHeightBarTop + mHeightAllDayArea + 1, top);
            float visibleBottom = Math.min(mHeightBarTop + mHeightAllDayArea + mHeightForEvents - 1, bottom);

            // Fill color precedence: disabled in mode 1, then the dragged original in mode 2, then
            // the open item, then the outlined style, then the normal or faded color.
            if (mDragAndDropMode == 1 && !event.isCanModify()) {
                // item can't be modified: draw it as disabled
                mPaintRect.setColor(mColorDisabledEvents);
            } else if (mDragAndDropMode == 2 && index == mDraggedEventIndex && !drawAsDragged) {
                // draw the original of the dragged item with the active indicator color
                mPaintRect.setColor(mColorActiveIndicator);
            } else if (mActiveEventInstanceId != null && mActiveEventInstanceId.equals(event.getId()) && !drawAsDragged) {
                // If we detected an open event, display it as such
                mPaintRect.setColor(mColorActiveIndicator);
            } else if (taskInactive && !(drawAsDragged && mDraggedEventShowHandles)) {
                // event doesn't need color, but half transparent coloring for special events
            } else {
                // In overlapping mode a past item gets an opaque lighter or darker color instead
                // of alpha, so stacked items do not blend through each other.
                if (mFadePastEvents && EventUtil.eventIsInPast(event, mContext)) {
                    if (mOverlappingItemsMode) {
                        if (mIsDarkTheme) {
                            mPaintRect.setColor(ColorUtil.getDarkerCalendarColor(event.getColor()));
                        } else {
                            mPaintRect.setColor(ColorUtil.getLighterCalendarColor(event.getColor(), 0.45f));
                        }
                    } else {
                        mPaintRect.setColor(ColorUtils.setAlphaComponent(event.getColor(), mFadePastEventsAlpha));
                    }
                } else {
                    mPaintRect.setColor(event.getColor());
                }
            }

            // Zero or negative width draws nothing.
            if (right > left) {
                // 0 means no emoticon; other values are drawable resource ids.
                int emoticon = mDrawEmoticon ? event instanceof Event ? ((Event) event).getEmoticon() : ((Task) event).getEmoticon() : 0;
                // An event's emoticon fits when a multi-line layout leaves room for time text plus
                // the emoticon, or a single line leaves room for the emoticon plus the minimum
                // text width. A task's emoticon only needs the minimum text width.
                boolean fitsEmoticon = event instanceof Event ? emoticon != 0 && (
                        (layout.getLineCount() != 1 && mRect.width() >= mTimeTextWidth + mEmoticonSize) || ((layout.getLineCount() == 1 || oneLineTextMode) && mRect.width() >= mEmoticonSize + textMinWidth)) :
                        emoticon != 0 && (mRect.width() >= textMinWidth);

                Drawable checkbox = null;
                boolean fitsCheckbox = false;
                if (isTask) {
                    Task task = (Task) event;
                    checkbox = task.isStatus() ? mTaskActiveCheckbox : mTaskInactiveCheckbox;
                    // With an emoticon as well, the checkbox needs room for two icon widths.
                    fitsCheckbox = fitsEmoticon ? (right - mTextPadding * 2 - left > mTaskCheckboxWidth * 2) : (right - mTextPadding * 2 - left > mTaskCheckboxWidth);
                }

                // draw background
                if (drawAsDragged) {
                    // drag mode: draw background and rectangle around everything
                    if (!mDragActive) {
                        // While the finger moves, the opaque background is skipped so items
                        // beneath show through the 190/255 alpha fill.
                        canvas.drawRect(left, visibleTop, right, visibleBottom, mPaintBodyBG);
                    }
                    if (taskInactive) {
                        // Alpha is restored because these paints are shared by every item drawn
                        // afterwards.
                        mPaintBodyBG.setAlpha(190);
                        canvas.drawRect(left, visibleTop, right, visibleBottom, mPaintBodyBG);
                        mPaintBodyBG.setAlpha(255);
                        mPaintRectBorder.setColor(event.getTextColorOnBlankBg());
                        canvas.drawRect(left, visibleTop, right, visibleBottom, mPaintRectBorder);
                    } else {
                        mPaintRect.setAlpha(190);
                        canvas.drawRect(left, visibleTop, right, visibleBottom, mPaintRect);
                        mPaintRect.setAlpha(255);
                    }
                    mDraggedEventShadowY1 = visibleTop;
                    mDraggedEventShadowY2 = visibleBottom;
                } else {
                    // A task with a checkbox gets only a top bar of height mTaskLine. Its text is
                    // shifted below that bar further down.
                    if (isTask && fitsCheckbox) {
                        if (mFadePastEvents && EventUtil.eventIsInPast(event, mContext)) {
                            mPaintRect.setColor(ColorUtils.setAlphaComponent(event.getTextColorOnBlankBg(), mFadePastEventsAlpha));
                        } else {
                            mPaintRect.setColor(event.getTextColorOnBlankBg());
                        }
                        if (mOverlappingItemsMode && numColumns > 1) {
                            if (event.getColumn() > 0) {
                                // In overlapping mode, later columns get a background and border
                                // so they cover the item beneath.
                                canvas.drawRect(left, visibleTop, right, visibleBottom + mTaskLine, mPaintBodyBG);
                                mPaintRectBorder.setColor(event.getTextColorOnBlankBg());
                                canvas.drawRect(left, visibleTop, right, visibleBottom + mTaskLine, mPaintRectBorder);
                            }
                        }
                        canvas.drawRect(left, visibleTop, right, visibleTop + mTaskLine, mPaintRect);
                    } else if (taskInactive) {
                        canvas.drawRect(left, visibleTop, right, visibleBottom, mPaintBodyBG);
                        mPaintRectBorder.setColor(event.getTextColorOnBlankBg());
                        canvas.drawRect(left, visibleTop, right, visibleBottom, mPaintRectBorder);
                    } else {
                        canvas.drawRect(left, visibleTop, right, visibleBottom, mPaintRect);

                        if (mOverlappingItemsMode && numColumns > 1) {
                            if (event.getColumn() > 0) {
                                // only draw a border on items which are placed below another item
                                canvas.drawRect(left, visibleTop, right, visibleBottom, mPaintOverlappingBorder);
                            }
                        }
                    }
                }

                int julianDay = mJulianStartDay + column;
                // The current time bar is redrawn over an item only in today's column and only
                // when the bar lies fully within the item's visible part.
                if (julianDay == mJulianToday && mCurrentTimeLineY1 >= visibleTop && mCurrentTimeLineY2 <= visibleBottom && !drawAsDragged) {
                    // there is a current time bar to draw over one event
                    canvas.drawRect(left, mCurrentTimeLineY1, right, mCurrentTimeLineY2, mPaintCurrentTimeLine);
                }

                // Emoticon size follows the text size, reduced for enlarged titles. Example: size
                // 40, factor 1.5, padding 4 gives 40 - 6 = 34.
                int emoticonSize = (int) textPaint.getTextSize();
                if (mFontSizeTitleFactor > 1) {
                    emoticonSize = (int) (emoticonSize - mFontSizeTitleFactor * mEmoticonPaddingTop);
                }
                boolean fitsText;
                if (fitsCheckbox && fitsEmoticon) {
                    int checkboxHeight = mTaskCheckboxHeight;
                    int checkboxWidth = mTaskCheckboxWidth;
                    fitsText = right - originalLeft - mTaskCheckboxWidth * 2 - mTextPadding >= mTextMinWidth;
                    // Sets where the checkbox sits in the free vertical space: halfway with fewer
                    // than 4 days, two thirds down with 4 or more. Example: rect height 60,
                    // checkbox 24, free 36: offset 18 with 3 days, 24 with 7 days.
                    int multNumerator = mDayNumber >= 4 ? 2 : 1;
                    int multDenominator = mDayNumber < 4 ? 2 : 3;

                    int deltaDistance = (mRect.bottom - mRect.top - checkboxHeight) * multNumerator / multDenominator;
                    int checkboxTop = mRect.top + deltaDistance;
                    int checkboxLeft = mRightToLeftLayout ? mRect.right - checkboxWidth : mRect.left;
                    // When no text fits, the checkbox and emoticon pair is centered horizontally.
                    if (!fitsText) {
                        checkboxLeft += mRightToLeftLayout ? -(mRect.right - mRect.left - checkboxWidth * 2) / 2 : (mRect.right - mRect.left - checkboxWidth * 2) / 2;
                    }
                    // The checkbox is recolored to the text color, creating a new bitmap on each
                    // draw.
                    Bitmap checkboxBitmap = Util.colorizeDrawable(checkbox, textPaint.getColor(), 0, 0);
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), checkboxBitmap);
                    drawable.setBounds(checkboxLeft, checkboxTop, checkboxLeft + checkboxWidth, checkboxTop + checkboxHeight);
                    drawable.draw(canvas);
                    int emoticonLeft = (int) (mRightToLeftLayout ? checkboxLeft - (checkboxWidth + mTextPadding) : checkboxLeft + (checkboxWidth + mTextPadding));
                    if (!fitsText) {
                        emoticonLeft += mRightToLeftLayout ? -mTextPadding : mTextPadding ;
                    }

                    // Draw emoticon
                    Drawable emoticonDrawable = ContextCompat.getDrawable(mContext, emoticon);
                    // Here the emoticon takes the checkbox size, not emoticonSize.
                    emoticonDrawable.setBounds(emoticonLeft, checkboxTop, emoticonLeft + checkboxWidth, checkboxTop + checkboxHeight);
                    emoticonDrawable.draw(canvas);
                } else if (fitsCheckbox) {
                    // Draw checkbox
                    // compute distance of checkbox to top of event rect
                    int checkboxHeight = mTaskCheckboxHeight;
                    int checkboxWidth = mTaskCheckboxWidth;
                    fitsText = right - originalLeft - mTaskCheckboxWidth - mTextPadding >= mTextMinWidth;
                    int multNumerator = mDayNumber >= 4 ? 2 : 1;
                    int multDenominator = mDayNumber < 4 ? 2 : 3;

                    int deltaDistance = (mRect.bottom - mRect.top - checkboxHeight) * multNumerator / multDenominator;
                    int checkboxTop = mRect.top + deltaDistance;
                    int checkboxLeft = mRightToLeftLayout ? mRect.right - checkboxWidth : mRect.left;

                    if (!fitsText) {
                        checkboxLeft += mRightToLeftLayout ? -(mRect.right - mRect.left - checkboxWidth) / 2 : (mRect.right - mRect.left - checkboxWidth) / 2;
                    }

                    Bitmap checkboxBitmap = Util.colorizeDrawable(checkbox, textPaint.getColor(), 0, 0);
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), checkboxBitmap);
                    drawable.setBounds(checkboxLeft, checkboxTop, checkboxLeft + checkboxWidth, checkboxTop + checkboxHeight);
                    drawable.draw(canvas);
                } else if (fitsEmoticon) {
                    // compute distance of emoticon to top of event rect
                    // compute distance of emoticon to left edge of event rect
                    fitsText = right - originalLeft - emoticonSize - mTextPadding >= mTextMinWidth;
                    // Top padding is applied only if the rect fits the emoticon with padding above
                    // and below.
                    int emoticonTop = mRect.bottom - mRect.top - mEmoticonPaddingTop * 2 >= emoticonSize ? mRect.top + mEmoticonPaddingTop : mRect.top;
                    int emoticonLeft = mRightToLeftLayout ? mRect.right - emoticonSize : mRect.left;
                    if (!fitsText) {
                        emoticonLeft += mRightToLeftLayout ? -(mRect.right - mRect.left - emoticonSize) / 2 : (mRect.right - mRect.left - emoticonSize) / 2;
                    }
                    Drawable emoticonDrawable = ContextCompat.getDrawable(mContext, emoticon);
                    emoticonDrawable.setBounds(emoticonLeft, emoticonTop, emoticonLeft + emoticonSize, emoticonTop + emoticonSize);
                    emoticonDrawable.draw(canvas);
                } else {
                    // Tasks without a checkbox or emoticon get no text.
                    fitsText = !isTask && right - originalLeft >= mTextMinWidth;
                }

                if (layout != null && fitsText) {
                    if (isTask) {
                        // Moves task text below the top bar drawn above.
                        mRect.top = (int) (mRect.top + mTaskLine);
                        mRect.bottom = (int) (mRect.bottom + mTaskLine);
                        if (fitsCheckbox && fitsEmoticon) {

                            if (mRightToLeftLayout) {
                                mRect.left = (int) (mRect.left - (mTaskCheckboxWidth * 2 + mTextPadding * 2));
                            } else {
                                mRect.left = (int) (mRect.left + (mTaskCheckboxWidth * 2 + mTextPadding * 2));
                            }
                        } else if (fitsCheckbox) {

                            if (mRightToLeftLayout) {
                                mRect.left = (int) (mRect.left - (mTaskCheckboxWidth + mTextPadding));
                            } else {
                                mRect.left = (int) (mRect.left + (mTaskCheckboxWidth + mTextPadding));
                            }
                        }
                    }

                    if (event instanceof Event && fitsEmoticon) {

                        if (mRightToLeftLayout) {
                            // mEmoticonPaddingTop also serves as the horizontal gap after the
                            // emoticon.
                            mRect.left = mRect.left - (emoticonSize + mEmoticonPaddingTop);
                        } else {
                            mRect.left = mRect.left + (emoticonSize + mEmoticonPaddingTop);
                        }
                    }

                    // Measured before the origin moves; becomes the right edge of the clip.
                    int availableTextWidth = mRect.right - mRect.left;

                    // finds height of layout without needing doubly-expensive StaticLayout#getHeight
                    int lineCount = layout.getLineCount();
                    int layoutHeight = 0;
                    // Only whole lines that end within maxTextHeight count, so the clip below cuts
                    // after the last complete line. If even the first line does not fit,
                    // layoutHeight stays 0 and just the 2px slack is visible.
                    for (int i = 0; i < lineCount; i++) {
                        int lineBottom = layout.getLineBottom(i);
                        if (lineBottom > maxTextHeight) break;
                        layoutHeight = lineBottom;
                    }

                    // save/restore keeps the translate and clip local to this item.
                    canvas.save();
                    canvas.translate(mRect.left, mRect.top);
                    // In right-to-left layout the icons sit at the right, so the origin was moved
                    // left by the icon inset. The layout, drawn at full rect width, then ends
                    // before the icons. The clip starting at that inset keeps text from spilling
                    // left of the item.
                    mRect.left = (mRightToLeftLayout && fitsCheckbox) ? Math.round(fitsEmoticon ? mTaskCheckboxWidth * 2 + mTextPadding * 2 : mTaskCheckboxWidth + mTextPadding) : (mRightToLeftLayout && fitsEmoticon) ? Math.round(emoticonSize + mTextPadding) : 0;
                    mRect.right = availableTextWidth;
                    mRect.top = 0;
                    // small slack below the last visible line
                    mRect.bottom = layoutHeight + 2;
                    canvas.clipRect(mRect);
                    layout.draw(canvas);
                    canvas.restore();
                }
            }
        } else {
            // don't layout this event because it is hidden

            // check if we have to draw an arrow
            if (bottom < mHeightBarTop + mHeightAllDayArea) {
                if (mFadePastEvents && EventUtil.eventIsInPast(event, mContext)) {
                    // -1 means no hidden item above yet. The first item sets its color, and any
                    // later item with a different color switches to the default color. An item
                    // whose color is -1 (opaque white) reads as unset.
                    mColorTriangleTop = mColorTriangleTop != -1 && mColorTriangleTop != event.getColor() ?
                            ColorUtils.setAlphaComponent(mColorTriangleDefault, mFadePastEventsAlpha) : ColorUtils.setAlphaComponent(event.getColor(), mFadePastEventsAlpha);
                } else {
                    mColorTriangleTop = mColorTriangleTop != -1 && mColorTriangleTop != event.getColor() ? mColorTriangleDefault : event.getColor();
                }
            } else if (top > mHeightBarTop + mHeightAllDayArea + mHeightForEvents) {
                if (mFadePastEvents && EventUtil.eventIsInPast(event, mContext)) {
                    mColorTriangleBottom = mColorTriangleBottom != -1 && mColorTriangleBottom != event.getColor() ?
                            ColorUtils.setAlphaComponent(mColorTriangleDefault, mFadePastEventsAlpha) : ColorUtils.setAlphaComponent(event.getColor(), mFadePastEventsAlpha);
                } else {
                    mColorTriangleBottom = mColorTriangleBottom != -1 && mColorTriangleBottom != event.getColor() ? mColorTriangleDefault : event.getColor();
                }
            }

        }

        if (drawAsDragged && mDraggedEventShowHandles) {
            // Now draw handles so user knows they can interact with event
            // Draw compressed bars at top/bottom of event to indicate event is able to be resized

            if (top + mHandleTopBottomLineHeight > mHeightBarTop + mHeightAllDayArea && top < mHeightBarTop + mHeightAllDayArea + mHeightForEvents) {
                canvas.drawRect(left, top, right, top + mHandleTopBottomLineHeight, mPaintRect);
            }

            if (bottom - mHandleTopBottomLineHeight < mHeightBarTop + mHeightAllDayArea + mHeightForEvents && bottom > mHeightBarTop + mHeightAllDayArea) {
                canvas.drawRect(left, bottom - mHandleTopBottomLineHeight, right, bottom, mPaintRect);
            }

            // calculate position of the resize handles
            if (mHandleWidth == 0) {
                mHandleWidth = mBitmapHandleTop.getScaledWidth(canvas);
                mHandleHeight = mBitmapHandleTop.getScaledHeight(canvas);
            }

            // Handle positions are offsets from the item's top-left and bottom-right corners,
            // scaled by handle size.
            mHandleTopX = originalLeft - mHandleWidth / 2.36f;
            mHandleTopY = top - mHandleHeight / 1.335f;
            mHandleBottomX = right - mHandleWidth / 1.85f;
            mHandleBottomY = bottom - mHandleHeight / 3.92f;

            // Handles are kept within the visible day area. When the item extends past an edge,
            // they are shifted by that overflow so they stay with the item.
            if (mRightToLeftLayout) {
                if (left < 0) {
                    mHandleTopX = Math.max(mHandleTopX, -mHandleWidth / 3.1f) + left;
                } else {
                    mHandleTopX = Math.max(mHandleTopX, -mHandleWidth / 3.1f);
                }
                if (right > mWidth - mWidthBarLeft) {
                    mHandleBottomX = Math.min(mHandleBottomX, mWidth - mWidthBarLeft - mHandleWidth / 1.55f)+(right-mWidth+mWidthBarLeft);
                } else {
                    mHandleBottomX = Math.min(mHandleBottomX, mWidth - mWidthBarLeft - mHandleWidth / 1.55f);
                }
            } else {
                if (originalLeft < left) {
                    mHandleTopX = Math.max(mHandleTopX, mWidthBarLeft - mHandleWidth / 3.1f) - (left - originalLeft);
                } else {
                    mHandleTopX = Math.max(mHandleTopX, mWidthBarLeft - mHandleWidth / 3.1f);
                }
                if (right > mWidth) {
                    mHandleBottomX = Math.min(mHandleBottomX, mWidth - mHandleWidth / 1.55f)+(right-mWidth);
                } else {
                    mHandleBottomX = Math.min(mHandleBottomX, mWidth - mHandleWidth / 1.55f);
                }
            }

            // Top handle only on the dragged item's first day; bottom handle only when it starts
            // and ends on the same day.
            if (mDraggedEvent.getMultiDayOriginalStartDay() == mDraggedEvent.getStartDay()) {
                // The handle is drawn only if its bitmap overlaps the visible area horizontally
                // and vertically.
                if (!mRightToLeftLayout && mHandleTopX < mWidth && mHandleTopX + mHandleWidth > mWidthBarLeft || mRightToLeftLayout && mHandleTopX < mWidth - mWidthBarLeft && mHandleTopX + mHandleWidth > 0) {
                    if (mHandleTopY < mHeight && mHandleTopY + mHandleHeight > mHeightBarTop + mHeightAllDayArea) {
                        canvas.drawBitmap(mBitmapHandleTop, mHandleTopX, mHandleTopY, mPaintRect);
                    }
                }
            }
            if (mDraggedEvent.getStartDay() == mDraggedEvent.getEndDay()) {
                if (!mRightToLeftLayout && mHandleBottomX < mWidth && mHandleBottomX + mHandleWidth > mWidthBarLeft || mRightToLeftLayout && mHandleBottomX < mWidth - mWidthBarLeft && mHandleBottomX + mHandleWidth > 0) {
                    if (mHandleBottomY < mHeight && mHandleBottomY + mHandleHeight > mHeightBarTop + mHeightAllDayArea) {
                        canvas.drawBitmap(mBitmapHandleBottom, mHandleBottomX, mHandleBottomY, mPaintRect);
                    }
                }
            }
        }
    }
}
