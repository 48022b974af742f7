/*
 * Shows two panels, bright and classic, that both preview the device's calendar colors through
 * CalendarColorsView, each with a radio button. The radio buttons start from the stored calendar
 * color theme flag. Tapping a panel moves the check to that panel and saves the flag, which is
 * true when the dark/classic button is checked. getCalendarColors reads every calendar row from
 * the calendar provider so that both previews get the same color array.
 */
package com.welmerel.bizcal.ui.settings;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.welmerel.bizcal.view.CalendarColorsView;
import com.dftsoft.fopz.app.R;

public class CalendarColorsFragment extends BasePreferenceFragment implements View.OnClickListener {
    private Activity mActivity;
    private RadioButton mDarkColorsRb;
    private RadioButton mBrightColorsRb;
    private LinearLayout mDarkColors;
    private LinearLayout mBrightColors;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Kept before onCreateView runs, because getCalendarColors and the theme lookup both use
        // mActivity.
        mActivity = getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_onboarding_calendar_colors, container, false);

        int[] calendarColors = getCalendarColors();

        mBrightColors = (LinearLayout) rootView.findViewById(R.id.onboarding_calendar_colors_bright);
        mDarkColors = (LinearLayout) rootView.findViewById(R.id.onboarding_calendar_colors_dark);

        CalendarColorsView colorView = (CalendarColorsView) mBrightColors.findViewById(R.id.calendar_color_view);
        // The same view class draws both previews; the flag passed to setCalendarColorStyle (true
        // here, false for the dark panel) is the only difference between them.
        colorView.setCalendarColorStyle(true);
        colorView.initCalendarColors(calendarColors);
        colorView.initView();

        colorView = (CalendarColorsView) mDarkColors.findViewById(R.id.calendar_color_view);
        colorView.setCalendarColorStyle(false);
        colorView.initCalendarColors(calendarColors);
        colorView.initView();

        TextView title1 = (TextView) mBrightColors.findViewById(R.id.onboarding_calendar_colors_title);
        TextView hint1 = (TextView) mBrightColors.findViewById(R.id.onboarding_calendar_colors_hint);
        TextView title2 = (TextView) mDarkColors.findViewById(R.id.onboarding_calendar_colors_title);
        TextView hint2 = (TextView) mDarkColors.findViewById(R.id.onboarding_calendar_colors_hint);

        mBrightColorsRb = (RadioButton) mBrightColors.findViewById(R.id.onboarding_calendar_colors_rb);
        mDarkColorsRb = (RadioButton) mDarkColors.findViewById(R.id.onboarding_calendar_colors_rb);

        title1.setText(getString(R.string.onboarding_calendar_colors_bright_colors));
        hint1.setText(getString(R.string.onboarding_calendar_colors_bright_colors_hint));
        title2.setText(getString(R.string.onboarding_calendar_colors_classic_colors));
        hint2.setText(getString(R.string.onboarding_calendar_colors_classic_colors_hint));

        // A stored value of true selects the dark/classic panel, and false selects the bright one,
        // the same meaning that onClick writes back.
        if(SettingsHelper.UiCalendarColors.getCalendarColorTheme(mActivity)) {
            mDarkColorsRb.setChecked(true);
            mBrightColorsRb.setChecked(false);
        } else {
            mDarkColorsRb.setChecked(false);
            mBrightColorsRb.setChecked(true);
        }

        mBrightColors.setOnClickListener(this);
        mDarkColors.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        //change value
        if(v.getId() == mBrightColors.getId()) {
            mBrightColorsRb.setChecked(true);
            mDarkColorsRb.setChecked(false);
        } else if(v.getId() == mDarkColors.getId()) {
            mBrightColorsRb.setChecked(false);
            mDarkColorsRb.setChecked(true);
        }

        // Runs for any click, so a view whose id matches neither panel leaves the buttons as they
        // are and saves the current state again.
        SettingsHelper.UiCalendarColors.setCalendarColorTheme(mActivity, mDarkColorsRb.isChecked());
    }

    private int[] getCalendarColors() {
        Cursor cursor = mActivity.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, null, null, null, null);
        int[] calendarColors;

        // Without a cursor or without calendars, the previews get one holo_orange_light color so
        // the array is never empty.
        if(cursor == null || cursor.getCount() == 0) {
            calendarColors = new int[1];
            calendarColors[0] = mActivity.getResources().getColor(android.R.color.holo_orange_light);
            if(cursor != null) {
                cursor.close();
            }
        } else {
            // Moving to position -1 places the cursor before the first row, so the moveToNext loop
            // visits every row from the start.
            cursor.moveToPosition(-1);
            calendarColors = new int[cursor.getCount()];
            int i = 0;

            int alphaColumn = cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_COLOR);
            while(cursor.moveToNext()) {
                // A color with zero alpha would draw invisibly, so it is made opaque; e.g.
                // 0x00FF0000 becomes 0xFFFF0000 while keeping its red, green and blue.
                if(Color.alpha(cursor.getInt(alphaColumn)) == 0) {
                    calendarColors[i] = Color.argb(255, Color.red(cursor.getInt(alphaColumn)), Color.green(cursor.getInt(alphaColumn)), Color.blue(cursor.getInt(alphaColumn)));
                } else {
                    calendarColors[i] = cursor.getInt(alphaColumn);
                }
                i++;
            }
            cursor.close();
        }

        return calendarColors;
    }
}
