/*
 * Shows the month calendar by hosting a MonthView and acting as the listener for its callbacks.
 * The view asks for event ranges through onLoadRequest, the activity loads them, and
 * onLoadComplete passes the list back to the view and to any open day popup. Tapping a day opens a
 * Popup, and mDayStartTime together with a delayed Runnable tracks which day's popup is open or
 * has just closed. Selecting several days switches the activity's navigation with a
 * direction-dependent animation. The view is set up only when calendar permission exists, and
 * onResume registers the loader listener that onPause removes.
 */
package com.welmerel.bizcal.ui.content;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.welmerel.bizcal.BizCalApplication;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.data.ops.HistoryInitTask;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.BaseContentWeatherFragment;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.MonthView;
import com.welmerel.bizcal.view.Popup;
import com.dftsoft.fopz.app.R;

import java.util.Calendar;
import java.util.List;

public class MonthFragment extends BaseContentWeatherFragment implements PopupWindow.OnDismissListener, EventLoader2.LoadCompleteListener,
        MonthView.LoadRequestListener, MonthView.OnCreateNewEventListener, MonthView.OnMonthViewChangedListener, MonthView.OnMultiDaysSelectedListener,
        MonthView.OnSingleDaySelectionChangedListener {

    private MonthView mMonthView;
    /**
     * Read once when the view is set up and handed to every day popup.
     */
    private boolean mContactPermissionGranted;

    /**
     * The latest loaded events, kept so a popup created later can show them right away.
     */
    private List<BaseItem> mEventsList;

    /**
     * The pending delayed reset posted in onDismiss; it is null when nothing is pending.
     */
    private Runnable mRunnable;

    /**
     * Start time of the day whose popup is open or was closed in the last 300 ms, or -1 for none.
     * A tap on this same day closes the selection instead of opening a popup.
     */
    private long mDayStartTime = -1;

    /**
     * Month shown when the last popup was dismissed, compared in onMonthChanged to tell when a
     * scroll moved to another month.
     */
    private int mCurrentMonth;
    private long mCurrentMonthStartTime;
    private boolean mTodayIsVisible = false;

    /**
     * Loaded from settings in onCreate, flipped by the two menu items and saved back each time it
     * changes.
     */
    private boolean mBarMode;

    private Handler mHandler = new Handler(Looper.getMainLooper());

    private Popup mPopup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBarMode = SettingsHelper.Month.getBarMode(mActivity);
        // Weather is shown only when the month setting is on and the store build doesn't remove
        // the weather report; updateWeather also checks the feature gate.
        mSettingShowWeather = Settings.Month.getMonthShowWeather(mActivity) && !StoreUtil.removeWeatherReport();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_month, container, false);
        mMonthView= (MonthView) v.findViewById(R.id.month_monthview);
        MonthView.addWeekdaysToHeaderLayout(mActivity, inflater, (LinearLayout) v.findViewById(R.id.month_header_weekdays));

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without calendar permission the MonthView isn't initialised and weather and ads aren't
        // started.
        if(!PermissionGroupHelper.hasCalendarPermission(mActivity)) {
            return;
        }
        mContactPermissionGranted = PermissionGroupHelper.hasContactsPermission(mActivity);
        // This fragment is passed as every MonthView listener, starting from the date the activity
        // currently shows.
        mMonthView.init(mActivity.getShownTimeSelected().getTimeInMillis(), mBarMode, this, this, this, this, this, null);
        loadWeather();
        mActivity.showAds(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.addLoaderListener(this);
        // Registering before initialLoad lets the events that the initial load asks for reach
        // onLoadComplete.
        mMonthView.initialLoad();
        mActivity.resumeAds(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mActivity.removeLoaderListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mActivity.collapseFAB();
        mActivity.pauseAds(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("barmode", mBarMode);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_month, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        int menuColor = ThemeUtil.getActionbarContentColor(mActivity, Settings.Themecolor.getTheme(mActivity));

        // Only the item that switches to the other mode is visible, and both icons are tinted to
        // the action bar color.
        menu.findItem(R.id.month_text).setVisible(mBarMode);
        Util.colorizeDrawable(menu.findItem(R.id.month_text).getIcon(), menuColor);

        menu.findItem(R.id.month_bars).setVisible(!mBarMode);
        Util.colorizeDrawable(menu.findItem(R.id.month_bars).getIcon(), menuColor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.month_bars:
                BizCalApplication.sendEvent(mActivity, MonthFragment.class.getSimpleName(), "mode_bars", null, 1);
                // Each mode change is stored, the menu is rebuilt so the other item appears, and
                // the view is redrawn in the new mode.
                mBarMode = true;
                SettingsHelper.Month.setBarMode(mActivity, mBarMode);
                if(getActivity()!=null)
                    getActivity().invalidateOptionsMenu();
                mMonthView.setBarMode(mBarMode);

                return true;
            case R.id.month_text:
                BizCalApplication.sendEvent(mActivity, MonthFragment.class.getSimpleName(), "mode_text", null, 1);
                mBarMode = false;
                SettingsHelper.Month.setBarMode(mActivity, mBarMode);
                if(getActivity()!=null)
                    getActivity().invalidateOptionsMenu();
                mMonthView.setBarMode(mBarMode);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void updateShownTime(boolean scroll, boolean animate) {
        // Scrolls only if scroll is set. An open popup is closed and mDayStartTime reset first, so
        // the next tap on any day opens a new popup.
        if (scroll) {
            long newTimeToShow = mActivity.getShownTimeSelected().getTimeInMillis();

            if(mPopup != null) {
                mPopup.getPopupWindow().dismiss();
                mPopup = null;
                mDayStartTime = -1;
            }

            mMonthView.scrollToDate(newTimeToShow);
        }
    }


    @Override
    protected void updateWeather(String sWeather, String sTimeSystem) {
        // Real weather goes to the view and to an open popup only when the setting is on and
        // feature 7 is enabled; otherwise both are cleared with nulls.
        if(mSettingShowWeather && ProUtil.isFeatureEnabled(mActivity, mActivity, 7)) {
            if(mMonthView!=null)
                mMonthView.updateWeather(mCurrentWeather, mWeather);

            if(mPopup != null)
                mPopup.updateWeather(mCurrentWeather, mWeather);

        } else {
            if(mMonthView!=null)
                mMonthView.updateWeather(null, null);

            if(mPopup != null)
                mPopup.updateWeather(null, null);
        }
    }

    @Override
    protected void showWeatherError() {
        if(mMonthView!=null)
            mMonthView.updateWeather(null, null);

        if(mPopup != null)
            mPopup.updateWeather(null, null);
    }


    @Override
    public void onLoadComplete(List<BaseItem> result, boolean flag, String query, int startDay, int endDay) {

        // fill history if the setup requested it
        if(!flag) {
            // History filling is considered only when flag is false.
            checkFillHistory(result);
        }

        mMonthView.setEvents(result);
        mEventsList = result;

        // An open popup gets the new list so it matches the calendar cells.
        if(mPopup != null && mPopup.getPopupWindow().isShowing())
            mPopup.getPopupAdapter().setEventsList(mEventsList);

    }


    private void checkFillHistory(List<BaseItem> result) {
        if (SettingsHelper.Setup.getFillHistory(mActivity)) {
            // The setting is cleared before the task starts, so history filling runs at most once
            // per request.
            SettingsHelper.Setup.setFillHistory(mActivity, false);
            new HistoryInitTask(result, mActivity.getApplicationContext()).execute(new String[0]);
        }
    }

    @Override
    public void onMonthChanged(Calendar newCal) {
        // A change of month since the last dismissal drops the popup reference and the open-day
        // marker.
        if (mCurrentMonth != mMonthView.getCurrentMonth()) {
            mDayStartTime = -1;
            mPopup = null;
        }
        // Kept so onFirstWeekChanged can go back to the month start when today scrolls out of
        // view.
        mCurrentMonthStartTime = newCal.getTimeInMillis();
        if(!mTodayIsVisible)
            mActivity.setShownTime(newCal.getTimeInMillis(), false);
    }

    @Override
    public void onFirstWeekChanged(int firstJulianDay, boolean todayVisible) {
        // This is stored before onMonthChanged reads it, so while today is visible month changes
        // don't override the shown time.
        mTodayIsVisible = todayVisible;

        if(mTodayIsVisible) {
            // Today is visible -> skip to today
            mActivity.setShownTime(System.currentTimeMillis(), false);

        } else
            mActivity.setShownTime(mCurrentMonthStartTime, false);
    }

    @Override
    public void onLoadRequest(int startDay, int endDay, int innerStartDay, int innerEndDay) {
        mActivity.loadEvents(startDay, endDay, innerStartDay, innerEndDay, mActivity.getQuery(), true);
    }


    @Override
    public void onSingleDaySelectionChanged(long time, boolean selected, int julianDay, Rect cellRect) {
        // A popup opens only for a selected cell whose day isn't already the open or just-closed
        // one. Repeating the tap lands in the else branch and clears the selection.
        if (cellRect != null && selected && mDayStartTime != time) {

            mPopup = new Popup(mActivity, julianDay, cellRect, time, mCurrentWeather, mWeather, mContactPermissionGranted);
            mPopup.getPopupWindow().setOnDismissListener(this);

            // popup is open
            mDayStartTime = time;

            // Cancels a pending reset from an earlier dismissal so it can't clear the marker just
            // set for this day.
            if (mRunnable != null) {
                mHandler.removeCallbacks(mRunnable);
            }

            mPopup.showInMonthView(mMonthView, mEventsList);

            mActivity.setShownTime(time, false);

        } else {
            // Clears the highlighted day and redraws, then triggers the month-changed callback so
            // the shown time is set again.
            mMonthView.setJulianActiveDay(-1);
            mMonthView.invalidate();
            mMonthView.callMonthChanged();

            mDayStartTime = -1;
        }
    }


    @Override
    public void onMultiDaysSelected(long startTime, long endTime, int startCell, int endCell) {
        long startTimeShown;
        // A range that contains today shows today; otherwise it shows the range start. The range
        // itself is passed along as well.
        startTimeShown = DateTimeUtil.timeRangeIncludesToday(startTime, endTime)? System.currentTimeMillis() : startTime;
        mActivity.setShownTime(startTimeShown, startTime, endTime,false);
        // Equal start and end means one day: any open popup is closed before navigation switches
        // to view 3.
        if (startTime == endTime) {

            if(mPopup != null && mPopup.getPopupWindow().isShowing()) {
                mPopup.getPopupWindow().dismiss();
            }

            // one day selected
            mActivity.changeNavigation(3, true);

        } else {
            // set animation depending on direction in which the range was selected
            if(mActivity.getResources().getConfiguration().getLayoutDirection() ==1) {
                // Layout direction 1 is right-to-left, so the cell comparison is reversed and the
                // slide direction matches the way the range was dragged in both layouts.
                if(startCell > endCell) {
                    mActivity.changeNavigation(2, true, R.anim.slide_in_left, R.anim.slide_out_right);
                } else {
                    mActivity.changeNavigation(2, true, R.anim.slide_in_right, R.anim.slide_out_left);
                }
            } else {
                if(startCell < endCell) {
                    mActivity.changeNavigation(2, true, R.anim.slide_in_left, R.anim.slide_out_right);
                } else {
                    mActivity.changeNavigation(2, true, R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        }
    }


    @Override
    public void onDismiss() {
        if(mMonthView != null) {

            // Recorded so onMonthChanged can tell whether the user later moves to another month.
            mCurrentMonth = mMonthView.getCurrentMonth();
            mMonthView.setJulianActiveDay(-1);
            mMonthView.invalidate();

            // The delayed task resets the marker only if no other day was opened within 300 ms.
            // During that time a tap on the day that just closed is treated as the open day and
            // doesn't reopen it.
            final long closedDayTime = mDayStartTime;
            if(mRunnable != null) {
                mHandler.removeCallbacks(mRunnable);
            }

            mRunnable = new Runnable() {
                @Override
                public void run() {
                    if(mDayStartTime == closedDayTime) {
                        // Day was not changed while closing
                        mDayStartTime = -1;
                    }
                    mRunnable = null;
                }
            };

            mHandler.postDelayed(mRunnable, 300L);
        }
    }

    @Override
    public int showFavoriteBar() {
        return 0;
    }

    @Override
    public boolean showMainMenu() {
        return true;
    }

    @Override
    public boolean showUpIndicator() {
        return false;
    }

    @Override
    public void onCreateNewEvent(long startTime) {
        mActivity.createEvent(startTime);
    }

    @Override
    public int getFragmentPosition() {
        // Fixed position number reported to the hosting activity.
        return 1;
    }


}
