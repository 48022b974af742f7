/*
 * Dialog for choosing a duration with a DayHourMinutePicker; it returns the total as minutes under
 * "selected_number". The arguments give the initial minutes and whether the hour field starts
 * active. On recreation the picker restores its own saved entry instead. When this dialog was the
 * first one opened, it gets a Cancel button and closing it cancels; when reached from another
 * fragment, closing returns the current value like OK.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.view.DayHourMinutePicker;
import com.dftsoft.fopz.app.R;

public class DayMinuteHourDialogFragment extends BaseDialogFragment {

    private DayHourMinutePicker mTimePicker;
    private DialogActivity mActivity;

    /**
     * selectedTime is a minute count, passed to setMinutes; a null title leaves the key out so
     * getTitle uses its default.
     */
    public static Bundle createBundle(String title, int selectedTime, boolean startWithHours) {
        Bundle args = new Bundle();
        if (title != null) {
            args.putString("title", title);
        }

        args.putInt("selected_number", selectedTime);
        args.putBoolean("start_with_hours", startWithHours);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = (DialogActivity) getActivity();
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View dayMinuteHourDialogView = inflater.inflate(R.layout.dialog_dayhourminute, parent, false);

        mTimePicker = dayMinuteHourDialogView.findViewById(R.id.dialog_dayhourminute);

        // Saved picker state takes precedence over the arguments, so a rotation keeps the partly
        // edited entry and the active field.
        if (savedInstanceState != null) {
            mTimePicker.restoreEntryState(savedInstanceState, "selected_number");
        } else {
            int minutes = getArguments().getInt("selected_number", 0);
            mTimePicker.setMinutes(minutes, false);

            // When the key is missing, the hour field is made active by default.
            if (getArguments().getBoolean("start_with_hours", true)) {
                mTimePicker.makeHoursActive();
            }
        }

        return dayMinuteHourDialogView;
    }

    @Override
    public String getTitle(Resources res) {
        return getArguments().getString("title", res.getString(R.string.select_color));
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

        // The tag comparison decides whether this dialog opened first in the activity; only then
        // is there anything to cancel back to, so Cancel is offered.
        if (mActivity.getStartFragment().equals(getTag())) {
            setNegativeButton(R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callFinish();
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        mTimePicker.saveEntryState(outState, "selected_number");
    }


    @Override
    public void callFinish() {
        // Started directly, closing means cancel with no data; reached from another fragment,
        // closing returns the current minutes instead.
        if (mActivity.getStartFragment().equals(getTag())) {
            mActivity.finish(Activity.RESULT_CANCELED, null);
        } else {
            finish();
        }
    }

    public void finish() {
        Intent returnIntent = new Intent();
        // The picker's day, hour and minute fields are returned as one minute total, matching what
        // createBundle accepts.
        returnIntent.putExtra("selected_number", mTimePicker.getMinutes());
        mActivity.finish(Activity.RESULT_OK, returnIntent);
    }
}
