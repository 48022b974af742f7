package com.welmerel.bizcal.reminder.ongoingnotification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.ops.ItemLoaderHelper;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.IntentUtil;
import com.welmerel.bizcal.util.NotificationChannelUtil;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;

/**
 * The ongoing notification (channel "channel_ongoing_reminders", id 0) that lists the next events
 * and tasks: those that end at most go_back_minutes ago and begin within go_forward_minutes, from
 * the calendars and task lists shown in the app or those picked for it. It is built again on each
 * change of the task provider (OngoingNotificationReceiver) and when the list changes with time.
 */
public class OngoingNotificationService extends JobIntentService {

    private static final int NOTIFICATION_ID = 0;
    private static final String CHANNEL_ID = "channel_ongoing_reminders";

    /**
     * Job id 1006 must stay the same for all work sent to this service.
     */
    public static void updateOngoingNotification(Context context, Intent intent) {
        enqueueWork(context, OngoingNotificationService.class, 1006, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        update(this);
    }

    private static void update(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent refreshIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, OngoingNotificationReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));

        if (!Settings.ReminderOngoing.getIsEnabled(context)) {
            notificationManager.cancel(NOTIFICATION_ID);
            if (alarmManager != null) {
                alarmManager.cancel(refreshIntent);
            }
            return;
        }

        long now = System.currentTimeMillis();
        long goBack = Settings.ReminderOngoing.getGoBackMinutes(context) * 60000L;
        long goForward = Settings.ReminderOngoing.getGoForwardMinutes(context) * 60000L;
        long from = now - goBack;
        long to = now + goForward;
        boolean showAllDay = Settings.ReminderOngoing.getShowAllDayEvents(context);

        String[] calendarIds = Settings.ReminderOngoing.getUseAppCalendars(context) == 0 ? null
                : toArray(Settings.ReminderOngoing.getCalendars(context));
        String[] tasklistIds = Settings.ReminderOngoing.getUseAppTasklists(context) == 0 ? null
                : toArray(Settings.ReminderOngoing.getTasklists(context));

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(from);
        int startDay = DateTimeUtil.getJulianDay(calendar);
        calendar.setTimeInMillis(to);
        int endDay = DateTimeUtil.getJulianDay(calendar);

        ArrayList<BaseItem>[] loaded = ItemLoaderHelper.load(context, startDay, endDay, null, true, calendarIds, tasklistIds,
                false, false, false, false);

        ArrayList<BaseItem> items = new ArrayList<>();
        // The list changes when a listed item has ended go_back_minutes ago or the next one comes
        // within go_forward_minutes, and at midnight for the all-day items.
        long nextRefresh = DateTimeUtil.getStartOfTomorrow();
        for (int i = 1; i < loaded.length; i++) {
            if (loaded[i] == null) {
                continue;
            }
            for (BaseItem item : loaded[i]) {
                if (item.isMultiDayDuplicate() || items.contains(item)) {
                    continue;
                }
                if (item.isAllDay()) {
                    if (i == 1 && showAllDay) {
                        items.add(item);
                    }
                    continue;
                }
                long shownFrom = item.getBegin() - goForward;
                long shownUntil = Math.max(item.getEnd(), item.getBegin()) + goBack;
                if (item.getBegin() <= to && shownUntil > now) {
                    items.add(item);
                }
                if (shownFrom > now) {
                    nextRefresh = Math.min(nextRefresh, shownFrom);
                }
                if (shownUntil > now) {
                    nextRefresh = Math.min(nextRefresh, shownUntil);
                }
            }
        }

        if (alarmManager != null) {
            alarmManager.set(AlarmManager.RTC, nextRefresh, refreshIntent);
        }

        if (items.isEmpty() && !Settings.ReminderOngoing.getShowIfEmpty(context)) {
            notificationManager.cancel(NOTIFICATION_ID);
            return;
        }

        NotificationChannelUtil.createDefaultNotificationChannels(context, notificationManager);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.color_brand))
                .setOngoing(true)
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setPriority(NotificationCompat.PRIORITY_MIN);

        if (items.isEmpty()) {
            Intent appIntent = IntentUtil.getIntentAppView(42, 0);
            builder.setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.ongoing_notification_empty))
                    .setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, appIntent, getFlags()));
        } else {
            BaseItem first = items.get(0);
            builder.setContentTitle(first.getEventTitleOrNoTitle(context))
                    .setContentText(getItemText(first, context))
                    .setContentIntent(getActionIntent(context, "action_open_event", first));

            if (items.size() > 1) {
                NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                for (BaseItem item : items) {
                    style.addLine(DateTimeUtil.getTimeText(context, item, false, true, false, -1, true, false, -1)
                            + "  " + item.getEventTitleOrNoTitle(context));
                }
                style.setSummaryText(context.getResources().getQuantityString(R.plurals.event_number, items.size(), items.size()));
                builder.setStyle(style).setNumber(items.size());
            }

            if (first instanceof Event) {
                builder.addAction(R.drawable.ic_notification, context.getString(R.string.ongoing_notification_copy),
                        getActionIntent(context, "action_copy_event", first));
                if (!((Event) first).getAttendees(context.getContentResolver()).isEmpty()) {
                    Intent responseIntent = new Intent(context, OngoingNotificationMeetingResponseActivity.class);
                    responseIntent.putExtra("item", first);
                    responseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    builder.addAction(R.drawable.ic_notification, context.getString(R.string.ongoing_notification_email_guests),
                            PendingIntent.getActivity(context, NOTIFICATION_ID, responseIntent, getFlags()));
                }
            }
        }
        builder.addAction(R.drawable.ic_notification, context.getString(R.string.new_event),
                getActionIntent(context, "action_new_event", null));

        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    private static String getItemText(BaseItem item, Context context) {
        String text = DateTimeUtil.getTimeText(context, item, false, true, false, -1, true, false, -1).toString();
        if (!TextUtils.isEmpty(item.getLocation())) {
            text += ", " + item.getLocation();
        }
        return text;
    }

    private static PendingIntent getActionIntent(Context context, String action, BaseItem item) {
        Intent intent = OngoingNotificationActionService.OngoingNotificationActionReceiver.getIntent(context, action, item);
        return PendingIntent.getBroadcast(context, NOTIFICATION_ID, intent, getFlags());
    }

    private static int getFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    /**
     * An empty or missing selection lists nothing of that kind.
     */
    private static String[] toArray(Set<String> ids) {
        return ids == null ? new String[0] : ids.toArray(new String[ids.size()]);
    }
}
