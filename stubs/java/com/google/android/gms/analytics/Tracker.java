// Stand-in for Google Analytics' Tracker (not served): logs each hit and hands it to its GoogleAnalytics.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics analytics;
    private final String trackingId;
    private boolean advertisingIdCollection;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    /**
     * Sends a hit built by HitBuilders; the tracking ID goes along as "&tid", and "&ate" tells
     * whether advertising ID collection is on.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", trackingId);
        hit.put("&ate", advertisingIdCollection ? "1" : "0");
        Log.i("GAv4", "hit: " + hit);
        // The hit only goes into the in-memory list of GoogleAnalytics; the real Tracker sends it
        // over the network.
        analytics.dispatch(hit);
    }
}
