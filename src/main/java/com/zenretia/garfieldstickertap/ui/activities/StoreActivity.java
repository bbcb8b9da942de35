/*
 * Pack store screen. After the base store activity reports the store ready, it builds a banner
 * slider, four tabs and a content fragment for the selected tab. Pack list and pack pager
 * fragments are looked up by their class's simple name as tag and told about pack updates,
 * refreshes and billing progress. A search toggle swaps the title, tabs and slider for a text
 * input. The replaceContent flag chooses between a state-loss-allowing and a plain fragment
 * replace on the next tab change. Back presses pop the fragment back stack or use a double-press
 * timing rule.
 */
package com.zenretia.garfieldstickertap.ui.activities;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.ui.activities.abs.BaseStoreActivity;
import com.zenretia.garfieldstickertap.ui.fragments.BaseFragment;
import com.zenretia.garfieldstickertap.ui.storepacks.PackListFragment;
import com.zenretia.garfieldstickertap.ui.storepacks.PackPagerFragment;
import com.zenretia.garfieldstickertap.ui.storepacks.StoreFragment;
import com.zenretia.garfieldstickertap.ui.storepacks.StoreNoInternetFragment;
import com.zenretia.garfieldstickertap.util.AppPrefs;
import com.zenretia.garfieldstickertap.util.FeaturedBannerSlider;
import com.zenretia.garfieldstickertap.util.NetworkUtils;
import com.daimajia.slider.library.SliderLayout;
import com.parse.ParseObject;

public class StoreActivity extends BaseStoreActivity implements View.OnClickListener, TabHost.OnTabChangeListener {

    private TextView titleView;
    private EditText searchInput;
    private TabHost tabHost;
    private SliderLayout sliderLayout;
    private FeaturedBannerSlider bannerSlider;
    private ImageButton searchButton;
    /**
     * True except for the single tab change that follows openSearch; onTabChanged sets it back to
     * true after using it.
     */
    private boolean replaceContent;

    /** Back press watcher **/
    private long lastBackPressTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        titleView = (TextView) findViewById(R.id.top_bar_title);
        searchButton = (ImageButton) findViewById(R.id.search_button);
        searchInput = (EditText) findViewById(R.id.inputSearch);
        sliderLayout = (SliderLayout) findViewById(R.id.slider);

        replaceContent = true;
        setTitle(getString(R.string.title_shop));
        // Stays up until onStoreReady or onProgress hides it.
        showProgress("Loading packs..");
    }

    @Override
    public void setTitle(final CharSequence title) {
        super.setTitle(title);
        // Keeps the activity title and the custom top bar title the same; titleView must be
        // assigned before this runs.
        this.titleView.setText(title);
    }

    /**
     * Inflates one tab label and adds the tab as a side effect; callers ignore the returned view.
     * Only the tab whose label matches the bought-tab string gets a badge: owned products are
     * counted when the inventory reports them purchased, so 3 owned with 2 purchased shows "2".
     * With 0 the badge keeps its layout visibility.
     */
    private View createTabIndicator(String tabName, int resId) {
        View view = LayoutInflater.from(tabHost.getContext()).inflate(
                R.layout.tabwidget_tabs, null);
        TextView textView = (TextView) view.findViewById(R.id.textViewTab);
        textView.setTextColor(getResources().getColor(R.color.ticker_text_color));
        textView.setText(tabName);

        if (tabName.equals(getString(R.string.tab_bought))) {
            int ownPacks = 0;
            for (ParseObject iapObject : this.getOwnedProducts()) {
                if (this.getInventory().isPurchased(getApplicationContext(), iapObject)) {
                    ownPacks++;
                }
            }

            if (ownPacks > 0) {
                TextView countTextView = (TextView) view.findViewById(R.id.textViewCount);
                countTextView.setVisibility(View.VISIBLE);
                countTextView.setTextColor(Color.WHITE);
                countTextView.setText(String.valueOf(ownPacks));
            }
        }

        addTab(tabName, view, resId);
        return view;
    }

    private void showTabContent(int index, boolean replace) {
        Bundle args = null;
        // Uses the launching intent's extras when there are any, otherwise an empty bundle, and
        // adds the TAB key to it.
        if (getIntent() == null || getIntent().getExtras() == null) {
            args = new Bundle();
        }
        else {
            args = getIntent().getExtras();
        }

        // Maps tab index 0–3 to "All", "Free", "Top", "Own"; any other index leaves TAB as the
        // extras had it.
        switch (index) {
            case 0:
                args.putString("TAB", "All");
                break;
            case 1:
                args.putString("TAB", "Free");
                break;
            case 2:
                args.putString("TAB", "Top");
                break;
            case 3:
                args.putString("TAB", "Own");
                break;
        }

        BaseFragment fragment = null;
        // Online builds a list fragment from args; offline shows the no-internet fragment, which
        // ignores the tab.
        if (NetworkUtils.isAnyNetworkConnected(getApplicationContext())) {
            fragment = PackListFragment.newInstance(args);
        }
        else {
            fragment = new StoreNoInternetFragment();
        }
        // replace=true uses the replace that allows state loss; false uses the plain replace. Both
        // target R.id.container.
        if (replace) {
            replaceFragmentAllowingStateLoss(fragment, R.id.container);
        }
        else {
            replaceFragment(fragment, R.id.container);
        }
    }

    /**
     * The content id is a view inside the tab host; the real pack content is placed in
     * R.id.container by showTabContent.
     */
    private void addTab(String tabId, View view,int content) {
        TabHost.TabSpec spec = tabHost.newTabSpec(tabId)
                .setIndicator(view)
                .setContent(content);
        tabHost.addTab(spec);
    }

    private void setupTabs() {
        // The first call builds the four tabs and shows tab 0. Later calls (onStoreReady running
        // again) switch to the bought tab, index 3.
        if (tabHost == null) {
            tabHost = (TabHost) findViewById(R.id.tabhost);
            tabHost.setup();

            createTabIndicator(getString(R.string.tab_all), R.id.tabAll);
            createTabIndicator(getString(R.string.tab_free), R.id.tabFree);
            createTabIndicator(getString(R.string.tab_top), R.id.tabTop);
            createTabIndicator(getString(R.string.tab_bought), R.id.tabBought);

            tabHost.setOnTabChangedListener(this);
            tabHost.setCurrentTab(0);
            showTabContent(0, true);
        }
        else {
            tabHost.setCurrentTab(3);
            // The explicit call replaces the content even if setCurrentTab does not trigger
            // onTabChanged.
            showTabContent(3, true); // replace displayed content
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        int currentTab = tabHost.getCurrentTab();
        View view = tabHost.getCurrentTabView();
        TextView textView = (TextView) view.findViewById(R.id.textViewTab);
        // Resets the label colour; on the bought tab (index 3) the count badge is hidden once the
        // tab is opened.
        textView.setTextColor(getResources().getColor(R.color.ticker_text_color));

        if (currentTab == 3) {
            TextView countTextView = (TextView) view.findViewById(R.id.textViewCount);
            countTextView.setVisibility(View.GONE);
        }

        // Uses replaceContent once, then restores it to true so later tab changes replace with
        // state loss allowed again.
        showTabContent(currentTab, replaceContent);
        replaceContent = true;
    }

    private void refreshFragments() {
        // Each lookup is by the class's simple-name tag; a fragment that is not attached is
        // skipped.
        StoreFragment listFragmentWithUpdate = (PackListFragment)
                getSupportFragmentManager()
                        .findFragmentByTag(PackListFragment.class.getSimpleName());
        if (listFragmentWithUpdate != null) {
            listFragmentWithUpdate.onStoreRefresh();
        }

        StoreFragment pagerFragmentWithUpdate = (PackPagerFragment)
                getSupportFragmentManager()
                        .findFragmentByTag(PackPagerFragment.class.getSimpleName());
        if (pagerFragmentWithUpdate != null) {
            pagerFragmentWithUpdate.onStoreRefresh();
        }
    }

    @Override
    public void onStoreReady() {
        super.onStoreReady();

        // The slider is rebuilt on every store-ready call from the full product list.
        bannerSlider = new FeaturedBannerSlider(this, sliderLayout, getHelper(), this.getAllProducts());
        bannerSlider.refreshBanners();

        setupTabs();
        searchButton.setOnClickListener(this);

        hideProgress();
        // Also closes the loading dialog opened by onPackSelected.
        hideDialog(loadingDialog);

        /** Notify fragments **/
        StoreFragment listFragmentWithUpdate = (PackListFragment)
                getSupportFragmentManager()
                    .findFragmentByTag(PackListFragment.class.getSimpleName());
        if (listFragmentWithUpdate != null) {
            listFragmentWithUpdate.onPackUpdated();
        }

        StoreFragment pagerFragmentWithUpdate = (PackPagerFragment)
                getSupportFragmentManager()
                        .findFragmentByTag(PackPagerFragment.class.getSimpleName());
        if (pagerFragmentWithUpdate != null) {
            pagerFragmentWithUpdate.onPackUpdated();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checks for updates on every resume, not only the first.
        checkForUpdates();
    }

    @Override
    public void onProgress(int percent) {
        super.onProgress(percent);
        // Any progress callback hides the progress view and passes the same percent value to each
        // attached fragment's onBillingError.
        hideProgress();

        StoreFragment listFragmentWithAlert = (PackListFragment)
                getSupportFragmentManager()
                        .findFragmentByTag(PackListFragment.class.getSimpleName());
        if (listFragmentWithAlert != null) {
            listFragmentWithAlert.onBillingError(percent);
        }

        StoreFragment pagerFragmentWithAlert = (PackPagerFragment)
                getSupportFragmentManager()
                        .findFragmentByTag(PackPagerFragment.class.getSimpleName());
        if (pagerFragmentWithAlert != null) {
            pagerFragmentWithAlert.onBillingError(percent);
        }
    }

    @Override
    public void onPackSelected(String packId, boolean shouldRefreshStore) {
        super.onPackSelected(packId, shouldRefreshStore);

        // The dialog stays up until the next onStoreReady hides it.
        loadingDialog.show();
        billingHelper.refreshPurchases();

        ParseObject packItem = billingHelper.getPack(packId);

        // Saves the pack's "groupingID" as the latest bought group only when billingHelper finds
        // the pack.
        if (packItem != null) {
            AppPrefs.setLatestBoughtGroupId(getApplicationContext(), packItem.getString("groupingID"));
        }

        if (shouldRefreshStore) {
            refreshFragments();
        }
    }

    @Override
    protected void onStop() {
        // The slider exists only after onStoreReady, so an early stop skips this.
        if (bannerSlider != null && bannerSlider.getSlider() != null) {
            bannerSlider.getSlider().stopAutoCycle();
        }
        super.onStop();
    }

    public void setSearchButtonVisible(boolean visible) {
        if (visible) {
            searchButton.setVisibility(View.VISIBLE);
        }
        else {
            searchButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFailed() {
        super.onFailed();

        refreshFragments();
    }

    @Override
    public void onClick(View view) {
        if (view == searchButton) {
            // The title's visibility holds the search state: visible means search is closed, so a
            // click opens it, and otherwise closes it.
            if (titleView.getVisibility() == View.VISIBLE) {
                openSearch();
            }
            else {
                closeSearch();
            }
        }
    }

    public void hideTabs() {
        if (tabHost != null) {
            tabHost.setVisibility(View.GONE);
        }
    }

    public void showTabs() {
        if (tabHost != null) {
            tabHost.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs onStoreReady to have run, because bannerSlider and tabHost are set there. The
     * slider is shown again only if banners are visible.
     */
    public void closeSearch() {
        searchButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.search));

        titleView.setVisibility(View.VISIBLE);

        searchInput.setText("");
        searchInput.setVisibility(View.GONE);

        // The keyboard is hidden only if some view currently has focus.
        if (bannerSlider.getSlider() != null) {
            if (bannerSlider.areBannersVisible()) {
                sliderLayout.setVisibility(View.VISIBLE);
            }
        }
        tabHost.setVisibility(View.VISIBLE);

        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void openSearch() {
        // Makes the tab change to 0 below use the plain replace. If no tab change happens, the
        // flag stays false until the next one.
        replaceContent = false;
        tabHost.setCurrentTab(0);

        searchButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.close));

        titleView.setVisibility(View.GONE);

        searchInput.setVisibility(View.VISIBLE);

        if (bannerSlider.getSlider() != null) {
            if (bannerSlider.areBannersVisible()) {
                sliderLayout.setVisibility(View.GONE);
            }
        }
        tabHost.setVisibility(View.GONE);

        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Forces the keyboard open and focuses the search field, but only when some view
            // already has focus.
            imm.toggleSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            searchInput.requestFocus();
        }
    }

    public EditText getSearchInput() {
        return searchInput;
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = this.getFragmentManager();
        // Pops one back-stack entry of the platform fragment manager if any; otherwise applies the
        // double-press rule.
        if (fm.getBackStackEntryCount() != 0) {
            fm.popBackStack();
        }
        else {
            // A press within 1500 ms of the previous one finishes the activity. With the last
            // press at 10000 ms and now at 11000, 11500 > 11000 finishes; at 12000 the default
            // back runs. The time is updated either way.
            if (lastBackPressTime + 1500L > System.currentTimeMillis()) {
                this.finish();
            }
            else {
                super.onBackPressed();
            }
            lastBackPressTime = System.currentTimeMillis();
        }
    }
}
