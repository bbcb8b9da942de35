/*
 * Replaces the GIF decoder's static library load with a no-op so that its views can be built in a
 * Robolectric run.
 */
package com.zenretia.garfieldstickertap.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * android-gif-drawable's decoder is native code for Android devices only; this stands in for the
 * device's library so that its views can be constructed. Decoding a GIF still fails here.
 */
@Implements(className = "pl.droidsonroids.gif.LibraryLoader", isInAndroidSdk = false)
public class ShadowGifLibraryLoader {

    /**
     * Returns without loading anything and without throwing, so its caller carries on as if
     * loading had worked.
     */
    @Implementation
    protected static void loadLibrary() {
    }
}
