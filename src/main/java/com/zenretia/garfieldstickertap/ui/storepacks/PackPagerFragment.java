/*
 * Pages through the store packs in a ViewPager, one StorePackFragment per position in getPacks(),
 * starting at the index given to newInstance. Each page selection is tracked and sets the action
 * bar title, and onResume sets the title again and hides the activity's search. When the store
 * refreshes or billing fails, the pager gets a new adapter while the current page stays selected.
 */
package com.zenretia.garfieldstickertap.ui.storepacks;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.ui.fragments.BaseFragment;
import com.zenretia.garfieldstickertap.util.Logs;
import com.zenretia.garfieldstickertap.ui.activities.StoreActivity;

/**
 * Pages through the packs one StorePackFragment at a time and keeps the action bar title on the
 * shown pack.
 */
public class PackPagerFragment extends StoreFragment implements ViewPager.OnPageChangeListener {

    /**
     * Argument key under which onCreate reads the starting page index.
     */
    private static final String KEY_INDEX = "extra_index";

    private ViewPager pager;
    private PackPagerAdapter pagerAdapter;
    private int index;

    private EditText searchField;
    private ViewPager.OnPageChangeListener pageListener;

    private class PackPagerAdapter extends FragmentStatePagerAdapter {

        public PackPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Read on each call, so the page count follows getPacks() after a refresh.
            return getPacks().size();
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            // Creates a new fragment per position. FragmentStatePagerAdapter drops pages far from
            // the current one and saves their state, so getItem may run more than once for the
            // same position.
            return StorePackFragment.newInstance(position);
        }
    }

    @Override
    public void onBillingError(int responseCode) {
        super.onBillingError(responseCode);

        if (pager != null) {
            // setAdapter does not keep the shown page, so the current item is read first and
            // restored on the new adapter.
            int selectedItem = pager.getCurrentItem();
            pagerAdapter = new PackPagerAdapter(getChildFragmentManager());
            pager.setAdapter(pagerAdapter);
            pager.setCurrentItem(selectedItem);
        }
    }

    @Override
    public void onStoreRefresh() {
        super.onStoreRefresh();

        if (pager != null) {
            // Same adapter swap as in onBillingError, keeping the selected page.
            int selectedItem = pager.getCurrentItem();
            pagerAdapter = new PackPagerAdapter(getChildFragmentManager());
            pager.setAdapter(pagerAdapter);
            pager.setCurrentItem(selectedItem);
        }
    }

    // Create a new instance of this fragment opened at the given pack index
    public static BaseFragment newInstance(int index) {
        PackPagerFragment fragment = new PackPagerFragment();
        setIndexArgument(index, fragment);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires arguments, which newInstance sets.
        index = getArguments().getInt(KEY_INDEX);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_store_packs_pager, container, false);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        Logs.logSilently(PackPagerFragment.class, "onPageSelected: " + position);
        // Called on each page change, so every pack the user swipes to is tracked.
        trackPackClick(position);

        // Update action bar title
        getActivity().setTitle(getAllPacks().get(position).getString("packName"));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPause() {
        super.onPause();

        if (searchField != null) {
            // As you type search action
            ((StoreActivity) getActivity()).setSearchButtonVisible(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ((StoreActivity) getActivity()).closeSearch();
        ((StoreActivity) getActivity()).setSearchButtonVisible(false);

        if (pager != null) {
            int selectedItem = pager.getCurrentItem();
            // The title is set only for a non-negative current item.
            if (selectedItem >= 0) {
                // Update action bar title
                getActivity().setTitle(getAllPacks().get(selectedItem).getString("packName"));
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pager = (ViewPager) view.findViewById(R.id.pager);
        pagerAdapter = new PackPagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);

        pageListener = this;
        pager.addOnPageChangeListener(pageListener);
        // Scrolls smoothly to the starting page.
        pager.setCurrentItem(index, true);

        // ViewPager reports onPageSelected only when the page changes, and it already sits on page
        // 0. So for index 0 the call is made by hand, to set the title and track the first pack.
        // Posting runs it after onViewCreated returns.
        if (index == 0) {
            pager.post(new Runnable() {
                @Override
                public void run() {
                    pageListener.onPageSelected(pager.getCurrentItem());
                }
            });
        }

        // Kept only so onPause knows whether the activity has a search button to show again.
        searchField = ((StoreActivity) getActivity()).getSearchInput();
    }
}
