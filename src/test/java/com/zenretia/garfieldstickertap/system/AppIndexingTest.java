/*
 * Covers the app's sticker indexing and its sticker file provider under Robolectric. The first
 * test clears FirebaseAppIndex, lays out a downloaded dogs pack on disk beside the embedded pack,
 * and runs AppIndexingService with the UPDATE_INDEX intent. It then reads back the indexed packs
 * and stickers by type. The second test writes a sticker and a file outside Images, then opens
 * both through the provider's content URIs.
 */
package com.zenretia.garfieldstickertap.system;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.Indexable;
import com.zenretia.garfieldstickertap.TestSupport;
import com.zenretia.garfieldstickertap.main.service.AppIndexingService;
import com.zenretia.garfieldstickertap.purchase.ImagePackManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class AppIndexingTest {

    /**
     * Collects every indexable now in FirebaseAppIndex whose type string matches exactly;
     * StickerPack and Sticker are the two types used.
     */
    private static List<Indexable> ofType(String type) {
        List<Indexable> found = new ArrayList<>();
        for (Indexable indexable : FirebaseAppIndex.getInstance().getIndexables()) {
            if (indexable.getType().equals(type)) {
                found.add(indexable);
            }
        }
        return found;
    }

    @Test
    public void updateIndexIndexesEveryPackWithItsStickersAndTheirKeywords() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FirebaseAppIndex.getInstance().removeAll();
        // A downloaded pack, unpacked as its zip is, next to the embedded one (copied from assets).
        File version = new File(ImagePackManager.getImagesDir(app), "imagePacks/dogs/1");
        new File(version, "images").mkdirs();
        // Empty image files are enough, since only names, counts and metadata are checked.
        new FileOutputStream(new File(version, "images/dogs_1.png")).close();
        new FileOutputStream(new File(version, "kb_icon_selected@3x.png")).close();
        FileOutputStream meta = new FileOutputStream(new File(version, "stickers_metadata.json"));
        // The metadata maps each image file name to comma-separated tags, which become that
        // sticker's keywords after the pack name.
        meta.write("{\"dogs_1.png\":{\"tags\":\"puppy,Dogs 1\"}}".getBytes("UTF-8"));
        meta.close();

        // handleIntent runs the update on the test thread, but the index fills later, so the
        // number of StickerPack entries is polled for up to 20 seconds until both packs are there.
        Robolectric.buildIntentService(AppIndexingService.class,
                new Intent("com.google.firebase.appindexing.UPDATE_INDEX")).create()
                .handleIntent();
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean met() {
                return ofType("StickerPack").size() == 2;
            }
        }, 20000));

        Map<String, Integer> stickersPerPack = new HashMap<>();
        for (Indexable pack : ofType("StickerPack")) {
            // Maps each pack's first name value to its number of hasSticker values: 3 for the
            // embedded pack and 1 for dogs.
            stickersPerPack.put((String) pack.get("name")[0], pack.get("hasSticker").length);
        }
        assertEquals(Integer.valueOf(3), stickersPerPack.get("embedded"));
        assertEquals(Integer.valueOf(1), stickersPerPack.get("dogs"));

        Map<String, List<Object>> keywords = new HashMap<>();
        for (Indexable sticker : ofType("Sticker")) {
            keywords.put((String) sticker.get("name")[0], Arrays.asList(sticker.get("keywords")));
        }
        // Stickers are keyed by file name: 3 embedded plus 1 from dogs gives 4.
        assertEquals(4, keywords.size());
        // The pack's name, then the tags of index.csv or of the pack's metadata
        assertEquals(Arrays.<Object>asList("embedded", "sun", "sunny", "yellow", "happy"), keywords.get("free_sun.png"));
        // Metadata tags keep their written order and inner spaces, so puppy,Dogs 1 yields puppy
        // and Dogs 1 after the pack name.
        assertEquals(Arrays.<Object>asList("dogs", "puppy", "Dogs 1"), keywords.get("dogs_1.png"));
    }

    @Test
    public void providerServesStickersUnderImagesAndRefusesPathsOutside() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File images = new File(ImagePackManager.getImagesDir(app), "imagePacks/embedded/FreeImages/images");
        images.mkdirs();
        // A 3-byte sticker lets the read through the provider be compared byte for byte.
        FileOutputStream out = new FileOutputStream(new File(images, "free_sun.png"));
        out.write(new byte[]{1, 2, 3});
        out.close();
        // secret.png lies in files, one level above Images, so only a ../ path can reach it.
        new FileOutputStream(new File(app.getFilesDir(), "secret.png")).close();

        ContentResolver resolver = app.getContentResolver();
        String root = "content://com.zenretia.garfieldstickertap.stickerfileprovider/Images/";
        Uri sticker = Uri.parse(root + "imagePacks/embedded/FreeImages/images/free_sun.png");
        assertEquals("image/png", resolver.getType(sticker));
        byte[] read = new byte[3];
        try (InputStream in = resolver.openInputStream(sticker)) {
            // read returns how many bytes it filled, so 3 means the whole file came through.
            assertEquals(3, in.read(read));
        }
        assertArrayEquals(new byte[]{1, 2, 3}, read);
        try {
            // The ../ path resolves outside files/Images; the provider must throw
            // SecurityException, and returning a stream fails the test.
            resolver.openInputStream(Uri.parse(root + "../secret.png"));
            fail("a path outside files/Images was opened");
        } catch (SecurityException expected) {
        }
    }
}
