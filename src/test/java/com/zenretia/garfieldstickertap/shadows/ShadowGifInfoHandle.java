/*
 * Lets a Robolectric run construct and detach GifTextureView without the device-only native
 * library by giving one static native call of GifInfoHandle an empty body.
 */
package com.zenretia.garfieldstickertap.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A GifTextureView that leaves the window (or gets a source) unbinds its surface through native
 * code, which exists only on devices; for a view that never showed a GIF that does nothing there,
 * and nothing here. Naming this shadow also makes Robolectric instrument GifInfoHandle, so its
 * other native methods return 0/null instead of failing: decoding a GIF gives no image.
 */
@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {

    /**
     * The pointer is ignored, so any value passes, including the 0 that other instrumented native
     * calls return.
     */
    @Implementation
    protected static void postUnbindSurface(long gifFileInPtr) {
    }
}
