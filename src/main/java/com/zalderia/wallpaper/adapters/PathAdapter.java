/*
 * Keeps its own copy of path strings and serves them to a list or grid. setItems replaces the copy
 * and asks for a redraw, and getView reuses or inflates an item_thumb row and asks the loader to
 * put that path's picture into it. getPath and getItem both return the string at a position.
 */
package com.zalderia.wallpaper.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.hd.fashion.nameonpics.nameart.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of pictures given by their paths, each shown as a thumbnail through the image loader.
 */
public class PathAdapter extends BaseAdapter {
    private final Context context;
    private final ImageLoader imageLoader;
    private final ArrayList<String> paths = new ArrayList<>();

    public PathAdapter(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
    }

    public void setItems(List<String> items) {
        paths.clear();
        paths.addAll(items);
        notifyDataSetChanged();
    }

    public String getPath(int position) {
        return paths.get(position);
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not stay stable across setItems calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView also came from item_thumb, so thumb_image is looked up again on
        // it.
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_thumb, parent, false);
        // The picture is requested again on every call, so a reused row is given the new path's
        // picture.
        imageLoader.displayImage(paths.get(position), (ImageView) view.findViewById(R.id.thumb_image));
        return view;
    }
}
