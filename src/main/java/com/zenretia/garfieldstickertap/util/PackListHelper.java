/*
 * Drives a horizontal pack selector made of a Favorites button, a RecyclerView of packs and a
 * Store button, laid out across the screen width. bind() picks the initial selection, sizes the
 * items, and wires the click and snap-scroll listeners. It then fires the selection callback once,
 * so listeners must be set before bind() for that first call to reach them. selectedIndex is -1
 * for Favorites and a list position otherwise, and every change goes through updateSelection().
 */
package com.zenretia.garfieldstickertap.util;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.model.ImagePack;
import com.zenretia.garfieldstickertap.purchase.ImagePackManager;
import com.zenretia.garfieldstickertap.purchase.UsageHistory;
import com.zenretia.garfieldstickertap.main.service.views.ItemSpacingDecoration;
import com.zenretia.garfieldstickertap.ui.adapters.PackAdapter;

import java.util.ArrayList;
import java.util.List;

public class PackListHelper {

	private List<ImagePack> packs;
	private Context context;
	private View rootView;
	private int selectedIndex = -1;
	/**
	 * Running horizontal scroll position in pixels, summed from onScrolled deltas; snapping relies
	 * on it.
	 */
	private int scrollOffset = 0;

	private PackAdapter adapter;

	private PackSelectedListener packSelectedListener;
	private FavoritesListener favoritesListener;

	public PackListHelper(Context context, View rootView, int selectedIndex) {
		this.context = context;
		this.rootView = rootView;
		this.selectedIndex = selectedIndex;
	}

	/**
	 * Spreads the screen width over the span count after subtracting one margin per gap between
	 * pack items, leaving out the Favorites and Store items. For example, 3 packs on a 1080 px
	 * screen with a 4 px margin give span 5 and 2 margins, so (1080 − 8) / 5 = 214.
	 */
	private int computeItemWidth() {
		final int itemMargin = context.getResources().getDimensionPixelSize(R.dimen.dimen_1);
		final int numberOfItemsWithoutMargins = computeSpanCount() - 1 - 2; // Don't count Favorites and Store items
		final int totalWidth = context.getResources().getDisplayMetrics().widthPixels - itemMargin * numberOfItemsWithoutMargins;
		return totalWidth / computeSpanCount();
	}

	/**
	 * Counts the packs plus Favorites and Store, capped at 7 columns; for example, 3 packs give 5
	 * and 10 packs give 7.
	 */
	private int computeSpanCount() {
		final int numberOfItems = packs.size() + 2; // Real packs + Favorites + Store items
		final int maxColumnNumber = 7;
		return numberOfItems <= maxColumnNumber ? numberOfItems : maxColumnNumber;
	}

	/**
	 * Updates the Favorites button state and the adapter, then notifies exactly one listener,
	 * chosen by whether Favorites (-1) or a pack is selected.
	 */
	private void updateSelection() {
		((ImageButton) rootView.findViewById(R.id.favorites_image_button)).setSelected(selectedIndex == -1);
		adapter.setSelectedIndex(selectedIndex);
		adapter.notifyDataSetChanged();
		if (selectedIndex == -1) {
			if (favoritesListener != null) {
				favoritesListener.onFavoritesSelected();
			}
		} else {
            if (packSelectedListener != null) {
                packSelectedListener.onPackSelected(selectedIndex);
            }
		}
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}
	
    public void setPackSelectedListener(PackSelectedListener listener) {
        this.packSelectedListener = listener;
    }

	public void setFavoritesListener(FavoritesListener listener) {
		this.favoritesListener = listener;
	}

	public void bind(List<ImagePack> packs, ImagePackManager packManager) {
		// A pending purchase overrides the initial selection. When the pack is found, its index in
		// the passed list becomes selected, and indexOf gives -1 (Favorites) if the pack is absent
		// from that list. A toast is then shown and the pref is cleared, so this happens only
		// once.
		String groupId = AppPrefs.getLatestBoughtGroupId(context);
		if (groupId != null) {
			//по groupId находим позицию дэфолтную
			ImagePack imagePack = packManager.getPack(groupId);
			if (imagePack != null) {
				selectedIndex = packs.indexOf(imagePack);
			}
			DialogUtils.showToast(context, R.string.message_new_bought);
			AppPrefs.setLatestBoughtGroupId(context, null);
		}
        this.packs = new ArrayList<>(packs);
		// When Favorites is selected and there is no usage history yet, the first pack is chosen
		// instead, but only if one exists.
		if (selectedIndex == -1 && new UsageHistory(context).getSortedKeys().size() == 0) {
			if (this.packs.size() > 0) {
				selectedIndex = 0;
			}
		}
		// Must come after this.packs is set, because the span count reads its size.
		final int itemWidth = computeItemWidth();
		RecyclerView packsRecyclerView = (RecyclerView) rootView.findViewById(R.id.packs_recycler_view);
        packsRecyclerView.setLayoutManager(new GridLayoutManager(context, 1, GridLayoutManager.HORIZONTAL, false));
		packsRecyclerView.setHasFixedSize(true);
		packsRecyclerView.addItemDecoration(new ItemSpacingDecoration(context));
		packsRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

			private void snapToItem(RecyclerView recyclerView) {
				// Rounds the offset to the nearest item. For example, width 214 and offset 330
				// give 1.54, rounded to item 2, so the list moves by 428 − 330 = 98 px.
				scrollToItem(recyclerView, Math.round((float) scrollOffset / itemWidth));
			}

			private void scrollToItem(RecyclerView recyclerView, int itemIndex) {
				float dx = itemIndex * itemWidth - scrollOffset;
				if (dx != 0) {
					recyclerView.smoothScrollBy((int) dx, 0);
				}
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					snapToItem(recyclerView);
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				scrollOffset += dx;
			}

		});

		ImageButton favoritesButton = (ImageButton) rootView.findViewById(R.id.favorites_image_button);
		ImageButton storeButton = (ImageButton) rootView.findViewById(R.id.store_image_button);
		ViewGroup.LayoutParams favoritesButtonLayoutParams = favoritesButton.getLayoutParams();
		ViewGroup.LayoutParams storeButtonLayoutParams = storeButton.getLayoutParams();
		favoritesButtonLayoutParams.width = itemWidth;
		favoritesButton.setLayoutParams(favoritesButtonLayoutParams);
		// Store takes whatever width remains after span − 1 items, absorbing the rounding; for
		// example, 1080 − 4 × 214 = 224.
		storeButtonLayoutParams.width = context.getResources().getDisplayMetrics().widthPixels - (computeSpanCount() - 1) * itemWidth;
		storeButton.setLayoutParams(storeButtonLayoutParams);

		favoritesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Like the Store button, this does nothing until a FavoritesListener is set.
				if (favoritesListener != null) {
					selectedIndex = -1;
					updateSelection();
				}
			}
		});

		storeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (favoritesListener != null) {
					AnalyticsTracker.trackStoreView(context);
					favoritesListener.onStoreSelected();
				}
			}
		});

		adapter = new PackAdapter(this.packs, itemWidth, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The clicked view's tag is read as the pack index.
				selectedIndex = (int) view.getTag();
				updateSelection();
			}
		});
		packsRecyclerView.setAdapter(adapter);

		updateSelection();
	}

	public static interface PackSelectedListener {
		void onPackSelected(int index);
	}

	public static interface FavoritesListener {
		void onFavoritesSelected();
		void onStoreSelected();
	}

}
