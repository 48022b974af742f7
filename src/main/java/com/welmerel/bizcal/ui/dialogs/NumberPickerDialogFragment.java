/*
 * Asks for a number within a min/max range and returns it to the hosting DialogActivity as
 * "selected_number" in a RESULT_OK intent. When the time-picker option is set, OK first swaps in a
 * TimePickerDialogFragment under request code 425. That picker's result data is then returned with
 * the number added. Arguments come from createBundle, and the entry state is saved and restored
 * under the same keys.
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
import com.welmerel.bizcal.view.NumberPicker;
import com.dftsoft.fopz.app.R;

public class NumberPickerDialogFragment extends BaseDialogFragment {

    private DialogActivity mActivity;
    private NumberPicker mNumberPicker;
    private boolean mShowTimePicker = false;

    /**
     * Shorter form that leaves zero input disabled.
     */
    public static Bundle createBundle(String title, int min, int max, int selectedNumber, boolean showTimePickerDialog){
        return createBundle(title, min, max, selectedNumber, false, showTimePickerDialog);
    }

    public static Bundle createBundle(String title, int min, int max, int selectedNumber, boolean acceptZeroInput, boolean showTimePickerDialog) {
        Bundle bundle = new Bundle();
        // With no title, getTitle falls back to the R.string.select_color resource.
        if (title != null) {
            bundle.putString("title", title);
        }
        bundle.putInt("min_number", min);
        bundle.putInt("max_number", max);
        bundle.putInt("selected_number", selectedNumber);
        bundle.putBoolean("accept_zero_input", acceptZeroInput);
        bundle.putBoolean("time_picker_dialog", showTimePickerDialog);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (DialogActivity) getActivity();
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_number, container, false);

        mNumberPicker = (NumberPicker) view.findViewById(R.id.dialog_number);
        mNumberPicker.setMinMax(getArguments().getInt("min_number", -1), getArguments().getInt("max_number", -1));
        // After recreation the saved entry state is used instead of the original arguments, so a
        // changed number is kept. The range is still taken from the arguments, defaulting to -1.
        if (savedInstanceState != null) {
            mNumberPicker.restoreEntryState(savedInstanceState, "selected_number");
            mNumberPicker.acceptZeroInput(savedInstanceState.getBoolean("accept_zero_input", false));
            mShowTimePicker = savedInstanceState.getBoolean("time_picker_dialog", false);
        } else {
            mNumberPicker.setNumber(getArguments().getInt("selected_number", -1));
            mNumberPicker.acceptZeroInput(getArguments().getBoolean("accept_zero_input", false));
            mShowTimePicker = getArguments().getBoolean("time_picker_dialog", false);
        }

        return view;
    }

    @Override
    public String getTitle(Resources resources) {
        return getArguments().getString("title", resources.getString(R.string.select_color));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(false);
            }
        });
        // A cancel button appears only when this fragment is the activity's start fragment.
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

        outState.putBoolean("time_picker_dialog", mShowTimePicker);
        mNumberPicker.saveEntryState(outState, "selected_number");
        mNumberPicker.saveAcceptZeroState(outState, "accept_zero_input");
    }

    /**
     * Only the time picker's result (request 425) with RESULT_OK finishes the activity, passing on
     * its data with the picked number added. Other results leave the dialog open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 425) {
            if (resultCode == Activity.RESULT_OK) {
                data.putExtra("selected_number", mNumberPicker.getNumber());
                mActivity.finish(Activity.RESULT_OK, data);

            }
        }
    }

    /**
     * As start fragment, cancelling finishes with RESULT_CANCELED and no data. Otherwise
     * finish(true) returns RESULT_OK with the current number.
     */
    @Override
    public void callFinish() {
        if (mActivity.getStartFragment().equals(getTag())) {
            mActivity.finish(Activity.RESULT_CANCELED, null);
        } else {
            finish(true);
        }
    }

    public void finish(boolean cancelled) {
        // A cancelled call or a dialog without the time picker returns the number at once.
        // Otherwise the time picker replaces this fragment with tag "time", created with the
        // arguments 12 and 0.
        if (cancelled || !mShowTimePicker) {
            Intent recIntent = new Intent();
            recIntent.putExtra("selected_number", mNumberPicker.getNumber());
            mActivity.finish(Activity.RESULT_OK, recIntent);
        } else {
            TimePickerDialogFragment timePickerDialogFragment = new TimePickerDialogFragment();
            timePickerDialogFragment.setArguments(TimePickerDialogFragment.createBundle(getString(R.string.time_at_chosen_day), 12, 0));

            mActivity.changeFragment(timePickerDialogFragment, "time", 425);
        }

    }
}
