/*
 * Registers TabHost and its TabSpec under shadows that override nothing, so every call reaches the
 * framework's own tab code.
 */
package com.zenretia.garfieldstickertap.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own ShadowTabHost fakes addTab/setCurrentTab and TabSpec (no indicator views, so
 * the real getCurrentTabView() is null); these empty shadows, registered for every run in
 * robolectric.properties, let the framework's TabHost run as on a device.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

    /**
     * Empty like the outer shadow, so TabSpec's real indicator handling runs and each tab gets the
     * view that the store's badge lookup reads.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
