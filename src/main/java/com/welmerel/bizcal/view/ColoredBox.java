/*
 * Draws the colored box beside an agenda or task item: a calendar-colored background holding a
 * prerendered bitmap (time text, day count, cake, overdue or arrow icon, or an emoticon) that
 * flips or slides to a checkmark or error icon. Callers size the box with
 * setColorBoxLayoutAndSize, then fill it with setTime for events or setDays for tasks. Those
 * setters pick text colors, measure text and store the content bitmap in mTimeBitmap, which onDraw
 * later scales. One CabAnimator drives a shared value from 0 to 2 through the flipFraction
 * property, and onDraw, drawBackground and the draw helpers all read it: below 1 the content
 * collapses, above 1 the icon grows in. In layouts 0 and 1 the view also resizes its LinearLayout
 * parameters while animating instead of flipping its content.
 */
package com.welmerel.bizcal.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

public class ColoredBox extends View {
    /**
     * Layout from setColorBoxLayoutAndSize, -1 until set: 0 and 1 draw a strip that widens to a
     * square when checked, any other value draws a square whose content flips.
     */
    private int mColorBoxLayout = -1;
    /**
     * Checked or fully animated width, always set equal to the height.
     */
    private int mColorBoxMaxWidth = -1;
    /**
     * Unchecked width and height in pixels; while negative, drawBackground falls back to the
     * canvas size.
     */
    private int mColorBoxWidth = -1;
    private int mColorBoxHeight = -1;
    private int mTextMargin;
    /**
     * Size index as passed to setColorBoxLayoutAndSize; as an int field it starts at 0, so an
     * unsized box sizes emoticons as small.
     */
    private int mColorBoxSize;
    /**
     * Very large box height, the reference against which text and icon scales are computed.
     */
    private int mColorBoxDefaultSize;
    private int mColorBoxMargin;
    private int mFadePastEventsAlpha;
    /**
     * Measured text bounds that set the size of the prerendered time or days bitmap.
     */
    private float mBigTextHeight;
    private float mSmallTextHeight;
    private float mBigTextWidth;
    private float mSmallTextWidth;
    /**
     * Shared animation state; its value, 0 to 2, is read by every draw method.
     */
    private CabAnimator mAnimator;
    private Paint mPaint;
    private Paint mBigTextPaint;
    private Paint mSmallTextPaint;
    private Paint mAmPmTextPaint;
    private Paint mLetterTextPaint;
    private Paint mTimeBackgroundPaint;
    private Paint mEmoticonBackgroundPaint;
    private Paint mCheckedBackgroundPaint;
    /**
     * Reused for text measurement; setDays reads it even when nothing new was measured, so it can
     * still hold earlier bounds.
     */
    private Rect mRect;
    /**
     * Scale matrix, reset and reused for each bitmap draw.
     */
    private Matrix mMatrix;
    private String mBigText;
    private String mSmallText;
    private String mAmPmText;
    /**
     * Set by setError and cleared only when the reverse run that follows it ends.
     */
    private boolean mError;
    /**
     * Icon bitmaps are built lazily once per color and then reused, so they keep the scale passed
     * on their first use.
     */
    private Bitmap mBitmapCakeWhite;
    private Bitmap mBitmapCakeBlack;
    private Bitmap mCheckedBitmap;
    private Bitmap mOverdueBitmapBlack;
    private Bitmap mOverdueBitmapWhite;
    private Bitmap mTodayBitmapBlack;
    private Bitmap mTodayBitmapWhite;
    private Bitmap mErrorBitmap;
    /**
     * Content drawn in the unchecked state: either a freshly rendered text bitmap, an emoticon, or
     * one of the cached icons.
     */
    private Bitmap mTimeBitmap;
    /**
     * Last rendered emoticon; drawTime compares it with mTimeBitmap to choose the background
     * paint.
     */
    private Bitmap mEmoticonBitmap;
    private boolean mChecked;
    private boolean mIsBirthday;
    private boolean mDrawEmoticon;
    private boolean mDrawEmoticonInTask;
    private boolean mDrawCalendarColorBehindEmoticon;
    private boolean mDrawCalendarColorBehindTaskEmoticon;
    /**
     * Set by setDays and never reset, switching emoticon sizing and background choice to the task
     * settings.
     */
    private boolean mUsedForTasks = false;
    private boolean mAdjustEventTextColor;
    private boolean mEventTextColorAlwaysBlack;
    private boolean mFadePastEvents;
    private Resources mResources;
    private String mItemId;
    private Context mContext;

    /**
     * All three constructors defer to init, so paints, settings and the animator exist before any
     * setter runs.
     */
    public ColoredBox(Context context) {
        super(context);
        init(context);
    }

    public ColoredBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ColoredBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Copies most display settings into fields, so a view keeps the settings that were active when
     * it was created; only the theme is read again in setTime.
     */
    private void init(Context context) {
        mContext = context;
        mResources = getResources();
        mColorBoxDefaultSize = (int) mContext.getResources().getDimension(R.dimen.agenda_item_colored_box_verylarge);
        TypedValue outValue = new TypedValue();

        // Text color setting: value 1 makes timed events use black text, value 2 forces black text
        // everywhere, and any other value keeps white text.
        mAdjustEventTextColor = Settings.Ui.getTextColor(mContext) == 1;
        mEventTextColorAlwaysBlack = Settings.Ui.getTextColor(mContext) == 2;

        mTextMargin = mResources.getDimensionPixelSize(R.dimen.agenda_item_colored_box_margin);

        mRect = new Rect();

        mBigTextPaint = new Paint();
        mBigTextPaint.setAntiAlias(true);
        mBigTextPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));

        mSmallTextPaint = new Paint();
        mSmallTextPaint.setAntiAlias(true);
        mSmallTextPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));

        mAmPmTextPaint = new Paint();
        mAmPmTextPaint.setAntiAlias(true);
        mAmPmTextPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

        mLetterTextPaint = new Paint();
        mLetterTextPaint.setAntiAlias(true);

        mColorBoxMargin = (int) context.getResources().getDimension(R.dimen.spacing_major);
        // Text starts unscaled because no box size is known yet; setColorBoxLayoutAndSize computes
        // the sizes again once it is.
        setTextSizes();

        mTimeBackgroundPaint = new Paint();

        mCheckedBackgroundPaint = new Paint();
        // The checked background color is resolved from a theme attribute, so it follows the
        // active theme.
        context.getTheme().resolveAttribute(R.attr.agenda_item_timebox_checked, outValue, true);
        mCheckedBackgroundPaint.setColor(ContextCompat.getColor(mContext, outValue.resourceId));

        mMatrix = new Matrix();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        // Animates flipFraction from 0 to 2 over 350 ms; ObjectAnimator finds setFlipFraction by
        // that name, and each value change repaints the whole view.
        mAnimator = new CabAnimator("flipFraction", 0f, 2f, 350) {
            @Override
            public void invalidateArea() {
                invalidate();
            }
        };

        mDrawEmoticon = Settings.UiEmoticons.getEmoticonsAgenda(context);
        mDrawEmoticonInTask = Settings.UiEmoticons.getEmoticonsTasks(context);
        mFadePastEvents = Settings.Ui.getFadePastEvents(context);
        // Faded alpha is 75 of 255 on dark themes and 150 on light ones.
        mFadePastEventsAlpha = ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(context)) ? 75 : 150;
        // Each with-calendar-color option only counts when its own emoticon option is on.
        mDrawCalendarColorBehindEmoticon = Settings.UiEmoticons.getEmoticonsAgendaWithCalendarColor(context) && mDrawEmoticon;
        mDrawCalendarColorBehindTaskEmoticon = Settings.UiEmoticons.getEmoticonsTasksWithCalendarColor(context) && mDrawEmoticonInTask;

        // This paint exists only when one of these flags is set, and every use of it checks the
        // same flags first.
        if (mDrawCalendarColorBehindEmoticon || mDrawCalendarColorBehindTaskEmoticon) {
            mEmoticonBackgroundPaint = new Paint();
            mEmoticonBackgroundPaint.setAntiAlias(true);
            mEmoticonBackgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        }
    }


    /**
     * Ignored while an animation runs or an error shows, so a rebind cannot cut into a flip.
     * Example: layout 1 with size 2 gives a strip a quarter of the large dimension wide, and with
     * size 3 a fifth of the very large one.
     */
    public void setColorBoxLayoutAndSize(int layout, int size) {
        if ((!mAnimator.isStarted() && !mError)) {
            mColorBoxLayout = layout;
            if (mContext != null) {
                mColorBoxSize = size;

                mColorBoxHeight = getBoxSizeInPixels(mContext, size);
                // An unknown size gives -1: the width keeps its old value, while the max width and
                // the layout height both become -1, which LayoutParams reads as MATCH_PARENT.
                if (mColorBoxHeight > -1) {
                    switch (mColorBoxLayout) {
                        case 0:
                            mColorBoxWidth = 0;
                            break;
                        case 1:
                            mColorBoxWidth = mColorBoxHeight / (size == 3 ? 5 : 4);
                            break;
                        default:
                            mColorBoxWidth = mColorBoxHeight;
                            break;
                    }
                }
                mColorBoxMaxWidth = mColorBoxHeight;

                // Assumes the parent is a LinearLayout; a checked box takes the full square and,
                // in layout 0, the spacing margin after it.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
                if (layoutParams != null) {
                    if (mChecked) {
                        layoutParams.width = mColorBoxMaxWidth;
                        if (mColorBoxLayout == 0)
                            layoutParams.rightMargin = mColorBoxMargin;
                    }
                    else {
                        layoutParams.width = mColorBoxWidth;
                        if (mColorBoxLayout == 0)
                            layoutParams.rightMargin = 0;
                    }
                    layoutParams.height = mColorBoxHeight;
                    requestLayout();
                }

                // Text sizes depend on the new height, so they are recomputed after it changes.
                setTextSizes();
            }
        }
    }

    /**
     * Returns the indent a header needs to line up with item content: one spacing for layout 0,
     * two spacings plus the strip or square width otherwise, with an unknown size falling back to
     * the large box. Example: layout 1 with size 0 gives twice the spacing plus a quarter of the
     * small box size; returns 0 without a context.
     */
    public static int getHeaderPadding(Context context, int layout, int size){
        if(context != null) {
            int headerPadding = (int) context.getResources().getDimension(R.dimen.spacing_major);

            if (layout != 0)
                headerPadding *= 2;

            int boxWidth = getBoxSizeInPixels(context, size);
            if(boxWidth < 0)
                boxWidth = (int) context.getResources().getDimension(R.dimen.agenda_item_colored_box_large);

            switch (layout){
                case 0:
                    break;
                case 1:
                    headerPadding += boxWidth / (size == 3 ? 5 : 4);
                    break;
                default:
                    headerPadding += boxWidth;
                    break;
            }
            return headerPadding;
        }
        return 0;
    }

    /**
     * Maps indexes 0 to 3 to the small, medium, large and very large dimensions in pixels,
     * truncated to int; any other index returns -1.
     */
    public static int getBoxSizeInPixels(Context context, int size){
        switch(size) {
            case 0:
                return (int) context.getResources().getDimension(R.dimen.agenda_item_colored_box_small);

            case 1:
                return (int) context.getResources().getDimension(R.dimen.agenda_item_colored_box_medium);

            case 2:
                return (int) context.getResources().getDimension(R.dimen.agenda_item_colored_box_large);

            case 3:
                return (int) context.getResources().getDimension(R.dimen.agenda_item_colored_box_verylarge);

            default:
                return -1;
        }
    }

    /**
     * Only layout 2 with a positive width scales text, by height over the very large size; the
     * compound assignments truncate back to int. Example: a box half the very large height halves
     * the three time text sizes. The task day-count size is never scaled.
     */
    private void setTextSizes() {
        int smallTextSize = mResources.getDimensionPixelSize(R.dimen.agenda_item_colored_box_text_small);
        int bigTextSize = mResources.getDimensionPixelSize(R.dimen.agenda_item_colored_box_text_big);
        int ampmTextSize = mResources.getDimensionPixelSize(R.dimen.agenda_item_colored_box_ampm);
        int letterTextSize = mResources.getDimensionPixelSize(R.dimen.task_item_colored_box_day_indicator_size);

        if (mColorBoxWidth > 0 && mColorBoxLayout == 2) {
            int textSizeMax = mColorBoxHeight;
            float scalePercent = (float)textSizeMax / mColorBoxDefaultSize;
            smallTextSize *= scalePercent;
            bigTextSize *= scalePercent;
            ampmTextSize *= scalePercent;
        }

        mBigTextPaint.setTextSize(bigTextSize);
        mSmallTextPaint.setTextSize(smallTextSize);
        mAmPmTextPaint.setTextSize(ampmTextSize);
        mLetterTextPaint.setTextSize(letterTextSize);
    }

    public String getItemId() {
        return mItemId;
    }

    public void setItemId(String itemId) {
        mItemId = itemId;
    }

    /**
     * Fills the box for an event. Empty big and small text shows the overdue icon, a birthday
     * shows the cake, and otherwise the time text is prerendered unless an emoticon replaces it.
     * Call it after sizing, because text and icon scales read the current height.
     */
    public void setTime(String bigText, String smallText, String ampmText, int backgroundColor, boolean isAllDay, int emoticon, boolean isPast) {
        mBigText = bigText;
        mSmallText = smallText;
        mAmPmText = ampmText;

        // Fading keeps the calendar color but lowers its alpha.
        if(mFadePastEvents && isPast) {
            mTimeBackgroundPaint.setColor(ColorUtils.setAlphaComponent(backgroundColor, mFadePastEventsAlpha));
            if (mDrawCalendarColorBehindEmoticon) mEmoticonBackgroundPaint.setColor(ColorUtils.setAlphaComponent(backgroundColor, mFadePastEventsAlpha));
        }
        else {
            mTimeBackgroundPaint.setColor(backgroundColor);
            if (mDrawCalendarColorBehindEmoticon) mEmoticonBackgroundPaint.setColor(backgroundColor);
        }

        // Faded items use theme contrast, black on dark and white on light; otherwise the text
        // color setting decides, and all-day items stay white unless black is forced.
        int textColor;
        if(mFadePastEvents && isPast)
            textColor = ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mContext)) ? Color.BLACK : Color.WHITE;
        else
            textColor = (isAllDay || !mAdjustEventTextColor) && !mEventTextColorAlwaysBlack ? Color.WHITE : Color.BLACK;

        mBigTextPaint.setColor(textColor);
        mSmallTextPaint.setColor(textColor);
        mAmPmTextPaint.setColor(textColor);

        float scalePercent = 0f;
        if (mColorBoxLayout == 2)
            scalePercent = (float)mColorBoxHeight / mColorBoxDefaultSize;

        // Mirrors the text color choice above, so that the icons match the text.
        boolean isBlack = true;
        if(mFadePastEvents && isPast)
            isBlack = ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mContext));
        else if (!mEventTextColorAlwaysBlack && (!mAdjustEventTextColor || isAllDay))
            isBlack = false;

        if (!TextUtils.isEmpty(mBigText) || !TextUtils.isEmpty(mSmallText)) {
            if (mIsBirthday) {
                if (isBlack) {
                    if (mBitmapCakeBlack == null)
                        mBitmapCakeBlack = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_cake_24dp), Color.BLACK, scalePercent);
                    mTimeBitmap = mBitmapCakeBlack;
                } else {
                    if (mBitmapCakeWhite == null)
                        mBitmapCakeWhite = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_cake_24dp), Color.WHITE, scalePercent);
                    mTimeBitmap = mBitmapCakeWhite;
                }
            }
            else {
                // All three strings are measured on this path, so none of them may be null here.
                mBigTextPaint.getTextBounds(mBigText, 0, mBigText.length(), mRect);
                mBigTextHeight = mRect.height();
                mBigTextWidth = mRect.width();
                mSmallTextPaint.getTextBounds(mSmallText, 0, mSmallText.length(), mRect);
                mSmallTextHeight = mRect.height();
                mSmallTextWidth = mRect.width();
                mAmPmTextPaint.getTextBounds(mAmPmText, 0, mAmPmText.length(), mRect);

                // An emoticon resource id of 0 means none; otherwise the emoticon replaces the
                // time whenever agenda emoticons are on.
                if (!mDrawEmoticon | emoticon == 0 ) {
                    drawTimeBitmap();
                }
                else {
                    drawEmoticonBitmap(emoticon, isPast);
                }
            }
        } else {
            if (isBlack) {
                if (mOverdueBitmapBlack == null)
                    mOverdueBitmapBlack = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_overdue_24dp), Color.BLACK, scalePercent);
                mTimeBitmap = mOverdueBitmapBlack;
            } else {
                if (mOverdueBitmapWhite == null)
                    mOverdueBitmapWhite = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_overdue_24dp), Color.WHITE, scalePercent);
                mTimeBitmap = mOverdueBitmapWhite;
            }
        }

        invalidate();
    }

    /**
     * Read by the next setTime, so it must be set before that call.
     */
    public void setBirthday(boolean birthday) {
        mIsBirthday = birthday;
    }

    /**
     * Fills the box for a task with a signed day count. Traced: -150 shows -99, -3 shows -3, 0
     * shows the arrow icon, 5 shows +5, 150 shows >99, and anything above 10000 shows no text.
     * Right-to-left layouts get language-specific digits, except in >99.
     */
    public void setDays(int color, boolean isAllDay, int days, int emoticon, boolean isPast) {
        mSmallText = null;
        mAmPmText = null;
        // Marks the box as a task box for good, which changes emoticon sizing and the background
        // choice in drawTime.
        mUsedForTasks = true;
        boolean isRtl = mContext.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

        if(!mDrawEmoticonInTask || emoticon == 0) {
            if (days < -99)
                mBigText = isRtl ? Util.getLanguageSpecificDigit(-99) : "-99";
            else if (days < 0)
                mBigText = isRtl ? Util.getLanguageSpecificDigit(days) : String.valueOf(days);
            else if (days == 0) {
                mBigText = null;
                // Same text color rule as setTime but without fading; the right-to-left flag is
                // passed to the colorize helper along with the color.
                if (mEventTextColorAlwaysBlack || (mAdjustEventTextColor && !isAllDay)) {
                    if (mTodayBitmapBlack == null)
                        mTodayBitmapBlack = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_forward_24dp), Color.BLACK, 0, 0, isRtl);
                    mTimeBitmap = mTodayBitmapBlack;
                }
                else {
                    if (mTodayBitmapWhite == null)
                        mTodayBitmapWhite = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_forward_24dp), Color.WHITE, 0, 0, isRtl);
                    mTimeBitmap = mTodayBitmapWhite;
                }
            }
            else if (days > 10000)
                mBigText = null;
            else if (days > 99)
                mBigText = ">99";
            else if (days > 0)
                mBigText = "+" + (isRtl ? Util.getLanguageSpecificDigit(days) : String.valueOf(days));
            else
                mBigText = null;

            int textColor = (isAllDay || !mAdjustEventTextColor) && !mEventTextColorAlwaysBlack ? Color.WHITE : Color.BLACK;
            mLetterTextPaint.setColor(textColor);

            // With no text, mRect keeps earlier bounds: for 0 they go unused, and for counts above
            // 10000 they size a bitmap that stays empty.
            if (mBigText != null)
                mLetterTextPaint.getTextBounds(mBigText, 0, mBigText.length(), mRect);
            mBigTextHeight = mRect.height();
            mBigTextWidth = mRect.width();

            // For a count of 0, the arrow icon chosen above remains the content.
            if (days != 0)
                drawDaysBitmap();
            // The time background is set only on this branch; on the emoticon branch it keeps
            // whatever color it had before.
            mTimeBackgroundPaint.setColor(color);
        }
        else {
            // Clearing the text leaves the emoticon alone in the box.
            mBigText = null;
            drawEmoticonBitmap(emoticon, isPast);
        }

        if (mDrawCalendarColorBehindTaskEmoticon) mEmoticonBackgroundPaint.setColor(color);

        invalidate();
    }

    /**
     * Prerenders the time: big text on the left, small text to its right at the top, and am/pm
     * below it on the big text's baseline, all inside the margin. Example with margin 4, big text
     * 30 by 20 and small text 10 wide: width 30+10+4+8 = 52, height 20+1+8 = 29.
     */
    private void drawTimeBitmap() {
        int bitmapWidth = (int)(mBigTextWidth + mSmallTextWidth + mTextMargin) + (2 * mTextMargin);
        int bitmapHeight = (int)mBigTextHeight + 1 + (2 * mTextMargin);
        Bitmap dest = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

        float left = mTextMargin;
        float bigTextBottom = bitmapHeight - mTextMargin;
        float smallTextLeft = left + mBigTextWidth + mTextMargin;
        float smallTextBottom = mTextMargin + mSmallTextHeight;
        Canvas canvas = new Canvas(dest);
        canvas.drawText(mBigText, left, bigTextBottom, mBigTextPaint);
        canvas.drawText(mSmallText, smallTextLeft, smallTextBottom, mSmallTextPaint);
        canvas.drawText(mAmPmText, smallTextLeft, bigTextBottom, mAmPmTextPaint);
        canvas.setMatrix(mMatrix);

        mTimeBitmap = dest;
    }

    /**
     * Prerenders only the day count, inset by 2 extra pixels on the left; the width is text plus
     * three margins, the height text plus one plus two margins.
     */
    private void drawDaysBitmap() {
        int bitmapWidth = (int)(mBigTextWidth + mTextMargin) + (2 * mTextMargin);
        int bitmapHeight = (int)mBigTextHeight + 1 + (2 * mTextMargin);
        Bitmap dest = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

        float left = mTextMargin + 2;
        float bigTextBottom = bitmapHeight - mTextMargin;
        Canvas canvas = new Canvas(dest);
        if(mBigText != null)
            canvas.drawText(mBigText, left, bigTextBottom, mLetterTextPaint);
        canvas.setMatrix(mMatrix);

        mTimeBitmap = dest;
    }

    /**
     * Emoticon is a drawable resource id. Scale by size index: small 0.5 (0.75 in task boxes),
     * medium 0.75, large 1, very large 1.25, and 1 for other indexes; faded past items take the
     * reduced alpha, all others full alpha 255.
     */
    private void drawEmoticonBitmap(int emoticon, boolean isPast) {
        float iconSize;
        switch (mColorBoxSize) {
            case 0:
                iconSize = mUsedForTasks && emoticon != 0 ? 0.75f : 0.5f;
                break;
            case 1:
                iconSize = 0.75f;
                break;
            case 2:
                iconSize = 1f;
                break;
            case 3:
                iconSize = 1.25f;
                break;
            default:
                iconSize = 1f;
        }
        if(mFadePastEvents && isPast) {
            Drawable emoticonDrawable = ContextCompat.getDrawable(mContext, emoticon);
            emoticonDrawable.setAlpha(mFadePastEventsAlpha);
            mEmoticonBitmap = Util.drawableToBitmap(emoticonDrawable, iconSize);
        }
        else {
            Drawable emoticonDrawable = ContextCompat.getDrawable(mContext, emoticon);
            emoticonDrawable.setAlpha(255);
            mEmoticonBitmap = Util.drawableToBitmap(emoticonDrawable, iconSize);
        }

        mTimeBitmap = mEmoticonBitmap;
    }

    /**
     * Checking plays 0 to 2; unchecking passes the old true state and so reverses from 2 to 0.
     */
    public void toggleChecked() {
        boolean checked = mChecked;
        mChecked = !checked;
        mAnimator.startAnimation(checked);
    }

    /**
     * Applies the state without animation: cancels any run and resets the value to 0, so the final
     * state shows at once.
     */
    public void setChecked(boolean checked) {
        mChecked = checked;
        mAnimator.stopAnimation();
        invalidate();
    }

    /**
     * Plays the flip to the error icon; when it ends with the error still set, the listener
     * reverses it after 1300 ms, and the end of that reverse clears the error.
     */
    public void setError() {
        mError = true;
        mAnimator.startAnimation(false);
    }

    public boolean isChecked() {
        return mChecked;
    }

    public boolean hasError() {
        return mError;
    }

    /**
     * The error state takes priority over the checked state, and while idle either one shows its
     * icon.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float value = mAnimator.getValue();
        if (mError) {
            // Up to 1 while animating the time is shown, otherwise the error icon
            if (value > 1.0f || !mAnimator.isStarted()) {
                if (mErrorBitmap == null)
                    mErrorBitmap = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_clear_24dp), Color.WHITE, 0, 0);
                drawCheck(canvas, mErrorBitmap);
            } else {
                drawTime(canvas);
            }
        }
        else if (mChecked) {
            // Up to 1 while animating the time is shown, otherwise the checkmark
            if (value > 1.0f || !mAnimator.isStarted()) {
                if(mCheckedBitmap == null)
                    mCheckedBitmap = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_check_24dp), Color.WHITE, 0, 0);
                drawCheck(canvas, mCheckedBitmap);
            } else {
                drawTime(canvas);
            }
        }
        else {
            // Unchecked with a value above 1 happens only during an unchecking reverse, so the
            // checkmark shrinks away before the content returns.
            if (value > 1.0f)
                drawCheck(canvas, mCheckedBitmap);
            else
                drawTime(canvas);
        }
    }

    private void drawCheck(Canvas canvas, Bitmap bitmap) {
        drawBackground(canvas, mCheckedBackgroundPaint);
        if (bitmap != null) {
            float value = mAnimator.getValue();
            float scale;
            // Worked values: 1.45 gives scale 0.5, 1.95 gives about 1.056, and 2 gives exactly 1,
            // ending at full size.
            if (mAnimator.isStarted() == false) {
                scale = 1f;
            }
            else if (value < 1.9) {
                // grow from nothing
                scale = (value - 1f) / 0.9f;
            } else if (value < 1.95) {
                // overshoot slightly
                scale = (value - 1f) / 0.9f;
            } else {
                // shrink back to full size
                scale = (0.95f - (value - 1.95f)) / 0.9f;
            }

            // Half the free space plus half of what the scale removes keeps the bitmap centered;
            // the first half uses integer division and truncates.
            float left = (canvas.getWidth() - bitmap.getWidth()) / 2 + ((bitmap.getWidth() * (1 - scale) / 2));
            float top = (canvas.getHeight() - bitmap.getHeight()) / 2 + ((bitmap.getHeight() * (1 - scale) / 2));
            mMatrix.reset();
            mMatrix.postScale(scale, scale);
            canvas.save();
            canvas.translate(left, top);
            canvas.drawBitmap(bitmap, mMatrix, mPaint);
            canvas.restore();
        }
    }

    /**
     * Behind text or icons it draws the calendar color; behind an emoticon it does so only when
     * the with-calendar-color option matches this box's use. sameAs compares pixel content, not
     * identity.
     */
    private void drawTime(Canvas canvas) {
        if (!mTimeBitmap.sameAs(mEmoticonBitmap))
            drawBackground(canvas, mTimeBackgroundPaint);
        else if(((mDrawCalendarColorBehindEmoticon && !mUsedForTasks) || (mDrawCalendarColorBehindTaskEmoticon && mUsedForTasks)) && mTimeBitmap.sameAs(mEmoticonBitmap))
            drawBackground(canvas, mEmoticonBackgroundPaint);

        // Content is drawn only outside layouts 0 and 1, squeezed horizontally about its center by
        // 1 minus the value: 0.5 halves its width and 1 collapses it.
        if (mTimeBitmap != null && mColorBoxLayout != 0 && mColorBoxLayout != 1) {
            float value = mAnimator.getValue();
            float scale = 1f - value;
            float left = (canvas.getWidth() - mTimeBitmap.getWidth()) / 2 + ((mTimeBitmap.getWidth() * (1 - scale) / 2));
            float top = (canvas.getHeight() - mTimeBitmap.getHeight()) / 2;
            mMatrix.reset();
            mMatrix.postScale(scale, 1f);
            canvas.save();
            canvas.translate(left, top);
            canvas.drawBitmap(mTimeBitmap, mMatrix, mPaint);
            canvas.restore();
        }
    }

    /**
     * Layouts 0 and 1 draw a strip from the left that is full width once checked; other layouts
     * draw a rectangle that shrinks toward the center as the value rises to 1 and widens again
     * back to 2.
     */
    private void drawBackground(Canvas canvas, Paint paint) {
        float value = mAnimator.getValue();
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();

        if (mColorBoxWidth >= 0) {
            canvasWidth = mColorBoxWidth;
        }
        if (mColorBoxHeight >= 0) {
            canvasHeight = mColorBoxHeight;
        }

        if (mColorBoxLayout == 0 || mColorBoxLayout == 1) {
            // The width grows with the animation value, but never below the box width
            int tempWidth = (int) (value * mColorBoxHeight / 2);

            canvas.drawRect(0, 0, mChecked ? mColorBoxMaxWidth : Math.max(mColorBoxWidth, tempWidth), canvasHeight, paint);
        }
        else {

            // Idle draws the full width; value 1.5 folds to 0.5, so a width of 80 gives the
            // rectangle from 20 to 60.
            if(mAnimator.isStarted()) {
                if (value > 1f) // flip in
                    value = 2 - value;
            }
            else
                value = 0;

            float left = value * (float)canvasWidth / 2;
            float right = canvasWidth - left;
            canvas.drawRect(left, 0, right, canvasHeight, paint);
        }
    }

    /**
     * Setter that ObjectAnimator calls through the name flipFraction, so the two must keep
     * matching.
     */
    public void setFlipFraction(float fraction) {
        mAnimator.setValue(fraction);
    }

    /**
     * Holds at most one ObjectAnimator and mirrors its value in mValue, which draw code reads even
     * when no animator exists.
     */
    private abstract class CabAnimator {
        private final String mPropertyName;
        private final float mStartValue;
        private final float mEndValue;
        private final long mDuration;
        private ObjectAnimator mAnimator = null;
        private float mValue;
        private boolean mReversing = false;

        private CabAnimator(String propertyName, float startValue, float endValue, long duration) {
            mPropertyName = propertyName;
            mStartValue = startValue;
            mEndValue = endValue;

            // The layout is read only once, here; the instance built in init sees -1, so it keeps
            // the full duration.
            if(mColorBoxLayout == 0 || mColorBoxLayout == 1)
                mDuration = duration/4;
            else
                mDuration = duration;
        }

        /**
         * Built anew for each start, so the layout check below uses the layout at that moment.
         */
        private ObjectAnimator createAnimator() {
            ObjectAnimator animator = ObjectAnimator.ofFloat(ColoredBox.this, mPropertyName, mStartValue, mEndValue);
            animator.setDuration(mDuration);
            animator.setInterpolator(new LinearInterpolator());
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    invalidateArea();
                }
            });

            // In strip layouts the view resizes each frame, from the strip width up to the square,
            // and in layout 0 the right margin grows to a full spacing; needs LinearLayout
            // parameters to be set. Example: max width 100 at value 1 gives width 50.
            if (mColorBoxLayout == 0 || mColorBoxLayout == 1) {
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float percentageValue = (Float) animation.getAnimatedValue();
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();

                        layoutParams.width = Math.max(mColorBoxWidth, (int) (mColorBoxMaxWidth * (percentageValue / 2)));
                        layoutParams.height = mColorBoxHeight;
                        if (mColorBoxLayout == 0)
                            layoutParams.rightMargin = (int) ((percentageValue / 2) * mColorBoxMargin);
                        requestLayout();
                    }
                });
            }

            animator.addListener(mAnimatorListener);
            return animator;
        }

        public abstract void invalidateArea();

        public void setValue(float value) {
            // We need to avoid unnecessary traversals up the tree, so only invalidate
            // ourselves if the value actually changes
            if (mValue == value)
                return;

            mValue = value;
            invalidateArea();
        }

        public float getValue() {
            return mValue;
        }

        private void startAnimation(boolean isReversing) {
            if (mAnimator != null) {
                // Removing the shared listener before cancel keeps the old run's end callback,
                // which cancel triggers, from clearing the error or scheduling the error reverse.
                mAnimator.removeListener(mAnimatorListener);
                mAnimator.cancel();
            }

            mAnimator = createAnimator();
            mReversing = isReversing;
            if (isReversing) {
                // Reversing a fresh animator plays from the end value 2 back to 0.
                mAnimator.reverse();
            }
            else {
                mAnimator.start();
            }
        }

        /**
         * Cancelling with the listener still attached runs its end handling first: a reverse in
         * progress clears the error, and a forward error run schedules its delayed reverse.
         */
        private void stopAnimation() {
            if (mAnimator != null) {
                mAnimator.cancel();
                mAnimator = null;
            }

            mReversing = false;
            // Value 0 shows the content at rest; setValue skips the repaint if the value already
            // is 0.
            setValue(0f);
        }

        /**
         * False before the first run and after stopAnimation, which the draw code treats as the
         * idle state.
         */
        private boolean isStarted() {
            return mAnimator != null && mAnimator.isStarted();
        }

        /**
         * Only the end callback acts; starts, cancels and repeats are ignored.
         */
        private final Animator.AnimatorListener mAnimatorListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mReversing) {
                    mReversing = false;
                    mError = false;
                }
                else if (mError) {
                    // If we still have an error set, then start the flip-in animation after a long delay
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startAnimation(true);
                        }
                    }, 1300);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        };
    }
}
