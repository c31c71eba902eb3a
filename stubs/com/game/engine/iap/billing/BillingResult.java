// Stand-in for the maker's billing SDK class com.game.engine.iap.billing.BillingResult (no registry serves it).
package com.game.engine.iap.billing;

/**
 * Outcome of a billing operation, with Google Play's response codes: 0 OK, 3 billing unavailable,
 * 7 item already owned, 8 item not owned.
 */
public class BillingResult {
    public static final int OK = 0;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int ITEM_ALREADY_OWNED = 7;
    public static final int ITEM_NOT_OWNED = 8;

    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response " + response + ")";
    }
}
