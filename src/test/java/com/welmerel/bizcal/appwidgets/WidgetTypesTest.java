package com.welmerel.bizcal.appwidgets;

import android.view.View;

import com.welmerel.bizcal.appwidgets.provider.WidgetProvider;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderAgenda;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderDay;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderDayPro;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderIcon;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderTask;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderWeek;
import com.dftsoft.fopz.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each widget type, placed on the home screen with the settings a new widget gets and updated by
 * the system, shows the events or tasks of its range of days: the month and week widgets draw
 * them, the day, agenda and task widgets list them, the icon counts today's items and the day pro
 * widget draws today's events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TextNotingCanvas.class, TextNotingCanvas.WrittenImages.class})
public class WidgetTypesTest {

    private WidgetHost mHost;

    @Before
    public void setUp() {
        mHost = new WidgetHost();
        mHost.event("Old lunch", -1, 0xFF8E24AA);
        mHost.event("Dentist", 0, 0xFFD81B60);
        mHost.event("Team call", 1, 0xFF00897B);
        mHost.event("Holiday trip", 90, 0xFF6D4C41);
        mHost.task("Buy stamps", 0, false);
        mHost.task("Filed taxes", 0, true);
        mHost.task("Pay rent", 1, false);
    }

    @Test
    public void monthWeekAndDayProDrawTheEventsOfTheirDays() {
        int month = mHost.place(WidgetProvider.class, new WidgetProperties(WidgetType.MONTH));
        List<String> monthTexts = mHost.drawnTexts(month, R.id.appwidget_layout_month_canvas);
        assertTrue(monthTexts.toString(), monthTexts.contains("Dentist"));
        assertFalse(monthTexts.contains("Holiday trip"));

        // the week widget starts today and shows seven days
        int week = mHost.place(WidgetProviderWeek.class, new WidgetProperties(WidgetType.WEEK));
        List<String> weekTexts = mHost.drawnTexts(week, R.id.appwidget_layout_grid_canvas);
        assertTrue(weekTexts.toString(), weekTexts.contains("Dentist"));
        assertTrue(weekTexts.contains("Team call"));
        assertFalse(weekTexts.contains("Old lunch"));

        // the day pro widget draws one day; without the pro feature it says so over it
        int dayPro = mHost.place(WidgetProviderDayPro.class, new WidgetProperties(WidgetType.DAYPRO));
        List<String> dayTexts = mHost.drawnTexts(dayPro, R.id.appwidget_layout_grid_canvas);
        assertTrue(dayTexts.toString(), dayTexts.contains("Dentist"));
        assertFalse(dayTexts.contains("Team call"));
        assertEquals(View.VISIBLE, mHost.view(dayPro).findViewById(R.id.appwidget_layout_daypro_protext).getVisibility());
    }

    @Test
    public void dayAgendaAndTaskWidgetsListTheItemsOfTheirDays() {
        int day = mHost.place(WidgetProviderDay.class, new WidgetProperties(WidgetType.DAY));
        List<String> dayRows = mHost.listTexts(day);
        assertTrue(dayRows.toString(), dayRows.contains("Dentist"));
        assertFalse(dayRows.contains("Team call"));

        int agenda = mHost.place(WidgetProviderAgenda.class, new WidgetProperties(WidgetType.AGENDA));
        List<String> agendaRows = mHost.listTexts(agenda);
        assertTrue(agendaRows.toString(), agendaRows.contains("Dentist"));
        assertTrue(agendaRows.contains("Team call"));
        assertTrue(agendaRows.contains("Holiday trip"));
        assertFalse(agendaRows.contains("Old lunch"));

        // completed tasks are hidden
        int tasks = mHost.place(WidgetProviderTask.class, new WidgetProperties(WidgetType.TASK));
        List<String> taskRows = mHost.listTexts(tasks);
        assertTrue(taskRows.toString(), taskRows.contains("Buy stamps"));
        assertTrue(taskRows.contains("Pay rent"));
        assertFalse(taskRows.contains("Filed taxes"));
        assertFalse(taskRows.contains("Dentist"));
    }

    @Test
    public void taskWidgetHeadersFollowItsSortOrder() {
        mHost.task("#1 Print forms", 1, false);

        // by title A-Z each first letter heads its rows, a sign as well
        WidgetProperties byTitle = new WidgetProperties(WidgetType.TASK);
        byTitle.setSortOrder(3);
        List<String> titleRows = mHost.listTexts(mHost.place(WidgetProviderTask.class, byTitle));
        assertTrue(titleRows.toString(), titleRows.contains("#"));
        assertTrue(titleRows.contains("B"));

        // by task list there are no headers, just the tasks
        WidgetProperties byList = new WidgetProperties(WidgetType.TASK);
        byList.setSortOrder(6);
        List<String> listRows = mHost.listTexts(mHost.place(WidgetProviderTask.class, byList));
        assertTrue(listRows.toString(), listRows.contains("#1 Print forms"));
        assertFalse(listRows.contains("Today"));
    }

    @Test
    public void iconWidgetShowsTodayAndCountsItsItems() {
        int icon = mHost.place(WidgetProviderIcon.class, new WidgetProperties(WidgetType.ICON));

        List<String> texts = WidgetHost.texts(mHost.view(icon));
        // today's event and open task
        assertTrue(texts.toString(), texts.contains("2 events"));
        Calendar today = Calendar.getInstance();
        assertTrue(texts.contains(String.valueOf(today.get(Calendar.DAY_OF_MONTH))));
        assertTrue(texts.contains(today.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())));
    }
}
