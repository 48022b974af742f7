/*
 * Lets the user pick either a single day or a start–end range on a MonthView, then returns the
 * choice as "start_time" and "end_time" in milliseconds. The createBundle overloads set the
 * initial times and the mode. onCreate reads them into two calendars and Julian days.
 * onActivityCreated adds a month/year button to the toolbar and initializes the MonthView, which
 * then asks for events through onLoadRequest. EventLoader2 delivers them to onLoadComplete while
 * the fragment is registered between onStart and onStop. Selections arrive through the single-day
 * and multi-day callbacks. In handles mode a range is confirmed from the toolbar; otherwise
 * tapping a day returns at once. The month button opens a month/year picker, and its result
 * scrolls the view.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.MonthView;
import com.dftsoft.fopz.app.R;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class DatePickerDialogFragment extends BaseDialogFragment  implements View.OnClickListener, EventLoader2.LoadCompleteListener,
        MonthView.LoadRequestListener, MonthView.OnMonthViewChangedListener, MonthView.OnSingleDaySelectionChangedListener,
        MonthView.OnMultiDaysSelectedListener {

    /**
     * Selected start and end instants. The arguments seed them, the selection callbacks or
     * applyResultFromDatePicker update them, and finish returns them.
     */
    private Calendar mStartCalendar = Calendar.getInstance();
    private Calendar mEndCalendar = Calendar.getInstance();

    private boolean mEndDatePressed;
    private boolean mOnlySingleDay;
    /**
     * True when range handles are shown. The result must then be confirmed instead of being
     * returned on a single tap, and the confirm menu item is visible only in this state.
     */
    private boolean mShowHandles;

    /**
     * Julian days of the initial start and end; equal values mean the dialog opened on a single
     * day.
     */
    private int mStartDay, mEndDay;
    private int mColor;
    private MenuItem mMenuItemConfirm;

    private MonthView mDatePicker;
    private Button mButtonMonthYear;

    private EventLoader2 mEventLoader;

    private int mActionbarContentColor;

    private DialogActivity mActivity;

    /**
     * Range variant. For all-day values the local offset at startTime is subtracted. Example: in
     * UTC+2 the offset is 7,200,000 ms, so an instant at UTC midnight of a date becomes local
     * midnight of that same date.
     */
    public static Bundle createBundle(long startTime, long endTime, int color, boolean endDatePressed, boolean allDay, String timeZoneId, String extraHint) {
        Bundle arguments = new Bundle();

        if (allDay) {
            TimeZone currentTimeZone = Calendar.getInstance().getTimeZone();

            // getOffset returns milliseconds, including daylight saving in effect at startTime.
            int diffSeconds = currentTimeZone.getOffset(startTime);
            startTime -= diffSeconds;
            endTime -= diffSeconds;
        } else if (timeZoneId != null) {
            TimeZone currentTimeZone = Calendar.getInstance().getTimeZone();
            TimeZone eventZone = TimeZone.getTimeZone(timeZoneId);

            // Shift the times so the picker shows the dates as seen in the event's time zone
            if (!timeZoneId.equals(currentTimeZone.getID())) {
                // Example: local UTC+1 and event zone UTC-5 give a difference of 3,600,000 -
                // (-18,000,000) = 21,600,000 ms. An event at 03:00 UTC then reads 22:00 of the
                // previous day on the local clock, which matches the event zone's wall clock.
                int diffMilliseconds = currentTimeZone.getOffset(startTime) - eventZone.getOffset(startTime);
                startTime -= diffMilliseconds;
                endTime -= diffMilliseconds;
            }
        }

        arguments.putLong("start_time", startTime);
        arguments.putLong("end_time", endTime);
        arguments.putInt("color", color);
        arguments.putBoolean("end_date_pressed", endDatePressed);
        // The range variant always allows multi-day selection; extra_hint, if given, is shown
        // below the calendar.
        arguments.putBoolean("only_single_day", false);
        if (extraHint != null) {
            arguments.putString("extra_hint", extraHint);
        }
        return arguments;
    }

    /**
     * Single-day variant: it applies the same all-day and time-zone shifts to one instant, stores
     * it as both start and end, and sets only_single_day.
     */
    public static Bundle createBundle(long time, int color, boolean allDay, String timeZoneId) {
        Bundle arguments = new Bundle();

        if (allDay) {
            arguments.putLong("start_time", time - Calendar.getInstance().getTimeZone().getOffset(time));
            arguments.putLong("end_time", time - Calendar.getInstance().getTimeZone().getOffset(time));
        } else if (timeZoneId != null) {
            TimeZone currentTimeZone = Calendar.getInstance().getTimeZone();
            TimeZone eventZone = TimeZone.getTimeZone(timeZoneId);

            // Shift the time so the picker shows the date as seen in the event's time zone
            if (!timeZoneId.equals(currentTimeZone.getID())) {
                int diffMilliseconds = currentTimeZone.getOffset(time) - eventZone.getOffset(time);
                time -= diffMilliseconds;
            }

            arguments.putLong("start_time", time);
            arguments.putLong("end_time", time);
        } else {
            arguments.putLong("start_time", time);
            arguments.putLong("end_time", time);
        }
        arguments.putInt("color", color);
        arguments.putBoolean("end_date_pressed", false);
        arguments.putBoolean("only_single_day", true);
        return arguments;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = (DialogActivity) getActivity();

        mStartCalendar.setTimeInMillis(getArguments().getLong("start_time"));
        mEndCalendar.setTimeInMillis(getArguments().getLong("end_time"));
        mColor = getArguments().getInt("color");
        mEndDatePressed = getArguments().getBoolean("end_date_pressed");
        mOnlySingleDay = getArguments().getBoolean("only_single_day");

        mStartDay = DateTimeUtil.getJulianDay(mStartCalendar);
        mEndDay = DateTimeUtil.getJulianDay(mEndCalendar);

        mEventLoader = EventLoader2.getInstance(getActivity().getApplicationContext());

        mActionbarContentColor = ThemeUtil.getActionbarContentColor(mActivity, Settings.Themecolor.getTheme(mActivity));
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View datePickerDialogView = inflater.inflate(R.layout.dialog_date_picker, parent, false);

        mDatePicker = datePickerDialogView.findViewById(R.id.dialog_datepicker);
        LinearLayout header = datePickerDialogView.findViewById(R.id.month_header_weekdays);
        MonthView.addWeekdaysToHeaderLayout(mActivity, inflater, header);

        if(getArguments().containsKey("extra_hint")) {
            LinearLayout tmpLayout = datePickerDialogView.findViewById(R.id.dialog_datepicker_layout);
            TextView hintView = new TextView(mActivity);
            hintView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            hintView.setText(getArguments().getString("extra_hint"));
            int margin = Math.round(getResources().getDimension(R.dimen.detail_reminder_card_inner_margin));
            hintView.setPadding(margin, margin, margin, margin);
            tmpLayout.addView(hintView);
        }

        return datePickerDialogView;
    }

    @Override
    public String getTitle(Resources res) {
        return null;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupActionBar();

        if (!mOnlySingleDay) {
            mDatePicker.init(mStartCalendar.getTimeInMillis(), true, this, this, this, this, null, null);
        } else {
            mDatePicker.init(mStartCalendar.getTimeInMillis(), true, this, this, null, this, null, null);
        }
        // Handles appear when the initial range spans days or when the end date was the one
        // tapped; for a single day with end_date_pressed false, one tap on a day finishes the
        // dialog.
        mShowHandles = mStartDay != mEndDay || mEndDatePressed;
        mDatePicker.initDatePicker(mStartDay, mEndDay, mColor, mShowHandles, mEndDatePressed); // handles preselection
        // The toolbar menu may have been inflated before mShowHandles was computed, so its
        // visibility is set again here once the value is known.
        if (mMenuItemConfirm != null) {
            mMenuItemConfirm.setVisible(mShowHandles);
        }
        if (mButtonMonthYear != null) {
            mButtonMonthYear.setText(DateTimeUtil.formatMonthYear(mActivity, mStartCalendar));
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering before initialLoad means the results of the first load request reach
        // onLoadComplete; onStop unregisters so a stopped fragment gets no more results.
        mEventLoader.addLoadCompleteListener(this);

        mDatePicker.initialLoad();
    }

    @Override
    public void onStop() {
        super.onStop();
        mEventLoader.removeLoadCompleteListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the superclass state is saved, so after recreation onCreate starts again from the
        // argument times.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void inflateMenu(Toolbar toolbar) {
        toolbar.inflateMenu(R.menu.dialog_date_picker);

        mMenuItemConfirm = toolbar.getMenu().findItem(R.id.date_picker_confirm);
        mMenuItemConfirm.setVisible(mShowHandles);

        Drawable icon = Util.colorizeDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_check_24dp), mActionbarContentColor);
        mMenuItemConfirm.setIcon(icon);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Confirm copies the MonthView's current selection into the calendars before returning it.
        if (item.getItemId() == R.id.date_picker_confirm) {
            applyResultFromDatePicker();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void callFinish() {
        // Closing in handles mode accepts the selection shown on screen; otherwise the dialog
        // returns RESULT_CANCELED with no data.
        if (mShowHandles) {
            applyResultFromDatePicker();
            finish();
        } else {
            mActivity.finish(Activity.RESULT_CANCELED, null);
        }
    }


    public void finish() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("start_time", mStartCalendar.getTimeInMillis());
        returnIntent.putExtra("end_time", mEndCalendar.getTimeInMillis());
        mActivity.finish(Activity.RESULT_OK, returnIntent);
    }
    private void applyResultFromDatePicker() {
        // The MonthView reports its selection in a bundle under the same start_time/end_time keys
        // that finish writes.
        Bundle b = mDatePicker.getDatePickerSelectionBundle();
        mStartCalendar.setTimeInMillis(b.getLong("start_time"));
        mEndCalendar.setTimeInMillis(b.getLong("end_time"));
    }

    @Override
    public void onLoadRequest(int startDay, int endDay, int innerStartDay, int innerEndDay) {
        if (mEventLoader != null) {
            // Forwards the MonthView's outer and inner day ranges unchanged, with no query.
            mEventLoader.loadEvents(startDay, endDay, innerStartDay, innerEndDay, null, false);
        }
    }

    @Override
    public void onFirstWeekChanged(int firstJulianDay, boolean todayVisible) {
        // do nothing
    }

    @Override
    public void onMonthChanged(Calendar time) {
        if (mButtonMonthYear != null) {
            mButtonMonthYear.setText(DateTimeUtil.formatMonthYear(mActivity, time));
        }
    }

    @Override
    public void onSingleDaySelectionChanged(long time, boolean selected, int julianDay, Rect cellRect) {
        // Only the plain single-day case reacts to taps. Taps stored here are returned at once
        // unless a multi-day selection has switched handles on; in that case they wait for
        // confirm.
        if (selected && !mEndDatePressed && mStartDay == mEndDay) {
            mStartCalendar.setTimeInMillis(time);
            mEndCalendar.setTimeInMillis(time);
            if (!mShowHandles) {
                finish();
            }
        }
    }

    @Override
    public void onMultiDaysSelected(long startTime, long endTime, int startCell, int endCell) {
        mStartCalendar.setTimeInMillis(startTime);
        mEndCalendar.setTimeInMillis(endTime);
        // After any range selection the dialog stays in handles mode, so later taps no longer
        // finish it and the confirm item becomes visible.
        mShowHandles = true;
        mMenuItemConfirm.setVisible(mShowHandles);
    }

    private void setupActionBar() {
        // The month/year button is added to the toolbar and tinted with the action bar content
        // color to match the confirm icon.
        View view = LayoutInflater.from(mToolbar.getContext()).inflate(R.layout.dialog_date_picker_actionbar, mToolbar, false);

        mButtonMonthYear = view.findViewById(R.id.actionbar_month_button);
        mButtonMonthYear.setOnClickListener(this);

        mButtonMonthYear.setTextColor(mActionbarContentColor);
        mButtonMonthYear.setBackground(Util.colorizeDrawable(mButtonMonthYear.getBackground(), mActionbarContentColor));
        mToolbar.addView(view);
    }

    @Override
    public void onClick(View v) {
        // Opens the month/year picker in the same DialogActivity with request code 0, starting at
        // the month currently displayed; its answer comes back in onActivityResult.
        MonthYearPickerDialogFragment picker = new MonthYearPickerDialogFragment();
        picker.setArguments(MonthYearPickerDialogFragment.createBundle(mDatePicker.getStartTimeCurrentMonth()));

        mActivity.changeFragment(picker, "monthyearpicker", 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picked month only scrolls the calendar and leaves the selection unchanged; a missing
        // extra reads as 0.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            long date = data.getLongExtra("start_time", 0);
            mDatePicker.scrollToDate(date);
        }
    }

    @Override
    public void onLoadComplete(List<BaseItem> events, boolean flag, String query, int startDay, int endDay) {
        // Loaded events feed the MonthView's display only; the flag, query and day range are not
        // used.
        mDatePicker.setEvents(events);
    }
}
