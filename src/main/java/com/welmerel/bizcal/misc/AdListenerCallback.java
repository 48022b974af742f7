package com.welmerel.bizcal.misc;

/**
 * What a caller of StoreUtil.getAdListener learns about an ad request.
 */
public interface AdListenerCallback {

    void onAdLoaded();

    /**
     * @param errorCode the ad library's error code
     */
    void onAdFailedToLoad(int errorCode);
}
