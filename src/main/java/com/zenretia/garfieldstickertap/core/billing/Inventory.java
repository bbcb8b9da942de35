/*
 * Two maps keyed by product id. BillingHelper fills them through the package-private add methods,
 * and the getters return null for an unknown id.
 */
package com.zenretia.garfieldstickertap.core.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Store item details and owned purchases, both by product id.
 */
public class Inventory {

    private final Map<String, PurchaseFlow> items = new HashMap<>();
    private final Map<String, Purchase> purchases = new HashMap<>();

    void addItem(PurchaseFlow item) {
        items.put(item.getProductId(), item);
    }

    void addPurchase(Purchase purchase) {
        // A second purchase with the same product id replaces the first.
        purchases.put(purchase.getProductId(), purchase);
    }

    public PurchaseFlow getItem(String productId) {
        return items.get(productId);
    }

    public Purchase getPurchase(String productId) {
        return purchases.get(productId);
    }

    public List<String> getOwnedSkus() {
        // Returns a fresh copy of the keys in no fixed order, so changing it leaves the inventory
        // alone.
        return new ArrayList<>(purchases.keySet());
    }

    /** Adds the other inventory's items and purchases to this one. */
    public void merge(Inventory other) {
        // When both hold the same product id, the other inventory's entry wins.
        items.putAll(other.items);
        purchases.putAll(other.purchases);
    }
}
