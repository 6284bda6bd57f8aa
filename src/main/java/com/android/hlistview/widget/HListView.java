/*
 * Shows an adapter's items side by side inside one horizontal LinearLayout placed in the scroll
 * view. setAdapter registers a data observer, and each change or invalidation reruns fill, which
 * throws away every item view and builds them again. Each item view gets a click listener that
 * reports its position and id through performItemClick.
 */
package com.android.hlistview.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A horizontal list: one view per adapter item in a row that scrolls sideways, rebuilt whenever
 * the adapter's data changes. A tap on an item reports it to the item click listener.
 */
public class HListView extends AdapterView<ListAdapter> {
    private final LinearLayout row;
    private ListAdapter adapter;
    /**
     * Both callbacks rebuild the whole row, because fill keeps no views to update.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }

        @Override
        public void onInvalidated() {
            fill();
        }
    };

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // A HorizontalScrollView holds one child, so all item views go into this row.
        addView(row);
    }

    public void setAdapter(ListAdapter adapter) {
        // The old adapter is unregistered first, so its changes no longer rebuild this view.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        // The adapter must not be null, since the observer is registered on it directly.
        adapter.registerDataSetObserver(observer);
        fill();
    }

    private void fill() {
        // Every fill starts from empty, and each getView call gets a null convertView, so all item
        // views are created fresh.
        row.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The position is copied to a final variable for the click listener to capture.
            final int position = i;
            final View item = adapter.getView(i, null, row);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    performItemClick(item, position, adapter.getItemId(position));
                }
            });
            row.addView(item);
        }
    }
}
