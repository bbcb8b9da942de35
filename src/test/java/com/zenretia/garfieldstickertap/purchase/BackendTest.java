/*
 * Runs the app's config cache, country request, pack repository and PurchaseManager against the
 * server and its seed data. The first test checks the packsOrder list, the reported country and
 * the ordered pack list the repository delivers. The second stores a config without packsOrder and
 * puts the seeded one back in finally, so later tests see it again. The third sets up billing,
 * waits for ready, then unlocks a free pack that must land as files on disk and a paid one that
 * must be refused with progress code 141. Listener turns callbacks into strings that the tests
 * poll for.
 */
package com.zenretia.garfieldstickertap.purchase;

import android.content.Context;

import com.zenretia.garfieldstickertap.TestSupport;
import com.zenretia.garfieldstickertap.data.remote.callback.StickerListener;
import com.zenretia.garfieldstickertap.data.task.country.CountryRequest;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The app's own code against the parse-server stand-in and its seed. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void configCountryAndPackListComeFromTheServer() throws Exception {
        assertEquals(Arrays.asList("limitedtime", "new", "featured", "other"),
                ParseConfigCache.getInstance().getConfig().getList("packsOrder"));
        // The caller's country is US, and that decides the filtering checked at the end of this
        // test.
        assertEquals("US", new CountryRequest(null).fetch());

        // The callback does not check the error argument. Only the ids it fills in show that the
        // load succeeded, and an empty list makes the wait time out.
        final List<String> ids = new ArrayList<>();
        new PackRepository(context, new PackRepository.LoadCallback() {
            @Override
            public void onLoaded(List<ParseObject> packs, ParseException e) {
                for (ParseObject p : packs) {
                    ids.add(p.getString("productIDGoogle"));
                }
            }
        }).loadPacks();
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean met() {
                return !ids.isEmpty();
            }
        }, 30000));
        // limited-time, new, featured, other; the fish pack is restricted to US, the caller's country
        assertEquals(Arrays.asList("stickers.free.frogs", "stickers.free.dogs", "stickers.free.cats",
                "stickers.paid.birds"), ids);
    }

    @Test
    public void configWithoutPacksOrderIsUsedUncachedWhenNoneIsKept() throws Exception {
        // The Delete operation removes packsOrder from the stored config and sets
        // androidMinVersion to 2. getConfig must then return that server config, without
        // packsOrder, rather than a kept copy.
        TestSupport.putConfig("{\"packsOrder\":{\"__op\":\"Delete\"},\"androidMinVersion\":\"2\"}");
        try {
            ParseConfig config = ParseConfigCache.getInstance().getConfig();
            assertEquals("2", config.getString("androidMinVersion"));
            assertNull(config.getList("packsOrder"));
        } finally {
            // Restores the seeded values so other tests see the four-entry packsOrder and version
            // 1 again.
            TestSupport.putConfig("{\"packsOrder\":[\"limitedtime\",\"new\",\"featured\",\"other\"],"
                    + "\"androidMinVersion\":\"1\"}");
        }
    }

    @Test
    public void verifyReceiptUnpacksAFreePackAndRefusesAPaidOne() throws Exception {
        final Listener listener = new Listener();
        // setUpBilling must report ready before getPack or verifyAndUnlock are used.
        PurchaseManager manager = new PurchaseManager(context, listener);
        manager.setUpBilling();
        assertTrue(listener.await("ready"));

        ParseObject cats = manager.getPack("stickers.free.cats");
        // The first argument is null. The free pack is expected to unlock and to be reported with
        // installed set to true.
        manager.verifyAndUnlock(null, cats, "stickers.free.cats");
        assertTrue(listener.await("selected stickers.free.cats true"));
        // The pack is unpacked under a cats directory named by the pack's object id. Each listed
        // name must exist there as a regular file.
        File pack = new File(context.getFilesDir(), "Images/imagePacks/cats/" + cats.getObjectId());
        for (String name : new String[]{"images/cats_1.png", "images/cats_2.png", "kb_icon@3x.png",
                "kb_icon_selected@3x.png", "stickers_metadata.json"}) {
            assertTrue(name, new File(pack, name).isFile());
        }

        // The paid pack is refused: it reports progress code 141 and no birds directory is
        // created.
        manager.verifyAndUnlock(null, manager.getPack("stickers.paid.birds"), "stickers.paid.birds");
        assertTrue(listener.await("progress 141"));
        assertTrue(!new File(context.getFilesDir(), "Images/imagePacks/birds").exists());
    }

    /** Records what PurchaseManager tells its UI. */
    private static class Listener implements StickerListener {
        /**
         * Holds events as strings such as ready, progress 141, or selected followed by the id and
         * the installed value.
         */
        final List<String> heard = new ArrayList<>();

        /**
         * Polls for up to 30 seconds for an exact string match. It returns false if the string
         * never showed up.
         */
        boolean await(final String event) throws Exception {
            return TestSupport.waitFor(new TestSupport.Condition() {
                @Override
                public boolean met() {
                    return heard.contains(event);
                }
            }, 30000);
        }

        @Override
        public void onStoreReady() {
            heard.add("ready");
        }

        @Override
        public void onProgress(int progress) {
            heard.add("progress " + progress);
        }

        @Override
        public void onPackSelected(String groupingID, boolean installed) {
            heard.add("selected " + groupingID + " " + installed);
        }

        /**
         * onCancel, onReady and onFailed record nothing, so no test can wait on them.
         */
        @Override
        public void onCancel() {
        }

        @Override
        public void onReady() {
        }

        @Override
        public void onFailed() {
        }
    }
}
