package com.welmerel.bizcal;

import android.content.Context;

/** Registers the host stand-ins of stubs/ (providers, local server) as the phone would hold them. */
public final class HostStandIns {
    private HostStandIns() {
    }

    public static void register(Context context) {
    }
}
