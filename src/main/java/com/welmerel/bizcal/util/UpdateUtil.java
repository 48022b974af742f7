/*
 * Maps a feature string resource id to its activation: only the school-holidays calendar id opens
 * that dialog, and any other id does nothing.
 */
package com.welmerel.bizcal.util;

import android.app.Activity;

import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.SchoolHolidaysDialogFragment;
import com.dftsoft.fopz.app.R;

public abstract class UpdateUtil {

    public static void activateFeature(Activity activity, int featureResId) {
        if (featureResId == R.string.add_school_holidays_calendar) {
            DialogActivity.open(activity, 1441, SchoolHolidaysDialogFragment.class, SchoolHolidaysDialogFragment.createBundle(true));
        }
    }
}
