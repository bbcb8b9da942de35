/*
 * Inflates the keyboard layout, loads packs through ImagePackManager and hands them to
 * PackListHelper. PackListHelper drives the pack bar and reports whether a pack, Favorites or
 * Store was chosen. Each choice gives the grid a new StickerAdapter over that list of sticker
 * paths, so nothing appears until showKeyboard has loaded packs. The KeyboardCallback is optional:
 * with none set, show and hide events and taps are dropped. Whether the view is an overlay is read
 * from the view tree, never passed in.
 */
package com.zenretia.garfieldstickertap.ui.views;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.model.ImagePack;
import com.zenretia.garfieldstickertap.purchase.ImagePackManager;
import com.zenretia.garfieldstickertap.purchase.UsageHistory;
import com.zenretia.garfieldstickertap.ui.widgets.EmptyRecyclerView;
import com.zenretia.garfieldstickertap.ui.widgets.NetworkImageView;
import com.zenretia.garfieldstickertap.util.Navigator;
import com.zenretia.garfieldstickertap.util.PackListHelper;

import java.util.List;

/**
 * Sticker keyboard: a grid with the stickers of the chosen pack, or the favourites by use, over
 * the pack bar (Favorites, packs, Store). The overlay service shows it as a window of its own;
 * the main screen hosts it as its content.
 */
public class KeyboardView extends LinearLayout {

    /**
     * Also divides the screen width into the cell size, so the column count and the cell width
     * stay in step.
     */
    private static final int STICKER_COLUMNS = 4;

    private EmptyRecyclerView stickersRecyclerView;
    private PackListHelper packListHelper;
    /**
     * May stay null; every use checks it first.
     */
    private KeyboardCallback keyboardCallback;

    public KeyboardView(Context context) {
        super(context);
        initViews();
    }

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        setOrientation(VERTICAL);
        setBackgroundResource(R.color.keyboard_background);
        inflate(getContext(), R.layout.view_keyboard, this);
        stickersRecyclerView = (EmptyRecyclerView) findViewById(R.id.stickers_recycler_view);
        stickersRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), STICKER_COLUMNS));
        stickersRecyclerView.setEmptyView(findViewById(R.id.stickers_empty_view));
    }

    public void setKeyboardCallback(KeyboardCallback keyboardCallback) {
        this.keyboardCallback = keyboardCallback;
    }

    /**
     * Loads the packs again (a pack got in the store meanwhile comes in selected) and shows.
     */
    public void showKeyboard() {
        // The view turns visible right after the load starts; the pack bar is bound only when the
        // manager calls back.
        loadPacks();
        setVisibility(VISIBLE);
        if (keyboardCallback != null) {
            keyboardCallback.onKeyboardShown();
        }
    }

    public void hideKeyboard() {
        setVisibility(GONE);
        if (keyboardCallback != null) {
            keyboardCallback.onKeyboardHidden();
        }
    }

    /**
     * True in the overlay, where this view is its window's root and gets the keys itself.
     */
    private boolean isOwnWindow() {
        // In an activity the root is the window's decor view, so this is false there and back goes
        // to the activity.
        return getRootView() == this;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (isOwnWindow() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Down and up are both consumed so no other view sees half a press, but the hide
            // happens once, on release.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                hideKeyboard();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void loadPacks() {
        // A new manager per load; the listener captures it to read the packs once they are ready.
        final ImagePackManager packManager = new ImagePackManager(getContext());
        packManager.setListener(new ImagePackManager.PacksReadyListener() {
            @Override
            public void onPacksReady() {
                bindPacks(packManager.getPacksInOrder(), packManager);
            }
        });
        packManager.loadPacks();
    }

    private void bindPacks(final List<ImagePack> packs, ImagePackManager packManager) {
        // -1 on the first bind, when there is no earlier helper whose choice could be kept.
        int selectedIndex = -1;
        if (packListHelper != null) {
            // The current choice is handed to the new helper as its starting index.
            selectedIndex = packListHelper.getSelectedIndex();
            // Each bind adds its spacing decoration to the same pack bar: drop the last one.
            RecyclerView packsRecyclerView = (RecyclerView) findViewById(R.id.packs_recycler_view);
            // Removes every decoration, not just one, so the spacing cannot build up however many
            // times the packs reload.
            while (packsRecyclerView.getItemDecorationCount() > 0) {
                packsRecyclerView.removeItemDecorationAt(0);
            }
        }
        packListHelper = new PackListHelper(getContext(), this, selectedIndex);
        packListHelper.setPackSelectedListener(new PackListHelper.PackSelectedListener() {
            @Override
            public void onPackSelected(int index) {
                // index is a position in the packs list captured by this bind; a reload rebinds
                // with its new list.
                showStickers(packs.get(index).getImageFilePaths());
            }
        });
        packListHelper.setFavoritesListener(new PackListHelper.FavoritesListener() {
            @Override
            public void onFavoritesSelected() {
                // A new UsageHistory is read each time Favorites is picked, so recent use is
                // reflected.
                showStickers(new UsageHistory(getContext()).getSortedKeys());
            }

            @Override
            public void onStoreSelected() {
                Navigator.openStore(getContext());
                // As an overlay it would cover the store.
                if (isOwnWindow()) {
                    hideKeyboard();
                }
            }
        });
        // Runs after both listeners are set, so any selection that bind reports reaches them.
        packListHelper.bind(packs, packManager);
    }

    private void showStickers(List<String> paths) {
        // E.g. a 1080-pixel-wide screen gives 270-pixel cells; the screen width is used, not this
        // view's, so the grid is assumed to span the screen.
        int cellSize = getResources().getDisplayMetrics().widthPixels / STICKER_COLUMNS;
        stickersRecyclerView.setAdapter(new StickerAdapter(paths, cellSize));
    }

    /**
     * What the host receives: each tapped sticker's path, and each show and hide.
     */
    public interface KeyboardCallback {
        void onStickerSelected(String path);

        void onKeyboardShown();

        void onKeyboardHidden();
    }

    /**
     * Square sticker cells, each tagged with its sticker's path.
     */
    private class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerHolder> {

        private final List<String> paths;
        private final int cellSize;

        StickerAdapter(List<String> paths, int cellSize) {
            this.paths = paths;
            this.cellSize = cellSize;
        }

        @Override
        public StickerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            NetworkImageView imageView = new NetworkImageView(parent.getContext(), cellSize);
            // The padding sits inside the cell, so the sticker is drawn smaller than cellSize.
            int padding = getResources().getDimensionPixelSize(R.dimen.sticker_cell_padding);
            imageView.setPadding(padding, padding, padding, padding);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // One listener per created view, reading the path from the tag set in binding, so a
            // recycled view reports the sticker it shows now.
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (keyboardCallback != null) {
                        // The tag is always a String path because binding sets it before the view
                        // can be tapped.
                        keyboardCallback.onStickerSelected((String) view.getTag());
                    }
                }
            });
            return new StickerHolder(imageView);
        }

        @Override
        public void onBindViewHolder(StickerHolder holder, int position) {
            String path = paths.get(position);
            holder.imageView.setTag(path);
            holder.imageView.setImagePath(path);
        }

        @Override
        public int getItemCount() {
            return paths.size();
        }

        class StickerHolder extends RecyclerView.ViewHolder {
            final NetworkImageView imageView;

            StickerHolder(NetworkImageView itemView) {
                super(itemView);
                imageView = itemView;
            }
        }
    }
}
