/*
 * Tests a MultiDayView showing one day, mDay (today at midnight), in a 480 by 1600 px view. It
 * covers the column layout of overlapping timed events and the drag of an event after a long
 * press, with and without the purchased package. createView builds, measures, lays out and draws
 * the view, then sets the events and draws again. event builds a timed Event on mDay from minutes
 * after midnight. Purchased packages are written to the preferences and read back into ProUtil,
 * whose static sFeatureSet is saved in setUp and restored in tearDown by reflection.
 * mActionModeCalls collects, in order, what the drag-and-drop, new-event and pro-feature listeners
 * report.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.dftsoft.fopz.app.R;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.ProUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The day grid: timed events that overlap stand side by side, each in the first free column with
 * the column count of its group; a long press and a drag move an event for users of the creation
 * and manipulation package (pro feature 4), and do nothing without it.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiDayViewTest {

    private static final int WIDTH = 480;
    private static final int HEIGHT = 1600;

    private Context mContext;
    private Calendar mDay;
    private MultiDayView mView;
    private Canvas mCanvas;
    private final List<String> mActionModeCalls = new ArrayList<>();
    /**
     * Boxed, so a null in sFeatureSet is saved and later restored as null.
     */
    private Integer mSavedFeatureSet;

    @Before
    public void setUp() throws Exception {
        // Read before any test writes packages, so tearDown can put back exactly what earlier
        // tests left.
        mSavedFeatureSet = (Integer) featureSetField().get(null);
        mContext = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_BizCal);
        mDay = Calendar.getInstance();
        DateTimeUtil.setToMidnight(mDay);
    }

    @After
    public void tearDown() throws Exception {
        // ProUtil caches the feature set in a static field; the next test class must not inherit
        // this test's packages.
        featureSetField().set(null, mSavedFeatureSet);
    }

    private static Field featureSetField() throws NoSuchFieldException {
        // getDeclaredField throws NoSuchFieldException if ProUtil has no field of that name, which
        // fails setUp and tearDown. setAccessible lets the tests read and write the field whatever
        // its access modifier.
        Field field = ProUtil.class.getDeclaredField("sFeatureSet");
        field.setAccessible(true);
        return field;
    }

    /**
     * Stores the purchased packages as the app keeps them and lets ProUtil read them again.
     */
    private void setPurchasedPackages(int packages) {
        // commit writes synchronously, so the call below already finds the new value in the
        // preferences.
        mContext.getSharedPreferences("pro_packages", Context.MODE_PRIVATE).edit().putInt("key_packages", packages).commit();
        ProUtil.getCurrentFeatureSet(null, mContext, null, true);
    }

    private void createView(List<BaseItem> events) {
        mView = new MultiDayView(mContext, null);
        mView.init(mDay.getTimeInMillis(), 1,
                new MultiDayView.OnDaysChangedListener() {
                    @Override
                    public void onDaysChanged(long firstDay, long lastDay) {
                    }
                },
                new MultiDayView.LoadRequestListener() {
                    @Override
                    public void onLoadRequest(int startDay, int endDay, int innerStartDay, int innerEndDay) {
                    }
                },
                null,
                new MultiDayView.ActionModeDragAndDropListener() {
                    @Override
                    public void onActionIconStatusChanged(boolean deleteAvailable, boolean undoAvailable) {
                    }

                    @Override
                    public void onActionModeFinished(List<BaseItem> events, List<BaseItem> originalItems, List<BaseItem> changedItems, int mode) {
                    }

                    @Override
                    public void onActionModeStarted() {
                        mActionModeCalls.add("started");
                    }

                    @Override
                    public void onActionModeSubtitleChanged(boolean showDateRange, int startMinute, int endMinute, long day, int dayOffset, boolean isEvent) {
                    }

                    @Override
                    public void onActionModeTitleChanged(String title) {
                    }
                },
                new MultiDayView.OnNewEventPutInPlaceListener() {
                    @Override
                    public void onNewEventPutInPlace(long begin, boolean allDay) {
                        mActionModeCalls.add("new event");
                    }
                },
                null,
                // Set as by the week view: with it a press on an event never turns into a new event.
                new MultiDayView.OnSelectProFeatureListener() {
                    @Override
                    public void onSelectProFeature(int feature) {
                        mActionModeCalls.add("pro feature " + feature);
                    }
                });
        // Exact specs fix the view at WIDTH by HEIGHT before the first draw.
        mView.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        mView.layout(0, 0, WIDTH, HEIGHT);
        mCanvas = new Canvas(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888));
        // The first draw measures the grid; positions are computed once the events are set.
        mView.draw(mCanvas);
        mView.setEvents(events);
        mView.draw(mCanvas);
    }

    private Event event(int startMinute, int endMinute) {
        Event event = new Event();
        // Clones, so mDay itself stays at midnight for the other events and for the assertions.
        Calendar begin = (Calendar) mDay.clone();
        begin.add(Calendar.MINUTE, startMinute);
        Calendar end = (Calendar) mDay.clone();
        end.add(Calendar.MINUTE, endMinute);
        int julianDay = DateTimeUtil.getJulianDay(mDay);
        // Ids and titles come from the start minute, so events in one test must start at different
        // minutes to stay distinct.
        event.setId("event" + startMinute);
        event.setItemId("event" + startMinute);
        event.setCanModify(true);
        event.setBegin(begin.getTimeInMillis());
        event.setEnd(end.getTimeInMillis());
        event.setStartDay(julianDay);
        event.setEndDay(julianDay);
        event.setStartMinute(startMinute);
        event.setEndMinute(endMinute);
        // The original start fields match the event's own day and begin, since the event does not
        // span several days.
        event.setMultiDayOriginalStartDay(julianDay);
        event.setMultiDayOriginalBegin(begin.getTimeInMillis());
        event.setTitle("event " + startMinute);
        return event;
    }

    /**
     * Presses at (x, y) until the long press fires, moves down by dy in steps and lifts.
     */
    private void longPressAndDrag(float x, float y, float dy) {
        // Under Robolectric the clock only moves when the looper is advanced. Idling the main
        // looper for the long-press timeout plus the tap timeout plus 100 ms runs the delayed
        // long-press message while the finger is still down.
        long down = SystemClock.uptimeMillis();
        mView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100, TimeUnit.MILLISECONDS);
        // Read again because idling has advanced the clock past the down time.
        long time = SystemClock.uptimeMillis();
        // Ten moves 20 ms apart, each dy / 10 further down; with a dy of 100 the finger passes 10,
        // 20 and so on up to 100 px below the press.
        for (int step = 1; step <= 10; step++) {
            mView.dispatchTouchEvent(MotionEvent.obtain(down, time + step * 20, MotionEvent.ACTION_MOVE, x, y + dy * step / 10, 0));
        }
        mView.dispatchTouchEvent(MotionEvent.obtain(down, time + 300, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    @Test
    public void overlappingTimedEventsShareColumns() {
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
        createView(events);

        // first, second and third form one group linked through second, so all three report 2
        // columns even though first and third never overlap. alone forms a group of one.
        assertEquals(0, first.getColumn());
        assertEquals(1, second.getColumn());
        assertEquals(0, third.getColumn());
        assertEquals(0, alone.getColumn());
        assertEquals(2, first.getMaxColumns());
        assertEquals(2, second.getMaxColumns());
        assertEquals(2, third.getMaxColumns());
        assertEquals(1, alone.getMaxColumns());
    }

    @Test
    public void dragMovesTheEventLaterAndKeepsItsLength() {
        setPurchasedPackages(7);
        // 6:00-20:00 covers the middle of the grid whatever the first shown hour is.
        Event event = event(6 * 60, 20 * 60);
        List<BaseItem> events = new ArrayList<>();
        events.add(event);
        createView(events);

        // The press at half height lands on the event, and the drag then goes 100 px down.
        longPressAndDrag(WIDTH * 0.6f, HEIGHT / 2f, 100);

        // Only the "started" entry appears; no new event is placed and no pro feature is asked
        // for.
        assertEquals(1, mActionModeCalls.size());
        assertTrue("moved later", event.getStartMinute() > 6 * 60);
        // Length stays 20:00 - 6:00 = 840 minutes, and begin and end in milliseconds agree with
        // the minutes: 840 * 60000 = 50,400,000 ms apart.
        assertEquals(14 * 60, event.getEndMinute() - event.getStartMinute());
        assertEquals(mDay.getTimeInMillis() + event.getStartMinute() * 60000L, event.getBegin());
        assertEquals(14 * 60 * 60000L, event.getEnd() - event.getBegin());
    }

    @Test
    public void withoutTheProPackageALongPressMovesNothing() {
        // Zero stores no package at all.
        setPurchasedPackages(0);
        Event event = event(6 * 60, 20 * 60);
        List<BaseItem> events = new ArrayList<>();
        events.add(event);
        createView(events);

        longPressAndDrag(WIDTH * 0.6f, HEIGHT / 2f, 100);

        // Neither the action mode starts nor the pro-feature listener is called, and the event
        // keeps its 6:00 start.
        assertTrue(mActionModeCalls.isEmpty());
        assertEquals(6 * 60, event.getStartMinute());
    }
}
