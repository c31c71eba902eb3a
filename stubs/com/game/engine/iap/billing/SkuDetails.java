// Stand-in for the maker's billing SDK class com.game.engine.iap.billing.SkuDetails (no registry serves it).
package com.game.engine.iap.billing;

/**
 * A product as the store lists it. The stand-in store lists no products, so none is ever made:
 * the members are the ones IapManager reads from a listed product.
 */
public class SkuDetails {
    private SkuDetails() {
    }

    public String getProductId() {
        return null;
    }

    public String getPrice() {
        return null;
    }

    public String getCurrencyCode() {
        return null;
    }

    public String getName() {
        return null;
    }

    public String getDescription() {
        return null;
    }
}
