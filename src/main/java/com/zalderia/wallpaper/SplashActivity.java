/*
 * The activity is the app's launch home screen. It seeds ad and config preferences with defaults,
 * starts analytics and crash handling, and wires navigation tiles to gallery, downloads and albums
 * screens behind a permission check. One second after creation, updateRunnable either fetches app
 * configuration over HTTP or reuses the cached response; UpdateCallback stores a successful reply
 * in preferences and applyAppData parses it from there to update ad settings, fill two
 * promoted-app slots and possibly show an update dialog. The inherited handler drives two delayed
 * tasks, the update check and a rate-us prompt counted across resumes in the rateus_count
 * preference, and both are cancelled on navigation and destruction.
 */
package com.zalderia.wallpaper;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.objects.AppData;
import com.android.objects.ResponseApp;
import com.android.progressview.ProgressView;
import com.google.android.gms.plus.PlusOneButton;
import com.hd.fashion.nameonpics.nameart.R;
import com.zalderia.wallpaper.analytics.Analytics;
import com.zalderia.wallpaper.utils.AppLinks;
import com.zalderia.wallpaper.utils.CrashHandler;
import com.zalderia.wallpaper.utils.ErrorLogger;
import com.zalderia.wallpaper.utils.ExitTimer;
import com.zalderia.wallpaper.utils.NetworkUtils;
import com.zalderia.wallpaper.utils.RequestCodes;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalderia.wallpaper.api.ApiUrls;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Configuration lives only in shared preferences accessed through NetworkUtils, so values written
 * in onCreate, applyAppData and the rate-us code survive restarts. They are read back by key
 * strings that must match exactly, including the spellings last_pesponce_update_date and
 * last_responce_data.
 */
public class SplashActivity extends BaseActivity {
    /**
     * Obtained from the ImageLoader singleton in initImageLoader and used only to load
     * promoted-app icons in applyAppData, which therefore depends on initImageLoader having run
     * first.
     */
    ImageLoader imageLoader;
    private LinearLayout galleryLayout;
    private LinearLayout downloadsLayout;
    private LinearLayout albumLayout;
    private LinearLayout moreApps1Layout;
    private LinearLayout moreApps2Layout;
    private ImageView moreApps1Image;
    private TextView moreApps1Text;
    private ImageView moreApps2Image;
    private TextView moreApps2Text;
    private PlusOneButton plusOneButton;

    /**
     * Holds the rate-us dialog currently shown so dismissRateUsDialog can close it; null when none
     * is open.
     */
    private AlertDialog rateUsDialog;
    private String logTag = "SplashActivity";

    private TextView logoText;
    /**
     * Shared by the gallery, downloads and album tiles. It first cancels any pending rate-us
     * prompt and closes an open one, so the prompt cannot appear over the screen being opened.
     */
    View.OnClickListener navClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            handler.removeCallbacks(rateUsRunnable);
            dismissRateUsDialog();

            if (view == galleryLayout) {
                openGallery();

            } else if (view == downloadsLayout) {
                openDownloads();
            } else if (view == albumLayout) {
                // Albums is the only tile that demands a connection up front; gallery and
                // downloads still open offline, just without the ad step.
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    dialogs.showMessage(getActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available), false);
                } else {
                    openAlbums();
                }
            }
        }
    };

    /**
     * Reports whether the package named here is present: getPackageInfo throws
     * NameNotFoundException for an absent package, which the catch turns into false. Used once per
     * install for install-source analytics.
     */
    private boolean isIndiaAppInstalled() {
        boolean app_installed = false;
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo("com.mobile.indiapp", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        ErrorLogger.log("checkPlayServices", "app_installed:" + app_installed);
        return app_installed;
    }

    /**
     * Same check as isIndiaAppInstalled applied to the store package; both log under the same tag.
     */
    private boolean isPlayStoreInstalled() {
        boolean app_installed = false;
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        ErrorLogger.log("checkPlayServices", "app_installed:" + app_installed);
        return app_installed;
    }

    /**
     * Order matters here. Defaults are written to preferences before anything reads them, and
     * initImageLoader runs before the views are looked up, so the onResume it calls sees a null
     * plus-one button. The update check is posted only at the end, once the promoted-app views
     * exist for applyAppData to fill.
     */
    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);

        // The fullscreen flag and ad SDK setup share one try block, so an SDK failure is only
        // logged and the layout is still set afterwards.
        try {
            // Set App in Full Screen Mode
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            StartAppSDK.init(getActivity(), "YOUR_STARTAPP_DEVELOPER_ID", "YOUR_STARTAPP_APP_ID", false);
            StartAppAd.disableSplash();
        } catch (Exception e) {
            ErrorLogger.logException(getActivity(), "StartAppSDK SplashActivity Init", e);
        }

        setContentView(R.layout.activity_splash);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Defaults are seeded only where no value exists yet: add_data treats -1 as unset, the id
        // strings treat empty as unset, and the positions treat 0 as unset. This way values
        // written later by applyAppData are not overwritten on the next launch.
        if (NetworkUtils.getPreference(getActivity(), "add_data", -1) == -1) {
            NetworkUtils.savePreference(getActivity(), "add_data", 1);
        }

        // Each ad-unit id is written only if empty. applyAppData replaces them only with non-null
        // server values, so these defaults remain until the server sends one.
        if (NetworkUtils.getPreference(getActivity(), "google_banner_id", "").length() == 0) {
            NetworkUtils.savePreference(getActivity(), "google_banner_id", "YOUR_ADMOB_BANNER_ID");
        }
        if (NetworkUtils.getPreference(getActivity(), "google_interstitial_id", "").length() == 0) {
            NetworkUtils.savePreference(getActivity(), "google_interstitial_id", "YOUR_ADMOB_INTERSTITIAL_ID");
        }
        if (NetworkUtils.getPreference(getActivity(), "google_native_id", "").length() == 0) {
            NetworkUtils.savePreference(getActivity(), "google_native_id", "YOUR_ADMOB_NATIVE_ID");
        }

        if (NetworkUtils.getPreference(getActivity(), "facebook_banner_id", "").length() == 0) {
            NetworkUtils.savePreference(getActivity(), "facebook_banner_id", "YOUR_FACEBOOK_BANNER_ID");
        }
        if (NetworkUtils.getPreference(getActivity(), "facebook_interstitial_id", "").length() == 0) {
            NetworkUtils.savePreference(getActivity(), "facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_ID");
        }
        if (NetworkUtils.getPreference(getActivity(), "facebook_native_id", "").length() == 0) {
            NetworkUtils.savePreference(getActivity(), "facebook_native_id", "YOUR_FACEBOOK_NATIVE_ID");
        }

        // Because applyAppData writes the server's positions unconditionally, a server value of 0
        // is replaced again by these defaults (11, 5 and 4) on the next launch.
        if (NetworkUtils.getPreference(getActivity(), "interstitial_position", 0) == 0) {
            NetworkUtils.savePreference(getActivity(), "interstitial_position", 11);
        }
        if (NetworkUtils.getPreference(getActivity(), "direct_position", 0) == 0) {
            NetworkUtils.savePreference(getActivity(), "direct_position", 5);
        }
        if (NetworkUtils.getPreference(getActivity(), "rotate_position", 0) == 0) {
            NetworkUtils.savePreference(getActivity(), "rotate_position", 4);
        }

        // Log Screen Information
        try {
            // Stores the screen size as a string such as " (1080 X 1920 Dpi-480)" for a 1080 by
            // 1920 screen at 480 dpi; any failure is only logged.
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            String size = " (" + metrics.widthPixels + " X " + metrics.heightPixels + " Dpi-" + metrics.densityDpi + ")";
            NetworkUtils.savePreference(getActivity(), "screen_information", size);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

        Analytics.start(getActivity());

        // Installed after analytics starts, so from here on uncaught exceptions on any thread go
        // to CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getActivity()));

        // Nine Apps
        if (!NetworkUtils.getPreference(getActivity(), "nine_apps", false)) {
            NetworkUtils.savePreference(getActivity(), "nine_apps", true);
            if (isIndiaAppInstalled()) {
                Analytics.trackInstallSource(getActivity(), "9 Apps");
            }
            if (isPlayStoreInstalled()) {
                Analytics.trackInstallSource(getActivity(), "Play Store");
            }
        }

        // Runs before initImageLoader and uses the ImageLoader singleton directly to clear its
        // caches.
        refreshDataIfStale();

        initImageLoader();

        logoText = findViewById(R.id.img_splash_logo);
        logoText.setTypeface(NetworkUtils.getLogoTypeface(getActivity()));

        galleryLayout = findViewById(R.id.lygallery);
        downloadsLayout = findViewById(R.id.lydownloads);
        albumLayout = findViewById(R.id.lyalbum);

        downloadsLayout.setOnClickListener(navClickListener);
        galleryLayout.setOnClickListener(navClickListener);
        albumLayout.setOnClickListener(navClickListener);

        // Each promoted-app slot registers its layout, image and text with the same listener. All
        // three views later carry the same package tag, so a tap anywhere in a slot opens that
        // app.
        moreApps1Layout = findViewById(R.id.lay_moreapps_1);
        moreApps2Layout = findViewById(R.id.lay_moreapps_2);

        moreApps1Image = findViewById(R.id.img_moreapps_1);
        moreApps2Image = findViewById(R.id.img_moreapps_2);
        moreApps1Text = findViewById(R.id.txt_moreapps_1);
        moreApps1Text.setTypeface(NetworkUtils.getTypeface(getActivity()));
        moreApps2Text = findViewById(R.id.txt_moreapps_2);
        moreApps2Text.setTypeface(NetworkUtils.getTypeface(getActivity()));
        moreApps1Layout.setOnClickListener(moreAppsClickListener);
        moreApps2Layout.setOnClickListener(moreAppsClickListener);
        moreApps1Image.setOnClickListener(moreAppsClickListener);
        moreApps2Image.setOnClickListener(moreAppsClickListener);
        moreApps1Text.setOnClickListener(moreAppsClickListener);
        moreApps2Text.setOnClickListener(moreAppsClickListener);

        // Initialization failures are only logged; the click listener below is attached either
        // way.
        plusOneButton = findViewById(R.id.plus_one_standard_button);
        try {
            plusOneButton.initialize(AppLinks.getAppUrl(getActivity()), RequestCodes.PLUS_ONE);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        // The button hands over an intent, which is started for result with PLUS_ONE; a null
        // intent is ignored.
        plusOneButton.setOnPlusOneClickListener(new PlusOneButton.OnPlusOneClickListener() {
            @Override
            public void onPlusOneClick(Intent intent) {
                try {
                    ErrorLogger.log(logTag, "onPlusOneClick");
                    Analytics.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.btn_g_plus));
                    if (intent != null) {
                        startActivityForResult(intent, RequestCodes.PLUS_ONE);
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        });

        // Removing first leaves at most one queued update check, which runs one second after
        // creation.
        handler.removeCallbacks(updateRunnable);
        handler.postDelayed(updateRunnable, 1000);
    }

    /**
     * Fetches the shared ImageLoader, then calls onResume directly, so onResume's steps also run
     * at this point of onCreate. Any exception is logged and imageLoader may stay null.
     */
    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
            onResume();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * When the permission check fails, asks for permission with the gallery code, which
     * onRequestPermissionsResult maps back here. Otherwise it opens MainActivity: through
     * startActivityWithAd when online, directly when offline. Both paths use request code 9824,
     * which onActivityResult answers with an interstitial.
     */
    public void openGallery() {
        if (!hasPermissions()) {
            askPermissions(RequestCodes.PERMISSION_GALLERY);
        } else {
            try {
                Analytics.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.gallery));
                Intent intent = new Intent(this, MainActivity.class);
                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                    startActivityWithAd(getActivity(), intent, 9824);
                } else {
                    startActivityForResult(intent, 9824);
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

    /**
     * Same flow as openGallery, for FnFActivity with the ALBUMS codes; onActivityResult does
     * nothing for ALBUMS.
     */
    public void openAlbums() {
        if (!hasPermissions()) {
            askPermissions(RequestCodes.PERMISSION_ALBUMS);
        } else {
            try {
                Analytics.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.albums));
                Intent intent = new Intent(getActivity(), FnFActivity.class);
                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                    startActivityWithAd(getActivity(), intent, RequestCodes.ALBUMS);
                } else {
                    startActivityForResult(intent, RequestCodes.ALBUMS);
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

    /**
     * Same flow as openGallery, for MyGallaryActivity with the DOWNLOADS codes; its result is also
     * ignored.
     */
    public void openDownloads() {
        if (!hasPermissions()) {
            askPermissions(RequestCodes.PERMISSION_DOWNLOADS);
        } else {
            try {
                Analytics.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.my_downloads));
                Intent intent = new Intent(getActivity(), MyGallaryActivity.class);
                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                    startActivityWithAd(getActivity(), intent, RequestCodes.DOWNLOADS);
                } else {
                    startActivityForResult(intent, RequestCodes.DOWNLOADS);
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

    /**
     * Ignores grantResults and rechecks hasPermissions instead, so the open method runs again only
     * when the permission is actually held. A denial leaves the user on this screen with no
     * message, and unknown request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (requestCode == RequestCodes.PERMISSION_GALLERY) {
            if (hasPermissions()) {
                openGallery();
            }
        } else if (requestCode == RequestCodes.PERMISSION_DOWNLOADS) {
            if (hasPermissions()) {
                openDownloads();
            }
        } else if (requestCode == RequestCodes.PERMISSION_ALBUMS) {
            if (hasPermissions()) {
                openAlbums();
            }
        }
    }

    /**
     * Client of the latest config request, kept so requestAppData can cancel an in-flight request
     * before starting a new one.
     */
    private AsyncHttpClient apiTask;
    /**
     * Handles the app data response: stores it and applies it.
     */
    private class UpdateCallback extends AsyncHttpResponseHandler {

        /**
         * Shows the progress view when the request begins; onFinish hides it again.
         */
        @Override
        public void onStart() {
            super.onStart();
            showProgress(true);
        }

        /**
         * The body is parsed only to check statuscode. A body with statuscode true is stored raw
         * with today's date, then applied by applyAppData, which re-reads it from preferences.
         * Empty, unparsable or unsuccessful bodies change nothing, so the last good data stays
         * cached and the date is not advanced, which makes the next update check request again.
         */
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                String response = new String(responseBody, "UTF-8");
                if (response.length() > 0) {
                    ErrorLogger.log(logTag, "UpdateAppData response:" + response);
                    Type type = new TypeToken<ResponseApp>() {
                    }.getType();
                    Gson gson = new Gson();
                    ResponseApp responseApp = gson.fromJson(response, type);
                    if (responseApp != null && responseApp.statuscode) {
                        // Saved in dd-MM-yyyy, the same format updateRunnable reads back and
                        // converts.
                        NetworkUtils.savePreference(getApplicationContext(), "last_pesponce_update_date", NetworkUtils.formatDate(new Date().getTime(), "dd-MM-yyyy"));
                        NetworkUtils.savePreference(getActivity(), "last_responce_data", response);
                        applyAppData();
                    }
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }

        /**
         * Runs after success or failure, so the progress view is hidden either way.
         */
        @Override
        public void onFinish() {
            super.onFinish();
            showProgress(false);
        }

        /**
         * Only logs and hides progress; cached data from an earlier success stays in use.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers,
                              byte[] responseBody, Throwable error) {
            ErrorLogger.log(logTag, "error:" + error.getMessage());
            showProgress(false);
        }
    }

    /**
     * Promoted apps from the last applied response, after filtering in applyAppData; only the
     * first two entries are shown.
     */
    private ArrayList<AppData> moreAppsList = new ArrayList<>();

    /**
     * Applies the response stored under last_responce_data, not a passed value, so it serves both
     * fresh and cached data. With statuscode true it copies flags, ad ids, positions and other
     * fields to preferences and refreshes ads when online. It then rebuilds the promoted list, may
     * show the update dialog, and fills the two slots. Any exception, such as a parse failure, is
     * logged and the remaining steps are skipped.
     */
    public void applyAppData() {
        String response = NetworkUtils.getPreference(getActivity(), "last_responce_data", "");
        try {
            if (response.length() > 0) {
                ErrorLogger.log(logTag, "UpdateAppData response:" + response);
                Type type = new TypeToken<ResponseApp>() {
                }.getType();
                Gson gson = new Gson();
                ResponseApp responseApp = gson.fromJson(response, type);

                if (responseApp != null && responseApp.statuscode) {
                    // These three flags arrive as ints and are stored as booleans, true only for
                    // exactly 1; any other value, including 2, stores false.
                    if (responseApp.rotate_data == 1) {
                        NetworkUtils.savePreference(getActivity(), "rotate_data", true);
                    } else {
                        NetworkUtils.savePreference(getActivity(), "rotate_data", false);
                    }

                    if (responseApp.show_progress == 1) {
                        NetworkUtils.savePreference(getActivity(), "show_progress", true);
                    } else {
                        NetworkUtils.savePreference(getActivity(), "show_progress", false);
                    }

                    if (responseApp.direct_add == 1) {
                        NetworkUtils.savePreference(getActivity(), "direct_add", true);
                    } else {
                        NetworkUtils.savePreference(getActivity(), "direct_add", false);
                    }

                    // add_data is written whatever its value, unlike the ad ids below, which keep
                    // their old value when the server sends null.
                    NetworkUtils.savePreference(getActivity(), "add_data", responseApp.add_data);

                    if (responseApp.google_banner_id != null) {
                        NetworkUtils.savePreference(getActivity(), "google_banner_id", responseApp.google_banner_id);
                    }
                    if (responseApp.google_interstitial_id != null) {
                        NetworkUtils.savePreference(getActivity(), "google_interstitial_id", responseApp.google_interstitial_id);
                    }
                    if (responseApp.google_native_id != null) {
                        NetworkUtils.savePreference(getActivity(), "google_native_id", responseApp.google_native_id);
                    }

                    if (responseApp.facebook_banner_id != null) {
                        NetworkUtils.savePreference(getActivity(), "facebook_banner_id", responseApp.facebook_banner_id);
                    }
                    if (responseApp.facebook_interstitial_id != null) {
                        NetworkUtils.savePreference(getActivity(), "facebook_interstitial_id", responseApp.facebook_interstitial_id);
                    }
                    if (responseApp.facebook_native_id != null) {
                        NetworkUtils.savePreference(getActivity(), "facebook_native_id", responseApp.facebook_native_id);
                    }

                    // Positions are overwritten unconditionally; onCreate later resets any 0 to
                    // its default.
                    NetworkUtils.savePreference(getActivity(), "interstitial_position", responseApp.interstitial_position);
                    NetworkUtils.savePreference(getActivity(), "direct_position", responseApp.direct_position);
                    NetworkUtils.savePreference(getActivity(), "rotate_position", responseApp.rotate_position);

                    if (responseApp.category_id != null) {
                        NetworkUtils.savePreference(getActivity(), "category_id", responseApp.category_id);
                    }
                    if (responseApp.meta_data != null) {
                        NetworkUtils.savePreference(getActivity(), "meta_data", responseApp.meta_data);
                    }

                    // Skipped offline; the preferences above are still updated for later use.
                    if (NetworkUtils.isNetworkAvailable(getActivity())) {
                        applyAdSettings();
                        preloadInterstitial();
                    }
                }
                // The list is rebuilt from scratch each time, so apps from an earlier response do
                // not linger. An entry is kept only if it is not this app and its package is not
                // installed. For example, with three entries where one is this app and one is
                // installed, only one remains.
                moreAppsList.clear();
                if (responseApp != null && responseApp.statuscode && responseApp.appDatas != null && !responseApp.appDatas.isEmpty()) {
                    String ownPackage = getActivity().getPackageName();
                    for (int index = 0; index < responseApp.appDatas.size(); index++) {
                        if (!ownPackage.equals(responseApp.appDatas.get(index).package_name) && !NetworkUtils.isAppInstalled(getActivity(), responseApp.appDatas.get(index).package_name)) {
                            moreAppsList.add(responseApp.appDatas.get(index));
                        }
                    }
                }

                // update_app values 1 and 2 are passed to showUpdateDialog as the mode. The dialog
                // appears only when the server's version code is higher, for example 12 against an
                // installed 10. Both pending tasks are cancelled so neither the rate-us prompt nor
                // another check runs over it.
                if (responseApp != null && responseApp.statuscode
                        && (responseApp.update_app == 1 || responseApp.update_app == 2)) {
                    if (responseApp.current_version_code > NetworkUtils.getVersionCode(getActivity())) {
                        handler.removeCallbacks(rateUsRunnable);
                        handler.removeCallbacks(updateRunnable);
                        dialogs.showUpdateDialog(getActivity(), responseApp.update_app, responseApp.update_url);
                    }
                }

                // Both slots are hidden first. With one remaining app only the first slot becomes
                // visible; with none, both stay hidden.
                moreApps1Layout.setVisibility(View.INVISIBLE);
                moreApps2Layout.setVisibility(View.INVISIBLE);

                if (moreAppsList.size() > 0) {
                    // Shuffling changes which two apps fill the slots each time data is applied.
                    Collections.shuffle(moreAppsList);
                    Collections.shuffle(moreAppsList);
                    if (moreAppsList.size() >= 1) {
                        moreApps1Layout.setVisibility(View.VISIBLE);
                        moreApps1Text.setText(moreAppsList.get(0).app_name);
                        imageLoader.displayImage(moreAppsList.get(0).app_icon_url, moreApps1Image);
                        // The package name is set as the tag on all three views of the slot;
                        // moreAppsClickListener reads it back from whichever view was tapped.
                        moreApps1Layout.setTag(moreAppsList.get(0).package_name);
                        moreApps1Image.setTag(moreAppsList.get(0).package_name);
                        moreApps1Text.setTag(moreAppsList.get(0).package_name);
                    }
                    if (moreAppsList.size() >= 2) {
                        moreApps2Layout.setVisibility(View.VISIBLE);
                        moreApps2Text.setText(moreAppsList.get(1).app_name);
                        imageLoader.displayImage(moreAppsList.get(1).app_icon_url, moreApps2Image);
                        moreApps2Layout.setTag(moreAppsList.get(1).package_name);
                        moreApps2Image.setTag(moreAppsList.get(1).package_name);
                        moreApps2Text.setTag(moreAppsList.get(1).package_name);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Opens the store page for the package tagged on the tapped view. Views without a tag, such as
     * a slot never filled, return early. Both slot branches do the same work and differ only in
     * which views they match.
     */
    View.OnClickListener moreAppsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                handler.removeCallbacks(rateUsRunnable);
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            String packageName = (String) view.getTag();
            if (packageName == null || packageName.length() == 0) {
                return;
            }
            // Offline taps show the connection message instead of opening the store.
            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                dialogs.showMessage(getActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available), false);
            } else {
                if (view == moreApps1Layout || view == moreApps1Image || view == moreApps1Text) {
                    try {
                        Analytics.trackEvent(getActivity(), "Google Play Store", "Splash", packageName);
                        AppLinks.openPlayStore(getActivity(), packageName);
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                } else if (view == moreApps2Layout || view == moreApps2Image || view == moreApps2Text) {
                    try {
                        Analytics.trackEvent(getActivity(), "Google Play Store", "Splash", packageName);
                        AppLinks.openPlayStore(getActivity(), packageName);
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                }
            }
        }
    };

    /**
     * Re-initializes the plus-one button, which is still null when onResume is reached from
     * initImageLoader during onCreate. Unless rate-us was disabled with -1, each call adds one to
     * rateus_count and schedules the prompt check three seconds later, replacing any pending one.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (plusOneButton != null) {
                plusOneButton.initialize(AppLinks.getAppUrl(getActivity()), RequestCodes.PLUS_ONE);
            }

            if (NetworkUtils.getPreference(getActivity(), "rateus_count", 0) != -1) {
                NetworkUtils.savePreference(getActivity(), "rateus_count", NetworkUtils.getPreference(getActivity(), "rateus_count", 0) + 1);
                handler.removeCallbacks(rateUsRunnable);
                handler.postDelayed(rateUsRunnable, 3000);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Clears the image caches when more than seven days have passed since last_user_update, then
     * stores today's date; with no stored date, a fixed default string is used. Both dates are
     * converted to yyyy-MM-dd before getDayDifference compares them, so a gap of 8 clears the
     * caches while exactly 7 does not. If clearing throws, the date is not saved and the check
     * repeats on the next launch.
     */
    public void refreshDataIfStale() {
        String lastUpdate = NetworkUtils.getPreference(getApplicationContext(), "last_user_update", "01-01-2016");
        String currentUpdate = NetworkUtils.formatDate(new Date().getTime(), "dd-MM-yyyy");
        String previousDate = NetworkUtils.convertDate(lastUpdate, "dd-MM-yyyy", "yyyy-MM-dd");
        String currentDate = NetworkUtils.convertDate(currentUpdate, "dd-MM-yyyy", "yyyy-MM-dd");

        int dayDifferent = NetworkUtils.getDayDifference(previousDate, currentDate);
        ErrorLogger.log(logTag, "last_update:" + lastUpdate);
        ErrorLogger.log(logTag, "current_update:" + currentUpdate);
        ErrorLogger.log(logTag, "day_different:" + dayDifferent);
        if (dayDifferent > 7) {
            try {
                ImageLoader loader = ImageLoader.getInstance();
                if (loader != null) {
                    loader.clearMemoryCache();
                    loader.clearDiskCache();
                    loader.clearDiscCache();
                    NetworkUtils.savePreference(getApplicationContext(), "last_user_update", NetworkUtils.formatDate(new Date().getTime(), "dd-MM-yyyy"));
                }

            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

    /**
     * Dismisses the shared dialog first, then reacts by request code. 9824 and 108 show an
     * interstitial on return, 222 reschedules the update check one second later, and DOWNLOADS and
     * ALBUMS do nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            dialogs.dismiss();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        if (requestCode == 9824) {
            showInterstitial();
        } else if (requestCode == 222) {
            handler.removeCallbacks(updateRunnable);
            handler.postDelayed(updateRunnable, 1000);
        } else if (requestCode == RequestCodes.DOWNLOADS) {

        } else if (requestCode == RequestCodes.ALBUMS) {

        } else if (requestCode == 108) {
            // Email App
            showInterstitial();
        }
    }

    /**
     * Rechecks everything at run time, since the counter may change during the three-second delay.
     * The dialog appears only when rate-us is not disabled, a connection exists and the count has
     * reached 5. Starting from 0, the fifth counted resume brings it to 5, and the prompt shows
     * three seconds later.
     */
    Runnable rateUsRunnable = new Runnable() {
        @Override
        public void run() {
            if (NetworkUtils.getPreference(getActivity(),
                    "rateus_count", 0) != -1) {
                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                    if (NetworkUtils.getPreference(getActivity(),
                            "rateus_count", 0) >= 5) {
                        showRateUsDialog();
                    }
                }
            }
        }
    };

    /**
     * Resets the counter to 0 as soon as the dialog is built, so another prompt needs five more
     * counted resumes. Rating stores -1, which stops all later prompts. Remind-later, cancel and
     * dismiss reset to 0 but never overwrite -1, which matters because dismiss also fires after
     * the rate button.
     */
    public void showRateUsDialog() {
        try {
            dismissRateUsDialog();
            NetworkUtils.savePreference(getActivity(), "rateus_count", 0);
            // The app name is inserted into the title and description format strings.
            String title = String.format(getString(R.string.rate_us_title), "" + getString(R.string.app_name));
            String message = String.format(getString(R.string.rate_us_desc), "" + getString(R.string.app_name));

            AlertDialog.Builder builder = new AlertDialog.Builder(NetworkUtils.getDialogContext(getActivity()));
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.btn_rate_us,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                Analytics.trackEvent(getActivity(), "Google Play Store", "Dashboard", getString(R.string.btn_rate_us) + " Dialog");
                                NetworkUtils.savePreference(getActivity(),
                                        "rateus_count", -1);
                                AppLinks.rateApp(getActivity());
                            } catch (Exception e) {
                                ErrorLogger.logException(e);
                            }
                        }
                    });
            builder.setNegativeButton(R.string.btn_remind_later,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                NetworkUtils.savePreference(getActivity(),
                                        "rateus_count", 0);
                            } catch (Exception e) {
                                ErrorLogger.logException(e);
                            }
                        }
                    });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (NetworkUtils.getPreference(getActivity(),
                            "rateus_count", 0) != -1) {
                        NetworkUtils.savePreference(getActivity(), "rateus_count", 0);
                    }
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (NetworkUtils.getPreference(getActivity(),
                            "rateus_count", 0) != -1) {
                        NetworkUtils.savePreference(getActivity(), "rateus_count", 0);
                    }
                }
            });
            rateUsDialog = builder.create();
            rateUsDialog.show();
            // getButton returns the buttons only once the dialog has been shown, so coloring must
            // follow show.
            rateUsDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
            rateUsDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.txt_light_gray));
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Closes the current rate-us dialog if there is one and clears the field, so repeated calls do
     * nothing; errors are only logged.
     */
    private void dismissRateUsDialog() {
        try {
            if (rateUsDialog != null) {
                if (rateUsDialog.isShowing()) {
                    rateUsDialog.dismiss();
                }
                rateUsDialog.cancel();
                rateUsDialog = null;
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Decides between fetching and reusing config, and does nothing offline. If the last
     * successful response is at least one day old, using the same date conversion as
     * refreshDataIfStale, it calls requestAppData. A gap of 0 reuses the cached response through
     * applyAppData, unless none is stored, in which case it fetches anyway.
     */
    Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // Removes any other queued copy so this run alone handles the check.
            handler.removeCallbacks(updateRunnable);
            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                String lastUpdate = NetworkUtils.getPreference(getActivity(), "last_pesponce_update_date", "01-01-2016");
                String currentUpdate = NetworkUtils.formatDate(new Date().getTime(), "dd-MM-yyyy");
                String previousDate = NetworkUtils.convertDate(lastUpdate, "dd-MM-yyyy", "yyyy-MM-dd");
                String currentDate = NetworkUtils.convertDate(currentUpdate, "dd-MM-yyyy", "yyyy-MM-dd");

                int dayDifferent = NetworkUtils.getDayDifference(previousDate, currentDate);
                ErrorLogger.log(logTag, "last_update:" + lastUpdate);
                ErrorLogger.log(logTag, "current_update:" + currentUpdate);
                ErrorLogger.log(logTag, "day_different:" + dayDifferent);
                if (dayDifferent >= 1) {
                    requestAppData();
                } else {
                    String response = NetworkUtils.getPreference(getActivity(), "last_responce_data", "");
                    if (response.length() != 0) {
                        applyAppData();
                    } else {
                        requestAppData();
                    }
                }
            }
        }
    };

    /**
     * Manual rate action: stores -1 so the automatic prompt never appears again, then opens the
     * rating page. Offline it only shows the connection message.
     */
    public void onClickRateUs(View view) {
        try {
            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                dialogs.showMessage(getActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available), false);
            } else {
                Analytics.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.btn_rate_us));
                NetworkUtils.savePreference(getActivity(),
                        "rateus_count", -1);
                AppLinks.rateApp(getActivity());
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Builds a plain-text send intent to the support address, with a subject naming the brand and
     * app. Request code 108 makes onActivityResult show an interstitial when the user returns.
     */
    public void onClickFeedback(View view) {
        try {
            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                dialogs.showMessage(getActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available), false);
            } else {
                Analytics.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.feedback));
                String subject = "Feedback for " + AppLinks.brandName + " " + getString(R.string.app_name) + " downloaded from ";
                subject += "Google Play Store";
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.support_address)});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

                // Prefer the Gmail app when it can handle the intent
                List<ResolveInfo> matches = getPackageManager().queryIntentActivities(emailIntent, 0);
                // When several handlers match, the last one passing the package-suffix or
                // activity-name test wins. If none pass, the intent stays implicit and the system
                // resolves it.
                ResolveInfo best = null;
                for (ResolveInfo info : matches)
                    if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail"))
                        best = info;
                if (best != null)
                    emailIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
                startActivityForResult(emailIntent, 108);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Tracks the tap and hands off to AppLinks.openMoreApps; offline it only shows the connection
     * message.
     */
    public void onClickMoreApps(View view) {
        try {
            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                dialogs.showMessage(getActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available), false);
            } else {
                Analytics.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.moreapps));
                AppLinks.openMoreApps(getActivity());
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Tracks the tap and hands off to AppLinks.shareApp; offline it only shows the connection
     * message.
     */
    public void onClickShareApp(View view) {
        try {
            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                dialogs.showMessage(getActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available), false);
            } else {
                Analytics.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.shareapp));
                AppLinks.shareApp(getActivity());
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Both delayed tasks are removed so neither runs against a destroyed activity; analytics is
     * stopped before the superclass call.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacks(updateRunnable);
        handler.removeCallbacks(rateUsRunnable);
        Analytics.stop(getActivity());
        super.onDestroy();
    }

    /**
     * A single progress view reused across requests, created on first show.
     */
    private ProgressView progressView;

    /**
     * Shows or hides the request progress view; hiding when none exists does nothing. Failures,
     * including those from the third-party view, are only logged.
     */
    private void showProgress(boolean show) {
        try {
            if (show) {
                if (progressView == null) {
                    progressView = new ProgressView(getActivity());
                }
                progressView.setColor(Color.parseColor("#D32F2F"));
                progressView.setCancelable(true);
                progressView.run();
            } else {
                if (progressView != null) {
                    progressView.dismiss();
                }
            }
        } catch (Exception e) {
            try {
                ErrorLogger.logException(e);
            } catch (Exception e2) {
                ErrorLogger.logException(e2);
            }
        }
    }

    /**
     * Exits only on a second press while the 3000 ms timer from the first press is still running.
     * Otherwise it starts the timer and shows the exit message.
     */
    @Override
    public void onBackPressed() {
        if (ExitTimer.isRunning()) {
            setResult(RESULT_OK);
            exitApp(getActivity());
        } else {
            ExitTimer.start(3000);
            Toast.makeText(getActivity(), getString(R.string.exit_msg), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the request parameters to the app data URL, with UpdateCallback handling the reply.
     * Requests on the previous client are cancelled first, so only the newest response is applied.
     * Offline it does nothing, and failures while building the request are only logged.
     */
    public void requestAppData() {
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            try {
                RequestParams config = ApiUrls.getRequestParams(getActivity());

                if (apiTask != null) {
                    apiTask.cancelRequests(getActivity(), true);
                }
                apiTask = new AsyncHttpClient();
                NetworkUtils.prepareRequest(getActivity(), apiTask);
                apiTask.post(getActivity(), ApiUrls.getAppDataUrl(getActivity()), config, new UpdateCallback());
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

}
