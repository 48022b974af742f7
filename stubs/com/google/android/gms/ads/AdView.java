/*
 * Stands in for the banner com.google.android.gms.ads.AdView of the Google Mobile Ads SDK, whose
 * ads need Google Play services on the device (see AdRequest). The app only casts its banner view
 * to it; the view shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
