/*
 * Adds a fixed left offset of R.dimen.dimen_1, in pixels, so a row of n items carries n-1 margins;
 * 4 items, for example, get 3.
 */
package com.zenretia.garfieldstickertap.main.service.views;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zenretia.garfieldstickertap.R;

/**
 * Puts the item margin before every item but the first, as PackListHelper counts the margins
 * when it sizes the pack columns.
 */
public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public ItemSpacingDecoration(Context context) {
        this.spacing = context.getResources().getDimensionPixelSize(R.dimen.dimen_1);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Position 0, and a view with no adapter position (-1), get no offset.
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.left = spacing;
        }
    }
}
