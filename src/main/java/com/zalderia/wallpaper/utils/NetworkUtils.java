package com.zalderia.wallpaper.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.hd.fashion.nameonpics.nameart.R;
import com.loopj.android.http.AsyncHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Shared helpers of the screens: stored settings, the network, dates, fonts, and saving pictures.
 */
public class NetworkUtils {
    private static final String PREFERENCES = "name_art";
    /** The scheme of colorToPath's paths, which the image loader turns into a plain picture. */
    public static final String COLOR_SCHEME = "color://";
    private static Typeface typeface, logoTypeface;

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static int getPreference(Context context, String key, int defaultValue) {
        return preferences(context).getInt(key, defaultValue);
    }

    public static String getPreference(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static boolean getPreference(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static void savePreference(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }

    public static void savePreference(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static void savePreference(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String formatDate(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }

    /** Rewrites a date from one pattern to another; a date that does not parse comes back as it is. */
    public static String convertDate(String date, String fromPattern, String toPattern) {
        try {
            return new SimpleDateFormat(toPattern, Locale.US).format(new SimpleDateFormat(fromPattern, Locale.US).parse(date));
        } catch (ParseException e) {
            ErrorLogger.logException(e);
            return date;
        }
    }

    /** Whole days from one yyyy-MM-dd date to another; 0 when either does not parse. */
    public static int getDayDifference(String fromDate, String toDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            long difference = format.parse(toDate).getTime() - format.parse(fromDate).getTime();
            return (int) TimeUnit.MILLISECONDS.toDays(difference);
        } catch (ParseException e) {
            ErrorLogger.logException(e);
            return 0;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The context dialogs are built on, in the app's theme. */
    public static Context getDialogContext(Context context) {
        return new ContextThemeWrapper(context, R.style.AppTheme);
    }

    public static Typeface getTypeface(Context context) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/text.ttf");
        }
        return typeface;
    }

    public static Typeface getLogoTypeface(Context context) {
        if (logoTypeface == null) {
            logoTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/logo.ttf");
        }
        return logoTypeface;
    }

    public static void scanFile(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    /** Draws the view, with everything inside it, onto a new bitmap of its size. */
    public static Bitmap getBitmapFromView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The folder that saved pictures go to, and that My downloads lists. */
    public static File getSaveFolder(Context context) {
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        folder.mkdirs();
        return folder;
    }

    /** Writes the bitmap as name.format ("jpg" or "png") to the save folder and returns its path. */
    public static String saveBitmap(Context context, Bitmap bitmap, String name, int quality, String format) throws IOException {
        File file = new File(getSaveFolder(context), name + "." + format);
        writeBitmap(bitmap, file, "png".equalsIgnoreCase(format) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality);
        scanFile(context, file);
        return file.getAbsolutePath();
    }

    /** Writes the bitmap to the file in the given format and returns the file's path. */
    public static String writeBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, quality, out);
        }
        return file.getAbsolutePath();
    }

    /** A path that the image loader loads as a plain picture of that colour. */
    public static String colorToPath(int color) {
        return COLOR_SCHEME + String.format("%08x", color);
    }

    public static void prepareRequest(Context context, AsyncHttpClient request) {
        request.setTimeout(20000);
        request.setMaxRetriesAndTimeout(1, 1000);
    }
}
