package com.welmerel.bizcal.inappbilling;

/**
 * Told when the query of purchases and prices (BaseInAppBilling.updateInventory) is done. A
 * listener that only triggers the query needs no answer, hence the empty default.
 */
public interface BaseQueryInventoryFinishedListener {

    default void onQueryInventoryFinished() {
    }
}
