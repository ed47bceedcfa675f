/*
 * Holds the owned purchases in a map keyed by SKU. IabHelper fills it through addPurchase during
 * queryPurchases, and callers read it once the query listener has run.
 */
package com.obdero.platform.gp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases the user owns, as IabHelper.queryInventoryAsync found them (only those whose
 * signature verified).
 */
public class Inventory {
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    /**
     * Package-private, so only this package creates inventories.
     */
    Inventory() {
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    /**
     * Returns a new list; changing it leaves the inventory as it is.
     */
    public List<String> getAllOwnedSkus() {
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    /**
     * Matches the type with equals, so "subs" returns the SKUs the subs query added.
     */
    public List<String> getAllOwnedSkus(String itemType) {
        List<String> result = new ArrayList<String>();
        for (Purchase p : mPurchaseMap.values()) {
            if (p.getItemType().equals(itemType)) {
                result.add(p.getSku());
            }
        }
        return result;
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
