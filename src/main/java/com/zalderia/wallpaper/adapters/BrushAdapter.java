/*
 * Reuses PathAdapter unchanged; the only member is a constructor that hands the context and image
 * loader up.
 */
package com.zalderia.wallpaper.adapters;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The editor's magic brushes, as thumbnails.
 */
public class BrushAdapter extends PathAdapter {
    public BrushAdapter(Context context, ImageLoader imageLoader) {
        super(context, imageLoader);
    }
}
