/*
 * Starts MainActivity on each calendar grid over events inserted into one calendar, then checks
 * where things are drawn. It redraws the grid onto a RecordingCanvas, which notes each drawn text
 * with the translation in force and each filled, visible rectangle. Those positions are turned
 * into grid cells or compared between events. Taps and drags are synthetic MotionEvents, with the
 * main looper advanced past the tap, double-tap or long-press timeouts. setUp resets
 * EventLoader2's instance and saves ProUtil's static sFeatureSet, which tearDown puts back after a
 * test changes the purchase. The last test checks the badge count drawn on the year switch icon.
 */
package com.welmerel.bizcal.ui.content;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.dftsoft.fopz.app.R;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.MonthView;
import com.welmerel.bizcal.view.MultiDayView;
import com.welmerel.bizcal.view.SimpleMonthView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static com.welmerel.bizcal.ui.content.ContentViews.findByType;
import static com.welmerel.bizcal.ui.content.ContentViews.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The calendar grids as MainActivity hosts them, over stored events: the month grid writes each
 * event into the cell of its day, the week and day grids place timed events by their hour and
 * all-day events above them, the day grid moves a dragged event for the drag-and-drop package, and
 * the year view marks the days that have events. Drawn texts and rectangles are noted by a
 * recording canvas; the month grid lays out its lines by the font spacing of LegacyFontMetrics.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LegacyFontMetrics.class)
public class CalendarViewsTest {

    private Context mContext;
    /**
     * Calendar that every insertTimed and insertAllDay row belongs to.
     */
    private long mCalendarId;
    /**
     * Local midnight of today. Timed events are inserted as minute offsets from it.
     */
    private Calendar mToday;
    /**
     * sFeatureSet as found at setUp, possibly null. It is static, so a purchase set by one test
     * would otherwise carry into later tests in the same process.
     */
    private Integer mSavedFeatureSet;

    @Before
    public void setUp() throws Exception {
        mContext = ContentViews.setUp();
        Field loader = EventLoader2.class.getDeclaredField("sInstance");
        loader.setAccessible(true);
        // Lets the next load create a new loader, as in MainActivityTest.
        loader.set(null, null);
        mSavedFeatureSet = (Integer) featureSetField().get(null);
        mCalendarId = ContentViews.insertCalendar(mContext, "Personal");
        mToday = DateTimeUtil.setToMidnight(Calendar.getInstance());
    }

    @After
    public void tearDown() throws Exception {
        featureSetField().set(null, mSavedFeatureSet);
    }

    @Test
    public void monthGridWritesEachEventIntoTheCellOfItsDayAndTheDaysPopupListsThem() {
        Calendar otherDay = otherDayOfThisMonth();
        insertTimed("Dentist", mToday, 10 * 60, 11 * 60);
        insertTimed("Haircut", otherDay, 15 * 60, 16 * 60);
        insertAllDay("Holiday", otherDay);
        // Position 1 opens the month grid.
        MainActivity activity = ContentViews.start(mContext, 1);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof MonthFragment);

        MonthView month = findByType(ContentViews.content(activity), MonthView.class);
        List<DrawnText> texts = new ArrayList<>();
        // Waiting for Haircut waits for the load. texts then holds the whole last drawing, not
        // only that title.
        assertTrue(waitFor(drawnText(month, texts, "Haircut")));
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(month.getStartDay());
        // getStartDay gives the first cell's day in milliseconds. Its Julian day number is the
        // base that cell indexes are added to.
        int firstDay = DateTimeUtil.getJulianDay(start);
        float cellWidth = month.getWidth() / 7f;
        // The grid has 7 columns and 6 rows of equal size.
        float cellHeight = month.getHeight() / 6f;
        for (Object[] expected : new Object[][]{{"Dentist", mToday}, {"Haircut", otherDay}, {"Holiday", otherDay}}) {
            DrawnText text = find(texts, (String) expected[0]);
            assertNotNull(expected[0] + " not drawn", text);
            // Cell index is row * 7 + column. A text 3.5 cells across and 2.2 rows down is row 2,
            // column 3, so cell 17, the day firstDay + 17.
            int cell = (int) (text.y / cellHeight) * 7 + (int) (text.x / cellWidth);
            assertEquals(expected[0] + " in the cell of its day",
                    DateTimeUtil.getJulianDay((Calendar) expected[1]), firstDay + cell);
        }

        // A tap on the day opens its popup with the events of that day alone.
        DrawnText haircut = find(texts, "Haircut");
        // The tap lands just right of the text's start and just above its baseline, inside that
        // day's cell.
        tap(month, haircut.x + 2, haircut.y - 2);
        View popup = latestPopup();
        assertTrue(waitFor(ContentViews.shown(popup, "Haircut", true)));
        assertTrue(waitFor(ContentViews.shown(popup, "Holiday", true)));
        // The false flag requires that Dentist, which is today's event, is not in the other day's
        // popup.
        assertTrue(waitFor(ContentViews.shown(popup, "Dentist", false)));
    }

    @Test
    public void weekAndDayGridsPlaceTimedEventsByTheirHourAndAllDayEventsAboveThem() {
        insertTimed("Breakfast", mToday, 9 * 60, 10 * 60);
        insertTimed("Meeting", mToday, 10 * 60, 11 * 60);
        insertTimed("Lunch", mToday, 12 * 60, 13 * 60);
        insertAllDay("Holiday", mToday);

        // Positions 2 and 3 open the week and the day grid. Each pass starts a new activity over
        // the same events.
        for (int navigation : new int[]{2, 3}) {
            MainActivity activity = ContentViews.start(mContext, navigation);
            assertEquals(navigation == 2 ? WeekFragment.class : DayFragment.class,
                    activity.getSupportFragmentManager().findFragmentById(R.id.main_content).getClass());

            MultiDayView grid = findByType(ContentViews.content(activity), MultiDayView.class);
            List<DrawnText> texts = new ArrayList<>();
            // Holiday is the all-day event, so this waits until both event kinds are drawn.
            assertTrue(waitFor(drawnText(grid, texts, "Holiday")));
            DrawnText breakfast = find(texts, "Breakfast");
            DrawnText meeting = find(texts, "Meeting");
            DrawnText lunch = find(texts, "Lunch");
            DrawnText holiday = find(texts, "Holiday");
            assertNotNull(breakfast);
            assertNotNull(meeting);
            assertNotNull(lunch);

            // One hour per step: lunch starts three of the steps from breakfast to the meeting.
            float hour = meeting.y - breakfast.y;
            assertTrue("later events stand lower", hour > 0);
            // Lunch starts at 12:00, three hours after the 9:00 breakfast, so it is 3 * hour
            // lower, within 2 px.
            assertEquals(3 * hour, lunch.y - breakfast.y, 2f);
            assertTrue("all-day events above the hours", holiday.y < breakfast.y);
            // All four stand in today's column.
            for (DrawnText text : new DrawnText[]{meeting, lunch, holiday}) {
                // The tolerance is one sixteenth of the grid width.
                assertEquals(text.text, breakfast.x, text.x, grid.getWidth() / 16f);
            }

            // A tap on a drawn title opens that event.
            tap(grid, holiday.x + 2, holiday.y - 2);
            assertEquals("Holiday", activity.getDetailFragment().getShownEvent().getTitle());
        }
    }

    @Test
    public void dayGridMovesADraggedEventForTheDragAndDropPackage() {
        // The purchase is set here alone; unpaid, MultiDayViewTest shows that nothing moves.
        setPurchasedPackages(7);
        final long eventId = insertTimed("Dentist", mToday, 10 * 60, 11 * 60);
        // The begin before the drag, to compare the moved begin against.
        final long original = storedBegin(eventId);
        MainActivity activity = ContentViews.start(mContext, 3);
        assertEquals(DayFragment.class, activity.getSupportFragmentManager().findFragmentById(R.id.main_content).getClass());

        MultiDayView grid = findByType(ContentViews.content(activity), MultiDayView.class);
        List<DrawnText> texts = new ArrayList<>();
        assertTrue(waitFor(drawnText(grid, texts, "Dentist")));
        DrawnText dentist = find(texts, "Dentist");
        // Long press on the title, then drag 120 px down.
        longPressAndDrag(grid, dentist.x + 2, dentist.y - 2, 120);
        View close = findActionModeClose(activity);
        assertNotNull("drag starts the action mode", close);
        // The stored begin is only checked after the action mode is closed.
        close.performClick();

        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return storedBegin(eventId) > original;
            }
        }));
        // The event keeps its one-hour length, 3,600,000 ms, after the move.
        assertEquals(3600000L, storedEnd(eventId) - storedBegin(eventId));
    }

    @Test
    public void yearViewMarksTheDaysWithEventsAndATapListsThem() {
        Calendar otherDay = otherDayOfThisMonth();
        insertTimed("Dentist", otherDay, 10 * 60, 11 * 60);
        // Position 0 opens the year view.
        final MainActivity activity = ContentViews.start(mContext, 0);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof YearFragment);

        final List<Marked> marked = new ArrayList<>();
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Cleared on each poll so the list only holds the latest drawing.
                marked.clear();
                collectMarkedDays(ContentViews.content(activity), marked);
                return !marked.isEmpty();
            }
        }));
        // Only the Dentist day may be filled.
        assertEquals("one day marked", 1, marked.size());

        // The marked cell is the event's day: tapping it selects that day and lists its event.
        Marked day = marked.get(0);
        // The rect is in the coordinates of its own month view, so its centre is tapped on that
        // view.
        tap(day.view, day.rect.exactCenterX(), day.rect.exactCenterY());
        assertEquals(DateTimeUtil.getJulianDay(otherDay), DateTimeUtil.getJulianDay(activity.getShownTimeSelected()));
        assertTrue(waitFor(ContentViews.shown(latestPopup(), "Dentist", true)));
    }

    @Test
    public void yearSwitchIconShowsTheCountSetLast() {
        LayerDrawable icon = (LayerDrawable) mContext.getDrawable(R.drawable.ic_year_col_switch);
        // Setting the count twice must leave only the second one drawn.
        Util.setBadgeCount(mContext, icon, "12");
        Util.setBadgeCount(mContext, icon, "6");
        // Without bounds the layers would draw into an empty area.
        icon.setBounds(0, 0, 48, 48);
        Canvas canvas = new Canvas(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
        icon.draw(canvas);
        // Text event 0 is "6", so the second call replaced "12" rather than drawing both.
        assertEquals("6", shadowOf(canvas).getDrawnTextEvent(0).text);
    }

    // ---------------------------------------------------------------------------------------

    /** Another day of the current month, two days from today. */
    private Calendar otherDayOfThisMonth() {
        Calendar day = (Calendar) mToday.clone();
        // Steps back two days from the 3rd onward and forward two days on the 1st or 2nd, so the
        // result stays in this month. The 15th gives the 13th, the 1st gives the 3rd.
        day.add(Calendar.DAY_OF_MONTH, day.get(Calendar.DAY_OF_MONTH) > 2 ? -2 : 2);
        return day;
    }

    private long insertTimed(String title, Calendar day, int startMinute, int endMinute) {
        // Minutes become milliseconds from the day's midnight, e.g. 10 * 60 gives 36,000,000 ms.
        return ContentViews.insertEvent(mContext, mCalendarId, title,
                day.getTimeInMillis() + startMinute * 60000L, day.getTimeInMillis() + endMinute * 60000L);
    }

    private void insertAllDay(String title, Calendar day) {
        // An all-day event is stored as a UTC midnight with a UTC time zone and lasts exactly
        // 86,400,000 ms. The local year, month and day are copied over, so the date stays the same
        // whatever the device zone.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() drops the time fields, so only the date set below remains.
        utc.clear();
        utc.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, mCalendarId);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, utc.getTimeInMillis());
        values.put(CalendarContract.Events.DTEND, utc.getTimeInMillis() + 86400000L);
        values.put(CalendarContract.Events.ALL_DAY, 1);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        mContext.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
    }

    private long storedBegin(long eventId) {
        return storedLong(eventId, CalendarContract.Events.DTSTART);
    }

    private long storedEnd(long eventId) {
        return storedLong(eventId, CalendarContract.Events.DTEND);
    }

    /**
     * -1 when the row is gone.
     */
    private long storedLong(long eventId, String column) {
        Cursor cursor = mContext.getContentResolver().query(
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), new String[]{column}, null, null, null);
        try {
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static Field featureSetField() throws NoSuchFieldException {
        // sFeatureSet is a private static field of ProUtil, read and written by reflection.
        Field field = ProUtil.class.getDeclaredField("sFeatureSet");
        field.setAccessible(true);
        return field;
    }

    /** Stores the purchased packages as the app keeps them and lets ProUtil read them again. */
    private void setPurchasedPackages(int packages) {
        // The purchase goes into the preferences under the name and key the app reads it from.
        mContext.getSharedPreferences("pro_packages", Context.MODE_PRIVATE).edit().putInt("key_packages", packages).commit();
        ProUtil.getCurrentFeatureSet(null, mContext, null, true);
    }

    private static View findActionModeClose(MainActivity activity) {
        View close = activity.findViewById(R.id.action_mode_close_button);
        // Null when the button is absent or not shown, so the caller's assertNotNull fails if no
        // action mode opened.
        return close != null && close.isShown() ? close : null;
    }

    private static View latestPopup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Fails unless the most recent popup of the application is still showing.
        assertTrue("popup shown", popup != null && popup.isShowing());
        return popup.getContentView();
    }

    private static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing past the double-tap timeout lets a gesture detector that waits to rule out a
        // second tap deliver the single tap.
        ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 100, TimeUnit.MILLISECONDS);
    }

    /** Presses until the long press fires, moves down by dy in steps and lifts. */
    private static void longPressAndDrag(View view, float x, float y, float dy) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing past the long-press and tap timeouts lets the long press fire before any move
        // arrives.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100, TimeUnit.MILLISECONDS);
        long time = SystemClock.uptimeMillis();
        for (int step = 1; step <= 10; step++) {
            // Ten moves spaced 20 ms apart, each dy / 10 further down. For dy = 120 that is steps
            // of 12 px, ending 120 px below the press.
            view.dispatchTouchEvent(MotionEvent.obtain(down, time + step * 20, MotionEvent.ACTION_MOVE, x, y + dy * step / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, time + 300, MotionEvent.ACTION_UP, x, y + dy, 0));
        ContentViews.idle();
    }

    /** Draws the view until a text containing the given one is drawn; texts holds the last drawing. */
    private static Callable<Boolean> drawnText(final View view, final List<DrawnText> texts, final String wanted) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                texts.clear();
                // Each poll draws into a new RecordingCanvas, so texts only holds what this
                // drawing produced.
                view.draw(new RecordingCanvas(view, texts, null));
                return find(texts, wanted) != null;
            }
        };
    }

    private static DrawnText find(List<DrawnText> texts, String wanted) {
        for (DrawnText text : texts) {
            // Matches by containment, so a title drawn with extra text around it still counts.
            if (text.text.contains(wanted)) {
                return text;
            }
        }
        return null;
    }

    /** The day cells the year view's months fill, in the coordinates of their month. */
    private static void collectMarkedDays(View view, List<Marked> marked) {
        // Each month view is drawn into its own canvas starting at no offset, so its rects are in
        // that month's coordinates. Other views are searched depth-first for month views.
        if (view instanceof SimpleMonthView) {
            List<Rect> rects = new ArrayList<>();
            view.draw(new RecordingCanvas(view, null, rects));
            for (Rect rect : rects) {
                marked.add(new Marked((SimpleMonthView) view, rect));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectMarkedDays(((ViewGroup) view).getChildAt(i), marked);
            }
        }
    }

    private static final class DrawnText {
        /**
         * Text with x and the baseline y as passed to drawText, shifted by the canvas translation
         * then in force.
         */
        final String text;
        final float x;
        final float y;

        DrawnText(String text, float x, float y) {
            this.text = text;
            this.x = x;
            this.y = y;
        }
    }

    private static final class Marked {
        final SimpleMonthView view;
        final Rect rect;

        Marked(SimpleMonthView view, Rect rect) {
            this.view = view;
            this.rect = rect;
        }
    }

    /** A canvas of the view's size that notes where texts and filled rectangles are drawn. */
    private static final class RecordingCanvas extends Canvas {
        private final List<DrawnText> mTexts;
        private final List<Rect> mRects;
        /**
         * Stack of translations kept in step with the canvas's save stack. Only translation is
         * tracked, not scale or rotation.
         */
        private final List<float[]> mSaved = new ArrayList<>();
        private float mDx;
        private float mDy;

        RecordingCanvas(View view, List<DrawnText> texts, List<Rect> rects) {
            super(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
            mTexts = texts;
            mRects = rects;
        }

        private void text(CharSequence text, int start, int end, float x, float y) {
            // With no text list, as in the year view scan, texts are drawn but not noted.
            if (mTexts != null) {
                mTexts.add(new DrawnText(text.subSequence(start, end).toString(), x + mDx, y + mDy));
            }
        }

        @Override
        public int save() {
            // The offset is pushed before super.save so restore() can pop exactly one entry for
            // each save.
            mSaved.add(new float[]{mDx, mDy});
            return super.save();
        }

        @Override
        public int save(int flags) {
            // The flags are ignored so this save also pushes exactly one entry.
            return save();
        }

        @Override
        public void restore() {
            float[] saved = mSaved.remove(mSaved.size() - 1);
            mDx = saved[0];
            mDy = saved[1];
            super.restore();
        }

        @Override
        public void restoreToCount(int count) {
            // The canvas starts with a save count of 1, and save() returns the count before
            // saving. After one save, restoreToCount(1) runs while the stack has 1 or more
            // entries, so it restores once and leaves it empty.
            while (mSaved.size() >= count) {
                restore();
            }
        }

        @Override
        public void translate(float dx, float dy) {
            // Offsets add up until a restore puts back the saved pair.
            mDx += dx;
            mDy += dy;
            super.translate(dx, dy);
        }

        @Override
        public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
            // The char array becomes a String and the range index to index + count is taken from
            // it.
            text(new String(text), index, index + count, x, y);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            text(text, 0, text.length(), x, y);
        }

        @Override
        public void drawText(String text, int start, int end, float x, float y, Paint paint) {
            text(text, start, end, x, y);
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            text(text, start, end, x, y);
        }

        @Override
        public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y, boolean isRtl, Paint paint) {
            text(new String(text), index, index + count, x, y);
        }

        @Override
        public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, Paint paint) {
            text(text, start, end, x, y);
        }

        @Override
        public void drawRect(Rect rect, Paint paint) {
            // Only fills with a non-zero alpha count. Outlined and fully transparent rectangles
            // are left out. Each counted rect is shifted by the rounded translation.
            if (mRects != null && paint.getStyle() != Paint.Style.STROKE && Color.alpha(paint.getColor()) > 0) {
                Rect moved = new Rect(rect);
                moved.offset(Math.round(mDx), Math.round(mDy));
                mRects.add(moved);
            }
            // The rectangle is still drawn after it is noted.
            super.drawRect(rect, paint);
        }
    }
}
