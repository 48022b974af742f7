/*
 * Checks the weather shown in the agenda and in a day pro widget. setUp registers the tasks
 * provider and calendar permissions, resets the event loader's static instance, adds a device
 * account with a stored ID token, writes the pro packages value and recomputes the feature set,
 * saves Berlin as location and inserts a one-hour event at 10:00 today. The agenda test polls the
 * main content until the event title shows and then inspects the header weather icons; the widget
 * test binds a widget id, stores its weather setting, broadcasts an update and polls the widget's
 * last RemoteViews. tearDown restores the saved static feature set so later classes start from it.
 */
package com.welmerel.bizcal.ui.content;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.dftsoft.fopz.app.R;
import com.welmerel.bizcal.HostStandIns;
import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.appwidgets.WidgetType;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderDayPro;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.data.provider.TasksProvider;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.WeatherUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Weather of the chosen location (Berlin, stored as the program stores a found location) in the
 * agenda and the day pro widget, with the full pro package purchased and the weather server
 * stand-in answering.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherInViewsTest {

    /**
     * Title of the event inserted for today; findText matches it by containment.
     */
    private static final String TITLE = "Dentist appointment";

    private Context mContext;
    /**
     * ProUtil's static feature set as found before setUp changed it, put back in tearDown.
     */
    private Integer mSavedFeatureSet;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        HostStandIns.register(mContext);
        // Registers TasksProvider under the authority given here, so resolver calls to that
        // authority reach a real instance in this test.
        Robolectric.setupContentProvider(TasksProvider.class, "com.welmerel.bizcal.huawei.provider");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // The loader is one per process; this test gets its own with a live worker thread.
        Field loader = EventLoader2.class.getDeclaredField("sInstance");
        loader.setAccessible(true);
        loader.set(null, null);
        SettingsHelper.Setup.setOnboardingPosition(mContext, 1000);
        SettingsHelper.Setup.setVersion(mContext, 2340);
        // The weather request is signed with an ID token of a Google account on the device.
        Account google = new Account("someone@gmail.com", "com.google");
        shadowOf(AccountManager.get(mContext)).addAccount(google);
        // The token is stored for this account and token type, so a lookup of that type finds it
        // without asking an authenticator.
        AccountManager.get(mContext).setAuthToken(google,
                "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com", "id-token");

        // Saved before the pro packages preference is written and the feature set recomputed.
        mSavedFeatureSet = (Integer) featureSetField().get(null);
        // commit writes synchronously, so the recomputation on the next line reads the new value.
        mContext.getSharedPreferences("pro_packages", Context.MODE_PRIVATE).edit().putInt("key_packages", 7).commit();
        ProUtil.getCurrentFeatureSet(null, mContext, null, true);

        // Name and coordinates in the stored form: latitude and longitude with six decimals,
        // separated by a comma.
        WeatherUtil.saveLocation(mContext, "Berlin", "52.520000,13.405000");
        insertEventToday();
    }

    @After
    public void tearDown() throws Exception {
        // ProUtil keeps the feature set in a static field; later test classes must not inherit it.
        featureSetField().set(null, mSavedFeatureSet);
    }

    @Test
    public void agendaOfThisStoreBuildLeavesTheWeatherOutOfTodaysRow() {
        // The agenda's weather setting is on, but this store build removes the weather report
        // (StoreUtil.removeWeatherReport), so the weather found for Berlin is not shown.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putInt("start_view", 4).putBoolean("agenda_show_weather", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        List<View> titles = new ArrayList<>();
        // Up to 300 rounds of 100 ms of main looper time plus a 10 ms real sleep, stopping as soon
        // as any view contains the title, since loading happens on another thread.
        for (int i = 0; i < 300 && titles.isEmpty(); i++) {
            idle();
            findText(activity.findViewById(R.id.main_content), TITLE, titles);
        }
        List<View> icons = new ArrayList<>();
        // Icons are gathered only once the title shows, so the day header exists; each icon must
        // be present yet carry no drawable.
        findById(activity.findViewById(R.id.main_content), R.id.agenda_header_weather_icon, icons);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof AgendaFragment);
        assertFalse("today's event not shown", titles.isEmpty());
        assertFalse(icons.isEmpty());
        for (View icon : icons) {
            assertNull(((ImageView) icon).getDrawable());
        }
    }

    @Test
    public void dayProWidgetShowsTodaysWeatherOfTheChosenLocation() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
        ComponentName provider = new ComponentName(mContext, WidgetProviderDayPro.class);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = provider;
        // Binds widget id 4711 to the day pro provider in the shadow manager, so updates for that
        // id are recorded there.
        shadowOf(manager).addBoundWidget(4711, info);
        // Weather switched on in the widget's stored settings; this build's widget settings screen
        // drops the switch, the widget itself still honours it.
        WidgetProperties properties = new WidgetProperties(WidgetType.DAYPRO);
        properties.setDayproShowWeather(true);
        SettingsHelper.Widget.setWidgetPreferences(mContext, 4711, properties);
        // The update broadcast names both the provider and the id, so only this provider handles
        // it and only for this widget.
        mContext.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{4711}));

        String temperature = "";
        // Polls until the temperature text reads 9 followed by a degree sign; each round applies
        // the latest RemoteViews afresh because every update replaces them.
        for (int i = 0; i < 300 && !temperature.equals("9\u00B0"); i++) {
            idle();
            temperature = text(shown(manager, 4711), R.id.day_weather_today_temperature);
        }

        View widget = shown(manager, 4711);
        assertEquals("9\u00B0", temperature);
        assertEquals("Berlin", text(widget, R.id.day_weather_city));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.day_weather_today_layout).getVisibility());
    }

    // ---------------------------------------------------------------------------------------

    private static Field featureSetField() throws NoSuchFieldException {
        // sFeatureSet is a private static field of ProUtil, so reflection is needed both to read
        // and to restore it.
        Field field = ProUtil.class.getDeclaredField("sFeatureSet");
        field.setAccessible(true);
        return field;
    }

    private static void idle() {
        // Runs main looper tasks due within the next 100 ms, then sleeps 10 ms of real time so
        // worker threads can post their results; an interrupt is kept as the thread's flag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The widget as a home screen shows it: the last views it got, applied afresh.
     */
    private View shown(AppWidgetManager manager, int appWidgetId) {
        // The shadow manager keeps its per-id entries in a private widgetInfos map, and
        // lastRemoteViews holds the most recent update for that id, or null before any.
        Map<Integer, Object> widgets = ReflectionHelpers.getField(shadowOf(manager), "widgetInfos");
        RemoteViews views = ReflectionHelpers.getField(widgets.get(appWidgetId), "lastRemoteViews");
        // Applying builds a new view tree on every call, so each poll sees the current state; null
        // before any update, which text turns into an empty string.
        return views == null ? null : views.apply(mContext, new FrameLayout(mContext));
    }

    private static String text(View root, int id) {
        TextView view = root == null ? null : (TextView) root.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    /**
     * Depth-first walk that adds every TextView whose text contains the given string, so partial
     * matches count too.
     */
    private static void findText(View view, String text, List<View> found) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findText(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    /**
     * The same walk matching by id; the null check lets it start from a root that findViewById did
     * not find.
     */
    private static void findById(View view, int id, List<View> found) {
        if (view != null && view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findById(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    private void insertEventToday() {
        // The calendar is inserted as a sync adapter for the local account named in these
        // parameters, and the values repeat the same account columns.
        Uri calendars = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "local")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "local");
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        calendar.put(CalendarContract.Calendars.NAME, "Personal");
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Personal");
        calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        calendar.put(CalendarContract.Calendars.OWNER_ACCOUNT, "local");
        calendar.put(CalendarContract.Calendars.VISIBLE, 1);
        calendar.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        Uri calendarUri = mContext.getContentResolver().insert(calendars, calendar);

        // Today at 10:00 in the default time zone; seconds and milliseconds stay as they are, and
        // the end adds 3600000 ms, one hour.
        Calendar begin = Calendar.getInstance();
        begin.set(Calendar.HOUR_OF_DAY, 10);
        begin.set(Calendar.MINUTE, 0);
        ContentValues event = new ContentValues();
        // The new calendar's id is the last path segment of the URI the insert returned.
        event.put(CalendarContract.Events.CALENDAR_ID, Long.parseLong(calendarUri.getLastPathSegment()));
        event.put(CalendarContract.Events.TITLE, TITLE);
        event.put(CalendarContract.Events.DTSTART, begin.getTimeInMillis());
        event.put(CalendarContract.Events.DTEND, begin.getTimeInMillis() + 3600000L);
        event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        mContext.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
    }
}
