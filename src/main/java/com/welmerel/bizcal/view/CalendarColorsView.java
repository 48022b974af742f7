/*
 * Draws a fixed mock-up of a four-column calendar grid: one colored event bar per column, with a
 * time label and a title in each. The caller sets the color style, passes colors to
 * initCalendarColors, then calls initView, which copies those colors into paints. The paints are
 * created only in initView, so it must run before the view draws. Every layout step uses a
 * 40-pixel margin and splits the width between the margins into four equal columns.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.welmerel.bizcal.util.ColorUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

public class CalendarColorsView extends View {
    private Context mContext;
    /**
     * Field initializers run after the View super constructor, so getResources() already has a
     * context here.
     */
    private Resources mRes = getResources();

    private TextPaint mEventTextPaint;
    private Paint
            mLinesPaint,
            mBarPaintOne,
            mBarPaintTwo,
            mBarPaintThree,
            mBarPaintFour;
    private boolean mModernColors;

    private int mCalendarColorOne;
    private int mCalendarColorTwo;
    private int mCalendarColorThree;
    private int mCalendarColorFour;

    public CalendarColorsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Order matters: bars paint over the grid lines they overlap, and titles come last so they
        // sit on top of the bars.
        drawBounds(canvas);
        drawLines(canvas);
        drawBars(canvas);
        drawEventTitles(canvas);
    }

    /**
     * Read only inside initCalendarColors, so it must be set before that call; changing it later
     * leaves the stored colors as they are.
     */
    public void setCalendarColorStyle(boolean modernStyle) {
        mModernColors = modernStyle;
    }

    /**
     * Fills the four slots from the given colors in order and pads missing slots from a fixed
     * fallback sequence: default calendar color, default task list color, brand red. For example,
     * two colors give {c0, c1, default calendar, default task list}. With the modern flag off,
     * every slot, fallbacks included, goes through ColorUtil.getDarkerCalendarColor. Colors past
     * the fourth are ignored, and the array needs at least one element, because the default branch
     * also covers length 0 and reads indexes 0 to 3.
     */
    public void initCalendarColors(int[] calendarColors) {
        switch (calendarColors.length) {
            case 1:
                mCalendarColorOne = mModernColors ? calendarColors[0] : ColorUtil.getDarkerCalendarColor(calendarColors[0]);
                mCalendarColorTwo = mModernColors ? mRes.getColor(R.color.default_calendar_color) : ColorUtil.getDarkerCalendarColor(mRes.getColor(R.color.default_calendar_color));
                mCalendarColorThree = mModernColors ? mRes.getColor(R.color.default_tasklist_color) : ColorUtil.getDarkerCalendarColor(mRes.getColor(R.color.default_tasklist_color));
                mCalendarColorFour = mModernColors ? mRes.getColor(R.color.brand_red) : ColorUtil.getDarkerCalendarColor(mRes.getColor(R.color.brand_red));
                break;
            case 2:
                mCalendarColorOne = mModernColors ? calendarColors[0] : ColorUtil.getDarkerCalendarColor(calendarColors[0]);
                mCalendarColorTwo = mModernColors ? calendarColors[1] : ColorUtil.getDarkerCalendarColor(calendarColors[1]);
                mCalendarColorThree = mModernColors ? mRes.getColor(R.color.default_calendar_color) : ColorUtil.getDarkerCalendarColor(mRes.getColor(R.color.default_calendar_color));
                mCalendarColorFour = mModernColors ? mRes.getColor(R.color.default_tasklist_color) : ColorUtil.getDarkerCalendarColor(mRes.getColor(R.color.default_tasklist_color));
                break;
            case 3:
                mCalendarColorOne = mModernColors ? calendarColors[0] : ColorUtil.getDarkerCalendarColor(calendarColors[0]);
                mCalendarColorTwo = mModernColors ? calendarColors[1] : ColorUtil.getDarkerCalendarColor(calendarColors[1]);
                mCalendarColorThree = mModernColors ? calendarColors[2] : ColorUtil.getDarkerCalendarColor(calendarColors[2]);
                mCalendarColorFour = mModernColors ? mRes.getColor(R.color.default_calendar_color) : ColorUtil.getDarkerCalendarColor(mRes.getColor(R.color.default_calendar_color));
                break;
            default:
                mCalendarColorOne = mModernColors ? calendarColors[0] : ColorUtil.getDarkerCalendarColor(calendarColors[0]);
                mCalendarColorTwo = mModernColors ? calendarColors[1] : ColorUtil.getDarkerCalendarColor(calendarColors[1]);
                mCalendarColorThree = mModernColors ? calendarColors[2] : ColorUtil.getDarkerCalendarColor(calendarColors[2]);
                mCalendarColorFour = mModernColors ? calendarColors[3] : ColorUtil.getDarkerCalendarColor(calendarColors[3]);
                break;
        }
    }

    /**
     * The bar paints take the slot colors as they are at this moment, so call this after
     * initCalendarColors and again after any later color change.
     */
    public void initView() {
        mLinesPaint = new Paint();
        mLinesPaint.setAntiAlias(true);

        TypedValue dividerColor = new TypedValue();
        // The grid line color comes from the theme attribute's resource id, so each theme can
        // supply its own.
        mContext.getTheme().resolveAttribute(R.attr.divider_thick, dividerColor, true);
        int lineColor = getResources().getColor(dividerColor.resourceId);
        mLinesPaint.setColor(lineColor);

        mBarPaintOne = new Paint();
        mBarPaintOne.setAntiAlias(true);
        mBarPaintOne.setColor(mCalendarColorOne);
        mBarPaintOne.setStyle(Paint.Style.FILL_AND_STROKE);

        mBarPaintTwo = new Paint();
        mBarPaintTwo.setAntiAlias(true);
        mBarPaintTwo.setColor(mCalendarColorTwo);
        mBarPaintTwo.setStyle(Paint.Style.FILL_AND_STROKE);

        mBarPaintThree = new Paint();
        mBarPaintThree.setAntiAlias(true);
        mBarPaintThree.setColor(mCalendarColorThree);
        mBarPaintThree.setStyle(Paint.Style.FILL_AND_STROKE);

        mBarPaintFour = new Paint();
        mBarPaintFour.setAntiAlias(true);
        mBarPaintFour.setColor(mCalendarColorFour);
        mBarPaintFour.setStyle(Paint.Style.FILL_AND_STROKE);

        mEventTextPaint = new TextPaint();
        mEventTextPaint.setAntiAlias(true);
        mEventTextPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        mEventTextPaint.setColor(mRes.getColor(R.color.white));
        // drawEventTitles reads this same dimension to place baselines and the title block, so the
        // paint size and the layout math stay in step.
        mEventTextPaint.setTextSize(mRes.getDimension(R.dimen.onboarding_calendar_colors_fake_event_text_size));
    }

    private void drawBounds(Canvas canvas) {
        int height = getHeight();
        int width = getWidth();

        canvas.drawLine(1, 0, width, 0, mLinesPaint);
        canvas.drawLine(0, 0, 0, height, mLinesPaint);
        // The bottom and right edges use height - 1 and width - 1 because the coordinates height
        // and width lie just outside the view's pixels.
        canvas.drawLine(0, height - 1, width, height - 1, mLinesPaint);
        canvas.drawLine(width - 1, 0, width - 1, height, mLinesPaint);
    }

    private void drawLines(Canvas canvas) {

        int width = getWidth();
        int height = getHeight();
        // With width 480, each column is (480 - 80) / 4 = 100. Integer division drops the
        // remainder, which ends up in the last column because its right edge is width - 40.
        int columnWidth = (getWidth() - 80) / 4;

        // draw horizontal lines
        canvas.drawLine(1, 40, width, 40, mLinesPaint);
        // The lines at 40 and height - 40 mark off a 40-pixel band at the top and bottom.
        canvas.drawLine(1, height - 40, width, height - 40, mLinesPaint);

        // draw vertical lines
        canvas.drawLine(40, 1, 40, height, mLinesPaint);
        canvas.drawLine(40 + columnWidth, 1, 40 + columnWidth, height, mLinesPaint);
        // The middle line uses width / 2, not 40 + 2 * columnWidth. These agree at width 480
        // (240), but at width 482 the line sits at 241 while the columns still meet at 240.
        canvas.drawLine((width) / 2, 1, (width) / 2, height, mLinesPaint);
        canvas.drawLine(40 + columnWidth * 3, 1, 40 + columnWidth * 3, height, mLinesPaint);
        canvas.drawLine(width - 40, 1, width - 40, height, mLinesPaint);
    }

    /**
     * Bar heights differ by column: the first and third run between the two horizontal lines, the
     * second stops at height / 1.75 (200 for height 350), and the fourth runs to the bottom edge.
     * The small +1 and +2 offsets start some bars just past their column line.
     */
    private void drawBars(Canvas canvas) {
        int columnWidth = (getWidth() - 80) / 4;
        int height = getHeight();
        Rect rect = new Rect();

        rect.set(40, 40, 40 + columnWidth, height - 40);
        canvas.drawRect(rect, mBarPaintOne);

        rect.set(40 + columnWidth + 1, 40, 40 + columnWidth * 2 + 1, (int) ((double) height / 1.75));
        canvas.drawRect(rect, mBarPaintTwo);

        rect.set(40 + columnWidth * 2 + 2, 40, 40 + columnWidth * 3, height - 40);
        canvas.drawRect(rect, mBarPaintThree);

        rect.set(40 + columnWidth * 3 + 1, 40, getWidth() - 40, height);
        canvas.drawRect(rect, mBarPaintFour);
    }

    private void drawEventTitles(Canvas canvas) {
        int columnWidth = (getWidth() - 80) / 4;
        int titleTextSize = (int) mRes.getDimension(R.dimen.onboarding_calendar_colors_fake_event_text_size);

        int textPadding = (int) mRes.getDimension(R.dimen.onboarding_calendar_colors_fake_event_text_padding);
        String time;
        // Only the time labels depend on layout direction; the titles below are placed the same
        // way in both directions.
        boolean rtl = getResources().getConfiguration().getLayoutDirection() == LAYOUT_DIRECTION_RTL;

        if (rtl) {
            // In right-to-left layouts the time is built from Util.getLanguageSpecificDigit for
            // 12, 0 and 0, joined in hours:minutes form.
            time = Util.getLanguageSpecificDigit(12) + ":" + Util.getLanguageSpecificDigit(0) + Util.getLanguageSpecificDigit(0);
        } else {
            time = mRes.getString(R.string.onboarding_calendar_colors_fake_event_time);
        }

        if (rtl) {
            mEventTextPaint.setTextAlign(Paint.Align.RIGHT);
            // Right-aligned text ends at x = 40 + columnWidth * (n + 1) - padding for column n.
            // The baseline sits at 40 + padding + textSize, e.g. 68 with padding 8 and size 20.
            canvas.drawText(time,  40 + columnWidth - textPadding, 40 + textPadding + titleTextSize, mEventTextPaint);
            canvas.drawText(time,  40 + columnWidth * 2 - textPadding, 40 + textPadding + titleTextSize, mEventTextPaint);
            canvas.drawText(time,  40 + columnWidth * 3 - textPadding, 40 + textPadding + titleTextSize, mEventTextPaint);
            canvas.drawText(time,  40 + columnWidth * 4 - textPadding, 40 + textPadding + titleTextSize, mEventTextPaint);
            // The paint is shared with the StaticLayouts in drawText and with the left-to-right
            // branch, which never sets alignment, so it has to be put back to LEFT here.
            mEventTextPaint.setTextAlign(Paint.Align.LEFT);
        } else {
            canvas.drawText(time,  40 + textPadding, 40 + textPadding + titleTextSize, mEventTextPaint);
            canvas.drawText(time,  40 + textPadding + columnWidth, 40 + textPadding + titleTextSize, mEventTextPaint);
            canvas.drawText(time,  40 + textPadding + columnWidth * 2, 40 + textPadding + titleTextSize, mEventTextPaint);
            canvas.drawText(time,  40 + textPadding + columnWidth * 3, 40 + textPadding + titleTextSize, mEventTextPaint);
        }

        drawText(canvas, mRes.getString(R.string.onboarding_calendar_colors_fake_event_one), textPadding, titleTextSize, columnWidth, 0);
        drawText(canvas, mRes.getString(R.string.onboarding_calendar_colors_fake_event_two), textPadding, titleTextSize, columnWidth, 1);
        drawText(canvas, mRes.getString(R.string.onboarding_calendar_colors_fake_event_three), textPadding, titleTextSize, columnWidth, 2);
        drawText(canvas, mRes.getString(R.string.onboarding_calendar_colors_fake_event_four), textPadding, titleTextSize, columnWidth, 3);
    }

    /**
     * Wraps the title to the column's inner width, columnWidth - 2 * padding, and draws it one
     * padding below the time label. The clip limits how much of a long title shows: with padding 8
     * and size 20 the block starts at y 76 and is clipped to 116 pixels tall.
     */
    private void drawText(Canvas canvas, String eventTitle, int textPadding, int textSize, int columnWidth, int columnPosition) {
        if (canvas == null || eventTitle == null) return;

        StaticLayout titleLayout = null;

        try {
            // A spacing add of -3 tightens each line by 3 pixels. A column narrower than twice the
            // padding gives a negative width, which StaticLayout rejects with
            // IllegalArgumentException; the title is then skipped.
            titleLayout = new StaticLayout(eventTitle, 0, eventTitle.length(), mEventTextPaint, columnWidth - textPadding * 2, Layout.Alignment.ALIGN_NORMAL, 1.0f, -3f, true, null, columnWidth - textPadding * 2);
        } catch (IllegalArgumentException e) {
            titleLayout = null;
        }

        if (titleLayout != null) {
            // save and restore keep the translate and clip from leaking into the next title's
            // drawing.
            canvas.save();
            canvas.translate(40 + textPadding + columnPosition * columnWidth, 40 + textPadding * 2 + textSize);
            Rect clipRect = new Rect();
            clipRect.left = 0;
            clipRect.right = columnWidth - textPadding * 2;
            clipRect.top = 0;
            clipRect.bottom = 40 + textPadding * 2 + textSize * 3;
            canvas.clipRect(clipRect);
            titleLayout.draw(canvas);
            canvas.restore();
        }
    }
}
