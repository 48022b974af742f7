/*
 * Stands in for the banner com.google.android.gms.ads.AdView of the Google Mobile Ads SDK (see
 * AdRequest): an empty view whose loads fail with "no fill".
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdListener mAdListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        AdLoads.failToLoad(mAdListener);
    }
}
