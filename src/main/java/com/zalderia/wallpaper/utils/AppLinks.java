/*
 * Opens store pages, either for a package or for the publisher search. It first tries the market:
 * scheme for an installed store app, then falls back to the web page when no app takes it.
 * shareApp sends the app name and its web store link through a chooser. open starts the intent for
 * a result when given an Activity, and as a new task otherwise.
 */
package com.zalderia.wallpaper.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.hd.fashion.nameonpics.nameart.R;

/**
 * Store and share links of the app. A store page opened from a screen answers to it with request
 * code 108.
 */
public class AppLinks {
    public static final String brandName = "Zalderia";
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=";

    public static String getAppUrl(Context context) {
        return STORE_PAGE + context.getPackageName();
    }

    public static void rateApp(Context context) {
        openPlayStore(context, context.getPackageName());
    }

    public static void openPlayStore(Context context, String packageName) {
        try {
            open(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            open(context, new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE + packageName)));
        }
    }

    public static void openMoreApps(Context context) {
        try {
            open(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + brandName)));
        } catch (ActivityNotFoundException e) {
            open(context, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=pub:" + brandName)));
        }
    }

    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        // The shared text is the app name, a space, and the web store link for this package.
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_name) + " " + getAppUrl(context));
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.shareapp)));
    }

    private static void open(Context context, Intent intent) {
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 108);
        } else {
            // Outside an Activity there is no task to join, so NEW_TASK is needed or the platform
            // refuses to start the activity.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
