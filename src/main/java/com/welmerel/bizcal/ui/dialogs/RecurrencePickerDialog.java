/*
 * Hosts a RecurrencePicker view in a dialog for editing a repetition rule. createBundle packs the
 * start time, the time zone, the existing rule and three flags, and getContentView builds and
 * initializes the picker from those arguments. OK returns the picker's rule and its
 * completion-date flag to the DialogActivity; Cancel returns a cancelled result. When the picker
 * asks for an end date, a DatePickerDialogFragment is swapped in under request code 33. The picked
 * date is fed back into the picker through onActivityResult.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.calendar.recurrencepicker.RecurrencePicker;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.dftsoft.fopz.app.R;

import java.util.Calendar;

public class RecurrencePickerDialog extends BaseDialogFragment implements RecurrencePicker.OnShowDatePickerListener {

    private RecurrencePicker mRecurrencePicker;

    /**
     * This class keeps its own DialogActivity reference, set in onCreate and used by every result
     * call and fragment change here.
     */
    private DialogActivity mActivity;

    /**
     * Creates a bundle for recurrence picker intent
     * @param startTime start time as milliseconds time
     * @param timeZone time zone of start time
     * @param rule existing repeating rule, may be null
     *
     * @return Intent.getExtra() of an intent of RecurrencePickerDialog
     */
    public static Bundle createBundle(long startTime, String timeZone, String rule, boolean repeatForEver, boolean isTask, boolean isUseCompletionDate) {
        // The keys must match the reads in getContentView; a null rule is stored as null.
        Bundle bundle = new Bundle();
        bundle.putLong("starttime", startTime);
        bundle.putString("timezone", timeZone);
        bundle.putString("rrule", rule);
        bundle.putBoolean("repeat_forever", repeatForEver);
        bundle.putBoolean("is_task", isTask);
        bundle.putBoolean("is_use_completion_date", isUseCompletionDate);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = (DialogActivity) getActivity();

        setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callFinish();
            }
        });
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needs the arguments from createBundle to be set, because every picker setting is read
        // from them here.
        mRecurrencePicker = new RecurrencePicker(mActivity, Settings.Themecolor.getTheme(mActivity), getArguments().getBoolean("is_task"), getArguments().getBoolean("is_use_completion_date"));
        mRecurrencePicker.init(getArguments().getLong("starttime"), getArguments().getString("timezone"), getArguments().getString("rrule"), getArguments().getBoolean("repeat_forever"));
        mRecurrencePicker.setOnShowDatePickerListener(this);
        return mRecurrencePicker;
    }

    @Override
    public String getTitle(Resources resources) {
        return resources.getString(R.string.repetition);
    }

    @Override
    public void callFinish() {
        mActivity.finish(Activity.RESULT_CANCELED , null);
    }

    public void finish() {
        Intent finishData = new Intent();
        // The rule and the completion-date flag are always returned; repeat_forever is added only
        // when the rule is non-empty.
        finishData.putExtra("rrule", mRecurrencePicker.getRrule());
        finishData.putExtra("repeat_from_completion_date", mRecurrencePicker.getRepeatFromCompletionDate());

        if (mRecurrencePicker.getRrule() != null && mRecurrencePicker.getRrule().length() > 0) {
            // A rule with an UNTIL part gives false. For example, "FREQ=WEEKLY;UNTIL=..." gives
            // false and "FREQ=DAILY" gives true.
            finishData.putExtra("repeat_forever", !mRecurrencePicker.getRrule().contains("UNTIL"));
        }

        mActivity.finish(Activity.RESULT_OK, finishData);
    }

    @Override
    public void onShowDatePicker(int year, int month, int day) {
        Calendar tmp = Calendar.getInstance();
        // Only year, month and day are set; the time of day stays at the current time.
        tmp.set(year, month, day);

        Bundle bundle = DatePickerDialogFragment.createBundle(tmp.getTimeInMillis(), getResources().getColor(R.color.month_bg_active), false, null);
        DatePickerDialogFragment datePickerDialogFragment = new DatePickerDialogFragment();
        datePickerDialogFragment.setArguments(bundle);
        // Request code 33 ties this date picker to the case that onActivityResult handles.
        mActivity.changeFragment(datePickerDialogFragment, "datepicker", 33);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 33:
                if (resultCode == Activity.RESULT_OK) {
                    Calendar tmp = Calendar.getInstance();
                    // The picked date comes back as "start_time" in milliseconds, and a missing
                    // extra gives 0, the epoch start. Only the year, month and day reach the
                    // picker.
                    tmp.setTimeInMillis(data.getLongExtra("start_time", 0));
                    mRecurrencePicker.setEndDate(tmp.get(Calendar.YEAR), tmp.get(Calendar.MONTH), tmp.get(Calendar.DAY_OF_MONTH));
                }
                break;
            default:
                // Other request codes go to the base class.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
