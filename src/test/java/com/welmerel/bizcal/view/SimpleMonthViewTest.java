package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;

import com.dftsoft.fopz.app.R;
import com.welmerel.bizcal.util.DateTimeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

/**
 * A tap on a month of the year view reports the day under the finger, with the weeks starting on
 * the configured weekday.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleMonthViewTest {

    private long mSelectedTime;
    private int mSelectedJulianDay;
    private Rect mSelectedCell;

    @Test
    public void tapReportsTheDayUnderTheFinger() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_BizCal);
        YearViewRecyclerAdapter adapter = new YearViewRecyclerAdapter(context, 2020, 2022);
        SimpleMonthView view = new SimpleMonthView(context, new String[]{"S", "M", "T", "W", "T", "F", "S", null},
                new int[]{Calendar.JANUARY, 2021}, adapter);
        // 1 March 2021 is a Monday, so with Sunday as first weekday it stands in the second column.
        view.setMonthParams(-1, Calendar.SUNDAY, Calendar.MARCH, 2021);
        view.setOnSingleDaySelectedListener(new SimpleMonthView.OnSingleDaySelected() {
            @Override
            public void onSingleDaySelected(long dayStartTime, int julianDayNumber, Rect singleDay, int xOffset, int yOffset, SimpleMonthView simpleMonthView) {
                mSelectedTime = dayStartTime;
                mSelectedJulianDay = julianDayNumber;
                mSelectedCell = singleDay;
            }
        });
        // 700 px wide gives 100 px cells; the month name takes 1.5 rows and the weekday letters
        // one, so the first week row starts at 250 px.
        view.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        assertEquals(850, view.getMeasuredHeight());

        // Wednesday 10 March: second week row, fourth column.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 350, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 350, 400, 0));

        Calendar expected = Calendar.getInstance();
        expected.clear();
        expected.set(2021, Calendar.MARCH, 10);
        assertEquals(expected.getTimeInMillis(), mSelectedTime);
        assertEquals(DateTimeUtil.getJulianDay(expected), mSelectedJulianDay);
        assertEquals(new Rect(300, 350, 400, 450), mSelectedCell);
        assertEquals(mSelectedJulianDay, adapter.getTouchedJulianDay());
    }
}
