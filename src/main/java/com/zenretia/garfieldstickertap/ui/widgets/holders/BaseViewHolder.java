/*
 * Base for row holders used outside RecyclerView: a subclass keeps the row view and fills it from
 * one item of type T in bind.
 */
package com.zenretia.garfieldstickertap.ui.widgets.holders;

import android.view.View;

/**
 * Holds the views of one list row (kept as the row's tag) and fills them from an item.
 */
public abstract class BaseViewHolder<T> {

    protected final View itemView;

    public BaseViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public abstract void bind(T item);
}
