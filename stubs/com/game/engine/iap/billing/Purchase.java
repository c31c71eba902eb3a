// Stand-in for the maker's billing SDK class com.game.engine.iap.billing.Purchase (no registry serves it).
package com.game.engine.iap.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: the fields are read from the store's JSON
 * (orderId, packageName, productId, purchaseTime, purchaseState, developerPayload, purchaseToken).
 * The stand-in store never makes one itself; only a test builds one and hands it to
 * {@link BillingClient#setTestPurchase(Purchase, String)} with its signature.
 */
public class Purchase {
    private final String itemType;
    private final String originalJson;
    private final String orderId;
    private final String appId;
    private final String productId;
    private final long purchaseTime;
    private final int purchaseState;
    private final String developerPayload;
    private final String token;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        orderId = o.optString("orderId");
        appId = o.optString("packageName");
        productId = o.optString("productId");
        purchaseTime = o.optLong("purchaseTime");
        purchaseState = o.optInt("purchaseState");
        developerPayload = o.optString("developerPayload");
        token = o.optString("token", o.optString("purchaseToken"));
    }

    public String getOrderId() {
        return orderId;
    }

    public String getAppId() {
        return appId;
    }

    public String getProductId() {
        return productId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + itemType + "):" + originalJson;
    }
}
