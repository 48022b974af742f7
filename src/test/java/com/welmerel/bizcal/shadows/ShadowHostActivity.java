package com.welmerel.bizcal.shadows;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashSet;
import java.util.Set;

/**
 * The phone's part of an activity that Robolectric leaves out, registered for the launcher and every
 * test in src/test/resources/robolectric.properties: createPendingResult gives a PendingIntent whose
 * send, from any thread, reaches the activity's onActivityResult on the main thread with the sent
 * code and data, where Robolectric gives null.
 */
@Implements(Activity.class)
public class ShadowHostActivity extends ShadowActivity {
    @RealObject
    private Activity mActivity;
    private final Set<Integer> mPendingResults = new HashSet<>();

    @Implementation
    protected PendingIntent createPendingResult(final int requestCode, final Intent data, int flags) {
        String action = "hoststandins.activity_result." + System.identityHashCode(mActivity) + "." + requestCode;
        if (mPendingResults.add(requestCode)) {
            // A broadcast of this activity's own, delivered on the main looper, carries the result back.
            mActivity.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    internalCallDispatchActivityResult(null, requestCode, getResultCode(), intent.setAction(data.getAction()));
                }
            }, new IntentFilter(action));
        }
        return PendingIntent.getBroadcast(mActivity, requestCode, new Intent(data).setAction(action), flags);
    }
}
