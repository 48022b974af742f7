/*
 * Stands in for com.android.datetimepicker.time.TimePicker of the AOSP date/time picker library,
 * which no registry serves: a clock (RadialPickerLayout) with Cancel and OK below it. OK reports
 * the picked time to the OnTimeSetListener, Cancel reports the abort.
 */
package com.android.datetimepicker.time;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public class TimePicker extends LinearLayout {

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);

        void onAbort();
    }

    private final RadialPickerLayout mClock;
    private OnTimeSetListener mListener;

    public TimePicker(Context context) {
        super(context);
        setOrientation(VERTICAL);
        mClock = new RadialPickerLayout(context);
        addView(mClock, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onAbort();
                }
            }
        });
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onTimeSet(mClock, mClock.getHours(), mClock.getMinutes());
                }
            }
        });
        buttons.addView(cancel, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(ok, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        addView(buttons, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * @param hourOfDay    the time shown first, 0 to 23
     * @param is24HourMode whether hours go to 23 instead of 12 with AM/PM
     * @param theme        the app's theme number; the clock takes the host's theme
     */
    public void initialize(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode, int theme) {
        mListener = listener;
        mClock.setTime(hourOfDay, minute, is24HourMode);
    }
}
