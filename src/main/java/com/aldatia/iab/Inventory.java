/*
 * Maps skus to their details and owned purchases as an inventory query fills them; only classes in
 * this package can add entries.
 */
package com.aldatia.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * What a queryInventory found: the products' details and the purchases owned, by sku.
 */
public class Inventory {
    Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    Inventory() { }

    /** The details of sku, or null when the store did not list it. */
    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    /** The owned purchase of sku, or null. */
    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    /**
     * A later entry with the same sku replaces the earlier one.
     */
    void addSkuDetails(SkuDetails d) {
        skuMap.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        purchaseMap.put(p.getSku(), p);
    }
}
