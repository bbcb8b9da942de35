// Stand-in for the Play Store's in-app billing service: its own catalog, no purchases owned, every purchase cancelled unless a test grants it.
package com.android.vending.billing;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    public static final String DETAILS_LIST = "DETAILS_LIST";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    // The store's items: product id, title, price (the backend seed's paid pack)
    private static final String[][] CATALOG = {{"stickers.paid.birds", "Birds", "$0.99"}};

    // Product id -> purchase time of the purchases tests have granted
    private static final Map<String, Long> GRANTED = new LinkedHashMap<>();

    /** Tests only: the user owns productId from now on, and buying it succeeds. */
    public static void grantPurchase(String productId) {
        synchronized (GRANTED) {
            GRANTED.put(productId, System.currentTimeMillis());
        }
    }

    /** Tests only: forget every granted purchase. */
    public static void clearPurchases() {
        synchronized (GRANTED) {
            GRANTED.clear();
        }
    }

    /**
     * Always returns RESULT_OK whatever the version or type, while the Play billing service can
     * report billing as unavailable.
     */
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    /** DETAILS_LIST holds the JSON details of the asked ids that are in the catalog. */
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws JSONException {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> ids = skusBundle.getStringArrayList(ITEM_ID_LIST);
        for (String[] item : CATALOG) {
            if (ids != null && ids.contains(item[0])) {
                details.add(new JSONObject().put("productId", item[0]).put("type", type)
                        .put("title", item[1]).put("price", item[2]).toString());
            }
        }
        Bundle result = new Bundle();
        result.putInt(RESPONSE_CODE, RESULT_OK);
        result.putStringArrayList(DETAILS_LIST, details);
        return result;
    }

    /** The owned purchases' receipts; unsigned, as no store key exists here. */
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws JSONException {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        synchronized (GRANTED) {
            for (Map.Entry<String, Long> e : GRANTED.entrySet()) {
                data.add(receipt(packageName, e.getKey(), e.getValue()));
                // Every signature is an empty string, and the type and continuation token are
                // ignored, so all granted purchases come back at once; the Play service returns
                // signed receipts and may split them into pages.
                signatures.add("");
            }
        }
        Bundle result = new Bundle();
        result.putInt(RESPONSE_CODE, RESULT_OK);
        result.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
        result.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
        return result;
    }

    /** What the store's buy screen hands back to onActivityResult: cancelled, or a granted purchase. */
    public Intent buy(int apiVersion, String packageName, String sku, String type, String developerPayload) throws JSONException {
        Intent result = new Intent();
        Long time;
        synchronized (GRANTED) {
            time = GRANTED.get(sku);
        }
        if (time == null) {
            return result.putExtra(RESPONSE_CODE, RESULT_USER_CANCELED);
        }
        return result.putExtra(RESPONSE_CODE, RESULT_OK)
                .putExtra(INAPP_PURCHASE_DATA, receipt(packageName, sku, time))
                .putExtra(INAPP_DATA_SIGNATURE, "");
    }

    private static String receipt(String packageName, String sku, long time) throws JSONException {
        return new JSONObject().put("orderId", "GPA.stand-in." + sku).put("packageName", packageName)
                .put("productId", sku).put("purchaseTime", time).put("purchaseState", 0)
                .put("purchaseToken", "token." + sku).toString();
    }
}
