package com.zalderia.wallpaper.utils;

import android.os.SystemClock;

/**
 * A single process-wide countdown: running from start(ms) until ms have passed.
 */
public class ExitTimer {
    private static long endTime;

    public static void start(long ms) {
        endTime = SystemClock.uptimeMillis() + ms;
    }

    public static boolean isRunning() {
        return SystemClock.uptimeMillis() < endTime;
    }
}
