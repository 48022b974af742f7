/*
 * Schedules and shows promotional notifications for users with no paid features: a one-time
 * special offer and a sale reminder. computeSpecialOfferPushNotificationTime and
 * computeSalePushNotificationTime save target times in setup settings. getNextPushNotificationTime
 * picks the earlier pending one, and schedulePushNotification sets an alarm for it.
 * showPushNotification later posts the notification and schedules a second alarm to clear it.
 * Saved shown times limit repeats: the offer shows once, and a sale shows only when its target is
 * more than 14 days after the last sale notification. Every notification uses id -1, which
 * clearPushNotification cancels.
 */
package com.welmerel.bizcal.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.reminder.alerts.AlertService;
import com.welmerel.bizcal.reminder.alerts.AlertUtils;
import com.welmerel.bizcal.ui.GoProActivity;
import com.welmerel.bizcal.ui.sale.UserActivation;
import com.dftsoft.fopz.app.R;

import java.util.Calendar;

public abstract class PushNotificationsUtil {

    public static void showPushNotification(Context context) {
        // Returns until the next pending time has passed. Paid users get Long.MAX_VALUE and never
        // pass this check.
        long showPushNotificationTime = getNextPushNotificationTime(context);
        long offset = System.currentTimeMillis();
        if (showPushNotificationTime > offset) {
            return;
        }

        Notification notification = null;
        // Default delay before the clear alarm: one day in milliseconds.
        long timeToClearNotification = 86400000L;
        UserActivation userActivation = UserActivation.getInstance(context, true);
        if (userActivation.isSaleActive()) {
            long pushNotificationShownTime = SettingsHelper.Setup.getSalePushNotificationShownTime(context);
            // Shows the sale only if its saved target is more than 14 days after the last shown
            // sale. For example, after a sale shown on day 0, a target on day 10 is skipped and
            // one on day 15 shows.
            if (SettingsHelper.Setup.getSaleTimeToShowPushNotification(context) > pushNotificationShownTime + 14 * 86400000L) {

                // Saves the shown time first, so the same sale target will not pass the check
                // above again.
                SettingsHelper.Setup.setSalePushNotificationShownTime(context, offset);

                notification = getPushNotification(context, 1);
            }
            // On the last sale day in UTC, the notification clears two hours before the next UTC
            // midnight, and no later than three hours from now. At 20:00 UTC, 22:00 minus now
            // gives 2 hours, and min(2h, 3h) is 2h. At 23:00 the result is negative.
            Calendar calendar = DateTimeUtil.setToMidnight(UserActivation.getCalendarUTCInstance());
            if (DateTimeUtil.getJulianDay(calendar) == userActivation.getJulianDaySaleEnd()) {
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                timeToClearNotification = calendar.getTimeInMillis();
                timeToClearNotification -= 2 * 3600000L;
                timeToClearNotification -= offset;
                timeToClearNotification = Math.min(timeToClearNotification, 3 * 3600000L);
                // After that cutoff, nothing is posted or scheduled.
                if (timeToClearNotification <= 0) {
                    return;
                }
            }
        } else if (SettingsHelper.Setup.getSpecialOfferTimeToShowPushNotification(context) <= offset) {
            if (SettingsHelper.Setup.getSpecialOfferPushNotificationShownTime(context) == 0) {
                SettingsHelper.Setup.setSpecialOfferPushNotificationShownTime(context, offset);
                notification = getPushNotification(context, 0);
            }
        }

        if (notification != null) {
            // The clear alarm uses request code 123600, separate from the 123500 that
            // schedulePushNotification uses for the show alarm.
            AlertUtils.notify(context, -1, notification);
            AlertService.scheduleAlarm(offset + timeToClearNotification, "clear_push", 123600, context);
        }
    }

    public static void clearPushNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(-1);
        }
    }

    public static boolean isSpecialOfferActive(Context context) {
        long offset = System.currentTimeMillis();
        // The offer counts as active for one day after its notification was shown, unless a sale
        // is running. While the shown time is still 0, this is false for any time after the first
        // day of the epoch.
        return offset <= SettingsHelper.Setup.getSpecialOfferPushNotificationShownTime(context) + 86400000L
                && !UserActivation.getInstance(context, false).isSaleActive();
    }

    private static Notification getPushNotification(Context context, int source) {
        // Source 0 builds the special offer. Any other value builds the sale notification.
        boolean isSpecialOffer = source == 0;
        // Both open the purchase screen for package 7. Only the offer passes an item key.
        Intent intent = GoProActivity.getIntent(context, 7,
                isSpecialOffer ? "pro_package_full_special_offer" : null);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // FLAG_UPDATE_CURRENT lets a later notification replace the extras of the pending intent
        // kept under request code -1.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = isSpecialOffer ? context.getString(R.string.special_offer_title) : context.getString(R.string.sale_dialog_price_short,
                UserActivation.getInstance(context, false).getPriceInPercent());
        String text = context.getString(isSpecialOffer ? R.string.special_offer_text : R.string.sale_text);

        // An empty text is replaced by a single space in the collapsed content text.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel_misc")
                .setContentTitle(title)
                .setContentText(TextUtils.isEmpty(text) ? " " : text)
                .setSmallIcon(R.drawable.ic_notification)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis())
                .setCategory(NotificationCompat.CATEGORY_PROMO)
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_HIGH)
                .setGroup("com.welmerel.bizcal.PUSH")
                .setGroupSummary(false);

        // setOnlyAlertOnce is called only on API 24 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setOnlyAlertOnce(true);
        }
        builder.setColor(context.getResources().getColor(R.color.brand_red));

        // Tapping the notification dismisses it.
        builder.setAutoCancel(true);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
        bigTextStyle.bigText(text);

        return bigTextStyle.build();
    }

    public static void schedulePushNotification(Context context) {
        // Some store flavors turn promotions off entirely.
        if (!StoreUtil.showPushNotifications()) {
            return;
        }

        long timeForNextPushNotification = getNextPushNotificationTime(context);
        // Long.MAX_VALUE means nothing is pending, so no alarm is set.
        if (timeForNextPushNotification != Long.MAX_VALUE) {
            AlertService.scheduleAlarm(timeForNextPushNotification, "push", 123500, context);
        }
    }

    private static long getNextPushNotificationTime(Context context) {
        // Reads the cache with no activity and no online check. Any paid bit stops all promotions.
        if (ProUtil.getCurrentFeatureSet(null, context, null, false, false) != 0) {
            return Long.MAX_VALUE;
        }

        long specialOfferTime;
        // A nonzero shown time means the offer was already used. A saved offer time of 0 means it
        // is not yet computed, so it is computed now.
        if (SettingsHelper.Setup.getSpecialOfferPushNotificationShownTime(context) == 0) {
            // Special offer can still be displayed
            specialOfferTime = SettingsHelper.Setup.getSpecialOfferTimeToShowPushNotification(context);
            if (specialOfferTime == 0) {
                specialOfferTime = computeSpecialOfferPushNotificationTime(context);
            }
        } else {
            specialOfferTime = Long.MAX_VALUE;
        }

        // Check time for sale
        long pushNotificationShownTime = SettingsHelper.Setup.getSalePushNotificationShownTime(context);
        long saleTimeToShowPushNotification = SettingsHelper.Setup.getSaleTimeToShowPushNotification(context);
        // The sale counts only if it is set, no more than three days in the past, and more than 14
        // days after the last sale notification. The earlier of the sale and offer times wins.
        if (saleTimeToShowPushNotification != 0 && saleTimeToShowPushNotification >= System.currentTimeMillis() - 3 * 86400000L
                && saleTimeToShowPushNotification > pushNotificationShownTime + 14 * 86400000L) {
            return Math.min(specialOfferTime, saleTimeToShowPushNotification);
        }

        return specialOfferTime;
    }

    public static long computeSpecialOfferPushNotificationTime(Context context) {
        long specialOfferTimeToShowPushNotification = Long.MAX_VALUE;
        PackageInfo packageInfo = null;
        try {
            // If this lookup fails, the method returns Long.MAX_VALUE and saves nothing, so the
            // next call computes again.
            packageInfo = context.getPackageManager().getPackageInfo("com.welmerel.bizcal.huawei", 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.logException(e);
        }
        if (packageInfo != null) {
            // Saturday, 16:00 at least six weeks after installation
            Calendar calendar = Calendar.getInstance();
            // Starts from the later of install plus 42 days and now, then moves to Saturday 16:00
            // of that calendar week. Seconds and milliseconds are kept from the base time.
            calendar.setTimeInMillis(Math.max(packageInfo.firstInstallTime + 42 * 86400000L, calendar.getTimeInMillis()));
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
            calendar.set(Calendar.HOUR_OF_DAY, 16);
            calendar.set(Calendar.MINUTE, 0);
            specialOfferTimeToShowPushNotification = calendar.getTimeInMillis();

            int julianDay = DateTimeUtil.getJulianDay(calendar);
            UserActivation userActivation = UserActivation.getInstance(context, true);
            // If that day is within 13 days of the sale start or end, the offer moves 14 days past
            // the sale end. For example, with offer day 100 and sale end 105, it shifts by 19 days
            // to day 119, and is then set to Saturday of that week.
            if (Math.abs(userActivation.getJulianDaySaleStart() - julianDay) < 14
                    || Math.abs(userActivation.getJulianDaySaleEnd() - julianDay) < 14) {
                calendar.setTimeInMillis(specialOfferTimeToShowPushNotification + (userActivation.getJulianDaySaleEnd() + 14 - julianDay) * 86400000L);
                // Saturday, 16:00
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                // override the time again
                specialOfferTimeToShowPushNotification = calendar.getTimeInMillis();
            }
            // Saved so later calls reuse it instead of computing again.
            SettingsHelper.Setup.setSpecialOfferTimeToShowPushNotification(context, specialOfferTimeToShowPushNotification);
        }
        return specialOfferTimeToShowPushNotification;
    }

    public static void computeSalePushNotificationTime(Context context, long startTime, long endTime) {
        // A sale that has already ended gets no reminder.
        if (endTime < System.currentTimeMillis()) {
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTime);
        // Saturday, 16:00
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        // The minutes stay as in startTime, so the target is 16:xx.
        calendar.set(Calendar.HOUR_OF_DAY, 16);

        // If Saturday of the start week falls before the start, the next Saturday is used.
        if (calendar.getTimeInMillis() < startTime) {
            calendar.add(Calendar.DAY_OF_YEAR, 7);
        }

        // If that Saturday is past the end, it falls back to 16:xx on the start day, or the next
        // day when the start is later than that.
        if (calendar.getTimeInMillis() > endTime) {
            calendar.setTimeInMillis(startTime);
            // override the time again, on start day
            calendar.set(Calendar.HOUR_OF_DAY, 16);
            if (calendar.getTimeInMillis() < startTime) {
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }
        }

        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo("com.welmerel.bizcal.huawei", 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.logException(e);
        }
        // Nothing is saved if the app was installed later than three days before the chosen time.
        // A failed lookup does not block saving.
        if (packageInfo != null && packageInfo.firstInstallTime > calendar.getTimeInMillis() - 3 * 86400000L) {
            return;
        }

        SettingsHelper.Setup.setSaleTimeToShowPushNotification(context, calendar.getTimeInMillis());
    }
}
