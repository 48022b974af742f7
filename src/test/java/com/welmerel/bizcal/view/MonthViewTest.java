/*
 * Drives a MonthView laid out at 700 by 600 px with touch events and records what its listeners
 * report: selected julian days with their selected state, multi-day selections as start and end
 * cell indexes, and new-event requests. setUp builds and initialises the view, then measures, lays
 * it out and draws it once before any touch. The helpers turn a column and a row into the centre
 * of that cell from the view's mWidthPerDay and mHeightPerDay. firstShownJulianDay gives the day
 * of the top-left cell, so each expected day is that plus row * 7 + column. Every tap moves mTime
 * on by five seconds.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;

import com.dftsoft.fopz.app.R;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.util.DateTimeUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Taps on the month grid: which day a touch lands on, and the second tap that asks for a new
 * event on an empty day.
 */
@RunWith(RobolectricTestRunner.class)
public class MonthViewTest {

    private static final int WIDTH = 700;
    private static final int HEIGHT = 600;

    private MonthView mView;
    /**
     * Each list keeps the listener calls in the order they arrived; the tests compare whole lists
     * or read the last entry.
     */
    private final List<Integer> mSelectedDays = new ArrayList<>();
    private final List<Boolean> mSelectedStates = new ArrayList<>();
    private final List<Long> mCreateRequests = new ArrayList<>();
    private final List<Integer> mMultiDayCells = new ArrayList<>();
    /**
     * Event time in milliseconds used by the next tap; only the five-second steps between taps
     * depend on it.
     */
    private long mTime = 1000;

    @Before
    public void setUp() {
        // The view is created with the app theme, so theme attributes it looks up resolve as they
        // do in the app.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_BizCal);
        mView = new MonthView(context, null);
        mView.init(Calendar.getInstance().getTimeInMillis(), false,
                new MonthView.OnMonthViewChangedListener() {
                    @Override
                    public void onMonthChanged(Calendar calendar) {
                    }

                    @Override
                    public void onFirstWeekChanged(int firstJulianDay, boolean todayVisible) {
                    }
                },
                new MonthView.OnSingleDaySelectionChangedListener() {
                    @Override
                    public void onSingleDaySelectionChanged(long time, boolean selected, int julianDay, Rect cellRect) {
                        mSelectedDays.add(julianDay);
                        mSelectedStates.add(selected);
                    }
                },
                new MonthView.OnMultiDaysSelectedListener() {
                    @Override
                    public void onMultiDaysSelected(long startTime, long endTime, int startCell, int endCell) {
                        mMultiDayCells.add(startCell);
                        mMultiDayCells.add(endCell);
                    }
                },
                new MonthView.LoadRequestListener() {
                    @Override
                    public void onLoadRequest(int startDay, int endDay, int innerStartDay, int innerEndDay) {
                    }
                },
                new MonthView.OnCreateNewEventListener() {
                    @Override
                    public void onCreateNewEvent(long time) {
                        mCreateRequests.add(time);
                    }
                },
                null);
        // Exact specs fix the view at WIDTH by HEIGHT, the sizes the cell dimensions read by the
        // helpers are derived from.
        mView.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        mView.layout(0, 0, WIDTH, HEIGHT);
        draw();
    }

    /**
     * Draws onto a throwaway bitmap the size of the view; setUp calls it once, and the event test
     * calls it again after setEvents.
     */
    private void draw() {
        mView.draw(new Canvas(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)));
    }

    private void tap(float x, float y) {
        // Taps lie seconds apart, so the gesture detector never joins two into a double tap.
        long down = mTime;
        // A down and an up 50 ms apart at the same point, with no movement in between, so the pair
        // reads as a plain tap.
        mView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        mView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        mTime += 5000;
    }

    private float cellCenterX(int column) {
        // For example, with an mWidthPerDay of 100, column 3 gives 3.5 * 100 = 350.
        return (column + 0.5f) * mView.mWidthPerDay;
    }

    private float cellCenterY(int row) {
        return (row + 0.5f) * mView.mHeightPerDay;
    }

    /**
     * getStartDay gives the start of the first shown day in milliseconds, and getJulianDay turns
     * it into the day number of the top-left cell.
     */
    private int firstShownJulianDay() {
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(mView.getStartDay());
        return DateTimeUtil.getJulianDay(start);
    }

    @Test
    public void tapSelectsTheDayUnderTheFinger() {
        // The row * 7 + column arithmetic below only holds when every row shows seven days.
        assertEquals("all seven weekdays shown", 7, mView.mDaysPerRow);

        tap(cellCenterX(3), cellCenterY(2));

        // Column 3 of row 2 is cell 2 * 7 + 3 = 17, so the expected day is the first shown day
        // plus 17, reported once as selected.
        assertEquals(Collections.singletonList(firstShownJulianDay() + 2 * 7 + 3), mSelectedDays);
        assertEquals(Collections.singletonList(true), mSelectedStates);
    }

    @Test
    public void secondTapAsksForANewEventOnlyOnAnEmptyDay() {
        // Row 1, column 1 is cell 8; the event runs from minute 600 to 660 of that day, 10:00 to
        // 11:00.
        int busyDay = firstShownJulianDay() + 7 + 1;
        Event event = new Event();
        event.setStartDay(busyDay);
        event.setEndDay(busyDay);
        event.setStartMinute(600);
        event.setEndMinute(660);
        List<BaseItem> events = new ArrayList<>();
        events.add(event);
        mView.setEvents(events);
        // Drawn again so the view has laid out the new event before the taps.
        draw();

        // The first tap selects the busy day; the second tap on it must not ask for a new event.
        tap(cellCenterX(1), cellCenterY(1));
        tap(cellCenterX(1), cellCenterY(1));
        assertTrue("no new event on a day with events", mCreateRequests.isEmpty());

        // Row 3, column 4 is cell 3 * 7 + 4 = 25, a day without events; tapping it twice gives the
        // one create request checked below.
        tap(cellCenterX(4), cellCenterY(3));
        tap(cellCenterX(4), cellCenterY(3));
        assertEquals(1, mCreateRequests.size());
        Calendar requested = Calendar.getInstance();
        requested.setTimeInMillis(mCreateRequests.get(0));
        assertEquals(firstShownJulianDay() + 3 * 7 + 4, DateTimeUtil.getJulianDay(requested));
        // The last reported state is false: the second tap on the empty day ends with that day
        // deselected.
        assertEquals(Boolean.FALSE, mSelectedStates.get(mSelectedStates.size() - 1));
    }

    @Test
    public void quickDragDownIntoTheNextRowReportsTheSelectedDays() {
        // Down at cell (1, 1), moves 20 and 40 ms later to (3, 1) and (5, 2), then up at 60 ms.
        // There is no pause long enough for a long press.
        long down = mTime;
        mView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, cellCenterX(1), cellCenterY(1), 0));
        mView.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, cellCenterX(3), cellCenterY(1), 0));
        mView.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_MOVE, cellCenterX(5), cellCenterY(2), 0));
        mView.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, cellCenterX(5), cellCenterY(2), 0));

        // Cells are counted from the top-left: row 1, column 1 is 8, and row 2, column 5 is 2 * 7
        // + 5 = 19.
        assertEquals(Arrays.asList(7 + 1, 2 * 7 + 5), mMultiDayCells);
    }
}
