package com.welmerel.bizcal.appwidgets.provider;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

import com.welmerel.bizcal.util.LogUtil;

/**
 * Stays running while widgets exist and redraws all of them when the screen turns, because the
 * month, week and day pro widgets are drawn for the size of one orientation.
 */
public class WidgetOrientationService extends Service {

    private int mOrientation;

    /**
     * Started after every widget update. Where the system refuses to start a service from the
     * background, widgets are simply not redrawn on rotation.
     */
    public static void startService(Context context) {
        try {
            context.startService(new Intent(context, WidgetOrientationService.class));
        } catch (IllegalStateException e) {
            LogUtil.logException(e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mOrientation = getResources().getConfiguration().orientation;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation != mOrientation) {
            mOrientation = newConfig.orientation;
            WidgetProvider.updateAllWidgets(getApplicationContext(), true, false);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
