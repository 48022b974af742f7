/*
 * Builds a month-and-year picker dialog. getContentView sets both wheels from the "start_time"
 * argument, onActivityCreated wires OK to finish and Cancel to callFinish, and finish reads the
 * wheels back into a Calendar and returns its millis. The wheels are assigned in getContentView,
 * so finish relies on that having run.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.dftsoft.fopz.app.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Picks a month and a year. OK returns the local midnight of the first day of that month as
 * "start_time".
 */
public class MonthYearPickerDialogFragment extends BaseDialogFragment {

    /**
     * Year wheel bounds; a start year outside them is clamped, e.g. 2150 shows 2100 and 1850 shows
     * 1900.
     */
    private static final int MIN_YEAR = 1900;
    private static final int MAX_YEAR = 2100;

    private NumberPicker mMonthPicker;
    private NumberPicker mYearPicker;

    public static Bundle createBundle(long time) {
        Bundle bundle = new Bundle();
        bundle.putLong("start_time", time);
        return bundle;
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_month_year_picker, container, false);

        Calendar calendar = Calendar.getInstance();
        // Without a "start_time" argument the wheels open on the current month and year.
        calendar.setTimeInMillis(getArguments().getLong("start_time", System.currentTimeMillis()));

        mMonthPicker = (NumberPicker) view.findViewById(R.id.dialog_month_year_picker_month);
        mMonthPicker.setMinValue(0);
        mMonthPicker.setMaxValue(11);
        String[] months = new String[12];
        // DateFormatSymbols.getMonths returns 13 entries, the last empty for Gregorian calendars;
        // copying 12 matches the wheel values 0 to 11, which line up with Calendar.MONTH.
        System.arraycopy(new DateFormatSymbols().getMonths(), 0, months, 0, 12);
        mMonthPicker.setDisplayedValues(months);
        mMonthPicker.setValue(calendar.get(Calendar.MONTH));

        mYearPicker = (NumberPicker) view.findViewById(R.id.dialog_month_year_picker_year);
        mYearPicker.setMinValue(MIN_YEAR);
        mYearPicker.setMaxValue(MAX_YEAR);
        // No wrapping, so scrolling past 2100 does not jump to 1900.
        mYearPicker.setWrapSelectorWheel(false);
        mYearPicker.setValue(Math.max(MIN_YEAR, Math.min(MAX_YEAR, calendar.get(Calendar.YEAR))));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callFinish();
            }
        });
    }

    @Override
    public String getTitle(Resources resources) {
        return resources.getString(R.string.month);
    }

    @Override
    public void callFinish() {
        mActivity.finish(Activity.RESULT_CANCELED, null);
    }

    public void finish() {
        Calendar calendar = DateTimeUtil.setToMidnight(Calendar.getInstance());
        // Day 1 keeps a long current day from overflowing: on March 31, picking February 2023
        // resolves to February 1, not to February 31 rolled into March 3 by the lenient Calendar.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, mYearPicker.getValue());
        calendar.set(Calendar.MONTH, mMonthPicker.getValue());

        Intent data = new Intent();
        data.putExtra("start_time", calendar.getTimeInMillis());
        mActivity.finish(Activity.RESULT_OK, data);
    }
}
