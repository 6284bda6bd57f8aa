/*
 * Tests the home screen that the launcher opens. It covers the daily app data fetched from the
 * stub server and kept in preferences, the more-apps slots, the update offer, the rate dialog, and
 * the buttons that ask for storage and open other screens. It also covers links that need a
 * connection and, on launch, the crash handler and cache clearing. Most tests go through
 * launchAndLoad, and nextStarted checks the request code of what each tap started.
 */
package com.zalderia.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.hd.fashion.nameonpics.nameart.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalderia.wallpaper.utils.NetworkUtils;
import com.zalderia.wallpaper.utils.RequestCodes;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HomeScreenTest extends AppTestBase {

    /** Launches the home screen and lets its data check run and the server answer. */
    private SplashActivity launchAndLoad() throws Exception {
        int dialogs = ShadowDialog.getShownDialogs().size();
        SplashActivity home = (SplashActivity) launch(app);
        pass(1000);
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs().subList(dialogs, ShadowDialog.getShownDialogs().size())) {
                if (dialog instanceof com.android.progressview.ProgressView) {
                    return !dialog.isShowing();
                }
            }
            return server == null;
        });
        idle();
        return home;
    }

    private String preference(String key) {
        return NetworkUtils.getPreference(app, key, "");
    }

    private static String today() {
        // Today as two-digit day, two-digit month and four-digit year with dashes, the form the
        // stored dates are compared in.
        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date());
    }

    private static String title(Dialog dialog) {
        // Reads the support library's alert title view, so it fits support AlertDialogs.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Runs whatever the button's click posted before the caller checks its effects.
        idle();
    }

    private String nextStarted(Activity from, int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // Explicit intents yield their class name; store and other links have no component and
        // yield their data string.
        return started.intent.getComponent() != null ? started.intent.getComponent().getClassName() : started.intent.getDataString();
    }

    @Test
    public void launcherBringsUpHomeScreenWithServerSlots() throws Exception {
        Activity home = launchAndLoad();
        assertTrue(home instanceof SplashActivity);
        for (int id : new int[]{R.id.lygallery, R.id.lydownloads, R.id.lyalbum, R.id.plus_one_standard_button, R.id.lay_moreapps_1, R.id.lay_moreapps_2}) {
            assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
        }
        String first = ((TextView) home.findViewById(R.id.txt_moreapps_1)).getText().toString();
        String second = ((TextView) home.findViewById(R.id.txt_moreapps_2)).getText().toString();
        // The two slots show two different, non-empty app names from the server's list.
        assertTrue(first + " / " + second, !first.equals(second) && first.length() > 0 && second.length() > 0);
    }

    @Test
    public void dailyAppDataIsStoredAppliedAndTheSameDayTakenFromTheStore() throws Exception {
        launchAndLoad();
        // After one load, the day of the answer and its values are in the preferences; the
        // expected strings come from the stub data file.
        assertEquals(today(), preference("last_pesponce_update_date"));
        assertEquals("1", preference("category_id"));
        assertEquals("banner-1", preference("google_banner_id"));
        assertTrue(preference("meta_data").contains("\"border_file_max\":24"));
        // With the server stopped and set to null, launchAndLoad does not wait for a progress
        // dialog, and the same-day launch still fills the second slot from what was stored.
        server.stop(0);
        server = null;
        SplashActivity again = launchAndLoad();
        assertEquals(View.VISIBLE, again.findViewById(R.id.lay_moreapps_2).getVisibility());
        // Restarts the server so that stopServer has one to stop after the test.
        startServer();
    }

    @Test
    public void anAnswerWithStatusFalseChangesNothing() throws Exception {
        // An answer with statuscode false stores nothing and leaves the first slot invisible. The
        // sleep and the pass give the request time to finish before the checks.
        useData(data -> data.getAsJsonObject("app").addProperty("statuscode", false));
        SplashActivity home = launchAndLoad();
        Thread.sleep(300);
        pass(100);
        assertEquals("", preference("last_responce_data"));
        assertEquals("", preference("category_id"));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.lay_moreapps_1).getVisibility());
    }

    @Test
    public void moreAppsLeaveOutThisAppAndInstalledOnesAndOpenTheStorePage() throws Exception {
        // Adds this app itself to the server's list and installs two listed apps. Only one listed
        // app is left for the first slot, and the second slot stays invisible.
        useData(data -> {
            JsonObject own = new JsonObject();
            own.addProperty("package_name", app.getPackageName());
            own.addProperty("app_name", "Name Art");
            own.addProperty("app_icon_url", "files/icons/app1.png");
            data.getAsJsonObject("app").getAsJsonArray("appDatas").add(own);
        });
        for (String installed : new String[]{"com.example.quote.maker", "com.example.sticker.camera"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = installed;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        SplashActivity home = launchAndLoad();
        waitFor(() -> home.findViewById(R.id.lay_moreapps_1).getVisibility() == View.VISIBLE);
        assertEquals("Photo Frames", ((TextView) home.findViewById(R.id.txt_moreapps_1)).getText().toString());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.lay_moreapps_2).getVisibility());
        waitFor(() -> ((android.widget.ImageView) home.findViewById(R.id.img_moreapps_1)).getDrawable() != null);

        // Tapping the first slot's icon opens its store page for result 108; tapping the hidden
        // second slot starts nothing.
        home.findViewById(R.id.img_moreapps_1).performClick();
        assertEquals("market://details?id=com.example.photo.frames", nextStarted(home, 108));
        home.findViewById(R.id.lay_moreapps_2).performClick();
        assertNull(shadowOf(home).getNextStartedActivityForResult());
    }

    @Test
    public void updateOfferCanBePutOffOnlyWhenItIsOne() throws Exception {
        // Runs with update_app 1 and then 2. Only with 1 can the offer be cancelled and show its
        // negative button; with either value, the positive button opens the store page.
        for (int updateApp = 1; updateApp <= 2; updateApp++) {
            final int offer = updateApp;
            useData(data -> {
                data.getAsJsonObject("app").addProperty("update_app", offer);
                data.getAsJsonObject("app").addProperty("current_version_code", 5);
            });
            SplashActivity home = launchAndLoad();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(offer == 1, shadowOf(dialog).isCancelable());
            assertEquals(offer == 1, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
            press(dialog, DialogInterface.BUTTON_POSITIVE);
            assertEquals("market://details?id=" + app.getPackageName(), shadowOf(home).getNextStartedActivity().getDataString());
            // Clears the stored answer so the next round's launch fetches the changed data.
            NetworkUtils.savePreference(app, "last_responce_data", "");
        }
    }

    @Test
    public void rateDialogComesOnTheFifthResumeRateEndsItAndRemindLaterCountsAgain() throws Exception {
        // One launch takes the count from 3 to 5, and the rate dialog is up 3000 ms later.
        NetworkUtils.savePreference(app, "rateus_count", 3);
        SplashActivity home = launchAndLoad();
        assertEquals(5, NetworkUtils.getPreference(app, "rateus_count", 0));
        pass(3000);
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Rate Name Art", title(rate));
        // Rate sets the count to -1 and opens the store page, and a later resume leaves it at -1.
        press(rate, DialogInterface.BUTTON_POSITIVE);
        assertEquals(-1, NetworkUtils.getPreference(app, "rateus_count", 0));
        assertEquals("market://details?id=" + app.getPackageName(), nextStarted(home, 108));
        home.onResume();
        assertEquals(-1, NetworkUtils.getPreference(app, "rateus_count", 0));

        // From 4, one resume brings the dialog back. Its negative button resets the count to 0;
        // the -5 default shows that 0 was stored.
        NetworkUtils.savePreference(app, "rateus_count", 4);
        home.onResume();
        pass(3000);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, NetworkUtils.getPreference(app, "rateus_count", -5));
    }

    @Test
    public void homeButtonsAskForStorageThenOpenTheirScreens() throws Exception {
        SplashActivity home = launchAndLoad();
        // Without storage permission, the gallery tap asks with PERMISSION_GALLERY and starts an
        // intent without a component. The editor starts for 9824 after the grant comes in.
        home.findViewById(R.id.lygallery).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(RequestCodes.PERMISSION_GALLERY, request.requestCode);
        assertNull(shadowOf(home).getNextStartedActivityForResult().intent.getComponent());
        grantStorage();
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        assertEquals(MainActivity.class.getName(), nextStarted(home, 9824));
        home.findViewById(R.id.lydownloads).performClick();
        assertEquals(MyGallaryActivity.class.getName(), nextStarted(home, RequestCodes.DOWNLOADS));
        home.findViewById(R.id.lyalbum).performClick();
        assertEquals(FnFActivity.class.getName(), nextStarted(home, RequestCodes.ALBUMS));

        goOffline();
        // Offline, the albums button shows the connection dialog and starts nothing.
        home.findViewById(R.id.lyalbum).performClick();
        assertEquals(app.getString(R.string.connection_title), title(ShadowDialog.getLatestDialog()));
        assertNull(shadowOf(home).getNextStartedActivityForResult());
    }

    @Test
    public void linksOpenOnlineAndOfflineTheSettingsMessageLeadsToANewDataCheck() throws Exception {
        SplashActivity home = launchAndLoad();
        // Each link is invoked through its click method with a null view. Online, rate, feedback
        // mail and more apps start for result 108, and share starts a chooser.
        home.onClickRateUs(null);
        assertEquals("market://details?id=" + app.getPackageName(), nextStarted(home, 108));
        home.onClickFeedback(null);
        ShadowActivity.IntentForResult mail = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(108, mail.requestCode);
        assertEquals(app.getString(R.string.support_address), mail.intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.intent.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Feedback for Zalderia Name Art"));
        home.onClickMoreApps(null);
        assertEquals("market://search?q=pub:Zalderia", nextStarted(home, 108));
        home.onClickShareApp(null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).getNextStartedActivity().getAction());

        goOffline();
        // Offline, sharing shows the no-connection message, whose positive button opens the
        // wireless settings for result 222.
        home.onClickShareApp(null);
        Dialog message = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.connection_not_available), ((TextView) message.findViewById(android.R.id.message)).getText().toString());
        press(message, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.intent.getAction());
        assertEquals(222, settings.requestCode);

        // Back online and with the stored answer cleared, the result from settings leads to a
        // fresh data check that stores a new answer.
        goOnline();
        NetworkUtils.savePreference(app, "last_responce_data", "");
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        pass(1000);
        waitFor(() -> preference("last_responce_data").length() > 0);
    }

    @Test
    public void plusOneBackTwiceWeeklyCacheClearingAndCrashHandler() throws Exception {
        // The handler set here is the one in place before launch. A crash sent to the handler in
        // place after launch reaches it unchanged, and the day is stored as last_user_update.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
        try {
            SplashActivity home = launchAndLoad();
            RuntimeException crash = new RuntimeException("crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, handedOn[0]);
            assertEquals(today(), preference("last_user_update"));

            // The +1 button opens the web store page for PLUS_ONE.
            home.findViewById(R.id.plus_one_standard_button).performClick();
            assertEquals(storePage(), nextStarted(home, RequestCodes.PLUS_ONE));

            // A bitmap put in the image loader's memory cache survives a same-day launch and is
            // gone after a launch with an old last_user_update.
            Bitmap probe = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            ImageLoader.getInstance().getMemoryCache().put("probe", probe);
            launch(app);
            assertNotNull("the same day the caches stay", ImageLoader.getInstance().getMemoryCache().get("probe"));
            NetworkUtils.savePreference(app, "last_user_update", "01-01-2020");
            launch(app);
            assertNull("a week later they are cleared", ImageLoader.getInstance().getMemoryCache().get("probe"));

            // The first back only shows the exit message; a second back 1000 ms later finishes the
            // screen.
            home.onBackPressed();
            assertEquals(app.getString(R.string.exit_msg), ShadowToast.getTextOfLatestToast());
            assertFalse(home.isFinishing());
            pass(1000);
            home.onBackPressed();
            assertTrue(home.isFinishing());
        } finally {
            // Restores the default handler that was in place before this test.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    private String storePage() {
        return "https://play.google.com/store/apps/details?id=" + app.getPackageName();
    }
}
