/*
 * Loads a brush's stamp pictures from the app's assets through one shared instance per process.
 * getInstance creates that instance on first use and keeps the application context's asset
 * manager. getBrush(i) lists the folder brush/b(i+1), sorts the file names and decodes each file
 * to a Bitmap in that order.
 */
package com.android.Brusheffect;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The magic brushes: brush i stamps the pictures in assets brush/b(i+1)/, in name order.
 */
public class BrushEffects {
    private static BrushEffects instance;
    private final AssetManager assets;

    private BrushEffects(Context context) {
        // The application context is kept rather than the given one, so the static instance holds
        // no activity.
        assets = context.getApplicationContext().getAssets();
    }

    /**
     * Synchronized so that two threads cannot both create an instance. The context is used only on
     * the first call and ignored after that.
     */
    public static synchronized BrushEffects getInstance(Context context) {
        if (instance == null) {
            instance = new BrushEffects(context);
        }
        return instance;
    }

    public ArrayList<Bitmap> getBrush(int index) {
        ArrayList<Bitmap> images = new ArrayList<>();
        // The index is zero-based, so index 0 reads brush/b1.
        String folder = "brush/b" + (index + 1);
        try {
            String[] names = assets.list(folder);
            // Sorting is by string, so 1.png, 10.png and 2.png stamp in that order, not in numeric
            // order.
            Arrays.sort(names);
            for (String name : names) {
                try (InputStream in = assets.open(folder + "/" + name)) {
                    images.add(BitmapFactory.decodeStream(in));
                }
            }
        } catch (IOException e) {
            // On an IOException the pictures decoded so far are still returned; if the listing
            // itself fails, the list is empty.
            e.printStackTrace();
        }
        return images;
    }
}
