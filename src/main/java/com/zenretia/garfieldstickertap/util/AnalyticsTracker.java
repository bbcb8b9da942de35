/*
 * Reports app events to the application's default Google Analytics tracker. Each public track
 * method builds a fresh parameter map and an EventBuilder with a category and sometimes a label,
 * then hands both to sendEvent. sendEvent adds a "Country" entry, either the value CountryResolver
 * already holds or the result of a CountryRequest when that value is empty. sendHit then sets the
 * action, merges the map into the builder and sends it. No state is kept between calls, and
 * enableAdvertisingCollection changes the same shared tracker that every event goes through.
 */
package com.zenretia.garfieldstickertap.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.zenretia.garfieldstickertap.data.task.base.TaskCallback;
import com.zenretia.garfieldstickertap.data.task.base.error.LoadError;
import com.zenretia.garfieldstickertap.data.task.country.CountryRequest;
import com.zenretia.garfieldstickertap.data.task.country.CountryResolver;
import com.zenretia.garfieldstickertap.main.GarfielStickerTapApplication;
import com.zenretia.garfieldstickertap.model.ImageFile;
import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsTracker {

    /**
     * Sends "keyboardOpened" under category "appUsage"; its only parameter is the "Country" entry
     * that sendEvent adds.
     */
    public static void trackKeyboardOpened(Context context) {
        sendEvent(context, "keyboardOpened", new HashMap<String, String>(), new HitBuilders.EventBuilder().setCategory("appUsage"));
    }

    /**
     * The product ID serves as both the category and the "productIDGoogle" parameter, so purchases
     * are grouped per product rather than under one fixed category.
     */
    public static void trackPackPurchase(final Context context, String productID) {
        final HashMap<String, String> parameters = new HashMap<>();
        parameters.put("productIDGoogle", productID);
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder().setCategory(productID);
        sendEvent(context, "androidPackPurchase", parameters, eventBuilder);
    }

    /**
     * Same shape as trackPackPurchase, with action "androidFreeDownload" and a log line written
     * before sending.
     */
    public static void trackFreePackDownload(Context context, String productID) {
        final HashMap<String, String> parameters = new HashMap<>();
        parameters.put("productIDGoogle", productID);
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder().setCategory(productID);
        Logs.logSilently(AnalyticsTracker.class, "trackFreePackBought: " + productID);
        sendEvent(context, "androidFreeDownload", parameters, eventBuilder);
    }

    public static void trackPhotoExtensionOpened(Context context) {
        Logs.logSilently(AnalyticsTracker.class, "analytics: photo ext opened");

        final HashMap<String, String> parameters = new HashMap<>();
        parameters.put("photoExtensionOpened", "photoApp");
        // The raw hit field "&cd3" carries the same "photoApp" value that goes into the map, so
        // the value reaches the hit both as a field and as a parameter.
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder().setCategory("appUsage").set("&cd3", "photoApp");
        sendEvent(context, "photoExtensionOpened", parameters, eventBuilder);
    }

    public static void trackStorePackView(Context context, String productID) {
        final HashMap<String, String> parameters = new HashMap<>();
        parameters.put("productIDGoogle", productID);
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder().setCategory(productID);
        Logs.logSilently(AnalyticsTracker.class, "trackStorePackOpened: " + productID);
        sendEvent(context, "storePackView", parameters, eventBuilder);
    }

    /**
     * The file name is the text after the last "/" of the absolute path, e.g. "/x/images/cat.png"
     * gives "cat.png"; it becomes both the label and the "filename" parameter, and the brand
     * becomes the category.
     */
    public static void trackStickerUsage(Context context, ImageFile sticker) {
        String filePath = sticker.getFile().getAbsolutePath();
        // No event is sent when the path is empty.
        if (!TextUtils.isEmpty(filePath)) {
            String filename = filePath.substring(filePath.lastIndexOf("/") + 1);
            final HashMap<String, String> parameters = new HashMap<>();
            parameters.put("brand", sticker.getBrand());
            parameters.put("filename", filename);
            parameters.put("extensionType", "photoApp");
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder().setCategory(sticker.getBrand())
                    .setLabel(filename).set("&cd3", "photoApp");
            sendEvent(context, "stickerUsage", parameters, eventBuilder);
        }
    }

    /**
     * Same as trackStickerUsage, but the receiving package name goes into "targetAppBundleID" and
     * "&cd4" instead of the fixed "photoApp" value in "extensionType" and "&cd3".
     */
    public static void trackStickerUsageForApp(Context context, ImageFile sticker, String packageName) {
        String filePath = sticker.getFile().getAbsolutePath();
        if (!TextUtils.isEmpty(filePath)) {
            String filename = filePath.substring(filePath.lastIndexOf("/") + 1);
            final HashMap<String, String> parameters = new HashMap<>();
            parameters.put("brand", sticker.getBrand());
            parameters.put("filename", filename);
            parameters.put("targetAppBundleID", packageName);
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder().setCategory(sticker.getBrand())
                    .setLabel(filename).set("&cd4", packageName);
            sendEvent(context, "stickerUsage", parameters, eventBuilder);
        }
    }

    /**
     * The pack ID is passed as the event action rather than a fixed name, so each pack appears as
     * its own action under category "packDescriptionLinkTap", with the tapped link as label.
     */
    public static void trackPackDescriptionTap(Context context, String packID, String linkUrl) {
        final HashMap<String, String> parameters = new HashMap<>();
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder().setCategory("packDescriptionLinkTap").setLabel(linkUrl);
        sendEvent(context, packID, parameters, eventBuilder);
    }

    /**
     * As with pack description taps, the caller's videoAd string becomes the action, with the link
     * as label under category "videoAdTap".
     */
    public static void trackVideoAdTap(Context context, String videoAd, String linkUrl) {
        final HashMap<String, String> parameters = new HashMap<>();
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder().setCategory("videoAdTap").setLabel(linkUrl);
        sendEvent(context, videoAd, parameters, eventBuilder);
    }

    public static void trackStoreView(Context context) {
        sendEvent(context, "storeView", new HashMap<String, String>(), new HitBuilders.EventBuilder().setCategory("appUsage"));
    }

    /**
     * Acts on the shared default tracker, so it applies to every later hit sent by sendHit.
     */
    public static void enableAdvertisingCollection() {
        GarfielStickerTapApplication.getInstance().getDefaultTracker().enableAdvertisingIdCollection(true);
    }

    /**
     * The action and parameters are applied to the builder only here, after "Country" has been put
     * into the map; setAll copies every map entry into the hit, and the builder is built and sent
     * once per event.
     */
    private static void sendHit(String eventAction, Map<String, String> parameters, HitBuilders.EventBuilder eventBuilder) {
        eventBuilder.setAction(eventAction);
        eventBuilder.setAll(parameters);
        GarfielStickerTapApplication.getInstance().getDefaultTracker().send(eventBuilder.build());
    }

    private static void sendEvent(final Context context, final String eventAction, final Map<String, String> parameters,
                                  final HitBuilders.EventBuilder eventBuilder) {
        // Uses the known country when available; otherwise requests the country first and then sends the event.
        final String country = CountryResolver.getCountry(context);
        // A fresh lookup runs only when no country is cached; a cached one is used even offline.
        if (TextUtils.isEmpty((country))) {
            // Both callback paths put a "Country" value and send, so the event goes out once the
            // request reports back whether or not the lookup succeeds; an empty result or an error
            // is recorded as "NULL".
            final CountryRequest countryRequest = new CountryRequest(new TaskCallback<String>() {
                @Override
                public void onSuccess(@NonNull String result) {
                    String c = TextUtils.isEmpty(result) ? "NULL" : result;
                    // The map is the one the track method created, so filling it here, after
                    // sendEvent has returned, only affects this event.
                    parameters.put("Country", c);
                    sendHit(eventAction, parameters, eventBuilder);
                }

                @Override
                public void onError(LoadError error) {
                    parameters.put("Country", "NULL");
                    sendHit(eventAction, parameters, eventBuilder);
                }
            });
            countryRequest.execute();
        } else {
            // The stored country is used directly and the hit is sent at once, on the calling
            // thread.
            parameters.put("Country", country);
            sendHit(eventAction, parameters, eventBuilder);
        }
    }
}
