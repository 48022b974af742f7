/*
 * Draws one calendar month on a canvas and turns taps into day selections. setMonthParams derives
 * the grid layout (column of the 1st, day count, Julian day of the 1st) that drawing and hit
 * testing both read, so it must run before the view is drawn or touched; until then onDraw draws
 * nothing because the day count is zero. Heat map values and the adapter's touched day are read on
 * each draw, and a press is tracked in mPressedJulianDay from down to up before selectDay notifies
 * the adapter and the listener.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.welmerel.bizcal.util.DateTimeUtil;
import com.dftsoft.fopz.app.R;

import java.util.Calendar;

/**
 * One month of the year view: the month name, a row of weekday letters and up to six week rows of
 * day numbers. Days with events get a background in the accent color whose strength follows the
 * day's heat map value relative to the largest value loaded. Today is ringed, and the day touched
 * last is filled until the adapter clears it. A tap on a day reports it with its cell and the
 * view's place on the screen.
 */
public class SimpleMonthView extends View {

    public interface OnSingleDaySelected {
        void onSingleDaySelected(long dayStartTime, int julianDayNumber, Rect singleDay, int xOffset, int yOffset, SimpleMonthView simpleMonthView);
    }

    /**
     * Six rows fit the worst case: a 31-day month whose 1st falls in the last column fills grid
     * indexes 6 through 36, and 36 / 7 is row 5.
     */
    private static final int ROWS = 6;
    private static final int COLUMNS = 7;

    private final String[] mDayLabels;
    private final int mCurrentMonth;
    private final int mCurrentYear;
    private final YearViewRecyclerAdapter mAdapter;
    private OnSingleDaySelected mOnSingleDaySelected;

    /**
     * Compared with day numbers 1 to mDaysInMonth in onDraw, so -1 never matches and no ring is
     * drawn.
     */
    private int mSelectedDay = -1;
    private int mWeekStart = Calendar.SUNDAY;
    private int mMonth;
    private int mYear;
    /**
     * Divisor for the measured width when the width is not exact; setNumCol keeps it at least 1.
     */
    private int mNumCol = 1;
    private SparseIntArray mHeatMapValues;
    /**
     * Largest heat value loaded, 0 when there is none; onDraw scales each day's tint against it.
     */
    private int mHeatMapMax;

    /**
     * Derived from the month params: column of the 1st, number of days, Julian day of the 1st.
     */
    private int mFirstDayColumn;
    private int mDaysInMonth;
    private int mFirstJulianDay;
    private String mMonthTitle = "";

    /**
     * Julian day held down by a touch in progress; 0 stands for no press.
     */
    private int mPressedJulianDay;

    private final Paint mPaintTitle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintLabel = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintDay = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintHeat = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintToday = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintTouched = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mAccentColor;
    private final int mTextColor;
    private final Rect mCell = new Rect();

    public SimpleMonthView(Context context, String[] dayLabels, int[] currentMonthAndYear, YearViewRecyclerAdapter adapter) {
        super(context);
        mDayLabels = dayLabels;
        // Index 0 holds the month and index 1 the year; together they pick the month whose title
        // is drawn in the accent color.
        mCurrentMonth = currentMonthAndYear[0];
        mCurrentYear = currentMonthAndYear[1];
        mAdapter = adapter;

        mAccentColor = resolveColor(context, R.attr.colorAccent, Color.BLUE);
        mTextColor = resolveColor(context, android.R.attr.textColorPrimary, Color.BLACK);

        mPaintTitle.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        mPaintTitle.setTextAlign(Paint.Align.LEFT);
        mPaintLabel.setTextAlign(Paint.Align.CENTER);
        // Weekday letters use the text color at alpha 0x8A and the touched-day disc at 0x60, so
        // both stay lighter than the day numbers.
        mPaintLabel.setColor(Color.argb(0x8A, Color.red(mTextColor), Color.green(mTextColor), Color.blue(mTextColor)));
        mPaintDay.setTextAlign(Paint.Align.CENTER);
        mPaintDay.setColor(mTextColor);
        mPaintToday.setStyle(Paint.Style.STROKE);
        mPaintToday.setColor(mAccentColor);
        mPaintToday.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mPaintTouched.setColor(Color.argb(0x60, Color.red(mTextColor), Color.green(mTextColor), Color.blue(mTextColor)));
    }

    /**
     * A theme value that points at a resource is read as a color state list and its default color
     * is used; an inline value is used as it stands, and an unresolved attribute gives the
     * fallback.
     */
    private static int resolveColor(Context context, int attr, int fallback) {
        TypedValue typedValue = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, typedValue, true)) {
            return fallback;
        }
        if (typedValue.resourceId != 0) {
            return ContextCompat.getColorStateList(context, typedValue.resourceId).getDefaultColor();
        }
        return typedValue.data;
    }

    /**
     * @param selectedDay day of the month to ring as today, -1 for none
     * @param weekStart   first day of the week as a Calendar.DAY_OF_WEEK value
     * @param month       0-based month
     */
    public void setMonthParams(int selectedDay, int weekStart, int month, int year) {
        mSelectedDay = selectedDay;
        mWeekStart = weekStart;
        mMonth = month;
        mYear = year;

        Calendar calendar = Calendar.getInstance();
        // clear removes the current time, so the calendar holds midnight of the 1st rather than
        // the 1st at the current time of day.
        calendar.clear();
        calendar.set(year, month, 1);
        mDaysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Distance from the week start to the weekday of the 1st, wrapped into 0..6: a Tuesday 1st
        // (3) with weeks starting Monday (2) gives (3 - 2 + 7) % 7 = 1, so the 1st sits in the
        // second column.
        mFirstDayColumn = (calendar.get(Calendar.DAY_OF_WEEK) - weekStart + COLUMNS) % COLUMNS;
        mFirstJulianDay = DateTimeUtil.getJulianDay(calendar);
        mMonthTitle = DateTimeUtil.formatMonth(getContext(), calendar);
    }

    public void setHeatMapValues(SparseIntArray heatMapValues) {
        mHeatMapValues = heatMapValues;
        // The maximum restarts at 0 on each call, so a null or empty array, or one without
        // positive values, leaves it at 0 and onDraw draws no tint.
        mHeatMapMax = 0;
        if (heatMapValues != null) {
            for (int i = 0; i < heatMapValues.size(); i++) {
                mHeatMapMax = Math.max(mHeatMapMax, heatMapValues.valueAt(i));
            }
        }
    }

    public void setOnSingleDaySelectedListener(OnSingleDaySelected onSingleDaySelected) {
        mOnSingleDaySelected = onSingleDaySelected;
    }

    /**
     * Number of months side by side; without an exact width each month takes its share of the
     * parent.
     */
    public void setNumCol(int numCol) {
        mNumCol = Math.max(1, numCol);
    }

    /**
     * Called after a rebind: drops the press state of the month shown before and redraws.
     */
    public void reuse() {
        mPressedJulianDay = 0;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            // With an AT_MOST or UNSPECIFIED width the space is shared by the months side by side:
            // 1080 pixels with three columns gives each month 360.
            width = width / mNumCol;
        }
        int height;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            // Title, weekday row and six week rows of square cells.
            height = (int) (getCellSize(width) * (ROWS + 2.5f)) + getPaddingTop() + getPaddingBottom();
            // A cell of 100 pixels gives 100 * 8.5 = 850 plus padding, as the title takes 1.5
            // rows; an AT_MOST limit then caps that height.
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
        }
        setMeasuredDimension(width, height);
    }

    private float getCellSize(int width) {
        return (width - getPaddingLeft() - getPaddingRight()) / (float) COLUMNS;
    }

    private float getCellWidth() {
        return getCellSize(getWidth());
    }

    private float getTitleHeight() {
        return getRowHeight() * 1.5f;
    }

    private float getRowHeight() {
        // The height is split into 8.5 equal units: 1.5 for the title, 1 for the weekday letters
        // and 6 for the weeks, so rows match the cell width when the height came from onMeasure's
        // own formula.
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (ROWS + 2.5f);
    }

    private float getGridTop() {
        return getPaddingTop() + getTitleHeight() + getRowHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getCellWidth();
        float rowHeight = getRowHeight();
        // Before layout, or before setMonthParams has set a day count, there is nothing to place,
        // so drawing stops.
        if (cellWidth <= 0 || rowHeight <= 0 || mDaysInMonth == 0) {
            return;
        }
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;

        boolean currentMonth = mMonth == mCurrentMonth && mYear == mCurrentYear;
        mPaintTitle.setTextSize(rowHeight * 0.9f);
        mPaintTitle.setColor(currentMonth ? mAccentColor : mTextColor);
        mPaintTitle.setTextAlign(rtl ? Paint.Align.RIGHT : Paint.Align.LEFT);
        // The title is inset a quarter cell from the leading edge, and its alignment flips with
        // the layout direction so the text grows away from that edge.
        float titleX = rtl ? getWidth() - getPaddingRight() - cellWidth * 0.25f : getPaddingLeft() + cellWidth * 0.25f;
        canvas.drawText(mMonthTitle, titleX, getPaddingTop() + getTitleHeight() * 0.75f, mPaintTitle);

        mPaintLabel.setTextSize(rowHeight * 0.55f);
        float labelBaseline = getPaddingTop() + getTitleHeight() + rowHeight * 0.7f;
        for (int column = 0; column < COLUMNS && column < mDayLabels.length; column++) {
            if (mDayLabels[column] == null) {
                continue;
            }
            canvas.drawText(mDayLabels[column], getColumnCenter(column, rtl), labelBaseline, mPaintLabel);
        }

        mPaintDay.setTextSize(rowHeight * 0.55f);
        // Comparing Julian days rather than day numbers means only the month that contains the
        // adapter's touched day marks it.
        int touchedJulianDay = mAdapter != null ? mAdapter.getTouchedJulianDay() : 0;
        float radius = Math.min(cellWidth, rowHeight) * 0.46f;
        for (int day = 1; day <= mDaysInMonth; day++) {
            getCellRect(day, mCell);
            float cx = mCell.exactCenterX();
            float cy = mCell.exactCenterY();
            int julianDay = mFirstJulianDay + day - 1;

            int heatValue = mHeatMapValues != null ? mHeatMapValues.get(julianDay, 0) : 0;
            if (heatValue > 0 && mHeatMapMax > 0) {
                // At least a faint tint for any day with events, full color for the busiest one.
                int alpha = 0x30 + (0xFF - 0x30) * heatValue / mHeatMapMax;
                // The alpha runs from 0x30 to 0xFF in integer steps: a value of 3 against a
                // maximum of 6 gives 48 + 207 * 3 / 6 = 151.
                mPaintHeat.setColor(Color.argb(alpha, Color.red(mAccentColor), Color.green(mAccentColor), Color.blue(mAccentColor)));
                canvas.drawRect(mCell, mPaintHeat);
            }
            // The touched disc is drawn before the today ring, so the ring stays visible on top of
            // it.
            if (julianDay == touchedJulianDay || julianDay == mPressedJulianDay) {
                canvas.drawCircle(cx, cy, radius, mPaintTouched);
            }
            if (day == mSelectedDay) {
                canvas.drawCircle(cx, cy, radius, mPaintToday);
            }
            // Shifting by half of descent plus ascent centres the digits vertically on cy instead
            // of resting their baseline on it.
            float baseline = cy - (mPaintDay.descent() + mPaintDay.ascent()) / 2;
            canvas.drawText(String.valueOf(day), cx, baseline, mPaintDay);
        }
    }

    private float getColumnCenter(int column, boolean rtl) {
        float cellWidth = getCellWidth();
        // In right-to-left layouts the logical column is mirrored, so column 0 is drawn at the
        // right edge.
        int visualColumn = rtl ? COLUMNS - 1 - column : column;
        return getPaddingLeft() + cellWidth * (visualColumn + 0.5f);
    }

    /**
     * Fills rect with the cell of the given day of the month, in view coordinates.
     */
    void getCellRect(int day, Rect rect) {
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        // Position in the grid counted from the first cell of the first row: with the 1st in
        // column 3, day 5 has index 7, which is row 1, column 0.
        int index = mFirstDayColumn + day - 1;
        int row = index / COLUMNS;
        int column = index % COLUMNS;
        int visualColumn = rtl ? COLUMNS - 1 - column : column;
        float cellWidth = getCellWidth();
        float rowHeight = getRowHeight();
        float left = getPaddingLeft() + visualColumn * cellWidth;
        float top = getGridTop() + row * rowHeight;
        rect.set((int) left, (int) top, (int) (left + cellWidth), (int) (top + rowHeight));
    }

    /**
     * The day of the month under the point, or -1 outside the days.
     */
    int getDayAt(float x, float y) {
        float cellWidth = getCellWidth();
        float rowHeight = getRowHeight();
        // Points in the title or weekday rows, in the side padding, or before layout, are not
        // days.
        if (cellWidth <= 0 || rowHeight <= 0 || y < getGridTop() || x < getPaddingLeft() || x >= getWidth() - getPaddingRight()) {
            return -1;
        }
        int row = (int) ((y - getGridTop()) / rowHeight);
        int visualColumn = (int) ((x - getPaddingLeft()) / cellWidth);
        if (row >= ROWS || visualColumn >= COLUMNS) {
            return -1;
        }
        int column = getLayoutDirection() == LAYOUT_DIRECTION_RTL ? COLUMNS - 1 - visualColumn : visualColumn;
        // Reverses getCellRect's index: with the 1st in column 3, row 0 column 2 gives day 0 and
        // is rejected, while row 1 column 0 gives day 5.
        int day = row * COLUMNS + column - mFirstDayColumn + 1;
        return day >= 1 && day <= mDaysInMonth ? day : -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                int day = getDayAt(event.getX(), event.getY());
                // Returning false on a down outside the days leaves the rest of the gesture to
                // other views.
                if (day == -1) {
                    return false;
                }
                mPressedJulianDay = mFirstJulianDay + day - 1;
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP: {
                int day = getDayAt(event.getX(), event.getY());
                int pressed = mPressedJulianDay;
                mPressedJulianDay = 0;
                invalidate();
                // A tap selects only when it is released on the same day it was pressed; lifting
                // anywhere else just clears the press.
                if (day != -1 && mFirstJulianDay + day - 1 == pressed) {
                    performClick();
                    selectDay(day);
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                mPressedJulianDay = 0;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void selectDay(int day) {
        int julianDay = mFirstJulianDay + day - 1;
        Rect cell = new Rect();
        getCellRect(day, cell);
        int[] location = new int[2];
        // The view's screen position lets the listener place the cell rect, which is in view
        // coordinates, on the screen.
        getLocationOnScreen(location);

        // Cleared and set like the month calendar, so the reported time is midnight at the start
        // of the tapped day in the default time zone.
        Calendar dayStart = Calendar.getInstance();
        dayStart.clear();
        dayStart.set(mYear, mMonth, day);

        if (mAdapter != null) {
            // Stays marked until the adapter is told otherwise, e.g. when the popup closes.
            mAdapter.setTouchedJulianDay(julianDay);
        }
        if (mOnSingleDaySelected != null) {
            mOnSingleDaySelected.onSingleDaySelected(dayStart.getTimeInMillis(), julianDay, cell, location[0], location[1], this);
        }
    }
}
