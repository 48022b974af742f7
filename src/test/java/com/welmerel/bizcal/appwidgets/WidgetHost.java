package com.welmerel.bizcal.appwidgets;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.welmerel.bizcal.appwidgets.factory.WidgetService;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.tasks.Tasklist;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.data.provider.TasksProvider;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.hoststandins.CalendarProviderStandIn;
import com.dftsoft.fopz.app.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen and the phone's calendar in the widget tests. Widgets are placed with a
 * provider, updated by the APPWIDGET_UPDATE broadcast the system sends, and looked at as the
 * home screen shows them: the applied views, the images they show, the rows the widget service
 * gives for a list, and the pending intents behind their buttons. Events come from the calendar
 * provider stand-in, tasks from the app's own provider. The drawn images are looked at through
 * {@link TextNotingCanvas}.
 */
final class WidgetHost {

    final Application context;
    final AppWidgetManager manager;
    final ShadowAppWidgetManager shadowManager;
    private static int sNextId = 1;
    private String mCalendarId;
    private String mTasklistId;

    WidgetHost() {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        Robolectric.setupContentProvider(TasksProvider.class, "com.welmerel.bizcal.huawei.provider");
        shadowOf(context).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        manager = AppWidgetManager.getInstance(context);
        shadowManager = shadowOf(manager);
        // the home screen app the widgets live on
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        home.activityInfo.name = "com.example.launcher.Home";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Places a widget of the provider as a home screen does: binds a new id to the provider and
     * has the system update it. It has no settings yet.
     */
    int create(Class<? extends AppWidgetProvider> provider) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, provider);
        int id = sNextId++;
        shadowManager.addBoundWidget(id, info);
        update(provider);
        return id;
    }

    /**
     * Places a widget with the settings its configuration stored and lets the system update it.
     */
    int place(Class<? extends AppWidgetProvider> provider, WidgetProperties properties) {
        int id = create(provider);
        SettingsHelper.Widget.setWidgetPreferences(context, id, properties);
        update(provider);
        return id;
    }

    void update(Class<? extends AppWidgetProvider> provider) {
        ComponentName component = new ComponentName(context, provider);
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(component)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, manager.getAppWidgetIds(component)));
        idle();
    }

    View view(int appWidgetId) {
        return shadowManager.getViewFor(appWidgetId);
    }

    /**
     * The texts drawn into the image the widget shows in that view, in the order drawn, as noted
     * for the file its URI names.
     */
    List<String> drawnTexts(int appWidgetId, int imageViewId) {
        ImageView imageView = (ImageView) view(appWidgetId).findViewById(imageViewId);
        if (imageView.getDrawable() == null) {
            throw new AssertionError("no image shown");
        }
        Uri image = (Uri) findInActions(appWidgetId, Uri.class, imageViewId);
        return Arrays.asList(TextNotingCanvas.WrittenImages.descriptionOf(image.getLastPathSegment()).split("\n"));
    }

    /**
     * The texts of all rows the widget service gives the home screen for the widget's list.
     */
    List<String> listTexts(int appWidgetId) {
        Intent intent = (Intent) findInActions(appWidgetId, Intent.class, 0);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetService.class).onGetViewFactory(intent);
        factory.onCreate();
        factory.onDataSetChanged();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            if (row != null) {
                texts.addAll(texts(row.apply(context, new FrameLayout(context))));
            }
        }
        return texts;
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Touches a view of the widget: the home screen sends the pending intent set on it.
     */
    void click(int appWidgetId, int viewId) throws PendingIntent.CanceledException {
        ((PendingIntent) findInActions(appWidgetId, PendingIntent.class, viewId)).send();
        idle();
    }

    /**
     * Looks through the last RemoteViews the widget got for a value of the type, set on the view
     * with this id (0: any view).
     */
    private Object findInActions(int appWidgetId, Class<?> type, int viewId) {
        Map<Integer, Object> widgets = ReflectionHelpers.getField(shadowManager, "widgetInfos");
        RemoteViews views = ReflectionHelpers.getField(widgets.get(appWidgetId), "lastRemoteViews");
        List<Object> actions = ReflectionHelpers.getField(views, "mActions");
        Object found = null;
        for (Object action : actions) {
            Object value = fieldOfType(action, type, 2);
            if (value != null && (viewId == 0 || viewId == (int) ReflectionHelpers.getField(action, "mViewId"))) {
                found = value;
            }
        }
        return found;
    }

    private static Object fieldOfType(Object object, Class<?> type, int depth) {
        for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
                    continue;
                }
                field.setAccessible(true);
                Object value;
                try {
                    value = field.get(object);
                } catch (IllegalAccessException e) {
                    continue;
                }
                if (type.isInstance(value)) {
                    return value;
                }
                if (depth > 0 && value != null && field.getType().getName().startsWith("android.widget.RemoteViews")) {
                    Object inner = fieldOfType(value, type, depth - 1);
                    if (inner != null) {
                        return inner;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Today, dayOffset days on, at the hour.
     */
    static Calendar day(int dayOffset, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * An hour-long event at noon in a local calendar, in its own colour.
     */
    void event(String title, int dayOffset, int color) {
        if (mCalendarId == null) {
            CalendarModel calendar = new CalendarModel();
            calendar.setAccountName("local");
            calendar.setAccountType(CalendarContract.ACCOUNT_TYPE_LOCAL);
            calendar.setName("Home");
            calendar.setVisible(true);
            calendar.insertBlocking(context);
            mCalendarId = calendar.getId();
        }
        long start = day(dayOffset, 12).getTimeInMillis();
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, Long.parseLong(mCalendarId));
        event.put(CalendarContract.Events.TITLE, title);
        event.put(CalendarContract.Events.DTSTART, start);
        event.put(CalendarContract.Events.DTEND, start + 3600000L);
        event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        event.put(CalendarContract.Events.EVENT_COLOR, color);
        context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
    }

    /**
     * A task due on that day, all day, in a local task list.
     */
    void task(String title, int dayOffset, boolean completed) {
        if (mTasklistId == null) {
            Tasklist tasklist = new Tasklist();
            tasklist.setAccountId("local_account");
            tasklist.setName("Errands");
            tasklist.setOriginalColor(-15292571);
            tasklist.setTimeZone("UTC");
            tasklist.setVisible(true);
            tasklist.setAccessLevel(700);
            tasklist.saveBlocking(context);
            mTasklistId = tasklist.getId();
        }
        Calendar local = day(dayOffset, 0);
        Calendar due = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        due.clear();
        due.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        ContentValues task = new ContentValues();
        task.put("tasklist_id", mTasklistId);
        task.put("task_id", "task-" + title.hashCode());
        task.put("task_title", title);
        task.put("task_duedate", due.getTimeInMillis());
        task.put("task_allday", 1);
        task.put("task_timezone", "UTC");
        task.put("task_status", completed ? 1 : 0);
        context.getContentResolver().insert(TasksContract.Tasks.CONTENT_URI, task);
    }
}
