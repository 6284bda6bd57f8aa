/*
 * Checks when the interstitial ad shows around the editor. Online, the home screen's gallery tap
 * shows one ad and starts the editor for request code 9824, and in the editor ten taps on lay10
 * add none while the eleventh adds one. Offline, the gallery tap starts the editor with no ad.
 */
package com.zalderia.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.hd.fashion.nameonpics.nameart.R;
import com.startapp.android.publish.adsCommon.StartAppAd;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class AdsTest extends AppTestBase {

    @Test
    public void editorOpensThroughTheInterstitialOnlineDirectlyOfflineAndEveryEleventhActionShowsOne() throws Exception {
        grantStorage();
        Activity home = launch(app);
        pass(1000);
        // The first more-apps slot turns visible once the server's answer is applied, so the taps
        // below come after the home screen's data load.
        waitFor(() -> home.findViewById(R.id.lay_moreapps_1).getVisibility() == View.VISIBLE);

        // The shown count is read through a static call, so it is checked as a difference from
        // this baseline rather than from zero.
        int shown = StartAppAd.getShownCount();
        home.findViewById(R.id.lygallery).performClick();
        assertEquals(shown + 1, StartAppAd.getShownCount());
        ShadowActivity.IntentForResult editor = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MainActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(9824, editor.requestCode);

        MainActivity main = start(MainActivity.class, editor.intent);
        for (int action = 1; action <= 10; action++) {
            main.findViewById(R.id.lay10).performClick();
        }
        assertEquals(shown + 1, StartAppAd.getShownCount());
        main.findViewById(R.id.lay10).performClick();
        assertEquals(shown + 2, StartAppAd.getShownCount());

        goOffline();
        home.findViewById(R.id.lygallery).performClick();
        assertEquals(shown + 2, StartAppAd.getShownCount());
        assertEquals(9824, shadowOf(home).getNextStartedActivityForResult().requestCode);
    }
}
