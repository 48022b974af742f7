/*
 * Fills the billing contract without any store connection: setup completes at once through the
 * listener, lookups report no price and nothing bought, and purchase, inventory and selection
 * methods do nothing. Only the two upgrade SKU getters return fixed strings.
 */
package com.welmerel.bizcal.inappbilling;

import android.app.Activity;
import android.content.Intent;

public class InAppBilling extends BaseInAppBilling {

    public InAppBilling(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void setupInAppBilling(InAppBillingSetupCompletedListener listener) {
        init(listener);
    }

    private void init(InAppBillingSetupCompletedListener listener) {
        // Runs before setupInAppBilling returns, so callers get the callback inside their own
        // setup call; a null listener throws NullPointerException.
        listener.onInAppBillingSetupCompleted();
    }

    @Override
    public boolean getLastQuerySuccessful() {
        // No query is ever run, so this never reports success.
        return false;
    }

    @Override
    public void refreshPurchases() {

    }

    @Override
    public void finish() {

    }

    /**
     * Not declared in the base class, so it is reachable only through an InAppBilling reference.
     */
    public String getItemSkuForPremiumAllFeatures() {
        return null;
    }

    @Override
    public String getItemSkuForUpgradePackage() {
        return "pro_package_full_upgrade_from_old_bc_pro";
    }

    @Override
    public String getItemSkuForUpgradePackageSupport() {
        return "pro_package_full_upgrade_support";
    }

    @Override
    public String getItemSkuForSpecialOffer() {
        return null;
    }

    @Override
    public String getPriceForItem(String sku) {
        return null;
    }

    @Override
    public boolean itemPurchased(String sku) {
        return false;
    }

    @Override
    public String getPriceForItem(int productIndex) {
        return null;
    }

    @Override
    public boolean itemPurchased(int productIndex) {
        return false;
    }

    @Override
    public void handlePurchaseResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void updateInventory(boolean updatePrices, BaseQueryInventoryFinishedListener listener) {

    }

    @Override
    public void onProPackageSelected(int packageIndex) {

    }

    @Override
    public void onProPackageSelected(String sku) {

    }
}
