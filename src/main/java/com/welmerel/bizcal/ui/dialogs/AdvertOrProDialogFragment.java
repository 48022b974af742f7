/*
 * Asks a user who has not agreed to ads and has no feature set active either to accept ads or to
 * go pro, in a full-screen dialog. showDialog decides whether to show it and schedules
 * DialogActivity to host this fragment. onCreate builds the explanation text with its privacy link
 * once, and getContentView wires both buttons and the sale label to it. onResume closes the dialog
 * as soon as any pro feature is on, and callFinish ends with RESULT_OK.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.ui.GoProActivity;
import com.welmerel.bizcal.ui.sale.UserActivation;
import com.welmerel.bizcal.util.AdsUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

public class AdvertOrProDialogFragment extends BaseDialogFragment {

    private DialogActivity mActivity;
    private Spanned mSpannedHtmlUrl;


    /**
     * Returns false with no side effects in each of the three skip cases; true only means the
     * launch is scheduled, not that the dialog is visible yet. The launch runs 10 ms later on a
     * Handler tied to the calling thread's Looper, so the caller needs a thread that has one, such
     * as the main thread.
     */
    public static boolean showDialog(final Activity activity) {
        if (SettingsHelper.Setup.getUserAgreedToSeeAds(activity)) {
            return false;
        }

        if (ProUtil.getCurrentFeatureSet(activity, activity, null, false) != 0) {
            return false;
        }

        if (!SettingsHelper.Setup.getShowAds(activity)) {
            return false;
        }

        new Handler().postDelayed(new Runnable() {
                                      @Override
                                      public void run() {
                                          Bundle bundle = new Bundle();

                                          Intent intent = DialogActivity.getIntent(activity, AdvertOrProDialogFragment.class, bundle);
                                          intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                          activity.startActivity(intent);
                                      }
                                  }, 10);

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host is taken to be DialogActivity, which showDialog launches. When no activity is
        // attached, mSpannedHtmlUrl stays null, and getContentView later sets a null text.
        mActivity = (DialogActivity) getActivity();

        if (mActivity != null) {
            mActivity.disableBackPress();
            mActivity.setTheme(R.style.Theme_BizCal);

            String explainUsefulAds = mActivity.getString(AdsUtil.appInstalledAfterAdTargetDate(mActivity)
                    ? R.string.advert_or_pro_text_personalizing_ads : R.string.advert_or_pro_text_personalizing_ads_old_users);
            String linkingToFormingAnURLVisuallyInTheStyleOfALink = explainUsefulAds + " <b><a href=\"" + "http://files.example/privacy_policy.html" + "\">" + mActivity.getString(R.string.go_to_privacy_policy) + "</a></b>";

            // Html.fromHtml with a mode flag exists from API 24 (N). Older devices use the
            // one-argument form, which parses like FROM_HTML_MODE_LEGACY.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mSpannedHtmlUrl = Html.fromHtml(linkingToFormingAnURLVisuallyInTheStyleOfALink, Html.FROM_HTML_MODE_LEGACY);
            }

            else {
                mSpannedHtmlUrl = Html.fromHtml(linkingToFormingAnURLVisuallyInTheStyleOfALink);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Clears the background of the base layout's dialog_content container and hides the
        // inherited toolbar, so only the advert layout shows; getTitle returning null goes with
        // the hidden toolbar.
        if (view != null) {
            ((ViewGroup) view.findViewById(R.id.dialog_content)).setBackground(null);
        }

        if (mToolbar != null) {
            mToolbar.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_advert_or_pro, container, false);

        Button goProButton = (Button) view.findViewById(R.id.advert_or_pro_dialog_fab_go_pro);
        TextView goProTxt = (TextView) view.findViewById(R.id.advert_or_pro_dialog_text_four);

        goProButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(GoProActivity.getLaunchIntent(mActivity));
            }
        });

        view.findViewById(R.id.advert_or_pro_dialog_fab_i_aggree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Consent is stored first and then passed on to the mediation SDKs. When
                // interstitials are used, their last-shown time is set to now, so later
                // interstitial timing counts from this moment.
                SettingsHelper.Setup.setUserAgreedToSeeAds(mActivity, true);
                StoreUtil.updateConsentMediationSDks(mActivity);
                if (StoreUtil.showInterstitialAds()) {
                    SettingsHelper.InterstitialAds.setLastTimeInterstitialShown(mActivity, System.currentTimeMillis());
                }
                callFinish();
            }
        });


        if (!AdsUtil.appInstalledAfterAdTargetDate(mActivity)) {
            TextView showingAdsText = (TextView) view.findViewById(R.id.advert_or_pro_dialog_text_one);
            showingAdsText.setText(R.string.advert_or_pro_text_showing_adds_old_users);
        }

        TextView linkedToFormingAnURLVisuallyInTheStyleOfALink = (TextView) view.findViewById(R.id.advert_or_pro_dialog_text_three);
        Util.addLinkMovementMethod(linkedToFormingAnURLVisuallyInTheStyleOfALink);
        linkedToFormingAnURLVisuallyInTheStyleOfALink.setText(mSpannedHtmlUrl);

        // With ads always shown, the pro text keeps its space (INVISIBLE) while the button
        // collapses (GONE). Otherwise an active sale relabels the button with its discount; for
        // example, a percent of 30 is formatted into sale_dialog_price_short.
        if (StoreUtil.alwaysShowAds()) {
            goProTxt.setVisibility(View.INVISIBLE);
            goProButton.setVisibility(View.GONE);

        } else if (UserActivation.getInstance(mActivity, false).isSaleActive()) {
            int percent = UserActivation.getInstance(mActivity, false).getPriceInPercent();
            goProButton.setText(mActivity.getString(R.string.sale_dialog_price_short, percent));
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (ProUtil.isAnyProFeatureEnabled()) {
            callFinish();
        }
    }

    @Override
    public void callFinish() {
        // Both closing paths, consent and pro detected in onResume, report RESULT_OK with no data.
        mActivity.finish(Activity.RESULT_OK, null);
    }

    @Override
    public String getTitle(Resources resources) {
        return null;
    }
}
