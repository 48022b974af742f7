package com.welmerel.bizcal;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.util.LogUtil;

/**
 * The application. Usage events, screen views and non-fatal exceptions are reported to the log,
 * as there is no analytics or crash service: events and screen views only when the user opted in
 * to analytics and the remote configuration enables it, exceptions as reports only when the user
 * opted in to crash reports.
 */
public class BizCalApplication extends Application {

    private static final String TAG_ANALYTICS = "BC2_Analytics";
    private static final String TAG_CRASH_REPORT = "BC2_CrashReport";

    private static boolean isAnalyticsEnabled(Context context) {
        return context != null
                && Settings.Privacy.getAnalyticsOptIn(context)
                && SettingsHelper.Setup.getRemoteToolsEnableFirebaseAnalytics(context);
    }

    /**
     * @param label may be null
     */
    public static void sendEvent(Context context, String category, String action, String label, long value) {
        if (isAnalyticsEnabled(context)) {
            Log.i(TAG_ANALYTICS, "event category=" + category + " action=" + action
                    + (label != null ? " label=" + label : "") + " value=" + value);
        }
    }

    public static void logNonFatalException(Throwable throwable, Context context) {
        if (context != null && Settings.Privacy.getCrashlyticsOptIn(context)) {
            Log.e(TAG_CRASH_REPORT, "non-fatal exception", throwable);
        } else {
            LogUtil.logException(throwable);
        }
    }

    public void sendScreenView(String screenName) {
        if (isAnalyticsEnabled(this)) {
            Log.i(TAG_ANALYTICS, "screen view " + screenName);
        }
    }
}
