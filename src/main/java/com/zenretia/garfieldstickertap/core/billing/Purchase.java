/*
 * Keeps the receipt's raw text and signature unchanged and reads the product id out once, at
 * construction.
 */
package com.zenretia.garfieldstickertap.core.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store receipt: its JSON data and the store's signature, both sent on to VerifyReceipt.
 */
public class Purchase {

    private final String data;
    private final String signature;
    private final String productId;

    public Purchase(String data, String signature) throws JSONException {
        this.data = data;
        this.signature = signature;
        // Throws JSONException when data is not a JSON object or has no productId, so no Purchase
        // exists without a product id.
        this.productId = new JSONObject(data).getString("productId");
    }

    public String getProductId() {
        return productId;
    }

    public String getData() {
        return data;
    }

    public String getSignature() {
        return signature;
    }
}
