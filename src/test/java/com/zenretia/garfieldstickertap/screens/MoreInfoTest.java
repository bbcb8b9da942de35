/*
 * Checks that MoreInfoActivity shows the page named in MORE_INFO_URL_EXTRA in a WebView when a
 * network is present. Without a network it hides the WebView and shows a container whose first
 * child carries the no-internet text. open builds the activity with that extra and idles before
 * the checks run.
 */
package com.zenretia.garfieldstickertap.screens;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.TestSupport;
import com.zenretia.garfieldstickertap.ui.activities.MoreInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MoreInfoTest {

    private static MoreInfoActivity open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoreInfoActivity.class)
                .putExtra("MORE_INFO_URL_EXTRA", "http://stickers.example/faq/");
        MoreInfoActivity activity = Robolectric.buildActivity(MoreInfoActivity.class, intent).setup().get();
        TestSupport.idle(200);
        return activity;
    }

    @Test
    public void onlineLoadsThePageInTheWebView() throws Exception {
        MoreInfoActivity activity = open();
        WebView web = (WebView) activity.findViewById(R.id.web_view);
        assertEquals(View.VISIBLE, web.getVisibility());
        // The last loaded URL equals the extra unchanged, and the fallback container stays gone.
        assertEquals("http://stickers.example/faq/", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.more_container_id).getVisibility());
    }

    @Test
    public void offlineShowsTheNoInternetPageInsteadOfTheWebView() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clears the network info for both mobile and wifi before the activity is built, so it
        // starts with no connection.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        MoreInfoActivity activity = open();
        WebView web = (WebView) activity.findViewById(R.id.web_view);
        assertEquals(View.GONE, web.getVisibility());
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.more_container_id);
        assertEquals(View.VISIBLE, container.getVisibility());
        // The message is the container's first child view.
        assertEquals(activity.getString(R.string.no_internet), ((TextView) container.getChildAt(0)).getText());
    }
}
