/*
 * Base for store screens: onCreate creates a PurchaseManager with this activity as both context
 * and StickerListener, and the public methods expose its pack lists as free, ranked or owned
 * subsets. Listener callbacks drive a single progress dialog: onReady shows it, and the progress,
 * selection, cancel and failure callbacks hide it, with onPackSelected also showing a success or
 * failure toast. Purchases go through purchasePack with request code 8831, and onActivityResult
 * lets the helper claim results before the superclass sees them. onDestroy releases the helper and
 * dismisses any open progress dialog.
 */
package com.zenretia.garfieldstickertap.ui.activities.abs;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.data.remote.callback.StickerListener;
import com.zenretia.garfieldstickertap.core.billing.Inventory;
import com.zenretia.garfieldstickertap.core.billing.PurchaseFlow;
import com.zenretia.garfieldstickertap.data.prefs.FlagStore;
import com.zenretia.garfieldstickertap.purchase.PackRepository;
import com.zenretia.garfieldstickertap.purchase.PurchaseManager;
import com.zenretia.garfieldstickertap.util.PackUtils;
import com.zenretia.garfieldstickertap.main.GarfielStickerTapApplication;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

public class BaseStoreActivity extends BaseActivity implements StickerListener {

    protected PurchaseManager billingHelper;

    /**
     * At most one is open at a time: showProgress dismisses the previous one before creating a new
     * one.
     */
    private ProgressDialog progressDialog;

    public PurchaseFlow getProduct(String sku) {
        return billingHelper.getInventoryItem(sku);
    }

    @Override
    public void onStoreReady() {

    }

    @Override
    public void onProgress(int progress) {
        // Any progress report closes the dialog opened by onReady.
        hideProgress();
    }

    public void startPurchase(ParseObject sticker) {
        // The purchase result returns through onActivityResult, which offers it to the helper
        // first.
        billingHelper.purchasePack(this, sticker, 8831);
    }

    @Override
    public void onPackSelected(String packName, boolean success) {
        String message = success
                ? this.getString(R.string.download_complete)
                : this.getString(R.string.download_failed);

        this.showMessage(message);

        hideProgress();
    }

    @Override
    public void onCancel() {
        hideProgress();
    }

    public boolean isPurchased(String sku) {
        // Checks only the locally stored billing flag, not the billing inventory.
        return FlagStore.hasBillingFlag(this.getApplicationContext(), sku);
    }

    @Override
    public void onReady() {
        showProgress("Downloading file..");
    }

    @Override
    public void onFailed() {
        hideProgress();
    }

    public void showProgress(String message) {
        hideDialog(progressDialog);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        // Not cancelable, so the user cannot dismiss it; only hideProgress or onDestroy closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void clearHelper() {
        billingHelper.restorePurchases();
    }

    public List<ParseObject> getAllProducts() {
        return billingHelper.getPacks();
    }

    /**
     * Keeps non-null packs whose productIDGoogle passes PackUtils.isFreePack, in their original
     * order.
     */
    public List<ParseObject> getFreeProducts() {
        List<ParseObject> products = billingHelper.getPacks();
        List<ParseObject> allProducts = new ArrayList<>();

        for (ParseObject sticker : products) {
            if (sticker != null) {
                String sku = sticker.getString("productIDGoogle");

                if (PackUtils.isFreePack(sku)) {
                    allProducts.add(sticker);
                }
            }
        }

        return allProducts;
    }

    /**
     * Places each pack at index rank-1 with rank 0 meaning unranked; duplicate ranks keep the
     * later pack, and gaps keep the first pack as filler. Example: A rank 2, B rank 0, C rank 3
     * gives maxRank 3, slots [A,A,A], then A at index 1 and C at index 2, result [A,A,C]. Ranks
     * must be non-negative, since set with an index below zero throws.
     */
    public List<ParseObject> getRankedProducts() {
        List<ParseObject> allProducts = billingHelper.getPacks();
        List<ParseObject> rankedProducts = new ArrayList<>();
        ParseObject firstProduct = null;
        int maxRank = 0;

        // A null or empty pack list yields an empty result.
        if (allProducts != null && allProducts.size() > 0) {
            firstProduct = allProducts.get(0);

            for (ParseObject obj : allProducts) {
                if (obj != null) {
                    int rank = obj.getInt("rank");

                    if (rank != 0 && maxRank < rank) {
                        maxRank = rank;
                    }
                }
            }

            // Fill every slot first so that each rank can be placed by index
            for (int index = 0; index < maxRank; index++) {
                // Pre-filling makes set(rank - 1) valid for every rank up to maxRank.
                rankedProducts.add(firstProduct);
            }

            for (ParseObject obj : allProducts) {
                if (obj != null) {
                    int rank = obj.getInt("rank");

                    if (rank != 0) {
                        rankedProducts.set(rank - 1, obj);
                    }
                }
            }
        }

        return rankedProducts;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!billingHelper.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billingHelper = new PurchaseManager(this, this);
        billingHelper.setUpBilling();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d(this.getClass().getSimpleName(), "Destroying helper.");
        if (billingHelper != null) {
            // Guarded because onCreate may not have reached the helper's creation before
            // destruction.
            billingHelper.destroyHelper();
        }

        hideDialog(progressDialog);
    }

    @Override
    protected void onPause() {
        GarfielStickerTapApplication.getInstance().enabled = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Set before super.onResume here; BaseActivity sets it again after its own super call.
        GarfielStickerTapApplication.getInstance().enabled = true;
        super.onResume();
    }

    public List<ParseObject> getPurchases() {
        return billingHelper.getPurchasablePacks();
    }

    public List<ParseObject> getOwnedProducts() {
        // Each pack is checked once per list, so a pack present in both lists is added twice.
        List<ParseObject> freeProducts = new ArrayList<>(billingHelper.getPacks());
        List<ParseObject> products = new ArrayList<>(billingHelper.getPurchasablePacks());
        Inventory inventory = billingHelper.getInventory();
        List<ParseObject> ownedProducts = new ArrayList<>();

        for (ParseObject product : freeProducts) {
            if (product != null) {
                String sku = product.getString("productIDGoogle");

                // A pack counts as owned if the billing inventory contains it or its local billing
                // flag is set.
                if (PackUtils.containsPack(sku, inventory) || isPurchased(sku)) {
                    ownedProducts.add(product);
                }
            }
        }

        for (ParseObject product : products) {
            if (product != null) {
                String sku = product.getString("productIDGoogle");

                if (PackUtils.containsPack(sku, inventory) || isPurchased(sku)) {
                    ownedProducts.add(product);
                }
            }
        }

        return ownedProducts;
    }

    public PackRepository getInventory() {
        return billingHelper.getPackRepository();
    }

    public void hideProgress() {
        hideDialog(progressDialog);
    }

    public PurchaseManager getHelper() {
        return billingHelper;
    }
}
