/*
 * Stand-in for the StartApp ad SDK's interstitial: an ad service, not rebuilt here. An ad loads
 * once the SDK is set up; showing it shows nothing real, counts it and tells the listener at once
 * that it was closed.
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppAd {

    public interface AdDisplayListener {
        void adHidden(StartAppAd ad);
    }

    private static int shownCount;
    private boolean ready;

    public StartAppAd(Context context) {
    }

    public static void disableSplash() {
    }

    /** How many interstitials were shown since the process started. */
    public static int getShownCount() {
        return shownCount;
    }

    public void loadAd() {
        ready = StartAppSDK.isInitialized();
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd(AdDisplayListener listener) {
        ready = false;
        shownCount++;
        listener.adHidden(this);
    }
}
