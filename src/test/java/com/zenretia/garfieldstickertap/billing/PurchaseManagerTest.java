/*
 * Drives the store screen and the billing helper under Robolectric, with the granted-purchase list
 * cleared before and after every test. RecordingStore extends StoreActivity to log every progress
 * code and to take a snapshot of the pack ids and the helper's inventory at the first
 * onStoreReady. startStore launches it through StoreActivityTest.startStore. The tests check what
 * the store lists once ready, that StickerLoadTask queries ids in batches and merges the results
 * while skipping a batch that throws, and two outcomes for the Birds pack: buying it ends in
 * progress code 7 with nothing downloaded, and an already granted purchase ends in code 141 with
 * the restore toast.
 */
package com.zenretia.garfieldstickertap.billing;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.Button;

import com.android.vending.billing.InAppBillingService;
import com.parse.ParseObject;
import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.TestSupport;
import com.zenretia.garfieldstickertap.core.billing.BatchException;
import com.zenretia.garfieldstickertap.core.billing.BillingHelper;
import com.zenretia.garfieldstickertap.core.billing.Inventory;
import com.zenretia.garfieldstickertap.data.prefs.FlagStore;
import com.zenretia.garfieldstickertap.data.task.base.TaskCallback;
import com.zenretia.garfieldstickertap.data.task.base.error.LoadError;
import com.zenretia.garfieldstickertap.loadtasks.StickerLoadTask;
import com.zenretia.garfieldstickertap.store.StoreActivityTest;
import com.zenretia.garfieldstickertap.ui.activities.StoreActivity;
import com.zenretia.garfieldstickertap.util.PackUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** PurchaseManager as BaseStoreActivity (here the store screen) joins it, on the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {

    /**
     * Product id of the one paid pack the store lists. Its store item is expected to be priced at
     * $0.99.
     */
    private static final String BIRDS = "stickers.paid.birds";
    private final Context app = RuntimeEnvironment.getApplication();

    /** The store screen, recording the progress codes and what was in when the store got ready. */
    public static class RecordingStore extends StoreActivity {
        /**
         * Every code passed to onProgress, in the order it arrived. The first test expects it to
         * stay empty through setup.
         */
        final List<Integer> progress = new ArrayList<>();
        /**
         * Null until the first onStoreReady. The null check there makes the snapshot and the extra
         * pack happen only once, even if the store becomes ready again.
         */
        List<String> loadedAtReady;
        Inventory inventoryAtReady;

        /**
         * The snapshot is taken before the extra pack is added and before super runs. So
         * loadedAtReady shows the list as setup left it, while super already sees five packs, one
         * of which has no store item.
         */
        @Override
        public void onStoreReady() {
            if (loadedAtReady == null) {
                loadedAtReady = ids(getInventory().getPacks());
                inventoryAtReady = getHelper().getInventory();
                // A paid pack the store has no item for, as if the backend listed it
                ParseObject lizards = ParseObject.create("Pack");
                lizards.put("productIDGoogle", "stickers.paid.lizards");
                getInventory().getPacks().add(lizards);
            }
            super.onStoreReady();
        }

        @Override
        public void onProgress(int code) {
            progress.add(code);
            super.onProgress(code);
        }
    }

    /**
     * Runs both before and after each test, so a purchase granted in one test cannot make a store
     * in another test start as an owner.
     */
    @Before
    @After
    public void noPurchases() {
        InAppBillingService.clearPurchases();
    }

    /**
     * The snapshot holds four ids, and the inventory afterwards holds five because of the added
     * pack. The helper's pack list still shows only the original four, without the lizards pack.
     */
    @Test
    public void storeIsReadyAfterSetupPacksAndInventory_andListsNoPaidPackWithoutItem() throws Exception {
        RecordingStore store = startStore();
        assertEquals(Arrays.asList("stickers.free.frogs", "stickers.free.dogs", "stickers.free.cats", BIRDS),
                store.loadedAtReady);
        assertNotNull(store.inventoryAtReady);
        assertEquals("$0.99", store.getProduct(BIRDS).getPrice());
        // A normal setup must not report any progress code.
        assertEquals(new ArrayList<Integer>(), store.progress);

        assertEquals(5, store.getInventory().getPacks().size());
        assertEquals(Arrays.asList("stickers.free.frogs", "stickers.free.dogs", "stickers.free.cats", BIRDS),
                ids(store.getHelper().getPacks()));
    }

    @Test
    public void inventoryIsQueriedInBatchesOfTenAndMerged() throws Exception {
        InAppBillingService.grantPurchase("stickers.paid.owls");
        final List<Integer> batches = new ArrayList<>();
        // This subclass records the size of every batch it is asked for and throws on the second
        // call. The setup result is ignored.
        BillingHelper helper = new BillingHelper(app, null) {
            @Override
            public Inventory queryInventory(boolean details, List<String> skus) throws BatchException {
                batches.add(skus.size());
                if (batches.size() == 2) {
                    throw new BatchException("refused"); // skipped; later batches still count
                }
                return super.queryInventory(details, skus);
            }
        };
        helper.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(com.zenretia.garfieldstickertap.core.billing.BillingResult result) {
            }
        });
        // Twenty-two generated ids plus BIRDS give 23 ids, so batches of ten come out as 10, 10
        // and 3.
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 22; i++) {
            ids.add("stickers.paid.p" + i);
        }
        ids.add(BIRDS); // the 23rd id: only in the third batch
        // A one-slot array lets the anonymous callback hand the inventory back to the test.
        // onError leaves it null, so the wait times out and the assertion fails.
        final Inventory[] result = new Inventory[1];
        new StickerLoadTask(helper, ids, new TaskCallback<Inventory>() {
            @Override
            public void onSuccess(@NonNull Inventory inventory) {
                result[0] = inventory;
            }

            @Override
            public void onError(LoadError error) {
            }
        }).execute();
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean met() {
                return result[0] != null;
            }
        }, 10000));
        // The second batch threw, yet the BIRDS item from the third batch is present. The granted
        // owls purchase, which is not among the queried ids, is still found in the merged
        // inventory.
        assertEquals(Arrays.asList(10, 10, 3), batches);
        assertEquals("$0.99", result[0].getItem(BIRDS).getPrice());
        assertTrue(PackUtils.containsPack("stickers.paid.owls", result[0]));
    }

    /**
     * A plain purchase of Birds must end in progress code 7 with no billing flag and no files.
     * With the purchase granted up front, a fresh store already owns the pack, and tapping its
     * page must end in code 141 with the restore toast.
     */
    @Test
    public void paidPurchaseFailsAndAGrantedOneIsRefusedByVerifyReceipt() throws Exception {
        final RecordingStore store = startStore();
        // Index 3 follows the listed order frogs, dogs, cats, birds.
        Button buy = StoreActivityTest.openPackPage(store, 3); // Birds
        assertEquals("$0.99", buy.getText().toString());
        buy.performClick();
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean met() {
                return store.progress.contains(7);
            }
        }, 10000));
        assertNothingDownloaded();
        assertFalse(FlagStore.hasBillingFlag(app, BIRDS));

        InAppBillingService.grantPurchase(BIRDS);
        // A second store is started so that its setup reads the purchase granted just above.
        final RecordingStore owner = startStore();
        assertTrue(PackUtils.containsPack(BIRDS, owner.getHelper().getInventory()));
        StoreActivityTest.openPackPage(owner, 3).performClick();
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean met() {
                return owner.progress.contains(141);
            }
        }, 30000));
        assertEquals(app.getString(R.string.error_need_restore), ShadowToast.getTextOfLatestToast());
        assertNothingDownloaded();
    }

    /**
     * Checks both marks a download would leave: the download flag in FlagStore and the birds
     * directory under Images/imagePacks.
     */
    private void assertNothingDownloaded() {
        assertFalse(FlagStore.hasDownloadFlag(app, BIRDS));
        assertFalse(new File(app.getFilesDir(), "Images/imagePacks/birds").exists());
    }

    /**
     * Maps packs to their productIDGoogle values, keeping the list order.
     */
    private static List<String> ids(List<ParseObject> packs) {
        List<String> ids = new ArrayList<>();
        for (ParseObject p : packs) {
            ids.add(p.getString("productIDGoogle"));
        }
        return ids;
    }

    private static RecordingStore startStore() throws Exception {
        return StoreActivityTest.startStore(RecordingStore.class);
    }
}
