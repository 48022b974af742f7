package com.welmerel.bizcal.inappbilling;

/**
 * Told which pro package the user chose to buy, by product index or by SKU.
 */
public interface ProPackageSelectedListener {

    void onProPackageSelected(int packageIndex);

    void onProPackageSelected(String sku);
}
