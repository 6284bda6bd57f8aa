/*
 * Every method writes one info line to logcat under the Analytics tag and does nothing else. No
 * method reads its Context argument, and string arguments are joined as they are, so a null prints
 * as "null".
 */
package com.zalderia.wallpaper.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Screens and events, written to the log. No analytics service is attached.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    public static void start(Context context) {
        Log.i(TAG, "start");
    }

    public static void stop(Context context) {
        Log.i(TAG, "stop");
    }

    public static void trackScreen(Context context, String screen) {
        Log.i(TAG, "screen: " + screen);
    }

    public static void trackEvent(Context context, String category, String action, String label) {
        Log.i(TAG, "event: " + category + " / " + action + " / " + label);
    }

    public static void trackInstallSource(Context context, String source) {
        Log.i(TAG, "install source: " + source);
    }
}
