/*
 * A plain holder for one completed store purchase. The constructor copies its eight arguments into
 * public fields without any checks, and callers then read and write those fields directly.
 */
package iap;

/**
 * One completed store purchase as the game keeps it: the store's fields, the token used to consume
 * it, and the raw billing Purchase.
 */
public class PurchaseRecord {
    public String orderId;
    public String productId;
    public long purchaseTime;
    public int purchaseState;
    public String developerPayload;
    public String purchaseToken;
    public String originalJson;
    /** The billing client's Purchase this record was made from. */
    public Object purchase;

    public PurchaseRecord(String orderId, String productId, long purchaseTime, int purchaseState, String developerPayload, String purchaseToken, String originalJson, Object purchase) {
        this.orderId = orderId;
        this.productId = productId;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
        this.developerPayload = developerPayload;
        this.purchaseToken = purchaseToken;
        this.originalJson = originalJson;
        this.purchase = purchase;
    }

    @Override
    public String toString() {
        // Only the order, product, time, state and payload go into the text. The purchase token,
        // the original JSON and the billing object are left out.
        return "PurchaseRecord{orderId=" + orderId + ", productId=" + productId + ", purchaseTime=" + purchaseTime
                + ", purchaseState=" + purchaseState + ", developerPayload=" + developerPayload + "}";
    }
}
