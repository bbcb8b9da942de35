/*
 * Checks that the store-view event sent after an OPEN_STORE push carries a Country field from the
 * country lookup: the looked-up value when the lookup answers, and the text NULL when every
 * connection fails. awaitHit scans the hits that GoogleAnalytics records as sent, starting after a
 * count taken before the push, so hits from earlier in the run cannot match.
 */
package com.zenretia.garfieldstickertap.system;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.zenretia.garfieldstickertap.TestSupport;
import com.zenretia.garfieldstickertap.data.task.country.CountryResolver;
import com.zenretia.garfieldstickertap.ui.activities.StoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /** Waits for the first hit sent after the first {@code before} hits with that key and value. */
    public static Map<String, String> awaitHit(final int before, final String key, final String value)
            throws Exception {
        // A one-element array lets the anonymous Condition store the hit it finds, because a local
        // variable it captures must stay effectively final.
        final Map<String, String>[] hit = new Map[1];
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean met() {
                List<Map<String, String>> hits =
                        GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getSentHits();
                // Hits below the starting count are skipped; only the first match is kept, so
                // repeated polls keep the earliest hit.
                for (Map<String, String> h : hits.subList(before, hits.size())) {
                    if (hit[0] == null && value.equals(h.get(key))) {
                        hit[0] = h;
                    }
                }
                return hit[0] != null;
            }
        }, 20000));
        return hit[0];
    }

    /** An OPEN_STORE push tracks the store view; returns that hit once the lookup has answered. */
    private Map<String, String> storeViewHitOfOpenStorePush() throws Exception {
        // The count is taken before the push so that awaitHit sees only hits that the push causes.
        int before = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getSentHits().size();
        assertEquals(StoreActivity.class.getName(), PushTest.opened(
                PushTest.push("{\"alert\":\"Sale\",\"action\":\"OPEN_STORE\"}")).getComponent().getClassName());
        return awaitHit(before, "&ea", "storeView");
    }

    @Test
    public void eventHitCarriesTheLookedUpCountry() throws Exception {
        // The lookup answers US in this run, and the resolver also caches that value.
        assertEquals("US", storeViewHitOfOpenStorePush().get("Country"));
        assertEquals("US", CountryResolver.getCachedCountry(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void eventHitCarriesNullWhenTheLookupServerIsDown() throws Exception {
        // The default selector is saved and restored in finally, so the failing proxy never
        // reaches other tests.
        ProxySelector saved = ProxySelector.getDefault();
        // Every connection goes through a closed port, as if the lookup server were down.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(
                        new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        try {
            // With the lookup unreachable, the hit is still sent, carrying the text NULL as its
            // Country.
            assertEquals("NULL", storeViewHitOfOpenStorePush().get("Country"));
        } finally {
            ProxySelector.setDefault(saved);
        }
    }
}
