package com.welmerel.bizcal.view;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.misc.CustomTypefaceSpan;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class MultiDayView extends View implements
        GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {

    private Paint mPaintRect = new Paint();
    private Paint mPaintRectBorder = new Paint();
    private Paint mPaintBodyBG = new Paint();
    private TextPaint mPaintColoredText = new TextPaint();
    private Calendar mCalendar = Calendar.getInstance();
    private List<BaseItem> mEventList;
    private Paint mPaintTriangle = new Paint();
    private Paint mPaintTriangleBorder = new Paint();
    private Path mPathTriangle;
    private float mTextPadding;
    private Context mContext;
    private float mTriangleHeight;
    private float mTriangleWidth;
    private float mHeightBarTop;
    private float mWidthBarLeft;
    private float mHeightAllDayArea;
    private boolean mRightToLeftLayout;
    private BaseItem mDraggedEvent;
    private int mDraggedEventIndex;
    private float mDraggedEventCurrentHour;
    private boolean mDrawEmoticon;
    private Drawable mTaskActiveCheckbox;
    private Drawable mTaskInactiveCheckbox;
    private int mTaskCheckboxWidth;
    private int mTaskCheckboxHeight;
    private boolean mIndicateStatus;
    private Drawable mCakeWhite;
    private Drawable mCakeBlack;
    private float mTextMinWidth;
    private int mColorActiveIndicator;
    private int mColorDisabledEvents;
    private float mAllDayTextFontSpacing;
    private int mAllDayTextClipBottom1Line;
    private int mAllDayTextClipBottom2Lines;
    private int mWidth;
    private float mFontSizeTitleFactor;
    private float mTextPaddingTopAllDayEvent;
    private int mEmoticonPaddingTop;
    private int mFadePastEventsAlpha;
    private boolean mFadePastEvents;
    private boolean mIsDarkTheme;
    private boolean mAdjustEventTextColor;
    private boolean mEventTextColorAlwaysBlack;
    private boolean mTimeFormat24Hours;
    private CustomTypefaceSpan mTypefaceSpanLocation;
    private CustomTypefaceSpan mTypefaceSpanTime;
    private SimpleDateFormat mDateFormatHoursMinutes;
    private SimpleDateFormat mDateFormatOnlyHours;
    private boolean mDragAndDropResizeAndMoveCopiedEvent;
    private int mDragAndDropMode;
    private boolean mDragActive;
    private String mActiveEventInstanceId;
    private StaticLayout[] mLayouts;

    private void drawOneAllDayEvent(final Canvas canvas, final BaseItem event,
                                    final Rect rect,
                                    final int startIndex,
                                    final boolean fromPreviousDays,
                                    boolean drawAsCopy,
                                    boolean twoRowsAllowed) {
        // The original of a dragged event is hidden while it is moved (or resized as a copy)
        if ((mDragAndDropMode == 1
                || (mDragAndDropMode == 2 && mDragAndDropResizeAndMoveCopiedEvent))
                && (startIndex == mDraggedEventIndex || (mDraggedEvent != null && eventsAreSameInstancesAndType(event, mDraggedEvent) && (mDraggedEvent.getStartDay() == event.getStartDay() || mDraggedEvent.isAllDay())))
                && !drawAsCopy
                || event.isMarkedForDeletion()) {
            // Events marked for deletion are never drawn either.
            return;
        }

        // The outlined status style applies only to an Event with availability 1, and only while
        // status indication is enabled.
        boolean shouldDrawStatus = event instanceof Event && ((Event) event).getAvailability() == 1 && mIndicateStatus;

        // Keeps the event one pixel above the bottom of the all-day area so it never paints into
        // the area below. Note that rect is the caller's object and is changed throughout this
        // method.
        if (rect.bottom > mHeightBarTop + mHeightAllDayArea - 1) {
            rect.bottom = Math.round(mHeightBarTop + mHeightAllDayArea - 1);
        }

        TextPaint paintText;
        if (!drawAsCopy) {
            // The active instance, or the event being resized in mode 2, gets white text on the
            // active indicator color.
            if ((mActiveEventInstanceId != null && mActiveEventInstanceId.equals(event.getId())) || (mDragAndDropMode == 2 && startIndex == mDraggedEventIndex)) {
                paintText = mPaintColoredText;
                mPaintColoredText.setColor(Color.WHITE);
                mPaintRect.setColor(mColorActiveIndicator);
                canvas.drawRect(rect, mPaintRect);
            } else if (shouldDrawStatus) {
                paintText = mPaintColoredText;
                canvas.drawRect(rect, mPaintBodyBG);
                mPaintColoredText.setColor(event.getTextColorOnBlankBg());
                mPaintRectBorder.setColor(event.getTextColorOnBlankBg());
                canvas.drawRect(rect, mPaintRectBorder);
            } else {
                paintText = getTextPaint(event);

                if (mFadePastEvents && EventUtil.eventIsInPast(event, mContext)) {
                    mPaintRect.setColor(ColorUtils.setAlphaComponent(event.getColor(), mFadePastEventsAlpha));
                } else {
                    mPaintRect.setColor(event.getColor());
                }

                canvas.drawRect(rect, mPaintRect);
            }
        } else {
            if (!mDragActive) {
                canvas.drawRect(rect, mPaintBodyBG);
            }

            if (shouldDrawStatus) {
                paintText = mPaintColoredText;
                mPaintColoredText.setColor(Color.WHITE);
            } else {
                paintText = getTextPaint(event);
            }

            // mDraggedEvent must be non-null whenever drawAsCopy is set, or this throws.
            mPaintRect.setColor(mDraggedEvent.getColor());
            // This must come after setColor, because setColor also sets the alpha from the color
            // and would undo it. 190 of 255 leaves the copy about 75% opaque.
            mPaintRect.setAlpha(190);
            canvas.drawRect(rect, mPaintRect);
        }

        StaticLayout layout;
        // Both sides are inset by mTextPadding. A multi-day event that starts in this row also
        // keeps its text clear of the left time bar, or of the right one in right-to-left.
        rect.left = Math.round(rect.left + mTextPadding);
        if (event.getStartDay() != event.getEndDay() && !fromPreviousDays) {
            if (mRightToLeftLayout) {
                if (rect.right > mWidth - mWidthBarLeft - mTextPadding) {
                    rect.right = Math.round(mWidth - mWidthBarLeft);
                }
            } else {
                if (rect.left < mWidthBarLeft + mTextPadding) {
                    rect.left = Math.round(mWidthBarLeft + mTextPadding);
                }
            }
        }
        rect.right = Math.round(rect.right - mTextPadding);
        // textWidth keeps the real text width here. The space checks and the final clip use it,
        // because rect.right may be pushed out on the next lines.
        int textWidth = rect.right - rect.left;
        if (!twoRowsAllowed && !mRightToLeftLayout) {
            // In a single row, left to right, the layout rect is widened to five view widths. The
            // visible text is still cut to textWidth by the clip below.
            rect.right = rect.left + mWidth * 5;
        }
        rect.top = Math.round(rect.top + mTextPaddingTopAllDayEvent);
        Drawable emoticonDrawable = null;
        int emoticon = 0;
        int emoticonWidth = 0;
        boolean drawEmoticon = false;

        if (mDrawEmoticon && event instanceof Event) {
            emoticon = ((Event) event).getEmoticon();
        } else if (mDrawEmoticon && event instanceof Task) {
            emoticon = ((Task) event).getEmoticon();
        }
        if (mDrawEmoticon && emoticon != 0) {
            // The emoticon is square and as wide as the text size. With a size of 30, factor 1.5
            // and top padding 4, it is 30 - 6 = 24. The compound assignment truncates back to int.
            emoticonWidth = (int) paintText.getTextSize();
            if (mFontSizeTitleFactor > 1) {
                emoticonWidth -= mFontSizeTitleFactor * mEmoticonPaddingTop;
            }
            emoticonDrawable = ContextCompat.getDrawable(mContext, emoticon);
            if (textWidth >= emoticonWidth) {
                drawEmoticon = true;
            }
        }

        Drawable taskCheckboxDrawable = null;
        boolean drawTaskCheckbox = false;

        if (event instanceof Task) {

            Drawable taskCheckbox = ((Task) event).isStatus() ? mTaskActiveCheckbox : mTaskInactiveCheckbox;

            // The checkbox is tinted black when event text is black. Past events get the disabled
            // color whether or not they are tinted. A new bitmap is made on every draw.
            boolean colorizeTaskCheckbox = mEventTextColorAlwaysBlack || (mAdjustEventTextColor && !event.getTextColorOnColoredBgIsWhite());

            if (colorizeTaskCheckbox) {
                if (mFadePastEvents && EventUtil.eventIsInPast(event, mContext)) {
                    taskCheckboxDrawable = new BitmapDrawable(getResources(), Util.colorizeDrawable(taskCheckbox, mColorDisabledEvents, 0, Color.TRANSPARENT));
                } else {
                    taskCheckboxDrawable = new BitmapDrawable(getResources(), Util.colorizeDrawable(taskCheckbox, Color.BLACK, 0, Color.TRANSPARENT));
                }
            } else if (!colorizeTaskCheckbox && mFadePastEvents && EventUtil.eventIsInPast(event, mContext)) {
                taskCheckboxDrawable = new BitmapDrawable(getResources(), Util.colorizeDrawable(taskCheckbox, mColorDisabledEvents, 0, Color.TRANSPARENT));
            } else {
                taskCheckboxDrawable = taskCheckbox;
            }

            if (drawEmoticon) {
                if (textWidth >= mTaskCheckboxWidth + emoticonWidth + mTextPadding * 4) {
                    drawTaskCheckbox = true;
                }
            } else if (textWidth >= mTaskCheckboxWidth) {
                drawTaskCheckbox = true;
            }
        }

        int birthdayCakeWidth = (int) paintText.getTextSize();
        Drawable birthdayCakeDrawable = null;
        boolean drawBirthdayCake = false;

        if (event instanceof Birthday) {
            boolean colorizeCakeBlack = mEventTextColorAlwaysBlack || (mAdjustEventTextColor && !event.getTextColorOnColoredBgIsWhite());
            // A past birthday picks its cake by theme, ignoring the text color settings.
            if (mFadePastEvents && EventUtil.eventIsInPast(event, mContext)) {
                birthdayCakeDrawable = mIsDarkTheme ? mCakeBlack : mCakeWhite;
            } else {
                birthdayCakeDrawable = colorizeCakeBlack ? mCakeBlack : mCakeWhite;
            }

            if (textWidth >= birthdayCakeWidth) {
                drawBirthdayCake = true;
            }
        }

        // These keep the text box before rect is shifted to make room for icons. The checkbox,
        // cake and emoticon are placed from these values, not from the shifted rect.
        int emoticonBackupRectLeft = rect.left;
        int emoticonBackupRectRight = rect.right;

        // Room for the icon is taken on the side where reading starts: the right edge in
        // right-to-left, the left edge otherwise. Only one branch applies, and a checkbox with an
        // emoticon reserves both widths plus two paddings.
        if (mRightToLeftLayout) {
            if (event instanceof Task && drawTaskCheckbox && drawEmoticon) {
                rect.right -= mTaskCheckboxWidth + mTextPadding * 2 + emoticonWidth;
            } else if (event instanceof Task && drawTaskCheckbox) {
                rect.right -= mTaskCheckboxWidth + mTextPadding;
            } else if (event instanceof Birthday && drawBirthdayCake) {
                rect.right -= birthdayCakeWidth + mTextPadding;
            } else if (drawEmoticon) {
                rect.right -= emoticonWidth + mTextPadding;
            }
        } else {
            if (event instanceof Task && drawTaskCheckbox && drawEmoticon) {
                rect.left += mTaskCheckboxWidth + mTextPadding * 2 + emoticonWidth;
            } else if (event instanceof Task && drawTaskCheckbox) {
                rect.left += mTaskCheckboxWidth + mTextPadding;
            } else if (event instanceof Birthday && drawBirthdayCake) {
                rect.left += birthdayCakeWidth + mTextPadding;
            } else if (drawEmoticon) {
                rect.left += emoticonWidth + mTextPadding;
            }
        }

        // The layout is built from the shifted rect. With no layout, only the background drawn
        // above stays.
        layout = getAllDayEventLayout(mLayouts, startIndex, event, paintText, rect);

        if (layout == null) {
            return;
        }

        boolean drawStaticLayout = false;

        if (drawTaskCheckbox) {
            int taskCheckboxLeft;
            int taskCheckRight;
            int taskCheckboxTop;
            boolean enoughSpaceForTaskCheckboxAndText;
            int lineCount = twoRowsAllowed ? Math.min(layout.getLineCount(), 2) : 1;
            // This centres the checkbox over the top padding plus one or two text lines. With
            // padding 4, spacing 20, two lines and a checkbox of 16, it sits (4 + 40 - 16) / 2 =
            // 14 below rect.top.
            taskCheckboxTop = Math.round(rect.top + (mTextPaddingTopAllDayEvent + (lineCount * mAllDayTextFontSpacing) - (mTaskCheckboxHeight)) / 2);
            if (drawEmoticon) {
                enoughSpaceForTaskCheckboxAndText =
                        ((textWidth + mTextPadding * 2) - mTaskCheckboxWidth - mTextPadding - emoticonWidth) >= mTextMinWidth;
            } else {
                enoughSpaceForTaskCheckboxAndText =
                        ((textWidth + mTextPadding * 2) - mTaskCheckboxWidth - mTextPadding) >= mTextMinWidth;
            }
            // If no text fits, the icon is centred in the box instead of leading the text. It is
            // offset by a quarter of the free width when it shares the room with an emoticon. The
            // integer division truncates.
            if (mRightToLeftLayout && !enoughSpaceForTaskCheckboxAndText) {
                if (drawEmoticon) {
                    taskCheckRight = emoticonBackupRectRight - ((textWidth - mTaskCheckboxWidth) / 4);
                } else {
                    taskCheckRight = emoticonBackupRectRight - ((textWidth - mTaskCheckboxWidth) / 2);
                }
                taskCheckboxLeft = emoticonBackupRectLeft;
            } else if (!enoughSpaceForTaskCheckboxAndText) {
                if (drawEmoticon) {
                    taskCheckboxLeft = emoticonBackupRectLeft + ((textWidth - mTaskCheckboxWidth) / 4);
                } else {
                    taskCheckboxLeft = emoticonBackupRectLeft + ((textWidth - mTaskCheckboxWidth) / 2);
                }
                taskCheckRight = emoticonBackupRectRight;
            } else {
                taskCheckRight = emoticonBackupRectRight;
                taskCheckboxLeft = emoticonBackupRectLeft;
            }
            if (mRightToLeftLayout) {
                taskCheckboxDrawable.setBounds(taskCheckRight - mTaskCheckboxWidth, taskCheckboxTop, taskCheckRight, taskCheckboxTop + mTaskCheckboxHeight);
            } else {
                taskCheckboxDrawable.setBounds(taskCheckboxLeft, taskCheckboxTop, taskCheckboxLeft + mTaskCheckboxWidth, taskCheckboxTop + mTaskCheckboxHeight);
            }
            taskCheckboxDrawable.draw(canvas);
            drawStaticLayout = enoughSpaceForTaskCheckboxAndText;

            if (drawEmoticon) {
                int emoticonTop = 0;
                int taskCheckLeftCopy = emoticonBackupRectLeft;
                int taskCheckRightCopy = emoticonBackupRectRight;
                // This uses the same terms as the check above, so with an emoticon the text is
                // drawn under the same condition.
                boolean enoughSpaceForTaskCheckboxAndText2 = ((textWidth + mTextPadding * 2) - emoticonWidth - mTextPadding - mTaskCheckboxWidth) >= mTextMinWidth;
                lineCount = twoRowsAllowed ? Math.min(layout.getLineCount(), 2) : 1;
                emoticonTop = Math.round(rect.top + ((mTextPaddingTopAllDayEvent + (lineCount * mAllDayTextFontSpacing) - emoticonWidth)) / 2);
                if (mRightToLeftLayout && !enoughSpaceForTaskCheckboxAndText2) {
                    taskCheckRightCopy -= (textWidth - emoticonWidth) / 4 + mTextPadding;
                } else if (!enoughSpaceForTaskCheckboxAndText2) {
                    taskCheckLeftCopy += (textWidth - emoticonWidth) / 4 + mTextPadding;
                }
                // The emoticon always follows the checkbox, one checkbox width plus padding
                // further along.
                if (mRightToLeftLayout) {
                    taskCheckRightCopy -= mTaskCheckboxWidth + mTextPadding;
                } else {
                    taskCheckLeftCopy += mTaskCheckboxWidth + mTextPadding;
                }
                if (mRightToLeftLayout) {
                    emoticonDrawable.setBounds(taskCheckRightCopy - emoticonWidth, emoticonTop, taskCheckRightCopy, emoticonTop + emoticonWidth);
                } else {
                    emoticonDrawable.setBounds(taskCheckLeftCopy, emoticonTop, taskCheckLeftCopy + emoticonWidth, emoticonTop + emoticonWidth);
                }
                emoticonDrawable.draw(canvas);
                drawStaticLayout = enoughSpaceForTaskCheckboxAndText2;
            }
        } else if (drawBirthdayCake) {
            int lineCount = twoRowsAllowed ? Math.min(layout.getLineCount(), 2) : 1;
            int birthdayCakeTop = Math.round(rect.top + ((mTextPaddingTopAllDayEvent + 1 * (lineCount * mAllDayTextFontSpacing) - birthdayCakeWidth)) / 2);
            boolean isBirthdayCakeTextTooSmall = ((textWidth + mTextPadding * 2) - birthdayCakeWidth - mTextPadding) < mTextMinWidth;
            if (mRightToLeftLayout && isBirthdayCakeTextTooSmall) {
                emoticonBackupRectRight -= ((textWidth - birthdayCakeWidth) / 2);
            } else if (isBirthdayCakeTextTooSmall) {
                emoticonBackupRectLeft += (textWidth - birthdayCakeWidth) / 2;
            }
            if (mRightToLeftLayout) {
                birthdayCakeDrawable.setBounds(emoticonBackupRectRight - birthdayCakeWidth, birthdayCakeTop, emoticonBackupRectRight, birthdayCakeTop + birthdayCakeWidth);
            } else {
                birthdayCakeDrawable.setBounds(emoticonBackupRectLeft, birthdayCakeTop, emoticonBackupRectLeft + birthdayCakeWidth, birthdayCakeTop + birthdayCakeWidth);
            }
            birthdayCakeDrawable.draw(canvas);
            drawStaticLayout = !isBirthdayCakeTextTooSmall;
        } else if (drawEmoticon) {
            boolean isEventTextTooSmall;
            if (event instanceof Event) {
                isEventTextTooSmall = ((textWidth + mTextPadding * 2) - emoticonWidth - mTextPadding) < mTextMinWidth;
            } else {
                // A task without a fitting checkbox needs room for twice the emoticon width before
                // its text is drawn.
                isEventTextTooSmall = ((textWidth + mTextPadding * 2) - emoticonWidth * 2 - mTextPadding) < mTextMinWidth;
            }
            int lineCount = twoRowsAllowed ? Math.min(layout.getLineCount(), 2) : 1;
            int emoticonTop = Math.round(rect.top + ((mTextPaddingTopAllDayEvent + 1 * (lineCount * mAllDayTextFontSpacing) - emoticonWidth)) / 2);
            if (mRightToLeftLayout && isEventTextTooSmall) {
                emoticonBackupRectRight -= (textWidth - emoticonWidth) / 2;
            } else if (isEventTextTooSmall) {
                emoticonBackupRectLeft += (textWidth - emoticonWidth) / 2;
            }
            if (mRightToLeftLayout) {
                emoticonDrawable.setBounds(emoticonBackupRectRight - emoticonWidth, emoticonTop, emoticonBackupRectRight, emoticonTop + emoticonWidth);
            } else {
                emoticonDrawable.setBounds(emoticonBackupRectLeft, emoticonTop, emoticonBackupRectLeft + emoticonWidth, emoticonTop + emoticonWidth);
            }
            emoticonDrawable.draw(canvas);
            drawStaticLayout = !isEventTextTooSmall;
        } else if (!(event instanceof Task) && (textWidth + mTextPadding * 2) >= mTextMinWidth) {
            drawStaticLayout = true;
        }

        if (drawStaticLayout) {
            // This narrows the clip by the icon room. With checkbox and emoticon only one padding
            // is taken off here, while the shift above used two.
            if (event instanceof Task && drawTaskCheckbox && drawEmoticon) {
                textWidth -= (mTaskCheckboxWidth + mTextPadding + emoticonWidth);
            } else if (event instanceof Task && drawTaskCheckbox) {
                textWidth -= (mTaskCheckboxWidth + mTextPadding);
            } else if (event instanceof Birthday && drawBirthdayCake) {
                textWidth -= (birthdayCakeWidth + mTextPadding);
            } else if (event instanceof Event && drawEmoticon) {
                textWidth -= (emoticonWidth + mTextPadding);
            }
            // The text is drawn in local coordinates from the text origin and clipped to one or
            // two lines. save and restore must stay paired so the clip does not leak into later
            // drawing.
            canvas.save();
            canvas.translate(rect.left, rect.top);
            int top = rect.top;
            rect.left = 0;
            rect.right = textWidth;
            rect.top = 0;
            rect.bottom = twoRowsAllowed ? mAllDayTextClipBottom2Lines : mAllDayTextClipBottom1Line;
            // top is the absolute top before translating, so the clip never reaches below the
            // all-day area.
            if (rect.bottom > mHeightBarTop + mHeightAllDayArea - 1 - top) {
                rect.bottom = Math.round(mHeightBarTop + mHeightAllDayArea - 1 - top);
            }
            canvas.clipRect(rect);
            layout.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * An upper triangle points down from y, a lower one points up to y. The shared path is reset
     * on each call and filled before its border is stroked, so mPathTriangle must exist before the
     * first call.
     */
    private void drawTriangle(float x, float y, int color, Canvas canvas, boolean upperTriangle) {
        mPathTriangle.reset();
        if (upperTriangle) {
            mPathTriangle.moveTo(x, y);
            mPathTriangle.lineTo(x + mTriangleWidth, y);
            mPathTriangle.lineTo(x + (mTriangleWidth / 2f), y + mTriangleHeight);
        } else {
            mPathTriangle.moveTo(x, y + mTriangleHeight);
            mPathTriangle.lineTo(x + mTriangleWidth, y + mTriangleHeight);
            mPathTriangle.lineTo(x + (mTriangleWidth / 2f), y);
        }
        mPathTriangle.close();
        mPaintTriangle.setColor(color);
        canvas.drawPath(mPathTriangle, mPaintTriangle);
        canvas.drawPath(mPathTriangle, mPaintTriangleBorder);
    }

    /**
     * Scans earlier entries backwards for the same item id and original begin that already has
     * columns. It copies that column so a multi-day event keeps one column across days. An event
     * with no such match, or with a null id, is left unchanged.
     */
    private void computeMultiDayDuplicateColumn(final BaseItem event, final int maxColumns, final int index) {
        final String instanceId = event.getItemId();
        for (int i = index - 1; i >= 0; i--) {
            final BaseItem prevEvent = mEventList.get(i);
            if (prevEvent.getItemId() != null && prevEvent.getItemId().equals(instanceId)) {
                if (prevEvent.getMultiDayOriginalBegin() == event.getMultiDayOriginalBegin()) {
                    if (prevEvent.getMaxColumns() != 0) {
                        event.setColumn(prevEvent.getColumn());
                        event.setMaxColumns(maxColumns);
                        return;
                    }
                }
            }
        }
    }

    /**
     * All-day days are counted inclusively: from day 10 to day 12 gives 3, while a timed event
     * over the same days gives 2.
     */
    private int getDaysForEvent(final BaseItem event) {
        if (!event.isAllDay())
            return event.getEndDay() - event.getStartDay();
        return event.getEndDay() - event.getStartDay() + 1;
    }

    private SpannableStringBuilder buildEventString(BaseItem event, final boolean showTime, final boolean allDayEvent, final boolean forceTime) {

        SpannableStringBuilder sb = new SpannableStringBuilder();

        // The mark comes first so the line takes the right-to-left direction even when it starts
        // with a time.
        if (mRightToLeftLayout) {
            // right-to-left mark
            sb.append("\u200F");
        }

        if (showTime && event.getItemId() != null && !event.getItemId().equals("-42")) {
            int minute;
            // While dragging, the time follows the drag position: hour 9.5 shows 570 minutes. A
            // multi-day duplicate always shows minute 0.
            if (forceTime && mDragActive) {
                minute = Math.round(mDraggedEventCurrentHour * 60);
            } else {
                minute = event.getStartMinute();
            }
            if (event.isMultiDayDuplicate()) {
                minute = 0;
            }
            // In 12-hour mode whole hours use the hours-only format. 570 % 60 = 30, so 570 uses
            // hours and minutes.
            sb.append(DateTimeUtil.getTimeAsText(minute, mCalendar, minute % 60 != 0 || mTimeFormat24Hours ? mDateFormatHoursMinutes : mDateFormatOnlyHours, !mTimeFormat24Hours));
            sb.setSpan(mTypefaceSpanTime, 0, sb.length(), 0);

            sb.append(' ');
        }

        String title = event.getEventTitleOrNoTitle(mContext);

        if (title != null) {
            sb.append(title.trim());
        }
        String location = event.getLocation();

        if (location != null && location.length() > 0) {
            // For timed events the location goes on its own line; for all-day events it follows a
            // comma.
            if (!allDayEvent) {
                sb.append('\n');
            } else {
                sb.append(", ");
            }

            sb.append(location.trim());
            // The span is counted back from the end, so it covers exactly the trimmed location.
            sb.setSpan(mTypefaceSpanLocation, sb.length() - location.trim().length(), sb.length(), 0);
        }
        return sb;
    }

}
