package com.zalderia.wallpaper.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.objects.EmojiObject;
import com.hd.fashion.nameonpics.nameart.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * One sticker category of the sticker dialog. A tap picks or unpicks a sticker, and a picked one
 * is shown on a highlight.
 */
public class StickerAdapter extends BaseAdapter {
    private final Context context;
    private final ImageLoader imageLoader;
    private List<EmojiObject> items = new ArrayList<>();

    public StickerAdapter(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
    }

    /** Shows the given list itself, so picks are made on the caller's objects. */
    public void setItems(List<EmojiObject> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void selectItem(int position) {
        items.get(position).isSelected = !items.get(position).isSelected;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_sticker, parent, false);
        view.setActivated(items.get(position).isSelected);
        imageLoader.displayImage(items.get(position).emoji_path, (ImageView) view.findViewById(R.id.sticker_image));
        return view;
    }
}
