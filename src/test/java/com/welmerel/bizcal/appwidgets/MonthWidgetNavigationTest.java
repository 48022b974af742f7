/*
 * Checks that the month widget's next and previous buttons step the month title shown: the widget
 * is placed as a MONTH widget, its title is read after each click and compared with the month
 * formatted from the current date.
 */
package com.welmerel.bizcal.appwidgets;

import android.widget.TextView;

import com.welmerel.bizcal.appwidgets.provider.WidgetProvider;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.dftsoft.fopz.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

/**
 * The next and previous buttons of the month widget move it a month on and back.
 */
@RunWith(RobolectricTestRunner.class)
public class MonthWidgetNavigationTest {

    @Test
    public void nextAndPreviousButtonsMoveAMonth() throws Exception {
        WidgetHost host = new WidgetHost();
        int widget = host.place(WidgetProvider.class, new WidgetProperties(WidgetType.MONTH));
        Calendar month = Calendar.getInstance();
        // The title is expected to be the formatted month followed by one space.
        assertEquals(DateTimeUtil.formatMonth(host.context, month) + " ", monthText(host, widget));

        host.click(widget, R.id.appwidget_layout_button_next);
        month.add(Calendar.MONTH, 1);
        assertEquals(DateTimeUtil.formatMonth(host.context, month) + " ", monthText(host, widget));

        host.click(widget, R.id.appwidget_layout_button_prev);
        // Two clicks back from the month after the start land one month before it; starting in
        // March, next shows April and the two clicks show February.
        host.click(widget, R.id.appwidget_layout_button_prev);
        month.add(Calendar.MONTH, -2);
        assertEquals(DateTimeUtil.formatMonth(host.context, month) + " ", monthText(host, widget));
    }

    private static String monthText(WidgetHost host, int widget) {
        return ((TextView) host.view(widget).findViewById(R.id.appwidget_layout_month_month)).getText().toString();
    }
}
