package com.welmerel.bizcal.data.birthday;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the daily birthday refresh alarm (BirthdayUtil.setUpdateBirthdaysAlarm): reads the
 * contacts' birthdays again through UpdateBirthdaysJobService.
 */
public class UpdateBirthdaysReceiver extends BroadcastReceiver {

    private static final String EXTRA_REPEATING_CALL = "key_birthday_receiver_repeating_call";

    /**
     * @param repeatingCall true for the repeating alarm, whose runs are skipped while the last
     *                      sync is less than five minutes old
     */
    public static Intent getIntent(Context context, boolean repeatingCall) {
        Intent intent = new Intent(context, UpdateBirthdaysReceiver.class);
        intent.putExtra(EXTRA_REPEATING_CALL, repeatingCall);
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getBooleanExtra(EXTRA_REPEATING_CALL, false)) {
            UpdateBirthdaysJobService.enqueueWorkRepeatingCall(context);
        } else {
            UpdateBirthdaysJobService.enqueueWork(context, false);
        }
    }
}
