/*
 * Shows the upgrade screen that lists purchasable feature packages as cards, together with a sale
 * or trial banner and a no-connection warning. onCreateView inflates the layout and binds the
 * annotated view fields. onActivityCreated then fills the banner, and either calls init at once or
 * leaves an indeterminate progress bar running. init reads the trial state, the activity's in-app
 * billing object and the enabled features to choose which cards, texts and warning are visible,
 * and gives each shown card its item id, the billing object and this fragment as details listener.
 * onActivityResult records a successful purchase and relabels the matching card.
 */
package com.welmerel.bizcal.ui.content.profragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.inappbilling.BaseInAppBilling;
import com.welmerel.bizcal.ui.sale.UserActivation;
import com.welmerel.bizcal.util.AdsUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.view.SaleBatchTextView;
import com.welmerel.bizcal.view.component.ProFeatureCard;
import com.dftsoft.fopz.app.R;

/**
 * Implements the card details callback, so every card handed this fragment in setItem can open a
 * details screen through the host activity.
 */
public class GoProFragment extends BaseGoProFragment implements ProFeatureCard.ProPackageShowDetailsListener {

    /**
     * Each annotated field is filled by ButterKnife.bind in onCreateView and stays null until
     * then, so none of them may be touched earlier.
     */
    @BindView(R.id.go_pro_card_package_full)
    ProFeatureCard mCardPackageFull;
    @BindView(R.id.go_pro_card_package_full_support)
    ProFeatureCard mCardPackageFullSupport;
    @BindView(R.id.go_pro_card_package_theme_widgets)
    ProFeatureCard mCardPackageThemeWidgets;
    @BindView(R.id.go_pro_card_package_tasks)
    ProFeatureCard mCardPackageTasks;
    @BindView(R.id.go_pro_card_package_create_manipulate)
    ProFeatureCard mCardPackageCreateManipulate;
    @BindView(R.id.go_pro_introduction_full)
    TextView mIntroductionFull;
    @BindView(R.id.go_pro_introduction_packages)
    TextView mIntroductionPackages;
    @BindView(R.id.go_pro_warning_no_connection)
    TextView mWarningNoConnection;
    @BindView(R.id.go_pro_sale_layout)
    FrameLayout mSaleLayout;
    @BindView(R.id.go_pro_sale_text)
    TextView mSaleText;
    @BindView(R.id.go_pro_sale_image)
    SaleBatchTextView mSaleImage;
    @BindView(R.id.go_pro_progress_bar)
    ProgressBar mProgressBar;
    @BindView(R.id.go_pro_trial_layout)
    LinearLayout mTrialLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_go_pro, container, false);
        // Binding has to happen here because onActivityCreated reads these fields straight away.
        ButterKnife.bind(this, view);
        return view;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both introduction headings are drawn with the medium font loaded from the app's assets.
        mIntroductionFull.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "Roboto-Medium.ttf"));
        mIntroductionPackages.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "Roboto-Medium.ttf"));

        // Users who still see ads get an introduction that mentions ads; the trial-sale branch
        // below can replace this text again.
        if (AdsUtil.showAdsForUser(mActivity)) {
            mIntroductionFull.setText(R.string.go_pro_introduction_full_ads);
        }

        // During the sale period of the trial the banner counts down in days, or in hours once the
        // day count is 0. For example, 0 days and 5 hours left gives the hours headline filled
        // with 5.
        if (StoreUtil.isInSalePeriodOfTrial(mActivity)) {
            // trialperiod will be used

            mSaleLayout.setVisibility(View.VISIBLE);

            int daysLeftInTrialPeriod = StoreUtil.getDaysLeftInTrialPeriod(mActivity, true);

            if (daysLeftInTrialPeriod == 0) {
                int hoursLeftInTrialPeriod = StoreUtil.getHoursLeftInTrialPeriod(mActivity, true);

                mSaleText.setText(getString(R.string.go_pro_trial_sale_headline_hours_left, hoursLeftInTrialPeriod));
            } else {
                mSaleText.setText(getString(R.string.go_pro_trial_sale_headline_days_left, daysLeftInTrialPeriod));
            }

            // In the trial sale the badge always reads a fixed 30%, not the percentage
            // UserActivation gives in the other branch.
            mSaleImage.setText("30%");

            // This replaces the ad-user introduction set above, so the trial-sale text wins when
            // both conditions hold.
            mIntroductionFull.setText(getString(R.string.go_pro_trial_sale));
        } else {
            // Sale
            int priceInPercent = UserActivation.getInstance(mActivity, false).getPriceInPercent();

            // Outside the trial sale, the headline and the badge both use the UserActivation
            // percentage; for example 25 gives a badge reading 25%. This branch leaves the
            // banner's visibility to the layout and to init.
            String saleText = mActivity.getString(R.string.sale_dialog_price_long, priceInPercent);
            mSaleText.setText(saleText);
            mSaleImage.setText(priceInPercent + "%");
        }

        // init right away when setup is completed or the trial period is running, otherwise keep the progress bar spinning
        boolean showInformationForUserIfFinished = getArguments() != null && getArguments().getBoolean("setup_completed") || StoreUtil.isInTrialPeriod(mActivity, false);

        // The flag groups as (setup_completed argument true) OR trial running, so a missing
        // arguments bundle still shows the content during the trial. Otherwise the bar keeps
        // spinning until init is called.
        if (showInformationForUserIfFinished) {
            init();
        } else {
            mProgressBar.setIndeterminate(true);
        }
    }

    /**
     * Public and may be called after onActivityCreated. It returns early while the fragment is not
     * attached, because getString needs an attached fragment.
     */
    public void init() {
        if (isAdded() == false)
            return;

        // The spinner is hidden as soon as the content is decided.
        mProgressBar.setVisibility(View.GONE);

        // During the trial the package cards are not configured at all; only the full card is
        // hidden and the trial text is shown.
        if (StoreUtil.isInTrialPeriod(mActivity, false)) {
            showTrialPeriodText();
        } else {

            BaseInAppBilling billing = mActivity.getInAppBilling();

            // When the last billing query failed and pro status is not forced, the warning
            // replaces the sale banner. Its wording depends on whether any pro feature is already
            // enabled.
            if (!billing.getLastQuerySuccessful() && !SettingsHelper.ProStatus.getForceProStatus(mActivity)) {
                if (ProUtil.isAnyProFeatureEnabled()) {
                    mWarningNoConnection.setText(getString(R.string.go_pro_no_connection_warning_pro_users));
                } else {
                    mWarningNoConnection.setText(getString(R.string.go_pro_no_connection_warning_free_users));
                }

                // show only warning and no sale badge
                mSaleLayout.setVisibility(View.GONE);
                mWarningNoConnection.setVisibility(View.VISIBLE);
            } else {
                // Groups as (sale active AND feature 7 not enabled) OR trial sale period, so
                // within this branch the banner always shows during the trial sale period.
                if (UserActivation.getInstance(mActivity, false).isSaleActive() && !ProUtil.isFeatureEnabled(mActivity, mActivity, 7)
                        || StoreUtil.isInSalePeriodOfTrial(mActivity)) {
                    mSaleLayout.setVisibility(View.VISIBLE);
                } else {
                    mSaleLayout.setVisibility(View.GONE);
                }
                mWarningNoConnection.setVisibility(View.GONE);
            }

            // The full card starts out visible; the branches below may hide it again.
            mCardPackageFull.setVisibility(View.VISIBLE);

            // With feature 7 enabled and no trial sale running, only the full-package area
            // remains, and the sub-package cards and their introduction are hidden.
            if (ProUtil.isFeatureEnabled(mActivity, mActivity, 7) && !StoreUtil.isInSalePeriodOfTrial(mActivity)) {
                mIntroductionPackages.setVisibility(View.GONE);
                mCardPackageThemeWidgets.setVisibility(View.GONE);
                mCardPackageTasks.setVisibility(View.GONE);
                mCardPackageCreateManipulate.setVisibility(View.GONE);

                // Forced pro status hides the full card and reports all features as active,
                // whatever has been purchased.
                if (SettingsHelper.ProStatus.getForceProStatus(mActivity)) {
                    mCardPackageFull.setVisibility(View.GONE);
                    mIntroductionFull.setText(R.string.go_pro_all_features_activated);
                } else if (billing.itemPurchased(7) || allSubPackagesPurchased(billing)) {
                    // Reached when item 7 is bought or all of items 1, 2 and 4 are bought. Only
                    // the second case hides the full card; otherwise the card is set to item 7.
                    if (allSubPackagesPurchased(billing)) {
                        mCardPackageFull.setVisibility(View.GONE);
                        mIntroductionFull.setText(R.string.go_pro_all_sub_packages_purchased);
                    } else {
                        mCardPackageFull.setItem(7, false, billing, this);
                    }
                } else {
                    // Feature 7 is enabled but item 7 is not bought, so the two upgrade SKUs are
                    // offered. Whichever of them is already bought is shown alone; if neither is
                    // bought, both cards show.
                    if (billing.itemPurchased(billing.getItemSkuForUpgradePackage())) {
                        mCardPackageFull.setItem(billing.getItemSkuForUpgradePackage(), false, billing, this);
                        mCardPackageFullSupport.setVisibility(View.GONE);
                    } else if (billing.itemPurchased(billing.getItemSkuForUpgradePackageSupport())) {
                        mCardPackageFullSupport.setItem(billing.getItemSkuForUpgradePackageSupport(), false, billing, this);
                        mCardPackageFullSupport.setVisibility(View.VISIBLE);
                        mCardPackageFull.setVisibility(View.GONE);
                    } else {
                        mCardPackageFull.setItem(billing.getItemSkuForUpgradePackage(), false, billing, this);
                        mCardPackageFullSupport.setItem(billing.getItemSkuForUpgradePackageSupport(), false, billing, this);
                        mCardPackageFullSupport.setVisibility(View.VISIBLE);
                    }
                    mIntroductionFull.setText(R.string.go_pro_introduction_full_upgrade);
                }
            } else {
                // Without feature 7, or during the trial sale, all four package cards are offered
                // with ids 7, 1, 2 and 4, and the support card is hidden.
                mCardPackageFull.setItem(7, false, billing, this);
                mCardPackageThemeWidgets.setItem(1, false, billing, this);
                mCardPackageTasks.setItem(2, false, billing, this);
                mCardPackageCreateManipulate.setItem(4, false, billing, this);

                mCardPackageThemeWidgets.setVisibility(View.VISIBLE);
                mCardPackageTasks.setVisibility(View.VISIBLE);
                mCardPackageCreateManipulate.setVisibility(View.VISIBLE);
                mCardPackageFullSupport.setVisibility(View.GONE);
                mIntroductionPackages.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showTrialPeriodText() {
        // use trial period and hide the package card
        mCardPackageFull.setVisibility(View.GONE);
        StoreUtil.showTrialPeriodText(mActivity, mIntroductionFull, mTrialLayout);
    }

    /**
     * True only when the billing object reports items 1, 4 and 2 all purchased.
     */
    private boolean allSubPackagesPurchased(BaseInAppBilling billing) {
        if (billing.itemPurchased(1) && billing.itemPurchased(4)
                && billing.itemPurchased(2)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Request codes match the item ids given to the cards, and 42 and 44 also count as feature 7.
     * On RESULT_OK the feature is saved and the card is relabelled as purchased; any other code or
     * result changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 4) {
                ProUtil.addToFeatureSetAndSave(mActivity, 4);
                mCardPackageCreateManipulate.setPurchaseText(getString(R.string.purchased));
            }
            if (requestCode == 1) {
                ProUtil.addToFeatureSetAndSave(mActivity, 1);
                mCardPackageThemeWidgets.setPurchaseText(getString(R.string.purchased));
            }
            if (requestCode == 2) {
                ProUtil.addToFeatureSetAndSave(mActivity, 2);
                mCardPackageTasks.setPurchaseText(getString(R.string.purchased));
            }
            if (requestCode == 7 || requestCode == 42 || requestCode == 44) {
                ProUtil.addToFeatureSetAndSave(mActivity, 7);
                mCardPackageFull.setPurchaseText(getString(R.string.purchased));
            }
        }
    }

    /**
     * Delegates to the host activity's showGoProFragment with the card's feature and SKU, and null
     * as the middle argument.
     */
    @Override
    public void onProPackageShowDetails(int feature, String itemSku) {
        mActivity.showGoProFragment(feature, null, itemSku);
    }
}
