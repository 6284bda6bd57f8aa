package com.zalderia.wallpaper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.hd.fashion.nameonpics.nameart.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalderia.wallpaper.adapters.PathAdapter;
import com.zalderia.wallpaper.analytics.Analytics;
import com.zalderia.wallpaper.utils.NetworkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * My downloads: the saved pictures in a grid, newest first. A tap opens it in ShareActivity.
 */
public class MyGallaryActivity extends BaseActivity {
    /**
     * Holds the grid's items in the same order, so a tap's position indexes this list.
     */
    private final ArrayList<String> paths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_my_gallary);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        Analytics.trackScreen(getActivity(), "My downloads");

        // listFiles returns null when the folder is missing or cannot be read; the list then stays
        // empty.
        File[] files = NetworkUtils.getSaveFolder(getActivity()).listFiles();
        if (files != null) {
            // Files compare by path, so the reversed order is descending by name, e.g. b.png
            // before a.png.
            Arrays.sort(files, Collections.reverseOrder());
            for (File file : files) {
                paths.add("file://" + file.getAbsolutePath());
            }
        }
        // The empty label shows only when no files were found.
        findViewById(R.id.gallery_empty).setVisibility(paths.isEmpty() ? View.VISIBLE : View.GONE);

        GridView grid = findViewById(R.id.gallery_grid);
        PathAdapter adapter = new PathAdapter(getActivity(), ImageLoader.getInstance());
        grid.setAdapter(adapter);
        adapter.setItems(paths);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ShareActivity.class);
                intent.putExtra("image_uri", paths.get(position).substring("file://".length()));
                startActivity(intent);
            }
        });
    }
}
