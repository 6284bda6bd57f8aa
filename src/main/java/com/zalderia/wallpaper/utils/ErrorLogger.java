package com.zalderia.wallpaper.utils;

import android.content.Context;
import android.util.Log;

/**
 * The app's log: messages and caught exceptions go to logcat under one tag.
 */
public class ErrorLogger {
    private static final String TAG = "NameArt";

    public static void log(String tag, String message) {
        Log.d(TAG, tag + ": " + message);
    }

    public static void logException(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void logException(Context context, String where, Throwable e) {
        Log.e(TAG, where + ": " + e, e);
    }
}
