/*
 * Checks VideoAdsActivity, which plays the video URL given in EXTRA_URL. The first test fires the
 * VideoView's completion listener by hand, then checks that the close button appears only at that
 * point and that it finishes the activity. The second checks that back is ignored at first and
 * that touching the video opens EXTRA_CLICK_URL in a view intent. The touch must also send an
 * analytics event with that URL as label and EXTRA_PACK as action, after which back finishes the
 * activity.
 */
package com.zenretia.garfieldstickertap.screens;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.TestSupport;
import com.zenretia.garfieldstickertap.system.AnalyticsTest;
import com.zenretia.garfieldstickertap.ui.activities.VideoAdsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoAdsTest {

    private static final String CLICK_URL = "https://example.com/cats";

    @Test
    public void theEndOfTheVideoShowsTheCloseButtonWhichGoesBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoAdsActivity.class)
                .putExtra("EXTRA_URL", "http://127.0.0.1:1337/parse/files/ad.mp4");
        VideoAdsActivity activity = Robolectric.buildActivity(VideoAdsActivity.class, intent).setup().get();
        View close = activity.findViewById(R.id.close_ads_button);
        assertEquals(View.GONE, close.getVisibility());
        // Calling onCompletion with null on the listener the activity set acts as the end of
        // playback.
        shadowOf((VideoView) activity.findViewById(R.id.video_ads)).getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backIsRefusedUntilTheVideoIsTouchedWhichOpensAndTracksTheClickUrl() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoAdsActivity.class)
                .putExtra("EXTRA_URL", "http://127.0.0.1:1337/parse/files/ad.mp4")
                .putExtra("EXTRA_CLICK_URL", CLICK_URL)
                .putExtra("EXTRA_PACK", "stickers.free.cats");
        VideoAdsActivity activity = Robolectric.buildActivity(VideoAdsActivity.class, intent).setup().get();
        TestSupport.idle(200);
        View video = activity.findViewById(R.id.video_ads);
        assertEquals("http://127.0.0.1:1337/parse/files/ad.mp4",
                shadowOf((VideoView) video).getVideoURIString());

        // Refused while the video has not been touched: the activity keeps running.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // The hit count before the touch is passed to awaitHit as the starting point.
        int before = GoogleAnalytics.getInstance(activity).getSentHits().size();
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN is enough to open the link and send the event.
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(CLICK_URL, opened.getDataString());
        // &ec, &ea and &el are the analytics hit keys for event category, action and label.
        Map<String, String> tap = AnalyticsTest.awaitHit(before, "&ec", "videoAdTap");
        assertEquals(CLICK_URL, tap.get("&el"));
        assertEquals("stickers.free.cats", tap.get("&ea"));

        // The same back press now finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
