/*
 * Decides whether to show a rate-the-app prompt and handles the prompt's buttons. The public
 * showDialog applies a chain of checks in order and reads and writes counters through
 * SettingsHelper.Setup. If the checks pass, the private showDialog shows the fragment and records
 * the day and the show count. In the dialog, the positive button or a tap on the layout opens the
 * store link from StoreUtil and records a yes answer; the negative button only dismisses. Each of
 * these steps sends an analytics event through sendStatistics.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.welmerel.bizcal.BizCalApplication;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.dftsoft.fopz.app.R;

import java.util.Calendar;
import java.util.Locale;

public class RateUsDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Language codes in the form returned by Locale.getDefault().getLanguage(), which showDialog
     * compares against when one of these lists is passed as languages. An empty list excludes no
     * language.
     */
    public static final String[] LANGUAGES = new String[]{
    };

    public static final String[] LANGUAGES_2ND = new String[]{
        "zh", "ko", "nl", "ru", "tr"
    };

    private Activity mActivity;

    public RateUsDialogFragment() {
        // The back key can cancel the dialog; onCreateDialog separately blocks cancelling by a
        // touch outside.
        setCancelable(true);
    }

    public static boolean showDialog(Activity activity, int triedToShowLimit, int dialogCounter, boolean overwrite_clickedyes, String[] languages, long minAge, int minDays) {
        // check if activity is valid
        if (activity == null) {
            return false;
        }

        // check if rate us dialog is enabled
        if (!StoreUtil.showRateUsDialog()) {
            return false;
        }

        // check if max. dialogCounter shown
        if (SettingsHelper.Setup.getDialogRateUsShown(activity) > dialogCounter) {
            return false;
        }

        // check if "Yes" clicked before
        if (!overwrite_clickedyes && SettingsHelper.Setup.getDialogRateUsClickedYes(activity)) {
            return false;
        }

        // check if maximum tries reached
        int tries = SettingsHelper.Setup.getDialogRateUsTriedToShow(activity, Integer.toString(dialogCounter));
        // The try count is kept under a key built from dialogCounter. A limit of 100 or more skips
        // this check, and so does a stored count of -1; for example, limit 30 with a stored count
        // of 30 stops here.
        if (triedToShowLimit < 100 && tries == triedToShowLimit && tries != -1) {
            return false;
        }

        // check language
        String currentLanguage;
        // A null or empty languages array skips the language check.
        if (languages != null && languages.length > 0) {
            currentLanguage = Locale.getDefault().getLanguage();
            for (String language : languages) {
                if (language.equals(currentLanguage)) {
                    return false;
                }
            }
        }

        // check if minimum days are given
        int currentJulianDay = DateTimeUtil.getJulianDay(Calendar.getInstance());
        // Days are compared as Julian day numbers. For example, last shown on day 100, today day
        // 105 and minDays 7 gives 5 < 7, so nothing is shown.
        if (currentJulianDay - SettingsHelper.Setup.getLastDayRateUsDialogShown(activity) < minDays) {
            return false;
        }

        if (activity.getPackageManager() == null) {
            return false;
        }

        // check if huawei package exists and is installed long enough
        try {
            // A package that is not installed throws NameNotFoundException, which is handled
            // below. minAge is in milliseconds, because it is compared with
            // System.currentTimeMillis().
            PackageInfo info = activity.getPackageManager().getPackageInfo("com.welmerel.bizcal.huawei", 0);
            if (info != null) {
                if (info.firstInstallTime < System.currentTimeMillis() - minAge) {
                    // A limit of 100 or more shows the dialog without the random draw.
                    if (triedToShowLimit >= 100) {
                        return showDialog(activity);
                    }

                    // show with a probability of triedToShowLimit percent
                    double randomVal = Math.random() * 100d;
                    // The random value lies in [0, 100), so a limit of 30 shows the dialog about
                    // 30 percent of the time.
                    if (randomVal <= (double)triedToShowLimit) {
                        return showDialog(activity);
                    }

                    // A lost draw stores triedToShowLimit itself as the try count under this
                    // counter's key; the tries check above compares against that same limit.
                    SettingsHelper.Setup.setDialogRateUsTriedToShow(activity, triedToShowLimit, Integer.toString(dialogCounter));
                    return false;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Reached when the package is not installed: an event is sent and the method returns
            // false.
            sendStatistics(activity, "packageManager not found");
            LogUtil.logException(e);
        }

        return false;
    }

    private static boolean showDialog(Activity activity) {
        // Requires the application to be a BizCalApplication, and the cast below requires the
        // activity to be an AppCompatActivity.
        if(activity == null || !(activity.getApplication() instanceof BizCalApplication)) {
            return false;
        }
        // show it
        RateUsDialogFragment rateUsDialogFragment = new RateUsDialogFragment();
        rateUsDialogFragment.show(((AppCompatActivity) activity).getSupportFragmentManager(), "");

        // set day when shown
        SettingsHelper.Setup.setLastDayRateUsDialogShown(activity, DateTimeUtil.getJulianDay(Calendar.getInstance()));

        // increase counter
        SettingsHelper.Setup.addDialogRateUsShown(activity, 1);

        // Sent after the counter increase, so the event already carries the new count.
        sendStatistics(activity, "dialog shown");
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A touch outside does not dismiss the dialog, although the back key still can.
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        if (window != null) {
            // A window feature must be requested before the content is set, so it is requested
            // here while the dialog is being created.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.dialog_rateus, container, false);

        // click on root layout opens the store like button Yes
        layout.setOnClickListener(this);

        // set click listener of buttons
        layout.findViewById(R.id.dialog_negative_button).setOnClickListener(this);
        layout.findViewById(R.id.dialog_positive_button).setOnClickListener(this);

        return layout;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id != R.id.dialog_negative_button) { // includes button Yes and root layout
            if (id == R.id.dialog_positive_button) {
                // statistics event
                sendStatistics(mActivity, "button Yes");
            }

            // statistics event
            sendStatistics(mActivity, "huawei opened (incl. button Yes)");

            // intent launches huawei store
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(StoreUtil.getLinkToStore())));

            // set Yes clicked
            SettingsHelper.Setup.setDialogRateUsClickedYes(mActivity, true);

            // The yes flag stored above is checked by showDialog, which returns false when the
            // flag is set unless overwrite_clickedyes is true.
            dismiss();
        } else {
            // statistics event
            sendStatistics(mActivity, "button No");

            dismiss();
        }
    }

    private static void sendStatistics(Activity activity, String action) {
        // Nothing is sent unless the activity's application is a BizCalApplication and an action
        // is given.
        if(activity == null
                || activity.getApplication() == null
                || !(activity.getApplication() instanceof BizCalApplication)
                || action == null) {
            return;
        }
        String category = "RateUs Dialog";
        int count = SettingsHelper.Setup.getDialogRateUsShown(activity);
        // Counts above 1 are appended to both strings. For example, count 3 turns the action
        // "button No" into "button No: 3" and the category into "RateUs Dialog: 3".
        if (count > 1) {
            action += ": " + Integer.toString(count);
            category += ": " + Integer.toString(count);
        }
        BizCalApplication.sendEvent(activity, category, action, null, 1L);
    }

}
