/*
 * Fixes this build's store behaviour as constants: store id 7, no store or pro links, no trial, no
 * rate-us dialog or push notifications, and ads always on. It also wraps Google Mobile Ads for
 * banners and interstitials. requestInterstitial creates a preloaded interstitial that reloads
 * itself after each close. showInterstitial later shows that same object, throttled through a
 * timestamp kept in SettingsHelper. The mediation setup hands GDPR consent to InMobi and AppLovin,
 * and updateConsentMediationSDks re-applies that consent before it re-initializes Mobile Ads.
 */
package com.welmerel.bizcal.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.misc.AdListenerCallback;
import com.welmerel.bizcal.ui.dialogs.AdvertOrProDialogFragment;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.dftsoft.fopz.app.R;
import com.google.ads.mediation.inmobi.InMobiConsent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.inmobi.sdk.InMobiSdk;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class StoreUtil {

    /**
     * The value getActiveStore reports for this build.
     */
    private static final int APP_STORE = 7;


    public static int getActiveStore() {
        return APP_STORE;
    }

    public static String getLinkToStore() {
        return "";
    }

    public static boolean showViewInStoreMenuItem() {
        return false;
    }

    public static String getLinkToProVersion() {
        return "";
    }

    public static boolean hasTrialPeriod() {
        return false;
    }

    public static long getDateWhenStartToShowAdsInMillis() {
        return 0;
    }

    /**
     * Returns false whatever context or forceNewCheck is, so this build never reports a trial; the
     * day and hour counters below likewise return -1 unconditionally.
     */
    public static boolean isInTrialPeriod(Context context, boolean forceNewCheck) {
        return false;
    }

    public static boolean isInSalePeriodOfTrial(Context context) {
        return false;
    }

    public static int getDaysLeftInTrialPeriod(Context context, boolean forceNewCheck) {
        return -1;
    }

    public static int getHoursLeftInTrialPeriod(Context context, boolean forceNewCheck) {
        return -1;
    }

    public static void showTrialPeriodDialog(final Activity activity) {}

    public static boolean isProOnlyFlavor() {
        return false;
    }

    public static boolean hideNotActivatedProFeatures() {
        return true;
    }

    public static boolean removeWeatherReport() {
        return true;
    }

    public static boolean useAlternativeUpdateNotes() {
        return true;
    }

    public static boolean showRateUsDialog() {
        return false;
    }

    public static void showTrialPeriodText(Activity activity, TextView title, LinearLayout proButton) {}

    public static boolean alwaysShowAds() {
        return true;
    }

    public static boolean showAdsOnTabletsIgnoreRemoteConfig() {
        return true;
    }

    /**
     * The ad is bound to the given activity and starts loading at once. The listener loads a fresh
     * ad on every close, so one returned object can be passed to showInterstitial repeatedly.
     */
    public static InterstitialAd requestInterstitial(final Activity activity) {
        final InterstitialAd interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                AdRequest adRequest2 = new AdRequest.Builder().build(); //only request a new ad, after the old ad has been shown/closed
                interstitialAd.loadAd(adRequest2);
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

        return interstitialAd;
    }

    public static boolean showInterstitialAds() {
        return true;
    }

    /**
     * The parameter is cast to InterstitialAd, so anything else throws ClassCastException. The ad
     * is shown only when AdvertOrProDialogFragment.showDialog returns false, the user agreed to
     * ads, an ad is loaded and the last showing is more than 10 minutes old.
     */
    public static void showInterstitial(Object _interstitial, Activity activity) {
        if (!AdvertOrProDialogFragment.showDialog(activity) && SettingsHelper.Setup.getUserAgreedToSeeAds(activity)) {
            InterstitialAd interstitial = (InterstitialAd) _interstitial;
            // 1000*60*10 = 600000 ms. If the last showing was at T, the next one may happen after
            // T+600000, and a stored 0 always passes.
            if (interstitial.isLoaded()
                    && SettingsHelper.InterstitialAds.getLastTimeInterstitialShown(activity) < (System.currentTimeMillis() - (1000 * 60 * 10)) /* 10 minutes hardcoded */) {
                interstitial.show();
                // The timestamp is written only after show(), so the throttle counts from an
                // actual display and not from a skipped attempt.
                SettingsHelper.InterstitialAds.setLastTimeInterstitialShown(activity, System.currentTimeMillis());
            }
        }
    }

    public static void initializeMobileAds(Activity activity) {
        // The app id comes from a string resource, so it can differ per build without code
        // changes.
        MobileAds.initialize(activity, activity.getResources().getString(R.string.admob_app_id));
        // ads play muted
        MobileAds.setAppVolume(0);
    }

    /**
     * A plain cast, which throws ClassCastException if the view is not an AdView.
     */
    public static AdView convertAdView(View view) {
        return (AdView) view;
    }

    public static AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Forwards only the load and load-failure events, with the error code, to the app callback.
     * All other AdListener events keep the base class's empty defaults.
     */
    public static AdListener getAdListener(final AdListenerCallback adListenerCallback) {
        return new AdListener(){
            @Override
            public void onAdLoaded() {
                adListenerCallback.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int error) {
                adListenerCallback.onAdFailedToLoad(error);
            }
        };
    }

    public static boolean showPushNotifications() {
        return false;
    }

    /**
     * Builds a consent object that marks GDPR consent as available with "gdpr" set to "1" and
     * passes it to InMobi init. A JSONException is only logged, and init still proceeds with
     * whatever keys were put.
     */
    public static void initializeMediationSDKs(Activity activity) {
        JSONObject consentObject = new JSONObject();
        try {
            consentObject.put("gdpr_consent_available", true);
            consentObject.put("gdpr", "1");
        } catch (JSONException e) {
            LogUtil.logException(e);
        }
        InMobiSdk.init(activity, activity.getString(R.string.inmobi_account_id), consentObject);

        // AppLovin is initialized first and its consent flag is set right after.
        AppLovinSdk.initializeSdk(activity);
        AppLovinPrivacySettings.setHasUserConsent(true, activity);
    }

    /**
     * Re-applies consent to InMobi and AppLovin, then runs initializeMobileAds again.
     * setInMobiConsent builds the same JSON as initializeMediationSDKs, so both must change
     * together if the consent values change.
     */
    public static void updateConsentMediationSDks(Activity activity) {
        setInMobiConsent(activity);
        AppLovinPrivacySettings.setHasUserConsent(true, activity);
        initializeMobileAds(activity);
    }

    private static void setInMobiConsent(Context context){
        JSONObject consentObject = new JSONObject();
        try {
            consentObject.put("gdpr_consent_available", true);
            consentObject.put("gdpr", "1");
        } catch (JSONException e) {
            LogUtil.logException(e);
        }
        InMobiConsent.updateGDPRConsent(consentObject);
    }
}
