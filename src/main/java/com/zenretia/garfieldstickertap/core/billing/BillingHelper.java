/*
 * Wraps an InAppBillingService for one-time items. startSetup creates the service and reports
 * support. queryInventory reads owned receipts and item prices into an Inventory.
 * launchPurchaseFlow and handleActivityResult run one purchase at a time, tracked by its request
 * code and listener. startSetup must come first, because it creates the service that every other
 * call uses, and dispose drops it again. Results reach listeners through a Handler on the main
 * looper, so they arrive after the starting call has returned.
 */
package com.zenretia.garfieldstickertap.core.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (API 3, one-time "inapp" items). Receipts are
 * not checked here: their data and signature go to the server's VerifyReceipt, which decides.
 */
public class BillingHelper {

    /**
     * Every service call uses only API version 3 and one-time "inapp" items.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final int RESULT_OK = InAppBillingService.RESULT_OK;
    private static final int RESULT_USER_CANCELED = InAppBillingService.RESULT_USER_CANCELED;
    /**
     * The code reported when a successful purchase's data cannot be parsed.
     */
    private static final int RESULT_ERROR = 6;

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    private final String packageName;
    /**
     * Bound to the main looper, so listeners always run on the main thread, whatever thread the
     * call came from.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created by startSetup and cleared by dispose; every other call uses it, so startSetup must
     * run first.
     */
    private InAppBillingService service;
    private boolean debugLogging;
    /**
     * The pending purchase. handleActivityResult matches results against this request code and
     * clears the listener once it has answered, so each purchase reports once.
     */
    private int purchaseRequestCode;
    private PurchaseFinishedListener purchaseListener;

    /** publicKey is not used here: the server's VerifyReceipt checks the signatures. */
    public BillingHelper(Context context, String publicKey) {
        // Only the package name is kept; the context itself is not held.
        this.packageName = context.getPackageName();
    }

    public void setDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    /** Connects to the service and reports, on the main thread, whether in-app billing works. */
    public void startSetup(final SetupListener listener) {
        service = new InAppBillingService();
        // The support check runs synchronously; only the report to the listener is posted.
        final int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
        logDebug("Billing supported: " + response);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new BillingResult(response, response == RESULT_OK ? "Setup successful." : "Billing unavailable."));
            }
        });
    }

    /** Blocking: the owned purchases and, when asked, the details of the given items. */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws BatchException {
        Inventory inventory = new Inventory();
        try {
            // checked throws BatchException on any non-OK response. The data and signature lists
            // are then read as pairs by index, so they must be the same length.
            Bundle owned = checked(service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, null));
            List<String> data = owned.getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST);
            List<String> signatures = owned.getStringArrayList(InAppBillingService.INAPP_DATA_SIGNATURE_LIST);
            for (int i = 0; i < data.size(); i++) {
                inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
            }
            // Details are fetched only when asked, for the ids in moreSkus.
            if (querySkuDetails) {
                Bundle query = new Bundle();
                // Copied into an ArrayList because Bundle.putStringArrayList takes that type.
                query.putStringArrayList(InAppBillingService.ITEM_ID_LIST, new ArrayList<>(moreSkus));
                Bundle details = checked(service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query));
                for (String json : details.getStringArrayList(InAppBillingService.DETAILS_LIST)) {
                    inventory.addItem(new PurchaseFlow(json));
                }
            }
        } catch (JSONException e) {
            // Malformed receipt or details JSON becomes a BatchException, so callers handle a
            // single exception type.
            throw new BatchException("Bad inventory data: " + e.getMessage());
        }
        logDebug("Inventory: " + inventory.getOwnedSkus() + " owned");
        return inventory;
    }

    /**
     * Throws for any response but RESULT_OK and otherwise returns the same bundle, so calls can be
     * chained inline.
     */
    private Bundle checked(Bundle answer) throws BatchException {
        int response = answer.getInt(InAppBillingService.RESPONSE_CODE);
        if (response != RESULT_OK) {
            throw new BatchException("Inventory query failed, response " + response);
        }
        return answer;
    }

    /**
     * Opens the store's purchase for the item; the outcome comes back through
     * handleActivityResult with the same request code.
     */
    public void launchPurchaseFlow(Activity activity, String sku, final int requestCode,
                                   PurchaseFinishedListener listener, String extraData) throws JSONException {
        // Starting a purchase while one is pending replaces its request code and listener; the
        // earlier listener is never called.
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        final Intent data = service.buy(API_VERSION, packageName, sku, ITEM_TYPE_INAPP, extraData);
        // The stand-in has no buy screen: its answer is delivered as that screen's result.
        final int resultCode = data.getIntExtra(InAppBillingService.RESPONSE_CODE, RESULT_OK) == RESULT_OK
                ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        // Posted rather than called, so the listener runs only after launchPurchaseFlow has
        // returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                handleActivityResult(requestCode, resultCode, data);
            }
        });
    }

    /** Returns false for a result that is not the pending purchase's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A foreign request code, or a second delivery after the listener was cleared, returns
        // false and calls nothing.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        PurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener runs, so a repeated or re-entrant result cannot report
        // twice.
        purchaseListener = null;

        // No data counts as a user cancel; a missing RESPONSE_CODE extra counts as OK.
        int response = data == null ? RESULT_USER_CANCELED : data.getIntExtra(InAppBillingService.RESPONSE_CODE, RESULT_OK);
        logDebug("Purchase result " + resultCode + ", response " + response);
        if (resultCode != Activity.RESULT_OK || response != RESULT_OK) {
            // When the activity was cancelled but the response is OK, the purchase is reported as
            // RESULT_USER_CANCELED; otherwise the service's own code is passed on. Example:
            // RESULT_CANCELED with response OK gives RESULT_USER_CANCELED.
            int code = response == RESULT_OK ? RESULT_USER_CANCELED : response;
            listener.onPurchaseFinished(new BillingResult(code, "Purchase cancelled or failed."), null);
            return true;
        }
        try {
            // The receipt is parsed only to read its product id; the data and signature are kept
            // exactly as received.
            Purchase purchase = new Purchase(data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA),
                    data.getStringExtra(InAppBillingService.INAPP_DATA_SIGNATURE));
            listener.onPurchaseFinished(new BillingResult(RESULT_OK, "Success"), purchase);
        } catch (JSONException e) {
            listener.onPurchaseFinished(new BillingResult(RESULT_ERROR, "Bad purchase data."), null);
        }
        return true;
    }

    public void dispose() {
        logDebug("Disposing.");
        // After this, startSetup must run again before any call that needs the service, and a
        // pending purchase result is ignored.
        service = null;
        purchaseListener = null;
    }

    private void logDebug(String message) {
        if (debugLogging) {
            Log.d("BillingHelper", message);
        }
    }
}
