/*
 * Shows a radial time picker as a dialog and returns the chosen time to the hosting
 * DialogActivity. The initial hours and minutes come from the arguments, with the system 24-hour
 * setting and the app theme. Picking a time ends the activity with RESULT_OK and "hours" and
 * "minutes" extras. Aborting ends it with RESULT_CANCELED. When the "allday" flag is set, a
 * toolbar menu adds an all-day choice that returns RESULT_OK with only an "allday" extra.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePicker;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.dftsoft.fopz.app.R;

public class TimePickerDialogFragment extends BaseDialogFragment implements TimePicker.OnTimeSetListener {

    /**
     * Set in onCreate from the host activity; the cast fails if the host is not a DialogActivity.
     */
    private DialogActivity mActivity;

    public static Bundle createBundle(String title, int hours, int minutes) {
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putInt("hours", hours);
        b.putInt("minutes", minutes);
        return b;
    }

    /**
     * Only this overload sets the "allday" flag that inflateMenu checks; the shorter one leaves it
     * absent, which reads as false.
     */
    public static Bundle createBundle(String title, int hours, int minutes, boolean isAllday) {
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putInt("hours", hours);
        b.putInt("minutes", minutes);
        b.putBoolean("allday", isAllday);
        return b;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (DialogActivity) getActivity();
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Get arguments
        int hours = getArguments().getInt("hours");
        int minutes = getArguments().getInt("minutes");

        TimePicker picker = new TimePicker(mActivity);
        picker.initialize(this, hours, minutes, DateFormat.is24HourFormat(mActivity), Settings.Themecolor.getTheme(mActivity));
        return picker;
    }

    @Override
    public String getTitle(Resources res) {
        return getArguments().getString("title");
    }

    @Override
    public void callFinish() {
        mActivity.finish(Activity.RESULT_CANCELED, null);
    }

    public void finish(int hours, int minutes) {
        // Build return intent
        Intent intent = new Intent();
        intent.putExtra("hours", hours);
        intent.putExtra("minutes", minutes);
        mActivity.finish(Activity.RESULT_OK, intent);
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
        finish(hourOfDay, minute);
    }

    @Override
    public void onAbort() {
        callFinish();
    }

    @Override
    public void inflateMenu(Toolbar toolbar) {
        // The all-day menu is shown only when the caller asked for it through the four-argument
        // createBundle.
        if (getArguments().getBoolean("allday", false)) {
            toolbar.inflateMenu(R.menu.dialog_timepicker);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The all-day result carries the string "allday" and no time extras, so the receiver has
        // to check for that extra before reading hours and minutes.
        if (item.getItemId() == R.id.timepicker_allday) {
            Intent intent = new Intent();
            intent.putExtra("allday", "allday");
            mActivity.finish(Activity.RESULT_OK, intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
