/*
 * Declares the in-app billing contract that subclasses fill in: setup reported through a listener,
 * price and purchase lookups by SKU or by product index, purchase-result handling and inventory
 * refresh.
 */
package com.welmerel.bizcal.inappbilling;

import android.app.Activity;
import android.content.Intent;

/**
 * Implementing ProPackageSelectedListener lets package-selection callbacks go straight to the
 * billing object.
 */
public abstract class BaseInAppBilling implements ProPackageSelectedListener {

    /**
     * Assigned by subclasses, such as in their constructor; nothing here sets it.
     */
    protected Activity mActivity;

    public abstract void setupInAppBilling(InAppBillingSetupCompletedListener listener);

    public abstract boolean getLastQuerySuccessful();

    public abstract void refreshPurchases();

    public abstract void finish();

    public abstract String getItemSkuForUpgradePackage();

    public abstract String getItemSkuForUpgradePackageSupport();

    public abstract String getItemSkuForSpecialOffer();

    public abstract String getPriceForItem(String sku);

    public abstract boolean itemPurchased(String sku);

    public abstract String getPriceForItem(int productIndex);

    public abstract boolean itemPurchased(int productIndex);

    public abstract void handlePurchaseResult(int requestCode, int resultCode, Intent data);

    public abstract void updateInventory(boolean updatePrices, BaseQueryInventoryFinishedListener listener);

}
