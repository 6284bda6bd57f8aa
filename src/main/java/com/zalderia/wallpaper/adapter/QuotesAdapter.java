/*
 * Feeds a RecyclerView from the adapter's own list of TempFnFData items. setItems replaces that
 * list and redraws every row. onCreateViewHolder inflates one item_quote row per holder, and
 * onBindViewHolder fills the holder's image and text from the item at its position. Each holder
 * listens for taps on its whole row and passes them to the one listener, if one is set.
 */
package com.zalderia.wallpaper.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.objects.TempFnFData;
import com.hd.fashion.nameonpics.nameart.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The album pictures: each item shows its picture through the image loader and its tag line, and
 * reports a tap with its position.
 */
public class QuotesAdapter extends RecyclerView.Adapter<QuotesAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(int position, View v);
    }

    private final Context context;
    private final ImageLoader imageLoader;
    /**
     * Owned list: setItems copies the caller's entries into it, so later changes to the caller's
     * list show only after another setItems call.
     */
    private final ArrayList<TempFnFData> items = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    public QuotesAdapter(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
    }

    /**
     * The argument must not be null, because addAll reads it; an empty list leaves zero rows.
     */
    public void setItems(List<TempFnFData> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_quote, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        imageLoader.displayImage(items.get(position).quote_image, holder.image);
        holder.title.setText(items.get(position).quote_title);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView image;
        final TextView title;

        Holder(View view) {
            super(view);
            image = view.findViewById(R.id.quote_image);
            title = view.findViewById(R.id.quote_title);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns NO_POSITION while a row is being removed or a data change
            // is still pending, so such taps are dropped rather than reported with an invalid
            // index.
            if (onItemClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClick(getAdapterPosition(), v);
            }
        }
    }
}
