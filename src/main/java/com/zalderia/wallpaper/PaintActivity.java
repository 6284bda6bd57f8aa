/*
 * A drawing screen. It gives the brush overlay the first brush and turns the shared drawing flag
 * on. Undo removes the last stroke. Done renders the view to a PNG in the app's files, returns
 * that path as paint_path and closes. The flag is turned off again when the screen is destroyed.
 */
package com.zalderia.wallpaper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.android.Brusheffect.BrushEffects;
import com.android.Brusheffect.OverlayBrushView;
import com.hd.fashion.nameonpics.nameart.R;
import com.zalderia.wallpaper.analytics.Analytics;
import com.zalderia.wallpaper.utils.ErrorLogger;
import com.zalderia.wallpaper.utils.NetworkUtils;

import java.io.File;

/**
 * A finger-drawing screen over a transparent page. Done saves the drawing as a PNG and returns its
 * path as paint_path; back returns nothing.
 */
public class PaintActivity extends BaseActivity {
    private OverlayBrushView paintView;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_paint);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        Analytics.trackScreen(getActivity(), "Paint");

        paintView = findViewById(R.id.paint_view);
        // Index 0 is the first brush, read from assets brush/b1.
        paintView.setBrush(BrushEffects.getInstance(getActivity()).getBrush(0));
        // The flag is static, so this also turns drawing on for any other overlay still alive.
        OverlayBrushView.drawingDisabled = false;

        findViewById(R.id.paint_undo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paintView.undo();
            }
        });
        findViewById(R.id.paint_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The millisecond timestamp gives each save its own name in the app's internal
                    // files folder.
                    File file = new File(getFilesDir(), "paint_" + System.currentTimeMillis() + ".png");
                    Intent intent = new Intent();
                    // The result carries whatever writeBitmap returns as the saved file's path.
                    intent.putExtra("paint_path", NetworkUtils.writeBitmap(NetworkUtils.getBitmapFromView(paintView), file,
                            Bitmap.CompressFormat.PNG, 100));
                    setResult(Activity.RESULT_OK, intent);
                } catch (Exception e) {
                    // On a failure no result is set, so the caller gets RESULT_CANCELED with no
                    // data.
                    ErrorLogger.logException(getActivity(), "PaintActivity", e);
                }
                // Runs on success and on failure alike, so Done always closes the screen.
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The editor's brush overlay shares the flag; it takes no strokes until a brush is picked.
        OverlayBrushView.drawingDisabled = true;
        super.onDestroy();
    }
}
