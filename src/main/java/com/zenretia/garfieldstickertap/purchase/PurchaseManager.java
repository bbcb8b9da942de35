/*
 * Drives the in-app purchase flow for sticker packs between the billing helper, the PackRepository
 * and a StickerListener, which receives every outcome as a callback or a numeric progress code.
 * The start-up order is fixed. setUpBilling sets up billing and then loads the catalogue, onLoaded
 * collects the product ids and queries the inventory, and onInventory records which ids are
 * already bought and tells the UI the store is ready. purchasePack then chooses between unlocking,
 * restoring or updating an owned pack, unlocking a free pack and launching a paid purchase;
 * verifyAndUnlock or restorePack downloads the pack and sets the FlagStore flags. billingHelper is
 * null until setUpBilling and after destroyHelper, and inventory is null until the first
 * successful inventory query.
 */
package com.zenretia.garfieldstickertap.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.zenretia.garfieldstickertap.AppConfig;
import com.zenretia.garfieldstickertap.core.billing.BillingHelper;
import com.zenretia.garfieldstickertap.core.billing.BillingResult;
import com.zenretia.garfieldstickertap.core.billing.Inventory;
import com.zenretia.garfieldstickertap.core.billing.Purchase;
import com.zenretia.garfieldstickertap.core.billing.PurchaseFlow;
import com.zenretia.garfieldstickertap.data.remote.callback.DoneCallback;
import com.zenretia.garfieldstickertap.data.remote.callback.StickerListener;
import com.zenretia.garfieldstickertap.data.prefs.FlagStore;
import com.zenretia.garfieldstickertap.data.task.base.TaskCallback;
import com.zenretia.garfieldstickertap.data.task.base.error.LoadError;
import com.zenretia.garfieldstickertap.loadtasks.StickerLoadTask;
import com.zenretia.garfieldstickertap.loadtasks.SyncFlagTask;
import com.zenretia.garfieldstickertap.model.ImagePack;
import com.zenretia.garfieldstickertap.util.AnalyticsTracker;
import com.zenretia.garfieldstickertap.util.AppIndexer;
import com.zenretia.garfieldstickertap.util.Logs;
import com.zenretia.garfieldstickertap.util.NetworkUtils;
import com.zenretia.garfieldstickertap.util.PackUtils;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PurchaseManager implements PackRepository.LoadCallback {

    /**
     * Built once from the catalogue on the first getPacks call and then reused, so packs or
     * inventory loaded later do not change it.
     */
    private List<ParseObject> sortedPacks;
    private final Context context;
    private final PackRepository packRepository;
    private final StickerListener uiListener;
    private BillingHelper billingHelper;
    /**
     * Product ids of every loaded pack, appended in onLoaded and used as the inventory query list.
     * It is never cleared, so a second load repeats ids.
     */
    private final ArrayList<String> productIds = new ArrayList<>();
    private final String publicKey = AppConfig.publicKey;
    /**
     * Ids the inventory reports as bought; rebuilt on each inventory result and extended right
     * after a successful purchase.
     */
    private final ArrayList<String> purchasedProductIds = new ArrayList<>();
    private Inventory inventory;
    /**
     * Copy of the repository's owned packs, taken on first access.
     */
    private List<ParseObject> purchasablePacks;

    public PurchaseManager(Context context, StickerListener uiListener) {
        this.context = context;
        this.uiListener = uiListener;
        this.packRepository = new PackRepository(context, this);
    }

    /**
     * Keeps the latest inventory, rebuilds purchasedProductIds by checking every known product id
     * against it, and then signals the UI that the store is ready.
     */
    private void onInventory(Inventory inventory) {
        this.inventory = inventory;
        purchasedProductIds.clear();

        for (String productId : productIds) {
            Purchase purchase = inventory.getPurchase(productId);
            if (purchase != null && isOwned(purchase)) {
                Log.d("PurchaseManager", productId + " pack already purchased");
                purchasedProductIds.add(productId);
            }
        }
        uiListener.onStoreReady();
    }

    /**
     * Returns true for every purchase, so any purchase the inventory reports counts as owned.
     */
    private boolean isOwned(Purchase purchase) {
        return true;
    }

    /**
     * Adds the unpacked pack to the on-device app index; productId must be in the loaded
     * catalogue.
     */
    private void indexPack(String productId) {

        ImagePackManager manager = new ImagePackManager(context);
        ImagePack pack = manager.loadPack(packRepository.findPack(productId).getString("groupingID"));

        AppIndexer.indexPack(context, FirebaseAppIndex.getInstance(), pack);
    }

    /**
     * Free packs are always kept, and a paid pack is kept only when the inventory lists it. The
     * result is cached on the first call, so this must be called only after onInventory, or paid
     * packs stay missing from the cached list.
     */
    public List<ParseObject> getPacks(){
        if (sortedPacks == null){
            sortedPacks = new ArrayList<>(packRepository.getPacks());
            // Remove paid packs that have no store item
            Iterator<ParseObject> it = sortedPacks.iterator();
            while (it.hasNext()) {
                ParseObject p = it.next();
                String productId = p.getString("productIDGoogle");
                if ((!PackUtils.isFreePack(productId) && (getInventoryItem(productId) == null)))
                    it.remove();
            }
        }
        return sortedPacks;
    }

    /**
     * An owned pack that is not yet downloaded is unlocked. An owned, downloaded pack is restored
     * when an update exists; otherwise code 8 is reported. A free pack not yet owned is unlocked
     * with no purchase. A paid pack not yet owned launches the billing flow, whose result arrives
     * through onActivityResult. Exceptions from any branch are only logged, so the UI gets no
     * callback for them.
     */
    public void purchasePack(final Activity activity, final ParseObject pack, final int requestCode) {

        final String productId = pack.getString("productIDGoogle");

        final BillingHelper.PurchaseFinishedListener mPurchaseFinishedListener =
            new BillingHelper.PurchaseFinishedListener() {
                public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                    // A failed billing result reports code 7 and unlocks nothing.
                    if (result.isFailure()) {
                        // handle error
                        uiListener.onProgress(7);
                        return;
                    }
                    // Mark this sticker as purchased
                    // update the screen
                    purchasedProductIds.add(productId);
                    // The id was added to purchasedProductIds just above, so a later tap takes the
                    // owned branch even before the next inventory query.
                    AnalyticsTracker.trackPackPurchase(context, productId);
                    verifyAndUnlock(purchase, pack, productId);
                }
            };

        try {
            if (purchasedProductIds.contains(productId)) {
                // The download flag separates an owned pack that was already unpacked from one
                // whose unlock never finished.
                if (!FlagStore.hasDownloadFlag(context, productId)) {
                    verifyAndUnlock(inventory.getPurchase(productId), pack, productId);
                } else {
                    if (packRepository.isUpdateAvailable(context, pack))
                        restorePack(productId);
                    else uiListener.onProgress(8);
                }
            }
            else {
                if (PackUtils.isFreePack(productId)) {
                    Logs.logSilently(PurchaseManager.class,"AnalyticsHelper trackFreePackBought: " + productId);
                    AnalyticsTracker.trackFreePackDownload(context, productId);
                    verifyAndUnlock(null, pack, productId);
                } else
                    billingHelper.launchPurchaseFlow(activity, productId, requestCode, mPurchaseFinishedListener, "");
            }
        } catch (Exception e1) {
            Log.d("PurchaseManager", " " + e1.getMessage());
        }
    }

    /**
     * Sets the billing flag and shows the waiting state before the server check, then verifies and
     * downloads the pack. An error with code 141 reaches the UI as 141, and every other error as
     * 3. onComplete sets the download flag, reports the unzip result even when it is false, and
     * indexes the pack afterwards.
     */
    public void verifyAndUnlock(final Purchase purchase, final ParseObject pack, final String productId){

        FlagStore.setBillingFlag(context, productId);
        uiListener.onReady();


        packRepository.verifyReceipt(purchase, pack, new DoneCallback() {
            @Override
            public void onError(ParseException e) {
                if (e.getCode() == 141) {
                    uiListener.onProgress(141);
                }
                else
                    uiListener.onProgress(3);
            }

            @Override
            public void onComplete(boolean success) {
                FlagStore.setDownloadFlag(context, productId);

                uiListener.onPackSelected(productId, success);
                indexPack(productId);
            }
        });
    }

    /**
     * Downloads the pack again from its stored download record without a receipt check. On
     * completion it sets the download flag and reports the unzip result; on any error it reports
     * code 3.
     */
    public void restorePack(final String productId) {
        uiListener.onReady();
        packRepository.fetchPack(productId, new DoneCallback() {
            @Override
            public void onError(ParseException e) {
                uiListener.onProgress(3);
            }

            @Override
            public void onComplete(boolean success) {

                FlagStore.setDownloadFlag(context, productId);

                uiListener.onPackSelected(productId, success);
            }
        });
    }

    /**
     * Fetches again every owned pack that has an update, then reports progress 100, also when
     * there is nothing to update.
     */
    public void updateImagePacks() {
        final List<String> updates = new ArrayList<>();
        for (ParseObject p : packRepository.getPacks()) {
            if (packRepository.isUpdateAvailable(context, p))
                updates.add(p.getString("productIDGoogle"));
        }
        if (updates.isEmpty()) {
            uiListener.onProgress(100);
            return;
        }
        // A single-element array serves as a countdown that the anonymous callbacks can change.
        // Each fetch decrements it once, on success or error, so progress 100 is sent exactly
        // once, after the last fetch. For example, with two updates, 100 is sent only when the
        // second callback takes the count from 1 to 0.
        final int[] left = {updates.size()};
        for (final String productId : updates) {
            packRepository.fetchPack(productId, new DoneCallback() {
                @Override
                public void onError(ParseException e) {
                    onUpdated();
                }

                @Override
                public void onComplete(boolean success) {
                    FlagStore.setDownloadFlag(context, productId);
                    onUpdated();
                }

                private void onUpdated() {
                    if (--left[0] == 0)
                        uiListener.onProgress(100);
                }
            });
        }
    }

    /**
     * Callback from PackRepository.loadPacks. On success it collects each pack's product id and
     * queries billing for them; on failure it reports code 6.
     */
    @Override
    public void onLoaded(List<ParseObject> packs, ParseException e) {

        if (e == null){
            // Pull all sticker product Ids from the packs array
            for (ParseObject p : packs) {
                productIds.add(p.getString("productIDGoogle"));
            }

            queryInventory();

        }
        else {
            uiListener.onProgress(6);
        }
    }

    /**
     * Must be called after setUpBilling; returns whether the billing helper handled the activity
     * result.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data){
        return billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Null until the first inventory arrives, or when the inventory has no item for that id.
     */
    public PurchaseFlow getInventoryItem(String productID){
        return inventory != null ? inventory.getItem(productID) : null;
    }

    public List<ParseObject> getPurchasablePacks(){

        if (purchasablePacks == null){
            purchasablePacks = new ArrayList<>(packRepository.getOwnedPacks());
        }

        return purchasablePacks;
    }

    public PackRepository getPackRepository(){
        return packRepository;
    }

    public ParseObject getPack(String key){
        return packRepository.findPack(key);
    }

    /**
     * Starts billing setup. Only when setup succeeds and a network is connected are the catalogue
     * and owned packs loaded, which in turn leads to the inventory query. A setup failure reports
     * 4, and no network reports 1.
     */
    public void setUpBilling(){
        billingHelper = new BillingHelper(context, publicKey);

        billingHelper.setDebugLogging(true);
        billingHelper.startSetup(new BillingHelper.SetupListener() {
            public void onSetupFinished(BillingResult result) {
                if (!result.isSuccess()) {
                    // Oh no, there was a big problem!
                    Log.d("PurchaseManager", "Problem setting up in-app billing: " + result);
                    uiListener.onProgress(4);
                } else {

                    // Billing is set up; load the packs, then query the inventory.
                    Log.d("PurchaseManager", "Setup successful. Querying inventory.");

                    if (NetworkUtils.isAnyNetworkConnected(context)){
                        packRepository.loadPacks();
                        packRepository.loadOwnedPacks();
                    }
                    else
                        uiListener.onProgress(1);
                }
            }
        });

    }

    /**
     * Queries the billing inventory for the collected product ids in a background task. Success
     * goes through onInventory, and failure reports 5.
     */
    protected void queryInventory() {
        StickerLoadTask stickerLoadTask = new StickerLoadTask(billingHelper, productIds, new TaskCallback<Inventory>() {
            @Override
            public void onSuccess(@NonNull Inventory inventory) {
                onInventory(inventory);
            }

            @Override
            public void onError(LoadError b) {
                uiListener.onProgress(5);
            }
        });
        stickerLoadTask.execute();
    }

    public void refreshPurchases() {
        queryInventory();
    }

    /**
     * With nothing purchased it calls onFailed at once. Otherwise a SyncFlagTask runs with the
     * repository and the inventory. Its success also ends in onFailed, and only its error reports
     * code 6.
     */
    public void restorePurchases() {
        if (purchasedProductIds.size() == 0) {
            uiListener.onFailed();
            return;
        }

        SyncFlagTask syncFlagTask = new SyncFlagTask(packRepository, inventory, new TaskCallback<Boolean>() {

            @Override
            public void onSuccess(@NonNull Boolean success) {
                uiListener.onFailed();
            }

            @Override
            public void onError(LoadError b) {
                uiListener.onProgress(6);
            }
        });

        syncFlagTask.execute();
    }

    /**
     * Disposes of the billing helper and clears it, so later billing calls need setUpBilling
     * again.
     */
    public void destroyHelper() {
        if (billingHelper != null) {
            Log.d("PurchaseManager", "destroy Helper");
            billingHelper.dispose();
            billingHelper = null;
        } else {
            Log.d("PurchaseManager", "Helper == null");
        }
    }

    public void notifyPaused() {
        uiListener.onCancel();
    }

    public Inventory getInventory() {
        return inventory;
    }
}
