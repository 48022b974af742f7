/*
 * Builds the RemoteViews for a widget preview on a background thread, using the provider util that
 * matches the widget type. It then hands them, with a boolean passed through unchanged, to a
 * listener on the main thread. It must be executed with exactly two Booleans: the value to pass
 * back and whether the preview is collapsed. Any other argument count yields false, and the
 * listener receives whatever mRemoteViews already holds.
 */
package com.welmerel.bizcal.appwidgets.configuration;

import android.appwidget.AppWidgetManager;
import android.os.AsyncTask;
import android.widget.RemoteViews;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderUtil;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderUtilAgendaTask;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderUtilDay;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderUtilDayPro;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderUtilIcon;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderUtilMonth;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderUtilWeek;

import java.lang.ref.WeakReference;

public class WidgetPreviewAsyncTask extends AsyncTask<Boolean, Integer, Boolean> {

    interface OnPostExecuteListener {
        void onPostExecuteCalled(boolean returnValue, RemoteViews remoteViews);
    }

    /**
     * Held weakly so a pending task does not keep the configuration activity alive; it is
     * dereferenced in the constructor and when a util is created.
     */
    private WeakReference<WidgetConfigureActivity> mActivity;
    private WidgetProperties mWidgetProperties;
    private int mAppWidgetId;
    /**
     * Written in doInBackground and read in onPostExecute; stays null if no case in the switch
     * ran.
     */
    private RemoteViews mRemoteViews;
    private AppWidgetManager mAppWidgetManager;
    private WidgetProviderUtil mWidgetProviderUtil;
    private OnPostExecuteListener mOnPostExecuteListener;

    WidgetPreviewAsyncTask(WidgetConfigureActivity activity, WidgetProperties widgetProperties, int appWidgetId, OnPostExecuteListener onPostExecuteListener) {
        mActivity = new WeakReference<>(activity);
        mWidgetProperties = widgetProperties;
        mAppWidgetId = appWidgetId;
        mOnPostExecuteListener = onPostExecuteListener;

        // Obtained from the application context on the thread that constructs the task.
        mAppWidgetManager = AppWidgetManager.getInstance(mActivity.get().getApplicationContext());
    }
    @Override
    protected Boolean doInBackground(Boolean... params) {

        // params[0]: value handed back to the listener, params[1]: preview is collapsed
        if(params != null && params.length == 2) {
            boolean collapsed = params[1];

            switch (mWidgetProperties.getWidgetType()) {
                case MONTH:
                    // A new util is created only when the cached one has a different type;
                    // otherwise it is reused.
                    if(!(mWidgetProviderUtil instanceof WidgetProviderUtilMonth)) {
                        mWidgetProviderUtil = new WidgetProviderUtilMonth(mActivity.get(), mAppWidgetId, 0, -666999666L, true);
                    }
                    // collapsed comes from the caller, letting fullscreen and collapsed month
                    // previews render differently.
                    mRemoteViews = ((WidgetProviderUtilMonth) mWidgetProviderUtil).updateMonthWidget(mAppWidgetManager, mWidgetProperties, collapsed, true, 0, 0, false);
                    break;
                case WEEK:
                    if(!(mWidgetProviderUtil instanceof WidgetProviderUtilWeek)) {
                        mWidgetProviderUtil = new WidgetProviderUtilWeek(mActivity.get(), mAppWidgetId, 0, -666999666L, true, false, false);
                    }
                    mRemoteViews = ((WidgetProviderUtilWeek) mWidgetProviderUtil).updateWeekWidget(mAppWidgetManager, mWidgetProperties, collapsed, true, 0, 0, false);
                    break;
                case DAY:
                    if(!(mWidgetProviderUtil instanceof WidgetProviderUtilDay)) {
                        mWidgetProviderUtil = new WidgetProviderUtilDay(mActivity.get(), mAppWidgetId, 0, true);
                    }
                    mRemoteViews = ((WidgetProviderUtilDay) mWidgetProviderUtil).updateDayWidget(mAppWidgetManager, mWidgetProperties, true);
                    break;
                case AGENDA:
                case TASK:
                    // Agenda and task widgets share one util class and one update method.
                    if(!(mWidgetProviderUtil instanceof WidgetProviderUtilAgendaTask)) {
                        mWidgetProviderUtil = new WidgetProviderUtilAgendaTask(mActivity.get(), mAppWidgetId, 0, true);
                    }
                    mRemoteViews = ((WidgetProviderUtilAgendaTask) mWidgetProviderUtil).updateAgendaTaskWidget(mAppWidgetManager, mWidgetProperties, true);
                    break;
                case ICON:
                    if(!(mWidgetProviderUtil instanceof WidgetProviderUtilIcon)) {
                        mWidgetProviderUtil = new WidgetProviderUtilIcon(mActivity.get(), mAppWidgetId, 0, true);
                    }
                    // The icon update takes no collapsed flag, so it renders the same in both
                    // preview states.
                    mRemoteViews = ((WidgetProviderUtilIcon) mWidgetProviderUtil).updateIconWidget(mAppWidgetManager, mWidgetProperties);
                    break;
                case DAYPRO:
                    if(!(mWidgetProviderUtil instanceof WidgetProviderUtilDayPro)) {
                        mWidgetProviderUtil = new WidgetProviderUtilDayPro(mActivity.get(), mAppWidgetId, 0, -666999666L, true, false, false);
                    }
                    mRemoteViews = ((WidgetProviderUtilDayPro) mWidgetProviderUtil).updateDayProWidget(mAppWidgetManager, mWidgetProperties, collapsed, true, 0, 0, true, false);
                    break;
                default:
                    break;
            }

            // params[0] becomes the result that onPostExecute gives to the listener.
            return params[0];
        } else {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null listener means the built views are never used.
        if(mOnPostExecuteListener != null) {
            mOnPostExecuteListener.onPostExecuteCalled(result, mRemoteViews);
        }
    }
}
