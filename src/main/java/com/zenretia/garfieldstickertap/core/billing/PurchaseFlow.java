/*
 * Parses the JSON once in the constructor and keeps only the product id and the price.
 */
package com.zenretia.garfieldstickertap.core.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store item's details, read from the store's JSON.
 */
public class PurchaseFlow {

    private final String productId;
    private final String price;

    public PurchaseFlow(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // Both productId and price must be present, or the constructor throws JSONException.
        this.productId = o.getString("productId");
        this.price = o.getString("price");
    }

    /**
     * Package-private: Inventory uses it as the map key.
     */
    String getProductId() {
        return productId;
    }

    /** The formatted price, e.g. "$0.99". */
    public String getPrice() {
        return price;
    }
}
