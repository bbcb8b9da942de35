/*
 * Base for the store screens: each helper reads packs, prices, purchase state and billing objects
 * from the hosting StoreActivity, which is stored in onAttach and cleared in onDetach, so the
 * helpers work only while the fragment is attached. Packs are ParseObjects matched by their
 * "productIDGoogle" SKU. getPriceText and getButtonText turn a SKU's update, purchase, free and
 * download state into labels, and onBillingError maps billing error codes to toasts.
 * onStoreRefresh and onPackUpdated do nothing here, so subclasses can override them.
 */
package com.zenretia.garfieldstickertap.ui.storepacks;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.core.billing.PurchaseFlow;
import com.zenretia.garfieldstickertap.data.prefs.FlagStore;
import com.zenretia.garfieldstickertap.purchase.PackRepository;
import com.zenretia.garfieldstickertap.purchase.PurchaseManager;
import com.zenretia.garfieldstickertap.ui.activities.StoreActivity;
import com.zenretia.garfieldstickertap.ui.fragments.BaseFragment;
import com.zenretia.garfieldstickertap.util.AnalyticsTracker;
import com.zenretia.garfieldstickertap.util.DialogUtils;
import com.zenretia.garfieldstickertap.util.Logs;
import com.zenretia.garfieldstickertap.util.PackUtils;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

public class StoreFragment extends BaseFragment {

    protected StoreActivity storeActivity;

    /**
     * The subclass onCreate reads this "extra_index" back to pick a pack from getPacks().
     */
    protected static void setIndexArgument(int index, BaseFragment storeFragment) {
        Bundle args = new Bundle();
        args.putInt("extra_index", index);
        storeFragment.setArguments(args);
    }

    /**
     * Linear scan of getPacks() that compares SKUs ignoring case; it returns the first match, or
     * null when none matches.
     */
    protected ParseObject findPackBySku(String sku) {
        ParseObject result = null;
        List<ParseObject> packs = getPacks();
        for (ParseObject pack : packs) {
            String packSku = pack.getString("productIDGoogle");
            if (packSku.equalsIgnoreCase(sku)) {
                result = pack;
                break;
            }
        }
        return result;
    }

    public void onBillingError(int error) {
        // Codes other than 3, 4 and 141 are ignored. Code 4 also finishes the host activity after
        // the toast.
        switch (error) {
            case 3:
                DialogUtils.showToast(getActivity(), getString(R.string.error_cant_download));
                break;
            case 4:
                DialogUtils.showToast(getActivity(), getString(R.string.error_billing_setup));
                //discard activity
                getActivity().finish();
                break;
            case 141:
                DialogUtils.showToast(getActivity(), getString(R.string.error_need_restore));
                break;
            default:
                break;
        }
    }

    protected void addPack(ParseObject pack) {
        storeActivity.startPurchase(pack);
    }

    protected PurchaseFlow getStoreItemInfo(String sku) {
        return storeActivity.getProduct(sku);
    }

    protected List<ParseObject> getPacks() {
        return storeActivity.getAllProducts();
    }

    protected void trackPackClick(int position) {
        ParseObject pack = getPacks().get(position);
        String sku = pack.getString("productIDGoogle");
        Logs.logSilently(StoreFragment.class, "sku track: " + sku);
        AnalyticsTracker.trackPackPurchase(getActivity(), sku);
    }

    protected String getPriceText(String sku) {
        String result = null;
        // Checks run in this order, so an update outranks the bought label, and the store price
        // appears only for packs that are neither bought nor free; a SKU with no store entry also
        // gets the not-available text.
        if (TextUtils.isEmpty(sku)) {
            result = getString(R.string.not_available);
        } else if (hasUpdate(sku)) {
            result = getString(R.string.update_available);
        } else if (isBought(sku)) {
            result = getString(R.string.already_bought);
        } else if (PackUtils.isFreePack(sku)) {
            result = getString(R.string.free);
        } else {
            PurchaseFlow info = getStoreItemInfo(sku);
            if (info != null) {
                result = info.getPrice();
            } else {
                result = getString(R.string.not_available);
            }
        }

        return result;
    }

    protected List<ParseObject> getFreePacks() {
        return storeActivity.getFreeProducts();
    }

    protected String getButtonText(String sku) {
        String result = getPriceText(sku);
        // Overrides the price label for owned packs: an update wins over a missing download, and
        // bought, downloaded, current packs keep the bought text from getPriceText.
        if (isBought(sku) && hasUpdate(sku)) {
            result = getString(R.string.button_update);
        } else if (isBought(sku) && !isDownloaded(sku)) {
            result = getString(R.string.button_download);
        }
        return result;
    }

    protected List<ParseObject> getTopPacks() {
        return storeActivity.getRankedProducts();
    }

    protected List<ParseObject> getPendingPacks() {
        return storeActivity.getOwnedProducts();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails for any host other than StoreActivity.
        this.storeActivity = (StoreActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, every helper that dereferences storeActivity would throw, so callers check
        // for null once detached.
        this.storeActivity = null;
    }

    protected boolean isBought(String sku) {
        return storeActivity.isPurchased(sku);
    }

    protected List<ParseObject> getAllPacks() {
        // Copies into a new list so addAll leaves the activity's list untouched; a pack found in
        // both sources appears twice.
        List<ParseObject> list = new ArrayList<ParseObject>(storeActivity.getAllProducts());
        list.addAll(storeActivity.getPurchases());
        return list;
    }

    protected boolean isDownloaded(String sku) {
        // Downloaded state is a stored flag per SKU, not a check of files.
        return FlagStore.hasDownloadFlag(getActivity(), sku);
    }

    protected void reloadStore() {
        storeActivity.clearHelper();
    }

    protected boolean hasUpdate(String sku) {
        // The pack is null when no SKU matches, and it is passed to isUpdateAvailable as is.
        ParseObject p = findPackBySku(sku);
        PackRepository pu = getPurchaseChecker();
        return pu.isUpdateAvailable(getBaseActivity(), p);
    }

    public void onStoreRefresh() {

    }

    protected void showProgress(String message) {
        storeActivity.showProgress(message);
    }

    public void onPackUpdated() {

    }

    public PurchaseManager getBillingClient() {
        return storeActivity.getHelper();
    }

    public PackRepository getPurchaseChecker() {
        return storeActivity.getInventory();
    }

}
