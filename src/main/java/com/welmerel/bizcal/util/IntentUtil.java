package com.welmerel.bizcal.util;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import com.welmerel.bizcal.ui.MainActivity;

/**
 * Intents into the app (main views, detail view, editor, widget configuration) and out of it
 * (maps, phone, mail, contacts, weather). Item types: 12399712 event, 34672342 task, 12399720
 * birthday.
 */
public class IntentUtil {

    /**
     * The application id; the intents without context name their activity in this package.
     */
    private static final String PACKAGE_NAME = "com.welmerel.bizcal.huawei";
    private static final String CLASS_EDIT_ACTIVITY = "com.welmerel.bizcal.ui.EditActivity";
    private static final String CLASS_WIDGET_CONFIGURE_ACTIVITY = "com.welmerel.bizcal.appwidgets.configuration.WidgetConfigureActivity";

    private static final int TYPE_TASK = 34672342;

    private static Intent getMainIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName(PACKAGE_NAME, MainActivity.class.getName());
        // Widgets and notifications start it from outside an activity; a running main screen is
        // brought to the front and gets the intent through onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Opens the main screen in the navigation (0 year, 1 month, 2 week, 3 day, 4 agenda, 6 tasks,
     * 9 birthdays, 42 start view) at the time; a negative navigation just opens the app and a time
     * of 0 or less keeps the shown time.
     */
    public static Intent getIntentAppView(int navigation, long time) {
        Intent intent = getMainIntent();
        if (navigation >= 0) {
            intent.putExtra(MainActivity.EXTRA_NAVIGATION, navigation);
            intent.putExtra(MainActivity.EXTRA_TIME, time);
            // Differing data keeps pending intents of several views apart.
            intent.setData(Uri.parse("bizcal://view/" + navigation + "/" + time));
        }
        return intent;
    }

    /**
     * Opens the detail view of an item instance.
     */
    public static Intent getIntentDetailView(int type, String itemId, long begin, long end) {
        Intent intent = getMainIntent();
        intent.putExtra(MainActivity.EXTRA_DETAIL_TYPE, type);
        intent.putExtra(MainActivity.EXTRA_DETAIL_ITEM_ID, itemId);
        intent.putExtra(MainActivity.EXTRA_DETAIL_BEGIN, begin);
        intent.putExtra(MainActivity.EXTRA_DETAIL_END, end);
        intent.setData(Uri.parse("bizcal://detail/" + type + "/" + Uri.encode(itemId) + "/" + begin));
        return intent;
    }

    /**
     * Opens the editor for a new event or task (type 34672342), in the given task list (or the
     * default one for null), starting at time (none for 0 or less).
     *
     * @param fromOutsideActivity true when started from a service, which needs a new task
     */
    public static Intent getIntentEditView(Context context, int type, String tasklistId, long time, boolean fromOutsideActivity) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setClassName(context, CLASS_EDIT_ACTIVITY);
        if (type == TYPE_TASK) {
            intent.putExtra("extra_create_task", true);
        }
        if (tasklistId != null) {
            intent.putExtra("tasklist_id", tasklistId);
        }
        if (time > 0) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, time);
        }
        if (fromOutsideActivity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Opens the editor alone, from widgets: any open main screen is closed, so leaving the editor
     * goes back to the home screen.
     *
     * @param showAllTasklists for tasks, offer every task list instead of the widget's
     */
    public static Intent getIntentEditViewAndCloseMain(Context context, int type, String tasklistId, long time, boolean showAllTasklists) {
        Intent intent = getIntentEditView(context, type, tasklistId, time, false);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("extra_show_all_tasklists", showAllTasklists);
        intent.setData(Uri.parse("bizcal://edit/" + type + "/" + time));
        return intent;
    }

    /**
     * Opens the configuration of an existing widget.
     */
    public static Intent getIntentWidgetConfig(Context context, int appWidgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        intent.setClassName(context, CLASS_WIDGET_CONFIGURE_ACTIVITY);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setData(Uri.parse("bizcal://widget/" + appWidgetId));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Shows the location (an address or any text) in a maps app.
     */
    public static Intent getIntentMaps(String location) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(location)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Opens the dialler with the number; the user starts the call.
     */
    public static Intent getIntentCall(String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static Intent getIntentSms(String number) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static Intent getIntentEmail(String address) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Shows the contact in the contacts app.
     */
    public static Intent getIntentContact(Uri contactUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, contactUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Shows the weather forecast for "latitude,longitude" in the browser.
     */
    public static Intent getIntentWeather(String latLong) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?q=" + Uri.encode("weather " + latLong)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
