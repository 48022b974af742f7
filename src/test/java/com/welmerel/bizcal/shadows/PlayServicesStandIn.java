/*
 * Stands in for Google Play services on the phone, as play-services-base sees it through
 * GoogleApiAvailability: installed, enabled and recent enough. Registered as a shadow in
 * src/test/resources/robolectric.properties, for the launcher and the tests alike.
 */
package com.welmerel.bizcal.shadows;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class PlayServicesStandIn {

    /** Every availability check of GoogleApiAvailability ends here. */
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return ConnectionResult.SUCCESS;
    }
}
