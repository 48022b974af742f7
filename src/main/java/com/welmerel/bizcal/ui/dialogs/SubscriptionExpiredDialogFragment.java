/*
 * Shows a full-screen dialog, with no toolbar and back press disabled, when a stored flag says a
 * subscription expired. It offers the store, the pro screen or a switch to the free version. On
 * every resume it checks billing, and if a qualifying purchase is found it clears the flag and
 * closes. Choosing the free version clears the pro flags and, unless a separate pro app package is
 * installed, resets pro-only settings to their defaults.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.inappbilling.InAppBilling;
import com.welmerel.bizcal.inappbilling.InAppBillingSetupCompletedListener;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.ui.GoProActivity;
import com.welmerel.bizcal.util.ProUtil;
import com.dftsoft.fopz.app.R;

public class SubscriptionExpiredDialogFragment extends BaseDialogFragment {

    /**
     * Held as DialogActivity so disableBackPress and the result-based finish can be called.
     */
    private DialogActivity mActivity;

    /**
     * Returns false and starts nothing when the flag is off. SINGLE_TOP avoids stacking a second
     * copy if the dialog is already on top.
     */
    public static boolean showDialog(Activity activity) {
        if (!SettingsHelper.ProStatus.getShowSubscriptionExpiredDialog(activity)) {
            return false;
        }

        Intent intent = DialogActivity.getIntent(activity, SubscriptionExpiredDialogFragment.class, new Bundle());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = (DialogActivity) getActivity();
        if (mActivity != null) {
            // With back disabled, the dialog only closes through the free-version button or a
            // detected purchase.
            mActivity.disableBackPress();
            mActivity.setTheme(R.style.Theme_BizCal);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        if (root != null) {
            ViewGroup dialogContent = (ViewGroup) root.findViewById(R.id.dialog_content);
            // Removes the dialog content background and hides the toolbar, so the layout fills the
            // screen without a title bar, matching the null title.
            dialogContent.setBackground(null);
        }
        if (mToolbar != null) {
            mToolbar.setVisibility(View.GONE);
        }
        return root;
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_subscription_expired, container, false);

        Button playStore = (Button) root.findViewById(R.id.subscription_expired_play_store);
        playStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com")));
            }
        });

        Button proScreen = (Button) root.findViewById(R.id.subscription_expired_pro_screen);
        proScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(GoProActivity.getLaunchIntent(mActivity));
            }
        });

        Button freeVersion = (Button) root.findViewById(R.id.subscription_expired_free);
        freeVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsHelper.ProStatus.setPremiumAllFeaturesActive(mActivity, false);
                SettingsHelper.ProStatus.setShowSubscriptionExpiredDialog(mActivity, false);
                SettingsHelper.ProStatus.setCompleteProStatus(mActivity, false);
                // Pro-only settings are kept when the separate pro app is installed. Otherwise
                // resetProStatus reverts them.
                if (!ProUtil.isProAppInstalled(mActivity, "mikado.bizcalpro")) {
                    resetProStatus();
                }
                callFinish();
            }
        });

        return root;
    }

    @Override
    public String getTitle(Resources resources) {
        return null;
    }

    @Override
    public void callFinish() {
        // Every exit reports RESULT_OK, whether the user chose the free version or a purchase was
        // detected.
        mActivity.finish(Activity.RESULT_OK, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so coming back from the store or the pro screen rechecks purchases
        // without extra wiring.
        checkForProPurchase();
    }

    private void checkForProPurchase() {
        final InAppBilling billing = new InAppBilling(mActivity);
        // The check runs only after billing setup completes, in the setup callback, because
        // purchases have to be refreshed before they are queried.
        billing.setupInAppBilling(new InAppBillingSetupCompletedListener() {
            @Override
            public void onInAppBillingSetupCompleted() {
                billing.refreshPurchases();
                String skuPremiumAllFeatures = billing.getItemSkuForPremiumAllFeatures();
                // A null SKU counts as not purchased, so only the full pro package check can close
                // the dialog in that case.
                boolean allFeaturesPurchased = skuPremiumAllFeatures != null && billing.itemPurchased(skuPremiumAllFeatures);
                if (ProUtil.fullProPackagePurchased(billing, false, true, mActivity) || allFeaturesPurchased) {
                    SettingsHelper.ProStatus.setShowSubscriptionExpiredDialog(mActivity, false);
                    callFinish();
                }
            }
        });
    }

    /**
     * Puts reminder, weather, theme, font-size and agenda settings back to fixed default values.
     */
    private void resetProStatus() {
        // reset unlocked settings
        Settings.ReminderGeneral.setVibrationLength(mActivity, 0);
        Settings.ReminderGeneral.setRepeatSound(mActivity, 0);
        Settings.ReminderGeneral.setRepeatSoundMax(mActivity, 1);
        Settings.ReminderSnooze.setSnoozeIndividual(mActivity, 0);
        Settings.ReminderOngoing.setUseAppCalendars(mActivity, 0);
        Settings.ReminderOngoing.setUseAppTasklists(mActivity, 0);
        Settings.Month.setMonthShowWeather(mActivity, false);
        Settings.Agenda.setAgendaShowWeather(mActivity, false);


        // Each block below is reset only when ProUtil reports that feature id as disabled, so
        // features that are still enabled keep their settings.
        if (!ProUtil.isFeatureEnabled(mActivity, mActivity, 4)) {
            Settings.Month.setMonthShowEventTime(mActivity, false);
        }
        if (!ProUtil.isFeatureEnabled(mActivity, mActivity, 2)) {
            Settings.Ui.setTasksShowOverdueToday(mActivity, false);
        }
        if (!ProUtil.isFeatureEnabled(mActivity, mActivity, 1)) {
            Settings.Themecolor.setTheme(mActivity, 0);
            Settings.Themecolor.setTodayColorDark(mActivity, 0xFF333333);
            Settings.Themecolor.setMondayColorDark(mActivity, 0xFF202020);
            Settings.Themecolor.setTuesdayColorDark(mActivity, 0xFF202020);
            Settings.Themecolor.setWednesdayColorDark(mActivity, 0xFF202020);
            Settings.Themecolor.setThursdayColorDark(mActivity, 0xFF202020);
            Settings.Themecolor.setFridayColorDark(mActivity, 0xFF202020);
            Settings.Themecolor.setSaturdayColorDark(mActivity, 0xFF202020);
            Settings.Themecolor.setSundayColorDark(mActivity, 0xFF202020);

            Settings.UiFontsize.setFontMonthText(mActivity, 100);
            Settings.UiFontsize.setFontMonthNumbers(mActivity, 100);
            Settings.UiFontsize.setFontMonthText(mActivity, 100);
            Settings.UiFontsize.setFontMonthPopup(mActivity, 100);
            Settings.UiFontsize.setFontMonthWeekNumbers(mActivity, 100);
            Settings.UiFontsize.setFontWeekTime(mActivity, 100);
            Settings.UiFontsize.setFontWeekTitle(mActivity, 100);
            Settings.UiFontsize.setFontWeekLocation(mActivity, 100);
            Settings.UiFontsize.setFontAgendaTitle(mActivity, 100);
            Settings.UiFontsize.setFontAgendaExtra(mActivity, 100);
            Settings.UiFontsize.setFontEventCalendar(mActivity, 100);
            Settings.UiFontsize.setFontEventTitle(mActivity, 100);
            Settings.UiFontsize.setFontEventDate(mActivity, 100);
            Settings.UiFontsize.setFontEventZoneRepeat(mActivity, 100);
            Settings.UiFontsize.setFontEventLocation(mActivity, 100);
            Settings.UiFontsize.setFontEventDescription(mActivity, 100);

            Settings.Agenda.setAgendaColorBoxLayout(mActivity, 2);
            Settings.Agenda.setAgendaColorBoxSize(mActivity, 2);
            Settings.Agenda.setAgendaColorizeEventTitle(mActivity, false);
        }
    }
}
