/*
 * Supplies Google Analytics trackers to the app; each call builds a new tracker from the shared
 * GoogleAnalytics instance for this application.
 */
package com.zenretia.garfieldstickertap.main;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {

    public synchronized Tracker getDefaultTracker() {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

        return analytics.newTracker("UA-XXXXXXXX-X");
    }
}
