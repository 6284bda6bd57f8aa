package com.zalderia.wallpaper.utils;

import android.content.Context;

/**
 * Logs an uncaught exception, then hands it on to the handler that was in place before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        ErrorLogger.logException(e);
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }
}
