/*
 * Keeps the app's home screen widgets (month, week, day, day pro, agenda, task and icon) in step
 * with settings, calendar time and user taps. onReceive is the single entry point: update
 * broadcasts first write per-widget flags (full list refresh, show loading version) into
 * SettingsHelper.Widget and then call onUpdate, which reads those flags back for each widget. Taps
 * inside a widget arrive as custom actions that open activities, save task changes or move the
 * shown period and store the chosen time per widget. Every redraw ends in callWidgetUpdate, which
 * hands the work to the update handler for the widget's WidgetType. The static helpers let the
 * rest of the app ask for updates by sending the same update broadcast to each provider class.
 */
package com.welmerel.bizcal.appwidgets.provider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.appwidgets.WidgetType;
import com.welmerel.bizcal.appwidgets.provider.update.WidgetUpdateHandlerAgendaTask;
import com.welmerel.bizcal.appwidgets.provider.update.WidgetUpdateHandlerDay;
import com.welmerel.bizcal.appwidgets.provider.update.WidgetUpdateHandlerDayPro;
import com.welmerel.bizcal.appwidgets.provider.update.WidgetUpdateHandlerIcon;
import com.welmerel.bizcal.appwidgets.provider.update.WidgetUpdateHandlerMonth;
import com.welmerel.bizcal.appwidgets.provider.update.WidgetUpdateHandlerWeek;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.GoProActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.PhoneEmailCallDialogFragment;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.IntentUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Base receiver for all widget kinds; the value of mWidgetProviderClass decides which provider's
 * widgets are looked up when every widget is updated and which WidgetType is pruned on delete.
 */
public class WidgetProvider extends AppWidgetProvider {

    /**
     * Protected and non-final so a subclass can point it at its own provider class; as declared it
     * names this class, which maps to WidgetType.MONTH in onDeleted.
     */
    protected Class mWidgetProviderClass = WidgetProvider.class;

    /**
     * Redraws each given widget: without calendar permission every widget gets the error layout,
     * otherwise its stored WidgetProperties decide the type and the flags passed on to
     * callWidgetUpdate.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Runs before any widget string is looked up, so the permission error text below is
        // fetched after the language is set.
        BaseActivity.setAppLanguage(context);
        // Checked once for the whole batch, so all ids in one call share the same outcome.
        boolean hasCalendarPermission = PermissionGroupHelper.hasCalendarPermission(context);

        for (int appWidgetId : appWidgetIds) {
            if (!hasCalendarPermission) {
                // The id argument is widget id times 1000; getDefaultErrorWidget adds 1 to it for
                // the PendingIntent request code, e.g. widget 7 gets request code 7001.
                getDefaultErrorWidget(appWidgetManager, context, appWidgetId, appWidgetId * 1000, context.getString(R.string.widget_error_permission));
            } else {
                // Load the widget properties
                WidgetProperties properties = SettingsHelper.Widget.getWidgetPreferences(context, appWidgetId);
                // No saved properties (for example a widget whose configuration never finished)
                // means there is no type to dispatch on, so the error layout is shown without a
                // custom message and its default text stays.
                if (properties != null) {
                    // check if widget type is list type
                    boolean isListWidget = false;
                    // DAY, AGENDA and TASK always count as list widgets; DAYPRO only when it shows
                    // tasks; MONTH, WEEK and ICON keep false.
                    switch (properties.getWidgetType()) {
                        case DAY:
                            isListWidget = true;
                            break;
                        case DAYPRO:
                            if (properties.isDayproShowTasks()) {
                                isListWidget = true;
                            }
                            break;
                        case AGENDA:
                            isListWidget = true;
                            break;
                        case TASK:
                            isListWidget = true;
                            break;
                    }

                    // get show loading version flag
                    boolean showLoadingVersion = SettingsHelper.Widget.getWidgetShowLoadingVersionAndSetBackToDefault(context, appWidgetId);

                    // get full list refresh flag
                    boolean hasHuaweiRom = EventUtil.deviceHasEmuiRom();
                    boolean fullListRefresh = false;
                    // The stored full-refresh flag is only read for list widgets on Android N or
                    // later when deviceHasEmuiRom() is true; in every other case it stays false
                    // and the stored value is not touched here.
                    if (isListWidget && hasHuaweiRom && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        fullListRefresh = SettingsHelper.Widget.getWidgetFullListRefreshAndSetBackToDefault(context, appWidgetId);
                    }
                    // isListWidget fills the databaseRefresh parameter, so list widgets request it
                    // on every regular update; no expand flags are set and the fixed timestamp
                    // value is the same one the reset actions pass.
                    callWidgetUpdate(context, appWidgetManager, appWidgetId, -666999666L, properties.getWidgetType(), false, false, fullListRefresh, isListWidget, showLoadingVersion);
                } else {
                    getDefaultErrorWidget(appWidgetManager, context, appWidgetId, appWidgetId * 1000, null);
                }
            }
        }

        // Started after every batch, including one where every widget only received the error
        // layout.
        WidgetOrientationService.startService(context);
    }

    /**
     * Removes the four per-widget settings entries for each deleted id, then prunes stored
     * preferences of this provider's widget type that no longer belong to a live widget.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // Delete entry in shared preferences
            SettingsHelper.Widget.removeWidgetPreferences(context, appWidgetId);
            SettingsHelper.Widget.removeWidgetCalendarTime(context, appWidgetId);
            SettingsHelper.Widget.removeWidgetFullListRefresh(context, appWidgetId);
            SettingsHelper.Widget.removeWidgetShowLoadingVersion(context, appWidgetId);
        }
        // Compares class identity, so a provider class not listed here prunes nothing beyond the
        // per-id removals above.
        if (mWidgetProviderClass == WidgetProvider.class) {
            deleteWidgetZombies(context, WidgetType.MONTH);
        } else if (mWidgetProviderClass == WidgetProviderWeek.class) {
            deleteWidgetZombies(context, WidgetType.WEEK);
        } else if (mWidgetProviderClass == WidgetProviderAgenda.class) {
            deleteWidgetZombies(context, WidgetType.AGENDA);
        } else if (mWidgetProviderClass == WidgetProviderTask.class) {
            deleteWidgetZombies(context, WidgetType.TASK);
        } else if (mWidgetProviderClass == WidgetProviderDay.class) {
            deleteWidgetZombies(context, WidgetType.DAY);
        } else if (mWidgetProviderClass == WidgetProviderIcon.class) {
            deleteWidgetZombies(context, WidgetType.ICON);
        } else if (mWidgetProviderClass == WidgetProviderDayPro.class) {
            deleteWidgetZombies(context, WidgetType.DAYPRO);
        }
    }

    /**
     * Handles update broadcasts and all custom widget actions itself; only actions not matched by
     * the switch reach AppWidgetProvider, which dispatches them to onDeleted,
     * onAppWidgetOptionsChanged and the other callbacks.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without an action is dropped entirely, without calling super.
        if (intent.getAction() == null) {
            return;
        }

        // Read from this app's own extra key, not the platform's; update broadcasts that carry
        // only the platform id extra ("appWidgetIds") leave this null and take the update-all
        // branch below.
        int[] appWidgetIds = intent.getIntArrayExtra("appwidget.intent.update.appwidget.ids");
        switch (intent.getAction()) {
            // The platform update action is handled here and not passed to super, so onUpdate is
            // only reached through the two explicit calls in this case.
            case AppWidgetManager.ACTION_APPWIDGET_UPDATE:
                if (context != null) {
                    // Huawei job scheduler
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && EventUtil.deviceHasEmuiRom()) {
                        // On Android O or later with deviceHasEmuiRom() true, a job is scheduled
                        // on every update broadcast, and while the screen is not interactive the
                        // method returns without touching any widget.
                        HuaweiUpdateService.scheduleHuaweiUpdateJob(context);
                        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                        if (pm != null && !pm.isInteractive()) {
                            return;
                        }
                    }
                    // Both flags default to false, so a broadcast without them clears the stored
                    // flags below instead of keeping old ones.
                    boolean fullListRefresh = intent.getBooleanExtra("appwidget.intent.update.appwidget.full.listview.refresh", false);
                    boolean showLoadingVersion = intent.getBooleanExtra("appwidget.intent.update.appwidget.show.loading.version", false);
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());

                    boolean hasHuaweiRom = EventUtil.deviceHasEmuiRom();
                    // Explicit ids: flags are written per id and then onUpdate reads them back, so
                    // these writes must happen before the onUpdate call.
                    if (appWidgetIds != null) {
                        for (int appWidgetId : appWidgetIds) {

                            // Only an extra that is present and true clears the stored calendar
                            // time; month and week widgets then fall back from their scrolled
                            // position.
                            if (intent.hasExtra("appwidget.factory.intent.extra.widget.delete.refresh.shared.preferences")) {
                                boolean deleteRefresh = intent.getBooleanExtra("appwidget.factory.intent.extra.widget.delete.refresh.shared.preferences", false);
                                if (deleteRefresh) {
                                    // delete calendar time
                                    SettingsHelper.Widget.removeWidgetCalendarTime(context, appWidgetId);
                                }
                            }

                            // set full list refresh
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && hasHuaweiRom) {
                                // Stored only under the same version and device condition that
                                // onUpdate checks before reading it; otherwise this flag is
                                // neither set nor removed.
                                if (fullListRefresh) {
                                    SettingsHelper.Widget.setWidgetFullListRefresh(context, appWidgetId, true);
                                } else {
                                    SettingsHelper.Widget.removeWidgetFullListRefresh(context, appWidgetId);
                                }
                            }

                            // set/remove show loading version
                            if (showLoadingVersion) {
                                // Unlike the full-refresh flag, this one is written on every
                                // device and version.
                                SettingsHelper.Widget.setWidgetShowLoadingVersion(context, appWidgetId, true);
                            } else {
                                SettingsHelper.Widget.removeWidgetShowLoadingVersion(context, appWidgetId);
                            }
                        }
                        // Receives the same id array, so each id gets exactly the flags written in
                        // the loop above.
                        onUpdate(context, appWidgetManager, appWidgetIds);
                    } else { // Update all widgets
                        // No ids in the intent: every widget bound to mWidgetProviderClass gets
                        // the same flag handling, so a subclass only reaches its own widgets.
                        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, mWidgetProviderClass));

                        if (allWidgetIds != null) {
                            for (int widgetId : allWidgetIds) {
                                // full listview refresh
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && hasHuaweiRom) {
                                    if (fullListRefresh) {
                                        SettingsHelper.Widget.setWidgetFullListRefresh(context, widgetId, true);
                                    } else {
                                        SettingsHelper.Widget.removeWidgetFullListRefresh(context, widgetId);
                                    }
                                }

                                // set/remove show loading version
                                if (showLoadingVersion) {
                                    SettingsHelper.Widget.setWidgetShowLoadingVersion(context, widgetId, true);
                                } else {
                                    SettingsHelper.Widget.removeWidgetShowLoadingVersion(context, widgetId);
                                }
                            }
                        }
                        onUpdate(context, appWidgetManager, allWidgetIds);
                    }
                }
                break;
            // call DetailActivity / add item / edit item
            case "appwidget.factory.intent.action.list.item":

                // The extras are checked in a fixed order and only the first one present is
                // handled, so an intent carrying both a location and a task status opens the map.
                if (intent.hasExtra("appwidget.factory.intent.extra.location")) {
                    String location = intent.getStringExtra("appwidget.factory.intent.extra.location");
                    if (location != null) {
                        Intent mapIntent = IntentUtil.getIntentMaps(location);
                        // If no installed activity can handle the map intent, a short hint toast
                        // is shown instead of starting it.
                        if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(mapIntent);
                        } else {
                            Toast.makeText(context, context.getString(R.string.install_map_application_hint), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (intent.hasExtra("appwidget.factory.intent.extra.task.status")) {
                    // Huawei job scheduler
                    boolean hasHuaweiRom = EventUtil.deviceHasEmuiRom();

                    // refresh full listview
                    boolean fullListRefresh = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && hasHuaweiRom;
                    if (appWidgetIds != null) {
                        if (fullListRefresh) {
                            // Only the first id in the array has its flags cleared; the toggle
                            // comes from a single widget's list row.
                            SettingsHelper.Widget.removeWidgetFullListRefresh(context, appWidgetIds[0]);
                        }
                        // set/remove show loading version
                        SettingsHelper.Widget.removeWidgetShowLoadingVersion(context, appWidgetIds[0]);
                    }

                    String taskId = intent.getStringExtra("appwidget.factory.intent.extra.task.item.id");
                    String taskListId = intent.getStringExtra("appwidget.factory.intent.extra.task.parent.id");
                    boolean completed = intent.getBooleanExtra("appwidget.factory.intent.extra.task.status", false);
                    // The status extra defaults to false, so a missing value saves the task as not
                    // completed.
                    Task.saveStatus(context, taskId, taskListId, completed);
                    // The refresh of all widgets only follows on the same version and device
                    // condition; elsewhere only the save happens here.
                    if (fullListRefresh) {
                        updateAllWidgets(context, false, true);
                    }
                } else if (intent.hasExtra("appwidget.factory.intent.extra.task.postpone")) {
                    // Huawei job scheduler
                    boolean hasHuaweiRom = EventUtil.deviceHasEmuiRom();

                    // refresh full listview
                    boolean fullListRefresh = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && hasHuaweiRom;
                    if (appWidgetIds != null) {
                        if (fullListRefresh) {
                            SettingsHelper.Widget.removeWidgetFullListRefresh(context, appWidgetIds[0]);
                        }
                        // set/remove show loading version
                        SettingsHelper.Widget.removeWidgetShowLoadingVersion(context, appWidgetIds[0]);
                    }
                    String postponeJson = intent.getStringExtra("appwidget.factory.intent.extra.task.postpone");
                    // A null or empty JSON string skips the postpone entirely; the postpone time
                    // comes from the task settings, not from the intent.
                    if (!TextUtils.isEmpty(postponeJson)) {
                        // Gson rebuilds the item as a plain BaseItem from the JSON sent with the
                        // list row.
                        BaseItem baseItem = Util.getGson().fromJson(postponeJson, BaseItem.class);
                        if (baseItem != null) {
                            // Unlike the status toggle, the refresh below asks for no loading
                            // version (both flags false).
                            Util.postponeTask(context, baseItem, Settings.Tasks.getTasksPostponeTime(context), false);
                        }
                    }
                    if (fullListRefresh) {
                        updateAllWidgets(context, false, false);
                    }
                } else {
                    // open detail view
                    if (intent.hasExtra("appwidget.factory.intent.extra.item.id")) {
                        String id = intent.getStringExtra("appwidget.factory.intent.extra.item.id");
                        if (id != null) {
                            // Missing extras fall back to type 0 and begin and end of -1; a null
                            // id starts nothing.
                            int type = intent.getIntExtra("appwidget.factory.intent.extra.item.type", 0);
                            long begin = intent.getLongExtra("appwidget.factory.intent.extra.item.begin.time", -1);
                            long end = intent.getLongExtra("appwidget.factory.intent.extra.item.end.time", -1);
                            context.startActivity(IntentUtil.getIntentDetailView(type, id, begin, end));
                        }
                    } else if (intent.hasExtra("appwidget.factory.intent.extra.viewpager.position")) {
                        int viewPagerPosition = intent.getIntExtra("appwidget.factory.intent.extra.viewpager.position", -1);
                        long begin = intent.getLongExtra("appwidget.factory.intent.extra.item.begin.time", -1);
                        // Only positive timestamps are shifted; the -1 default passes through
                        // unchanged.
                        if (begin > 0) {
                            int offset = TimeZone.getDefault().getOffset(begin);
                            // if offset is less than zero add it minus to get time in UTC
                            if (offset < 0) {
                                // Only zones west of UTC change the value: with an offset of
                                // -18,000,000 ms (five hours behind), begin grows by 18,000,000;
                                // zones with offset zero or above keep begin as it is.
                                begin -= offset;
                            }
                        }
                        // Without a position extra the default -1 is kept and no activity is
                        // started.
                        if (viewPagerPosition != -1) {
                            context.startActivity(IntentUtil.getIntentAppView(viewPagerPosition, begin));
                        }
                    } else if (intent.hasExtra("appwidget.factory.intent.extra.birthday.contact.info")) {
                        if (context != null) {
                            String contactUriString = intent.getStringExtra("appwidget.factory.intent.extra.birthday.contact.info");
                            if (contactUriString != null) {
                                // The source bounds of the tapped view position the quick contact
                                // card; the contact is given as a URI string in an extra here,
                                // while the dedicated birthday action below reads it from the
                                // intent data.
                                android.graphics.Rect sourceBounds = intent.getSourceBounds();
                                Uri contactUri = Uri.parse(contactUriString);
                                ContactsContract.QuickContact.showQuickContact(context, sourceBounds, contactUri, 1, null);
                            }
                        }
                    } else if (intent.hasExtra("appwidget.factory.intent.extra.item.edit.type")) {
                        // add/edit list item
                        int type = intent.getIntExtra("appwidget.factory.intent.extra.item.edit.type", 12399712);
                        // The same shift as for the view pager applies; after it,
                        // addHoursToCalendar adjusts the time before the edit screen opens, and a
                        // missing time stays -1.
                        long currentTime = intent.getLongExtra("appwidget.factory.intent.extra.item.begin.time", -1);

                        // convert widget timestamp to UTC
                        if (currentTime > 0) {
                            int offset = TimeZone.getDefault().getOffset(currentTime);
                            // if offset is less than zero add it minus to get time in UTC
                            if (offset < 0) {
                                currentTime -= offset;
                            }
                            currentTime = MainActivity.addHoursToCalendar(context, currentTime, false);
                        }
                        boolean showAllTaskList = false;
                        // Only for type value 34672342 is the show-all-task-lists extra read; for
                        // every other type it stays false.
                        if (type == 34672342) {
                            showAllTaskList = intent.getBooleanExtra("extra_show_all_tasklists", false);
                        }
                        context.startActivity(IntentUtil.getIntentEditViewAndCloseMain(context, type, null, currentTime, showAllTaskList));
                    } else if (intent.hasExtra("appwidget.factory.intent.extra.numbers.to.call")) {
                        String[] phoneNumbers = intent.getStringArrayExtra("appwidget.factory.intent.extra.numbers.to.call");
                        if (phoneNumbers != null) {
                            // One number calls directly; two or more open a chooser dialog; an
                            // empty array does nothing.
                            if (phoneNumbers.length == 1) {
                                context.startActivity(IntentUtil.getIntentCall(phoneNumbers[0]));
                            } else if (phoneNumbers.length > 1) {
                                // NEW_TASK is needed because a receiver context has no activity
                                // task to start into; CLEAR_TOP reuses an existing dialog activity
                                // on top of the stack.
                                Intent phoneIntent = DialogActivity.getIntent(context, PhoneEmailCallDialogFragment.class,
                                        PhoneEmailCallDialogFragment.createBundle(R.string.dial_number, phoneNumbers));
                                phoneIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                phoneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(phoneIntent);
                            }
                        }
                    } else if (intent.hasExtra("appwidget.factory.intent.extra.emails.to.wrote.to")) {
                        String[] emailAddresses = intent.getStringArrayExtra("appwidget.factory.intent.extra.emails.to.wrote.to");
                        if (emailAddresses != null) {
                            if (emailAddresses.length == 1) {
                                context.startActivity(IntentUtil.getIntentEmail(emailAddresses[0]));
                            } else if (emailAddresses.length > 1) {
                                Intent emailIntent = DialogActivity.getIntent(context, PhoneEmailCallDialogFragment.class,
                                        PhoneEmailCallDialogFragment.createBundle(R.string.send_email, emailAddresses));
                                emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(emailIntent);
                            }
                        }
                    }
                }
                break;
            // month widget
            case "appwidget.factory.intent.action.month.show.previous":
            case "appwidget.factory.intent.action.month.show.next":
                // Starts from the timestamp shown by the widget, or now when the extra is missing.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(intent.getLongExtra("appwidget.factory.intent.extra.timestamp", calendar.getTimeInMillis()));
                float amount = intent.getFloatExtra("appwidget.factory.intent.extra.scroll.amount", 1);
                // The scroll amount picks the step: 1 moves one month, 0.3 moves 14 days and 0.15
                // moves 7 days; any other value leaves the calendar unchanged. Example: next with
                // 0.3 from day 10 of a month lands on day 24.
                if (amount == 1f) {
                    if (intent.getAction().equals("appwidget.factory.intent.action.month.show.previous")) {
                        calendar.add(Calendar.MONTH, -1);
                    } else if (intent.getAction().equals("appwidget.factory.intent.action.month.show.next")) {
                        calendar.add(Calendar.MONTH, 1);
                    }
                } else if (amount == .3f) {
                    if (intent.getAction().equals("appwidget.factory.intent.action.month.show.previous")) {
                        calendar.add(Calendar.DAY_OF_MONTH, -14);
                    } else if (intent.getAction().equals("appwidget.factory.intent.action.month.show.next")) {
                        calendar.add(Calendar.DAY_OF_MONTH, 14);
                    }
                } else if (amount == .15f) {
                    if (intent.getAction().equals("appwidget.factory.intent.action.month.show.previous")) {
                        calendar.add(Calendar.DAY_OF_MONTH, -7);
                    } else if (intent.getAction().equals("appwidget.factory.intent.action.month.show.next")) {
                        calendar.add(Calendar.DAY_OF_MONTH, 7);
                    }
                }
                // Without ids the widget id falls back to 0.
                int widgetId = 0;
                if (appWidgetIds != null) {
                    widgetId = appWidgetIds[0];
                }
                // The new time is stored first so later regular updates of this widget keep
                // showing the scrolled month rather than jumping back.
                SettingsHelper.Widget.setWidgetCalendarTime(context, widgetId, calendar.getTimeInMillis());
                // No list or database refresh is requested for month navigation, only the loading
                // version.
                callWidgetUpdate(context, null, widgetId, calendar.getTimeInMillis(), WidgetType.MONTH, false, false, false, false, true);
                break;
            // month widget reset
            case "appwidget.factory.intent.action.month.reset":
                int widgetIdReset = 0;
                if (appWidgetIds != null) {
                    widgetIdReset = appWidgetIds[0];
                }
                SettingsHelper.Widget.removeWidgetCalendarTime(context, widgetIdReset);
                // With the stored time removed, the fixed timestamp value is passed as on a
                // regular update.
                callWidgetUpdate(context, null, widgetIdReset, -666999666L, WidgetType.MONTH, false, false, false, false, true);
                break;
            // week widget
            case "appwidget.factory.intent.action.week.show.previous":
            case "appwidget.factory.intent.action.week.show.next":
                calendar = Calendar.getInstance();
                calendar.setTimeInMillis(intent.getLongExtra("appwidget.factory.intent.extra.timestamp", calendar.getTimeInMillis()));
                // Here the scroll amount is an int day count (default 7), while the month actions
                // read the same key as a float.
                int numberOfDays = intent.getIntExtra("appwidget.factory.intent.extra.scroll.amount", 7);
                if (intent.getAction().equals("appwidget.factory.intent.action.week.show.previous")) {
                    calendar.add(Calendar.DAY_OF_YEAR, -numberOfDays);
                } else if (intent.getAction().equals("appwidget.factory.intent.action.week.show.next")) {
                    calendar.add(Calendar.DAY_OF_YEAR, numberOfDays);
                }

                boolean expandAllDayArea = intent.getBooleanExtra("appwidget.factory.intent.extra.expand.allday.area", false);
                boolean expandTime = intent.getBooleanExtra("appwidget.factory.intent.extra.expand.timeline", false);

                widgetId = 0;
                if (appWidgetIds != null) {
                    widgetId = appWidgetIds[0];
                }
                // The widget type comes from an ordinal extra defaulting to WEEK, so the same
                // action also serves other types, such as the day pro widget; the ordinal must be
                // a valid index into WidgetType.values().
                WidgetType type = WidgetType.values()[intent.getIntExtra("appwidget.factory.intent.extra.widget.type.ordinal", WidgetType.WEEK.ordinal())];
                SettingsHelper.Widget.setWidgetCalendarTime(context, widgetId, calendar.getTimeInMillis());
                // Expand flags from the intent are kept across navigation so an opened all-day
                // area or timeline stays open after moving.
                callWidgetUpdate(context, null, widgetId, calendar.getTimeInMillis(), type, expandAllDayArea, expandTime, false, false, true);
                break;
            // week widget reset
            case "appwidget.factory.intent.action.week.reset":
                int widgetWeekId = 0;
                if (appWidgetIds != null) {
                    widgetWeekId = appWidgetIds[0];
                }
                SettingsHelper.Widget.removeWidgetCalendarTime(context, widgetWeekId);
                callWidgetUpdate(context, null, widgetWeekId, -666999666L, WidgetType.WEEK, false, false, false, false, true);
                break;
            // Toggling the all-day area does not store a calendar time; it only redraws at the
            // timestamp from the intent, defaulting to now, with the timeline flag false.
            case "appwidget.factory.intent.action.week.expand.allday.area":
                int widgetWeekExpandAllDayId = 0;
                if (appWidgetIds != null) {
                    widgetWeekExpandAllDayId = appWidgetIds[0];
                }
                boolean expand = intent.getBooleanExtra("appwidget.factory.intent.extra.expand.allday.area", false);
                WidgetType widgetType = WidgetType.values()[intent
                        .getIntExtra("appwidget.factory.intent.extra.widget.type.ordinal", WidgetType.WEEK.ordinal())];
                long menuShowOneDayTime = intent.getLongExtra("appwidget.factory.intent.extra.timestamp",
                        Calendar.getInstance().getTimeInMillis());
                callWidgetUpdate(context, null, widgetWeekExpandAllDayId, menuShowOneDayTime, widgetType, expand, false, false, false, true);
                break;
            // Mirrors the all-day toggle but sets only the timeline flag, so opening one area
            // closes the other.
            case "appwidget.factory.intent.action.week.expand.time":
                int widgetWeekExpandId = 0;
                if (appWidgetIds != null) {
                    widgetWeekExpandId = appWidgetIds[0];
                }
                boolean expandTimelineArea = intent.getBooleanExtra("appwidget.factory.intent.extra.expand.timeline", false);
                long menuWeekTime = intent.getLongExtra("appwidget.factory.intent.extra.timestamp",
                        Calendar.getInstance().getTimeInMillis());
                widgetType = WidgetType.values()[intent
                        .getIntExtra("appwidget.factory.intent.extra.widget.type.ordinal", WidgetType.WEEK.ordinal())];
                callWidgetUpdate(context, null, widgetWeekExpandId, menuWeekTime, widgetType, false, expandTimelineArea, false, false, true);
                break;
            // The contact URI comes from the intent data; without it nothing is shown.
            case "appwidget.factory.intent.action.birthday.contact.info":
                if (context != null) {
                    Uri contactPhoto = intent.getData();
                    if (contactPhoto != null) {
                        android.graphics.Rect sourceBounds = intent.getSourceBounds();
                        ContactsContract.QuickContact.showQuickContact(context, sourceBounds, contactPhoto, 1, null);
                    }
                }
                break;
            // Opens the upgrade screen in a new task, as required when starting an activity from a
            // receiver context.
            case "appwidget.factory.intent.action.show.pro.util":
                if (context != null) {
                    Intent goProIntent = GoProActivity.getIntent(context, 7, "pro_package_full");
                    goProIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    goProIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(goProIntent);
                }

            break;
            default:
                // Everything not matched above, including the delete and options-changed
                // broadcasts, goes through the platform's dispatch.
                super.onReceive(context, intent);
                break;
        }
    }

    /**
     * Called after a resize or other option change; widgets without stored properties are left as
     * they are.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        WidgetProperties widgetProperties = SettingsHelper.Widget.getWidgetPreferences(context, appWidgetId);
        if (widgetProperties != null) {
            // Clearing the stored time means a resized month or week widget returns to the current
            // period.
            SettingsHelper.Widget.removeWidgetCalendarTime(context, appWidgetId);
            // Requests a full list refresh but no database refresh, unlike the regular update
            // path.
            callWidgetUpdate(context, appWidgetManager, appWidgetId, -666999666L, widgetProperties.getWidgetType(), false, false, true, false, true);
        }
    }

    /**
     * Asks one widget of the given provider class to redraw, with full list refresh and loading
     * version both set.
     */
    public static void updateWidget(Context context, int appWidgetId, Class widgetProviderClass) {
        if (context == null) {
            return;
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());

        // Update widget
        Intent updateIntent = new Intent(context, widgetProviderClass);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.putExtra("appwidget.intent.update.appwidget.ids", new int[]{appWidgetId});
        updateIntent.putExtra("appwidget.intent.update.appwidget.full.listview.refresh", true);
        updateIntent.putExtra("appwidget.intent.update.appwidget.show.loading.version", true);
        // The broadcast is delivered asynchronously, so the list data change notification below
        // reaches the widget before onReceive has stored the flags and run onUpdate.
        context.sendBroadcast(updateIntent);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.appwidget_layout_list);
    }

    /**
     * Requests an update of every placed widget of each provider class listed below; a null
     * context does nothing.
     */
    public static void updateAllWidgets(Context context, boolean fullListRefresh, boolean showLoadingVersion) {
        if (context == null) {
            return;
        }

        boolean deviceInteractive = true;

        // Huawei job scheduler
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && EventUtil.deviceHasEmuiRom()) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Only on Android O or later with deviceHasEmuiRom() true is the screen state checked;
            // a missing PowerManager counts as interactive, and a screen that is off skips all
            // updates.
            deviceInteractive = pm == null || pm.isInteractive();
        }

        if (deviceInteractive) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
            // Month, icon and week widgets always get false for full list refresh; only the
            // list-capable types receive the caller's value.
            updateAllWidgetsOfProvider(context, appWidgetManager, WidgetProvider.class, false, showLoadingVersion);
            updateAllWidgetsOfProvider(context, appWidgetManager, WidgetProviderIcon.class, false, showLoadingVersion);
            updateAllWidgetsOfProvider(context, appWidgetManager, WidgetProviderAgenda.class, fullListRefresh, showLoadingVersion);
            updateAllWidgetsOfProvider(context, appWidgetManager, WidgetProviderTask.class, fullListRefresh, showLoadingVersion);
            updateAllWidgetsOfProvider(context, appWidgetManager, WidgetProviderWeek.class, false, showLoadingVersion);
            updateAllWidgetsOfProvider(context, appWidgetManager, WidgetProviderDay.class, fullListRefresh, showLoadingVersion);
            updateAllWidgetsOfProvider(context, appWidgetManager, WidgetProviderDayPro.class, fullListRefresh, showLoadingVersion);
        }
    }

    /**
     * Looks up every widget id of one provider class and, only when there is at least one,
     * notifies the list data first and then broadcasts an update carrying all of those ids.
     */
    public static void updateAllWidgetsOfProvider(Context context, AppWidgetManager appWidgetManager, Class widgetProviderClass, boolean fullListRefresh, boolean showLoadingVersion) {
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, widgetProviderClass));
        if (allWidgetIds != null && allWidgetIds.length > 0) {
            // Marks the list views stale so their factories reload, independently of the redraw
            // the broadcast triggers.
            appWidgetManager.notifyAppWidgetViewDataChanged(allWidgetIds, R.id.appwidget_layout_list);
            Intent intent = new Intent(context, widgetProviderClass);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra("appwidget.intent.update.appwidget.full.listview.refresh", fullListRefresh);
            intent.putExtra("appwidget.intent.update.appwidget.show.loading.version", showLoadingVersion);
            intent.putExtra("appwidget.intent.update.appwidget.ids", allWidgetIds);
            context.sendBroadcast(intent);
        }
    }

    /**
     * True as soon as one agenda, task, day or day pro widget is placed; the checks stop at the
     * first match, and a null context gives false.
     */
    public static boolean hasListWidgets(Context context) {
        if (context != null) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
            // check if there is one widget of the listwidget types
            return hasWidgetOfProvider(context, appWidgetManager, WidgetProviderAgenda.class)
                    || hasWidgetOfProvider(context, appWidgetManager, WidgetProviderTask.class)
                    || hasWidgetOfProvider(context, appWidgetManager, WidgetProviderDay.class)
                    || hasWidgetOfProvider(context, appWidgetManager, WidgetProviderDayPro.class);
        } else {
            return false;
        }
    }

    /**
     * Treats a null array the same as an empty one.
     */
    private static boolean hasWidgetOfProvider(Context context, AppWidgetManager appWidgetManager, Class widgetProviderClass) {
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, widgetProviderClass));
        return allWidgetIds != null && allWidgetIds.length > 0;
    }

    /**
     * Single dispatch point for redrawing one widget: it returns silently without a context or
     * calendar permission, and it fetches the AppWidgetManager itself when the caller passes null,
     * as the action handlers in onReceive do.
     */
    private static void callWidgetUpdate(
            Context context,
            AppWidgetManager appWidgetManager,
            int appWidgetId,
            long timestamp,
            WidgetType type,
            boolean expandAllDayArea,
            boolean expandTime,
            boolean fullListViewRefresh,
            boolean databaseRefresh,
            boolean showLoadingVersion) {
        if (context == null || !PermissionGroupHelper.hasCalendarPermission(context)) {
            return;
        }
        if (appWidgetManager == null) {
            appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        }
        // Each type uses only the parameters its handler takes: DAY, AGENDA and TASK ignore
        // timestamp, expand flags and loading version, and ICON ignores everything but context and
        // manager.
        switch (type) {
            case DAY:
                // Handlers are obtained per widget id, so calls for different widgets go to
                // different handler instances.
                WidgetUpdateHandlerDay.getInstance(appWidgetId).addUpdateWidgetCall(context, appWidgetManager,
                        fullListViewRefresh, databaseRefresh);
                break;
            case AGENDA:
            case TASK:
                WidgetUpdateHandlerAgendaTask.getInstance(appWidgetId).addUpdateWidgetCall(context, appWidgetManager,
                        fullListViewRefresh, databaseRefresh);
                break;
            case DAYPRO:
                WidgetUpdateHandlerDayPro.getInstance(appWidgetId).addUpdateWidgetCall(context, appWidgetManager, timestamp,
                        expandAllDayArea, expandTime, fullListViewRefresh, databaseRefresh, showLoadingVersion);
                break;
            case MONTH:
                WidgetUpdateHandlerMonth.getInstance(appWidgetId).addUpdateWidgetCall(context, appWidgetManager, timestamp,
                        showLoadingVersion);
                break;
            case WEEK:
                WidgetUpdateHandlerWeek.getInstance(appWidgetId).addUpdateWidgetCall(context, appWidgetManager, timestamp,
                        expandAllDayArea, expandTime, showLoadingVersion);
                break;
            case ICON:
                WidgetUpdateHandlerIcon.getInstance(appWidgetId).addUpdateWidgetCall(context, appWidgetManager);
                break;
            default:
                // Any WidgetType without a case above ends here with an exception.
                throw new IllegalArgumentException("Illegal WidgetType");
        }
    }

    /**
     * Collects the ids still bound to mWidgetProviderClass and lets the settings helper drop
     * stored preferences of the given type that do not match them; a null context does nothing.
     */
    protected void deleteWidgetZombies(Context context, WidgetType widgetType) {
        if (context == null) {
            return;
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, mWidgetProviderClass));
        SettingsHelper.Widget.removeDeadWidgetPreferences(context, appWidgetIds, widgetType);
    }

    /**
     * Replaces the widget's whole layout with the error view; tapping the text opens the widget
     * configuration screen for this widget.
     */
    protected void getDefaultErrorWidget(AppWidgetManager appWidgetManager, Context context, int appWidgetId, int id, String errorMessage) {
        // Create a RemoteView for default error text view
        RemoteViews errorViews = new RemoteViews(context.getPackageName(), R.layout.appwidget_layout_error);

        // A null or empty message keeps the text defined in the error layout.
        if (!TextUtils.isEmpty(errorMessage)) {
            errorViews.setTextViewText(R.id.appwidget_layout_text_error, errorMessage);
        }

        Intent intent = IntentUtil.getIntentWidgetConfig(context, appWidgetId);
        // The request code is derived per widget because the system matches PendingIntents by
        // request code and Intent, not by extras; with FLAG_UPDATE_CURRENT a shared code would let
        // one widget's intent overwrite another's.
        PendingIntent pendingEditIntent = PendingIntent.getActivity(context, id + 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        errorViews.setOnClickPendingIntent(R.id.appwidget_layout_text_error, pendingEditIntent);

        // Update widget
        appWidgetManager.updateAppWidget(appWidgetId, errorViews);
    }

}
