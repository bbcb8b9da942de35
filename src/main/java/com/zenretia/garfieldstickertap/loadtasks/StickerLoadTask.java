/*
 * Loads billing inventory for a list of sticker ids by querying BillingHelper in batches of at
 * most ten and merging each batch into the first result. A batch that throws BatchException is
 * logged and skipped, so the returned inventory may cover only some ids. The result is null when
 * the list is empty or every batch fails.
 */
package com.zenretia.garfieldstickertap.loadtasks;

import com.zenretia.garfieldstickertap.core.billing.BatchException;
import com.zenretia.garfieldstickertap.core.billing.BillingHelper;
import com.zenretia.garfieldstickertap.core.billing.Inventory;
import com.zenretia.garfieldstickertap.data.task.base.TaskBase;
import com.zenretia.garfieldstickertap.data.task.base.TaskCallback;
import com.zenretia.garfieldstickertap.util.Logs;

import java.util.List;

public class StickerLoadTask extends TaskBase {

    private final BillingHelper client;
    private final List<String> stickerIds;

    public StickerLoadTask(BillingHelper client, List<String> stickerIds, TaskCallback<Inventory> callback) {
        super(callback);
        this.client = client;
        this.stickerIds = stickerIds;
    }

    // queries the inventory in batches of 10 ids and merges the results
    public Inventory loadStickers() throws Exception {
        Inventory inventory = null;
        int index = 0;
        while (stickerIds.size() > index) {
            int tempIndex = index + 10;
            int listEnd = tempIndex;
            // For 25 ids the batches are 0–10, 10–20 and 20–25: at index 20 the end 30 passes the
            // size, so listEnd becomes the remaining 5.
            if (tempIndex > stickerIds.size())
                listEnd = stickerIds.size() - index;
            else listEnd = 10;
            List<String> subList = stickerIds.subList(index, index + listEnd);
            index += listEnd;
            try {
                Inventory inv = client.queryInventory(true, subList);
                if (inventory != null) {
                    inventory.merge(inv);
                } else {
                    inventory = inv;
                }
            } catch (BatchException e) {
                e.printStackTrace();
            }
        }
        Logs.logSilently(getClass(), "finished");
        return inventory;
    }

    @Override
    public Object call() throws Exception {
        return loadStickers();
    }
}
