package com.welmerel.bizcal.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

/**
 * Logging to logcat. Exceptions are caught in many places and only reported here.
 */
public class LogUtil {

    private static final String TAG = "BC2";

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logE(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "caught exception", throwable);
    }

    public static void logOutOfMemory(OutOfMemoryError error) {
        Log.e(TAG, "out of memory, max heap " + (Runtime.getRuntime().maxMemory() / 1024) + " kB", error);
    }

    /**
     * Logs the message with the time in the device's date and time format.
     */
    public static void logTime(Context context, String tag, String message, long timeInMillis) {
        String time = DateFormat.getDateFormat(context).format(timeInMillis) + " " + DateFormat.getTimeFormat(context).format(timeInMillis);
        Log.d(tag, message + ": " + time);
    }
}
