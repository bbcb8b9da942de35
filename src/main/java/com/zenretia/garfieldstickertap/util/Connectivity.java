/*
 * Static reads of the device's state through Android APIs. Nothing is cached, so each call returns
 * the current value. isConnected goes through the application singleton, so it works only once
 * that instance exists; the size methods need a Context from the caller.
 */
package com.zenretia.garfieldstickertap.util;

import android.content.Context;
import android.os.Build;
import android.view.WindowManager;

import com.zenretia.garfieldstickertap.main.GarfielStickerTapApplication;

/**
 * What the device offers: network, OS level and screen size.
 */
public class Connectivity {

    /**
     * Any network connected, asked through the application context.
     */
    public static boolean isConnected() {
        // The application context is used so the check does not depend on, or keep, any screen's
        // context.
        return NetworkUtils.isAnyNetworkConnected(GarfielStickerTapApplication.getInstance());
    }

    /**
     * MediaPlayer reports MEDIA_INFO_VIDEO_RENDERING_START from Jelly Bean MR1 (API 17) on.
     */
    public static boolean isInfoSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * Below Lollipop.
     */
    public static boolean isLegacyDevice() {
        // Defined as the negation, so the two methods never disagree.
        return !isLollipopOrAbove();
    }

    public static boolean isLollipopOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static int screenWidth(Context context) {
        // Pixels in the current orientation, so width and height swap on rotation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int screenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * A store pack preview spans the screen width.
     */
    public static int getPreviewWidth(Context context) {
        // Same value as screenWidth.
        return screenWidth(context);
    }

    /**
     * The screen width as the default display reports it, the way older releases measure it.
     */
    @SuppressWarnings("deprecation")
    public static int getLegacyPreviewWidth(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Asks the default display through WindowManager rather than the resources' metrics, using
        // the deprecated getWidth.
        return windowManager.getDefaultDisplay().getWidth();
    }
}
