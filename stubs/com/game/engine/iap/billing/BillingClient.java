// Stand-in for the maker's billing SDK class com.game.engine.iap.billing.BillingClient (an IabHelper-style
// Google Play billing client; no registry serves it). It answers unpaid: nothing can be bought, nothing is owned.
package com.game.engine.iap.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The store behind this client has no products and no purchases: a purchase flow ends with
 * "billing unavailable" and an inventory query finds nothing owned. Only a test's own call to
 * {@link #setTestPurchase(Purchase, String)} puts a purchase in it; no game code calls it. A test
 * purchase is still checked like a store purchase: its signature must verify against the public key
 * the client was made with.
 */
public class BillingClient {

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface BillingListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    /** Response code for a purchase whose signature does not verify (IabHelper's value). */
    private static final int VERIFICATION_FAILED = -1003;

    /** Purchases a purchase flow will deliver, and owned purchases. */
    private static final Map<String, Purchase> pendingPurchases = new LinkedHashMap<>();
    private static final Map<String, String> pendingSignatures = new LinkedHashMap<>();
    private static final Map<String, Purchase> ownedPurchases = new LinkedHashMap<>();

    /**
     * For tests only: the next purchase flow for this purchase's product delivers it, signed with
     * the given base64 signature; from then on the product is owned.
     */
    public static synchronized void setTestPurchase(Purchase purchase, String signature) {
        pendingPurchases.put(purchase.getProductId(), purchase);
        pendingSignatures.put(purchase.getProductId(), signature);
    }

    /** For tests only: empties the store again. */
    public static synchronized void clearTestStore() {
        pendingPurchases.clear();
        pendingSignatures.clear();
        ownedPurchases.clear();
    }

    /** The billing service connection; null until set-up has finished and after dispose. */
    public InAppBillingService service;

    private final String base64PublicKey;

    public BillingClient(Context context, String base64PublicKey) {
        this.base64PublicKey = base64PublicKey;
    }

    private static void log(String msg) {
        System.out.println("[stand-in billing] " + msg);
    }

    public void startSetup(SetupListener listener) {
        log("startSetup");
        service = new InAppBillingService();
        if (listener != null) {
            listener.onSetupFinished(new BillingResult(BillingResult.OK, "Setup successful (stand-in store)"));
        }
    }

    public void setSetupDone(boolean done) {
        log("setSetupDone " + done);
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) {
        log("queryInventory " + moreSkus);
        Inventory inv = new Inventory();
        synchronized (BillingClient.class) {
            for (Purchase p : ownedPurchases.values()) {
                inv.addPurchase(p);
            }
        }
        return inv;
    }

    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, BillingListener listener, String extraData) {
        log("launchPurchaseFlow " + sku + " (" + itemType + ", request " + requestCode + ", payload " + extraData + ")");
        BillingResult result;
        Purchase purchase = null;
        synchronized (BillingClient.class) {
            if (ownedPurchases.containsKey(sku)) {
                result = new BillingResult(BillingResult.ITEM_ALREADY_OWNED, "Item already owned");
            } else if (pendingPurchases.containsKey(sku)) {
                Purchase p = pendingPurchases.remove(sku);
                String signature = pendingSignatures.remove(sku);
                if (verifySignature(p.getOriginalJson(), signature)) {
                    ownedPurchases.put(sku, p);
                    purchase = p;
                    result = new BillingResult(BillingResult.OK, "Success");
                } else {
                    result = new BillingResult(VERIFICATION_FAILED, "Signature verification failed for sku " + sku);
                }
            } else {
                result = new BillingResult(BillingResult.BILLING_UNAVAILABLE, "Billing unavailable: the stand-in store sells nothing");
            }
        }
        log(result.toString());
        if (listener != null) {
            listener.onPurchaseFinished(result, purchase);
        }
    }

    /** No purchase activity is ever started, so no result belongs to this client. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        log("handleActivityResult " + requestCode + " " + resultCode + ": no purchase in progress");
        return false;
    }

    public void dispose() {
        log("dispose");
        service = null;
    }

    /** SHA1withRSA over the purchase JSON with the app's public key, as Google Play signs purchases. */
    private boolean verifySignature(String signedData, String signature) {
        if (base64PublicKey == null || signedData == null || signature == null) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64PublicKey)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            log("signature check failed: " + e);
            return false;
        }
    }

    /** The store service: consuming removes an owned purchase. */
    public static class InAppBillingService {
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            log("consumePurchase v" + apiVersion + " " + packageName + " " + purchaseToken);
            synchronized (BillingClient.class) {
                List<String> owned = new ArrayList<>(ownedPurchases.keySet());
                for (String sku : owned) {
                    if (ownedPurchases.get(sku).getToken().equals(purchaseToken)) {
                        ownedPurchases.remove(sku);
                        return BillingResult.OK;
                    }
                }
            }
            return BillingResult.ITEM_NOT_OWNED;
        }
    }
}
