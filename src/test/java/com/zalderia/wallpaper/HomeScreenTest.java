package com.zalderia.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.hd.fashion.nameonpics.nameart.R;

import org.junit.Test;

public class HomeScreenTest extends AppTestBase {

    @Test
    public void launcherBringsUpHomeScreenWithServerSlots() throws Exception {
        Activity home = launch(app);
        assertTrue(home instanceof SplashActivity);
        for (int id : new int[]{R.id.lygallery, R.id.lydownloads, R.id.lyalbum, R.id.plus_one_standard_button}) {
            assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
        }
        pass(1000);
        waitFor(() -> home.findViewById(R.id.lay_moreapps_2).getVisibility() == View.VISIBLE);
        String first = ((TextView) home.findViewById(R.id.txt_moreapps_1)).getText().toString();
        String second = ((TextView) home.findViewById(R.id.txt_moreapps_2)).getText().toString();
        assertTrue(first + " / " + second, !first.equals(second) && first.length() > 0 && second.length() > 0);
    }
}
