/*
 * Brings local purchase flags in line with the owned SKUs of a billing inventory. For each owned
 * product not yet marked purchased in ParseCache, it records the pack's grouping id as the latest
 * bought group. It then sets the download flag only when the repository verifies the purchase, and
 * sets the billing flag if it is absent.
 */
package com.zenretia.garfieldstickertap.loadtasks;

import com.zenretia.garfieldstickertap.core.billing.Inventory;
import com.zenretia.garfieldstickertap.purchase.PackRepository;
import com.zenretia.garfieldstickertap.data.prefs.FlagStore;
import com.zenretia.garfieldstickertap.data.prefs.ParseCache;
import com.zenretia.garfieldstickertap.data.task.base.TaskBase;
import com.zenretia.garfieldstickertap.data.task.base.TaskCallback;
import com.zenretia.garfieldstickertap.main.GarfielStickerTapApplication;
import com.zenretia.garfieldstickertap.util.AppPrefs;
import com.parse.ParseObject;

public class SyncFlagTask extends TaskBase {

    private final PackRepository repository;
    private final Inventory ids;

    public SyncFlagTask(PackRepository repository, Inventory ids, TaskCallback<Boolean> callback) {
        super(callback);
        this.repository = repository;
        this.ids = ids;
    }

    public Boolean syncFlags() throws Exception {
        // SKUs already marked purchased are skipped entirely; when several owned SKUs qualify, the
        // last one with a known pack leaves its grouping id as the latest bought group.
        for (String productId : ids.getOwnedSkus()) {
            if (!ParseCache.isPurchased(GarfielStickerTapApplication.getInstance(), productId)) {
                ParseObject iap = repository.findPack(productId);
                if (iap != null) {
                    String packGroup = iap.getString("groupingID");
                    AppPrefs.setLatestBoughtGroupId(GarfielStickerTapApplication.getInstance(), packGroup);
                }
                if (repository.verifyPurchase(ids.getPurchase(productId)))
                    FlagStore.setDownloadFlag(GarfielStickerTapApplication.getInstance(), productId);
                // The billing flag does not depend on verifyPurchase, so an unverified purchase
                // still gets it.
                if (!FlagStore.hasBillingFlag(GarfielStickerTapApplication.getInstance(), productId))
                    FlagStore.setBillingFlag(GarfielStickerTapApplication.getInstance(), productId);
            }
        }
        return true;
    }

    @Override
    public Object call() throws Exception {
        return syncFlags();
    }

}
