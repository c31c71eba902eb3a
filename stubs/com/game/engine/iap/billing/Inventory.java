// Stand-in for the maker's billing SDK class com.game.engine.iap.billing.Inventory (no registry serves it).
package com.game.engine.iap.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * What a query of the store returned: owned purchases, by product id. The stand-in store lists no
 * products, so it has no product details; a product it does not see as owned gives null.
 */
public class Inventory {
    private final Map<String, Purchase> purchaseMap = new HashMap<>();

    public SkuDetails getSkuDetails(String productId) {
        return null;
    }

    public Purchase getPurchase(String productId) {
        return purchaseMap.get(productId);
    }

    void addPurchase(Purchase p) {
        purchaseMap.put(p.getProductId(), p);
    }
}
