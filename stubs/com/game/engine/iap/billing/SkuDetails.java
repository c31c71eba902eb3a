// Stand-in for the maker's billing SDK class com.game.engine.iap.billing.SkuDetails (no registry serves it).
package com.game.engine.iap.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it, read from the store's JSON (productId, type, price,
 * price_currency_code, title, description). The stand-in store lists no products of its own.
 */
public class SkuDetails {
    private final String itemType;
    private final String json;
    private final String productId;
    private final String price;
    private final String currencyCode;
    private final String name;
    private final String description;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        this.json = jsonSkuDetails;
        JSONObject o = new JSONObject(jsonSkuDetails);
        productId = o.optString("productId");
        price = o.optString("price");
        currencyCode = o.optString("price_currency_code");
        name = o.optString("title");
        description = o.optString("description");
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "SkuDetails(type:" + itemType + "):" + json;
    }
}
