/*
 * Reuses PathAdapter unchanged; its constructor only passes the context and loader up.
 */
package com.zalderia.wallpaper.adapters;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The editor's outlines.
 */
public class OutlineAdapter extends PathAdapter {
    public OutlineAdapter(Context context, ImageLoader imageLoader) {
        super(context, imageLoader);
    }
}
