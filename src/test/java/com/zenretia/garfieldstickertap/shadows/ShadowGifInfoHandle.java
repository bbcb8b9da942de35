package com.zenretia.garfieldstickertap.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A GifTextureView that leaves the window unbinds its surface through native code, which exists
 * only on devices; for a view that never got a GIF (the seed's thumbnails are PNGs) that call does
 * nothing there, and does nothing here.
 */
@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {

    @Implementation
    protected static void postUnbindSurface(long gifFileInPtr) {
    }
}
