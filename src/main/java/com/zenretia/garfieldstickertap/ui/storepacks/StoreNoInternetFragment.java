/*
 * Shows the store's no-connection layout, inflated without attaching it to the container, since
 * the fragment manager adds the returned view itself.
 */
package com.zenretia.garfieldstickertap.ui.storepacks;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.ui.fragments.BaseFragment;

public class StoreNoInternetFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_store_no_internet, container, false);
    }
}
