/*
 * Base for the app's screens. On creation it sets up the shared image loader once per process and
 * reads the stored ad settings. It then offers storage permission checks, fetching the server's
 * meta_data into preferences, a banner fitted under the content, and interstitials. Interstitials
 * show either before a screen is started or on every n-th user action, after which the next one is
 * loaded. The inner Dialogs keeps at most one message or update dialog showing.
 */
package com.zalderia.wallpaper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.objects.ResponseApp;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.hd.fashion.nameonpics.nameart.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.zalderia.wallpaper.api.ApiUrls;
import com.zalderia.wallpaper.toast.ToastHelper;
import com.zalderia.wallpaper.utils.ErrorLogger;
import com.zalderia.wallpaper.utils.NetworkUtils;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * What every screen shares: the handler, toasts and dialogs, the storage permission, the image
 * loader, the server's meta data and the ads.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * On API 33 and above, READ_MEDIA_IMAGES is requested; below that, READ_EXTERNAL_STORAGE.
     */
    private static final String[] STORAGE_PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? new String[]{Manifest.permission.READ_MEDIA_IMAGES}
            : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Created together with the activity, so it posts to the thread that created the activity.
     */
    protected Handler handler = new Handler();
    protected ToastHelper toast = new ToastHelper();
    protected Dialogs dialogs = new Dialogs();

    private StartAppAd interstitial;
    private boolean adsEnabled;
    private int interstitialPosition;
    /**
     * Counted per activity instance, so each screen starts again from zero.
     */
    private int userActions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The init call is static and returns early once the loader is set up, so only the first
        // screen to open configures it.
        initImageLoader(getApplicationContext());
        applyAdSettings();
    }

    public Activity getActivity() {
        return this;
    }

    /**
     * Sets the image loader up once for the whole app. Besides the loader's own paths it loads
     * NetworkUtils.colorToPath's paths as a plain picture of that colour.
     */
    private static void initImageLoader(Context context) {
        if (ImageLoader.getInstance().isInited()) {
            return;
        }
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(options)
                .imageDownloader(new BaseImageDownloader(context) {
                    @Override
                    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
                        // Other schemes are left to the library's usual handling.
                        if (!imageUri.startsWith(NetworkUtils.COLOR_SCHEME)) {
                            return super.getStreamFromOtherSource(imageUri, extra);
                        }
                        // A single colour needs no detail, so an 8x8 picture is enough for the
                        // loader to scale.
                        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
                        // Parsing as a long lets values with the top bit set fit; the int cast
                        // keeps the low 32 bits as ARGB. Example: ff00ff00 gives 0xFF00FF00, which
                        // is opaque green.
                        bitmap.eraseColor((int) Long.parseLong(imageUri.substring(NetworkUtils.COLOR_SCHEME.length()), 16));
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // PNG keeps the alpha channel; the quality value does not affect PNG.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        return new ByteArrayInputStream(out.toByteArray());
                    }
                })
                .build();
        ImageLoader.getInstance().init(configuration);
    }

    public boolean hasPermissions() {
        // True only when every permission in the list is granted.
        for (String permission : STORAGE_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void askPermissions(int requestCode) {
        ActivityCompat.requestPermissions(this, STORAGE_PERMISSIONS, requestCode);
    }

    public void exitApp(Activity activity) {
        // Finishes the given activity and every activity below it in the task that shares its
        // affinity.
        activity.finishAffinity();
    }

    /**
     * Fetches the app data as the home screen does and keeps its meta_data, which names the
     * remote backgrounds, outlines and stickers.
     */
    public void loadMetaData() {
        AsyncHttpClient request = new AsyncHttpClient();
        NetworkUtils.prepareRequest(this, request);
        request.post(this, ApiUrls.getAppDataUrl(this), ApiUrls.getRequestParams(this), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // The body is read as UTF-8 JSON. Any parse error goes to the catch below, so
                    // it is logged and not thrown.
                    ResponseApp responseApp = new Gson().fromJson(new String(responseBody, "UTF-8"), ResponseApp.class);
                    // The stored value is replaced only on a true status with a meta_data present;
                    // otherwise the earlier saved value stays.
                    if (responseApp != null && responseApp.statuscode && responseApp.meta_data != null) {
                        NetworkUtils.savePreference(getActivity(), "meta_data", responseApp.meta_data);
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                ErrorLogger.log("loadMetaData", "error:" + error);
            }
        });
    }

    /** The screen's online ads: the banner and the next interstitial. */
    public void loadOnlineContent() {
        loadBanner();
        preloadInterstitial();
    }

    /** Takes the ad settings the home screen stored: whether ads show, and how often. */
    public void applyAdSettings() {
        // If nothing is stored, the default of 1 turns ads on; a stored 0 turns them off.
        adsEnabled = NetworkUtils.getPreference(this, "add_data", 1) != 0;
        // If nothing is stored, the default of 11 shows an interstitial every 11th action.
        interstitialPosition = NetworkUtils.getPreference(this, "interstitial_position", 11);
    }

    public void preloadInterstitial() {
        // A new ad is made only when there is none or the current one is not ready, so a loaded ad
        // is kept.
        if (adsEnabled && (interstitial == null || !interstitial.isReady())) {
            interstitial = new StartAppAd(this);
            interstitial.loadAd();
        }
    }

    public void showInterstitial() {
        showInterstitial(null);
    }

    /** Shows the loaded interstitial, if there is one, and runs next once it is closed or not shown. */
    private void showInterstitial(final Runnable next) {
        if (adsEnabled && interstitial != null && interstitial.isReady()) {
            interstitial.showAd(new StartAppAd.AdDisplayListener() {
                @Override
                public void adHidden(StartAppAd ad) {
                    // The next ad is loaded once this one is closed, so it can be ready for the
                    // next call.
                    preloadInterstitial();
                    if (next != null) {
                        next.run();
                    }
                }
            });
        } else if (next != null) {
            next.run();
        }
    }

    /** Shows the interstitial, then starts the screen for a result with the given code. */
    public void startActivityWithAd(final Activity activity, final Intent intent, final int requestCode) {
        showInterstitial(new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(intent, requestCode);
            }
        });
    }

    /** Counts the user's actions; every interstitial_position-th shows the interstitial. */
    public void onUserAction() {
        userActions++;
        // A position of 0 turns this off. Example: with a position of 3, the 3rd, 6th and 9th
        // actions show the interstitial.
        if (interstitialPosition > 0 && userActions % interstitialPosition == 0) {
            showInterstitial();
        }
    }

    /** Puts the banner below the screen's content, once. */
    public void loadBanner() {
        ViewGroup content = findViewById(android.R.id.content);
        // Wraps only when the content holds exactly one view and there is no banner yet. After
        // wrapping, the content holds the column with the banner, so later calls return here.
        if (!adsEnabled || content == null || content.getChildCount() != 1 || content.findViewWithTag("banner") != null) {
            return;
        }
        View screen = content.getChildAt(0);
        content.removeView(screen);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        // A height of 0 with weight 1 gives the screen all the space the banner leaves free.
        column.addView(screen, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Banner banner = new Banner(this);
        banner.setTag("banner");
        // The banner takes its own height at the bottom of the column.
        column.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(column);
    }

    /** The screen's one message dialog at a time. */
    public class Dialogs {
        /**
         * The dialog that is showing, if any; each show method dismisses it first.
         */
        private AlertDialog dialog;

        /** The connection message; its settings button opens the network settings (code 222). */
        public void showMessage(final Activity activity, String title, String message, boolean cancelable) {
            dismiss();
            dialog = new AlertDialog.Builder(NetworkUtils.getDialogContext(activity))
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(cancelable)
                    .setPositiveButton(R.string.btn_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            // The settings screen is started for a result with code 222, so the
                            // calling activity can see the user return.
                            activity.startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 222);
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, null)
                    .show();
        }

        /** Offers the update at url: 1 lets the user put it off, 2 does not. */
        public void showUpdateDialog(final Activity activity, int updateApp, final String url) {
            dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(NetworkUtils.getDialogContext(activity))
                    .setTitle(R.string.update_title)
                    .setMessage(R.string.update_message)
                    .setCancelable(updateApp == 1)
                    .setPositiveButton(R.string.btn_update, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                    });
            // Only an optional update gets a later button.
            if (updateApp == 1) {
                builder.setNegativeButton(R.string.btn_later, null);
            }
            dialog = builder.show();
        }

        public void dismiss() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // Cleared even when the dialog was not showing, so no closed dialog is kept.
            dialog = null;
        }
    }
}
