/*
 * Shows the picture whose file path comes in the image_uri extra and shares it. Sharing wraps the
 * file in a FileProvider content URI and sends it through the system chooser with read permission
 * granted. The done button and the back button each set a result before closing.
 */
package com.zalderia.wallpaper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;

import com.hd.fashion.nameonpics.nameart.R;
import com.zalderia.wallpaper.analytics.Analytics;

import java.io.File;

/**
 * Shows a saved picture (image_uri, its path) and shares it. Done returns RESULT_OK, back
 * RESULT_CANCELED.
 */
public class ShareActivity extends BaseActivity {
    /**
     * A plain file path, despite the extra's name, and not a URI.
     */
    private String imagePath;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_share);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        Analytics.trackScreen(getActivity(), "Share");

        imagePath = getIntent().getStringExtra("image_uri");
        ((ImageView) findViewById(R.id.share_image)).setImageBitmap(BitmapFactory.decodeFile(imagePath));

        findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The authority must match the provider declared in the manifest, and the file
                // must be under one of its configured paths, or getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(getActivity(), getPackageName() + ".fileprovider", new File(imagePath));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // Lets the receiving app read the content URI without any storage permission of
                // its own.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, getString(R.string.share)));
            }
        });
        findViewById(R.id.share_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The result is set before super finishes the activity, so the caller receives it.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }
}
