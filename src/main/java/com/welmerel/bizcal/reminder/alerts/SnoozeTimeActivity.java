/*
 * Lets the user pick an individual snooze time for the alerts passed in "items", then snoozes all
 * of them with that choice and closes.
 */
package com.welmerel.bizcal.reminder.alerts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welmerel.bizcal.data.model.BaseAlert;

import java.util.ArrayList;

public class SnoozeTimeActivity extends Activity {

    private ArrayList<BaseAlert> alerts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        alerts = getIntent().getParcelableArrayListExtra("items");

        long multiDayMillis = 0;

        // The largest multi-day original begin among alerts that have an alert item is passed to
        // the picker. With no alerts, or none with an item, it stays 0.
        if (alerts != null && alerts.size() > 0) {
            for (BaseAlert alert : alerts) {
                if (alert.getAlertItem() != null && alert.getAlertItem().getMultiDayOriginalBegin() > multiDayMillis)
                    multiDayMillis = alert.getAlertItem().getMultiDayOriginalBegin();
            }
        }
        AlertUtils.showIndividualSnoozeTimeSelection(this, null, multiDayMillis);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code is accepted. A missing snoozeMinutes arrives as -1 and snoozeType as 0.
        // The activity finishes whether or not a time was chosen.
        if (resultCode == RESULT_OK) {
            int minutes = data.getIntExtra("snoozeMinutes", -1);
            int snoozeType = data.getIntExtra("snoozeType", 0);
            AlertUtils.snoozeWithIndividualTime(alerts, minutes, snoozeType, false, this);
        }
        finish();
    }
}
