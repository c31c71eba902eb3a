// Stand-in for the maker's billing SDK class com.game.engine.iap.billing.Inventory (no registry serves it).
package com.game.engine.iap.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * What a query of the store returned: product details and owned purchases, by product id.
 * A product the store does not list, or does not see as owned, gives null.
 */
public class Inventory {
    private final Map<String, SkuDetails> skuMap = new HashMap<>();
    private final Map<String, Purchase> purchaseMap = new HashMap<>();

    public SkuDetails getSkuDetails(String productId) {
        return skuMap.get(productId);
    }

    public Purchase getPurchase(String productId) {
        return purchaseMap.get(productId);
    }

    void addSkuDetails(SkuDetails d) {
        skuMap.put(d.getProductId(), d);
    }

    void addPurchase(Purchase p) {
        purchaseMap.put(p.getProductId(), p);
    }
}
