/*
 * Base for the app's fragments, giving subclasses the hosting activity cast to BaseActivity.
 */
package com.zenretia.garfieldstickertap.ui.fragments;

import android.support.v4.app.Fragment;

import com.zenretia.garfieldstickertap.ui.activities.abs.BaseActivity;

public class BaseFragment extends Fragment {

    protected BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

}
