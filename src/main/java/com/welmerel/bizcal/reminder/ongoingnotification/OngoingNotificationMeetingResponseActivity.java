/*
 * Opened with an Event in "item", this activity hands it to Util.emailAll, passing itself to
 * receive the result. When request 1125 returns OK, the two untouched values and the chosen
 * message are passed to Util.emailAllImpl and the activity closes. Without an event nothing is
 * started.
 */
package com.welmerel.bizcal.reminder.ongoingnotification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

public class OngoingNotificationMeetingResponseActivity extends Activity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Event e = getIntent().getParcelableExtra("item");
        if (e != null) {
            Util.emailAll(e, this, null, this, true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 1125 with RESULT_OK sends; any result of request 1125 finishes.
        if(requestCode == 1125 && resultCode == RESULT_OK) {
            String untouchedValue1 = data.getStringExtra("untouched_value_1");
            String untouchedValue2 = data.getStringExtra("untouched_value_2");
            String message = data.getStringExtra("title");
            // A missing title, or one equal to the own_message resource text, is sent as an empty
            // message, so that label text itself is never sent.
            if(message == null || message.equals(getString(R.string.own_message))){
                message = "";
            }

            Util.emailAllImpl(untouchedValue1, untouchedValue2, message, this);
            finish();
        } else if (requestCode == 1125) {
            finish();
        }
    }

}
