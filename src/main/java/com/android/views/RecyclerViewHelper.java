/*
 * Wraps a list's LinearLayoutManager to read the item count and the first visible position.
 */
package com.android.views;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * What a list's layout manager knows of its scroll position.
 */
public class RecyclerViewHelper {
    private final LinearLayoutManager layoutManager;

    private RecyclerViewHelper(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public static RecyclerViewHelper create(RecyclerView recyclerView) {
        // The cast requires a LinearLayoutManager or a subclass; any other layout manager, or
        // none, fails here.
        return new RecyclerViewHelper((LinearLayoutManager) recyclerView.getLayoutManager());
    }

    public int getItemCount() {
        return layoutManager.getItemCount();
    }

    public int findFirstVisibleItemPosition() {
        return layoutManager.findFirstVisibleItemPosition();
    }
}
