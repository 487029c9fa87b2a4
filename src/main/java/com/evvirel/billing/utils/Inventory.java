/*
 * Holds the validated purchases in the order they were added, one per sku, and lists their skus on
 * demand.
 */
package com.evvirel.billing.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases found by IabHelper.queryInventoryAsync, keyed by sku.
 */
public class Inventory {
    /**
     * LinkedHashMap keeps insertion order, so the sku lists come out in the order purchases were
     * added.
     */
    Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public List<String> getAllOwnedSkus() {
        // A fresh list each call, so changing it does not touch the map.
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    public List<String> getAllOwnedSkus(String itemType) {
        List<String> result = new ArrayList<String>();
        for (Purchase p : mPurchaseMap.values()) {
            // Matches the type the Purchase was built with, compared exactly.
            if (p.mItemType.equals(itemType)) {
                result.add(p.getSku());
            }
        }
        return result;
    }

    void addPurchase(Purchase p) {
        // A second purchase with the same sku replaces the first.
        mPurchaseMap.put(p.getSku(), p);
    }
}
