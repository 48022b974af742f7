package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.dftsoft.fopz.app.R;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.util.DateTimeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The day grid puts timed events that overlap side by side: each takes the first free column and
 * every event of one overlapping group gets the group's column count.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiDayViewTest {

    private static final int WIDTH = 480;
    private static final int HEIGHT = 1600;

    private Calendar mDay;

    private Event event(int startMinute, int endMinute) {
        Event event = new Event();
        Calendar begin = (Calendar) mDay.clone();
        begin.add(Calendar.MINUTE, startMinute);
        Calendar end = (Calendar) mDay.clone();
        end.add(Calendar.MINUTE, endMinute);
        int julianDay = DateTimeUtil.getJulianDay(mDay);
        event.setBegin(begin.getTimeInMillis());
        event.setEnd(end.getTimeInMillis());
        event.setStartDay(julianDay);
        event.setEndDay(julianDay);
        event.setStartMinute(startMinute);
        event.setEndMinute(endMinute);
        event.setTitle("event " + startMinute);
        return event;
    }

    @Test
    public void overlappingTimedEventsShareColumns() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_BizCal);
        mDay = Calendar.getInstance();
        DateTimeUtil.setToMidnight(mDay);

        MultiDayView view = new MultiDayView(context, null);
        view.init(mDay.getTimeInMillis(), 1,
                new MultiDayView.OnDaysChangedListener() {
                    @Override
                    public void onDaysChanged(long firstDay, long lastDay) {
                    }
                },
                new MultiDayView.LoadRequestListener() {
                    @Override
                    public void onLoadRequest(int startJulianDay, int endJulianDay, int firstVisibleJulianDay, int dayCount) {
                    }
                },
                null, null, null, null, null);
        view.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, WIDTH, HEIGHT);
        Canvas canvas = new Canvas(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888));
        view.draw(canvas);

        // 9:00-10:00 and 9:30-12:00 overlap; 11:00-12:30 starts after the first has ended and
        // takes its column back. 14:00-15:00 overlaps nothing.
        Event first = event(9 * 60, 10 * 60);
        Event second = event(9 * 60 + 30, 12 * 60);
        Event third = event(11 * 60, 12 * 60 + 30);
        Event alone = event(14 * 60, 15 * 60);
        List<BaseItem> events = new ArrayList<>();
        events.add(first);
        events.add(second);
        events.add(third);
        events.add(alone);
        view.setEvents(events);
        view.draw(canvas);

        assertEquals(0, first.getColumn());
        assertEquals(1, second.getColumn());
        assertEquals(0, third.getColumn());
        assertEquals(0, alone.getColumn());
        assertEquals(2, first.getMaxColumns());
        assertEquals(2, second.getMaxColumns());
        assertEquals(2, third.getMaxColumns());
        assertEquals(1, alone.getMaxColumns());
    }
}
