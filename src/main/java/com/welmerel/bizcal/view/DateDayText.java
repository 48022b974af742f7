/*
 * Draws a date string followed by an uppercased day label, optionally with a week number, on one
 * baseline near the bottom of the view. setText stores the strings, measures the date with the
 * paint that will draw it, and invalidates. onDraw then starts the day label after that measured
 * width plus a margin, mirrored for right-to-left layouts. Graying out past days is set through
 * setGrayOutPastDays and applied at draw time.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.dftsoft.fopz.app.R;

import java.util.Locale;

public class DateDayText extends View {

    private Paint mDayTextPaint, mTodayDateTextPaint;
    private TextPaint mDateTextPaint;

    private String mDateText, mDayText, mWeeknumberText;
    private boolean mIsToday, mIsPastDay;
    private Rect mRect;
    private float mDateTextWidth;
    private float mDateTextMargin, mDateTextDescent;
    private boolean mIsRtl, mGrayOutPastDays = false;
    private int mColorDisabled, mColorNormal;

    public DateDayText(Context context) {
        super(context);

        init(context);
    }

    public DateDayText(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public DateDayText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private void init(Context context) {
        mRect = new Rect();

        // Layout direction is read once here, so onDraw keeps the direction the view was
        // constructed with.
        mIsRtl = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

        TypedValue typedValue = new TypedValue();

        // Date text
        mDateTextPaint = new TextPaint();
        mDateTextPaint.setAntiAlias(true);
        mDateTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.agenda_header_text_date));
        context.getTheme().resolveAttribute(R.attr.agenda_header_text_date, typedValue, true);
        mColorNormal = getResources().getColor(typedValue.resourceId);
        mDateTextPaint.setColor(mColorNormal);
        mDateTextPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

        // Copies size, color and antialiasing from the date paint and changes only the typeface.
        // Because onDraw never recolors this paint, today's date is never grayed out.
        mTodayDateTextPaint = new Paint(mDateTextPaint);
        mTodayDateTextPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));

        // Day text
        mDayTextPaint = new Paint();
        mDayTextPaint.setAntiAlias(true);
        mDayTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.agenda_header_text_day));
        context.getTheme().resolveAttribute(R.attr.agenda_header_text_day, typedValue, true);
        mDayTextPaint.setColor(getResources().getColor(typedValue.resourceId));
        mDayTextPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));

        mDateTextMargin = getResources().getDimensionPixelSize(R.dimen.agenda_header_text_margin);

        // The font metrics' bottom is the positive distance below the baseline, so subtracting it
        // in onDraw keeps descenders inside the view.
        mDateTextDescent = mDateTextPaint.getFontMetrics().bottom;
    }

    public void setText(String dateText, String dayText, boolean today) {
        setText(dateText, dayText, today, false);
    }

    public void setText(String dateText, String dayText, boolean today, boolean isPastDay) {
        mDateText = dateText;
        // Both dateText and dayText must be non-null, since toUpperCase here and length() below
        // would throw otherwise.
        mDayText = dayText.toUpperCase(Locale.getDefault());
        mIsToday = today;
        mIsPastDay = isPastDay;

        // Save text width for later positioning
        if (mIsToday) {
            // The width is measured with the paint that will draw the text, because the two
            // typefaces give different widths for the same date.
            mTodayDateTextPaint.getTextBounds(mDateText, 0, mDateText.length(), mRect);
            mDateTextWidth = mRect.width();
        } else {
            mDateTextPaint.getTextBounds(mDateText, 0, mDateText.length(), mRect);
            mDateTextWidth = mRect.width();
        }

        invalidate();
    }

    public void setText(String dateText, String dayText, String weeknumberText, boolean today, boolean isPastDay) {
        setText(dateText, dayText, today, isPastDay);
        // The four-argument overloads never touch this field, so a week number set earlier stays
        // shown until replaced.
        mWeeknumberText = weeknumberText;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mDayText == null || mDateText == null) {
            return;
        }

        // y value of the baseline
        float baseline = (canvas.getHeight() - mDateTextDescent);

        float x = getPaddingStart();

        // The color is set again on every draw because this paint is shared across all calls and
        // may still hold the disabled color from an earlier past day.
        if (mGrayOutPastDays) {
            mDateTextPaint.setColor(mIsPastDay? mColorDisabled : mColorNormal);
        } else {
            mDateTextPaint.setColor(mColorNormal);
        }

        if (mIsRtl) {
            // With a width of 400 and a start padding of 16, x becomes 384, and right alignment
            // makes the date end there.
            x = canvas.getWidth() - x;
            mDateTextPaint.setTextAlign(Paint.Align.RIGHT);
            mTodayDateTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDateText, x, baseline, mIsToday ? mTodayDateTextPaint : mDateTextPaint);

        } else {
            canvas.drawText(mDateText, x, baseline, mIsToday ? mTodayDateTextPaint : mDateTextPaint);
        }

        float dayTextX;
        if (mIsRtl) {
            mDayTextPaint.setTextAlign(Paint.Align.RIGHT);
            // Continuing the example, a 40 px date and an 8 px margin make the day label end at
            // 336.
            dayTextX = x - mDateTextWidth - mDateTextMargin;

        } else {
            // Left to right, starting at x 16 gives 16 + 40 + 8 = 64.
            dayTextX = x + mDateTextWidth + mDateTextMargin;
        }

        // A null or empty week number draws the day alone. Otherwise it is appended after a comma
        // and two spaces.
        if (TextUtils.isEmpty(mWeeknumberText)) {
            canvas.drawText(mDayText, dayTextX, baseline, mDayTextPaint);
        } else {
            canvas.drawText(mDayText + ",  " + mWeeknumberText, dayTextX, baseline, mDayTextPaint);
        }

    }

    /**
     * The new setting applies only on the next draw, since this method does not invalidate.
     */
    public void setGrayOutPastDays(boolean grayOutPastDays, int disabledColor) {
        this.mGrayOutPastDays = grayOutPastDays;
        this.mColorDisabled = disabledColor;

    }
}
