package com.welmerel.bizcal.inappbilling;

/**
 * Told when the billing setup is done, successful or not.
 */
public interface InAppBillingSetupCompletedListener {

    void onInAppBillingSetupCompleted();
}
