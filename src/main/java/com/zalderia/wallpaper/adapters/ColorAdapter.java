/*
 * Backs a list of swatches from its own copy of colour strings. setItems replaces the copy and
 * asks for a redraw, and getView reuses or inflates an item_color row and paints its swatch.
 * getColor and getItem both return the string at a position.
 */
package com.zalderia.wallpaper.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.hd.fashion.nameonpics.nameart.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The background colours, given as colour strings, each shown as a swatch.
 */
public class ColorAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<String> colors = new ArrayList<>();

    public ColorAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<String> items) {
        colors.clear();
        colors.addAll(items);
        notifyDataSetChanged();
    }

    public String getColor(int position) {
        return colors.get(position);
    }

    @Override
    public int getCount() {
        return colors.size();
    }

    @Override
    public Object getItem(int position) {
        return colors.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids are not stable across setItems calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_color, parent, false);
        // Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB and throws
        // IllegalArgumentException on any string it cannot read, so a bad entry fails while that
        // row is drawn.
        view.findViewById(R.id.color_swatch).setBackgroundColor(Color.parseColor(colors.get(position)));
        return view;
    }
}
