/*
 * A RecyclerView with a vertical LinearLayoutManager by default that swaps itself with an empty
 * view whenever its adapter has no items. An observer on the current adapter re-checks the count
 * after full changes, inserts and removes. setAdapter and setEmptyView re-check it too, so either
 * may be called first.
 */
package com.zenretia.garfieldstickertap.ui.widgets;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class EmptyRecyclerView extends RecyclerView {

    private View                      emptyView;
    /**
     * Only count-changing events are handled. Item updates and moves leave the count as it was.
     */
    private final AdapterDataObserver dataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyState();
        }
    };


    public EmptyRecyclerView(Context context) {
        super(context);
        setupLayoutManager(context);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupLayoutManager(context);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupLayoutManager(context);
    }

    private void setupLayoutManager(Context context){
        setLayoutManager(new LinearLayoutManager(context));
    }

    void updateEmptyState() {
        // Does nothing until both an empty view and an adapter are set. With 0 items, the empty
        // view is shown and the list is set to GONE. With any items, the reverse.
        if (emptyView != null && getAdapter() != null) {
            final boolean emptyViewVisible = getAdapter().getItemCount() == 0;
            emptyView.setVisibility(emptyViewVisible ? VISIBLE : GONE);
            setVisibility(emptyViewVisible ? GONE : VISIBLE);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        final Adapter oldAdapter = getAdapter();
        // Detaching from the old adapter stops its later changes from toggling visibility for a
        // list it no longer fills.
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(dataObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(dataObserver);
        }

        updateEmptyState();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyState();
    }
}
