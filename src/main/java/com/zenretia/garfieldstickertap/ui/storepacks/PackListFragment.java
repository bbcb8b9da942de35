/*
 * Shows the store packs of one tab ("All", "Free", "Top" or "Own") in a ListView, narrows them as
 * the user types in the StoreActivity search field, and opens a tapped pack in PackPagerFragment.
 * The tab comes from the "TAB" argument in onViewCreated and picks the pack list that
 * updateAdapterForTab, onStoreRefresh and onPackUpdated wrap in a fresh PackListAdapter. The
 * adapter works on its own copy of that list, so the search filter rewrites only its own rows. Row
 * taps map the tapped pack to its index in a store-wide list before the pager opens. A pack named
 * by "productIDGoogle" in the arguments is opened once, gated by an AppPrefs flag, from either
 * onResume or onPackUpdated.
 */
package com.zenretia.garfieldstickertap.ui.storepacks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.ui.widgets.holders.BaseViewHolder;
import com.zenretia.garfieldstickertap.util.AppPrefs;
import com.zenretia.garfieldstickertap.util.Logs;
import com.zenretia.garfieldstickertap.util.PackUtils;
import com.zenretia.garfieldstickertap.ui.activities.StoreActivity;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.droidsonroids.gif.GifImageView;
import pl.droidsonroids.gif.GifTextureView;
import pl.droidsonroids.gif.InputSource;

public class PackListFragment extends StoreFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private PackListAdapter adapter;
    private ListView listView;
    private TextView emptyTextView;
    private View restoreButton;
    /**
     * Tab key compared against "All", "Free", "Top" and "Own". It is set in onViewCreated and may
     * be overwritten from the arguments in onResume and onPackUpdated; it is null when the
     * arguments lack "TAB".
     */
    private String tab;

    private EditText searchField;
    /**
     * Created in onViewCreated, detached in onPause and attached again in onResume, so it filters
     * the adapter only while this fragment is resumed.
     */
    private TextWatcher searchWatcher;

    public static StoreFragment newInstance(Bundle args) {
        StoreFragment fragment = new PackListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Holds two lists. visibleItems is the very list handed to ArrayAdapter, so its contents are
     * the rows shown. allItems is a copy taken at construction, and every filter pass starts from
     * it.
     */
    private class PackListAdapter extends ArrayAdapter<ParseObject> {
        private ArrayList<ParseObject> allItems;
        private List<ParseObject> visibleItems = null;

        public PackListAdapter(Context context, List<ParseObject> packs) {
            super(context, 0, packs);
            visibleItems = packs;

            allItems = new ArrayList<ParseObject>();
            allItems.addAll(visibleItems);
        }

        /**
         * Rebuilds the shown rows in place from allItems, skipping null packs. A pack matches when
         * any tag or its packName contains the lowercased query. Tags are tried first, and the
         * name only if no tag matched, so each pack is added at most once and in allItems order.
         * For example, query "Cat" becomes "cat" and keeps both a pack tagged "Cats" and a pack
         * named "Fat Cat". An empty query restores every pack.
         */
        private void filter(String query) {

            query = query.toLowerCase(Locale.getDefault());
            visibleItems.clear();
            if (query.length() ==0) {
                visibleItems.addAll(allItems);
            } else {
                for (ParseObject pack : allItems){
                    if(pack != null){

                        // A pack with a null or empty packName can still match through its tags;
                        // the TextUtils.isEmpty check below keeps the name test from running on
                        // it.
                        String name = (String) pack.get("packName");

                        List<String> tags = pack.getList("tags");
                        if (tags != null) {
                            if (tags.size() > 0) {
                                if (!visibleItems.contains(pack)) {
                                    for (String tag : tags) {
                                        tag = tag.toLowerCase(Locale.getDefault());
                                        if (tag.contains(query)) {
                                            visibleItems.add(pack);
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        if (!visibleItems.contains(pack)) {
                            if (!TextUtils.isEmpty(name) && name.toLowerCase(Locale.getDefault()).contains(query)) {
                                Logs.logSilently(getClass(), "pack name: " + name);
                                visibleItems.add(pack);
                            }
                        }
                    }
                }
            }

            // Needed because the list was changed directly rather than through ArrayAdapter's own
            // add or clear methods, which would notify by themselves.
            notifyDataSetChanged();
        }

        public List<ParseObject> getVisibleItems() {
            return visibleItems;
        }

        public void setVisibleItems(List<ParseObject> items) {
            visibleItems = items;
        }

        /**
         * Inflates a new row only when convertView is null. The row's PackViewHolder rides in the
         * view tag, so a recycled row skips the findViewById lookups. bind then overwrites every
         * view, because a recycled row still shows its previous pack.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PackViewHolder holder;
            ParseObject item = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_store, parent, false);
                holder = new PackViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (PackViewHolder) convertView.getTag();
            }

            holder.bind(item);

            return convertView;
        }

        /**
         * Caches one row's child views and remembers which pack the row currently shows; the
         * thumbnail callback compares against that pack.
         */
        private class PackViewHolder extends BaseViewHolder<ParseObject> {
            private GifTextureView gifView;
            private GifImageView imageView;
            private TextView titleView, priceView, labelView;
            private ParseObject pack;

            public PackViewHolder(View itemLayout) {
                super(itemLayout);

                gifView = (GifTextureView) itemLayout.findViewById(R.id.pack_gif_image_view);
                imageView = (GifImageView) itemLayout.findViewById(R.id.pack_image_view);
                titleView = (TextView) itemLayout.findViewById(R.id.pack_text_view);
                priceView = (TextView) itemLayout.findViewById(R.id.price_text_view);
                labelView = (TextView) itemLayout.findViewById(R.id.label_text_view);
            }

            public void bind(final ParseObject pack) {
                // Stored before the background load starts, so a late callback can see that this
                // row has since been bound to another pack.
                this.pack = pack;

                // Populate views with pack data

                final ParseFile thumbnailFile = (ParseFile) pack.get("thumbnail");
                if (thumbnailFile != null) {
                    // The view choice rests only on the URL suffix, and endsWith is
                    // case-sensitive. A URL ending in ".GIF" takes the bitmap path and is decoded
                    // as a still image.
                    final boolean isGif = thumbnailFile.getUrl().endsWith(".gif");
                    if (isGif) {
                        // INVISIBLE rather than GONE keeps the hidden view's space in the layout
                        // while the other view shows.
                        imageView.setVisibility(View.INVISIBLE);
                        gifView.setVisibility(View.VISIBLE);
                    } else {
                        imageView.setVisibility(View.VISIBLE);
                        gifView.setVisibility(View.INVISIBLE);
                    }

                    // Data arrives asynchronously. On failure the stack trace is printed and the
                    // row keeps whatever image it already had; data for a pack the recycled row no
                    // longer shows is dropped.
                    thumbnailFile.getDataInBackground(new GetDataCallback() {
                        @Override
                        public void done(byte[] data, ParseException e) {
                            if (PackViewHolder.this.pack != pack) {
                                return;
                            }
                            if (e == null) {
                                if (isGif) {
                                    gifView.setInputSource(new InputSource.ByteArraySource(data));
                                } else {
                                    Bitmap bitmapThumbnail = BitmapFactory.decodeByteArray(data, 0, data.length);
                                    imageView.setImageBitmap(bitmapThumbnail);
                                }
                            } else {
                                e.printStackTrace();
                            }
                        }
                    });

                } else {
                    // Without a thumbnail the bundled logo is shown, which also replaces any image
                    // left on a recycled row.
                    imageView.setVisibility(View.VISIBLE);
                    gifView.setVisibility(View.INVISIBLE);
                    imageView.setImageResource(R.drawable.logo);
                }

                titleView.setText(pack.getString("packName"));
                // A TextView set to marquee scrolls a long title only while selected.
                titleView.setSelected(true);

                final String productIDGoogle = pack.getString("productIDGoogle");
                priceView.setText(getPriceText(productIDGoogle));

                // At most one label shows, by priority: featured, then limited time, then new. A
                // pack with none hides the label with GONE, and the VISIBLE reset here undoes that
                // for the next pack bound to this row.
                labelView.setVisibility(View.VISIBLE);
                if (PackUtils.isFeatured(pack)) {
                    labelView.setText(R.string.label_featured);
                } else if (PackUtils.isLimitedTime(pack)) {
                    labelView.setText(R.string.label_limited_time);
                } else if (PackUtils.isNew(pack)) {
                    labelView.setText(R.string.label_new);
                } else {
                    labelView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Builds a new adapter and sets the matching empty text. "All" uses getPacks(), "Free" uses
     * getFreePacks() and "Own" uses getPendingPacks(). Any other value, including "Top" and
     * null, uses getTopPacks(). The caller still has to set the adapter on the list.
     */
    private void updateAdapterForTab(TextView  textView) {
            if (!TextUtils.isEmpty(tab) && tab.equals("All")) {
                textView.setText(getString(R.string.empty_store));

                // Wrapping the list in a new ArrayList gives the adapter its own list. Filtering
                // then clears and refills that copy, not the list getPacks() returns.
                adapter = new PackListAdapter(getActivity(), new ArrayList<ParseObject>(getPacks()));
            } else if (!TextUtils.isEmpty(tab) && tab.equals("Free")){
                textView.setText(getString(R.string.empty_store));
                adapter = new PackListAdapter(getActivity(), new ArrayList<ParseObject>(getFreePacks()));
            } else if (!TextUtils.isEmpty(tab) && tab.equals("Own")){
                textView.setText(getString(R.string.empty_store_own));
                adapter = new PackListAdapter(getActivity(), new ArrayList<ParseObject>(getPendingPacks()));
            } else{
                textView.setText(getString(R.string.empty_store));

                adapter = new PackListAdapter(getActivity(), new ArrayList<ParseObject>(getTopPacks()));
            }
    }

    /**
     * Closes search and hides its button before the pager replaces this fragment. The back stack
     * entry lets Back return to this list. A pack not in getPacks() (index -1) has no page there.
     */
    private void openPack(int index) {
        if (index == -1) {
            return;
        }
        ((StoreActivity) getActivity()).closeSearch();
        ((StoreActivity) getActivity()).setSearchButtonVisible(false);
        getBaseActivity().replaceFragmentWithBackStack(PackPagerFragment.newInstance(index), R.id.container);
    }

    /**
     * Here "Top" maps to getTopPacks(), and any other value, including null, maps to
     * getPacks().
     */
    @Override
    public void onStoreRefresh() {
        super.onStoreRefresh();

        if (!TextUtils.isEmpty(tab) && tab.equals("Free")){
            adapter = new PackListAdapter(getActivity(), new ArrayList<ParseObject>(getFreePacks()));
        } else if (!TextUtils.isEmpty(tab) && tab.equals("Top")){
            adapter = new PackListAdapter(getActivity(), new ArrayList<ParseObject>(getTopPacks()));
        } else if (!TextUtils.isEmpty(tab) && tab.equals("Own")){
            adapter = new PackListAdapter(getActivity(), new ArrayList<ParseObject>(getPendingPacks()));
        } else{
            adapter = new PackListAdapter(getActivity(), new ArrayList<ParseObject>(getPacks()));
        }

        // A fresh adapter shows the whole tab list, so search text already typed is not reapplied
        // until the field next changes. The empty text set by updateAdapterForTab is left as it
        // was.
        listView.setAdapter(adapter);
    }

    /**
     * Rebuilds the list with the same tab mapping as onStoreRefresh, then opens the pack named in
     * the arguments if that has not happened yet.
     */
    @Override
    public void onPackUpdated() {
        super.onPackUpdated();

        if (!TextUtils.isEmpty(tab) && tab.equals("Free")){
            adapter = new PackListAdapter(getActivity(), new ArrayList<ParseObject>(getFreePacks()));
        } else if (!TextUtils.isEmpty(tab) && tab.equals("Top")){
            adapter = new PackListAdapter(getActivity(), new ArrayList<ParseObject>(getTopPacks()));
        } else if (!TextUtils.isEmpty(tab) && tab.equals("Own")){
            adapter = new PackListAdapter(getActivity(), new ArrayList<ParseObject>(getPendingPacks()));
        } else{
            adapter = new PackListAdapter(getActivity(), new ArrayList<ParseObject>(getPacks()));
        }

        listView.setAdapter(adapter);

        // Open catelog item if provided, once, as onResume does
        if (getArguments() != null && !AppPrefs.isPushPack(getActivity())) {
            AppPrefs.setPushPack(getActivity(), true);
            // The "TAB" argument overwrites the current tab. The pack is opened at its position in
            // getPacks(), which the pager pages through. If the product is unknown, nothing opens.
            final String productId = getArguments().getString("productIDGoogle");
            tab = getArguments().getString("TAB");
            ParseObject pack = getBillingClient().getPack(productId);
            // All four branches make the same call, so any known pack opens whatever the tab. The
            // tab set above matters only for adapters built later, such as in onResume.
            if (pack != null && !TextUtils.isEmpty(tab) && tab.equals("Free")) {
                openPack(getPacks().indexOf(pack));
            } else if (pack != null && !TextUtils.isEmpty(tab) && tab.equals("Top")){
                openPack(getPacks().indexOf(pack));
            } else if (pack != null && !TextUtils.isEmpty(tab) && tab.equals("Own")){
                openPack(getPacks().indexOf(pack));
            } else if (pack != null) {
                openPack(getPacks().indexOf(pack));
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only the restore button is wired to this listener; the progress message is shown before
        // the reload starts.
        if (view == restoreButton) {
            Logs.logSilently(getClass(), "Restore purchases click!");
            showProgress(getString(R.string.message_restoring));

            reloadStore();
        }
    }

    // Fragment methods

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_store_packs_list, container, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Hides the soft keyboard, which the search field may have opened, before the list gives
        // way to the pager.
        View focus = getBaseActivity().getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }

        // Find list index of pack from search
        List<ParseObject> searchObjects = adapter.getVisibleItems();
        // visibleItems starts as the whole tab list, so this branch handles any tap while the
        // adapter's list is non-empty, filtered or not; position indexes the rows shown.
        if (!searchObjects.isEmpty()) {
            Logs.logSilently(PackListFragment.class, "open pack from search");
            // The pager pages through getPacks(), so the tapped pack is mapped to its index there.
            // For example, if getPacks() is [A, B, C, D] and the rows show [B, D], tapping
            // position 1 picks D, whose index is 3. A pack missing from getPacks() gives -1, and
            // nothing opens.
            int index = new ArrayList<>(getPacks()).indexOf(searchObjects.get(position));
            if (index != -1) {
                openPack(index);
            }

            // Afterwards getVisibleItems returns this empty list, so later taps on this adapter
            // take the tab branches below until a new adapter is built.
            adapter.setVisibleItems(new ArrayList<ParseObject>());
        }else if (!TextUtils.isEmpty(tab) && tab.equals("Free")) {
            Logs.logSilently(PackListFragment.class, "open pack free");
            // Same mapping as in the search branch, with the row position taken into
            // getFreePacks().
            int index = getPacks().indexOf(getFreePacks().get(position));

            Logs.logSilently(getClass(), "index: " + index);
            if (index != -1) {
                openPack(index);
            }
        }else if (!TextUtils.isEmpty(tab) && tab.equals("Top")) {
            Logs.logSilently(PackListFragment.class, "open pack top");
            int index = getPacks().indexOf(getTopPacks().get(position));

            Logs.logSilently(getClass(), "index: " + index);
            if (index != -1) {
                openPack(index);
            }
        }else if (!TextUtils.isEmpty(tab) && tab.equals("Own")) {
            Logs.logSilently(PackListFragment.class, "open pack own");
            // Here the pending pack is looked up in getAllPacks() instead of getPacks().
            int index = getAllPacks().indexOf(getPendingPacks().get(position));

            Logs.logSilently(getClass(), "index: " + index);
            if (index != -1) {
                openPack(index);
            }
        } else{
            Logs.logSilently(PackListFragment.class, "open pack all");
            // The row position is passed on unchanged as the pager index.
            openPack(position);
        }
    }

    @Override
    public void onPause() {

        // Detaching the watcher means typing in the shared search field while this fragment is
        // paused does not filter this list.
        if (searchField != null) {
            searchField.removeTextChangedListener(searchWatcher);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(getString(R.string.title_shop));

        if (getArguments() != null) {
            // The AppPrefs flag makes this one-shot. Whichever of onResume and onPackUpdated first
            // sees it unset sets it and opens the pack, and the other then skips.
            if (!AppPrefs.isPushPack(getActivity())) {
                final String productId = getArguments().getString("productIDGoogle");
                AppPrefs.setPushPack(getActivity(), true);
                tab = getArguments().getString("TAB");
                ParseObject pack = getBillingClient().getPack(productId);
                if (pack != null && !TextUtils.isEmpty(tab) && tab.equals("Free")) {
                    openPack(getPacks().indexOf(pack));
                } else if (pack != null && !TextUtils.isEmpty(tab) && tab.equals("Top")) {
                    openPack(getPacks().indexOf(pack));
                } else if (pack != null && !TextUtils.isEmpty(tab) && tab.equals("Own")) {
                    openPack(getPacks().indexOf(pack));
                } else if (pack != null) {
                    openPack(getPacks().indexOf(pack));
                }
            }
        }

        // Runs only when the activity supplied a search field. A new adapter is built on every
        // resume, which picks up a tab changed from the arguments above and drops any filter from
        // before the pause.
        if (searchField != null) {
            Logs.logError(PackListFragment.class, "tab: " + tab);

            updateAdapterForTab(emptyTextView);
            listView.setAdapter(adapter);

            // onViewCreated added it already on the first resume: it is attached once.
            searchField.removeTextChangedListener(searchWatcher);
            searchField.addTextChangedListener(searchWatcher);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() != null) {
        // Arguments without a "TAB" entry leave tab null rather than "All".
        tab = getArguments().getString("TAB");
        } else{
            tab = "All";
        }

        listView = (ListView) view.findViewById(R.id.list);
        emptyTextView = (TextView) view.findViewById(R.id.empty);

        updateAdapterForTab(emptyTextView);
        // The empty view, whose text updateAdapterForTab set, replaces the list whenever the
        // adapter has no rows, such as after a search with no match.
        listView.setEmptyView(view.findViewById(R.id.empty));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        restoreButton = view.findViewById(R.id.button_restore);
        restoreButton.setOnClickListener(this);

        // The search field comes from StoreActivity and may be null. In that case no watcher is
        // attached, and onResume skips its rebuild.
        searchField = ((StoreActivity) getActivity()).getSearchInput();
        if (searchField != null) {
            searchWatcher = new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Reads the field itself rather than charSequence, then lowercases and trims
                    // it, so "  Cat " filters as "cat". filter lowercases again, which changes
                    // nothing.
                    String text = searchField.getText().toString().toLowerCase(Locale.getDefault()).trim();
                    if (adapter != null) {
                        adapter.filter(text);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            };
            searchField.addTextChangedListener(searchWatcher);

        }
    }
}
