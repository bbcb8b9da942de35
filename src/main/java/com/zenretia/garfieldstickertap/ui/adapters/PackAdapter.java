/*
 * Builds the pack bar's item views in code, each a NetworkImageView sized to a fixed width and the
 * full bar height. The selection is a plain index kept here. Binding reads that index to choose
 * between a pack's two preview paths. Each view's tag is its position, which lets the one shared
 * click listener tell which pack was tapped.
 */
package com.zenretia.garfieldstickertap.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenretia.garfieldstickertap.model.ImagePack;
import com.zenretia.garfieldstickertap.ui.widgets.NetworkImageView;

import java.util.List;

/**
 * The packs of the pack bar, each shown by its keyboard icon (the selected icon for the selected
 * pack) in a column of itemWidth. Each item view is tagged with its Integer position.
 */
public class PackAdapter extends RecyclerView.Adapter<PackAdapter.PackHolder> {

    private final List<ImagePack> packs;
    private final int itemWidth;
    private final View.OnClickListener clickListener;
    /**
     * -1 means no pack is selected, so every item shows its regular icon.
     */
    private int selectedIndex = -1;

    public PackAdapter(List<ImagePack> packs, int itemWidth, View.OnClickListener clickListener) {
        this.packs = packs;
        this.itemWidth = itemWidth;
        this.clickListener = clickListener;
    }

    public void setSelectedIndex(int selectedIndex) {
        // Only stored, with no notify call: the old and new positions keep their icons until the
        // caller has them rebound.
        this.selectedIndex = selectedIndex;
    }

    @Override
    public PackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        NetworkImageView imageView = new NetworkImageView(parent.getContext());
        imageView.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Set once at creation because the listener is the same for every position; the tag set in
        // binding tells positions apart.
        imageView.setOnClickListener(clickListener);
        return new PackHolder(imageView);
    }

    @Override
    public void onBindViewHolder(PackHolder holder, int position) {
        ImagePack pack = packs.get(position);
        // E.g. with selectedIndex 2, only position 2 loads its selected preview; every other
        // position loads the regular one.
        String previewPath = position == selectedIndex ? pack.getSelectedPreviewImagePath() : pack.getPreviewImagePath();
        // Stored as an Integer, so the listener must cast the tag back to Integer, not String.
        holder.imageView.setTag(position);
        holder.imageView.setContentDescription(pack.getGroupingID());
        // A pack without its keyboard icons shows an empty column.
        if (previewPath != null) {
            holder.imageView.setImagePath(previewPath);
        } else {
            // Also clears a picture that a recycled view may still show from another pack.
            holder.imageView.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        return packs.size();
    }

    static class PackHolder extends RecyclerView.ViewHolder {
        final NetworkImageView imageView;

        PackHolder(NetworkImageView itemView) {
            super(itemView);
            imageView = itemView;
        }
    }
}
