/*
 * Stand-in for the StartApp ad SDK: an ad service, not rebuilt here. It remembers that it was set
 * up and shows nothing real.
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppSDK {
    private static boolean initialized;

    public static void init(Context context, String developerId, String appId, boolean returnAds) {
        initialized = true;
    }

    static boolean isInitialized() {
        return initialized;
    }
}
